/*
 * Parses one listing entry; productId is required and throws JSONException when missing, while
 * title and price fall back to empty strings.
 */
package com.milevia.gIab;

import org.json.JSONException;
import org.json.JSONObject;

/** One product as the billing service lists it (a DETAILS_LIST entry). */
public class SkuDetails {
    /**
     * Inventory uses it as the map key, so entries with the same SKU overwrite.
     */
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
