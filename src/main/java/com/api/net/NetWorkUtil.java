/*
 * Turns device connectivity changes into connected and disconnected messages on HermesEventBus,
 * and wraps GET and POST requests in a fixed retry loop. Registration installs one static receiver
 * and, from API 21, a network callback that re-announces availability and loss as a custom
 * broadcast handled by that same receiver, so unregister must follow a matching register. Each
 * request attempt builds a fresh ConnectUtil, and failed attempts end in a UIException with the
 * localized server-error text.
 */
package com.api.net;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.api.exception.UIException;
import com.api.network.ConnectUtil;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.onedrop.reader.R;
import com.milevia.ui.XApp;

import java.util.Map;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class NetWorkUtil {

    /**
     * Action sent by the API 21+ callback; the receiver acts on it only at API 21 and above.
     */
    public static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.xapp.CONNECTIVITY_ACTION_LOLLIPOP";

	public static void registerNetStateChangeReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(CONNECTIVITY_ACTION_LOLLIPOP);
		context.registerReceiver(mBroadcastReceiver, filter);
        // The receiver is registered first, so broadcasts the callback sends right after
        // registering already find a listener.
        registerConnectivityActionLollipop(context);

	}

	public static void unRegisterNetStateChangeReceiver(Context context) {
		context.unregisterReceiver(mBroadcastReceiver);
        unregisterConnectivityActionLollipop(context);
	}

	private static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each API level handles one source only, the system action below 21 and the custom
			// action from 21, so a single change is not reported twice.
			if ( (android.os.Build.VERSION.SDK_INT<21&&TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
            ||(android.os.Build.VERSION.SDK_INT>=21&&TextUtils.equals(intent.getAction(), CONNECTIVITY_ACTION_LOLLIPOP)) ) {
				boolean connected = false;
				if (intent.getExtras() != null) {
					// Connected is judged from the active network, not from the extra; e.g. onLost
					// for Wi-Fi while mobile data stays active still posts a connected message.
					NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					if (ni != null && ni.isConnectedOrConnecting()) {
						connected = true;
						HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_NET_STATE_CONNECTED));
					}
				}
				// Disconnected is posted only when nothing is active and EXTRA_NO_CONNECTIVITY is
				// true; a non-connected state without that flag posts nothing.
				if (!connected && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_NET_STATE_DISCONNECTED));
				}

			}
		}
	};


    /**
     * Held statically so unregister can remove it; each register call replaces it, so unregister
     * removes only the latest callback.
     */
    static ConnectivityManager.NetworkCallback lollipopNetworkCallback = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void registerConnectivityActionLollipop(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            lollipopNetworkCallback = new ConnectivityManager.NetworkCallback(){
                @Override
                public void onAvailable(Network network) {
                    Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                    intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    XApp.getInstance().sendBroadcast(intent);
                }

                @Override
                public void onLost(Network network) {
                    Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                    intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                    XApp.getInstance().sendBroadcast(intent);
                }
            };
            cm.registerNetworkCallback(builder.build(), lollipopNetworkCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void unregisterConnectivityActionLollipop(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(lollipopNetworkCallback);
        }
    }



	/**
	 * Makes up to 8 attempts and returns the first non-empty body. An attempt that throws waits
	 * 1.5 s, so 8 failures spend about 12 s asleep before the UIException; an empty body without
	 * an exception is retried at once, and if the last attempt ends that way its empty or null
	 * value is returned instead of throwing.
	 */
	public static String postNetString(String url, Map<String, String> paramsMap) throws UIException {
		boolean shouldRetry = false;
		String result = null;
		for (int i = 0; i < 8; i++) {
			// Reset on each pass so only the final attempt decides whether the method throws.
			shouldRetry = false;
			try {
				result = new ConnectUtil(XApp.getInstance()).post(url, paramsMap);
				if (!TextUtils.isEmpty(result)) {
					shouldRetry = false;
					break;
				}

			} catch (UIException e) {
				result = null;
				shouldRetry = true;
			} catch (Exception e) {
				result = null;
				shouldRetry = true;
			}
			if (shouldRetry) {
				try {
					Thread.sleep(1500L);
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}
		if (shouldRetry) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		}
		return result;
	}

	/**
	 * Same retry rules as postNetString, but a GET through getX (random user agent) with a 1 s
	 * pause, up to 8 s in all.
	 */
	public static String getNetString(String url) throws UIException {
		Log.d("URL", url);
		boolean shouldRetry = false;
		String result = null;
		for (int i = 0; i < 8; i++) {
			shouldRetry = false;
			try {
				result = new ConnectUtil(XApp.getInstance()).getX(url);
				if (!TextUtils.isEmpty(result)) {
					shouldRetry = false;
					break;
				}
			} catch (UIException e) {
				result = null;
				shouldRetry = true;
			} catch (Exception e) {
				result = null;
				shouldRetry = true;
			}
			if (shouldRetry) {
				try {
					Thread.sleep(1000L);
				} catch (Exception ignored) {
                    ignored.printStackTrace();
				}
			}
		}
		if (shouldRetry) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		}
		return result;
	}
}
