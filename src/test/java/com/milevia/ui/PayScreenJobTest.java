/*
 * Opens the subscription screen and checks that its list shows the account row and the one
 * configured store SKU with price and description. Tapping the SKU's buy button asks the store,
 * which answers that the purchase did not complete. The test then checks that nothing was granted:
 * the billing helper logged the refusal, no activity started, no order dialog is open, the user is
 * neither VIP nor ad-free, diamonds stay at 0 and the in-app purchase list is empty. The
 * controller is kept in a field so the @After method can run the activity's full pause, stop and
 * destroy before AccountSyncService is torn down.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.milevia.firebase.AccountSyncService;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import space.sye.z.library.RefreshRecyclerView;

/** The VIP screen on the billing stand-in. */
public class PayScreenJobTest extends AppTestBase {
    /**
     * Set by the test so signOut can end the activity; still null if the test failed before
     * building it.
     */
    private org.robolectric.android.controller.ActivityController<XPayActivity> controller;

    @After
    public void signOut() {
        if (controller != null) {
            controller.pause().stop().destroy(); // it stays on the event bus while alive
        }
        // Pairs with the Init call the test makes.
        AccountSyncService.Destroy();
    }

    @Test
    public void vipScreenListsTheStoreSkusAndAnAttemptedPurchaseGrantsNothing() throws Exception {
        AccountSyncService.Init(false); // as the splash does: the device's free user
        controller = Robolectric.buildActivity(XPayActivity.class, XPayActivity.InstanceForSub(app)).setup();
        XPayActivity screen = controller.get();
        // real() unwraps the refresh view to the RecyclerView inside it.
        RecyclerView list = ((RefreshRecyclerView) screen.findViewById(R.id.recyclerView)).real();
        // Two items must be both counted by the adapter and laid out as children: the account row
        // and the single SKU row.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2, 10000));
        List<String> texts = Host.texts(list);
        assertTrue(texts.toString(), texts.contains("您当前会员级别："));
        assertTrue(texts.toString(), texts.contains("钻石：0"));
        // The store's listing of the configured SKU (item_remove_ad), with the app's own description.
        assertTrue(texts.toString(), texts.contains("去除广告"));
        assertTrue(texts.toString(), texts.contains("US$1.99"));
        assertTrue(texts.toString(), texts.contains("永久性清除广告"));

        // Child 1, the SKU row, holds the buy button.
        list.getChildAt(1).findViewById(R.id.btn_state_button).performClick();
        // A poll that never succeeds, used only to let the looper and app threads run for 300 ms.
        Host.idleUntil(() -> false, 300);
        // The store was asked and answered that the purchase did not complete (the billing client's log).
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IabHelper")) {
            // |= keeps refused true once any IabHelper line matches.
            refused |= item.msg.startsWith("Purchase of item_remove_ad not completed.");
        }
        assertTrue(refused);
        assertNull(shadowOf(screen).getNextStartedActivity());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes with no dialog, a dismissed one, or one without a trade-number field; only an
        // open order dialog fails it.
        assertTrue(latest == null || !latest.isShowing() || latest.findViewById(R.id.txt_trade_no) == null);
        assertFalse(AccountSyncService.isVIP());
        assertFalse(AccountSyncService.isHideAD());
        assertEquals(0, AccountSyncService.getAppUser().getDiamonds());
        // Billing API version 3 is passed, and the null continuation token asks for the first page
        // of owned in-app items.
        assertTrue(BillingServiceStandIn.get().getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }
}
