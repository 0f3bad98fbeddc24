// Stand-in for Play Billing BillingFlowParams (not served here): the stand-in store never sells, so the SKU is dropped.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            // The SKU details are ignored here; the real builder keeps them for the flow.
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
