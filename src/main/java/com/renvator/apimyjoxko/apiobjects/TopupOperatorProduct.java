package com.renvator.apimyjoxko.apiobjects;

import java.io.Serializable;

/**
 * Object which holds all information about an top-up operator product.
 */
public class TopupOperatorProduct implements Serializable {
    int id;
    int product_type_id;
    TopupOperatorProductType product_types;
    String name;
    String description;

    String min_price;
    String max_price;

    String min_fv_format;
    String max_fv_format;

    String min_fv_format_with_bonus;
    String max_fv_format_with_bonus;

    /**
     * Verifies if a promotion is available with this product.
     * @return does the product have a promotion?
     */
    public boolean hasPromotion() {
        // A promotion exists only when a bonus value is present, is not the text "null", and
        // differs from the plain face value. max_fv_format must not be null once the first two
        // checks pass.
        return this.max_fv_format_with_bonus != null && !this.max_fv_format_with_bonus.equals("null") && !this.max_fv_format.equals(this.max_fv_format_with_bonus);
    }

    /**
     * Calculates if there are enough funds to buy this product.
     * @param account the account the funds are checked for.
     * @param cartItems the cart items which are also part of the global cart content.
     * @return is the funds amount available for buying this product.
     */
    public boolean isSuffisantSolde(Account account, CartItem[] cartItems) {
        double minPrice = getMinPriceEuro();
        double maxPrice = getMaxPriceEuro();
        double totalPrice = 0;

        for (CartItem cartItem : cartItems) {
            totalPrice += cartItem.getFinalPrice();
        }
        // Balance left after everything already in the cart.
        double balanceRemaining = account.getSolde() - totalPrice;

        // The remaining balance must cover both the min and the max price, so a custom product
        // needs its upper bound available.
        return (balanceRemaining >= minPrice && balanceRemaining >= maxPrice);
    }

    /**
     * Gets the minimum price of this product.
     * @return the minimum price of this product.
     */
    public double getMinPriceEuro() {
        // Takes the text before the first space and turns a comma into a dot, so "12,50 EUR" gives
        // 12.5. Text that is still not a number throws NumberFormatException.
        return Double.parseDouble(this.min_price.split(" ")[0].replace(",", ".").trim());
    }

    /**
     * Gets the maximum price of this product.
     * @return the maximum price of this product.
     */
    public double getMaxPriceEuro() {
        return Double.parseDouble(this.max_price.split(" ")[0].replace(",", ".").trim());
    }

    /**
     * Detects if this product represents a custom top-up "product". This type of product allows the customer to input the "price paid".
     * @return true if this is a custom product.
     */
    public boolean isCustomProduct() {
        // Compared as raw text, not as numbers, so any difference in formatting counts as a custom
        // product.
        return !this.min_price.equals(this.max_price);
    }

    /**
     * Get the ID of this product.
     * @return the ID of this product.
     */
    public int getId() {
        return id;
    }

    /**
     * returns the price of this product.
     * @see getMinPriceEuro().
     * @return the maximum price of this product.
     */
    public String getPrice() {
        // Returns the raw max price text. For fixed products it equals the min price.
        return this.max_price;
    }

    /**
     * Checks if the product has a description.
     * @return true if the product has a description.
     */
    public boolean hasDescription() {
        return !getDescription().equals("");
    }

    /**
     * Gets the product description.
     * @return the product description.
     */
    public String getDescription() {
        // A null description reads as empty, so hasDescription does not throw when no description
        // is set.
        return description == null ? "" : description;
    }

    /**
     * Gets the maximum face value in the original currency.
     * @return the face value in the original currency.
     */
    public String getFacialValue() {
        return this.max_fv_format;
    }

    /**
     * Gets the maximum face value (with possible bonus) in the original currency.
     * @return the face value (with possible bonus) in the original currency.
     */
    public String getFacialValuePromotion() {
        return this.max_fv_format_with_bonus;
    }

    public TopupOperatorProductType getProductType() {
        return this.product_types;
    }
}
