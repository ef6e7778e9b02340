/*
 * Drives the book screens under Robolectric with the books served by Host.sites. One group of
 * tests covers the detail page, opened from a bare link, a shelf book, a reading record or an
 * unknown id, together with its shelf button, similar-book tiles, re-roll and share action. The
 * other group covers WMReadIndexActivity's directory tab (chapter count, volume header, cache
 * state, ordering, refresh, opening the reader) and its bookmark tab. Books are looked up by full
 * id with corpus() and turned into BBNovel by linkTo() or full(). detail() builds a page and waits
 * until it either shows content or closes, and callers tell the two apart.
 */
package com.milevia.ui;

import static com.milevia.ui.SearchJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.milevia.base.model.ReadBookInfo;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.content.ShelfDataSyncService;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.milevia.base.model.BookMarkInfo;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.lhh.fiv.library.FrescoImageView;
import space.sye.z.library.RefreshRecyclerView;
import stubserver.SiteServer;

/** Book jobs: the detail page, shelf toggle, similar books, share, chapter directory, bookmarks. */
public class DetailJobsTest extends AppTestBase {

    @Before
    public void start() {
        // Runs the setup shared with SearchJobsTest before every test.
        SearchJobsTest.started();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The detail page once it shows a book, or once it has closed. */
    private static XWNovelDetailActivity detail(Intent intent) {
        // setup() runs the full start-up. The wait ends when the page shows content or starts
        // closing, or after 10000 ms without failing, so each caller asserts which outcome it
        // expected.
        XWNovelDetailActivity d = Robolectric.buildActivity(XWNovelDetailActivity.class, intent).setup().get();
        Host.idleUntil(() -> d.isFinishing() || d.findViewById(R.id.v_content).getVisibility() == View.VISIBLE, 10000);
        return d;
    }

    private static SiteServer.Book corpus(String fullId) {
        // A linear scan on fullId; an id the corpus lacks fails at once with that id as the
        // message.
        for (SiteServer.Book b : Host.sites.books) if (b.fullId().equals(fullId)) return b;
        throw new AssertionError(fullId);
    }

    /** A book as a link names it: id (and dirId) only, so the page has to fetch the rest. */
    private static BBNovel linkTo(SiteServer.Book b) {
        BBNovel n = new BBNovel();
        n.id = b.fullId();
        n.dirId = b.dirId;
        return n;
    }

    private static BBNovel full(SiteServer.Book b) {
        // Adds title, author, brief, category and the finished flag to the link's id and dirId, so
        // the page has the book's text without a fetch.
        BBNovel n = linkTo(b);
        n.title = b.title;
        n.author = b.author;
        n.brief = b.brief;
        n.category = b.category;
        n.isFinished = b.finished;
        n.cover = "";
        return n;
    }

    private static int statusIcon(Activity d) {
        // The resource id the status drawable was built from, compared with the lianzai and wanben
        // drawable ids.
        return shadowOf(((ImageView) d.findViewById(R.id.iv_book_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailPage_eachSourceThroughFetcherOrTable_fromShelfAndRecord_missingBookToast() throws Exception {
        // Keeps only the first corpus book of each source type; later books of a type already seen
        // are skipped.
        Set<Integer> seen = new HashSet<>();
        for (SiteServer.Book b : Host.sites.books) {
            if (!seen.add(b.srcType)) continue;
            String id = b.fullId();
            XApp.getInstance().getDBHelper().getCacheBookDao().deleteById(id); // not met on another page yet
            XWNovelDetailActivity d = detail(XWNovelDetailActivity.Instance(app, linkTo(b)));
            assertFalse(id, d.isFinishing());
            assertEquals(id, b.title, text(d, R.id.txt_name));
            assertEquals(id, b.author, text(d, R.id.txt_author));
            assertTrue(id, text(d, R.id.txt_brief).contains(b.brief));
            // For example, a finished book of type 19 still gets the lianzai icon, because 19 is
            // not in this list.
            boolean statusRead = java.util.Arrays.asList(3, 4, 5, 7, 9, 16).contains(b.srcType); // the others' pages: unfinished
            assertEquals(id, statusRead && b.finished ? R.drawable.ft_read_book_status_wanben : R.drawable.ft_read_book_status_lianzai, statusIcon(d));
            assertEquals(id, View.VISIBLE, d.findViewById(R.id.txt_update_time).getVisibility());
            if (b.srcType != 18 && b.srcType != 21) { // these two pages give no date (fetch time; a fixed one)
                assertTrue(id, text(d, R.id.txt_update_time).contains(b.updateDate.substring(0, 10)));
            }
            if (b.srcType != 16 && b.srcType != 18) { // these pages name no category text: the default one
                assertEquals(id, "类别：" + b.category, text(d, R.id.txt_other));
            }
            // The cover's Fresco controller carries a caller context whose text is expected to end
            // with the corpus cover.
            Object cover = ((AbstractDraweeController) ((FrescoImageView) d.findViewById(R.id.iv_cover)).getController()).getCallerContext();
            if (b.srcType == 4 || b.srcType == 5) { // from the Bmob table, with its word count
                assertTrue(id, Integer.parseInt(text(d, R.id.txt_words)) > 0);
            } else if (b.srcType != 18) { // 52blwen's page has no cover
                assertTrue(id + " " + cover, cover.toString().endsWith(b.cover));
            }
        }
        // Exactly ten distinct source types must have been opened.
        assertEquals(10, seen.size());

        // a shelf book and a reading record show at once from what they hold
        SiteServer.Book b = corpus("19__/book/1902/");
        // Put on the shelf before the page opens, so the button starts with the remove label.
        XWorkFavBook fav = XWorkFavBook.createFromFullBook(full(b));
        ShelfDataSyncService.addFavBooks(fav);
        XWNovelDetailActivity d = detail(XWNovelDetailActivity.Instance(app, fav));
        assertEquals(b.title, text(d, R.id.txt_name));
        assertEquals("移出书架", text(d, R.id.btn_add_fav));
        // The record carries its own name, author, brief and category; the page shows them, and
        // because the book is not on the shelf the button offers to add it.
        XNovelReadRecord record = new XNovelReadRecord();
        SiteServer.Book r = corpus("7__/book/702/");
        record.bookId = r.fullId();
        record.name = r.title;
        record.author = r.author;
        record.brief = r.brief;
        record.category = r.category;
        record.cover = "";
        d = detail(XWNovelDetailActivity.Instance(app, record));
        assertEquals(r.author, text(d, R.id.txt_author));
        assertEquals("类别：" + r.category, text(d, R.id.txt_other));
        assertEquals("加入书架", text(d, R.id.btn_add_fav));

        // a book its site no longer has, nor its table: the error toast, and the page closes
        BBNovel gone = new BBNovel();
        // No corpus book has this id, so detail() returns a page that is finishing, and the error
        // toast is read afterwards.
        gone.id = "9__txt/999";
        d = detail(XWNovelDetailActivity.Instance(app, gone));
        assertTrue(d.isFinishing());
        assertEquals("获取书籍信息失败", toast());
    }

    @Test
    public void shelfToggle_similarBooksReroll_share_fromDetail() throws Exception {
        SiteServer.Book b = corpus("4__/info/101.html");
        XWNovelDetailActivity d = detail(XWNovelDetailActivity.Instance(app, full(b)));
        // The shelf is checked with contains, so this object built from the same fields must equal
        // the one the page adds.
        XWorkFavBook asFav = XWorkFavBook.createFromFullBook(full(b));

        // add to and remove from the shelf
        TextView fav = d.findViewById(R.id.btn_add_fav);
        assertEquals("加入书架", fav.getText().toString());
        fav.performClick();
        assertEquals("《山城旧事》已加入书架", toast());
        assertEquals("移出书架", fav.getText().toString());
        // The label and the toast change at once, while the shelf update is waited for, up to 5000
        // ms.
        assertTrue(Host.idleUntil(() -> ShelfDataSyncService.getFavBooks().contains(asFav), 5000));
        fav.performClick();
        assertEquals("《山城旧事》已移出书架", toast());
        assertEquals("加入书架", fav.getText().toString());
        assertTrue(Host.idleUntil(() -> !ShelfDataSyncService.getFavBooks().contains(asFav), 5000));

        // similar books: three tiles of the same category (but not the book itself) or the recommended list, each cached
        Set<String> candidates = new HashSet<>(SearchJobsTest.stored("BBNovel", b.category, "category"));
        candidates.remove(b.title);
        for (BBNovel n : XApp.getInstance().getRecommendBooksList()) candidates.add(n.title);
        int[] tiles = {R.id.v_book1, R.id.v_book2, R.id.v_book3};
        int[] names = {R.id.txt_name1, R.id.txt_name2, R.id.txt_name3};
        ImageView refresh = d.findViewById(R.id.iv_refresh);
        // Round 0 checks the first picks, then re-rolls; round 1 checks the new picks once the
        // spin has stopped.
        for (int round = 0; round < 2; round++) {
            // The refresh icon's animation is cleared once the picks are in, so no tile is read
            // while it spins.
            assertTrue(Host.idleUntil(() -> refresh.getAnimation() == null, 5000));
            Set<String> shown = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                assertEquals(View.VISIBLE, d.findViewById(tiles[i]).getVisibility());
                BBNovel tile = (BBNovel) d.findViewById(tiles[i]).getTag();
                assertEquals(tile.title, text(d, names[i]));
                assertTrue(tile.title, candidates.contains(tile.title));
                assertNotNull(XApp.getInstance().getDBHelper().getCacheBook(tile.id));
                shown.add(tile.id);
            }
            // The three tiles show three different books.
            assertEquals(3, shown.size());
            if (round == 0) { // re-roll: the icon spins until the new picks are in
                d.findViewById(R.id.txt_refresh).performClick();
                assertNotNull(refresh.getAnimation());
            }
        }
        View tile = d.findViewById(R.id.v_book2);
        tile.performClick();
        // Opening a tile starts another detail page, with the tile's book id in the book_id extra.
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(((BBNovel) tile.getTag()).id, open.getStringExtra("book_id"));

        // share: the toolbar's share action carries the title and the tip
        Toolbar toolbar = d.findViewById(R.id.toolbar);
        assertNotNull(MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.ab_share)));
        // Reads back the share intent through the support library's ActivityChooserModel for the
        // default share history file; its get and getIntent methods are reached by reflection.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Object chooser = get.invoke(null, d, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method intent = model.getMethod("getIntent");
        intent.setAccessible(true);
        Intent share = (Intent) intent.invoke(chooser);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("读《山城旧事》，快来一起看吧！", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailPage_bookGoneFromItsTable_fromSite_loadingDismissed() throws Exception {
        // a type 4 book its Bmob table no longer holds: the page reads it from the site, and the loading dialog goes
        Files.write(new File(app.getFilesDir(), "bmob/XBBook.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        SiteServer.Book b = corpus("4__/info/102.html");
        XWNovelDetailActivity d = detail(XWNovelDetailActivity.Instance(app, linkTo(b)));
        assertEquals(b.title, text(d, R.id.txt_name));
        // A fixed 200 ms wait lets the loading dialog be dismissed before it is checked.
        Host.idleUntil(() -> false, 200);
        assertFalse(d.isShowingLoading());
    }

    @Test
    public void similarBooks_tooFewCandidates_pageStaysUp() {
        // the app-wide list not loaded (no splash yet) and one other book of 都市言情: fewer than three to pick
        XApp.getInstance().getRecommendBooksList().clear();
        SiteServer.Book b = corpus("19__/book/1901/");
        XWNovelDetailActivity d = detail(XWNovelDetailActivity.Instance(app, full(b)));
        Host.idleUntil(() -> false, 300);
        assertFalse(d.isFinishing());
        assertEquals(b.title, text(d, R.id.txt_name));
        assertEquals(View.GONE, d.findViewById(R.id.v_book1).getVisibility());
    }

    private static <T extends Fragment> T page(WMReadIndexActivity a, Class<T> cls) {
        // Returns the first fragment of the wanted class that the manager holds, or fails with
        // that class's simple name.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError(cls.getSimpleName());
    }

    /** The rows shown: "[volume]" for a header, else "title|state". */
    private static List<String> chapterRows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only rows that are currently attached are read. Rows without a volume title view are
        // skipped, so a list of one header and three chapters reads like "[正文]", then "title|未下载"
        // and so on.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView vol = row.findViewById(R.id.txt_volume_title);
            if (vol == null) continue;
            out.add(vol.getVisibility() == View.VISIBLE ? "[" + vol.getText() + "]"
                    : ((TextView) row.findViewById(R.id.txt_chapter_title)).getText() + "|" + ((TextView) row.findViewById(R.id.txt_state)).getText());
        }
        return out;
    }

    @Test
    public void chapterDirectory_countVolumesCachedOrderRefresh_opensReader_andBookmarkTab() throws Exception {
        SiteServer.Book b = corpus("3__/book/301/");
        BBNovel book = full(b);
        // the second chapter has been read before: it is in the cache
        BaseBook base = BaseBook.createBaseBook(book);
        // The directory is fetched and saved synchronously. dir.get(0) is the volume entry and
        // dir.get(i) matches b.chapters.get(i - 1), so the content fetched for dir.get(2) marks
        // the second chapter's row as cached.
        List<Chapter> dir = BookContentFetcherCollection.getContentFetcher(base).getDirectoryFromNetAndSaveSync(base);
        BookContentFetcherCollection.getChapterContentFromNetSync(base, dir.get(2).id);

        XWNovelDetailActivity d = detail(XWNovelDetailActivity.Instance(app, book));
        d.findViewById(R.id.txt_dir).performClick();
        Intent it = shadowOf(d).getNextStartedActivity();
        // Robolectric only records the started intent, so the index screen is built from it here.
        WMReadIndexActivity index = Robolectric.buildActivity(WMReadIndexActivity.class, it).setup().get();
        BookCategoryPageContentFragment chapters = page(index, BookCategoryPageContentFragment.class);
        RecyclerView list = ((RefreshRecyclerView) chapters.getView().findViewById(R.id.recyclerView)).real();
        // Four rows: one volume header and three chapters, while the count text names only the
        // chapters.
        Host.idleUntil(() -> list.getChildCount() == 4, 10000);
        assertEquals("共3章", ((TextView) chapters.getView().findViewById(R.id.txt_info)).getText().toString());
        List<String> expected = new ArrayList<>();
        expected.add("[正文]");
        for (int i = 0; i < 3; i++) expected.add(b.chapters.get(i).title + "|" + (i == 1 ? "已缓存" : "未下载"));
        assertEquals(expected, chapterRows(list));

        // tapping the directory tab again switches the order; back from 书签 it is descending
        TabLayout tabs = index.findViewById(R.id.sliding_tabs);
        TextView order = tabs.getTabAt(0).getCustomView().findViewById(R.id.txt_title);
        // Reversing the whole list also moves the header to the end.
        List<String> reversed = new ArrayList<>(expected);
        java.util.Collections.reverse(reversed);
        // Selecting the tab that is already selected flips the order: descending after the first
        // tap, ascending after the second.
        tabs.getTabAt(0).select();
        Host.idleUntil(() -> false, 200);
        assertEquals("目录(倒序)", order.getText().toString());
        assertEquals(reversed, chapterRows(list));
        tabs.getTabAt(0).select();
        Host.idleUntil(() -> false, 200);
        assertEquals("目录(正序)", order.getText().toString());
        assertEquals(expected, chapterRows(list));
        // Starting from ascending, a trip to the bookmark tab and back leaves the order
        // descending.
        for (int tab : new int[]{1, 0}) {
            tabs.getTabAt(tab).select();
            Host.idleUntil(() -> false, 200);
        }
        assertEquals("目录(倒序)", order.getText().toString());
        assertEquals(reversed, chapterRows(list));

        // pull to refresh: the book's directory cache is dropped and the directory read from the site again, in the order shown
        java.io.File dirCache = new java.io.File(BookContentFetcherCollection.getCacheDirPath(base));
        // The cache's time is set to 0 before the refresh, so a later time shows the directory was
        // written again.
        assertTrue(dirCache.setLastModified(0));
        ((RefreshRecyclerView) chapters.getView().findViewById(R.id.recyclerView)).autoRefresh();
        assertTrue(Host.idleUntil(() -> "刷新成功！".equals(toast()), 10000));
        assertTrue(dirCache.lastModified() > 0);
        Host.idleUntil(() -> false, 300);
        // The refresh keeps the descending order; the next tap on tab 0 turns it back to
        // ascending.
        assertEquals(reversed, chapterRows(list));
        tabs.getTabAt(0).select();
        Host.idleUntil(() -> false, 200);
        assertEquals("目录(正序)", order.getText().toString());
        assertEquals(expected, chapterRows(list));

        // a chapter opens the reader there, and the directory closes
        list.getChildAt(3).performClick();
        Intent read = shadowOf(index).getNextStartedActivity();
        assertEquals(XWNovelReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(dir.get(3).id, ((ReadBookInfo) read.getSerializableExtra("ft_read_start_key")).chapterId);
        assertTrue(index.isFinishing());

        // bookmark tab: newest first, open one, swipe-delete one
        for (int i = 1; i <= 2; i++) {
            BookMarkInfo m = new BookMarkInfo();
            m.setBookId(book.id);
            m.setChapterId(dir.get(i).id);
            m.setChapterName(b.chapters.get(i - 1).title);
            m.setFirstLine("mark " + i);
            m.setTime(1000L * i);
            XApp.getInstance().getDBHelper().getBookmarkDao().create(m);
        }
        // A new index screen, opened on the bookmark tab.
        WMReadIndexActivity marksScreen = Robolectric.buildActivity(WMReadIndexActivity.class,
                WMReadIndexActivity.Instance(app, book, null)).setup().get();
        ((TabLayout) marksScreen.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        BookMarkPageContentFragment marks = page(marksScreen, BookMarkPageContentFragment.class);
        RecyclerView markList = marks.getView().findViewById(R.id.recyle_view);
        Host.idleUntil(() -> markList.getChildCount() == 2, 10000);
        assertEquals(b.chapters.get(1).title, ((TextView) markList.getChildAt(0).findViewById(R.id.mark_chapter_title)).getText().toString());
        assertEquals("mark 1...", ((TextView) markList.getChildAt(1).findViewById(R.id.mark_content)).getText().toString());

        // Deletes the older mark, leaving one row on screen and one in the table.
        markList.getChildAt(1).findViewById(R.id.delete).performClick();
        assertTrue(Host.idleUntil(() -> markList.getChildCount() == 1, 2000));
        assertEquals(1, XApp.getInstance().getDBHelper().getBookmarkDao().countOf());

        // The remaining row is mark 2, so the reader opens at dir.get(2), and the index screen
        // closes.
        markList.getChildAt(0).findViewById(R.id.main).performClick();
        ReadBookInfo at = (ReadBookInfo) shadowOf(marksScreen).getNextStartedActivity().getSerializableExtra("ft_read_start_key");
        assertEquals(dir.get(2).id, at.chapterId);
        assertTrue(marksScreen.isFinishing());
    }

    @Test
    public void bookmarkTab_noBookmarks_emptyViewNoSpinner() {
        WMReadIndexActivity index = Robolectric.buildActivity(WMReadIndexActivity.class,
                WMReadIndexActivity.Instance(app, full(corpus("3__/book/301/")), null)).setup().get();
        ((TabLayout) index.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        View marks = page(index, BookMarkPageContentFragment.class).getView();
        assertTrue(Host.idleUntil(() -> marks.findViewById(R.id.recyle_view).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, marks.findViewById(R.id.empty_view).getVisibility());
        // With no bookmarks the list ends up visible with its empty view shown and the spinner
        // gone.
        assertEquals(View.GONE, marks.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void chapterDirectory_afterRecreate_tabTapStillTogglesOrder_pagesKeepTheirBook() throws Exception {
        BBNovel book = full(corpus("3__/book/301/"));
        // A single bookmark on chapter "1", so the bookmark page must show one row after the
        // recreate.
        BookMarkInfo m = new BookMarkInfo();
        m.setBookId(book.id);
        m.setChapterId("1");
        m.setFirstLine("mark");
        XApp.getInstance().getDBHelper().getBookmarkDao().create(m);
        ActivityController<WMReadIndexActivity> c = Robolectric.buildActivity(WMReadIndexActivity.class,
                WMReadIndexActivity.Instance(app, book, null)).setup();
        c.recreate(); // rotation: the pager's pages come back from saved state
        RecyclerView chapters = ((RefreshRecyclerView) page(c.get(), BookCategoryPageContentFragment.class).getView().findViewById(R.id.recyclerView)).real();
        RecyclerView marks = page(c.get(), BookMarkPageContentFragment.class).getView().findViewById(R.id.recyle_view);
        // Both pages still load this book after the recreate: four directory rows and one
        // bookmark.
        assertTrue(Host.idleUntil(() -> chapters.getChildCount() == 4 && marks.getChildCount() == 1, 10000));
        TabLayout tabs = c.get().findViewById(R.id.sliding_tabs);
        // Tab 0 is selected already, so this tap flips the order to descending even on the
        // recreated screen.
        tabs.getTabAt(0).select();
        Host.idleUntil(() -> false, 200);
        assertEquals("目录(倒序)", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.txt_title)).getText().toString());
    }
}
