/*
 * Lets the user draw a path, or pick one of four preset shapes, and drives the car along it over
 * Bluetooth. The DrawPathView reports each point through onRunCarxy, which sends it as a CMD|8
 * command with its coordinates. When the view reports run 0, the play button is reset along with
 * the view's static start point and index. The play button sends CMD|7 both to start and to stop.
 * A Timer posts message 24 to a main-thread Handler every 50 ms until onDestroy cancels it. The
 * right title button opens the same Bluetooth connect flow as the control menu.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaHomePage;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonder_ai.weight.DrawPathView;

import java.util.Timer;
import java.util.TimerTask;

public class AiNovaDrawLineActivity extends TitleActivity implements DrawPathView.RunCarListener, View.OnClickListener {
    private DrawPathView drawPath;
    private ImageView ivStart;

    /**
     * True while the car is running a path; the play button sets it, and either the button or
     * onRunCar(0) clears it.
     */
    private boolean playing = false;
    /**
     * Looked up by the same id as drawPath, so both fields refer to the same view.
     */
    private DrawPathView drawPathView;

    /**
     * One Timer per activity. It is cancelled in onDestroy, and a cancelled Timer cannot be
     * scheduled again.
     */
    Timer timer = new Timer();
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_draw_line);
        drawPath = findViewById(R.id.drawPath);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_control_3));
        showTv_electricity(true, "");
        showIv_electricity(true,R.drawable.battery);

        drawPathView = findViewById(R.id.drawPath);
        drawPathView.setDirectionListener(this);

        ivStart =  findViewById(R.id.iv_drawline_play);
        // The handler is built on the main thread, so MsgCallBack runs there. It must exist before
        // the timer starts, because the first task runs at once with a delay of 0.
        mHandler = new Handler(new MsgCallBack());
        SetTimerTask50ms1();
        int measuredWidth = 0;
        int measuredHeight = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs gives the size the view asks for, not its laid-out
        // size, because layout has not run yet; the result is only logged.
        drawPathView.measure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = drawPathView.getMeasuredHeight();
        measuredWidth = drawPathView.getMeasuredWidth();


        System.out.println("measure width=" + measuredWidth + " height=" + measuredHeight);
        Log.d("drawPathView", "measure width=" + measuredWidth + " height=" + measuredHeight);

    }

    /**
     * Laid-out size of the drawing view, refreshed by getTextWidthAndHeight before each preset
     * shape is drawn.
     */
    int width = 0;
    int height = 0;

    private void getTextWidthAndHeight() {
        //打印尺寸的方法
        width = drawPathView.getWidth();
        height = drawPathView.getHeight();

        Log.d("drawPathView", "measure width=" + width + " height=" + height);
    }

    @Override
    public void onRunCarxy(int x, int y) {
        // Each point becomes, for example, "CMD|8|120|45$" for x 120 and y 45, sent through the
        // base class.
        sendBatteryCMD("CMD|8|" + x + "|" + y + "$");

    }

    @Override
    public void onRunCar(int run) {


        // Only run 0 is handled. The play icon comes back, playing is cleared, and DrawPathView's
        // static start point and index return to 0 so the next path starts from scratch.
        if (run == 0) {
            ivStart.setImageResource(R.drawable.run);
            playing = false;
            DrawPathView.InitialX = 0;
            DrawPathView.InitialY = 0;
            DrawPathView.i = 0;
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.right_button:
                onRightBtn();
                break;
            case R.id.iv_drawline_play:
                // The car starts only if startPlay returns true; otherwise the state and icon stay
                // unchanged.
                if (!playing) {
                    if (drawPathView.startPlay()) {
                        sendBatteryCMD("CMD|7$");
                        playing = true;
                        ivStart.setImageResource(R.drawable.pause);
                    }
                } else {
                    // The same CMD|7 command is sent to stop as to start; the view is then stopped
                    // and the icon switched back.
                    sendBatteryCMD("CMD|7$");
                    drawPathView.stop();
                    ivStart.setImageResource(R.drawable.run);
                    playing = false;
                }

                break;

            case R.id.ib1:
                drawPathView.cleanScreen();
                getTextWidthAndHeight();

                // Presets are centred on the view. For a 1000 by 600 view this passes 300, 500,
                // 700, 100, a 400-pixel box around the centre.
                drawPath.getDrawing(width / 2 - 200, height / 2 + 200, width / 2 + 200, height / 2 - 200);

                break;
            case R.id.ib2:
                drawPathView.cleanScreen();
                getTextWidthAndHeight();
                int ddd = 231;
                // ddd is half the base. For 1000 by 600 the corners are (269, 500), (500, 100) and
                // (731, 500): a base of 462 and a height of 400.
                drawPath.drawTriangle(width / 2 - ddd, height / 2 + 200, width / 2, height / 2 - 200, width / 2 + ddd, height / 2 + 200);
                break;
            case R.id.ib3:
                drawPathView.cleanScreen();
                getTextWidthAndHeight();

                // The radius is half the height minus 50. For 1000 by 600 it is 250, giving the
                // box 250, 50, 750, 550.
                drawPath.drawCircle(width / 2 - (height / 2 - 50), height / 2 - (height / 2 - 50),
                        width / 2 + (height / 2 - 50), height / 2 + (height / 2 - 50));
                break;

            case R.id.ib4:
                drawPathView.cleanScreen();
                getTextWidthAndHeight();
                // Same box as the circle but with the y values swapped, for example 250, 550, 750,
                // 50 for a 1000 by 600 view.
                drawPath.pentagram(width / 2 - (height / 2 - 50), height / 2 + (height / 2 - 50),
                        width / 2 + (height / 2 - 50), height / 2 - (height / 2 - 50));
                break;



        }
    }

    @Override
    protected void onBackward(View backwardView) {
        finish();
    }
    @Override
    protected void onRightBtn(View backwardView) {
        onRightBtn();
    }

    public void onRightBtn() {
        Log.d("niubility", "111");

        // The permission check returns no result, so the dialogs below open whether or not
        // location access is granted.
        mayRequestLocation();

        if (mBluetoothAdapter.isEnabled()) {
            if (isConnected) {
                NormalDialog.createDialog(AiNovaDrawLineActivity.this, AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh / 2, getString(R.string.disconnect_tips_title),
                        getString(R.string.disconnect_tips_connect), false, new NormalDialog.OnNormalDialogtClickListener() {
                            @Override
                            public void onNormalDialogClick(boolean ok) {
                                if (ok) {
                                    bleManager.stop();
                                }
                            }
                        }).showDialog();
            } else {
                SearchDeviceDialog.createDialog(AiNovaDrawLineActivity.this, AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh * 5 / 6, new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice bluetoothDevice) {
                        mBluetoothDevice = bluetoothDevice;
                        bleManager.connect(bluetoothDevice);
                        ToastUtils.setToast(AiNovaDrawLineActivity.this, R.string.bluetooth_state_connecting);

                    }
                }).showDialog();
            }
        } else {
            ToastUtils.setToast(AiNovaDrawLineActivity.this, R.string.tips_open_bluetooth);
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }

    private void  mayRequestLocation() {

        // Coarse location is checked only when Bluetooth is on and the API level is 23 or higher.
        // The rationale toast shows when the system reports an earlier denial, and then the
        // request is made with code 0.
        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ActivityCompat.checkSelfPermission(AiNovaDrawLineActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AiNovaDrawLineActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ToastUtils.setToast(AiNovaDrawLineActivity.this, R.string.open_local_permission_or_ble_not_use_normal);
                    }
                    ActivityCompat.requestPermissions(AiNovaDrawLineActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

                } else {
                    Log.e("niubitltiy", "***权限已开启");
                }
            } else {
                Log.e("niubitltiy", "****系统版本小于23");
            }

        }
    }

    /**
     * The task first runs at once and then every 50 ms on the Timer's own thread. It only posts
     * message 24, which moves the work to the main thread through mHandler.
     */
    public void SetTimerTask50ms1() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 24;
                mHandler.sendMessage(m);
            }
        }, 0, 50);
    }


    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops further runs; removeCallbacksAndMessages(null) then
        // drops any messages already queued.
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message m) {
            // Logs every tick, about 20 lines a second while the screen is open.
            Log.d("mHandler", "msg.what : =" + m.what);
            switch (m.what) {
                case 24:
                    if (playing) {
                    } else {
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
