/*
 * Holds the reader's settings as one serializable object: font size and style, colours, spacing,
 * margin, brightness, flip mode, orientation, sleep time and update bookkeeping. getDefault builds
 * an instance and runs loadDefault, which sizes margin, fonts and line spacing from the app's
 * screen width and dimension resources, then applies the CLASSIC theme. setReadStyle is the path
 * by which a theme's colours, picture and fill mode reach the instance's fields, and flush hands
 * the whole object to AppSettings for saving. clone gives a field-by-field copy, independent of
 * the original because every field is a primitive, String or enum.
 */
package com.milevia.base.model.setting;

import android.graphics.Color;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import java.io.Serializable;

public class SettingInfoV1 implements Serializable, Cloneable {

    //字体大小
    private int fontSize = 30;

    //字体样式
    private int fontStyle = 0;
    //字体样式路径
    private String fontStylePath = "";
    //字体颜色
    private int fontColor = Color.DKGRAY;

    /**
     * Public, and also reachable through its chained getter and setter; setReadStyle overwrites it
     * from the chosen theme.
     */
    public int edgeFontColor = 0;
    //行间距

    private int lineSpace = 25;
    //边距
    private int margin = 0;
    //默认字体颜色
    private int defaultFontColor = Color.DKGRAY;
    //默认背景颜色
    private int defaultBgColor = Color.WHITE;
    //默认选中字体颜色
    private int defaultSelectFontColor = Color.WHITE;
    //默认选中背景颜色
    private int defaultSelectBgColor = Color.DKGRAY;
    //默认背景图
    private String defaultBgPic = "";

    //默认阅读主题
    private int defaultTheme = 0;
    //默认屏幕亮度
    private int defaultScreenlight = 30;

    //是否全屏
    private boolean statebar = false;
    //是否开启音量键切换
    private boolean filp_volume = false;

    //当前屏幕亮度
    private int screenlight = 30;
    private boolean isKeepScreenOn = true;
    //缓存章节数
    private int cachingChapterNum = 3;
    //记录推荐次数
    private int tellFriendNum = 0;
    //记录上次提示升级时间
    private String lastUpdateTime = "";

    /**
     * Shared by two accessor pairs: isForceUpdate/setForceUpdate and
     * getIsFockUpdate/setIsFockUpdate read and write this same field.
     */
    private boolean isForceUpdate = false;

    private String lastUpdateInfo = "";

    private String lastUpdateVersion = "";

    private String versionName;
    private String oldVersionName = "";
    private int verCode;
    private int oldVerCode;

    public int getMaxFontSize() {
        return maxFontSize;
    }

    public int getMinFontSize() {
        return minFontSize;
    }

    /**
     * Both stay 0 until loadDefault reads them from dimension resources, so an instance made with
     * new and never loaded reports 0 for both bounds.
     */
    private int maxFontSize = 0;

    private int minFontSize = 0;

    public int getEdgeFontColor() {
        return edgeFontColor;
    }

    /**
     * Returns this so calls can be chained; setForceUpdate, setOldVerCode, setVerCode,
     * setReadFlipType, setOrientation and setSleepTime do likewise, while the other setters return
     * void.
     */
    public SettingInfoV1 setEdgeFontColor(int edgeFontColor) {
        this.edgeFontColor = edgeFontColor;
        return this;
    }

    public boolean isForceUpdate() {
        return isForceUpdate;
    }


    public SettingInfoV1 setForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
        return this;
    }

    public int getCachingChapterNum() {
        return cachingChapterNum;
    }

    public void setCachingChapterNum(int cachingChapterNum) {
        this.cachingChapterNum = cachingChapterNum;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontStylePath() {
        return fontStylePath;
    }

    public void setFontStylePath(String fontStylePath) {
        this.fontStylePath = fontStylePath;
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * Stored as given; minFontSize and maxFontSize are only exposed to callers, not applied here.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isFontBold() {
        return fontBold;
    }

    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }

    private boolean fontBold = false;

    public boolean isFontUnderLine() {
        return fontUnderLine;
    }

    public void setFontUnderLine(boolean fontUnderLine) {
        this.fontUnderLine = fontUnderLine;
    }

    private boolean fontUnderLine = false;

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getSelectFontColor() {
        return selectFontColor;
    }

    public void setSelectFontColor(int selectFontColor) {
        this.selectFontColor = selectFontColor;
    }

    public int getSelectBgColor() {
        return selectBgColor;
    }

    public void setSelectBgColor(int selectBgColor) {
        this.selectBgColor = selectBgColor;
    }

    public String getBgPicPath() {
        return bgPicPath;
    }

    public void setBgPicPath(String bgPicPath) {
        this.bgPicPath = bgPicPath;
    }

    /**
     * Initial values only: setReadStyle copies the chosen theme over bgColor and the other
     * theme-driven fields.
     */
    private int bgColor = Color.WHITE;

    private int selectFontColor = Color.WHITE;

    private int selectBgColor = Color.DKGRAY;

    /**
     * Starts empty, but setReadStyle copies the theme's bgPic, which is null for all themes but
     * CLASSICAL and PARCHMENT, so readers of this field may see null or an asset path.
     */
    private String bgPicPath = "";

    /**
     * Has no setter; only setReadStyle changes it, copying from the chosen theme.
     */
    private ReadTheme.BgFillMode bgFillMode = ReadTheme.BgFillMode.stretch;

    public ReadTheme.BgFillMode getBgFillMode() {
        return this.bgFillMode;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }


    public boolean isStatebar() {
        return statebar;
    }

    public void setStatebar(boolean statebar) {
        this.statebar = statebar;
    }

    public boolean isFilp_volume() {
        return filp_volume;
    }

    public void setFilp_volume(boolean filp_volume) {
        this.filp_volume = filp_volume;
    }


    public int getScreenlight() {
        return screenlight;
    }

    public void setScreenlight(int screenlight) {
        this.screenlight = screenlight;
    }


    public String getVersionName() {
        return versionName;
    }
    public String getOldVersionName(){return oldVersionName;}

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setOldVersionName(String oldVersionName) {
        this.oldVersionName = oldVersionName;
    }

    public int getTellFriendNum() {
        return tellFriendNum;
    }

    public void setTellFriendNum(int tellFriendNum) {
        this.tellFriendNum = tellFriendNum;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean getIsFockUpdate() {
        return isForceUpdate;
    }

    public void setIsFockUpdate(boolean isFockUpdate) {
        this.isForceUpdate = isFockUpdate;
    }

    public String getLastUpdateInfo() {
        return lastUpdateInfo;
    }

    public void setLastUpdateInfo(String lastUpdateInfo) {
        this.lastUpdateInfo = lastUpdateInfo;
    }

    public String getLastUpdateVersion() {
        return lastUpdateVersion;
    }

    public void setLastUpdateVersion(String lastUpdateVersion) {
        this.lastUpdateVersion = lastUpdateVersion;
    }

    public int getDefaultFontColor() {
        return defaultFontColor;
    }

    public void setDefaultFontColor(int defaultFontColor) {
        this.defaultFontColor = defaultFontColor;
    }

    public int getDefaultBgColor() {
        return defaultBgColor;
    }

    public void setDefaultBgColor(int defaultBgColor) {
        this.defaultBgColor = defaultBgColor;
    }

    public int getDefaultSelectFontColor() {
        return defaultSelectFontColor;
    }

    public void setDefaultSelectFontColor(int defaultSelectFontColor) {
        this.defaultSelectFontColor = defaultSelectFontColor;
    }

    public int getDefaultSelectBgColor() {
        return defaultSelectBgColor;
    }

    public void setDefaultSelectBgColor(int defaultSelectBgColor) {
        this.defaultSelectBgColor = defaultSelectBgColor;
    }

    public String getDefaultBgPic() {
        return defaultBgPic;
    }

    public void setDefaultBgPic(String defaultBgPic) {
        this.defaultBgPic = defaultBgPic;
    }

    public int getDefaultTheme() {
        return defaultTheme;
    }

    public void setDefaultTheme(int defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    public boolean isKeepScreenOn() {
        return isKeepScreenOn;
    }

    public void setKeepScreenOn(boolean isKeepScreenOn) {
        this.isKeepScreenOn = isKeepScreenOn;
    }

    public int getDefaultScreenlight() {
        return defaultScreenlight;
    }

    public void setDefaultScreenlight(int defaultScreenlight) {
        this.defaultScreenlight = defaultScreenlight;
    }

    //上次提示桌面图标时间
    private String lastShowDeskDialogTime = "";

    public void setLastShowDeskDialogTime(String lastShowDeskDialogTime) {
        this.lastShowDeskDialogTime = lastShowDeskDialogTime;
    }


    public int getChapterTipBookNameFontSize() {
        return chapterTipBookNameFontSize;
    }

    public int getChapterTipChapternameFontSize() {
        return chapterTipChapternameFontSize;
    }

    /**
     * Pixel sizes read from dimension resources by loadDefault; 0 until it runs.
     */
    private int chapterTipBookNameFontSize;
    private int chapterTipChapternameFontSize;

    public String getLastShowDeskDialogTime() {
        return lastShowDeskDialogTime;
    }

    public int getOldVerCode() {
        return oldVerCode;
    }

    public SettingInfoV1 setOldVerCode(int oldVerCode) {
        this.oldVerCode = oldVerCode;
        return this;
    }

    public int getVerCode() {
        return verCode;
    }

    public SettingInfoV1 setVerCode(int verCode) {
        this.verCode = verCode;
        return this;
    }

    /**
     * Needs the XApp instance to be available, since loadDefault reads the screen width and
     * resources from it.
     */
    public static SettingInfoV1 getDefault() {
        SettingInfoV1 result = new SettingInfoV1();
        result.loadDefault();
        return result;
    }

    public void loadDefault() {
        // Three percent of screen width, truncated and capped at 50: a 1080-wide screen gives
        // 32.4, so 32, while a 2000-wide screen gives 60, cut to 50.
        this.margin = (int) (XApp.getInstance().getScreenWidth() * 0.03f);
        if (margin > 50) {
            margin = 50;
        }
        this.chapterTipBookNameFontSize=XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_title_textsize);
        this.chapterTipChapternameFontSize=XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_chapter_name_textsize);

        // Replaces the field's initial 30 and is the base for lineSpace below, so it has to be
        // read first.
        this.fontSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_default);
        this.maxFontSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_max);
        this.minFontSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_min);
        // A quarter more than the font size, kept within 16 to 120: fontSize 40 gives 50; fontSize
        // 10 gives 12.5, truncated to 12 and raised to 16; fontSize 100 gives 125, cut to 120.
        this.lineSpace = (int) (this.fontSize * 1.25f);
        if (lineSpace > 120) {
            lineSpace = 120;
        } else if (lineSpace < 16) {
            lineSpace = 16;
        }
        // Resetting the style before the call below makes loadDefault apply CLASSIC whatever style
        // the instance held; setReadStyle then copies that theme's colours, picture and fill mode
        // into the fields.
        this.mReadStyle = ReadThemeName.CLASSIC;
        this.mReadFlipType = FlipType.none;
        this.setReadStyle(this.getReadStyle());
    }

    /**
     * These initial values match what loadDefault sets, so a new instance and a loaded one agree
     * on flip type and style.
     */
    private FlipType mReadFlipType = FlipType.none;
    private ReadThemeName mReadStyle = ReadThemeName.CLASSIC;

    public ReadThemeName getReadStyle() {
        return this.mReadStyle;
    }

    /**
     * Records the style, then copies the theme over bgColor, fontColor, edgeFontColor, bgPicPath
     * and bgFillMode, discarding colours set earlier through their own setters.
     */
    public void setReadStyle(ReadThemeName style) {
        if (!this.mReadStyle.equals(style)) {
            this.mReadStyle = style;
        }

        // A style with no table entry still gets colours, those of CLASSIC, while mReadStyle keeps
        // the style as given.
        ReadTheme theme = ReadTheme.getReadTheme(style);
        this.bgColor = theme.bgColor;
        this.fontColor = theme.textFontColor;
        this.edgeFontColor = theme.edgeFontColor;
        this.bgPicPath = theme.bgPic;
        this.bgFillMode = theme.bgFillMode;

    }

    /**
     * Saving is handed whole to AppSettings; the setters here only change the object in memory.
     */
    public void flush() {
        AppSettings.getInstance().saveSettingInfo(this);
    }

    public FlipType getReadFlipType() {
        return mReadFlipType;
    }

    public SettingInfoV1 setReadFlipType(FlipType mReadFlipType) {
        this.mReadFlipType = mReadFlipType;
        return this;
    }

    /**
     * Holds one of the ScreentOrientation codes; setOrientation stores any int as given.
     */
    private int orientation = ScreentOrientation.SCREEN_ORIENTATION_PORTRAIT;

    public int getOrientation() {
        return this.orientation;
    }

    public SettingInfoV1 setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    /**
     * The value is stored as given, in milliseconds. The default, Integer.MAX_VALUE, is the
     * never-sleep choice.
     */
    public SettingInfoV1 setSleepTime(int millis) {
        this.sleepTime = millis;
        return this;
    }

    public int getSleepTime() {
        return this.sleepTime;
    }

    private int sleepTime = Integer.MAX_VALUE;

    @Override
    public SettingInfoV1 clone() {
        SettingInfoV1 settings = null;
        try {
            // Object.clone copies every field; since all are primitives, Strings or enums, the
            // copy shares no mutable state with the original.
            settings = (SettingInfoV1) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println("Cloning not allowed.");
            // Object.clone does not throw here because the class implements Cloneable, so this
            // branch, which would return the object itself rather than a copy, is not taken.
            settings = this;
        }
        return settings;
    }

}
