/*
 * Builds a list screen for one content source: the first row is a grid of web sites, and each row
 * after it is a book category. Instance stores the source type in the fragment arguments, and
 * onCreateView rebuilds mListItems from CategoryTool each time it runs. The inflated view is
 * cached across calls and detached from its old parent before it is returned again. CommonAdapter
 * turns WebSiteInfo into type 2, bound by SiteViewHolder, and WMCategory into type 1, bound by
 * CategoryViewHolder. Tapping a category opens X_BookListActivity, and tapping some site types
 * opens a site activity.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.content.BookContentFetcherCollection;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.onedrop.reader.R;
import com.milevia.store.CategoryTool;
import com.milevia.store.WMCategory;
import com.milevia.store.WMSite;
import com.milevia.widget.FTGridView;
import com.milevia.widget.XMViewUtil;
import com.shuyu.frescoutil.FrescoHelper;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class WMCategoryFragment extends BaseFragment {
    /**
     * Cached in onCreate so CommonAdapter can build its inflater from it.
     */
    protected Context activity;
    private View contentView;
    /**
     * Holds mixed rows: one WebSiteInfo, then WMCategory entries; getItemViewType tells them apart
     * by class.
     */
    private LinkedList<Object> mListItems;
    RefreshRecyclerView refreshRecyclerView;
    private WMCategoryFragment.CommonAdapter mAdapter;

    public static WMCategoryFragment Instance(int srcType){
        WMCategoryFragment f = new WMCategoryFragment();
        Bundle bundle = new Bundle();
        // Saved in the arguments rather than a field, so the framework restores it when it
        // recreates the fragment.
        bundle.putInt("srcType", srcType);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Created here so the list already exists when onCreateView fills it.
        mListItems = new LinkedList<>();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its adapter are built only once; later calls reuse them.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);

            refreshRecyclerView = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mAdapter = new WMCategoryFragment.CommonAdapter();
            refreshRecyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.NONE)
                    .into(refreshRecyclerView, getContext());

        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                // A View can have only one parent, so the cached view is removed from its previous
                // container before it is returned again; otherwise adding it would throw
                // IllegalStateException.
                parent.removeView(contentView);
            }
        }

        int srcType = getArguments().getInt("srcType");
        // Cleared first so a reused view does not collect duplicate rows: position 0 is the site
        // grid and the categories follow in CategoryTool's order.
        mListItems.clear();
        mListItems.add(new WMCategoryFragment.WebSiteInfo(CategoryTool.getSiteInfo(srcType)));

        mListItems.addAll(CategoryTool.getCategoryId(srcType));
        mAdapter.notifyDataSetChanged();
        return contentView;
    }

    class WebSiteInfo{
        public List<WMSite> sites = new ArrayList<>();
        /**
         * Wraps the site list in its own type so the adapter can tell it apart from the category
         * rows; the given list must be non-null.
         */
        public WebSiteInfo(List<WMSite> sites){
            this.sites.addAll(sites);
        }
    }

    private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonAdapter() {
            inflater = LayoutInflater.from(WMCategoryFragment.this.activity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;

            // The numbers 1 and 2 must match the values getItemViewType returns.
            if (viewType == 1) {// 条目
                View v1 = inflater.inflate(R.layout.wm_category_item_layout,null);
                // Inflating with no parent drops the root's layout attributes, so full-width,
                // wrap-content params are set on the view by hand.
                v1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                holder = new WMCategoryFragment.CategoryViewHolder(v1);
            }
            else if (viewType == 2) {// 条目
                View v2 = inflater.inflate(R.layout.xw_category_data_layout,null);
                v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                holder = new WMCategoryFragment.SiteViewHolder(v2);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {

            Object mItem = mListItems.get(position);
            if (mItem instanceof WMCategory) {
                return 1;
            } else if ( mItem instanceof WMCategoryFragment.WebSiteInfo) {
                return 2;
            } else {
                return -1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Chooses the binding by holder class; the casts hold because each holder class is
            // created only for its own item type.
            if (holder instanceof WMCategoryFragment.CategoryViewHolder) {
                ((WMCategoryFragment.CategoryViewHolder) holder).setData((WMCategory) mListItems.get(position));
            } else if (holder instanceof WMCategoryFragment.SiteViewHolder) {
                ((WMCategoryFragment.SiteViewHolder) holder).setData((WMCategoryFragment.WebSiteInfo) mListItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private FrescoImageView ivCover;
        private TextView txtName;
        private WMCategory mData;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the source has no table name, "D1DBook" is used. mData comes from the
                    // last setData call.
                    String tableName = BookContentFetcherCollection.getTableName(mData.srcType);
                    if (TextUtils.isEmpty(tableName))
                        tableName = "D1DBook";
                    // Source 3 maps the category name to an id through Du1DuBookContentFetcher;
                    // every other source passes the name unchanged. Each list opens sorted by
                    // "rateUp".
                    if(mData.srcType==3){
                        startActivity(X_BookListActivity.Instance(
                                XApp.getInstance(),
                                tableName,
                                mData.title,
                                Du1DuBookContentFetcher.getCategoryId(mData.categoryName),
                                "rateUp",
                                null
                        ));
                    }
                    else if(mData.srcType == 19){
                        startActivity(X_BookListActivity.Instance(
                                XApp.getInstance(),
                                tableName,
                                mData.title,
                                mData.categoryName,
                                "rateUp",
                                null
                        ));
                    }
                    else {
                        startActivity(X_BookListActivity.Instance(
                                XApp.getInstance(),
                                tableName,
                                mData.title,
                                mData.categoryName,
                                "rateUp",
                                null
                        ));
                    }
                }
            });

            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(WMCategory data) {
            // Stored so the click listener, which is set once in the constructor, opens the
            // category bound most recently.
            mData = data;
            XMViewUtil.setText(txtName, data.title);
            FrescoHelper.loadFrescoImage(ivCover, "", mData.cover, false);
        }
    }

    private class SiteViewHolder extends RecyclerView.ViewHolder {
        private List<WMSite> mData = new ArrayList<>();
        private FTGridView gridView;

        public SiteViewHolder(View itemView) {
            super(itemView);
            gridView = (FTGridView) itemView.findViewById(R.id.ft_list);
        }

        public void setData(WMCategoryFragment.WebSiteInfo webSiteInfo) {
            // Refilled on every bind; the grid adapter and click listener below read this list by
            // position.
            mData.clear();
            mData.addAll(webSiteInfo.sites);
            GridViewHolder gridViewHolder = new GridViewHolder();
            gridView.setAdapter(gridViewHolder);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final WMSite site = mData.get(position);
                    // A null site counts as 0 and falls to default, doing nothing. Types 4 and 5
                    // both open the cool-site activity with the app's isFF flag, type 9 opens the
                    // JJ site activity, and any other type is ignored.
                    switch (site != null ? site.srcType : 0){
                        case 4:
                        case 5:
                            startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance(),
                                    XApp.getInstance().isFF));
                            break;
                        case 9:{
                            startActivity(X_JJWebSiteActivity.Instance(XApp.getInstance()));
                            break;
                        }
                        default:
                            break;
                    }

                }
            });
            gridViewHolder.notifyDataSetChanged();
        }

        private class GridViewHolder extends BaseAdapter {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public WMSite getItem(int position) {
                return mData.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when there is one and inflates a new cell only when
                // there is none.
                if (convertView == null) {
                    convertView = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.wm_website_item_layout, null);
                }
                TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
                txtTitle.setText(getItem(position).name);
                // The tile shows the site name on top of the drawable named by coverId, which
                // serves as its background.
                txtTitle.setBackgroundResource(getItem(position).coverId);
                return convertView;
            }
        }
    }
}
