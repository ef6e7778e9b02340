package com.milevia.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;
import android.widget.Scroller;

/**
 * Curls the page from a corner of its right edge. The dragged corner sits at (touchX, touchY);
 * the fold is the perpendicular bisector between it and the corner's rest point. Beyond the fold
 * the page underneath shows, and the folded-over flap, the back of the paper in the background
 * colour, lies on the page. Turning forward the current page curls away over the next one;
 * turning back the previous page (nextBitmap) curls back in over the current one.
 */
public class CurlFlipPage extends FlipPage {
    private float touchX;
    private float touchY;
    /**
     * y of the curled corner: the top edge for a touch in the upper half, else the bottom edge.
     */
    private float cornerY;
    private float startPosX = 0;
    private float startPosY = 0;
    private float flipPageMaxX = 0;
    protected int animDuration = 1000;// 费时
    private int bgColor;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path peeled = new Path();
    private final Path flap = new Path();
    private final Matrix mirror = new Matrix();

    public CurlFlipPage(Context c, int screenWidth, int screenHeight, int bgColor) {
        this.context = c;
        this.bgColor = bgColor | 0xFF000000;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Drags shorter than a tenth of the width spring back, as in the other flip modes.
        flipPageMaxX = screenWidth / 10;
        // The print on the flap shows faintly through the paper.
        backPaint.setAlpha(0x30);
        scroller = new Scroller(c);
        touchX = screenWidth;
        cornerY = screenHeight;
        touchY = cornerY;
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        flipPageMaxX = screenWidth / 10;
    }

    /**
     * Puts the corner where the turn starts: at rest on the right edge going forward, fully curled
     * off to the left going back.
     */
    public void setFlipNextPage(boolean next) {
        enabled = next;
        touchX = next ? screenWidth : -screenWidth;
        touchY = cornerY;
    }

    public void onDown(float x, float y) {
        animating = false;
        running = false;
        startPosX = x;
        startPosY = y;
        cornerY = y < screenHeight / 2 ? 0 : screenHeight;
        callBack.callBackRepaint();
    }

    public void onScroll(float x, float y) {
        animating = true;
        float dx = x - startPosX;
        if (enabled) {
            // The corner follows the finger, and only leftwards.
            touchX = screenWidth + Math.min(dx, 0);
        } else {
            // The fold follows the finger as the previous page comes back in.
            touchX = Math.min(-screenWidth + 2 * Math.max(dx, 0), screenWidth);
        }
        // The corner may rise from the bottom edge or drop from the top edge, never leave the page.
        touchY = Math.max(0, Math.min(screenHeight, cornerY + y - startPosY));
        callBack.callBackRepaint();
    }

    public void onUp(float x, float y) {
        running = true;
        // Only onScroll sets animating, so a tap with no drag turns the page. Both forms give
        // the finger's drag distance in the turn's direction.
        float dragged = enabled ? screenWidth - touchX : (touchX + screenWidth) / 2;
        if (animating && dragged < flipPageMaxX) {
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
        // Forward the corner travels to one width left of the page, which uncovers the whole next
        // page; back it travels to the right edge, which lays the previous page flat.
        animateCorner(enabled ? -screenWidth : screenWidth);
    }

    public void autoFlipBackPage() {
        animateCorner(enabled ? screenWidth : -screenWidth);
    }

    private void animateCorner(final int endX) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    int endY = (int) cornerY;
                    scroller.abortAnimation();
                    scroller.startScroll((int) touchX, (int) touchY, endX - (int) touchX, endY - (int) touchY, animDuration);
                    // The loop ends when the scroller finishes or when stopAnimation or onDown
                    // clears running. finish is reported only in the first case.
                    while (running && scroller.computeScrollOffset()) {
                        touchX = scroller.getCurrX();
                        touchY = scroller.getCurrY();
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
        if (!running && !animating) {
            canvas.drawBitmap(bmpNext, 0, 0, null);
        } else if (enabled) {
            drawCurl(canvas, bmpCurrent, bmpNext);
        } else {
            drawCurl(canvas, bmpNext, bmpCurrent);
        }
    }

    /**
     * Draws top curled at the current corner over under.
     */
    private void drawCurl(Canvas canvas, Bitmap top, Bitmap under) {
        float cx = screenWidth;
        float cy = cornerY;
        float tx = touchX;
        float ty = touchY;
        float len = (float) Math.hypot(tx - cx, ty - cy);
        if (len < 1) {
            canvas.drawBitmap(top, 0, 0, null);
            return;
        }
        // n: unit normal of the fold pointing at the corner's rest point; u: along the fold.
        float nx = (cx - tx) / len;
        float ny = (cy - ty) / len;
        float ux = -ny;
        float uy = nx;
        float mx = (cx + tx) / 2;
        float my = (cy + ty) / 2;
        float far = (screenWidth + screenHeight) * 2;
        // The half plane beyond the fold, on the corner's side.
        peeled.reset();
        peeled.moveTo(mx + ux * far, my + uy * far);
        peeled.lineTo(mx + ux * far + nx * far, my + uy * far + ny * far);
        peeled.lineTo(mx - ux * far + nx * far, my - uy * far + ny * far);
        peeled.lineTo(mx - ux * far, my - uy * far);
        peeled.close();
        float shadow = Math.max(screenWidth / 20f, 1);

        // The top page up to the fold.
        canvas.save();
        canvas.clipPath(peeled, Region.Op.DIFFERENCE);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.restore();

        // The page underneath beyond the fold, darkened along it.
        canvas.save();
        canvas.clipPath(peeled);
        canvas.drawBitmap(under, 0, 0, null);
        shadowPaint.setShader(new LinearGradient(mx, my, mx + nx * shadow, my + ny * shadow,
                0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawPaint(shadowPaint);
        canvas.restore();

        // The flap is the curled part mirrored across the fold.
        float a = ux * ux - uy * uy;
        float b = 2 * ux * uy;
        mirror.setValues(new float[]{a, b, mx - a * mx - b * my, b, -a, my - b * mx + a * my, 0, 0, 1});
        flap.reset();
        flap.addRect(0, 0, screenWidth, screenHeight, Path.Direction.CW);
        flap.transform(mirror);
        canvas.save();
        canvas.clipPath(peeled, Region.Op.DIFFERENCE);
        canvas.clipPath(flap);
        canvas.drawColor(bgColor);
        canvas.drawBitmap(top, mirror, backPaint);
        shadowPaint.setShader(new LinearGradient(mx, my, mx - nx * shadow, my - ny * shadow,
                0x44000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawPaint(shadowPaint);
        canvas.restore();
    }
}
