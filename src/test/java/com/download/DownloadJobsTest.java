/*
 * Each test drives LocalDownloadManagerService through its bound client. The recorder appends
 * every callback to heard as a string, and the tests wait with waitFor, which advances the main
 * looper, until the expected string appears. Before each test the book's cache folder is removed,
 * the recorder is registered and the client is rebound. After each test, held site requests are
 * released and every service is destroyed. The tests cover the reader menu for a free and a paid
 * user, a plain queued download, a book with no readable chapter list, and a download that waits
 * for the network.
 */
package com.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.content.ShelfDataSyncService;
import com.google.gson.Gson;
import com.ft.core.XMessage;
import com.google.gson.JsonParser;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XPayActivity;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import xiaofei.library.hermeseventbus.HermesEventBus;

/** The whole-book download: the service queue and the reader menu's download item. */
public class DownloadJobsTest extends AppTestBase {
    /** 九霄剑歌 on the du1du stand-in: three chapters, listed by a directory page. */
    private final BaseBook book = new BaseBook().setBookId("3__/book/301/").setName("九霄剑歌").setChapterCount(3);
    /**
     * Holds entries of the forms "id process/max", "id finished true|false" and "id deleted". The
     * assertions match these exact formats.
     */
    private final List<String> heard = new ArrayList<>();
    private final LocalDownloadManagerService.LoalDownloadCallBack recorder = new LocalDownloadManagerService.LoalDownloadCallBack() {
        @Override
        public void onDownloadStateChanged(String bookId, int process, int max) {
            heard.add(bookId + " " + process + "/" + max);
        }

        @Override
        public void onDownloadStateFinished(String bookId, boolean isSuc) {
            heard.add(bookId + " finished " + isSuc);
        }

        @Override
        public void onDownloadDeleted(String bookId) {
            heard.add(bookId + " deleted");
        }
    };

    @Before
    public void bindClient() {
        // Clearing the cache first means hasCached sees only what the current test fetched.
        deleteTree(new File(BookContentFetcherCollection.getCacheRootPath(book)));
        LocalDownloadManagerService.Destroy(); // a binding left by an earlier test's app
        LocalDownloadManagerService.register(recorder);
        LocalDownloadManagerService.Init();
        // Binding completes asynchronously, so Instance stays null until the looper has run.
        assertTrue(waitFor(() -> LocalDownloadManagerService.Instance() != null));
    }

    @After
    public void unbindClient() {
        // Any chapter request still kept back by hold is let go before the services are torn down.
        Host.sites.release();
        LocalDownloadManagerService.unregister(recorder);
        LocalDownloadManagerService.Destroy();
        ShelfDataSyncService.Destroy();
        AccountSyncService.Destroy();
        new File(PathUtil.DOWNLOAD_INFO_PATH + "/.pix").delete(); // the stored user's file copy
    }

    @Test
    public void readerMenuDownloadsTheWholeBookForAPaidUserAndASecondTapStopsIt() throws Exception {
        // Started with no VIP stored, so the menu treats the reader as a free user.
        AccountSyncService.Init(false); // as the splash does: the device's free user
        ShelfDataSyncService.Init();
        BBNovel novel = new Gson().fromJson(seedRow("D1DBook", book.getId()), BBNovel.class);
        XWNovelReadActivity reader = Robolectric.buildActivity(XWNovelReadActivity.class,
                XWNovelReadActivity.InstanceForReadedRecord(app, novel)).setup().get();
        // Waits until a chapter is open and the first one is cached, so the page view exists and
        // can be tapped.
        assertTrue(waitFor(() -> !TextUtils.isEmpty(reader.getReadingChapter())
                && BookContentFetcherCollection.hasCached(book, "/book/301/1.htm")));
        View bookView = ((ViewGroup) reader.findViewById(R.id.f_container)).getChildAt(0);
        // A tap in the middle of the page opens the read menu.
        tap(bookView, bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        assertTrue(reader.isOpenMenu());
        View item = menuItem(reader.findViewById(R.id.ft_read_main_menu), reader.getString(R.string.download));
        TextView progress = item.findViewById(R.id.txt_progress);

        // A free user is asked to upgrade, and the dialog leads to the VIP screen; nothing is queued.
        item.performClick();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        upgrade.findViewById(R.id.txt_reward).performClick();
        assertEquals(XPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // This supplier never returns true, so the wait always runs its full 200 ms, giving any
        // queued work time before the check that nothing was queued.
        waitFor(() -> false, 200);
        // A null state means the book never entered the download queue.
        assertNull(LocalDownloadManagerService.Instance().getDownloadState(book.getId()));

        // A VIP (stored as the account service reads it): the menu shows the progress while chapter 2 is on its way.
        App1_AppUser vip = new App1_AppUser();
        vip.setUid("BBID:test-vip");
        vip.setVIP(true);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 30);
        // The expiry date is thirty days from now, so the stored user counts as a current VIP.
        vip.setVipExpireDate(end.getTime());
        AppSettings.getInstance().saveCacheUser(vip);
        // Initialised again so that the account service reads the VIP just stored.
        AccountSyncService.Init(false);
        tap(bookView, 1, 1); // close and reopen the menu
        tap(bookView, bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        assertTrue(reader.isOpenMenu());
        String ch2 = "/d1d/book/301/2.htm";
        // Keeps the second chapter's request waiting, so the download stays at 1/3 while the menu
        // is checked. The held path carries the site's own prefix, unlike the cache ids used
        // below.
        Host.sites.hold(ch2);
        item.performClick();
        waitFor(() -> false, 100);
        assertEquals("开始缓存图书内容，可以书架中查看下载进度！", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(reader.isFavBook());
        assertTrue(heard.toString(), waitFor(() -> heard.contains(book.getId() + " 1/3")));
        assertEquals("暂停", ((TextView) item.findViewById(R.id.item_text)).getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // One of three chapters is shown as 33.3%, with one decimal.
        assertEquals("33.3%", progress.getText().toString());

        // The second tap stops it: the chapter under way is the last one fetched.
        item.performClick();
        assertTrue(heard.toString(), waitFor(() -> heard.contains(book.getId() + " deleted")));
        Host.sites.release();
        // Once the held chapter is released, the deleted entries in heard must reach two in total.
        assertTrue(waitFor(() -> heard.stream().filter(h -> h.endsWith(" deleted")).count() == 2));
        assertEquals(reader.getString(R.string.download), ((TextView) item.findViewById(R.id.item_text)).getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        // Chapter 3 is never cached, because the stop came while chapter 2 was under way.
        assertFalse(BookContentFetcherCollection.hasCached(book, "/book/301/3.htm"));

        // Tapped again, it fetches the rest of the book and the item returns to its plain look.
        item.performClick();
        assertTrue(heard.toString(), waitFor(() -> heard.contains(book.getId() + " finished true")));
        for (int i = 1; i <= 3; i++) {
            assertTrue(BookContentFetcherCollection.hasCached(book, "/book/301/" + i + ".htm"));
        }
        assertEquals(reader.getString(R.string.download), ((TextView) item.findViewById(R.id.item_text)).getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void queuedBookIsFetchedChapterByChapterIntoTheCache() throws Exception {
        // Queued directly, without going through the reader or the VIP check.
        LocalDownloadManagerService.Instance().startDownloadBook(book);

        assertTrue(heard.toString(), waitFor(() -> heard.contains(book.getId() + " finished true")));
        List<Chapter> dir = BookContentFetcherCollection.getContentFetcher(book).getDirectoryFromPrimaryCacheSync(book);
        int chapters = 0;
        for (Chapter c : dir) {
            if (!c.isVolume()) {
                chapters++;
                assertTrue(c.getId(), BookContentFetcherCollection.hasCached(book, c.getId()));
            }
        }
        assertEquals(3, chapters);
        // Progress is reported from 0/3 through to 3/3.
        assertTrue(heard.toString(), heard.contains(book.getId() + " 0/3"));
        assertTrue(heard.toString(), heard.contains(book.getId() + " 3/3"));
        // A book that has finished no longer has a download state.
        assertNull(LocalDownloadManagerService.Instance().getDownloadState(book.getId()));
    }

    @Test
    public void aBookWhoseChapterListCannotBeReadEndsAsFailed() {
        // The site has no book with this id, so reading its chapter list fails.
        BaseBook gone = new BaseBook().setBookId("3__/book/999/").setName("无此书").setChapterCount(3); // not on the site
        LocalDownloadManagerService.Instance().startDownloadBook(gone);

        assertTrue(waitFor(() -> heard.stream().anyMatch(h -> h.startsWith(gone.getId() + " finished"))));
        assertTrue(heard.toString(), heard.contains(gone.getId() + " finished false"));
    }

    @Test
    public void offlineTheQueuedBookWaitsUntilTheNetworkReturns() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline. The earlier value is kept in online
        // so it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        LocalDownloadManagerService.Destroy();
        // The service is rebound while offline, so it starts without a network.
        Host.bindDownloadService(app); // the service (re)starts while the device is offline
        LocalDownloadManagerService.Init();
        assertTrue(waitFor(() -> LocalDownloadManagerService.Instance() != null));

        LocalDownloadManagerService.Instance().startDownloadBook(book);
        // 0/0 is reported because the chapter list has not been read yet.
        assertTrue(heard.toString(), waitFor(() -> heard.contains(book.getId() + " 0/0")));
        // A fixed 300 ms pause, to show that the book stays idle rather than starting late.
        waitFor(() -> false, 300);
        assertFalse(LocalDownloadManagerService.Instance().getDownloadState(book.getId()).isDownloading());
        // Not even the book's cache folder has been created.
        assertFalse(new File(BookContentFetcherCollection.getCacheRootPath(book)).exists());

        // Back online, NetWorkUtil's receiver posts 1537 and the waiting book is fetched.
        shadowOf(cm).setActiveNetworkInfo(online);
        HermesEventBus.getDefault().post(XMessage.obtain(1537));
        assertTrue(heard.toString(), waitFor(() -> heard.contains(book.getId() + " finished true")));
        assertTrue(BookContentFetcherCollection.hasCached(book, "/book/301/3.htm"));
    }

    private static String seedRow(String table, String id) throws Exception {
        // The seed file is looked up relative to the working directory, and rows are matched on
        // their "id" field.
        try (FileReader in = new FileReader("stubs/data/bmob/" + table + ".json")) {
            for (com.google.gson.JsonElement row : new JsonParser().parse(in).getAsJsonArray()) {
                if (id.equals(row.getAsJsonObject().get("id").getAsString())) {
                    return row.toString();
                }
            }
        }
        // The id is carried in the failure, so a missing seed row names the book.
        throw new AssertionError(id);
    }

    /** The user's tap on the page. */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, which is read as a tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the menu's slide
    }

    /** The clickable item of the read menu whose label is title. */
    private static View menuItem(View v, String title) {
        for (TextView label : Host.views(v, TextView.class)) {
            if (title.equals(label.getText().toString())) {
                // The label's parent is the clickable item. Null is returned when no label
                // matches.
                return (View) label.getParent();
            }
        }
        return null;
    }

    /** Runs the main looper and its clock (the service thread's 20 ms delays run on it) until done. */
    static boolean waitFor(BooleanSupplier done) {
        // The default limit is ten seconds.
        return waitFor(done, 10000);
    }

    static boolean waitFor(BooleanSupplier done, long ms) {
        return Host.idleUntil(() -> {
            // Each round advances the main looper by 50 ms before checking, so delayed posts run
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        }, ms);
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        // Deleted after its children, because a directory can only be removed once it is empty.
        f.delete();
    }
}
