/*
 * Named tag whose tag list starts with its own name. Equality and hashing depend on the name
 * alone.
 */
package com.api.bb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategoryTag implements Serializable {
    public String name;
    public List<String> tagList = new ArrayList<>();

    public CategoryTag(String name) {
        this.name = name;
        // A new tag always holds its own name as its first list entry.
        tagList.add(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CategoryTag)) return false;

        CategoryTag that = (CategoryTag) o;

        // Two tags are equal when their names are equal or both names are null; tagList is
        // ignored.
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        // The result is 31 times the name's hash, or 0 for a null name, which stays consistent
        // with equals.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result;
        return result;
    }
}
