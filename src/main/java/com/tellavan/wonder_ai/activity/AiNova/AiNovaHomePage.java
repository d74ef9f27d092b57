/*
 * Mode selection screen that opens the block coding, control and build screens and manages the
 * Bluetooth link from its title bar. onCreate records the display size in static fields, fetches
 * the default adapter, asks for the Bluetooth or location permissions the running Android version
 * needs, and calls SetTimerTask50ms. The right button runs onRightBtn, which goes on only once
 * those permissions are granted. It then offers to disconnect, opens a device search, or sends the
 * user to Bluetooth settings.
 */
package com.tellavan.wonder_ai.activity.AiNova;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaBlockly.AinovaBlocklyActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaBlockly.GifActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaBuild.AiNovaBuildActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage.AiNovaControlHomePage;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AiNovaHomePage extends TitleActivity implements View.OnClickListener {
    /**
     * These fields are static, so all instances share the last size written by onCreate. They stay
     * 0 until onCreate runs, and onRightBtn uses them to size its dialogs.
     */
    public static int screenWidth;
    public static int screenHigh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_home_page);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_mode_selection));
        showTv_electricity(true, "");
        showIv_electricity(true, R.drawable.battery);
        //适配屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics fills dm with the display's size in pixels, which is copied into the static
        // fields below.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHigh = dm.heightPixels;

        // getDefaultAdapter returns null on hardware without Bluetooth; the toast is then the only
        // signal, and the later Bluetooth code checks for null itself.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            ToastUtils.setToast(this, R.string.app_name);
        } else {
            if (mBluetoothAdapter.isEnabled()) {

            }
        }

        // The call is made here so the permission prompt appears on entry; its result is ignored
        // here and checked again in onRightBtn.
        mayRequestLocation();
        SetTimerTask50ms();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_blockly:
                Intent intent1 = new Intent(this, AinovaBlocklyActivity.class);
                Intent intent2 = new Intent(this, GifActivity.class);
                // startActivities puts the last intent on top, so GifActivity shows first and
                // closing it returns to AinovaBlocklyActivity.
                startActivities(new Intent[]{intent1, intent2});
                break;
            case R.id.ll_control:
                Intent intent = new Intent(this, AiNovaControlHomePage.class);
                startActivity(intent);
                break;
            case R.id.ll_build:
                Intent intent5 = new Intent(this, AiNovaBuildActivity.class);
                startActivity(intent5);
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.right_button:
                onRightBtn();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
        }
    }

    @Override
    protected void onBackward(View backwardView) {
        finish();
    }

    public void onRightBtn() {

        Log.d("niubility", "111");

        // mayRequestLocation returns true when the adapter is null or off, so the null check is
        // still needed here, and an adapter that is off falls through to the settings branch
        // below.
        if (!mayRequestLocation() || mBluetoothAdapter == null) {
            return;
        }
        if (mBluetoothAdapter.isEnabled()) {//蓝牙开启

            if (isConnected) {
                NormalDialog.createDialog(this, screenWidth / 2, screenHigh / 2,
                        getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), false, new NormalDialog.OnNormalDialogtClickListener() {
                            @Override
                            public void onNormalDialogClick(boolean flag) {
                                if (flag) {
                                    bleManager.stop();
                                }
                            }
                        }).showDialog();
            } else {
                // The search dialog is half the screen wide and screenHigh * 5 / 6 tall in integer
                // pixels, e.g. 2400 * 5 / 6 = 2000.
                SearchDeviceDialog.createDialog(AiNovaHomePage.this, screenWidth /
                        2, screenHigh * 5 / 6, new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        mBluetoothDevice = device;
                        bleManager.connect(device); //连接设备
                        ToastUtils.setToast(AiNovaHomePage.this,
                                R.string.bluetooth_state_connecting);//设备连接
                    }
                }).showDialog();
            }
        } else {
            ToastUtils.setToast(AiNovaHomePage.this, R.string.tips_open_bluetooth);

            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * 申请蓝牙/定位权限，返回是否已全部授权
     */
    private boolean mayRequestLocation() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

            List<String> permissions = new ArrayList<>();
            // From API 31 (S), scanning and connecting need the Bluetooth runtime permissions;
            // older versions need location permission to scan instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            //申请权限
            if (permissions.size() > 0) {
                // The request is asynchronous, so the checks below see the grants held before the
                // user answers. On a first tap they fail, and the user must tap again after
                // granting.
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[]{}), 1);
                //判断是否授权
                for (String permission : permissions) {
                    // One missing permission is enough to return false.
                    if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                return true;
            }
        }
        // With no adapter or a disabled one, nothing is requested and the caller is allowed to
        // continue.
        return true;
    }
}
