/*
 * Frame container that fills itself with a fixed empty-state layout. Both constructors inflate it
 * on creation, so callers need no further setup.
 */
package com.milevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.milevia.reader.R;

public class EmptyViewLayout extends FrameLayout {

	public EmptyViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EmptyViewLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflating with this view as root attaches the layout's views as its children.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.ft_empty_layout, this);
	}

}
