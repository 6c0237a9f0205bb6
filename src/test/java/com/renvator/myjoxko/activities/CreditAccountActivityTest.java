package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Credit with a typed PIN code, from the submenu's credit button (the scan: CreditAccountScanTest). */
@RunWith(RobolectricTestRunner.class)
public class CreditAccountActivityTest {

    @Rule
    public final AppHost host = new AppHost();
    private MainActivity main;
    private CreditAccountActivity credit;

    @Before
    public void setUp() {
        main = LoginSteps.login(host.start(), "0612345678");
        main.findViewById(R.id.bt_submenu_credit_account).performClick();
        credit = host.waitFor(CreditAccountActivity.class);
    }

    /** Types the code, validates it, confirms the dialog that answers and returns its message. */
    private String enter(String code) {
        ShadowAlertDialog.reset();
        ((EditText) credit.findViewById(R.id.et_pin_code)).setText(code);
        credit.findViewById(R.id.bt_pin_code_validate).performClick();
        return host.confirmNextDialog();
    }

    @Test
    public void aTypedPinCodeCreditsTheAccount() {
        assertEquals("Your account has been credited with 10.00 €.", enter("12345678"));
        host.waitUntil(() -> host.top() == main
                && ((TextView) main.findViewById(R.id.tv_submenu_credit_remaining)).getText().toString().equals("10.00 €"));
    }

    /** A code of the wrong length and an unknown code give their message; the third failure sends to the contact screen. */
    @Test
    public void wrongCodesGiveTheirMessageAndTheThirdFailureOffersContact() {
        String invalid = credit.getString(R.string.msg_box_invalid_or_expired_code);
        assertEquals(invalid, enter("1234"));
        assertEquals(invalid, enter("00000000"));
        assertEquals(credit.getString(R.string.msg_box_credit_account_too_many_error), enter(""));
        host.waitFor(MessagingActivity.class);
    }
}
