/*
 * Opens the recommendation screen shown after a finished book and checks which books fill its
 * tiles. Three tiles show while the fourth and fifth stay gone. The test rerolls up to 40 times,
 * checking each time that three different books of the same category appear and that the finished
 * book never does, until together the rolls have shown all four candidates. It then opens one
 * tile's detail page. Last, it repeats with a book passed through ReadBookInfo whose category has
 * one other book, so only the first tile fills.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.milevia.base.model.ReadBookInfo;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The end-of-book recommendations. */
public class ReadRecommendJobTest extends AppTestBase {
    /** The other 耽美 books of the yushuwu table (YSWBook) beside 春日来信. */
    private static final List<String> SAME_CATEGORY = Arrays.asList("少年与海", "檐铃记", "松涛阁", "琴台谣");
    /**
     * The three tiles every roll must fill for the first book.
     */
    private static final int[] TILES = {R.id.v_base_book_1, R.id.v_base_book_2, R.id.v_base_book_3};

    @Test
    public void finishedBookRecommendsThreeOfItsCategoryRerollsAndOpensOne() {
        BBNovel finished = new BBNovel();
        finished.id = "17__1701";
        finished.title = "春日来信";
        finished.category = "耽美";
        finished.chapter_count = 2;
        finished.isFinished = true;
        X_WMReadRecommendActivity screen = Robolectric.buildActivity(X_WMReadRecommendActivity.class,
                X_WMReadRecommendActivity.Instance(app, finished, true)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_title).getVisibility());
        assertTrue(Host.idleUntil(() -> screen.findViewById(R.id.l_recommend).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.v_base_book_4).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.v_base_book_5).getVisibility());

        // Each roll shows three different books of the category, never the finished one; rolls
        // draw from all four.
        Set<String> seen = new HashSet<>();
        // Stops once all four names have appeared, or after 40 rolls, when the set check after the
        // loop fails.
        for (int roll = 0; roll < 40 && seen.size() < SAME_CATEGORY.size(); roll++) {
            Set<String> shown = new HashSet<>();
            for (int tile : TILES) {
                View v = screen.findViewById(tile);
                assertEquals(View.VISIBLE, v.getVisibility());
                String name = ((TextView) v.findViewById(R.id.txt_name)).getText().toString();
                // The finished book is not in SAME_CATEGORY, so it can never pass this check.
                assertTrue(name, SAME_CATEGORY.contains(name));
                assertEquals("耽美", ((TextView) v.findViewById(R.id.txt_category)).getText().toString());
                shown.add(name);
            }
            // A duplicate across tiles would shrink the set below 3.
            assertEquals(3, shown.size());
            seen.addAll(shown);
            screen.findViewById(R.id.txt_change).performClick();
            Host.idleUntil(() -> false, 40); // the query answers on the main looper
        }
        assertEquals(new HashSet<>(SAME_CATEGORY), seen);

        // A tile opens that book's detail page.
        View tile = screen.findViewById(R.id.v_base_book_1);
        String name = ((TextView) tile.findViewById(R.id.txt_name)).getText().toString();
        // Host.follow gets the started detail activity, which must load and then show the same
        // name.
        tile.performClick();
        Activity detail = Host.follow(screen, 10000);
        assertNotNull(detail);
        assertEquals(XWNovelDetailActivity.class, detail.getClass());
        assertTrue(Host.idleUntil(() -> Host.texts(detail.getWindow().getDecorView()).contains(name), 10000));

        // A d1d book as the reader hands it over (no categoryId): the one other book of its category.
        BBNovel d1d = new BBNovel();
        d1d.id = "3__/book/399/";
        d1d.title = "星港夜话";
        d1d.category = "都市小说";
        X_WMReadRecommendActivity after = Robolectric.buildActivity(X_WMReadRecommendActivity.class,
                X_WMReadRecommendActivity.Instance(app, BBNovel.createFromReadInfo(new ReadBookInfo(d1d)), true)).setup().get();
        assertTrue(Host.idleUntil(() -> after.findViewById(R.id.l_recommend).getVisibility() == View.VISIBLE, 10000));
        // The single other book takes the first tile, and the second tile stays gone.
        assertEquals("都市小神医", ((TextView) after.findViewById(TILES[0]).findViewById(R.id.txt_name)).getText().toString());
        assertEquals(View.GONE, after.findViewById(TILES[1]).getVisibility());
    }
}
