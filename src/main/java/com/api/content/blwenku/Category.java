/*
 * Holds a fixed table of eight categories, each with an id, a display name and a list-page URL
 * prefix. The static list is filled once by load(), and getCategoryIdByName returns the id of the
 * entry whose name matches exactly.
 */
package com.api.content.blwenku;

import java.util.ArrayList;
import java.util.List;

public class Category {
	public static class CategoryItem {
		String name = "", url = "";
		int id;

		CategoryItem(int _id, String _name, String _url) {
			id = _id;
			name = _name;
			url = _url;
		}
	}

	protected final static List<CategoryItem> categoryItems = new ArrayList<CategoryItem>();

	static {
		load();
	}

	public static List<CategoryItem> getData() {
		return categoryItems;
	}

	/**
	 * An unknown name returns 0, the same id as the first entry.
	 */
	public static int getCategoryIdByName(String name) {
		load();
		for (CategoryItem item : categoryItems) {
			if (item.name.equals(name))
				return item.id;
		}
		return 0;
	}

	public static void load() {
		// The emptiness check lets load run from the static block and from every lookup without
		// adding duplicates.
		if (categoryItems.isEmpty()) {
			categoryItems.add(new CategoryItem(0, "现代都市", "http://www.blwenku.com/xiandaidushi/list_1_"));
			categoryItems.add(new CategoryItem(1, "古代架空", "http://www.blwenku.com/gudaijiakong/list_2_"));
			categoryItems.add(new CategoryItem(2, "穿越重生", "http://www.blwenku.com/chuanyuechongsheng/list_3_"));
			categoryItems.add(new CategoryItem(3, "玄幻灵异", "http://www.blwenku.com/xuanhuanlingyi/list_4_"));
			categoryItems.add(new CategoryItem(4, "推理悬疑", "http://www.blwenku.com/tuilixuanyi/list_5_"));

			categoryItems.add(new CategoryItem(5, "网游竞技", "http://www.blwenku.com/wangyoujingji/list_6_"));
			categoryItems.add(new CategoryItem(6, "ＢＬ同人", "http://www.blwenku.com/tongren/list_7_"));
			categoryItems.add(new CategoryItem(7, "ＧＬ百合", "http://www.blwenku.com/baihe/list_8_"));
		}
	}
}
