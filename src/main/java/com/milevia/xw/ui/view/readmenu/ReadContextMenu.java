/*
 * Builds the reader's overlay menu: a top bar and a bottom bar that slide in and out, a row of
 * five action items, and bottom popups (style, brightness, settings, font, auto-read, TTS) that
 * take the bars' place. The host activity is held weakly through init, and each action that
 * reaches it first checks that it exists and is not finishing. Hiding runs the slide-out
 * animations, then after ANIMATION_DURATION a HideMenuRunnable on the main handler sets the view
 * GONE and runs an optional follow-up. Item clicks use that follow-up to open a popup or close the
 * book only after the bars have left. One popup at a time is tracked in mShowingWidget, and
 * dismissing any popup asks the activity to show its banner again.
 */
package com.milevia.xw.ui.view.readmenu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.download.RemoteDownloadState;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.widget.XMViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for clicks on the back, bookmark and book-info buttons; the root view's own click
 * listener is replaced in initView.
 */
public class ReadContextMenu extends FrameLayout implements View.OnClickListener {
    /**
     * Action ids are matched in ItemClickListener and show(); they are not positions, so the row
     * order comes from initMainMenus alone.
     */
    private static final int ACTION_CATA = 0;
    private static final int ACTION_DOWNLOAD = 1;
    private static final int ACTION_SETTING = 4;
    private static final int ACTION_STYLE = 2;
    /**
     * Milliseconds for the slide animations, and also the delay before HideMenuRunnable sets the
     * view GONE, so the two stay in step.
     */
    private static final int ANIMATION_DURATION = 200;
    private static final int ACTION_BRIGHTNESS = 3;
    private ReadAutoReadWidget mAutoReadWidget;
    /**
     * Measured bar heights, used as the off-screen translation distances.
     */
    private int mBottomHeight;
    private View mBottomLayout;
    private ReadBrightnessWidget mBrightessWidget;
    private ReadFontWidget mFontWidget;
    private LayoutInflater mInflater;
    private LinearLayout mItemLayout;
    private ReadTranslationWidget mLanConverterFloatWidget;
    private Handler mMainHandler;
    private List<MenuItemView> mMainItems;
    private ReadProgressWidget mProgressWidget;
    private ReadSettingWidget mSettingWidget;
    /**
     * The bottom popup currently shown, or null; dismissShowingWidget and showBottomPopuMenu keep
     * it in sync.
     */
    private PopupWindow mShowingWidget;
    private ReadContextThemeLayout mStyleWidget;
    private ReadTTSWidget mTTSWidget;
    private TextView mTitleView;
    private int mTopHeight;
    private View mTopMainView;
    /**
     * Held weakly so the menu does not keep a closed activity alive; every get() result can be
     * null.
     */
    private WeakReference<XWNovelReadActivity> mWRActivity;
    /**
     * Opens the TTS popup, creating it once with a dismiss listener that restores the banner. The
     * menu is hidden only when the popup is not already up, because showBottomPopuMenu treats a
     * call for a showing popup as a toggle and dismisses it.
     */
    private final Runnable showTTSMenu = new Runnable() {
        @Override
        public void run() {
            if (ReadContextMenu.this.mTTSWidget == null) {
                // Reads mWRActivity without a null check, so init must have run before this popup
                // is first opened.
                ReadContextMenu.this.mTTSWidget = new ReadTTSWidget(ReadContextMenu.this.mWRActivity.get());
                ReadContextMenu.this.mTTSWidget.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        ReadContextMenu.this.showBanner();
                    }
                });
            }
            if (!ReadContextMenu.this.mTTSWidget.isShowing()) {
                ReadContextMenu.this.hide(null);
            }
            ReadContextMenu.this.showBottomPopuMenu(ReadContextMenu.this.mTTSWidget);
        }
    };
    private final Runnable showSettingMenu = new Runnable() {
        @Override
        public void run() {
            if (ReadContextMenu.this.mSettingWidget == null) {
                ReadContextMenu.this.mSettingWidget = new ReadSettingWidget(ReadContextMenu.this.mWRActivity.get());
                ReadContextMenu.this.mSettingWidget.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        ReadContextMenu.this.showBanner();
                    }
                });
            }
            // With another popup up, hide only dismisses that popup; otherwise it slides the bars
            // out and schedules another HideMenuRunnable for the already hidden menu.
            ReadContextMenu.this.hide(null);
            ReadContextMenu.this.showBottomPopuMenu(ReadContextMenu.this.mSettingWidget);
        }
    };
    private Runnable showStyleMenu = new Runnable() {
        @Override
        public void run() {
            if (ReadContextMenu.this.mStyleWidget == null) {
                ReadContextMenu.this.mStyleWidget = new ReadContextThemeLayout(ReadContextMenu.this.mWRActivity.get());
                ReadContextMenu.this.mStyleWidget.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        ReadContextMenu.this.showBanner();
                    }
                });
            }
            ReadContextMenu.this.hide(null);
            ReadContextMenu.this.showBottomPopuMenu(ReadContextMenu.this.mStyleWidget);
        }
    };
    private Runnable showFontMenu = new Runnable() {
        @Override
        public void run() {
            if (ReadContextMenu.this.mFontWidget == null) {
                ReadContextMenu.this.mFontWidget = new ReadFontWidget(ReadContextMenu.this.mWRActivity.get());
                ReadContextMenu.this.mFontWidget.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        ReadContextMenu.this.showBanner();
                    }
                });
            }
            ReadContextMenu.this.hide(null);
            ReadContextMenu.this.showBottomPopuMenu(ReadContextMenu.this.mFontWidget);
        }
    };
    /**
     * Same toggle as the TTS runnable, but its dismiss listener also resumes auto-reading when the
     * activity is alive and still in auto-read mode.
     */
    private Runnable showAutoReadMenu = new Runnable() {
        @Override
        public void run() {
            if (ReadContextMenu.this.mAutoReadWidget == null) {
                ReadContextMenu.this.mAutoReadWidget = new ReadAutoReadWidget(ReadContextMenu.this.mWRActivity.get());
                ReadContextMenu.this.mAutoReadWidget.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        ReadContextMenu.this.showBanner();
                        XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
                        if (readActivity != null && !readActivity.isFinishing() && readActivity.isAutoReadMode()) {
                            readActivity.resumeAutoRead();
                        }
                    }
                });
            }
            if (!ReadContextMenu.this.mAutoReadWidget.isShowing()) {
                ReadContextMenu.this.hide(null);
            }
            ReadContextMenu.this.showBottomPopuMenu(ReadContextMenu.this.mAutoReadWidget);
        }
    };
    private Runnable showBrightnessMenu = new Runnable() {
        @Override
        public void run() {
            if (ReadContextMenu.this.mBrightessWidget == null) {
                ReadContextMenu.this.mBrightessWidget = new ReadBrightnessWidget(ReadContextMenu.this.mWRActivity.get());
                ReadContextMenu.this.mBrightessWidget.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        ReadContextMenu.this.showBanner();
                    }
                });
            }
            ReadContextMenu.this.hide(null);
            ReadContextMenu.this.showBottomPopuMenu(ReadContextMenu.this.mBrightessWidget);
        }
    };
    /**
     * Asks the activity to show the chapter list, then hides whatever part of the menu is still
     * up.
     */
    private Runnable toCataLogRunnable = new Runnable() {
        @Override
        public void run() {
            XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
            if (readActivity != null && !readActivity.isFinishing()) {
                readActivity.showCategory();
            }
            ReadContextMenu.this.hide(null);
        }
    };
    /**
     * Passed to hide by the back button, so the activity closes only after the bars finish sliding
     * out.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
            if (readActivity != null && !readActivity.isFinishing()) {
                readActivity.doClose();
            }
        }
    };

    /**
     * Runs on the main handler after the slide-out. It marks the progress widget's menu as hidden,
     * sets the menu GONE, then runs the follow-up once and drops it, so a repeated run only hides.
     */
    class HideMenuRunnable implements Runnable {
        private Runnable mRunnable;

        public HideMenuRunnable(Runnable runnable) {
            this.mRunnable = runnable;
        }

        @Override
        public void run() {
            ReadContextMenu.this.mProgressWidget.setMenuShowing(false);
            ReadContextMenu.this.setVisibility(View.GONE);
            if (this.mRunnable != null) {
                this.mRunnable.run();
                this.mRunnable = null;
            }
        }
    }

    public ReadContextMenu(Context context) {
        super(context);
        initView();
    }

    public ReadContextMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReadContextMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Must be called after construction and before the menu is shown; it hands the activity to the
     * two child widgets that need it.
     */
    public void init(XWNovelReadActivity activity) {
        this.mWRActivity = new WeakReference<>(activity);
        this.mProgressWidget.init(this.mWRActivity.get());
        this.mLanConverterFloatWidget.init(this.mWRActivity.get());
    }

    /**
     * The bars are measured unconstrained (measure(0, 0) is UNSPECIFIED) to learn their natural
     * heights before any layout pass. Zero-duration animations then push them off-screen, so the
     * menu starts hidden.
     */
    private void initView() {
        this.mMainHandler = new Handler(Looper.getMainLooper());
        setOnClickListener(this);
        this.mInflater = LayoutInflater.from(getContext());
        this.mInflater.inflate(R.layout.ft_read_context_menu_layout, this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.txt_add_bookmark).setOnClickListener(this);
        findViewById(R.id.txt_book_info).setOnClickListener(this);
        this.mTitleView = (TextView) findViewById(R.id.txt_title);
        this.mBottomLayout = findViewById(R.id.menu_main_bottom_layout);
        this.mItemLayout = (LinearLayout) findViewById(R.id.menu_main_item_layout);
        this.mTopMainView = findViewById(R.id.ft_read_top_main);
        this.mTopMainView.setOnClickListener(this);
        this.mTopMainView.measure(0, 0);
        this.mTopHeight = this.mTopMainView.getMeasuredHeight();
        hideTopBar(0L);
        this.mProgressWidget = (ReadProgressWidget) findViewById(R.id.menu_main_jump_layout);
        this.mLanConverterFloatWidget = (ReadTranslationWidget) findViewById(R.id.ft_menu_main_lanmode_trans_float_layout);
        // Items must be added before the bottom layout is measured, since they add to its height.
        initMainMenus();
        this.mBottomLayout.measure(0, 0);
        this.mBottomHeight = this.mBottomLayout.getMeasuredHeight();
        hideBottom(0L);
        // Replaces the listener set above for the root view: a tap outside the bars closes the
        // menu and restores the banner, while the child buttons still route to onClick.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadContextMenu.this.hide(null);
                ReadContextMenu.this.showBanner();
            }
        });
    }

    /**
     * Slides the top bar from one bar height above its place down to 0; hideTopBar runs the
     * reverse. With mTopHeight 120, translationY animates from -120 to 0.
     */
    private void showTopBar(long animaDuring) {
        ObjectAnimator a = ObjectAnimator.ofFloat(this.mTopMainView, "translationY", -this.mTopHeight, 0.0f);
        a.setDuration(animaDuring);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start();
    }

    private void hideTopBar(long animaDuring) {
        ObjectAnimator a = ObjectAnimator.ofFloat(this.mTopMainView, "translationY", 0.0f, -this.mTopHeight);
        a.setDuration(animaDuring);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start();
    }

    /**
     * Bottom-bar counterpart: to hide, it moves down by its own height, and to show, it moves back
     * to 0.
     */
    private void showBottom(long animaDuring) {
        ObjectAnimator a = ObjectAnimator.ofFloat(this.mBottomLayout, "translationY", this.mBottomHeight, 0.0f);
        a.setDuration(animaDuring);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start();
    }

    private void hideBottom(long animaDuring) {
        ObjectAnimator a = ObjectAnimator.ofFloat(this.mBottomLayout, "translationY", 0.0f, this.mBottomHeight);
        a.setDuration(animaDuring);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start();
    }

    /**
     * Builds the items in row order: directory, download, display, brightness, settings. Each view
     * gets width 0 and weight 1, so the five items split the row into equal fifths.
     */
    private void initMainMenus() {
        this.mMainItems = new ArrayList<>();
        this.mMainItems.add(new MenuItemView(ACTION_CATA, XApp.getInstance().getResources().getString(R.string.txt_directory), R.drawable.ft_read_menu_i_dir_selector));
        this.mMainItems.add(new DownloadMenuItemView());
        this.mMainItems.add(new MenuItemView(ACTION_STYLE, XApp.getInstance().getResources().getString(R.string.hint_read_menu_display), R.drawable.ft_read_menu_i_style_selector));
        this.mMainItems.add(new MenuItemView(ACTION_BRIGHTNESS, XApp.getInstance().getResources().getString(R.string.txt_menu_light), R.drawable.ft_read_menu_i_brightness_selector));
        this.mMainItems.add(new MenuItemView(ACTION_SETTING, XApp.getInstance().getResources().getString(R.string.setting), R.drawable.ft_read_menu_i_settings_selector));

        for (MenuItemView item : this.mMainItems) {
            ViewGroup itemView;
            // Only the download item uses the layout with a progress label, which
            // DownloadMenuItemView keeps for its state updates.
            if (item.actionId == ACTION_DOWNLOAD) {
                itemView = (ViewGroup) this.mInflater.inflate(R.layout.wm_read_menu_download_gv_item, null);
                item.iconView = (ImageView) itemView.findViewById(R.id.item_image);
                item.iconView.setImageResource(item.imgResId);
                item.pointView = (ImageView) itemView.findViewById(R.id.iv_point);
                // Dot indicators start hidden; show() turns on the directory item's dot for
                // collected books.
                item.pointView.setVisibility(View.GONE);
                item.titleView = (TextView) itemView.findViewById(R.id.item_text);
                item.titleView.setText(item.title);
                final DownloadMenuItemView downloadMenuItemView = (DownloadMenuItemView) item;
                downloadMenuItemView.txtProgress = (TextView) itemView.findViewById(R.id.txt_progress);
            } else {
                itemView = (ViewGroup) this.mInflater.inflate(R.layout.ft_read_menu_gv_item, null);
                item.iconView = (ImageView) itemView.findViewById(R.id.item_image);
                item.iconView.setImageResource(item.imgResId);
                item.pointView = (ImageView) itemView.findViewById(R.id.iv_point);
                item.pointView.setVisibility(View.GONE);
                item.titleView = (TextView) itemView.findViewById(R.id.item_text);
                item.titleView.setText(item.title);
            }
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            this.mItemLayout.addView(itemView, this.mItemLayout.getChildCount(), param);
            itemView.setOnClickListener(new ItemClickListener(item));
        }
        this.mItemLayout.measure(0, 0);
    }

    /**
     * Cancels any pending HideMenuRunnable first, so calling show during the 200 ms slide-out
     * keeps the menu from being set GONE afterwards.
     */
    public void show(BBNovel workFavBook, boolean isCollect, boolean canBookmark) {
        this.mMainHandler.removeCallbacksAndMessages(null);
        // INVISIBLE rather than GONE keeps the bookmark button's space, so the top bar layout does
        // not shift.
        findViewById(R.id.txt_add_bookmark).setVisibility(canBookmark ? View.VISIBLE : View.INVISIBLE);
        // With a null book, the items and the title keep whatever the previous show set.
        if (workFavBook != null) {
            for (MenuItemView item : this.mMainItems) {
                if (item.actionId == ACTION_CATA) {
                    item.pointView.setVisibility(isCollect ? View.VISIBLE : View.GONE);
                } else {
                    if (item.actionId == ACTION_DOWNLOAD) {
                        // Binds the book to the download item, which reads the book's current
                        // download state and refreshes its look.
                        item.init(workFavBook);
                    }
                }
            }
            this.mTitleView.setText(workFavBook.getName());
            LinearLayout.LayoutParams txtParam = (LinearLayout.LayoutParams) this.mTitleView.getLayoutParams();
            // Caps the title at half the screen width.
            txtParam.width = XApp.getInstance().getScreenWidth() / 2;
            this.mTitleView.setLayoutParams(txtParam);
        }
        setVisibility(View.VISIBLE);
        doChangedStyle();
        this.mProgressWidget.setMenuShowing(true);
        // Resets the progress and translation widgets to visible before both bars slide in.
        showDefaultLayout();
        showBottom(ANIMATION_DURATION);
        showTopBar(ANIMATION_DURATION);
    }

    public void doChangedStyle() {
    }

    private void showBanner() {
        XWNovelReadActivity readActivity = this.mWRActivity != null ? this.mWRActivity.get() : null;
        if (readActivity != null && !readActivity.isFinishing()) {
            readActivity.showBannerAdView();
        }
    }

    private void showDefaultLayout() {
        this.mProgressWidget.setVisibility(View.VISIBLE);
        this.mLanConverterFloatWidget.setVisibility(View.VISIBLE);
    }

    /**
     * True while the bars are visible, or while the style, font or auto-read popup is up.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE
                || (this.mStyleWidget != null && this.mStyleWidget.isShowing())
                || (this.mFontWidget != null && this.mFontWidget.isShowing())
                || (this.mAutoReadWidget != null && this.mAutoReadWidget.isShowing());
    }

    /**
     * Removes pending posts first, so no HideMenuRunnable runs after the child widgets are
     * released. After this call the menu must not be shown or hidden again, because those paths
     * use the fields cleared here.
     */
    public void onDestroy() {
        this.mMainHandler.removeCallbacksAndMessages(null);
        if (this.mLanConverterFloatWidget != null) {
            this.mLanConverterFloatWidget.onDestroy();
        }
        this.mLanConverterFloatWidget = null;
        if (this.mProgressWidget != null) {
            this.mProgressWidget.destroy();
        }
        this.mProgressWidget = null;
        this.mFontWidget = null;
        this.mStyleWidget = null;
        this.mShowingWidget = null;
        this.mInflater = null;
    }

    /**
     * Dismissing an open popup takes priority: when dismissShowingWidget closes one, the bars are
     * left untouched and finishRunnable is not run. Otherwise the bars slide out, and after
     * ANIMATION_DURATION the menu goes GONE and finishRunnable runs.
     */
    public void hide(Runnable finishRunnable) {
        if (!dismissShowingWidget()) {
            this.mProgressWidget.hideUndo();
            hideBottom(ANIMATION_DURATION);
            hideTopBar(ANIMATION_DURATION);
            // Clears any earlier pending hide, so only this hide's follow-up runs.
            this.mMainHandler.removeCallbacksAndMessages(null);
            this.mMainHandler.postDelayed(new HideMenuRunnable(finishRunnable), ANIMATION_DURATION);
        }
    }

    /**
     * Returns true only when the tracked popup was showing and has now been dismissed. A reference
     * to a popup that is already closed returns false and stays in place.
     */
    private boolean dismissShowingWidget() {
        if (this.mShowingWidget == null || !this.mShowingWidget.isShowing()) {
            return false;
        }
        this.mShowingWidget.dismiss();
        this.mShowingWidget = null;
        return true;
    }

    /**
     * Acts as a toggle: a call for the popup already on screen just closes it. Otherwise any other
     * popup is closed first, and the new one is shown at the bottom of the activity's decor view,
     * which requires this view's context to be an Activity.
     */
    private void showBottomPopuMenu(PopupWindow popupWindow) {
        if (popupWindow.isShowing()) {
            dismissShowingWidget();
            return;
        }
        dismissShowingWidget();
        popupWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        this.mShowingWidget = popupWindow;
    }

    /**
     * Handles the three top-bar buttons; each reaches the activity only if it is still alive, then
     * the menu hides.
     */
    @Override
    public void onClick(View v) {
        XWNovelReadActivity readActivity;
        switch (v.getId()) {
            case R.id.txt_add_bookmark:
                readActivity = this.mWRActivity != null ? this.mWRActivity.get() : null;
                if (readActivity != null && !readActivity.isFinishing()) {
                    readActivity.addBookMark();
                }
                hide(null);
                return;
            case R.id.btn_back:
                // The activity closes in the follow-up, after the slide-out.
                hide(this.finishRunnable);
                return;
            case R.id.txt_book_info:
                readActivity = this.mWRActivity != null ? this.mWRActivity.get() : null;
                if (readActivity != null && !readActivity.isFinishing()) {
                    // Records the book in the reading history, then opens its detail page, built
                    // from the reader's current book info.
                    readActivity.menuAddBookHistory();
                    XApp.getInstance().startActivity(XWNovelDetailActivity.Instance(XApp.getInstance(), BBNovel.createFromReadInfo(readActivity.getBookInfo())));
                }
                hide(null);
                return;
            default:
                return;
        }
    }

    /**
     * Public entry points that run the auto-read and TTS popups directly, without waiting for a
     * hide.
     */
    public void doShowAutoRead() {
        this.showAutoReadMenu.run();
    }

    public void doShowTTSMenu() {
        this.showTTSMenu.run();
    }

    /**
     * Only DownloadMenuItemView overrides updateUI, so in effect this refreshes the download item
     * alone.
     */
    public void UpdateUI() {
        for (MenuItemView item : this.mMainItems) {
            item.updateUI();
        }
    }

    public void updateBookDownloadFinishedUI() {
        for (MenuItemView item : this.mMainItems) {
            if (item instanceof DownloadMenuItemView) {
                ((DownloadMenuItemView) item).updateDownloadFinished();
            }
        }
    }

    /**
     * Stops at the first download item, since the list holds only one.
     */
    public void updateBookDownloadStateUI(int status, int progress) {
        for (MenuItemView item : this.mMainItems) {
            if (item instanceof DownloadMenuItemView) {
                ((DownloadMenuItemView) item).updateBookDownloadStateUI(status, progress);
                break;
            }
        }
    }

    /**
     * Popup items pass their runnable to hide, so each popup opens only after the bars leave; the
     * download item toggles in place and keeps the menu up.
     */
    class ItemClickListener implements View.OnClickListener {
        private MenuItemView mItem;

        public ItemClickListener(MenuItemView item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            switch (this.mItem.actionId) {
                case ACTION_CATA:
                    ReadContextMenu.this.hide(ReadContextMenu.this.toCataLogRunnable);
                    return;
                case ACTION_DOWNLOAD:
                    DownloadMenuItemView downloadMenuItemView = (DownloadMenuItemView) this.mItem;
                    if (downloadMenuItemView.isDownloading) {
                        downloadMenuItemView.stopDownload();
                        return;
                    } else {
                        downloadMenuItemView.startDownload();
                        return;
                    }
                case ACTION_STYLE:
                    ReadContextMenu.this.hide(ReadContextMenu.this.showStyleMenu);
                    return;
                case ACTION_BRIGHTNESS:
                    ReadContextMenu.this.hide(ReadContextMenu.this.showBrightnessMenu);
                    return;
                case ACTION_SETTING:
                    ReadContextMenu.this.hide(ReadContextMenu.this.showSettingMenu);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Holds one item's data and the views bound to it in initMainMenus; the view fields stay null
     * until then.
     */
    public class MenuItemView {
        public boolean checked;
        public int actionId = 0;
        public ImageView iconView;
        public int imgResId;
        public ImageView pointView;
        public String title;
        public TextView titleView;

        public MenuItemView(int id, String title, int imgResId) {
            this.actionId = id;
            this.title = title;
            this.imgResId = imgResId;
        }

        public void updateUI() {
        }

        /**
         * The base init and updateUI do nothing; the download item overrides both.
         */
        public void init(BBNovel workFavBook) {
        }
    }

    public class DownloadMenuItemView extends MenuItemView {
        /**
         * Tracks whether a download is believed to be active, and so picks start or stop when the
         * item is clicked.
         */
        private boolean isDownloading = false;
        private TextView txtProgress;
        private BBNovel workFavBook;

        public DownloadMenuItemView() {
            super(ACTION_DOWNLOAD, XApp.getInstance().getResources().getString(R.string.download), R.drawable.ft_read_menu_i_download_selector);
        }

        /**
         * Does nothing until init has bound a book. The flag is cleared even when the activity is
         * gone, and updateUI then shows the idle or running look based on the activity's download
         * state.
         */
        public void stopDownload() {
            if (this.workFavBook != null) {
                XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
                if (readActivity != null && !readActivity.isFinishing()) {
                    readActivity.deleteDownloadTask(this.workFavBook.getId());
                }
                this.isDownloading = false;
                updateUI();
            }
        }

        /**
         * Marks the item as downloading only when the activity was alive to take the request.
         */
        public void startDownload() {
            XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
            if (readActivity != null && !readActivity.isFinishing()) {
                readActivity.downloadBook();
                this.isDownloading = true;
                updateUI();
            }
        }

        /**
         * Stops the spinning animation and restores the idle icon and title; the views must
         * already be bound by initMainMenus.
         */
        public void updateDownloadFinished() {
            this.isDownloading = false;
            this.txtProgress.setVisibility(View.GONE);
            this.iconView.clearAnimation();
            this.iconView.setImageResource(this.imgResId);
            this.titleView.setText(this.title);
        }

        /**
         * A non-null download state from the activity means a download is known; it is shown as a
         * spinning icon, a fixed label and a percentage. Otherwise the idle look returns. If max
         * is 0 or less, it is set to 100 and process to 0, written into the state object itself
         * before the division.
         */
        public void updateBookDownloadStateUI(int status, int progress) {
            XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
            RemoteDownloadState state = readActivity != null && !readActivity.isFinishing() && this.workFavBook != null ? readActivity.getDownloadState(this.workFavBook.getId()) : null;
            if (state != null) {
                this.txtProgress.setVisibility(View.VISIBLE);
                this.iconView.setImageResource(R.drawable.ic_read_menu_item_downloading);
                this.iconView.startAnimation(AnimationUtils.loadAnimation(XApp.getInstance().getApplicationContext(), R.anim.anim_full_rotation_infinitely));
                XMViewUtil.setText(this.titleView, "暂停");
                if (state.max <= 0) {
                    state.max = 100;
                    state.process = 0;
                }
                // The percentage is process times 100 over getMax(), formatted to one decimal
                // place; with process 250 and getMax() 1000, the label reads 25.0%.
                float percent = (state.process * 100.0f) / state.getMax();
                XMViewUtil.setText(this.txtProgress, String.format("%.1f%%", Float.valueOf(percent)));
                return;
            }
            this.txtProgress.setVisibility(View.GONE);
            this.iconView.clearAnimation();
            this.iconView.setImageResource(this.imgResId);
            this.titleView.setText(this.title);
        }

        /**
         * Same display logic as updateBookDownloadStateUI, except that a max of 0 or less becomes
         * 1000 while process is kept. For example, process 50 then shows 5.0% if getMax() reports
         * that 1000.
         */
        @Override
        public void updateUI() {
            XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
            RemoteDownloadState state = readActivity != null && !readActivity.isFinishing() && this.workFavBook != null ? readActivity.getDownloadState(this.workFavBook.getId()) : null;
            if (state != null) {
                this.txtProgress.setVisibility(View.VISIBLE);
                this.iconView.setImageResource(R.drawable.ic_read_menu_item_downloading);
                this.iconView.startAnimation(AnimationUtils.loadAnimation(XApp.getInstance().getApplicationContext(), R.anim.anim_full_rotation_infinitely));
                XMViewUtil.setText(this.titleView, "暂停");
                if (state.max <= 0) {
                    state.max = 1000;
                }
                float progress = (state.process * 100.0f) / state.getMax();
                XMViewUtil.setText(this.txtProgress, String.format("%.1f%%", Float.valueOf(progress)));
                return;
            }
            this.txtProgress.setVisibility(View.GONE);
            this.iconView.clearAnimation();
            this.iconView.setImageResource(this.imgResId);
            this.titleView.setText(this.title);
        }

        /**
         * Stores the book. For a non-null book, isDownloading is derived from whether the alive
         * activity has a download state for its id; a null book leaves the flag as it was.
         */
        @Override
        public void init(BBNovel workFavBook) {
            this.workFavBook = workFavBook;
            if (workFavBook != null) {
                XWNovelReadActivity readActivity = ReadContextMenu.this.mWRActivity != null ? ReadContextMenu.this.mWRActivity.get() : null;
                this.isDownloading = (readActivity != null && !readActivity.isFinishing() ? readActivity.getDownloadState(workFavBook.getId()) : null) != null;
                updateUI();
            }
        }
    }
}
