/*
 * Part of the billing stand-in (see BillingClient): what a purchase flow is asked to buy. The
 * stand-in's flow sells nothing, so it keeps none of it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {

    public static final class Builder {

        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
