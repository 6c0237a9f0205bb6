/*
 * Collects a first name, last name and email for the logged-in account and sends them to the API
 * on a worker thread, handing the refreshed Login back to the caller as the activity result. When
 * the API answers with the email-code-required status, the code form opens; validating that form
 * runs the same registration again, now with the typed code. Both submit buttons share one
 * listener, so the code field is read on every submit and is cleared each time the form opens. UI
 * changes made from the worker thread go through runOnUiThread.
 */
package com.renvator.myjoxko.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.HTTPManager;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.MessageBox;

/**
 * Completes a new account: first name, last name and email, the email confirmed by its code.
 */
public class LoginRegisterAccountActivity extends AppCompatActivity {

    //region VARIABLES GLOBALES
    private Login loginInfo = null;
    //endregion

    //region ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register_account);
        // The caller's Login, passed serialized; registerAccount builds its API from it and
        // returns it updated as the result, so this extra must be present.
        this.loginInfo = (Login) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        initOnClickListeners();
    }
    private void initOnClickListeners()
    {
        findViewById(R.id.bt_login_register_account_confirm).setOnClickListener(onClick_bt_register_account);
        // The code form's validate button reuses the account listener: the whole registration is
        // resent, this time with the code field filled.
        findViewById(R.id.bt_form_email_code_validate).setOnClickListener(onClick_bt_register_account);
        findViewById(R.id.bt_form_email_code_close).setOnClickListener(onClick_bt_form_email_code_close);
    }
    /**
     * Afficher ou masquer l'indicateur de chargement
     * @param show - afficher ou non
     */
    private void showProgress(final boolean show)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because registerAccount also calls this from its worker
                // thread.
                Functions.hideKeyboard(LoginRegisterAccountActivity.this);
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
    /**
     * Afficher le formulaire de code de l'EMAIL
     * @param show boolean - afficher ou non
     */
    private void showFormEmailCode(final boolean show)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the field on opening keeps a previous wrong code from being resent with
                // the next submit.
                if (show) ((EditText) findViewById(R.id.et_form_email_code_email_code)).setText("");
                Functions.showViewFrameLayout(LoginRegisterAccountActivity.this, R.id.form_email_code, show);
            }
        });
    }
    //endregion

    //region API calls functions
    /**
     * Enregistrement du compte (458 : code envoyé par EMAIL, 448 : code incorrect)
     */
    private void registerAccount()
    {
        final String firstname = ((EditText) findViewById(R.id.et_login_register_account_firstname)).getText().toString();
        final String lastname = ((EditText) findViewById(R.id.et_login_register_account_lastname)).getText().toString();
        final String email = ((EditText) findViewById(R.id.et_login_register_account_email)).getText().toString();
        // Read on every submit, even from the account button, so it carries whatever the code form
        // last held; the API decides whether a code is needed.
        final String email_code_user = ((EditText) findViewById(R.id.et_form_email_code_email_code)).getText().toString();
        showProgress(true);
        ((TextView) findViewById(R.id.tv_form_email_code_sent_to)).setText(email);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (email.length() < 2 || !email.contains("@") || !email.contains(".")) throw new Exception(getString(R.string.msg_box_login_register_account_invalid_entry));
                    API api = new API(loginInfo);
                    api.updateAccount(firstname, lastname, email, email_code_user);
                    // Refetches the account so loginInfo carries the new names and email before it
                    // is returned.
                    loginInfo.updateAccountInfo(api.getAccount(), getApplicationContext());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The updated Login goes back to the activity that started this one
                            // for a result.
                            setResult(RESULT_OK, new Intent().putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo));
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // Any failure hides the progress and keeps the screen open, so the user can
                    // correct the entry and resubmit.
                    showProgress(false);
                    Status status = API.getStatusFromException(e);
                    // For a new email this is the expected first answer: it opens the code form
                    // instead of showing an error.
                    if (status.getCode() == HTTPManager.API_CODE_LOGIN_EMAIL_CODE_REQUIRED) { // Authentication EMAIL code needed
                        showFormEmailCode(true);
                    } else {
                        // A wrong code gets its own message; any other status shows the API's own
                        // message.
                        MessageBox.show(R.string.msg_box_title_error, status.getCode() == HTTPManager.API_CODE_LOGIN_EMAIL_CODE_INVALID ? getString(R.string.msg_box_login_register_account_email_code_invalid) : status.getMessage(), LoginRegisterAccountActivity.this);
                    }
                }
            }
        }).start();
    }
    //endregion

    //region ONCLICK listeners and functions
    /**
     * ONCLICK sur les boutons de validation du compte et du code EMAIL
     */
    private final View.OnClickListener onClick_bt_register_account = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            registerAccount();
        }
    };
    /**
     * ONCLICK sur le bouton FERMER du formulaire de code EMAIL
     */
    private final View.OnClickListener onClick_bt_form_email_code_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFormEmailCode(false);
        }
    };
    //endregion
}
