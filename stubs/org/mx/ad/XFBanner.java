// Plain stand-in for org.mx.ad's banner (the app's ad wrapper, not served; its ad networks are
// not rebuilt here): an empty strip that takes the size its layout gives it.
package org.mx.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class XFBanner extends FrameLayout {
    public XFBanner(Context context) {
        super(context);
    }

    public XFBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Restyles the banner for the page behind it; the empty strip has nothing to restyle. */
    public void setStyle() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        removeAllViews();
    }
}
