/*
 * Reports whether a service with the given fully qualified class name appears among those the
 * ActivityManager lists. Integer.MAX_VALUE removes the cap on entries, and a null name throws.
 */
package com.ixrenix.netspeed.b;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 判断服务是否在运行
 */
@SuppressWarnings("deprecation")
public class ServiceUtils {

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) return true;
        }
        return false;
    }
}
