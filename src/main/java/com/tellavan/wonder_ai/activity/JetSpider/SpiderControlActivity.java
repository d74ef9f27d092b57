/*
 * Remote-control screen that shows a robot's camera stream in two WebViews and sends JSON publish
 * messages over a WebSocket on port 9090 to make the robot walk, turn and change body attitude,
 * and to move its head and six arm servos. onCreate wires the widgets and starts a 50 ms Timer.
 * onResume loads the stream and opens the socket on a worker thread, and onPause resets the robot
 * before closing the socket. Touch listeners mostly set flags or orientation fields, and the timer
 * turns held states into repeated Handler messages or direct sends, so repeated motion follows the
 * tick rate. Arm angles live in sliderValues and are mirrored in text labels and rotated joint
 * images.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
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
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.ServoAttitudePi;
import com.tellavan.wonder_ai.view.VerticalController;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback target for the joystick, servo, vertical controller and remote-menu views.
 * These callbacks and the messages handled by MsgCallBack all end in the same send methods. Those
 * methods build a JSON object, log it and send it only while client is non-null and open, so
 * commands issued while disconnected are dropped without error.
 */
public class SpiderControlActivity extends Activity implements
        View.OnClickListener, HandShakeX.DirectionListener,
        ServoAttitudePi.ServoChangeListener,
        VerticalController.VerticalChangeListener,
        RemoteControlView.MenuListener {
    private HandShakeX handShakeView;
    private WebView mVideoView;
    private FileOutputStream photofile;
    /**
     * Filled from the "deviceip" intent extra and used as the host in both the video URL and the
     * WebSocket URI. If the extra is absent, Java string concatenation inserts the text "null" as
     * the host.
     */
    private String _deviceIp = "";
    private Bitmap bmp;

    private LinearLayout videoLayout;

    private Vibrator mVibrator;

    private RelativeLayout titleLayout;
    /**
     * cntTitle counts 50 ms ticks while the title bar is visible, and touches reset it under the
     * activity lock. timerCnt counts ticks between MSG_HALF_SECOND posts and is also zeroed when a
     * servo button is pressed.
     */
    private int timerCnt = 0, cntTitle = 0;
    private LinearLayout adjustLayout;
    /**
     * A single Timer thread runs the task scheduled in SetTimerTaskShowHide every 50 ms until
     * onDestroy cancels it. The thread keeps ticking while the activity is paused, but the task
     * returns at once while stopFlag is set.
     */
    Timer timerShow = new Timer();
    private SeekBar stepMarginSeekbar, stepHeightSeekbar, speedSeekBar;
    private TextView stepMarginTv, stepTv, speedTv, tv_size;
    private ImageView touchView;

    private ImageView tripodIco;
    private ImageView rippleIco;
    private LinearLayout rippleLayout;
    private LinearLayout triangleLayout;
    private TextView tripodTv;
    private TextView rippleTv;
    JWebSocketClient client;
    private RelativeLayout fullScreenLayout;
    private WebView mFullScreenVideoView;
    /**
     * Set after a stop is sent, so repeated -1 or -2 joystick callbacks produce only one stop
     * message. It is cleared when a new walking direction is sent.
     */
    private boolean sendStopFlag = false;
    /**
     * -1 means no view has claimed joystick input yet. onDirection claims it for the hand_shakex
     * view and ignores every call while any other positive id holds it.
     */
    private int touchViewId = -1;
    private HorizontalController heightController;
    /**
     * Gait value placed in each walk command: 2 while the triangle option is highlighted, 1 for
     * the ripple option. Each click handler switches only when the other value is active.
     */
    private int gaitFlag = 2;
    private int walkStep = 30;
    /**
     * -20 marks "not walking". For any direction of 0 or more, |-20 - direction| is at least 20,
     * so the first real direction always passes the 10-degree resend threshold. The speed seekbar
     * also reads this value to decide whether to resend a walk command.
     */
    private int prevDirection = -20;
    private boolean stopFlag = false;
    /**
     * Controller orientations take the values 0, 1 or 2, and 1 is neutral. While
     * heightControlOriention is not 1, the timer posts a move message on every tick.
     */
    private int vControlOriention = 1;
    private int heightControlOriention = 1;
    private int stepHeight = 20;
    private String url;
    /**
     * Menu type last selected in onMenuClicked. handleAttitudeCmd maps types 1 to 4 to a single
     * small roll or pitch step.
     */
    private int moveIndex = 0;
    /**
     * Tick counter for the held height buttons. Starting at -2 makes the first repeat wait longer
     * than the later ones; the timer task shows the trace.
     */
    private int zCnt = 0;
    private boolean zMinusFlag = false, zPlusFlag = false;
    private boolean firstCreate = true;
    private boolean turningLeft = false, turningRight = false;
    private Button zPlus, zMinus, leftBtn, rightBtn, cameraLeft, cameraRight;
    private SharedPreferences sp;

    /**
     * Bounds for slider index 5 in servosPlus, servosMinus and controlArm. The other indices use
     * ±120.
     */
    private static final int SERVO_CLAW_MAX = 60;
    private static final int SERVO_CLAW_MIN = -36;
    /**
     * Fractions of each joint layout's measured width and height, used as rotation pivots in
     * onWindowFocusChanged. A height of 0.95 puts the pivot near the bottom edge. The JOINT_4 pair
     * is applied to joints1.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;
    private RemoteControlView remoteControlView;
    private ImageView controlImag;
    private LinearLayout controlArmLayout;
    private ImageView joint2View, joint3View, joint4View, joint4_2View;
    private boolean cameraLeftMove = false, cameraRightMove = false;
    /**
     * Set by the timer once a camera button has been held for four ticks. While it is true, every
     * tick posts MSG_CONTROL_CAMERA.
     */
    boolean isLongClick;
    private int leftLongClickCnt = 0, rightLongClickCnt = 0;
    private int timeCount = 0;
    /**
     * Index i in hControllers, textViews, the servo buttons and sliderValues always refers to the
     * same joint. Index 0 is wired to the slider5 views and index 5 to slider1. Each view's tag
     * must hold its index as a decimal string, because the listeners parse the tag.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    private int[] hControlOriention = new int[6];
    /**
     * Message codes posted to mHandler. MsgCallBack acts on only some of them, and it returns true
     * for every code.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_ABSORB_LEFT = 9;
    public static final int MSG_ABSORB_MID = 10;
    public static final int MSG_ABSORB_RIGHT = 11;
    public static final int MSG_MOVE_UP = 12;
    public static final int MSG_MOVE_MID = 13;
    public static final int MSG_MOVE_DOWM = 14;
    public static final int MSG_MOVE_ARM = 15;
    public static final int MSG_RESET_ARM = 16;
    public static final int MSG_WRIST_LEFT = 17;
    public static final int MSG_WRIST_MID = 18;
    public static final int MSG_WRIST_RIGHT = 19;
    public static final int MSG_CLOSE_ARM = 20;
    public static final int MSG_MID_ARM = 21;
    public static final int MSG_RELEASE_ARM = 22;
    public static final int MSG_CONTROL_CAMERA = 23;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 24;
    public static final int MSG_SERVO_PLUS = 25;
    public static final int MSG_SERVO_MINUS = 26;
    private static final int JOINT1_MIN = -120;
    private static final int JOINT2_MIN = -120;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT4_MIN = -120;
    private static final int JOINT5_MIN = -120;
    private static final int JOINT6_MIN = -120;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT2_MAX = 120;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT4_MAX = 120;
    private static final int JOINT5_MAX = 120;
    private static final int JOINT6_MAX = 120;
    private int mode = 0;
    private int speed = 80;
    /**
     * Current angle in degrees of each arm servo. resetAllServo replaces these starting values
     * once the socket connects.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 48, 0};
    private Handler mHandler;
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    /**
     * Degrees added or removed by each press, and by each 50 ms timer tick during a hold.
     */
    private int step = 2;
    boolean isPlusLongClick = false, isMinusLongClick = false;
    boolean plusPress = false, minusPress = false;
    private int plusId, minusId;
    private int plusLongClickCnt = 0, minusLongClickCnt = 0;
    private RelativeLayout joints1, joints2, joints3;
    /**
     * Keep this rectangle up to date: touchViewRect is the screen rectangle of touchView, captured
     * once in onWindowFocusChanged and compared with the joint rectangles in checkTouch.
     */
    private double xPrev = 0, yPrev = 0, zPrev = 0;
    private Matrix matrix = new Matrix();
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    private boolean reseting = false;
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetspider_control);
        // The Handler is built on the main thread inside onCreate, so it uses the main looper.
        // Messages posted from the Timer thread therefore do their view work on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // Initial zoom in percent for the fullscreen view. It is the larger of two ratios, so the
        // stream fills the screen in both directions. Example: a 1080-high by 2340-wide screen
        // gives max(980·100/400 = 245, 2340·100/640 ≈ 365.6), which truncates to 365.
        double scale = Math.max(100.0 * (MainActivity.screenHigh - 100) / 400, 100.0 * MainActivity.screenWidth / 640);
        int initScale = (int) scale;
        mFullScreenVideoView.setInitialScale(initScale);
        WebSettings webSetting3 = mFullScreenVideoView.getSettings();
        webSetting3.setUseWideViewPort(true);
        webSetting3.setLoadWithOverviewMode(true);
        // consume move events so the fullscreen video cannot be scrolled
        mFullScreenVideoView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        videoLayout = findViewById(R.id.video_layout);
        adjustLayout = findViewById(R.id.adjust_layout);
        //初始化hands free
        handShakeView = findViewById(R.id.hand_shakex);
        handShakeView.setDirectionListener(this);

        //初始化移动方式
        tripodIco = findViewById(R.id.tripod_ico);
        tripodTv = findViewById(R.id.tripod_text);
        rippleIco = findViewById(R.id.ripple_ico);
        rippleTv = findViewById(R.id.ripple_text);
        rippleLayout = findViewById(R.id.ripple_layout);
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the triangle gait (2) is active, so a second tap on ripple does
                // nothing. It swaps text colors, icons and backgrounds so the selected option
                // shows the dark background.
                if (gaitFlag == 2) {
                    gaitFlag = 1;
                    rippleTv.setTextColor(Color.WHITE);
                    rippleIco.setImageResource(R.drawable.wave_w);
                    rippleLayout.setBackground(getDrawable(R.drawable.deep_rec_button_unpress));

                    tripodTv.setTextColor(Color.BLACK);
                    tripodIco.setImageResource(R.drawable.triangle_b);
                    triangleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));
                }
            }
        });
        triangleLayout = findViewById(R.id.triangle_layout);
        triangleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gaitFlag == 1) {
                    gaitFlag = 2;
                    rippleTv.setTextColor(Color.BLACK);
                    rippleIco.setImageResource(R.drawable.wave_b);
                    rippleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));

                    tripodTv.setTextColor(Color.WHITE);
                    tripodIco.setImageResource(R.drawable.triangle_w);
                    triangleLayout.setBackground(getDrawable(R.drawable.deep_rec_button_unpress));

                }
            }
        });

        sp = getSharedPreferences("jethexa", Context.MODE_PRIVATE);
        leftBtn = (Button) findViewById(R.id.ibtn_left1);
        rightBtn = (Button) findViewById(R.id.ibtn_right1);

        //旋转
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing starts an on-the-spot turn: zero stride and direction with rotation
                // 0.1, and the right button sends -0.1. Release or cancel sends a stop. Returning
                // false leaves the event unconsumed, so the button's own touch handling still
                // runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningLeft = true;
                    sendControlCmd(stepHeight, 0, 0, 0.1, true, speed);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningLeft = false;
                    Log.i("tellavan5", "left");
                    sendStopCmd();
                }
                return false;
            }
        });
        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningRight = true;
                    sendControlCmd(stepHeight, 0, 0, -0.1, true, speed);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningRight = false;
                    Log.i("tellavan5", "right");
                    sendStopCmd();
                }
                return false;
            }
        });

        walkStep = sp.getInt("rospider_walk_step", 30);
        stepMarginTv = findViewById(R.id.tv_step_margin);
        stepMarginSeekbar = findViewById(R.id.step_margin_seekbar);
        stepMarginTv.setText(String.valueOf(walkStep));
        // The seekbar stores stride minus 10, so a saved stride of 30 shows as progress 20. The
        // listener is attached after this call, so restoring the progress writes nothing back.
        stepMarginSeekbar.setProgress(walkStep - 10);
        stepMarginSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each later change, from the user or from code, sets walkStep to progress plus 10
                // and commits it synchronously to preferences.
                stepMarginTv.setText(String.valueOf(seekBar.getProgress() + 10));
                walkStep = seekBar.getProgress() + 10;
                sp.edit().putInt("rospider_walk_step", walkStep).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        speed = sp.getInt("rospider_speed", 80);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speed));
        speedSeekBar.setProgress(speed - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress + 10;
                speedTv.setText(String.valueOf(speed));
                sp.edit().putInt("rospider_speed", speed).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, resends the current motion so the new speed takes effect. While
                // walking, it resends the last joystick direction. While a turn button is held, it
                // resends a rotation scaled by walkStep, for example 45 × 0.314 / 50 = 0.2826,
                // instead of the fixed 0.1 sent when the button was first pressed.
                if (prevDirection != -20) {
                    sendControlCmd(stepHeight, walkStep, getControlOriention(prevDirection), 0, true, speed);
                } else if (turningLeft) {
                    sendControlCmd(stepHeight, 0, 0, walkStep * 0.314 / 50, true, speed);

                } else if (turningRight) {
                    sendControlCmd(stepHeight, 0, 0, walkStep * -0.314 / 50, true, speed);
                }
            }
        });

        //高度调整
        zPlus = findViewById(R.id.z_plus);
        zMinus = findViewById(R.id.z_minus);
        zMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zMinusFlag = true;
                    zCnt = -2;
                    sendAttitudeCmd2(0, 0, 0.04);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zMinusFlag = false;
                    zCnt = -2;
                }
                return false;
            }
        });
        zPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zPlusFlag = true;
                    zCnt = -2;
                    sendAttitudeCmd2(0, 0, -0.04);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zPlusFlag = false;
                    zCnt = -2;
                }
                return false;
            }
        });

        heightController = (HorizontalController) findViewById(R.id.height_control);
        heightController.setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
            @Override
            public void onHorizontalChange(View v, int orientation) {
                // Only stores the orientation. The timer task turns a non-neutral value into
                // MSG_MOVE_UP or MSG_MOVE_DOWM on every tick until the controller returns to 1.
                switch (orientation) {
                    case 0:
                        heightControlOriention = 0;
                        break;
                    case 1:
                        heightControlOriention = 1;
                        break;
                    case 2:
                        heightControlOriention = 2;
                        break;
                }
            }
        });

        //云台控制
        remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);
        controlImag = (ImageView) findViewById(R.id.iv_remote);
        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        joint2View = findViewById(R.id.joint_2);
        joint3View = findViewById(R.id.joint_3);
        joint4View = findViewById(R.id.joint_4);
        joint4_2View = findViewById(R.id.joint_4_2);
        touchView = findViewById(R.id.touch);
        joints3 = findViewById(R.id.joints_3);
        joints2 = findViewById(R.id.joints_2);
        joints1 = findViewById(R.id.joints_1);

        textViews[0] = findViewById(R.id.slider5_value);
        textViews[1] = findViewById(R.id.slider4_value);
        textViews[2] = findViewById(R.id.slider3_value);
        textViews[3] = findViewById(R.id.slider2_value);
        textViews[4] = findViewById(R.id.slider6_value);
        textViews[5] = findViewById(R.id.slider1_value);
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller6);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller1);

        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    // The slider index comes from the view tag; a tag that is not an integer
                    // string throws NumberFormatException. Motion depends on the stored
                    // hControlOriention entry, which the timer checks on each tick.
                    int index = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();
                    switch (orientation) {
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
                    // Pressing arms long-press tracking through plusPress and plusId. If the hold
                    // lasts more than eight ticks (450 ms), the timer posts MSG_SERVO_PLUS on
                    // every tick. Release or cancel applies one more step, so a short tap moves
                    // the servo exactly once.
                    int index = Integer.parseInt((String) v.getTag());
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            if (plusPress)
                                servosPlus(index);
                            plusPress = false;
                            break;
                        default:
                            break;
                    }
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
                    // Mirrors the plus buttons: minusPress and minusId drive the timer's repeat,
                    // and release applies one final servosMinus step.
                    int index = Integer.parseInt((String) v.getTag());
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if (minusPress)
                                servosMinus(index);
                            minusPress = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        // These run after the seekbar setup, so walking starts with stride 45 and height 30
        // whatever stride the seekbar shows. The next seekbar change replaces walkStep again.
        walkStep = 45;
        stepHeight = 30;

        setVideoViewTouch();

        // Started last because the timer task reads mHandler and many views that are assigned
        // above.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        //加载设备视频流
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        //连接socket
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Incoming socket messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The worker keeps its own reference to this client. After connectBlocking returns, it
        // checks whether client still refers to the same object. An onPause in the meantime sets
        // client to null, and a later onResume replaces it; in either case the stale socket is
        // closed. Otherwise it puts the robot into reset and moves the arm to the start pose,
        // posting resetAllServo to the UI thread because that method updates views.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else {
                        sendEnterResetCmd();
                        runOnUiThread(() -> resetAllServo());
                    }
                } catch (Exception e) {
                    // Connection failures are only printed, so the screen stays open with no
                    // socket and every later send is skipped.
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The reset commands go out before disconnectAllSocket, because once client is null the
        // send methods skip sending. Setting stopFlag afterwards makes the timer task idle.
        sendEnterResetCmd();
        resetAllServo();
        //关闭socket
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //清除摄像头缓存
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        // Selecting a type posts MSG_MOVE_ARM once, which applies a single 0.02 roll or pitch step
        // through handleAttitudeCmd, and shows the matching arrow image. Deselecting any type
        // shows remote_0, and deselecting type 5 also posts MSG_RESET_ARM.
        Message message = new Message();
        if (isSelected) {
            Log.w("tellavan", "type: =" + type + "     isSelected  : = " + isSelected);
            moveIndex = type;
            message.what = MSG_MOVE_ARM;
            mHandler.sendMessage(message);
            switch (type) {
                case 1:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_4));
                    break;
                case 2:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_1));
                    break;
                case 3:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_3));
                    break;
                case 4:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_2));
                    break;
                case 5:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_0));
                    break;
                default:
                    break;
            }
        } else {
            if (type == 5) {
                Message messagePoint = new Message();
                messagePoint.what = MSG_RESET_ARM;
                mHandler.sendMessage(messagePoint);
            }
            controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_0));
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once, on the first focus change, because by then the layout has been measured. The
        // pivots from getMeasuredWidth and getMeasuredHeight, and touchView's global rectangle,
        // are only valid after measuring.
        if (firstCreate) {
            super.onWindowFocusChanged(hasFocus);

            // The inline video zoom is the smaller of two ratios, so the whole frame fits.
            // Example: a 1080-high by 2340-wide screen gives min(270, 182.8), which truncates to
            // 182.
            double scale = Math.min(100.0 * MainActivity.screenHigh / 400, 100.0 * MainActivity.screenWidth / 1280);
            int initScale = (int) scale;
            mVideoView.setInitialScale(initScale);
            firstCreate = false;
            touchViewRect.setEmpty();
            touchView.getGlobalVisibleRect(touchViewRect);
            joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
            joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);

            joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
            joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);

            joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
            joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);

        }

    }

    //发送头部控制
    public void sendHeadCmd(String m) {
        // Maps a word to a relative head step of 0.05. "up" and "down" set y to +0.05 or -0.05,
        // and "left" and "right" set z. Any other word sends all zeros, and a null argument throws
        // before the try block. The step is published with duration 0.
        double y = 0, z = 0;
        if (m.equals("up")) {
            y = 0.05;
            z = 0.0;
        } else if (m.equals("down")) {
            y = -0.05;
            z = 0.0;
        } else if (m.equals("left")) {
            y = 0.0;
            z = 0.05;
        } else if (m.equals("right")) {
            y = 0.0;
            z = -0.05;
        }
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/set_head_relatively");

            JSONObject msg = new JSONObject();

            JSONObject translation = new JSONObject();
            translation.put("x", 0.0);
            translation.put("y", y);
            translation.put("z", z);
            msg.put("rotation", translation);
            msg.put("duration", 0.0);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Publishes an absolute head rotation of zero on every axis, with duration 1.
     */
    public void sendRestHeadCmd() {
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/set_head_absolute");

            JSONObject msg = new JSONObject();

            JSONObject translation = new JSONObject();
            translation.put("x", 0.0);
            translation.put("y", 0.0);
            translation.put("z", 0.0);
            msg.put("rotation", translation);
            msg.put("duration", 1);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
    }

    public void setVideoViewTouch() {
        //设置控制栏隐藏
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (SpiderControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        // Touching the inline video slides the arm panel out if it is showing. Returning true
        // consumes every event, so the WebView itself does not scroll.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }

                return true;
            }
        });
    }

    /**
     * client is set to null in the finally block even if close throws. That null is what makes the
     * send methods stop and what the onResume worker checks.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    // 减
    private void servosMinus(int i) {
        // Picks bounds by index: indices 1 to 4 use ±120, 5 uses the claw range 60 to -36, and 0
        // keeps the ±120 default. For indices 4 and 5, minus lowers the value; for 0 to 3 it
        // raises it, the reverse of servosPlus. At a bound the value is clamped and the phone
        // vibrates. Example: index 5 at -36 stays at -36 and vibrates.
        int max = JOINT2_MAX, min = JOINT2_MIN;
        switch (i) {
            case 1:
                max = JOINT1_MAX;
                min = JOINT1_MIN;
                break;
            case 2:
                max = JOINT2_MAX;
                min = JOINT2_MIN;
                break;
            case 3:
                max = JOINT3_MAX;
                min = JOINT3_MIN;
                break;
            case 4:
                max = JOINT4_MAX;
                min = JOINT4_MIN;
                break;
            case 5:
                max = SERVO_CLAW_MAX;
                min = SERVO_CLAW_MIN;
                break;
            default:
                break;
        }

        if (i >= 4) {
            if (sliderValues[i] > min) {

                // The stored value changes only when sendArmJoint returns true, and the label is
                // refreshed afterwards in either case.
                if (sendArmJoint(i, (sliderValues[i] - step), 0.02)) {
                    sliderValues[i] -= step;
                }
            } else {
                sliderValues[i] = min;
                playVibrator();
            }
        } else {
            if (sliderValues[i] < max) {
                if (sendArmJoint(i, (sliderValues[i] + step), 0.02)) {
                    sliderValues[i] += step;
                }
            } else {
                sliderValues[i] = max;
                playVibrator();
            }
        }
        textViews[i].setText(String.valueOf(sliderValues[i]));
    }

    // 加
    private void servosPlus(int i) {
        // Example: index 1 at 52 goes to the lower branch, sends 50, stores 50, shows "50" and
        // rotates joints3 to -50. Index 5 at 58 sends 60; the next press finds 60 not below the
        // maximum, clamps it and vibrates.
        int max = JOINT2_MAX, min = JOINT2_MIN;
        switch (i) {
            case 1:
                max = JOINT1_MAX;
                min = JOINT1_MIN;
                break;
            case 2:
                max = JOINT2_MAX;
                min = JOINT2_MIN;
                break;
            case 3:
                max = JOINT3_MAX;
                min = JOINT3_MIN;
                break;
            case 4:
                max = JOINT4_MAX;
                min = JOINT4_MIN;
                break;
            case 5:
                max = SERVO_CLAW_MAX;
                min = SERVO_CLAW_MIN;
                break;
            default:
                break;
        }

        if (i >= 4) {
            if (sliderValues[i] < max) {
                if (sendArmJoint(i, (sliderValues[i] + step), 0.02)) {
                    sliderValues[i] += step;
                }
            } else {
                sliderValues[i] = max;
                playVibrator();
            }
        } else {
            if (sliderValues[i] > min) {
                if (sendArmJoint(i, (sliderValues[i] - step), 0.02)) {
                    sliderValues[i] -= step;
                }
            } else {
                sliderValues[i] = min;
                playVibrator();
            }
        }
        textViews[i].setText(String.valueOf(sliderValues[i]));

    }

    /**
     * Sets all six values and labels to the start pose, then sends them in one message with a 1.5
     * s duration. reseting is true only while this method runs on the UI thread.
     */
    private void resetAllServo() {
        int target[] = {0, 52, -89, -84, 0, 0};
        reseting = true;
        for (int i = 0; i < 6; i++) {
            sliderValues[i] = target[i];
            textViews[i].setText(String.valueOf(target[i]));
        }
        sendArmJoint(target, 1.5);
        sliderValues[0] = 0;
        reseting = false;

    }

    /**
     * Redraws the joint images from sliderValues. Only indices 1 to 3 have images, as
     * setJointAngle shows.
     */
    private void backServo() {
        for (int i = 0; i < sliderValues.length; i++) {
            setJointAngle(i, sliderValues[i]);
        }
    }

    /**
     * Index 1 rotates joints3, index 2 rotates joints2 and index 3 rotates joints1, each by the
     * negated angle, so a value of 52 is drawn at -52 degrees. Other indices change nothing on
     * screen.
     */
    private void setJointAngle(int i, int angle) {
        if (i == 1) {
            joints3.setRotation(angle * -1);
        } else if (i == 2) {
            joints2.setRotation(angle * -1);
        } else if (i == 3) {
            joints1.setRotation(angle * -1);
        }
    }

    /**
     * Called on every tick while any horizontal slider is off center. Each off-center index moves
     * by step toward orientation 2 or 0, with the direction reversed below index 4, as in
     * servosPlus and servosMinus. Indices 0 to 4 use ±120 and index 5 the claw bounds. A value
     * held at a bound is clamped and vibrates again on every tick.
     */
    private void controlArm() {
        int max = JOINT2_MAX, min = JOINT2_MIN;
        for (int i = 0; i < hControlOriention.length; i++) {
            switch (i) {
                case 0:
                    case 1:
                        case 2:
                            case 3:
                                case 4:
                    max = JOINT1_MAX;
                min = JOINT1_MIN;
                break;
                case 5:
                    max = SERVO_CLAW_MAX;
                min = SERVO_CLAW_MIN;
                break;
                default:
                    break;
            }

            switch (hControlOriention[i]) {
                case 2:
                    if (i >= 4) {
                        if (sliderValues[i] < max) {
                            if (sendArmJoint(i, (sliderValues[i] + step), 0.02)) {
                                sliderValues[i] += step;
                            }
                        } else {
                            sliderValues[i] = max;
                            playVibrator();
                        }
                    } else {

                        if (sliderValues[i] > min) {
                            if (sendArmJoint(i, (sliderValues[i] - step), 0.02)) {
                                sliderValues[i] -= step;
                            }
                        } else {
                            sliderValues[i] = min;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));

                    break;
                case 0:
                    if (i >= 4) {
                        if (sliderValues[i] > min) {
                            if (sendArmJoint(i, (sliderValues[i] - step), 0.02)) {
                                sliderValues[i] -= step;
                            }
                        } else {
                            sliderValues[i] = min;
                            playVibrator();
                        }
                    } else {
                        if (sliderValues[i] < max) {
                            if (sendArmJoint(i, (sliderValues[i] + step), 0.02)) {
                                sliderValues[i] += step;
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
     * Recomputes each joint image's screen rectangle and returns true when any of them overlaps
     * touchViewRect. touchViewRect must already have been captured in onWindowFocusChanged.
     */
    public boolean checkTouch() {
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();
        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        boolean ret = false;
        if (Rect.intersects(joint2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint2Rect包含");
            ret = true;
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            Log.i("tellavan5", "joint3Rect包含");
            ret = true;
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4Rect包含");
            ret = true;
        }
        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4_2Rect包含");
            ret = true;
        }
        Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
        return ret;
    }

    /**
     * Updates the on-screen joint first, then publishes one servo entry to /servo_controller. The
     * servo id is index plus 19, so index 0 maps to 19 and index 5 to 24, and the position is in
     * degrees. It returns true even when the socket is closed or building the JSON fails, so
     * callers always commit the new value.
     */
    private boolean sendArmJoint(int servoId, int position, double duration) {
        setJointAngle(servoId, position);
        servoId += 19;
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/servo_controller");

            JSONObject msg = new JSONObject();
            JSONArray position1 = new JSONArray();

            JSONObject servo3 = new JSONObject();
            servo3.put("id", servoId);
            servo3.put("position", position);
            position1.put(servo3);
            msg.put("position_unit", "deg");
            msg.put("position", position1);
            msg.put("duration", duration);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Sends every target in one message, with element i going to servo i + 19, so all joints move
     * together over the given duration.
     */
    private boolean sendArmJoint(int[] targets, double duration) {
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/servo_controller");
            JSONObject msg = new JSONObject();
            JSONArray position1 = new JSONArray();

            for (int i = 0; i < targets.length; i++) {
                JSONObject servo3 = new JSONObject();
                int id = i + 19;
                servo3.put("id", id);
                servo3.put("position", targets[i]);
                position1.put(servo3);
                if ((id) < 5 && (id) > 1) {
                    setJointAngle(id, targets[i]);
                }
            }
            msg.put("position_unit", "deg");
            msg.put("position", position1);
            msg.put("duration", duration);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onVerticalChange(int orientation) {
        // Stores the orientation and posts one matching message. MSG_MOVE_UP and MSG_MOVE_DOWM
        // send translation z of +2 or -2, and mid does nothing. A value outside 0 to 2 posts a
        // message with what 0, which the handler ignores.
        vControlOriention = orientation;
        Message msg = new Message();
        switch (vControlOriention) {
            case 0:
                msg.what = MSG_MOVE_DOWM;
                Log.d("tellavan", "low");
                break;
            case 1:
                msg.what = MSG_MOVE_MID;
                Log.d("tellavan", "mid");
                break;
            case 2:
                msg.what = MSG_MOVE_UP;
                Log.d("tellavan", "high");
                break;
            default:
                break;
        }
        mHandler.sendMessage(msg);
    }

    @Override
    public void onAttitudeChange(int type) {

    }

    @Override
    public void onClick(View view) {
        // Handles clicks for views that use this activity as their click listener, chosen by view
        // id.
        switch (view.getId()) {
            case R.id.left_button:
                onBackPressed();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // The toast depends only on the boolean that DisplayUtils.getBitmap returns. On
                // success it adds the shared photo path from SearchDeviceActivity.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.ibtn_middle1:
                //复位
                sendAttentionCmd();
                break;
            case R.id.fullscreen:
                // Fullscreen loads the same stream URL into the second WebView and pauses the
                // inline one. The back button blanks the fullscreen view and resumes and reloads
                // the inline one, so only one view plays the stream at a time.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(
                            getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.fullscreen_back_button:

                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
            default:
                break;
        }

    }

    //震动
    private void playVibrator() {
        if (null != mVibrator) {
            // A 30 ms pulse, used for limits and sent directions; it is skipped if the service
            // lookup returned null.
            mVibrator.vibrate(30);
        }
    }

    /**
     * Sorts an angle into sectors: 45 to 134 gives 1, 135 to 224 gives 3, 225 to 314 gives 2, and
     * anything below 45 or from 315 up gives 4.
     */
    private int getOrientation(int direction) {
        if (direction >= 45 && direction < 135) {
            return 1;
        } else if (direction >= 135 && direction < 225) {
            return 3;
        } else if (direction >= 225 && direction < 315) {
            return 2;
        } else if (direction < 315 && direction >= 45) {
            return 0;
        } else {
            return 4;
        }

    }

    @Override
    public synchronized void onDirection(int direction) {
        // Synchronized so the claim on touchViewId and the send it guards are not interleaved. The
        // first call with no owner claims input for the hand_shakex view.
        if (touchViewId != R.id.hand_shakex) {
            if (touchViewId <= 0)
                touchViewId = R.id.hand_shakex;
            else {
                return;
            }
        }
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd(int direction) {
        // -1 and -2 both mean stop. Any other direction is resent only when it differs from the
        // last sent one by more than 10. For example, 90 to 97 is skipped, while 90 to 105 is sent
        // and vibrates.
        if (direction == -2 || direction == -1) {
            if (!sendStopFlag) {
                Log.e("tellavan5", "停止");
                sendStopCmd();
                sendStopFlag = true;
                prevDirection = -20;
            }
        } else {
            if (Math.abs(prevDirection - direction) > 10) {
                Log.e("tellavan2", String.valueOf(direction));
                sendControlCmd(stepHeight, walkStep, getControlOriention(direction), 0, true, speed);
                prevDirection = direction;
                sendStopFlag = false;
                playVibrator();
            }
        }

    }

    /**
     * Type 1 sends roll +0.02, 2 sends pitch -0.02, 3 sends roll -0.02 and 4 sends pitch +0.02.
     * Type 5 and any other value send nothing.
     */
    private void handleAttitudeCmd() {
        switch (moveIndex) {
            case 1:
                sendAttitudeCmd2(0.02, 0, 0);
                break;
            case 2:
                sendAttitudeCmd2(0, -0.02, 0);
                break;
            case 3:
                sendAttitudeCmd2(-0.02, 0, 0);
                break;
            case 4:
                sendAttitudeCmd2(0, 0.02, 0);
                break;
            case 5:
                break;
            default:
                break;
        }
    }

    /**
     * Rotates the joystick angle by -90 and wraps values below 90 upward, then divides by 57.3 and
     * rounds to two places. Examples: 30 becomes 300, giving 5.2356 and then 5.24; 180 becomes 90,
     * giving 1.57; 90 gives 0.0.
     */
    private double getControlOriention(int oriention) {
        if (oriention < 90) {
            oriention += 270;
        } else {
            oriention -= 90;
        }
        return keep2DoubleValue(oriention / 57.3);
    }

    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value before rounding HALF_UP to two
        // places. So 0.6778 becomes 0.68, but 1.005, stored just below itself, becomes 1.0.
        BigDecimal bg = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
        return bg.doubleValue();

    }

    private double getRadians(int progress) {
        // Plain division with no rounding, so 90 gives about 1.5707.
        return progress / 57.3;
    }

    /**
     * Runs on the main thread for messages posted by the timer and the listeners. MSG_SERVO_PLUS
     * and MSG_SERVO_MINUS act on the plusId or minusId saved when the button was pressed.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_MOVE_MID:
                    break;
                case MSG_MOVE_UP:
                    Log.d("tellavan", "MSG_MOVE_UP");
                    sendAttitudeCmd(0, 0, 2, 0, 0, 0);
                    break;
                case MSG_MOVE_DOWM:
                    Log.d("tellavan", "MSG_MOVE_DOWM");
                    sendAttitudeCmd(0, 0, -2, 0, 0, 0);
                    break;
                case MSG_MOVE_ARM:
                    handleAttitudeCmd();
                    break;
                case MSG_CONTROL_CAMERA:
                    // Head steps are sent only once a camera press has turned into a long press,
                    // and each message moves the head by one 0.05 step.
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            sendHeadCmd("left");
                        } else if (cameraRightMove) {
                            sendHeadCmd("right");
                        }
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
                default:
                    break;
            }
            return true;
        }

    }

    /**
     * Gait 0 with interrupt set stops the current walk right away.
     */
    public void sendStopCmd() {
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/traveling");

            JSONObject msg = new JSONObject();

            msg.put("gait", 0);

            msg.put("interrupt", true);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
    }


    //发送站立指令
    public void sendAttentionCmd() {
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/traveling");

            JSONObject msg = new JSONObject();

            msg.put("gait", -2);

            msg.put("interrupt", true);
            msg.put("time", 1);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
    }

    public void sendControlCmd(int h, int s, double d, double r, boolean i, double v) {
        // Maps speed to a step time in seconds: (300 + (100 - v) · 1700 / 90) / 1000, rounded to
        // two places. Example: v = 80 gives (300 + 377.78) / 1000 = 0.68; v = 100 gives 0.3; v =
        // 10 gives 2.0. Higher speed therefore means a shorter time.
        double speedValue = keep2DoubleValue((300 + (100 - v) * 1700 / 90) / 1000);
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/traveling");

            JSONObject msg = new JSONObject();

            msg.put("gait", gaitFlag);

            msg.put("stride", s);
            msg.put("height", h);

            msg.put("direction", d);
            msg.put("rotation", r);

            msg.put("time", speedValue);
            // steps of 0 with relative_height set are sent with every walk and turn. The gait
            // comes from gaitFlag at call time, so a gait change applies to the next command.
            msg.put("steps", 0);

            msg.put("interrupt", i);
            msg.put("relative_height", true);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {

        }
    }


    /**
     * Publishes a translation and an Euler rotation together, with no duration field. The timer's
     * height messages use only translation z.
     */
    public void sendAttitudeCmd(double x, double y, double z, double roll, double pitch, double yaw) {
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/pose_transform_euler");

            JSONObject msg = new JSONObject();

            JSONObject translation = new JSONObject();
            translation.put("x", x);
            translation.put("y", y);
            translation.put("z", z);
            msg.put("translation", translation);

            JSONObject rotation = new JSONObject();
            rotation.put("x", roll);
            rotation.put("y", pitch);
            rotation.put("z", yaw);

            msg.put("rotation", rotation);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Publishes a rotation only, with duration 0.1. The roll, pitch and yaw arguments fill
     * rotation x, y and z. Callers pass small steps of 0.02 or 0.04 per call.
     */
    public void sendAttitudeCmd2(double roll, double pitch, double yaw) {
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/pose_transform_euler");

            JSONObject msg = new JSONObject();

            JSONObject rotation = new JSONObject();
            rotation.put("x", roll);
            rotation.put("y", pitch);
            rotation.put("z", yaw);

            msg.put("rotation", rotation);
            msg.put("duration", 0.1);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gait -5 with interrupt false is sent right after connecting and again in onPause, before the
     * socket closes.
     */
    public void sendEnterResetCmd() {
        try {
            JSONObject ros = new JSONObject();
            ros.put("op", "publish");
            ros.put("topic", "/controller/traveling");

            JSONObject msg = new JSONObject();

            msg.put("gait", -5);

            msg.put("interrupt", false);

            ros.put("msg", msg);
            Log.i("tellavan3", ros.toString());
            if (client != null && client.isOpen()) {
                client.send(ros.toString());
            }
        } catch (Exception e) {
        }
    }


    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused, no counters advance and nothing is posted or sent.
                if (stopFlag) return;
                // The title bar hides after 501 consecutive visible ticks, about 25 seconds. Any
                // touch on the video area resets the count under this lock.
                synchronized (SpiderControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                }

                Message sendMsg = new Message();
                sendMsg.what = MSG_SEND_TASK;
                mHandler.sendMessage(sendMsg);
                // After six ticks (300 ms), MSG_HALF_SECOND is posted and the count restarts.
                timerCnt += 1;
                if (timerCnt >= 6) {
                    sendMsg = new Message();
                    sendMsg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(sendMsg);
                    timerCnt = 0;
                }

                // Posts MSG_MOVE_UP or MSG_MOVE_DOWM on every tick while the height slider is off
                // center, which sends a translation z of ±2 every 50 ms.
                if ((heightControlOriention != 1)) {
                    Message msg = new Message();
                    if (heightControlOriention == 0) {
                        msg.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg);
                    }
                }
                // zCnt trace for a held button: -2, -1, 0, 1, 2 (send, reset to 0), 1, 2 (send).
                // These sends run on the timer thread itself, not through mHandler.
                if (!(zMinusFlag || zPlusFlag)) {
                    zCnt = -2;
                }
                if (zMinusFlag) {
                    zCnt++;
                    if (zCnt >= 2) {
                        zCnt = 0;
                        sendAttitudeCmd2(0, 0, 0.04);
                    }
                }
                if (zPlusFlag) {
                    zCnt++;
                    if (zCnt >= 2) {
                        zCnt = 0;
                        sendAttitudeCmd2(0, 0, -0.04);
                    }
                }

                // A camera button held for four ticks (200 ms) turns on isLongClick. Releasing it,
                // or holding it after the long press starts, keeps the counters at zero.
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
                    timeCount += 1;
                    // timeCount is always above 0 after the increment, so MSG_CONTROL_CAMERA is
                    // posted on every tick of a long press.
                    if (timeCount > 0) {
                        timeCount = 0;
                        Message msg = new Message();
                        msg.what = MSG_CONTROL_CAMERA;
                        mHandler.sendMessage(msg);
                    }
                }

                // Posts MSG_HORIZONTAL_SLIDER_CHANGE once per tick if any arm slider is off
                // center, and controlArm then steps every off-center joint.
                boolean send = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        send = true;
                    }
                }
                if (send) {
                    Message msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);

                }
                // long click
                if (plusPress && !isPlusLongClick) {
                    // Counts to nine ticks (450 ms) before a held servo button counts as a long
                    // press.
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 8) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 8) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                // During a long press, one servo step of 2 degrees is posted every tick, about 40
                // degrees per second, until release clears plusPress or minusPress.
                if (isPlusLongClick && plusPress) {
                    Message msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }
                if (isMinusLongClick && minusPress) {
                    Message msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }

            }
        }, 0, 50);
    }

}
