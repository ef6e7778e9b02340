/*
 * Swipe-to-go-back container. A ViewDragHelper lets any child be dragged only to the right,
 * between 0 and the layout's width, and on release settles it back or all the way out.
 * computeScroll drives the settle animation, and once a slide-out finishes it calls the listener's
 * slidOut. Dragging runs only while sliding is enabled, a listener is set and that listener does
 * not report isIntercepted. Detaching drops the helper and the listener; reattaching rebuilds the
 * helper, but the listener must be set again.
 */
package com.milevia.xw.ui.view;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.api.utils.AndroidUtils;

public class SlidingBackLayout extends LinearLayout {
	/**
	 * A sensitivity of 1 keeps the helper's default touch slop.
	 */
	private static final float TOUCH_SLOP_SENSITIVITY = 1.f;

    /**
     * startSlide fires when the helper tries to capture a child, and slidOut fires after a
     * slide-out settles. When isIntercepted returns true, dragging is off.
     */
    public interface SlidingListener{
        void slidOut();
        void startSlide();
        boolean isIntercepted();
    }

	private static final String TAG = SlidingBackLayout.class.getSimpleName();
	
	private ViewDragHelper mDragHelper;
	
	private int mDragRange;
	
	/**
	 * Set on release when the view is sent out, and consumed by computeScroll so that slidOut is
	 * called once.
	 */
	private boolean mToFinish;
	
	private SlidingListener mListener;

	 private boolean mSlidEnabled=true;
	
	public SlidingBackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	} 

	public SlidingBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public SlidingBackLayout(Context context) {
		this(context, null, 0);
		init();
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDragHelper = null;
        mListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mDragHelper == null) {
            init();
        }
    }

	public void setSlidEnabled(boolean b){
		this.mSlidEnabled=b;
	}
	 
	
	private void init(){
		mToFinish = false;
		
		mDragHelper = ViewDragHelper.create(this, TOUCH_SLOP_SENSITIVITY, new ViewDragHelper.Callback() {
			
			@Override
			public boolean tryCaptureView(View arg0, int arg1) {
				mToFinish = false;
                // Hides the soft keyboard as soon as a drag starts.
                AndroidUtils.hideInputMothed(getContext(), SlidingBackLayout.this);
                if (mListener != null) {
					mListener.startSlide();
				}
				return true;
			}
			
			@Override
			public int getViewHorizontalDragRange(View child) {
				return mDragRange;
			}
			
			@Override
			public int getViewVerticalDragRange(View child) {
				return 0;
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) { 
				super.onViewPositionChanged(changedView, left, top, dx, dy);
			}
			
			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				// Example with width 1080: left -30 becomes 0, and left 1200 becomes 1080.
				if (left < 0) {
					left = 0;
				}else {
					if (left > mDragRange) {
						left = mDragRange;
					}
				}
				return left;
			}
			
			@Override
			public int clampViewPositionVertical(View child, int top, int dy) {
				return 0;
			}
			
			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				super.onViewReleased(releasedChild, xvel, yvel);
				// Example with width 1080: left 400 at 200 px/s settles back, while left 600, or
				// any left at 1500 px/s, slides out.
				if (xvel < 1000 && releasedChild.getLeft() < mDragRange * 0.5) {
					mToFinish = false;
					mDragHelper.settleCapturedViewAt(0, 0);
					// invalidate starts the computeScroll loop that animates the settle.
					invalidate();
				}else {
					mToFinish = true;
					mDragHelper.settleCapturedViewAt(mDragRange, 0);
					invalidate();
				}
			}
			
			@Override
			public void onEdgeDragStarted(int edgeFlags, int pointerId) {
				super.onEdgeDragStarted(edgeFlags, pointerId);
			}
		});
	}
	
	@Override
	public void computeScroll() {
		if (mDragHelper.continueSettling(true)) {
			invalidate();
		}else {
			if (mToFinish && mListener != null) {
				mToFinish = false;
				mListener.slidOut();
			}
		}
	}

	private float moveY=0;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moveY=ev.getRawY();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				moveY=ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE: {
				float rawY = ev.getRawY();
				// A vertical move of 10 pixels or more from the down point cancels the drag and
				// leaves the gesture to the children.
				if (Math.abs(moveY - rawY) >= 10) {
					mDragHelper.cancel();
					return false;
				}
				break;
			}
		}
		if (mSlidEnabled && mListener != null && !mListener.isIntercepted()) {
			try {
				return mDragHelper.shouldInterceptTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mSlidEnabled && mListener != null && !mListener.isIntercepted()) {
			try {
				mDragHelper.processTouchEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	// Consumes the whole event stream while sliding is active, so the helper sees every
        	// event after capture.
        	return true;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh); 
		
		// Until the first size change the range is 0, so every drag is clamped to 0.
		mDragRange = getMeasuredWidth();
	}
	
	public void setSlidingListener(SlidingListener listener){
		mListener = listener;
	} 
}
