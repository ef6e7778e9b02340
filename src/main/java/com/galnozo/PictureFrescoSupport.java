package com.galnozo;

import android.content.Context;

import com.milevia.PathUtil;

/**
 * Sets up Fresco once per process, through TFresco, with its disk caches under the app's picture
 * cache directory.
 */
public class PictureFrescoSupport {
    private static final String CACHE_DIR_NAME = "fresco_main";
    private static final String SMALL_CACHE_DIR_NAME = "fresco_small";

    private static PictureFrescoSupport sInstance;

    private PictureFrescoSupport(Context context) {
        TFresco.init(context.getApplicationContext(), PathUtil.PIC_CACHE_ROOT, CACHE_DIR_NAME, SMALL_CACHE_DIR_NAME);
    }

    /**
     * The first call initialises Fresco; later calls return the same instance.
     */
    public static synchronized PictureFrescoSupport getService(Context context) {
        if (sInstance == null) {
            sInstance = new PictureFrescoSupport(context);
        }
        return sInstance;
    }
}
