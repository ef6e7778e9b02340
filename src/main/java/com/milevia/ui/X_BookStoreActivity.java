/*
 * Hosts the store screen: a ViewPager fed by SimpleFragmentPagerAdapter with one fragment per
 * entry in tabTitles, linked to a TabLayout. onCreate must fill tabTitles before the adapter is
 * attached, because getCount and getPageTitle read it. Selecting a tab moves the pager, sets the
 * toolbar title from tabTitles, converted when traditional display mode is on, and shows the
 * search button only for the first three tabs. The selected tab index is saved under POSITION and
 * restored to the pager after recreation.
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

import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.TabTaleFragment;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.store.Tab1JingXuanFragment;
import com.milevia.store.Tab1RankFragment;
import com.milevia.store.Tab1TJFragment;
import com.milevia.xw.ui.util.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Store screen with six tabs, each backed by its own fragment.
 */
public class X_BookStoreActivity extends BaseAppCompatActivity implements
		TabLayout.OnTabSelectedListener {

	private static final String POSITION = "tab_position";
	private SimpleFragmentPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;

	Toolbar toolbar = null;

	private String[] tabTitles = null;

	/**
	 * CLEAR_TOP closes any activities above an existing instance in its task, so that instance is
	 * brought back rather than another one being stacked on top.
	 */
	public static Intent Instance(Context context) {
		Intent intent = new Intent(context, X_BookStoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			// The position of each title here must match its case in getItem; only the last title
			// comes from resources.
			tabTitles = new String[]{"首页","推荐","排行","全本","分类",getString(R.string.ft_hint_title_tale)};
		}

		setContentView(R.layout.xw_main_act);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();

		}
		StatusBarCompat.compat(this);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(X_SearchActivity.Instance(getApplicationContext()));
			}
		});

		pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), this);

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// With six tabs, a limit of 5 keeps every page alive once it has been created.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setOnTabSelectedListener(this);

		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);

		StatusBarCompat.compat(this);

		// The first title is used initially because the pager starts at position 0.
		String strTitle = tabTitles[0];
		boolean isZhTW = AppSettings.getInstance().isTransLanMode();

		getSupportActionBar().setTitle(isZhTW?ContentUtils.s2t(strTitle):strTitle);


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * FragmentStatePagerAdapter calls getItem whenever it needs a page, so each call builds a new
	 * fragment instead of reusing an old one.
	 */
	public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
		}

		@Override
		public int getCount() {

			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return AppSettings.getInstance().isTransLanMode()?ContentUtils.s2t(tabTitles[position]):tabTitles[position];
		}

		@Override
		public Fragment getItem(int position) {

			BaseFragment resultFragment = null;

			// Positions outside 0 to 5 return null.
			switch (position) {

				case 0:

					resultFragment = new Tab1JingXuanFragment();
					break;
				case 1:
					resultFragment = new Tab1TJFragment();
					break;
				case 2:
					resultFragment = new Tab1RankFragment();
					break;
				case 3:{
					Map<String,Object> pars = new HashMap<>();
					pars.put("isFinished",true);
					// The full-book tab reuses the generic list fragment on the D1DBook table,
					// filtered to isFinished equal to true.
					resultFragment = XCommonListFragment.InstanceWithParams("D1DBook",pars,false,false);
				}
				break;
				case 4:
					resultFragment = WMCategoryFragment
							.Instance(7);
					break;
				case 5:
					resultFragment = new TabTaleFragment();
					break;
				default:
					break;
			}


			return resultFragment;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected tab index; onRestoreInstanceState moves the pager back to it.
		outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {

		viewPager.setCurrentItem(tab.getPosition());

		String strTitle = tabTitles[tab.getPosition()];
		boolean isZhTW = AppSettings.getInstance().isTransLanMode();
		toolbar.setTitle(isZhTW?ContentUtils.s2t(strTitle):strTitle);
		// Only the first three tabs show the search button; the other tabs hide it.
		if(tab.getPosition() ==0 || tab.getPosition() ==1 || tab.getPosition() ==2){
			findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.btnRight).setVisibility(View.GONE);
		}

	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

}
