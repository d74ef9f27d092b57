/*
 * Drives a remote device's moving base and five-joint arm from the phone and shows its camera
 * feed. onResume builds an HTTP stream address for two WebViews and opens a WebSocket on port
 * 9090, and every command goes out over that socket as a JSON publish message naming a topic. Base
 * motion comes from the HandShakeX joystick, two turn buttons or phone tilt, and all of them end
 * in sendCarCmd. Arm angles in degrees live in sliderValues; buttons, horizontal controllers,
 * swipes and double taps change them, and sendArmJoint converts them to radians. A Timer thread
 * ticks every 100 ms and only posts messages, so title hiding, held-button repeats and controller
 * stepping run on the main thread in MsgCallBack.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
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

/**
 * Serves as its own joystick listener, click handler for the layout's buttons and sensor listener;
 * the sensor callback acts only while controlMode is false.
 */
public class JetAutoProControlActivity extends Activity implements HandShakeX.DirectionListener,
        View.OnClickListener, SensorEventListener {

    /**
     * Replaced by a fresh client on every onResume and handed to WebSocketUtils in onPause.
     * Senders check that it is non-null and open, so commands issued before the connection
     * completes are dropped.
     */
    JWebSocketClient client;
    // 体感控制的倾角阈值
    public static final int FORWARD_ANGLE = -15;
    /**
     * FORWARD and BACKWARD bound values[2], the roll reading of the orientation sensor, and LEFT
     * and RIGHT bound values[1], its pitch reading; readings between these limits count as neutral
     * in onSensorChanged.
     */
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    public static int screenWidth, screenHight;// 屏幕宽度（像素）
    /**
     * Claw range in degrees, applied to index 4 by servosPlus, servosMinus and controlArm; with
     * 5-degree steps, a claw at -45 clamps to -48 rather than reaching -50.
     */
    private static final int SERVO_CLAW_MAX = 72;  //爪子
    private static final int SERVO_CLAW_MIN = -48;
    /**
     * Per-joint degree limits; servos1Plus and servos1Minus bound joint1 with the JOINT1 pair.
     */
    private static final int JOINT6_MAX = 120;
    private static final int JOINT6_MIN = -120;
    private static final int JOINT4_MAX = 120;
    private static final int JOINT4_MIN = -120;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT1_MIN = -120;
    /**
     * What-codes dispatched by MsgCallBack on the main thread; the timer task and the mode switch
     * post these instead of changing views from their own context.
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
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_SWITCH_CLOSE = 13;
    private String _deviceIp = "";
    private Handler mHandler;
    private ImageButton cameraSwitch;  // 摄像头切换
    private String url;
    /**
     * Counts 100 ms timer ticks, and every fifth tick posts MSG_HALF_SECOND; a press on any arm
     * plus or minus button zeroes it, restarting that five-tick count.
     */
    private int timerCnt = 0;
    /**
     * Ticks that the title bar has stayed visible. The timer thread increments it and touch
     * handlers zero it, both under the activity's monitor, and passing 250 (about 25 s) hides the
     * title.
     */
    private int cntTitle = 0;
    /**
     * Cycles from 0 to 6, advanced once per MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;
    private RelativeLayout titleLayout;

    private Bitmap bmp;
    //视频界面
    private WebView mVideoView, mFullScreenVideoView;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    //调整速度
    private TextView tv_size1;
    private SharedPreferences sp;
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * Its single background thread runs the 100 ms task from SetTimerTaskShowHide until onDestroy
     * cancels it.
     */
    Timer timerShow = new Timer();   //用timer周期性弹出控制信息
    private FileOutputStream photofile;  //保存的照片文件

    private boolean msgNeedSend = true;
    /**
     * Starts at -1. The first joystick callback claims it for R.id.hand_shake, and onDirection
     * ignores direction events while it holds any other positive id.
     */
    private int touchViewId = -1;

    //方向传感器体感控制
    private SensorManager mSensorManager;
    /**
     * Speed setting, equal to the seek bar progress plus 10; convertSpeed turns it into the drive
     * and turn rates, so 80 gives 0.3611.
     */
    private int speedValue = 80;

    /**
     * Index i of these arrays, textViews, hControllers and sliderValues all address the same
     * joint. Each view's tag must be the string form of its index, because the touch handlers
     * parse the tag to pick the joint.
     */
    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];
    /**
     * Chooses which stream topic onResume and the camera button load.
     */
    private boolean cameraDeep = true; // True:深度摄像头

    //加减按键电机按下状态
    boolean isPlusLongClick = false;
    /**
     * Held-button state shared with the timer thread: a press sets plusPress or minusPress, five
     * consecutive pressed ticks set the long-click flag, and from then on each tick posts one step
     * until release.
     */
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;  //0 - 4
    private int minusId = 0;
    private int plusLongClickCnt = 0;  //计时控制长按按键变换频率
    private int minusLongClickCnt = 0;

    private int step = 5;  //舵机角度调整步长

    private boolean controlMode = true;  //控制模式 true:摇杆控制  false:体感控制
    /**
     * -2 means stopped. Tilt control stores 0 to 3 here and sends a new command only when the
     * value changes, so a steady tilt is not resent.
     */
    private int curOriention = -2;  //记录方向信息
    private GestureDetector mGestureDetector = null;  // 视频界面手势检测
    /**
     * Last values given to sendCarCmd. zPrev holds the angular yaw, not linear z, so a joystick
     * stop keeps a held turn button's rotation and the turn buttons keep the joystick's
     * translation.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;
    private Button ibtn_left1, ibtn_right1;

    private HandShakeX handShake;
    private LinearLayout controlArmLayout;

    private SeekBar seekbar;//进度条
    private SwitchButton switchButton;

    private TextView[] textViews = new TextView[5];
    private HorizontalController[] hControllers = new HorizontalController[5];
    /**
     * Per controller: 0 means held left, 1 centred and 2 held right; every tick the timer steps
     * each joint whose entry is 0 or 2.
     */
    private int[] hControlOriention = new int[5];
    //param0 arm1  param1 arm2  param2 arm3  param3 arm4  param4 claw
    private int[] sliderValues = new int[]{0, 0, 0, 0, 0};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetautopro_control);

        Log.e("VideoActivity", "onCreate");
        // A Handler built on the main thread uses the main looper, so MsgCallBack runs there even
        // for messages the Timer thread sends.
        mHandler = new Handler(new MsgCallBack());

        // 获取屏幕分辨率
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);   // 震动控制

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // Scale in percent from MainActivity's screen size: the smaller of height·100/480 and
        // width·300/2688. For a 2340×1080 screen that is min(225, 261.2) = 225.
        int initialScaleOfWebView = (int) Math.min(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * 3 * 100.0 / 2688);
        mVideoView.setInitialScale(initialScaleOfWebView);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // The full-screen scale takes the larger of the two ratios instead: for 2340×1080 that is
        // max(225, 365.6), truncated to 365.
        int initialScaleOfWebViewFullScr = (int) Math.max(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * 100.0 / 640);
        mFullScreenVideoView.setInitialScale(initialScaleOfWebViewFullScr);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true); //设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);
        // Consuming only ACTION_MOVE keeps drags from panning the full-screen page while taps
        // still reach it.
        mFullScreenVideoView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) return true;
            return false;
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);  //获取传感器管理服务
        handShake = (HandShakeX) findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);
        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);
        //Armature Slider
        textViews[0] = (TextView) findViewById(R.id.slider5_value);
        textViews[1] = (TextView) findViewById(R.id.slider4_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);
        textViews[3] = (TextView) findViewById(R.id.slider2_value);
        textViews[4] = (TextView) findViewById(R.id.slider1_value);
        // Labels start from sliderValues, which stay all zero until resetAllServo runs after the
        // socket connects.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        // horizontal controller
        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        // Controllers are bound in reverse, controller5 to index 0 and controller1 to index 4,
        // matching the reversed order of textViews above.
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        // 0:左  1:中  2:右
        for (int i = 0; i < hControlOriention.length; i++) {
            // All controllers start centred, so the timer sends no arm steps until one is pushed.
            hControlOriention[i] = 1;
        }
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    // Only records the direction. The posted message carries what 0, which
                    // MsgCallBack passes to its default branch; the repeated stepping comes from
                    // the timer reading hControlOriention on each tick.
                    int id = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();
                    switch (orientation) {
                        case 0:
                            Log.d("tellavan1", "left");
                            hControlOriention[id] = 0;
                            break;
                        case 1:
                            Log.d("tellavan1", "mid");
                            hControlOriention[id] = 1;
                            break;
                        case 2:
                            Log.d("tellavan1", "right");
                            hControlOriention[id] = 2;
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
        // Plus buttons are also bound in reverse, right_5 to index 0.
        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_5);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_4);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_1);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int id = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // A press only arms the repeat: timerCnt is reset and the timer starts
                        // counting towards a long press on plusId.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        // Release always applies one step, so a tap moves the joint 5 degrees and
                        // a held press ends with one step beyond its repeats. Returning false lets
                        // the button keep its own touch handling.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_5);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_4);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_1);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int id = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // Mirrors the plus buttons: a press arms the repeat for minusId and a
                        // release applies one step down.
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(id);
                            }
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }

        // Device address from the launching intent, used to build the stream, snapshot and socket
        // URLs.
        _deviceIp = this.getIntent().getStringExtra("deviceip");

        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Left turn sends an angular yaw of convertSpeed·6 while keeping the last
                        // linear x and y. At speed 80 that is 0.3611·6 = 2.1666, sent as 2.17.
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 6));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release zeroes only the yaw, so any joystick translation still held in
                        // xPrev and yPrev continues.
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Negates the converted speed, so at 80 this gives -0.3611 × 6 = -2.1666
                        // → -2.17, the same rate as the left turn.
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(-convertSpeed(speedValue) * 6));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                }
                return false;
            }
        });

        sp = this.getSharedPreferences("jetauto_pro", Context.MODE_PRIVATE);
        // The stored speed defaults to 80 and survives restarts; the seek bar listener writes it
        // back on every change.
        speedValue = sp.getInt("jetauto_pro_speed", 80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // Progress is speed minus 10, the inverse of the listener below, so a speed of 80 shows as
        // progress 70.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                //速度值 = 进度 + 10
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit writes synchronously on the main thread for each progress step.
                sp.edit().putInt("jetauto_pro_speed", speedValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means tilt control, so controlMode, which is true for joystick control,
                // is the inverse.
                controlMode = !isChecked;
                if (isChecked) {
                    // Without a gyroscope the switch is turned back off through MSG_SWITCH_CLOSE.
                    // Posting the message means setChecked runs after this callback returns; it
                    // then re-enters the listener with false, which stops the car.
                    if (!existGyroscope(JetAutoProControlActivity.this.getBaseContext())) {
                        Toast.makeText(JetAutoProControlActivity.this.getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // Leaving tilt mode centres the joystick view and clears curOriention, so the
                    // next tilt session sends afresh, then sends an all-zero command.
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0.0, 0.0, 0.0, 0.0);
                }
            }
        });

        // The gesture detector is fed only by the small video view's touch listener.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);  // 双击手势回调监听器
        setVideoViewTouch();
        // Started last because the timer task reads titleLayout and the controller arrays assigned
        // above.
        SetTimerTaskShowHide();  // Timer 定时显示和隐藏按键等
    }

    /**
     * Reports whether the device has a default gyroscope; the mode switch uses it to decide
     * whether tilt mode may stay on.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {//说明支持陀螺仪
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wires the two touch paths of the small video area: the surrounding layout and the WebView
     * itself.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                // Any touch on the layout shows the title and restarts its 25 s countdown;
                // returning true consumes the whole gesture.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoProControlActivity.this) { cntTitle = 0; }

                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the gesture detector first, and because the listener returns
                // true, the WebView's own scrolling never receives it.
                mGestureDetector.onTouchEvent(event);
                // A touch on the video also slides the arm panel out if it is showing.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation aniDialogOut = AnimationUtils.loadAnimation(JetAutoProControlActivity.this.getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(aniDialogOut);
                }
                return true;
            }
        });

    }

    // 手势控制动作回调监听器
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override  //用户按下屏幕就会触发；
        public boolean onDown(MotionEvent e) {
            // Shows the title on each press; the lock matches the one the timer thread holds while
            // updating cntTitle.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoProControlActivity.this) { cntTitle = 0; }
            return false;
        }

        /*如果是按下的时间超过瞬间，而且在按下的时候没有松开或者是拖动的，那么onShowPress就会执行*/
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoProControlActivity.this) { cntTitle = 0; }
            return false;
        }

        /*用户按下触摸屏、快速移动后松开即触发这个事件*/
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // A swipe counts when it travels more than 70 px horizontally at more than 500 px/s.
            // For example, moving from x=100 to x=250 at 800 px/s raises joint1 by 5 degrees.
            // Vertical velocity is not checked.
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if (e2.getX() > e1.getX()) {
                    //手势向右
                    servos1Plus();
                } else if (e2.getX() < e1.getX()) {
                    //手势向左
                    servos1Minus();
                }
                // Vibrates only when msgNeedSend was false, and then sets it to true.
                if (!msgNeedSend) {
                    msgNeedSend = true;  //手指离开屏幕的时候才开始发消息
                    playVibrator();
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());
        }

        /*用户按下触摸屏，并拖动，已触发这个事件*/
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }
    };

    // 双击手势控制动作回调监听器
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            //单击事件
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // 双击时轴1回到0度
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            // Sends joint1 (index 0) straight to 0 degrees with duration 1000, then updates the
            // stored value and its label to match.
            sendArmJoint(0, 0, 1000);
            sliderValues[0] = 0;
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            //双击事件发生的时候一系列的触屏时间
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }
    };

    //震动提醒
    private Vibrator mVibrator;

    /**
     * A 30 ms buzz that signals a joint is already at its limit.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Synchronized on the activity, the same monitor that guards cntTitle. The first call claims
     * touchViewId for R.id.hand_shake, and each later call forwards the direction.
     */
    @Override
    public synchronized void onDirection(int Orientation) {
        if (touchViewId == R.id.hand_shake) {
            sendOrientionCmd(Orientation);
        } else if (touchViewId > 0) {

        } else {
            touchViewId = R.id.hand_shake;
            sendOrientionCmd(Orientation);
        }
    }

    /**
     * Turns a joystick direction in degrees into a base command and does nothing in tilt mode.
     * Directions within 15 degrees of an axis snap to it, so 80 becomes 90 while 70 stays 70.
     */
    private void sendOrientionCmd(int orientation) {
        if (!controlMode) return;
        // 摇杆无方向时停止
        if (orientation == -2 ||
                orientation == -1) {
            Log.e("tellavan2", "停止");
            // -1 and -2 mean no direction: linear motion stops, but zPrev is resent, so a turn
            // button held at the same time keeps turning.
            sendCarCmd(0.0, 0.0, 0.0, zPrev);
        } else {
            //角度处理
            if (orientation > 345 || orientation < 15) {
                //0
                orientation = 0;
            } else if (orientation > 75 && orientation < 105) {
                //90
                orientation = 90;
            } else if (orientation > 165 && orientation < 195) {
                //180
                orientation = 180;
            } else if (orientation > 255 && orientation < 285) {
                //270
                orientation = 270;
            }
            Log.e("tellavan2", "修复后的direction:" + String.valueOf(orientation));
            Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(orientation)));
            Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(orientation)));
            // getYawValue's result goes into linear y, not the angular slot; the angular value
            // keeps zPrev.
            sendCarCmd(getAheadValue(orientation), getYawValue(orientation), 0.0, zPrev);
        }
    }

    /**
     * Converts degrees to radians using 57.3 degrees per radian; 90 gives 1.5707, close enough
     * that cos(90) still rounds to 0.00 later.
     */
    private double getRadians(int orientation) {
        return (double) orientation / 57.3;
    }

    /**
     * Taken together, the four branches give x = speed·sin(o) for any o in 0..360, so 90 gives
     * +speed, 270 gives -speed, and 0 or 180 give 0. At speed 80, o=135 gives 0.3611·0.707 =
     * 0.255, rounded to 0.26. An o outside 0..360 returns 0.
     */
    private double getAheadValue(int orientation) {
        double x = 0;
        double speed = convertSpeed(speedValue);
        //0-90前进左转  90-180后退左转  180-270后退右转  270-360前进右转
        if (orientation >= 0 && orientation <= 90) {
            x = speed * Math.sin(getRadians(orientation));
        } else if (orientation > 90 && orientation <= 180) {
            orientation = 180 - orientation;
            x = speed * Math.sin(getRadians(orientation));
        } else if (orientation > 180 && orientation <= 270) {
            orientation = 270 - orientation;
            x = -speed * Math.cos(getRadians(orientation));
        } else if (orientation > 270 && orientation <= 360) {
            orientation = 360 - orientation;
            x = -speed * Math.sin(getRadians(orientation));
        }
        BigDecimal b2d = new BigDecimal(x);
        double decimal = b2d.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return decimal;
    }

    /**
     * The branches reduce to y = -speed·cos(o): 0 gives -speed, 180 gives +speed, and 90 and 270
     * give 0. At speed 80, o=0 returns -0.36. An o outside 0..360 returns 0.
     */
    private double getYawValue(int orientation) {
        double yaw = 0;
        double speed = convertSpeed(speedValue);
        if (orientation >= 0 && orientation <= 90) {
            yaw = -speed * Math.cos(getRadians(orientation));
        } else if (orientation > 90 && orientation <= 180) {
            orientation = 180 - orientation;
            yaw = speed * Math.cos(getRadians(orientation));
        } else if (orientation > 180 && orientation <= 270) {
            orientation = 270 - orientation;
            yaw = speed * Math.sin(getRadians(orientation));
        } else if (orientation > 270 && orientation <= 360) {
            orientation = 360 - orientation;
            yaw = -speed * Math.cos(getRadians(orientation));
        }
        BigDecimal b2d = new BigDecimal(yaw);
        double decimal = b2d.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return decimal;
    }

    /**
     * Stores x, y and yaw as the new previous values before sending, even when the socket is
     * closed, then publishes linear x, y, z and angular z. It is called from the main thread and
     * from the connect thread in onResume.
     */
    public void sendCarCmd(double x, double y, double z, double yaw) {
        xPrev = x;
        yPrev = y;
        zPrev = yaw;
        JSONObject jsonMsg = null;
        try {
            jsonMsg = new JSONObject();
            jsonMsg.put("op", "publish");
            jsonMsg.put("topic", "/jetauto_controller/cmd_vel");
            JSONObject msg = new JSONObject();
            JSONObject twist1 = new JSONObject();
            JSONObject twist2 = new JSONObject();
            twist1.put("x", x); // linear
            twist1.put("y", y);
            twist1.put("z", z);
            // Angular x and y are always 0, so only yaw turns the base.
            twist2.put("x", 0.0); // angular
            twist2.put("y", 0.0);
            twist2.put("z", yaw);
            msg.put("linear", twist1);
            msg.put("angular", twist2);
            jsonMsg.put("msg", msg);
            Log.i("tellavan3", jsonMsg.toString());
            // Sends only on an open socket: a closed or missing one drops the command, and the
            // empty catch swallows JSON errors.
            if (client != null && client.isOpen()) {
                client.send(jsonMsg.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Steps one joint down by 5 degrees within its range: index 4 uses the claw limits, index 1
     * uses ±90 and the rest use ±120. A claw at -45 becomes max(-50, -48) = -48 and is sent; at
     * -48 nothing is sent and the phone vibrates. The label refreshes either way.
     */
    private void servosMinus(int id) {
        int maxVal = 120, minVal = -120;
        if (id == 4) {
            maxVal = SERVO_CLAW_MAX;
            minVal = SERVO_CLAW_MIN;
        } else if (id == 0 || id == 2 || id == 3) {
            minVal = -120;
            maxVal = 120;
        } else if (id == 1) {
            minVal = -90;
            maxVal = 90;
        }
        if (sliderValues[id] > minVal) {
            sliderValues[id] = Math.max(sliderValues[id] - step, minVal);  //调整电机角度
            sendArmJoint(id, sliderValues[id], 100);
        } else {
            sliderValues[id] = minVal;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Upward mirror of servosMinus: index 1 at 88 becomes min(93, 90) = 90, and at 90 the phone
     * only vibrates.
     */
    private void servosPlus(int id) {
        int maxVal = 120, minVal = -120;
        if (id == 4) {
            maxVal = SERVO_CLAW_MAX;
            minVal = SERVO_CLAW_MIN;
        } else if (id == 0 || id == 2 || id == 3) {
            minVal = -120;
            maxVal = 120;
        } else if (id == 1) {
            minVal = -90;
            maxVal = 90;
        }
        if (sliderValues[id] < maxVal) {
            sliderValues[id] = Math.min(sliderValues[id] + step, maxVal);
            sendArmJoint(id, sliderValues[id], 100);
        } else {
            sliderValues[id] = maxVal;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Swipes and double taps step joint1 in sliderValues[0], so they continue from where the
     * slider left the joint.
     */
    private void servos1Minus() {
        //轴1 -120~120
        if (sliderValues[0] > JOINT1_MIN) {
            // Not clamped here, so it lands exactly on -120 only when starting from a multiple of
            // 5, as after resetAllServo and the 5-degree steps. Swipes use duration 20, against
            // 100 for the buttons.
            sliderValues[0] -= step;
            sendArmJoint(0, sliderValues[0], 20);
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }

    /**
     * Upward twin of servos1Minus, used for swipes to the right.
     */
    private void servos1Plus() {
        if (sliderValues[0] < JOINT1_MAX) {
            sliderValues[0] += step;
            sendArmJoint(0, sliderValues[0], 20);
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }

    /**
     * Reconnects on every resume: reloads both video views, builds a new socket client, connects
     * it on a background thread and then registers the orientation sensor.
     */
    @Override
    protected void onResume() {

        // 连接视频流
        url = "http://";
        url += _deviceIp;
        // The stream topic follows cameraDeep, so a camera chosen before pausing is kept.
        if (cameraDeep) {
            url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        } else {
            url += ":8080/stream?topic=/usb_cam/image_raw&type=ros_compressed";
        }
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(Color.TRANSPARENT);

        // Port 9090 carries every command; incoming messages are only logged.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Captured so the thread can tell whether a later onResume replaced client while this one
        // was connecting.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits on this thread, not the main one; if client changed in
                    // the meantime, this connection is closed and the thread ends.
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After connecting, the base is stopped, and 200 ms later the arm is sent to
                    // its home pose. resetAllServo runs on the UI thread because it updates the
                    // labels.
                    sleep(500); //延迟0.5s，等待连接建立
                    sendCarCmd(0, 0, 0, 0);
                    sleep(200); //延迟0.2s，等待命令运行完
                    runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();

        super.onResume();

        // 注册方向传感器监听器
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        // 取消方向传感器监听
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Sensor listening and the socket both stop on pause; onResume restores both with a new
        // client.
        mSensorManager.unregisterListener(this);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new messages are posted while the views are torn
        // down; messages already queued are removed below.
        timerShow.cancel();
        // Loading empty content stops the stream before the view is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Maps the speed setting to a rate: value·0.4444 + 0.55, rounded to two decimals, then divided
     * by 100. For 80, 36.1055 → 36.11 → 0.3611; for 10, 4.9944 → 4.99 → 0.0499. The division is
     * not rounded again, so up to four decimals remain.
     */
    private double convertSpeed(int value) {
        // 速度值按比例换算为底盘速度
        return keep2DoubleValue((double) value * 0.4444444444444444 + 0.55) / 100.0;
    }

    /**
     * Home pose in degrees by index (joint1 to joint4, then the claw). Each joint gets duration
     * 1000, and its stored value and label are overwritten; it must run on the main thread because
     * it sets TextViews.
     */
    private void resetAllServo() {
        int[] servoDegree = new int[]{0, -40, 110, 70, 0};
        for (int i = 0; i < servoDegree.length; i++) {
            sendArmJoint(i, servoDegree[i], 1000);
            sliderValues[i] = servoDegree[i];
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
    }

    // 照相
    private void getBitmap() {

        // 创建线程
        Thread t = new Thread() {
            public void run() {
                try {
                    // Runs on a worker thread: fetches one snapshot over HTTP and saves it as a
                    // JPEG under SearchDeviceActivity.photofile_path.
                    String uri = "http://" + _deviceIp;
                    uri += ":8080/snapshot?topic=/astra_cam/rgb/image_raw";
                    URL url = new URL(uri);
                    InputStream inputstream = url.openStream();

                    Log.d("niubility", "inputstream  : = " + (inputstream == null));

                    if (inputstream != null) {
                        bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        //拿到时间对象
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());

                        String str = formatter.format(curDate);
                        int max_num = 1;
                        // The next number is one above the largest number found between the first
                        // "_" and the first double space of each file name, so with "IMG _07
                        // 10-20-30.jpg" present, max_num becomes 8. A name without these markers,
                        // or a missing folder, throws, and the outer catch ends the capture
                        // without saving.
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        for (File f : files) {
                            int indexA = f.getName().indexOf("_");
                            int indexB = f.getName().indexOf("  ");
                            String number = f.getName().substring(indexA + 1, indexB);
                            if (Integer.parseInt(number) >= max_num) {
                                max_num = Integer.parseInt(number) + 1;   //文件名数字加一
                            }
                        }

                        // 保存照片文件
                        if (max_num < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + max_num + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + max_num + "  " + str + ".jpg");
                        }
                        if (photofile != null) {
                            // Writes the JPEG at quality 100; flush and close are tried
                            // separately, so a failed flush still closes the file.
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
        };
        t.start();

    }

    /**
     * 控制机械臂各关节
     */
    private void controlArm() {
        int maxVal = 120;
        int minVal = -120;
        // Runs once per 100 ms tick while a controller is held, so a held joint moves 5 degrees
        // per tick, 50 degrees a second. Ranges are set by index on each pass, as in servosPlus;
        // index 1 held right at 85 goes to 90, and the next tick only vibrates.
        for (int i = 0; i < hControlOriention.length; i++) {
            if (i == 4) {
                maxVal = SERVO_CLAW_MAX;
                minVal = SERVO_CLAW_MIN;
            } else if (i == 1) {
                minVal = -90;
                maxVal = 90;
            } else if (i == 0 || i == 2 || i == 3) {
                minVal = -120;
                maxVal = 120;
            }
            if (hControlOriention[i] == 2) {
                if (sliderValues[i] < maxVal) {
                    sliderValues[i] = Math.min(sliderValues[i] + step, maxVal);
                    sendArmJoint(i, sliderValues[i], 100);
                } else {
                    sliderValues[i] = maxVal;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {
                if (sliderValues[i] > minVal) {
                    sliderValues[i] = Math.max(sliderValues[i] - step, minVal);
                    sendArmJoint(i, sliderValues[i], 100);
                } else {
                    sliderValues[i] = minVal;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * Publishes one joint target: indexes 0 to 3 go to the /joint1 to /joint4 command topics and
     * index 4 to the claw topic. Degrees become radians rounded to two decimals, so 110 → 1.9197 →
     * 1.92 and -40 → -0.70; time passes through unchanged as duration.
     */
    private void sendArmJoint(int id, int degree, int time) {
        try {
            //机械爪的topic不同
            String topic = "/joint" + (id + 1) + "_controller/command_duration";
            if (id == 4) {
                topic = "/r_joint_controller/command_duration";
            }

            JSONObject actionMsg = new JSONObject();
            actionMsg.put("op", "publish"); //固定
            actionMsg.put("topic", topic);

            JSONObject modelMsg = new JSONObject();
            modelMsg.put("data", keep2DoubleValue(getRadians(degree)));
            modelMsg.put("duration", time);
            actionMsg.put("msg", modelMsg);
            Log.i("tellavan3", actionMsg.toString());
            if (client != null && client.isOpen()) {
                client.send(actionMsg.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Absolute difference of two coordinates.
     */
    private float absSeft(float x, float y) {
        if (x > y) {
            return x - y;
        } else {
            return y - x;
        }
    }

    /**
     * 保留两位小数
     *
     * @param value 要处理的数字
     * @return 转换后的数字
     */
    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, so half-up rounding acts on that
        // value: 0.125 gives 0.13, but 2.675, stored just below, gives 2.67.
        BigDecimal b2d = new BigDecimal(value);
        double decimal = b2d.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return decimal;
    }

    /**
     * Runs on the main thread, where every view change the timer asks for is made.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Heartbeat is only counted here; it wraps to 0 after 6.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_SWITCH_CLOSE:
                    // Unchecking re-runs the switch listener with false, which returns to joystick
                    // mode and stops the car; this case then falls into default.
                    switchButton.setChecked(false);
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Schedules one task every 100 ms from time 0 on timerShow's thread. The task posts what-codes
     * to mHandler and changes no views itself.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            public void run() {
                synchronized (JetAutoProControlActivity.this) {
                // Under the activity lock: a title visible for more than 250 ticks (about 25 s)
                // posts a hide, and a hidden title keeps the count at 0.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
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
                Message messageTask = new Message();
                messageTask.what = MSG_SEND_TASK;
                mHandler.sendMessage(messageTask);

                // Five ticks make one MSG_HALF_SECOND.
                timerCnt += 1;
                if (timerCnt >= 5) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                // If any controller is held left or right, one stepping message is posted this
                // tick, and controlArm then steps every held joint.
                boolean isActive = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 ||
                            hControlOriention[i] == 2) {
                        isActive = true;
                    }
                }
                if (isActive) {
                    Message msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }

                // Long-press detection: the counter must exceed 4, which takes five consecutive
                // pressed ticks, and a release or an already-long press resets it. For a press at
                // t=0, the first repeat is posted on the fifth tick, about 500 ms later.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 4) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }

                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 4) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                // Once the press is long, each tick posts one step for the joint captured on press
                // (plusId or minusId), which is 10 steps a second.
                if (isPlusLongClick && plusPress) {
                    Message message = new Message();
                    message.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(message);
                }
                if (isMinusLongClick && minusPress) {
                    Message message = new Message();
                    message.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(message);
                }

            }
        }, 0, 100); // 100毫秒一次
    }

    @Override
    public void onClick(View view) {
        // Each case acts directly on the main thread, keyed by the clicked view's layout id.
        switch (view.getId()) {
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation aniDialogOut = AnimationUtils.loadAnimation(JetAutoProControlActivity.this.getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(aniDialogOut);
                } else {
                    Animation aniDialogIn = AnimationUtils.loadAnimation(JetAutoProControlActivity.this.getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(aniDialogIn);
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Sends the home pose at once; if the socket is not yet open, the labels change but
            // nothing moves.
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.video_take_photo:
                // Saves what the small video view shows, and the toast reports either the folder
                // or the failure.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.camera_switch:
                // Only the small view reloads with the new topic; the full-screen view keeps the
                // topic onResume loaded, and the next onResume uses the toggled value.
                cameraDeep = !cameraDeep;
                url = "http://";
                url += _deviceIp;
                if (cameraDeep) {
                    //深度相机
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                } else {
                    //rgb相机
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url += ":8080/stream?topic=/usb_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // Full screen hides the small layout and the title; the back button restores both.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Tilt input is ignored in joystick mode, although the sensor stays registered.
        if (controlMode) {
            return;
        }
        float[] values = sensorEvent.values;
        int sensorType = sensorEvent.sensor.getType();
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            // 倾角处于中立区间时停止
            if (values[2] > -15 && values[2] < 30 && values[1] < 15 && values[1] > -15) {
                // Neutral means roll strictly between -15 and 30 and pitch strictly between -15
                // and 15. Entering that zone stops the car once, when coming from another
                // direction.
                if (curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0.0, 0.0, 0.0, 0.0);
                }
                return;
            }

            // Each axis measures how far it has passed its nearer limit, or 0 if it is within
            // limits. Roll -40 with pitch 5 gives falgXZ = |-40 + 15| = 25 and falgYZ = 0.
            double falgXZ = 0;
            if (values[2] > 30) {
                falgXZ = Math.abs(values[2] - BACKWARD_ANGLE);
            } else if (values[2] < FORWARD_ANGLE) {
                falgXZ = Math.abs(values[2] - FORWARD_ANGLE);
            }

            double falgYZ = 0;
            if (values[1] < RIGHT_ANGLE) {
                falgYZ = Math.abs(values[1] - RIGHT_ANGLE);
            } else if (values[1] > LEFT_ANGLE) {
                falgYZ = Math.abs(values[1] - LEFT_ANGLE);
            }

            // 取偏离阈值更大的轴决定方向
            if (falgXZ > falgYZ) {
                // The larger deviation wins, and ties go to the pitch branch. The equality test
                // picks the side: in the example, 25 equals |roll - FORWARD_ANGLE|, so direction 0
                // is set with x = speed and y = 0. Roll 45 gives 15, not |45 + 15| = 60, so the
                // reverse case applies.
                if (falgXZ == Math.abs(values[2] - FORWARD_ANGLE)) {
                    // Commands use the speed at the moment the direction changes, so moving the
                    // seek bar during a steady tilt has no effect until the next change.
                    if (curOriention != 0) {
                        handShake.setOriention(0);
                        curOriention = 0;
                        sendCarCmd(getAheadValue(90), getYawValue(90), 0.0, 0.0);
                    }
                } else {
                    if (curOriention != 2) {
                        handShake.setOriention(2);
                        curOriention = 2;
                        sendCarCmd(getAheadValue(270), getYawValue(270), 0.0, 0.0);
                    }
                }
            } else {
                // Pitch 25 gives 10 = |25 - 15|, which sets direction 3 and the 180-degree command
                // (x 0, y +speed); otherwise direction 1 gets the 0-degree command. On a boundary
                // reading such as roll exactly 30 with pitch 0, both deviations are 0 and this
                // final else is taken.
                if (falgYZ == Math.abs(values[1] - LEFT_ANGLE)) {
                    if (curOriention != 3) {
                        handShake.setOriention(3);
                        curOriention = 3;
                        sendCarCmd(getAheadValue(180), getYawValue(180), 0.0, 0.0);
                    }
                } else {
                    if (curOriention != 1) {
                        handShake.setOriention(1);
                        curOriention = 1;
                        sendCarCmd(getAheadValue(0), getYawValue(0), 0.0, 0.0);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
