package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ft.core.utils.ACache;
import com.milevia.bean.BBTale;
import com.milevia.bean.BaseNode;
import com.milevia.bean.CommonNode;
import com.milevia.reader.TabTaleFragment;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import space.sye.z.library.RefreshRecyclerView;

/** Tales: the reader, favourite / tag / author / leaving, the author's tales and the store's tale channel. */
public class TaleJobsTest extends AppTestBase {

    @Before
    public void freshState() throws Exception {
        // JUnit runs AppTestBase's prepareApp before this method, so the database and store are
        // already seeded when the language is set.
        fresh();
    }

    /** Simplified Chinese on screen (the test's own database comes from Host.prepare). */
    static void fresh() throws Exception {
        // The expected strings below are compared character for character, so the mode is fixed
        // before any activity opens.
        AppSettings.getInstance().saveTransLanMode(false);
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void readerShowsTaleFromBBTaleTable() {
        // the lists hand over a tale without its text
        XWWorksReadActivity r = open(tale("t1001", "老宅的钟", "夜行者", "2019-03-12", "鬼故事,灵异,故事"));
        // Waits for the date to show, then reads every text once, so the sublists below all come
        // from one snapshot.
        assertTrue(waitFor(() -> texts(r).contains("2019-03-12")));
        List<String> t = texts(r);
        // Indexing from the title keeps the check independent of any texts laid out above it.
        int title = t.indexOf("老宅的钟");
        assertEquals(Arrays.asList("老宅的钟", "夜行者", "2019-03-12",
                "外婆家的老宅里有一座落地钟，很多年前就不走了。可是每到半夜十二点，它总会轻轻地响一声。",
                "我小时候问过外婆，外婆只是笑笑说，那是外公回来看看我们。",
                "后来老宅拆了，那座钟搬进了我的新家。直到现在，每年外公的忌日，它依然会在半夜响一声。",
                app.getString(R.string.xw_copyright)), t.subList(title, title + 7));
        assertEquals(new HashSet<>(Arrays.asList("鬼故事", "灵异", "故事")), new HashSet<>(t.subList(title + 7, t.size())));
        // the cache keeps the fetched tale, text and all
        assertEquals(3, ((BBTale) ACache.get(app).getAsObject("tale_t1001")).getContent().size());
        assertTrue(r.findViewById(R.id.btnRight).getVisibility() == View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void readerShowsObjectsTextAndPictureThenServesItFromCache() {
        BBTale t = tale("x9001", "山间小记", "旅人", "2020-01-01", "游记");
        CommonNode text = new CommonNode();
        text.uri = "清晨的山谷里起了雾。";
        CommonNode pic = new CommonNode();
        pic.type = BaseNode.node_img;
        pic.uri = Host.sites.baseUrl(4) + "/cover/x9001.png";
        t.formatContent.add(text);
        t.formatContent.add(pic);
        XWWorksReadActivity r = open(t);
        assertTrue(waitFor(() -> texts(r).contains("清晨的山谷里起了雾。")));
        // the served 3x4 picture is decoded and the row sized to it, enlarged at most three times
        SimpleDraweeView iv = r.findViewById(R.id.iv_content);
        // A 3x4 picture enlarged three times gives 9 wide by 12 high.
        assertTrue(waitFor(() -> iv.getLayoutParams().width == 9));
        assertEquals(12, iv.getLayoutParams().height);
        // Finished so that reopening the same id builds a new reader that must read the cache.
        r.finish();

        // x9001 is in no table: only the cache can give its text now
        XWWorksReadActivity again = open(tale("x9001", null, null, null, null));
        // Title, author, date and tags are passed as null, so the title checked next also has to
        // come from the cached object.
        assertTrue(waitFor(() -> texts(again).contains("清晨的山谷里起了雾。")));
        assertTrue(texts(again).contains("山间小记"));
    }

    @Test
    public void readerOfUnknownTaleSaysSoAndCloses() {
        // "nope" is in no table and not in the cache, so the reader shows the error toast and
        // finishes.
        XWWorksReadActivity r = open(tale("nope", "无", "无名", null, null));
        assertTrue(waitFor(r::isFinishing));
        assertEquals(app.getString(R.string.ft_hint_get_tale_content_err), toast());
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void favouriteTagAuthorAndLeavingSavesHistory() throws Exception {
        // History is opened first so the saved and read lists are live and can be watched while
        // the reader changes them.
        X_XWHistoryActivity history = Robolectric.buildActivity(X_XWHistoryActivity.class, X_XWHistoryActivity.Instance(app)).setup().get();
        View savedPage = page(history, XFavTaleFragment.class);
        RecyclerView saved = savedPage.findViewById(R.id.recyle_view);
        RecyclerView read = page(history, XHistoryFragment.class).findViewById(R.id.recyle_view);

        XWWorksReadActivity r = open(tale("t1006", "夜路", "夜行者", "2019-05-18", "鬼故事,轮回,道"));
        assertTrue(waitFor(() -> texts(r).contains("夜路")));
        View fav = r.findViewById(R.id.btnRight);
        // Nothing is a favourite in the fresh database, so the button starts unselected.
        assertFalse(fav.isSelected());
        fav.performClick();
        assertTrue(app.getDBHelper().hasFavTale("t1006"));
        assertEquals(app.getString(R.string.xw_hint_title_add_fav_success), toast());
        assertTrue(waitFor(() -> names(saved).equals(Arrays.asList("夜路"))));
        fav.performClick();
        assertFalse(app.getDBHelper().hasFavTale("t1006"));
        assertEquals(app.getString(R.string.xw_hint_title_remove_fav_success), toast());
        assertTrue(waitFor(() -> savedPage.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        // A third click saves it again, so leaving also updates the saved row's readTime.
        fav.performClick();

        // leaving records the read in history (and in the saved row), and the history tab shows it
        long before = System.currentTimeMillis();
        r.onBackPressed();
        assertTrue(r.isFinishing());
        assertTrue(app.getDBHelper().getTaleHistoryDao().queryForId("t1006").readTime >= before);
        assertTrue(app.getDBHelper().getFavTaleDao().queryForId("t1006").readTime >= before);
        assertTrue(waitFor(() -> names(read).equals(Arrays.asList("夜路"))));
        // A new reader of the same id shows the button selected, read back from the saved row.
        assertTrue(open(tale("t1006", "夜路", "夜行者", null, null)).findViewById(R.id.btnRight).isSelected());

        // a tag opens its search results
        XWWorksReadActivity byTag = open(tale("t1001", "老宅的钟", "夜行者", "2019-03-12", "鬼故事,灵异,故事"));
        assertTrue(waitFor(() -> texts(byTag).contains("灵异")));
        // Each tag view carries its own text as its view tag.
        View tag = byTag.getWindow().getDecorView().findViewWithTag("灵异");
        tag.performClick();
        assertTrue(byTag.isFinishing());
        // peek leaves the intent queued, so Host.follow can still take it and build the results
        // screen.
        Intent search = shadowOf(byTag).peekNextStartedActivity();
        assertEquals(X_SearchResultListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("灵异", search.getStringExtra("searchKey"));
        Activity results = Host.follow(byTag, 10000);
        assertTrue(waitFor(() -> texts(results).contains("老宅的钟")));

        // the author opens the author's tales
        XWWorksReadActivity byAuthor = open(tale("t1001", "老宅的钟", "夜行者", "2019-03-12", "鬼故事,灵异,故事"));
        assertTrue(waitFor(() -> texts(byAuthor).contains("夜行者")));
        ((View) byAuthor.findViewById(R.id.txt_author)).performClick();
        assertTrue(byAuthor.isFinishing());
        // get removes the intent from the queue; this screen is only checked, not followed.
        Intent author = shadowOf(byAuthor).getNextStartedActivity();
        assertEquals(X_AuthorTaleListActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("夜行者", author.getStringExtra("author_name"));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void authorTalesArePagedAndARowOpensTheTale() {
        // On a 400dp-high screen only part of the list is laid out, so the later rows come in only
        // by scrolling.
        Activity a = Robolectric.buildActivity(X_AuthorTaleListActivity.class, X_AuthorTaleListActivity.Instance(app, "夜行者")).setup().get();
        RecyclerView rows = ((RefreshRecyclerView) a.findViewById(R.id.recyle_view)).real();
        assertTrue(waitFor(() -> names(rows).size() >= 3));
        assertEquals(Arrays.asList("老宅的钟", "夜路", "灯笼"), names(rows).subList(0, 3));
        // The first page holds five of the author's six tales.
        assertEquals(5, rows.getAdapter().getItemCount());
        // scrolling to the end loads the next page: the sixth and last of the author's tales
        rows.scrollBy(0, 5000);
        assertTrue(waitFor(() -> rows.getAdapter().getItemCount() == 6));
        rows.scrollBy(0, 5000);
        // Used only as a 300 ms pause: a second scroll to the end must not load another page.
        waitFor(() -> false, 300);
        assertEquals(6, rows.getAdapter().getItemCount());
        List<String> shown = names(rows);
        assertEquals("雪夜", shown.get(shown.size() - 1));

        // After scrolling, the last child laid out is 雪夜.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Activity reader = Host.follow(a, 10000);
        assertEquals(XWWorksReadActivity.class, reader.getClass());
        assertTrue(waitFor(() -> texts(reader).contains("下雪的夜里，街上只剩下一盏路灯。")));
    }

    @Test
    public void authorWithoutTalesShowsEmptyView() {
        // 无名氏 has no tales in the table, so the list stays empty and the toast says there is no
        // more data.
        Activity a = Robolectric.buildActivity(X_AuthorTaleListActivity.class, X_AuthorTaleListActivity.Instance(app, "无名氏")).setup().get();
        assertTrue(waitFor(() -> a.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.hint_no_more_data), toast());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void taleChannelInTheStoreChipsQueryTheirTalesPagedByFive() throws Exception {
        // ten more tales for 鬼故事's word 黄泉, less favoured than its two: twelve in all
        Path table = new File(app.getFilesDir(), "bmob/BBTale.json").toPath();
        // This is the table copy Host.prepare placed in the files directory; it is rewritten
        // before the store screen queries it.
        JSONArray stored = new JSONArray(new String(Files.readAllBytes(table), StandardCharsets.UTF_8));
        List<String> ghost = new ArrayList<>(Arrays.asList("老宅的钟", "夜路"));
        // favUp = 60 - i runs from 59 down to 50, so the rows sort 第1夜 first through 第10夜 last,
        // behind the two older tales.
        for (int i = 1; i <= 10; i++) {
            ghost.add("第" + i + "夜");
            stored.put(new JSONObject().put("id", "g" + i).put("title", "第" + i + "夜").put("author", "守夜人")
                    .put("tagList", "黄泉").put("favUp", 60 - i).put("online_flag", 0).put("objectId", "g" + i));
        }
        Files.write(table, stored.toString().getBytes(StandardCharsets.UTF_8));

        // an earlier session left its paging offset behind: each tag still starts at its first row
        XApp.getInstance().getCacheStateObj().sub_tale_offset = 7;
        // The store is opened only after the table and the stale offset are in place, so its first
        // query sees both.
        X_BookStoreActivity screen = Robolectric.buildActivity(X_BookStoreActivity.class, X_BookStoreActivity.Instance(app)).setup().get();
        TabLayout tabs = screen.findViewById(R.id.sliding_tabs);
        // Tab index 5 is the tale channel.
        assertEquals("美文", tabs.getTabAt(5).getText().toString());
        tabs.getTabAt(5).select();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, 5);
        assertEquals(TabTaleFragment.class, f.getClass());
        RecyclerView rows = ((RefreshRecyclerView) f.getView().findViewById(R.id.recyclerView)).real();
        // 推荐's words (言情, 微耽, 漫画, 鸡汤 ...) in tags or title, most favoured first
        assertTrue(waitFor(() -> Host.rowNames(rows).equals(Arrays.asList("那顶草帽", "一碗汤的温度", "同桌"))));
        FlowLayout chips = Host.views(f.getView(), FlowLayout.class).get(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            names.add(((TextView) chips.getChildAt(i)).getText().toString());
        }
        // Six chips, in order; the first is the first entry of XApp's tale channel tag list and
        // starts selected.
        assertEquals(Arrays.asList("推荐", "鸡汤", "鬼故事", "耽美", "诗词", "漫画"), names);
        assertEquals(XApp.getInstance().getTaleChannelTagList().get(0).name, names.get(0));
        assertTrue(chips.getChildAt(0).isSelected());

        // Index 2 is 鬼故事.
        chips.getChildAt(2).performClick();
        assertTrue(chips.getChildAt(2).isSelected());
        assertFalse(chips.getChildAt(0).isSelected());
        // Pages hold five rows: twelve matches give pages ending at 5, 10 and 12.
        assertTrue(waitFor(() -> Host.rowNames(rows).equals(ghost.subList(0, 5))));
        // scrolled to the end, each page goes on where the last one ended
        for (int end : new int[]{10, 12}) {
            rows.scrollBy(0, 100000);
            assertTrue(waitFor(() -> Host.rowNames(rows).equals(ghost.subList(0, end))));
        }

        // The list is scrolled back and given 200 ms to lay out, so position 2 has a view holder
        // to click.
        rows.scrollToPosition(0);
        waitFor(() -> false, 200);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity reader = Host.follow(screen, 10000);
        assertEquals(XWWorksReadActivity.class, reader.getClass());
        assertTrue(waitFor(() -> texts(reader).contains("我没有回头，一口气跑回了家。第二天才知道，是奶奶不放心，提着灯笼出来接我。")));
    }

    // ---- helpers

    static BBTale tale(String id, String title, String author, String date, String tags) {
        // Fields left null let the table or cache supply them; content is never set here.
        BBTale t = new BBTale();
        t.id = id;
        t.title = title;
        t.author = author;
        t.publishDate = date;
        t.tagList = tags;
        return t;
    }

    XWWorksReadActivity open(BBTale t) {
        // setup() runs the activity through create, start and resume before it is made visible.
        XWWorksReadActivity r = Robolectric.buildActivity(XWWorksReadActivity.class, XWWorksReadActivity.Instance(app, t)).setup().get();
        // the window manager's word that the window is shown (Robolectric leaves the app window
        // hidden, and Fresco's views load only when shown)
        ReflectionHelpers.callInstanceMethod(r.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return r;
    }

    /** The text of the app's last toast (its own view, so ShadowToast's text is not set). */
    static String toast() {
        // Idling first runs posted calls, so a toast shown from a post is already there.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Waits, advancing the clock, for the app's threads and delayed posts. */
    static boolean waitFor(BooleanSupplier done) {
        // Ten seconds is the default wait.
        return waitFor(done, 10000);
    }

    static boolean waitFor(BooleanSupplier done, long ms) {
        // Host.idleUntil also sleeps 20 ms between polls so background threads can run; it returns
        // false on timeout, which callers that ignore the result use as a timed pause.
        return Host.idleUntil(() -> {
            // Each poll moves the main clock 100 ms, so delayed posts fire while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        }, ms);
    }

    static List<String> texts(Activity a) {
        // Only visible, non-empty TextViews are collected, in layout order.
        return Host.texts(a.getWindow().getDecorView());
    }

    /** The names (R.id.txt_name) of the rows laid out, top to bottom. */
    static List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // A hidden list gives no names, so old rows are not counted once an empty view replaces
        // it.
        if (rv.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Only children laid out are read, unlike Host.rowNames, which binds every row.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.txt_name);
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    static View page(X_XWHistoryActivity history, Class<? extends Fragment> page) {
        // The first fragment of the requested class wins; an AssertionError names the class if
        // there is none.
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + page);
    }
}
