/*
 * A text view that always reports itself as focused, so a marquee-ellipsized line keeps scrolling
 * even when another view holds focus.
 */
package com.milevia.xw.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * textview走马灯
 */
public class AlwaysMarqueeTextView extends AppCompatTextView {
	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * TextView runs its marquee only while it is focused or selected.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

}
