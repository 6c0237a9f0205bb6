/*
 * Lets the user credit their account with a card code, either typed into the PIN field or read by
 * the camera barcode scanner. The scan button checks for a back camera and the CAMERA permission,
 * showing a rationale dialog when Android asks for one, then opens the scan activity. The scan
 * result comes back through onActivityResult into creditAccount with the scanned text, while the
 * validate button passes null so the typed text is used instead. creditAccount checks the code's
 * length, credits the account through the API, reloads the account into loginInfo, puts loginInfo
 * in the result intent and finishes after a success dialog. Failures are counted, and the third
 * one sends the user to the contact screen.
 */
package com.renvator.myjoxko.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.AccountCredit;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.MessageBox;

import java.net.HttpURLConnection;

/**
 * Activité qui permet de créditer un compte via une carte
 */
public class CreditAccountActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private final static int PERMISSIONS_REQUEST_CAMERA_SCAN_BARCODE = 85;

    /**
     * Read from the launch intent, used to build every API client, updated after a successful
     * credit and handed back to the caller in the result intent.
     */
    private Login loginInfo;
    private MainActivity mainActivity;

    /**
     * Counts failed attempts, validation errors included, for the life of this activity; it is
     * never reset, so for example three empty submissions in a row already trigger the redirect to
     * the contact screen.
     */
    private int nbCreditFail = 0; // Sert à compter le nombre d'échec de crédit de compte

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_account);

        // If the launch intent lacks this extra, loginInfo is null and is still passed to the API
        // constructor later.
        loginInfo = (Login) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
        loadInterface();
    }

    private void initUIComponents()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void initOnClickListeners()
    {
        findViewById(R.id.bt_pin_code_validate).setOnClickListener(onClick_bt_pin_code_validate);
        findViewById(R.id.bt_scan_card).setOnClickListener(onClick_bt_scan_card);
    }

    //-- OnClick --
    /**
     * bt_pin_code_validate
     */
    private final View.OnClickListener onClick_bt_pin_code_validate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing null makes creditAccount read the code from et_pin_code instead of treating
            // it as a scanned value.
            creditAccount(null);
        }
    };


    /**
     * bt_scan_card
     */
    private final View.OnClickListener onClick_bt_scan_card = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a back camera the option is refused before any permission is requested.
            if (!Functions.isBackCameraAvailable(CreditAccountActivity.this)) {
                MessageBox.show(-1, R.string.msg_box_option_not_available_on_my_mobile, CreditAccountActivity.this);
            } else {
                if (ContextCompat.checkSelfPermission(CreditAccountActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Android returns true here when the user has already denied the permission
                    // once, so an explanation dialog is shown first and the request only goes out
                    // when its button is pressed.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(CreditAccountActivity.this,
                            android.Manifest.permission.CAMERA)) {
                        MessageBox.show(R.string.msg_box_access_camera_title, R.string.msg_box_access_camera_msg,
                                CreditAccountActivity.this,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ActivityCompat.requestPermissions(CreditAccountActivity.this,
                                                new String[]{android.Manifest.permission.CAMERA},
                                                PERMISSIONS_REQUEST_CAMERA_SCAN_BARCODE);
                                    }
                                });
                    } else {
                        ActivityCompat.requestPermissions(CreditAccountActivity.this,
                                new String[]{android.Manifest.permission.CAMERA},
                                PERMISSIONS_REQUEST_CAMERA_SCAN_BARCODE);
                    }
                } else {
                    // Permission already granted: open the scanner directly.
                    scanCodeWithCamera();
                }
            }
        }
    };
    //--

    //-- Override --
    @Override
    public void onBackPressed()
    {
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Routes the action bar up arrow through onBackPressed so the keyboard is hidden the same
        // way as with the hardware back key.
        if(item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    //--

    private void setActivityResult(int result) {
        // The result intent always carries loginInfo, so after RESULT_OK the caller receives the
        // account data refreshed in creditAccount.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo); // C'est ici que l'on va ajouter les nouvelles infos de l'utilisateur pour le retour.
        setResult(result, returnIntent);
    }

    /**
     * Fonction qui affiche la progression
     */
    private void showProgress(final boolean show)
    {
        // Posted to the UI thread because creditAccount calls this from its worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(CreditAccountActivity.this);
                findViewById(R.id.layout_progress).setVisibility((show) ? View.VISIBLE : View.GONE);
            }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scan is handled; a cancelled scan leaves the screen unchanged. The
        // request code is the ordinal of BARCODE_SCAN, so it must match the code used when the
        // scanner is launched.
        if((requestCode == ActivityManager.ACTIVITY_RESULT.BARCODE_SCAN.ordinal()) && (resultCode == RESULT_OK)) onBarcodeScanResult(data); //Retour du scan du code barre
    }

    //- Gestion du retour du scan du code barre
    private void onBarcodeScanResult(Intent data) {
        // Missing data becomes "" rather than null, so creditAccount still treats it as a scanned
        // code and reports an unreadable scan instead of falling back to the typed field.
        creditAccount((data!=null) ? data.getStringExtra(ActivityManager.INTENT_EXTRA_BARCODE_SCAN_RESULT) : "");
    }
    //-

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CAMERA_SCAN_BARCODE) {
            // An empty grantResults array, as for an interrupted request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanCodeWithCamera();
            } else {
                MessageBox.show(-1, R.string.msg_box_access_camera_denied, this);
            }
        }
    }

    /**
     * Fonction qui ouvre l'activité de scan du code avec l'appareil photo
     */
    private void scanCodeWithCamera() {
        ActivityManager.showBarcodeScanActivity(this);
    }

    /**
     * Fonction qui permet de créditer le compte au travers du serveur MyJOXKO
     */
    private void creditAccount(final String scannedCode)
    {
        // Example: after a scan that returned "12345678", code is that text; after the validate
        // button, scannedCode is null and code is whatever the PIN field contains.
        final String code = (scannedCode!=null) ? scannedCode : String.valueOf(((EditText)findViewById(R.id.et_pin_code)).getText());
        showProgress(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try
                {
                    //Vérification des saisies
                    if(code.length()<8 || code.length()>14)
                    {
                       // Only lengths 8 to 14 pass. The scanned case is tested first, so a scanned
                       // "" gets the unable-to-scan message, a typed "" asks for a code, and a
                       // typed 7-character code is reported as invalid or expired.
                       if(scannedCode!=null) throw new Exception(getString(R.string.msg_box_unable_to_scan_code));
                       else if(code.equals("")) throw new Exception(getString(R.string.msg_box_enter_code_card));
                       else throw new Exception(getString(R.string.msg_box_invalid_or_expired_code));
                    }

                    //Tentative de crédit du compte
                    API api = new API(loginInfo);
                    // The credit comes first and the account is fetched afterwards, so the loaded
                    // balance already includes this credit.
                    AccountCredit accountCredit = api.creditAccount(code); //Crédit le compte

                    //Mise à jour des informations du compte
                    Account account = api.getAccount(); //Récupération des informations du compte
                    // loginInfo is updated before setActivityResult so the result intent holds the
                    // new account values.
                    loginInfo.updateAccountInfo(account, getApplicationContext());

                    setActivityResult(RESULT_OK); //Défini le résultat de l'activité
                    // The progress overlay stays visible until the user presses the dialog button,
                    // which finishes the activity.
                    MessageBox.show(-1, getString(R.string.msg_box_account_credit_success,accountCredit.getCredit_value()),CreditAccountActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // The status code chooses the message below: -1 shows the exception's own
                    // text, and a 404 from the server is shown as an invalid or expired code.
                    Status statusException = API.getStatusFromException(ex); // On identifie l'erreur
                    showProgress(false);

                    // The counter is raised before the message is chosen, so on the third failure
                    // the too-many-errors dialog replaces the specific error.
                    nbCreditFail ++;
                    if(nbCreditFail >=3)
                    {
                        MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_credit_account_too_many_error,
                                CreditAccountActivity.this,
                                new DialogInterface.OnClickListener() { //Envoie de l'utilisateur sur la page de contact
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The contact screen receives loginInfo, and this activity
                                        // then closes without setting a result.
                                        ActivityManager.showContactActivity(CreditAccountActivity.this, loginInfo);
                                        dialog.dismiss();
                                        finish(); // On ferme l'activité
                                    }
                                });
                    }
                    else
                    {
                        if(statusException.getCode()==-1)
                            MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), CreditAccountActivity.this);
                        else if(statusException.getCode()==HttpURLConnection.HTTP_NOT_FOUND)
                            MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_invalid_or_expired_code,CreditAccountActivity.this);
                        else
                        {
                            // Any other failure wraps the exception message in a generic error
                            // text.
                            MessageBox.show(R.string.msg_box_title_error,
                                    getString(R.string.msg_box_credit_account_error_unknown,ex.getMessage()),
                                    CreditAccountActivity.this);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Empty; it is called at the end of onCreate, as is setDefaultUIValues below.
     */
    private void loadInterface() {

    }

    private void setDefaultUIValues() {

    }


}
