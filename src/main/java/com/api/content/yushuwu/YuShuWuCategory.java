/*
 * Holds a fixed table of ten category entries, each an id, a name and a URL, in one static list
 * that load fills only while it is empty. The static initializer fills it, getCategoryIdByName
 * calls load again without adding duplicates, and getData returns that same list rather than a
 * copy.
 */
package com.api.content.yushuwu;

import java.util.ArrayList;
import java.util.List;

public class YuShuWuCategory {

	protected static final  List<CategoryItem> categories = new ArrayList<>();

	static
	{
		load();
	}

	public static List<CategoryItem> getData() { 
		return categories; 
	}

	/**
	 * Matching is exact; an unknown or null name returns 0, which is also the first entry's id.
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
			categories.add(new CategoryItem(0, "耽美", "https://www.yushuwu.org/sort9/"));
			categories.add(new CategoryItem(1, "百合", "https://www.yushuwu.org/sort17/"));
			categories.add(new CategoryItem(2, "玄幻", "https://www.yushuwu.org/sort1/"));
			categories.add(new CategoryItem(3, "修真", "https://www.yushuwu.org/sort2/"));
			categories.add(new CategoryItem(4, "言情", "https://www.yushuwu.org/sort3/"));
			categories.add(new CategoryItem(5, "高辣文", "https://www.yushuwu.org/sort11/"));
			categories.add(new CategoryItem(6, "腹黑小说", "https://www.yushuwu.org/sort13/"));
			categories.add(new CategoryItem(7, "种田文", "https://www.yushuwu.org/sort14/"));
			categories.add(new CategoryItem(8, "高干文", "https://www.yushuwu.org/sort15/"));
			categories.add(new CategoryItem(9, "网游", "https://www.yushuwu.org/sort8/"));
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
