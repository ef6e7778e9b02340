/*
 * Scrapes a source where each book is one article split into numbered pages, and treats each page
 * as a chapter. getDirectoryFromNetAndSaveSync loads page 1 when the book has no chapter count
 * yet. From it, it reads the page total from the pager, syncs a BBNovel with title, author, brief,
 * tags and category to the database, and caches page 1's text. It then lists chapters 1 through
 * chapterCount without further requests. getChapterContentFromNetAndSaveSync fetches page N
 * through getChapterUrl, and extractContent collects the text between the divkey element and the
 * div.ggk2 marker. getBook scrapes the same metadata without saving it.
 */
package com.api.content.blwenku;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.BookModelParser;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BLWenkuBookContentFetcher extends BaseBookContentFetcher {
    public BLWenkuBookContentFetcher() {
        // Passes 18 to the base class; the directory step builds BBNovel ids as "18__" plus the
        // book id.
        super(18);
    }

    @Override
    public boolean needCacheDir() {
        return true;
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterId) throws FileNotFoundException, UIException {
        String id = getBookId(book);
        String url = getChapterUrl(book, chapterId);
        String content = "";
        try {
            content = NetWorkUtil.getNetString(url);
            content = parseChapter(getBookId(book), chapterId, content);
            // When the text contains "<div" and ends with "</div>", everything from the first
            // "<div" is cut, so "abc<div>x</div>" is saved as "abc".
            if(content.contains("<div")&&content.endsWith("</div>")){
                content = content.substring(0, content.indexOf("<div"));
            }
            saveCache(book, chapterId, content);
            System.gc();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Must stay above the IOException catch, since UnknownHostException is its subclass.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }
    }

    /**
     * Handles two layouts. If the start element has no children, the text sits in its following
     * siblings up to the marker. Otherwise it sits in its own children, stopping early if the
     * marker is one of them. Each non-blank piece becomes one line prefixed with two full-width
     * spaces. The loops compare nodes by identity, which works because start and marker come from
     * the same parsed document.
     */
    protected String extractContent(String bookId, String chapterId, Document document) throws UIException {
        BookModelParser parserModel = XApp.getInstance().getParserModel().getParserByType(type);
        Elements start = document.select(parserModel.divkey);
        if (start.isEmpty()) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
        }
        Element startElem = start.first();
        Elements end = document.select("div[class=ggk2]");
        if (end.isEmpty()) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
        }
        Element endElem = end.first();

        // 遍历内容
        StringBuilder result = new StringBuilder();
        if (startElem.children().isEmpty()) {
            Element elem = startElem.nextElementSibling();
            // If the marker is not a later sibling, the walk runs to the last sibling.
            while (elem != null && elem != endElem) {
                String subStr2 = elem.text().trim();
                if (!TextUtils.isEmpty(subStr2)) {
                    result.append("　　" + subStr2 + "\n");
                }
                elem = elem.nextElementSibling();
            }
        } else {
            for (Element subElem : startElem.children()) {
                if (subElem == endElem)
                    break;
                // Unlike the sibling branch, this strips every kind of space inside the text, so
                // "a b" becomes "ab".
                String subStr2 = subElem.text().trim().replace(" ", "").replace("　", "").replace("\n", "").replace("\t", "").replace("\u00A0", "");
                if (!TextUtils.isEmpty(subStr2)) {
                    result.append("　　" + subStr2 + "\n");
                }
            }
        }
        return result.toString();
    }

    @Override
    protected String parseChapter(String bookId, String chapterId, String srcContent) throws UIException {
        if (TextUtils.isEmpty(srcContent)) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
        }
        Document document = Jsoup.parse(srcContent);
        if (document == null) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
        }
        return extractContent(bookId, chapterId, document);
    }

    /**
     * Two id forms give two URL shapes. "plus/view.php?aid=42" at page 3 gives
     * base/plus/view.php?aid=42&pageno=3. "a/42.html" gives base/a/42.html for page 1 and
     * base/a/42_3.html for page 3.
     */
    private String getChapterUrl(BaseBook book, String pageId) {
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String baseUrl = parser.baseUrl;
        String id = getBookId(book);
        if (id.contains("plus/view.php?aid=")) {
            return baseUrl + "/" + id + "&pageno=" + pageId;
        } else {
            return pageId.equals("1") ? (baseUrl + "/" + id) : (baseUrl + "/" + id.replace(".html", "") + "_" + pageId + ".html");
        }
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
        String id = getBookId(book);
        int count = 0;
        // Network metadata is read only while chapterCount is zero or less; once positive, the
        // list is built locally.
        if (book.chapterCount <= 0) {
            String url = getChapterUrl(book, "1");
            String content = "";
            try {
                content = NetWorkUtil.getNetString(url);
                if (!TextUtils.isEmpty(content)) {
                    Document document = Jsoup.parse(content);
                    // 获取总页数
                    Elements ek = document.select("a:containsOwn(下一页)");
                    if (!ek.isEmpty()) {
                        // Page total is the link text of the element just before the next-page
                        // link's parent. For a pager "... 4 5 next" that gives 5. Without a
                        // next-page link, count stays 0 and the returned list is empty.
                        count = Integer.parseInt(ek.get(0).parent().previousElementSibling().select("a").text().trim());
                    }
                    book.chapterCount = count;
                    BBNovel b = new BBNovel();
                    b.id = "18__" + id;
                    // Takes the second ">" segment of the breadcrumb with spaces removed. For
                    // example, "X > 古代架空 > Y" gives "古代架空", which maps to category 1. Here a
                    // breadcrumb without ">" throws and ends as a UIException, while getBook
                    // tolerates it.
                    String catString = document.select("li:containsOwn(当前位置)").text().split(">")[1].replace(" ", "");
                    int catId = Category.getCategoryIdByName(catString);
                    // The heading splits at the author label: the left part is the title and the
                    // right part is the author. A heading without the label makes ts[1] throw.
                    String[] ts = document.select("h2").text().split("作者：");
                    // 获取作品名
                    String bookname = ts[0];
                    // 获取作品简介
                    String desc = document.select("meta[name=description]").attr("content");
                    desc = formatBrief(desc);
                    // 获取作者
                    String author = ts[1];
                    // 获取标签
                    Elements tags = document.select("div[id=showpagetags]").select("a");
                    // Tags are appended after formatBrief, each preceded by a space.
                    for (int i = 0; i < tags.size(); i++) {
                        desc += (" " + tags.get(i).text().trim());
                    }
                    b.author = author;
                    b.brief = desc;
                    b.categoryId = catId;
                    b.cover = "";
                    b.title = bookname;
                    // With an empty title nothing is synced, but chapterCount is already set and
                    // page 1 is still cached below.
                    if (TextUtils.isEmpty(b.title)) {
                        b = null;
                    }
                    if (b != null)
                        b.chapter_count = count;
                    if (b != null)
                        XApp.getInstance().getDBHelper().syncCacheBook(b);
                    // 如果直接缓存在了第一章，又不用去获取，直接缓存
                    if (!BookContentFetcherCollection.hasCached(book, "1")) {
                        // Reuses the parsed page-1 document, so the first chapter is not
                        // downloaded again.
                        content = extractContent(id, "1", document);
                        saveCache(book, "1", content);
                    }
                }
                System.gc();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
            } catch (IOException e) {
                throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
            } catch (Exception e) {
                throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
            }
        }

        List<Chapter> directory = new ArrayList<Chapter>();
        for (int i = 0; i < book.chapterCount; i++) {
            Chapter chapter = new Chapter();
            // Ids run "1" to "n" and names read "chapter n", matching the page numbers
            // getChapterUrl expects.
            chapter.setId("" + (i + 1));
            chapter.setName("第" + (i + 1) + "章");
            directory.add(chapter);
        }
        return directory;
    }

    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        return true;
    }

    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public BBNovel getBook(String bookId, String dirId) throws UIException {
        String id = getBookId(bookId);
        // One leading and one trailing slash are removed, so "/a/42.html/" becomes "a/42.html".
        if (id.startsWith("/")) {
            id = id.replaceFirst("/", "");
        }
        if (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String url = parser.baseUrl + "/" + id;
        try {
            Document document = Jsoup.parse(NetWorkUtil.getNetString(url));
            String[] ts = document.select("h2").text().split("作者：");
            // 获取作品名
            String bookname = ts[0];
            // 获取作品简介
            String desc = document.select("meta[name=description]").attr("content");
            desc = formatBrief(desc);
            // 获取作者
            String author = ts[1];
            BBNovel b = new BBNovel();
            // 获取标签
            Elements tags = document.select("div[id=showpagetags]").select("a");
            for (int i = 0; i < tags.size(); i++) {
                desc += (" " + tags.get(i).text().trim());
            }

            int count = 0;
            // 获取总页数
            Elements ek = document.select("a:containsOwn(下一页)");
            if (!ek.isEmpty()) {
                count = Integer.parseInt(ek.get(0).parent().previousElementSibling().select("a").text().trim());
            }
            // Unlike the directory step, the id is stored as passed in, without the "18__" prefix.
            b.id = bookId;
            // The page gives no update date, so the fetch time is stored.
            b.updateDate = dateFormat.format(new Date());
            b.chapter_count = count;
            b.author = author;
            b.brief = desc;
            // A missing or unknown category is tolerated here and leaves categoryId at its
            // default.
            try {
                String catString = document.select("li:containsOwn(当前位置)").text().split(">")[1].replace(" ", "");
                int catId = Category.getCategoryIdByName(catString);
                b.categoryId = catId;
            } catch (Exception e) {
                e.printStackTrace();
            }

            b.cover = "";
            b.title = bookname;
            if (TextUtils.isEmpty(b.title)) {
                b = null;
            }
            return b;
        } catch (UIException e) {
            // A UIException from the body is rethrown with the server-error message. Every other
            // failure, including a missing author label, gives the book-info error.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (Exception e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
    }

    @Override
    protected boolean preParseChapterContent(String bookId, Document doc) throws BookOffLineException {
        return true;
    }
}
