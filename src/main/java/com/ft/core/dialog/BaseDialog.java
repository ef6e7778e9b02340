/*
 * Abstract DialogFragment base: subclasses supply a layout id and an initViews step, and the base
 * inflates that layout into its own FrameLayout root, which it keeps for reuse. Creation arguments
 * travel in a params Bundle set before showing; it is saved under KEY_PARAMS and restored in
 * onCreate after recreation. onStart sizes the window to screen width and aligns it to the bottom.
 * In night mode a colored mask view covers the content, and a global layout listener keeps the
 * mask the size of the root. mIsShowing is tracked by the class itself, and show first removes any
 * fragment already under the same tag.
 */
package com.ft.core.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;

public abstract class BaseDialog extends DialogFragment {
    private FrameLayout mRootLayout;
    private View mMaskView;
    private FrameLayout.LayoutParams mMaskLp;
    private boolean mAddedMask = false;
    private DialogInterface.OnDismissListener mDismissListener;
    private int mHeight;
    /**
     * Null until setParams is called or a saved Bundle is restored; subclasses receive it through
     * initViews.
     */
    Bundle params;
    private static final String KEY_PARAMS = "ft_base_dialog_params";
    public void setParams(Bundle params){
    	this.params = params;
    }

    protected BaseDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before onCreateDialog builds the
        // Dialog.
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_noboder);
        if (savedInstanceState != null) {
            params = savedInstanceState.getBundle(KEY_PARAMS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_PARAMS, params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // By default, both an outside touch and back cancel the dialog.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // The title feature has to be requested before the dialog's content view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.getDialog() != null) {
            Window window = this.getDialog().getWindow();
            WindowManager.LayoutParams wmLp = window.getAttributes();
            // A positive setHeight value wins, otherwise the window's own height attribute is
            // kept; for example, setHeight(600) gives a screen-wide window 600 px tall.
            window.setLayout(XApp.getInstance().getScreenWidth(), mHeight <= 0 ? wmLp.height : mHeight);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            window.setWindowAnimations(R.style.ft_base_dialog_style); // 添加动画
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    private int mLastHeight;
    private int mLastWidth;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root survives view destruction; onDestroyView empties it so that re-inflation does
        // not stack a second copy of the layout.
        if (mRootLayout == null) {
            mRootLayout = new FrameLayout(getActivity());
        }
        inflater.inflate(getLayoutId(), mRootLayout, true);
        // Arguments from setParams. After a restore, onCreate has taken them back from the saved
        // state.
        initViews(params);
        try {
            mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.rootLayoutListener);

            if (XApp.getInstance().isNightMode()) {
                if (!mAddedMask) {
                    if (mMaskView == null) {
                        mMaskView = new View(getActivity());
                        mMaskView.setBackgroundColor(XApp.getInstance().getResources().getColor(R.color.read_night_mode_color));
                        // The mask size is taken from the root's current size, which can still be
                        // zero before the first layout pass; rootLayoutListener corrects it once
                        // layout happens.
                        mMaskLp = new FrameLayout.LayoutParams(this.mRootLayout.getWidth(), mRootLayout.getHeight());
                    }
                    mRootLayout.addView(mMaskView, mMaskLp);
                    mAddedMask = true;
                }
            } else {
                // Leaving night mode removes a mask that is still attached.
                if (mAddedMask) {
                    mRootLayout.removeView(mMaskView);
                    mAddedMask = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRootLayout;
    }


    /**
     * dialog的UI布局文件ID
     * @return 整型布局ID
     */
    protected abstract int getLayoutId();

    /**
     * dialog初始化
     * @param savedInstanceState Bundle
     */
    protected abstract void initViews(Bundle savedInstanceState);

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Resizes the mask only when the root's size changes. For example, the root is first laid out
     * at 1080x700 and the 0x0 mask is set to 1080x700; later passes at the same size change
     * nothing.
     */
    private ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mAddedMask) {
                int height = mRootLayout.getHeight();
                int width = mRootLayout.getWidth();
                if (mLastHeight != height || mLastWidth != width) {
                    mMaskLp.width = width;
                    mMaskLp.height = height;
                    mMaskView.setLayoutParams(mMaskLp);
                    mLastHeight = height;
                    mLastWidth = width;
                }
            }
        }
    };

    @TargetApi(16)
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootLayout != null) {
            try {
                // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                if (Build.VERSION.SDK_INT >= 16) {
                    mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this.rootLayoutListener);
                } else {
                    mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(rootLayoutListener);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Removing all children, the mask included, and resetting mAddedMask lets the next
            // onCreateView inflate and re-add the mask from scratch.
            mRootLayout.removeAllViews();
            mAddedMask = false;
        }

    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void show(Activity activity) {
        if(activity!=null && !activity.isFinishing()) {
            this.show(activity.getFragmentManager());
        }
    }

    public void show(FragmentManager manager) {
        // The flag is set before the asynchronous fragment commit, so a second show arriving in
        // the meantime is ignored.
        if(!isShowing()) {
            try {
                mIsShowing = true;
                // 有可能存在同类型的dialog未取消弹框，因此考虑先移除再显示
                Fragment dialog = manager.findFragmentByTag(this.getClass().getName());
                if(dialog != null) {
                    final FragmentTransaction ft = manager.beginTransaction();
                    ft.remove(dialog).commit();
                }
                super.show(manager, this.getClass().getName());
            }catch(Exception e){
                mIsShowing = false;
                e.printStackTrace();
            }
        }
    }
    /**
     * The id variant tags with class name plus "-" plus id, for example
     * "com.ft.core.dialog.ConfirmDialog-3", so several instances of one class can coexist.
     */
    public void show(FragmentManager manager, long id) {
        if(!isShowing()) {
            try {
                mIsShowing = true;
                // 有可能存在同类型的dialog未取消弹框，因此考虑先移除再显示
                Fragment dialog = manager.findFragmentByTag(this.getClass().getName() + "-" + id);
                if(dialog != null) {
                    final FragmentTransaction ft = manager.beginTransaction();
                    ft.remove(dialog).commit();
                }
                super.show(manager, this.getClass().getName() + "-" + id);
            }catch(Exception e){
                mIsShowing = false;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        mIsShowing = false;
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the flag here covers dismissal by back, cancel or outside touch, which does not
        // go through dismiss(); the external listener runs afterwards.
        mIsShowing = false;
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mIsShowing = false;
        super.onCancel(dialog);
    }

    private boolean mIsShowing = false;
    public boolean isShowing(){
        return mIsShowing;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRootLayout = null;
        mDismissListener = null;
    }

    public View findViewById(int id){
        // mRootLayout is null before the first onCreateView and after onDestroy, so lookups only
        // make sense while the views exist.
        return mRootLayout.findViewById(id);
    }
}
