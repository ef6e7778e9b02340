/*
 * Item decoration that leaves a fixed pixel gap under every list item and fills it with a
 * solid-color strip. getItemOffsets reserves the space during layout, and onDraw then paints one
 * strip per attached child into that space, behind the items. Instances are built only through the
 * static factories.
 */
package com.minelio.wr.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewItemDecoration  extends RecyclerView.ItemDecoration{
    /**
     * Gap height and strip thickness in pixels. The constructor always overwrites this
     * initializer.
     */
    int dividerSize = 16;
    ColorDrawable divider;

    public static RecyclerViewItemDecoration instanceForDefault(){
        // A 16 px gap in the same default color used by the next factory.
        return new RecyclerViewItemDecoration(16,0xffe2e2e2);
    }
    public static RecyclerViewItemDecoration instanceForDividerSizeWidthDefaultColor(int dividerSize){
        return new RecyclerViewItemDecoration(dividerSize,0xffe2e2e2);
    }
    public static RecyclerViewItemDecoration instance(int dividerSize, int color){
        return new RecyclerViewItemDecoration(dividerSize,color);
    }

    private RecyclerViewItemDecoration(int dividerSize, int color){
        this.dividerSize = dividerSize;
        divider = new ColorDrawable(color);
    }
    /**
     *  * 这里需要重写给每个item设置间距的方法
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        //设置父容器中每个item的左上右下偏移量
        outRect.set(0, 0, 0, dividerSize);//间距数量自己行比较的，可以动态传入
        //数这里间距值只能使用px非dp
    /*就这样一个简单的方法，可以设置列表每一项的间距，但是这个并不会有绘制功能
    需要给item加背景色和计算方式非常麻烦，而且还有很多边缘效果的情况需要考虑
    所以需要画笔绘制工具来帮助我们实现接下来的效果
     */
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int bottom;
        int left = c.getWidth();
        int right =left;
        int childSize = parent.getChildCount();
        // Only attached children are visited, so strips are drawn for items on screen and
        // recomputed on every draw.
        for (int i = 0; i < childSize; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starting below the bottom margin places the strip in the space that getItemOffsets
            // reserved.
            int top = child.getBottom() + layoutParams.bottomMargin;
            bottom = top + divider.getIntrinsicHeight()/*Drawable的原始高度*/;
            //设置分割线画笔绘制的位置，也可以看作是一个个的矩形块绘制区域
            divider.setBounds(0, top, right,top+dividerSize);
            divider.draw(c);//绘制到画布
        }
    }
}
