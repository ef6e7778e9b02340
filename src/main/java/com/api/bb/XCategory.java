/*
 * Category group for one source type. It holds raw JSON strings until load() turns them into
 * BBCategoryItem objects.
 */
package com.api.bb;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XCategory implements Serializable {
    private List<String> categoryList = new ArrayList<>();
    private List<BBCategoryItem> dataList = new ArrayList<>();
    public String name;
    public int source_type;
    public int order;
    public boolean offLine;

    public XCategory() {
    }

    public XCategory(int source_type, String name) {
        this.source_type = source_type;
        this.name = name;
    }


    /**
     * Parses each stored string into an item and appends it to dataList, then clears the strings.
     * A second call therefore adds nothing. The method is synchronized so parsing and clearing run
     * as one step.
     */
    synchronized public void load() {
        Gson gson = new Gson();

        for (String categoryStr : categoryList) {
            BBCategoryItem categoryTag = gson.fromJson(categoryStr, BBCategoryItem.class);
            dataList.add(categoryTag);
        }
        categoryList.clear();
    }

    /**
     * Returns the live list, which stays empty until load() has run.
     */
    public List<BBCategoryItem> getData() {
        return dataList;
    }
}
