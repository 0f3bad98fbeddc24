/*
 * Connects to Play Billing once per process and exposes one LiveData per in-app SKU, which turns
 * true once a purchase of that SKU is seen. The constructor starts the connection. A successful
 * setup queries existing purchases, and later changes arrive through onPurchasesUpdated; both
 * paths end in markOwned.
 */
package com.telvatec.taxometer.billing;

import android.app.Activity;
import android.app.Application;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;

// Tracks which in-app SKUs the account owns, through Play Billing.
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    private static BillingDataSource instance;
    /**
     * Keyed by the SKUs given to the first getInstance call. Later calls cannot add SKUs, and
     * observeSku returns null for any other key.
     */
    private final Map<String, MutableLiveData<Boolean>> owned = new HashMap<>();
    private final BillingClient client;

    private BillingDataSource(Application app, String[] inappSkus) {
        for (String sku : inappSkus) owned.put(sku, new MutableLiveData<>(false));
        client = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        client.startConnection(this);
    }

    // Subscriptions and consumables are not sold, so their SKU lists are ignored.
    public static synchronized BillingDataSource getInstance(Application app, String[] inappSkus,
            String[] subscriptionSkus, String[] autoConsumeSkus) {
        // Only the first call's arguments are used; synchronized keeps two threads from building
        // two clients.
        if (instance == null) instance = new BillingDataSource(app, inappSkus);
        return instance;
    }

    public LiveData<Boolean> observeSku(String sku) {
        return owned.get(sku);
    }

    public void startPurchase(Activity activity, String sku) {
        try {
            // The SkuDetails is built locally from a JSON object holding only the product id and
            // type, with no query to the store.
            SkuDetails details = new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\"}");
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        } catch (JSONException ignored) {
            // Not reached: the JSON is built above.
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            client.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::markOwned);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Not retried: ownership stays as last seen.
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        markOwned(result, purchases);
    }

    private void markOwned(BillingResult result, List<Purchase> purchases) {
        // A failed or cancelled result, or a null list, changes nothing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped until an update reports them as purchased.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            for (String sku : purchase.getSkus()) {
                MutableLiveData<Boolean> data = owned.get(sku);
                // postValue may be called from any thread and delivers on the main thread. Values
                // here only go from false to true, so ownership is never revoked while the
                // instance lives.
                if (data != null) data.postValue(true);
            }
        }
    }
}
