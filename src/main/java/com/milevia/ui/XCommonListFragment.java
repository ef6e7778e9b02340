/*
 * Shows a paged list of novels from one Bmob table, with pull-down refresh, load-more and separate
 * loading, empty and network-error views. A factory packs the table name, the flags and the
 * equality filters into the fragment arguments, and onCreate copies the filters into maps. Each
 * fetch runs queryData, which builds a query from those arguments and maps and skips mDataOffset
 * rows. The asynchronous callback hands the parsed rows to showResult or showError. Those two
 * methods update the shared mListItems list and the offset, then switch the list mode between BOTH
 * (load-more allowed) and TOP (pull-down only).
 */
package com.milevia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.widget.XMViewUtil;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.json.JSONArray;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class XCommonListFragment extends BaseFragment {

    /**
     * Captured in onCreate and used by the adapter's constructor for its inflater; the adapter is
     * built in onCreateView, which runs after onCreate, so this is set by then.
     */
    protected Context activity;
    /************************************************************ RecyclerView               */
    RefreshRecyclerView recyclerView;

    private static final int NORMAL = 4;

    /************************************************************ 列表的加载状态 */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;

    /************************************************************ 列表中显示的数据                 */
    private LinkedList<BBNovel> mListItems;
    /**************************************************** data ********************************************/
    private String tableName = "";
    /**
     * Set by the gesture that starts each fetch; showResult reads it when the reply arrives to
     * decide whether to clear the list before appending.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Number of rows the next query skips. After each success it equals the rows shown; for
     * example, two full pages give 40, then a page of 15 gives 55. A pull-down refresh resets it
     * to 0.
     */
    private int mDataOffset = 0;
    /**
     * Each entry becomes one equality condition in queryData; filled once in onCreate from the
     * serialized arguments map.
     */
    Map<String, Object> whereEqualParams = new HashMap<>();
    /**
     * Each entry becomes one contains condition; filled in onCreate from AppParamUtils rather than
     * from the arguments.
     */
    Map<String, String> whereContainsParams = new HashMap<>();

    /**
     * Recomputed on every query from the arguments; the view holder reads it to choose between
     * showing the update date and blank category fields.
     */
    private boolean isNewestMode = false;
    private boolean isBLMode = false;

    /**
     * Sets no filters and no "isnew" flag, so queryData reads newest mode as false unless an
     * "order" argument selects it.
     */
    public static XCommonListFragment Instance(String tab, boolean isBLMode) {
        XCommonListFragment f = new XCommonListFragment();
        Bundle b = new Bundle();
        b.putString("tabName", tab);
        b.putBoolean("isBLMode", isBLMode);
        f.setArguments(b);
        return f;
    }

    public static XCommonListFragment InstanceWithParams(String tab, Map<String, Object> params, boolean isnew, boolean isBLMode) {
        XCommonListFragment f = new XCommonListFragment();
        Bundle b = new Bundle();
        b.putString("tabName", tab);
        b.putBoolean("isnew", isnew);
        b.putBoolean("isBLMode", isBLMode);
        // The filters are copied into a HashMap so the Bundle holds a Serializable value; a null
        // map simply leaves the fragment unfiltered.
        if (params != null) b.putSerializable("XCommonListFragment:params", new HashMap<>(params));
        f.setArguments(b);
        return f;
    }

    /**
     * Takes effect on the next query's skip count; a pull-down refresh overwrites it with 0.
     */
    public void setDataOffset(int i) {
        this.mDataOffset = i;
    }

    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;

    public enum RefreshType {
        REFRESH,
        LOAD_MORE
    }

    /**
     * 向资源文件调取文本数据
     */
    public String getResString(int resId) {
        return XApp.getInstance().getResources().getString(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        this.mListItems = new LinkedList<>();
        // Both factories set arguments, so getArguments is non-null when the fragment comes from
        // them.
        Object obj = getArguments().getSerializable("XCommonListFragment:params");
        if (obj != null) {
            Map<String, Object> param = (Map<String, Object>) obj;
            whereEqualParams.putAll(param);
        }
        // Looks up a map stored under a key built from this fragment's hashCode.
        obj = AppParamUtils.pull("XCommonListFragment_Contains:" + this.hashCode());
        if (obj != null) {
            Map<String, String> param = (Map<String, String>) obj;
            whereContainsParams.putAll(param);
        }
    }

    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. On reuse it is detached from its old
        // parent, because Android refuses to add a view that still has a parent.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);
            recyclerView = contentView.findViewById(R.id.recyclerView);
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mAdapter = new CommonTaleAdapter();
            recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            // BOTH enables pull-down and load-more at first; showResult and setState later narrow
            // this to TOP once no more rows are expected or a load fails.
            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext())).
                    setMode(RecyclerMode.BOTH).
                    setOnBothRefreshListener(new OnBothRefreshListener() {
                        @Override
                        public void onPullDown() {
                            DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            mRefreshType = RefreshType.REFRESH;
                            // Refresh starts from the first row; the list itself is only cleared
                            // in showResult, so old rows stay visible until the reply arrives.
                            mDataOffset = 0;
                            fetchData();
                        }

                        @Override
                        public void onLoadMore() {
                            mRefreshType = RefreshType.LOAD_MORE;
                            // The offset is left as is, so the query skips every row already
                            // shown.
                            fetchData();
                        }
                    }).setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
                    // The click position indexes mListItems directly, which the adapter also uses
                    // as its data.
                    Object o = mListItems.get(position);
                    if (o instanceof BBNovel) {
                        startActivity(XWNovelDetailActivity.Instance(getActivity().getApplicationContext(), (BBNovel) o));
                    }
                }
            }).into(recyclerView, getContext());
            mEmptyViewLayout = contentView.findViewById(R.id.empty_view);
            mLoadingLayout = contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = contentView.findViewById(R.id.networkTips);
            mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The error layout is shown only when the list is empty, and showError has
                    // then set the offset to 0, so this retry reloads from the start.
                    mRefreshType = RefreshType.REFRESH;
                    fetchData();
                }
            });
        } else {
            ViewGroup viewGroup = (ViewGroup) contentView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 加载顶部或底部的数据
     */
    public void fetchData() {
        // Switches the views first, so the spinner appears only when nothing is listed yet.
        setState(LOADING);
        queryData();
    }

    private void rand(List<BBNovel> l) {
        Random rnd = new Random(System.currentTimeMillis());
        int size = l.size();
        // Swaps each position with a random one; for a list of 3, i=0 and p=2 swaps the first and
        // last rows.
        for (int i = 0; i < l.size(); i++) {                      // 随机选一个位置，与当前位置的数据交换
            int p = rnd.nextInt(size);
            if (p != i) {
                BBNovel c = l.get(i);
                l.set(i, l.get(p));
                l.set(p, c);
            }
        }
    }

    /**
     * Orders ascending by the order field. Collections.sort is stable, so rows with equal order
     * keep their relative positions.
     */
    public void sortData(List<BBNovel> values) {
        Collections.sort(values, new Comparator<BBNovel>() {
            @Override
            public int compare(BBNovel cItem, BBNovel item) {
                if (cItem.order < item.order)
                    return -1;
                else if (cItem.order > item.order)
                    return +1;
                return 0;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetches only when nothing is loaded, so a fragment whose list survived view recreation
        // does not query again.
        if (mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            fetchData();
        }
    }

    private CommonTaleAdapter mAdapter;

    /**
     * 根据加载状态设置各视图的显示
     */
    public void setState(int state) {
        // Each load state sets the list, spinner and error views; the empty view is handled by
        // showResult and showError.
        switch (state) {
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
                // 加载失败
                if (mListItems.size() == 0) {
                    mLoadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    // TOP turns off load-more after a failure; a later full page in showResult
                    // switches back to BOTH.
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                }
                break;
        }
    }

    protected void queryData() {
        // The arguments are read again on every query, so the table, flags and order are never
        // cached between fetches.
        tableName = getArguments().getString("tabName");
        isBLMode = getArguments().getBoolean("isBLMode", false);
        isNewestMode = getArguments().getBoolean("isnew", false);
        String order = getArguments().getString("order");
        BmobQuery<BBNovel> bmobQuery = new BmobQuery<>(tableName);
        if (whereEqualParams != null && !whereEqualParams.isEmpty()) {
            for (String key : whereEqualParams.keySet()) {
                bmobQuery.addWhereEqualTo(key, whereEqualParams.get(key));
            }
        }
        if (whereContainsParams != null && !whereContainsParams.isEmpty()) {
            for (String key : whereContainsParams.keySet()) {
                bmobQuery.addWhereContains(key, whereContainsParams.get(key));
            }
        }
        // "isnew" takes precedence over an "order" argument and sorts by updateDate descending
        // (the minus prefix).
        if (isNewestMode) {
            bmobQuery.order("-updateDate");
        } else if (!TextUtils.isEmpty(order)) {
            bmobQuery.order(order);
            // An explicit order of "order1" also turns on newest mode, which changes what the view
            // holder displays.
            isNewestMode = order.equals("order1");
        }
        // Offset plus a limit of 20 give simple paging; with an offset of 40 the server returns
        // rows 41 to 60.
        bmobQuery.setSkip(getDataOffset());
        // Tries the network first and falls back to Bmob's cached result when that fails.
        bmobQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        bmobQuery.setLimit(20);
        bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray objects, BmobException e) {
                // Only a null array counts as an error; an empty array goes to showResult as an
                // empty page.
                if (objects != null) {
                    List<BBNovel> result = new ArrayList<>();
                    Gson gson = new Gson();
                    for (int i = 0; i < objects.length(); i++) {
                        // Each JSON row is converted back to text and mapped onto BBNovel by field
                        // name with Gson.
                        BBNovel novel = gson.fromJson(objects.optJSONObject(i).toString(), BBNovel.class);
                        result.add(novel);
                    }
                    // A full page of 20 suggests more rows exist; a shorter page ends load-more.
                    showResult(result, result.size() >= 20);
                } else {
                    showError(XApp.getInstance().getResources().getString(R.string.txt_server_error));
                }
            }
        });
    }

    /**
     * 服务器返回结果成功处理
     *
     * @param item 所有的项目
     * @param more 是否尚有更多的项目
     */
    protected void showResult(List<BBNovel> item, boolean more) {
        // On refresh the old rows are dropped only now, after the reply arrives.
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
            mDataOffset = 0;
        }
        if (item == null || item.isEmpty()) {
            // 已经加载完全部数据
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            // The empty view replaces the list only when there is nothing at all to show.
            if (mListItems.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyViewLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // TOP stops further load-more attempts once a page comes back empty.
            recyclerView.setMode(RecyclerMode.TOP);
            mAdapter.notifyDataSetChanged();
            return;
        } else {
            // Without a requested sort, only the newly received rows are shuffled before they are
            // appended. Rows already on screen keep their places.
            if (!isNewestMode && TextUtils.isEmpty(getArguments().getString("order"))) {
                rand(item);
            }
            mListItems.addAll(item);
            // Advancing by the page size keeps the offset equal to the list size for the next
            // load-more.
            mDataOffset += item.size();
        }
        mAdapter.notifyDataSetChanged();
        setState(LOADING_COMPLETED);
        recyclerView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // For example, a page of 20 keeps load-more on, while a page of 12 switches to TOP.
        if (more) {
            recyclerView.setMode(RecyclerMode.BOTH);
        } else {
            recyclerView.setMode(RecyclerMode.TOP);
        }
    }

    /**
     * 出错时的处理
     */
    protected void showError(String str) {
        // Rolls the offset back to the rows actually shown, so a retry asks again for the page
        // that failed.
        mDataOffset = mListItems.size();
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Both branches make the same three calls; only their order depends on whether a
            // load-more or a refresh failed.
            if (mRefreshType == RefreshType.LOAD_MORE) {
                recyclerView.onRefreshCompleted();
                setState(LOADING_FAILED);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
                setState(LOADING_FAILED);
                recyclerView.onRefreshCompleted();
            }
        }
    }

    /**
     * 数据的偏移量
     */
    protected int getDataOffset() {
        return mDataOffset;
    }

    /**
     * Serves rows straight from the fragment's mListItems, so any change to that list must be
     * followed by a notify call.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonTaleAdapter() {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Only type 1 gets a holder; getItemViewType returns 1 for every BBNovel, which is all
            // the list can hold.
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, which gives each item full width
                // and its natural height.
                v.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                viewHolder = new NoveViewHolder(v);
            }
            return viewHolder;
        }

        /**
         * Replaces the whole list with the given rows and redraws; it does not touch the paging
         * offset.
         */
        public synchronized void updateData(List<BBNovel> dl) {
            mListItems.clear();
            mListItems.addAll(dl);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Object o = mListItems.get(position);
            return o instanceof BBNovel ? 1 : -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NoveViewHolder) {
                ((NoveViewHolder) holder).setData((BBNovel) mListItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    private class NoveViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtBrief;
        private TextView txtCategory, txtCategoryDesc;

        private FrescoImageView ivCover;

        public NoveViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txt_name);
            txtAuthor = view.findViewById(R.id.txt_author);
            txtBrief = view.findViewById(R.id.txt_brief);
            txtCategory = view.findViewById(R.id.txt_category);
            txtCategoryDesc = view.findViewById(R.id.txt_desc);
            ivCover = view.findViewById(R.id.iv_cover);
        }

        /**
         * Fills the text fields and cover from one novel. In newest mode the category field is
         * replaced by the update date under a label; otherwise both fields are cleared.
         */
        public void setData(BBNovel item) {
            XMViewUtil.setText(txtName, item.title);
            XMViewUtil.setText(txtAuthor, item.author);
            XMViewUtil.setText(txtCategory, item.category);
            XMViewUtil.setText(txtBrief, item.brief);
            if (isNewestMode) {
                XMViewUtil.setText(txtCategoryDesc, "最后更新：");
                XMViewUtil.setText(txtCategory, item.updateDate);
            } else {
                XMViewUtil.setText(txtCategoryDesc, "");
                XMViewUtil.setText(txtCategory, "");
            }
            XMViewUtil.setCoverData(ivCover, item.getCover());
        }
    }
}
