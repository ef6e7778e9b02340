/*
 * Slides one page over another that stays still, with a 15 px shadow strip along the moving edge.
 * onDown stores the start x, onScroll clamps the drag offset to the flip direction, and onUp
 * either reverts through backPage and autoFlipBackPage or completes through autoFlipNextPage. The
 * animations run on their own threads and write posX, which onDraw reads to place the pages. When
 * enabled, the current page slides left off the still next page; otherwise the next page slides in
 * from the left over the still current page.
 */
package com.milevia.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.Scroller;

import com.milevia.base.view.BookView;

public class OverlapFlipPage extends FlipPage {
    /**
     * 页面阴影效果对象
     */
    private static final GradientDrawable edgeRLShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0x11000000,
            0x00000000});
    /**
     * Offset in pixels of the moving page, clamped to 0 or below when enabled and 0 or above
     * otherwise; shared between the touch handlers, the animation thread and onDraw.
     */
    private float posX = 0;
    /**
     * 开始滑动前是x位置，用来计算偏移值
     */
    private float startPosX = 0;
    /**
     * Release distance below which the flip reverts, for example 108 on a 1080 px wide screen.
     */
    private float flipPageMaxX = 0;
    protected int animDuration = 1000;// 费时
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fontColor;

    public OverlapFlipPage(Context c, int index, int color, int screenWidth, int screenHeight) {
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
        flipPageMaxX = screenWidth / 10;
    }

    public void setFlipNextPage(boolean next) {
        enabled = next;
    }

    public void onDown(float x, float y) {
        animating = false;
        // Clearing running ends any animation loop still in progress without its finish callback.
        running = false;
        posX = 0;
        startPosX = x;
        callBack.callBackRepaint();
    }

    public void onScroll(float x, float y) {
        animating = true;
        // The offset is taken from the down point, and any drag against the flip direction is
        // pinned to 0.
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
        // Only a real drag shorter than a tenth of the width reverts; a tap with no scroll since
        // onDown completes the flip.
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
                    if (enabled) {
                        dx = -screenWidth;
                    } else {
                        dx = screenWidth;
                    }
                    scroller.abortAnimation();
                    scroller.startScroll((int) posX, 0, (int) dx, 0, animDuration);
                    // The end point becomes dx itself rather than posX plus dx, so the move always
                    // stops exactly one width off screen.
                    scroller.setFinalX((int) dx);
                    // Each pass copies the Scroller's x into posX for the next repaint, and it
                    // stops once the Scroller finishes or running is cleared.
                    while (running && scroller.computeScrollOffset()) {
                        posX = scroller.getCurrX();
                        callBack.callBackRepaint();
                        Thread.sleep(1);
                    }
                    scroller.abortAnimation();
                    // finish is called only if nothing stopped the animation early.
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
                    // Returns the page from its drag position to 0.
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
        // Idle state also draws the shadow strip over the left 15 px.
        if (!running && !animating) {
            //停止滑动和动画时，绘制下一页内容
            canvas.drawBitmap(bmpNext, 0, 0, null);
            drawEdge(canvas, 0);
        } else {
            float current = posX;
            if (enabled) {
                canvas.save();
                // Only the strip uncovered on the right, from screenWidth + posX to the right
                // edge, receives the still next page; the current page is then drawn over the
                // rest, shifted by posX.
                canvas.clipRect(screenWidth + current, 0, screenWidth, screenHeight);
                canvas.drawBitmap(bmpNext, 0, 0, null);
                canvas.restore();
                canvas.drawBitmap(bmpCurrent, current, 0, null);
                // The shadow sits at the moving page's right edge and is skipped once that edge is
                // at x 15 or less; at posX -300 on 1080 px it starts at x 780.
                if (screenWidth + current > 15) {
                    drawEdge(canvas, (int) (screenWidth + current));
                }
            } else {
                canvas.save();
                // The still current page is shown only to the right of posX, and the next page is
                // drawn one width to its left so its right edge lands at posX.
                canvas.clipRect(current, 0, screenWidth, screenHeight);
                canvas.drawBitmap(bmpCurrent, 0, 0, null);
                canvas.restore();
                canvas.drawBitmap(bmpNext, current - screenWidth, 0, null);
                if (current > 15) {
                    drawEdge(canvas, (int) current);
                }
            }
        }
    }

    /**
     * Draws the shared shadow drawable as a strip 15 px wide and the full canvas height, starting
     * at x.
     */
    private void drawEdge(Canvas canvas, int x) {
        canvas.save();
        // A negative x counts back from the canvas's right edge, so -20 on a 1080 px canvas
        // becomes 1060.
        if (x < 0) {
            x = canvas.getWidth() + x;
        }
        BookView.edgeLRShadowDrawable.setBounds(x, 0, x + 15, canvas.getHeight());
        BookView.edgeLRShadowDrawable.draw(canvas);
        canvas.restore();
    }
}
