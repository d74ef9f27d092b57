/*
 * Shows a robot's camera stream in a WebView and drives a lidar mode on the robot over a
 * WebSocket, exchanging JSON messages. onCreate wires three switches that pick one mode at a time
 * (1, 2, 3, or 0 for off) and three seek bars whose values are saved in SharedPreferences.
 * onResume builds the stream URL, replaces the shared client field with a new socket, connects it
 * on a background thread, then sends the mode-enter request followed by the parameters. A 50 ms
 * Timer hides the title bar after inactivity and produces a half-second tick, which the Handler
 * turns into a heartbeat every two seconds. onPause closes the socket and clears the client field.
 */
package com.tellavan.wonder_ai.activity.JetAuto;

import android.app.Activity;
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

public class JetAutoRadarActivity extends Activity implements View.OnClickListener {
    /**
     * Both come from the launching Intent; when _deviceId contains "ROS2", it selects the
     * depth_cam stream topic and the set_param service name instead of astra_cam and
     * set_parameters.
     */
    private String _deviceIp="", _deviceId="";
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    /**
     * Counts 50 ms timer ticks and is reset at 10, so each reset marks 500 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second ticks; at 4 a heartbeat is sent, giving one heartbeat every 2 seconds
     * while the socket is open.
     */
    private int Heartbeat = 0;
    /**
     * selectModeBck keeps the last confirmed selection, so MSG_PLAYTYPE_FAIL can roll selectMode
     * back to it.
     */
    private int selectMode=0, selectModeBck=0;
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms ticks while the title bar is visible. The timer thread and the touch listeners
     * both write it, so each access holds the activity's monitor.
     */
    private int cntTitle=0;
    Timer timerShow = new Timer();
    private FileOutputStream photofile;
    private Bitmap bmp;
    private String url;
    /**
     * Set in onPause so the timer task returns at once, which also stops the title countdown and
     * heartbeats until onResume clears it.
     */
    private boolean stopFlag = false;
    /**
     * Raised in onResume just before the three switches are reset. An unchecked callback caused by
     * that reset then returns early and does not send mode 0. Checking any switch clears it again.
     */
    private boolean resumeSetCheck = false;

    private SwitchButton avoidSwitch, followSwitch, alertSwitch;
    /**
     * Used as the node name in heartbeat, mode and enter/exit messages, and as the prefix of every
     * service path, e.g. "/lidar_app/set_param".
     */
    private String service = "lidar_app";
    private SeekBar distanceSeekBar;
    private TextView distanceTv;
    private SeekBar scanAngleSeekBar;
    private TextView scanAngleTv;
    private SeekBar speedSeekBar;
    private TextView speedTv;
    private SharedPreferences sp;

    public static final int MSG_HIDE_VIDEO_TITLE =1;
    public static final int MSG_HIDE_HANDSHAKE =2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE =4;
    public static final int MSG_HALF_SECOND =5;
    public static final int MSG_DISTANCE_UPDATA =6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_START_AVOID = 9;
    public static final int MSG_STOP_AVOID = 10;
    public static final int MSG_START_FOLLOW = 11;
    public static final int MSG_STOP_FOLLOW = 12;

    private Handler mHandler;

    /**
     * 消息类
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_HANDSHAKE:
                    break;

                case MSG_HIDE_ATTITUDE:
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_DISTANCE_UPDATA:
                    break;

                case MSG_HALF_SECOND:
                    // Called every 500 ms by the timer, so the fourth call (about 2 s) sends one
                    // heartbeat and restarts the count.
                    Heartbeat++;
                    if(Heartbeat >= 4){
                        if(client!=null && client.isOpen()){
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
            // Returning true marks every message as handled, including codes without a case.
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_radar);
        mHandler = new Handler(new JetAutoRadarActivity.MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Picks the smaller of two percentage scales so the stream fits both height and width. For
        // example, a 1080 x 2400 screen gives 1080*100/480 = 225 and 2400*300/2688 ≈ 267.9, so the
        // initial scale is 225.
        double minSETFilter = Math.min(MainActivity.screenHigh * 100d / 480, MainActivity.screenWidth * 3 * 100d / 2688);
        mVideoView.setInitialScale((int) minSETFilter);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);

        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        // Avoid mode is 1. Checking it sends the mode and then unchecks the other two switches.
        // Their listeners reach the else branch but return early while this switch reports
        // checked, so no mode 0 is sent during the swap.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();

                if(isChecked) {
                    int mode = 1;
                    if(client!=null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service, mode));
                        message.what = MSG_START_AVOID;
                        mHandler.sendMessage(message);
                    }
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else {
                    // The one uncheck that the onResume reset is allowed to swallow. After it,
                    // later unchecks send mode 0.
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Another mode is active, so this uncheck is part of switching modes and must
                    // not tell the robot to stop.
                    if(followSwitch.isChecked() || alertSwitch.isChecked()) {
                        return;
                    }

                    int mode = 0;
                    if(client!=null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service, mode));
                        message.what = MSG_STOP_AVOID;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });

        followSwitch = (SwitchButton) findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();

                if(isChecked) {
                    // Follow mode is 2. It follows the same pattern as the avoid switch: send the
                    // mode if connected, clear the other switches, and drop the pending resume
                    // guard.
                    int mode = 2;
                    if(client!=null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service, mode));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(avoidSwitch.isChecked() || alertSwitch.isChecked()) return;
                    int mode = 0;
                    if(client!=null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service, mode));
                        message.what = MSG_STOP_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });

        alertSwitch = (SwitchButton) findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();

                if(isChecked) {
                    // Alert mode is 3. The mode is sent only when the socket is open, but the
                    // other switches are cleared either way, so the UI can show a mode the robot
                    // never received.
                    int mode = 3;
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, mode));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(avoidSwitch.isChecked() || followSwitch.isChecked()) return;
                    int mode = 0;
                    if(client!=null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service, mode));
                        message.what = MSG_STOP_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });

        // A private preferences file holding the three tuning values under jetauto_distance,
        // jetauto_angle and jetauto_radar_speed.
        sp = this.getSharedPreferences("jetauto", MODE_PRIVATE);

        // Rounding after float widening matters for the seek bar position. 0.7f widens to
        // 0.69999998..., and times 10 truncates to 6, giving progress 3 instead of 4. Rounded to
        // 0.7, it maps to progress (int)(7.0...) - 3 = 4. The bar's progress is distance*10 - 3,
        // so progress 0 stands for 0.3.
        distancThreshole = keep2DoubleValue(sp.getFloat("jetauto_distance", 0.5f));
        distanceTv = findViewById(R.id.distance_tv);
        distanceSeekBar = findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        distanceSeekBar.setProgress((int) (distancThreshole * 10) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Dragging only updates the shown value. For example, progress 4 gives (4+3)/10.0
                // = 0.7. Nothing is sent until the finger lifts.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the value is recomputed, all three parameters are sent together, and
                // the distance is saved for the next onCreate.
                distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
                sp.edit().putFloat("jetauto_distance", (float) distancThreshole).apply();
            }
        });

        // The angle bar is offset by one: progress = angle - 1. The default of 90 becomes progress
        // 89, and progress 0 means 1.
        angleThreshold = sp.getInt("jetauto_angle", 90);
        scanAngleTv = findViewById(R.id.scan_angle_tv);
        scanAngleSeekBar = findViewById(R.id.scan_angle_seekbar);
        scanAngleTv.setText(String.valueOf(angleThreshold));
        scanAngleSeekBar.setProgress(angleThreshold - 1);
        scanAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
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

        // The speed bar is offset by ten: progress = speed - 10. The default of 50 becomes
        // progress 40.
        speedValue = sp.getInt("jetauto_radar_speed", 50);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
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
        // The MJPEG-style stream is served on port 8080 of the device. The topic depends on
        // whether _deviceId contains "ROS2", and type=ros_compressed asks for the compressed
        // image.
        url = "http://";
        url += _deviceIp;
        if(_deviceId.contains("ROS2")) url += ":8080/stream?topic=/depth_cam/rgb/image_raw"+"&type=ros_compressed";
        else url += ":8080/stream?topic=/astra_cam/rgb/image_raw"+"&type=ros_compressed";
        mVideoView.loadUrl(url);
        stopFlag = false;

        // The control socket runs on port 9090 of the same device.
        URI uri = URI.create("ws://" + _deviceIp + ":" + 9090);
        // Every resume starts with all three switches off. The guard keeps the reset from sending
        // a stop command on the new connection.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        /**
         * 请求开启相应功能
         */
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The local copy lets the background thread tell whether this socket is still the current
        // one. If onPause nulled the field or a later resume replaced it while connectBlocking was
        // waiting, the socket is closed instead of used.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if(wsClient.isOpen()){
                        // The enter request goes first, then a 500 ms pause, then the parameters.
                        // The client is checked again after the sleep because sendParameters
                        // writes to the field, not to wsClient.
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(500);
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
        // Closing here and nulling the field makes every later send in the listeners a no-op until
        // onResume connects again.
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
        // Loading an empty page stops the stream before the WebView is destroyed. The field is
        // nulled so no listener touches the destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        WebSocketUtils.disconnectAllSocket(client);
        // The timer is cancelled and queued messages are removed so no hide or heartbeat message
        // reaches the handler after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Both the video layout and the WebView consume touches by returning true. Any touch shows the
     * title bar and restarts its 25-second countdown, and the WebView itself never receives the
     * touch.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoRadarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * These defaults are overwritten from preferences in onCreate before anything is sent.
     */
    double distancThreshole = 1.0;
    int angleThreshold = 90;
    int speedValue = 50;
    /**
     * Builds one call_service message carrying [distance, angle, speed fraction]. For example, the
     * defaults give args {"data":[0.5,90,0.18]}. The message is sent only if the socket is open,
     * and any exception is swallowed.
     */
    private void sendParameters() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            if (_deviceId.contains("ROS2"))
                jsonObject.put("service", "/" + service + "/set_param");
            else
                jsonObject.put("service", "/" + service + "/set_parameters");
            JSONObject jsonObject2 = new JSONObject();
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(distancThreshole);
            jsonArray.add(angleThreshold);
            jsonArray.add(convertSpeed(speedValue));
            jsonObject2.put("data", jsonArray);
            jsonObject.put("args", jsonObject2);
            // The Gson JsonArray is not an org.json type, so JSONObject writes it as its
            // toString() in quotes: "[0.5,90,0.18]". Stripping the quotes around the brackets
            // turns it back into a real JSON array.
            String info = jsonObject.toString().replace("\"[", "[").replace("]\"", "]");
            Log.i("tellavan3", info);

            if (client != null && client.isOpen()) {
                client.send(info);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Maps the 10-100 slider value to a fraction: speed/3 + 1.66, rounded to two places, then
     * divided by 100 and rounded again. For example, 50 gives 18.3266 → 18.33 → 0.1833 → 0.18, and
     * 10 gives 4.9933 → 4.99 → 0.0499 → 0.05.
     */
    private double convertSpeed(int speed) {
        double speedp = keep2DoubleValue(keep2DoubleValue(((double) 1/3) * speed + 1.66) / 100);
        return speedp;
    }
    /**
     * Sends a single-value call to the set_threshold service, the separate form of the distance
     * setting. It prints the message to stdout and sends nothing when the socket is closed.
     */
    private void sendDistanceThreshold(double distance){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/"+service+"/set_threshold");//set rosservice for control
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("data",distance);

            jsonObject.put("args",jsonObject2);
            System.out.println(jsonObject.toString());

            if(client!=null && client.isOpen()){
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a single-value call to the set_scan_angle service, with the same printing and
     * open-socket check as the distance variant.
     */
    private void sendScanAngleThreshold(double angle){
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/"+service+"/set_scan_angle");//set rosservice for control
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("data",angle);

            jsonObject.put("args",jsonObject2);
            System.out.println(jsonObject.toString());

            if(client!=null && client.isOpen()){
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches one snapshot from the device's astra_cam topic on a background thread and saves it
     * as a JPEG at quality 100. Any exception along the way abandons the photo silently.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run()
            {
                try
                {
                    String t = "http://";
                    t += _deviceIp;
                    String s = t + ":8080/snapshot?topic=/astra_cam/rgb/image_raw";
                    //加载网络图片
                    InputStream is = new URL(s).openStream();
                    if(is!=null){
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();

                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String sData = formatter.format(curDate);

                        // The next number is one more than the highest existing number. It is read
                        // as the text between the first "_" and the first double space, so "IMG
                        // _07  10-11-12.jpg" yields 7 and the new file becomes "IMG _08
                        // <time>.jpg". A file name without these markers throws and ends the save.
                        int photoid =1;
                        File[] arrfiles = new File(SearchDeviceActivity.photofile_path).listFiles();
                        for (File file : arrfiles) {
                            int start = file.getName().indexOf("_");
                            int end = file.getName().indexOf("  ");
                            String string = file.getName().substring(start + 1, end);
                            if(Integer.parseInt(string)>= photoid)
                                photoid = Integer.parseInt(string)+1;
                        }

                        // Numbers below 10 are zero-padded to two digits so names keep their
                        // order.
                        if(photoid <10){
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0"+ photoid+"  "+sData+".jpg");
                        }else
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _"+ photoid+"  "+sData+".jpg");

                        if(photofile != null){
                            bmp.compress(Bitmap.CompressFormat.JPEG,100,photofile);
                            try
                            {
                                photofile.flush();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                            try
                            {
                                photofile.close();
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                            photofile = null;
                        }
                    }
                } catch(Exception e){

                }
            };
        }.start();
    }

    //保留2位小数
    private double keep2DoubleValue(double orgVal){
        // new BigDecimal(double) keeps the exact binary value, so halves that are stored just
        // below .5 round down. For example, 1.005 becomes 1.0, not 1.01.
        BigDecimal bigDecimal = new BigDecimal(orgVal);
        double result = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return result;
    }

    /**
     * 断开websocket连接
     */
    JWebSocketClient client;
    /**
     * Nulling in finally clears the field even if close() throws, so the "client != null" checks
     * elsewhere treat the socket as gone.
     */
    private void disconnectAllSocket(){
        try {
            if(null!=client)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the exit request before finishing, when connected. finish() is called directly
        // instead of the default back handling.
        if(client!=null && client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.left_button:
                // The back button in the title bar repeats onBackPressed: it sends the exit
                // request if open, then finishes.
                if(client!=null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:
                // The photo is captured from the WebView's current frame through DisplayUtils. The
                // toast shows the save folder on success.
                boolean mphoto_ok = DisplayUtils.getBitmap(mVideoView);
                if(mphoto_ok)
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }
    /**
     * 定时任务
     */
    private void SetTimerTaskShowHide(){
        // Runs on the Timer's own thread every 50 ms, starting at once. View changes are posted to
        // mHandler instead of being made here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) return;

                synchronized (JetAutoRadarActivity.this) {
                if(titleLayout.getVisibility()==View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms is about 25 seconds without a touch. The hide
                    // is posted to the main thread and the count starts over.
                    if(cntTitle>500){ //25秒后隐藏
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else cntTitle = 0;
                }

                timerCnt++;
                // Ten ticks of 50 ms make the 500 ms tick that drives the heartbeat count in the
                // handler.
                if(timerCnt>=10){ //500ms
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        },0,50);
    }

}
