/*
 * Shows the detail page for one novel: it takes a book id, a directory id and an optional book
 * snapshot from the launching intent, loads the book, and renders its title, author, brief, word
 * count, category, cover, update date and shelf status. Loading tries the local cache database
 * first. If the cached entry lacks a title or author, it goes to a Bmob table and a content
 * fetcher, in an order chosen by the book type, and caches the fetched result with a fresh
 * lastCacheTime. The shared state is mBaseBook, which each load path replaces and which updateView
 * and the button handlers read. The page also toggles shelf membership, shows three recommended
 * books, starts paid offline downloads through LocalDownloadManagerService with a progress dialog,
 * and reacts to HermesEventBus messages about chapter updates and shelf sync.
 */
package com.milevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.api.exception.UIException;
import com.api.utils.ContentUtils;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.ppdata.PayUtil;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.store.CategoryTool;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.mx.ad.XFBanner;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Implements the local download callback so progress for the displayed book can reach the open
 * download dialog; registration happens in onCreate and is undone in onDestroy.
 */
public class XWNovelDetailActivity extends BaseAppCompatActivity implements LocalDownloadManagerService.LoalDownloadCallBack {

    private FrescoImageView ivCover;
    private TextView txtAuthor;
    private TextView txtName;
    private View vContent;
    private TextView txtBrief;
    private TextView txtOther;
    private TextView txtOther1;
    /**
     * Book currently on screen. It is set from the cache, from the intent snapshot or from a
     * fetch, and the download and read handlers finish the screen when it is still null.
     */
    private BBNovel mBaseBook;
    private TextView txtWords;
    private ImageView ivBookWriteStatusTip;

    /**
     * Directory id handed to the content fetcher together with the book id; the Instance factories
     * store an empty string rather than null.
     */
    private String mDirId;
    private TextView txtWordsHint;
    Toolbar toolbar;

    /**
     * Copy of the app config flag read in initAdmobAD; mAdView is only looked up when it is true.
     */
    private boolean bShowBannerAD;

    private View vAdRoot;
    private XFBanner mAdView;

    /**
     * Snapshot the caller put in the intent. It is used only when the cache has no entry for
     * mBookId, and is then written to the cache.
     */
    private BBNovel mStartBook;
    private String mBookId;

    /**
     * Builds the launch intent with the book id, the directory id and the book itself as extras.
     * NEW_TASK allows starting from a non-activity context, which the recommendation click handler
     * relies on because it passes the application context. CLEAR_TOP removes activities stacked
     * above an existing instance of this screen in the task.
     */
    public static Intent Instance(Context context, BBNovel book) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", book.getId());
        if(null == book.dirId){
            intent.putExtra("dir_id", "");
        }else{
            intent.putExtra("dir_id", book.dirId);
        }
        intent.putExtra("book_data", book);
        return intent;
    }

    /**
     * Same extras as the BBNovel factory; the shelf entry is converted to a BBNovel snapshot with
     * BBNovel.createFavBook so onCreate can read one extra type.
     */
    public static Intent Instance(Context context, XWorkFavBook book) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", book.getBookId());
        if(null == book.dirId){
            intent.putExtra("dir_id", "");
        }else{
            intent.putExtra("dir_id", book.dirId);
        }
        intent.putExtra("book_data", BBNovel.createFavBook(book));
        return intent;
    }

    /**
     * Same extras again; the reading-history record becomes a BBNovel snapshot through
     * BBNovel.createHistoryBook.
     */
    public static Intent Instance(Context context, XNovelReadRecord book) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", book.bookId);
        if(null == book.dirId){
            intent.putExtra("dir_id", "");
        }else{
            intent.putExtra("dir_id", book.dirId);
        }
        intent.putExtra("book_data", BBNovel.createHistoryBook(book));
        return intent;
    }

    /**
     * Sets up the toolbar and the views, wires every click handler, registers for download
     * callbacks, and then starts loading the book named in the intent. The event bus registration
     * at the end is paired with the unregister call in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_book_detail_info);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hint_book_detail);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null; the failure is only logged, and the navigation
        // listener below still closes the screen.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarCompat.compat(this);
        vContent = findViewById(R.id.v_content);
        txtName = (TextView) findViewById(R.id.txt_name);
        txtBrief = (TextView) findViewById(R.id.txt_brief);
        txtAuthor = (TextView) findViewById(R.id.txt_author);
        txtWords = (TextView) findViewById(R.id.txt_words);
        txtWordsHint = (TextView) findViewById(R.id.txt_hint_words);
        ivCover = (FrescoImageView) findViewById(R.id.iv_cover);

        txtOther = (TextView) findViewById(R.id.txt_other);
        txtOther1 = (TextView) findViewById(R.id.txt_other2);

        ivBookWriteStatusTip = (ImageView) findViewById(R.id.iv_book_status);
        txtUpdateTime = (TextView) findViewById(R.id.txt_update_time);

        // The content area stays invisible until updateView has real book data, so the empty
        // layout is never shown.
        vContent.setVisibility(View.INVISIBLE);

        btnDownload = (TextView) findViewById(R.id.btn_download);
        // Hidden at start; updateDownloadButtonView only changes its label.
        btnDownload.setVisibility(View.GONE);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaseBook == null) {
                    finish();
                    return;
                }
                // Books marked as paid by PayUtil open the download dialog directly, which also
                // starts the download; any other book gets the VIP upgrade dialog instead.
                boolean isPayedBook = PayUtil.isPayed(mBaseBook.getId());
                if (isPayedBook) {
                    XWNovelDetailActivity.this.showDownloadDialog();
                } else {
                    XWFrameActivity.doShowUpgradeVIPDialog(XWNovelDetailActivity.this);
                }
            }
        });

        findViewById(R.id.btn_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBaseBook == null) {
                    finish();
                } else {
                    // Prefers the shelf entry for this id, so reading opens through the shelf
                    // path. A book that is not on the shelf opens through the reading-record path
                    // with the detail data.
                    XWorkFavBook fullBook = XApp.getInstance().getDBHelper().getFavBookByBookId(mBaseBook.getId());
                    if (fullBook != null) {
                        startActivity(XWNovelReadActivity.InstanceForShelf(getApplicationContext(), fullBook));
                    } else {
                        startActivity(XWNovelReadActivity.InstanceForReadedRecord(getApplicationContext(), mBaseBook));
                    }
                }
            }
        });

        findViewById(R.id.txt_brief_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtMore = (TextView) v;
                // The view's selected flag records whether the brief is expanded. Expanded allows
                // 100 lines and collapsed allows 2, and the flag is flipped after the texts and
                // arrow are swapped.
                if (!txtMore.isSelected()) {
                    txtBrief.setMaxLines(100);
                    txtMore.setText(R.string.xw_show_short_brief);
                    ((ImageView) findViewById(R.id.iv_indicator)).setImageResource(R.drawable.ic_read_arrow_up);
                } else {
                    ((ImageView) findViewById(R.id.iv_indicator)).setImageResource(R.drawable.ic_read_arrow_down);
                    txtBrief.setMaxLines(2);
                    txtMore.setText(R.string.xw_open_more_brief);
                }
                txtMore.setSelected(!txtMore.isSelected());

            }
        });

        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        View.OnClickListener clickRefreshListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts an endlessly repeating rotation; it is stopped by the clearAnimation call
                // in the updateRecommendBook result callback, so it keeps spinning until the
                // server answers.
                Animation ani = AnimationUtils.loadAnimation(XApp.getInstance().getApplicationContext(),
                        R.anim.anim_full_rotation_infinitely);
                ivRefresh.startAnimation(ani);
                updateRecommendBook();
            }
        };
        ivRefresh.setOnClickListener(clickRefreshListner);
        findViewById(R.id.txt_refresh).setOnClickListener(clickRefreshListner);

        vBook1 = findViewById(R.id.v_book1);
        vBook2 = findViewById(R.id.v_book2);
        vBook3 = findViewById(R.id.v_book3);
        vRecommendTitle = findViewById(R.id.v_recommend_title);

        ivCover1 = (FrescoImageView) findViewById(R.id.iv_cover1);
        ivCover2 = (FrescoImageView) findViewById(R.id.iv_cover2);
        ivCover3 = (FrescoImageView) findViewById(R.id.iv_cover3);
        txtName1 = (TextView) findViewById(R.id.txt_name1);
        txtName2 = (TextView) findViewById(R.id.txt_name2);
        txtName3 = (TextView) findViewById(R.id.txt_name3);

        // Each recommendation row carries its BBNovel as the view tag, set in
        // setRecommendBookView. Rows with no tag yet ignore the click.
        View.OnClickListener clickLisenter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BBNovel vbook = (BBNovel) v.getTag();
                if (vbook != null) {
                    startActivity(Instance(getApplicationContext(), vbook));
                }
            }
        };
        vBook1.setOnClickListener(clickLisenter);
        vBook2.setOnClickListener(clickLisenter);
        vBook3.setOnClickListener(clickLisenter);
        vAdRoot = findViewById(R.id.ad_container);

        // The download listener is registered before loading, so progress events for this book can
        // be received as soon as a dialog exists.
        LocalDownloadManagerService.register(this);
        initAdmobAD();
        // Every view lookup above must happen first, because initBookFromIntent hides the
        // recommendation views and loadBookData may call updateView synchronously when the cache
        // is complete. The button label is only set when the intent held a book id.
        boolean valid = initBookFromIntent();
        if (valid) {
            updateDownloadButtonView();
        }

        // Subscribes handleMessage to HermesEventBus; onDestroy unregisters.
        HermesEventBus.getDefault().register(this);
    }

    /**
     * Posts the update to the UI thread and applies it only when it concerns mBaseBook and the
     * dialog is showing. A process of zero or less makes updateProgress show the waiting state
     * instead of a percentage.
     */
    @Override
    public void onDownloadStateChanged(final String bookId, final int process, final int max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (bookId != null && mBaseBook != null && bookId.equals(mBaseBook.getId())) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.updateProgress(process <= 0, process, max);
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadDeleted(String bookId) {
    }

    /**
     * Posts to the UI thread like the progress callback and lets the showing dialog report the
     * outcome and close itself; events for other books are ignored.
     */
    @Override
    public void onDownloadStateFinished(final String bookId, final boolean isSuc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (bookId != null && mBaseBook != null && bookId.equals(mBaseBook.getId())) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.onDownloadFinished(isSuc);
                    }
                }
            }
        });
    }

    /**
     * The single download dialog this screen tracks; showDownloadDialog replaces it, and the
     * download callbacks only update it while it is showing.
     */
    DownloadDialog downloadDialog;
    TextView txtUpdateTime;
    TextView btnDownload;

    /**
     * Builds a full-width dialog anchored to the bottom of the screen, with tip text rendered from
     * HTML. Its reward button closes the dialog and opens the subscription payment screen, and its
     * cancel button only closes it.
     */
    private void showUpgradeVIPTipDialog(final Activity activity) {
        final Dialog dlg = new Dialog(activity, R.style.dialog_noboder);
        Context context = getApplicationContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.xw_upgrade_vip_dilaog,
                null);
        dlg.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        view.findViewById(R.id.txt_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                startActivity(XPayActivity.InstanceForSub(getApplicationContext()));
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        TextView txtTip = (TextView) view.findViewById(R.id.txt_tip);
        String htmlString  = String.format(getResources().getString(R.string.xw_title_upgrade_vip_tip));
        txtTip.setText(Html.fromHtml(htmlString));

        Window _window = dlg.getWindow();
        WindowManager.LayoutParams params = _window.getAttributes();
        _window.setWindowAnimations(R.style.dialog_noboder);
        _window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.width = getWindowManager().getDefaultDisplay().getWidth();
        _window.setAttributes(params);
        // Showing a dialog for a finishing activity can throw because the activity's window is
        // going away.
        if (!isFinishing()) {
            dlg.show();
        }
    }

    /**
     * Chooses the download button label from the paid state of mBaseBook and does nothing before a
     * book exists.
     */
    private void updateDownloadButtonView() {
        if (mBaseBook != null) {
            boolean isPayedBook = PayUtil.isPayed(mBaseBook.getId());
            if (isPayedBook) {
                String hint = getResources().getString(R.string.xw_download_offline_free);
                XMViewUtil.setText(btnDownload, hint);
            } else {
                String basehint = getResources().getString(R.string.xw_download_offline_pay);
                String hint = String.format("" + basehint);
                XMViewUtil.setText(btnDownload, hint);
            }
        }
    }

    /**
     * Hides the recommendation block, reads the three extras and starts loading. It returns false
     * and finishes the screen when the book id is missing or empty; that value decides whether
     * onCreate sets the download label.
     */
    boolean initBookFromIntent() {
        vRecommendTitle.setVisibility(View.GONE);
        vBook1.setVisibility(View.GONE);
        vBook2.setVisibility(View.GONE);
        vBook3.setVisibility(View.GONE);
        mBookId = getIntent().getStringExtra("book_id");
        mDirId = getIntent().getStringExtra("dir_id");
        mStartBook = (BBNovel) getIntent().getSerializableExtra("book_data");
        if (TextUtils.isEmpty(mBookId)) {
            ToastUtil.showToast("数据错误！");
            finish();
            return false;
        } else {
            loadBookData(mBookId);
            return true;
        }
    }

    /**
     * setIntent must come first so initBookFromIntent reads the new intent's extras through
     * getIntent instead of the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initBookFromIntent();
    }

    /**
     * Last-resort lookup in the Bmob table for the book type, filtered by id. Any error, an empty
     * result or a thrown exception shows the load error toast and finishes the screen. On success
     * the first row is parsed, stamped, cached and rendered.
     */
    private void loadBookFromBmobStep2(String tableName) {
        try {
            BmobQuery<JSONArray> bmobQuery = new BmobQuery<>(tableName);
            bmobQuery.addWhereEqualTo("id", mBookId);
            bmobQuery.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
            bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
                @Override
                public void done(final JSONArray array, final BmobException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            if (e != null) {
                                Map<String, String> attrs = new HashMap<String, String>();
                                attrs.put("bookType", "" + BookContentFetcherCollection.getBookType(mBookId));
                                attrs.put("code", "" + e.getErrorCode());
                                dismissLoading();
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                finish();
                                return;
                            } else {
                                if (array == null || array.length() < 1) {
                                    dismissLoading();
                                    ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                    finish();
                                } else {
                                    dismissLoading();
                                    if (isFinishing()) {
                                        return;
                                    }
                                    Gson gson = new Gson();
                                    // Only the first matching row is used; Gson maps its JSON
                                    // fields onto BBNovel.
                                    BBNovel book = gson.fromJson(array.optJSONObject(0).toString(), BBNovel.class);
                                    // The timestamp is what the one-day refresh check in
                                    // loadBookData compares against.
                                    book.lastCacheTime = System.currentTimeMillis();
                                    mBaseBook = book;
                                    XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
                                    updateView(mBaseBook);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
            finish();
        }
    }

    /**
     * Runs the content fetcher on a background thread and returns to the UI thread with the
     * outcome. A UIException is only logged, which leaves book null and leads to the error toast
     * and finish.
     */
    private void loadBookFromWebStep2(final BaseBookContentFetcher fetcher) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                BBNovel book = null;
                try {
                    book = fetcher.getBook(mBookId, mDirId);
                } catch (UIException e) {
                    e.printStackTrace();
                }

                if (book != null) {
                    final BBNovel finalBook = book;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            finalBook.lastCacheTime = System.currentTimeMillis();
                            mBaseBook = finalBook;
                            XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
                            updateView(mBaseBook);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            if (!isFinishing()) {
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves the book in stages. First the cache, falling back to the intent snapshot. If that
     * has both a title and an author it is rendered at once. Otherwise book types 4 and 5 try Bmob
     * and then the web fetcher, and every other type tries the web fetcher and then Bmob. Each
     * successful fetch is stamped, cached and rendered.
     */
    private void loadBookData(String bookId) {
        // The loading dialog is cancelable, and cancelling it finishes the screen, so a slow fetch
        // can be abandoned.
        showLoading(getResources().getString(R.string.hint_loading_data), true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtil.showToast(getResources().getString(R.string.hint_user_cancel_tip));
                finish();
            }
        });
        // A BaseBook holding only the id is enough for the collection to pick the fetcher; the
        // same object is later passed to clearCacheDir.
        final BaseBook baseBook = new BaseBook();
        baseBook.setBookId(mBookId);
        final BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(baseBook);
        mBaseBook = XApp.getInstance().getDBHelper().getCacheBook(mBookId);

        // The intent snapshot fills in only when the cache has nothing, and it is cached right
        // away so later visits find it.
        if (mBaseBook == null && mStartBook != null) {
            mBaseBook = mStartBook;
            XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
        }

        final int bookType = BookContentFetcherCollection.getBookType(mBookId);
        // Both title and author must be present for cached data to count as complete; partial data
        // goes through a full fetch.
        if (mBaseBook != null && !TextUtils.isEmpty(mBaseBook.title) && !TextUtils.isEmpty(mBaseBook.author)) {
            updateView(mBaseBook);
            dismissLoading();
            //1天更新一次
            if (System.currentTimeMillis() - mBaseBook.lastCacheTime >= 1 * 24 * 3600 * 1000) {
                // 1 * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int. A book cached
                // at least that long ago is handed to ShelfDataSyncService.doSyncBook, and the
                // data already shown stays as it is.
                ShelfDataSyncService.doSyncBook(mBaseBook.id, mBaseBook.dirId);
            }
        } else {
            final String tableName = BookContentFetcherCollection.getTableName(bookType);
            // For these two types Bmob is tried first. useWeb only turns true when building or
            // sending the query throws at once; asynchronous failures go to the web fetcher from
            // inside the callback instead.
            if (bookType == 4 || bookType == 5) {
                boolean useWeb = false;
                try {
                    BmobQuery<JSONArray> bmobQuery = new BmobQuery<>(tableName);
                    bmobQuery.addWhereEqualTo("id", mBookId);
                    bmobQuery.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
                    bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
                        @Override
                        public void done(final JSONArray array, final BmobException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    BBNovel book = null;
                                    // A Bmob error or an empty result leaves book null, which
                                    // sends the load on to loadBookFromWebStep2.
                                    if (e == null) {
                                        if (array != null && array.length() > 0) {
                                            dismissLoading();
                                            Gson gson = new Gson();
                                            book = gson.fromJson(array.optJSONObject(0).toString(), BBNovel.class);
                                        }
                                    } else {
                                        Map<String, String> attrs = new HashMap<String, String>();
                                        attrs.put("bookType", "" + bookType);
                                        attrs.put("code", "" + e.getErrorCode());
                                    }
                                    if (book == null) {
                                        loadBookFromWebStep2(fetcher);
                                    } else {
                                        book.lastCacheTime = System.currentTimeMillis();
                                        mBaseBook = book;
                                        XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);
                                        updateView(mBaseBook);
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    useWeb = true;
                    e.printStackTrace();
                }

                if (useWeb) {
                    loadBookFromWebStep2(fetcher);
                }
            } else {
                // Every other book type fetches from the web first, on a background thread.
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBNovel book = null;
                            try {
                                book = fetcher.getBook(mBookId, mDirId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (book != null) {
                                // Carries update state over from the cached or snapshot copy so
                                // the fresh book knows whether it changed.
                                if (mBaseBook != null) {
                                    book.syncBookUpdateState(mBaseBook);
                                }

                                // When the book is flagged as updated, the fetcher's cache
                                // directory for this book is cleared and the flag is reset before
                                // the book is cached.
                                if (book.isUpdate()) {
                                    fetcher.clearCacheDir(baseBook);
                                    book.resetUpdateFlag();
                                }
                                // The new chapter count is also copied onto the shelf entry object
                                // when the book is on the shelf.
                                XWorkFavBook fullBook = XApp.getInstance().getDBHelper().getFavBookByBookId(mBookId);
                                // mBaseBook is replaced on this background thread before the UI
                                // update below reads it.
                                mBaseBook = book;
                                if (fullBook != null) {
                                    fullBook.setNewChapterCount(book.newChapterCount);
                                }
                                mBaseBook.lastCacheTime = System.currentTimeMillis();
                                XApp.getInstance().getDBHelper().syncCacheBook(mBaseBook);

                                final BBNovel finalBook = book;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            dismissLoading();
                                            updateView(mBaseBook);
                                            // Broadcasts the new chapter count keyed by book id.
                                            // This activity is subscribed too, so handleMessage
                                            // will render again for the same book.
                                            XMessage msg = XMessage.obtain();
                                            msg.what = MessageManager.MSG_UI_BOOK_UPDATE_STATE_UPDATE;
                                            msg.obj = finalBook.id;
                                            msg.arg1 = finalBook.newChapterCount;
                                            HermesEventBus.getDefault().post(msg);
                                        }
                                    }
                                });
                            } else {
                                // The web fetch returned nothing, so the Bmob table is tried; it
                                // is posted to the UI thread because that path updates views in
                                // its callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadBookFromBmobStep2(tableName);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Anything thrown outside the inner fetch, such as during caching,
                            // ends the screen with the load error toast.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    if (!isFinishing()) {
                                        ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

    }

    /**
     * Works out whether the book is on the shelf by building a shelf entry from it and checking
     * the synced shelf list with contains, which uses XWorkFavBook equality; the list is copied
     * before the check.
     */
    private void updateView(BBNovel book) {
        updateView(book, new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks()).contains(
                XWorkFavBook.createFromFullBook(book)
        ));
    }

    /**
     * Renders every field of book into the page and makes it the current mBaseBook. It also
     * rewires the directory and shelf buttons and refreshes the recommendations. Nothing happens
     * once the activity is finishing.
     */
    private void updateView(final BBNovel book, boolean isFav) {
        if (!isFinishing()) {
            mBaseBook = book;
            vContent.setVisibility(View.VISIBLE);
            String name = mBaseBook.getName();
            XMViewUtil.setText(txtName, name);

            String authorName = mBaseBook.author;
            XMViewUtil.setText(txtAuthor, authorName);

            String brief = BaseBookContentFetcher.formatBrief(book.brief);

            XMViewUtil.setText(txtBrief, ContentUtils.formatParagraph(brief));

            // Both the word count and its label are hidden when the count is zero or less.
            if (book.words > 0) {
                txtWordsHint.setVisibility(View.VISIBLE);
                txtWords.setVisibility(View.VISIBLE);
                XMViewUtil.setText(txtWords, book.words + "");
            } else {
                txtWordsHint.setVisibility(View.GONE);
                txtWords.setVisibility(View.GONE);
            }

            // Category source, in order: category, then subCategory. For book type 3 with an empty
            // category, the CategoryTool name for categoryId replaces even a non-empty
            // subCategory. A fixed default text is used when all of these are empty.
            String category = "";
            int bookType = BookContentFetcherCollection.getBookType(book.id);
            if (!TextUtils.isEmpty(book.category)) {
                category = book.category;
            } else if (!TextUtils.isEmpty(book.subCategory)) {
                category = book.subCategory;
            }
            if(bookType == 3
                    &&TextUtils.isEmpty(book.category)){
                category = CategoryTool.getCategoryNameByCategoryId(3,book.categoryId);
            }
            if (TextUtils.isEmpty(category)) {
                category = "都市言情";
            }

            XMViewUtil.setText(txtOther, "类别：" + category);
            XMViewUtil.setCoverData(ivCover, mBaseBook.getCover());

            // The directory entry opens the index screen for whatever mBaseBook is when it is
            // clicked, not for the book passed in here.
            findViewById(R.id.v_dir).setVisibility(View.VISIBLE);
            findViewById(R.id.v_dir_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_dir).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(WMReadIndexActivity.Instance(getApplicationContext(), mBaseBook, null));
                }
            });

            // The date is placed in a colored font tag and rendered with Html.fromHtml. In the
            // app's isTransLanMode setting the whole string first goes through ContentUtils.s2t.
            if (!TextUtils.isEmpty(book.updateDate)) {
                String updateInfo = "最后更新:<font color=#e5262a>" + mBaseBook.updateDate + "</font>";
                if (AppSettings.getInstance().isTransLanMode()) {
                    updateInfo = ContentUtils.s2t(updateInfo);
                }
                XMViewUtil.setText(txtUpdateTime, Html.fromHtml(updateInfo));
                txtUpdateTime.setVisibility(View.VISIBLE);
            } else {
                txtUpdateTime.setVisibility(View.GONE);
            }

            // Built once per render and captured by the shelf click handler, so add and remove act
            // on the entry for this render's book.
            final XWorkFavBook favBook = XWorkFavBook.createFromFullBook(mBaseBook);
            TextView txtFav = (TextView) findViewById(R.id.btn_add_fav);
            // Status icon: a finished book always shows the wanben drawable. An unfinished book on
            // the shelf shows gengxin when newChapterCount is nonzero and lianzai otherwise. Off
            // the shelf, an unfinished book always shows lianzai.
            if (isFav) {
                txtFav.setSelected(true);
                int resource = R.drawable.ft_read_book_status_wanben;
                if (!mBaseBook.isFinished) {
                    if (mBaseBook.newChapterCount != 0) {
                        resource = R.drawable.ft_read_book_status_gengxin;
                    } else {
                        resource = R.drawable.ft_read_book_status_lianzai;
                    }
                }
                ivBookWriteStatusTip.setImageResource(resource);
                txtFav.setBackgroundResource(R.drawable.xw_button_bg_4);
                XMViewUtil.setText(txtFav, getResources().getString(R.string.xw_hint_delete_to_fav));
            } else {
                txtFav.setSelected(false);
                int resource = R.drawable.ft_read_book_status_wanben;
                if (!mBaseBook.isFinished) {
                    resource = R.drawable.ft_read_book_status_lianzai;
                }
                ivBookWriteStatusTip.setImageResource(resource);
                txtFav.setBackgroundResource(R.drawable.xw_button_bg_2);
                XMViewUtil.setText(txtFav, getResources().getString(R.string.xw_hint_add_to_fav));
            }

            // Decides add or remove from a fresh copy of the shelf list, hands the change to
            // ShelfDataSyncService on a background thread, and re-renders with the new state
            // passed in directly. That way the button flips without waiting for the background
            // change to reach getFavBooks.
            txtFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isInFav = false;
                    List<XWorkFavBook> books = new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks());
                    if (books.contains(favBook)) {
                        books.remove(favBook);
                        isInFav = false;

                        runOnBackgroundThread(new Runnable() {
                            @Override
                            public void run() {
                                ShelfDataSyncService.deleteBook(favBook);
                            }
                        });
                        ToastUtil.showToast("《" + favBook.getName() + "》" + getResources().getString
                                (R.string.xw_hint_delete_to_fav_success));
                    } else {
                        books.add(favBook);
                        isInFav = true;

                        runOnBackgroundThread(new Runnable() {
                            @Override
                            public void run() {
                                ShelfDataSyncService.addFavBooks(favBook);
                            }
                        });
                        ToastUtil.showToast("《" + favBook.getName() + "》" + getResources().getString(R.string
                                .hint_shelf_add_book_success));
                    }

                    if (mBaseBook != null) {
                        updateView(mBaseBook, isInFav);
                    }
                }
            });

            // With at least three app-wide recommendations, three are shown at once; the server
            // query started below may replace them later.
            List<BBNovel> recommends = XApp.getInstance().getRecommendBooksList();
            if (recommends == null || recommends.size() < 3) {
                vRecommendTitle.setVisibility(View.GONE);
                vBook1.setVisibility(View.GONE);
                vBook2.setVisibility(View.GONE);
                vBook3.setVisibility(View.GONE);
            } else {
                vRecommendTitle.setVisibility(View.VISIBLE);
                vBook1.setVisibility(View.VISIBLE);
                vBook2.setVisibility(View.VISIBLE);
                vBook3.setVisibility(View.VISIBLE);
                updateRecommendList(recommends);
            }
            // Runs on every render, so each shelf toggle also sends a new recommendation query.
            updateRecommendBook();
        }
    }

    /**
     * Picks three entries from a copy so the shared list is untouched. Each remove shrinks the
     * copy, so the picks are distinct: with five books the indices are drawn from 0..4, then 0..3,
     * then 0..2. Needs at least three entries, which updateView checks.
     */
    private void updateRecommendList(List<BBNovel> recommends) {
        List<BBNovel> books = new ArrayList<>(recommends);
        BBNovel b1 = books.remove(new Random
                (System.currentTimeMillis()).nextInt(books.size()));
        BBNovel b2 = books.remove(new Random
                (System.currentTimeMillis()).nextInt(books.size()));
        BBNovel b3 = books.remove(new Random
                (System.currentTimeMillis()).nextInt(books.size()));
        setRecommendBookView(b1, b2, b3);
    }

    /**
     * Inflates the menu and gives the share action a plain-text intent naming the current book, or
     * only the share tip when no book is loaded yet. Any exception returns false, so no menu is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        try {
            getMenuInflater().inflate(R.menu.ft_book_detail, menu);
            // Locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.ab_share);

            // Fetch and store ShareActionProvider
            ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, (mBaseBook != null ? "读《" + mBaseBook
                    .getName() + "》" : "")
                    + getResources().getString(R.string.ft_share_book_tip));
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareIntent(shareIntent);
            }
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    private View vRecommendTitle;
    private ImageView ivRefresh;

    private View vBook1;
    private View vBook2;
    private View vBook3;
    private FrescoImageView ivCover1;
    private FrescoImageView ivCover2;
    private FrescoImageView ivCover3;
    private TextView txtName1;
    private TextView txtName2;
    private TextView txtName3;

    /**
     * Needs mBaseBook to be set. It builds the category used for the query and asks Bmob for books
     * in that category other than this one. The result is padded with the app-wide list, cached,
     * and three random picks are shown.
     */
    private void updateRecommendBook() {
        String categoryQuery = mBaseBook.category;

        if (TextUtils.isEmpty(categoryQuery)) {
            categoryQuery = mBaseBook.subCategory;
        }

        // With neither category nor subCategory, a fixed default category text is queried.
        if (TextUtils.isEmpty(categoryQuery)) {
            categoryQuery = "精品小说";
        }
        BmobQuery<BBNovel> query1 = new BmobQuery<>();
        query1.addWhereEqualTo("category", categoryQuery);
        query1.addWhereNotEqualTo("id", mBaseBook.id);

        BmobQuery<BBNovel> query2 = new BmobQuery<>();
        query2.addWhereNotEqualTo("id", mBaseBook.id);

        List<BmobQuery<BBNovel>> andQuerys = new ArrayList<>();

        andQuerys.add(query1);
        andQuerys.add(query2);

        BmobQuery<BBNovel> query = new BmobQuery<>();
        query.and(andQuerys);
        query.setSkip(new Random
                (System.currentTimeMillis()).nextInt(500));
        query.setLimit(10);
        query.order("-rateUp");

        // Only query1's filters (the category, not this book) are sent with this request.
        query1.findObjects(new FindListener<BBNovel>() {
            @Override
            public void done(List<BBNovel> books, BmobException e) {
                // Results can arrive after the screen closed; the finishing check comes before any
                // view is touched, including the spinning refresh icon.
                if (isFinishing()) {
                    return;
                }
                ivRefresh.clearAnimation();
                if (books == null) {
                    books = new ArrayList<>();
                }

                // Fewer than six server results are topped up with the app-wide recommendation
                // list, so the random pick below has more to choose from.
                if (books.isEmpty() || books.size() < 6) {
                    books.addAll(XApp.getInstance().getRecommendBooksList());
                }

                // Every candidate is written to the cache, so opening one from here can find it in
                // getCacheBook.
                for (BBNovel book : books) {
                    XApp.getInstance().getDBHelper().syncCacheBook(book);
                }

                // Three distinct books are removed at random indices, as in updateRecommendList.
                // With fewer than three candidates, the rows keep what they showed before.
                if (books.size() >= 3) {
                    final BBNovel b1 = books.remove(new Random
                            (System.currentTimeMillis()).nextInt(books.size()));
                    final BBNovel b2 = books.remove(new Random
                            (System.currentTimeMillis()).nextInt(books.size()));
                    final BBNovel b3 = books.remove(new Random
                            (System.currentTimeMillis()).nextInt(books.size()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRecommendBookView(b1, b2, b3);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the recommendation block and fills the three rows with cover and title. Each row's tag
     * is set to its book, which the row click handler in onCreate reads.
     */
    private void setRecommendBookView(BBNovel b1, BBNovel b2, BBNovel b3) {
        if (!isFinishing()) {
            vRecommendTitle.setVisibility(View.VISIBLE);
            vBook1.setVisibility(View.VISIBLE);
            vBook2.setVisibility(View.VISIBLE);
            vBook3.setVisibility(View.VISIBLE);
            String cover1 = b1.getCover();
            XMViewUtil.setCoverData(ivCover1, cover1);

            String cover2 = b2.getCover();
            XMViewUtil.setCoverData(ivCover2, cover2);

            String cover3 = b3.getCover();
            XMViewUtil.setCoverData(ivCover3, cover3);

            XMViewUtil.setText(txtName1, b1.title);
            XMViewUtil.setText(txtName2, b2.title);
            XMViewUtil.setText(txtName3, b3.title);

            vBook1.setTag(b1);
            vBook2.setTag(b2);
            vBook3.setTag(b3);
        }
    }

    /**
     * Starts the download only when the service instance exists, but adds the book to the shelf
     * either way.
     */
    private void downloadBook() {
        LocalDownloadManagerService downloadService = LocalDownloadManagerService.Instance();
        if (downloadService != null) {
            downloadService.startDownloadBook(BaseBook.createBaseBook(mBaseBook));
        }
        XWorkFavBook fav = XWorkFavBook.createFromFullBook(mBaseBook);
        ShelfDataSyncService.addFavBooks(fav);
    }

    /**
     * Returns null when the download service instance is not available.
     */
    RemoteDownloadState queryDownloadState(String bookId) {
        LocalDownloadManagerService downloadService = LocalDownloadManagerService.Instance();
        RemoteDownloadState state = null;
        if (downloadService != null) {
            state = downloadService.getDownloadState(bookId);
        }
        return state;
    }

    /**
     * Progress dialog for the current book. It is a static nested class that reaches the
     * activity's members through the constructor argument and, for its read button, through a
     * WeakReference. Its setup in init shows the dialog and starts the download.
     */
    private static class DownloadDialog extends Dialog {

        WeakReference<XWNovelDetailActivity> activityWeakReference;

        TextView txtDownloadPercent;
        ProgressBar downloadProgress;

        DownloadDialog(XWNovelDetailActivity activity) {
            super(activity, R.style.dialog_noboder);
            activityWeakReference = new WeakReference<>(activity);
            init(activity);
        }

        /**
         * Shows chapter progress as a 0..100 percentage; a max below 1 is treated as 100. When
         * processInvalid is true it shows the waiting text and an empty bar.
         */
        void updateProgress(boolean processInvalid, int process, int max) {
            if (!processInvalid) {
                if (max < 1) {
                    max = 100;
                }
                // Integer percentage: process 30 of max 120 gives 30 * 100 / 120 = 25.
                int persent = process * 100 / max;
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setMax(100);
                downloadProgress.setProgress(persent);
                XMViewUtil.setText(txtDownloadPercent, "下载进度：" + process + "/" + max + "章");
            } else {
                XMViewUtil.setText(txtDownloadPercent, "等待下载中...");
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setMax(100);
                downloadProgress.setProgress(0);
            }
        }

        /**
         * Reports the outcome with a toast, fills the bar on success, and closes the dialog; an
         * error while dismissing is only logged.
         */
        void onDownloadFinished(boolean isSuc) {
            if (isSuc) {
                ToastUtil.showToast("下载完成. . . ");
                downloadProgress.setProgress(100);
            } else {
                ToastUtil.showToast("下载出错，稍后重试!");
            }
            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when the activity has been collected or no reference was set; the read
         * button checks for that.
         */
        public XWNovelDetailActivity getWRObj() {
            if (activityWeakReference != null) {
                return activityWeakReference.get();
            }
            return null;
        }

        /**
         * Inflates the layout and wires the read and close buttons. It anchors a full-width window
         * to the bottom and pre-fills progress from the service state. Requires activity.mBaseBook
         * to be non-null, which the download button check guarantees.
         */
        private void init(final XWNovelDetailActivity activity) {
            Context context = XApp.getInstance().getApplicationContext();
            final View view = LayoutInflater.from(context).inflate(R.layout.xw_download_book_dialog, null);
            setContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Closes the dialog and opens the reader for the activity's book through the
            // reading-record path, but only while the activity is still alive and holds a book.
            view.findViewById(R.id.btn_enter_read).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowing()) {
                        dismiss();
                    }
                    XWNovelDetailActivity detailActivity = getWRObj();
                    if (detailActivity != null && !detailActivity.isFinishing() && detailActivity.mBaseBook != null) {
                        detailActivity.startActivity(XWNovelReadActivity.InstanceForReadedRecord(detailActivity.getApplicationContext(), detailActivity.mBaseBook));
                    }
                }
            });

            txtDownloadPercent = (TextView) view.findViewById(R.id.txt_download_persent);
            downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);

            view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });

            Window _window = getWindow();
            WindowManager.LayoutParams params = _window.getAttributes();
            _window.setWindowAnimations(R.style.dialog_noboder);
            _window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.width = activity.getWindowManager().getDefaultDisplay().getWidth();
            _window.setAttributes(params);

            //更新下载进度
            RemoteDownloadState downloadState = activity.queryDownloadState(activity.mBaseBook.getId());
            // A download already in progress resumes its shown percentage, for example process 10
            // of max 40 shows 25; any other state, including a null one, shows the waiting text.
            if (downloadState != null && downloadState.isDownloading()) {
                int max = downloadState.getMax();
                if (max < 1) {
                    max = 100;
                }
                int persent = downloadState.getProcess() * 100 / max;
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setMax(100);
                downloadProgress.setProgress(persent);
                XMViewUtil.setText(txtDownloadPercent, "下载进度：" + downloadState.getProcess() + "/" + max + "章");
            } else {
                XMViewUtil.setText(txtDownloadPercent, "等待下载中...");
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setMax(100);
                downloadProgress.setProgress(0);
            }

            // The dialog is shown and the download started only for a live activity.
            if (!activity.isFinishing()) {
                show();
                activity.downloadBook();
            }
        }
    }

    /**
     * Closes any previous dialog before replacing it, so only one is tracked and fed progress.
     * Building the new one already shows it and starts the download.
     */
    public void showDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        downloadDialog = null;
        downloadDialog = new DownloadDialog(XWNovelDetailActivity.this);
        downloadDialog.show();
    }

    /**
     * Reads the banner flag from the app config and sets the container visibility; mAdView stays
     * null when banners are off, which the lifecycle methods below check.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowDetilBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = (XFBanner) findViewById(R.id.adView);
        }
    }

    /**
     * Forwards resume to the banner when present. The toolbar shows the book title once a book is
     * loaded and the generic detail title before that.
     */
    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.onResume();
        }
        if (mBaseBook != null) {
            toolbar.setTitle(mBaseBook.title);
        } else {
            toolbar.setTitle(R.string.hint_book_detail);
        }
        super.onResume();
    }

    /**
     * Forwards pause to the banner when one was set up.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    /**
     * Unregisters from the event bus and download callbacks, destroys the banner, and sometimes
     * requests an interstitial ad through the read ad helper.
     */
    @Override
    protected void onDestroy() {
        HermesEventBus.getDefault().unregister(this);
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        LocalDownloadManagerService.unregister(this);
        long cur = System.currentTimeMillis();
        Random random = new Random(System.currentTimeMillis());
        int a1 = random.nextInt(100);
        // nextInt(100) yields 0..99, so values 0..19 give a 20 in 100 chance.
        boolean bShow = (a1 < 20);
        // The ad is requested only when at least 60000 ms (one minute) have passed since the
        // helper's startReadTime and the random check passed.
        if ((cur - XApp.getInstance().getReadAdHelper().startReadTime >= 60000L) && bShow) {
            XApp.getInstance().getReadAdHelper().showInterAd();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread. An update-state message for the shown book stores the new chapter
     * count and re-renders, which can change the status icon. A shelf-sync success re-renders so
     * the shelf button reflects the synced list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage message) {
        if (isFinishing()) {
            return;
        }
        if (message.what == MessageManager.MSG_UI_BOOK_UPDATE_STATE_UPDATE) {
            final String bookId = (String) message.obj;
            final int newChapter = message.arg1;
            // The id match skips messages for other books, including ones posted by other detail
            // screens.
            if (bookId != null && mBaseBook != null && mBaseBook.getId() != null && mBaseBook.getId().equals(bookId)) {
                mBaseBook.newChapterCount = newChapter;
                updateView(mBaseBook);
            }
        } else if (message.what == MessageManager.MSG_FT_UI_SHELF_SYNC_SUCCESS) {
            // Re-rendering recomputes shelf membership from the freshly synced list.
            updateView(mBaseBook);
        }
    }
}
