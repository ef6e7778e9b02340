package com.galnozo.instrumentation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * Tracks one view's image request: onStart begins it, onSuccess or onFailure ends it, and a new
 * start while one is running ends the old one as cancelled. Each end reports the wait time to
 * the PerfListener; onDraw writes the tag and the state over the view.
 */
public class Instrumentation {
  private static final int NOT_STARTED = 0;
  private static final int STARTED = 1;
  private static final int SUCCEEDED = 2;
  private static final int FAILED = 3;
  private static final int CANCELLED = 4;

  private final View mView;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private String mTag;
  private PerfListener mPerfListener;
  private int mState = NOT_STARTED;
  private long mStartTime;
  private long mFinishTime;

  public Instrumentation(View view) {
    mView = view;
    mPaint.setColor(Color.RED);
    mPaint.setTextSize(24);
  }

  public void init(final String tag, final PerfListener perfListener) {
    mTag = tag;
    mPerfListener = perfListener;
  }

  public void onStart() {
    if (mState == STARTED) {
      onCancellation();
    }
    mStartTime = SystemClock.uptimeMillis();
    mState = STARTED;
    if (mPerfListener != null) {
      mPerfListener.reportStart();
    }
    mView.invalidate();
  }

  public void onSuccess() {
    if (finish(SUCCEEDED) && mPerfListener != null) {
      mPerfListener.reportSuccess(mFinishTime - mStartTime);
    }
  }

  public void onFailure() {
    if (finish(FAILED) && mPerfListener != null) {
      mPerfListener.reportFailure(mFinishTime - mStartTime);
    }
  }

  public void onCancellation() {
    if (finish(CANCELLED) && mPerfListener != null) {
      mPerfListener.reportCancellation(mFinishTime - mStartTime);
    }
  }

  public void onDraw(final Canvas canvas) {
    if (mTag == null || mState == NOT_STARTED) {
      return;
    }
    String text;
    switch (mState) {
      case SUCCEEDED: text = mTag + ": " + (mFinishTime - mStartTime) + " ms"; break;
      case FAILED: text = mTag + ": failed"; break;
      case CANCELLED: text = mTag + ": cancelled"; break;
      default: text = mTag + ": loading"; break;
    }
    canvas.drawText(text, 8, mPaint.getTextSize() + 4, mPaint);
  }

  /** Ends a running request in the given state; false when none was running. */
  private boolean finish(int state) {
    if (mState != STARTED) {
      return false;
    }
    mFinishTime = SystemClock.uptimeMillis();
    mState = state;
    mView.invalidate();
    return true;
  }
}
