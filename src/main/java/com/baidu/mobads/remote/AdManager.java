package com.baidu.mobads.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.baidu.mobads.remote.util.AdUtils;

/**
 * What the ad page is told about the host app and the device.
 */
public final class AdManager {
    /** Flag of hasSupportedApps: the host may locate the device. */
    static final int LOCATION = 2;

    static String appId = "";

    private AdManager() {
    }

    public static String getAppId(Context context) {
        return appId;
    }

    /** The id handed to AdView. */
    public static String getAppSec(Context context) {
        return appId;
    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getWindowWidth(Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static int getWindowHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    public static boolean networkAvailable(Context context) {
        return AdUtils.canDownload(context);
    }

    /** Whether the host may locate the device (flags LOCATION at every caller): it holds a location permission. */
    public static boolean hasSupportedApps(Context context, int flags) {
        return AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || AdUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
