/*
 * Shows the user's cart. From it the user can remove items, pick or clear a promotion code,
 * confirm the order, or go back to add products. Each network action runs on a new background
 * thread that builds an API from the Login passed in the intent. That thread posts view work back
 * with runOnUiThread, and showProgress toggles a progress overlay around it. loadInterfaceData is
 * the central refresh: it refetches items, promotions and account data into the shared fields
 * cartItems, cartPromotions and loginInfo, then rebuilds the item rows and the promotion spinner.
 * Adding products, deleting an item or confirming sets a result that carries the updated Login
 * back to the caller.
 */
package com.renvator.myjoxko.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Account;
import com.renvator.apimyjoxko.apiobjects.CartItem;
import com.renvator.apimyjoxko.apiobjects.CartPromotion;
import com.renvator.apimyjoxko.apiobjects.CartValidation;
import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.adapters.SpinnerCartPromotionsAdapter;
import com.renvator.myjoxko.utilities.MessageBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CartActivity extends AppCompatActivity {

    /**
     * Filled by loadInterfaceData from the API and null until the first load finishes, which
     * getCartItem guards against.
     */
    private CartItem[] cartItems;
    /**
     * Holds the server promotions with a placeholder of id -1 inserted at index 0, so an array
     * index equals the spinner position and position 0 means no code.
     */
    private CartPromotion[] cartPromotions;
    /**
     * Every background task builds its API from this value, and after each fetch it receives fresh
     * account and cart data before setActivityResult hands it back.
     */
    private Login loginInfo;
    /**
     * Raised before the spinner is rebuilt so that the next selection event, caused by attaching
     * the adapter and preselecting, is ignored instead of being sent to the server as a user
     * choice.
     */
    private boolean isFirstInitSpinnerPromo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // The caller must supply a Login under this key, because loadInterfaceData, every task and
        // setActivityResult use it without a null check.
        loginInfo = (Login)getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);

        // Listeners are wired before loadInterface starts the asynchronous fetch, so the spinner
        // listener is already in place when setAvailableCartPromotions runs.
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
        loadInterface();
    }

    /**
     * Initialize local UI Components
     */
    private void initUIComponents() {
        // The up arrow's press arrives in onOptionsItemSelected as android.R.id.home.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Initialize local UI Components Listeners
     */
    private void initOnClickListeners() {
        // Both add-product buttons share one listener, which returns RESULT_OK to the caller and
        // closes the screen.
        findViewById(R.id.bt_cart_add_product).setOnClickListener(onClick_bt_cart_add_product);
        findViewById(R.id.bt_cart_add_product_2).setOnClickListener(onClick_bt_cart_add_product);
        findViewById(R.id.bt_cart_confirm).setOnClickListener(onClick_bt_cart_confirm);

        ((Spinner)this.findViewById(R.id.sp_promo_codes)).setOnItemSelectedListener(OnItemSelected_sp_promo_codes);
    }

    /**
     * Set Default Values for local UI Components
     */
    private void setDefaultUIValues() {

    }

    /**
     * Load Interface Data / UI Elements Values
     */
    private void loadInterface() {
        loadInterfaceData();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the default back handling finishes the activity.
        Functions.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow behaves like back, and the call still falls through to super, whose return
        // value is passed on.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set Result Code from Activity to parent
     * @param code int : Code Result
     */
    private void setActivityResult(int code) {
        // The result always carries loginInfo, so the parent gets the account and cart data
        // refreshed on this screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS, loginInfo);
        setResult(code, returnIntent);
    }

    private void showProgress(final boolean showProgress) {
        // Called from background threads, so the visibility change is posted to the UI thread; the
        // keyboard is hidden both when the overlay is shown and when it is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(CartActivity.this);
                findViewById(R.id.layout_progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the promotion spinner from cartPromotions and preselects the first promotion marked
     * as applied to the cart. For entries [placeholder, A, B] where only B is applied, the loop
     * stops at position 2, selects it and shows B's remaining time.
     */
    private void setAvailableCartPromotions() {
        TextView tv_time_remaining;
        CartPromotion promotionApplyed = null;

        // Rearmed on every rebuild so the listener skips the event caused by the new adapter and
        // setSelection instead of reapplying or deleting a code.
        isFirstInitSpinnerPromo = true;

        Spinner sp = findViewById(R.id.sp_promo_codes);

        SpinnerCartPromotionsAdapter adapter = new SpinnerCartPromotionsAdapter(this, android.R.layout.simple_spinner_item, cartPromotions);
        sp.setAdapter(adapter);

        adapter = new SpinnerCartPromotionsAdapter(this, android.R.layout.simple_spinner_item, cartPromotions);
        sp.setAdapter(adapter);

        int position = 0;
        // Recherche de la première promotion selectionné
        for(CartPromotion cartPromotion : cartPromotions ) {
            if(cartPromotion.isApplyedToCart()) {
                promotionApplyed = cartPromotion;
                sp.setSelection(position);
                break;
            }
            position++;
        }

        tv_time_remaining = findViewById(R.id.tv_promo_code_time_remaining);

        // With no applied promotion, the spinner is reset to the placeholder at index 0 and the
        // time-remaining text is hidden.
        if(promotionApplyed == null) {
            sp.setSelection(0);
            tv_time_remaining.setVisibility(View.GONE);
        } else {
            tv_time_remaining.setText(getString(R.string.cart_promo_code_time_remaining, promotionApplyed.getRemainingTimeHumanReadable(this)));
            tv_time_remaining.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces all item rows with one inflated row per cart item and sums final prices into the
     * total, or shows the empty-cart container when the array is empty. cartItems must be
     * non-null, so this only runs after loadInterfaceData has fetched it.
     */
    private void setAvailableCartItems() {

        LinearLayout ll_container_no_cart_items = findViewById(R.id.ll_container_no_cart_item);
        LinearLayout ll_container_ui = findViewById(R.id.ll_container_ui);

        LinearLayout ll_container_cart_items = findViewById(R.id.ll_container_cart_items);
        // Cleared first because this runs again after every refresh; without it, rows from the
        // previous load would stay and the new ones would be appended below them.
        ll_container_cart_items.removeAllViews();

        if(cartItems.length == 0) {
            ll_container_ui.setVisibility(View.GONE);
            ll_container_no_cart_items.setVisibility(View.VISIBLE);
        } else {
            ll_container_ui.setVisibility(View.VISIBLE);
            ll_container_no_cart_items.setVisibility(View.GONE);

            // For items with final prices 5.00 and 12.50 the total is 17.50, shown as "17.50 €"
            // with the default locale's decimal separator.
            double total = 0;
            for (CartItem cartItem : cartItems) {
                View viewCartItem = getLayoutInflater().inflate(R.layout.layout_cart_item, null);

                TextView tv_product_type_name = viewCartItem.findViewById(R.id.tv_product_type_name);
                TextView tv_contact_reference = viewCartItem.findViewById(R.id.tv_contact_reference);
                TextView tv_product_facial_value_original = viewCartItem.findViewById(R.id.tv_product_facial_value_original);
                TextView tv_product_facial_value_final = viewCartItem.findViewById(R.id.tv_product_facial_value_final);
                TextView tv_product_initial_price = viewCartItem.findViewById(R.id.tv_product_initial_price);
                TextView tv_product_final_price = viewCartItem.findViewById(R.id.tv_product_final_price);
                Button bt_product_delete_cart_item = viewCartItem.findViewById(R.id.bt_product_delete);

                total += cartItem.getFinalPrice();

                tv_product_type_name.setText(cartItem.getProduct_name());
                tv_contact_reference.setText(cartItem.getReference());

                // A product promotion shows the selected face value struck through, followed by
                // the promotional face value in the success colour.
                if(cartItem.hasPromotion()){
                    tv_product_facial_value_original.setVisibility(View.VISIBLE);
                    tv_product_facial_value_original.setPaintFlags(tv_product_facial_value_original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tv_product_facial_value_original.setText(String.format(Locale.getDefault(), "%.2f %s", cartItem.getFacialValueSelected(), cartItem.getFacialCurrency()));
                    tv_product_facial_value_final.setText(String.format(Locale.getDefault(), "%.2f %s", cartItem.getFacialValuePromotion(), cartItem.getFacialCurrency()));
                    tv_product_facial_value_final.setTextColor(ContextCompat.getColor(this, R.color.colorSuccess));
                } else {
                    tv_product_facial_value_original.setVisibility(View.GONE);
                    tv_product_facial_value_final.setText(String.format(Locale.getDefault(), "%.2f %s", cartItem.getFacialValueSelected(), cartItem.getFacialCurrency()));
                }

                // Checked separately from the product promotion: an applied cart promotion code
                // changes the price paid, so the initial price is struck through and the final
                // price highlighted.
                if(cartItem.hasPromotionCodeApplied()) {
                    tv_product_initial_price.setVisibility(View.VISIBLE);
                    tv_product_initial_price.setPaintFlags(tv_product_facial_value_original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tv_product_initial_price.setText(String.format(Locale.getDefault(), "%.2f €", cartItem.getInitialPrice()));
                    tv_product_final_price.setText(String.format(Locale.getDefault(), "%.2f €", cartItem.getFinalPrice()));
                    tv_product_final_price.setTextColor(ContextCompat.getColor(this, R.color.colorSuccess));
                } else {
                    tv_product_initial_price.setVisibility(View.GONE);
                    tv_product_final_price.setText(String.format(Locale.getDefault(), "%.2f €", cartItem.getFinalPrice()));
                }

                // The item id is stored as the button tag so the single shared delete listener
                // knows which item to remove.
                bt_product_delete_cart_item.setTag(cartItem.getId());
                bt_product_delete_cart_item.setOnClickListener(onClick_bt_product_delete);

                ll_container_cart_items.addView(viewCartItem);
            }

            TextView tv_cart_total = findViewById(R.id.tv_cart_total);
            TextView tv_account_solde = findViewById(R.id.tv_account_solde);
            tv_cart_total.setText(String.format(Locale.getDefault(), "%.2f €", total));
            tv_account_solde.setText(String.format(Locale.getDefault(), "%.2f €", loginInfo.getAccount().getTheoricalSolde(cartItems)));
        }
    }

    /**
     * Linear search over the last loaded items; returns null when none are loaded yet or no id
     * matches, and deleteCartItem turns that into an error.
     */
    private CartItem getCartItem(int cartItemId) {
        if(cartItems == null)return null;
        for(CartItem cartItem : cartItems) {
            if(cartItem.getId() == cartItemId)return cartItem;
        }
        return null;
    }


    /*
        Listeners

     */

    private final View.OnClickListener onClick_bt_cart_add_product = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returning RESULT_OK with loginInfo and finishing hands control back to the previous
            // screen, where products are added.
            setActivityResult(RESULT_OK);
            CartActivity.this.finish();
        }
    };

    private final View.OnClickListener onClick_bt_cart_confirm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the positive choice calls confirmCart; the other choice just dismisses the
            // dialog.
            MessageBox.show(
                    -1,
                    R.string.msg_box_cart_confirm_validation,
                    CartActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmCart();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }
    };

    private final View.OnClickListener onClick_bt_product_delete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the id autoboxed by setTag and is unboxed here; the final copy is
            // captured by the dialog callback.
            final int cartItemId = (int)v.getTag();

            MessageBox.show(
                    -1,
                    R.string.msg_box_cart_delete_item_confirmation,
                    CartActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog is dismissed first, then the deletion starts its own
                            // thread and progress overlay.
                            deleteCartItem(cartItemId);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }
    };

    private final AdapterView.OnItemSelectedListener OnItemSelected_sp_promo_codes = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Exactly one event is swallowed after each rebuild, so only a later choice by the
            // user reaches the server.
            if(isFirstInitSpinnerPromo) {
                isFirstInitSpinnerPromo = false;
                return;
            }

            // The position indexes cartPromotions directly because the adapter was built from the
            // same array. Id -1 is the placeholder, so choosing it removes any applied code.
            CartPromotion promo = cartPromotions[position];
            if(promo.getId() == -1) {
                deletePromotionCodeFromCart();
            } else {
                applyPromotionCodeToCart(promo);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /*
        Tasks

     */

    private void loadInterfaceData() {
        // Serves as the central refresh, used at start and after every change. It fetches items,
        // promotions and account data on a background thread, then rebuilds the views on the main
        // thread; any failure shows the message and closes the screen.
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    API api = new API(loginInfo);
                    cartItems = api.getCartItems();
                    cartPromotions = api.getCartPromotions();

                    // The placeholder is put at index 0 so the spinner always offers a
                    // no-selection entry, even when the server returns no promotions.
                    CartPromotion noSelectionPromotion = new CartPromotion(-1, getString(R.string.cart_promo_no_selection));
                    List<CartPromotion> promotions = new ArrayList<>(Arrays.asList(cartPromotions));
                    promotions.add(0, noSelectionPromotion);
                    cartPromotions = promotions.toArray(new CartPromotion[0]);

                    Account accountData = api.getAccount();
                    // loginInfo also takes the fresh account and cart data, so a later
                    // setActivityResult returns up-to-date values.
                    loginInfo.updateAccountInfo(accountData, getApplicationContext());
                    loginInfo.updateCartItemsInfo(cartItems, getApplicationContext());

                    // Views may only be touched on the UI thread; the item rows are drawn before
                    // the spinner.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAvailableCartItems();
                            setAvailableCartPromotions();
                        }
                    });

                    // Posted to the UI thread after the rebuild runnable, so the overlay
                    // disappears only once the rows and spinner are in place.
                    showProgress(false);
                } catch(Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    // The error dialog's button finishes the activity, because the screen has
                    // nothing to show without a successful load.
                    MessageBox.show(
                            R.string.msg_box_title_error,
                            e.getMessage(),
                            CartActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CartActivity.this.finish();
                                    dialog.dismiss();
                                }
                            }
                    );
                }
            }
        }).start();
    }

    /**
     * Confirms the cart and refreshes loginInfo with the resulting items and account. It then
     * shows a thank-you message with the total and balance from the validation; the message's
     * button returns RESULT_OK and finishes.
     */
    private void confirmCart() {
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    API api = new API(loginInfo);
                    CartValidation cartValidation = api.confirmCart();

                    // This local variable shadows the field, so only loginInfo receives these
                    // items and the displayed rows stay as they are.
                    CartItem[] cartItems = api.getCartItems();
                    Account accountData = api.getAccount();
                    loginInfo.updateAccountInfo(accountData, getApplicationContext());
                    loginInfo.updateCartItemsInfo(cartItems, getApplicationContext());

                    showProgress(false);
                    MessageBox.show(
                        -1,
                        getString(R.string.msg_box_cart_thank_you, cartValidation.getTotal(), cartValidation.getSolde()),
                        CartActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setActivityResult(RESULT_OK);
                                CartActivity.this.finish();
                            }
                        }
                    );
                } catch(Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    // On failure, the dialog's button also closes the screen.
                    MessageBox.show(
                            R.string.msg_box_title_error,
                            e.getMessage(),
                            CartActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CartActivity.this.finish();
                                    dialog.dismiss();
                                }
                            }
                    );
                }
            }
        }).start();
    }

    /**
     * Removes one item by id. It looks the item up among the loaded items, deletes it on the
     * server and updates loginInfo, then sets RESULT_OK and reloads the screen after the user
     * acknowledges.
     */
    private void deleteCartItem(final int cartItemId) {
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CartItem cartItem = getCartItem(cartItemId);

                    // An unknown id becomes an exception, so it goes through the same error dialog
                    // as server failures.
                    if(cartItem == null)throw new Exception(getString(R.string.msg_box_topup_product_not_found));

                    API api = new API(loginInfo);
                    api.deleteCartItem(cartItem.getId());

                    Account accountData = api.getAccount();
                    loginInfo.updateAccountInfo(accountData, getApplicationContext());
                    loginInfo.updateCartItemsInfo(api.getCartItems(), getApplicationContext());

                    showProgress(false);

                    MessageBox.show(
                        -1,
                        R.string.msg_box_cart_delete_item_done,
                        CartActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setActivityResult(RESULT_OK);
                                // loadInterfaceData starts its own thread and progress overlay, so
                                // it can be called directly from this dialog callback.
                                loadInterfaceData();
                            }
                        }
                    );
                } catch(Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    // Unlike a load failure, this error leaves the screen open.
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), CartActivity.this);
                }
            }
        }).start();
    }

    /**
     * Removes the cart's promotion code, then reuses loadInterfaceData to refetch prices and
     * rebuild the spinner; that refresh hides the progress overlay on success.
     */
    private void deletePromotionCodeFromCart() {
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    API api = new API(loginInfo);
                    api.deleteCartPromotionCode();
                    // Starts the refresh on another thread, while this worker thread ends.
                    loadInterfaceData();
                } catch(Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), CartActivity.this);
                }
            }
        }).start();
    }

    /**
     * Same flow as deletePromotionCodeFromCart, but sends the chosen promotion's reference code to
     * apply it.
     */
    private void applyPromotionCodeToCart(final CartPromotion cartPromotion) {
        showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    API api = new API(loginInfo);
                    api.applyCartPromotionCode(cartPromotion.getReferenceCode());
                    loadInterfaceData();
                } catch(Exception e) {
                    e.printStackTrace();
                    showProgress(false);
                    MessageBox.show(R.string.msg_box_title_error, e.getMessage(), CartActivity.this);
                }
            }
        }).start();
    }
}
