package com.milevia.ppdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The product catalogue the VIP screen sells, read by Gson from a stored JSON config or built in
 * code (AppSettings).
 */
public class SKUConfigV2 {
    public static final String action_code_charge = "charge";
    public static final String action_code_vip = "vip";
    public static final String action_code_vip_super = "vip_super";
    public static final String action_code_remove_ad = "remove_ad";

    private List<SKUItemV2> skuList = new ArrayList<>();

    /** The live list: items added to it join the catalogue. */
    public List<SKUItemV2> getAllSKUList() {
        if (skuList == null) {
            skuList = new ArrayList<>();
        }
        return skuList;
    }

    /** Null when no item has this id. */
    public SKUItemV2 getSKUItemBySKU(String sku) {
        for (SKUItemV2 item : getAllSKUList()) {
            if (item != null && item.id != null && item.id.equals(sku)) {
                return item;
            }
        }
        return null;
    }

    /** The ids of the items to show, by their order. */
    public List<String> getDisplaySKUList() {
        List<SKUItemV2> items = new ArrayList<>();
        for (SKUItemV2 item : getAllSKUList()) {
            if (item != null && item.id != null) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<SKUItemV2>() {
            @Override
            public int compare(SKUItemV2 a, SKUItemV2 b) {
                return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
            }
        });
        List<String> ids = new ArrayList<>();
        for (SKUItemV2 item : items) {
            ids.add(item.id);
        }
        return ids;
    }
}
