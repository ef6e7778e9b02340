package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.utils.ACache;
import com.google.android.gms.ads.MobileAds;
import com.nex3z.flowlayout.FlowLayout;
import com.onedrop.reader.R;
import com.milevia.base.model.setting.ReadTheme;
import com.milevia.bean.BBTale;
import com.milevia.bean.BBTaleRecord;
import com.milevia.bean.BaseNode;
import com.milevia.bean.CommonNode;
import com.milevia.bean.CopyRightNode;
import com.milevia.bean.INodeableRead;
import com.milevia.bean.TagListNode;
import com.milevia.bean.TitleNode;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.shuyu.frescoutil.FrescoHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.mx.ad.XFBanner;
import org.mx.ad.XFInterAd;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class XWWorksReadActivity extends BaseAppCompatActivity {

    /**
     * Intent extra key: Instance writes the item under it and onCreate reads it back, so both must
     * use this same string.
     */
    private static final String READ_START_KEY = "ft_read_start_key";

    /**
     * Single child adapter of the DelegateAdapter. It is created in onCreate before setData runs,
     * because setData writes rows into it.
     */
    ReadContentAdapter contentAdapter = null;
    /**
     * Item being read. setData sets it, and may swap it for a cached BBTale.
     * ReadContentAdapter.setData checks its type before adding a title row, and menuAddBookHistory
     * saves it.
     */
    private INodeableRead mReadObject;
      Toolbar toolbar = null;

    /**
     * Taken from the app in onCreate. screenWidth sets the width of both kinds of image row.
     */
    int screenWidth, screenHeight;
    private View mRootView;
    private XFInterAd mInterstitialAd;
    private XFBanner mAdView;
    /**
     * Text color the row holders apply each time they bind. resetDrawStyle switches it between the
     * night theme color and black.
     */
    private int mCommonTextColor = Color.BLACK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window 控制
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            MobileAds.initialize(this, getResources().getString(R.string.ft_ad_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // requestWindowFeature above has to run before setContentView, because Android accepts
        // window feature requests only before content is added.
        setContentView(R.layout.xw_tale_read_act);
        // resetDrawStyle paints this root view's background, so it must be found before the first
        // onResume.
        mRootView = findViewById(R.id.drawer_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ft_hint_title_tale);
        setSupportActionBar(toolbar);
        // Any failure while enabling the up arrow is only logged, so the screen still opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The toolbar arrow saves history just like the back key does, but it finishes directly
        // and does not show the interstitial.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuAddBookHistory();
                finish();
            }
        });
        screenWidth = XApp.getInstance().getScreenWidth();
        screenHeight = XApp.getInstance().getScreenHeight();
        StatusBarCompat.compat(this);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.main_view);
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // One pool for all rows. Text rows (type 0) keep up to 40 spare views and image rows (type
        // 1) up to 4. Every other type keeps RecyclerView's default limit.
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        recyclerView.setRecycledViewPool(viewPool);
        viewPool.setMaxRecycledViews(0, 40);
        viewPool.setMaxRecycledViews(1, 4);

        List<DelegateAdapter.Adapter> adapters = new LinkedList<>();
        // With the flag set to true, vlayout keeps the child adapter's view types as they are, so
        // the pool limits above line up directly with node types 0 and 1.
        final DelegateAdapter delegateAdapter = new DelegateAdapter(layoutManager, true);
        contentAdapter = new ReadContentAdapter(this, new LinearLayoutHelper());
        adapters.add(contentAdapter);
        delegateAdapter.setAdapters(adapters);
        recyclerView.setAdapter(delegateAdapter);

        // initAdmobAD hides or shows this container, so it must be looked up before that call.
        vAdRoot = findViewById(R.id.ad_container);

        initAdmobAD();

        // Sets the adapter list and the RecyclerView adapter again, then asks for a new layout.
        // setData posts this after it replaces the rows, instead of calling a notify method.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                List<DelegateAdapter.Adapter> adapters = new LinkedList<>();
                adapters.add(contentAdapter);
                delegateAdapter.setAdapters(adapters);
                recyclerView.setAdapter(delegateAdapter);
                recyclerView.requestLayout();
            }
        };

        // If the extra is missing this is null, and setData answers null by finishing the
        // activity.
        final INodeableRead object = (INodeableRead) getIntent().getSerializableExtra(READ_START_KEY);
        // Runs only after contentAdapter and refreshRunnable exist, because setData writes rows
        // into the first and posts the second.
        setData(object);

        // Only tales and tale records get the favorite button. Any other item type has it hidden
        // below.
        if (object instanceof BBTale || object instanceof BBTaleRecord) {
            View vStore = findViewById(R.id.btnRight);
            vStore.setVisibility(View.VISIBLE);
            vStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state flips first, so the new state picks the branch: selected
                    // adds a favorite and unselected removes it. Every branch posts
                    // MSG_NEW_TALE_FAV_RECORD with obj set to the id, and arg1 is 1 for added or 0
                    // for removed.
                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        if (object instanceof BBTaleRecord) {
                            // A record is turned into a BBTale through createFromRecord before it
                            // is stored as a favorite.
                            XApp.getInstance().getDBHelper().addFavTale(BBTale.createFromRecord((BBTaleRecord) object));
                            XMessage m = XMessage.obtain();
                            m.what = MessageManager.MSG_NEW_TALE_FAV_RECORD;
                            m.obj = ((BBTaleRecord)object).id;
                            m.arg1 = 1;
                            HermesEventBus.getDefault().post(m);
                        } else {
                            XApp.getInstance().getDBHelper().addFavTale((BBTale) object);
                            XMessage m = XMessage.obtain();
                            m.what = MessageManager.MSG_NEW_TALE_FAV_RECORD;
                            m.obj = ((BBTale) object).id;
                            m.arg1 = 1;
                            HermesEventBus.getDefault().post(m);
                        }
                        ToastUtil.showToast(getResources().getString(R.string.xw_hint_title_add_fav_success));
                    } else {
                        // When removing a record, the event is posted before the database delete.
                        // For a tale it is posted after the delete.
                        if (object instanceof BBTaleRecord) {
                            XMessage m = XMessage.obtain();
                            m.obj = object;
                            m.what = MessageManager.MSG_NEW_TALE_FAV_RECORD;
                            m.arg1 = 0;
                            m.obj = ((BBTaleRecord) object).id;
                            HermesEventBus.getDefault().post(m);
                            XApp.getInstance().getDBHelper().deleteFavTale(BBTale.createFromRecord((BBTaleRecord) object));
                        } else {
                            XApp.getInstance().getDBHelper().deleteFavTale((BBTale) object);
                            XMessage m = XMessage.obtain();
                            m.what = MessageManager.MSG_NEW_TALE_FAV_RECORD;
                            m.arg1 = 0;
                            m.obj = ((BBTale) object).id;
                            HermesEventBus.getDefault().post(m);
                        }
                        ToastUtil.showToast(getResources().getString(R.string.xw_hint_title_remove_fav_success));
                    }
                }
            });
            // The starting selected state comes from hasFavTale(id), so the first click goes the
            // right way for an item that is already a favorite.
            boolean isStored;
            final String id;
            if (object instanceof BBTale) {
                id = ((BBTale) object).id;
            } else {
                id = ((BBTaleRecord) object).id;
            }
            isStored = XApp.getInstance().getDBHelper().hasFavTale(id);
            vStore.setSelected(isStored);
        } else {
            findViewById(R.id.btnRight).setVisibility(View.GONE);
        }
    }

    /**
     * Built in onCreate and posted by setData with a delay after each replacement of the rows.
     */
    Runnable refreshRunnable;

    /**
     * Flattens the item into a list of BaseNode rows. Each node's type field is its view type, and
     * that picks which holder is created and bound.
     */
    class ReadContentAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {

        private Context mContext;
        private List<BaseNode> mDataList = new ArrayList<>();
        private LayoutHelper mLayoutHelper;

        public ReadContentAdapter(Context context, LayoutHelper layoutHelper) {
            mContext = context;
            mLayoutHelper = layoutHelper;
        }

        public void setData(final String title, final String outher, final String publishDate, final String copyRight, final List<BaseNode> node, List<String> tagList) {
            mDataList.clear();
            // Reads the outer mReadObject, so the activity's setData must assign it before calling
            // this.
            if (mReadObject instanceof BBTale || mReadObject instanceof BBTaleRecord) {
                if (!TextUtils.isEmpty(title)) {
                    TitleNode titleNode = new TitleNode(title, outher, publishDate);
                    mDataList.add(titleNode);
                }
            }
            mDataList.addAll(node);
            CopyRightNode copyRightNode = new CopyRightNode(copyRight);
            mDataList.add(copyRightNode);
            TagListNode tagListNode = new TagListNode(tagList);
            mDataList.add(tagListNode);
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return mLayoutHelper;
        }

        /**
         * 在这个函数里创建每个ViewHolder
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_image_node_item_layout, parent, false);
                holder = new ReadItemImageNodeViewHolder(view);
            } else if (viewType == 2) {
                view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_title_node_item_layout, parent, false);
                holder = new ReadItemTitleNodeViewHolder(view);
            } else if (viewType == 3) {
                view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_copyright_node_item_layout, parent, false);
                holder = new ReadItemCopyRightViewHolder(view);
            } else if (viewType == 0 || viewType == -1) {
                view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_text_node_item_layout, parent, false);
                holder = new ReadItemTextNodeViewHolder(view);
            } else if (viewType == 4) {
                view = LayoutInflater.from(mContext).inflate(R.layout.xw_common_list_header_act, parent, false);
                holder = new ReadItemTagListViewHolder(view);
            } else if (viewType == 5) {
                view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_scale_image_node_item_layout, parent, false);
                holder = new LargeReadItemImageNodeViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A failed lookup is caught and leaves node null. A text holder in that case is made
            // INVISIBLE, so it keeps its space but shows nothing.
            BaseNode node = null;
            try {
                node = mDataList.get(position);
            } catch (Exception e) {
            }
            if (node != null) {
                // Each cast depends on the node's type having picked this holder in
                // onCreateViewHolder. Image holders never change visibility, because they are
                // never hidden.
                if (holder instanceof ReadItemImageNodeViewHolder) {
                    ((ReadItemImageNodeViewHolder) holder).setData((CommonNode) node);
                } else if (holder instanceof ReadItemTextNodeViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((ReadItemTextNodeViewHolder) holder).setData((CommonNode) node);
                } else if (holder instanceof ReadItemTitleNodeViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);

                    ((ReadItemTitleNodeViewHolder) holder).setData((TitleNode) node);
                } else if (holder instanceof ReadItemCopyRightViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((ReadItemCopyRightViewHolder) holder).setData((CopyRightNode) node);
                } else if (holder instanceof ReadItemTagListViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((ReadItemTagListViewHolder) holder).setData((TagListNode) node);
                } else if (holder instanceof LargeReadItemImageNodeViewHolder) {
                    ((LargeReadItemImageNodeViewHolder) holder).setData((CommonNode) node);
                }
            } else {
                if (holder instanceof ReadItemTextNodeViewHolder) {
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * vlayout's offset variant of binding. It only brings a text row back to visible or hides
         * it when its node is missing, and leaves every other holder untouched.
         */
        @Override
        protected void onBindViewHolderWithOffset(RecyclerView.ViewHolder holder, int position, int offsetTotal) {
            BaseNode node = null;
            try {
                node = mDataList.get(position);
            } catch (Exception e) {
            }
            if (node != null) {
                if (holder instanceof ReadItemImageNodeViewHolder) {
                } else if (holder instanceof LargeReadItemImageNodeViewHolder) {
                } else if (holder instanceof ReadItemTextNodeViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder instanceof ReadItemTextNodeViewHolder) {
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns -1 for positions outside the list, and onCreateViewHolder maps -1 to a text
            // holder.
            BaseNode node = null;
            try {
                node = mDataList.get(position);
            } catch (Exception e) {
            }
            return (node != null) ? node.type : -1;
        }

        class ReadItemImageNodeViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView imageView;

            public ReadItemImageNodeViewHolder(View itemView) {
                super(itemView);
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.iv_content);
            }

            public void setData(final CommonNode node) {
                   // Sets the plain URI first, then loadImage swaps in a controller with resizing
                   // and a listener that resizes the view.
                   imageView.setImageURI(node.uri);
                loadImage(imageView, node.uri, screenWidth);
            }
        }

        /**
         * Zoomable view for large images. It can zoom from 1x up to 10 * 0.8 = 8x.
         */
        class LargeReadItemImageNodeViewHolder extends RecyclerView.ViewHolder {
            SubsamplingScaleImageView scaleImageView;

            public LargeReadItemImageNodeViewHolder(View itemView) {
                super(itemView);
                scaleImageView = (SubsamplingScaleImageView) itemView.findViewById(R.id.iv_content);
                scaleImageView.setMinimumScaleType(3);
                scaleImageView.setMinScale(1.f);
                scaleImageView.setMaxScale(10.0f * 0.8f);

            }

            /**
             * Fits the image to the screen width minus 40 px, with the scale capped at 4. For
             * example, with screenWidth 1080 and w 520, scale = 1040/520 = 2.0 and the width
             * becomes 1040. With w 200, 5.2 is capped to 4, giving width 800. If w is 0 or less,
             * the params stay as they are, and a computed height of 0 or less falls back to
             * WRAP_CONTENT.
             */
            public void setData(final CommonNode node) {
                SubsamplingScaleImageView imageView = scaleImageView;
                ViewGroup.LayoutParams layoutParams =   scaleImageView.getLayoutParams();
                if (layoutParams != null) {
                    if (node.w > 0) {
                        float scale = (screenWidth - 20 * 2) / (float) node.w;
                        if (scale > 4.0f) {
                            scale = 4.0f;
                        }
                        layoutParams.width = (int) (node.w * scale);
                        layoutParams.height = (int) (node.h * scale);
                        if (layoutParams.height <= 0) {
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }
                }
                // The params are set back on the view so the new size takes effect before the
                // image loads.
                imageView.setLayoutParams(layoutParams);
                FrescoHelper.loadBigImage(XWWorksReadActivity.this, imageView, node.uri, R.drawable.xw_tale_default_pic);

            }
        }

        /**
         * Sizes a drawee row from the decoded image once it arrives. The target width is 0.75 *
         * screenWidth and the scale is capped at 3. With screenWidth 1080 the target is 810: a
         * 1620x900 image gives scale 0.5 and becomes 810x450, while a 100x100 image gives 8.1,
         * capped to 3, and becomes 300x300. layoutParams is captured once, when this method is
         * called.
         */
        void loadImage(final SimpleDraweeView simpleDraweeView, String imageUrl, final int screenWidth) {
            final ViewGroup.LayoutParams layoutParams = simpleDraweeView.getLayoutParams();
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    // Without image info the view keeps its current size.
                    if (imageInfo == null) {
                        return;
                    }
                    int h, w;
                    h = imageInfo.getHeight();
                    w = imageInfo.getWidth();

                    float targetWidth = screenWidth * 0.75f;
                    // If w is 0, the float division gives Infinity, which the cap turns into 3, so
                    // the width comes out as 0.
                    float scale = targetWidth / w;
                    if (scale > 3.0f) {
                        scale = 3.0f;
                    }

                    if (layoutParams != null) {
                        layoutParams.width = (int) (w * scale);
                        layoutParams.height = (int) (h * scale);
                    }
                    simpleDraweeView.setLayoutParams(layoutParams);
                    //根据宽高比例调整图片高度
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                    Log.d("TAG", "Intermediate image received");
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    //do nothing
                }
            };
            // ResizeOptions asks Fresco to decode a smaller bitmap. The view's own size is set
            // only in onFinalImageSet above.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                    .setResizeOptions(new ResizeOptions(((int) (screenWidth * 0.75f)), 60))
                    .build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(simpleDraweeView.getController());
            DraweeController controller = builder.setControllerListener(listener)
                    .setUri(Uri.parse(imageUrl))
                    .build();
            simpleDraweeView.setController(controller);

        }

        /**
         * The row's itemView is itself the TextView. For text nodes, node.uri holds the text to
         * show.
         */
        class ReadItemTextNodeViewHolder extends RecyclerView.ViewHolder {
            public void hide() {
                itemView.setVisibility(View.GONE);
            }


            public void reset() {
                itemView.setVisibility(View.VISIBLE);
            }

            public void setData(final CommonNode node) {
                TextView textView = (TextView) itemView;
                textView.setTextColor(mCommonTextColor);
                XMViewUtil.setText(textView, node.uri);
            }

            public ReadItemTextNodeViewHolder(View itemView) {
                super(itemView);
            }
        }

        class ReadItemTitleNodeViewHolder extends RecyclerView.ViewHolder {


            TextView titleText, authorText, publishDateText;
            /**
             * The click listener reads this field, not the bound parameter, so a recycled holder
             * opens the author of its current node.
             */
            TitleNode titleNode;    //点击使用

            public ReadItemTitleNodeViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.txt_content);
                authorText = (TextView) itemView.findViewById(R.id.txt_author);
                publishDateText = (TextView) itemView.findViewById(R.id.txt_publish_date);
                // The color is applied here when the holder is built and again in setData, so a
                // rebind picks up a changed mCommonTextColor.
                titleText.setTextColor(mCommonTextColor);
            }

            public void hide() {
                itemView.setVisibility(View.GONE);
            }


            public void reset() {
                itemView.setVisibility(View.VISIBLE);
            }

            public void setData(final TitleNode node) {
                titleNode = node;
                XMViewUtil.setText(titleText, node.title);
                // The author line shows only when an author is present. Clicking it opens that
                // author's tale list and closes this screen.
                if (!TextUtils.isEmpty(node.author)) {
                    authorText.setVisibility(View.VISIBLE);

                    XMViewUtil.setText(authorText, node.author);
                    authorText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = X_AuthorTaleListActivity.Instance(getApplicationContext(), titleNode.author);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    authorText.setVisibility(View.GONE);
                }

                // The date line hides when the date is empty, so no blank gap is left.
                if (!TextUtils.isEmpty(node.publishDate) ) {
                    publishDateText.setVisibility(View.VISIBLE);
                    XMViewUtil.setText(publishDateText, node.publishDate);
                } else {
                    publishDateText.setVisibility(View.GONE);
                }
                // Only the title and the date are recolored here, so the author keeps its layout
                // color.
                titleText.setTextColor(mCommonTextColor);
                publishDateText.setTextColor(mCommonTextColor);
            }
        }

        /**
         * The itemView is a FlowLayout of tag chips. A click closes this screen and opens a search
         * for the chip's tag text.
         */
        class ReadItemTagListViewHolder extends RecyclerView.ViewHolder {
            public void setData(final TagListNode node) {
                // Old chips are removed first, because a recycled holder would otherwise add new
                // chips on top of the previous item's chips.
                tagLayout.removeAllViews();
                View.OnClickListener tagClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        String key = v.getTag().toString();
                        Intent intent = X_SearchResultListActivity.InstanceForTaleByCommonKey(getApplicationContext(), key);
                        startActivity(intent);
                    }
                };
                List<String> tagList = node.tagList;
                // duplicate tags are shown once
                final Set<String> tagSet = new HashSet<>(tagList);
                Iterator<String> iterator = tagSet.iterator();
                while (iterator.hasNext()) {
                    final String tagStr = iterator.next();
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Inflated with no parent. The WRAP_CONTENT params are then supplied through
                    // addView.
                    TextView tagView = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.xw_tag_view_item, null);
                    tagView.setTag(tagStr);
                    XMViewUtil.setText(tagView, tagStr);
                    tagView.setOnClickListener(tagClickListener);
                    tagLayout.addView(tagView, layoutParams);
                }
            }

            FlowLayout tagLayout;


            public ReadItemTagListViewHolder(View itemView) {
                super(itemView);
                tagLayout = (FlowLayout) itemView;
            }
        }

        class ReadItemCopyRightViewHolder extends RecyclerView.ViewHolder {
            TextView contentText;

            public void hide() {
                itemView.setVisibility(View.GONE);
            }


            public void reset() {
                itemView.setVisibility(View.VISIBLE);
            }

            public void setData(final CopyRightNode node) {
                TextView textView = contentText;
                XMViewUtil.setText(textView, node.copyRight);
                textView.setTextColor(mCommonTextColor);
            }

            public ReadItemCopyRightViewHolder(View itemView) {
                super(itemView);
                contentText = (TextView) itemView.findViewById(R.id.txt_content);
            }
        }
    }


    /**
     * In night mode, uses the NIGHT read theme's background and text color. Otherwise it uses
     * white and black. Only rows bound after this call pick up the new text color.
     */
    private void resetDrawStyle() {
        boolean isNightMode = XApp.getInstance().isNightMode();
        ReadTheme theme = ReadTheme.getReadTheme(ReadThemeName.NIGHT);
        if (isNightMode) {
            mRootView.setBackgroundColor(theme.bgColor);
            mCommonTextColor = theme.textFontColor;
        } else {
            mRootView.setBackgroundColor(Color.WHITE);
            mCommonTextColor = Color.BLACK;
        }
    }

    /**
     * For a tale or tale record, the rows come from the item's own content, then from the "tale_"
     * cache, and finally from a Bmob query by id. A null or non-INodeableRead argument finishes
     * the activity. Any other INodeableRead type is stored, but no rows are added.
     */
    private void setData(Object object) {
        if (object != null && object instanceof INodeableRead) {
            mReadObject = (INodeableRead) object;
            List<BaseNode> content = new ArrayList<>();
            List<CommonNode> contentNode = mReadObject.getContent();
            String contentId;
            if (mReadObject instanceof BBTale || mReadObject instanceof BBTaleRecord) {
                if (mReadObject instanceof BBTale) {
                    contentId = ((BBTale) mReadObject).id;
                } else {
                    contentId = ((BBTaleRecord) mReadObject).id;
                }
                final String taleId = contentId;
                // The cache is read only when the item arrived without content. A cast or cache
                // error is logged and leaves mReadObject unchanged.
                if (contentNode == null || contentNode.isEmpty()) {
                    try {
                        BBTale cachedTale = (BBTale) ACache.get(XApp.getInstance()).getAsObject("tale_" + contentId);
                        if (cachedTale != null) {
                            mReadObject = cachedTale;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Content is read again because mReadObject may now be the cached tale.
                contentNode = (mReadObject != null) ? mReadObject.getContent() : null;
                if (contentNode != null && !contentNode.isEmpty()) {
                    content.addAll(contentNode);
                    try {
                        // A tale with content is written back under the same key, so the next
                        // open of this id can skip the network query.
                        if (mReadObject instanceof BBTale) {
                            ACache.get(XApp.getInstance()).put("tale_" + contentId, mReadObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    contentAdapter.setData(mReadObject.getTitle(), mReadObject.getAuthor(), mReadObject.getPublishDate(), getCopyRight(), content, mReadObject.getTagList());
                    // The redraw is posted 200 ms later on the main looper, not run now.
                    new Handler(Looper.getMainLooper()).postDelayed(refreshRunnable, 200);

                } else {
                    // Query path: a loading indicator shows while Bmob looks up a BBTale whose
                    // "id" equals the item's id.
                    BmobQuery<BBTale> bmobQuery = new BmobQuery<>();
                    showLoading();
                    if (mReadObject instanceof BBTale) {
                        bmobQuery.addWhereEqualTo("id", ((BBTale) mReadObject).id);
                    } else if (mReadObject instanceof BBTaleRecord) {
                        bmobQuery.addWhereEqualTo("id", ((BBTaleRecord) mReadObject).id);
                    }
                    bmobQuery.findObjects(new FindListener<BBTale>() {

                        @Override
                        public void done(List<BBTale> object, BmobException e) {
                            // Loading is dismissed before any check. Only the returned list is
                            // checked, not the exception. A null or empty list, or a first tale
                            // that is null or fails loaded(), shows a toast and finishes.
                            dismissLoading();
                            if (object == null || object.isEmpty()) {
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_tale_content_err));
                                finish();
                                return;
                            }
                            final BBTale taleObject = object.get(0);
                            if (taleObject == null || !taleObject.loaded()) {
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_tale_content_err));
                                finish();
                                return;
                            }
                            // The rows are set on the UI thread because they feed the RecyclerView
                            // adapter.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rows come from the fetched tale, which is what the cache
                                    // keeps, while title, author, date and tags are still read
                                    // from mReadObject.
                                    List<CommonNode> node = taleObject.getContent();
                                    List<BaseNode> content = new ArrayList<>();
                                    content.addAll(node);
                                    try {
                                        // The fetched tale is cached under "tale_" plus the id, so
                                        // a later open without content finds it in the cache
                                        // branch above.
                                        ACache.get(XApp.getInstance()).put("tale_" + taleId, taleObject);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    contentAdapter.setData(mReadObject.getTitle(), mReadObject.getAuthor(), mReadObject.getPublishDate(), getCopyRight(), content, mReadObject.getTagList());
                                    // This path waits 400 ms before the redraw, while the
                                    // content-present path waits 200 ms.
                                    new Handler(Looper.getMainLooper()).postDelayed(refreshRunnable, 400);
                                }
                            });
                        }
                    });
                }
            }
        } else {
            // Nothing can be shown without a readable item, so the screen closes.
            finish();
        }
    }

    private String getCopyRight() {
        return getResources().getString(R.string.xw_copyright);
    }

    /**
     * The banner resumes before super, and the style is reset on every resume, including the first
     * one after onCreate.
     */
    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.onResume();
        }
        super.onResume();
        resetDrawStyle();
    }

    /**
     * Banner lifecycle calls are forwarded only when initAdmobAD found the banner, which happens
     * only when it is enabled.
     */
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

    @Override
    protected boolean isNightModeAllowed() {
        return true;
    }

    /**
     * History is saved first, then the interstitial is asked to show, and then super handles the
     * back press.
     */
    @Override
    public void onBackPressed() {

        menuAddBookHistory();
        if (mInterstitialAd != null) {
            mInterstitialAd.doShoawAd();
        }
        super.onBackPressed();
    }

    /**
     * Saves a BBTaleRecord stamped with the current time to the history table. It also stamps a
     * BBTale copy with readTime and writes that copy to the favorites table only if its id is
     * already there, so this never creates a favorite. It then posts MSG_NEW_TALE_RECORD with the
     * id. Nothing is posted for other item types. It returns true every time.
     */
    public boolean menuAddBookHistory() {
        final XMessage message = XMessage.obtain();
        message.what = MessageManager.MSG_NEW_TALE_RECORD;
        if (mReadObject != null) {
            BBTale taleObject = null;
            if (mReadObject instanceof BBTaleRecord) {
                BBTaleRecord record = (BBTaleRecord) mReadObject;
                record.readTime = System.currentTimeMillis();
                XApp.getInstance().getDBHelper().addTaleHistory(record);
                taleObject = BBTale.createFromRecord((BBTaleRecord) mReadObject);
                taleObject.readTime = System.currentTimeMillis();
                message.obj = ((BBTaleRecord) mReadObject).id;
            } else if (mReadObject instanceof BBTale) {
                // For a BBTale, readTime is written on mReadObject itself, and a new record copied
                // from it goes to history.
                taleObject = (BBTale) mReadObject;
                taleObject.readTime = System.currentTimeMillis();
                BBTale tale = (BBTale) mReadObject;
                BBTaleRecord record = new BBTaleRecord();
                record.copyFrom(tale);
                record.readTime = System.currentTimeMillis();
                XApp.getInstance().getDBHelper().addTaleHistory(record);
                message.obj = ((BBTale) mReadObject).id;
            }
            if (taleObject != null) {
                try {
                    // A SQLException is only logged, and the history event below is still posted.
                    if (XApp.getInstance().getDBHelper().getFavTaleDao().idExists(taleObject.id)) {
                        XApp.getInstance().getDBHelper().getFavTaleDao().createOrUpdate(taleObject);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                HermesEventBus.getDefault().post(message);
            }
        }
        return true;
    }

    /**
     * The item must also implement Serializable, or this cast throws. The flags start the screen
     * in a new task and clear any activities above an existing copy of it. Each call also resets
     * the app's read ad helper.
     */
    public static Intent Instance(Context context, INodeableRead taleObject) {
        Intent intent = new Intent(context, XWWorksReadActivity.class);
        intent.putExtra(READ_START_KEY, (Serializable) taleObject);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        XApp.getInstance().getReadAdHelper().reset();
        return intent;
    }

    private View vAdRoot;

    private boolean bShowBannerAD;

    /**
     * The banner view is looked up only when the config enables it, so mAdView stays null
     * otherwise and the lifecycle methods skip it. The interstitial is created only when its own
     * config flag is set, and onBackPressed checks it for null.
     */
    private void initAdmobAD() {
        bShowBannerAD =   XApp.getInstance().getAppConfig().isShowReadBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = (XFBanner) findViewById(R.id.adView);
        }
        boolean isShowInterAd =   XApp.getInstance().getAppConfig().isShowTaleInterAd();

        if (isShowInterAd) {
            mInterstitialAd = new XFInterAd(XWWorksReadActivity.this);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                 HashMap event = new HashMap();
                event.put("evt_read_ad_banner_flag", bShowBannerAD + "");
                 }
        }, 200);
    }
}
