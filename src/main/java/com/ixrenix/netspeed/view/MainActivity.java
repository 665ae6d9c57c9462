/*
 * Main screen, laid out as a full-width window centered on the screen, with a switch that shows or
 * hides the floating speed window and icons that fix it in place or change its priority. On every
 * resume it starts NetSpeedService if it is not running and binds to it; when the binder arrives,
 * the switch and both icons are set from the service's state. The binding is dropped in onPause,
 * and each action checks for a binder first, so nothing happens before the first connection.
 */
package com.ixrenix.netspeed.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.ixrenix.netspeed.R;
import com.ixrenix.netspeed.service.NetSpeedService;
import com.ixrenix.netspeed.service.NetSpeedService.LocalBinder;
import com.ixrenix.netspeed.b.ServiceUtils;

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Null until the first onServiceConnected; every action on the service checks it first.
     */
    private LocalBinder speedService;
    private Switch openSwitch;
    private ImageView fixIcon, changeIcon;//显示顺序和固定

    private ServiceConnection serviceConnection;

    /**
     * 初始化视图
     */
    private void initViews() {
        findViews();
    }

    private void findViews() {
        fixIcon = findViewById(R.id.iv_fix);
        changeIcon = findViewById(R.id.iv_change);
        openSwitch = findViewById(R.id.sw_open);
        // The listener is attached before binding, so setting the switch from the service state
        // also runs onCheckedChanged whenever that changes the switch.
        openSwitch.setOnCheckedChangeListener(this);
        //Android 8.0 及以上隐藏优先级切换按钮
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            changeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定服务
     */
    private void bindSpeedService() {
        Intent intent = new Intent(this, NetSpeedService.class);
        // A new connection is created on each resume; onPause unbinds this latest one.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                speedService = (LocalBinder) iBinder;
                openSwitch.setChecked(speedService.isAttached());
                fixIcon.setImageResource(speedService.isFixed() ? R.drawable.ic_settings_fixed : R.drawable.ic_settings_unfixed);
                changeIcon.setImageResource(speedService.isHighPriority() ? R.drawable.ic_change_selected : R.drawable.ic_change);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * 设置窗口
     */
    private void setupWindow() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // Removing the decor padding lets the MATCH_PARENT width reach the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
    }

    private boolean checkOverlayPermission() {
        // Below API 23 overlay permission needs no runtime grant, so true is returned directly;
        // otherwise, without the grant, this opens the system overlay settings page for this
        // package and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 0x12);
            return false;
        }
        return true;
    }

    public void changeType(View view) {
        if (speedService != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The icon is set to the opposite of the current state before the toggle, so it shows
            // the state the service will have after changeType.
            changeIcon.setImageResource(speedService.isHighPriority() ? R.drawable.ic_change : R.drawable.ic_change_selected);
            speedService.changeType();
        }
    }

    public void fixWindow(View view) {
        if (speedService != null) {
            if (speedService.isFixed()) {
                speedService.unfix();
                fixIcon.setImageResource(R.drawable.ic_settings_unfixed);
            } else {
                speedService.fixWindow();
                fixIcon.setImageResource(R.drawable.ic_settings_fixed);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            if (speedService != null) {
                speedService.hide();
            }
        } else {
            if (!checkOverlayPermission()) {
                // Without overlay permission the switch is turned back off, which calls this
                // listener again with false and hides the window if a service is bound.
                buttonView.setChecked(false);
                return;
            }
            if (speedService != null) {
                speedService.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupWindow();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bind in onResume, so the activity holds the binding only between resume
        // and pause.
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting the service, not only binding to it, keeps it running after onPause unbinds; a
        // service that is only bound stops when its last client unbinds.
        if (!ServiceUtils.isServiceRunning(this, NetSpeedService.class.getName())) {//判断服务是否还在运行
            Intent intent = new Intent(MainActivity.this, NetSpeedService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        }
        bindSpeedService();
    }

    public void startSetting(View view) {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

}
