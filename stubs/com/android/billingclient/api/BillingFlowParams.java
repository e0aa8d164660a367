/*
 * Part of the billing stand-in (see BillingClient): what a purchase flow is asked to buy.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {

    private String sku;

    public String getSku() {
        return sku;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
