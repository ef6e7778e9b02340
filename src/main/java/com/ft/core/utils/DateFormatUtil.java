/*
 * Formats epoch times into text and parses text back into Dates, using the default locale and time
 * zone. The long-taking formatters substitute the current time for zero or negative input and
 * return an empty string on any error, while every pattern-taking method falls back to "yyyy-MM-dd
 * HH:mm" when the pattern is null.
 */
package com.ft.core.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

	private static final SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Single M and d give no zero padding, so a month or day below 10 prints as one digit.
	 */
	public static final SimpleDateFormat CHINESE_SHORT = new SimpleDateFormat("yyyy年M月d日");
	/**
	 * 将以秒为单位的时间格式化为"yyyy/MM/dd HH:mm"，非正数时使用当前时间
	 * 
	 * @param milliSecond 以秒为单位的时间
	 * @return
	 */
	public static String formatDateInSecond(long milliSecond) {
		String str = "";
		try {
			// Converts seconds to milliseconds first, so 1 becomes 1000, and 0 or less falls back
			// to now.
			milliSecond = milliSecond * 1000;
			if (milliSecond <= 0) {
				milliSecond = System.currentTimeMillis();
			}
			Date date = new Date();
			date.setTime(milliSecond);
			str = sd.format(milliSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	public static String formatChineseShort(long millicSecond){
		String str = "";
		try {
			if(millicSecond <= 0){
				millicSecond = System.currentTimeMillis();
			}
			
			str = CHINESE_SHORT.format(millicSecond);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public static String formatDate(long time, String pattern) {
		String str = "";
		try {
			if (time <= 0) {
				time = System.currentTimeMillis();
			}
			Date date = new Date();
			date.setTime(time);
			String patternStr = pattern;
			if (pattern == null)
				patternStr = "yyyy-MM-dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(patternStr);
			str = sdf.format(time);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	public static String getNowDateString() {
		return formatDate(System.currentTimeMillis(), null);
	}

	@SuppressLint("SimpleDateFormat")
	public static Date parse(String s, String pattern) {
		String patternStr = pattern;
		if (pattern == null)
			patternStr = "yyyy-MM-dd HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(patternStr);
		Date date = null;
		try {
			// Returns null when s does not match the pattern.
			date = sdf.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String Date2String(Date date, String pattern) {
		String patternStr = pattern;
		if (pattern == null)
			patternStr = "yyyy-MM-dd HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(patternStr);
		// Unlike formatDate, errors here are not caught.
		return sdf.format(date);
	}

}
