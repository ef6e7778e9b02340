/*
 * Slides the current and next pages up or down together, following the finger's vertical travel.
 * onDown records the start y, onScroll clamps the offset, and onUp clamps again from the release
 * point and chooses revert or completion. Each animation runs on a new thread that steps posY with
 * a Scroller while onDraw reads it. When enabled, the pages move up toward the next page;
 * otherwise they move down.
 */
package com.milevia.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Scroller;

public class VerticalFlipPage extends FlipPage{
    /**
     * Vertical offset of the current page in pixels, at or below 0 when enabled and at or above 0
     * otherwise, shared with the animation thread and onDraw.
     */
    private float posY = 0;
    /**
     * 开始滑动前是y位置，用来计算偏移值
     */
    private float startPosY = 0;
    /**
     * Revert threshold in pixels, taken as the screen width divided by 10 with integer division,
     * for example 108 for a 1080 px wide screen.
     */
    private float flipPageMaxY = 0;
    protected int animDuration = 1000;// 费时
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fontColor;

    public VerticalFlipPage(Context c, int index, int color, int screenWidth, int screenHeight) {
        this.context = c;
        pageIndex = index;
        fontColor = color;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        flipPageMaxY = screenWidth / 10;
        scroller = new Scroller(c);
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        flipPageMaxY = screenWidth / 10;
    }

    public void setFlipNextPage(boolean next) {
        enabled = next;
    }

    public void onDown(float x, float y) {
        animating = false;
        running = false;
        posY = 0;
        // Only y matters here; x is ignored by every handler in this class.
        startPosY = y;
        callBack.callBackRepaint();
    }

    public void onScroll(float x, float y) {
        animating = true;
        // Drag distance is measured from the down point and pinned to 0 when it goes against the
        // flip direction.
        posY = y -startPosY;
        if (enabled) {
            if (posY > 0) {
                posY = 0;
            }
        } else {
            if (posY < 0) {
                posY = 0;
            }
        }
        callBack.callBackRepaint();
    }

    public void onUp(float x, float y) {
        running = true;
        // As in onScroll, the release offset is recomputed and clamped. A release past the
        // start in the wrong direction counts as zero, and the animation starts from there.
        posY = y -startPosY;
        if (enabled ? posY > 0 : posY < 0) {
            posY = 0;
        }
        // With a 108 px threshold, a drag to -60 reverts to the current page, while -200 or a tap
        // with no scroll since onDown runs the full flip.
        if (animating && Math.abs(posY) < flipPageMaxY) {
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
                    float dy;
                    if (enabled) {
                        // The target is one full screen height off screen, up for a forward flip
                        // and down otherwise.
                        dy = -screenHeight;
                    } else {
                        dy = screenHeight;
                    }
                    scroller.abortAnimation();
                    scroller.startScroll(0, (int) posY, 0, (int) dy, animDuration);
                    // setFinalY makes dy the absolute end point, so from posY -200 on a 1920 px
                    // screen the page moves 1720 px to -1920.
                    scroller.setFinalY((int) dy);
                    // Stops when the Scroller finishes or when stopAnimation or onDown clears
                    // running; each step updates posY and requests a repaint.
                    while (running && scroller.computeScrollOffset()) {
                        posY = scroller.getCurrY();
                        callBack.callBackRepaint();
                        Thread.sleep(1);
                    }
                    scroller.abortAnimation();
                    // finish runs only after a complete animation, never after one that was
                    // stopped.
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
                    int dy = 0;
                    scroller.abortAnimation();
                    // Animates from the drag position back to 0.
                    scroller.startScroll(0, (int) posY, 0, dy, animDuration);
                    scroller.setFinalY(dy);
                    while (running && scroller.computeScrollOffset()) {
                        posY = scroller.getCurrY();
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
        // When idle, only the next page is drawn at full size.
        if (!running && !animating) {
            canvas.drawBitmap(bmpNext, 0, 0, null);
        } else {
            float current = posY;
            // On a forward flip the next page follows directly below the current one; at posY -500
            // on 1920 px they are drawn at -500 and 1420, with a seam line in the font color at
            // 1419.
            if (enabled) {
                canvas.drawBitmap(bmpCurrent, 0, current, paint);
                canvas.drawBitmap(bmpNext, 0, screenHeight + current, paint);
                paint.setColor(fontColor);
                float zy = screenHeight + current -1;
                canvas.drawLine(0, zy, screenWidth, current + screenHeight -1, paint);
            } else {
                // On a backward flip the next page sits one height above the current page and
                // slides down with it, with the seam just below the current page's top edge.
                canvas.drawBitmap(bmpCurrent, 0, current, paint);
                canvas.drawBitmap(bmpNext, 0, current - screenHeight, paint);
                paint.setColor(fontColor);
                canvas.drawLine(0, current+1, screenWidth, current+1, paint);
            }
        }


    }

}
