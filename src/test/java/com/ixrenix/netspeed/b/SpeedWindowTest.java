/*
 * Drives SpeedWindow directly in Robolectric. Each test shows a fresh window, feeds received-byte
 * totals through ShadowTrafficStats and advances the main looper clock. It then checks the speed
 * text, the window's layout params and the preferences the window writes. The helpers keep one
 * running byte total per test, so each rise becomes the speed shown at the next tick.
 */
package com.ixrenix.netspeed.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.Host;
import com.ixrenix.netspeed.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpeedWindowTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * Running received-byte total shared by setUp and speedAfter. The largest test adds about 23
     * million bytes, reaching roughly 24 million, well inside the int range that setTotalRxBytes
     * takes.
     */
    private long rxBytes = 1_000_000;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        ShadowTrafficStats.setTotalRxBytes((int) rxBytes);
    }

    @Test
    public void receivedBytesBecomeKilobyteAndMegabyteText() {
        SpeedWindow window = shown();
        // With the default 1000 ms interval, the bytes added become bytes per second, shown over
        // 1024 with three significant digits. For example, 3539/1024 = 3.456 gives "3.46",
        // 46766/1024 = 45.67 gives "45.7", and 2048000/1048576 = 1.953 gives "1.95" in megabytes.
        assertEquals("3.46 ᴷ⁄ₛ", speedAfter(window, 3539));
        assertEquals("45.7 ᴷ⁄ₛ", speedAfter(window, 46766));
        assertEquals("1.95 ᴹ⁄ₛ", speedAfter(window, 2048000));
        assertEquals("20.0 ᴹ⁄ₛ", speedAfter(window, 20 * 1024 * 1024));
    }

    @Test
    public void simpleUnitsAreUsedWhenSet() {
        prefs.edit().putBoolean(context.getString(R.string.key_other_bad_text), true).apply();
        SpeedWindow window = shown();
        assertEquals("3.46 K/s", speedAfter(window, 3539));
        assertEquals("1.95 M/s", speedAfter(window, 2048000));
    }

    @Test
    public void dragMovesTheWindowAndTheNextWindowStartsThere() {
        SpeedWindow window = shown();
        View view = window.getSpeedView();
        // The finger goes down at (100,100) and ends at (140,145). The window lands at its start
        // of 0,0 plus that final offset from the down point, 140−100 and 145−100, which is 40 and
        // 45.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 140, 145, 0));
        assertEquals(40, params().x);
        assertEquals(45, params().y);
        assertEquals(40, prefs.getInt(context.getString(R.string.key_x), 0));
        assertEquals(45, prefs.getInt(context.getString(R.string.key_y), 0));

        window.hide();
        // A new window reads key_x and key_y when it is shown, so it opens where the drag left the
        // last one.
        shown();
        assertEquals(40, params().x);
        assertEquals(45, params().y);
    }

    @Test
    public void fullScreenHidesTheWindowAfterThreeSecondsAndLeavingShowsIt() {
        prefs.edit().putBoolean(context.getString(R.string.key_other_full_hide), true).apply();
        SpeedWindow window = shown();
        // The detector spans the whole height: the host here draws no system bars.
        View detector = Host.windows().get(1);
        assertEquals(context.getResources().getDisplayMetrics().heightPixels, detector.getHeight());
        // At 2900 ms the window is still attached; the extra 100 ms reaches the three-second delay
        // after which full screen removes it.
        idleFor(2900);
        assertTrue(window.isAttached());
        idleFor(100);
        assertNull(Host.speedWindow());

        // Moving the detector's top to 24 makes it shorter than the display. The window treats
        // that as leaving full screen once a global layout pass is dispatched.
        detector.layout(0, 24, 1, detector.getHeight());
        detector.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNotNull(Host.speedWindow());

        // Hidden by the user, it stays hidden on the next layout pass.
        window.hide();
        detector.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNull(Host.speedWindow());
    }

    @Test
    public void changeTypeTogglesThePriorityAndStoresIt() {
        SpeedWindow window = shown();
        // The first call lowers the window to TYPE_SYSTEM_ALERT; the second raises it back to
        // TYPE_SYSTEM_ERROR and stores true.
        window.changeType();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params().type);
        assertFalse(window.isHighPriority());
        window.changeType();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params().type);
        // The flag lives under the literal key "type", not under a resource-string key.
        assertTrue(prefs.getBoolean("type", false));
    }

    private SpeedWindow shown() {
        SpeedWindow window = new SpeedWindow(context);
        window.show();
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    private String speedAfter(SpeedWindow window, int bytes) {
        ShadowTrafficStats.setTotalRxBytes((int) (rxBytes += bytes));
        idleFor(1000);
        // Reads the text of the view exposed by getSpeedView after one full default interval has
        // elapsed.
        return ((TextView) window.getSpeedView().findViewById(R.id.tv_speed)).getText().toString();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) Host.speedWindow().getLayoutParams();
    }
}
