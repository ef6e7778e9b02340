/*
 * Measures how long opening a book takes: startOpen keeps a start timestamp in shared static
 * state, and endOpen subtracts it from the end timestamp and passes the difference to toast. The
 * toast appears only while sIsShow is true. Call startOpen before endOpen, with both times in the
 * same unit.
 */
package com.milevia.xw.ui.util;

import android.os.Handler;
import android.os.Looper;

import com.milevia.ui.XApp;

/**
 * 书籍打开时间工具类
 */

public class OpenBookTimeUtil {

    private static long startTime = 0;//开始时间
    private static Handler sHandler;//Toast
    private static boolean sIsShow= false;//是否开启Toast

    /**
     * 开始打开一本书
     */
    public static void startOpen(long time) {
        startTime = time;
    }

    /**
     * 打开结束
     */
    public static void endOpen(long endTime) {
        long elapsedTime = endTime - startTime;
        toast(elapsedTime);
    }

    /**
     * 打开一本书的时间
     */
    private static void toast(final long elapsedTime) {
        if (sIsShow){
            if (sHandler == null) {
                // The handler is bound to the main looper, so the toast runs on the UI thread
                // whichever thread calls endOpen.
                sHandler = new Handler(Looper.getMainLooper());
            }
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToastForLongTime(XApp.getInstance(),"共使用 "+elapsedTime+" 毫秒");
                }
            });
        }
    }
}
