/*
 * Flip style with no animation: touch moves are ignored, and drawing shows the next page at full
 * size.
 */
package com.milevia.base.FlipPageCollection;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class NoneFlipPage extends FlipPage {

    @Override
    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

    }

    @Override
    public void setFlipNextPage(boolean next) {

    }

    @Override
    public void onDown(float x, float y) {
    }

    @Override
    public void onScroll(float x, float y) {
    }

    @Override
    public void onUp(float x, float y) {
        // Releasing only clears running and repaints, so the next page appears at once without any
        // thread or Scroller.
        running = false;
        callBack.callBackRepaint();
    }

    @Override
    public void autoFlipNextPage() {
    }

    @Override
    public void autoFlipBackPage() {
    }

    @Override
    public void stopAnimation() {
        running = false;
    }

    @Override
    public void onDraw(Canvas canvas, Bitmap bmpCurrent, Bitmap bmpNext) {
        //没有翻页动画的直接绘制下一页的内容
        canvas.drawBitmap(bmpNext, 0, 0, null);
    }
}
