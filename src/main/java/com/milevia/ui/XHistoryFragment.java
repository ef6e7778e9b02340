/*
 * Shows the reading history as one list that mixes novel read records and tale records.
 * onActivityCreated reads both tables on a background thread, then on the UI thread copies the
 * rows into mListData, sorts them newest first and attaches mAdapter. MAdapter picks a row layout
 * and holder from each record's class, and each holder's delete button removes its row from
 * mListData and from the database. handleMessage moves a freshly saved record to the top. After
 * the load, each delete and each handled message, the code shows either the list or the empty
 * view.
 */
package com.milevia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.IReaded;
import com.api.bb.XNovelReadRecord;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.ft.core.activity.BaseAppCompatActivity;
import com.nalan.swipeitem.DividerItemDecoration;
import com.nalan.swipeitem.recyclerview.SwipeItemLayout;
import com.onedrop.reader.R;
import com.milevia.bean.BBTaleRecord;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.widget.XMViewUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

public class XHistoryFragment extends BaseFragment {
	private View contentView;
	private LoadingLayout mLoadingLayout;
	private RecyclerView recyclerView;
	private MAdapter mAdapter = null;

	/**
	 * The adapter, both view holders and handleMessage all share this list. Any change to it must
	 * be followed by a notify call on mAdapter, or the adapter positions will no longer match the
	 * list.
	 */
	private List<IReaded> mListData = new ArrayList<IReaded >();
	private EmptyViewLayout emptyViewLayout;

	public void onCreate(@Nullable Bundle saved){
		super.onCreate(saved);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is inflated and wired only once and then cached. On later calls the cached view
		// is first detached from its old parent, because Android refuses to add a view that
		// already has a parent.
		if(contentView == null ){
			contentView = inflater.inflate(R.layout.x_common_local_deleteable_xlist_layout, container, false);
			this.emptyViewLayout = ((EmptyViewLayout)contentView.findViewById(R.id.empty_view));
			this.mLoadingLayout = ((LoadingLayout) contentView.findViewById(R.id.pb_loading));
			mAdapter = new MAdapter(XApp.getInstance().getApplicationContext());


			recyclerView =  (RecyclerView) contentView.findViewById(R.id.recyle_view);
			recyclerView.setLayoutManager(new LinearLayoutManager(XApp.getInstance().getApplicationContext()));
			recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(XApp.getInstance().getApplicationContext()));
			recyclerView.setAdapter(new MAdapter(XApp.getInstance().getApplicationContext()));
			recyclerView.addItemDecoration(new DividerItemDecoration(XApp.getInstance().getApplicationContext(), 1));

			// The list stays hidden behind the loading view until the background load posts its
			// result.
			recyclerView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);

		}else{
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if(parent!=null){
				parent.removeView(contentView);
			}
		}
		return contentView;
	}




	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final BaseAppCompatActivity pActivity = (BaseAppCompatActivity)getActivity();
		// Without a live activity there is no thread to run the load on, so the list stays in its
		// loading state.
		if(pActivity == null )return;
		if(pActivity.isFinishing())return;
		pActivity.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				final List<IReaded> readRecords = new ArrayList<IReaded>();
				// Both queries share one try block. If the first query throws, the second is
				// skipped, and only the rows added before the failure are shown.
				try {
					List<XNovelReadRecord> list = XApp.getInstance().getDBHelper().getReadedDao().queryForAll();
					if(list  != null ){
						readRecords.addAll(list);
					}

					List<BBTaleRecord> taleList = XApp.getInstance().getDBHelper().getTaleHistoryDao().queryForAll();
					if(taleList != null ){
						readRecords.addAll(taleList);
					}


				} catch (Exception e) {
					e.printStackTrace();
				}


				// The activity is fetched again after the queries, because the fragment may have
				// been detached while they ran. If so, the result is dropped and the loading view
				// stays up.
				BaseAppCompatActivity pActivity = (BaseAppCompatActivity)getActivity();
				if(pActivity == null )return;
				if(pActivity.isFinishing())return;

				pActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recyclerView.setVisibility(View.VISIBLE);
						mLoadingLayout.setVisibility(View.GONE);
						mListData.clear();
						mListData.addAll(readRecords);

						// This check overrides the visibility set just above, so an empty history
						// shows the empty view instead of a blank list.
						if(mListData.isEmpty()){
							emptyViewLayout.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						}else{
							emptyViewLayout.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
						}

						try {
							// most recently read first
							Collections.sort(mListData, new Comparator<IReaded>() {
								@Override
								public int compare(IReaded lhs, IReaded rhs) {
									// The sign of the long difference is returned instead of
									// casting it to int, which could overflow. For example, lhs
									// read at 100 and rhs at 200 gives a delta of 100, so compare
									// returns 1 and rhs is sorted before lhs.
									long delta =  (rhs.getReadTime() - lhs.getReadTime() );
									if(delta > 0 )return  1;
									if(delta < 0 )return  -1;
									return 0;
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						// mAdapter is attached only once the data is ready, and the list is then
						// redrawn from the sorted mListData.
						recyclerView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();

					}
				});

			}
		});



	}



	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void handleMessage(XMessage msg) {
		// msg.obj must be the record's id as a String, since it is cast directly. The matching row
		// is queried by the "id" column.
		if(msg.what == MessageManager.MSG_NEW_TALE_RECORD ){
			BaseAppCompatActivity pActivity = (BaseAppCompatActivity)this.getActivity();
			if(pActivity == null )return;
			if(pActivity.isFinishing())return;
			String id = (String) msg.obj;
			if(!TextUtils.isEmpty(id)) {
				try {
					List<BBTaleRecord> list = XApp.getInstance().getDBHelper().getTaleHistoryDao().queryForEq("id", id);
					BBTaleRecord record = null;
					if (list != null && !list.isEmpty()) {
						record = list.get(0);
					}
					if (record != null) {
						// The remove-then-insert moves an entry that is already shown to the top
						// instead of adding a duplicate. remove uses equals, so the old entry goes
						// only if it compares equal to the newly queried object.
						this.mListData.remove(record);
						this.mListData.add(0, record);
					}

					mAdapter.notifyDataSetChanged();
					// the list or the empty view, as after the load and each delete
					emptyViewLayout.setVisibility(mListData.isEmpty() ? View.VISIBLE : View.GONE);
					recyclerView.setVisibility(mListData.isEmpty() ? View.GONE : View.VISIBLE);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(msg.what == MessageManager.MSG_NEW_BOOK_RECORD ){
			// Novel records are looked up by the "bookId" column, and the same move-to-top steps
			// are used as for tales.
			String bookId = (String) msg.obj;
			if(!TextUtils.isEmpty(bookId)) {
				try {
					  List<XNovelReadRecord> list = XApp.getInstance().getDBHelper().getReadedDao().queryForEq("bookId", bookId);
					  XNovelReadRecord record = null;
					  if(list != null && !list.isEmpty()){
						  record = list.get(0);
					  }
					  if(record != null ){
						  this.mListData.remove(record);
						  this.mListData.add(0, record);
					  }

					  mAdapter.notifyDataSetChanged();
					  emptyViewLayout.setVisibility(mListData.isEmpty() ? View.VISIBLE : View.GONE);
					  recyclerView.setVisibility(mListData.isEmpty() ? View.GONE : View.VISIBLE);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}



	/**
	 * View type 0 is a novel row and view type 1 is a tale row. These match the numbers returned
	 * by getItemViewType, so the layout inflated for a row always fits the class of the record at
	 * that position.
	 */
	private class MAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		private Context mContext;
		public MAdapter(Context pContext){
			mContext = pContext;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder vh = null;
			if(viewType == 0 ){
				View v = LayoutInflater.from(mContext).inflate(R.layout.xw_novel_history_item_layout, parent, false);
				vh = new NovelViewHolder(v);
			}else if(viewType == 1 ){
				View v = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_history_item_layout, parent, false);
				vh = new TaleViewHolder(v);
			}

			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			IReaded record = null;
			try {
				// If the position is out of range, record stays null and the holder is left
				// unbound.
				record = (IReaded) mListData.get(position);
			} catch (Exception e) {
			}
			if(record != null ){
				// The cast is safe only because getItemViewType chose this holder's type from the
				// same record's class.
				if(holder instanceof TaleViewHolder ){
					TaleViewHolder _holder = (TaleViewHolder) holder;
					_holder.setData((BBTaleRecord) record);
				}else if(holder instanceof NovelViewHolder){
					NovelViewHolder _holder = (NovelViewHolder)holder;
					// Novel rows are made visible on every bind, so a reused row never stays
					// hidden.
					_holder.itemView.setVisibility(View.VISIBLE);
					_holder.setData((XNovelReadRecord) record);
				}
			}
		}

		@Override
		public int getItemCount() {
			return mListData.size();
		}
		@Override
		public int getItemViewType(int position) {
			IReaded record = null;
			try {
				record = (IReaded) mListData.get(position);
			} catch (Exception e) {
			}
			if(record != null ){
				if(record instanceof XNovelReadRecord ){
					return 0;
				}else if(record instanceof BBTaleRecord){
					return 1;
				}
			}
			// Records that are neither novels nor tales get type -1, and no layout is inflated for
			// that type.
			return -1;
		}

	}


	/**
	 * Row for a tale record. It opens the tale in the reader when tapped and deletes the record
	 * from the history when its delete button is pressed.
	 */
	private class TaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener , View.OnLongClickListener {
		private TextView txtName , txtAuthor , txtDate;
		private FrescoImageView ivCover ;
		private BBTaleRecord mData ;
		public TaleViewHolder(final View itemView) {
			super(itemView);
			itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// mData is whatever the most recent setData bound, so a tap on a recycled row
					// opens the record it currently shows.
					startActivity(XWWorksReadActivity.Instance(XApp.getInstance().getApplicationContext() , mData ));

				}
			});
			txtName = (TextView) itemView.findViewById(R.id.txt_name);
			txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
			txtDate = (TextView) itemView.findViewById(R.id.txt_date);
			ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
			itemView.findViewById(R.id.delete).setOnClickListener(this);

		}

		public void setData(BBTaleRecord record){
			mData = record ;
			String url = mData.coverUrl ;
			XMViewUtil.setCoverData(ivCover,mData.coverUrl , R.color.ft_pic_placeholde_color);

			XMViewUtil.setText(txtName , mData.title);
			XMViewUtil.setText(txtAuthor , mData.getAuthor());
			XMViewUtil.setText(txtDate , mData.publishDate);


		}


		@Override
		public void onClick(View v) {
			// getAdapterPosition returns NO_POSITION while the row is being removed or laid out
			// again, and remove would throw for that value.
			int pos = getAdapterPosition();
			if(pos == RecyclerView.NO_POSITION)return;
			// The row is removed from mListData first, then from the database, and only then is
			// notifyItemRemoved called, so the adapter's count already matches when it shifts the
			// rows below up by one.
			BBTaleRecord record = (BBTaleRecord) mListData.remove(pos);
			if(record != null ){
				XApp.getInstance().getDBHelper().deleteTaleHistory(record);
			}
			mAdapter.notifyItemRemoved(pos);

			if(mListData.isEmpty()){
				emptyViewLayout.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			}else{
				emptyViewLayout.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	}



	/**
	 * Row for a novel record. It opens the novel's detail screen when tapped and deletes the read
	 * record when its delete button is pressed.
	 */
	private class NovelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener , View.OnLongClickListener {
		private TextView txtName , txtAuthor , txtBrief , txtCategory;
		private FrescoImageView ivCover ;
		private XNovelReadRecord mData ;
		public NovelViewHolder(final View itemView) {
			super(itemView);
			itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Like the tale row, this passes the mData from the latest binding.
					startActivity(XWNovelDetailActivity.Instance(XApp.getInstance().getApplicationContext() , mData ));

				}
			});
			txtName = (TextView) itemView.findViewById(R.id.txt_name);

			txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
			txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
			txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
			ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
			itemView.findViewById(R.id.delete).setOnClickListener(this);

		}

		public void setData(XNovelReadRecord record){
			mData = record ;
			XMViewUtil.setText(txtName , mData.name);
			XMViewUtil.setText(txtAuthor , mData.author);
			XMViewUtil.setText(txtCategory , mData.category);
			XMViewUtil.setText(txtBrief , mData.brief);
			XMViewUtil.setCoverData(ivCover ,mData.cover);

		}


		@Override
		public void onClick(View v) {
			int pos = getAdapterPosition();
			if(pos == RecyclerView.NO_POSITION)return;
			// The steps are the same as the tale delete, but the record is removed through
			// deleteReadBookRecord.
			XNovelReadRecord record = (XNovelReadRecord) mListData.remove(pos);
			if(record != null ){
				XApp.getInstance().getDBHelper().deleteReadBookRecord(record);
			}
			mAdapter.notifyItemRemoved(pos);

			if(mListData.isEmpty()){
				emptyViewLayout.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			}else{
				emptyViewLayout.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	}
}
