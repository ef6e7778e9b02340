/*
 * Shows the about screen: a toolbar whose navigation button closes the activity, and the app's
 * version name read from the package manager. Instance builds the Intent that opens it.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;

/**
 * 
 *         关于页面
 * 
 */

public class AboutActivity extends BaseAppCompatActivity {
    

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. FLAG_ACTIVITY_CLEAR_TOP reuses
	 * a running instance and clears activities above it.
	 */
	public static Intent Instance(Context context) {
		Intent intent = new Intent(context, AboutActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ft_about_act);

		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);
		toolBar.setTitle(R.string.ft_title_left_item_about);
		try {
			// Any exception here, for example from a null action bar, is only logged, so the
			// screen still opens.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 适配 status bar
		StatusBarCompat.compat(this);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView txtViewVersion = (TextView) findViewById(R.id.txt_version);
		// A versionName of 2.1 becomes "V2.1" followed by a fixed tag in square brackets.
		String strVsersion = "V";
		try {
			// If the lookup throws, the text view keeps whatever the layout gave it.
			strVsersion += getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
			strVsersion += "-["
					+ "google-play"
					+ "]";
			txtViewVersion.setText(strVsersion);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
