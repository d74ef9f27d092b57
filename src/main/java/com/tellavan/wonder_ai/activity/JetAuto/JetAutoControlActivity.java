/*
 * Remote-control screen for a wheeled robot with an arm. It shows the robot's camera stream in two
 * WebViews and sends JSON publish messages over a WebSocket to port 9090 at the address passed in
 * the Intent. Drive input comes from the HandShakeX joystick, the two rotate buttons or phone
 * tilt, and all of it goes through sendCarCmd. sendCarCmd remembers the last velocity, so a later
 * command can keep the parts it does not change. Arm angles are held in degrees in sliderValues,
 * stepped by buttons, horizontal controllers, flings and a double tap, and sent through
 * sendArmJoint. A 100 ms Timer thread counts ticks for long presses and the title timeout, but it
 * only posts work to mHandler, so joint stepping runs on the main thread.
 */
package com.tellavan.wonder_ai.activity.JetAuto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class JetAutoControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener {

    private WebView mFullScreenVideoView;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;

    /**
     * Created in onCreate with no Looper argument, so it uses the main thread's looper. The timer
     * thread posts MSG_* codes here so that view and joint updates run on the main thread.
     */
    private Handler mHandler;
    /**
     * Message.what codes posted to mHandler by the timer thread and the listeners, and dispatched
     * in MsgCallBack.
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

    private String _deviceId = "";
    Timer timerShow = new Timer();
    /**
     * Timer ticks since the last MSG_HALF_SECOND. It counts up to 5 and then resets, and a servo
     * button press also sets it back to 0.
     */
    private int timerCnt = 0;
    /**
     * Ticks for which the title bar has stayed visible. The timer thread and the touch handlers
     * both write it, and every write is made inside synchronized on this activity.
     */
    private int cntTitle = 0;
    /**
     * Counts half seconds on the main thread, cycling from 0 to 6 and back to 0.
     */
    private int Heartbeat = 0;
    private Vibrator mVibrator;
    private String url;


    private SensorManager mSensorManager;// 传感器管理器

    /**
     * Runs on the main thread for each message posted to mHandler. Returning true marks every
     * message as handled, including codes with no case.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                }
                case MSG_HORIZONTAL_SLIDER_CHANGE: {
                    controlArm();
                    break;
                }
                // Arrives every tick while a plus button is held past the long-press threshold.
                // Index 0 steps the opposite way, the same inversion the button's release handler
                // applies, so plus moves index 0 toward its minimum.
                case MSG_SERVO_PLUS: {
                    if (plusId == 0) {
                        servosMinus(plusId);
                    } else {
                        servosPlus(plusId);
                    }
                    break;
                }
                // Mirror of the plus case: minus on index 0 raises the angle, and on the other
                // indexes it lowers it.
                case MSG_SERVO_MINUS: {
                    if (minusId == 0) {
                        servosPlus(minusId);
                    } else {
                        servosMinus(minusId);
                    }
                    break;
                }
                // Posted from the switch listener when no gyroscope is found, so the switch is
                // turned back off after that callback has returned.
                case MSG_SWITCH_CLOSE: {
                    switchButton.setChecked(false);
                }
                default: {
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Static copies of this display's pixel size, written in onCreate.
     */
    public static int screenHight;
    public static int screenWidth;
    /**
     * Tilt thresholds in degrees for onSensorChanged. The dead zone, where the car stops, is
     * values[2] between -15 and 30 with values[1] between -15 and 15. Outside it, the reading that
     * lies further past its bound picks the direction.
     */
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    /**
     * Replaced by a new JWebSocketClient on each onResume. The connect thread compares its own
     * copy with this field to detect that it has been superseded.
     */
    JWebSocketClient client;


    /**
     * Joint limits in degrees. JOINT1_MIN and JOINT1_MAX bound servos1Minus and servos1Plus.
     * servosMinus, servosPlus and controlArm hold per-index literals that match, in order from
     * index 0, the JOINT1, JOINT2, JOINT3 and JOINT4 pairs and then the SERVO_CLAW pair. A limit
     * therefore has to be changed in both places.
     */
    private static final int SERVO_CLAW_MAX = 120; // 夹子最大值
    private static final int SERVO_CLAW_MIN = -20;

    private static final int JOINT6_MAX = 120;  // 夹子旋转最大值
    private static final int JOINT6_MIN = -120;

    private static final int JOINT4_MAX = 120; // 夹子2连杆最大值
    private static final int JOINT4_MIN = -90;

    private static final int JOINT3_MAX = 120;  // 夹子1连杆最大值
    private static final int JOINT3_MIN = -120;

    private static final int JOINT2_MAX = 90;  // 舵机臂6连杆最大值
    private static final int JOINT2_MIN = -90;

    private static final int JOINT1_MAX = 120;  // 舵机臂旋转最大值
    private static final int JOINT1_MIN = -120;


    /**
     * onFling steps slider index 0 only when the horizontal travel exceeds 70 px and the
     * horizontal speed exceeds 500 px/s.
     */
    private static final int FLING_MIN_DISTANCE = 70;

    private static final int FLING_MIN_VELOCITY = 500;

    private Button ibtn_left1, ibtn_right1;
    private Button cameraLeft, cameraRight;

    private HandShakeX handShake;

    /**
     * Holds -1 until onDirection first runs, then R.id.hand_shake. onDirection ignores calls while
     * this holds any other positive id.
     */
    private int touchViewId = -1;      //当前手机摇动的控制区域

    /**
     * Drive speed setting, equal to the seek bar progress plus 10, so never below 10. It is
     * persisted under "jetauto_speed", and convertSpeed turns it into m/s.
     */
    private int speedValue = 80; //摇杆控制小车速度

    /**
     * Index i of hControllers, textViews, hControlOriention, sliderValues and both button arrays
     * all refer to the same joint. Index 0 is bound to the views named 5 and index 4 to those
     * named 1, and the listeners parse each view's tag as this index.
     */
    private HorizontalController[] hControllers = new HorizontalController[5];

    private TextView[] textViews = new TextView[5];

    /**
     * 0 while a controller is pushed left, 1 at rest and 2 while pushed right. The timer polls it
     * every tick.
     */
    private int[] hControlOriention = new int[5];
    /**
     * Commanded joint angles in degrees. They start at 0 and move in multiples of step, so they
     * land exactly on each limit, all of which are multiples of 5.
     */
    private int[] sliderValues = {0, 0, 0, 0, 0};

    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];

    boolean isLongClick;
    /**
     * Set by the timer once a plus or minus servo button has been held for five ticks. From then
     * on, each tick posts another step until the button is released.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;

    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL of a plus button, with plusId recording which
     * index was pressed. Only one plus press and one minus press are tracked at a time.
     */
    boolean plusPress = false;

    boolean minusPress = false;

    private int plusId = 0;

    private int minusId = 0;

    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;

    /**
     * Degrees added or removed per step by every joint control.
     */
    private int step = 5;

    /**
     * True for joystick driving and false for tilt driving. sendOrientionCmd returns early in tilt
     * mode, and onSensorChanged returns early in joystick mode.
     */
    private boolean controlMode = true;

    /**
     * Last tilt direction sent: -2 means stopped, and 0 to 3 are the four tilt directions.
     * onSensorChanged sends only when the direction changes, so a steady tilt sends one command.
     */
    private int curOriention = -2;

    // 定义手势检测器实例
    private GestureDetector mGestureDetector = null;
    /**
     * Last linear x, linear y and angular values passed to sendCarCmd. The rotate buttons reuse
     * xPrev and yPrev, and joystick commands reuse zPrev, so turning and translating combine.
     */
    private double xPrev = 0.0;
    private double yPrev = 0.0;
    private double zPrev = 0.0;

    /**
     * True while the matching camera button is held; on release, either one gives one more step of
     * slider index 0.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;


    private FileOutputStream photofile;

    private Bitmap bmp;

    private LinearLayout controlArmLayout;

    private SwitchButton switchButton;

    private SharedPreferences sp;

    private SeekBar seekbar;

    private TextView tv_size1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_control);
        Log.e("VideoActivity","onCreate");
        mHandler = new Handler(new MsgCallBack());

        // The measured size goes into the static fields, but the WebView scales below use
        // MainActivity's screen sizes instead.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;

        Log.e("niubility", "屏幕高：" + screenHight);
        //获取ip
        Intent mIntent = getIntent();
        _deviceIp = mIntent.getStringExtra("deviceip");
        _deviceId = mIntent.getStringExtra("deviceid");
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // Initial zoom in percent is the smaller of height*100/480 and width*300/2688. Example
        // with screenHigh 1080 and screenWidth 2340: 225 against 261.16, so the scale is 225.
        double value = Math.min(100.0 * MainActivity.screenHigh / 480.0, 100.0 * MainActivity.screenWidth * 3 / 2688.0);
        mVideoView.setInitialScale((int) value);

        videoLayout = findViewById(R.id.video_layout);

        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);

        // Full screen takes the larger ratio so the frame fills the view. The same example gives
        // max(225, 365.6), which is cast to 365.
        value = Math.max(100.0 * MainActivity.screenHigh / 480.0, 100.0 * MainActivity.screenWidth / 640.0);
        mFullScreenVideoView.setInitialScale((int) value);

        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Consumes only ACTION_MOVE so the full-screen page cannot be dragged, while taps still
        // reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> {
            return event.getAction() == MotionEvent.ACTION_MOVE;
        });


        // 获取传感器管理器实例
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        handShake = findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        controlArmLayout = findViewById(R.id.control_arm_layout);

        textViews[0] = findViewById(R.id.slider5_value);
        textViews[1] = findViewById(R.id.slider4_value);
        textViews[2] = findViewById(R.id.slider3_value);
        textViews[3] = findViewById(R.id.slider2_value);
        textViews[4] = findViewById(R.id.slider1_value);

        // Shows the starting angle of 0 for every joint.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = findViewById(R.id.horizontal_controller5);
        hControllers[1] = findViewById(R.id.horizontal_controller4);
        hControllers[2] = findViewById(R.id.horizontal_controller3);
        hControllers[3] = findViewById(R.id.horizontal_controller2);
        hControllers[4] = findViewById(R.id.horizontal_controller1);

        // All controllers start at rest (1), so the timer sends no arm steps until one is pushed.
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int orientation) {
                    // The tag string is parsed as the array index, and a non-numeric tag throws
                    // NumberFormatException here.
                    String viewTag = (String) view.getTag();
                    int id = Integer.parseInt(viewTag);
                    Message msg = new Message();
                    // Only records the direction. On its next tick the timer sees a 0 or 2 and
                    // steps that joint every 100 ms until the controller returns to 1.
                    switch (orientation) {
                        case 0: {
                            Log.d("tellavan1", "left");
                            hControlOriention[id] = 0;
                            break;
                        }
                        case 1: {
                            Log.d("tellavan1", "mid");
                            hControlOriention[id] = 1;
                            break;
                        }
                        case 2: {
                            Log.d("tellavan1", "right");
                            hControlOriention[id] = 2;
                            break;
                        }
                        default:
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

        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A short tap gives one step on release. Holding lets the timer mark a long
                    // click after five ticks, and MSG_SERVO_PLUS then steps every tick. Release
                    // still adds one final step. Returning false leaves the event to the button's
                    // normal handling.
                    String tag = (String) v.getTag();
                    int id = Integer.parseInt(tag);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            isPlusLongClick = false;
                            // Restarts the half-second tick count.
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            isPlusLongClick = false;
                            if (plusPress) {
                                if (id == 0) {
                                    servosMinus(id);//关节1逻辑相反
                                } else {
                                    servosPlus(id);
                                }
                            }
                            plusPress = false;
                            break;
                        }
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

        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Same tap, hold and release scheme as the plus buttons, tracked through
                    // minusPress, minusId and isMinusLongClick.
                    String tag = (String) v.getTag();
                    int id = Integer.parseInt(tag);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            isMinusLongClick = false;
                            if (minusPress) {
                                if (id == 0) {
                                    servosPlus(id); //关节1逻辑相反
                                } else {
                                    servosMinus(id);
                                }
                            }
                            minusPress = false;
                            break;
                        }
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        // 底盘原地左转
        ibtn_left1 = findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Rotates in place left while held. It keeps the last linear x and y and
                        // sets angular to six times the converted speed: at speed 80, 0.3611*6 =
                        // 2.1666, rounded to 2.17. Release sends angular 0 with the same linear
                        // values.
                        sendCarCmd(xPrev, yPrev, 0.0, keep2DoubleValue(convertSpeed(speedValue) * 6.0));
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        sendCarCmd(xPrev, yPrev, 0.0, 0.0);
                        break;
                    }
                    default:
                        break;
                }

                return false;
            }
        });

        // 底盘原地右转
        ibtn_right1 = findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Negates the converted speed, so at 80 this is -0.3611*6 = -2.1666,
                        // rounded to -2.17 rad/s.
                        sendCarCmd(xPrev, yPrev, 0.0, keep2DoubleValue(-convertSpeed(speedValue) * 6.0));
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        sendCarCmd(xPrev, yPrev, 0.0, 0.0);
                        break;
                    }
                    default:
                        break;
                }

                return false;
            }
        });


        sp = getSharedPreferences("jetauto", MODE_PRIVATE);
        // Restores the saved speed (default 80) before the listener is attached, so
        // setProgress(70) for the default does not write back.
        speedValue = sp.getInt("jetauto_speed", 80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        seekbar.setProgress(speedValue - 10);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar balanceAdjustSeekBar, int progress, boolean arg2) {
                // Progress 0 maps to speed 10. Every change is saved synchronously with commit.
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetauto_speed",speedValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Checked selects tilt driving: controlMode false lets onSensorChanged act and
                // makes sendOrientionCmd ignore joystick directions.
                controlMode = !isChecked;
                if (isChecked) {
                    // existGyroscope checks for TYPE_GYROSCOPE. If none is found, a toast is shown
                    // and the switch is turned back off through MSG_SWITCH_CLOSE.
                    if (!JetAutoControlActivity.existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }

                } else {
                    // Leaving tilt mode resets the joystick display and curOriention to -2 and
                    // sends a full stop, so the car does not keep the last tilt command.
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0.0, 0.0);
                }
            }
        });

        cameraLeft = findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A tap steps slider index 0 down once on release. A long hold makes the
                        // timer post servos1Minus every tick, and release still adds one step.
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        isLongClick = false;
                        if (cameraLeftMove) {
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                    }
                    default:
                        break;
                }

                return false;
            }
        });

        cameraRight = findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Mirror of the left button: release calls servos1Plus, and a hold repeats
                        // it from the timer.
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        isLongClick = false;
                        if (cameraRightMove) {
                            servos1Plus();
                        }
                        cameraRightMove = false;
                        break;
                    }
                    default:
                        break;
                }

                return false;
            }
        });

        // 实例化手势检测器
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        //设置监听
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        setVideoViewTouch();
        // Starts the 100 ms timer at once, which posts to mHandler, created earlier in this
        // method.
        SetTimerTaskShowHide();       //显示隐藏标题及摇杆的循环
    }

    /**
     * 判断手机里面是否包含陀螺仪
     */
    public static boolean existGyroscope(Context context) {
        // 获得传感器管理器
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // 获得陀螺仪
        Sensor gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A null default sensor means no gyroscope is present, so false is returned.
        return gyroscopeSensor != null;
    }

    /**
     * Any touch on videoLayout shows the title and restarts its hide countdown, and touches on
     * mVideoView go to the gesture detector. Both listeners return true, consuming the events.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

    }

    /**
     * Rounds half up to two decimals, starting from the exact binary value of the double. 2.1666
     * gives 2.17, and -2.1666 gives -2.17, since HALF_UP rounds ties away from zero. 1.005, stored
     * just below 1.005, gives 1.0.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bd = new BigDecimal(value);
        BigDecimal bd1 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd1.doubleValue();
    }

    /**
     * Gives a 30 ms buzz, used when a step is refused at a joint limit. It is skipped when the
     * vibrator service is absent.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * 手机摇动方向
     */
    @Override
    public synchronized void onDirection(int direction) {

        // Callback from HandShakeX with the joystick angle in degrees. sendOrientionCmd treats -1
        // and -2 as stop, and synchronized makes successive directions run one at a time.
        if (touchViewId > 0 && touchViewId != R.id.hand_shake) {
            return;
        } else {
            touchViewId = R.id.hand_shake;
        }

        sendOrientionCmd(direction);

    }

    /**
     * Snaps angles within 15 degrees of 90, 180 or 270 onto them, and angles below 15 or above 345
     * onto 0; the rest pass through. Examples: 100 becomes 90 and 350 becomes 0. 45 stays 45 and
     * gives x 0.26 and y -0.26 at speed 80.
     */
    private void sendOrientionCmd(int direction) {
        // 如果当前是陀螺仪操作
        if (!controlMode) {
            return;
        }
        // -1 and -2 stop translation but keep zPrev, so an in-place turn from a held rotate button
        // continues.
        if (direction != -2 && direction != -1) {
            if (direction <= 345 && direction >= 15) {
                if (direction > 75 && direction < 105) {
                    direction = 90;
                } else if (direction > 165 && direction < 195) {
                    direction = 180;
                } else if (direction > 255 && direction < 285) {
                    direction = 270;
                }
            } else {
                direction = 0;
            }
            String out = String.valueOf(direction);
            Log.e("tellavan2", "修复后的direction:" + out);
            Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(direction)));
            Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(direction)));
            // The angle becomes linear x from getAheadValue and linear y from getYawValue, while
            // angular keeps zPrev.
            sendCarCmd(getAheadValue(direction), getYawValue(direction), 0.0, zPrev);
        } else {
            Log.e("tellavan2", "停止");
            sendCarCmd(0, 0.0, 0.0, zPrev);
        }
    }

    /**
     * Forward part of the joystick vector: converted speed times the sine of the angle, positive
     * from 0 to 180 and negative beyond, rounded to two places. At speed 80 (0.3611), 90 gives
     * 0.36, 270 gives -0.36 and 300 gives -0.31. Angles outside 0 to 360 give 0.
     */
    private double getAheadValue(int direction) {
        double value = 0.0;
        double xSpeed = convertSpeed(speedValue);  //m/s
        if (direction >= 0 && direction <= 90) {
            value = xSpeed * Math.sin(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            value = xSpeed * Math.sin(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            value = -xSpeed * Math.cos(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            value = -xSpeed * Math.sin(getRadians(360 - direction));
        }

        BigDecimal bd = new BigDecimal(value);
        BigDecimal bd1 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd1.doubleValue();
    }

    /**
     * Sideways part, sent as linear y. At speed 80, 0 gives -0.36, 180 gives 0.36, and 90 and 270
     * give 0.0. 300 gives -0.3611*cos(60/57.3) = -0.18. Angles outside 0 to 360 give 0.
     */
    private double getYawValue(int direction) {
        double value = 0.0;
        double xSpeed = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            value = -xSpeed * Math.cos(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            value = xSpeed * Math.cos(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            value = xSpeed * Math.sin(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            value = -xSpeed * Math.cos(getRadians(360 - direction));
        }

        BigDecimal bd = new BigDecimal(value);
        BigDecimal bd1 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd1.doubleValue();

    }


    /**
     * 线速度；单位m
     * 角速度：单位:弧度每秒
     */
    public void sendCarCmd(double x, double y, double z, double angular) {

        // Saved before the send, so the next command reuses these values even when the socket was
        // closed and nothing went out.
        xPrev = x;
        yPrev = y;
        zPrev = angular;

        try {
            JSONObject Jmsg = new JSONObject();
            Jmsg.put("op", "publish");
            // An id containing "ROS2" selects /controller/cmd_vel; any other id uses
            // /jetauto_controller/cmd_vel.
            if (_deviceId.contains("ROS2")) {
                Jmsg.put("topic", "/controller/cmd_vel");
            } else {
                Jmsg.put("topic", "/jetauto_controller/cmd_vel");
            }
            // Builds
            // {"op":"publish","topic":...,"msg":{"linear":{x,y,z},"angular":{0,0,angular}}}, where
            // only angular z carries the turn rate.
            JSONObject vel = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject agl = new JSONObject();
            linear.put("x", x);
            linear.put("y", y);
            linear.put("z", z);
            agl.put("x", 0.0);
            agl.put("y", 0.0);
            agl.put("z", angular);
            vel.put("linear", linear);
            vel.put("angular", agl);
            Jmsg.put("msg", vel);
            Log.i("tellavan3", Jmsg.toString());
            // Sends only while the client exists and is open; otherwise the message is dropped.
            // JSON errors are swallowed by the empty catch.
            if (client != null && client.isOpen()) {
                client.send(Jmsg.toString());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Handles gestures on mVideoView. A touch shows the title and a horizontal fling steps slider
     * index 0, while the other callbacks only log.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        /**
         * 用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发
         */
        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoControlActivity.this) { cntTitle = 0; }
            return false;
        }

        /**
         * 用户按下触摸屏、快速移动后松开即触发这个事件
         * e1：第1个ACTION_DOWN MotionEvent
         * e2：最后一个ACTION_MOVE MotionEvent
         * velocityX：X轴上的移动速度，像素/秒
         * velocityY：Y轴上的移动速度，像素/秒
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // Example: a swipe from x 100 to x 200 at 800 px/s passes both limits and calls
            // servos1Plus. The same swipe leftward calls servos1Minus.
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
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

        /**
         * 用户长按触摸屏，由多个MotionEvent ACTION_DOWN触发
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());
        }

        /**
         * 用户按下触摸屏，并拖动，由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE触发
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        /**
         * 手指轻触屏幕一段时间，而没有移动或松开的操作，是一个长按和单击的过渡态
         */
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        /**
         * 用户（轻触触摸屏后）松开，由一个1个MotionEvent ACTION_UP触发
         * 即，单击，区别与onDown()，强调的是没有用户存在拖动和长按的情形
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            // A single tap also shows the title and restarts its countdown.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoControlActivity.this) { cntTitle = 0; }
            return false;
        }

    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        /**
         * 用户双击触摸屏，由2个连续的ACTION_DOWN, ACTION_UP触发
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            // A double tap sends slider index 0 back to 0 over one second.
            resetAllServo();
            return false;
        }


        /**
         * 用户双击触摸屏，由2个连续的ACTION_DOWN, ACTION_MOVE, ACTION_UP触发
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }


        /**
         * 用户单击触摸屏，由1个MotionEvent ACTION_UP触发
         * 准确的说is like ，很像onSingleTapUp,，但是它不会被触发，除非在双击之后排除一个双击的可能性
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }
    };


    /**
     * Lowers sliderValues[id] by step and sends it with a 100 ms duration. At or below the index's
     * lower bound, it pins the value to the bound and vibrates instead. Bounds by index: 0 and 2
     * are -120, 1 and 3 are -90, and 4 is -20. Example: for index 0 at -115, one call gives -120
     * and the next only vibrates. An id outside 0 to 4 throws on the array access.
     */
    private void servosMinus(int id) {
        int min = -120;
        switch (id) {
            case 0:
                min = -120;
                break;
            case 1:
                min = -90;
                break;
            case 2:
                min = -120;
                break;
            case 3:
                min = -90;
                break;
            case 4:
                min = -20;
                break;
            default:
                break;
        }
        if (sliderValues[id] > min) {
            sliderValues[id] = sliderValues[id] - step;
            sendArmJoint(id, sliderValues[id], 100);
        } else {
            sliderValues[id] = min;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Mirror of servosMinus with upper bounds: 90 for index 1 and 120 for the others.
     */
    private void servosPlus(int id) {
        int max = 120;
        switch (id) {
            case 0:
                max = 120;
                break;
            case 1:
                max = 90;
                break;
            case 2:
                max = 120;
                break;
            case 3:
                max = 120;
                break;
            case 4:
                max = 120;
                break;
            default:
                break;
        }
        if (sliderValues[id] < max) {
            sliderValues[id] = sliderValues[id] + step;
            sendArmJoint(id, sliderValues[id], 100);
        } else {
            sliderValues[id] = max;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * 关节1角度减一步
     */
    private void servos1Minus() {

        // Steps sliderValues[0], the joint-1 slider's value, and its label, since both are sent
        // as joint index 0. These steps use a 20 ms duration.
        if (sliderValues[0] > JOINT1_MIN) {
            sliderValues[0] -= step;
            sendArmJoint(0, sliderValues[0], 20);
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }

    }

    /**
     * 关节1角度加一步
     */
    private void servos1Plus() {
        // Same as servos1Minus but upward to JOINT1_MAX. At the limit it only vibrates and leaves
        // the value and label unchanged.
        if (sliderValues[0] < JOINT1_MAX) {
            sliderValues[0] += step;
            sendArmJoint(0, sliderValues[0], 20);
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }


    /**
     * Runs on every return to the screen, so it reloads both streams and opens a fresh WebSocket
     * each time.
     */
    @Override
    protected void onResume() {
        // 显示视频源
        url = "http://";
        url += _deviceIp;
        // ROS2 devices stream /depth_cam/rgb/image_raw and others /astra_cam/rgb/image_raw, both
        // on port 8080 as ros_compressed.
        if (_deviceId.contains("ROS2")) {
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        } else {
            url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        }
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);

        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(Color.TRANSPARENT);

        // A new client replaces the field; the previous one was handed to WebSocketUtils in
        // onPause.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Captured so the thread acts on the client it connected, even if onResume runs again and
        // replaces the field.
        final JWebSocketClient wsClient = client;
        Thread connect = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    wsClient.connectBlocking();
                    Thread.sleep(500);
                    // After connecting and a 500 ms pause, a superseded client closes itself. The
                    // current one centres slider index 0 on the UI thread and sends a stop, so the
                    // arm's index 0 and the base begin at zero.
                    if (wsClient != client) {
                        wsClient.close();
                    } else {
                        runOnUiThread(() -> resetAllServo());
                        sendCarCmd(0.0, 0.0, 0.0, 0.0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        connect.start();


        super.onResume();
        // 注册Listener，注册自己
        // 第三个参数: 传感器更新的时间频率
        // SensorManager.SENSOR_DELAY_FASTEST为0，SENSOR_DELAY_GAME为1，SENSOR_DELAY_NORMAL为3
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onStop() {
        // unregisterListener注销 Sensor
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // 注销Listener
        mSensorManager.unregisterListener(this);

        // Hands the current client to WebSocketUtils, and onResume creates a new one on return.
        WebSocketUtils.disconnectAllSocket(client);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer first so no new messages are posted, then empties and destroys both
        // WebViews, drops pending handler work and unregisters the sensor.
        timerShow.cancel();
        // Loading an empty page replaces the stream before each view is destroyed.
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
     * 将速度值线性换算为小车速度
     */
    private double convertSpeed(int value) {
        // Linear map from the setting to m/s: (0.4444*value + 0.55) rounded to two places, then
        // divided by 100. 80 gives 36.11/100 = 0.3611, and the minimum of 10 gives 4.99/100 =
        // 0.0499.
        double k = 0.4444444444444444;
        double b = 0.55;
        return keep2DoubleValue(k * value + b) / 100;

    }

    private void resetAllServo() {

        // Only slider index 0 is moved; the other joints keep their angles.
        sendArmJoint(0, 0, 1 * 1000);  //关节1设置回中间
        sliderValues[0] = 0;
        textViews[0].setText(String.valueOf(sliderValues[0]));

    }


    /**
     * Downloads one camera snapshot on a new thread and saves it as a numbered JPEG in
     * SearchDeviceActivity.photofile_path. Any failure is swallowed by the outer catch.
     */
    private void getBitmap() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/astra_cam/rgb/image_raw";
                    URL bitmapURL = new URL(url);
                    is = bitmapURL.openStream();
                    Log.d("niubility", "inputstream  : = " + (is == null));

                    if (is != null) {

                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        SimpleDateFormat time = new SimpleDateFormat("HH-mm-ss");
                        String time1 = time.format(new Date(System.currentTimeMillis()));
                        int i = 1;
                        String numString;
                        // 取已有照片的最大编号加1
                        for (File imgFile : new File(SearchDeviceActivity.photofile_path).listFiles()) {
                            int startIndex = imgFile.getName().indexOf("_");
                            int endIndex = imgFile.getName().indexOf("  ");
                            numString = imgFile.getName().substring(startIndex + 1, endIndex);
                            if (Integer.parseInt(numString) >= i) {
                                i = Integer.parseInt(numString) + 1;
                            }
                        }

                        // Numbers below 10 are zero-padded to two digits; 10 and above are written
                        // as is.
                        if (i < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + i + "  " + time1 + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + i + "  " + time1 + ".jpg");
                        }
                        if (photofile != null) {
                            // Saved at JPEG quality 100. Flush and close each catch their own
                            // IOException, and the stream field is cleared afterwards.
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

        new Thread(runnable) {
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the full-screen, title, contact, exit, photo, reset and
        // arm-panel buttons.
        switch (v.getId()) {
            case R.id.fullscreen: {
                // Full screen swaps videoLayout for fullScreenLayout and hides the title, and the
                // back button reverses all three.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.fullscreen_back_button: {
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.left_button: {
                // Leaving resends slider index 0's current angle over one second before finishing,
                // the same as onBackPressed.
                sendArmJoint(0, sliderValues[0], 1 * 1000);
                finish();
                break;
            }
            case R.id.video_take_photo: {

                // DisplayUtils.getBitmap is given mVideoView, and its boolean result picks the
                // toast; the success toast shows the photo folder.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.reset_btn: {
                //关节1回到中间位置
                resetAllServo();
                break;
            }
            case R.id.show_arm: {
                // Toggles the arm panel, playing dialog_right_out when hiding and dialog_left_in
                // when showing.
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation rightOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(rightOut);

                } else {
                    Animation rightIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(rightIn);

                }
                break;
            }
            default:
                break;
        }

    }


    private boolean msgNeedSend = true;

    /**
     * Schedules one task every 100 ms from time 0 on timerShow's thread. Each tick counts the
     * title timeout, posts MSG_HALF_SECOND every fifth tick, triggers controlArm while a
     * controller is pushed, and turns held servo and camera buttons into repeated steps. The task
     * only reads the title's visibility; every change goes through mHandler.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {


                //0.1s 运行一次
                synchronized (JetAutoControlActivity.this) {
                // The counter only runs while the title is visible, and it is reset on the first
                // tick after the title is hidden some other way.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    //25s 隐藏标题栏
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


                Message sendMsg = new Message();
                sendMsg.what = MSG_SEND_TASK;
                mHandler.sendMessage(sendMsg);

                // timerCnt is also zeroed by servo button presses on the main thread.
                timerCnt++;

                // 0.5s
                if (timerCnt >= 5) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                boolean isTouch = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    // One message is posted per tick however many controllers are pushed, and
                    // controlArm then steps each pushed one.
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        isTouch = true;
                    }
                }
                if (isTouch) {
                    Message horizontalSliderMsg = new Message();
                    horizontalSliderMsg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(horizontalSliderMsg);
                }

                // Plus long press: once the counter passes 4 (five held ticks), isPlusLongClick is
                // set and the first repeat is posted in the same tick. Repeats continue every 100
                // ms at 5 degrees each, about 50 degrees per second until release.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 4) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                // Minus long press uses the same five-tick threshold and repeat rate through its
                // own counter and flag.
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
                    Message plusMsg = new Message();
                    plusMsg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(plusMsg);
                }
                if (isMinusLongClick && minusPress) {
                    Message minusMsg = new Message();
                    minusMsg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(minusMsg);
                }

                // The camera buttons need six ticks, about 0.6 s. isLongClick is shared by both
                // buttons. Once it is set, steps are posted to the main thread on every tick.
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

                // If both camera buttons are held, the left one wins.
                if (isLongClick) {
                    if (cameraLeftMove) {
                        mHandler.post(() -> servos1Minus());
                    } else if (cameraRightMove) {
                        mHandler.post(() -> servos1Plus());
                    }
                }
            }
        }, 0, 100);
    }

    /**
     * Steps the joint of every pushed controller by step per call, using the same per-index bounds
     * as servosMinus and servosPlus. Right (2) raises the angle and left (0) lowers it, reversed
     * for index 0. Called every tick while held, so one second of pushing moves a joint about 50
     * degrees.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int min = -120;
            int max = 120;
            switch (i) {
                case 0: {
                    min = -120;
                    break;
                }
                case 1: {
                    min = -90;
                    max = 90;
                    break;
                }
                case 2: {
                    min = -120;
                    break;
                }
                case 3: {
                    min = -90;
                    break;
                }
                case 4: {
                    min = -20;
                    break;
                }
                default:
                    break;
            }
            if (hControlOriention[i] == 2) {
                // Index 0 runs the opposite way, matching its inverted plus and minus buttons.
                if (i == 0) {
                    if (sliderValues[i] > min) {
                        sliderValues[i] = sliderValues[i] - step;
                        sendArmJoint(i, sliderValues[i], 100);
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] < max) {
                        sliderValues[i] = sliderValues[i] + step;
                        sendArmJoint(i, sliderValues[i], 100);
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {
                if (i == 0) {
                    if (sliderValues[i] < max) {
                        sliderValues[i] = sliderValues[i] + step;
                        sendArmJoint(i, sliderValues[i], 100);
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] > min) {
                        sliderValues[i] = sliderValues[i] - step;
                        sendArmJoint(i, sliderValues[i], 100);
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
     * Sends one joint angle in degrees with a duration in milliseconds. The message format depends
     * on _deviceId, and nothing is sent unless the client is open. JSON errors are swallowed in
     * both branches.
     */
    private void sendArmJoint(int jointId, int jointValue, double duration) {

        if (_deviceId.contains("ROS2")) {

            try {
                JSONObject Jmsg = new JSONObject();
                Jmsg.put("op", "publish");
                Jmsg.put("topic", "/servo_controller");
                JSONObject vel = new JSONObject();
                JSONArray positions = new JSONArray();
                JSONObject information = new JSONObject();
                // Servo ids are 1-based, so slider index 0 is id 1. Duration goes in seconds: 100
                // ms becomes 0.1.
                information.put("id", jointId+1);
                information.put("position", jointValue);
                positions.put(information);
                vel.put("position_unit", "deg");
                vel.put("position", positions);
                vel.put("duration", duration / 1000);
                Jmsg.put("msg", vel);
                Log.i("tellavan3", Jmsg.toString());
                if (client != null && client.isOpen()) {
                    client.send(Jmsg.toString());
                }
            } catch (Exception e) {
            }

        } else {

            // Other devices publish to one topic per joint: indexes 0 to 3 go to /joint1 to
            // /joint4 _controller/command_duration, and index 4 goes to /r_joint_controller.
            String topicName = "";
            if (jointId == 4) {
                topicName = "/r_joint_controller/command_duration";
            } else {
                topicName = "/joint" + (jointId + 1) + "_controller/command_duration";
            }
            try {
                JSONObject Jmsg = new JSONObject();
                Jmsg.put("op", "publish");
                Jmsg.put("topic", topicName);
                JSONObject vel = new JSONObject();
                // The angle goes as radians rounded to two places: 15 degrees gives 0.26.
                vel.put("data", keep2DoubleValue(getRadians(jointValue)));
                // Ids containing "1.0" get the duration in seconds (100 becomes 0.1); other ids
                // get the millisecond value unchanged (100.0).
                if (_deviceId.contains("1.0")) {
                    vel.put("duration", duration / 1000);
                } else {
                    vel.put("duration", duration);
                }
                Jmsg.put("msg", vel);
                Log.i("tellavan3", Jmsg.toString());
                if (client != null && client.isOpen()) {
                    client.send(Jmsg.toString());
                }
            } catch (Exception e) {
            }

        }

    }

    /**
     * 判断两个数的差值的绝对值
     */
    private float absSeft(float m, float n) {
        // Absolute difference of two floats, used for the fling's horizontal travel.
        return m > n ? (m - n) : (n - m);
    }

    private double getRadians(int degree) {
        // Divides degrees by 57.3 as a double: 90 gives 1.5707 and 15 gives 0.2618.
        return (degree / 57.3);
    }

    /**
     * Tilt driving from values[1] and values[2] of the orientation sensor. Inside the dead zone it
     * stops the car. Outside it, the reading lying further past its bound picks one of four
     * directions, sent at full converted speed with no turn. A command goes out only when the
     * direction differs from curOriention.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // 1、非重力控制模式时不处理
        if (controlMode == true) {
            return;
        }

        // 2、如果控制方式为陀螺仪控制

        float[] values = event.values;

        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // The dead zone is values[2] strictly between -15 and 30 and values[1] strictly
            // between -15 and 15.
            if (!(values[2] > FORWARD_ANGLE && values[2] < BACKWARD_ANGLE && values[1] < LEFT_ANGLE && values[1] > (RIGHT_ANGLE))) {
                double zValue = 0.0;
                if (values[2] > BACKWARD_ANGLE) {
                    zValue = Math.abs(values[2] - BACKWARD_ANGLE);
                } else if (values[2] < FORWARD_ANGLE) {
                    zValue = Math.abs(values[2] - FORWARD_ANGLE);
                }

                double yValue = 0.0;
                if (values[1] < RIGHT_ANGLE) {
                    yValue = Math.abs(values[1] - RIGHT_ANGLE);
                } else if (values[1] > LEFT_ANGLE) {
                    yValue = Math.abs(values[1] - LEFT_ANGLE);
                }

                // Example: values[2] = -25 and values[1] = 5 give a zValue of 10 past
                // FORWARD_ANGLE and a yValue of 0. Orientation 0 is then sent as angle 90, giving
                // x 0.36 and y 0.0 at speed 80. On a tie, the values[1] branch is taken.
                if (zValue > yValue) {
                    // values[2] below FORWARD_ANGLE gives orientation 0, sent as angle 90 (x
                    // 0.36). Above BACKWARD_ANGLE it gives orientation 2, sent as angle 270 (x
                    // -0.36).
                    if (zValue == Math.abs(values[2] - FORWARD_ANGLE)) {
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
                    // values[1] past LEFT_ANGLE gives orientation 3, sent as angle 180 (y 0.36).
                    // Past RIGHT_ANGLE it gives orientation 1, sent as angle 0 (y -0.36).
                    if (yValue == Math.abs(values[1] - LEFT_ANGLE)) {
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
            } else {
                // Back in the dead zone, one stop is sent and the joystick display is reset.
                if (curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Resends slider index 0's angle over 1000 ms, then finishes without calling super.
        sendArmJoint(0, sliderValues[0], 1 * 1000);
        finish();
    }


}
