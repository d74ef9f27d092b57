/*
 * Drives three mutually exclusive on/off switches over the Bluetooth link: turning switch n on
 * sends "CMD|6|n$" (n from 1 to 3) through sendBatteryCMD, and turning the active one off sends
 * "CMD|6|0$". The flags turn1 to turn3 record which switch has a running command. Each listener
 * clears the other two flags and switches when its own switch turns on, so at most one stays on.
 * The title bar's right button opens Bluetooth settings, offers a disconnect or opens a device
 * search, depending on adapter and connection state, and leaving the screen sends the stop
 * command.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaHomePage;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.suke.widget.SwitchButton;

/**
 * Uses isConnected, sendBatteryCMD, mBluetoothAdapter, bleManager and mBluetoothDevice from
 * TitleActivity; none of them is declared here.
 */
public class AiNovaMultifunctionActivity extends TitleActivity implements View.OnClickListener {

    private SwitchButton switchButton1;
    private SwitchButton switchButton2;
    private SwitchButton switchButton3;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    /**
     * At most one of these flags is true at a time. Each is set only after its start command is
     * sent, and it is cleared before its switch is unchecked in code; turn1 and turn2 start false
     * by Java's field default.
     */
    private boolean turn1 ;
    private boolean turn2 ;
    private boolean turn3 =false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_multifunction);
        // 设置左侧返回显示
        setLeftBtn(true);
        //左侧返回按钮
        showLeftBtn(true);
        // 右侧连接按钮
        showRightBtn(true);
        // 设置左侧logo
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_control_4));
        // 设置电池框
        showTv_electricity(true, "");
        // 设置电池框
        showIv_electricity(true, R.drawable.battery);


        // Must come after setContentView, because it looks up the labels and switches in the
        // inflated layout.
        GetSwitchButton();


    }


    /**
     * Each listener reads the other two switch fields, which are assigned further down in this
     * method.
     */
    private void GetSwitchButton() {

        tv1 =findViewById(R.id.tv1);
        tv2 =findViewById(R.id.tv2);
        tv3 =findViewById(R.id.tv3);

        switchButton1=findViewById(R.id.switch_button1);
        switchButton1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(SwitchButton view, boolean isChecked) {
               // An on event is acted on only while turn1 is false, so a repeated on event for the
               // active switch sends nothing.
               if (isChecked){
                   if (!turn1){
                       if (!isConnected) {
                           // Without a connection only a toast appears, no command goes out and
                           // the switch is turned back off once this listener has returned.
                           ToastUtils.setToast(AiNovaMultifunctionActivity.this, R.string.tips_open_bluetooth);
                           view.post(() -> view.setChecked(false));
                           return;
                       }else {
                           // Example: with switch 2 active, turning switch 1 on sends "CMD|6|1$",
                           // sets turn1, clears turn2, unchecks switch 2 with label _6, then sets
                           // tv1 to _5. No separate "CMD|6|0$" goes out for switch 2.
                           sendBatteryCMD("CMD|6|1$");
                       }
                       turn1 =true;
                       if (turn2){
                           // The flag is cleared before setChecked(false), so if that call reaches
                           // switch 2's listener, its off branch finds turn2 false and sends no
                           // stop that would cancel the command just sent.
                           turn2 =false;
                           switchButton2.setChecked(false);
                           tv2.setText(R.string.ainova_multifunction_6);
                       }
                       if (turn3){
                           turn3 =false;
                           switchButton3.setChecked(false);
                           tv3.setText(R.string.ainova_multifunction_6);
                       }
                       tv1.setText(R.string.ainova_multifunction_5);
                   }
               }else {
                   // Only the active switch sends the stop; an off event caused by another switch
                   // taking over arrives with turn1 already false and is ignored.
                   if (turn1==true){
                       sendBatteryCMD("CMD|6|0$");
                       turn1 =false;
                       tv1.setText(R.string.ainova_multifunction_6);
                   }
               }
           }
       });

        switchButton2=findViewById(R.id.switch_button2);
        switchButton2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    if (!turn2){
                        if (!isConnected) {
                            ToastUtils.setToast(AiNovaMultifunctionActivity.this, R.string.tips_open_bluetooth);
                            view.post(() -> view.setChecked(false));
                            return;
                        }else {
                            // Mirrors switch 1 with "CMD|6|2$"; turn1 and turn3 are cleared before
                            // their switches are unchecked, so their listeners send no stop.
                            sendBatteryCMD("CMD|6|2$");
                        }
                        turn2 =true;
                        if (turn1){
                            turn1 =false;
                            switchButton1.setChecked(false);
                            tv1.setText(R.string.ainova_multifunction_6);
                        }
                        if (turn3){
                            turn3 =false;
                            switchButton3.setChecked(false);
                            tv3.setText(R.string.ainova_multifunction_6);
                        }
                        tv2.setText(R.string.ainova_multifunction_5);
                    }
                }else {
                    if (turn2){
                        sendBatteryCMD("CMD|6|0$");
                        turn2 =false;
                        tv2.setText(R.string.ainova_multifunction_6);
                    }
                }
            }
        });

        switchButton3=findViewById(R.id.switch_button3);
        switchButton3.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    if (!turn3){
                        if (!isConnected) {
                            ToastUtils.setToast(AiNovaMultifunctionActivity.this, R.string.tips_open_bluetooth);
                            view.post(() -> view.setChecked(false));
                            return;
                        }else {
                            // Same handling as switch 1, with "CMD|6|3$".
                            sendBatteryCMD("CMD|6|3$");
                        }
                        turn3 =true;
                        if (turn1){
                            turn1 =false;
                            switchButton1.setChecked(false);
                            tv1.setText(R.string.ainova_multifunction_6);
                        }
                        if (turn2){
                            turn2 =false;
                            switchButton2.setChecked(false);
                            tv2.setText(R.string.ainova_multifunction_6);
                        }
                        tv3.setText(R.string.ainova_multifunction_5);
                    }
                }else {
                    if (turn3){
                        sendBatteryCMD("CMD|6|0$");
                        turn3 =false;
                        tv3.setText(R.string.ainova_multifunction_6);
                    }
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:// 返回到功能页面
                // Stops the running function before finishing; onDestroy then sends the same stop
                // command again.
                sendBatteryCMD("CMD|6|0$");
                finish();
                break;
            case R.id.right_button:
                onRightBtn();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }

    }


    /************************************************重写蓝牙连接部分*********************************************************************/

    @Override
    protected void onDestroy() {
        // Sent whichever switch, if any, was on, so leaving through onBackward, which only calls
        // finish, still ends with a stop command.
        sendBatteryCMD("CMD|6|0$"); // 退出后停止功能
        super.onDestroy();
    }

    @Override
    protected void onBackward(View backwardView) {
        finish();
    }

    @Override
    protected void onRightBtn(View backwardView) {
        onRightBtn();
    }

    /**
     * Bluetooth off opens the system Bluetooth settings, a live connection offers a disconnect,
     * and otherwise a search dialog lets the user pick a device. mayRequestLocation runs first but
     * acts only when the adapter is already on.
     */
    public void onRightBtn() {
        mayRequestLocation();
        if (!mBluetoothAdapter.isEnabled()) {
            ToastUtils.setToast(this, R.string.tips_open_bluetooth);
            Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } else {
            if (isConnected) {
                // Sized to half of AiNovaHomePage's screen width and height; only a positive
                // answer calls bleManager.stop().
                NormalDialog.createDialog(AiNovaMultifunctionActivity.this, AiNovaHomePage.screenWidth / 2,
                        AiNovaHomePage.screenHigh / 2, getString(R.string.disconnect_tips_title),
                        getString(R.string.disconnect_tips_connect), false,
                        new NormalDialog.OnNormalDialogtClickListener() {
                    @Override
                    public void onNormalDialogClick(boolean flag) {
                        if (flag) {
                            bleManager.stop();
                        }
                    }
                }).showDialog();
            } else {
                // Half the screen width and five sixths of its height. The chosen device is stored
                // in mBluetoothDevice before connect, and the toast only announces that connecting
                // has begun.
                SearchDeviceDialog.createDialog(AiNovaMultifunctionActivity.this,
                        AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh * 5 / 6,
                        new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        mBluetoothDevice = device;
                        bleManager.connect(device);
                        ToastUtils.setToast(AiNovaMultifunctionActivity.this, R.string.bluetooth_state_connecting);
                    }
                }).showDialog();
            }
        }
    }

    /**
     * 获取位置权限
     */
    private void mayRequestLocation() {
        // Nothing is checked while Bluetooth is off, so on that path onRightBtn goes to the
        // settings screen without a permission request.
        if (mBluetoothAdapter.isEnabled()) {
            // Runtime permissions exist from API 23 on; below that the permission granted at
            // install suffices and only a log line is written.
            if (Build.VERSION.SDK_INT >= 23) {
                int checkCallPhonePermission = ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                    // Both branches request ACCESS_COARSE_LOCATION with request code 0; when the
                    // system says a rationale should be shown, an explaining toast comes first.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ToastUtils.setToast(this, R.string.open_local_permission_or_ble_not_use_normal);
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                0);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                0);
                    }
                    return;
                } else {
                    Log.e("niubitltiy", "***权限已开启");
                }
            } else {
                Log.e("niubitltiy", "****系统版本小于23");
            }
        }
    }

}
