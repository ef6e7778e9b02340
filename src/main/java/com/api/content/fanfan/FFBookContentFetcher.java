/*
 * Scrapes one site's book page into a BBNovel and later downloads and caches single chapters,
 * looking up the site parser for this fetcher's type on each call. getBook derives dirId, a
 * chapter URL prefix taken from the first catalog link. getChapterContentFromNetAndSaveSync
 * appends a chapter id to that prefix, then parses and caches the result. The directory is never
 * fetched: it is numbered from the stored chapter count, so getBook must have filled in both count
 * and dirId before any chapter is read.
 */
package com.api.content.fanfan;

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
import org.jsoup.select.Elements;

/**
 * 饭饭-小说抓取器
 */
public class FFBookContentFetcher extends BaseBookContentFetcher {
    /**
     * Reads the site's day-only dates; the parsed Date is re-rendered with the inherited
     * updateDateFormat.
     */
    private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public FFBookContentFetcher() {
        super(5);
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterId) throws FileNotFoundException, UIException, ChapterContentSyncException {
        String dirId = book.getDirId();
        // Does nothing unless dirId has the shape getBook produces, e.g. "/book/12-"; chapter "3"
        // then resolves to baseUrl + "/book/12-3.html".
        if (TextUtils.isEmpty(dirId) || !dirId.startsWith("/book") || !dirId.endsWith("-")) return;
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String url = parser.baseUrl + dirId + chapterId + ".html";
        try {
            String document = NetWorkUtil.getNetString(url);
            String chapterContent = parseChapter(getBookId(book), chapterId, document);
            saveCache(book, chapterId, chapterContent);
            System.gc();
        } catch (UnknownHostException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        } catch (Exception e) {
            // This catch also takes UIException and ChapterContentSyncException thrown by
            // parseChapter or saveCache, so any non-network failure reaches the caller as the
            // generic book-info message.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
        // Built locally with no request: ids run "1".."n" to match the numeric chapter part of the
        // URL, and a count of 0 yields an empty list.
        List<Chapter> directory = new ArrayList<>();
        for (int i = 0; i < book.getChapterCount(); i++) {
            Chapter chapter = new Chapter();
            chapter.setId((i + 1) + "");
            chapter.setName("第" + (i + 1) + "章");
            directory.add(chapter);
        }
        return directory;
    }

    @Override
    public boolean needCacheDir() {
        return false;
    }

    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        // Needs at least one chapter, because getDirectoryFromNetAndSaveSync would otherwise build
        // an empty directory.
        return book != null && book.getChapterCount() > 0 && !TextUtils.isEmpty(book.dirId);
    }

    @Override
    public BBNovel getBook(String book_url, String source) throws UIException {
        BBNovel novel = null;
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String baseUrl = parser.baseUrl;
        String bookId = getBookId(book_url);
        if (!bookId.startsWith("/")) {
            bookId = "/" + bookId;
        }
        String url = baseUrl + bookId;
        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(NetWorkUtil.getNetString(url));
            Elements elements1 = doc.select("div[class=info-left]").select("div[class=cover]");
            String title = elements1.select("img").attr("alt");
            String cover = baseUrl + elements1.select("img").attr("src");
            Elements elements2 = doc.select("div[class=info-right]").select("div[class=desc]");
            String brief = elements2.select("div[class=descInfo]").text().trim();
            // Spans are read by position: 0 category, 1 size, 2 author, 3 update time; with fewer
            // than three spans, get throws and the outer catch reports a book-info error.
            Elements elements3 = elements2.select("div[class=descTip]").select("span");
            Date updateDate = new Date();
            try {
                // A missing or unparseable date leaves updateDate at the current time.
                String dateStr = elements3.get(3).text().trim().replace("时间：", "");
                updateDate = webDateFormat.parse(dateStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String category = elements3.get(0).text().trim().replace("分类：", "");
            String size = elements3.get(1).text().trim().replace("大小：", "");
            // The random 10000–10999 stays only if the size text is neither MB, KB nor a plain
            // number; e.g. "2.7 MB" gives 2.7*1000*1000/1.35 = 2,000,000. An unparseable MB or KB
            // number is not caught here and fails the whole call.
            float words = 10000 + new Random().nextInt(1000);
            if (size.endsWith("MB")) {
                size = size.replace("MB", "").replaceAll(" ", "");
                words = Float.valueOf(size) * 1000 * 1000 / 1.35f;
            } else if (size.endsWith("KB")) {
                size = size.replace("KB", "").replaceAll(" ", "");
                words = Float.valueOf(size) * 1000 / 1.35f;
            } else {
                try {
                    size = size.replace(" ", "");
                    words = Float.valueOf(size) / 1.35f;
                } catch (Exception e) {
                }
            }
            String author = elements3.get(2).text().trim().replace("作者：", "");
            Elements elements4 = doc.select("div[class=catalog]").select("ul[class=clearfix]").select("li");
            int chapterCount = elements4.size();
            novel = new BBNovel();
            novel.id = book_url;
            novel.author = author;
            novel.brief = brief;
            novel.category = category;
            novel.cover = cover;
            novel.title = title;
            novel.chapter_count = chapterCount;
            novel.updateDate = updateDateFormat.format(updateDate);
            novel.lastUpdateTime = updateDate.getTime();
            novel.words = (int) words;
            if (elements4.size() > 0) {
                // The first catalog link is chapter 1, so dropping "1.html" leaves the prefix,
                // e.g. "/book/12-1.html" becomes "/book/12-". A page without catalog entries
                // returns null instead of a book.
                String dirId = elements4.get(0).select("a").attr("href").replace("1.html", "");
                novel.dirId = dirId;
            } else {
                novel = null;
            }
        } catch (UIException uiException) {
            // Any UIException from the block is reported as a server error and every other failure
            // as a book-info error.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (Exception e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
        return novel;
    }

    @Override
    public boolean preParseChapterContent(String bookId, org.jsoup.nodes.Document doc) throws BookOffLineException {
        // No offline-page detection for this site; parsing always proceeds.
        return true;
    }
}
