/*
 * Book model stored through ORMLite in the wm_book_cache table, keyed by id. It is also exposed as
 * a cache entry and a store object. Factory methods copy favourites, read records or read info
 * into it. Identity is the id compared without case, and the source type is the integer prefix
 * before "__" in the id. syncBookUpdateState compares this book with a fetched copy and flags an
 * update by setting newChapterCount to -1.
 */
package com.api.bb;

import com.ft.core.utils.ACache;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.reader.store.IStoreObj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "wm_book_cache")
public class BBNovel implements ACache.IACacheSupport, IStoreObj, Serializable {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String brief;
    @DatabaseField
    public String cover;
    @DatabaseField
    public String author;
    @DatabaseField
    public String category;
    @DatabaseField
    public String downloadUrl;
    @DatabaseField
    public int words;
    @DatabaseField
    public long lastCacheTime;
    @DatabaseField
    public boolean isFinished = false;
    @DatabaseField
    public int newChapterCount;
    @DatabaseField
    public String latestChapterId;
    @DatabaseField
    public String latestChapterName;
    @DatabaseField
    public int rateUp;
    public boolean onLine;
    public long lastUpdateTime;
    @DatabaseField
    public int chapter_count;
    @DatabaseField
    public String dirId;
    @DatabaseField
    public int categoryId;
    @DatabaseField
    public String updateDate;
    public int order = -1;
    public String subCategory;
    public boolean offLine;
    public List<String> tagList = new ArrayList<>();

    /**
     * A nonzero count, including the -1 set by syncBookUpdateState, means an update, but only for
     * books not yet finished.
     */
    public boolean isUpdate() {
        return newChapterCount != 0 && !isFinished;
    }

    public boolean isFinished() {
        return isFinished;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getCover() {
        return cover;
    }

    @Override

    public String getDesc() {
        return brief;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCacheKey() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (obj instanceof BBNovel) {
            BBNovel other = (BBNovel) obj;
            // Ids are compared ignoring case, so "ab" and "AB" are the same book.
            return id.equalsIgnoreCase(((BBNovel) obj).getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (id == null)
            return 0;
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            // Each char is folded through upper then lower case, so ids that are equal ignoring
            // case hash the same: "AB" and "ab" both give 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    @Override
    public long getLastCacheTime() {
        return lastCacheTime;
    }


    /**
     * These three factories copy the same eleven fields from their source; fields not copied keep
     * their defaults, for example order stays -1.
     */
    public static BBNovel createFavBook(XWorkFavBook work) {
        BBNovel novel = new BBNovel();
        novel.dirId = work.dirId;
        novel.chapter_count = work.chapter_count;
        novel.id = work.getBookId();
        novel.title = work.getName();
        novel.brief = work.getBrief();
        novel.cover = work.getCover();
        novel.words = work.getWords();
        novel.author = work.getAuthorName();
        novel.category = work.category;
        novel.downloadUrl = work.downloadUrl;
        novel.isFinished = work.isFinished;
        return novel;
    }

    public static BBNovel createHistoryBook(XNovelReadRecord record) {
        BBNovel novel = new BBNovel();
        novel.id = record.bookId;
        novel.title = record.name;
        novel.dirId = record.dirId;
        novel.chapter_count = record.chapter_count;
        novel.brief = record.brief;
        novel.cover = record.cover;
        novel.words = record.words;
        novel.author = record.author;
        novel.category = record.category;
        novel.downloadUrl = record.downloadUrl;
        novel.isFinished = record.isFinished;
        return novel;
    }

    public static BBNovel createFromReadInfo(ReadBookInfo bookInfo) {
        BBNovel novel = new BBNovel();
        novel.id = bookInfo.book_id;
        novel.dirId = bookInfo.dirId;
        novel.chapter_count = bookInfo.chapter_count;
        novel.title = bookInfo.name;
        novel.brief = bookInfo.brief;
        novel.cover = bookInfo.cover;
        novel.words = bookInfo.words;
        novel.author = bookInfo.author;
        novel.category = bookInfo.category;
        novel.downloadUrl = bookInfo.downloadUrl;
        novel.isFinished = bookInfo.isFinished;
        return novel;
    }

    public int getSrcType() {
        int srcType = -1;
        try {
            // For "3__xyz" this parses "3". With no "__", indexOf gives -1 and substring throws.
            // That exception, a non-numeric prefix or a null id is caught, and the method returns
            // -1.
            srcType = Integer.parseInt(id.substring(0, id.indexOf("__")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcType;
    }

    public void resetUpdateFlag() {
        newChapterCount = 0;
    }

    /**
     * Only a fetched copy from the same source is compared, and a book already flagged as updated
     * keeps its flag.
     */
    public void syncBookUpdateState(BBNovel novel) {
        int srcType = getSrcType();
        if (novel.getSrcType() != srcType) {
            return;
        }
        if (isUpdate()) {
            return;
        }
        // If the chapter counts are 120 and 121, newChapterCount becomes -1; any other source type
        // leaves the flag unchanged.
        if (srcType == 9 || srcType == 4 || srcType == 5) {
            // these sources are compared by chapter count
            if (chapter_count == novel.chapter_count) {
                newChapterCount = 0;
            } else {
                newChapterCount = -1;
            }
        } else if (srcType == 3 || srcType == 19) {
            // these sources are compared by update date
            if ((updateDate != null && !updateDate.equals(novel.updateDate))
                    || (novel.updateDate != null && !novel.updateDate.equals(updateDate))) {
                newChapterCount = -1;
            } else {
                newChapterCount = 0;
            }
        }
    }

}
