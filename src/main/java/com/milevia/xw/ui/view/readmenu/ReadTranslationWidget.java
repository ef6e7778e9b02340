/*
 * A floating reading-menu panel with a simplified/traditional script toggle, a subscription entry,
 * a favorite toggle and a TTS button. The label shows 简 while trans mode is on and 繁 otherwise,
 * read from AppSettings when the panel is inflated and again in updateView. Toggling the script
 * flips the saved mode, asks the activity to re-render, and broadcasts a UI refresh message on
 * HermesEventBus. The favorite state is read from the activity each time the panel becomes visible
 * and after each toggle.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.ui.XPayActivity;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;

import java.lang.ref.WeakReference;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 阅读繁简转换浮层
 */
public class ReadTranslationWidget extends FrameLayout implements View.OnClickListener {

    private Context mContext;
    private TextView mLanModeName;
    private WeakReference<XWNovelReadActivity> mWRActivity;
    private View txtFav;

    public ReadTranslationWidget(Context context) {
        super(context);
        initViews(context);
    }

    public ReadTranslationWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ReadTranslationWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Supplies the activity, held weakly; clicks and visibility changes that need it do nothing
     * until this is called, or after onDestroy clears it.
     */
    public void init(XWNovelReadActivity activity) {
        mWRActivity = new WeakReference<>(activity);
    }

    private void initViews(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.ft_read_lan_mode_convert_float_widget, this);

        mLanModeName = (TextView) findViewById(R.id.ft_txt_lan_mode_name);
        String lanModeName = AppSettings.getInstance().isTransLanMode() ? "简" : "繁";
        mLanModeName.setText(lanModeName);

        findViewById(R.id.v_trans).setOnClickListener(this);
        findViewById(R.id.txt_vip).setOnClickListener(this);
        txtFav = findViewById(R.id.txt_fav);
        txtFav.setOnClickListener(this);
        findViewById(R.id.v_tts).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Opens the subscription page through the application object, so the reading activity does
        // not need to be alive for this.
        if (id == R.id.txt_vip) {
            XApp.getInstance().startActivity(
                    XPayActivity.InstanceForSub(XApp.getInstance()));

        } else if (id == R.id.v_trans) {
            // The mode is flipped only with a live activity, but the refresh broadcast and the
            // label update run regardless, so the label always matches the saved mode.
            XWNovelReadActivity activity = null;
            if (mWRActivity != null) {
                activity = mWRActivity.get();
            }
            if (activity != null && !activity.isFinishing()) {
                AppSettings.getInstance().saveTransLanMode(!AppSettings.getInstance().isTransLanMode());
                activity.doChangeLanMode();
            }
            HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_FT_UI_REFRSH));

            updateView();
        } else if (id == R.id.txt_fav) {
            XWNovelReadActivity activity = null;
            if (mWRActivity != null) {
                activity = mWRActivity.get();
            }
            if (activity != null && !activity.isFinishing()) {
                // Reads the favorite state back after toggling instead of inverting the old
                // selection, so the icon follows the activity's own state.
                activity.doChangeFavBook();
                boolean selected = activity.isFavBook();
                txtFav.setSelected(selected);
            }

        }
    }

    public void updateView() {
        String lanModeName = AppSettings.getInstance().isTransLanMode() ? "简" : "繁";
        mLanModeName.setText(lanModeName);
    }

    public void onDestroy() {
        mWRActivity = null;
    }

    /**
     * Refreshes the favorite icon whenever this view or one of its ancestors becomes visible,
     * since either change reaches this callback.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            XWNovelReadActivity activity = null;
            if (mWRActivity != null) {
                activity = mWRActivity.get();
            }
            if (activity != null && !activity.isFinishing()) {
                boolean selected = activity.isFavBook();
                txtFav.setSelected(selected);
            }
        }
    }
}
