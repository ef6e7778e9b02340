/*
 * Abstract AsyncTask base with Object parameters and progress values and a Boolean result, which
 * keeps the Context and settings given at construction.
 */
package com.ft.core.task;

import android.content.Context;
import android.os.AsyncTask;

public abstract class DoWorkTask extends AsyncTask<Object, Object, Boolean> {

	private Context mCtx;

	private boolean mIsClient;

	private boolean mCancelable;

	private String mTipMsg;

	/**
	 * DoWorkTaskCancelListener sets this to true when its dialog is cancelled.
	 */
	protected boolean cancelled = false;

	/**
	 * Leaves isClient false and cancelable true; the three-argument form also keeps cancelable
	 * true.
	 */
	public DoWorkTask(Context ctx, String tipMsg) {
		this.mCtx = ctx;
		this.mIsClient = false;
		this.mCancelable = true;
		this.mTipMsg = tipMsg;
	}

	public DoWorkTask(Context ctx, String tipMsg, boolean isClient,
			boolean cancelable) {
		this.mCtx = ctx;
		this.mIsClient = isClient;
		this.mCancelable = cancelable;
		this.mTipMsg = tipMsg;
	}

	public DoWorkTask(Context ctx, String tipMsg, boolean isClient) {
		this.mCtx = ctx;
		this.mIsClient = isClient;
		this.mCancelable = true;
		this.mTipMsg = tipMsg;
	}

	public Context getContext() {
		return mCtx;
	}
}
