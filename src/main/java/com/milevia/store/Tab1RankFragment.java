/*
 * Builds a ranking page with three book slots filled at random from the top-rank recommendations,
 * three fixed rank entries and a list of rank rows built from resource arrays; every entry opens
 * X_BookListActivity when tapped. The root view is inflated once and cached, so initView runs once
 * per fragment instance and the random picks stay the same when the view is recreated. Rank rows
 * combine a title/description string array, an icon typed array and order codes 3 to 8 set in
 * code, and their sizes must agree.
 */
package com.milevia.store;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.onedrop.reader.R;
import com.milevia.ui.BaseFragment;
import com.milevia.ui.XApp;
import com.milevia.ui.X_BookListActivity;
import com.milevia.widget.XMViewUtil;
import com.shuyu.frescoutil.FrescoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

public class Tab1RankFragment extends BaseFragment {
	protected Context activity;
	private LinearLayout contentView;
	private View contentViewRoot;
	private int mDataOffset = 0;
	public void setDataOffset(int offset) {
		mDataOffset = offset;
	}

	/**
	 * Reads the string through XApp's resources rather than the fragment's own.
	 */
	public String getResString(int resId) {
		return XApp.getInstance().getResources().getString(resId);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and fills the layout; later calls reuse the cached tree and
		// keep the earlier random picks.
		if (contentViewRoot == null) {
			contentViewRoot = inflater.inflate(R.layout.base_rank_fragment_content, container, false);
			initView();
		} else {
			// A view can have only one parent, so the cached root must be detached from its old
			// container before it is returned; adding it while still attached throws
			// IllegalStateException.
			ViewGroup parent = (ViewGroup) contentViewRoot.getParent();
			if (parent != null) {
				parent.removeView(contentViewRoot);
			}
		}
		return contentViewRoot;
	}

	private void initView() {
		SimpleBookItemView book1 = (SimpleBookItemView) contentViewRoot.findViewById(R.id.s_base_book_1);
		SimpleBookItemView book2 = (SimpleBookItemView) contentViewRoot.findViewById(R.id.s_base_book_2);
		SimpleBookItemView book3 = (SimpleBookItemView) contentViewRoot.findViewById(R.id.s_base_book_3);


		//create recommend content
		List<BBNovel> recommend = new ArrayList<>(XApp.getInstance().getTopRankRecommendBooks());
		// The list is copied so that removing picks leaves XApp's list unchanged, and each pick is
		// removed so the three slots never take the same list entry; with only two books, book3 is
		// hidden.
		BBNovel bookItem = null;
		if (!recommend.isEmpty()) {
			// nextInt(size) returns an index from 0 to size-1, so with five books left it picks
			// one of indexes 0 to 4.
			bookItem = recommend.remove(new java.util.Random(System.currentTimeMillis()).nextInt(recommend.size()));
		}
		if (bookItem != null) {
			book1.setData(bookItem);
		} else {
			book1.setVisibility(View.GONE);
		}
		// Reset so that an empty list hides the next slot instead of showing the previous book
		// again.
		bookItem = null;
		if (!recommend.isEmpty()) {
			bookItem = recommend.remove(new java.util.Random(System.currentTimeMillis()).nextInt(recommend.size()));
		}
		if (bookItem != null) {
			book2.setData(bookItem);
		} else {
			book2.setVisibility(View.GONE);
		}
		bookItem = null;
		if (!recommend.isEmpty()) {
			bookItem = recommend.remove(new java.util.Random(System.currentTimeMillis()).nextInt(recommend.size()));
		}
		if (bookItem != null) {
			book3.setData(bookItem);
		} else {
			book3.setVisibility(View.GONE);
		}

		contentView = (LinearLayout) contentViewRoot.findViewById(R.id.content_view);
		// Shows the bundled top-1 drawable as a circular image.
		FrescoHelper.loadFrescoImageCircle(((FrescoImageView)contentViewRoot.findViewById(R.id.iv_rank_top1)), "", R.drawable.ic_rank_top1, false);
		contentViewRoot.findViewById(R.id.v_rank_top1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the "WMNewBook" list with the sort key "-updateDate" and a label shown
				// with each entry.
				startActivity(X_BookListActivity.Instance(XApp.getInstance()
						, "WMNewBook"
						, "\u65b0\u4e66\u699c"
						, "-updateDate"
						, "\u4e0a\u699c\u65f6\u95f4\uff1a"));
			}
		});
		contentViewRoot.findViewById(R.id.v_recommend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fixed entries use order codes 9, 1 and 2; the generated rows below use 3 to
				// 8.
				Map<String, Object> filters = new HashMap<>();
				filters.put("order", 9);
				HashMap<String, Object> extra = new HashMap<>();
				startActivity(X_BookListActivity.Instance(XApp.getInstance()
						, "SQ_RankBook"
						, "\u4e3b\u7f16\u63a8\u8350"
						, filters, extra, null, null));
			}
		});
		FrescoHelper.loadFrescoImageCircle(((FrescoImageView)contentViewRoot.findViewById(R.id.iv_rank_top2)), "", R.drawable.ic_rank_top2, false);
		contentViewRoot.findViewById(R.id.v_rank_top2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> filters = new HashMap<>();
				filters.put("order", 1);
				HashMap<String, Object> extra = new HashMap<>();
				startActivity(X_BookListActivity.Instance(XApp.getInstance()
						, "SQ_RankBook"
						, "\u70ed\u641c\u699c"
						, filters, extra, null, null));
			}
		});
		FrescoHelper.loadFrescoImageCircle(((FrescoImageView)contentViewRoot.findViewById(R.id.iv_rank_top3)), "", R.drawable.ic_rank_top3, false);
		contentViewRoot.findViewById(R.id.v_rank_top3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> filters = new HashMap<>();
				filters.put("order", 2);
				HashMap<String, Object> extra = new HashMap<>();
				startActivity(X_BookListActivity.Instance(XApp.getInstance()
						, "SQ_RankBook"
						, "\u6f5c\u529b\u699c"
						, filters, extra, null, null));
			}
		});
		//create rank content
		final String[] rankTitles = XApp.getInstance().getResources().getStringArray(R.array.rank_top_title);
		// A TypedArray must be recycled after reading; an entry that is not a resource gives id 0.
		TypedArray array = getResources().obtainTypedArray(R.array.rank_icon);
		int size = array.length();
		int[] rankImg = new int[size];
		final int[] rankOrders = new int[] {3, 4, 5, 6, 7, 8};
		for(int i = 0; i < size; i++){
			rankImg[i] = array.getResourceId(i, 0);
		}
		array.recycle();
		// Titles hold two entries per row, so a 12-entry title array means 6 rows, which must
		// match 6 icons and 6 order codes. An odd length such as 13 also passes, and its last
		// entry is ignored.
		if(((rankTitles.length / 2) != rankImg.length) || (rankTitles.length / 2) != rankOrders.length)
			throw new RuntimeException("参数配置不正确啊。");

		for(int i = 0;i < (rankTitles.length / 2); i++){
			RankTopItemView itemTemp = new RankTopItemView(XApp.getInstance());
			// Copied into final locals so that each anonymous listener keeps its own row's order
			// code and title.
			final int rankOrder = rankOrders[i];
			// Row i takes its title from entry 2i and its description from entry 2i+1; row 2 uses
			// entries 4 and 5 with order 5.
			final String title = rankTitles[i * 2];
			itemTemp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> filters = new HashMap<>();
					filters.put("order", rankOrder);
					HashMap<String, Object> extra = new HashMap<>();
					startActivity(X_BookListActivity.Instance(XApp.getInstance()
							, "SQ_RankBook"
							, title
							, filters, extra, null, null));
				}
			});
			itemTemp.setData(rankTitles[i * 2], rankTitles[i * 2 + 1], rankImg[i]);
			// Rows are appended in array order, each at full width and its natural height.
			contentView.addView(itemTemp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}



	public enum RefreshType {
		REFRESH, LOAD_MORE
	}


	/**
	 * Rank row that inflates ft_rank_item_view into itself; every constructor inflates, so setData
	 * can find the child views however the row is created.
	 */
	private static class RankTopItemView extends LinearLayout {

		public RankTopItemView(Context context) {
			super(context);
			initView(context);
		}

		public RankTopItemView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public RankTopItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			initView(context);
		}

		private void initView(Context context) {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.ft_rank_item_view, this);
		}

		/**
		 * Fills the title, the description and a circular icon loaded from the given local
		 * resource.
		 */
		public void setData(String title, String desc, @IdRes int iconRes) {
			XMViewUtil.setText((TextView) findViewById(R.id.txt_title), title);
			XMViewUtil.setText((TextView) findViewById(R.id.txt_desc), desc);
			FrescoHelper.loadFrescoImageCircle((FrescoImageView) findViewById(R.id.iv_icon), "", iconRes, false);
		}

	}

}
