/*
 * Holds the preference file name and the fallback values used when a setting was never saved.
 * DisplaySettings reads every int style setting through getDefault, so a default changed here
 * reaches each window loaded afterwards.
 */
package com.ixrenix.netspeed;

import android.graphics.Color;

/**
 * 偏好文件名与各设置项的默认值
 */
public class AppConstants {
    public static final String PREFS_NAME = "netspeed";
    public static final boolean DEFAULT_WINDOW_ATTACH = false;
    // 半透明黑色背景，白色文字在其上清晰可读
    public static final int DEFAULT_WINDOW_BG = 0x99000000;

    /**
     * The default of an int preference, keyed by the string resource id that names it. Sizes are
     * pixels except the text size, which is sp.
     */
    public static int getDefault(int keyResId) {
        // The switch compiles only because these R.string ids are compile-time constants. Any key
        // not listed falls back to 0; a position key is one example.
        switch (keyResId) {
            case R.string.key_text_size:
                return 12;
            case R.string.key_text_color:
            case R.string.key_icon_color:
                return Color.WHITE;
            case R.string.key_icon_size:
                return 36;
            case R.string.key_window_size_width:
                return 240;
            case R.string.key_window_size_height:
                return 60;
            case R.string.key_window_bg:
                return DEFAULT_WINDOW_BG;
            case R.string.key_window_corner:
                return 8;
            default:
                return 0;
        }
    }
}
