/*
 * Streams a robot camera feed into a WebView and drives a lidar feature over a websocket using
 * JSON messages with "op" set to call_service or publish. onCreate wires three switches that
 * select running modes 1, 2 and 3, or idle mode 0 when all are off, and two seek bars whose values
 * are saved in SharedPreferences and pushed by sendParameters. Each onResume loads the stream URL,
 * builds a new websocket client and connects it on a background thread, which then enters the
 * mode, sends parameters and publishes a traveling command; onPause closes and nulls that client.
 * A 50 ms Timer task hides the title bar after inactivity and posts half-second ticks whose
 * handler sends a heartbeat every 2 s. The client field and the touch counter cntTitle are shared
 * between the UI thread and other threads.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaROS2RadarActivity extends Activity implements View.OnClickListener{

    /**
     * Built in onCreate on the main thread, so timer ticks and switch listeners post here and
     * their UI work runs on the main thread.
     */
    private Handler mHandler;
    private WebView mVideoView;
    private Bitmap bmp;
    private RelativeLayout titleLayout;     //顶部布局
    private FileOutputStream photofile;

    /**
     * Both come from the intent extras and may be null; the IP builds the stream and websocket
     * URLs, and the id picks the video height in setVideoShow.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 50 ms timer ticks and is reset at 10, giving one MSG_HALF_SECOND every 500 ms.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;              //心跳计时
    private int selectMode = 0;             //选择模式
    private int selectModeBck = 0;          //选择模式备份
    private boolean m_TaskFlag;            //任务标志位
    /**
     * Timer ticks since the last touch while the title is visible; the timer thread and touch
     * listeners both write it, so each access locks on the activity.
     */
    private int cntTitle = 0;

    /**
     * Runs the single task scheduled by SetTimerTaskShowHide and is cancelled in onDestroy.
     */
    Timer timerShow = new Timer();          //隐藏顶部定时器
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * hide or heartbeat messages are posted.
     */
    private boolean stopFlag = false;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;       //隐藏顶部文件
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;               //播放成功
    public static final int MSG_PLAYTYPE_FAIL = 8;                  //播放失败

    public static final int MSG_START_AVOID = 9;
    public static final int MSG_STOP_AVOID = 10;
    public static final int MSG_START_FOLLOW = 11;
    public static final int MSG_STOP_FOLLOW = 12;

    /**
     * Set in onResume just before all switches are unchecked, so an off-callback caused by that
     * reset returns without sending idle mode; turning any switch on clears it.
     */
    private boolean resumeSetCheck = false;

//****lidar*****//
    private SharedPreferences sp;

    private LinearLayout videoLayout;

    /**
     * Used to build service paths such as /lidar_app/set_param and passed to the JSONutils mode
     * helpers.
     */
    private String service = "lidar_app";

    private SwitchButton avoidSwitch;
    private SwitchButton followSwitch;
    private SwitchButton alertSwitch;

    private SeekBar distanceSeekBar;
    private TextView distanceTv;
    /**
     * Slider progress p maps to (p + 3) / 10, so progress 2 gives 0.5.
     */
    double distancThreshole = 0.5;

    private SeekBar scanAngleSeekBar;
    private TextView scanAngleTv;
    /**
     * Sent as the second element of the set_param data array.
     */
    int angleThreshold = 90;

    private SeekBar speedSeekBar;
    private TextView speedTv;
    /**
     * Slider progress p maps to (p + 2) / 100, so 0.08 corresponds to progress 6.
     */
    double speedValue = 0.08;

    private double adjustValue = 1.33;
    /**
     * setVideoShow divides the screen size by these to compute the WebView's initial zoom.
     */
    private int video_Width = 640;
    private int video_Height = 480;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethexaros2_radar);
        mHandler = new Handler(new MsgCallBack());

        //获取数传界面传递过来的数值
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        setVideoShow();

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        //****lidar****//

        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        // Turning this on sends running mode 1, but only while the socket is open; the switch
        // still changes state if it is not.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) {

                    if (client != null && client.isOpen()){
                        //运行模式
                        client.send(JSONutils.sendRunningMode(service,1));
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }

                    // Unchecking the other two keeps at most one mode on; the flag is cleared
                    // after those calls, so a pending reset skip can be used up by them.
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;


                } else {

                    // This off-callback came from the reset in onResume, so it is consumed without
                    // sending anything.
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }

                    // Idle mode 0 is sent only when all three switches are off, so turning this
                    // one off because another was turned on sends nothing.
                    if ((followSwitch.isChecked() == false) && alertSwitch.isChecked() == false){
                        if (client != null && client.isOpen()){
                            //空闲模式
                            client.send(JSONutils.sendRunningMode(service,0));
                            msg.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(msg);
                        }
                    }


                }
            }
        });

        followSwitch = (SwitchButton) findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) {

                    if (client != null && client.isOpen()){
                        //运行模式
                        client.send(JSONutils.sendRunningMode(service,2));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;

                } else {

                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }

                    if ((avoidSwitch.isChecked() == false) && (alertSwitch.isChecked() == false)){
                        if (client != null && client.isOpen()){
                            //空闲模式
                            client.send(JSONutils.sendRunningMode(service,0));

                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }

                }
            }
        });

        alertSwitch = (SwitchButton) findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) {

                    if (client != null && client.isOpen()){
                        //运行模式
                        client.send(JSONutils.sendRunningMode(service,3));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;

                } else {

                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }

                    if ((avoidSwitch.isChecked() == false) && (followSwitch.isChecked() == false)){
                        if (client != null && client.isOpen()){
                            //空闲模式
                            client.send(JSONutils.sendRunningMode(service,0));

                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }

                }
            }
        });


        // Both slider values persist in this private preferences file across launches.
        sp = getSharedPreferences("jethexapro",MODE_PRIVATE);
        //保留2位小数
        distancThreshole = sp.getFloat("jethexapro_distance", 0.5f);
        // The stored float widens to an inexact double, for example 0.7f becomes about 0.69999999;
        // rounding to 0.7 lets (int)(0.7 * 10) - 3 give progress 4 instead of 3.
        distancThreshole = keep2DoubleValue(distancThreshole);


        distanceTv = (TextView) findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);

        distanceTv.setText(String.valueOf(distancThreshole));
        distanceSeekBar.setProgress((int)(distancThreshole*10) - 3);

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the value and label; the service call and the save happen
                // once, when the finger lifts.
                distancThreshole = (double) (distanceSeekBar.getProgress() + 3) / 10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                distancThreshole = (double) (distanceSeekBar.getProgress() + 3) / 10.0;

                sendParameters();

                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));

                // Saved as a float and reread, then rounded, in the next onCreate.
                sp.edit().putFloat("jethexapro_distance",(float)distancThreshole).apply();

            }
        });



        speedValue = sp.getFloat("jethexapro_radar_speed", 0.08f);
        // Rounded for the same reason as the distance, so the progress computed below matches the
        // saved value.
        speedValue = keep2DoubleValue(speedValue);

        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);

        speedTv.setText(String.valueOf(speedValue));
        speedSeekBar.setProgress((int)(speedValue*100) - 2);

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = (double) (speedSeekBar.getProgress() + 2) / 100.0;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = (double) (speedSeekBar.getProgress() + 2) / 100.0;

                sendParameters();

                speedTv.setText(String.valueOf(speedValue));

                sp.edit().putFloat("jethexapro_radar_speed",(float)speedValue).apply();
            }
        });


        // Touch handlers need videoLayout and mVideoView, which are both assigned above.
        setVideoViewTouch();

        //定时器
        SetTimerTaskShowHide();

    }

    private void setVideoShow()
    {
        // An id containing "400" wins, because it is checked first; an id with neither substring
        // keeps the 640x480 defaults.
        if (_deviceId != null && _deviceId.contains("400"))
        {
            video_Height = 400;
            adjustValue = 1.6;
        }
        else if (_deviceId != null && _deviceId.contains("480"))
        {
            video_Height = 480;
            adjustValue = 1.33;
        }

        mVideoView = (WebView) findViewById(R.id.video);

        // Takes the smaller of the height fit and a width fit shrunk by 3/4.2. Example: a
        // 1080x2340 screen with height 480 gives 225 and about 261, so the initial scale is 225
        // percent.
        double scaleValue1 = MainActivity.screenHigh *100.0 / video_Height;
        double scaleValue2 = MainActivity.screenWidth*100.0 / video_Width*3.0/4.2;
        double scaleVideo = Math.min(scaleValue1, scaleValue2);
        mVideoView.setInitialScale((int)scaleVideo);
    }

    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // The stream server listens on port 8080 and the websocket on port 9090, both on the
        // device IP.
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        stopFlag = false;

        URI uri1 = URI.create("ws://" + _deviceIp + ":9090");

        // Unchecking the switches here resets the mode UI for the fresh connection.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        // A new client is created on each resume; incoming messages are only logged.
        client = new JWebSocketClient(uri1) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The local copy lets the thread check, after the blocking connect, whether onPause nulled
        // the field or a later resume replaced it, and close this stale connection if so.
        final JWebSocketClient wsClient = client;
        final Thread sendcmd = new Thread("sendThread") {
            @Override
            public void run() {
                //connect to websocket server
                try {
                    wsClient.connectBlocking();

                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()){

                        //进入模式
                        wsClient.send(JSONutils.modeEnter(service));

                        // The 300 ms pauses space out mode entry, parameters and the traveling
                        // command; the latter two go through the client field, not wsClient.
                        Thread.sleep(300);
                        sendParameters();
                        Thread.sleep(300);
                        sendAttentionCmd();

                    }

                } catch (Exception e){

                    // A failed connect is only printed; there is no retry until the next onResume.
                    e.printStackTrace();

                }

            }
        };
        sendcmd.start();

        super.onResume();
    }

    protected void onPause() {
        // After this, client is null, so every guarded send becomes a no-op until onResume
        // reconnects.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {

        // Loads an empty page to stop the stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);

        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        // Drops queued messages so no handler case touches views after destruction.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    public void setVideoViewTouch()
    {
        // Touching either view shows the title and restarts the 25 s hide countdown; returning
        // true consumes the event, so the WebView never receives it.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //显示标题
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaROS2RadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                titleLayout.setVisibility(View.VISIBLE);      //显示标题
                synchronized (JetHexaROS2RadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Runs on the main thread through mHandler; unknown codes, including the switch start and stop
     * codes, fall to default.
     */
    class MsgCallBack implements Handler.Callback
    {
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:      //隐藏标题
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // Counts half-second ticks; at 4, that is every 2 s, it sends a heartbeat if
                    // the socket is open.
                    Heartbeat++;
                    if (Heartbeat >= 4)
                    {
                        Heartbeat = 0;
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    /**
     * Sends distance, angle and speed together as one set_param call, so any slider change resends
     * all three values.
     */
    private void sendParameters(){
        try {

            JSONObject msgObj = new JSONObject();
            msgObj.put("op", "call_service");
            msgObj.put("service", "/" +service+ "/" + "set_param");

            JSONObject argsObj = new JSONObject();

            JsonArray array = new JsonArray();

            array.add(distancThreshole);
            array.add(angleThreshold);
            array.add(speedValue);

            // org.json does not know Gson's JsonArray, so it writes the array as a quoted string,
            // for example "[0.5,90,0.08]".
            argsObj.put("data", array);
            msgObj.put("args", argsObj);


            String msgStr = msgObj.toString();
            // Removing the quotes around the brackets turns data into a real JSON array:
            // "data":[0.5,90,0.08].
            String msgStr2 = msgStr.replace("\"[", "[").replace("]\"", "]");
            Log.i("tellavan2", msgStr2);

            if (client != null && client.isOpen()){
                client.send(msgStr2);
            }

        } catch (Exception ee) {
        }
    }

    /**
     * Calls set_threshold with one number as args.data.
     */
    private void sendDistanceThreshold(double threshold) {
        try {
            JSONObject msgObj = new JSONObject();
            msgObj.put("op", "call_service");
            msgObj.put("service", "/" +service+ "/" + "set_threshold");
            JSONObject argObj = new JSONObject();
            argObj.put("data", threshold);
            msgObj.put("args", argObj);
            System.out.println(msgObj.toString());
            if (client != null && client.isOpen()){
                client.send(msgObj.toString());
            }
        } catch (Exception ee) {

        }
    }

    /**
     * Calls set_scan_angle with one number as args.data, built the same way as the threshold call.
     */
    private void sendScanAngleThreshold(double threshold) {
        try {
            JSONObject msgObj = new JSONObject();
            msgObj.put("op", "call_service");
            msgObj.put("service", "/" +service+ "/" + "set_scan_angle");
            JSONObject argObj = new JSONObject();
            argObj.put("data", threshold);
            msgObj.put("args", argObj);
            System.out.println(msgObj.toString());
            if (client != null && client.isOpen()){
                client.send(msgObj.toString());
            }
        } catch (Exception ee) {

        }
    }

    /**
     * Publishes to /controller/traveling with gait -2, interrupt true and time 1; it is sent once,
     * after parameters, when a connection opens.
     */
    public void sendAttentionCmd() {

        try {

            JSONObject msgObj = new JSONObject();
            msgObj.put("op", "publish");
            msgObj.put("topic", "/controller/traveling");

            JSONObject msg2 = new JSONObject();
            msg2.put("gait", -2);
            msg2.put("interrupt", true);
            msg2.put("time", 1);

            msgObj.put("msg", msg2);
            String msgstr = msgObj.toString();
            Log.i("tellavan2", msgstr);

            if (client != null && client.isOpen()){
                client.send(msgstr);
            }

        } catch (Exception e) {

        }
    }

    /**
     * BigDecimal keeps the exact binary value of d, then rounds half-up to two decimals; for
     * example 0.08f widened to 0.0799999982 becomes 0.08.
     */
    private double keep2DoubleValue(double d){
        return new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 关闭连接
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulling in finally means a close that throws still leaves no client, so later sends
            // are skipped.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {

        // Mode exit is sent only when the socket is open; the activity finishes either way.
        if (client != null && client.isOpen()){
            client.send(JSONutils.modeExit(service));   //退出模式
        }
        finish();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Same exit path as the back button.
            case R.id.left_button:
                if (client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));   //退出模式
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:

                // DisplayUtils.getBitmap reports success as a boolean; the success toast appends
                // the shared photo path.
                if(DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);      //隐藏标题
                break;
            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {

        // Runs on the Timer's own thread every 50 ms, so any UI change is posted to mHandler
        // rather than made here.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag)
                    return;

                //判断隐藏标题是否打开
                synchronized (JetHexaROS2RadarActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // 500 ticks of 50 ms is 25 s without a touch; the counter is reset after the
                    // hide message is posted.
                    if (cntTitle > 500)     //25s 无操作
                    {
                        Message msg =new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                {
                    // A hidden title keeps the counter at 0, so the countdown starts fresh when
                    // the title is shown again.
                    cntTitle = 0;
                }
                }

                timerCnt ++;
                if(timerCnt >= 10)      //500ms
                {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

            }
        }, 0, 50);      //50ms
    }


    //**************************jwebsocket**********************

    // JWebSocketClient
    JWebSocketClient client;
    /**
     * Rebuilt from the device IP on every resume.
     */
    private String url;
}
