/*
 * Shows a popup for screen brightness and screen timeout while reading. A seek bar and a
 * use-system checkbox write a brightness of 0 to 100, or -1 for the system value, to the app
 * setting and apply it to the activity. A radio group stores a sleep time and hands it to
 * SystemSleepUtils. showAtLocation sizes the popup for the orientation and loads the widgets from
 * the settings under the isInit flag, so loading triggers no writes.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.onedrop.reader.R;
import com.milevia.base.ReadSettingUtil;
import com.milevia.base.Tools;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.SystemSleepUtils;

public class ReadBrightnessWidget extends ReadMenuBasePopupWindow {
	private SeekBar mLightSeekBar;
	private CheckBox mSysLightCb;
	private RadioButton mKeepOn1;
	private RadioButton mKeepOn5;
	private RadioButton mKeepOn10;
	private RadioButton mKeepOnAlways;
	// Suppresses the listeners while the widgets are being populated from settings
	private boolean isInit = false;
	/**
	 * Checking the box stores -1, which showAtLocation reads as system brightness, and applies
	 * automatic brightness. Unchecking stores and applies the seek bar's current progress. The
	 * setting only changes when the activity is available, but flush runs either way.
	 */
	private CompoundButton.OnCheckedChangeListener mUseSysLightListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			if (!isInit) {
				XWNovelReadActivity activity = activityRef != null ? activityRef.get() : null;
				if (activity != null && !activity.isFinishing()) {
					if (b) {
						XApp.getInstance().getAppSetting().setScreenlight(-1);
						Tools.setBrightnessAuto(activity);
					} else {
						XApp.getInstance().getAppSetting().setScreenlight(mLightSeekBar.getProgress());
						Tools.setBrightness(activity, mLightSeekBar.getProgress());
					}
				}
				XApp.getInstance().getAppSetting().flush();
			}

		}
	};

    public ReadBrightnessWidget(XWNovelReadActivity activity){
	   super(activity);
	   setContentView(LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.ft_read_menu_brightness,null));
        mLightSeekBar = (SeekBar) this.findView(R.id.ft_reader_light_seekbar);
        mLightSeekBar.setOnSeekBarChangeListener(mBrightnessChangeListener);
        mSysLightCb = (CheckBox) this.findView(R.id.read_use_system_default);
        mSysLightCb.setOnCheckedChangeListener(mUseSysLightListener);
        RadioGroup group = (RadioGroup) findView(R.id.reader_setting_dialog_middle_screen_protect);
        group.setOnCheckedChangeListener(mKeepOnChangeListener);
        mKeepOn1 = (RadioButton) this.findView(R.id.reader_setting_dialog_middle_screen_protect_1_min);
        mKeepOn5 = (RadioButton) this.findView(R.id.reader_setting_dialog_middle_screen_protect_5_min);
        mKeepOn10 = (RadioButton) this.findView(R.id.reader_setting_dialog_middle_screen_protect_10_min);
        mKeepOnAlways = (RadioButton) this.findView(R.id.reader_setting_dialog_middle_screen_protect_none);
    }

	private RadioGroup.OnCheckedChangeListener mKeepOnChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (!isInit) {
				// -1 marks an id outside the four buttons, in which case nothing is saved or
				// applied.
				int time = -1;
				switch (checkedId) {
					case R.id.reader_setting_dialog_middle_screen_protect_1_min:
						time = ReadSettingUtil.SLEEP_TIME_1;
						break;
					case R.id.reader_setting_dialog_middle_screen_protect_5_min:
						time = ReadSettingUtil.SLEEP_TIME_5;
						break;
					case R.id.reader_setting_dialog_middle_screen_protect_10_min:
						time = ReadSettingUtil.SLEEP_TIME_10;
						break;
					case R.id.reader_setting_dialog_middle_screen_protect_none:
						time = ReadSettingUtil.SLEEP_TIME_NONE;
						break;
					default:
						time = -1;
						break;
				}
				if (time != -1) {
					XApp.getInstance().getAppSetting().setSleepTime(time);
					XApp.getInstance().getAppSetting().flush();
					// Applied after the new sleep time has been set and flushed.
					SystemSleepUtils.setSystemSleepTime(context);
				}
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mBrightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			// Only user drags are handled; the setProgress call in showAtLocation arrives with
			// fromUser false and writes nothing.
			if (b) {
				XApp.getInstance().getAppSetting().setScreenlight(i);
				XApp.getInstance().getAppSetting().flush();
				// A manual brightness turns system brightness off. If the box was checked, this
				// fires mUseSysLightListener, which stores and applies the same progress again.
				mSysLightCb.setChecked(false);
				XWNovelReadActivity activity = activityRef != null ? activityRef.get() : null;
				Tools.setBrightness(activity, mLightSeekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // In landscape the height is three fifths of the screen height, divided first: 1080 pixels
        // gives 1080/5 = 216, times 3 = 648. Portrait wraps the content, and any other orientation
        // keeps the previous height.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics metrics = new DisplayMetrics();
            setHeight((context.getResources().getDisplayMetrics().heightPixels/5)*3);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
		isInit = true;
		mSysLightCb.setChecked(XApp.getInstance().getAppSetting().getScreenlight() < 0);
		mLightSeekBar.setMax(100);
		// A negative stored value, meaning system brightness, shows the bar at 30 out of 100.
		mLightSeekBar.setProgress(XApp.getInstance().getAppSetting().getScreenlight() < 0 ? 30 : XApp.getInstance().getAppSetting().getScreenlight());
		// SLEEP_TIME_3 and SLEEP_TIME_5 both check mKeepOn5, and a stored time matching no case
		// leaves the group's check as it was.
		switch (XApp.getInstance().getAppSetting().getSleepTime()) {
			case ReadSettingUtil.SLEEP_TIME_1:
				mKeepOn1.setChecked(true);
				break;
			case ReadSettingUtil.SLEEP_TIME_3:
				mKeepOn5.setChecked(true);
				break;
			case ReadSettingUtil.SLEEP_TIME_5:
				mKeepOn5.setChecked(true);
				break;
			case ReadSettingUtil.SLEEP_TIME_10:
				mKeepOn10.setChecked(true);
				break;
			case ReadSettingUtil.SLEEP_TIME_NONE:
				mKeepOnAlways.setChecked(true);
				break;
		}
		// Cleared before the popup is shown so later user changes are saved again.
		isInit = false;
		super.showAtLocation(parent, gravity, x, y);
		}
}
