/*
 * Draws one chapter of a book onto a SurfaceView and turns touches and hardware keys into page and
 * chapter navigation. Opening a chapter runs on a worker thread that builds a BookParser and a
 * BookBodyView, and then initSetting picks the FlipPage animator for the configured flip type. A
 * gesture runs onDown, onScroll and onUp, where flipPage(x, y) chooses a direction and
 * createFlipPageBitmap copies the current page into currentBitmap, moves bookBodyView and renders
 * the result into nextBitmap for the animator. When no page exists in that direction, flipChapter
 * hands control to the activity. Bookmarks of the open chapter are loaded from the DAO and drawn
 * as an icon, and a chapter-start tip page, flagged by bDrawChapterStartTip, sits before the first
 * page of text.
 */
package com.milevia.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.api.bb.BaseBook;
import com.api.content.BookContentFetcherCollection;
import com.api.utils.ContentUtils;
import com.api.utils.FileHelper;
import com.onedrop.reader.R;
import com.milevia.base.FlipPageCollection.AutoReadFlipPage;
import com.milevia.base.FlipPageCollection.CurlFlipPage;
import com.milevia.base.FlipPageCollection.FlipPage;
import com.milevia.base.FlipPageCollection.FlipPageCallBack;
import com.milevia.base.FlipPageCollection.HorizontalFlipPage;
import com.milevia.base.FlipPageCollection.NoneFlipPage;
import com.milevia.base.FlipPageCollection.OverlapFlipPage;
import com.milevia.base.FlipPageCollection.VerticalFlipPage;
import com.milevia.base.Tools;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.base.parser.BookParser;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as its own SurfaceHolder callback, so every surface creation or size change
 * leads to a full repaint. All rendering goes through repaint, which may run on the UI thread, on
 * the chapter-loading thread or on the bookmark animation threads.
 */
public class BookView extends SurfaceView implements SurfaceHolder.Callback, Serializable {
    private SettingInfoV1 settingInfo = new SettingInfoV1();
    /**
     * Set to the newest instance in init and cleared in close, so it refers to at most one view at
     * a time.
     */
    public static BookView bookView;
    public static GradientDrawable edgeLRShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x55000000, 0x00000000});
    /**
     * Drawn as a 15 px strip down the left edge by drawBodyBackground; being static, its bounds
     * are shared by every instance.
     */
    public static GradientDrawable leftEdgeLRShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x45000000, 0x00000000});
    /**
     * Set from the display size minus titlebarHeight in init and replaced by the real surface size
     * in onSizeChanged; titlebarHeight is the only one of the three with an initializer.
     */
    private int width, height, titlebarHeight = 0;
    /**
     * Fixed at 1 in init; it multiplies the 10 px drag threshold, the 25 px status bar height and
     * the 48 px autoFlip inset.
     */
    private float scale = 1f;
    /**
     * Passed to the BookBodyView constructor, holding the chapter name and the book name of the
     * open chapter.
     */
    private String bottomContent = "", topContent = "";
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Lays out and pages the open chapter; it is null until the first chapter loads, and most
     * drawing and navigation paths check for that.
     */
    public BookBodyView bookBodyView;
    /**
     * Start offset of the page shown before a flip, saved in createFlipPageBitmap so the
     * animator's backPage callback can restore it when a flip is cancelled.
     */
    private int currentPagePos = -1;

    private BookParser bookParser;
    private FlipPage flipPage = null;
    /**
     * isBack makes a back-key ACTION_UP act only after its matching ACTION_DOWN was seen;
     * isCreatBitmap marks that both bitmaps for the current gesture are built, so later scroll
     * events don't move the page again.
     */
    private boolean isBack = false, isCreatBitmap = false;
    /**
     * Selects the paint path: while true the animator draws from the two snapshots, otherwise the
     * current page is re-rendered and copied.
     */
    public boolean isFlipPageAnimation = false;
    /**
     * True while a touch that began in the centre cell of the screen hasn't moved more than
     * scrollMin; on release it toggles the menu.
     */
    private boolean isTounchMenu = false;
    private boolean isTouchBookMark = false;
    private boolean isDrawBookMark = false;
    private boolean isBookMarkAnimation = false;
    private boolean isScroll = false;
    /**
     * Movement in pixels a finger must exceed before a drag counts as a scroll rather than a tap.
     */
    private int scrollMin = 10;
    private float startX = 0, startY = 0;
    /**
     * Direction recorded when no page is available, so onUp can move to the next chapter (true) or
     * the previous one (false).
     */
    private boolean isFlipNextChapter = false;
    private boolean isOnDown = false;
    /**
     * Set when createFlipPageBitmap finds no page in the requested direction; it blocks further
     * scroll handling and makes onUp switch chapters.
     */
    private boolean isChapterEnd = false;
    private String bookName;
    private String chapterName = "";
    private String bookId = "", chapterId = "";
    /**
     * Allocated lazily at the current width and height and reused for every flip until
     * recycleBitmap releases them.
     */
    private Bitmap currentBitmap, nextBitmap;
    private SurfaceHolder surfaceHolder;
    public XWNovelReadActivity bookActivity;

    /**
     * Bound to the main looper so the worker threads can run activity UI calls such as showing or
     * dismissing the loading indicator.
     */
    private Handler mMainHandler;
    /**
     * Vertical offset of the bookmark icon while it slides in or out; it is 0 when the icon is at
     * rest.
     */
    private int bookMarkY = 0;
    /**
     * Bookmarks of the open book and chapter; getAllBookMark replaces the whole list each time.
     */
    private List<BookMarkInfo> bookmarkUiList = new ArrayList<BookMarkInfo>();
    private Drawable mBookmarkDrawable;

    /**
     * Background picture path that bgTileBmp was decoded from; setBgBitmap compares against it to
     * decide whether to reload.
     */
    private String currentThemeName;
    private Bitmap bgTileBmp;
    private Bitmap readBgRightShadowBg;

    /**
     * Width of the right-edge shadow bitmap plus 3 px; it keeps the bookmark icon clear of the
     * shadow and is the strip clipped away in drawBodyBackgroundWithoutRightShadow.
     */
    private int mRightShadowWidth = 0;
    boolean deleteFlag = false;
    /**
     * While true the shown page is the chapter-start tip, not text. It is set when a chapter opens
     * at offset 0 or less without jumping to its end, and when paging back from the first text
     * page.
     */
    private boolean bDrawChapterStartTip;

    private Paint startTipPaint = new Paint();

    /**
     * The context is cast to XWNovelReadActivity in init, so any other context type fails with a
     * ClassCastException here.
     */
    public BookView(Context context) {
        super(context);
        this.mBookmarkDrawable  = new BitmapDrawable(XApp.getInstance().getResources(),
                BitmapFactory.decodeResource(XApp.getInstance().getResources(), R.drawable.ft_read_top_add_bookmark));
        this.readBgRightShadowBg = BitmapFactory.decodeResource(XApp.getInstance().getResources(), R.drawable.ft_read_bg_right);
        // The extra 3 px leave a gap between the shadow and anything placed to its left.
        mRightShadowWidth = (readBgRightShadowBg.getWidth() + 3);
        // Drawing stays disabled until init has registered the surface callback, which turns it
        // back on.
        this.setWillNotDraw(true);
        init((XWNovelReadActivity) context);
    }

    /**
     * Holds the activity, sizes the view from the display and registers for surface events. It
     * then loads settings and the background and attempts a first repaint, which draws nothing if
     * the surface isn't ready yet, because lockCanvas then returns null.
     */
    public void init(XWNovelReadActivity bookActivity) {
        this.bookActivity = bookActivity;
        this.mMainHandler = new Handler(Looper.getMainLooper());

        scale = 1f;
        scrollMin = (int) (10.0f * this.scale);
        // The status bar, when shown, takes 25 px (times scale) off the usable height.
        if (XApp.getInstance().getAppSetting().isStatebar()) {
            titlebarHeight = (int) (25.0f * this.scale);
        }

        width = this.bookActivity.getWindowManager().getDefaultDisplay().getWidth();
        height = this.bookActivity.getWindowManager().getDefaultDisplay().getHeight() - titlebarHeight;
        this.bookView = this;

        surfaceHolder = this.getHolder();
        // Without this registration surfaceCreated and surfaceChanged would never fire and the
        // first frame would never be painted.
        surfaceHolder.addCallback(this);
        this.setWillNotDraw(false);

        // Settings must be loaded before setBgBitmap, which reads the background path and fill
        // mode from settingInfo.
        getSettingInfo();
        setBgBitmap();
        repaint();
    }

    /**
     * Resolves the local cache file of one chapter; the parser reads the chapter text from this
     * path.
     */
    private String getChapterPath(ReadBookInfo bookInfo, String sChapterId) {
        return BookContentFetcherCollection.getChapterLocalCachePath(BaseBook.createFromReadInfo(bookInfo), sChapterId);
    }

    /**
     * Shows the loading indicator, then parses the cached chapter on a new thread, builds a fresh
     * BookBodyView positioned at readOffset or at the chapter end, and reports success or failure
     * back on the main thread. bLastLine true opens the chapter on its last page and suppresses
     * the start tip.
     */
    public void openBookWithContentCachedReady(final ReadBookInfo bookInfo, final boolean bLastLine) {
        if(mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    if (bookActivity != null)
                        bookActivity.showLoading();
                }

            });
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The tip flag is cleared first so a failed open never leaves a stale tip page
                    // from the previous chapter.
                    bDrawChapterStartTip = false;

                    String id = bookInfo.chapterId;

                    bookName = bookInfo.name;
                    bookId = bookInfo.getId();

                    chapterName = bookInfo.chapterName;
                    chapterId = bookInfo.chapterId;

                    bottomContent = bookInfo.chapterName;
                    topContent = bookInfo.name;
                    String path = getChapterPath(bookInfo, "" + id);
                    // The previous chapter's parser is closed before the field is replaced.
                    if (bookParser != null)
                        bookParser.close();
                    bookParser = null;
                    bookParser = new BookParser(path);

                    boolean bRet = false;

                    // A parser reporting a total size of 1 or less is treated as an unusable
                    // cache: the file is deleted and bRet stays false, so the activity gets the
                    // failure callback.
                    if (bookParser.totalSize <= 1) {
                        bookParser.close();
                        FileHelper.deleteFileSafely(new File(path));
                    } else {
                        try {
                            Thread.sleep(10l);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        bookName = bookInfo.name;
                        bookId = bookInfo.getId();

                        chapterId = id;

                        chapterName = bookInfo.chapterName;

                        bottomContent = bookInfo.chapterName;

                        topContent = bookInfo.name;

                        // Example: readOffset 0 with bLastLine false shows the tip page;
                        // readOffset 120, or bLastLine true, opens straight onto text.
                        bDrawChapterStartTip = !bLastLine && bookInfo.readOffset <= 0;

                        // Drops the reference to the old body view before a new one is built for
                        // the new parser.
                        if (bookBodyView != null) {
                            bookBodyView = null;
                            System.gc();
                            System.gc();
                        }
                        bookBodyView = new BookBodyView(bookActivity, bookParser, topContent, bottomContent);
                        // Must come after the body view exists, since initSetting applies font and
                        // margin settings to it and sizes the new FlipPage from its
                        // horizontalPadding.
                        initSetting(false);
                        if(bLastLine){
                            bookBodyView.toChapterEnd();
                        } else {
                            bookBodyView.setPosition(bookInfo.readOffset);
                        }
                        isFlipPageAnimation = false;
                        isOnDown = false;
                        bookActivity.menuAddBookHistory();
                        getAllBookMark();
                        bRet = true;
                        // In auto-read mode the scrolling animation starts at once instead of a
                        // static repaint.
                        if (isAutoReadMode()){
                            doInitAutoRead();
                        } else {
                            repaint();
                        }
                    }

                    // Copied into a final local so the posted Runnable can capture the outcome.
                    final boolean openSucceeded = bRet;
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            // The activity may have finished while the worker ran; no UI callback
                            // is made then.
                            if(bookActivity == null || bookActivity.isFinishing()) return;
                            // Clears the activity's chapter-flip flag; onTouchEvent swallows every
                            // touch while it is set.
                            XWNovelReadActivity.setIsFlipChapter(false);
                            bookActivity.dismissLoading();
                            if(openSucceeded){
                                bookActivity.doAfterOpenBookContentOk();
                            } else {
                                bookActivity.doAterOpenBookContentFailed();
                            }

                        }
                    });
                } catch (Throwable th) {
                    // On any Throwable the parser is closed and only the loading indicator is
                    // dismissed; neither doAfterOpenBookContentOk nor doAterOpenBookContentFailed
                    // is called.
                    try {
                        if (bookParser != null) {
                            bookParser.close();
                            bookParser = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    th.printStackTrace();
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            if(bookActivity != null && !bookActivity.isFinishing())
                                bookActivity.dismissLoading();
                            XWNovelReadActivity.setIsFlipChapter(false);
                        }
                    });
                }
            }
        }).start();
    }

    public void onStartSpeak(){
    }
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        try {
            if (bookBodyView != null) {
                if (bookBodyView.isSelectText())
                    bookBodyView.menuSelectText();
            }
            if (newWidth != width || newHeight != height) {
                width = newWidth;
                height = newHeight;
                // The first layout has no old size; width and height are recorded but nothing else
                // runs.
                if (oldWidth == 0 || oldHeight == 0)
                    return;
                if(isAutoReadMode()){
                    stopAutoRead();
                }
                // Nulls both page bitmaps so the next snapshot allocates them at the new size; it
                // also drops the background and shadow bitmaps and currentThemeName, so
                // setBgBitmap just below reloads them.
                recycleBitmap();
                setBgBitmap();

                // A fontHeight of 0 is taken to mean the body view was never laid out, so there is
                // nothing to reflow.
                if (bookBodyView != null && bookBodyView.fontHeight != 0) {
                    isFlipPageAnimation = false;
                    bookBodyView.flushPage(width, height);
                    if (flipPage != null)
                        flipPage.setScreenSize(width - bookBodyView.horizontalPadding, height);
                    if(isAutoReadMode()){
                        doInitAutoRead();
                    }
                } else if(isAutoReadMode()){
                    doInitAutoRead();
                }else {
                    repaint();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks the surface, paints one frame and posts it; the finally block makes sure a locked
     * canvas is always unlocked, even when paint throws.
     */
    public void repaint() {
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                paint(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * With a flip running, the animator composites currentBitmap and nextBitmap over the
     * background. Otherwise the current page is re-rendered into currentBitmap and copied to the
     * surface.
     */
    private void paint(Canvas canvas) {
        try {
            if (isFlipPageAnimation) {
                // If either snapshot is missing or recycled, for example after onSizeChanged,
                // animation mode is dropped and this frame draws nothing.
                if (currentBitmap == null || currentBitmap.isRecycled() || nextBitmap == null || nextBitmap.isRecycled()) {
                    isFlipPageAnimation = false;
                    return;
                }
                drawBodyBackground(canvas);
                flipPage.onDraw(canvas, currentBitmap, nextBitmap);
            } else {
                // Passing true paints the background into the snapshot, so the copied bitmap is a
                // complete frame.
                saveCurrentBitmap(true);
                if (canvas != null && currentBitmap != null && !currentBitmap.isRecycled()) {
                    canvas.drawBitmap(currentBitmap, 0, 0, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isFlipPageAnimation) {
                isFlipPageAnimation = false;
            }
        }
    }

    /**
     * Fills the canvas with the background picture according to the fill mode, or with the
     * background colour when no picture is loaded, then adds the left and right edge shadows.
     */
    private void drawBodyBackground(Canvas canvas) {
        try {
            if (bgTileBmp != null && !bgTileBmp.isRecycled()) {
                int bgImgHeight;
                int i;
                int bgImgWidth = bgTileBmp.getWidth();
                bgImgHeight = bgTileBmp.getHeight();
                switch (settingInfo.getBgFillMode()){
                    // Scales uniformly by the larger of the two ratios so the picture covers the
                    // view, then centres the overflow. Example: view 1080x1920 and image 540x540
                    // give fw 2 and fh about 3.56, so the scale is 3.56 and the 1920 px wide
                    // result is shifted left by (1920 − 1080) / 2 = 420.
                    case stretch:{
                        Matrix matrix = new Matrix();
                        float fw = (1.0F * this.width / bgImgWidth);
                        float fh = (1.0F * this.height / bgImgHeight);
                        float scaleSize = 0.0F;
                        float x = 0.0F;
                        float y = 0.0F;
                        if(fw < fh){
                            scaleSize = fh;
                            x = (scaleSize * bgImgWidth - this.width) / 2.0F + 0;
                        } else {
                            scaleSize = fw;
                            y = (scaleSize * bgImgHeight - this.height) / 2.0F + 0;
                        }
                        matrix.preScale(scaleSize, scaleSize);
                        matrix.postTranslate(-x, -y);
                        canvas.drawBitmap(bgTileBmp, matrix, paint);
                    }
                    break;
                    case tile:
                    // Tiles the picture from the top-left corner, with tileMirror drawn the same
                    // way as tile. Example: width 1080 with a 256 px tile gives columns at 0, 256,
                    // 512, 768 and 1024, and the last one is cut off by the canvas edge.
                    case tileMirror: {
                        int fromWidth = 0 % bgImgWidth;
                        int endWidth = this.width + fromWidth;
                        int fromHeight = 0 % bgImgHeight;
                        int endHeight = this.height + fromHeight;
                        for (i = 0; i < endWidth; i += bgImgWidth) {
                            for (int j = 0; j < endHeight; j += bgImgHeight) {
                                canvas.drawBitmap(bgTileBmp, (float) (i - fromWidth), (float) (j - fromHeight), paint);
                            }
                        }
                    }
                    break;
                    // Scales width and height separately to the exact view size, so the picture's
                    // aspect ratio is not kept.
                    case fullscreen: {
                        Matrix matrix = new Matrix();
                        matrix.preScale(1.0F * this.width / bgImgWidth, 1.0F * this.height / bgImgHeight);
                        matrix.postTranslate(0.0f, 0.0f);

                        canvas.drawBitmap(bgTileBmp, matrix, paint);
                    }
                        break;
                    default:
                    break;
                }

            } else {
                // Without a picture the whole view is filled with the configured background
                // colour.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(settingInfo.getBgColor());
                canvas.drawRect(0, 0, this.width, this.height, paint);
            }
            // The left shadow spans the canvas height, which can differ from the stored height
            // when the canvas is a bitmap.
            leftEdgeLRShadowDrawable.setBounds(0, 0, 15, canvas.getHeight());
            leftEdgeLRShadowDrawable.draw(canvas);
            // The right shadow is tiled down the edge, one copy more than fits. Example: height
            // 1920 with a 100 px tile draws 20 copies covering 0 to 2000.
            if (readBgRightShadowBg != null) {
                int height = readBgRightShadowBg.getHeight();
                int count = (this.height / height) + 1;
                for (int i = 0; i < count; i++) {
                    canvas.drawBitmap(readBgRightShadowBg, this.width - readBgRightShadowBg.getWidth(), i * height, null);
                }
            }
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the same background but clips off the rightmost mRightShadowWidth pixels so the right
     * shadow is left out; save and restore undo the clip for later drawing.
     */
    private void drawBodyBackgroundWithoutRightShadow(Canvas canvas) {
        canvas.save();

        Rect rect = new Rect();
        rect.set(0, 0, canvas.getWidth() - mRightShadowWidth, canvas.getHeight());
        canvas.clipRect(rect);

        drawBodyBackground(canvas);

        canvas.restore();
    }

    /**
     * Splits the view into a 3x3 grid and reports whether the event is in the centre cell.
     * Example: width 1080 and x 600 give 600 × 3 / 1080 = 1.67, truncated to column 1.
     */
    private boolean isMenuArea(MotionEvent event) {
        int x = (int) ((event.getX() * 3) / width);
        int y = (int) ((event.getY() * 3) / height);
        if (x == 1 && y == 1)
            return true;
        return false;
    }

    /**
     * Hit-tests the bookmark icon using the bounds set by the last drawBookMark, widened by 30 px
     * on each side and 50 px downward. It only counts when the icon was actually drawn on the
     * current page.
     */
    private boolean isBookMarkArea(MotionEvent event) {
        if(mBookmarkDrawable == null){
            this.mBookmarkDrawable  = new BitmapDrawable(XApp.getInstance().getResources(),
                    BitmapFactory.decodeResource(XApp.getInstance().getResources(), R.drawable.ft_read_top_add_bookmark));
        }
        if (isDrawBookMark) {
            float x = event.getX();
            float y = event.getY();

            Rect rect = mBookmarkDrawable.copyBounds();
            rect.set(rect.left - 30, rect.top, rect.right + 30, rect.bottom + 50);
            if (rect.contains((int) x, (int) y))
                return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (XWNovelReadActivity.isIsFlipChapter()) {
                return true;
            }
            if (isAutoReadMode()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    bookActivity.triggleMenu();
                }
                return true;
            } else if (bookActivity.isOpenMenu()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    bookActivity.closePopDialog();
                }
                return true;
            }

            if (bookBodyView != null)
                if (bookBodyView.isSelectText()) {
                    bookBodyView.onTouchEvent(event);
                    return true;
                }

            if (isBookMarkAnimation)
                return true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down in the menu cell or on the bookmark still records the start point, so
                    // a drag that starts there can still turn the page once it moves far enough.
                    isOnDown = true;
                    if (isMenuArea(event)) {
                        isTounchMenu = true;
                        onDown(event.getX(), event.getY());
                    } else if (isBookMarkArea(event)) {
                        isTouchBookMark = true;
                        onDown(event.getX(), event.getY());
                    } else
                        onDown(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moving more than scrollMin from the start cancels the pending menu tap; the
                    // page starts scrolling on the next move event.
                    if (isTounchMenu) {
                        float c = (float) Math.hypot(event.getX() - startX, event.getY() - startY);
                        if (c > scrollMin)
                            isTounchMenu = false;
                        break;
                    } else if (isTouchBookMark) {
                        float c = (float) Math.hypot(event.getX() - startX, event.getY() - startY);
                        if (c > scrollMin)
                            isTouchBookMark = false;
                        break;
                    }
                    if (isOnDown) {
                        // A scroll starts only when movement along the flip type's axis exceeds
                        // scrollMin: horizontal for curl, slide and overLap, vertical for
                        // vertical. The none and auto_read types never scroll, so their release is
                        // always treated as a tap.
                        if (!isScroll) {
                            switch (settingInfo.getReadFlipType()){
                                case curl:{
                                    if (Math.abs(event.getX() - startX) > scrollMin) {
                                        isScroll = true;
                                        onScroll(event.getX(), event.getY());
                                    }
                                }
                                break;
                                case overLap:
                                case slide:{
                                    if (Math.abs(event.getX() - startX) > scrollMin) {
                                        isScroll = true;
                                        onScroll(event.getX(), event.getY());
                                    }
                                }
                                break;
                                case vertical: {
                                    if (Math.abs(event.getY() - startY) > scrollMin) {
                                        isScroll = true;
                                        onScroll(event.getX(), event.getY());
                                    }
                                }
                                break;
                            }

                        } else {
                            onScroll(event.getX(), event.getY());
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isOnDown) {
                        isOnDown = false;
                        if (isTounchMenu) {
                            isTounchMenu = false;
                            bookActivity.triggleMenu();
                        } else if (isTouchBookMark) {
                            isTouchBookMark = false;
                            deleteBookMark();
                        } else {
                            // A tap is resolved from where the finger went down, so the touched
                            // half of the screen sets the flip direction.
                            if (isScroll) {
                                onUp(event.getX(), event.getY());
                            } else {
                                onUp(startX, startY);
                            }
                        }
                        isScroll = false;
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Resets the per-gesture flags and passes the start point to the animator; it needs
     * initSetting to have created flipPage first.
     */
    public boolean onDown(float x, float y) {
        isFlipPageAnimation = false;
        startX = x;
        startY = y;
        isCreatBitmap = false;
        isChapterEnd = false;
        flipPage.onDown(startX, startY);
        return true;
    }

    /**
     * The first scroll event builds the snapshots; once no page is found, isChapterEnd stays set
     * and later moves do nothing.
     */
    public boolean onScroll(float x, float y) {
        if (!isChapterEnd) {
            if (flipPage(x, y)) {
                isFlipPageAnimation = true;
                flipPage.onScroll(x, y);
            }
        }

        return true;
    }

    /**
     * Finishes a gesture: if a page is available the animator plays the release, otherwise the
     * activity switches chapter in the direction flipPage recorded. A gesture that already hit the
     * chapter end goes straight to the chapter switch.
     */
    public boolean onUp(float x, float y) {
        if (!isChapterEnd) {
            if (flipPage(x, y)) {
                isFlipPageAnimation = true;
                flipPage.onUp(x, y);
            }else {
                flipChapter(isFlipNextChapter);
            }
        }
        else {
            flipChapter(isFlipNextChapter);
        }
        return true;
    }

    /**
     * Fakes a tap at a point that flipPage maps to the wanted direction; onDown sets startX to the
     * same x, so slide and overLap fall through to the half-screen test. Example for curl with
     * width 1080: next uses x = 1080 − 96 = 984, and 984 × 2 / 1080 = 1 selects the next page.
     */
    private void autoFlip(boolean isNext) {
        try {
            float pointX = 0, pointY = 0;
            float offset = 48 * scale;
            switch (settingInfo.getReadFlipType()) {
                case curl:
                    if (isNext) {
                        pointX = width - offset * 2;
                        pointY = height - offset;
                    } else {
                        pointX = offset * 2;
                        pointY = height - offset;
                    }
                    break;
                case vertical:
                    if (isNext) {
                        pointX = offset * 2;
                        pointY = height - offset;
                    } else {
                        pointX = offset * 2;
                        pointY = offset;
                    }
                    break;
                case slide:
                    if (isNext) {
                        pointX = width - offset * 2;
                        pointY = height - offset;
                    } else {
                        pointX = offset * 2;
                        pointY = height - offset;
                    }
                    break;
                case overLap:
                    if (isNext) {
                        pointX = width - offset * 2;
                        pointY = height - offset;
                    } else {
                        pointX = offset * 2;
                        pointY = height - offset;
                    }
                    break;
                case none:
                    if (isNext) {
                        pointX = width * 0.75f;
                        pointY = height / 2;
                    } else {
                        pointX = width * 0.2f;
                        pointY = height / 2;
                    }
                break;
                default:
                    break;
            }
            onDown(pointX, pointY);
            onUp(pointX, pointY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when both snapshots are ready, or were already built during this gesture. It
     * returns false when no page exists in the chosen direction, with isFlipNextChapter set to
     * that direction; an exception also yields true.
     */
    private boolean flipPage(float x, float y) {
        try {
            if (isCreatBitmap)
                return true;

            boolean isOnOnePage = true;

            switch (settingInfo.getReadFlipType()) {
                case curl:
                    // For curl, the right half always pages forward; in the left half a rightward
                    // drag goes back, a leftward drag goes forward and anything smaller than
                    // scrollMin goes back. Example: width 1080 and x 700 give 1400 / 1080 = 1, the
                    // next page.
                    switch ((int) (x * 2) / width) {
                        case 0:
                            if (x - startX > scrollMin) {
                                if (!createFlipPageBitmap(false)) {
                                    isOnOnePage = false;
                                    isFlipNextChapter = false;
                                }
                            } else if (x - startX < -scrollMin) {
                                if (!createFlipPageBitmap(true)) {
                                    isOnOnePage = false;
                                    isFlipNextChapter = true;
                                }
                            } else if (!createFlipPageBitmap(false)) {
                                isOnOnePage = false;
                                isFlipNextChapter = false;
                            }
                            break;
                        case 1:
                            if (!createFlipPageBitmap(true)) {
                                isOnOnePage = false;
                                isFlipNextChapter = true;
                            }
                            break;
                    }
                    break;
                case slide:
                    // For slide, the drag direction decides first; a drag within scrollMin falls
                    // back to which half of the width was touched.
                    if (x - startX > scrollMin) {
                        if (!createFlipPageBitmap(false)) {
                            isOnOnePage = false;
                            isFlipNextChapter = false;
                        }
                    } else if (x - startX < -scrollMin) {
                        if (!createFlipPageBitmap(true)) {
                            isOnOnePage = false;
                            isFlipNextChapter = true;
                        }
                    } else {
                        switch ((int) (x * 2) / width) {
                            case 0:
                                if (!createFlipPageBitmap(false)) {
                                    isOnOnePage = false;
                                    isFlipNextChapter = false;
                                }
                                break;
                            case 1:
                                if (!createFlipPageBitmap(true)) {
                                    isOnOnePage = false;
                                    isFlipNextChapter = true;
                                }
                                break;
                        }
                    }
                    break;
                case vertical:
                    // For vertical, the top half of the height pages back and the bottom half
                    // pages forward.
                    switch ((int) (y * 2) / height) {
                        case 0:
                            if (!createFlipPageBitmap(false)) {
                                isOnOnePage = false;
                                isFlipNextChapter = false;
                            }
                            break;
                        case 1:
                            if (!createFlipPageBitmap(true)) {
                                isOnOnePage = false;
                                isFlipNextChapter = true;
                            }
                            break;
                    }
                    break;
                case overLap:
                    if (x - startX > scrollMin) {
                        if (!createFlipPageBitmap(false)) {
                            isOnOnePage = false;
                            isFlipNextChapter = false;
                        }
                    } else if (x - startX < -scrollMin) {
                        if (!createFlipPageBitmap(true)) {
                            isOnOnePage = false;
                            isFlipNextChapter = true;
                        }
                    } else {
                        switch ((int) (x * 2) / width) {
                            case 0:
                                if (!createFlipPageBitmap(false)) {
                                    isOnOnePage = false;
                                    isFlipNextChapter = false;
                                }
                                break;
                            case 1:
                                if (!createFlipPageBitmap(true)) {
                                    isOnOnePage = false;
                                    isFlipNextChapter = true;
                                }
                                break;
                   }
                    }
                    break;
                case none:
                    switch ((int) (x * 2) / width) {
                        case 0:
                            if (!createFlipPageBitmap(false)) {
                                isOnOnePage = false;
                                isFlipNextChapter = false;
                            }
                            break;
                        case 1:
                            if (!createFlipPageBitmap(true)) {
                                isOnOnePage = false;
                                isFlipNextChapter = true;
                            }
                            break;
                    }
                    break;
                    default:
                        break;
            }

            return isOnOnePage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Hands chapter navigation to the activity, which loads the neighbouring chapter.
     */
    private void flipChapter(boolean isNext) {
        if (isNext) {
            bookActivity.nextChapter();
        } else {
            bookActivity.previousChapter(true);
        }
    }

    /**
     * Copies the current page into currentBitmap, moves the body view one page and renders the new
     * page into nextBitmap, then tells the animator the direction. It returns false when the move
     * is impossible, leaving isChapterEnd set.
     */
    private boolean createFlipPageBitmap(boolean isNext) {
        boolean canCreate = false;

        try {
            // The start offset is saved before the page moves so the backPage callback can return
            // to it if the flip is cancelled.
            currentPagePos = getOffset();

            switch (settingInfo.getReadFlipType()) {
                case curl:
                    // Only curl copies the background into its snapshot; the other types keep a
                    // transparent snapshot, and the none type leaves currentBitmap as it was last
                    // painted.
                    saveCurrentBitmap(true);
                    break;
                case slide:
                    saveCurrentBitmap(false);
                    break;
                case vertical:
                    saveCurrentBitmap(false);
                    break;
                case overLap:
                    saveCurrentBitmap(false);
                    break;
                case auto_read:
                    saveCurrentBitmap(false);
                    break;
                default:
                    break;
            }
            if (isNext) {
                // From the tip page, "next" just drops the tip: the body view already sits on the
                // first text page, so nextPage isn't called.
                if (bDrawChapterStartTip) {
                    bDrawChapterStartTip = false;
                } else {
                    if (bookBodyView != null && !bookBodyView.nextPage()) {
                        bDrawChapterStartTip = false;
                        isChapterEnd = true;
                        isFlipPageAnimation = false;
                        return false;
                    }
                }
            } else {
                // Nothing comes before the tip page, so going back from it ends the chapter and
                // the previous chapter is opened on release.
                if (bDrawChapterStartTip) {
                    bDrawChapterStartTip = false;
                    isChapterEnd = true;
                    isFlipPageAnimation = false;
                    return false;
                } else {
                    // When backPage fails on the first text page, the tip page is shown as the
                    // previous page instead.
                    if (bookBodyView != null && !bookBodyView.backPage()) {
                        if (!bDrawChapterStartTip) {
                            bDrawChapterStartTip = true;
                        }
                    }
                }
            }
            switch (settingInfo.getReadFlipType()) {
                case curl:
                    createNextBitmap(true);
                    break;
                case slide:
                    createNextBitmap(false);
                    break;
                case vertical:
                    createNextBitmap(false);
                    break;
                case overLap:
                    createNextBitmap(false);
                    break;
                case none:
                    createNextBitmap(false);
                    break;
                case auto_read:
                    createNextBitmap(false);
                    break;
                default:
                    break;
            }
            // Marks the snapshots as built so later scroll events in this gesture return straight
            // away without moving again.
            isCreatBitmap = true;
            flipPage.setFlipNextPage(isNext);

            canCreate = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return canCreate;
    }

    /**
     * Re-renders the current state into the reused currentBitmap, clearing it first to
     * transparent. firstPage controls whether the background is painted in; the tip page always
     * gets one, with the right shadow clipped off when firstPage is false.
     */
    private void saveCurrentBitmap(boolean firstPage) {
        try {
            if (currentBitmap == null)
                currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(currentBitmap);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            if (bookBodyView != null) {
                if (bDrawChapterStartTip) {
                    if (firstPage) {
                        drawBodyBackground(canvas);
                    } else {
                        drawBodyBackgroundWithoutRightShadow(canvas);
                    }
                    drawChapterStartTip(canvas);
                } else {
                    if (firstPage) {
                        drawBodyBackground(canvas);
                    }
                    bookBodyView.draw(canvas);
                    drawBookMark(canvas);
                }
            } else {
                drawBodyBackground(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the page the body view now points to into nextBitmap, using the same layering as
     * saveCurrentBitmap; nothing is drawn when no chapter is open.
     */
    private void createNextBitmap(boolean firstPage) {
        try {
            if (nextBitmap == null) {
                nextBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            }
            if (bookBodyView != null) {
                Canvas canvas = new Canvas(nextBitmap);
                if (bDrawChapterStartTip) {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (firstPage) {
                        drawBodyBackground(canvas);
                    } else {
                        drawBodyBackgroundWithoutRightShadow(canvas);
                    }
                    drawChapterStartTip(canvas);
                } else {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (firstPage) {
                        drawBodyBackground(canvas);
                    }
                    bookBodyView.draw(canvas);
                    drawBookMark(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the key is consumed and false to let the activity or system handle it.
     * Keys are ignored while a finger is down, and back or menu cancels a running flip animation
     * first.
     */
    public boolean onKey(int keyCode, KeyEvent event) {
        try {
            if (isOnDown) {
                return true;
            }
            if (flipPage != null && isFlipPageAnimation) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    flipPage.stopAnimation();
                    isFlipPageAnimation = false;
                    repaint();
                }
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        isBack = true;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // With volume flipping turned off, the volume keys pass through to the
                        // system for volume changes.
                        if (!settingInfo.isFilp_volume())
                            return false;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (!settingInfo.isFilp_volume())
                            return false;
                        break;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back closes the menu first, then ends text selection, and only otherwise
                        // asks the activity to close.
                        if (isBack) {
                            if (bookActivity.isOpenMenu()) {
                                bookActivity.closePopDialog();
                            } else {
                                if (bookBodyView != null && bookBodyView.isSelectText())
                                    bookBodyView.menuSelectText();
                                else {
                                    bookActivity.doClose();
                                    return false;
                                }
                            }
                        }
                        isBack = false;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (bookBodyView != null && bookBodyView.isSelectText())
                            bookBodyView.menuSelectText();
                        // Volume up pages back and volume down pages forward through autoFlip,
                        // unless the menu is open, in which case it is closed.
                        if (settingInfo.isFilp_volume()) {
                            if (bookActivity.isOpenMenu()) {
                                bookActivity.closePopDialog();
                            } else
                                autoFlip(false);
                        } else
                            return false;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (bookBodyView != null && bookBodyView.isSelectText())
                            bookBodyView.menuSelectText();
                        if (settingInfo.isFilp_volume()) {
                            if (bookActivity.isOpenMenu()) {
                                bookActivity.closePopDialog();
                            } else
                                autoFlip(true);
                        } else
                            return false;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if (bookBodyView != null && bookBodyView.isSelectText())
                            bookBodyView.menuSelectText();

                        bookActivity.triggleMenu();
                        return false;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Start offset of the visible page in the chapter, or -1 when no chapter is open.
     */
    public int getOffset() {
        if (bookBodyView != null)
            return bookBodyView.getStartPosition();
        return -1;
    }

    public String getFirstLine() {
        if (bookBodyView != null) {
            return bookBodyView.getFirstLine();
        }
        return "";
    }

    /**
     * Releases the parser, the body view and all bitmaps; each step has its own try so a failure
     * in one doesn't skip the rest. It also clears the static bookView reference.
     */
    public void close() {
        try {
            if (bookParser != null)
                bookParser.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            bookParser = null;
        }
        try {
            if (bookBodyView != null)
                bookBodyView.releaseMemory();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            bookBodyView = null;
        }

        recycleBitmap();
        bookView = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        System.gc();
    }

    /**
     * Recycles and nulls each bitmap in turn. Setting currentThemeName to null forces setBgBitmap
     * to decode the background again, and mBookmarkDrawable is rebuilt lazily by the bookmark
     * methods that need it.
     */
    private void recycleBitmap() {
        try {
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            currentBitmap = null;
        }

        try {
            if (nextBitmap != null && !nextBitmap.isRecycled()) {
                nextBitmap.recycle();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            nextBitmap = null;
        }

        try {
            if (readBgRightShadowBg != null && !readBgRightShadowBg.isRecycled()) {
                readBgRightShadowBg.recycle();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readBgRightShadowBg = null;
        }

        try {
            if (bgTileBmp != null && !bgTileBmp.isRecycled()) {
                bgTileBmp.recycle();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bgTileBmp = null;
        }
        mBookmarkDrawable = null;
        System.gc();
        System.gc();
        currentThemeName = null;
    }

    private void getSettingInfo() {
        settingInfo = XApp.getInstance().getAppSetting();
    }

    /**
     * Re-applies settings to the activity and the body view, reflows the chapter and creates the
     * FlipPage for the flip type. It needs a non-null bookBodyView; otherwise the exception is
     * caught and no animator is built.
     */
    public void initSetting(boolean isFlipMode) {
        try {

            getSettingInfo();
            bookActivity.initSetting(isFlipMode);

            // The header height is recomputed here, but width and height are not re-derived from
            // it.
            if (settingInfo.isStatebar()) {
                titlebarHeight = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_header_title_size) + 20;
            }
            setBgBitmap();
            bookBodyView.setSetting(settingInfo.getMargin(), settingInfo.getLineSpace(), settingInfo.getFontSize(), settingInfo.getFontColor(), settingInfo.getSelectFontColor(), settingInfo.getSelectBgColor(), settingInfo.isFontBold(), settingInfo.isFontUnderLine(), settingInfo.getFontStylePath());

            bookBodyView.flushPage(width, height);
            // flipPage is created after flushPage and sized from the body view's
            // horizontalPadding; an unknown flip type leaves the previous animator in place.
            switch (settingInfo.getReadFlipType()){
                case curl:
                    flipPage = new CurlFlipPage(bookActivity, width - bookBodyView.horizontalPadding, height, settingInfo.getBgColor());
                    break;
                case slide:
                    flipPage = new HorizontalFlipPage(bookActivity, settingInfo.getBgColor(), settingInfo.getFontColor(), width - bookBodyView.horizontalPadding , height);
                    break;
                case vertical:
                    flipPage = new VerticalFlipPage(bookActivity, settingInfo.getBgColor(), settingInfo.getFontColor(), width - bookBodyView.horizontalPadding , height);
                    break;
                case overLap:
                    flipPage = new OverlapFlipPage(bookActivity, settingInfo.getBgColor(), settingInfo.getFontColor(), width - bookBodyView.horizontalPadding , height);
                    break;
                case none:
                    flipPage = new NoneFlipPage();
                    break;
                case auto_read:
                    flipPage = new AutoReadFlipPage(bookActivity, settingInfo.getBgColor(), settingInfo.getFontColor(), width - bookBodyView.horizontalPadding , height);
                    break;
                default:
                    break;
            }
            if (flipPage instanceof AutoReadFlipPage) {
                // In auto-read mode, a finished scroll starts the next page through
                // doInitAutoRead, so pages chain until the chapter ends.
                flipPage.setCallBack(new FlipPageCallBack() {

                    @Override
                    public void finish() {
                        doInitAutoRead();
                    }

                    @Override
                    public void backPage() {
                    }

                    @Override
                    public void callBackRepaint() {
                        repaint();
                    }

                });
                ((AutoReadFlipPage) flipPage).setHeaderFooterHeight(bookBodyView.getHeaderHeight(), bookBodyView.getFooterHeight());
            } else {
                flipPage.setCallBack(new FlipPageCallBack() {
                    // For manual flips, finishing ends animation mode and repaints the settled
                    // page; backPage restores the offset saved before the cancelled flip.
                    public void finish() {
                        isFlipPageAnimation = false;
                        repaint();
                    }

                    public void backPage() {
                        if (bookBodyView != null)
                            bookBodyView.setPosition(currentPagePos);
                    }

                    @Override
                    public void callBackRepaint() {
                        repaint();
                    }

                });
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBgBitmap() {
        try {
            // recycleBitmap may have released the shadow bitmap, so it is decoded again here.
            if (readBgRightShadowBg == null) {
                readBgRightShadowBg = BitmapFactory.decodeResource(XApp.getInstance().getResources(), R.drawable.ft_read_bg_right);
            }
            String bg = settingInfo.getBgPicPath();
            // Any change in the configured path discards the cached bitmap so the new picture is
            // decoded below.
            if (currentThemeName != bg || (currentThemeName != null && !currentThemeName.equals(bg))) {
                if (bgTileBmp != null && !bgTileBmp.isRecycled()) {
                    bgTileBmp.recycle();
                }
                bgTileBmp = null;
            }
            currentThemeName = bg;
            if (TextUtils.isEmpty(currentThemeName)) {
                if (bgTileBmp != null && !bgTileBmp.isRecycled()) {
                    bgTileBmp.recycle();
                }
                bgTileBmp = null;
            } else {
                if (bgTileBmp == null) {
                    if(bg.startsWith("assets://")){
                        bgTileBmp = Tools.createBitmapFormAssets(XApp.getInstance().getApplicationContext(),currentThemeName.replace("assets://",""));
                    }
                    else {
                        bgTileBmp = Tools.createBitmapFormSdcardOrData(XApp.getInstance().getApplicationContext(), currentThemeName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a worker thread, stores a bookmark at the visible page's start offset together with its
     * first line, reloads the chapter's bookmarks and slides the icon in over about 1000 ms.
     * isBookMarkAnimation blocks touch handling until the slide ends or fails.
     */
    public void addBookMark(final ReadBookInfo bookInfo) {
        Runnable run = new Runnable() {
            public void run() {
                try {
                    isBookMarkAnimation = true;
                    BookMarkInfo bookinfo = new BookMarkInfo();
                    bookinfo.setBookId(bookInfo.getId());
                    bookinfo.setChapterId(bookInfo.chapterId);
                    bookinfo.setOffset(getOffset());
                    bookinfo.dirId = bookInfo.dirId;
                    bookinfo.setChapterName(bookInfo.chapterName);
                    bookinfo.setFirstLine(getFirstLine());
                    bookinfo.setTime(System.currentTimeMillis());
                    XApp.getInstance().getDBHelper().getBookmarkDao().create(bookinfo);
                    getAllBookMark();

                    ToastUtil.showToast("书签添加成功");
                    final Scroller scroller = new Scroller(bookActivity);
                    if(mBookmarkDrawable == null){
                        mBookmarkDrawable  = new BitmapDrawable(XApp.getInstance().getResources(),
                                BitmapFactory.decodeResource(XApp.getInstance().getResources(), R.drawable.ft_read_top_add_bookmark));
                    }
                    // The scroll starts at minus the icon height with no distance, and setFinalY
                    // then extends it to 0. Example: a 60 px icon moves from y = −60 down to 0
                    // while each step repaints.
                    scroller.startScroll(0, -mBookmarkDrawable.getIntrinsicHeight(), 0, 0, 1000);
                    scroller.setFinalY(0);
                    while (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        bookMarkY = scroller.getCurrY();
                        repaint();
                        Thread.sleep(1);
                    }
                    bookMarkY = 0;
                    isBookMarkAnimation = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isBookMarkAnimation = false;
                }

            }
        };
        Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * Slides the icon up out of view, then deletes every bookmark of this chapter whose offset
     * falls on the visible page, reloads the list and ends the animation flag.
     */
    private void deleteBookMark() {
        Runnable run = new Runnable() {
            public void run() {
                try {
                    isBookMarkAnimation = true;
                    final Scroller scroller = new Scroller(bookActivity);
                    if(mBookmarkDrawable == null){
                        mBookmarkDrawable  = new BitmapDrawable(XApp.getInstance().getResources(),
                                BitmapFactory.decodeResource(XApp.getInstance().getResources(), R.drawable.ft_read_top_add_bookmark));
                    }
                    scroller.startScroll(0, 0, 0, -mBookmarkDrawable.getIntrinsicHeight(), 1000);
                    scroller.setFinalY(-mBookmarkDrawable.getIntrinsicHeight());
                    while (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        bookMarkY = scroller.getCurrY();
                        repaint();
                        Thread.sleep(1);
                    }
                    int startPosition = bookBodyView.getStartPosition();
                    int endPosition = bookBodyView.getEndPosition();
                    List<BookMarkInfo> ll = new ArrayList<BookMarkInfo>();
                    for (int i = 0; i < bookmarkUiList.size(); i++) {
                        int bookpos = bookmarkUiList.get(i).getOffset();
                        // The range is half-open. Example: with start 1000 and end 1500, offsets
                        // 1000 and 1499 are deleted but 1500 belongs to the next page.
                        if (bookpos >= startPosition && bookpos < endPosition) {
                            ll.add(bookmarkUiList.get(i));
                        }
                    }

                    XApp.getInstance().getDBHelper().getBookmarkDao().delete(ll);

                    ToastUtil.showToast("书签移除成功");
                    getAllBookMark();
                    bookMarkY = 0;
                    isBookMarkAnimation = false;
                    isTouchBookMark = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isBookMarkAnimation = false;
                }
            }
        };
        Thread thread = new Thread(run);
        thread.start();
    }


    /**
     * Loads the bookmarks matching the current bookId and chapterId. The list is cleared first, so
     * it stays empty if the query throws.
     */
    public void getAllBookMark() {
        try {
            bookmarkUiList.clear();
            Map<String, Object> where = new HashMap<String, Object>();
            where.put("bookId", bookId);
            where.put("chapterId", chapterId);
            bookmarkUiList = XApp.getInstance().getDBHelper().getBookmarkDao().queryForFieldValues(where);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws at most one icon, at the right edge just left of the shadow and at bookMarkY, when any
     * bookmark falls in the visible range. It records whether the icon was drawn for
     * isBookMarkArea.
     */
    private void drawBookMark(Canvas canvas) {
        if(mBookmarkDrawable == null){
            mBookmarkDrawable  = new BitmapDrawable(XApp.getInstance().getResources(),
                    BitmapFactory.decodeResource(XApp.getInstance().getResources(), R.drawable.ft_read_top_add_bookmark));
        }
        try {
            // Reset before the check so a page without a bookmark disables the bookmark hit-test.
            isDrawBookMark = false;
            int startPosition = bookBodyView.getStartPosition();
            int endPosition = bookBodyView.getEndPosition();
            int bmpW = width - mBookmarkDrawable.getIntrinsicWidth() - mRightShadowWidth;
            for (int i = 0; i < bookmarkUiList.size(); i++) {
                int bookPos = bookmarkUiList.get(i).getOffset();
                if (bookPos >= startPosition && bookPos < endPosition) {
                    mBookmarkDrawable.setBounds(bmpW, bookMarkY, bmpW + mBookmarkDrawable.getIntrinsicWidth(), bookMarkY + mBookmarkDrawable.getIntrinsicHeight());
                    mBookmarkDrawable.draw(canvas);
                    isDrawBookMark = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        repaint();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        repaint();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Returns the body view's progress pair, or (0, 1) when no chapter is open.
     */
    public Pair<Float, Float> getReadProgress() {
        if (bookBodyView == null)
            return new Pair<Float, Float>(0f, 1f);
        return bookBodyView.getReadProgress();
    }

    /**
     * Jumps to an offset in the open chapter; the tip flag is cleared so text, not the tip page,
     * is painted.
     */
    public void gotoPosition(int pos) {
        if (bookBodyView != null) {
            bDrawChapterStartTip = false;
            bookBodyView.setPosition(pos);
            repaint();
        }
    }

    /**
     * Switches the body view's language mode and converts the stored book and chapter names with
     * ContentUtils.s2t when isTransLanMode is set, otherwise with t2s; topContent and
     * bottomContent are left as they are.
     */
    public void doChangeLanMode() {
        if (bookBodyView != null) {
            bookBodyView.doChangeLanMode();
        }
        if(AppSettings.getInstance().isTransLanMode()){
            bookName = ContentUtils.s2t(bookName);
            chapterName = ContentUtils.s2t(chapterName);
        } else {
            bookName = ContentUtils.t2s(bookName);
            chapterName = ContentUtils.t2s(chapterName);
        }
    }

    /**
     * Paints the tip page: the chapter name from a third of the height down, the book name 50 px
     * below it and a footer with the app name and a separator line. Each name is wrapped in fixed
     * chunks of (width − 50) / fontSize characters, with 20 px between lines.
     */
    public void drawChapterStartTip(Canvas canvas) {
        if(bookBodyView != null){
            float mChapterNameFontSize =  XApp.getInstance().getAppSetting().getChapterTipChapternameFontSize();
            float mBookInfoFontSize = XApp.getInstance().getAppSetting().getChapterTipBookNameFontSize();
            startTipPaint.setAntiAlias(true);
            startTipPaint.setDither(true);
            startTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            startTipPaint.setTypeface(Typeface.DEFAULT_BOLD);
            startTipPaint.setTextAlign(Paint.Align.CENTER);

            startTipPaint.setTextSize(mChapterNameFontSize);
            startTipPaint.setColor(settingInfo.getFontColor());

            int chapterNameStartHeight = height / 3;

            int chapterNameFontPixSize = (int)Math.ceil(mChapterNameFontSize);
            int chapterNameZiNumOfLine = (width - 50) / chapterNameFontPixSize;
            // Example: width 1080 and font size 60 give 17 characters per line, so a 40-character
            // name takes ceil(40 / 17) = 3 lines, cut at 0–17, 17–34 and 34–40.
            int line = (int)Math.ceil(chapterName.length() / (float)chapterNameZiNumOfLine);
            for(int i = 0; i < line; i++){
                int start = i * chapterNameZiNumOfLine;
                canvas.drawText(chapterName.substring(start, start + chapterNameZiNumOfLine > chapterName.length() ? chapterName.length() : start + chapterNameZiNumOfLine ), width / 2, chapterNameStartHeight, startTipPaint);
                chapterNameStartHeight = chapterNameStartHeight + chapterNameFontPixSize + 20;
            }

            startTipPaint.setTextSize(mBookInfoFontSize);
            startTipPaint.setColor(settingInfo.getFontColor());

            int titileFontPixSize = (int)Math.ceil(mBookInfoFontSize);
            int titileZiNumOfLine = (width - 50) / titileFontPixSize;

            int titline = (int)Math.ceil(bookName.length() / (float)titileZiNumOfLine);

            int bookTitileStartHeight = chapterNameStartHeight + 50;
            for(int i = 0; i < titline; i++){
                int start = i * titileZiNumOfLine;
                canvas.drawText(bookName.substring(start, start + titileZiNumOfLine > bookName.length() ? bookName.length() : start + titileZiNumOfLine), width / 2, bookTitileStartHeight, startTipPaint);
                bookTitileStartHeight = bookTitileStartHeight + titileFontPixSize + 20;
            }

            int footerFontSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_index_page_footer_title_size);
            // The footer baseline sits 20 px plus one footer font size above the body view's
            // footer area; the separator line is drawn a further font size plus 20 px higher.
            int start = height - 20 - footerFontSize - bookBodyView.getFooterHeight();
            startTipPaint.setTextSize(footerFontSize);
            startTipPaint.setColor(settingInfo.getFontColor());
            startTipPaint.setTypeface(Typeface.DEFAULT);
            canvas.drawText("★★★" + getResources().getString(R.string.app_name) + "★★★", width / 2, start, startTipPaint);
            start = start - footerFontSize - 20;
            startTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawLine(30 , start, width - 30, start, startTipPaint);
        }
    }

    public boolean isShowChapterStartTip() {
        return bDrawChapterStartTip;
    }

    /**
     * The auto-read control methods act only when the current animator is an AutoReadFlipPage and
     * do nothing in other modes.
     */
    public void setAutoReadSpeed(int speed) {
        if (flipPage != null) {
            if (flipPage instanceof AutoReadFlipPage) {
                ((AutoReadFlipPage) flipPage).setAutoReadSpeed(speed);
            }
        }
    }

    public void resumeAutoReading() {
        if (flipPage != null) {
            if (flipPage instanceof AutoReadFlipPage) {
                ((AutoReadFlipPage) flipPage).onResume();
            }
        }
    }

    public void pauseAutoReading() {
        if (flipPage != null) {
            if (flipPage instanceof AutoReadFlipPage) {
                ((AutoReadFlipPage) flipPage).onPause();
            }
        }
    }

    /**
     * Prepares the next page and starts the auto-read scroll. When no next page exists, or the
     * chapter end was already reached, it resets the flags, stops the animator and asks the
     * activity for the next chapter.
     */
    public void doInitAutoRead() {
        if (isAutoReadMode()) {
            if (!isChapterEnd && createFlipPageBitmap(true)) {
                isFlipPageAnimation = true;
                AutoReadFlipPage flipPage = (AutoReadFlipPage) this.flipPage;
                if (flipPage != null)
                    flipPage.start();

            } else {
                isChapterEnd = false;
                isFlipPageAnimation = false;
                AutoReadFlipPage flipPage = (AutoReadFlipPage) this.flipPage;
                if (flipPage != null) {
                    flipPage.stop();
                }
                flipChapter(true);
            }
        }
    }

    /**
     * Stops any auto-read scroll and drops the animator, so touch handling must not reach onDown
     * afterwards.
     */
    public void onDestroy() {
        stopAutoRead();
        flipPage = null;
    }

    public void stopAutoRead() {
        isFlipPageAnimation = false;
        if (flipPage != null) {
            if (flipPage instanceof AutoReadFlipPage) {
                ((AutoReadFlipPage) flipPage).stop();
            }
        }
    }

    /**
     * Reads the flip type from the app settings each time rather than from the cached settingInfo,
     * so a mode change applies before initSetting runs again.
     */
    public boolean isAutoReadMode() {
        return XApp.getInstance().getAppSetting().getReadFlipType() == FlipType.auto_read;
    }

}
