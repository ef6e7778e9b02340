/*
 * Checks the history screen's two tabs, reading history and saved tales, against rows written
 * straight into the app's database helper. Reading history mixes novel read records with tale
 * history in one list ordered by read time, newest first; saved tales are ordered the same way.
 * Each test builds the activity with Robolectric, takes each tab's RecyclerView through
 * TaleJobsTest.page, and polls with waitFor because the lists fill asynchronously. Rows are looked
 * up among the children currently laid out, which is why the main test asks for a tall screen.
 */
package com.milevia.ui;

import static com.milevia.ui.TaleJobsTest.names;
import static com.milevia.ui.TaleJobsTest.page;
import static com.milevia.ui.TaleJobsTest.texts;
import static com.milevia.ui.TaleJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.api.bb.XNovelReadRecord;
import com.milevia.bean.BBTale;
import com.milevia.bean.BBTaleRecord;
import com.milevia.db.XWorksDBHelper;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** History: reading history and saved tales, newest first, live updates, swipe delete. */
public class HistoryJobsTest extends AppTestBase {

    @Before
    public void freshState() throws Exception {
        // Resets shared state through TaleJobsTest.fresh before each test; the empty-list test
        // expects no rows.
        TaleJobsTest.fresh();
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void historyListsReadAndSavedNewestFirstUpdatesLiveAndSwipeDeletes() throws Exception {
        XWorksDBHelper db = app.getDBHelper();
        XNovelReadRecord novel = new XNovelReadRecord();
        novel.bookId = "b1";
        novel.name = "山河故人";
        novel.cover = Host.sites.baseUrl(4) + "/cover/b1.png";
        // The times order the mixed list: 3000 (t1004), then 2000 (this novel), then 1000 (t1002).
        novel.setLastReadTime(2000);
        db.createOrUpdateReadRecord(novel);
        db.addTaleHistory(read("t1004", "春日读诗", 3000));
        db.addTaleHistory(read("t1002", "一碗汤的温度", 1000));
        // Saved tales are built from records too; 900 ranks above 500.
        db.addFavTale(BBTale.createFromRecord(read("t1003", "同桌", 500)));
        db.addFavTale(BBTale.createFromRecord(read("t1005", "那顶草帽", 900)));

        X_XWHistoryActivity h = Robolectric.buildActivity(X_XWHistoryActivity.class, X_XWHistoryActivity.Instance(app)).setup().get();
        TabLayout tabs = h.findViewById(R.id.sliding_tabs);
        assertEquals("阅读历史", tabs.getTabAt(0).getText());
        assertEquals("美文收藏", tabs.getTabAt(1).getText());
        RecyclerView history = page(h, XHistoryFragment.class).findViewById(R.id.recyle_view);
        RecyclerView saved = page(h, XFavTaleFragment.class).findViewById(R.id.recyle_view);
        assertTrue(waitFor(() -> names(history).equals(Arrays.asList("春日读诗", "山河故人", "一碗汤的温度"))));
        assertTrue(waitFor(() -> names(saved).equals(Arrays.asList("那顶草帽", "同桌"))));

        // swiped open, a row's delete button removes it from the list and the database
        row(history, "春日读诗").findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> names(history).equals(Arrays.asList("山河故人", "一碗汤的温度"))));
        // The deletion reaches the database, not only the adapter.
        assertFalse(db.getTaleHistoryDao().idExists("t1004"));
        row(saved, "同桌").findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> names(saved).equals(Arrays.asList("那顶草帽"))));
        // The same holds for the saved-tales tab.
        assertFalse(db.hasFavTale("t1003"));

        // a row opens its tale; leaving it brings the row to the top
        row(history, "一碗汤的温度").findViewById(R.id.main).performClick();
        Activity reader = Host.follow(h, 10000);
        assertTrue(waitFor(() -> texts(reader).contains("结婚十年，他们吵过很多次架，却从来没有分开过。")));
        // Once the reader is left, the re-read tale rises above the novel read at 2000.
        reader.onBackPressed();
        assertTrue(waitFor(() -> names(history).equals(Arrays.asList("一碗汤的温度", "山河故人"))));
    }

    @Test
    public void emptyHistoryShowsEmptyViews() {
        X_XWHistoryActivity h = Robolectric.buildActivity(X_XWHistoryActivity.class, X_XWHistoryActivity.Instance(app)).setup().get();
        View history = page(h, XHistoryFragment.class);
        View saved = page(h, XFavTaleFragment.class);
        assertTrue(waitFor(() -> history.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                && saved.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        // The list itself is hidden when empty, not merely covered by the empty view.
        assertEquals(View.GONE, history.findViewById(R.id.recyle_view).getVisibility());
    }

    /**
     * A minimal tale record with only id, title and readTime set; readTime is the sort key in both
     * tabs.
     */
    static BBTaleRecord read(String id, String title, long time) {
        BBTaleRecord r = new BBTaleRecord();
        r.id = id;
        r.title = title;
        r.readTime = time;
        return r;
    }

    /**
     * Matches the txt_name text among attached children only, so rows scrolled off screen aren't
     * found. With no match, the test fails with the name.
     */
    static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.txt_name);
            if (t != null && name.contentEquals(t.getText())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
