/*
 * Holds one row of the ORMLite table xt_c_downloadtask, which describes a chapter download request
 * for a book: its generated id, book id and name, directory id, creation time and chapter counts.
 * Getters and setters cover most of the columns. The list of finished chapter ids has no
 * @DatabaseField, so ORMLite neither stores nor loads it.
 */
package com.download;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Class Notes:
 * 章节下载
 *
 */
@DatabaseTable(tableName = "xt_c_downloadtask")
public class ChapterDownloadTask implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id,自增
     */
    @DatabaseField(generatedId = true)
    private Long id;
    /**
     * 客户端小说的id
     */
    @DatabaseField
    private String bookId;

    @DatabaseField
    private String bookName;

    /**
     * Public column with no accessor, so callers read and write it directly.
     */
    @DatabaseField
    public String dirId;
    /**
     * 下载任务创建时间
     */
    @DatabaseField
    private Long createTime;
    /**
     * 该下载需求的下载章节总数
     */
    @DatabaseField
    private int totalNeedChapterCount;

    /**
     * Public column with no accessor, so callers read and write it directly.
     */
    @DatabaseField
    public int bookChapterCount;
    /**
     * 已经完成下载的章节id的集合
     */
    private final List<String> downloadChapters = new LinkedList<>();

    /**
     * ORMLite needs a no-argument constructor to build the objects it reads from the table.
     */
    public ChapterDownloadTask() {
    }

    /**
     * Sets the id, book id, name, creation time and total count; dirId and bookChapterCount keep
     * their defaults of null and 0.
     */
    public ChapterDownloadTask(Long id, String bookId, String bookName, Long createTime, int totalNeedChapterCount, int downloadedCount) {
        this.id = id;
        this.bookId = bookId;
        this.bookName = bookName;
        this.createTime = createTime;
        this.totalNeedChapterCount = totalNeedChapterCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public int getTotalNeedChapterCount() {
        return totalNeedChapterCount;
    }

    public void setTotalNeedChapterCount(int totalNeedChapterCount) {
        this.totalNeedChapterCount = totalNeedChapterCount;
    }

    /**
     * Returns the list itself rather than a copy, so a caller's additions or removals change this
     * task's list.
     */
    public List<String> getDownloadChapters() {
        return downloadChapters;
    }

    /**
     * Returns null for a null task; otherwise returns a new instance from the no-argument
     * constructor, with no fields taken from the given task.
     */
    public static ChapterDownloadTask loadFromDownloadTask(DownloadTask task) {
        return task != null ? new ChapterDownloadTask() : null;
    }

    public boolean load() {
        return true;
    }

    public boolean save() {
        return true;
    }

    public boolean delete() {
        return true;
    }
}
