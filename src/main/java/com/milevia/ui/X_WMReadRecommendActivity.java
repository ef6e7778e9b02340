/*
 * Shows up to three books recommended from the same Bmob table as the book passed in the intent,
 * plus an optional banner ad. onCreate reads the book and the end flag, binds the five book views,
 * sets up the ad and calls getData; the change button calls getData again. getData builds a
 * category query from the book id's prefix, and its callback parses the JSON rows and drops the
 * current book. onDataLoaded then shuffles the rest and fills the first three views. When the ad
 * view is present, it follows the activity's resume, pause and destroy.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.store.BaseBookItemView;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.mx.ad.XFBanner;

public class X_WMReadRecommendActivity extends BaseAppCompatActivity {
	private boolean bShowBannerAD;
    BBNovel novel;
	View recommendLayout;

    private BaseBookItemView bookItemView1;
	private BaseBookItemView bookItemView2;
	private BaseBookItemView bookItemView3;
	private BaseBookItemView bookItemView4;
	private BaseBookItemView bookItemView5;


    private XFBanner mAdView;
	private View vAdRoot;
	Toolbar toolbar;

	public static Intent Instance(final Context context, BBNovel book, boolean end) {
		Intent i = new Intent(context, X_WMReadRecommendActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// This extra key, trailing colon included, must match the key read in onCreate; the book
		// travels as a Serializable.
		i.putExtra("WMReadRecommendActivity_book:", book);
		i.putExtra("endFlag", end);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wm_read_over_recommend_act);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ec) {
			ec.printStackTrace();
		}

		// novel stays null if the extra is missing, and getData then falls back to the D1DBook
		// table and the fixed category.
		novel = (BBNovel) getIntent().getSerializableExtra("WMReadRecommendActivity_book:");
		((TextView)findViewById(R.id.txt_title)).setVisibility(getIntent().getBooleanExtra("endFlag", false) ? View.VISIBLE : View.GONE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		StatusBarCompat.compat(this);
        recommendLayout = findViewById(R.id.l_recommend);
		recommendLayout.setVisibility(View.GONE);

        bookItemView1 = (BaseBookItemView) findViewById(R.id.v_base_book_1);
		bookItemView2 = (BaseBookItemView) findViewById(R.id.v_base_book_2);
		bookItemView3 = (BaseBookItemView) findViewById(R.id.v_base_book_3);
		bookItemView4 = (BaseBookItemView) findViewById(R.id.v_base_book_4);
		bookItemView5 = (BaseBookItemView) findViewById(R.id.v_base_book_5);
        
        initAdmobAD();


        findViewById(R.id.txt_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        getData();
    }

	/**
	 * The table is chosen from the book's type. "D1DBook" is used when there is no book id or the
	 * type is not positive. The id prefix picks the filter: "3__" matches the categoryId that the
	 * d1d fetcher maps its category name to, "19__" matches category exactly, and anything else
	 * matches category by substring, with a fixed category when the book has none.
	 */
	private void getData() {
		showLoading();
		String bookId = null;
		int type = -1;
		if (novel != null) {
			bookId = novel.getId();
		}
		if (!TextUtils.isEmpty(bookId)) {
			type = BookContentFetcherCollection.getBookType(bookId);
		}
		String tableName = "D1DBook";
		if (type > 0) {
			tableName = BookContentFetcherCollection.getTableName(type);
		}

		BmobQuery<BBNovel> query;
		if (novel != null && bookId != null && bookId.startsWith("3__")) {
			query = new BmobQuery<BBNovel>(tableName);
			query.addWhereEqualTo("categoryId", Du1DuBookContentFetcher.getCategoryId(novel.category));
			query.order("-updateDate");
		} else if (novel != null && bookId != null && bookId.startsWith("19__")) {
			query = new BmobQuery<BBNovel>(tableName);
			query.addWhereEqualTo("category", novel.category);
			query.order("-updateDate");
		} else {
			query = new BmobQuery<BBNovel>(tableName);
			if (novel!=null&&!TextUtils.isEmpty(novel.category)){
				query.addWhereContains("category", novel.category);
			}else {
				query.addWhereContains("category", "乡土风情");
			}
		}
		// The query asks for the first page of at most ten rows. NETWORK_ELSE_CACHE tries the
		// server first and uses Bmob's cached result for the same query when the request fails.
		query.setSkip(0);
		query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.setLimit(10);
		query.findObjectsByTable(new QueryListener<JSONArray>() {
			@Override
			public void done(JSONArray array, BmobException e) {
				// The callback can arrive after the user has left. Returning here also skips
				// dismissLoading and all view updates on a finishing activity.
				if (isFinishing()) {
					return;
				}
				dismissLoading();
				if (array != null ) {
					List<BBNovel> bookList = new ArrayList<>();
					Gson g = new Gson();
					for (int ix=0;ix<array.length();ix++) {
						BBNovel novel = g.fromJson(array.optJSONObject(ix).toString(), BBNovel.class);

						if (TextUtils.isEmpty(novel.updateDate)) {
							// Rows without an update date get a fixed default, so every BBNovel
							// passed on has a non-empty updateDate.
							novel.updateDate = "2017-08-01 00:00";
						}
						bookList.add(novel);
					}

					if (X_WMReadRecommendActivity.this.novel != null) {
						// List.remove(Object) drops the first element that BBNovel.equals judges
						// equal to the current book. For example, ten rows that include such a
						// book leave nine.
						bookList.remove(X_WMReadRecommendActivity.this.novel);
					}
					onDataLoaded(bookList);
				} else {
					// When array is null, the exception is printed and a server-error toast is
					// shown; the books already on screen stay in place.
					e.printStackTrace();
					ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.txt_server_error));
				}
			}
		});
	}

	/**
	 * Shuffles in place by swapping each position i with a random index from 0 to len-1, seeded
	 * with the current time. An empty list never enters the loop, so nextInt never receives a zero
	 * bound, which would throw.
	 */
	private static void randList(List<BBNovel> dataList) {
		Random r = new Random(System.currentTimeMillis());
		final int len = dataList.size();
		for (int i = 0; i < dataList.size(); ++i) {
			int index = r.nextInt(len);
			if (index != i) {
				BBNovel tmp = dataList.get(i);
				dataList.set(i, dataList.get(index));
				dataList.set(index, tmp);
			}
		}
	}

	private void onDataLoaded(List<BBNovel> data) {
		// Each remove(0) consumes the book just bound. With five books, views 1 to 3 get the first
		// three after the shuffle and two are left over.
		randList(data);
		if (data.size() > 0) {
			// recommendLayout is made visible here but never hidden again, so a later empty result
			// leaves the block showing with all three views gone.
			recommendLayout.setVisibility(View.VISIBLE);
			bookItemView1.setVisibility(View.VISIBLE);
            bookItemView1.setData(data.remove(0));
        } else {
			bookItemView1.setVisibility(View.GONE);
		}

		if (data.size() > 0) {
			bookItemView2.setVisibility(View.VISIBLE);
			bookItemView2.setData(data.remove(0));
		} else {
			bookItemView2.setVisibility(View.GONE);
		}

		if (data.size() > 0) {
			bookItemView3.setVisibility(View.VISIBLE);
			bookItemView3.setData(data.remove(0));
		} else {
			bookItemView3.setVisibility(View.GONE);
		}

		// Views 4 and 5 are hidden on every load, whatever the list size.
		bookItemView4.setVisibility(View.GONE);
		bookItemView5.setVisibility(View.GONE);
	}

	/**
	 * 初始化第三方广告
	 */
	private void initAdmobAD() {

		// mAdView is looked up only when banners are enabled; otherwise the null checks in the
		// lifecycle methods skip it.
		bShowBannerAD = XApp.getInstance().getAppConfig().isShowDetilBannerAd();
		vAdRoot = findViewById(R.id.ad_container);
        if (!bShowBannerAD) {
			vAdRoot.setVisibility(View.GONE);
		} else {
            mAdView = (XFBanner) findViewById(R.id.adView);
			vAdRoot.setVisibility(View.VISIBLE);
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<>();
				params.put("evt_read_ad_banner_flag", bShowBannerAD + "");

			}
		}, 200);
	}

	@Override
	public void onResume() {
		if (mAdView != null) {
			mAdView.onResume();
		}
        // The title is a fixed string, passed through ContentUtils.s2t when AppSettings reports
        // trans-language mode, and it is reapplied on every resume.
        String fmTitle = "您可能喜欢的书";
		boolean bTrans = AppSettings.getInstance().isTransLanMode();
		if (!TextUtils.isEmpty(fmTitle)) {
			toolbar.setTitle(bTrans ? ContentUtils.s2t(fmTitle)
					: fmTitle);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Under FLAG_ACTIVITY_CLEAR_TOP an existing instance can receive the new intent here. Only
	 * txt_title's visibility is refreshed; novel and the books on screen keep their earlier
	 * values.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		((TextView)findViewById(R.id.txt_title)).setVisibility(intent.getBooleanExtra("endFlag", false) ? View.VISIBLE : View.GONE);
	}
}
