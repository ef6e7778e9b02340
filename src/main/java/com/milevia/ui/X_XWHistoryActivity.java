/*
 * Hosts two fragment tabs, XHistoryFragment and XFavTaleFragment, in a ViewPager linked to a
 * TabLayout. onCreate shows or hides the top ad container from the app config and sets up the
 * toolbar. It then attaches SimpleFragmentPagerAdapter, whose page count and titles both come from
 * tabTitles.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;

public class X_XWHistoryActivity extends BaseAppCompatActivity {
	private String[] tabTitles = null;
	private SimpleFragmentPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;

	public static Intent Instance(final Context context) {
		Intent i = new Intent(context, X_XWHistoryActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xw_read_common_list_act);
		boolean showBannerTop = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();
		ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad_container);
		if (showBannerTop) {
			adContainer.setVisibility(View.VISIBLE);
		} else {
			adContainer.setVisibility(View.GONE);
		}
		// tabTitles must be set before the adapter is created and attached below, since getCount
		// and getPageTitle read it.
		tabTitles = new String[]{
				"阅读历史",
				"美文收藏"
		};
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.ft_title_read_history);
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

		pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// With only two pages, a limit of 2 keeps both fragments alive when switching tabs instead
		// of rebuilding them.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		// setupWithViewPager builds the tabs from the adapter's page titles, so the tab labels
		// follow tabTitles.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
	}

	/**
	 * Sample pager adapter.
	 */
	public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public SimpleFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		/**
		 * Positions map by index to tabTitles: 0 is XHistoryFragment and 1 is XFavTaleFragment. A
		 * title added to tabTitles needs a matching case here, since any other position returns
		 * null.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			switch (position) {
				case 0:
					fragment = new XHistoryFragment();
					break;
				case 1:
					fragment = new XFavTaleFragment();
					break;
			}
			return fragment;
		}
	}

}
