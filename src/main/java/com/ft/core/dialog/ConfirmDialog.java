/*
 * Confirmation dialog built on BaseDialog. newInstance takes a pooled instance from DialogFactory
 * keyed by tag, context and class, sets the click listener, and stores the title, button labels,
 * message, highlight key and button count in the params Bundle. initViews reads that Bundle back,
 * sets only the non-empty texts and keeps the layout's defaults otherwise. It hides the left
 * button and divider when the count is one or less and styles both buttons alike. A click reports
 * LEFT or RIGHT to the listener and then dismisses the dialog.
 */
package com.ft.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.onedrop.reader.R;

/**
 *<h3>通用带标题的对话框 </h3>
 */
public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
	private static final String KEY_TITLE = "key_title";
	private static final String KEY_LEFT = "key_left";
	private static final String KEY_MSG = "key_msg";
	private static final String KEY_HOPE = "key_hope";
	private static final String KEY_RIGHT = "key_right";
    private static final String KEY_BTN_COUNT = "key_btn_count";
	private static final int DFT_BTN_TXT_SELECTOR = R.color.ft_base_nx_dialog_button_color;
	private static final int DFT_BTN_BG_SELECTOR = R.drawable.ft_base_dialog_button_bg_selector;
	private static final int HOPE_BTN_TXT_SELECTOR = R.color.ft_base_nx_dialog_button_color;
	private static final int HOPE_BTN_BG_SELECTOR = R.drawable.ft_base_dialog_button_bg_selector;
	private static final int DFT_BTN_COUNT = 2;
	private ConfirmDialogClickListener mListener;

	public enum ConfirmDialogClickedBtn {
		LEFT, RIGHT;
	}

	public interface ConfirmDialogClickListener {
		void onClicked(ConfirmDialogClickedBtn btn);
	}

	public ConfirmDialog() {
	}

	public enum HightLightingButtonType {
		/**
		 * These keys are what gets stored in the Bundle: NONE 0, RIGHT 1, ALL 2, LEFT -1.
		 */
		NONE(0), ALL(2), RIGHT(1), LEFT(-1);

		private int mKey;
		HightLightingButtonType(int key) {
			this.mKey = key;
		}
		public int getKey() {
			return mKey;
		}
	}

	public static ConfirmDialog newInstance(String backTag,
                                            Context context, ConfirmDialogClickListener listener, CharSequence msg,
                                            HightLightingButtonType hope) {
		// Null title and labels leave the layout's own texts in place, because initViews skips
		// empty values.
		return newInstance(backTag, context, listener, DFT_BTN_COUNT,
				null, null, null, msg, hope);
	}

	public static ConfirmDialog newInstance(String backTag,
                                            Context context, ConfirmDialogClickListener listener, String title, String left,
                                            String right, CharSequence msg, HightLightingButtonType hope) {
		return newInstance(backTag, context, listener, DFT_BTN_COUNT,
				title, left, right, msg, hope);
	}

    public static ConfirmDialog newInstance(String backTag,
                                            Context context, ConfirmDialogClickListener listener, int btnCount,  String title, String left,
                                            String right, CharSequence msg, HightLightingButtonType hope) {
        // The same backTag, context and class return the same pooled object, so this call replaces
        // the listener and params of any earlier call.
        ConfirmDialog dialog = (ConfirmDialog)DialogFactory.getDialog(backTag, context,ConfirmDialog.class);
        // The listener is not part of the saved Bundle; after the fragment is recreated it is
        // null, and clicks only dismiss.
        dialog.setListener(listener);
        Bundle bundle = createArguments(btnCount, title, left, right, msg, hope);
        dialog.setParams(bundle);
        return dialog;
    }

    protected static Bundle createArguments(int btnCount, String title,
                                                String left, String right, CharSequence msg,
                                                HightLightingButtonType hope){
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_LEFT, left);
		bundle.putString(KEY_RIGHT, right);
		bundle.putCharSequence(KEY_MSG, msg);
		// A null highlight type is stored as NONE's key, 0.
		int key = HightLightingButtonType.NONE.getKey();
		if (hope != null) {
			key = hope.getKey();
		}
		bundle.putInt(KEY_HOPE, key);
	    bundle.putInt(KEY_BTN_COUNT,btnCount);
        return bundle;
	}



	protected void setListener(ConfirmDialogClickListener listener) {
		this.mListener = listener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ft_alert_dialog_layout;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// With no params, nothing is filled in and the buttons get no click listener.
		if (savedInstanceState != null) {
			TextView titleView = (TextView)findViewById(R.id.ft_alert_title_view);
			String title = savedInstanceState.getString(KEY_TITLE);
			if (!TextUtils.isEmpty(title)) {
				titleView.setText(title);
			}

			TextView msgView = (TextView)findViewById(R.id.alert_msg_view);
            CharSequence msg = savedInstanceState.getCharSequence(KEY_MSG);
			if (!TextUtils.isEmpty(msg)) {
                msgView.setText(msg);
			}

			Button leftButton = (Button)findViewById(R.id.alert_left_btn);
			String left = savedInstanceState.getString(KEY_LEFT);
			if (!TextUtils.isEmpty(left)) {
				leftButton.setText(left);
			}
			leftButton.setOnClickListener(this);

			Button rightButton = (Button)findViewById(R.id.alert_right_btn);
			String right = savedInstanceState.getString(KEY_RIGHT);
			if (!TextUtils.isEmpty(right)) {
				rightButton.setText(right);
			}
			rightButton.setOnClickListener(this);
            // Defaults to 2 when the key is absent; a count of 1 leaves only the right button and
            // hides the divider.
            int btnCount = savedInstanceState.getInt(KEY_BTN_COUNT,DFT_BTN_COUNT);
			View line = findViewById(R.id.alert_btn_line);
            if(btnCount <= 1){
                leftButton.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }else {
                leftButton.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            }
			int hope = savedInstanceState.getInt(KEY_HOPE, HightLightingButtonType.NONE.getKey());
			if (HightLightingButtonType.ALL.getKey() == hope) {
			} else if (HightLightingButtonType.RIGHT.getKey() == hope) {
			} else if (HightLightingButtonType.LEFT.getKey() == hope) {
			}

			// 设置左右按钮的背景选择器和文字颜色
			 rightButton.setBackgroundResource(DFT_BTN_BG_SELECTOR);
			 // Both buttons receive the same background selector and text color list.
			 rightButton.setTextColor(this.getResources().getColorStateList(DFT_BTN_TXT_SELECTOR));
			 leftButton.setBackgroundResource(DFT_BTN_BG_SELECTOR);
			 leftButton.setTextColor(this.getResources().getColorStateList(DFT_BTN_TXT_SELECTOR));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		// A view with any other id gives no callback but still dismisses the dialog.
		ConfirmDialogClickedBtn clickedBtn = null;
		if (v.getId() == R.id.alert_left_btn) {
			clickedBtn = ConfirmDialogClickedBtn.LEFT;
		} else if (v.getId() == R.id.alert_right_btn) {
			clickedBtn = ConfirmDialogClickedBtn.RIGHT;
		}

		if (mListener != null && clickedBtn != null) {
			mListener.onClicked(clickedBtn);
		}
		try {
			// isShowing is the flag kept by BaseDialog, which dismiss clears.
			if (this.isShowing()) {
				this.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
