/*
 * Parses one purchase JSON into immutable fields; productId is required, and its absence throws
 * JSONException, while orderId, developerPayload and purchaseToken fall back to empty strings.
 */
package com.milevia.gIab;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned or just bought item, read from the service's purchase data JSON. */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * itemType comes from the caller, not the JSON; IabHelper passes ITEM_TYPE_INAPP.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // An empty token makes consume fail with CLIENT_MISSING_TOKEN.
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }
}
