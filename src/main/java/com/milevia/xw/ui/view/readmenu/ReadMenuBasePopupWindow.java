/*
 * A PopupWindow base for the reading menus. It is built on the application context and keeps the
 * reading activity only through a weak reference. The window is full width and content height,
 * focusable and touchable, and is dismissed by touches outside. setContentView wraps the given
 * view in a FrameLayout root that findView searches, and each show method catches failures and
 * calls the onShown hook only after a successful show.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.onedrop.reader.R;
import com.milevia.ui.XWNovelReadActivity;

import java.lang.ref.WeakReference;

public class ReadMenuBasePopupWindow extends PopupWindow {
    protected Context context;
    protected WeakReference<XWNovelReadActivity> activityRef;
    private FrameLayout mRootView;

    public ReadMenuBasePopupWindow(XWNovelReadActivity context) {
        super(context.getApplicationContext());
        activityRef = new WeakReference<XWNovelReadActivity>(context);
        // useBottomAnimation is called from this constructor, so a subclass override runs before
        // that subclass's own fields are initialized.
        if (useBottomAnimation()) {
            this.setAnimationStyle(R.style.bottom_popwin_ani_style);
        }
        this.context = context.getApplicationContext();
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.transparent));
        this.setBackgroundDrawable(dw);
    }

    /**
     * Returns null until setContentView has run.
     */
    protected View findView(int id) {
        if (mRootView != null)
            return mRootView.findViewById(id);
        return null;
    }

    @Override
    public void setContentView(View view) {
        // The root is created with the application context and becomes the real content; the given
        // view fills its width and wraps its height.
        mRootView = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRootView.setLayoutParams(params);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRootView.addView(view, mRootView.getChildCount(), params1);
        super.setContentView(mRootView);
    }

    // Hook called after the popup has been shown
    protected void onShown() {
    }

    @Override
    public void showAsDropDown(View anchor) {
        // A failure to show is printed and swallowed, and onShown is then skipped.
        try {
            super.showAsDropDown(anchor);
            onShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        try {
            super.showAsDropDown(anchor, xoff, yoff);
            onShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        try {
            super.showAsDropDown(anchor, xoff, yoff, gravity);
            onShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        try {
            super.showAtLocation(parent, gravity, x, y);
            onShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses return false to skip the bottom animation style.
     */
    protected boolean useBottomAnimation() {
        return true;
    }

    /**
     * Drops the context and empties the root, after which findView finds nothing.
     */
    public void onDestroy() {
        context = null;
        if (mRootView != null)
            mRootView.removeAllViews();
    }
}
