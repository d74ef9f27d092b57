/*
 * Drives a robot's lidar app from a phone screen: it shows the device's camera stream in a WebView
 * on port 8080 and talks to the device over a WebSocket on port 9090. Each onResume opens a new
 * socket, and once it connects it sends a mode-enter message followed by the current parameters.
 * Three switches pick one running mode at a time, and three seek bars set distance, scan angle and
 * speed, which are saved to SharedPreferences and sent when a drag ends. A 50 ms timer hides the
 * title bar after a period with no touches and drives a heartbeat every 2 s through the
 * main-thread handler.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.tellavan.wonder_ai.utils.WebSocketUtils;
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
 * Views and the socket are used from the main thread, the timer thread and the connect thread;
 * only cntTitle is guarded by a lock.
 */
public class JetAutoProRadarActivity extends Activity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private Bitmap bmp;
    private SwitchButton avoidSwitch, followSwitch, alertSwitch;
    private SeekBar distanceSeekBar, scanAngleSeekBar, speedSeekBar;
    private TextView distanceTv, scanAngleTv, speedTv;
    private String url;
    private SharedPreferences sp;

    private String _deviceIp = "";   //从搜索界面传过来的数据。
    /**
     * onResume and sendParameters call contains("ROS2") on this value to choose the stream topic
     * and service name, so the launching intent must supply it.
     */
    private String _deviceId = "";

    private FileOutputStream photofile;

    private Handler mHandler;

    /**
     * Counts 50 ms timer ticks; at 10 ticks the timer posts MSG_HALF_SECOND and resets it.
     */
    private int timerCnt = 0;

    /**
     * Counts half-second messages; at 4, which is 2 s, one heartbeat is sent and the count
     * restarts.
     */
    private int Heartbeat = 0;

    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck, and MSG_PLAYTYPE_FAIL copies it
     * back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Number of 50 ms ticks the title has stayed visible; any touch resets it to 0, and over 500
     * ticks hides the title.
     */
    private int cntTitle=0;
    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; while it is true the timer task returns at once, so
     * title counting and heartbeats stop.
     */
    private boolean stopFlag = false;

    /**
     * Set just before onResume unchecks all switches; the first off-callback that sees it clears
     * it and returns without sending mode 0, and checking any switch also clears it.
     */
    private boolean resumeSetCheck = false;

    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;

    /**
     * MsgCallBack has cases only for codes 1, 3, 5, 7 and 8; any other code passes through its
     * switch with no effect.
     */
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    public final static int MSG_START_AVOID = 9;
    public final static int MSG_STOP_AVOID = 10;
    public final static int MSG_START_FOLLOW = 11;
    public final static int MSG_STOP_FOLLOW = 12;

    private boolean m_TaskFlag = false;

    /**
     * Passed to every JSONutils helper as the name of the app being controlled.
     */
    private String service = "lidar_app";

    /**
     * Defaults that apply until onCreate loads the saved values; the slider mappings below keep
     * distance at 0.3 or more, angle at 1 or more and speed at 10 or more.
     */
    double distancThreshole = 1.0;
    int angleThreshold = 90;
    int speedValue = 50;

    /**
     * Replaced on every onResume and set to null in onPause, so every sender checks both null and
     * isOpen.
     */
    JWebSocketClient client;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_radar);

        // Messages posted from the timer thread are handled here on the main thread, where views
        // may be touched.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Fits the stream to the screen with the smaller of two percentages; for example, height
        // 1080 gives 1080*100/480 = 225, width 2400 gives 2400*300/2688 ≈ 267.9, and 225 is used.
        mVideoView.setInitialScale((int)(Math.min(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth* 3 * 100.0/2688)));
        videoLayout = findViewById(R.id.video_layout);
        avoidSwitch = findViewById(R.id.avoid_switch_button);
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        // Mode 1 is sent only when the socket is open, but the other switches are
                        // cleared either way.
                        client.send(JSONutils.sendRunningMode(service,1));
                        message.what = MSG_START_AVOID ;
                        mHandler.sendMessage(message);
                    }
                    // Clearing the other switches fires their off-callbacks, which send mode 0
                    // only when no switch is checked; this one is checked, so the new mode is not
                    // cancelled.
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 goes out only when all three switches are off, so handing over to
                    // another switch never stops the robot.
                    if(!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service,0));
                            message.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });
        // Same pattern as the avoid switch, sending mode 2.
        followSwitch = (SwitchButton) findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,2));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else{
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service,0));
                            message.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });
        // Same pattern again, sending mode 3.
        alertSwitch = (SwitchButton) findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,3));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else{
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service,0));
                            message.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });

        sp = getSharedPreferences("jetauto_pro", Context.MODE_PRIVATE);
        // The saved float is rounded to two places to remove float noise; for example, 0.7f widens
        // to 0.699999988 and becomes 0.70.
        distancThreshole = keep2DoubleValue(sp.getFloat("jetauto_pro_distance", 0.5f));
        distanceTv = findViewById(R.id.distance_tv);
        distanceSeekBar = findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // The slider stores distance*10 - 3, so the default 0.5 gives progress 2.
        distanceSeekBar.setProgress((int)(distancThreshole * 10) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reverses the slider mapping, so progress 2 gives (2+3)/10 = 0.5; the value is
                // sent and saved only when the drag ends.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
                sp.edit().putFloat("jetauto_pro_distance", (float) distancThreshole).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // While dragging, only the field and the label change, so the socket is not
                // flooded.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
            }
        });

        angleThreshold = sp.getInt("jetauto_pro_angle",90);
        scanAngleTv = findViewById(R.id.scan_angle_tv);
        scanAngleSeekBar = findViewById(R.id.scan_angle_seekbar);
        scanAngleTv.setText(String.valueOf(angleThreshold));
        // The slider stores angle - 1, and angle = progress + 1 reverses it, so 90 is progress 89.
        scanAngleSeekBar.setProgress(angleThreshold - 1);
        scanAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                sendParameters();
                scanAngleTv.setText((scanAngleSeekBar.getProgress() + 1) + "°");
                sp.edit().putInt("jetauto_pro_angle", angleThreshold).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                scanAngleTv.setText((scanAngleSeekBar.getProgress() + 1) + "°");
            }
        });

        speedValue = sp.getInt("jetauto_pro_radar_speed",50);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // The slider stores speed - 10, and speed = progress + 10 reverses it, so the default 50
        // is progress 40.
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = speedSeekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedSeekBar.getProgress() + 10));
                sp.edit().putInt("jetauto_pro_radar_speed", speedValue).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValue = speedSeekBar.getProgress() + 10;
                speedTv.setText(String.valueOf(speedValue));
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // Devices whose id contains ROS2 stream the depth camera's RGB topic; all other devices
        // stream the astra camera topic.
        if (_deviceId.contains("ROS2")){
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        }else {
            url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        }
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri;
        uri = URI.create("ws://" + _deviceIp + ":" + 9090);
        // Starts each resume with no mode selected; the flag keeps the off-callbacks from sending
        // mode 0 over a socket that does not exist yet.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        // Incoming socket messages are only logged.
        client = new JWebSocketClient(uri){
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The connect thread compares this captured socket with the field after the blocking
        // connect; if onPause or a later resume has replaced the field meanwhile, this socket is
        // closed instead of used.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // The 500 ms pause comes after mode-enter and before the saved parameters
                        // are pushed.
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(500);
                        sendParameters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        sendThread.start(); // 注意要调用这个 .start () 方法
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the socket and sets the field to null, so the switch and slider senders do
        // nothing while paused.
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
        // Loads an empty page first to stop the stream, then frees the WebView.
        mVideoView.loadDataWithBaseURL(null, "", "text/html",  "utf-8", null);
        //清空WebView所占用的缓存空间
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        WebSocketUtils.disconnectAllSocket(client);
        // The timer is cancelled before pending messages are removed, so no new message can arrive
        // after the handler is cleared.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Both listeners show the title and reset the idle count; returning true consumes the touch,
     * so the WebView never receives it.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoProRadarActivity.this) { cntTitle=0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoProRadarActivity.this) { cntTitle=0; }
                return true;
            }
        });
    }


    /**
     * Builds a rosbridge call_service request whose data is [distance, angle, converted speed]; it
     * is called from the connect thread and from the slider callbacks.
     */
    private void sendParameters() {
        try {
            JSONObject message = new JSONObject();
            message.put("op", "call_service");

            if (_deviceId.contains("ROS2")){
                message.put("service", "/lidar_app/set_param");
            }else {
                message.put("service", "/lidar_app/set_parameters");
            }

            JSONObject args = new JSONObject();
            // org.json stores this Gson array by its toString, so it is written as a quoted
            // string; the replace below removes the quotes, turning "[0.5,90,0.18]" into the raw
            // array [0.5,90,0.18].
            JsonArray dataArray = new JsonArray();
            dataArray.add(distancThreshole);
            dataArray.add(angleThreshold);
            dataArray.add(convertSpeed(speedValue));

            args.put("data", dataArray);
            message.put("args", args);
            String messageStr = message.toString().replace("\"[", "[")
                    .replace("]\"", "]");
            Log.i("tellavan2",messageStr);
            // If anything throws, the catch below swallows it, and nothing is sent or logged.
            if (client != null && client.isOpen()) client.send(messageStr);
        } catch (Exception e) {
        }
    }

    /**
     * Maps slider speed to a fraction: 50 gives 50/3 + 1.66 = 18.3266…, rounded to 18.33, divided
     * by 100 to 0.1833, rounded to 0.18; the minimum 10 gives 4.99, then 0.05.
     */
    private double convertSpeed(int oldSpeed) {
        double newSpeed = keep2DoubleValue(oldSpeed * 0.3333333333333333 + 1.66);
        newSpeed /= 100;
        return keep2DoubleValue(newSpeed);
    }

    /**
     * Sends a single distance value to the set_threshold service rather than the combined
     * parameter call.
     */
    private void sendDistanceThreshold(double threshole){
        try {
            JSONObject message = new JSONObject();
            message.put("op", "call_service");
            message.put("service", "/lidar_app/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", threshole);
            message.put("args", args);
            System.out.println(message.toString());
            if (client != null && client.isOpen()) client.send(message.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Sends a single angle value to the set_scan_angle service; as in the method above, any
     * failure is swallowed.
     */
    private void sendScanAngleThreshold(double angle) {
        try {
            JSONObject message = new JSONObject();
            message.put("op", "call_service");
            message.put("service", "/lidar_app/set_scan_angle");
            JSONObject args = new JSONObject();
            args.put("data", angle);
            message.put("args", args);
            System.out.println(message.toString());
            if (client != null && client.isOpen()) client.send(message.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns true for every message, so the Handler's own handleMessage never runs.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE://隐藏页面的 同时隐藏页面上的顶部页面
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // The count resets after 4 even when the socket is closed, so heartbeats
                    // resume on the next 2 s boundary.
                    if(Heartbeat >= 4){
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
            }
            return true;
        }
    }

    /**
     * Fetches one snapshot from the astra topic on a new thread and saves it as the next numbered
     * JPEG in the photo folder.
     */
    private void getBitmap(){
        new Thread() {
            @Override
            public void run() {
                try {
                    String jpgUrl = "http://" + _deviceIp;
                    jpgUrl += ":8080/snapshot?topic=/astra_cam/rgb/image_raw";

                    InputStream inputStream = new URL(jpgUrl).openStream();
                    if (inputStream != null) {
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String currtime = format.format(new Date(System.currentTimeMillis()));

                        int num = 1;
                        File photoFolder = new File(SearchDeviceActivity.photofile_path);
                        File[] files = photoFolder.listFiles();
                        // The number is read between the first "_" and the first double space; for
                        // example, "IMG _07  12-00-00.jpg" gives 7, so the new file is numbered 8.
                        // Any exception, such as a name without these markers, ends the thread
                        // silently.
                        for(File file : files){
                            int x = file.getName().indexOf("_");
                            int y = file.getName().indexOf("  ");
                            String id = file.getName().substring(x + 1, y);
                            int num1 = Integer.parseInt(id);
                            if(num1>=num)num=num1+1;
                        }
                        //保存的文件命名规则按照文件夹中其它文件（图片、视频）的名称命名
                        if(num<10)  photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + num + "  " + currtime + ".jpg");
                        else photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + num + "  " + currtime + ".jpg");
                        if (photofile != null) {
                            // Quality 100 writes the JPEG at maximum quality; the stream is then
                            // flushed, closed and the field set to null.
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

    //保留两位小数
    private double keep2DoubleValue(double value){
        // BigDecimal(double) keeps the exact binary value before HALF_UP rounding: 0.125 is exact
        // and gives 0.13, but 1.005 is stored slightly below and gives 1.0.
        BigDecimal bg = new BigDecimal(value);
        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * The finally block sets client to null even if close throws, so later sends see no socket and
     * the connect thread's identity check fails.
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
    public void onBackPressed() {
        // Mode-exit is sent only if the socket is open; onPause then closes the socket as the
        // activity finishes.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Same exit path as the back button.
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                //拍照
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) +  SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();//如果成功则提示

                }else{//失败则提示保存失败
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }

    }

    /**
     * Runs every 50 ms on the Timer's own thread, starting at once and stopping only when
     * onDestroy cancels the timer.
     */
    private void SetTimerTaskShowHide() {
        //启动定时器
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Nothing is counted while paused; timerCnt is touched only on this thread, so it
                // needs no lock.
                if(stopFlag)return;
                synchronized (JetAutoProRadarActivity.this) {
                // The title visibility is read here from the timer thread; the hide itself is
                // posted to the main thread.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;     //25s 内无动作，隐藏顶部标题
                        mHandler.sendMessage(message);
                        cntTitle=0;
                    }
                }else {
                    cntTitle=0;
                }
                }

                timerCnt++;
                if(timerCnt >= 10){  //0.5S
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

}
