/*
 * Shows a help page whose HTML text comes from the Bmob BBCopyRight table, chosen by a numeric
 * type in the launch intent. The factory methods put a title and a type in the intent. onCreate
 * reads them and queries online rows of that type. setData renders the first row found, and
 * onResume applies the title.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.BBCopyRight;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.xw.ui.util.AppSettings;

import java.util.List;

public class X_TextHelpActivity extends BaseAppCompatActivity {
	private Handler mMainHandler = null;
	private String title;
	private int type;
	Toolbar toolbar;

	public static Intent InstanceForApp(final Context context) {
		Intent i = new Intent(context, X_TextHelpActivity.class);
		i.putExtra("title", XApp.getInstance().getResources().getString(R.string.hint_vip_help));
		// Type 9 is also the default that onCreate uses when the extra is missing, so an intent
		// without a type opens this same page.
		i.putExtra("type", 9);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	public static Intent InstanceForVIP(final Context context) {
		Intent i = new Intent(context, X_TextHelpActivity.class);
		i.putExtra("title", XApp.getInstance().getResources().getString(R.string.xw_title_vip_help));
		i.putExtra("type", 2);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xw_pay_help_act);
		mMainHandler = new Handler(Looper.getMainLooper());
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The title extra has no default, so when it is absent it stays null and onResume sets a
		// null toolbar title.
		type = getIntent().getIntExtra("type", 9);
		title = getIntent().getStringExtra("title");
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ec) {
			ec.printStackTrace();
		}
		StatusBarCompat.compat(this);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showLoading();
		BmobQuery<BBCopyRight> query = new BmobQuery<>();
		query.addWhereEqualTo("onLine", true);
		query.addWhereEqualTo("type", type);
		query.findObjects(new FindListener<BBCopyRight>() {
			@Override
			public void done(List<BBCopyRight> object, BmobException e) {
				// Only the first matching row is used. On an empty result or an error the text
				// view keeps its layout content, and the loading indicator is dismissed in every
				// case.
				if (object != null && !object.isEmpty()) {
					BBCopyRight news = object.get(0);
					setData(news);
				}
				dismissLoading();
			}
		});
	}

	public void setData(final BBCopyRight news) {
		// Every literal "{$App}" in the content becomes the app name; the braces and dollar sign
		// are escaped because replaceAll takes a regex. The converted text is written back into
		// the passed object before it is rendered as HTML.
		news.content = news.content.replaceAll("\\{\\$App\\}", getResources().getString(R.string.app_name));
		if (AppSettings.getInstance().isTransLanMode()) {
			news.content = ContentUtils.s2t(news.content);
		}
		((TextView) findViewById(R.id.txt_tip)).setText(Html.fromHtml(news.content));
	}

	@Override
	public void onResume() {
		toolbar.setTitle(title);
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMainHandler.removeCallbacks(null, null);
		mMainHandler = null;
	}
}
