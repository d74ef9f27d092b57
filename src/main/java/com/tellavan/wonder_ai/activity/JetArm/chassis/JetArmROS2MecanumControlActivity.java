/*
 * Drives a mecanum-wheel chassis and a six-servo arm over a WebSocket on port 9090, while a
 * WebView shows the camera stream from port 8080. Each command is a JSON message with op "publish"
 * sent to either a chassis command topic or a servo topic. The joystick, turn buttons and speed
 * bar all end in sendCarCmd, which builds its message from the shared fields curDirection,
 * curAngle, turnAngle and speedValue. The arm buttons and three-way sliders change sliderValues in
 * steps and call sendArmJoint. A 30 ms Timer thread only counts ticks and posts codes to mHandler,
 * so views change and sends happen on the main thread. onResume opens the socket and resets the
 * arm once connected, and onPause resets it again before disconnecting.
 */
package com.tellavan.wonder_ai.activity.JetArm.chassis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.tellavan.wonder_ai.utils.ItonAdecimalConver;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the HandShakeX listener in onCreate, so joystick angles arrive through
 * onDirection. It also serves as the click handler whose onClick switches on view ids.
 */
public class JetArmROS2MecanumControlActivity extends Activity implements HandShakeX.DirectionListener,
        View.OnClickListener {
    /**
     * Message codes for mHandler. MsgCallBack acts on the hide-title, half-second, slider, plus,
     * minus and reset codes, and any other code passes through with no effect.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    public final static int MSG_SEND_MOVE_COMMAND = 9;
    public final static int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public final static int MSG_SERVO_PLUS = 11;
    public final static int MSG_SERVO_MINUS = 12;
    public final static int MSG_SWITCH_CLOSE = 13;
    public final static int MSG_CONTROL_CAMERA = 14;
    public final static int MSG_RESET_ARM = 15;

    private RelativeLayout titleLayout;// 标题栏布局
    private WebView mVideoView;
    private HandShakeX handShake;
    private Button leftBtn, rightBtn;
    private LinearLayout videoLayout;
    private Handler mHandler;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Timer ticks since the last half-second message. Arm button presses also set it back to zero.
     */
    private int timerCnt = 0;
    /**
     * Timer ticks the title bar has stayed visible without a touch. It is guarded by the
     * activity's lock because both the timer thread and the touch listeners write it.
     */
    private int cntTitle = 0;// 隐藏界面计数
    /**
     * Cycles through 0 to 6, advancing once per MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;// 心跳包计数
    private FileOutputStream photofile;
    private Bitmap bmp;
    Timer timerShow = new Timer();
    private SeekBar seekBar;
    /**
     * Speed setting equal to seek bar progress plus 10, stored under "jetarm_speed". Chassis
     * velocity is 1.6 times this value.
     */
    private int speedValue = 80;
    private TextView speedTv;
    private Vibrator mVibrator;
    private String url;
    /**
     * Index 0 holds the controls whose ids end in 6 and index 5 those ending in 1. Index 5 is the
     * claw, sent as servo id 10.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    /**
     * Slider positions: 0 left, 1 centre, 2 right. On each timer tick controlArm raises a joint
     * held at 0 and lowers one held at 2.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Pulse value last sent or set for each joint, shown in textViews at the same index.
     */
    private int sliderValues[] = { 500, 500, 500, 500, 500, 500 }; // 默认值500
    private int servos1Value = 0;
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    /**
     * Long-press flags, set by the timer after nine ticks of holding. While a flag is set, every
     * tick posts a repeat step.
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
     * Pulse change per press or tick. The limits and reset values are all multiples of 5, so
     * stepping lands exactly on 0 and on the maxima.
     */
    private int step = 5;
    private boolean reseting = false;
    /**
     * Move duration in seconds sent with each single step.
     */
    private double timeInterval = 0.02;
    private int curOriention = -2;// 当前方向，-2:停止状态，-1：x按键状态，其他角度
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;
    private int curAngle = 0; // 当前偏离角度
    /**
     * 30 while the left turn button is held, -30 for the right one and 0 otherwise. getCurAngular
     * reads only this field to choose the rotation sign.
     */
    private int turnAngle = 0;
    private boolean turning = false;
    JWebSocketClient client;
    private SharedPreferences sp;
    /**
     * Last raw joystick value. -2 and -1 mean no travel, and getCurSpeed returns 0 for both.
     */
    private int curDirection = -2; // 当前方向，锁定吸附角度

    /**
     * Pulse limits per joint. servosMinus and controlArm use JOINT2_MAX as the upper bound for
     * every joint except index 5, which uses SERVO_CLAW_MAX, and the lower bound is the literal 0.
     */
    private static final int JOINT1_MAX = 1000;
    private static final int JOINT1_MIN = 0;
    private static final int JOINT2_MAX = 1000;
    private static final int JOINT2_MIN = 0;
    private static final int JOINT3_MAX = 1000;
    private static final int JOINT3_MIN = 0;
    private static final int JOINT4_MAX = 1000;
    private static final int JOINT4_MIN = 0;
    private static final int JOINT5_MAX = 1000;
    private static final int JOINT5_MIN = 0;
    private static final int JOINT6_MAX = 1000;
    private static final int JOINT6_MIN = 0;
    private static final int SERVO_CLAW_MAX = 700;
    private static final int SERVO_CLAW_MIN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetarm_chassis_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        titleLayout = findViewById(R.id.titleView);
        leftBtn = findViewById(R.id.ibtn_left1);
        rightBtn = findViewById(R.id.ibtn_right1);
        mVideoView = findViewById(R.id.video);
        // Initial WebView zoom in percent is the smaller of the screen width over 960 and the
        // height over 480. Example: width 1920 and height 1080 give 200 and 225, so the zoom is
        // 200.
        double widthRatio = MainActivity.screenWidth * 2 * 100.0 / 1920.0;
        double higthRatio = MainActivity.screenHigh * 100.0 / 480.0;
        double sacleRatio = Math.min(higthRatio, widthRatio);
        int initSacle = (int) (sacleRatio);
        mVideoView.setInitialScale(initSacle);
        videoLayout = findViewById(R.id.video_layout);
        handShake = findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);
        // Filled so that index 0 maps to slider6 and index 5 to slider1. The hControllers and
        // button arrays below use the same order.
        textViews[0] = findViewById(R.id.slider6_value);
        textViews[1] = findViewById(R.id.slider5_value);
        textViews[2] = findViewById(R.id.slider4_value);
        textViews[3] = findViewById(R.id.slider3_value);
        textViews[4] = findViewById(R.id.slider2_value);
        textViews[5] = findViewById(R.id.slider1_value);
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        hControllers[0] = findViewById(R.id.horizontal_controller6);
        hControllers[1] = findViewById(R.id.horizontal_controller5);
        hControllers[2] = findViewById(R.id.horizontal_controller4);
        hControllers[3] = findViewById(R.id.horizontal_controller3);
        hControllers[4] = findViewById(R.id.horizontal_controller2);
        hControllers[5] = findViewById(R.id.horizontal_controller1);
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1; // 默认中位
        }
        // Each slider's tag string is parsed as its array index. The listener only records the new
        // position, and the next timer tick sees an off-centre slider and posts
        // MSG_HORIZONTAL_SLIDER_CHANGE.
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int oriention) {
                    int id = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();
                    switch (oriention) {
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
                        default:
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }
        servosPlusButton[0] = findViewById(R.id.right_6);
        servosPlusButton[1] = findViewById(R.id.right_5);
        servosPlusButton[2] = findViewById(R.id.right_4);
        servosPlusButton[3] = findViewById(R.id.right_3);
        servosPlusButton[4] = findViewById(R.id.right_2);
        servosPlusButton[5] = findViewById(R.id.right_1);
        // A press marks the button held so the timer can time it. Release sends one step only if
        // plusPress is still set, so a tap moves exactly one step and a hold adds one step after
        // the repeats. Returning false leaves the event to the button's own handling.
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int id = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: // 当控件失去焦点时，会接收到这个事件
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
        servosMinusButton[0] = findViewById(R.id.left_6);
        servosMinusButton[1] = findViewById(R.id.left_5);
        servosMinusButton[2] = findViewById(R.id.left_4);
        servosMinusButton[3] = findViewById(R.id.left_3);
        servosMinusButton[4] = findViewById(R.id.left_2);
        servosMinusButton[5] = findViewById(R.id.left_1);
        // Mirror of the plus buttons: minusId and minusPress drive the timer's repeat, and release
        // calls servosMinus once.
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int id = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: //当控件失去焦点时，会接收到这个事件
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
        Intent intent = getIntent();
        // Device address and id come from the launching intent. _deviceIp builds both the stream
        // URL and the socket URI in onResume.
        this._deviceIp = intent.getStringExtra("deviceip");
        this._deviceId = intent.getStringExtra("deviceid");

        // Holding left sets turnAngle to 30, so getCurAngular returns a positive rate. With the
        // joystick idle, velocity is 0 and the chassis turns in place. Release zeroes turnAngle
        // and resends, which stops rotation but keeps any joystick travel.
        this.leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        turnAngle = 30;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: // 当控件失去焦点时，会接收到这个事件
                        leftTurnning = false;
                        turnAngle = 0;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                }
                return false;
            }
        });

        // Same as the left button but with turnAngle -30, which gives a negative, clockwise
        // angular rate.
        this.rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        turnAngle = -30;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: // 当控件失去焦点时，会接收到这个事件
                        rightTurnning = false;
                        turnAngle = 0;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                }
                return false;
            }
        });
        // 获取存储的速度值，并赋值给View
        sp = getSharedPreferences("jetarm", MODE_PRIVATE);
        // Defaults to 80 when nothing is stored. The bar shows speed minus 10, which is the
        // inverse of the progress listener below.
        speedValue = sp.getInt("jetarm_speed", 80);
        speedTv = findViewById(R.id.speed_tv);
        speedTv.setText(String.valueOf(speedValue));
        seekBar = findViewById(R.id.seekbar);
        seekBar.setProgress(speedValue - 10);
        // 监听seekBar变化事件，松手时存储当前的速度
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 70 gives speedValue 80 and a velocity of 128. Resending here
                // lets a held joystick or turn button use the new speed at once, without waiting
                // for the next joystick event.
                speedValue = progress + 10;
                speedTv.setText(String.valueOf(speedValue));
                if (curDirection != -2 && curDirection != -1) {
                    sendOrientionCmd(curDirection);
                }
                if (turnAngle != 0) {
                    sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                // Saved only when the finger lifts, so a drag writes once.
                sp.edit().putInt("jetarm_speed", speedValue).commit();
            }
        });
        // Touch handlers and the timer start last, after every view they use has been bound.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    public void setVideoViewTouch() {
        // Any touch on the video or its layout shows the title bar and zeroes cntTitle, which
        // restarts the timer's hide countdown. Returning true consumes the touch, so the WebView
        // gets no scroll or click.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmROS2MecanumControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmROS2MecanumControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * 保留小数点后两位
     *
     * @return
     */
    private double keep2DoubleValue(double value) {
        // Rounds the exact binary value of the double half-up to two places, for example 0.126
        // becomes 0.13.
        BigDecimal big = new BigDecimal(value);
        big = big.setScale(2, BigDecimal.ROUND_HALF_UP);
        return big.doubleValue();
    }

    @Override
    public synchronized void onDirection(int direction) {
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd(int direction) {
        // The raw value is stored before snapping because getCurSpeed reads curDirection to decide
        // between moving and stopped.
        curDirection = direction;
        if (direction != -2 && direction != -1) {
            // 接近0/90/180/270度时吸附到该角度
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
            Log.e("tellavan2", "修复后的direction:" + String.valueOf(direction));
            curAngle = direction;
            sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
        } else {
            // A stop sends velocity 0 but keeps getCurAngular, so a held turn button keeps the
            // chassis rotating after the joystick is released.
            Log.e("tellavan2", "停止");
            curAngle = 0;
            sendCarCmd(0, 0, getCurAngular());
        }
    }

    /**
     * 间隔的角度
     *
     * @param direction
     * @return
     */
    private int getOrientation(int direction) {
        // Rounds to the nearest quarter turn: 45 to 134 gives 90, 135 to 224 gives 180, 225 to 314
        // gives 270, and all other values give 0. Example: 200 gives 180 and 320 gives 0.
        if (direction >= 45 && direction < 135) {
            direction = 90;
        } else if (direction >= 135 && direction < 225) {
            direction = 180;
        } else if (direction >= 225 && direction < 315) {
            direction = 270;
        } else {
            direction = 0;
        }
        return direction;
    }

    /**
     * 获取当前速度
     *
     * @return
     */
    private int getCurSpeed() {
        // Example: speedValue 80 gives 128. The cast truncates, so 17 gives 27 (from 27.2).
        int speed = 0;
        if (curDirection != -2 && curDirection != -1) {
            speed = (int) (speedValue * 1.6);
        }
        return speed;
    }

    /**
     * 获取当前角速度
     *
     * @return
     */
    private int getCurAngular() {
        int angular = 0;
        // The magnitude comes from ItonAdecimalConver.mapValue, with input bounds 10 to 100 and
        // output bounds 10 to 30. Only turnAngle 30 yields a positive rate, and any other nonzero
        // turnAngle yields a negative one.
        if (turnAngle == 0) {
            angular = 0;
        } else if (turnAngle == 30) { // 逆时针
            angular = ItonAdecimalConver.mapValue(speedValue, 10, 100, 10, 30);
        } else { // 顺时针
            angular = -ItonAdecimalConver.mapValue(speedValue, 10, 100, 10, 30);
        }
        return angular;
    }

    /**
     * 发送ros消息
     *
     * @param speed     合速度
     * @param direction 角度
     * @param angular   针对顺时针做的变化
     */
    private void sendCarCmd(int speed, int direction, int angular) {
        // Builds a message shaped like
        // {"op":"publish","topic":"/chassis_controller/command","msg":{"velocity":128,"direction":90,"angular_rate":0}}.
        // If the socket is missing or closed, or the JSON building throws, nothing is sent and
        // nothing is reported.
        try {
            JSONObject pubJsonObject = new JSONObject();
            pubJsonObject.put("op", "publish");
            pubJsonObject.put("topic", "/chassis_controller/command");
            JSONObject msgJsonObject = new JSONObject();
            msgJsonObject.put("velocity", speed);
            msgJsonObject.put("direction", direction);
            msgJsonObject.put("angular_rate", angular);
            pubJsonObject.put("msg", msgJsonObject);
            Log.i("tellavan3", pubJsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(pubJsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * 手机震动
     */
    private void playVibrator() {
        // A 30 ms pulse that signals a joint has hit its limit.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * 舵机运动（减小脉宽）
     *
     * @param id 舵机序号
     */
    private void servosPlus(int id) {
        // Lowers the value by step. With step 5 and values that are multiples of 5, it stops at 0
        // and never goes below. sendArmJoint returns true only when the message was sent, so
        // sliderValues changes only then.
        if (sliderValues[id] > 0) {
            if (sendArmJoint(id, sliderValues[id] - step, timeInterval)) {
                sliderValues[id] -= step;
            }
        } else {
            sliderValues[id] = 0;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * 舵机运动（增大脉宽）
     *
     * @param id 舵机序号
     */
    private void servosMinus(int id) {
        // Raises the joint by step up to 1000, or up to 700 for the claw at index 5. Example: a
        // claw at 695 goes to 700, and the next press only vibrates.
        int SERVO_JOINT_MAX = JOINT2_MAX;
        if (id == 5) { // 爪子
            SERVO_JOINT_MAX = SERVO_CLAW_MAX;
        }
        if (sliderValues[id] < SERVO_JOINT_MAX) {
            // sliderValues changes only after a send succeeds, so while the socket is closed the
            // displayed value stays put.
            if (sendArmJoint(id, sliderValues[id] + step, timeInterval)) {
                sliderValues[id] += step;
            }
        } else {
            sliderValues[id] = SERVO_JOINT_MAX;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {//加载video布局
        // The stream URL points at port 8080 on the device with the RGB image topic. It is
        // reloaded on every resume.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A new client is created on each resume. Incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captured locally so the thread can tell whether a later onResume replaced client while
        // this one was still connecting. In that case the stale socket is closed rather than used.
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
                    // Waits 500 ms after connecting, then posts the reset through the handler so
                    // resetAllServo runs on the main thread, where it updates textViews.
                    Thread.sleep(500);
                    Message msg = new Message();
                    msg.what = MSG_RESET_ARM;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // 设置回原位
        resetAllServo();
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 取消定时器
        timerShow.cancel();
        // Loading empty content before destroy stops the video stream.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 点击事件，界面开关
     */
    @Override
    public void onClick(View view) {
        // Exit finishes the activity, hide removes the title bar at once, contact opens
        // ContactDialog, and reset moves the arm to the home pose.
        switch (view.getId()) {
            case R.id.left_button: // 退出
                finish();
                break;
            case R.id.hide_view:// 隐藏界面控件
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button: // 加号
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo: // 拍照
                // DisplayUtils.getBitmap reports whether a snapshot of the WebView was saved. The
                // success toast appends SearchDeviceActivity.photofile_path.
                boolean isSaveSuc = DisplayUtils.getBitmap(mVideoView);
                if (isSaveSuc) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.reset_arm: // 复位
                resetAllServo();
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs every 30 ms on the Timer's own thread, starting immediately. Apart from reading
        // titleLayout's visibility, it only updates counters and posts messages.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetArmROS2MecanumControlActivity.this) {
                // The title is hidden after more than 500 visible ticks, about 15 s (501 × 30 ms).
                // Hiding it by any other route resets the count through the else branch.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
                    if (cntTitle > 500) {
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
                timerCnt++;
                // Fires every 15 ticks, which is 450 ms.
                if (timerCnt >= 15) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                // While any slider is off centre, every tick posts a slider message, so controlArm
                // steps each held joint every 30 ms.
                boolean sliderPress = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        sliderPress = true;
                    }
                }
                if (sliderPress) {
                    msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }
                // The counter rises once per tick while the button is held. On the ninth tick,
                // about 270 ms, the long-press flag is set. Releasing resets the counter through
                // the else branch.
                if (plusPress && !isPlusLongClick) {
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
                // Once a flag is set, each tick posts a repeat step. The handler checks plusPress
                // or minusPress again, so a message queued just before release does nothing.
                if (isPlusLongClick) {
                    msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }
                if (isMinusLongClick) {
                    msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, 30);
    }

    /**
     * Runs on the main thread, because mHandler was created in onCreate without an explicit
     * Looper.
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
                    // Wraps from 7 back to 0.
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    if (plusPress) {
                        servosPlus(plusId);
                    }
                    break;
                case MSG_SERVO_MINUS:
                    if (minusPress) {
                        servosMinus(minusId);
                    }
                    break;
                case MSG_RESET_ARM:
                    resetAllServo();
                    break;
            }
            return true;
        }
    }

    private void resetAllServo() {
        // Home pose per index is {500, 750, 50, 200, 500, 200}, with index 5 being the claw. Each
        // joint is first sent alone with a 2 s duration, then all six go in one message with a 1 s
        // duration. sliderValues is set whatever the send result, so the display shows the pose
        // even while the socket is closed.
        int i;
        reseting = true;
        int[] values = { 500, 750, 50, 200, 500, 200 };
        for (i = 0; i < 6; i++) {
            sendArmJoint(i, values[i], 2.0);
            sliderValues[i] = values[i];
            textViews[i].setText(String.valueOf(values[i]));
        }
        sendArmJoint(6, values, 1.0);
        reseting = false;
    }

    /**
     * Direction 2 lowers the joint toward 0, direction 0 raises it toward its maximum, and 1
     * leaves it alone. At 5 per 30 ms tick, moving from 500 to 0 takes 100 ticks, about 3 s.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int SERVO_JOINT_MAX = JOINT2_MAX;
            if (i == 5) { // 爪子
                SERVO_JOINT_MAX = SERVO_CLAW_MAX;
            }
            if (hControlOriention[i] == 2) { // 减号方向
                if (sliderValues[i] > 0) {
                    if (sendArmJoint(i, sliderValues[i] - step, timeInterval)) {
                        sliderValues[i] -= step;
                    }
                } else {
                    sliderValues[i] = 0;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) { // 加号方向
                if (sliderValues[i] < SERVO_JOINT_MAX) {
                    if (sendArmJoint(i, sliderValues[i] + step, timeInterval)) {
                        sliderValues[i] += step;
                    }
                } else {
                    sliderValues[i] = SERVO_JOINT_MAX;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    private boolean sendArmJoint(int position, int angle, double second) {
        // Maps array index to servo id: indexes 0 to 4 become 1 to 5, and index 5 becomes 10.
        // Example message:
        // {"op":"publish","topic":"/servo_controller","msg":{"position_unit":"pulse","position":[{"id":10,"position":205}],"duration":0.02}}.
        // Returns true only when the message went to an open socket.
        int id = position + 1;
        if (position == 5) {
            id = 10; // 爪子
        }
        try {
            JSONObject pubJsonObject = new JSONObject();
            pubJsonObject.put("op", "publish");
            pubJsonObject.put("topic", "/servo_controller");
            JSONObject msgJsonObject = new JSONObject();
            JSONArray arrayObject = new JSONArray();
            JSONObject jointObject = new JSONObject();
            jointObject.put("id", id);
            jointObject.put("position", angle);
            arrayObject.put(jointObject);
            msgJsonObject.put("position_unit", "pulse");
            msgJsonObject.put("position", arrayObject);
            msgJsonObject.put("duration", second);
            pubJsonObject.put("msg", msgJsonObject);
            Log.i("tellavan3", pubJsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(pubJsonObject.toString());
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    private boolean sendArmJoint(int position, int[] angle, double second) {
        // Uses the same id mapping per array index and sends every entry in one message. It
        // returns true whether or not the socket was open.
        try {
            JSONObject pubJsonObject = new JSONObject();
            pubJsonObject.put("op", "publish");
            pubJsonObject.put("topic", "/servo_controller");
            JSONObject msgJsonObject = new JSONObject();
            JSONArray positionArray = new JSONArray();
            for (int i = 0; i < angle.length; i++) {
                JSONObject jointObject = new JSONObject();
                jointObject.put("id", i == 5 ? 10 : i + 1);
                jointObject.put("position", angle[i]);
                positionArray.put(jointObject);
            }
            msgJsonObject.put("position_unit", "pulse");
            msgJsonObject.put("position", positionArray);
            msgJsonObject.put("duration", second);
            pubJsonObject.put("msg", msgJsonObject);
            Log.i("tellavan3", pubJsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(pubJsonObject.toString());
            }
        } catch (Exception e) {

        }
        return true;
    }

}
