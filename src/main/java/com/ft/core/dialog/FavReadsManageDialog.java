/*
 * Shows a book-management menu for one favourited book, with options to open its detail page,
 * start or cancel its download, clear its cached content, or delete it from the shelf after a
 * confirmation. newInstance builds the dialog through DialogFactory and packs the title, pay flag
 * and book into a params Bundle. initViews reads those values back and wires each menu row to a
 * click handler. Download-related actions go through the host XWFrameActivity, which is set with
 * setFrameActivity and held only weakly.
 */
package com.ft.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.api.utils.FileHelper;
import com.onedrop.reader.R;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;
import com.milevia.ui.XWFrameActivity;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 收藏阅读管理
 */
public class FavReadsManageDialog extends BaseDialog
{
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_BOOK = "key_book";
    private static final String KEY__SHOW_PAY_VIEW = "key_show_pay_view";
    /**
     * Weak so the dialog does not keep the host activity alive; every use below checks for null
     * and isFinishing, so a missing or finishing host just skips the download-task calls.
     */
    WeakReference<XWFrameActivity> frameActivityRef;
    XWorkFavBook book;

    /**
     * The dialog instance comes from DialogFactory under the "fav_reading_manager_dialog" key
     * rather than a constructor. Its title, pay flag and book travel in the params Bundle.
     */
    public static FavReadsManageDialog newInstance(Context context, final String dialogTag, boolean showPayView, XWorkFavBook inBook) {
        FavReadsManageDialog dialog = (FavReadsManageDialog) DialogFactory.getDialog("fav_reading_manager_dialog", context, FavReadsManageDialog.class);
        dialog.setParams(FavReadsManageDialog.buildArguments(dialogTag, showPayView,inBook));
        return dialog;
    }

    /**
     * The keys used here are the ones initViews reads back. putSerializable requires XWorkFavBook
     * to be Serializable.
     */
    protected static Bundle buildArguments(final String dialogTag, boolean showPayView, XWorkFavBook inBook) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, dialogTag);
        bundle.putBoolean(KEY__SHOW_PAY_VIEW, showPayView);
        bundle.putSerializable(KEY_BOOK, inBook);
        return bundle;
    }
    /**
     * Returns this so it can be chained onto newInstance.
     */
    public FavReadsManageDialog setFrameActivity(XWFrameActivity activity) {
        frameActivityRef = new WeakReference<XWFrameActivity>(activity);
        return this;
    }

    private XWFrameActivity getFrameActivity() {
        XWFrameActivity frameActivity = null;
        if (frameActivityRef != null) {
            frameActivity = frameActivityRef.get();
        }
        return frameActivity;
    }
    @Override
    protected int getLayoutId()
    {
        return R.layout.ft_fav_reads_manage_dialog_layout;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        // Used only when params is null; if params exists without KEY_TITLE the title becomes
        // null, setText is skipped, and the layout's own text stays.
        String dialogTitle = "图书管理";
        if (null != params) {
            dialogTitle = params.getString(KEY_TITLE);
        }
        // The book is read under KEY_BOOK, the same key buildArguments stores it under.
        book = (XWorkFavBook) savedInstanceState.getSerializable(KEY_BOOK);
        //标题
        if (!TextUtils.isEmpty(dialogTitle)) {
            XMViewUtil.setText(txtTitle, dialogTitle);
        }
        //支付按钮
        savedInstanceState.getBoolean(KEY__SHOW_PAY_VIEW, false);
        View bookInfoTxt = findViewById(R.id.txt_book_info);
        bookInfoTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the detail screen for the current book, then closes this menu.
                final XWorkFavBook mode = book;
                FavReadsManageDialog.this.startActivity(XWNovelDetailActivity.Instance(FavReadsManageDialog.this.getActivity(), mode));
                FavReadsManageDialog.this.dismiss();
            }
        });
        TextView txtDownloadBook = (TextView) findViewById(R.id.txt_download_book);
        txtDownloadBook.setVisibility(View.GONE);
        // True when the host reports a download state for this book id; it stays false when there
        // is no live host.
        boolean downloading = false;
        XWFrameActivity frameActivity = getFrameActivity();
        if (frameActivity != null && !frameActivity.isFinishing()) {
            downloading = (frameActivity.getDownloadState(book.getBookId()) != null);
        }
        // The row reads as "pause download" while a download state exists, otherwise as
        // "download".
        XMViewUtil.setText(txtDownloadBook,
                XApp.getInstance().getResources().getString(downloading ? R.string.ft_hint_dlg_book_mgr_pause_download_book : R.string.ft_hint_dlg_book_mgr_download_book));
        // Captured once, so the click acts on the download state seen when the dialog was built,
        // not at click time. For example, if a state existed then, the click cancels the task even
        // if it finished meanwhile.
        final boolean downloading2=downloading;
        txtDownloadBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                AccountSyncService.getAppUser();
                XWFrameActivity frameActivity = getFrameActivity();
                if (frameActivity != null && !frameActivity.isFinishing()) {
                    if (downloading2 ) {
                        frameActivity.deleteDownloadTask(book.getBookId());
                    } else {
                        frameActivity.startDownloadBook(BaseBook.createFavBook(book));
                    }
                }
            }
        });
        View clearBookCacheTxt = findViewById(R.id.txt_clear_book_cache);
        clearBookCacheTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if(book!=null)
                {
                    // The cache root is derived from a BaseBook built from the favourite. The
                    // download task is cancelled before that directory is deleted, and an empty
                    // path skips the deletion.
                    String delCacePath = BookContentFetcherCollection. getCacheRootPath(BaseBook.createFavBook(book));
                    XWFrameActivity frameActivity = getFrameActivity();
                    if (frameActivity != null && !frameActivity.isFinishing()) {
                        frameActivity.deleteDownloadTask(book.getBookId());
                    }
                    if(!TextUtils.isEmpty(delCacePath))
                    {
                        FileHelper.deleteFileDirectory(new File(delCacePath));
                    }
                }
                // Shown on every click, including when book is null and nothing was removed.
                ToastUtil.showToast("缓存清除操作成功");
            }
        });
        View deleteBookTxt = findViewById(R.id.txt_delete_book);
        deleteBookTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                // The menu closes first, and the actual deletion waits for the confirm dialog's
                // callback.
                ConfirmDialog.newInstance("delete_book_dialog", FavReadsManageDialog.this.getActivity(), new ConfirmDialog.ConfirmDialogClickListener()
                        {
                            @Override
                            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btn) {
                                final XWorkFavBook fav = book;
                                // Only the RIGHT button removes the book from the shelf and stops
                                // its download; any other button just closes the dialog.
                                if (btn == ConfirmDialog.ConfirmDialogClickedBtn.RIGHT) {
                                    ShelfDataSyncService.deleteBook(fav);
                                    //删除图书自动停止缓存
                                    XWFrameActivity frameActivity = getFrameActivity();
                                    if (frameActivity != null && !frameActivity.isFinishing()) {
                                        frameActivity.deleteDownloadTask(fav.getBookId());
                                    }
                                    ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.ft_hint_dlg_book_remove_success));
                                }
                                dismiss();
                            }
                        },
                        null, getString(R.string.ft_hint_title_cancel),getString(R.string.ft_hint_title_confirm), getString(R.string.ft_hint_dlg_book_remove_config), ConfirmDialog.HightLightingButtonType.RIGHT
                ).show(getFragmentManager());
            }
        });
    }
}
