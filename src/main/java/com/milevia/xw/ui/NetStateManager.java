/*
 * Reports the current connection as one NetState by asking ConnectivityManager about the Wi-Fi and
 * mobile networks. A connected Wi-Fi network wins. Otherwise a connected mobile network becomes 4G
 * or GPRS by its subtype through is4GorWifi, and anything else gives NoNet.
 */
package com.milevia.xw.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

public class NetStateManager {

    public static enum NetState {
        NetState_NoNet(0), NetState_WIFI(1), NetState_GPRS(2), NetState_4G(3);

        private final int mVal;

        NetState(int val) {
            mVal = val;
        }
    }

    public static NetState getNetWorkState(Context context) {
        NetState state = NetStateManager.NetState.NetState_NoNet;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //连接管理器
        if (connManager == null) return state;
        // Without a network info object the state stays null, which the checks below treat as not
        // connected.
        State wifiState = null;
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null)
            wifiState = wifiInfo.getState();//获得WiFi状态
        State gprsState = null;
        NetworkInfo gprsInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (gprsInfo != null)
            gprsState = gprsInfo.getState();//获取GPRS状态
        if (wifiState != null && State.CONNECTED == wifiState) {//判断WiFi是否连接状态
            state = NetStateManager.NetState.NetState_WIFI;
        } else if (gprsState != null && State.CONNECTED == gprsState) {//判断GPRS是否连接状态
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // The subtype is a TelephonyManager network type constant.
            int type = networkInfo.getSubtype();
            if (is4GorWifi(type)) {
                state = NetStateManager.NetState.NetState_4G;
            } else {
                state = NetStateManager.NetState.NetState_GPRS;
            }
        }

        return state;
    }

    /**
     * Only NETWORK_TYPE_LTE yields true; every other subtype, 3G ones included, falls to default
     * and stays false, so getNetWorkState reports GPRS for it.
     */
    public static boolean is4GorWifi(int type) {
        boolean isFastEnough = false;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_LTE://4G
                isFastEnough = true;
                break;
            default:
                break;
        }
        return isFastEnough;
    }


}
