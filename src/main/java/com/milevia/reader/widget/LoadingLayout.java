/*
 * Frame container that inflates a loading layout and keeps a reference to its tip text view.
 * Callers can then change the message and toggle visibility.
 */
package com.milevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milevia.reader.R;
import com.milevia.widget.XMViewUtil;

public class LoadingLayout extends FrameLayout {
	private TextView mTxtTip;

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadingLayout(Context context) {
		super(context);
		init(context);
	}

	public void setMessage(String msg) {
		XMViewUtil.setText(mTxtTip, msg);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.common_load_layout, this);
		// Found once here so setMessage needs no lookup. Both constructors call init, so the field
		// is set before any caller can use it.
		mTxtTip = (TextView) findViewById(R.id.txt_tip);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE rather than INVISIBLE, so the hidden layout takes up no space.
		setVisibility(View.GONE);
	}
}
