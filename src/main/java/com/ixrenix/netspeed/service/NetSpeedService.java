/*
 * Keeps the speed overlay alive in the background. onCreate builds one SpeedWindow, shows it if
 * the stored attach flag is set, and registers a single dynamic receiver that reports connectivity
 * and screen events back to this service. Connectivity changes go to the overlay's icon and
 * disconnect-hide logic; screen off opens OnePixelActivity, and screen on broadcasts a "finish"
 * action. Bound clients drive the overlay through LocalBinder. onDestroy removes the receiver and
 * the window, then asks for a restart, and START_STICKY lets the system recreate the service after
 * it is killed.
 */
package com.ixrenix.netspeed.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.ixrenix.netspeed.a.NetworkListener;
import com.ixrenix.netspeed.b.ServiceUtils;
import com.ixrenix.netspeed.b.SpeedWindow;
import com.ixrenix.netspeed.receiver.NetworkEventReceiver;
import com.ixrenix.netspeed.receiver.NetworkEventReceiver.ScreenListener;
import com.ixrenix.netspeed.view.OnePixelActivity;

/**
 * 网速悬浮窗服务
 * 1.后台定时获取网速情况，并更新悬浮窗数值
 * 2.设置更新时间间隔
 */
public class NetSpeedService extends Service implements NetworkListener, ScreenListener {

    private NetworkEventReceiver networkReceiver;
    /**
     * One binder is created per service instance and returned to every bind.
     */
    private IBinder binder = new LocalBinder();
    private SpeedWindow overlay;

    /**
     * The filter must cover all three actions the receiver checks; registering it here with both
     * listeners set is what routes events to this service instead of the start-service path.
     */
    private void registerReceivers() {
        IntentFilter filters = new IntentFilter();
        filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filters.addAction(Intent.ACTION_SCREEN_ON);
        filters.addAction(Intent.ACTION_SCREEN_OFF);
        networkReceiver = new NetworkEventReceiver();
        networkReceiver.setNetworkListener(this);
        networkReceiver.setScreenListener(this);
        registerReceiver(networkReceiver, filters);
    }

    @Override
    public void onScreenOn() {
        Intent intent = new Intent();
        // Sends an implicit broadcast that carries only the plain action string "finish" when the
        // screen turns on.
        intent.setAction("finish");
        sendBroadcast(intent);
    }

    @Override
    public void onNetworkChanged(int icon) {
        if (overlay != null) {
            overlay.onConnectionChanged(icon);
        }
    }

    @Override
    public void onScreenOff() {
        Intent intent = new Intent(this, OnePixelActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = new SpeedWindow(this);
        // Restores the window from the stored attach flag, which show() and hide() keep current.
        if (overlay.isAttachedPref()) overlay.show();
        // Registered after overlay exists, so forwarded network changes have a window to update.
        registerReceivers();
    }

    /**
     * 服务销毁时关闭悬浮窗，并尝试重启Service
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing first makes any connectivity broadcast still delivered to this receiver take
        // its start-service path.
        networkReceiver.clearNetworkListener();
        unregisterReceiver(networkReceiver);
        // hide() stores attached as false, so a recreated service's onCreate leaves the window
        // hidden until a client shows it again.
        overlay.hide();
        try {
            Intent mIntent = new Intent(this, NetSpeedService.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The restart is tried only if ServiceUtils reports no running instance; a refused
            // start is logged and ignored.
            if (!ServiceUtils.isServiceRunning(this, NetSpeedService.class.getName())) {
                startService(mIntent);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed; the
        // intent and flags are not used.
        return START_STICKY;
    }

    /**
     * Setters change only the live view and are not stored; the next show() reloads stored
     * settings over them.
     */
    public class LocalBinder extends Binder {

        public void show() {
            overlay.show();
        }

        public void setTextSize(int textSize) {
            overlay.getSpeedView().setTextSize(textSize);
        }

        public void setBackgroundStyle(int color, int corner) {
            overlay.getSpeedView().setBackgroundStyle(color, corner);
        }

        /**
         * Non-numeric text is logged and ignored, and so is an interval that is not positive.
         */
        public void setIntervalText(String interval) {
            try {
                // Example: "250" sets 250 ms; "0" and "-5" parse but are skipped; "1.5" or null
                // throws and is logged.
                int value = Integer.parseInt(interval);
                if (value > 0) overlay.setInterval(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        public void setIconShow(boolean show) {
            overlay.getSpeedView().setIconShow(show);
        }

        public void hide() {
            overlay.hide();
        }

        public void setIconSize(int iconSize) {
            overlay.getSpeedView().setIconSize(iconSize);
        }

        /**
         * Arguments arrive as radius then background, the reverse of setBackgroundStyle's order.
         */
        public void setCornerStyle(int radius, int bg) {
            overlay.getSpeedView().setCornerStyle(radius, bg);
        }

        public boolean isAttached() {
            return overlay.isAttached();
        }

        public void setWindowWidth(int width) {
            overlay.getSpeedView().setWindowWidth(width);
        }

        public boolean isFixed() {
            return overlay.isFixed();
        }

        public void setWindowHeight(int height) {
            overlay.getSpeedView().setWindowHeight(height);
        }

        public void unfix() {
            overlay.unfix();
        }

        public void setTextColor(int color) {
            overlay.getSpeedView().setTextColor(color);
        }

        public void setIconColor(int color) {
            overlay.getSpeedView().setIconColor(color);
        }

        public boolean isHighPriority() {
            return overlay.isHighPriority();
        }

        /**
         * changeType, fixWindow and unfix persist their results only while the window is attached.
         */
        public void changeType() {
            overlay.changeType();
        }

        public void fixWindow() {
            overlay.fixWindow();
        }
    }
}
