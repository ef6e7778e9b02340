/*
 * Stores a favorited book as a row of the xw_favreads table through ORMLite, keyed by mBookId,
 * with metadata, reading position and update counts. Two factories fill it: createFromFullBook
 * from a BBNovel, and createFromReadInfo from a ReadBookInfo plus the app user's uid. The rest are
 * getters and setters, some of them serving IReaded and IBasicReadings. Equality and hashing
 * ignore case in the book id, and several getters substitute defaults for missing values.
 */
package com.api.bb;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.milevia.api.beans.IBasicReadings;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.firebase.AccountSyncService;
import com.milevia.xw.util.HanZi2PinYinUtil;

import java.io.Serializable;
import java.util.Locale;

@DatabaseTable(tableName = "xw_favreads")
public class XWorkFavBook  implements  IReaded , IBasicReadings , Serializable {

	private static final long serialVersionUID = -2987034679391174265L;

	public XWorkFavBook() {

	}

	/**
	 * 最新更新章节数目
	 */
	public int getNewChapterCnt() {
		return mNewChapterCnt;
	}

	public Long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public XWorkFavBook setLastUpdateTime(Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
		return this;
	}

	public long getLastReadTime() {
		return mLastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.mLastReadTime = lastReadTime;
	}

	public void setCover(String coverUrl) {
		mCoverUrl = coverUrl;
	}

	public String getName() {
		return mBookName;
	}

	public void setName(String bookName) {
		this.mBookName = bookName;
	}

	public int getReadPercent() {
		return mReadPercent;
	}

	public void setReadPercent(int readPercent) {
		mReadPercent = readPercent;
	}

	/**
	 * The stored URL is returned only when it starts with one of the listed http, https, file or
	 * asset prefixes; a null or any other value, such as "covers/1.jpg", yields an empty string.
	 */
	public String getCover() {
		if (mCoverUrl != null
				&& (mCoverUrl.startsWith("http://")
						|| mCoverUrl.startsWith("asset://")
						|| mCoverUrl.startsWith("file:")
						|| mCoverUrl.startsWith("assets://")
						|| mCoverUrl.startsWith("https://") || mCoverUrl
							.startsWith("file:///android_asset/"))) {
			return mCoverUrl;
		} else {
			return "";
		}
	}

	public int getCoverResourceId() {
		return 0;
	}

	public void setAuthorName(String authorName) {
		mAuthorName = authorName;
	}

	public String getAuthorName() {
		// A null or empty author yields a fixed placeholder name instead.
		if (mAuthorName == null || mAuthorName.length() < 1) {
			return "未知";
		} else {
			return mAuthorName;
		}
	}

	public String getBookId() {
		return mBookId;
	}

	public void setBookId(String bookId) {
		mBookId = bookId;
	}

	@Override
	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	/**
	 * getDate reports the last read time, the same value as getReadTime and getLastReadTime.
	 */
	@Override
	public long getDate() {
		return mLastReadTime;
	}

	@Override
	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o == this) {
			isEqual = true;
		} else if (!(o instanceof XWorkFavBook)) {
			isEqual = false;
		} else {
			XWorkFavBook rec = (XWorkFavBook) o;
			// Two distinct books match only when this id is non-null and equals the other's
			// ignoring case; a null argument fails the instanceof test and gives false.
			isEqual = (this.mBookId != null && this.mBookId
					.equalsIgnoreCase(((XWorkFavBook) o).getBookId()));
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		// Lowercasing with Locale.ROOT keeps the hash in step with equalsIgnoreCase whatever the
		// device locale, so "Ab" and "AB" hash alike.
		return mBookId == null ? 0 : mBookId.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String getPinYinHeadChar() {
		// The initials are computed from mBookName on the first call and cached in a field that is
		// not persisted, so a row loaded from the table recomputes them once; a later setName does
		// not refresh a value already cached.
		if (mNameHeadChar == null) {
			mNameHeadChar = HanZi2PinYinUtil.getPinYinHeadChar(mBookName);
		}
		return mNameHeadChar;
	}

	public String getLastUpdateChapterId() {
		// A missing id is reported as "0".
		return mLastUpdateChapterId == null ? "0" : mLastUpdateChapterId;
	}

	public void setLastUpdateChapterId(String lastUpdateChapterId) {
		this.mLastUpdateChapterId = lastUpdateChapterId;
	}

	@Override
	public String toString() {
		return "XWorkFavBook [" + ", mBookName=" + mBookName + ", mReadPercent="
				+ mReadPercent + ", mAuthorName=" + mAuthorName + ", mCoverUrl="
				+ mCoverUrl + ", mNewChapterCnt=" + mNewChapterCnt
				+ ", mLastReadTime=" + mLastReadTime + ", mBookId=" + mBookId
				+ ", mLastUpdateChapterId=" + mLastUpdateChapterId
				+ ", mBaoyueFlag=" + ", mNameHeadChar=" + mNameHeadChar + "]";
	}

	public void setNewChapterCount(int chapterCount) {
		mNewChapterCnt = chapterCount;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@DatabaseField
	public String category;

	@DatabaseField
	public String dirId;

	@DatabaseField
	public String tagList;

	@DatabaseField
	public int chapter_count = 0;

	@DatabaseField
	private int words;

	@DatabaseField
	private String mBookName;

	@DatabaseField
	private String mLastReadChapterId;

	@DatabaseField
	private String mLastReadChapterName;

	@DatabaseField
	private String mLastUpdateChapterId;

	@DatabaseField
	private int mNewChapterCnt = 0;

	@DatabaseField
	private Long lastUpdateTime = 0L;

	@DatabaseField
	private String mAuthorName;

	@DatabaseField
	private int mReadPercent = 0;

	@DatabaseField
	private String mCoverUrl;

	/**
	 * This defaults to the construction time in milliseconds, so a new favorite counts as read
	 * just now until setLastReadTime overrides it.
	 */
	@DatabaseField
	private long mLastReadTime = System.currentTimeMillis();

	@DatabaseField(id = true)
	private String mBookId = "";

	/**
	 * This defaults to the literal string "null", not a null reference.
	 */
	@DatabaseField
	private String uid = "null";

	@DatabaseField
	private String brief;

	@DatabaseField
	private int sort = 0;

	/**
	 * This is not a database column; it only caches the pinyin initials.
	 */
	private String mNameHeadChar = null;
	
	@DatabaseField
	private boolean  needLoadDirectory = false;

	
	@DatabaseField
	private int  readOffset = 0;

	@DatabaseField
	public long updateTime = 0;

	public boolean isNeedLoadDirectory() {
		return needLoadDirectory;
	}

	public void setNeedLoadDirectory(boolean needLoadDirectory) {
		this.needLoadDirectory = needLoadDirectory;
	}

	/**
	 * Builds a favorite from a full book with a read percent of 0. Fields it does not copy, such
	 * as readOffset, the last read chapter and uid, keep their defaults.
	 */
	public static XWorkFavBook createFromFullBook(BBNovel book) {
		
		XWorkFavBook favBook = new XWorkFavBook();
		favBook.setBookId(book.id);
		favBook.setName(book.title);
		favBook.setCover(book.cover);
		favBook.dirId = book.dirId;
		favBook.chapter_count = book.chapter_count;
		favBook.category = book.category;
		favBook.words = book.words;
		favBook.dirId = book.dirId;
		favBook.setReadPercent(0);
		favBook.setBrief(book.brief);
		favBook.lastUpdateTime = book.lastUpdateTime;
		favBook.setAuthorName(book.author);
        favBook.downloadUrl= book.downloadUrl;
        favBook.isFinished = book.isFinished();
        
		return favBook;
	}
	
	@DatabaseField
	public String downloadUrl;

	@DatabaseField
	public boolean isFinished = true;
	/**
	 * @return the readOffset
	 */
	public int getReadOffset() {
		return readOffset;
	}

	/**
	 * @param readOffset the readOffset to set
	 */
	public void setReadOffset(int readOffset) {
		this.readOffset = readOffset;
	}

	public int getWords() {
		return words;
	}

	public XWorkFavBook setWords(int words) {
		this.words = words;
		return this;
	}

	public String getLastReadChapterId() {
		return mLastReadChapterId;
	}

	public XWorkFavBook setLastReadChapterId(String mLastReadChapterId) {
		this.mLastReadChapterId = mLastReadChapterId;
		return this;
	}

	public String getLastReadChapterName() {
		return mLastReadChapterName;
	}

	public XWorkFavBook setLastReadChapterName(String mLastReadChapterName) {
		this.mLastReadChapterName = mLastReadChapterName;
		return this;
	}

	/**
	 * Copies reading progress from info, including the chapter, offset and read time. The uid
	 * comes from AccountSyncService.getAppUser(), so the call throws NullPointerException if that
	 * returns null.
	 */
	public static XWorkFavBook createFromReadInfo(ReadBookInfo info) {
		XWorkFavBook favBook = new XWorkFavBook();
		favBook.setAuthorName(info.author);
		favBook.setBookId(info.book_id);
		favBook.setName(info.name);
		favBook.setUid(AccountSyncService.getAppUser().getUid());
		favBook.setCover(info.cover);
		favBook.setLastReadChapterId(info.chapterId);
		favBook.setLastReadChapterName(info.chapterName);
		favBook.setLastReadTime(info.lastReadTime);
		favBook.readOffset = info.readOffset;
		favBook.setBrief(info.brief);
		favBook.setWords(info.words);
		favBook.dirId = info.dirId;
		favBook.chapter_count = info.chapter_count;
		favBook.lastUpdateTime = info.lastUpdateTime;
		favBook.downloadUrl= info.downloadUrl;
		favBook.isFinished = info.isFinished;
		return favBook;
	}

	@Override
	public long getReadTime() {
		return mLastReadTime;
		
	}
}
