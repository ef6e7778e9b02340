/*
 * Runs a background looper that carries out delayed shelf syncs for ShelfDataSyncService.
 * startWork starts the thread and schedules a periodic check that runs every 15 minutes. That
 * check does a full shelf sync at most every eight hours and refreshes the parser rules at most
 * every 45 minutes. doSyncShelfBook queues a single-book sync two minutes ahead. stopWork posts a
 * message that drops every pending message and quits the looper.
 */
package com.api.content;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.api.bb.BookModelParser;
import com.api.client.APIUtil;
import com.api.exception.NetErrorException;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;

import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class ShelfSyncWorkThread extends HandlerThread {
    /**
     * MSG_LOAD is handled as a no-op.
     */
    private final int MSG_LOAD = -1;
    private final int MSG_SAVE = -2;
    private final int MSG_ADD_TASK = 100;
    private final int MSG_AUTO_SYNC = 101;
    private boolean isStarted = false;
    private Handler mWorkHandler = null;

    public ShelfSyncWorkThread() {
        super("t_shelf_sync_service", 1);
    }

    /**
     * Dropped silently if the thread is not started, has been stopped, or has died. The
     * two-element array is unpacked in MSG_ADD_TASK.
     */
    public void doSyncShelfBook(String bookId, String src) {
        Handler handler = mWorkHandler;
        if (isStarted && handler != null && isAlive()) {
            String arr[] = new String[2];
            arr[0] = bookId;
            arr[1] = src;
            Message msg = Message.obtain(null, MSG_ADD_TASK, arr);
            handler.sendMessageDelayed(msg, 2 * 60 * 1000);
        }

    }

    /**
     * getLooper waits until the started thread has prepared its looper. A Thread can run only
     * once, and ShelfDataSyncService makes a new instance rather than restarting a stopped one.
     */
    public void startWork() {
        if (!isStarted) {
            isStarted = true;
            start();

            Looper looper = getLooper();

            if (looper != null) {
                mWorkHandler = new SyncWorkHandler(looper, this);
                mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 5 * 60 * 1000);
            }

        }
    }

    /**
     * isStarted drops at once, so new single-book tasks are refused while MSG_SAVE is still
     * queued.
     */
    public void stopWork() {
        if (mWorkHandler != null) {
            mWorkHandler.sendEmptyMessage(MSG_SAVE);
        }

        isStarted = false;
    }

    private final class SyncWorkHandler extends Handler {

        public SyncWorkHandler(Looper looper, ShelfSyncWorkThread thread) {
            super(looper);
        }

        @Override
        public void handleMessage(Message paramMessage) {
            switch (paramMessage.what) {
                case MSG_LOAD:

                    break;
                case MSG_SAVE:
                    try {
                        if (mWorkHandler != null) {
                            // Discards queued single-book tasks and the next auto-sync. Nulling
                            // the field stops MSG_AUTO_SYNC from rescheduling itself.
                            mWorkHandler.removeCallbacksAndMessages(null);
                        }
                        mWorkHandler = null;

                        // quitSafely is available from API 18 and still runs messages already due;
                        // older devices use quit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            quitSafely();
                        } else {
                            quit();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case MSG_ADD_TASK:
                    String[] str = (String[]) paramMessage.obj;

                    ShelfDataSyncService.syncShelfBookCallBack(str[0], str[1]);
                    break;
                case MSG_AUTO_SYNC:
                    if (mWorkHandler != null) {
                        long interval = 8 * 60 * 60 * 1000;
                        long last = AppSettings.getInstance().getLastSyncTime();
                        long current = System.currentTimeMillis();
                        // The interval is 8 × 60 × 60 × 1000 = 28,800,000 ms. For example, a last
                        // sync 9 hours ago passes the check, and one 7 hours ago waits for a later
                        // tick.
                        if ((current - last) >= interval) {
                            ShelfDataSyncService.syncShelfData();
                            AppSettings.getInstance().saveSyncTime();
                            XMessage msg = XMessage.obtain();
                            msg.what = MessageManager.MSG_FT_UI_SHELF_SYNC_SUCCESS;
                            HermesEventBus.getDefault().post(msg);
                        }

                        //同步解析规则
                        long interval2 = 45 * 60 * 1000;
                        long last2 = AppSettings.getInstance().getSaveParserModelSyncTime();
                        long current2 = System.currentTimeMillis();
                        // The sync time is saved only after a non-empty rule list is applied, so a
                        // failed or empty fetch is retried on the next tick.
                        if ((current2 - last2) >= interval2) {
                            try {
                                //拉取所有解析规则
                                List<BookModelParser> bookModelParsers = APIUtil.getAllParser();
                                ParserModel config = new ParserModel();
                                if (bookModelParsers != null && !bookModelParsers.isEmpty()) {
                                    for (BookModelParser m : bookModelParsers) {
                                        // A later parser with the same srcType overwrites an
                                        // earlier one.
                                        config.parserMap.put(m.srcType, m);
                                    }
                                    XApp.getInstance().setParserModel(config);
                                    AppSettings.getInstance().saveParserModel(config);
                                    AppSettings.getInstance().saveParserModelSyncTime(System.currentTimeMillis());
                                }
                            } catch (NetErrorException e) {
                                e.printStackTrace();
                            }

                        }
                        // Re-arms every 15 minutes, so both thresholds are checked at that
                        // granularity; the 45-minute refresh runs on the first tick at or after 45
                        // minutes.
                        mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 15 * 60 * 1000);
                    }


                default:
                    break;
            }


        }

    }
}
