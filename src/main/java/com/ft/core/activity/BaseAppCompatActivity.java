/*
 * Gives AppCompatActivity the same lifecycle wiring and IActivity loading dialog as BaseActivity.
 * The work posted to the UI thread is done by static runnables that hold only a WeakReference to
 * the activity, so a queued runnable does not keep a destroyed activity reachable. It adds a
 * lazily started HandlerThread for background work: runOnBackgroundThread starts it on first use
 * and posts to it, stopBackgroundThread quits it in onDestroy, and these methods all synchronize
 * on the activity. changeNightStyle reapplies night mode on demand, and onDestroy ends by clearing
 * InputMethodManager view references that point at this activity.
 */
package com.ft.core.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.api.utils.AndroidUtils;
import com.ft.core.dialog.DialogFactory;
import com.ft.core.dialog.LoadingDialog;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BaseAppCompatActivity extends AppCompatActivity implements IActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XApp.getInstance().pushActivity(this);
        // Built from the overridable isNightModeAllowed, so a subclass decides the flag before the
        // helper exists.
        nightHelper = ActivityNightHelper.create(this, isNightModeAllowed());
    }

    protected boolean isNightModeAllowed() {
        return true;
    }

    protected ActivityNightHelper nightHelper;

    @Override
    protected void onDestroy() {
        XApp.getInstance().popActivity(this);
        if (null != nightHelper) {
            nightHelper.onDestroy();
            nightHelper = null;
        }
        // The dialog's listener references are dropped before it is dismissed.
        if (null != mLoadingDialog) {
            mLoadingDialog.setOnCancelListener(null);
            mLoadingDialog.setOnKeyListener(null);
        }
        dismissLoading();
        DialogFactory.removeDialog(this);
        // Pending background tasks are discarded and the looper is quit before the framework
        // destroys the activity.
        stopBackgroundThread();

        // Runs just before super so the input method manager no longer refers to this activity's
        // views.
        fixInputMethodManagerLeak(this);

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
        try {
            // Exceptions from the default back handling are printed and swallowed.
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
        // Hides the soft keyboard before finishing.
        AndroidUtils.hideInputMothed(this, getWindow().getDecorView());
        if (null != nightHelper) {
            nightHelper.finish();
        }
        super.finish();
    }
    @Override
    public final void showLoading() {
        showLoading(XApp.getInstance().getResources().getString(R.string.txt_loading));
    }

    @Override
    public void showLoading(String msg) {
        // Wraps the text in a one-element list and delegates to the list overload.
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
        // Defaults: cancelable true and no listeners.
        showLoading(msgList, true);
    }

    @Override
    public final void showLoading(List<String> msgList, boolean cancelable) {
        // The cast picks the cancel-listener overload out of the two three-argument list forms.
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
        // The finishing check is repeated inside the runnable, since the state can change before
        // the UI thread runs it.
        if (!isFinishing()) {
            runOnUiThread(new DoShowloadDialogRunnable(this, msgList, cancelListener, keyListener, cancelable));
        }
    }

    /**
     * Captures the arguments of one show request, copying the messages into its own list at
     * construction so the caller's later changes have no effect.
     */
    static class DoShowloadDialogRunnable implements Runnable {
        WeakReference<BaseAppCompatActivity> activityRef;
        final List<String> messages = new ArrayList<String>();
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnKeyListener keyListener;
        boolean cancelable;

        public DoShowloadDialogRunnable(BaseAppCompatActivity activity,
                                        List<String> messages,
                                        DialogInterface.OnCancelListener cancelListener,
                                        DialogInterface.OnKeyListener keyListener,
                                        boolean cancelable) {
            this.activityRef = new WeakReference<BaseAppCompatActivity>(activity);
            this.messages.addAll(messages);
            this.cancelListener = cancelListener;
            this.keyListener = keyListener;
            this.cancelable = cancelable;
        }

        BaseAppCompatActivity getActivity() {
            return null != activityRef ? activityRef.get() : null;
        }

        @Override
        public void run() {
            // An empty message list falls back to the default loading text from the app resources.
            if (messages.isEmpty()) {
                messages.add(XApp.getInstance().getResources().getString(R.string.txt_loading));
            }
            BaseAppCompatActivity activity = getActivity();
            // Does nothing if the activity has been collected or is finishing by the time the UI
            // thread runs this.
            if (null != activity && !activity.isFinishing()) {
                // One dialog per activity is reused, its listeners and cancelable flag are
                // replaced each time, and show is called only when it is not already visible.
                if (null == activity.mLoadingDialog) {
                    activity.mLoadingDialog = LoadingDialog.newInstance();
                }
                activity.mLoadingDialog.setOnKeyListener(keyListener);
                activity.mLoadingDialog.setOnCancelListener(cancelListener);
                activity.mLoadingDialog.setCancelable(cancelable);

                activity.mLoadingDialog.setMessage(messages);
                if (!activity.mLoadingDialog.isShowing()) {
                    activity.mLoadingDialog.show(activity);
                }
            }
        }
    }

    @Override
    public final void dismissLoading() {
        runOnUiThread(new DoDismissDialogRunnable(BaseAppCompatActivity.this));
    }

    /**
     * Dismisses only while the activity is still reachable and not finishing; exceptions from
     * dismiss are printed and ignored.
     */
    static class DoDismissDialogRunnable implements Runnable {
        WeakReference<BaseAppCompatActivity> activityRef;

        public DoDismissDialogRunnable(BaseAppCompatActivity activity) {
            this.activityRef = new WeakReference<BaseAppCompatActivity>(activity);
        }

        BaseAppCompatActivity getActivity() {
            return null != activityRef ? activityRef.get() : null;
        }

        @Override
        public void run() {
            BaseAppCompatActivity activity = getActivity();
            if (null != activity && !activity.isFinishing()) {
                if (null != activity.mLoadingDialog) {
                    try {
                        if (activity.isShowingLoading()) {
                            activity.mLoadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public final boolean isShowingLoading() {
        return null != mLoadingDialog && mLoadingDialog.isShowing();
    }

    @Override
    public final void setLoadingMessage(final List<String> msgList) {
        runOnUiThread(new DoSetDialogTipMsgRunnable(BaseAppCompatActivity.this, msgList));
    }

    /**
     * Keeps the caller's list itself rather than a copy, and it only changes the text of an
     * existing dialog, never creating or showing one.
     */
    static class DoSetDialogTipMsgRunnable implements Runnable {
        WeakReference<BaseAppCompatActivity> activityRef;
        List<String> messages;

        public DoSetDialogTipMsgRunnable(BaseAppCompatActivity activity, List<String> msgList) {
            this.activityRef = new WeakReference<BaseAppCompatActivity>(activity);
            this.messages = msgList;
        }

        BaseAppCompatActivity getActivity() {
            return null != activityRef ? activityRef.get() : null;
        }

        @Override
        public void run() {
            BaseAppCompatActivity activity = getActivity();
            if (null != activity && !activity.isFinishing()) {
                if (null != activity.mLoadingDialog) {
                    activity.mLoadingDialog.setMessage(messages);
                }
            }
        }
    }

    private LoadingDialog mLoadingDialog;

    protected Handler backgroundHandler;
    protected HandlerThread backgroundThread;
    protected boolean threadStarted = false;
    /**
     * Fixed per activity instance from the time of construction, and reused for every thread that
     * a restart creates.
     */
    String threadName = "t_get_thread" + System.currentTimeMillis();

    /**
     * Tears down any existing thread, dropping its pending tasks, then starts a new one.
     */
    protected synchronized void restartBackgroundThread() {
        if (null != backgroundThread) {
            if (null != backgroundHandler) {
                backgroundHandler.removeCallbacksAndMessages(null);
            }
            backgroundHandler = null;
            backgroundThread.quit();
            backgroundThread = null;
        }
        backgroundThread = new HandlerThread(threadName, 1);
        backgroundThread.start();
        // getLooper waits until the new thread has prepared its looper and returns null if the
        // thread is not alive; in that case the handler stays null and runOnBackgroundThread posts
        // nothing.
        Looper looper = backgroundThread.getLooper();
        if (null != looper) {
            backgroundHandler = new Handler(looper);
        }

    }

    /**
     * Also works when no thread exists; quit discards messages still queued, and both fields are
     * cleared so the next runOnBackgroundThread starts a fresh thread.
     */
    protected synchronized void stopBackgroundThread() {
        if (null != backgroundHandler) {
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        if (null != backgroundThread) {
            backgroundThread.quit();
        }
        backgroundHandler = null;
        backgroundThread = null;
    }

    /**
     * Re-runs the helper's onResume logic so the overlay is added or removed to match the current
     * night-mode flag without waiting for a resume.
     */
    public void changeNightStyle() {
        if (null != nightHelper) {
            nightHelper.onResume();
        }
    }

    public final synchronized void removeBackgroundRunnable(Runnable runnable) {
        // Removes only pending posts of this runnable; one that is already running continues.
        if (null != runnable && null != backgroundThread && null != backgroundHandler && null != backgroundHandler) {
            backgroundHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Tasks run one at a time, in post order, on the single background thread. On the first call
     * both fields are null, so restartBackgroundThread starts the thread and then the runnable is
     * posted. Calls made after finishing begins are ignored.
     */
    public final synchronized void runOnBackgroundThread(Runnable runnable) {
        if (!isFinishing()) {
            if (null == backgroundThread || null == backgroundHandler) {
                restartBackgroundThread();
            }
            if (null != backgroundHandler) {
                backgroundHandler.post(runnable);
            }
        }
    }

    /**
     * Clears the InputMethodManager's view references that still point into the given context.
     */
    public static void fixInputMethodManagerLeak(Context destContext) {
        // There is nothing to clear for a null context or a missing service.
        if (destContext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // Private InputMethodManager fields are looked up by name through reflection; a field
        // absent on a given platform throws, the error is printed and the loop moves to the next
        // name.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field f = null;
        Object obj_get = null;
        for (int i = 0; i < arr.length; i++) {
            String param = arr[i];
            try {
                f = imm.getClass().getDeclaredField(param);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                obj_get = f.get(imm);
                // A field holding a View of this context is set to null, and the first field
                // holding a View of another context ends the loop; null or non-View values are
                // skipped.
                if (obj_get != null && (obj_get instanceof View)) {
                    View v_get = (View) obj_get;
                    if (v_get.getContext() == destContext) {
                        f.set(imm, null);
                    } else {
                        break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
