/*
 * Shows a pageable list of novels, taken either from a list handed over by the first Instance
 * overload or from a Bmob table query built from Intent extras and from the eq and contains maps
 * that the other overloads store through AppParamUtils and onCreate pulls back. onCreate reads
 * those inputs, calls initView and then fetchData. Pull-down, load-more and the network-error
 * retry each set mRefreshType and call fetchData again. fetchData either passes the preset list to
 * showBooks or calls fetchBookListFromServer, whose callback parses rows with Gson and calls
 * showBooks or showError. Those two keep mListItems, mDataOffset and the visibility of the list,
 * loading, empty and error views in step.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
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
import org.json.JSONObject;
import org.mx.ad.XFBanner;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class X_BookListActivity extends BaseAppCompatActivity {

	/**
	 * State codes for setState; NORMAL has no case there, so passing it falls to default and
	 * changes nothing.
	 */
	private static final int LOADING = 1;
	private static final int LOADING_COMPLETED = 2;
	private static final int LOADING_FAILED = 3;
	private static final int NORMAL = 4;
	/**
	 * Set before each fetchData; showBooks clears mListItems only for REFRESH, so LOAD_MORE
	 * appends the new batch.
	 */
	public enum RefreshType {
		REFRESH, LOAD_MORE
	};

	private EmptyViewLayout mEmptyViewLayout;
	private LoadingLayout mLoadingLayout;
	private NetworkErrorLayout mNetworkErrLayout;

	RefreshRecyclerView refreshRecyclerView;

	/**
	 * Starts as LOAD_MORE, so the first fetch from onCreate appends to the empty list instead of
	 * clearing it.
	 */
	private RefreshType mRefreshType = RefreshType.LOAD_MORE;
	private CommonAdapter mAdapter;
	/**
	 * Count of rows already shown, passed to setSkip as the start of the next page; showBooks and
	 * showError reset it to mListItems.size().
	 */
	private int mDataOffset = 0;

	private String title;
	private String tabName;
	private String order;
	private String descTitle;
	/**
	 * Query filters: each eq entry becomes an equal-to condition and each contains entry a
	 * contains condition; onCreate replaces both maps with the values pulled under the
	 * X_BookListActivity keys.
	 */
	private Map<String, Object> eqParams = new HashMap<String, Object>();
	private Map<String, String> containsParams = new HashMap<String, String>();
	/**
	 * Preset books; while this is non-empty, fetchData shows it and never queries the server.
	 */
	private List<BBNovel> bookList = new ArrayList<>();


	/**
	 * Rows behind CommonAdapter; adapter positions index this list directly, which the item click
	 * handler and onBindViewHolder rely on.
	 */
	private LinkedList<BBNovel> mListItems;

	private boolean  bShowBannerAD;
	private XFBanner mAdView; //一般闪屏广告图或者横幅广告
	private View vAdRoot;


	/**
	 * When true, showBooks scrolls to the top after each update; it starts false.
	 */
	private boolean scrollTopFlag = false;
	Toolbar toolbar;


	/**
	 * The books travel outside the Intent, copied into a new ArrayList, so later changes to the
	 * caller's list do not reach this screen; only the title is an extra.
	 */
	public static Intent Instance(Context context,String title,List<BBNovel> bookList){

		Intent intent = new Intent(context, X_BookListActivity.class);
		intent.putExtra("title", title);
		AppParamUtils.put("X_BookListActivity:bookData",new ArrayList<>(bookList));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Stores a single categoryId filter holding a boxed Integer, so the query compares against a
	 * number; order and descTitle become extras only when non-empty.
	 */
	public static Intent Instance(Context context, String strTabName, String title
			, int category,String order,String descTitle) {
		Intent intent = new Intent(context, X_BookListActivity.class);

		Map<String, Object> eqParams = new HashMap<String, Object>();
		eqParams.put("categoryId", category);
		AppParamUtils.put("X_BookListActivity:eq",eqParams);

		intent.putExtra("title", title);
		intent.putExtra("tabName", strTabName);
		if(!TextUtils.isEmpty(order)){
			intent.putExtra("order", order);
		}
		if(!TextUtils.isEmpty(descTitle)){
			intent.putExtra("descTitle", descTitle);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public void setDataOffset(int offset) {
		this.mDataOffset = offset;
	}

	/**
	 * Resolves the string through the application's resources, not the Activity's.
	 */
	public String getResString(int resId) {
		XApp application = XApp.getInstance();
		return application.getResources().getString(resId);
	}

	/**
	 * Stores a category filter only when the string is non-empty; with an empty one no eq map is
	 * stored by this call.
	 */
	public static Intent Instance(Context context, String strTabName, String title
			, String category,String order,String descTitle) {
		Intent intent = new Intent(context, X_BookListActivity.class);
		if(!TextUtils.isEmpty(category)){
			Map<String, Object> eqParams = new HashMap<String, Object>();
			eqParams.put("category", category);
			AppParamUtils.put("X_BookListActivity:eq",eqParams);
		}

		intent.putExtra("title", title);
		intent.putExtra("tabName", strTabName);
		if(!TextUtils.isEmpty(order)){
			intent.putExtra("order", order);
		}
		if(!TextUtils.isEmpty(descTitle)){
			intent.putExtra("descTitle", descTitle);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Each map is stored only when it is non-null and non-empty.
	 */
	public static Intent Instance(Context context, String strTabName, String title
			, Map<String, Object> eqParams,Map<String, Object> containsParams
			,String order,String descTitle) {
		Intent intent = new Intent(context, X_BookListActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("tabName", strTabName);
		if(!TextUtils.isEmpty(descTitle)){
			intent.putExtra("descTitle", descTitle);
		}
		if(eqParams != null && !eqParams.isEmpty()){
			AppParamUtils.put("X_BookListActivity:eq",eqParams);
		}
		if(containsParams != null && !containsParams.isEmpty()){
			AppParamUtils.put("X_BookListActivity:contains",containsParams);
		}
		if(!TextUtils.isEmpty(order)){
			intent.putExtra("order", order);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Stores no filter maps itself, so the query is shaped only by table, order and paging.
	 */
	public static Intent Instance(Context context, String strTabName, String title
			,String order,String descTitle) {
		Intent intent = new Intent(context, X_BookListActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("tabName", strTabName);
		if(!TextUtils.isEmpty(descTitle)){
			intent.putExtra("descTitle", descTitle);
		}
		if(!TextUtils.isEmpty(order)){
			intent.putExtra("order", order);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xw_author_tale_list_act);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// A missing extra comes back null; a null tabName later falls back to D1DBook, and a null
		// order or descTitle is skipped where used.
		title = getIntent().getStringExtra("title");
		tabName = getIntent().getStringExtra("tabName");
		order = getIntent().getStringExtra("order");
		descTitle = getIntent().getStringExtra("descTitle");
		// Any exception here is swallowed and the remaining fields keep their values; fetchData
		// treats a null and an empty bookList alike and goes to the server.
		try{
			eqParams = (Map<String,Object>) AppParamUtils.pull("X_BookListActivity:eq");
			containsParams = (Map<String,String>) AppParamUtils.pull("X_BookListActivity:contains");
			bookList =null;
			bookList =(List<BBNovel>) AppParamUtils.pull("X_BookListActivity:bookData");
		}catch (Exception e){
		}

		// 是否繁体显示
		boolean isZhTW = AppSettings.getInstance().isTransLanMode();
		// The converted title is kept in the field, so onResume reapplies the same text.
		title = isZhTW?ContentUtils.s2t(title):title;
		toolbar.setTitle(title);

		try{
			// getSupportActionBar may return null; the catch keeps onCreate running.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}catch(Exception e){
			e.printStackTrace();

		}
		StatusBarCompat.compat(this);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(X_SearchActivity.Instance(getApplicationContext()));
			}
		});

		// mListItems must exist before initView and fetchData, since the adapter and setState read
		// its size.
		mListItems = new LinkedList<BBNovel>();
		initView();

		mLoadingLayout.setVisibility(View.VISIBLE);
		refreshRecyclerView.setVisibility(View.GONE);

		fetchData();

		// vAdRoot must be looked up before initAdmobAD, which sets its visibility.
		vAdRoot = findViewById(R.id.ad_container);
		initAdmobAD();

	}

	/**
	 * Connects CommonAdapter and the refresh listeners to refreshRecyclerView through
	 * RecyclerViewManager in BOTH mode, so both pull-down and load-more are on, then looks up the
	 * empty, loading and error views.
	 */
	private void initView() {
		refreshRecyclerView = (RefreshRecyclerView) findViewById(R.id.recyle_view);

		mAdapter = new CommonAdapter();
		refreshRecyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());

		RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext()))
				.setMode(RecyclerMode.BOTH)
				.setOnBothRefreshListener(new OnBothRefreshListener() {
					@Override
					public void onPullDown() {
						mRefreshType = RefreshType.REFRESH;
						// A pull-down restarts paging from the first row.
						mDataOffset = 0;
						fetchData();
					}

					@Override
					public void onLoadMore() {
						// Load-more keeps mDataOffset, so the next query skips the rows already
						// shown.
						mRefreshType = RefreshType.LOAD_MORE;
						fetchData();
					}
				})
				.setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
						Object data = mListItems.get(position);
						if (data instanceof BBNovel) {
							startActivity(XWNovelDetailActivity.Instance(getApplicationContext(),(BBNovel) data));
						}
					}
				})
				.into(refreshRecyclerView, getApplicationContext());

		mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
		mLoadingLayout = (LoadingLayout) findViewById(R.id.pb_loading);

		mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);
		mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// This retry keeps mDataOffset, which showError has already set to the number of
				// rows shown.
				mRefreshType = RefreshType.REFRESH;
				fetchData();
			}
		});

	}

	/**
	 * Both branches set LOADING first; the preset list goes to showBooks with hasMoreData false,
	 * which leaves the list in pull-down-only TOP mode.
	 */
	public void fetchData() {
		if(bookList != null && !bookList.isEmpty()){
			setState(LOADING);
			showBooks(bookList, false);
		}else{
			setState(LOADING);
			fetchBookListFromServer();
		}
	}

	/**
	 * Picks visibilities from the state code and whether mListItems is empty: LOADING shows the
	 * spinner only for an empty list, LOADING_COMPLETED always shows the list, and LOADING_FAILED
	 * shows the error view for an empty list; in both failure cases load-more is turned off with
	 * mode TOP.
	 */
	public void setState(int state) {
		switch (state) {
			case LOADING:
				if (mListItems.size() == 0) {
					refreshRecyclerView.setVisibility(View.GONE);
					mLoadingLayout.setVisibility(View.VISIBLE);
				} else {
					refreshRecyclerView.setVisibility(View.VISIBLE);
					mLoadingLayout.setVisibility(View.GONE);
				}
				mNetworkErrLayout.setVisibility(View.GONE);
				break;

			case LOADING_COMPLETED:
				if (mListItems.size() > 0) {
					refreshRecyclerView.setVisibility(View.VISIBLE);
					mLoadingLayout.setVisibility(View.GONE);
					mNetworkErrLayout.setVisibility(View.GONE);
				} else {
					mLoadingLayout.setVisibility(View.GONE);
					mNetworkErrLayout.setVisibility(View.GONE);
					refreshRecyclerView.setVisibility(View.VISIBLE);
				}

				break;
			case LOADING_FAILED:
				if (mListItems.size() == 0) {
					mLoadingLayout.setVisibility(View.GONE);
					refreshRecyclerView.setVisibility(View.GONE);
					refreshRecyclerView.setMode(RecyclerMode.TOP);
					mNetworkErrLayout.setVisibility(View.VISIBLE);
				} else {
					mNetworkErrLayout.setVisibility(View.GONE);
					refreshRecyclerView.setMode(RecyclerMode.TOP);
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Asks the table for at most 10 rows starting at mDataOffset, network first with the cache as
	 * fallback. Example: after two full pages mDataOffset is 20, so setSkip(20) requests rows 21
	 * to 30.
	 */
	protected void fetchBookListFromServer() {
		if(TextUtils.isEmpty(tabName)){
			// Fallback table used when no tabName extra was given.
			tabName = "D1DBook";
		}
		BmobQuery<JSONArray> bmobQuery = new BmobQuery<JSONArray>(tabName);

		if(eqParams != null && !eqParams.isEmpty()){
			for(String key:eqParams.keySet()){
				// Each key adds its own condition to the same query.
				bmobQuery.addWhereEqualTo(key, eqParams.get(key));
			}
		}
		if(containsParams != null && !containsParams.isEmpty()){
			for(String key:containsParams.keySet()){
				bmobQuery.addWhereContains(key, containsParams.get(key));
			}
		}

		if(!TextUtils.isEmpty(order)){
			bmobQuery.order(order);
		}

		bmobQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
		bmobQuery.setSkip(getDataOffset());
		bmobQuery.setLimit(10);
		bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
			@Override
			public void done(JSONArray jsonArray, BmobException e) {
				// The callback can arrive after finish(); returning early leaves the views
				// untouched.
				if (isFinishing()) {
					return;
				}
				dismissLoading();
				if (e == null && jsonArray != null) {

					if (jsonArray != null) {
						List<BBNovel> mList = new ArrayList<>();
						Gson gson = new Gson();
						// Each row is turned back into JSON text and mapped onto BBNovel by Gson
						// using matching field names.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.optJSONObject(i);
							BBNovel bean = gson.fromJson(jsonObject.toString(),
									BBNovel.class);
							mList.add(bean);
						}

						// A full page of 10 is taken to mean more may follow and keeps load-more
						// on; a batch of 7 sets the list to TOP mode.
						showBooks(mList,mList.size()>=10);
					}

				} else {

					// A failed query and a null array both end here, with the generic server error
					// text.
					String strHint = getResString(R.string.txt_server_error);
					showError(strHint);
				}

			}
		});

	}

	/**
	 * Shuffles the list in place, swapping each position with an index drawn from the whole list
	 * by a Random seeded from the current time, so the order changes on each call.
	 */
	private void rand(List<BBNovel> mList) {
		Random r = new Random(System.currentTimeMillis());

		int n = mList.size();
		for (int i = 0; i < mList.size(); i++) {
			int index = r.nextInt(n);
			if (index != i) {
				BBNovel temp = mList.get(i);
				mList.set(i, mList.get(index));
				mList.set(index, temp);
			}
		}

	}

	/**
	 * For a non-empty batch, a REFRESH first clears the old rows, then the batch is shuffled and
	 * appended and the mode follows hasMoreData; rand reorders the passed list itself, so a preset
	 * bookList is reshuffled on each call. A null or empty batch keeps existing rows, shows the
	 * no-more-data toast, and shows the empty view only when no rows are listed.
	 */
	protected void showBooks(List<BBNovel> books,boolean hasMoreData) {


		if (books != null && !books.isEmpty()) {

			if (mRefreshType == RefreshType.REFRESH) {
				mListItems.clear();
				refreshRecyclerView.setMode(RecyclerMode.BOTH);
			}

			rand(books);
			mListItems.addAll(books);
			refreshRecyclerView.onRefreshCompleted();

			// Example: 10 rows shown plus 10 new gives 20, the skip for the next load-more.
			mDataOffset = mListItems.size();
			mAdapter.notifyDataSetChanged();

			setState(LOADING_COMPLETED);
			mEmptyViewLayout.setVisibility(View.GONE);
			refreshRecyclerView.setVisibility(View.VISIBLE);

			if (hasMoreData) {
				refreshRecyclerView.setMode(RecyclerMode.BOTH);
			}else{
				refreshRecyclerView.setMode(RecyclerMode.TOP);
			}
		} else {

			// The offset stays at the current count, so a later load-more asks for the same
			// position again.
			mDataOffset = mListItems.size();
			mNetworkErrLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			refreshRecyclerView.setVisibility(View.VISIBLE);
			ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
			setState(LOADING_COMPLETED);
			refreshRecyclerView.onRefreshCompleted();
			if (mListItems.isEmpty()) {
				mEmptyViewLayout.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();


		}
		if(scrollTopFlag){
			refreshRecyclerView.scrollTo(0,0);
		}

	}


	/**
	 * Sets the offset to the shown count so a retry continues after the existing rows. With no
	 * rows, the error view replaces the list; otherwise the rows stay visible and the refresh
	 * indicator stops. Both branches end in LOADING_FAILED, which sets mode TOP.
	 */
	protected void showError(String errorMessage) {
		mDataOffset = mListItems.size();

		if (mListItems.isEmpty()) {
			mNetworkErrLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			refreshRecyclerView.setVisibility(View.GONE);
			mEmptyViewLayout.setVisibility(View.GONE);
			refreshRecyclerView.onRefreshCompleted();
			setState(LOADING_FAILED);
		} else {

			mNetworkErrLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			mEmptyViewLayout.setVisibility(View.GONE);
			refreshRecyclerView.setVisibility(View.VISIBLE);
			refreshRecyclerView.onRefreshCompleted();

			if (mRefreshType == RefreshType.LOAD_MORE) {
				setState(LOADING_FAILED);
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyDataSetChanged();
				setState(LOADING_FAILED);
				refreshRecyclerView.onRefreshCompleted();
			}
		}
	}

	protected int getDataOffset() {
		return mDataOffset;
	}

	/**
	 * When the config flag is off, the container is hidden and mAdView stays null, and the
	 * lifecycle methods then skip forwarding to it.
	 */
	private void initAdmobAD() {

		bShowBannerAD = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();

		if (!bShowBannerAD) {
			vAdRoot.setVisibility(View.GONE);
		} else {
			vAdRoot.setVisibility(View.VISIBLE);
			mAdView = (XFBanner) findViewById(R.id.adView);

		}

	}

	@Override
	public void onResume() {

		if (mAdView != null) {
			mAdView.onResume();
		}

		// Reapplies the stored title each time the screen returns.
		if (!TextUtils.isEmpty(title)) {
			toolbar.setTitle(title);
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
	/**
	 * Reads mListItems directly, so each change to that list must be followed by
	 * notifyDataSetChanged, as showBooks and showError do.
	 */
	private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


			protected LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;

			// Inflating with a null parent drops the root's XML layout params, so full-width,
			// wrap-content params are set by hand.
			view = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
			return  new NoveViewHolder(view);
		}

			@Override
			public int getItemViewType(int position) {
				// Every row uses the same view type, 1.
				Object type =  mListItems.get(position) ;
					return  1;

			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

				((NoveViewHolder)holder).setData((BBNovel)mListItems.get(position));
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
		private TextView txtCategory;
		private TextView txtCategoryDesc;
		private FrescoImageView ivCover;
		private BBNovel mData;

		public NoveViewHolder(View itemView) {
			super(itemView);
			txtName = (TextView) itemView.findViewById(R.id.txt_name);
			txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
			txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
			txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
			txtCategoryDesc = (TextView) itemView.findViewById(R.id.txt_desc);
			ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
		}

		public void setData(BBNovel data){
			mData = data;
			XMViewUtil.setText(txtName,data.title);
			XMViewUtil.setText(txtAuthor,data.author);
			XMViewUtil.setText(txtCategory,data.category);
			XMViewUtil.setText(txtBrief,data.brief);

			// With a descTitle extra, the desc view shows that label and the category view is
			// reused for updateDate; without one, both are blanked, overwriting the category set
			// above.
			if(!TextUtils.isEmpty(descTitle)){
				XMViewUtil.setText(txtCategoryDesc,descTitle);
				XMViewUtil.setText(txtCategory,data.updateDate);
			}else{
				XMViewUtil.setText(txtCategoryDesc,"");
				XMViewUtil.setText(txtCategory,"");
			}
			XMViewUtil.setCoverData(ivCover,data.getCover());
		}

	}

}
