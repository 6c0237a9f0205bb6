/*
 * Fetches a transaction's PDF invoice, shows it on screen, and lets the user save it to the public
 * Downloads folder and share it. onCreate reads the login and transaction reference from the
 * launching intent, then loadInvoice calls the API on a worker thread, stores the result in
 * transactionInvoice, and posts loadInvoiceInUI to the UI thread to render the bytes. The download
 * button writes those same stored bytes to a file; below Android 11 it first asks for
 * write-storage permission, and onRequestPermissionsResult resumes the download once it is
 * granted. If fetching or rendering fails, an error dialog closes the activity.
 */
package com.renvator.myjoxko.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.TransactionInvoice;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.MessageBox;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

public class HistoryInvoiceActivity extends AppCompatActivity {

    /**
     * Login passed in by the caller; it builds the API client and is put back into the result
     * intent by setActivityResult.
     */
    private Login loginInfo = null;

    /**
     * Used both as the API query key and inside the saved file name.
     */
    private String transactionReference = "";

    /**
     * Null until the background fetch succeeds; written on the worker thread in loadInvoice and
     * read later on the UI thread for rendering and downloading.
     */
    private TransactionInvoice transactionInvoice = null;

    /**
     * Request code that onRequestPermissionsResult matches to route the user's answer back to
     * downloadInvoice.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_INVOICE = 135;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_invoice);

        Intent intent = getIntent();
        this.loginInfo = (Login) intent.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        this.transactionReference = intent.getStringExtra(ActivityManager.INTENT_EXTRA_TRANSACTION_REFERENCE);

        // The UI and listeners are set up before loadInterface, because loading immediately
        // toggles the progress layout.
        this.initUIComponents();
        this.initOnClickListeners();
        this.setDefaultUIValues();
        this.loadInterface();
    }

    private final View.OnClickListener onClick_bt_download_invoice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // From Android 11 on, no storage permission is requested before downloading
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

                downloadInvoice();
            }
            else {

                if (ContextCompat.checkSelfPermission(HistoryInvoiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // True when the user has denied the permission before, so an explanation
                    // dialog is shown first and the request is only made from its button.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(HistoryInvoiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                        MessageBox.show(R.string.msg_box_access_write_storage_invoice_title, R.string.msg_box_access_write_storage_invoice_msg, HistoryInvoiceActivity.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(HistoryInvoiceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_INVOICE);
                                    }
                                });
                    }
                    else {

                        // First request, or the user chose not to be asked again; the outcome
                        // arrives asynchronously in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(HistoryInvoiceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_INVOICE);
                    }
                }
                else downloadInvoice();
            }
        }
    };

    private void initUIComponents(){

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void initOnClickListeners(){

        findViewById(R.id.bt_download_invoice).setOnClickListener(this.onClick_bt_download_invoice);
    }

    private void setDefaultUIValues(){

        this.showProgress(false);
    }

    private void loadInterface(){

        this.loadInvoice();
    }

    /**
     * Returns true without inflating anything, so the options menu is enabled but has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onBackPressed() {

        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action-bar up arrow goes through onBackPressed so the keyboard is hidden before
        // leaving.
        if (item.getItemId() == android.R.id.home)
            this.onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wrapped in runOnUiThread so the worker thread in loadInvoice can call it; on the UI thread
     * the runnable runs at once.
     */
    private void showProgress(boolean show) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Functions.hideKeyboard(HistoryInvoiceActivity.this);
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Sends the login info back to the calling activity together with the given result code.
     */
    private void setActivityResult(int ResultCode){

        Intent i = new Intent();
        i.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);
        this.setResult(ResultCode, i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_INVOICE:

                // An empty grantResults array, which happens when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    downloadInvoice();
                }
                else MessageBox.show(-1, R.string.msg_box_access_write_storage_invoice_denied, this);

                break;
        }
    }

    private void downloadInvoice(){

        try {

            // Invoices go into a MyJoxko subfolder of the public Downloads directory, which is
            // created on first use.
            File invoiceDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MyJoxko");

            if (!invoiceDirectory.exists()) if (!invoiceDirectory.mkdirs()) throw new Exception("Unable to create invoice directory");

            // The timestamp is in seconds, so 1700000000123 ms becomes "1700000000". Two downloads
            // within the same second get the same name, and the second one is rejected by the
            // existence check below.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

            File downloadedFile = new File(invoiceDirectory, "MyJoxko_invoice" + "_" + this.transactionReference + "_" + timestamp + ".pdf");

            if(downloadedFile.exists()) throw new Exception("The invoice already exists");

            // createNewFile returns false if the file already exists, which covers a file
            // appearing after the check above.
            boolean success = downloadedFile.createNewFile();

            if(success) {

                // try-with-resources closes the stream even if the write throws; that exception
                // then reaches the outer catch.
                try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile)) {

                    fileOutputStream.write(this.transactionInvoice.getInvoice());

                    fileOutputStream.flush();
                }

                // invoiceDirectory's parent is the public Downloads directory, so its name is prefixed to the
                // path relative to it. For example,
                // .../Download/MyJoxko/MyJoxko_invoice_R1_1700000000.pdf gives
                // "Download/MyJoxko/MyJoxko_invoice_R1_1700000000.pdf".
                String savedFilePath = Objects.requireNonNull(invoiceDirectory.getParentFile()).getName() + downloadedFile.getAbsolutePath().replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "");

                // The confirmation dialog shows the Downloads-relative path, and its button opens
                // a share sheet for the saved file.
                MessageBox.show(-1, this.getString(R.string.msg_box_invoice_downloaded, savedFilePath), HistoryInvoiceActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // FileProvider turns the file into a content URI that other apps
                                // can open; getUriForFile throws IllegalArgumentException if the
                                // file lies outside the paths configured for this authority.
                                Uri shareUri = FileProvider.getUriForFile(getApplicationContext(), "com.renvator.myjoxko.invoice.provider", downloadedFile);

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("application/pdf");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                shareIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                // The chooser, titled with the app name, lets the user pick the
                                // app that receives the PDF.
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
                            }
                        });
            }
            else throw new Exception("Unable to create invoice");
        }
        catch (Exception ex){
            ex.printStackTrace();
            // Any failure while saving only shows an error dialog and leaves the activity open.
            MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), this);
        }
    }

    private void loadInvoiceInUI(){

        try {

            PDFView pdfView = findViewById(R.id.pv_invoice);

            // Renders from the bytes held in memory, starting at the first page with vertical
            // scrolling and no document password.
            pdfView.fromBytes(this.transactionInvoice.getInvoice())
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .password(null)
                    .enableAntialiasing(true)
                    .load();
        }
        catch (Exception ex){
            ex.printStackTrace();
            // If rendering fails there is nothing to show, so the dialog's button closes the
            // activity.
            MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                    dialog.dismiss();
                }
            });
        }
    }

    private void loadInvoice() {

        // The progress overlay is shown before the worker thread starts, and every path through
        // the thread hides it again.
        this.showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The blocking API call runs on this worker thread so it does not freeze the
                    // UI thread.
                    final API api = new API(loginInfo);

                    transactionInvoice = api.getTransactionInvoice(transactionReference);

                    // Views may only be touched on the UI thread, so rendering is posted there
                    // rather than run on the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadInvoiceInUI();
                        }
                    });

                    // showProgress posts its own runnable, which is queued after the render
                    // runnable, so the overlay is hidden once rendering has been started.
                    showProgress(false);
                }
                catch (final Exception ex){

                    ex.printStackTrace();

                    showProgress(false);
                    // On a fetch error there is no invoice to show, so confirming the dialog
                    // finishes the activity.
                    MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), HistoryInvoiceActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }
}
