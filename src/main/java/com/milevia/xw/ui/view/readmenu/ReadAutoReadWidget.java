/*
 * Shows a popup for auto-read. Its buttons step the saved reading speed down or up by 2, kept
 * within 1 to 100, pass the new value to the reading activity, or stop auto-read. A radio group
 * stores which of two animation types is used. AppSettings holds both values: the constructor
 * shows the saved speed, and showAtLocation re-checks the saved animation before the popup
 * appears.
 */
package com.milevia.xw.ui.view.readmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;

public class ReadAutoReadWidget extends ReadMenuBasePopupWindow implements
View.OnClickListener{
    private Button mBtnIncrease;
    private Button mBtnDecrease;
    private Button mBtnCloseTTS;
    private TextView mValueView;
    // Suppresses the radio group listener while the checked state is being restored
    private boolean isInit = false;

    public ReadAutoReadWidget(XWNovelReadActivity activity) {
        super(activity);
        setContentView(LayoutInflater.from(activity.getApplicationContext())
                .inflate(R.layout.ft_read_menu_autor_read, null));
        mValueView = (TextView) this.findView(R.id.txt_font_tip);
        mBtnIncrease = (Button)this.findView(R.id.txt_speak_speed_add);
        mBtnDecrease = (Button)this.findView(R.id.txt_speak_speed_sub);
        mBtnCloseTTS = (Button)this.findView(R.id.txt_close_tts);
        mBtnCloseTTS.setOnClickListener(this);
        mBtnDecrease.setOnClickListener(this);
        mBtnIncrease.setOnClickListener(this);
        RadioGroup group = (RadioGroup) findView(R.id.reader_auto_animation_mode);
        group.setOnCheckedChangeListener(mPageChangeListener);
        setSpeed(AppSettings.getInstance().getAutoReadSpeed());
    }

    /**
     * The label is the hint string with the number appended directly, so speed 12 shows the hint
     * followed by 12.
     */
    private void setSpeed(int speed){
        mValueView.setText(XApp.getInstance().getApplicationContext().getResources().getString(R.string.hint_read_speed)+speed);
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        int curSpeed = 0;
        // Each step starts from the saved speed, not from the shown text.
        if (i == R.id.txt_speak_speed_sub) {
            curSpeed = AppSettings.getInstance().getAutoReadSpeed() - 2;


            // Clamped at the low end: a saved 2 gives 0 and becomes 1, and a saved 1 gives -1 and
            // also becomes 1.
            if (curSpeed < 1) {
                curSpeed = 1;
            }
            setSpeed(curSpeed);
            // The label and the saved setting change even when the activity is gone; only the live
            // speed change needs a running activity.
            AppSettings.getInstance().saveAutoReadSpeed(curSpeed);
            XWNovelReadActivity activity = activityRef != null ? activityRef.get() : null;
            if (activity != null && !activity.isFinishing()) {
                activity.setAutoReadSpeed(curSpeed);
            }

        } else if (i == R.id.txt_speak_speed_add) {
            curSpeed = AppSettings.getInstance().getAutoReadSpeed() + 2;

            // Clamped at the top: a saved 99 gives 101 and becomes 100.
            if (curSpeed > 100) {
                curSpeed = 100;
            }
            setSpeed(curSpeed);
            AppSettings.getInstance().saveAutoReadSpeed(curSpeed);
            XWNovelReadActivity activity = activityRef != null ? activityRef.get() : null;
            if (activity != null && !activity.isFinishing()) {
                activity.setAutoReadSpeed(curSpeed);
            }

        } else if (i == R.id.txt_close_tts) {
            // If the activity is missing or finishing, the popup stays open and auto-read is not
            // stopped.
            XWNovelReadActivity activity = activityRef != null ? activityRef.get() : null;
            if (activity != null && !activity.isFinishing()) {
                ReadAutoReadWidget.this.dismiss();
                activity.stopAutoRead();
            }
        }
    }


    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        RadioButton r1 = (RadioButton) findView(R.id.reader_animation_1);
        RadioButton r2 = (RadioButton) findView(R.id.reader_animation_2);
        // The flag is raised around the programmatic check so the listener does not write back the
        // value it was just given, and the check is done before the popup is shown.
        isInit = true;
        // Any saved type other than 0 selects the second button.
        if (AppSettings.getInstance().getAutoReadAnimationType() == 0) {
            r1.setChecked(true);
        }else{
            r2.setChecked(true);
        }
        isInit = false;
        super.showAtLocation(parent, gravity, x, y);
    }

    private RadioGroup.OnCheckedChangeListener mPageChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (!isInit) {
                // The first button saves 0 and the second saves 1; any other id also saves 0.
                switch (checkedId) {
                    case R.id.reader_animation_1:
                        AppSettings.getInstance().saveAutoReadAnimationType(0);
                        break;
                    case R.id.reader_animation_2:
                        AppSettings.getInstance().saveAutoReadAnimationType(1);
                        break;
                    default:
                        AppSettings.getInstance().saveAutoReadAnimationType(0);
                        break;
                }
            }
        }
    };

}
