// Stands in for lib.lhh.fiv.library.FrescoImageView (not served in the Maven repositories used
// here): a Fresco drawee view (served Fresco 1.13.0) that XMViewUtil and FrescoHelper load.
package lib.lhh.fiv.library;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoImageView extends SimpleDraweeView {
    public FrescoImageView(Context context) {
        super(context);
    }

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrescoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
