/*
 * Remote-control screen for a tracked chassis with a six-servo arm. It shows the robot's camera
 * stream in a WebView and drives the chassis and the servos by publishing JSON packets over a
 * WebSocket to port 9090 of the device IP passed in the launch intent. Joystick directions, the
 * two turn buttons and the speed seek bar all end in sendCarCmd, while the six horizontal
 * controllers and the plus/minus buttons end in sendArmJoint. A java.util.Timer ticks every 30 ms
 * on its own thread and only posts Messages, so servo steps, title hiding and resets run on the
 * main thread through MsgCallBack. The socket is opened in onResume and closed in onPause, after
 * the arm has been sent to its rest pose.
 */
package com.tellavan.wonder_ai.activity.JetArm.chassis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.tellavan.wonder_ai.component.HandShake;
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
 * Implements HandShake.DirectionListener so joystick changes arrive in onDirection, and
 * View.OnClickListener so the toolbar buttons are handled in onClick.
 */
public class JetArmROS2TrackControlActivity extends Activity implements HandShake.DirectionListener, View.OnClickListener {
    /**
     * 隐藏视频标题
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    /**
     * 隐藏手摇
     */
    public static final int MSG_HIDE_HANDSHAKE = 2;
    /**
     * 发送命令
     */
    public static final int MSG_SEND_TASK = 3;
    /**
     * 隐藏姿态
     */
    public static final int MSG_HIDE_ATTITUDE = 4;
    /**
     * 半秒心跳
     */
    public static final int MSG_HALF_SECOND = 5;
    /**
     * 更新距离
     */
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * 发送运动指令
     */
    public static final int MSG_SEND_MOVE_COMMAND = 9;

    /**
     * 水平滑块变化
     */
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;

    /**
     * 舵机plus点击事件
     */
    public static final int MSG_SERVO_PLUS = 11;

    /**
     * 舵机minus点击事件
     */
    public static final int MSG_SERVO_MINUS = 12;

    /**
     * 开关点击事件
     */
    public static final int MSG_SWITCH_CLOSE = 13;

    /**
     * 控制摄像头
     */
    public static final int MSG_CONTROL_CAMERA = 14;

    /**
     * 复位机械臂
     */
    public static final int MSG_RESET_ARM = 15;

    /**
     * Read from the "deviceip" intent extra in onCreate; onResume builds both the stream URL and
     * the WebSocket URI from it.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 30 ms timer ticks; on reaching 15 (about 450 ms) it posts MSG_HALF_SECOND and
     * restarts. A press on any plus/minus button also resets it to 0.
     */
    private int timerCnt = 0;
    /**
     * Counts 30 ms ticks while the title bar is visible; above 500 ticks (about 15 s) the title is
     * hidden. Touching the video resets it under the activity lock, because the timer thread also
     * writes it.
     */
    private int cntTitle = 0;
    /**
     * Cycles from 0 through 6, advancing once per MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;

    /**
     * 隐藏显示任务
     */
    Timer timerShow = new Timer();
    private Handler mHandler;
    private Vibrator mVibrator;

    private LinearLayout videoLayout;

    private RelativeLayout titleLayout;
    private Button leftBtn;
    private Button rightBtn;

    private WebView mVideoView;

    private Bitmap bmp;
    private FileOutputStream photofile;
    private String url;

    private SharedPreferences sp;

    /**
     * Chassis speed setting, always 10 plus the seek bar progress; restored from preference key
     * "jetarm_speed", with 80 as the default.
     */
    private int speedValue = 80;
    private TextView speedTv;
    private SeekBar seekBar;

    private HandShake handShake;

    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    /**
     * Direction of each joint's horizontal controller: 0 raises the joint's pulse, 2 lowers it,
     * and 1 (neutral, the initial value) leaves it. The timer repeats the step on every tick while
     * any entry is not 1.
     */
    private int[] hControlOriention = new int[6];

    /**
     * Last pulse position sent for each joint, shown in textViews at the same index. Indexes 0 to
     * 4 go to servo ids 1 to 5, and index 5 (the claw, limited to 0..700) goes to servo id 10.
     */
    private int[] sliderValues = {500, 500, 500, 500, 500, 500};

    private int servos1Value = 0;
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];
    /**
     * Long-press state for the plus/minus buttons. A press sets plusPress or minusPress. If the
     * button is still held after nine timer ticks (about 270 ms), the timer sets the long-click
     * flag and from then on posts one step per tick until release.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    /**
     * Button index captured on ACTION_DOWN, so the timer-driven repeat knows which joint to step.
     */
    private int plusId = 0;
    private int minusId = 0;

    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;

    /**
     * Pulse change per single step. It is sent with timeInterval (0.02) as the packet's duration.
     */
    private int step = 5;
    private boolean reseting = false;
    private double timeInterval = 0.02;

    /**
     * Pulse limits per joint index: the claw (index 5) stops at 700, and all the other joints span
     * 0 to 1000.
     */
    private static final int SERVO_CLAW_MIN = 0;
    private static final int SERVO_CLAW_MAX = 700;

    private static final int JOINT1_MIN = 0;
    private static final int JOINT1_MAX = 1000;

    private static final int JOINT2_MIN = 0;
    private static final int JOINT2_MAX = 1000;

    private static final int JOINT3_MIN = 0;
    private static final int JOINT3_MAX = 1000;

    private static final int JOINT4_MIN = 0;
    private static final int JOINT4_MAX = 1000;

    private static final int JOINT5_MIN = 0;
    private static final int JOINT5_MAX = 1000;

    private static final int JOINT6_MIN = 0;
    private static final int JOINT6_MAX = 1000;

    private int curOriention = -2;
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;
    /**
     * Direction value sent with chassis moves: 90 for forward, 270 for backward, and 0 when
     * stopped or rotating in place.
     */
    private int curAngle = 0;
    /**
     * 30 while turning left, -30 while turning right, 0 otherwise; getCurAngular derives the sign
     * of the angular rate from it.
     */
    private int turnAngle = 0;
    private boolean turning = false;

    /**
     * Replaced with a new instance on every onResume. The connect thread compares its own instance
     * against this field to discard a stale client.
     */
    JWebSocketClient client;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetarm_track_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        titleLayout = findViewById(R.id.titleView);

        leftBtn = findViewById(R.id.ibtn_left1);
        rightBtn = findViewById(R.id.ibtn_right1);
        mVideoView = findViewById(R.id.video);

        // Initial WebView scale in percent that fits a frame 480 high and 960 wide: the smaller of
        // height/480 and width/960, times 100. For example, a 1920x1080 screen gives min(225, 200)
        // = 200%.
        double frameLowHigh = MainActivity.screenHigh * 100.0 / 480;
        double frameHighWidth = MainActivity.screenWidth * 2 * 100.0 / 1920;
        int min_Width = (int) Math.min(frameLowHigh, frameHighWidth);
        mVideoView.setInitialScale(min_Width);

        videoLayout = findViewById(R.id.video_layout);

        handShake = findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        // Every per-joint array is filled in reverse: index 0 holds the
        // slider6/controller6/right_6/left_6 views and index 5 the slider1 ones. Each view's tag
        // must give the same index.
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
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    // The tag must be a numeric string from 0 to 5, or parseInt throws. Only
                    // hControlOriention changes here; the repeating timer tick does the actual
                    // stepping.
                    int index = Integer.parseInt((String)v.getTag());
                    Message msg = new Message();
                    switch (orientation) {
                        case 0:
                            //左
                            Log.d("tellavan1", "left");
                            hControlOriention[index] = 0;
                            break;
                        case 1:
                            //中
                            Log.d("tellavan1", "mid");
                            hControlOriention[index] = 1;
                            break;
                        case 2:
                            //右
                            Log.d("tellavan1", "right");
                            hControlOriention[index] = 2;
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

        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Same tag rule as the controllers: the tag selects the joint index used by
                    // servosPlus and, through plusId, by the timer repeat.
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION_DOWN only arms the press. The first step is sent on release,
                            // or earlier by the timer once the press counts as a long click.
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = index;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Locked because the timer thread reads plusPress and sets
                            // isPlusLongClick. A release after a long press still sends one final
                            // step, since plusPress stays true until this point.
                            synchronized (JetArmROS2TrackControlActivity.this) {
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(index);
                            }
                            plusPress = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event to the view's default touch handling as
                    // well.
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

        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = index;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            //结束运动执行一次事件
                            synchronized (JetArmROS2TrackControlActivity.this) {
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(index);
                            }
                            minusPress = false;
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // While held, turnAngle is 30 and the chassis command is resent with the current speed and
        // direction, which adds a positive angular rate to any joystick motion; release clears it
        // and resends.
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //按下时
                        leftTurnning = true;
                        turnAngle = 30;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //滑动时
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //松开时
                        leftTurnning = false;
                        turnAngle = 0;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                }
                return false;
            }
        });

        // Same as the left button, with turnAngle -30, which gives a negative angular rate.
        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //按下时
                        rightTurnning = true;
                        turnAngle = -30;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //滑动时
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //松开时
                        rightTurnning = false;
                        turnAngle = 0;
                        sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                        break;
                }
                return false;
            }
        });

        //speed
        sp = getSharedPreferences("jetarm", Context.MODE_PRIVATE);
        speedValue = sp.getInt("jetarm_speed", 80);
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedTv.setText(String.valueOf(speedValue));

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Progress is offset by 10, so the lowest speed is 10; the default of 80 puts the bar at
        // 70.
        seekBar.setProgress(speedValue - 10);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 10;
                speedTv.setText(String.valueOf(speedValue));
                // Resends the active joystick direction or held turn, so a speed change takes
                // effect while moving and not only on the next input.
                if (curDirection != -2 && curDirection != -1) {
                    sendOrientionCmd(curDirection);
                }
                if (turnAngle != 0) {
                    sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the drag ends, not on every progress change.
                sp.edit().putInt("jetarm_speed", speedValue).commit();
            }
        });

        //设置视频界面点击事件
        setVideoViewTouch();
        // Starts the 30 ms timer, which runs until onDestroy cancels it.
        SetTimerTaskShowHide();
    }

    /**
     * 设置视频界面点击事件
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setVideoViewTouch() {
        // Both listeners consume the touch by returning true. Each shows the title bar and
        // restarts its 15 s hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmROS2TrackControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击触发此方法
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmROS2TrackControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Rounds half-up to two decimals through BigDecimal; for example, 3.14159 becomes 3.14.
     */
    @SuppressLint("UseValueOf")
    private double keep2DoubleValue(double f) {
        BigDecimal b = new BigDecimal(f);
        double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }

    @Override
    public synchronized void onDirection(int orientation) {
        sendOrientionCmd(orientation);

    }


    private int curDirection = -2;
    /**
     * 发送方向命令
     * @param orientation
     */
    private void sendOrientionCmd(int orientation) {
        // Stored first, so getCurSpeed and the seek bar listener see the new direction.
        curDirection = orientation;

        // Both -2 and -1 mean stop. Velocity and direction go to 0, but the angular rate is kept,
        // so a held turn button keeps the chassis rotating.
        if (orientation == -2 || orientation == -1) {
            //停止
            Log.e("tellavan2", "停止");
            curAngle = 0;
            if (!leftTurnning && !rightTurnning) {
                turnAngle = 0;
            }
            sendCarCmd(0, 0, getCurAngular());
            return;
        }
        switch (orientation) {
            case 0:
                //上
                curAngle = 90;
                if (!leftTurnning && !rightTurnning) {
                    turnAngle = 0;
                }
                sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                break;
            case 1:
                //右
                curAngle = 0;
                turnAngle = -30;
                sendCarCmd(0, 0, getCurAngular());
                break;
            case 2:
                //下
                curAngle = 270;
                if (!leftTurnning && !rightTurnning) {
                    turnAngle = 0;
                }
                sendCarCmd(getCurSpeed(), curAngle, getCurAngular());
                break;
            case 3:
                //左
                curAngle = 0;
                turnAngle = 30;
                sendCarCmd(0, 0, getCurAngular());
                break;
        }
    }

    /**
     * 当只有左转右转时速度为0
     * @return
     */
    private int getCurSpeed() {
        // Speed is zero when stopped or rotating; otherwise it is speedValue times 1.6, truncated.
        // For example, 80 gives 128 and 15 gives 24.
        if (curDirection == -2 || curDirection == -1
                || curDirection == 3 || curDirection == 1) {
            return 0;
        } else {
            return (int) (speedValue * 1.6);
        }
    }

    /**
     * 获取当前角速度
     * @return
     */
    private int getCurAngular() {
        // The magnitude comes from ItonAdecimalConver.mapValue with speedValue against the ranges
        // 10..100 and 10..30. The sign is positive only for turnAngle 30, so any other non-zero
        // turnAngle gives a negative rate.
        if (turnAngle == 0) {
            return 0;
        }
        if (turnAngle == 30) {
            return ItonAdecimalConver.mapValue(speedValue, 10, 100, 10, 30);
        } else {
            return -ItonAdecimalConver.mapValue(speedValue, 10, 100, 10, 30);
        }
    }

    /**
     * Publishes velocity, direction and angular_rate to /chassis_controller/command. Nothing is
     * sent while the client is null or not open, and exceptions are caught without a result, so
     * callers get no signal of failure.
     */
    private void sendCarCmd(int velocity, int direction, int angular_rage) {
        try {
            JSONObject packet = new JSONObject();
            packet.put("op", "publish");
            packet.put("topic", "/chassis_controller/command");

            JSONObject message = new JSONObject();
            message.put("velocity", velocity);
            message.put("direction", direction);
            message.put("angular_rate", angular_rage);
            packet.put("msg", message);

            Log.i("tellavan3", packet.toString());
            if (client != null && client.isOpen()) {
                client.send(packet.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A short 30 ms vibration, used as feedback when a joint is already at its limit.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Raises the joint's pulse by step toward that joint's maximum, or clamps it and vibrates at
     * the limit. For example, the claw (index 5) at 695 goes to 700, and the next call only
     * vibrates.
     */
    private void servosMinus(int index) {
        int val = JOINT5_MAX;
        switch (index) {
            case 0:
                val = JOINT6_MAX;
                break;
            case 1:
                val = JOINT5_MAX;
                break;
            case 2:
                val = JOINT4_MAX;
                break;
            case 3:
                val = JOINT3_MAX;
                break;
            case 4:
                val = JOINT2_MAX;
                break;
            case 5:
                val = SERVO_CLAW_MAX;
                break;
        }
        // sliderValues changes only when sendArmJoint reports the packet went out, so the
        // displayed value matches what was last sent.
        if (sliderValues[index] < val) {
            if (sendArmJoint(index, sliderValues[index] + step, timeInterval)) {
                sliderValues[index] += step;
            }
        } else {
            sliderValues[index] = val;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    /**
     * Lowers the joint's pulse by step toward its minimum, which is 0 for every joint, or clamps
     * it and vibrates at the limit.
     */
    private void servosPlus(int index) {
        int val = JOINT5_MAX;
        switch (index) {
            case 0:
                val = JOINT6_MIN;
                break;
            case 1:
                val = JOINT5_MIN;
                break;
            case 2:
                val = JOINT4_MIN;
                break;
            case 3:
                val = JOINT3_MIN;
                break;
            case 4:
                val = JOINT2_MIN;
                break;
            case 5:
                val = SERVO_CLAW_MIN;
                break;
        }
        if (sliderValues[index] > val) {
            if (sendArmJoint(index, sliderValues[index] - step, timeInterval)) {
                sliderValues[index] -= step;
            }
        } else {
            sliderValues[index] = val;
            playVibrator();
        }
        textViews[index].setText(String.valueOf(sliderValues[index]));
    }

    @Override
    protected void onResume() {
        // The camera stream is read from port 8080, with the depth camera's RGB topic as the
        // query.
        url = "http://";

        url += _deviceIp;
        String topic = "/depth_cam/rgb/image_raw";
        url += (":8080/stream?topic=" + topic);

        mVideoView.loadUrl(url);

        mVideoView.setBackgroundColor(0x00000000);

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captured locally so that, after the blocking connect, the thread can tell whether a
        // later onResume has already replaced client. A stale instance is closed instead of used.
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
                    // Waits 500 ms after connecting, then posts MSG_RESET_ARM, so the rest pose is
                    // sent from the main thread once the socket is open.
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The rest pose has to be sent before the socket is disconnected; in the other order, the
        // packets would be dropped by the open check.
        resetAllServo();
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new Messages are posted; queued ones are removed
        // after the WebView is torn down, so no pending step runs after destruction.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 回复复位姿态
     */
    private void resetAllServo() {
        // Rest pulses per joint index. Each is sent with a 2 s duration, then all six are sent
        // together in one packet with 1 s. The display and sliderValues are set even if nothing
        // was sent.
        int[] angle = {500, 750, 50, 200, 500, 200};
        reseting = true;
        for (int i = 0; i < 6; i++) {
            sendArmJoint(i, angle[i], 2.0);
            sliderValues[i] = angle[i];
            textViews[i].setText(String.valueOf(angle[i]));
        }
        // The array overload assigns servo ids by array position, with the same mapping as the
        // single overload (index 5 to id 10).
        sendArmJoint(6, angle, 1.0);
        reseting = false;
    }

    /**
     * Called through MSG_HORIZONTAL_SLIDER_CHANGE on each 30 ms tick while any controller is
     * off-centre. For example, holding joint index 0 at direction 0 from 500 reaches 1000 after
     * 100 ticks, about 3 s.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int val = JOINT5_MAX;
            switch (i) {
                case 0:
                    val = JOINT6_MAX;
                    break;
                case 1:
                    val = JOINT5_MAX;
                    break;
                case 2:
                    val = JOINT4_MAX;
                    break;
                case 3:
                    val = JOINT3_MAX;
                    break;
                case 4:
                    val = JOINT2_MAX;
                    break;
                case 5:
                    val = SERVO_CLAW_MAX;
                    break;
            }
            // Direction 2 lowers the pulse toward 0 and direction 0 raises it toward the joint
            // maximum; a value of 1 skips the joint.
            if (hControlOriention[i] == 2) {
                if (sliderValues[i] > 0) {
                    if (sendArmJoint(i, sliderValues[i] - step, timeInterval)) {
                        sliderValues[i] -= step;
                    }
                } else {
                    sliderValues[i] = 0;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {
                if (sliderValues[i] < val) {
                    if (sendArmJoint(i, sliderValues[i] + step, timeInterval)) {
                        sliderValues[i] += step;
                    }
                } else {
                    sliderValues[i] = val;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    private boolean sendArmJoint(int servo_id, int angle, double time) {
        // Maps the joint index to a servo id: 0..4 become 1..5, and 5 becomes 10.
        int id = (servo_id == 5) ? 10 : servo_id + 1;
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/servo_controller");

            JSONObject data = new JSONObject();
            JSONArray position = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("position", angle);
            position.put(item);
            data.put("position_unit", "pulse");
            data.put("position", position);
            data.put("duration", time);
            msg.put("msg", data);
            Log.i("tellavan3", msg.toString());
            if (client != null && client.isOpen()) {
                client.send(msg.toString());
                return true;
            }
        } catch (Exception e) {
        }

        // Returns false when the socket was not open or building the packet threw, so callers
        // keep sliderValues.
        return false;
    }

    /**
     * Builds one packet holding every entry of angle, with ids taken from array position. It
     * returns true in every case, including when nothing was sent.
     */
    private boolean sendArmJoint(int id, int[] angle, double time) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/servo_controller");

            JSONObject data = new JSONObject();
            JSONArray position = new JSONArray();
            for (int i = 0; i < angle.length; i++) {
                JSONObject item = new JSONObject();
                int idx = (i == 5) ? 10 : i + 1;
                item.put("id", idx);
                item.put("position", angle[i]);
                position.put(item);
            }
            data.put("position_unit", "pulse");
            data.put("position", position);
            data.put("duration", time);
            msg.put("msg", data);
            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Handles back (finish), hiding the title, a snapshot of the video, an arm reset and the
        // contact dialog.
        switch (view.getId()) {
            case R.id.left_button:
                this.finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // The boolean from getBitmap picks the toast; the success text appends
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.video_take_photo_text)
                                    + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.reset_arm:
                resetAllServo();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(
                        this.getFragmentManager());
                break;
        }
    }

    /**
     * Runs on the Timer's background thread every 30 ms, starting immediately. Apart from reading
     * titleLayout's visibility, it does no view or socket work itself and hands all of it to
     * mHandler.
     */
    private void SetTimerTaskShowHide() {
        //设置定时任务定时心跳接收
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                // 需要做的事:发送消息
                synchronized (JetArmROS2TrackControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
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
                // Every 15 ticks (450 ms) it posts MSG_HALF_SECOND.
                timerCnt++;
                if (timerCnt >= 15) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

                // Repeat arm stepping is requested only while at least one controller is
                // off-centre, so an idle arm sends nothing.
                boolean needControlArm = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        needControlArm = true;
                    }
                }
                if (needControlArm) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }

                synchronized (JetArmROS2TrackControlActivity.this) {
                // The counter grows only while the button is pressed and not yet a long click. The
                // ninth tick (count above 8) marks a long click, about 270 ms after the press.
                if ((plusPress == true) && (isPlusLongClick == false)) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 8) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }

                if ((minusPress == true) && (isMinusLongClick == false)) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 8) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                }


                //发送事件
                if (isPlusLongClick) {
                    // Once a long click is set, one step is posted per tick (about 33 per second)
                    // until the release handler clears the flag.
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg1);
                }
                if (isMinusLongClick) {
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg1);
                }

                if (leftTurnning) {

                }
                if (rightTurnning) {

                }
            }
        }, 0, 30);
    }

    /**
     * Snaps an angle in degrees to a quarter turn: 45..134 gives 90, 135..224 gives 180, 225..314
     * gives 270, and anything else, including 315..359 and negatives, gives 0. For example, 300
     * gives 270.
     */
    private int getOrientation(int direction) {
        if (direction >= 45 && direction < 135) {
            return 90;
        } else if (direction >= 135 && direction < 225) {
            return 180;
        } else if (direction >= 225 && direction < 315) {
            return 270;
        }
        return 0;
    }

    /**
     * Runs on the thread that created mHandler in onCreate, which is the main thread, so view
     * updates and socket sends from timer ticks happen there. Each message is reported as handled,
     * and what values with no case are ignored.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:  //控制隐藏标题
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:  //心跳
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
                case MSG_RESET_ARM:
                    resetAllServo();
                    break;
            }
            return true;
        }
    }
}
