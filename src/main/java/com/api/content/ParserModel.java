/*
 * Holds the table of per-source content parsers, keyed by an integer source type, and builds the
 * built-in default table. Each entry pairs a site base address with a CSS attribute selector for
 * the chapter body and a list of literal strings to filter out. ShelfSyncWorkThread replaces the
 * whole table with rules fetched from the server, by building a new ParserModel and filling its
 * map.
 */
package com.api.content;

import com.api.bb.BookModelParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParserModel {

    /**
     * Public and filled directly, both by newDefault and by the rule sync in ShelfSyncWorkThread,
     * which keys each entry by the parser's own srcType.
     */
    public Map<Integer, BookModelParser> parserMap = new HashMap<Integer, BookModelParser>();

    /**
     * Builds ten fixed entries, and each map key equals the first constructor argument of its
     * parser. Every parser gets its own filter list, so changing one list leaves the others
     * unchanged; only types 3, 7 and 17 have non-empty filters.
     */
    public static ParserModel newDefault() {
        ParserModel parserModel = new ParserModel();
        List<String> filter4 = new ArrayList<String>();
        parserModel.parserMap.put(4, new BookModelParser(4, "http://www.bixiange.org", "div[id=mycontent]", filter4));

        List<String> filter5 = new ArrayList<String>();
        parserModel.parserMap.put(5, new BookModelParser(5, "http://www.fanfanxiaoshuo.org", "div[class=content]", filter5));

        List<String> filter9 = new ArrayList<String>();
        parserModel.parserMap.put(9, new BookModelParser(9, "http://www.jjxsw.com", "div[id=view_content_txt]", filter9));

        List<String> filter3 = new ArrayList<String>();
        // The filter is a complete script tag, stored as literal text including its quotes.
        filter3.add("<script type=\"text/javascript\">try {applySetting();} catch(ex){}</script>");
        parserModel.parserMap.put(3, new BookModelParser(3, "http://du1du.org", "div[id=txtContent]", filter3));

        List<String> filter7 = new ArrayList<String>();
        filter7.add("<script language=\"javascript\">setFontSize();</script>");
        parserModel.parserMap.put(7, new BookModelParser(7, "http://ewenxue.org", "div[id=cContent]", filter7));

        List<String> filter19 = new ArrayList<String>();
        parserModel.parserMap.put(19, new BookModelParser(19, "http://www.qiushu.cc", "div[id=content]", filter19));

        List<String> filter21 = new ArrayList<String>();
        parserModel.parserMap.put(21, new BookModelParser(21, "https://www.du1du.la", "div[id=content]", filter21));

        List<String> filter17 = new ArrayList<String>();
        filter17.add("<!--go-->");
        filter17.add("<!--over-->");
        filter17.add("御宅屋https://www.yushuwu.pro");
        filter17.add("<!--over-->");
        // These filters are HTML-escaped text, with entities such as &nbsp; and &quot; kept as
        // written.
        filter17.add("&nbsp;&nbsp;&nbsp;&nbsp;&lt;div style=&quot;width:750px;height:250px;padding:10px;rgin:auto;&quot;&gt;&lt;script type=&quot;text/javascript&quot;&gt;");
        filter17.add("&nbsp;&nbsp;&nbsp;&nbsp;(indo:&quot;0&quot;,pih:&quot;0&quot;,ptp:&quot;0&quot;}");
        filter17.add("&nbsp;&nbsp;&nbsp;&nbsp;&lt;script src=&quot;cpro.baidustatic./cpro/ui/c.js&quot; type=&quot;text/javascript&quot;&gt;");
        filter17.add("&nbsp;");
        parserModel.parserMap.put(17, new BookModelParser(17, "https://www.yushuwu.pro", "div[id=_chapter]", filter17));

        List<String> filter18 = new ArrayList<String>();
        parserModel.parserMap.put(18, new BookModelParser(18, "http://www.52blwen.com", "div[id=arctext]", filter18));

        List<String> filter16 = new ArrayList<String>();
        parserModel.parserMap.put(16, new BookModelParser(16, "http://www.blnovel.com", "div[id=content]", filter16));
        return parserModel;
    }

    /**
     * A plain map lookup that returns null for any type not in the table, for example 1 or 2 with
     * the default table, so callers must handle a missing parser.
     */
    public BookModelParser getParserByType(int src) {
        return parserMap.get(src);
    }

}
