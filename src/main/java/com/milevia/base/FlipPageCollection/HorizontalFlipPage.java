/*
 * Slides the current and next page bitmaps sideways together as the user drags, then completes or
 * reverts the flip with a Scroller-driven animation. onDown records where the touch started,
 * onScroll turns the finger's travel into a clamped offset, and onUp uses that distance to choose
 * between autoFlipNextPage and backPage followed by autoFlipBackPage. Each animation runs on a new
 * thread that steps the offset and asks the callback to repaint, so onDraw reads an offset written
 * from another thread. The enabled flag sets the direction: true moves the pages left toward the
 * next one, false moves them right.
 */
package com.milevia.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Region;
import android.widget.Scroller;

public class HorizontalFlipPage extends FlipPage {
    /**
     * Dash pattern of 8 px on and 8 px off with a phase of 1, used for the seam line drawn between
     * the two pages.
     */
    static final PathEffect dashEffect = new DashPathEffect(new float[]{8, 8, 8, 8}, 1);
    /**
     * Offset in pixels of the current page from its resting place; it stays at or below 0 when
     * enabled and at or above 0 otherwise, is written by the touch handlers and the animation
     * thread, and is read by onDraw.
     */
    private float posX = 0;
    /**
     * 开始滑动前是x位置，用来计算偏移值
     */
    private float startPosX = 0;
    /**
     * Drag distance below which a release reverts the flip; integer division makes it 108 for a
     * 1085 px wide screen.
     */
    private float flipPageMaxX = 0;
    protected int animDuration = 1000;// 费时
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fontColor;

    public HorizontalFlipPage(Context c, int index, int color, int screenWidth, int screenHeight) {
        this.context = c;
        pageIndex = index;
        fontColor = color;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        flipPageMaxX = screenWidth / 10;
        scroller = new Scroller(c);
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The revert threshold is recomputed here so it follows the new width.
        flipPageMaxX = screenWidth / 10;
    }

    public void setFlipNextPage(boolean next) {
        enabled = next;
    }

    public void onDown(float x, float y) {
        // Clearing running makes any animation thread still looping exit without calling finish,
        // so a new touch takes over from it.
        animating = false;
        running = false;
        posX = 0;
        startPosX = x;
        callBack.callBackRepaint();
    }

    public void onScroll(float x, float y) {
        animating = true;
        // The offset is measured from the down point, not from the previous move; the clamp stops
        // the page being dragged against the flip direction, so dragging right by 40 while enabled
        // leaves it at 0.
        posX = x - startPosX;
        if (enabled) {
            if (posX > 0) {
                posX = 0;
            }
        } else {
            if (posX < 0) {
                posX = 0;
            }
        }
        callBack.callBackRepaint();
    }

    public void onUp(float x, float y) {
        running = true;
        // animating is true only if onScroll ran since onDown, so a tap with no drag completes the
        // flip; on a 1080 px screen a drag to -80 reverts and a drag to -150 completes.
        if (animating && Math.abs(posX) < flipPageMaxX) {
            animating = false;
            callBack.backPage();
            autoFlipBackPage();
        } else {
            autoFlipNextPage();
        }
    }

    public void stopAnimation() {
        running = false;
    }

    public void autoFlipNextPage() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    float dx;
                    // The target is one full width off screen in the flip direction.
                    if (enabled) {
                        dx = -screenWidth;
                    } else {
                        dx = screenWidth;
                    }
                    scroller.abortAnimation();
                    scroller.startScroll((int) posX, 0, (int) dx, 0, animDuration);
                    // setFinalX makes dx the absolute end point rather than a delta from posX, so
                    // from posX -300 on a 1080 px screen the page travels 780 px to -1080.
                    scroller.setFinalX((int) dx);
                    // The loop stops early if stopAnimation or onDown clears running; each step
                    // publishes the Scroller's current x and requests a repaint, sleeping 1 ms
                    // between steps.
                    while (running && scroller.computeScrollOffset()) {
                        posX = scroller.getCurrX();
                        callBack.callBackRepaint();
                        Thread.sleep(1);
                    }
                    scroller.abortAnimation();
                    // finish is reported only when the animation ran to its end, not when it was
                    // cut short.
                    if (running) {
                        running = false;
                        callBack.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }

    public void autoFlipBackPage() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    int dx = 0;
                    scroller.abortAnimation();
                    // Animates from wherever the drag stopped back to 0 over animDuration.
                    scroller.startScroll((int) posX, 0, dx, 0, animDuration);
                    scroller.setFinalX(dx);
                    while (running && scroller.computeScrollOffset()) {
                        scroller.computeScrollOffset();
                        posX = scroller.getCurrX();
                        callBack.callBackRepaint();
                        Thread.sleep(1);
                    }
                    scroller.abortAnimation();
                    if (running) {
                        running = false;
                        callBack.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }

    public void onDraw(Canvas canvas, Bitmap bmpCurrent, Bitmap bmpNext) {
        // When idle, the flip counts as done and only the next page is shown at full size.
        if (!running && !animating) {
            canvas.drawBitmap(bmpNext, 0, 0, null);
        } else {
            float current = posX;
            // In a forward flip the current page moves left and the next page follows right behind
            // it; at posX -300 on 1080 px they are drawn at -300 and 780, with the dashed seam at
            // x 779.
            if (enabled) {
                canvas.drawBitmap(bmpCurrent, current, 0, null);
                canvas.drawBitmap(bmpNext, screenWidth + current, 0, null);
                paint.setColor(fontColor);
                paint.setPathEffect(dashEffect);
                float zx = screenWidth + current - 1;
                canvas.drawLine(zx, 0, current + screenWidth - 1, screenHeight, paint);
            } else {
                // In a backward flip the next page sits one width to the left of the current page
                // and slides in with it, and the seam is drawn just right of the current page's
                // left edge.
                canvas.drawBitmap(bmpCurrent, current, 0, null);
                canvas.drawBitmap(bmpNext, current - screenWidth, 0, null);
                paint.setColor(fontColor);
                paint.setPathEffect(dashEffect);
                canvas.drawLine(current + 1, 0, current + 1, screenHeight, paint);
            }
        }

        Path path0 = new Path();
        path0.reset();
        path0.moveTo(0, 0);
        path0.lineTo(screenWidth, 0);
        path0.lineTo(screenWidth, screenHeight);
        path0.lineTo(0, screenHeight);
        path0.close();
        canvas.save();
        canvas.clipPath(path0, Region.Op.DIFFERENCE);
        canvas.restore();
    }

}
