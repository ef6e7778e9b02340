/*
 * Shows the tales written by one author, fetched from Bmob five at a time into a list with
 * pull-down refresh and load-more. onCreate and onNewIntent read the author name and call
 * fetchData, which sets the loading state and runs loadTales. loadTales's callback passes the
 * result to onTalesLoaded or onLoadFailed. Those methods update the shared mListItems and
 * mDataOffset, and switch visibility among the list, loading, network-error and empty layouts.
 * mRefreshType is set by whichever listener started the fetch, and decides whether new rows
 * replace the list or are appended to it.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.BBNovel;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.bean.BBTale;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class X_AuthorTaleListActivity extends BaseAppCompatActivity {

    /**
     * State codes for setState; each one selects an arrangement of the list, loading and error
     * views.
     */
    private static final int LOADING = 0x01;
    private static final int LOADING_COMPLETED = 0x02;
    private static final int LOADING_FAILED = 0x03;
    private static final int NORMAL = 0x04;

    /**
     * Backing list shared by the adapter and the item click listener, so an adapter position
     * indexes it directly; entries are BBTale or BBNovel objects.
     */
    private LinkedList<Object> mListItems;

    /**
     * The default LOAD_MORE means the first load from onCreate appends to the empty list; REFRESH
     * makes onTalesLoaded clear the list before adding.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Rows the next query skips. After every load or failure it is reset to the list size, so
     * after two full pages it is 10.
     */
    private int mDataOffset = 0;
    private String authorName;

    /**
     * 没有数据的提示消息
     */
    private EmptyViewLayout mEmptyViewLayout;
    /**
     * 获取数据的列表
     */
    RefreshRecyclerView recyclerView;
    private CommonTaleAdapter mAdapter;
    /**
     * 列表加载过程中显示的控件
     */
    private LoadingLayout mLoadingLayout;
    /**
     * 显示网络提示的控件
     */
    private NetworkErrorLayout mNetworkErrLayout;

    /**
     * Set by onNewIntent so that the next finished load scrolls back to the top; onTalesLoaded
     * clears it after doing so.
     */
    private boolean scrollTopFlag = false;

    /**
     * The name travels as the "author_name" extra and is read back both in onCreate and in
     * onNewIntent.
     */
    public static Intent Instance(Context context, String name) {
        Intent intent = new Intent(context, X_AuthorTaleListActivity.class);
        intent.putExtra("author_name", name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public enum RefreshType {
        REFRESH, LOAD_MORE
    }

    public void setDataOffset(int offset) {
        mDataOffset = offset;
    }

    /**
     * Resolves strings through the application instance, not this activity's resources.
     */
    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_author_tale_list_act);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        authorName = getIntent().getStringExtra("author_name");
        toolbar.setTitle(authorName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X_AuthorTaleListActivity.this.finish();
            }
        });

        // Must exist before initView and fetchData, because the adapter's item count and setState
        // both read it.
        mListItems = new LinkedList<Object>();

        initView();
        // Until the first callback arrives, the spinner replaces the empty list.
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fetchData();
    }


    private void initView() {
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyle_view);
        mAdapter = new CommonTaleAdapter();
        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());
        // Mode BOTH enables pull-down and load-more. Each listener records its refresh type before
        // fetching, so onTalesLoaded knows whether to clear the list.
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext()))
                .setMode(RecyclerMode.BOTH)
                .setOnBothRefreshListener(new OnBothRefreshListener() {
                    @Override
                    public void onPullDown() {
                        mRefreshType = RefreshType.REFRESH;
                        fetchData();
                    }

                    @Override
                    public void onLoadMore() {
                        mRefreshType = RefreshType.LOAD_MORE;
                        fetchData();
                    }
                })
                .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                        // BBNovel rows open the novel detail screen and BBTale rows open the
                        // reader; other objects are ignored.
                        Object obj = mListItems.get(position);
                        if (obj instanceof BBNovel) {
                            startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), (BBNovel) obj));
                        } else if (obj instanceof BBTale) {
                            startActivity(XWWorksReadActivity.Instance(getApplicationContext(), (BBTale) obj));
                        }
                    }
                })
                .into(recyclerView, getApplicationContext());

        mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.pb_loading);
        mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);
        // The retry action on the error layout behaves like a pull-down refresh.
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout
                .OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                fetchData();
            }
        });
    }

    /**
     * Single entry point for every load: initial, refresh, load-more, retry and new author.
     */
    public void fetchData() {
        setState(LOADING);
        loadTales();
    }

    /**
     * LOADING keeps the list visible if rows are already shown and uses the full-screen spinner
     * only when there are none. LOADING_FAILED puts the list in TOP mode, the mode onTalesLoaded
     * uses when no further page exists, so no load-more is attempted. The network error view
     * appears only when the list is empty. Codes not listed leave the views unchanged.
     */
    public void setState(int tag) {
        switch (tag) {
            case LOADING:
                if (mListItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mNetworkErrLayout.setVisibility(View.GONE);
                break;
            case LOADING_COMPLETED:
                if (mListItems.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                break;

            case LOADING_FAILED:
                if (mListItems.size() == 0) {
                    mLoadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                }
                break;
        }
    }

    protected void loadTales() {
        BmobQuery<BBTale> query = new BmobQuery<BBTale>();
        List<BmobQuery<BBTale>> and = new ArrayList<>();
        // Matches records whose author column equals the name taken from the intent.
        query.addWhereEqualTo("author", authorName);

        // Bmob tries the network first and falls back to its local cache if that fails.
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        // Skip equals the rows already held and the limit is 5, so with 5 rows shown the next
        // request asks for rows 6 to 10.
        query.setSkip(getDataOffset());
        query.setLimit(5);

        query.findObjects(new FindListener<BBTale>() {
            @Override
            public void done(List<BBTale> object, BmobException e) {
                // The callback can arrive after the screen is closing; it is ignored then so that
                // no views of a finishing activity are touched.
                if (!isFinishing()) {
                    dismissLoading();
                    // A null list without an error is also treated as a server failure.
                    if (e == null && object != null) {
                        // A full page of 5 is taken to mean more may exist. For example, 3 rows
                        // give hasMore false and load-more is turned off. If exactly 5 rows
                        // remained, the next request returns an empty list and is handled by the
                        // empty branch below.
                        onTalesLoaded(object, object.size() < 5 ? false : true);
                    } else {
                        String errorMsg = getResString(R.string.txt_server_error);
                        onLoadFailed(errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Rows arrive oldest-request-first and are appended in order. The mode chosen from hasMore
     * decides whether the list offers load-more afterwards.
     */
    protected void onTalesLoaded(List<BBTale> list, boolean hasMore) {
        if (list != null && !list.isEmpty()) {
            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
            }
            mListItems.addAll(list);
            // Keeps the skip count equal to the rows held, including after a refresh has cleared
            // and refilled the list.
            mDataOffset = mListItems.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (hasMore) {
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                recyclerView.setMode(RecyclerMode.TOP);
            }
        } else {
            // An empty page adds nothing, so the offset is only resynced with the list size.
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources()
                    .getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            // The empty view appears only when the author has no tales at all, not when a later
            // page comes back empty.
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }
        // Runs after either branch, so a reload for a new author starts at the top even when it
        // returns no rows.
        if (scrollTopFlag) {
            recyclerView.scrollTo(0, 0);
            scrollTopFlag = false;
        }
    }

    /**
     * Resyncs the offset so a retry asks for the same page again. With no rows yet, the
     * full-screen error view shows and its retry listener refetches. With rows already shown, they
     * stay visible and only the refresh indicator is stopped.
     */
    protected void onLoadFailed(String message) {
        mDataOffset = mListItems.size();
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.onRefreshCompleted();
            setState(LOADING_FAILED);
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.onRefreshCompleted();
            // Both branches end by calling setState(LOADING_FAILED), so load-more stays off until
            // a later successful load turns it back on.
            if (mRefreshType == RefreshType.LOAD_MORE) {
                setState(LOADING_FAILED);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
                setState(LOADING_FAILED);
                recyclerView.onRefreshCompleted();
            }
        }
    }

    protected int getDataOffset() {
        return mDataOffset;
    }

    /**
     * Renders mListItems: view type 0 for BBTale, and 1 for anything else, which onBindViewHolder
     * then casts to BBNovel.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) {
                // The row is inflated without a parent, so full-width, wrap-height params are set
                // by hand.
                View view = inflater.inflate(R.layout.xw_common_tales_item_layout, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new TaleViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new NoveViewHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with the holder check in onBindViewHolder; type 0 always produces a
            // TaleViewHolder.
            return mListItems.get(position) instanceof BBTale ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TaleViewHolder) {
                ((TaleViewHolder) holder).setData((BBTale) mListItems
                        .get(position));
            } else {
                ((NoveViewHolder) holder).setData((BBNovel) mListItems
                        .get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    private class TaleViewHolder extends RecyclerView.ViewHolder {

        //名称
        private TextView txtName;
        //作者
        private TextView txtAuthor;
        //日期
        private TextView txtDate;
        //封面
        private FrescoImageView ivCover;
        private BBTale mData;

        public TaleViewHolder(View view) {
            super(view);
            txtName = (TextView) view.findViewById(R.id.txt_name);
            txtAuthor = (TextView) view.findViewById(R.id.txt_author);
            txtDate = (TextView) view.findViewById(R.id.txt_date);
            ivCover = (FrescoImageView) view.findViewById(R.id.iv_cover);
        }

        /**
         * Keeps the bound tale. The author comes from getAuthor(), while the title, date and cover
         * URL are read as fields; the cover call is also given a colour resource.
         */
        public void setData(BBTale data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.getAuthor());
            XMViewUtil.setText(txtDate, mData.publishDate);
            XMViewUtil.setCoverData(ivCover, mData
                    .coverUrl, R.color.ft_pic_placeholde_color);
        }
    }

    private class NoveViewHolder extends RecyclerView.ViewHolder {

        //名称
        private TextView txtName;
        //作者
        private TextView txtAuthor;
        //简介
        private TextView txtBrief;
        //类别
        private TextView txtCategory;
        //封面
        private FrescoImageView ivCover;
        private BBNovel mData;

        public NoveViewHolder(View view) {
            super(view);
            txtName = (TextView) view.findViewById(R.id.txt_name);
            txtAuthor = (TextView) view.findViewById(R.id.txt_author);
            txtBrief = (TextView) view.findViewById(R.id.txt_brief);
            txtCategory = (TextView) view.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) view.findViewById(R.id.iv_cover);
        }

        /**
         * Binds title, author, category and brief as fields, and takes the cover from getCover().
         */
        public void setData(BBNovel data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.author);
            XMViewUtil.setText(txtCategory, mData.category);
            XMViewUtil.setText(txtBrief, mData.brief);
            XMViewUtil.setCoverData(ivCover, mData
                    .getCover());
        }
    }

    /**
     * Reuses this screen for a new author instead of opening a second one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Clearing first makes setState(LOADING) show the spinner, and means the results fill an
        // empty list whatever mRefreshType holds.
        mListItems.clear();
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        authorName = getIntent().getStringExtra("author_name");
        scrollTopFlag = true;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(authorName);
        // Offset 0 makes the first query for the new author start at its first row.
        setDataOffset(0);
        fetchData();
    }
}
