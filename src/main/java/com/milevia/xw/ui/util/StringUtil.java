/*
 * Static string helpers: a blank test, whitespace removal and a regex of sentence punctuation.
 */
package com.milevia.xw.ui.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		// Strings that hold only whitespace also count as empty.
		return str == null || str.trim() .equals("");
	}
	
	public static String replaceBlank(String str) {
		String dest = "";
		if (str!=null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	
	/**
	 * 返回句子识别符表达式
	 */
	public static String isSentenceFlag(String str) {
		// The argument is not used; the result is a regex character class that matches any one of
		// these punctuation marks.
		return "[\"{}\\(\\)\\[\\]（）：。；，！“”\\*&.?？!,…:;]";
	}
}
