/*
 * Lists the stored favourite tales from the local database in a RecyclerView whose rows have a
 * delete button and SwipeItemLayout swipe handling. onCreateView builds the views once and reuses
 * them. onActivityCreated queries every row on a background thread, then on the UI thread fills
 * mListData, sorts it newest read time first and attaches mAdapter. mListData is the one list
 * shared by the adapter, both view holders and handleMessage; each edit is followed by a notify on
 * mAdapter and a switch between the list and the empty view. handleMessage follows favourite
 * changes made elsewhere, moving a re-favourited tale to the top or dropping a removed one.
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
import com.milevia.bean.BBTale;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.widget.XMViewUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

public class XFavTaleFragment extends BaseFragment{

    private View contentView;
    private EmptyViewLayout emptyViewLayout;
    private LoadingLayout mLoadingLayout ;
    private RecyclerView recyclerView;
    /**
     * Backing list for mAdapter. It holds IReaded items of two classes: the load adds only BBTale
     * rows, but the adapter can also render XNovelReadRecord rows.
     */
    private List<IReaded>mListData = new ArrayList<>();
    /**
     * Created in onCreateView but attached to recyclerView only once the first load has finished.
     */
    private MAdapter mAdapter = null;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation happens only on the first call; later calls return the same views and state,
        // so the loaded list survives the view being recreated.
        if(contentView == null){
            contentView = inflater.inflate(R.layout.x_common_local_deleteable_xlist_layout,container,false);
            emptyViewLayout = (EmptyViewLayout)contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout)contentView.findViewById(R.id.pb_loading);
            mAdapter = new MAdapter(XApp.getInstance().getApplicationContext());
            recyclerView = (RecyclerView) contentView.findViewById(R.id.recyle_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(XApp.getInstance().getApplicationContext()));
            recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(XApp.getInstance().getApplicationContext()));
            // Until the load finishes, the list shows a separate adapter instance over the still
            // empty mListData; the load callback swaps in mAdapter.
            recyclerView.setAdapter(new MAdapter(XApp.getInstance().getApplicationContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(XApp.getInstance().getApplicationContext(),1));
            recyclerView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);

        }else {
            // A reused view may still be attached to its previous parent, and a View can have only
            // one parent, so it is detached before being returned for re-adding.
            ViewGroup vg_parent = (ViewGroup)contentView.getParent();
            if(vg_parent != null){
                vg_parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        // The query is only scheduled while the host activity is alive; otherwise nothing loads
        // and the spinner stays visible.
        if(!(activity == null || activity.isFinishing())){
            activity.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    // A raw list, so BBTale rows can later go into the List<IReaded>. A failed
                    // query leaves it empty, which shows the empty view.
                    final List results = new ArrayList();
                    try {
                        final List<BBTale> listData = XApp.getInstance().getDBHelper().getFavTaleDao().queryForAll();
                        if(listData!=null){
                            results.addAll(listData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The activity is fetched again because the fragment may have been detached
                    // while the query ran.
                    final BaseAppCompatActivity activity1 = (BaseAppCompatActivity) getActivity();
                    if(!(activity1 == null || activity1.isFinishing())){
                        activity1.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setVisibility(View.VISIBLE);
                                mLoadingLayout.setVisibility(View.GONE);
                                // The list is replaced rather than appended to, so a repeated load
                                // does not duplicate rows.
                                mListData.clear();
                                mListData.addAll(results);
                                if(mListData.isEmpty()){
                                    emptyViewLayout.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }else {
                                    emptyViewLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                                try {
                                    Collections.sort(mListData, new Comparator<IReaded>() {
                                        @Override
                                        public int compare(IReaded lhs, IReaded rhs) {
                                            // Sorts newest read time first. With lhs at 100 and
                                            // rhs at 200, diff is 100, compare returns 1, and lhs
                                            // is placed after rhs.
                                            long diff =  rhs.getReadTime() - lhs.getReadTime();
                                            return diff>0?1:(diff<0?-1:0);
                                        }
                                    });
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // The real adapter is attached only here, after mListData holds
                                // the sorted rows.
                                recyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void handleMessage(XMessage msg) {
        if (msg.what == MessageManager.MSG_NEW_TALE_FAV_RECORD) {
            BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // msg.obj carries the tale id as a String; a null or empty id leaves the list
            // unchanged.
            String taleId = (String) msg.obj;
            if (!TextUtils.isEmpty(taleId)) {
                try {
                    // The database decides the action. If the tale is still stored and arg1 is 1,
                    // it is treated as newly favourited. In every other case, including a tale no
                    // longer in the table, it is dropped from the list.
                    List<BBTale> queryFavTale = XApp.getInstance().getDBHelper().getFavTaleDao().queryForEq("id", taleId);
                    BBTale oldFavTale = (queryFavTale==null || queryFavTale.isEmpty())?null:queryFavTale.get(0);
                    // remove then add(0) also covers a tale not yet in the list: the remove finds
                    // nothing and the tale is inserted at the top.
                    if(oldFavTale!=null && msg.arg1 == 1){
                        mListData.remove(oldFavTale); // 去调第一条冗余数据
                        mListData.add(0, oldFavTale); // 加入第一条
                    }else {
                        // A throwaway BBTale carrying only the id. Which list entry it removes
                        // depends on BBTale's equals; if none matches, the list is unchanged.
                        BBTale del = new BBTale();
                        del.id = taleId;
                        mListData.remove(del);
                    }
                    // A full refresh, since the change may be a move, an insert or a removal.
                    mAdapter.notifyDataSetChanged();
                    // the list or the empty view, as after the load and each delete
                    emptyViewLayout.setVisibility(mListData.isEmpty() ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(mListData.isEmpty() ? View.GONE : View.VISIBLE);
                } catch (SQLException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Row for XNovelReadRecord items, view type 0. A tap on the main area opens the novel detail
     * screen; the delete button removes the record from the list and the database.
     */
    private class NovelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtCategory;
        private TextView txtBrief;
        private FrescoImageView ivCover;
        /**
         * The item bound by the last setData. The click listeners read it when clicked, so a
         * recycled holder opens its current item.
         */
        private XNovelReadRecord mData;
        public NovelViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWNovelDetailActivity.Instance(XApp.getInstance().getApplicationContext(),mData));
                }
            });
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }
        public void setData(XNovelReadRecord data) {
            this.mData = data;
            XMViewUtil.setText(txtName,data.name);
            XMViewUtil.setText(txtAuthor,data.author);
            XMViewUtil.setText(txtCategory,data.category);
            XMViewUtil.setText(txtBrief,data.brief);
            XMViewUtil.setCoverData(ivCover,data.cover);
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the holder is being removed or before
            // layout reflects a change; such a click is ignored so that no other row is deleted.
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION){
                return;
            }
            // The cast relies on the holder class matching the item class, which getItemViewType
            // arranges.
            final XNovelReadRecord remove = (XNovelReadRecord)mListData.remove(position);
            if(remove!=null){
                XApp.getInstance().getDBHelper().deleteReadBookRecord(remove);
            }
            // Only this row is animated out instead of rebinding the whole list.
            mAdapter.notifyItemRemoved(position);
            if(mListData.isEmpty()){
                emptyViewLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }else {
                emptyViewLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks a row layout and holder from the class of each item and binds items from mListData by
     * position.
     */
    private class MAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        public MAdapter(Context context) {
            mContext = context;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // View types come from getItemViewType: 0 for a novel record, 1 for a tale. Any other
            // type leaves holder null.
            if(viewType == 0){
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_novel_history_item_layout, parent, false);
                holder = new NovelViewHolder(view);
            }else if(viewType == 1){
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_history_item_layout, parent, false);
                holder = new TaleViewHolder(view);
            }

            return holder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IReaded mData = null;
            try {
                // An out-of-range position is caught, leaving mData null and the row unbound.
                mData = mListData.get(position);
            }catch (Exception e){

            }
            if(mData!=null){
                if(holder instanceof TaleViewHolder){
                    ((TaleViewHolder)holder).setData((BBTale)mData);
                }else if(holder instanceof NovelViewHolder){
                    // Novel rows are forced visible on each bind, so a recycled row shows even if
                    // its view had been hidden.
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((NovelViewHolder)holder).setData((XNovelReadRecord)mData);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
        @Override
        public int getItemViewType(int position) {
            IReaded mData = null;
            try {
                // Returns -1 when the position is out of range or the item is neither class.
                mData = mListData.get(position);
            }catch (Exception e){

            }
            if(mData !=null){
                if(mData instanceof XNovelReadRecord){
                    return 0;
                }else if(mData instanceof BBTale){
                    return 1;
                }
            }
            return -1;
        }
    }

    /**
     * Row for BBTale items, view type 1. A tap on the main area opens the tale reader; the delete
     * button removes the favourite from the list and from the database.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        private TextView txtName ;
        private TextView txtAuthor;
        private TextView txtDate;
        private FrescoImageView ivCover;
        private BBTale mData;
        public TaleViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWWorksReadActivity.Instance(XApp.getInstance().getApplicationContext(),mData));
                }
            });
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtDate = (TextView) itemView.findViewById(R.id.txt_date);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        /**
         * Stores the tale for the click listener, then fills the cover (with a placeholder colour
         * until it loads), title, author and publish date.
         */
        public void setData(BBTale data) {
            this.mData = data;
            final String coverUrl = mData.coverUrl;
              XMViewUtil.setCoverData(ivCover,data.coverUrl, R.color.ft_pic_placeholde_color);
            XMViewUtil.setText(txtName,data.title);
            XMViewUtil.setText(txtAuthor,data.getAuthor());
            XMViewUtil.setText(txtDate,data.publishDate);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION){
                return;
            }
            // The tale leaves the list first, then deleteFavTale removes it from storage, so a
            // reload will not bring it back.
            final BBTale remove = (BBTale)mListData.remove(position);
            if(remove!=null){
                XApp.getInstance().getDBHelper().deleteFavTale(remove);
            }
            mAdapter.notifyItemRemoved(position);
            if(mListData.isEmpty()){
                emptyViewLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }else {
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
