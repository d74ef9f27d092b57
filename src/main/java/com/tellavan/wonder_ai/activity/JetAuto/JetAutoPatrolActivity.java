/*
 * Shows a robot's camera stream in a WebView and drives a patrol service over a WebSocket on port
 * 9090 of the same host. onResume builds the stream URL and a fresh client, which a background
 * thread connects and, once open, sends a mode-enter command followed by running mode 0; onPause
 * closes the client and nulls it. A switch gates four path buttons, each of which sends a running
 * mode when the client is open and highlights its icon. A 2-second Timer posts messages to a
 * main-thread Handler that sends heartbeats and hides the title bar after it stays visible too
 * long. The cntTitle counter is shared between the touch listener and the timer thread under the
 * activity's monitor.
 */
package com.tellavan.wonder_ai.activity.JetAuto;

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
import android.widget.ImageButton;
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

public class JetAutoPatrolActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack: the timer posts MSG_HEARTBEAT on every tick and
     * MSG_HIDE_VIDEO_TITLE when the title has stayed visible for more than 10 ticks.
     */
    public static final int MSG_HIDE_VIDEO_TITLE  = 2;
    public static final int MSG_HEARTBEAT= 1;

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private ImageButton squareBtn;
    private ImageButton triangleBtn;
    private ImageButton circleBtn;
    private ImageButton diamondBtn;

    private SwitchButton switchButton;
    private Handler mHandler;
    private boolean playing = false;
    private  Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * The timer is created with the activity, scheduled once in onCreate and cancelled only in
     * onDestroy, so it keeps ticking while the activity is paused.
     */
    Timer timer = new Timer();
    /**
     * Written by the timer thread and by the UI-thread touch listener, so both access it while
     * holding the activity's monitor.
     */
    private int cntTitle = 0;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Passed to every JSONutils builder, so all commands and heartbeats name the same service.
     */
    private String service = "patrol_app";

    /**
     * Mirrors the switch state; the path buttons send commands only while this is true.
     */
    private boolean check = false;
    /**
     * Replaced on each onResume and set to null in onPause, so every sender checks it for null and
     * for an open connection first.
     */
    JWebSocketClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_patrol);

        Intent intent = getIntent();
        // Both extras must be supplied, because onResume calls contains on _deviceId and would
        // fail if it were null.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        squareBtn = findViewById(R.id.square_btn);
        triangleBtn = findViewById(R.id.triangle_btn);
        circleBtn = findViewById(R.id.circle_btn);
        diamondBtn = findViewById(R.id.diamond_btn);

        titleLayout =  (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage, and the smaller of the two ratios is used; for
        // example, a height of 1080 gives 225 and a width of 2400 gives 2400*300/2688 ≈ 267.9, so
        // the scale is 225.
        double scaleH = MainActivity.screenHigh * 100.0 / 480.0;
        double scaleW = MainActivity.screenWidth * 3 * 100.0 / 2688.0;
        int minScale = (int) Math.min(scaleH, scaleW);
        mVideoView.setInitialScale(minScale);
        // Created on the main thread with no explicit Looper, so MsgCallBack runs there and can
        // touch views.
        mHandler = new Handler(new MsgCallBack());
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                check = isChecked;
                // Turning the switch off sends running mode 0 and passes -1, which matches no case
                // and leaves every icon at its default; turning it on sends nothing and only
                // enables the buttons.
                if (!isChecked) {
                    if (client!=null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,0));
                    }setPathImage(-1);
                }
            }
        });
        SetTimerTask50ms1();
        setVideoViewTouch();
    }


    @Override
    protected void onResume() {
        /*
            视频流播放
         */
        String videoUrl = "http://" + _deviceIp;
        String videoUrl1;
        // A device id containing "ROS2" selects the depth_cam topic, and any other id selects
        // astra_cam; both use the compressed stream on port 8080.
        if (_deviceId.contains("ROS2")) {
            videoUrl1 = videoUrl + ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        } else {
            videoUrl1 = videoUrl + ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        }
        mVideoView.loadUrl(videoUrl1);
        mVideoView.setBackgroundColor(0x00000000);

        /*
            webSocket连接
         */
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // The anonymous subclass only logs incoming messages; nothing received changes the
        // activity's state.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Captured as a final local so the thread can tell whether the field still refers to this
        // same client after the blocking connect.
        final JWebSocketClient wsClient = client;
        // connectBlocking blocks until the handshake ends, so it runs off the main thread.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // 连接成功后，发送服务启动指令
                    wsClient.connectBlocking();
                    // Nothing is sent if the connection did not open. A client that onPause has
                    // closed and nulled, or a resume replaced, meanwhile is closed here.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()){
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(500);
                        wsClient.send(JSONutils.sendRunningMode(service,0));
                    }
                } catch ( Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // After this, heartbeats and button commands are skipped until the next onResume creates a
        // client.
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Loads an empty page first so the WebView stops pulling the stream before its cache is
        // cleared and it is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and removing queued messages keeps any pending heartbeat or hide
        // message from being handled after destruction.
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Mode exit is sent only if the connection is open; the client itself is closed later by
        // onPause.
        if (client!=null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    public void setVideoViewTouch() {
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // Resetting the counter keeps the title bar up for another full countdown, and
                // returning true consumes the touch so the WebView does not handle it itself.
                synchronized (JetAutoPatrolActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * The finally block nulls the field even if close throws, so later senders see no client.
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
    /**
     * Builds a publish message for /jetauto_controller/cmd_vel with linear x, y and z plus an
     * angular z, and sends it only when the client is open; any JSON or send exception is
     * swallowed.
     */
    public void sendCarCmd(double x, double y, double z,double ang_z){
        try {
            // 构建下发消息
            JSONObject msgCmd = new JSONObject();
            msgCmd.put("op", "publish");
            msgCmd.put("topic","/jetauto_controller/cmd_vel");
            JSONObject data = new JSONObject();
            JSONObject linar = new JSONObject();
            JSONObject angular = new JSONObject();
            linar.put("x",x);
            linar.put("y",y);
            linar.put("z",z);
            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", ang_z);
            data.put("linear",linar);
            data.put("angular",angular);
            msgCmd.put("msg",data);
            Log.i("tellavan3", msgCmd.toString());
            if (client!=null && client.isOpen()) {
                client.send(msgCmd.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets all four icons to their defaults and then highlights the one at index 0–3; any other
     * value leaves every icon at its default.
     */
    private void setPathImage(int value) {
        squareBtn.setImageResource(R.drawable.draw_line_1);
        triangleBtn.setImageResource(R.drawable.draw_line_2);
        circleBtn.setImageResource(R.drawable.draw_line_3);
        diamondBtn.setImageResource(R.drawable.diamond);
        switch (value) {
            case 0:
                squareBtn.setImageResource(R.drawable.square_s);
                break;
            case 1:
                triangleBtn.setImageResource(R.drawable.triangle_s);
                break;
            case 2:
                circleBtn.setImageResource(R.drawable.circle_s);
                break;
            case 3:
                diamondBtn.setImageResource(R.drawable.diamond_s);
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                if (client!=null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // Each path button sends running mode index+1 (square 1, triangle 2, circle 3, diamond
            // 4) and highlights its own icon, even when the client is closed; while the switch is
            // off it shows a toast instead.
            case R.id.square_btn: // 正方形
                if (check) {
                    if (client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,1));
                    } setPathImage(0);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.triangle_btn:
                if (check) {
                    if (client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,2));
                    } setPathImage(1);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.circle_btn:
                if (check) {
                    if (client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,3));
                    } setPathImage(2);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.diamond_btn:
                if (check) {
                    if (client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service,4));
                    }
                    setPathImage(3);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.video_take_photo:
                // getBitmap reports whether the snapshot was saved, and on success the toast shows
                // the save path taken from SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)
                            + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only finishes the activity, without sending mode exit as onBackPressed does.
     */
    protected void onBackward(View view) {
        finish();
    }

    /**
     * Runs first at once and then every 2000 ms; after a reset the title hides on the 11th tick,
     * roughly 20–22 seconds later.
     */
    public void SetTimerTask50ms1() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // hide the title bar after it has been visible for more than 10 ticks
                synchronized (JetAutoPatrolActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle = cntTitle + 1;
                    if (cntTitle > 10) {
                        // The hide is posted to the Handler because this runs on the timer thread,
                        // where views cannot be changed.
                        final Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    // Resetting while hidden makes the countdown start from zero the next time the
                    // title appears.
                    cntTitle = 0;
                }
                }
                // A heartbeat is posted on every tick whether or not the title is visible; the
                // handler sends it only when the client is open.
                final Message msg = new Message();
                msg.what = MSG_HEARTBEAT;
                mHandler.sendMessage(msg);
            }
        }, 0, 2000);
    }

    /**
     * Runs on the main thread and returns true for every message, including unknown codes.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d("mHandler", "msg.what : =" + msg.what);
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    if (client!=null && client.isOpen()) {
                        client.send(JSONutils.sendHeartBeat(service));
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
