/*
 * Robolectric tests that drive the search screen and the search result list against the app's
 * local JSON tables. Before each test, started() repeats the splash's loading. Each test then
 * builds an activity, clicks or types, and waits with Host.idleUntil until the rows or toasts
 * settle. Expected titles come from stored(), which reads the same table files the app searches,
 * so the assertions follow whatever the seed data holds. The row helpers scroll a position into
 * view first, because a RecyclerView only binds rows that have been laid out.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.ShelfDataSyncService;
import com.milevia.bean.BBTale;
import com.milevia.PathUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.nex3z.flowlayout.FlowLayout;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import space.sye.z.library.RefreshRecyclerView;

/** Search jobs: the search screen, novel results across the search tables, tale results. */
public class SearchJobsTest extends AppTestBase {

    /** What the splash loads before any screen (paths, shelf, recommended books); simplified text. */
    static void started() {
        // The order matters: paths come first, the shelf service is initialised before it loads,
        // and the recommended list is built after; passing false for the translation mode keeps
        // shown titles comparable with the raw stored titles.
        PathUtil.Init();
        ShelfDataSyncService.Init();
        ShelfDataSyncService.Load(true);
        XApp.getInstance().initRecommendBookList();
        AppSettings.getInstance().saveTransLanMode(false);
    }

    static String toast() {
        // Idling the main looper lets any posted toast be shown before it is read; a toast whose
        // view is not a TextView would fail the cast.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Before
    public void start() {
        // Runs before every test, so each screen starts with paths set, the shelf loaded and the
        // recommended list filled.
        started();
    }

    private Intent nextStarted(Activity a) {
        // Each call takes the next started intent off the shadow's queue, so consecutive searches
        // are checked one intent at a time; none queued fails the test.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next;
    }

    @Test
    public void searchScreen_keyHistoryTagsAndMode_openResults() {
        ActivityController<X_SearchActivity> c = Robolectric.buildActivity(X_SearchActivity.class,
                X_SearchActivity.Instance(app)).setup();
        X_SearchActivity s = c.get();
        View history = s.findViewById(R.id.v_search_records);
        // A fresh screen has no history, so the records panel is hidden, and the tag mode is
        // hidden outside tale mode.
        assertEquals(View.GONE, history.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.rb_mode_tag).getVisibility());

        s.findViewById(R.id.iv_search).performClick();
        // An empty query only shows a toast; the null check after it proves nothing was started.
        Host.idleUntil(() -> toast() != null, 2000);
        assertEquals("请输入书名或作者", toast());
        assertTrue(shadowOf(s).getNextStartedActivity() == null);

        EditText input = s.findViewById(R.id.edit_input);
        input.setText("山城");
        s.findViewById(R.id.iv_search).performClick();
        Intent it = nextStarted(s);
        assertEquals(X_SearchResultListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("title", it.getStringExtra("params"));
        assertEquals("山城", it.getStringExtra("searchKey"));
        // The default of true makes this fail if the extra is missing, not just if it is true.
        assertFalse(it.getBooleanExtra("searchTale", true));
        // The history panel appears as soon as one search has been made.
        assertEquals(View.VISIBLE, history.getVisibility());
        // spaces typed inside the query are dropped
        input.setText("山 城");
        s.findViewById(R.id.iv_search).performClick();
        assertEquals("山城", nextStarted(s).getStringExtra("searchKey"));

        ((RadioButton) s.findViewById(R.id.rb_mode_author)).setChecked(true);
        input.setText("江寒");
        // The keyboard's search action searches like the button, here in author mode.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        it = nextStarted(s);
        assertEquals("author", it.getStringExtra("params"));
        assertEquals("江寒", it.getStringExtra("searchKey"));

        FlowLayout chips = s.findViewById(R.id.v_flowlayout);
        // Three searches with two distinct keys give two chips, the latest key first; the repeated
        // key does not add a chip.
        assertEquals(2, chips.getChildCount());
        assertEquals("江寒", ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(1).performClick();
        assertEquals("山城", nextStarted(s).getStringExtra("searchKey"));

        RecyclerView tags = s.findViewById(R.id.recycle_recommend_view);
        // The recommended tags fill asynchronously, so the test waits up to 2000 ms for the first
        // row.
        Host.idleUntil(() -> tags.getChildCount() > 0, 2000);
        TextView tag = (TextView) tags.getChildAt(0);
        String tagText = tag.getText().toString();
        assertEquals(XApp.getInstance().getSearchNovelTagList().get(0), tagText);
        tag.performClick();
        assertEquals(tagText, nextStarted(s).getStringExtra("searchKey"));
        // A tapped tag both starts the search and is copied into the input box.
        assertEquals(tagText, input.getText().toString());

        // history is saved when the screen closes, and shown the next time
        c.pause().stop().destroy();
        // History is written only when the screen is destroyed, so it is checked after destroy.
        assertTrue(AppSettings.getInstance().getSearchKey().contains("山城"));
        c = Robolectric.buildActivity(X_SearchActivity.class, X_SearchActivity.Instance(app)).setup();
        FlowLayout chips2 = c.get().findViewById(R.id.v_flowlayout);
        // Three chips: the two typed keys plus the tapped tag.
        assertEquals(3, chips2.getChildCount());
        c.get().findViewById(R.id.iv_delete_search).performClick();
        assertEquals(View.GONE, c.get().findViewById(R.id.v_search_records).getVisibility());
        // cleared, the history stays cleared the next time
        c.pause().stop().destroy();
        X_SearchActivity again = Robolectric.buildActivity(X_SearchActivity.class, X_SearchActivity.Instance(app)).setup().get();
        // After the delete button, a new screen shows no records, so the clear was persisted.
        assertEquals(View.GONE, again.findViewById(R.id.v_search_records).getVisibility());

        // tale mode: the tag option is there and searches tales by tag
        X_SearchActivity tale = Robolectric.buildActivity(X_SearchActivity.class,
                X_SearchActivity.InstanceForTale(app, "鬼故事")).setup().get();
        // The tale entry point shows the tag option and pre-fills the input with the key it was
        // given.
        assertEquals(View.VISIBLE, tale.findViewById(R.id.rb_mode_tag).getVisibility());
        assertEquals("鬼故事", ((TextView) tale.findViewById(R.id.edit_input)).getText().toString());
        ((RadioButton) tale.findViewById(R.id.rb_mode_tag)).setChecked(true);
        tale.findViewById(R.id.iv_search).performClick();
        it = nextStarted(tale);
        // In tag mode a tale search sends searchTale true with params tagList.
        assertTrue(it.getBooleanExtra("searchTale", false));
        assertEquals("tagList", it.getStringExtra("params"));
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // Scrolling and then idling runs a layout pass; without it, findViewByPosition returns
        // null for rows off screen.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String rowTitle(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txt_name)).getText().toString();
    }

    /** The titles of the rows in [from, to). */
    static Set<String> rowTitles(RecyclerView list, int from, int to) {
        // A set is used because order within a segment is not asserted; equal titles collapse into
        // one entry.
        Set<String> out = new HashSet<>();
        for (int i = from; i < to; i++) out.add(rowTitle(list, i));
        return out;
    }

    /** Titles of a table's rows, in stored order, whose value in one of the fields contains key. */
    static List<String> stored(String table, String key, String... fields) throws Exception {
        // A missing table file counts as an empty array, so a table with no file contributes no
        // titles.
        File f = new File(XApp.getInstance().getFilesDir(), "bmob/" + table + ".json");
        List<String> out = new ArrayList<>();
        JSONArray rows = new JSONArray(f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "[]");
        for (int i = 0; i < rows.length(); i++) {
            for (String field : fields) {
                // The break counts a row once even when several fields contain the key.
                if (rows.getJSONObject(i).optString(field).contains(key)) {
                    out.add(rows.getJSONObject(i).getString("title"));
                    break;
                }
            }
        }
        return out;
    }

    private static X_SearchResultListActivity results(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first load begins
        // here.
        return Robolectric.buildActivity(X_SearchResultListActivity.class, intent).setup().get();
    }

    private static RecyclerView rows(Activity a) {
        // The refresh wrapper holds the real RecyclerView that carries the adapter and rows.
        return ((RefreshRecyclerView) a.findViewById(R.id.recyle_view)).real();
    }

    private static Set<String> recommendedTitles() {
        Set<String> out = new HashSet<>();
        for (BBNovel n : XApp.getInstance().getRecommendBooksList()) out.add(n.title);
        return out;
    }

    @Test
    public void novelResults_acrossSearchTablesPaged_recommendedWhenNoneMatch_rowOpensDetail() throws Exception {
        int recommended = XApp.getInstance().getRecommendBooksList().size();
        // At least three recommended books, so the fallback segment is big enough to tell apart.
        assertTrue(recommended >= 3);
        List<String> tables = XApp.getInstance().getAppConfig().getSearchTables();

        // by author: each search table's matches in the tables' order, then the recommended books
        List<List<String>> perTable = new ArrayList<>();
        int matches = 0;
        for (String t : tables) {
            List<String> m = stored(t, "北", "author");
            // Each table's matches must fit in one page of five, so this first search needs no
            // scrolling.
            assertTrue(m.size() < 5); // one page each
            if (!m.isEmpty()) perTable.add(m);
            matches += m.size();
        }
        // Matches in two or more tables are needed to check that the tables keep their configured
        // order.
        assertTrue(perTable.size() >= 2);
        X_SearchResultListActivity r = results(X_SearchResultListActivity.InstanceForNovel(app, "author", "北"));
        RecyclerView list = rows(r);
        // Worked example: 2 and 3 matches in two tables plus 3 recommended books give 8 rows.
        final int all = matches + recommended;
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == all, 10000));
        int at = 0;
        for (List<String> m : perTable) {
            // Each table's titles must fill the next block of positions, in the order of the
            // tables.
            assertEquals(new HashSet<>(m), rowTitles(list, at, at + m.size()));
            at += m.size();
        }
        assertEquals(recommendedTitles(), rowTitles(list, at, all));

        // a row opens the book's detail page
        String first = rowTitle(list, 0);
        row(list, 0).performClick();
        Intent detail = nextStarted(r);
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail page receives the clicked row's book as a serialized BBNovel.
        assertEquals(first, ((BBNovel) detail.getSerializableExtra("book_data")).title);

        // paged by five: an author with six books in one table gives a full page, the rest on scrolling down
        File jj = new File(app.getFilesDir(), "bmob/JJBook.json");
        JSONArray table = new JSONArray(new String(Files.readAllBytes(jj.toPath()), StandardCharsets.UTF_8));
        // Copies of JJBook's first row get new ids, titles and objectIds; i from 1 to 5 gives ids
        // ending 905 to 909 and titles ending 1 to 5, all with row 0's author.
        for (int i = 1; i <= 5; i++) {
            JSONObject row = new JSONObject(table.getJSONObject(0).toString());
            row.put("id", "9__txt/90" + (4 + i)).put("title", "夏日续篇" + i).put("objectId", "page" + i);
            table.put(row);
        }
        Files.write(jj.toPath(), table.toString().getBytes(StandardCharsets.UTF_8));
        String author = table.getJSONObject(0).getString("author");
        // The count is read back from the file rather than assumed to be six.
        List<String> sixBooks = stored("JJBook", author, "author");
        int elsewhere = 0;
        for (String t : tables) if (!t.equals("JJBook")) elsewhere += stored(t, author, "author").size();
        X_SearchResultListActivity paged = results(X_SearchResultListActivity.InstanceForNovel(app, "author", author));
        RecyclerView pagedList = rows(paged);
        assertTrue(Host.idleUntil(() -> pagedList.getAdapter().getItemCount() == 5, 10000));
        // Waiting another 500 ms on a false condition shows that no second page loads without
        // scrolling.
        Host.idleUntil(() -> false, 500);
        assertEquals(5, pagedList.getAdapter().getItemCount());
        assertEquals(new HashSet<>(sixBooks.subList(0, 5)), rowTitles(pagedList, 0, 5));
        // Scrolling to the top first makes the large scrollBy land at the end of the list, where
        // the next page is loaded.
        row(pagedList, 0); // back at the top, then the user scrolls down to the end
        pagedList.scrollBy(0, 100000);
        // The full list is the JJBook matches, then the other tables' matches, then the
        // recommended books.
        final int total = sixBooks.size() + elsewhere + recommended;
        assertTrue(Host.idleUntil(() -> pagedList.getAdapter().getItemCount() == total, 10000));
        assertEquals(new HashSet<>(sixBooks.subList(5, sixBooks.size())), rowTitles(pagedList, 5, sixBooks.size()));

        // nothing matches: the recommended books
        X_SearchResultListActivity none = results(X_SearchResultListActivity.InstanceForNovel(app, "title", "无此书名"));
        // When nothing matches, the list holds only the recommended books.
        RecyclerView noneList = rows(none);
        assertTrue(Host.idleUntil(() -> noneList.getAdapter().getItemCount() == recommended, 10000));
        assertEquals(recommendedTitles(), rowTitles(noneList, 0, recommended));
    }

    @Test
    public void taleResults_byTitleAuthorAndCommonKey_rowOpensTaleReader_errorRetry_noMatchToast() throws Exception {
        List<String> expected = stored("BBTale", "夜", "title");
        // Tale results have no recommended fallback, so the row count equals the matches; fewer
        // than five keeps them on one page.
        assertTrue(expected.size() > 0 && expected.size() < 5);
        X_SearchResultListActivity byTitle = results(X_SearchResultListActivity.InstanceForTale(app, "title", "夜"));
        RecyclerView list = rows(byTitle);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == expected.size(), 10000));
        assertEquals(new HashSet<>(expected), rowTitles(list, 0, expected.size()));
        String first = rowTitle(list, 0);
        row(list, 0).performClick();
        Intent read = nextStarted(byTitle);
        assertEquals(XWWorksReadActivity.class.getName(), read.getComponent().getClassName());
        // A tapped tale opens the reader with the tale as a serialized BBTale.
        assertEquals(first, ((BBTale) read.getSerializableExtra("ft_read_start_key")).title);

        // by author, while the store cannot be read: the network-error view; its retry loads the tales
        List<String> byLinJian = stored("BBTale", "林间", "author");
        File store = new File(app.getFilesDir(), "bmob/BBTale.json");
        // The seed bytes are kept so they can be restored after the table is made unreadable.
        byte[] seed = Files.readAllBytes(store.toPath());
        // A lone brace cannot be parsed as JSON, so the load fails and the network-error view is
        // shown.
        Files.write(store.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        X_SearchResultListActivity byAuthor = results(X_SearchResultListActivity.InstanceForTaleByAuthor(app, "title", "林间"));
        // The expected titles are those whose author contains the key, even though the intent
        // passes title as params.
        assertTrue(Host.idleUntil(() -> byAuthor.findViewById(R.id.networkTips).getVisibility() == View.VISIBLE, 10000));
        Files.write(store.toPath(), seed);
        // The seed was restored before the retry, so the retry's load succeeds.
        byAuthor.findViewById(R.id.btn_refresh).performClick();
        RecyclerView authorList = rows(byAuthor);
        assertTrue(Host.idleUntil(() -> authorList.getAdapter().getItemCount() == byLinJian.size(), 10000));
        assertEquals(new HashSet<>(byLinJian), rowTitles(authorList, 0, byLinJian.size()));

        // the common key (a tag tapped in a tale) matches author, title or tags, five to a page
        List<String> common = stored("BBTale", "夜", "author", "title", "tagList");
        // More than five matches are needed so that a second page exists.
        assertTrue(common.size() > 5);
        X_SearchResultListActivity byKey = results(X_SearchResultListActivity.InstanceForTaleByCommonKey(app, "夜"));
        RecyclerView keyList = rows(byKey);
        assertTrue(Host.idleUntil(() -> keyList.getAdapter().getItemCount() == 5, 10000));
        keyList.scrollBy(0, 100000);
        // After one scroll, at most two pages of five are shown: 7 matches give 7 rows, 12 give
        // 10.
        assertTrue(Host.idleUntil(() -> keyList.getAdapter().getItemCount() == Math.min(common.size(), 10), 10000));
        assertEquals(new HashSet<>(common.subList(0, Math.min(common.size(), 10))), rowTitles(keyList, 0, Math.min(common.size(), 10)));

        // no tale matches: the no-more toast and the empty view
        X_SearchResultListActivity none = results(X_SearchResultListActivity.InstanceForTale(app, "author", "无此作者"));
        // A tale search with no matches shows the no-more toast and the empty view, and leaves the
        // adapter with zero rows.
        assertTrue(Host.idleUntil(() -> "没有更多数据了".equals(toast()), 10000));
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, rows(none).getAdapter().getItemCount());
    }
}
