// Stands in for the Play Store's billing service (the other end of IInAppBillingService). Google
// Play is not rebuilt: this plain stand-in answers as the service does for a user who has paid
// nothing. Setup succeeds, no purchases are owned, every requested SKU is listed with a title and
// a price, and a purchase never completes (getBuyIntent answers "user canceled"). Nothing it hands
// out is signed. Only test code may make it report an owned purchase (setOwnedForTest).
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn implements IInAppBillingService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final BillingServiceStandIn INSTANCE = new BillingServiceStandIn();

    /** The listing of the app's products: sku -> {title, price}; other SKUs get their id as title. */
    private static final Map<String, String[]> LISTING = new LinkedHashMap<>();
    static {
        LISTING.put("item_remove_ad", new String[] {"去除广告", "US$1.99"});
    }
    private static final String DEFAULT_PRICE = "US$0.99";

    /** sku -> purchase data JSON of the purchases the user owns (none unless a test adds one). */
    private final Map<String, String> owned = new LinkedHashMap<>();

    /** The service the app's billing client talks to. */
    public static IInAppBillingService get() {
        return INSTANCE;
    }

    /**
     * For tests only: makes the service report an (unsigned) owned purchase of sku carrying
     * developerPayload; a null sku takes every owned purchase away again.
     */
    public static void setOwnedForTest(String sku, String developerPayload) {
        synchronized (INSTANCE) {
            if (sku == null) {
                INSTANCE.owned.clear();
                return;
            }
            try {
                JSONObject p = new JSONObject();
                p.put("orderId", "GPA.standin-" + (INSTANCE.owned.size() + 1));
                p.put("productId", sku);
                p.put("purchaseTime", System.currentTimeMillis());
                p.put("purchaseState", 0);
                p.put("developerPayload", developerPayload == null ? "" : developerPayload);
                p.put("purchaseToken", "token-" + sku);
                INSTANCE.owned.put(sku, p.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3 || packageName == null) return RESULT_BILLING_UNAVAILABLE;
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle out = new Bundle();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            out.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return out;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            String[] listed = LISTING.get(id);
            try {
                JSONObject d = new JSONObject();
                d.put("productId", id);
                d.put("type", type);
                d.put("title", listed != null ? listed[0] : id);
                d.put("price", listed != null ? listed[1] : DEFAULT_PRICE);
                details.add(d.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        // No payment screen exists here and nobody pays: the purchase ends as if the user left it.
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        return out;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String> e : owned.entrySet()) {
                skus.add(e.getKey());
                data.add(e.getValue());
                signatures.add("");
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (("token-" + e.getKey()).equals(purchaseToken)) {
                owned.remove(e.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
