/*
 * Application subclass that sets up the process and then serves as a process-wide singleton
 * reached through getInstance(), which returns null until onCreate has run. onCreate starts crash
 * reporting, the Bmob backend, a statistics service (main process only), display and cover sizes,
 * state loaded from AppSettings, the tag lists, content fetchers, storage directory names, the ad
 * helper, Fresco support and the cross-process event bus. Most cached values are read lazily from
 * AppSettings and written back through setters. It also tracks live activities in a stack and
 * loads bundled book data from JSON assets with Gson.
 */
package com.milevia.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.CategoryTag;
import com.api.bb.MXRConfig;
import com.api.bb.UserAppState;
import com.api.bb.XWorkFavBook;
import com.api.client.StaticsLogService;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ParserModel;
import com.api.content.ShelfDataSyncService;
import com.api.utils.AndroidUtils;
import com.api.utils.FileHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.galnozo.PictureFrescoSupport;
import com.google.gson.Gson;
import com.onedrop.reader.R;
import com.milevia.PathUtil;
import com.milevia.ad.ReadAdHelper;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.db.XWorksDBHelper;
import com.milevia.store.UserDataStateCacheObject;
import com.milevia.xw.ui.util.AppSettings;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class XApp extends MultiDexApplication {
    /**
     * Set to this instance's hashCode in onCreate.
     */
    public int id;
    public static final boolean DEBUG = false;
    private static XApp sInstance = null;
    private XWorksDBHelper mDBHelper;
    private ParserModel parserModel;
    private boolean isNightMode;
    public boolean isFF = false;
    private SettingInfoV1 mAppSetting;
    /**
     * Filled lazily by getAppUserState and replaced through setAppUserState or updateUserAppState.
     */
    private UserAppState mAppUserState; /* local memrory obj*/
    private String mRootDirName;
    private String mHideRootDirName;
    private MXRConfig adConfig;
    /**
     * Activities register with pushActivity and leave with popActivity; the last element is the
     * most recently pushed one, and ExitApp drains the stack.
     */
    private Stack<Activity> mActivityStack = new Stack<Activity>();
    /**
     * Combined with mRateState in isShowRateUsTip: the tip shows only while this flag is true and
     * the user has not rated.
     */
    private boolean mShowRateUsTipGlobalServerFlag = true;
    private boolean mRateState = false;
    private final List<CategoryTag> taleChannelTagList = new ArrayList<>();
    private final List<CategoryTag> novelChannelTagList = new ArrayList<>();

    private final List<String> homeNovelTagList = new ArrayList<>();
    private final List<String> homeTaleTagList = new ArrayList<>();
    private final List<String> searchTaleTagList = new ArrayList<>();
    private final List<String> searchNovelTagList = new ArrayList<>();
    private int coverWidth = 0;
    private int coverHeight = 0;
    private final ReadAdHelper readAdHelper = new ReadAdHelper();
    private String pkgName;
    /**
     * Maps a book id to the chapter ids bundled in assets; read by hasBuiltInChapter.
     */
    private final Map<String, List<String>> mBuiltBookInfos = new HashMap<>();
    private UserDataStateCacheObject mCacheStateObj = null;
    public static XApp getInstance() {
        return sInstance;
    }

    /**
     * Created on first use; synchronized so concurrent first calls still share a single helper.
     */
    public synchronized XWorksDBHelper getDBHelper() {
        if (mDBHelper == null) {
            mDBHelper = XWorksDBHelper.getHelper(this);
        }
        return mDBHelper;
    }

    public boolean isNightMode() {
        return isNightMode;
    }


    /**
     * onCreate seeds this from AppSettings; if that gave null, the first call here falls back to
     * ParserModel.newDefault().
     */
    public synchronized ParserModel getParserModel() {
        if (parserModel == null) {
            parserModel = ParserModel.newDefault();
        }
        return parserModel;
    }

    public synchronized void setParserModel(ParserModel parserModel) {
        this.parserModel = parserModel;
    }
    public ReadAdHelper getReadAdHelper(){
        return readAdHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, because later steps such as loadSystemData and the asset
        // helpers reach this object through getInstance().
        sInstance = this;
        final String AppKey = "YOUR_BMOB_APP_KEY";
        final String Appid = "YOUR_BUGLY_APP_ID";
        // Crash reporting comes before the rest of the setup steps, so it is already running while
        // they execute.
        CrashReport.initCrashReport(getApplicationContext(), Appid, false);
        Bmob.initialize(getApplicationContext(), AppKey);
        Bmob.resetDomain("http://open-vip.bmob.cn/8/");
        //init service
        if( AndroidUtils.isMainProcess(this)){
            StaticsLogService.getInstance().init(this);
        }
        id = hashCode();
        // The display is held weakly; getDisplay_2 fetches it again if the reference has been
        // cleared.
        displayRef = new WeakReference<Display>(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        displayMetrics = new DisplayMetrics();
        // Pixel sizes for book covers come from dimension resources; they can be overridden later
        // through the fluent setters.
        coverWidth = getResources().getDimensionPixelOffset(R.dimen.rank_item_cover_width);
        coverHeight = getResources().getDimensionPixelOffset(R.dimen.rank_item_cover_height);
        // May be null; getParserModel covers that case.
        parserModel = AppSettings.getInstance().getParserModel();
        // Settings-backed flags are read first, then the ad config and the tag lists; these calls
        // come before any UI can query them.
        load();
        loadAppConfig();
        XApp.getInstance().loadSystemData();
        BookContentFetcherCollection.Init();
        // Directory names are computed up front; the getters compute them again if they are still
        // empty.
        initBaseRoot();
        readAdHelper.reset();
        pkgName = getPackageName();
        PictureFrescoSupport.getService(this);
        HermesEventBus.getDefault().init(this);
    }

    public void loadAppConfig() {
        adConfig = AppSettings.getInstance().getADC();
    }

    WeakReference<Display> displayRef = null;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Returns the cached display, or asks the WindowManager again and re-caches it if the weak
     * reference was cleared. Synchronized so the reference is not replaced twice at once.
     */
    private synchronized Display getDisplay_2() {
        Display dis = null;
        if (displayRef != null) {
            dis = displayRef.get();
        }

        if (dis == null) {
            dis = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            displayRef = new WeakReference<Display>(dis);
        }
        return dis;
    }


    /**
     * Reloads the rate-tip, settings, night-mode and cache-state values from AppSettings. The user
     * counts as having rated once they rated or the rate count exceeds 5; for example, a count of
     * 6 hides the tip even if they never rated.
     */
    public void load() {
        mShowRateUsTipGlobalServerFlag = AppSettings.getInstance().isShowRateUsTip();
        mRateState = AppSettings.getInstance().isUserHasRateUs() || AppSettings.getInstance().getRateCount() > 5;
        mAppSetting = AppSettings.getInstance().getAppSettingInfo();
        isNightMode = AppSettings.getInstance().isNightMode();
        mCacheStateObj = AppSettings.getInstance().loadUserDataStateCacheObject();
    }

    /**
     * Clears all six tag lists and then refills five of them. Each one takes the stored list from
     * AppSettings when it is non-null and non-empty, and otherwise takes the built-in defaults
     * below. novelChannelTagList is only cleared here; only setSystemData fills it.
     */
    public void loadSystemData() {
        List<CategoryTag> tagList = AppSettings.getInstance().loadTaleTagList();
        taleChannelTagList.clear();
        novelChannelTagList.clear();
        homeNovelTagList.clear();
        homeTaleTagList.clear();
        searchNovelTagList.clear();
        searchTaleTagList.clear();
        // A stored list that is null or empty both lead to the built-in channel tags, each
        // CategoryTag carrying its own keyword list.
        if (tagList != null && !tagList.isEmpty()) {
            taleChannelTagList.addAll(tagList);
        } else {
            //load tale tab
            CategoryTag tag = new CategoryTag("推荐");
            tag.tagList.add("言情");
            tag.tagList.add("微耽");
            tag.tagList.add("夫妻");
            tag.tagList.add("爱情");
            tag.tagList.add("漫画");
            tag.tagList.add("鸡汤");
            tag.tagList.add("男男");
            taleChannelTagList.add(tag);

            CategoryTag tag_2 = new CategoryTag("鸡汤");
            tag_2.tagList.add("鸡汤");
            tag_2.tagList.add("两性");
            tag_2.tagList.add("情感");
            tag_2.tagList.add("故事");
            tag_2.tagList.add("婚姻");
            tag_2.tagList.add("美文");
            tag_2.tagList.add("言情");
            taleChannelTagList.add(tag_2);

            CategoryTag tag_6 = new CategoryTag("鬼故事");
            tag_6.tagList.add("故事");
            tag_6.tagList.add("鬼");
            tag_6.tagList.add("道");
            tag_6.tagList.add("佛");
            tag_6.tagList.add("轮回");
            tag_6.tagList.add("黄泉");
            tag_6.tagList.add("文殊");
            tag_6.tagList.add("神");
            taleChannelTagList.add(tag_6);

            CategoryTag tag_5 = new CategoryTag("耽美");
            tag_5.tagList.add("微耽");
            tag_5.tagList.add("腐女");
            tag_5.tagList.add("BL");
            tag_5.tagList.add("男男");
            tag_5.tagList.add("拉拉");
            tag_5.tagList.add("gay");
            tag_5.tagList.add("搞基");
            tag_5.tagList.add("基情");
            taleChannelTagList.add(tag_5);

            CategoryTag tag_3 = new CategoryTag("诗词");
            tag_3.tagList.add("诗");
            tag_3.tagList.add("词");
            tag_3.tagList.add("曲");
            tag_3.tagList.add("赋");
            tag_3.tagList.add("赋");
            tag_3.tagList.add("赏析");
            tag_3.tagList.add("美文");
            taleChannelTagList.add(tag_3);

            CategoryTag tag_4 = new CategoryTag("漫画");
            tag_4.tagList.add("二次元");
            tag_4.tagList.add("银魂");
            tag_4.tagList.add("海贼王");
            tag_4.tagList.add("路飞");
            tag_4.tagList.add("灵异");
            tag_4.tagList.add("漫画");
            tag_4.tagList.add("轻小说");
            taleChannelTagList.add(tag_4);
        }

        // Same fallback rule for the home novel tags.
        List<String> novelTags = AppSettings.getInstance().loadHomeNovelTagList();
        if (novelTags != null && !novelTags.isEmpty()) {
            homeNovelTagList.addAll(novelTags);
        } else {
            homeNovelTagList.add("玄幻");
            homeNovelTagList.add("都市");
            homeNovelTagList.add("言情");
            homeNovelTagList.add("修真");
            homeNovelTagList.add("竞技");
            homeNovelTagList.add("历史");
        }


        // Same fallback rule for the home tale tags.
        List<String> taleTags = AppSettings.getInstance().loadHomeTaleTagList();
        if (taleTags != null && !taleTags.isEmpty()) {
            homeTaleTagList.addAll(taleTags);
        } else {
            homeTaleTagList.add("鬼故事");
            homeTaleTagList.add("灵异");
            homeTaleTagList.add("耽美");
            homeTaleTagList.add("动漫");
            homeTaleTagList.add("二次元");
            homeTaleTagList.add("言情");
        }


        // Same fallback rule for the search novel tags.
        List<String> searchNovelTags = AppSettings.getInstance().loadSearchNovelTagList();
        if (searchNovelTags != null && !searchNovelTags.isEmpty()) {
            searchNovelTagList.addAll(searchNovelTags);
        } else {
            searchNovelTagList.add("圣墟");
            searchNovelTagList.add("武林");
            searchNovelTagList.add("乡村");
            searchNovelTagList.add("风流");
            searchNovelTagList.add("娇妻");
            searchNovelTagList.add("官");
            searchNovelTagList.add("美女");
            searchNovelTagList.add("盘龙");
            searchNovelTagList.add("星辰变");
        }


        // Same fallback rule for the search tale tags.
        List<String> searchTaleTags = AppSettings.getInstance().loadSearchTaleTagList();
        if (searchTaleTags != null && !searchTaleTags.isEmpty()) {
            searchTaleTagList.addAll(searchTaleTags);
        } else {
            searchTaleTagList.add("鬼故事");
            searchTaleTagList.add("灵异");
            searchTaleTagList.add("耽美");
            searchTaleTagList.add("动漫");
            searchTaleTagList.add("婚姻");
        }

    }

  /**
   * Replaces all six lists in memory without persisting them. Every argument must be non-null,
   * because addAll on null throws. Note the parameter order: home tale comes before home novel,
   * while the search tale list comes before the search novel list.
   */
  public void setSystemData( List<CategoryTag> tagList_1, List<CategoryTag> tagList_2,  List<String> hometalelist, List<String> homenovel, List<String> searchTag_tale, List<String> searchTag_novel  ) {
        taleChannelTagList.clear();
        taleChannelTagList.addAll(tagList_1);
        novelChannelTagList.clear();
        novelChannelTagList.addAll(tagList_2);
        homeTaleTagList.clear();
        homeTaleTagList.addAll(hometalelist);
        homeNovelTagList.clear();
        homeNovelTagList.addAll(homenovel);
        searchNovelTagList.clear();
        searchNovelTagList.addAll(searchTag_novel);
        searchTaleTagList.clear();
        searchTaleTagList.addAll(searchTag_tale);
    }

    /**
     * Derives the storage folder name from the package name. For "x.y.z", split[1] is "y", giving
     * "yFTReading" and the hidden ".yFTReading". split[2] is used only when split[1] is empty, as
     * in "x..z". With no dot at all the name becomes "FTReading" followed by the package hashCode,
     * which may be negative.
     */
    private void initBaseRoot() {
        String channel = getPackageName();
        // split takes a regex, so the dot must be escaped; an unescaped dot would match every
        // character.
        String[] split = channel.split("\\.");
        if (split.length >= 2) {
            mRootDirName = split[1];
        }
        if (TextUtils.isEmpty(mRootDirName) && split.length >= 3) {
            mRootDirName = split[2];
        }

        if (TextUtils.isEmpty(mRootDirName)) {
            mRootDirName = "FTReading" + getPackageName().hashCode();
        } else {
            mRootDirName = mRootDirName + "FTReading";
        }
        mHideRootDirName = "." + mRootDirName;
    }

    /**
     * Recomputes the name lazily if onCreate has not set it yet.
     */
    public String getRootDirName() {
        if (TextUtils.isEmpty(mRootDirName)) {
            //init
            initBaseRoot();
        }
        return mRootDirName;
    }

    public String getHideRootDirName() {
        if (TextUtils.isEmpty(mHideRootDirName)) {
            //init
            initBaseRoot();
        }
        return mHideRootDirName;
    }

    public void pushActivity(final Activity activity) {
        mActivityStack.push(activity);
    }

    /**
     * Stack.remove drops only the first matching occurrence, so an activity pushed twice stays in
     * the stack once.
     */
    public void popActivity(final Activity activity) {
        if (mActivityStack.contains(activity)) {
            mActivityStack.remove(activity);
        }
    }

    /**
     * Returns a copy, so callers can iterate while activities push or pop themselves.
     */
    public List<Activity> getAllActivities() {
        List<Activity> retlist = new ArrayList<Activity>();
        retlist.addAll(mActivityStack);
        return retlist;
    }

    /**
     * Returns the most recently pushed activity, or null when none are registered.
     */
    public Activity getLastAcitivty() {
        Activity act = null;
        if (!mActivityStack.isEmpty()) {
            act = mActivityStack.lastElement();
        }
        return act;
    }

    /**
     * Pops from the top, so the newest activity is finished first; the stack is empty afterwards.
     */
    public void ExitApp() {
        while (!mActivityStack.isEmpty()) {
            Activity topv = mActivityStack.pop();
            topv.finish();
        }
    }

    /**
     * Metrics are re-read on every call, so a rotation or display change shows up in the next
     * result.
     */
    public int getScreenWidth() {
        getDisplay_2().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public int getScreenHeight() {
        getDisplay_2().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files during attachBaseContext, which runs before onCreate,
        // so classes outside the main dex can load during setup.
        MultiDex.install(this);
    }

    /**
     * Asks for the single top running task and returns true only if that task's top activity
     * belongs to this package. An empty result or any exception gives false.
     */
    public boolean isActAtTop() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                ComponentName componentName = runningTaskInfos.get(0).topActivity;
                if (getPackageName().equals(componentName.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return false;
    }

    /**
     * Each of these setters updates the in-memory value and persists it to AppSettings at once.
     */
    public void setNightMode(boolean nightMode) {
        isNightMode = nightMode;
        AppSettings.getInstance().setNightMode(isNightMode);
    }

    public boolean isShowRateUsTip() {
        return mShowRateUsTipGlobalServerFlag && !mRateState;
    }

    public void setShowRateUsTipServerGlobalFlag(boolean mShow) {
        mShowRateUsTipGlobalServerFlag = mShow;
        AppSettings.getInstance().setShowRateUsTip(mShow);
    }

    public void setUserRateState(boolean userRate) {
        mRateState = userRate;
        AppSettings.getInstance().setUserRateState(userRate);
    }

    /**
     * Tries the cached object, then the locally stored one, then a fresh UserAppState, so it never
     * returns null.
     */
    public synchronized UserAppState getAppUserState() {
        if (mAppUserState == null) {
            mAppUserState = AppSettings.getInstance().getLocalAppStats();
        }
        if (mAppUserState == null) {
            mAppUserState = new UserAppState();
        }
        return mAppUserState;
    }

    /**
     * Persists locally first, because the network call finishes later. Without an objectId the
     * state is created on Bmob; on success the returned id is stored and persisted again through
     * setAppUserState. With an id it is updated in place. Errors from either call are ignored.
     */
    public synchronized void updateUserAppState() {
        if (mAppUserState == null) {
            mAppUserState = new UserAppState();
        }
        //first set local Object
        AppSettings.getInstance().setAppUserState(mAppUserState);
        if (TextUtils.isEmpty(mAppUserState.getObjectId())) {
            mAppUserState.save(new SaveListener<String>() {
                @Override
                public void done(String s, BmobException e) {
                    if (e == null) {
                        mAppUserState.setObjectId(s);
                        XApp.getInstance().setAppUserState(mAppUserState);
                    }
                }
            });
        } else {
            //update online
            mAppUserState.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                }
            });
        }
    }

    /**
     * A null argument is ignored, so the current state stays.
     */
    public void setAppUserState(UserAppState appUserState) {
        if (appUserState != null) {
            mAppUserState = appUserState;
            AppSettings.getInstance().setAppUserState(appUserState);
        }
    }

    /**
     * Merges into the existing map; a book id already present gets its chapter list replaced.
     */
    public synchronized void setBuiltBookInfos(Map<String, List<String>> data) {
        mBuiltBookInfos.putAll(data);
    }

    /**
     * Gives false for a null book, an empty cid, an unknown book id, or a chapter not in that
     * book's list.
     */
    public synchronized boolean hasBuiltInChapter(BaseBook book, String cid) {
        boolean hasKey = false;
        if (book != null && !TextUtils.isEmpty(cid)) {
            List<String> bookInfoList = mBuiltBookInfos.get(book.getId());
            if (bookInfoList != null && bookInfoList.contains(cid)) {
                hasKey = true;
            }
        }
        return hasKey;
    }

    /**
     * Copies the bundled chapter from assets into the same local cache path the content fetchers
     * read from.
     */
    public void copyAssetChapterContentToLocalCaceh(BaseBook book, String cid) {
        String asset_book_path = getBuiltInChapterPath(book, cid);
        String toCachePath = BookContentFetcherCollection.getChapterLocalCachePath(book, cid);
        FileHelper.copyAssetsData(XApp.getInstance().getApplicationContext(), asset_book_path, toCachePath);
    }

    /**
     * Builds the asset path from the fetcher type and the path-safe book id. For type "t", id "b"
     * and cid "12" this gives "books/__t/b/12.xrb".
     */
    public String getBuiltInChapterPath(BaseBook book, String cid) {
        String subdirType = "__" + BookContentFetcherCollection.getContentFetcher(book).getType();
        final String tag = PathUtil.formatStringForPath(BookContentFetcherCollection.getContentFetcher(book).getBookId(book));
        return "books/" + subdirType + "/" + tag + "/" + cid + ".xrb";
    }

    /**
     * Uses a flat layout unlike getBuiltInChapterPath: type "t" and id "b" give
     * "books/t__b__read.dir".
     */
    public String getBuiltBookDirPath(BaseBook book) {
        final String tag = PathUtil.formatStringForPath(BookContentFetcherCollection.getContentFetcher(book).getBookId(book));
        return "books/" + BookContentFetcherCollection.getContentFetcher(book).getType() + "__" + tag + "__read.dir";
    }

    /**
     * Falls back to SettingInfoV1.getDefault() and keeps it in memory; nothing is written to
     * AppSettings.
     */
    public SettingInfoV1 getAppSetting() {
        if (mAppSetting == null) {
            mAppSetting = SettingInfoV1.getDefault();
        }
        return mAppSetting;
    }

    /**
     * Reloads from AppSettings only while the cached config is null; loadAppConfig always reloads.
     */
    public synchronized MXRConfig getAppConfig() {
        if (adConfig == null) {
            adConfig = AppSettings.getInstance().getADC();
        }
        return adConfig;
    }


    /**
     * These getters return the live lists, so changes a caller makes affect every other reader,
     * and the next loadSystemData or setSystemData wipes them.
     */
    public List<CategoryTag> getTaleChannelTagList() {
        return taleChannelTagList;
    }

    public List<String> getSearchNovelTagList() {
        return searchNovelTagList;
    }

    public List<String> getSearchTaleTagList() {
        return searchTaleTagList;
    }


    /**
     * Lazily reloads from AppSettings if the value loaded in load() was null.
     */
    public synchronized UserDataStateCacheObject getCacheStateObj() {
        if (mCacheStateObj == null) {
            mCacheStateObj = AppSettings.getInstance().loadUserDataStateCacheObject();
        }
        return mCacheStateObj;
    }

    public String getAppPackName() {
        return pkgName;
    }

    /**
     * Returns "vunknown" if the package lookup fails for any reason.
     */
    public String getLocalVersionName() {
        String versionName = "vunknown";
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns -1 if the package lookup fails.
     */
    public int getLocalVersionCode() {
        int localVersion = -1;
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            localVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Filled by initRecommendBookList from the recommend_books.dat asset; the top-rank list comes
     * from x_top_recommend_books.dat.
     */
    private final List<BBNovel> simpleBaseBookList = new ArrayList<BBNovel>();
    private final List<BBNovel> topRankRecommendBooks = new ArrayList<>();

    public List<BBNovel> getRecommendBooksList() {
        return simpleBaseBookList;
    }

    /**
     * Drops Fresco's in-memory image caches at every trim level; any failure is only printed.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Fresco.getImagePipeline().clearMemoryCaches();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Fresco.getImagePipeline().clearMemoryCaches();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    /**
     * Setters return this so that width and height can be chained.
     */
    public XApp setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
        return this;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public XApp setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
        return this;
    }

    public List<BBNovel> getTopRankRecommendBooks() {
        return topRankRecommendBooks;
    }



    /**
     * Parses the books.dat asset into PackData and adds each book to the shelf through
     * ShelfDataSyncService. A missing asset or bad JSON is printed and ignored; if one add throws,
     * the books already added stay and the rest are skipped.
     */
    public void initBuiltInBooks() {
        try {
            String data = FileHelper.readStringFromBuffer(getAssets().open("books.dat"));
            if (data != null) {
                final Gson mGson = new Gson();
                PackData packData = mGson.fromJson(data, PackData.class);
                if (packData != null && packData.mData != null && packData.mData.size() > 0) {
                    final int size = packData.mData.size();
                    System.currentTimeMillis();
                    for (int ii = 0; ii < size; ii++) {
                        XWorkFavBook srcBook = packData.mData.get(ii);
                        ShelfDataSyncService.addFavBooks(srcBook);
                    }
                }
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    /**
     * Each asset is parsed in its own try block, so a failure in the first file does not skip the
     * second. Books are built into a temporary list before addAll, so a failure partway through a
     * file adds nothing from it. The lists are appended to, so each call adds the books again.
     */
    public void initRecommendBookList() {
        try {
            String book_data = FileHelper.readAssetsJsonFile(XApp.getInstance(), "recommend_books.dat");
            final Gson mGson = new Gson();
            PackData packData = mGson.fromJson(book_data, PackData.class);
            if(packData != null && packData.mData != null){
                List<BBNovel> bbbs = new ArrayList<>();
                for(XWorkFavBook book : packData.mData){
                    bbbs.add(BBNovel.createFavBook(book));
                }
                XApp.getInstance().getRecommendBooksList().addAll(bbbs);
            }
        }catch (Exception ep){
            ep.printStackTrace();
        }

        try {
            String book_data = FileHelper.readAssetsJsonFile(XApp.getInstance(), "x_top_recommend_books.dat");
            final Gson mGson = new Gson();
            PackData packData = mGson.fromJson(book_data, PackData.class);
            if(packData != null && packData.mData != null){
                List<BBNovel> bbbs = new ArrayList<>();
                for(XWorkFavBook book : packData.mData){
                    bbbs.add(BBNovel.createFavBook(book));
                }
                XApp.getInstance().getTopRankRecommendBooks().addAll(bbbs);
            }
        }catch (Exception ep){
            ep.printStackTrace();
        }
    }

    /**
     * Gson target for the book assets; Gson matches JSON keys to field names, so renaming mData
     * would stop it from being filled.
     */
    public static class PackData implements Serializable {
        List<XWorkFavBook> mData = new ArrayList<>();
    }

    /**
     * Only replaces the in-memory setting; unlike the night-mode and rate setters, it does not
     * persist to AppSettings.
     */
    public void setSettingInfo(SettingInfoV1 settingInfoV1) {
        mAppSetting = settingInfoV1;
    }
}
