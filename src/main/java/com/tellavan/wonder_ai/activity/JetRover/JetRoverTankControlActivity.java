/*
 * Drives a mobile robot base and its six arm joints from a phone screen while showing the robot's
 * camera stream in a WebView. Drive input comes from an on-screen joystick, two hold-to-turn
 * buttons or phone tilt. sendCarCmd turns that input into a velocity message; arm input from
 * sliders, plus/minus buttons, flings and double taps goes through sendArmJoint as a per-joint
 * angle message. Both kinds of message go over a WebSocket that onResume reopens and onPause
 * closes. A 100 ms timer thread tracks held buttons, slider deflection and title-bar idle time,
 * and posts messages that MsgCallBack handles on the main thread. sliderValues holds the last
 * accepted angle of each joint, and the joint drawings are rotated to match before each send so
 * that checkTouch can refuse moves whose drawings overlap a marked area.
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

/**
 * Acts as the joystick listener, the click handler and the orientation-sensor listener. Views are
 * changed only on the main thread, either directly in listeners or through mHandler. The timer
 * thread reads the press flags, updates its own counters and posts messages.
 */
public class JetRoverTankControlActivity extends Activity implements HandShake.DirectionListener,
        View.OnClickListener, SensorEventListener {
    /**
     * mVideoView shows the stream inside the layout. mFullScreenVideoView shows it in full screen,
     * and onClick swaps which of the two has url loaded.
     */
    private WebView mVideoView, mFullScreenVideoView;
    private String url;
    private FileOutputStream photofile;
    private RelativeLayout titleLayout;
    private Bitmap bmp;
    private RelativeLayout fullScreenLayout;   //整个全屏幕的layout
    private LinearLayout videoLayout;//摄像的layout
    private HandShake handShake;

    /**
     * Set in onCreate from the display metrics; static, so the last activity created sets them.
     * The WebView scale code reads MainActivity's values instead.
     */
    public static int screenWidth;
    public static int screenHight;

    /**
     * Both come from the launching intent. The IP builds the stream, snapshot and WebSocket
     * addresses.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    private ImageView joint2View, joint3View, joint4View, joint4_2View, touchView;
    private RelativeLayout joints3, joints2, joints1;
    private LinearLayout controlArmLayout;
    private ImageButton cameraSwitch;
    private SharedPreferences sp;
    /**
     * Replaced by a new client on every onResume. Every send checks that it is non-null and open,
     * so commands made while disconnected are dropped.
     */
    JWebSocketClient client;
    /**
     * Index i of hControllers, servosPlusButton, servosMinusButton, textViews, sliderValues and
     * hControlOriention all refer to the same joint. Each view's tag must be that index as a
     * string, because the listeners parse it.
     */
    private HorizontalController hControllers[] = new HorizontalController[6];
    private ImageButton servosPlusButton[] = new ImageButton[6];
    private ImageButton servosMinusButton[] = new ImageButton[6];


    private Button cameraLeft, cameraRight;

    /**
     * Runs the 100 ms tick from SetTimerTaskShowHide on its own thread until onDestroy cancels it.
     */
    Timer timerShow = new Timer();
    /**
     * Ticks counted while the title bar is visible. Touch callbacks and the timer thread both
     * write it, so every access locks the activity.
     */
    private int cntTitle = 0;
    private TextView[] textViews = new TextView[6];
    /**
     * Written by the slider listener and read on each timer tick to decide whether controlArm must
     * step the joints.
     */
    private int[] hControlOriention = new int[6];
    private int Heartbeat = 0;
    private boolean msgNeedSend = true;
    /**
     * -1 means no control owns drive input yet. onDirection claims it for the joystick.
     */
    private int touchViewId = -1;
    /**
     * Drive speed setting, from 10 up, equal to seek bar progress plus 10. It is stored in
     * preferences and fed to convertSpeed.
     */
    private int speedValue = 80;
    private SeekBar seekbar;
    private TextView tv_size1;
    private Handler mHandler;

    /**
     * Message codes posted by the timer and the listeners and dispatched by MsgCallBack on the
     * main thread.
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
    /**
     * Joint limits in degrees. servosPlus, servosMinus and controlArm repeat these numbers as
     * literals: indexes 0 to 3 use the JOINT1 to JOINT4 ranges, index 4 the claw range and index 5
     * the JOINT5 range. Changing a limit here needs the same change in those switches.
     */
    private final static int SERVO_CLAW_MAX = 120;
    private final static int SERVO_CLAW_MIN = 0;
    private final static int JOINT1_MAX = 120;
    private final static int JOINT1_MIN = -120;
    private final static int JOINT2_MAX = 90;
    private final static int JOINT2_MIN = -90;
    private final static int JOINT3_MAX = 120;
    private final static int JOINT3_MIN = -120;
    private final static int JOINT4_MAX = 110;
    private final static int JOINT4_MIN = -115;
    private final static int JOINT5_MAX = 90;
    private final static int JOINT5_MIN = -90;
    private final static int JOINT6_MAX = 120;
    private final static int JOINT6_MIN = -120;

    private final static float JOINT_4_CENTER_HEIGHT = 0.925F;//旋转关节4中心（y）
    private final static float JOINT_4_CENTER_WIDTH = 0.5F;//旋转关节4中心(x)
    private final static float JOINT_3_CENTER_HEIGHT = 0.95F;//旋转关节3中心（y）
    private final static float JOINT_3_CENTER_WIDTH = 0.5F;//旋转关节3中心（x）
    private final static float JOINT_2_CENTER_HEIGHT = 0.95F;//旋转关节2中心（y）
    private final static float JOINT_2_CENTER_WIDTH = 0.5F;//旋转关节2中心（x）

    /**
     * Last accepted angle in degrees for each index. armJointMessage maps indexes 0 to 3 to joints
     * 1 to 4, 4 to the claw topic and 5 to joint 5. Index 4 starts at 48, the same value
     * resetAllServo sends.
     */
    private int[] sliderValues = {0, 0, 0, 0, 48, 0};
    /**
     * true selects the colour image topic and false the depth image topic, both in onResume and in
     * the camera switch.
     */
    private boolean cameraDeep = true;
    /**
     * isLongClick is shared by both camera buttons. The timer sets it after a button has been held
     * for four ticks; the plus and minus flags do the same for the servo buttons.
     */
    boolean isLongClick = false, isPlusLongClick = false, isMinusLongClick = false;
    boolean plusPress = false, minusPress = false;
    private int plusId = 0, minusId = 0;
    private int plusLongClickCnt = 0, minusLongClickCnt = 0;
    /**
     * Degrees moved per tap, per repeat tick of a held button and per tick of a deflected slider.
     */
    private int step = 5;
    /**
     * true means the joystick drives. The switch sets it to false when checked, and then phone
     * tilt drives instead.
     */
    private boolean controlMode = true;
    /**
     * Last tilt direction sent, so the sensor callback sends a command only when the direction
     * changes rather than on every event.
     */
    private int curOriention = -2;
    private SwitchButton switchButton;
    /**
     * Last joystick code. The seek bar resends it so that a speed change takes effect while the
     * stick is held.
     */
    private int curDirection = -2;
    private GestureDetector mGestureDetector = null;
    /**
     * Last linear x and y sent, and the angular z last sent with odometerTag. Turn buttons reuse
     * xPrev and yPrev, and joystick forward or back reuses zPrev, so turning and driving combine.
     */
    private double xPrev = 0, yPrev = 0, zPrev = 0;
    private Matrix matrix = new Matrix();
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    /**
     * While reseting is true, sendArmJoint skips the collision check so that every reset angle is
     * sent.
     */
    private boolean reseting = false, cameraLeftMove = false, cameraRightMove = false;
    private Button ibtn_left1, ibtn_right1;
    private int leftLongClickCnt = 0, rightLongClickCnt = 0;
    private boolean leftTurnning = false, rightTurnning = false;
    /**
     * Tilt thresholds in degrees for onSensorChanged. RIGHT_ANGLE and FORWARD_ANGLE share the
     * value -15, which the direction choice there depends on.
     */
    public final static int RIGHT_ANGLE = -15;
    public final static int LEFT_ANGLE = 15;
    public final static int FORWARD_ANGLE = -15;
    public final static int BACKWARD_ANGLE = 30;

    /*
     * 检测陀螺仪是否存在
     */
    public static boolean existGyroscope(Context context) {
        // Returns true when the system has a default gyroscope sensor. The tilt switch calls it
        // before allowing tilt control, although tilt readings come from the orientation sensor.
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyro != null) {
            return true;
        }
        return false;
    }

    public void setVideoViewTouch() {
        /**
         * 设置手势的监听
         */
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);

                synchronized (JetRoverTankControlActivity.this) { cntTitle = 0; } //如果点击，重新计时

                return true;
            }
        });
        // Touches on the small video are fed to mGestureDetector: flings step joint 0, a double
        // tap centres it, and taps show the title. Each touch also slides the arm panel out if it
        // is showing.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //这里就可以获取到了事件了，后面就是分析了
                mGestureDetector.onTouchEvent(event);
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation dialog_up_out = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(dialog_up_out);
                }
                return true;
            }
        });
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before rounding, so 2.675, stored just
     * below 2.675, becomes 2.67 rather than 2.68. Example: 0.3611 * 6 = 2.1666 gives 2.17.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        // 保留2位小数，默认四舍五入
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * A 30 ms buzz marks a joint limit or a refused move. It does nothing when no vibrator service
     * was returned.
     */
    private void playVibrator() {
        if (mVibrator != null) mVibrator.vibrate(30);
    }

    @Override
    public synchronized void onDirection(int directionCode) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(directionCode);
    }

    /**
     * Direction codes: -2 or -1 stop, 0 forward, 1 spin right, 2 back, 3 spin left. Nothing is
     * sent in tilt mode. The code is recorded first so a later speed change can resend it.
     */
    private void sendOrientionCmd(int directionCode) {
        if (!controlMode) {
            return;
        }
        curDirection = directionCode;
        int angle = 0;
        if (directionCode == -2 || directionCode == -1) {
            Log.e("tellavan2", "停止");
            // Stop clears linear motion but keeps zPrev, so a turn button that is still held keeps
            // the robot spinning.
            sendCarCmd(0, 0, 0, zPrev, false);
        } else {
            switch (directionCode) {
                case 0:
                    angle = 90;
                    // At speed 80 this sends x 0.36 and y 0.0, with angular z left at zPrev.
                    // odometerTag false leaves zPrev unchanged.
                    sendCarCmd(getAheadValue(90), getYawValue(90), 0, zPrev, false); //向前
                    break;
                case 1:
                    // The spin rate is 6 times the converted speed. At speed 80 a right spin is
                    // -0.3611 * 6, sent as -2.17, and a left spin is 0.3611 * 6, sent as 2.17.
                    sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6.0), false);//原地右旋转
                    break;
                case 2:
                    angle = 270;
                    // Angle 270 gives x -0.36 and y 0 at speed 80, so the robot reverses at the
                    // same speed as it goes forward.
                    sendCarCmd(getAheadValue(270), getYawValue(270), 0, zPrev, false); //向后
                    break;
                case 3:
                    angle = 180;
                    sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue) * 6.0), false);//原地左旋转
                    break;
            }
            // The angle stays 0 for both spin cases, so the logged x and yaw for spins are not the
            // values sent.
            Log.e("tellavan2", "angle:" + String.valueOf(angle));
            Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(angle)));
            Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(angle)));

        }
    }

    /**
     * Works out to converted speed times sin(angle), with a separate formula for each quadrant.
     * Example at speed 80: 90 gives 0.3611 * sin(1.5707) = 0.36, and 225 gives -0.3611 * cos(45°)
     * = -0.26. Angles outside 0 to 360 return 0.
     */
    private double getAheadValue(int angle) {
        double x = 0;
        double sign = 1;


        sign = convertSpeed(speedValue);

        if (angle >= 0 && angle <= 90) {
            x = sign * Math.sin(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            x = sign * Math.sin(getRadians(180 - angle));
        } else if (angle > 180 && angle <= 270) {
            x = -1 * sign * Math.cos(getRadians(270 - angle));
        } else if (angle > 270 && angle <= 360) {
            x = -1 * sign * Math.sin(getRadians(360 - angle));
        }

        return keep2DoubleValue(x);
    }

    /**
     * Works out to minus converted speed times cos(angle), sent as linear y. At 90 and 270 the
     * cosine term is near zero, so forward and back send y 0.0.
     */
    private double getYawValue(int angle) {
        double y = 0;
        double sign = 1;
        sign = convertSpeed(speedValue);
        if (angle >= 0 && angle <= 90) {
            y = -1 * sign * Math.cos(getRadians(angle));
        } else if (angle > 90 && angle <= 180) {
            y = sign * Math.cos(getRadians(180 - angle));
        } else if (angle > 180 && angle <= 270) {
            y = sign * Math.sin(getRadians(270 - angle));
        } else if (angle > 270 && angle <= 360) {
            y = -1 * sign * Math.cos(getRadians(360 - angle));
        }
        return keep2DoubleValue(y);

    }

    /**
     * Protected so a subclass can publish velocity commands to another topic.
     */
    protected String cmdVelTopic() {
        return "/tellavan_controller/cmd_vel";
    }

    /**
     * Builds a publish operation holding linear x, y and z (z from xAngle) and angular z from
     * yAngle. xPrev and yPrev are updated even when the socket is closed and the send is skipped.
     * JSON or send exceptions are dropped.
     */
    public void sendCarCmd(double x, double y, double xAngle, double yAngle, boolean odometerTag) {
        xPrev = x;
        yPrev = y;
        // Only callers passing true update zPrev: the turn buttons, the seek bar and the tilt
        // handler.
        if (odometerTag) {
            zPrev = yAngle;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", cmdVelTopic());
            JSONObject msg = new JSONObject();
            JSONObject msgLinear = new JSONObject();
            JSONObject msgAngular = new JSONObject();
            msgLinear.put("x", x);
            msgLinear.put("y", y);
            msgLinear.put("z", xAngle);
            msgAngular.put("x", 0.0);
            msgAngular.put("y", 0.0);
            msgAngular.put("z", yAngle);
            msg.put("linear", msgLinear);
            msg.put("angular", msgAngular);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Indexes 0 to 4 move down by step, clamped to the joint minimum; index 5 moves up instead.
     * Example: index 3 at -112 sends max(-117, -115) = -115, and the next press finds it at the
     * minimum and only vibrates.
     */
    private void servosMinus(int id) {
        int min = -90, max = 90;
        switch (id) {
            case 0:
                min = -120;
                max = 120;
                break;
            case 1:
                min = -90;
                max = 90;
                break;
            case 2:
                min = -120;
                max = 120;
                break;
            case 3:
                min = -115;
                max = 110;
                break;
            case 4:
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
            case 5:
                min = -90;
                max = 90;
                break;
        }
        if (id < 5) {
            if (sliderValues[id] > min) {
                int target = Math.max(sliderValues[id] - step, min);
                // The new value is stored only when sendArmJoint accepts it, so after a refused
                // move the slider label and drawing stay at the old angle.
                if (sendArmJoint(id, target, 0.1)) {
                    sliderValues[id] = target;
                }
            } else {
                sliderValues[id] = min;
                playVibrator();
            }
        } else {
            if (sliderValues[id] < max) {
                if (sendArmJoint(id, sliderValues[id] + step, 0.1)) {
                    sliderValues[id] += step;
                }
            } else {
                sliderValues[id] = max;
                playVibrator();
            }
        }
        // The label is refreshed on every call, including at a limit.
        textViews[id].setText(String.valueOf(sliderValues[id]));

    }

    /**
     * Mirror of servosMinus: indexes 0 to 4 move up by step, clamped to the maximum, and index 5
     * moves down. Example: index 0 at 118 sends min(123, 120) = 120.
     */
    private void servosPlus(int id) {
        int min = -90, max = 90;
        switch (id) {
            case 0:
                min = -120;
                max = 120;
                break;
            case 1:
                min = -90;
                max = 90;
                break;
            case 2:
                min = -120;
                max = 120;
                break;
            case 3:
                min = -115;
                max = 110;
                break;
            case 4:
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
            case 5:
                min = -90;
                max = 90;
                break;
        }
        if (id < 5) {
            if (sliderValues[id] < max) {
                int target = Math.min(sliderValues[id] + step, max);
                if (sendArmJoint(id, target, 0.1)) {
                    sliderValues[id] = target;
                }
            } else {
                sliderValues[id] = max;
                playVibrator();
            }
        } else {
            if (sliderValues[id] > min) {
                if (sendArmJoint(id, sliderValues[id] - step, 0.1)) {
                    sliderValues[id] -= step;
                }
            } else {
                sliderValues[id] = min;
                playVibrator();
            }
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }


    /**
     * Steps joint 0 down for the left camera button and left flings, with duration 0.05. Unlike
     * servosMinus it updates sliderValues without checking the result of sendArmJoint.
     */
    private void servos1Minus() {
        if (sliderValues[0] > JOINT1_MIN) {
            sendArmJoint(0, sliderValues[0] - step, 0.05);
            sliderValues[0] -= step;
        } else {
            sliderValues[0] = JOINT1_MIN;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    /**
     * Steps joint 0 up for the right camera button and right flings, with the same bookkeeping as
     * servos1Minus.
     */
    private void servos1Plus() {
        if (sliderValues[0] < JOINT1_MAX) {
            sendArmJoint(0, sliderValues[0] + step, 0.05);
            sliderValues[0] += step;
        } else {
            sliderValues[0] = JOINT1_MAX;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    /**
     * mHandler is created before the timer starts, because every tick posts to it. The timer is
     * started last, once every view it touches has been found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetrover_tank_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHight = displayMetrics.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Percent scale for the small view, using the smaller of two fits. Example with a 1080 px
        // high main screen: wVideo is 225, and a 2340 px wide screen gives wSize1 = 7020 * 100 /
        // 2688 ≈ 261, so the scale is 225.
        double wVideo = MainActivity.screenHigh * 100.0 / 480.0;
        double wSize1 = (MainActivity.screenWidth * 3 * 100) / (2688.0);
        double fScale1 = Math.min(wVideo, wSize1);
        mVideoView.setInitialScale((int) fScale1);

        joint2View = (ImageView) findViewById(R.id.joint_2);
        joint3View = (ImageView) findViewById(R.id.joint_3);
        joint4View = (ImageView) findViewById(R.id.joint_4);
        joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
        touchView = (ImageView) findViewById(R.id.touch);
        joints3 = (RelativeLayout) findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) findViewById(R.id.joints_1);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        RemoteControlView remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);

        // Full screen takes the larger fit of a 640 by 480 frame so the frame covers the screen.
        // At 2340 by 1080 this gives max(225, 365.6), so the scale is 365.
        double wVideo2 = MainActivity.screenHigh * 100.0 / 480.0;
        double wSize2 = (MainActivity.screenWidth * 100) / 640.0;
        double fScale = Math.max(wVideo2, wSize2);
        mFullScreenVideoView.setInitialScale((int) fScale);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Consuming only ACTION_MOVE keeps drags from reaching the WebView, while other
                // events still reach it.
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        handShake = (HandShake) findViewById(R.id.hand_shakex);  //摇杆
        // The joystick reports direction codes to onDirection.
        handShake.setDirectionListener(this);
        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);
        // Labels are bound in reverse layout order for indexes 0 to 4, so index 0 uses the view
        // named slider5; the slider and button arrays follow the same order.
        textViews[0] = (TextView) findViewById(R.id.slider5_value);
        textViews[1] = (TextView) findViewById(R.id.slider4_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);
        textViews[3] = (TextView) findViewById(R.id.slider2_value);
        textViews[4] = (TextView) findViewById(R.id.slider1_value);
        textViews[5] = (TextView) findViewById(R.id.slider6_value);
        for (int i = 0; i < textViews.length; ++i) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller1); //机械手
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller6);

        // 0: 左, 1: 中, 2: 右
        for (int i = 0; i < hControlOriention.length; ++i) {
            hControlOriention[i] = 1;
        }

        for (int i = 0; i < hControllers.length; ++i) {
            // The listener only records the direction; the timer tick then calls controlArm every
            // 100 ms while a slider is deflected.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int direction) {
                    int id = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();
                    switch (direction) {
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

        for (int i = 0; i < servosPlusButton.length; ++i) {
            // Press marks the button held, records its index and zeroes timerCnt, which also
            // delays the next half-second message. Release applies one step. While the button is
            // held, the timer turns it into a long press and repeats steps. Returning false leaves
            // the button's own touch handling in place.
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int id;
                    id = Integer.parseInt((String) view.getTag());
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
                            if (plusPress) {
                                // A step is applied on release even after a long press has already
                                // repeated, so a hold ends with one extra step.
                                servosPlus(id);
                            }
                            plusPress = false;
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
        for (int i = 0; i < servosMinusButton.length; ++i) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int id = 0;
                    id = Integer.parseInt((String) view.getTag());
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
                    }
                    return false;
                }
            });
        }


        // A missing deviceid extra leaves _deviceId null, and onResume calls contains on it.
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // Press spins left at 6 times the converted speed while keeping the current linear motion,
        // and stores the spin in zPrev. Release sends z 0. At speed 80 the spin sent is 2.17.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 6d), true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        leftTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0, true);
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        // Same as the left button with the speed negated, so speed 80 sends -2.17.
                        sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6d), true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0, true);
                        break;
                }
                return false;
            }
        });

        // The speed is kept in the "jetrover" preferences, default 80. The seek bar starts at
        // speed minus 10, so 80 shows progress 70.
        sp = getSharedPreferences("jetrover", Context.MODE_PRIVATE); //使用SharePrefenceds 存储速度值
        speedValue = sp.getInt("jetrover_speed", 80);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 40 gives speed 50, and convertSpeed(50) = (0.55 + 22.2222 → 22.77) /
                // 100 = 0.2277, a spin of 1.37. commit writes synchronously. The current joystick
                // or turn command is resent so the new speed applies at once.
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetrover_speed", speedValue).commit();

                if (curDirection != -1 && curDirection != -2) {
                    sendOrientionCmd(curDirection);
                }
                if (leftTurnning) {
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(speedValue) * 6d), true);
                } else if (rightTurnning) {
                    sendCarCmd(xPrev, yPrev, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6d), true);
                }
            }
        });
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means tilt mode. Unchecking recentres the joystick, clears the tilt
                // state and stops the base. Checking without a gyroscope shows a toast and posts
                // MSG_SWITCH_CLOSE, so the switch is turned back off after this callback returns.
                controlMode = !isChecked;
                if (!isChecked) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0, false);
                } else {
                    if (!existGyroscope(getBaseContext())) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG)
                                .show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        cameraLeft = (Button) findViewById(R.id.camera_left_btn);
        // A tap moves joint 0 one step on release. When held, the timer sets isLongClick after
        // four ticks and then posts MSG_CONTROL_CAMERA every tick to repeat the step.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if (cameraLeftMove)
                            servos1Minus();
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });
        cameraRight = (Button) findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if (cameraRightMove)
                            servos1Plus();
                        cameraRightMove = false;
                        break;
                }
                return false;
            }
        });

        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * 57.3 is about the number of degrees in a radian. Example: 90 gives 1.5707 and -40 gives
     * -0.698.
     */
    private double getRadians(int angle) {
        Double radians = angle / 57.3;
        return radians;
    }

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        //按下
        @Override
        public boolean onDown(MotionEvent e) {
            // Shows the title bar and restarts its hide count on every press on the video.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverTankControlActivity.this) { cntTitle = 0; } //如果点击，重新计时
            return false;
        }

        //轻轻点击一次，准备要移动
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        //点击第一次抬起
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverTankControlActivity.this) { cntTitle = 0; } //如果点击，重新计时
            return false;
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

        //向右划或者向左划
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // A fling counts only when it travels more than 70 px horizontally at over 500 px/s.
            // Moving right steps joint 0 up and moving left steps it down.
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
    };

    /**
     * Absolute difference of the two values.
     */
    private float absSeft(float a, float b) {
        if (a > b) {
            return a - b;
        }
        return b - a;
    }

    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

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
            // Centres joint 0 with duration 1.0. The value and label are set even when the
            // collision check refuses the send.
            sliderValues[0] = 0;
            sendArmJoint(0, sliderValues[0], 1.0);
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }
    };

    /**
     * Runs on the main thread, because mHandler was created there in onCreate, so timer requests
     * that touch views or send joint commands are carried out here.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALF_SECOND:
                    // Heartbeat cycles 0 to 6, one step per half-second message.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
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
                    // timer posted this message.
                    if (isLongClick) {
                        if (cameraLeftMove)
                            servos1Minus();
                        else if (cameraRightMove)
                            servos1Plus();
                    }
                    break;
            }
            return true;
        }
    }

    private double convertSpeed(int speed) {
        // Maps the 10.. speed setting to a base speed. The rounding happens before dividing by
        // 100, so up to 4 decimals remain. Example: 80 gives 0.55 + 35.5556 = 36.1056, rounded to
        // 36.11, returned as 0.3611. The sign is applied after the offset, so -80 gives -0.3611 and
        // spins are symmetric.
        return Math.signum(speed) * keep2DoubleValue(0.55 + Math.abs(speed) * 0.4444444444444444) / 100;
    }

    @Override
    protected void onResume() {
        // Picks the stream topic: the depth image when cameraDeep is false, otherwise the colour
        // image, with a fixed frame size when _deviceId contains "1.0" and compressed otherwise.
        if (!cameraDeep) {
            url = "http://" + _deviceIp + ":8080/stream?topic=/depth_cam/image_raw" + "&type=ros_compressed";
        } else if (_deviceId.contains("1.0")) {
            url = "http://" + _deviceIp + ":8080/stream?topic=/depth_cam/rgb/image_raw&width=640&height=480";
        } else {
            url = "http://" + _deviceIp + ":8080/stream?topic=/depth_cam/rgb/image_raw" + "&type=ros_compressed";
        }
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        // Each resume builds a fresh client. onMessage only logs what the robot sends back.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking blocks, so it runs off the main thread. If a later onResume has replaced
        // client in the meantime, this connection is closed and does nothing more.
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
                    // After connecting: pause 500 ms, send a stop, pause 200 ms, then reset the
                    // arm on the UI thread, because resetAllServo writes text views.
                    Thread.sleep(500L);
                    sendCarCmd(0, 0, 0, 0, false);
                    Thread.sleep(200L);
                    runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
        // Orientation readings at game rate feed onSensorChanged; onPause, onStop and onDestroy
        // each unregister the listener.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

    }


    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Closing the socket here means each onResume starts with a new connection.
        mSensorManager.unregisterListener(this);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    /**
     * Sends every joint to its rest angle with duration 1.5. reseting skips the collision check so
     * none of them is refused. sliderValues and the labels take the rest angles whether or not the
     * socket is open.
     */
    private void resetAllServo() {
        int[] positions = {0, -40, 110, 70, 48, 0};
        reseting = true;
        for (int i = 0; i < 6; ++i) {
            sendArmJoint(i, positions[i], 1.5);
            sliderValues[i] = positions[i];
            textViews[i].setText(String.valueOf(positions[i]));
        }
        sliderValues[0] = 0;
        reseting = false;
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped first so nothing else is posted. The WebViews are blanked, their
        // caches cleared and then destroyed, and pending messages are removed so none runs against
        // destroyed views.
        timerShow.cancel();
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

    //返回建直接关闭
    @Override
    public void onBackPressed() {
        // The arm is sent to rest before leaving. If the socket is already closed, the commands
        // are dropped.
        resetAllServo();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //关闭全屏界面 ，显示上一个界面
            case R.id.fullscreen_back_button: {
                // Blanking the full-screen page stops its stream before the small view resumes and
                // reloads url.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
            }
            break;
            case R.id.fullscreen: {
                // The small view is paused while the full-screen view plays, and the arm panel
                // slides out.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.onResume();
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation dialog_up_out = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(dialog_up_out);
                }
            }
            break;
            //显示或隐藏机械臂控制面板
            case R.id.show_arm: {
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation dialog_up_out = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(dialog_up_out);
                } else {
                    Animation dialog_up_in = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(dialog_up_in);
                }
            }
            break;
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
            }
            break;
            //返回主界面
            case R.id.left_button: {
                resetAllServo();
                finish();
            }
            break;

            case R.id.reset_btn: {
                resetAllServo();
            }
            break;
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap captures the small video view; the toast shows the photo
                // directory path on success.
                boolean result = DisplayUtils.getBitmap(mVideoView);
                if (result) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)
                            + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.camera_switch:
                // The URL is rebuilt from scratch and always asks for the compressed type.
                // onResume also reads cameraDeep, so the choice survives a pause.
                cameraDeep = !cameraDeep;
                url = "http://" + _deviceIp;
                if (cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
                    url+=":8080/stream?topic=/depth_cam/rgb/image_raw" + "&type=ros_compressed";
                } else {
                    cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
                    url+=":8080/stream?topic=/depth_cam/image_raw" + "&type=ros_compressed";
                }
                mVideoView.loadUrl(url);
                break;
        }
    }

    /**
     * Redraws every joint figure from sliderValues, which undoes the trial rotation sendArmJoint
     * made before a refused move.
     */
    private void backServo() {
        for (int i = 0; i < sliderValues.length; ++i) {
            setJointAngle(i, sliderValues[i]);
        }
    }

    /**
     * Only indexes 1 to 3 have drawings: 1 rotates joints3, 2 rotates joints2 and 3 rotates
     * joints1. The angle is negated for the view rotation, so 30 degrees becomes -30.
     */
    private void setJointAngle(int jointNum, int angle) {
        if (jointNum == 1) {
            joints3.setRotation(angle * -1);
        } else if (jointNum == 2) {
            joints2.setRotation(angle * -1);
        } else if (jointNum == 3) {
            joints1.setRotation(angle * -1);
        }
    }

    private void getBitmap() {
        // Fetches one frame from the snapshot address on a background thread, decodes it and saves
        // it as the next numbered JPEG in the photo directory. Any exception ends the attempt
        // without a message.
        Thread sendThread = new Thread() {
            @Override
            public void run() {
                try {
                    String snapshotUrl = "http://" + _deviceIp;
                    if (cameraDeep)
                        snapshotUrl += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    else
                        snapshotUrl += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    URL myFileUrl = new URL(snapshotUrl);

                    InputStream snapshotInputStream = myFileUrl.openStream();
                    Log.d("niubility", "inputstream  : = " + (null == snapshotInputStream));
                    if (snapshotInputStream != null) {
                        bmp = BitmapFactory.decodeStream(snapshotInputStream);
                        snapshotInputStream.close();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        Date date = new Date(System.currentTimeMillis());
                        String time = simpleDateFormat.format(date);
                        // The next number is one more than the highest number found between the
                        // first "_" and the double space in each name. Example: "IMG _03
                        // 12-00-00.jpg" gives 3, so j becomes 4.
                        File[] photoFiles = new File(SearchDeviceActivity.photofile_path).listFiles();
                        int j = 1;
                        int leng = photoFiles.length;
                        for (int i = 0; i < leng; i++) {
                            int local = photoFiles[i].getName().indexOf("_");
                            int get_index = photoFiles[i].getName().indexOf("  ");
                            String str = photoFiles[i].getName().substring(local + 1, get_index);
                            if (Integer.parseInt(str) >= j) {
                                j = Integer.parseInt(str) + 1;
                            }
                        }

                        // Numbers below 10 are padded to two digits, so 4 becomes "04".
                        if (j < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + "0" + j + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + j + "  " + time + ".jpg");
                        }

                        if (null != photofile) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException ee) {
                                ee.printStackTrace();
                            }
                            photofile = null;
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        sendThread.start();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // touchViewRect is captured here, once the layout has been measured, and checkTouch reuses
        // it. The pivots are fractions of each measured size: a 200 by 400 joints1 gets pivot
        // (100, 370), and joints3 gets a pivot y of 380.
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
     * Ticks counted toward the half-second message. A servo button press resets it.
     */
    private int timerCnt = 0;

    private void SetTimerTaskShowHide() {
        // Runs every 100 ms from the first instant on the timer thread. It posts title-hide,
        // half-second, slider, held-button and camera-repeat messages to mHandler.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (JetRoverTankControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 1000 / 4 is 250, so the title bar hides after about 25 seconds without a
                    // touch.
                    if (cntTitle > 1000 / 4) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0; //如果点击，重新计时
                }
                }
                Message msg0 = new Message();
                msg0.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg0);
                timerCnt++;
                // Five ticks of 100 ms make the half-second message.
                if (timerCnt >= 5) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                boolean control = false;
                // Any slider held left or right triggers controlArm on this tick, which moves a
                // joint 5 degrees every 100 ms, or 50 degrees a second.
                for (int i = 0; i < hControlOriention.length; i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        control = true;
                    }
                }
                if (control) {
                    Message msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }

                // A plus or minus button becomes a long press on the fifth tick while held, about
                // 500 ms. From then on each tick posts one step until release clears the press
                // flag.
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
                    Message msgPlus = new Message();
                    msgPlus.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msgPlus);
                }
                if (isMinusLongClick && minusPress) {
                    Message msgMinus = new Message();
                    msgMinus.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msgMinus);
                }

                // Camera buttons become a long press after four ticks, about 400 ms.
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
                    Message msg = new Message();
                    msg.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg);
                }
            }
        }, 0, 100);
    }

    private void controlArm() {
        // Called once per tick while any slider is deflected. Direction 2 moves indexes 0 to 4 up
        // and 1 moves them down; index 5 moves the opposite way, the same as the plus and minus
        // buttons. Example: index 3 at 108 held right sends min(113, 110) = 110, then vibrates on
        // each later tick.
        for (int i = 0; i < hControlOriention.length; i++) {
            int max = 90, min = -90;

            switch (i) {
                case 0:
                    min = -120;
                    max = 120;
                    break;
                case 1:
                    min = -90;
                    max = 90;
                    break;
                case 2:
                    min = -120;
                    max = 120;
                    break;
                case 3:
                    min = -115;
                    max = 110;
                    break;
                case 4:
                    min = SERVO_CLAW_MIN;
                    max = SERVO_CLAW_MAX;
                    break;
                case 5:
                    min = -90;
                    max = 90;
                    break;
            }

            if (hControlOriention[i] == 2) {

                if (i < 5) {
                    if (sliderValues[i] < max) {
                        int target = Math.min(sliderValues[i] + step, max);
                        if (sendArmJoint(i, target, 0.1)) {
                            sliderValues[i] = target;
                        }
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] > min) {
                        if (sendArmJoint(i, sliderValues[i] - step, 0.1)) {
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));

            } else if (hControlOriention[i] == 0) {
                if (i < 5) {
                    if (sliderValues[i] > min) {
                        int target = Math.max(sliderValues[i] - step, min);
                        if (sendArmJoint(i, target, 0.1)) {
                            sliderValues[i] = target;
                        }
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] < max) {
                        if (sendArmJoint(i, sliderValues[i] + step, 0.1)) {
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                }

                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    protected JSONObject armJointMessage(int jointNum, int control_value, double duration) throws JSONException {
        // Topic mapping: index 0 to "/joint1_controller/…", index 3 to joint4, 4 to the r_joint
        // controller and 5 to joint5. The data value is the angle in radians, rounded: -40 degrees
        // gives -0.70.
        String topic;
        if (jointNum == 4) {
            topic = "/r_joint_controller/command_duration";
        } else if (jointNum == 5) {
            topic = "/joint" + jointNum + "_controller/command_duration";
        } else {
            topic = "/joint" + (jointNum + 1) + "_controller/command_duration";
        }
        JSONObject json = new JSONObject();
        json.put("op", "publish");
        json.put("topic", topic);
        JSONObject msg = new JSONObject();
        msg.put("data", keep2DoubleValue(getRadians(control_value)));
        msg.put("duration", duration);
        json.put("msg", msg);
        return json;
    }

    private boolean sendArmJoint(int jointNum, int control_value, double duration)  //jointNum从0~5
    {
        try {
            setJointAngle(jointNum, control_value);
            if (checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }
            JSONObject json = armJointMessage(jointNum, control_value, duration);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Tilt is ignored while the joystick drives.
        if (controlMode)
            return;
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            // 方向值: -2 停止, 0 前进, 1 右转, 2 后退, 3 左转
            if (values[2] > RIGHT_ANGLE && values[2] < BACKWARD_ANGLE && values[1] < LEFT_ANGLE && values[1] > FORWARD_ANGLE) {
                if (curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0, true);
                }
            } else {
                double angleOffset2 = 0;
                double angleOffset1 = 0;
                if (values[2] > BACKWARD_ANGLE) {
                    angleOffset2 = Math.abs(values[2] - BACKWARD_ANGLE);
                } else if (values[2] < RIGHT_ANGLE) {
                    angleOffset2 = Math.abs(values[2] - RIGHT_ANGLE);
                }
                if (values[1] > LEFT_ANGLE) {
                    angleOffset1 = Math.abs(values[1] - LEFT_ANGLE);
                } else if (values[1] < FORWARD_ANGLE) {
                    angleOffset1 = Math.abs(values[1] - FORWARD_ANGLE);
                }
                // The axis that is further past its threshold wins. Roll -25 gives offset 10,
                // which equals |-25 - (-15)|, so the base drives forward. Roll 40 gives offset 10,
                // not |40 + 15| = 55, so it drives back. Both send angular 0 with odometerTag,
                // which clears zPrev.
                if (angleOffset2 > angleOffset1) { //横滚
                    if (angleOffset2 == Math.abs(values[2] - FORWARD_ANGLE)) {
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
                    // Pitch 25 gives offset 10, equal to |25 - 15|, so the base spins left. Pitch
                    // -25 gives 10 against 40, so it spins right. Spins use 6 times the converted
                    // speed, as the joystick does.
                    if (angleOffset1 == Math.abs(values[1] - LEFT_ANGLE)) {
                        if (curOriention != 3) {
                            handShake.setOriention(3);
                            curOriention = 3;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue) * 6.0), false);
                        }
                    } else {
                        if (curOriention != 1) {
                            handShake.setOriention(1);
                            curOriention = 1;
                            sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(-speedValue) * 6.0), false);
                        }
                    }
                }
            }
        }

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //当需要移动时检测是否会碰撞
    public boolean checkTouch() {
        // Reports a collision when any of the four joint images' on-screen rectangles overlaps the
        // rectangle captured for touchView in onWindowFocusChanged.
        boolean collision = false;

        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();

        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);


        if (Rect.intersects(joint2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint2Rect包含");
            collision = true;
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            Log.i("tellavan5", "joint3Rect包含");
            collision = true;
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4Rect包含");
            collision = true;
        }
        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4_2Rect包含");
            collision = true;
        }
        Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
        return collision;
    }

}
