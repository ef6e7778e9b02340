/*
 * Shows a toolbar screen with three tabbed pages in a ViewPager, each page a fragment supplied by
 * the inner SimpleFragmentPagerAdapter, plus a search button that opens X_SearchActivity. onCreate
 * reads the isFF extra written by Instance, wires the toolbar, pager and tabs, and finally calls
 * initAdmobAD. initAdmobAD uses the app config to decide whether the banner container shows, and
 * keeps the banner view in mAdView. The tabTitles array is shared by the activity and the adapter
 * and fixes the page count, tab labels and toolbar titles. Resume, pause and destroy reach the
 * banner only when it was looked up.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.xw.ui.util.AppSettings;

import java.util.HashMap;

import org.mx.ad.XFBanner;

public class X_CoolWebSiteActivity extends BaseAppCompatActivity implements TabLayout.OnTabSelectedListener{
    Toolbar toolbar = null;
    private String[] tabTitles = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;
    private View vAdRoot;
    /**
     * Read from the "isFF" extra in onCreate; the adapter uses it only to pick the category page
     * argument, 5 when true and 4 when false.
     */
    private boolean isFF;
    private boolean bShowBannerAD;
    /**
     * Stays null unless the config turned the banner on, which is why every lifecycle method
     * checks it before use.
     */
    private XFBanner mAdView;
    /**
     * Bundle key under which the selected tab index is saved and restored across recreation.
     */
    private static final String POSITION = "tab_position";

    /**
     * Builds the launch intent carrying isFF; FLAG_ACTIVITY_NEW_TASK allows starting from a
     * non-activity context, and FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
     * instance instead of stacking a new one.
     */
    public static Intent Instance(Context ctx, boolean isFF) {
        Intent i = new Intent(ctx, X_CoolWebSiteActivity.class);
        i.putExtra("isFF",isFF);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be filled before the adapter is built, because getCount and getPageTitle read this
        // array; its three entries make three pages.
        this.tabTitles = new String[]{"精选","排行","分类"};
        setContentView(R.layout.wm_sub_main_act);
        // Falls back to false when the intent carries no isFF extra.
        isFF = getIntent().getBooleanExtra("isFF",false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guarded because getSupportActionBar can return null, and calling into it would then
        // throw.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_SearchActivity.Instance(getApplicationContext()));
            }
        });


        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(),this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 4 covers both neighbours of any page, so once created every
        // page stays attached instead of being rebuilt on swipe.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);


        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        StatusBarCompat.compat(this);

        // Starts the toolbar on the first tab's title, run through ContentUtils.s2t when
        // AppSettings reports isTransLanMode.
        String title = tabTitles[0];
        boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isProgressSimplifiedFontMode?ContentUtils.s2t(title):title);

        // Called after setContentView so the ad container and banner views can be found.
        initAdmobAD();
    }


    private void initAdmobAD() {

        vAdRoot = findViewById(R.id.ad_container);

        // When the config flag is false the container is hidden and mAdView is never assigned.
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowSearchBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = (XFBanner) findViewById(R.id.adView);

        }

        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        // After 200 ms on the main thread, stores the banner flag as the string "true" or "false"
        // in a map under evt_read_ad_banner_flag.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(bShowBannerAD);
                HashMap<String, Object> pushEvent = new HashMap<>();
                pushEvent.put("evt_read_ad_banner_flag", sb.toString());
            }
        },200L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存滑动页卡位置
     * @param outState outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected tab index, 0 to 2, so onRestoreInstanceState can move the pager back
        // to it.
        outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
    }

    /**
     * 恢复滑动页卡位置
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which selects the first tab.
        int position = savedInstanceState.getInt(POSITION);
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager and toolbar in step with the tapped tab; tab 2, for example, shows the
        // third title, converted the same way as in onCreate.
        viewPager.setCurrentItem(tab.getPosition());
        String title = tabTitles[tab.getPosition()];
        boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isProgressSimplifiedFontMode?ContentUtils.s2t(title):title);
        // The adapter yields only positions 0 to 2, so this branch shows the search button on
        // every tab.
        if(tab.getPosition()==0||tab.getPosition() ==1||tab.getPosition()==2)
            findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.btnRight).setVisibility(View.GONE);

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }




    @Override
    public void onResume() {
        // onResume runs after onCreate, so this fixed title replaces the first tab's title until
        // another tab is selected.
        String title = "爽文馆";
        boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
        if(!TextUtils.isEmpty(title))
            toolbar.setTitle(isProgressSimplifiedFontMode?ContentUtils.s2t(title):title);
        // The banner is resumed before super.onResume, and paused before super.onPause below.
        if (mAdView != null) {
            mAdView.onResume();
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
        // Cleared so later calls skip the destroyed banner.
        mAdView = null;
        super.onDestroy();
    }




    /**
     * Supplies one fragment per tab.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private Context context;
        private FragmentManager manager;

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.manager = fm;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Three titles give three pages, so the pager asks getItem only for positions 0 to 2.
            return tabTitles.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
            return isProgressSimplifiedFontMode?ContentUtils.s2t(tabTitles[position]):tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment item = null;
            switch (position) {
                case 0:
                    // FragmentStatePagerAdapter calls this only when no live or saved fragment
                    // exists for a position; each position maps to a fixed list key or category
                    // argument.
                    item = XCommonListFragment.Instance("BXGJingxuan",false);
                    break;
                case 1:
                    item = XCommonListFragment.Instance("WMLove",false);
                    break;
                case 2:
                    item = WMCategoryFragment.Instance(isFF?5:4);
                    break;
                // Not reached while getCount returns 3; it would return null.
                default:
                    break;
            }

            return item;
        }
    }
}
