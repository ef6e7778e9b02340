/*
 * Shows a book's table of contents and its bookmarks as two tabs over a ViewPager. The activity is
 * opened with an Intent from Instance that carries the book and, optionally, the chapter being
 * read. onCreate reads those extras and finishes at once if no book came. Otherwise it links the
 * TabLayout and ViewPager both ways: swipes select tabs, and tab taps move the pager. The pager
 * adapter creates the catalogue and bookmark fragments and keeps a reference to the catalogue one,
 * which the tab listener uses to re-sort it through doRefresh, with mReverseOrder holding the
 * current order between taps.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.Chapter;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;

public class WMReadIndexActivity extends BaseAppCompatActivity {


    private SimpleFragmentPagerAdapter pagerAdapter;
    /**
     * Builds the launch Intent. The chapter extra is written only when non-null, so onCreate reads
     * null for mReaderChapter when no chapter was passed, while a missing book makes onCreate
     * finish.
     */
    public static Intent Instance(Context packageContext, BBNovel bookData, Chapter readChapter) {
        Intent intent = new Intent(packageContext, WMReadIndexActivity.class);
        intent.putExtra("book_data", bookData);
        if (null != readChapter) {
            intent.putExtra("read_chapter_serializable", readChapter);
        }
        return intent;
    }
    private ViewPager viewPager;

    Toolbar toolbar = null;
    /**
     * Holds two entries, catalogue then bookmarks. The adapter's page count and page titles index
     * into it, so it must be filled before the adapter is attached.
     */
    private String[] tabTitles = null;

    private BBNovel mBookData;
    private Chapter mReaderChapter;
    private TabLayout tabLayout;
    /**
     * Set by the adapter from getItem or instantiateItem and null until the first page is created,
     * which is why both tab callbacks check it before use.
     */
    private BookCategoryPageContentFragment bookCategoryPageContentFragment;
    // The order shown in the catalogue: TabLayout marks the selected tab's custom view selected
    // itself, so the view's state can't tell it.
    private boolean mReverseOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_wm_book_index_act);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Any exception while enabling the up arrow is only printed, so creation continues.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tabTitles = new String[]{"目录", "书签"};
        findViewById(R.id.btnRight).setVisibility(View.GONE);


        mBookData = (BBNovel) getIntent().getSerializableExtra("book_data");
        mReaderChapter = (Chapter) getIntent().getSerializableExtra("read_chapter_serializable");

        // Without a book there is nothing to list, so the else branch finishes the activity and
        // none of the views below are wired.
        if (null != mBookData) {
            // In traditional-script mode the simplified title is converted with s2t before
            // display.
            boolean tranLanModel = AppSettings.getInstance().isTransLanMode();
            String title = mBookData.title;
            if (tranLanModel) {
                title = ContentUtils.s2t(title);
            }
            getSupportActionBar().setTitle(title);
            StatusBarCompat.compat(this);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });


            pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), WMReadIndexActivity.this);
            viewPager = findViewById(R.id.viewpager);
            // A limit of 2 covers both pages, so neither fragment is destroyed while the other is
            // shown.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(pagerAdapter);
            tabLayout = findViewById(R.id.sliding_tabs);

            //重写tab
            TabLayout.Tab tab = tabLayout.newTab();
            // The catalogue tab uses a custom view so its label can show the current order. It
            // starts as ascending (正序), and this label is not converted for traditional-script
            // mode.
            View indexView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.wm_read_index_tab_1, null);
            tab.setCustomView(indexView);

            TextView textTitle = indexView.findViewById(R.id.txt_title);
            boolean isTransLan = AppSettings.getInstance().isTransLanMode();
            String title_desc = "目录(正序)";
            XMViewUtil.setText(textTitle,title_desc);
            tabLayout.addTab(tab);
            // Only the bookmark tab's plain text switches script here.
            tabLayout.addTab(tabLayout.newTab().setText(isTransLan ? "書籤" : "书签"));



            // Keeps the selected tab in step with swipes. The tab listener below moves the pager
            // in the other direction.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // All three callbacks are overridden without calling super, so moving the pager is
            // done explicitly in onTabSelected.
            tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {


                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    // When the catalogue tab becomes selected, the custom view is marked selected
                    // and mReverseOrder is set to true, so the label reads 倒序 and doRefresh gets
                    // false.
                    if(tab.getPosition() ==  0) {
                        if(bookCategoryPageContentFragment != null){
                            View indexView = tab.getCustomView();
                            TextView textTitle = indexView.findViewById(R.id.txt_title);
                            indexView.setSelected(true);
                            mReverseOrder = true;
                            XMViewUtil.setText(textTitle, indexView.isSelected() ? "目录(倒序)" : "目录(正序)");
                            bookCategoryPageContentFragment.doRefresh( !indexView.isSelected());
                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Tapping the catalogue tab again toggles between ascending and descending.
                    // doRefresh receives true only when ascending.
                    if(tab.getPosition() ==  0) {
                        // 再次点击目录页签时切换正序/倒序
                        if(null != bookCategoryPageContentFragment ){
                            View indexView = tab.getCustomView();
                            if(null != indexView) {
                                // Example: starting from false, one reselect sets true, shows 倒序
                                // and calls doRefresh(false). The next reselect returns to 正序 and
                                // calls doRefresh(true).
                                mReverseOrder = !mReverseOrder;
                                indexView.setSelected(mReverseOrder);
                                TextView textTitle = indexView.findViewById(R.id.txt_title);
                                XMViewUtil.setText(textTitle, mReverseOrder ? "目录(倒序)" : "目录(正序)");
                                bookCategoryPageContentFragment.doRefresh(mReverseOrder ? false : true);
                            }
                        }

                    }
                }
            });


            StatusBarCompat.compat(WMReadIndexActivity.this);
            // Sets the toolbar title to the catalogue tab name. onResume runs after onCreate and
            // sets the book title again, so it replaces this one.
            String toolbartitle = tabTitles[0];
            if(isTransLan){
                toolbartitle = ContentUtils.s2t(toolbartitle);
            }
            toolbar.setTitle(toolbartitle);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {//当Activty被系统因为 资源紧张 回收之前，为弹出（重回）再建立（重建）准备的 保存 数据。
        super.onSaveInstanceState(outState);
        // Only the tab index is stored. The fragments' own state is kept by the
        // FragmentStatePagerAdapter and the FragmentManager.
        outState.putInt(POSITION, tabLayout.getSelectedTabPosition());// 只能保存些值类型的数据
        // 配置改变 屏幕翻转啊
        // 内存不足 被回收的
    }
    private static  final String POSITION = "tab_position";
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {//Activity 再建立（重建）时，可以利用到之前保存的数据。
        super.onRestoreInstanceState(savedInstanceState);//和 onCreate（）中的save参数 是一样的。只是这里 出现的更晚些。
        // Runs after onCreate, so viewPager is already attached. Moving the pager also selects the
        // matching tab through the page change listener.
        viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reapplies the title on each resume, so a change to the traditional-script setting made
        // elsewhere shows when the user returns.
        if (null != mBookData) {
            boolean tranLanModel = AppSettings.getInstance().isTransLanMode();
            String title = mBookData.title;
            if (tranLanModel) {
                title = ContentUtils.s2t(title);
            }
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * An inner, non-static class, so getCount, getPageTitle and getItem can read the activity's
     * tabTitles, book, chapter and catalogue field.
     */
    public  class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager manager;
        private Context context;

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.manager = fm;
            this.context = context;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Converts in both directions, s2t in traditional mode and t2s otherwise, so the title
            // matches the setting whichever script tabTitles holds.
            AppSettings setting = AppSettings.getInstance();
            if (setting.isTransLanMode()) {
                return ContentUtils.s2t(tabTitles[position]);
            }
            return ContentUtils.t2s(tabTitles[position]);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            // Positions other than 0 and 1 fall through and return null. getCount keeps the pager
            // to positions 0 and 1.
            switch (position) {
                case 0://章节列表
                    // Keeps a reference so the tab listeners can refresh the catalogue. Pages the
                    // pager restores skip this; instantiateItem takes the reference then.
                    bookCategoryPageContentFragment = BookCategoryPageContentFragment.Instance(mBookData, mReaderChapter);
                    fragment = bookCategoryPageContentFragment;
                    break;
                case 1://书签
                    fragment = BookMarkPageContentFragment.Instance(mBookData);
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored pages skip getItem, so the catalogue reference is taken here as well.
            Object item = super.instantiateItem(container, position);
            // The instanceof check also rejects a null result, so the field is only ever replaced
            // by a real catalogue fragment.
            if (position == 0 && item instanceof BookCategoryPageContentFragment) {
                bookCategoryPageContentFragment = (BookCategoryPageContentFragment) item;
            }
            return item;
        }
    }

}
