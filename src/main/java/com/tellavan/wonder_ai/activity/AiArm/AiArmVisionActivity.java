/*
 * Shows three switches that each put the connected device into one mode by sending a text command
 * through sendBatteryCMD: switch 1 sends CMD|6|1$, switch 2 sends CMD|6|2$, switch 3 sends
 * CMD|6|3$, and CMD|6|0$ stops the mode. Turning one switch on unchecks the other two and moves
 * the ainova_multifunction_5 label to it. The connection flag, adapter, device and bleManager are
 * inherited from TitleActivity. The title bar's right button offers to disconnect, opens a device
 * search dialog, or sends the user to Bluetooth settings when the adapter is off.
 */
package com.tellavan.wonder_ai.activity.AiArm;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.suke.widget.SwitchButton;

public class AiArmVisionActivity extends TitleActivity {

    /**
     * Each switchButtonN is paired with the label tvN, which reads ainova_multifunction_5 while
     * its switch is the active one and ainova_multifunction_6 otherwise.
     */
    private SwitchButton switchButton1;
    private SwitchButton switchButton2;
    private SwitchButton switchButton3;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aiarm_vision);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(false);
        showIv_electricity(false, R.drawable.battery);
        showLogo_tv(true, getString(R.string.ainova_control_4));
        showTv_electricity(false, "");

        // This call must follow setContentView, because it looks the switches and labels up in
        // that layout; any earlier call would leave every field null.
        GetSwitchButton();

    }

    @Override
    protected void onBackward(View backwardView) {
        finish();
    }

    @Override
    protected void onRightBtn(View backwardView) {
        // Routes the title bar's right button to the connect or disconnect flow in onRightBtn1.
        onRightBtn1();
    }


    private void GetSwitchButton() {

        // The labels are looked up before any switch, so every listener below finds them assigned.
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);

       switchButton1 = (SwitchButton) findViewById(R.id.switch_button1);
        // This listener reads switchButton2 and switchButton3, which are assigned further down in
        // this method; nothing here changes a checked state, so both are set before the user can
        // trigger it.
        switchButton1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // With no connection the command is skipped, a toast is shown and the switch
                    // is turned back off once this listener has returned.
                    if (!isConnected) {
                        //蓝牙未连接
                        ToastUtils.setToast(AiArmVisionActivity.this, R.string.tips_open_bluetooth);
                        view.post(() -> view.setChecked(false));
                        return;
                    } else {
                        sendBatteryCMD("CMD|6|1$");

                    }
                    // Example: with switch 2 on, turning switch 1 on sends CMD|6|1$ and then
                    // unchecks switch 2 here. If the library reports that change, switch 2's off
                    // branch sees switchButton1 checked and sends no CMD|6|0$, so mode 1 stays
                    // active.
                    switchButton2.setChecked(false);
                    tv2.setText(R.string.ainova_multifunction_6);

                    switchButton3.setChecked(false);
                    tv3.setText(R.string.ainova_multifunction_6);
                    tv1.setText(R.string.ainova_multifunction_5);
                } else {
                    // Another switch turning on unchecks this one, and its new mode must keep
                    // running: only a switch turned off while the others are off stops the mode.
                    if (!switchButton2.isChecked() && !switchButton3.isChecked()) {
                        sendBatteryCMD("CMD|6|0$");
                    }
                    // The label is reset even when the stop command is skipped, because this
                    // switch is off either way.
                    tv1.setText(R.string.ainova_multifunction_6);
                }
            }
        });

        switchButton2 = (SwitchButton) findViewById(R.id.switch_button2);
        switchButton2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (!isConnected) {
                        //蓝牙未连接
                        ToastUtils.setToast(AiArmVisionActivity.this, R.string.tips_open_bluetooth);
                        view.post(() -> view.setChecked(false));
                        return;
                    } else {
                        // This follows the same pattern as switch 1 with mode 2. With no
                        // connection, the branch returns before the other switches are touched, so
                        // any mode that was already active stays as it was.
                        sendBatteryCMD("CMD|6|2$");

                    }
                    switchButton1.setChecked(false);
                    tv1.setText(R.string.ainova_multifunction_6);
                    switchButton3.setChecked(false);
                    tv3.setText(R.string.ainova_multifunction_6);
                    tv2.setText(R.string.ainova_multifunction_5);

                } else {
                    // Example: with only switch 2 on, turning it off finds switches 1 and 3 off
                    // and sends CMD|6|0$. When switch 1 turned it off instead, switch 1 is already
                    // checked and nothing is sent.
                    if (!switchButton1.isChecked() && !switchButton3.isChecked()) {
                        sendBatteryCMD("CMD|6|0$");
                    }
                    tv2.setText(R.string.ainova_multifunction_6);
                }
            }
        });

        switchButton3 = (SwitchButton) findViewById(R.id.switch_button3);
        switchButton3.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (!isConnected) {
                        //蓝牙未连接
                        ToastUtils.setToast(AiArmVisionActivity.this, R.string.tips_open_bluetooth);
                        view.post(() -> view.setChecked(false));
                        return;
                    } else {
                        sendBatteryCMD("CMD|6|3$");

                    }

                    // Both other switches are cleared, so afterwards only switch 3 is checked and
                    // only tv3 shows ainova_multifunction_5.
                    switchButton1.setChecked(false);
                    tv1.setText(R.string.ainova_multifunction_6);
                    switchButton2.setChecked(false);
                    tv2.setText(R.string.ainova_multifunction_6);
                    tv3.setText(R.string.ainova_multifunction_5);
                } else {
                    if (!switchButton1.isChecked() && !switchButton2.isChecked()) {
                        sendBatteryCMD("CMD|6|0$");
                    }
                    tv3.setText(R.string.ainova_multifunction_6);
                }
            }
        });
    }




    /**
     * Without an adapter nothing happens. With the adapter on, a connected session gets a confirm
     * dialog and an unconnected one gets a device search dialog. With the adapter off, the user is
     * sent to system settings.
     */
    public void onRightBtn1() {

        Log.d("niubility", "111");
        if (mBluetoothAdapter == null) {
            return;
        }

        // The permission request is not awaited, and the flow below continues whether or not it is
        // granted.
        mayRequestLocation();
        if (mBluetoothAdapter.isEnabled()) {//蓝牙开启

            if (isConnected) {
                // The dialog size comes from MainActivity's static screen width and height, giving
                // half the screen each way for this confirmation.
                NormalDialog.createDialog(this, MainActivity.screenWidth / 2, MainActivity.screenHigh / 2,
                        getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), false, new NormalDialog.OnNormalDialogtClickListener() {
                            @Override
                            public void onNormalDialogClick(boolean flag) {
                                // Only a true flag stops the BLE session; a false one leaves the
                                // connection unchanged.
                                if (flag) {
                                    bleManager.stop();
                                }
                            }
                        }).showDialog();
            } else {
                // The search dialog is half the screen wide and five sixths of its height tall,
                // e.g. 1080 * 5 / 6 = 900 px on a 1080 px tall screen.
                SearchDeviceDialog.createDialog(AiArmVisionActivity.this, MainActivity.screenWidth /
                        2, MainActivity.screenHigh * 5 / 6, new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        mBluetoothDevice = device;
                        bleManager.connect(device); //连接设备
                        // The toast only reports that a connection was started; this code does not
                        // wait for or check the result of connect.
                        ToastUtils.setToast(AiArmVisionActivity.this,
                                R.string.bluetooth_state_connecting);//设备连接
                    }
                }).showDialog();
            }
        } else {
            ToastUtils.setToast(AiArmVisionActivity.this, R.string.tips_open_bluetooth);

            // The adapter is not switched on from here; the user turns it on in the system
            // Bluetooth settings screen and taps again.
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * 检查定位权限，android 6.0 以上可能需要
     */
    private void mayRequestLocation() {
        // Nothing happens while the adapter is off. The only caller checks mBluetoothAdapter for
        // null first, so isEnabled is never called on null.
        if (mBluetoothAdapter.isEnabled()) {
            // Runtime permissions start at API 23 (M); below that the manifest grant applies and
            // only a log line is written.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // The rationale toast appears only when the system says an explanation should
                    // be shown, typically after an earlier denial; the request is made in either
                    // case.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        ToastUtils.setToast(AiArmVisionActivity.this, R.string.open_local_permission_or_ble_not_use_normal);
                    }
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else {
                    Log.e("niubitltiy", "***权限已开启");
                }
            } else {
                Log.e("niubitltiy", "****系统版本小于23");
            }
        }
    }
}
