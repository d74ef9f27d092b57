/*
 * Shows the control menu as a row of four tiles and sends each tap either to a control screen or,
 * when no device is connected, into the Bluetooth connect flow. The tiles are built from two
 * parallel arrays of image and label resources, and each tile's index travels as its image tag
 * into a shared switch. onRightBtn1 is the one entry point to the connect flow; the tiles, the
 * right title button and the first window focus all use it. It checks for an adapter and asks for
 * Bluetooth permissions, then offers either a disconnect dialog or a device search dialog.
 * Connection state, the adapter, the BLE manager and the prompt flag come from the base class.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaHomePage;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AiNovaControlHomePage extends TitleActivity {

    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    /**
     * The two arrays are parallel: entry i of each gives the image and the label of tile i. The
     * loop is sized on movicetypes, so the label array must be at least as long.
     */
    private int[] movicetypes = {R.drawable.ainova_control_1,
            R.drawable.ainova_control_2, R.drawable.ainova_control_3, R.drawable.ainova_control_4};
    private int[] movicetypes_string = {R.string.ainova_control_1,
            R.string.ainova_control_2, R.string.ainova_control_3, R.string.ainova_control_4};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_control_home_page);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_mode_operation));
        showTv_electricity(true, "");
        showIv_electricity(true,R.drawable.battery);
        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);

        // Tiles are added only here; onResume does not rebuild them.
        movicetype();
        SetTimerTask50ms();
    }

    public void movicetype() {

        //填充控件
        for (int i = 0; i < movicetypes.length; i++) {

            // Passing the parent with attachToRoot false gives the item layout params from
            // linearLayout without adding it; addView below adds it.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView te = (TextView) view.findViewById(R.id.horizon_te);

            img.setImageResource(movicetypes[i]);
            te.setText(movicetypes_string[i]);

            linearLayout.addView(view);
            // The index is stored as the tag and read back in onClick. For example, tapping the
            // third tile gives tag 2 and opens the draw-line screen.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (int)v.getTag();
                    switch (i) {
                        // Each case checks the connection first. Without one, the tap opens the
                        // connect flow, so none of the four screens starts while disconnected.
                        case 0:
                            if (!isConnected) {
                                onRightBtn1();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), AiNovaControlActivity.class);//APP操控小车
                                startActivity(intent);
                            }
                            break;
                        case 1:
                            if (!isConnected) {
                                onRightBtn1();
                            } else {
                                //AI 巡逻
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), AiNovaSimplePatrolActivity.class);
                                startActivity(intent);
                            }
                            break;
                        case 2:
                            if (!isConnected) {
                                onRightBtn1();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), AiNovaDrawLineActivity.class);//巡线画图
                                startActivity(intent);
                            }
                            break;
                        case 3:
                            if (!isConnected) {
                                onRightBtn1();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), AiNovaMultifunctionActivity.class);//多功能
                                startActivity(intent);
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onBackward(View backwardView) {
        // Clears the flag that keeps onWindowFocusChanged from prompting more than once.
        BluetoothPromptToas = false;
        finish();
    }
    @Override
    protected void onRightBtn(View backwardView) {
        onRightBtn1();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When the window gains focus while disconnected, the connect flow opens once. Setting the
        // flag afterwards stops later focus changes, such as closing a dialog, from opening it
        // again.
        if (hasFocus) {
            if ((!isConnected) && (!BluetoothPromptToas)) {
                onRightBtn1();
                BluetoothPromptToas = true;
            }
        }
    }
    public void onRightBtn1() {
        Log.d("niubility", "111");
        // With no adapter the call does nothing.
        if (mBluetoothAdapter == null) {
            return;
        }

        // A false result stops here; once the user has granted the permissions, another tap is
        // needed to continue.
        if (!mayRequestLocation()) {
            return;
        }
        if (mBluetoothAdapter.isEnabled()) {
            if (isConnected) {
                // Dialogs are sized from the static screen sizes in AiNovaHomePage. On a 1920 by
                // 1080 screen the disconnect dialog gets 960 by 540 and the search dialog 960 by
                // 900.
                NormalDialog.createDialog(AiNovaControlHomePage.this, AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh / 2, getString(R.string.disconnect_tips_title),
                        getString(R.string.disconnect_tips_connect), false, new NormalDialog.OnNormalDialogtClickListener() {
                            @Override
                            public void onNormalDialogClick(boolean ok) {
                                if (ok) {
                                    // Only a confirmed dialog stops the BLE manager; cancelling
                                    // leaves the link up.
                                    bleManager.stop();
                                }
                            }
                        }).showDialog();
            } else {
                SearchDeviceDialog.createDialog(AiNovaControlHomePage.this, AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh * 5 / 6, new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice bluetoothDevice) {
                        // The chosen device is kept in mBluetoothDevice before the connect starts.
                        // The toast reports that a connection is being attempted, not that it
                        // succeeded.
                        mBluetoothDevice = bluetoothDevice;
                        bleManager.connect(bluetoothDevice);
                        ToastUtils.setToast(AiNovaControlHomePage.this, R.string.bluetooth_state_connecting);

                    }
                }).showDialog();
            }
        } else {
            ToastUtils.setToast(AiNovaControlHomePage.this, R.string.tips_open_bluetooth);
            // With Bluetooth off, the user is sent to the system Bluetooth settings page instead
            // of a dialog.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }

    private boolean  mayRequestLocation() {
        boolean hasPermission = true;
        // When Bluetooth is off, nothing is requested and true is returned, so the caller reaches
        // its settings branch.
        if (mBluetoothAdapter.isEnabled()) {

            List<String> permissions = new ArrayList<String>();
            // Android 12及其以上版本蓝牙权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (API 31) and later use the Bluetooth runtime permissions; older
                // versions need location permission for BLE scanning.
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // 请求权限，并检查是否全部已授予
            if (permissions.size() > 0) {

                // requestPermissions is asynchronous, so the loop below reads the grant state as
                // it is now. On a first call with nothing granted, the method returns false while
                // the system dialog is still open.
                ActivityCompat.requestPermissions(AiNovaControlHomePage.this, permissions.toArray(new String[0]), 1);

                for (String permission : permissions) {
                    hasPermission = ActivityCompat.checkSelfPermission(AiNovaControlHomePage.this
                            , permission) == PackageManager.PERMISSION_GRANTED;
                    // The loop stops at the first permission not granted, so one missing
                    // permission makes the whole result false.
                    if (!hasPermission) {
                        break;
                    }
                }
            }
        }
        return hasPermission;
    }
}
