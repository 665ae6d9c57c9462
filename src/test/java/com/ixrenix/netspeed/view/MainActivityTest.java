/*
 * Launches MainActivity against a created service and checks its controls. These are the switch
 * that shows or hides the speed window and asks for the overlay permission when it is missing, the
 * fix button that toggles touch pass-through, and the settings entry. launch builds a fresh
 * activity for each test, and Robolectric resets preferences and permission state between tests.
 */
package com.ixrenix.netspeed.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.Host;
import com.ixrenix.netspeed.R;
import com.ixrenix.netspeed.service.NetSpeedService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void launch() {
        // The service is registered before the activity is built, because setup starts and binds
        // it.
        Host.createService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        prefs = main.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void mainScreenStartsTheServiceAndShowsItsControls() {
        // Started, then bound.
        List<Intent> services = shadowOf(main).getAllStartedServices();
        assertEquals(2, services.size());
        assertEquals(NetSpeedService.class.getName(), services.get(0).getComponent().getClassName());
        Switch sw = main.findViewById(R.id.sw_open);
        assertFalse(sw.isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_fix).getVisibility());
        // The priority button is GONE here, the state that StartApp labels as hidden on Android 8
        // and later.
        assertEquals(View.GONE, main.findViewById(R.id.iv_change).getVisibility());

        // startSetting is called with a null view and still opens SettingsActivity.
        main.startSetting(null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchShowsAndHidesTheWindowWithThePermission() {
        ShadowSettings.setCanDrawOverlays(true);
        Switch sw = main.findViewById(R.id.sw_open);

        // setChecked fires the switch's listener at once, so the window and the stored attach flag
        // change without idling the looper.
        sw.setChecked(true);
        assertNotNull(Host.speedWindow());
        assertTrue(prefs.getBoolean(main.getString(R.string.key_window_attach), false));

        sw.setChecked(false);
        assertNull(Host.speedWindow());
        assertFalse(prefs.getBoolean(main.getString(R.string.key_window_attach), true));
    }

    @Test
    public void switchWithoutThePermissionAsksForItAndTurnsBackOff() {
        // No overlay permission was granted in this test, so checking the switch asks for it
        // instead of adding the window.
        Switch sw = main.findViewById(R.id.sw_open);
        sw.setChecked(true);

        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The request names this package through a package: data URI, so the permission screen
        // opens for this app.
        assertEquals("package:" + main.getPackageName(), asked.getDataString());
        assertFalse(sw.isChecked());
        assertNull(Host.speedWindow());
    }

    @Test
    public void fixButtonMakesTheWindowPassTouchesAndBack() {
        ShadowSettings.setCanDrawOverlays(true);
        ((Switch) main.findViewById(R.id.sw_open)).setChecked(true);
        View fix = main.findViewById(R.id.iv_fix);

        // Each click flips FLAG_NOT_TOUCHABLE on the live window and stores the new state under
        // key_fix.
        fix.performClick();
        assertTrue(notTouchable());
        assertTrue(prefs.getBoolean(main.getString(R.string.key_fix), false));

        fix.performClick();
        assertFalse(notTouchable());
        assertFalse(prefs.getBoolean(main.getString(R.string.key_fix), true));
    }

    private boolean notTouchable() {
        // Reads the params kept on the view itself; a set FLAG_NOT_TOUCHABLE bit means touches
        // pass through to whatever lies below the window.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) Host.speedWindow().getLayoutParams();
        return (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }
}
