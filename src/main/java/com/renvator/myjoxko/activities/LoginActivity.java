/*
 * Signs the user in with a phone number and an SMS code, and hands the resulting Login back
 * through the activity result. At start a background thread first tries to log in with the number
 * saved in PreferenceManager. If nothing is saved, or that attempt throws, it loads the country
 * list for the form instead. Both validate buttons run the same login(); a "code required" status
 * from it opens the SMS code form. The resend link repeats the request behind a 60-second lock. A
 * successful login reads the account and cart, saves the number, and finishes with RESULT_OK.
 */
package com.renvator.myjoxko.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.HTTPManager;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.PreferenceManager;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

/**
 * Login with the phone number and the SMS code. It first logs in by itself with the number kept
 * in the preferences, and returns RESULT_OK with the Login once logged in.
 */
public class LoginActivity extends AppCompatActivity {

    //region VARIABLES GLOBALES
    private Thread thread_bt_resend_sms_code_wait;
    //endregion

    //region ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Listeners are attached before loading starts, so the form responds as soon as the
        // countries appear.
        initOnClickListeners();
        loadInterfaceData();
    }
    private void initOnClickListeners()
    {
        findViewById(R.id.bt_form_phone_number_validate).setOnClickListener(onClick_bt_login);
        findViewById(R.id.bt_form_sms_code_validate).setOnClickListener(onClick_bt_login);
        findViewById(R.id.bt_form_sms_code_close).setOnClickListener(onClick_bt_form_sms_code_close);
        findViewById(R.id.tv_from_sms_code_resend).setOnClickListener(onClick_tv_from_sms_code_resend);
    }
    /**
     * Connexion automatique avec le numéro enregistré, sinon chargement de la liste des pays
     */
    private void loadInterfaceData()
    {
        // Created on the UI thread and only read inside the worker thread.
        final PreferenceManager prefs = new PreferenceManager(this);
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Auto-login needs both a non-empty saved number and a saved country id other
                    // than -1.
                    if (!prefs.getPhoneNumber().equals("") && prefs.getPhoneCountryId() != -1) {
                        try {
                            // The SMS code is null here. Any exception, including "code required",
                            // is swallowed and the form is shown instead. On success the login
                            // finishes the activity, and return skips loading the countries.
                            login(prefs.getPhoneNumberPrefix(), prefs.getPhoneNumber(), prefs.getPhoneCountryId(), null, true);
                            return;
                        } catch (Exception ignored) {} // the form is shown instead
                    }
                    // Reached only when auto-login was skipped or failed. A failure here shows an
                    // error box whose button closes the activity.
                    final Country[] countries = new API().getCountries();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAvailableCountries(countries);
                        }
                    });
                    showProgress(false);
                } catch (Exception e) {
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), LoginActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Définir la liste des pays disponibles, le pays de l'opérateur téléphonique choisi
     * @param countries - liste des pays
     */
    private void setAvailableCountries(Country[] countries)
    {
        final Spinner spinner = findViewById(R.id.sp_phone_countries);
        final SpinnerCountriesAdapter adapter = new SpinnerCountriesAdapter(this, android.R.layout.simple_spinner_item, countries);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Choosing a country fills the prefix field with "+" followed by its prefix
                // number; a null item clears the field.
                Country country_selected = adapter.getItem(position);
                ((EditText) findViewById(R.id.et_form_phone_number_phone_number_prefix)).setText(country_selected == null ? "" : "+" + country_selected.getPrefixNumber());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Preselects the country whose two-letter code matches the ISO code from
        // Functions.getPhoneCountryIso, ignoring case, so "fr" matches "FR". The loop starts at
        // position 1, so entry 0 is never preselected. The loop does not stop at a match, so the
        // last match wins. With no match the spinner keeps its default selection.
        String iso = Functions.getPhoneCountryIso(this);
        for (int position = 1; position < adapter.getCount(); position++)
        {
            if (iso.equalsIgnoreCase(adapter.getItem(position).getIso_code2())) spinner.setSelection(position);
        }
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
                Functions.hideKeyboard(LoginActivity.this);
                // Same pattern as the other screens: the change is posted to the UI thread, so
                // login threads can call it.
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
    //endregion

    //region FORMS
    /**
     * Afficher le formulaire de code SMS
     * @param show boolean - afficher ou non
     */
    private void showFormSMSCode(final boolean show)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show)
                {
                    // Showing the form starts the resend countdown and clears any earlier code.
                    // Hiding it does not stop a countdown already running.
                    autoDisableResendSMSCode();
                    ((EditText) findViewById(R.id.et_form_sms_code_sms_code)).setText("");
                }
                Functions.showViewFrameLayout(LoginActivity.this, R.id.form_sms_code, show);
            }
        });
    }
    //endregion

    //region API calls functions
    /**
     * Connexion avec le numéro saisi et le code SMS (457 : code envoyé, 447 : code incorrect)
     */
    private void login()
    {
        // Every input is read on the UI thread before the worker starts. The SMS field is read on
        // every attempt, so the number button and the code button send the same request.
        final Country countrySelected = (Country) ((Spinner) findViewById(R.id.sp_phone_countries)).getSelectedItem();
        final String phoneNumberPrefix = ((EditText) findViewById(R.id.et_form_phone_number_phone_number_prefix)).getText().toString();
        final String phoneNumber = ((EditText) findViewById(R.id.et_form_phone_number_phone_number)).getText().toString();
        final String formattedPhoneNumber = Functions.getFormattedPhoneNumber(phoneNumberPrefix, phoneNumber);
        final String sms_code_user = ((EditText) findViewById(R.id.et_form_sms_code_sms_code)).getText().toString();
        showProgress(true);
        ((TextView) findViewById(R.id.tv_form_sms_code_sent_to)).setText("(" + phoneNumberPrefix + ") " + phoneNumber);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Validation failures are thrown as exceptions, so they reach the user through
                    // the same catch block as server errors.
                    if (countrySelected == null) throw new Exception(getString(R.string.msg_box_login_no_country_selected_msg));
                    if (phoneNumberPrefix.length() < 2) throw new Exception(getString(R.string.msg_box_login_invalid_phone_prefix_msg));
                    // The length checked is that of the formatted number, against the selected
                    // country's range. For example, with a minimum of 9 and a maximum of 10, a
                    // formatted number of 11 characters is rejected before any request.
                    if (formattedPhoneNumber.length() < countrySelected.getPhone_size_min() || formattedPhoneNumber.length() > countrySelected.getPhone_size_max()) throw new Exception(getString(R.string.msg_box_login_invalid_phone_number_msg));
                    login(phoneNumberPrefix, phoneNumber, countrySelected.getId(), sms_code_user, false);
                } catch (Exception e) {
                    showProgress(false);
                    Status status = API.getStatusFromException(e);
                    // "Code required" opens the SMS form without an error box. "Code invalid"
                    // shows the localized message. Any other status shows its own message.
                    if (status.getCode() == HTTPManager.API_CODE_LOGIN_SMS_CODE_REQUIRED) { // Authentication SMS code needed
                        showFormSMSCode(true);
                    } else {
                        MessageBox.show(R.string.msg_box_title_error, status.getCode() == HTTPManager.API_CODE_LOGIN_SMS_CODE_INVALID ? getString(R.string.msg_box_login_sms_code_invalid) : status.getMessage(), LoginActivity.this);
                    }
                }
            }
        }).start();
    }
    /**
     * Connexion, lecture du compte et du panier, enregistrement du numéro, puis retour RESULT_OK
     */
    private void login(String phoneNumberPrefix, String phoneNumber, int countryId, String smsCode, boolean isAutoLogin) throws Exception
    {
        PreferenceManager prefs = new PreferenceManager(this);
        API api = new API();
        // The same API instance that logged in then reads the account and the cart, and both are
        // attached to the Login before it is returned.
        final Login loginInfo = api.login(Functions.getFormattedPhoneNumber(phoneNumberPrefix, phoneNumber), prefs.autoGeneratePhoneId(), countryId, smsCode);
        loginInfo.updateAccountInfo(api.getAccount(), null);
        loginInfo.updateCartItemsInfo(api.getCartItems(), null);
        // The number is saved only after all three calls succeed, so a failed attempt keeps the
        // previously saved number for the next auto-login.
        prefs.setPhoneCountryId(countryId);
        prefs.setPhoneNumberPrefix(phoneNumberPrefix);
        prefs.setPhoneNumber(phoneNumber);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);
                // Tells the caller whether the login came from the saved number or from the form.
                resultIntent.putExtra(ActivityManager.INTENT_EXTRA_LOGIN_ACTIVITY_IS_AUTO_LOGIN, isAutoLogin);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }
    //endregion

    //region AUTOLOCK FUNCTIONS
    /**
     * Verrouiller le bouton renvoyer pendant 60 secondes
     */
    private void autoDisableResendSMSCode()
    {
        // Only one countdown runs at a time: while the thread is alive, a further call does
        // nothing. This covers the form reopening after a resend.
        if (thread_bt_resend_sms_code_wait == null || !thread_bt_resend_sms_code_wait.isAlive())
        {
            final TextView tv_resend_sms_code = findViewById(R.id.tv_from_sms_code_resend);
            tv_resend_sms_code.setEnabled(false);
            thread_bt_resend_sms_code_wait = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Counts 60 down to 1, once per second, updating the label with the seconds
                    // left. It stops early if the activity is finishing.
                    for (int sec = 60; sec > 0 && !isFinishing(); sec--)
                    {
                        final int secondsLeft = sec;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_resend_sms_code.setText(getString(R.string.login_action_sms_code_resend_wait, secondsLeft));
                            }
                        });
                        Functions.sleep(1000);
                    }
                    // The link is re-enabled after the loop, whether the countdown ran out or
                    // stopped early.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_resend_sms_code.setEnabled(true);
                            tv_resend_sms_code.setText(R.string.login_action_sms_code_resend);
                        }
                    });
                }
            });
            thread_bt_resend_sms_code_wait.start();
        }
    }
    //endregion

    //region ONCLICK listeners and functions
    /**
     * ONCLICK sur les boutons de validation du numéro et du code SMS
     */
    private final View.OnClickListener onClick_bt_login = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };
    /**
     * ONCLICK sur le bouton FERMER du formulaire de code SMS
     */
    private final View.OnClickListener onClick_bt_form_sms_code_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFormSMSCode(false);
        }
    };
    /**
     * ONLICK sur le bouton de réenvoit du code SMS
     */
    private final View.OnClickListener onClick_tv_from_sms_code_resend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A disabled view ignores clicks, so this runs only after a countdown has ended. It
            // starts a new countdown before resending. When the request comes back "code
            // required", showFormSMSCode finds that thread alive and does not start another.
            autoDisableResendSMSCode();
            login();
        }
    };
    //endregion
}
