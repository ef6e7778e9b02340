// Plain stand-in for org.mx.ad, the app's ad wrapper (not served; its ad networks are not
// rebuilt here): what an interstitial reports to its listeners.
package org.mx.ad;

public interface InterAdCallBack {
    void onAdShow();

    void onAdClose();
}
