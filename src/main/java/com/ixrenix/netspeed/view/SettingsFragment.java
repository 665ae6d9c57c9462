/*
 * Shows the settings screen and pushes each change to the running NetSpeedService through its
 * LocalBinder. Size and corner items open a dialog holding a SeekDialogView, and color items open
 * a ColorChooserDialog; both report back here, where the value is saved to shared preferences
 * first and sent to the service only if one is bound. The text-flash and icon-visibility items are
 * handled by change listeners instead. The service is bound in onResume and unbound in onPause.
 */
package com.ixrenix.netspeed.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.R;
import com.ixrenix.netspeed.service.NetSpeedService;
import com.ixrenix.netspeed.service.NetSpeedService.LocalBinder;

/**
 * 展示设置选项
 */

public class SettingsFragment extends PreferenceFragment implements SeekDialogView.OnValueChangeListener {

    /**
     * Null until the first connection; changes made before then are only saved.
     */
    private LocalBinder speedService;
    private SharedPreferences prefs;
    private ServiceConnection serviceConnection;
    private Context context;

    /**
     * 初始化选项
     */
    @SuppressWarnings("deprecation")
    private void initPreferences() {
        // This is the same file the preference screen writes to, which onCreate sets before this
        // method runs.
        prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        Preference text = findPreference(getString(R.string.key_text_flash));
        Preference icon = findPreference(getString(R.string.key_icon_show));
        text.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (speedService != null) {
                    speedService.setIntervalText((String) newValue);
                }
                // Returning true lets the preference store the new value.
                return true;
            }
        });
        icon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (speedService != null) {
                    speedService.setIconShow((Boolean) newValue);
                }
                return true;
            }
        });
    }

    /**
     * 显示调色板
     */
    private void showColorDialog(int key) {
        // The stored color, or the default AppConstants gives for this key, is preselected.
        int color = prefs.getInt(getString(key), AppConstants.getDefault(key));
        // The tag is the key string, which SettingsActivity passes back to onColorChanged. The
        // cast requires the host to be SettingsActivity, whose support fragment manager shows the
        // dialog.
        new ColorChooserDialog.Builder(context, R.string.color_palette).tag(getString(key))
                .customButton(R.string.color_palette)
                .presetsButton(R.string.color_presets)
                .cancelButton(R.string.color_cancel)//取消按钮
                .doneButton(R.string.color_done)//确定按钮
                .titleSub(R.string.colors)
                .backButton(R.string.color_back)
                .accentMode(false)
                .preselect(color).dynamicButtonColor(false)
                .show(((SettingsActivity) getActivity()).getSupportFragmentManager());
    }

    /**
     * 显示带输入框的拖动条
     */
    private void showSeekDialog(int key, String text, int min, int max) {
        int progress = prefs.getInt(getString(key), AppConstants.getDefault(key));
        SeekDialogView dialogView = new SeekDialogView(context);
        // Order matters: the range sets min before setProgress maps the value onto the bar, and
        // the listener is attached last, so setting up the dialog does not save or send the
        // current value back.
        dialogView.setRange(min, max);
        dialogView.setProgress(progress);
        dialogView.setValueListener(key, SettingsFragment.this);
        // Neither button has a callback; values are saved and applied as soon as the bar or text
        // changes.
        new MaterialDialog.Builder(context).title(text).customView(dialogView, false).positiveText("确定").negativeText("取消").show();
    }

    /**
     * 绑定服务
     */
    private void bindSpeedService() {
        Intent intent = new Intent(getActivity(), NetSpeedService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                speedService = (LocalBinder) iBinder;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onValueChanged(int what, int progress) {
        prefs.edit().putInt(getString(what), progress).apply();
        if (speedService == null) return;
        switch (what) {
            case R.string.key_text_size:
                speedService.setTextSize(progress);
                break;
            case R.string.key_icon_size:
                speedService.setIconSize(progress);
                break;
            case R.string.key_window_size_width:
                speedService.setWindowWidth(progress);
                break;
            case R.string.key_window_size_height:
                speedService.setWindowHeight(progress);
                break;
            case R.string.key_window_corner:
                // A corner change resends the stored background color with it, because the service
                // sets both in one call.
                int bg = prefs.getInt(getString(R.string.key_window_bg), AppConstants.DEFAULT_WINDOW_BG);
                speedService.setCornerStyle(progress, bg);
                break;
        }
    }

    /**
     * valueString is the key string itself, not a resource id, so it is compared with getString of
     * each color key.
     */
    public void onColorChanged(String valueString, int value) {
        prefs.edit().putInt(valueString, value).apply();
        if (speedService == null) return;
        if (valueString.equals(getString(R.string.key_text_color))) {
            speedService.setTextColor(value);
        } else if (valueString.equals(getString(R.string.key_icon_color))) {
            speedService.setIconColor(value);
        } else if (valueString.equals(getString(R.string.key_window_bg))) {
            // A background change resends the stored corner, which defaults to 8 when none is
            // saved.
            int corner = prefs.getInt(getString(R.string.key_window_corner), 8);
            speedService.setBackgroundStyle(value, corner);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("TAG", "onCreate");
        context = getActivity();
        // The screen saves into the same file that the window and receivers read.
        getPreferenceManager().setSharedPreferencesName(AppConstants.PREFS_NAME);
        addPreferencesFromResource(R.xml.prefrence_setting);
        initPreferences();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the bind in onResume.
        getActivity().unbindService(serviceConnection);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Items with empty branches fall through to the superclass; their changes arrive through
        // the listeners set in initPreferences.
        if (getText(R.string.key_text_size).equals(preference.getKey())) {
            // Ranges per item: text size 0..50, icon size 0..200, window width and height 0..500,
            // corner 0..60.
            showSeekDialog(R.string.key_text_size, "设置字体大小", 0, 50);
        } else if (getText(R.string.key_text_color).equals(preference.getKey())) {
            showColorDialog(R.string.key_text_color);
        } else if (getText(R.string.key_text_flash).equals(preference.getKey())) {
        } else if (getText(R.string.key_icon_size).equals(preference.getKey())) {
            showSeekDialog(R.string.key_icon_size, "设置图标大小", 0, 200);
        } else if (getText(R.string.key_icon_color).equals(preference.getKey())) {
            showColorDialog(R.string.key_icon_color);
        } else if (getText(R.string.key_icon_show).equals(preference.getKey())) {
        } else if (getText(R.string.key_window_size_width).equals(preference.getKey())) {
            showSeekDialog(R.string.key_window_size_width, "窗体宽度", 0, 500);
        } else if (getText(R.string.key_window_size_height).equals(preference.getKey())) {
            showSeekDialog(R.string.key_window_size_height, "窗体高度", 0, 500);
        } else if (getText(R.string.key_window_bg).equals(preference.getKey())) {
            showColorDialog(R.string.key_window_bg);
        } else if (getText(R.string.key_window_corner).equals(preference.getKey())) {
            showSeekDialog(R.string.key_window_corner, "窗体圆角", 0, 60);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on each resume, replacing the connection that was unbound in onPause.
        bindSpeedService();
    }

}
