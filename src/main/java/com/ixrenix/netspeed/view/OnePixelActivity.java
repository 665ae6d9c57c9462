/*
 * Holds a 1×1 pixel window in the top-left corner for as long as the screen is off. On create and
 * on every resume it checks the screen; once the screen is on, it starts NetSpeedService if that
 * is not running and then finishes. A broadcast with the action "finish" does the same, through a
 * receiver registered in onCreate and unregistered in onDestroy.
 */
package com.ixrenix.netspeed.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.ixrenix.netspeed.service.NetSpeedService;
import com.ixrenix.netspeed.b.ServiceUtils;

@SuppressWarnings("deprecation")
public class OnePixelActivity extends AppCompatActivity {

    private BroadcastReceiver receiver;

    private void checkScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = false;
        // Without a PowerManager, screenOn stays false and the activity stays open.
        if (powerManager != null) {
            // isScreenOn is deprecated, which the class-level warning suppression covers.
            screenOn = powerManager.isScreenOn();
        }
        if (screenOn) {
            if (!ServiceUtils.isServiceRunning(this, NetSpeedService.class.getName())) {
                Intent intent = new Intent(this, NetSpeedService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //窗口大小设为1px，并位于左上角
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x = 0;
        attributes.y = 0;
        attributes.height = 1;
        attributes.width = 1;
        window.setAttributes(attributes);
        receiver = new OnePixelReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");
        registerReceiver(receiver, intentFilter);
        // Checking here too makes a launch while the screen is already on finish at once.
        checkScreenOn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkScreenOn();
    }

    public class OnePixelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("TAG", "OnePixelReceiver");
            if ("finish".equals(intent.getAction())) {
                // As in checkScreenOn, the service is started before the activity finishes.
                if (!ServiceUtils.isServiceRunning(OnePixelActivity.this, NetSpeedService.class.getName())) {
                    Intent serviceIntent = new Intent(OnePixelActivity.this, NetSpeedService.class);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(serviceIntent);
                }
                finish();
            }
        }
    }
}
