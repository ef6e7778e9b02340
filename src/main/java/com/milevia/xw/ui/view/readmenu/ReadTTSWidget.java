/*
 * A popup for text-to-speech options built on the reading menu popup base. The constructor
 * inflates its layout and routes every button to onClick, where choosing the girl or boy voice
 * saves the matching role id in AppSettings.
 */
package com.milevia.xw.ui.view.readmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;

public class ReadTTSWidget extends ReadMenuBasePopupWindow implements View.OnClickListener {
    Button mBtnIncrease;
    Button mBtnDecrease;
    Button mBtnCloseTTS;
    TextView mValueView;
    TextView mBtnBoy;
    TextView mBtnGirl;

    public ReadTTSWidget(XWNovelReadActivity activity) {
        super(activity);
        View mPopupWindowLayout = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.ft_read_menu_tts, null);
        setContentView(mPopupWindowLayout);
        mBtnIncrease = (Button) findView(R.id.txt_speak_speed_add);
        mBtnDecrease = (Button) findView(R.id.txt_speak_speed_sub);
        mValueView = (TextView) findView(R.id.txt_font_tip);
        mBtnCloseTTS = (Button) findView(R.id.txt_close_tts);
        mBtnCloseTTS.setOnClickListener(this);
        mBtnBoy = (TextView) findView(R.id.txt_boy);
        mBtnGirl = (TextView) findView(R.id.txt_girl);
        mBtnGirl.setOnClickListener(this);
        mBtnBoy.setOnClickListener(this);
        mBtnDecrease.setOnClickListener(this);
        mBtnIncrease.setOnClickListener(this);
    }

    /**
     * Appends the number directly after the str_speak_speed string resource, with no separator,
     * read through the application context.
     */
    private void setSpeakSpeed(int speed) {

        mValueView.setText(XApp.getInstance().getApplicationContext().getResources().getString(R.string.str_speak_speed) + speed);

    }

    /**
     * Dispatches on the view id; only the voice buttons change state here, each storing a fixed
     * role id that replaces any earlier choice.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_speak_speed_sub) {
        } else if (id == R.id.txt_speak_speed_add) {
        } else if (id == R.id.txt_close_tts) {
            if (activityRef != null) {
                XWNovelReadActivity activity = activityRef.get();
            }
        } else if (id == R.id.txt_girl) {
            AppSettings.getInstance().saveTTSRoleId("bd_girl");
        } else if (id == R.id.txt_boy) {
            AppSettings.getInstance().saveTTSRoleId("bd_boy");
        }
    }
}
