/*
 * Shows the signed-in user's purchased novels as a paged list that can be pulled down to refresh
 * and pulled up to load more. onCreate copies the purchased book ids from the account once, then
 * every load goes through fetchData, which sets the loading view and queries Bmob for the next
 * slice of at most six of those ids. The query callback hands results to showBookList or
 * showError, which grow or replace mListItems, move mDataOffset and switch between the list,
 * loading, empty and network-error views. mRefreshType, set just before each fetch, decides
 * whether a load restarts at the first id or continues from mDataOffset.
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
import com.milevia.api.beans.App1_AppUser;
import com.milevia.bean.BBTale;
import com.milevia.firebase.AccountSyncService;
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
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

/**
 * Screen listing purchased novels; the list, the paging offset and the purchased id list are all
 * kept on this instance and read by the Bmob callback.
 */
public class X_XWSubBookListActivity extends BaseAppCompatActivity {


    RefreshRecyclerView recyclerView;
    private CommonTaleAdapter mAdapter;
    /**
     * Rows shown by the adapter, in load order; the item click handler and getItemViewType index
     * into it by adapter position.
     */
    private LinkedList<BBNovel> mListItems;

    //错误信息提示界面
    private NetworkErrorLayout mNetworkErrLayout;

    //空类信息提示界面
    private EmptyViewLayout mEmptyViewLayout;

    //加载过程中提示界面
    private LoadingLayout mLoadingLayout;

    /**
     * Builds the launch intent; with CLEAR_TOP, launching again while an instance is on top of the
     * stack arrives through onNewIntent, which reloads from the first id.
     */
    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, X_XWSubBookListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Decides where the next query starts: REFRESH restarts at index 0 and replaces the list,
     * LOAD_MORE continues from mDataOffset and appends.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Values for setState; NORMAL and any other value hit the default case and change no view.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;

    /**
     * Index into purchasedBookIds where the next LOAD_MORE query starts; after each load it is
     * reset to the number of rows already shown.
     */
    private int mDataOffset = 0;

    public void setDataOffset(int dataOffset) {
        this.mDataOffset = dataOffset;
    }

    public String getResString(int resId) {
        return XApp.getInstance().getResources().getString(resId);
    }

    /**
     * Set by onNewIntent so the list scrolls back to the top once the reloaded data is shown, then
     * cleared.
     */
    private boolean scrollTopFlag = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_author_tale_list_act);
        // Set up the action bar.
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.ft_title_book_sublist);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        mListItems = new LinkedList<>();
        initView();
        // The loading view covers the list until the first query answers.
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // The ids are copied only here, so purchases made while this screen is open appear only
        // after it is created again; with no account the id list stays empty and the empty view is
        // shown.
        final App1_AppUser appUser = AccountSyncService.getAppUser();
        if (appUser != null) {
            purchasedBookIds.addAll(appUser.payedBookIds);
        }
        fetchData();
    }


    private void initView() {
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyle_view);
        mAdapter = new CommonTaleAdapter();
        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());
        // BOTH mode enables pull-down refresh and pull-up load-more; showBookList and setState
        // later narrow it to TOP when there is nothing more to load.
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext())).setMode(RecyclerMode.BOTH).setOnBothRefreshListener(new OnBothRefreshListener() {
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
        }).setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                // Picks the screen to open from the row's runtime type: novels open their detail
                // page, tales open the reader.
                final Object obj = mListItems.get(position);
                if (obj instanceof BBNovel) {
                    startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), (BBNovel)obj));
                } else if (obj instanceof BBTale) {
                    startActivity(XWWorksReadActivity.Instance(getApplicationContext(), (BBTale)obj));
                }
            }
        }).into(recyclerView, getApplicationContext());

        mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.pb_loading);
        mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);
        // Retry from the full-screen network error view acts as a refresh, restarting at the first
        // id.
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                fetchData();
            }
        });
    }

    /**
     * Single entry point for every load; callers set mRefreshType first because
     * queryPurchasedBooks reads it to choose the start index.
     */
    public void fetchData() {
        setState(LOADING);
        queryPurchasedBooks();
    }

    /**
     * Switches visibility of the list, loading and error views; each case checks whether rows are
     * already shown so existing content is not hidden behind a loading or error view.
     */
    public void setState(int state) {
        switch (state) {
            case LOADING:
                // Only an empty list gets the full-screen loading view; with rows present the list
                // stays visible while the pull gesture shows progress.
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
                    recyclerView
                            .setVisibility(View.VISIBLE);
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
                    // After a failure load-more is turned off, leaving only pull-down refresh
                    // until a later successful load turns it back on.
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ids of purchased books, filled once in onCreate; queries page through this list rather than
     * through server results.
     */
    List<String> purchasedBookIds = new ArrayList<>();
    protected void queryPurchasedBooks() {
        // With no purchases no request is made and the empty-list path runs at once.
        if (purchasedBookIds.isEmpty()) {
            showBookList(new ArrayList<BBNovel>(), false);
        } else {
            final BmobQuery<BBNovel> query = new BmobQuery<>();
            // a refresh reloads from the first page
            final int startIndex = mRefreshType == RefreshType.REFRESH ? 0 : mDataOffset;
            int endIndex = startIndex + 6;
            if (endIndex > purchasedBookIds.size()) {
                endIndex = purchasedBookIds.size();
            }
            query.addWhereContainedIn("id", purchasedBookIds
                    .subList(startIndex, endIndex));
            // Matches the six-id slice, so one page holds at most six books.
            query.setLimit(6);
            query.findObjects(
                    new FindListener<BBNovel>() {
                        @Override
                        public void done(final List<BBNovel> bookLst, final BmobException e) {
                            // The answer arrives asynchronously; if the screen is already closing
                            // no view is touched.
                            if (!isFinishing()) {
                                dismissLoading();
                                if (e == null && bookLst != null) {
                                    // More pages exist while the slice start plus the rows
                                    // returned is below the id count: with 14 ids, start 12 and 2
                                    // books, 14 < 14 is false, so load-more is switched off.
                                    showBookList(bookLst,
                                            (startIndex + bookLst.size()) < purchasedBookIds
                                                    .size());
                                } else {
                                    final String msg = getResString(R.string.txt_server_error);
                                    showError(msg);
                                }
                            }
                        }
            });
        }
    }

    /**
     * Holder for tale rows; fills title, author, publish date and a cover image with a placeholder
     * colour.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder {
        private BBTale mData;
        private FrescoImageView ivCover;
        private TextView txtName, txtAuthor, txtDate;

        public TaleViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtDate = (TextView) itemView.findViewById(R.id.txt_date);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBTale data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.getAuthor());
            XMViewUtil.setText(txtDate, mData.publishDate);
            final String coverUrl = mData.coverUrl;
            XMViewUtil.setCoverData(ivCover, coverUrl, R.color.ft_pic_placeholde_color);
        }
    }

    /**
     * Holder for novel rows; fills title, author, category, brief and cover.
     */
    private class NoveViewHolder extends RecyclerView.ViewHolder {
        private BBNovel mData;
        private FrescoImageView ivCover;
        private TextView txtName, txtAuthor, txtCategory, txtBrief;

        public NoveViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(final BBNovel data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.author);
            XMViewUtil.setText(txtCategory, mData.category);
            XMViewUtil.setText(txtBrief, mData.brief);
            XMViewUtil.setCoverData(ivCover, mData.cover);
        }
    }

    private void rand(final List<BBNovel> bookLst) {
        final Random random = new Random(System.currentTimeMillis());
        int len = bookLst.size();
        for (int i = 0; i < bookLst.size(); i ++) {

                int j = random.nextInt(len);
                if (j != i) {
                    BBNovel obj = bookLst.get(i);
                    bookLst.set(i, bookLst.get(j));
                    bookLst.set(j, obj);
                }
        }
    }

    /**
     * Applies one query result: an empty result keeps the current rows and reports that there is
     * no more data, a non-empty one appends the books or, on REFRESH, replaces the list.
     */
    protected void showBookList(final List<BBNovel> bookLst,
            final boolean fHasNext) {
        if (bookLst == null || bookLst.isEmpty()) {
            // Nothing was added, so the next load-more starts after the rows already shown.
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            // The empty view appears only when nothing at all has been loaded, such as a user with
            // no purchases.
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            // fHasNext keeps pull-up loading enabled; without it only pull-down refresh remains.
            if (fHasNext) {
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                recyclerView.setMode(RecyclerMode.TOP);
            }
            // A refresh drops old rows before adding the new first page so no row appears twice.
            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
                mDataOffset = 0;
            }
            mListItems.addAll(bookLst);
            // The next load-more starts right after the last shown row: six rows shown means the
            // next slice begins at index 6.
            mDataOffset = mListItems.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // Scrolls only after the rows are in the adapter, and only once per onNewIntent reload.
        if (scrollTopFlag) {
            recyclerView.scrollTo(0, 0);
            scrollTopFlag = false;
        }
    }

    public enum RefreshType {
        REFRESH,
        LOAD_MORE
    }

    /**
     * Reports a failed query with a toast; with no rows it shows the full-screen retry view,
     * otherwise the rows stay visible and the pull gesture is ended.
     */
    protected void showError(final String hintMsg) {
        // The offset goes back to the shown row count, so retrying load-more asks for the same
        // slice again.
        mDataOffset = mListItems.size();
        ToastUtil.showToast(getApplicationContext(), hintMsg);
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

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mListItems.clear();
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        scrollTopFlag = true;
        setDataOffset(0);
        fetchData();
    }

    /**
     * Adapter over mListItems; the view type picks the layout and holder class.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonTaleAdapter() {
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // Type 0 gets the tale layout and holder, type 1 the novel layout and holder; the
                // layout params make each row fill the list width.
                View itemView = inflater.inflate(R.layout.xw_common_tales_item_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new TaleViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new NoveViewHolder(itemView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            final Object obj = mListItems.get(position);
            if (obj instanceof BBTale) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((NoveViewHolder)holder).setData(mListItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

}
