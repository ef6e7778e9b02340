/*
 * Collects app and device details once into a shared instance and serializes them to compact JSON
 * through Gson. Version and package data come from the PackageManager for the app's own package.
 * Model, brand and OS release come from Build and are URL-encoded as UTF-8.
 */
package com.api.bb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.milevia.ui.XApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceType {
    private static DeviceType deviceType = null;
    // serialized keys are the short ones the JSON form uses
    @SerializedName("a")
    String versionName;
    @SerializedName("b")
    String versionCode;
    @SerializedName("c")
    String packageName;
    @SerializedName("d")
    String sdkVersion;
    @SerializedName("f")
    String brand;

    @SerializedName("e")
    String model;
    @SerializedName("g")
    String osRelease;

    /**
     * The instance is built on the first call and cached afterwards. If a lookup throws, the
     * exception is printed, and the partly filled object is still cached and returned on later
     * calls.
     */
    public static DeviceType Instance() {
        if (deviceType == null) {
            deviceType = new DeviceType();
            PackageManager manager = XApp.getInstance().getApplicationContext().getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        XApp.getInstance().getApplicationContext().getPackageName(), 0);

                // The SDK level is stored as text, so level 30 becomes "30".
                deviceType.sdkVersion = Build.VERSION.SDK_INT + "";
                deviceType.packageName = info.packageName;
                // URL-encoding turns a model such as "Pixel 5" into "Pixel+5".
                deviceType.model = URLEncoder.encode(Build.MODEL, "utf-8");
                deviceType.brand = URLEncoder.encode(Build.BRAND, "utf-8");

                deviceType.versionCode = Integer.toString(info.versionCode);
                deviceType.versionName = info.versionName;
                deviceType.osRelease = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return deviceType;
    }

    @Override
    public String toString() {

        // The output uses the short keys a to g, for example {"a":"1.0","b":"10",...}; fields that
        // are still null are left out by Gson's defaults.
        return new Gson().toJson(this);
    }

}
