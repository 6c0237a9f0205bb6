/*
 * Runs a services screen whose one wired action loads the international-recharge product and then
 * lets the user pick a country and see its topup operators. A button starts loadInterfaceData,
 * which fetches countries and service products on a worker thread, finds the product by id, and on
 * the UI thread stores it in serviceProductSelected, fills the country spinner and shows the
 * details form. Each country selection starts a second worker load of operators for that country
 * and the stored product, and rebuilds the operator rows. The continue button passes the product
 * id and the selected country id to the contact selection screen. Worker threads touch views only
 * through runOnUiThread, and posted updates are dropped once the view is gone.
 */
package com.renvator.myjoxko.activitiesFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.apimyjoxko.apiobjects.ServiceProduct;
import com.renvator.apimyjoxko.apiobjects.TopupOperator;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activities.MainActivity;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

public class ServicesFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onViewCreated and used for UI-thread posting, resources and login info, so it must be
     * assigned before showProgress or any load runs.
     */
    private MainActivity activity;


//Constructor
    // -----------------------------------------------------------------------------------

    public ServicesFragment() {}


//Methods
    // -----------------------------------------------------------------------------------

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the host is a MainActivity; the cast throws otherwise. It comes first because
        // every later step reads this field.
        this.activity = (MainActivity)getActivity();
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
        loadInterface();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_content_services, container, false);
    }

    private void initOnClickListeners() {
        // requireView works here because onCreateView has already returned the inflated layout.
        requireView().findViewById(R.id.bt_service_details_close).setOnClickListener(this.onClick_bt_service_details_close);
        requireView().findViewById(R.id.bt_topup_phone_service).setOnClickListener(this.onClick_bt_topup_phone_service);
        requireView().findViewById(R.id.bt_recharge_international).setOnClickListener(this.onClick_bt_recharge_international);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no options menu requested, the menu callbacks below are not invoked for this
        // fragment.
        this.setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows or hides the progress UI.
     *
     * @param show whether to show the progress UI, or interface
     */
    private void showProgress(final boolean show) {
        // Posted to the UI thread so worker threads can call this directly, as both loaders do.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getView() == null) return; // The screen was left meanwhile.
                Functions.hideKeyboard(activity);
                int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
                final View loaderView = requireView().findViewById(R.id.layout_progress);
                // A hidden loader is first made visible at alpha 0 so showing it fades in instead
                // of appearing at full opacity.
                if (loaderView.getVisibility() == View.GONE) {
                    loaderView.setAlpha(0f);
                    loaderView.setVisibility(View.VISIBLE);
                }
                // show=true fades to alpha 1 and ends VISIBLE; show=false fades to 0 and ends
                // GONE, so a hidden loader no longer blocks touches.
                loaderView.animate().setDuration(shortAnimTime).alpha(show ? 1f : 0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loaderView.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                        });
            }
        });
    }

    private void initUIComponents() {

    }

    private void setDefaultUIValues() {
    }

    private void loadInterface() {

    }

    /**
     * Must run on the UI thread; loadInterfaceData calls it from a runOnUiThread block. Each
     * spinner choice triggers an operator load for that country.
     */
    private void setAvailableCountries(final Country[] countries) {
        final Spinner spCountries = requireView().findViewById(R.id.sp_countries);

        // Initialization and filling of the spinner
        final SpinnerCountriesAdapter adapter = new SpinnerCountriesAdapter(activity, android.R.layout.simple_spinner_item, countries);
        spCountries.setAdapter(adapter);

        // On country choice
        spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> spinner, View view, int index, long id) {
                // The Country comes from the adapter, so the same instances are later compared by
                // reference in the stale-result check.
                final Country countrySelected = adapter.getItem(index);
                loadAvailableTopupOperatorsForCountry(countrySelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Select the first country
        spCountries.setSelection(0);
    }

    /**
     * Rebuilds the operator rows on the UI thread. Null means no country: the list is left empty
     * with no placeholder. An empty array gives a single "no operator" row. In both cases the
     * continue button is disabled.
     */
    private void setAvailableTopupOperatorsForCountry(final TopupOperator[] topupOperators) {
        final LinearLayout llContainer = requireView().findViewById(R.id.ll_container_services);
        final Button bTopup = requireView().findViewById(R.id.bt_topup_phone_service);

        // If there is no country selected, clear the list and disable the "Continue" button
        llContainer.removeAllViews();
        if(topupOperators == null) {
            bTopup.setEnabled(false);
            // Lowered alpha is the visible cue for the disabled state, restored to 1 when
            // operators exist.
            bTopup.setAlpha(0.4f);
            return;
        }

        // For each topup operator..
        for(TopupOperator topupOperator : topupOperators) {
            final View layoutLine = getLayoutInflater().inflate(R.layout.layout_topup_operator, null);
            final ImageView ivLogo = layoutLine.findViewById(R.id.iv_operator_photo);
            final TextView tvName = layoutLine.findViewById(R.id.tv_operator_name);

            // Logo
            Bitmap operatorLogo = topupOperator.getPhoto();
            // A real logo is shown untinted; the fallback icon is tinted with the accent colour
            // using MULTIPLY.
            if(operatorLogo != null) {
                ivLogo.setImageBitmap(operatorLogo);
                ivLogo.setColorFilter(null);
            }
            else {
                ivLogo.setImageResource(R.drawable.ic_international_topups);
                ivLogo.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            }

            // Name
            tvName.setText(topupOperator.getName());
            llContainer.addView(layoutLine);
        }

        // If the container is still empty..
        if(llContainer.getChildCount() == 0) {
            final View layoutLine = getLayoutInflater().inflate(R.layout.layout_topup_operator, null);
            final ImageView ivLogo = layoutLine.findViewById(R.id.iv_operator_photo);
            final TextView tvName = layoutLine.findViewById(R.id.tv_operator_name);

            // We hide the logo, and show a "No operator" message
            ivLogo.setVisibility(View.GONE);
            tvName.setText(R.string.msg_box_country_no_topup_operator);
            llContainer.addView(layoutLine);

            // Disable the "Continue" button
            bTopup.setEnabled(false);
            bTopup.setAlpha(0.4f);
        }

        // It is possible to click on the button
        else {
            bTopup.setEnabled(true);
            bTopup.setAlpha(1f);
        }
    }

    // The service product currently shown in the details form
    private ServiceProduct serviceProductSelected = null;

    /**
     * Showing reads serviceProductSelected, so it must be set first. Hiding leaves the field as it
     * was.
     */
    private void showServiceDetailsForm(final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tvServiceName = requireView().findViewById(R.id.tv_service_name);
                if(show)
                    tvServiceName.setText(serviceProductSelected.getLocalizedName());
                Functions.showViewFrameLayout(requireActivity(), R.id.service_form_details, show);
            }
        });
    }

//Thread and tasks methods
    // -----------------------------------------------------------------------------------

    private void loadAvailableTopupOperatorsForCountry(final Country country) {
        // No network call is made for a null country; the list is just cleared and the button
        // disabled.
        if(country == null) {
            setAvailableTopupOperatorsForCountry(null);
            return;
        }

        // We load the available topup operators..
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get the available topup operators in the given country
                    API api = new API(activity.getloginInfo());
                    // Runs on the worker thread and reads serviceProductSelected, which
                    // loadInterfaceData set on the UI thread before the spinner selection that
                    // starts this load.
                    final TopupOperator[] topupOperators = api.getTopupOperatorsByCountryAndService(country.getId(), serviceProductSelected.getId());

                    // Show the available topup operators for the given country
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dropped if the screen was left, or another country picked, meanwhile.
                            if(getView() == null || ((Spinner)getView().findViewById(R.id.sp_countries)).getSelectedItem() != country) return;
                            setAvailableTopupOperatorsForCountry(topupOperators);
                        }
                    });

                    // We hide the loading
                    showProgress(false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), activity);
                }
            }
        }).start();
    }

//Click actions methods and listeners
    // -----------------------------------------------------------------------------------

    // Close the service details form
    private final View.OnClickListener onClick_bt_service_details_close = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Only the form is hidden; the stored product and the spinner contents stay as they
            // were.
            showServiceDetailsForm(false);
        }
    };

    /**
     * Fetches countries and all service products off the UI thread, then picks the product whose
     * id matches.
     */
    private void loadInterfaceData(final int serviceProductId) {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Load the available countries
                    API api = new API(activity.getloginInfo());
                    final Country[] countries = api.getCountries();

                    // Find the requested service product in the list of the offered ones
                    ServiceProduct serviceProductFound = null;
                    ServiceProduct[] serviceProducts = api.getServicesProducts();
                    // Linear search by id; the first match wins, so later duplicates are ignored.
                    for(ServiceProduct serviceProduct : serviceProducts) {
                        if(serviceProduct.getId() == serviceProductId) {
                            serviceProductFound = serviceProduct;
                            break;
                        }
                    }

                    // The service product has not been found in the list of available service products
                    if(serviceProductFound == null)
                        throw new Exception(getString(R.string.msg_box_topup_product_not_found));

                    // Show the available countries, for the product found here (set on the UI
                    // thread, so another load in flight can't clear it before the form reads it)
                    final ServiceProduct serviceProduct = serviceProductFound;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getView() == null) return; // The screen was left meanwhile.
                            // Stored before setAvailableCountries so the operator load started by
                            // the spinner's first selection sees this product.
                            serviceProductSelected = serviceProduct;
                            setAvailableCountries(countries);
                            showServiceDetailsForm(true);
                        }
                    });

                    // We hide the loading
                    showProgress(false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), activity);
                }
            }
        }).start();
    }

    // Send to the contact selection for the topup
    private final View.OnClickListener onClick_bt_topup_phone_service = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sending to a contact selection activity
            if(serviceProductSelected == null) {
                MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_topup_product_not_found, activity);
                return;
            }
            Spinner spCountries = requireView().findViewById(R.id.sp_countries);
            // The spinner's adapter holds Country objects, so the selected item casts directly.
            Country country = (Country)spCountries.getSelectedItem();
            ActivityManager.showTopupContactSelectionActivity(activity, activity.getloginInfo(), serviceProductSelected.getId(), country.getId());
        }
    };

    // Send to international topups
    private final View.OnClickListener onClick_bt_recharge_international = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Always loads the fixed international-recharge product id, which leads to the country
            // and operator form.
            loadInterfaceData(ServiceProduct.SERVICE_ID_RECHARGE_INTERNATIONAL);
        }
    };

    @Override
    public void onClick(View v) {

    }
}
