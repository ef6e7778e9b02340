/*
 * Fetches books for source 17, whose base URL, content selector and strings to strip come from the
 * parser config. Book and chapter pages sit under "/read/<book id>/" on that base.
 * getDirectoryFromNetAndSaveSync and getBook both parse the book page into metadata and a chapter
 * list and cache the list; the first returns the chapters, the second the novel.
 * getChapterContentFromNetAndSaveSync downloads one chapter, cleans it with parseChapter and saves
 * the text.
 */
package com.api.content.yushuwu;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
import com.api.content.BaseBookContentFetcher;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.api.utils.ContentUtils;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YuShuWuBookContentFetcher extends BaseBookContentFetcher {

	public YuShuWuBookContentFetcher() {
		super(17);
	}

	@Override
	public boolean needCacheDir() {
		return true;
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book, String Id)
			throws FileNotFoundException, UIException {
		BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
		
		// Chapter ids are stored without slashes, so the URL adds them back: book "12" and chapter
		// "34" give the base plus "/read/12/34/".
		String url =parser.baseUrl + "/read/"+getBookId(book)+"/"+ Id+"/";

		String str = "";
		try {
			str = NetWorkUtil.getNetString(url);
			// Before saving, the cut starts at the first "<div", not the last:
			// "text<div>a</div><div>b</div>" is saved as "text", while text whose div is not at
			// the end is saved whole.
			str = parseChapter(getBookId(book), Id, str);
			// drop a trailing <div> block from the chapter text
			saveCache(book, Id, str.contains("<div")&&str.endsWith("</div>")?str.substring(0, str.indexOf("<div")):str);
			System.gc();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		}catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
		}
	}

	@Override
	protected boolean preParseChapterContent(String html,Document doc) throws BookOffLineException{
		return true;
	}

	/**
	 * 解析content 必须返回结果要么成功,要么抛异常
	 */
	@Override
	protected String parseChapter(String bookId,String id, String html) throws UIException {
		
		if (TextUtils.isEmpty(html)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		
		Document doc = Jsoup.parse(html);
		if (doc==null) { 
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
		List<String> strs = parser.replaceKey;
		String divKey =parser.divkey;
		// html() joins every element matching the configured selector; each configured string is
		// then removed literally, in list order, not as a regex.
		String content= doc.select(divKey).html();
		for (String str : strs) {
			content = content.replace(str, "");
		}
		// Only <p>, <br> and </p> are handled; any other tag, such as a trailing div, passes
		// through to the caller, which trims it before saving.
		content = content.replaceAll("<p>", "").replaceAll("<br>", "\n").replaceAll("</p>", "\n");
		if (TextUtils.isEmpty(content)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		content = ContentUtils.formatParagraph(content);
		return content;
	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
		List<Chapter> list = new LinkedList<>();
		BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
		String url =parser.baseUrl +"/read/"+getBookId(book)+"/";
		
		try {
			String strs = NetWorkUtil.getNetString(url);
			BBNovel novel = new BBNovel();
			novel.id=book.bookId;
			
			// An empty page raises DirectoryNotFoundException with the book id as its message.
			if (TextUtils.isEmpty(strs)) { 
				throw new DirectoryNotFoundException(novel.id); 
			}
			// 先将爬到的文件内容转成Document对象
			Document doc = Jsoup.parse(strs);
			String category =doc.select("a[class=typename]").text().trim();
			String cover =doc.select("meta[property=og:image]").attr("content");
			
			novel.author = doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("a").text().trim();
			novel.brief =doc.select("div[id=bookdetail]").select("div[id=aboutbook]").text().trim();
			novel.category=category; 
			novel.cover=cover;
			novel.title=doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("h1").text().trim();
			novel.updateDate=doc.select("div[id=bookdetail]").select("time").text().trim();
			// Each link becomes a chapter in page order with no filtering, so an empty href or
			// title still yields a chapter.
			Elements select2 = doc.select("div[class=zjbox]").select("dd[class=chapter_list]").select("a");
			if (!select2.isEmpty()) {
				for (int i = 0; i < select2.size(); i++) {
					Element element = select2.get(i);
					String href = element.attr("href");
					Chapter chapter=new Chapter();
					chapter.name=element.text().trim();
					// The id is the href with "/read/<book id>/" and every remaining slash
					// removed: "/read/12/34/" gives "34", the form the chapter URL above expects.
					chapter.id = href.replace("/read/"+getBookId(novel.id)+"/", "").replace("/", "");
					list.add(chapter);
				}
			}
			// An empty list is still cached and returned.
			cacheDir(book, list);
		} catch (DirectoryNotFoundException e) {
			throw e;
		} catch (UIException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		} 
		return list;
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook book) { 
		return true;
	}

	@Override
	public BBNovel getBook(String id,String dirId) throws UIException {
		// novel.id keeps id as passed, while the URL uses getBookId(id).
		String Id = getBookId(id);
		
		BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
		String url =parser.baseUrl +"/read/"+Id+"/";
		 
		List<Chapter> list = new LinkedList<>();
		try {
			String strs = NetWorkUtil.getNetString(url);
			BBNovel novel = new BBNovel();
			novel.id=id;
			
			// An empty page yields a novel holding only its id, with nothing cached.
			if (TextUtils.isEmpty(strs)) { 
				return novel; 
			}
			// 先将爬到的文件内容转成Document对象
			Document doc = Jsoup.parse(strs);
			String category =doc.select("a[class=typename]").text().trim();
			String cover =doc.select("meta[property=og:image]").attr("content");
			
			novel.author = doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("a").text().trim();
			novel.brief =doc.select("div[id=bookdetail]").select("div[id=aboutbook]").text().trim();
			novel.category=category; 
			novel.cover=cover;
			novel.title=doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("h1").text().trim();
			novel.updateDate=doc.select("div[id=bookdetail]").select("time").text().trim();
			Elements select2 = doc.select("div[class=zjbox]").select("dd[class=chapter_list]").select("a");
			if (!select2.isEmpty()) {
				for (int i = 0; i < select2.size(); i++) {
					Element element = select2.get(i);
					String href = element.attr("href");
					Chapter chapter=new Chapter();
					chapter.name=element.text().trim();
					chapter.id = href.replace("/read/"+getBookId(novel.id)+"/", "").replace("/", "");
					list.add(chapter);
				}
			}
			// The directory is cached under a BaseBook built from id and dirId, since no book
			// object is passed in.
			BaseBook base = new BaseBook();
			base.setBookId(id);
			base.dirId=dirId;
			cacheDir(base, list);
			return novel;
		} catch (UIException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		}catch (Exception e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
	}
}
