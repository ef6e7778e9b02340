/*
 * Formats text for the app: large counts are abbreviated, paragraphs are reflowed with indented
 * lines, and simplified/traditional Chinese conversion is delegated to JChineseConvertor, yielding
 * an empty string on empty input or an IOException.
 */
package com.api.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import taobe.tec.jcc.JChineseConvertor;

/**
 * APP 内容统一格式化
 */
public class ContentUtils {
	static Pattern spacePattern = Pattern.compile("[ 　	]+");
	static Pattern newlinePattern = Pattern.compile("[\\n\\r]+");

	/**
	 * 人数，数量格式化。
	 * 1000 =》1000  4281=》4281  21413 =》2万+
	 */
	public static String formatNumber(int number) {
		// Integer division truncates: 21413 gives 2万+, while 9999 and below print unchanged.
		if(number>9999) return  number/10000+"万+";
		return ""+number;
	}


	// 内容段落格式化
	public static String formatParagraph(String text) {
		if (!TextUtils.isEmpty(text)) {
			Matcher matcher = spacePattern.matcher(text);
			if (matcher.find()) text = matcher.replaceAll("");
			matcher = newlinePattern.matcher(text);
			// Runs of line breaks collapse to one newline plus two full-width spaces, matching the
			// indent prepended below.
			if (matcher.find()) text =matcher.replaceAll("\n　　".intern());
			text="　　"+text;
		}
		return text;
	}
	/**s2t 简繁转换*/
	public static String s2t(String text){
		String res="";
		if(TextUtils.isEmpty(text)) return res;
		try {
			res= JChineseConvertor.getInstance().s2t(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return  res;
	}
	/**t2s 繁简转换*/
	public static String t2s(String text){
		String res="";
		if(TextUtils.isEmpty(text)) return res;
		try {
			res= JChineseConvertor.getInstance().t2s(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return  res;
	}

}
