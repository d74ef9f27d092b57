/*
 * Drives a robot sorting screen for the device at the IP passed in the intent. A WebView shows the
 * device's image stream on port 8080, and a WebSocket on port 9090 carries the mode, running,
 * target and heartbeat commands for the object_sorting service. Each resume reloads the stream,
 * starts a 50 ms Timer and replaces the socket with a new one, which connects on a background
 * thread and then enters the mode; each pause cancels the timer and sends the mode exit. The Timer
 * thread only updates counters and posts messages, so hiding the title, toggling the task flag and
 * sending heartbeats happen in MsgCallBack on the UI thread. Six checkboxes choose colour and tag
 * targets, but they only send while the switch is on; turning the switch on starts sorting and
 * resends every checked target.
 */
package com.tellavan.wonder_ai.activity.JetMaxPro;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetMaxProColorSortingActivity extends Activity implements View.OnClickListener {
    /**
     * Values of Message.what that the timer task posts to mHandler and that MsgCallBack switches
     * on.
     */
    public static final int MSG_HIDE_VIDEO_TITLE        = 1;
    public static final int MSG_HIDE_HANDSHAKE          = 2;
    public static final int MSG_SEND_TASK               = 3;
    public static final int MSG_HIDE_ATTITUDE           = 4;
    public static final int MSG_HALF_SECOND             = 5;
    public static final int MSG_DISTANCE_UPDATA         = 6;
    public static final int MSG_PLAYTYPE_SUCCESS        = 7;
    public static final int MSG_PLAYTYPE_FAIL           = 8;

    private WebView   mVideoView;
    private RelativeLayout titleLayout;
    /**
     * Filled from the "deviceip" extra and used for both the stream URL and the socket URI; if the
     * extra is absent it is null and both addresses contain the text null.
     */
    private String  _deviceIp = "";
    private Handler mHandler;
    private LinearLayout videoLayout;
    /**
     * Timer ticks since the last MSG_HALF_SECOND; runs 0 to 5 and is reset on the sixth tick.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat goes out when it passes 6, and then it resets.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    /**
     * Copy of selectMode taken on MSG_PLAYTYPE_SUCCESS and written back into selectMode on
     * MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; both the timer thread and the touch listeners write
     * it, so every access holds the activity lock.
     */
    private int cntTitle = 0;
    private CheckBox redCheck;
    private CheckBox greenCheck;
    private CheckBox blueCheck;
    private CheckBox tag1;
    private CheckBox tag2;
    private CheckBox tag3;
    Timer timerShow;
    private SwitchButton switchButton;
    /**
     * Set in onPause so that a timer tick already under way when the timer is cancelled returns
     * without posting anything.
     */
    private boolean stopFlag = false;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private String url;
    private int timerURL = 0;

    /**
     * True while onResume forces the switch off, so the switch listener can tell that change apart
     * from a user turning sorting off.
     */
    private boolean resumeSetCheck = false;
    /**
     * Service name passed to every JSONutils builder for mode enter and exit, running and
     * heartbeat messages.
     */
    private String service = "object_sorting";

    /**
     * Replaced on each resume and set to null by disconnectAllSocket; the connect thread compares
     * its own client with this field to detect that it is stale.
     */
    JWebSocketClient client;

    //定时器任务
    private boolean m_TaskFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetarmpro_object_sorting);

        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView  = (WebView) findViewById(R.id.video);

        //动态修改视频缩放比例
        double scaleHeight = (MainActivity.screenHigh-150) * 100.0 / (MainActivity.videoHeight);
        double scaleWidth = MainActivity.screenWidth * 100.0 * 7 / (MainActivity.videoWidth * 9);
        // The scale is a percentage, and the smaller ratio wins so the frame fits both ways: the
        // height leaves 150 px for the rest of the UI, and the width takes 7/9 of the screen. For
        // a 1920x1080 screen and 640x480 video, height gives 930*100/480 = 193.75 and width gives
        // 1920*700/5760 = 233.3, so the scale is 193.
        int initialScale = (int) Math.min(scaleHeight, scaleWidth);
        mVideoView.setInitialScale(initialScale);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        redCheck = findViewById(R.id.red_checkbox);
        // While the switch is off or the socket is closed, a change is only kept in the checkbox
        // state, and the switch listener resends it once sorting is turned on.
        redCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!switchButton.isChecked()){
                    return;
                }

                if ((client == null) || (!client.isOpen())) {
                    return;
                }

                if (isChecked){
                    sendTargetCmd("red", true);
                }else {
                    sendTargetCmd("red", false);
                }
            }
        });

        greenCheck = findViewById(R.id.green_checkbox);
        greenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!switchButton.isChecked()){
                    return;
                }
                if ((client == null) || (!client.isOpen())) {
                    return;
                }

                if (isChecked){
                    sendTargetCmd("green", true);
                }else {
                    sendTargetCmd("green", false);
                }
            }
        });

        blueCheck = findViewById(R.id.blue_checkbox);
        blueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!switchButton.isChecked()){
                    return;
                }
                if ((client == null) || (!client.isOpen())) {
                    return;
                }

                if (isChecked){
                    sendTargetCmd("blue", true);
                }else {
                    sendTargetCmd("blue", false);
                }
            }
        });

        // The tag boxes use the layout ids checkbox4 to checkbox6 and the same guards as the
        // colour boxes, sending the names tag1 to tag3.
        tag1 = findViewById(R.id.checkbox4);
        tag1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!switchButton.isChecked()){
                    return;
                }
                if ((client == null) || (!client.isOpen())) {
                    return;
                }

                if (isChecked){
                    sendTargetCmd("tag1", true);
                }else {
                    sendTargetCmd("tag1", false);
                }
            }
        });

        tag2 = findViewById(R.id.checkbox5);
        tag2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!switchButton.isChecked()){
                    return;
                }
                if ((client == null) || (!client.isOpen())) {
                    return;
                }

                if (isChecked){
                    sendTargetCmd("tag2", true);
                }else {
                    sendTargetCmd("tag2", false);
                }
            }
        });

        tag3 = findViewById(R.id.checkbox6);
        tag3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!switchButton.isChecked()){
                    return;
                }
                if ((client == null) || (!client.isOpen())) {
                    return;
                }

                if (isChecked){
                    sendTargetCmd("tag3", true);
                }else {
                    sendTargetCmd("tag3", false);
                }
            }
        });

        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    if ((client == null) || (!client.isOpen())) {

                    }else{
                        // The running command goes first, and then every checked target is resent,
                        // because changes made while the switch was off were never sent.
                        client.send(JSONutils.sendRunning(service, true));
                        if (redCheck.isChecked()) {
                            sendTargetCmd("red", true);
                        }
                        if (greenCheck.isChecked()) {
                            sendTargetCmd("green", true);
                        }
                        if (blueCheck.isChecked()) {
                            sendTargetCmd("blue", true);
                        }
                        if (tag1.isChecked()) {
                            sendTargetCmd("tag1", true);
                        }
                        if (tag2.isChecked()) {
                            sendTargetCmd("tag2", true);
                        }
                        if (tag3.isChecked()) {
                            sendTargetCmd("tag3", true);
                        }
                    }
                    // Cleared even when the socket is closed, so that a later switch-off by the
                    // user is not mistaken for the one forced by onResume.
                    resumeSetCheck = false;
                }else{
                    // This branch consumes the switch-off that onResume forces, so that resuming
                    // neither sends a stop command nor shows the stop toast.
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if ((client == null) || (!client.isOpen())) {

                    }else {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(JetMaxProColorSortingActivity.this, R.string.stop_sorting, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        setVideoViewTouch();
    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // Image topic published by the object_sorting node on the device's port 8080 stream
        // server.
        url += ":8080/stream?topic=/object_sorting/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // onPause cancels the timer, so each resume starts a new one.
        timerShow = new Timer();
        SetTimerTaskShowHide();

        // WebSocket 连接
        URI uri = URI.create("ws://" +_deviceIp+":9090");
        // Must be set before setChecked(false) so that the listener, which runs during that call,
        // sees the flag.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // Closes the previous resume's socket before a new client takes its place in the field.
        disconnectAllSocket();
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Capturing this resume's client lets the thread notice whether a later onResume or
        // onDestroy replaced or cleared the field while connectBlocking was waiting.
        final JWebSocketClient wsClient = client;
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // A socket that is no longer current is closed instead of entering the mode,
                    // so only the newest connection sends the mode enter.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // The socket is kept open across a pause; only the next onResume or onDestroy closes it.
        timerShow.cancel();

        if ((client != null) && (client.isOpen())) {
            client.send(JSONutils.modeExit(service));
        }

        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Setting client to null here also makes a connect thread that is still pending close its
        // socket when connectBlocking returns.
        disconnectAllSocket();
        // Loads an empty page to stop the stream before the WebView is destroyed and the field is
        // cleared.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Drops queued messages so that none reach handlers after the views are torn down.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the thread that built mHandler in onCreate, which is the UI thread, so view changes
     * made here are allowed.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    //发送定时任务
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    //Timer发送心跳
                    Heartbeat++;
                    // MSG_HALF_SECOND arrives every 6 ticks of 50 ms, which is 300 ms, so sending
                    // on the seventh message gives a heartbeat about every 2.1 s.
                    if (Heartbeat > 6){
                        if ((client != null) && (client.isOpen())) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // 记录当前系统模式
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    // 还原当前系统模式
                    selectMode = selectModeBck;
                    break;
            }
            // Returning true marks each message as handled, so Handler does not fall back to its
            // own handleMessage.
            return true;
        }
    }

    /**
     * A touch on the video or on its container shows the title bar and restarts its hide
     * countdown; returning true consumes the touch, so the WebView's own touch handling does not
     * run.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxProColorSortingActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxProColorSortingActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Builds a rosbridge-style call_service request for /object_sorting/set_target, with the
     * target name in data_str and add or remove in data_bool. For example, sendTargetCmd("red",
     * true) sends args {"data_str":"red","data_bool":true}. The request is logged even when it is
     * not sent, and any exception ends the call without sending.
     */
    public void sendTargetCmd(String cmd, boolean flag){
        try {
            JSONObject json = new JSONObject();

            json.put("op", "call_service");
            json.put("service", "/object_sorting/set_target");

            JSONObject parm = new JSONObject();
            parm.put("data_str", cmd);
            parm.put("data_bool",flag);

            json.put("args", parm);
            Log.i("tellavan3", json.toString());

            if ((client != null) && (client.isOpen())) {
                client.send(json.toString());
            }
        }catch (Exception e){

        }
    }
    /**
     * The finally block nulls client even if close throws, which the connect thread in onResume
     * relies on.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap captures the WebView and returns whether it succeeded; on success the
                // toast appends SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Schedules a task on timerShow that starts at once and repeats every 50 ms, so timerShow must
     * already be a fresh Timer. The task runs on the Timer thread and only counts ticks and posts
     * messages, leaving view changes to MsgCallBack.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Catches a tick that was already running when onPause cancelled the timer.
                if (stopFlag){
                    return;
                }

                //  判断隐藏标题栏
                synchronized (JetMaxProColorSortingActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // Hides the title once it has been visible for 501 ticks, about 25 s; hiding
                    // it any other way resets the count.
                    if (cntTitle > 500){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                }

                //  任务发送
                Message message = new Message();
                // Posted on every tick, so m_TaskFlag flips every 50 ms.
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                //  心跳
                timerCnt++;
                // Fires on every sixth tick, that is every 300 ms.
                if (timerCnt >= 6)
                {
                    Message message3 = new Message();
                    message3.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message3);
                    timerCnt = 0;
                }

                //  URL
                timerURL++;
                // Posts MSG_HIDE_HANDSHAKE every 101 ticks, about 5 s.
                if (timerURL > 100)
                {
                    Message message4 = new Message();
                    message4.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message4);
                    timerURL = 0;
                }
            }
        },0,50);
    }
}
