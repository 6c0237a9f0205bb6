/*
 * Lets the user attach a service and a contact phone number to an existing favorite passed in
 * through the launching intent. onCreate reads the login and favorite extras, wires the views,
 * then a worker thread fetches the service products and countries from the API and, back on the UI
 * thread, fills the country spinner and builds one radio button per offered service. The number
 * can be typed or picked from the device contacts once the contacts permission is granted, and
 * every edit re-selects the matching country. Confirming validates the number and service, then
 * posts the new favorite service on another thread and reports the outcome in a dialog.
 */
package com.renvator.myjoxko.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.HTTPManager;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.Favorite;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.ServiceProduct;
import com.renvator.apimyjoxko.apiobjects.Status;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

import io.michaelrocks.libphonenumber.android.Phonenumber;

public class FavoriteAddServiceActivity extends AppCompatActivity {

	/**
	 * Session received from the caller; each API instance is built from it, and setActivityResult
	 * hands it back so the caller keeps the same session.
	 */
	private Login loginInfo;

	/**
	 * The same code is checked in onRequestPermissionsResult to recognise the reply to these
	 * permission requests.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 827;
	/**
	 * Must be present in the intent: loadInterfaceData reads its name without a null check, and
	 * its id is sent with the new service.
	 */
	private Favorite favorite;

	/**
	 * Written by the loading thread and read on the UI thread; while it is still null,
	 * getServiceProductSelected returns null and confirming reports that no service is available.
	 */
	private ServiceProduct[] serviceProducts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_add_service);

		Intent intent = getIntent();
		// Both extras are cast directly, so the caller must store objects of exactly these types
		// under these keys.
		loginInfo = (Login)intent.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
		favorite = (Favorite)intent.getSerializableExtra(ActivityManager.INTENT_EXTRA_FAVORITE);

		initUIComponents();
		initOnClickListeners();
		setDefaultUIValues();
		// Loading starts last, after the views and listeners are wired, because its results are
		// written straight into those views.
		loadInterface();
	}

	private void initUIComponents() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Activer le retour en arrière dans la barre d'action
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	private void initOnClickListeners() {
		(this.findViewById(R.id.bt_add_service_cancel)).setOnClickListener(onClick_bt_add_service_cancel);
		(this.findViewById(R.id.bt_add_service_confirm)).setOnClickListener(onClick_bt_add_service_confirm);
		(this.findViewById(R.id.bt_add_contact_from_contact)).setOnClickListener(onClick_bt_add_contact_from_contact);
		((EditText)(this.findViewById(R.id.et_contact_phone_number))).addTextChangedListener(onTextChange_et_contact_phone_number);
	}

	private void loadInterface() {
		loadInterfaceData();
	}

	@Override
	public void onBackPressed() {
		// Back navigation reports RESULT_OK with the login info, so the caller gets the session
		// back even when no service was added.
		setActivityResult(RESULT_OK);
		Functions.hideKeyboard(this);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button goes through onBackPressed, so both ways out set the same
		// result.
		if (item.getItemId() == android.R.id.home) {
			// Gérer le clic sur le bouton de retour en arrière dans la barre d'action
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts to the UI thread so the worker threads can call it directly; the keyboard is hidden
	 * each time the overlay is shown or removed.
	 */
	private void showProgress(final boolean shown) {
    	runOnUiThread(new Runnable() {
			public void run() {
				Functions.hideKeyboard(FavoriteAddServiceActivity.this);
				findViewById(R.id.layout_progress).setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply to the contact picker launched by pickUpContact is handled; a
		// cancelled pick changes nothing.
		if (requestCode == ActivityManager.ACTIVITY_RESULT.CONTACT_PICKUP.ordinal() && resultCode == RESULT_OK) {
			// Getting the URI of the selected contact
			Uri contactUri = data.getData();
			// We only need the ID of the contact to look up its phone number
			Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
			String phoneNumber = "";
			// If the cursor has data, this will move to the first (and likely only) row
			if (cursor.moveToFirst()){
				// Getting the ID of the contact to pass as a selection statement to retrieve the phone number for that contact
				String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (hasPhone.equalsIgnoreCase("1")) {
					// Looking up the phone number where it has the contact ID given above
					Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[]{id}, null);
					phones.moveToFirst();
					// Prefer the normalized number, fall back to the number as entered
					phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
					if(phoneNumber==null || phoneNumber.equals("")){
						phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
					}
					phones.close();
				}
				// The parsed country code is used to rebuild the number in international form.
				// Example: code 33 gives "+33"; "0033612345678" loses "00" to "33612345678", gains
				// "+" to "+33612345678", drops its first three characters to "612345678", and is
				// reassembled as "+33612345678".
				Phonenumber.PhoneNumber phoneNumberParsed = Functions.getPhoneNumberParsed(this, phoneNumber);
				EditText et_contact_phone_number = this.findViewById(R.id.et_contact_phone_number);
				if (phoneNumberParsed != null) {
					String countryCode = "+" + phoneNumberParsed.getCountryCode();
					if (phoneNumber.startsWith("00"))
						phoneNumber = phoneNumber.substring(2);
					if (!phoneNumber.startsWith("+")) {
						phoneNumber = "+" + phoneNumber;
					}
					phoneNumber = phoneNumber.substring(countryCode.length());
					phoneNumber = String.format("%s%s", countryCode, phoneNumber);
					// Setting the text fires the TextWatcher, which moves the country spinner to
					// the country of the new number.
					et_contact_phone_number.setText(phoneNumber);
				} else
					et_contact_phone_number.setText("");
				cursor.close();
			}
			else {
				// Reached when the returned contact URI yields no row.
				MessageBox.show(-1, R.string.msg_box_access_contact_denied, this);
			}
			cursor.close();
		}
	}

	/**
	 * Used both by back navigation and by the success dialog; the result intent carries only the
	 * login info.
	 */
	private void setActivityResult(int resultCode) {
		Intent intent = new Intent();
		intent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);
		setResult(resultCode, intent);
	}

	/**
	 * Finishes without setting a result, so the caller gets RESULT_CANCELED unless a result was
	 * set earlier.
	 */
	private final View.OnClickListener onClick_bt_add_service_cancel = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private final View.OnClickListener onClick_bt_add_service_confirm = new View.OnClickListener() {
		public void onClick(View v) {
			addServiceToFavorite();
		}
	};

	private final TextWatcher onTextChange_et_contact_phone_number = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// The spinner is disabled in setAvailableCountries, so this watcher is the only way
			// the selected country changes; Functions.getPhoneNumberCountryIndex picks the index
			// from the typed number.
			String phoneNumber = editable.toString();
			Spinner sp_contact_countries = (Spinner)(findViewById(R.id.sp_contact_countries));
			int index = Functions.getPhoneNumberCountryIndex(FavoriteAddServiceActivity.this, phoneNumber, sp_contact_countries);
			sp_contact_countries.setSelection(index);
		}
	};

	private final View.OnClickListener onClick_bt_add_contact_from_contact = new View.OnClickListener() {
		public void onClick(View v) {
			// Здесь проверяется разрешение, и, если оно дано, то выбирается контакт
			int permissionCheck = ContextCompat.checkSelfPermission(FavoriteAddServiceActivity.this, Manifest.permission.READ_CONTACTS);
			// Three paths: permission already granted opens the picker at once; otherwise either a
			// rationale dialog asks first, or the system request is made directly.
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				// Разрешения нет. Нужно проверить, требуется ли показать пользователю объяснение
				if (ActivityCompat.shouldShowRequestPermissionRationale(FavoriteAddServiceActivity.this, Manifest.permission.READ_CONTACTS)) {
					// Показать диалоговое окно с объяснением
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(FavoriteAddServiceActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
						}
					};
					MessageBox.show(R.string.msg_box_access_contact_title, R.string.msg_box_access_contact_msg, FavoriteAddServiceActivity.this, onClick);
					// Теперь мы можем дождаться ответа в onRequestPermissionsResult
				} else {
					// Запросить разрешение
					ActivityCompat.requestPermissions(FavoriteAddServiceActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
				}
			} else {
				// Разрешение уже есть, поэтому продолжаем работу
				pickUpContact();
			}
		}
	};

	private void pickUpContact() {
		// The picked contact comes back in onActivityResult under the CONTACT_PICKUP request code.
		ActivityManager.showContactPickupActivity(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
			// An empty grantResults array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickUpContact();
			} else {
				MessageBox.show(-1, R.string.msg_box_access_contact_denied, this);
			}
		}
	}

	private void addProductsOnUI() {
		// With nothing to offer, the screen cannot be used, so the dialog's button closes the
		// activity.
		if (serviceProducts == null || serviceProducts.length == 0) {
			MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_no_service_available, this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					dialog.dismiss();
				}
			});
			return;
		}

		LinearLayout rb_container_services = FavoriteAddServiceActivity.this.findViewById(R.id.rb_container_services);
		// Clears any earlier buttons so a repeated call does not duplicate them.
		rb_container_services.removeAllViews();
		// Makes only the first matching product start checked.
		boolean service_topup_checked = false;
		for (ServiceProduct service : serviceProducts) {
			// Only products with the international recharge id get a button; all others are left
			// off the screen.
			if (service.getId() == ServiceProduct.SERVICE_ID_RECHARGE_INTERNATIONAL) {
				View service_selection_layout = getLayoutInflater().inflate(R.layout.layout_service_selection, null);
				RadioButton rb_service = service_selection_layout.findViewById(R.id.rb_service);
				rb_service.setText(service.getLocalizedName());
				// The product id is stored as the tag so getServiceProductSelected can find this
				// button with findViewWithTag.
				rb_service.setTag(service.getId());
				rb_service.setChecked(!service_topup_checked);
				rb_container_services.addView(service_selection_layout);
				service_topup_checked = true;
			}
		}
	}

	private void loadInterfaceData() {
		showProgress(true);
		((TextView)this.findViewById(R.id.tv_favorite_name)).setText(favorite.getName());
		// The API calls run off the main thread; results are applied through runOnUiThread, with
		// the countries set before the product buttons.
		new Thread(new Runnable() {
			public void run() {
				API api;
				try {
					api = new API(loginInfo);
					serviceProducts = api.getServicesProducts();
					final Country[] countries = api.getCountries();
					runOnUiThread(new Runnable() {
						public void run() {
							setAvailableCountries(countries);
							addProductsOnUI();
						}
					});
					showProgress(false);
				} catch(Exception e) {
					e.printStackTrace();
					showProgress(false);
					// Any failure while loading shows the error message and closes the activity
					// when the dialog is dismissed.
					MessageBox.show(R.string.msg_box_title_error, e.getMessage(), FavoriteAddServiceActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							dialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	private void setAvailableCountries(Country[] countries) {
		Spinner sp_contact_countries = (Spinner)(this.findViewById(R.id.sp_contact_countries));
		SpinnerCountriesAdapter countriesArrayAdapter = new SpinnerCountriesAdapter(this, android.R.layout.simple_spinner_item, countries);
		// Disabled so the user cannot choose a country by hand; the phone number watcher drives
		// the selection.
		sp_contact_countries.setEnabled(false);
		sp_contact_countries.setAdapter(countriesArrayAdapter);
	}

	/**
	 * Walks the loaded products, looks up each one's radio button by its id tag, and returns the
	 * first checked one; products without a button are skipped, and null is returned when none is
	 * checked, nothing is loaded, or the lookup throws.
	 */
	private ServiceProduct getServiceProductSelected() {
		ServiceProduct item = null;
		if (serviceProducts == null) return null;
		try {
			LinearLayout rb_container_services = (LinearLayout)(this.findViewById(R.id.rb_container_services));
			for (ServiceProduct service : serviceProducts) {
				RadioButton rb_service = rb_container_services.findViewWithTag(service.getId());
				if (rb_service != null) {
					if (rb_service.isChecked()) {
						item = service;
						break;
					}
				}
			}
		} catch(Exception e) {
		}
		return item;
	}

	private void addServiceToFavorite() {
		// All inputs are read here on the UI thread before the worker starts, so the thread
		// touches no views.
		EditText et_contact_phone_number = this.findViewById(R.id.et_contact_phone_number);
		String contact_phone_number = et_contact_phone_number.getText().toString();
		Spinner sp_contact_countries = (Spinner)(this.findViewById(R.id.sp_contact_countries));
		final Country contactCountry = (Country)sp_contact_countries.getSelectedItem();
		final ServiceProduct serviceProductSelected = getServiceProductSelected();
		final String formattedPhone = Functions.getFormattedPhoneNumberForTopup(contactCountry, contact_phone_number);
		showProgress(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The formatted number must fit the selected country's length range; for
					// example, with a range of 9 to 12, an 8-character number throws the invalid
					// number message. A missing country fails the same check.
					if (contactCountry == null || formattedPhone.length() < contactCountry.getPhone_size_min() || formattedPhone.length() > contactCountry.getPhone_size_max())
						throw new Exception(getString(R.string.msg_box_login_invalid_phone_number_msg));
					if (serviceProductSelected == null)
						throw new Exception(getString(R.string.msg_box_no_service_available));
					API api = new API(loginInfo);
					// Sends the favorite id, the selected product id, the country id and the
					// formatted number in one call.
					api.addFavoriteService(favorite.getId(), serviceProductSelected.getId(), contactCountry.getId(), formattedPhone);
					MessageBox.show(-1, getString(R.string.msg_box_favorite_add_service_success, serviceProductSelected.getLocalizedName()), FavoriteAddServiceActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The result is set only after the user dismisses the success dialog,
							// right before the screen closes.
							setActivityResult(RESULT_OK);
							finish();
							dialog.dismiss();
						}
					});
					showProgress(false);
				} catch (Exception e) {
					e.printStackTrace();
					// The exception is mapped to an API status to choose the message: code -1
					// shows the raw message, the invalid number code shows a dedicated text, and
					// any other code wraps the message in a generic error text.
					Status status = API.getStatusFromException(e);
					showProgress(false);
					if (status.getCode() == -1)
						MessageBox.show(R.string.msg_box_title_error, e.getMessage(), FavoriteAddServiceActivity.this);
					else if (status.getCode() == HTTPManager.API_CODE_INVALID_NUMBER_FAVORITE_ADD_EDIT)
						MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_invalid_number_favorite, FavoriteAddServiceActivity.this);
					else
						MessageBox.show(R.string.msg_box_title_error, getString(R.string.msg_box_favorite_add_edit_error_unknown, e.getMessage()), FavoriteAddServiceActivity.this);
				}
			}
		}).start();
	}

	private void setDefaultUIValues() {
	}

}
