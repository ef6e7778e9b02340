/*
 * Opens the shelf activity the way the splash enters it and checks the grid order and badges, the
 * long-press manage dialog, the night-mode button and the download progress. openShelf saves the
 * given user, starts paths, fetchers and both sync services, empties and reloads the shelf, adds
 * the built-in books and drops any download binding before building the activity. Every controller
 * it builds goes into OPEN, so the @After hook can pause, stop and destroy each one. settle
 * advances the main looper 300 ms after each action, and shelfNames, badge and longPress then read
 * the grid children laid out by that pass.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.api.utils.FileHelper;
import com.download.LocalDownloadManagerService;
import com.facebook.drawee.drawable.FadeDrawable;
import com.ft.core.dialog.ConfirmDialog;
import com.ft.core.dialog.FavReadsManageDialog;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.firebase.AccountSyncService;
import com.milevia.widget.FTGridView;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

/** The shelf's jobs, entered from XWFrameActivity.Instance as the splash enters it. */
public class ShelfJobsTest extends AppTestBase {

    /**
     * The splash's load (account, shelf service, built-in books on an empty shelf) with the given
     * stored user, then the shelf from its Instance intent.
     */
    static XWFrameActivity openShelf(App1_AppUser user) {
        // Saved first, so the start sequence below runs with this test's stored user.
        AppSettings.getInstance().saveCacheUser(user);
        PathUtil.Init();
        BookContentFetcherCollection.Init();
        AccountSyncService.Init(false);
        ShelfDataSyncService.Init();
        // clear runs before Load, so the shelf carries no books over from an earlier test before
        // the built-in ones are added.
        ShelfDataSyncService.clear();
        ShelfDataSyncService.Load(false);
        XApp.getInstance().initBuiltInBooks();
        LocalDownloadManagerService.Destroy(); // a new process: no binding left from an earlier test
        ActivityController<XWFrameActivity> shelf = Robolectric.buildActivity(XWFrameActivity.class,
                XWFrameActivity.Instance(XApp.getInstance())).setup();
        // Recorded here so that closeShelves tears this shelf down even when a later assertion in
        // the test fails.
        OPEN.add(shelf);
        settle();
        return shelf.get();
    }

    /**
     * Static because the helpers that fill and empty it are static. Because it lives across tests,
     * closeShelves clears it after each one.
     */
    private static final List<ActivityController<XWFrameActivity>> OPEN = new ArrayList<>();

    /** The shelves a test opened are closed after it (their download binding and subscriptions go). */
    static void closeShelves() {
        for (ActivityController<XWFrameActivity> c : OPEN) {
            // Ends each activity through pause, stop and destroy, the same order a real activity's
            // lifecycle follows.
            c.pause().stop().destroy();
        }
        OPEN.clear();
    }

    @After
    public void close() {
        closeShelves();
    }

    static App1_AppUser user(String uid, int diamonds) {
        App1_AppUser u = new App1_AppUser();
        u.setUid(uid);
        u.setDiamonds(diamonds);
        return u;
    }

    /** Runs posted work and the frames that lay out what it changed. */
    static void settle() {
        // Advances 300 ms of simulated main-looper time instead of calling idle(), so delayed
        // posts due within that window run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The book names on the shelf, in grid order. */
    static List<String> shelfNames(XWFrameActivity shelf) {
        // Reads the grid's laid-out child views, not its adapter, so settle must have run after
        // any change before the names are current.
        FTGridView grid = shelf.findViewById(R.id.gv_shelf);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.wgt_bookshelf_item_name_view)).getText().toString());
        }
        return names;
    }

    /**
     * Does not reset or wait: it returns the text of whatever toast was shown last, or null if
     * none.
     */
    static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Linear search of the shelf service's books by id, returning null when the id is not on the
     * shelf.
     */
    private static XWorkFavBook shelfBook(String bookId) {
        for (XWorkFavBook b : ShelfDataSyncService.getFavBooks()) {
            if (b.getBookId().equals(bookId)) return b;
        }
        return null;
    }

    @Test
    public void shelfShowsBooksNewestReadFirstAndTapOpensReaderAtLastChapter() throws Exception {
        XWFrameActivity shelf = openShelf(user("u-shelf", 0));
        // the reader leaves 九霄剑歌 at chapter 2: it becomes the newest read
        Thread.sleep(5);
        XWorkFavBook read = shelfBook("3__/book/301/");
        read.setLastReadChapterId("2");
        read.setLastReadChapterName("第二章");
        // The book is already on the shelf, and the count of 3 asserted below shows that this call
        // updates it rather than adding a second copy.
        ShelfDataSyncService.addFavBooks(read);
        settle();
        // the device locale is not traditional Chinese: the names show as stored, simplified
        assertEquals("九霄剑歌", shelfNames(shelf).get(0));
        assertEquals(3, shelfNames(shelf).size());
        FTGridView grid = shelf.findViewById(R.id.gv_shelf);
        View first = grid.getChildAt(0);
        // A non-null controller shows that the cover view was given an image to load.
        assertNotNull(((FrescoImageView) first.findViewById(R.id.wgt_bookshelf_item_cover_view)).getController());
        assertEquals(R.drawable.ft_read_book_status_wanben, badge(first)); // finished
        assertEquals(R.drawable.ft_read_book_status_lianzai, badge(grid.getChildAt(shelfNames(shelf).indexOf("烟火人间")))); // ongoing

        // Tapping the first item must start the reader with a ReadBookInfo extra carrying this
        // book's id and chapter "2", the chapter set above.
        grid.performItemClick(first, 0, 0);
        Intent next = shadowOf(shelf).getNextStartedActivity();
        assertEquals(XWNovelReadActivity.class.getName(), next.getComponent().getClassName());
        ReadBookInfo info = (ReadBookInfo) next.getSerializableExtra("ft_read_start_key");
        assertEquals("3__/book/301/", info.book_id);
        assertEquals("2", info.chapterId);
    }

    /** The status badge's drawable resource (the placeholder of its Fresco hierarchy). */
    private static int badge(View item) {
        Drawable root = ((FrescoImageView) item.findViewById(R.id.iv_book_status)).getHierarchy().getTopLevelDrawable();
        // getCurrent is applied to the root and to layer 1 so that it steps through wrapping
        // drawables down to the drawable whose source resource Robolectric records.
        Drawable placeholder = ((FadeDrawable) root.getCurrent()).getDrawable(1).getCurrent();
        return shadowOf(placeholder).getCreatedFromResId();
    }

    @Test
    public void longPressManageDialogInfoClearCacheAndDelete() throws Exception {
        XWFrameActivity shelf = openShelf(user("u-manage", 0));
        FTGridView grid = shelf.findViewById(R.id.gv_shelf);
        // Positions are looked up by name because the grid order depends on read times, not on a
        // fixed list.
        int pos = shelfNames(shelf).indexOf("山城旧事");
        XWorkFavBook book = (XWorkFavBook) grid.getItemAtPosition(pos);

        // the title, and book info opens the detail page
        FavReadsManageDialog dialog = longPress(shelf, grid, pos);
        assertEquals("山城旧事", ((TextView) dialog.getView().findViewById(R.id.txt_title)).getText().toString());
        dialog.getView().findViewById(R.id.txt_book_info).performClick();
        settle();
        assertEquals(XWNovelDetailActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        // clear cache empties the book's chapter cache
        cacheChapter(BaseBook.createFavBook(book), "1");
        // The dialog is opened afresh by a new long press before each of its three actions.
        dialog = longPress(shelf, grid, pos);
        dialog.getView().findViewById(R.id.txt_clear_book_cache).performClick();
        settle();
        assertFalse(BookContentFetcherCollection.hasCached(BaseBook.createFavBook(book), "1"));
        assertEquals("缓存清除操作成功", toastText());

        // delete, after the confirm dialog, removes it from the shelf and the database
        dialog = longPress(shelf, grid, pos);
        dialog.getView().findViewById(R.id.txt_delete_book).performClick();
        settle();
        // Delete only shows a ConfirmDialog, found by its class-name tag. Its right button
        // confirms, and only after that is the book gone from the grid (2 left) and from the
        // database.
        ConfirmDialog confirm = (ConfirmDialog) shelf.getFragmentManager().findFragmentByTag(ConfirmDialog.class.getName());
        confirm.getView().findViewById(R.id.alert_right_btn).performClick();
        settle();
        assertFalse(shelfNames(shelf).contains("山城旧事"));
        assertEquals(2, shelfNames(shelf).size());
        assertNull(XApp.getInstance().getDBHelper().getFavBookByBookId(book.getBookId()));
    }

    @Test
    public void manageDialogKeepsItsTitleAndBookAfterRecreate() {
        XWFrameActivity shelf = openShelf(user("u-rotate", 0));
        FTGridView grid = shelf.findViewById(R.id.gv_shelf);
        int pos = shelfNames(shelf).indexOf("山城旧事");
        XWorkFavBook book = (XWorkFavBook) grid.getItemAtPosition(pos);
        longPress(shelf, grid, pos);
        // Recreating the activity while the dialog fragment is shown rebuilds both from saved
        // state.
        OPEN.get(0).recreate(); // rotation while the dialog is shown
        settle();
        // The old reference still points at the destroyed instance, so it is replaced with the new
        // one from the same controller.
        shelf = OPEN.get(0).get();
        FavReadsManageDialog dialog = (FavReadsManageDialog) shelf.getFragmentManager().findFragmentByTag(FavReadsManageDialog.class.getName());
        assertEquals("山城旧事", ((TextView) dialog.getView().findViewById(R.id.txt_title)).getText().toString());
        dialog.getView().findViewById(R.id.txt_book_info).performClick();
        // The book_id extra must match the book captured before recreate, which shows that the
        // restored dialog still knows which book it was opened for.
        assertEquals(book.getBookId(), shadowOf(shelf).getNextStartedActivity().getStringExtra("book_id"));
    }

    private static FavReadsManageDialog longPress(XWFrameActivity shelf, FTGridView grid, int pos) {
        // Calls the long-click listener directly with the item's child view, passing the position
        // both as position and as id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        settle();
        DialogFragment f = (DialogFragment) shelf.getFragmentManager().findFragmentByTag(FavReadsManageDialog.class.getName());
        // A missing dialog fails here rather than later as a NullPointerException in the caller.
        assertNotNull(f);
        return (FavReadsManageDialog) f;
    }

    @Test
    public void nightModeButtonFlipsFlagAndReadingThemeSaved() {
        XWFrameActivity shelf = openShelf(user("u-night", 0));
        boolean night = XApp.getInstance().isNightMode();
        View button = shelf.findViewById(R.id.btn_app_night_mode);
        // Two clicks, so the test ends with night mode back where it started. Each click must flip
        // the app flag, the button's selected state and the saved flag together, and must set the
        // reading theme to NIGHT when on and CLASSIC when off.
        for (int i = 0; i < 2; i++) {
            button.performClick();
            night = !night;
            assertEquals(night, XApp.getInstance().isNightMode());
            assertEquals(night, button.isSelected());
            assertEquals(night, AppSettings.getInstance().isNightMode());
            assertEquals(night ? ReadThemeName.NIGHT : ReadThemeName.CLASSIC,
                    AppSettings.getInstance().getAppSettingInfo().getReadStyle());
        }
    }

    @Test
    public void downloadProgressShowsOnShelfAndFinishedToast() throws Exception {
        XWFrameActivity shelf = openShelf(user("u-download", 0));
        // the shelf starts the download service and registers one second after creation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(Host.idleUntil(() -> LocalDownloadManagerService.Instance() != null, 10000));
        // a built-in shelf book (the reader tests read 山城旧事)
        BaseBook book = BaseBook.createFavBook(shelfBook("19__/book/1901/"));
        // chapter 1 was read (cached) before, and no other (the cache outlives earlier tests' apps);
        // chapter 3's page is held so the download stays under way
        FileHelper.deleteFileDirectory(new File(BookContentFetcherCollection.getCacheDirPath(book)));
        cacheChapter(book, "1.html");
        // Only the URL's path is held: site 19's base path plus the book's chapter 3 page.
        String chapter3 = new URL(Host.sites.baseUrl(19)).getPath() + "/book/1901/3.html";
        Host.sites.hold(chapter3);
        try {
            LocalDownloadManagerService.Instance().startDownloadBook(book); // as the detail page and reader start it
            FTGridView grid = shelf.findViewById(R.id.gv_shelf);
            int pos = shelfNames(shelf).indexOf("烟火人间");
            assertTrue(shelfNames(shelf) + " " + ((TextView) grid.getChildAt(pos).findViewById(R.id.wgt_download_tip)).getText(),
                    Host.idleUntil(() -> {
                        // settle runs inside the wait condition, so each poll re-lays out the grid
                        // with the latest progress before the tip is read.
                        settle();
                        return "下载：1/3章".equals(((TextView) grid.getChildAt(pos).findViewById(R.id.wgt_download_tip)).getText().toString());
                    }, 10000));
            // No toast may appear yet: the finished toast must come only after the held chapter
            // has been served.
            assertEquals(null, toastText());
            Host.sites.release();
            boolean ok = Host.idleUntil(() -> "<<烟火人间>>离线缓存完成！".equals(toastText()), 10000);
            assertTrue(toastText() + " " + ((TextView) grid.getChildAt(pos).findViewById(R.id.wgt_download_tip)).getText(), ok);
            settle();
            // Once the download finishes, the progress tip is hidden and chapter 3 is in the
            // cache.
            assertEquals(View.GONE, grid.getChildAt(pos).findViewById(R.id.wgt_download_tip).getVisibility());
            assertTrue(BookContentFetcherCollection.hasCached(book, "3.html"));
        } finally {
            // Released again in finally, so that a failed assertion does not leave the page held
            // for later tests.
            Host.sites.release();
        }
    }

    /** A chapter's text in the book's cache, where the fetcher keeps it. */
    static void cacheChapter(BaseBook book, String chapterId) throws Exception {
        File chapter = new File(BookContentFetcherCollection.getChapterLocalCachePath(book, chapterId));
        chapter.getParentFile().mkdirs();
        // The hasCached assertion makes a path the fetcher does not read fail at setup, before the
        // test relies on the cache.
        Files.write(chapter.toPath(), "第一章 正文".getBytes(StandardCharsets.UTF_16));
        assertTrue(BookContentFetcherCollection.hasCached(book, chapterId));
    }
}
