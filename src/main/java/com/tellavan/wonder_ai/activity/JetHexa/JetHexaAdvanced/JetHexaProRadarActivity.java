/*
 * Drives a robot's lidar modes (obstacle avoidance, following, alert) from a phone screen. It
 * shows the robot camera's MJPEG stream in a WebView and talks to the robot over a rosbridge-style
 * WebSocket on port 9090. onResume opens a fresh socket on a background thread, enters the
 * "lidar_app" mode and pushes the saved distance/speed parameters; onPause closes and nulls the
 * socket. Three switches select one mode at a time, and two seek bars edit parameters that are
 * persisted in SharedPreferences. A 50 ms Timer thread feeds the main-thread Handler, which
 * auto-hides the title bar and sends a heartbeat every 2 s.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import android.app.Activity;
import android.content.Context;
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
 * Handler message codes; MsgCallBack acts only on MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK,
 * MSG_HALF_SECOND, MSG_PLAYTYPE_SUCCESS and MSG_PLAYTYPE_FAIL.
 */
public class JetHexaProRadarActivity extends Activity implements View.OnClickListener {
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_START_AVOID = 0x09;
    public static final int MSG_STOP_AVOID = 0x0A;
    public static final int MSG_START_FOLLOW = 0x0B;
    public static final int MSG_STOP_FOLLOW = 0x0C;
    private WebView mVideoView;

    private String _deviceIp = "";  // 设备自身Ip地址
    /**
     * Counts 50 ms timer ticks; it reaches 10 every 500 ms, which triggers MSG_HALF_SECOND. Only
     * the timer thread touches it.
     */
    private int timerCnt = 0;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;

    private int Heartbeat = 0;  // 心跳包
    private boolean m_TaskFlag;  // 控制标志位

    private int selectMode = 0;
    private int selectModeBck = 0;
    private Handler mHandler;

    /**
     * Ticks since the title bar was last touched, shared by the timer thread and touch listeners,
     * so every access locks on the activity.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task does nothing while the activity is not in the foreground.
     */
    private boolean stopFlag = false;
    /**
     * Set in onResume just before all switches are turned off, so the first "unchecked" callback
     * that follows returns early instead of sending mode 0 to the robot.
     */
    private boolean resumeSetCheck = false;

    SharedPreferences sp;

    private SwitchButton avoidSwitch, followSwitch, alertSwitch;
    private SeekBar distanceSeekBar, scanAngleSeekBar, speedSeekBar;
    private TextView distanceTv, scanAngleTv, speedTv;

    /**
     * Replaced on each onResume and nulled in onPause; the connect thread compares against it to
     * detect that its socket is stale.
     */
    JWebSocketClient client;

    private Bitmap bmp;
    private FileOutputStream photofile;
    private String url;

    /**
     * Service name passed to every JSONutils mode, heartbeat and exit message.
     */
    private String service = "lidar_app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethexapro_radar);
        // Created on the main thread, so handleMessage runs on the UI thread even when the Timer
        // thread posts messages.
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = getIntent().getStringExtra("deviceip");

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial WebView zoom is the smaller of two ratios, screenHigh*100/480 and
        // screenWidth*3*100/2688, truncated to a whole percent; e.g. 1080 and 2400 give 225 and
        // 267.8, so the scale is 225.
        double w_one = (double) 100 / (double) 480;
        double h_one = (double) 100 / (double) 2688;
        double w_scale = (MainActivity.screenHigh) * w_one;
        double h_scale = (MainActivity.screenWidth * 3) * h_one;
        double b = Math.min(w_scale, h_scale);
        int bb = (int) b;
        mVideoView.setInitialScale(bb);
        videoLayout = findViewById(R.id.video_layout);

        avoidSwitch = findViewById(R.id.avoid_switch_button);
        // The three switches are mutually exclusive modes: avoid sends running mode 1, follow 2,
        // alert 3, and switching the last one off sends 0.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if(isChecked) {
                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        // 9 equals MSG_START_AVOID; MsgCallBack has no branch for it, so the
                        // message has no effect.
                        msg.what = 9;
                        mHandler.sendMessage(msg);
                    }
                    // Turning the other switches off fires their listeners with isChecked false;
                    // they see this switch still checked and so do not send mode 0 over the new
                    // mode.
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else {
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 is sent only when no switch remains on, so moving from one mode to
                    // another never passes through a stop.
                    if(!followSwitch.isChecked() && !alertSwitch.isChecked() && client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 0));
                        msg.what = 10;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        followSwitch = findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if(isChecked) {
                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 2));
                        msg.what = 11;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else {
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !alertSwitch.isChecked() && client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 0));
                        msg.what = 12;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        alertSwitch = findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if(isChecked) {
                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 3));
                        // Alert reuses the follow codes 11 and 12 rather than codes of its own.
                        msg.what = 11;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else {
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !followSwitch.isChecked() && client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 0));
                        msg.what = 12;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        sp = getSharedPreferences("jethexapro", Context.MODE_PRIVATE);
        // keep2DoubleValue removes float widening error: 0.7f read back as a double is
        // 0.69999998…, and (int)(0.69999998*10) would give 6 instead of 7.
        double distance = sp.getFloat("jethexapro_distance", 0.5f); //避障距离 默认0.5m
        distancThreshole = keep2DoubleValue(distance);

        distanceTv = findViewById(R.id.distance_tv);
        distanceSeekBar = findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // The bar maps progress p to (p+5)/10 metres, so 0.5 m is progress 0 and progress 3 is 0.8
        // m.
        distanceSeekBar.setProgress((int)(distancThreshole * 10) - 5);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label and field change; the robot is told and the value
                // saved once the drag ends.
                distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));
                sp.edit().putFloat("jethexapro_distance", (float) distancThreshole).apply();
            }
        });

        double speed = sp.getFloat("jethexapro_radar_speed", 0.08f);  //雷达自动的速度
        // The same rounding matters here: 0.08f widens to 0.0799999982, which would give progress
        // 5 instead of 6 without it.
        speedValue = keep2DoubleValue(speed);

        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Speed maps progress p to (p+2)/100, so the default 0.08 is progress 6.
        speedSeekBar.setProgress((int)(speedValue * 100) - 2);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = (speedSeekBar.getProgress() + 2) / 100.0;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = (speedSeekBar.getProgress() + 2) / 100.0;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putFloat("jethexapro_radar_speed", (float) speedValue).apply();
            }
        });

        setVideoViewTouch();  // 触摸视频画面时显示标题栏
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Resume order matters: reload the stream, re-enable the timer, reset all switches to off
        // with resumeSetCheck raised, then open a new socket.
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/camera/rgb/image_raw";
        mVideoView.loadUrl(url);
        stopFlag = false;

        URI uri = URI.create("ws://"+ _deviceIp + ":" + "9090");
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        // Incoming messages are only logged; this screen never parses replies.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captured copy so the thread can tell whether onPause or a later onResume has replaced
        // client while connectBlocking waited.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // A stale socket is closed right after connecting so an old connection never
                    // sends mode or parameter commands.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                        // The 300 ms pauses space out mode entry, parameters and the traveling
                        // command so they arrive in that order with time to process.
                        Thread.sleep(300);
                        sendParameters();
                        Thread.sleep(300);
                        sendAttentionCmd();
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
        // Nulling client here makes a still-connecting thread from onResume close its socket
        // instead of using it.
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
        // Loading an empty page stops the stream before the WebView is destroyed; the timer is
        // cancelled so it posts no more messages.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);  //停止视频流显示
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        // Handler清空消息池可防止内存泄漏
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 触摸视频区域时显示标题栏并重新开始隐藏计时
    public void setVideoViewTouch() {
        // Both the layout and the WebView consume the touch (return true) so the title bar
        // reappears and its 25 s countdown restarts.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaProRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaProRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Parameters sent together by sendParameters; angleThreshold stays at 90 because no code in
     * this screen changes it.
     */
    double distancThreshole = 0.5;
    int angleThreshold = 90;
    double speedValue = 0.08;
    /**
     * Builds a call_service request to /lidar_app/set_parameters with data [distance, angle,
     * speed]; failures are silently ignored and nothing is sent while the socket is closed.
     */
    private void sendParameters() { // 发送距离、扫描角度和速度参数
        try {
            JSONObject order = new JSONObject();
            order.put("op", "call_service");
            order.put("service", "/lidar_app/set_parameters");

            JSONObject args = new JSONObject();
            // A Gson JsonArray inside an org.json object is written as a quoted string, e.g.
            // "data":"[0.5,90,0.08]", which the replace below turns into "data":[0.5,90,0.08].
            JsonArray jsObject = new JsonArray();
            jsObject.add(distancThreshole);
            jsObject.add(angleThreshold);
            jsObject.add(speedValue);
            args.put("data", jsObject);
            order.put("args", args);
            // 去掉数组两侧的引号，使data成为真正的JSON数组
            String orderStr = order.toString().replace("\"[", "[").replace("]\"","]");
            Log.i("lidarlog2", orderStr);
            if(client != null && client.isOpen()) {
                client.send(orderStr);
            }
        } catch (Exception e){

        }
    }

    /**
     * Sends a single distance to /lidar_app/set_threshold; the parameter shadows the field of the
     * same name.
     */
    private void sendDistanceThreshold(double distancThreshole) { // 发送障碍物距离限制的参数 distancThreshole
        try {
            JSONObject order = new JSONObject();
            order.put("op", "call_service");
            order.put("service", "/lidar_app/set_threshold");

            JSONObject args = new JSONObject();
            args.put("data", distancThreshole);
            order.put("args", args);
            System.out.println(order.toString());
            if(client != null && client.isOpen()) {
                client.send(order.toString());
            }
        } catch (Exception e){

        }
    }

    /**
     * Sends a single scan angle to /lidar_app/set_scan_angle; the double parameter shadows the int
     * field.
     */
    private void sendScanAngleThreshold(double angleThreshold) { // 发送扫描角度参数 angleThreshold
        try {
            JSONObject order = new JSONObject();
            order.put("op", "call_service");
            order.put("service", "/lidar_app/set_scan_angle");

            JSONObject args = new JSONObject();
            args.put("data", angleThreshold);
            order.put("args", args);
            System.out.println(order.toString());
            if(client != null && client.isOpen()) {
                client.send(order.toString());
            }
        } catch (Exception e){

        }
    }

    /**
     * Publishes one message on /jethexa_controller/traveling with gait -2, interrupt true and time
     * 1; it is sent last in the connect sequence.
     */
    public void sendAttentionCmd(){// 发布行走控制指令
        try {
            JSONObject order = new JSONObject();
            order.put("op", "publish");
            order.put("topic", "/jethexa_controller/traveling");

            JSONObject gotoMsg = new JSONObject();
            gotoMsg.put("gait", -2);
            gotoMsg.put("interrupt", true);
            gotoMsg.put("time", 1);

            order.put("msg", gotoMsg);
            Log.i("lidarlog3", order.toString());

            if(client != null && client.isOpen()) {
                client.send(order.toString());
            }
        } catch (Exception e) {
        }
    }

    // 图片存储
    private void getBitmap() {
        // Runs the network download and file write off the UI thread; any exception abandons the
        // save silently.
        new Thread(){
            public void run() {
                try {
                    String snapshotUrl = "http://";
                    snapshotUrl = snapshotUrl + _deviceIp;
                    snapshotUrl = snapshotUrl + ":8080/snapshot?topic=/camera/rgb/image_raw";

                    // The snapshot endpoint returns one still frame of the same camera topic as
                    // the stream.
                    InputStream inputStream = new URL(snapshotUrl).openStream();
                    if (inputStream != null) {
                        // 解码获取到的网络图片
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        String second;
                        //获取系统当前时间//
                        SimpleDateFormat simpleDate =  new SimpleDateFormat("HH-mm-ss");
                        //将当前时间转换为时间字符串//
                        second=simpleDate.format(new Date(System.currentTimeMillis()));

                        //定义图片序号
                        int num = 1;
                        //根据图片文件夹中已有的序号确定下一个序号//
                        File[] ff = (new File(SearchDeviceActivity.photofile_path)).listFiles();
                        // Names look like "IMG _07  12-30-45.jpg": the text between the first "_"
                        // and the double space is parsed, so 07 makes the next number 8. A name
                        // without that pattern throws and ends the save.
                        for(File f : ff){
                            int up = f.getName().indexOf("_");    //识别下划线
                            int down = f.getName().indexOf("  "); //识别字符串
                            String photoname = f.getName().substring(up +1,down);

                            if(Integer.parseInt(photoname) >= num){
                                num = Integer.parseInt(photoname) + 1;
                            }
                        }
                        //序号小于10时补零//
                        if(num<10){
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _0"+num +"  "+second+".jpg");

                        }else{
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _"+num +"  "+second+".jpg");

                        }
                        if(photofile != null)
                        {   //将图片写入SD卡中//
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

    // 将double 保留两位小数，按四舍五入数学规则
    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, so 0.0799999982 rounds half-up at
        // two places to 0.08.
        BigDecimal bd = new BigDecimal(value);
        return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    // 释放所有的连接资源
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                // client is nulled in finally, so even a failing close leaves no reference to the
                // old socket.
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    public void onBackPressed(){
        // Tells the robot to leave lidar_app mode before closing, but only if the socket is open;
        // otherwise the screen just finishes.
        if(client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                // Saving uses DisplayUtils to capture the WebView as shown rather than downloading
                // a snapshot.
                if(DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    // 标题栏约25秒无操作自动隐藏，并每0.5秒发送一次计时消息
    private void SetTimerTaskShowHide() {
        // Runs every 50 ms on the Timer's own thread; UI changes are handed to mHandler rather
        // than made here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) {
                    return;
                }

                synchronized (JetHexaProRadarActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks of 50 ms is about 25 s of the title bar staying visible without a
                    // touch.
                    if (cntTitle > 500) { //约25s无操作则隐藏标题
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    // Keeps the countdown at zero while the title bar is hidden, so it restarts
                    // fresh when the bar appears.
                    cntTitle = 0;
                }
                }

                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);

    }

    /**
     * Runs on the main thread; unknown codes fall through and are still reported as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;

                case MSG_SEND_TASK: {
                    m_TaskFlag = !m_TaskFlag;
                }
                break;

                case  MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second ticks make a heartbeat every 2 s, sent only while the
                    // socket is open.
                    if (Heartbeat >= 4) { // 2s
                        if(client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // A confirmed mode becomes the fallback that MSG_PLAYTYPE_FAIL restores.
                    selectModeBck = selectMode; // 更新背后的模式
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck; // 切换回之前的正确模式
                    break;
            }
            return true;
        }
    }
}
