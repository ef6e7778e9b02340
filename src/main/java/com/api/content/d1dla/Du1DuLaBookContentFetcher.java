/*
 * Fetches a book's details, chapter list and chapter text from one web site by downloading HTML
 * pages and scraping them with Jsoup. It takes the base URL and the chapter-body selector from the
 * parser entry that XApp's parser model returns for getTYPE(). getBook builds the book-page URL
 * and hands the parsed page to parseBook, which fills a BBNovel and also scrapes and caches the
 * chapter list from that same page. getDirectoryFromNetAndSaveSync downloads the book page again
 * and runs the same paserDirectory scrape before cacheDir. getChapterContentFromNetAndSaveSync
 * appends the chapter id to the base URL, turns the HTML into text with parseChapter and stores
 * the result with saveCache.
 */
package com.api.content.d1dla;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Du1DuLaBookContentFetcher extends BaseBookContentFetcher{
   public Du1DuLaBookContentFetcher() {
      super(21);
   }

   @Override
   public String parseChapter(String id, String chapterid, String htmlcontent) throws UIException, ChapterContentSyncException {
      String content = null;
      if (TextUtils.isEmpty(htmlcontent)) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
      }

      Document chapterDoc = Jsoup.parse(htmlcontent);
      if (chapterDoc == null) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
      }

      BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(getTYPE());
      try {
         Elements mmm= chapterDoc.select(("div[style=color:#ff6600;font-size:16px;text-align:center]"));
         // Removing the notice div before selecting divkey keeps its text out of e.html() when it
         // sits inside the chapter body.
         mmm.remove();
         Elements e = chapterDoc.select(parser.divkey);
         content = e.html();
         // For example, "<p>a</p><p>b<br>c</p>" becomes "a\nb\nc\n". Other tags are left in place
         // for formatParagraph.
         content = content.replaceAll("<p>", "").replaceAll("<br>", "\n").replaceAll("</p>", "\n");
      } catch (Exception e) {
         e.printStackTrace();
      }
      // This catches both a divkey that matches nothing (html() returns an empty string) and a
      // failure in the try block.
      if (TextUtils.isEmpty(content)) {
         throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
      }
      return ContentUtils.formatParagraph(content);
   }


   @Override
   public void getChapterContentFromNetAndSaveSync(BaseBook book, String nextChapterId) throws FileNotFoundException, UIException, ChapterContentSyncException {
      String baseUrl = XApp.getInstance().getParserModel().getParserByType(getTYPE()).baseUrl;
      // Exactly one slash is inserted between base URL and id. For a base URL B, chapter id
      // "12/34.html" gives B + "/12/34.html", and "/12/34.html" is appended unchanged.
      String url = baseUrl + (nextChapterId.startsWith("/") ? nextChapterId : ("/" + nextChapterId));

      try {
         String htmlcontent = NetWorkUtil.getNetString(url);
         String content = parseChapter(getBookId(book), nextChapterId, htmlcontent);
         saveCache(book, nextChapterId, content);
      } catch (UnknownHostException e1) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
      } catch (IOException e) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
      }
      System.gc();
   }

   @Override
   public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
      List<Chapter> directory = new ArrayList<Chapter>();
      String bookId = getBookId(book);
      // One leading and one trailing slash are trimmed, so "/abc/" and "abc" both give the URL B +
      // "/abc/".
      bookId = bookId.startsWith("/") ? bookId.replaceFirst("/", "") : bookId;
      bookId = bookId.endsWith("/") ? bookId.substring(0, bookId.length() - 1) : bookId;
      String baseUrl = XApp.getInstance().getParserModel().getParserByType(getTYPE()).baseUrl;
      String url = baseUrl + '/' + bookId + "/";
      String repsonse = null;
      try {
         repsonse = NetWorkUtil.getNetString(url);

         List<Chapter> chapters = paserDirectory(book, Jsoup.parse(repsonse));
         if (chapters == null || chapters.isEmpty()) {
            // Thrown inside the try, so it is caught below and turns into a null return. An empty
            // directory is therefore never cached.
            throw new DirectoryNotFoundException("");
         }
         directory.addAll(chapters);
         cacheDir(book, directory);
      } catch (Exception e) {
         e.printStackTrace();
         directory = null;
      }
      return directory;
   }


   @Override
   public boolean needCacheDir() {
      return true;
   }

   @Override
   public boolean checkBookMetaDataValided(BaseBook book) {
      return true;
   }

   /***
    * 根据html内容，格式化为缓存目录对象
    *
    * @param book
    * @param doc
    * @return
    * @throws UIException
    */
   private List<Chapter> paserDirectory(BaseBook book, Document doc) throws UIException {
      List<Chapter> directory = new ArrayList<Chapter>();
      String bookId = getBookId(book);
      try {
         Elements resultpanel = doc.select("div[class=chapters]");
         Elements lis = resultpanel.select("div[class=chapter]");
         for (Element e : lis) {
            Elements es = e.select("a");
            if (es != null) {
               Chapter chapter = new Chapter();
               // Elements.attr returns the href of the first anchor in the div that has one, or an
               // empty string. The name is the whole div's trimmed text.
               chapter.id = e.select("a").attr("href");
               chapter.name = e.text().trim();
               directory.add(chapter);
            }
         }
      } catch (Exception e1) {
         e1.printStackTrace();
      }
      return directory;
   }

   /**
    * The first try block scrapes the fields that must be present. Any exception there, such as
    * get(0) on a page without a title anchor, becomes a book-info UIException. The second block is
    * best effort: a failure in the word estimate or directory caching is ignored and the novel is
    * still returned.
    */
   private BBNovel parseBook(String bookId, Document doc) throws UIException {
      String baseUrl = XApp.getInstance().getParserModel().getParserByType(getTYPE()).baseUrl;
      String bookName;
      String author;
      String brief;
      String latestChapterName;
      String latestChapterId;
      String imgUrl;
      String category;
      BBNovel ret = null;
      try {
         brief = doc.select("div[class=desc]").html().replace("简介：", "").replace("<br>","\r\n").replace("<br/>","\r\n");
         Elements ret2 = doc.select("meta[property=og:image]");
         imgUrl = ret2.attr("content");
         bookName = doc.select("div[class=text t_c]").select("a").get(0).text();
         author = doc.select("div[class=f_l t_c w2]").select("a").text();
         category = doc.select("div[class=f_l t_r w3]").select("font").text();
         latestChapterName = doc.select("div[class=f_l t_l w4]").select("a").attr("title");
         latestChapterId = doc.select("div[class=f_l t_l w4]").select("a").attr("href");
         // replaceAll strips the base URL from an absolute link, so the stored id has the same
         // relative form as the chapter ids used in getChapterContentFromNetAndSaveSync.
         latestChapterId = latestChapterId.replaceAll(baseUrl, "");

         ret = new BBNovel();
         ret.brief = formatBrief(brief);
         ret.author = author;
         ret.title = bookName;


         ret.cover = imgUrl;
         ret.id = bookId;
         ret.category = category;
         ret.latestChapterId = latestChapterId;
         ret.latestChapterName = latestChapterName;
         String what = doc.select("div[class=f_l t_l w4]").text();
         try {
            String w = what.substring(what.lastIndexOf("（") + 1);
            w = w.substring(0, w.lastIndexOf("）"));
         } catch (Exception e) {
            e.printStackTrace();
         }
         ret.isFinished = false;
         ret.updateDate = "2018-1-1 00:00";
         ret.cover = imgUrl;
      } catch (Exception e) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
      }
      try {
         ret.id = bookId;
         //init words.
         Random rand = new Random(System.currentTimeMillis());
         // nextInt(2000) yields 0 to 1999, so the estimate is 3000 to 4999 words per chapter. With
         // 100 chapters and r = 500, words = 100 × 3500 = 350000.
         int r = rand.nextInt(2000);
         int chaptersize = doc.select("div[class=chapters]").select("div[class=chapter]").size();
         ret.chapter_count = chaptersize;
         ret.words = ret.chapter_count * (3000 + r);
         //cache this book.
         BaseBook book = BaseBook.createBaseBook(ret);
         // The book page already lists the chapters, so the directory is parsed and cached from
         // this document without a second request.
         List<Chapter> directory = paserDirectory(book, doc);
         cacheDir(book, directory);

      } catch (Exception e) {
      }
      return ret;
   }

   @Override
   protected boolean preParseChapterContent(String bookId, Document chapterDoc)
           throws BookOffLineException {
      return true;
   }

   @Override
   public BBNovel getBook(String bookId, String name) throws UIException {
      // The id is slash-trimmed the same way as in getDirectoryFromNetAndSaveSync, so both fetch
      // the same page. A UIException from parseBook is rethrown with the server-error message, and
      // any other failure is reported as a book-info error.
      String idPath = getBookId(bookId);
      idPath = idPath.startsWith("/") ? idPath.replaceFirst("/", "") : idPath;
      idPath = idPath.endsWith("/") ? idPath.substring(0, idPath.length() - 1) : idPath;
      String baseUrl = XApp.getInstance().getParserModel().getParserByType(getTYPE()).baseUrl;
      String url = baseUrl + '/' + idPath + "/";
      try {
         String result = NetWorkUtil.getNetString(url);
         Document doc = Jsoup.parse(result);
         BBNovel b = parseBook(bookId, doc);
         return b;
      } catch(UIException e){
         throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));

      }  catch (Exception e) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));

      }
   }
}
