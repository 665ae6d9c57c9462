/*
 * Shows download speed in a floating overlay window. The speedTask runnable reads TrafficStats
 * total received bytes and reposts itself on a Handler every interval milliseconds. show()
 * restyles the view from stored settings, adds it to the WindowManager, adds a full-screen probe
 * window once and starts sampling; hide() removes the view and stops sampling but leaves the probe
 * in place. The probe's layout callback and onConnectionChanged both schedule hideTask, which
 * hides the window after a delay and marks it autoHidden so that only such hides are undone. The
 * attached flag, the fix choice and the window type are written to SharedPreferences so the
 * service can restore them.
 */
package com.ixrenix.netspeed.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixrenix.netspeed.AppConstants;
import com.ixrenix.netspeed.DisplaySettings;
import com.ixrenix.netspeed.R;
import com.ixrenix.netspeed.WindowConfig;
import com.ixrenix.netspeed.view.FloatingSpeedView;

import java.text.DecimalFormat;

public class SpeedWindow {
    /**
     * Handler() binds to the looper of the thread that constructs SpeedWindow, so speedTask,
     * hideTask and every view change they trigger run on that thread.
     */
    private Handler handler = new Handler();// 主线程的异步消息
    // 更新网速时间的间隔
    private int interval = 1000;
    // 网速悬浮窗是否显示
    private boolean attached;
    /**
     * Transparent probe window inflated by addFullScreenView; its measured height tells whether
     * the screen is in full-screen mode.
     */
    private LinearLayout fullScreenView;
    /**
     * Set the first time show() runs and never cleared, so the probe is added once per instance
     * and stays through hide().
     */
    private boolean fullScreenShown; // 全屏检测窗口是否已添加的标志
    // 网速悬浮窗位置是否固定
    private boolean fixed;
    private FloatingSpeedView speedView;// 显示网速的视图
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Context context;
    /**
     * lowFormat "0.00" gives two decimals for values under 10; highFormat "00.0" gives one decimal
     * and pads to at least two integer digits.
     */
    private DecimalFormat lowFormat, highFormat;
    private String unitKb; // 单位 kb/s
    private String unitMb; // 单位 mb/s
    /**
     * Read once in initState, so a change to the stored option applies only to a new SpeedWindow.
     */
    private boolean simpleUnits;
    /**
     * Loaded once in initState; supplies the position, the interval and the initial fixed state.
     */
    private WindowConfig config;
    /**
     * Received byte total at the previous sample; 0 means there is no baseline yet.
     */
    private long lastRxBytes;
    // 悬浮窗是否由 hideTask 自动隐藏，用户手动隐藏的不再自动显示
    private boolean autoHidden;
    // 显示网速
    private Runnable speedTask = new Runnable() {
        @Override
        public void run() {
            String text;
            // getTotalRxBytes counts bytes received on all interfaces since boot, so the
            // difference between two samples is the traffic in one interval.
            long currentRxBytes = TrafficStats.getTotalRxBytes();
            // Scales the byte delta to KB per second; the long product is divided by interval in
            // integer arithmetic before the double division. Example: 5120 bytes in 1000 ms gives
            // 5120 × 1000 / 1000 / 1024 = 5.0, shown as "5.00" plus the KB unit.
            double speed = (currentRxBytes - lastRxBytes) * 1000 / interval / 1024d;
            // Under 10 KB/s uses two decimals and under 100 uses one; at 100 and above the value
            // switches to MB, so 500 KB/s shows as 0.49 MB (500 / 1024 = 0.488) and 2048 KB/s
            // shows as 2.00.
            if (speed < 10d) {
                text = lowFormat.format(speed) + unitKb;
            } else if (speed < 100) {
                text = highFormat.format(speed) + unitKb;
            } else {
                if (speed / 1024d < 10d) {
                    text = lowFormat.format(speed / 1024d) + unitMb;
                } else {
                    text = highFormat.format(speed / 1024d) + unitMb;
                }
            }
            // lastRxBytes is 0 only before the first sample after each show, when the delta would
            // count every byte since boot or while hidden, so that reading is not shown.
            if (lastRxBytes != 0) speedView.setSpeed(text);
            lastRxBytes = currentRxBytes;
            // Rescheduling at the end keeps a single chain of posts alive until hide() removes it;
            // a changed interval takes effect from this post on.
            handler.postDelayed(this, interval);
        }
    };
    // 遵循用户设置自动隐藏悬浮窗
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            // Stores true only when the window was showing, because hide() does nothing otherwise.
            // A window that is already hidden leaves this false, so updateHideSchedule and
            // onConnectionChanged will not re-show it.
            autoHidden = attached;
            // hide() also stores attached as false, so the stored preference reads hidden during
            // an auto-hide.
            hide();
        }
    };

    public SpeedWindow(Context context) {
        this.context = context;
        initState();
    }

    /**
     * Updates the field and the stored key_window_attach value together; apply() writes
     * asynchronously.
     */
    private void persistAttached(boolean attached) {
        this.attached = attached;
        context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(context.getString(R.string.key_window_attach), attached)
                .apply();
    }

    /**
     * Runs only when full-screen hiding is enabled. In full screen the window hides after 3 s.
     * Leaving full screen cancels a pending hide and re-shows the window only if hideTask hid it.
     */
    private void updateHideSchedule(boolean visible) {
        SharedPreferences sp = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(context.getString(R.string.key_other_full_hide), false)) return;

        if (visible) {
            handler.postDelayed(hideTask, 3000);
        } else {
            handler.removeCallbacks(hideTask);
            if (autoHidden) show();
        }
    }

    /**
     * Builds the view and loads config, formats and unit strings before initLayoutParams, which
     * needs config and reads the stored priority.
     */
    private void initState() {
        this.speedView = new FloatingSpeedView(context);
        this.config = new WindowConfig().load(context);
        this.layoutParams = new WindowManager.LayoutParams();
        this.lowFormat = new DecimalFormat("0.00");
        this.highFormat = new DecimalFormat("00.0");
        this.interval = config.getInterval();
        this.fixed = config.isFixed();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        SharedPreferences sp = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // key_other_bad_text chooses plain "K/s"/"M/s" suffixes over the small-glyph ones; both
        // begin with a space that separates them from the number.
        this.simpleUnits = sp.getBoolean(context.getString(R.string.key_other_bad_text), false);
        this.unitKb = this.simpleUnits? " K/s": " ᴷ⁄ₛ";
        this.unitMb = this.simpleUnits? " M/s": " ᴹ⁄ₛ";

        initLayoutParams();
    }

    /**
     * Window x and y come from the stored config and are offsets from the top-left corner because
     * of the LEFT|TOP gravity.
     */
    private void initLayoutParams() {
        this.layoutParams.x = this.config.getX();
        this.layoutParams.y = this.config.getY();
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // 悬浮窗高
        this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT; // 悬浮窗宽
        this.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;          // 悬浮窗的初始位置
        this.layoutParams.format = PixelFormat.RGBA_8888;                // 悬浮窗效果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 注返回到手机主屏幕  type 设置为 WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY  不然会报错
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            // Before Android O, the "type" preference written by changeType chooses between the
            // two system window types.
            if (isHighPriority())
                this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;  // 悬浮窗类型 显示优先级比电池百分比高 但是不可以返回主页
            else this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;   // 悬浮窗类型 显示优先级比电池百分比低
        }
        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath; fixWindow and unfix
        // later replace these flags wholesale.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;    // 不获取焦点
    }

    /**
     * Called on every show(), so the stored DisplaySettings overwrite any live changes made
     * through the service binder since the last show.
     */
    private void applyViewStyle() {
        DisplaySettings settings = new DisplaySettings().load(context);
        this.speedView.setTextSize(settings.getTextSize()); // 文字大小
        this.speedView.setTextColor(settings.getTextColor());
        this.speedView.setIconSize(settings.getIconSize());
        this.speedView.setIconColor(settings.getIconColor());
        this.speedView.setIconShow(settings.isIconShow());
        // The icon starts from the current network type, because later updates arrive only with
        // connectivity broadcasts.
        this.speedView.setIcon(NetworkUtils.getNetworkType(context));  // 显示有网络连接时的初始状态
        this.speedView.setWindowWidth(settings.getWindowWidth());// 悬浮窗大小
        this.speedView.setWindowHeight(settings.getWindowHeight());
        this.speedView.setBackgroundStyle(settings.getBackgroundColor(), settings.getCornerRadius());
        this.speedView.setCornerStyle(settings.getCornerRadius(), settings.getBackgroundColor());
    }

    private void addFullScreenView() {
        // Inflated with no parent, because the WindowManager supplies the window it is attached
        // to.
        fullScreenView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.full_screen_layout, null);
        WindowManager.LayoutParams fullLayoutParams = new WindowManager.LayoutParams();
        // 宽1像素、高铺满的透明窗口，通过其高度判断当前是否全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fullLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            fullLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        fullLayoutParams.format = PixelFormat.TRANSPARENT;
        fullLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        fullLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // One pixel wide keeps the probe out of the way, while MATCH_PARENT height makes its
        // height follow the space the window is given.
        fullLayoutParams.width = 1;
        fullLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Fires on every layout pass of the probe. On a 1080 × 2340 display, a probe height of
        // 2340 or 1080 counts as full screen, while a shorter height, such as when system bars
        // take space, does not.
        fullScreenView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int fullHeight = fullScreenView.getHeight();
                boolean visible = fullHeight == displayMetrics.widthPixels
                        || fullHeight == displayMetrics.heightPixels;
                updateHideSchedule(visible);
            }
        });
        windowManager.addView(fullScreenView, fullLayoutParams);
    }

    /**
     * Does nothing while attached. Otherwise it restyles the view, applies the fixed flags and
     * adds the window, then starts sampling.
     */
    public void show() {
        if (!attached) {
            applyViewStyle();
            // fixWindow runs before addView so the window is added with the fixed flags; because
            // attached is still false, it neither updates the layout nor stores the fix key.
            if (fixed) fixWindow();
            windowManager.addView(speedView, layoutParams);
            if (!fullScreenShown) {
                addFullScreenView();
                fullScreenShown = true;
            }
            // post runs the first sample at once; with lastRxBytes at 0 it only sets the baseline,
            // so the first speed appears one interval later.
            handler.post(speedTask);
            // Any show, whether manual or from the hide schedule, ends the auto-hidden state.
            autoHidden = false;
            persistAttached(true);
        }
    }

    /**
     * Not stored; the next speedTask run reads it both as the delay and as the rate divisor.
     */
    public void setInterval(int newInterval) {
        this.interval = newInterval;
    }

    /**
     * 根据网络连接显示相应的连接方式
     *
     * @param icon the new icon to display.
     */
    public void onConnectionChanged(int icon) {
        // The icon is updated even while the window is hidden or the disconnect option is off.
        speedView.setIcon(icon);

        SharedPreferences sp = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(context.getString(R.string.key_other_disconnect_hide), false)) return;

        // -1 hides the window after 3 s; any other icon cancels a pending hide and re-shows a
        // window that hideTask hid.
        if (icon == -1) {
            handler.postDelayed(hideTask, 3000);
        } else {
            handler.removeCallbacks(hideTask);
            if (autoHidden) show();
        }
    }

    /**
     * Reads the stored flag rather than the field, so it reflects the last persisted state; the
     * service uses it in onCreate to restore the window.
     */
    public boolean isAttachedPref() {
        return context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.key_window_attach), AppConstants.DEFAULT_WINDOW_ATTACH);
    }

    public void hide() {
        if (attached) {
            windowManager.removeView(speedView);
            // Cancels the pending sample so that no setSpeed runs on the detached view.
            handler.removeCallbacks(speedTask);
            lastRxBytes = 0;
            persistAttached(false);
        }
    }

    /**
     * 修改悬浮窗显示优先级
     */
    public void changeType() {

        // Does nothing unless the window is attached, so the stored priority changes only while
        // the window is showing.
        if (attached) {
            // A window's type cannot be changed through updateViewLayout, so each branch removes
            // the view and adds it again with the new type. ALERT becomes ERROR, and any other
            // type becomes ALERT.
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                windowManager.removeView(speedView);
                windowManager.addView(speedView, layoutParams);
                // "type" is the key that isHighPriority reads at the next initLayoutParams.
                context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("type", true)
                        .apply();
                Toast.makeText(context, "切换为高优先级", Toast.LENGTH_SHORT).show();
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                windowManager.removeView(speedView);
                windowManager.addView(speedView, layoutParams);
                context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("type", false)
                        .apply();
                Toast.makeText(context, "切换为低优先级", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Drops FLAG_NOT_TOUCHABLE so the window receives touches again; the key_fix preference is
     * written only if the window is attached.
     */
    public void unfix() {
        fixed = false;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        if (attached) {
            windowManager.updateViewLayout(speedView, layoutParams);
            context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(context.getString(R.string.key_fix), false)
                    .apply();
        }
    }

    public FloatingSpeedView getSpeedView() {
        return speedView;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Adds FLAG_NOT_TOUCHABLE so touches pass through to whatever is underneath; as in unfix, the
     * stored key_fix value changes only while attached.
     */
    public void fixWindow() {
        fixed = true;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        if (attached) {
            windowManager.updateViewLayout(speedView, layoutParams);
            context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(context.getString(R.string.key_fix), true)
                    .apply();
        }
    }

    /**
     * Defaults to false, so before Android O the low-priority type is used when no choice has been
     * stored.
     */
    public boolean isHighPriority() {
        return context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("type", false);
    }



}
