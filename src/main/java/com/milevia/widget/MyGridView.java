/*
 * A grid view that swallows drag gestures so it never scrolls by touch.
 */
package com.milevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends  GridView {

    public MyGridView(Context context) {

        super(context);

    }



    public MyGridView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }



    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

    }



    @Override

    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Move events are consumed without calling super, which stops scrolling. Down and up
        // events still reach super, so taps on items can still be handled.
        if(ev.getAction() == MotionEvent.ACTION_MOVE) {

            return true;//禁止Gridview进行滑动

        }

        return super.dispatchTouchEvent(ev);

    }

}
