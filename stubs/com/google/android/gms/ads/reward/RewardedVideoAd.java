// Plain stand-in for Google Mobile Ads' RewardedVideoAd (Google's ad service is not rebuilt
// here). An ad loads at once (reported on the main thread, as the SDK does); show() plays no
// video but reports opened, started, rewarded with the ad unit's reward, and closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    /** The reward configured for the ad unit. */
    static final String REWARD_TYPE = "diamond";
    static final int REWARD_AMOUNT = 5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded, loading, destroyed;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (loaded || loading || destroyed) return;
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            if (destroyed) return;
            loaded = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        RewardedVideoAdListener l = listener;
        if (l == null) return;
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoStarted();
        l.onRewarded(new RewardItem(REWARD_TYPE, REWARD_AMOUNT));
        l.onRewardedVideoAdClosed();
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
