/*
 * Fetches book directories and chapter text for one numbered source and keeps them in a per-source
 * disk cache. Subclasses supply the network calls and hooks, while this class builds every cache
 * path from type and the book id with its "<type>__" prefix removed.
 * getDirectoryFromPrimaryCacheSync prefers the read.dir file written by cacheDir and falls back to
 * getDirectoryFromNetAndSaveSync. parseChapter turns chapter HTML into text, and saveCache stores
 * that text in the two-byte format of BookContentFetcherCollection.convertCacheFileFormat.
 */
package com.api.content;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.utils.ContentUtils;
import com.api.utils.FileHelper;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.PathUtil;
import com.milevia.ui.XApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract  class  BaseBookContentFetcher {
	/**
	 * Source code of this fetcher: it names the "__<type>" cache folder and is the prefix removed
	 * from full book ids.
	 */
	protected final int type;
	public BaseBookContentFetcher(int type) {
		this.type= type;
	}
	
	public static SimpleDateFormat updateDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Formats the paragraphs, then overwrites the chapter file at getChapterCachePath with two
	 * bytes per char, so hasCached sees the chapter once the file holds at least one char.
	 */
	public  void saveCache(BaseBook book,String chapterId,final String content) throws UIException, IOException{
		String lines=ContentUtils.formatParagraph(content);
		BookContentFetcherCollection.convertCacheFileFormat(lines, getChapterCachePath(book, chapterId));
	}
	public BBNovel getBook(String chapterId,String bookUrl) throws UIException 
	{
		return null;
	}
	
	/**
	 * BookContentFetcherCollection.getChapterContentFromNetSync calls this only when neither the
	 * cache nor the bundled assets hold the chapter.
	 */
	public abstract void getChapterContentFromNetAndSaveSync(final BaseBook book, String chapterId) throws FileNotFoundException, UIException, ChapterContentSyncException,BookOffLineException;
	 
	public abstract boolean checkBookMetaDataValided(BaseBook book);
	
	/**
	 * Book folder that holds both chapter files and read.dir; for example, type 9 and book id
	 * "9__abc" give CACHE_PATH/__9/ followed by the PathUtil form of "abc".
	 */
	public String getCacheRootPath(BaseBook book	) {
		return PathUtil.CACHE_PATH+"/__"+type+"/"+PathUtil.formatStringForPath(getBookId(book));
	}
	
	protected String getChapterCachePath(BaseBook book, String chapterId) {
		String filePath = PathUtil.CACHE_PATH+"/__"+type+"/"+PathUtil.formatStringForPath(getBookId(book))+"/"+PathUtil.formatStringForPath(chapterId);
		return  filePath;
	}
	 
	public void clearCacheDir(BaseBook book) {
		if(needCacheDir()){
			FileHelper.deleteFileSafely(new File(getCacheDirPath(book)));
		} 
	}
	/**
	 * read.dir holds one JSON Chapter per line, and cacheDir writes it through a "_t" temporary
	 * file.
	 */
	public String getCacheDirPath(BaseBook book) {
		String filePath = PathUtil.CACHE_PATH+"/__"+type+"/"+PathUtil.formatStringForPath(getBookId(book))+"/"+"read.dir";
		return filePath;
	}
	public void initBasePath(){
		FileHelper.creatDirs(PathUtil.CACHE_PATH+"/__"+type+"/" );
	}
	
	public abstract List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException; 
	/**
	 * Decides whether getDirectoryFromPrimaryCacheSync reads read.dir first and whether
	 * clearCacheDir deletes it.
	 */
	public abstract boolean needCacheDir() ;
	
	/**
	 * A local hit returns the list even when it is empty or cut short by a bad line. A missing
	 * read.dir or a read error is only logged, so control falls through to the network, as it
	 * always does when needCacheDir is false.
	 */
	public final List<Chapter> getDirectoryFromPrimaryCacheSync(final BaseBook book) throws UIException,  DirectoryNotFoundException {
		List<Chapter> chapterList=null;
		try {
			boolean needCacheDir = needCacheDir();
			if (needCacheDir) {
				chapterList = new ArrayList<Chapter>();
				loadDirFromLocalCache(book, chapterList);
				return chapterList;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UIException e) {
			e.printStackTrace();
		}
		 
		chapterList=getDirectoryFromNetAndSaveSync(book);
		
		// Only network loads reset the cached book row's newChapterCount to 0 and write it back.
		BBNovel bookRecord=XApp.getInstance().getDBHelper().getCacheBook(book.getId());
		if(bookRecord!=null) {
			  
			bookRecord.newChapterCount=0;
			XApp.getInstance().getDBHelper().syncCacheBook(bookRecord);
		}
		return chapterList; 
		
	}
	/**
	 * Fills chapterList in place. A missing file throws FileNotFoundException and an I/O error
	 * becomes UIException, and the caller treats both as a cache miss.
	 */
	private void loadDirFromLocalCache(final BaseBook book,List<Chapter> chapterList) throws UIException, FileNotFoundException  {
		String temPath = getCacheDirPath(book);
		File temFile = new File(temPath);
		if(!temFile.exists())
		{
			throw new FileNotFoundException();
		}
		FileHelper.creatDirs(temFile.getParent());
		BufferedReader reader = null;
		Chapter chapter = null;
		String line=null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(temFile), "utf-8"));
			if (reader != null) {
				Gson gson=new Gson();
				while ((line= reader.readLine()) != null) {
					// A blank line ends the list, and any lines after it are ignored.
					if(TextUtils.isEmpty(line)){
						break;
					}
					chapter= gson.fromJson(line,Chapter.class);
					chapterList.add(chapter);
				}
				
			} 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw new UIException("");
		}catch ( Exception e) {
			e.printStackTrace();
		}finally{
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes read.dir_t and renames it over read.dir only if the temporary file still exists; an
	 * I/O error deletes it, so the previous read.dir survives a failed write.
	 */
	public void cacheDir(final BaseBook book,List<Chapter> chapterList) {
		String temPath = getCacheDirPath(book);
		File temFile = new File(temPath+"_t");
		if(temFile.exists()){
			temFile.delete();
		}
		FileHelper.creatDirs(temFile.getParent());
		BufferedWriter writer = null;
		try {
			 
			writer=new BufferedWriter(new OutputStreamWriter( 
					new FileOutputStream(temFile),"utf-8"));  
			Gson gson=new Gson();
			for (Chapter chapter : chapterList) { 
				writer.write(gson.toJson(chapter));
				writer.newLine();
			}
			writer.flush();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			temFile.delete();
		} finally{
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(temFile.exists()) {
			FileHelper.renameFile(temPath+"_t", temPath);
		}
	}
 
	/**
	 * Removes every "<type>__" occurrence, not only a leading one: for type 9, "9__abc" gives
	 * "abc", and a null id gives "".
	 */
	public String getBookId(final BaseBook book){
		String bookId=book.bookId;
		if(bookId!=null)
			bookId=bookId.replace(type+"__", "");
		else 
			bookId="";
		return bookId;
	}
	public String getBookId(final String bookIdfull){
		String bookId=bookIdfull;
		if(bookId!=null)
			bookId=bookId.replace(type+"__", "");
		else 
			bookId="";
		return bookId;
	}
	public int getType() {
		return type;
	}
	public int getTYPE() { return getType(); }
	/**
	 * Empty input throws UIException, and a false preParseChapterContent throws
	 * ChapterContentSyncException. The source's BookModelParser supplies divkey, a CSS selector
	 * whose inner HTML is kept, and replaceKey, strings removed literally. The tag replacements
	 * then turn "<p>a</p><p>b</p>" into "a\nb\n" before formatParagraph runs, and an empty result
	 * also throws ChapterContentSyncException.
	 */
	protected String parseChapter(String bookId,String chapterId,String strResp) throws UIException, ChapterContentSyncException, BookOffLineException  {
		String strParagraph = null;  
		if(TextUtils.isEmpty(strResp)){
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		Document document = Jsoup.parse(strResp);
		if (document == null) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		if(!preParseChapterContent(bookId, document)){
			throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		BookModelParser parserByType = XApp.getInstance().getParserModel().getParserByType(this.type);
		 
		List<String> replaceKey =parserByType.replaceKey;
		String strContent =document.select(parserByType.divkey).html();; 
		 
		for (String replacestring : replaceKey) {
			strContent = strContent.replace(replacestring, ""); 
		}
		strContent = strContent.replaceAll("<p>", "");
		strContent = strContent.replaceAll("<br>", "\n");
		strContent = strContent.replaceAll("</p>", "\n");
		if(TextUtils.isEmpty(strContent)){
			throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		strParagraph =ContentUtils.formatParagraph(strContent); 
		
		return strParagraph;
	} 
	/**
	 * Empty briefs get a fixed default text. Otherwise each marker is searched with lastIndexOf
	 * and only the text after its last occurrence is kept, in the listed order; for example,
	 * "作品简介：故事" becomes "故事". Markup breaks, tabs, carriage returns and form feeds then become
	 * newlines, runs of newlines collapse, and a fixed list of words is removed.
	 */
	public static String formatBrief(String brief){
		if(TextUtils.isEmpty(brief)) {
			brief="大神之作、精彩内容";
		}else{
			int start =brief.lastIndexOf("【简介】");
			if(start>=0)
				brief =brief.substring(start+"【简介】".length());
			start =brief.lastIndexOf("内容简介：");
			if(start>=0)
				brief =brief.substring(start+"内容简介：".length());
			start =brief.lastIndexOf("简介：");
			if(start>=0)
				brief =brief.substring(start+"简介：".length());
			start =brief.lastIndexOf("简介");
			if(start>=0)
				brief =brief.substring(start+"简介".length());
			
			
			start =brief.lastIndexOf("文案：");
			if(start>=0)
				brief =brief.substring(start+"文案：".length());
			start =brief.lastIndexOf("文案");
			if(start>=0)
				brief =brief.substring(start+"文案".length());
			
			start =brief.lastIndexOf("【文案】");
			if(start>=0)
				brief =brief.substring(start+"【文案】".length());
			
			start =brief.lastIndexOf("文案一");
			if(start>=0)
				brief =brief.substring(start+"文案一".length());
			
			start =brief.lastIndexOf("文案一");
			if(start>=0)
				brief =brief.substring(start+"文案一".length());
			
			start =brief.lastIndexOf("【文案1】");
			if(start>=0)
				brief =brief.substring(start+"【文案1】".length());
			
			start =brief.lastIndexOf("【文案2】");
			if(start>=0)
				brief =brief.substring(start+"【文案2】".length());
			 
			start =brief.lastIndexOf("内容介绍");
			if(start>=0)
				brief =brief.substring(start+"内容介绍".length());
			
			brief = brief.replaceAll("<br />", "\n"); 
			brief = brief.replaceAll("<br/>", "\n"); 
			brief = brief.replaceAll("\r+", "\n"); 
			brief = brief.replaceAll("\t", "\n"); 
			brief = brief.replaceAll("\n+", "\n"); 
			brief = brief.replaceAll("\f+", "\n"); 
			brief = brief.replaceAll(" \u3000\u3000", "  ");
			// A newline, any whitespace and a second newline are deleted together, which joins the
			// text on either side with no break.
			brief = brief.replaceAll("\n\\s*\n", "");
			brief = brief.replaceAll("潇湘", "");
			brief = brief.replaceAll("晋江", "");
			brief = brief.replaceAll("连城", "");
			brief = brief.replaceAll("VIP", "");
			brief = brief.replaceAll("起点", "");
			brief = brief.replaceAll("阅文", "");
			brief = brief.replaceAll("17k", "");
			brief = brief.replaceAll("悠空网", "");
			brief = brief.replaceAll("女生网", "");
			
		}
		return brief;
	}
	/**
	 * A false result makes parseChapter throw ChapterContentSyncException, and the throws clause
	 * lets a source report BookOffLineException instead.
	 */
	protected abstract boolean preParseChapterContent(String chapterId,Document document) throws BookOffLineException;
	 
}
