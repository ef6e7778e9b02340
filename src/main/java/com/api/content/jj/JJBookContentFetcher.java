/*
 * Scrapes a book page and its first reading page into a BBNovel, and downloads chapters on demand
 * into the cache. getBook makes two requests: one to the info page for metadata, and one to the
 * chapter-1 page that supplies the chapter count. It also caches chapter 1 right away when it is
 * not already cached. Later chapters are built from dirId plus a chapter id.
 * preParseChapterContent is shared by the metadata and content paths and turns an offline notice
 * page into BookOffLineException.
 */
package com.api.content.jj;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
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
import org.jsoup.select.Elements;

/**
 * JJ小说抓取器
 */
public class JJBookContentFetcher extends BaseBookContentFetcher {
    private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public JJBookContentFetcher() {
        super(9);
    }

    /**
     * Extracts chapter text from an already parsed page using the parser's divkey selector and
     * replaceKey list; getBook uses it for chapter 1 so the page it already fetched is not
     * downloaded again.
     */
    private String parseDocument(String bookId, org.jsoup.nodes.Document document) throws UIException, ChapterContentSyncException, BookOffLineException {
        BookModelParser parser=XApp.getInstance().getParserModel().getParserByType(type);
        List<String> replaceKey=parser.replaceKey;
        // The offline check runs first, so a removed-book page raises BookOffLineException rather
        // than being stored as text.
        if (!preParseChapterContent(bookId, document)) {
            throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
        }
        String content = document.select(parser.divkey).html();
        for(String key:replaceKey) {
            content=content.replace(key,"");
        }
        // Each <br> and </p> becomes a newline, so "<p>a</p><p>b</p>" turns into "a\nb\n" before
        // paragraph formatting.
        content = content.replaceAll("<p>", "").replaceAll("<br>", "\n").replaceAll("</p>", "\n");
        // Empty content after cleaning counts as a failed fetch, not an empty chapter.
        if (TextUtils.isEmpty(content)) {
            throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
        }
        content = ContentUtils.formatParagraph(content);
        return content;
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterId) throws FileNotFoundException, UIException, ChapterContentSyncException, BookOffLineException {
        String dirId = book.getDirId();
        if (TextUtils.isEmpty(dirId)) {
            return;
        }
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String suffix=".html";
        // Strips any leading slash so the explicit "/" below yields exactly one, e.g. dirId
        // "/read/77/" and chapter "4" give baseUrl + "/read/77/4.html".
        if (dirId.startsWith("/")) {
            dirId = dirId.substring(1);
        }
        String url = parser.baseUrl + "/" + dirId + chapterId + suffix;
        // Only network errors are translated here; ChapterContentSyncException and
        // BookOffLineException from parsing reach the caller unchanged.
        try {
            String content = NetWorkUtil.getNetString(url);
            String chapterContent = parseChapter(getBookId(book), chapterId, content);
            // Trailing markup that starts at the first "<div" is cut off only when the text also
            // ends with "</div>"; everything before it is kept.
            if (chapterContent.contains("<div") && chapterContent.endsWith("</div>")) {
                chapterContent = chapterContent.substring(0, chapterContent.indexOf("<div"));
            }
            saveCache(book, chapterId, chapterContent);
            System.gc();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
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
        // Unlike the other fetcher, a zero chapter count passes, so only a missing dirId rejects
        // the book.
        return book != null && book.chapterCount >= 0 && !TextUtils.isEmpty(book.dirId);
    }

    @Override
    public BBNovel getBook(String book_url, String source) throws UIException {
        String bookId = getBookId(book_url);
        BBNovel novel = null;
        BookModelParser parser=XApp.getInstance().getParserModel().getParserByType(type);
        String baseUrl = parser.baseUrl;
        // Joins base and id with exactly one slash and adds ".htm" when no page suffix is present,
        // e.g. "txt/123" becomes baseUrl + "/txt/123.htm".
        String url = bookId.startsWith("/") ? baseUrl + bookId : baseUrl + "/" + bookId;
        if (!bookId.endsWith(".htm") && !bookId.endsWith(".html")) {
            url = url + ".htm";
        }
        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(NetWorkUtil.getNetString(url));
            // preParseChapterContent throws on an offline page instead of returning false, and the
            // outer catch converts that into a book-info UIException.
            if (!preParseChapterContent(bookId, doc)) {
                return null;
            }
            Elements element1 = doc.select("div[class=downInfoRowL]");
            String author = element1.select("li[class=zuozhe]").select("a").text().trim();
            Elements elements2 = element1.select("span[class=img]").select("img");
            String cover = elements2.attr("src");
            String title = elements2.attr("alt").trim().replace("《", "").replace("》", "");
            // List items are read by position: 1 category, 2 size, 5 status, 7 last update. Only
            // category is unguarded, so fewer than two items fails the whole call.
            Elements elements3 = doc.select("div[class=downInfoRowL]").select("li");
            String category = elements3.get(1).text().trim().replace("书籍分类：", "");
            boolean isFinished = false;
            try {
                isFinished = elements3.get(5).text().trim().contains("完结");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String size = "";
            // The random 300000–599999 survives whenever the size is missing or unparseable; e.g.
            // "3.7 MB" gives 3.7*1000*1000/1.85 = 2,000,000.
            float words = 300000 + new Random().nextInt(300000);
            try {
                size = elements3.get(2).text().trim().replace("书籍大小：", "");
                if (size.endsWith("MB")) {
                    size = size.replace("MB", "").replaceAll(" ", "");
                    words = Float.valueOf(size) * 1000 * 1000 / 1.85f;
                } else if (size.endsWith("KB")) {
                    size = size.replace("KB", "").replaceAll(" ", "");
                    words = Float.valueOf(size) * 1000 / 1.85f;
                } else {
                    try {
                        size = size.replace(" ", "");
                        words = Float.valueOf(size) / 1.85f;
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Date updateDate = new Date();
            String updateDateStr;
            try {
                updateDateStr = elements3.get(7).text().trim().replace("最后更新：", "");
                updateDate = webDateFormat.parse(updateDateStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateDateStr = updateDateFormat.format(updateDate);
            String brief = doc.select("div[id=mainSoftIntro]").html();
            // Turns <br> into newlines and strips the gradient div and two grey span wrappers
            // before formatBrief.
            brief = brief.replace("<br>", "\n").replace("<br />", "").replaceAll("<div id=\"gradient\"></div>", "").replace("<span style=\"color: #6f6f6f\">", "").replace("<span style=\"color:#7f7f7f\">", "").replace("</span>", "");
            Elements elements4 = doc.select("li[class=yuedu]");
            // The read link points at chapter 1: "/read/123/1.html" yields both the full readUrl
            // and, after removing "1.html", the dirId prefix "/read/123/".
            String dirId = elements4.select("a").attr("href");
            String readUrl = baseUrl + (dirId.startsWith("/") ? dirId : "/" + dirId);
            dirId = dirId.replace("1.html", "");
            System.gc();
            // A second request, for chapter 1's page, supplies both the chapter count and chapter
            // 1's text.
            org.jsoup.nodes.Document readDoc = Jsoup.parse(NetWorkUtil.getNetString(readUrl));
            int chapterCount = 1;
            try {
                // Takes the second <b> in the pager as the total page count; if it is absent or
                // not a number, the count stays at 1.
                chapterCount = Integer.parseInt(readDoc.select("div[class=view_page]").select("b").get(1).text().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            novel = new BBNovel();
            novel.id = book_url;
            novel.author = author;
            novel.brief = formatBrief(brief);
            novel.category = category;
            novel.cover = cover;
            novel.title = title;
            novel.chapter_count = chapterCount;
            novel.words = (int) words;
            novel.dirId = dirId;
            novel.updateDate = updateDateStr;
            novel.isFinished = isFinished;
            BaseBook book = BaseBook.createBaseBook(novel);
            // Saves chapter 1 from the page already downloaded, so the first read needs no further
            // request. A parse failure here aborts getBook as a book-info error.
            if (!BookContentFetcherCollection.hasCached(book, "1")) {
                String content = parseDocument(bookId, readDoc);
                if (content.contains("<div") && content.endsWith("</div>")) {
                    content = content.substring(0, content.indexOf("<div"));
                }
                saveCache(book, "1", content);
            }
            System.gc();
        } catch (UIException uiException) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (Exception e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
        return novel;
    }

    @Override
    public boolean preParseChapterContent(String bookId, org.jsoup.nodes.Document document) throws BookOffLineException {
        String bodyStr = document.select("div[class=container]").text();
        // Either of the two notice texts in the container marks the book as taken down, whether it
        // appears on a metadata page or a chapter page.
        if (!TextUtils.isEmpty(bodyStr) && (bodyStr.contains("此信息不存在") || bodyStr.contains("如您的浏览器未自动跳转，请点击返回"))) {
            throw new BookOffLineException(type, bookId);
        }
        return true;
    }
}
