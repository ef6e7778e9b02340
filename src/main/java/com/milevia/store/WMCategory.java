package com.milevia.store;

import java.io.Serializable;

/**
 * Serializable category entry holding a source type, a display title, a category name and a cover
 * resource id.
 */
public class WMCategory implements Serializable {
    public int srcType;
    public String title;
    public String categoryName;
    public int cover;

    public WMCategory(int src, String title, String categoryName, int cover) {
        this.srcType = src;
        this.title = title;
        this.categoryName = categoryName;
        this.cover = cover;
    }

    /**
     * Used when the category name is the same as the display title.
     */
    public WMCategory(int src, String title, int cover) {
        this.srcType = src;
        this.title = title;
        this.categoryName = title;
        this.cover = cover;
    }
}
