package com.tellavan.wonder_ai.activity.ROSOrin;

import android.annotation.SuppressLint;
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

import org.json.JSONObject;

/**
 * Registers itself as the HandShakeX direction listener in onCreate and as the sensor listener in
 * onResume, and handles view clicks in onClick.
 */
public class ROSOrinControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener{

    /**
     * Both come from the Intent extras "deviceip" and "deviceid"; onResume builds the video and
     * WebSocket addresses from the IP, and substrings of the id ("ROS2", "PI") choose the camera
     * topic and the camera icon.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private Handler mHandler;
    private Vibrator mVibrator;
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private RelativeLayout fullScreenLayout;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private String url;
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Counts 100 ms timer ticks up to 5 to post MSG_HALF_SECOND; the plus and minus button presses
     * also reset it to 0, which delays the next half-second message.
     */
    private int timerCnt = 0;
    /**
     * Counts timer ticks while the title bar is visible; the timer thread increments it and touch
     * handlers reset it, so every access is synchronized on the activity.
     */
    private int cntTitle = 0;
    /**
     * Cycles through 0..6, one step per half second: it is incremented and set back to 0 once it
     * passes 6.
     */
    private int Heartbeat = 0;
    /**
     * One Timer drives all repeats at a 100 ms period; onDestroy cancels it before releasing
     * views.
     */
    Timer timerShow = new Timer();
    private boolean msgNeedSend = true;
    /**
     * Starts at -1; the only assignment, in onDirection, sets it to R.id.hand_shake, so after the
     * first joystick event its check always passes.
     */
    private int touchViewId = -1;
    /**
     * Speed setting, at least 10 (seekbar progress plus 10); convertSpeed turns it into a
     * velocity, and it is stored under "rosorin_speed".
     */
    private int speedValue = 80;
    private SeekBar seekbar;
    private TextView tv_size1;
    private SwitchButton switchButton;
    /**
     * True while the joystick drives the base; false while the switch is on and onSensorChanged
     * drives it from phone tilt.
     */
    private boolean controlMode = true;
    /**
     * Index 0 of these arrays is bound to the views numbered 5 and index 4 to those numbered 1;
     * the index is also the joint index passed to sendArmJoint.
     */
    private HorizontalController[] hControllers = new HorizontalController[5];
    private TextView[] textViews = new TextView[5];
    /**
     * Per slider: 0 while pushed left, 1 at centre, 2 while pushed right. The timer polls it and
     * calls controlArm every tick while any entry is 0 or 2.
     */
    private int[] hControlOriention = new int[5];
    /**
     * Current angle of each joint in degrees, starting at 0; the on-screen diagram and the value
     * labels are driven from it.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 0};
    private ImageButton[] servosPlusButton = new ImageButton[5];
    private ImageButton[] servosMinusButton = new ImageButton[5];
    private ImageButton cameraSwitch;
    private boolean cameraDeep = true;
    /**
     * Shared by both camera buttons; set by the timer after about 0.4 s of holding, it makes every
     * tick post MSG_CONTROL_CAMERA.
     */
    boolean isLongClick;
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Degrees added or removed per arm step; the joint limits for indexes 0, 2 and 3 are multiples
     * of it, which keeps unclamped steps from 0 landing exactly on a limit.
     */
    private int step = 5;
    /**
     * Last tilt orientation sent to handShake (-2 stopped, 0..3 the four directions), so
     * onSensorChanged only sends a command when it changes.
     */
    private int curOriention = -2;
    /**
     * Last raw joystick angle from sendOrientionCmd; -2 or -1 means no direction. The seekbar
     * listener uses it to resend motion at the new speed.
     */
    private int curDirection = -2;
    /**
     * Last values passed to sendCarCmd; zPrev holds the angular z (yaw), not linear z, so turn and
     * translate commands can each keep the other's part.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;
    private Matrix matrix = new Matrix();
    JWebSocketClient client;
    private HandShakeX handShake;
    private LinearLayout controlArmLayout;
    private RelativeLayout joints1,joints2,joints3;
    private ImageView joint2View,joint3View,joint4View,joint4_2View,touchView;
    private Button cameraLeft,cameraRight,ibtn_left1,ibtn_right1;
    /**
     * On-screen rectangle of the marker view, captured in onWindowFocusChanged; checkTouch
     * compares the joint images against it.
     */
    private Rect touchViewRect = new Rect();
    /**
     * Reused by checkTouch on every call instead of allocating new rectangles.
     */
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    /**
     * While true, sendArmJoint skips the overlap check and sends the step anyway.
     */
    private boolean reseting = false;
    /**
     * Set while a camera button is held; its release sends a single step only if the flag is still
     * set.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    /**
     * Set while a turn button is held, so a speed change can resend the turn at the new rate.
     */
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;

    private SensorManager mSensorManager;

    private SharedPreferences sp;
    /**
     * Rotation pivots of the diagram layouts as fractions of their measured size, applied in
     * onWindowFocusChanged; 0.95 puts the pivot near the bottom edge.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;
    /**
     * Filled from the display metrics in onCreate.
     */
    public static int screenWidth;
    public static int screenHight;
    private int yPos = 0;
    /**
     * onSensorChanged compares the tilt against FORWARD_ANGLE and LEFT_ANGLE to tell which side of
     * its dead band a reading lies on; BACKWARD_ANGLE and RIGHT_ANGLE match the other bounds
     * written there as literals.
     */
    public static final int FORWARD_ANGLE = -15;
	public static final int RIGHT_ANGLE = -15;
	public static final int LEFT_ANGLE = 15;
	public static final int BACKWARD_ANGLE = 30;

    /**
     * what codes for mHandler; MsgCallBack acts on MSG_HIDE_VIDEO_TITLE,
     * MSG_HORIZONTAL_SLIDER_CHANGE, MSG_HALF_SECOND, MSG_SWITCH_CLOSE, MSG_SERVO_PLUS,
     * MSG_SERVO_MINUS and MSG_CONTROL_CAMERA, and any other code reaches its default branch.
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
     * A fling counts only beyond 70 pixels of horizontal travel and 500 pixels per second of
     * horizontal speed.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;
    /**
     * Joint limits in degrees: index 0 uses JOINT1, 1 uses JOINT2, 2 uses JOINT3 and 3 uses
     * JOINT4; converted to radians only when sent.
     */
    private static final int JOINT1_MIN = -120;
    private static final int JOINT1_MAX = 120;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT4_MIN = -120;
    private static final int JOINT4_MAX = 90;
    private static final int JOINT6_MIN = -120;
    private static final int JOINT6_MAX = 120;

    /**
     * Limits for index 4; they are not multiples of step, so the stepping code clamps targets with
     * Math.min and Math.max, e.g. 70 + 5 becomes 72.
     */
    private static final int SERVO_CLAW_MIN = -48;
    private static final int SERVO_CLAW_MAX = 72;


    private GestureDetector mGestureDetector = null;
    /**
     * Receives events only from mVideoView's touch listener, which returns true regardless, so
     * these return values do not decide whether the touch is consumed.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6","onSingleTapUp: "+e.toString());
            // Any tap on the video brings back the title bar and restarts its 25 s hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (ROSOrinControlActivity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6","onShowPress: "+e.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan6","onScroll: "+e1.toString()+", "+e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6","onLongPress: "+e.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7","onFling: "+absSeft(e1.getX(),e2.getX())+"---"+velocityX);
            // Example: a drag from x=100 to x=300 at 800 px/s gives 200 > 70 and 800 > 500, so the
            // camera joint steps once; a 50-pixel flick does nothing whatever its speed.
            if(absSeft(e1.getX(),e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY){
                // A rightward fling raises joint 0 by one step and a leftward one lowers it.
                if(e2.getX()>e1.getX()){
                    servos1Plus();
                }else{
                    servos1Minus();
                }

                if(!msgNeedSend){
                    msgNeedSend = true;
                    playVibrator();
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {

            // onDown fires at the start of every gesture, so any touch on the video keeps the
            // title bar visible.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (ROSOrinControlActivity.this) { cntTitle = 0; }
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6","onSingleTapConfirmed: "+e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tellavan6","onDoubleTap: "+e.toString());
            // A double tap sends joint 0 back to 0 degrees over 1000 ms; sliderValues[0] is reset
            // even if sendArmJoint refuses the move.
            sendArmJoint(0,0,1000);
            sliderValues[0] = 0;
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6","onDoubleTapEvent: "+e.toString());
            return false;
        }
    };

    /**
     * Wires the whole screen; the gesture detector, the video touch handlers and the 100 ms timer
     * are set up last, after every view they use has been found.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosorin_control);
        Log.e("VideoActivity", "onCreate");

        // The Handler belongs to the main thread's looper, so messages posted from the Timer
        // thread run their UI and arm work on the main thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);

        Intent mIntent = getIntent();
        _deviceIp = mIntent.getStringExtra("deviceip");
        _deviceId = mIntent.getStringExtra("deviceid");

        mVibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout)findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);

        // Initial zoom in percent, fitted to the full screen height or to 3/4.2 of its width,
        // whichever is smaller. Example: screen 2340x1080 and video 640x480 give min(225, 261.2) =
        // 225.
        double resizeVideoMin = Math.min(100.0 * MainActivity.screenHigh / MainActivity.videoHeight, 100.0 * 3 * MainActivity.screenWidth / (4.2 * MainActivity.videoWidth));
        mVideoView.setInitialScale((int) resizeVideoMin);


        fullScreenLayout = (RelativeLayout)findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);   //这里找到了mFullScreenView
        // Full-screen zoom covers the screen in both directions; with the same sizes, max(225,
        // 365.625) gives 365 once truncated.
        double resizeVideoMax = Math.max(100.0 * MainActivity.screenHigh / MainActivity.videoHeight, 100.0 * MainActivity.screenWidth / MainActivity.videoWidth);
        mFullScreenVideoView.setInitialScale((int) resizeVideoMax); // 设置缩放比
        mFullScreenVideoView.setHorizontalScrollBarEnabled(false); // 移除webview上的水平滚动条

        // Vertical scroll that centres the enlarged frame: (int)(480 * 365.625 / 100) = 1755, and
        // (1755 - 1080) / 2 = 337 with integer division.
        yPos = ((int) (MainActivity.videoHeight * resizeVideoMax / 100) - MainActivity.screenHigh) / 2;
        WebSettings settings = mFullScreenVideoView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        mFullScreenVideoView.setHorizontalScrollBarEnabled(false);//水平不显示
        mFullScreenVideoView.setVerticalScrollBarEnabled(false); //垂直不显示
        mFullScreenVideoView.setWebChromeClient(new WebChromeClient() { //设置 WebChromeClient 类
            /**
             * 通知主应用程序更新当前加载的进度。
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i("tellavan123", "progress:" + newProgress);
                // The scroll is applied only while load progress is between 21 and 69, which
                // limits how often it is reapplied.
                if (newProgress > 20 && newProgress < 70) {
                          mFullScreenVideoView.scrollTo(0, yPos);   //垂直居中显示画面
                }
            }
        });

        joint2View = (ImageView)findViewById(R.id.joint_2);
        joint3View = (ImageView)findViewById(R.id.joint_3);
        joint4View = (ImageView)findViewById(R.id.joint_4);
        joint4_2View = (ImageView)findViewById(R.id.joint_4_2);
        touchView = (ImageView)findViewById(R.id.touch);
        joints3 = (RelativeLayout)findViewById(R.id.joints_3);
        joints2 = (RelativeLayout)findViewById(R.id.joints_2);
        joints1 = (RelativeLayout)findViewById(R.id.joints_1);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        handShake = (HandShakeX)findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);
        controlArmLayout = (LinearLayout)findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton)findViewById(R.id.camera_switch);
        // Devices whose id contains "ROS2" get the second camera icon and cameraDeep set to false.
        if(_deviceId.contains("ROS2")){
            cameraSwitch.setImageResource(R.drawable.camera2);
            cameraDeep = false;
        }

        // The labels are filled in reverse: textViews[0] is slider 5's label and textViews[4] is
        // slider 1's.
        textViews[0] = (TextView) findViewById(R.id.slider5_value);
        textViews[1] = (TextView) findViewById(R.id.slider4_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);
        textViews[3] = (TextView) findViewById(R.id.slider2_value);
        textViews[4] = (TextView) findViewById(R.id.slider1_value);

        for(int i = 0;i<textViews.length;i++){
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController)findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController)findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController)findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController)findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController)findViewById(R.id.horizontal_controller1);

        // Every slider starts at centre (1) so the timer does not step any joint at launch.
        for (int i = 0;i < hControlOriention.length;i++){
            hControlOriention[i] = 1;
        }

        for(int i = 0;i < hControllers.length;i++){
            // The view's tag must be a numeric string from 0 to 4; it selects the
            // hControlOriention entry this slider writes. Stepping is done by the timer, which
            // calls controlArm every 100 ms while an entry is 0 or 2.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int value) {
                    int id = Integer.parseInt((String)view.getTag());
                    Message msg = new Message();
                    switch (value){
                        case 0:
                        	Log.d("tellavan1","left");
                            hControlOriention[id] = 0;
                            break;
                        case 1:
                        	Log.d("tellavan1","mid");
                            hControlOriention[id] = 1;
                            break;
                        case 2:
                        	Log.d("tellavan1","right");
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

        for(int i = 0;i < servosPlusButton.length;i++){
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The tag gives the joint index; plusId remembers it so the timer-driven
                    // repeat steps the same joint.
                    int id = Integer.parseInt((String)v.getTag());
                    switch (event.getAction()){
                        // Pressing only arms the repeat; timerCnt is reset as well, which also
                        // restarts the half-second count.
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        // Release always adds one last step, so a short tap moves the joint
                        // exactly once and a long hold ends with one extra step.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if(plusPress){
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the button keep handling the touch itself, for example
                    // its pressed state.
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton)findViewById(R.id.left_5);
        servosMinusButton[1] = (ImageButton)findViewById(R.id.left_4);
        servosMinusButton[2] = (ImageButton)findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton)findViewById(R.id.left_2);
        servosMinusButton[4] = (ImageButton)findViewById(R.id.left_1);

        for(int i = 0;i < servosMinusButton.length;i++){
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Same scheme as the plus buttons, using minusId, minusPress and
                    // isMinusLongClick.
                    int id = Integer.parseInt((String)v.getTag());
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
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

        ibtn_left1 = (Button)findViewById(R.id.ibtn_left1);
        // Holding the left turn button keeps the current linear x and y and sets angular z to four
        // times the speed; at 80 that is 0.3611 * 4 = 1.4444, sent as 1.44.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        sendCarCmd(xPrev,yPrev,0.0,keep2DoubleValue(convertSpeed(speedValue)*4));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        // Release stops only the rotation; the linear part from xPrev and yPrev is
                        // sent again unchanged.
                        sendCarCmd(xPrev,yPrev,0.0,0.0);
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = (Button)findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        // The negated speed turns the other way. At 80 this is -0.3611 * 4 =
                        // -1.4444, sent as -1.44.
                        sendCarCmd(xPrev,yPrev,0.0,keep2DoubleValue(convertSpeed(-speedValue)*4));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release clears only the rotation, as for the left button.
                        rightTurnning = false;
                        sendCarCmd(xPrev,yPrev,0.0,0.0);
                        break;
                }
                return false;
            }
        });

        // The speed setting lives in the private "rosorin" preferences, 80 by default.
        sp = getSharedPreferences("rosorin",MODE_PRIVATE);
        speedValue = sp.getInt("rosorin_speed",80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The seekbar stores speed minus 10, so 80 shows as progress 70 and progress 0 means speed
        // 10.
        seekbar.setProgress(speedValue-10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress+10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit writes synchronously on the main thread at every progress change,
                // including dragging.
                sp.edit().putInt("rosorin_speed",speedValue).commit();
                // If the joystick is held, resends motion at the new speed from the raw angle in
                // curDirection (not the value snapped in sendOrientionCmd), keeping the rotation
                // in zPrev.
                if(curDirection!=-2&&curDirection!=-1) {
                    sendCarCmd(getAheadValue(curDirection), getYawValue(curDirection), 0.0, zPrev);
                }
                // A held turn button is also resent at the new speed, keeping the linear part.
                if(leftTurnning){
                    sendCarCmd(xPrev,yPrev,0.0,keep2DoubleValue(convertSpeed(speedValue)*4));
                }else if(rightTurnning){
                    sendCarCmd(xPrev,yPrev,0.0,keep2DoubleValue(convertSpeed(-speedValue)*4));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means tilt control, so controlMode is the inverse of the switch.
                controlMode = !isChecked;
                if(!isChecked){
                    // Leaving tilt mode clears the joystick's orientation display and stops the
                    // base.
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0.0,0.0,0.0,0.0);
                }else{
                    // Without a gyroscope the switch is turned back off through MSG_SWITCH_CLOSE,
                    // which the handler runs after this callback has returned.
                    if(!existGyroscope(getBaseContext())){
                        Toast.makeText(getBaseContext(),R.string.no_support_gravity_control,Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        cameraLeft = (Button)findViewById(R.id.camera_left_btn);
        // A tap steps joint 0 down once on release; holding for about 0.4 s lets the timer repeat
        // the step through MSG_CONTROL_CAMERA.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        // cameraLeftMove is still true here after a long hold, so release adds one
                        // more step after the repeats.
                        if(cameraLeftMove){
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });
        cameraRight = (Button)findViewById(R.id.camera_right_btn);
        // Mirror of the left button: it steps joint 0 up.
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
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

        // The detector gets its events from mVideoView's touch listener in setVideoViewTouch.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Reports only whether a default gyroscope exists; the tilt control itself listens to
     * TYPE_ORIENTATION.
     */
    public static boolean  existGyroscope(Context ctx) {
        // 获得传感器管理器
        SensorManager sm = (SensorManager) ctx.getSystemService(ctx.SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (s != null){
            return true;
        }else {
            return false;
        }
    }

    public void setVideoViewTouch() {
        // Any touch on the video area brings back the title bar and restarts its hide countdown;
        // returning true consumes the whole gesture.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // The gesture detector sees every event first, so flings and double taps work on
                // the video.
                mGestureDetector.onTouchEvent(arg1);
                // Touching the video also slides the arm panel out if it is showing.
                if(controlArmLayout.getVisibility() == View.VISIBLE){
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(),R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                // Returning true keeps the WebView from handling the touch itself, so the stream
                // cannot be scrolled or zoomed by hand.
                return true;
            }
        });
    }

    /**
     * Rounds half up to two decimals from the exact binary value of the double, e.g. 1.4444
     * becomes 1.44 and 0.125 becomes 0.13.
     */
    private double keep2DoubleValue(double origin){
        BigDecimal bd1 = new BigDecimal(origin);
        BigDecimal bd2 = bd1.setScale(2,BigDecimal.ROUND_HALF_UP);
        double result = bd2.doubleValue();
        return result;
    }

    /**
     * mVibrator is null when the vibrator service is unavailable; each call buzzes for 30 ms.
     */
    private void playVibrator(){
        if(mVibrator != null){
            mVibrator.vibrate(30);
        }
    }

    @Override
    public synchronized void onDirection(int direction) {
        if(touchViewId != R.id.hand_shake && touchViewId > 0){
            return;
        }
        touchViewId = R.id.hand_shake;
        sendOrientionCmd(direction);
    }

    /**
     * Turns a joystick angle in degrees into a base command; it does nothing in tilt mode.
     */
    private void sendOrientionCmd(int direction){
        if(!controlMode) {
            return;
        }
        // The raw angle is stored before snapping, which is what the seekbar listener later
        // reuses.
        curDirection = direction;
        // -2 and -1 mean the joystick was released: linear motion stops but the rotation in zPrev
        // is kept, so a held turn button keeps turning.
        if(direction == -2 || direction == -1){
            Log.e("tellavan2", "停止");
            sendCarCmd(0.0,0.0,0.0,zPrev);
            return;
        }else if(direction > 345 || direction < 15){
            direction = 0;
        }else if(direction > 75 && direction <105){
            direction = 90;
        }else if( direction > 165 && direction < 195){
            direction = 180;
        }else if(direction > 255 && direction < 285){
            direction = 270;
        }
        Log.e("tellavan2", "修复后的direction:"+String.valueOf(direction));
        Log.e("tellavan2", "x:"+String.valueOf(getAheadValue(direction)));
        Log.e("tellavan2", "yaw:"+String.valueOf(getYawValue(direction)));
        // getAheadValue becomes linear x and getYawValue linear y; angular z keeps zPrev.
        sendCarCmd(getAheadValue(direction),getYawValue(direction),0.0,zPrev);
    }

    /**
     * Forward component (linear x) of the joystick angle: 90 gives +speed, 270 gives -speed, 0 and
     * 180 give 0. Example at speed 80 (0.3611): 45 degrees gives 0.3611 * sin(0.785) = 0.255,
     * rounded to 0.26.
     */
    private double getAheadValue(int direction){
        double linear_x = 0.0;
        double speed = convertSpeed(speedValue);

        // Each quadrant uses sine or cosine of the angle's distance from an axis so the sign comes
        // out right without negative angles; an angle outside 0..360 leaves linear_x at 0.
        if(direction >=0 && direction <=90) {
            linear_x = speed * Math.sin(getRadians(direction));
        }else if( direction >90 && direction <=180){
            linear_x = speed * Math.sin(getRadians(180 - direction));
        }else if(direction >180 && direction <=270){
            linear_x = (-speed)*Math.cos(getRadians(270 - direction));
        }else if(direction >270 && direction <=360){
            linear_x = (-speed)*Math.sin(getRadians(360 - direction));
        }
        // Rounded half up to two decimals, the same as keep2DoubleValue.
        BigDecimal bd1 = new BigDecimal(linear_x);
        BigDecimal bd2 = bd1.setScale(2,BigDecimal.ROUND_HALF_UP);
        return bd2.doubleValue();
    }

    /**
     * Sideways component of the joystick angle, sent as linear y: 0 gives -speed, 180 gives
     * +speed, 90 and 270 give 0. Example at speed 80: 45 degrees gives -0.255, rounded to -0.26.
     */
    private double getYawValue(int direction){
        double linear_y = 0.0;
        double speed = convertSpeed(speedValue);
        if(direction >=0 && direction <=90) {
            linear_y = (-speed) * Math.cos(getRadians(direction));
        }else if( direction >90 && direction <=180){
            linear_y = speed * Math.cos(getRadians(180 - direction));
        }else if(direction >180 && direction <=270){
            linear_y = speed * Math.sin(getRadians(270 - direction));
        }else if(direction >270 && direction <=360){
            linear_y = (-speed)*Math.cos(getRadians(360 - direction));
        }
        BigDecimal bd1 = new BigDecimal(linear_y);
        BigDecimal bd2 = bd1.setScale(2,BigDecimal.ROUND_HALF_UP);
        return bd2.doubleValue();
    }

    /**
     * 57.3 is the approximate number of degrees per radian, so 90 becomes 1.5707.
     */
    private double getRadians(int deg){
        return (double)deg/57.3;
    }

    /**
     * Publishes a velocity command to /controller/cmd_vel with linear x, y, z and angular z set to
     * yaw; angular x and y are always 0.
     */
    public void sendCarCmd(double x,double y,double z,double yaw){
        // The values are recorded before sending, so they change even when the socket is closed
        // and the command is dropped.
        xPrev = x;
        yPrev = y;
        zPrev = yaw;
        try {
            // The envelope is {"op":"publish","topic":...,"msg":{"linear":{...},"angular":{...}}}.
            JSONObject JSONObject = new JSONObject();
                JSONObject.put("op", "publish");
                JSONObject.put("topic", "/controller/cmd_vel");

            JSONObject msg = new JSONObject();

            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();
            linear.put("x",x);
            linear.put("y",y);
            linear.put("z",z);

            angular.put("x",0.0);
            angular.put("y",0.0);
            angular.put("z",yaw);

            msg.put("linear",linear);
            msg.put("angular",angular);
            JSONObject.put("msg",msg);
            Log.i("tellavan3",JSONObject.toString());
            // With no open connection the command is only logged, not queued; JSON errors are
            // swallowed.
            if(client != null && client.isOpen()){
                client.send(JSONObject.toString());
            }else{
                Log.i("tellavan", "socket error");
            }
        } catch (Exception e) {
        }
    }

    private void updateVideoShow() {
    }

    /**
     * Moves joint i one step in the "minus" direction and refreshes its label; at the limit it
     * vibrates and sets the value to the limit.
     */
    private void servosMinus(int i){

        // Index 0 and any index outside 1..4 use the JOINT1 limits.
        int max = JOINT1_MAX;
        int min = JOINT1_MIN;

        switch (i){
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
                default:
                    break;
        }

        // Indexes 2 and 3 run opposite to the others: "minus" raises their angle toward max,
        // matching their mirrored diagram rotation; these targets are not clamped, which relies on
        // the limits being multiples of step.
        if(i == 3 || i == 2){
            if(sliderValues[i] < max){
                // sliderValues changes only if sendArmJoint accepts the step, so a refused step
                // leaves the stored angle and the diagram where they were.
                if(sendArmJoint(i,sliderValues[i]+step,100)){
                    sliderValues[i] += step;
                }
            }else{
                sliderValues[i] = max;
                playVibrator();
            }
        }else{
            if(sliderValues[i] > min){
                // Clamped so the claw's odd limit is reached exactly: from -45 the target is
                // max(-50, -48) = -48.
                int target = Math.max(sliderValues[i]-step,min);
                if(sendArmJoint(i,target,100)){
                    sliderValues[i] = target;
                }
            }else{
                sliderValues[i] = min;
                playVibrator();
            }
        }
        // The label is refreshed even when the step was refused or the limit was hit.
        textViews[i].setText(String.valueOf(sliderValues[i]));
    }

    /**
     * Mirror of servosMinus: lowers indexes 2 and 3, raises the others.
     */
    private void servosPlus(int i){

        int max = JOINT1_MAX;
        int min = JOINT1_MIN;

        switch (i){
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
            default:
                break;
        }

        if(i == 3 || i == 2){
            if(sliderValues[i] > min){
                if(sendArmJoint(i,sliderValues[i]-step,100)){
                    sliderValues[i] -= step;
                }
            }else{
                sliderValues[i] = min;
                playVibrator();
            }
        }else{
            if(sliderValues[i] < max){
                // Example for the claw: from 70 the target is min(75, 72) = 72, and the next press
                // vibrates.
                int target = Math.min(sliderValues[i]+step,max);
                if(sendArmJoint(i,target,100)){
                    sliderValues[i] = target;
                }
            }else{
                sliderValues[i] = max;
                playVibrator();
            }
        }
        textViews[i].setText(String.valueOf(sliderValues[i]));
    }

    /**
     * Steps joint index 0 in sliderValues[0], whatever sendArmJoint returns. Each step is sent
     * with a 20 ms duration.
     */
    private void servos1Minus(){		//向左移动
        if (sliderValues[0] > JOINT1_MIN) {
            sendArmJoint(0,sliderValues[0]-step,20);
            sliderValues[0] -= step;
            textViews[0].setText(String.valueOf(sliderValues[0]));
        }else{
            playVibrator();
        }
    }

    /**
     * Steps joint 0 up by step with a 20 ms duration, updating sliderValues[0] whatever
     * sendArmJoint returns; at JOINT1_MAX it only vibrates.
     */
    private void servos1Plus(){		//向右移动
        if (sliderValues[0] < JOINT1_MAX) {
            sendArmJoint(0,sliderValues[0]+step,20);
            sliderValues[0] += step;
            textViews[0].setText(String.valueOf(sliderValues[0]));
        }else{
            playVibrator();
        }
    }

    /**
     * Rebuilds the stream URL and a fresh WebSocket client on every resume, since onPause
     * disconnects the previous one.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;

        // Ids containing "ROS2" use a topic chosen by "PI"; other ids use the depth camera's rgb
        // topic.
        if(_deviceId.contains("ROS2")){
            if(_deviceId.contains("PI")){
                url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
            }else{
                url += ":8080/stream?topic=/depth_cam/rgb0/image_raw";
            }
        }else {
            // With MainActivity.recvFlag set, the stored video width and height are passed as
            // stream parameters.
            if (MainActivity.recvFlag) {
                url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=" + MainActivity.videoWidth + "&height=" + MainActivity.videoHeight;
            } else {
                url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
            }
        }
        mVideoView.loadUrl(url);    //加载网页
        // A transparent background lets the layout show through while the stream is loading.
        mVideoView.setBackgroundColor(0x00000000);


        URI uri = URI.create("ws://"+_deviceIp+":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread keeps its own reference so it can tell whether a later onResume has replaced
        // the client.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    // connectBlocking waits on this background thread, never on the main thread.
                    wsClient.connectBlocking();
                    // A client superseded while it was connecting is closed instead of used.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After a short wait a zero command is sent so the base starts stopped and
                    // xPrev, yPrev and zPrev are cleared.
                    Thread.sleep(500);
                    sendCarCmd(0.0,0.0,0.0,0.0);
                    Thread.sleep(200);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }.start();

        super.onResume();

        // Orientation updates at game rate feed onSensorChanged; they are unregistered in onPause,
        // onStop and onDestroy.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {

        // Sensor updates and the socket are released whenever the screen leaves the foreground.
        mSensorManager.unregisterListener(this);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it posts no more messages while the views are being torn
        // down.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);    //webView结束加载
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);    //webView结束加载
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Drops any messages the timer had already queued.
        mHandler.removeCallbacksAndMessages(null);
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread and performs the work the Timer thread requests; it returns true for
     * every message.
     */
    class MsgCallBack implements Handler.Callback{

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);

                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_HALF_SECOND:
                    // Heartbeat counts half seconds, wrapping from 6 back to 0.
                    Heartbeat++;
                    if(Heartbeat > 6){
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SWITCH_CLOSE:
                    // Unchecking the switch from here runs after the switch's own callback that
                    // requested it has finished.
                    switchButton.setChecked(false);
                    break;
                // Repeat steps while a plus or minus button is held, using the joint recorded on
                // press.
                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_CONTROL_CAMERA:
                    // Repeats one camera step per tick in the direction of whichever camera button
                    // is held; the left button wins if both are.
                    if(isLongClick){
                        if(cameraLeftMove){
                            servos1Minus();
                        }else if(cameraRightMove){
                            servos1Plus();
                        }
                    }
                default:
                        break;
            }
            return true;
        }
    }

    /**
     * Maps the speed setting to a velocity: sign-matched 0.55 plus 0.4444 per unit, rounded to two
     * decimals and divided by 100. Example: 80 gives 0.55 + 35.556 = 36.106, rounded to 36.11, so
     * 0.3611; -80 gives -0.3611; 10 gives 0.0499.
     */
    private double convertSpeed(int s){
        double ret = 0.0;
        // Offset by the sign of s so negative speeds mirror positive ones.
        double min = s < 0 ? -0.55 : 0.55;
        ret = min + s * 0.4444444444444444;
        ret = keep2DoubleValue(ret);
        return ret/100.0;
    }

    /**
     * Puts every diagram joint back to its stored angle; used after a refused step to undo the
     * trial rotation.
     */
    private void backServo(){
        for (int i = 0;i < 5;i++){
            setJointAngle(i,sliderValues[i]);
        }
    }

    /**
     * Only indexes 1, 2 and 3 have diagram layouts; index 1 rotates joints3 with the sign flipped,
     * 2 rotates joints2 and 3 rotates joints1. Indexes 0 and 4 change nothing on screen.
     */
    private void setJointAngle(int i,int deg){
        if(i == 1){
            joints3.setRotation(-deg);
        }else if(i == 2){
            joints2.setRotation(deg);
        }else if(i == 3){
            joints1.setRotation(deg);
        }
    }

    /**
     * Called every 100 ms while any slider is held; each held slider moves its joint one step, so
     * a hold moves about 50 degrees per second.
     */
    private void controlArm(){
        for(int i = 0;i < hControlOriention.length;i++){
            int max = JOINT1_MAX;
            int min = JOINT1_MIN;
            switch (i){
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
                default:
                    break;
            }
            // Left (0) does what servosMinus does and right (2) what servosPlus does, including
            // the reversed direction for indexes 2 and 3.
            if(i == 3 || i ==2){
                switch (hControlOriention[i]){
                    case 0:
                        if(sliderValues[i] < max){
                            if(sendArmJoint(i,sliderValues[i]+step,100)){
                                sliderValues[i] += step;
                            }
                        }else{
                            sliderValues[i] = max;
                            playVibrator();
                        }
                        textViews[i].setText(String.valueOf(sliderValues[i]));
                        break;
                    case 1:
                        break;
                    case 2:
                        if(sliderValues[i] > min){
                            if(sendArmJoint(i,sliderValues[i]-step,100)){
                                sliderValues[i] -= step;
                            }
                        }else{
                            sliderValues[i] = min;
                            playVibrator();
                        }
                        textViews[i].setText(String.valueOf(sliderValues[i]));
                        break;
                    default:
                        break;
                }
            }else{
                switch (hControlOriention[i]){
                    case 0:
                        if(sliderValues[i] > min){
                            int target = Math.max(sliderValues[i]-step,min);
                            if(sendArmJoint(i,target,100)){
                                sliderValues[i] = target;
                            }
                        }else{
                            sliderValues[i] = min;
                            playVibrator();
                        }
                        textViews[i].setText(String.valueOf(sliderValues[i]));
                        break;
                    case 1:
                        break;
                    case 2:
                        if(sliderValues[i] < max){
                            int target = Math.min(sliderValues[i]+step,max);
                            if(sendArmJoint(i,target,100)){
                                sliderValues[i] = target;
                            }
                        }else{
                            sliderValues[i] = max;
                            playVibrator();
                        }
                        textViews[i].setText(String.valueOf(sliderValues[i]));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tries one arm step: rotates the diagram to angle, rejects it if the diagram now overlaps the
     * marker, otherwise publishes the angle in radians with a duration in milliseconds. Returns
     * false only for the overlap case.
     */
    private boolean sendArmJoint(int joint,int angle,int duration) {
        try {
            // The diagram is rotated before the check, so the overlap is tested at the new angle.
            setJointAngle(joint,angle);
            // On overlap every joint is redrawn from sliderValues, which the caller has not yet
            // changed, so the diagram returns to its previous pose.
            if(checkTouch()&&!reseting){
                backServo();
                playVibrator();
                return false;
            }
            // Joint 0 publishes to /joint1_controller/command_duration, joint 3 to /joint4_...;
            // joint 4 uses /r_joint_controller/command_duration.
            String topic = "/joint"+(joint+1)+"_controller/command_duration";
            if(joint == 4){
                topic = "/r_joint_controller/command_duration";
            }
            JSONObject JSONObject = new JSONObject();
            JSONObject.put("op", "publish");
            JSONObject.put("topic", topic);

            JSONObject msg = new JSONObject();
            // Sent in radians rounded to two decimals: 45 degrees becomes 45 / 57.3 = 0.785, sent
            // as 0.79.
            msg.put("data",keep2DoubleValue(getRadians(angle)));
            msg.put("duration",duration);
            JSONObject.put("msg",msg);
            Log.i("tellavan3",JSONObject.toString());
            // With no client or a closed socket the step is dropped silently.
            if(client != null){
                if(client.isOpen()) {
                    client.send(JSONObject.toString());
                }
            }
        } catch (Exception e) {
        }
        // Reaching here means the step was accepted, even if sending failed, so callers update
        // sliderValues.
        return true;
    }

    /**
     * Tilt driving, active only when controlMode is false; values[1] is pitch and values[2] roll
     * for TYPE_ORIENTATION.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(controlMode) {
            return;
        }
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // Dead band: roll in (-15, 30) and pitch in (-15, 15) means level, which stops the
            // base once and then sends nothing while level.
            if(values[2] > -15f && values[2] <30f && values[1] < 15f && values[1] > -15f ){
                if(curOriention != -2){
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0.0,0.0,0.0,0.0);
                }
                return;
            }
            // Each offset is how far the reading lies beyond its band; 0 when inside it.
            double maxOffset =0.0;
            double maxCornerOffset = 0.0;
            if(values[2] > 30f){
                maxOffset = Math.abs(values[2]-30f);
            }else if(values[2] < -15f){
                maxOffset = Math.abs(values[2]-(-15f));
            }

            if(values[1] < -15f){
                maxCornerOffset = Math.abs(values[1]-(-15f));
            }else if(values[1] > 15f){
                maxCornerOffset = Math.abs(values[1]-15f);
            }

            // Roll beyond its band and larger than the pitch offset drives along linear x.
            // Example: roll -40, pitch 10 gives 25 > 0, and 25 equals |-40 - (-15)|, so
            // orientation 0 sends direction 90 (forward).
            if(maxOffset > maxCornerOffset) {
                // The equality holds only when roll is below -15; roll above 30 falls to the else
                // branch and drives backward (direction 270).
                if(maxOffset==Math.abs(values[2] - FORWARD_ANGLE)){
                    if(curOriention != 0){
                        handShake.setOriention(0);
                        curOriention = 0;
                        // Tilt commands always send angular z 0.0, so tilting never turns the
                        // base.
                        sendCarCmd(getAheadValue(90), getYawValue(90),0.0,0.0);
                    }
                } else {
                    if(curOriention != 2){
                        handShake.setOriention(2);
                        curOriention = 2;
                        sendCarCmd(getAheadValue(270), getYawValue(270),0.0,0.0);
                    }
                }
            } else {
                // The equality holds only when pitch is above 15 (direction 180, +linear y); pitch
                // below -15 gives direction 0 (-linear y). Ties between the offsets land in this
                // pitch branch.
                if(maxCornerOffset == Math.abs(values[1] - LEFT_ANGLE)){
                    if(curOriention != 3){
                        handShake.setOriention(3);
                        curOriention = 3;
                        sendCarCmd(getAheadValue(180), getYawValue(180),0.0,0.0);
                    }
                } else {
                    if(curOriention != 1){
                        handShake.setOriention(1);
                        curOriention = 1;
                        sendCarCmd(getAheadValue(0), getYawValue(0),0.0,0.0);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Returns true if any of the four joint images overlaps the marker rectangle, measured after
     * the diagram has been rotated.
     */
    public boolean checkTouch(){
        boolean ret = false;
        // The rectangles are cleared first so each call measures fresh.
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();
        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        // Rect.intersects needs real overlap: rectangles that only share an edge do not count.
        if(Rect.intersects(joint2Rect, touchViewRect)){
            ret = true;
            Log.i("tellavan5", "joint2Rect包含");
        }
        if(Rect.intersects(joint3Rect, touchViewRect)){
            ret = true;
            Log.i("tellavan5", "joint3Rect包含");
        }
        if(Rect.intersects(joint4Rect, touchViewRect)){
            ret = true;
            Log.i("tellavan5", "joint4Rect包含");
        }

        if(Rect.intersects(joint4_2Rect, touchViewRect)){
            ret = true;
            Log.i("tellavan5", "joint4_2Rect包含");
        }
        Log.i("tellavan5","touch rect:"+touchViewRect.toString());
        Log.i("tellavan5","joint2Rect rect:"+joint2Rect.toString());
        Log.i("tellavan5","joint3Rect rect:"+joint3Rect.toString());
        Log.i("tellavan5","joint4Rect rect:"+joint4Rect.toString());
        return ret;
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean; the toast then shows
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.fullscreen:  //点击全屏按钮，改变界面,加载全屏网页
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                // The small view is blanked before the full-screen view loads, so only one view
                // pulls the stream.
                mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);    //webView结束加载
                mFullScreenVideoView.loadUrl(url);
                break;

            case R.id.fullscreen_back_button://点击返回退出网页
                // The reverse swap: the full-screen view is blanked before the small view reloads
                // the stream.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);    //webView结束加载
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            // Toggles the arm panel, sliding it in from the left or out to the right.
            case R.id.show_arm:
                if(controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation animation1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation1);
                }else{
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.left_button:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on each focus change and refreshes the marker rectangle and the diagram pivots;
        // before the first call the rectangle is empty.
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        // joints3 and joints2 pivot at mid-width and 95% height, joints1 at 92.5% height.
        joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);

        joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);

        joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
    }

    /**
     * Schedules the task that runs every 100 ms from now on the Timer's own thread; all of its UI
     * work is posted to mHandler.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same lock as the touch handlers that reset cntTitle.
                synchronized (ROSOrinControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 251 ticks of 100 ms, about 25 s, with the title visible and no touch hide
                    // it.
                    if (cntTitle > 250) {  //25S
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    // A hidden title keeps the countdown at 0 so it starts fresh when shown again.
                    cntTitle = 0;
                }
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                // Every fifth tick, about every 500 ms, posts MSG_HALF_SECOND.
                timerCnt++;
                if (timerCnt >= 5) {    // 500MS
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }

                boolean sendMsg = false;
                // Any slider held left or right makes this tick step the arm through controlArm.
                for (int i = 0;i < hControlOriention.length; i++){
                    if(hControlOriention[i] == 0 || hControlOriention[i] == 2){
                        sendMsg = true;
                    }
                }
                if(sendMsg) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }

                // A plus button counts as long-pressed after five ticks held (about 0.5 s); the
                // counter restarts whenever the button is up.
                if(plusPress){
                    if(!isPlusLongClick){
                        plusLongClickCnt++;
                        if(plusLongClickCnt > 4){
                            isPlusLongClick = true;
                            plusLongClickCnt = 0;
                        }
                    }else{
                        plusLongClickCnt = 0;
                    }
                }else{
                    plusLongClickCnt = 0;
                }

                if(minusPress){
                    if(!isMinusLongClick){
                        minusLongClickCnt++;
                        if(minusLongClickCnt > 4){
                            isMinusLongClick = true;
                            minusLongClickCnt = 0;
                        }
                    }else{
                        minusLongClickCnt = 0;
                    }
                }else{
                    minusLongClickCnt = 0;
                }
                // From then on, every tick posts one more step until release.
                if(isPlusLongClick && plusPress){
                    Message msg4 = new Message();
                    msg4.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg4);
                }
                if(isMinusLongClick && minusPress){
                    Message msg5 = new Message();
                    msg5.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg5);
                }

                // Camera buttons need four ticks (about 0.4 s); both share isLongClick, which only
                // their ACTION_DOWN and release handlers clear.
                if(cameraLeftMove){
                    if(!isLongClick){
                        leftLongClickCnt++;
                        if(leftLongClickCnt > 3){
                            isLongClick = true;
                            leftLongClickCnt = 0;
                        }
                    }else{
                        leftLongClickCnt = 0;
                    }
                }else{
                    leftLongClickCnt = 0;
                }

                if(cameraRightMove){
                    if(!isLongClick){
                        rightLongClickCnt++;
                        if(rightLongClickCnt > 3){
                            isLongClick = true;
                            rightLongClickCnt = 0;
                        }
                    }else{
                        rightLongClickCnt = 0;
                    }
                }else{
                    rightLongClickCnt = 0;
                }

                // Posted every tick while isLongClick is set; MsgCallBack steps only if a camera
                // button is still held.
                if(isLongClick){
                    Message msg6 = new Message();
                    msg6.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg6);
                }
            }
        }, 0, 100);
    }

    /**
     * Absolute difference of two floats, used for the fling distance.
     */
    private float absSeft(float x,float y){
        if(x > y){
            return x - y;
        }else{
            return y - x;
        }
    }
}
