/*
 * Part of the billing stand-in (see BillingClient): an item of the store's catalogue.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetails {

    private final String sku;
    private final String price;

    /**
     * This stub takes the SKU and price directly; the library builds SkuDetails from the store's
     * JSON.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public static class SkuDetailsResult {
        private final int responseCode;
        private final List<SkuDetails> skuDetailsList;

        SkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList) {
            this.responseCode = responseCode;
            this.skuDetailsList = skuDetailsList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<SkuDetails> getSkuDetailsList() {
            return skuDetailsList;
        }
    }
}
