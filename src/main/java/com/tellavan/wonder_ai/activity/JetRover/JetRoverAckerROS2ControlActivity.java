/*
 * Drives a steered robot base and a six-servo arm over a WebSocket while showing the robot's
 * camera stream in a WebView. The handShake joystick, the buttons and sliders, a gravity mode fed
 * by the orientation sensor and swipes on the video all end in three senders that build JSON
 * publish messages: sendCarCmd for velocity, sendCarLRCmd for the steering servo and sendArmJoint
 * for arm joints. A Timer ticking every 100 ms runs off the main thread and only counts ticks and
 * posts Message codes; MsgCallBack handles them on the main thread, which is how held buttons and
 * off-centre side sliders repeat. sliderValues is the shared record of each joint's angle, and
 * sendArmJoint first rotates an on-screen arm diagram and refuses moves whose joint images overlap
 * a marked area. onResume builds a fresh stream address and socket client every time it runs.
 */
package com.tellavan.wonder_ai.activity.JetRover;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the handShake view's direction listener, the click handler and the sensor listener at
 * once, so onDirection, onClick and onSensorChanged are the entry points for the joystick, the
 * buttons and gravity mode.
 */
public class JetRoverAckerROS2ControlActivity extends Activity implements HandShake.DirectionListener,
        View.OnClickListener,SensorEventListener {
    private String _deviceIp = "";
    private String _deviceId = "";
    private WebView mVideoView;

    private Handler mHandler;
    /**
     * Counts 100 ms Timer ticks so every fifth one posts MSG_HALF_SECOND; pressing any servo step
     * button zeroes it.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible; the Timer thread increments it and touch handlers
     * zero it, both inside blocks synchronized on the activity.
     */
    private int cntTitle = 0;
    /**
     * Cycles 0 to 6, one step per half-second message.
     */
    private int Heartbeat = 0;

    private RelativeLayout titleLayout;
    private ImageButton showArmControlBtn;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    private HandShake handShake;
    private WebView mFullScreenVideoView;

    private ImageView joint2View, joint3View, joint4View, joint4_2View;
    /**
     * Replaced on each onResume; every sender checks that it is non-null and open and otherwise
     * drops the message without retrying.
     */
    JWebSocketClient client;
    Timer timerShow = new Timer();
    private String url;
    private boolean msgNeedSend = true;

    /**
     * -1 means no view owns driving yet; onDirection stores the joystick id on first use and
     * ignores directions whenever another positive id is stored.
     */
    private int touchViewId = -1;

    /**
     * Drive speed, progress + 10 from the speed slider and 80 by default; convertSpeed maps 80 to
     * 0.3611, which getAheadValue rounds to 0.36.
     */
    private int speedValue = 80;
    private LinearLayout controlArmLayout;
    /**
     * Index i names the same arm joint in all these arrays, in jointAngle and in the step methods:
     * it goes out as joint id i + 1, except index 5, which is sent as id 10; the views are looked
     * up in the order 5, 4, 3, 2, 6, 1.
     */
    private TextView[] textViews = new TextView[6];
    private HorizontalController[] hControllers = new HorizontalController[6];
    /**
     * Per joint 0, 1 or 2 for a side slider held left, centred or right; the Timer steps the arm
     * on every tick while any entry is 0 or 2.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Last accepted angle in degrees for each joint, shown in textViews; servosMinus, servosPlus
     * and controlArm change it only after sendArmJoint accepts a move.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 48, 0};

    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    /**
     * Message codes posted to mHandler; MsgCallBack has cases for only some of them and consumes
     * the rest without effect.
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
    public static final int MSG_CONTROL_CAMERA = 14;
    public static final int MSG_CONTROL_LEFT = 15;
    public static final int MSG_CONTROL_RIGHT = 16;

    /**
     * Preferences file that keeps the speed slider value across launches.
     */
    private SharedPreferences sp;

    private TextView tv_size1;
    private SeekBar seekbar;
    private SeekBar turnSeek;
    private ImageButton cameraSwitch;
    /**
     * True shows the RGB topic and false the depth image; the camera switch toggles it and
     * onResume reads it when rebuilding the stream address.
     */
    private boolean cameraDeep = true;
    private SwitchButton switchButton;
    private Button cameraLeft, cameraRight;
    /**
     * True while a camera button is held; after four Timer ticks the hold becomes a long press,
     * and joint 1 then steps on every tick.
     */
    private boolean cameraLeftMove = false, cameraRightMove = false;
    private int leftLongClickCnt = 0, rightLongClickCnt = 0;
    /**
     * True while a turn button is held; each Timer tick then posts MSG_CONTROL_LEFT or
     * MSG_CONTROL_RIGHT to ramp turnAngle.
     */
    private boolean leftTurnning = false, rightTurnning = false;
    /**
     * Set while the steering slider or the turn view is in use, so drive commands from the
     * joystick and the vertical controller resend turnAngle after the speed.
     */
    private boolean turning = false;

    /**
     * One long-press flag shared by both camera buttons; each press and release clears it.
     */
    boolean isLongClick,

    isPlusLongClick = false, isMinusLongClick = false;
    boolean plusPress = false, minusPress = false;
    /**
     * Index of the held plus or minus button, so the repeat messages step the joint that was
     * pressed.
     */
    private int plusId = 0, minusId = 0;
    private int plusLongClickCnt = 0, minusLongClickCnt = 0;
    /**
     * Gravity-mode thresholds in degrees on the orientation sensor: values[2] between -15 and 30
     * together with values[1] between -15 and 15 is the neutral window in which the car stops.
     */
    public static final int FORWARD_ANGLE = -15;

    public static final int LEFT_ANGLE = 15;

    public static final int RIGHT_ANGLE = -15;

    public static final int BACKWARD_ANGLE = 30;

    /**
     * Degrees moved by one arm step, whether from a tap, a repeat tick or a fling.
     */
    private int step = 5;

    private boolean controlMode = true; // true:joystick false:gravity sensor如果没有陀螺仪，则永远是true
    /**
     * Last gravity-mode orientation, -2 for neutral, so onSensorChanged sends a command only when
     * it changes.
     */
    private int curOriention = -2;
    /**
     * Last joystick direction, -2 before any; the speed slider resends it when it is neither -2
     * nor -1, so a new speed applies while the car is moving.
     */
    private int curDirection = -2;

    /**
     * Minimum horizontal travel in pixels and speed in pixels per second for a fling on the video
     * to step joint 1.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * Last linear values given to sendCarCmd; zPrev changes only when needAdjust is true and is
     * passed back as the yaw by joystick and vertical-controller commands.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;

    private Matrix matrix = new Matrix();
    private GestureDetector mGestureDetector = null;

    /**
     * Screen rectangle of the touch image, captured in onWindowFocusChanged; checkTouch tests the
     * joint images against it and refills the other four rectangles on each call instead of
     * allocating new ones.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect(), joint3Rect = new Rect(), joint4Rect = new Rect(), joint4_2Rect = new Rect();

    private AckerLFControlView ackerLFControlView;

    /**
     * Step limits in degrees per joint; the claw range applies to index 5 and the JOINT1 range to
     * index 0.
     */
    private static final int SERVO_CLAW_MIN = 0;
    private static final int SERVO_CLAW_MAX = 120;

    private static final int JOINT1_MIN = -120;
    private static final int JOINT1_MAX = 120;
    /**
     * Fractions of a joint view's measured width and height that onWindowFocusChanged sets as its
     * rotation pivot; 0.5 and 0.95 put it at mid-width, near the bottom edge.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;

    private static final int JOINT2_MIN = -90;
    private static final int JOINT2_MAX = 90;

    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT3_MAX = 120;

    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;
    private static final int JOINT4_MIN = -115;
    private static final int JOINT4_MAX = 110;

    private static final int JOINT5_MIN = -90;
    private static final int JOINT5_MAX = 90;

    private VerticalController verticalController;

    private TextView turnValueTv;
    /**
     * Set from the display metrics in onCreate and public static so code outside this activity can
     * read them.
     */
    public static int screenWidth, screenHight;
    private RelativeLayout joints3, joints2, joints1;
    private SensorManager mSensorManager;
    private ImageView touchView;

    /**
     * Finds every view, wires all listeners and starts the 100 ms Timer; the socket and the video
     * stream are started later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetroveracker_ros2_control);

        Log.e("VideoActivity", "onCreate");

        // Built on the main thread, so messages that the Timer thread posts are handled by
        // MsgCallBack on the main thread.
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Scale in percent to fit a 480-pixel-high stream; with MainActivity.screenHigh 1080 and
        // screenWidth 2400 this is min(225, 281.25), giving 225.
        double scal = Math.min(100.0 * MainActivity.screenHigh / 480, 100.0 * 3 * MainActivity.screenWidth / 2560);
        mVideoView.setInitialScale((int) scal);
        showArmControlBtn = findViewById(R.id.show_arm);
        showArmControlBtn.setVisibility(View.VISIBLE);
        joint2View = findViewById(R.id.joint_2);
        joint3View = findViewById(R.id.joint_3);
        joint4View = findViewById(R.id.joint_4);
        joint4_2View = findViewById(R.id.joint_4_2);
        touchView = findViewById(R.id.touch);
        joints3 = findViewById(R.id.joints_3);
        joints2 = findViewById(R.id.joints_2);
        joints1 = findViewById(R.id.joints_1);
        videoLayout = findViewById(R.id.video_layout);

        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger ratio so the stream covers the screen: for the
        // same 1080 by 2400 screen, max(225, 375) gives 375.
        scal = Math.max(100.0 * MainActivity.screenHigh / 480, 100.0 * MainActivity.screenWidth / 640);
        mFullScreenVideoView.setInitialScale((int) scal);

        WebSettings mWebSettings = mFullScreenVideoView.getSettings();
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);

        // Consuming move events keeps the full-screen page from scrolling, while taps and other
        // events still reach it.
        mFullScreenVideoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            } else
                return false;
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        handShake = findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        controlArmLayout = findViewById(R.id.control_arm_layout);
        cameraSwitch = findViewById(R.id.camera_switch);


        textViews[0] = findViewById(R.id.slider5_value);
        textViews[1] = findViewById(R.id.slider4_value);
        textViews[2] = findViewById(R.id.slider3_value);
        textViews[3] = findViewById(R.id.slider2_value);
        textViews[4] = findViewById(R.id.slider6_value);
        textViews[5] = findViewById(R.id.slider1_value);
        // Labels start from sliderValues, so index 4 shows 48 until the first reset.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        hControllers[0] = findViewById(R.id.horizontal_controller5);
        hControllers[1] = findViewById(R.id.horizontal_controller4);
        hControllers[2] = findViewById(R.id.horizontal_controller3);
        hControllers[3] = findViewById(R.id.horizontal_controller2);
        hControllers[4] = findViewById(R.id.horizontal_controller6);
        hControllers[5] = findViewById(R.id.horizontal_controller1);
        // Every side slider starts centred, so the Timer steps no joint until one is moved.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int type) {
                    // The view's tag must be a numeric string from 0 to 5; it indexes
                    // hControlOriention, which the Timer reads on its next tick.
                    int id = Integer.parseInt((String) view.getTag());
                    Message msg = new Message();
                    // 0: left, 1: mid, 2: right
                    switch (type) {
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

        servosPlusButton[0] = findViewById(R.id.right_5);
        servosPlusButton[1] = findViewById(R.id.right_4);
        servosPlusButton[2] = findViewById(R.id.right_3);
        servosPlusButton[3] = findViewById(R.id.right_2);
        servosPlusButton[4] = findViewById(R.id.right_6);
        servosPlusButton[5] = findViewById(R.id.right_1);

        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Tags on these buttons carry the joint index in the same way as the side
                    // sliders.
                    int id = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        // Arms the Timer's long-press count; after five ticks held, MSG_SERVO_PLUS
                        // steps the joint on every tick.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        // A release still steps once, so a tap moves one step and a long press
                        // ends with one extra step.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false leaves the button's own pressed-state handling intact.
                    return false;
                }
            });
        }

        servosMinusButton[0] = findViewById(R.id.left_5);
        servosMinusButton[1] = findViewById(R.id.left_4);
        servosMinusButton[2] = findViewById(R.id.left_3);
        servosMinusButton[3] = findViewById(R.id.left_2);
        servosMinusButton[4] = findViewById(R.id.left_6);
        servosMinusButton[5] = findViewById(R.id.left_1);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int id = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The minus side mirrors the plus side and drives MSG_SERVO_MINUS with
                            // minusId.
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

        // ///////////////////////获取服务器地址////////////////////////////////
        Intent intent = getIntent();
        // These values feed every stream and socket address built in onResume and onClick.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        // /////////////////////////////////////////////////////////////////////
        ibtn_left1 = findViewById(R.id.ibtn_left1);
        // While the button is held, the Timer ramps turnAngle up by 0.02 per 100 ms tick; from 0
        // it reaches 0.6 after 30 ticks, about 3 seconds.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        leftTurnning = false;
                        // Release or cancel sets the steering straight at once rather than ramping
                        // back.
                        turnAngle = 0.00;
                        sendCarLRCmd(turnAngle);
                        break;
                }
                return false;
            }
        });

        // Mirror of the left button, ramping turnAngle down toward -0.6.
        ibtn_right1 = findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        rightTurnning = false;
                        turnAngle = 0.00;
                        sendCarLRCmd(turnAngle);
                        break;
                }
                return false;
            }
        });

        sp = getSharedPreferences("jetrover", MODE_PRIVATE);
        speedValue = sp.getInt("jetrover_speed", 80);
        seekbar = findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The slider shows speed minus 10, so a stored 80 sets progress 70.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is committed synchronously to preferences, once per progress step.
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetrover_speed",
                        speedValue).commit();
                // -2 means no direction yet and -1 is a stop in sendOrientionCmd, so only an
                // active drive is resent at the new speed.
                if (curDirection != -2 && curDirection != -1) {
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
        turnValueTv = findViewById(R.id.turn_value);
        turnValueTv.setVisibility(View.GONE);
        turnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                turning = true;
                // Progress 60 is straight ahead; progress 0 gives (0 - 60) / 100 = -0.6, negated
                // to 0.6, and progress 90 gives -0.3.
                turnAngle = (progress - 60) / 100.0;
                turnAngle *= -1;
                turnValueTv.setText(String.valueOf(turnAngle));
                sendCarLRCmd(keep2DoubleValue(turnAngle));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Setting progress back to 60 re-enters onProgressChanged, which sends a zero
                // steering command.
                turning = false;
                seekBar.setProgress(60);
            }
        });

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means gravity mode; unchecking returns to the joystick, clears the
                // orientation shown on handShake and sends a stop.
                controlMode = !isChecked;
                if (!isChecked) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0, false);
                } else {
                    if (!existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        // Setting the switch back off re-enters this listener with false, which
                        // stops the car and restores joystick mode.
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        cameraLeft = findViewById(R.id.camera_left_btn);
        cameraRight = findViewById(R.id.camera_right_btn);

        // Same tap-then-long-press scheme as the servo buttons, but for joint 1 only, and the long
        // press needs four ticks instead of five.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraLeftMove) {
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });

        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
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
                        break;
                }
                return false;
            }
        });

        ackerLFControlView = findViewById(R.id.acker_turn);
        ackerLFControlView.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
            @Override
            public void onAckerLFControlChange(View view, int position) {
                turning = true;
                // Maps position 0 to 100 onto -0.6 to 0.6, then negates it: position 25 gives 0.3
                // - 0.6 = -0.3, sent as 0.3, and position 50 is straight.
                turnAngle = position * 1.2 / 100 - 0.6;
                turnAngle = keep2DoubleValue(turnAngle) * (-1);
                Log.i("tellavan3", "percent:" + position + "     " + "turnAngle:" + turnAngle);
                turnValueTv.setText(String.valueOf(turnAngle));
                sendCarLRCmd(turnAngle);
            }
        });

        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
            @Override
            public void onVerticalChange(int type) {
                // Low maps to 270 (reverse at -0.36 for speed 80), high maps to 90 (forward at
                // 0.36) and mid maps to 0, where getAheadValue gives 0 and the car stops.
                int angle = 0;
                // 0: low, 1: mid, 2: high
                switch (type) {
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
                }
                sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev, false);
                if (turning) {
                    sendCarLRCmd(turnAngle);
                }
            }
        });

        // Only the small video view feeds this detector, for swipes and double taps there.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    /**
     * 是否存在陀螺仪
     */
    public static boolean existGyroscope(Context context) {

        // Reports only whether a gyroscope exists; gravity mode itself listens to the orientation
        // sensor registered in onResume.
        SensorManager sm = (SensorManager) context.getSystemService(SENSOR_SERVICE);

        Sensor gyroSensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        return gyroSensor != null;
    }

    // 给VideoView添加滑动效果到触屏事件中
    public void setVideoViewTouch() {
        // Touching the video area shows the title and restarts its 25-second hide countdown.
        videoLayout.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)// 触屏事件
                    {
                        Log.d("niubility", "点点点");
                        titleLayout.setVisibility(View.VISIBLE);
                        synchronized (JetRoverAckerROS2ControlActivity.this) { cntTitle = 0; }
                        return true;
                    }
                }
        );

        mVideoView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)// 触屏事件
                    {
                        // Every event reaches the gesture detector first; any touch also slides
                        // the arm panel away if it is showing.
                        mGestureDetector.onTouchEvent(event);
                        if (controlArmLayout.getVisibility() == View.VISIBLE) {
                            Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                            controlArmLayout.setVisibility(View.GONE);
                            controlArmLayout.setAnimation(animation);
                        }
                        return true;
                    }
                }
        );
    }

    /**
     * Rounds half-up to two decimals through BigDecimal: 0.3611 gives 0.36 and 2.1666 gives 2.17.
     * Because new BigDecimal(double) keeps the exact binary value, a number stored just under a
     * .xx5 boundary rounds down.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        value = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return value;
    }

    /**
     * A 30 ms pulse signals a joint limit or a refused move.
     */
    private void playVibrator() {
        if (null != mVibrator) {
            mVibrator.vibrate(30);
        }

    }

    /**
     * Synchronized on the same monitor as the Timer's block. A direction is acted on only if
     * touchViewId is unset, in which case it becomes the joystick's id, or if it already holds the
     * joystick's id.
     */
    @Override
    public synchronized void onDirection(int orientation) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            } else {
                touchViewId = R.id.hand_shake;
            }
        }
        sendOrientionCmd(orientation);
    }

    /**
     * Ignored in gravity mode. Direction 0 drives forward and 2 drives backward at the current
     * speed, resending the steering angle while a steering control is active; -2 and -1 stop the
     * car; 1 and 3 send nothing and only reach the logging.
     */
    private void sendOrientionCmd(int orientation) {
        if (!controlMode) {
            return;
        }
        curDirection = orientation;
        int angle = 0;
        switch (orientation) {
            case 0:
                angle = 90;
                sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev, false);
                if (turning) {
                    sendCarLRCmd(turnAngle);
                }
                break;
            case 2:
                angle = 270;
                sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev, false);
                if (turning) {
                    sendCarLRCmd(turnAngle);
                }
                break;
            case 3:
                angle = 180;
                break;
            case 1:
                angle = 0;
                break;
            case -2:
            case -1:
                Log.e("tellavan2", "停止");
                sendCarCmd(0, 0, 0, zPrev, false);
                return;
        }
        Log.e("tellavan2", "angle:" + String.valueOf(angle));
        Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(angle)));
        Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(angle)));
    }

    /**
     * Projects the speed onto the x axis for an angle in degrees: 90 gives +speed, 270 gives
     * -speed, and 0 or 180 give 0. With speedValue 80, angle 90 gives 0.3611 × sin(1.5707) ≈
     * 0.3611, rounded to 0.36; angles outside 0 to 360 return 0.
     */
    private double getAheadValue(int angle) {
        double value = convertSpeed(speedValue);
        double xValue = 0;
        if (angle >= 0 && angle <= 90) {
            xValue = value * Math.sin(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            xValue = value * Math.sin(getRadians(180 - angle));
        } else if (angle > 180 && angle <= 270) {
            xValue = -value * Math.cos(getRadians(270 - angle));
        } else if (angle > 270 && angle <= 360) {
            xValue = -value * Math.sin(getRadians(360 - angle));
        }
        xValue = new BigDecimal(xValue).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return xValue;
    }

    /**
     * 57.3 approximates degrees per radian, so 90 becomes about 1.5707.
     */
    private double getRadians(int angle) {
        return (double) angle / 57.3;
    }

    /**
     * Returns 0 for every angle, so the lateral value that its callers send as y is always 0.
     */
    private double getYawValue(int angle) {
        double yawValue = 0;
        return yawValue;
    }

    /**
     * Publishes a velocity message: linear x, y and z, with angular z set to yaw and angular x and
     * y fixed at 0. xPrev and yPrev always record the call, and zPrev does so only when needAdjust
     * is true. JSON and send exceptions are caught and ignored.
     */
    public void sendCarCmd(double x, double y, double z, double yaw, boolean needAdjust) {
        xPrev = x;
        yPrev = y;
        if (needAdjust) {
            zPrev = yaw;
        }
        try {
            JSONObject todo = new JSONObject();
            todo.put("op", "publish");
            todo.put("topic", "/controller/cmd_vel");
            JSONObject msg = new JSONObject();
            JSONObject linear;
            JSONObject angular;
            linear = new JSONObject();
            angular = new JSONObject();
            linear.put("x", x);
            linear.put("y", y);
            linear.put("z", z);
            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", yaw);
            msg.put("linear", linear);
            msg.put("angular", angular);
            todo.put("msg", msg);
            Log.i("tellavan3", todo.toString());
            // Sent only on an open socket; otherwise the command is dropped, not queued.
            if (client != null && client.isOpen()) {
                client.send(todo.toString());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Steering position in radians; the turn buttons keep it within ±0.6, the left one raising it
     * and the right one lowering it.
     */
    private double turnAngle = 0;

    /**
     * Publishes one position for servo id 9, in radians, reached over 0.1 s; turnAngle 0.3 gives
     * {"id":9,"position":0.3} inside the position array.
     */
    public void sendCarLRCmd(double value) {
        try {
            JSONObject todo = new JSONObject();
            todo.put("op", "publish");
            todo.put("topic", "/servo_controller");
            JSONObject msg = new JSONObject();
            JSONArray position = new JSONArray();
            JSONObject obj1 = new JSONObject();
            obj1.put("id", 9);
            obj1.put("position", value);
            position.put(obj1);
            msg.put("position_unit", "rad");
            msg.put("position", position);
            msg.put("duration", 0.1);
            todo.put("msg", msg);
            Log.i("tellavan3", todo.toString());
            if (client != null && client.isOpen()) {
                client.send(todo.toString());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Steps one joint down by step, clamped to its range, except index 4, which is reversed and
     * moves up. The new angle is stored only if sendArmJoint accepts it; at the limit the value is
     * pinned and the phone vibrates. The label is refreshed in every case.
     */
    private void servosMinus(int id) {
        int min = JOINT2_MIN, max = JOINT2_MAX;
        switch (id) {
            case 1:
                min = JOINT2_MIN;
                max = JOINT2_MAX;
                break;
            case 2:
                min = JOINT3_MIN;
                max = JOINT3_MAX;
                break;
            case 3:
                min = JOINT4_MIN;
                max = JOINT4_MAX;
                break;
            case 4:
                min = JOINT5_MIN;
                max = JOINT5_MAX;
                break;
            case 5:
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
            default:
                min = JOINT1_MIN;
                max = JOINT1_MAX;
                break;
        }
        if (id == 4) {
            if (sliderValues[id] < max) {
                if (sendArmJoint(id + 1, sliderValues[id] + step, 0.1)) {
                    sliderValues[id] += step;
                }
            } else {
                sliderValues[id] = max;
                playVibrator();
            }

        } else {
            if (sliderValues[id] > min) {
                // Joint index 3 at -112, with range -115 to 110, targets max(-115, -117) = -115.
                int target = Math.max(min, sliderValues[id] - step);
                if (sendArmJoint(id + 1, target, 0.1)) {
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
     * Mirror of servosMinus: it steps up, and index 4 steps down. Index 0 keeps the JOINT1 range
     * the variables start with, since this switch has no default.
     */
    private void servosPlus(int id) {
        int min = JOINT1_MIN, max = JOINT1_MAX;
        switch (id) {
            case 1:
                min = JOINT2_MIN;
                max = JOINT2_MAX;
                break;
            case 2:
                min = JOINT3_MIN;
                max = JOINT3_MAX;
                break;
            case 3:
                min = JOINT4_MIN;
                max = JOINT4_MAX;
                break;
            case 4:
                min = JOINT5_MIN;
                max = JOINT5_MAX;
                break;
            case 5:
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
        }
        if (id == 4) {
            if (sliderValues[id] > min) {
                if (sendArmJoint(id + 1, sliderValues[id] - step, 0.1)) {
                    sliderValues[id] -= step;
                }
            } else {
                sliderValues[id] = min;
                playVibrator();
            }
        } else {
            if (sliderValues[id] < max) {
                int target = Math.min(max, sliderValues[id] + step);
                if (sendArmJoint(id + 1, target, 0.1)) {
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
     * Steps joint 1 (index 0) for the camera buttons and swipes. Unlike servosMinus, the value
     * changes before sending and is kept even if sendArmJoint refuses it, with a quicker 0.05 s
     * move; from 0, 24 steps of 5 reach -120 exactly.
     */
    private void servos1Minus() {
        if (sliderValues[0] > JOINT1_MIN) {
            sliderValues[0] -= step;
            sendArmJoint(1, sliderValues[0], 0.05);
        } else {
            sliderValues[0] = JOINT1_MIN;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    /**
     * Mirror of servos1Minus toward JOINT1_MAX.
     */
    private void servos1Plus() {
        if (sliderValues[0] < JOINT1_MAX) {
            sliderValues[0] += step;
            sendArmJoint(1, sliderValues[0], 0.05);
        } else {
            sliderValues[0] = JOINT1_MAX;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    /**
     * Runs on every return to the screen: it chooses the stream topic and loads it, replaces the
     * socket client and connects it on a background thread, then registers for orientation
     * updates.
     */
    @Override
    protected void onResume() {

        // 建立WEB视频显示控件
        url = "http://";
        url = url + _deviceIp;
        // Shows the depth image when cameraDeep is false; otherwise it shows the RGB topic, as a
        // sized 640x480 stream for a device id containing "1.0" and as a compressed stream for any
        // other id.
        if (!cameraDeep) {
            url = url
                    + ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
        } else if (_deviceId.contains("1.0")) {
            url = url
                    + ":8080/stream?topic=/depth_cam/rgb/image_raw&width=640&height=480";
        } else {
            url = url
                    + ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        }

        mVideoView.loadUrl(url);

        mVideoView.setBackgroundColor(0);

        // Port 9090 carries all JSON commands, while port 8080 serves the video.
        String urlStr = "ws://" + _deviceIp + ":" + "9090";
        URI uri = URI.create(urlStr);

        // Incoming messages are only logged; nothing in this screen reads replies.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The local copy lets the thread tell whether a later onResume replaced client while it
        // was connecting; a superseded connection is closed at once.
        final JWebSocketClient wsClient = client;
        Thread connectThread = new Thread("sendThread") {
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After connecting, the thread waits 500 ms, sends a stop, waits 200 ms and
                    // then resets the arm on the UI thread, because resetAllServo updates views.
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0, false);
                    Thread.sleep(200);
                    runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        connectThread.start();

        super.onResume();
        // TYPE_ORIENTATION at game rate feeds onSensorChanged; it is unregistered in onPause,
        // onStop and onDestroy.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        // Hands the client to WebSocketUtils to disconnect; onResume creates a new client each
        // time in any case.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    /**
     * Cancels the Timer first so that no more messages are posted, then blanks and destroys both
     * video views and drops messages already queued.
     */
    @Override
    protected void onDestroy() {

        // 关闭定时器
        timerShow.cancel();

        // Loading an empty page stops the stream before the WebView is destroyed.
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

    private Vibrator mVibrator;
    private Button ibtn_left1, ibtn_right1;

    /**
     * 返回键事件
     */
    @Override
    public void onBackPressed() {
        // Sends the reset pose before closing the screen, the same sequence as the on-screen back
        // button.
        resetAllServo();
        finish();
    }

    /**
     * Handles the buttons named in the layout; full screen swaps which of the two video views
     * holds the stream.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                resetAllServo();
                finish();
                break;
            case R.id.video_take_photo:
                // Saves a capture of the small video view through DisplayUtils and reports either
                // the photo folder or a failure.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                // Full screen loads the stream into the second WebView and pauses the small view.
                // The back button reverses this.
                mFullScreenVideoView.onResume();
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.fullscreen_back_button:
                // Blanking the full-screen view stops its stream before the small view reloads the
                // same address.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.camera_switch:
                // Unlike onResume, the RGB address chosen here is the compressed one for every
                // device id; the new address stays in url for full screen.
                cameraDeep = !cameraDeep;
                url = "http://";
                url = url + _deviceIp;
                if (cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url = url
                            + ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                } else {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url = url
                            + ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
                break;
        }
    }

    /**
     * Reset pose in degrees, in the same index order as sliderValues.
     */
    private int[] jointAngle = new int[]{0, -40, 110, 70, 0, 48};
    /**
     * While true, the single-joint sendArmJoint skips its overlap check.
     */
    private boolean reseting = false;

    /**
     * Copies the reset pose into sliderValues and the labels, then sends all six joints in one
     * message that takes 1.5 s; the batch send never runs the overlap check.
     */
    private void resetAllServo() {
        reseting = true;
        for (int i = 0; i < jointAngle.length; i++) {
            sliderValues[i] = jointAngle[i];
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        sendArmJoint(6, jointAngle, 1.5);
        sliderValues[0] = jointAngle[0];
        reseting = false;
    }

    /**
     * Rotates the on-screen arm diagram back to the stored angles; it runs after a refused move so
     * that the preview matches sliderValues again.
     */
    private void backServo() {
        for (int i = 0; i < sliderValues.length; i++) {
            setJointAngle(i + 1, sliderValues[i]);
        }
    }

    /**
     * Only joint ids 2, 3 and 4 have diagram parts, in the views joints3, joints2 and joints1,
     * each rotated by the negated angle; other ids change nothing.
     */
    private void setJointAngle(int id, int angle) {
        if (id == 2) {
            joints3.setRotation(angle * -1);
        } else if (id == 3) {
            joints2.setRotation(angle * -1);
        } else if (id == 4) {
            joints1.setRotation(angle * -1);
        }
    }

    private Bitmap bmp;
    private FileOutputStream photofile = null;

    /**
     * On its own thread, fetches one snapshot from port 8080, decodes it and writes it as a JPEG
     * into the photo folder under the next free number. Any exception, including one from a file
     * name that does not match the pattern, is caught, and nothing is saved.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String url = "http://" + _deviceIp;
                    if (cameraDeep) {
                        url += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    } else {
                        url += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    }

                    InputStream in = new URL(url).openStream();

                    Log.d("niubility", "inputstream  : = " + (in == null));

                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        //读取当前系统时间
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        String curTime = formatter.format(new Date(System.currentTimeMillis()));
                        File f = new File(SearchDeviceActivity.photofile_path);    // 打开给定路径

                        File[] files = f.listFiles();    // 获取当前所有文件路径

                        int index = 1;

                        // 获取上次拍摄的照片编号
                        for (File photo_file : files) {
                            String name = photo_file.getName();
                            // The number sits between the first "_" and the double space: "IMG _07
                            // 12-30-05.jpg" yields 7, so the next file is number 8.
                            int start = name.indexOf("_"), end = name.indexOf("  ");
                            String photo_index = name.substring(start + 1, end);

                            if(Integer.parseInt(photo_index)>=index){
                                index=Integer.parseInt(photo_index)+1;
                            }
                        }

                        // 在文件名前加“_0”，使得文件名自动按大小排序
                        if(index<10){
                            // Numbers below 10 get a leading zero so names sort in order, as in
                            // "IMG _08  " followed by the time.
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + index + "  " + curTime + ".jpg");
                        }
                        else{
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + index + "  " + curTime + ".jpg");
                        }

                        if (photofile != null) {
                            // Quality 100 on the 0 to 100 scale; flush and close each have their
                            // own catch, so a flush error still lets the close run.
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
     * Called on each Timer tick while any side slider is off centre. For each joint, 0 steps it
     * down and 2 steps it up (reversed for index 4), with the same clamping, store-after-accept
     * rule and limit vibration as servosMinus and servosPlus; a joint held at its limit vibrates
     * on every tick.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int min = JOINT2_MIN, max = JOINT2_MAX;
            switch (i) {
                case 1:
                    min = JOINT2_MIN;
                    max = JOINT2_MAX;
                    break;
                case 2:
                    min = JOINT3_MIN;
                    max = JOINT3_MAX;
                    break;
                case 3:
                    min = JOINT4_MIN;
                    max = JOINT4_MAX;
                    break;
                case 4:
                    min = JOINT5_MIN;
                    max = JOINT5_MAX;
                    break;
                case 5:
                    min = SERVO_CLAW_MIN;
                    max = SERVO_CLAW_MAX;
                    break;
                default:
                    min = JOINT1_MIN;
                    max = JOINT1_MAX;
                    break;
            }
            // 0: left, 1: mid, 2: right
            switch (hControlOriention[i]) {
                case 0:
                    if (i == 4) {
                        if (sliderValues[i] < max) {
                            if (sendArmJoint(i + 1, sliderValues[i] + step, 0.1)) {
                                sliderValues[i] += step;
                            }
                        } else {
                            sliderValues[i] = max;
                            playVibrator();
                        }

                    } else {
                        if (sliderValues[i] > min) {
                            int target = Math.max(min, sliderValues[i] - step);
                            if (sendArmJoint(i + 1, target, 0.1)) {
                                sliderValues[i] = target;
                            }
                        } else {
                            sliderValues[i] = min;
                            playVibrator();
                        }
                    }

                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
                case 1:
                    break;
                case 2:
                    if (i == 4) {
                        if (sliderValues[i] > min) {
                            if (sendArmJoint(i + 1, sliderValues[i] - step, 0.1)) {
                                sliderValues[i] -= step;
                            }
                        } else {
                            sliderValues[i] = min;
                            playVibrator();
                        }

                    } else {
                        if (sliderValues[i] < max) {
                            int target = Math.min(max, sliderValues[i] + step);
                            if (sendArmJoint(i + 1, target, 0.1)) {
                                sliderValues[i] = target;
                            }
                        } else {
                            sliderValues[i] = max;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
            }
        }
    }

    /**
     * Previews a single-joint move on the diagram. It refuses the move, restoring the diagram,
     * vibrating and returning false, if a joint image then overlaps the touch area and no reset is
     * running; otherwise it publishes the position in degrees and returns true, whether or not the
     * socket was open.
     */
    private boolean sendArmJoint(int id, int value, double dur) {
        try {
            // Id 6 is the sixth array entry, which goes out as servo id 10.
            if (id == 6) {
                id = 10;
            }
            // The diagram rotates before the check so that checkTouch sees the pose the move would
            // produce.
            setJointAngle(id, value);
            if (checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }

            // Message shape: publish to /servo_controller with position_unit "deg", a one-element
            // position array such as {"id":2,"position":-35}, and the duration in seconds.
            JSONObject todo = new JSONObject();
            todo.put("op", "publish");
            todo.put("topic", "/servo_controller");
            JSONObject msg = new JSONObject();
            JSONArray position = new JSONArray();
            JSONObject obj1 = new JSONObject();
            obj1.put("id", id);
            obj1.put("position", value);
            position.put(obj1);
            msg.put("position_unit", "deg");
            msg.put("position", position);
            msg.put("duration", dur);
            todo.put("msg", msg);
            Log.i("tellavan3", todo.toString());
            if (client != null && client.isOpen()) {
                client.send(todo.toString());
            }
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * Sends one position per array entry in a single message, entry i as joint i + 1 and entry 5
     * as joint 10, and updates the diagram for joints 2 to 4 along the way. It never checks for
     * overlap and always returns true.
     */
    private boolean sendArmJoint(int id, int[] values, double dur) {
        try {
            JSONObject todo = new JSONObject();
            todo.put("op", "publish");
            todo.put("topic", "/servo_controller");
            JSONObject msg = new JSONObject();
            JSONArray position = new JSONArray();
            for (int i = 0; i < values.length; i++) {
                JSONObject obj1 = new JSONObject();
                int jointId = i + 1;
                if (i == 5) {
                    jointId = 10;
                }
                obj1.put("id", jointId);
                obj1.put("position", values[i]);
                position.put(obj1);
                if (jointId >= 2 && jointId <= 4) {
                    setJointAngle(jointId, values[i]);
                }
            }
            msg.put("position_unit", "deg");
            msg.put("position", position);
            msg.put("duration", dur);
            todo.put("msg", msg);
            Log.i("tellavan3", todo.toString());
            if (client != null && client.isOpen()) {
                client.send(todo.toString());
            }
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * Runs on the main thread and turns the Timer's message codes into view changes and repeated
     * commands, so all joint stepping and steering ramps happen there.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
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
                    switchButton.setChecked(false);
                    break;
                case MSG_CONTROL_CAMERA:
                    // Acts only while the long-press flag holds, stepping joint 1 toward whichever
                    // camera button is held.
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            servos1Minus();
                        } else if (cameraRightMove) {
                            servos1Plus();
                        }
                    }
                    break;
                case MSG_CONTROL_LEFT:
                    // Each tick while a turn button is held steps 0.02 rad toward full lock, 0.6.
                    if (turnAngle < 0.6) {
                        turnAngle += 0.02;
                    }
                    turnAngle = keep2DoubleValue(turnAngle);
                    sendCarLRCmd(turnAngle);
                    break;
                case MSG_CONTROL_RIGHT:
                    // Mirror of the left ramp, bounded at -0.6 rad.
                    if (turnAngle > -0.6) {
                        turnAngle -= 0.02;
                    }
                    turnAngle = keep2DoubleValue(turnAngle);
                    sendCarLRCmd(turnAngle);
                    break;
            }
            return true;
        }
    }

    /**
     * Reads the global visible rectangle of each of the four joint images and returns true if any
     * of them overlaps touchViewRect; the logs record which ones did.
     */
    public boolean checkTouch() {
        boolean result = false;
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();
        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        if (Rect.intersects(joint2Rect, touchViewRect)) {
            result = true;
            Log.i("tellavan5", "joint2Rect包含");
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            result = true;
            Log.i("tellavan5", "joint3Rect包含");
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            result = true;
            Log.i("tellavan5", "joint4Rect包含");
        }
        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            result = true;
            Log.i("tellavan5", "joint4_2Rect包含");
        }
        Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
        return result;
    }

    /**
     * Layout is complete once the window gains focus, so the touch rectangle and the measured
     * sizes are read here. It runs on every focus change and recomputes both.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        // joints1 with a measured height of 400 gets pivot Y 0.925 × 400 = 370.
        joints3.setPivotX(JOINT_3_CENTER_WIDTH * joints3.getMeasuredWidth());
        joints3.setPivotY(JOINT_3_CENTER_HEIGHT * joints3.getMeasuredHeight());
        joints2.setPivotX(JOINT_2_CENTER_WIDTH * joints2.getMeasuredWidth());
        joints2.setPivotY(JOINT_2_CENTER_HEIGHT * joints2.getMeasuredHeight());
        joints1.setPivotX(JOINT_4_CENTER_WIDTH * joints1.getMeasuredWidth());
        joints1.setPivotY(JOINT_4_CENTER_HEIGHT * joints1.getMeasuredHeight());
    }

    /**
     * One TimerTask starts immediately and runs every 100 ms on the Timer's own thread. It only
     * counts ticks and posts messages; views and commands are changed in MsgCallBack.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                synchronized (JetRoverAckerROS2ControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE)    // 若发现标题正在显示
                {
                    cntTitle++;
                    // 250 ticks of 100 ms make the 25 seconds; the hide itself runs on the main
                    // thread.
                    if (cntTitle > 250)    // 若已经没有任何操作超过25秒
                    {
                        Message msgMessage = new Message();
                        msgMessage.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgMessage);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                Message msgSendTask = new Message();
                msgSendTask.what = MSG_SEND_TASK;
                mHandler.sendMessage(msgSendTask);
                timerCnt++;
                if (timerCnt >= 5) {
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgMessage);
                    timerCnt = 0;
                }
                boolean needControlArm = false;
                // Any slider off centre posts one arm-step message per tick, and that message
                // covers all joints at once.
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0
                            || hControlOriention[i] == 2) {
                        needControlArm = true;
                    }
                }
                if (needControlArm) {
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msgMessage);
                }
                // Five consecutive ticks with a plus button held set the long-press flag; from
                // then on, each tick posts a step until release.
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
                if (isPlusLongClick && plusPress) {
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msgMessage);
                }
                if (isMinusLongClick && minusPress) {
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msgMessage);
                }

                // There is no hold count here, so steering ramps from the first tick.
                if (leftTurnning) {
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_CONTROL_LEFT;
                    mHandler.sendMessage(msgMessage);
                }

                if (rightTurnning) {
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_CONTROL_RIGHT;
                    mHandler.sendMessage(msgMessage);
                }

                // Camera buttons need four ticks, and both share isLongClick.
                if (cameraLeftMove && !isLongClick) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }
                if (cameraRightMove && !isLongClick) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }
                if (isLongClick) {
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msgMessage);
                }
            }
        }, 0, 100);
    }

    /**
     * Gestures on the small video: a touch-down or tap shows the title, and a horizontal fling
     * steps joint 1.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverAckerROS2ControlActivity.this) { cntTitle = 0; }
            return false;
        }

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
            // 左右滑动转动1号舵机
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // A 120-pixel swipe at 800 px/s passes both the 70 and the 500 thresholds.
            if ((absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE)
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

                // A rightward swipe steps joint 1 up and a leftward one steps it down.
                if (e2.getX() > e1.getX())
                {
                    servos1Plus();
                } else {
                    servos1Minus();
                }
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                }

            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverAckerROS2ControlActivity.this) { cntTitle = 0; }
            return false;
        }

    };

    /**
     * Only the double tap acts: it returns joint 1 to 0 over 1 s.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            // No limit check is needed, since 0 lies inside the joint's range; the value is stored
            // whether or not the move is accepted.
            sliderValues[0] = 0;
            sendArmJoint(1, sliderValues[0], 1);
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }
    };

    /**
     * Absolute difference of two coordinates.
     */
    private float absSeft(float a, float b) {
        if (a > b) {
            return (a - b);
        } else {
            return (b - a);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    /**
     * Gravity mode only. The orientation sensor's values[2] decides between forward and backward,
     * and values[1] between left and right rotation. Whichever lies further outside its neutral
     * range wins, and a command goes out only when the resulting orientation differs from
     * curOriention.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (controlMode) {
            return;
        }
        float y, z;
        float[] values = event.values;
        y = values[1];
        z = values[2];
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // Inside the neutral window the car stops once, and zPrev is cleared because
            // needAdjust is true.
            if (z > FORWARD_ANGLE && z < BACKWARD_ANGLE && y < LEFT_ANGLE && y > RIGHT_ANGLE) {
                if (curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0, true);
                }
            } else {
                double zDistance = 0.0, yDistance = 0.0;
                // Distance past the nearest threshold, or 0 if within range; values[2] of 40 is 10
                // past BACKWARD_ANGLE.
                if (z > BACKWARD_ANGLE) {
                    zDistance = Math.abs(z - BACKWARD_ANGLE);
                } else if (z < FORWARD_ANGLE) {
                    zDistance = Math.abs(z - FORWARD_ANGLE);
                }
                if (y < RIGHT_ANGLE) {
                    yDistance = Math.abs(y - RIGHT_ANGLE);
                } else if (y > LEFT_ANGLE) {
                    yDistance = Math.abs(y - LEFT_ANGLE);
                }
                if (zDistance > yDistance) {
                    // RIGHT_ANGLE equals FORWARD_ANGLE (-15), so this matches when values[2] fell
                    // below -15: values[2] of -25 gives 10 on both sides and drives forward, while
                    // 40 gives 10 against 55 and drives backward.
                    if (zDistance == Math.abs(values[2] - RIGHT_ANGLE)) {
                        if (curOriention != 0) {
                            handShake.setOriention(0);
                            curOriention = 0;
                            sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0, true);
                        }
                    } else {
                        if (curOriention != 2) {
                            handShake.setOriention(2);
                            curOriention = 2;
                            sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0, true);
                        }
                    }
                } else {
                    // True when values[1] rose above LEFT_ANGLE, which gives rotation 3; a tilt
                    // below RIGHT_ANGLE gives orientation 1.
                    if (yDistance == Math.abs(values[1] - LEFT_ANGLE)) {
                        if (curOriention != 3) {
                            handShake.setOriention(3);
                            curOriention = 3;
                            // Pure rotation: angular z is six times the linear speed, 0.3611 × 6 =
                            // 2.1666, rounded to 2.17 at speed 80.
                            double value = convertSpeed(speedValue) * 6;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(value), false);
                        }
                    } else {
                        if (curOriention != 1) {
                            handShake.setOriention(1);
                            curOriention = 1;
                            // The negated left value: -2.17 at speed 80.
                            double value = -convertSpeed(speedValue) * 6;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(value), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear map from the slider value to a speed, rounded to two decimals before dividing by 100:
     * 80 gives 35.5556 + 0.55 = 36.1056, rounded to 36.11 and returned as 0.3611; 10 gives 4.99,
     * returned as 0.0499.
     */
    private double convertSpeed(int value) {
        double originValue = (double) value * 0.4444444444444444 + 0.55;
        originValue = keep2DoubleValue(originValue) / 100;
        return originValue;
    }
}
