/*
 * Drives a wheeled robot that carries an arm from a phone screen. It shows the robot's camera
 * stream in a WebView and sends JSON publish messages over a WebSocket to port 9090 of the address
 * given in the launching Intent. Motion comes from a joystick view, from phone tilt read through
 * the orientation sensor, or from two spin buttons, and all of it goes through sendCarCmd. Arm and
 * camera-pan angles are kept per joint in sliderValues and sent by sendArmJoint after an on-screen
 * collision check. A 100 ms Timer thread counts ticks for title hiding, long presses and held
 * sliders, and passes the resulting work to the main thread through mHandler. Each onResume opens
 * a fresh socket and, once it connects, stops the car and moves the arm to its rest posture.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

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
 * Serves as its own joystick direction listener, click handler for the views whose ids appear in
 * onClick, and orientation sensor listener, so all three input paths share the fields below.
 */
@SuppressWarnings("all")
public class JetAutoProControlActivity2 extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener {

    /**
     * Current stream URL. onResume and the camera switch rebuild it, and full screen and its back
     * button reuse it.
     */
    private String url;
    /**
     * IP and id of the robot, read once from the Intent in onCreate.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private WebView mVideoView;
    private LinearLayout controlArmLayout;
    private RelativeLayout fullScreenLayout;
    private Handler mHandler;
    /**
     * Set when the device id contains "1.0". It makes sendArmJoint send durations in seconds
     * instead of milliseconds.
     */
    private boolean timeSFlag = false;
    private RelativeLayout titleLayout;
    /**
     * Counts 100 ms timer ticks up to 5 to emit MSG_HALF_SECOND. Each plus or minus press also
     * zeroes it.
     */
    private int timerCnt = 0;
    /**
     * Ticks for which the title bar has been visible. Both the Timer thread and UI touch handlers
     * write it, so every access holds the activity's lock.
     */
    private int cntTitle = 0;
    /**
     * Cycles 0..6, advancing once per MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;
    /**
     * Runs SetTimerTaskShowHide's task on its own thread. It is cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    private LinearLayout videoLayout;
    private boolean msgNeedSend = true;
    private SensorManager mSensorManager;
    private HandShakeX handShake;
    private ImageView touchView;
    /**
     * Stays -1 until onDirection claims it for the joystick. Any other positive id makes
     * onDirection ignore joystick events.
     */
    private int touchViewId = -1;
    private SwitchButton switchButton;
    private SeekBar seekbar;
    /**
     * Speed setting, always the seek bar progress plus 10. It defaults to 80 and is replaced from
     * preferences in onCreate.
     */
    private int speedValue = 80;
    private ImageButton cameraSwitch;
    private TextView tv_size1;
    private WebView mFullScreenVideoView;

    /**
     * The five-entry arrays share one index, taken from each view's tag. Index 0 is joint 0
     * (camera pan, /joint1_controller) and index 4 is the claw (/r_joint_controller), while the
     * view ids run the other way, with index 0 on the *5 views.
     */
    private HorizontalController[] hControllers = new HorizontalController[5];
    private TextView[] textViews = new TextView[5];
    /**
     * Per slider: 0 held left, 1 centered, 2 held right. The Timer reads it every tick.
     */
    private int[] hControlOriention = new int[5];
    /**
     * Last accepted angle in degrees per joint. Labels, stepping and backServo's redraw all start
     * from it.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 0};

    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];
    private boolean cameraDeep = true;
    /**
     * Long-press flag shared by both camera buttons, set by the Timer after about 600 ms of
     * holding.
     */
    boolean isLongClick;
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    /**
     * True from ACTION_DOWN until ACTION_UP or CANCEL on a plus or minus button. The Timer thread
     * reads these to detect a hold.
     */
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    private Button ibtn_left1;
    private Button ibtn_right1;
    /**
     * Degrees added or removed per tap, per long-press tick and per held-slider tick.
     */
    private int step = 5;


    /**
     * Groups in the arm diagram. setJointAngle rotates them for joint ids 1, 2 and 3.
     */
    private RelativeLayout joints3;
    private RelativeLayout joints2;
    private RelativeLayout joints1;

    private SharedPreferences sp;
    /**
     * True for joystick driving, false for tilt driving. The tilt switch sets it.
     */
    private boolean controlMode = true;
    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Last tilt direction code sent: 0 forward, 1 and 3 sideways, 2 backward, -2 stopped. Tilt
     * handling sends a command only when this changes.
     */
    private int curOriention = -2;

    private GestureDetector mGestureDetector = null;
    /**
     * Last linear.x, linear.y and angular.z given to sendCarCmd. The spin buttons reuse the first
     * two so translation continues while spinning, and the joystick reuses the third so spinning
     * continues while steering.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;

    private Vibrator mVibrator;
    JWebSocketClient client;
    private Matrix matrix = new Matrix();
    /**
     * Screen rectangle of the touch-zone image, captured in onWindowFocusChanged. checkTouch
     * refills the joint rectangles on each call and tests them against it.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    /**
     * True only while resetAllServo's loop runs, which lets sendArmJoint skip the collision check.
     */
    private boolean reseting = false;
    private boolean cameraLeftMove = false;

    /**
     * Written on each onCreate from the current display metrics.
     */
    public static int screenWidth, screenHight;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetautopro_control2);
        Log.e("VideoActivity", "onCreate");
        // The Handler is built on the main thread, so messages posted from the Timer thread run
        // their UI work on the main thread.
        mHandler = new Handler(new JetAutoProControlActivity2.MsgCallBack());

        // 初始化屏幕宽高
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHight = displayMetrics.heightPixels;
        Log.e("niubility","屏幕高："+screenHight);

        // getStringExtra returns null when an extra is absent, so a launch without "deviceid"
        // throws at the contains call below.
        Intent getIntent = getIntent();  // 接收设备列表传来的设备信息
        _deviceIp = getIntent.getStringExtra("deviceip");
        _deviceId = getIntent.getStringExtra("deviceid");
        if (_deviceId.contains("1.0")) {
            timeSFlag = true;
        }
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        titleLayout =  findViewById(R.id.titleView);
        mVideoView =  findViewById(R.id.video);
        // Initial zoom in percent, the smaller of two ratios. For example, screenHigh 1080 and
        // screenWidth 2340 give min(1080*100/480 = 225, 2340*300/2688 ≈ 261.2), so the zoom is
        // 225.
        double scale = Math.min(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth*3 * 100.0 / 2688);
        mVideoView.setInitialScale((int) scale);
        joint2View = findViewById(R.id.joint_2);
        joint3View = findViewById(R.id.joint_3);
        joint4View = findViewById(R.id.joint_4);
        joint4_2View = findViewById(R.id.joint_4_2);
        touchView = findViewById(R.id.touch);
        joints3 =findViewById(R.id.joints_3);
        joints2 = findViewById(R.id.joints_2);
        joints1 =findViewById(R.id.joints_1);

        videoLayout = findViewById(R.id.video_layout);
        fullScreenLayout =  findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView =  findViewById(R.id.fullscreen_video);



        // 获取屏幕尺寸计算图片的比例
        double minScale = Math.max(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth* 100.0 / 640);
        mFullScreenVideoView.setInitialScale((int) minScale);
        WebSettings ws = mFullScreenVideoView.getSettings();
        //这个属性设置页面是否加载为概览模式(overview mode).如果页面宽度大于WebView控件宽度,允许缩小content来适应控件的宽度.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // Consumes only ACTION_MOVE, so the full-screen page cannot be dragged while other touch
        // actions still reach it.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });


        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        handShake = findViewById(R.id.hand_shakex);
        // 设置回调函数监听反馈函数
        handShake.setDirectionListener(this);

        controlArmLayout = findViewById(R.id.control_arm_layout);
        cameraSwitch =  findViewById(R.id.camera_switch);

        // 文本控件
        textViews[0] = findViewById(R.id.slider5_value);
        textViews[1] = findViewById(R.id.slider4_value);
        textViews[2] = findViewById(R.id.slider3_value);
        textViews[3] = findViewById(R.id.slider2_value);
        textViews[4] = findViewById(R.id.slider1_value);
        // Every label starts at 0, matching sliderValues.
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }
        // 设置控件
        hControllers[0] =  findViewById(R.id.horizontal_controller5);
        hControllers[1] =  findViewById(R.id.horizontal_controller4);
        hControllers[2] =  findViewById(R.id.horizontal_controller3);
        hControllers[3] =  findViewById(R.id.horizontal_controller2);
        hControllers[4] =  findViewById(R.id.horizontal_controller1);
        // 初始均为中间位置
        for (int i = 0; i < hControlOriention.length; i++) {
            hControlOriention[i] = 1;
        }
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    // Only records the direction. The message sent below carries what 0, which
                    // MsgCallBack has no case for, so the arm steps come from the Timer's
                    // MSG_HORIZONTAL_SLIDER_CHANGE each 100 ms while the slider is off center.
                    int id = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();
                    // 0：左，1：中，2：右
                    switch (orientation) {
                        case 0:
                            Log.d("tellavan1", "left");
                            hControlOriention[id] =  0;
                            break;
                        case 2:
                            Log.d("tellavan1", "right");
                            hControlOriention[id] =  2;
                            break;
                        case 1:
                            Log.d("tellavan1", "mid");
                            hControlOriention[id] =  1;
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        // 加号
        servosPlusButton[0] =  findViewById(R.id.right_5);
        servosPlusButton[1] =  findViewById(R.id.right_4);
        servosPlusButton[2] =  findViewById(R.id.right_3);
        servosPlusButton[3] =  findViewById(R.id.right_2);
        servosPlusButton[4] =  findViewById(R.id.right_1);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each view's tag must be an integer string equal to its array index, or
                    // parseInt throws. A tap performs one step on release. A hold lets the Timer
                    // mark a long press after five ticks (about 500 ms) and step once per tick,
                    // then release adds one last step.
                    int i = Integer.parseInt((String) v.getTag());
                   switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = i;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            if (plusPress) {
                                servosPlus(i);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false leaves the button's own press handling in place.
                    return false;
                }
            });
        }

        // 减号
        servosMinusButton[0] =  findViewById(R.id.left_5);
        servosMinusButton[1] =  findViewById(R.id.left_4);
        servosMinusButton[2] =  findViewById(R.id.left_3);
        servosMinusButton[3] =  findViewById(R.id.left_2);
        servosMinusButton[4] =  findViewById(R.id.left_1);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Mirrors the plus buttons, but decreases the joint.
                    int i = Integer.parseInt((String) v.getTag());
                    switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = i;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(i);
                            }
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }


        ibtn_left1 = findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 按住时原地旋转，松开停止旋转
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Release stops spinning but keeps the last linear.x and linear.y, so
                        // joystick translation continues.
                        sendCarCmd(xPrev, yPrev, 0.0, 0.00);
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        // Pressing spins in place at six times the converted speed. At speed 80,
                        // convertSpeed gives 0.3611, times 6 is 2.1666, which rounds to 2.17 on
                        // angular.z.
                        sendCarCmd(xPrev, yPrev, 0.0, keep2DoubleValue(convertSpeed(speedValue) * 6));
                    }
                    break;
                }
                return false;
            }
        });


        ibtn_right1 = findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 按住时原地旋转，松开停止旋转
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        sendCarCmd(xPrev, yPrev, 0.0, 0.00);
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        // Same magnitude as the left button with the opposite sign, -2.17 at speed
                        // 80.
                        sendCarCmd(xPrev, yPrev, 0.0, keep2DoubleValue(-convertSpeed(speedValue) * 6));
                    }
                    break;
                }
                return false;
            }
        });

        //速度条相关
        sp = getSharedPreferences("jetauto_pro", 0);
        // Restores the speed saved by the seek bar listener, or 80 when none is stored.
        speedValue = sp.getInt("jetauto_pro_speed",80);

        seekbar =  findViewById(R.id.seekbar);
        tv_size1 =  findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // Progress is the speed minus 10, so the default 80 sets progress 70.
        seekbar.setProgress(speedValue -10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is written at once with commit, so the saved value always matches
                // the label.
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetauto_pro_speed", speedValue).commit();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //控制模式切换
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // A checked switch means tilt mode, so controlMode becomes false.
                controlMode = !isChecked;
                if (!isChecked) {
                    // Leaving tilt mode centers the joystick graphic, marks the direction as
                    // stopped and stops the car.
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0,0,0,0);
                } else {
                    // Without a gyroscope the switch is turned back off through mHandler, after
                    // this callback returns. That unchecking calls this listener again with
                    // isChecked false, which stops the car.
                    if (!existGyroscope(JetAutoProControlActivity2.this.getBaseContext())) {
                        Toast.makeText(JetAutoProControlActivity2.this.getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        cameraLeft =  findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap moves the camera one step on release. A hold longer than six Timer ticks
                // sets the shared isLongClick, and the Timer then steps once per tick. Release
                // adds one more step.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if(cameraLeftMove){
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });
        cameraRight =  findViewById(R.id.camera_right_btn);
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
                        if(cameraRightMove){
                            servos1Plus();
                        }
                        cameraRightMove = false;
                        break;
                }
                return false;
            }
        });

        // The gesture detector receives events only from mVideoView's touch listener in
        // setVideoViewTouch.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();

        //定时任务，用于隐藏标题栏
        SetTimerTaskShowHide();
    }

    /**
     * A null default sensor means the device reports no gyroscope.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscopeSensor = sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscopeSensor == null) { //没有获取到，则设备不支持陀螺仪传感器
            return false;
        }
        return true;
    }

    /**
     * Touching the video area shows the title bar and restarts its hide countdown. Touching the
     * stream also feeds the gesture detector and slides the arm panel out if it is showing.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                // Locked because the Timer thread increments this counter concurrently.
                synchronized (JetAutoProControlActivity2.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                JetAutoProControlActivity2.this.mGestureDetector.onTouchEvent(event);
                // 机械臂关
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation inAnim = AnimationUtils
                            .loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(inAnim);
                }
                // Returning true keeps the WebView from handling the touch itself.
                return true;
            }
        });

    }

    private Button cameraLeft;
    private Button cameraRight;
    private ImageView joint2View;
    private ImageView joint3View;
    private ImageView joint4View;
    private ImageView joint4_2View;

    /**
     * Any touch-down or tap shows the title and resets its countdown. A fast horizontal fling pans
     * the camera joint by one step.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override // 触摸屏幕时刻被调用
        public boolean onDown(MotionEvent e) {
            //点击事件显示菜单栏
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoProControlActivity2.this) { cntTitle = 0; }
            return false;
        }
        @Override // 手指按住屏幕没有松开
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }
        @Override // 手指轻触屏幕松开瞬间触发，由一个ACTION_UP的MotionEvent触发
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            //点击事件显示菜单栏
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAutoProControlActivity2.this) { cntTitle = 0; }
            return false;
        }

        @Override // 手指在屏幕滑动过程没有松开，由一个ACTION_DOWN和多个ACTION_MOVE触发
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override // 手指按住屏幕不放时刻被调用
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());
        }

        @Override // 手指快速滑动手指离开屏幕时候调用
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // A fling counts only if it covers more than 70 px horizontally at more than 500 px/s.
            // Rightward calls servos1Plus and leftward calls servos1Minus.
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE &&
                    Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if (e2.getX() > e1.getX()) {
                    // 向右滑动
                    servos1Plus();
                } else {
                    // 向左滑动
                    servos1Minus();
                }

                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                }
            }
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            // Double tap centers joint 0 over 1000 ms. The stored value and its label become 0
            // whatever sendArmJoint returns.
            sendArmJoint(0, 0, 1000.00);
            sliderValues[0] = 0;
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }

    };

    /**
     * Absolute difference, for example (30, 100) gives 70.
     */
    private float absSeft(float x1, float x2) {
        return x1 > x2 ? x1 - x2 : x2 - x1;
    }

    @Override
    protected void onResume() {

        // The stream URL picks the depth camera topic or the USB camera topic from cameraDeep. The
        // same choice is made in onClick.
        url = "http://";
        url += _deviceIp;
        if (cameraDeep) {
            url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        } else {
            url += ":8080/stream?topic=/usb_cam/image_raw&type=ros_compressed";
        }
        //根据链接加载视频
        mVideoView.loadUrl(url);
        //背景色设置为透明
        mVideoView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        final String address = "ws://" + _deviceIp + ":9090";
        URI uri = URI.create(address);
        // A new client is created on every resume and replaces the field. Incoming messages are
        // only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // 连接后停车并复位所有舵机
        final JWebSocketClient wsClient = client;
        Thread sendCmd = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // Another onResume may have replaced client while this thread was connecting.
                    // The stale connection is closed so only the newest socket stays open.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // Waits 500 ms before stopping the car, then 200 ms before moving the arm to
                    // rest.
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0);
                    Thread.sleep(200);
                    // resetAllServo updates TextViews, so it has to run on the UI thread.
                    runOnUiThread(() -> resetAllServo());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        sendCmd.start();

        super.onResume();

        // Uses the orientation sensor at game rate. onSensorChanged ignores it unless tilt mode is
        // on.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        // 解除传感器注册
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // 解除传感器注册
        mSensorManager.unregisterListener(this);
        // Passes the socket to WebSocketUtils.disconnectAllSocket. onResume will build a new one.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //定时任务，用于隐藏标题栏
        timerShow.cancel();
        // Each WebView is loaded with an empty page and its cache cleared before it is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Drops any messages still queued from the Timer, so none reach destroyed views.
        mHandler.removeCallbacksAndMessages(null);
        mSensorManager.unregisterListener(this);

        super.onDestroy();
    }

    /**
     * Minimum fling in pixels and in pixels per second, checked in onFling.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * mHandler message codes. MsgCallBack acts on 1, 5, 10, 11, 12 and 13 and returns true without
     * action for any other.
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
     * Tilt thresholds in degrees used by onSensorChanged.
     */
    public static final int LEFT_ANGLE = 15;
    public static final int FORWARD_ANGLE = -15;
    public static final int RIGHT_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;


    /**
     * Runs on the main thread and carries out the work the Timer thread and listeners request.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Counts 1 to 6, and the seventh increment wraps it to 0.
                    Heartbeat += 1;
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
                    switchButton.setChecked(false);
                    break;
            }
            return true;
        }
    }

    /**
     * Rounds half-up to two decimals from the double's exact binary value. So 0.36111 becomes
     * 0.36, while 2.675, stored slightly below 2.675, becomes 2.67.
     */
    private double keep2DoubleValue(double value) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * A 30 ms buzz, skipped when no vibrator service was returned.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Synchronized so the joystick claim check and the command run as one step. The first call
     * claims touchViewId. Later calls are dropped while a different positive id holds it.
     */
    @Override
    public synchronized void onDirection(int orientation) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(orientation);
    }

    /**
     * Works only in joystick mode. Angles within 15 degrees of 0, 90, 180 or 270 snap to that
     * axis, so 350 becomes 0 and 100 becomes 90, while 45 passes unchanged. Codes -1 and -2 stop
     * translation.
     */
    private void sendOrientionCmd(int orientation) {
        if (!controlMode) return;
        int orientationValue = 0;
        if (orientation == -2 || orientation == -1) {
            Log.e("tellavan2", "停止");
            // The stop keeps zPrev, so a spin started with the rotate buttons continues.
            sendCarCmd(0,0,0,zPrev);
            return;
        } else if (orientation > 345 || orientation < 15) {
            orientationValue = 0;
        } else if (orientation > 75 && orientation < 105) {
            orientationValue = 90;
        } else if (orientation > 165 && orientation < 195) {
            orientationValue = 180;
        } else if (orientation > 255 && orientation < 285) {
            orientationValue = 270;
        } else {
            orientationValue = orientation;
        }
        Log.e("tellavan2", "修复后的direction:" + String.valueOf(orientationValue));
        Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(orientationValue)));
        Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(orientationValue)));
        sendCarCmd(getAheadValue(orientationValue), getYawValue(orientationValue), 0f, zPrev);
    }

    /**
     * The four branches reduce to speed * sin(angle), in degrees. At speed 80 (0.3611) and 45
     * degrees, 45/57.3 = 0.7853 rad, sin ≈ 0.707, and 0.2553 rounds to 0.26. Angles outside 0..360
     * give 0.
     */
    private double getAheadValue(int orientationValue) {
        double mValue = convertSpeed(speedValue);
        if (orientationValue >= 0 && orientationValue <= 90) {
            mValue = mValue * Math.sin(getRadians(orientationValue));
        } else if (orientationValue > 90 && orientationValue <= 180) {
            orientationValue = 180 - orientationValue;
            mValue = mValue * Math.sin(getRadians(orientationValue));
        } else if (orientationValue > 180 && orientationValue <= 270) {
            mValue = -mValue * Math.cos(getRadians(270 - orientationValue));
        } else if (orientationValue > 270 && orientationValue <= 360) {
            mValue = -mValue * Math.sin(getRadians(360 - orientationValue));
        } else {
            mValue = 0;
        }
        return keep2DoubleValue(mValue);
    }


    /**
     * The four branches reduce to -speed * cos(angle). At speed 80, angle 0 gives -0.36, 180 gives
     * 0.36, and 90 gives a value that rounds to -0.0.
     */
    private double getYawValue(int orientationValue) {
        double mValue = convertSpeed(speedValue);
        if (orientationValue >= 0 && orientationValue <= 90) {
            mValue = -mValue * Math.cos(getRadians(orientationValue));
        } else if (orientationValue > 90 && orientationValue <= 180) {
            mValue = mValue * Math.cos(getRadians(180 - orientationValue));
        } else if (orientationValue > 180 && orientationValue <= 270) {
            mValue = mValue * Math.sin(getRadians(270 - orientationValue));
        } else if (orientationValue > 270 && orientationValue <= 360) {
            mValue = -mValue * Math.cos(getRadians(360 - orientationValue));
        } else {
            mValue = 0;
        }
        return keep2DoubleValue(mValue);
    }

    /**
     * Parameters go to fields by position: x to linear.x, yaw to linear.y, y to linear.z and zPrev
     * to angular.z. The first, second and fourth are also stored for later calls.
     */
    public void sendCarCmd(double x, double yaw, double y, double zPrev) {
        this.xPrev = x;
        this.yPrev = yaw;
        this.zPrev = zPrev;

        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "publish");
            cmd.put("topic", "/jetauto_controller/cmd_vel");
            JSONObject msg = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();
            linear.put("x", x);
            linear.put("y", yaw);
            linear.put("z", y);
            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", zPrev);
            msg.put("linear", linear);
            msg.put("angular", angular);
            cmd.put("msg", msg);
            Log.i("tellavan3", cmd.toString());
            // The command is still built and stored when the socket is closed, but it is not sent.
            if (client != null && client.isOpen()) {
                client.send(cmd.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joint limits in degrees, converted to radians only when sent. Index 0 uses JOINT1, 1 uses
     * JOINT2, 2 uses JOINT3, 3 uses JOINT4 and 4 uses the claw limits.
     */
    private static final int SERVO_CLAW_MAX = 72;
    private static final int SERVO_CLAW_MIN = -48;

    private static final int JOINT1_MAX = 120;
    private static final int JOINT1_MIN = -120;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT4_MAX = 120;
    private static final int JOINT4_MIN = -90;
    private static final int JOINT6_MAX = 120;
    private static final int JOINT6_MIN = -120;

    /**
     * Pivot points as fractions of each diagram group's measured size, set in
     * onWindowFocusChanged. A 200 by 400 group pivots at (100, 380).
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;

    /**
     * One step toward the joint's minimum, clamped to it. For id 3 at -88, the target is max(-93,
     * -90) = -90. The stored value changes only if sendArmJoint accepts it. At the limit the joint
     * only vibrates. The label is refreshed either way.
     */
    private void servosMinus(int id) {
        int min = JOINT1_MIN;
        switch (id) {
            case 0:
                min = JOINT1_MIN;
                break;
            case 1:
                min = JOINT2_MIN;
                break;
            case 2:
                min = JOINT3_MIN;
                break;
            case 3:
                min = JOINT4_MIN;
                break;
            case 4:
                min = SERVO_CLAW_MIN;
                break;
        }
        if (sliderValues[id] > min) {
            int target = Math.max(sliderValues[id] - step, min);
            boolean ros_status = sendArmJoint(id, target, 100);
            if (ros_status) {
                sliderValues[id] = target;
            }
        } else {
            sliderValues[id] = min;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Mirror of servosMinus toward the maximum. For the claw (id 4) at 70, the target is min(75,
     * 72) = 72.
     */
    private void servosPlus(int id) {
        int max = JOINT1_MAX;
        switch (id) {
            case 0:
                max = JOINT1_MAX;
                break;
            case 1:
                max = JOINT2_MAX;
                break;
            case 2:
                max = JOINT3_MAX;
                break;
            case 3:
                max = JOINT4_MAX;
                break;
            case 4:
                max = SERVO_CLAW_MAX;
                break;
        }
        if (sliderValues[id] < max) {
            int target = Math.min(sliderValues[id] + step, max);
            boolean success = sendArmJoint(id, target, 100);
            if (success) {
                sliderValues[id] = target;
            }
        } else {
            sliderValues[id] = max;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Camera-pan steps for joint 0 send the next angle from sliderValues[0] with a 20 ms duration,
     * then store it there and in its label, even if the send returns false.
     */
    private void servos1Minus(){
        // Only steps while the stored angle is above JOINT1_MIN. Otherwise it only vibrates.
        if (sliderValues[0] > JOINT1_MIN) {
            int angle = sliderValues[0] - step;
            sendArmJoint(0, angle, 20);
            sliderValues[0] = angle;
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }

    /**
     * Mirror of servos1Minus, bounded by JOINT1_MAX.
     */
    private void servos1Plus(){
        if (sliderValues[0] < JOINT1_MAX) {
            int angle = sliderValues[0] + step;
            sendArmJoint(0, angle, 20);
            sliderValues[0] = angle;
            textViews[0].setText(String.valueOf(sliderValues[0]));
        } else {
            playVibrator();
        }
    }
    /**
     * Maps the 10-based speed to a velocity. 80 gives 80*0.4444 + 0.55 = 36.1056, which rounds to
     * 36.11, divided by 100 is 0.3611. 10 gives 4.99, which becomes 0.0499.
     */
    private double convertSpeed(int value) {
        double speed = keep2DoubleValue(value * 0.4444444444444444 + 0.55) / 100.00;
        return speed;
    }

    /**
     * Sends the rest posture over 1500 ms with reseting set, so the collision check cannot block
     * it. It stores each angle and label directly.
     */
    private void resetAllServo() {
        int[] servoValues = new int[] {0, -40, 110, 70, 0};
        reseting = true;
        for (int i = 0; i < 5; i++) {
            sendArmJoint(i, servoValues[i], 1500);
            sliderValues[i] = servoValues[i];
            textViews[i].setText(String.valueOf(servoValues[i]));
        }
        reseting = false;
    }



    /**
     * Redraws the arm diagram from the stored angles, undoing a preview that sendArmJoint
     * rejected.
     */
    private void backServo() {
        for (int i = 0; i < 5; i++) {
            setJointAngle(i, sliderValues[i]);
        }
    }

    /**
     * Rotates a diagram group by the negated angle, because View rotation is clockwise in degrees.
     * Ids 0 and 4 have no diagram group.
     */
    private void setJointAngle(int id, int angle) {
        if (id == 1) {
            joints3.setRotation(-1 * angle);
        } else if (id == 2) {
            joints2.setRotation(-1 * angle);
        } else if (id == 3) {
            joints1.setRotation(-1 * angle);
        }
    }

    /**
     * On a background thread, fetches a single snapshot for the selected camera and saves it as
     * JPEG in SearchDeviceActivity.photofile_path. Any exception, including a name without "_" or
     * a null file list, is swallowed by the outer catch.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String urlStr = "http://"+_deviceIp;
                    if(cameraDeep){
                        urlStr += ":8080/snapshot?topic=/astra_cam/rgb/image_raw";
                    }else {
                        urlStr += ":8080/snapshot?topic=/usb_cam/rgb/image_raw";
                    }
                    InputStream inputstream = new URL(urlStr).openStream();
                    Log.d("niubility","inputstream  : = "+(inputstream==null));
                    if (inputstream != null) {
                        bmp = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();
                        String time = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                        File file = new File(SearchDeviceActivity.photofile_path);
                        File[] fileArray = file.listFiles();
                        // Names look like "IMG _NN" plus two spaces and the time. The number
                        // between the first "_" and the first double space is parsed, and the next
                        // free number is the largest plus 1. With 03 and 07 present, value becomes
                        // 8.
                        int value = 1, temp = 0;
                        for (File f : fileArray) {
                            int a = f.getName().indexOf("_");
                            int b = f.getName().indexOf("  ");
                            String c = f.getName().substring(a + 1, b);
                            temp = Integer.parseInt(c);
                            if (temp >= value) {
                                value = temp + 1;
                            }
                        }
                        // Numbers below 10 get a leading zero, so 8 is written as "08".
                        if (value < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + "0" + value + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + value + "  " + time + ".jpg");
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
                }
            }
        }.start();
    }

    /**
     * Called once per Timer tick while any slider is off center. Each joint held right or left
     * moves one step toward its limit, clamped. The stored value changes only on an accepted send.
     * Centered joints are skipped.
     */
    private void controlArm() {
        for (int id = 0; id < hControlOriention.length; id++) {
            int settingMax = JOINT1_MAX;
            int settingMin = JOINT1_MIN;
            switch (id) {
                case 0:
                    settingMax = JOINT1_MAX;
                    settingMin = JOINT1_MIN;
                    break;
                case 1:
                    settingMax = JOINT2_MAX;
                    settingMin = JOINT2_MIN;
                    break;
                case 2:
                    settingMax = JOINT3_MAX;
                    settingMin = JOINT3_MIN;
                    break;
                case 3:
                    settingMax = JOINT4_MAX;
                    settingMin = JOINT4_MIN;
                    break;
                case 4:
                    settingMax = SERVO_CLAW_MAX;
                    settingMin = SERVO_CLAW_MIN;
                    break;
            }
            // 2：向右，0：向左
            if (hControlOriention[id] == 2) {
                if (sliderValues[id] < settingMax) {
                    int target = Math.min(sliderValues[id] + step, settingMax);
                    boolean success = sendArmJoint(id, target, 100);
                    if (success) {
                        sliderValues[id] = target;
                    }
                } else {
                    sliderValues[id] = settingMax;
                    playVibrator();
                }
                textViews[id].setText(String.valueOf(sliderValues[id]));
            } else if (hControlOriention[id] == 0) {
                if (sliderValues[id] > settingMin) {
                    int target = Math.max(sliderValues[id] - step, settingMin);
                    boolean success = sendArmJoint(id, target, 100);
                    if (success) {
                        sliderValues[id] = target;
                    }
                } else {
                    sliderValues[id] = settingMin;
                    playVibrator();
                }
                textViews[id].setText(String.valueOf(sliderValues[id]));
            }
        }
    }

    /**
     * Returns false only when the previewed pose overlaps the touch zone outside a reset. In that
     * case nothing is sent, the diagram is restored and the phone vibrates. Every other path
     * returns true, including a closed socket or a JSON error.
     */
    private boolean sendArmJoint(int id, int value, double mDuration) {
        String topic = "";
        try {
            // The diagram is rotated to the target first, because checkTouch measures the views as
            // they are drawn.
            setJointAngle(id, value);
            if (checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }
            // Claw commands go to /r_joint_controller. Joints 0..3 go to /joint1_controller
            // through /joint4_controller.
            if (id == 4) {
                topic = "/r_joint_controller/command_duration";
            } else {
                topic = "/joint" + (id + 1) + "_controller/command_duration";
            }
            JSONObject cmd = new JSONObject();
            cmd.put("op", "publish");
            cmd.put("topic", topic);
            JSONObject msg = new JSONObject();
            // The angle is sent in radians rounded to two places. 5 degrees is 5/57.3 = 0.0873,
            // which becomes 0.09.
            msg.put("data", keep2DoubleValue(getRadians(value)));
            // Duration 100 is sent as 0.1 when timeSFlag is set, otherwise as 100.
            if (timeSFlag) {
                msg.put("duration", mDuration / 1000);
            } else {
                msg.put("duration", mDuration);
            }
            cmd.put("msg", msg);
            Log.i("tellavan3", cmd.toString());
            if (client != null && client.isOpen()) {
                client.send(cmd.toString());
            }
        } catch (Exception e) {
        }
        return true;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Tilt driving. It sends a command only when the derived direction differs from curOriention,
     * so holding a tilt sends one command rather than one per sensor event. Angular z is always 0
     * here.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (controlMode) return;
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            float y = values[1];
            float z = values[2];
            // Dead zone: values[2] within -15..30 and values[1] within -15..15 stop the car, once.
            if (z > -15f && z < 30f && y < 15f && y > -15f) {
                if (curOriention == -2) {
                    return;
                }
                handShake.setOriention(-2);
                curOriention = -2;
                sendCarCmd(0,0,0,0);
                return;
            }
            // Degrees past the front or back threshold. values[2] = -40 gives |-40 + 15| = 25, and
            // values[2] = 40 gives 10.
            double zValue = 0;
            if (z > BACKWARD_ANGLE) {
                zValue = Math.abs(z - BACKWARD_ANGLE);
            } else if (z < FORWARD_ANGLE) {
                zValue = Math.abs(z - FORWARD_ANGLE);
            } else {
                zValue = 0;
            }

            // Degrees past a side threshold. values[1] = -25 gives |-25 + 15| = 10, and values[1]
            // = 20 gives 5.
            double yValue = 0;
            if (y < FORWARD_ANGLE) {
                yValue = Math.abs(y - RIGHT_ANGLE);
            } else if (y > LEFT_ANGLE) {
                yValue = Math.abs(y - LEFT_ANGLE);
            } else {
                yValue = 0;
            }
            // The larger overshoot picks the axis, and a tie goes to the sideways branch.
            if (zValue > yValue) {
                // 前或后
                if (zValue == Math.abs(values[2] - FORWARD_ANGLE)) {
                    if (curOriention == 0) {
                        return;
                    }
                    handShake.setOriention(0);
                    curOriention = 0;
                    sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
                    return;
                } else {
                    if (curOriention == 2) {
                        return;
                    }
                    handShake.setOriention(2);
                    curOriention = 2;
                    sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
                    return;
                }
            } else {
                // 左或右
                if (yValue == Math.abs(values[1] - LEFT_ANGLE)) {
                    if (curOriention == 3) {
                        return;
                    }
                    handShake.setOriention(3);
                    curOriention = 3;
                    sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
                } else {
                    if (curOriention == 1) {
                        return;
                    }
                    handShake.setOriention(1);
                    curOriention = 1;
                    sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
                }
            }
        }

    }

    /**
     * Tests every joint image's on-screen rectangle against the touch zone and returns true if any
     * intersects. The rectangles are emptied first so each check measures afresh. touchViewRect
     * stays empty until the window first gains focus.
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
        boolean val = false;
        if (Rect.intersects(joint2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint2Rect包含");
            val = true;
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            Log.i("tellavan5", "joint3Rect包含");
            val = true;
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4Rect包含");
            val = true;
        }
        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4_2Rect包含");
            val = true;
        }
        Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
        return val;
    }

    /**
     * Divides by 57.3, close to 180/π, so 90 becomes 1.5707.
     */
    private double getRadians(int angle) {
        double value = angle;
        value = value / 57.3;
        return value;
    }

    /**
     * Sends the rest posture before leaving.
     */
    @Override
    public void onBackPressed() {
        resetAllServo();
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_switch:
                // Toggles the camera, swaps the icon and reloads the small view. The full-screen
                // view keeps its page until it is reopened.
                cameraDeep = !cameraDeep;
                url = "http://";
                url += _deviceIp;
                if (cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                } else {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url += ":8080/stream?topic=/usb_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                resetAllServo();
                finish();
                break;
            case R.id.video_take_photo:
                // Captures the small WebView through DisplayUtils and reports the save folder or a
                // failure.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(JetAutoProControlActivity2.this.getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(JetAutoProControlActivity2.this.getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation inAnim = AnimationUtils
                            .loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(inAnim);
                } else {
                    Animation inAnim = AnimationUtils
                            .loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(inAnim);
                }
                break;
            case R.id.fullscreen:
                // Hides the small view and title, then shows the full-screen layout and slides the
                // arm panel out if it is showing.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);

                // Full screen loads the current stream and pauses the small view. Going back
                // empties the full-screen view and resumes and reloads the small one.
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();   // 暂停小窗口
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation inAnim = AnimationUtils
                            .loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(inAnim);
                }
                break;
            case R.id.fullscreen_back_button:
                // Blanks the full-screen view and restores the small layout and title.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                mVideoView.loadUrl(url);

                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

        }

    }
    /**
     * Runs once layout is done, so global rectangles and measured sizes are valid here. It
     * refreshes the touch zone and each group's pivot on every focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);
        joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);
        joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
    }


    /*
     * 定时任务，每100ms执行一次
     */
    private void SetTimerTaskShowHide() {
        // Runs every 100 ms from time 0 on the Timer thread. UI and arm work is sent to mHandler,
        // except for the title-visibility read inside the lock.
        timerShow.schedule(new TimerTask() {
            public void run() {
                synchronized (JetAutoProControlActivity2.this) {
                if(titleLayout.getVisibility()==View.VISIBLE){
                    cntTitle++;
                    // The title hides after more than 250 visible ticks, about 25 seconds without
                    // a touch.
                    if(cntTitle>250){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle = 0;
                }
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                // Every fifth tick emits MSG_HALF_SECOND.
                if (timerCnt >= 5) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                // While any slider is held left or right, one arm step is requested per tick.
                boolean hasControl = false;
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        hasControl = true;
                    }
                }
                if (hasControl) {
                    Message msgC = new Message();
                    msgC.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msgC);
                }
                // A plus or minus hold becomes a long press on its fifth counted tick (about 500
                // ms). The counter resets once released or already long.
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
                // One step per tick while the long press lasts, using the id saved on ACTION_DOWN.
                if (isPlusLongClick && plusPress) {
                    Message msgP = new Message();
                    msgP.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msgP);
                }
                if (isMinusLongClick && minusPress) {
                    Message msgM = new Message();
                    msgM.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msgM);
                }

                // Camera holds need more than five ticks, so six, before isLongClick is set.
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
                // Left wins when both camera flags are set. Each step is posted to run on the main
                // thread.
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


}
