package com.milevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBTransCode;
import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.api.utils.AndroidUtils;
import com.api.utils.FileHelper;
import com.download.LocalDownloadManagerService;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;

import jack.com.verificationcodeview.view.IdentifyingCodeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class SettingsActivity extends BaseAppCompatActivity {

    /**
     * Shows the current language mode; its text is set in onCreate and again in changeLanMode.
     */
    private TextView txtLanMode;

    /**
     * Builds the launch intent; NEW_TASK allows starting from a non-activity context, and
     * CLEAR_TOP reuses an existing instance in the task by clearing the activities above it.
     */
    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ft_settings_act);

        Toolbar topToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);
        StatusBarCompat.compat(this);
        topToolbar.setTitle(R.string.ft_title_left_item_setting);
        // Any exception here, such as a null action bar, is printed and ignored so the screen
        // still opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtLanMode = (TextView) findViewById(R.id.txt_lanmode);
        txtLanMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLanMode();
            }
        });

        findViewById(R.id.txt_clear_book_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClearCache();
            }
        });

        findViewById(R.id.txt_account_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncAccount();
            }
        });

        findViewById(R.id.txt_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAbout();
            }
        });

        findViewById(R.id.txt_account_trans_from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransAccountDialog(true);
            }
        });
        findViewById(R.id.txt_account_trans_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransAccountDialog(false);
            }
        });

        findViewById(R.id.txt_copyright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoCopyRight();
            }
        });

        // Declared final so the click listener below can update its selected state.
        final TextView notificationView = (TextView) findViewById(R.id.txt_app_notifaction);
        notificationView.setSelected(AppSettings.getInstance().isShowAppInNotifaction());
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag and then reads it back, so the selected state and the
                // notification action both follow the saved value.
                AppSettings.getInstance().setShowAppInNotifaction(!AppSettings.getInstance().isShowAppInNotifaction());
                notificationView.setSelected(AppSettings.getInstance().isShowAppInNotifaction());
                if (AppSettings.getInstance().isShowAppInNotifaction()) {
                    AndroidUtils.addNotification(SettingsActivity.this);
                } else {
                    AndroidUtils.removeNotifaction(SettingsActivity.this);
                }
            }
        });

        // The mode-si label is shown while trans-lan mode is on, and the trans label while it is
        // off; changeLanMode uses the same mapping.
        boolean lanMode = AppSettings.getInstance().isTransLanMode();
        txtLanMode.setText((lanMode ? R.string.xw_title_lan_mode_si : R.string.xw_title_lan_mode_trans));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a code-entry dialog. With account_from true the code is published for this account
     * (doTransAccountFrom); with false it is redeemed to pull another account into this one
     * (doTransAccount).
     */
    private void showTransAccountDialog(final boolean account_from) {
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View dialogView = inflater.inflate(R.layout.xw_account_trans_input_dialog, null);

        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.txt_title);
        tvTitle.setText(getResources().getString(account_from ? R.string.xw_sync_account_from : R.string.xw_sync_account_to));

        dialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first is fine because dialogView stays referenced, so the code can
                // still be read from it.
                dialog.dismiss();
                IdentifyingCodeView icv = (IdentifyingCodeView) (dialogView.findViewById(R.id.icv));
                String transcode = icv.getTextContent();
                if (account_from) {
                    doTransAccountFrom(transcode);
                } else {
                    doTransAccount(transcode);
                }
            }
        });
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.dialog_noboder);
        dialogWindow.setGravity(Gravity.CENTER);
        // Dialog width is the display width minus 180 px, leaving 90 px on each side when
        // centered.
        lp.width = getWindowManager().getDefaultDisplay().getWidth() - 180;
        dialogWindow.setAttributes(lp);
        // Showing is skipped while the activity is finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Saves the inverted mode, labels the view from the new value with the same mapping as
     * onCreate, then posts a refresh message so other screens redraw.
     */
    private void changeLanMode() {
        boolean lanMode = AppSettings.getInstance().isTransLanMode();
        AppSettings.getInstance().saveTransLanMode(!lanMode);
        txtLanMode.setText((!lanMode ? R.string.xw_title_lan_mode_si : R.string.xw_title_lan_mode_trans));
        HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_FT_UI_REFRSH));
    }

    private void gotoCopyRight() {
        startActivity(CopyRightActivity.Instance(getApplicationContext()));
    }

    private void gotoAbout() {
        startActivity(AboutActivity.Instance(getApplicationContext()));
    }

    private void syncAccount() {
        // A weak reference lets the activity be garbage-collected even if the sync is still
        // holding it.
        AccountSyncService.doSyncAccountSynclyWithUI(new java.lang.ref.WeakReference<BaseAppCompatActivity>(this));
    }

    //清理本地缓存
    private void doClearCache() {
        // The loading indicator is dismissed only by the UI-thread runnable at the end of the
        // background task.
        showLoading();
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalDownloadManagerService localDownloadManagerService = LocalDownloadManagerService.Instance();
                    // Iterates over a copy of the favorites list, so the deletions below work on a
                    // fixed snapshot.
                    ArrayList<XWorkFavBook> favBooks = new ArrayList<>(ShelfDataSyncService.getFavBooks());
                    for (XWorkFavBook book : favBooks) {
                        BaseBook baseBook = BaseBook.createFavBook(book);
                        String fp = BookContentFetcherCollection.getCacheRootPath(baseBook);
                        // The download manager may be null; cache directories are still deleted
                        // then.
                        if (localDownloadManagerService != null) {
                            localDownloadManagerService.deleteDownloadTask(book.getBookId());
                        }
                        // Books whose cache path is empty are skipped rather than deleting a path
                        // built from an empty string.
                        if (!TextUtils.isEmpty(fp)) {
                            FileHelper.deleteFileDirectory(new File(fp));
                        }
                    }
                } catch (Exception ex) {
                }

                // Runs after the try/catch, so the success toast and dismissLoading happen even
                // when an exception stopped the loop partway.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(XApp.getInstance().getResources().getString(
                                R.string.xw_title_clear_cache_success));
                        dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * Publishes a transfer code for the current user: the first record whose BID equals this uid
     * is updated, otherwise a new record is saved.
     */
    private void doTransAccountFrom(final String transCode) {
        // Codes shorter than 6 characters, or empty, are rejected before any network call.
        if (TextUtils.isEmpty(transCode) || transCode.length() < 6) {
            ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_code_invalided));
            return;
        }
        showLoading(getResources().getString(R.string.xw_tip_trans_from_start));
        // Captured once and final so the async callbacks below use the same uid.
        final String uid = AccountSyncService.getAppUser().getUid();
        BmobQuery<BBTransCode> transCodeQuery = new BmobQuery<>();
        transCodeQuery.addWhereEqualTo("BID", uid);
        transCodeQuery.findObjects(new FindListener<BBTransCode>() {
            @Override
            public void done(List<BBTransCode> list, BmobException e) {
                boolean isSaveNewOne = true;
                // The query's exception is not inspected; a failed query gives a null list and,
                // like an empty result, falls through to saving a new record.
                if (null != list && !list.isEmpty()) {
                    BBTransCode bbTransCode = list.get(0);
                    if (bbTransCode != null) {//更新记录
                        // Only the first match is updated; it gets the new code, the current time
                        // and the uid.
                        bbTransCode.date = System.currentTimeMillis();
                        bbTransCode.transCode = transCode;
                        bbTransCode.BID = uid;
                        bbTransCode.update(new UpdateListener() {
                            @Override
                            public void done(final BmobException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        if (e != null) {
                                            ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                            return;
                                        }
                                        ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_from_success));

                                    }
                                });
                            }
                        });
                        // Setting this false prevents the save branch below, so one query yields
                        // exactly one write.
                        isSaveNewOne = false;
                    }
                }
                if (isSaveNewOne) {
                    // Also reached when the first list element is null.
                    BBTransCode bbTransCode1 = BBTransCode.newTransCode(transCode);
                    bbTransCode1.save(new SaveListener<String>() {
                        @Override
                        public void done(String s, final BmobException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    if (e != null) {
                                        ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                        return;
                                    }
                                    ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_from_success));
                                }
                            });
                        }
                    });
                }

            }
        });
    }

    /**
     * Redeems a transfer code on the receiving device. It finds the code's record, deletes it,
     * loads the user whose uid is the record's BID, and merges that user into the current one
     * unless both are the same user.
     */
    private void doTransAccount(final String transCode) {
        if (TextUtils.isEmpty(transCode) || transCode.length() < 6) {
            ToastUtil.showToast(getResources().getString(R.string.xw_tip_trans_code_invalided));
            return;
        }
        showLoading(getResources().getString(R.string.xw_tip_trans_account));
        final String uid = AccountSyncService.getAppUser().getUid();

        BmobQuery<BBTransCode> transCodeQuery = new BmobQuery<>();
        // Lookup is by code value only; the first match decides which account is transferred.
        transCodeQuery.addWhereEqualTo("transCode", transCode);
        transCodeQuery.findObjects(new FindListener<BBTransCode>() {
            @Override
            public void done(List<BBTransCode> list, BmobException e) {
                // As in doTransAccountFrom, a query error leaves list null and ends in the
                // code-not-found message.
                if (null != list && !list.isEmpty()) {
                    //有记录

                    BBTransCode bbTransCode = list.get(0);
                    if (bbTransCode != null) {
                        // The code's record is deleted right after it is found, with the delete
                        // result ignored, so the code works once even if the steps below fail.
                        final String bid = bbTransCode.BID;

                        //删除该激活码
                        bbTransCode.delete(bbTransCode.getObjectId(), new UpdateListener() {
                            @Override
                            public void done(BmobException e) {
                            }
                        });

                        // Starts the user lookup from the UI thread; its result arrives in the
                        // FindListener callback.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                BmobQuery<App1_AppUser> queryUser = new BmobQuery<>();
                                queryUser.addWhereEqualTo("uid", bid);
                                queryUser.findObjects(new FindListener<App1_AppUser>() {
                                    @Override
                                    public void done(List<App1_AppUser> list, BmobException e) {
                                        // A missing or null user record still dismisses loading
                                        // and shows the success message, leaving the current
                                        // account unchanged.
                                        if (null != list && !list.isEmpty()) {
                                            final App1_AppUser transUser = list.get(0);
                                            final App1_AppUser thisUser = AccountSyncService.getAppUser();
                                            if (transUser != null) { //用户存在，合并两个用户
                                                // Both ids name the same user, so nothing is merged;
                                                // the same-device tip is shown and both sync
                                                // messages are posted.
                                                if (transUser.equals(thisUser)) {
                                                    //同一个用户
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissLoading();
                                                            ToastUtil.showToast(getResources().getString(R.string.xw_tip_same_deivce_trans_tip));
                                                        }
                                                    });
                                                    HermesEventBus.getDefault().post(
                                                            XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
                                                    HermesEventBus.getDefault().post(
                                                            XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));
                                                } else {
                                                    //合并
                                                    AccountSyncService.mergeUser(transUser, thisUser);
                                                    // The merged current user is cached locally before
                                                    // any server write, so the local copy reflects the
                                                    // merge even if the write below fails.
                                                    AppSettings.getInstance().saveCacheUser(thisUser);
                                                    // An object id means the user already exists on the
                                                    // server, so it is updated; without one it is saved
                                                    // as a new record instead.
                                                    if (!TextUtils.isEmpty(thisUser.getObjectId())) {
                                                        thisUser.update(new UpdateListener() {
                                                            @Override
                                                            public void done(BmobException e) {
                                                                // Only after a successful update is the source
                                                                // account changed: success is shown, sync messages
                                                                // are posted, and the old record is reset.
                                                                if (e == null) {
                                                                    //已经更新cache
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            dismissLoading();
                                                                            ToastUtil.showToast(getResources().getString(R.string.xw_trans_success));
                                                                        }
                                                                    });
                                                                    HermesEventBus.getDefault().post(
                                                                            XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
                                                                    HermesEventBus.getDefault().post(
                                                                            XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));
                                                                    // The source record gets the current user's uid,
                                                                    // zero diamonds and no VIP, so its balance and VIP
                                                                    // state are not counted twice; the save result is
                                                                    // ignored.
                                                                    transUser.setUid(uid);
                                                                    transUser.setDiamonds(0);
                                                                    transUser.setVIP(false);
                                                                    transUser.setVipExpireDate("");

                                                                    transUser.save(new SaveListener<String>() {
                                                                        @Override
                                                                        public void done(String s, BmobException e) {
                                                                        }
                                                                    });
                                                                } else {
                                                                    // On update failure only the error toast and
                                                                    // USER_INFO_SYNC are sent; the source record is left
                                                                    // as it was.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            dismissLoading();
                                                                            ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                                                        }
                                                                    });
                                                                    HermesEventBus.getDefault().post(
                                                                            XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
                                                                }
                                                            }
                                                        });

                                                        // Posted right after the update is started, without
                                                        // waiting, so listeners refresh from the cached
                                                        // merged user; the callback above may post them
                                                        // again.
                                                        HermesEventBus.getDefault().post(
                                                                XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
                                                        HermesEventBus.getDefault().post(
                                                                XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));

                                                    } else {
                                                        //第一次都为空
                                                        thisUser.save(new SaveListener<String>() {
                                                            @Override
                                                            public void done(String s, BmobException e) {
                                                                // A non-empty returned id means the save worked; it
                                                                // is stored on the user and cached again so later
                                                                // transfers take the update branch.
                                                                if (!TextUtils.isEmpty(s)) {
                                                                    thisUser.setObjectId(s);
                                                                    AppSettings.getInstance().saveCacheUser(thisUser);
                                                                    //更新成功
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            dismissLoading();
                                                                            ToastUtil.showToast(getResources().getString(R.string.xw_trans_success));
                                                                            HermesEventBus.getDefault().post(
                                                                                    XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
                                                                            HermesEventBus.getDefault().post(
                                                                                    XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));
                                                                        }
                                                                    });
                                                                } else {
                                                                    //更新失败
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            dismissLoading();
                                                                            ToastUtil.showToast(getResources().getString(R.string.xw_tip_oper_error));
                                                                            HermesEventBus.getDefault().post(
                                                                                    XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
                                                                            HermesEventBus.getDefault().post(
                                                                                    XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));
                                                                        }
                                                                    });

                                                                }
                                                            }
                                                        });
                                                    }

                                                }
                                            } else {
                                                //用户有误，直接使用原有的
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Same outcome as a missing user list: loading ends
                                                        // and success is shown with the current account
                                                        // kept.
                                                        dismissLoading();
                                                        ToastUtil.showToast(getResources().getString(R.string.xw_trans_success));
                                                    }
                                                });
                                            }
                                        } else {
                                            //用户有误，直接使用原有的
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Reached when the user query returns nothing or
                                                    // fails.
                                                    dismissLoading();
                                                    ToastUtil.showToast(getResources().getString(R.string.xw_trans_success));
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });


                    } else {
                        // Reached when the first matching code record is null.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                ToastUtil.showToast(getResources().getString(R.string.xw_trans_code_not_exist));
                            }
                        });
                    }
                } else {
                    // No record holds this code, or the query failed; loading ends with the
                    // not-found message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.showToast(getResources().getString(R.string.xw_trans_code_not_exist));
                        }
                    });
                }
            }
        });
    }

}
