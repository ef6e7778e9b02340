/*
 * Shows one reused, centered custom toast from any thread by storing the message and duration in
 * static fields and posting a shared runnable to the main looper. The runnable builds the toast
 * and its TextView on first use, then applies the stored message and duration and shows it.
 * Because the runnable reads the fields only when it runs, several calls made before it runs all
 * show the last message.
 */
package com.ft.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.widget.XMViewUtil;

public class CommonToast {

	private static Handler sHandler;
	
	private static Toast sToast;
	
	private static boolean showLong;
	
	private static CharSequence sMsg;
	
	private static TextView mToastTxtView;
	
	static {
		sHandler = new Handler(Looper.getMainLooper());
	}
	
	private static Runnable showRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (sToast == null) {
				sToast = new Toast(XApp.getInstance());
				mToastTxtView = (TextView) LayoutInflater.from(XApp.getInstance())
						.inflate(R.layout.common_toast_layout, null);
				// Caps the text width at 80 percent of the screen width; for example, 1080 gives
				// 864.
				mToastTxtView.setMaxWidth(Math.round(XApp.getInstance().getScreenWidth()*0.8f));
				sToast.setView(mToastTxtView);
				sToast.setGravity(Gravity.CENTER, 0, 0);
			}

			if (XApp.getInstance().isNightMode()) {
				mToastTxtView.setTextColor(0xffeeeeee);
			} else {
				mToastTxtView.setTextColor(0xffeeeeee);
			}

			// Plain strings go through XMViewUtil.setText, while other CharSequences such as
			// styled spans are set directly.
			if (sMsg instanceof String) {
				XMViewUtil.setText(mToastTxtView, (String) sMsg);
			}else {
				mToastTxtView.setText(sMsg);
			}
			sToast.setDuration(showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			try {
				sToast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public static void showToastForLongTime(Context context, CharSequence message){
		showToast(context, message, true);
	}
	
	public static void showToast(Context context, CharSequence message) {
		showToast(context, message, false);
	}

	public static void showToast(String msg) {
		showToast(XApp.getInstance(), msg);
	}
	
	public static void showToast(CharSequence msg, boolean longTime) {
		sMsg = msg;
		showLong = longTime;
		sHandler.post(showRunnable);
	}

	public static void showToast(Context context, CharSequence msg, boolean longTime) {
		sMsg = msg;
		showLong = longTime;
		sHandler.post(showRunnable);
	}
	
	public static void cancel(){
		if (sToast != null) sToast.cancel();
	}
}
