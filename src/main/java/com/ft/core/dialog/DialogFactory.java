/*
 * Static pool of BaseDialog instances. getDialog returns the pooled instance for a context, tag
 * and class, or creates one by reflection and caches it. removeDialog drops every entry belonging
 * to one context.
 */
package com.ft.core.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 弹框工厂类（构造的弹框都放该类的缓存池中）
 */
public class DialogFactory {
	
	private static final Map<String,BaseDialog> DIALOG_MAP = new HashMap<String,BaseDialog>(8); // dialog池
	
	private static String createKey(String backTag, Context context,Class<? extends BaseDialog> clazz){
		// For example, the key is context.toString() + "——" + backTag + "_" + class name; a null
		// backTag becomes "null". removeDialog matches on the prefix up to "——".
		return context.toString()+"——"+backTag+"_"+clazz.getName();
	}
	
	public static BaseDialog getDialog(String backTag, Context context,Class<? extends BaseDialog> clazz){
		BaseDialog dialog = null;
		String key = createKey(backTag,context,clazz);
		synchronized (DIALOG_MAP) {
			if(DIALOG_MAP.containsKey(key)){
				dialog =  DIALOG_MAP.get(key);
			}
			if(dialog == null){
				try {
					// This call needs an accessible no-argument constructor; on failure the error
					// is printed and null is returned without being cached.
					dialog = clazz.newInstance();
					if(dialog!=null){
						DIALOG_MAP.put(key, dialog);
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} 
		return dialog;
	}

	/**
	 * 删除指定context关联的dialog
	 * @param context
	 */
	public static void removeDialog(Context context){
		if(context != null) {
			synchronized (DIALOG_MAP) {
				List<String> keys = new ArrayList<String>();
				for (String key : DIALOG_MAP.keySet()) {
					if (key.startsWith(context.toString() + "——")) {
						keys.add(key);
					}
				}
				for (String key : keys) {
					DIALOG_MAP.remove(key);
				}
				keys.clear();
			}
		}
	}
	
	public static void clear(){
		DIALOG_MAP.clear();
	}
}
