/*
 * Sets up Fresco's image pipeline with bounded memory and disk caches, and offers helpers that
 * build hierarchies, requests and controllers for drawee views. init stores the cache directory
 * settings in static fields and then initializes Fresco with the config from
 * getImagePipelineConfig. That config is built once through configureCaches and then memoized.
 * Because the disk caches read the static fields, init's assignments must run before the first
 * config is built. getImageRequest sizes decoding to a view, and getDraweeController attaches that
 * request to the same view.
 */
package com.galnozo;

import android.content.Context;
import android.net.Uri;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.galnozo.instrumentation.InstrumentedDraweeView;

import java.io.File;

public class TFresco {
  /**
   * Heap limit reported by the runtime, in bytes; the memory cache budget is derived from it.
   */
  private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
  
  /**
   * A quarter of the heap; for example, a 256 MB heap gives a 64 MB bitmap cache.
   */
  public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;
  /**
   * Disk limits in bytes, where ByteConstants.MB is 1024*1024. As free disk space drops to low and
   * then very low, the small-image cache shrinks from 20 to 10 to 5 MB and the main cache from 50
   * to 30 to 10 MB.
   */
  public static final int MAX_SMALL_DISK_VERYLOW_CACHE_SIZE = 5 * ByteConstants.MB;
  public static final int MAX_SMALL_DISK_LOW_CACHE_SIZE = 10 * ByteConstants.MB;
  public static final int MAX_SMALL_DISK_CACHE_SIZE = 20 * ByteConstants.MB;
  public static final int MAX_DISK_CACHE_VERYLOW_SIZE = 10 * ByteConstants.MB;
  public static final int MAX_DISK_CACHE_LOW_SIZE = 30 * ByteConstants.MB;
  public static final int MAX_DISK_CACHE_SIZE = 50 * ByteConstants.MB;

  private static String IMAGE_PIPELINE_CACHE_DIR_NAME;
  private static String IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME;
  private static File IMAGE_PIPELINE_BASE_DIRECTORY;

  /**
   * Null until the first getImagePipelineConfig call, then reused for the rest of the process.
   */
  private static ImagePipelineConfig sImagePipelineConfig;

  private TFresco() {}
    
  public static void init(Context context, String IMAGE_PIPELINE_BASE_DIRECTORY, String IMAGE_PIPELINE_CACHE_DIR_NAME, String IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME) {
      TFresco.IMAGE_PIPELINE_BASE_DIRECTORY = new File(IMAGE_PIPELINE_BASE_DIRECTORY);
      TFresco.IMAGE_PIPELINE_CACHE_DIR_NAME = IMAGE_PIPELINE_CACHE_DIR_NAME;
      TFresco.IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME = IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME;

      Fresco.initialize(context, getImagePipelineConfig(context));
  }

  public static ImagePipelineConfig getImagePipelineConfig(Context context) {
      // Built lazily only once, so a later init with different directories still gets this first
      // config.
      if (sImagePipelineConfig == null) {
          sImagePipelineConfig = configureCaches(context);
      }

      return sImagePipelineConfig;
  }

  /**
   * Configures disk and memory cache not to exceed common limits
   */
  private static ImagePipelineConfig configureCaches(Context context) {
    // Cached entries and the eviction queue share the same byte limit, while entry counts and
    // single-entry size are left unbounded by Integer.MAX_VALUE.
    final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
        MAX_MEMORY_CACHE_SIZE, // Max total size of elements in the cache
        Integer.MAX_VALUE,                            // Max entries in the cache
        MAX_MEMORY_CACHE_SIZE, // Max total size of elements in eviction queue
        Integer.MAX_VALUE,                            // Max length of eviction queue
        Integer.MAX_VALUE);                           // Max cache entry size
    
    // Always hands back the same params object, so the bitmap cache limits stay fixed once built.
    Supplier<MemoryCacheParams> supplier = new Supplier<MemoryCacheParams>() {
      @Override
      public MemoryCacheParams get() {
          return bitmapCacheParams;
      }
    };
    
    // The small-image cache uses the same base directory as the main cache but its own
    // subdirectory name.
    DiskCacheConfig diskSmallCacheConfig = DiskCacheConfig.newBuilder(context)
        .setBaseDirectoryPath(IMAGE_PIPELINE_BASE_DIRECTORY)
        .setBaseDirectoryName(IMAGE_PIPELINE_SMALL_CACHE_DIR_NAME)
        .setMaxCacheSize(MAX_SMALL_DISK_CACHE_SIZE)
        .setMaxCacheSizeOnLowDiskSpace(MAX_SMALL_DISK_LOW_CACHE_SIZE)
        .setMaxCacheSizeOnVeryLowDiskSpace(MAX_SMALL_DISK_VERYLOW_CACHE_SIZE)
        .build();
    
    DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
        .setBaseDirectoryPath(IMAGE_PIPELINE_BASE_DIRECTORY)
        .setBaseDirectoryName(IMAGE_PIPELINE_CACHE_DIR_NAME)
        .setMaxCacheSize(MAX_DISK_CACHE_SIZE)
        .setMaxCacheSizeOnLowDiskSpace(MAX_DISK_CACHE_LOW_SIZE)
        .setMaxCacheSizeOnVeryLowDiskSpace(MAX_DISK_CACHE_VERYLOW_SIZE)
        .build();

    ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
        .setBitmapMemoryCacheParamsSupplier(supplier)
        .setMainDiskCacheConfig(diskCacheConfig)
        .setSmallImageDiskCacheConfig(diskSmallCacheConfig)
        // Java heap buffers and Java codecs, so images load where Fresco's .so files are absent.
        .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
        .experiment().setNativeCodeDisabled(true)
        .build();

    return config;
  }

  /**
   * @return rounding params with a corner radius of 7.
   */
  public static RoundingParams getRoundingParams() {
      return RoundingParams.fromCornersRadius(7f);
  }

  /**
   * @return get clean build of Hierarchy for future usage.
   */
  public static GenericDraweeHierarchy getGenericDraweeHierarchy(Context context) {
      // Hierarchy with builder defaults only; no placeholder, scale type or rounding is set here.
      return new GenericDraweeHierarchyBuilder(context.getResources())
              .build();
  }

  /**
   * Sets the uri, caller context and controller to reuse on the builder passed in, and returns
   * that same builder without building it.
   */
  public static SimpleDraweeControllerBuilder getSimpleDraweeControllerBuilder(SimpleDraweeControllerBuilder customDraweeBuilder, Uri uri, Object callerContext, DraweeController oldController) {
      return customDraweeBuilder.setUri(uri)
          .setCallerContext(callerContext)
          .setOldController(oldController);
  }

  public static ImageDecodeOptions getImageDecodeOptions() {
      return ImageDecodeOptions.newBuilder()
              .setUseLastFrameForPreview(true)
              .build();
  }

  public static ImageRequest getImageRequest(InstrumentedDraweeView draweeView, String uri) {
      // FULL_FETCH permits every cache level and the network. Decoding is scaled to the view's
      // layout width and height, so the view must have layout params before this is called.
      return ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
              .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)  
              // below line tells fresco to resize the image. 
              .setResizeOptions(new ResizeOptions(draweeView.getLayoutParams().width, draweeView.getLayoutParams().height))
              .build();
  }

  public static DraweeController getDraweeController(ImageRequest imageRequest, InstrumentedDraweeView draweeView) {
      // Reuses the view's current controller and listener, plays animations automatically, and
      // lets a tap restart a failed load.
      PipelineDraweeControllerBuilder pipelineBuilder = Fresco.newDraweeControllerBuilder()
              .setAutoPlayAnimations(true)
              .setControllerListener(draweeView.getListener())
              .setImageRequest(imageRequest)
              .setOldController(draweeView.getController())
              .setTapToRetryEnabled(true);

      return pipelineBuilder.build();
  }
}
