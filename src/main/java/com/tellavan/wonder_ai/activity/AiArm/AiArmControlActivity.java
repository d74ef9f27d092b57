/*
 * Lets the user drive six arm joints by hand and sends each move over Bluetooth as a joint command
 * carrying the new angle. Each joint has a three-position horizontal slider for continuous motion
 * and plus/minus buttons for single or repeated steps. A Timer thread ticks every 100 ms, reads
 * the slider positions and press flags written by the touch listeners, and posts messages to a
 * main-thread Handler. That Handler calls controlArm, servosPlus or servosMinus, which share
 * sliderValues, clamp it to servoLimits and refresh the matching TextView. The title-bar right
 * button connects or disconnects the Bluetooth device.
 */
package com.tellavan.wonder_ai.activity.AiArm;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.CustomActionDialog;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonder_ai.view.HorizontalController;

import java.util.Timer;
import java.util.TimerTask;

public class AiArmControlActivity extends TitleActivity{


    /**
     * Message codes read by MsgCallBack. MSG_HALF_SECOND is posted on every fifth tick and
     * MSG_SWITCH_CLOSE is accepted, but the handler takes no action for either.
     */
    public static final int MSG_HALF_SECOND = 1;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 2;
    public static final int MSG_SERVO_PLUS = 3;
    public static final int MSG_SERVO_MINUS = 4;
    public static final int MSG_SWITCH_CLOSE = 5;

    /**
     * Index i in each of these arrays belongs to joint i, 0 to 5. Listeners get that index by
     * parsing the view's String tag, so each view's tag must match its position here.
     */
    private HorizontalController[]    hControllers     = new HorizontalController[6];
    private TextView[]                textViews        = new TextView[6];
    /**
     * Slider state per joint: 0 left, 1 middle, 2 right. The slider listener writes it on the UI
     * thread and the timer thread reads it every tick.
     */
    private int[]                     hControlOriention = new int[6];//初始化为中值
    /**
     * Current angle of each joint. It starts at 0 and only ever changes by step, so it stays a
     * multiple of 5.
     */
    private int[]                     sliderValues      = {0, 0, 0, 0, 0, 0};
    private ImageButton[]             servosPlusButton  = new ImageButton[6];
    private ImageButton[]             servosMinusButton = new ImageButton[6];
    private Vibrator                  mVibrator;
    /**
     * Press and long-press flags shared by the UI-thread touch listeners and the timer thread. The
     * release path and the timer change them inside synchronized on the activity.
     */
    boolean                           isPlusLongClick  = false;
    boolean                           isMinusLongClick = false;
    boolean                           plusPress        = false;
    boolean                           minusPress       = false;
    /**
     * Ticks counted toward MSG_HALF_SECOND; each ACTION_DOWN restarts the count.
     */
    private int                       timerCnt         = 0;
    /**
     * Joint of the plus or minus button last pressed. The timer's repeat messages step this joint
     * rather than reading a tag.
     */
    private int                       plusId           = 0;
    private int                       minusId          = 0;
    /**
     * Ticks a button has been held. A press becomes a long click once this passes 4.
     */
    private int                       plusLongClickCnt = 0;
    private int                       minusLongClickCnt = 0;
    /**
     * Angle change per move; each slider tick and each button step adds or subtracts this.
     */
    private int                       step             = 5;

    private Handler                   mHandler;
    /**
     * Per-joint {min, max}: joint 0 runs from -90 to 90 and the other joints from -120 to 120.
     * Both ends are multiples of step, so stepping from 0 lands exactly on them.
     */
    private int[][]                   servoLimits  = {{-90, 90}, {-120, 120}, {-120, 120},
            {-120, 120}, {-120, 120}, {-120, 120}};

    Timer timer = new Timer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aiarm_control);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(false);
        showIv_electricity(false, R.drawable.battery);
        showLogo_tv(true,getString(R.string.phone_control));
        showTv_electricity(false, "");

        // Handler(Callback) binds to the looper of the thread running onCreate, the main thread.
        // Messages posted from the Timer thread are therefore handled where views may be changed.
        mHandler = new Handler(new MsgCallBack());
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        this.hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        this.hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        this.hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        this.hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        this.hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        this.hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller6);

        this.textViews[0] = (TextView) findViewById(R.id.slider1_value);
        this.textViews[1] = (TextView) findViewById(R.id.slider2_value);
        this.textViews[2] = (TextView) findViewById(R.id.slider3_value);
        this.textViews[3] = (TextView) findViewById(R.id.slider4_value);
        this.textViews[4] = (TextView) findViewById(R.id.slider5_value);
        this.textViews[5] = (TextView) findViewById(R.id.slider6_value);

        // Every joint starts in the middle, so the first ticks move nothing until a slider is
        // pushed aside.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < this.hControllers.length; i++) {
            this.hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int position) {
                    // The tag must be a String holding a number; otherwise the cast or parseInt
                    // throws here.
                    int index = Integer.parseInt((String) v.getTag());
                    // This message has what 0, which MsgCallBack ignores. The joint actually moves
                    // when the next timer tick sees the new position.
                    Message message = new Message();
                    // 0 左, 1 中, 2 右
                    switch (position) {
                        case 0:
                            Log.d("tellavan1", "left");
                            hControlOriention[index] = 0;
                            break;
                        case 1:
                            Log.d("tellavan1", "mid");
                            hControlOriention[index] = 1;
                            break;
                        case 2:
                            Log.d("tellavan1", "right");
                            hControlOriention[index] = 2;
                            break;
                        default:
                            break;
                    }
                    mHandler.sendMessage(message);
                }
            });
        }

        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_1);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.right_4);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_5);
        servosPlusButton[5] = (ImageButton) findViewById(R.id.right_6);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = 0;
                    index = Integer.parseInt((String) v.getTag());
                    int     action = event.getAction();
                    switch (action) {
                        // Starting a press records the joint and clears the long-click state, so
                        // the timer begins counting this hold from zero.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // On release or cancel, a still-pressed button always adds one more
                            // step. A tap therefore moves 5 units, and a hold moves a final 5
                            // after its repeated steps. Clearing plusPress makes the timer reset
                            // its counter on its next tick.
                            synchronized (AiArmControlActivity.this) {
                                isPlusLongClick = false;
                                if (plusPress)
                                    servosPlus(index);
                                plusPress = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still runs.
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_1);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.left_4);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_5);
        servosMinusButton[5] = (ImageButton) findViewById(R.id.left_6);
        for (int i = 0; i < servosMinusButton.length; i++) {
            // Mirrors the plus listener, using the minus flags and servosMinus.
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = 0;
                    index = Integer.parseInt((String) v.getTag());
                    int     action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            synchronized (AiArmControlActivity.this) {
                                isMinusLongClick = false;
                                if (minusPress)
                                    servosMinus(index);
                                minusPress = false;
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        // Started last, because the first tick runs at once (delay 0) and reads the arrays and
        // listeners set up above.
        setTimerTask();
    }


    /**
     * 重写标题栏各个方法
     */
    @Override
    protected void onBackward(View backwardView) {
        finish();
    }

    @Override
    protected void onRightBtn(View backwardView) {
        onRightBtn1();
    }


    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops new ticks. Clearing the queue then drops pending
        // messages, so no view is updated after destroy.
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * 右上角按钮：连接或断开蓝牙设备
     */
    public void onRightBtn1() {
        Log.d("niubility", "111");
        // Without a Bluetooth adapter the button does nothing.
        if (mBluetoothAdapter == null) {
            return;
        }
        // The location request is asynchronous, so the dialogs below open without waiting for the
        // user's answer.
        mayRequestLocation();
        if (mBluetoothAdapter.isEnabled()) {
            if (isConnected) {
                // While connected, a confirm dialog half the screen in size appears, and
                // confirming calls bleManager.stop(). The sizes come from MainActivity's screen
                // fields, which AiArmHomePageActivity fills in its onCreate.
                NormalDialog.createDialog(AiArmControlActivity.this, MainActivity.screenWidth / 2, MainActivity.screenHigh / 2, getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), false, new NormalDialog.OnNormalDialogtClickListener() {
                    @Override
                    public void onNormalDialogClick(boolean flag) {
                        if (flag) {
                            bleManager.stop();
                        }
                    }
                }).showDialog();
            } else {
                // While not connected, a device list opens; the picked device is stored in
                // mBluetoothDevice and a connection is started. The toast only says connecting has
                // begun.
                SearchDeviceDialog.createDialog(AiArmControlActivity.this, MainActivity.screenWidth / 2, MainActivity.screenHigh * 5 / 6, new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        mBluetoothDevice = device;
                        bleManager.connect(device);
                        ToastUtils.setToast(AiArmControlActivity.this, R.string.bluetooth_state_connecting);
                    }
                }).showDialog();
            }
        } else {
            // With Bluetooth off, the user is sent to the system Bluetooth settings and must press
            // the button again afterwards.
            ToastUtils.setToast(AiArmControlActivity.this, R.string.tips_open_bluetooth);
            startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.action :
                // The dialog's selection callback has an empty body, so choosing something in it
                // triggers nothing further in this activity.
                CustomActionDialog.createDialog(AiArmControlActivity.this,"AiArm", 1, MainActivity.screenWidth * 2 / 5, MainActivity.screenHigh * 5/7, new CustomActionDialog.OnCustomDialogtClickListener() {
                    @Override
                    public void onCustomDialogClick(String deviceName) {
                        ;
                    }
                }).showDialog();
                break;
        }
    }

    /**
     * Acts only when Bluetooth is on and on API 23 or later. If coarse location is not granted, it
     * shows a hint toast when the system says a rationale is due, then requests the permission
     * with code 0 either way.
     */
    private void mayRequestLocation() {
        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 23) {
                // 判断是否开启了位置权限
                int checkCallPhonePermission = ActivityCompat.checkSelfPermission(AiArmControlActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) { // 未开启去请求授权
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) { // 给出提示
                        ToastUtils.setToast(AiArmControlActivity.this, R.string.open_local_permission_or_ble_not_use_normal);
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
     * Runs on the main thread. It returns true for every code, marking each message as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HORIZONTAL_SLIDER_CHANGE :
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_SWITCH_CLOSE:
                    break;
                default :
                    break;
            }
            return true;
        }
    }

    private void setTimerTask() {
        // Fixed-delay ticks every 100 ms, starting now, on the Timer's own background thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerCnt++;
                // Every fifth tick, about every 500 ms.
                if (timerCnt >= 5) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                boolean hasOrientationChanged = false;
                // While any slider is off-center, one message is posted per tick, and controlArm
                // moves every deflected joint. Holding a slider aside thus moves that joint 5
                // units per 100 ms, about 50 per second.
                for (int i = 0; i < hControlOriention.length; i ++) {
                    if (hControlOriention[i] == 0 ||
                            hControlOriention[i] == 2) {
                        hasOrientationChanged = true;
                    }
                }
                if (hasOrientationChanged) {
                    Message message = new Message();
                    message.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(message);
                }
                synchronized (AiArmControlActivity.this) {
                    if (plusPress) {
                        // Worked example: the counter reaches 5 on the fifth tick after the press,
                        // roughly half a second. On that same tick the press turns into a long
                        // click and the first MSG_SERVO_PLUS is posted. After that, one repeat is
                        // posted every tick until release.
                        if (!isPlusLongClick) {
                            plusLongClickCnt++;
                            if (plusLongClickCnt > 4) {
                                isPlusLongClick = true;
                                plusLongClickCnt = 0;
                            }
                        }
                    } else {
                        // Once released, the counter returns to zero, so the next press needs a
                        // full half second again.
                        plusLongClickCnt = 0;
                    }
                    if (minusPress) {
                        if (!isMinusLongClick) {
                            minusLongClickCnt++;
                            if (minusLongClickCnt > 4) {
                                isMinusLongClick = true;
                                minusLongClickCnt = 0;
                            }
                        }
                    } else {
                        minusLongClickCnt = 0;
                    }

                    if (isPlusLongClick) {
                        Message message = new Message();
                        message.what = MSG_SERVO_PLUS;
                        mHandler.sendMessage(message);
                    }
                    if (isMinusLongClick) {
                        Message message = new Message();
                        message.what = MSG_SERVO_MINUS;
                        mHandler.sendMessage(message);
                    }
                }
            }
        }, 0, 100);
    }

    /**
     * Moves each deflected joint one step toward its side. Joints in the middle are untouched and
     * their text is not refreshed. Example: joint 0 at 85 pushed right gives 85 < 90, so 90 is
     * sent. On the next tick 90 is not below 90, so it stays 90, vibrates and sends nothing. It
     * keeps buzzing each tick while held against the limit.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int maxLim = servoLimits[i][1];
            int minLim = servoLimits[i][0];
            if (hControlOriention[i] == 2) {
                if (sliderValues[i] < maxLim) {
                    sliderValues[i] += step;
                    sendArmJoint(i, sliderValues[i], 100);
                } else {
                    sliderValues[i] = maxLim;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
            else if (hControlOriention[i] == 0) {
                if (sliderValues[i] > minLim) {
                    sliderValues[i] -= step;
                    sendArmJoint(i, sliderValues[i], 100);
                } else {
                    sliderValues[i] = minLim;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * Applies the same limit rule to one joint. It is called directly on button release and
     * through MSG_SERVO_PLUS during a long press. The text is refreshed even when the limit blocks
     * the move.
     */
    private void servosPlus(int id) {
        int maxLim = servoLimits[id][1];
        if (sliderValues[id] < maxLim) {
            sliderValues[id] += step;
            sendArmJoint(id, sliderValues[id], 100);
        } else {
            sliderValues[id] = maxLim;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Mirror of servosMinus toward the lower limit. For example, joint 3 at -120 only vibrates and
     * sends no command.
     */
    private void servosMinus(int id) {
        int minLim = servoLimits[id][0];
        if (sliderValues[id] > minLim) {
            sliderValues[id] -= step;
            sendArmJoint(id, sliderValues[id], 100);
        } else {
            sliderValues[id] = minLim;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * A 30 ms buzz at a joint limit; skipped when no vibrator service was returned.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Every caller in this class passes 100 as the time, the same as the timer period.
     */
    private void sendArmJoint(int servoId, int angle, int time) {
        // The servo command of the Bluetooth robots: "CMD|9|id|angle|time$", as AiNova's claw sends it.
        sendBatteryCMD("CMD|9|" + servoId + "|" + angle + "|" + time + "$");
    }

}
