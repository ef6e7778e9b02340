/*
 * Drives the settings, help-text and feedback screens through Robolectric and checks what they
 * show against what they leave in app settings, the notification manager and the JSON table files
 * under the app's files directory. Before each test, services() brings up paths, fetchers, a guest
 * user keyed by this install's id, the account service and the shelf service, in that order. After
 * each test, stop() tears the two services down and wipes the cached user. toastAfter captures the
 * toast a click raises, and table reads a stored table back, so assertions can compare screen text
 * with stored rows.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.firebase.FeedBack;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import cn.bmob.v3.BmobInstallation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Settings (language, book cache, notification, account sync, about, copyright), the help text and feedback. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Runs before each test. The guest is saved before the account service starts, which is the
     * same order the missing-user test repeats after changing the saved user.
     */
    @Before
    public void services() {
        PathUtil.Init(); // what the splash loads before any screen
        BookContentFetcherCollection.Init();
        App1_AppUser guest = new App1_AppUser(); // this install's guest, not yet in the store
        // The uid is a fixed prefix plus the install id, so every test in this class uses the same
        // guest identity.
        guest.setUid("BBID:" + new BmobInstallation().getInstallationId());
        AppSettings.getInstance().saveCacheUser(guest);
        // Traditional-language mode starts off, which is the state settingsLanguageToggle expects
        // before its first click.
        AppSettings.getInstance().saveTransLanMode(false);
        AccountSyncService.Init(false);
        ShelfDataSyncService.Init();
        ShelfDataSyncService.Load(false);
    }

    /**
     * Destroys the two services in the reverse of their start order, then clears the cached user
     * so that a later test class does not inherit it.
     */
    @After
    public void stop() {
        ShelfDataSyncService.Destroy();
        AccountSyncService.Destroy();
        forgetUser();
    }

    /** Settings outlive a test in this JVM: leave no cached user behind for the next one. */
    static void forgetUser() {
        AppSettings.getInstance().saveStr("xbook_user_cache_v1", "");
        // File.delete returns false rather than throwing when the file is absent, so this also
        // works on a run that never created it.
        new File(PathUtil.DOWNLOAD_INFO_PATH, ".pix").delete();
    }

    /**
     * Runs the click and returns the text of the toast it raised, or null if none appeared within
     * the 10000 limit given to Host.idleUntil. The reset must come first, or a toast left by an
     * earlier step would satisfy the wait at once and its text would be returned.
     */
    static String toastAfter(Runnable click) {
        ShadowToast.reset();
        click.run();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Reads the JSON array stored for one table at files/bmob/<name>.json. A table that was never
     * written reads as an empty array, so to the tests a missing file and a size of 0 look the
     * same.
     */
    static JsonArray table(Context app, String name) throws Exception {
        File f = new File(app.getFilesDir(), "bmob/" + name + ".json");
        return f.exists() ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()
                : new JsonArray();
    }

    /**
     * Builds the settings activity from its own Instance intent, and setup() takes it through
     * create, start and resume.
     */
    private Activity settings() {
        return Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.Instance(app)).setup().get();
    }

    /**
     * While the mode is off, the label shows the traditional title. Each click flips both the
     * saved flag and the label, and the second click restores the flag.
     */
    @Test
    public void settingsLanguageToggle() {
        Activity settings = settings();
        TextView lan = settings.findViewById(R.id.txt_lanmode);
        assertEquals(app.getString(R.string.xw_title_lan_mode_trans), lan.getText().toString());
        lan.performClick();
        assertTrue(AppSettings.getInstance().isTransLanMode());
        assertEquals(app.getString(R.string.xw_title_lan_mode_si), lan.getText().toString());
        lan.performClick();
        assertFalse(AppSettings.getInstance().isTransLanMode());
    }

    /**
     * Puts one cached chapter file in the first shelf book's cache. Clearing the cache must then
     * delete that directory while the shelf keeps all 3 books that initBuiltInBooks added.
     */
    @Test
    public void settingsClearBookCacheDeletesShelfBooksCache() throws Exception {
        app.initBuiltInBooks();
        XWorkFavBook book = ShelfDataSyncService.getFavBooks().get(0);
        File cache = new File(BookContentFetcherCollection.getCacheRootPath(BaseBook.createFavBook(book)));
        // mkdirs returns false when the directory already exists, so isDirectory covers a cache
        // left behind by an earlier run.
        assertTrue(cache.mkdirs() || cache.isDirectory());
        Files.write(new File(cache, "1.txt").toPath(), "chapter".getBytes(StandardCharsets.UTF_8));
        Activity settings = settings();
        assertEquals(app.getString(R.string.xw_title_clear_cache_success),
                toastAfter(() -> settings.findViewById(R.id.txt_clear_book_cache).performClick()));
        assertFalse(cache.exists());
        assertEquals(3, ShelfDataSyncService.getFavBooks().size()); // the books stay on the shelf
    }

    /**
     * Selecting the item posts exactly one notification titled with the app name. Deselecting
     * removes it, so the manager then holds 0 notifications.
     */
    @Test
    public void settingsNotificationToggleShowsAndRemovesIt() {
        Activity settings = settings();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView item = settings.findViewById(R.id.txt_app_notifaction);
        item.performClick();
        assertTrue(AppSettings.getInstance().isShowAppInNotifaction() && item.isSelected());
        assertEquals(1, shadowOf(nm).size());
        assertEquals(app.getString(R.string.app_name),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
        item.performClick();
        assertFalse(AppSettings.getInstance().isShowAppInNotifaction() || item.isSelected());
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * Syncing a guest that is not yet in the store inserts exactly one row carrying its uid. The
     * objectId the store assigns must then appear both on the service's user and on the cached
     * user.
     */
    @Test
    public void settingsAccountSyncStoresTheUser() throws Exception {
        Activity settings = settings();
        String uid = AccountSyncService.getAppUser().getUid();
        assertEquals(app.getString(R.string.xw_sync_account_ok),
                toastAfter(() -> settings.findViewById(R.id.txt_account_sync).performClick()));
        JsonArray users = table(app, "App1_AppUser");
        assertEquals(1, users.size());
        assertEquals(uid, users.get(0).getAsJsonObject().get("uid").getAsString());
        assertEquals(users.get(0).getAsJsonObject().get("objectId").getAsString(), AccountSyncService.getAppUser().getObjectId());
        assertEquals(AccountSyncService.getAppUser().getObjectId(), AppSettings.getInstance().getCacheUser().getObjectId());
    }

    @Test
    public void settingsAccountSyncOfAUserMissingFromTheStoreFails() {
        App1_AppUser saved = AppSettings.getInstance().getCacheUser();
        saved.setObjectId("goneUser01"); // saved once, no longer in the store
        AppSettings.getInstance().saveCacheUser(saved);
        // Restarted after the saved user changed, so that the sync below runs for the user with
        // the stale objectId. The sync must then show the failure toast and must not leave the
        // loading indicator up.
        AccountSyncService.Destroy();
        AccountSyncService.Init(false);
        SettingsActivity settings = (SettingsActivity) settings();
        assertEquals(app.getString(R.string.xw_sync_account_failed),
                toastAfter(() -> settings.findViewById(R.id.txt_account_sync).performClick()));
        assertFalse(settings.isShowingLoading());
    }

    /**
     * The about screen is reached by following the activity that the settings click starts. Its
     * version label must match the exact string expected for this test build.
     */
    @Test
    public void settingsAboutShowsVersion() {
        Activity settings = settings();
        settings.findViewById(R.id.txt_about).performClick();
        Activity about = Host.follow(settings, 5000);
        assertEquals(AboutActivity.class, about.getClass());
        assertEquals("V2.1.0-[google-play]", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
    }

    @Test
    public void settingsCopyrightShowsOnlineCopyrightRowWithAppName() {
        Activity settings = settings();
        settings.findViewById(R.id.txt_copyright).performClick();
        Activity copyright = Host.follow(settings, 5000);
        assertEquals(CopyRightActivity.class, copyright.getClass());
        TextView tip = copyright.findViewById(R.id.txt_tip);
        assertTrue(Host.idleUntil(() -> tip.getText().toString().contains("尊重并保护"), 10000));
        assertTrue(tip.getText().toString().startsWith(app.getString(R.string.app_name)));
        assertFalse(tip.getText().toString().contains("{$App}") || tip.getText().toString().contains("已停用"));
    }

    /**
     * The help text also arrives asynchronously. The expected phrase must be followed directly by
     * the app name, which shows that the {$App} placeholder was substituted in place.
     */
    @Test
    public void appHelpTextIsTheType9Row() {
        Activity help = Robolectric.buildActivity(X_TextHelpActivity.class, X_TextHelpActivity.InstanceForApp(app)).setup().get();
        TextView tip = help.findViewById(R.id.txt_tip);
        assertTrue(Host.idleUntil(() -> tip.getText().toString().contains("欢迎使用"), 10000));
        assertTrue(tip.getText().toString().contains("欢迎使用" + app.getString(R.string.app_name)));
        assertFalse(tip.getText().toString().contains("{$App}"));
    }

    @Test
    public void feedbackListsNewestFirstAndSubmitsQuestions() throws Exception {
        // Feedback rows are matched by a BID made of the dd: prefix plus the install id, unlike
        // the BBID: prefix used for the user uid.
        String bid = "dd:" + new BmobInstallation().getInstallationId();
        String old = "第一个问题：怎么加书架", answered = "第二个问题：下载太慢";
        JsonArray rows = new JsonArray();
        rows.add(feedbackRow("f1", bid, old, 1000L, null));
        rows.add(feedbackRow("f2", bid, answered, 2000L, "已经优化"));
        // This row belongs to another device, so it must never show on this install's list.
        rows.add(feedbackRow("f3", "dd:other-device", "别人的问题内容", 3000L, null));
        // The table is written before the screen opens, so its first load reads these 3 rows.
        Files.write(new File(app.getFilesDir(), "bmob/FeedBack.json").toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));

        Activity screen = Robolectric.buildActivity(FeedBackActivity.class, FeedBackActivity.Instance(app)).setup().get();
        ListView list = screen.findViewById(R.id.content_list);
        // Exactly 2 items confirms that the other device's row was filtered out. Item 0 is the row
        // dated 2000 and item 1 the row dated 1000, so the list is newest first.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals(answered, ((FeedBack) list.getAdapter().getItem(0)).questContent);
        assertEquals(old, ((FeedBack) list.getAdapter().getItem(1)).questContent);
        assertTrue(Host.texts(list).contains("已经优化"));

        TextView input = screen.findViewById(R.id.txt_question_content);
        // The padded short text is rejected with the too-short toast, and nothing is stored: the
        // table still holds 3 rows.
        input.setText(" 太短 ");
        assertEquals(app.getString(R.string.hint_tip_question_content_short), toastAfter(() -> screen.findViewById(R.id.btn_sub).performClick()));
        assertEquals(3, table(app, "FeedBack").size());

        // A new question is stored (4 rows), moves to the top of the list, and clears the input.
        input.setText("新的问题：能否加夜间模式");
        assertEquals(app.getString(R.string.hint_new_feedback_tip), toastAfter(() -> screen.findViewById(R.id.btn_sub).performClick()));
        assertEquals(4, table(app, "FeedBack").size());
        assertEquals("新的问题：能否加夜间模式", ((FeedBack) list.getAdapter().getItem(0)).questContent);
        assertEquals("", input.getText().toString());

        input.setText(old); // the same text again: only its date moves it to the top
        // Submitting a question that is already stored shows the repeat toast and adds no row. The
        // list still holds 3 entries, with the old question now at position 0.
        assertEquals(app.getString(R.string.hint_tip_question_content_repeat), toastAfter(() -> screen.findViewById(R.id.btn_sub).performClick()));
        assertEquals(4, table(app, "FeedBack").size());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(old, ((FeedBack) list.getAdapter().getItem(0)).questContent);
    }

    /**
     * Builds one FeedBack row in the JSON shape the table file holds. reply may be null, and
     * Gson's addProperty then stores it as JSON null.
     */
    private static JsonObject feedbackRow(String objectId, String bid, String question, long date, String reply) {
        JsonObject r = new JsonObject();
        r.addProperty("objectId", objectId);
        r.addProperty("id", String.valueOf(question.hashCode())); // as setQuestContent keys it
        r.addProperty("BID", bid);
        r.addProperty("questContent", question);
        r.addProperty("questionDate", date);
        r.addProperty("reply", reply);
        r.addProperty("createdAt", "2019-01-01 08:00:00");
        r.addProperty("updatedAt", "2019-01-02 08:00:00");
        return r;
    }
}
