/*
 * Base activity that joins XApp's activity stack on create and leaves it on destroy. It owns an
 * ActivityNightHelper and forwards to it from the matching resume, pause, finish and destroy
 * callbacks. It also implements IActivity's loading dialog: each showLoading overload wraps its
 * message in a list and fills in defaults until the call reaches the four-argument form, which
 * creates or reuses one LoadingDialog on the UI thread. The dialog is dismissed in onStop and
 * again in onDestroy.
 */
package com.ft.core.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.api.utils.AndroidUtils;
import com.ft.core.dialog.DialogFactory;
import com.ft.core.dialog.LoadingDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity implements IActivity {
    private FirebaseAnalytics firebaseAnalytics = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);
        XApp.getInstance().pushActivity(this);
        // The helper is built here from isNightModeAllowed, so a subclass must override that
        // method to change the flag; changing anything after onCreate has no effect on it.
        nightHelper = ActivityNightHelper.create(this, isNightModeAllowed());

    }
    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
    }


    /**
     * Null before onCreate and after onDestroy, hence the null checks in the lifecycle methods.
     */
    protected ActivityNightHelper nightHelper;

    protected boolean isNightModeAllowed() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Order: leave the XApp stack, remove the night overlay, dismiss the loading dialog,
        // release DialogFactory's dialogs for this activity, then let the framework destroy it.
        XApp.getInstance().popActivity(this);
        if (null != nightHelper) {
            nightHelper.onDestroy();
            nightHelper = null;
        }
        dismissLoading();
        DialogFactory.removeDialog(this);
        super.onDestroy();

    }


    @Override
    public void onPause() {
        super.onPause();
        if (null != nightHelper) {
            nightHelper.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissLoading();
    }


    @Override
    public void onBackPressed() {
        // Any exception thrown by the default back handling is printed and swallowed, so the
        // activity stays open in that case.
        try {
            super.onBackPressed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != nightHelper) {
            nightHelper.onResume();
        }

    }


    @Override
    public void finish() {
        // Hides the soft keyboard from the decor view before the window goes away.
        AndroidUtils.hideInputMothed(this, getWindow().getDecorView());
        if (null != nightHelper) {
            nightHelper.finish();
        }
        super.finish();
    }
    @Override
    public final void showLoading() {
        // The default message comes from the app-wide resources rather than this activity's.
        showLoading(XApp.getInstance().getResources().getString(R.string.txt_loading));
    }

    @Override
    public void showLoading(String msg) {
        // Single-message forms wrap the text in a one-element list and delegate to the matching
        // list overload.
        List<String> msgList = new ArrayList<String>();
        msgList.add(msg);
        showLoading(msgList);
    }

    @Override
    public void showLoading(String msg, boolean cancelable) {
        List<String> msgList = new ArrayList<String>();
        msgList.add(msg);
        showLoading(msgList, cancelable);
    }

    @Override
    public void showLoading(String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        List<String> msgList = new ArrayList<String>();
        msgList.add(msg);
        showLoading(msgList, cancelable, cancelListener);
    }

    @Override
    public void showLoading(String msg, boolean cancelable,
                            DialogInterface.OnKeyListener keyListener) {
        List<String> msgList = new ArrayList<String>();
        msgList.add(msg);
        showLoading(msgList, cancelable, keyListener);
    }

    @Override
    public void showLoading(String msg, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener, DialogInterface.OnKeyListener keyListener) {
        List<String> msgList = new ArrayList<String>();
        msgList.add(msg);
        showLoading(msgList, cancelable, cancelListener, keyListener);
    }

    @Override
    public final void showLoading(final List<String> msgList) {
        // Defaults: cancelable true, no cancel listener and no key listener.
        showLoading(msgList, true);
    }

    @Override
    public final void showLoading(List<String> msgList, boolean cancelable) {
        // The cast selects the cancel-listener overload; a bare null would match both
        // three-argument overloads and not compile.
        showLoading(msgList, cancelable, (DialogInterface.OnCancelListener) null);
    }

    @Override
    public final void showLoading(List<String> msgList, boolean cancelable,
                                  DialogInterface.OnCancelListener cancelListener) {
        showLoading(msgList, cancelable, cancelListener, null);
    }

    @Override
    public final void showLoading(List<String> msgList, boolean cancelable,
                                  DialogInterface.OnKeyListener keyListener) {
        showLoading(msgList, cancelable, null, keyListener);
    }

    @Override
    public final void showLoading(final List<String> msgList, final boolean cancelable,
                                  final DialogInterface.OnCancelListener cancelListener,
                                  final DialogInterface.OnKeyListener keyListener) {
        // Nothing is shown once the activity is finishing; the check is repeated on the UI thread
        // because the state can change before the runnable runs.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // One dialog per activity is kept and reused, and its listeners and cancelable
                    // flag are replaced on every call.
                    if (null == mLoadingDialog) {
                        mLoadingDialog = LoadingDialog.newInstance();
                    }
                    mLoadingDialog.setOnKeyListener(keyListener);
                    mLoadingDialog.setOnCancelListener(cancelListener);
                    mLoadingDialog.setCancelable(cancelable);
                    // The caller's list is copied and a null list becomes an empty one, so later
                    // changes to the argument do not reach the dialog.
                    List<String> msgList2 = new ArrayList<String>();
                    if (msgList != null) {
                        msgList2.addAll(msgList);
                    }
                    mLoadingDialog.setMessage(msgList2);
                    // If the dialog is already visible only its message and settings change; show
                    // is not called again.
                    if (!mLoadingDialog.isShowing() && !isFinishing()) {
                        mLoadingDialog.show(BaseActivity.this);
                    }
                }
            });
        }
    }

    @Override
    public final void dismissLoading() {
        // Dismissal always goes through the UI thread, and exceptions from dismiss are printed and
        // ignored.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (isShowingLoading()) {
                        mLoadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public final boolean isShowingLoading() {
        return null != mLoadingDialog && mLoadingDialog.isShowing();
    }

    @Override
    public final void setLoadingMessage(final List<String> msgList) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only changes the text of an existing dialog; it never creates or shows one, and
                // it passes the list on without copying.
                if (null != mLoadingDialog) {
                    mLoadingDialog.setMessage(msgList);
                }
            }
        });
    }

    private LoadingDialog mLoadingDialog;


}
