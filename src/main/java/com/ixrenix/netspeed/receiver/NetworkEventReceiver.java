/*
 * Routes connectivity and screen on/off broadcasts. A connectivity change goes to the network
 * listener with the NetworkUtils type code. With no listener, as when the receiver is declared
 * statically or after clearNetworkListener, it starts NetSpeedService if the service is not
 * running. Screen events reach the screen listener only when one is set and are dropped otherwise.
 */
package com.ixrenix.netspeed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixrenix.netspeed.a.NetworkListener;
import com.ixrenix.netspeed.b.NetworkUtils;
import com.ixrenix.netspeed.b.ServiceUtils;
import com.ixrenix.netspeed.service.NetSpeedService;

/**
 * 用于监听网络连接状态的广播接收者
 * 1.配置为静态广播，网络状态改变后重新启动服务
 * 2.注册为动态广播，在服务中注册
 */
public class NetworkEventReceiver extends BroadcastReceiver {
    private NetworkListener networkListener;
    private ScreenListener screenListener;

    /**
     * NetSpeedService calls this in onDestroy before unregistering, so a late connectivity
     * broadcast takes the start-service path instead of reaching the destroyed window.
     */
    public void clearNetworkListener() {
        this.networkListener = null;
    }

    public void setNetworkListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    /**
     * Accepts only NetSpeedService, which implements ScreenListener.
     */
    public void setScreenListener(NetSpeedService service) {
        this.screenListener = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            int netType = NetworkUtils.getNetworkType(context);
            if (this.networkListener != null) {
                this.networkListener.onNetworkChanged(netType);
            } else {
                if (!ServiceUtils.isServiceRunning(context, NetSpeedService.class.getName())) {
                    Intent mIntent = new Intent(context, NetSpeedService.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startService(mIntent);
                }
            }
        }
        // Checked separately from the connectivity action; each intent carries one action, so at
        // most one branch matches.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (this.screenListener != null) {
                this.screenListener.onScreenOn();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            if (this.screenListener != null) {
                this.screenListener.onScreenOff();
            }
        }
    }

    public interface ScreenListener {
        public void onScreenOn();

        public void onScreenOff();
    }
}
