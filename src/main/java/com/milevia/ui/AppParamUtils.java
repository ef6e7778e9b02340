/*
 * Hands objects across the whole process by key. put stores an object, and pull removes and
 * returns it, so each stored value is handed out once. getKey builds a key from the object's
 * simple class name.
 */
package com.milevia.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * 参数辅助类
 * 
 */

public class AppParamUtils {

	public static Map<String, Object> maps = new HashMap();

	public static String getKey(Object o) {
		return o.getClass().getSimpleName() + "_";
	}

	public static synchronized void put(String str, Object obj) {
		maps.put(str, obj);
	}

	public static synchronized Object pull(String key) {
		return maps.remove(key);
	}
}
