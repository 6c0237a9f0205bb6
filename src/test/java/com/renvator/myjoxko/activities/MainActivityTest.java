package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.APIExceptions;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final AppHost host = new AppHost();
    private MainActivity main;

    @Before
    public void setUp() {
        main = LoginSteps.login(host.start(), "0612345678");
    }

    private String text(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private AlertDialog confirmDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Waits for the login screen to show its form rather than log in by itself. */
    private void waitForLoginForm() {
        Spinner countries = host.waitFor(LoginActivity.class).findViewById(R.id.sp_phone_countries);
        host.waitUntil(() -> countries.getAdapter() != null);
    }

    /** The poll shows the unread welcome message and the active promotions, then a credit and a read made elsewhere, with no user action. */
    @Test
    public void pollRefreshesBalanceMessagesAndPromotionsOnTheBar() throws Exception {
        View messages = main.findViewById(R.id.tv_submenu_messaging_count);
        View promotions = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_promos).getActionView();
        TextView balance = main.findViewById(R.id.tv_submenu_credit_remaining);
        host.waitUntil(() -> text(messages).equals("1") && text(promotions.findViewById(R.id.tv_promo_count)).equals("2"));
        API api = new API(main.getloginInfo());
        api.creditAccount("12345678");
        api.getMessagesConversation(api.getMessages(10, 0, new JSONObject())[0]);
        host.waitUntil(() -> balance.getText().toString().equals("10.00 €") && messages.getVisibility() == View.GONE);
    }

    /** Logging out asks first: "no" stays, "yes" ends the session on the backend and shows the login form. */
    @Test
    public void logoutAsksForConfirmation() throws Exception {
        Login session = main.getloginInfo();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_disconnect));
        confirmDialog(main.getString(R.string.msg_box_logout_confirm_msg)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.step();
        assertEquals(main, host.top());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_disconnect));
        confirmDialog(main.getString(R.string.msg_box_logout_confirm_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForLoginForm();
        host.stop(); // no screen left to take the 401's broadcast
        try {
            new API(session).getAccount();
            fail("the old session still works");
        } catch (APIExceptions expected) {
            assertEquals(401, expected.getAPICode());
        }
    }

    /** Logging the same number in elsewhere makes the app's token stale: the poll's 401 logs out. */
    @Test
    public void aStaleTokenLogsOut() throws Exception {
        new API().login("33612345678", main.getloginInfo().getDeviceId(), 1, null);
        waitForLoginForm();
    }

    /** Back with the drawer open only closes it (Robolectric draws no frames to finish the slide); else it asks before quitting: "yes" closes the app. */
    @Test
    public void backClosesTheDrawerOrAsksBeforeExiting() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowAlertDialog.reset();
        main.onBackPressed();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        drawer.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        confirmDialog(main.getString(R.string.msg_box_login_exit_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(null, host.top());
    }
}
