/*
 * Shows the splash screen at launch, gets storage and phone-state permissions through
 * EasyPermissions, then loads app data on a background thread and moves on to XWFrameActivity.
 * onCreate sets up the view and calls checkPermissions. Once every permission is held, doInit
 * turns on analytics and hands doLoadRunnable to runOnBackgroundThread. That runnable starts
 * paths, content fetchers, account sync and shelf sync. On a first run it also seeds and caches
 * the built-in books, then it normalizes type-4 shelf entries and posts
 * doGotoFrameActivityRunnable through mMainHandler. One request code ties together the permission
 * request, the settings dialog and onActivityResult, so coming back from system settings checks
 * the permissions again.
 */
package com.milevia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import cn.bmob.v3.BmobObject;

import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ShelfDataSyncService;
import com.api.utils.AndroidUtils;
import com.api.utils.FileHelper;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onedrop.reader.R;
import com.milevia.PathUtil;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ppdata.PCVal;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.xw.ui.util.AppSettings;
import com.minelio.wr.WRRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseAppCompatActivity
        implements EasyPermissions.PermissionCallbacks
{
    /**
     * Time in milliseconds that the load thread subtracts, along with the load's own duration,
     * when it works out the delay before leaving the splash.
     */
    final private long MAX_SPLASH_INTERVAL = 8000L;

    /**
     * Both permissions are checked, requested and tested for permanent denial as one set, so the
     * load needs all of them granted.
     */
    static final String[] requiredPermissions =
            new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
                          };

    /**
     * Built on the main looper so navigation posted from the load thread runs on the UI thread;
     * the load thread reads this field to decide whether to post at all.
     */
    private Handler mMainHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_act);
        PCVal.getEPK();
        new BmobObject();

        // Adds or removes the app's notification on every launch, so it matches the current
        // setting.
        if(AppSettings.getInstance().isShowAppInNotifaction())
            AndroidUtils.addNotification(this);
        else
            AndroidUtils.removeNotifaction(this);

        mMainHandler = new Handler(Looper.getMainLooper());

        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        StatusBarCompat.compat(this);

        TextView txtVer = (TextView) findViewById(R.id.txt_version);
        // If the package lookup fails, the version label keeps whatever text the layout gives it;
        // otherwise it reads like "V2.3-google" for versionName "2.3".
        try{
            txtVer.setText("V"+getPackageManager()
                    .getPackageInfo(getPackageName(),0).versionName+"-google");
        }
        catch (Exception e){}
        
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the field to null below makes a load that finishes after destroy skip posting
        // navigation, because doLoadRunnable checks for null first.
        mMainHandler.removeCallbacks(null, null);
        mMainHandler = null;
    }

    @AfterPermissionGranted(RC_ALL_KEY_PERMS)
    protected void checkPermissions(){
        // With every permission already held the load starts at once; otherwise the request goes
        // out with a rationale and the result comes back through onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
            doInit();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this,
                    getResources().getString(R.string.ft_tip_rationale_sdcard),
                    RC_ALL_KEY_PERMS, requiredPermissions);
        }
    }
    
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The load starts from checkPermissions, which EasyPermissions runs again once every
        // permission is granted, so it runs once per start.
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The settings dialog appears only when at least one required permission is permanently
        // denied, because asking again would no longer show the system prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this,
                        Arrays.asList(requiredPermissions))) {

            AppSettingsDialog build =
                    new AppSettingsDialog.Builder(this,
                            getResources().getString(R.string.rationale_ask_again))
                            .setTitle(getResources()
                                    .getString(R.string.title_settings_dialog))
                            .setPositiveButton(getResources().getString(R.string.setting))
                            .setNegativeButton(getResources()
                                    .getString(R.string.ft_hint_title_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  // Declining to open settings closes the splash, so the app does
                                  // not go on without the permissions.
                                  finish();
                                }
                            })
                            .setRequestCode(RC_ALL_KEY_PERMS)
                            .build();
            build.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings dialog uses the same request code, so coming back from system settings runs
        // the permission check again and starts the load if everything is now granted.
        if (requestCode == RC_ALL_KEY_PERMS)
            checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and then runs checkPermissions again when every permission is
        // granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void doInit(){
        FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);
        // The load does disk and sync work, so it runs off the main thread.
        runOnBackgroundThread(doLoadRunnable);
    }

    private void showPermissonConfigTipDialog(){
    }

    private final Runnable doLoadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Called once, before any other work, because the check also saves the current version
            // code, and a second call would return false.
            final boolean isFirstRun = isFirstRunAfterInstallationX();
            long start = System.currentTimeMillis();

            if(!PathUtil.sdcardIsOk())
            {
            }
            // Each service is set up, and the shelf is loaded, before any of the getFavBooks reads
            // further down.
            PathUtil.Init();
            BookContentFetcherCollection.Init();
            AccountSyncService.Init(true);
            AccountSyncService.doSync();
            ShelfDataSyncService.Init();
            ShelfDataSyncService.Load(true);
            XApp.getInstance().initRecommendBookList();

            if(isFirstRun)
            {
                try{
                    List<XWorkFavBook> books = ShelfDataSyncService.getFavBooks();
                    // Built-in books are added only on a first run and only when the shelf is
                    // empty, so an existing shelf is kept; any failure is swallowed so the load
                    // still reaches navigation.
                    if(null == books || books.isEmpty())
                        XApp.getInstance().initBuiltInBooks();
                }
                catch (Exception e) {}
            }

            //copy 书籍到缓存
            if(isFirstRun){
                try{
                    // Works on a snapshot of the shelf and, for each book that needs a cache
                    // directory, copies its bundled asset folder into that directory.
                    List<XWorkFavBook> bs = new ArrayList<>(ShelfDataSyncService.getFavBooks());
                    if(null != bs){
                        for(XWorkFavBook b : bs){
                            BaseBook book = BaseBook.createFavBook(b);
                            if(BookContentFetcherCollection.needCacheDir(book)){
                                String dstDirPath = BookContentFetcherCollection.getCacheDirPath(book);
                                String builtBookSrcDirPath = XApp.getInstance().getBuiltBookDirPath(book);
                                FileHelper.copyAssetsData(XApp.getInstance(), builtBookSrcDirPath, dstDirPath);
                            }
                        }
                    }
                }
                catch (Exception e) {}
            }
            
            boolean isChanged = false;
            List<XWorkFavBook> xbs = new ArrayList<>();
            // Snapshot taken before the shelf might be cleared below, so the entries can be added
            // back afterwards.
            xbs.addAll(ShelfDataSyncService.getFavBooks());
            for(XWorkFavBook xbf : xbs){
                // For type-4 books, an id "abc" becomes "4__abc". An empty or "0" last chapter
                // becomes chapter "1" with the name for chapter 1. A missing name with chapter id
                // "7" becomes the name for chapter 7.
                if(BookContentFetcherCollection.getBookType(xbf.getBookId()) == 4){
                    if(!xbf.getBookId().startsWith("4__")){
                        xbf.setBookId("4__"+xbf.getBookId());
                        isChanged = true;
                    }

                    if(TextUtils.isEmpty(xbf.getLastReadChapterId()) || xbf.getLastReadChapterId().equals("0")){
                        xbf.setLastReadChapterId("1");
                        xbf.setLastReadChapterName("第1章");
                        isChanged = true;
                    }
                    if(TextUtils.isEmpty(xbf.getLastReadChapterName())){
                        xbf.setLastReadChapterName("第"+xbf.getLastReadChapterId()+"章");
                        isChanged = true;
                    }
                }
            }
            
            // The shelf is rewritten only if some entry changed: cleared, then every entry in the
            // snapshot is added back in its original order.
            if(isChanged){
                ShelfDataSyncService.clear();
                for(XWorkFavBook xbf : xbs)
                    ShelfDataSyncService.addFavBooks(xbf);
            }

            // A local copy is used because onDestroy can set the field to null while this thread
            // is running.
            final Handler handler = mMainHandler;
            if(null != handler){
                long end = System.currentTimeMillis();
                long delta = end - start - MAX_SPLASH_INTERVAL;
                if(delta > 25)
                    handler.postDelayed(new doGotoFrameActivityRunnable(SplashActivity.this), delta);
                else
                 handler.post(new doGotoFrameActivityRunnable(SplashActivity.this));
            }
        }
    };

    /**
     * Holds the splash through WRRunnable and fetches it with getWRObj when it runs, then checks
     * it for null or finishing before it navigates.
     */
    static final class doGotoFrameActivityRunnable extends WRRunnable<SplashActivity>{
        public doGotoFrameActivityRunnable(SplashActivity srv){
            super(srv);
        }

        public void run(){
            SplashActivity splashActivity = getWRObj();
            if(null != splashActivity && !splashActivity.isFinishing()){
                // The ads SDK starts only when the global ad flag is on; an exception there is
                // printed, and navigation still goes ahead.
                if(XApp.getInstance().getAppConfig().isShowADGlobal()){
                    try{
                        MobileAds.initialize(splashActivity, XApp.getInstance().getAppConfig().appId);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                splashActivity.startActivity(
                        XWFrameActivity.Instance(
                                XApp.getInstance().getApplicationContext()));
                // The splash closes after starting the frame activity, so Back does not return to
                // it.
                splashActivity.finish();
            }
        }
    }

    private static final int RC_ALL_KEY_PERMS = 123;


    private boolean isFirstRunAfterInstallation(){
        int versionCode = 1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int verCodeSaved = AppSettings.getInstance().getSaveVerCode();
        AppSettings.getInstance().setSaveVersionCode(versionCode);
        return (versionCode != verCodeSaved);
    }

    /**
     * Compares the installed version code with the saved one and stores the installed code, so it
     * returns true on the first launch after an install or an update, and false after that. If the
     * package lookup fails, version code 1 is used.
     */
    private boolean isFirstRunAfterInstallationX(){
        int versionCode = 1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int verCodeSaved = AppSettings.getInstance().getSaveVerCode();
        AppSettings.getInstance().setSaveVersionCode(versionCode);
        return (versionCode != verCodeSaved);
    }

}
