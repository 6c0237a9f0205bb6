package com.renvator.myjoxko;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.renvator.myjoxko.activities.LoginActivity;
import com.renvator.myjoxko.activities.MainActivity;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;

/** Steps shared by the tests: logging a user in through the real login screen, with the SMS code that the backend replacement sent, and opening a drawer item. */
public class LoginSteps {

    /** Enters a French number such as "0612345678" (the backend makes a new account for a new one); returns the login screen showing the SMS-code form. */
    public static LoginActivity enterNumber(AppHost host, String number) {
        LoginActivity login = host.waitFor(LoginActivity.class);
        Spinner countries = login.findViewById(R.id.sp_phone_countries);
        host.waitUntil(() -> countries.getAdapter() != null);
        countries.setSelection(((SpinnerCountriesAdapter) countries.getAdapter()).getItemPosition(1)); // France, prefix 33
        host.step(); // the spinner reports the selection from its next layout
        ((EditText) login.findViewById(R.id.et_form_phone_number_phone_number)).setText(number);
        login.findViewById(R.id.bt_form_phone_number_validate).performClick();
        host.waitUntil(() -> login.findViewById(R.id.form_sms_code).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Enters the code in the SMS-code form of the login or the profile screen, and validates it. */
    public static void enterCode(Activity form, String code) {
        ((EditText) form.findViewById(R.id.et_form_sms_code_sms_code)).setText(code);
        form.findViewById(R.id.bt_form_sms_code_validate).performClick();
    }

    /** Logs the number in with its SMS code and returns MainActivity, the screens shown over it after a manual login (welcome, profile) closed. */
    public static MainActivity login(AppHost host, String number) {
        enterCode(enterNumber(host, number), host.backend.lastCode("33" + number.substring(1)));
        host.waitUntil(() -> !(host.top() instanceof LoginActivity));
        while (!(host.top() instanceof MainActivity)) {
            host.top().finish();
            host.step();
        }
        return (MainActivity) host.top();
    }

    /** Selects the drawer's item on MainActivity and runs the app one step, so its screen opens. */
    public static void openDrawerItem(AppHost host, MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        host.step();
    }
}
