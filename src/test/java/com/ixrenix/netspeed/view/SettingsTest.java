/*
 * Opens the settings screen while the speed window is shown. It checks that each kind of
 * preference is stored in the shared preference file and applied to the live window or read by its
 * consumer. The kinds are the seek dialog, the colour chooser, the interval text, the icon
 * checkbox and the boot switch. Helpers click a preference's list row, type into the interval
 * dialog and advance the main looper.
 */
package com.ixrenix.netspeed.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.Host;
import com.ixrenix.netspeed.R;
import com.ixrenix.netspeed.WindowConfig;
import com.ixrenix.netspeed.receiver.BootReceiver;
import com.ixrenix.netspeed.service.NetSpeedService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private SharedPreferences prefs;
    private SettingsFragment fragment;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // Storing window_attach before the service is created makes it show the speed window, so
        // every test has a live window to inspect.
        prefs.edit().putBoolean(context.getString(R.string.key_window_attach), true).apply();
        Host.createService();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The fragment is a platform fragment held in llContainer, reached through
        // getFragmentManager.
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.llContainer);
    }

    @Test
    public void sizeTypedInTheSeekDialogIsStoredAndReachesTheWindow() {
        click(R.string.key_text_size);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("设置字体大小", dialog.getTitleView().getText().toString());
        EditText value = dialog.getCustomView().findViewById(R.id.tv_now);

        // The value is stored as soon as the text changes, with no confirm button. The window's
        // text size follows in pixels: 20 sp times scaledDensity.
        value.setText("20");
        assertEquals(20, prefs.getInt(context.getString(R.string.key_text_size), 0));
        TextView speed = Host.speedWindow().findViewById(R.id.tv_speed);
        assertEquals(20 * context.getResources().getDisplayMetrics().scaledDensity, speed.getTextSize(), 0.01);

        // Non-numeric text leaves the stored 20 untouched, and 80 is cut to 50, the largest size
        // this dialog stores.
        value.setText("abc");
        assertEquals(20, prefs.getInt(context.getString(R.string.key_text_size), 0));
        value.setText("80");
        assertEquals(50, prefs.getInt(context.getString(R.string.key_text_size), 0));
    }

    @Test
    public void pickedColourIsStoredAndAppliedWithTheStoredCorner() {
        prefs.edit().putInt(context.getString(R.string.key_window_corner), 20).apply();
        click(R.string.key_window_bg);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The stored colour is no preset, so the chooser opens on its own hex field.
        EditText hex = dialog.getView().findViewById(com.afollestad.materialdialogs.commons.R.id.md_hexInput);
        assertEquals(String.format("%08X", AppConstants.DEFAULT_WINDOW_BG), hex.getText().toString());

        // FFFF0000 is opaque red, equal to Color.RED, and the positive button applies it.
        hex.setText("FFFF0000");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, prefs.getInt(context.getString(R.string.key_window_bg), 0));
        GradientDrawable background = (GradientDrawable) Host.speedWindow().findViewById(R.id.ll_item).getBackground();
        assertEquals(Color.RED, background.getColor().getDefaultColor());
        // The background keeps the stored corner radius of 20 while only its colour changes.
        assertEquals(20f, background.getCornerRadius(), 0.01);
    }

    @Test
    public void newIntervalChangesHowOftenTheSpeedIsRead() {
        // With the default 1000 ms interval, the first tick records 1000 as the base. After the
        // switch to 500 ms, 1771 bytes arriving within one 500 ms tick give 3542 per second, and
        // 3542/1024 shows as 3.46.
        ShadowTrafficStats.setTotalRxBytes(1000);
        idleFor(1000);
        setInterval("500");
        idleFor(1000);
        ShadowTrafficStats.setTotalRxBytes(1000 + 1771);
        idleFor(500);
        TextView speed = Host.speedWindow().findViewById(R.id.tv_speed);
        assertEquals("3.46 ᴷ⁄ₛ", speed.getText().toString());

        // Text that is not a number leaves the running interval at 500 ms. So 3542 bytes in 500 ms
        // make 7084 per second, and 7084/1024 shows as 6.92.
        setInterval("abc");
        ShadowTrafficStats.setTotalRxBytes(1000 + 1771 + 3542);
        idleFor(500);
        assertEquals("6.92 ᴷ⁄ₛ", speed.getText().toString());
        // Stored as it was typed, it gives the default to the next window.
        assertEquals(1000, new WindowConfig().load(context).getInterval());

        // "0" behaves the same: the window keeps 500 ms, so 1771 bytes again show 3.46, while
        // WindowConfig maps the stored "0" to 1000.
        setInterval("0");
        ShadowTrafficStats.setTotalRxBytes(1000 + 1771 + 3542 + 1771);
        idleFor(500);
        assertEquals("3.46 ᴷ⁄ₛ", speed.getText().toString());
        assertEquals(1000, new WindowConfig().load(context).getInterval());
    }

    @Test
    public void iconShowHidesTheIcon() {
        // The checkbox starts checked by default, so one click unchecks it, hiding the icon and
        // storing false.
        click(R.string.key_icon_show);
        assertEquals(View.GONE, Host.speedWindow().findViewById(R.id.iv_icon).getVisibility());
        assertEquals(false, prefs.getBoolean(context.getString(R.string.key_icon_show), true));
    }

    @Test
    public void switchSavedByTheScreenIsWhatItsReaderSees() {
        // The click flips boot_open from its default of false to true, in the same file and key
        // that BootReceiver reads.
        click(R.string.key_other_boot_open);
        // Drops the starts recorded while the service and screen were set up, so the next start
        // can only come from the receiver.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NetSpeedService.class.getName(), started.getComponent().getClassName());
    }

    /** Clicks the preference's row in the list, as a user would. */
    private void click(int key) {
        Preference preference = fragment.findPreference(context.getString(key));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is matched by identity with the preference object. No row view is passed;
            // the position alone selects the row.
            if (adapter.getItem(i) == preference) list.performItemClick(null, i, i);
        }
        // Idles so the dialog or toggle set off by the click is in place before the test goes on.
        idle();
    }

    private void setInterval(String text) {
        click(R.string.key_text_flash);
        EditTextPreference interval = (EditTextPreference) fragment.findPreference(context.getString(R.string.key_text_flash));
        interval.getEditText().setText(text);
        // The preference's own dialog is the latest AlertDialog, and its positive button commits
        // the typed text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
