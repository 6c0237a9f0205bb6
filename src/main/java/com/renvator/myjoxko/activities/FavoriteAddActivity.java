/*
 * Adds a favorite made of a name, a country, a phone number and an optional photo to the user's
 * list through the API. At startup a worker thread loads the countries into a spinner that the
 * user cannot click; typing in the phone field reselects the spinner entry that matches the
 * number's country. The contact button requests READ_CONTACTS if needed and opens a contact
 * picker. onActivityResult then reads the picked contact's name, first phone number and photo, and
 * fills the form. The photo view's tag holds the Uri of the chosen picture, whether it came from
 * the pick-image dialog or from the contact. The manual add button reads the form, encodes that
 * photo in Base64, checks the number length against the country's limits, and sends the favorite
 * on a worker thread.
 */
package com.renvator.myjoxko.activities;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.HTTPManager;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;
import com.renvator.myjoxko.utilities.MessageBox;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.InputStream;
import java.util.Objects;

import io.michaelrocks.libphonenumber.android.Phonenumber;

/**
 * Activité qui permet d'ajouer un favori
 */
public class FavoriteAddActivity extends AppCompatActivity {

    /**
     * Request code for the contacts permission, matched again in onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_READ_CONTACTS = 727;

    /**
     * Session data from the launch intent; each API call is built from it, and setActivityResult
     * returns it to the caller.
     */
    private Login loginInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_add);

        // If the extra is missing, loginInfo is null and is still used to build the API client in
        // loadInterfaceData.
        loginInfo = (Login) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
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
        findViewById(R.id.civ_favorite_add_photo).setOnClickListener(onClick_civ_favorite_add_photo);
        findViewById(R.id.bt_add_favorite_from_contact).setOnClickListener(onClick_bt_add_favorite_from_contact);
        findViewById(R.id.bt_add_favorite_from_manual).setOnClickListener(onClick_bt_add_favorite_from_manual);
        ((EditText)findViewById(R.id.et_favorite_add_phone_number)).addTextChangedListener(onTextChange_et_favorite_add_phone_number);
    }

    private void loadInterface() {
        // Country loading starts as soon as the screen is created; until it finishes the spinner
        // is empty and a manual add fails the country check.
        loadInterfaceData();
    }

    //-- OnTextChanged --
    /**
     * et_favorite_add_phone_number
     */
    private final TextWatcher onTextChange_et_favorite_add_phone_number = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Each edit re-derives the country from the full text, so pasting or deleting a prefix
            // moves the selection at once.
            String phoneNumber = s.toString();
            Spinner spCountries = FavoriteAddActivity.this.findViewById(R.id.sp_favorite_add_countries);
            // Because setAvailableCountries disables the spinner, this watcher and contact import
            // are the only things that change the selected country.
            spCountries.setSelection(Functions.getPhoneNumberCountryIndex(FavoriteAddActivity.this,phoneNumber,spCountries));
        }
    };
    //--

    //-- OnClick --
    /**
     * civ_favorite_add_photo
     */
    private final View.OnClickListener onClick_civ_favorite_add_photo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The dialog offers gallery and camera sources and uses the library's own dialog
            // rather than the system chooser.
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
                    CircularImageView civPhoto = findViewById(R.id.civ_favorite_add_photo);
                    // The colorPrimary tint left by the placeholder for contacts without a photo
                    // is removed so the chosen picture shows in its own colours.
                    civPhoto.setColorFilter(null);
                    // Clearing the image first makes the view load the picture again even if the
                    // new Uri equals the current one.
                    civPhoto.setImageURI(null);
                    civPhoto.setImageURI(r.getUri());
                    // The tag is what getFavoritePhotoBase64 reads, so the picture displayed and
                    // the picture sent stay the same.
                    civPhoto.setTag(r.getUri());
                }
            }).show(getSupportFragmentManager());
        }
    };

    /**
     * bt_add_favorite_from_contact
     */
    private final View.OnClickListener onClick_bt_add_favorite_from_contact = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (ContextCompat.checkSelfPermission(FavoriteAddActivity.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // True after an earlier denial; an explanation dialog is shown and the permission
                // is only requested from its button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(FavoriteAddActivity.this, android.Manifest.permission.READ_CONTACTS)) { //Si on doit expliquer la demande à l'utilisateur
                    MessageBox.show(R.string.msg_box_access_contact_title, R.string.msg_box_access_contact_msg,
                            FavoriteAddActivity.this,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityCompat.requestPermissions(FavoriteAddActivity.this, new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(FavoriteAddActivity.this, new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                }
            } else { // Si la permission est déja validée
                // Permission already granted: open the contact picker directly.
                pickUpContact();
            }
        }
    };

    /**
     * bt_add_favorite_from_manual
     */
    private final View.OnClickListener onClick_bt_add_favorite_from_manual = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addFavoriteFromManual();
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
        // The up arrow goes through onBackPressed so the keyboard is hidden as with the back key.
        if(item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    //--

    /**
     * Fonction qui affiche la progression
     */
    private void showProgress(final boolean show)
    {
        // Posted to the UI thread because the worker threads in addFavoriteFromManual and
        // loadInterfaceData call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(FavoriteAddActivity.this);
                findViewById(R.id.layout_progress).setVisibility((show) ? View.VISIBLE : View.GONE);
            }});
    }

    //-- Gestion de l'activité contact pickup --
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick is handled. The request code is the ordinal of CONTACT_PICKUP, so
        // it must match the code used to launch the picker.
        if((requestCode == ActivityManager.ACTIVITY_RESULT.CONTACT_PICKUP.ordinal()) && (resultCode == RESULT_OK)) {

            //-- Traitement du selecteur de contact --
            Uri uri = data.getData();

            String[] projection = null;
            String[] selectionArgs = null;
            String selection = null;
            // A null projection returns every column of the picked contact's row, which supplies
            // both _ID and HAS_PHONE_NUMBER.
            Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor.moveToFirst()) {

                //-- On recupere les informations nécessaires depuis ce code --
                String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                //-- On recuperer toutes les informations du contact --
                selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                // Restricting MIMETYPE to StructuredName keeps only name rows.
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
                // The selection keeps only this contact's structured-name rows, sorted by given
                // name.
                Cursor contactLookupCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

                String first_name="", last_name="", middle_name="";

                // Each row overwrites the three names, so with several name rows the last one in
                // given-name order wins. First and last names default to "", but middle_name can
                // stay null.
                while (contactLookupCursor.moveToNext()) {
                    // Recuperation du prénom
                    first_name = Objects.toString(contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)), "");

                    //- Recupération du deuxieme prénom --
                    middle_name = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                    //--

                    // Recuperation du nom
                    last_name = Objects.toString(contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)), "");

                }

                // Example: "Jean", "Paul", "Martin" gives "Jean Paul Martin"; with no middle name
                // it gives "Jean Martin"; with only "Jean" the trailing space is trimmed to
                // "Jean".
                String name = ((middle_name != null && !middle_name.equals("") ? first_name + " " + middle_name : first_name) + " " + last_name).trim();

                //Traitement me numéro de contact
                String phoneNumber = "";
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is mapped so that only "1" becomes "true" and any other value
                // becomes "false" before parseBoolean.
                if (hasPhone.equalsIgnoreCase("1")) hasPhone = "true";
                else hasPhone = "false";
                if (Boolean.parseBoolean(hasPhone)) { //Si le contact a un numéro
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    // Only the first phone row of the contact is used.
                    phones.moveToFirst();

                    // The number as entered is the fallback when the normalized number is empty.
                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)); //Recuperation du numéro

                    // NUMBER, the number as typed in the contact, is used when no normalized
                    // number is stored.
                    if ((phoneNumber == null) || (phoneNumber.equals(""))) {
                        phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }

                    phones.close();
                }
                //

                //  -- Recuperation de la photo du contact --
                Uri photoUri = null;
                try {
                    // The contact Uri plus the photo directory is the Uri later shown in the view
                    // and encoded for upload.
                    photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));
                    Bitmap bitmap_photo = BitmapFactory.decodeStream(photoDataStream);
                    photoDataStream.close();
                    bitmap_photo.getByteCount(); // Lève une exception si le contact n'a pas de photo
                } catch (Exception ex) {
                    // Any failure while opening or decoding the photo leaves photoUri null, which
                    // selects the placeholder below.
                    photoUri = null;
                }
                //

                //-- Recuperation du pays et du numéro du contact --
                Phonenumber.PhoneNumber parsedPhoneNumber = Functions.getPhoneNumberParsed(FavoriteAddActivity.this,phoneNumber);
                //--

                //-- On remplis les champs de texte --
                EditText et_favorite_add_name = findViewById(R.id.et_favorite_add_name);
                EditText et_favorite_add_phone_number = findViewById(R.id.et_favorite_add_phone_number);

                //-- On remplit la photo du contact si elle existe --
                ImageView civPhotoContact = findViewById(R.id.civ_favorite_add_photo);
                // CENTER_CROP applies to both the contact photo and the placeholder.
                civPhotoContact.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // A contact photo replaces the tint and image and is stored in the tag, as for a
                // photo picked in the dialog.
                if(photoUri!=null)
                {
                    civPhotoContact.setColorFilter(null);
                    civPhotoContact.setImageURI(null);
                    civPhotoContact.setImageURI(photoUri);
                    civPhotoContact.setTag(photoUri);
                }
                else
                {
                    // Placeholder icon tinted with colorPrimary; the null tag means no photo is
                    // uploaded.
                    civPhotoContact.setColorFilter(ResourcesCompat.getColor(getResources(),R.color.colorPrimary, null));
                    civPhotoContact.setImageResource(R.drawable.ic_account_circle);
                    civPhotoContact.setTag(null);
                }
                //--

                et_favorite_add_name.setText(name);
                // When the number cannot be parsed, for example when the contact has none, the
                // phone field is cleared.
                if (parsedPhoneNumber != null) {
                    //Remplissage du pays
                    String countryCode = "+" + parsedPhoneNumber.getCountryCode();

                    // Example with country code 33: "0033612345678" becomes "33612345678", then
                    // "+33612345678"; removing "+33" leaves "612345678", which is rebuilt as
                    // "+33612345678".
                    if (phoneNumber.startsWith("00")) {
                        phoneNumber = phoneNumber.substring(2);
                    }

                    if (!phoneNumber.startsWith("+")) phoneNumber = "+" + phoneNumber;

                    phoneNumber = phoneNumber.substring(countryCode.length());

                    // Setting this text fires the phone field's TextWatcher, which selects the
                    // matching country in the spinner.
                    phoneNumber = String.format("%s%s", countryCode, phoneNumber);

                    //Remplissage du numéro
                    et_favorite_add_phone_number.setText(phoneNumber);
                } else
                    et_favorite_add_phone_number.setText("");

                // The name cursor is closed only in this branch, after its values have been copied
                // into the form.
                contactLookupCursor.close();
            }
            else
            {
                // An empty result for the picked Uri is reported with the contact-access message.
                MessageBox.show(-1, R.string.msg_box_access_contact_denied, this);
            }
            cursor.close();
            //-
        }
    }
    //-

    private void setActivityResult(int result) {
        // The result intent always carries loginInfo; it is set here only when country loading
        // fails.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo); // C'est ici que l'on va ajouter les nouvelles infos de l'utilisateur pour le retour.
        setResult(result, returnIntent);
    }

    /**
     * Fonction qui affiche un ContactPicker
     */
    private void pickUpContact() {
        //-- Ouverture de l'intent pour le selecteur de contact --
        ActivityManager.showContactPickupActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults array, as for an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickUpContact();
            } else {
                MessageBox.show(-1, R.string.msg_box_access_contact_denied, this);
            }
        }
    }

    /**
     * Fonction qui permet d'ajouter le favori manuellement au travers du serveur MyJOXKO
     */
    private void addFavoriteFromManual()
    {
        // All form values are read on the UI thread before the worker thread starts; the worker
        // only uses these final copies.
        final String favoritePhoto = getFavoritePhotoBase64();
        final String favoriteName = ((EditText)findViewById(R.id.et_favorite_add_name)).getText().toString();
        final String phoneNumber = ((EditText)findViewById(R.id.et_favorite_add_phone_number)).getText().toString();
        final Country favoriteCountry = (Country)((Spinner) findViewById(R.id.sp_favorite_add_countries)).getSelectedItem();
        // The formatted number, not the raw text, is what gets length-checked and sent to the API.
        final String formattedPhoneNumber = Functions.getFormattedPhoneNumberForTopup(favoriteCountry, phoneNumber);
        showProgress(true);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try
                {
                    //Vérification des données de configuration du pays en focntion du numéro saisi
                    if(favoriteCountry==null || (formattedPhoneNumber.length()<favoriteCountry.getPhone_size_min() || formattedPhoneNumber.length()>favoriteCountry.getPhone_size_max()))
                    {
                        // An empty spinner gives a null country and fails here, as does a length
                        // outside the country's range; with a minimum of 9 and a maximum of 12, an
                        // 8-character number is rejected.
                        throw new Exception(getString(R.string.msg_box_login_invalid_phone_number_msg));
                    }

                    //Vérification du champ du nom
                    if(favoriteName.equals(""))
                    {
                        // The name is checked after the number, so when both are wrong only the
                        // number error is shown.
                        throw new Exception(getString(R.string.favorite_add_error_complete_fields));
                    }

                    API api = new API(loginInfo);
                    // favoritePhoto is "" when no photo is tagged or encoding failed.
                    api.addFavorite(favoritePhoto, favoriteName, favoriteCountry.getId(), formattedPhoneNumber); //Ajout du favori à la liste

                    // On success the progress overlay stays up until the dialog button finishes
                    // the activity.
                    MessageBox.show(-1, R.string.msg_box_favorite_add_success,FavoriteAddActivity.this, new DialogInterface.OnClickListener() {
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
                    Status statusException = API.getStatusFromException(ex); // On identifie l'erreur
                    showProgress(false);

                    // -1 shows the exception text directly; the API's invalid-number code gets its
                    // own message, and anything else falls through to a generic error that
                    // includes ex.getMessage().
                    if(statusException.getCode()==-1)
                        MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), FavoriteAddActivity.this);
                    else if(statusException.getCode()== HTTPManager.API_CODE_INVALID_NUMBER_FAVORITE_ADD_EDIT)
                        MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_invalid_number_favorite, FavoriteAddActivity.this);
                    else
                    {
                        MessageBox.show(R.string.msg_box_title_error,
                                getString(R.string.msg_box_favorite_add_edit_error_unknown,ex.getMessage()),
                                FavoriteAddActivity.this);
                    }
                }
            }
        }).start();
    }

    private String getFavoritePhotoBase64()
    {
        // Returns "" when no Uri is tagged or when reading or encoding the photo throws.
        String res = "";
        CircularImageView civPhoto = findViewById(R.id.civ_favorite_add_photo);
        try {
            Uri uri = (Uri) civPhoto.getTag();
            // The tag is set only by the photo dialog or contact import, so it is either null or a
            // Uri.
            if(uri!=null) res = Account.encodePhotoUriToBase64(uri,this);
        }
        catch (Exception ex) {res="";}
        return res;
    }

    /**
     * Fonction qui charge les informations pour l'interface
     */
    private void loadInterfaceData() {
        // The network call runs on a worker thread; only the spinner update is posted back to the
        // UI thread.
        showProgress(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    API api = new API(loginInfo);
                    final Country[] countries = api.getCountries();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter must be attached on the UI thread, while showProgress
                            // posts itself and can be called from the worker.
                            setAvailableCountries(countries); // On remplit le spiner de la liste des pays
                        }
                    });
                    showProgress(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showProgress(false);
                    // Without countries no favorite can pass validation, so the error dialog sets
                    // RESULT_CANCELED and closes the activity.
                    MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), FavoriteAddActivity.this,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    setActivityResult(RESULT_CANCELED);
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                }
            }
        }).start();
    }

    private void setAvailableCountries(Country[] countries)
    {
        Spinner spCountries = findViewById(R.id.sp_favorite_add_countries);
        SpinnerCountriesAdapter adapter = new SpinnerCountriesAdapter(this, android.R.layout.simple_spinner_item, countries);
        // Disabling blocks the user's clicks only; setSelection calls from the phone watcher and
        // contact import still change the country.
        spCountries.setEnabled(false); // cette ligne va désactiver les click sur le spiner
        spCountries.setAdapter(adapter);
    }

    /**
     * Empty; called from onCreate before loadInterface.
     */
    private void setDefaultUIValues() {

    }
}
