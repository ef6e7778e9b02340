package com.milevia.gIab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.android.vending.billing.BillingServiceStandIn;
import com.milevia.ppdata.PayRulesTest;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PayRulesTest.App.class)
public class TmpPayProbeTest {
    @Test
    public void probe() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper h = new IabHelper(act, "");
        final IabResult[] r = new IabResult[2];
        h.startSetup(res -> r[0] = res);
        assertTrue(r[0].isSuccess());
        BillingServiceStandIn.setOwnedForTest("item_remove_ad", "x");
        final Inventory[] inv = new Inventory[1];
        h.queryInventoryAsync(true, Arrays.asList("item_remove_ad", "vip30"), null, (res, i) -> { r[1] = res; inv[0] = i; });
        for (int k = 0; k < 50 && inv[0] == null; k++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println(r[1] + " " + inv[0].getSkuDetailList().size() + " " + inv[0].getSkuDetailList().get(0).getTitle() + " " + inv[0].getSkuDetailList().get(1).getPrice() + " purchases=" + inv[0].getAllPurchases().size());
        BillingServiceStandIn.setOwnedForTest(null, null);
        final IabResult[] p = new IabResult[1];
        h.launchPurchaseFlow(act, "item_remove_ad", 9000, (res, pur) -> p[0] = res, "pl");
        System.out.println(p[0] + " failure=" + p[0].isFailure());
        h.disposeWhenFinished();
    }
}
