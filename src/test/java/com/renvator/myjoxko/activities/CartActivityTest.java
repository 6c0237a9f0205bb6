/*
 * Runs the cart from a logged-in session. The test fills the cart and credits the account through
 * an API object, then opens the cart screen and follows its total as a promo code is applied and
 * removed and an item is deleted, and finally confirms the order. Expected amounts come from
 * euros, which formats them the way the screen does in the default locale. Each dialog the app
 * raises is answered with host.confirmNextDialog, in the order the app shows them.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.CartPromotion;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activitiesFragments.HomeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.start();
    }

    /** Clicks the positive button of the next dialog and returns its message. */
    private String text(CartActivity cart, int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    private static String euros(double value) {
        // Uses the default locale so the decimal separator matches the screen, for example
        // euros(15) gives "15.00 €" in an English locale.
        return String.format(Locale.getDefault(), "%.2f €", value);
    }

    /** Two Orange items: ORANGE2 takes 2 € off each and is removed again; one item is deleted; confirming debits the balance and the app goes back home. */
    @Test
    public void appliesAndRemovesACodeDeletesAnItemAndConfirms() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        // A second client on the same login prepares the server state that the cart screen loads
        // when it opens.
        API api = new API(main.getloginInfo());
        api.creditAccount("1111222233");
        // Two items priced 5 and 10, so the total starts at 15.
        api.addProductToCart(11, 5, "221771234567");
        api.addProductToCart(12, 10, "221781234567");
        LoginSteps.openDrawerItem(host, main, R.id.nav_account);
        main.findViewById(R.id.bt_submenu_cart).performClick();
        CartActivity cart = host.waitFor(CartActivity.class);
        LinearLayout items = cart.findViewById(R.id.ll_container_cart_items);
        Spinner codes = cart.findViewById(R.id.sp_promo_codes);
        // Two rows with the progress view gone mean both the items and the promo codes have
        // loaded.
        host.waitUntil(() -> items.getChildCount() == 2 && cart.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        assertEquals(euros(15), text(cart, R.id.tv_cart_total));
        assertEquals(euros(5), text(cart, R.id.tv_account_solde));

        // The search starts at 1 because row 0 is the no-code row, which setSelection(0) later
        // uses to remove the code.
        int orange2 = 1;
        while (!((CartPromotion) codes.getAdapter().getItem(orange2)).getReferenceCode().equals("ORANGE2")) orange2++;
        codes.setSelection(orange2);
        // With ORANGE2 the total goes from 15 to 11, that is 2 off each of the two items.
        host.waitUntil(() -> text(cart, R.id.tv_cart_total).equals(euros(11)));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tv_promo_code_time_remaining).getVisibility());
        codes.setSelection(0);
        host.waitUntil(() -> text(cart, R.id.tv_cart_total).equals(euros(15)));

        items.getChildAt(0).findViewById(R.id.bt_product_delete).performClick();
        // Deleting raises two dialogs in a row, and both are confirmed before the list drops to
        // one row totalling 10.
        host.confirmNextDialog();
        host.confirmNextDialog();
        host.waitUntil(() -> items.getChildCount() == 1 && text(cart, R.id.tv_cart_total).equals(euros(10)));

        cart.findViewById(R.id.bt_cart_confirm).performClick();
        // The first dialog after confirming is answered without a check, and the second must carry
        // the thank-you text formatted with 10.0 and 10.0.
        host.confirmNextDialog();
        assertEquals(cart.getString(R.string.msg_box_cart_thank_you, 10.0, 10.0), host.confirmNextDialog());
        host.waitFor(MainActivity.class);
        // Back home, the content frame holds HomeFragment, and on the server the balance is 10 and
        // the cart is empty.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertEquals(10, api.getAccount().getSolde(), 0.001);
        assertEquals(0, api.getCartItems().length);
    }
}
