/*
 * Starts NetSpeedService from any broadcast it receives, without checking the action, when the
 * key_other_boot_open option is on and the service is not already running.
 */
package com.ixrenix.netspeed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.R;
import com.ixrenix.netspeed.b.ServiceUtils;
import com.ixrenix.netspeed.service.NetSpeedService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if (sp.getBoolean(context.getString(R.string.key_other_boot_open), false)) {
            try {
                Intent mIntent = new Intent(context, NetSpeedService.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The running check avoids a second start call for a service that is already live.
                if (!ServiceUtils.isServiceRunning(context, NetSpeedService.class.getName())) {
                    context.startService(mIntent);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
