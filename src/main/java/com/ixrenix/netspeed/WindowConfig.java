/*
 * Reads the refresh interval, the fixed flag and the stored x and y position of the floating
 * window from the shared preference file, once per load call.
 */
package com.ixrenix.netspeed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 悬浮窗的刷新间隔、是否固定与位置
 */
public class WindowConfig {
    private int interval;
    private boolean fixed;
    private int x, y;

    public WindowConfig load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // The interval preference is edited as text and stored as a String of milliseconds.
        try {
            interval = Integer.parseInt(sp.getString(context.getString(R.string.key_text_flash), "1000"));
            // Zero, negative, non-numeric and out-of-int-range text all end at 1000. For example,
            // "500" gives 500, while "0", "abc" or "99999999999" give 1000.
            if (interval <= 0) interval = 1000;
        } catch (NumberFormatException e) {
            interval = 1000;
        }
        fixed = sp.getBoolean(context.getString(R.string.key_fix), false);
        x = sp.getInt(context.getString(R.string.key_x), 0);
        y = sp.getInt(context.getString(R.string.key_y), 0);
        return this;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isFixed() {
        return fixed;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
