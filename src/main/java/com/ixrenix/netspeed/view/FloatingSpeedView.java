/*
 * Shows a network icon and a speed string inside a container inflated from a layout, and lets
 * callers restyle the container's background and size, the icon's image, tint, size and
 * visibility, and the text's content, color and size. The view also moves itself: a drag shifts
 * its own window through WindowManager and stores the new x and y in the app's shared preferences
 * on every move. It must be added to a window with WindowManager.LayoutParams before the first
 * touch, because onTouchEvent casts its layout params to that type.
 */
package com.ixrenix.netspeed.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.R;

/**
 * 网速显示视图
 */
public class FloatingSpeedView extends FrameLayout {

    private Context context;
    private WindowManager windowManager;
    private static float scale;
    /**
     * Raw screen coordinates of the last pointer position seen; after each move the down values
     * take the move values, so each move adds only its own step.
     */
    private float downRawX, downRawY, moveRawX, moveRawY;
    private ImageView icon;
    private TextView speedText;
    private LinearLayout container;

    public FloatingSpeedView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_speed, this, true);
        initViews();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        findViews();
    }

    private void findViews() {
        container = findViewById(R.id.ll_item);
        icon = findViewById(R.id.iv_icon);
        speedText = findViewById(R.id.tv_speed);
    }

    /**
     * Builds a fresh rounded drawable on each call and replaces the container background, so the
     * color and corner given here override any style set earlier by this method or by
     * setCornerStyle.
     */
    public void setBackgroundStyle(int color, int corner) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(corner);//圆角
        background.setColor(color);//背景色
        container.setBackground(background);
    }

    /**
     * 设置圆角样式
     *
     * @param radius 圆角半径
     * @param bg     背景色
     */
    public void setCornerStyle(int radius, int bg) {
        // Same result as setBackgroundStyle with the arguments swapped: radius first, then color.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(radius);//圆角
        gradientDrawable.setColor(bg);
        container.setBackground(gradientDrawable);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                moveRawX = event.getRawX();
                moveRawY = event.getRawY();
                // Example: a press at raw x 100 and then a move to 130 add 30 to x; a next move to
                // 145 adds 15, because the reference was moved to 130 below. The int compound
                // assignment drops any fraction of a pixel.
                layoutParams.x += moveRawX - downRawX;
                layoutParams.y += moveRawY - downRawY;
                windowManager.updateViewLayout(this, layoutParams);
                // The position is written on every move event, in two separate edits, so the
                // stored x and y follow the window through the whole drag.
                context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putInt(context.getString(R.string.key_x), layoutParams.x).apply();
                context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putInt(context.getString(R.string.key_y), layoutParams.y).apply();
                downRawX = moveRawX;
                downRawY = moveRawY;
                break;
        }
        // Returns true for every action, so the view keeps the gesture and receives the move
        // events after the down.
        return true;
    }

    /**
     * Only -1, 0 and 1 change the image; any other value leaves the current icon in place.
     */
    public void setIcon(int net) {
        switch (net) {
            case -1:
                icon.setImageResource(R.drawable.ic_view_speed_disconnect);
                break;
            case 0:
                icon.setImageResource(R.drawable.ic_network_phone_down_svg);
                break;
            case 1:
                icon.setImageResource(R.drawable.ic_view_speed_wifi);
                break;
        }
    }

    /**
     * 设置图标颜色，本代码在5.0后支持
     *
     * @param color 颜色值
     */
    public void setIconColor(int color) {
        // Below API 21 the call is skipped and the icon keeps its own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * 设置图标显示或隐藏
     *
     * @param isShow 是否显示
     */
    public void setIconShow(boolean isShow) {
        // GONE, not INVISIBLE, so a hidden icon gives up its space in the layout.
        icon.setVisibility(isShow ? VISIBLE : GONE);
    }

    /**
     * 设置图标大小
     *
     * @param size 图标大小
     */
    public void setIconSize(int size) {
        // The size is in pixels and is used for both sides, so the icon comes out square.
        ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        icon.setLayoutParams(layoutParams);
    }

    public void setSpeed(String speed) {
        speedText.setText(speed);
    }

    public void setTextColor(int color) {
        speedText.setTextColor(color);
    }

    public void setTextSize(int size) {
        // The single-argument TextView.setTextSize takes the value in scaled pixels (sp).
        speedText.setTextSize(size);
    }

    /**
     * 设置窗口高度
     *
     * @param height 像素
     */
    public void setWindowHeight(int height) {
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = height;
        container.setLayoutParams(layoutParams);
    }

    /**
     * 设置窗口宽度
     *
     * @param width 像素
     */
    public void setWindowWidth(int width) {
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.width = width;
        container.setLayoutParams(layoutParams);
    }


}
