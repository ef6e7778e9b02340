/*
 * Fetches books for source 19 from a site whose base URL and content selector come from the parser
 * config. paserBookAndDirectory loads a book page once, fills a BBNovel with its metadata and
 * returns the chapter list; getDirectoryFromNetAndSaveSync caches that list, while getBook keeps
 * the novel. getChapterContentFromNetAndSaveSync joins the base URL, book id and chapter id, turns
 * the page into plain text with parseChapter and saves it. The two static date formats are shared
 * by all instances and, in this class, are used only while locked on themselves.
 */
package com.api.content.qiushu;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.api.utils.ContentUtils;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QiushuBookContentFetcher extends BaseBookContentFetcher {

	/**
	 * The number handed to the base constructor is this source's number; novel ids built below
	 * carry the same 19 as their prefix.
	 */
	public QiushuBookContentFetcher() {
		super(19);
	}

	/**
	 * 解析content
	 */
	@Override
	public String parseChapter(String bookId,String chapterId,String html) throws UIException, ChapterContentSyncException {
		// Null or empty input fails early with a format error instead of producing empty text.
		if (TextUtils.isEmpty(html)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		Document doc = Jsoup.parse(html);
		if (doc==null) { 
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		// Selects the block matching the configured selector, then removes links, scripts, nested
		// divs and strong tags inside it, so only the text and its line markup remain.
		Elements article = doc.select(XApp.getInstance().getParserModel().getParserByType(type).divkey);
		article.select("a").remove();
		article.select("script").remove();
		article.select("div").remove();
		article.select("strong").remove();
		// Strips HTML comments (on one line, from the first <!-- to the last -->), removes
		// entities up to their semicolon, drops <p> and turns <br> and </p> into line breaks; e.g.
		// "<p>a&nbsp;b</p>" becomes "ab" plus a newline.
		String content= article.html().replaceAll("\\<!--(.+)--\\>", "").replaceAll("&(.+?);", "").replaceAll("<p>", "").replaceAll("<br>", "\n").replaceAll("</p>", "\n");
		// Text that is empty after stripping raises ChapterContentSyncException rather than the
		// UIException used for missing input.
		if (TextUtils.isEmpty(content)) {
			throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		content = ContentUtils.formatParagraph(content);
		return content;
	}
 
	/**
	 * Every book is accepted; no metadata is checked for this source.
	 */
	@Override
	public boolean checkBookMetaDataValided(BaseBook book) { 
		return true;
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book,String chapterId) throws FileNotFoundException, UIException, ChapterContentSyncException {
		String bookId = getBookId(book);
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		// Exactly one slash joins each part: base B, book id "12/" and chapter "3.html" give B +
		// "/12" after the trim, then B + "/12/3.html". Only one trailing slash is trimmed.
		if (bookId.startsWith("/")) {
			baseUrl = baseUrl + bookId;
		}else {
			baseUrl = baseUrl + "/" + bookId;
		}
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length()-1);
		}
		
		if (chapterId.startsWith("/")) {
			baseUrl = baseUrl + chapterId;
		}else {
			baseUrl = baseUrl + "/" + chapterId;
		}
		
		String content=null;
		try {
			// saveCache is reached only after parseChapter succeeds, so a failed parse leaves the
			// cache untouched and its exception reaches the caller unchanged.
			content = NetWorkUtil.getNetString(baseUrl);//解析章节
			String str = parseChapter(getBookId(book),chapterId,content);
			saveCache(book, chapterId, str);
			System.gc();
			return;
		} catch (UnknownHostException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
		}
	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
		// Only the chapter list from the shared page parse is cached and returned.
		BBNovel novel = new BBNovel();
		List<Chapter> chapters = paserBookAndDirectory(book.bookId,novel);
		cacheDir(book, chapters);
		return chapters;
	}

	/**
	 * Loads the book page once, fills novel and returns the chapter list. Each metadata field is read
	 * in its own try, so a missing element leaves only that field at its default.
	 */
	private List<Chapter> paserBookAndDirectory(String bidOrUrl,BBNovel novel) throws UIException, DirectoryNotFoundException{//获取全部章节
		String bookId = getBookId(bidOrUrl);
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		// A slash is added only when the id lacks a leading one; unlike the chapter URL, no
		// trailing slash is trimmed here.
		baseUrl = baseUrl + (bookId.startsWith("/")?bookId:"/"+bookId);
		Document doc=null;
		// Any download or parse failure is only logged; doc stays null and the check below turns
		// it into the book-info error.
		try {
			String pageStr = NetWorkUtil.getNetString(baseUrl);
			doc = Jsoup.parse(pageStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (doc==null) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
		String cover =null;
		try {
			cover = doc.select("div[class=book_cover]").select("img").attr("src");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String author =null;
		String name =null;
		try {
			// The author text loses the prefix given in the replace call.
			Elements select = doc.select("div[class=xiaoshuo]").select("div[class=title]");
			name   = select.select("h1").text();
			author = select.select("span[class=author]").text().replace("文/", "");
		} catch (Exception e) {
			 
		}
		
		String category =null;
		try {
			Elements select = doc.select("div[class=xiaoshuo]").select("div[class=title]");
			// Category is the second segment of the breadcrumb text: "A > B > C" gives "B". If a
			// separator is missing, a substring call throws and category keeps whatever it held at
			// that moment.
			category = doc.select("div[class=nowplace]").text().trim();
			category = category.substring(category.indexOf(" > ")+" > ".length(), category.length());
			category = category.substring(0, category.indexOf(" > "));
		} catch (Exception e) {
			 
		}
		
		float credit =0f;
		// words is not read from the page: nextInt(300000) gives 0 to 299999, so the value lands
		// between 800000 and 1099999.
		int nextInt = new Random().nextInt(300000);
		credit = 800000+nextInt;
		// Defaults to now, so a missing or unparsable update time still yields a formatted date.
		Date date =new Date();
		try {
			String updateDateStr = doc.select("div[class=nowplace]").select("span[id=view_new]").text().trim().replace("小说更新时间:", "");
			// SimpleDateFormat keeps internal parse state, so each shared format is used only
			// under its own lock.
			synchronized (webDateFormat) {
				date = webDateFormat.parse(updateDateStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String updateDate;
		// The stored update date drops the seconds: a page time of 12:30:45 is kept as 12:30.
		synchronized (updateDateFormat) {
			updateDate=updateDateFormat.format(date);
		}
		
		// This placeholder stays when the intro has fewer than two p elements, since get(1) then
		// throws.
		String brief ="作者太懒了，连简介都懒得写咯!";
		try {
			brief = doc.select("div[class=intro]").select("p").get(1).text().trim();
		} catch (Exception e) {
			 
		}
		
		// A missing title is the only metadata gap that aborts, and it happens before novel is
		// written.
		if (TextUtils.isEmpty(name)) { 
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
		// A null novel is replaced by an instance only this method sees, and isFinished is set only
		// in that case.
		if (novel==null) {
			novel = new BBNovel();
			novel.isFinished = false;
		}
		// The prefix repeats the source number given to the base constructor.
		novel.id ="19__"+bookId;
		novel.author =author;
		novel.brief = formatBrief(brief);
		novel.category = category;
		novel.categoryId =0;
		novel.cover =cover;
		novel.title =name;
		novel.words =(int) credit;
		novel.dirId =null;
		novel.updateDate=updateDate;
		System.gc();
		List<Chapter> dirs = new ArrayList<>();
		List<Chapter> lastest = new ArrayList<>();
		
		try {
				Elements select2 = doc.select("div[class=book_con_list]");
				// With two or more list blocks, the first block's entries go to lastest and the
				// second block's form dirs; with one block, that block forms dirs. Blocks past the
				// second are not read.
				if (select2.size()>0) {
					Elements select = null;
					if (select2.size()>1) {
						select = select2.get(0).select("li");
						for (int i = 0; i < select.size(); i++) {
							Element element = select.get(i);
							try {
								String url = element.select("a").attr("href");
								String title = element.select("a").text().trim();
								if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
									Chapter chapter = new Chapter();
									chapter.id=url; 
									chapter.name=title;
									lastest.add(chapter);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						select = select2.get(1).select("li");
					}else {
						select = select2.get(0).select("li");
					}  
					for (int i = 0; i < select.size(); i++) {
						Element element = select.get(i);
						try {
							// An entry is kept only when both its link and its text are non-empty;
							// the raw href becomes the chapter id, which
							// getChapterContentFromNetAndSaveSync later appends to the book URL.
							String url = element.select("a").attr("href");
							String title = element.select("a").text().trim();
							if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
								Chapter chapter = new Chapter();
								chapter.id=url; 
								chapter.name=title;
								dirs.add(chapter);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// An empty directory is an error even after all metadata was filled in.
		if (dirs.isEmpty()) { 
			throw new DirectoryNotFoundException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
		return dirs;
	}

	/**
	 * Formats the stored update date to minute precision.
	 */
	public static SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Matches the page's update time, which includes seconds.
	 */
	private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public BBNovel getBook(String baseRoot,String dirId) throws UIException {
		// Fills a fresh novel through the shared page parse; the chapter list is neither kept nor
		// cached here.
		BBNovel novel= new BBNovel();
		try {
			paserBookAndDirectory(baseRoot,novel);
		} catch (DirectoryNotFoundException e) {
			e.printStackTrace();
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
		return novel;
	}

	@Override
	public boolean needCacheDir() {
		return true;
	}

	/**
	 * Every page is accepted before parsing; BookOffLineException is never thrown here.
	 */
	@Override
	protected boolean preParseChapterContent(String html,Document doc) throws BookOffLineException{
		return true;
	}
}
