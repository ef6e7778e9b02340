/*
 * Constants for reading settings: a preferences group name, idle screen-on timeouts and speech
 * durations, all in milliseconds.
 */
package com.milevia.base;

public class ReadSettingUtil {
    public static final String SETTING_GROUP = "FTReadSettings";
    // 没有操作，屏幕常亮时间 毫秒
    public static final int SLEEP_TIME_10 = 10*60*1000;
    public static final int SLEEP_TIME_5 = 5*60*1000;
    public static final int SLEEP_TIME_3 = 3*60*1000;
    public static final int SLEEP_TIME_1 = 1*60*1000;
    /**
     * Largest int, which as milliseconds is about 24.9 days.
     */
    public static final int SLEEP_TIME_NONE = Integer.MAX_VALUE;

    // 语音时长 毫秒
    public static final int SPEAK_TIME_0 = 0;
    public static final int SPEAK_TIME_1 = 15*60*1000;
    public static final int SPEAK_TIME_2 = 30*60*1000;
    public static final int SPEAK_TIME_3 = 60*60*1000;
}
