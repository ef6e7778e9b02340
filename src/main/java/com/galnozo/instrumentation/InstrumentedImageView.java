package com.galnozo.instrumentation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * An ImageView that reports its image loads through {@link Instrumentation}.
 *
 * <p>
 *   <b>NOTE:</b> This class does <em>NOT</em> support setImageResource or
 *   setImageURI. You must use setImageDrawable.
 * </p>
 */
public class InstrumentedImageView extends ImageView implements Instrumented {
  /**
   * Tracks the load lifecycle of this view.
   */
  private final Instrumentation mInstrumentation;

  public InstrumentedImageView(Context context) {
    super(context);
    mInstrumentation = new Instrumentation(this);
  }

  @Override
  public void initInstrumentation(final String tag,
                                  final PerfListener listener) {
    // Runs init before onStart so the start is recorded against the new tag and listener.
    mInstrumentation.init(tag, listener);
    mInstrumentation.onStart();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Runs after super so the drawn frame is already on the canvas.
    mInstrumentation.onDraw(canvas);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    if (drawable == null) {
      mInstrumentation.onFailure();
    }

    if (drawable != null) {
      mInstrumentation.onSuccess();
    }

    // A null drawable is reported as a failure and not set; the current image stays.
    if (drawable != null) {
      super.setImageDrawable(drawable);
    }
  }

  @Override
  public void setImageResource(int resId) {
    // Throws so every image goes through setImageDrawable.
    throw new UnsupportedOperationException();
  }

  @Override
  public void setImageURI(Uri uri) {
    throw new UnsupportedOperationException();
  }
}
