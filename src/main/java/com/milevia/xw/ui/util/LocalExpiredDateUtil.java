/*
 * Keeps a stored high-water mark of wall-clock time, so the time it reports never drops below one
 * it has already seen, even when the device clock is set back.
 */
package com.milevia.xw.ui.util;

import android.content.Context;

/**
 * 本地时间防止用户修改时间
 */
public final class LocalExpiredDateUtil {
    /**
     * 用于初始化时间，若已存的时间早于当前系统时间，则更新为当前系统时间
     */
    public static void init(Context context) {
        if (AppSettings.getInstance().readLong("ExpiredDateUtil_save_time", -1) < System.currentTimeMillis()) {
            AppSettings.getInstance().saveLong("ExpiredDateUtil_save_time", System.currentTimeMillis());
        }
    }

    /**
     * 获取系统时间，有可能本地时间被修改，不能简单的拿本地时间了。
     */
    public static long getSystemTime(Context context) {
        long systemTime = System.currentTimeMillis();
        long latestCurrentTime = AppSettings.getInstance().readLong("ExpiredDateUtil_save_time", -1);
        // Stored 1000 with clock 900 returns 1000 and leaves the mark alone. Clock 1200 stores and
        // returns 1200. A missing mark reads as -1, so the first call stores the clock.
        if (latestCurrentTime > systemTime) {
            return latestCurrentTime;
        } else {
            AppSettings.getInstance().saveLong("ExpiredDateUtil_save_time", systemTime);
            return systemTime;
        }
    }
}
