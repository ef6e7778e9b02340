/*
 * Keeps one fetcher per source code in a lazily created singleton and routes each book to its
 * fetcher by the "<code>__" prefix of its full id. Init must run before any lookup, because
 * getContentFetcher reads mInstance directly, and Destroy clears it again. The static helpers
 * resolve the fetcher and delegate to it, returning null or false when none is registered.
 * getChapterContentFromNetSync fills a chapter's cache from bundled assets first, then from the
 * network, and convertCacheFileFormat defines the file format that hasCached checks.
 */
package com.api.content;

import android.text.TextUtils;

import com.api.bb.BaseBook;
import com.api.content.blnovel.BLNovelBookContentFetcher;
import com.api.content.blwenku.BLWenkuBookContentFetcher;
import com.api.content.bxg.BXGBookContentFetcher;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.api.content.d1dla.Du1DuLaBookContentFetcher;
import com.api.content.ewenxue.EWenxueBookContentFetcher;
import com.api.content.fanfan.FFBookContentFetcher;
import com.api.content.jj.JJBookContentFetcher;
import com.api.content.qiushu.QiushuBookContentFetcher;
import com.api.content.yushuwu.YuShuWuBookContentFetcher;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.UIException;
import com.milevia.ui.XApp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BookContentFetcherCollection{
	private static BookContentFetcherCollection mInstance = null;
	/**
	 * Insertion-ordered map from source code to its single fetcher; sources 6 and 8 are never
	 * registered.
	 */
	private Map<Integer, BaseBookContentFetcher> moduleMap = new LinkedHashMap<Integer, BaseBookContentFetcher>();
	private BookContentFetcherCollection() {

	}
	
	private void registerAllModules() {
		moduleMap.put(BookSource.BOOK_SRC_bixiange, new BXGBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_fanfanxiaoshuo, new FFBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_JJ, new JJBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_du1du, new Du1DuBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_qiuShu, new QiushuBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_du1dula, new Du1DuLaBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_ewenxue, new EWenxueBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_YuShuWu, new YuShuWuBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_blwenku, new BLWenkuBookContentFetcher());
		moduleMap.put(BookSource.BOOK_SRC_BLNovel, new BLNovelBookContentFetcher());
	}

	/**
	 * Synchronized and null-checked, so repeated calls keep the first instance and its
	 * registrations.
	 */
	public static synchronized void Init() {
		if (mInstance == null) {
			mInstance = new BookContentFetcherCollection();
			mInstance.registerAllModules();
		}
	}
/**
 * Uses throwaway instances instead of the registry, so cache folders can be created whether or not
 * Init has run.
 */
public static void initPath(){
	new BXGBookContentFetcher().initBasePath();
	new FFBookContentFetcher().initBasePath();
	new JJBookContentFetcher().initBasePath();
	new Du1DuBookContentFetcher().initBasePath();
	new QiushuBookContentFetcher().initBasePath();
	new Du1DuLaBookContentFetcher().initBasePath();
	new EWenxueBookContentFetcher().initBasePath();
	new YuShuWuBookContentFetcher().initBasePath();
	new BLWenkuBookContentFetcher().initBasePath();
	new BLNovelBookContentFetcher().initBasePath();
}
	/**
	 * Drops all fetchers; any lookup after this needs another Init.
	 */
	public static synchronized void Destroy() {
		mInstance.moduleMap.clear();
		mInstance = null;
	} 

	private synchronized BaseBookContentFetcher getFetcher(int src) {
		return moduleMap.get(Integer.valueOf(src));
	}

	public static BaseBookContentFetcher getContentFetcher(BaseBook book) {
		return getContentFetcher(book.getId());
	}
	/**
	 * Checks the prefixes in a fixed order and falls back to the source 4 fetcher when no prefix
	 * matches: "9__abc" gives the BOOK_SRC_JJ fetcher, while "abc" gives the source 4 one. Codes 6
	 * and 8 match a prefix but have no registered fetcher, so they yield null, and an empty id
	 * also yields null.
	 */
	public static BaseBookContentFetcher getContentFetcher(String bookIdFull) {
		if(TextUtils.isEmpty(bookIdFull) )return null;
		BaseBookContentFetcher fetcher=null;
		if(bookIdFull.startsWith(BookSource.BOOK_SRC_bixiange+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_bixiange);
		}else if(bookIdFull.startsWith(BookSource.BOOK_SRC_du1du+"__"))
		{
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_du1du);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_fanfanxiaoshuo+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_fanfanxiaoshuo);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_xbxwx8+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_xbxwx8);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_yqk+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_yqk);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_ewenxue+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_ewenxue);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_JJ+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_JJ);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_qiuShu+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_qiuShu);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_du1dula+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_du1dula);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_YuShuWu+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_YuShuWu);
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_BLNovel+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_BLNovel);
		}else if(bookIdFull.startsWith(BookSource.BOOK_SRC_blwenku+"__")){
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_blwenku);
		}
		else {
			fetcher=mInstance.getFetcher(BookSource.BOOK_SRC_bixiange);
		}
		return fetcher;
	}
	/**
	 * Uses the same prefix order as getContentFetcher but returns the code itself: -1 for an empty
	 * id, 4 for an unknown prefix, and 6 or 8 even though no fetcher exists for them.
	 */
	public static int getBookType(String bookIdFull) {
		if(TextUtils.isEmpty(bookIdFull) )return -1;
		int type=BookSource.BOOK_SRC_bixiange;
		if(bookIdFull.startsWith(BookSource.BOOK_SRC_bixiange+"__")){
			type=BookSource.BOOK_SRC_bixiange;
		}else if(bookIdFull.startsWith(BookSource.BOOK_SRC_du1du+"__"))
		{
			type=BookSource.BOOK_SRC_du1du;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_fanfanxiaoshuo+"__")){
			type=BookSource.BOOK_SRC_fanfanxiaoshuo;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_xbxwx8+"__")){
			type=BookSource.BOOK_SRC_xbxwx8;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_yqk+"__")){
			type=BookSource.BOOK_SRC_yqk;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_ewenxue+"__")){
			type=BookSource.BOOK_SRC_ewenxue;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_JJ+"__")){
			type=BookSource.BOOK_SRC_JJ;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_qiuShu+"__")){
			type=BookSource.BOOK_SRC_qiuShu;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_du1dula+"__")){
			type=BookSource.BOOK_SRC_du1dula;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_YuShuWu+"__")){
			type=BookSource.BOOK_SRC_YuShuWu;
		}
		else if(bookIdFull.startsWith(BookSource.BOOK_SRC_BLNovel+"__")){
			type=BookSource.BOOK_SRC_BLNovel;
		}else if(bookIdFull.startsWith(BookSource.BOOK_SRC_blwenku+"__")){
			type=BookSource.BOOK_SRC_blwenku;
		}else {
			type=BookSource.BOOK_SRC_bixiange;
		}
		return type;
	}
	/**
	 * These delegating helpers return null, or false for needCacheDir, when getContentFetcher
	 * finds no fetcher.
	 */
	public static String getChapterLocalCachePath(BaseBook book, String chapterId) {
		BaseBookContentFetcher contentFetcher = getContentFetcher(book);
		return contentFetcher != null ? contentFetcher.getChapterCachePath(book, chapterId) : null;
	}
	public static String getCacheDirPath(BaseBook book) {
		BaseBookContentFetcher contentFetcher = getContentFetcher(book);
		return contentFetcher != null ? contentFetcher.getCacheDirPath(book) : null;
	}
	public static boolean needCacheDir(BaseBook book) {
		BaseBookContentFetcher contentFetcher = getContentFetcher(book);
		return contentFetcher != null ? contentFetcher.needCacheDir() : false;
	}
	public static String getCacheRootPath(BaseBook book) {
		BaseBookContentFetcher contentFetcher = getContentFetcher(book);
		return contentFetcher != null ? contentFetcher.getCacheRootPath(book) : null;
		
	}

	/**
	 * A file of more than one byte counts as cached; since chapters are written two bytes per
	 * char, one char is enough, while an empty file is not. A null path means no fetcher, so the
	 * result is false.
	 */
	public static synchronized boolean hasCached(BaseBook book, String chapterId) {
		boolean bSuccess = false;
		String localPath = getChapterLocalCachePath(book, chapterId);
		if (localPath == null) {
			return false;
		}
		File file = new File(localPath);
		if (file.exists() && file.length() > 1) {
			bSuccess = true;
		}
		return bSuccess;
	}

	/**
	 * The bundled chapter is copied into the cache first, so the fetcher is called only when
	 * neither the cache nor the assets have the chapter. Exceptions from the fetcher reach the
	 * caller.
	 */
	public static  void getChapterContentFromNetSync(final BaseBook book, final String chapterId) throws UIException, FileNotFoundException, ChapterContentSyncException,BookOffLineException {
		
		if (!BookContentFetcherCollection.hasCached(book, chapterId)
				&& XApp.getInstance().hasBuiltInChapter(book, chapterId)) {
			XApp.getInstance().copyAssetChapterContentToLocalCaceh(book, chapterId);
		}  
		// Checked again because the asset copy may have just filled the cache.
		if (BookContentFetcherCollection.hasCached(book, chapterId)) {
			
		}else {
			BaseBookContentFetcher contentFetcher = getContentFetcher(book);
			if(contentFetcher!=null) {
				contentFetcher.getChapterContentFromNetAndSaveSync(book, chapterId);
				System.gc();
			}
		} 
	}
	// Writes each char as two bytes, low byte first.
	public static boolean convertCacheFileFormat(String lines, String tempFilePath) throws IOException {
		// Creating the parent folders lets the first chapter of a book create its folder, and the
		// FileOutputStream replaces any earlier file.
		File temFile=new File(tempFilePath);
		temFile.getParentFile().mkdirs();
		
		DataOutputStream stream= new DataOutputStream(new FileOutputStream(tempFilePath)); 
		try {
		int len=lines.length();
		for (int i = 0; i < len; i++){
			char c=lines.charAt(i);
			// 'A' (0x0041) is written as 0x41 then 0x00, which is UTF-16LE without a byte-order
			// mark.
			stream.write((byte) (c & 0xff));
			stream.write((byte) ((c >> 8) & 0xff));
		}
		} finally {
		// Errors from flush or close are swallowed, so the method returns true whenever every
		// write succeeded; a failed write still throws IOException.
		try {
			stream.flush();
			stream.close();
			
		} catch (Exception e2) {
		}
		}
		return true;
		
	}
	/**
	 * Returns false when no fetcher exists.
	 */
	public static boolean checkBookMetaValided(BaseBook book) {
		BaseBookContentFetcher contentFetcher = getContentFetcher(book);
		return contentFetcher != null ? contentFetcher.checkBookMetaDataValided(book) : false;
	}
	/**
	 * Maps each source to its database table; codes without a case, including 4 and 5, use
	 * "XBBook".
	 */
	public static String getTableName(int type) {
		String tableName="XBBook";
		switch (type) {
		case BookSource.BOOK_SRC_du1du:
			tableName="D1DBook";
			break;
		case BookSource.BOOK_SRC_qiuShu:
			tableName="QSBook";
			break;
		case BookSource.BOOK_SRC_JJ:
			tableName="JJBook";
			break;
		case BookSource.BOOK_SRC_du1dula:
			tableName="D1DLaBook";
			break;
		case BookSource.BOOK_SRC_ewenxue:
			tableName="EWXBook";
			break;
		case BookSource.BOOK_SRC_YuShuWu:
			tableName="YSWBook";
			break;
		case BookSource.BOOK_SRC_BLNovel:
			tableName="BLNovelBook";
			break;
		case BookSource.BOOK_SRC_blwenku:
			tableName="BLWKBook";
			break;
		

		default:
			break;
		}
		return tableName;
	}
}
