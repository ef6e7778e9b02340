package com.ft.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A small file cache: each value is serialized into its own file, named by the MD5 of its key,
 * under the app's cache dir ("ACache").
 */
public class ACache {

    /**
     * Objects that can be cached under a key of their own and know when they were cached.
     */
    public interface IACacheSupport {
        String getCacheKey();

        long getLastCacheTime();
    }

    private static ACache sInstance;

    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
        mCacheDir.mkdirs();
    }

    /**
     * One instance per cache dir, so a new application object (as each Robolectric test has) gets
     * its own.
     */
    public static synchronized ACache get(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "ACache");
        if (sInstance == null || !sInstance.mCacheDir.equals(dir)) {
            sInstance = new ACache(dir);
        }
        return sInstance;
    }

    /**
     * Writes the value over any older one under the same key; a failed write leaves no file.
     */
    public synchronized void put(String key, Serializable value) {
        File file = fileOf(key);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * @return the value put under the key, or null when there is none or it cannot be read.
     */
    public synchronized Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private File fileOf(String key) {
        String name;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            name = String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            name = String.valueOf(key.hashCode());
        }
        return new File(mCacheDir, name);
    }
}
