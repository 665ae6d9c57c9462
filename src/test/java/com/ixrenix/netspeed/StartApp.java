/*
 * Runs the app's startup in Robolectric for inspection rather than assertion. It grants the
 * overlay permission and creates the service so bindService succeeds, then builds MainActivity and
 * drains the main looper. It then prints the state of the switch, the fix and priority buttons and
 * the settings entry, and renders the whole decor view into a PNG file.
 */
package com.ixrenix.netspeed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.ixrenix.netspeed.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Starts the app as Android would: the user has granted the overlay permission, the launcher opens
 * MainActivity, and the service that it starts is created and bound. Prints what the main screen
 * shows and saves a picture of it as target/main-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both the permission and the service must be in place before the activity is built,
        // because setup already starts and binds the service.
        ShadowSettings.setCanDrawOverlays(true);
        Host.createService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, so the views are read in their settled state.
        shadowOf(Looper.getMainLooper()).idle();

        Switch sw = main.findViewById(R.id.sw_open);
        System.out.println("switch \"" + sw.getText() + "\": " + (sw.isChecked() ? "on" : "off"));
        System.out.println("fix button: " + shown(main.findViewById(R.id.iv_fix)));
        System.out.println("priority button: " + shown(main.findViewById(R.id.iv_change)));
        ArrayList<View> settings = new ArrayList<>();
        // The settings entry is found by its visible title, and settings.get(0) throws if no view
        // carries that text.
        main.getWindow().getDecorView().findViewsWithText(settings, main.getString(R.string.title_settings),
                View.FIND_VIEWS_WITH_TEXT);
        System.out.println("settings \"" + main.getString(R.string.title_settings) + "\": " + shown(settings.get(0)));

        View root = main.getWindow().getDecorView();
        // NATIVE graphics mode is what makes this draw produce real pixels; the decor view already
        // has its laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist or the
        // stream constructor throws.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden (Android 8 and later)";
    }
}
