/*
 * Shows a modal loading box whose tip text either stays fixed or rotates through several messages.
 * With zero or one message the text is set once, falling back to the app's loading string. With
 * two or more, a main-looper handler shows one message every 3000 ms in a loop. The message list
 * is shared between callers and the handler and is always accessed under its own lock. mIsShowing
 * tracks whether show succeeded and is cleared on dismiss or cancel.
 */
package com.ft.core.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.widget.XMViewUtil;

import java.util.ArrayList;
import java.util.List;

public class LoadingDialog extends DialogFragment {
    /**
     * Used as the fragment tag in show, so an older instance with the same tag is removed before a
     * new one is added.
     */
    private String TAG = LoadingDialog.class.getSimpleName();
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnKeyListener mOnKeyListener;
    private TextView mTxtTipView;
    private final List<String> tipMsgs = new ArrayList<String>();
    private boolean mIsShowing = false;

    private static final int MSG_ANI_START = 1;
    private static final int MSG_ANI_REPEART = 2;

    /**
     * msgIndex lives in the handler, so it persists between rotation ticks and is reset only by
     * MSG_ANI_START.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        int msgIndex = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // No break here: START resets the index and then falls through to render the same
                // way as a repeat tick.
                case MSG_ANI_START:
                    msgIndex = 0;
                case MSG_ANI_REPEART:
                    String showMsg = null;
                    synchronized (tipMsgs) {
                        if (tipMsgs.isEmpty() || tipMsgs.size() == 1) {
                            if (tipMsgs.isEmpty()) {
                                showMsg = XApp.getInstance().getResources().getString(R.string.txt_loading);
                            } else {
                                showMsg = tipMsgs.get(0);
                            }
                            // With zero or one message, pending ticks are dropped, which stops any
                            // running rotation.
                            removeCallbacksAndMessages(null);
                        } else {
                            final int msgCnt = tipMsgs.size();
                            // The modulo keeps the index in range even if the list shrank. For
                            // example, with [a,b,c] the sequence is a,b,c then index 3 wraps to 0
                            // and shows a; if the list drops to two entries at index 3, index 1 is
                            // shown.
                            msgIndex = msgIndex % msgCnt;
                            showMsg = tipMsgs.get(msgIndex);
                            ++msgIndex;
                            sendEmptyMessageDelayed(MSG_ANI_REPEART, 3000);
                        }
                        // An empty entry in the list falls back to the loading string.
                        if (TextUtils.isEmpty(showMsg)) {
                            showMsg = XApp.getInstance().getResources().getString(R.string.txt_loading);
                        }
                        // The view is null before onCreateView; onCreateView calls updateMsgView,
                        // which applies the text once the view exists.
                        if (!TextUtils.isEmpty(showMsg) && mTxtTipView != null) {
                            XMViewUtil.setText(mTxtTipView, showMsg);
                        }
                    }
                default:
                    break;

            }
        }
    };

    /**
     * DialogFragment needs a public no-argument constructor so the framework can re-create it.
     */
    public LoadingDialog() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_noboder);
    }

    public static LoadingDialog newInstance() {
        return new LoadingDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Outside touches do not close the box. mOnKeyListener is read only here, so
        // setOnKeyListener must be called before the dialog is created.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnKeyListener(mOnKeyListener);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(XApp.getInstance().getResources().getDrawable(R.drawable.ft_common_toast_bg));
        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The box is 78% of the screen width, truncated, so 1080 px gives 842 px.
            int width = (int) (dm.widthPixels * 0.78);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.common_loading_layout, container, false);
        mTxtTipView = (TextView) root.findViewById(R.id.txt_tip);
        mTxtTipView.setTextColor(XApp.getInstance().isNightMode() ? 0xFF2E2E2E : 0xFFEEEEEE);
        View maskView = root.findViewById(R.id.v_loading_mask);
        View mainView = root.findViewById(R.id.v_loading_main);
        if (XApp.getInstance().isNightMode()) {
            // A zero MeasureSpec is UNSPECIFIED, so the main view takes its natural size, and the
            // night-mode mask is sized to match it exactly.
            mainView.measure(0, 0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) maskView.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.width = mainView.getMeasuredWidth();
            lp.height = mainView.getMeasuredHeight();
            maskView.setLayoutParams(lp);
            maskView.setVisibility(View.VISIBLE);
        } else {
            maskView.setVisibility(View.GONE);
        }
        // Applies any messages set before the view was created.
        updateMsgView();
        return root;
    }

    /**
     * A null list keeps the current messages but still refreshes the view; the String overload
     * ignores an empty message entirely.
     */
    public void setMessage(List<String> messages) {
        if (messages != null) {
            synchronized (tipMsgs) {
                tipMsgs.clear();
                tipMsgs.addAll(messages);
            }
        }
        updateMsgView();
    }

    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            synchronized (tipMsgs) {
                tipMsgs.clear();
                tipMsgs.add(message);
            }
            updateMsgView();
        }
    }

    /**
     * Any thread may call this. Text changes always happen on the main looper, either through a
     * one-shot post or by restarting the rotation at index 0, and earlier pending work is cleared
     * first in both cases.
     */
    private void updateMsgView() {
        synchronized (tipMsgs) {
            if (tipMsgs.isEmpty() || tipMsgs.size() == 1) {
                mMainHandler.removeCallbacksAndMessages(null);
                try {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String showMsg = null;
                            synchronized (tipMsgs) {
                                if (tipMsgs.isEmpty()) {
                                    showMsg = XApp.getInstance().getResources().getString(R.string.txt_loading);
                                } else {
                                    showMsg = tipMsgs.get(0);
                                }
                            }
                            if (TextUtils.isEmpty(showMsg)) {
                                showMsg = XApp.getInstance().getResources().getString(R.string.txt_loading);
                            }
                            if (mTxtTipView != null) {
                                XMViewUtil.setText(mTxtTipView, showMsg);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mMainHandler.removeCallbacksAndMessages(null);
                mMainHandler.sendEmptyMessage(MSG_ANI_START);
            }
        }
    }

    @Override
    public void dismiss() {
        // Above API 11 the state-loss variant lets the box close even after the activity has saved
        // its state, where a plain dismiss would throw.
        if (Build.VERSION.SDK_INT <= 11) {
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    public void show(Activity activity) {
        // The flag is set before showing and reset if showing throws, so repeated calls cannot
        // stack dialogs.
        if (!isShowing() && activity != null && !activity.isFinishing()) {
            try {
                mIsShowing = true;
                final FragmentManager fm = activity.getFragmentManager();
                Fragment prev = fm.findFragmentByTag(TAG);
                if (prev != null) {
                    fm.beginTransaction().remove(prev).commit();
                }
                super.show(fm, TAG);
            } catch (Exception e) {
                e.printStackTrace();
                mIsShowing = false;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mIsShowing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is cleared before the external cancel listener runs.
        mIsShowing = false;
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener keyListener) {
        this.mOnKeyListener = keyListener;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setOnCancelListener(
            DialogInterface.OnCancelListener onCancelListener) {
        this.mOnCancelListener = onCancelListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOnCancelListener = null;
        mOnKeyListener = null;
        // Clearing the messages and handler queue stops any rotation tick from firing after
        // destruction.
        synchronized (tipMsgs) {
            tipMsgs.clear();
        }
        mMainHandler.removeCallbacksAndMessages(null);
    }

}
