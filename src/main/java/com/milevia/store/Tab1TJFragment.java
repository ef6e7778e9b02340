/*
 * Shows four book-list tabs in a ViewPager that is linked to a TabLayout; each page is an
 * XCommonListFragment created by the adapter. Tab titles are loaded in onCreate, and the adapter
 * reads that array for both the page count and the titles, so it must be filled before the view is
 * built. The inflated view, pager and adapter are created once and cached; later onCreateView
 * calls detach the cached view from its old parent and return it.
 */
package com.milevia.store;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.onedrop.reader.R;
import com.milevia.ui.BaseFragment;
import com.milevia.ui.XCommonListFragment;

public class Tab1TJFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;

    private ViewPager viewPager;
    private String[] tabTitles = null;
    private SimpleFragmentPagerAdapter pagerAdapter;

    protected Context activity;

    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The order of these titles must match the getItem cases 0 to 3.
        tabTitles = new String[]{getResources().getString(R.string.xw_hint_title_newest),
                getResources().getString(R.string.xw_hint_title_boy),
                getResources().getString(R.string.xw_hint_title_girl),
                getResources().getString(R.string.xw_hint_title_bl)
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.xw_tab_novel_act, container, false);
            pagerAdapter = new SimpleFragmentPagerAdapter(getChildFragmentManager());

            viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);

            // A limit of 5 is above the four pages, so once created no page is destroyed when the
            // user swipes away from it.
            viewPager.setOffscreenPageLimit(5);
            viewPager.setAdapter(pagerAdapter);
            tabLayout = (TabLayout) contentView.findViewById(R.id.sliding_tabs);

            // Selecting a tab moves the pager to the same position.
            tabLayout.setOnTabSelectedListener(this);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if(parent != null) {
                parent.removeView(contentView);
            }
        }
 
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Refreshes the adapter so it reflects the titles; the guard covers the case where no view
        // was created.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four titles give four pages, so getItem is only asked for positions 0 to 3.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }


        @Override
        public Fragment getItem(int position) {
            // Each position creates a list with its own source key; any position outside 0 to 3
            // would return null.
            XCommonListFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = XCommonListFragment.InstanceWithParams("WMNewest", null, true, false);
                    break;
                case 1:
                    fragment = XCommonListFragment.Instance("WMBoy", false);
                    break;
                case 2:
                    fragment = XCommonListFragment.Instance("WMGirl", false);
                    break;
                case 3:
                    fragment = XCommonListFragment.Instance("WMBL", true);
                    break;
            }
            return fragment;
        }
    }
}
