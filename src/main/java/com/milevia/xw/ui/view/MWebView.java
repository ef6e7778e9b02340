/*
 * A web view that shrinks and scrolls itself when the soft keyboard appears, so the last tapped
 * point stays visible. initForSoftInput must be called once the view has layout parameters. It
 * adds a global layout listener that calls possiblyResize, which compares the visible window
 * height with the root height and then either shortens the view by the overlap or restores full
 * height. onTouchEvent supplies the tap position that it uses.
 */
package com.milevia.xw.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.api.utils.AndroidUtils;
import com.milevia.ui.XApp;

public class MWebView extends WebView {

	public MWebView(Context context) {
		super(context);
	}

	public MWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ViewGroup.LayoutParams mLayoutParams;
	private int mUsableHeightPrevious;
	private int mFouceTop = 0;
	private long mLastVisible = 0;


	public void initForSoftInput() {
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Resizes only while this view belongs to the app's last activity.
				if (XApp.getInstance().getLastAcitivty() == getContext()) {
					possiblyResize();
				}
			}
		});

		mLayoutParams = getLayoutParams();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				mFouceTop = (int) event.getRawY();
				break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Returns false whatever the web view did, so the key is reported as unhandled.
		return false;
	}

	/**
	 * Blocks re-entry while a resize is in progress.
	 */
	private boolean mProcessing = false;
	
	public void possiblyResize() {
		if (!mProcessing) {
			mProcessing = true;
			Rect r = new Rect();
			getWindowVisibleDisplayFrame(r);
			int usableHeightNow = r.bottom - r.top;
			if (usableHeightNow != mUsableHeightPrevious) {
				int rootViewHeight = getRootView().getMeasuredHeight();
				int heightDifference = rootViewHeight - usableHeightNow;
				// Example: root 1920 and visible 1000 give 920, which is over 480, so the keyboard
				// counts as shown.
				if (heightDifference > (rootViewHeight / 4)) {
					// keyboard probably just became visible

					long now = System.currentTimeMillis();
					if (now - mLastVisible > 500 && mFouceTop >= r.bottom) {
						// Example: a tap at 1500, a visible bottom of 1100 and 20dp as 60px give
						// 460 to shorten the view and scroll by.
						int scrollDis = mFouceTop - (r.bottom - (int) AndroidUtils.dip2px(getContext(), 20));

						mLayoutParams.height = getMeasuredHeight() - scrollDis - AndroidUtils.getStatusHeight(getContext());

						requestLayout();

						scrollBy(0, scrollDis);

					}
					mLastVisible = now;

				} else {

					mLayoutParams.height = LayoutParams.MATCH_PARENT;
					requestLayout();

				}
				mUsableHeightPrevious = usableHeightNow;

			}
			mProcessing = false;
		}
	}

}
