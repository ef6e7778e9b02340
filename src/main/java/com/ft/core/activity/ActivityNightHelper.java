/*
 * Keeps a full-screen overlay window tinted with the night-mode color on top of one activity, and
 * adds or removes it on each onResume according to XApp's night-mode flag. Each helper adds itself
 * to a static list when created and leaves it in onDestroy, so the list holds live helpers in
 * creation order. changePreAlpha uses that order to reach the helper created before the newest
 * one. The owning activity must call onResume and onDestroy, and changeAlpha, updateNightView and
 * toLight only touch the window while the overlay is attached.
 */
package com.ft.core.activity;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Dims an activity in night mode by laying a colored overlay window over it.
 */
public class ActivityNightHelper {

    private Activity mActivity;
    private WindowManager mWinMgr;
    private WindowManager.LayoutParams mNightLayoutParams;
    private View mNightView = null;
    /**
     * True between a successful addView and the matching removeView, and it guards every window
     * update, since updating or removing a view that is not attached fails.
     */
    private boolean mAddedNight = false;
    /**
     * Static and shared by all helpers in creation order; it holds each helper, and so its
     * activity, until onDestroy removes it.
     */
    private static List<ActivityNightHelper> sHelpers = new ArrayList<>();
    private boolean mIsAllowNightMode;

    public static ActivityNightHelper create(Activity self, boolean allow) {
        return new ActivityNightHelper(self, allow);
    }

    public static ActivityNightHelper create(Activity self) {
        return new ActivityNightHelper(self, true);
    }

    private ActivityNightHelper(Activity self, boolean isAllow) {
        mActivity = self;
        mIsAllowNightMode = isAllow;
        mWinMgr = mActivity.getWindowManager();
        // The overlay fills the window, and the two flags let focus and touches pass through to
        // the activity underneath; the translucent format lets the color's alpha show the content.
        mNightLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        sHelpers.add(ActivityNightHelper.this);
    }

    public void onResume() {
        // When night mode is disallowed the overlay is never added, so every other window call
        // finds nothing attached.
        if (mIsAllowNightMode == false) return;
        
        // No overlay is added or removed for an activity that is finishing.
        if (mActivity.isFinishing()) {
            return;
        }
        if (XApp.getInstance().isNightMode()) {
            // The view is created once and reused, and it is added only when not already attached,
            // because adding the same view a second time fails.
            if (!mAddedNight) {
                if (mNightView == null) {
                    mNightView = new TextView(mActivity);
                    mNightView.setBackgroundColor(mActivity.getResources().getColor(R.color.read_night_mode_color));
                }
                mNightLayoutParams.windowAnimations = 0;
                mNightLayoutParams.alpha = 1f;
                mWinMgr.addView(mNightView, mNightLayoutParams);
                mAddedNight = true;
            } else {
                // Already attached: restore full opacity, for example after changePreAlpha faded
                // it.
                changeAlpha(1f);
            }
        } else {
            toLight(false);
        }
    }

    public void onPause() {

    	
    }

    /**
     * Picks the second-to-last registered helper, whichever helper this call goes through: with
     * helpers [A, B, C] the size is 3 and index 1 selects B.
     */
    public void changePreAlpha(float alpha) {
        if (sHelpers.size() >= 2) {
            int size = sHelpers.size();
            ActivityNightHelper helper = sHelpers.get(size - 2);
            helper.changeAlpha(alpha);
        }
    }

    public void finish() {

    }

    public void onDestroy() {
        // The overlay is removed while the window manager is still set, before the fields are
        // cleared.
        toLight(false);
        sHelpers.remove(this);

        mActivity = null;
        mWinMgr = null;
        mNightLayoutParams = null;
        mNightView = null;
    }

    public void toLight(boolean closeAnimation) {
        if (mAddedNight) {
            // The parameters are pushed with updateViewLayout before removeView so the removal
            // uses them: true gives the open-light animation style at full opacity, and false
            // hides the overlay at alpha 0 with no animation.
            mNightLayoutParams.windowAnimations = closeAnimation ? R.style.open_light_animation_style : 0;
            mNightLayoutParams.alpha = closeAnimation ? 1f : 0f;
            mWinMgr.updateViewLayout(mNightView, mNightLayoutParams);
            mWinMgr.removeView(mNightView);
            mAddedNight = false;
        }
    }

    public void changeAlpha(float alpha) {
        if (mAddedNight) {
            mNightLayoutParams.alpha = alpha;
            mWinMgr.updateViewLayout(mNightView, mNightLayoutParams);
        }
    }

    /**
     * The new size and gravity are stored either way, and if the overlay is detached they take
     * effect at the next addView in onResume.
     */
    public void updateNightView(int w, int h, int gravity) {
        mNightLayoutParams.width = w;
        mNightLayoutParams.height = h;
        mNightLayoutParams.gravity = gravity;
        if (mAddedNight) {
            mWinMgr.updateViewLayout(mNightView, mNightLayoutParams);
        }
    }

}
