/*
 * Bmob record holding SKU settings as JSON text, parsed into SKUConfigV2 when requested.
 */
package com.api.bb;

import cn.bmob.v3.BmobObject;

import com.google.gson.Gson;
import com.milevia.ppdata.SKUConfigV2;

public class SKUConfig extends BmobObject {
    int version = 1;
    public String sku_content;

    /**
     * Parses sku_content with a new Gson on each call. It returns null when parsing throws or when
     * there is no content.
     */
    public SKUConfigV2 getConSKConfig() {

        SKUConfigV2 tmpSKUConfig = null;
        try {
            Gson gson = new Gson();
            tmpSKUConfig = gson.fromJson(sku_content, SKUConfigV2.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpSKUConfig;
    }
}
