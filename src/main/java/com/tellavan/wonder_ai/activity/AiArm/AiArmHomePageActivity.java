/*
 * Shows the arm's mode menu, one tile per entry in two parallel arrays of images and texts.
 * Tapping tile 0 opens AiArmControlActivity and tile 1 opens AiArmVisionActivity. onCreate records
 * the screen size in MainActivity's static fields, and the Bluetooth dialogs here and on the
 * control screen size themselves from those fields. The first time the window gains focus with no
 * device connected, the connect flow in onRightBtn1 opens by itself. onBackward clears the shared
 * BluetoothPromptToas flag so the prompt returns on the next visit.
 */
package com.tellavan.wonder_ai.activity.AiArm;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;

public class AiArmHomePageActivity extends TitleActivity {

    /**
     * Parallel arrays: an entry's position is its tile's tag and its case in the click switch, so
     * a new entry also needs a new case.
     */
    private int[] movicetypes = {R.drawable.aiarm_1, R.drawable.ainova_control_4};
    private int[] movicetypes_string = {R.string.phone_control, R.string.ainova_control_4};

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_control_home_page);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(false);
        showIv_electricity(false, R.drawable.battery);
        showLogo_tv(true, getString(R.string.mode_selection));
        showTv_electricity(false, "");
        // The arm screens size their popups from the screen, as AiNovaHomePage measures it.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        MainActivity.screenWidth = dm.widthPixels;
        MainActivity.screenHigh = dm.heightPixels;

        // With no adapter only a toast appears, and onRightBtn1 later returns early. A disabled
        // adapter is left alone here and handled when the button is pressed.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null){
            ToastUtils.setToast(AiArmHomePageActivity.this, R.string.app_name);
        }else{
            if(!mBluetoothAdapter.isEnabled()) {
            }
        }

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Inflating against linearLayout without attaching gives the tile that parent's layout
            // params; addView then attaches it.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play,
                    linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView txt = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            txt.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag is an Integer, which the click handler unboxes to choose the screen.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           Intent mIntent = new Intent();
                                           int index = (int) v.getTag();
                                           switch (index) {
                                               case 0:
                                                   mIntent.setClass(getBaseContext(), AiArmControlActivity.class);
                                                   startActivity(mIntent);
                                                   break;
                                               case 1:
                                                   mIntent.setClass(getBaseContext(), AiArmVisionActivity.class);
                                                   startActivity(mIntent);
                                                   break;
                                                   default:
                                                       break;
                                               }
                                           }

                                   }

            );
        }
    }

    @Override
    protected void onBackward(View backwardView) {
        // Clearing the flag lets the automatic connect prompt appear again the next time this page
        // gains focus.
        BluetoothPromptToas = false;
        finish();

    }

    @Override
    protected void onRightBtn(View backwardView) {
        onRightBtn1();
    }


    /**
     * 右上角按钮：连接或断开蓝牙设备
     */

    public void onRightBtn1() {
        Log.d("niubility", "111");
        if (mBluetoothAdapter == null) {
            return;
        }
        mayRequestLocation();
        // Unlike mayRequestLocation, this checks fine location whether or not Bluetooth is on.
        grantPermm();
        grantPermm();
        if (mBluetoothAdapter.isEnabled()) {
            if (isConnected) {
                NormalDialog.createDialog(AiArmHomePageActivity.this, MainActivity.screenWidth / 2, MainActivity.screenHigh / 2, getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), false, new NormalDialog.OnNormalDialogtClickListener() {
                    @Override
                    public void onNormalDialogClick(boolean flag) {
                        if (flag) {
                            bleManager.stop();
                        }
                    }
                }).showDialog();
            } else {
                SearchDeviceDialog.createDialog(AiArmHomePageActivity.this, MainActivity.screenWidth / 2, MainActivity.screenHigh * 5 / 6, new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        mBluetoothDevice = device;
                        bleManager.connect(device);
                        ToastUtils.setToast(AiArmHomePageActivity.this, R.string.bluetooth_state_connecting);
                    }
                }).showDialog();
            }
        } else {
            ToastUtils.setToast(AiArmHomePageActivity.this, R.string.tips_open_bluetooth);
            startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }


    /**
     * 获得焦点且未连接时，首次自动弹出蓝牙连接提示
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Worked example: on the first focus with no connection and the flag false, the connect
        // flow opens and the flag is set. Later focus changes, such as closing that dialog or
        // returning from settings, do not reopen it.
        if (hasFocus) {
            if (!isConnected) {
                if (BluetoothPromptToas == false) {
                    onRightBtn1();
                    BluetoothPromptToas = true;
                }
            }
        }
    }


    /**
     * Same check as on the control screen: it acts only with Bluetooth on and on API 23 or later,
     * and requests coarse location with code 0.
     */
    private void mayRequestLocation() {
        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 23) {
                // 判断是否开启了位置权限
                int checkCallPhonePermission = ActivityCompat.checkSelfPermission(AiArmHomePageActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) { // 未开启去请求授权
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) { // 给出提示
                        ToastUtils.setToast(AiArmHomePageActivity.this, R.string.open_local_permission_or_ble_not_use_normal);
                    } // 请求权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else { // 已开启
                    Log.e("niubitltiy", "***权限已开启");
                }
            } else {
                Log.e("niubitltiy", "****系统版本小于23");
            }
        }
    }

    /**
     * Requests fine location with request code 101 when it is not yet granted. Any exception from
     * the check or request is caught here and goes no further.
     */
    private void grantPermm() {
        int permission = 0;
        try {
            permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED) {//处理未开启权限的情况
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);//请求开启位置权限
            }
        } catch (Exception e) {
        }
    }
}
