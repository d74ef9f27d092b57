/*
 * Lets a phone drive a robot's lidar behaviours over a rosbridge-style WebSocket while showing its
 * camera stream in a WebView. Each time the activity resumes, it loads the MJPEG stream URL, opens
 * a fresh socket on port 9090, and on a background thread sends the mode-enter message followed by
 * the current parameters. Three switches pick one running mode at a time, and three seek bars tune
 * distance, scan angle and speed, which are saved in preferences and sent together by
 * sendParameters. A 50 ms Timer drives both the title-bar auto-hide counter and a half-second
 * tick; the main-thread Handler turns that tick into a heartbeat every 2 s. onPause closes and
 * nulls the socket and stops the timer work, and onDestroy releases the WebView, the timer and any
 * pending messages.
 */
package com.tellavan.wonder_ai.activity.JetRover;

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

public class JetRoverAckerRadarActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes handled by MsgCallBack on mHandler; several of them have no case there and are
     * simply ignored.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2; //握手界面关闭
    public static final int MSG_SEND_TASK = 3; //发送命令
    public static final int MSG_START_FOLLOW = 11;
    public static final int MSG_STOP_FOLLOW = 12;
    public static final int MSG_HALF_SECOND = 5;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    public final static int MSG_START_AVOID = 9;
    public final static int MSG_STOP_AVOID = 10;
    private Handler mHandler;
    /**
     * Filled from the launching Intent; _deviceIp builds the stream, snapshot and socket URLs, and
     * the substrings "1.0" and "ROS2" in _deviceId pick the stream format and the service path.
     */
    private String _deviceIp = "", _deviceId = "";
    /**
     * timerCnt counts 50 ms timer ticks, Heartbeat counts half-second ticks, and cntTitle counts
     * ticks while the title bar is visible; cntTitle is shared with the timer thread and touched
     * only under the activity's monitor.
     */
    private int timerCnt = 0, Heartbeat = 0, selectMode = 0, selectModeBck = 0, cntTitle = 0;
    private String url;
    private boolean m_TaskFlag;
    private Bitmap bmp;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private TextView distanceTv, scanAngleTv, speedTv;
    private SeekBar distanceSeekBar, scanAngleSeekBar, speedSeekBar;
    private RelativeLayout titleLayout;
    private SwitchButton avoidSwitch;
    private SwitchButton followSwitch;
    private SwitchButton alertSwitch;
    JWebSocketClient client;
    Timer timerShow = new Timer();
    private FileOutputStream photofile;
    private SharedPreferences sp;
    /**
     * Set in onPause so the timer task returns early while the activity is not in the foreground;
     * the Timer itself keeps running until onDestroy.
     */
    private boolean stopFlag = false;
    /**
     * Raised in onResume just before all switches are cleared, so that one off-callback fired by
     * that reset returns without sending mode 0; any switch being turned on also clears it.
     */
    private boolean resumeSetCheck = false;
    /**
     * Service name passed to every JSONutils message builder (mode enter/exit, running mode,
     * heartbeat).
     */
    private String service = "lidar_app";

    /**
     * Current values of the three seek bars, kept in the units sent to the robot: metres, degrees,
     * and a 10..N speed step that convertSpeed scales.
     */
    double distancThreshole = 1;
    int angleThreshold = 90;
    int speedValue = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetacker_radar);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleLayout = findViewById(R.id.titleView);

        /*mVideoView*/
        mVideoView = findViewById(R.id.video);
        // The WebView initial scale is a percentage; taking the smaller of the height-based and
        // width-based figures fits the frame on both axes, e.g. a 1080 px height gives 225 and a
        // 2400 px width gives about 296, so 225 is used.
        double scale1 = (100.0 * MainActivity.screenHigh) / 480;
        double scale2 = (100.0 * MainActivity.screenWidth * 3) / 2432;
        mVideoView.setInitialScale((int) (Math.min(scale1, scale2)));
        videoLayout = findViewById(R.id.video_layout);

        avoidSwitch = findViewById(R.id.avoid_switch_button);
        // Avoid switch: turning it on sends running mode 1 and clears the other two switches;
        // their off-callbacks then see this switch still on and send nothing, so mode 1 is not
        // overridden by mode 0.
        avoidSwitch.setOnCheckedChangeListener((SwitchButton view, boolean isChecked) -> {
            Message msg = new Message();
            if (isChecked) {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.sendRunningMode(service, 1));
                    msg.what = MSG_START_AVOID;
                    mHandler.sendMessage(msg);
                }
                followSwitch.setChecked(false);
                alertSwitch.setChecked(false);
                resumeSetCheck = false;
            } else {
                // Swallows the one off-event caused by the reset in onResume, so no stop command
                // is sent for that reset.
                if (resumeSetCheck) {
                    resumeSetCheck = false;
                    return;
                }
                // Mode 0 is sent only when no switch remains on, so moving from one mode straight
                // to another never passes through a stop.
                if (!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 0));
                        msg.what = MSG_STOP_AVOID;
                        mHandler.sendMessage(msg);
                    }
                }

            }

        });
        followSwitch = findViewById(R.id.follow_switch_button);
        // Follow switch: same exclusive scheme as the avoid switch, with running mode 2.
        followSwitch.setOnCheckedChangeListener((SwitchButton view, boolean isChecked) -> {
            Message msg = new Message();
            if (isChecked) {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.sendRunningMode(service, 2));
                    msg.what = MSG_START_FOLLOW;
                    mHandler.sendMessage(msg);
                }
                avoidSwitch.setChecked(false);
                alertSwitch.setChecked(false);
                resumeSetCheck = false;
            } else {
                if (resumeSetCheck) {
                    resumeSetCheck = false;
                    return;
                }
                if (!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 0));
                        msg.what = MSG_STOP_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        alertSwitch = findViewById(R.id.alert_switch_button);
        // Alert switch: same exclusive scheme, with running mode 3; it posts the follow start/stop
        // codes, which MsgCallBack does not handle.
        alertSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            Message msg = new Message();
            if (isChecked) {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.sendRunningMode(service, 3));
                    msg.what = MSG_START_FOLLOW;
                    mHandler.sendMessage(msg);
                }
                avoidSwitch.setChecked(false);
                followSwitch.setChecked(false);
                resumeSetCheck = false;
            } else {
                if (resumeSetCheck) {
                    resumeSetCheck = false;
                    return;
                }
                if (!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 0));
                        msg.what = MSG_STOP_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                }

            }

        });

        sp = getSharedPreferences("jetrover", Context.MODE_PRIVATE);
        // The float read back from preferences is rounded to two decimals so float-to-double noise
        // does not reach the label, e.g. a stored 0.3f becomes 0.3 rather than
        // 0.30000001192092896.
        distancThreshole = sp.getFloat("jetrover_distance", 0.5f);
        distancThreshole = keep2DoubleValue(distancThreshole);
        distanceTv = findViewById(R.id.distance_tv);
        distanceSeekBar = findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // The bar's progress maps to distance as (progress + 3) / 10, so a 0.5 m default puts the
        // thumb at 2 and progress 7 reads 1.0 m; 0.3 m is the lowest value the bar can express.
        distanceSeekBar.setProgress((int) (distancThreshole * 10.0) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar p, int i, boolean b) {
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));

            }

            @Override
            public void onStartTrackingTouch(SeekBar p) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar p) {
                // On release the new value is sent to the robot together with the other two
                // parameters and then saved, so the next launch restores it.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
                sp.edit().putFloat("jetrover_distance", (float) distancThreshole).apply();

            }
        });

        angleThreshold = sp.getInt("jetrover_angle", 90);
        scanAngleTv = findViewById(R.id.scan_angle_tv);
        scanAngleSeekBar = findViewById(R.id.scan_angle_seekbar);
        scanAngleTv.setText(String.valueOf(angleThreshold));
        // Progress maps to degrees as progress + 1, so the default of 90 puts the thumb at 89 and
        // progress 0 means 1°.
        scanAngleSeekBar.setProgress(angleThreshold - 1);
        scanAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar p, int i, boolean b) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");

            }

            @Override
            public void onStartTrackingTouch(SeekBar p) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar p) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                sendParameters();
                scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");
                sp.edit().putInt("jetrover_angle", angleThreshold).apply();
            }
        });

        speedValue = sp.getInt("jetrover_radar_speed", 50);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Progress maps to speed as progress + 10, so the default of 50 puts the thumb at 40 and
        // the lowest setting is 10.
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar p, int i, boolean b) {
                speedValue = i + 10;
                speedTv.setText(String.valueOf(speedValue));

            }

            @Override
            public void onStartTrackingTouch(SeekBar p) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar p) {
                speedValue = speedSeekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetrover_radar_speed", speedValue).apply();
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Runs on the main thread for every message posted to mHandler; codes without a case fall
     * through and are still reported as handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);//隐藏标题栏
                    break;
                case MSG_SEND_TASK:
                    // Flips m_TaskFlag on each MSG_SEND_TASK, so two such messages restore the
                    // original value.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND: //0.5S定时
                    Heartbeat++;
                    // Four half-second ticks make one heartbeat every 2 s, sent only while the
                    // socket is open; the counter resets either way.
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A mode change that succeeded becomes the fallback, and a failed one rolls
                    // selectMode back to the last successful value.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            return true;
        }
    }

    @Override
    protected void onResume() {
        // Resolutions: a device id containing "1.0" gets a raw 640x480 stream, and any other gets
        // the ros_compressed type, both from the same camera topic on port 8080.
        url = "http://";
        url += _deviceIp;
        if (_deviceId.contains("1.0")) {
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=640&height=480";
        } else {
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        }
        mVideoView.loadUrl(url);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // The flag is raised before the switches are cleared so that their off-callbacks do not
        // send a stop for this reset.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        // A new client is built on every resume; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }

        };

        // The background thread keeps its own reference so it can tell whether this connection is
        // still current once the blocking connect returns.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If onPause nulled client or a later onResume replaced it during the connect,
                    // this stale connection is closed instead of being used.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // Enter the lidar mode first, then wait half a second before sending the
                        // saved distance, angle and speed, so the parameters follow the mode
                        // entry.
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(500);
                        sendParameters();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing here, together with stopFlag, stops heartbeats and the title counter while the
        // activity is hidden; onResume builds a new connection.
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
        // Blanking the page first stops the stream before the cache is cleared and the WebView
        // destroyed; removing callbacks afterwards drops any tick or hide message the timer
        // already posted.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        WebSocketUtils.disconnectAllSocket(client);
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video or its container shows the title bar and restarts the 25 s hide
        // countdown; returning true consumes the event, so the WebView does not scroll or zoom.
        videoLayout.setOnTouchListener((v, event) -> {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverAckerRadarActivity.this) { cntTitle = 0; }//刷新标题栏已开启次数
            return true;
        });
        mVideoView.setOnTouchListener((v, event) -> {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetRoverAckerRadarActivity.this) { cntTitle = 0; }//刷新标题栏已开启次数
            return true;
        });
    }

    /**
     * Builds a call_service request whose service path is chosen by "ROS2" in the device id, with
     * args.data = [distance, angle, scaled speed].
     */
    private void sendParameters() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            if (_deviceId.contains("ROS2")) {
                jsonObject.put("service", "/lidar_app/set_param");
            } else {
                jsonObject.put("service", "/lidar_app/set_parameters");
            }
            JSONObject data$jsonObject = new JSONObject();
            // The Gson array is stored in an org.json object, which writes it as a quoted string
            // such as "data":"[0.5,90,0.18]"; the replace calls strip the quotes so the robot
            // receives a real array, [0.5,90,0.18].
            com.google.gson.JsonArray jsonArray = new com.google.gson.JsonArray();

            jsonArray.add(distancThreshole);

            jsonArray.add(angleThreshold);
            jsonArray.add(convertSpeed(speedValue));
            data$jsonObject.put("data", jsonArray);
            jsonObject.put("args", data$jsonObject);
            String s = jsonObject.toString().replace("\"[", "[").replace("]\"", "]");
            android.util.Log.i("tellavan2", s);
            // Nothing is sent while the socket is closed or null, and any JSON error is dropped
            // silently, so a change made then is only saved locally until the next resume sends
            // it.
            if (client != null && client.isOpen()) {
                client.send(s);
            }
        } catch (Exception e1) {

        }
    }

    /**
     * Maps the step to a fraction by (speed / 3 + 1.66) / 100, rounding both before and after the
     * division; 50 gives 18.3267 → 18.33 → 0.1833 → 0.18, and 10 gives 4.99 → 0.0499 → 0.05.
     */
    private double convertSpeed(int speed) {
        double v = speed * 1.0 / 3 + 1.66;
        v = keep2DoubleValue(v);
        v /= 100;
        return keep2DoubleValue(v);

    }

    /**
     * Sends one distance value to its own set_threshold service, in the same call_service shape as
     * sendParameters.
     */
    private void sendDistanceThreshold(double threshold) {
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/lidar_app/set_threshold");
            JSONObject data$jsonObject = new JSONObject();
            data$jsonObject.put("data", threshold);
            json.put("args", data$jsonObject);
            System.out.println(json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e1) {

        }
    }

    /**
     * Sends one scan angle value to its own set_scan_angle service, in the same call_service
     * shape.
     */
    private void sendScanAngleThreshold(double threshold) {
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/lidar_app/set_scan_angle");
            JSONObject data$jsonObject = new JSONObject();
            data$jsonObject.put("data", threshold);
            json.put("args", data$jsonObject);
            System.out.println(json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e1) {

        }
    }

    /**
     * Downloads one snapshot from the camera topic on a background thread and writes it as a JPEG
     * into SearchDeviceActivity.photofile_path.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url1 = "http://" + _deviceIp;
                    String PORT2 = ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    url1 += PORT2;

                    InputStream is = new java.net.URL(url1).openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        /*以拍照时间命名用于存储当前照片*/
                        SimpleDateFormat f = new SimpleDateFormat("HH-mm-ss");
                        String date = f.format(new Date(System.currentTimeMillis()));
                        /*获取文件夹下所有文件*/
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        /*用于判断拍摄照片编号*/
                        int number = 1;
                        // Picks the next photo number from the digits between the first "_" and
                        // the first double space of each file name, e.g. "IMG _07  10-20-30.jpg"
                        // makes number 8; a name without those markers throws and the catch below
                        // ends the thread quietly.
                        for (File file : files) {
                            int startNumber = file.getName().indexOf("_");
                            int endNumber = file.getName().indexOf("  ");
                            String fileName = file.getName().substring(startNumber + 1, endNumber);
                            if (Integer.parseInt(fileName) >= number) {
                                number = Integer.parseInt(fileName) + 1;
                            }
                        }
                        // Numbers below 10 are zero-padded to two digits, keeping names in the
                        // same pattern the scan above parses.
                        if (number < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + number + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + number + "  " + date + ".jpg");
                        }
                        /*判断地址是否存在文件*/
                        if (photofile != null) {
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

                } catch (Exception ignored) {

                }

            }
        }.start();
    }

    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, and HALF_UP at scale 2 then rounds
        // it, e.g. 18.326666… becomes 18.33.
        BigDecimal decimal = new BigDecimal(value);
        return decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // client is nulled even if close throws, which the connect thread in onResume uses to
            // detect that its connection is stale.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The exit-mode message is sent only if the socket is open; the activity finishes either
        // way.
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
                titleLayout.setVisibility(View.GONE);//隐藏标题栏
                break;
            case R.id.video_take_photo:
                // The photo button captures what the WebView shows through DisplayUtils rather
                // than fetching a snapshot from the robot, and reports the folder on success.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), this.getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms, so UI work is handed to mHandler; the title
        // check is locked on the activity because the touch listeners reset cntTitle from the main
        // thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (JetRoverAckerRadarActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms, about 25 s of the title bar staying visible
                    // without a touch, posts the hide message.
                    if (cntTitle > 500) { //25s后隐藏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);//隐藏标题栏
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;//刷新标题栏已开启次数
                }
                }
                timerCnt++;
                // Ten 50 ms ticks make the half-second message that drives the heartbeat.
                if (timerCnt >= 10) { //0.5s刷新一次
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
