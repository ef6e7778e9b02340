/*
 * Loads a book's metadata and chapter pages from an HTML site through jsoup. getBook scrapes the
 * book page into a BBNovel and stores the first chapter link, minus its trailing "1.html", as
 * dirId. getChapterContentFromNetAndSaveSync then appends a chapter number and ".html" to that
 * dirId to fetch a chapter, parses it and saves it to the cache. The directory is not downloaded:
 * it is built from the chapter count alone, so it needs getBook's chapter_count and the dirId
 * check in checkBookMetaDataValided to pass first.
 */
package com.api.content.bxg;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class BXGBookContentFetcher extends BaseBookContentFetcher {
    private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd");


    public BXGBookContentFetcher() {
        super(4);
    }

    @Override
    public boolean needCacheDir() {
        return false;
    }

    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        // A book is usable only when getBook found at least one chapter and set a dirId, because
        // chapters and the directory are both derived from those two values.
        return book != null && book.getChapterCount() > 0 && !TextUtils.isEmpty(book.dirId);
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterPath) throws FileNotFoundException, UIException, ChapterContentSyncException, BookOffLineException {
        String dirId = book.getDirId();
        // The prefix must look like what getBook stores, such as "/book123-". Anything else
        // returns with nothing fetched or cached and no error raised.
        if (TextUtils.isEmpty(dirId) || !(dirId.startsWith("/book") && dirId.endsWith("-"))){
            return;
        }
        String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        // With dirId "/book123-" and chapterPath "5", this gives baseUrl + "/book123-5.html". The
        // chapter ids from getDirectoryFromNetAndSaveSync are exactly these numbers.
        String url = baseUrl + dirId + chapterPath + ".html";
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
        String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        String urlTrunk = getBookId(bookId);
        String url = baseUrl + (urlTrunk.startsWith("/") ? urlTrunk : "/" + urlTrunk);
        try {
            Document doc = Jsoup.parse(NetWorkUtil.getNetString(url));
            /* =============================== 封面 (名字, 地址) +++++++++++++++++++++ */
            Elements coverEle = doc.select("div[class=info-left]").select("div[class=cover]");
            String coverTitle = coverEle.select("img").attr("alt");
            String coverUrl = baseUrl + coverEle.select("img").attr("src");

            /* =============================== 解析正文 (简介 +分类 ) +++++++++++++++++++++ */
            Elements infoELe = doc.select("div[class=info-right]").select("div[class=desc]");
            String brief = infoELe.select("div[class=descInfo]").text().trim();
            Elements tipEle = infoELe.select("div[class=descTip]").select("span");
            // The spans hold category, size, author and time in that order. Too few spans for
            // category or size throws here, and the outer catch turns it into a book-info error.
            String category = tipEle.get(0).text().trim().replace("分类：", "");
            String allLen = tipEle.get(1).text().trim().replace("大小：", "");
            // A random figure from 10000 to 10999 stays only if the size text matches none of the
            // branches below and is not a plain number.
            float wordCount = new Random().nextInt(1000) + 10000;
            if (allLen.endsWith("MB")) {
                // The size is read as bytes at three per word, so "2.4MB" gives 2.4 * 1000 * 1000
                // / 3 = 800000 words.
                wordCount = Float.valueOf(allLen.replace("MB", "").replaceAll(" ", "")) * 1000 * 1000 / 3;
            } else if (allLen.endsWith("KB")) {
                wordCount = Float.valueOf(allLen.replace("KB", "").replaceAll(" ", "")) * 1000 / 3;

            } else {
                try {
                    // A bare number is halved, so "5000" gives 2500. Text that is not numeric
                    // keeps the random value.
                    wordCount = Float.valueOf(allLen.replace(" ", "")) / 2;
                } catch (Exception e) {
                }
            }

            String author = null;
            try {
                author = tipEle.get(2).text().trim().replace("作者：", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String updateTime = null;
            // The current time stands in when the time span is missing or does not match
            // yyyy-MM-dd.
            Date lastUpdateDate = new Date();
            try {
                updateTime = tipEle.get(3).text().trim().replace("时间：", "");
                lastUpdateDate = webDateFormat.parse(updateTime);
            } catch (Exception e) {
                e.printStackTrace();

            }


            /* =============================== 更新进度 +++++++++++++++++++++ */
            Elements updateTipEle = doc.select("div[class=catalog]").select("ul[class=clearfix]").select("li");
            // Each catalog list item is counted as one chapter. This count later drives the
            // synthesized directory.
            int totalNum = updateTipEle.size();
            BBNovel bbBook = new BBNovel();
            bbBook.id = bookId;
            bbBook.author = author;
            bbBook.brief = brief;
            bbBook.category = category;
            bbBook.cover = coverUrl;
            bbBook.title = coverTitle;
            bbBook.chapter_count = totalNum;
            bbBook.words = (int) wordCount;
            bbBook.updateDate = updateDateFormat.format(lastUpdateDate);
            bbBook.lastUpdateTime = lastUpdateDate.getTime();

            if (updateTipEle.size() > 0) {
                org.jsoup.nodes.Element firstChapterEle = updateTipEle.get(0);
                String hasPrefixUrlPath = firstChapterEle.select("a").attr("href");
                // Stripping the first chapter's "1.html" leaves the shared prefix that chapter
                // URLs are built from.
                hasPrefixUrlPath = hasPrefixUrlPath.replace("1.html", "");
                bbBook.dirId = hasPrefixUrlPath;
            } else {
                // A page without catalog items yields null rather than an exception, so callers
                // must check for it.
                bbBook = null;
            }

            return bbBook;
        } catch (Exception e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
        List<Chapter> list = new ArrayList<>();
        // Ids run "1" to the chapter count, each named by its number. They line up with the
        // numbered pages that the dirId prefix addresses.
        for (int i =0 ; i < book.getChapterCount(); i++){
            Chapter chapter = new Chapter();
            chapter.setId(i+1 +"");
            chapter.setName("第" + (i+1)  +"章");
            list.add(chapter);
        }
        return list;
    }

    @Override
    public boolean preParseChapterContent(String bookId, Document doc2) throws BookOffLineException {
        return true;
    }
}
