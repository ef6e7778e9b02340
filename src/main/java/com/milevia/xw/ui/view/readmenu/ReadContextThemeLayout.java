/*
 * A popup for reading appearance that switches the reading theme, steps font size and line
 * spacing, and lets the user pick custom text and background colors. Every change goes to the
 * shared setting object from XApp and is flushed. The reading activity, held weakly by the base
 * class, is then asked to restyle or repaint if it is still alive and not finishing. Theme buttons
 * carry their theme name as a string tag, which onClick turns back into a ReadThemeName; the night
 * button swaps its tag between NIGHT and NONE, so one button serves both directions. The
 * constructor must set the content view before wiring views, because findView searches only that
 * content.
 */
package com.milevia.xw.ui.view.readmenu;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onedrop.reader.R;
import com.milevia.base.model.setting.ReadTheme;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.widget.colorpicker.ColorPickerDialog;
import com.milevia.widget.colorpicker.ColorPickerDialogListener;
import com.milevia.xw.ui.widget.FontSizeButton;
import com.minelio.wr.WRRunnable;

public class ReadContextThemeLayout extends ReadMenuBasePopupWindow implements View.OnClickListener {
    private TextView mValueView;
    private FontSizeButton mBtnIncrease;
    private FontSizeButton mBtnDecrease;
    private TextView mRowPadingValueView;
    private FontSizeButton mBtnPowPaddingIncrease;
    private FontSizeButton mBtnPowPaddingDecrease;
    /**
     * Swatches showing the current text and background colors, refreshed whenever a theme or
     * picker changes them.
     */
    private View fontColorView, bgColorView;
    /**
     * Every button whose selected state tracks the current style, including the night button.
     */
    private View[] mCtrlArray;
    /**
     * Icons for the night button: the light one shows while night style is active, the night one
     * otherwise.
     */
    private Drawable mLightDrawable, mNightDrawable;
    private TextView mNightView;

    public ReadContextThemeLayout(XWNovelReadActivity context) {
        super(context);
        // Content is set first because findView returns null until the base class has a root view,
        // and initReadSettingView1 depends on it.
        setContentView(LayoutInflater.from(context.getApplicationContext()).inflate(
                R.layout.ft_read_font_setting_1, null));
        initReadSettingView1();
    }

    @Override
    public void onClick(View v) {
        // Tags are set in initReadSettingView1. While night style is active the night button is
        // tagged NONE, so tapping it then selects NONE rather than NIGHT.
        ReadThemeName style = ReadThemeName.toStyle(v.getTag().toString());
        String styleStr = style.value();
        // Only a regular theme button matching the new style is marked selected; the night button
        // never is, since its tag is always NIGHT or NONE.
        for (View btn : mCtrlArray) {
            if (styleStr.equals(btn.getTag()) && !ReadThemeName.NIGHT.value().equals(btn.getTag()) &&
                    !ReadThemeName.NONE.value().equals(btn.getTag())) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }

        // Captured before the new style is stored, so the refresh decision below can tell whether
        // night style is being left.
        boolean isLastNightStyle = ReadThemeName.isNight(XApp.getInstance().getAppSetting()
                .getReadStyle());

        XApp.getInstance().getAppSetting().setReadStyle(style);
        // The new style is persisted at once, before any repaint.
        XApp.getInstance().getAppSetting().flush();
        onShown();

        SettingInfoV1 setting = XApp.getInstance().getAppSetting();
        setting.getReadStyle();
        ReadTheme theme = ReadTheme.getReadTheme(style);
        // Swatches are repainted from the setting after the style is stored, so they show the
        // colors the setting reports for the new theme.
        fontColorView.setBackgroundColor(setting.getFontColor());
        bgColorView.setBackgroundColor(setting.getBgColor());

        // App-wide night mode follows the chosen style.
        XApp.getInstance().setNightMode(ReadThemeName.isNight(style));

        // Brings the night button's label, icon and tag in line with the new style.
        setNightViewStatus(style);

        XWNovelReadActivity activity = null;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            boolean nightStyle = ReadThemeName.isNight(style);
            // A guide refresh is requested when entering or leaving night style: night to classic
            // gives true, classic to eyeshield gives false.
            boolean refreshGuid = isLastNightStyle || nightStyle;
            activity.doChangeStyle(refreshGuid);
        }
    }

    /**
     * Delegates to the base class, which catches show failures and calls onShown only after a
     * successful show.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * In night style the button offers the light option and is tagged NONE; otherwise it offers
     * night and is tagged NIGHT. setBounds is required because setCompoundDrawables draws with the
     * drawable's current bounds rather than its intrinsic size.
     */
    private void setNightViewStatus(ReadThemeName style) {
        if (ReadThemeName.isNight(style)) {
            mNightView.setText(R.string.txt_back_light);
            mLightDrawable.setBounds(0, 0, mLightDrawable.getIntrinsicWidth(), mLightDrawable.getIntrinsicHeight());
            mNightView.setCompoundDrawables(mLightDrawable, null, null, null);
            mNightView.setTag(ReadThemeName.NONE.value());
        } else {
            mNightView.setText(R.string.txt_back_night);
            mNightDrawable.setBounds(0, 0, mNightDrawable.getIntrinsicWidth(), mNightDrawable.getIntrinsicHeight());
            mNightView.setCompoundDrawables(mNightDrawable, null, null, null);
            mNightView.setTag(ReadThemeName.NIGHT.value());
        }
    }

    /**
     * Releases only the theme button array; it does not call the base onDestroy.
     */
    public void destroy() {
        mCtrlArray = null;
    }

    /**
     * Steps the font size by direction, which the buttons set to 1 or -1, and clamps it to the
     * setting's range, with the maximum raised to at least 250. For example, a reported maximum of
     * 200 becomes 250, so size 249 plus 1 gives 250.
     */
    private void resetFontSize(int direction) {
        int curFontSize = XApp.getInstance().getAppSetting().getFontSize();
        int maxFontSize = XApp.getInstance().getAppSetting().getMaxFontSize();
        if (maxFontSize < 250) {
            maxFontSize = 250;
        }
        int minFontSize = XApp.getInstance().getAppSetting().getMinFontSize();
        // At a bound nothing is written, flushed or repainted.
        if ((direction < 0 && curFontSize == minFontSize)
                || (direction > 0 && curFontSize == maxFontSize)) {
            return;
        }
        // A stored size already outside the range is pulled back in: with minimum 12, a stored 10
        // stepped by -1 gives 9, clamped to 12.
        int newFontSize = curFontSize + direction;
        if (direction < 0) {
            if (newFontSize < minFontSize) {
                newFontSize = minFontSize;
            }
        } else if (direction > 0) {
            if (newFontSize > maxFontSize) {
                newFontSize = maxFontSize;
            }
        }
        // The label and stored value are updated and flushed before the activity repaints.
        setFontSizeText(newFontSize);
        XApp.getInstance().getAppSetting().setFontSize(newFontSize);
        XApp.getInstance().getAppSetting().flush();

        XWNovelReadActivity activity = null;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.repaintForcely();
        }
    }


    /**
     * Same stepping as resetFontSize but with fixed line spacing bounds of 20 to 500: 500 plus 1
     * returns early, 21 minus 1 gives 20, and a stored 15 minus 1 is clamped up to 20.
     */
    private void resetRowpaddingSize(int direction) {
        int curRowpaddingSize = XApp.getInstance().getAppSetting().getLineSpace();

        int minRowpadingSize = 20;
        int maxRowpadingSize = 500;
        if ((direction < 0 && curRowpaddingSize == minRowpadingSize)
                || (direction > 0 && curRowpaddingSize == maxRowpadingSize)) {
            return;
        }
        int newRowpaddingSize = curRowpaddingSize + direction;
        if (direction < 0) {
            if (newRowpaddingSize < minRowpadingSize) {
                newRowpaddingSize = minRowpadingSize;
            }
        } else if (direction > 0) {
            if (newRowpaddingSize > maxRowpadingSize) {
                newRowpaddingSize = maxRowpadingSize;
            }
        }
        setRowpaddingSizeText(newRowpaddingSize);
        XApp.getInstance().getAppSetting().setLineSpace(newRowpaddingSize);
        XApp.getInstance().getAppSetting().flush();

        XWNovelReadActivity activity = null;
        if (activityRef != null)
            activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.repaintForcely();
        }
    }

    /**
     * Shows the bare number, unlike ReadFontWidget, which adds a text prefix.
     */
    private void setFontSizeText(int newFontSize) {
        mValueView.setText("" + newFontSize);
    }

    private void setRowpaddingSizeText(int newRowpaddingSize) {
        mRowPadingValueView.setText("" + newRowpaddingSize);
    }

    /**
     * Action for a font size button. As a static nested class it holds no implicit outer
     * reference; the layout is handed to WRRunnable, and the step is skipped whenever getWRObj
     * returns null.
     */
    private static class SetFontSizeRunnable extends WRRunnable<ReadContextThemeLayout> {
        int step = 0;

        public SetFontSizeRunnable(ReadContextThemeLayout self, int step) {
            super(self);
            this.step = step;
        }

        @Override
        public void run() {
            ReadContextThemeLayout self = getWRObj();
            if (self != null)
                self.resetFontSize(step);
        }
    }

    /**
     * Same pattern for the line spacing buttons.
     */
    private static class SetRowpaddingSizeRunnable extends WRRunnable<ReadContextThemeLayout> {
        int step = 0;

        public SetRowpaddingSizeRunnable(ReadContextThemeLayout self, int step) {
            super(self);
            this.step = step;
        }

        @Override
        public void run() {
            ReadContextThemeLayout self = getWRObj();
            if (self != null)
                self.resetRowpaddingSize(step);
        }
    }

    /**
     * Wires the controls in order: color swatches and pickers, stepper buttons with their current
     * values, and theme buttons with tags. It then spaces the theme row evenly and sets the
     * initial selection and night button state.
     */
    private void initReadSettingView1() {
        fontColorView=findView(R.id.v_text_color);
        bgColorView=findView(R.id.v_bg_color);
        SettingInfoV1 setting = XApp.getInstance().getAppSetting();
        findView(R.id.v_change_bg_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is read again at click time because cancelling the picker replaces
                // the app's setting object with a backup, which would leave the one read above
                // stale.
                SettingInfoV1 setting = XApp.getInstance().getAppSetting();
                showPickerColor(true, setting.getBgColor());
            }
        });
        findView(R.id.v_change_txt_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingInfoV1 setting = XApp.getInstance().getAppSetting();
                showPickerColor(false, setting.getFontColor());
            }
        });
        fontColorView.setBackgroundColor(setting.getFontColor());
        bgColorView.setBackgroundColor(setting.getBgColor());
        mLightDrawable = context.getResources().getDrawable(
                R.drawable.ft_read_style_light_selector);
        mNightDrawable = context.getResources().getDrawable(
                R.drawable.ft_read_style_night_selector);

        mValueView = (TextView) findView(R.id.txt_font_tip);

        mBtnIncrease = (FontSizeButton) findView(R.id.txt_textsize_increase);
        mBtnDecrease = (FontSizeButton) findView(R.id.txt_textsize_decrease);
        // Each button action steps by one unit in its direction.
        mBtnIncrease.setDoAction(new SetFontSizeRunnable(this, 1));
        mBtnDecrease.setDoAction(new SetFontSizeRunnable(this, -1));

        mRowPadingValueView = (TextView) findView(R.id.txt_rowpadding_tip);
        mBtnPowPaddingIncrease = (FontSizeButton) findView(R.id.txt_rowpadding_increase);
        mBtnPowPaddingDecrease = (FontSizeButton) findView(R.id.txt_rowpadding_decrease);
        mBtnPowPaddingIncrease.setDoAction(new SetRowpaddingSizeRunnable(this, 1));
        mBtnPowPaddingDecrease.setDoAction(new SetRowpaddingSizeRunnable(this, -1));

        // Labels start from the stored values.
        setFontSizeText(XApp.getInstance().getAppSetting().getFontSize());
        setRowpaddingSizeText(XApp.getInstance().getAppSetting().getLineSpace());

        View btn = findView(R.id.btn_classic);
        // Each theme button's tag is its theme name string, which onClick reads back.
        btn.setTag(ReadThemeName.CLASSIC.value());
        btn.setOnClickListener(ReadContextThemeLayout.this);

        btn = findView(R.id.btn_eyeshield);
        btn.setTag(ReadThemeName.EYESHIELD.value());
        btn.setOnClickListener(ReadContextThemeLayout.this);

        mNightView = (TextView) findView(R.id.btn_night);
        // Starts tagged NIGHT; setNightViewStatus at the end switches it to NONE if night style is
        // already active.
        mNightView.setTag(ReadThemeName.NIGHT.value());
        mNightView.setOnClickListener(ReadContextThemeLayout.this);

        btn = findView(R.id.btn_classical);
        btn.setTag(ReadThemeName.CLASSICAL.value());
        btn.setOnClickListener(ReadContextThemeLayout.this);

        btn = findView(R.id.btn_serene);
        btn.setTag(ReadThemeName.SERENE.value());
        btn.setOnClickListener(ReadContextThemeLayout.this);

        btn = findView(R.id.btn_parchment);
        btn.setOnClickListener(ReadContextThemeLayout.this);
        btn.setTag(ReadThemeName.PARCHMENT.value());

        btn = findView(R.id.btn_girl);
        btn.setOnClickListener(ReadContextThemeLayout.this);
        btn.setTag(ReadThemeName.GIRL.value());

        // onClick and the selection loop below iterate over this array.
        mCtrlArray = new View[]{
                findView(R.id.btn_classic),
                findView(R.id.btn_eyeshield),
                findView(R.id.btn_classical),
                findView(R.id.btn_serene),
                findView(R.id.btn_parchment),
                findView(R.id.btn_girl),
                mNightView
        };

        // Spread the style buttons evenly across the screen width
        ViewGroup group1 = (ViewGroup) findView(R.id.read_style_layout);
        int parentWidth = XApp.getInstance()
                .getScreenWidth();
        int count = group1.getChildCount();
        int totalWidth = 0;
        for (int i = 0; i < count; i++) {
            View child = group1.getChildAt(i);
            // measure(0, 0) asks each child for its unconstrained natural width.
            child.measure(0, 0);
            totalWidth += child.getMeasuredWidth();
        }

        int paddingWidth = parentWidth - totalWidth;
        // The leftover width is shared among count + 1 gaps. A 1080 px screen with 4 children
        // measuring 680 in total leaves 400, so each gap is 400 / 5 = 80 px, rounded down. If the
        // children together are wider than the screen, the gap comes out negative.
        int padding = paddingWidth / (count + 1);

        for (int i = 0; i < count; i++) {
            View child = group1.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
                    .getLayoutParams();
            // A child without layout params gets wrap-content ones so the margins can still be
            // applied; the cast assumes the row is a LinearLayout.
            if (params == null) {
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

            }
            params.leftMargin = padding;
            // Every child gets the gap on its left and only the last also gets it on its right,
            // which yields count + 1 equal gaps.
            if (i != count - 1)
                params.rightMargin = 0;
            else
                params.rightMargin = padding;
            child.setLayoutParams(params);
        }

        group1 = (ViewGroup) findView(R.id.read_top_style_layout);
        // The top style row is inset by the same gap on both sides so it lines up with the spaced
        // row.
        group1.setPadding(padding, group1.getPaddingTop(), padding, group1.getPaddingBottom());

        ReadThemeName style = XApp.getInstance().getAppSetting().getReadStyle();
        // Initial selection follows the same rule as onClick.
        for (View btn1 : mCtrlArray) {
            btn1.setSelected(style.value().equals(btn1.getTag())
                    && !ReadThemeName.NIGHT.value().equals(btn1.getTag())
                    && !ReadThemeName.NONE.value().equals(btn1.getTag()));
        }

        setNightViewStatus(style);
    }

    /**
     * Snapshot of the whole setting, taken each time a picker opens and restored if the picker is
     * cancelled.
     */
    SettingInfoV1 settingBackup;

    /**
     * Opens a color picker for the background (isBg true) or the text color, starting at
     * colorValue. Picked colors are applied live without a flush; selecting flushes them, and
     * cancelling restores the snapshot.
     */
    private void showPickerColor(final boolean isBg, int colorValue) {
        settingBackup = XApp.getInstance().getAppSetting().clone();
        ColorPickerDialog.newBuilder()
                .setDialogType(0)
                .setAllowPresets(false)
                .setDialogId(DIALOG_ID)
                .setColor(colorValue)
                .setShowAlphaSlider(false)
                .setDialogTitle(isBg ? R.string.hint_choose_bg_color : R.string.hint_choose_title_color)
                .show(activityRef.get(), new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, int color) {
                // The colors were already applied by onColorPicked; this only persists them.
                XApp.getInstance().getAppSetting().flush();
            }

            @Override
            public void onDialogDismissed(int dialogId) {

            }

            @Override
            public void onDialogCancelSelected(int dialogId) {
                // The snapshot is persisted and installed as the app setting, so later reads
                // through XApp see the pre-picker values, and the swatches revert with it.
                settingBackup.flush();
                XApp.getInstance().setSettingInfo(settingBackup);
                bgColorView.setBackgroundColor(settingBackup.getBgColor());
                fontColorView.setBackgroundColor(settingBackup.getFontColor());

                XWNovelReadActivity activity = null;
                if (activityRef != null)
                    activity = activityRef.get();

                if (activity == null || activity.isFinishing() ||
                        activity == null || activity.isFinishing()) {
                    return;
                }
                // The activity reapplies the background color if it is still alive.
                activity.setThemeBgColor();
            }

            @Override
            public void onColorPicked(int color) {
                // Background: the swatch and setting take the new color, the background picture
                // path is cleared, and the activity reapplies the background.
                if (isBg) {
                    SettingInfoV1 setting1 = XApp.getInstance()
                            .getAppSetting();
                    bgColorView.setBackgroundColor(color);
                    setting1.setBgPicPath("");
                    setting1.setBgColor(color);
                    XWNovelReadActivity activity = null;
                    if (activityRef != null)
                        activity = activityRef.get();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.setThemeBgColor();
                } else {
                    // Text color: stored and shown in the swatch, then the activity repaints.
                    XApp.getInstance().getAppSetting()
                            .setFontColor(color);
                    fontColorView.setBackgroundColor(color);
                    XWNovelReadActivity activity = null;
                    if (activityRef != null)
                        activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {
                        activity.repaintForcely();
                    }

                }
            }
        });
    }
    /**
     * Identifier passed to the picker; the listener callbacks here ignore the id they receive.
     */
    private static final int DIALOG_ID = 100;
}
