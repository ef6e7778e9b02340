package com.api.bb;

import java.io.Serializable;

public class BBCopyRight implements Serializable {
    public String content;
    public int type;
    public boolean onLine;

    /**
     * Codes for the type field. The values are not contiguous and help is negative, so match on
     * the named constants, not on ranges.
     */
    public static final int privacy = 0;
    public static final int copyright = 1;
    public static final int help = -1;
    public static final int vip_help = 2;
    public static final int boy_category = 4;
    public static final int girl_category = 5;
    public static final int bl_category = 6;
    public static final int mrg_config_wm = 8;
    public static final int mrg_config_diandi = 10;
    public static final int search_key_words_shenqi = 11;
    public static final int search_key_words_wm = 12;
}
