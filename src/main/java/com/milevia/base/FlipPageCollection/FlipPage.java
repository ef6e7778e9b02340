/*
 * Base for page-turn effects. A subclass draws one frame from the current and next page bitmaps in
 * onDraw, reacts to touch through onDown/onScroll/onUp, and reports back through the callback set
 * with setCallBack.
 */
package com.milevia.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Scroller;

public abstract class FlipPage {
    protected int screenWidth;
    protected int screenHeight;
    protected Context context;
    protected Scroller scroller;
    protected int pageIndex = -1;
    
    
    protected FlipPageCallBack callBack;
    protected boolean enabled = true;
    /**
     * AutoReadFlipPage sets this in start()/onResume() and checks it to keep its tick loop going.
     */
    protected boolean running = false;
    protected boolean animating = false;

    public abstract void setScreenSize(int width, int height);
    public abstract void onDraw(Canvas canvas, Bitmap currentBitmap, Bitmap nextBitmap);
    public abstract void setFlipNextPage(boolean isNext);
    public abstract void onDown(float x, float y);
    public abstract void onScroll(float x, float y);
    public abstract void onUp(float x, float y);
    public abstract void autoFlipNextPage();
    public abstract void autoFlipBackPage();
    public abstract void stopAnimation();

    public void setCallBack(FlipPageCallBack callBack) {
        this.callBack = callBack;
    }
}
