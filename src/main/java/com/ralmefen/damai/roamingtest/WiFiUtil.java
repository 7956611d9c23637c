/*
 * Static helpers that read the current Wi-Fi connection through a WifiManager and
 * ConnectivityManager cached by init. init must run first, because every reader uses those fields
 * directly. RoamingTestUtil reads its connection info, RSSI and link speed from here, and uses
 * is2g to pick a band.
 */
package com.ralmefen.damai.roamingtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class WiFiUtil {
    private static Context applicationContext;
    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;

    public static void init(Context context) {
        applicationContext = context;
        wifiManager = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Returns 0 when there is no connection info.
     */
    public static int getRssi() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return 0;
        } else {
            return wifiInfo.getRssi();
        }
    }

    public static int getLinkSpeed() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return 0;
        } else {
            return wifiInfo.getLinkSpeed();
        }
    }

    /**
     * The outer range holds only API 27 (O_MR1), where the SSID comes from NetworkInfo extra info,
     * and "unknown id" is returned when that is unavailable. Below KitKat the raw SSID is
     * returned; otherwise its surrounding quotes are removed.
     */
    public static String getSSID() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // 8.1 上通过NetworkInfo的ExtraInfo获取SSID
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null && mNetworkInfo.isConnected() && mNetworkInfo.getExtraInfo() != null) {
                    return removeDoubleQuotes(mNetworkInfo.getExtraInfo());
                }
            }
            return "unknown id";
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return wifiInfo.getSSID();
        } else {
            return removeDoubleQuotes(wifiInfo.getSSID());
        }
    }

    /**
     * Strips one pair of surrounding quotes, so a quoted Home becomes Home. A string one character
     * long is returned unchanged, and null returns null.
     */
    public static String removeDoubleQuotes(String string) {
        if (string == null) {
            return null;
        }
        final int lengthMinusOne = string.length() - 1;
        if (lengthMinusOne > 0 && (string.charAt(0) == '"') && (string.charAt(lengthMinusOne) == '"')) {
            return string.substring(1, lengthMinusOne);
        }

        return string;
    }

    public static String getBSSID() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        } else {
            return wifiInfo.getBSSID();
        }
    }

    /**
     * Strictly between 2400 and 2500 MHz: 2437 is true and 5180 is false. Callers map every false
     * result, including 0, to G5.
     */
    public static boolean is2g(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }
}
