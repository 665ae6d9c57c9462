/*
 * Takes one snapshot of the floating window's style from the shared preference file. load reads
 * each value once, filling in AppConstants defaults for unsaved int keys and true for the icon
 * switch, and the getters then return that snapshot. Preference edits made later are not seen
 * until load runs again, on this instance or a new one.
 */
package com.ixrenix.netspeed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 悬浮窗的显示样式，从偏好文件读取，未保存时取 AppConstants 的默认值
 */
public class DisplaySettings {
    private int textSize, textColor, iconSize, iconColor;
    private boolean iconShow;
    private int windowWidth, windowHeight, backgroundColor, cornerRadius;

    /**
     * Returns this so a caller can write new DisplaySettings().load(context) in one expression.
     * Before it runs, every getter returns 0 or false.
     */
    public DisplaySettings load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        textSize = getInt(context, sp, R.string.key_text_size);
        textColor = getInt(context, sp, R.string.key_text_color);
        iconSize = getInt(context, sp, R.string.key_icon_size);
        iconColor = getInt(context, sp, R.string.key_icon_color);
        iconShow = sp.getBoolean(context.getString(R.string.key_icon_show), true);
        windowWidth = getInt(context, sp, R.string.key_window_size_width);
        windowHeight = getInt(context, sp, R.string.key_window_size_height);
        backgroundColor = getInt(context, sp, R.string.key_window_bg);
        cornerRadius = getInt(context, sp, R.string.key_window_corner);
        return this;
    }

    /**
     * One resource id serves twice: as the preference name through getString, and as the lookup
     * for its default. With nothing stored under key_text_size, for example, this gives 12.
     */
    private static int getInt(Context context, SharedPreferences sp, int key) {
        return sp.getInt(context.getString(key), AppConstants.getDefault(key));
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getIconColor() {
        return iconColor;
    }

    public boolean isIconShow() {
        return iconShow;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }
}
