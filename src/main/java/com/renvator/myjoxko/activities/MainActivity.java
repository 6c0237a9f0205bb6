/*
 * Hosts the signed-in user's main screen: a toolbar and navigation drawer that swap fragments in a
 * content frame or open other activities. onCreate first starts the login activity, and the login
 * result stores a Login object, shows the home fragment and starts a background thread. That
 * thread polls the API for notifications, copies the balance into the account and refreshes the
 * drawer and sub-menu badges. Three local broadcast receivers also update the shared Login object
 * and trigger logout. loginInfo, notification and the hasExited flag are shared between the UI
 * thread, these receivers and the worker threads. Logout clears stored login data and restarts
 * this activity, which sends the user back to the login screen.
 */
package com.renvator.myjoxko.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.CartItem;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.apimyjoxko.apiobjects.Notification;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.PreferenceManager;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activitiesFragments.AccountFragment;
import com.renvator.myjoxko.activitiesFragments.HomeFragment;
import com.renvator.myjoxko.activitiesFragments.LegalInfoFragment;
import com.renvator.myjoxko.activitiesFragments.PromotionFragment;
import com.renvator.myjoxko.activitiesFragments.ServicesFragment;
import com.renvator.myjoxko.activitiesFragments.ShareFragment;
import com.renvator.myjoxko.utilities.MessageBox;

import java.util.List;

/**
 * Acts as its own drawer item listener; initUIComponents registers it on the NavigationView so
 * taps reach onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * showFragmentView compares these values by ordinal. FAVORITES has no fragment branch there;
     * the favorites drawer item opens an activity from onNavigationItemSelected instead.
     */
    public static enum MENU {HOME, ACCOUNT, SHARE, PROMOTIONS, SERVICES, LEGAL_INFO, FAVORITES}

    /**
     * Set false in setDefaultUIValues and true in onDestroy. The three receivers ignore broadcasts
     * while it is true, and the polling loop stops once it reads true.
     */
    private Boolean hasExited = false;

    /**
     * Null until the first showFragmentView call, so that first call always builds a fragment;
     * later calls with the same value change nothing.
     */
    private MENU menuCurrentSelection = null;
    /**
     * Starts as an empty Login and is replaced by the Login returned from the login activity. It
     * is passed to every fragment and launched activity, and it is read and mutated by the polling
     * thread.
     */
    private Login loginInfo;
    /**
     * Replaced by each successful poll in autoRefreshUIValues; supplies the message count,
     * promotion count and balance shown in updateUserInfoElementsOnUI.
     */
    private Notification notification;

    // Broadcast receivers
    // -------------------

    private final BroadcastReceiver apiStatusBroadcastReceiver = new BroadcastReceiver() {
        // Reacts only to the API-disconnected action and logs out without a confirmation dialog,
        // so a lost session leads straight back to login.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action, or one arriving after onDestroy set hasExited, is
            // ignored.
            if(action != null && !hasExited) {
                Log.d(API.LOG_TAG, "APIStatusReceiver: received broadcast for action: " + action);
                if(action.equals(API.BROADCAST_ACTION_API_DISCONNECTED)) {
                    logout(false);
                }
            }
        }
    };

    /**
     * Merges an updated Account sent by broadcast into loginInfo, then redraws the balance and
     * name fields that read from it.
     */
    private final BroadcastReceiver accountUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && !hasExited) {
                Log.d(API.LOG_TAG, "accountUpdatedBroadcastReceiver: received broadcast for action: " + action);
                if(action.equals(Login.BROADCAST_ACTION_LOGIN_ACCOUNT_UPDATED)) {
                    Account account = (Account) intent.getSerializableExtra(Login.INTENT_EXTRA_ACCOUNT);
                    // loginInfo must be updated before the UI refresh, because
                    // updateUserInfoElementsOnUI reads the account back from loginInfo rather than
                    // from the intent.
                    loginInfo.updateAccountInfo(account, null);
                    // updateUserInfoElementsOnUI posts its work through runOnUiThread, so it can
                    // be called from here as well as from worker threads.
                    updateUserInfoElementsOnUI();
                }
            }
        }
    };

    /**
     * Stores a new cart item array in loginInfo so the cart badge shows its length; an empty or
     * null array hides the badge.
     */
    private final BroadcastReceiver cartItemsUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && !hasExited) {
                Log.d(API.LOG_TAG, "cartItemsUpdatedBroadcastReceiver: received broadcast for action: " + action);
                if(action.equals(Login.BROADCAST_ACTION_LOGIN_CART_ITEMS_UPDATED)) {
                    CartItem[] cartItems = (CartItem[]) intent.getSerializableExtra(Login.INTENT_EXTRA_CART_ITEMS);
                    loginInfo.updateCartItemsInfo(cartItems, null);
                    updateUserInfoElementsOnUI();
                }
            }
        }
    };

    // Activity behaviours
    // ----------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init UI behaviour
        initUIComponents();

        // init UI
        initOnClickListeners();
        // Must run before the receivers are registered, because they call methods on loginInfo as
        // soon as a matching broadcast arrives.
        setDefaultUIValues();

        // The login activity's outcome is handled in onLoginActivityResult when it returns with
        // the LOGIN request code; nothing else is shown until then.
        loadInterface();

        // register broadcast receivers
        ContextCompat.registerReceiver(this, apiStatusBroadcastReceiver, new IntentFilter(API.BROADCAST_ACTION_API_DISCONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Together with the lines around it, these registrations use RECEIVER_NOT_EXPORTED, so
        // only broadcasts from within this app reach the receivers; onDestroy unregisters all
        // three.
        ContextCompat.registerReceiver(this, accountUpdatedBroadcastReceiver, new IntentFilter(Login.BROADCAST_ACTION_LOGIN_ACCOUNT_UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, cartItemsUpdatedBroadcastReceiver, new IntentFilter(Login.BROADCAST_ACTION_LOGIN_CART_ITEMS_UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * set up the toolbar and the navigation drawer
     */
    private void initUIComponents() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * initialize UI widgets click listeners
     */
    private void initOnClickListeners() {
        // bt_submenu_credit_account
        findViewById(R.id.bt_submenu_credit_account).setOnClickListener(onClick_bt_submenu_credit_account);
        // Both the credit button and its remaining-credit label share one listener, so tapping
        // either opens the credit account screen; the messaging and cart pairs below follow the
        // same pattern.
        findViewById(R.id.tv_submenu_credit_remaining).setOnClickListener(onClick_bt_submenu_credit_account);

        // bt_submenu_messaging
        findViewById(R.id.bt_submenu_messaging).setOnClickListener(onClick_bt_submenu_messaging);
        findViewById(R.id.tv_submenu_messaging_count).setOnClickListener(onClick_bt_submenu_messaging);

        // bt_submenu_cart
        findViewById(R.id.bt_submenu_cart).setOnClickListener(onClick_bt_submenu_cart);
        findViewById(R.id.tv_submenu_cart_count).setOnClickListener(onClick_bt_submenu_cart);
    }

    /**
     * set default UI components' values
     */
    private void setDefaultUIValues() {
        hasExited = false;
        // An empty Login and Notification let the receivers and the UI refresh call methods on
        // these objects before any login result has arrived.
        loginInfo = new Login();
        notification = new Notification();
    }

    /**
     * load the first interface shown to the user: the login screen
     */
    private void loadInterface(){
        ActivityManager.showLoginActivity(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(apiStatusBroadcastReceiver);
        unregisterReceiver(accountUpdatedBroadcastReceiver);
        unregisterReceiver(cartItemsUpdatedBroadcastReceiver);
        // Set after the receivers are unregistered. The polling thread checks it only at the top
        // of each loop, so it may finish one more request and sleep before it stops.
        hasExited = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard first, so it is gone whether the drawer closes or the exit dialog
        // appears.
        Functions.hideKeyboard(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does it ask whether to
        // exit. The confirm button finishes the activity and the other button just dismisses the
        // dialog.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            MessageBox.show(-1, R.string.msg_box_login_exit_msg, MainActivity.this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.this.finish();
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no options menu items.
        return true;
    }

    /**
     * start other activities and handle their result
     * @param requestCode allows to track from where we are called
     * @param resultCode  user choice value
     * @param data        user choices values
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on request codes equal to ActivityManager.ACTIVITY_RESULT ordinals. The two
        // top-up codes and the favorites code share one handler.
        if (requestCode == ActivityManager.ACTIVITY_RESULT.LOGIN.ordinal()) { // from login
            onLoginActivityResult(resultCode, data);

        } else if (requestCode == ActivityManager.ACTIVITY_RESULT.LOGIN_REGISTER_ACCOUNT.ordinal()) { // from login register account
            onLoginRegisterAccountActivityResult(resultCode, data);

        } else if(requestCode == ActivityManager.ACTIVITY_RESULT.CREDIT_ACCOUNT.ordinal()) { // from creditaccount

            onCreditAccountActivityResult(resultCode, data);


        }
        else if(requestCode == ActivityManager.ACTIVITY_RESULT.TOPUP_CONTACT_SELECTION.ordinal() || requestCode == ActivityManager.ACTIVITY_RESULT.TOPUP_PRODUCT_SELECTION.ordinal() || requestCode == ActivityManager.ACTIVITY_RESULT.FAVORITES.ordinal()) { // from topup or favorites
            onTopupActivityResult(resultCode, data);

        }

        else if(requestCode == ActivityManager.ACTIVITY_RESULT.CART.ordinal()) { // from cart
            onCartActivityResult(resultCode, data);
        }else { // from other sub-activities
            // update fragments
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // Any unmatched request code is forwarded to every fragment currently held by the
            // fragment manager, so results of activities started from fragments still reach them.
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * handle results from login activity
     */
    private void onLoginActivityResult(int resultCode, Intent data) {
        // On RESULT_OK the whole loginInfo is replaced with the Login carried in the result
        // extras, which later fragments and the polling thread will use.
        if(resultCode == Activity.RESULT_OK) {
            // at login, refresh data on user interface
            loginInfo = (Login) data.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
            // The welcome screen is shown only for a manual login. For example, an account whose
            // first name is null or "" is also sent to account registration.
            if(!data.getBooleanExtra(ActivityManager.INTENT_EXTRA_LOGIN_ACTIVITY_IS_AUTO_LOGIN, false)) {
                ActivityManager.showLoginWelcomeActivity(MainActivity.this, loginInfo);
                if (loginInfo.getAccount().getFirstname() == null || loginInfo.getAccount().getFirstname().equals("")) ActivityManager.showLoginRegisterAccount(MainActivity.this, loginInfo);
            }
            showFragmentView(MENU.HOME);
            updateUserInfoElementsOnUI();
            // Each successful login result starts one new polling thread, which runs until
            // hasExited becomes true.
            autoRefreshUIValues();
        }else{ //logout
            // Any other result code, including a cancelled login, closes this activity.
            finish();
        }
    }
    /**
     * result from credit account is captured here; nothing is done with it
     */
    private void onCreditAccountActivityResult(int resultCode, Intent data) {
    }
    /**
     * result from login account register is captured here; nothing is done with it
     */
    private void onLoginRegisterAccountActivityResult(int resultCode, Intent data) {
    }
    /**
     * result from topup is captured here; nothing is done with it
     */
    private void onTopupActivityResult(int resultCode, Intent data) {
    }
    /**
     * result from cart is captured here; on success the home view is shown
     */
    private void onCartActivityResult(int resultCode, Intent data) {
        // Only a successful cart result switches to home. If home is already the current
        // selection, showFragmentView leaves the view unchanged.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        showFragmentView(MENU.HOME);
    }



    /**
     * check the user selection in menu list and then show the fragment he is selected from the left menu
     * @param menuCurrentSelection an enumerated element for menu indicating the user choice
     */
    public void showFragmentView(MENU menuCurrentSelection) {
        boolean isRefreshFragmentView = true;

        // Same-ordinal comparison is an enum identity check. Choosing the menu already shown skips
        // the new fragment, the title change and the transaction.
        if(this.menuCurrentSelection != null && this.menuCurrentSelection.ordinal() == menuCurrentSelection.ordinal()) {
            isRefreshFragmentView = false;
        }

        if(isRefreshFragmentView) {
            // The selection is recorded before the fragment is built, so a value with no matching
            // branch below is still stored even though nothing is displayed for it.
            this.menuCurrentSelection = menuCurrentSelection;

            NavigationView nav = findViewById(R.id.nav_view);

            Fragment fragment = null;
            Bundle fragArguments = new Bundle();
            // Every fragment receives this same Bundle, holding loginInfo under the common
            // login-info key used by ActivityManager.
            fragArguments.putSerializable(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);

            if (menuCurrentSelection.ordinal() == MENU.HOME.ordinal()) {
                setTitle(R.string.menu_home);
                fragment = new HomeFragment();
                fragment.setArguments(fragArguments);
                // Checks the drawer item matching this view, so the drawer highlight follows a
                // view change even when it came from code such as the login or cart results.
                nav.getMenu().findItem(R.id.nav_home).setChecked(true);

            } else if (menuCurrentSelection.ordinal() == MENU.SHARE.ordinal()) {
                setTitle(R.string.menu_share_title);
                fragment = new ShareFragment();
                fragment.setArguments(fragArguments);
                nav.getMenu().findItem(R.id.nav_share).setChecked(true);

            } else if (menuCurrentSelection.ordinal() == MENU.ACCOUNT.ordinal()) {
                setTitle(R.string.menu_account_title);
                fragment = new AccountFragment();
                fragment.setArguments(fragArguments);
                nav.getMenu().findItem(R.id.nav_account).setChecked(true);

            } else if (menuCurrentSelection.ordinal() == MENU.LEGAL_INFO.ordinal()) {
                setTitle(R.string.title_legal_info_activity);
                fragment = new LegalInfoFragment();
                fragment.setArguments(fragArguments);
                nav.getMenu().findItem(R.id.nav_legal_infos).setChecked(true);

            } else if (menuCurrentSelection.ordinal() == MENU.SERVICES.ordinal()) {
                setTitle(R.string.title_services_frag);
                fragment = new ServicesFragment();
                fragment.setArguments(fragArguments);
                nav.getMenu().findItem(R.id.nav_services).setChecked(true);

            } else if (menuCurrentSelection.ordinal() == MENU.PROMOTIONS.ordinal()) {
                setTitle(R.string.title_promotion_frag);
                fragment = new PromotionFragment();
                fragment.setArguments(fragArguments);
                nav.getMenu().findItem(R.id.nav_promos).setChecked(true);

            }

            // show fragment view with a nice transition
            if (fragment != null) {
                // fragment stays null for a value without a branch, such as FAVORITES, and then no
                // transaction is started.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Custom animations must be set before replace to apply to it: left_to_right for
                // the entering fragment and alpha_100_to_0 for the one leaving.
                ft.setCustomAnimations(R.anim.left_to_right, R.anim.alpha_100_to_0);
                // replace removes whatever fragment occupies content_frame and adds the new one in
                // its place.
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        }
    }

    // -------------------------------------------------------------------------------//
    // ---- user selections from MENU --------------------------------------------------//
    // -------------------------------------------------------------------------------//
    /**
     * VERY IMPORTANT METHOD,
     * we check which menu item has been selected by the user
     * accordingly, we display the associated fragment view.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Six ids switch the fragment through showFragmentView, favorites and contact open
        // separate activities with loginInfo, and disconnect goes through the logout confirmation.
        if (id == R.id.nav_home) {
            showFragmentView(MENU.HOME);
        } else if (id == R.id.nav_account) {
            showFragmentView(MENU.ACCOUNT);

        } else if (id == R.id.nav_share) {
            showFragmentView(MENU.SHARE);

        } else if (id == R.id.nav_promos) {
            showFragmentView(MENU.PROMOTIONS);

        } else if (id == R.id.nav_services) {
            showFragmentView(MENU.SERVICES);

        } else if (id == R.id.nav_legal_infos) {
            showFragmentView(MENU.LEGAL_INFO);

        } else if (id == R.id.nav_favorites) {
            ActivityManager.showFavoritesActivity(this, loginInfo);

        } else if (id == R.id.nav_contact_us) {
            ActivityManager.showContactActivity(this, loginInfo);

        } else if (id == R.id.nav_disconnect) {
            logout(true);

        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // The drawer is closed for every item, including unmatched ids, and returning true lets
        // the tapped item display as selected.
        return true;
    }

    /**
     * With askForConfirmation true, only a dialog is shown, and its confirm button calls this
     * method again with false. With false, the logout itself runs on a new thread.
     */
    private void logout(boolean askForConfirmation) {
        if(askForConfirmation) {
            MessageBox.show(-1, R.string.msg_box_logout_confirm_msg, MainActivity.this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    logout(false);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        } else {
            // The progress overlay is requested before the network call, and showProgress posts to
            // the UI thread, so it also works from the worker thread below.
            showProgress(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Any exception from the API logout is swallowed, so local login data is still
                    // reset and the activity reloaded when the server cannot be reached.
                    try {
                        API api = new API(loginInfo);
                        api.logout();
                    }catch(Exception e) {
                        // ignore
                    }
                    PreferenceManager preferenceManager = new PreferenceManager(MainActivity.this);
                    // Clearing stored login info comes before the reload, so the login screen
                    // started by the new onCreate begins without saved credentials.
                    preferenceManager.resetLoginInfo();
                    showProgress(false);

                    // reload main activity
                    Intent startIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP and the standard launch mode, the running
                    // MainActivity and anything above it are finished and a fresh instance is
                    // created. Its onCreate starts the login activity again.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startIntent);
                }
            }).start();
        }
    }

    /**
     * show the "Please Wait" UI window
     * @param show boolean value
     */
    private void showProgress(final boolean show) {
        // Runs on the UI thread, so it may be called from background threads such as the logout
        // worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(MainActivity.this);

                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                final View loaderView = findViewById(R.id.layout_progress);
                // A hidden loader is made visible at zero alpha, so the fade-in starts from fully
                // transparent instead of flashing in.
                if (loaderView.getVisibility() == View.GONE) {
                    loaderView.setAlpha(0.0f);
                    loaderView.setVisibility(View.VISIBLE);
                }
                // Fades to alpha 1 or 0 over the platform short animation time. When the fade
                // ends, visibility becomes VISIBLE or GONE so a hidden overlay stops taking space.
                loaderView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loaderView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Gives other code, such as fragments holding this activity, the current Login. The setter
     * replaces the reference that later navigation and the next polling iteration will use.
     */
    public Login getloginInfo(){
        return  loginInfo;
    }
    public void setloginInfo(Login loginInfo){
        this.loginInfo = loginInfo;
    }

    // User information
    // -----------------

    /**
     * the user interface is refreshed with newly obtained data
     */
    public void updateUserInfoElementsOnUI() {
        // All view lookups and writes are posted to the UI thread, because the receivers and the
        // polling thread call this method from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // get ui elements
                // ---------------

                // sub-menu
                TextView tv_bt_submenu_cart_count = findViewById(R.id.tv_submenu_cart_count);
                TextView tv_bt_submenu_messaging_count = findViewById(R.id.tv_submenu_messaging_count);

                // hamburger menu
                NavigationView navigationView = findViewById(R.id.nav_view);
                // The promotion badge lives inside the promotions drawer item's action view, and
                // the name and phone fields live in the first drawer header view.
                TextView tv_promo_count = navigationView.getMenu().findItem(R.id.nav_promos).getActionView().findViewById(R.id.tv_promo_count);
                TextView tv_user_info_name = navigationView.getHeaderView(0).findViewById(R.id.tv_menu_user_info_name);
                TextView tv_user_info_phone = navigationView.getHeaderView(0).findViewById(R.id.tv_menu_user_info_email);

                TextView tv_bt_submenu_credit_remaining = findViewById(R.id.tv_submenu_credit_remaining);

                // update ui with data
                // -------------------

                // submenu credit remaining
                if(loginInfo != null && loginInfo.getAccount() != null) {
                    // Shows the account's human-readable balance, or "-" while no account is
                    // known, such as before the first login result.
                    tv_bt_submenu_credit_remaining.setText(loginInfo.getAccount().getSoldeHumanReadable());
                } else {
                    tv_bt_submenu_credit_remaining.setText("-");
                }

                // submenu messaging
                if(notification != null && notification.getNumberNewMessage() > 0) {
                    // The message badge appears only when the count is above zero. For example, 4
                    // new messages shows "4", and 0 hides the badge.
                    tv_bt_submenu_messaging_count.setText(String.valueOf(notification.getNumberNewMessage()));
                    tv_bt_submenu_messaging_count.setVisibility(View.VISIBLE);
                } else {
                    tv_bt_submenu_messaging_count.setVisibility(View.GONE);
                }

                // submenu cart
                if(loginInfo != null && loginInfo.getCartItems() != null && loginInfo.getCartItems().length > 0) {
                    // The cart badge shows the array length, so 3 cart items display "3"; a null
                    // or empty array hides it.
                    tv_bt_submenu_cart_count.setText(String.valueOf(loginInfo.getCartItems().length));
                    tv_bt_submenu_cart_count.setVisibility(View.VISIBLE);
                } else {
                    tv_bt_submenu_cart_count.setVisibility(View.GONE);
                }

                // hamburger menu promos
                if(notification != null && notification.getNumberPromotionActive() > 0) {
                    tv_promo_count.setText(String.valueOf(notification.getNumberPromotionActive()));
                    tv_promo_count.setVisibility(View.VISIBLE);
                } else {
                    tv_promo_count.setVisibility(View.GONE);
                }

                // account information in hamburger menu
                if(loginInfo != null && loginInfo.getAccount() != null && loginInfo.getAccount().getFirstname() != null && !loginInfo.getAccount().getFirstname().equals("")) {
                    // The full name is shown only when the first name is non-empty; otherwise the
                    // generic welcome string from resources is used.
                    tv_user_info_name.setText(loginInfo.getAccount().getFullname());
                } else{
                    tv_user_info_name.setText(getString(R.string.nav_header_welcome));
                }
                PreferenceManager preferenceManager = new PreferenceManager(MainActivity.this);
                // The phone line comes from stored preferences rather than loginInfo, prefixed
                // with "+" before the formatted prefix and number.
                tv_user_info_phone.setText(String.format("+%s", Functions.getFormattedPhoneNumber(preferenceManager.getPhoneNumberPrefix(), preferenceManager.getPhoneNumber())));
            }
        });
    }

    /**
     * auto-refresh user interface data in order to intercept when user account values
     * change, until the activity has exited.
     */
    private void autoRefreshUIValues() {
        // One iteration is a notification request, a balance copy and a UI refresh, followed by a
        // sleep. The loop ends only through hasExited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!hasExited) {
                    boolean getNotificationFailed = false;
                    try {
                        // A new API object is built each iteration from the current loginInfo, so
                        // a Login replaced through setloginInfo is used from the next iteration
                        // on.
                        API api = new API(loginInfo);
                        notification = api.getNotification();
                        // The balance from the notification is written into the account only when
                        // an account exists; otherwise only the badges change.
                        if(loginInfo.getAccount() != null) {
                            double solde = notification.getSolde();
                            loginInfo.getAccount().setSolde(solde);
                        }
                        // update user interface
                            updateUserInfoElementsOnUI();

                    }catch(Exception e) {
                        Log.d("MyJoxko", "autoRefreshUIValues(): " + e.getMessage());
                        // Any exception during the request or balance update switches this
                        // iteration to the shorter retry delay.
                        getNotificationFailed = true;
                    }

                    // then, auto-resynchronyze remaining amount every 5 seconds, or retry after 2 seconds on failure
                    if(!getNotificationFailed) {
                        // After success the next poll comes about 5000 ms later; after a failure
                        // it comes about 2000 ms later. For example, a failure at t=0 retries at
                        // about t=2 s.
                        Functions.sleep(5000);
                    }else{
                        Functions.sleep(2000);
                    }
                }
            }
        }).start();
    }


    // -----------------------  Clic Listeners  -----------------------//

    private final View.OnClickListener onClick_bt_submenu_credit_account = new View.OnClickListener() {
        // Each sub-menu listener gives long-press haptic feedback, then opens its screen with the
        // current loginInfo; the credit screen's result comes back through onActivityResult with
        // the CREDIT_ACCOUNT code.
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            ActivityManager.showCreditAccountActivity(MainActivity.this, loginInfo);
        }
    };

    private final View.OnClickListener onClick_bt_submenu_messaging = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Opens messaging with the current loginInfo; the message count badge itself is
            // refreshed only by the polling loop.
            ActivityManager.showMessagingActivity(MainActivity.this, loginInfo, null);
        }
    };

    private final View.OnClickListener onClick_bt_submenu_cart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Opens the cart with the current loginInfo; a successful cart result brings the user
            // back to the home fragment through onCartActivityResult.
            ActivityManager.showCartActivity(MainActivity.this, loginInfo);
        }
    };
}
