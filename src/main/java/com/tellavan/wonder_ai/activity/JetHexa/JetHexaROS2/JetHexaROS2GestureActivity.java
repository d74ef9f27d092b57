/*
 * Shows the robot's hand-trajectory video stream in a WebView and switches its gesture recognition
 * on and off over a WebSocket to port 9090 on the same device. Each onResume loads the stream,
 * builds a new client and connects it on a background thread, which then sends the mode-enter
 * request; onPause closes the client and sets it to null. The switch sends set-running true or
 * false, and back or the left button sends mode-exit before finishing. A 50 ms Timer posts
 * messages to a main-thread Handler, which hides the title bar after inactivity and sends periodic
 * heartbeats.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.GestureShareTipPromptDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaROS2GestureActivity extends Activity implements View.OnClickListener {

    private String _deviceIp = "";
    private String _deviceId = "";

    private WebView mVideoView;
    private FileOutputStream photofile;
    private Bitmap bmp;

    private TextView startFuncTv,titleText;
    private RelativeLayout titleLayout;

    private LinearLayout videoLayout;
    private SwitchButton switchButton;

    JWebSocketClient client;

    /**
     * Counts 50 ms timer ticks; every sixth tick posts MSG_HALF_SECOND, so that message actually
     * arrives about every 300 ms.
     */
    private int timerCnt = 0;

    /**
     * Counts MSG_HALF_SECOND messages; the heartbeat goes out on the seventh, about every 2.1 s (7
     * x 300 ms).
     */
    private int Heartbeat = 0;

    /**
     * selectMode and selectModeBck form a backup pair: success copies the current mode into the
     * backup, and failure restores it.
     */
    private int selectMode = 0;

    private int selectModeBck = 0;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;

    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Timer ticks since the title bar was last touched, guarded by the activity's monitor because
     * both the timer thread and the UI thread write it.
     */
    private int cntTitle = 0;

    private Handler mHandler;

    Timer timerShow = new Timer();

    private boolean m_TaskFlag;

    private boolean stopFlag = false;

    private int timerURL = 0;

    private String url;

    /**
     * Set just before onResume unchecks the switch, so the listener can ignore the change that
     * this causes.
     */
    private boolean resumeSetCheck = false;

    private String service = "hand_gesture";

    private double adjustValue = 1.33;

    private int video_Width=640;

    private int video_Height=480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jethexaros2_gesture);

        // The callback runs on the main thread, so timer ticks that arrive through it can touch
        // views and the client safely from the UI side.
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");


        titleLayout = findViewById(R.id.titleView);
        setVideoShow();

        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.gesture_control);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);


        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(), R.string.start_control, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck =  false;
                }else {
                    // the reset done in onResume must not send a stop command
                    if (resumeSetCheck){
                        resumeSetCheck =  false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(), R.string.stop_control, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    private void setVideoShow(){
        // "400" is checked first, so an id containing both "400" and "480" gets the 400-line
        // settings; a null or non-matching id keeps 480 and 1.33.
        if (_deviceId != null && _deviceId.contains("400")) {
            video_Height = 400;
            adjustValue = 1.6;
        }else if (_deviceId != null && _deviceId.contains("480")) {
            video_Height = 480;
            adjustValue = 1.33;
        }

        mVideoView = (WebView) findViewById(R.id.video);

        // setInitialScale takes a percentage: for a 1080 x 2340 screen and height 480, mRate1 =
        // 225 and mRate2 = 2340*100/640*3/4.2 ≈ 261, so the scale is 225.
        double mRate1 = (MainActivity.screenHigh*100.0)/(double) video_Height;
        double mRate2 = (MainActivity.screenWidth*100.0/(double) 640)* 3.0/4.2;

        int scale = (int) Math.min(mRate1,mRate2);
        mVideoView.setInitialScale(scale);
    }


    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/hand_trajectory/image_result";

        mVideoView.loadUrl(url);
        stopFlag = false;

        // A new client is created on every resume because onPause closes the previous one and sets
        // it to null.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;
        // Unchecking here resets the switch after returning; resumeSetCheck keeps this from
        // sending a stop command through the listener.
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread holds its own reference so it can tell whether the field was replaced or
        // nulled while connectBlocking was waiting.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If onPause or a later onResume replaced the client during the connect, this
                    // connection is stale; it is closed instead of sending mode-enter.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing first and then setting stopFlag means the timer skips its work while paused,
        // including heartbeats and the title countdown.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading blank content before destroy stops the MJPEG stream request, and removing queued
        // messages keeps MSG_HIDE_VIDEO_TITLE from touching views after destroy.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video area shows the title bar and restarts its hide countdown;
                // returning true consumes the event.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaROS2GestureActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Publishes an absolute head pose (rotation y 0.3, 0.5 s duration); the message is dropped
     * without notice when the client is not open or building the JSON fails.
     */
    public void sendRestHeadCmd() {
        try{
            JSONObject sendCar = new JSONObject();
            sendCar.put("op", "publish");
            sendCar.put("topic", "/jethexa_controller/set_head_absolute");

            JSONObject msg = new JSONObject();

            JSONObject left_motion = new JSONObject();
            left_motion.put("x", 0.0);
            left_motion.put("y", 0.3);
            left_motion.put("z", 0.0);
            msg.put("rotation", left_motion);
            msg.put("duration",0.5);

            sendCar.put("msg", msg);

            Log.i("tellavan2",sendCar.toString());

            // double check to make sure client connected.
            if (null != client && client.isOpen()) {
                client.send(sendCar.toString());
            }
        }
        catch (Exception e){}
    }

    private void disconnectAllSocket(){
        try {
            if (null != client) {
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The field is cleared in finally so that even a failing close leaves every later null
            // check skipping sends.
            client = null;
        }
    }

    /**
     * Builds a call_service request with the flag under args.data; like the head command, it sends
     * nothing unless the client is open.
     */
    public void sendRunningCmd(boolean isRunning) {
        try{
            JSONObject sendCar = new JSONObject();
            sendCar.put("op", "call_service");
            sendCar.put("service", "/hand_gesture/set_running");

            JSONObject msg = new JSONObject();
            msg.put("data", isRunning);
            sendCar.put("args", msg);

            System.out.println(sendCar.toString());

            // double check to make sure client connected.
            if (null != client && client.isOpen()) {
                client.send(sendCar.toString());
            }
        }
        catch (Exception e){}
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.video_take_photo:
                // getBitmap reports success as a boolean, and the toast names the save folder from
                // SearchDeviceActivity.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    String tips = getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path;
                    Toast.makeText(getBaseContext(), tips, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.instruction_btn:
                GestureShareTipPromptDialog.createDialog(getFragmentManager(), "JetHexa");
                break;

        }
    }

    private void SetTimerTaskShowHide(){
        TimerTask task = new TimerTask(){
            public void run() {
                Message msg;
                if(stopFlag){
                    return;
                }

                // Reads the title's visibility and updates cntTitle under the same lock as the
                // touch listener; after 501 visible ticks (about 25 s) it asks the handler to hide
                // the bar.
                synchronized (JetHexaROS2GestureActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                // 50ms
                msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if(timerCnt >= 6){
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                if(timerURL>100){
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);

                    timerURL = 0;
                }
            }
        };
        timerShow.schedule(task, 0, 50);
    }
    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                // Value 1 is MSG_HIDE_VIDEO_TITLE.
                case 1:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeats need an open client; if none is open, the count still resets, so
                    // the next attempt comes one full period later.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }

                        Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;

                default:
                    break;
            }
            return true;
        }
    }

}
