/*
 * Shows the robot's camera stream in a WebView and uses a switch to start or stop a
 * gesture-control service over a WebSocket. On each resume the activity loads the stream URL and
 * opens a new socket on port 9090 on a background thread. Once connected, that thread sends a
 * mode-enter command followed by a head-position publish; onPause closes the socket and clears it.
 * A 50 ms Timer posts messages to a main-thread Handler, which hides the title bar after a period
 * without touches and sends heartbeats while the socket is open. Leaving through back or the left
 * button sends a mode-exit command before finishing.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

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
import com.tellavan.wonder_ai.dialog.JetSpiderGestureTipPromptDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderGestureActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes for mHandler: the timer thread posts them and MsgCallBack handles them on the
     * main thread.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;

    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;


    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Created in onCreate on the main thread, so MsgCallBack runs on the main looper and may touch
     * views, even though the timer thread sends the messages.
     */
    private Handler mHandler;

    private WebView mVideoView;
    private TextView startFuncTv;
    private TextView titleText;

    private LinearLayout videoLayout;

    private String url;

    private String _deviceIp = "";

    private Bitmap bmp;
    /**
     * Counts 50 ms timer ticks; every 6 ticks, i.e. 300 ms, it posts MSG_HALF_SECOND and resets.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; after 7 of them, about 2.1 s, one heartbeat is due.
     */
    private int Heartbeat = 0;

    private boolean m_TaskFlag;

    private FileOutputStream photofile;
    private RelativeLayout titleLayout;
    /**
     * On MSG_PLAYTYPE_FAIL, selectMode is rolled back to selectModeBck; on MSG_PLAYTYPE_SUCCESS,
     * its value is saved into selectModeBck.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks since the title bar was last touched. Both the touch listener and the timer thread
     * write it, so every access is synchronized on the activity.
     */
    private int cntTitle = 0;
    /**
     * Created with the activity and cancelled in onDestroy. A cancelled Timer cannot be
     * rescheduled, which is why its task is started only once, from onCreate.
     */
    Timer timerShow = new Timer();

    /**
     * Set in onPause and cleared in onResume; while it is set, the timer task returns at once but
     * stays scheduled.
     */
    private boolean stopFlag = false;

    /**
     * Counts 50 ms ticks; after 101 ticks it posts MSG_HIDE_HANDSHAKE and starts again.
     */
    private int timerURL = 0;
    /**
     * Set just before onResume resets the switch, so the listener can tell that reset apart from a
     * user turning control off.
     */
    private boolean resumeSetCheck = false;
    private com.suke.widget.SwitchButton switchButton;
    /**
     * Service name passed to every JSONutils command this screen sends.
     */
    private String service = "hand_gesture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_switchbutton_share);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom, in percent, is the smaller of two screen-based ratios. With screenHigh
        // 1080 and screenWidth 2400: 1080*100/400 = 270 and 2400*700/5760 ≈ 291.7, so the scale is
        // 270.
        double widthRatio = MainActivity.screenHigh * 100.0 / 400.0;
        double heightRatio = MainActivity.screenWidth * 100.0 * 7.0 / (48.0 * 120.0);
        double ratio = Math.min(widthRatio, heightRatio);
        mVideoView.setInitialScale((int) ratio);

        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.jetspider_title6);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new com.suke.widget.SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(com.suke.widget.SwitchButton view, boolean isChecked) {
                // Turning control on sends running=true only while the socket is open; otherwise
                // the switch shows on and no command goes out. This branch also clears
                // resumeSetCheck, so a reset flag that no unchecked event consumed cannot swallow
                // the user's next switch-off.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_control, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // Ignore the unchecked event caused by the reset in onResume
                    if (resumeSetCheck) {
                        // The flag is consumed once, so any later switch-off does send
                        // running=false.
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_control, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt on every resume from the IP extra, port 8080 and the hand
        // trajectory image topic.
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/hand_trajectory/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before setChecked(false) so that the listener ignores the resulting
        // unchecked event instead of sending a stop command.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // Every resume replaces the field with a new client; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread keeps its own reference so that, after the blocking connect, it can tell
        // whether onPause or a later resume has cleared or replaced the field in the meantime.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // The field no longer points to this client, so the connection is stale and is
                    // closed instead of used.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                        // Waits 100 ms after mode-enter before the head publish, then checks the
                        // field again because the activity may have paused during the wait.
                        Thread.sleep(100);
                        if (wsClient == client) {
                            sendRestHeadCmd();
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
        // Closing and nulling the client here also makes a connect thread that is still running
        // close its socket when it finishes, because the field no longer matches its reference.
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
        // Loads a blank page and clears the cache before destroying the WebView. The timer is then
        // cancelled and queued messages are dropped, so nothing touches the released views
        // afterwards.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                titleLayout.setVisibility(View.VISIBLE);
                synchronized (SpiderGestureActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Closes the current client if there is one, and the finally block always clears the field,
     * even when close throws.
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
     * Builds a call_service request for /hand_gesture/set_running with args.data set to start, and
     * sends it only while the socket is open; any exception is caught and ignored.
     */
    public void sendRunningCmd(boolean start) {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("op", "call_service");
            jsObj.put("service", "/hand_gesture/set_running");
            JSONObject args = new JSONObject();

            args.put("data", start);
            jsObj.put("args", args);
            System.out.println(jsObj.toString());
            if (client != null && client.isOpen()) {
                client.send(jsObj.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Publishes one message to /controller/set_head_absolute with rotation x 0.0, y 0.3, z 0.0 and
     * duration 0.5. It is called from the connect thread after mode-enter and sends nothing if the
     * socket is closed.
     */
    public void sendRestHeadCmd() {
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("op", "publish");
            jsObj.put("topic", "/controller/set_head_absolute");
            JSONObject msg = new JSONObject();
            JSONObject rotation = new JSONObject();
            rotation.put("x", 0.0);
            rotation.put("y", 0.3);
            rotation.put("z", 0.0);
            msg.put("rotation", rotation);
            msg.put("duration", 0.5);
            jsObj.put("msg", msg);
            Log.i("tellavan3", jsObj.toString());
            if (client != null && client.isOpen()) {
                client.send(jsObj.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {

        // Mode-exit goes out before finish, while the socket is still open; onPause then closes
        // the socket.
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
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; the success toast appends the path held
                // by SearchDeviceActivity.
                if (DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path
                            , Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();

                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                // Hides the title bar on request; a touch on the video area shows it again and
                // restarts its countdown.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.instruction_btn:
                JetSpiderGestureTipPromptDialog.createDialog(getFragmentManager(), "");
                break;
            default:
                break;
        }
    }


    /**
     * Runs a task every 50 ms, starting at once, on the Timer's own thread. Apart from reading the
     * title bar's visibility, it leaves all view work to the Handler by posting messages.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;

                synchronized (SpiderGestureActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title bar hides after 501 visible ticks, about 25 s without a touch on
                    // the video area.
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

                Message msg;
                msg = new Message();
                msg.what = MSG_SEND_TASK;
                // Posted on every tick; MsgCallBack only toggles m_TaskFlag for it.
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                if (timerURL > 100) {
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }

        }, 0, 50);

    }

    /**
     * The current socket: replaced in onResume, set to null in onPause, and read from both the
     * main thread and the connect thread.
     */
    JWebSocketClient client;

    /**
     * Runs on the main thread and returns true for every message code, whether or not it has a
     * case for it.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // A heartbeat is sent only while the socket is open, but the counter resets
                    // either way, so a closed socket simply skips that beat.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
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
