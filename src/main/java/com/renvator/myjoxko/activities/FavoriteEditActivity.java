/*
 * Edits a favorite that arrives in the launching Intent together with the Login: its photo and
 * name are saved together, and its services are listed with a delete button on each row and a
 * button that adds more. Each server call runs on a new background thread between
 * showProgress(true) and showProgress(false). Results and errors reach the screen through
 * runOnUiThread or MessageBox. A picked photo waits as a Uri in the image view's tag until saving.
 * The service list is rebuilt from the server on start, after each deletion, and when the
 * add-service screen answers RESULT_OK.
 */
package com.renvator.myjoxko.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.Favorite;
import com.renvator.apimyjoxko.apiobjects.FavoriteInfo;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.utilities.MessageBox;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

/**
 * Activité qui permet de modifier un favori: sa photo, son nom et ses services
 */
public class FavoriteEditActivity extends AppCompatActivity {

    /**
     * Credentials for every API instance this screen creates, and forwarded to the add-service
     * screen.
     */
    private Login loginInfo;

    /**
     * The favorite being edited; its id addresses every server call, and its stored photo and
     * Base64 photo are the fallbacks when no new photo is picked.
     */
    private Favorite favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_edit);

        // Both extras must be present: with no favorite, setDefaultUIValues throws a
        // NullPointerException at favorite.getPhoto().
        loginInfo = (Login) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        favorite = (Favorite) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_FAVORITE);
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
        // Called last because it starts the first background load, whose UI-thread step fills the
        // service container.
        loadInterface();
    }

    private void initUIComponents()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void initOnClickListeners()
    {
        findViewById(R.id.civ_favorite_edit_photo).setOnClickListener(onClick_civ_favorite_edit_photo);
        findViewById(R.id.bt_favorite_edit_save).setOnClickListener(onClick_bt_favorite_edit_save);
        findViewById(R.id.bt_favorite_edit_add_service).setOnClickListener(onClick_bt_favorite_edit_add_service);
    }

    private void setDefaultUIValues() {
        CircularImageView civPhoto = findViewById(R.id.civ_favorite_edit_photo);
        civPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With no stored bitmap, a tinted placeholder icon is shown instead.
        if (favorite.getPhoto() != null)
            civPhoto.setImageBitmap(favorite.getPhoto());
        else
        {
            // The tint applies to any image in the view, so onPickResult clears it before showing
            // a picked photo.
            civPhoto.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            civPhoto.setImageResource(R.drawable.ic_account_circle);
        }
        ((EditText)findViewById(R.id.et_favorite_edit_name)).setText(favorite.getName());
    }

    private void loadInterface() {
        loadFavoriteServices();
    }

    //-- OnClick --
    /**
     * civ_favorite_edit_photo
     */
    private final View.OnClickListener onClick_civ_favorite_edit_photo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Offers both gallery and camera; the picked image goes to onPickResult and stays
            // local until Save.
            PickImageDialog.build(new PickSetup()
                        .setTitle(getString(R.string.favorite_add_pick_photo_title))
                        .setCameraButtonText(getString(R.string.account_bt_take_user_photo))
                        .setGalleryButtonText(getString(R.string.account_bt_choose_user_photo_gallery))
                        .setCancelText(getString(R.string.msg_box_btn_cancel))
                        .setTitleColor(getColor(R.color.colorPrimary))
                        .setCancelTextColor(getColor(R.color.colorPrimary))
                        .setSystemDialog(false)
                        .setPickTypes(EPickType.GALLERY,EPickType.CAMERA)).setOnPickResult(new IPickResult() {
                @Override
                public void onPickResult(PickResult r) {
                    // As in FavoriteAddActivity: the tag holds the picked Uri, read back on saving.
                    CircularImageView civPhoto = findViewById(R.id.civ_favorite_edit_photo);
                    civPhoto.setColorFilter(null);
                    // Clearing first makes the view reload even when the new Uri equals the one
                    // already shown, since ImageView ignores a repeated identical Uri.
                    civPhoto.setImageURI(null);
                    civPhoto.setImageURI(r.getUri());
                    // getFavoritePhotoBase64 reads this tag on saving; until a pick happens the
                    // tag is null.
                    civPhoto.setTag(r.getUri());
                }
            }).show(getSupportFragmentManager());
        }
    };

    /**
     * bt_favorite_edit_save
     */
    private final View.OnClickListener onClick_bt_favorite_edit_save = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editFavorite();
        }
    };

    /**
     * bt_favorite_edit_add_service
     */
    private final View.OnClickListener onClick_bt_favorite_edit_add_service = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the add-service screen; its RESULT_OK reply arrives in onActivityResult, which
            // reloads the list.
            ActivityManager.showFavoriteAddServiceActivity(FavoriteEditActivity.this, loginInfo, favorite);
        }
    };

    /**
     * bt_favorite_edit_delete_service: the tag holds the id of the service entry
     */
    private final View.OnClickListener onClick_bt_favorite_edit_delete_service = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Only the positive button deletes; the other just closes the confirmation.
            MessageBox.show(-1, R.string.favorite_edit_delete_service_confirm, FavoriteEditActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // showFavoriteServices stores the FavoriteInfo id as a boxed Integer
                            // on each delete button, so the cast unboxes the id of the row that
                            // was tapped.
                            deleteFavoriteService((int) v.getTag());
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
    //--

    //-- Override --
    @Override
    public void onBackPressed()
    {
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow takes the same path as Back, so the keyboard is hidden first.
        if(item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the request code equals the FAVORITE_ADD_SERVICE ordinal and the
        // result is RESULT_OK; a cancelled add leaves the list unchanged.
        if (requestCode == ActivityManager.ACTIVITY_RESULT.FAVORITE_ADD_SERVICE.ordinal() && resultCode == RESULT_OK)
            loadFavoriteServices();
    }
    //--

    /**
     * Fonction qui affiche la progression
     */
    private void showProgress(final boolean show)
    {
        // Can be called from background threads because the change is posted to the UI thread;
        // showing it also hides the keyboard.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(FavoriteEditActivity.this);
                findViewById(R.id.layout_progress).setVisibility((show) ? View.VISIBLE : View.GONE);
            }});
    }

    private void showFavoriteServices(FavoriteInfo[] favoriteInfos)
    {
        LinearLayout container = findViewById(R.id.ll_container_favorite_edit_services);
        // Clearing first makes each reload replace the rows instead of appending them; an empty
        // array leaves the container empty.
        container.removeAllViews();
        for (FavoriteInfo favoriteInfo : favoriteInfos)
        {
            View layout = getLayoutInflater().inflate(R.layout.layout_favorite_edit_service, null);
            ((TextView) layout.findViewById(R.id.tv_favorite_edit_service_ref_number)).setText(favoriteInfo.getReference_beneficiaire());
            View bt_delete = layout.findViewById(R.id.bt_favorite_edit_delete_service);
            // The id rides on the button so that one shared listener can tell which service entry
            // to delete.
            bt_delete.setTag(favoriteInfo.getId());
            bt_delete.setOnClickListener(onClick_bt_favorite_edit_delete_service);
            container.addView(layout);
        }
    }

    /**
     * Returns the picked photo as Base64, or the favorite's current photo when none was picked.
     */
    private String getFavoritePhotoBase64()
    {
        // The tag is null unless a photo was picked in this session.
        Uri uri = (Uri) findViewById(R.id.civ_favorite_edit_photo).getTag();
        try {
            // If encoding throws, the error is only logged and the current photo is returned, so
            // the save still goes ahead with the old photo.
            if(uri!=null) return Account.encodePhotoUriToBase64(uri,this);
        }
        catch (Exception ex) {ex.printStackTrace();}
        // With no pick this is the photo the favorite already has, so the photo is always sent
        // with the name.
        return favorite.getPhotoBase64();
    }

    /**
     * Fonction qui enregistre le nom et la photo du favori
     */
    private void editFavorite()
    {
        // The view values are read here, on the UI thread, before the worker thread starts; the
        // thread uses only these final copies.
        final String favoritePhoto = getFavoritePhotoBase64();
        final String favoriteName = ((EditText)findViewById(R.id.et_favorite_edit_name)).getText().toString();
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The empty-name check throws inside the thread, so it reaches the user
                    // through the same catch block as API errors. A name of spaces is not empty
                    // and passes.
                    if(favoriteName.equals(""))
                        throw new Exception(getString(R.string.favorite_add_error_complete_fields));

                    // Photo and name are sent together in one call, addressed by the favorite's
                    // id.
                    new API(loginInfo).editFavorite(favorite.getId(), favoritePhoto, favoriteName);

                    // On success the progress overlay stays until the user confirms. Confirming
                    // closes the screen.
                    MessageBox.show(-1, R.string.favorite_edit_saved, FavoriteEditActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                            showProgress(false);
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    showProgress(false);
                    // When the status read from the exception has code -1, the exception message
                    // is shown as it is. Any other code embeds the message in the unknown-error
                    // text.
                    if(API.getStatusFromException(ex).getCode()==-1)
                        MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), FavoriteEditActivity.this);
                    else
                        MessageBox.show(R.string.msg_box_title_error,
                                getString(R.string.msg_box_favorite_add_edit_error_unknown,ex.getMessage()),
                                FavoriteEditActivity.this);
                }
            }
        }).start();
    }

    /**
     * Fonction qui charge les services du favori
     */
    private void loadFavoriteServices()
    {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Fetches the current service entries of this favorite from the server.
                    final FavoriteInfo[] favoriteInfos = new API(loginInfo).getFavoriteInfo(favorite.getId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFavoriteServices(favoriteInfos);
                        }
                    });
                    // Both this and the list update are posted to the UI thread from the worker,
                    // so they run in order: the rows appear before the overlay hides.
                    showProgress(false);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    showProgress(false);
                    // A failed load leaves any rows already shown in place.
                    MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), FavoriteEditActivity.this);
                }
            }
        }).start();
    }

    /**
     * Fonction qui retire un service du favori, puis recharge la liste
     */
    private void deleteFavoriteService(final int favoriteServiceId)
    {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The server call takes both the favorite id and the id of the service entry
                    // to remove.
                    new API(loginInfo).deleteFavoriteService(favorite.getId(), favoriteServiceId);
                    // On success the progress is not hidden here: the reload starts its own thread
                    // and hides the overlay when it finishes, so the overlay covers the delete and
                    // the refresh.
                    loadFavoriteServices();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), FavoriteEditActivity.this);
                }
            }
        }).start();
    }
}
