/*
 * Part of the billing stand-in (see BillingClient): receives the SKU details that were asked for.
 */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result);
}
