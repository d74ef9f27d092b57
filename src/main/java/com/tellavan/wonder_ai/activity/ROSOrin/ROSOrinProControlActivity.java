/*
 * Drives a wheeled robot with an arm from a phone over a WebSocket link, while a WebView shows the
 * robot's camera stream. Joystick, tilt and turn-button input become velocity commands through
 * getAheadValue, getYawValue and sendCarCmd. Slider, plus/minus, camera-button and fling input
 * become joint angles through the servo step methods and sendArmJoint, and both kinds are
 * published as JSON strings. A 100 ms Timer thread counts press durations and slider positions and
 * posts messages to mHandler, whose callback does the repeated stepping on the main thread.
 * onResume opens a fresh socket and, once connected, stops the car and resets the arm; onPause
 * passes the socket to WebSocketUtils.disconnectAllSocket.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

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
import android.webkit.WebChromeClient;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HandShakeX.DirectionListener for the on-screen joystick and SensorEventListener for
 * tilt steering; controlMode chooses which of the two drives the car.
 */
public class ROSOrinProControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener{

    private LinearLayout videoLayout;
    private RelativeLayout titleLayout,fullScreenLayout,joints3,joints2,joints1;
    private WebView mVideoView, mFullScreenVideoView;
    /**
     * _deviceId is matched with contains("ROS2") and contains("PI") to pick the camera topic and
     * the camera icon, so onCreate and onResume need the deviceid extra to be present.
     */
    private String _deviceIp = "", _deviceId = "";
    private ImageView touchView, joint2View, joint3View, joint4View, joint4_2View;
    private FileOutputStream photofile;
    private Bitmap bmp;

    /**
     * Codes for Message.what sent to mHandler, which MsgCallBack switches on.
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

    /**
     * Filled from the display metrics in onCreate; these are static, so every instance writes the
     * same fields.
     */
    public static int screenHight,screenWidth;
    /**
     * timerCnt counts 100 ms ticks toward MSG_HALF_SECOND, cntTitle counts ticks while the title
     * bar is visible, and Heartbeat cycles 0 to 6 on each half second. cntTitle is changed under
     * the activity's monitor because both the Timer thread and touch callbacks write it.
     */
    private int timerCnt = 0, cntTitle = 0, Heartbeat = 0;
    private TextView tv_size1;
    /**
     * One Timer for the activity's life, scheduled in onCreate and cancelled in onDestroy; a
     * cancelled Timer cannot be scheduled again.
     */
    Timer timerShow = new Timer();

    private HandShakeX handShake;
    private boolean msgNeedSend = true;
    /**
     * touchViewId stays -1 until the joystick first reports, then holds R.id.hand_shake.
     * speedValue is the 10-based slider speed, restored from preferences in onCreate.
     */
    private int touchViewId = -1, speedValue = 80;

    /**
     * Controllers, labels and button pairs share one index per joint: index i drives servo id i +
     * 1, except index 5, which drives servo id 10.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    //滑杆方向：0左 1中 2右
    private int[] hControlOriention = new int[6];
    /**
     * Current angle in degrees for each index. The step methods change it only after sendArmJoint
     * returns true, so the on-screen numbers follow accepted moves.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 48, 0};
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    private boolean cameraDeep = true;
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0, minusId = 0;
    private int plusLongClickCnt = 0, minusLongClickCnt = 0;
    /**
     * Degrees per step for every button press, timer tick and fling. duration (below) is the move
     * time in seconds sent with each single-joint command.
     */
    private int step = 5;
    private boolean controlMode = true;
    /**
     * -2 means no direction or tilt is active. curOriention holds the last tilt bucket (0 to 3),
     * so a command goes out only when the bucket changes. curDirection holds the last joystick
     * angle, so a speed change can resend it.
     */
    private int curOriention = -2, curDirection = -2;
    private GestureDetector mGestureDetector = null;

    private SeekBar seekbar;
    private SensorManager mSensorManager;

    private Vibrator mVibrator;

    public static final int FORWARD_ANGLE = 15 - 30;
    public static final int LEFT_ANGLE = 15;
    public static final int BACKWARD_ANGLE = 150 - 120;
    public static final int RIGHT_ANGLE = 180 - 195;

    /**
     * Last velocity sent by sendCarCmd. The turn buttons reuse xPrev and yPrev so spinning keeps
     * the current drive, and joystick commands reuse zPrev so driving keeps the current spin.
     */
    private double xPrev = 0, yPrev = 0;
    private double zPrev = 0;

    private Matrix matrix = new Matrix();
    /**
     * touchViewRect holds touchView's screen rectangle, refreshed in onWindowFocusChanged once
     * layout sizes are known.
     */
    private Rect touchViewRect = new Rect(), joint2Rect = new Rect(), joint3Rect = new Rect(), joint4Rect = new Rect(), joint4_2Rect = new Rect();
    /**
     * Pivot fractions of a joint drawing's width and height. onWindowFocusChanged uses the same
     * values as literals, so each drawing turns near its bottom centre.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f, JOINT_2_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_3_CENTER_WIDTH = 0.5f, JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.5f, JOINT_4_CENTER_HEIGHT = 0.925f;

    /**
     * Joint limits in degrees for each index: JOINT1 for index 0 through JOINT5 for index 4, and
     * the claw for index 5. The step methods stop at these limits, or clamp to them.
     */
    private static final int SERVO_CLAW_MIN = 0, SERVO_CLAW_MAX = 120;
    private static final int JOINT1_MAX = 120, JOINT1_MIN = -120;
    private static final int JOINT2_MAX = 90, JOINT2_MIN = -90;
    private static final int JOINT3_MAX = 120, JOINT3_MIN = -120;
    private static final int JOINT4_MAX = 110, JOINT4_MIN = -115;
    private static final int JOINT5_MAX = 90, JOINT5_MIN = -90;

    /**
     * True while resetAllServo runs; the single-joint sendArmJoint skips its collision branch
     * while it is set.
     */
    private boolean reseting = false;
    private SwitchButton switchButton;
    /**
     * Replaced with a new client on every onResume. The connect thread compares its own client
     * against this field to discard one that a later onResume has superseded.
     */
    JWebSocketClient client;
    private Button ibtn_left1, ibtn_right1;
    private String url;
    /**
     * Shared long-press flag for both camera buttons. The timer sets it after four ticks of
     * holding either one.
     */
    boolean isLongClick;
    private boolean cameraLeftMove = false, cameraRightMove = false;
    private int leftLongClickCnt = 0, rightLongClickCnt = 0;
    private Button cameraLeft, cameraRight;
    private boolean leftTurnning = false, rightTurnning = false;

    private LinearLayout controlArmLayout;
    private ImageButton cameraSwitch;
    /**
     * Vertical scroll offset that centres the cropped full-screen video, computed in onCreate.
     */
    private int yPos = 0;
    private double duration = 0.2;

    private SharedPreferences sp;
    private Handler mHandler;

    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosorinpro_control);

        Log.e("VideoActivity", "onCreate");
        // The Handler is built on the main thread, so MsgCallBack runs there even for messages
        // posted by the Timer thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        screenWidth = mDisplayMetrics.widthPixels;
        screenHight = mDisplayMetrics.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);



        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Inline player scale in percent: the smaller of a height fit and a width fit against
        // 4.2/3 of the video width, so the whole frame shows. Example: screenHigh 1080 and
        // videoHeight 480 give 225; screenWidth 2340 and videoWidth 640 give 702000/2688 ≈ 261.2;
        // the scale is 225.
        double wfactor = 100.0 * MainActivity.screenHigh / MainActivity.videoHeight;
        double hfactor = 100.0 * MainActivity.screenWidth * 3 / (MainActivity.videoWidth * 4.2);
        double factor = Math.min(wfactor, hfactor);
        mVideoView.setInitialScale((int) factor);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // The full-screen scale uses the larger fit, so the frame covers the screen. With the same
        // numbers, 225 against 234000/640 = 365.625 gives 365 after the int cast.
        wfactor = 100.0 * MainActivity.screenHigh / MainActivity.videoHeight;
        hfactor = 100.0 * MainActivity.screenWidth / MainActivity.videoWidth;
        factor = Math.max(wfactor, hfactor);
        mFullScreenVideoView.setInitialScale((int) factor);
        mFullScreenVideoView.setHorizontalScrollBarEnabled(false);
        // Half the vertical overflow in pixels, using the uncast factor: 480 × 365.625 / 100 =
        // 1755, minus 1080 is 675, and integer division by 2 gives 337.
        yPos = ((int) (MainActivity.videoHeight * factor / 100) - MainActivity.screenHigh) / 2;
        WebSettings mFullScreenWebSetting = mFullScreenVideoView.getSettings();
        mFullScreenWebSetting.setUseWideViewPort(true);
        mFullScreenWebSetting.setLoadWithOverviewMode(true);
        mFullScreenVideoView.setHorizontalScrollBarEnabled(false);
        mFullScreenVideoView.setVerticalScrollBarEnabled(false);
        mFullScreenVideoView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                Log.i("tellavan123", "progress:" + progress);
                // The scroll is re-applied on each progress report strictly between 20 and 70
                // percent, moving the view to yPos; reports outside that window leave the scroll
                // unchanged.
                if (progress > 20 && progress < 70) {
                    mFullScreenVideoView.scrollTo(0, yPos);
                }
            }
        });

        joint2View = (ImageView) findViewById(R.id.joint_2);
        joint3View = (ImageView) findViewById(R.id.joint_3);
        joint4View = (ImageView) findViewById(R.id.joint_4);
        joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
        touchView = (ImageView) findViewById(R.id.touch);
        joints3 = (RelativeLayout) findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) findViewById(R.id.joints_1);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        handShake = (HandShakeX) findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);

        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);

        //ros2 没有深度相机
        if (_deviceId.contains("ROS2")) {
            cameraSwitch.setImageResource(R.drawable.camera2);
            cameraDeep = false;
        }


        // Index order runs opposite to the resource names: index 0 is slider5, index 4 is slider6
        // and index 5 is slider1. The labels start from sliderValues, not from the arm's real
        // pose, until resetAllServo runs after connecting.
        textViews[0] = (TextView) findViewById(R.id.slider5_value);
        textViews[1] = (TextView) findViewById(R.id.slider4_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);
        textViews[3] = (TextView) findViewById(R.id.slider2_value);
        textViews[4] = (TextView) findViewById(R.id.slider6_value);
        textViews[5] = (TextView) findViewById(R.id.slider1_value);
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller6);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller1);

        // Every slider starts at the middle position, so the timer sends no arm steps until one is
        // pushed aside.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int pos) {
                    // Each controller's tag must be a numeric string equal to its array index, or
                    // Integer.parseInt throws. The new position only updates hControlOriention; on
                    // its next tick the timer sees a value other than 1 and steps the joint.
                    int index = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();
                    switch (pos) {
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

        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_5);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_4);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_6);
        servosPlusButton[5] = (ImageButton) findViewById(R.id.right_1);

        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new ImageButton.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press only records the index; the first step happens on release, and the
                    // timer repeats steps while the button is held. A tap steps once. A hold turns
                    // isPlusLongClick on at the fifth tick, about half a second, then posts one
                    // step per 100 ms tick, with one more step on release.
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(index);
                            }
                            plusPress = false;
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the button's own touch handling run, so its pressed
                    // state still shows.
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
            servosMinusButton[i].setOnTouchListener(new ImageButton.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Same scheme as the plus buttons, using minusId and minusPress. ACTION_DOWN
                    // also zeroes timerCnt, which restarts the count toward the next
                    // MSG_HALF_SECOND.
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(index);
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

        //轮子控制
        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // Press spins in place by replacing only angular z and keeping the current linear x/y;
        // release zeroes only angular z. At speed 80 this button sends keep2DoubleValue(0.3611 ×
        // 4) = 1.44. The right button sends keep2DoubleValue(-0.3611 × 4) = -1.44.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // leftTurnning lets the speed slider resend the spin at the new speed
                        // while the button is held.
                        leftTurnning = true;
                        //逆时针转
                        sendCarCmd(xPrev, yPrev, 0,keep2DoubleValue(convertSpeed(speedValue) * 4));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        // Release sends angular 0 but keeps xPrev and yPrev, so any joystick
                        // driving continues.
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
                        rightTurnning = true;
                        //顺时针转
                        sendCarCmd(xPrev, yPrev, 0,keep2DoubleValue(convertSpeed(-speedValue) * 4));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                }
                return false;
            }
        });

        sp = getSharedPreferences("rosorin", Activity.MODE_PRIVATE);
        // The speed persists across sessions under "rosorin_speed". The bar's progress is speed
        // minus 10, so progress 0 means speed 10.
        speedValue = sp.getInt("rosorin_speed", 80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The listener is attached after setProgress, so restoring the saved speed sends no
        // command.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_size1.setText(String.valueOf(progress + 10));
                speedValue = progress + 10;
                // commit writes synchronously on each progress change, so the stored speed always
                // matches the label.
                sp.edit().putInt("rosorin_speed", speedValue).commit();
                // Resends the held joystick direction at the new speed; -2 and -1 both mean no
                // direction, matching the stop case in sendOrientionCmd. Example, direction 90 at
                // speed 100: 0.55 + 400/9 = 44.994 rounds to 44.99, giving 0.4499, so x becomes
                // 0.45.
                if (curDirection != -2 && curDirection != -1) {
                    sendCarCmd(getAheadValue(curDirection), getYawValue(curDirection), 0, zPrev);
                }
                if (leftTurnning){
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 4));
                }else if (rightTurnning){
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(-speedValue) * 4));
                }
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
                // Checked means tilt steering: with controlMode false, sendOrientionCmd ignores
                // the joystick and onSensorChanged acts.
                controlMode = !isChecked;
                if (isChecked) {
                    // Without a gyroscope the switch is turned back off through a posted
                    // MSG_SWITCH_CLOSE, so setChecked(false) runs after this callback returns
                    // instead of inside it.
                    if (!existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // Leaving tilt mode clears the tilt bucket and sends a full stop that zeroes
                    // angular z too.
                    handShake.setOriention(-2);
                    curOriention = -2;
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
                        // Works like the servo buttons: a tap steps joint 1 once on release, and
                        // after about four timer ticks of holding, MSG_CONTROL_CAMERA steps it
                        // every tick. Left lowers joint 1 and right raises it.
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

        //设置手势识别
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        //设置双击事件
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        //设置接触视频监听
        setVideoViewTouch();
        // The 100 ms timer starts last, after every view and array it reads has been filled.
        SetTimerTaskShowHide();
    }

    /**
     * Returns true when the device has a default gyroscope sensor; the switch refuses tilt mode
     * without one.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        //获取陀螺仪传感器
        Sensor gyroscopeSensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        return gyroscopeSensor != null ? true : false;
    }
    /**
     * 设置视频区域接触监听
     */
    public void setVideoViewTouch() {
        // Touches on the video area outside the player show the title bar and restart its roughly
        // 25 s hide countdown; returning true consumes them.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinProControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch feeds the gesture detector for taps, double taps and flings.
                // Returning true keeps the WebView from scrolling or zooming the stream itself.
                // Any touch also hides the arm panel.
                mGestureDetector.onTouchEvent(motionEvent);
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation myAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(myAnim);
                }
                return true;
            }
        });
    }

    /**
     * Rounds half-up to two decimals. new BigDecimal(double) takes the exact binary value, so
     * 36.1055… becomes 36.11, while 2.675, which is stored slightly below itself, becomes 2.67.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }


    /**
     * A 30 ms buzz used as feedback whenever a joint reaches its limit or a move is refused.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public synchronized void onDirection(int direction) {
        switch (touchViewId) {
            case R.id.hand_shake:
                break;
            default:
                if (touchViewId > 0) {
                    return;
                } else {
                    touchViewId = R.id.hand_shake;
                }
                break;
        }
        sendOrientionCmd(direction);
    }

    /**
     * Ignored in tilt mode. Angles within 15° of an axis snap to it, with strict bounds: 80
     * becomes 90, 350 becomes 0, and 15 stays 15. -1 and -2 stop linear motion but keep zPrev, so
     * a held turn button keeps spinning.
     */
    private void sendOrientionCmd(int direction) {
        if (!controlMode) {
            return;
        }

        // Stored before snapping, so the seekbar resends the raw angle.
        curDirection = direction;
        if (direction == -2 || direction == -1) {
            Log.e("tellavan2", "停止");
            sendCarCmd(0, 0, 0, zPrev);
        } else {
            if (direction > 345 || direction < 15) {
                direction = 0;
            } else if ((direction > 75) && (direction < 105)) {
                direction = 90;
            } else if ((direction > 165) && (direction < 195)) {
                direction = 180;
            } else if ((direction > 255) && (direction < 285)) {
                direction = 270;
            }
            Log.e("tellavan2","修复后的direction:" + String.valueOf(direction));
            Log.e("tellavan2","x:" + String.valueOf(getAheadValue(direction)));
            Log.e("tellavan2","yaw:" + String.valueOf(getYawValue(direction)));
            sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev);
        }
    }

    /**
     * Gives the forward component x for a joystick angle, where 90 is forward and 270 is backward,
     * scaled by convertSpeed. At speed 80, 90 gives 0.3611 × sin(1.5707), rounded to 0.36. 45
     * gives 0.3611 × 0.7071 = 0.2553, rounded to 0.26. 270 gives -0.36, 0 and 180 give 0, and
     * angles outside 0–360 give 0.
     */
    private double getAheadValue(int direction) {
        double average = convertSpeed(speedValue);
        double aheadValue;
        if (direction >= 0 && direction <= 90) {
            aheadValue = average * Math.sin(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            aheadValue = average * Math.sin(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            aheadValue = (-average) * Math.cos(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            aheadValue = (-average) * Math.sin(getRadians(360 - direction));
        } else {
            aheadValue = 0;
        }

        aheadValue = keep2DoubleValue(aheadValue);
        return aheadValue;
    }

    /**
     * Gives the sideways component, which is sent as linear y. At speed 80, 0 gives -0.36, 180
     * gives 0.36, and 90 or 270 round to 0. For 45, -0.3611 × cos(0.7853) = -0.2553 rounds to
     * -0.26, so 45 drives x 0.26 and y -0.26.
     */
    private double getYawValue(int direction) {
        double average = convertSpeed(speedValue);
        double yawValue;
        if (direction >= 0 && direction <= 90) {
            yawValue = -average * Math.cos(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            yawValue = average * Math.cos(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            yawValue = average * (Math.sin(getRadians(270 - direction)));
        } else if (direction > 270 && direction <= 360) {
            yawValue = -average * Math.cos(getRadians(360 - direction));
        } else {
            yawValue = 0;
        }
        yawValue = keep2DoubleValue(yawValue);
        return yawValue;
    }

    /**
     * Records the values as xPrev, yPrev and zPrev before sending, so they change even when the
     * socket is closed and nothing goes out. The message is
     * {"op":"publish","topic":"/controller/cmd_vel","msg":{"linear":{x,y,z},"angular":{0,0,angular_z}}},
     * and JSON or send exceptions are swallowed. It is called from the main thread and from the
     * connect thread in onResume.
     */
    public void sendCarCmd(double linear_x, double linear_y, double linear_z, double angular_z) {

        xPrev = linear_x;
        yPrev = linear_y;
        zPrev = angular_z;

        try {
            JSONObject jb = new JSONObject();
            jb.put("op", "publish");
            jb.put("topic", "/controller/cmd_vel");
            JSONObject jb1 = new JSONObject();
            JSONObject jb2 = new JSONObject();
            JSONObject jb3 = new JSONObject();
            jb2.put("x", linear_x); //前后
            jb2.put("y", linear_y); //左右
            jb2.put("z", linear_z); //上下
            jb3.put("x", 0.0); //roll 绕x轴旋转量
            jb3.put("y", 0.0); //pitch 绕y轴旋转量
            jb3.put("z", angular_z); //yaw 绕z轴旋转量
            jb1.put("linear", jb2);
            jb1.put("angular", jb3);
            jb.put("msg", jb1);
            Log.i("tellavan3",jb.toString());

            if ( client != null && client.isOpen()){
                client.send(jb.toString());
            }else {
                Log.i("tellavan","socket error");
            }
        } catch (Exception e) {

        }

    }

    /**
     * Makes one step toward the lower limit for the index, except index 4, whose direction is
     * inverted so this raises it. Example, index 1 at -88: target max(-93, -90) = -90 goes to
     * servo 2; at -90 nothing is sent and the phone vibrates. If sendArmJoint returns false, the
     * value stays and only the label refreshes.
     */
    private void servosMinus(int index) {
        int max, min;
        switch (index) {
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
        // Index 4 moves up on minus; servosPlus and controlArm use the same inversion.
        if (index == 4) {
            if (sliderValues[index] < max) {
                if (sendArmJoint(index + 1, sliderValues[index] + step, duration)) {
                    sliderValues[index] += step;
                }
            } else {
                sliderValues[index] = max;
                playVibrator();
            }
        } else {
            if (sliderValues[index] > min) {
                int target = Math.max(sliderValues[index] - step, min);
                if (sendArmJoint(index + 1, target, duration)) {
                    sliderValues[index] = target;
                }
            } else {
                sliderValues[index] = min;
                playVibrator();
            }
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    /**
     * Mirror of servosMinus: steps toward max and clamps with Math.min, while index 4 steps down
     * instead. Example, index 2 at 118: min(123, 120) = 120 goes to servo 3; the next press finds
     * 120, which is not below the limit, and only vibrates.
     */
    private void servosPlus(int index) {
        int max, min;
        switch (index) {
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
        if (index == 4) {
            if (sliderValues[index] > min) {
                if (sendArmJoint(index + 1, sliderValues[index] - step, duration)) {
                    sliderValues[index] -= step;
                }
            } else {
                sliderValues[index] = min;
                playVibrator();
            }
        } else {
            if (sliderValues[index] < max) {
                int target = Math.min(sliderValues[index] + step, max);
                if (sendArmJoint(index + 1, target, duration)) {
                    sliderValues[index] = target;
                }
            } else {
                sliderValues[index] = max;
                playVibrator();
            }
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    /**
     * Joint 1 step used by the left camera button, its long press and a leftward fling. At -115 it
     * sends -120 to servo 1; at -120 it only vibrates.
     */
    private void servos1Minus() {
        int min = JOINT1_MIN;
        int index = 0;
        if (sliderValues[index] > min) {
            if (sendArmJoint(index + 1, sliderValues[index] - step, duration)) {
                sliderValues[index] -= step;
            }
        } else {
            sliderValues[index] = min;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    /**
     * Joint 1 step used by the right camera button, its long press and a rightward fling. At 115
     * it sends 120; at 120 it only vibrates.
     */
    private void servos1Plus() {
        int max = JOINT1_MAX;
        int index = 0;
        if (sliderValues[index] < max) {
            if (sendArmJoint(index + 1, sliderValues[index] + step, duration)) {
                sliderValues[index] += step;
            }
        } else {
            sliderValues[index] = max;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    @Override
    protected void onResume() {
        // The stream URL depends on the model in _deviceId. ROS2 with PI uses the ascamera topic,
        // other ROS2 models use the depth_cam rgb0 topic, and the rest use the depth_cam rgb
        // topic, with width and height parameters only when MainActivity.recvFlag is set. The URL
        // is kept for the full-screen toggle.
        url = "http://";

        url += _deviceIp;
        if (_deviceId.contains("ROS2")) {
            if (_deviceId.contains("PI")) {
                url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
            } else
                url += ":8080/stream?topic=/depth_cam/rgb0/image_raw";
        } else if (MainActivity.recvFlag) {
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=" + MainActivity.videoWidth + "&height=" + MainActivity.videoHeight;
        } else
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw";

        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        // A new client is built on each resume, since onPause passes the previous one to
        // WebSocketUtils.disconnectAllSocket. Messages from the robot are only logged.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captured locally so the thread can tell whether a later onResume replaced client while
        // connectBlocking waited; a replaced client is closed without being used.
        final JWebSocketClient wsClient = client;
        Thread connectThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After connecting it waits 500 ms, sends a full stop, waits 200 ms, then
                    // resets the arm on the main thread, because resetAllServo updates TextViews.
                    // sendCarCmd and sendArmJoint send nothing unless the client is open.
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0);
                    Thread.sleep(200);
                    runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        connectThread.start();
        // Orientation events arrive only while the activity is resumed, and onSensorChanged
        // ignores them unless tilt mode is on.
        super.onResume();
        //注册方向传感器
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        //取消监听器
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        //取消监听器
        mSensorManager.unregisterListener(this);
        // Sensors stop and the client goes to WebSocketUtils.disconnectAllSocket on every pause,
        // so each resume reconnects and resets the arm.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it posts no new messages. The WebViews are then blanked
        // and destroyed, and queued messages are removed last, so none run against a finished
        // activity.
        timerShow.cancel();
        // 加载null内容 释放资源
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        // 清除缓存
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        mHandler.removeCallbacksAndMessages(null);

        //客户端退出时，取消注册
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Maps the 10-based slider speed to a velocity. For 80: 0.55 + 320/9 = 36.1055…, rounded to
     * 36.11, then divided by 100 gives 0.3611. Negative input is mirrored: -80 gives -0.55 -
     * 35.5556 = -36.1056, then -36.11, then -0.3611.
     */
    private double convertSpeed(int speed) {
        double value = keep2DoubleValue(Math.signum(speed) * 0.55 + ((double) speed * 4) / 9);
        value /= 100;
        return value;
    }

    /**
     * Writes the home pose {0, -40, 110, 70, 0, 48} into sliderValues and the labels first, then
     * sends all six joints in one message over 1.5 s. The pose is stored even when the socket is
     * closed, because the array overload always returns true.
     */
    private void resetAllServo() {
        int[] values = {0, -40, 110, 70, 0, 48};
        reseting = true;
        for (int i = 0; i < values.length; i++) {
            sliderValues[i] = values[i];
            textViews[i].setText(String.valueOf(values[i]));
        }
        sendArmJoint(6, values, 1.5);
        sliderValues[0] = 0;
        reseting = false;
    }

    /**
     * Redraws the arm from sliderValues; only servo ids 2, 3 and 4 have drawings, so the other ids
     * do nothing.
     */
    private void backServo() {
        for (int i = 0; i < sliderValues.length; i++) {
            setJointAngle(i + 1, sliderValues[i]);
        }
    }

    /**
     * Servo 2 turns the joints3 layout, servo 3 turns joints2 and servo 4 turns joints1. View
     * rotation is clockwise for positive degrees, so negating the angle turns the drawing
     * counter-clockwise for a positive servo angle.
     */
    private void setJointAngle(int jointId, int angle) {
        switch (jointId) {
            case 2:
                joints3.setRotation(-1 * angle);
                break;
            case 3:
                joints2.setRotation(-1 * angle);
                break;
            case 4:
                joints1.setRotation(-1 * angle);
                break;
            default:
                break;
        }
    }

    /**
     * Called once per 100 ms tick while any slider is off centre. Each index at position 2 steps
     * up and at position 0 steps down, with index 4 inverted; middle sliders are skipped. A held
     * slider therefore moves its joint 5° per tick, about 50° per second, and buzzes on every tick
     * once the joint sits at its limit.
     */
    private void controlArm() {
        int max, min;
        for (int i = 0; i < hControlOriention.length; i++) {
            switch (i) {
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
                    max = JOINT5_MAX;
                    min = JOINT5_MIN;
                    break;
                case 5:
                    max = SERVO_CLAW_MAX;
                    min = SERVO_CLAW_MIN;
                    break;
                default:
                    max = JOINT1_MAX;
                    min = JOINT1_MIN;
                    break;
            }
            switch (hControlOriention[i]) {
                case 2:
                    if (i == 4) {
                        if (sliderValues[i] > min) {
                            if (sendArmJoint(5, sliderValues[i] - step, duration)) {
                                sliderValues[i] -= step;
                            }
                        } else {
                            sliderValues[i] = min;
                            playVibrator();
                        }
                    } else {
                        if (sliderValues[i] < max) {
                            int target = Math.min(sliderValues[i] + step, max);
                            if (sendArmJoint(i + 1, target, duration)) {
                                sliderValues[i] = target;
                            }
                        } else {
                            sliderValues[i] = max;
                            playVibrator();
                        }
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                    break;
                case 0:
                    if (i == 4) {
                        if (sliderValues[i] < max) {
                            if (sendArmJoint(i + 1, sliderValues[i] + step, duration)) {
                                sliderValues[i] += step;
                            }
                        } else {
                            sliderValues[i] = max;
                            playVibrator();
                        }
                    } else {
                        if (sliderValues[i] > min) {
                            int target = Math.max(sliderValues[i] - step, min);
                            if (sendArmJoint(i + 1, target, duration)) {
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
            }
        }
    }

    /**
     * Servo 6 is addressed as id 10. The drawing turns before the collision check, so backServo
     * can restore it from sliderValues if the move is refused; a refused move returns false, so
     * callers keep the old value. Otherwise it publishes one position in degrees to
     * /servo_controller and returns true, even when the socket is closed or building the JSON
     * failed.
     */
    private boolean sendArmJoint(int jointId, int angle, double duration) {
        if (jointId == 6) jointId = 10;
        try {
            setJointAngle(jointId, angle);
            if (checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }
            JSONObject jb = new JSONObject();
            jb.put("op", "publish");
            jb.put("topic", "/servo_controller");
            JSONObject jb1 = new JSONObject();
            JSONArray jb2 = new JSONArray();
            JSONObject jb3 = new JSONObject();
            jb3.put("id", jointId);
            jb3.put("position", angle);
            jb2.put(jb3);

            jb1.put("position_unit", "deg");
            jb1.put("position", jb2);
            jb1.put("duration", duration);
            jb.put("msg", jb1);
            Log.i("tellavan3",jb.toString());

            if ( client != null && client.isOpen()){
                client.send(jb.toString());
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Sends every angle in one /servo_controller message. Ids come from array positions, 1 to 5
     * and then 10 for position 5, and the drawings for ids 2 to 4 are updated along the way.
     */
    private boolean sendArmJoint(int n, int[] angles, double duration) {
        try {

            JSONObject jb = new JSONObject();
            jb.put("op", "publish");
            jb.put("topic", "/servo_controller");
            JSONObject jb1 = new JSONObject();
            JSONArray jb2 = new JSONArray();

            for (int i = 0; i < angles.length; i++) {
                JSONObject jb3 = new JSONObject();
                int jointId = (i == 5) ? 10 : (i + 1);
                jb3.put("id", jointId);
                jb3.put("position", angles[i]);
                jb2.put(jb3);
                if (jointId >= 2 && jointId <= 4) {
                    setJointAngle(jointId, angles[i]);
                }
            }
            jb1.put("position_unit", "deg");
            jb1.put("position", jb2);
            jb1.put("duration", duration);
            jb.put("msg", jb1);
            Log.i("tellavan3",jb.toString());

            if ( client != null && client.isOpen()){
                client.send(jb.toString());
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Tilt steering, active only when controlMode is false. values[2] is tested against a level
     * band from -15 to 30 and values[1] against -15 to 15; inside both bands the car stops once.
     * Outside them, the larger overshoot picks one of four buckets, and a command goes out only
     * when the bucket changes, so frequent sensor events do not flood the socket. Angular z is
     * always 0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {//values即为三轴结果,values[0]为绕z轴的angle,范围0-360 或者-180-180,values[1]为绕x轴的angle，values[2]为绕y轴的angle
        if (controlMode) {
            return;
        }
        float[] values = event.values;
        //按照按照x，y，z顺序排放
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ORIENTATION:
                //x轴方向angle
                if ((values[2] < 30f && values[2] > -15f)
                        && (values[1] < 15f && values[1] > -15f)) {
                    //水平
                    if (curOriention != -2) {
                        handShake.setOriention(-2);
                        curOriention = -2;
                        sendCarCmd(0, 0, 0, 0);
                    }
                } else {
                    //侧前后翻
                    double xFactor = 0, yFactor = 0;
                    // Example: values[2] = -40 and values[1] = 5 give xFactor 25 and yFactor 0.
                    // xFactor equals |-40 + 15|, so bucket 0 drives direction 90, which is x 0.36
                    // at speed 80. values[2] = 50 gives xFactor 20, which is not |50 + 15|, so
                    // bucket 2 drives direction 270, which is x -0.36.
                    if (values[2] > 30f) {
                        //前翻是从30°开始
                        xFactor = Math.abs(values[2] - 30f);
                    } else if (values[2] < -15f) {
                        //后翻是从-15°开始
                        xFactor = Math.abs(values[2] - (-15f));
                    }

                    if (values[1] < -15f) {
                        //左倾后翻从-15°开始
                        yFactor = Math.abs(values[1] - (-15f));
                    } else if (values[1] > 15f) {
                        //右倾后翻从15°开始
                        yFactor = Math.abs(values[1] - 15f);
                    }
                    // Ties go to the sideways branch. values[1] = 30 gives yFactor 15 = |30 - 15|,
                    // so bucket 3 drives direction 180, which is y 0.36. values[1] = -30 gives
                    // bucket 1, direction 0, which is y -0.36.
                    if (xFactor > yFactor) {
                        //侧前后翻
                        if (xFactor == Math.abs(values[2] - (-15f))) {
                            if (curOriention != 0) {
                                handShake.setOriention(0);
                                curOriention = 0;
                                sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
                            }
                        } else {
                            if (curOriention != 2) {
                                handShake.setOriention(2);
                                curOriention = 2;
                                sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
                            }
                        }
                    } else {
                        //侧左右翻
                        if (yFactor == Math.abs(values[1] - 15f)) {
                            if (curOriention != 3) {
                                handShake.setOriention(3);
                                curOriention = 3;
                                sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
                            }
                        } else {
                            if (curOriention != 1) {
                                handShake.setOriention(1);
                                curOriention = 1;
                                sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
                            }
                        }
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    @Override
    public void onBackPressed() {
        // finish leads to onPause closing the socket and onDestroy releasing the players.
        finish();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation myAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(myAnim);
                } else {
                    Animation myAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(myAnim);
                }
                break;
            case R.id.video_take_photo:
                // Captures the inline player, not the full-screen one; on success the toast shows
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {

                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.fullscreen:
                // Only one WebView streams at a time: the inline player is blanked before the
                // full-screen one loads url, and the back button reverses this.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mFullScreenVideoView.loadUrl(url);
                break;
            case R.id.fullscreen_back_button:
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
        }
    }






    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes come after layout, so the measured sizes are non-zero here, unlike in
        // onCreate. The pivots match the JOINT_*_CENTER fractions, putting each drawing's rotation
        // point near its bottom centre.
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        joints3.setPivotX(0.5f * joints3.getMeasuredWidth());
        joints3.setPivotY(0.95f * joints3.getMeasuredHeight());
        joints2.setPivotX(0.5f * joints2.getMeasuredWidth());
        joints2.setPivotY(0.95f * joints2.getMeasuredHeight());
        joints1.setPivotX(0.5f * joints1.getMeasuredWidth());
        joints1.setPivotY(0.925f * joints1.getMeasuredHeight());
    }


    /**
     * 双击事件
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override

        public boolean onSingleTapConfirmed(MotionEvent e) {
            //很重要的一点，TAP事件的产生是在第一次DOWN和UP后过一段时间没有收到第二次DOWN然后触发的。
            // 也就是说当双击时，第二次DOWN到来时单击事件不会触发，只会进入双击的函数。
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
            // A double tap on the video centres joint 1 at 0 over 1 s; sliderValues[0] is zeroed
            // before the send.
            sliderValues[0] = 0;
            sendArmJoint(1, sliderValues[0], 1);
            return false;
        }
    };

    /**
     * 手势触摸事件
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        //滑屏结束后，系统会自动启动这个回调函数


        @Override


        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // A fling counts when the finger travels more than 70 px horizontally at over 500
            // px/s, the FLING_MIN values. A rightward fling steps joint 1 up and a leftward one
            // steps it down, 5° per fling.
            if (absSeft(e1.getX(), e2.getX()) > 70 && Math.abs(velocityX) > 500) {
                if (e2.getX() > e1.getX()) {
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


        //长按事件


        @Override


        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());
        }


        //滑动时调用


        @Override


        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());

            return false;

        }


        //短暂触摸
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }


        //手指抬起事件


        @Override


        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            // Taps and downs on the video show the title bar and restart its hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (ROSOrinProControlActivity.this) { cntTitle = 0; }
            return false;
        }


        //触屏的时候调用此方法


        @Override


        public boolean onDown(MotionEvent event) {

            titleLayout.setVisibility(View.VISIBLE);
            synchronized (ROSOrinProControlActivity.this) { cntTitle = 0; }

            return false;

        }


    };

    /**
     * Absolute difference of two floats, for example absSeft(10, 85) = 75.
     */
    private float absSeft(float x,float y){
        if (x > y){
            return x - y;
        }else {
            return y - x;
        }
    }

    /**
     * 全局100毫秒定时器，用计数的方式在特定的时间执行某些任务，这些任务对时效性的要求不是那么的高
     */
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 100 ms from the start. It only counts and posts
        // messages, leaving view and servo work to MsgCallBack on the main thread. cntTitle passes
        // 250 after about 25 s of visibility, and MSG_HIDE_VIDEO_TITLE then hides the title bar.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                //标题栏显示超过250个周期后隐藏
                synchronized (ROSOrinProControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 250) {
                        Message msg = new Message();
                        msg.what = ROSOrinProControlActivity.MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                Message msg = new Message();
                msg.what = ROSOrinProControlActivity.MSG_SEND_TASK;
                mHandler.sendMessage(msg); // 将Message对象发送出去

                // MSG_HALF_SECOND goes out on every fifth tick; servo button presses reset
                // timerCnt, which restarts this count.
                timerCnt++;
                if (timerCnt >= 5) {
                    msg = new Message();
                    msg.what = ROSOrinProControlActivity.MSG_HALF_SECOND;
                    mHandler.sendMessage(msg); // 将Message对象发送出去
                    timerCnt = 0;
                }
                // Any slider away from its middle position causes one controlArm pass per tick.
                boolean hasControl = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        hasControl = true;
                    }
                }
                if (hasControl) {
                    msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg); // 将Message对象发送出去
                }
                // A hold becomes a long press on the fifth tick (counter above 4), and from that
                // same tick each tick posts one step for plusId or minusId. Releasing clears the
                // press flag, and the else branch then zeroes the counter.
                if (plusPress && !isPlusLongClick) {
                    //longClick添加时间处理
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
                    msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }
                if (isMinusLongClick && minusPress) {
                    msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }

                // Camera buttons need four ticks (counter above 3). Both share isLongClick, so
                // once either sets it, neither counter advances until a release clears it.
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
                    msg = new Message();
                    msg.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, 100);

    }

    /**
     * Runs on the main thread and returns true for every code. MSG_HALF_SECOND cycles Heartbeat
     * through 0 to 6.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) Heartbeat = 0;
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
                    // isLongClick is checked again because a release may have cleared it after the
                    // timer posted this message; left takes precedence if both move flags are set.
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            servos1Minus();
                        } else if (cameraRightMove) {
                            servos1Plus();
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Converts degrees to radians using 57.3 degrees per radian: 90 gives 1.5707, close to π/2.
     */
    private double getRadians(int orientation){
        return (double)orientation / 57.3;
    }

    private void updateVideoShow() {

    }

    //检查是否碰撞
    public boolean checkTouch() {
        return false;
    }
}
