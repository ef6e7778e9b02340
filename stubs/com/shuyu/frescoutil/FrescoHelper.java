// Stands in for com.shuyu:frescoutil's FrescoHelper (not served in the Maven repositories used
// here): loads images through Fresco 1.13.0 and subsampling-scale-image-view 3.10.0 (both served).
package com.shuyu.frescoutil;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lib.lhh.fiv.library.FrescoImageView;

public class FrescoHelper {

    /** Shows url in the view; with an empty url, or while loading, or on failure, defaultRes. */
    public static void loadFrescoImage(FrescoImageView view, String url, int defaultRes, boolean showProgress) {
        load(view, url, defaultRes, showProgress, null);
    }

    /** As loadFrescoImage, cut to a circle. */
    public static void loadFrescoImageCircle(FrescoImageView view, String url, int defaultRes, boolean showProgress) {
        load(view, url, defaultRes, showProgress, RoundingParams.asCircle());
    }

    private static void load(FrescoImageView view, String url, int defaultRes, boolean showProgress, RoundingParams rounding) {
        if (view == null) return;
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        if (defaultRes != 0) {
            hierarchy.setPlaceholderImage(defaultRes);
            hierarchy.setFailureImage(defaultRes);
        }
        hierarchy.setProgressBarImage(showProgress ? new ProgressBarDrawable() : null);
        hierarchy.setRoundingParams(rounding);
        if (TextUtils.isEmpty(url)) {
            view.setController(null);
            return;
        }
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build())
                .build());
    }

    /**
     * Fetches the encoded image through Fresco's pipeline into a cache file, then lets the
     * subsampling view decode it tile by tile; shows defaultRes when the fetch fails.
     */
    public static void loadBigImage(Context context, final SubsamplingScaleImageView view, String url, final int defaultRes) {
        if (TextUtils.isEmpty(url)) {
            if (defaultRes != 0) view.setImage(ImageSource.resource(defaultRes));
            return;
        }
        final File file = new File(new File(context.getCacheDir(), "big_images"), Integer.toHexString(url.hashCode()) + ".img");
        if (file.length() > 0) {
            view.setImage(ImageSource.uri(Uri.fromFile(file)));
            return;
        }
        DataSource<CloseableReference<PooledByteBuffer>> source = Fresco.getImagePipeline()
                .fetchEncodedImage(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build(), context);
        source.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                if (!dataSource.isFinished()) return;
                CloseableReference<PooledByteBuffer> ref = dataSource.getResult();
                if (ref == null) {
                    onFailureImpl(dataSource);
                    return;
                }
                File tmp = new File(file.getPath() + ".part");
                try (InputStream in = new PooledByteBufferInputStream(ref.get())) {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    if (!tmp.renameTo(file)) throw new java.io.IOException("cannot write " + file);
                    view.post(() -> view.setImage(ImageSource.uri(Uri.fromFile(file))));
                } catch (Exception e) {
                    tmp.delete();
                    onFailureImpl(dataSource);
                } finally {
                    CloseableReference.closeSafely(ref);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                if (defaultRes != 0) view.post(() -> view.setImage(ImageSource.resource(defaultRes)));
            }
        }, CallerThreadExecutor.getInstance());
    }
}
