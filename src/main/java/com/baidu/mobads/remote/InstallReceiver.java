/*
 * Launches newly installed apps that were registered beforehand. getInstance creates one receiver
 * on its first call and registers it on the application context for PACKAGE_ADDED. addPackMap
 * records package names in the static regSet. When a registered package is installed, onReceive
 * waits 600 ms, starts its launcher activity and removes the name, so each registration triggers
 * at most one launch. Access to the set goes through synchronized methods on the single instance.
 */
package com.baidu.mobads.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.mobads.remote.util.AdLogger;

import java.util.HashSet;
import java.util.Set;

public class InstallReceiver extends BroadcastReceiver {
    private static Context appContext;
    public static InstallReceiver installReceiver = null;
    /**
     * Names are stored without the "package:" prefix, and a repeated add collapses into one entry.
     */
    public static Set<String> regSet = new HashSet();


    private static void registerReceiver() {
        AdLogger.log("InstallReceiver", "registerReceiver");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED broadcasts carry a package: data URI, and a filter without a data scheme
        // matches only intents that have no data, so leaving this out would receive nothing.
        filter.addDataScheme("package");
        appContext.registerReceiver(installReceiver, filter);
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static InstallReceiver getInstance(Context context) {
        if (installReceiver == null) {
            installReceiver = new InstallReceiver();
            appContext = context.getApplicationContext();
            registerReceiver();
        }
        return installReceiver;
    }

    public synchronized boolean addPackMap(String packName) {
        AdLogger.log(new Object[]{"InstallReceiver", "addPackMap:packName is:", packName});
        regSet.add(packName);
        return true;
    }

    protected synchronized boolean inPackMap(String packName) {
        return regSet.contains(packName);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String packName = intent.getDataString();
            AdLogger.log("InstallReceiver", "---------------" + packName);
            // For example, "package:com.example.app" becomes "com.example.app", the form that
            // addPackMap stores.
            packName = packName.replace("package:", "");
            if (inPackMap(packName)) {
                try {
                    // The sleep blocks onReceive for 600 ms. If the package has no launcher
                    // activity, getLaunchIntentForPackage returns null and the resulting exception
                    // is logged; the name is still removed below.
                    Thread.sleep(600);
                    Intent intent2 = context.getPackageManager().getLaunchIntentForPackage(packName);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);
                } catch (Exception e) {
                    AdLogger.log("InstallReceiver", e);
                }
                removePackMap(packName);
                return;
            }
            AdLogger.log("InstallReceiver", "Not Registed");
        }
    }

    protected synchronized boolean removePackMap(String packName) {
        AdLogger.log(new Object[]{"InstallReceiver", "removePackMap:packName is:", packName});
        regSet.remove(packName);
        return true;
    }
}
