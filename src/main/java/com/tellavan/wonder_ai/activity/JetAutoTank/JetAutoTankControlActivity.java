/*
 * Drives a vehicle over a WebSocket and shows its camera stream in two WebViews, one inline and
 * one full screen. Joystick directions, the two rotate buttons and, in tilt mode,
 * orientation-sensor readings become JSON publish messages on a velocity topic through sendCarCmd.
 * Flings, the two camera buttons and a double tap move the first arm joint through sendArmJoint. A
 * 100 ms Timer thread counts down the auto-hide of the title bar and detects long presses on the
 * camera buttons, handing UI work back to the main thread through mHandler. The socket is opened
 * in onResume and disconnected in onPause, and every send is skipped while the client is not open.
 */
package com.tellavan.wonder_ai.activity.JetAutoTank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.component.HandShake;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetAutoTankControlActivity extends Activity implements HandShake.DirectionListener, View.OnClickListener, SensorEventListener {
    /**
     * Message codes for mHandler; MsgCallBack acts on MSG_HIDE_VIDEO_TITLE, MSG_HALF_SECOND and
     * MSG_SWITCH_CLOSE, and every other code falls to its default branch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SEND_MOVE_COMMAND = 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;  // 水平舵机滑条滚动
    public static final int MSG_SERVO_PLUS = 11;  // 水平舵机角度增加
    public static final int MSG_SERVO_MINUS = 12; // 水平舵机角度减小
    public static final int MSG_SWITCH_CLOSE = 13; // 模式切换开关关闭

    //定义角度特殊值
    public static final int FORWARD_ANGLE = -15;
    /**
     * Together with FORWARD_ANGLE these are degree bounds of the tilt dead zone used by
     * onSensorChanged. Roll strictly between -15 and 30 with pitch strictly between -15 and 15
     * means stop, and how far a reading lies past a bound decides the direction.
     */
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;

    /**
     * Limits for servos1Value in degrees; stepping by 5 from 0, the pan angle lands exactly on 120
     * or -120 and never goes past them.
     */
    private static final int JOINT1_MAX = 120;
    private static final int JOINT1_MIN = -120;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT4_MAX = 120;
    private static final int JOINT4_MIN = -90;
    private static final int JOINT6_MAX = 120;
    private static final int JOINT6_MIN = -120;

    // 爪子舵机角度范围
    private static final int SERVO_CLAW_MAX = 120;
    private static final int SERVO_CLAW_MIN = -20;


    /**
     * Thresholds for a horizontal fling on the video: more than 70 px of travel in X and a
     * horizontal velocity above 500 px per second, as GestureDetector reports it.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;
    /**
     * Filled from the display metrics in onCreate; the WebView scales computed there read
     * MainActivity's sizes instead of these.
     */
    public static int screenHight;
    public static int screenWidth;

    private RelativeLayout titleLayout; //隐藏头部View
    private WebView mVideoView;
    private WebView mFullScreenVideoView; //全屏显示View
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    private Vibrator mVibrator;
    /**
     * Both come from the launching Intent; the IP builds the stream and WebSocket addresses.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private HandShake handShake;
    private SensorManager mSensorManager;
    private Button ibtn_left1;
    private Button ibtn_right1;

    /**
     * Set when the device id contains "1.0"; sendArmJoint then divides every duration by 1000, so
     * 20 becomes 0.02 and 1000 becomes 1.0.
     */
    private boolean timeSFlag = false;

    private Handler mHandler;
    private int timerCnt = 0;
    /**
     * Counts 100 ms timer ticks while the title bar is visible; read and reset under the
     * activity's lock because the Timer thread and the touch handlers both write it.
     */
    private int cntTitle = 0;
    private int Heartbeat = 0;
    Timer timerShow = new Timer();

    private boolean msgNeedSend = true; //  用于控制摇杆的发送信息
    /**
     * Id of the control that owns the current drive gesture; it is -1 until onDirection first
     * claims it for the joystick.
     */
    private int touchViewId = -1;
    private String url;

    /**
     * Replaced on every onResume; the connect thread compares its own client with this field to
     * tell whether a newer one has taken its place.
     */
    JWebSocketClient client;

    private SeekBar seekbar;
    private SwitchButton switchButton;
    private Button cameraLeft;
    private Button cameraRight;
    private TextView tv_size1;

    private SharedPreferences sp;

    /**
     * Slider setting, always seekbar progress plus 10; saved under jetauto_tank_speed and fed to
     * convertSpeed for every drive and rotate command.
     */
    private int speedValue = 80; //速度大小
    private int[] sliderValues = {0, 0, 0, 0, 0};
    /**
     * Changed only in steps of 5 and held within JOINT1_MIN..JOINT1_MAX, or reset to 0 by a double
     * tap.
     */
    private int servos1Value = 0; //水平舵机1角度
    private int step = 5; //  水平舵机步进值

    private Bitmap bmp;
    private FileOutputStream photofile;
    private boolean controlMode = true; // 控车的模式，true为摇杆模式，false为重力感应模式
    /**
     * Holds the same codes as the joystick (-2 stop, 0 forward, 1 and 3 rotation, 2 back);
     * onSensorChanged sends a command only when the tilt maps to a code different from this one.
     */
    private int curOriention = -2; // 当前小车前进，后退，左移，右移
    private GestureDetector mGestureDetector = null;
    /**
     * Last linear x and y sent by sendCarCmd; zPrev is the last angular value, updated only when a
     * caller passes isCapturePic true, and the joystick stop resends it.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;

    /**
     * Set while a camera button is held; the touch listeners write these on the main thread and
     * the Timer thread reads them to detect a long press. isLongClick is shared by both buttons.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    boolean isLongClick = false;
    /**
     * Ticks each camera button has been held; more than 5 ticks, about 600 ms, turns on
     * isLongClick.
     */
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_tank_control);
        Log.e("VideoActivity", "onCreate");

        // The Handler is created on the main thread, so MsgCallBack runs there even for messages
        // posted by the Timer thread.
        mHandler = new Handler(new MsgCallBack());

        // 获取屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHight = metrics.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        // A device id containing "1.0" makes sendArmJoint divide durations by 1000; onResume
        // checks the same substring to pick the stream topic.
        if (_deviceId.contains("1.0")) {
            timeSFlag = true;
        }
        int nnn = 3;

        // 初始化振动器
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // Inline stream scale in percent is the smaller of two ratios; for a 1080 x 2400 screen
        // that is min(1080*100/480 = 225, 2400*3*100/2688 ≈ 267.9), so 225.
        double scale1 = Math.min(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * nnn * 100.0 / 2688);

        mVideoView.setInitialScale((int) scale1);
        videoLayout = findViewById(R.id.video_layout);

        // 初始化遥控view
        RemoteControlView rv_control_view = findViewById(R.id.rcv_remote);

        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // Full-screen scale takes the larger ratio instead: for 1080 x 2400, max(225, 2400*100/640
        // = 375) gives 375.
        double scale2 = Math.max(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * 100.0 / 640);
        mFullScreenVideoView.setInitialScale((int) scale2);
        WebSettings webSettings2 = mFullScreenVideoView.getSettings();
        webSettings2.setUseWideViewPort(true);
        webSettings2.setLoadWithOverviewMode(true);
        // Returning true only for ACTION_MOVE consumes drags so the full-screen page does not
        // scroll, while other touch actions still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((view, motionEvent) -> motionEvent.getAction() == MotionEvent.ACTION_MOVE);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        handShake = (HandShake) findViewById(R.id.hand_shakex);
        // 注册摇杆监听器
        handShake.setDirectionListener(this);

        // 按下时小车原地旋转，松开时停止旋转
        ibtn_left1 = findViewById(R.id.ibtn_left1);
        // The left button starts a positive angular rotation on press and stops it on release; the
        // right button does the same with a negative rate.
        ibtn_left1.setOnTouchListener(new TouchListenerImpl());

        ibtn_right1 = findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new TouchListenerImpl2());

        // 注册摄像头控制
        cameraLeft = findViewById(R.id.camera_left_btn);
        // A press only marks the button as held; the Timer thread turns a long hold into repeated
        // steps, and release takes one more step down, so a quick tap moves the pan by exactly 5
        // degrees.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) { // 得到动作
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // isLongClick is dropped before the final step, so a repeat already posted
                        // to mHandler finds it false and does nothing.
                        isLongClick = false;
                        if (cameraLeftMove) {
                            servos1Minus();
                        }
                        // Clearing the flag stops the Timer thread from counting this button as
                        // held.
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });

        cameraRight = findViewById(R.id.camera_right_btn);
        // Mirror of the left button, stepping the angle up by 5 per tap, or per 100 ms tick once
        // long-pressed.
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) { // 得到动作
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraRightMove) {
                            servos1Plus();
                        }
                        cameraRightMove = false;
                }
                return false;
            }
        });

        sp = getSharedPreferences("jetauto_tank", MODE_PRIVATE);
        // Falls back to 80 when nothing has been stored yet.
        speedValue = sp.getInt("jetauto_tank_speed", 80);

        seekbar = findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The slider works on speed minus 10, so a stored 80 shows as progress 70.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValue = i + 10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit writes synchronously on every progress change, so the saved speed matches
                // the last value shown.
                sp.edit().putInt("jetauto_tank_speed", speedValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 模式切换开关设置
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means tilt mode, so controlMode is its inverse; the joystick path and
                // the sensor handler each return early when the other mode is active.
                controlMode = !isChecked;
                if (isChecked == false) { // 摇杆模式
                    handShake.setOriention(-2); // 停止
                    curOriention = -2;
                    // Stopping with isCapturePic false leaves zPrev as it was.
                    sendCarCmd(0, 0, 0, 0, false);
                } else {
                    // Without a gyroscope, MSG_SWITCH_CLOSE makes MsgCallBack uncheck the switch
                    // after this callback returns, rather than inside it.
                    if (existGyroscope(getBaseContext()) == false) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        // 手势检测
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        // Double taps go to mDoubleTapListener, which recentres the pan joint.
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        SetTimerTaskShowHide(); // 定时器任务，每隔0.1s
    }

    /**
     * 检查是否有陀螺仪
     *
     * @param context
     * @return true，有陀螺仪
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A null default gyroscope means the device has none.
        if (sensor == null) {
            return false;
        }
        return true;
    }

    public void setVideoViewTouch(){
        //WebView获取触摸事件
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                // Any touch on the video area shows the title bar and restarts its hide countdown
                // of about 25 s; returning true consumes the event.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoTankControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Feeding every event to mGestureDetector and returning true keeps the WebView
                // from handling touches itself, so taps, flings and double taps act only through
                // the listeners below.
                mGestureDetector.onTouchEvent(event);
                return true; // 消费该事件
            }
        });
    }

    /**
     * Single taps and the first down show the title bar and reset its countdown; a fling past the
     * thresholds steps the pan joint once in the fling direction.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoTankControlActivity.this) { cntTitle = 0; }
            return false;
        }

        /**
         * @param e
         */
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + (absSeft(e1.getX(), e2.getX())) + "---" + velocityX);
            //根据X轴上的滑动速度和距离判断是否为屏幕手势
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if (e2.getX() > e1.getX()) {
                    servos1Plus();
                } else {
                    servos1Minus();
                }
                if (msgNeedSend == false) {
                    msgNeedSend = true;
                    playVibrator(); //播放振动
                }
            }

            return false;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoTankControlActivity.this) { cntTitle = 0; }
            return false;
        }
    };


    /**
     * Rounds to two decimals half-up through a BigDecimal built from the exact binary value of the
     * double, so -0.0000361 becomes 0.0 and 2.1666 becomes 2.17.
     */
    private double keep2DoubleValue(double value) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).
                doubleValue();
    }

    /**
     * 双击视频，第一关节水平舵机回到中间位置
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        /**
         * @param e
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        /**
         * @param e
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        /**
         * @param e
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            // Recentres to 0 degrees with a duration of 1000, or 1.0 when timeSFlag is set.
            servos1Value = 0;
            sendArmJoint(0, servos1Value, 1000);
            return false;
        }
    };


    /**
     * 播放振动
     */
    private void playVibrator() {
        // Skipped when the vibrator service lookup returned null.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public synchronized void onDirection(int num) {
        // A call is dropped when another control already owns the gesture, that is a positive id
        // other than the joystick's; the first call, with touchViewId still -1, claims it.
        if (touchViewId != R.id.hand_shake) { //检查本次是否继承之前的手势控制
            if (touchViewId > 0) {
                //说明这是第二指或以上手指的触摸，不做处理直接返回
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(num);
    }

    // 发送遥控指令
    private void sendOrientionCmd(int num) {
        // Ignored in tilt mode, where onSensorChanged drives instead.
        if (controlMode == false) return;
        double h = 0.0;
        double a = 0.0;
        double z = 0.0;
        double ch = 0.0;
        int angle = 0;
        switch (num) {
            case -2:   //停止
            case -1:
                Log.e("tellavan2", "停止");
                // Stop zeroes the linear values but resends zPrev as the angular rate, which is
                // whatever the last isCapturePic call recorded, 0 after a rotate-button release.
                sendCarCmd(a, h, 0.0, zPrev, false);
                break;
            case 0:  //向前
                angle = 90;
                // At speed 80, angle 90 gives x = 0.36 and y = 0.0 after rounding, so forward is
                // pure linear x; angle 270 below gives x = -0.36.
                sendCarCmd(getAheadValue(angle), getYawValue(angle), 0.0, zPrev, false);
                break;
            case 1:  //负角速度旋转
                a = 0.0;
                h = 0.0;
                // The rotation rate is six times the converted speed. At speedValue 80 this is
                // -0.3611*6, rounded to -2.17.
                ch = convertSpeed(-speedValue) * 6.0;
                sendCarCmd(a, h, z, keep2DoubleValue(ch), false);
                break;
            case 2:   //向后
                angle = 270;
                sendCarCmd(getAheadValue(angle), getYawValue(angle), 0.0, zPrev, false);
                break;
            case 3: //正角速度旋转
                ch = convertSpeed(speedValue) * 6.0;
                angle = 180;
                sendCarCmd(a, h, z, keep2DoubleValue(ch), false);
                break;
        }
        Log.e("tellavan2", "angle:" + String.valueOf(angle));
        Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(angle)));
        Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(angle)));
    }

    private double convertSpeed(int value) {
        // Maps the slider value to a speed, rounding before the final division by 100. With
        // speedValue 80: 80*8/18 + 0.55 = 36.105..., rounded to 36.11, giving 0.3611. The 0.55
        // takes the sign of the value, so -80 gives -0.3611.
        return keep2DoubleValue((value * 8.0 / 18 + (value < 0 ? -0.55 : 0.55))) / 100.0;
    }

    private double getRadians(int angle) {
        // Converts degrees to radians with 57.3 as an approximation of 180/π, so 120 degrees gives
        // about 2.094.
        return (double) angle / 57.3;
    }

    /**
     * Takes the linear x part of the speed for a joystick angle in degrees from 0 to 360, with 90
     * straight ahead and 180 giving 0; an angle outside that range returns 0.
     */
    private double getAheadValue(int angle) {
        double speed = convertSpeed(speedValue);
        double xValue = 0.0;
        if (angle >= 0 && angle <= 90) {
            xValue = speed * Math.sin(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            xValue = speed * Math.sin(getRadians((180 - angle)));
        } else if (angle > 180 && angle <= 270) {
            xValue = -speed * Math.cos(getRadians((270 - angle)));
        } else if (angle > 270 && angle <= 360) {
            xValue = -speed * Math.sin(getRadians(360 - angle));
        }
        return keep2DoubleValue(xValue);
    }

    /**
     * Takes the y part for the same angle: about 0 at 90 and 270, -speed at 0 and +speed at 180,
     * so at speed 80 angle 180 yields 0.36.
     */
    private double getYawValue(int angle) {
        double speed = convertSpeed(speedValue);
        double yawValue = 0.0;
        if (angle >= 0 && angle <= 90) {
            yawValue = -speed * Math.cos(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            yawValue = speed * Math.cos(getRadians((180 - angle)));
        } else if (angle > 180 && angle <= 270) {
            yawValue = speed * Math.sin(getRadians((270 - angle)));
        } else if (angle > 270 && angle <= 360) {
            yawValue = -speed * Math.cos(getRadians(360 - angle));
        }
        return keep2DoubleValue(yawValue);
    }

    /**
     * @param numberx x轴线速度
     * @param numbery y轴线速度
     * @param numberz z轴线速度
     * @param speed   角速度
     * @param isCapturePic 是否记录本次角速度
     */
    public void sendCarCmd(double numberx, double numbery, double numberz, double speed, boolean isCapturePic) {
        // xPrev and yPrev track every call so the rotate buttons can keep the current linear
        // motion while spinning; zPrev changes only when isCapturePic is true.
        xPrev = numberx;
        yPrev = numbery;
        if (isCapturePic == true) {
            zPrev = speed;
        }
        try {
            // Builds a publish message on /tellavan_controller/cmd_vel with linear {x, y, z} and
            // angular {0, 0, speed}; the JSON is logged even when it is not sent.
            JSONObject jsonSend = new JSONObject();
            jsonSend.put("op", "publish");
            jsonSend.put("topic", "/tellavan_controller/cmd_vel");
            JSONObject jsonData = new JSONObject();
            JSONObject jsonx = new JSONObject();
            JSONObject jsonz = new JSONObject();
            jsonx.put("x", numberx);
            jsonx.put("y", numbery);
            jsonx.put("z", numberz);
            jsonz.put("x", 0.0);
            jsonz.put("y", 0.0);
            jsonz.put("z", speed);
            jsonData.put("linear", jsonx);
            jsonData.put("angular", jsonz);
            jsonSend.put("msg", jsonData);
            Log.i("tellavan3", jsonSend.toString());
            // Sent only over an open client; otherwise the command is dropped, and any exception
            // from building or sending is swallowed.
            if (client != null && client.isOpen()) {
                client.send(jsonSend.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * 第一关节往右转,角度增大
     */
    private void servos1Plus() {
        // The check uses the old value, so from 115 the angle becomes 120 and is sent; at 120
        // nothing is sent and the phone vibrates instead. Each step goes out with a duration of
        // 20, or 0.02 when timeSFlag is set.
        if (servos1Value < JOINT1_MAX) {
            servos1Value += step;
            sendArmJoint(0, servos1Value, 20);
        } else {
            servos1Value = JOINT1_MAX;
            playVibrator();
        }
    }


    /**
     * 第一关节往左转,角度减小
     */
    private void servos1Minus() {
        // Mirror of servos1Plus: from -115 the angle goes to -120; at -120 it only vibrates.
        if (servos1Value > JOINT1_MIN) {
            servos1Value -= step;
            sendArmJoint(0, servos1Value, 20);
        } else {
            servos1Value = JOINT1_MIN;
            playVibrator();
        }
    }

    /**
     * webview加载摄像头数据
     */
    @Override
    protected void onResume() {

        // Both WebViews load the same stream URL on port 8080; the topic path depends on whether
        // the device id contains "1.0".
        url = "http://";
        url += _deviceIp;
        if (this._deviceId.contains("1.0")) {
            //旧版本摄像头的图像topic
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        } else {
            //新版本摄像头的图像topic
            url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        }
        mVideoView.loadUrl(url);
        // Background colour 0 is fully transparent.
        mVideoView.setBackgroundColor(0);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);
        // A new client is made on each resume because onPause disconnects the previous one.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");

        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        final JWebSocketClient wsClient = client;
        // connectBlocking waits for the connection, so it runs on its own thread instead of the
        // main thread.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    //连接后发送停止指令
                    Thread.sleep(500);
                    // If onResume ran again during the 500 ms wait, client now points at a newer
                    // socket, so this one is closed; otherwise a stop is sent, which also resets
                    // zPrev to 0.
                    if (wsClient != client) {
                        wsClient.close();
                    } else {
                        sendCarCmd(0, 0, 0, 0, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
        // Registered here and unregistered in onPause, onStop and onDestroy, so tilt events arrive
        // only while the activity is in the foreground.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }


    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops the 100 ms task from posting more messages before the
        // WebViews are torn down and pending handler work is removed.
        timerShow.cancel();
        // Loading a blank page before destroy stops the stream in each WebView.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        // Removes queued hide and switch messages and any long-press steps still posted.
        mHandler.removeCallbacksAndMessages(null);
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * 从设备获取截图并保存到相册目录
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String snapshotUrl = "http://" + _deviceIp;
                    snapshotUrl += ":8080/snapshot?topic=/astra_cam/rgb/image_raw";
                    InputStream inputStream = new URL(snapshotUrl).openStream();
                    Log.d("niubility", "inputstream  : = " + (inputStream == null));
                    if (inputStream != null) {
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        String time = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        // 取已有图片的最大序号加1作为新序号
                        int index = 1;
                        for (int i = 0; i < files.length; i++) {
                            int start = files[i].getName().indexOf("_");
                            int end = files[i].getName().indexOf("  ");
                            String number = files[i].getName().substring(start + 1, end);
                            if (Integer.parseInt(number) >= index) {
                                index = Integer.parseInt(number) + 1;
                            }
                        }
                        if (index < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path
                                    + "/IMG _0" + index + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path
                                    + "/IMG _" + index + "  " + time + ".jpg");
                        }
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * MSG_HALF_SECOND advances Heartbeat through 1..6 and back to 0; MSG_SWITCH_CLOSE unchecks the
     * mode switch. Returning true tells the Handler the message is fully handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                }
                break;
                case MSG_SWITCH_CLOSE: {
                    switchButton.setChecked(false);
                }
                break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Returning false leaves the button's own press handling in place.
     */
    private class TouchListenerImpl implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int i = event.getAction();
            switch (i) { // 得到动作
                case MotionEvent.ACTION_DOWN:
                    // Keeps xPrev and yPrev so rotation adds to any current linear motion; at
                    // speed 80 the rate is 2.17, and isCapturePic records it in zPrev.
                    sendCarCmd(xPrev, yPrev, 0.0, keep2DoubleValue(convertSpeed(speedValue) * 6.0), true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release stops rotation and records 0 in zPrev, so a later joystick stop
                    // sends no rotation.
                    sendCarCmd(xPrev, yPrev, 0.0, 0.0, true);
                    break;
            }
            return false;
        }
    }

    private class TouchListenerImpl2 implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int j = event.getAction();
            switch (j) { // 得到动作
                case MotionEvent.ACTION_DOWN:
                    // At speed 80 this rate is -2.17.
                    sendCarCmd(xPrev, yPrev, 0.0, keep2DoubleValue(convertSpeed(-speedValue) * 6.0), true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    sendCarCmd(xPrev, yPrev, 0.0, 0.0, true);
            }
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends joint 1 to its current servos1Value with duration 1000 before leaving, as the
        // left_button case in onClick does.
        sendArmJoint(0, servos1Value, 1000);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view: //隐藏头View
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                //获取截屏
                if (DisplayUtils.getBitmap(mVideoView) == true) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button: //联系我们
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Full screen hides the inline video and the title and shows the second WebView, which
            // already loaded the stream in onResume.
            case R.id.fullscreen: { //全屏显示
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                sendArmJoint(0, servos1Value, 1000);
                finish();
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        /**
         * Timer定时器任务，每隔0.1s发送消息，每0.5s发送一次MSG_HALF_SECOND
         */
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetAutoTankControlActivity.this) {
                // The title bar hides once cntTitle passes 250, that is 251 ticks of 100 ms, about
                // 25 s without a touch resetting it; the hide itself is posted to the main thread.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 250) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                // Every fifth tick, about every 500 ms, MSG_HALF_SECOND is posted.
                timerCnt++;
                if (timerCnt >= 5) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

                // Example: while the left button is held, leftLongClickCnt reaches 6 on the sixth
                // tick, about 600 ms, and sets isLongClick; from then on each tick steps the pan 5
                // degrees until release.
                if (cameraLeftMove == true && isLongClick == false) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 5) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }

                if (cameraRightMove == true && isLongClick == false) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 5) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }

                if (isLongClick == true) {
                    // The step is posted to the main thread and isLongClick is checked again
                    // there, because a release may clear it between posting and running.
                    mHandler.post(() -> {
                        if (isLongClick == true) {
                            if (cameraLeftMove) {
                                servos1Minus();
                            } else if (cameraRightMove) {
                                servos1Plus();
                            }
                        }
                    });
                }
            }
        }, 0, 100);
    }

    /**
     * Plain absolute difference of two floats.
     */
    private float absSeft(float value1, float value2) {
        return value1 > value2 ? value1 - value2 : value2 - value1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //当前是摇杆模式。
        if (controlMode == true) return;


        float[] values = event.values;
        double x = 0.0, y = 0.0;
        double h = 0.0;
        double a = 0.0;

        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            //values[0]:Azimuth,方位角，福手机围绕Z轴的旋转角度
            //values[1]:Pitch，倾斜角，福手机围绕X轴的旋转角度
            //values[2]:Roll，旋转角，福手机围绕Y轴的旋转角度
            if (values[2] > FORWARD_ANGLE && values[2] < BACKWARD_ANGLE && values[1] < LEFT_ANGLE && values[1] > RIGHT_ANGLE) {
                // Inside the dead zone a stop is sent only on entering it, with zPrev reset to 0.
                if (curOriention != -2) { // 停止
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(a, h, 0, 0, true);
                }
            } else {

                //判断拿着手机的旋转角度--前后，Roll值
                if (values[2] > BACKWARD_ANGLE) {
                    // x and y are how far roll and pitch lie beyond the dead zone; the larger one
                    // decides between driving and rotating.
                    x = Math.abs(values[2] - BACKWARD_ANGLE);
                } else if (values[2] < FORWARD_ANGLE) {
                    x = Math.abs(values[2] - FORWARD_ANGLE);
                } else {
                    x = 0.0;
                }

                //判断拿着手机的旋转角度--左右，Pitch值
                if (values[1] < RIGHT_ANGLE) {
                    y = Math.abs(values[1] - RIGHT_ANGLE);
                } else if (values[1] > LEFT_ANGLE) {
                    y = Math.abs(values[1] - LEFT_ANGLE);
                } else {
                    y = 0.0;
                }

                //选择前后和左右差别较大的方向发车
                if (x > y) {
                    //前后方向差别大。
                    //选择发车前进，还是后退
                    if (x == Math.abs(values[2] - FORWARD_ANGLE)) {
                        //发车前进
                        if (curOriention != 0) {
                            // Forward is chosen when x came from the FORWARD_ANGLE side: roll -40
                            // gives x = 25 = |-40 + 15|, so the vehicle moves at angle 90; roll 50
                            // gives x = 20, not |50 + 15| = 65, so the else branch drives
                            // backward.
                            handShake.setOriention(0);
                            curOriention = 0;
                            h = 90;
                            // Forward and back send zero angular and record it in zPrev.
                            sendCarCmd(getAheadValue((int) h), getYawValue((int) h), 0, 0, true);
                        }
                    } else {
                        //发车后退
                        if (curOriention != 2) {
                            handShake.setOriention(2);
                            curOriention = 2;
                            h = 270;
                            sendCarCmd(getAheadValue((int) h), getYawValue((int) h), 0, 0, true);
                        }
                    }
                } else {
                    //左右方向差别大。
                    //选择旋转方向
                    if (y == Math.abs(values[1] - LEFT_ANGLE)) {
                        //正角速度旋转
                        if (curOriention != 3) {
                            // Pitch 25 gives y = 10, matching |25 - 15|, so positive rotation;
                            // pitch -30 gives y = 15, not |-30 - 15| = 45, so the else branch
                            // rotates negatively.
                            handShake.setOriention(3);
                            curOriention = 3;
                            a = convertSpeed(speedValue) * 6.0;
                            // Rotation sends h, still 0 in this branch, as linear x, and leaves
                            // zPrev unchanged because isCapturePic is false.
                            sendCarCmd(h, 0.0, 0.0, keep2DoubleValue(a), false);
                        }
                    } else {
                        //负角速度旋转
                        if (curOriention != 1) {
                            handShake.setOriention(1);
                            curOriention = 1;
                            a = convertSpeed(-speedValue) * 6.0;
                            sendCarCmd(h, 0.0, 0.0, keep2DoubleValue(a), false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Publishes a target for one joint: servoId 4 goes to /r_joint_controller, any other id n to
     * /joint(n+1)_controller, so 0 means joint 1.
     */
    private void sendArmJoint(int servoId, int angle, double time) {
        //根据实际情况查询机械臂关节对应topic
        String topic = "";
        if (servoId == 4) {
            topic = "/r_joint_controller/command_duration";
        } else {
            topic = "/joint" + (servoId + 1) + "_controller/command_duration";
        }
        try {
            JSONObject jsonSend = new JSONObject();
            jsonSend.put("op", "publish");
            jsonSend.put("topic", topic);
            JSONObject jsonData = new JSONObject();
            // The angle goes out in radians rounded to two decimals: 120 degrees gives 2.09 and
            // -120 gives -2.09.
            jsonData.put("data", keep2DoubleValue(getRadians(angle)));
            time = timeSFlag ? (time / 1000) : time;
            jsonData.put("duration", time);
            jsonSend.put("msg", jsonData);
            Log.i("tellavan3", jsonSend.toString());
            // As in sendCarCmd, nothing is sent unless the client is open, and errors are
            // swallowed.
            if (client != null && client.isOpen()) {
                client.send(jsonSend.toString());
            }
        } catch (Exception e) {

        }
    }
}
