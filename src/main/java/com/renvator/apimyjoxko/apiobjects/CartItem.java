package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

/**
 * This represent object in the cart, ready to be paid
 */
public class CartItem implements Serializable {
    String product_name;//The name of the product
    int product_id;//The product id corresponding
    int transaction_id;//The transaction id used to identified this item
    String description;//The description of item included in the cart module of this.
    double fv_selected;//The value of FV, original and not calculated by promotion or other method
    String fv_selected_format;//The value of FV, original and not calculated by promotion or other method, but completed with the currency name
    double fv_promoted;//The value of the FV after applying promotion to the cart item
    String fv_promoted_format;//The value of the FV after applying promotion to the cart item, completed with the currency name
    double price_selected;//The price of the selected FV
    double discount;//The discount applied by a promotional code
    /**
     * format_fv carries an "X_" marker that getFacialCurrency() removes.
     */
    String beneficiary_number, format_fv;//The number used to identified the item, and the format of the FV

    /**
     * @return The product name of the item
     */
    public String getProduct_name() {
        return product_name;
    }

    /**
     * @return The id of the product
     */
    public int getProduct_id() {
        return product_id;
    }

    /**
     * @return The id of this item in the cart
     */
    public int getId() {
        // Returns transaction_id, not product_id; it identifies this line of the cart.
        return transaction_id;
    }

    /**
     * @return The reference of the item (the number represented by the item)
     */
    public String getReference() {
        // The reference is the beneficiary number.
        return beneficiary_number;
    }


    /**
     * @return The value selecte of the item in the cart
     */
    public double getFacialValueSelected() {
        return fv_selected;
    }

    /**
     * @return The formatted currency link to the FV
     */
    public String getFacialCurrency() {return  format_fv.replace("X_",""); }

    /**
     * @return The value of the FV if any promotion code are applied
     */
    public double getFacialValuePromotion() {
        return fv_promoted;
    }

    /**
     * @return true if the item got a promotion code applied on the facial value
     */
    public boolean hasPromotion(){
        // A promoted value of 0 counts as no promotion. Example: selected 10 and promoted 12 gives
        // true; promoted 0 or 10 gives false. The doubles are compared exactly.
        return getFacialValuePromotion() != 0 && getFacialValueSelected() != getFacialValuePromotion();
    }

    /**
     * @return true if a discount from a promotion code has been applied to the item
     */
    public boolean hasPromotionCodeApplied(){
        // Only a strictly positive discount counts; 0 or negative is treated as no code.
        return discount > 0;
    }

    /**
     * Calculate the price of the item without any promotional code
     * @return A double corresponding to the price of the item
     */
    public double getInitialPrice(){
        // Price before the promotion-code discount; fv_promoted does not affect it.
        return price_selected;
    }

    /**
     * Calculate the final price of the item, with possible promotion factored
     * @return A double corresponding to the price of the updated item
     */
    public double getFinalPrice() {
        // Example: price_selected 20 and discount 2.5 give 17.5. Account.getTheoricalSolde() adds
        // up this value.
        return price_selected-discount;
    }
}
