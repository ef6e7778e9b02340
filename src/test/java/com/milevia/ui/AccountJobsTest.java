/*
 * Drives the account screens under Robolectric and checks what they change: the settings
 * transfer-out and transfer-in dialogs, the VIP pay screen with its help page, and a purchase that
 * must not be granted. Each test first seeds this install's user through user(), then builds the
 * screen it needs, so the screen starts from that user. Results are read from toasts, from
 * AccountSyncService, from the AppSettings cache and from the JSON tables under the app's bmob
 * folder. After each test, stop() closes the pay screen if one was opened, clears the owned
 * purchase, shuts down both sync services and forgets the user.
 */
package com.milevia.ui;

import static com.milevia.ui.SettingsJobsTest.table;
import static com.milevia.ui.SettingsJobsTest.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.api.content.ShelfDataSyncService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ppdata.PayLoadUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import cn.bmob.v3.BmobInstallation;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.stream.Collectors;

/** Account transfer between devices, the VIP screen and the purchase grant path. */
public class AccountJobsTest extends AppTestBase {

    /** This install's user, stored by the start's account bootstrap, with the given wealth. */
    private void user(int diamonds, boolean vip, String vipExpire) {
        // The tests later read these values back through AccountSyncService.getAppUser(), for
        // example 5 diamonds after user(5, ...), so the user is cached before
        // AccountSyncService.Init runs.
        PathUtil.Init();
        App1_AppUser u = new App1_AppUser();
        // The uid has the same "BBID:" form as the old user's row in the transfer-in test; the
        // transfer-out test expects a stored code's BID to equal it.
        u.setUid("BBID:" + new BmobInstallation().getInstallationId());
        u.setDiamonds(diamonds);
        u.setVIP(vip);
        u.setVipExpireDate(vipExpire);
        AppSettings.getInstance().saveCacheUser(u);
        AppSettings.getInstance().saveTransLanMode(false);
        AccountSyncService.Init(true);
        ShelfDataSyncService.Init();
    }

    /**
     * Set only by vipScreenWithProducts; it stays null in tests that never open the pay screen,
     * which is why stop() checks it.
     */
    private ActivityController<XPayActivity> payScreen;

    @After
    public void stop() {
        if (payScreen != null) {
            payScreen.pause().stop().destroy(); // leaves the event bus, as a closed screen does
        }
        // Clears the owned item that the purchase test sets, so that item does not carry over into
        // the next test.
        BillingServiceStandIn.setOwnedForTest(null, null);
        // The services are shut down in the reverse of the order user() starts them.
        ShelfDataSyncService.Destroy();
        AccountSyncService.Destroy();
        SettingsJobsTest.forgetUser();
    }

    private Activity settings() {
        // setup() takes the screen through create, start and resume, so its items can be clicked;
        // each call builds a new settings screen.
        return Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.Instance(app)).setup().get();
    }

    /** Opens the transfer dialog from the settings item, types the code and confirms; the toast that follows. */
    private static String transfer(Activity settings, int item, String code) {
        settings.findViewById(item).performClick();
        // Read right after the click, so this relies on the click showing the dialog at once.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.icv)).setText(code);
        return toastAfter(() -> d.findViewById(R.id.btn_ok).performClick());
    }

    /**
     * Appends the row to the table's current rows and writes the whole array back to
     * files/bmob/<table>.json as UTF-8, replacing the file.
     */
    private void addRow(String table, JsonObject row) throws Exception {
        JsonArray rows = table(app, table);
        rows.add(row);
        Files.write(new File(app.getFilesDir(), "bmob/" + table + ".json").toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void accountTransferOutStoresTheCodeAndRefusesShortOnes() throws Exception {
        user(0, false, "");
        String uid = AccountSyncService.getAppUser().getUid();
        Activity settings = settings();
        // A five-character code gets the invalid-code tip and nothing is stored; the six-character
        // codes below are accepted.
        assertEquals(app.getString(R.string.xw_tip_trans_code_invalided), transfer(settings, R.id.txt_account_trans_from, "12345"));
        assertEquals(0, table(app, "BBTransCode").size());

        assertEquals(app.getString(R.string.xw_tip_trans_from_success), transfer(settings, R.id.txt_account_trans_from, "A1B2C3"));
        assertEquals(app.getString(R.string.xw_tip_trans_from_success), transfer(settings, R.id.txt_account_trans_from, "Z9Y8X7"));
        JsonArray codes = table(app, "BBTransCode"); // the second code replaces the first
        assertEquals(1, codes.size());
        // The single remaining row ties the newest code to this install's uid.
        assertEquals(uid, codes.get(0).getAsJsonObject().get("BID").getAsString());
        assertEquals("Z9Y8X7", codes.get(0).getAsJsonObject().get("transCode").getAsString());
    }

    @Test
    public void accountTransferInBringsTheOldUsersDiamondsAndVip() throws Exception {
        user(5, false, "");
        // The old device's user: 120 diamonds and VIP until 20991231.
        JsonObject old = new JsonObject();
        old.addProperty("objectId", "olduser001");
        old.addProperty("uid", "BBID:OLDPHONE");
        old.addProperty("diamonds", 120);
        old.addProperty("isVIP", true);
        old.addProperty("vipExpireDate", "20991231");
        addRow("App1_AppUser", old);
        // Links OLD123 to the old user through BID, in the same shape the transfer-out test finds
        // stored.
        JsonObject code = new JsonObject();
        code.addProperty("objectId", "code000001");
        code.addProperty("BID", "BBID:OLDPHONE");
        code.addProperty("transCode", "OLD123");
        addRow("BBTransCode", code);
        Activity settings = settings();

        // "OLD" is refused for its form before any lookup; "NOPE00" is well formed but has no row;
        // after both attempts the balance is still the 5 that was seeded.
        assertEquals(app.getString(R.string.xw_tip_trans_code_invalided), transfer(settings, R.id.txt_account_trans_to, "OLD"));
        assertEquals(app.getString(R.string.xw_trans_code_not_exist), transfer(settings, R.id.txt_account_trans_to, "NOPE00"));
        assertEquals(5, AccountSyncService.getAppUser().getDiamonds());

        assertEquals(app.getString(R.string.xw_trans_success), transfer(settings, R.id.txt_account_trans_to, "OLD123"));
        App1_AppUser me = AccountSyncService.getAppUser();
        // 120, not 5 + 120 = 125: the old user's balance replaces this one instead of being added
        // to it.
        assertEquals(120, me.getDiamonds());
        assertTrue(AccountSyncService.isVIP());
        assertEquals("20991231", me.getStrVipExpireDate());
        assertEquals(120, AppSettings.getInstance().getCacheUser().getDiamonds());
        for (JsonElement r : table(app, "App1_AppUser")) { // this user's row in the store too
            if (r.getAsJsonObject().get("objectId").getAsString().equals(me.getObjectId())) {
                assertEquals(120, r.getAsJsonObject().get("diamonds").getAsInt());
            }
        }
        assertEquals(0, table(app, "BBTransCode").size()); // a code is used once

        // the code this device gave out, entered on this device
        transfer(settings, R.id.txt_account_trans_from, "SAME12");
        assertEquals(app.getString(R.string.xw_tip_same_deivce_trans_tip), transfer(settings, R.id.txt_account_trans_to, "SAME12"));
        assertEquals(120, AccountSyncService.getAppUser().getDiamonds());
    }

    private Activity vipScreenWithProducts() {
        // InstanceForSub builds the screen, and its controller is kept so that stop() can tear it
        // down.
        payScreen = Robolectric.buildActivity(XPayActivity.class, XPayActivity.InstanceForSub(app)).setup();
        Activity pay = payScreen.get();
        // The state button and the diamond status are waited for, up to 10000 ms, instead of being
        // read at once.
        assertTrue(Host.idleUntil(() -> pay.findViewById(R.id.btn_state_button) != null
                && pay.findViewById(R.id.txt_diamonds_status) != null, 10000));
        return pay;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void vipScreenShowsStatusAndDiamondsAndOpensHelp() throws Exception {
        user(900, true, "20991231");
        Activity pay = vipScreenWithProducts();
        // 20991231 is shown as 2099-12-31.
        assertTrue(text(pay, R.id.txt_vip_status), text(pay, R.id.txt_vip_status).contains("2099-12-31"));
        assertEquals("钻石：900", text(pay, R.id.txt_diamonds_status));
        TextView status = pay.findViewById(R.id.txt_vip_status);
        // Index 0 of getCompoundDrawables is the drawable on the left.
        assertTrue("the VIP icon has a size to draw", status.getCompoundDrawables()[0].getBounds().width() > 0);

        pay.findViewById(R.id.txt_help).performClick();
        // Host.follow gets 5000 ms to return the screen that the help click started.
        Activity help = Host.follow(pay, 5000);
        assertEquals(X_TextHelpActivity.class, help.getClass());
        assertTrue(Host.idleUntil(() -> text(help, R.id.txt_tip).contains("开通" + app.getString(R.string.app_name) + "会员"), 10000));
    }

    /**
     * A purchase the billing stand-in reports as paid carries no signature, and IabHelper takes
     * only purchases whose signature verifies against PCVal.getEPK(), which is empty: the owned
     * purchase is left out of the inventory, so it is neither consumed nor granted, and buying it
     * again is answered "already owned", a failure. The grant path is out of reach without a key.
     */
    @Test
    public void purchaseSetPaidByTestIsNotGrantedWithoutAVerifiedSignature() throws Exception {
        user(0, false, "");
        // Marks item_remove_ad as owned, with a payload that PayLoadUtil builds from the item id
        // and an empty map.
        BillingServiceStandIn.setOwnedForTest("item_remove_ad", PayLoadUtil.payLoad("item_remove_ad", new HashMap<String, String>()));
        Activity pay = vipScreenWithProducts();
        pay.findViewById(R.id.btn_state_button).performClick();
        // The condition never holds, so this only lets the looper run for 500 ms while the
        // purchase flow logs.
        Host.idleUntil(() -> false, 500);
        // All IabHelper log lines are joined into one string, which also serves as the assertion
        // message.
        String log = ShadowLog.getLogsForTag("IabHelper").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("Left out, signature does not verify"));
        assertTrue(log, log.contains("Purchase of item_remove_ad not completed.")); // answered "already owned"

        assertFalse(AccountSyncService.isHideAD());
        assertEquals(0, AccountSyncService.getAppUser().getDiamonds());
        assertEquals(0, table(app, "BBPayRecord").size());
        assertEquals("钻石：0", text(pay, R.id.txt_diamonds_status));
        assertEquals("", text(pay, R.id.txt_vip_status));
        // Billing API version 3, in-app type: the owned list still holds one item.
        assertEquals(1, BillingServiceStandIn.get().getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size()); // still owned: never consumed
    }
}
