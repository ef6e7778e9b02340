/*
 * Runs a search screen where a query comes from the text box, a chip in the recent-search row, or
 * a tag in the recommended grid, and ends in a launch of X_SearchResultListActivity. Novel
 * searches go through doSearchNovel, which also records the key. Tale searches go through
 * doSearchTale, which records nothing. The searchKeys list is loaded from AppSettings in onCreate,
 * reordered by each novel search, emptied by the delete button and written back in onDestroy.
 * searchLogs collects every novel key and is sent once from onDestroy. The banner view, when
 * present, gets the activity's resume, pause and destroy calls. The nested adapters and holders
 * build the tag grid and result rows whose type follows the item's class.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.nex3z.flowlayout.FlowLayout;
import com.onedrop.reader.R;
import com.milevia.bean.BBTale;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.reader.widget.SpacesItemDecoration;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.mx.ad.XFBanner;

/**
 * Launch through Instance for novel search, or through InstanceForTale to also enable the tag
 * search mode.
 */
public class X_SearchActivity extends BaseAppCompatActivity {
    /**
     * True only when the intent's "mode" extra is 1. It shows the tag radio button and sends the
     * search icon to doSearchTale.
     */
    private boolean isSearchTale;
    private View recommendView;
    private boolean bShowBannerAD;
    /**
     * Text colours for recommended tags, one picked at random per bind in MasonryView.setData.
     */
    private static int[] bgColorList = {0xff660000, 0xff330099, 0xff009900, 0xff006600,
            0xffcc9900, 0xffff00cc, 0xff990000};
    private XFBanner mAdView;
    /**
     * Static and clock-seeded, so every holder of every instance draws from one generator.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private View searchRecordView;
    FlowLayout flowLayout;

    private TextView txtInput;

    /**
     * The "key" extra after ContentUtils.t2s. When it is non-empty it prefills the input box.
     */
    private String searchKey;
    /**
     * Recent searches, newest first. doSearchNovel removes a key before reinserting it at index 0,
     * so it never adds a second copy.
     */
    private List<String> searchKeys = new ArrayList<>();
    int maxSearchRecords = 9;
    private View vAdRoot;

    RecyclerView recommendRecyclerView;
    /**
     * Keys joined with a trailing comma each; searches for "a" then "b" give "a,b,". Nulled in
     * onDestroy after sending.
     */
    private String searchLogs = "";

    /**
     * No "mode" extra is put, so onCreate reads the default 0 and the screen runs in novel mode.
     */
    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, X_SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Mode 1 switches the screen to tale search, and key prefills the input.
     */
    public static Intent InstanceForTale(Context context, String key) {
        Intent intent = new Intent(context, X_SearchActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("mode", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xw_search_act);

        // getIntExtra falls back to 0 when the extra is absent, which means novel mode.
        isSearchTale = getIntent().getIntExtra("mode", 0) == 1;
        searchKey = getIntent().getStringExtra("key");
        // Converting only a non-empty key keeps a missing extra as null and skips the input
        // prefill below.
        if (!TextUtils.isEmpty(searchKey)) {
            searchKey = ContentUtils.t2s(searchKey);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hint_book_search);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null. The catch keeps onCreate going without the up
        // arrow, while the navigation listener below still closes the screen.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarCompat.compat(this);

        txtInput = (TextView) findViewById(R.id.edit_input);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Strips newline, carriage return, tab and backspace, then keeps at most 15
                    // chars, so a 20-char entry searches its first 15. This path calls
                    // doSearchNovel in either mode and does not reject an empty string.
                    String strInput = txtInput.getText().toString().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "").replaceAll("\b", "");
                    if (strInput.length() > 15) {
                        strInput = strInput.substring(0, 15);
                    }
                    doSearchNovel(strInput);
                    handled = true;
                }
                return handled;
            }
        });
        if (!TextUtils.isEmpty(searchKey)) {
            txtInput.setText(searchKey);
        }

        recommendView = findViewById(R.id.recommend_key_scrollview);
        recommendRecyclerView = (RecyclerView) findViewById(R.id.recycle_recommend_view);

        // Only the in-memory list is cleared. The empty list reaches AppSettings when onDestroy
        // saves it.
        findViewById(R.id.iv_delete_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchKeys.clear();
                initSearchRecordsView(searchKeys);
            }
        });

        // The tag grid is filled from the app-wide list held by XApp, copied in initRecommendView.
        initRecommendView(XApp.getInstance().getSearchNovelTagList());
        flowLayout = (FlowLayout) findViewById(R.id.v_flowlayout);
        searchRecordView = findViewById(R.id.v_search_records);
        // Saved history is appended to the empty field list, so later edits do not touch the list
        // AppSettings returned.
        List<String> keyList = AppSettings.getInstance().getSearchKey();
        searchKeys.addAll(keyList);
        initSearchRecordsView(searchKeys);

        initAdmobAD();
        showRecomendView();

        // With the tag button gone, the "tagList" branch in doSearchTale can only be picked in
        // tale mode.
        if (!isSearchTale) {
            findViewById(R.id.rb_mode_tag).setVisibility(View.GONE);
        }
        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every whitespace char, inner ones too, so "a b" becomes "ab". Unlike the
                // keyboard path, there is no 15-char cap, but empty input stops here with a toast.
                String strInput = txtInput.getText().toString().trim().replaceAll("\\s", "");
                if (TextUtils.isEmpty(strInput)) {
                    ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.hint_search_kw_tip));
                    return;
                }

                if (isSearchTale) {
                    doSearchTale(strInput);
                } else {
                    doSearchNovel(strInput);
                }
            }
        });
    }

    /**
     * Rebuilds the recent-search chips from keyList. An empty list only hides the container and
     * leaves its old children. A non-empty one is cleared first, so chips are not stacked twice.
     */
    private void initSearchRecordsView(List<String> keyList) {
        if (keyList.isEmpty()) {
            searchRecordView.setVisibility(View.GONE);
        } else {
            flowLayout.removeAllViews();
            searchRecordView.setVisibility(View.VISIBLE);
        }
        // One listener serves every chip and reads the key from the clicked view's tag rather than
        // its text.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cleanup and 15-char cap as the keyboard action, applied to the stored key.
                String strInput = v.getTag().toString().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "").replaceAll("\b", "");
                if (strInput.length() > 15) {
                    strInput = strInput.substring(0, 15);
                }
                doSearchNovel(strInput);
            }
        };

        for (int i = 0; i < keyList.size(); i++) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Inflated with no parent, so the wrap-content params are supplied in addView instead.
            TextView tag = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.xw_tag_view_item, null);
            tag.setTag(keyList.get(i));
            XMViewUtil.setText(tag, keyList.get(i));
            tag.setTextColor(0xff404040);
            tag.setOnClickListener(listener);
            flowLayout.addView(tag, lp);
        }
    }

    /**
     * Resolves through the application's resources rather than this activity's.
     */
    public String getResString(int resId) {
        return XApp.getInstance().getResources().getString(resId);
    }

    /**
     * Sets a three-column vertical staggered grid. The adapter gets its own copy of infos, so
     * later changes to the XApp list do not reach it.
     */
    private void initRecommendView(List<String> infos) {
        recommendRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        List<String> tags = new ArrayList<>();
        tags.addAll(infos);
        MasonryAdapter adapter = new MasonryAdapter(tags);
        recommendRecyclerView.setAdapter(adapter);
        // Integer division gives 4, the spacing handed to SpacesItemDecoration.
        final int d = 8 / 2;
        SpacesItemDecoration spaceItemDecoration = new SpacesItemDecoration(d);
        recommendRecyclerView.addItemDecoration(spaceItemDecoration);

    }

    /**
     * Uses "author" only when that radio is checked. Any other choice, the tag button included,
     * searches by "title".
     */
    private void doSearchNovel(String strInput) {
        String searchMode = "title";

        int checkedButId = ((RadioGroup) findViewById(R.id.rg_search_mode)).getCheckedRadioButtonId();
        if (checkedButId == R.id.rb_mode_author) {
            searchMode = "author";
        }

        // The log holds the t2s form, while history and the result screen get strInput unchanged.
        searchLogs = searchLogs + ContentUtils.t2s(strInput) + ",";
        // Moves the key to the front: with [a, b, c], searching b gives [b, a, c], and a new key d
        // gives [d, a, b, c].
        searchKeys.remove(strInput);
        searchKeys.add(0, strInput);
        initSearchRecordsView(searchKeys);

        Intent it = X_SearchResultListActivity.InstanceForNovel(getApplicationContext(), searchMode, strInput);
        startActivity(it);
    }

    /**
     * Maps the checked radio to "author", "tagList" or the default "title". Unlike doSearchNovel,
     * it neither logs the key nor changes history.
     */
    private void doSearchTale(String strInput) {
        int checkedButId = ((RadioGroup) findViewById(R.id.rg_search_mode)).getCheckedRadioButtonId();
        String searchMode = "title";

        if (checkedButId == R.id.rb_mode_author) {
            searchMode = "author";
        } else if (checkedButId == R.id.rb_mode_tag) {
            searchMode = "tagList";
        }
        Intent it = X_SearchResultListActivity.InstanceForTale(getApplicationContext(), searchMode, strInput);
        startActivity(it);
    }

    private void showRecomendView() {
        this.recommendView.setVisibility(View.VISIBLE);
    }

    /**
     * mAdView is only assigned when the config enables the search banner. The null checks in the
     * lifecycle methods then skip it when the ad is off.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowSearchBannerAd();
        vAdRoot = findViewById(R.id.ad_container);

        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            mAdView = (XFBanner) findViewById(R.id.adView);
            vAdRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holder for one recommended tag. A click copies the tag into the input box and runs a novel
     * search with it.
     */
    public class MasonryView extends RecyclerView.ViewHolder {
        TextView tagView;

        public MasonryView(View itemView) {
            super(itemView);
            this.tagView = (TextView) itemView;
            this.tagView.setBackgroundColor(0xfff2f2f2);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txtInput.setText(tagView.getText().toString());
                    doSearchNovel(tagView.getText().toString());
                }
            });
        }

        public void setData(String data) {
            // setTextSize(float) takes sp. nextFloat is in [0, 1), so the size falls in [12, 14)
            // sp, and Math.abs changes nothing.
            tagView.setTextSize(12 + Math.abs(random.nextFloat() * 2));

            // getTextSize returns pixels, so the padding follows the scaled size: 20 px text gives
            // 24 px above and below.
            int textSize = (int) tagView.getTextSize();
            tagView.setPadding(0, (int) (1.2F * textSize), 0, (int) (1.2F * textSize));
            XMViewUtil.setText(tagView, data);

            tagView.setShadowLayer(2, 2, 2, 0x0ffeeeee);
            // A new colour is drawn on each bind, so a recycled row can change colour when
            // scrolled back into view.
            tagView.setTextColor(bgColorList[random.nextInt(bgColorList.length)]);
        }
    }

    /**
     * Binds each string of its list to a MasonryView, one cell per tag.
     */
    public class MasonryAdapter extends RecyclerView.Adapter<MasonryView> {
        private List<String> products;

        public MasonryAdapter(List<String> products) {
            this.products = products;
        }

        @Override
        public MasonryView onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached, so the grid's layout params apply. The
            // constructor casts the root view to TextView.
            return new MasonryView(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ft_recommend_search_key_text, parent, false));
        }

        @Override
        public void onBindViewHolder(MasonryView holder, int position) {
            holder.setData(products.get(position));
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    @Override
    public void onResume() {
        // The banner is resumed before the base class, mirroring the order in onPause.
        if (mAdView != null)
            mAdView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null)
            mAdView.onPause();
        super.onPause();

    }

    /**
     * Sends the collected search log once, only if at least one novel search ran, and then saves
     * the current history, including any clear, to AppSettings.
     */
    @Override
    protected void onDestroy() {
        if (mAdView != null)
            mAdView.onDestroy();
        if (!TextUtils.isEmpty(searchLogs)) {
            StaticsLogService.sendLog(ClientUserData.instanceForSearchKey(searchLogs));
        }
        searchLogs = null;
        AppSettings.getInstance().setSearchKey(searchKeys);
        super.onDestroy();
    }

    /**
     * Mixed result list: BBTale items use view type 0 and BBNovel items use type 1. The inflater
     * and activity fields must be set before the RecyclerView asks for holders.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Object> mSearchResultList;

        protected LayoutInflater inflater;
        X_SearchActivity activity;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == 0) {//tale view
                View v = inflater.inflate(R.layout.xw_common_tales_item_layout, null);
                v.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The holders are inner classes, so they are built on the given activity, and
                // their clicks start activities from it.
                viewHolder = activity.new TaleViewHolder(v);
            } else if (viewType == 1) {//novel view
                View v = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                v.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder = activity.new NoveViewHolder(v);
            }

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = mSearchResultList.get(position);
            // Any item that is neither BBTale nor BBNovel keeps -1, which matches neither branch
            // of onCreateViewHolder.
            int viewType = -1;
            if (obj instanceof BBTale) {
                viewType = 0;
            } else if (obj instanceof BBNovel) {
                viewType = 1;
            }
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder class is checked, not the item, so each cast below relies on
            // getItemViewType having matched the item type to the holder.
            if (holder instanceof TaleViewHolder) {
                TaleViewHolder taleViewHolder = (TaleViewHolder) holder;
                BBTale data = (BBTale) mSearchResultList.get(position);
                taleViewHolder.setData(data);
            } else if (holder instanceof NoveViewHolder) {
                NoveViewHolder novelViewHolder = (NoveViewHolder) holder;
                novelViewHolder.setData((BBNovel) mSearchResultList.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mSearchResultList.size();
        }
    }

    /**
     * Row for a tale. A click opens XWWorksReadActivity with the item stored by the last setData.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtDate;

        private FrescoImageView ivCover;

        private BBTale mData;

        public TaleViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWWorksReadActivity.Instance(getApplicationContext(), mData));
                }
            });

            txtName = (TextView) view.findViewById(R.id.txt_name);
            txtAuthor = (TextView) view.findViewById(R.id.txt_author);
            txtDate = (TextView) view.findViewById(R.id.txt_date);
            ivCover = (FrescoImageView) view.findViewById(R.id.iv_cover);
        }

        /**
         * Stores the item first because the click listener set in the constructor reads mData at
         * click time.
         */
        public void setData(BBTale data) {
            this.mData = data;
            XMViewUtil.setText(txtName, data.title);
            XMViewUtil.setText(txtAuthor, data.getAuthor());
            XMViewUtil.setText(txtDate, data.publishDate);
            XMViewUtil.setCoverData(ivCover, mData.coverUrl, R.color.ft_pic_placeholde_color);
        }
    }

    /**
     * Row for a novel. A click opens XWNovelDetailActivity with the bound item.
     */
    private class NoveViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtBrief;
        private TextView txtCategory;

        private FrescoImageView ivCover;

        private BBNovel mData;

        public NoveViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), mData));
                }
            });
            txtName = (TextView) view.findViewById(R.id.txt_name);
            txtAuthor = (TextView) view.findViewById(R.id.txt_author);
            txtBrief = (TextView) view.findViewById(R.id.txt_brief);
            txtCategory = (TextView) view.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) view.findViewById(R.id.iv_cover);
        }

        /**
         * Fills title, author, category and brief, and loads the cover without the placeholder
         * colour used for tales.
         */
        public void setData(BBNovel data) {
            this.mData = data;
            XMViewUtil.setText(txtName, data.title);
            XMViewUtil.setText(txtAuthor, data.author);
            String cat = data.category;
            XMViewUtil.setText(txtCategory, cat);
            XMViewUtil.setText(txtBrief, data.brief);
            XMViewUtil.setCoverData(ivCover, data.cover);
        }
    }

}
