/*
 * Serializable app configuration holding ad rates, prices, counts and ad unit ids. Each ad-display
 * check depends only on AccountSyncService.isHideAD(), not on the rate fields. newDefault() fills
 * the ad unit ids from string resources. The search table list is rebuilt on every request.
 */
package com.api.bb;

import com.onedrop.reader.R;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MXRConfig implements Serializable {
    public int enterCnt = 2;
    public int vip1Price = 800;
    public int defaultPrice = 50;
    public int maxStoreCnt = 10;
    public List<Integer> freeSrcType = new ArrayList<>();
    public int minReward = 20;
    public boolean tFlag = false;
    public boolean fullCoverMode = true;
    public boolean showADGlobalFlag = true;
    public int rewardSkipChaptCnt = 3;
    public int readBanShowRate = 100;
    public boolean detailFromWeb = false;
    public int detailBanShowRate = 110;
    public int searchBanShowRate = 110;
    public int frameBanShowRate = 30;
    public int readInterRate = 110;
    public int readInterADSkipCnt = 2;
    public int rewardRate = 20;
    int version = 3;
    private int shelfBanRate = 50;
    public int showRateUsRate = 50;
    public int taleInterADRate = 50;

    public String appId;
    public String banner;
    public String inter;
    public String reward;
    private List<String> searchTables = new ArrayList<>();

    public void load() {

    }

    /**
     * Returns the configured count, which defaults to 3.
     */
    public int getReadRewardSkipChapterCount() {
        return rewardSkipChaptCnt;
    }

    /**
     * This and every other isShow/isShelf check return the inverse of
     * AccountSyncService.isHideAD(), so they all switch together.
     */
    public boolean isShowReadBannerAd() {
        return !AccountSyncService.isHideAD();
    }

    public boolean isShowFrameTopBannerAd() {
        return !AccountSyncService.isHideAD();
    }

    public boolean isShowDetilBannerAd() {
        return !AccountSyncService.isHideAD();
    }

    /**
     * Counts every source type as free.
     */
    public boolean isFreeBook(int srcType) {
        return true;
    }

    public boolean isShowSearchBannerAd() {
        return !AccountSyncService.isHideAD();
    }


    public boolean isShelfBannerAd() {
        return !AccountSyncService.isHideAD();
    }

    public boolean isShowADGlobal() {
        return !AccountSyncService.isHideAD();
    }

    public boolean isShowReward() {
        return !AccountSyncService.isHideAD();
    }

    public boolean isShowReadInterAd() {
        return !AccountSyncService.isHideAD();
    }

    public boolean isShowTaleInterAd() {
        return !AccountSyncService.isHideAD();
    }


    /**
     * Returns the configured count, which defaults to 2.
     */
    public int getReadInterSkipChapterCount() {
        return readInterADSkipCnt;
    }

    /**
     * Reads the four ad unit ids from string resources.
     */
    private void loadDefault() {
        appId = XApp.getInstance().getResources().getString(R.string.ft_ad_app_id);
        banner = XApp.getInstance().getResources().getString(R.string.ft_read_bannder_id);
        inter = XApp.getInstance().getResources().getString(R.string.ft_read_interad_id);
        reward = XApp.getInstance().getResources().getString(R.string.ft_read_reward_video_id);
    }

    /**
     * Only this factory loads the ids; an instance made with the plain constructor keeps them
     * null.
     */
    public static MXRConfig newDefault() {
        MXRConfig mxrConfig = new MXRConfig();
        mxrConfig.loadDefault();
        return mxrConfig;
    }


    /**
     * Rebuilds the same nine table names on every call and returns a copy, so callers cannot
     * change the shared list. The method is synchronized, so a clear and its adds never interleave
     * with another call. The null check restores the list if deserialization left it null.
     */
    public synchronized List<String> getSearchTables() {
        if (searchTables == null) {
            searchTables = new ArrayList<>();
        }
        searchTables.clear();
        searchTables.add("JJBook");
        searchTables.add("EWXBook");
        searchTables.add("YSWBook");
        searchTables.add("BLWKBook");
        searchTables.add("BLNovelBook");
        searchTables.add("D1DLaBook");
        searchTables.add("XBBook");
        searchTables.add("D1DBook");
        searchTables.add("QSBook");
        List<String> copyList = new ArrayList<>(searchTables);
        return copyList;
    }
}
