/*
 * Robolectric shadow of BitmapFactory.decodeStream that honours options.inBitmap: the inherited
 * shadow decodes into a fresh bitmap, and that bitmap's size, config and pixels are copied into
 * the reusable one, which is returned in its place. Without inBitmap, or when decoding gives null,
 * the fresh result is returned as is.
 */
package com.onedrop.reader.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Legacy graphics: BitmapFactory decodes into options.inBitmap, as the platform does, so that
 * Fresco (which decodes into pooled bitmaps) loads images under Robolectric.
 */
@Implements(BitmapFactory.class)
public class ReusingBitmapFactoryShadow extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap reuse = opts == null ? null : opts.inBitmap;
        // Cleared so the inherited decode makes a new bitmap rather than using this one; it is put
        // back only after a successful decode.
        if (reuse != null) opts.inBitmap = null;
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        if (reuse == null || decoded == null) return decoded;
        opts.inBitmap = reuse;
        reuse.reconfigure(decoded.getWidth(), decoded.getHeight(), decoded.getConfig());
        int[] px = new int[decoded.getWidth() * decoded.getHeight()];
        decoded.getPixels(px, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
        reuse.setPixels(px, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
        return reuse;
    }
}
