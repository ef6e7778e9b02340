package com.milevia.reader.kikat;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.onedrop.reader.R;

/**
 * Colours the status bar: from Lollipop the window draws it in the given colour; on KitKat the
 * bar is made translucent and a view of its height in that colour is laid under it.
 */
public class StatusBarCompat {

    /**
     * Uses the theme's colorPrimaryDark.
     */
    public static void compat(Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        compat(activity, color);
    }

    public static void compat(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(statusColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            View bar = new View(activity);
            bar.setBackgroundColor(statusColor);
            content.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            View child = content.getChildAt(0);
            if (child != null && child != bar) {
                child.setFitsSystemWindows(true);
            }
        }
    }
}
