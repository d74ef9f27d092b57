/*
 * Remote-controls a wheeled chassis and a six-joint arm from the phone, showing a camera stream
 * from the device in a WebView and sending JSON "publish" messages over a websocket. Drive
 * commands come from the joystick, the two rotate buttons, or phone tilt through the orientation
 * sensor; sendCarCmd turns each into one message on the velocity topic. Arm commands come from
 * per-joint plus/minus buttons, horizontal controllers, camera buttons and video flings;
 * sendArmJoint moves the on-screen drawing first and sends nothing if the drawing would overlap
 * touchView. sliderValues holds the last angle stored for each slot. A Timer thread ticks every
 * 100 ms and posts messages to mHandler, whose MsgCallBack does the repeated stepping on the main
 * thread.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Joystick callbacks arrive through onDirection, button clicks through onClick and tilt readings
 * through onSensorChanged. The websocket client is built in onResume and disconnected in onPause,
 * so commands before the first onResume or after a pause are built and logged but not sent.
 */
public class JetAutoPro6ServosControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener {


    private static final int SERVO_CLAW_MIN = 0;
    private static final int SERVO_CLAW_MAX = 120;

    /**
     * Limits in degrees, indexed by sliderValues slot: slot 0 uses JOINT1, 1 uses JOINT2, 2 uses
     * JOINT3 and 3 uses JOINT4. Slot 4 uses 0 to JOINT4_MAX. Slot 5 uses JOINT5 in
     * servosPlus/servosMinus and JOINT6 in controlArm, which hold the same range. The camera
     * buttons and flings step slot 0 within their own fixed -90 to 90 instead.
     */
    private static final int JOINT1_MIN = -120;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT4_MIN = -90;
    private static final int JOINT4_MAX = 120;
    private static final int JOINT5_MIN = -90;
    private static final int JOINT5_MAX = 90;
    private static final int JOINT6_MIN = -90;
    private static final int JOINT6_MAX = 90;

    /**
     * Pivot points as fractions of each joint layout's measured size, applied in
     * onWindowFocusChanged. For example, a layout 200 px tall with 0.95 gets pivotY 190, near its
     * bottom edge. joints3 uses the JOINT_3 pair, joints2 the JOINT_2 pair and joints1 the JOINT_4
     * pair.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;

    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;

    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;

    /**
     * Both thresholds must be exceeded for onFling to step slot 0. The distance is the horizontal
     * gap in pixels between the down and up events, and the velocity is GestureDetector's
     * horizontal speed in pixels per second.
     */
    private static final int FLING_MIN_DISTANCE = 70;// 移动最小距离
    private static final int FLING_MIN_VELOCITY = 500;// 移动最小速度

    /**
     * Read from the Intent in onCreate. The IP builds both the stream URL (port 8080) and the
     * websocket URL (port 9090).
     */
    private String _deviceIp = "";
    private String _deviceId = "";

    private WebView mVideoView;

    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private LinearLayout controlArmLayout;
    private RelativeLayout fullScreenLayout;

    private WebView mFullScreenVideoView;

    private ImageView joint2View;
    private ImageView joint3View;
    private ImageView joint4View;
    private ImageView joint4_2View;
    private ImageView touchView;

    /**
     * Created in onCreate on the main thread, so MsgCallBack runs there. Timer-thread messages are
     * handled on the UI thread through it.
     */
    private Handler mHandler;

    private SharedPreferences sp;

    /**
     * timerCnt counts ticks toward MSG_HALF_SECOND and is also zeroed when a plus or minus button
     * goes down. cntTitle counts ticks while the title bar is visible and is guarded by the
     * activity's monitor, because the timer thread and touch handlers both change it.
     */
    private int timerCnt = 0;
    private int cntTitle = 0;

    /**
     * Advanced once per MSG_HALF_SECOND and wrapped back to 0 after 6.
     */
    private int Heartbeat = 0;

    /**
     * A single TimerTask runs on this Timer's own thread every 100 ms, starting in onCreate. It is
     * cancelled in onDestroy.
     */
    Timer timerShow = new Timer();

    private boolean msgNeedSend = true;

    /**
     * Starts at -1, so the first joystick event claims it for R.id.hand_shake. Later events then
     * pass the check in onDirection.
     */
    private int touchViewId = -1;

    /**
     * Speed level shown on the seekbar, equal to progress + 10. It is saved under
     * "jetauto_pro_speed" with a default of 80, and convertSpeed turns it into a chassis speed.
     */
    private int speedValue = 80;

    private SeekBar seekbar;
    private TextView tv_size1;

    /**
     * Last arguments passed to sendCarCmd. zPrev holds the yaw argument, not linear z. The rotate
     * buttons reuse xPrev/yPrev so translation continues while turning, and joystick commands
     * reuse zPrev so turning continues while translating.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;

    /**
     * Values for Message.what. MsgCallBack acts on HIDE_VIDEO_TITLE, HALF_SECOND,
     * HORIZONTAL_SLIDER_CHANGE, SERVO_PLUS, SERVO_MINUS and SWITCH_CLOSE. Any other value just
     * returns true.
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

    /**
     * Tilt thresholds in degrees, compared in onSensorChanged with orientation values[2] (the z
     * checks) and values[1] (the y checks). The car stops while z is strictly between -15 and 30
     * and y is strictly between -15 and 15.
     */
    public static final int FORWARD_ANGLE = -15;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;

    /**
     * Static copies of the display size in pixels, written in onCreate.
     */
    public static int screenWidth;
    public static int screenHight;

    private Matrix matrix = new Matrix();

    private Vibrator mVibrator;

    private HandShakeX handShake;
    private Button ibtn_left1;
    private Button ibtn_right1;

    /**
     * All six-element arrays here are indexed by slot, but the layout ids run the other way. Slot
     * 0 is wired to the "5" views, slot 1 to "4", slot 2 to "3", slot 3 to "2", slot 4 to "1" and
     * slot 5 to "6".
     */
    private HorizontalController hControllers[] = new HorizontalController[6];
    private TextView textViews[] = new TextView[6];

    /**
     * Per slot: 0 = left, 1 = centre, 2 = right, written by the controller listeners. The timer
     * steps every slot that is not 1 on each tick.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Last stored angle in degrees per slot, updated only when sendArmJoint accepts a step.
     * onResume's reset overwrites it with the reset pose.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 48, 0}; //舵机角度

    private ImageButton servosPlusButton[] = new ImageButton[6];

    private ImageButton servosMinusButton[] = new ImageButton[6];

    private ImageButton cameraSwitch;

    /**
     * true selects the astra_cam stream topic and false the usb_cam topic. Toggled by the
     * camera_switch click.
     */
    private boolean cameraDeep = true;

    private Button cameraLeft;
    private Button cameraRight;

    /**
     * Shared by both camera buttons. Set by the timer after a hold, it makes every following tick
     * step slot 0 until release.
     */
    boolean isLongClick;

    /**
     * Hold state for the plus/minus joint buttons. ACTION_DOWN sets plusPress/minusPress and
     * remembers the slot in plusId/minusId. The timer counts held ticks in the *Cnt fields and,
     * once a count passes 4, sets the long-click flag and posts a step every tick.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;

    boolean plusPress = false;
    boolean minusPress = false;

    private int plusId = 0;
    private int minusId = 0;

    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;

    /**
     * Degrees moved per step by every stepping path.
     */
    private int step = 5;

    private SwitchButton switchButton;

    /**
     * true for joystick driving and false for tilt driving, always the inverse of switchButton's
     * checked state. sendOrientionCmd and onSensorChanged each return early in the other mode.
     */
    private boolean controlMode = true;

    /**
     * Last tilt direction sent: -2 stop, 0 forward, 1 direction 0, 2 backward, 3 direction 180.
     * onSensorChanged only sends when this changes, so holding a tilt does not flood the socket.
     */
    private int curOriention = -2;

    private GestureDetector mGestureDetector = null;


    /**
     * touchViewRect is captured once per focus change in screen coordinates. The four joint rects
     * are refilled on every checkTouch call.
     */
    private Rect touchViewRect = new Rect();

    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();

    private SensorManager mSensorManager;

    private RelativeLayout joints3;
    private RelativeLayout joints2;
    private RelativeLayout joints1;
    private String url;

    /**
     * true only inside resetAllServo, so sendArmJoint skips the overlap test and every reset joint
     * is sent.
     */
    private boolean reseting = false;
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;

    private FileOutputStream photofile;
    private Bitmap bmp;

    /**
     * Replaced with a new instance on each onResume. Send paths skip sending while it is null or
     * not open.
     */
    JWebSocketClient client;

    /**
     * Binds views, wires all touch and change listeners, restores the saved speed and starts the
     * 100 ms timer. The websocket and stream are not opened here; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetautopro_control_6servos);
        Log.e("VideoActivity", "onCreate");

        // The Callback constructor binds to the current thread's looper. Timer-thread sends are
        // therefore handled on the main thread.
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight );

        Intent intent = getIntent();
        // 获取Intent中的设备地址
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);


        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // The initial zoom percentage fits a 480-high by 896-wide frame by taking the smaller
        // ratio. For example, on 1080 × 2340 it computes 225 and 261.2 and keeps 225; the 3s
        // cancel out.
        double initialscaleSize = Math.min((100 * (double) MainActivity.screenHigh / 480), (100 * (double) 3 * MainActivity.screenWidth / (3 * 896)));
        mVideoView.setInitialScale((int)initialscaleSize);

        joint2View = (ImageView) findViewById(R.id.joint_2);
        joint3View = (ImageView) findViewById(R.id.joint_3);
        joint4View = (ImageView) findViewById(R.id.joint_4);
        joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
        touchView = (ImageView) findViewById(R.id.touch);

        joints3 = (RelativeLayout) findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) findViewById(R.id.joints_1);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);

        // The full-screen view takes the larger of the 480-high and 640-wide ratios so the frame
        // fills the screen. On 1080 × 2340 it computes 225 and 365.6 and keeps 365.
        double fullscreenSize = Math.max((100 * (double) MainActivity.screenHigh / 480), (100 * (double) MainActivity.screenWidth / 640));
        mFullScreenVideoView.setInitialScale((int)fullscreenSize);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // Returning true for ACTION_MOVE consumes drags so the full-screen page does not scroll.
        // Other actions go on to the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        handShake = (HandShakeX) findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);

        textViews[0] = (TextView) findViewById(R.id.slider5_value);
        textViews[1] = (TextView) findViewById(R.id.slider4_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);
        textViews[3] = (TextView) findViewById(R.id.slider2_value);
        textViews[4] = (TextView) findViewById(R.id.slider1_value);
        textViews[5] = (TextView) findViewById(R.id.slider6_value);

        // Shows the initial angles before any reset arrives.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }


        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller6);

        // 0 = 左, 1 = 中, 2 = 右
        for (int i = 0; i < hControlOriention.length; i++) {
            // Every controller starts centred, so the timer steps nothing until one is pushed.
            hControlOriention[i] = 1;
        }


        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {

                @Override
                public void onHorizontalChange(View v, int ori) {
                    // The controller's tag must be a numeric string naming its slot, or parseInt
                    // throws. This listener only records the direction; the stepping happens on
                    // the timer, which checks hControlOriention every tick.
                    int id = Integer.parseInt((String) v.getTag());

                    Message msg = new Message();
                    switch (ori) {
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


        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_5);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_4);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_1);
        servosPlusButton[5] = (ImageButton) findViewById(R.id.right_6);

        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The tag gives the slot. Returning false leaves the event to the button's
                    // normal pressed-state handling.
                    int id = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;

                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            // A short tap steps once here on release. After a hold, this adds one
                            // last step on top of the timer's repeats.
                            if (plusPress) {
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

        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_5);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_4);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_1);
        servosMinusButton[5] = (ImageButton) findViewById(R.id.left_6);

        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Mirror of the plus listener. minusPress and minusId drive the timer's
                    // repeat, and release applies one more step.
                    int id = Integer.parseInt((String) v.getTag());

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;

                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if (minusPress) {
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


        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Rotates at yaw = 6 × convertSpeed(speedValue) while keeping the last
                        // linear x and y. At speed 80 that is 6 × 0.3611 = 2.1666, sent as 2.17.
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(6 * convertSpeed(speedValue)));
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Release sends yaw 0 but keeps x and y, so any joystick translation
                        // continues.
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                    default:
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
                        // convertSpeed(-80) is -0.55 - 35.5556 = -36.1056, rounded to -36.11,
                        // divided by 100 = -0.3611. Times 6 gives -2.1666, sent as -2.17.
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(6 * convertSpeed(-speedValue)));
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                }

                return false;
            }
        });

        sp = getSharedPreferences("jetauto_pro", MODE_PRIVATE);
        speedValue = sp.getInt("jetauto_pro_speed", 80);

        seekbar = findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The bar's progress is the speed minus 10. The default 80 therefore sets progress 70, and
        // progress 0 gives speed 10.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit writes synchronously on every progress change, so the last value survives
                // a restart.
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

                controlMode = !isChecked;

                if (isChecked) {
                    // Without a gyroscope the switch is turned back off through MSG_SWITCH_CLOSE,
                    // handled after this callback returns. controlMode stays false until the
                    // unchecked callback runs.
                    if (!existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();

                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // Leaving tilt mode resets the tilt state and indicator and stops the car.
                    // Otherwise the last tilt command would keep running.
                    curOriention = -2;
                    handShake.setOriention(-2);
                    sendCarCmd(0, 0, 0, 0);
                }
            }
        });


        cameraLeft = (Button) findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Both camera buttons share isLongClick. The timer sets it after six ticks
                        // (about 0.6 s) of holding, then steps joint 0 on every tick.
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        // As with the joint buttons, release steps once. Holding adds timer-driven
                        // steps every tick after six ticks.
                        if (cameraLeftMove) {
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
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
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


        // The detector is fed only from mVideoView's touch listener, where flings step slot 0 and
        // a double tap centres it.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();

        // Starts the 100 ms tick that drives title hiding, long-press repeats and the horizontal
        // controllers.
        SetTimerTaskShowHide();
    }

    /**
     * getDefaultSensor returns null when the device has no gyroscope, so this reports false there.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager mSensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        return gyroscope != null;
    }

    /**
     * Both listeners return true so the layouts keep receiving the whole gesture. Any touch on the
     * video area shows the title bar and restarts its 25 s auto-hide count.
     */
    public void setVideoViewTouch() {

        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");

                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoPro6ServosControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });


        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector gets every event, including moves, so onFling and onDoubleTap can
                // fire. Its return value is ignored.
                mGestureDetector.onTouchEvent(event);


                // Any touch on the video slides the arm panel out if it is open.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation myAni = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(myAni);
                }

                return true;
            }
        });
    }


    /**
     * Rounds to 2 decimals with mode 4, BigDecimal.ROUND_HALF_UP, using the exact binary value of
     * the double. For example, 36.1056 becomes 36.11, while 2.675, stored just below that, becomes
     * 2.67.
     */
    private double keep2DoubleValue(double dou) {
        BigDecimal bd = new BigDecimal(dou);
        bd = bd.setScale(2, 4);
        return bd.doubleValue();
    }

    /**
     * Does nothing when the vibrator service was unavailable in onCreate.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }


    /**
     * Joystick callback, synchronized on the activity. Once touchViewId is R.id.hand_shake, every
     * direction passes straight to sendOrientionCmd.
     */
    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) return;

            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);
    }

    /**
     * Direction is in degrees, with 90 moving forward and 0 moving sideways to negative y, as
     * getAheadValue and getYawValue compute. Only active in joystick mode.
     */
    private void sendOrientionCmd(int direction) {

        if (!controlMode) return;

        // -2 / -1 表示停止
        if (direction == -2 || direction == -1) {
            // A stop zeroes translation but resends zPrev, so a rotate button still held keeps
            // turning.
            Log.e("tellavan2", "停止");
            sendCarCmd(0, 0, 0, zPrev);
            return;
        }


        // Snaps angles strictly within 15 degrees of a cardinal direction, so a slightly off-axis
        // push drives straight. For example, 80 becomes 90, but 15 and 75 themselves stay
        // unchanged. Angles from 345 up wrap to 0.
        if (direction > 345 || direction < 15) {
            direction = 0;
        } else if (direction > 75 && direction < 105) {
            direction = 90;
        } else if (direction > 165 && direction < 195) {
            direction = 180;
        } else if (direction > 255 && direction < 285) {
            direction = 270;
        }
        Log.e("tellavan2", "修复后的direction:" + String.valueOf(direction));
        Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(direction)));

        Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(direction)));
        sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev);
    }

    /**
     * Divides by 57.3 as an approximation of 180/π. For example, 90 gives 1.5707, close to π/2.
     */
    private double getRadians(int degress) {
        return degress / 57.3;
    }

    /**
     * Every branch reduces to speed × sin(direction) for 0 to 360, and anything outside gives 0.
     * At speed 80 (0.3611), 90 gives 0.36 and 45 gives 0.3611 × 0.7071 = 0.2553, rounded to 0.26.
     */
    private double getAheadValue(int degress) {
        double value = 0;
        double speed = convertSpeed(speedValue);
        if (degress >= 0 && degress <= 90) {
            value = speed * Math.sin(getRadians(degress));
        } else if (degress > 90 && degress <= 180) {
            value = speed * Math.sin(getRadians(180 - degress));
        } else if (degress > 180 && degress <= 270) {
            value = -speed * Math.cos(getRadians(270 - degress));
        } else if (degress > 270 && degress <= 360) {
            value = -speed * Math.sin(getRadians(360 - degress));
        }

        return keep2DoubleValue(value);
    }

    /**
     * Every branch reduces to -speed × cos(direction), and the caller sends it as linear y. At
     * speed 80, 0 gives -0.36, 180 gives 0.36 and 90 rounds to 0.
     */
    private double getYawValue(int degress) {
        double value = 0;
        double speed = convertSpeed(speedValue);
        if (degress >= 0 && degress <= 90) {
            value = -speed * Math.cos(getRadians(degress));
        } else if (degress > 90 && degress <= 180) {
            value = speed * Math.cos(getRadians(180 - degress));
        } else if (degress > 180 && degress <= 270) {
            value = speed * Math.sin(getRadians(270 - degress));
        } else if (degress > 270 && degress <= 360) {
            value = -speed * Math.cos(getRadians(360 - degress));
        }
        return keep2DoubleValue(value);
    }

    /**
     * The message is
     * {"op":"publish","topic":"/jetauto_controller/cmd_vel","msg":{"linear":{x,y,z},"angular":{"x":0,"y":0,"z":yaw}}}.
     * The prev fields are updated even when nothing is sent. JSON or send errors are swallowed.
     */
    public void sendCarCmd(double x, double y, double z, double yaw) {

        xPrev = x;
        yPrev = y;
        zPrev = yaw;

        try {
            JSONObject msgToSend = new JSONObject();
            msgToSend.put("op", "publish");
            msgToSend.put("topic", "/jetauto_controller/cmd_vel");

            JSONObject msg = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();

            linear.put("x", x);
            linear.put("y", y);
            linear.put("z", z);

            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", yaw);

            msg.put("linear", linear);
            msg.put("angular", angular);

            msgToSend.put("msg", msg);

            Log.i("tellavan3", msgToSend.toString());
            // With no client or a closed one the command is only logged. Nothing queues it for
            // later.
            if (client != null) {
                if (client.isOpen()) {
                    client.send(msgToSend.toString());
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * For slots 0 to 4 this lowers the angle, but slot 5 runs reversed and raises it. A step is
     * stored only when sendArmJoint accepts it. Once the angle reaches the limit, a press pins it
     * there and vibrates. For example, slot 1 from -40 goes -45 … -90, then the next press
     * vibrates. The label is refreshed either way.
     */
    private void servosMinus(int servoId) {

        int min = JOINT1_MIN;
        int max = JOINT1_MAX;

        switch (servoId) {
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
                // Slot 4 has its own floor of 0 and borrows JOINT4's ceiling.
                min = 0;
                max = JOINT4_MAX;
                break;
            case 5:
                min = JOINT5_MIN;
                max = JOINT5_MAX;
                break;
        }

        // Slot 5's minus button moves upward, the mirror of servosPlus.
        if (servoId == 5) {
            if (sliderValues[servoId] < max) {
                if (sendArmJoint(servoId, sliderValues[servoId] + step, 100)) {
                    sliderValues[servoId] += step;
                }
            } else {
                sliderValues[servoId] = max;
                playVibrator();
            }
        } else {

            if (sliderValues[servoId] > min) {
                if (sendArmJoint(servoId, sliderValues[servoId] - step, 100)) {
                    sliderValues[servoId] -= step;
                }
            } else {
                sliderValues[servoId] = min;
                playVibrator();
            }
        }
        textViews[servoId].setText(String.valueOf(sliderValues[servoId]));

    }

    /**
     * Mirror of servosMinus: slots 0 to 4 go up and slot 5 goes down. The same limits apply, with
     * clamping, vibration and the step stored only on acceptance.
     */
    private void servosPlus(int servoId) {

        int min = JOINT1_MIN;
        int max = JOINT1_MAX;


        switch (servoId) {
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
                min = 0;
                max = JOINT4_MAX;
                break;
            case 5:
                min = JOINT5_MIN;
                max = JOINT5_MAX;
                break;
        }

        if (servoId == 5) {
            if (sliderValues[servoId] > min) {
                if (sendArmJoint(servoId, sliderValues[servoId] - step, 100)) {
                    sliderValues[servoId] -= step;
                }
            } else {
                sliderValues[servoId] = min;
                playVibrator();
            }
        } else {

            if (sliderValues[servoId] < max) {
                if (sendArmJoint(servoId, sliderValues[servoId] + step, 100)) {
                    sliderValues[servoId] += step;
                }
            } else {
                sliderValues[servoId] = max;
                playVibrator();
            }
        }
        textViews[servoId].setText(String.valueOf(sliderValues[servoId]));

    }

    /**
     * Steps joint 0 from sliderValues[0] and stores the new angle there after the send, whatever
     * sendArmJoint returns. It moves in steps of 5 within -90 to 90 over 20 ms; starting at 0 it
     * lands on -90 exactly.
     */
    private void servos1Minus() {
        // The overlap test is not consulted here: the angle is stored even if sendArmJoint refused
        // it.
        if (sliderValues[0] > -90) {
            int angle = sliderValues[0] - step;
            sendArmJoint(0, angle, 20);
            sliderValues[0] = angle;
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }

    /**
     * Mirror of servos1Minus, stepping up by 5 over 20 ms. Starting from 0 it lands on 90, and
     * further presses only vibrate.
     */
    private void servos1Plus() {
        if (sliderValues[0] < 90) {
            int angle = sliderValues[0] + step;
            sendArmJoint(0, angle, 20);
            sliderValues[0] = angle;
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }


    /**
     * Each resume loads the stream for the selected camera and builds a fresh websocket client. A
     * background thread connects it, waits, stops the car and resets the arm.
     */
    @Override
    protected void onResume() {

        url = "http://";
        url += _deviceIp;
        if (cameraDeep) {
            url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        } else {
            url += ":8080/stream?topic=/usb_cam/image_raw&type=ros_compressed";
        }

        mVideoView.loadUrl(url);
        // A colour of 0 makes the WebView background fully transparent.
        mVideoView.setBackgroundColor(0);

        String wsurl = "ws://" + _deviceIp + ":9090";

        URI uri = URI.create(wsurl);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread captures its own client. If a later onResume has replaced the field by the
        // time the connection opens, this one is closed, so only the newest client stops and
        // resets the robot.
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

                    // The pauses give the new connection time before the stop command, then
                    // separate it from the reset. resetAllServo is sent to the UI thread because
                    // it updates labels.
                    Thread.sleep(500);

                    sendCarCmd(0, 0, 0, 0);

                    Thread.sleep(200);
                    runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();

        // Tilt readings arrive at the game rate. onSensorChanged ignores them unless tilt mode is
        // on.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    protected void onStop() {
        // onPause already unregisters, so this second call does nothing new.
        mSensorManager.unregisterListener(this); // 取消监听

        super.onStop();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this); // 在onPause()中取消监听

        // Closes the client made in onResume. The next onResume builds a new one.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }


    @Override
    protected void onDestroy() {

        // Cancelling the timer first stops new messages, and removeCallbacksAndMessages below
        // drops those already queued.
        timerShow.cancel();

        // Each WebView is blanked and its cache cleared before destroy, so the stream stops
        // loading. The fields are then nulled.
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

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 将速度档位换算为底盘速度
     */
    private double convertSpeed(int speed) {
        // Adds 0.55 with the speed's sign, plus speed × 80/180, rounds to 2 decimals and divides
        // by 100. For example, 80 gives 0.55 + 35.5556 = 36.1056, which rounds to 36.11 and
        // becomes 0.3611. 10 gives 4.9944, then 4.99, then 0.0499, and 0 gives 0.0055.
        double retV = 0.0;

        retV = keep2DoubleValue(((speed < 0 ? -0.55 : 0.55) + 80 * 1.0 / 180 * (speed))) / 100;

        return retV;

    }


    /**
     * Sends the reset pose to all six joints over 1.5 s and copies it into sliderValues and the
     * labels. reseting skips the overlap check, so every joint is sent. It runs on the main
     * thread, also when onResume's sendThread asks for it (it sets labels).
     */
    private void resetAllServo() {
        // Reset pose in degrees by slot.
        int[] servoReset = new int[]{0, -40, 110, 70, 48, 0};
        reseting = true;
        for (int i = 0; i < 6; i++) {
            sendArmJoint(i, servoReset[i], 1500);
            sliderValues[i] = servoReset[i];
            textViews[i].setText(String.valueOf(servoReset[i]));
        }
        reseting = false;
    }


    /**
     * Redraws slots 0 to 4 from the stored angles, undoing the preview rotation sendArmJoint
     * applied for a refused step. Only slots 1 to 3 have drawings.
     */
    private void backServo() {
        for (int i = 0; i < 5; i++) {
            setJointAngle(i, sliderValues[i]);
        }

    }

    /**
     * Only slots 1, 2 and 3 have drawings, rotating joints3, joints2 and joints1. The angle is
     * negated because View rotation turns clockwise for positive degrees.
     */
    private void setJointAngle(int servoId, int angle) {

        if (servoId == 1) {//3
            joints3.setRotation(-angle);
        } else if (servoId == 2) {//2
            joints2.setRotation(-angle);

        } else if (servoId == 3) {//1
            joints1.setRotation(-angle);

        }
    }


    /**
     * Called once per 100 ms tick while any controller is off centre, so each held slot moves 5
     * degrees per tick, about 50 degrees a second. Right (2) raises and left (0) lowers, reversed
     * for slot 5, with the same clamp, vibrate and accept-only rules as the buttons.
     */
    private void controlArm() {

        for (int i = 0; i < hControlOriention.length; i++) {
            int min = JOINT2_MIN;
            int max = JOINT2_MAX;

            switch (i) {
                case 0:
                    min = JOINT1_MIN;
                    max = JOINT1_MAX;
                    break;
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
                    min = 0;
                    max = JOINT4_MAX;
                    break;
                case 5:
                    min = JOINT6_MIN;
                    max = JOINT6_MAX;
                    break;
            }

            int orientation = hControlOriention[i];
            if (orientation == 2) {
                if (i == 5) {
                    if (sliderValues[i] > min) {
                        if (sendArmJoint(i, sliderValues[i] - step, 100)) {
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                } else {

                    if (sliderValues[i] < max) {
                        if (sendArmJoint(i, sliderValues[i] + step, 100)) {
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (orientation == 0) {
                if (i == 5) {
                    if (sliderValues[i] < max) {
                        if (sendArmJoint(i, sliderValues[i] + step, 100)) {
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                } else {

                    if (sliderValues[i] > min) {
                        if (sendArmJoint(i, sliderValues[i] - step, 100)) {
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }

        }
    }


    /**
     * @param id 0-5
     */

    private boolean sendArmJoint(int id, int angle, double duration) {

        // Draws the new angle first so the overlap test sees it. On overlap, outside a reset, it
        // redraws the stored pose, vibrates and returns false without sending. Otherwise it
        // publishes the angle in radians, rounded to 2 places, with the duration in seconds. It
        // returns true even if the client is closed or building the message threw.
        String topic = "/joint";
        try {
            setJointAngle(id, angle);

            if (checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }


            // Slots 0 to 3 map to /joint1 through /joint4, slot 4 to /r_joint and slot 5 to
            // /joint5, each with the suffix added below. For example, slot 1 at -40 over 100 ms
            // publishes /joint2_controller/command_duration with data -0.70 and duration 0.1.
            switch (id) {
                case 0:
                    id += 1;
                    topic += id;
                    break;
                case 1:
                    id += 1;
                    topic += id;
                    break;
                case 2:
                    id += 1;
                    topic += id;
                    break;
                case 3:
                    id += 1;
                    topic += id;
                    break;
                case 4:
                    topic = "/r_joint";
                    break;
                case 5:
                    topic = "/joint" + id;
                    break;

            }
            topic += "_controller/command_duration";


            JSONObject msgToSend = new JSONObject();
            msgToSend.put("op", "publish");
            msgToSend.put("topic", topic);

            JSONObject msg = new JSONObject();

            msg.put("data", keep2DoubleValue(getRadians(angle)));
            msg.put("duration", duration / 1000);

            msgToSend.put("msg", msg);

            Log.i("tellavan3", msgToSend.toString());
            if (client != null) {
                if (client.isOpen()) {
                    client.send(msgToSend.toString());
                }
            }
        } catch (Exception e) {

        }

        return true;

    }


    /**
     * In tilt mode, maps phone orientation to one of four fixed moves or a stop. A command is sent
     * only when the chosen direction differs from curOriention.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (controlMode) {
            return;
        }

        float[] values = event.values;
        int sensorType = event.sensor.getType();

        // For the orientation sensor, values[1] is pitch and values[2] is roll, both in degrees.
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            //方向 y 轴方向的夹角
            float yValue = values[1];
            //方向 z 轴方向的夹角
            float zValue = values[2];

            // Inside the dead zone the car stops once and further readings are ignored until the
            // phone tilts out.
            if (zValue > FORWARD_ANGLE && zValue < BACKWARD_ANGLE && yValue < LEFT_ANGLE && yValue > RIGHT_ANGLE) {
                if (curOriention != -2) {
                    curOriention = -2;
                    handShake.setOriention(-2);
                    sendCarCmd(0, 0, 0, 0);
                }

                return;
            }


            // angleZ and angleY are how far each reading lies beyond its threshold, or 0 inside.
            // The y check uses FORWARD_ANGLE (-15) as its lower bound.
            double angleZ = 0;
            double angleY = 0;
            if (zValue > BACKWARD_ANGLE) {
                angleZ = Math.abs(zValue - BACKWARD_ANGLE);
            } else if (zValue < FORWARD_ANGLE) {
                angleZ = Math.abs(zValue - FORWARD_ANGLE);
            }


            if (yValue < FORWARD_ANGLE) {
                angleY = Math.abs(yValue - FORWARD_ANGLE);
            } else if (yValue > LEFT_ANGLE) {
                angleY = Math.abs(yValue - LEFT_ANGLE);
            }


            // The axis tilted further wins, with ties going to y. For example, z = -40 and y = 5
            // give angleZ 25 and angleY 0. z is below -15, so the car drives toward 90 with x =
            // speed and y ≈ 0. z above 30 drives toward 270.
            if (angleZ > angleY) {
                if (angleZ == Math.abs(values[2] - FORWARD_ANGLE)) {
                    if (curOriention != 0) {
                        curOriention = 0;
                        handShake.setOriention(0);
                        sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
                    }
                } else {
                    if (curOriention != 2) {
                        curOriention = 2;
                        handShake.setOriention(2);
                        sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
                    }
                }
            } else {

                // y above 15 drives toward 180 and y below -15 toward 0. Yaw is always 0 in tilt
                // mode.
                if (angleY == Math.abs(values[1] - LEFT_ANGLE)) {
                    if (curOriention != 3) {
                        curOriention = 3;
                        handShake.setOriention(3);
                        sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
                    }
                } else {
                    if (curOriention != 1) {
                        curOriention = 1;
                        handShake.setOriention(1);
                        sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
                    }

                }
            }

        }
    }


    /**
     * True when any of the four joint drawings' on-screen rectangles meets touchView's. Before
     * onWindowFocusChanged fills touchViewRect it is empty, and Rect.intersects then reports no
     * overlap.
     */
    public boolean checkTouch() {


        // Cleared first so each call measures the current pose only.
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();

        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        boolean isTouch = false;


        if (Rect.intersects(joint2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint2Rect包含");
            isTouch = true;
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            Log.i("tellavan5", "joint3Rect包含");
            isTouch = true;
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4Rect包含");
            isTouch = true;
        }

        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4_2Rect包含");
            isTouch = true;
        }

        Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
        return isTouch;
    }


    /**
     * The reset commands are sent before finish. super is not called because finish closes the
     * activity.
     */
    @Override
    public void onBackPressed() {

        resetAllServo();

        finish();
    }

    /**
     * Handles clicks for the title bar, camera, photo, full-screen and reset buttons. The shared
     * url field set here is also what full screen loads.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_switch:

                // Toggling rebuilds the URL for the other topic and swaps the icon. The next
                // onResume also uses the new choice.
                cameraDeep = !cameraDeep;
                url = "http://";
                url += _deviceIp;
                if (cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
                } else {
                    url += ":8080/stream?topic=/usb_cam/image_raw&type=ros_compressed";
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                }
                mVideoView.loadUrl(url);
                break;


            case R.id.contact_button://客服
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.left_button: //返回
                // Sends the reset pose before closing, the same as the back key.
                resetAllServo();
                finish();
                break;


            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation myAni = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(myAni);
                } else {
                    Animation myAni = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(myAni);
                }
                break;


            case R.id.video_take_photo:
                // The toast appends SearchDeviceActivity.photofile_path to the saved-photo
                // message.
                if (DisplayUtils.getBitmap(mVideoView) == true) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }

                break;


            case R.id.fullscreen:
                // Only one WebView streams at a time: the small one is paused while the
                // full-screen one loads the current URL.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);

                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.onResume();
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();

                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation myAni = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(myAni);
                }

                break;

            case R.id.fullscreen_back_button:
                // Blanking the full-screen view stops its stream before the small view reloads.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mFullScreenVideoView.onPause();
                mVideoView.onResume();
                mVideoView.loadUrl(url);

                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;

            case R.id.reset_btn:
                resetAllServo();
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Runs after layout, when sizes and screen positions are known, so pivots and touchViewRect
     * are set here rather than in onCreate. It runs again on every focus gain or loss.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);


        joints3.setPivotX(JOINT_3_CENTER_WIDTH * joints3.getMeasuredWidth());
        joints3.setPivotY(JOINT_3_CENTER_HEIGHT * joints3.getMeasuredHeight());

        joints2.setPivotX(JOINT_2_CENTER_WIDTH * joints2.getMeasuredWidth());
        joints2.setPivotY(JOINT_2_CENTER_HEIGHT * joints2.getMeasuredHeight());

        joints1.setPivotX(JOINT_4_CENTER_WIDTH * joints1.getMeasuredWidth());
        joints1.setPivotY(JOINT_4_CENTER_HEIGHT * joints1.getMeasuredHeight());

    }


    /**
     * The task runs on the Timer thread, so it changes no views directly. Every UI action and
     * every joint step is posted to mHandler.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                // 250 ticks of 100 ms is about 25 s of the title showing before it hides. Hiding
                // it elsewhere zeroes the count.
                synchronized (JetAutoPro6ServosControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;//title处于显示状态
                    if (cntTitle > 250) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt += 1;

                if (timerCnt >= 5) {//每500ms发一次
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                boolean isOriention = false;

                // Any controller off centre posts one controlArm pass per tick.
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        isOriention = true;
                    }
                }

                if (isOriention) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }


                // The flag sets on the fifth held tick (count 5 > 4), and that same tick already
                // posts the first repeat, about 0.5 s after the press.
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
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg1);
                }

                if (isMinusLongClick && minusPress) {
                    msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }

                if (cameraLeftMove && !isLongClick) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 5) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }

                if (cameraRightMove && !isLongClick) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 5) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }

                // These calls are posted to mHandler, like the joint repeats.
                if (isLongClick) {
                    // If both camera buttons are held, left wins.
                    if(cameraLeftMove){
                        mHandler.post(() -> servos1Minus());
                    }else  if(cameraRightMove){
                        mHandler.post(() -> servos1Plus());
                    }
                }
            }
        }, 0, 100);
    }


    /**
     * Absolute difference of two floats. For example, (100, 30) and (30, 100) both give 70.
     */
    private float absSeft(float x, float y) {
        if (x > y) {
            return x - y;
        } else {
            return y - x;
        }
    }

    // 触摸屏幕滑动相关监听事件
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        // Any tap on the video shows the title and restarts its auto-hide count.
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.i("tellavan6", "onSingleTapUp: " + event.toString());

            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoPro6ServosControlActivity.this) { cntTitle = 0; }

            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            Log.i("tellavan6", "onShowPress: " + event.toString());
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            Log.i("tellavan6", "onScroll: " + event.toString() + ", " + event1.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Log.i("tellavan6", "onLongPress: " + event.toString());

        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(event.getX(), event1.getX()) + "---" + velocityX);
            // A rightward fling steps slot 0 up and a leftward fling steps it down, once per
            // fling. For example, moving 120 px at 800 px/s passes both thresholds.
            if (absSeft(event.getX(), event1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if (event1.getX() > event.getX()) {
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

        // Returning false here does not cut off the gesture, because mVideoView's listener returns
        // true and keeps passing every event to the detector.
        @Override
        public boolean onDown(MotionEvent event) {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoPro6ServosControlActivity.this) { cntTitle = 0; }

            return false;
        }
    };
    /**
     * 双击事件的监听
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        // Only onDoubleTap acts. The other two callbacks just log.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + event.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            Log.i("tellavan6", "onDoubleTapEvent: " + event.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.i("tellavan6", "onDoubleTap: " + event.toString());

            // Centres slot 0 over 1 s and stores 0 whatever sendArmJoint returns.
            sendArmJoint(0, 0, 1000);
            sliderValues[0] = 0;
            textViews[0].setText(String.valueOf(sliderValues[0]));

            return false;
        }
    };

    /**
     * Runs on the main thread and returns true for every message, including codes with no case
     * here.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE:

                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HALF_SECOND:

                    Heartbeat += 1;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    // Uses the slot remembered on the last plus ACTION_DOWN. The timer posts this
                    // only while that button is still held.
                    servosPlus(plusId);

                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_SWITCH_CLOSE:
                    // Unchecks the switch after a failed gyroscope check.
                    switchButton.setChecked(false);
                    break;
            }

            return true;
        }
    }

}
