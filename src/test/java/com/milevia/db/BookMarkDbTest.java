/*
 * Stores bookmark rows through XWorksDBHelper's bookmark Dao and reads them back with
 * field-equality queries, one book or one chapter at a time. Under Robolectric, each test first
 * clears the helper's static mHelper so that getHelper builds a new one. The upgrade test uses the
 * same reset to reopen a database whose version was set back to 4, and the shelf row must survive
 * that upgrade.
 */
package com.milevia.db;

import android.app.Application;

import com.api.bb.XWorkFavBook;
import com.j256.ormlite.dao.Dao;
import com.milevia.base.model.BookMarkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Bookmark rows through XWorksDBHelper, queried the way the reader and the bookmark list do, and
 * the shelf through a database upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookMarkDbTest {
    /**
     * Bookmark Dao taken from a new helper before each test.
     */
    private Dao<BookMarkInfo, Long> dao;

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton; each test gets one on its own fresh app.
        dao = freshHelper().getBookmarkDao();
    }

    /**
     * Clears the private static mHelper by reflection so that getHelper cannot hand back an older
     * instance. Called after close(), it also makes the helper open the database file again.
     */
    private static XWorksDBHelper freshHelper() throws Exception {
        Field f = XWorksDBHelper.class.getDeclaredField("mHelper");
        f.setAccessible(true);
        f.set(null, null);
        return XWorksDBHelper.getHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills every column, so reading the row back checks each one. Example: offset 10 gives first
     * line "开头10" and time 1010.
     */
    private BookMarkInfo mark(String bookId, String chapterId, int offset) {
        BookMarkInfo m = new BookMarkInfo();
        m.setBookId(bookId);
        m.setChapterId(chapterId);
        m.setOffset(offset);
        m.dirId = "d1";
        m.setChapterName("第" + chapterId + "章");
        m.setChapter_count(30);
        m.setFirstLine("开头" + offset);
        m.setTime(1000L + offset);
        return m;
    }

    /**
     * Keys are column names, and queryForFieldValues needs all of them to match. A null chapterId
     * queries the whole book.
     */
    private List<BookMarkInfo> query(String bookId, String chapterId) throws Exception {
        Map<String, Object> where = new HashMap<>();
        where.put("bookId", bookId);
        if (chapterId != null) {
            where.put("chapterId", chapterId);
        }
        return dao.queryForFieldValues(where);
    }

    @Test
    public void addListAndDelete() throws Exception {
        dao.create(mark("b1", "c1", 10));
        dao.create(mark("b1", "c1", 500));
        dao.create(mark("b1", "c2", 20));
        dao.create(mark("b2", "c1", 30));

        // Book b1 has three marks (two in c1, one in c2); the mark in b2 is left out.
        assertEquals(3, query("b1", null).size());
        List<BookMarkInfo> inChapter = query("b1", "c1");
        assertEquals(2, inChapter.size());
        // The query promises no order, so the mark with offset 10 is picked by its offset.
        BookMarkInfo first = inChapter.get(0).getOffset() == 10 ? inChapter.get(0) : inChapter.get(1);
        assertEquals("c1", first.getChapterId());
        assertEquals("第c1章", first.getChapterName());
        assertEquals("d1", first.dirId);
        assertEquals(30, first.getChapter_count());
        assertEquals("开头10", first.getFirstLine());
        assertEquals(1010L, first.getTime());

        // BookView removes the marks on the page as a list; the list screen removes one.
        dao.delete(inChapter);
        assertTrue(query("b1", "c1").isEmpty());
        dao.delete(query("b1", "c2").get(0));
        assertTrue(query("b1", null).isEmpty());
        // Deletes by bookId never touched the other book's mark.
        assertEquals(1, query("b2", null).size());
    }

    @Test
    public void upgradeFromVersion4KeepsTheShelfBooksLastReadChapter() throws Exception {
        // Returns the helper set up in setUp, since getHelper keeps one instance until mHelper is
        // cleared.
        XWorksDBHelper helper = XWorksDBHelper.getHelper(RuntimeEnvironment.getApplication());
        XWorkFavBook fav = new XWorkFavBook();
        fav.setBookId("3__/book/301/");
        fav.setLastReadChapterId("7").setLastReadChapterName("第七章");
        helper.createOrUpdateFavReadBook(fav);
        // Marks the stored schema as version 4. When the file is opened again, the helper then
        // upgrades from 4 to its current version.
        helper.getWritableDatabase().setVersion(4);
        helper.close();

        // A new helper reopens the file, which runs the upgrade before the shelf row is read.
        XWorkFavBook upgraded = freshHelper().getFavBookByBookId("3__/book/301/");
        assertEquals("7", upgraded.getLastReadChapterId());
        assertEquals("第七章", upgraded.getLastReadChapterName());
    }
}
