/*
 * Inflates a bar with an undo button, a category label, a percent label and an auto-read button,
 * and passes clicks on the two buttons to a JumpUndoCallback set by the owner. After a click, the
 * undo button hides itself and only reappears when showUndoButton is called.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onedrop.reader.R;

public class JumpUndoWidget extends LinearLayout implements
		View.OnClickListener {

	/**
	 * May be null before setCallBack or after destroy; clicks then still update the view but
	 * notify nobody.
	 */
	private JumpUndoCallback mCallback;
	private TextView mCataTv;
	private TextView mPercentTv;

	public JumpUndoWidget(Context context) {
		super(context);
		initView(context);
	}

	public JumpUndoWidget(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public JumpUndoWidget(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public void setCallBack(JumpUndoCallback callback) {
		mCallback = callback;
	}

	/**
	 * The layout is inflated into this view itself, so the lookups below only work after the
	 * inflate call.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.ft_wgt_read_progress_undo_layout, this);
		findViewById(R.id.read_menu_jump_undo).setOnClickListener(this);
		mCataTv = (TextView) findViewById(R.id.read_menu_jump_cate);
		mPercentTv = (TextView) findViewById(R.id.tv_mark);
		findViewById(R.id.txt_auto_read).setOnClickListener(this);
	}

	/**
	 * Null or empty text hides the label with GONE so it takes no space; any other text shows it.
	 */
	public void initCataView(String cate) {
		if (TextUtils.isEmpty(cate)) {
			mCataTv.setVisibility(GONE);
		} else {
			mCataTv.setVisibility(VISIBLE);
			mCataTv.setText(cate);
		}
	}

	public void setPercent(String percent) {
		mPercentTv.setText(percent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.read_menu_jump_undo:
			if (mCallback != null) {
				mCallback.undo();
			}
			// INVISIBLE keeps the button's space in the layout, so showing it again does not shift
			// the other views.
			v.setVisibility(INVISIBLE);
			break;
		case R.id.txt_auto_read:
			if (mCallback != null) {
				mCallback.autoRead();
			}
			break;
		default:
			break;
		}

	}

	public void showUndoButton() {
		findViewById(R.id.read_menu_jump_undo).setVisibility(VISIBLE);
	}

	public interface JumpUndoCallback {
		void autoRead();

		void undo();
	}

	/**
	 * Only drops the callback; the views and their click listeners stay in place.
	 */
	public void destroy() {
		mCallback = null;
	}
}
