/*
 * Shows the bookmarks saved for one book as a swipeable list, newest first, and lets the user open
 * the reader at a bookmark or delete it. The book comes from the fragment arguments in onCreate.
 * onCreateView builds the view once and starts loadBookmarks, which queries the bookmark table on
 * a background thread, sorts the rows and posts them to the UI thread. There refreshList copies
 * them into mListItems and switches between the loading, empty and list views. mListItems is the
 * single list that the adapter reads and the row holders remove from, so it is only changed on the
 * UI thread.
 */
package com.milevia.ui;

import android.app.Activity;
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

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.utils.DateFormatUtil;
import com.nalan.swipeitem.DividerItemDecoration;
import com.nalan.swipeitem.recyclerview.SwipeItemLayout;
import com.onedrop.reader.R;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.widget.XMViewUtil;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookMarkPageContentFragment extends BaseFragment {

    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;

    private View contentView;

    /**
     * Set from getActivity() in onCreate and later cast to BaseAppCompatActivity for its thread
     * and loading helpers, so the host activity must be of that type.
     */
    protected Context activity;
    /**
     * Only REFRESH is assigned in this class, so each refreshList call replaces the list rather
     * than appending to it.
     */
    private RefreshType mRefreshType = RefreshType.REFRESH;
    private BBNovel mShelfBook;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    private EmptyViewLayout mEmptyViewLayout;
    private ChapterAdapter mAdapter;
    /**
     * Backing list for ChapterAdapter, also changed by the delete button in each row, so any
     * change must be followed by a notify call on the adapter.
     */
    private LinkedList<BookMarkInfo> mListItems;

    RecyclerView recyclerView;

    /**
     * The book travels in the fragment's arguments, which a restored fragment gets back.
     */
    public static BookMarkPageContentFragment Instance(BBNovel book) {
        BookMarkPageContentFragment f = new BookMarkPageContentFragment();
        Bundle b = new Bundle();
        b.putSerializable("BookMarkPageContentFragment:Book", book);
        f.setArguments(b);
        return f;
    }

    /**
     * Resolves through the application's resources rather than the fragment's, so it works even
     * while the fragment is detached.
     */
    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static and shared by all row holders; it is reassigned on every onCreate before any row
        // can be bound.
        dateFormatString = XApp.getInstance().getResources().getString(R.string.ft_date_format);
        activity = getActivity();
        mListItems = new LinkedList<>();
        // Arguments are expected to come from Instance; a fragment built any other way has no
        // arguments and fails here.
        mShelfBook = (BBNovel) getArguments().getSerializable("BookMarkPageContentFragment:Book");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance. When the fragment's view is
        // recreated, the cached view is detached from its old parent first, because a View with a
        // parent cannot be added to another container.
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.x_common_local_deleteable_xlist_layout, container, false);
            recyclerView = (RecyclerView) contentView.findViewById(R.id.recyle_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mAdapter = new ChapterAdapter();
            // Two decorations are stacked: a 4-size divider from RecyclerViewItemDecoration and
            // the swipe library's DividerItemDecoration.
            recyclerView.addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            recyclerView.setLayoutManager(new LinearLayoutManager(XApp.getInstance().getApplicationContext()));
            recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(XApp.getInstance().getApplicationContext()));
            recyclerView.setAdapter(mAdapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(XApp.getInstance().getApplicationContext(), 1));
            // The list stays hidden and the spinner shows until the first load reaches
            // refreshList.
            recyclerView.setVisibility(View.GONE);

            mLoadingLayout.setVisibility(View.VISIBLE);
            fetchData();
        }else{
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if(parent != null){
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    public enum RefreshType{
        REFRESH,
        LOAD_MORE
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void fetchData(){
        loadBookmarks();
    }

    private void updateView(List<BookMarkInfo> list){
        refreshList(list);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This also runs on first creation, because the load started in onCreateView finishes
        // asynchronously and the list is still empty here. Since the refresh type is REFRESH, each
        // load that completes replaces the list instead of adding to it.
        if(mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            fetchData();
        }
    }

    protected void loadBookmarks(){

        ((BaseAppCompatActivity)activity).runOnBackgroundThread(new Runnable() {

            // Kept as a field of the Runnable so that the nested UI-thread Runnable can read the
            // result.
            List<BookMarkInfo> list;
            @Override
            public void run() {
                list = new ArrayList<>();
                try {
                    BaseBook.createBaseBook(mShelfBook);
                    Map<String, Object> queryParams = new HashMap<String, Object>();
                    // Filters the bookmark table to rows whose bookId column equals this book's
                    // id.
                    queryParams.put("bookId", mShelfBook.getId());
                    // query all bookmarks stored for this book
                    try {
                        // If the query fails, the error is only printed and the list stays empty,
                        // so the empty view is shown.
                        list.addAll(XApp.getInstance().getDBHelper().getBookmarkDao().queryForFieldValues(queryParams));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // newest bookmarks first
                    Collections.sort(list, new Comparator<BookMarkInfo>() {

                        @Override
                        public int compare(BookMarkInfo lhs, BookMarkInfo rhs) {
                            // Sorts by time in descending order using comparisons rather than
                            // subtraction, so large long values cannot overflow an int. Example:
                            // times 100 and 200 give compare(100, 200) = 1, so the 200 bookmark
                            // comes first.
                            return lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
                        }
                    });
                } catch (Exception e) {
                    // Any failure is printed, and whatever is in the list, possibly nothing, is
                    // still posted to the UI.
                    e.printStackTrace();
                }

                ((BaseAppCompatActivity)activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseAppCompatActivity)activity).dismissLoading();
                        updateView(list);
                    }
                });

            }
        });
    }

    /**
     * Must run on the UI thread, since it changes the adapter's list and the view visibility.
     */
    protected void refreshList(List<BookMarkInfo> data) {
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
        }
        mListItems.addAll(data);
        mAdapter.notifyDataSetChanged();
        mLoadingLayout.setVisibility(View.GONE);
        // When there are no bookmarks, the empty view is shown while the RecyclerView is still
        // made visible with zero rows.
        mEmptyViewLayout.setVisibility(mListItems.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private class ChapterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected LayoutInflater inflater;

        ChapterAdapter() {
            // Uses the activity captured in onCreate; the adapter is only built in onCreateView,
            // which runs after that.
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 1 gets a null holder; only a null entry in mListItems would
            // produce type -1.
            RecyclerView.ViewHolder holder = null;
            // view type 1 is a bookmark row
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.wm_book_mark_list_item, null);
                // The row is inflated with no parent, so its layout params are set by hand: -1 is
                // MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
                view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                holder = new BookmarkViewHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return mListItems.get(position) instanceof BookMarkInfo ? 1 : -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BookmarkViewHolder) {
                BookmarkViewHolder bookHolder = (BookmarkViewHolder) holder;
                BookMarkInfo data = (BookMarkInfo) mListItems.get(position);
                bookHolder.bind(data);
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

    }

    /**
     * Holds the date pattern read from resources in onCreate and is used by every
     * BookmarkViewHolder.bind.
     */
    private static String dateFormatString = null;


    private class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private BookMarkInfo mData;
        TextView contentText;
        TextView chapterTitleText;
        TextView dateText;
        public BookmarkViewHolder(View itemView) {
            super(itemView);
            // Tapping the row body opens the reader at this row's bookmark (mData is set in bind).
            // The host activity is then finished, so Back does not return to the bookmark list.
            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWNovelReadActivity.InstanceForBookmark(XApp.getInstance().getApplicationContext(), mShelfBook, mData));
                    Activity host = getActivity();
                    if(host != null && !host.isFinishing()){
                        host.finish();
                    }
                }
            });
            contentText = (TextView)itemView.findViewById(R.id.mark_content);
            chapterTitleText = (TextView)itemView.findViewById(R.id.mark_chapter_title);
            dateText = (TextView)itemView.findViewById(R.id.mark_date);
            // The delete button is handled by this holder's own onClick below.
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        void bind(BookMarkInfo data){
            // mData is stored so that both click handlers act on the bookmark currently bound to
            // this recycled holder.
            mData = data;
            String firstLine = data.getFirstLine();
            contentText.setText(firstLine+"...");
            XMViewUtil.setText(chapterTitleText, mData.getChapterName());
            // Formats the bookmark's time with the shared pattern set in onCreate.
            dateText.setText(DateFormatUtil.formatDate(data.getTime(), dateFormatString));
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public void onClick(View v) {

            // The row is removed from memory and the screen first, then from the database. A
            // SQLException is only printed, in which case the bookmark shows up again on the next
            // load.
            mListItems.remove(mData);
            mAdapter.notifyDataSetChanged();
            try {
                XApp.getInstance().getDBHelper().getBookmarkDao().delete(mData);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
