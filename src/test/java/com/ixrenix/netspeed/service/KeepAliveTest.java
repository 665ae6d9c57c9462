/*
 * Checks the ways the service and its receivers keep the speed window present. These are
 * rebuilding the stored window and following connectivity broadcasts, the one-pixel activity tied
 * to screen off and on, restart from onDestroy, and starts on boot and on network change. Helpers
 * fake the active network and the running-service list that isServiceRunning reads, and pop the
 * queue of started services.
 */
package com.ixrenix.netspeed.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.Host;
import com.ixrenix.netspeed.R;
import com.ixrenix.netspeed.receiver.BootReceiver;
import com.ixrenix.netspeed.view.OnePixelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void serviceReShowsTheStoredWindowAndFollowsTheNetwork() {
        // The stored attach flag makes the new service show the window at once. fix makes it pass
        // touches through, and disconnect_hide makes it leave when the network goes.
        prefs.edit().putBoolean(app.getString(R.string.key_window_attach), true)
                .putBoolean(app.getString(R.string.key_other_disconnect_hide), true)
                .putBoolean(app.getString(R.string.key_fix), true).apply();
        ServiceController<NetSpeedService> service = Host.createService();
        // What the window manager was handed, not the app's own copy.
        WindowManager.LayoutParams params = Host.speedWindow().getViewRootImpl().mWindowAttributes;
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // A null active network gives the disconnect icon at once, while the window itself is
        // removed only after 3000 ms.
        connect(null);
        assertEquals(R.drawable.ic_view_speed_disconnect, icon());
        idleFor(3000);
        assertNull(Host.speedWindow());

        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A Wi-Fi connection brings the removed window back with no call to show.
        assertNotNull(Host.speedWindow());
        assertEquals(R.drawable.ic_view_speed_wifi, icon());

        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A mobile connection swaps the icon; icon() would throw if the window had gone.
        assertEquals(R.drawable.ic_network_phone_down_svg, icon());

        // Hidden by the user, it stays hidden when the network comes back.
        ((NetSpeedService.LocalBinder) service.get().onBind(null)).hide();
        connect(null);
        idleFor(3000);
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNull(Host.speedWindow());
    }

    @Test
    public void screenOffOpensTheOnePixelActivityAndScreenOnClosesIt() {
        Host.createService();
        // The broadcast reaches the service's receiver only once the main looper idles, and that
        // receiver starts OnePixelActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePixelActivity.class.getName(), started.getComponent().getClassName());

        // The power manager reports the screen off while the activity is set up, as it would after
        // the broadcast. The activity is then checked to still be running.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        OnePixelActivity pixel = Robolectric.buildActivity(OnePixelActivity.class, started).setup().get();
        assertFalse(pixel.isFinishing());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        // The power manager is made interactive before ACTION_SCREEN_ON, as on a real screen-on,
        // and the activity must then finish.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pixel.isFinishing());
    }

    @Test
    public void destroyHidesTheWindowAndRestartsOnlyAStoppedService() {
        prefs.edit().putBoolean(app.getString(R.string.key_window_attach), true).apply();
        ServiceController<NetSpeedService> service = Host.createService();
        // START_STICKY asks the system to recreate the service if its process is killed.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        // Destroying the service while the faked ActivityManager lists nothing running removes the
        // window, clears window_attach and starts the service again.
        service.destroy();
        assertNull(Host.speedWindow());
        assertFalse(prefs.getBoolean(app.getString(R.string.key_window_attach), true));
        assertEquals(NetSpeedService.class.getName(), nextStartedService());

        // Once running() lists the service, a second destroy starts nothing.
        running();
        Host.createService().destroy();
        assertNull(nextStartedService());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAsked() {
        // The receiver is called directly rather than through a broadcast, and with boot_open
        // unset it starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStartedService());

        prefs.edit().putBoolean(app.getString(R.string.key_other_boot_open), true).apply();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NetSpeedService.class.getName(), nextStartedService());
    }

    @Test
    public void networkChangeStartsTheServiceOnlyWhenItIsNotRunning() {
        // No service is created in this test, yet the connectivity broadcast alone starts one
        // while none is listed as running.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetSpeedService.class.getName(), nextStartedService());

        running();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStartedService());
    }

    private void connect(NetworkInfo network) {
        // Sets the active network, then sends CONNECTIVITY_ACTION and idles so the change arrives
        // as the system would deliver it; null means no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon() {
        ImageView icon = Host.speedWindow().findViewById(R.id.iv_icon);
        // Compares the drawable by the resource id it was created from, which Robolectric records.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Lists this app's NetSpeedService as running, under the same class name that isServiceRunning
     * compares, so it returns true.
     */
    private void running() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, NetSpeedService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    private String nextStartedService() {
        // Pops the next recorded start, or returns null when none is left, so each assertion
        // consumes one start.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
