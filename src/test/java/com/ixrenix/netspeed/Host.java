/*
 * Test helper that plays the Android host's part. createService builds and creates the real
 * service and registers its binder, so a later bindService to that component succeeds. windows and
 * speedWindow read back what the app added to the shadow window manager. Call createService before
 * building an activity that binds.
 */
package com.ixrenix.netspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.WindowManager;

import com.ixrenix.netspeed.service.NetSpeedService;
import com.ixrenix.netspeed.view.FloatingSpeedView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The host's part in tests: Android creates the service that the app starts and hands its binder
 * to the app's bindService.
 */
public final class Host {

    private Host() {
    }

    public static ServiceController<NetSpeedService> createService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<NetSpeedService> service = Robolectric.buildService(NetSpeedService.class).create();
        // The binder is taken once here, from onBind with no intent, and every bind to this
        // component receives that same object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetSpeedService.class), service.get().onBind(null));
        return service;
    }

    /** The views that the app has added to the window manager, the overlays among them. */
    public static List<View> windows() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    /** The speed window while it is added to the window manager, else null. */
    public static FloatingSpeedView speedWindow() {
        // Returns the first FloatingSpeedView found, so null means the speed window is not
        // currently added.
        for (View view : windows()) {
            if (view instanceof FloatingSpeedView) return (FloatingSpeedView) view;
        }
        return null;
    }
}
