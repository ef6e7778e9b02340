/*
 * Drives the shelf activity's navigation drawer through Robolectric, using shelf helpers shared
 * from ShelfJobsTest. Each test opens a shelf for a user built from a uid and a diamond count. It
 * then acts on the NavigationView by reading header texts, invoking menu items by id, or finding
 * dialogs among those Robolectric records as shown. The account test also reads and rewrites the
 * local user table, a JSON array under the app's files directory, to check that account sync
 * creates a row and then merges into it. Assertions check started intents, toasts, AppSettings'
 * cached user and AccountSyncService's state.
 */
package com.milevia.ui;

import static com.milevia.ui.ShelfJobsTest.openShelf;
import static com.milevia.ui.ShelfJobsTest.settle;
import static com.milevia.ui.ShelfJobsTest.shelfNames;
import static com.milevia.ui.ShelfJobsTest.toastText;
import static com.milevia.ui.ShelfJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The shelf's drawer: account header, items, diamonds for ad removal, rewarded video. */
public class DrawerJobsTest extends AppTestBase {

    @After
    public void close() {
        ShelfJobsTest.closeShelves();
    }

    private static String text(View root, int id) {
        // The cast fails the test at once if the id names no TextView; a missing view gives a
        // NullPointerException instead.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View header(XWFrameActivity shelf) {
        // Index 0 is the drawer's first header view, which holds the account fields the tests
        // read.
        return ((NavigationView) shelf.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static void tapItem(XWFrameActivity shelf, int id) {
        ((NavigationView) shelf.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The shown dialog holding view id, or null. */
    private static Dialog shownDialogWith(int id) {
        // getShownDialogs also keeps dialogs shown earlier, so isShowing filters out dismissed
        // ones; the first still-open dialog holding the view is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    private File userTable() {
        // The local store's user table, a JSON array of user rows keyed by uid.
        return new File(app.getFilesDir(), "bmob/App1_AppUser.json");
    }

    private JsonObject storedRow(String uid) throws Exception {
        // Returns null both before the table file exists and when no row has the uid, so callers
        // can't tell the two cases apart.
        if (!userTable().exists()) return null;
        // The whole file is parsed as one JSON array; every row must carry a uid field, or the
        // lookup below throws.
        JsonArray rows = new JsonParser().parse(new String(Files.readAllBytes(userTable().toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (int i = 0; i < rows.size(); i++) {
            if (uid.equals(rows.get(i).getAsJsonObject().get("uid").getAsString())) return rows.get(i).getAsJsonObject();
        }
        return null;
    }

    @Test
    public void drawerHeaderShowsStoredUserAndAccountTapSyncsWithStore() throws Exception {
        App1_AppUser u = user("u-header", 35);
        // A VIP user whose yyyyMMdd expiry the header shows with dashes inserted, e.g. 20991231 as
        // 2099-12-31.
        u.setVIP(true);
        u.setVipExpireDate("20991231");
        XWFrameActivity shelf = openShelf(u);
        View header = header(shelf);
        assertEquals("秀才", text(header, R.id.txt_nickName));
        assertEquals("钻石：35", text(header, R.id.txt_wealth));
        assertEquals("会员有效期至：2099-12-31", text(header, R.id.txt_vip_status));
        assertEquals(View.VISIBLE, header.findViewById(R.id.iv_king).getVisibility());

        // no row in the store yet: the sync creates it
        header.findViewById(R.id.v_account).performClick();
        // The success toast marks the end of the sync; the wait is capped at 10 seconds.
        assertTrue(Host.idleUntil(() -> "账号同步成功".equals(toastText()), 10000));
        JsonObject row = storedRow("u-header");
        assertNotNull(row);
        // The created row copies the local diamond count, 35.
        assertEquals(35, row.get("diamonds").getAsInt());

        // the store's copy became lifetime VIP with more diamonds (bought elsewhere): the sync merges
        row.addProperty("vipExpireDate", "");
        row.addProperty("diamonds", 50);
        JsonArray rows = new JsonArray();
        rows.add(row);
        // The edited row is written back as a one-element array, replacing the whole file.
        Files.write(userTable().toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
        header.findViewById(R.id.v_account).performClick();
        // The nickname change is the sign that the merge reached the UI, so it is polled first and
        // the other fields are checked after it.
        assertTrue(Host.idleUntil(() -> "状元".equals(text(header, R.id.txt_nickName)), 10000));
        assertEquals("钻石：50", text(header, R.id.txt_wealth));
        assertEquals("终身会员", text(header, R.id.txt_vip_status));
        // The store's 50 wins over the local 35 and reaches the cached user as well as the header.
        assertEquals(50, AppSettings.getInstance().getCacheUser().getDiamonds());
        // Still one row: the merge updated the existing uid instead of appending a new row.
        assertEquals(1, new JsonParser().parse(new String(Files.readAllBytes(userTable().toPath()), StandardCharsets.UTF_8)).getAsJsonArray().size());

        // a plain user is a 书虫
        XWFrameActivity plain = openShelf(user("u-plain", 0));
        assertEquals("书虫", text(header(plain), R.id.txt_nickName));
        assertEquals("普通用户", text(header(plain), R.id.txt_vip_status));
    }

    @Test
    public void drawerItemsOpenTheirScreensRateAndSwitchScript() {
        XWFrameActivity shelf = openShelf(user("u-items", 0));
        tapItem(shelf, R.id.nav_read_history);
        // getNextStartedActivity pops the recorded intent, so each check consumes only the start
        // made by the tap before it.
        assertEquals(X_XWHistoryActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        tapItem(shelf, R.id.nav_setting);
        assertEquals(SettingsActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        tapItem(shelf, R.id.nav_help);
        // Host.follow gives back the activity the shelf started, so the help screen's own loading
        // can then be awaited.
        Activity help = Host.follow(shelf, 5000);
        assertTrue(help instanceof X_TextHelpActivity);
        assertTrue(Host.idleUntil(() -> text(help.getWindow().getDecorView(), R.id.txt_tip).startsWith("欢迎使用一滴小说"), 10000));

        tapItem(shelf, R.id.nav_feedback);
        // Feedback goes through a chooser that wraps a mailto SENDTO intent, and the mail body
        // carries the user's uid.
        Intent chooser = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UID:u-items"));

        tapItem(shelf, R.id.nav_rate);
        Intent market = shadowOf(shelf).getNextStartedActivity();
        // Rating opens this package's market page and records it in settings: the rated flag, a
        // rate count of 5 and no further rate-us tip.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(AppSettings.getInstance().isUserHasRateUs());
        assertEquals(5, AppSettings.getInstance().getRateCount());
        assertFalse(app.isShowRateUsTip());

        // simplified/traditional: the shelf's names convert and the item's title changes; and back
        boolean trans = AppSettings.getInstance().isTransLanMode();
        // Two taps: the first flips the mode from whatever it was, and the second flips it back,
        // so the test leaves the setting as it found it.
        for (int i = 0; i < 2; i++) {
            tapItem(shelf, R.id.nav_chang_lan_mode);
            trans = !trans;
            assertEquals(trans, AppSettings.getInstance().isTransLanMode());
            // The shelf book's name in the current script; the list of names is the failure
            // message.
            assertTrue(shelfNames(shelf).toString(), shelfNames(shelf).contains(trans ? "山城舊事" : "山城旧事"));
            assertEquals(trans ? "切换为简体" : "切换为繁體", ((NavigationView) shelf.findViewById(R.id.nav_view))
                    .getMenu().findItem(R.id.nav_chang_lan_mode).getTitle().toString());
        }
    }

    @Test
    public void withNoMailOrMarketAppFeedbackOpensFeedbackScreenAndRateToastsButIsSaved() {
        XWFrameActivity shelf = openShelf(user("u-noapps", 0));
        shadowOf(app).checkActivities(true); // only the app's own activities answer
        // The finally block restores Robolectric's default of resolving any intent, so later tests
        // can start outside activities again.
        try {
            tapItem(shelf, R.id.nav_feedback);
            // With no mail app to answer, feedback falls back to the in-app feedback screen.
            assertEquals(FeedBackActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
            tapItem(shelf, R.id.nav_rate);
            assertEquals("未找到应用市场，无法评分", toastText());
            // The rating is recorded as done even though no market could be opened.
            assertTrue(AppSettings.getInstance().isUserHasRateUs());
        } finally {
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void enoughDiamondsExchangeForAdRemovalAfterConfirm() throws Exception {
        // 900 diamonds against the 800 price should leave 100 after the exchange.
        XWFrameActivity shelf = openShelf(user("u-rich", 900));
        tapItem(shelf, R.id.nav_exchange_vip);
        // The confirm dialog is found by its txt_vip button, and the button's root view holds the
        // tip text.
        Dialog confirm = shownDialogWith(R.id.txt_vip);
        View root = confirm.findViewById(R.id.txt_vip).getRootView();
        assertEquals("您现有900颗钻石，确定花费800颗钻石兑换免广告特权吗？", text(root, R.id.txt_tip));
        confirm.findViewById(R.id.txt_vip).performClick();
        settle();
        assertEquals("兑换成功，已花费800颗钻石，广告已为您去除", toastText());
        App1_AppUser stored = AppSettings.getInstance().getCacheUser();
        assertEquals(100, stored.getDiamonds());
        assertTrue(stored.removeADFlag);
        assertTrue(AccountSyncService.isHideAD());
        // The header's no-ad icon and the stored row update asynchronously, so both are polled.
        assertTrue(Host.idleUntil(() -> header(shelf).findViewById(R.id.iv_noad).getVisibility() == View.VISIBLE, 5000));
        assertEquals("钻石：100", text(header(shelf), R.id.txt_wealth));
        assertTrue(Host.idleUntil(() -> {
            // storedRow throws checked exceptions that a BooleanSupplier can't; a failed read
            // counts as not yet, and the poll tries again.
            try {
                JsonObject row = storedRow("u-rich");
                return row != null && row.get("removeADFlag").getAsBoolean() && row.get("diamonds").getAsInt() == 100;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void tooFewDiamondsToastThePriceAndChangeNothing() {
        // 799 is one below the 800 price, so the exchange is refused before any confirm dialog
        // appears.
        XWFrameActivity shelf = openShelf(user("u-poor", 799));
        tapItem(shelf, R.id.nav_exchange_vip);
        assertEquals("钻石不足，兑换免广告需要800颗钻石，看视频可赚取钻石", toastText());
        assertNull(shownDialogWith(R.id.txt_vip));
        // The live user keeps all 799 diamonds, and ads stay on.
        assertEquals(799, AccountSyncService.getAppUser().getDiamonds());
        assertFalse(AccountSyncService.isHideAD());
    }

    @Test
    public void rewardedVideoReadyShowsTipAndWatchingAddsDiamonds() {
        // A user without ad removal gets the rewarded-video tip as soon as the shelf opens.
        XWFrameActivity shelf = openShelf(user("u-video", 3));
        Dialog tip = shownDialogWith(R.id.txt_reward);
        assertNotNull(tip);
        assertEquals("看一段视频即可获得最多10颗钻石，钻石可兑换免广告特权", text(tip.findViewById(R.id.txt_reward).getRootView(), R.id.txt_tip));
        // The watch button pays 5 here, so 3 + 5 = 8 must show in the live user, the cached user
        // and the header.
        tip.findViewById(R.id.txt_reward).performClick();
        settle();
        assertFalse(tip.isShowing());
        assertEquals("恭喜获得5颗钻石！", toastText());
        assertEquals(8, AccountSyncService.getAppUser().getDiamonds());
        assertEquals(8, AppSettings.getInstance().getCacheUser().getDiamonds());
        assertEquals("钻石：8", text(header(shelf), R.id.txt_wealth));
    }

    @Test
    public void adFreeUserGetsNoRewardTipNorShelfBanner() {
        App1_AppUser u = user("u-adfree", 3);
        // The flag is set before opening, so the shelf is built ad-free from the start.
        u.removeADFlag = true;
        XWFrameActivity shelf = openShelf(u);
        assertNull(shownDialogWith(R.id.txt_reward));
        assertEquals(View.GONE, shelf.findViewById(R.id.ad_container).getVisibility());
        assertEquals(View.VISIBLE, header(shelf).findViewById(R.id.iv_noad).getVisibility());
    }
}
