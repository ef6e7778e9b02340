/*
 * Network error panel that inflates its layout and fills the tip text from a string resource
 * parsed as HTML. It wires a refresh button to an optional listener and a settings button to the
 * system settings screen. The listener can be set or replaced at any time after construction,
 * because the click handler reads it only when a click happens.
 */
package com.milevia.reader.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milevia.reader.R;
import com.milevia.ui.XApp;
import com.milevia.widget.XMViewUtil;

public class NetworkErrorLayout extends FrameLayout {
	private OnRefreshListener mListener;

	public NetworkErrorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NetworkErrorLayout(Context context) {
		super(context);
		init(context);
	}

	public void setRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.ft_net_error_layout, this);
		// The text comes from the application's resources rather than the view's context, and
		// Html.fromHtml turns markup in the string into styled text.
		XMViewUtil.setText((TextView) findViewById(R.id.txt_tip), Html.fromHtml(XApp.getInstance()
				.getApplicationContext().getResources().getString(R.string.str_hint_network_error)));
		findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a refresh click does nothing.
				if (null != mListener) {
					mListener.onRefresh();
				}
			}
		});

		findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startActivity can throw if the intent cannot be launched from this context. The
				// exception is printed and swallowed so it does not leave the click handler.
				try {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
