/*
 * Tale stored in the ORMLite table xw_tales, with the same fields marked for Gson through Expose.
 * formatContent carries neither annotation, so it is neither stored nor serialised and has to be
 * filled separately. Equality and hashing use id alone. createFromRecord builds a tale from a
 * BBTaleRecord, which is the mirror of BBTaleRecord.copyFrom.
 */
package com.milevia.bean;

import android.text.TextUtils;

import com.api.bb.IReaded;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 传说
 *
 */
@DatabaseTable(tableName = "xw_tales")
public class BBTale implements IReaded, INodeableRead {
    @Expose
    @DatabaseField(id = true)
    public String id;
    @Expose
    @DatabaseField
    public String coverUrl = "";
    /**
     * Parsed content nodes; loaded reports whether any are present.
     */
    public List<CommonNode> formatContent = new ArrayList<>();
    @Expose
    @DatabaseField
    public String title;
    @Expose
    @DatabaseField
    public String author;
    @Expose
    @DatabaseField
    public String publishDate;
    /**
     * Stored as one comma-separated string, which getTagList splits.
     */
    @Expose
    @DatabaseField
    public String tagList;
    @Expose
    @DatabaseField
    public long readTime = System.currentTimeMillis();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BBTale other = (BBTale) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public List<CommonNode> getContent() {
        return formatContent;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public List<String> getTagList() {
        // Splits on commas, e.g. "a,b" gives ["a", "b"]. Arrays.asList returns a fixed-size list,
        // so callers cannot add to or remove from it.
        return TextUtils.isEmpty(tagList) ? new ArrayList<String>()
                : Arrays.asList(tagList.split(","));
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getPublishDate() {
        return publishDate;
    }

    public boolean loaded() {
        return formatContent != null && !formatContent.isEmpty();
    }

    @Override
    public long getReadTime() {
        return readTime;
    }

    /**
     * Copies every field from the record. The content nodes go into a new list, so adding to or
     * removing from one object's list leaves the other's unchanged, although the nodes themselves
     * are shared.
     */
    public static BBTale createFromRecord(BBTaleRecord data) {
        BBTale tale = new BBTale();
        tale.readTime = data.readTime;
        tale.author = data.author;
        tale.coverUrl = data.coverUrl;
        tale.formatContent = new ArrayList<>();
        if (data.getContent() != null) {
            tale.formatContent.addAll(data.getContent());
        }
        tale.id = data.id;
        tale.publishDate = data.publishDate;
        tale.title = data.title;
        tale.tagList = data.tagList;
        return tale;
    }

}
