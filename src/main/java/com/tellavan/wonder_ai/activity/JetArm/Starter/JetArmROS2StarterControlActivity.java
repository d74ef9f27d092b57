/*
 * Drives a six-servo arm from an Android screen while showing the device's camera stream in a
 * WebView; targets go out as rosbridge publish messages over a WebSocket to port 9090. Sliders and
 * plus/minus buttons only set flags, and a Timer firing every 30 ms turns those flags into Handler
 * messages, so MsgCallBack runs the stepping (controlArm, servosPlus, servosMinus) on the main
 * thread. sliderValues holds the last target sent for each servo, and it changes only when
 * sendArmJoint reports that a message went out. onResume opens the socket and centres the arm once
 * connected, and onPause centres it again before disconnecting.
 */
package com.tellavan.wonder_ai.activity.JetArm.Starter;

import android.app.Activity;
import android.content.Context;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Array index 0 is bound to the views named "6" (slider6, horizontal_controller6, right_6,
 * left_6), and sendArmJoint turns it into servo id 1. So every per-servo array must keep the same
 * index order.
 */
public class JetArmROS2StarterControlActivity extends Activity implements View.OnClickListener  {

    private static final int SERVO_CLAW_MIN = 0;
    /**
     * Upper pulse limit for array index 5, which is sent as servo id 10; servos 1 to 5 use the
     * 1000 limits below instead.
     */
    private static final int SERVO_CLAW_MAX = 700;

    /**
     * JOINTn_MAX is the upper limit for array index n-1, because indices 0 to 4 go out as servo
     * ids 1 to 5.
     */
    private static final int JOINT6_MIN = 0;
    private static final int JOINT6_MAX = 1000;
    private static final int JOINT5_MIN = 0;
    private static final int JOINT5_MAX = 1000;
    private static final int JOINT4_MIN = 0;
    private static final int JOINT4_MAX = 1000;
    private static final int JOINT3_MIN = 0;
    private static final int JOINT3_MAX = 1000;
    private static final int JOINT2_MIN = 0;
    private static final int JOINT2_MAX = 1000;
    private static final int JOINT1_MIN = 0;
    private static final int JOINT1_MAX = 1000;

    /**
     * Built in onCreate with MsgCallBack, so messages posted from the Timer thread and the connect
     * thread are handled on the main thread.
     */
    private Handler mHandler;
    private String _deviceIp = "";
    private String _deviceID = "";
    JWebSocketClient client;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    /**
     * Counts 30 ms ticks toward MSG_HALF_SECOND: 15 ticks is about 450 ms. A button ACTION_DOWN
     * also zeroes it.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has been visible, guarded by the activity's lock; at 501 ticks (about 15
     * s) the bar is hidden.
     */
    private int cntTitle = 0;
    /**
     * Cycles 0 to 6, one step per MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;
    private String url;
    /**
     * One background thread runs the 30 ms task scheduled in SetTimerTaskShowHide; onDestroy
     * cancels it.
     */
    Timer timerShow = new Timer();
    private Bitmap bmp;
    private FileOutputStream photofile;

    private int speedValue = 80;

    //六个水平控制控件
    private HorizontalController[] hControllers = new HorizontalController[6];
    /**
     * Parallel to hControllers and sliderValues: each entry shows the current pulse target for
     * that index.
     */
    private TextView[] textViews = new TextView[6];
    private Vibrator mVibrator;

    // 方向：0 = 左，1 = 中，2 = 右
    private int[] hControlOriention = new int[6];
    /**
     * Current pulse target per index, starting at the 500 centre used by resetAllServo. All steps
     * are multiples of 5, so the lower bound lands exactly on 0.
     */
    private int[] sliderValues = new int[] {500, 500, 500, 500, 500, 500};
    private int servos1Value = 0;

    //左右按键
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];

    /**
     * A LongClick flag becomes true after the button has been held for more than 8 ticks. From
     * then on, each tick repeats a step while the matching Press flag stays true.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;

    /**
     * Index of the servo whose plus or minus button was last pressed; the repeat messages step
     * this index.
     */
    private int plusId = 0;
    private int minusId = 0;

    /**
     * Hold counters advanced by the timer; they reset whenever the button is up or the long click
     * has already begun.
     */
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Pulse change per step. At one step per 30 ms tick, holding a slider moves a servo from 500
     * to 1000 in 100 ticks, about 3 s.
     */
    private int step = 5;
    private boolean reseting = false;
    /**
     * Duration in seconds sent with each single step, shorter than the 30 ms tick.
     */
    private double timeInterval = 0.02;


    /**
     * Values for Message.what. MsgCallBack acts only on HIDE_VIDEO_TITLE,
     * HORIZONTAL_SLIDER_CHANGE, HALF_SECOND, SERVO_PLUS, SERVO_MINUS and RESET_ARM; any other code
     * falls through to its default branch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;		//根据位置更新滑动条位置

    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SEND_MOVE_COMMAND = 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_SWITCH_CLOSE = 13;
    public static final int MSG_CONTROL_CAMERA = 14;
    public static final int MSG_RESET_ARM = 15;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetarm_control);
        Log.e("VideoActivity","onCreate");

        // Created before any listener or the timer can post to it.
        mHandler = new Handler(new MsgCallBack());

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial WebView zoom in percent, the smaller of the height and double-width fits. For
        // example, with screenHigh 1080 and screenWidth 2340 it is min(225, 243.75) = 225.
        double showRatio = Math.min(MainActivity.screenHigh * 100.0 / 480.0, MainActivity.screenWidth *2 * 100.0 / 1920.0);
        mVideoView.setInitialScale((int) showRatio);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        // Array index 0 takes the view named 6, so the labels line up with the reversed servo
        // mapping.
        textViews[0] = (TextView) findViewById(R.id.slider6_value);
        textViews[1] = (TextView) findViewById(R.id.slider5_value);
        textViews[2] = (TextView) findViewById(R.id.slider4_value);
        textViews[3] = (TextView) findViewById(R.id.slider3_value);
        textViews[4] = (TextView) findViewById(R.id.slider2_value);
        textViews[5] = (TextView) findViewById(R.id.slider1_value);

        for(int i = 0; i < textViews.length; i++){
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }

        //自定义滑动条初始化
        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller6);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller1);

        // 1 is the centre or idle state, so no servo moves until a slider is pushed.
        for(int i = 0; i < hControlOriention.length; i++){
            hControlOriention[i] = 1;
        }

        for(int i = 0; i < hControllers.length; i++){
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener(){
                @Override
                public void onHorizontalChange(View view, int orientation) {
                    // The view tag must be a numeric string equal to the array index, or parseInt
                    // throws. Only the direction is stored here; the timer and controlArm do the
                    // moving.
                    int id = Integer.parseInt((String)view.getTag());
                    Message msg = new Message();
                    switch (orientation){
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

        //onTouch 监听[i]的改变
        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_6);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_5);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_4);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.right_3);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[5] = (ImageButton) findViewById(R.id.right_1);

        for(int i = 0 ; i < servosPlusButton.length; i++){
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The same tag-as-index rule applies to the plus buttons.
                    int id = Integer.parseInt((String)v.getTag());
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Press only records the index and starts the hold count. The timer
                            // decides when the press counts as a long click.
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                        // Release or cancel always takes one step, so a short tap moves the servo
                        // once. A hold moves it once per tick after about 270 ms, then once more
                        // on release.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isPlusLongClick = false;
                            if(plusPress == true){
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                    }
                    // Returning false lets the button still receive the event for its own
                    // pressed-state handling.
                    return false;
                }
            });
        }

        //onTouch 监听[i]的改变
        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_6);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_5);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_4);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.left_3);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[5] = (ImageButton) findViewById(R.id.left_1);

        for(int i = 0 ; i < servosMinusButton.length; i++){
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The minus buttons mirror the plus buttons, but they call servosMinus, which
                    // raises the value.
                    int id = Integer.parseInt((String)v.getTag());
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMinusLongClick = false;
                            if(minusPress == true){
                                servosMinus(id);
                            }
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }

        Intent intent = getIntent();// 获取已有的intent对象
        // The device address and id come from the launching Intent; onResume builds both URLs from
        // _deviceIp.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceID = intent.getStringExtra("deviceid");

        setVideoViewTouch();
        // Starts the 30 ms timer that drives every repeating action on this screen.
        SetTimerTaskShowHide();
    }

    public void setVideoViewTouch(){
        // Touching the video area or the WebView shows the title bar and restarts its 15 s hide
        // countdown. Returning true consumes the touch, so the WebView itself does not scroll or
        // zoom.
        videoLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                // Same lock as the timer task, so the reset cannot interleave with the timer's
                // increment.
                synchronized (JetArmROS2StarterControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmROS2StarterControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Rounds half-up to two decimals from the double's exact binary value: 0.125 gives 0.13, but
     * 2.675 is stored just below 2.675 and gives 2.67.
     */
    private double keep2DoubleValue(double value){
        BigDecimal rounded =
                new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
        return rounded.doubleValue();
    }

    //播放震动
    private void playVibrator() {
        // A 30 ms buzz that signals a servo has hit its limit.
        if(mVibrator != null){
            mVibrator.vibrate(30);
        }
    }

    /**
     * Raises the target for index id by step, up to the index's max (700 for index 5, 1000
     * otherwise). For example, from 695 it sends 700. At the limit it clamps and vibrates instead
     * of sending.
     */
    private void servosMinus(int id){
        int max = 0;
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
                max = JOINT5_MAX;
                break;
            default:
                max = SERVO_CLAW_MAX;
                break;
        }
        if(sliderValues[id] < max){
            // The stored value advances only if the message was actually sent, so it never runs
            // ahead of what the arm received.
            if(sendArmJoint(id, sliderValues[id] + step,timeInterval)){
                sliderValues[id] += step;
            }
        }else{
            sliderValues[id] = max;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Lowers the target for index id by step, down to 0. It mirrors servosMinus with a fixed lower
     * bound and no per-index limit.
     */
    private void servosPlus(int id){
        if (sliderValues[id] > 0) {
            if(sendArmJoint(id, sliderValues[id] - step,timeInterval)){
                sliderValues[id] -= step;
            }
        } else {
            sliderValues[id] = 0;
            playVibrator();
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    @Override
    protected  void onResume(){
        // Stream from the device's port 8080 for the camera topic; the value 0 below gives the
        // WebView a transparent background.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);//设置透明度
        //建立连接
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Incoming rosbridge messages are only logged; the screen uses the socket only for
        // sending.
        client =  new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }

        };
        // Keeps this attempt's client, because a later onResume may replace the field while this
        // thread is still blocked in connectBlocking.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // A stale connection is closed so that only the current client stays open.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // Short delay after connecting, then MSG_RESET_ARM centres every servo on the
                    // main thread.
                    Thread.sleep(500);
                    Message message = new Message();
                    message.what = MSG_RESET_ARM;
                    mHandler.sendMessage(message);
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
    protected void onPause(){
        // Centres the arm while the socket is still open, then disconnects. Reversing the order
        // would send nothing.
        resetAllServo();
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it stops posting before pending messages are cleared
        // below.
        timerShow.cancel();
        // Blanks the page before destroy so the stream stops loading; the field is then nulled.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView=null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends each servo to 500 over 2 s, then all six in one message over 1 s. sliderValues and the
     * labels are set to 500 whether or not the sends succeed.
     */
    private void resetAllServo(){
        int[] state = new int[] {500, 500, 500, 500, 500, 500};
        reseting = true;
        for(int id = 0; id < 6; id++){
            sendArmJoint( id, state[id],2);
            sliderValues[id] = state[id];
            textViews[id].setText(String.valueOf(state[id]));
        }
        sendArmJoint(6, state, 1);
        reseting = false;
    }


    /**
     * Runs once per tick while any slider is off-centre. It applies the same stepping rules as the
     * buttons: a right push (2) lowers the value toward 0, a left push (0) raises it toward the
     * index's max, and the centre (1) leaves that servo untouched.
     */
    private void controlArm(){
        for(int i = 0; i < hControlOriention.length; i++){
            int max = 0;
            switch (i) {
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
                    max = JOINT5_MAX;
                    break;
                default:
                    max = SERVO_CLAW_MAX;
                    break;
            }
            if(hControlOriention[i]  == 2){
                if (sliderValues[i] > 0) {
                    if(sendArmJoint(i, sliderValues[i] - step,timeInterval)){
                        sliderValues[i] -= step;
                    }
                } else {
                    sliderValues[i] = 0;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if(hControlOriention[i]  == 0){
                // The upper bound here is the max chosen in the switch above, so index 5 stops at
                // 700.
                if(sliderValues[i] < max){
                    if(sendArmJoint(i, sliderValues[i] + step,timeInterval)){
                        sliderValues[i] += step;
                    }
                }else{
                    sliderValues[i] = max;
                    playVibrator();
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }

    /**
     * Publishes one servo target as a rosbridge message, shaped like
     * {"op":"publish","topic":"/servo_controller","msg":{"position_unit":"pulse","position":[{"id":10,"position":505}],"duration":0.02}}.
     * Nothing is sent when the client is null or not open, and JSON errors are swallowed. It
     * returns true only when the message was sent, so callers update sliderValues only then.
     */
    private boolean sendArmJoint( int joint, int degree, double time) {
        // Index 5 goes out as servo id 10; indices 0 to 4 go out as ids 1 to 5.
        int send_joint = (joint == 5) ? 10 : joint + 1;
        try {
            JSONObject object=new JSONObject();
            object.put("op","publish");
            object.put("topic", "/servo_controller");
            JSONObject object1=new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject object2=new JSONObject();
            object2.put("id",send_joint);
            object2.put("position",degree);
            jsonArray.put(object2);
            object1.put("position_unit","pulse");
            object1.put("position",jsonArray);
            object1.put("duration",time);
            object.put("msg",object1);
            Log.i("tellavan3", object.toString());
            // The JSON is built and logged even when no message can be sent.
            if(this.client != null && this.client.isOpen()){
                this.client.send(object.toString());
                return true;
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sends one position entry per array element in a single message, using the same index-to-id
     * mapping. Its result is true whether or not anything was sent, and jointCount does not affect
     * the message.
     */
    private boolean sendArmJoint( int jointCount, int[] joint, double time) {
        try {
            JSONObject object=new JSONObject();
            object.put("op","publish");
            object.put("topic", "/servo_controller");
            JSONObject object1=new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (int i=0; i < joint.length; i++) {
                JSONObject object2 = new JSONObject();
                object2.put("id", (i == 5) ? 10 : i + 1);
                object2.put("position", joint[i]);
                jsonArray.put(object2);
            }
            object1.put("position_unit","pulse");
            object1.put("position",jsonArray);
            object1.put("duration",time);
            object.put("msg",object1);
            Log.i("tellavan3", object.toString());
            if(this.client != null && this.client.isOpen()){
                this.client.send(object.toString());
            }


        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(this.getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap's result picks the toast; on success the toast shows the photo folder
                // from SearchDeviceActivity.photofile_path.
                if(DisplayUtils.getBitmap(mVideoView) == true) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.reset_arm:
                resetAllServo();
                break;
        }
    }

    //创建一个“隐藏控件”的循环任务
    private void SetTimerTaskShowHide() {
        // The task runs every 30 ms on the Timer thread from the moment it is scheduled. It only
        // posts messages, so all view and servo work happens in MsgCallBack.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetArmROS2StarterControlActivity.this) {
                if( titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle ++;
                    // The bar must stay visible for more than 500 ticks before the hide message is
                    // posted; hiding it early also resets the count.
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


                // This counter is not under the lock, and a button press also zeroes it.
                timerCnt ++;

                if (timerCnt >= 15) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                // One MSG_HORIZONTAL_SLIDER_CHANGE per tick covers all sliders, because controlArm
                // loops over every index.
                boolean hControllerMove = false;
                for(int i = 0; i < hControlOriention.length; i++){
                    if(hControlOriention[i]  == 0
                            || hControlOriention[i]  == 2 ){
                        hControllerMove = true;
                    }
                }

                if(hControllerMove == true){
                    msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }


                // With the 30 ms period, the ninth tick held (about 270 ms) sets the long-click
                // flag.
                if(plusPress == true && isPlusLongClick == false){
                    plusLongClickCnt += 1;
                    if(plusLongClickCnt > 8){
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                }else{
                    plusLongClickCnt = 0;
                }

                if(minusPress == true && isMinusLongClick == false){
                    minusLongClickCnt += 1;
                    if(minusLongClickCnt > 8){
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                }else{
                    minusLongClickCnt = 0;
                }

                // Once the long click has started, one step message is posted per tick until
                // ACTION_UP clears plusPress.
                if(isPlusLongClick == true && plusPress == true){
                    msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }

                if(isMinusLongClick == true && minusPress == true){
                    msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }


            }
        }, 0, 30);
    }


    // Handler 的回调消息方法
    class MsgCallBack implements Handler.Callback {
        /**
         * Runs on the main thread and maps each message code to the action it triggers. Returning
         * true marks every message as handled, including codes that do nothing.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;
                case MSG_HALF_SECOND:
                    // Wraps after 6, so Heartbeat cycles through 0 to 6.
                    Heartbeat++;
                    if( Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SERVO_PLUS:
                    // Uses the index stored on ACTION_DOWN, because the message carries no servo
                    // id.
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_RESET_ARM:
                    // Posted once by the connect thread after the socket opens.
                    resetAllServo();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}
