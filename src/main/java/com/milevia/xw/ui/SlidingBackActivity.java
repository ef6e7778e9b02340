/*
 * Base activity that places every subclass layout inside a SlidingBackLayout, so a slide gesture
 * can close the screen. onCreate installs that wrapper and its listener. The overridden
 * setContentView inflates into the wrapper, so subclasses may call it only after super.onCreate.
 * Subclasses override isSlideIntercepted, and its answer reaches the layout through the listener.
 */
package com.milevia.xw.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ft.core.activity.BaseActivity;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.view.SlidingBackLayout;

public class SlidingBackActivity extends BaseActivity {

    private SlidingBackLayout mSlidingLayout;

    protected boolean isSlideIntercepted() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The super version is needed here because this class's setContentView inflates into
        // mSlidingLayout, which is still null at this point.
        super.setContentView(R.layout.act_sliding_close_layout);
        mSlidingLayout = (SlidingBackLayout) findViewById(R.id.sliding_layout);
        mSlidingLayout.setSlidingListener(new SlidingBackLayout.SlidingListener() {
            @Override
            public void startSlide() {
                nightHelper.changePreAlpha(0.0f);
            }

            @Override
            public void slidOut() {
                nightHelper.toLight(false);
                finish();
            }

            @Override
            public boolean isIntercepted() {
                return isSlideIntercepted();
            }
        });
    }

    @Override
    public void setContentView(int resId) {
        LayoutInflater.from(this).inflate(resId, mSlidingLayout);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        XApp.getInstance().popActivity(this);
    }

    /**
     * Finishes, removes the activity from XApp's stack and, when asked, empties the decor view;
     * any failure while emptying it is printed and ignored.
     */
    public void finish(boolean clearAllChild) {
        super.finish();
        XApp.getInstance().popActivity(this);
        if (clearAllChild) {
            try {
                ViewGroup p = (ViewGroup) (getWindow().getDecorView());
                p.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
