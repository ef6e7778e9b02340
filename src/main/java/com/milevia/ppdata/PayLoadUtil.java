package com.milevia.ppdata;

import com.milevia.firebase.AccountSyncService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The developer payload sent with a purchase: it names the SKU and the paying user, plus the
 * caller's extra order values, and is checked against both when the purchase comes back.
 */
public class PayLoadUtil {

    public static String payLoad(String sku, Map<String, String> extras) {
        try {
            JSONObject o = new JSONObject();
            o.put("sku", sku);
            o.put("uid", AccountSyncService.getPayUUID());
            JSONObject ext = new JSONObject();
            if (extras != null) {
                for (Map.Entry<String, String> e : extras.entrySet()) {
                    ext.put(e.getKey(), e.getValue());
                }
            }
            o.put("ext", ext);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True only when payload was made for this sku and this user; then its extra order values are
     * put into out.
     */
    public static boolean vertify(String payload, String sku, String uid, HashMap<String, String> out) {
        if (payload == null || sku == null || uid == null) {
            return false;
        }
        try {
            JSONObject o = new JSONObject(payload);
            if (!sku.equals(o.optString("sku", null)) || !uid.equals(o.optString("uid", null))) {
                return false;
            }
            JSONObject ext = o.optJSONObject("ext");
            if (ext != null && out != null) {
                Iterator<String> keys = ext.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    out.put(k, ext.optString(k));
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
