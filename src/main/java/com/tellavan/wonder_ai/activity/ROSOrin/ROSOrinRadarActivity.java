/*
 * Drives a robot's lidar modes over a WebSocket and shows its camera stream in a WebView. onResume
 * builds the stream URL from the device IP and id, loads it, and opens a new client to port 9090
 * on a background thread; that thread enters the "lidar_app" mode, sends a heartbeat, then sends
 * the current parameters. onPause closes and drops the client. Three switches select running mode
 * 1, 2 or 3 and turn each other off, while two seek bars set a distance threshold and a speed that
 * are saved in SharedPreferences and sent with sendParameters. A 50 ms timer posts to a
 * main-thread handler, which hides the title bar after it sits idle and sends a heartbeat every
 * two seconds.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.app.Activity;
import android.content.Context;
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

public class ROSOrinRadarActivity extends Activity implements View.OnClickListener {

    public static final int MSG_HIDE_VIDEO_TITLE = 0x0001;// video
    public static final int MSG_HIDE_HANDSHAKE = 0x0002;
    public static final int MSG_SEND_TASK = 0x0003;
    public static final int MSG_HIDE_ATTITUDE = 0x0004;
    /**
     * Posted every 10 timer ticks (500 ms); the handler counts four of these for each heartbeat.
     */
    public static final int MSG_HALF_SECOND = 0x0005;
    public static final int MSG_DISTANCE_UPDATA = 0x0006;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x0007;
    public static final int MSG_PLAYTYPE_FAIL = 0x0008;
    public static final int MSG_START_AVOID = 0x0009;
    public static final int MSG_STOP_AVOID = 0x000A;
    public static final int MSG_START_FOLLOW = 0x000B;
    public static final int MSG_STOP_FOLLOW = 0x000C;

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private String _deviceId = "";
    private String _deviceIp = "";
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private Handler mHandler;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private boolean m_TaskFlag;
    /**
     * Counts the ticks the title bar has stayed visible. The timer thread and the touch listeners
     * both change it only inside synchronized on this activity.
     */
    private int cntTitle = 0;
    private String url;
    private Bitmap bmp;

    private TextView distanceTv, scanAngleTv, speedTv;
    private SeekBar distanceSeekBar, scanAngleSeekBar, speedSeekBar;
    private SwitchButton avoidSwitch, followSwitch, alertSwitch;
    private FileOutputStream photofile;
    JWebSocketClient client;
    Timer timerShow = new Timer();
    /**
     * onPause sets this and onResume clears it. While it is set the timer tick returns at once, so
     * it posts no hide or heartbeat messages.
     */
    private boolean stopFlag = false;
    /**
     * onResume sets this while it unchecks the switches. An uncheck callback that finds it set
     * clears it and sends no mode 0.
     */
    private boolean resumeSetCheck = false;
    /**
     * This node name goes into every service path and mode message, for example
     * /lidar_app/set_parameters.
     */
    private String service = "lidar_app";
    /**
     * Slider progress p maps to (p + 3) / 10, so progress 0 gives 0.3. Acker devices keep 1.0
     * because they skip the stored value.
     */
    double distancThreshole = 1.0;
    /**
     * Sent as the second element of the parameter array; nothing in this class changes it from 90.
     */
    int angleThreshold = 90;
    /**
     * Equals slider progress + 10; convertSpeed scales it before it is sent.
     */
    int speedValue = 50;
    private boolean isAcker = false;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosorin_lidar);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // The initial zoom percent is the smaller of the height fit and a width fit over 4.2 / 3
        // of the video width. Example: screen 2400x1080 and video 640x480 give min(225, 267.86),
        // so the zoom is 225.
        double scale = Math.min((100.0 * MainActivity.screenHigh) / MainActivity.videoHeight, (100 * 3 * MainActivity.screenWidth) / (4.2 * MainActivity.videoWidth));
        mVideoView.setInitialScale((int) scale);
        videoLayout = findViewById(R.id.video_layout);

        // Acker variants hide the alert switch and the settings layout. They also skip the stored
        // distance and speed below, so the field defaults 1.0 and 50 stay in effect.
        if (_deviceId.contains("ACKER")) {
            isAcker = true;
            findViewById(R.id.start_alert).setVisibility(View.GONE);
            findViewById(R.id.alert_switch_button).setVisibility(View.GONE);
            findViewById(R.id.setting_layout).setVisibility(View.GONE);
        }

        avoidSwitch = findViewById(R.id.avoid_switch_button);
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) {
                    // Mode 1 is sent only over an open socket. If the socket is closed, the switch
                    // still turns on and the other two are still cleared.
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }

                    // Unchecking the other two runs their callbacks with isChecked false.
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if (!resumeSetCheck) {
                        // Mode 0 is sent only when neither of the other switches reads as checked.
                        if (!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                            if (client != null && client.isOpen()) {
                                client.send(JSONutils.sendRunningMode(service, 0));
                                msg.what = MSG_STOP_AVOID;
                                mHandler.sendMessage(msg);
                            }
                        }

                    } else {
                        // This uncheck came from onResume, so clearing the flag here is its only
                        // effect.
                        resumeSetCheck = false;
                    }

                }
            }
        });

        followSwitch = findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        // Sends mode 2; otherwise this follows the same rules as the avoid switch.
                        client.send(JSONutils.sendRunningMode(service, 2));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }

                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if (!resumeSetCheck) {
                        if (!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
                            if (client != null && client.isOpen()) {
                                client.send(JSONutils.sendRunningMode(service, 0));
                                msg.what = MSG_STOP_FOLLOW;
                                mHandler.sendMessage(msg);
                            }

                        }

                    } else {
                        resumeSetCheck = false;
                    }
                }
            }
        });

        alertSwitch = findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        // Mode 3 is posted with the MSG_START_FOLLOW code, and MsgCallBack has no
                        // case for that code.
                        client.send(JSONutils.sendRunningMode(service, 3));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }

                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if (!resumeSetCheck) {
                        if (!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
                            if (client != null && client.isOpen()) {
                                client.send(JSONutils.sendRunningMode(service, 0));
                                msg.what = MSG_STOP_FOLLOW;
                                mHandler.sendMessage(msg);
                            }

                        }

                    } else {
                        resumeSetCheck = false;
                    }
                }
            }
        });

        sp = getSharedPreferences("rosorin", Context.MODE_PRIVATE);
        if (!isAcker) {
            // The value is stored as a float, so 0.7f reads back as about 0.699999988.
            // keep2DoubleValue turns that back into 0.7 for display and sending.
            distancThreshole = sp.getFloat("rosorin_distance", 0.5f);
            distancThreshole = keep2DoubleValue(distancThreshole);
        }

        distanceTv = findViewById(R.id.distance_tv);
        distanceSeekBar = findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // This inverts the slider mapping: 0.5 gives progress 2 and 1.0 gives progress 7. The
        // listener is attached after this call, so setting the progress sends nothing.
        distanceSeekBar.setProgress((int)(distancThreshole * 10) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the field and the label change. The request and the save
                // happen once, on release.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / (double) 10;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                distancThreshole = (distanceSeekBar.getProgress() + 3) / (double) 10;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
                // Read back on the next onCreate for devices that are not Acker.
                sp.edit().putFloat("rosorin_distance", (float)distancThreshole).apply();
            }
        });

        if (!isAcker) {
            speedValue = sp.getInt("rosorin_radar_speed", 50);
        }
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Progress is the speed minus 10, so the default of 50 shows as 40.
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 10;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = speedSeekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("rosorin_radar_speed", speedValue).apply();
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {

        url = "http://";
        url += _deviceIp;
        if (_deviceId.contains("ROS2")) {
            if (_deviceId.contains("PI")) {
                url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
            } else {
                url += ":8080/stream?topic=/depth_cam/rgb0/image_raw";
            }
        } else {
            if (MainActivity.recvFlag) {
                url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=" +
                        MainActivity.videoWidth + "&height=" + MainActivity.videoHeight;
            } else {
                url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
            }

        }
        mVideoView.loadUrl(url);
        stopFlag = false;
        // Port 9090 carries the JSON call_service requests and the mode messages.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Set before the programmatic unchecks so their callbacks send no stop.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        // A new client is created on every resume; its incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread keeps its own reference so it can tell, after the blocking connect, whether
        // this client is still the current one.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If onPause cleared client, or a later resume replaced it, while this connect
                    // was running, the socket is stale and is closed instead of used.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // The order is: enter the mode, send a heartbeat, wait 500 ms, then push
                        // the distance, angle and speed.
                        wsClient.send(JSONutils.modeEnter(service));
                        wsClient.send(JSONutils.sendHeartBeat(service));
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
        // Clearing client here makes a connect thread that finishes after the pause close its own
        // socket.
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

        // Loading an empty page stops the stream before the cache is cleared and the WebView is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html",
                "utf-8", null);

        //清除缓存
        mVideoView.clearCache(true);

        mVideoView.destroy();
        mVideoView = null;

        // Cancels the 50 ms timer and drops queued handler messages, so no hide or heartbeat runs
        // after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 设置点击事件
    public void setVideoViewTouch() {

        // Both listeners return true, which consumes every touch, so the WebView gets no touch
        // input. Each touch shows the title bar and restarts its idle count.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Sends one call_service with the array [distance, angle, converted speed]. ROS2 ids call
     * set_param and the others call set_parameters. Example:
     * {"op":"call_service","service":"/lidar_app/set_parameters","args":{"data":[0.5,90,0.18]}}.
     * With no open socket, the request is built and then dropped.
     */
    private void sendParameters() {
        try {
            JSONObject jsonRequest1 = new JSONObject();
            jsonRequest1.put("op", "call_service");
            if (_deviceId.contains("ROS2"))
                jsonRequest1.put("service", "/" + service + "/set_param");
            else
                jsonRequest1.put("service", "/" + service + "/set_parameters");
            JSONObject args1 = new JSONObject();
            // org.json does not know this Gson array type, so it writes it as a quoted string
            // through toString().
            JsonArray data1 = new JsonArray();
            data1.add(distancThreshole);
            data1.add(angleThreshold);
            data1.add(convertSpeed(speedValue));
            args1.put("data", data1);
            jsonRequest1.put("args", args1);
            String str = jsonRequest1.toString();
            // The two replace calls remove the quotes around that string, leaving a bare JSON
            // array under "data".
            String s1 = str.replace("\"[", "[");
            s1 = s1.replace("]\"", "]");
            Log.i("robotapp2", s1);
            if (client != null && client.isOpen()) {
                client.send(s1);
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps the slider speed to the value sent, rounding to two decimals at each step. Example: 50
     * gives 16.667 + 1.66 = 18.33, then /100 gives 0.18. 10 gives 4.99, then 0.05.
     */
    private double convertSpeed(int speed) {
        double result = keep2DoubleValue(speed * 0.3333333333333333 + 1.66);
        result = keep2DoubleValue(result / 100.0);
        return result;
    }

    /**
     * Sends a single number as args.data to set_threshold; with no open socket nothing is sent.
     */
    private void sendDistanceThreshold(double value) {
        try {
            JSONObject jsonRequest1 = new JSONObject();
            jsonRequest1.put("op", "call_service");
            jsonRequest1.put("service", "/" + service + "/set_threshold");
            JSONObject args1 = new JSONObject();
            args1.put("data", value);
            jsonRequest1.put("args", args1);
            System.out.println(jsonRequest1.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonRequest1.toString());
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same request shape as the threshold call, sent to set_scan_angle.
     */
    private void sendScanAngleThreshold(double value) {
        try {
            JSONObject jsonRequest1 = new JSONObject();
            jsonRequest1.put("op", "call_service");
            jsonRequest1.put("service", "/" + service + "/set_scan_angle");
            JSONObject args1 = new JSONObject();
            args1.put("data", value);
            jsonRequest1.put("args", args1);
            System.out.println(jsonRequest1.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonRequest1.toString());
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * new BigDecimal(double) takes the exact binary value and then rounds half up to two places.
     * Example: 0.125 is exact in binary and becomes 0.13.
     */
    private double keep2DoubleValue(double value) {

        BigDecimal decimal = new BigDecimal(value);

        decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);

        return decimal.doubleValue();
    }

    /**
     * The finally block clears the field even if close throws, so later isOpen checks see null and
     * skip sending.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            client = null;
        }
    }

    /**
     * When connected, sends the mode-exit message before finishing; otherwise the screen just
     * closes.
     */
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
            // 隐藏界面
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;

            case R.id.video_take_photo:
                // 相册根目录
                if (DisplayUtils.getBitmap(this.mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }

    // 定时隐藏
    private void SetTimerTaskShowHide() {
        // Runs on the Timer thread every 50 ms from the start. It only posts messages; all view
        // changes happen in MsgCallBack on the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
                synchronized (ROSOrinRadarActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The counter has to exceed 500, so the title hides after 501 ticks × 50 ms,
                    // just over 25 s without a touch.
                    if (cntTitle > 500)//25S
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                }

                timerCnt++;
                // 10 ticks × 50 ms = one message every 500 ms.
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
     * The handler is created in onCreate, so these cases run on the main thread and may change
     * views.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:// 界面隐藏
                    if (titleLayout.getVisibility() == View.VISIBLE)
                        titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A success saves the current mode as the fallback, and a failure restores
                    // that fallback.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_START_AVOID:

                    break;

                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second messages give a heartbeat every 2 s. The counter resets
                    // even when no socket is open, so no heartbeat is queued for later.
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
