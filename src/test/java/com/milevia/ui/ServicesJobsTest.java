/*
 * Robolectric tests of the background work: the account bootstrap run from the launcher, the shelf
 * sync worker, the push services, the connectivity messages, and the keep-alive services. Tests
 * seed the cached user through AppSettings and the store through the bmob JSON files. They then
 * drive the code on the paused main looper, advancing the clock where a delay is involved. The
 * shelf controller field and ShelfDataSyncService are shared state, and close() tears them down
 * after every test. table and user come from the other job tests.
 */
package com.milevia.ui;

import static com.milevia.ui.SettingsJobsTest.table;
import static com.milevia.ui.ShelfJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Adapter;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.download.LocalDownloadManagerService;
import com.ft.core.XMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.reader.XWFirebaseInstanceIDService;
import com.milevia.reader.XWFirebaseMessagingService;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

/** The background services: account bootstrap, shelf update sync, push, network state, keep-alive. */
public class ServicesJobsTest extends AppTestBase {
    /**
     * A test keeps its frame activity here so close() can destroy it even after a failed
     * assertion.
     */
    private ActivityController<XWFrameActivity> shelf;

    @After
    public void close() {
        // The pause, stop and destroy order matches the activity lifecycle.
        if (shelf != null) shelf.pause().stop().destroy();
        ShelfDataSyncService.Destroy(); // stops a sync worker a test started
    }

    private static String text(Activity a, int id) {
        // Reads the text of a view inside the navigation drawer's first header.
        return ((TextView) ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id)).getText().toString();
    }

    private static JsonObject row(JsonArray rows, String uid) {
        for (JsonElement r : rows) {
            // Returns the first row whose uid matches, or null when there is none.
            if (uid.equals(r.getAsJsonObject().get("uid").getAsString())) return r.getAsJsonObject();
        }
        return null;
    }

    /** From the launcher, the user allowing, to the shelf: the splash's loader runs the bootstrap. */
    private Activity start() throws Exception {
        // Permissions are answered only if the splash asked for them; the chain of activities is
        // followed for up to 30 s and must end on the shelf frame.
        Activity splash = Host.launch(app);
        if (shadowOf(splash).getLastRequestedPermission() != null) Host.answerPermissions(splash, true);
        Activity shown = Host.follow(splash, 30000);
        assertEquals(XWFrameActivity.class, shown.getClass());
        return shown;
    }

    @Test
    public void startBootstrapsGuestOrCachedUserMergedWithStoreCopyAndExpiredVipDropped() throws Exception {
        // nothing cached: this device's guest, saved to the store
        AppSettings.getInstance().saveStr("xbook_user_cache_v1", "");
        // With the user cache blanked, the bootstrap falls back to this device's guest.
        start();
        String guest = App1_AppUser.getDefaultDeviceUser().getUid(); // "BBID:" and the installation id
        assertTrue(guest.startsWith("BBID:"));
        assertEquals(guest, AccountSyncService.getAppUser().getUid());
        // The guest has also been saved as a row of the store's user table.
        assertNotNull(row(table(app, "App1_AppUser"), guest));

        // cached: a VIP whose term ended, with 5 diamonds; the store's copy has 40 and no ads
        App1_AppUser cached = user("u-boot", 5);
        // The cached user is a VIP whose expiry date is long past, so the bootstrap treats the
        // term as over.
        cached.setVIP(true);
        cached.setVipExpireDate("20000101");
        AppSettings.getInstance().saveCacheUser(cached);
        JsonArray rows = table(app, "App1_AppUser");
        JsonObject stored = new JsonObject();
        stored.addProperty("objectId", "bootuser01");
        stored.addProperty("uid", "u-boot");
        stored.addProperty("diamonds", 40);
        stored.addProperty("removeADFlag", true);
        rows.add(stored);
        // The store's copy is written back so the bootstrap finds it for the cached uid.
        Files.write(new File(app.getFilesDir(), "bmob/App1_AppUser.json").toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
        Activity shown = start();
        // The drawer shows 40, not 5: the store copy's diamonds win over the cache.
        assertTrue(Host.idleUntil(() -> "钻石：40".equals(text(shown, R.id.txt_wealth)), 10000));
        App1_AppUser me = AccountSyncService.getAppUser();
        assertEquals("u-boot", me.getUid());
        assertEquals("bootuser01", me.getObjectId());
        assertTrue(AccountSyncService.isHideAD());
        // The merged user, diamonds included, is saved back to the cache.
        assertEquals(40, AppSettings.getInstance().getCacheUser().getDiamonds());
        assertFalse(AccountSyncService.isVIP()); // the term is over
        // Dropping the expired VIP also clears the expiry string.
        assertEquals("", me.getStrVipExpireDate());
    }

    @Test
    public void shelfSyncMarksBookWhoseSiteGainedAChapterUpdatedDropsItsChapterListAndTellsShelf() throws Exception {
        String id = "3__/book/302/";
        // Initialisation order: paths, content fetchers, cached user, account, then the shelf,
        // which is cleared so only this book is on it.
        PathUtil.Init();
        BookContentFetcherCollection.Init();
        AppSettings.getInstance().saveCacheUser(user("u-sync", 0));
        AccountSyncService.Init(false);
        ShelfDataSyncService.Init();
        ShelfDataSyncService.clear();
        // the book is on the shelf, its chapter list read earlier
        BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(id);
        // The book is read through its site's fetcher, then stored in the cache database and on
        // the shelf.
        BBNovel known = fetcher.getBook(id, null);
        app.getDBHelper().syncCacheBook(known);
        app.getDBHelper().createOrUpdateFavReadBook(XWorkFavBook.createFromFullBook(known));
        BaseBook book = BaseBook.createBaseBook(known);
        // Reading the chapter list into the primary cache creates the file that the sync is
        // expected to delete.
        fetcher.getDirectoryFromPrimaryCacheSync(book);
        File chapterList = new File(fetcher.getCacheDirPath(book));
        assertTrue(chapterList.exists());
        // the shelf last synced nine hours ago, the rules just now; the splash starts the worker
        AppSettings.getInstance().saveLong("shelf_sync_time", System.currentTimeMillis() - 9 * 3600 * 1000L);
        // Nine hours back is 32,400,000 ms, which makes the shelf due for a sync; the rule sync
        // time is set to now so it is not due.
        AppSettings.getInstance().saveParserModelSyncTime(System.currentTimeMillis());
        ShelfDataSyncService.Load(true);
        LocalDownloadManagerService.Destroy();
        shelf = Robolectric.buildActivity(XWFrameActivity.class, XWFrameActivity.Instance(app)).setup();
        Adapter grid = ((android.widget.GridView) shelf.get().findViewById(R.id.gv_shelf)).getAdapter();

        Host.sites.addChapter(id, "第三章 夜访", "夜里有人敲门，说家里的老人病了。\n他背起药箱，跟着那人走进了雨里。");
        // Advancing the paused clock five minutes lets the worker's first check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the worker's first check
        // The shelf grid must show a non-zero new-chapter count for the book, which shows the
        // shelf was told.
        assertTrue(Host.idleUntil(() -> {
            for (int i = 0; i < grid.getCount(); i++) {
                XWorkFavBook b = (XWorkFavBook) grid.getItem(i);
                if (b.getBookId().equals(id) && b.getNewChapterCnt() != 0) return true;
            }
            return false;
        }, 10000));
        assertTrue(app.getDBHelper().getCacheBook(id).isUpdate());
        assertFalse(chapterList.exists());
        // The recorded sync time is within the last minute.
        assertTrue(System.currentTimeMillis() - AppSettings.getInstance().getLastSyncTime() < 60000);
    }

    @Test
    public void pushServicesResolveFromTheirActionsStartAndTakeAMessage() {
        // Services and actions are paired by index.
        List<Class<? extends Service>> services = Arrays.asList(XWFirebaseMessagingService.class, XWFirebaseInstanceIDService.class);
        String[] actions = {"com.google.firebase.MESSAGING_EVENT", "com.google.firebase.INSTANCE_ID_EVENT"};
        for (int i = 0; i < 2; i++) {
            Intent event = new Intent(actions[i]).setPackage(app.getPackageName())
                    .putExtra("from", "/topics/updates").putExtra("title", "新章节");
            // Resolving the action through the package manager checks that the manifest routes it
            // to this service.
            assertEquals(services.get(i).getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
            ServiceController<? extends Service> c = Robolectric.buildService(services.get(i), event).create().startCommand(0, 1);
            // After one start command the service has stopped itself.
            assertTrue(shadowOf(c.get()).isStoppedBySelf()); // handled, done
            c.destroy();
        }
    }

    /** Records the codes posted on the app's event bus. */
    public static class Recorder {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void on(XMessage m) {
            // Only codes 1537 and 1538 are recorded; other messages on the bus are ignored.
            if (m.what == 1537 || m.what == 1538) codes.add(m.what);
        }
    }

    @Test
    public void connectivityChangesPostTheUpAndDownMessages() {
        // Setting up the frame activity registers the network callbacks that the loops below
        // invoke.
        shelf = Robolectric.buildActivity(XWFrameActivity.class, XWFrameActivity.Instance(app)).setup(); // registers
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that connectivity can be restored.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        Recorder r = new Recorder();
        HermesEventBus.getDefault().register(r);
        try {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            // Every registered callback is told the network is lost; idling delivers the posted
            // message, and exactly one 1538 is expected.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(ShadowNetwork.newInstance(1));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(1538), r.codes);

            r.codes.clear();
            shadowOf(cm).setActiveNetworkInfo(wifi);
            // Restoring wifi and calling onAvailable must post exactly one 1537.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(1537), r.codes);
        } finally {
            // Unregistering in finally keeps the recorder off the bus for later tests.
            HermesEventBus.getDefault().unregister(r);
        }
    }

    @Test
    public void keepAliveServicesStartedDirectlyLoadUserAndShelfAndStartDownloadClient() {
        // The test run's handler is kept so it can be put back after each service installs its
        // own.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        PathUtil.Init();
        for (Class<? extends Service> cls : Arrays.asList(XStoreDumpService.class, XReadDumpService.class)) {
            // Each service gets its own uid and shelf book, so one service's result cannot pass
            // for the other's.
            String uid = "u-" + cls.getSimpleName();
            AppSettings.getInstance().saveCacheUser(user(uid, 7));
            XWorkFavBook fav = new XWorkFavBook();
            fav.setBookId("5__/txt/20" + (cls == XStoreDumpService.class ? 1 : 2) + ".html");
            app.getDBHelper().createOrUpdateFavReadBook(fav); // on the shelf from an earlier run
            // The download manager is destroyed first, so a non-null Instance() later shows that
            // this service started it.
            LocalDownloadManagerService.Destroy();
            ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
            Thread.setDefaultUncaughtExceptionHandler(handler); // theirs ends the process: not the test run's
            // The service loads the cached user and the shelf by itself; the fav book is matched
            // with contains.
            assertTrue(cls.getSimpleName(), Host.idleUntil(() -> uid.equals(AccountSyncService.getAppUser().getUid())
                    && ShelfDataSyncService.getFavBooks().contains(fav), 10000));
            // the client starts 2 s after the loads return: the clock runs on until it has
            assertTrue(cls.getSimpleName(), Host.idleUntil(() -> {
                // Each poll advances the paused clock 100 ms, so after enough polls the 2 s delay
                // has passed and the client starts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return LocalDownloadManagerService.Instance() != null;
            }, 10000));
            // Destroying the service before the next class keeps the two runs apart.
            c.destroy();
        }
    }
}
