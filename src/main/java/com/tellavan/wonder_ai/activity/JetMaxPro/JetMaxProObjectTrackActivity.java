/*
 * Shows a robot's object-tracking video stream in a WebView and lets the user switch color or face
 * tracking on and off by sending JSON service requests over a WebSocket. Each onResume loads the
 * stream from the device IP, turns both switches off, opens a fresh client and sends the
 * mode-enter request once it connects. onPause sends mode-exit and closes that client. The color
 * images and switches send requests only while the client is open, and turning one switch on turns
 * the other off. A 50 ms timer posts messages to the UI-thread handler, which hides the title bar
 * after a stretch without touches and sends periodic heartbeats.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.JetMaxProThresholdActivity;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalInstructionDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetMaxProObjectTrackActivity extends Activity implements View.OnClickListener {

    private ImageView redImg, greenImg, blueImg;
    private SwitchButton colorSwitchButton, faceSwitchButton;
    private WebView mVideoView;
    private FileOutputStream photofile;
    private LinearLayout videoLayout;
    private TextView startFuncTv;
    /**
     * Replaced on every onResume and set to null by disconnectAllSocket, so every sender checks
     * for null and isOpen first.
     */
    JWebSocketClient client;

    private Handler mHandler;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private String _deviceIp = "";
    private String _deviceId;
    private boolean m_TaskFlag;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private Bitmap bmp;
    private String url;
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * Selected target color: 0 none yet, 1 red, 2 green, 3 blue, set by the three image listeners
     * and replayed when color tracking is switched on.
     */
    private int currentColor = 0;
    private boolean resumeSetCheck = false;
    private LinearLayout faceLayout;
    private RelativeLayout titleLayout;
    /**
     * Service name passed to the mode-enter, mode-exit and heartbeat messages.
     */
    private String service = "object_tracking";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmaxpro_obj_tracking);

        // Created on the UI thread here, so MsgCallBack runs there and may touch views even when
        // the timer thread posts the message.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // Initial WebView scale in percent, fitting the video into 7/9 of the screen width or into
        // the screen height less 150 pixels, whichever is smaller; e.g. width 1800 and video 640
        // gives 218.75, height 1080 and video 480 gives 193.75, so the scale is 193.
        double zoomX =100.0 * MainActivity.screenWidth * 7 / (MainActivity.videoWidth * 9);
        double zoomY = 100.0 * (MainActivity.screenHigh - 150) / (MainActivity.videoHeight);
        int initialVal = (int) Math.min(zoomY,zoomX);
        mVideoView.setInitialScale(initialVal);

        faceLayout = findViewById(R.id.face_layout);
        // Face-tracking controls are hidden when the video height is exactly 400.
        if(MainActivity.videoHeight == 400){
            faceLayout.setVisibility(View.GONE);
        }

        redImg = findViewById(R.id.red_color_iv);
        greenImg = findViewById(R.id.green_color_iv);
        blueImg = findViewById(R.id.blue_color_iv);
        redImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentColor = 1;
                redImg.setImageResource(R.drawable.red_press);
                greenImg.setImageResource(R.drawable.green);
                blueImg.setImageResource(R.drawable.blue);
                // The color is always remembered, but it is sent only if color tracking is on;
                // otherwise the color switch sends it later when turned on.
                if(client != null && client.isOpen()&&colorSwitchButton.isChecked()){
                    colorSelect("red");
                }
            }
        });
        greenImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentColor =2;
                greenImg.setImageResource(R.drawable.green_press);
                redImg.setImageResource(R.drawable.red);
                blueImg.setImageResource(R.drawable.blue);
                if(client != null && client.isOpen()&&colorSwitchButton.isChecked()){
                    colorSelect("green");
                }
            }
        });
        blueImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentColor = 3;
                redImg.setImageResource(R.drawable.red);
                greenImg.setImageResource(R.drawable.green);
                blueImg.setImageResource(R.drawable.blue_press);
                if(client != null && client.isOpen()&&colorSwitchButton.isChecked()){
                    colorSelect("blue");
                }
            }
        });

        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
        colorSwitchButton = (SwitchButton) findViewById(R.id.color_switch_button);
        colorSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {

                    // Enables color tracking and then resends the stored target color, so a color
                    // picked while the switch was off still takes effect.
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_color", "true"));
                        switch (currentColor){
                            case 1:
                                colorSelect("red");
                                break;
                            case 2:
                                colorSelect("green");
                                break;
                            case 3:
                                colorSelect("blue");
                                break;
                        }

                        if(currentColor == 0){
                            Toast.makeText(getBaseContext(), R.string.start_tracking_select_color, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        }

                    }
                    // Only one tracking mode at a time; unchecking the face switch lets its own
                    // off branch send the request that stops face tracking.
                    if (faceSwitchButton.isChecked()) {
                        faceSwitchButton.setChecked(false);
                    }
                    resumeSetCheck = false;
                } else {
                    // unchecking done by onResume only resets the flag
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_color", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        faceSwitchButton = (SwitchButton) findViewById(R.id.face_switch_button);
        faceSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_face", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();

                    }
                    if (colorSwitchButton.isChecked()) {
                        colorSwitchButton.setChecked(false);
                    }
                    resumeSetCheck = false;
                } else {
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_face", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        setVideoViewTouch();

        SetTimerTaskShowHide();

    }

    /**
     * Builds {"op":"call_service","service":"/object_tracking/set_target_color","args":{"data":s}}
     * by hand and sends it only on an open client; JSON errors are ignored.
     */
    private void colorSelect(String s) {
        JSONObject sendnode = new JSONObject();
        try {
            sendnode.put("op", "call_service");
            sendnode.put("service", "/object_tracking/set_target_color");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", s);
            sendnode.put("args",jsonObject);
            Log.i("tellavan3",sendnode.toString());
            if(client != null && client.isOpen()){
                client.send(sendnode.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // Stream URL for the device's processed tracking image on port 8080, reloaded on every
        // resume.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // Set before the programmatic unchecks, and only when a switch is on (at most one is), so
        // the one off callback that follows skips its stop request.
        resumeSetCheck = colorSwitchButton.isChecked() || faceSwitchButton.isChecked();
        colorSwitchButton.setChecked(false);
        faceSwitchButton.setChecked(false);
        // Control socket on port 9090; a new client is built each resume because onPause closes
        // and drops the previous one.
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the connection, so it runs off the UI thread. The mode-enter
        // request is sent only after the connection succeeds. If onPause or a later resume has
        // dropped this client meanwhile, the thread closes it instead.
        final JWebSocketClient wsClient = client;
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // Compares against the field to tell whether onPause or another resume
                    // replaced this client during the blocking connect.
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
        if (client != null && client.isOpen()) {
            // Mode-exit must be sent before disconnectAllSocket, because that sets client to null.
            client.send(JSONutils.modeExit(service));
        }
        disconnectAllSocket();
        // Makes the timer task return at once while paused; the timer itself keeps running until
        // onDestroy.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Loads an empty page and clears the cache so the stream stops before the WebView is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancels the timer and drops queued messages so no handler call reaches views after
        // destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                // Arrives every 300 ms (6 ticks of 50 ms), and a heartbeat goes out on the 7th
                // such message, so about every 2.1 s while the client is open.
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if( Heartbeat > 6){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                // selectModeBck keeps the last mode confirmed as successful, and a failure puts
                // selectMode back to it.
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

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // cntTitle is also changed by the timer thread, so both sides lock on the
                // activity; resetting it restarts the hide countdown.
                synchronized (JetMaxProObjectTrackActivity.this) { cntTitle = 0; }

                // Returning true consumes the touch so the layout keeps receiving the gesture's
                // later events.
                return true;
            }
        });
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the field in finally, even when close throws, makes later senders skip the
            // old client and lets a pending connect thread close it.
            client = null;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.goto_threshold_btn: {
                // Stop color tracking and leave the mode before opening the threshold screen. That
                // screen is given the robot's raw camera topic.
                colorSwitchButton.setChecked(false);
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                // A JetArm without ROS2 has its own camera, as the JetArm home pages choose it.
                if (_deviceId != null && _deviceId.contains("JETARM") && !_deviceId.contains("ROS2")) {
                    // The raw camera topic for the threshold screen depends on the device ID: an
                    // ID with JETARM and STARTER but no ROS2 gets the USB camera, one with JETARM
                    // and no ROS2 gets the RGB-D camera, and every other ID gets the depth
                    // camera's RGB image.
                    intent.putExtra("camerUrl", _deviceId.contains("STARTER") ? "/usb_cam/image_raw&type=ros_compressed"
                            : "/rgbd_cam/color/image_raw&type=ros_compressed");
                } else {
                    intent.putExtra("camerUrl","/depth_cam/rgb/image_raw");
                }
                intent.setClass(getBaseContext(), JetMaxProThresholdActivity.class);
                startActivity(intent);
                // Finishing here means returning from the threshold screen does not land back on
                // this activity.
                finish();
            }
            break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.object_track_instruction));

                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports whether the current WebView frame was saved; the
                // success message appends the save folder path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the Timer's own thread, so it only counts and posts handler messages and never
     * touches views itself except reading the title visibility.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (JetMaxProObjectTrackActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title hides after 501 ticks of 50 ms, about 25 s with no touch, and the
                    // count restarts whenever the title is already hidden.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                Message msgTask = new Message();
                msgTask.what = MSG_SEND_TASK;

                mHandler.sendMessage(msgTask);

                timerCnt++;
                // Every sixth tick, 300 ms, posts the message that drives the heartbeat count.
                if (timerCnt >= 6) {
                    Message msgTask2 = new Message();
                    msgTask2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgTask2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);// starts at once, then runs every 50 ms

    }

}
