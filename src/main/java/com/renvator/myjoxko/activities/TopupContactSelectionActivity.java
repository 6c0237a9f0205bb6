/*
 * Lets the user enter the phone number to top up for one service product. On creation it reads the
 * login info, a default country id and a product id from the launching intent. It then loads
 * countries and service products from the API on a worker thread, titles the screen with the
 * matching product and fills the country spinner. Each edit of the number reselects the spinner
 * entry that Functions matches to the text. Continue checks the formatted number's length against
 * the selected country's bounds, asks the API for operators on a worker thread, and opens product
 * selection only when at least one operator comes back. An OK result from that screen or from
 * favorites returns the refreshed login info to this screen's caller and closes this screen.
 */
package com.renvator.myjoxko.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.ServiceProduct;
import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

public class TopupContactSelectionActivity extends AppCompatActivity
{
    /**
     * Written by the loading thread and read on the UI thread for the title; null until loading
     * finds the product whose id equals serviceProductIdDefaultSelection.
     */
    private ServiceProduct serviceProduct = null;

    // DATA FROM CALLING ACTIVITY
    private int countryIdDefaultSelection;
    /**
     * Both fall back to -1 when the intent lacks the extra; an unmatched country id later resolves
     * to the first spinner entry.
     */
    private int serviceProductIdDefaultSelection;

    // COMMON INFOS
    private Login loginInfo;

    /**
     * Must run after setContentView, since every view is looked up by id.
     */
    private void initOnClickListeners()
    {
        findViewById(R.id.bt_recharge_from_favorite).setOnClickListener(onClick_bt_recharge_from_favorite);
        findViewById(R.id.bt_recharge_contact_continue).setOnClickListener(onClick_bt_recharge_contact_continue);

        ((EditText) findViewById(R.id.et_recharge_contact_phone_number)).addTextChangedListener(onTextChange_et_recharge_contact_phone_number);
    }

    private final View.OnClickListener onClick_bt_recharge_from_favorite = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ActivityManager.showFavoritesActivity(TopupContactSelectionActivity.this, loginInfo);
        }
    };

    private final TextWatcher onTextChange_et_recharge_contact_phone_number = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s)
        {
            // Runs after every edit, deletions included, so the selected country keeps following
            // the number as it is typed.
            String phone = s.toString();

            // SELECT THE COUNTRY MATCHING THE TYPED NUMBER
            Spinner sp = findViewById(R.id.sp_recharge_contact_countries);
            sp.setSelection(Functions.getPhoneNumberCountryIndex(TopupContactSelectionActivity.this, phone, sp));
        }
    };

    private final View.OnClickListener onClick_bt_recharge_contact_continue = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            topupContact();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_contact_selection);

        Intent callingIntent = getIntent();
        loginInfo = (Login) callingIntent.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        countryIdDefaultSelection = callingIntent.getIntExtra(ActivityManager.INTENT_EXTRA_COUNTRY_ID, -1);
        serviceProductIdDefaultSelection = callingIntent.getIntExtra(ActivityManager.INTENT_EXTRA_SERVICE_PRODUCT_ID, -1);

        // Views exist only after setContentView. Loading starts last because it shows the progress
        // overlay and fills the spinner asynchronously.
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();

        loadInterface();
    }

    private void initUIComponents()
    {
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null)
        {
            // SHOW BACK BTN
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
    }

    private void setDefaultUIValues()
    {

    }

    private void loadInterface()
    {
        loadInterfaceData();
    }

    @Override
    public void onBackPressed()
    {
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar up arrow goes through onBackPressed so the keyboard is hidden the same
        // way as with the back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void showProgress(boolean show)
    {
        // Posted to the UI thread because both background loaders call this. Each call also hides
        // the keyboard.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Functions.hideKeyboard(TopupContactSelectionActivity.this);
                findViewById(R.id.layout_progress).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }


    private void setActivityResult(int resultCode)
    {
        // The only extra is the login info, so the caller receives whatever session state the
        // child screens updated.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);
        setResult(resultCode, returnIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are compared with ACTIVITY_RESULT ordinals. A non-OK result from either
        // child leaves this screen open with its current loginInfo.
        if (requestCode == ActivityManager.ACTIVITY_RESULT.TOPUP_PRODUCT_SELECTION.ordinal())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                loginInfo = (Login) data.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
                setActivityResult(Activity.RESULT_OK);
                finish();
            }
        }
        else if (requestCode == ActivityManager.ACTIVITY_RESULT.FAVORITES.ordinal())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                loginInfo = (Login) data.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);

                setActivityResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void setAvailableCountries(Country[] countries)
    {
        Spinner sp = findViewById(R.id.sp_recharge_contact_countries);
        SpinnerCountriesAdapter spinnerCountriesAdapter = new SpinnerCountriesAdapter(this, android.R.layout.simple_spinner_item, countries);
        // Disabled, so the user cannot pick a country directly; the selection changes only through
        // the phone number text watcher.
        sp.setEnabled(false);
        sp.setAdapter(spinnerCountriesAdapter);
        // Math.max clamps any negative position to 0, so the first country is selected when the
        // default id has no lower position.
        sp.setSelection(Math.max(0, spinnerCountriesAdapter.getItemPosition(countryIdDefaultSelection)));
    }

    private void loadInterfaceData()
    {
        // Shown before the thread starts, so the screen is covered until loading either succeeds
        // or fails.
        this.showProgress(true);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    API api = new API(loginInfo);

                    final Country[] countries = api.getCountries();

                    ServiceProduct[] serviceProducts = api.getServicesProducts();
                    // Reset before the search, so a product left from an earlier load cannot be
                    // reused.
                    serviceProduct = null;
                    for (ServiceProduct p : serviceProducts)
                    {
                        if (p.getId() == serviceProductIdDefaultSelection)
                        {
                            serviceProduct = p;
                            break;
                        }
                    }
                    // No product with the requested id means the screen has nothing to top up. The
                    // exception's message reaches the error dialog below, which closes the screen.
                    if (serviceProduct == null)
                        throw new Exception("BUG: INVALID PRODUCT ID SUBMITED");

                    // UI Thread
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Title and spinner are set together on the UI thread from values
                            // fetched on the worker thread.
                            setTitle(serviceProduct.getLocalizedName());
                            setAvailableCountries(countries);
                        }
                    });

                    showProgress(false);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();

                    showProgress(false);

                    MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), TopupContactSelectionActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen closes once the error is acknowledged, since it cannot
                            // work without countries and a product.
                            finish();
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    private void topupContact()
    {
        EditText etPhoneNumber = findViewById(R.id.et_recharge_contact_phone_number);
        String phoneNumber = etPhoneNumber.getText().toString();

        Spinner sp = findViewById(R.id.sp_recharge_contact_countries);
        // Null when the spinner has no entries; the worker thread rejects that case before using
        // the country.
        final Country contactCountry = (Country)sp.getSelectedItem();

        final String formattedPhone = Functions.getFormattedPhoneNumberForTopup(contactCountry, phoneNumber);

        showProgress(true);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Bounds apply to the formatted number, not the raw text. For example, with
                    // min 8 and max 10, a 9-character result passes and a 7-character result is
                    // rejected with the invalid number message.
                    if (contactCountry == null || formattedPhone.length() < contactCountry.getPhone_size_min() || formattedPhone.length() > contactCountry.getPhone_size_max())
                        throw new Exception(getString(R.string.msg_box_login_invalid_phone_number_msg));

                    // The operator lookup and the next screen both receive the id of the product that
                    // the screen was opened for.
                    int serviceProductId = serviceProductIdDefaultSelection;

                    API api = new API(loginInfo);
                    TopupOperator[] topupOperators = api.getTopupOperatorsByPhoneNumberAndService(contactCountry.getId(), formattedPhone, serviceProductId);

                    // A null or empty operator list means no top-up exists for this number and
                    // product, so an error with that message is raised instead of navigating.
                    if (topupOperators != null && topupOperators.length != 0)
                    {
                        // The chosen product comes back through onActivityResult under
                        // TOPUP_PRODUCT_SELECTION, where an OK result closes this screen too.
                        ActivityManager.showTopupProductSelectionActivity(TopupContactSelectionActivity.this, loginInfo, contactCountry.getId(), formattedPhone, serviceProductId);
                    }
                    else
                        throw new Exception(getString(R.string.topup_product_selection_no_topup_item));

                    showProgress(false);
                }
                catch (final Exception ex)
                {
                    ex.printStackTrace();

                    showProgress(false);

                    // This dialog has no close handler, so the screen stays open and the user can
                    // correct the number and try again.
                    MessageBox.show(R.string.msg_box_title_error, ex.getMessage(), TopupContactSelectionActivity.this);
                }
            }
        }).start();

    }
}
