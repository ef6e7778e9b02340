/*
 * Scrapes a second site with the same fetcher contract, using the base URL from the parser entry
 * for getTYPE(). getBook reads the book page at base/id/ into a BBNovel.
 * getDirectoryFromNetAndSaveSync reads base/id/mulu.htm into a list that mixes volume headings and
 * chapters, then caches it. getChapterContentFromNetAndSaveSync resolves the chapter id under the
 * book's own path, converts the page with the inherited parseChapter and saves it. The only shared
 * state is the static dateTimeFormat that getBook uses to read the page's update time.
 */
package com.api.content.ewenxue;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EWenxueBookContentFetcher extends BaseBookContentFetcher {
   /**
    * A static instance shared by every fetcher of this class. Its pattern matches the update-time
    * text on the book page after the label is stripped.
    */
   static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


   public EWenxueBookContentFetcher() {
      super(7);
   }

   @Override
   public void getChapterContentFromNetAndSaveSync(BaseBook book, String nextChapterId) throws FileNotFoundException,
           UIException, ChapterContentSyncException, BookOffLineException {
      String bookId = getBookId(book);
      bookId = bookId.startsWith("/") ? bookId.replaceFirst("/", "") : bookId;
      bookId = bookId.endsWith("/") ? bookId.substring(0, bookId.length() - 1) : bookId;
      String baseUrl = XApp.getInstance().getParserModel().getParserByType(getTYPE()).baseUrl;
      String url = baseUrl + "/" + bookId + (nextChapterId.startsWith("/") ? nextChapterId : ("/" + nextChapterId));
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
      bookId = bookId.startsWith("/") ? bookId.replaceFirst("/", "") : bookId;
      bookId = bookId.endsWith("/") ? bookId.substring(0, bookId.length() - 1) : bookId;
      String baseUrl = XApp.getInstance().getParserModel().getParserByType(getTYPE()).baseUrl;
      String url = baseUrl + '/' + bookId + "/mulu.htm";
      String repsonse = null;
      try {
         repsonse = NetWorkUtil.getNetString(url);

         Document doc = Jsoup.parse(repsonse);
         Elements resultpanel = doc.select("ul[id=chapters-list]");
         Elements lis = resultpanel.select("li");
         for (Element e : lis) {
            Chapter chapter = new Chapter();
            // The class must equal "volumn" exactly. Such entries get the fixed id "volume", which
            // marks a heading rather than a fetchable chapter.
            if (e.hasAttr("class") && e.attr("class").equals("volumn")) {
               chapter.id = "volume";
               chapter.name = e.text().trim();
            } else{
               Elements es = e.select("a");
               if (es != null) {
                  chapter.id = e.select("a").attr("href");
                  chapter.name =  e.text().trim();
               }
            }
            directory.add(chapter);
         }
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
   protected boolean preParseChapterContent(String bookId, Document chapterDoc)
           throws BookOffLineException {
      return true;
   }

   @Override
   public BBNovel getBook(String bookId, String name) throws UIException {
      BBNovel ret = null;
      String idPath = getBookId(bookId);
      idPath = idPath.startsWith("/") ? idPath.replaceFirst("/", "") : idPath;
      idPath = idPath.endsWith("/") ? idPath.substring(0, idPath.length() - 1) : idPath;
      String baseUrl = XApp.getInstance().getParserModel().getParserByType(getTYPE()).baseUrl;
      String url = baseUrl + '/' + idPath + "/";
      try {
         String result = NetWorkUtil.getNetString(url);
         Document doc = Jsoup.parse(result);
         String bookName = doc.select("ol[class=breadcrumb]").select("li[class=active]").text();
         bookName = bookName.trim();
         String author = doc.select("small").text();
         author = author.trim().replace("作者：", "");
         String category = doc.select("li[class=col-xs-4 list-group-item no-border]").get(0).text();
         category = category.trim().replace("类别：", "");
         String stats = doc.select("li[class=col-xs-4 list-group-item no-border]").get(1).text();
         String latestChapterName = doc.select("li[class=col-xs-12 list-group-item no-border]").get(1).select("a").get(0).text();
         String latestChapterId = doc.select("li[class=col-xs-12 list-group-item no-border]").get(1).select("a").get(0).attr("href");
         latestChapterId = latestChapterId.replaceAll(baseUrl, "");
         String updateTime = doc.select("li[class=col-xs-4 list-group-item no-border]").get(2).text();
         updateTime = updateTime.trim().replaceAll("更新时间：", "");
         String brief = doc.select("div[class=panel panel-default mt20]").select("p[id=all]").text();
         brief = brief.trim().replace("[收起]", "");
         String image = doc.select("img[class=img-thumbnail]").attr("src");
         image = image.trim();

         // The brief falls back from the full text (p#all) to the short text (p#shot) and then to
         // a fixed phrase. text() never returns null, so only the empty check matters.
         if (brief == null || brief.isEmpty()) {
            brief = doc.select("div[class=panel panel-default mt20]").select("p[id=shot]").text();
            brief = brief.trim();

         }
         if (brief == null || brief.isEmpty()) {
            brief = "大神作品、精彩呈现";
         }
         ret = new BBNovel();
         ret.id = bookId;
         ret.author = author;
         ret.brief = formatBrief(brief);
         ret.title = bookName;
         ret.cover = image;
         ret.category = category;
         ret.latestChapterId = latestChapterId;
         ret.latestChapterName = latestChapterName;
         // If updateTime does not match dateTimeFormat, the parse exception is swallowed and the
         // fixed default string is kept.
         String upDate = "2017-10-10 00:00";
         try {
            Date d = dateTimeFormat.parse(updateTime);
            if (d != null) {
               upDate = updateDateFormat.format(d);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         ret.updateDate = upDate;

         ret.latestChapterName = latestChapterName;
         ret.cover = image;
         // The book is marked finished when the status text contains either of the two completion
         // words.
         ret.isFinished = stats.contains("完本") || stats.contains("完结");
      } catch (UIException e) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
      } catch (Exception e) {
         throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
      }
      try {
         //init words.
         Random rand = new Random(System.currentTimeMillis());
         int r = rand.nextInt(2000);
         ret.words = ret.chapter_count * (3000 + r);
      } catch (Exception e) {
      }
      return ret;
   }

   @Override
   public boolean needCacheDir() {
      return true;
   }

}
