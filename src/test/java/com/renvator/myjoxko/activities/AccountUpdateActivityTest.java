/*
 * Checks the account screen end to end. setUp starts the host and logs in, openAccount walks from
 * the drawer's account page to the screen and waits for its loading to end, and each test then
 * fills fields or dialogs. The tests check both the views and the account that MainActivity holds.
 * Codes for a new phone number or email are read back with host.backend.lastCode, so a test can
 * type the right one or spoil it with an extra digit. Waiting goes through host.waitUntil and
 * host.step, because the app's work ends later than the clicks that start it.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.PreferenceManager;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AccountUpdateActivityTest {

    @Rule
    public final AppHost host = new AppHost();
    /**
     * Kept from setUp so the tests can read the drawer header and the account that the login
     * produced.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        host.start();
        // The login goes through the app's own screens with this number, and the MainActivity it
        // returns is the one whose header and account the tests check.
        main = LoginSteps.login(host, "0612345678");
    }

    /** Opens the account screen from the drawer's account page, once its countries are loaded. */
    private AccountUpdateActivity openAccount() {
        LoginSteps.openDrawerItem(host, main, R.id.nav_account);
        // The account page's info button starts AccountUpdateActivity, and waitFor returns it once
        // it is shown.
        main.findViewById(R.id.bt_my_account_info).performClick();
        AccountUpdateActivity account = host.waitFor(AccountUpdateActivity.class);
        // Tests that read or set the countries spinner rely on this wait for layout_progress to
        // turn GONE.
        host.waitUntil(() -> account.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        return account;
    }

    private String headerText(int id) {
        // The drawer's header is header view 0 of nav_view, so its name and contact lines can be
        // read from MainActivity directly.
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id)).getText().toString();
    }

    private void set(AccountUpdateActivity account, int id, String text) {
        ((EditText) account.findViewById(id)).setText(text);
    }

    /** Waits for the message box and returns its text, then forgets it. */
    /** Name and birth date picked in the date dialog are saved; the drawer's header follows at once (account broadcast). */
    @Test
    public void updatesNameAndBirthDate() {
        AccountUpdateActivity account = openAccount();
        set(account, R.id.et_account_update_firstname, "Awa");
        set(account, R.id.et_account_update_lastname, "Diop");
        account.findViewById(R.id.et_account_update_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the expected date is 1990-05-12.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step lets the app handle the dialog's answer before the form is confirmed.
        host.step();
        account.findViewById(R.id.bt_account_update_confirm).performClick();
        // The toast marks the end of the save, so the header and the account are checked only
        // after it appears.
        host.waitUntil(() -> ShadowToast.getLatestToast() != null); // saved; the broadcast has reached MainActivity
        assertEquals("Awa Diop", headerText(R.id.tv_menu_user_info_name));
        assertEquals("1990-05-12", main.getloginInfo().getAccount().getBirthdate());
    }

    /** On a device whose locale writes Arabic-Indic digits, the picked birth date is still kept as yyyy-MM-dd for the API. */
    @Test
    public void keepsTheBirthDateInAsciiDigitsWhateverTheLocale() {
        Locale device = Locale.getDefault();
        // The default locale is set before the screen opens, so the activity formats the date
        // under ar-EG.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            AccountUpdateActivity account = openAccount();
            account.findViewById(R.id.et_account_update_birthday).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(1990, 4, 12);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();
            // The field's tag, not its shown text, is compared here, and it must hold yyyy-MM-dd
            // in ASCII digits.
            assertEquals("1990-05-12", account.findViewById(R.id.et_account_update_birthday).getTag());
        } finally {
            // Restoring the locale in finally means a failed assertion doesn't leave ar-EG as the
            // default for later tests in the same JVM.
            Locale.setDefault(device);
        }
    }

    /** A new number asks for its SMS code; a wrong code gives its message, the right one saves the number, shown in the header. */
    @Test
    public void updatesPhoneNumberWithItsSmsCode() {
        AccountUpdateActivity account = openAccount();
        // Clicking the number field opens the phone form, which has its own countries spinner.
        account.findViewById(R.id.et_account_update_phone_number).performClick();
        Spinner countries = account.findViewById(R.id.sp_phone_countries);
        // getItemPosition maps country id 2 to its row, so the test doesn't depend on row order,
        // and the full number then starts with 221.
        countries.setSelection(((SpinnerCountriesAdapter) countries.getAdapter()).getItemPosition(2)); // Senegal
        host.step();
        set(account, R.id.et_form_phone_number_phone_number, "771234567");
        account.findViewById(R.id.bt_form_phone_number_validate).performClick();
        host.waitUntil(() -> account.findViewById(R.id.form_sms_code).getVisibility() == View.VISIBLE);
        // lastCode returns the SMS code the backend sent to 221771234567, and appending 0 gives a
        // code that can't match it.
        LoginSteps.enterCode(account, host.backend.lastCode("221771234567") + "0");
        assertEquals(account.getString(R.string.msg_box_login_sms_code_invalid), host.nextMessage());
        LoginSteps.enterCode(account, host.backend.lastCode("221771234567"));
        // After the right code, the header shows the number with + and its prefix, the screen's
        // field keeps only the local part, and the account keeps country id 2.
        host.waitUntil(() -> headerText(R.id.tv_menu_user_info_email).equals("+221771234567"));
        assertEquals("771234567", ((EditText) account.findViewById(R.id.et_account_update_phone_number)).getText().toString());
        assertEquals(2, main.getloginInfo().getAccount().getCountry_id());
    }

    /** A new email asks for its code; a wrong code gives its message, the right one saves the email. */
    @Test
    public void updatesEmailWithItsCode() {
        AccountUpdateActivity account = openAccount();
        account.findViewById(R.id.et_account_update_email).performClick();
        set(account, R.id.et_form_email_email, "awa@example.com");
        account.findViewById(R.id.bt_form_email_validate).performClick();
        host.waitUntil(() -> account.findViewById(R.id.form_email_code).getVisibility() == View.VISIBLE);
        set(account, R.id.et_form_email_code_email_code, host.backend.lastCode("awa@example.com") + "0");
        account.findViewById(R.id.bt_form_email_code_validate).performClick();
        assertEquals(account.getString(R.string.msg_box_login_register_account_email_code_invalid), host.nextMessage());
        set(account, R.id.et_form_email_code_email_code, host.backend.lastCode("awa@example.com"));
        account.findViewById(R.id.bt_form_email_code_validate).performClick();
        // The email field changes only once the right code has been accepted.
        host.waitUntil(() -> ((EditText) account.findViewById(R.id.et_account_update_email)).getText().toString().equals("awa@example.com"));
        assertEquals("awa@example.com", main.getloginInfo().getAccount().getEmail());
    }

    /** A photo picked from the gallery is kept and shown again the next time the screen opens. */
    @Test
    public void keepsThePickedPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 × 30 PNG in memory is what the content resolver returns for the gallery uri
        // registered below.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/photo/1"); // the gallery's answer
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        AccountUpdateActivity account = openAccount();
        // No photo is stored before the pick, so the later non-null check shows that the pick
        // saved one.
        assertNull(new PreferenceManager(account).getAccountUserPhotoBase64());
        account.findViewById(R.id.civ_user_photo).performClick();
        host.step();
        // Clicking the photo opens a choice dialog whose item 0 leads to the gallery, as the
        // GET_CONTENT check on the last sent intent confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.step();
        // host.external collects the intents the app sends outside itself, and the last one is the
        // gallery request.
        Intent gallery = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The result is delivered against that same intent with the registered uri as its data,
        // which is how a gallery answers.
        shadowOf(account).receiveResult(gallery, AccountUpdateActivity.RESULT_OK, new Intent().setData(uri));
        host.step();
        assertNotNull(new PreferenceManager(account).getAccountUserPhotoBase64());

        // Finishing goes back to MainActivity, so reopening shows what the screen loads from
        // storage, not what the pick left in the view.
        account.finish();
        host.waitFor(MainActivity.class);
        ImageView photo = openAccount().findViewById(R.id.civ_user_photo);
        // The shown bitmap is 200 wide, not the 40 of the picked image, so it is the photo as the
        // app stored it rather than the picked bitmap itself.
        assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    /** The carrier's country is selected at its own row, and the "no country" row gives its message on validation. */
    @Test
    public void carrierCountryIsTheDefaultAndNoCountryGivesItsMessage() {
        // With the carrier's country set to sn, the spinner's default row must be the country with
        // id 2.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkCountryIso("sn");
        AccountUpdateActivity account = openAccount();
        Spinner countries = account.findViewById(R.id.sp_phone_countries);
        assertEquals(2, ((Country) countries.getSelectedItem()).getId());
        account.findViewById(R.id.et_account_update_phone_number).performClick();
        host.step();
        // Row 0 is the no-country row, and validating with it must give its message even though a
        // number has been typed.
        countries.setSelection(0);
        host.step();
        set(account, R.id.et_form_phone_number_phone_number, "771234567");
        account.findViewById(R.id.bt_form_phone_number_validate).performClick();
        assertEquals(account.getString(R.string.msg_box_login_no_country_selected_msg), host.nextMessage());
    }
}
