/*
 * Maps each purchasable product to its Play SKU string and SKU type, both in-app here, with a
 * reverse lookup from SKU to item.
 */
package com.quadetix.life.billing;

import com.android.billingclient.api.BillingClient;

public enum PurchaseItem {
    FIVE_STARS("five_stars", BillingClient.SkuType.INAPP), UNLIMITED_STARS("unlimited_stars", BillingClient.SkuType.INAPP);

    private final String sku;
    private final String skuType;

    PurchaseItem(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String sku() {
        return sku;
    }

    public String skuType() {
        return skuType;
    }

    /**
     * Scans all values in order and returns null when no SKU matches; a null argument throws
     * NullPointerException because equals is called on it.
     */
    public static PurchaseItem findBySku(String sku) {
        for (PurchaseItem item : values()) {
            if (sku.equals(item.sku)) {
                return item;
            }
        }

        return null;
    }
}
