/*
 * Holds a fixed table of eight category entries, each an id, a name and a URL, in one static list.
 * The static initializer calls load, and getCategoryIdByName calls it again; load adds entries
 * only while the list is empty, so repeat calls add no duplicates.
 */
package com.api.content.yushuwu;

import java.util.ArrayList;
import java.util.List;

public class Category {

	protected static final  List<CategoryItem> categories = new ArrayList<>();

	static
	{
		load();
	}

	/**
	 * Returns the shared list itself, so a caller's changes affect every later lookup.
	 */
	public static List<CategoryItem> getData() { 
		return categories; 
	}

	/**
	 * Names must match exactly; an unknown or null name returns 0, the same id as the first entry.
	 */
	public static int getCategoryIdByName(String category) 
	{
		load();
		for (CategoryItem item : categories) {
			if (item.name.equals(category)){
				return item.id;
			} 
		}
		return 0;
	}

	public static void load()
	{
		if (categories.isEmpty()) {
			categories.add(new CategoryItem(0, "现代都市", "http://www.blwenku.com/xiandaidushi/list_1_"));
			categories.add(new CategoryItem(1, "古代架空", "http://www.blwenku.com/gudaijiakong/list_2_"));
			categories.add(new CategoryItem(2, "穿越重生", "http://www.blwenku.com/chuanyuechongsheng/list_3_"));
			categories.add(new CategoryItem(3, "玄幻灵异", "http://www.blwenku.com/xuanhuanlingyi/list_4_"));
			categories.add(new CategoryItem(4, "推理悬疑", "http://www.blwenku.com/tuilixuanyi/list_5_"));
			categories.add(new CategoryItem(5, "网游竞技", "http://www.blwenku.com/wangyoujingji/list_6_")); 
			categories.add(new CategoryItem(6, "ＢＬ同人", "http://www.blwenku.com/tongren/list_7_"));
			categories.add(new CategoryItem(7, "ＧＬ百合", "http://www.blwenku.com/baihe/list_8_"));
		} 
	}

	public static class CategoryItem{
		  int id = 0;
		 String name = "";
		 String url = "";
		CategoryItem(int id, String name, String url) {
			this.id = id;
			this.name = name;
			this.url = url;
		}
	}
}
