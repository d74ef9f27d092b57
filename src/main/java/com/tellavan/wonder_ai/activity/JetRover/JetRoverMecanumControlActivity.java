/*
 * Drives a robot base with linear x and y velocity, and a jointed arm, over a WebSocket to the
 * device IP while a WebView shows its camera stream. The joystick, the tilt sensor and the turn
 * buttons all end in sendCarCmd, which publishes a JSON velocity message. Arm buttons, sliders,
 * flings and double taps end in sendArmJoint, which first rotates on-screen joint images and
 * refuses moves that make them overlap the touch view. A 100 ms Timer thread turns held presses
 * into repeats and hides the title by posting to mHandler, so that work runs on the UI thread.
 * onResume opens the socket and onPause closes it.
 */
package com.tellavan.wonder_ai.activity.JetRover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import org.json.JSONException;
import org.json.JSONObject;

public class JetRoverMecanumControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener {
    /**
     * Message codes read by MsgCallBack; the timer thread and some listeners post them so the
     * matching work runs on the UI thread.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 0X00000001;
    public final static int MSG_HIDE_ATTITUDE = 0X00000004;
    public final static int MSG_HIDE_HANDSHAKE = 0X00000002;
    public static final int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 0X00000006;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public final static int MSG_SEND_TASK = 3;
    public static final int MSG_SEND_MOVE_COMMAND = 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_CONTROL_CAMERA = 14;
    public static final int MSG_SWITCH_CLOSE = 13;
    /**
     * Static, so every instance shares the values written by the latest onCreate from its display
     * metrics.
     */
    public static int screenHight;
    public static int screenWidth;
    /**
     * Minimum horizontal travel in pixels and horizontal speed in pixels per second that an
     * onFling needs before it steps joint index 0.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private String url;
    private WebView mVideoView, mFullScreenVideoView;
    private RelativeLayout titleLayout, fullScreenLayout;
    private ImageView joint2View, joint3View, joint4View,
            joint4_2View, touchView;
    private RelativeLayout joints1, joints2, joints3;
    /**
     * Replaced on each onResume; sendCarCmd and sendArmJoint only send while it is non-null and
     * open, so commands issued before the connection completes are dropped, not queued.
     */
    JWebSocketClient client;
    /**
     * Filled from the launching intent's deviceip and deviceid extras; the IP builds the stream
     * and socket URLs, and the id picks the stream variant in onResume.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 100 ms timer ticks toward the next MSG_HALF_SECOND; pressing any servo plus or minus
     * button sets it back to 0, which restarts that half-second phase.
     */
    private int timerCnt = 0;
    /**
     * Timer ticks the title bar has stayed visible; both the timer thread and UI touch handlers
     * write it, so every access holds the activity's monitor.
     */
    private int cntTitle = 0;
    /**
     * Cycles through 0 to 6, one step per MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    private SensorManager mSensorManager;

    /**
     * -1 until onDirection first runs; it then holds the joystick view's id, and any other
     * positive id here would make onDirection ignore the joystick.
     */
    private int touchViewId = -1;
    /**
     * Speed setting from 10 upward (seekbar progress plus 10), saved under jetrover_speed;
     * convertSpeed turns it into the base speed for every drive command.
     */
    private int speedValue = 80;
    /**
     * Six slots shared by index: 0 is the joint also moved by the camera buttons and flings, 4
     * uses the claw limits, and 5 runs its buttons in reverse. The views are wired in reverse
     * order, so index 0 is slider5 and index 4 is slider1, with index 5 on slider6.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    /**
     * Per-slider state from HorizontalController: 0 left, 1 centre, 2 right; while any entry is 0
     * or 2 the timer posts MSG_HORIZONTAL_SLIDER_CHANGE every tick.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Last accepted joint angle in degrees per index; index 4 starts at 48, the same value
     * resetAllServo sends it.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 48, 0};
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    /**
     * true streams the rgb image topic, false the depth image topic; the camera_switch button
     * flips it.
     */
    private boolean cameraDeep = true;
    /**
     * Shared by both camera buttons: the timer sets it once either has been held for four ticks,
     * then every tick posts MSG_CONTROL_CAMERA until release clears it.
     */
    boolean isLongClick;
    /**
     * Long-press state for the servo plus/minus buttons: the press flags are set on ACTION_DOWN,
     * the counters run on the timer, and the long-click flags turn on after five held ticks.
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
     * Degrees added or removed per button press, slider tick or fling.
     */
    private int step = 5;

    /**
     * Angle limits in degrees; index 0 uses JOINT1, 1 JOINT2, 2 JOINT3, 3 JOINT4, 4 SERVO_CLAW and
     * 5 JOINT5, with JOINT2 as the default for any other index.
     */
    private static final int JOINT1_MIN = -120;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT4_MIN = -115;
    private static final int JOINT4_MAX = 110;
    private static final int JOINT5_MIN = -90;
    private static final int JOINT5_MAX = 90;
    private static final int JOINT6_MIN = -120;
    private static final int JOINT6_MAX = 120;
    private static final int SERVO_CLAW_MIN = 0;
    private static final int SERVO_CLAW_MAX = 120;
    /**
     * Pivot points as fractions of a joint layout's measured size, applied in
     * onWindowFocusChanged: joints3 uses JOINT_3, joints2 JOINT_2 and joints1 JOINT_4.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;
    /**
     * true while the switch is off: joystick drive is active and onSensorChanged returns at once.
     * false while it is on: tilt drives and sendOrientionCmd returns at once.
     */
    private boolean controlMode = true;
    /**
     * Last tilt state sent: -2 level and stopped, 0 sends direction 90, 1 direction 0, 2 direction
     * 270 and 3 direction 180; a command goes out only when this changes.
     */
    private int curOriention = -2;
    /**
     * Joystick angle after snapping in sendOrientionCmd, or -2/-1 when released; the seekbar
     * listener resends motion for it when the speed changes.
     */
    private int curDirection = -2;
    private GestureDetector mGestureDetector = null;
    private SharedPreferences sp;
    private SeekBar seekbar;
    private TextView tv_size1;
    /**
     * Last linear x, linear y and angular z handed to sendCarCmd; zPrev holds the angular value,
     * not linear z. Turn buttons keep xPrev and yPrev so translation continues while turning, and
     * the joystick keeps zPrev so a turn continues while translating.
     */
    private double xPrev = 0, yPrev = 0, zPrev = 0;
    private ImageButton cameraSwitch;
    private Button ibtn_left1;
    private Button ibtn_right1;
    private SwitchButton switchButton;
    private Button cameraLeft;
    private Button cameraRight;
    private HandShakeX handShake;
    private LinearLayout controlArmLayout;
    private Handler mHandler;
    private Matrix matrix = new Matrix();
    private LinearLayout videoLayout;
    /**
     * Screen-space bounds of the touch view, captured in onWindowFocusChanged and tested against
     * the joint images in checkTouch.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    /**
     * Set only while resetAllServo runs, so sendArmJoint skips the overlap test and reset moves
     * are never refused.
     */
    private boolean reseting = false;
    private Vibrator mVibrator;
    /**
     * Camera button state: the move flags hold while a button is down, and the counters time the
     * long press on the timer thread.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetrover_mecanum_control);
        Log.e("VideoActivity", "onCreate");
        // The handler is created on the UI thread, so MsgCallBack runs there even for messages
        // posted from the timer thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //控制标题
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        //视频控件
        mVideoView = (WebView) findViewById(R.id.video);
        //计算视频播放缩放比
        double scaleX = 100.0 * MainActivity.screenHigh / 480;
        double scaleY = 100.0 * 3 * MainActivity.screenWidth / 2688;
        // Initial zoom percent for the small video is the smaller of the two ratios. With
        // MainActivity.screenHigh 1080 and screenWidth 2400, scaleX is 225 and scaleY about 267.9,
        // so the page starts at 225%.
        int s = (int) Math.min(scaleX, scaleY);//实际缩放比例
        mVideoView.setInitialScale((int) s);
        joint2View = (ImageView) findViewById(R.id.joint_2);
        joint3View = (ImageView) findViewById(R.id.joint_3);
        joint4View = (ImageView) findViewById(R.id.joint_4);
        joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
        touchView = (ImageView) findViewById(R.id.touch);
        joints3 = (RelativeLayout) findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) findViewById(R.id.joints_1);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        final RemoteControlView remoteControl = (RemoteControlView) findViewById(R.id.rcv_remote);
        //全屏控制控件
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        double scaleX1 = 100.0 * MainActivity.screenHigh / 480;
        double scaleY1 = 100.0 * MainActivity.screenWidth / 640;
        // Full screen takes the larger ratio instead: with the same 1080 by 2400 values, scaleX1
        // is 225 and scaleY1 is 375, so it starts at 375%.
        int s1 = (int) Math.max(scaleX1, scaleY1);//实际缩放比例
        mFullScreenVideoView.setInitialScale((int) s1);
        WebSettings settings = mFullScreenVideoView.getSettings();
        // A wide viewport with overview mode lets the page lay out at its own width and then zoom
        // out to fit the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Consuming ACTION_MOVE keeps the full-screen page from scrolling; other actions return
        // false and reach the WebView.
        mFullScreenVideoView.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true; //禁止全屏视频滑动
            }
            return false;
        });

        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE); //获取传感器管理服务

        handShake = (HandShakeX) findViewById(R.id.hand_shakex);
        // Joystick directions arrive in onDirection.
        handShake.setDirectionListener(this);
        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);
        textViews[0] = (TextView) findViewById(R.id.slider5_value);
        textViews[1] = (TextView) findViewById(R.id.slider4_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);
        textViews[3] = (TextView) findViewById(R.id.slider2_value);
        textViews[4] = (TextView) findViewById(R.id.slider1_value);
        textViews[5] = (TextView) findViewById(R.id.slider6_value);
        // Labels start from sliderValues, so index 4 shows 48 and the rest show 0.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller6);
        // Every slider starts centred (1), so the timer posts no slider moves until one is
        // dragged.
        for (int i = 0; i < hControlOriention.length; i++)
            hControlOriention[i] = 1;
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    // The view's tag string gives the array index, so each controller's tag must
                    // parse to 0 through 5. This listener only records the state; controlArm takes
                    // the steps on each timer tick.
                    int index = Integer.parseInt((String) v.getTag());
                    Message message = new Message();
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
                    mHandler.sendMessage(message);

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
                    // ACTION_DOWN arms the press and names the servo. The timer promotes it to a
                    // long click after five ticks and then posts MSG_SERVO_PLUS each tick. On
                    // release, one more step is applied while plusPress is set, so a short tap
                    // moves exactly one step.
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if (plusPress)
                                servosPlus(index);
                            plusPress = false;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            // Restarts the half-second tick count.
                            timerCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                    }
                    // Returning false lets the button's normal touch handling continue.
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
                    // Same scheme as the plus buttons, posting MSG_SERVO_MINUS and stepping with
                    // servosMinus.
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if (minusPress)
                                servosMinus(index);
                            minusPress = false;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                    }
                    return false;
                }
            });

        }

        //获取由上一个Activity传递过来的意图对象
        Intent intent = getIntent();
        //通过获取到的意图对象取出相应的数据
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("tellavan333", String.valueOf(event.getAction()));
                // Holding the left turn button sends a positive angular speed of six times the
                // drive speed and keeps the last linear x and y. Release sends angular 0 with the
                // same linear values. At speed 80, convertSpeed gives 0.3611; times 6 that is
                // 2.1666, rounded to 2.17.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        double yaw = keep2DoubleValue(convertSpeed(speedValue) * 6);
                        sendCarCmd(xPrev, yPrev, 0, yaw);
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
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        // Right turn mirrors the left one with the sign flipped, so speed 80 sends
                        // -2.17.
                        double yaw = keep2DoubleValue(-convertSpeed(speedValue) * 6);
                        sendCarCmd(xPrev, yPrev, 0, yaw);
                        break;
                }
                return false;
            }
        });

        sp = getSharedPreferences("jetrover", MODE_PRIVATE);
        // Restores the saved speed, 80 when nothing is stored. Progress is speed minus 10 because
        // onProgressChanged adds 10 back, so 80 sets progress 70.
        speedValue = sp.getInt("jetrover_speed", 80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        int pr = speedValue - 10;
        seekbar.setProgress(pr);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every progress change writes the saved speed synchronously with commit, then
                // resends any active motion at the new speed.
                speedValue = i + 10;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetrover_speed", speedValue).commit();
                // A held joystick direction is recomputed from curDirection, keeping the current
                // angular value zPrev.
                if (curDirection != -2 && curDirection != -1) {
                    sendCarCmd(getAheadValue(curDirection), getYawValue(curDirection), 0, zPrev);
                }
                // A held turn button resends its yaw using xPrev and yPrev, which the joystick
                // resend above may just have updated.
                if (leftTurnning) {
                    double yaw = keep2DoubleValue(convertSpeed(speedValue) * 6);
                    sendCarCmd(xPrev, yPrev, 0, yaw);
                } else if (rightTurnning) {
                    double yaw = keep2DoubleValue(-convertSpeed(speedValue) * 6);
                    sendCarCmd(xPrev, yPrev, 0, yaw);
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
                // Checked means tilt control, so controlMode is its inverse.
                controlMode = !isChecked;
                if (!isChecked) {
                    // Leaving tilt mode clears the joystick display and stops the base.
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0);
                } else {
                    // Tilt mode needs a gyroscope. Without one, a toast is shown and
                    // MSG_SWITCH_CLOSE is posted, so the handler unchecks the switch after this
                    // callback returns.
                    if (!existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message message = new Message();
                        message.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });
        cameraLeft = (Button) findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Camera buttons step joint index 0. ACTION_DOWN marks the move, the timer sets
                // isLongClick after four held ticks and then posts MSG_CONTROL_CAMERA each tick,
                // and release applies one final step. Left steps down with servos1Minus.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraLeftMove) {
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                }
                return false;
            }
        });
        cameraRight = (Button) findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Right steps up with servos1Plus under the same timing.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraRightMove) {
                            servos1Plus();
                        }
                        cameraRightMove = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                }
                return false;
            }
        });
        // Gestures on the small video: flings step joint index 0, a double tap centres it, and
        // touches show the title.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        // Starts the 100 ms timer that drives the repeats and title hiding.
        SetTimerTaskShowHide();//添加一个Timer任务用来控制界面隐藏显示
    }

    //判断陀螺仪是否存在
    public static boolean existGyroscope(Context context) {
        // Looks up the default gyroscope sensor; on a device without one, tilt mode switches
        // itself back off.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor == null) {
            //不存在陀螺仪传感器
            return false;
        } else {
            //存在陀螺仪传感器
            return true;
        }
    }

    public void setVideoViewTouch() {
        // Touches on the video container show the title and restart its hide countdown; returning
        // true consumes them.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetRoverMecanumControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch on the small video goes to the gesture detector, and any touch while
                // the arm panel is open slides the panel out. Returning true keeps the WebView's
                // own touch handling from running on these events.
                mGestureDetector.onTouchEvent(motionEvent);
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);//这里加载退出动画
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                return true;
            }
        }); // 设置滑屏监听器
    }

    /**
     * Rounds half up to two decimals, so 2.1666 becomes 2.17. new BigDecimal(double) takes the
     * exact binary value, so the rounding works on that value rather than the decimal literal.
     */
    private double keep2DoubleValue(double value) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * A 30 ms pulse marks a joint at its limit or a refused move.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0)
                return;
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd(int direction) {
        if (!controlMode)
            return;
        curDirection = direction;
        // -2 and -1 mean released. The base stops its linear motion but keeps zPrev, so a held
        // turn button keeps turning.
        if (direction == -2 || direction == -1) {
            Log.e("tellavan2", "停止");
            sendCarCmd(0, 0, 0, zPrev);
        } else {
            // Angles within 15 degrees of an axis snap to it, so 350 becomes 0 and 100 becomes 90.
            // Boundary values such as 15 or 345 stay as they are, and 45 is untouched.
            if (direction > 345 || direction < 15) {
                direction = 0;
            } else if (direction > 75 && direction < 105) {
                direction = 90;
            } else if (direction > 165 && direction < 195) {
                direction = 180;
            } else if (direction > 255 && direction < 285) {
                direction = 270;
            }
            curDirection = direction;
            Log.e("tellavan2", "修复后的direction:" + String.valueOf(direction));
            Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(direction)));
            Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(direction)));
            // getYawValue supplies the second argument, which is published as linear y. At speed
            // 80, direction 90 gives x 0.36 and y 0.0, direction 0 gives x 0 and y -0.36, and
            // direction 45 gives x 0.26 and y -0.26.
            sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev);
        }
    }

    /**
     * 获取ahead速度
     *
     * @param direction 角度
     */
    private double getAheadValue(int direction) {
        // Forward component of the angle: not negative from 0 through 180, negative above 180, and
        // 0 for angles outside 0 to 360. Each quadrant is reduced to an angle from 0 to 90 before
        // the sine or cosine; at speed 80, 270 gives -0.3611 times cos 0, rounded to -0.36.
        double value = 0;
        double moveSpeed = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            value = moveSpeed * Math.sin(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            value = moveSpeed * Math.sin(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            value = -moveSpeed * Math.cos(getRadians(270 - direction));
        } else if ((direction > 270 && direction <= 360)) {
            value = -moveSpeed * Math.sin(getRadians(360 - direction));
        }
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 获取yaw速度
     *
     * @param direction 角度
     */
    private double getYawValue(int direction) {
        // Sideways component, published as linear y: negative from 0 to below 90 and above 270,
        // positive between 90 and 270. At speed 80, direction 0 gives -0.36 and direction 180
        // gives 0.36.
        double value = 0;
        double moveSpeed = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            value = -moveSpeed * Math.cos(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            value = moveSpeed * Math.cos(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            value = moveSpeed * Math.sin(getRadians(270 - direction));
        } else if ((direction > 270 && direction <= 360)) {
            value = -moveSpeed * Math.cos(getRadians(360 - direction));
        }
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Protected, so a subclass can publish drive commands on another topic.
     */
    protected String cmdVelTopic() {
        return "/tellavan_controller/cmd_vel";
    }

    /**
     * 发布 cmd_vel 速度指令
     *
     * @param x       linear x
     * @param y       linear y
     * @param z       linear z
     * @param angular angular z
     */
    public void sendCarCmd(double x, double y, double z, double angular) {
        // Stores the values before sending, so xPrev, yPrev and zPrev reflect the last request
        // even when the socket is closed and nothing goes out.
        xPrev = x;
        yPrev = y;
        zPrev = angular;
        try {
            // Builds a publish message with op, topic and msg; msg carries linear x, y, z and
            // angular x, y, z, and only angular z can be non-zero.
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", cmdVelTopic());
            JSONObject obj_msg = new JSONObject();
            JSONObject obj_msg_linear = new JSONObject();
            JSONObject obj_msg_angular = new JSONObject();

            obj_msg_linear.put("x", x);
            obj_msg_linear.put("y", y);
            obj_msg_linear.put("z", z);
            obj_msg_angular.put("x", 0.0);
            obj_msg_angular.put("y", 0.0);
            obj_msg_angular.put("z", angular);

            obj_msg.put("linear", obj_msg_linear);
            obj_msg.put("angular", obj_msg_angular);

            obj.put("msg", obj_msg);
            Log.i("tellavan3", obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {

        }
    }

    private void servosMinus(int servoID) {
        // Limits follow the index table, with JOINT2's range as the fallback.
        int minLimit = JOINT2_MIN;
        int maxLimit = JOINT2_MAX;
        switch (servoID) {
            case 0:
                minLimit = JOINT1_MIN;
                maxLimit = JOINT1_MAX;
                break;
            case 1:
                minLimit = JOINT2_MIN;
                maxLimit = JOINT2_MAX;
                break;
            case 2:
                minLimit = JOINT3_MIN;
                maxLimit = JOINT3_MAX;
                break;
            case 3:
                minLimit = JOINT4_MIN;
                maxLimit = JOINT4_MAX;
                break;
            case 4:
                minLimit = SERVO_CLAW_MIN;
                maxLimit = SERVO_CLAW_MAX;
                break;
            case 5:
                minLimit = JOINT5_MIN;
                maxLimit = JOINT5_MAX;
                break;
        }
        // Indexes 0 to 4 step down, clamped at the minimum, and store the target only if
        // sendArmJoint accepts it. At the minimum the value is pinned there and the phone
        // vibrates. For index 1 at -88, the target is max(-93, -90) = -90.
        if (servoID < 5) {
            if (sliderValues[servoID] > minLimit) {
                int target = Math.max(sliderValues[servoID] - step, minLimit);
                if (sendArmJoint(servoID, target, 0.1))
                    sliderValues[servoID] = target;
            } else {
                sliderValues[servoID] = minLimit;
                playVibrator();
            }
        } else {
            // Index 5 runs the other way: minus raises it by step while it is below the maximum,
            // and otherwise pins it at the maximum with a vibration.
            if (sliderValues[servoID] < maxLimit) {
                if (sendArmJoint(servoID, sliderValues[servoID] + step, 0.1))
                    sliderValues[servoID] += step;

            } else {
                sliderValues[servoID] = maxLimit;
                playVibrator();
            }
        }
        // The label shows the stored value, so a refused move leaves it unchanged.
        textViews[servoID].setText(String.valueOf(sliderValues[servoID]));
    }

    private void servosPlus(int servoID) {
        int minLimit = JOINT2_MIN;
        int maxLimit = JOINT2_MAX;
        switch (servoID) {
            case 0:
                minLimit = JOINT1_MIN;
                maxLimit = JOINT1_MAX;
                break;
            case 1:
                minLimit = JOINT2_MIN;
                maxLimit = JOINT2_MAX;
                break;
            case 2:
                minLimit = JOINT3_MIN;
                maxLimit = JOINT3_MAX;
                break;
            case 3:
                minLimit = JOINT4_MIN;
                maxLimit = JOINT4_MAX;
                break;
            case 4:
                minLimit = SERVO_CLAW_MIN;
                maxLimit = SERVO_CLAW_MAX;
                break;
            case 5:
                minLimit = JOINT5_MIN;
                maxLimit = JOINT5_MAX;
                break;
        }
        // Mirror of servosMinus: indexes 0 to 4 step up, clamped at the maximum, so index 2 at 118
        // goes to min(123, 120) = 120; index 5 steps down instead.
        if (servoID < 5) {
            if (sliderValues[servoID] < maxLimit) {
                int target = Math.min(sliderValues[servoID] + step, maxLimit);
                if (sendArmJoint(servoID, target, 0.1))
                    sliderValues[servoID] = target;

            } else {
                sliderValues[servoID] = maxLimit;
                playVibrator();
            }
        } else {
            if (sliderValues[servoID] > minLimit) {
                if (sendArmJoint(servoID, sliderValues[servoID] - step, 0.1))
                    sliderValues[servoID] -= step;

            } else {
                sliderValues[servoID] = minLimit;
                playVibrator();
            }
        }
        textViews[servoID].setText(String.valueOf(sliderValues[servoID]));
    }

    private void servos1Minus() {
        // Index 0 only, with a 0.05 duration. The -= inside the call changes sliderValues[0]
        // before sendArmJoint runs, so the new value is kept whatever it returns.
        if (sliderValues[0] > JOINT1_MIN) {
            sendArmJoint(0, sliderValues[0] -= step, 0.05);
        } else {
            sliderValues[0] = JOINT1_MIN;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    private void servos1Plus() {
        // Upward twin of servos1Minus; it stops with a vibration once the value reaches
        // JOINT1_MAX.
        if (sliderValues[0] < JOINT1_MAX) {
            sendArmJoint(0, sliderValues[0] += step, 0.05);
        } else {
            sliderValues[0] = JOINT1_MAX;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    @Override
    protected void onResume() {
        // Builds the stream URL. It uses the depth topic when cameraDeep is false. Otherwise it
        // uses the rgb topic, with width and height parameters for device ids containing 1.0 and
        // the compressed type for the rest.
        url = "http://";
        url = url + _deviceIp;
        if (!cameraDeep) {
            url = url + ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
        } else if (_deviceId.contains("1.0")) {
            url = url + ":8080/stream?topic=/depth_cam/rgb/image_raw&width=640&height=480";
        } else {
            url = url + ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        }
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        // A new socket on every resume, on port 9090 of the device; incoming messages are only
        // logged.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captures this socket so the thread can tell whether a later onResume replaced client
        // while it was connecting; a replaced socket is closed and skipped.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After connecting, the thread waits, sends a stop so the base starts at rest,
                    // waits again, and resets every joint on the UI thread, which resetAllServo
                    // needs because it updates views.
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0);
                    Thread.sleep(200);
                    runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
        super.onResume();
        // TYPE_ORIENTATION gives azimuth, pitch and roll in degrees in values[0], values[1] and
        // values[2].
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    //停止监听
    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    //传感器精度发生变化时调用该方法
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //传感器数值发生变化时调用该方法
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Tilt drive only runs in sensor mode.
        if (controlMode)
            return;
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // Dead zone: roll between -15 and 30 with pitch between -15 and 15 counts as level.
            // Entering it sends one stop, and staying in it sends nothing more.
            if ((values[2] > -15 && values[2] < 30) && (values[1] < 15 && values[1] > -15)) {
                if (curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0);
                }
                return;
            }
            // force2 is how far roll lies past its zone edge and force1 how far pitch lies past
            // its own; the larger one picks the axis, and a tie goes to pitch.
            double force2 = 0;
            double force1 = 0;
            if (values[2] > 30) {
                force2 = Math.abs(values[2] - 30);
            } else if (values[2] < -15) {
                force2 = Math.abs(values[2] - -15);
            }
            if (values[1] < -15) {
                force1 = Math.abs(values[1] - -15);
            } else if (values[1] > 15) {
                force1 = Math.abs(values[1] - 15);
            }
            if (force2 > force1) {
                // Roll below -15 matches the distance to -15 and sends direction 90; roll above 30
                // sends 270. For roll -25 and pitch 5, force2 is 10 and force1 is 0, so direction
                // 90 goes out with x 0.36 at speed 80. Angular is 0, and a command goes out only
                // when curOriention changes.
                if (force2 == Math.abs(values[2] - -15)) {//车头抬起
                    if (curOriention != 0) {
                        handShake.setOriention(0);
                        curOriention = 0;
                        sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
                    }
                } else {//车尾抬起
                    if (curOriention != 2) {
                        handShake.setOriention(2);
                        curOriention = 2;
                        sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
                    }
                }
            } else {//两种情况  将左摇或者将右摇
                // Pitch above 15 sends direction 180 and pitch below -15 sends direction 0. Pitch
                // 25 with level roll gives force1 10 and linear y 0.36 at speed 80.
                if (force1 == Math.abs(values[1] - 15)) {//左摇
                    if (curOriention != 3) {
                        handShake.setOriention(3);
                        curOriention = 3;
                        sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
                    }
                } else {//右摇
                    if (curOriention != 1) {
                        handShake.setOriention(1);
                        curOriention = 1;
                        sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops sensor input and closes the socket whenever the activity leaves the foreground;
        // onResume opens a fresh one.
        mSensorManager.unregisterListener(this);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer first so no new messages are posted, then blanks and destroys both
        // WebViews and drops any queued handler messages.
        timerShow.cancel();
        //destory webview
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        //解除监听
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * 根据SeekBar值转换成合适的速度值
     *
     * @param speed
     */
    private double convertSpeed(int speed) {
        // Maps the setting to a speed: speed times 4/9 plus 0.55, rounded to two decimals, then
        // divided by 100. 80 gives 36.11 / 100 = 0.3611, and 10 gives 4.99 / 100 = 0.0499.
        return keep2DoubleValue(speed * (4.0 / 9.0) + 0.55) / 100.0;
    }

    private void resetAllServo() {
        // Reset pose per index, each sent with a 1.5 duration.
        int[] rPanlVal = new int[]{0, -40, 110, 70, 48, 0};
        // reseting suppresses the overlap check, so every reset move is sent and stored even when
        // the joint images would overlap the touch view.
        reseting = true;
        for (int i = 0; i < 6; i++) {
            sendArmJoint(i, rPanlVal[i], 1.5);
            sliderValues[i] = rPanlVal[i];
            textViews[i].setText(String.valueOf(rPanlVal[i]));
        }
        sliderValues[0] = 0;
        reseting = false;
    }

    private void backServo() {
        // Puts the on-screen joint images back to the last accepted angles after sendArmJoint has
        // rotated them to a refused target.
        for (int i = 0; i < sliderValues.length; i++) {
            setJointAngle(i, sliderValues[i]);
        }
    }

    private void setJointAngle(int index, int value) {
        // Only indexes 1, 2 and 3 have images, on joints3, joints2 and joints1. The angle is
        // negated for the view, so 30 degrees rotates it by -30. Other indexes change nothing on
        // screen.
        if (index == 1) {
            joints3.setRotation(value * -1);
        } else if (index == 2) {
            joints2.setRotation(value * -1);
        } else if (index == 3) {
            joints1.setRotation(value * -1);
        }

    }

    /***
     * 开启线程来发起网络请求
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String urlCmdVal = "http://";
                    urlCmdVal = urlCmdVal + _deviceIp;
                    if (cameraDeep) {
                        urlCmdVal = urlCmdVal + ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    } else {
                        urlCmdVal = urlCmdVal + ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    }
                    URL url = new URL(urlCmdVal); // 创建URL
                    InputStream is = url.openStream();
                    Log.d("niubility", "inputstream  : = " + (is == null));
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        Date date = new Date(System.currentTimeMillis());
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String dateStr = format.format(date);
                        File bitmapFile = new File(SearchDeviceActivity.photofile_path);
                        File[] filesList = bitmapFile.listFiles();
                        int num = 1;
                        for (File fls : filesList) {
                            int underscoreIndex = fls.getName().indexOf("_");
                            int spaceIndex = fls.getName().indexOf("  ");
                            String numberText = fls.getName().substring(underscoreIndex + 1, spaceIndex);
                            if (Integer.parseInt(numberText) >= num) {
                                num = Integer.parseInt(numberText) + 1;
                            }
                        }
                        if (num < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _0" +
                                    num + "  " + dateStr + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _" +
                                    num + "  " + dateStr + ".jpg");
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
                    return;
                }
            }
        }.start();
    }

    /**
     * Runs on the UI thread because mHandler was created there; each case does the work a timer
     * tick or listener asked for, reading the shared flags at handling time.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;
                case MSG_HORIZONTAL_SLIDER_CHANGE: {
                    controlArm();
                }
                break;
                case MSG_HALF_SECOND: {
                    // Heartbeat counts 1 through 6 and then wraps to 0.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                }
                break;
                case MSG_SERVO_PLUS: {
                    // Repeats the held plus button on plusId, which changes on each ACTION_DOWN.
                    servosPlus(plusId);
                }
                break;
                case MSG_SERVO_MINUS: {
                    servosMinus(minusId);
                }
                break;
                case MSG_SWITCH_CLOSE:
                    // Posted when tilt mode is chosen without a gyroscope.
                    switchButton.setChecked(false);
                    break;
                case MSG_CONTROL_CAMERA: {
                    // Rechecks the flags because the button may have been released after the timer
                    // posted; left wins if both move flags are set.
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            servos1Minus();
                        } else if (cameraRightMove) {
                            servos1Plus();
                        }
                    }
                }
                break;
            }
            return true;
        }
    }

    /**
     * Called once per 100 ms tick while any slider is off centre, so a held slider moves its joint
     * step degrees per tick, 50 degrees a second at step 5.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int minLimit = JOINT2_MIN;
            int maxLimit = JOINT2_MAX;
            switch (i) {
                case 0:
                    minLimit = JOINT1_MIN;
                    maxLimit = JOINT1_MAX;
                    break;
                case 1:
                    minLimit = JOINT2_MIN;
                    maxLimit = JOINT2_MAX;
                    break;
                case 2:
                    minLimit = JOINT3_MIN;
                    maxLimit = JOINT3_MAX;
                    break;
                case 3:
                    minLimit = JOINT4_MIN;
                    maxLimit = JOINT4_MAX;
                    break;
                case 4:
                    minLimit = SERVO_CLAW_MIN;
                    maxLimit = SERVO_CLAW_MAX;
                    break;
                case 5:
                    minLimit = JOINT5_MIN;
                    maxLimit = JOINT5_MAX;
                    break;
            }
            // Right (2) behaves like servosPlus and left (0) like servosMinus, including index 5's
            // reversed direction and the rule that a refused move is not stored; centred sliders
            // are skipped.
            if (hControlOriention[i] == 2) {
                if (i < 5) {
                    if (sliderValues[i] < maxLimit) {
                        int target = Math.min(sliderValues[i] + step, maxLimit);
                        if (sendArmJoint(i, target, 0.1))
                            sliderValues[i] = target;

                    } else {
                        sliderValues[i] = maxLimit;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] > minLimit) {
                        if (sendArmJoint(i, sliderValues[i] - step, 0.1))
                            sliderValues[i] -= step;

                    } else {
                        sliderValues[i] = minLimit;
                        playVibrator();
                    }
                }
                // The label updates only for sliders that moved this tick.
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {
                if (i < 5) {
                    if (sliderValues[i] > minLimit) {
                        int target = Math.max(sliderValues[i] - step, minLimit);
                        if (sendArmJoint(i, target, 0.1))
                            sliderValues[i] = target;

                    } else {
                        sliderValues[i] = minLimit;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] < maxLimit) {
                        if (sendArmJoint(i, sliderValues[i] + step, 0.1))
                            sliderValues[i] += step;

                    } else {
                        sliderValues[i] = maxLimit;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * @param index     servo's id
     * @param value     degree
     * @param speedTime duration of the movement
     */
    private boolean sendArmJoint(int index, int value, double speedTime) {
        try {
            String cmd = "";
            // The preview image is rotated to the target first, so checkTouch tests the pose the
            // arm would take. If the images overlap and no reset is running, they go back to
            // sliderValues and false tells the caller not to store the target.
            setJointAngle(index, value);
            if (checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }
            // Otherwise the command is published. The result is still true when the socket is
            // closed or sending throws, so callers store the target either way.
            JSONObject obj = armJointMessage(index, value, speedTime);
            Log.i("tellavan3", obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Topic by index: 4 uses r_joint_controller, 5 joint5, and 0 to 3 joint1 to joint4. The data
     * is the angle in radians rounded to two decimals, so 110 degrees is 1.9197, sent as 1.92,
     * with speedTime as the duration.
     */
    protected JSONObject armJointMessage(int index, int value, double speedTime) throws JSONException {
        String cmd = "";
        if (index == 4) {
            cmd = "/r_joint_controller/command_duration";
        } else if (index == 5) {
            cmd = "/joint" + index + "_controller/command_duration";
        } else {
            cmd = "/joint" + (index + 1) + "_controller/command_duration";
        }
        JSONObject obj = new JSONObject();
        obj.put("op", "publish");
        obj.put("topic", cmd);
        JSONObject obj_msg = new JSONObject();
        obj_msg.put("data", keep2DoubleValue(getRadians(value)));
        obj_msg.put("duration", speedTime);
        obj.put("msg", obj_msg);
        return obj;
    }

    /**
     * 57.3 approximates 180 divided by pi, so 90 gives about 1.5707.
     */
    private double getRadians(int angle) {
        return (double) angle / 57.3;
    }

    /**
     * Reads the current on-screen bounds of the four joint images and reports whether any overlaps
     * touchViewRect. Rect.intersects needs a strictly positive overlap, so rects that only share
     * an edge do not count.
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

    @Override
    public void onBackPressed() {
        // Sends the reset pose before finishing; onPause, which disconnects, runs after this.
        resetAllServo();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                resetAllServo();
                finish();
                break;
            case R.id.video_take_photo:
                // The boolean from DisplayUtils.getBitmap picks either the success toast, which
                // appends the photo folder path, or the failure toast.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.fullscreen: {
                // Full screen hides the small view and title, loads the same url in the
                // full-screen view and pauses the small one, closing the arm panel if it is open.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.onResume();
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);//这里加载退出动画
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
            }
            break;
            case R.id.fullscreen_back_button:
                // Leaving full screen blanks the full-screen page and reloads the url in the
                // resumed small view.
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
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);//这里加载退出动画
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);//这里加载进入动画
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.camera_switch: {
                // Toggles between the rgb and depth streams; the rgb branch here uses the
                // compressed rgb URL whatever the device id.
                cameraDeep = !cameraDeep;
                url = "http://";
                url = url + _deviceIp;
                if (cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url = url + ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                } else {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url = url + ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
            }
            break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once layout has measured sizes. It captures the touch view's screen bounds for
        // checkTouch and sets each joint layout's pivot; a joints3 layout 200 wide and 400 high
        // pivots at (100, 380).
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);
        joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);
        joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
    }

    private void SetTimerTaskShowHide() {
        // Fixed-period schedule starting at once and repeating every 100 ms on the Timer's own
        // thread; UI changes go through mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // The same monitor is held by the touch handlers that reset cntTitle, so a reset
                // cannot interleave with this check and increment.
                synchronized (JetRoverMecanumControlActivity.this) {
                // Hides the title after more than 250 ticks in view, about 25 seconds, and
                // restarts the count while it is hidden.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 250) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;//隐藏时清零
                    }
                } else {
                    cntTitle = 0;
                }
                }

                //100ms 一次心跳
                Message msg1 = new Message();
                msg1.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg1);

                // Posts MSG_HALF_SECOND on every fifth tick.
                timerCnt++;
                if (timerCnt >= 5) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
                // Any slider off centre requests one arm step per tick.
                boolean horizontalMove = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        horizontalMove = true;
                    }
                }
                if (horizontalMove) {
                    Message msg1_0 = new Message();
                    msg1_0.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1_0);
                }

                // A servo button held for five ticks, about half a second, becomes a long click;
                // from then on, each tick posts a repeat while the button stays down.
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
                    Message message = new Message();
                    message.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(message);
                }
                if (isMinusLongClick && minusPress) {
                    Message message = new Message();
                    message.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(message);
                }
                // Camera buttons are promoted after four ticks, about 400 ms, and share
                // isLongClick, so once it is set both counters stay at 0 until release.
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
                    Message message = new Message();
                    message.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(message);
                }
            }
        }, 0, 100);

    }

    /**
     * Callbacks for gestures fed from the small video's touch listener; only onFling, onDown and
     * onSingleTapUp change state, and the rest only log.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("tellavan6", "onSingleTapUp: " + motionEvent.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverMecanumControlActivity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("tellavan6", "onShowPress: " + motionEvent.toString());
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            Log.i("tellavan6", "onScroll: " + motionEvent.toString() + ", " + motionEvent1.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("tellavan6", "onLongPress: " + motionEvent.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling left
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // A fling counts only with more than 70 px of horizontal travel and over 500 px/s of
            // horizontal speed. A rightward fling steps joint index 0 up and a leftward one steps
            // it down.
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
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

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Any touch-down on the video shows the title and restarts its countdown.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverMecanumControlActivity.this) { cntTitle = 0; }
            return false;
        }
    };
    private boolean msgNeedSend = true;

    /**
     * Absolute difference of two coordinates.
     */
    private float absSeft(float x, float y) {
        if (x > y) return x - y;
        else return y - x;
    }

    /**
     * Double-tap callbacks for the same detector; only onDoubleTap acts.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + motionEvent.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            Log.i("tellavan6", "onDoubleTapEvent: " + motionEvent.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.i("tellavan6", "onDoubleTap: " + motionEvent.toString());
            // A double tap sends joint index 0 to 0 over a 1.0 duration; the value and label are
            // set to 0 whatever sendArmJoint returns.
            sliderValues[0] = 0;
            sendArmJoint(0, sliderValues[0], 1.0);
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }
    };
}
