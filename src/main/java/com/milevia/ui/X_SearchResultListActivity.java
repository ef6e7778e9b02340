/*
 * Shows a paged, pull-to-refresh list of search results for one keyword, either tales or novels
 * depending on the launching intent. onCreate reads the intent extras and copies the configured
 * search tables, then takes the first table and calls fetchData. fetchData sets the loading state
 * and runs queryBooks against the Bmob backend, five rows per page. For novels, a short, empty or
 * failed page moves on to the next table from offset 0, and the recommended list is shown once no
 * tables remain. Every result lands in the shared mListItems list, which the inner adapter reads
 * to pick a novel or tale row layout. setState and the show methods switch between the loading,
 * error, empty and list views, and mQueryGeneration lets a pull-down refresh discard novel replies
 * sent before it.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.bean.BBTale;
import com.milevia.bean.INodeableRead;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.store.CategoryTool;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.json.JSONArray;
import org.mx.ad.XFBanner;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class X_SearchResultListActivity extends BaseAppCompatActivity {

    /**
     * View states passed to setState; NORMAL leaves every view as it is.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;


    /**
     * Tells showNovels and showTales whether the next non-empty page replaces the current rows
     * (REFRESH) or is appended to them (LOAD_MORE).
     */
    public enum RefreshType {
        REFRESH, LOAD_MORE
    }

    /**
     * Chooses the branch of queryBooks: true runs a typed BBTale query, false runs a query on the
     * novel table named by tabName.
     */
    private boolean isSearchTale;
    /**
     * searchKey is converted by ContentUtils.t2s before each query and stored back, so later pages
     * reuse the converted text. params is the column to match, or "all_params" for a tale search
     * over author, title and tagList. tabName is the novel table being searched right now.
     */
    private String searchKey, params, tabName;
    RefreshRecyclerView recyclerView;
    private CommonTaleAdapter mAdapter;
    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;

    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Holds both BBNovel and BBTale objects. The adapter, the item click handler, setState and the
     * show methods all read it, and it is only changed from UI-thread code.
     */
    private LinkedList<Object> mListItems;
    /**
     * Number of rows to skip in the next query, returned by getSkipOffset. It is reset to 0 on
     * refresh and whenever the novel search moves to a new table.
     */
    private int mDataOffset = 0;
    private boolean scrollTopFlag = false;
    private XFBanner mAdView;
    private View vAdRoot;
    private boolean bShowBannerAD;
    /**
     * Incremented on pull-down. Each novel query captures the value when it is sent, and its
     * callback drops the reply if the value has changed since, so a page from before the refresh
     * is never added to the list.
     */
    private int mQueryGeneration = 0;

    /**
     * Novel tables not yet searched, in configured order. The head is removed into tabName, so the
     * list shrinks as the search falls through the tables. The configuration must supply at least
     * one table, or remove(0) throws.
     */
    private List<String> tabNameList = new ArrayList<>();

    /**
     * The three OR sub-queries of an "all_params" tale search, built on the first query and reused
     * for every later page.
     */
    List<BmobQuery<BBTale>> allParamQueries = new ArrayList<>();

    /**
     * Intent for a novel search that matches the params column against searchKey.
     * FLAG_ACTIVITY_NEW_TASK lets callers start it from a non-activity context such as the
     * application context.
     */
    public static Intent InstanceForNovel(Context ctx, String params, String searchKey) {
        Intent intent = new Intent(ctx, X_SearchResultListActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Intent for a tale search that always matches the "author" column against searchKey.
     */
    public static Intent InstanceForTaleByAuthor(Context ctx, String params, String searchKey) {
        Intent intent = new Intent(ctx, X_SearchResultListActivity.class);
        intent.putExtra("params", "author");
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Intent for a tale search with params "all_params", which queryBooks expands into an OR over
     * the author, title and tagList columns.
     */
    public static Intent InstanceForTaleByCommonKey(Context ctx, String searchKey) {
        Intent intent = new Intent(ctx, X_SearchResultListActivity.class);
        intent.putExtra("params", "all_params");
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Intent for a tale search on the given column.
     */
    public static Intent InstanceForTale(Context ctx, String params, String searchKey) {
        Intent intent = new Intent(ctx, X_SearchResultListActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Called with 0 when the novel search moves to another table, so paging starts again at that
     * table's first row.
     */
    public void setDataOffset(int offset) {
        mDataOffset = offset;
    }

    /**
     * Resolves a string through XApp's instance resources. It is used for the message that
     * showError receives when a tale query fails.
     */
    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wm_search_result_list_act);
        // Loads the search tables for every search type and makes the first one current. Pull-down
        // and the retry button repeat these steps to restart the table sequence.
        tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());
        tabName = tabNameList.remove(0);
        mDataOffset = 0;


        // If the extra is missing, the default is false, which runs the novel search.
        isSearchTale = getIntent().getBooleanExtra("searchTale", false);
        searchKey = getIntent().getStringExtra("searchKey");
        params = getIntent().getStringExtra("params");


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is a fixed prefix followed by the keyword. The whole string is passed through
        // ContentUtils.s2t when the transLanMode setting is on, and through t2s otherwise.
        String title = AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t("搜索-" + searchKey) : ContentUtils.t2s("搜索-" + searchKey);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        // The try block keeps an exception from enabling the up button from stopping onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.compat(this);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        // The list must exist before initView and fetchData run, because the adapter and setState
        // read its size.
        mListItems = new LinkedList<>();
        initView();
        // The full-screen spinner shows until the first page arrives.
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fetchData(isSearchTale);


        // vAdRoot must be looked up before initAdmobAD, which sets its visibility.
        vAdRoot = findViewById(R.id.ad_container);
        initAdmobAD();
    }


    /**
     * Binds the refresh recycler view to the adapter in BOTH mode, so that pull-down and load-more
     * both end in fetchData. It also looks up the empty, loading and network-error views that
     * setState and the show methods toggle.
     */
    private void initView() {

        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyle_view);
        mAdapter = new CommonTaleAdapter();
        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext()))
                .setMode(RecyclerMode.BOTH)
                .setOnBothRefreshListener(new OnBothRefreshListener() {
                    @Override
                    public void onPullDown() {
                        // Restarts from the first configured table at offset 0 and bumps
                        // mQueryGeneration so that in-flight novel replies are ignored. The old
                        // rows stay visible until the first non-empty page arrives, because the
                        // show methods clear the list only then.
                        mRefreshType = RefreshType.REFRESH;
                        mQueryGeneration++;
                        tabNameList.clear();
                        tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());
                        tabName = tabNameList.remove(0);
                        mDataOffset = 0;
                        fetchData(isSearchTale);
                    }

                    @Override
                    public void onLoadMore() {
                        // Keeps tabName and mDataOffset, so the next query continues the current
                        // table right after the rows already fetched from it.
                        mRefreshType = RefreshType.LOAD_MORE;
                        fetchData(isSearchTale);
                    }
                })
                .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                        // Novels open the detail screen and INodeableRead items open the reader.
                        // Any other object is ignored.
                        Object obj = mListItems.get(position);
                        if (obj instanceof BBNovel) {
                            startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), (BBNovel) obj));
                        } else if (obj instanceof INodeableRead) {
                            startActivity(XWWorksReadActivity.Instance(getApplicationContext(), (INodeableRead) obj));
                        }
                    }
                })
                .into(recyclerView, getApplicationContext());

        mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.pb_loading);
        mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);
        // The retry button on the error view restarts the search as pull-down does, but it leaves
        // mQueryGeneration unchanged.
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                tabNameList.clear();
                tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());
                tabName = tabNameList.remove(0);
                mDataOffset = 0;
                fetchData(isSearchTale);
            }
        });
    }

    /**
     * Sets the loading state first, so the spinner or the list shows while the query runs. The
     * result arrives later through the callbacks that queryBooks registers.
     */
    public void fetchData(boolean isSearchTale) {
        setState(LOADING);
        queryBooks(isSearchTale);
    }

    /**
     * LOADING shows the full-screen spinner only while the list is empty and otherwise keeps the
     * list visible. LOADING_COMPLETED shows the list and hides the spinner and error view in both
     * branches. LOADING_FAILED switches the list to TOP mode, which turns off load-more, and
     * replaces the list with the error view only when no rows exist.
     */
    public void setState(int state) {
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
            case NORMAL:
                break;
        }
    }


    protected void queryBooks(boolean isSearchTale) {
        if (isSearchTale) { // 查搜索故事

            // Tale search: a typed query on BBTale, either on the single params column or on an OR
            // over three columns.
            BmobQuery<BBTale> query = new BmobQuery<BBTale>();
            searchKey = ContentUtils.t2s(searchKey);
            if (params.equals("all_params")) { // * 搜索
                // A tale matches if its author, title or tagList contains the keyword. The
                // sub-queries keep the keyword they were built with on the first call.
                if (allParamQueries.isEmpty()) {
                    BmobQuery<BBTale> eq1 = new BmobQuery<BBTale>();
                    eq1.addWhereContains("author", searchKey);
                    allParamQueries.add(eq1);

                    BmobQuery<BBTale> eq2 = new BmobQuery<BBTale>();
                    eq2.addWhereContains("title", searchKey);
                    allParamQueries.add(eq2);

                    BmobQuery<BBTale> eq3 = new BmobQuery<BBTale>();
                    eq3.addWhereContains("tagList", searchKey);
                    allParamQueries.add(eq3);
                }

                query.or(allParamQueries);
            } else {
                query.addWhereContains(params, searchKey);
            }

            // Tries the network first and falls back to cached results if the request fails.
            query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            // Asks for five rows after the skip offset. For example, after two full tale pages
            // mDataOffset is 10, so the third query skips 10 rows.
            query.setSkip(getSkipOffset());
            query.setLimit(5);
            query.findObjects(new FindListener<BBTale>() {
                @Override
                public void done(final List<BBTale> list, final BmobException e) {
                    // The work is posted to the UI thread because the views and mListItems are
                    // touched there. Nothing is updated once the activity is finishing, and tale
                    // replies are not checked against mQueryGeneration.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                dismissLoading();
                                if (e == null && list != null) {
                                    // A page with five or more rows keeps load-more on. A short
                                    // page, for example 3 rows, passes hasMore false, and the list
                                    // switches to TOP mode.
                                    showTales(list, list.size() >= 5);
                                } else {
                                    if (e != null) {
                                        e.printStackTrace();
                                    }

                                    final String errMsg = getResString(R.string.txt_server_error);
                                    showError(errMsg);
                                }
                            }
                        }
                    });

                }
            });

        } else { // 查小说 参数

            // Novel search: queries the table named by tabName and returns raw JSON rows through
            // findObjectsByTable, not typed objects.
            BmobQuery<BBNovel> query = new BmobQuery<BBNovel>(tabName);
            searchKey = ContentUtils.t2s(searchKey);

            // The OR list holds one condition, that the params column contains the keyword.
            // Because the list is never empty here, query.or wraps just that condition.
            List<BmobQuery<BBNovel>> orQueries = new ArrayList<BmobQuery<BBNovel>>();

            BmobQuery<BBNovel> eq1 = new BmobQuery<BBNovel>();
            eq1.addWhereContains(params, searchKey);
            orQueries.add(eq1);

            if (orQueries.size() > 0) {
                query.or(orQueries);
            } else {
                query = orQueries.get(0);
            }

            query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.setSkip(getSkipOffset());
            query.setLimit(5);
            // Captured when the query is sent and compared in the callback against the current
            // mQueryGeneration.
            final int queryGeneration = mQueryGeneration;
            query.findObjectsByTable(new QueryListener<JSONArray>() {
                @Override
                public void done(final JSONArray array, final BmobException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the reply if the activity is finishing or if a pull-down has
                            // started a newer query since this one was sent.
                            if (!isFinishing() && queryGeneration == mQueryGeneration) {
                                // dismissLoading is guarded so that an exception there does not
                                // stop the result from being handled.
                                try {
                                    dismissLoading();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                if (e == null && array != null) {
                                    if (array != null) {
                                        // An empty page moves on to the next search table. When no
                                        // tables remain, the recommended list is shown instead,
                                        // with load-more turned off.
                                        if (array.length() <= 0) {
                                            if (tabNameList.isEmpty()) {
                                                showNovels(XApp.getInstance().getRecommendBooksList(), false);
                                            } else {
                                                tabName = tabNameList.remove(0);
                                                setDataOffset(0);
                                                queryBooks(false);
                                            }

                                        } else {
                                            // Each JSON row is converted to a BBNovel with Gson
                                            // before it is shown.
                                            List<BBNovel> list = new ArrayList<BBNovel>();
                                            Gson gson = new Gson();
                                            for (int i = 0; i < array.length(); i++) {
                                                String json = array.optJSONObject(i).toString();
                                                BBNovel entity = gson.fromJson(json, BBNovel.class);
                                                list.add(entity);
                                            }

                                            if (list.size() >= 5) { // full page, more may follow
                                                showNovels(list, list.size() >= 5);
                                            } else {
                                                // A short page is shown as the last page of this
                                                // table, and then the next table is queried from
                                                // offset 0. For example, if table A returns 3 rows,
                                                // they appear with load-more off and table B is
                                                // queried at skip 0. showNovels has already set
                                                // mRefreshType to LOAD_MORE, so B's rows are
                                                // appended after A's.
                                                showNovels(list, false);
                                                if (!tabNameList.isEmpty()) {
                                                    tabName = tabNameList.remove(0);
                                                    setDataOffset(0);
                                                    queryBooks(false);
                                                }
                                            }

                                        }
                                    }
                                } else {
                                    if (e != null) {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("tableName", tabName);
                                        params.put("code", "" + e.getErrorCode());
                                    }

                                    // A failed query moves to the next table just as an empty page
                                    // does. With no tables left, the recommended books are shown
                                    // with load-more off.
                                    if (!tabNameList.isEmpty()) {
                                        tabName = tabNameList.remove(0);
                                        setDataOffset(0);
                                        queryBooks(false);
                                    } else {
                                        showNovels(XApp.getInstance().getRecommendBooksList(), false);
                                    }

                                }
                            }

                        }
                    });


                }
            });
        }
    }


    /**
     * Shuffles the list in place, seeded with the current time. Each position i is swapped with a
     * random index drawn from the whole list, and the swap is skipped when the two indexes match.
     * An empty list skips the loop, and a one-item list draws only index 0, so it stays unchanged.
     */
    private static void randList(List<BBNovel> dataList) {
        Random random = new Random(System.currentTimeMillis());
        int len = dataList.size();
        for (int i = 0; i < dataList.size(); i++) {
            int targetIndex = random.nextInt(len);
            if (targetIndex != i) {
                BBNovel tmp = dataList.get(i);
                dataList.set(i, dataList.get(targetIndex));
                dataList.set(targetIndex, tmp);
            }
        }
    }

    /**
     * For a non-empty page, the list is first cleared on REFRESH, then the rows are appended. The
     * offset becomes the total number of rows shown, so the next skip follows on from them: 5
     * existing rows plus 3 new ones give 8. The mode is set from hasMore.
     */
    protected void showTales(List<BBTale> data, boolean hasMore) {
        if (data != null && !data.isEmpty()) {
            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
            }
            mListItems.addAll(data);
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
            // An empty page keeps the current rows, shows a "no more data" toast and ends the
            // refresh indicator. The empty view appears only when no rows exist at all.
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();

        }
    }


    /**
     * For a non-empty page, REFRESH clears the list, zeroes the offset and switches to LOAD_MORE,
     * so later pages from the same refresh, including fall-through tables, are appended. Rows are
     * shuffled before they are added. The offset grows by the page size, so it counts the rows
     * taken from the current table since its offset was last reset: two pages of 5 give 10.
     */
    protected void showNovels(List<BBNovel> dataList, boolean hasMore) {
        if (dataList != null && !dataList.isEmpty()) {
            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
                mDataOffset = 0;
                mRefreshType = RefreshType.LOAD_MORE;
            }
            randList(dataList);
            mListItems.addAll(dataList);
            mDataOffset += dataList.size();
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
            // An empty page leaves the rows and the offset unchanged, shows the toast, and shows
            // the empty view only when the list has no rows.
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();

        }
    }


    /**
     * Sets the offset back to the number of rows shown. With no rows, the error view with its
     * retry button replaces the list. With rows, the list stays visible and LOADING_FAILED
     * switches it to TOP mode, which turns off load-more. Both branches end the refresh indicator.
     */
    protected void showError(String errMsg) {
        mDataOffset = mListItems.size();
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.onRefreshCompleted();
            mAdapter.notifyDataSetChanged();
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


    /**
     * Used as the Bmob skip value. Subclasses may override it, but both query branches page by it.
     */
    protected int getSkipOffset() {
        return mDataOffset;
    }


    /**
     * Reads mListItems directly, so notifyDataSetChanged must follow each change to the list.
     * getItemViewType returns 1 for BBNovel, 0 for BBTale and -1 for anything else.
     * onCreateViewHolder builds the tale layout for every type other than 1.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected LayoutInflater inflater;


        CommonTaleAdapter() {
            this.inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 1) {
                // The view is inflated with a null parent, so the layout params are set here to
                // make the row fill the width and wrap its height.
                View itemView = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new NoveViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.xw_common_tales_item_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new TaleViewHolder(itemView);
            }

            return holder;
        }


        @Override
        public int getItemViewType(int position) {
            int type = -1;
            Object obj = mListItems.get(position);
            if (obj instanceof BBNovel) {
                type = 1;
            } else if (obj instanceof BBTale) {
                type = 0;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The holder class follows the view type of the position, so each cast matches the
            // item type that chose the layout.
            if (holder instanceof NoveViewHolder) {
                NoveViewHolder h = (NoveViewHolder) holder;
                h.setData((BBNovel) mListItems.get(position));
            } else if (holder instanceof TaleViewHolder) {
                TaleViewHolder h = (TaleViewHolder) holder;
                h.setData((BBTale) mListItems.get(position));
            }

        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

    }

    /**
     * Shows a novel's title, author, category, brief and cover.
     */
    private class NoveViewHolder extends RecyclerView.ViewHolder {
        private FrescoImageView ivCover;
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtCategory;
        private TextView txtBrief;
        private BBNovel mData;

        public NoveViewHolder(View itemView) {
            super(itemView);
            this.txtName = (TextView) itemView.findViewById(R.id.txt_name);
            this.txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            this.txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            this.txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            this.ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBNovel data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.author);
            int type = BookContentFetcherCollection.getBookType(mData.id);
            String tmp = mData.category;
            // When getBookType returns 3 and the category text is empty, the category name is
            // looked up from categoryId instead.
            if (type == 3 && TextUtils.isEmpty(mData.category)) {
                tmp = CategoryTool.getCategoryNameByCategoryId(3, mData.categoryId);
            }
            XMViewUtil.setText(txtCategory, tmp);
            XMViewUtil.setText(txtBrief, mData.brief);
            XMViewUtil.setCoverData(ivCover, mData.cover);
        }
    }

    /**
     * Shows a tale's title, author, publish date and cover.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder {
        private FrescoImageView ivCover;
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtDate;
        private BBTale mData;

        public TaleViewHolder(View itemView) {
            super(itemView);

            // The listener reads mData when the row is clicked, so a recycled holder opens the
            // tale it was last bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWWorksReadActivity.Instance(getApplicationContext(), mData));
                }
            });

            this.txtName = (TextView) itemView.findViewById(R.id.txt_name);
            this.txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            this.txtDate = (TextView) itemView.findViewById(R.id.txt_date);
            this.ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBTale data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.getAuthor());
            XMViewUtil.setText(txtDate, mData.publishDate);

            String coverUrl = mData.coverUrl;
            // The cover shows a placeholder color until the image loads.
            XMViewUtil.setCoverData(ivCover, coverUrl, R.color.ft_pic_placeholde_color);
        }
    }



    /**
     * The config flag decides whether the ad container shows. mAdView is only assigned when the
     * banner is shown, so the lifecycle methods below skip the banner otherwise.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = (XFBanner) findViewById(R.id.adView);
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("evt_read_ad_banner_flag", "" + bShowBannerAD);
            }
        }, 200);

    }


    @Override
    public void onResume() {
        // The banner's resume, pause and destroy calls are forwarded only when the banner exists,
        // and each one runs before the matching super call.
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
        super.onDestroy();
    }

}
