/*
 * Edits a favourite through its screens. The test creates a favourite with one service through the
 * API, opens it from the favourites list and goes to the edit screen. There it adds a service in
 * FavoriteAddServiceActivity, deletes the older service and saves a new name. Each step waits for
 * the views the app fills once its calls return, then answers the app's dialogs with
 * confirmNextDialog.
 */
package com.renvator.myjoxko.activities;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteEditActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.start();
    }

    /** From the favourites list: a service is added and one removed, an empty name is refused, a new name is saved. */
    @Test
    public void editsServicesAndNameOfAFavorite() throws Exception {
        MainActivity main = LoginSteps.login(host, "0612345678");
        // Creates favourite Anna with the single service 221771234567 for country id 2, so the
        // edit screen starts with one service row.
        new API(main.getloginInfo()).addFavorite("", "Anna", 2, "221771234567");
        LoginSteps.openDrawerItem(host, main, R.id.nav_favorites);
        FavoritesActivity favorites = host.waitFor(FavoritesActivity.class);
        LinearLayout list = favorites.findViewById(R.id.ll_container_favorites);
        host.waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Clicking a row shows the details form inside the same activity, and its edit button
        // opens FavoriteEditActivity.
        host.waitUntil(() -> favorites.findViewById(R.id.favorite_form_details).isShown());
        favorites.findViewById(R.id.bt_edit_favorite_info).performClick();

        FavoriteEditActivity edit = host.waitFor(FavoriteEditActivity.class);
        LinearLayout services = edit.findViewById(R.id.ll_container_favorite_edit_services);
        host.waitUntil(() -> services.getChildCount() == 1);
        edit.findViewById(R.id.bt_favorite_edit_add_service).performClick();
        FavoriteAddServiceActivity addService = host.waitFor(FavoriteAddServiceActivity.class);
        // The number is typed only after the form has finished loading.
        host.waitUntil(() -> addService.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE);
        ((EditText) addService.findViewById(R.id.et_contact_phone_number)).setText("+221761234567");
        addService.findViewById(R.id.bt_add_service_confirm).performClick();
        // The add answers with a dialog, and confirming it returns to the edit screen, which then
        // lists two services.
        host.confirmNextDialog();
        host.waitFor(FavoriteEditActivity.class);
        host.waitUntil(() -> services.getChildCount() == 2);
        // Row 0 is the older service, so after it is deleted only the added one remains, stored as
        // 221761234567 without the typed +.
        services.getChildAt(0).findViewById(R.id.bt_favorite_edit_delete_service).performClick();
        host.confirmNextDialog();
        host.waitUntil(() -> services.getChildCount() == 1);
        assertEquals("221761234567", ((TextView) services.getChildAt(0).findViewById(R.id.tv_favorite_edit_service_ref_number)).getText().toString());

        ((EditText) edit.findViewById(R.id.et_favorite_edit_name)).setText("");
        edit.findViewById(R.id.bt_favorite_edit_save).performClick();
        // An empty name is refused with this message and the screen stays open.
        assertEquals(edit.getString(R.string.favorite_add_error_complete_fields), host.confirmNextDialog());
        ((EditText) edit.findViewById(R.id.et_favorite_edit_name)).setText("Anna B");
        edit.findViewById(R.id.bt_favorite_edit_save).performClick();
        host.confirmNextDialog();
        host.waitFor(FavoritesActivity.class);
        // Saving returns to the favourites list, whose single row then shows the new name.
        host.waitUntil(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0).findViewById(R.id.tv_favorite_name)).getText().toString().equals("Anna B"));
    }
}
