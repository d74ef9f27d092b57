/*
 * Drives a six-servo arm over a WebSocket while showing the device's camera stream in a WebView.
 * Buttons, horizontal sliders and a 30 ms Timer all feed the main-thread Handler. Its MsgCallBack
 * calls servosPlus, servosMinus, controlArm or resetAllServo. Each of these steps an entry of
 * sliderValues by 5 and calls sendArmJoint, which publishes a JSON servo command. Touch listeners
 * only record state (the pressed button and the slider direction), and the timer turns that state
 * into repeated step messages. onResume must run before any command goes out, because it creates
 * the client and, once connected, posts a reset of every joint to 500.
 */
package com.tellavan.wonder_ai.activity.JetArm.Pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Arrays indexed 0..5 line up across hControllers, textViews, sliderValues and both button arrays.
 * Index 0 is bound to the widgets numbered 6 and index 5 to those numbered 1.
 */
public class JetArmProControlActivity extends Activity implements View.OnClickListener {

    /**
     * Codes for messages posted to mHandler. MsgCallBack acts on 1, 5, 10, 11, 12 and 15; any
     * other code, including the MSG_SEND_TASK posted every tick, falls to its default branch.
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
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;//控制滑杆10
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_SWITCH_CLOSE = 13;
    public static final int MSG_CONTROL_CAMERA = 14;
    public static final int MSG_RESET_ARM = 15;

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private Handler mHandler;
    private String _deviceIp="";

    private String _deviceID = "";

    /**
     * Tick counter for the half-second message. The press listeners also zero it on ACTION_DOWN,
     * so a press restarts that 15-tick count.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has been visible. It is read and written under a lock on the activity,
     * because both the Timer thread and the touch listeners change it.
     */
    private int cntTitle = 0;

    private int Heartbeat = 0;
    private Vibrator mVibrator;
    private String url;

    JWebSocketClient client;
    Timer timerShow = new Timer();

    private int speedValue = 80;
    private HorizontalController[] hControllers = new HorizontalController[6];//滑动控制
    private TextView[] textViews = new TextView[6];
    /**
     * Direction per slider: 0 steps the joint up, 2 steps it down, and 1 leaves it alone. The
     * timer reads this on every tick.
     */
    private int[] hControlOriention = new int[6];//存储左滑右滑3个状态
    /**
     * Current target per index, starting at 500, the same value resetAllServo sends. With step 5
     * and a start of 500, values stay multiples of 5, so they land exactly on 0, 700 and 1000.
     */
    private int[] sliderValues = new int[]{500, 500,500,500,500,500};
    /**
     * Only the MAX values bound the upward step: index 5 stops at 700 and the rest at 1000. The
     * downward step stops at a hard-coded 0.
     */
    private static final int JOINT4_MAX = 1000;
    private static final int JOINT4_MIN = 0;
    private static final int JOINT3_MAX = 1000;
    private static final int JOINT3_MIN = 0;
    private static final int JOINT2_MAX = 1000;
    private static final int JOINT2_MIN = 0;
    private static final int JOINT1_MAX = 1000;
    private static final int JOINT1_MIN = 0;
    private static final int SERVO_CLAW_MAX = 700;
    private static final int SERVO_CLAW_MIN = 0;
    private static final int JOINT6_MAX = 1000;
    private static final int JOINT6_MIN = 0;
    private static final int JOINT5_MAX = 1000;
    private static final int JOINT5_MIN = 0;

    private int servos1Value = 0;
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];

    /**
     * Set by the timer once a button has been held for more than 8 ticks. From then on each tick
     * posts one more step.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;

    boolean plusPress = false;
    boolean minusPress = false;
    
    /**
     * Index of the last pressed plus or minus button, read by the handler when long-press steps
     * arrive.
     */
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;

    /**
     * Units moved per step, and the duration in seconds sent with each step. Resets send 2 seconds
     * instead.
     */
    private int step = 5;
    private boolean reseting = false;
    private double timeInterval = 0.02;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetarm_control);

        Log.e("VideoActivity", "onCreate");
        // The Handler is created on the UI thread, so every message from the Timer or the connect
        // thread runs MsgCallBack there.
        mHandler = new Handler(new MsgCallBack());
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent: the smaller of height against 480 and twice the width against
        // 1920. For a 2400x1080 screen that is min(225, 250) = 225.
        double scale = Math.min(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * 2 * 100.0 / 1920);
        mVideoView.setInitialScale((int) scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        textViews[0] = (TextView) findViewById(R.id.slider6_value);
        textViews[1] = (TextView) findViewById(R.id.slider5_value);
        textViews[2] = (TextView) findViewById(R.id.slider4_value);
        textViews[3] = (TextView) findViewById(R.id.slider3_value);
        textViews[4] = (TextView) findViewById(R.id.slider2_value);
        textViews[5] = (TextView) findViewById(R.id.slider1_value);
        // Labels show the starting 500 before any command is sent.
        for (int i1 = 0; i1 < textViews.length; i1++) {
            textViews[i1].setText(String.valueOf(sliderValues[i1]));
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller6);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        for (int i1 = 0; i1 < hControlOriention.length; i1++) {
            hControlOriention[i1] = 1;//初始化方向
        }
        for (int i1 = 0; i1 < hControllers.length; i1++) {
            hControllers[i1].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int directionH) {

                    // The view tag must be a String holding this slider's index 0..5, since it
                    // indexes hControlOriention. It is parsed on every change.
                    int index = Integer.parseInt((String)v.getTag());
                    Message msm = new Message();
                    switch (directionH) {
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
                    // The message carries what 0, which MsgCallBack ignores. The stored direction
                    // is acted on by the timer's next tick instead.
                    mHandler.sendMessage(msm);
                }
            });
        }
        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_6);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_5);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_4);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.right_3);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[5] = (ImageButton) findViewById(R.id.right_1);
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The same tag rule applies here: the tag must be a String index 0..5 into the
                    // six-element arrays.
                    int id = Integer.parseInt((String)view.getTag());
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Pressing only arms the long-press count. No step is sent until
                            // release, or until the timer promotes the press to a long press.
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            // A release always sends one final step for this button. A tap
                            // therefore moves 5 units, and a held press adds that step after its
                            // repeats.
                            if (plusPress) {
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false leaves the event to the ImageButton, so its pressed state
                    // and any click handling still run.
                    return false;
                }
            });
        }

        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_6);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_5);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_4);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.left_3);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[5] = (ImageButton) findViewById(R.id.left_1);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int id = Integer.parseInt((String)view.getTag());
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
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
        // The device address comes from the launching Intent. onResume uses _deviceIp to build
        // both the stream URL and the socket URI.
        Intent intent=getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceID = intent.getStringExtra("deviceid");
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmProControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmProControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    private double keep2DoubleValue(double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Raises the joint by step toward its cap (700 for index 5, 1000 otherwise). The value changes
     * only if sendArmJoint reports the send; at the cap it pins the value and vibrates. Example:
     * index 5 at 695 sends 700 and stores it; the next call sees 700, sends nothing and vibrates.
     */
    private void servosMinus(int id) {
        int jointMax = 1000;
        switch (id) {
            case 0:
            case 1:
                jointMax = JOINT1_MAX;
                break;
            case 2:
                jointMax = JOINT2_MAX;
                break;
            case 3:
                jointMax = JOINT3_MAX;
                break;
            case 4:
                jointMax = JOINT4_MAX;
                break;
            case 5:
                jointMax = SERVO_CLAW_MAX;
                break;
        }
        if (sliderValues[id] < jointMax) {
            if (sendArmJoint(id,sliderValues[id] + step,timeInterval)) {
                sliderValues[id] += step;
            }
        } else {
            sliderValues[id] = jointMax;
            playVibrator();
        }
        // The label is refreshed even when nothing was sent, so it always matches sliderValues.
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Lowers the joint by step down to 0, mirroring servosMinus; at 0 it sends nothing and
     * vibrates. With the socket closed the send fails, so the value and the label stay put.
     */
    private void servosPlus(int id) {

        if (sliderValues[id] > 0) {
            if (sendArmJoint(id,sliderValues[id] - step,timeInterval)) {
                sliderValues[id] -= step;
            }
        } else {
            sliderValues[id] = 0;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    @Override
    protected void onResume() {
        // Both URLs are rebuilt on every resume: the camera stream from port 8080 goes into the
        // WebView, and the command socket uses port 9090.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/rgbd_cam/color/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        // A fresh client is created on each resume, and onPause disconnects the previous one.
        // Incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String s) {
                Log.e("JWebSClientService", s);
            }
        };
        // The thread keeps its own reference so it can tell whether a later resume has since
        // replaced client.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try{
                    // This blocks the background thread, not the UI, while the socket connects.
                    wsClient.connectBlocking();
                    // If client now points to a newer socket, this one is stale and is closed
                    // instead of driving the arm.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After a 500 ms pause, the reset is posted to the handler so the servo
                    // commands and label updates run on the UI thread.
                    Thread.sleep(500);
                    Message msm = new Message();
                    msm.what = MSG_RESET_ARM;
                    mHandler.sendMessage(msm);
                }catch (Exception ex){
                    ex.printStackTrace();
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
        // The socket is closed whenever the activity leaves the foreground; the next onResume
        // opens a new one.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops new ticks, and removing callbacks afterwards drops messages
        // already queued. Queued steps and title hides are therefore not handled after teardown.
        timerShow.cancel();
        // Loading an empty page stops the stream before the WebView's cache is cleared and the
        // view is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void resetAllServo() {
        // Sends 500 to every servo with a 2-second duration. Unlike the step methods, it sets
        // sliderValues and the labels to 500 even when a send fails, for example with the socket
        // closed.
        int[] sliderResetValues = {500, 500, 500, 500, 500, 500};
        reseting = true;
        for (int i = 0; i < sliderResetValues.length; i++) {
            sendArmJoint(i,sliderResetValues[i],2);
            sliderValues[i] = sliderResetValues[i];
            textViews[i].setText(String.valueOf(sliderResetValues[i]));
        }
        reseting = false;
    }

    /**
     * Runs on the UI thread for every message on mHandler and dispatches timer and connect-thread
     * requests to the arm methods. It returns true, so no further handling follows.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            int msgWhat = msg.what;
            switch (msgWhat) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Counts 0 to 6 and wraps, advancing about once per 450 ms (15 ticks of 30
                    // ms).
                    Heartbeat += 1;  //心跳
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    // plusId and minusId hold the button that was held when the timer posted this
                    // step.
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_RESET_ARM:
                    resetAllServo();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Called once per tick while any slider is off centre, and each such joint moves one step. A
     * held slider therefore moves 5 units every 30 ms, about 167 units per second. Direction 2
     * lowers like servosPlus, direction 0 raises like servosMinus, and each send uses the 0.02 s
     * duration.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int jointMax = 1000;
            switch (i) {
                case 0:
                case 1:
                    jointMax = JOINT1_MAX;
                    break;
                case 2:
                    jointMax = JOINT2_MAX;
                    break;
                case 3:
                    jointMax = JOINT3_MAX;
                    break;
                case 4:
                    jointMax = JOINT4_MAX;
                    break;
                case 5:
                    jointMax = SERVO_CLAW_MAX;
                    break;
            }
            if (hControlOriention[i] == 2) {
                if (sliderValues[i] > 0) {
                    if (sendArmJoint(i,sliderValues[i] - step,timeInterval)) {
                        sliderValues[i] -= step;
                    }
                } else {
                    sliderValues[i] = 0;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {
                if (sliderValues[i] < jointMax) {
                    if ( sendArmJoint(i,sliderValues[i] + step,timeInterval)) {
                        sliderValues[i] += step;
                    }
                } else {
                    sliderValues[i] = jointMax;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * Index 5 maps to servo 10 and the others to index + 1. The result is true only when the
     * command was sent, so callers keep sliderValues and the label when nothing is sent.
     */
    private boolean sendArmJoint(int id,int position,double time) {
        // The switch gives the same ids as id + 1 for indexes 0..4 and changes only index 5, to
        // 10. Ids outside 0..5 keep id + 1.
        int servoID = id + 1;
        switch (id) {
            case 0:
                servoID = 1;
                break;
            case 1:
                servoID = 2;
                break;
            case 2:
                servoID = 3;
                break;
            case 3:
                servoID = 4;
                break;
            case 4:
                servoID = 5;
                break;
            case 5:
                servoID = 10;
                break;
        }
        try {
            // Builds a publish message on the /controllers/set_servo topic whose msg carries id,
            // position and duration.
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/controllers/set_servo");

            JSONObject sendData = new JSONObject();
            sendData.put("id",servoID);
            sendData.put("position",position);
            sendData.put("duration",time);
            json.put("msg", sendData);
            Log.i("tellavan3", json.toString());
            // With no client or a closed one, nothing is sent and false is returned. JSON errors
            // end the same way.
            if (client != null && client.isOpen()) {
                client.send(json.toString());
                return true;
            }

        } catch (Exception ex) {

        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back returns every joint to 500 before closing. The reset only reaches the arm if the
        // socket is still open.
        resetAllServo();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: {
                resetAllServo();
                finish();
                break;
            }
            case R.id.video_take_photo: {
                // DisplayUtils.getBitmap reports success as a boolean. The success toast appends
                // SearchDeviceActivity.photofile_path to its message.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.reset_arm: {
                resetAllServo();
                break;
            }
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts the 30 ms tick on the Timer's own thread, at once, until onDestroy cancels it. Each
     * tick only counts and posts messages, apart from reading titleLayout's visibility here; all
     * view and arm work happens in MsgCallBack on the UI thread.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetArmProControlActivity.this) {
                // 500 ticks of 30 ms is about 15 s. A touch on the video zeroes cntTitle and
                // restarts the wait.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
                    if (cntTitle > 500) {
                        Message msm = new Message();
                        msm.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msm);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                    // 30ms 进入一次
                    Message msm = new Message();
                    msm.what = MSG_SEND_TASK;
                    mHandler.sendMessage(msm);

                // 约 0.5s 执行一次
                timerCnt += 1;
                // 15 ticks of 30 ms is 450 ms, the half second of the message name.
                if (timerCnt >=15) {
                    Message msm1 = new Message();
                    msm1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msm1);
                    timerCnt = 0;
                }
                boolean control = false;
                // Any slider held left or right posts one controlArm pass per tick.
                for (int i = 0;i < hControlOriention.length;i++) {
                    if (hControlOriention[i] == 0 || hControlOriention[i] == 2) {
                        control = true;
                    }
                }
                if (control) {
                    Message msm2 = new Message();
                    msm2.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msm2);
                }

                // A press becomes a long press on its 9th tick, about 270 ms. The count restarts
                // whenever the button is up or already long-pressed.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt ++;
                    if (plusLongClickCnt >8) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt ++;
                    if (minusLongClickCnt >8) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                // From then on each tick posts one step for plusId until the release clears
                // plusPress.
                if (isPlusLongClick && plusPress) {
                    Message msm4 = new Message();
                    msm4.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msm4);
                }
                if (isMinusLongClick && minusPress) {
                    Message msm5 = new Message();
                    msm5.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msm5);
                }
            }
        }, 0, 30);
    }

}
