/*
 * Pairs a Fresco drawee view with one Instrumentation. The four controller events that the
 * listener overrides move that tracker's state, and onDraw paints the tracker's text over the
 * image after the view's own drawing. initInstrumentation supplies the tag and the PerfListener;
 * without a tag nothing is drawn, and without a listener nothing is reported.
 */
package com.galnozo.instrumentation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.GenericDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A drawee view whose controller events (see getListener) drive its {@link Instrumentation}.
 */
public class InstrumentedDraweeView extends GenericDraweeView implements Instrumented {
  /**
   * Created in both constructors before any event can arrive, so the listener never sees it as
   * null.
   */
  private Instrumentation mInstrumentation;

  private final ControllerListener<ImageInfo> mListener = new BaseControllerListener<ImageInfo>() {
    @Override
    public void onSubmit(String id, Object callerContext) {
      // A submit while a load is still running first ends the old one as cancelled.
      mInstrumentation.onStart();
    }

    @Override
    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
      // Only the final image ends the timing; intermediate images leave the load running.
      mInstrumentation.onSuccess();
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
      mInstrumentation.onFailure();
    }

    @Override
    public void onRelease(String id) {
      // Fires when the controller releases its image; if the load already ended, finish returns
      // false and nothing is reported.
      mInstrumentation.onCancellation();
    }
  };

  public InstrumentedDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
    super(context, hierarchy);
    mInstrumentation = new Instrumentation(this);
  }

  public InstrumentedDraweeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mInstrumentation = new Instrumentation(this);
  }

  @Override
  public void initInstrumentation(final String tag, final PerfListener listener) {
    mInstrumentation.init(tag, listener);
  }

  /**
   * The listener to set on this view's controller so its loads are reported.
   */
  public ControllerListener<ImageInfo> getListener() {
    return mListener;
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    // Called after super, so the text lies on top of the image.
    mInstrumentation.onDraw(canvas);
  }
}
