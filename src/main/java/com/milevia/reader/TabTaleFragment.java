/*
 * Shows a paged list of tales, filtered by a category tag that the user picks from a row of chips
 * above the list. onCreateView builds the chips, the list and its pull-down and load-more
 * listeners once. Each chip click, list gesture or retry goes to fetchData, which reads the
 * selected chip's CategoryTag and calls loadTales to run a Bmob query for up to five rows starting
 * at mDataOffset. The query callback hands rows to showTales or an error text to showError, and
 * both use setState and direct visibility changes to switch among the list, spinner, empty view
 * and network-error view. mListItems and mDataOffset are shared across these steps, and the offset
 * is written to the app's cached state when the fragment is destroyed.
 */
package com.milevia.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.BBNovel;
import com.api.bb.CategoryTag;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.nex3z.flowlayout.FlowLayout;
import com.milevia.bean.BBTale;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.ui.BaseFragment;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.ui.XWWorksReadActivity;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import org.mx.ad.XFBanner;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

/**
 * 作品
 */

public class TabTaleFragment extends BaseFragment {
        /**
         * Display states passed to setState by fetchData, showTales and showError.
         */
        private static final int LOADING = 0x01;
        private static final int LOADING_COMPLETED = 0x02;
        private static final int LOADING_FAILED = 0x03;

private static final int NORMAL = 0x04;
    protected   Context context;
        RefreshRecyclerView recyclerView;

    /**
     * REFRESH makes the next non-empty result replace mListItems, while LOAD_MORE keeps the rows
     * already shown. It is set by setSearchKey, the list gestures and the error view's retry.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;

        /**
         * Rows the adapter shows, BBTale or BBNovel objects; adapter positions and item clicks
         * index into it directly.
         */
        private   LinkedList<Object> mListItems   ;
        private LoadingLayout mLoadingLayout;
        private NetworkErrorLayout mNetworkErrLayout;
        private EmptyViewLayout mEmptyViewLayout;

    private View contentView;

    private FlowLayout headerView;

    private CommonTaleAdapter	 mAdapter;
    /**
     * Chip whose CategoryTag, stored with setTag, decides what fetchData queries. When it is null,
     * nothing is loaded.
     */
    private View mSelectedTagView;

    /**
     * Reads from the application's resources instead of the fragment's, so it still works when the
     * fragment is not attached to an activity.
     */
    public String getResString(int id){
        return XApp.getInstance().getResources().getString(id);
    }
    /**
     * Banner ad view. It stays null when the config turns the top banner off, which is why the
     * lifecycle forwards below check for null.
     */
    private XFBanner mAdView;
@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The offset saved in the cached state is read here, and selecting a tag resets it to
        // zero. onDestroy writes it back.
        mDataOffset = XApp.getInstance().getCacheStateObj().sub_tale_offset ;
        mListItems = new LinkedList<Object>();

        }

    public enum RefreshType {
        REFRESH, LOAD_MORE
    }

/**
 * Starts over for the selected chip: the offset goes back to 0, the mode becomes REFRESH, and the
 * list is cleared and redrawn at once so the old tag's rows vanish before the new query answers.
 */
private void setSearchKey() {
    mDataOffset = 0 ;
    mRefreshType = RefreshType.REFRESH;
    mListItems.clear();
    mAdapter.notifyDataSetChanged();

    setState(LOADING);
    fetchData(false);

}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
@Nullable Bundle savedInstanceState) {
        // The view tree is built once and kept in contentView, so the chips, adapter and listeners
        // survive the view being destroyed and recreated.
        if (null == contentView) {
        contentView = inflater.inflate( R.layout.xw_common_xcommonlist_layout, container, false);
        recyclerView = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
        headerView = (FlowLayout) LayoutInflater.from(getContext()).inflate(R.layout.xw_common_list_header_act, null);
        // A copy of the channel tag list; one chip is created for each entry.
        List<CategoryTag> tagList = new ArrayList<>( XApp.getInstance().getTaleChannelTagList());
        View.OnClickListener clickListener = new View.OnClickListener() {
@Override
public void onClick(View v) {

        // Only one tag chip is selected at a time. Each click deselects the old chip, selects the
        // new one and reloads from the first row.
        if (mSelectedTagView != null) {
        mSelectedTagView.setSelected(false);
        }
        mSelectedTagView = null;
        mSelectedTagView = v;
        mSelectedTagView.setSelected(true);
        setSearchKey();

        }
        };
        // Cleared so the loop below selects the first chip, which gives the first query a tag to
        // use.
        mSelectedTagView = null ;
        boolean isTcn = AppSettings.getInstance().isTransLanMode();
        for (int i = 0; i < tagList.size(); i++) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.xw_tag_view_item, null);
        textView.setTag(tagList.get(i));
        String label = tagList.get(i).name ;
        // The label goes through s2t when isTransLanMode is on and through t2s otherwise.
        textView.setText(isTcn ? ContentUtils.s2t(label) : ContentUtils.t2s(label));
        if( null == mSelectedTagView ){
        mSelectedTagView = textView ;
        textView.setSelected(true);
        }
        textView.setOnClickListener(clickListener);
        headerView.addView(textView, params);
        }

            // The adapter's inflater uses context, which onCreate has already set by the time this
            // runs.
            mAdapter = new CommonTaleAdapter();
            recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());

            // BOTH mode starts with pull-down and load-more active. showTales and setState later
            // switch to TOP when no further page is expected.
            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.BOTH)
                .addHeaderView(headerView)
                .setOnBothRefreshListener(new OnBothRefreshListener() {
@Override
public void onPullDown() {
            // Pull-down also keeps the existing rows. With isDown true, showTales inserts the page
            // read at the current offset at the top of the list instead of replacing the list.
            mRefreshType = RefreshType.LOAD_MORE;
            fetchData(true);
            }

@Override
public void onLoadMore() {
            mRefreshType = RefreshType.LOAD_MORE;
            fetchData(false);

            }
            })
                .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
@Override
public void onItemClick(RecyclerView.ViewHolder holder, int position) {
        // The click position is used as an index into mListItems unchanged. A BBNovel opens the
        // detail screen, a BBTale opens the reader, and any other object does nothing.
        Object item = mListItems.get(position);
        if( item instanceof BBNovel ) {
        BBNovel novel = (BBNovel) item;
        startActivity(XWNovelDetailActivity.Instance(TabTaleFragment.this.getActivity().getApplicationContext(), novel));
        } else if (item instanceof BBTale) {
        BBTale tale = (BBTale) item;
        startActivity(XWWorksReadActivity.Instance(TabTaleFragment.this.getActivity().getApplicationContext(), tale));
        }
        }
        }).into(recyclerView, getContext());

            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = (NetworkErrorLayout) contentView.findViewById(R.id.networkTips);
            mNetworkErrLayout
                    .setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
@Override
public void onRefresh() {
        // The retry from the error view uses REFRESH, so a successful result replaces any rows
        // that were kept.
        mRefreshType = RefreshType.REFRESH;
        fetchData(false);
        }
        });
        // The ad container is shown only when the app config asks for the top banner; otherwise
        // mAdView stays null.
        boolean showBannerAd = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();
        ViewGroup adContainer = (ViewGroup)contentView.findViewById(R.id.ad_container);
        if( showBannerAd ){
            adContainer.setVisibility(View.VISIBLE);
            mAdView = (XFBanner)contentView.findViewById(R.id.adView);
        } else {
            adContainer.setVisibility(View.GONE);
        }

    } else {

        // A reused view may still be attached to its previous container, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (null != parent) {
            parent.removeView(contentView);
        }
    }
    return contentView;
}

    public void fetchData(boolean isDown ) {
        // The loading state is set first. With no selected chip, or no tag on it, no query runs
        // and this state stays until the next fetch.
        setState(LOADING);
        CategoryTag selectTag = null ;
        if( null != mSelectedTagView ){
            selectTag = (CategoryTag) mSelectedTagView.getTag() ;
        }
        if( null != selectTag  ){
            loadTales( isDown , selectTag  );
        }
    }

@Override
public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when there are no rows, so a recreated view keeps the rows it already had.
        // setSearchKey resets the offset read in onCreate to 0.
        if( mListItems.isEmpty() ) {
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        setSearchKey();
        }
        }

    /**
     *
     * @param state : LOADING   LOADING_COMPLETED   LOADING_FAILED
     */
    public void setState(int state){
        // In both of its branches, LOADING_COMPLETED ends with the list visible and the spinner
        // and error view hidden; the empty view is handled in showTales.
        switch (state){
            case LOADING_COMPLETED : {
                if( mListItems.size() > 0 ){
                    recyclerView.setVisibility( View.VISIBLE ) ;
                    mLoadingLayout.setVisibility( View.GONE ) ;
                    mNetworkErrLayout.setVisibility( View.GONE ) ;
                } else {
                    mLoadingLayout.setVisibility( View.GONE ) ;
                    mNetworkErrLayout.setVisibility( View.GONE ) ;
                    recyclerView.setVisibility( View.VISIBLE ) ;
                }
                break;
            }
            // When rows are already shown, the list stays visible during a fetch; only an empty
            // list is swapped for the spinner.
            case LOADING : {
                if( mListItems.size() == 0 ){
                    recyclerView.setVisibility( View.GONE ) ;
                    mLoadingLayout.setVisibility( View.VISIBLE ) ;
                } else {
                    recyclerView.setVisibility( View.VISIBLE ) ;
                    mLoadingLayout.setVisibility( View.GONE ) ;
                }
                mNetworkErrLayout.setVisibility( View.GONE ) ;
                break;
            }
            // An empty list is replaced by the network-error view, while existing rows stay
            // visible. In either case the list moves from BOTH to TOP mode until showTales sees a
            // full page again.
            case LOADING_FAILED : {
                if( mListItems.size() == 0 ){
                    mLoadingLayout.setVisibility( View.GONE ) ;
                    recyclerView.setVisibility( View.GONE ) ;
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility( View.VISIBLE ) ;
                } else {
                    mNetworkErrLayout.setVisibility( View.GONE ) ;
                    recyclerView.setMode( RecyclerMode.TOP);
                }
                break;
            }
        }
    }

protected void loadTales(boolean isRefresh, CategoryTag categoryTag) {
    // Duplicates are dropped, so each distinct tag string adds exactly two subqueries, one
    // matching tagList and one matching title. For tags [a, a, b] that gives four subqueries.
    HashSet<String> tagsSet = new HashSet<>(categoryTag.tagList);
    List<BmobQuery<BBTale>> tagOrNameQuery = new ArrayList<>();
    for (String status : tagsSet) {
        BmobQuery<BBTale> eq1 = new BmobQuery<>();
        eq1.addWhereContains("tagList", status);
        tagOrNameQuery.add(eq1);
        BmobQuery<BBTale> eq2 = new BmobQuery<>();
        eq2.addWhereContains("title", status);
        tagOrNameQuery.add(eq2);
    }
    BmobQuery<BBTale> am1 = new BmobQuery<>();
    // A row matches when any one of the subqueries matches.
    am1.or(tagOrNameQuery);
    List<BmobQuery<BBTale>> queries = new ArrayList<>();
    queries.add(am1);
    BmobQuery<BBTale> am2 = new BmobQuery<>();
    // This is joined with AND, so rows whose online_flag is 1 are left out even when a tag
    // matches.
    am2.addWhereNotEqualTo("online_flag", 1);
    queries.add(am2);
    BmobQuery<BBTale> mainQuery = new BmobQuery<>();
    mainQuery.and(queries);
    // Tries the network first and falls back to Bmob's local cache if the request fails.
    mainQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
    // Skips the rows already loaded for this tag. The leading minus in the order sorts favUp from
    // highest to lowest.
    mainQuery.setSkip(getOffset());
    mainQuery.order("-favUp");
    // Only these columns are fetched, so other BBTale fields are left unset on the returned rows.
    mainQuery.addQueryKeys("id,title,author,publishDate,coverUrl,tagList");

    // The page size is 5, and the callback treats a page of 5 or more rows as a sign that more
    // exist, so both numbers must change together. Example: with offset 10, a page of 5 rows gives
    // hasMore true and a next skip of 15, while a page of 3 gives hasMore false and a next skip of
    // 13.
    mainQuery.setLimit(5);
    mainQuery.findObjects(new FindListener<BBTale>() {
@Override
public void done(final List<BBTale> categoryTales, BmobException e) {
        BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        // The answer can arrive after the screen is gone or is finishing; in that case it is
        // dropped without touching any views.
        if (null != activity && !activity.isFinishing()) {
        activity.dismissLoading();
        // Both an error and a null list go to showError with the generic server-error text.
        if (e == null && categoryTales != null ) {
        showTales(isRefresh, categoryTales, categoryTales.size() >= 5);
        } else {
        String errorMsg = getResString( R.string.txt_server_error );
        showError(errorMsg);
        }
        }
        }
        });
    }

    protected void showTales(boolean isRefresh, List<BBTale> categoryTales, boolean hasMore) {
        // An empty page leaves the current rows, the offset and the list mode unchanged. It only
        // reports that there is no more data, and it shows the empty view when nothing has loaded
        // at all.
        if( categoryTales == null || categoryTales.isEmpty() ){
            mNetworkErrLayout.setVisibility( View.GONE ) ;
            mLoadingLayout.setVisibility( View.GONE ) ;
            recyclerView.setVisibility( View.VISIBLE) ;
            ToastUtil.showToast(getActivity(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }

        // REFRESH clears the old rows before the new page is added; with LOAD_MORE they are kept.
        if( mRefreshType == RefreshType.REFRESH  ){
            mListItems.clear();
        }
        // Pull-down results (isRefresh true) go to the top in the order they were returned; all
        // other results are appended.
        if( isRefresh ){
            mListItems.addAll(0, categoryTales);
        } else {
            mListItems.addAll(categoryTales);
        }

        // The next page continues after this one's rows.
        mDataOffset += categoryTales.size();
        mAdapter.notifyDataSetChanged();
        setState(LOADING_COMPLETED);
        recyclerView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A full page keeps BOTH mode, and a short page switches the list to TOP mode.
        if (hasMore) {
            recyclerView.setMode(RecyclerMode.BOTH);
        } else {
            recyclerView.setMode(RecyclerMode.TOP);
        }
    }

    protected void showError(String msg) {
        ToastUtil.showToast(getActivity(), msg);
        // With no rows, the error view and its retry replace the list. With rows, they stay
        // visible and only the toast reports the failure.
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.onRefreshCompleted();
            setState(LOADING_FAILED) ;
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.onRefreshCompleted();
            // Both branches end in LOADING_FAILED, which keeps the rows and switches the list to
            // TOP mode.
            if( mRefreshType == RefreshType.LOAD_MORE ){
                setState(LOADING_FAILED) ;
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
                setState(LOADING_FAILED) ;
                recyclerView.onRefreshCompleted();
            }
        }
    }

/**
 * Number of rows already fetched for the selected tag, used as the query's skip. It grows by each
 * page's size in showTales.
 */
private int mDataOffset = 0;
protected   int getOffset() {
        return mDataOffset;
        }

@Override
public void onDestroy() {
        super.onDestroy();

        if (mAdView != null) {
            mAdView.onDestroy();
        }
        // The offset is written into the cached state object and saved. Any exception is printed
        // and swallowed, so destroy still finishes.
        try {
            XApp.getInstance().getCacheStateObj().sub_tale_offset = mDataOffset;
            AppSettings.getInstance()
                    .saveUserDataState(XApp.getInstance().getCacheStateObj());
        } catch (Exception e) {
            e.printStackTrace();
        }


        }

@Override
protected   void refreshList() {
        // Redraws the rows from mListItems without fetching anything.
        mAdapter.notifyDataSetChanged();
        }

/**
 * Adapter that reads mListItems live, so every change to the list must be followed by a notify
 * call.
 */
private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected LayoutInflater inflater = LayoutInflater.from(context);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;
        View contentView = null;
        switch(viewType){
            // Type 0 rows use the tale layout. Layout params are set by hand because the item is
            // inflated with no parent.
            case 0 : {
                contentView = inflater.inflate(R.layout.xw_common_tales_item_layout, null);
                contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                result = new TaleViewHolder(contentView);
                break;
            }
            default: {
                contentView = inflater.inflate(R.layout.xw_common_novel_item_layout, null);

                contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                result = new NoveViewHolder(contentView);
                break;
            }
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // A BBTale gives type 0 and any other object gives type 1, which onCreateViewHolder and
        // onBindViewHolder treat as a BBNovel.
        Object obj = mListItems.get(position);
        int type = 0;
        if( obj instanceof BBTale){
            type = 0 ;
        } else {
            type = 1 ;
        }
        return type ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if( holder instanceof  TaleViewHolder) {
            TaleViewHolder viewHolder = (TaleViewHolder) holder;
            Object obj = mListItems.get(position);
            BBTale tale = (BBTale) obj;
            viewHolder.setData(tale);
        } else {
            // Rows of type 1 are cast to BBNovel, so any object other than a BBTale or BBNovel in
            // mListItems would throw ClassCastException here. showTales adds only BBTale rows.
            NoveViewHolder viewHolder = (NoveViewHolder) holder;
            Object obj = mListItems.get(position);
            BBNovel tale = (BBNovel) obj;
            viewHolder.setData(tale);
        }
    }

    @Override
    public int getItemCount() {
        return mListItems.size() ;
    }
}

/**
 * Holds the views of one tale row; setData fills them from a BBTale.
 */
private class TaleViewHolder extends  RecyclerView.ViewHolder {
    private TextView txtName;
    private TextView txtAuthor;
    private TextView txtDate;
    private FrescoImageView ivCover;
    private BBTale mData;

    public TaleViewHolder(View itemView) {
        super(itemView);
        txtName = (TextView) itemView.findViewById(R.id.txt_name);
        txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
        txtDate = (TextView) itemView.findViewById(R.id.txt_date);
        ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
    }

    public void setData(BBTale tale) {
        mData = tale;
        // title, author, publishDate and coverUrl are among the columns loadTales requests, so
        // they are filled on rows from that query.
        XMViewUtil.setText(txtName, mData.title);
        XMViewUtil.setText(txtAuthor, mData.getAuthor());
        XMViewUtil.setText(txtDate, mData.publishDate);

        String temp = mData.coverUrl;
        XMViewUtil.setCoverData(ivCover, temp, R.color.ft_pic_placeholde_color);
    }


}

    /**
     * Holds the views of one novel row. Unlike the tale row, it shows a category and a brief and
     * takes its cover from getCover().
     */
    private class NoveViewHolder extends  RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtBrief;
        private TextView txtCategory;
        private FrescoImageView ivCover;
        private BBNovel mData;

        public NoveViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBNovel tale) {
            mData = tale;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.author);
            XMViewUtil.setText(txtCategory, mData.category);
            XMViewUtil.setText(txtBrief, mData.brief);
            XMViewUtil.setCoverData(ivCover, mData.getCover());
        }


    }


/**
 * The banner ad is resumed and paused together with the fragment; mAdView is null when the banner
 * is off.
 */
@Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.onPause();
        }
    }
}
