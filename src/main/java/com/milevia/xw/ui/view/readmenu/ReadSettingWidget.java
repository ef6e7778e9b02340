/*
 * A popup for reader preferences: status bar visibility, screen orientation, page-turn animation
 * and volume-key paging. Each control's listener writes the choice to the app settings, flushes
 * them, and then applies it to the reading activity when that activity is still alive.
 * showAtLocation first sizes the popup for the current orientation, then loads the saved settings
 * into the controls with isInit raised, so those programmatic checks do not run the listeners'
 * save-and-apply logic.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.onedrop.reader.R;
import com.milevia.base.model.setting.ScreentOrientation;
import com.milevia.base.Tools;
import com.milevia.base.model.setting.FlipType;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;

/**
 * Uses the activityRef and context fields inherited from its popup base class.
 */
public class ReadSettingWidget extends ReadMenuBasePopupWindow {

    private CheckBox mShowSystemStatusBar;

    private RadioButton mOriLand;
    private RadioButton mOriPort;
    private RadioButton mOriSensor;

    private RadioButton mVolKeyOn;
    private RadioButton mVolKeyOff;

    /**
     * Raised only while showAtLocation syncs the controls to saved values; every listener returns
     * early while it is set, so that sync is neither saved back nor applied.
     */
    private boolean isInit = false;

    /**
     * Saves the status bar choice and forces a repaint so the page reflects it.
     */
    private CompoundButton.OnCheckedChangeListener mShowStatusBarListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isInit) {
                return;
            }

            XApp.getInstance().getAppSetting().setStatebar(isChecked);
            XApp.getInstance().getAppSetting().flush();

            XWNovelReadActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }

            if (activity != null && !activity.isFinishing()) {
                activity.repaintForcely();
            }
        }
    };

    /**
     * Maps the checked button to an orientation constant, falling back to portrait for any other
     * id, saves it, applies it to the live activity and then closes the popup.
     */
    private RadioGroup.OnCheckedChangeListener mOriChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (isInit) {
                return;
            }

            // Portrait is the default, so an unexpected id still stores a valid orientation.
            int value = ScreentOrientation.SCREEN_ORIENTATION_PORTRAIT;
            switch (checkedId) {
                case R.id.reader_setting_read_landscape:
                    value = ScreentOrientation.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case R.id.reader_setting_read_portait:
                    value = ScreentOrientation.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case R.id.reader_setting_read_sensor:
                    value = ScreentOrientation.SCREEN_ORIENTATION_SENSOR;
                    break;
            }

            XApp.getInstance().getAppSetting().setOrientation(value);
            XApp.getInstance().getAppSetting().flush();

            XWNovelReadActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
            }

            if (activity != null && !activity.isFinishing()) {
                Tools.setScreenOrientation(activity, value);
            }

            dismiss();
        }
    };

    /**
     * Maps the checked animation button to a FlipType; any other id, including the none button,
     * yields FlipType.none. The choice is saved and the page is repainted with it.
     */
    private RadioGroup.OnCheckedChangeListener mPageChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (isInit) {
                return;
            }

            FlipType flipType = FlipType.none;

            switch (checkedId) {
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_slide:
                    flipType = FlipType.slide;
                    break;
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_curl:
                    flipType = FlipType.curl;
                    break;
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_overlap:
                    flipType = FlipType.overLap;
                    break;
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_vertical:
                    flipType = FlipType.vertical;
                    break;
            }

            if (flipType != null) {
                XApp.getInstance().getAppSetting().setReadFlipType(flipType);
                XApp.getInstance().getAppSetting().flush();

                XWNovelReadActivity activity = null;
                if (activityRef != null) {
                    activity = activityRef.get();
                }

                if (activity != null && !activity.isFinishing()) {
                    activity.repaintForcely();
                }
            }
        }
    };

    /**
     * Only the open button turns volume-key paging on; any other checked id turns it off. Only the
     * setting is saved, with nothing applied to the activity.
     */
    private RadioGroup.OnCheckedChangeListener mVolKeyChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (isInit) {
                return;
            }

            boolean isOn = checkedId == R.id.reader_setting_volume_key_open;
            XApp.getInstance().getAppSetting().setFilp_volume(isOn);
            XApp.getInstance().getAppSetting().flush();
        }
    };

    /**
     * Inflates the layout with the application context and attaches each group's listener before
     * any values are loaded, which is why every listener checks isInit.
     */
    public ReadSettingWidget(XWNovelReadActivity activity) {
        super(activity);
        View mPopupWindowLayout = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.ft_reader_setting_dialog, null);
        setContentView(mPopupWindowLayout);

        mShowSystemStatusBar = (CheckBox) findView(R.id.ft_reader_show_status_bar);
        mShowSystemStatusBar.setOnCheckedChangeListener(mShowStatusBarListener);

        ((RadioGroup) findView(R.id.reader_setting_read_orientation)).setOnCheckedChangeListener(mOriChangeListener);
        mOriLand = (RadioButton) findView(R.id.reader_setting_read_landscape);
        mOriPort = (RadioButton) findView(R.id.reader_setting_read_portait);
        mOriSensor = (RadioButton) findView(R.id.reader_setting_read_sensor);

        ((RadioGroup) findView(R.id.reader_setting_dialog_middle_turnpage_animation_style)).setOnCheckedChangeListener(mPageChangeListener);
        ((RadioGroup) findView(R.id.reader_setting_volume_key)).setOnCheckedChangeListener(mVolKeyChangeListener);

        mVolKeyOn = (RadioButton) findView(R.id.reader_setting_volume_key_open);
        mVolKeyOff = (RadioButton) findView(R.id.reader_setting_volume_key_close);
    }

    /**
     * In landscape the popup takes three fifths of the screen height, with integer division done
     * first: 1080 px gives 1080 / 5 * 3 = 648. In portrait it wraps its content, and any other
     * orientation keeps the previous height. The controls are then set from the saved settings
     * before the popup is shown.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics dm = new DisplayMetrics();
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            int applyMenuHeight = screenHeight / 5 * 3;
            setHeight(applyMenuHeight);
        }else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Mutes the listeners while the saved values are pushed into the controls below.
        isInit = true;

        mShowSystemStatusBar.setChecked(XApp.getInstance().getAppSetting().isStatebar());
        int orientation = XApp.getInstance().getAppSetting().getOrientation();
        // Any saved value other than landscape or sensor checks portrait.
        if (orientation == ScreentOrientation.SCREEN_ORIENTATION_LANDSCAPE) {
            mOriLand.setChecked(true);
        } else if (orientation == ScreentOrientation.SCREEN_ORIENTATION_SENSOR) {
            mOriSensor.setChecked(true);
        } else {
            mOriPort.setChecked(true);
        }

        RadioButton alignmentOverlap = (RadioButton) findView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_overlap);
        RadioButton alignmentNone = (RadioButton) findView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_none);
        RadioButton alignmentSlip = (RadioButton) findView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_slide);
        RadioButton alignmentCurl = (RadioButton) findView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_curl);
        RadioButton alignmentVertical = (RadioButton) findView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_vertical);
        // A saved type other than slide, overlap, curl or vertical checks the none button.
        FlipType flipType = XApp.getInstance().getAppSetting().getReadFlipType();
        if (flipType == FlipType.slide) {
            alignmentSlip.setChecked(true);
        } else if (flipType == FlipType.overLap) {
            alignmentOverlap.setChecked(true);
        } else if (flipType == FlipType.curl) {
            alignmentCurl.setChecked(true);
        } else if (flipType == FlipType.vertical) {
            alignmentVertical.setChecked(true);
        } else {
            alignmentNone.setChecked(true);
        }
        if (XApp.getInstance().getAppSetting().isFilp_volume()) {
            mVolKeyOn.setChecked(true);
        } else {
            mVolKeyOff.setChecked(true);
        }

        // Lowered before showing so later user choices are saved and applied.
        isInit = false;
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Clears the inherited context; showAtLocation reads it, so the popup must not be shown after
     * this.
     */
    public void destroy() {
        context = null;
    }

}
