/*
 * Names the reader color themes, each paired with the string stored for it. toStyle turns a stored
 * string back into a theme by exact, case-sensitive match, and the isNight helpers compare against
 * the night theme's string.
 */
package com.milevia.xw.ui.view.readmenu;

public enum ReadThemeName {
    NONE("None"),
    CLASSIC("Classic"),
    PARCHMENT("Parchment"),
    CLASSICAL("Classical"),
    SERENE("Serene"),
    XUAN("XuanZhi"),
    GIRL("Girl"),
    WOOD("Wood"),
    EYESHIELD("Eyeshield"),
    NIGHT("Night"),
    USER3rd("USER3rd");

    private String mValue = null;

    private ReadThemeName(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Returns NONE for unknown input; a null value matches no literal, since equals is called on
     * the literal, and so also yields NONE.
     */
    public static ReadThemeName toStyle(String value) {
        ReadThemeName themeName = NONE;

        if ("Classic".equals(value)) {
            themeName = CLASSIC;
        } else if ("Parchment".equals(value)) {
            themeName = PARCHMENT;
        } else if ("Classical".equals(value)) {
            themeName = CLASSICAL;
        } else if ("Serene".equals(value)) {
            themeName = SERENE;
        } else if ("XuanZhi".equals(value)) {
            themeName = XUAN;
        } else if ("Girl".equals(value)) {
            themeName = GIRL;
        } else if ("Wood".equals(value)) {
            themeName = WOOD;
        } else if ("Eyeshield".equals(value)) {
            themeName = EYESHIELD;
        } else if ("Night".equals(value)) {
            themeName = NIGHT;
        } else if ("USER3rd".equals(value)) {
            themeName = USER3rd;
        }

        return themeName;
    }

    /**
     * Throws on a null theme because value() is called on it; the String overload accepts null and
     * returns false.
     */
    public static boolean isNight(ReadThemeName theme) {
        return "Night".equals(theme.value());
    }

    public static boolean isNight(String theme) {
        return "Night".equals(theme);
    }
}
