// Stand-in for Play Billing SkuDetails (not served here): checks the JSON as the real constructor does.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Nothing parsed is kept here, unlike the real class.
        new JSONObject(jsonSkuDetails);
    }
}
