/*
 * Drives a six-servo arm from a control screen. A WebView shows the device's camera stream from
 * port 8080, and a WebSocket on port 9090 carries the JSON servo commands that sendArmJoint
 * builds. Touch callbacks only record state: a direction for each slider, and which plus or minus
 * button is held. A 30 ms Timer thread turns that state into Handler messages, so every command,
 * value update and view change runs on the main thread in MsgCallBack. onResume opens a fresh
 * socket and, once it connects, resets all joints to 500; onDestroy stops the timer, tears down
 * the WebView and drops pending messages.
 */
package com.tellavan.wonder_ai.activity.JetArm.Starter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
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
 * Array index 0..5 pairs with the layout's views numbered 6..1 and with servo IDs 1..5 and 10, so
 * index 5 is the gripper throughout.
 */
public class JetArmStarterControlActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes for MsgCallBack: the timer posts the title, send-task, half-second, slider and
     * servo codes, and the connect thread posts MSG_RESET_ARM; a code with no case in
     * handleMessage falls to the default and is ignored.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;//隐藏视频顶部标题栏
    public static final int MSG_HIDE_HANDSHAKE = 2;//隐藏握手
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
    public static final int MSG_RESET_ARM = 15;


    private String url;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;

    private Bitmap bmp;
    private Vibrator mVibrator;
    private FileOutputStream photofile;

    /**
     * Replaced in onCreate by the "deviceip" extra, which is null when the intent lacks it, and
     * then used for both the video URL and the socket URI.
     */
    private String _deviceIp = "";

    /**
     * Created in onCreate on the main thread, so messages posted from the timer or the connect
     * thread are handled there.
     */
    private Handler mHandler;
    private String _deviceID = "";
    /**
     * Counts timer ticks toward the next MSG_HALF_SECOND; a button press sets it back to 0.
     */
    private int timerCnt = 0;//timer
    /**
     * Ticks the title bar has been visible; the timer increments it and touches on the video reset
     * it, both inside synchronized blocks on the activity.
     */
    private int cntTitle = 0;//标题显示时间统计
    private int Heartbeat = 0;
    /**
     * A single Timer thread, started in onCreate and cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    private int speedValue = 80;

    /**
     * Index i holds the layout's controller numbered 6 - i, matching textViews and the button
     * arrays.
     */
    private HorizontalController[] hControllers=new HorizontalController[6];
    private TextView []textViews = new TextView[6];
    /**
     * Written by the slider callbacks on the main thread and read by the timer thread each tick;
     * any value other than 1 makes the timer keep stepping that joint.
     */
    private int hControlOriention[]=new int[6];//水平滑动方向 0,左；1,中；2,右；

    /**
     * The last position sent for each index, shown in textViews; it starts at 500, the same value
     * resetAllServo sends.
     */
    private int [] sliderValues = {500,500,500,500,500,500};//水平滑动条值
    private int servos1Value = 0;

    /**
     * The "right" buttons go through servosPlus, which lowers the value, and the "left" buttons
     * through servosMinus, which raises it.
     */
    private ImageButton[]servosPlusButton  = new ImageButton[6];
    private ImageButton[]servosMinusButton  = new ImageButton[6];
    /**
     * Set on the timer thread once a press lasts long enough, and cleared by the touch listeners
     * on press and release.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;

    /**
     * Index of the last pressed plus button; a long press repeats only this index.
     */
    private int plusId = 0;
    private int minusId = 0;
    /**
     * Ticks a button has been held while it is not yet a long press.
     */
    private int plusLongClickCnt = 0;//长按按钮处理变量
    private int minusLongClickCnt = 0;

    /**
     * With one step per 30 ms tick, a held slider moves about 167 units per second, so going from
     * 500 to 1000 takes 100 ticks, about 3 s.
     */
    private int step = 5;//每次转动5个单位

    private boolean reseting = false;
    /**
     * Duration sent with each single-step command, far shorter than the 2 that resetAllServo
     * sends.
     */
    private double timeInterval = 0.02;

    /**
     * servosMinus and controlArm pick the upper bound from these by index, with index 5 capped at
     * SERVO_CLAW_MAX; the lower bound they check is the literal 0.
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetarm_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        mVibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Percent zoom that fits a 480-high frame to the screen height, or a 960-wide frame to its
        // width, whichever is smaller: on a 1080 x 2340 screen, 1080*100/480 = 225 and
        // 2340*200/1920 = 243.75, so the scale is 225.
        double Scale = Math.min(((double) MainActivity.screenHigh * 100) / 480, ((double) MainActivity.screenWidth * 2 * 100) / 1920);
        mVideoView.setInitialScale((int) Scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        // Listed in reverse so that index 0 gets the layout's sixth value label.
        textViews[0] =  findViewById(R.id.slider6_value);
        textViews[1] =  findViewById(R.id.slider5_value);
        textViews[2] =  findViewById(R.id.slider4_value);
        textViews[3] =  findViewById(R.id.slider3_value);
        textViews[4] =  findViewById(R.id.slider2_value);
        textViews[5] =  findViewById(R.id.slider1_value);
        for(int i = 0;i < textViews.length;i++) {
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller6);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller1);
        // Every slider starts at mid, so the timer sends nothing until one is moved.
        for(int i = 0;i < hControlOriention.length;i++) {
            hControlOriention[i] = 1;//中
        }
        for (int i = 0;i < hControllers.length;i++) {
            // Each controller's tag must be a string parsing to 0..5, since it indexes
            // hControlOriention directly.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientation) {
                    //获取View的tag，舵机序号
                    String stag = (String) v.getTag();
                    Message msg = new Message();
                    int motorId = Integer.parseInt(stag);
                    // Only the direction is stored; the timer reads it every tick and keeps
                    // stepping the joint until the slider returns to mid, and an orientation other
                    // than 0, 1 or 2 leaves the old direction in place.
                    switch (orientation){
                        case 0:
                            Log.d("tellavan1", "left");
                            hControlOriention[motorId] = 0;//left
                            break;
                        case 1:
                            Log.d("tellavan1","mid");
                            hControlOriention[motorId] = 1;//mid
                            break;
                        case 2:
                            Log.d("tellavan1","right");
                            hControlOriention[motorId] = 2;//right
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

        for(int i = 0;i < servosPlusButton.length;i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //获取View的tag，舵机序号
                    int tag = Integer.parseInt((String)v.getTag());
                    // A press only arms the button; the step is taken on release, or repeatedly by
                    // the timer once the press counts as long.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN://按下事件
                            isPlusLongClick =false;
                            // Setting timerCnt to 0 also restarts the half-second count.
                            timerCnt = 0;
                            plusId = tag;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP://抬起事件
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            // A tap gives exactly one step on release; after a long press this
                            // adds one final step.
                            if(plusPress) {
                                servosPlus(tag);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false lets the button's own touch handling continue.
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

        for(int i = 0;i < servosMinusButton.length;i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //获取View的tag，舵机序号
                    int tag = Integer.parseInt((String)v.getTag());
                    // Mirrors the plus listener above, but drives servosMinus through minusId and
                    // minusPress.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN://按下事件
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = tag;
                            break;
                        case MotionEvent.ACTION_UP://抬起事件
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if(minusPress){
                                servosMinus(tag);
                            }
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }

        // The "deviceid" extra is stored but not read again in this class.
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceID = intent.getStringExtra("deviceid");
        setVideoViewTouch();
        // The timer starts ticking at once, before the socket is open; any step sent then fails,
        // and the value stays unchanged.
        SetTimerTaskShowHide();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setVideoViewTouch() {
        // A touch anywhere on the video area shows the title bar and restarts its roughly 15 s
        // hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmStarterControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmStarterControlActivity.this) { cntTitle = 0; }
                // Returning true consumes the touch, so the WebView does not scroll or zoom the
                // stream.
                return true;
            }
        });
    }


    private double keep2DoubleValue(double value) {
        // BigDecimal(double) keeps the double's exact binary value, so 0.125 rounds half-up to
        // 0.13.
        BigDecimal b = new BigDecimal(value);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();//保留两位小数
    }

    private void playVibrator() {
        // Skipped when getSystemService returned no vibrator.
        if (null != mVibrator) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Raises one joint by step, up to its maximum, and updates the local value only when the send
     * succeeds: a gripper at 695 is sent 700, and the next press hits the else branch, so it only
     * vibrates.
     */
    private void servosMinus(int id) {
        int maxValue = 0;
        // Only indices 0..5 are mapped; any other id leaves maxValue at 0 and goes out of bounds
        // on sliderValues.
        if(id == 0) {
            maxValue = JOINT1_MAX;
        }else if(id == 1) {
            maxValue = JOINT2_MAX;
        }else if(id == 2) {
            maxValue = JOINT3_MAX;
        }else if(id == 3) {
            maxValue = JOINT4_MAX;
        }else if(id == 4) {
            maxValue = JOINT5_MAX;
        }else if(id == 5) {
            maxValue = SERVO_CLAW_MAX;
        }
        if (sliderValues[id] < maxValue) {
            if(sendArmJoint(id,sliderValues[id] + step,timeInterval)) {
                sliderValues[id] += step;
            }
        } else {
            // Snaps to the bound and buzzes to signal the end of travel.
            sliderValues[id] = maxValue;
            playVibrator();
        }
        // The label is refreshed even when the send failed, so it always shows the last value that
        // was sent.
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Lowers one joint by step down to 0, the same way servosMinus raises it; because values start
     * at 500 and move in steps of 5, they reach 0 exactly.
     */
    private void servosPlus(int id) {
        if (sliderValues[id] > 0) {
            if(sendArmJoint(id,sliderValues[id] - step,timeInterval)) {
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
        // The stream URL is rebuilt from the device IP on each resume and loaded into the WebView.
        url = "http://" + _deviceIp;
        url = url + ":8080/stream?topic=/usb_cam/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A new client is made on every resume and replaces the field; incoming messages are only
        // logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread keeps its own reference so it can tell whether a later resume has replaced
        // the field.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    // Blocks this worker thread, not the UI thread, until the handshake finishes.
                    wsClient.connectBlocking();
                    // If another onResume made a newer client during the connect, this socket is
                    // closed so only one stays in use.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // Waits half a second after connecting, then asks the main thread to move
                    // every joint to 500.
                    Thread.sleep(500);
                    Message msgResetArm = new Message();
                    msgResetArm.what = JetArmStarterControlActivity.MSG_RESET_ARM;
                    mHandler.sendMessage(msgResetArm);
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
        // Hands the socket to WebSocketUtils on pause; the next onResume builds a new client.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it stops posting, and then the handler queue is cleared
        // so nothing already posted runs on the torn-down views.
        timerShow.cancel();
        // Loading an empty page stops the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends 500 to every joint with a duration of 2 and sets the local values whether or not each
     * send succeeds, unlike the single-step methods.
     */
    private void resetAllServo() {
        int[] value = {500,500,500,500,500,500};
        reseting = true;
        for (int i = 0; i < 6; i++) {
            sendArmJoint(i,value[i],2);
            sliderValues[i] = value[i];
            textViews[i].setText(String.valueOf(value[i]));
        }
        reseting = false;
    }

    /**
     * Runs on every tick while any slider is off mid: direction 2 lowers a joint like servosPlus,
     * direction 0 raises it like servosMinus, and 1 skips it.
     */
    private void controlArm() {
        for (int i = 0; i < hControlOriention.length; i++) {
            int maxValue = 0;
            if(i == 0) {
                maxValue = JOINT1_MAX;
            }else if(i == 1) {
                maxValue = JOINT2_MAX;
            }else if(i == 2) {
                maxValue = JOINT3_MAX;
            }else if(i == 3) {
                maxValue = JOINT4_MAX;
            }else if(i == 4) {
                maxValue = JOINT5_MAX;
            }else if(i == 5) {
                maxValue = SERVO_CLAW_MAX;
            }
            if (hControlOriention[i] == 2) {//右
                if (sliderValues[i] > 0) {
                    if(sendArmJoint(i,sliderValues[i] - step,timeInterval)) {
                        sliderValues[i] -= step;
                    }
                } else {
                    sliderValues[i] = 0;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {//左
                if (sliderValues[i] < maxValue) {
                    if(sendArmJoint(i,sliderValues[i] + step,timeInterval)) {
                        sliderValues[i] += step;
                    }
                } else {
                    sliderValues[i] = maxValue;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * Maps the array index to a servo ID: 0..4 become 1..5, and 5 becomes 10, the gripper. Returns
     * true only when the command was sent. When the socket is closed or building the JSON throws,
     * it returns false, so callers keep their local value.
     */
    private boolean sendArmJoint(int id,int position,double time) {
        int servoId = 0;
        if (id == 5) {
            servoId = 10;
        } else {
            servoId = id + 1;
        }
        try {
            // Builds
            // {"op":"publish","topic":"/controllers/set_servo","msg":{"id","position","duration"}}.
            JSONObject servoCommand = new JSONObject();
            JSONObject servoMessage = new JSONObject();
            servoCommand.put("op", "publish");
            servoCommand.put("topic", "/controllers/set_servo");
            servoMessage.put("id", servoId);//舵机ID，夹持器为10
            servoMessage.put("position", position);
            servoMessage.put("duration", time);
            servoCommand.put("msg", servoMessage);
            // The command is logged even when the socket is closed and nothing is sent.
            Log.i("tellavan3",servoCommand.toString());
            if (client != null && client.isOpen()) {
                client.send(servoCommand.toString());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Runs on the main thread, so it can update views and send commands without further locking.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_RESET_ARM:{
                    resetAllServo();
                    break;
                }
                case MSG_HORIZONTAL_SLIDER_CHANGE: {
                    controlArm();
                    break;
                }
                case MSG_SWITCH_CLOSE:
                    break;
                case MSG_HALF_SECOND:
                    // Cycles Heartbeat through 0..6 on each half-second message.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SERVO_PLUS:
                    // Repeats a long press on the plus button that was pressed last.
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                default:
                    break;
            }
            // Returning true tells the Handler the message was handled.
            return true;
        }
    }


    @Override
    public void onBackPressed() {
        // Moves the arm back to 500 while the socket is still open, since onPause, which hands the
        // socket to WebSocketUtils, runs only after finish.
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
            case R.id.reset_arm:
                resetAllServo();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean; the success toast shows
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
        }
    }

    private void SetTimerTaskShowHide() {
        // Scheduled with fixed delay, first run at once, then every 30 ms on the Timer thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetArmStarterControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks of visible title, about 15 s, post MSG_HIDE_VIDEO_TITLE; a hidden
                    // bar keeps the count at 0.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = JetArmStarterControlActivity.MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                // Posted on every tick, though no case in handleMessage acts on it.
                Message msg = new Message();
                msg.what = JetArmStarterControlActivity.MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every 15 ticks, about 450 ms, a half-second message is posted.
                if (timerCnt >= 15) {
                    Message msg2 = new Message();
                    msg2.what = JetArmStarterControlActivity.MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
                // One message per tick covers all joints that are off mid, since controlArm walks
                // every index.
                boolean hcValid = false;
                for (int  i= 0; i < hControlOriention.length; i++) {
                    if(hControlOriention[i]==0 || hControlOriention[i]==2){
                        hcValid=true;
                    }
                }
                if(hcValid){
                    Message msgArm = new Message();
                    msgArm.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msgArm);
                }
                // A press becomes a long press on its ninth tick, about 270 ms after ACTION_DOWN.
                if(plusPress && isPlusLongClick == false){//长按处理，每30ms一次
                    plusLongClickCnt++;
                    if(plusLongClickCnt>8){//超过8次后视为长按
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                }else{
                    plusLongClickCnt = 0;
                }
                if(minusPress && isMinusLongClick == false){//长按处理，每30ms一次
                    minusLongClickCnt++;
                    if(minusLongClickCnt>8){//超过8次后视为长按
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                }else{
                    minusLongClickCnt = 0;
                }
                // Once a press is long, one step is posted every tick until ACTION_UP clears
                // plusPress.
                if(isPlusLongClick && plusPress) {
                    Message msgGripPlus = new Message();
                    msgGripPlus.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msgGripPlus);
                }
                if(isMinusLongClick && minusPress) {
                    Message msgGripMinus = new Message();
                    msgGripMinus.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msgGripMinus);
                }

            }
        }, 0, 30);
    }

    /**
     * Replaced on every onResume, and read by sendArmJoint on the main thread and by the connect
     * thread.
     */
    JWebSocketClient client;



}
