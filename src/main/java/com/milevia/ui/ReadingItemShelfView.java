/*
 * Shows one bookshelf tile: a cover image, the book name, a status badge and an optional
 * download-progress line. setViewWidthWeight sizes the cover from the cached screen width and the
 * tile's position in the grid. setData stores the book and calls review, which sets the name and
 * then hands off to doForShelfBook for the badge, cover and download text. The stored book is
 * cleared on detach, so setData must run again before review is called.
 */
package com.milevia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.api.bb.XWorkFavBook;
import com.onedrop.reader.R;
import com.milevia.api.beans.IBasicReadings;
import com.milevia.widget.XMViewUtil;
import com.shuyu.frescoutil.FrescoHelper;

import lib.lhh.fiv.library.FrescoImageView;

public class ReadingItemShelfView extends FrameLayout {

    /**
     * Book currently bound to this tile; set by setData, read by review and getShelfItem, and set
     * to null in onDetachedFromWindow.
     */
    private XWorkFavBook mItem;
    private TextView mNameView;
    private FrescoImageView mCoverView;
    private FrescoImageView ivBookWriteStatusTip;
    private View mCoverLayout;
    /**
     * Screen width read once in init; all sizing in setViewWidthWeight is derived from it.
     */
    private int mScreenWidth;
    private TextView downloadTipView;

    public ReadingItemShelfView(Context context) {
        this(context, null);
    }

    public ReadingItemShelfView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadingItemShelfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.mScreenWidth = XApp.getInstance().getScreenWidth();
        // Inflates the layout into this view itself, so the findViewById calls below search the
        // inflated children.
        LayoutInflater.from(XApp.getInstance()).inflate(R.layout.ft_frame_shelf_reads_item_layout, this);

        mCoverLayout = findViewById(R.id.wgt_bookshelf_item_cover_layout);
        mCoverView = (FrescoImageView) findViewById(R.id.wgt_bookshelf_item_cover_view);
        ivBookWriteStatusTip = (FrescoImageView) findViewById(R.id.iv_book_status);
        downloadTipView = (TextView) findViewById(R.id.wgt_download_tip);
        mNameView = (TextView) findViewById(R.id.wgt_bookshelf_item_name_view);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.mItem = null;
    }

    /**
     * Sets the cover's width and margins for a tile at a given grid position. Edge columns get
     * 2.5% of screen width on their outer side, and 20 px everywhere else.
     */
    public void setViewWidthWeight(int position, int columns) {
        int marLeft = 20;
        int marRight = 20;
        // With columns == 1 every position takes this branch, so only the left margin is widened;
        // the else-if can match only when columns > 1.
        if (position % columns == 0) {
            marLeft = (int) (mScreenWidth * 0.025);
        } else if (position % columns == (columns - 1)) {
            marRight = (int) (mScreenWidth * 0.025);
        }
        int spaceFull = (mScreenWidth * 2);
        int spaceBetween = (columns - 1) * 20;
        // Width is what is left after the gaps, split per column; spaceFull * 0.025 is 5% of
        // screen width, the two outer margins. Example: width 1080, 3 columns gives (1080 - 40 -
        // 54) / 3 = 328, with outer margins of 27.
        int coverW = (int) ((mScreenWidth - spaceBetween - (spaceFull * 0.025)) / columns);
        int coverH = (int) (coverW * 1.33f);// 图片的宽高比3:4
        FrameLayout.LayoutParams coverLayoutParam = (FrameLayout.LayoutParams) mCoverLayout.getLayoutParams();
        if (coverLayoutParam == null) {
            coverLayoutParam = new LayoutParams(coverW, coverH);
        }
        coverLayoutParam.width = (coverW);
        coverLayoutParam.height = (-2);
        coverLayoutParam.topMargin = (20);
        coverLayoutParam.leftMargin = (marLeft);
        coverLayoutParam.rightMargin = (marRight);
        mCoverLayout.setLayoutParams(coverLayoutParam);
    }


    /**
     * Binds a book and redraws at once; state may be null, which hides the download line.
     */
    public void setData(XWorkFavBook item, ReadingAdapter.State state) {
        this.mItem = item;
        this.review(state);
    }

    private void loadBookCover() {
        XMViewUtil.setCoverData(mCoverView, mItem.getCover());
    }


    private void doForShelfBook(ReadingAdapter.State state) {
        XWorkFavBook readBook = this.mItem;
        int imageId = 0;
        // Badge choice: finished books get one badge; unfinished books get another badge when the
        // new-chapter count is 0, and a third otherwise.
        if (readBook.isFinished) {
            //完本
            imageId = R.drawable.ft_read_book_status_wanben;
        } else {
            if (readBook.getNewChapterCnt() == 0) {
                //连载
                imageId = R.drawable.ft_read_book_status_lianzai;
            } else {//更新了
                imageId = R.drawable.ft_read_book_status_gengxin;
            }
        }
        FrescoHelper.loadFrescoImage(ivBookWriteStatusTip, "", imageId, false);
        loadBookCover();
        // A non-null state means a download is tracked for this book, so the progress line is
        // shown.
        if (state != null) {
            downloadTipView.setVisibility(View.VISIBLE);
            int total = state.pageOffset;
            // pageOffset is the chapter total. A value below 1 makes the total 100 and resets
            // pageIndex to 0 on the shared state, so the waiting text shows. Example: offset 50,
            // index 12 shows 12/50; offset 0 shows the waiting text.
            if (total < 1) {
                total = 100;
                state.pageIndex = 0;
            }
            if (state.pageIndex > 0) {
                XMViewUtil.setText(downloadTipView, "下载：" + state.pageIndex + "/" + total + "章");
            } else {
                XMViewUtil.setText(downloadTipView, "等待下载..");
            }
        } else {
            downloadTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the name and then the badge, cover and download line from mItem; needs setData first,
     * since mItem is dereferenced directly.
     */
    public void review(ReadingAdapter.State p) {
        String bookName = this.mItem.getName();
        XMViewUtil.setText(this.mNameView, bookName);
        IBasicReadings x = this.mItem;
        // Passes whenever mItem is non-null, because the field is declared as XWorkFavBook.
        if (x instanceof XWorkFavBook) {
            this.doForShelfBook(p);
        }

    }

    /**
     * Returns null after the view has been detached, until setData is called again.
     */
    public IBasicReadings getShelfItem() {
        return this.mItem;
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
