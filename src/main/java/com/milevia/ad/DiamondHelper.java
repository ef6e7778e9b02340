/*
 * Receives rewarded-video ad events from Google Mobile Ads and passes them on. When an ad finishes
 * loading, every registered XRewardAd.onRewardReady listener is notified. Opening or closing an ad
 * starts loading the next one. A completed reward credits diamonds to the signed-in user through
 * AccountSyncService and shows a toast. onDestroy drops the listeners and the ad, which turns
 * later load requests into no-ops.
 */
package com.milevia.ad;

import android.text.Html;
import android.text.Spanned;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.onedrop.reader.R;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.mx.ad.XRewardAd;

public class DiamondHelper implements RewardedVideoAdListener {
    RewardedVideoAd rewardedVideoAd = null;
    /**
     * Add, remove and clear take this list's own lock.
     */
    final List<XRewardAd.onRewardReady> rewardListeners = new ArrayList<>();

    public DiamondHelper(RewardedVideoAd rewardedVideoAd){
        this.rewardedVideoAd = rewardedVideoAd;
    }


    public void addCallBack(XRewardAd.onRewardReady onRewardReady){
        if(onRewardReady!=null)
        synchronized (rewardListeners) {
            rewardListeners.add(onRewardReady);
        }
    }

    public void removeCallBack(XRewardAd.onRewardReady onRewardReady){
        if(onRewardReady!=null)
            synchronized (rewardListeners) {
                rewardListeners.remove(onRewardReady);
            }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Iterates over a copy so that a listener can add or remove itself during its callback
        // without a ConcurrentModificationException.
        List<XRewardAd.onRewardReady> syncCopy = new ArrayList<XRewardAd.onRewardReady>(rewardListeners);
        for (XRewardAd.onRewardReady onRewardReady: syncCopy) {
            if(onRewardReady!=null){
                onRewardReady.onRewardReady();
            }
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        loadRewardedVideoAd();
    }



    public void loadRewardedVideoAd() {
        if(rewardedVideoAd!=null) {
            // Skips the request when an ad is already loaded, so repeated open and close events
            // don't queue extra loads.
            if (!rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.loadAd("YOUR_AD_UNIT_ID",
                        new AdRequest.Builder()
                                .addTestDevice(
                                        "YOUR_TEST_DEVICE_ID")
                                .build());
            }
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Credits at least 2 diamonds, and more if the reward amount is larger. Examples: amount 1
        // gives 2, amount 7 gives 7, and amount 15 is replaced by a random value from 4 to 10
        // (nextInt(7) + 4). Without a signed-in user nothing is credited.
        int diamonds = 2;
        if(rewardItem!=null) {
            if (AccountSyncService.getAppUser() != null) {
                diamonds = rewardItem.getAmount()>=2?rewardItem.getAmount():2;
                if (diamonds > 10) {
                    Random r = new Random(System.currentTimeMillis());
                    diamonds = r.nextInt(7) + 4;
                }
                AccountSyncService.doSetDiamond(AccountSyncService.getAppUser().getDiamonds() + diamonds);
                // The resource string is used as a format pattern for the diamond count, and the
                // result is then parsed as HTML for the styled toast.
                String tip = String.format("" + XApp.getInstance().getResources().getString(R.string.xw_reward_diamon_tip),diamonds);

                Spanned spanned = Html.fromHtml(tip);
                ToastUtil.showToast(XApp.getInstance(), spanned);
            }
        }

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    /**
     * Clears the listeners under the lock and nulls the ad, so loadRewardedVideoAd does nothing
     * afterwards.
     */
    public void onDestroy(){
        synchronized (rewardListeners){
            rewardListeners.clear();
        }

        rewardedVideoAd = null;
    }
}
