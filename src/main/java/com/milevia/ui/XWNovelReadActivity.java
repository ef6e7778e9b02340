/*
 * Runs the reading screen for one book at a time. It takes a ReadBookInfo from the launch intent
 * or saved state and, when the book's metadata is incomplete, fetches it from a Bmob table, a web
 * content fetcher or both in a type-dependent order. It then loads the chapter directory and makes
 * sure the target chapter is cached before handing bookInfo to BookView for rendering. Blocking
 * work runs through runOnBackgroundThread, and results come back via runOnUiThread guarded by
 * isFinishing and the shared isCanceled flag. The same bookInfo object carries the book and
 * position through chapter jumps, bookmarks, history saving and shelf prompts. The activity also
 * drives banner and interstitial ad visibility, the wake lock and the saving and restoring of the
 * flip type around auto-read.
 */
package com.milevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.BookContentTipDialogUtil;
import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.UserAppState;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.content.ShelfDataSyncService;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.dialog.ConfirmDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.base.Tools;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.base.view.BookView;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ppdata.PayUtil;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;
import com.milevia.xw.ui.view.readmenu.ReadContextMenu;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mx.ad.InterAdCallBack;
import org.mx.ad.XFBanner;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class XWNovelReadActivity extends BaseAppCompatActivity implements
        LocalDownloadManagerService.LoalDownloadCallBack {
    /**
     * Key for the serialized ReadBookInfo both in the launch intent extra and in the saved-state
     * bundle; the Instance* factories, receiveMessage, onSaveInstanceState and onRestore must all
     * agree on it.
     */
    private static final String READ_START_KEY = "ft_read_start_key";
    /**
     * Static and volatile, so one flag covers every instance of this screen. nextChapter and
     * previousChapter set it and do nothing while it is true. In this file it is cleared only when
     * no neighbouring chapter exists and in onDestroy; other callers can clear it through
     * setIsFlipChapter.
     */
    private static volatile boolean isFlipChapter = false;
    /**
     * Messages handed to showLoading while book metadata or a chapter is loading; filled once in
     * the static block below.
     */
    private final static List<String> loadTips = new ArrayList<String>();

    static {
        loadTips.add("首次阅读本书，时间可能会久一点哟");
        loadTips.add("目录内容比较多，时间可能久一点，主人请给我点耐心");
        loadTips.add("正在努力获取内容...");
        loadTips.add("等的不耐烦了！让我给你跳个舞，好不好？");
    }
   /**
    * Banner view, looked up only when banner ads are enabled in initAdmobAD, so it stays null
    * otherwise and every use null-checks it.
    */
   private XFBanner mAdView;
    ReadContextMenu readMenu;
    private BookView bookView = null;
    /**
     * Passed to BookView when a chapter opens; previousChapter sets it from its argument and
     * nextChapter clears it.
     */
    private boolean isReachedEnd = false;
    /**
     * Default only until initSetting overwrites it with the configured number of chapters to
     * cache.
     */
    private int customTotalCacheNum = 3;
    private int cacheNumber = 1;
    private float scale = 0;
    /**
     * Created by setKeepScreenOn, released in onPause, acquired again in onResume, and released
     * and nulled in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private boolean bShowBannerAD;
    private boolean bShowInterAD;
    /**
     * Set by onNewIntent so the next onResume makes the banner visible again for the newly opened
     * book.
     */
    private boolean resetBannerViewFlag = false;
    private View vAdRoot;
    /**
     * Directory of the current book with volume entries removed. It is rebuilt on a background
     * thread inside a synchronized block and read on the UI thread by getNextChapter and
     * getPreviousChapter.
     */
    private List<Chapter> mAllChapters = new ArrayList<>();
    /**
     * Cleared when a loader shows its loading dialog and set by that dialog's cancel listener;
     * background loaders check it before posting content to the UI, so a cancelled open does not
     * replace the error dialog with the book.
     */
    private boolean isCanceled = false;//用户是否取消了打开书籍

    private String content = "";

    private SettingInfoV1 setting = null;

    /**
     * Registered with XWFrameActivity only when interstitial ads are enabled. It pauses
     * auto-reading while an interstitial is on screen and resumes it when the ad closes; both
     * handlers post to the UI thread and skip the work once the activity is finishing.
     */
    InterAdCallBack interAdCallback = new InterAdCallBack() {

        @Override
        public void onAdShow() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing() == false) {
                        if (bookView != null && bookView.isAutoReadMode()) {
                            bookView.pauseAutoReading();
                        }
                    }
                }
            });
        }

        @Override
        public void onAdClose() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing() == false) {
                        if (bookView != null && bookView.isAutoReadMode()) {
                            bookView.resumeAutoReading();
                        }
                    }
                }
            });
        }
    };
    /**
     * Cleared at the start of every open, jump and error dialog and set only by
     * doAfterOpenBookContentOk; doClose uses it to decide whether to save history and offer the
     * shelf prompt.
     */
    private boolean isOpenChapterOk = false;//章节是否打开成功

    public static boolean isIsFlipChapter() {
        return isFlipChapter;
    }

    /**
     * Lets code outside this class release the flip guard that nextChapter and previousChapter
     * check.
     */
    public static void setIsFlipChapter(boolean mIsFlipChapter) {
        isFlipChapter = mIsFlipChapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // Ad SDK initialisation failures are only logged so the reader still opens.
            MobileAds.initialize(this, getResources().getString(R.string.ft_ad_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registers this screen for download progress callbacks; onDestroy unregisters it.
        LocalDownloadManagerService.register(this);
        scale = getResources().getDisplayMetrics().density;
        // Window settings (full screen, orientation, brightness, wake lock) are applied before the
        // layout is inflated.
        initSetting(true);

        setContentView(R.layout.fr_read_main);
        StatusBarCompat.compat(this, Color.BLACK);
        readMenu = (ReadContextMenu) findViewById(R.id.ft_read_main_menu);
        readMenu.init(this);

        FrameLayout f_container = (FrameLayout) findViewById(R.id.f_container);
        vAdRoot = findViewById(R.id.ad_container);
        // initAdmobAD dereferences vAdRoot, so the container lookup on the line above must come
        // first.
        initAdmobAD();
        bookView = new BookView(this);
        // Inserted at index 0 so BookView is drawn beneath the container's other children and
        // fills it.
        f_container.addView(bookView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Runs last because every loading path ends in calls on bookView and readMenu.
        handleReadBookAction(savedInstanceState);
    }

    @Override
    public void onDownloadStateChanged(final String bookId, int state, int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only refreshes the menu while it is showing and only for events about the book
                // open here, so progress of other downloads is ignored.
                if (isFinishing() == false
                        && readMenu != null && readMenu.isShowing()
                        && bookInfo != null && bookInfo.book_id != null
                        && bookInfo.book_id.equals(bookId)) {
                    readMenu.updateBookDownloadStateUI(state, progress);
                }
            }
        });
    }

    @Override
    public void onDownloadStateFinished(final String bookId, final boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() == false
                        && readMenu != null && readMenu.isShowing()
                        && bookInfo != null && bookInfo.book_id != null
                        && bookInfo.book_id.equals(bookId)) {
                    readMenu.updateBookDownloadFinishedUI();
                }
            }
        });
    }

    @Override
    public void onDownloadDeleted(final String bookId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A deleted download resets the menu the same way a finished one does.
                if (isFinishing() == false
                        && readMenu != null && readMenu.isShowing()
                        && bookInfo != null && bookInfo.book_id != null
                        && bookInfo.book_id.equals(bookId)) {
                    readMenu.updateBookDownloadFinishedUI();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes receiveMessage, which reads getIntent, pick up the new
        // book instead of the one that started the activity.
        setIntent(intent);
        resetBannerViewFlag = true;
        // A null bundle routes the new intent through receiveMessage rather than onRestore.
        handleReadBookAction(null);
    }


    /**
     * 处理阅读书籍
     *
     * @param savedInstanceState
     */
    private void handleReadBookAction(Bundle savedInstanceState) {
        // A null bundle means a fresh launch or a new intent, so the book comes from the intent;
        // otherwise bookInfo is rebuilt from the saved state.
        if (savedInstanceState == null) {
            receiveMessage();
        } else {
            onRestore(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The live offset is copied into bookInfo before serialising so a restore reopens at
            // the same place; if no book was ever opened the exception is only logged and super
            // still saves the view state.
            bookInfo.readOffset = bookView.getOffset();
            outState.putSerializable(READ_START_KEY, bookInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    private void receiveMessage() {
        try {
            Intent intent = getIntent();
            // A missing extra gives a null tempInfo, which doOpenBook ignores.
            ReadBookInfo tempInfo = (ReadBookInfo) intent.getSerializableExtra(READ_START_KEY);
            doOpenBook(tempInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        // Re-shows the banner once after onNewIntent; the flag is cleared first so later resumes
        // leave visibility alone.
        if (resetBannerViewFlag) {
            resetBannerViewFlag = false;
            showBannerAdView();
        }
        if (mAdView != null) {
            mAdView.onResume();
        }
        if (bookView != null && bookView.isAutoReadMode()) {
            bookView.resumeAutoReading();
        }
        try {
            // Reacquires the lock that onPause released; the isHeld check avoids stacking
            // acquisitions.
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }


    private void loadBookFromBmobStep2(final String tableName) {
        // Fallback for book types other than 4 and 5 when the web fetcher returned no book: looks
        // up the row whose id equals bookInfo.book_id in the given table, trying the network
        // before the query cache.
        BmobQuery<BBNovel> novelQuery = new BmobQuery<>(tableName);
        novelQuery.addWhereEqualTo("id", bookInfo.book_id);
        novelQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        novelQuery.findObjectsByTable(new QueryListener<JSONArray>() {

            @Override
            public void done(JSONArray arg0, BmobException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false) {
                            BBNovel novel = null;
                            // Success needs no error and at least one row; only the first row is
                            // used.
                            if (e == null && arg0 != null && arg0.length() > 0) {
                                //此代码是根据bookId去获取bookInfo的信息
                                dismissLoading();
                                try {
                                    JSONObject data = arg0.getJSONObject(0);
                                    Gson gson = new Gson();
                                    // Gson maps the row's JSON onto BBNovel; a parse failure
                                    // leaves novel null and leads to the error dialog below.
                                    novel = gson.fromJson(data.toString(), BBNovel.class);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                if (novel != null) {
                                    // The fetch time is stamped and the update flag cleared before
                                    // the copy is written to the local cache on a background
                                    // thread.
                                    novel.lastCacheTime = System.currentTimeMillis();
                                    novel.resetUpdateFlag();
                                    final BBNovel novelCopy = novel;
                                    runOnBackgroundThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            XApp.getInstance().getDBHelper().syncCacheBook(novelCopy);
                                        }
                                    });
                                    // Copies directory id, chapter count and name into bookInfo,
                                    // which openChapterBook uses to locate the directory.
                                    bookInfo.dirId = novel.dirId;
                                    bookInfo.chapter_count = novel.chapter_count;
                                    bookInfo.name = novel.getName();
                                    // Skips opening if the user cancelled the loading dialog while
                                    // the query was running.
                                    if (isCanceled == false) {
                                        openChapterBook(bookInfo);
                                    }
                                } else {
                                    showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                            getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                }
                            } else {
                                dismissLoading();
                                if (e != null) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("bookType", BookContentFetcherCollection.getBookType(bookInfo.book_id) + "");
                                    map.put("code", e.getErrorCode() + "");
                                }
                                // An error or empty result shows the TYPE_NOT_CONTENT dialog,
                                // whose retry button calls openChapterBook.
                                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                        getResources().getString(R.string.ft_hint_get_chapter_content_err));
                            }
                        }
                    }
                });
            }
        });
    }


    private void loadBookFromWebStep2(final BaseBookContentFetcher contentFetcher) {
        // Fallback for book types 4 and 5 when the Bmob query fails: fetches metadata through the
        // content fetcher on a background thread. Unlike the Bmob fallback, failure here toasts
        // and finishes the activity instead of offering a retry.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                BBNovel novel = null;
                try {
                    novel = contentFetcher.getBook(bookInfo.book_id, bookInfo.dirId);
                } catch (UIException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (novel != null) {
                    novel.lastCacheTime = System.currentTimeMillis();
                    novel.resetUpdateFlag();
                    // Already on a background thread, so the cache write happens inline before
                    // hopping to the UI thread.
                    XApp.getInstance().getDBHelper().syncCacheBook(novel);
                    final BBNovel novelCopy = novel;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() == false) {
                                bookInfo.dirId = novelCopy.dirId;
                                bookInfo.chapter_count = novelCopy.chapter_count;
                                bookInfo.name = novelCopy.getName();
                                if (isCanceled == false) {
                                    openChapterBook(bookInfo);
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() == false) {
                                dismissLoading();
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected boolean isNightModeAllowed() {
        // Returning false keeps the base class from applying night mode here; initSetting handles
        // the night reading theme by lowering brightness.
        return false;
    }

    /**
     * 打开阅读页面
     *
     * @param tempInfo
     */
    private void doOpenBook(final ReadBookInfo tempInfo) {
        // Reset at the start of every open so doClose treats the book as unopened until BookView
        // reports success.
        isOpenChapterOk = false;
        // A null tempInfo does nothing, leaving the screen without a book.
        if (tempInfo != null) {
            bookInfo = tempInfo;
            final BaseBook book = BaseBook.createFromReadInfo(bookInfo);
            // The type derived from the id selects both the Bmob table name and the content
            // fetcher; types 4 and 5 take the Bmob-first path below.
            final int bookType = BookContentFetcherCollection.getBookType(bookInfo.getId());
            final String tableName = BookContentFetcherCollection.getTableName(bookType);
            final BaseBookContentFetcher contentFetcher =
                    BookContentFetcherCollection.getContentFetcher(book);

            // Locally cached metadata, if any, is checked for an update flag before anything is
            // fetched.
            final BBNovel cachedNovel = XApp.getInstance().getDBHelper().getCacheBook(tempInfo.getId());
            if (cachedNovel != null && contentFetcher != null) {
                // An updated book that is not finished has its cached chapter files cleared so
                // stale chapters are fetched again.
                if (cachedNovel.isUpdate() && cachedNovel.isFinished == false) {
                    contentFetcher.clearCacheDir(book);
                }
                // The flag is cleared in memory, persisted off the UI thread, and announced on
                // EventBus with the book id and arg1 0 so subscribers learn the update state
                // changed.
                cachedNovel.resetUpdateFlag();
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        XApp.getInstance().getDBHelper().syncCacheBook(cachedNovel);
                        //发送一个同步消息
                        XMessage msg = XMessage.obtain();
                        msg.what = MessageManager.MSG_UI_BOOK_UPDATE_STATE_UPDATE;
                        msg.obj = tempInfo.getId();
                        msg.arg1 = 0;
                        EventBus.getDefault().post(msg);
                    }
                });
            }

            // Valid metadata opens the directory straight away; otherwise a loading dialog is
            // shown and metadata is fetched first. The cache step above runs in either case.
            if (BookContentFetcherCollection.checkBookMetaValided(book)) {
                openChapterBook(bookInfo);
            } else {
                // Cleared before the dialog appears so only a cancel during this load counts; the
                // cancel listener sets it and shows the quit prompt.
                isCanceled = false;
                showLoading(loadTips, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isCanceled = true;
                        showOpenErrorDialog(OpenErrorType.Type_USER_CANCEL,
                                getResources().getString(R.string.ft_hint_quit_read_confirm));
                    }
                });
                // Types 4 and 5 query Bmob first and fall back to the web fetcher; all other types
                // query the web fetcher first and fall back to Bmob through loadBookFromBmobStep2.
                if (bookType == 4 || bookType == 5) {
                    boolean bHasExeption = false;
                    try {
                        final BmobQuery<BBNovel> novelQuery = new BmobQuery<>(tableName);
                        novelQuery.addWhereEqualTo("id", book.bookId);
                        novelQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
                        novelQuery.findObjectsByTable(new QueryListener<JSONArray>() {

                            @Override
                            public void done(JSONArray arg0, BmobException e) {
                                BBNovel novel = null;
                                if (e == null && arg0 != null && arg0.length() > 0) {
                                    //此代码是根据bookId去获取bookInfo的信息
                                    JSONObject data = arg0.optJSONObject(0);
                                    Gson gson = new Gson();
                                    novel = gson.fromJson(data.toString(), BBNovel.class);
                                } else if (e != null) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("bookType", BookContentFetcherCollection.getBookType(book.bookId) + "");
                                    map.put("code", e.getErrorCode() + "");
                                }
                                if (novel != null) {
                                    // Any update flag clears the cached chapters here, regardless
                                    // of whether the book is finished, unlike the check on cached
                                    // metadata above.
                                    if (novel.isUpdate()) {
                                        contentFetcher.clearCacheDir(book);
                                    }
                                    novel.lastCacheTime = System.currentTimeMillis();
                                    novel.resetUpdateFlag();
                                    final BBNovel novelCopy = novel;
                                    runOnBackgroundThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            XApp.getInstance().getDBHelper().syncCacheBook(novelCopy);
                                        }
                                    });
                                    // bookInfo is mutated and openChapterBook started on the UI
                                    // thread, matching the other loaders.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing() == false) {
                                                bookInfo.dirId = novelCopy.dirId;
                                                bookInfo.chapter_count = novelCopy.chapter_count;
                                                bookInfo.name = novelCopy.getName();
                                                if (isCanceled == false) {
                                                    openChapterBook(bookInfo);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // An error or empty result in the callback falls back to the
                                    // web fetcher.
                                    loadBookFromWebStep2(contentFetcher);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        bHasExeption = true;
                    }
                    if (bHasExeption) {
                        loadBookFromWebStep2(contentFetcher);
                    }
                } else {
                    // Non-Bmob types fetch metadata synchronously, so the call runs on a
                    // background thread.
                    runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            BBNovel novel = null;
                            try {
                                novel = contentFetcher.getBook(book.bookId, book.dirId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A null result or an exception hands over to the Bmob lookup, posted
                            // to the UI thread.
                            if (novel == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadBookFromBmobStep2(tableName);
                                    }
                                });
                            } else {
                                if (novel.isUpdate()) {
                                    contentFetcher.clearCacheDir(book);
                                }
                                novel.lastCacheTime = System.currentTimeMillis();
                                novel.resetUpdateFlag();
                                XApp.getInstance().getDBHelper().syncCacheBook(novel);
                                final BBNovel novelCopy = novel;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() == false) {
                                            // This path also replaces book_id with the id of the
                                            // fetched novel, which the other loaders leave alone.
                                            bookInfo.book_id = novelCopy.id;
                                            bookInfo.dirId = novelCopy.dirId;
                                            bookInfo.chapter_count = novelCopy.chapter_count;
                                            bookInfo.name = novelCopy.getName();
                                            if (isCanceled == false) {
                                                openChapterBook(bookInfo);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 打开章节数据
     *
     * @param info
     */
    private void openChapterBook(final ReadBookInfo info) {
        //显示加载
        isCanceled = false;
        // Every call, including the retry from the error dialog, shows its own cancelable loading
        // dialog and clears isCanceled first.
        showLoading(loadTips, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCanceled = true;
                showOpenErrorDialog(OpenErrorType.Type_USER_CANCEL,
                        getResources().getString(R.string.ft_hint_quit_read_confirm));
            }
        });
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // bookInfo is replaced with info here, so the UI callbacks posted below read the
                // same object.
                bookInfo = info;
                BaseBook bt = BaseBook.createFromReadInfo(bookInfo);

                try {
                    // Reads the directory synchronously from the primary cache, which is why it
                    // runs off the UI thread.
                    final List<Chapter> chapters = BookContentFetcherCollection
                            .getContentFetcher(bt).getDirectoryFromPrimaryCacheSync(bt);
                    // Held while clearing and refilling the list; volumes are skipped so neighbour
                    // navigation steps only over chapters.
                    synchronized (mAllChapters) {
                        mAllChapters.clear();
                        if (chapters != null) {
                            for (Chapter chapter : chapters) {
                                if (!chapter.isVolume()) {
                                    mAllChapters.add(chapter);
                                }
                            }
                        }
                    }
                    // An empty directory is treated like a missing one: the catch below shows the
                    // error dialog and the task stops.
                    if (mAllChapters.isEmpty()) {
                        throw new DirectoryNotFoundException("");
                    }
                } catch (DirectoryNotFoundException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() == false) {
                                dismissLoading();
                                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                        getResources().getString(R.string.ft_hint_get_chapter_content_err));
                            }
                        }
                    });
                    return;
                } catch (UIException e) {
                    e.printStackTrace();
                }

                // No chapter id means start from the first chapter at offset 0, as the directory
                // and read-record factories do when they pass an empty id.
                if (TextUtils.isEmpty(bookInfo.chapterId) && !mAllChapters.isEmpty()) {
                    //如果当前没有设置章节id,设置当前的第一章
                    bookInfo.chapterId = mAllChapters.get(0).getId();
                    bookInfo.chapterName = mAllChapters.get(0).getName();
                    bookInfo.readOffset = 0;
                }

                // A chapter id without a name is looked up in the list using a key Chapter that
                // has only its id set, through contains and indexOf and so through Chapter.equals.
                if (TextUtils.isEmpty(bookInfo.chapterName) && !mAllChapters.isEmpty() && !TextUtils.isEmpty(bookInfo.chapterId)) {
                    //如果没有章节名字,读取章节名字
                    Chapter key = new Chapter();
                    key.setId(bookInfo.chapterId);
                    Chapter chapter = key;
                    try {
                        // If the id is not found, chapter stays the bare key, so chapterName is
                        // taken from that key.
                        if (mAllChapters.contains(key)) {
                            chapter = mAllChapters.get(mAllChapters.indexOf(key));
                        }
                        if (chapter != null) {
                            bookInfo.chapterName = chapter.name;
                            bookInfo.chapterId = chapter.id;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        //出错时设定为第一章
                        bookInfo.chapterId = mAllChapters.get(0).getId();
                        bookInfo.chapterName = mAllChapters.get(0).getName();
                        bookInfo.readOffset = 0;
                    }
                }
                // Still no chapter id means the directory gave nothing usable, so the open fails
                // with the retryable error dialog.
                if (TextUtils.isEmpty(bookInfo.chapterId)) {
                    //如果当前因为初始没有目录,或存在其它问题,目录章节数据为空,此时显示章节打开失败的错误提示.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() == false) {
                                dismissLoading();
                                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                        getResources().getString(R.string.ft_hint_get_chapter_content_err));
                            }
                        }
                    });
                } else {
                    //打开指定章节
                    try {
                        // Downloads the chapter synchronously only if it is not cached yet; a
                        // cached chapter opens with no network call.
                        if (!BookContentFetcherCollection.hasCached(bt, bookInfo.chapterId)) {
                            BookContentFetcherCollection.getChapterContentFromNetSync(bt, bookInfo.chapterId);
                        }
                        // Skipped when the user cancelled meanwhile, so the cancel prompt is not
                        // replaced by the book.
                        if (isCanceled == false) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing() == false) {
                                        dismissLoading();
                                        handleGetText(bookInfo);
                                    }
                                }
                            });
                        }
                    } catch (FileNotFoundException e) {
                        // A missing chapter file shows the retryable error dialog; only this
                        // branch clears isCanceled afterwards.
                        e.printStackTrace();
                        if (isCanceled == false) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing() == false) {
                                        dismissLoading();
                                        showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                                getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                    }
                                }
                            });
                        }
                        isCanceled = false;
                    } catch (UIException e) {
                        e.printStackTrace();
                        if (isCanceled == false) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing() == false) {
                                        dismissLoading();
                                        // The exception's localized message is shown as the dialog
                                        // text instead of the generic one.
                                        showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                                e.getLocalizedMessage());
                                    }
                                }
                            });
                        }
                    }catch (ChapterContentSyncException e) {
                        e.printStackTrace();

                        if(isCanceled == false){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(isFinishing() == false){
                                        dismissLoading();
                                        // Content sync failures offer the report dialog rather
                                        // than the retry dialog.
                                        showReportChapterContentErrorDialog(bookInfo.chapterName);
                                    }
                                }
                            });
                        }

                    }catch (BookOffLineException e) {
                        e.printStackTrace();
                        // An offline book is logged to the statistics service before the offline
                        // dialog, whose action leaves the reader.
                        StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
                        if(isCanceled == false){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(isFinishing() == false){
                                        dismissLoading();
                                        final String book_id = e.getBookId();
                                        final String book_name = bt.getName();
                                        showBookOffLineTipDialog(book_id, book_name);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

    }


    private void onRestore(Bundle icicle) {
        // Restores through the same doOpenBook path as a fresh launch, with the offset saved in
        // onSaveInstanceState.
        if (icicle != null) {
            try {
                final ReadBookInfo tempInfo = (ReadBookInfo) icicle.getSerializable(READ_START_KEY);
                doOpenBook(tempInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void showOpenErrorDialog(final OpenErrorType openType, final String msg) {
        // Every open failure clears the success flag so doClose skips history and the shelf
        // prompt.
        isOpenChapterOk = false;
        showOpenReadContentErrorTipDialog(openType, msg);
    }

    @Override
    public void onPause() {
        // Stops any page-turn animation and repaints so the view is not left mid-flip while
        // paused.
        if (bookView != null && bookView.isFlipPageAnimation) {
            bookView.isFlipPageAnimation = false; //停止动画
            bookView.repaint();
        }
        if (mAdView != null) {
            mAdView.onPause();
        }
        if (bookView != null && bookView.isAutoReadMode()) {
            bookView.pauseAutoReading();
        }
        try {
            // Only a held lock is released, so pausing twice does not try to release an unheld
            // lock.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Released without an isHeld check; any exception is logged and the field is nulled in
        // either case.
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWakeLock = null;
        }
        // Unregistered unconditionally, even though initAdmobAD registers it only when
        // interstitials are enabled.
        XWFrameActivity.removeInterADCallback(interAdCallback);
        interAdCallback = null;
        LocalDownloadManagerService.unregister(this);
        if (mAdView != null) {
            mAdView.onDestroy();
        }

        bookView.onDestroy();
        bookView = null;
        mAdView = null;
        readMenu = null;
        // Static, so it is reset here to let the next reader instance flip chapters.
        isFlipChapter = false;
        vAdRoot = null;
        // If auto-read is still the stored flip type, the type saved by doStartAutoRead (or none)
        // is put back so auto-read does not stay selected in settings.
        if (isAutoReadMode()) {
            FlipType type = bakeupFlipType == null
                    ? FlipType.none
                    : bakeupFlipType;
            XApp.getInstance().getAppSetting().setReadFlipType(type);
            bakeupFlipType = null;
        }

        super.onDestroy();

    }


    public void initSetting(boolean isSetWindow) {
        try {
            SettingInfoV1 appSetting = XApp.getInstance().getAppSetting();
            // Number of chapters to cache, taken from the app settings.
            customTotalCacheNum = appSetting.getCachingChapterNum();
            boolean hasStatebar = appSetting.isStatebar();
            if (isSetWindow) {
                // Window-level settings are applied only when isSetWindow is true; the
                // keep-screen-on step below runs either way.
                Tools.setFullScreen(this, hasStatebar);
                Tools.setScreenOrientation(this, appSetting.getOrientation());
                // The night theme forces brightness 20; otherwise a negative stored value hands
                // brightness back to the system's automatic mode and any other value is applied as
                // is, for example -1 goes to setBrightnessAuto and 60 to setBrightness(this, 60).
                if (XApp.getInstance().getAppSetting().getReadStyle() == ReadThemeName.NIGHT) {//如果是夜间模式,设置屏幕亮度降低
                    Tools.setBrightness(this, 20);
                } else {
                    int brightness = XApp.getInstance().getAppSetting().getScreenlight();
                    if (brightness < 0) {
                        Tools.setBrightnessAuto(this);
                    } else {
                        Tools.setBrightness(this, brightness);
                    }
                }
            }
            // Replaces the wake lock to match the keep-screen-on setting.
            setKeepScreenOn(appSetting.isKeepScreenOn());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The previous lock is released first, so at most one lock is held. Keep-screen-on takes a
     * screen-bright lock; otherwise a partial lock keeps only the CPU awake. Both are acquired
     * without a timeout and held until the next call, onPause or onDestroy; onResume acquires it
     * again.
     */
    private void setKeepScreenOn(boolean isKeepScreenOn) {
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            if (isKeepScreenOn) {
                mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tadu");
            } else {
                mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "tadu");
            }
            mWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the reading menu whenever a configuration change is delivered to this activity.
        closePopDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press and release goes to BookView, whose return value decides whether the
        // event is consumed.
        return bookView.onKey(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return bookView.onKey(keyCode, event);
    }

    /**
     * 内容已经准备好，通知打开书籍
     *
     * @param bookInfo
     */
    private void openBookWithContentCachedReady(final ReadBookInfo bookInfo) {
        try {
            if (bookView != null) {
                // The previous content is closed before the new chapter opens; isReachedEnd is
                // passed through from previousChapter.
                bookView.close();
                bookView.openBookWithContentCachedReady(bookInfo, isReachedEnd);
                cacheNumber = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
    }

    public void addBookMark() {
        // Bookmarks the position described by the current bookInfo.
        bookView.addBookMark(bookInfo);
    }


    /**
     * Shared description of the open book and reading position. It is null until the first open,
     * replaced by doOpenBook and openChapterBook, mutated by chapter jumps, and read by nearly
     * every other method.
     */
    private ReadBookInfo bookInfo;

    public boolean menuAddBookHistory() {
        try {
            // Copies the live offset and first line from BookView so the saved record matches the
            // screen.
            if (bookView != null && bookInfo != null) {
                bookInfo.readOffset = bookView.getOffset();
                bookInfo.firstLine = bookView.getFirstLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The read record is created or updated in the local database and its book id announced on
        // HermesEventBus.
        XNovelReadRecord history = XNovelReadRecord.createFromReadInfo(bookInfo);
        XApp.getInstance().getDBHelper().createOrUpdateReadRecord(history);
        XMessage msg = XMessage.obtain();
        msg.what = MessageManager.MSG_NEW_BOOK_RECORD;
        msg.obj = history.bookId;
        HermesEventBus.getDefault().post(msg);

        try {
            // If the book is in the favourites reading table its shelf entry is re-added with a
            // fresh last-read time; database errors are only logged and the method still returns
            // true.
            boolean isExists = XApp.getInstance().getDBHelper().getFavReadingDao().idExists(history.bookId);
            if (isExists) {
                XWorkFavBook favBook = XWorkFavBook.createFromReadInfo(bookInfo);
                favBook.setLastReadTime(System.currentTimeMillis());
                ShelfDataSyncService.addFavBooks(favBook);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return true;
    }


    private void menuExit() {
        try {
            // Closes the view's content before finishing.
            if (bookView != null) {
                bookView.close();
            }

            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Chapter getNextChapter(String curChapterId) {
        boolean isFound = false;
        // Returns null for an empty id or an empty directory, as well as when the current chapter
        // is last or not found.
        if (TextUtils.isEmpty(curChapterId) || mAllChapters == null || mAllChapters.isEmpty()) {
            return null;
        } else {
            // Linear scan that returns the entry after the match: for chapters a, b, c and current
            // b it returns c; for current c the loop ends and null is returned. The list is read
            // without the lock used by openChapterBook.
            for (Chapter chapter : mAllChapters) {
                if (isFound) {
                    return chapter;
                } else {
                    isFound = chapter != null && chapter.getId() != null && chapter.getId()
                            .equals(curChapterId);
                }
            }
        }
        return null;
    }

    public void nextChapter() {
        // Ignored while another flip is in progress.
        if (!isIsFlipChapter()) {
            // The ad helper is told about the chapter change before the jump starts.
            XApp.getInstance().getReadAdHelper().nextChapter();
            setIsFlipChapter(true);
            isReachedEnd = false;
            Chapter nextChapter = getNextChapter(bookInfo.chapterId);
            //从本地直接拿取章节数据
            if (nextChapter == null || TextUtils.isEmpty(nextChapter.getId())) {
                setIsFlipChapter(false);
                // showInterAd is only called when ads are not hidden, because of the short-circuit
                // and.
                boolean showAD = !AccountSyncService.isHideAD() &&
                        XApp.getInstance().getReadAdHelper().showInterAd();
                // If an interstitial was shown, an unfinished book gets the author-update dialog
                // and a finished book gets nothing more; without an ad, a finished book goes to
                // the recommendation screen and this one finishes.
                if (showAD) {
                    if (bookInfo.isFinished == false) {
                        showTipAuthorUpdateDialog();
                    }
                } else {
                    if (bookInfo.isFinished) {
                        startActivity(X_WMReadRecommendActivity.Instance(getApplicationContext(),
                                BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));
                        finish();
                    } else {
                        showTipAuthorUpdateDialog();
                    }
                }
            } else {
                doJumpChapter(nextChapter);
            }
        }
    }

    private void doJumpChapter(Chapter chapter) {
        isOpenChapterOk = false;
        // A null chapter or one with an empty id is ignored.
        if (chapter != null && TextUtils.isEmpty(chapter.getId()) == false) {
            final Chapter c_Chapter = chapter;
            final BaseBook baseBook = BaseBook.createFromReadInfo(bookInfo);
            // A cached chapter switches immediately at offset 0 with no dialog.
            if (BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) {
                bookInfo.chapterId = chapter.getId();
                bookInfo.chapterName = chapter.getName();
                bookInfo.readOffset = 0;
                handleGetText(bookInfo);
            } else {
                // Otherwise a cancelable loading dialog is shown and the chapter is fetched on a
                // background thread.
                showLoading(loadTips, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isCanceled = true;
                        showOpenErrorDialog(OpenErrorType.Type_USER_CANCEL,
                                getResources().getString(R.string.ft_hint_quit_read_confirm));
                    }
                });

                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean bIsError = false;
                        // Checked again because the chapter may have been cached between the
                        // UI-thread check and this task running.
                        if(BookContentFetcherCollection.hasCached(baseBook, c_Chapter.getId()) == false){
                        try {
                            BookContentFetcherCollection.getChapterContentFromNetSync(baseBook, c_Chapter.getId());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            if (isCanceled == false) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() == false) {
                                            dismissLoading();
                                            showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                                    getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                        }
                                    }
                                });
                            }
                            // Marks the failure so the open step below is skipped; the same holds
                            // in the UIException and offline branches.
                            bIsError = true;
                            isCanceled = false;
                        } catch (UIException e) {
                            e.printStackTrace();
                            if (isCanceled == false) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() == false) {
                                            dismissLoading();
                                            showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                                    getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                        }
                                    }
                                });
                            }
                            bIsError = true;
                            isCanceled = false;
                        }catch (ChapterContentSyncException e) {
                            // This branch does not set bIsError, so the cache check below still
                            // decides whether the chapter opens.
                            e.printStackTrace();

                            if(isCanceled == false){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isFinishing() == false){
                                            dismissLoading();
                                            showReportChapterContentErrorDialog(bookInfo.chapterName);
                                        }
                                    }
                                });
                            }

                        }catch (BookOffLineException e) {
                            e.printStackTrace();
                            StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
                            // Unlike the other branches, the offline dialog is posted even if the
                            // user cancelled.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(isFinishing() == false){
                                        dismissLoading();
                                        final String book_id = e.getBookId();
                                        final String book_name = baseBook.getName();
                                        showBookOffLineTipDialog(book_id, book_name);
                                    }
                                }
                            });
                            bIsError = true;
                        }
                        }
                        // Opens only if no error was flagged and the chapter is now in the cache.
                        if (bIsError == false && BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) {
                            if (isCanceled == false) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() == false) {
                                            dismissLoading();
                                            // bookInfo switches to the new chapter only here on
                                            // the UI thread, after the content is confirmed
                                            // cached.
                                            bookInfo.chapterId = c_Chapter.getId();
                                            bookInfo.chapterName = c_Chapter.getName();
                                            bookInfo.readOffset = 0;
                                            handleGetText(bookInfo);
                                        }
                                    }
                                });
                            }
                            // Cleared after a successful fetch whether or not the UI step ran.
                            isCanceled = false;
                        }
                    }
                });
            }
        }
    }

    private Chapter getPreviousChapter(String curChapterId) {
        boolean isFound = false;
        // Same null cases as getNextChapter.
        if (TextUtils.isEmpty(curChapterId) || mAllChapters == null || mAllChapters.isEmpty()) {
            return null;
        } else {
            // Scans backwards and returns the entry before the match: for chapters a, b, c and
            // current b it returns a; for current a it returns null.
            for (int i = mAllChapters.size() - 1; i >= 0; i--) {
                Chapter chapter = mAllChapters.get(i);
                if (isFound) {
                    return chapter;
                } else {
                    isFound = chapter != null && chapter.getId() != null && chapter.getId()
                            .equals(curChapterId);
                }
            }
        }
        return null;
    }

    public void previousChapter(boolean reachedEnd) {
        if (!isFlipChapter) {
            isFlipChapter = true;
            // A true argument skips the ad helper's chapter notice and is passed on to BookView
            // when the chapter opens.
            isReachedEnd = reachedEnd;
            if (!isReachedEnd) {
                XApp.getInstance().getReadAdHelper().preChapter();
            }
            Chapter preChapter = getPreviousChapter(bookInfo.chapterId);
            // No previous chapter clears the guard and tells the user this is already the first
            // chapter.
            if (preChapter == null || TextUtils.isEmpty(preChapter.getId())) {
                isFlipChapter = false;
                ToastUtil.showToast(this, getResources().getString(R.string.txt_already_first_chapter));
            } else {
                doJumpChapter(preChapter);
            }
        }
    }

    /**
     * 接收当前的数据正式开启
     *
     * @param bookInfo
     */
    public void handleGetText(ReadBookInfo bookInfo) {
        // Single entry point for rendering bookInfo once its chapter is cached.
        openBookWithContentCachedReady(bookInfo);
    }

    public void triggleMenu() {
        // Opening the menu hides the banner and closing it shows the banner again.
        if (readMenu.isShowing()) {
            readMenu.hide(null);
            showBannerAdView();
        } else {
            hideBannerAdView();
            // During auto-read the reading is paused and the auto-read panel shown instead of the
            // full menu.
            if (bookView.isAutoReadMode()) {
                bookView.pauseAutoReading();
                readMenu.doShowAutoRead();
            } else {
                readMenu.show(BBNovel.createFromReadInfo(bookInfo), false, true);
            }
        }
    }

    public boolean isOpenMenu() {
        return readMenu.isShowing();
    }

    public void closePopDialog() {
        // readMenu is null after onDestroy.
        if (readMenu != null) {
            readMenu.hide(null);
        }
    }

    public static Intent InstanceForBookmark(Context context, BBNovel tarNovel, BookMarkInfo bookMarkInfo) {
        // Each Instance* factory packs a ReadBookInfo under READ_START_KEY with CLEAR_TOP and
        // NEW_TASK and resets the read ad helper before the new session.
        Intent in = new Intent(context, XWNovelReadActivity.class);
        ReadBookInfo bi = new ReadBookInfo(tarNovel);
        // Position, directory id and chapter name come from the bookmark, so the chapter opens at
        // the marked offset.
        bi.chapterId = bookMarkInfo.getChapterId();
        bi.dirId = bookMarkInfo.dirId;
        bi.chapter_count = tarNovel.chapter_count;
        bi.chapterName = bookMarkInfo.getChapterName();
        bi.readOffset = bookMarkInfo.getOffset();
        in.putExtra(READ_START_KEY, bi);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        XApp.getInstance().getReadAdHelper().reset();
        return in;
    }

    public static Intent InstanceForShelf(Context context, XWorkFavBook tarNovel) {
        Intent in = new Intent(context, XWNovelReadActivity.class);
        // Only what ReadBookInfo takes from the shelf entry is set here.
        ReadBookInfo bi = new ReadBookInfo(tarNovel);
        in.putExtra(READ_START_KEY, bi);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        XApp.getInstance().getReadAdHelper().reset();
        return in;
    }

    public static Intent InstanceForReadedRecord(final Context context, BBNovel novel) {
        String bookId = novel.getId();
        Intent in = new Intent(context, XWNovelReadActivity.class);
        XNovelReadRecord readRecord = XApp.getInstance().getDBHelper().getReadRecord(bookId);
        ReadBookInfo bi = new ReadBookInfo(novel);
        bi.dirId = novel.dirId;
        // With a read record the book reopens at its last chapter and offset; without one the
        // empty chapter id makes openChapterBook start at the first chapter.
        if (readRecord != null) {
            bi.chapterId = readRecord.getLastReadChapterId();
            bi.readOffset = readRecord.offset;
        } else {
            bi.chapterId = "";
            bi.readOffset = 0;
        }
        in.putExtra(READ_START_KEY, bi);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        XApp.getInstance().getReadAdHelper().reset();
        return in;
    }

    public static Intent InstanceForDirectory(final Context context, BBNovel tarNovel, Chapter chapter) {
        Intent in = new Intent(context, XWNovelReadActivity.class);
        ReadBookInfo bi = new ReadBookInfo(tarNovel);
        // A null chapter gives an empty id, so the book opens at its first chapter.
        bi.chapterId = chapter != null ? chapter.id : "";
        bi.chapterName = chapter != null ? chapter.name : "";
        bi.readOffset = 0;
        in.putExtra(READ_START_KEY, bi);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        XApp.getInstance().getReadAdHelper().reset();
        return in;
    }

    /**
     * 获取当前的页面书签信息
     *
     * @return
     */
    public BookMarkInfo getCurrentPageBookMark() {
        BookMarkInfo mark = null;
        // Returns null until both a book and the view exist.
        if (bookInfo != null && bookView != null) {
            mark = new BookMarkInfo();
            mark.setBookId(bookInfo.getId());
            mark.setChapterId(bookInfo.chapterId);
            // The offset comes from bookInfo.readOffset, refreshed from the view only in
            // onSaveInstanceState and menuAddBookHistory and at chapter jumps, while the first
            // line is read from the view at call time.
            mark.setOffset(bookInfo.readOffset);
            mark.dirId = bookInfo.dirId;
            mark.setChapterName(bookInfo.chapterName);
            mark.setChapter_count(bookInfo.chapter_count);
            mark.setFirstLine(bookView.getFirstLine());
            mark.setTime(System.currentTimeMillis());
        }
        return mark;
    }

    /**
     * 获取当前的阅读进度
     *
     * @return
     */
    public Pair<Float, Float> getReadProgress() {
        if (bookView != null) {
            // Null when the view is gone.
            return bookView.getReadProgress();
        }
        return null;
    }

    /**
     * 直接根据给出的位置进行跳转
     *
     * @param offset
     */
    public void gotoPercentlyPositionInSameChapter(int offset) {
        // The offset is stored in bookInfo before the view moves, so later saves keep it.
        bookInfo.readOffset = offset;
        bookView.gotoPosition(bookInfo.readOffset);
    }

    /**
     * 直接在本章节内进行跳转，需要改变bookInfo
     *
     * @param markInfo
     */
    public void gotoPositionInSameChapter(final BookMarkInfo markInfo) {
        isOpenChapterOk = false;
        // A null mark is ignored.
        if (markInfo != null) {
            final BaseBook baseBook = BaseBook.createFromReadInfo(bookInfo);
            // A cached chapter takes every field from the mark and opens immediately.
            if (BookContentFetcherCollection.hasCached(baseBook, markInfo.getChapterId())) {
                bookInfo.chapterId = markInfo.getChapterId();
                bookInfo.dirId = markInfo.dirId;
                bookInfo.chapterName = markInfo.getChapterName();
                bookInfo.chapter_count = markInfo.getChapter_count();
                bookInfo.readOffset = markInfo.getOffset();
                handleGetText(bookInfo);

            } else {
                // This loading dialog takes no cancel listener, unlike the ones in doJumpChapter
                // and openChapterBook.
                showLoading(loadTips);
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean bHasError = false;
                        if (BookContentFetcherCollection.hasCached(baseBook, markInfo.getChapterId()) == false) {
                            try {
                                BookContentFetcherCollection.getChapterContentFromNetSync(baseBook, markInfo.getChapterId());
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                if (isCanceled == false) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing() == false) {
                                                dismissLoading();
                                                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,
                                                        getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                            }
                                        }
                                    });
                                }
                                isCanceled = false;
                                bHasError = true;
                            } catch (UIException e) {
                                e.printStackTrace();
                                // A UIException only toasts its message, without the isFinishing
                                // and isCanceled checks used by the other branches.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        ToastUtil.showToast(e.getLocalizedMessage());
                                    }
                                });
                                bHasError = true;
                            }catch (ChapterContentSyncException e) {
                                e.printStackTrace();

                                if(isCanceled == false){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(isFinishing() == false){
                                                dismissLoading();
                                                showReportChapterContentErrorDialog(bookInfo.chapterName);
                                            }
                                        }
                                    });
                                }

                            }catch (BookOffLineException e) {
                                e.printStackTrace();
                                StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isFinishing() == false){
                                            dismissLoading();
                                            final String book_id = e.getBookId();
                                            final String book_name = baseBook.getName();
                                            showBookOffLineTipDialog(book_id, book_name);
                                        }
                                    }
                                });
                                bHasError = true;
                            }
                        }
                        // Opens only if no error was flagged and the chapter is now cached; this
                        // path copies chapter id, directory id and offset but not the chapter name
                        // or count.
                        if (bHasError == false && BookContentFetcherCollection.hasCached(baseBook, markInfo.getChapterId() + "")
                                ) {

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dismissLoading();
                                    bookInfo.chapterId = markInfo.getChapterId();
                                    bookInfo.dirId = markInfo.dirId;
                                    bookInfo.readOffset = markInfo.getOffset();
                                    handleGetText(bookInfo);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public void doChangeLanMode() {
        // The view switches its language mode and is repainted at once.
        bookView.doChangeLanMode();
        bookView.repaint();

    }

    public void setThemeBgColor() {
        Handler handler = new Handler(getMainLooper());
        // After a 30 ms delay the banner takes the new background colour and the view reloads its
        // settings.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setReadBannerStyle();
                repaintForcely();
            }
        }, 30);
    }

    public void repaintForcely() {
        // The view reloads its settings; in auto-read mode the auto-read loop is reinitialised
        // instead of a plain repaint.
        bookView.initSetting(true);
        if (bookView.isAutoReadMode()) {
            bookView.doInitAutoRead();
        } else {
            bookView.repaint();
        }

    }

    public void doChangeStyle(boolean isFlush) {
        if (isFlush) {
            // When asked, settings are written out first and the base class's night helper, if
            // present, is refreshed.
            XApp.getInstance().getAppSetting().flush();
            if (nightHelper != null) {
                nightHelper.onResume();
            }
        }
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setReadBannerStyle();
                repaintForcely();
            }
        }, 30);
    }

    public void setBrightness(int val) {
        if (isFinishing() == false) {
            try {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // Maps 0 to 100 onto the window's 0.0 to 1.0 brightness, for example 50 gives 0.5;
                // a negative val gives a negative value, which the platform treats as no override.
                params.screenBrightness = (float) (val * 0.01);
                getWindow().setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 隐藏广告
     */
    public void hideBannerAdView() {
        // Needs vAdRoot, which is null after onDestroy.
        vAdRoot.setVisibility(View.GONE);
    }

    /**
     * 是否显示AdView
     */
    public void showBannerAdView() {
        // Has no effect when banner ads are disabled in the app config.
        if (bShowBannerAD) {
            vAdRoot.setVisibility(View.VISIBLE);
            if(mAdView != null) {
                mAdView.setStyle();
            }
        }
    }

    public void showCategory() {
        // Opens the directory screen with the current chapter as a Chapter carrying only its id
        // and name.
        Chapter c = new Chapter();
        c.setId(bookInfo.chapterId);
        c.setName(bookInfo.chapterName);
        startActivity(WMReadIndexActivity.Instance(getApplicationContext(),
                BBNovel.createFromReadInfo(bookInfo), c));
    }

    public void doClose() {
            // Closing from here offers the add-to-shelf prompt.
            doClose(true);
    }

    public void doClose(final boolean addToShelf) {
        // The last-read time is stamped before the history and shelf entries are built from
        // bookInfo.
        bookInfo.lastReadTime = System.currentTimeMillis();
        // A book that never opened successfully exits without saving history or prompting.
        if (isOpenChapterOk) {
            if (menuAddBookHistory()) {
            }
            XWorkFavBook book = XWorkFavBook.createFromReadInfo(bookInfo);
            // A book not yet on the shelf either gets the prompt, which exits after either button,
            // or exits directly; a book already on the shelf is re-added to refresh its entry.
            if(ShelfDataSyncService.getFavBooks().contains(book) == false) {
                if (addToShelf) {
                    doAddShelf(book, new Runnable() {
                        @Override
                        public void run() {
                            menuExit();
                        }
                    });
                } else {
                    menuExit();
                }
            } else {
                ShelfDataSyncService.addFavBooks(book);
                menuExit();
            }
        } else {
            menuExit();
        }
    }

    /**
     * 初始化banner广告
     */
    private void initAdmobAD() {
        // Banner visibility comes from the app config; when it is off the container is hidden and
        // mAdView stays null.
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowReadBannerAd();
        final boolean bannerShow = bShowBannerAD;
        if (bShowBannerAD == false) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            // When the ad container's bounds change, BookView is asked to lay out again 20 ms
            // later so the reading area follows the new space.
            vAdRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (bookView != null) {
                        bookView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bookView != null) {
                                    bookView.requestLayout();
                                }
                            }
                        }, 20);
                    }
                }
            });
            mAdView = (XFBanner) findViewById(R.id.adView);
            setReadBannerStyle();
        }
        // The interstitial callback is registered only when interstitials are enabled.
        bShowInterAD = XApp.getInstance().getAppConfig().isShowReadInterAd();
        if (bShowInterAD) {
            XWFrameActivity.addInterAdCallback(interAdCallback);
        }

        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new HashMap<String, String>().put("evt_read_ad_banner_flag", "" + bannerShow);
                new HashMap<String, String>().put("evt_read_ad_inter_flag", "" + bShowInterAD);
            }
        }, 200);
    }

    private final void setReadBannerStyle() {
        // Runs only while the ad container is visible; it takes the reading background colour so
        // the banner area matches the page.
        if ((vAdRoot != null) && (vAdRoot.getVisibility() == View.VISIBLE)) {
            ReadThemeName mReadThemeName = XApp.getInstance().getAppSetting().getReadStyle();
            int bgcolor = XApp.getInstance().getAppSetting().getBgColor();
            vAdRoot.setBackgroundColor(bgcolor);
            if(mAdView != null) {
                mAdView.setStyle();
            }
        }
    }

    /**
     * 用户评分
     */
    public void doAlertRateUs() {
            ConfirmDialog.newInstance("ft_read_rate_us",this,
                    new ConfirmDialog.ConfirmDialogClickListener() {
                        @Override
                        public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedBtn) {
                            // RIGHT opens the store page through a market URI, toasting when
                            // nothing can handle it, and then records the rate state in memory, on
                            // the user state and through updateUserAppState either way; LEFT only
                            // toasts.
                            switch (clickedBtn){
                                case RIGHT:{
                                    Uri uri = Uri.parse("market://details?id=" + XApp.getInstance().getAppPackName());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
                                    }
                                    XApp.getInstance().setUserRateState(true);
                                    UserAppState userState = XApp.getInstance().getAppUserState();
                                    userState.rateState = true;
                                    userState.setValue("rateState", true);
                                    XApp.getInstance().updateUserAppState();
                                }
                                    break;
                                case LEFT:
                                    ToastUtil.showToast(getResources().getString(R.string.ft_hint_user_refuse_rate_us));
                                    break;
                            }
                        }
                    },null,
                    getResources().getString(R.string.ft_hint_rate_us_cancel),
                    getResources().getString(R.string.ft_hint_rate_us_ok),
                    getResources().getString(R.string.ft_hint_rate_us_tip),
                    ConfirmDialog.HightLightingButtonType.RIGHT).show(this);
    }

    public void doAddShelf(final XWorkFavBook favBook,final Runnable addingFinish) {
        ConfirmDialog.newInstance("ft_read_add_shelf",this,
                new ConfirmDialog.ConfirmDialogClickListener() {
            @Override
            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedBtn) {
                // Both buttons run addingFinish, but only RIGHT adds the book to the shelf with
                // the current time.
                switch (clickedBtn){
                    case RIGHT:{
                        favBook.setLastReadTime(System.currentTimeMillis());
                        ShelfDataSyncService.addFavBooks(favBook);
                        ToastUtil.showToast("《"+favBook.getName()+"》"
                                + getResources().getString(R.string.hint_shelf_add_book_success));
                        if(addingFinish != null){
                            addingFinish.run();
                        }
                    }
                        break;
                    case LEFT:{
                        if(addingFinish != null){
                            addingFinish.run();
                        }
                    }
                        break;
                }
            }
        },null,
                getResources().getString(R.string.ft_hint_title_cancel),
                getResources().getString(R.string.ft_hint_title_confirm),
                getResources().getString(R.string.hint_read_addshelf_tips),
                ConfirmDialog.HightLightingButtonType.RIGHT).show(this);
    }

    public void doAfterOpenBookContentOk() {
        // Marks the open as successful, which doClose depends on, before the interstitial check.
        isOpenChapterOk = true;

        if (isFinishing() == false) {
            System.gc();
            // The ad helper is asked only when ads are not hidden for the account.
            boolean isShowInterAd = !AccountSyncService.isHideAD() && XApp.getInstance().getReadAdHelper().isShowInterAd();
            if (isShowInterAd) {
                XApp.getInstance().getReadAdHelper().showInterAd();
            }
        }
    }

    public String getReadingChapter() {
        return bookInfo != null ? bookInfo.chapterName : "";
    }


    public void downloadBook() {
        LocalDownloadManagerService downloadManagerService = LocalDownloadManagerService.Instance();
        // Downloading needs the book to be paid and the download service to exist; otherwise the
        // VIP upgrade dialog is shown.
        boolean isVip = PayUtil.isPayed(bookInfo.getId());
        if (isVip && downloadManagerService != null) {
            downloadManagerService.startDownloadBook(BaseBook.createFromReadInfo(bookInfo));
            // A started download also puts the book on the shelf.
            ShelfDataSyncService.addFavBooks(XWorkFavBook.createFromReadInfo(bookInfo));
            ToastUtil.showToast(this,"开始缓存图书内容，可以书架中查看下载进度！");
        } else {
            XWFrameActivity.doShowUpgradeVIPDialog(this);
        }
    }

    public boolean isFavBook() {
        // Membership is decided by contains on the shelf list, so by XWorkFavBook.equals.
        if (bookInfo == null) {
            return false;
        } else {
            XWorkFavBook book = XWorkFavBook.createFromReadInfo(bookInfo);
            return ShelfDataSyncService.getFavBooks().contains(book);
        }
    }

    public void doChangeFavBook() {
        if (bookInfo != null) {
            XWorkFavBook book = XWorkFavBook.createFromReadInfo(bookInfo);
            // Toggles shelf membership and toasts the result.
            if (isFavBook()) {
                ShelfDataSyncService.deleteBook(book);
                ToastUtil.showToast("《" + book.getName() + "》从书架移除成功");
            } else {
                book.setLastReadTime(System.currentTimeMillis());
                ShelfDataSyncService.addFavBooks(book);
                ToastUtil.showToast("《" + book.getName() + "》"
                        + getResources().getString(R.string.hint_shelf_add_book_success));
            }
        }
    }

    public void showTipAuthorUpdateDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
        View view = factory.inflate(R.layout.wm_tip_author_dialog, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // This button dismisses the dialog, opens the recommendation screen at once, and after
        // 3000 or 4000 ms (nextInt(2) gives 0 or 1) finishes this screen and toasts a count of
        // nextInt(10000) + 2000, so between 2000 and 11999.
        view.findViewById(R.id.txt_tip_author).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLoading("正在把您的关切送达作者..", false);
                Handler dialog_handler = new Handler(Looper.getMainLooper());
                dialog_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false) {
                            dismissLoading();
                            XWNovelReadActivity.this.finish();
                        }
                        String msg = String.format("催更成功！截止到现止，共有<font color=#ff0000>%d</font>人和您一样等待作者更新。"
                                + "请先耐心等待下吧。", new Random(System.currentTimeMillis()).nextInt(10000) + 2000);
                        ToastUtil.showToast(XApp.getInstance().getApplicationContext(), Html.fromHtml(msg), true);
                    }
                }, new Random(System.currentTimeMillis()).nextInt(2) * 1000 + 3000);
                startActivity(X_WMReadRecommendActivity.Instance(getApplicationContext(),
                        BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));
            }
        });
        // This button opens the recommendation screen without finishing the reader.
        view.findViewById(R.id.txt_tip_read_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(X_WMReadRecommendActivity.Instance(getApplicationContext(),
                        BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.dialog_noboder);
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        Display d = getWindowManager().getDefaultDisplay();
        // The dialog spans the full display width and sits at the bottom.
        lp.width = d.getWidth();
        dialogWindow.setAttributes(lp);

        // Shown only while the activity is not finishing, so no window is added for an activity
        // that is going away.
        if (isFinishing() == false) {
            dialog.show();
        }
    }

    public void deleteDownloadTask(String bookId) {
        LocalDownloadManagerService downloadManagerService = LocalDownloadManagerService.Instance();
        // Does nothing when the download service is not running.
        if (downloadManagerService != null) {
            downloadManagerService.deleteDownloadTask(bookId);
        }
    }

    public RemoteDownloadState getDownloadState(String bookId) {
        LocalDownloadManagerService downloadManagerService = LocalDownloadManagerService.Instance();
        // Returns null when the download service is not running.
        if (downloadManagerService != null) {
            return downloadManagerService.getDownloadState(bookId);
        }
        return null;

    }

    /**
     * 举报本章节
     */
    private void showReportChapterContentErrorDialog(final String chapName){
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
        View view = factory.inflate(R.layout.wm_report_chapter_error_tip_dialog, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView txt_tip = (TextView)view.findViewById(R.id.txt_tip);
        XMViewUtil.setText(txt_tip, chapName);

        // This button opens the recommendation screen when a book is loaded and then finishes the
        // reader.
        view.findViewById(R.id.btn_see_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(bookInfo != null){
                    startActivity(X_WMReadRecommendActivity.Instance(getApplicationContext(),
                            BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));
                }
                XWNovelReadActivity.this.finish();
            }
        });

        // This button shows a loading dialog for 2000, 3000 or 4000 ms (nextInt(3) gives 0 to 2)
        // and then toasts the report-success text.
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Handler dialog_handler = new Handler(Looper.getMainLooper());
                showLoading("正在发送讯息到伺服器..", false);
                int report_xs = new Random(System.currentTimeMillis()).nextInt(3);
                dialog_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false) {
                            dismissLoading();
                            String tip = XApp.getInstance().getResources().getString(R.string.hint_report_sucess_ok_tip);
                            ToastUtil.showToast(tip);
                        }
                    }
                }, report_xs * 1000 + 2000);
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.dialog_noboder);
        dialogWindow.setGravity(Gravity.CENTER);
        // The dialog is 90 percent of the screen width and centred.
        lp.width = (int) (XApp.getInstance().getScreenWidth() * 0.9f);
        dialogWindow.setAttributes(lp);

        if (isFinishing() == false) {
            dialog.show();
        }
    }

    public void doAterOpenBookContentFailed() {
        // Shows the generic retryable error dialog.
        isOpenChapterOk = false;
        showOpenReadContentErrorTipDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
    }

    /**
     * 打开章节命令失败
     */
    private void showOpenReadContentErrorTipDialog(final OpenErrorType openType, String errMsg) {
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
        View view = factory.inflate(R.layout.wm_open_book_error_tip_dialog, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // This button finishes the reader; the other retries openChapterBook with the current
        // bookInfo, keeping its chapter and offset.
        view.findViewById(R.id.btn_see_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                XWNovelReadActivity.this.finish();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openChapterBook(bookInfo);
            }
        });

        //当前的图书类型
        TextView txt_tip = (TextView)view.findViewById(R.id.txt_tip);
        String book_type_str = "" + BookContentFetcherCollection.getBookType(bookInfo.book_id);
        // For a user cancel, the message and both button labels are replaced with cancel-specific
        // text.
        if(OpenErrorType.Type_USER_CANCEL == openType){
            errMsg = "内容马上就要出来了？不要轻言放弃哟";
            XMViewUtil.setText((TextView)view.findViewById(R.id.btn_see_other), "我一会儿再看");
            XMViewUtil.setText((TextView)view.findViewById(R.id.btn_ok), "重新打开");
        }

        XMViewUtil.setText(txt_tip, errMsg);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.dialog_noboder);
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = (int) (XApp.getInstance().getScreenWidth() * 0.9f);
        dialogWindow.setAttributes(lp);

        if (isFinishing() == false) {
            dialog.show();
        }
    }

    public ReadBookInfo getBookInfo() {
        return bookInfo;
    }

    /**
     * Flip type in use before auto-read started; stopAutoRead and onDestroy restore it, using none
     * when it was never set.
     */
    private FlipType bakeupFlipType = null;

    public void doStartAutoRead() {
        closePopDialog();

        // The current flip type is saved before auto_read is stored and flushed; calling this
        // while auto-read is already on would save auto_read as the backup.
        bakeupFlipType = XApp.getInstance().getAppSetting().getReadFlipType();
        XApp.getInstance().getAppSetting().setReadFlipType(FlipType.auto_read);
        XApp.getInstance().getAppSetting().flush();

        if (!isFinishing()) {
            // repaintForcely sees the auto_read type and starts the auto-read loop.
            repaintForcely();
        }
    }

    public void setAutoReadSpeed(int speed) {
        bookView.setAutoReadSpeed(speed);
    }

    public void stopAutoRead() {
        FlipType type = bakeupFlipType == null
                ? FlipType.none
                : bakeupFlipType;
        // The saved flip type is written back and flushed before the view stops auto-reading and
        // repaints.
        XApp.getInstance().getAppSetting().setReadFlipType(type);
        XApp.getInstance().getAppSetting().flush();
        if (bookView != null) {
            bookView.stopAutoRead();
        }
        if (!isFinishing()) {
            repaintForcely();
        }
    }

    public boolean isAutoReadMode() {
        // Reads the stored setting, not the view, so it stays true until the flip type is changed
        // back.
        FlipType curFlipType = XApp.getInstance().getAppSetting().getReadFlipType();
        if (curFlipType == FlipType.auto_read) {
            return true;
        }
        return false;
    }

    public void resumeAutoRead() {
        // Throws if the view is gone rather than ignoring the call.
        if (bookView != null) {
            bookView.resumeAutoReading();
        } else {
            throw new NullPointerException();
        }
    }

    public static enum OpenErrorType {
        /**
         * Each constant carries a numeric code that toString returns, for example TYPE_NOT_CONTENT
         * gives "3".
         */
        Type_Unkown(0), Type_USER_CANCEL(1), TYPE_NOT_DIR(2), TYPE_NOT_CONTENT(3);
        private int mType = 0;

        OpenErrorType(int type) {
            mType = type;
        }

        public String toString() {
            return mType + "";
        }

        public int getType() {
            return mType;
        }
    }

    private void showBookOffLineTipDialog(final String book_id, final String book_name){
        // The dialog's action exits the reader through menuExit.
        BookContentTipDialogUtil.showBookOffLineTipDialog(this, book_id, book_name, new Runnable() {
            @Override
            public void run() {
                menuExit();
            }
        });
    }

}
