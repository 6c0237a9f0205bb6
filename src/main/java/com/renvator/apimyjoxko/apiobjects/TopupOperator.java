package com.renvator.apimyjoxko.apiobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Object which holds all informations on an topup operator available through the API.
 */
public class TopupOperator implements Serializable {
    int id;
    String generic_name;
    String name;
    String description;

    String logo;
    ServiceProduct services;
    int service_id;
    TopupOperatorProduct[] products;

    /**
     * Gets the photo of the topup operator.
     * @return the photo of the topup operator.
     */
    public Bitmap getPhoto() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // logo holds Base64 image bytes. Invalid Base64 ends in the catch and gives null, and
            // decodeByteArray returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(this.logo, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the ID of the topup operator.
     * @return the ID of the topup operator.
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the name of the topup operator.
     * @return the name of the topup operator.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets all the available products of the given product type, sorted by maximum price.
     * @param code the code name of the product type.
     * @return the products object.
     */
    public TopupOperatorProduct[] getAllProducts(String code) {
        // products must not be null. A product with no type, or with price text that cannot be
        // parsed, makes this throw.
        List<TopupOperatorProduct> allTopUpProducts = new ArrayList();

        for (TopupOperatorProduct product : this.products) {
            // The type is matched by name, case-sensitive.
            if (product.getProductType().getName().equals(code)) {
                allTopUpProducts.add(product);
            }
        }

        // Sorted ascending by parsed max price. List.sort needs Android API 24 or higher.
        allTopUpProducts.sort(new Comparator<TopupOperatorProduct>() {
            @Override
            public int compare(TopupOperatorProduct o1, TopupOperatorProduct o2) {
                return Double.compare(o1.getMaxPriceEuro(), o2.getMaxPriceEuro());
            }
        });

        return allTopUpProducts.toArray(new TopupOperatorProduct[0]);
    }

    /**
     * Gets all the available "standard" products.
     * These products have a fixed top-up fee. The customer is forced to choose a value between the available ones.
     * @param code the code name of the product type.
     * @return the products object.
     */
    public TopupOperatorProduct[] getSingleProducts(String code) {
        List<TopupOperatorProduct> singleProducts = new ArrayList();

        for (TopupOperatorProduct product : this.products) {
            // Custom products, whose min price text differs from the max, are left out, so only
            // fixed-price products remain.
            if (product.getProductType().getName().equals(code) && !product.isCustomProduct()) {
                singleProducts.add(product);
            }
        }

        singleProducts.sort(new Comparator<TopupOperatorProduct>() {
            @Override
            public int compare(TopupOperatorProduct o1, TopupOperatorProduct o2) {
                return Double.compare(o1.getMaxPriceEuro(), o2.getMaxPriceEuro());
            }
        });
        return singleProducts.toArray(new TopupOperatorProduct[0]);
    }

    /**
     * Checks if the "custom" product is available.
     * @see TopupOperatorProduct.
     * @return is the "custom" product available.
     */
    public boolean isCustomProductAvailable() {
        return getCustomProduct() != null;
    }

    /**
     * Gets the "custom" product.
     * @see TopupOperatorProduct.
     * @return if found, the "custom" product. Else, returns null.
     */
    public TopupOperatorProduct getCustomProduct() {
        // Returns the first custom product in array order; any later ones are ignored.
        for (TopupOperatorProduct product : this.products) {
            if (product.isCustomProduct()) {
                return product;
            }
        }

        return null;
    }

    /**
     * Gets all the available product types available among all the products of this topup operator.
     * @return the product types of all available products.
     */
    public TopupOperatorProductType[] getAllProductTypes() {
        List<TopupOperatorProductType> result = new ArrayList<>();
        for (TopupOperatorProduct product : this.products) {
            TopupOperatorProductType productType = product.getProductType();
            boolean exists = false;
            // Deduplicates by type id, keeping the first object seen and the order of first
            // appearance. The cost grows with products times distinct types.
            for(TopupOperatorProductType existingProductType : result) {
                if(existingProductType.getId() == productType.getId()) {
                    exists = true;
                    break;
                }
            }

            if(!exists) {
                result.add(productType);
            }
        }

        return result.toArray(new TopupOperatorProductType[0]);
    }
}
