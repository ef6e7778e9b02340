/*
 * Shows one book's chapter directory in a pull-to-refresh list and opens the reader at a tapped
 * chapter. The book comes from the arguments Bundle. When the list is empty, onActivityCreated
 * starts a fetch: fetchData marks the screen as loading, then loadDirectory reads the directory on
 * the host activity's background thread. It passes the result to updateView and updateList, or an
 * error to showError, on the UI thread. mListItems is the one list that the adapter, view holders
 * and update paths all share. mRefreshType decides whether new data replaces or extends it, and
 * mForward whether it is shown reversed.
 */
package com.milevia.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

/**
 * 章节目录
 */
public class BookCategoryPageContentFragment extends BaseFragment {

    /**
     * Backing list for the adapter and view holders. The choices in setState, updateList and
     * showError all depend on whether it is empty.
     */
    private LinkedList<Chapter> mListItems;
    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    private BBNovel mShelfBook;
    protected Context mActivity;
    /**
     * Inflated once and kept across onCreateView calls, so the loaded list and its views outlive a
     * recreated fragment view.
     */
    private View contentView;
    RefreshRecyclerView mRecyclerView;
    private ChapterAdapter mAdapter;
    private Chapter mReaderChapter;
    private TextView mTxtInfo;
    /**
     * Starts as LOAD_MORE, so the first load appends to the empty list. Pull-down and the error
     * view's retry switch it to REFRESH, which makes updateList clear the list before adding.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;

    /**
     * View states that setState understands.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;

    private Handler mHandler;

    /**
     * The arguments travel in the fragment's arguments Bundle, which a restored fragment gets back.
     */
    public static BookCategoryPageContentFragment Instance(BBNovel shelfBook,
            Chapter readerChapter) {
        BookCategoryPageContentFragment f = new BookCategoryPageContentFragment();
        Bundle b = new Bundle();
        // Each key is the class's simple name plus a suffix. onCreate reads the values back with
        // the same strings, so both places must change together.
        b.putSerializable(BookCategoryPageContentFragment.class.getSimpleName()
                + ":Book", shelfBook);
        b.putSerializable(BookCategoryPageContentFragment.class.getSimpleName()
                + ":Chapter", readerChapter);
        f.setArguments(b);
        return f;
    }

    public String getResString(int resId) {
        // Looks the string up through XApp's resources instead of the fragment's own context.
        return XApp.getInstance().getResources().getString(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the background-load callbacks can reach the host activity. loadDirectory casts
        // it to BaseAppCompatActivity, so the host must be one.
        mActivity = getActivity();
        mListItems = new LinkedList();
        // The book may be null. loadDirectory checks for that and shows the error view instead of
        // loading.
        mShelfBook = (BBNovel) getArguments()
                .getSerializable(BookCategoryPageContentFragment.class.getSimpleName()
                        + ":Book");
        mReaderChapter = (Chapter) getArguments()
                .getSerializable(BookCategoryPageContentFragment.class.getSimpleName()
                        + ":Chapter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate and wire everything only the first time. Later calls reuse the same view tree.
        if (contentView == null) {
            contentView = inflater.inflate(
                    R.layout.wm_book_category_content_layout, container, false);
            mRecyclerView = (RefreshRecyclerView) contentView
                    .findViewById(R.id.recyclerView);
            contentView.findViewById(R.id.ad_container).setVisibility(
                    View.GONE);
            mTxtInfo = (TextView) contentView.findViewById(R.id.txt_info);
            // The adapter must exist before RecyclerViewManager wraps it below.
            mAdapter = new ChapterAdapter();
            mRecyclerView.real().addItemDecoration(
                    RecyclerViewItemDecoration
                            .instanceForDividerSizeWidthDefaultColor(4));
            // BOTH turns on the pull-down and load-more callbacks. Completed and failed loads
            // later switch the mode to TOP.
            RecyclerViewManager
                    .with(mAdapter,
                            new LinearLayoutManager(getContext())).setMode(RecyclerMode.BOTH)
                    .setOnBothRefreshListener(new OnBothRefreshListener() {
                        @Override
                        public void onPullDown() {
                            // Pull-down clears the fetcher's cache directory for this book before
                            // reloading. REFRESH makes updateList replace the chapters rather than
                            // append them.
                            mRefreshType = RefreshType.REFRESH;
                            BaseBook baseBook = BaseBook.createBaseBook(mShelfBook);
                            BookContentFetcherCollection
                                    .getContentFetcher(baseBook)
                                    .clearCacheDir(baseBook);
                            fetchData();
                        }

                        @Override
                        public void onLoadMore() {
                            mRefreshType = RefreshType.LOAD_MORE;
                            fetchData();
                        }
                    }).setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder textViewHolder, int position) {
                            try{
                                // Positions index mListItems directly, so they follow the current
                                // order, forward or reversed. A volume entry does nothing on tap.
                                // A chapter opens the reader at it and closes the host activity.
                                // Exceptions here, such as a position past the end of the list,
                                // are only logged.
                                Object item = mListItems.get(position);
                                if(item instanceof Chapter){
                                    if(!((Chapter)item).isVolume()) {
                                        startActivity(XWNovelReadActivity.InstanceForDirectory(XApp.getInstance(), mShelfBook, (Chapter) item));
                                        Activity activity = getActivity();
                                        if(activity != null){
                                            activity.finish();
                                        }
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).into(mRecyclerView, getContext());
            mEmptyViewLayout = (EmptyViewLayout) contentView
                    .findViewById(R.id.empty_view);

            mLoadingLayout = (LoadingLayout) contentView
                    .findViewById(R.id.pb_loading);
            // Shown while the list is empty and a directory load is running.
            mLoadingLayout
                    .setMessage("目录内容比较多，有时候加载时间有点长，\n主人请耐心等待下哟");

            mNetworkErrLayout = (NetworkErrorLayout) contentView
                    .findViewById(R.id.networkTips);
            mNetworkErrLayout
                    .setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Retry from the error view works like a pull-down refresh, except
                            // that the cache directory is not cleared.
                            mRefreshType = RefreshType.REFRESH;
                            fetchData();
                        }
                    });
        } else {
            // A reused view may still be attached to the container from an earlier creation. It is
            // detached first because a View can have only one parent.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }

        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    public void fetchData() {
        // LOADING is set before the load starts, so an empty list shows the progress layout during
        // the load.
        setState(LOADING);
        loadDirectory();
    }

    private void updateView(List<Chapter> chapters) {
        // Volume entries are headings, not chapters, so they are subtracted from the count. For
        // example, 50 entries with 3 volumes show 共47章.
        int count = chapters.size();
        for (Chapter chapter : chapters) {
            if (chapter.isVolume()) {
                count--;
            }
        }
        mTxtInfo.setVisibility(View.VISIBLE);
        XMViewUtil.setText(mTxtInfo, "共" + count + "章");
        updateList(chapters);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fetch starts only when nothing is loaded. A reused view that already holds chapters
        // keeps its list.
        if (mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            fetchData();
        }

    }

    /**
     * Maps a view state onto the visibility of the list, progress and error layouts. Any value
     * other than the three handled states does nothing.
     */
    public void setState(int state) {
        switch (state) {
        case LOADING:
            // When chapters are already shown, a reload keeps the list visible instead of
            // replacing it with the progress layout.
            if (mListItems.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mLoadingLayout.setVisibility(View.GONE);
            }
            mNetworkErrLayout.setVisibility(View.GONE);
            break;
        // Both branches end with the list visible. updateList decides afterwards whether the empty
        // view covers it.
        case LOADING_COMPLETED:
            if (mListItems.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mLoadingLayout.setVisibility(View.GONE);
                mNetworkErrLayout.setVisibility(View.GONE);
            } else {
                mLoadingLayout.setVisibility(View.GONE);
                mNetworkErrLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            break;
        case LOADING_FAILED:
            // With nothing to show, the error layout replaces the list. Otherwise the existing
            // chapters stay. In both cases the mode drops from BOTH to TOP.
            if (mListItems.size() == 0) {
                mLoadingLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mRecyclerView.setMode(RecyclerMode.TOP);
                mNetworkErrLayout.setVisibility(View.VISIBLE);
            } else {
                mNetworkErrLayout.setVisibility(View.GONE);
                mRecyclerView.setMode(RecyclerMode.TOP);
            }
            break;
        default:
            break;

        }
    }

    protected void loadDirectory() {
        // Without a book nothing can be loaded. The activity's loading indicator is dismissed, a
        // fatal-error toast is shown, and showError(null) brings up the error layout if the list
        // is empty.
        if (mShelfBook == null) {
            ((BaseAppCompatActivity) mActivity).dismissLoading();
            ToastUtil.showToast(XApp
                    .getInstance()
                    .getResources()
                    .getString(
                            R.string.ft_app_fatal_err));
            showError(null);
        } else {
            ((BaseAppCompatActivity) mActivity)
                    .runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread and fills only a local list and message. All
                            // changes to views and mListItems happen in the UI runnable posted
                            // below.
                            String errorMessage = null;
                            final List<Chapter> chapters = new ArrayList<>();
                            try {
                                
                                BaseBook baseBook = BaseBook.createBaseBook(mShelfBook);
                                List<Chapter> directors = BookContentFetcherCollection
                                        .getContentFetcher(baseBook)
                                        .getDirectoryFromPrimaryCacheSync(baseBook);

                                // A null directory becomes an empty list, which updateList shows
                                // as the empty view.
                                if (directors != null) {
                                    chapters.addAll(directors);
                                }

                            } catch (UIException e) {
                                e.printStackTrace();
                                errorMessage = e.getMessage();
                            } catch (DirectoryNotFoundException e) {
                                e.printStackTrace();
                                errorMessage = e.getMessage();
                            }
                            // Only UIException and DirectoryNotFoundException produce a message. A
                            // caught exception with a null or empty message fails
                            // TextUtils.isEmpty, so it is treated as success with an empty list.
                            final String uiErrorMessage = errorMessage;
                            ((BaseAppCompatActivity) mActivity)
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Results are dropped once the activity is finishing,
                                            // so no views are touched after it closes.
                                            if (!((BaseAppCompatActivity) mActivity)
                                                    .isFinishing()) {
                                                ((BaseAppCompatActivity) mActivity)
                                                        .dismissLoading();
                                                if (!TextUtils
                                                        .isEmpty(uiErrorMessage)) {
                                                    ToastUtil
                                                            .showToast(
                                                                    getActivity(),
                                                                    uiErrorMessage);
                                                    showError(uiErrorMessage);
                                                    return;
                                                } else {
                                                    updateView(chapters);
                                                    return;
                                                }
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    protected void updateList(List<Chapter> entities) {
        // REFRESH replaces the list. LOAD_MORE keeps the current items and appends.
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
        }
        // For an empty result, end the refresh indicator. The empty view appears only if nothing
        // remains from before, so a load-more that brings no new chapters keeps the list.
        if (entities == null || entities.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            setState(LOADING_COMPLETED);
            mRecyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyViewLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            mRecyclerView.setMode(RecyclerMode.TOP);
            mAdapter.notifyDataSetChanged();
            return;
        }
        if (mRefreshType == RefreshType.REFRESH) {
            ToastUtil.showToast("刷新成功！");
        }
        mListItems.addAll(entities);
        // In reversed mode the whole combined list is reversed after appending. A refreshed
        // directory of chapters 1..N therefore appears as N..1.
        if (!mForward) {
            Collections.reverse(mListItems);
        }
        mAdapter.notifyDataSetChanged();
        setState(LOADING_COMPLETED);
        mRecyclerView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setMode(RecyclerMode.TOP);

    }

    protected void showError(String str) {
        // An error with nothing loaded shows only the retry layout. If chapters are present, the
        // list stays visible and only the refresh indicator is ended.
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // Both branches make the same three calls. Only their order depends on the refresh
            // type.
            if (mRefreshType == RefreshType.LOAD_MORE) {
                mRecyclerView.onRefreshCompleted();
                setState(LOADING_FAILED);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
                setState(LOADING_FAILED);
                mRecyclerView.onRefreshCompleted();
            }
        }
    }

    /** Directory order (true) or reversed (false); a loaded directory comes in order. */
    private boolean mForward = true;

    /**
     * Takes the wanted order and notifies the adapter even when nothing changed. For example, if
     * the list is shown forward, doRefresh(false) reverses it once and a second doRefresh(false)
     * leaves it as it is.
     */
    public void doRefresh(boolean forward) {
        // The list is flipped in place only when the order asked differs from the one shown.
        if (forward != mForward) {
            Collections.reverse(mListItems);
            mForward = forward;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds one directory entry to a row that has separate volume and chapter views. setData shows
     * one of them and hides the other.
     */
    private class ChapterViewHolder extends RecyclerView.ViewHolder {
        TextView mVolumeTitle;
        TextView mChapterTitle;
        View mReadingIndicator;
        TextView mStateText;
        private Chapter mData;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            mVolumeTitle = (TextView) itemView
                    .findViewById(R.id.txt_volume_title);
            mChapterTitle = (TextView) itemView
                    .findViewById(R.id.txt_chapter_title);
            mReadingIndicator = itemView.findViewById(R.id.v_reading_indicator);
            mStateText = (TextView) itemView.findViewById(R.id.txt_state);
        }

        public void setData(Chapter data) {
            mData = data;
            if (data.isVolume()) {
                mVolumeTitle.setVisibility(View.VISIBLE);
                XMViewUtil.setText(mVolumeTitle, data.getName());
                // The reading indicator is hidden in both branches, so no row shows it.
                mReadingIndicator.setVisibility(View.GONE);
                mStateText.setVisibility(View.GONE);
                mChapterTitle.setVisibility(View.GONE);
            } else {
                mVolumeTitle.setVisibility(View.GONE);
                mChapterTitle.setVisibility(View.VISIBLE);
                XMViewUtil.setText(mChapterTitle, data.getName());
                mStateText.setVisibility(View.VISIBLE);
                mReadingIndicator.setVisibility(View.GONE);
                boolean isCached = false;
                // Cache state is checked on every bind through
                // BookContentFetcherCollection.hasCached. Without a book, every chapter reads 未下载.
                if (mShelfBook != null) {
                    BaseBook baseBook = BaseBook.createBaseBook(mShelfBook);
                    if (BookContentFetcherCollection.hasCached(baseBook,
                            data.getId())) {
                        isCached = true;
                    }
                }
                XMViewUtil.setText(mStateText, isCached ? "已缓存" : "未下载");
            }
        }
    }

    /**
     * Reads mListItems directly instead of keeping its own copy, so every change to that list must
     * be followed by a notify call.
     */
    private class ChapterAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater mInflater;

        ChapterAdapter() {
            this.mInflater = LayoutInflater.from(mActivity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Only view type 1, which getItemViewType returns for a Chapter, gets a holder.
            if (viewType == 1) {
                // Inflating without a parent drops the layout's root parameters, so the
                // full-width, wrap-content params are set here by hand.
                View itemView = mInflater.inflate(
                        R.layout.wm_book_index_item_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                holder = new ChapterViewHolder(itemView);
            }
            return holder;
        }

        /**
         * Replaces the shared list in one step, ignoring mRefreshType and mForward.
         */
        public synchronized void updateData(List<Chapter> lists) {
            mListItems.clear();
            mListItems.addAll(lists);
            notifyDataSetChanged();

        }

        @Override
        public int getItemViewType(int position) {
            // Every non-null element of the Chapter list passes this check.
            Object item = mListItems.get(position);
            if (item instanceof Chapter) {
                return 1;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                int position) {
            if (viewHolder instanceof ChapterViewHolder) {
                ((ChapterViewHolder) viewHolder).setData((Chapter) mListItems
                        .get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    /**
     * Tells updateList how to treat new data: REFRESH clears the list first, LOAD_MORE appends.
     */
    public enum RefreshType {
        REFRESH, LOAD_MORE;
    }
}
