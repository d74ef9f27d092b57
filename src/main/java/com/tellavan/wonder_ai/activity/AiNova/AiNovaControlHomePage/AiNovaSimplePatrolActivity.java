/*
 * Runs a patrol screen: a play/pause button starts a paused path animation and sends "CMD|6|4$"
 * over the Bluetooth link, and pausing stops the animation and sends "CMD|6|0$". The play state
 * and the button view are kept in static fields, which onCreate resets and onDestroy releases. A
 * prompt dialog opens on the first window focus of each instance. The title bar's right button
 * opens Bluetooth settings, a disconnect prompt or a device search, depending on adapter and
 * connection state.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaHomePage;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.PromptDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonder_ai.weight.VrGifView;

public class AiNovaSimplePatrolActivity extends TitleActivity implements View.OnClickListener {
    private VrGifView gifView;
    /**
     * This is static, so its value is shared by all instances and outlives the activity; onCreate
     * resets it to match the paused animation.
     */
    public static boolean isPlaying ;
    /**
     * Static like isPlaying, so it can outlive this activity; onDestroy clears it only while it
     * still holds this instance's button.
     */
    public static ImageView ivPlay;
    /**
     * An instance field, so each newly created instance of this activity shows the prompt again on
     * its first focus.
     */
    private boolean PromptToas = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_simple_patrol);

        // 左侧返回按钮
        setLeftBtn(true);
        // 左侧返回按钮
        showLeftBtn(true);
        // 右侧连接按钮
        showRightBtn(true);
        // 设置左侧logo
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_control_2));
        // 设置电池框
        showTv_electricity(true, "");
        // 设置电池框
        showIv_electricity(true, R.drawable.battery);

        gifView=findViewById(R.id.gifview);
        gifView.setTouch(false);//是否支持触摸事件
        gifView.setDrag(false);//gif图片是否支持拖动
        gifView.setScale(false);//设置gif图片是否可以缩放
        gifView.setMoveMode(1);//path移动模式
        // The animation starts paused, and isPlaying is set to match whatever value an earlier
        // instance left in the static flag.
        gifView.setPause();
        isPlaying = false;
        // Assigned for every new instance, replacing any button an earlier instance stored.
        ivPlay=findViewById(R.id.iv_play); // 按钮
    }



    @Override
    protected void onDestroy() {
        sendBatteryCMD("CMD|6|0$");  // 退出后停止功能
        // findViewById returns this instance's button, so the static field is cleared only if no
        // newer instance has stored its own button there since.
        if (ivPlay == findViewById(R.id.iv_play)) {
            ivPlay = null;
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: // 返回到功能页面
                // Stops patrol before finishing; onDestroy then sends the same stop command again.
                sendBatteryCMD("CMD|6|0$");
                finish();
                break;
            case R.id.right_button: //打开连接蓝牙
                onRightBtn();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.ll1:
                // Lets the user reopen the prompt that onWindowFocusChanged shows automatically
                // once.
                PromptDialog.createDialog(getFragmentManager());
                break;
            case R.id.iv_play:
                // Without a connection nothing changes: animation, icon and isPlaying stay as they
                // were and only a toast appears.
                if (isConnected){
                    // Each press flips isPlaying. Example: the first press after onCreate finds it
                    // false, so the animation runs, the icon becomes pause and "CMD|6|4$" is sent;
                    // the next press reverses all three with "CMD|6|0$".
                    if (isPlaying) {
                        isPlaying=false;
                        gifView.setPause();
                        ivPlay.setImageResource(R.drawable.run);
                        sendBatteryCMD("CMD|6|0$"); // 暂停时停止巡逻
                    }else {
                        isPlaying =true;
                    if (gifView.isComplete()) {
                        gifView.setRePlay();
                    } else {
                        gifView.setPlay();
                    }
                        ivPlay.setImageResource(R.drawable.pause);
                        sendBatteryCMD("CMD|6|4$"); // 播放时启动巡逻功能
                    }
                }else {
                    ToastUtils.setToast(this, R.string.tips_open_bluetooth);
                }
            break;
        }

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Window focus can be gained many times in an activity's life, so PromptToas limits the
        // automatic prompt to the first gain.
        if (hasFocus) {// 在界面上提示弹窗
            Log.d("PromptDialog", "PromptDialog");
            if (PromptToas == false) {
                PromptDialog.createDialog(getFragmentManager());
                PromptToas = true;
            }
        }
    }
    /**************************重写蓝牙连接***********************************************************************************/

    @Override
    protected void onBackward(View backwardView) {

        // Only finishes; the stop command is still sent from onDestroy.
        finish();
    }

    @Override
    protected void onRightBtn(View backwardView) {
        onRightBtn();
    }

    /**
     * mayRequestLocation runs first but acts only when the adapter is on; then Bluetooth off leads
     * to settings, a live connection to a disconnect prompt, otherwise to a device search.
     */
    public void onRightBtn() {
        mayRequestLocation();
        if (!mBluetoothAdapter.isEnabled()) {
            // 打开蓝牙
            ToastUtils.setToast(this, R.string.tips_open_bluetooth);
            Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } else {
            if (isConnected) {
                // 判断蓝牙状态
                NormalDialog.createDialog(AiNovaSimplePatrolActivity.this, AiNovaHomePage.screenWidth / 2,
                        AiNovaHomePage.screenHigh / 2, getString(R.string.disconnect_tips_title),
                        getString(R.string.disconnect_tips_connect), false,
                        new NormalDialog.OnNormalDialogtClickListener() {
                            @Override
                            public void onNormalDialogClick(boolean flag) {
                                if (flag) {
                                    // Only a positive answer in the disconnect prompt stops the
                                    // link.
                                    bleManager.stop();
                                }
                            }
                        }).showDialog();
            } else {
                // Half the screen width and five sixths of its height; the toast only announces
                // that connecting has begun.
                SearchDeviceDialog.createDialog(AiNovaSimplePatrolActivity.this,
                        AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh * 5 / 6,
                        new SearchDeviceDialog.OnDeviceSelectedListener() {
                            @Override
                            public void onDeviceSelected(BluetoothDevice device) {
                                // 连接选定的蓝牙
                                mBluetoothDevice = device;
                                bleManager.connect(device);
                                ToastUtils.setToast(AiNovaSimplePatrolActivity.this, R.string.bluetooth_state_connecting);
                            }
                        }).showDialog();
            }
        }
    }

    /**
     * 获取位置权限
     */
    private void mayRequestLocation() {
        if (mBluetoothAdapter.isEnabled()) {
            // Runtime permissions exist from API 23 on; below that only a log line is written.
            if (Build.VERSION.SDK_INT >= 23) {
                int checkCallPhonePermission = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                    // Both branches request ACCESS_COARSE_LOCATION with request code 0; a toast
                    // comes first when the system says a rationale should be shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ToastUtils.setToast(this, R.string.open_local_permission_or_ble_not_use_normal);
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                0);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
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
