/*
 * Counts chapter turns and reading time since the last reset, and compares them with thresholds
 * from the app config to decide when an interstitial or a reward ad is due.
 */
package com.milevia.ad;

import com.milevia.ui.XApp;
import com.milevia.ui.XWFrameActivity;

public class ReadAdHelper {
    int chaptersRead;
    int nextChapterCount;
    public long startReadTime;

    public ReadAdHelper(){
        startReadTime = System.currentTimeMillis();
    }

    public void nextChapter(){
        chaptersRead++;
        nextChapterCount++;
    }

    public void preChapter(){
        chaptersRead++;
    }


    public void reset(){
        chaptersRead = 0;
        startReadTime = System.currentTimeMillis();
    }

    public boolean isShowInterAd(){
        long time = System.currentTimeMillis()- startReadTime;
        // Both conditions must hold: at least 20 seconds since the reset, and at least the
        // configured number of chapter turns.
        if(time>=20*1000&& chaptersRead>= XApp.getInstance().getAppConfig().getReadInterSkipChapterCount()){
            return true;
        }
        return false;
    }

    public boolean isShowRewardAd(){
        if(chaptersRead>= XApp.getInstance().getAppConfig().getReadRewardSkipChapterCount())
            return true;
        return false;
    }

    /**
     * Resets the counters before showing the ad, so the next check starts from zero; the result is
     * always true.
     */
    public boolean showInterAd(){
        reset();
        chaptersRead=0;
        startReadTime = System.currentTimeMillis();
        XWFrameActivity.showInterAD();
        return true;
    }
}
