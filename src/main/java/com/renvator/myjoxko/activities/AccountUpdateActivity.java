/*
 * Screen where a logged-in user edits their account. It reads the Login from the launching intent,
 * loads the country list on a background thread, then fills the fields from that Login and from
 * the preferences. Names and birthdate are saved in one API call. Phone number and email each
 * change through overlay forms in two steps: a first call answered with a "code required" status
 * opens the code form, and validating sends the same call again with the code typed there. Each
 * success updates loginInfo and puts it in the activity result. The photo is kept only in the
 * local preferences.
 */
package com.renvator.myjoxko.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.HTTPManager;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.PreferenceManager;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;
import com.renvator.myjoxko.utilities.MessageBox;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class AccountUpdateActivity extends AppCompatActivity {

    //region VARIABLES GLOBALES
    private int nbFail = 0;
    /**
     * Thread running the 60-second countdown on the SMS "resend" link. It is kept so
     * autoDisableResendSMSCode can tell whether a countdown is still alive and not start a second
     * one.
     */
    private Thread thread_bt_resend_sms_code_wait;
    /**
     * Same role as the SMS countdown thread, for the email "resend" link.
     */
    private Thread thread_bt_resend_email_code_wait;
    //====================================================================================
    private Login loginInfo = null;
    //endregion

    //region ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_update);
        // This must be read before loadInterface, because the background load ends by calling
        // setAccountInfoOnUI, which reads loginInfo.
        this.loginInfo = (Login) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        // setContentView must run before this and the next calls, since they look views up in the
        // inflated layout.
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
        // Hides the overlay forms and then starts the asynchronous country load. The fields stay
        // empty until that load finishes.
        loadInterface();
    }
    /**
     * Shows the up arrow in the action bar. Its clicks arrive in onOptionsItemSelected as
     * android.R.id.home.
     */
    private void initUIComponents() {
        // AUTORISER LA NAVIGATION RETOUR DANS LE HEADER
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
    /**
     * Both phone fields share one opener, and so do the two phone validate buttons.
     * updateAccountPhoneNumber serves both the first submission and the SMS-code validation, and
     * updateAccountEmail does the same for email.
     */
    private void initOnClickListeners()
    {
        findViewById(R.id.civ_user_photo).setOnClickListener(onClick_iv_user_photo);

        findViewById(R.id.et_account_update_phone_number_prefix).setOnClickListener(onClick_et_account_update_phone_number);
        findViewById(R.id.et_account_update_phone_number).setOnClickListener(onClick_et_account_update_phone_number);

        findViewById(R.id.et_account_update_email).setOnClickListener(onClick_et_account_update_email);
        findViewById(R.id.et_account_update_birthday).setOnClickListener(onClick_et_account_update_birthday);

        findViewById(R.id.bt_account_update_confirm).setOnClickListener(onClick_bt_account_update_confirm);

        findViewById(R.id.bt_form_phone_number_close).setOnClickListener(onClick_bt_form_phone_number_close);
        findViewById(R.id.bt_form_phone_number_validate).setOnClickListener(onClick_bt_account_update_phone_number);

        findViewById(R.id.bt_form_sms_code_close).setOnClickListener(onClick_bt_form_sms_code_close);
        findViewById(R.id.bt_form_sms_code_validate).setOnClickListener(onClick_bt_form_sms_code_validate);
        findViewById(R.id.tv_from_sms_code_resend).setOnClickListener(onClick_tv_from_sms_code_resend);

        findViewById(R.id.bt_form_email_close).setOnClickListener(onClick_bt_form_email_close);
        findViewById(R.id.bt_form_email_validate).setOnClickListener(onClick_bt_account_update_email);

        findViewById(R.id.bt_form_email_code_close).setOnClickListener(onClick_bt_form_email_code_close);
        findViewById(R.id.bt_form_email_code_validate).setOnClickListener(onClick_bt_form_email_code_validate);
        findViewById(R.id.tv_form_email_code_resend).setOnClickListener(onClick_tv_form_email_code_resend);
    }
    /**
     * CHARGEMENT DEL'INTERFACE
     */
    private void loadInterface() {
        // All four overlays start hidden. The phone and email field listeners open a form only
        // when all four are GONE, so without this state the first tap could do nothing.
        findViewById(R.id.form_phone_number).setVisibility(View.GONE);
        findViewById(R.id.form_sms_code).setVisibility(View.GONE);

        findViewById(R.id.form_email).setVisibility(View.GONE);
        findViewById(R.id.form_email_code).setVisibility(View.GONE);

        loadInterfaceData();
    }
    /**
     * Chargement des données sur l'interface
     */
    private void loadInterfaceData()
    {
        // CHARGEMENT DE LA LISTE DES PAYS
        showProgress(true);
        // The country list comes from the network through API.getCountries, so it is fetched off
        // the main thread. Results are handed back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                API api = new API();
                try {
                    final Country[] countries = api.getCountries();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is filled before the account values are shown. The
                            // progress overlay is hidden only after both have run.
                            setAvailableCountries(countries);
                            setAccountInfoOnUI();
                            showProgress(false);
                        }
                    });
                } catch (Exception e) {
                    // If loading fails, the error box's button ends the screen with
                    // RESULT_CANCELED. The result still carries the Login as it was received.
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), AccountUpdateActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setActivityResult(RESULT_CANCELED);
                            finish();
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Selects the spinner row for the account's country id. It runs each time the phone form
     * opens. If the countries are not loaded yet, the spinner has no adapter, and the exception
     * from using it is swallowed, so the selection stays as it was.
     */
    private void selectAccountUserCountry()
    {
        if (this.loginInfo != null && this.loginInfo.getAccount() != null)
        {
            int country_id = this.loginInfo.getAccount().getCountry_id();
            Spinner spinner = findViewById(R.id.sp_phone_countries);
            try {
                SpinnerCountriesAdapter adapter = (SpinnerCountriesAdapter) spinner.getAdapter();
                spinner.setSelection(adapter.getItemPosition(country_id));
            } catch (Exception ignored) {}
        }
    }
    /**
     * Chargement des valeurs par défaut dans l'interface utilisateur
     */
    private void setDefaultUIValues()
    {
    }
    /**
     * Définir la liste des pays disponibles
     * @param countries - liste des pays
     */
    private void setAvailableCountries(Country[] countries)
    {
        // The spinner's adapter holds the countries from getCountries, plus the empty first row
        // that the listener below turns into an empty prefix.
        final Spinner spinner = findViewById(R.id.sp_phone_countries);
        final SpinnerCountriesAdapter adapter = new SpinnerCountriesAdapter(this, android.R.layout.simple_spinner_item, countries);
        spinner.setAdapter(adapter);
        // This listener also fires for the programmatic setSelection calls, both below and in
        // selectAccountUserCountry. That is how the prefix field follows the preselected country.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // This fills the prefix field of the phone form, for example prefix 33 gives
                // "+33"; the "no country" row at position 0 empties it.
                Country country_selected = adapter.getItem(position);
                ((EditText) findViewById(R.id.et_form_phone_number_phone_number_prefix)).setText(country_selected == null ? "" : "+" + country_selected.getPrefixNumber());
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sélectionner le pays par défaut (selon l'operateur téléphonique)
        String iso = Functions.getPhoneCountryIso(this);
        int position = 1; // the adapter's "no country" row comes first
        // Compares case-insensitively with each country's two-letter ISO code. Example: countries
        // [BE, FR, CH] and iso "fr" match FR at array index 1, so row 2 is selected. With no match
        // the spinner stays on the row it already shows.
        for (Country country : countries)
        {
            if (iso.toLowerCase().equals(country.getIso_code2().toLowerCase()))
            {
                spinner.setSelection(position);
            }
            position++;
        }
    }
    /**
     * Définir les informations du compte sur l'interface
     */
    private void setAccountInfoOnUI()
    {
        // Posts its work to the UI thread itself. That lets the background threads in the update
        // methods call it directly after a successful save.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PreferenceManager prefs = new PreferenceManager(AccountUpdateActivity.this);
                final Account account = loginInfo.getAccount();
                ImageView imageView = findViewById(R.id.civ_user_photo);
                EditText et_account_update_phone_number_prefix = findViewById(R.id.et_account_update_phone_number_prefix);
                EditText et_account_update_phone_number = findViewById(R.id.et_account_update_phone_number);
                EditText et_account_update_firstname = findViewById(R.id.et_account_update_firstname);
                EditText et_account_update_lastname = findViewById(R.id.et_account_update_lastname);
                EditText et_account_update_email = findViewById(R.id.et_account_update_email);
                EditText et_account_update_birthday = findViewById(R.id.et_account_update_birthday);
                //============================================================================================================================
                et_account_update_phone_number_prefix.setText(prefs.getPhoneNumberPrefix());
                et_account_update_phone_number.setText(prefs.getPhoneNumber());
                et_account_update_firstname.setText(account.getFirstname());
                et_account_update_lastname.setText(account.getLastname());
                et_account_update_email.setText(account.getEmail());
                // The shown text follows the device's date format and is not parsed back. The raw
                // value goes in the tag, which the birthday picker and updateAccountMinimalInfos
                // read as yyyy-MM-dd.
                et_account_update_birthday.setText(account.getBirthdateLocalized(AccountUpdateActivity.this));
                et_account_update_birthday.setTag(account.getBirthdate()); // Enregistrer la date pour faciliter son exploitation

                // gestion de photo utilisateur
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The photo exists only in the preferences as a base64 string, written by
                // updateAccountPhoto. Null means no photo was ever stored or it was cleared.
                String photoBase64 = prefs.getAccountUserPhotoBase64();
                if (photoBase64 != null)
                {
                    Bitmap userImage_bitmap = Account.decodeBase64ToPhoto(photoBase64, AccountUpdateActivity.this);
                    // Clears any tint left from the placeholder, so the real photo is not drawn in
                    // the primary color.
                    imageView.setColorFilter(null);
                    imageView.setImageBitmap(userImage_bitmap);
                } else {
                    // With no stored photo, a generic account icon is shown, tinted with the
                    // primary color.
                    imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    imageView.setImageResource(R.drawable.ic_account_circle);
                }
            }
        });
    }
    /**
     * Afficher ou masquer l'indicateur de chargement
     * @param show - afficher ou non
     */
    private void showProgress(final boolean show)
    {
        // Callable from any thread, because the change is posted to the UI thread. Each call also
        // hides the keyboard, so showing the spinner drops the keyboard too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(AccountUpdateActivity.this);
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
    //endregion

    //region RESULTS
    /**
     * Action à réaliser lorsque le bouton retour du téléphone ou du layout est appuyé
     */
    @Override
    public void onBackPressed()
    {
        // Hides the keyboard before the activity closes.
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }
    /**
     * Intercepter l'appuie sur les boutons de la navigation header, tel que le bouton retour (flèche)
     * @param item - élément cliqué
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Treats the action-bar up arrow as the back button, so both hide the keyboard the same
        // way.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Définir le résultat de l'activité
     * @param resultCode - code
     */
    private void setActivityResult(int resultCode)
    {
        // Packs the current loginInfo, including any updates, into the result. Each successful
        // update calls this with RESULT_OK, so the caller receives the newest account whichever
        // path saved last.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);
        setResult(resultCode, resultIntent);
    }
    //endregion

    //region FORMS
    /**
     * Afficher le formulaire d'entrée du numéro de téléphone
     * @param show - afficher ou non
     */
    private void showFormPhoneNumber(final boolean show)
    {
        // Opening resets the failure count, preselects the account's country and empties the
        // number field. Closing only hides the form, so the count is left as it is.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show)
                {
                    nbFail = 0; // réinitialiser le nombre d'échec
                    selectAccountUserCountry();
                    ((EditText)findViewById(R.id.et_form_phone_number_phone_number)).setText("");
                }
                Functions.showViewFrameLayout(AccountUpdateActivity.this, R.id.form_phone_number, show);
            }
        });
    }
    /**
     * Afficher le formulaire de code SMS
     * @param show boolean - afficher ou non
     */
    private void showFormSMSCode(final boolean show)
    {
        // Opening also starts the resend countdown. It empties the code field, because
        // updateAccountPhoneNumber always sends that field's content, and the next send should
        // carry only what the user types now.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show)
                {
                    nbFail = 0; // réinitialiser le nombre d'échec
                    autoDisableResendSMSCode();
                    ((EditText)findViewById(R.id.et_form_sms_code_sms_code)).setText("");
                }
                Functions.showViewFrameLayout(AccountUpdateActivity.this, R.id.form_sms_code, show);
            }
        });
    }
    /**
     * Afficher le formulaire d'entrée de l'EMAIL
     * @param show - afficher ou non
     */
    private void showFormEmail(final boolean show)
    {
        // Opening resets the failure count and empties the address field before the form is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show)
                {
                    nbFail = 0; // réinitialiser le nombre d'échec
                    ((EditText)findViewById(R.id.et_form_email_email)).setText("");
                }
                Functions.showViewFrameLayout(AccountUpdateActivity.this, R.id.form_email, show);
            }
        });
    }
    /**
     * Afficher le formulaire de code de l'EMAIL
     * @param show boolean - afficher ou non
     */
    private void showFormEmailCode(final boolean show)
    {
        // Opening starts the email resend countdown and empties the code field, which
        // updateAccountEmail always sends.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show)
                {
                    nbFail = 0; // réinitialiser le nombre d'échec
                    autoDisableResendEmailCode();
                    ((EditText)findViewById(R.id.et_form_email_code_email_code)).setText("");
                }
                Functions.showViewFrameLayout(AccountUpdateActivity.this, R.id.form_email_code, show);
            }
        });
    }
    //endregion

    //region API calls functions
    /**
     * Mise à jour de la nouvelle photo de profil
     */
    private void updateAccountPhoto()
    {
        // Runs on the calling thread and makes no API call. It encodes the picked image to base64
        // and stores it in the preferences. An error is turned into a Status by
        // API.getStatusFromException and shown in a message box.
        final PreferenceManager prefs = new PreferenceManager(this);
        final CircularImageView civ_user_photo = findViewById(R.id.civ_user_photo);
        showProgress(true);
        try {
            // The photo-pick listener sets this tag just before calling here. A null tag clears
            // the stored photo.
            Uri photoUri = (Uri) civ_user_photo.getTag();

            if (photoUri != null)
            {
                String photoBase64 = Account.encodePhotoUriToBase64(photoUri, this);
                prefs.setAccountUserPhoto(photoBase64);
            } else {
                prefs.setAccountUserPhoto(null);
            }
            showProgress(false);
        } catch (Exception e) {
            showProgress(false);
            Status status = API.getStatusFromException(e);
            MessageBox.show(getResources().getString(R.string.msg_box_title_error), status.getMessage(), this);
        }
    }
    /**
     * Mise à jour des informations minimales du compte
     */
    private void updateAccountMinimalInfos()
    {
        // Field values are read here on the UI thread, before the worker thread starts, and
        // captured as final locals for it.
        final String firstname = ((EditText)findViewById(R.id.et_account_update_firstname)).getText().toString();
        final String lastname = ((EditText)findViewById(R.id.et_account_update_lastname)).getText().toString();
        // The tag holds yyyy-MM-dd, written by setAccountInfoOnUI or by the date picker. It is
        // never read from the localized text.
        final String birthdate = (String) findViewById(R.id.et_account_update_birthday).getTag(); // Récupérer la date de naissance au format (yyyy-MM-dd)
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The API object is built with loginInfo, so the call is made for the
                    // logged-in session.
                    API api = new API(loginInfo);
                    Account account = api.updateAccountMinimalInfo(firstname, lastname, birthdate);
                    // loginInfo is updated before setAccountInfoOnUI and setActivityResult, so
                    // both use the account the server returned.
                    loginInfo.updateAccountInfo(account, getApplicationContext());
                    showProgress(false);
                    Functions.showToast(AccountUpdateActivity.this, R.string.toast_msg_update_account_success);
                    setAccountInfoOnUI();
                    setActivityResult(RESULT_OK);
                } catch (Exception e) {
                    showProgress(false);
                    Status status = API.getStatusFromException(e);
                    MessageBox.show(getResources().getString(R.string.msg_box_title_error), status.getMessage(), AccountUpdateActivity.this);
                }
            }
        }).start();
    }
    /**
     * Mise à jour du numéro de téléphone du compte utilisateur
     */
    private void updateAccountPhoneNumber()
    {
        // The same method serves the first submission and the SMS-code validation. It reads the
        // phone form and the code field every time, and the server's status decides the next step.
        final PreferenceManager preferencesManager = new PreferenceManager(this);
        final Country countrySelected = (Country) ((Spinner)findViewById(R.id.sp_phone_countries)).getSelectedItem();
        final String phoneNumberPrefix = ((EditText)findViewById(R.id.et_form_phone_number_phone_number_prefix)).getText().toString();
        final String phoneNumber = ((EditText)findViewById(R.id.et_form_phone_number_phone_number)).getText().toString();
        // This formatted number is what gets compared with the selected country's minimum and
        // maximum lengths.
        final String formattedPhoneNumber = Functions.getFormattedPhoneNumber(phoneNumberPrefix, phoneNumber);
        final String sms_code_user = String.valueOf(((EditText)findViewById(R.id.et_form_sms_code_sms_code)).getText());
        //=============================================================================================================================================================
        showProgress(true);
        ((TextView)findViewById(R.id.tv_form_sms_code_sent_to)).setText("(" + phoneNumberPrefix+ ") " + phoneNumber);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // These checks run inside the worker thread. Their exceptions reach the same
                    // catch block as server errors and pass through API.getStatusFromException.
                    if (countrySelected == null) throw new Exception(getString(R.string.msg_box_login_no_country_selected_msg));
                    if (phoneNumberPrefix.length() < 2) throw new Exception(getString(R.string.msg_box_login_invalid_phone_prefix_msg));
                    // Example: a country with minimum 9 and maximum 10 rejects a formatted number
                    // of length 8 or 11.
                    if (formattedPhoneNumber.length() < countrySelected.getPhone_size_min() || formattedPhoneNumber.length() > countrySelected.getPhone_size_max()) throw new Exception(getString(R.string.msg_box_login_invalid_phone_number_msg));

                    // Exécution de l'appel
                    Account account = new API(loginInfo).updateAccountPhoneNumber(countrySelected.getId(), formattedPhoneNumber, sms_code_user);
                    loginInfo.updateAccountInfo(account, getApplicationContext()); // Enregistrement des informations utilisateur
                    // The country id, prefix and unformatted number are saved only after the
                    // server returns the account. setAccountInfoOnUI then shows them from the
                    // preferences.
                    preferencesManager.setPhoneCountryId(countrySelected.getId());
                    preferencesManager.setPhoneNumberPrefix(phoneNumberPrefix);
                    preferencesManager.setPhoneNumber(phoneNumber);
                    showProgress(false);
                    // Both forms are closed, because the successful call may have come from either
                    // one.
                    showFormPhoneNumber(false);
                    showFormSMSCode(false);
                    Functions.showToast(AccountUpdateActivity.this, R.string.toast_msg_update_account_success);
                    setAccountInfoOnUI();
                    setActivityResult(RESULT_OK);
                } catch (Exception e) {
                    showProgress(false);
                    Status status = API.getStatusFromException(e);
                    // A "code required" answer is the expected first step, not a failure. It swaps
                    // the phone form for the code form, whose opening resets nbFail and starts the
                    // resend countdown.
                    if (status.getCode() == HTTPManager.API_CODE_LOGIN_SMS_CODE_REQUIRED) { // Authentication SMS code needed
                        showFormPhoneNumber(false);
                        showFormSMSCode(true);
                    } else {
                        // Example: two wrong codes each show the invalid-code message. The third
                        // failure closes both forms, shows the "too many errors" box and resets
                        // the count. Failures from before the code form opened are not counted,
                        // because opening it set nbFail to 0.
                        nbFail++;
                        String msg = status.getMessage();
                        if (status.getCode() == HTTPManager.API_CODE_LOGIN_SMS_CODE_INVALID) { // Le code est incorrecte
                            msg = getString(R.string.msg_box_login_sms_code_invalid);
                        }
                        if (nbFail >= 3) { // afficher les messages d'erreur différent
                            MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_login_too_many_error, AccountUpdateActivity.this);
                            showFormPhoneNumber(false);
                            showFormSMSCode(false);
                            nbFail = 0;
                        } else {
                            MessageBox.show(getResources().getString(R.string.msg_box_title_error), msg, AccountUpdateActivity.this);
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Mise à jour de l'EMAIL du compte utilisateur
     */
    private void updateAccountEmail()
    {
        // Works like updateAccountPhoneNumber, for the email: the first call asks the server for a
        // code, and later calls send the code field's content.
        final String email = ((EditText)findViewById(R.id.et_form_email_email)).getText().toString();
        final String email_code_user = String.valueOf(((EditText)findViewById(R.id.et_form_email_code_email_code)).getText());
        //=============================================================================================================================================================
        showProgress(true);
        ((TextView)findViewById(R.id.tv_form_email_code_sent_to)).setText(email);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (email.length() < 2 || !email.contains("@") || !email.contains(".")) throw new Exception(getString(R.string.msg_box_login_register_account_invalid_entry));

                    // Exécution de l'appel
                    Account account = new API(loginInfo).updateAccountEmail(email, email_code_user);
                    // The account is updated before the forms close, and before the UI and result
                    // are refreshed.
                    loginInfo.updateAccountInfo(account, getApplicationContext());  // Enregistrement des informations utilisateur
                    showProgress(false);
                    showFormEmail(false);
                    showFormEmailCode(false);
                    Functions.showToast(AccountUpdateActivity.this, R.string.toast_msg_update_account_success);
                    setAccountInfoOnUI();
                    setActivityResult(RESULT_OK);
                } catch (Exception e) {
                    showProgress(false);
                    Status status = API.getStatusFromException(e);
                    // A "code required" answer swaps to the email code form, which resets nbFail
                    // and starts the email resend countdown.
                    if (status.getCode() == HTTPManager.API_CODE_LOGIN_EMAIL_CODE_REQUIRED) { // Authentication EMAIL code needed
                        showFormEmail(false);
                        showFormEmailCode(true);
                    } else {
                        // Same three-strike rule as the phone flow, with the email-specific
                        // invalid-code message.
                        nbFail++;
                        String msg = status.getMessage();
                        if (status.getCode() == HTTPManager.API_CODE_LOGIN_EMAIL_CODE_INVALID) { // Le code est incorrecte
                            msg = getString(R.string.msg_box_login_register_account_email_code_invalid);
                        }
                        if (nbFail >= 3) { // afficher les messages d'erreur différent
                            MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_login_too_many_error, AccountUpdateActivity.this);
                            showFormEmail(false);
                            showFormEmailCode(false);
                            nbFail = 0;
                        } else {
                            MessageBox.show(getResources().getString(R.string.msg_box_title_error), msg, AccountUpdateActivity.this );
                        }
                    }
                }
            }
        }).start();
    }
    //endregion

    //region AUTOLOCK FUNCTIONS
    /**
     * Verrouiller le bouton renvoyer NUMERO DE TELEPHONE
     */
    private void autoDisableResendSMSCode()
    {
        /* Vérifier que le thread précédant a expiré avant d'en démarrer une autre */
        if (thread_bt_resend_sms_code_wait == null || !thread_bt_resend_sms_code_wait.isAlive())
        {
            final TextView tv_resend_sms_code = findViewById(R.id.tv_from_sms_code_resend);
            // The worker disables the link, writes the remaining seconds from 60 down to 1 at
            // one-step intervals, then re-enables it with its normal text. Every view change is
            // posted with runOnUiThread.
            thread_bt_resend_sms_code_wait = new Thread(new Runnable() {
                @Override
                public void run() {
                    // DEBUT
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_resend_sms_code.setEnabled(false);
                        }
                    });
                    // BOUCLE DE DEMARRAGE
                    for (int sec=60; sec>0; sec--)
                    {
                        // Copies the loop value into a final local, so the posted Runnable shows
                        // the value of this step.
                        final int secondsLeft = sec;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_resend_sms_code.setText(getString(R.string.login_action_sms_code_resend_wait, secondsLeft));
                            }
                        });
                        // Functions.sleep(1000) runs between the 60 label updates, so the link
                        // stays disabled until the loop ends.
                        Functions.sleep(1000);
                    }
                    // FIN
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
    /**
     * Verrouiller le bouton renvoyer CODE EMAIL
     */
    private void autoDisableResendEmailCode()
    {
        /* Vérifier que le thread précédant a expiré avant d'en démarrer une autre */
        if (thread_bt_resend_email_code_wait == null || !thread_bt_resend_email_code_wait.isAlive())
        {
            final TextView tv_resend_email_code = findViewById(R.id.tv_form_email_code_resend);
            // The email countdown counts 60 steps on the email resend link, with its own wait text
            // and restore text.
            thread_bt_resend_email_code_wait = new Thread(new Runnable() {
                @Override
                public void run() {
                    // DEBUT
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_resend_email_code.setEnabled(false);
                        }
                    });
                    // BOUCLE DE DEMARRAGE
                    for (int sec=60; sec>0; sec--)
                    {
                        // A per-step final copy, so each posted update shows its own number.
                        final int secondsLeft = sec;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_resend_email_code.setText(getString(R.string.login_register_account_email_code_resend_wait, secondsLeft));
                            }
                        });
                        Functions.sleep(1000);
                    }
                    // FIN
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_resend_email_code.setEnabled(true);
                            tv_resend_email_code.setText(R.string.login_register_account_email_code_resend);
                        }
                    });
                }
            });
            thread_bt_resend_email_code_wait.start();
        }
    }
    //endregion

    //region ONCLICK listeners and functions
    /**
     * ONCLICK sur le bouton FERMER du formulaire d'entrée du numéro de téléphone
     */
    private final View.OnClickListener onClick_bt_form_phone_number_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showFormPhoneNumber(false);
        }
    };
    /**
     * ONCLICK sur le bouton FERMER du formulaire d'entrée de l'EMAIL
     */
    private final View.OnClickListener onClick_bt_form_email_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showFormEmail(false);
        }
    };

    /**
     * ONCLICK sur le bouton FERMER du formulaire de code SMS
     */
    private final View.OnClickListener onClick_bt_form_sms_code_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showFormSMSCode(false);
        }
    };
    /**
     * ONCLICK sur le bouton FERMER du formulaire d'entrée du code EMAIL
     */
    private final View.OnClickListener onClick_bt_form_email_code_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showFormEmailCode(false);
        }
    };
    /**
     * ONCLICK au bouton selecteur de date de naissance
     */
    private final View.OnClickListener onClick_et_account_update_birthday = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the stored birthdate when the tag parses as yyyy-MM-dd.
            final Calendar cal = Calendar.getInstance(Locale.getDefault());
            // recupere les informations sur la date de l'instant si lq date existe
            final EditText et_birthdate = findViewById(R.id.et_account_update_birthday);
            Calendar currentCalendar = Functions.getDateFromString((String) et_birthdate.getTag(), "yyyy-MM-dd");
            if (currentCalendar == null) {
                // With no stored birthdate the picker opens on 1 January 2000 at 00:00:00.
                cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
            } else {
                // Copies every field from the parsed date, so the dialog below opens on that date.
                cal.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH), currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE), currentCalendar.get(Calendar.SECOND));
            }
            // CREATION LISTENER DE LA FENETRE DE SELECTION DE DATE
            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker viewDatePicker, int iYear, int iMonth, int iDay) {
                    // DatePicker months are 0-based like Calendar's, so iMonth can be stored
                    // directly.
                    cal.set(Calendar.YEAR, iYear);
                    cal.set(Calendar.MONTH, iMonth);
                    cal.set(Calendar.DAY_OF_MONTH, iDay);
                    try {
                        // Locale.US keeps the ISO string in ASCII digits. Example: picking 5 March
                        // 1990 gives iMonth 2 and the tag "1990-03-05". The shown text uses the
                        // device's own date format. If this fails, the exception is swallowed and
                        // the field keeps its old text and tag.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String isoDate = sdf.format(cal.getTime());
                        Date parsedDate = sdf.parse(isoDate);
                        java.text.DateFormat dateFormat = DateFormat.getDateFormat(AccountUpdateActivity.this);
                        String localeFormat = dateFormat.format(Objects.requireNonNull(parsedDate));
                        et_birthdate.setText(localeFormat);
                        et_birthdate.setTag(isoDate);
                    } catch (Exception ignored) {
                    }
                }
            };

            // Afficher la fenêtre de sélection de date
            new DatePickerDialog(AccountUpdateActivity.this, date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        }
    };
    /**
     * Ouvrir le choix d'importation d'une photo de profil
     */
    private final View.OnClickListener onClick_iv_user_photo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The picker is built with its own dialog (not the system one) and offers both gallery
            // and camera.
            PickSetup pickSetup = new PickSetup()
                    .setTitle(getString(R.string.account_user_photo_update_title))
                    .setCameraButtonText(getString(R.string.account_bt_take_user_photo))
                    .setGalleryButtonText(getString(R.string.account_bt_choose_user_photo_gallery))
                    .setCancelText(getString(R.string.msg_box_btn_cancel))
                    .setTitleColor(getColor(R.color.colorPrimary))
                    .setCancelTextColor(getColor(R.color.colorPrimary))
                    .setSystemDialog(false) // false pour utiliser les boîtes de dialogue personnaliser
                    .setPickTypes(EPickType.GALLERY, EPickType.CAMERA);

            PickImageDialog.build(pickSetup).setOnPickResult(new IPickResult() {
                @Override
                public void onPickResult(PickResult r) {
                    // A pick that failed carries no URI and leaves the stored photo as it is.
                    if (r.getUri() == null) return;
                    final CircularImageView civ_user_photo = findViewById(R.id.civ_user_photo);
                    // Clearing the image first makes the view reload it, even when the picker
                    // returns the same URI as before, which ImageView would otherwise skip.
                    civ_user_photo.setColorFilter(null);
                    civ_user_photo.setImageURI(null);
                    civ_user_photo.setImageURI(r.getUri());
                    // The tag carries the picked URI to updateAccountPhoto, which reads it back
                    // from this view.
                    civ_user_photo.setTag(r.getUri());
                    // The pick is saved right away, with no confirm step.
                    updateAccountPhoto();
                }
            }).show(getSupportFragmentManager());
        }
    };
    /**
     * ONCLICK sur le champ de texte du numero de téléphone
     */
    private final View.OnClickListener onClick_et_account_update_phone_number = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A form opens only when none of the four overlays is visible, so at most one form is
            // on screen at a time.
            final View form_phone_number = findViewById(R.id.form_phone_number);
            final View form_sms_code = findViewById(R.id.form_sms_code);
            final View form_email = findViewById(R.id.form_email);
            final View form_email_code = findViewById(R.id.form_email_code);

            if (form_phone_number.getVisibility() == View.GONE && form_sms_code.getVisibility() == View.GONE && form_email.getVisibility() == View.GONE && form_email_code.getVisibility() == View.GONE)
            {
                showFormPhoneNumber(true);
            }
        }
    };
    /**
     * Action sur le bouton de validation du numéro de téléphone
     */
    private final View.OnClickListener onClick_bt_account_update_phone_number = new View.OnClickListener() {
        // Sends the number. The server's answer decides whether the code form opens.
        @Override
        public void onClick(View v) {
            updateAccountPhoneNumber();
        }
    };
    /**
     * Action sur le bouton de validation de l'EMAIL
     */
    private final View.OnClickListener onClick_bt_account_update_email = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Submits the address. Unless an error occurs, the server's answer then leads either
            // to the email code form or to saving the address.
            updateAccountEmail();
        }
    };
    /**
     * BOUTON VALIDATION SMS CODE
     */
    private final View.OnClickListener onClick_bt_form_sms_code_validate = new View.OnClickListener() {
        // Validating the code repeats the same phone call, now with the code field filled in.
        @Override
        public void onClick(View v) {
            updateAccountPhoneNumber();
        }
    };
    /**
     * BOUTON VALIDATION EMAIL CODE
     */
    private final View.OnClickListener onClick_bt_form_email_code_validate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeats the email call with the code now typed.
            updateAccountEmail();
        }
    };
    /**
     * ONLICK sur le bouton de réenvoit du code SMS
     */
    private final View.OnClickListener onClick_tv_from_sms_code_resend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The countdown starts before the call, and the call repeats the submission with the
            // current form values. The countdown guard stops the code form from restarting it.
            autoDisableResendSMSCode();
            updateAccountPhoneNumber();
        }
    };
    /**
     * ONLICK sur le bouton de réenvoit du code EMAIL
     */
    private final View.OnClickListener onClick_tv_form_email_code_resend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same order as the SMS resend: the countdown starts first, then the email
            // submission is repeated.
            autoDisableResendEmailCode();
            updateAccountEmail();
        }
    };
    /**
     * ONCLICK sur le champ de texte de l'EMAIL
     */
    private final View.OnClickListener onClick_et_account_update_email = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The email form follows the same rule: it opens only when all four overlays are
            // hidden.
            final View form_phone_number = findViewById(R.id.form_phone_number);
            final View form_sms_code = findViewById(R.id.form_sms_code);
            final View form_email = findViewById(R.id.form_email);
            final View form_email_code = findViewById(R.id.form_email_code);

            if (form_phone_number.getVisibility() == View.GONE && form_sms_code.getVisibility() == View.GONE && form_email.getVisibility() == View.GONE && form_email_code.getVisibility() == View.GONE)
            {
                showFormEmail(true);
            }
        }
    };
    /**
     * ONCLICK SUR LE BOUTON VALIDATION DE COMPTE UTILISATEUR
     */
    private final View.OnClickListener onClick_bt_account_update_confirm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves only the first name, last name and birthdate. The phone, email and photo have
            // their own paths.
            updateAccountMinimalInfos();
        }
    };
    //endregion

}
