package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.CartItem;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activitiesFragments.HomeFragment;
import com.renvator.myjoxko.activitiesFragments.PromotionFragment;
import com.renvator.myjoxko.activitiesFragments.ServicesFragment;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TopupTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.start();
    }

    /** Types the number on the contact screen, checks the country it picks, and returns the product screen once filled. */
    private static TopupProductSelectionActivity enterNumber(AppHost host, String number, int countryId) {
        TopupContactSelectionActivity contact = host.waitFor(TopupContactSelectionActivity.class);
        Spinner countries = contact.findViewById(R.id.sp_recharge_contact_countries);
        host.waitUntil(() -> countries.getAdapter() != null);
        ((EditText) contact.findViewById(R.id.et_recharge_contact_phone_number)).setText(number);
        assertEquals(countryId, ((Country) countries.getSelectedItem()).getId());
        contact.findViewById(R.id.bt_recharge_contact_continue).performClick();
        TopupProductSelectionActivity products = host.waitFor(TopupProductSelectionActivity.class);
        host.waitUntil(() -> ((ViewGroup) products.findViewById(R.id.ll_container_topup_products)).getChildCount() > 0);
        return products;
    }

    /** The message of the dialog shown last, once one is shown. */
    private static RadioButton row(TopupProductSelectionActivity products, int productId) {
        return products.findViewById(R.id.ll_container_topup_products).findViewWithTag(productId);
    }

    /** Home's button, a number in international form picks Senegal, a Data product then a free amount go into the cart, whose count follows; rows the balance can't pay are refused. */
    @Test
    public void topsUpFixedAndFreeAmountsIntoTheCart() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        new API(main.getloginInfo()).creditAccount("12345678");
        host.waitUntil(() -> main.getloginInfo().getAccount().getSolde() == 10);

        main.findViewById(R.id.bt_recharge_international).performClick();
        TopupProductSelectionActivity products = enterNumber(host, "+221771234567", 2);
        assertTrue(row(products, 11).isChecked());
        products.findViewById(R.id.tv_topup_product_type_data).performClick();
        assertTrue(row(products, 14).isChecked());
        products.findViewById(R.id.bt_topup_confirm).performClick();
        host.waitFor(CartActivity.class).finish();
        host.waitFor(MainActivity.class);
        TextView cartCount = main.findViewById(R.id.tv_submenu_cart_count);
        host.waitUntil(() -> "1".equals(cartCount.getText().toString()));

        // 2 EUR left: the fixed amounts are refused, the free amount is checked first
        main.findViewById(R.id.bt_recharge_international).performClick();
        products = enterNumber(host, "00221771234567", 2);
        RadioButton tooLow = row(products, 11);
        assertFalse(tooLow.isChecked());
        ShadowAlertDialog.reset();
        tooLow.performClick();
        assertFalse(tooLow.isChecked());
        assertEquals(products.getString(R.string.msg_box_topup_product_solde_insufisant), host.nextMessage());
        assertTrue(row(products, 13).isChecked());
        ((EditText) products.findViewById(R.id.ll_container_topup_products).findViewWithTag("ET_13")).setText("2");
        products.findViewById(R.id.bt_topup_confirm).performClick();
        host.waitFor(CartActivity.class).finish();
        host.waitUntil(() -> "2".equals(cartCount.getText().toString()));
        CartItem[] cart = new API(main.getloginInfo()).getCartItems();
        assertEquals(14, cart[0].getProduct_id());
        assertEquals(13, cart[1].getProduct_id());
    }

    /** Picks the drawer's entry and returns the view of the fragment it shows. */
    private View show(MainActivity main, int navId, Class<?> fragmentClass) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        host.waitUntil(() -> fragmentClass.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
    }

    /** Runs the app until no worker thread of the named class is left, then once more for what they posted. */
    private void awaitWorkers(String className) {
        host.waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains(className)));
        host.step();
    }

    /** The promotions left for the home screen before they load: the app goes on. */
    @Test
    public void leavesPromotionsBeforeTheyLoad() {
        MainActivity main = LoginSteps.login(host, "0612345678");
        synchronized (host.backend) { // the load waits for the backend
            show(main, R.id.nav_promos, PromotionFragment.class);
            show(main, R.id.nav_home, HomeFragment.class);
        }
        awaitWorkers("PromotionFragment$");
    }

    /** The services left for the home screen while the international top-up's form loads: the app goes on. */
    @Test
    public void leavesServicesWhileTheyLoad() {
        MainActivity main = LoginSteps.login(host, "0612345678");
        synchronized (host.backend) { // the load waits for the backend
            show(main, R.id.nav_services, ServicesFragment.class).findViewById(R.id.bt_recharge_international).performClick();
            show(main, R.id.nav_home, HomeFragment.class);
        }
        awaitWorkers("ServicesFragment$");
    }

    /** The contact screen refuses a number too short for its country, and one that no operator serves, and stays open. */
    @Test
    public void refusesANumberOfWrongLengthOrWithoutOperator() {
        MainActivity main = LoginSteps.login(host, "0612345678");
        main.findViewById(R.id.bt_recharge_international).performClick();
        TopupContactSelectionActivity contact = host.waitFor(TopupContactSelectionActivity.class);
        host.waitUntil(() -> ((Spinner) contact.findViewById(R.id.sp_recharge_contact_countries)).getAdapter() != null);
        String[][] cases = {{"+22177123456", contact.getString(R.string.msg_box_login_invalid_phone_number_msg)},
                {"+221701234567", contact.getString(R.string.topup_product_selection_no_topup_item)}};
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            ((EditText) contact.findViewById(R.id.et_recharge_contact_phone_number)).setText(c[0]);
            contact.findViewById(R.id.bt_recharge_contact_continue).performClick();
            assertEquals(c[1], host.nextMessage());
            assertSame(contact, host.top());
        }
    }

    /** The drawer's promotions list the active ones (not the expired one) with logo, bonus and time left; refresh rebuilds them; one leads to its top-up. */
    @Test
    public void listsRefreshesAndTopsUpFromPromotions() {
        MainActivity main = LoginSteps.login(host, "0612345678");
        ViewGroup rows = show(main, R.id.nav_promos, PromotionFragment.class).findViewById(R.id.ll_container_promotions);
        host.waitUntil(() -> rows.getChildCount() == 2);
        View orange = rows.getChildAt(0);
        assertEquals("Orange Sénégal", ((TextView) orange.findViewById(R.id.tv_operator_name)).getText().toString());
        assertEquals("Bonus +20.00", ((TextView) orange.findViewById(R.id.tv_bonus)).getText().toString());
        assertTrue(((TextView) orange.findViewById(R.id.tv_duration)).getText().toString().matches("Ends in \\d+ days \\d+ h"));
        assertEquals(View.VISIBLE, orange.findViewById(R.id.iv_operator_photo).getVisibility());
        assertEquals("Maroc Telecom", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_operator_name)).getText().toString());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        host.waitUntil(() -> rows.getChildCount() == 2 && rows.getChildAt(0) != orange);

        rows.getChildAt(0).findViewById(R.id.bt_get_promotion).performClick();
        TopupProductSelectionActivity products = enterNumber(host, "+221771234567", 2);
        assertEquals(View.VISIBLE, ((View) row(products, 11).getParent()).findViewById(R.id.tv_promotion_initial_price).getVisibility());
    }

    /** The drawer's services: the international top-up's countries, France without operators (none picked first), Senegal with its two, then on to the top-up there. */
    @Test
    public void picksACountryAndItsOperatorsInServices() {
        MainActivity main = LoginSteps.login(host, "0612345678");
        View services = show(main, R.id.nav_services, ServicesFragment.class);
        services.findViewById(R.id.bt_recharge_international).performClick();
        ViewGroup operators = services.findViewById(R.id.ll_container_services);
        View next = services.findViewById(R.id.bt_topup_phone_service);
        Spinner countries = services.findViewById(R.id.sp_countries);
        host.waitUntil(() -> countries.getAdapter() != null && !next.isEnabled());
        countries.setSelection(((SpinnerCountriesAdapter) countries.getAdapter()).getItemPosition(1));
        host.waitUntil(() -> operators.getChildCount() == 1);
        assertEquals(main.getString(R.string.msg_box_country_no_topup_operator),
                ((TextView) operators.getChildAt(0).findViewById(R.id.tv_operator_name)).getText().toString());
        assertFalse(next.isEnabled());
        countries.setSelection(((SpinnerCountriesAdapter) countries.getAdapter()).getItemPosition(2));
        host.waitUntil(() -> operators.getChildCount() == 2 && next.isEnabled());
        assertEquals("Free Sénégal", ((TextView) operators.getChildAt(1).findViewById(R.id.tv_operator_name)).getText().toString());
        assertNull(((ImageView) operators.getChildAt(1).findViewById(R.id.iv_operator_photo)).getColorFilter()); // its own logo, not the tinted icon
        next.performClick();
        TopupContactSelectionActivity contact = host.waitFor(TopupContactSelectionActivity.class);
        Spinner contactCountries = contact.findViewById(R.id.sp_recharge_contact_countries);
        host.waitUntil(() -> contactCountries.getAdapter() != null);
        assertEquals(2, ((Country) contactCountries.getSelectedItem()).getId());
        TopupProductSelectionActivity products = enterNumber(host, "+221761234567", 2);
        assertEquals("Free Sénégal", ((TopupOperator) ((Spinner) products.findViewById(R.id.sp_topup_operators)).getSelectedItem()).getName());
    }

    /** A top-up opened for another service, as a promotion of that service opens it, finds that service's operator, whose only type, data, is shown. */
    @Test
    public void topsUpTheServiceItIsOpenedFor() {
        MainActivity main = LoginSteps.login(host, "0612345678");
        ActivityManager.showTopupContactSelectionActivity(main, main.getloginInfo(), 2, 2);
        TopupProductSelectionActivity products = enterNumber(host, "+221771234567", 2);
        assertEquals("Orange Sénégal Internet", ((TopupOperator) ((Spinner) products.findViewById(R.id.sp_topup_operators)).getSelectedItem()).getName());
        assertEquals(61, row(products, 61).getTag());
    }
}
