/*
 * Holds a book's metadata and reading position as a serializable record that can be built from a
 * BBNovel or an XWorkFavBook and turned back into a BBNovel. Identity rests on book_id alone,
 * which both equals and hashCode use.
 */
package com.milevia.base.model;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;

import java.io.Serializable;

public final class ReadBookInfo implements Serializable {

	public String dirId;
	public String author;
	public int words;
	public int chapter_count;
	public String tagList;
	public String name;
	public String book_id;
	public String cover;
	public String brief;
	public String chapterId;
	public String chapterName;
	public int readOffset;
	public String category;
	/**
	 * Defaults to the moment the object is created, so each constructor stamps the current time
	 * unless a caller overwrites it.
	 */
	public long lastReadTime = System.currentTimeMillis();
	public boolean isFinished = true;
	public long lastUpdateTime;
	public String firstLine;
	public String downloadUrl;

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} 
		else if (o == null || !(o instanceof ReadBookInfo)) {
			return false;
		} else if (book_id != null && o != null
				&& book_id.equals(((ReadBookInfo) o).book_id)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which keeps hashCode consistent with equals.
		return book_id != null ? book_id.hashCode() : 0;
	}

	public String getId() {
		return book_id;
	}

	/**
	 * Copies only id, chapter count, dirId, title, brief, words and category; author, cover, the
	 * reading position and the other fields are not carried over.
	 */
	public static BBNovel createBBNovel(ReadBookInfo book) {
		BBNovel novel = new BBNovel();
		novel.id = book.book_id;
		novel.chapter_count = book.chapter_count;
		novel.dirId = book.dirId;
		novel.title = book.name;
		novel.brief = book.brief;
		novel.words = book.words;
		novel.category = book.category;
		return novel;
	}

	/**
	 * Converts this record to a BaseBook and lets BookContentFetcherCollection decide whether the
	 * metadata is usable.
	 */
	public boolean isValided() {
		boolean valided = BookContentFetcherCollection
				.checkBookMetaValided(BaseBook.createFromReadInfo(this));
		return valided;
	}

	public ReadBookInfo() {
	}

	/**
	 * Takes no reading position from the novel: chapter id and name start empty and readOffset
	 * stays 0.
	 */
	public ReadBookInfo(BBNovel novel) {
		author = novel.author;
		dirId = novel.dirId;
		chapter_count = novel.chapter_count;
		this.words = novel.words;
		book_id = novel.getId();
		name = novel.title;
		this.cover = novel.cover;
		this.brief = novel.brief;
		this.chapterName = "";
		this.chapterId = "";
		category = novel.category;
		this.isFinished = novel.isFinished;
		this.downloadUrl = novel.downloadUrl;
	}

	/**
	 * Unlike the BBNovel constructor, this one restores the last read chapter and offset from the
	 * favourite entry.
	 */
	public ReadBookInfo(XWorkFavBook favBook) {
		author = favBook.getAuthorName();
		words = favBook.getWords();
		book_id = favBook.getBookId();
		dirId = favBook.dirId;
		chapter_count = favBook.chapter_count;
		name = favBook.getName();
		cover = favBook.getCover();
		brief = favBook.getBrief();
		category = favBook.category;
		readOffset = favBook.getReadOffset();
		chapterId = favBook.getLastReadChapterId();
		chapterName = favBook.getLastReadChapterName();
		isFinished = favBook.isFinished;
		downloadUrl = favBook.downloadUrl;
	}

}
