package com.milevia.locale;

import java.util.Locale;

public class LocaleUtil {

    /**
     * True when the device language is Chinese in traditional script: script Hant, or, with no
     * script given, Taiwan, Hong Kong or Macau.
     */
    public static boolean isTransationChineseLan() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        // toString carries the script as "_#Hant" / "_#Hans" where the platform knows it.
        String tag = locale.toString();
        if (tag.contains("Hant") || tag.contains("Hans")) {
            return tag.contains("Hant");
        }
        String country = locale.getCountry();
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
    }
}
