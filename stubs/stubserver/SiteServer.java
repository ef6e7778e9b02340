// Stands in for the ten novel sites the content fetchers (com.api.content.*) read: one HTTP server
// on 127.0.0.1 at a free port, one path prefix per source type, serving each site's book page,
// chapter list and chapter pages in the markup, URL patterns and charset its fetcher reads,
// rendered from the corpus in stubs/data/sites/books.json (system property sites.corpus).
package stubserver;

import com.api.bb.BookModelParser;
import com.api.content.ParserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;

/**
 * Renders each corpus book into fixed pages once, at construction, and serves them from memory, so
 * unlike a live site a page changes only when addChapter re-renders its book. A request path is
 * matched exactly after runs of slashes collapse to one. A miss gives 404 with "not found", except
 * that any unregistered path containing /cover/ gets the same small PNG, whatever book it names.
 * The hooks hold, release and addChapter have no counterpart on the sites themselves.
 */
public class SiteServer {

    /** One book of the corpus. id is the part of the app's book id after "<srcType>__". */
    public static class Book {
        public int srcType;
        public String id, title, author, category, brief, updateDate, cover, dirId;
        public boolean finished;
        public List<String> tags = new ArrayList<>();
        public List<Chapter> chapters = new ArrayList<>();

        public String fullId() {
            return srcType + "__" + id;
        }
    }

    public static class Chapter {
        public String title, text;
    }

    /** Source type, path prefix and page charset of each site. */
    private static final Object[][] SITES = {
            {4, "/bxg", "GBK"}, {5, "/ff", "GBK"}, {9, "/jj", "GBK"}, {3, "/d1d", "UTF-8"},
            {21, "/d1dla", "UTF-8"}, {7, "/ewx", "UTF-8"}, {19, "/qs", "GBK"},
            {17, "/ysw", "UTF-8"}, {18, "/blwk", "GBK"}, {16, "/bln", "GBK"}};
    /** Served for every .../cover/... path: a small grey PNG. */
    private static final byte[] COVER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAMAAAAECAIAAADETxJQAAAAEUlEQVR4nGM4s3sVBDHgZQEAD84aTW81ToYAAAAASUVORK5CYII=");

    public final List<Book> books;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "site-server");
        t.setDaemon(true);
        return t;
    });
    /** Request path (prefix included) to page bytes; contentTypes holds the matching header. */
    private final Map<String, byte[]> pages = new HashMap<>();
    private final Map<String, String> contentTypes = new HashMap<>();

    public static SiteServer start() throws IOException {
        return new SiteServer(new File(System.getProperty("sites.corpus", "stubs/data/sites/books.json")));
    }

    private SiteServer(File corpus) throws IOException {
        books = new Gson().fromJson(new String(Files.readAllBytes(corpus.toPath()), StandardCharsets.UTF_8),
                new TypeToken<List<Book>>() {}.getType());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Book b : books) {
            render(b);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** For tests: a request for path (prefix included) waits, at most 10 s, until release(). */
    public void hold(String path) {
        synchronized (pages) {
            heldPath = path;
        }
    }

    public void release() {
        synchronized (pages) {
            heldPath = null;
            pages.notifyAll();
        }
    }

    private String heldPath;

    /** For tests: the site of corpus book fullId gains a last chapter, and its update time becomes now. */
    public void addChapter(String fullId, String title, String text) {
        for (Book b : books) {
            if (b.fullId().equals(fullId)) {
                Chapter c = new Chapter();
                c.title = title;
                c.text = text;
                synchronized (pages) {
                    b.chapters.add(c);
                    b.updateDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new java.util.Date());
                    render(b);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no corpus book " + fullId);
    }

    /**
     * The site root of a source type, without a trailing slash (as in ParserModel.newDefault): the
     * fetchers join it with book and chapter paths.
     */
    public String baseUrl(int srcType) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + site(srcType)[1];
    }

    /**
     * The app's built-in parsers (ParserModel.newDefault) with every baseUrl pointing here. A test
     * hands it to XApp.getInstance().setParserModel(..) or AppSettings.getInstance().saveParserModel(..)
     * (prefs app_parser_model_v1, read at XApp start).
     */
    public ParserModel parserModel() {
        ParserModel model = ParserModel.newDefault();
        for (BookModelParser p : model.parserMap.values()) {
            p.baseUrl = baseUrl(p.srcType);
        }
        return model;
    }

    /** The same parsers as the "data" rows of /getParser: srcType, baseUrl, divkey, replacekeys, online. */
    public String parsersJson() {
        Gson gson = new Gson();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (BookModelParser p : parserModel().parserMap.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("srcType", p.srcType);
            row.put("baseUrl", p.baseUrl);
            row.put("divkey", p.divkey);
            row.put("replacekeys", gson.toJson(p.replaceKey));
            row.put("online", p.online);
            rows.add(row);
        }
        return gson.toJson(rows);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        synchronized (pages) {
            long end = System.currentTimeMillis() + 10000;
            // A held path only delays the reply. After release(), 10 seconds or an interrupt, the
            // page is still served as usual.
            while (path.equals(heldPath) && System.currentTimeMillis() < end) {
                try {
                    pages.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        byte[] body = pages.get(path);
        String type = contentTypes.get(path);
        if (body == null && path.contains("/cover/")) {
            body = COVER;
            type = "image/png";
        }
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Object[] site(int srcType) {
        for (Object[] s : SITES) {
            if ((int) s[0] == srcType) return s;
        }
        throw new IllegalArgumentException("no site for source type " + srcType);
    }

    /** Registers the pages of one book, shaped as its source's fetcher reads them. */
    private void render(Book b) {
        final int n = b.chapters.size();
        final String key = b.id.replaceAll("\\D", "");
        final String path = b.id.startsWith("/") ? b.id : "/" + b.id;
        final String root = baseUrl(b.srcType);
        final String cover = root + b.cover;
        final String day = b.updateDate.substring(0, 10);
        final String status = b.finished ? "完本" : "连载中";
        final String last = b.chapters.get(n - 1).title;
        int chars = 0;
        for (Chapter c : b.chapters) chars += c.text.length();
        // The size is not measured but estimated at three bytes per character, whatever the page
        // charset. For example, 2,000 characters give "6.0KB".
        final String size = String.format(Locale.US, "%.1fKB", chars * 3 / 1000f);
        switch (b.srcType) {
            case 4:
            case 5: {
                // Chapter pages are "<dir><n>.html"; the fetcher takes dir from the first catalog link.
                String dir = (b.srcType == 4 ? "/book" : "/book/") + key + "-";
                put(b, path, "", "<div class=\"info-left\"><div class=\"cover\"><img src=\"" + b.cover + "\" alt=\"" + b.title + "\"></div></div>"
                        + "<div class=\"info-right\"><div class=\"desc\"><div class=\"descInfo\">" + b.brief + "</div><div class=\"descTip\">"
                        + "<span>分类：" + b.category + "</span><span>大小：" + size + "</span><span>作者：" + b.author + "</span><span>时间：" + day + "</span></div></div></div>"
                        + "<div class=\"catalog\"><ul class=\"clearfix\">" + links(b, i -> dir + i + ".html", "<li>", "</li>") + "</ul></div>");
                String div = b.srcType == 4 ? "<div id=\"mycontent\">" : "<div class=\"content\">";
                chapters(b, i -> dir + i + ".html", "", i -> "<h1>" + title(b, i) + "</h1>" + div + paras(b, i) + "</div>");
                break;
            }
            case 9: {
                String read = "/read/" + key + "-";
                // The download count shown here is the book's character count, not a real figure.
                put(b, path + ".htm", "", "<div class=\"container\"><div class=\"downInfoRowL\"><span class=\"img\"><img src=\"" + cover + "\" alt=\"《" + b.title + "》\"></span><ul>"
                        + "<li class=\"zuozhe\">作者：<a href=\"/author/" + key + ".htm\">" + b.author + "</a></li><li>书籍分类：" + b.category + "</li>"
                        + "<li>书籍大小：" + size + "</li><li>书籍语言：简体中文</li><li>授权方式：免费</li><li>连载状态：" + (b.finished ? "已完结" : "连载中") + "</li>"
                        + "<li>下载次数：" + chars + "</li><li>最后更新：" + day + "</li></ul></div>"
                        + "<div id=\"mainSoftIntro\">" + b.brief + "</div><ul><li class=\"yuedu\"><a href=\"" + read + "1.html\">在线阅读</a></li></ul></div>");
                chapters(b, i -> read + i + ".html", "", i -> "<div class=\"container\"><h1>" + title(b, i) + "</h1><div id=\"view_content_txt\">" + paras(b, i)
                        + "</div><div class=\"view_page\">第<b>" + i + "</b>页 共<b>" + n + "</b>页</div></div>");
                break;
            }
            case 3:
            case 7: {
                // Book page, mulu.htm with the chapter list, and chapter pages under the book path.
                boolean d1d = b.srcType == 3;
                IntFunction<String> href = d1d ? i -> path + i + ".htm" : i -> i + ".htm";
                String info = li4(d1d ? "作者：" + b.author : "类别：" + b.category) + li4((d1d ? "写作进度：" : "状态：") + status) + li4("更新时间：" + b.updateDate);
                if (d1d) {
                    put(b, path, og("description", b.brief) + og("image", cover) + og("novel:book_name", b.title) + og("novel:author", b.author)
                                    + og("novel:category", b.category) + og("novel:latest_chapter_name", last) + og("novel:latest_chapter_url", root + href.apply(n)),
                            "<div class=\"col-xs-8\"><h1>" + b.title + "</h1><ul>" + info + "</ul></div><a href=\"" + path + "mulu.htm\">章节目录</a>");
                } else {
                    put(b, path, "", "<ol class=\"breadcrumb\"><li><a href=\"/\">首页</a></li><li><a href=\"/sort/\">" + b.category + "</a></li><li class=\"active\">" + b.title + "</li></ol>"
                            + "<img class=\"img-thumbnail\" src=\"" + cover + "\"><h1>" + b.title + "<small>作者：" + b.author + "</small></h1><ul>" + info
                            + li12("目录：<a href=\"mulu.htm\">查看全部章节</a>") + li12("最新章节：<a href=\"" + n + ".htm\">" + last + "</a>") + "</ul>"
                            + "<div class=\"panel panel-default mt20\"><p id=\"all\">" + b.brief + "[收起]</p></div>");
                }
                put(b, path + "mulu.htm", "", "<ul id=\"chapters-list\"><li class=\"volumn\">正文</li>" + links(b, href, "<li>", "</li>") + "</ul>");
                String script = d1d ? "<script type=\"text/javascript\">try {applySetting();} catch(ex){}</script>"
                        : "<script language=\"javascript\">setFontSize();</script>";
                chapters(b, i -> path + i + ".htm", "", i -> "<h1>" + title(b, i) + "</h1><div id=\"" + (d1d ? "txtContent" : "cContent") + "\">" + paras(b, i) + script + "</div>");
                break;
            }
            case 21: {
                // The book page carries the chapter list too.
                put(b, path, og("image", cover), "<div class=\"text t_c\"><a href=\"" + path + "\">" + b.title + "</a></div>"
                        + "<div class=\"f_l t_c w2\">作者：<a href=\"/author/\">" + b.author + "</a></div><div class=\"f_l t_r w3\">类别：<font>" + b.category + "</font></div>"
                        + "<div class=\"f_l t_l w4\">最新章节：<a href=\"" + path + n + ".html\" title=\"" + last + "\">" + last + "</a>（" + status + "）</div>"
                        + "<div class=\"desc\">简介：" + b.brief + "</div><div class=\"chapters\">" + links(b, i -> path + i + ".html", "<div class=\"chapter\">", "</div>") + "</div>");
                chapters(b, i -> path + i + ".html", "", i -> "<h1>" + title(b, i) + "</h1><div id=\"content\">"
                        + "<div style=\"color:#ff6600;font-size:16px;text-align:center\">本站启用新域名，请收藏。</div>" + paras(b, i) + "</div>");
                break;
            }
            case 19: {
                put(b, path, "", "<div class=\"nowplace\">当前位置：<a href=\"/\">首页</a> &gt; <a href=\"/sort/\">" + b.category + "</a> &gt; " + b.title
                        + " <span id=\"view_new\">小说更新时间:" + b.updateDate + ":00</span></div>"
                        + "<div class=\"xiaoshuo\"><div class=\"book_cover\"><img src=\"" + cover + "\" alt=\"" + b.title + "\"></div><div class=\"title\"><h1>" + b.title + "</h1>"
                        + "<span class=\"author\">文/" + b.author + "</span></div><div class=\"intro\"><p>内容简介：</p><p>" + b.brief + "</p></div></div>"
                        + "<div class=\"book_con_list\"><ul><li><a href=\"" + n + ".html\">" + last + "</a></li></ul></div>"
                        + "<div class=\"book_con_list\"><ul>" + links(b, i -> i + ".html", "<li>", "</li>") + "</ul></div>");
                chapters(b, i -> path + i + ".html", "", i -> "<h1>" + title(b, i) + "</h1><div id=\"content\">" + paras(b, i) + "</div>");
                break;
            }
            case 17: {
                String dir = "/read/" + b.id + "/";
                put(b, dir, og("image", cover), "<div class=\"nav\"><a href=\"/\">首页</a> &gt; <a class=\"typename\" href=\"/sort/\">" + b.category + "</a></div>"
                        + "<div id=\"bookdetail\"><div class=\"infotitle\"><h1>" + b.title + "</h1><span>作者：<a href=\"/author/\">" + b.author + "</a></span></div>"
                        + "<p>更新时间：<time>" + b.updateDate + "</time></p><div id=\"aboutbook\">" + b.brief + "</div></div>"
                        + "<div class=\"zjbox\"><dl>" + links(b, i -> dir + i + "/", "<dd class=\"chapter_list\">", "</dd>") + "</dl></div>");
                chapters(b, i -> dir + i + "/", "", i -> "<h1>" + title(b, i) + "</h1><div id=\"_chapter\"><!--go-->" + paras(b, i) + "<!--over--></div>");
                break;
            }
            case 18: {
                // One chapter per page of the paged book: page 1 is the book URL, page n is "_n.html".
                IntFunction<String> page = i -> i == 1 ? path : path.replace(".html", "_" + i + ".html");
                StringBuilder tags = new StringBuilder();
                for (String t : b.tags) tags.append("<a href=\"/tags/\">").append(t).append("</a>");
                chapters(b, page, "<meta name=\"description\" content=\"" + b.brief + "\">", i -> {
                    StringBuilder pager = new StringBuilder("<div class=\"pages\"><ul>");
                    for (int j = 1; j <= n; j++) pager.append("<li><a href=\"").append(page.apply(j)).append("\">").append(j).append("</a></li>");
                    if (i < n) pager.append("<li><a href=\"").append(page.apply(i + 1)).append("\">下一页</a></li>");
                    return "<ul class=\"nav\"><li>当前位置：<a href=\"/\">首页</a> &gt; <a href=\"/sort/\">" + b.category + "</a> &gt; " + b.title + "</li></ul>"
                            + "<h2>" + b.title + "<span>作者：" + b.author + "</span></h2><div id=\"showpagetags\">" + tags + "</div>"
                            + "<div id=\"arctext\">" + paras(b, i) + "<div class=\"ggk2\"></div></div>" + pager + "</ul></div>";
                });
                break;
            }
            case 16: {
                // The book page is also the directory; the fetcher gets dirId from the Bmob row.
                String dir = "/" + b.dirId + "/" + b.id + "/";
                put(b, dir, "", "<div class=\"mulus\"><div class=\"ycimg\"><img src=\"" + b.cover + "\"></div><h1>" + b.title + "</h1>"
                        + "<div class=\"art_info\">作者：<span>" + b.author + "</span> 字数：<span>" + chars + "</span></div>"
                        + "<div class=\"art_info\">状态：<span>" + (b.finished ? "已完结" : "连载中") + "</span> 更新：<span>" + day + "</span></div>"
                        + "<div class=\"art_intro\">作品简介：" + b.brief + "</div></div>"
                        + "<table><tr>" + links(b, i -> i + ".html", "<td class=\"ccss\">", "</td>") + "</tr></table>");
                chapters(b, i -> dir + i + ".html", "", i -> "<h1>" + title(b, i) + "</h1><div id=\"content\">" + paras(b, i) + "</div>");
                break;
            }
            default:
                throw new IllegalArgumentException("no site for source type " + b.srcType);
        }
    }

    private void put(Book b, String path, String head, String body) {
        String cs = ((String) site(b.srcType)[2]).toLowerCase(Locale.US);
        String html = "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + cs + "\">"
                + "<title>" + b.title + "</title>" + head + "</head>\n<body>\n" + body + "\n</body></html>\n";
        String key = site(b.srcType)[1] + path;
        pages.put(key, html.getBytes(Charset.forName(cs)));
        contentTypes.put(key, "text/html; charset=" + cs);
    }

    private void chapters(Book b, IntFunction<String> path, String head, IntFunction<String> body) {
        for (int i = 1; i <= b.chapters.size(); i++) put(b, path.apply(i), head, body.apply(i));
    }

    private static String links(Book b, IntFunction<String> href, String open, String close) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= b.chapters.size(); i++) {
            s.append(open).append("<a href=\"").append(href.apply(i)).append("\">").append(title(b, i)).append("</a>").append(close);
        }
        return s.toString();
    }

    private static String title(Book b, int i) {
        return b.chapters.get(i - 1).title;
    }

    private static String paras(Book b, int i) {
        return "<p>" + b.chapters.get(i - 1).text.replace("\n", "</p>\n<p>") + "</p>";
    }

    private static String og(String property, String content) {
        return "<meta property=\"og:" + property + "\" content=\"" + content + "\">";
    }

    private static String li4(String text) {
        return "<li class=\"col-xs-4 list-group-item no-border\">" + text + "</li>";
    }

    private static String li12(String text) {
        return "<li class=\"col-xs-12 list-group-item no-border\">" + text + "</li>";
    }
}
