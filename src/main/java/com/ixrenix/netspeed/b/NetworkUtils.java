/*
 * Maps the active network to -1 when there is none or it is not connected, to 1 for Wi-Fi, and to
 * 0 for every other connected type, not just mobile.
 */
package com.ixrenix.netspeed.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络类型：-1 无连接，0 移动网络，1 WiFi
 */
@SuppressWarnings("deprecation")
public class NetworkUtils {

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return -1;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
