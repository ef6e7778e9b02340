// Plain stand-in for org.mx.ad's reward ad (the app's ad wrapper, not served): it runs the
// Google rewarded video stand-in with the app's DiamondHelper as listener, so a shown video
// credits diamonds and each loaded video reaches the onRewardReady callbacks.
package org.mx.ad;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.milevia.ad.DiamondHelper;

public class XRewardAd {
    public interface onRewardReady {
        void onRewardReady();
    }

    private final Activity activity;
    private final RewardedVideoAd rewardedVideoAd;
    private final DiamondHelper helper;

    public XRewardAd(Activity activity) {
        this.activity = activity;
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        helper = new DiamondHelper(rewardedVideoAd);
        rewardedVideoAd.setRewardedVideoAdListener(helper);
    }

    public void addCallBack(onRewardReady callBack) {
        helper.addCallBack(callBack);
    }

    public void removeCallBack(onRewardReady callBack) {
        helper.removeCallBack(callBack);
    }

    public void load() {
        helper.loadRewardedVideoAd();
    }

    public void show() {
        if (rewardedVideoAd.isLoaded()) rewardedVideoAd.show();
    }

    public void onResume(Activity activity) {
        rewardedVideoAd.resume(activity);
    }

    public void onPause(Activity activity) {
        rewardedVideoAd.pause(activity);
    }

    public void onDestroy() {
        helper.onDestroy();
        rewardedVideoAd.destroy(activity);
    }
}
