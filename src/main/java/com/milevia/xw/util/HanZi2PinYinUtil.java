package com.milevia.xw.util;

import net.sourceforge.pinyin4j.PinyinHelper;

public class HanZi2PinYinUtil {

    /**
     * The first pinyin letter of each Chinese character, other characters kept as they are: for
     * example "斗破苍穹2" gives "dpcq2". Null gives "".
     */
    public static String getPinYinHeadChar(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
                sb.append(pinyin[0].charAt(0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
