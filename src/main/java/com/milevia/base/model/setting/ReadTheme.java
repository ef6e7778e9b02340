/*
 * Keeps a fixed table of reading themes, each pairing a background colour, text and edge font
 * colours, an optional background picture and a fill mode. The static block fills the table once
 * when the class loads, and getReadTheme is the only lookup, falling back to the CLASSIC entry for
 * any name without one. Lookups return the shared instances held in the table, whose fields are
 * public and mutable, so a caller that edits one changes it for every later lookup.
 */
package com.milevia.base.model.setting;

import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReadTheme {
    /**
     * Seven entries, keyed by theme name; the synchronized wrapper serializes access, though
     * nothing adds to the map after class loading.
     */
    private static final Map<ReadThemeName, ReadTheme> themes = Collections
            .synchronizedMap(new HashMap<ReadThemeName, ReadTheme>());

    public int bgColor;

    public int textFontColor;

    public int edgeFontColor;

    public String bgPic;

    public BgFillMode bgFillMode;


    static {
        ReadTheme wps = new ReadTheme();
        wps.bgColor = -922399;
        wps.textFontColor = -12698050;
        wps.edgeFontColor = -922399;
        wps.bgPic = null;
        wps.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.CLASSIC, wps);

        wps = new ReadTheme();
        wps.bgColor = -3022379;
        wps.textFontColor = -14142677;
        wps.edgeFontColor = 13754837;
        wps.bgPic = null;
        wps.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.EYESHIELD, wps);

        wps = new ReadTheme();
        wps.bgColor = -922399;
        wps.textFontColor = -13094366;
        wps.edgeFontColor = 14473423;
        // Only CLASSICAL and PARCHMENT set a picture; every other theme leaves bgPic null, and
        // SettingInfoV1.setReadStyle copies that null as is.
        wps.bgPic = "assets://wps/ft_style_bg_classic.png";
        wps.bgFillMode = BgFillMode.tileMirror;
        themes.put(ReadThemeName.CLASSICAL, wps);

        wps = new ReadTheme();
        wps.bgColor = -922399;
        wps.textFontColor = -13094366;
        wps.edgeFontColor = -1998859075;
        wps.bgPic = "assets://wps/ft_style_bg_ypg.jpg";
        wps.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.PARCHMENT, wps);

        wps = new ReadTheme();
        wps.bgColor = -16777216;
        wps.textFontColor = -1118482;
        wps.edgeFontColor = 0;
        wps.bgPic = null;
        wps.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.NIGHT, wps);

        wps = new ReadTheme();
        wps.bgColor = -12627896;
        wps.textFontColor = -3417641;
        wps.edgeFontColor = -862249;
        wps.bgPic = null;
        wps.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.SERENE, wps);

        wps = new ReadTheme();
        wps.bgColor = -862249;
        wps.textFontColor = -11454151;
        wps.edgeFontColor = -862249;
        wps.bgPic = null;
        wps.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.GIRL, wps);
    }


    public static ReadTheme getReadTheme(ReadThemeName readstyle) {
        ReadTheme theme = themes.get(readstyle);
        // A null name or one missing from the table both make the HashMap return null, so either
        // case gets the CLASSIC theme.
        if (theme == null) {
            return themes.get(ReadThemeName.CLASSIC);
        }
        return theme;
    }


    public static enum BgFillMode {
        tile, tileMirror, fullscreen, stretch
    }

}
