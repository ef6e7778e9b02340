/*
 * Drives the store screens under Robolectric as a user would: opening them, selecting tabs,
 * clicking rows, scrolling lists and pulling to refresh. It checks the row titles shown against
 * the seed JSON under stubs/data/bmob and the app's assets. Screens are built by open(), or
 * reached through Host from the splash and shelf, and frames() idles the main looper so that
 * posted loads arrive. page() fetches a pager's fragment, list() unwraps RefreshRecyclerView, and
 * seedTitles() filters seed rows by a predicate. Before each test the script setting is forced off
 * and AppParamUtils.maps is cleared, and the setting is restored afterwards. The expected counts
 * and titles depend on the seed files' contents.
 */
package com.milevia.store;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.onedrop.reader.host.Host.rowNames;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.google.gson.Gson;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.reader.TabTaleFragment;
import com.milevia.ui.AppParamUtils;
import com.milevia.ui.WMCategoryFragment;
import com.milevia.ui.XCommonListFragment;
import com.milevia.ui.XWFrameActivity;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.ui.X_BookListActivity;
import com.milevia.ui.X_BookStoreActivity;
import com.milevia.ui.X_CoolWebSiteActivity;
import com.milevia.ui.X_JJWebSiteActivity;
import com.milevia.ui.X_SearchActivity;
import com.milevia.ui.X_XWSubBookListActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import space.sye.z.library.RefreshRecyclerView;

/** The store, its tabs, lists, categories, site screens and purchased books. */
@Config(qualifiers = "w360dp-h480dp")
public class StoreJobsTest extends AppTestBase {

    /**
     * Predicate that keeps every seed row.
     */
    private static final Predicate<JSONObject> ALL = r -> true;
    /**
     * The script setting found before the test, put back by restoreScript.
     */
    private boolean traditional;

    /**
     * Turns the translated-script mode off so the screens show the seed titles unchanged. It also
     * clears AppParamUtils.maps so nothing an earlier screen stored is picked up here.
     */
    @Before
    public void simplifiedAndNothingParked() {
        traditional = AppSettings.getInstance().isTransLanMode();
        AppSettings.getInstance().saveTransLanMode(false);
        AppParamUtils.maps.clear();
    }

    @After
    public void restoreScript() {
        AppSettings.getInstance().saveTransLanMode(traditional);
    }

    // 9
    @Test
    public void storeFromShelfOpensItsSixTabsAndSearch() throws Exception {
        Activity store = openStoreFromShelf();
        assertEquals("首页", title(store));
        TabLayout tabs = store.findViewById(R.id.sliding_tabs);
        ViewPager pager = store.findViewById(R.id.viewpager);
        String[] titles = {"首页", "推荐", "排行", "全本", "分类", "美文"};
        Class<?>[] pages = {Tab1JingXuanFragment.class, Tab1TJFragment.class, Tab1RankFragment.class,
                XCommonListFragment.class, WMCategoryFragment.class, TabTaleFragment.class};
        assertEquals(6, tabs.getTabCount());
        // The walk goes from the last tab back to the first. Every select() then changes the
        // current page, including tab 0, which was already current when the store opened.
        for (int i = 5; i >= 0; i--) {
            tabs.getTabAt(i).select();
            frames();
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            assertEquals(pages[i], page(pager, i).getClass());
            assertEquals(titles[i], title(store));
            // The right-hand button shows only on the first three tabs.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, store.findViewById(R.id.btnRight).getVisibility());
        }
        // The finished tab lists exactly the D1DBook rows whose isFinished is true.
        assertEquals(seedTitles("D1DBook", r -> r.optBoolean("isFinished")), new HashSet<>(rowNames(list(page(pager, 3).getView(), R.id.recyclerView))));
        store.findViewById(R.id.btnRight).performClick();
        assertEquals(X_SearchActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedTabKeepsItsFilterAfterRecreate() throws Exception {
        // Builds the store straight from its intent and moves to the finished tab before
        // recreating.
        ActivityController<X_BookStoreActivity> c = Robolectric.buildActivity(X_BookStoreActivity.class, X_BookStoreActivity.Instance(app)).setup();
        ((TabLayout) c.get().findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        frames();
        c.recreate(); // rotation: the pager's pages come back from saved state
        frames();
        ViewPager pager = c.get().findViewById(R.id.viewpager);
        // The pages rebuilt from saved state must still filter on isFinished.
        assertEquals(seedTitles("D1DBook", r -> r.optBoolean("isFinished")), new HashSet<>(rowNames(list(page(pager, 3).getView(), R.id.recyclerView))));
    }

    // 10
    @Test
    public void homePicksFromHomeDataRerollAndOpenTheirListsAndSites() throws Exception {
        Activity store = open(X_BookStoreActivity.class, X_BookStoreActivity.Instance(app));
        View home = page(store.findViewById(R.id.viewpager), 0).getView();
        // The home picks and their groups come from the home_data.json asset.
        JSONObject data = new JSONObject(read("src/main/assets/home_data.json"));
        String[] groups = {"boyRecommends", "girlRecommends", "blRecommends", "jingdian"};
        int[][] slots = {{R.id.s_base_book_1, R.id.s_base_book_2, R.id.s_base_book_3},
                {R.id.ss_base_book_1, R.id.ss_base_book_2, R.id.ss_base_book_3},
                {R.id.sss_base_book_1, R.id.sss_base_book_2, R.id.sss_base_book_3},
                {R.id.ssss_base_book_1, R.id.ssss_base_book_2, R.id.ssss_base_book_3}};
        int[] reroll = {R.id.btn_boyhyh, R.id.btn_girlhyh, R.id.btn_gamehyh, R.id.btn_jingdianhyh};
        // For each group, all three slots must show distinct books from that group. The names are
        // then blanked and reroll clicked: if reroll left any slot untouched, the blank name would
        // fail the set check.
        for (int g = 0; g < groups.length; g++) {
            assertPicks(home, slots[g], titles(data.getJSONArray(groups[g]), ALL));
            for (int id : slots[g]) {
                ((TextView) home.findViewById(id).findViewById(R.id.txt_name)).setText("");
            }
            home.findViewById(reroll[g]).performClick();
            assertPicks(home, slots[g], titles(data.getJSONArray(groups[g]), ALL));
        }
        // Six slots filled from jqnnList.
        assertPicks(home, new int[]{R.id.love_base_book_1, R.id.love_base_book_2, R.id.love_base_book_3,
                R.id.love_base_book_4, R.id.love_base_book_5, R.id.love_base_book_6}, titles(data.getJSONArray("jqnnList"), ALL));
        assertPicks(home, new int[]{R.id.v_base_book_11, R.id.v_base_book_12, R.id.v_base_book_13,
                R.id.v_base_book_14, R.id.v_base_book_15}, titles(data.getJSONArray("dhdzkList"), ALL));

        View pick = home.findViewById(R.id.love_base_book_1);
        // A pick opens the detail screen, passing the book as "book_data" with the title that was
        // shown.
        pick.performClick();
        Intent detail = shadowOf(store).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(text(pick, R.id.txt_name), ((BBNovel) detail.getSerializableExtra("book_data")).title);

        // Each entry opens a book list whose title and rows match the seed table or asset list
        // named here.
        assertBookList(store, home.findViewById(R.id.btn_lovemore), "爽文连连看", seedTitles("WMLove", ALL));
        assertBookList(store, home.findViewById(R.id.txt_recommend_djdzk), "重磅推荐", titles(data.getJSONArray("dhdzkList"), ALL));
        assertBookList(store, home.findViewById(R.id.txt_rank1), "更新榜", seedTitles("WMNewest", ALL));
        assertBookList(store, home.findViewById(R.id.txt_rank2), "新书榜", seedTitles("WMNewBook", ALL));
        // The last two rank entries open the two site screens, not book lists.
        home.findViewById(R.id.txt_rank3).performClick();
        assertEquals(X_JJWebSiteActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.txt_rank4).performClick();
        assertEquals(X_CoolWebSiteActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    // 11
    @Test
    public void rankTabShowsPicksAndRowsThatOpenRankListsByOrder() throws Exception {
        Activity store = openStoreFromShelf(); // the start loads the rank picks
        TabLayout tabs = store.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(2).select();
        frames();
        View rank = page(store.findViewById(R.id.viewpager), 2).getView();
        // The rank page's three picks come from the mData array of this asset, keyed by mBookName.
        JSONArray top = new JSONObject(read("src/main/assets/x_top_recommend_books.dat")).getJSONArray("mData");
        Set<String> topTitles = new HashSet<>();
        for (int i = 0; i < top.length(); i++) {
            topTitles.add(top.getJSONObject(i).getString("mBookName"));
        }
        assertPicks(rank, new int[]{R.id.s_base_book_1, R.id.s_base_book_2, R.id.s_base_book_3}, topTitles);

        LinearLayout rows = rank.findViewById(R.id.content_view);
        // The array holds title and description pairs. Row i shows names[2i+1] as its description
        // and opens list names[2i] with SQ_RankBook rows of order 3 + i. Example: row 0 uses
        // names[0], names[1] and order 3; row 5 uses order 8.
        String[] names = app.getResources().getStringArray(R.array.rank_top_title);
        assertEquals(6, rows.getChildCount());
        for (int i = 0; i < 6; i++) {
            final int order = 3 + i;
            assertEquals(names[2 * i + 1], text(rows.getChildAt(i), R.id.txt_desc));
            assertBookList(store, rows.getChildAt(i), names[2 * i], seedTitles("SQ_RankBook", r -> r.optInt("order") == order));
        }
        // Orders 1, 2 and 9 are reached through the entries above the rows, not through the rows
        // themselves.
        assertBookList(store, rank.findViewById(R.id.v_rank_top2), "热搜榜", seedTitles("SQ_RankBook", r -> r.optInt("order") == 1));
        assertBookList(store, rank.findViewById(R.id.v_rank_top3), "潜力榜", seedTitles("SQ_RankBook", r -> r.optInt("order") == 2));
        assertBookList(store, rank.findViewById(R.id.v_recommend), "主编推荐", seedTitles("SQ_RankBook", r -> r.optInt("order") == 9));
        assertBookList(store, rank.findViewById(R.id.v_rank_top1), "新书榜", seedTitles("WMNewBook", ALL));
    }

    // 12
    @Test
    public void recommendSubTabsListTheirTablesWithPullToRefreshAndLoadMore() throws Exception {
        // the newest table holds every book: more than the page of 20
        Path newest = new File(app.getFilesDir(), "bmob/WMNewest.json").toPath();
        // The screens read their tables from files under filesDir/bmob. Copying BBNovel over
        // WMNewest gives that tab all 22 books, more than one page.
        Files.copy(Paths.get("stubs/data/bmob/BBNovel.json"), newest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Set<String> all = seedTitles("BBNovel", ALL);
        List<JSONObject> byDate = new ArrayList<>();
        for (int i = 0; i < seed("BBNovel").length(); i++) {
            byDate.add(seed("BBNovel").getJSONObject(i));
        }
        // Sorts by updateDate strings in descending order, giving the order the newest tab is
        // expected to show.
        byDate.sort((a, b) -> b.optString("updateDate").compareTo(a.optString("updateDate")));
        List<String> newestFirst = byDate.stream().map(r -> r.optString("title")).collect(Collectors.toList());
        Activity store = open(X_BookStoreActivity.class, X_BookStoreActivity.Instance(app));
        ((TabLayout) store.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        frames();
        View tj = page(store.findViewById(R.id.viewpager), 1).getView();
        TabLayout tabs = tj.findViewById(R.id.sliding_tabs);
        ViewPager pager = tj.findViewById(R.id.viewpager);
        String[] names = {"最新", "男生", "女生", "耽美"};
        String[] tables = {"WMNewest", "WMBoy", "WMGirl", "WMBL"};
        // Walks the sub-tabs from last to first. The newest tab (0) is checked after the loop
        // because it pages.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            frames();
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            if (i > 0) {
                assertEquals(seedTitles(tables[i], ALL), new HashSet<>(rowNames(list(page(pager, i).getView(), R.id.recyclerView))));
            }
        }
        RefreshRecyclerView refresh = page(pager, 0).getView().findViewById(R.id.recyclerView);
        Set<String> firstPage = new HashSet<>(rowNames(refresh.real()));
        // One page is 20 of the 22 books, so the two updated longest ago are missing.
        assertEquals(20, firstPage.size());
        assertFalse(firstPage.contains("晚风与你")); // the two updated longest ago
        assertFalse(firstPage.contains("灯下旧信"));
        assertEquals("最后更新：", text(row(refresh.real(), 0), R.id.txt_desc));
        assertEquals(newestFirst.subList(0, 20), rowNames(refresh.real())); // the server's order, newest first

        // Scrolling far down triggers load-more, which appends the last two books after the first
        // 20.
        refresh.real().scrollBy(0, 100000);
        frames();
        assertEquals(all, new HashSet<>(rowNames(refresh.real())));
        assertEquals(22, rowNames(refresh.real()).size());
        assertEquals(newestFirst, rowNames(refresh.real())); // the shown rows keep their places

        // Back at the top, autoRefresh starts a pull. settleScroll runs the scroller until the
        // looper is idle.
        refresh.real().scrollToPosition(0);
        frames();
        refresh.autoRefresh();
        settleScroll();
        // After the refresh, the list holds the first page again and is no longer refreshing.
        assertEquals(firstPage, new HashSet<>(rowNames(refresh.real())));
        assertFalse(refresh.isRefreshing());
    }

    // 13
    @Test
    public void categoriesOfEachSourceOpenTheirBookListsAndSiteScreens() throws Exception {
        Activity store = open(X_BookStoreActivity.class, X_BookStoreActivity.Instance(app));
        ((TabLayout) store.findViewById(R.id.sliding_tabs)).getTabAt(4).select();
        frames();
        // Category page of the store: 14 rows. "仙侠小说" lists EWXBook rows whose category is "仙侠",
        // and the two site tiles open the JJ and Cool screens in that order.
        assertCategories(store, page(store.findViewById(R.id.viewpager), 4), 14, "仙侠小说", "EWXBook", "仙侠",
                new String[]{"言情馆", "爽文馆"}, X_JJWebSiteActivity.class, X_CoolWebSiteActivity.class);
        // The two Instance flags open the same screen with 11 and 12 categories, each with one
        // tile to the JJ screen.
        Activity cool = open(X_CoolWebSiteActivity.class, X_CoolWebSiteActivity.Instance(app, false));
        assertCategories(cool, page(cool.findViewById(R.id.viewpager), 2), 11, "都市言情", "XBBook", "都市言情",
                new String[]{"言情馆"}, X_JJWebSiteActivity.class);
        Activity ff = open(X_CoolWebSiteActivity.class, X_CoolWebSiteActivity.Instance(app, true));
        assertCategories(ff, page(ff.findViewById(R.id.viewpager), 2), 12, "武侠修真", "XBBook", "武侠修真",
                new String[]{"言情馆"}, X_JJWebSiteActivity.class);
        List<String> ffNames = rowNames(list(page(ff.findViewById(R.id.viewpager), 2).getView(), R.id.recyclerView));
        // The list must not repeat a category.
        assertEquals(ffNames.size(), new HashSet<>(ffNames).size()); // each category once
        assertTrue(ffNames.toString(), ffNames.contains("人物传记"));
        Activity jj = open(X_JJWebSiteActivity.class, X_JJWebSiteActivity.Instance(app));
        assertCategories(jj, page(jj.findViewById(R.id.viewpager), 2), 12, "重生小说", "JJBook", "重生小说",
                new String[]{"爽文馆"}, X_CoolWebSiteActivity.class);
    }

    // 14
    @Test
    public void bookListPagesATableByFilterAndOrderOrShowsAHandedListAndRowsOpenDetail() throws Exception {
        Map<String, Object> finished = new HashMap<>();
        finished.put("isFinished", true);
        // Opens BBNovel filtered to isFinished true and ordered by rateUp.
        Activity list = open(X_BookListActivity.class, X_BookListActivity.Instance(app, "BBNovel", "完本", finished, null, "rateUp", null));
        RecyclerView rv = list(list.getWindow().getDecorView(), R.id.recyle_view);
        Set<String> done = seedTitles("BBNovel", r -> r.optBoolean("isFinished"));
        List<String> first = rowNames(rv);
        // The first page shows 10 rows, all finished books.
        assertEquals(10, first.size());
        assertTrue(done.containsAll(first));
        assertFalse(first.contains("春日来信")); // the best rated comes last by rateUp
        // a pull-down starts again from the first row
        RefreshRecyclerView refresh = list.findViewById(R.id.recyle_view);
        refresh.autoRefresh();
        settleScroll();
        assertEquals(new HashSet<>(first), new HashSet<>(rowNames(rv)));
        // Load-more brings in the remaining finished books, each row once.
        rv.scrollBy(0, 100000);
        frames();
        assertEquals(done, new HashSet<>(rowNames(rv)));
        assertEquals(done.size(), rowNames(rv).size());

        View row = row(rv, 0);
        row.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(text(row, R.id.txt_name), ((BBNovel) detail.getSerializableExtra("book_data")).title);

        // Seed rows 19 to 21 are handed to the list directly instead of being queried from a
        // table.
        List<BBNovel> handed = Arrays.asList(new Gson().fromJson(seed("BBNovel").toString(), BBNovel[].class)).subList(19, 22);
        Activity given = open(X_BookListActivity.class, X_BookListActivity.Instance(app, "编辑推荐", handed));
        assertEquals("编辑推荐", title(given));
        assertEquals(new HashSet<>(Arrays.asList("雪落无声", "夏日长廊", "故人归")),
                new HashSet<>(rowNames(list(given.getWindow().getDecorView(), R.id.recyle_view))));
    }

    /** The book list's error path: a table that cannot be read shows the retry view; retry loads it; an empty result says so. */
    @Test
    public void bookListShowsErrorThenRetriesAndReportsAnEmptyResult() throws Exception {
        Path table = new File(app.getFilesDir(), "bmob/WMNewBook.json").toPath();
        // A lone "{" makes the table file unreadable, so the list shows its network tips view.
        Files.write(table, "{".getBytes(UTF_8));
        Activity list = open(X_BookListActivity.class, X_BookListActivity.Instance(app, "WMNewBook", "新书榜", "-updateDate", "上榜时间："));
        View error = list.findViewById(R.id.networkTips);
        assertEquals(View.VISIBLE, error.getVisibility());
        // With the real seed back, the retry button loads the table and hides the tips.
        Files.copy(Paths.get("stubs/data/bmob/WMNewBook.json"), table, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        error.findViewById(R.id.btn_refresh).performClick();
        frames();
        assertEquals(View.GONE, error.getVisibility());
        RecyclerView rv = list(list.getWindow().getDecorView(), R.id.recyle_view);
        assertEquals(seedTitles("WMNewBook", ALL), new HashSet<>(rowNames(rv)));
        // The last Instance argument is the label shown in each row's description.
        assertEquals("上榜时间：", text(row(rv, 0), R.id.txt_desc));

        // No XBBook row matches this query, so the list shows its empty view and the no-more-data
        // toast.
        Activity empty = open(X_BookListActivity.class, X_BookListActivity.Instance(app, "XBBook", "鬼话悬疑", "鬼话悬疑", "rateUp", null));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
        assertEquals(app.getString(R.string.hint_no_more_data), toast());
    }

    // 15
    @Test
    public void siteScreensShowThreeTabsWithTheirListsAndCategories() throws Exception {
        // Cool site: tabs 0 and 1 list BXGJingxuan and WMLove, and tab 2 has 11 categories
        // starting with "都市言情".
        assertSiteScreen(open(X_CoolWebSiteActivity.class, X_CoolWebSiteActivity.Instance(app, false)), "爽文馆",
                new String[]{"精选", "排行", "分类"}, new String[]{"BXGJingxuan", "WMLove"}, "都市言情", 11);
        assertSiteScreen(open(X_JJWebSiteActivity.class, X_JJWebSiteActivity.Instance(app)), "言情馆",
                new String[]{"热门", "最新", "分类"}, new String[]{"JJHot", "JJNewest"}, "穿越小说", 12);
    }

    // 16
    @Test
    public void purchasedBooksListTheUsersPaidBooksPagedBySix() throws Exception {
        App1_AppUser user = AccountSyncService.getAppUser();
        // The user object is shared app-wide, so its paid ids are saved here and restored in
        // finally.
        Set<String> before = new HashSet<>(user.payedBookIds);
        user.payedBookIds.clear();
        try {
            Activity none = open(X_XWSubBookListActivity.class, X_XWSubBookListActivity.Instance(app));
            assertEquals(app.getString(R.string.ft_title_book_sublist), title(none));
            assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view).getVisibility());
            // With no paid ids, the screen shows its empty view and the no-more-data toast.
            assertEquals(app.getString(R.string.hint_no_more_data), toast());

            JSONArray books = seed("BBNovel");
            Set<String> paid = new HashSet<>();
            // Marks the first eight seed books as paid.
            for (int i = 0; i < 8; i++) {
                user.payedBookIds.add(books.getJSONObject(i).getString("id"));
                paid.add(books.getJSONObject(i).getString("title"));
            }
            Activity list = open(X_XWSubBookListActivity.class, X_XWSubBookListActivity.Instance(app));
            RecyclerView rv = list(list.getWindow().getDecorView(), R.id.recyle_view);
            // The list pages by six; scrolling down loads the remaining two.
            assertEquals(6, rowNames(rv).size());
            assertTrue(paid.containsAll(rowNames(rv)));
            rv.scrollBy(0, 100000);
            frames();
            assertEquals(paid, new HashSet<>(rowNames(rv)));
            assertEquals(8, rowNames(rv).size());

            View row = row(rv, 0);
            row.performClick();
            Intent detail = shadowOf(list).getNextStartedActivity();
            assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(text(row, R.id.txt_name), ((BBNovel) detail.getSerializableExtra("book_data")).title);
        } finally {
            user.payedBookIds.clear();
            user.payedBookIds.addAll(before);
        }
    }

    // ---- the screens as a user sees them

    private Activity openStoreFromShelf() throws Exception {
        // allowed at an earlier start (the first start's Allow runs the splash's init twice)
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Host.launch starts the app at the splash, and follow is expected to reach the shelf.
        Activity splash = Host.launch(app);
        Activity shelf = Host.follow(splash, 30000);
        assertEquals(XWFrameActivity.class, shelf.getClass());
        // Drains the intents the shelf started on its own, so that the next follow picks up what
        // the sync button starts.
        while (shadowOf(shelf).getNextStartedActivity() != null) {
            // what the shelf started on its own
        }
        // The shelf's sync button opens the store.
        shelf.findViewById(R.id.btn_app_sync).performClick();
        Activity store = Host.follow(shelf, 10000);
        assertEquals(X_BookStoreActivity.class, store.getClass());
        frames();
        return store;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before frames() lets its
        // loads arrive.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        frames();
        return a;
    }

    /** Lets posted replies arrive and the views lay out. */
    private static void frames() {
        // Runs the main-looper tasks due within the next 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The pull frame's scroller re-posts itself at once: run task by task with the clock moving. */
    private static void settleScroll() {
        // Each step advances the clock 5 ms and runs one task, capped at 1000 steps (5 s
        // simulated), and stops early once the looper is idle.
        for (int i = 0; i < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static Fragment page(ViewPager pager, int i) {
        // Asks the adapter for the fragment at that position; the checks here call it for pages
        // that have already been shown.
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, i);
    }

    private static RecyclerView list(View root, int id) {
        // The list rows live in the RecyclerView that RefreshRecyclerView wraps, returned by
        // real().
        return ((RefreshRecyclerView) root.findViewById(id)).real();
    }

    /** The row on screen at an adapter position. */
    private static View row(RecyclerView rv, int pos) {
        // Scrolling first makes sure a view holder is bound for the position; a row still off
        // screen fails the assertion.
        rv.scrollToPosition(pos);
        frames();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos + " on screen", h);
        return h.itemView;
    }

    private static String title(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The app's toast is its own text view. */
    private static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void assertPicks(View root, int[] slots, Set<String> from) {
        Set<String> shown = new HashSet<>();
        for (int id : slots) {
            shown.add(text(root.findViewById(id), R.id.txt_name));
        }
        // The set size proves the slots show distinct books, and containsAll proves each one comes
        // from the allowed titles.
        assertEquals("distinct picks", slots.length, shown.size());
        assertTrue(shown + " from " + from, from.containsAll(shown));
    }

    /** Clicks the entry, follows the book list it opens, checks its title and rows. */
    private static void assertBookList(Activity from, View entry, String title, Set<String> books) {
        // The entry must start X_BookListActivity, which follow then opens.
        entry.performClick();
        Activity list = Host.follow(from, 5000);
        assertEquals(X_BookListActivity.class, list.getClass());
        frames();
        assertEquals(title, title(list));
        assertEquals(title, books, new HashSet<>(rowNames(list(list.getWindow().getDecorView(), R.id.recyle_view))));
    }

    private static void assertCategories(Activity host, Fragment page, int count, String category, String table,
                                         String field, String[] sites, Class<?>... siteScreens) throws Exception {
        assertEquals(WMCategoryFragment.class, page.getClass());
        RecyclerView rv = list(page.getView(), R.id.recyclerView);
        List<String> names = rowNames(rv);
        assertEquals(count, names.size());
        // Row 0 holds a grid of site tiles. Each tile is built from the grid's adapter and
        // clicked, then the started screen is checked against siteScreens in the same order.
        GridView grid = row(rv, 0).findViewById(R.id.ft_list);
        assertEquals(sites.length, grid.getAdapter().getCount());
        for (int i = 0; i < sites.length; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            assertEquals(sites[i], text(tile, R.id.txt_title));
            grid.performItemClick(tile, i, 0);
            assertEquals(siteScreens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        // row 0 is the site tiles, the categories follow
        assertBookList(host, row(rv, 1 + names.indexOf(category)), category,
                seedTitles(table, r -> field.equals(r.optString("category"))));
    }

    private void assertSiteScreen(Activity site, String title, String[] tabNames, String[] tables,
                                  String firstCategory, int categories) throws Exception {
        assertEquals(title, title(site));
        TabLayout tabs = site.findViewById(R.id.sliding_tabs);
        ViewPager pager = site.findViewById(R.id.viewpager);
        assertEquals(3, tabs.getTabCount());
        // The walk runs from the last tab back to the first, so tab 0 is selected anew.
        for (int i = 2; i >= 0; i--) {
            tabs.getTabAt(i).select();
            frames();
            assertEquals(tabNames[i], tabs.getTabAt(i).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            if (i < 2) {
                assertEquals(seedTitles(tables[i], ALL), new HashSet<>(rowNames(list(page(pager, i).getView(), R.id.recyclerView))));
            }
        }
        List<String> names = rowNames(list(page(pager, 2).getView(), R.id.recyclerView));
        assertEquals(categories, names.size());
        assertEquals(firstCategory, names.get(0));
    }

    // ---- the data the app starts from: its assets and the store stand-in's seed

    private static String read(String path) {
        try {
            // Paths resolve against the working directory of the test run. A failed read becomes
            // an AssertionError, so it fails the test.
            return new String(Files.readAllBytes(Paths.get(path)), UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray seed(String table) throws Exception {
        return new JSONArray(read("stubs/data/bmob/" + table + ".json"));
    }

    private static Set<String> seedTitles(String table, Predicate<JSONObject> which) throws Exception {
        return titles(seed(table), which);
    }

    /**
     * Collects the titles of the rows the predicate accepts, as a set, so order and duplicates do
     * not matter.
     */
    private static Set<String> titles(JSONArray rows, Predicate<JSONObject> which) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            if (which.test(rows.optJSONObject(i))) {
                out.add(rows.optJSONObject(i).optString("title"));
            }
        }
        return out;
    }
}
