// Plain stand-in for org.mx.ad's interstitial (the app's ad wrapper, not served; its ad networks
// are not rebuilt here): showing displays nothing and reports shown, then closed.
package org.mx.ad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class XFInterAd {
    private final List<InterAdCallBack> callBacks = new ArrayList<>();
    private boolean destroyed;

    public XFInterAd(Activity activity) {
    }

    public void addInterAdCallBack(InterAdCallBack callBack) {
        if (callBack != null && !callBacks.contains(callBack)) callBacks.add(callBack);
    }

    public void removeInterAdCallBack(InterAdCallBack callBack) {
        callBacks.remove(callBack);
    }

    public void doShoawAd() {
        if (destroyed) return;
        for (InterAdCallBack c : new ArrayList<>(callBacks)) c.onAdShow();
        for (InterAdCallBack c : new ArrayList<>(callBacks)) c.onAdClose();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        callBacks.clear();
    }
}
