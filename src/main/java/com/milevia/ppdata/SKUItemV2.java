package com.milevia.ppdata;

/**
 * One product of the catalogue. action is one of SKUConfigV2's action codes; arg1 + arg2 is the
 * amount it grants (diamonds for a charge, days for a VIP term).
 */
public class SKUItemV2 {
    public String id;
    public String action;
    public String desc;
    public int order;
    public int arg1;
    public int arg2;

    /** The ad removal item, as the diamonds exchange grants it. */
    public static SKUItemV2 newRemoveAD() {
        SKUItemV2 item = new SKUItemV2();
        item.id = "item_remove_ad";
        item.action = SKUConfigV2.action_code_remove_ad;
        item.desc = "永久性清除广告";
        item.order = 0;
        return item;
    }
}
