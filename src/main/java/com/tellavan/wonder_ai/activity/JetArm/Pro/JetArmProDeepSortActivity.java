/*
 * Shows a live camera stream from the device's web video server in a WebView and drives its
 * shape_recognition sorting service over a WebSocket on port 9090. Each resume loads the stream,
 * opens a fresh socket on a background thread that sends the mode-enter message, and starts a 50
 * ms timer. Each pause cancels the timer, sends mode-exit and closes the socket. The timer thread
 * only counts ticks and posts messages to a main-thread Handler, which hides the title bar and
 * sends heartbeats. Two switches send start/stop-running and image-source commands, sharing one
 * flag that swallows the uncheck caused by a resume.
 */
package com.tellavan.wonder_ai.activity.JetArm.Pro;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class JetArmProDeepSortActivity extends Activity implements View.OnClickListener {
    /*主消息*/
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Replaced with a new instance on every resume and set to null by disconnectAllSocket on
     * pause, so every send first checks it for null and open state.
     */
    JWebSocketClient client;

    /**
     * Created in onCreate on the main thread, so MsgCallBack runs there and may change views; the
     * timer thread only posts messages to it.
     */
    private Handler mHandler;

    private String _deviceIp = "";

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;

    private int timerCnt = 0;
    private int Heartbeat = 0;

    /**
     * selectMode and selectModeBck form a rollback pair: MSG_PLAYTYPE_SUCCESS copies the current
     * mode into the backup, and MSG_PLAYTYPE_FAIL restores it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible; both the timer thread and the touch
     * listener change it, so both lock on the activity.
     */
    private int cntTitle = 0;

    private boolean m_TaskFlag;

    Timer timerShow;

    private String url;
    private boolean stopFlag = false;

    private int timerURL = 0;
    /**
     * True only between onResume's programmatic uncheck and the listener call it causes; either
     * switch listener consumes it on an uncheck, and any check clears it.
     */
    private boolean resumeSetCheck = false;

    /**
     * Service name placed in the enter, exit, running and heartbeat messages built by JSONutils.
     */
    private  String service = "shape_recognition";

    private SwitchButton switchButton;
    private SwitchButton deepSwitchButton;

    private TextView titleText;
    private TextView startFuncTv;

    private Bitmap bmp;
    private FileOutputStream photofile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jetarmpro_deep_sort);

        mHandler = new Handler(new MsgCallBack());

        Intent intent = this.getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // The zoom percentage is the smaller of a height-based and a width-based scale; for a
        // screen 1080 high and 2340 wide, height gives 1080*100/480 = 225 and width gives
        // 2340*700/5760 ≈ 284.4, so the page opens at 225.
        double screenScaleHigh = (double) MainActivity.screenHigh * 100 / 480;
        double screenScaleWidth = (double) MainActivity.screenWidth * 100 * 7 / 5760;
        double screenScale = Math.min(screenScaleHigh, screenScaleWidth);
        mVideoView.setInitialScale((int)screenScale);

        startFuncTv = findViewById(R.id.start_func);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.deep_sort);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The toast appears only when the socket was open to carry the start command.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_sorting, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // A pending resume flag means this uncheck came from onResume, so the flag is
                    // consumed once and no stop is sent.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_sorting, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        deepSwitchButton = (SwitchButton) findViewById(R.id.switch_button2);
        deepSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // This switch maps its state inversely onto setRgb: on sends data false, off sends
                // data true. It treats resumeSetCheck the same way as the sorting switch.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        setRgb(false);
                    }
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        setRgb(true);
                    }
                }
            }
        });

        setVideoViewTouch();
    }

    @Override
    protected void onResume() {
        // Rebuilt from the device IP on every resume: port 8080, stream topic
        // /shape_recognition/image_result.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/shape_recognition/image_result";
        mVideoView.loadUrl(url);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Captured before unchecking so the listener can tell this reset apart from a user's tap.
        resumeSetCheck = switchButton.isChecked();
        switchButton.setChecked(false);
        // onPause cancels the timer, so each resume starts a new one.
        timerShow = new Timer();
        SetTimerTaskShowHide();
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread keeps its own reference because the field can change while connectBlocking
        // waits; if a pause nulled it or a later resume replaced it, this stale connection is
        // closed rather than sent the mode-enter message.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {//发送线程
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Blanking the page before destroy ends the stream load; removing all handler messages
        // drops any hide or heartbeat messages still queued, so none run after teardown.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // 设置OnTouchListener
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video area reshows the title bar and restarts its roughly 25 s
                // hide countdown; returning true consumes the touch.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmProDeepSortActivity.this) {
                    cntTitle = 0;
                }
                return true;
            }
        });
    }

    /**
     * The finally block nulls the field even if close throws, so later sends see no client.
     */
    private void disconnectAllSocket() {
        try {
            if (null != client)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Sends a call_service message to /shape_recognition/rgb_or_depth whose args hold data =
     * enable. Nothing is sent when the socket is absent or closed, and any JSON or send exception
     * is dropped silently.
     */
    private void setRgb(boolean enable) {
        try {
            JSONObject nodeJson = new JSONObject();
            nodeJson.put("op", "call_service");
            nodeJson.put("service", "/shape_recognition/rgb_or_depth");
            JSONObject args = new JSONObject();
            args.put("data", enable);
            nodeJson.put("args", args);
            Log.i("tellavan3",nodeJson.toString());
            if (null != client)
                if (client.isOpen())
                    client.send(nodeJson.toString());
        } catch (Exception ex) {
            ;
        }
    }

    @Override
    protected void onPause() {
        // Order matters: the timer stops first, mode-exit must go out before disconnectAllSocket
        // nulls the client, and stopFlag is also checked at the top of each timer run.
        timerShow.cancel();
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }

        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: {
                finish();
                break;
            }
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.video_take_photo: {
                // getBitmap reports success as a boolean; on success the toast appends the save
                // folder from SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer thread, so it changes no views itself and only posts messages to
        // mHandler.
        TimerTask taskShow = new TimerTask() {
            public void run() {
                if (stopFlag == true)
                    return;

                synchronized (JetArmProDeepSortActivity.this) {
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle++;
                        // cntTitle must exceed 500, so the hide message goes out on the 501st
                        // visible tick, 501 * 50 ms ≈ 25 s after the last touch.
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

                //MSG_SEND_TASK
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick, 6 * 50 = 300 ms, posts MSG_HALF_SECOND, which feeds the
                // heartbeat count.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                if (timerURL > 100){
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }
        };
        // Starts at once and repeats every 50 ms until onPause cancels the timer.
        timerShow.schedule(taskShow, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeat must exceed 6, so one heartbeat goes out per 7 MSG_HALF_SECOND
                    // messages, 7 * 300 ms = 2.1 s. The count resets even when the socket is
                    // closed, so no heartbeats are owed later.
                    if (Heartbeat > 6) {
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
}
