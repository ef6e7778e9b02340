/*
 * Picks a storage root and builds the app's cache and hidden-data directory paths from it once,
 * when the class loads. getRootPath prefers writable external storage and otherwise falls back to
 * the app cache directory. The path constants join that root with XApp's directory names. Init
 * creates the folders on disk; the constants only name them.
 */
package com.milevia;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.api.content.BookContentFetcherCollection;
import com.api.utils.FileHelper;
import com.milevia.ui.XApp;

public class PathUtil {

    public static final String CHAPTER_SUFFIX_NAME = ".fzh";
    public static final String CHAPTER_SUFFIX_NAME_FTB = ".ftb";
    public static final String ERROR_CODE_SUCCESS = "0";

    /**
     * Uses external storage only when it is mounted and writable, so callers always get a
     * directory the app can write to.
     */
    public static String getRootPath() {
        if ("mounted".equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().canWrite()) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            return XApp.getInstance().getCacheDir().getPath();
        }
    }

    /**
     * Multiplies block size by free block count, for example 4096 × 1000 = 4,096,000 bytes. If
     * StatFs fails, size stays 0, so the method returns 0 instead of throwing.
     */
    public static long getSdcardFreeSize(String path) {
        StatFs stat = null;
        long size = 0;
        long availableBlocks = 0;
        try {
            stat = new StatFs(path);
            // From API 18 the long getters are used so that large volumes don't overflow int.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                size = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return size * availableBlocks ;
    }

    public static final String DIR_NAME = "read.dir";
    /**
     * Static initialisers run in source order when the class is first used, so XApp.getInstance()
     * must already return the application by then.
     */
    public static final String CACHE_PATH = getRootPath() + "/" + XApp.getInstance().getRootDirName();
    public static final String BOOK_CACHE_PATH_YQK = CACHE_PATH + "/book";
    public static final String BOOK_CACHE_PATH_HONGXIU = CACHE_PATH + "/hxbook";
    public static final String BOOK_CACHE_PATH_ZONGHENG = CACHE_PATH + "/zhbook";
    public static final String BOOK_CACHE_PATH_BMOB =CACHE_PATH + "/bmobbook";
    public static final String BOOK_CACHE_PATH_BXG =CACHE_PATH + "/bxgbook";

    public static final String DOWNLOAD_INFO_PATH = getRootPath() + "/" + XApp.getInstance().getHideRootDirName();
    public static final String USER_INFO_CACHE_PATH = DOWNLOAD_INFO_PATH + "/uic";
    public static final String PIC_CACHE_ROOT = CACHE_PATH + "/pic";

    public static boolean sdcardIsOk() {
        if ("mounted".equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().canWrite()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * All calls share one try block, so an exception from any of them skips the directories after
     * it, and the error is only printed.
     */
    public final static void Init() {
        try {
            BookContentFetcherCollection.initPath();
            FileHelper.creatDirs(USER_INFO_CACHE_PATH);
            FileHelper.creatDirs(BOOK_CACHE_PATH_YQK);
            FileHelper.creatDirs(BOOK_CACHE_PATH_HONGXIU);
            FileHelper.creatDirs(BOOK_CACHE_PATH_ZONGHENG);
            FileHelper.creatDirs(BOOK_CACHE_PATH_BMOB);
            FileHelper.creatDirs(DOWNLOAD_INFO_PATH);
            FileHelper.creatDirs(PIC_CACHE_ROOT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each of & / + * . ? ^ : with a dash, so "a/b.c" becomes "a-b-c" and is usable as a
     * single path segment.
     */
    public static String formatStringForPath(String str) {
        return str.replaceAll("[\\&\\/\\+\\*\\.\\?\\^\\:]", "-");
    }
}
