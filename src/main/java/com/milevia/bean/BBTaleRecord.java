/*
 * Read-history entry for a tale, stored in the ORMLite table xw_read_tales and holding the same
 * fields as BBTale. copyFrom fills it from a BBTale, and BBTale.createFromRecord converts it back.
 * Equality and hashing use id alone, so saving a second record for the same tale uses the same
 * key.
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

@DatabaseTable(tableName = "xw_read_tales")
public class BBTaleRecord implements IReaded, INodeableRead {
    @Expose
    @DatabaseField(id = true)
    public String id;
    @Expose
    @DatabaseField
    public String coverUrl="";
    /**
     * Not persisted or serialised, since it has no annotations; only copyFrom fills it.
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
        BBTaleRecord other = (BBTaleRecord) obj;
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
        // An empty or null string gives an empty list; otherwise the result is split on commas and
        // is fixed-size.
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


    /**
     * Overwrites every field with the tale's values, putting the content nodes into a fresh list
     * that holds the same node objects.
     */
    public void copyFrom(BBTale data) {
        readTime = data.readTime;
        author = data.author;
        coverUrl = data.coverUrl;
        formatContent = new ArrayList<>();
        if (data.getContent() != null) {
            formatContent.addAll(data.getContent());
        }
        id = data.id;
        publishDate = data.publishDate;
        title = data.title;
        tagList = data.tagList;
    }

    @Override
    public long getReadTime() {
        return readTime;
    }
}
