/*
 * Runs an Android screen where the user writes a reclamation message and sends it through the API,
 * using the login passed in the launching intent. onCreate reads the login and an optional history
 * entry from the intent extras, wires the two buttons, and, when a history entry is present,
 * prefills the subject and body from string templates. On send, both fields are read on the UI
 * thread and the API call runs on a background thread. The progress overlay is toggled through
 * runOnUiThread, and the outcome is shown in a message box. After the success dialog's button is
 * clicked, the fields are cleared and the message history screen opens.
 */
package com.renvator.myjoxko.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.History;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.MessageTag;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.MessageBox;

public class MessagingActivity extends AppCompatActivity {

    /**
     * Taken from the intent extra and passed unchanged both to the API constructor and to the
     * history screen, so a missing extra leaves it null for both.
     */
    private Login loginInfo = null;
    /**
     * Only read by setDefaultUIValues; when it is null the subject and message fields keep their
     * layout defaults.
     */
    private History historyClaim = null;

    /*---------------------------------------------------------------------------------------------
    Listener
    ---------------------------------------------------------------------------------------------*/

    private final View.OnClickListener onClick_bt_send_message = new View.OnClickListener() {
        public void onClick(View v) {
            sendMessage();
        }
    };

    /**
     * Opens the history screen directly without sending anything, reusing the same login.
     */
    private final View.OnClickListener onClick_bt_show_messages = new View.OnClickListener() {
        public void onClick(View v) {
            ActivityManager.showMessagingHistoryActivity(MessagingActivity.this, loginInfo);
        }
    };

    /*---------------------------------------------------------------------------------------------
    Activity lifecycle
    ---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        // The extras must be read before setDefaultUIValues runs, because that method depends on
        // both historyClaim and loginInfo.
        Intent intent = getIntent();
        loginInfo = (Login) intent.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        historyClaim = (History) intent.getSerializableExtra(ActivityManager.INTENT_EXTRA_HISTORY);

        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
        loadInterface();
    }

    /*---------------------------------------------------------------------------------------------
    Init stuffs
    ---------------------------------------------------------------------------------------------*/

    private void initUIComponents(){
        // getSupportActionBar returns null when the theme has no action bar. The up arrow enabled
        // here is handled as a back press in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void initOnClickListeners(){
        findViewById(R.id.bt_send_message).setOnClickListener(onClick_bt_send_message);
        findViewById(R.id.bt_show_messages).setOnClickListener(onClick_bt_show_messages);
    }

    private void setDefaultUIValues(){
        if (historyClaim != null){
            EditText et_subject = findViewById(R.id.et_message_subject);
            EditText et_message = findViewById(R.id.et_message);

            // If the login or its account is missing, the names fall back to empty strings, so the
            // template still formats.
            String firstName = "";
            String lastName = "";
            if (loginInfo != null && loginInfo.getAccount() != null){
                firstName = loginInfo.getAccount().getFirstname();
                lastName = loginInfo.getAccount().getLastname();
            }

            et_subject.setText( getString(R.string.messaging_history_claim_object, historyClaim.getReference()) );
            // The positional template arguments are filled in this order: reference, then last
            // name, then first name.
            et_message.setText( getString(R.string.messaging_history_claim_message, historyClaim.getReference(), lastName, firstName) );
        }
    }

    /*---------------------------------------------------------------------------------------------
    Toolbar
    ---------------------------------------------------------------------------------------------*/

    @Override
    public void onBackPressed(){
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The home arrow is routed through onBackPressed so the keyboard is hidden. The call still
        // falls through to super, whose result is returned.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /*---------------------------------------------------------------------------------------------
    Realtime stuffs
    --------------------------------------------------------------------------------------------*/

    private void showProgress(final boolean show){
        // Posted to the UI thread because sendMessage calls this from its worker thread. The
        // keyboard is hidden on both show and hide.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(MessagingActivity.this);
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /*---------------------------------------------------------------------------------------------
    Send
    ---------------------------------------------------------------------------------------------*/

    private void sendMessage(){
        // Both texts are captured as final strings on the UI thread, so the worker thread never
        // touches the views.
        final String subject = String.valueOf( ((EditText) findViewById(R.id.et_message_subject)).getText() );
        final String message = String.valueOf( ((EditText) findViewById(R.id.et_message)).getText() );

        showProgress(true);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The check runs inside the try, so an empty field takes the same path as an
                    // API failure: the progress overlay is hidden and an error box is shown. Only
                    // exactly empty text is rejected; for example, a subject of "  " passes.
                    if ( subject.equals("") || message.equals("") ){
                        throw new Exception( getString(R.string.messaging_error_complete_fields) );
                    }

                    API api = new API(loginInfo);
                    // This is a blocking call on the worker thread. The message is always tagged
                    // as a reclamation, whether or not a history entry prefilled it.
                    api.sendMessage(subject, message, MessageTag.TAG_ID_RECLAMATION);
                    showProgress(false);

                    // The click handler runs outside the worker's control, so it posts back to the
                    // UI thread to clear both fields before opening the history screen.
                    MessageBox.show(-1, R.string.messaging_sent_ok, MessagingActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((EditText) findViewById(R.id.et_message_subject)).setText("");
                                    ((EditText) findViewById(R.id.et_message)).setText("");
                                    ActivityManager.showMessagingHistoryActivity(MessagingActivity.this, loginInfo);
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    showProgress(false);
                    // Every exception, including the validation one thrown above, is turned into a
                    // Status, and its message is shown under the error title.
                    Status status = API.getStatusFromException(e);
                    MessageBox.show(  MessagingActivity.this.getResources().getString(R.string.msg_box_title_error),
                            status.getMessage(),
                            MessagingActivity.this );
                }
            }
        }).start();
    }

    /*---------------------------------------------------------------------------------------------
    Load
    ---------------------------------------------------------------------------------------------*/

    private void loadInterface(){
        // Called last in onCreate, after the listeners and default field values are in place.
        loadInterfaceData();
    }

    private void loadInterfaceData(){

    }

}
