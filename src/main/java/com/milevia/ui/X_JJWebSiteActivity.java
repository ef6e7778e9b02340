/*
 * Presents a toolbar screen with three tabbed pages in a ViewPager: two list pages and one
 * category page, all built by the inner SimpleFragmentPagerAdapter. onCreate sets the layout,
 * calls initAdmobAD at once, then wires the toolbar, pager and tabs; the ad lookups need the
 * layout to be set before they run. tabTitles is shared with the adapter and fixes the page count,
 * labels and toolbar titles. onTabSelected only updates the title, so the search button hidden in
 * onCreate stays hidden.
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

/**
 * Hosts three tabbed pages in a ViewPager under a toolbar. onCreate sets the banner fields
 * through initAdmobAD.
 */
public class X_JJWebSiteActivity extends BaseAppCompatActivity implements TabLayout.OnTabSelectedListener {
    Toolbar toolbar = null;
    private String[] tabTitles = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;
    private View vAdRoot;
    private boolean bShowBannerAD;
    /**
     * Assigned only when the config enables the banner; otherwise it stays null and the lifecycle
     * methods skip it.
     */
    private XFBanner mAdView;
    /**
     * Bundle key for the selected tab index kept across recreation.
     */
    private static final String POSITION = "tab_position";

    /**
     * Launch intent with no extras; FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity
     * context, and FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance by clearing activities
     * above it.
     */
    public static Intent Instance(Context ctx) {
        Intent i = new Intent(ctx, X_JJWebSiteActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }


    private void initAdmobAD() {

        vAdRoot = findViewById(R.id.ad_container);

        // When isShowSearchBannerAd is false the container is hidden and mAdView stays null.
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowSearchBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = (XFBanner) findViewById(R.id.adView);

        }

        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        // After 200 ms on the main thread, puts the banner flag as the string "true" or "false"
        // into a map under evt_read_ad_banner_flag.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(bShowBannerAD);
                HashMap<String, Object> pushEvent = new HashMap<>();
                pushEvent.put("evt_read_ad_banner_flag", sb.toString());
            }
        }, 200L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled before the adapter exists, since getCount and getPageTitle read it; three entries
        // mean three pages.
        this.tabTitles = new String[]{"热门", "最新", "分类"};
        setContentView(R.layout.wm_sub_main_act);
        // Placed right after setContentView because initAdmobAD looks up views in this layout.
        initAdmobAD();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // Guarded in case getSupportActionBar returns null.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.compat(this);
        // Hidden here and never shown again in this class, even though a click listener is
        // attached below.
        findViewById(R.id.btnRight).setVisibility(View.GONE);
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


        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Above the two neighbours any of the three pages needs, so created pages are kept instead
        // of rebuilt on swipe.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);


        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        StatusBarCompat.compat(this);

        // Starts on the first tab's title, run through ContentUtils.s2t when AppSettings reports
        // isTransLanMode.
        String title = tabTitles[0];
        boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isProgressSimplifiedFontMode ? ContentUtils.s2t(title) : title);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存滑动页卡位置
     *
     * @param outState outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected tab index, 0 to 2, for onRestoreInstanceState.
        outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
    }

    /**
     * 恢复滑动页卡位置
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Yields 0 when the key is missing, falling back to the first tab.
        int position = savedInstanceState.getInt(POSITION);
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Moves the pager to the tapped tab and shows its title, e.g. position 1 shows the second
        // entry of tabTitles.
        viewPager.setCurrentItem(tab.getPosition());
        String title = tabTitles[tab.getPosition()];
        boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isProgressSimplifiedFontMode ? ContentUtils.s2t(title) : title);

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    @Override
    public void onResume() {
        // Runs after onCreate, so this fixed title overrides the first tab's title until a tab is
        // next selected.
        String title = "言情馆";
        boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
        if (!TextUtils.isEmpty(title))
            toolbar.setTitle(isProgressSimplifiedFontMode ? ContentUtils.s2t(title) : title);
        // Banner resume happens before super.onResume; pause below likewise precedes
        // super.onPause.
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
        // Nulled so nothing touches the destroyed banner afterwards.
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
            // Returns 3, limiting getItem and getPageTitle to positions 0 to 2.
            return tabTitles.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            boolean isProgressSimplifiedFontMode = AppSettings.getInstance().isTransLanMode();
            return isProgressSimplifiedFontMode ? ContentUtils.s2t(tabTitles[position]) : tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment item = null;
            switch (position) {
                case 0:
                    // Positions 0 and 1 build list fragments with fixed keys and true as the
                    // second argument; position 2 builds the category page with argument 9.
                    item = XCommonListFragment.Instance("JJHot", true);
                    break;
                case 1:
                    item = XCommonListFragment.Instance("JJNewest", true);
                    break;
                case 2:
                    item = WMCategoryFragment.Instance(9);
                    break;
                // Unreachable while getCount is 3; it would yield null.
                default:
                    break;
            }

            return item;
        }
    }
}
