/*
 * Saves and restores the system screen-off timeout. setSystemSleepTime reads the current value
 * once into static state, and restoreSleepTime writes it back and then clears the saved flag, so
 * the next set reads it again. Calls must come in that order, because a restore with nothing saved
 * does nothing. On Android 6.0 and later both steps run only if the app may write system settings,
 * and exceptions are printed rather than thrown.
 */
package com.milevia.xw.ui.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 系统休眠时间设置
 * 版本判断
 */
public class SystemSleepUtils {

    /**
     * 设置休眠时间,isFlag[true]使能标志
     */
    private static boolean isFlag = true;
    /**
     * Holds the saved timeout in milliseconds; it stays -1 until the first successful read.
     */
    private static int SLEEPTIME = -1;
    private static boolean isGetedInit = false;

    /**
     * 恢复休眠状态
     */
    public static void restoreSleepTime(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isFlag && isGetedInit) {
                    if (Settings.System.canWrite(context)) {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SLEEPTIME);
                        // Clearing the flag lets a later setSystemSleepTime capture a fresh value.
                        isGetedInit = false;
                    }
                }
            } else if (isFlag && isGetedInit) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SLEEPTIME);
                isGetedInit = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置手机的休眠时间支持android M
     */
    public static void setSystemSleepTime(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断当前系统是不是android 6
                if (!isGetedInit) {//判断是否获取过用户休眠时间
                    if (Settings.System.canWrite(context)) {//判断是否有设置权限
                        SLEEPTIME = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                        isGetedInit = true;//修改获取标志
                    }
                }
            } else {
                if (!isGetedInit) {
                    SLEEPTIME = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                    isGetedInit = true;
                }
            }
        } catch (Exception e) {
            // Any failure while reading stops restoreSleepTime from writing.
            isFlag = false;
            e.printStackTrace();
        }
    }
}
