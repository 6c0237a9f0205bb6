/*
 * Shows the signed-in user's saved favorites and lets them view one's services, delete it, open
 * the add or edit screens, or start a top-up for one service. Each server call runs on its own new
 * thread with an API built from loginInfo. Results are stored in the favorites and serviceProducts
 * fields and drawn on the UI thread through runOnUiThread, while showProgress shows an overlay
 * during the call. getFavorite searches only the loaded array, so the detail, delete-confirm and
 * top-up paths depend on loadFavorites having finished first. When top-up product selection
 * returns OK, the updated login goes back to the caller as this screen's result and the screen
 * closes.
 */
package com.renvator.myjoxko.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Favorite;
import com.renvator.apimyjoxko.apiobjects.FavoriteInfo;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.ServiceProduct;
import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.MessageBox;

public class FavoritesActivity extends AppCompatActivity {

    /**
     * Session passed to every API instance and child activity. It is replaced when top-up
     * selection returns a new one, and sent back to the caller by setActivityResult.
     */
    private Login loginInfo;
    /**
     * Written by loadFavorites from a worker thread and null until the first load succeeds. Until
     * then getFavorite returns null for every id.
     */
    private Favorite[] favorites;
    /**
     * Catalog loaded with the favorites and used to resolve each FavoriteInfo to a displayable
     * service product.
     */
    private ServiceProduct[] serviceProducts;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        this.loginInfo = (Login) (getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS));

        // Runs after setContentView because the listeners and the action bar need the inflated
        // views.
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();

        // Starts the asynchronous load, so the list area stays empty behind the progress overlay
        // until the worker thread posts its results.
        loadInterface();
    }

    //region ==== 8. Initialisation ========================================
    private void initUIComponents()
    {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            // The up arrow's clicks arrive in onOptionsItemSelected as android.R.id.home.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
    }

    private void setDefaultUIValues()
    {}

    private void initOnClickListeners()
    {
        // The close button only hides the details panel. The add button opens the add-favorite
        // screen, and its return is handled in onActivityResult.
        findViewById(R.id.bt_favorite_details_close).setOnClickListener(onClick_bt_favorite_details_close);
        findViewById(R.id.bt_add_favorite).setOnClickListener(onClick_bt_add_favorite);
    }
    //endregion


    //region ==== 1. Chargement de l'interface =============================
    private void loadInterface()
    {
        loadFavorites();
    }
    //endregion


    //region ==== 2. Actions Groupées ======================================
    @Override
    public void onBackPressed()
    {
        // Hides the soft keyboard before leaving so it does not stay open over the previous
        // screen.
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Routes the up arrow through onBackPressed so it also hides the keyboard. The event
            // still falls through to the superclass afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion


    //region ==== 3. manipulation activities ===============================
    private void showProgress(final boolean showProgressState)
    {
        // Called from worker threads, so the view change is posted to the UI thread and runs in
        // queue order after any runnables already posted.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Functions.hideKeyboard(FavoritesActivity.this);
                // Uses GONE rather than INVISIBLE, so the overlay takes no space when hidden.
                findViewById(R.id.layout_progress).setVisibility(showProgressState ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setActivityResult(int resultCode)
    {
        // Returns the current login info with the result so the caller receives any session update
        // made while this screen was open.
        Intent data = new Intent();
        data.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS,this.loginInfo);
        setResult(resultCode, data);
    }
    //endregion


    //region ==== 4. gestion des activitesResult ===========================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


        // Request codes are enum ordinals. After add or edit the whole list is reloaded whatever
        // the resultCode, including a cancel.
        if (requestCode == ActivityManager.ACTIVITY_RESULT.FAVORITE_ADD.ordinal())
        {
            loadFavorites();
        }
        else if (requestCode == ActivityManager.ACTIVITY_RESULT.FAVORITE_EDIT.ordinal())
        {
            loadFavorites();
        }
        else if (requestCode == ActivityManager.ACTIVITY_RESULT.TOPUP_PRODUCT_SELECTION.ordinal())
        {
            // A cancelled product selection leaves this screen open with the favorite details as
            // they were.
            if (resultCode == Activity.RESULT_OK)
            {
                // Takes the login info returned by the selection screen in place of the one
                // received at launch.
                this.loginInfo = (Login) (data.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS));

                // Passes the new session back and closes, so a completed top-up also leaves the
                // favorites screen.
                setActivityResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
    //endregion

    //region ==== 5. Fonctions ============================================
    private Favorite getFavorite(final int favoriteId)
    {
        // Linear search that returns the first favorite with a matching id. For ids [3, 7],
        // looking up 7 returns the second entry and 5 returns null, as does any lookup before the
        // list is loaded.
        if (this.favorites != null)
        {
            for (Favorite favorite : this.favorites)
            {
                if (favorite.getId() == favoriteId)
                {
                    return (favorite);
                }
            }
        }

        return (null);
    }

    /**
     * Same first-match linear search as getFavorite, over the service product catalog, returning
     * null when it is not loaded or the id is absent.
     */
    private ServiceProduct getServiceProduct(final int service_product_id)
    {
        if (this.serviceProducts != null)
        {
            for (ServiceProduct serviceProduct : this.serviceProducts)
            {
                if (serviceProduct.getId() == service_product_id)
                {
                    return (serviceProduct);
                }
            }
        }

        return (null);
    }
    //endregion


    //region ==== 5. Affichage ====================================
    private void showFavoritesOnUI()
    {
        LinearLayout container_favorites = findViewById(R.id.ll_container_favorites);
        LinearLayout container_no_favorite = findViewById(R.id.ll_container_no_favorite);
        // Clears old rows first so each reload replaces the list instead of appending to it.
        container_favorites.removeAllViews();


        // An empty result swaps the list for the no-favorite placeholder.
        if (this.favorites.length == 0)
        {
            container_favorites.setVisibility(View.GONE);
            container_no_favorite.setVisibility(View.VISIBLE);
        }
        else
        {
            container_favorites.setVisibility(View.VISIBLE);
            container_no_favorite.setVisibility(View.GONE);

            for (Favorite favorite : this.favorites)
            {
                // Inflates a fresh row per favorite with no parent. It is attached by addView at
                // the end of the loop.
                View layout = getLayoutInflater().inflate(R.layout.layout_favorite, null);

                CircularImageView civ_photo = layout.findViewById(R.id.civ_favorite_photo);
                TextView tv_name = layout.findViewById(R.id.tv_favorite_name);
                Button bt_delete_favorite = layout.findViewById(R.id.bt_delete_favorite);

                civ_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Favorites with a photo show it untinted. Otherwise the default account icon is
                // tinted with the primary color.
                if (favorite.getPhoto() != null)
                {
                    civ_photo.setColorFilter(null);
                    civ_photo.setImageBitmap(favorite.getPhoto());
                }
                else
                {
                    civ_photo.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    civ_photo.setImageResource(R.drawable.ic_account_circle);
                }

                tv_name.setText(favorite.getName());

                // Both the delete button and the whole row carry the favorite id as a boxed
                // Integer, which the click listeners cast back to int.
                bt_delete_favorite.setTag(favorite.getId());
                bt_delete_favorite.setOnClickListener(onClick_bt_delete_favorite);
                layout.setTag(favorite.getId());
                layout.setOnClickListener(onClick_favorite);

                container_favorites.addView(layout);
            }
        }
    }

    private void showFavoriteInfo(final int favoriteId, final FavoriteInfo[] favoriteInfos)
    {
        // Uses the already-loaded list, not the server, to find the favorite's name and photo.
        Favorite favorite = getFavorite(favoriteId);
        if (favorite == null)
        {
            MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_favorite_not_found, this);
            return;
        }

        CircularImageView civ_photo = findViewById(R.id.civ_favorite_info_photo);
        TextView tv_name = findViewById(R.id.tv_favorite_info_name);
        Button bt_edit = findViewById(R.id.bt_edit_favorite_info);
        LinearLayout container_favorite_info_services = findViewById(R.id.ll_container_favorite_info_services);

        // The details panel's views are reused on every opening, so the color filter must be
        // cleared when a photo exists. Otherwise the tint from a previous favorite without a photo
        // would stay on it.
        civ_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (favorite.getPhoto() != null)
        {
            civ_photo.setColorFilter(null);
            civ_photo.setImageBitmap(favorite.getPhoto());
        }
        else
        {
            civ_photo.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            civ_photo.setImageResource(R.drawable.ic_account_circle);
        }
        tv_name.setText(favorite.getName());


        // Clears the services left from the previously opened favorite.
        container_favorite_info_services.removeAllViews();
        for (FavoriteInfo favoriteInfo : favoriteInfos)
        {
            // Services whose product cannot be resolved against the loaded catalog are left out of
            // the panel without any message.
            ServiceProduct serviceProduct = favoriteInfo.getServiceProduct(this.serviceProducts);
            if (serviceProduct != null)
            {
                View layout = getLayoutInflater().inflate(R.layout.layout_favorite_service, null);

                TextView tv_service_name = layout.findViewById(R.id.tv_favorite_service_name);
                TextView tv_service_ref_number = layout.findViewById(R.id.tv_favorite_service_ref_number);
                Button bt_favorite_service_add_to_cart =  layout.findViewById(R.id.bt_favorite_service_add_to_cart);

                tv_service_name.setText(serviceProduct.getLocalizedName());
                tv_service_ref_number.setText(favoriteInfo.getReference_beneficiaire());

                // Encodes both ids in one string tag separated by a space, for example favorite 12
                // and info 40 give "12 40". The add-to-cart listener splits it back apart.
                bt_favorite_service_add_to_cart.setTag(favorite.getId() + " " + favoriteInfo.getId());
                bt_favorite_service_add_to_cart.setOnClickListener(onClick_bt_favorite_service_add_to_cart);

                container_favorite_info_services.addView(layout);
            }
        }

        // The edit button is shared across openings, so its tag is rewritten with the favorite
        // currently shown.
        bt_edit.setTag(favoriteId);
        bt_edit.setOnClickListener(onClick_bt_edit_favorite);

        // Reveals the details panel only after all its content has been filled.
        Functions.showViewFrameLayout(this, R.id.favorite_form_details, true);
    }

    private void hideFavoriteInfo()
    {
        Functions.showViewFrameLayout(this, R.id.favorite_form_details, false);
    }
    //endregion


    //region ==== 6. CallBacks ==============================================
    private final View.OnClickListener onClick_favorite = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Reads the id stored by showFavoritesOnUI and fetches that favorite's service details
            // from the server.
            int favoriteId = (int)(v.getTag());
            loadFavoriteInfo(favoriteId);
        }
    };

    private final View.OnClickListener onClick_bt_edit_favorite = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final int favoriteId = (int)(v.getTag());
            Favorite favorite = getFavorite(favoriteId);

            // Closes the panel before opening the edit screen. On return, onActivityResult reloads
            // the whole list.
            hideFavoriteInfo();
            ActivityManager.showFavoriteEditActivity(FavoritesActivity.this, FavoritesActivity.this.loginInfo, favorite);
        }
    };

    private final View.OnClickListener onClick_bt_favorite_service_add_to_cart = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String tag = (String)(v.getTag());

            // Splitting "12 40" on the space gives "12" as the favorite id and "40" as the
            // favorite info id.
            int favoriteId = Integer.parseInt(tag.split(" ")[0]);
            int favoriteInfoId = Integer.parseInt(tag.split(" ")[1]);

            topupContact(favoriteId, favoriteInfoId);
        }
    };

    private final View.OnClickListener onClick_bt_delete_favorite = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Asks for confirmation first. The positive listener deletes and the negative one only
            // dismisses the dialog.
            MessageBox.show(
                    -1,
                    R.string.msg_box_favorite_delete_confirm,
                    FavoritesActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The id is read from the clicked delete button's tag when the user
                            // confirms.
                            final int favoriteId = (int)(v.getTag());

                            deleteFavorite(favoriteId);

                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
    };

    private final View.OnClickListener onClick_bt_favorite_details_close = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            hideFavoriteInfo();
        }
    };

    private final View.OnClickListener onClick_bt_add_favorite = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ActivityManager.showFavoriteAddActivity(FavoritesActivity.this, FavoritesActivity.this.loginInfo);
        }
    };
    //endregion


    //region ==== 7. Appels Thread & API ====================================
    private void loadFavoriteInfo(final int favoriteId)
    {
        // Shows progress on the calling thread's post, then fetches off the UI thread because the
        // API call does network work.
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    API api = new API(FavoritesActivity.this.loginInfo);

                    Favorite favorite = getFavorite(favoriteId);
                    // An id of -1 is treated the same as a favorite missing from the loaded list.
                    if (favorite == null || favorite.getId() == -1)
                    {
                        throw new Exception(getString(R.string.msg_box_favorite_not_found));
                    }

                    final FavoriteInfo[] favoriteInfos = api.getFavoriteInfo(favoriteId);
                    // Stores the details on the favorite so topupContact can later find a
                    // FavoriteInfo by its id through getFavoriteInfo.
                    favorite.updateInfo(favoriteInfos);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                showFavoriteInfo(favoriteId, favoriteInfos);
                        }
                    });

                    // This hide is posted after the display runnable, so the overlay goes away
                    // only once the panel is shown.
                    showProgress(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showProgress(false);
                    // Any failure, including the not-found case thrown above, shows the
                    // exception's message and leaves the list as it was.
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), FavoritesActivity.this);
                }
            }
        }).start();
    }

    private void deleteFavorite(final int favoriteId)
    {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    API api = new API(FavoritesActivity.this.loginInfo);
                    // The progress overlay stays up after a successful delete until the user
                    // acknowledges the confirmation message.
                    api.deleteFavorite(favoriteId);

                    MessageBox.show(-1, R.string.msg_box_favorite_deleted, FavoritesActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showProgress(false);
                            // Reloading shows progress again and rebuilds the list without the
                            // deleted favorite.
                            loadFavorites();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), FavoritesActivity.this);
                }
            }
        }).start();
    }

    private void loadFavorites()
    {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    API api = new API(FavoritesActivity.this.loginInfo);
                    // The catalog is fetched before the favorites, and both must succeed. The
                    // fields are written here on the worker thread and read later on the UI
                    // thread.
                    FavoritesActivity.this.serviceProducts = api.getServicesProducts();
                    FavoritesActivity.this.favorites = api.getFavorites();


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFavoritesOnUI();
                        }
                    });

                    showProgress(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showProgress(false);
                    // A failed list load leaves nothing usable, so acknowledging the error closes
                    // the activity.
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), FavoritesActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            FavoritesActivity.this.finish();
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    private void topupContact(final int favoriteId, final int favoriteInfoId)
    {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Needs both the loaded list and details fetched earlier by loadFavoriteInfo,
                    // because the add-to-cart buttons exist only in the details panel.
                    Favorite favorite = getFavorite(favoriteId);
                    if (favorite == null || favorite.getId() == -1)
                    {
                        throw new Exception(getString(R.string.msg_box_favorite_not_found));
                    }

                    FavoriteInfo favoriteInfo = favorite.getFavoriteInfo(favoriteInfoId);

                    API api = new API(FavoritesActivity.this.loginInfo);

                    // Asks the server which top-up operators serve this country, beneficiary
                    // reference and service before opening the selection screen.
                    TopupOperator[] operators = api.getTopupOperatorsByPhoneNumberAndService(
                            favoriteInfo.getCountry_id(),
                            favoriteInfo.getReference_beneficiaire(),
                            favoriteInfo.getService_id());

                    // A null or empty operator list stops the flow with the no-top-up-item message
                    // instead of opening an empty selection screen.
                    if (operators == null || operators.length == 0)
                    {
                        throw new Exception(getString(R.string.topup_product_selection_no_topup_item));
                    }

                    // The selection screen opens from this worker thread, and its OK result comes
                    // back through onActivityResult.
                    ActivityManager.showTopupProductSelectionActivity(
                            FavoritesActivity.this, FavoritesActivity.this.loginInfo,
                            favoriteInfo.getCountry_id(),
                            favoriteInfo.getReference_beneficiaire(),
                            favoriteInfo.getService_id()
                    );

                    // Hides the overlay once the selection screen has been requested, so it is
                    // gone if the user comes back.
                    showProgress(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), FavoritesActivity.this);
                }
            }
        }).start();
    }
    //endregion
}
