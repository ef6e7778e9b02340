/*
 * Static helpers that each read one system service or resource through a Context: connectivity,
 * the current process name, the notification manager, the input method manager and display
 * metrics. The only state they share is the ongoing notification. addNotification posts it and
 * removeNotifaction cancels it under the same fixed id and channel, so those two constants must
 * stay in step.
 */
package com.api.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * Device helpers: network state, process check, the app's ongoing notification, soft keyboard and
 * screen metrics.
 */
public class AndroidUtils {

    /**
     * The one id under which addNotification posts and removeNotifaction cancels, so calling
     * addNotification again replaces the notification instead of stacking a second one.
     */
    private static final int NOTIFICATION_ID = 0x1001;
    /**
     * Channel id created on Android O and later and passed to the builder on every version; on
     * older versions the builder ignores it.
     */
    private static final String NOTIFICATION_CHANNEL = "app_shortcut";

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give null here and so false, not
        // an exception.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True in the process named after the package; false in the app's other processes (":xxx").
     */
    public static boolean isMainProcess(Context context) {
        String processName = null;
        // From Android P the name is read directly; older versions scan the running processes for
        // the entry whose pid is this process's pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
            if (infos != null) {
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.pid == android.os.Process.myPid()) {
                        processName = info.processName;
                        break;
                    }
                }
            }
        }
        // If no entry matched, processName stays null and equals returns false, so an unknown
        // process counts as not the main one.
        return context.getPackageName().equals(processName);
    }

    /**
     * Shows the ongoing notification with the app's icon and name; a tap opens the launcher screen.
     */
    public static void addNotification(Context context) {
        Context app = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence label = app.getApplicationInfo().loadLabel(app.getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify on Android O and later, so it is created on
            // each call, with the app label as its visible name.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, label, NotificationManager.IMPORTANCE_LOW));
        }
        // Null when the package has no launcher activity; the notification is then shown without a
        // tap action.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL)
                .setSmallIcon(app.getApplicationInfo().icon)
                .setContentTitle(label)
                .setOngoing(true);
        if (launch != null) {
            // NEW_TASK is needed because the activity is started from a notification, outside any
            // activity task.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
            // and refreshes its intent.
            builder.setContentIntent(PendingIntent.getActivity(app, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    public static void removeNotifaction(Context context) {
        NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    public static void hideInputMothed(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input method service or no view, nothing is hidden and no error is raised.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float dip2px(Context context, float dip) {
        // For example 16 dip at density 2.0 gives 32.0 px; the result is not rounded.
        return dip * context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name; if it is not found, the id
        // is 0 and the height returned is 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
