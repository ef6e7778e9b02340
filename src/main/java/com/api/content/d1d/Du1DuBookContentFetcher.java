/*
 * Gets book data from a site whose book pages carry Open Graph meta tags. getBook reads title,
 * author, cover, category and latest chapter from those tags, and the update time and status from
 * a list on the page. getDirectoryFromNetAndSaveSync reads the chapter list from the book's
 * "mulu.htm" page, keeps each link href as the chapter id and caches the list.
 * getChapterContentFromNetAndSaveSync later fetches each href against the parser's base URL. A
 * static table maps the site's category names to small integer ids.
 */
package com.api.content.d1d;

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
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Du1DuBookContentFetcher extends BaseBookContentFetcher {
    /**
     * Maps eighteen category names to ids 0 through 17. The map is public and mutable, and
     * getCategoryId reads it.
     */
    public static Map<String, Integer> categoryList = new HashMap<>();

    static {
        categoryList.put("玄幻小说", 0);
        categoryList.put("奇幻小说", 1);
        categoryList.put("修真小说", 2);
        categoryList.put("都市小说", 3);
        categoryList.put("言情小说", 4);
        categoryList.put("历史小说", 5);
        categoryList.put("同人小说", 6);
        categoryList.put("武侠小说", 7);
        categoryList.put("科幻小说", 8);
        categoryList.put("游戏小说", 9);
        categoryList.put("军事小说", 10);
        categoryList.put("竞技小说", 11);
        categoryList.put("灵异小说", 12);
        categoryList.put("商战小说", 13);
        categoryList.put("校园小说", 14);
        categoryList.put("官场小说", 15);
        categoryList.put("职场小说", 16);
        categoryList.put("其他小说", 17);
    }

    public Du1DuBookContentFetcher() {
        super(3);
    }

    @Override
    public boolean needCacheDir() {
        return true;
    }

    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        // Always true, since this site's books need no prefix or count that getBook must have set
        // first.
        return true;
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterPath) throws FileNotFoundException, UIException, ChapterContentSyncException, BookOffLineException {
        String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        // chapterPath is a chapter href from the directory. A missing leading slash is added so it
        // joins the base URL as a path.
        String url = baseUrl + (chapterPath.startsWith("/") ? chapterPath : "/" + chapterPath);
        try {
            String res = NetWorkUtil.getNetString(url);
            saveCache(book, chapterPath, parseChapter(getBookId(book), chapterPath, res));
            System.gc();
        } catch (UnknownHostException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }
    }

    @Override
    public BBNovel getBook(String bookId, String bookName) throws UIException {
        String urlTrunk = getBookId(bookId);
        // The id is trimmed of one leading and one trailing slash and then rewrapped, so "/abc/"
        // and "abc" both request baseUrl + "/abc/".
        if (urlTrunk.startsWith("/")) {
            urlTrunk = urlTrunk.replaceFirst("/", "");
        }
        if (urlTrunk.endsWith("/")){
            urlTrunk = urlTrunk.substring(0, urlTrunk.length() - 1);
        }
        String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        String url = baseUrl + "/" + urlTrunk + "/";
        try {
            Document doc = Jsoup.parse(NetWorkUtil.getNetString(url));

            /*====================== 解析头部(作者 简介)==================*/
            String desc = doc.select("meta[property=og:description]").attr("content");
            String cover = doc.select("meta[property=og:image]").attr("content");
            String title = doc.select("meta[property=og:novel:book_name]").attr("content");
            String author = doc.select("meta[property=og:novel:author]").attr("content");
            String category = doc.select("meta[property=og:novel:category]").attr("content");
            String lastChapterTitle = doc.select("meta[property=og:novel:latest_chapter_name]").attr("content");
            // The base URL is stripped so latestChapterId holds a site-relative path, the same
            // form the chapter fetch expects.
            String latestChapterUrl = doc.select("meta[property=og:novel:latest_chapter_url]").attr("content").replaceAll(baseUrl, "");

            BBNovel book = new BBNovel();
            book.author = author;
            book.brief = desc;
            book.title = title;
            book.cover = cover;
            book.id = bookId;
            book.category = category;
            book.latestChapterId = latestChapterUrl;
            book.latestChapterName = lastChapterTitle;

            String updateDateStr = null;
            try {
                // The third item of the info list holds the update time. If it is absent,
                // updateDateStr stays null, the parse below fails, and a fixed fallback string is
                // stored while d keeps the current time.
                updateDateStr = doc.select("div[class=col-xs-8]").select("li[class=col-xs-4 list-group-item no-border]").get(2).text().replaceAll("更新时间：", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Date d = new Date();
            try {
                d = updateDateFormat.parse(updateDateStr);
                if (d == null) {
                    updateDateStr = "2017-10-10 00:00";
                } else {
                    updateDateStr = updateDateFormat.format(d);
                }
            } catch (Exception e) {
                e.printStackTrace();
                updateDateStr = "2014-10-10 00:00";
            }

            book.updateDate = updateDateStr;
            book.lastUpdateTime = d.getTime();

            // update cover
            book.cover = cover;

            String status = "";
            try {
                // The second item holds the writing progress. The book counts as finished when it
                // mentions either completion word; an empty status means unfinished.
                status = doc.select("div[class=col-xs-8]").select("li[class=col-xs-4 list-group-item no-border]").get(1).text().replaceAll("写作进度：", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            book.isFinished = status.contains("完本") || status.contains("完结");

            try {
                book.id = bookId;
                // The word count is an estimate: chapter_count times a random 3000 to 4999 words
                // per chapter. chapter_count is whatever the new BBNovel holds, because this
                // method never sets it.
                int wordSize = (new Random(System.currentTimeMillis())).nextInt(2000) + 3000;
                book.words = book.chapter_count * wordSize;
            } catch (Exception e) {
            }
            return book;
        } catch (UIException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (Exception e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
        List<Chapter> list = new ArrayList<>();
        String bookId = getBookId(book);
        if (bookId.startsWith("/")) {
            bookId = bookId.replaceFirst("/", "");
        }
        if (bookId.endsWith("/")) {
            bookId = bookId.substring(0, bookId.length() - 1);
        }
        String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        // Uses the same slash trimming as getBook, so the directory page is baseUrl + "/" + id +
        // "/mulu.htm".
        String url = baseUrl + "/" + bookId + "/mulu.htm";

        try {
            Document doc = Jsoup.parse(NetWorkUtil.getNetString(url));
            org.jsoup.select.Elements dirEle = doc.select("ul[id=chapters-list]");
            org.jsoup.select.Elements chapterEleList = dirEle.select("li");
            for (Element ele: chapterEleList){
                Chapter chapter = new Chapter();
                // Volume headings go into the list as entries with the id "volume" and their
                // heading text, mixed in order with the real chapters.
                if (ele.hasAttr("class") && ele.attr("class").equals("volumn")){
                    chapter.id = "volume";
                    chapter.name = ele.text().trim();
                }else{
                    if (ele.select("a") != null){
                        chapter.id = ele.select("a").attr("href");
                        chapter.name = ele.text().trim();
                    }
                }
                list.add(chapter);
            }
            // The list is cached only after every item is read. Any failure skips the cache and
            // returns null instead of throwing.
            cacheDir(book, list);
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    @Override
    protected boolean preParseChapterContent(String bookId, Document doc2) throws BookOffLineException {
        return true;
    }

    /**
     * An empty category, an empty map or a name not in the map gives 0, the same id as "玄幻小说". For
     * example, "武侠小说" gives 7.
     */
    public synchronized static int getCategoryId(String category) {
        int categoryId = 0;
        if (!TextUtils.isEmpty(category) && categoryList != null && !categoryList.isEmpty()) {
            Integer mappedId = categoryList.get(category);
            // unknown categories fall back to 0
            if (mappedId != null) {
                categoryId = mappedId.intValue();
            }
        }
        return categoryId;
    }
}
