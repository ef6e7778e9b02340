/*
 * Scrapes one novel source whose pages sit under base URL, then dirId, then book id.
 * getDirectoryFromNetAndSaveSync reads chapter links from the book's index page and caches the
 * list. getChapterContentFromNetAndSaveSync downloads one chapter page, strips it to plain
 * paragraphs in parseChapter, and saves the result with saveCache. getBook scrapes title, cover,
 * intro and info spans into a BBNovel, keeping a default for each field it cannot read. Every
 * method looks up this fetcher's BookModelParser for the base URL, the content selector and the
 * strings to remove.
 */
package com.api.content.blnovel;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BLNovelBookContentFetcher extends BaseBookContentFetcher {
	/**
	 * Passes 16 to the base class; getBook builds novel ids with the same number as prefix, "16__"
	 * plus the book id.
	 */
	public BLNovelBookContentFetcher() {
		super(16);
	}

	@Override
	public boolean needCacheDir() {
		return true;
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterId) throws FileNotFoundException, UIException, BookOffLineException, ChapterContentSyncException {
		BookModelParser parserModel = XApp.getInstance().getParserModel().getParserByType(type);
		String baseUrl = parserModel.baseUrl;
		String dirId = book.dirId;
		// Chapter page URL, e.g. baseUrl/dirId/bookId/chapterId.html. Here dirId gets the same
		// slash handling used for the directory URL.
		String url = baseUrl + (dirId.startsWith("/") ? dirId : "/" + dirId) + (dirId.endsWith("/") ? "" : "/") + getBookId(book) + "/" + chapterId + ".html";
		String content = "";
		// Download, parse, then save: saveCache runs only when parseChapter returned without
		// throwing, so a rejected page is never cached.
		try {
			content = NetWorkUtil.getNetString(url);
			content = parseChapter(getBookId(book), chapterId, content);
			saveCache(book, chapterId, content);
			System.gc();
		} catch (UnknownHostException e) {
			// UnknownHostException is a subclass of IOException, so this catch must stay above the
			// next one to keep its separate server-error message.
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
		}
	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
		List<Chapter> directory = new ArrayList<Chapter>();
		try {
			String dirId = book.dirId, bookId = getBookId(book);
			BookModelParser parserModel = XApp.getInstance().getParserModel().getParserByType(type);
			// Example: dirId "abc" and book id "123" give baseUrl/abc/123/, and dirId "/abc/"
			// gives the same URL because no extra slash is added.
			String directoryUrl = parserModel.baseUrl + (dirId.startsWith("/") ? dirId : "/" + dirId) + (dirId.endsWith("/") ? "" : "/") + getBookId(book) + "/";
			String netString = NetWorkUtil.getNetString(directoryUrl);
			// The attribute selector compares the whole class value, so a cell whose class list
			// holds more than "ccss" is not matched.
			Elements cells = Jsoup.parse(netString).select("td[class=ccss]");
			Iterator<Element> iterator = cells.iterator();
			while (iterator.hasNext()) {
				Element cell = iterator.next();
				Elements subElems = cell.select("a");
				// Cells without a link are skipped, so only linked cells become chapters and their
				// order is page order.
				if (subElems != null && subElems.size() > 0) {
					Chapter chapter = new Chapter();
					// attr reads the first link's href; "4567.html" becomes id "4567", which
					// getChapterContentFromNetAndSaveSync turns back into "4567.html".
					chapter.id = cell.select("a").attr("href").replace(".html", "");
					chapter.name = cell.text().trim();
					directory.add(chapter);
				}
			}
			// Reached only when every step above succeeded, so a partial list is never cached.
			cacheDir(book, directory);
		} catch (Exception e) {
			e.printStackTrace();
			directory = null;
		}
		return directory;
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook book) {
		return true;
	}

	@Override
	protected String parseChapter(String bookId, String chapterId, String srcContent) throws UIException, BookOffLineException, ChapterContentSyncException {
		if (TextUtils.isEmpty(srcContent)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		Document document = Jsoup.parse(srcContent);
		if (document == null) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		boolean canParse = preParseChapterContent(bookId, document);
		if (!canParse) {
			throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		BookModelParser parserModel = XApp.getInstance().getParserModel().getParserByType(type);
		// replaceKey entries are removed as literal substrings before the fixed cleanups below.
		List<String> splitKeys = parserModel.replaceKey;
		// 提取内容
		srcContent = document.select(parserModel.divkey).html();
		for (String subStr : splitKeys) {
			srcContent = srcContent.replace(subStr, "");
		}
		srcContent = srcContent.replace("更多原创耽美小说尽在耽美中文网", "");
		srcContent = srcContent.replace("<u>如果您喜欢本作品，请记得点下方的“投它一票”，以及多发表评论，这是对作者最好的鼓励!</u>", "");
		srcContent = srcContent.replace("<a href=\"http://www.blnovel.com\">http://www.blnovel.com</a>。", "");
		// These patterns hold no regex metacharacters, so replaceAll acts as a literal replace.
		// Order matters: "<br />" is dropped while "<br>" and "</p>" become newlines, so
		// "<p>&nbsp;&nbsp;&nbsp;&nbsp;Hi</p><p>Yo</p>" becomes "Hi\nYo\n".
		srcContent = srcContent.replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;", "");
		srcContent = srcContent.replaceAll("<p>", "");
		srcContent = srcContent.replaceAll("<br />", "");
		srcContent = srcContent.replaceAll("<br>", "\n");
		srcContent = srcContent.replaceAll("</p>", "\n");

		// If the cleanups removed everything, the chapter counts as failed instead of saving an
		// empty page.
		if (TextUtils.isEmpty(srcContent)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}

		return ContentUtils.formatParagraph(srcContent);
	}

	@Override
	protected boolean preParseChapterContent(String bookId, Document doc) throws BookOffLineException {
		return true;
	}

	/**
	 * HH is a 24-hour hour.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public BBNovel getBook(String bookId, String dirId) throws UIException {
		// This URL joins dirId with plain slashes, without the slash checks used by the other two
		// methods.
		String id = getBookId(bookId);
		Document document = null;
		BookModelParser parserModel = null;
		try {
			parserModel = XApp.getInstance().getParserModel().getParserByType(type);
			document = Jsoup.parse(NetWorkUtil.getNetString(parserModel.baseUrl + "/" + dirId + "/" + id + "/"));
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download or parse returns null, not an exception.
			return null;
		}
		// Each field keeps the default set here when its own lookup below throws, so one missing
		// block does not lose the whole book.
		String title = "";
		String cover = "";
		String intro = "";
		String author = "搞基达人";
		int wordsCount = 0;
		boolean isFinished = false;
		String lastUpdate = dateFormat.format(new Date(System.currentTimeMillis()));
		try {
			title = document.select("div[class=mulus]").select("h1").text().trim();
			cover = document.select("div[class=mulus]").select("div[class=ycimg]").select("img").attr("src").trim();
			try {
				intro = document.select("div[class=art_intro]").text().trim().replace("作品简介：", "");
			} catch (Exception e) {
				e.printStackTrace();
				intro = "作者忙着搞基，连个简介都没写";
			}
			try {
				// Author is the first span of the first art_info block; a missing block or span
				// throws an index error and the default author stays.
				author = document.select("div[class=art_info]").get(0).select("span").get(0).text().trim();
			} catch (Exception e1) {
			}
			Random random = new Random(System.currentTimeMillis());
			// Placeholder count in the range 50000 to 149999, replaced only when the second span
			// parses as an integer.
			wordsCount = random.nextInt(100000) + 50000;
			try {
				wordsCount = Integer.parseInt(document.select("div[class=art_info]").get(0).select("span").get(1).text().trim());
			} catch (Exception e) {
			}

			try {
				// The book counts as finished when the first span of the second art_info block
				// contains the word for "completed".
				isFinished = document.select("div[class=art_info]").get(1).select("span").get(0).text().trim().contains("完结");
			} catch (Exception e) {
			}

			try {
				// " 12:00" is appended so a page date matches the yyyy-MM-dd HH:mm shape of the
				// default.
				lastUpdate = document.select("div[class=art_info]").get(1).select("span").get(1).text().trim() + " 12:00";
			} catch (Exception e) {
			}

			intro = formatBrief(intro);
			BBNovel novel = new BBNovel();
			// The prefix matches the number given to the base constructor.
			novel.id = "16__" + id;
			novel.brief = intro;
			novel.isFinished = isFinished;
			novel.updateDate = lastUpdate;
			novel.onLine = true;
			novel.words = wordsCount;
			novel.title = title;
			novel.author = author;
			// Cover path is normalised to be relative, then rejoined with baseUrl. With baseUrl B,
			// both "B/img/a.jpg" and "/img/a.jpg" become "img/a.jpg" and end as "B/img/a.jpg".
			String content = cover;
			if (content.contains(parserModel.baseUrl + "/")) {
				content = content.replace(parserModel.baseUrl + "/", "");
			}
			if (content.startsWith("/"))
				content = content.substring(1, content.length());

			novel.dirId = dirId;
			novel.cover = parserModel.baseUrl + "/" + content;
			return novel;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
