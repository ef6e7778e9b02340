package com.milevia.base.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A bookmark: a char offset inside one chapter of a book. Rows are looked up by the bookId and
 * chapterId columns.
 */
@DatabaseTable(tableName = "xw_bookmark")
public class BookMarkInfo implements Serializable {

	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private String bookId;
	@DatabaseField
	private String chapterId;
	@DatabaseField
	public String dirId;
	@DatabaseField
	private String chapterName;
	@DatabaseField
	private int chapter_count;
	/**
	 * Char offset of the marked page start in the chapter text.
	 */
	@DatabaseField
	private int offset;
	@DatabaseField
	private String firstLine;
	@DatabaseField
	private long time;

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public int getChapter_count() {
		return chapter_count;
	}

	public void setChapter_count(int chapter_count) {
		this.chapter_count = chapter_count;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getFirstLine() {
		return firstLine;
	}

	public void setFirstLine(String firstLine) {
		this.firstLine = firstLine;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
