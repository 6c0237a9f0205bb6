/*
 * Robolectric tests of the login flow. A phone number is entered and the SMS code is taken from
 * the backend by the number in international form. A new account then goes through the
 * registration form, an email code and the welcome screen before MainActivity. The tests also
 * cover the automatic login after a restart and the messages for a wrong code and a wrong-length
 * number.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activitiesFragments.HomeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.start();
    }

    /** A first manual login makes a new account: its profile is asked for, then MainActivity shows home, balance and name. */
    @Test
    public void manualLoginOfNewAccountCompletesItsProfileAndShowsHomeBalanceAndName() {
        // The backend keys codes by the number without its leading zero and with the country
        // prefix: "0612345678" becomes "33612345678".
        LoginSteps.enterCode(LoginSteps.enterNumber(host, "0612345678"), host.backend.lastCode("33612345678"));
        LoginRegisterAccountActivity register = host.waitFor(LoginRegisterAccountActivity.class);
        ((EditText) register.findViewById(R.id.et_login_register_account_firstname)).setText("Jean");
        ((EditText) register.findViewById(R.id.et_login_register_account_lastname)).setText("Dupont");
        ((EditText) register.findViewById(R.id.et_login_register_account_email)).setText("jean@example.com");
        register.findViewById(R.id.bt_login_register_account_confirm).performClick();
        // The email code field only appears after the profile is confirmed, so the test waits for
        // it before typing the code sent to that address.
        host.waitUntil(() -> register.findViewById(R.id.form_email_code).getVisibility() == View.VISIBLE);
        ((EditText) register.findViewById(R.id.et_form_email_code_email_code)).setText(host.backend.lastCode("jean@example.com"));
        register.findViewById(R.id.bt_form_email_code_validate).performClick();
        host.waitFor(LoginWelcomeActivity.class).findViewById(R.id.bt_login_welcome_start).performClick();
        MainActivity main = host.waitFor(MainActivity.class);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // A new account lands on HomeFragment with a zero balance. The drawer header shows first
        // and last name, and the number with a plus in the field whose id says email.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertEquals("0.00 €", ((TextView) main.findViewById(R.id.tv_submenu_credit_remaining)).getText().toString());
        assertEquals("Jean Dupont", ((TextView) header.findViewById(R.id.tv_menu_user_info_name)).getText().toString());
        assertEquals("+33612345678", ((TextView) header.findViewById(R.id.tv_menu_user_info_email)).getText().toString());
    }

    /** The number kept at login logs in by itself at the next start, with neither the form nor the welcome screen. */
    @Test
    public void theNextStartLogsInByItself() {
        LoginSteps.login(host, "0612345678");
        // Stopping and starting the host stands for quitting and relaunching. The next line waits
        // straight for MainActivity, with no number or code entered.
        host.stop();
        host.start();
        MainActivity main = host.waitFor(MainActivity.class);
        assertEquals("0.00 €", ((TextView) main.findViewById(R.id.tv_submenu_credit_remaining)).getText().toString());
    }

    /** A wrong SMS code and a number of the wrong length each give their message, and the login screen stays. */
    @Test
    public void wrongCodeAndWrongNumberShowTheirMessages() {
        LoginActivity login = LoginSteps.enterNumber(host, "0612345678");
        // Appending a digit makes the code one longer than the one sent, so it is rejected.
        LoginSteps.enterCode(login, host.backend.lastCode("33612345678") + "0");
        assertEquals(login.getString(R.string.msg_box_login_sms_code_invalid), host.nextMessage());
        ((EditText) login.findViewById(R.id.et_form_phone_number_phone_number)).setText("061234567");
        // "061234567" has nine digits, one fewer than the valid number.
        login.findViewById(R.id.bt_form_phone_number_validate).performClick();
        assertEquals(login.getString(R.string.msg_box_login_invalid_phone_number_msg), host.nextMessage());
        // After both errors the login activity is still the one on top.
        assertEquals(login, host.top());
    }
}
