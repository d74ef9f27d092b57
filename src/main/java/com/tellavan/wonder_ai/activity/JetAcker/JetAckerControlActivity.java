/*
 * Drives a vehicle that has an arm from a phone screen over a WebSocket, while two WebViews show
 * the vehicle's camera stream. Touch widgets, a tilt mode that reads the orientation sensor, seek
 * bars and video gestures become rosbridge-style JSON publish messages. These are built by
 * sendCarCmd, sendCarLRCmd and sendArmJoint, and each of them sends only while the client is open.
 * A Timer thread ticks every 100 ms, counts presses and held controls, and posts messages to a
 * main-thread Handler; its MsgCallBack repeats servo steps, steering ramps and camera pans. Each
 * arm move is first previewed by rotating on-screen link views, and sliderValues keeps the
 * committed angles. onResume opens a new socket and stream, and onPause, onStop and onDestroy
 * release the sensor, socket, timer and views.
 */
package com.tellavan.wonder_ai.activity.JetAcker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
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
import android.widget.ImageView;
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
import com.tellavan.wonder_ai.view.AckerLFControlView;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.VerticalController;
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
 * Receives joystick input through onDirection, view clicks through onClick and orientation
 * readings through onSensorChanged; all three end in the same send methods.
 */
public class JetAckerControlActivity extends Activity implements HandShake.DirectionListener,View.OnClickListener,SensorEventListener {
    /**
     * Message codes for mHandler. The Timer thread posts most of them and MsgCallBack handles each
     * on the main thread, so servo and view work never runs on the timer thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_SEND_MOVE_COMMAND = 0x09;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 0x0a;
    public static final int MSG_SERVO_PLUS = 0x0b;
    public static final int MSG_SERVO_MINUS = 0x0c;
    public static final int MSG_SWITCH_CLOSE = 0x0d;
    public static final int MSG_CONTROL_CAMERA = 0x0e;
    public static final int MSG_CONTROL_LEFT = 0x0f;
    public static final int MSG_CONTROL_RIGHT = 0X10;
    /**
     * Fling thresholds for the small video: the finger must travel more than 70 px along x and
     * move faster than 500 px/s along x before the camera pans one step.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;
    /**
     * Tilt dead zone in degrees: roll (values[2]) between -15 and 30 together with pitch
     * (values[1]) between -15 and 15 counts as level and stops the car. The forward side is -15
     * and the backward side is 30, so the zone is not symmetric.
     */
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int FORWARD_ANGLE = -15;

    /**
     * Replaced on every onResume. The send methods check isOpen, so a command issued before the
     * connection opens is dropped, not queued.
     */
    JWebSocketClient client;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 100 ms ticks toward MSG_HALF_SECOND; a servo button's ACTION_DOWN sets it back to 0,
     * which restarts that count.
     */
    private int timerCnt = 0;
    /**
     * Ticks since the title bar was last shown or touched. It is read and written under the
     * activity's monitor because the Timer thread and the touch handlers both change it.
     */
    private int cntTitle = 0;
    private int Heartbeat = 0;
    /**
     * Owns the background thread for the periodic task started in SetTimerTaskShowHide; onDestroy
     * cancels it.
     */
    Timer timerShow = new Timer();
    private boolean msgNeedSend = true;
    private  RelativeLayout titleLayout;
    private Vibrator mVibrator;
    private WebView mVideoView;
    /**
     * Which control owns drive input: -1 until the first onDirection call claims it for the hand
     * shake id.
     */
    private int touchViewId = -1;
    private LinearLayout videoLayout;
    private ImageView joint2View;
    private ImageView joint3View;
    private ImageView joint4View;
    private ImageView joint4_2View;
    /**
     * Speed setting kept under jetrover_speed; convertSpeed turns it into a linear speed, e.g. 80
     * gives 0.3611.
     */
    private int speedValue = 80; // 默认速度
    private ImageView touchView;
    private WebView mFullScreenVideoView;
    private SeekBar seekbar;
    private TextView tv_size1;
    /**
     * Index order follows the layout's controllers 5, 4, 3, 2, 1, 6, and textViews and both servo
     * button arrays use the same order, so index i refers to sliderValues[i] in every one of them.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    /**
     * Per-joint slider state: 0 left, 1 middle, 2 right. Any 0 or 2 makes the timer call
     * controlArm on every tick, stepping that joint until the controller returns to the middle.
     */
    private int[] hControlOriention = new int[6];
    public static int screenWidth;
    public static int screenHight;
    /**
     * Committed angles in degrees for indexes 0..5, with index 4 starting at -48 inside its
     * -120..0 range. A value changes after sendArmJoint returns true, or is set to its bound when
     * a step is refused at a limit.
     */
    private int[] sliderValues = new int[]{0,0,0,0,-48,0};
    private String url; //网址
    private RelativeLayout fullScreenLayout;
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    private Handler mHandler;
    private boolean cameraDeep = true;
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Degrees per arm or camera step. Every limit and every start value except -48 is a multiple
     * of 5, so the unclamped branches for indexes 0..3 land exactly on their limits.
     */
    private int step = 5; // 角度调节步进
    /**
     * True for touch drive; false while the switch selects tilt drive. In tilt drive
     * sendOrientionCmd returns without sending and onSensorChanged acts.
     */
    private boolean controlMode = true;
    /**
     * Last tilt direction shown and sent, -2 for stopped. It is compared before sending, so a held
     * tilt publishes once rather than on every sensor event.
     */
    private int curOriention = -2;
    /**
     * Last hand shake direction; the speed seek bar resends it so that a new speed takes effect
     * while driving.
     */
    private int curDirection = -2;
    private GestureDetector mGestureDetector = null;
    private RelativeLayout joints3;
    private RelativeLayout joints2;
    private RelativeLayout joints1;
    /**
     * Degree limits per sliderValues index: index 0 uses JOINT1, 1 JOINT2, 2 JOINT3, 3 JOINT4, 4
     * SERVO_CLAW and 5 JOINT5.
     */
    private static final int JOINT1_MAX = 120;
    private static final int JOINT1_MIN = -120;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT4_MAX = 110;
    private static final int JOINT4_MIN = -115;
    private static final int JOINT5_MAX = 90;
    private static final int JOINT5_MIN = -90;
    private static final int JOINT6_MAX = 120;
    private static final int JOINT6_MIN = -120;
    /**
     * 00 is an octal literal whose value is 0, so index 4 spans -120..0.
     */
    private static final int SERVO_CLAW_MAX = 00;
    private static final int SERVO_CLAW_MIN = -120;
    /**
     * Pivot fractions applied in onWindowFocusChanged: x at half the width and y near the bottom.
     * For example, a 200 by 400 layout pivots at (100, 380), or at (100, 370) for the 0.925 joint.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_3_CENTER_WIDTH = 0.50f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.50f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;
    private SharedPreferences sp;
    /**
     * Last values passed to sendCarCmd. zPrev is written only for stand-still commands, and every
     * such call in this class passes 0, so the drive commands that pass zPrev send 0 as their
     * angular rate.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;
    private Matrix matrix  = new Matrix();
    /**
     * Screen bounds of the touch area, filled in onWindowFocusChanged; checkTouch tests each
     * link's bounds against it.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    private boolean reseting = false;
    /**
     * Shared by both camera pan buttons: it turns true after four ticks of holding either one, and
     * while it is true the timer posts MSG_CONTROL_CAMERA on each tick.
     */
    boolean isLongClick;
    private ImageButton cameraSwitch;
    private Button cameraLeft;
    private Button cameraRight;
    private LinearLayout controlArmLayout;
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    private SensorManager mSensorManager;
    private SwitchButton switchButton;
    private HandShake handShake;
    private VerticalController verticalController;
    private Button ibtn_left1;
    private Button ibtn_right1;
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;
    /**
     * Steering value published by sendCarLRCmd. The button ramp moves it by 0.02 per tick and
     * stops at 0.6 or -0.6, and releasing a turn button sets it back to 0.
     */
    private double turnAngle = 0;
    private TextView turnValueTv;
    private SeekBar turnSeek;
    /**
     * Set by the turn seek bar and the AckerLF view; while it is true, drive commands are followed
     * by sendCarLRCmd(turnAngle). The turn seek bar clears it when the drag ends.
     */
    private boolean turning = false;
    private AckerLFControlView ackerLFControlView;

    /**
     * Reports whether the device has a default gyroscope; when it has none, switching to tilt
     * drive is undone.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscopeSensor  = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscopeSensor == null) {
            return false;
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetacker_control);

        Log.e("VideoActivity", "onCreate");

        // Created on the main thread, so MsgCallBack runs there even though the Timer thread posts
        // most messages.
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高："  + screenHight);

        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        titleLayout = (RelativeLayout)findViewById(R.id.titleView) ;

        mVideoView = (WebView)findViewById(R.id.video);
        // Initial zoom in percent, taking the smaller of a height fit against 480 and a width fit
        // of 3/2560 of the screen. For a 2400 by 1080 screen that is min(225, 281.25), giving 225.
        double wHight = MainActivity.screenHigh * 100.0 / 480.0;
        double wWidth = MainActivity.screenWidth * 3 * 100.0 / 2560.0;
        double wfit = Math.min(wHight, wWidth);
        mVideoView.setInitialScale((int)wfit);

        joint2View = (ImageView)findViewById(R.id.joint_2);
        joint3View = (ImageView)findViewById(R.id.joint_3);
        joint4View = (ImageView)findViewById(R.id.joint_4);
        joint4_2View = (ImageView)findViewById(R.id.joint_4_2);
        touchView = (ImageView)findViewById(R.id.touch);
        joints3 = (RelativeLayout)findViewById(R.id.joints_3);
        joints2 = (RelativeLayout)findViewById(R.id.joints_2);
        joints1 = (RelativeLayout)findViewById(R.id.joints_1);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        RemoteControlView remoteControlView = (RemoteControlView)findViewById(R.id.rcv_remote);
        fullScreenLayout = (RelativeLayout)findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView)findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger of the fits against 480 and 640, so the stream
        // covers the screen. For 2400 by 1080 that is max(225, 375), giving 375.
        double wfFitsHight = MainActivity.screenHigh * 100.0 / 480.0;
        double wfFitWidth = MainActivity.screenWidth * 100.0 / 640.0;
        double wfFit = Math.max(wfFitsHight, wfFitWidth);
        mFullScreenVideoView.setInitialScale((int)wfFit);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        // 使用宽视口
        webSettings.setUseWideViewPort(true);
        // 以概览模式加载页面，使内容适应屏幕宽度
        webSettings.setLoadWithOverviewMode(true);

        // Consuming ACTION_MOVE keeps the full-screen page from being dragged, while down and up
        // events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Direction changes arrive in onDirection; the tilt code also calls setOriention on it to
        // show the current tilt.
        handShake = (HandShake) findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        controlArmLayout = (LinearLayout)findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton)findViewById(R.id.camera_switch);

        textViews[0] = (TextView)findViewById(R.id.slider5_value);
        textViews[1] = (TextView)findViewById(R.id.slider4_value);
        textViews[2] = (TextView)findViewById(R.id.slider3_value);
        textViews[3] = (TextView)findViewById(R.id.slider2_value);
        textViews[4] = (TextView)findViewById(R.id.slider1_value);
        textViews[5] = (TextView)findViewById(R.id.slider6_value);

        // Shows the starting values, so index 4 reads -48 before any move.
        for(int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController)findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController)findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController)findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController)findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController)findViewById(R.id.horizontal_controller1);
        hControllers[5] = (HorizontalController)findViewById(R.id.horizontal_controller6);

        for(int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        for(int i = 0; i < hControllers.length; i++) {
            // Each controller's tag must be a numeric string equal to its array index, or parseInt
            // throws. The callback only records the state; the timer turns a held left or right
            // into repeated steps.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int orientation) {
                    int id = Integer.parseInt((String) view.getTag());
                    Message msg = new Message();
                    switch (orientation){
                        case 0 :
                            Log.d("tellavan1", "left");
                            hControlOriention[id] = 0;
                            break;
                        case 1 :
                            Log.d("tellavan1", "mid");
                            hControlOriention[id] = 1;
                            break;
                        case 2 :
                            Log.d("tellavan1", "right");
                            hControlOriention[id] = 2;
                            break;
                        default:
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        servosPlusButton[0] = (ImageButton)findViewById(R.id.right_5);
        servosPlusButton[1] = (ImageButton)findViewById(R.id.right_4);
        servosPlusButton[2] = (ImageButton)findViewById(R.id.right_3);
        servosPlusButton[3] = (ImageButton)findViewById(R.id.right_2);
        servosPlusButton[4] = (ImageButton)findViewById(R.id.right_1);
        servosPlusButton[5] = (ImageButton)findViewById(R.id.right_6);

        for(int i = 0; i < servosPlusButton.length; i++) {
            // A tap makes ACTION_UP, with plusPress still true, do one servosPlus step. A hold
            // sets isPlusLongClick on the fifth tick (about 500 ms), after which the timer posts
            // MSG_SERVO_PLUS on each tick for plusId, and the release still adds one more step.
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int id =  Integer.parseInt((String) view.getTag());
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if(plusPress) {
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton)findViewById(R.id.left_5);
        servosMinusButton[1] = (ImageButton)findViewById(R.id.left_4);
        servosMinusButton[2] = (ImageButton)findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton)findViewById(R.id.left_2);
        servosMinusButton[4] = (ImageButton)findViewById(R.id.left_1);
        servosMinusButton[5] = (ImageButton)findViewById(R.id.left_6);

        for(int i = 0; i < servosMinusButton.length; i++) {
            // Mirror of the plus buttons: one servosMinus step on release, and a hold of about 500
            // ms starts MSG_SERVO_MINUS repeats for minusId.
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int id =  Integer.parseInt((String) view.getTag());
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if(minusPress){
                                servosMinus(id);
                            }
                            minusPress = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        // The address builds the stream, snapshot and socket URLs, and the id chooses the duration
        // unit in sendArmJoint.
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        ibtn_left1 = findViewById(R.id.ibtn_left1);
        // While the button is held, the timer posts MSG_CONTROL_LEFT on each tick, raising
        // turnAngle by 0.02 up to 0.6, which takes 30 ticks, about 3 s, from 0. Release or cancel
        // sets it to 0 and publishes 0 at once.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        turnAngle = 0.0;
                        sendCarLRCmd(turnAngle);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = findViewById(R.id.ibtn_right1);
        // Same as the left button through MSG_CONTROL_RIGHT, lowering turnAngle by 0.02 down to
        // -0.6.
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning = false;
                        turnAngle = 0.0;
                        sendCarLRCmd(turnAngle);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Speed persists in the jetrover preferences and defaults to 80 when nothing is stored.
        sp = getSharedPreferences("jetrover", MODE_PRIVATE);
        speedValue = sp.getInt("jetrover_speed", 80);

        seekbar = findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The seek bar runs 10 below the speed: a stored 80 sets progress 70, and progress i gives
        // speed i + 10.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValue = i + 10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit writes synchronously on every progress change. Only an active hand shake
                // direction is resent, not -2 or -1, so a stopped car stays stopped.
                sp.edit().putInt("jetrover_speed", speedValue).commit();
                if(curDirection == -2 || curDirection == -1) {

                } else {
                    sendOrientionCmd(curDirection);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        turnSeek = findViewById(R.id.seekbar_turn);
        turnValueTv= findViewById(R.id.turn_value);
        turnValueTv.setVisibility(View.GONE);
        turnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                turning = true;
                // Progress 60 is straight and the result is negated, so lower progress steers
                // positive. For example, progress 30 gives (30 - 60) / 100 = -0.3, negated to 0.3.
                // The label shows the unrounded value and the command gets the rounded one.
                turnAngle = (i - 60) / 100.0;
                turnAngle *= -1;
                turnValueTv.setText(String.valueOf(turnAngle));
                sendCarLRCmd(keep2DoubleValue(turnAngle));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setProgress(60) reports through onProgressChanged when the value changes, which
                // publishes a turn of 0.
                turning = false;
                seekBar.setProgress(60);
            }
        });

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // A checked switch selects tilt drive. Unchecking sets the tilt state back to -2
                // and sends a full stop, so no earlier tilt command keeps the car moving.
                controlMode = !isChecked;

                if(isChecked) {
                    // Without a gyroscope the switch is unchecked through MSG_SWITCH_CLOSE, posted
                    // so that it runs after this callback returns.
                    if(!existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(),R.string.no_support_gravity_control,Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0, false);
                }
            }
        });

        cameraLeft = (Button) findViewById(R.id.camera_left_btn);
        // A tap pans one step on release through servos1Minus. Holding for four ticks (about 400
        // ms) sets the shared isLongClick so the timer pans on each tick, and the release then
        // adds a last step.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if(cameraLeftMove) {
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        cameraRight = (Button) findViewById(R.id.camera_right_btn);
        // Mirror of the left camera button, using servos1Plus.
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if(cameraRightMove) {
                            servos1Plus();
                        }
                        cameraRightMove = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        ackerLFControlView = (AckerLFControlView) findViewById(R.id.acker_turn);
        // Maps progress to steering as progress × 1.2 / 100 - 0.6, rounded and then negated. For
        // example, 25 gives 0.3 - 0.6 = -0.3, sent as 0.3, and 50 gives 0. turning is left true,
        // so later drive commands are followed by this angle.
        ackerLFControlView.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
            @Override
            public void onAckerLFControlChange(View view, int progress) {
                turning = true;
                turnAngle = (progress * 1.2 / 100) - 0.6;
                turnAngle = keep2DoubleValue(turnAngle);
                turnAngle *= -1;
                turnValueTv.setText(String.valueOf(turnAngle));
                sendCarLRCmd(turnAngle);
            }
        });

        verticalController = (VerticalController) findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
            @Override
            public void onVerticalChange(int direction) {
                // Direction 0 maps to 270 (x -0.36 at speed 80) and 2 maps to 90 (x 0.36).
                // Direction 1 or any other value maps to 0, which at speed 80 gives x 0 and y
                // -0.36. This path does not check controlMode.
                int angle = 0;
                switch (direction) {
                    case 0:
                        Log.d("tellavan", "low");
                        angle = 270;
                        break;
                    case 1:
                        Log.d("tellavan", "mid");
                        angle = 0;
                        break;
                    case 2:
                        Log.d("tellavan", "high");
                        angle = 90;
                        break;
                    default:
                        angle = 0;
                        break;
                }
                sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev, false);
                if(turning) {
                    sendCarLRCmd(turnAngle);
                }
            }
        });

        // Gestures on the small video: a fling pans the camera, a double tap resets joint 0, and a
        // down or a single tap shows the title.
        mGestureDetector = new GestureDetector(this,mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        setVideoViewTouch();
        // Starts the periodic tick with no delay; it keeps running until onDestroy cancels
        // timerShow.
        SetTimerTaskShowHide();
    }

    /**
     * Rounds half up to two decimals, starting from the exact binary value of the double. For
     * example, 0.3611 gives 0.36, 36.1056 gives 36.11 and 0.125, which is exact in binary, gives
     * 0.13.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        value = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return value;
    }

    /**
     * A 30 ms buzz used as feedback at limits and on collisions; it is skipped when no vibrator
     * service was returned.
     */
    private void playVibrator() {
        if(mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    public void setVideoViewTouch(){

        // Any touch on the surrounding layout shows the title and restarts its hide countdown;
        // returning true consumes the whole gesture.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAckerControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        // Forwards every event to the gesture detector, then hides the arm panel with the
        // slide-out animation if it is open. Returning true keeps the WebView from handling
        // touches itself.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);

                if(controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                return true;
            }
        });
    }

    /**
     * The first call claims touchViewId for the hand shake, and any other positive owner would
     * block input. The method is synchronized on the activity, the same lock the timer uses for
     * cntTitle.
     */
    @Override
    public synchronized void onDirection(int orention) {
        if(touchViewId == R.id.hand_shake) {

        } else if(touchViewId > 0) {
            return;
        } else {
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(orention);
    }

    /**
     * Directions -2 and -1 stop with x and y at 0. Direction 0 drives at angle 90 and 2 at angle
     * 270, each followed by the steering value while turning is set. Directions 1 and 3 only set
     * the angle used in the logs and send nothing.
     */
    private void sendOrientionCmd(int direction) {
        if(!controlMode){
            return;
        }
        curDirection = direction;
        if(direction == -2 || direction == -1){
            // 停止
            Log.e("tellavan2", "停止");
            sendCarCmd(0, 0, 0, zPrev, false);
        } else {
            int angle = 0;
            switch (direction) {
                case 0:
                    angle = 90;
                    sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev, false);
                    if(turning) {
                        sendCarLRCmd(turnAngle);
                    }
                    break;
                case 2:
                    angle = 270;
                    sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev, false);
                    if(turning) {
                        sendCarLRCmd(turnAngle);
                    }
                    break;
                case 3:
                    angle = 180;
                    break;
                case 1:
                    angle = 0;
                    break;
                default:
                    break;
            }
            Log.e("tellavan2", "angle:" + String.valueOf(angle));
            Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(angle)));
            Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(angle)));
        }
    }

    /**
     * Forward component by quadrant of the angle in degrees: 90 gives +speed, 270 gives -speed,
     * and 0 and 180 give 0. At speed 80, 90 gives 0.3611 × sin(90 / 57.3), which rounds to 0.36.
     * Angles outside 0..360 return 0.
     */
    private double getAheadValue(int angle) {
        // x = v*sin(a)
        double speed = convertSpeed(speedValue);
        double  x = 0;
        if(angle >= 0 && angle <= 90) {
            x = speed * Math.sin(getRadians(angle));
        } else if(angle > 90 && angle <= 180) {
            x = speed * Math.sin(getRadians(180 - angle));
        } else if(angle > 180 && angle <= 270) {
            x = -speed * Math.cos(getRadians(270 - angle));
        } else if(angle > 270 && angle <= 360) {
            x =  -speed * Math.sin(getRadians(360 - angle));
        }
        return new BigDecimal(x).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Sideways component over the same quadrants: 0 gives -speed, 180 gives +speed, and 90 and 270
     * give about 0. At 90, 90 / 57.3 falls just short of a quarter turn and leaves about -0.00004,
     * which the two-decimal rounding turns into 0.
     */
    private double getYawValue(int angle) {
        // y = v*cos(a)
        double speed = convertSpeed(speedValue);
        double y = 0;
        if(angle >= 0 && angle <= 90) {
            y = -speed * Math.cos(getRadians(angle));
        } else if(angle > 90 && angle <= 180) {
            y = speed * Math.cos(getRadians(180 - angle));
        } else if(angle > 180 && angle <= 270) {
            y = speed * Math.sin(getRadians(270 - angle));
        } else if(angle > 270 && angle <= 360) {
            y = -speed * Math.cos(getRadians(360 - angle));
        }
        return new BigDecimal(y).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Publishes a Twist-shaped message on /tellavan_controller/cmd_vel: linear x, y and z come
     * from the arguments, angular x and y are 0, and angular z is angular. Forward at speed 80
     * gives linear x 0.36 and every other field 0.
     */
    public void sendCarCmd(double x, double y, double z, double angular, boolean isStandStill) {
        xPrev = x;
        yPrev = y;
        // Only stand-still commands update zPrev.
        if(isStandStill) {
            zPrev = angular;
        }
        try{
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic","/tellavan_controller/cmd_vel");
            JSONObject msg = new JSONObject();

            JSONObject linearValue = new JSONObject();
            JSONObject angularValue = new JSONObject();
            linearValue.put("x", x);
            linearValue.put("y", y);
            linearValue.put("z", z);
            angularValue.put("x",0.0);
            angularValue.put("y",0.0);
            angularValue.put("z",angular);
            msg.put("linear",linearValue);
            msg.put("angular",angularValue);
            obj.put("msg",msg);
            Log.i("tellavan3",obj.toString());
            // A missing or closed client drops the command, and any JSON or send exception is
            // swallowed, so callers cannot tell whether it went out.
            if(client != null && client.isOpen()){
                client.send(obj.toString());
            }

        }catch (Exception e){
        }
    }

    /**
     * Publishes the steering value alone as data on /w_joint_controller/command_duration, with no
     * duration field; like sendCarCmd it sends nothing while the socket is closed.
     */
    public void sendCarLRCmd(double angular) {
        try{
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic","/w_joint_controller/command_duration");
            JSONObject msg = new JSONObject();
            msg.put("data",angular);
            obj.put("msg",msg);
            Log.i("tellavan3",obj.toString());
            if(client != null && client.isOpen()){
                client.send(obj.toString());
            }
        }catch (Exception e){
        }
    }

    /**
     * For indexes 0..3 minus lowers the angle. For indexes 4 and 5 it raises it instead, clamped
     * to max: index 4 from -48 goes -43, -38, ..., -3, then min(0, 2) = 0. At a limit the value is
     * set to the bound and the phone vibrates. The label updates either way, including after a
     * refused step.
     */
    private void servosMinus(int id) {
        int max = 0, min = 0;
        switch (id) {
            case 0:
                max = JOINT1_MAX;
                min = JOINT1_MIN;
                break;
            case 1:
                max = JOINT2_MAX;
                min = JOINT2_MIN;
                break;
            case 2:
                max = JOINT3_MAX;
                min = JOINT3_MIN;
                break;
            case 3:
                max = JOINT4_MAX;
                min = JOINT4_MIN;
                break;
            case 4:
                max = SERVO_CLAW_MAX;
                min = SERVO_CLAW_MIN;
                break;
            case 5:
                max = JOINT5_MAX;
                min = JOINT5_MIN;
                break;
            default:
                max = 120;
                min = -120;
                break;
        }
        if(id < 4){
            if(sliderValues[id] > min) {
                if(sendArmJoint(id, sliderValues[id] - step, 100)) {
                    sliderValues[id] -= step;
                }
            } else {
                sliderValues[id] = min;
                playVibrator();
            }
        } else {
            if(sliderValues[id] < max) {
                int target = Math.min(max, sliderValues[id] + step);
                if(sendArmJoint(id, target, 100)) {
                    sliderValues[id] = target;
                }
            } else {
                sliderValues[id] = max;
                playVibrator();
            }
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Mirror of servosMinus: indexes 0..3 rise toward max, and indexes 4 and 5 fall toward min
     * with a clamp. For example, index 4 from -48 goes -53, ..., -118, then max(-120, -123) =
     * -120.
     */
    private void servosPlus(int id) {
        int max = 0, min = 0;
        switch (id) {
            case 0:
                max = JOINT1_MAX;
                min = JOINT1_MIN;
                break;
            case 1:
                max = JOINT2_MAX;
                min = JOINT2_MIN;
                break;
            case 2:
                max = JOINT3_MAX;
                min = JOINT3_MIN;
                break;
            case 3:
                max = JOINT4_MAX;
                min = JOINT4_MIN;
                break;
            case 4:
                max = SERVO_CLAW_MAX;
                min = SERVO_CLAW_MIN;
                break;
            case 5:
                max = JOINT5_MAX;
                min = JOINT5_MIN;
                break;
            default:
                max = 120;
                min = -120;
                break;
        }
        if(id < 4) {
            if(sliderValues[id] < max) {
                if(sendArmJoint(id, sliderValues[id] + step, 100)) {
                    sliderValues[id] += step;
                }
            } else {
                sliderValues[id] = max;
                playVibrator();
            }
        } else {
            if(sliderValues[id] > min) {
                int target = Math.max(min, sliderValues[id] - step);
                if(sendArmJoint(id, target, 100)) {
                    sliderValues[id] = target;
                }
            } else {
                sliderValues[id] = min;
                playVibrator();
            }
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Camera pan on joint index 0 with a 20 ms move, limited to ±120 in steps of 5. It steps
     * sliderValues[0], as the slider and the pan publish to the same joint1 topic.
     */
    private void servos1Minus() {
        if(sliderValues[0] > -120) {
            int angle = sliderValues[0] - step;
            if(sendArmJoint(0, angle, 20)) {
                sliderValues[0] = angle;
            }
            // The label refreshes even when the move was refused, and then still shows the
            // unchanged angle.
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }

    /**
     * Pans joint index 0 up by step with a 20 ms move and stops at 120, where it only vibrates. It
     * shares sliderValues[0] with that joint's slider buttons, so each control continues from the
     * angle the other one left.
     */
    private void servos1Plus() {
        if(sliderValues[0] < 120) {
            int angle = sliderValues[0] + step;
            if(sendArmJoint(0, angle, 20)) {
                sliderValues[0] = angle;
            }
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }

    /**
     * Rebuilds the stream URL from cameraDeep, so the camera choice holds across pause and resume,
     * and opens a fresh socket each time.
     */
    @Override
    protected void onResume() {
        url = "http://";   //网址
        url += _deviceIp;
        // cameraDeep true streams /depth_cam/rgb/image_raw and false streams /depth_cam/image_raw,
        // both as ros_compressed from port 8080.
        url += cameraDeep ? ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed" : ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);  //视频播放
        mVideoView.setBackgroundColor(0);

        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);

        String uri = "ws://" + _deviceIp + ":9090";
        URI uri_s = URI.create(uri);
        // Socket on port 9090 that carries every publish message; incoming messages are only
        // logged.
        client = new JWebSocketClient(uri_s) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread captures this client so that, once connectBlocking returns, it can tell
        // whether a later onResume has replaced client. A replaced client is closed and skips the
        // start-up commands.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After connecting, the thread waits 500 ms, sends a full stop, waits 200 ms
                    // and resets joint 0. All of this runs on the background thread.
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0, false);
                    Thread.sleep(200);
                    resetAllServo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // The orientation sensor is registered at game rate on each resume and removed in onPause,
        // so tilt input arrives only while the activity is in front.
        super.onResume();
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        // onPause has already unregistered the listener; this repeats the call.
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Stops sensor input and passes the socket to WebSocketUtils.disconnectAllSocket; onResume
        // builds a new client, so the old one is not reused.
        mSensorManager.unregisterListener(this);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The timer is cancelled first so that it stops posting, then each WebView is blanked,
        // cleared and destroyed. Pending handler messages are then removed so that none reaches
        // the destroyed views or the nulled fields.
        timerShow.cancel();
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
     * Divides degrees by 57.3: 5 gives 0.0873, 90 gives 1.5707 and -48 gives -0.8377.
     */
    private double getRadians(int angle) {
        return angle / 57.3;
    }

    /**
     * Linear map, rounded to two decimals, then divided by 100. For 80: 80 × 0.4444 + 0.55 =
     * 36.1056, which rounds to 36.11 and gives 0.3611. For 10: 4.9944, which rounds to 4.99 and
     * gives 0.0499.
     */
    private double convertSpeed(int speedValue) {
        return keep2DoubleValue(speedValue * 0.4444444444444444 + 0.55) / 100;
    }

    /**
     * Only joint index 0 is sent, back to 0 over 1000 ms, and sliderValues[0] follows it. The
     * other joints are left unchanged.
     */
    private void resetAllServo() {
        if(sendArmJoint(0,0,1000)) {
            sliderValues[0] = 0;
        }
        // Posted through runOnUiThread because onResume calls this method from its background send
        // thread.
        runOnUiThread(() -> textViews[0].setText(String.valueOf(sliderValues[0])));
    }

    /**
     * Re-applies every committed angle to the preview, undoing a rotation that sendArmJoint tried
     * and rejected; only indexes 1..3 have a preview view.
     */
    private void backServo() {
        for(int i = 0; i < sliderValues.length; i++) {
            setJointAngle(i, sliderValues[i]);
        }
    }

    /**
     * Rotates the preview links by the negated angle around the pivots set in
     * onWindowFocusChanged: index 1 turns joints3, 2 turns joints2 and 3 turns joints1. Other
     * indexes change nothing.
     */
    private void setJointAngle(int id, int angle) {
        if(id == 1) {  //第二轴
            joints3.setRotation(-1 * angle);
        }  if(id == 2) {  //第三轴
            joints2.setRotation(-1 * angle);
        }  if(id == 3) {  //第四轴
            joints1.setRotation(-1 * angle);
        }
    }

    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Downloads one snapshot on a new thread, decodes it into bmp and writes it as a quality-100
     * JPEG into SearchDeviceActivity.photofile_path. Every failure ends in the empty catch, so
     * nothing is reported.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try{
                    InputStream inputstream = null;
                    String url = "http://";
                    url += _deviceIp;
                    if(cameraDeep) {
                        url += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    } else {
                        url += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    }
                    URL cameraUrl = new URL(url);
                    inputstream = cameraUrl.openStream();
                    Log.d("niubility", "inputstream  : = " + (inputstream == null));
                    if(inputstream != null) {
                        bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();

                        //时间
                        SimpleDateFormat sDateFormat    =   new SimpleDateFormat(  "HH-mm-ss");
                        String   date    =    sDateFormat.format(new Date());

                        //确定文件名
                        int photoname = 1;
                        // The new number is one above the highest number found. In a name such as
                        // IMG _07 followed by two spaces and the time, the text between the first
                        // underscore and the double space is 07, so the new file gets 8. A missing
                        // folder makes listFiles return null, and like any name without those
                        // markers this throws into the catch.
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        for (File file : files) {
                            int underscoreIndex = file.getName().indexOf("_");
                            int spaceIndex = file.getName().indexOf("  ");
                            String photonumber =  file.getName().substring(underscoreIndex+1, spaceIndex);
                            if (Integer.parseInt(photonumber) >= photoname) {
                                photoname = Integer.parseInt(photonumber) + 1;
                            }

                        }

                        // Numbers below 10 get a leading zero, so 8 is written as IMG _08.
                        if(photoname < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + photoname + "  " + date +".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + photoname + "  " + date +".jpg");
                        }

                        if (photofile != null) {
                            //将bitmap文件压缩写入photofile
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
                }catch (Exception e){
                }
            }
        }.start();
    }

    /**
     * Runs once per tick while any horizontal controller is held left or right. Left acts like
     * servosMinus and right like servosPlus, including the reversed and clamped direction for
     * indexes 4 and 5; middle does nothing. Several held joints all step in the same tick.
     */
    private void controlArm() {
        for(int i = 0; i < hControlOriention.length; i++) {
            int max = 0, min = 0;
            switch (i) {
                case 0:
                    max = JOINT1_MAX;
                    min = JOINT1_MIN;
                    break;
                case 1:
                    max = JOINT2_MAX;
                    min = JOINT2_MIN;
                    break;
                case 2:
                    max = JOINT3_MAX;
                    min = JOINT3_MIN;
                    break;
                case 3:
                    max = JOINT4_MAX;
                    min = JOINT4_MIN;
                    break;
                case 4:
                    max = SERVO_CLAW_MAX;
                    min = SERVO_CLAW_MIN;
                    break;
                case 5:
                    max = JOINT5_MAX;
                    min = JOINT5_MIN;
                    break;
                default:
                    max = 120;
                    min = -120;
                    break;
            }

            switch (hControlOriention[i]){
                case 0 ://left
                    if(i < 4) {
                        if(sliderValues[i] > min) {
                            if(sendArmJoint(i, sliderValues[i] - step, 100)) {
                                sliderValues[i] -= step;
                            }
                        } else {
                            sliderValues[i] = min;
                            playVibrator();
                        }
                    } else {
                        if(sliderValues[i] < max) {
                            int target = Math.min(max, sliderValues[i] + step);
                            if(sendArmJoint(i, target, 100)) {
                                sliderValues[i] = target;
                            }
                        } else {
                            sliderValues[i] = max;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
                case 1 ://mid
                    break;
                case 2 ://right
                    if(i < 4) {
                        if(sliderValues[i] < max) {
                            if(sendArmJoint(i, sliderValues[i] + step, 100)) {
                                sliderValues[i] += step;
                            }
                        } else {
                            sliderValues[i] = max;
                            playVibrator();
                        }
                    } else {
                        if(sliderValues[i] > min) {
                            int target = Math.max(min, sliderValues[i] - step);
                            if(sendArmJoint(i, target, 100)) {
                                sliderValues[i] = target;
                            }
                        } else {
                            sliderValues[i] = min;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tries one arm joint move. The preview link is rotated first because the overlap test
     * measures the rotated views. If any link then overlaps the touch area, the preview is put
     * back to the committed sliderValues and the phone vibrates. It then returns false so the
     * caller does not store the new angle. It returns true only when the command was sent; when
     * the socket is closed or building the message throws, the preview is put back and it
     * returns false.
     */
    private boolean sendArmJoint(int id, int angle, int duration) {

        try {
            setJointAngle(id, angle);
            if(checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }
            // Topic by index: 0..3 go to joint1..joint4, 4 goes to r_joint_controller and 5 goes
            // to joint5, each ending in command_duration.
            String seq = "";
            if(id == 4) {
                seq = "/r_joint_controller/command_duration";
            } else {
                if(id == 5) {
                    seq = "/joint" + id + "_controller/command_duration";
                } else {
                    seq = "/joint" + (id + 1) + "_controller/command_duration";
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", seq);
            JSONObject msg = new JSONObject();
            // The angle goes out in radians with two decimals: -48 gives -0.8377, sent as -0.84,
            // and 5 gives 0.09.
            double joint = keep2DoubleValue(getRadians(angle));

            msg.put("data", joint);
            // Device ids containing 1.0 take seconds, so 100 becomes 0.1; other ids take
            // milliseconds. A null _deviceId throws here and ends in the false return below.
            if(_deviceId.contains("1.0")) {
                msg.put("duration", duration / 1000.0);
            }else{
                msg.put("duration", duration);
            }
            obj.put("msg",msg);
            Log.i("tellavan3",obj.toString());
            if(client != null && client.isOpen()){
                client.send(obj.toString());
                return true;
            }
        }catch (Exception e){
        }
        backServo();
        return false;
    }

    /**
     * Showing the title on down as well as on single tap means any gesture on the video, including
     * a fling or a double tap, restarts the hide countdown.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAckerControlActivity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAckerControlActivity.this) { cntTitle = 0; }
            return false;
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
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // Both thresholds must pass, so a 100 px swipe at 400 px/s is ignored. The pan
            // direction comes from the end x compared with the start x.
            if(absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if(e2.getX() > e1.getX()) {
                    // 向右
                    servos1Plus();
                } else {
                    servos1Minus();
                }
                if(!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                }
            }
            return false;
        }
    };

    /**
     * Absolute difference of two floats, e.g. (30, 110) gives 80.
     */
    private float absSeft(float a, float b) {
        if(a > b) {
            return a - b;
        }
        return b - a;
    }

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            // A double tap on the small video returns joint index 0 to 0 over 1000 ms.
            resetAllServo();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Tilt input counts only while the switch has set controlMode to false.
        if (controlMode) return;
        float y_angle, z_angle;
        float[] its = event.values;
        // For this sensor type values[1] is pitch and values[2] is roll. Each direction is sent
        // once, guarded by curOriention.
        if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            z_angle = its[2];
            y_angle = its[1];
            // 手机基本水平时停止
            if((z_angle > FORWARD_ANGLE && z_angle < BACKWARD_ANGLE) && (y_angle < LEFT_ANGLE && y_angle > RIGHT_ANGLE)) {
                // A stop is sent only when the tilt enters the dead zone, and it also sets zPrev
                // to 0.
                if(curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0, true);
                }
                return;
            }
            // 超出阈值的倾斜量，取较大的一个方向
            double zDelta = 0;
            double yDelta = 0;
            // Roll 40 and pitch 5 give zDelta 10 and yDelta 0, so the roll branch runs; 10 differs
            // from |40 + 15|, so it picks direction 2, angle 270. Roll -25 gives zDelta 10 = |-25
            // + 15|, so it picks direction 0, angle 90.
            if(z_angle > BACKWARD_ANGLE) {
                zDelta = Math.abs(z_angle - BACKWARD_ANGLE);
            } else if (z_angle < FORWARD_ANGLE) {
                zDelta = Math.abs(z_angle - FORWARD_ANGLE);
            }
            if (y_angle < RIGHT_ANGLE) {
                yDelta = Math.abs(y_angle - RIGHT_ANGLE);
            } else if (y_angle > LEFT_ANGLE) {
                yDelta = Math.abs(y_angle - LEFT_ANGLE);
            }
            // A tie goes to the pitch branch. On a boundary, such as roll exactly 30 with pitch 0,
            // the dead-zone test fails but both deltas are 0, so direction 1 is chosen.
            if(zDelta > yDelta) {
                if(zDelta == Math.abs(z_angle - FORWARD_ANGLE)) {
                    if(curOriention != 0) {
                        handShake.setOriention(0);
                        curOriention = 0;
                        // Forward and backward tilt send isStandStill true with angular 0, which
                        // sets zPrev to 0.
                        sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0, true);
                    }
                } else {
                    if(curOriention != 2) {
                        handShake.setOriention(2);
                        curOriention = 2;
                        sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0, true);
                    }
                }
            } else {
                // y above 15 gives hand shake direction 3 and a positive rate, and y below -15
                // gives direction 1 and a negative rate. At speed 80 the rates are 6 × 0.3611 =
                // 2.17 and -2.17.
                // isStandStill is false, so zPrev keeps its old value.
                if(yDelta == Math.abs(y_angle - LEFT_ANGLE)) {
                    if(curOriention != 3) {
                        handShake.setOriention(3);
                        curOriention = 3;
                        sendCarCmd(0, 0, 0, keep2DoubleValue(6 * convertSpeed(speedValue)), false);
                    }
                } else {
                    if(curOriention != 1) {
                        handShake.setOriention(1);
                        curOriention = 1;
                        sendCarCmd(0, 0, 0, keep2DoubleValue(6 * -convertSpeed(speedValue)), false);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Reads the on-screen bounds of the four link views and reports whether any of them intersects
     * the touch area. The rects are cleared first so that each call starts from fresh bounds.
     * touchViewRect is filled by onWindowFocusChanged, so a check before that uses an empty
     * rectangle.
     */
    public boolean checkTouch() {
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();
        boolean isTouch = false;
        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        if(Rect.intersects(joint2Rect, touchViewRect)){
            isTouch = true;
            Log.i("tellavan5", "joint2Rect包含");
        }
        if(Rect.intersects(joint3Rect, touchViewRect)){
            isTouch = true;
            Log.i("tellavan5", "joint3Rect包含");
        }
        if(Rect.intersects(joint4Rect, touchViewRect)){
            isTouch = true;
            Log.i("tellavan5", "joint4Rect包含");
        }

        if(Rect.intersects(joint4_2Rect, touchViewRect)){
            isTouch = true;
            Log.i("tellavan5", "joint4_2Rect包含");
        }
        Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
        return isTouch;
    }

    @Override
    public void onBackPressed() {
        // Sends joint 0 home before leaving; when the socket is closed the reset is not sent.
        resetAllServo();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                resetAllServo();
                finish();
                break;

            case R.id.reset_btn:  //复位
                resetAllServo();
                break;

            case R.id.video_take_photo:
                String title = getString(R.string.video_take_photo_text);
                // On success the toast shows the save folder.
                if(DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(),title + SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.show_arm:
                // Toggles the arm panel with slide animations; a touch on the small video also
                // closes it.
                if(controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;

            // Full screen hides the small video and the title, and the full-screen back button
            // restores both.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;

            case R.id.camera_switch:  //切换摄像头
                // Switches between the RGB and depth topics, updates the icon and reloads both
                // WebViews; onResume later rebuilds the same URL from cameraDeep.
                cameraDeep= !cameraDeep;
                url = "http://";
                url += _deviceIp;
                if(cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);  //视频播放
                } else {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);  //视频播放
                }
                mFullScreenVideoView.loadUrl(url);
                break;

            case R.id.contact_button: //联系我们
                ContactDialog.createDialog(getFragmentManager());
                break;

            default:
                break;
        }
    }

    /**
     * Layout sizes are known once focus arrives, so the touch area bounds and the link pivots are
     * measured here. Each focus change measures them again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        //控制轴心点
        joints3.setPivotX(joints3.getMeasuredWidth()* JOINT_2_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight()* JOINT_2_CENTER_HEIGHT);
        joints2.setPivotX(joints2.getMeasuredWidth()* JOINT_3_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight()* JOINT_3_CENTER_HEIGHT);
        joints1.setPivotX(joints1.getMeasuredWidth()* JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight()* JOINT_4_CENTER_HEIGHT);
    }

    //定时任务
    private void SetTimerTaskShowHide(){

        // Runs on the Timer thread and only posts messages, leaving view and servo work to
        // MsgCallBack on the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                synchronized (JetAckerControlActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // 251 ticks, about 25 s, after the last show or touch, the title is hidden.
                    if(cntTitle > 250){
                        Message msg1 = new Message();
                        msg1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg1);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every fifth tick posts MSG_HALF_SECOND, which makes it every 500 ms unless a
                // servo button press has reset timerCnt.
                if(timerCnt >= 5) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
                boolean isTouch = false;
                // Any controller held left or right triggers one controlArm pass per tick.
                for(int i = 0; i < hControlOriention.length; i++) {
                    if(hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        isTouch = true;
                    }
                }
                if(isTouch) {
                    Message msg3 = new Message();
                    msg3.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg3);
                }
                // A servo button press becomes a long click on its fifth tick; from then on each
                // tick posts a repeat step until release clears plusPress or minusPress.
                if(plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if(plusLongClickCnt > 4) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }

                if(minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if(minusLongClickCnt > 4) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                if(isPlusLongClick && plusPress) {
                    Message msg4 = new Message();
                    msg4.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg4);
                }

                if(isMinusLongClick && minusPress) {
                    Message msg5 = new Message();
                    msg5.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg5);
                }

                // Each held steering button posts one ramp step per tick.
                if(leftTurnning) {
                    Message msg6 = new Message();
                    msg6.what = MSG_CONTROL_LEFT;
                    mHandler.sendMessage(msg6);
                }

                if(rightTurnning) {
                    Message msg7 = new Message();
                    msg7.what = MSG_CONTROL_RIGHT;
                    mHandler.sendMessage(msg7);
                }

                // Camera pan holds need four ticks. isLongClick is shared, so a hold on either
                // button enables MSG_CONTROL_CAMERA, and the handler picks the side by checking
                // cameraLeftMove first.
                if(cameraLeftMove && !isLongClick) {
                    leftLongClickCnt++;
                    if(leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }

                if(cameraRightMove && !isLongClick) {
                    rightLongClickCnt++;
                    if(rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }

                if(isLongClick) {
                    Message msg8 = new Message();
                    msg8.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg8);
                }

            }
        }, 0, 100);   //每100毫秒执行一次
    }

    /**
     * Carries out timer requests on the main thread; returning true marks each message as handled.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_HANDSHAKE:
                    break;

                case MSG_HIDE_ATTITUDE:
                    break;

                case MSG_SEND_TASK:
                    break;

                case MSG_HALF_SECOND:
                    // Heartbeat counts 1..6 and then back to 0, one step per half second.
                    Heartbeat ++;
                    if(Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:

                    break;

                case MSG_PLAYTYPE_FAIL:

                    break;

                case MSG_SEND_MOVE_COMMAND:
                    break;

                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;

                case MSG_SERVO_PLUS:
                    // Repeats the step for the joint recorded at ACTION_DOWN.
                    servosPlus(plusId);
                    break;

                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;

                case MSG_SWITCH_CLOSE:
                    // Carries out the uncheck posted when no gyroscope is present.
                    switchButton.setChecked(false);
                    break;

                case MSG_CONTROL_CAMERA :
                    // isLongClick is checked again because a release may have cleared it after the
                    // message was posted. When both move flags are set, the left pan wins.
                    if(isLongClick) {
                        if(cameraLeftMove) {
                            servos1Minus();
                        } else if(cameraRightMove) {
                            servos1Plus();
                        }
                    }
                    break;

                case MSG_CONTROL_LEFT :
                    // Each tick adds 0.02 until 0.6 is reached. Rounding keeps each value at two
                    // decimals, so 0.58 + 0.02 gives exactly 0.6 and the ramp stops there.
                    if(turnAngle < 0.6) {
                        turnAngle += 0.02;
                    }
                    turnAngle = keep2DoubleValue(turnAngle);
                    sendCarLRCmd(turnAngle);
                    break;

                case MSG_CONTROL_RIGHT :
                    // Mirror ramp that lowers turnAngle by 0.02 per tick down to -0.6.
                    if(turnAngle > -0.6) {
                        turnAngle -= 0.02;
                    }
                    turnAngle = keep2DoubleValue(turnAngle);
                    sendCarLRCmd(turnAngle);
                    break;

            }
            return true;
        }
    }
}
