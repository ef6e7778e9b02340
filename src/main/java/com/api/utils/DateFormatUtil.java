/*
 * Formats epoch timestamps as display strings and converts between Date and text. Second-based
 * methods scale to milliseconds and reuse static shared formatters; the others build a
 * SimpleDateFormat per call, defaulting the pattern to yyyy-MM-dd HH:mm when null. Non-positive
 * timestamps become the current time, and caught failures are printed, leaving an empty string or
 * null.
 */
package com.api.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

    private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * Public and shared, producing e.g. 2021年8月8日 with unpadded month and day.
     */
    public static final SimpleDateFormat CHINESE_SHORT = new SimpleDateFormat("yyyy年M月d日");//中文样式短日期

    public static String formatDateInSecond(long second) {
        String dataStr = "";
        try {
            long millis = second * 1000;
            // A timestamp of 0 or less formats the current time instead, so 0 renders now rather
            // than the epoch.
            if (millis <= 0){
                millis = System.currentTimeMillis();
            }
            Date date = new Date();
            date.setTime(millis);
            // Output looks like 2021/08/08 14:05, in the default time zone.
            dataStr = minuteFormat.format(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataStr;
    }
    // 2021年8月8日
    public static String formatChineseShort(long second) {
        String dataStr = "";
        try {
            // The argument is in seconds and is scaled to milliseconds for the formatter.
            long millis = second * 1000;
            if (millis <= 0){
                millis = System.currentTimeMillis();
            }
            dataStr = CHINESE_SHORT.format(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataStr;
    }
    public static String formatDate(long millis, String formatStr) {
        String dataStr = "";
        try {
            if (millis <= 0){
                millis = System.currentTimeMillis();
            }
            Date date = new Date();
            date.setTime(millis);
            if (formatStr == null) formatStr = "yyyy-MM-dd HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            dataStr = sdf.format(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataStr;
    }


    public static String getNowDateString() {
        return formatDate(System.currentTimeMillis(),null);
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parse(String source, String formatStr) {
        if (formatStr == null) formatStr = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        Date date = null;
        try {
            // An unparseable source is printed and null is returned, so callers must check the
            // result.
            date = sdf.parse(source);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String Date2String(Date date, String formatStr) {
        if (formatStr == null) formatStr = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        // No try surrounds this method, so an invalid pattern throws IllegalArgumentException to
        // the caller, unlike formatDate.
        return sdf.format(date);
    }
}
