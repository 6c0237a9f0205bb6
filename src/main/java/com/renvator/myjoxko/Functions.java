package com.renvator.myjoxko;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renvator.apimyjoxko.apiobjects.Country;
import com.renvator.myjoxko.adapters.SpinnerCountriesAdapter;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Stateless static helpers. Callers must pass an Activity or Context that is still alive.
 */
public class Functions {

    // Methods
    public static String getPhoneCountryIso(Activity activity) {

        // Get the TelephonyManager from system service
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // Get the country ISO from telephony manager object
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * Joins the prefix and number with no '+'. Only the French prefix drops a trunk 0. For
     * example, ("+33", "0612345678") gives "33612345678", but ("44", "07123") gives "4407123".
     * Null arguments throw.
     */
    public static String getFormattedPhoneNumber(String prefix, String phoneNumber) {

        // Remove the '+' (if necessary) from begining of the phone prefix
        if (prefix.startsWith("+")) {
            prefix = prefix.substring(1);
        }

        // Remove the '0' (if necessary) from begining of the phone number and if we use France prefix
        if (phoneNumber.startsWith("0") && prefix.equals("33")) {
            phoneNumber = phoneNumber.substring(1);
        }

        // Return the result
        return prefix+phoneNumber;
    }

    /**
     * Builds the international number as digits only, with the country prefix. A null country
     * returns the input unchanged. The prefix has no '+', because it is compared with bare
     * country-code digits elsewhere.
     */
    public static String getFormattedPhoneNumberForTopup(Country country, String phoneNumber) {

        // Check if we have a country
        if (country == null) {
            return phoneNumber;
        }

        // Prepare the prefix
        String prefix = country.getPrefixNumber();

        // Remove the '+' (if necessary) from begining of the phone number
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.substring(1);
        }

        // Remove the "00" (if necessary) from begining of the phone number
        if (phoneNumber.startsWith("00")) {
            phoneNumber = phoneNumber.substring(2);
        }

        // Check if the phone number already begin with the prefix
        if (phoneNumber.startsWith(prefix)) {

            // The phone number already starts with the prefix
            return phoneNumber;
        } else {

            // The phone number didn't start with the prefix, so we will add it
            return prefix+phoneNumber;
        }
    }

    /**
     * Parses with a null default region, so the text must start with '+'. For example,
     * "0033612345678" and "33612345678" both become "+33612345678". Any exception, including one
     * from null input, gives null.
     */
    public static Phonenumber.PhoneNumber getPhoneNumberParsed(Context context, String formattedPhoneNumber) {

        // Prepare the result
        Phonenumber.PhoneNumber result = null;

        // Parse the phone number
        try {

            // Add the '+' if necessary at beginning (and remove the 00)
            if (formattedPhoneNumber.startsWith("00")) {
                formattedPhoneNumber = "+" + formattedPhoneNumber.substring(2);
            } else if (!formattedPhoneNumber.startsWith("+")) {
                formattedPhoneNumber = "+" + formattedPhoneNumber;
            }

            // Get the phone number country code
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(context);
            result = phoneNumberUtil.parse(formattedPhoneNumber, null);
        } catch (Exception e) {

            // Unable to parse the phone number, we return null
        }

        // Return the result
        return result;
    }

    /**
     * Returns -1 when parsing fails. For example, "33612345678" gives 33.
     */
    public static int getPhoneNumberCountryCode(Context context, String formattedPhoneNumber) {

        // Prepare result
        int result = -1;

        // Get the parsed phone number
        Phonenumber.PhoneNumber phoneNumberParsed = getPhoneNumberParsed(context, formattedPhoneNumber);

        // Check if we have a parsed phone number
        if (phoneNumberParsed == null) {

            // We didn't have a parsed phone number
            // Unable to parse the phone number, we return -1
        } else {

            // We have parsed the phone number
            result = phoneNumberParsed.getCountryCode();
        }

        // Return the result
        return result;
    }

    /**
     * Returns the spinner position of the first country whose prefix equals the parsed country
     * code. Returns 0 both when the first entry matches and when nothing matches, including when
     * parsing fails (-1). The spinner's adapter must be a SpinnerCountriesAdapter.
     */
    public static int getPhoneNumberCountryIndex(Context context, String formattedPhoneNumber, Spinner spinner) {

        // Get the country code from phone number
        String countryCode = String.valueOf(getPhoneNumberCountryCode(context, formattedPhoneNumber));

        // Get the array of countries
        SpinnerCountriesAdapter countriesAdapter = (SpinnerCountriesAdapter) spinner.getAdapter();
        Country[] countryArray = countriesAdapter.getCountries();

        // Loop through the countries to find the correct index that corresponds to the phone number country
        int index = 0;
        for (Country country : countryArray) {

            if (!countryCode.equals(country.getPrefixNumber())) {

                // Country code is not yet the one we are searching for, increment index and continue
                index++;
                continue;
            }

            // We found the country index, return it
            return index;
        }

        // We didn't find the country index, we return 0
        return 0;
    }

    /**
     * Slides the view with viewId in or out. If the layout has R.id.layout_frame_overlay, that
     * overlay fades in or out behind the view.
     */
    public static void showViewFrameLayout(final Activity activity, int viewId, boolean show) {

        View overlay = activity.findViewById(R.id.layout_frame_overlay);
        final View item = activity.findViewById(viewId);

        // Check if we have the overlay
        if (overlay != null) {

            // Make sure the item is drawn above the overlay
            item.setTranslationZ(10 + overlay.getTranslationZ());

            // We have the overlay
            if (show) {

                // Show the overlay: check if it's already visible and return if it is (amination is already running)
                if (item.getVisibility() == View.VISIBLE) {
                    return;
                }

                Animation animationAlpha = AnimationUtils.loadAnimation(activity, R.anim.alpha_0_to_100);
                overlay.startAnimation(animationAlpha);
                overlay.setVisibility(View.VISIBLE);
                // While visible, the overlay consumes every touch, so views underneath get none. A
                // tap only hides the keyboard and does not close the item.
                overlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Hide the keyboard
                        hideKeyboard(activity);

                        // Consome the event
                        v.performClick();
                        return true;
                    }
                });

            } else {

                // Hide the overlay: check if it's already hidden and return if it is (amination is already running)
                if (item.getVisibility() == View.GONE) {
                    return;
                }

                Animation animationAlpha = AnimationUtils.loadAnimation(activity, R.anim.alpha_100_to_0);
                overlay.startAnimation(animationAlpha);
                overlay.setVisibility(View.GONE);
                // Clears the listener so the hidden overlay keeps no reference to the activity.
                overlay.setOnTouchListener(null);
            }
        }

        // Check if we have to show the item
        if (show) {

            // Show the item
            Animation animationVertical = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            item.startAnimation(animationVertical);
            item.setVisibility(View.VISIBLE);
        } else {

            // Hide the keyboard
            hideKeyboard(activity);

            // Hide the item
            Animation animationVertical = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            item.startAnimation(animationVertical);
            item.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike showViewFrameLayout, this has no visibility guard, so repeated calls restart the
     * fade.
     */
    public static void showViewAnimationAlpha(Activity activity, int viewId, boolean show) {

        View item = activity.findViewById(viewId);

        // Show the animation
        item.startAnimation(show ? AnimationUtils.loadAnimation(activity, R.anim.alpha_0_to_100)
                : AnimationUtils.loadAnimation(activity, R.anim.alpha_100_to_0));

        // Check if we wan't to show or hide the item
        if (show) {

            // Display the item
            item.setVisibility(View.VISIBLE);
        } else {

            // Hide the item
            item.setVisibility(View.GONE);
        }
    }

    public static void vibrate(Activity activity) {
        try {
            // Vibration is 100 ms. Failures such as a missing VIBRATE permission are swallowed.
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(100L);
            }
        } catch(Exception ignored) {
            // Vibration is optional, errors are ignored
        }
    }

    public static void hideKeyboard(Activity activity) {

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached View is used so the call does not dereference
        // null. Its window token is null.
        if (view == null) {
            view = new View(activity);
        }

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboardOnEditText(Activity activity, int editTextId) {

        // Get the text edit
        EditText editText = activity.findViewById(editTextId);

        // Put the focus in it to get the keyboard displayed
        editText.requestFocus();

        // Show the keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showToast(Activity activity, int messageId) {

        // Display a toast from within thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showToast(Activity activity, String message) {

        // Display a toast from within thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An interrupt ends the sleep early and is only logged, so callers cannot tell that the full
     * delay did not pass.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            Log.d("MyJoxko", "sleep(): ERROR: "+e.getMessage());
        }
    }

    /**
     * Returns null for null or empty text, for unparsable text, or for an invalid pattern. Parsing
     * uses the device locale, so month and day names must be in that language.
     */
    public static Calendar getDateFromString(String dateIso, String pattern) {
        try {

            // Check if the date to parse is null/empty
            if (dateIso == null || dateIso.equals("")) {
                throw(new Exception("Date is empty"));
            }

            // Prepare the simple date format
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Objects.requireNonNull(sdf.parse(dateIso)));

            // Return the result
            return calendar;
        } catch (Exception e) {
            Log.d("MyJoxko", "getDateFromString(): ERROR: "+e.getMessage());
            return null;
        }
    }

    /**
     * Only a back-facing lens counts. Any camera-service exception makes the result false.
     */
    public static boolean isBackCameraAvailable(Activity activity) {

        // Prepare the result
        boolean result = false;

        // Check if there is a camera on device that we can use (it must be back facing to be used)
        try {

            // Prepare the camera manager
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            String backCamera = null;

            // Loop through all video cam and select back facing camera
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics cam = manager.getCameraCharacteristics(cameraId);
                Integer facing = cam.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backCamera = cameraId;
                    break;
                }
            }

            // Check if we have the back camera
            if (backCamera != null) {
                result = true;
            }
        } catch (Exception e) {
            // Nothing to do
        }

        // Return the result
        return result;
    }

    /**
     * A plain View yields a list holding just itself. A ViewGroup yields itself, then each child's
     * list in turn. Recursion depth follows the view hierarchy depth.
     */
    public static ArrayList<View> getAllChildrenViews(View v) {

        // Check if we have a child view group
        if (!(v instanceof ViewGroup)){

            // a single view
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        // Multiple views
        ArrayList<View> result = new ArrayList<>();
        result.add(v);
        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            // Get the view
            View child = viewGroup.getChildAt(i);

            // Add the children of this view
            result.addAll(getAllChildrenViews(child));
        }
        return result;
    }

}
