/*
 * Shows a robot's camera stream in a WebView and controls a lidar service on the robot over a
 * WebSocket, using JSON call_service and mode messages. Three switches pick one running mode at a
 * time (1, 2 or 3, with 0 sent once all are off). Three sliders set distance, scan angle and
 * speed, which are saved in SharedPreferences and sent together by sendParameters. onResume builds
 * a fresh client and connects it on a background thread, enters the mode, then sends parameters;
 * onPause closes the client and nulls it. A 50 ms timer feeds the handler, which hides the idle
 * title bar and sends a heartbeat every two seconds.
 */
package com.tellavan.wonder_ai.activity.JetAutoTank;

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
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 雷达跟随、雷达避障、雷达报警
 */
public class JetAutoTankRadarActivity extends Activity implements View.OnClickListener {

    public static final int MSG_HIDE_VIDEO_TITLE = 1; //视屏界面，隐藏手动遥控指示界面
    public static final int MSG_HIDE_HANDSHAKE = 2;
    /**
     * Message codes posted to mHandler and read by MsgCallBack; the switch listeners post the
     * avoid and follow codes after a mode command has been sent.
     */
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
	public static final int MSG_START_AVOID = 9;
    public static final int MSG_STOP_AVOID = 10;
    public static final int MSG_START_FOLLOW = 11;
    public static final int MSG_STOP_FOLLOW = 12;

    /**
     * Built in onCreate on the main thread, so MsgCallBack runs there and can touch views even
     * when the timer thread posts the message.
     */
    private Handler mHandler;
    private String _deviceIp = "";
    private String _deviceId = "";
    private WebView mVideoView;
    private String url;

    /**
     * Flipped by each MSG_SEND_TASK message.
     */
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms timer ticks; ten ticks make one MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at four (about 2 s) a heartbeat is sent and the count restarts.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks since the title bar was last touched while visible; both the timer thread and the
     * touch listeners change it, always under the activity's monitor.
     */
    private int cntTitle = 0;
    /**
     * One timer for the whole activity life; it is started in onCreate and cancelled only in
     * onDestroy.
     */
    Timer timerShow = new Timer();

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;

    private FileOutputStream photofile;
    private Bitmap bmp;
    /**
     * Replaced by a new client on every onResume and set to null by onPause, so every send checks
     * for null and for an open connection first.
     */
    JWebSocketClient client;
    /**
     * Set while paused so the timer task skips both counters.
     */
    private boolean stopFlag = false;

    /**
     * Set by onResume just before the three switches are forced off; the first listener that sees
     * an uncheck clears it and returns, so no stop command is sent for that reset.
     */
    private boolean resumeSetCheck = false;

    private SwitchButton alertSwitch, followSwitch, avoidSwitch;
    private SharedPreferences sp;
    private TextView distanceTv, speedTv, scanAngleTv;
    private SeekBar distanceSeekBar, speedSeekBar, scanAngleSeekBar;
    /**
     * Prefix for every service path and the key passed to the mode enter, exit, running-mode and
     * heartbeat messages.
     */
    private String service = "lidar_app";

    /**
     * These defaults are replaced in onCreate by the stored values, which default to 0.5, 90 and
     * 50.
     */
    double distancThreshole = 1;
    int angleThreshold = 90;
    int speedValue = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_radar);
        // new Handler(Callback) binds to the looper of the calling thread, which in onCreate is
        // the main thread.
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        // Both extras are needed: _deviceId.contains is later called with no null check, in
        // onResume and sendParameters.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        /**
         * 获取界面组件
         */
        titleLayout = findViewById(R.id.titleView);

        mVideoView = findViewById(R.id.video);
        // Two ratios are derived from the screen height and width kept by MainActivity, each times
        // 100 because setInitialScale takes a percentage; the smaller ratio is used.
        double rate = Math.min(MainActivity.screenHigh * 100.0 / 480, 3 * MainActivity.screenWidth * 100.0 / 2688);
        mVideoView.setInitialScale((int) rate);
		videoLayout = (LinearLayout) findViewById(R.id.video_layout);


        avoidSwitch = findViewById(R.id.avoid_switch_button);
        // Checking a switch sends its mode and unchecks the other two; if those listeners run,
        // they see this switch still checked and send no stop.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        message.what = MSG_START_AVOID;
                        mHandler.sendMessage(message);
                    }
                    // The other switches are cleared whether or not the command was sent, so at
                    // most one switch stays checked.
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    // This uncheck comes from the onResume reset, so it is swallowed. The client
                    // is still null at that point, so the other listeners send nothing either.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 goes out only when no switch is left checked. This keeps a
                    // switch-over from stopping the mode that was just chosen.
                    if (!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            message.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });

        followSwitch = findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        // Mode 2 selects this switch's behaviour, as mode 1 does for avoid and
                        // mode 3 for alert.
                        client.send(JSONutils.sendRunningMode(service, 2));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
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
                            message.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });


        alertSwitch = findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        // Mode 3 is sent here, though the handler message reuses the follow code.
                        client.send(JSONutils.sendRunningMode(service, 3));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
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
                            message.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(message);
                        }
                    }

                }
            }
        });

        // 读取配置文件
        sp = getSharedPreferences("jetauto", MODE_PRIVATE);
        // A stored float widened to double carries binary noise; for example 0.3f becomes
        // 0.30000001192..., which keep2DoubleValue rounds back to 0.3.
        double distance = sp.getFloat("jetauto_distance", 0.5f);
        distancThreshole = keep2DoubleValue(distance);
        // 距离调节滑块
        distanceTv = findViewById(R.id.distance_tv);
        distanceSeekBar = findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Progress is value × 10 − 3, the inverse of the listener's mapping; for example 0.5 gives
        // progress 2 and 1.0 gives progress 7.
        distanceSeekBar.setProgress((int) (distancThreshole * 10) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Dragging only updates the field and label; the value is sent and stored once,
                // when the touch ends.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
                // apply writes the preference asynchronously, so the UI thread does not wait for
                // disk.
                sp.edit().putFloat("jetauto_distance", (float) distancThreshole).apply();
            }
        });

        // 角度调节滑块
        int angle = sp.getInt("jetauto_angle", 90);
        angleThreshold = angle;
        scanAngleTv = findViewById(R.id.scan_angle_tv);
        scanAngleSeekBar = findViewById(R.id.scan_angle_seekbar);
        scanAngleTv.setText(String.valueOf(angleThreshold));
        // The slider holds angle − 1, so the default 90 sits at progress 89 and progress 0 means
        // 1°.
        scanAngleSeekBar.setProgress(angleThreshold - 1);
        scanAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                sendParameters();
                scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");
                sp.edit().putInt("jetauto_angle", angleThreshold).apply();
            }
        });

        // 速度调节滑块
        int speed = sp.getInt("jetauto_radar_speed", 50);
        speedValue = speed;
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // The slider holds speed − 10, so the default 50 sits at progress 40.
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Here the callback's progress argument is used, which is the same value the other
                // sliders read back from the bar.
                speedValue = i + 10;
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
                sp.edit().putInt("jetauto_radar_speed", speedValue).apply();
            }
        });
		
		setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // The device id chooses the camera topic: ids containing "1.0" use the depth_cam stream,
        // and all others the astra_cam stream; both are served on port 8080 of the device.
        if (_deviceId.contains("1.0"))
             url+=":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        else
             url+=":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);
        stopFlag = false;

        // Parameters and modes travel over a separate WebSocket on port 9090 of the same device.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // The reset runs before the new client is assigned, while client is still null from
        // onPause or from construction, so none of the listeners can send.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        // Incoming messages are only logged; nothing in this activity reads replies from the
        // device.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The local copy lets the thread compare its own client against the field, which onPause
        // or a later onResume may change.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {

                    wsClient.connectBlocking();

                    // onPause may have closed and nulled, or a resume replaced, the client
                    // meanwhile; a client dropped that way is closed here. The service mode is
                    // entered first, and parameters follow 500 ms later.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(500);
                        // The check is repeated after the sleep, because a pause during those 500
                        // ms could have dropped this client.
                        if (wsClient == client) {
                            sendParameters();
                        }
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
        // The socket is closed and nulled first, so the connect thread and any later send see no
        // client.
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
        // An empty page is loaded first so the stream stops before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // After onPause the client is normally already null here; the helper gets whatever
        // reference is left.
        WebSocketUtils.disconnectAllSocket(client);
        timerShow.cancel();
        // Dropping queued messages means no late timer message reaches views that are being torn
        // down.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
	
	/**
	 * Any touch on the video shows the title bar and restarts the idle count. Returning true
	 * consumes the event, so the WebView gets no scroll or zoom from it.
	 */
	public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoTankRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoTankRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * 发送算法相关参数给服务端
     */
    private void sendParameters() {
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            if (_deviceId.contains("ROS2")) {
                // ROS2 devices take the set_param service name, and others take set_parameters;
                // the argument shape is the same.
                json.put("service", "/" + service + "/set_param");
            } else {
                json.put("service", "/" + service + "/set_parameters");
            }
            JSONObject value = new JSONObject();
            // The three values are always sent in this order: distance, angle, converted speed.
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(distancThreshole);
            jsonArray.add(angleThreshold);
            jsonArray.add(convertSpeed(speedValue));
            value.put("data", jsonArray);
            json.put("args", value);
            // org.json writes the Gson array through its toString as a quoted string, so the
            // quotes around the brackets are stripped to make it a real array; for example args
            // becomes {"data":[1.0,90,0.18]}.
            String jStr = json.toString().replace("\"[", "[").replace("]\"", "]");
            Log.i("tellavan3", jStr);
            if (client != null && client.isOpen()) {
                client.send(jStr);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * 将滑块设置的速度值（10-90）换算为发送给服务端的速度
     *
     * @param value 速度
     * @return 速度
     */
    private double convertSpeed(int value) {
        // Two rounding steps: 50 gives 16.67 + 1.66 = 18.3266…, rounded 18.33, then /100 = 0.1833,
        // rounded 0.18; likewise 10 gives 0.05 and 90 gives 0.32.
        return keep2DoubleValue(keep2DoubleValue(0.3333333333333333 * value + 1.66) / 100);
    }

    /**
     * 设置雷达距离阈值
     *
     * @param value 距离大小
     */
    private void sendDistanceThreshold(double value) {
        // Sends {"op":"call_service","service":"/lidar_app/set_threshold","args":{"data":value}};
        // it is sent only when the socket is open, and failures are ignored.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/lidar_app/set_threshold");
            JSONObject value1 = new JSONObject();
            value1.put("data", value);
            json.put("args", value1);
            System.out.println(json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Like the threshold call, but it targets /lidar_app/set_scan_angle with the angle as the
     * single data value.
     */
    private void sendScanAngleThreshold(double value) {
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/lidar_app/set_scan_angle");
            JSONObject value1 = new JSONObject();
            value1.put("data", value);
            json.put("args", value1);
            System.out.println(json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * 保留两位小数点
     *
     * @param value double
     * @return double
     */
    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, and HALF_UP rounds it to two
        // decimals; 18.3266… becomes 18.33.
        BigDecimal bg = new BigDecimal(value);
        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 断开Socket连接
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the field in finally means it ends up null even if close throws, which the
            // connect thread relies on when it compares clients.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            // The exit message goes out only while connected; the activity finishes either way.
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button: // 返回按钮
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                // The result only chooses the toast; on success the toast appends
                // SearchDeviceActivity.photofile_path to the message.
                boolean result = DisplayUtils.getBitmap(mVideoView);

                if (result)
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;
            case R.id.hide_view: // 隐藏控制按钮
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button: // 联系
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    /**
     * 定时隐藏控制按钮视图
     */
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from the start; UI changes are posted to
        // mHandler, and only the title count is synchronized.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (!stopFlag) {
                    synchronized (JetAutoTankRadarActivity.this) {
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle++;
                        // More than 500 ticks of 50 ms is about 25 s with the bar visible and
                        // untouched.
                        if (cntTitle > 500) { //无操作25秒
                            Message message = new Message(); //通过Handler更新UI
                            message.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(message);
                            cntTitle = 0;
                        }
                    } else cntTitle = 0;
                    }
                    if (++timerCnt >= 10) { //0.5s
                        Message message = new Message(); //通过Handler更新UI
                        message.what = MSG_HALF_SECOND;
                        mHandler.sendMessage(message);
                        timerCnt = 0;
                    }
                }
            }
        }, 0, 50); //0s后开始,隔50ms执行一次
    }


    /**
     * 消息处理器
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: //无操作时，隐藏控制视图
					titleLayout.setVisibility(View.GONE);
                    break;
               
                
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
               
                case MSG_HALF_SECOND:

                    // Runs on the main thread, so this counter needs no lock.
                    Heartbeat++;

                    if (Heartbeat >= 4) {
                        /**
                         * 心跳
                         */
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }

                    break;
                
                case MSG_PLAYTYPE_SUCCESS:
                    // A success keeps the current selection as the backup; a failure restores the
                    // last backed-up one.
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            // Every message is reported as handled, including codes with no case here.
            return true;
        }
    }
}
