/*
 * Base activity that registers itself with the shared XApp instance on create and unregisters on
 * destroy. It also provides a loading dialog and a lazily started background HandlerThread. Every
 * showLoading overload wraps its arguments into the four-argument list version, which posts a
 * static runnable to the UI thread; dismissal and message updates are posted the same way. Each
 * runnable holds the activity only through a WeakReference and re-checks it and isFinishing before
 * touching mLoadingDialog. onDestroy tears down, in order, the loading dialog, this activity's
 * pooled factory dialogs, the background thread and the input-method view references.
 */
package com.ft.core.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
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

public class XBaseAppCompatActivity extends AppCompatActivity implements IActivity {

	protected boolean isReady = false;
	protected Handler backgroundHandler; // 后台线程Handler
	protected HandlerThread backgroundThread;
	/**
	 * Fixed when the instance is constructed, so every HandlerThread that startBackgroundThread
	 * creates for this activity carries the same name.
	 */
	String threadName = "t_get_thread" + System.currentTimeMillis(); // 后台线程名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with popActivity in onDestroy; registration happens after super.onCreate.
		XApp.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		XApp.getInstance().popActivity(this);
		// Each teardown step is wrapped on its own, so an exception in one still lets the
		// following steps and super.onDestroy run.
		try {
			dismissLoading();
		}catch(Exception e){
		}
		try {
			// Drops every dialog that DialogFactory pooled under this activity's toString prefix,
			// so the static pool stops referencing this activity's dialogs.
			DialogFactory.removeDialog(this);
		}catch(Exception e){
		}
		stopBackgroundThread();

		// Runs last, after the dialogs and thread are released, to clear InputMethodManager fields
		// that still point at views of this activity.
		fixInputMethodManagerLeak(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the dialog whenever the activity leaves the screen; the same mLoadingDialog
		// instance is reused by the next showLoading.
		dismissLoading();
	}


	@Override
	public void onBackPressed() {
		try{
			// An exception from the default back handling is printed instead of propagating.
			super.onBackPressed();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void finish() {
		// Hides the soft keyboard before the window goes away.
		AndroidUtils.hideInputMothed(this, getWindow().getDecorView());
		super.finish();
	}

	// ----------------------------ProgressDialog: begin --------------------------------------------

	private LoadingDialog mLoadingDialog;

	@Override
	public final void showLoading() {
		// Default text comes from the txt_loading string resource.
		showLoading(XApp.getInstance().getResources().getString(R.string.txt_loading));
	}

	@Override
	public void showLoading(String msg) {
		// Single-message overloads wrap the text in a one-element list and delegate to the
		// matching list overload.
		final List<String> msgs = new ArrayList<String>();
		msgs.add(msg);
		showLoading(msgs);
	}

	@Override
	public void showLoading(String msg, boolean cancelable) {
		final List<String> msgs = new ArrayList<String>();
		msgs.add(msg);
		showLoading(msgs, cancelable);
	}

	@Override
	public void showLoading(String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		final List<String> msgs = new ArrayList<String>();
		msgs.add(msg);
		showLoading(msgs, cancelable, cancelListener);
	}

	@Override
	public void showLoading(String msg, boolean cancelable, final DialogInterface.OnKeyListener keyListener) {
		final List<String> msgs = new ArrayList<String>();
		msgs.add(msg);
		showLoading(msgs, cancelable, keyListener);
	}

	@Override
	public void showLoading(String msg, boolean cancelable, final DialogInterface.OnCancelListener cancelListener,
							final DialogInterface.OnKeyListener keyListener) {
		final List<String> msgs = new ArrayList<String>();
		msgs.add(msg);
		showLoading(msgs, cancelable, cancelListener, keyListener);
	}

	@Override
	public final void showLoading(final List<String> msgs) {
		// Defaults: cancelable is true and both listeners are null.
		showLoading(msgs, true);
	}

	@Override
	public final void showLoading(final List<String> msgs, final boolean cancelable) {
		showLoading(msgs, cancelable, (DialogInterface.OnCancelListener) null);
	}

	@Override
	public final void showLoading(final List<String> msgs, final boolean cancelable,
								  final DialogInterface.OnCancelListener cancelListener) {
		showLoading(msgs, cancelable, cancelListener, null);
	}

	@Override
	public final void showLoading(final List<String> msgs, final boolean cancelable,
								  final DialogInterface.OnKeyListener keyListener) {
		showLoading(msgs, cancelable, null, keyListener);
	}

	/**
	 * 显示加载提示.
	 *
	 * @param msgs
	 *            显示的提示文本
	 * @param cancelable
	 *            dialog是否可以被取消
	 * @param cancelListener
	 *            dialog取消监听
	 * @param keyListener
	 *            dialog按键监听
	 */
	@Override
	public final void showLoading(final List<String> msgs, final boolean cancelable,
								  final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnKeyListener keyListener) {
		// A finishing activity gets no dialog at all; nothing is posted.
		if (this.isFinishing()) {
			return;
		}
		// Posting lets callers on any thread use this; on the UI thread runOnUiThread runs the
		// runnable immediately.
		this.runOnUiThread(new DoShowloadDialogRunnable(this,msgs,cancelListener,keyListener,cancelable));
	}

	/**
	 * 关闭加载提示.
	 */
	@Override
	public final void dismissLoading() {
		XBaseAppCompatActivity.this.runOnUiThread(new DoDismissDialogRunnable(this));
	}


    @Override
    public final boolean isShowingLoading(){
        // Reads the field directly, so right after showLoading from a background thread this can
        // still return false until the posted runnable has run.
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

	@Override
	public final void setLoadingMessage(final List<String> msgs) {
		// Only changes the text of a dialog that already exists; before the first showLoading the
		// posted runnable does nothing.
		XBaseAppCompatActivity.this.runOnUiThread(new DoSetDialogTipMsgRunnable(this, msgs));
	}

	/**
	 * Holds the activity weakly so a queued runnable does not keep a destroyed activity in memory.
	 */
	static class DoDismissDialogRunnable implements Runnable{
		WeakReference<XBaseAppCompatActivity> activityRef;

		public DoDismissDialogRunnable(XBaseAppCompatActivity activity){
			activityRef = new WeakReference<XBaseAppCompatActivity>(activity);
		}
		XBaseAppCompatActivity getActivity(){
			return activityRef != null ? activityRef.get() : null;
		}
		@Override
		public void run() {
			XBaseAppCompatActivity activity = getActivity();
			if (activity != null && !activity.isFinishing() && activity.mLoadingDialog != null) {
				try {
					if(activity.isShowingLoading()) {
						activity.mLoadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	static class DoSetDialogTipMsgRunnable implements Runnable{
		WeakReference<XBaseAppCompatActivity> activityRef;
		/**
		 * The messages are copied at construction, so later changes to the caller's list have no
		 * effect; a null list gives an empty one.
		 */
		final List<String> messages = new ArrayList<String>();

		public DoSetDialogTipMsgRunnable(XBaseAppCompatActivity activity,List<String> messageList){
			activityRef = new WeakReference<XBaseAppCompatActivity>(activity);
			if(messageList != null){messages.addAll(messageList);}
		}
		XBaseAppCompatActivity getActivity(){
			return activityRef != null ? activityRef.get() : null;
		}
		@Override
		public void run() {
			XBaseAppCompatActivity activity = getActivity();
			if (activity != null && !activity.isFinishing() && activity.mLoadingDialog != null) {
				activity.mLoadingDialog.setMessage(messages);
			}
		}
	}
	static class DoShowloadDialogRunnable implements Runnable{
		WeakReference<XBaseAppCompatActivity> activityRef;
		List<String> messages = new ArrayList<String>();
		DialogInterface.OnCancelListener cancelListener;
		DialogInterface.OnKeyListener keyListener;
		boolean cancelable;
		public DoShowloadDialogRunnable(XBaseAppCompatActivity activity, List<String> messageList,
										DialogInterface.OnCancelListener cancelListener, DialogInterface.OnKeyListener keyListener, boolean cancelable){
			activityRef = new WeakReference<XBaseAppCompatActivity>(activity);
			if(messageList != null) {
				this.messages.addAll(messageList);
			}
			this.cancelListener = cancelListener;
			this.keyListener = keyListener;
			this.cancelable = cancelable;
		}
		XBaseAppCompatActivity getActivity(){
			return activityRef != null ? activityRef.get() : null;
		}
		@Override
		public void run() {
			XBaseAppCompatActivity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				// Created once per activity and reused across every later show.
				if(activity.mLoadingDialog == null){
					activity.mLoadingDialog = LoadingDialog.newInstance();
				}
				// Listeners and cancelable are overwritten on every show, so calling an overload
				// that passes null clears listeners set by an earlier call.
				activity.mLoadingDialog.setOnKeyListener(keyListener);
				activity.mLoadingDialog.setOnCancelListener(cancelListener);
				activity.mLoadingDialog.setCancelable(cancelable);
				activity.mLoadingDialog.setMessage(messages);
				// When the dialog is already visible, a repeated showLoading only refreshes its
				// message, listeners and cancelable flag.
				if (activity.mLoadingDialog == null || !activity.mLoadingDialog.isShowing() && !activity.isFinishing()) {
					activity.mLoadingDialog.show(activity);
				}
			}
		}
	}

	/**
	 * An existing thread is quit with its pending work discarded before a new one starts.
	 * getLooper blocks until the new thread's looper exists and returns null if the thread is not
	 * alive, in which case no handler is set.
	 */
	protected synchronized void startBackgroundThread() {
		if(backgroundThread != null) {
			if (backgroundHandler != null) {
				backgroundHandler.removeCallbacksAndMessages(null);
			}
			backgroundHandler = null;
			backgroundThread.quit();
			backgroundThread = null;
		}

		backgroundThread = new HandlerThread(threadName);
		backgroundThread.start();
		Looper looper = backgroundThread.getLooper();
		if (looper != null) {
			backgroundHandler = new Handler(looper);
		}
	}

	/**
	 * Pending callbacks are removed before quitting. On API 18 and later quitSafely lets the
	 * message already running finish. Both fields are then nulled so the next
	 * runOnBackgroundThread starts a fresh thread.
	 */
	protected synchronized void stopBackgroundThread() {
		if (backgroundHandler != null) {
			backgroundHandler.removeCallbacksAndMessages(null);
		}
		if (backgroundThread != null) {
			try {
				if (Build.VERSION.SDK_INT >= 18) {
					backgroundThread.quitSafely();
				} else {
					backgroundThread.quit();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		backgroundHandler = null;
		backgroundThread = null;
	}

	/**
	 * Only removes a runnable that is still queued; one already running completes.
	 */
	public final synchronized void removeBackgroundRunnable(Runnable runable) {
		if (runable != null && backgroundThread != null) {
			if (backgroundHandler != null && backgroundHandler != null) {
				backgroundHandler.removeCallbacks(runable);
			}
		}
	}

	/**
	 * Posts from a finishing activity are dropped. Otherwise the thread is started on first use or
	 * after a stop, under the same monitor as start and stop.
	 */
	public final synchronized void runOnBackgroundThread(Runnable runable) {
		if (isFinishing()) {
			return;
		}
		if (backgroundThread == null || backgroundHandler == null) {
			startBackgroundThread();
		}
		if (backgroundHandler != null) {
			backgroundHandler.post(runable);
		}
	}

	// -------------------------------- ProgressDialog: end ---------------------

	/**
	 * 修复输入法内存泄露
	 */
	public static void fixInputMethodManagerLeak(Context context) {
		// Clears InputMethodManager's view references that belong to the given context, so that
		// the context can be garbage-collected.
		if (context == null) {
			return;
		}

		InputMethodManager imm = null;
		try {
			imm = (InputMethodManager) context.getSystemService(
					Context.INPUT_METHOD_SERVICE);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (imm == null) {
			return;
		}

		// Looked up by reflection; a field missing on the running platform throws, is printed, and
		// the loop moves on to the next name.
		String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
		Field f = null;
		Object obj_get = null;
		for (int i = 0; i < arr.length; i ++) {
			String param = arr[i];
			try{
				f = imm.getClass().getDeclaredField(param);
				if (f.isAccessible() == false) {
					f.setAccessible(true);
				}
				obj_get = f.get(imm);
				// A null field is skipped. A view from another context stops the loop, leaving the
				// remaining fields untouched because they belong to a newer screen.
				if(obj_get != null && obj_get instanceof View) {
					if(((View) obj_get).getContext() == context) { // 被InputMethodManager持有引用的context是想要目标销毁的
						f.set(imm, null); // 置空，破坏掉path to gc节点
					} else {
						// 不是想要目标销毁的，即为又进了另一层界面了，不要处理，避免影响原逻辑,也就不用继续for循环了
						break;
					}
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

}
