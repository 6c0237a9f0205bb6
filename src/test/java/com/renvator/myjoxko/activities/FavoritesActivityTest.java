/*
 * Covers the favourites screens: adding by hand and from a device contact, deleting, viewing
 * details, topping up from a service, and adding a service from a contact. Contacts is a content
 * provider that the tests register under the contacts authority only when pickContact runs. It
 * answers the three paths the app queries with one row each, and its name row is set per test
 * through a static field. pickContact takes the pick intent the activity sent out and answers it
 * with the contact uri ending in 7. Other state is created through an API object before the
 * screens open.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvator.apimyjoxko.API;
import com.renvator.myjoxko.AppHost;
import com.renvator.myjoxko.LoginSteps;
import com.renvator.myjoxko.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /** The device's contacts provider, holding one contact (id 7, Awa Fall, +221 77 123 45 67) in the columns that the app reads. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance, so setUp and the tests set this
         * before pickContact creates it, and onCreate keeps the array it finds then.
         */
        static String[] name; // given, middle and family name
        /**
         * Keyed by uri path, and each value holds the column names at index 0 and the single row
         * at index 1.
         */
        private final Map<String, String[][]> tables = new HashMap<>();

        @Override
        public boolean onCreate() {
            tables.put("/contacts/7", new String[][]{{"_id", "has_phone_number"}, {"7", "1"}});
            tables.put("/data", new String[][]{{"data2", "data5", "data3"}, name});
            // data1 holds the spaced number and data4 the compact one, and the tests expect the
            // app's field to show the compact one.
            tables.put("/data/phones", new String[][]{{"data1", "data4"}, {"+221 77 123 45 67", "+221771234567"}});
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored, so each known path yields its one
            // row and an unknown path yields null.
            String[][] table = tables.get(uri.getPath());
            if (table == null) return null;
            MatrixCursor cursor = new MatrixCursor(table[0]);
            cursor.addRow(table[1]);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Reset before each test, so a test that changes the name row doesn't pass its change on
        // to the next one.
        Contacts.name = new String[]{"Awa", "", "Fall"};
        host.start();
    }

    private static String name(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.tv_favorite_name)).getText().toString();
    }

    /** Installs the contacts provider, as allowed by the user, and hands the contact back to the picker that the activity started. */
    private void pickContact(Activity activity, int button) {
        // The provider is registered only here, after the test has chosen its name row.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(button).performClick();
        // One step lets the click send its pick intent out.
        host.step();
        // Removed rather than only read, so the list doesn't keep this intent for a later pick.
        Intent pick = host.external.remove(host.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The uri's last segment, 7, gives the path /contacts/7 that the provider answers.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
    }

    private FavoritesActivity openFavorites(MainActivity main) {
        LoginSteps.openDrawerItem(host, main, R.id.nav_favorites);
        FavoritesActivity favorites = host.waitFor(FavoritesActivity.class);
        // The list is read only after the progress view is gone, when it reflects the server.
        host.waitUntil(() -> favorites.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        return favorites;
    }

    private FavoriteAddActivity openAdd(FavoritesActivity favorites) {
        favorites.findViewById(R.id.bt_add_favorite).performClick();
        FavoriteAddActivity add = host.waitFor(FavoriteAddActivity.class);
        host.waitUntil(() -> add.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        return add;
    }

    /** One favourite typed by hand, one taken from a contact; then one is deleted. */
    @Test
    public void addsByHandAndFromAContactAndDeletesOne() throws Exception {
        FavoritesActivity favorites = openFavorites(LoginSteps.login(host, "0612345678"));
        LinearLayout list = favorites.findViewById(R.id.ll_container_favorites);
        // Before any favourite is added, the empty-state view is shown.
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.ll_container_no_favorite).getVisibility());

        FavoriteAddActivity add = openAdd(favorites);
        ((EditText) add.findViewById(R.id.et_favorite_add_name)).setText("Anna");
        ((EditText) add.findViewById(R.id.et_favorite_add_phone_number)).setText("+221761234567");
        add.findViewById(R.id.bt_add_favorite_from_manual).performClick();
        host.confirmNextDialog();
        host.waitFor(FavoritesActivity.class);
        // The manual add is confirmed in a dialog, and back on the list the only row shows Anna.
        host.waitUntil(() -> list.getChildCount() == 1 && name(list, 0).equals("Anna"));

        FavoriteAddActivity fromContact = openAdd(favorites);
        pickContact(fromContact, R.id.bt_add_favorite_from_contact);
        // The name joins the given and family names and leaves out the empty middle one, so "Awa",
        // "" and "Fall" give Awa Fall.
        assertEquals("Awa Fall", ((EditText) fromContact.findViewById(R.id.et_favorite_add_name)).getText().toString());
        assertEquals("+221771234567", ((EditText) fromContact.findViewById(R.id.et_favorite_add_phone_number)).getText().toString());
        fromContact.findViewById(R.id.bt_add_favorite_from_manual).performClick();
        host.confirmNextDialog();
        host.waitFor(FavoritesActivity.class);
        host.waitUntil(() -> list.getChildCount() == 2);
        // Row 0 is Anna, added first, and the delete raises two dialogs before the list drops to
        // Awa Fall alone.
        list.getChildAt(0).findViewById(R.id.bt_delete_favorite).performClick();
        host.confirmNextDialog();
        host.confirmNextDialog();
        host.waitUntil(() -> list.getChildCount() == 1 && name(list, 0).equals("Awa Fall"));
    }

    /** A favourite's details list its services; one of them leads into the top-up of its number, into the cart. */
    @Test
    public void showsDetailsAndTopsUpFromAService() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        API api = new API(main.getloginInfo());
        api.creditAccount("1111222233");
        api.addFavorite("", "Anna", 2, "221771234567");
        host.waitUntil(() -> main.getloginInfo().getAccount().getSolde() == 20); // the app's poll reads the new balance
        FavoritesActivity favorites = openFavorites(main);
        LinearLayout list = favorites.findViewById(R.id.ll_container_favorites);
        assertEquals("Anna", name(list, 0));
        list.getChildAt(0).performClick();
        host.waitUntil(() -> favorites.findViewById(R.id.favorite_form_details).isShown());
        assertEquals("Anna", ((TextView) favorites.findViewById(R.id.tv_favorite_info_name)).getText().toString());
        LinearLayout services = favorites.findViewById(R.id.ll_container_favorite_info_services);
        assertEquals("221771234567", ((TextView) services.getChildAt(0).findViewById(R.id.tv_favorite_service_ref_number)).getText().toString());

        // The service's add-to-cart button opens the top-up for its number, and confirming it puts
        // one item with that reference in the cart.
        services.getChildAt(0).findViewById(R.id.bt_favorite_service_add_to_cart).performClick();
        TopupProductSelectionActivity topup = host.waitFor(TopupProductSelectionActivity.class);
        host.waitUntil(() -> topup.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        topup.findViewById(R.id.bt_topup_confirm).performClick();
        CartActivity cart = host.waitFor(CartActivity.class);
        LinearLayout items = cart.findViewById(R.id.ll_container_cart_items);
        host.waitUntil(() -> items.getChildCount() == 1);
        assertEquals("221771234567", ((TextView) items.getChildAt(0).findViewById(R.id.tv_contact_reference)).getText().toString());
        // The favourites screen is already finishing by the time the cart shows its item.
        assertTrue(favorites.isFinishing());
    }

    /** A favourite's new service takes the number of a picked contact. */
    @Test
    public void addsAServiceFromAContact() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        new API(main.getloginInfo()).addFavorite("", "Anna", 2, "221761234567");
        FavoritesActivity favorites = openFavorites(main);
        ((LinearLayout) favorites.findViewById(R.id.ll_container_favorites)).getChildAt(0).performClick();
        host.waitUntil(() -> favorites.findViewById(R.id.favorite_form_details).isShown());
        favorites.findViewById(R.id.bt_edit_favorite_info).performClick();
        FavoriteEditActivity edit = host.waitFor(FavoriteEditActivity.class);
        LinearLayout services = edit.findViewById(R.id.ll_container_favorite_edit_services);
        host.waitUntil(() -> services.getChildCount() == 1);
        edit.findViewById(R.id.bt_favorite_edit_add_service).performClick();
        FavoriteAddServiceActivity addService = host.waitFor(FavoriteAddServiceActivity.class);
        host.waitUntil(() -> addService.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        pickContact(addService, R.id.bt_add_contact_from_contact);
        // As when adding a favourite, the field gets the compact number from data4.
        assertEquals("+221771234567", ((EditText) addService.findViewById(R.id.et_contact_phone_number)).getText().toString());
        addService.findViewById(R.id.bt_add_service_confirm).performClick();
        host.confirmNextDialog();
        host.waitFor(FavoriteEditActivity.class);
        host.waitUntil(() -> services.getChildCount() == 2);
        // The new service comes after the existing one at row 1, stored without the +.
        assertEquals("221771234567", ((TextView) services.getChildAt(1).findViewById(R.id.tv_favorite_edit_service_ref_number)).getText().toString());
    }

    /** A contact whose name row holds only a given name gives just that name. */
    @Test
    public void aContactWithOnlyAGivenNameGivesThatName() {
        // With null middle and family names, the result must be the given name alone.
        Contacts.name = new String[]{"Awa", null, null};
        FavoriteAddActivity add = openAdd(openFavorites(LoginSteps.login(host, "0612345678")));
        pickContact(add, R.id.bt_add_favorite_from_contact);
        assertEquals("Awa", ((EditText) add.findViewById(R.id.et_favorite_add_name)).getText().toString());
    }
}
