/*
 * A list view that measures itself to the full height of all its rows instead of scrolling, for
 * use inside a scrolling parent.
 */
package com.milevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FTListView extends ListView {
    public FTListView(Context context) {
        super(context);
    }

    public FTListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FTListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {



        // MeasureSpec stores the mode in the top two bits, so MAX_VALUE is shifted right by two.
        // AT_MOST with that near-unbounded size lets all rows count.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2,

                MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
