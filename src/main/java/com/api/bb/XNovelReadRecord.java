/*
 * Persists one book's reading progress as a row of the xw_readed table through ORMLite, keyed by
 * bookId. createFromReadInfo copies a ReadBookInfo snapshot into a new record. equals and hashCode
 * both ignore letter case in bookId, so records for the same book collapse into one entry in
 * hash-based collections.
 */
package com.api.bb;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.base.model.ReadBookInfo;

import java.io.Serializable;

@DatabaseTable(tableName = "xw_readed")
public class XNovelReadRecord  implements IReaded, Serializable {

	
	public String getLastReadChapterId() {
		return mLastReadChapterId;
	}

	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o == this) {
			isEqual = true;
		} else if (o == null || !(o instanceof XNovelReadRecord)) {
			isEqual = false;
		} else {
			XNovelReadRecord rec = (XNovelReadRecord) o;
			// Two distinct records match only when this bookId is non-null and equals the other's
			// ignoring case, so a record with a null bookId equals only itself.
			isEqual = (this.bookId != null && this.bookId
					.equalsIgnoreCase(((XNovelReadRecord) o).bookId));
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		int h = 0;
		if (bookId != null) {
			for (int i = 0; i < bookId.length(); i++) {
				// Each char is folded through upper then lower case to mirror equalsIgnoreCase, so
				// "Ab" and "aB" hash to the same value.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(bookId.charAt(i)));
			}
		}
		return h;
	}

	/**
	 * Fields are copied one by one, and category and tagList are not set, so they stay null; a
	 * null info throws NullPointerException on the first read.
	 */
	public static XNovelReadRecord createFromReadInfo(ReadBookInfo info) {
		XNovelReadRecord mReaded = new XNovelReadRecord();
		mReaded.chapter_count = info.chapter_count;
		mReaded.dirId = info.dirId;
		mReaded.bookId = info.book_id;
		mReaded.author = info.author;
		mReaded.brief = info.brief;
		mReaded.cover = info.cover;
		mReaded.mLastReadChapterId = info.chapterId;
		mReaded.name = info.name;
		mReaded.words = info.words;
		mReaded.offset = info.readOffset;
		mReaded.lastReadTime = info.lastReadTime;
		mReaded.firstLine = info.firstLine;
		mReaded.downloadUrl= info.downloadUrl;
		mReaded.isFinished = info.isFinished;
		return mReaded;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public XNovelReadRecord setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
		return this;
	}

	public String getFirstLine() {
		return firstLine;
	}

	public XNovelReadRecord setFirstLine(String firstLine) {
		this.firstLine = firstLine;
		return this;
	}

	@DatabaseField
	public String author;

	@DatabaseField
	public String brief;

	@DatabaseField
	public String category;

	@DatabaseField
	public int chapter_count;

	@DatabaseField
	public String cover;

	@DatabaseField
	public String dirId;

	/**
	 * This is the table's primary key, and it defaults to an empty string rather than null.
	 */
	@DatabaseField(id = true)
	public String bookId = "";

	@DatabaseField
	public int offset = 0;

	@DatabaseField
	public String name;

	@DatabaseField
	public int words;

	@DatabaseField
	private String mLastReadChapterId;

	@DatabaseField
	private long lastReadTime;

	@DatabaseField
	private String firstLine;
	
	@DatabaseField
	public String downloadUrl;

	@DatabaseField
	public boolean isFinished = true;

	@DatabaseField
	public String tagList;

	@Override
	public long getReadTime() {
		return lastReadTime;
	}

}
