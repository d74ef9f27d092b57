/*
 * Shows a robot's camera stream in a WebView and lets the user pick one of three lidar running
 * modes and tune three parameters, all sent over a WebSocket as JSON messages. onResume loads the
 * stream, unchecks the mode switches and opens a new socket on a background thread. That thread
 * sends the mode-enter message and then the current parameters. The seek bars keep their values in
 * SharedPreferences and resend all three values when a drag ends. A 50 ms Timer posts messages to
 * a main-thread Handler, which sends a heartbeat every 2 seconds and hides the title bar after 25
 * seconds without a touch.
 */
package com.tellavan.wonder_ai.activity.JetAcker;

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

/**
 * Handles clicks for the title-bar buttons; the mode switches and seek bars get their own
 * listeners in onCreate.
 */
public class JetAckerRadarActivity extends Activity implements View.OnClickListener{
    /**
     * Message codes for mHandler. The mode switch listeners post the START/STOP codes, and
     * handleMessage returns true for them without doing anything else.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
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
     * Both come from the launching Intent. _deviceId is checked for "ROS2" to choose the parameter
     * service name.
     */
    private String _deviceIp = "";
    private String _deviceId = "";

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    /**
     * Created in onCreate on the main thread, so MsgCallBack runs there even when the Timer thread
     * posts to it.
     */
    private Handler mHandler;
    private boolean m_TaskFlag;

    /**
     * Counts 50 ms timer ticks; 10 ticks make one MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at 4 (2 s) a heartbeat is sent and the count resets.
     */
    private int Heartbeat = 0;

    /**
     * When MSG_PLAYTYPE_FAIL arrives, selectMode is restored from this backup;
     * MSG_PLAYTYPE_SUCCESS updates the backup.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Timer ticks that the title bar has stayed visible. Touch listeners and the timer thread both
     * change it, so it is only written inside synchronized on the activity.
     */
    private int cntTitle = 0;

    /**
     * Runs on its own thread and is cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task skips all work while paused; both counters stay frozen
     * until resume.
     */
    private boolean stopFlag = false;
    /**
     * Set in onResume before the switches are unchecked. The first listener that reports
     * "unchecked" clears it and returns early, so resuming does not send a stop-mode command.
     */
    private boolean resumeSetCheck = false;

    private String url;
    private LinearLayout videoLayout;
    private SwitchButton avoidSwitch, followSwitch, alertSwitch;
    private TextView distanceTv, scanAngleTv, speedTv;
    private SeekBar distanceSeekBar, scanAngleSeekBar, speedSeekBar;
    /**
     * Base name for every service path and for the mode, heartbeat and exit messages.
     */
    private String service = "lidar_app";

    /**
     * Defaults only; onCreate replaces all three with the saved preference values.
     */
    double distancThreshole = 1.0;
    int angleThreshold = 90;
    int speedValue = 50;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetacker_radar);

        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // setInitialScale takes a percentage, and the smaller of the two ratios fits the stream to
        // the screen. For example, height 1080 gives 225 and width 2400 gives about 296, so 225 is
        // used.
        double scale = Math.min(MainActivity.screenHigh * 100.0 / 480,MainActivity.screenWidth * 3 * 100.0 / 2432.0);
        mVideoView.setInitialScale((int) scale);


        //视频图像层
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        //避障开关按钮
        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        // Checking sends running mode 1 if the socket is open, then unchecks the other two
        // switches. Their listeners see this switch checked and so send no mode 0.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message cmdMsg = new Message();
                if(isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        cmdMsg.what = MSG_START_AVOID;
                        mHandler.sendMessage(cmdMsg);
                    }

                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    // Consumes the resume flag so that the unchecking done in onResume sends
                    // nothing.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    // Mode 0 is sent only when no mode is on, so switching from this mode to
                    // another does not stop the new one.
                    if(!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            cmdMsg.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(cmdMsg);
                        }
                    }
                }
            }
        });

        //跟随开关
        followSwitch = (SwitchButton) findViewById(R.id.follow_switch_button);
        // Same pattern as the avoid switch, with running mode 2.
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message cmdMsg = new Message();
                if(isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 2));
                        cmdMsg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(cmdMsg);
                    }

                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            cmdMsg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(cmdMsg);
                        }
                    }
                }
            }
        });

        alertSwitch = (SwitchButton) findViewById(R.id.alert_switch_button);
        // Same pattern with running mode 3; it posts the same Handler code as the follow switch.
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message cmdMsg = new Message();
                if(isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,3));
                        cmdMsg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(cmdMsg);
                    }

                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            cmdMsg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(cmdMsg);
                        }
                    }
                }
            }
        });

        sp = getSharedPreferences("jetrover", MODE_PRIVATE);

        // The float is widened to double and rounded to two decimals. For example, 0.5f stays 0.5,
        // while 0.3f widens to 0.30000001… and rounds back to 0.3.
        distancThreshole = keep2DoubleValue(sp.getFloat("jetrover_distance", 0.5f));
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        distanceSeekBar.setProgress((int) (distancThreshole * 10.0) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // While dragging, only the field and the label change; the values are sent once,
                // when the drag ends.
                distancThreshole = (double) (distanceSeekBar.getProgress() + 3) / 10.0;
                distanceTv.setText(String.valueOf((double) (distanceSeekBar.getProgress() + 3 )/ 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                distancThreshole = (double) (distanceSeekBar.getProgress() + 3) / 10.0;
                // Sends all three parameters together, not only this one, then saves the distance.
                sendParameters();
                distanceTv.setText(String.valueOf((double) (distanceSeekBar.getProgress() + 3) / 10.0));
                sp.edit().putFloat("jetrover_distance", (float) distancThreshole).apply();
            }
        });

        angleThreshold = sp.getInt("jetrover_angle", 90);
        scanAngleTv = (TextView) findViewById(R.id.scan_angle_tv);
        scanAngleSeekBar = (SeekBar) findViewById(R.id.scan_angle_seekbar);
        scanAngleTv.setText(String.valueOf(angleThreshold));
        // Progress equals angle − 1, so the lowest angle is 1 and the default 90 is progress 89.
        scanAngleSeekBar.setProgress(angleThreshold - 1);
        scanAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                angleThreshold = scanAngleSeekBar.getProgress() + 1;
                sendParameters();
                scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");
                sp.edit().putInt("jetrover_angle", angleThreshold).apply();
            }
        });

        speedValue = sp.getInt("jetrover_radar_speed", 50);
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Progress equals speed − 10. The default 50 is progress 40; convertSpeed turns it into
        // the value that is sent.
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValue = speedSeekBar.getProgress() + 10;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = speedSeekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetrover_radar_speed", speedValue).apply();
            }
        });

        // The listener and the timer are set up once here; onResume does not restart them.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream comes from port 8080 with the camera topic in the query. It is reloaded on
        // each resume because onPause closes only the socket.
        url = "http://";

        url += _deviceIp;
        url  += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);
        stopFlag = false;

        // The command socket uses port 9090 on the same host.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");

        // The flag must be set before the unchecking so that the first "unchecked" callback does
        // nothing.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        // A new client is made on each resume; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String s) {
                Log.e("JWebSClientService", s);
            }
        };
        // The final local lets the thread tell whether this is still the current client. If
        // onPause closed it and a later resume replaced it during connectBlocking, this stale
        // connection is closed.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if(wsClient != client) {
                        wsClient.close();
                    } else if(wsClient.isOpen()) {
                        // Enters the mode, then waits 500 ms before the parameters go out.
                        // sendParameters reads the client field, so the identity is checked again
                        // after the sleep.
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(500);
                        if(wsClient == client) {
                            sendParameters();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the socket and sets client to null, so later sends in the listeners and the
        // heartbeat are skipped until the next resume.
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
        // The page is replaced with empty content and the cache is cleared before the WebView is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // The timer is cancelled first so it posts nothing new; the queued messages are then
        // removed.
        timerShow.cancel(); //退出计时器任务
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it can change views directly.
     */
    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HIDE_ATTITUDE:
                    break;

                // Every half-second message adds one; on the fourth, a heartbeat is sent if the
                // socket is open, and the count resets either way.
                case MSG_HALF_SECOND: //心跳日程安排  半秒一次
                    Heartbeat++;
                    if(Heartbeat >= 4) //2秒钟
                    {
                        if(client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;

                case MSG_DISTANCE_UPDATA:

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
     * Both touch listeners return true, so the WebView receives no touches of its own. Any touch
     * shows the title bar and restarts its 25-second hide countdown.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //显示子布局控件
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAckerRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //显示子布局控件
               titleLayout.setVisibility(View.VISIBLE);
               synchronized (JetAckerRadarActivity.this) { cntTitle = 0; }
               return true;
            }
        });
    }

    /**
     * Builds an op call_service message. The path ends in set_param when the device id contains
     * "ROS2", otherwise set_parameters. args.data holds distance, angle and converted speed. If
     * _deviceId is null or a put fails, the catch ends the method and nothing is sent.
     */
    private void sendParameters() {
        try {
            JSONObject root = new JSONObject();
            JsonArray data = new JsonArray();
            root.put("op", "call_service");
            if (_deviceId.contains("ROS2")) {
                root.put("service", "/" + service + "/set_param");
            } else {
                root.put("service", "/" + service + "/set_parameters");
            }

            JSONObject args = new JSONObject();
            data.add(distancThreshole);
            data.add(angleThreshold);
            data.add(convertSpeed(speedValue));
            args.put("data", data);

            root.put("args", args);

            // JSONObject writes the Gson array as a quoted string. This replace removes those
            // quotes, so "data":"[0.5,90,0.18]" becomes "data":[0.5,90,0.18].
            String result = root.toString().replace("\"[", "[").replace("]\"", "]");
            Log.i("tellavan2", result);

            if(client != null && client.isOpen()) {
                client.send(result);
            }

        } catch (Exception ex){ }
    }

    /**
     * Rounds 1.66 + val/3 to two decimals, divides by 100 and rounds again. For 50: 18.3267
     * becomes 18.33, then 0.1833 becomes 0.18. For 10: 4.99 gives 0.0499, which becomes 0.05.
     */
    private double convertSpeed(int val){
        return keep2DoubleValue(keep2DoubleValue(1.66 + val * (1.0 / 3.0)) / 100.0);
    }

    /**
     * Sends one value to the set_threshold service, using the same message shape as sendParameters
     * but with a plain number for data.
     */
    private void sendDistanceThreshold(double val){
        try {
            JSONObject root = new JSONObject();
            root.put("op", "call_service");
            root.put("service", "/" + service + "/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", val);
            root.put("args", args);
            System.out.println(root.toString());

            if(client != null && client.isOpen()) {
                client.send(root.toString());
            }

        } catch (Exception ex){ }
    }

    /**
     * Same as sendDistanceThreshold, but for the set_scan_angle service.
     */
    private void sendScanAngleThreshold(double val){
        try {
            JSONObject root = new JSONObject();
            root.put("op", "call_service");
            root.put("service", "/" + service + "/set_scan_angle");
            JSONObject args = new JSONObject();
            args.put("data", val);
            root.put("args", args);
            System.out.println(root.toString());

            if(client != null && client.isOpen()) {
                client.send(root.toString());
            }

        } catch (Exception ex){ }
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before HALF_UP rounding. So 0.125 gives
     * 0.13, but 1.005 (stored as 1.00499…) gives 1.0.
     */
    private double keep2DoubleValue(double number){
        BigDecimal bigDecimal = new BigDecimal(number);
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        number = bigDecimal.doubleValue();
        return number;
    }

    /**
     * Replaced on each resume and set to null on pause. The UI thread and the connect thread both
     * read it, and every send checks for null and isOpen first.
     */
    JWebSocketClient client;

    /**
     * The finally block clears the field even if close throws, which also lets the connect thread
     * see that its client is stale.
     */
    private void disconnectAllSocket() {
        try{
            if(client != null) {
                client.close();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Tells the robot to leave the mode before finishing, if the socket is open; otherwise the
     * activity just finishes.
     */
    @Override
    public void onBackPressed() {
        if(client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        JetAckerRadarActivity.this.finish();
    }

    /**
     * 页面控件点击响应
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                JetAckerRadarActivity.this.finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // DisplayUtils.getBitmap reports whether the WebView snapshot was saved; on success
            // the toast shows the photo folder from SearchDeviceActivity.
            case R.id.video_take_photo:
                if(DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    /**
     * Starts right away and repeats every 50 ms on the Timer thread. The title bar hides after
     * more than 500 ticks (about 25 s), and MSG_HALF_SECOND is posted every 10 ticks.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skipped while paused, so neither the title countdown nor the heartbeat runs in
                // the background.
                if(stopFlag)
                    return;

                // The same lock as the touch listeners, so a touch that resets cntTitle cannot be
                // lost under an increment from this thread.
                synchronized (JetAckerRadarActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    if(cntTitle > 500)
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE; //Hide video title
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                    cntTitle = 0;
                }

                timerCnt++;
                if(timerCnt >= 10) //Half second
                {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
