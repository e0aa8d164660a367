/*
 * Stand-in for the store's billing library and its billing service, which can't be had here: only
 * the members that the app calls. It answers unpaid: the connection succeeds, SKU details come from
 * the small catalogue below, a launched purchase ends as USER_CANCELED, and queryPurchases finds no
 * purchase unless a test's own call to setTestPurchases puts one there.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** The in-app items that the stand-in's store sells, by SKU, with placeholder prices. */
    private static final Map<String, String> CATALOGUE = new HashMap<>();

    static {
        CATALOGUE.put("five_stars", "$0.99");
        CATALOGUE.put("unlimited_stars", "$1.99");
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the purchases that queryPurchases reports from now on. */
    public static void setTestPurchases(Purchase... purchases) {
        testPurchases.clear();
        testPurchases.addAll(Arrays.asList(purchases));
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skuList) {
            if (SkuType.INAPP.equals(skuType) && CATALOGUE.containsKey(sku)) {
                details.add(new SkuDetails(sku, CATALOGUE.get(sku)));
            }
        }
        responseListener.onSkuDetailsResponse(new SkuDetails.SkuDetailsResult(BillingResponse.OK, details));
    }

    /** Nobody pays here: the flow ends at once as cancelled by the user. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : testPurchases) {
            if (SkuType.INAPP.equals(skuType) && CATALOGUE.containsKey(purchase.getSku())) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
