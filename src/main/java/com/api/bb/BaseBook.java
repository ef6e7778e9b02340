/*
 * Minimal book record stored through ORMLite in table xt_c_dbooks with bookId as the primary key.
 * It keeps only the id, name, chapter count and dirId. Its factories build it from a BBNovel, a
 * favourite work or read info.
 */
package com.api.bb;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.base.model.ReadBookInfo;

import java.io.Serializable;

@DatabaseTable(tableName = "xt_c_dbooks")
public class BaseBook implements Serializable {
    @DatabaseField(id = true)
    public String bookId;
    @DatabaseField
    public String name;
    @DatabaseField
    public int chapterCount;
    @DatabaseField
    public String dirId;

    /**
     * Each setter returns this, so the factories can chain setup calls on one instance.
     */
    public String getDirId() {
        return dirId;
    }

    public BaseBook setDirId(String dirId) {
        this.dirId = dirId;
        return this;
    }

    /**
     * Returns bookId; callers use getId rather than a getBookId method.
     */
    public String getId() {
        return bookId;
    }

    public BaseBook setBookId(String bookId) {
        this.bookId = bookId;
        return this;
    }

    public String getName() {
        return name;
    }

    public BaseBook setName(String name) {
        this.name = name;
        return this;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public BaseBook setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
        return this;
    }

    /**
     * The chapter count and dirId are read as fields here, while the id and name come through the
     * novel's getters.
     */
    public static BaseBook createBaseBook(BBNovel novel) {
        BaseBook baseBook = new BaseBook();
        baseBook.setBookId(novel.getId());
        baseBook.setName(novel.getName());
        baseBook.setChapterCount(novel.chapter_count);
        baseBook.setDirId(novel.dirId);
        return baseBook;
    }

    public static BaseBook createFavBook(XWorkFavBook work) {
        BaseBook baseBook = new BaseBook();
        baseBook.setBookId(work.getBookId());
        baseBook.setName(work.getName());
        baseBook.setChapterCount(work.chapter_count);
        baseBook.setDirId(work.dirId);
        return baseBook;
    }

    /**
     * The id here comes from bookInfo.getId(), while BBNovel.createFromReadInfo reads the book_id
     * field directly.
     */
    public static BaseBook createFromReadInfo(ReadBookInfo bookInfo) {
        BaseBook baseBook = new BaseBook();
        baseBook.setBookId(bookInfo.getId());
        baseBook.setName(bookInfo.name);
        baseBook.setChapterCount(bookInfo.chapter_count);
        baseBook.setDirId(bookInfo.dirId);
        return baseBook;
    }


}
