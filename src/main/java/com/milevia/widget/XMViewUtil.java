/*
 * Static helpers for filling views. The text setters skip empty input and, for plain strings,
 * convert text when the language mode is on. The cover loaders point a FrescoImageView at a
 * resource id or a path, and all of them go through getDraweeController, which builds a Fresco
 * request resized to the app's cover width and height.
 */
package com.milevia.widget;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.api.utils.ContentUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;

import lib.lhh.fiv.library.FrescoImageView;

public class XMViewUtil {
    /**
     * Empty or null text leaves the view untouched, and styled text gets no language conversion.
     */
    public static void  setText(TextView view, Spanned text){
        if(!TextUtils.isEmpty(text))view.setText(text);
    }
    public static void  setText(TextView view, String text){
        // This returns early on a null view or empty text, so the view keeps its previous text
        // rather than being cleared.
        if(TextUtils.isEmpty(text)||view==null)return;
        // The setting is read on every call, so toggling the mode takes effect the next time each
        // view is set.
        view.setText(AppSettings.getInstance().isTransLanMode()? ContentUtils.s2t(text):text);
    }

    public static void setCoverData(FrescoImageView imageView, int id) {
        String uri = "res://"+ XApp.getInstance().getAppPackName()+"/"+id;
        if(uri.startsWith("asset://")){
            imageView.setController(getDraweeController(imageView,uri));
        }else {
            imageView.setController(getDraweeController(imageView,uri));
        }

    }
    /**
     * path must be non-null, because startsWith is called on it directly.
     */
    public static void setCoverData(FrescoImageView imageView, String path,int defid) {
        if (path.startsWith("asset://")) {
            imageView.setController(getDraweeController(imageView, path));
        } else {
            imageView.setController(getDraweeController(imageView, path));
        }
    }
    /**
     * Resizing to the cover dimensions makes the pipeline decode at that size rather than at the
     * image's full size. Passing the view's current controller lets Fresco reuse it instead of
     * building a new one.
     */
    private static DraweeController getDraweeController(DraweeView view,String path){
        Uri uri=Uri.parse(path);
        int width= XApp.getInstance().getCoverWidth();
        int height= XApp.getInstance().getCoverHeight();
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width,height))
                .build();
        return Fresco.newDraweeControllerBuilder().setOldController(view.getController()).setImageRequest(request).setCallerContext(uri).build();
    }
    /**
     * This works like the path overload without the default id, and url must be non-null.
     */
    public static void setCoverData(FrescoImageView imageView, String url) {
        if (url.startsWith("asset://")) {
            imageView.setController(getDraweeController(imageView,url));
        } else {
            imageView.setController(getDraweeController(imageView,url));

        }
    }
}
