// Stand-in for Play Billing Purchase (not served here): one owned SKU, always purchased.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String sku;

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    Purchase(String sku) {
        this.sku = sku;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(List.of(sku));
    }

    public int getPurchaseState() {
        // Always PURCHASED here; the real one can also report PENDING.
        return PurchaseState.PURCHASED;
    }
}
