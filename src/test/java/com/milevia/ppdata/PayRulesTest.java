/*
 * Checks the purchase payload round trip in PayLoadUtil and PayUtil.isPayed's rule for whether a
 * book counts as paid. Before each test the account and shelf services are started, the shared
 * user is reset to non-VIP with an empty expiry, and the paid-book set is emptied. The tests then
 * set VIP status, expiry or paid ids before asking. Both services are destroyed after each test.
 */
package com.milevia.ppdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.content.ShelfDataSyncService;
import com.milevia.api.beans.App1_AppUser;
import com.facebook.soloader.SoLoader;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** The purchase payload check and the rule deciding who may download a whole book. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PayRulesTest.App.class)
public class PayRulesTest {
    /** The app, with Fresco's native loader in test mode (no native libraries here). */
    public static class App extends XApp {
        /**
         * SoLoader must be put in test mode before super.onCreate, which starts the app's own
         * setup.
         */
        @Override
        public void onCreate() {
            SoLoader.setInTestMode();
            super.onCreate();
        }
    }

    private App1_AppUser user;

    /**
     * Resets the user object shared through AccountSyncService and clears the paid-book set, so no
     * test sees what an earlier one granted.
     */
    @Before
    public void freeUser() {
        AccountSyncService.Init(false);
        ShelfDataSyncService.Init();
        user = AccountSyncService.getAppUser();
        user.setVIP(false);
        user.setVipExpireDate("");
        ShelfDataSyncService.doUpdatePayedBooks(new HashSet<String>());
    }

    @After
    public void tearDown() {
        // Destroys the services in the reverse order of their Init calls.
        ShelfDataSyncService.Destroy();
        AccountSyncService.Destroy();
    }

    @Test
    public void payloadComesBackOnlyForItsSkuAndUser() {
        Map<String, String> extras = new HashMap<>();
        extras.put("book", "4__1001");
        // The payload carries the sku and the extras. It is checked against the pay UUID of the
        // current account.
        String payload = PayLoadUtil.payLoad("item_remove_ad", extras);
        String uid = AccountSyncService.getPayUUID();

        HashMap<String, String> out = new HashMap<>();
        // A match returns true and copies the extras back into the given map.
        assertTrue(PayLoadUtil.vertify(payload, "item_remove_ad", uid, out));
        assertEquals("4__1001", out.get("book"));

        // A wrong sku, a wrong user id, or a bare sku string in place of a payload each fail the
        // check.
        assertFalse(PayLoadUtil.vertify(payload, "item_vip_30", uid, new HashMap<String, String>()));
        assertFalse(PayLoadUtil.vertify(payload, "item_remove_ad", uid + "-other", new HashMap<String, String>()));
        assertFalse(PayLoadUtil.vertify("item_remove_ad", "item_remove_ad", uid, new HashMap<String, String>()));
    }

    @Test
    public void freeUserHasPaidForNothing() {
        assertFalse(PayUtil.isPayed("4__1001"));
    }

    @Test
    public void vipPaysEveryBookUntilTheTermEnds() {
        user.setVIP(true);
        user.setVipExpireDate(daysFromNow(3));
        assertTrue(PayUtil.isPayed("4__1001"));

        user.setVIP(true);
        user.setVipExpireDate(daysFromNow(-3));
        assertFalse(PayUtil.isPayed("4__1001"));
    }

    @Test
    public void paidBookIsPaidAndNoOther() {
        // Only ids in the paid set count; any other book id stays unpaid.
        ShelfDataSyncService.doUpdatePayedBooks(Collections.singleton("4__1001"));
        assertTrue(PayUtil.isPayed("4__1001"));
        assertFalse(PayUtil.isPayed("5__2001"));
    }

    /**
     * Calendar carries the day offset across month and year ends. A negative count gives a date in
     * the past.
     */
    private static java.util.Date daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }
}
