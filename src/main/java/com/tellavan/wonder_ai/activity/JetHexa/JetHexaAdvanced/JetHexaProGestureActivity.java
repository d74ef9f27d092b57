/*
 * Shows the robot's annotated gesture camera stream in a WebView and drives hand-gesture control
 * over a websocket on port 9090. Each onResume loads the stream from port 8080, builds a new
 * client, resets the switch without sending a stop, and connects on a background thread that sends
 * mode-enter and then a head-tilt command. The switch sends running on or off, and onBackPressed
 * or the left button send mode-exit before finishing. A Timer ticking every 50 ms posts messages
 * to mHandler, which hides the title bar after inactivity and sends heartbeats on the main thread.
 * onPause closes and nulls the client and sets stopFlag so ticks do nothing until the next resume.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.GestureTipPromptDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaProGestureActivity extends Activity implements View.OnClickListener {

    private WebView mVideoView;
    private Bitmap bmp;
    private FileOutputStream photofile;
    JWebSocketClient client;
    private String url;
    private String _deviceIp = "";
    private TextView startFuncTv, titleText;

    /**
     * timerCnt counts 50 ms ticks and Heartbeat counts MSG_HALF_SECOND messages. selectModeBck
     * holds the last value of selectMode confirmed by MSG_PLAYTYPE_SUCCESS.
     */
    private int timerCnt = 0, Heartbeat = 0, selectMode = 0, selectModeBck = 0;
    private RelativeLayout titleLayout;
    private SwitchButton switchButton;
    Timer timerShow = new Timer();
    /**
     * stopFlag is true between onPause and the next onResume, and makes each timer tick return at
     * once.
     */
    private boolean m_TaskFlag, stopFlag = false;
    private int timerURL = 0;
    private LinearLayout videoLayout;

    /**
     * Set in onResume just before the switch is reset, so that the reset's unchecked callback
     * returns without sending stop. The checked branch also clears it, so a flag left set because
     * no change fired cannot swallow a later user stop, since the user must check before
     * unchecking.
     */
    private boolean resumeSetCheck = false;
    /**
     * Service name passed to every JSONutils message builder in this screen.
     */
    private String service="hand_gesture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jethexa_switchbutton_share);
        mHandler = new Handler(new MsgCallBack());
        Intent _intent = getIntent();
        _deviceIp = _intent.getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        int windowsHeight = MainActivity.screenHigh;
        int windowsWidth = MainActivity.screenWidth;
        // The initial scale in percent is the smaller of 100*height/480 and 100*width*7/5760. For
        // example, at 1080 by 1920 these give 225 and 233.33, so the scale is 225.
        double mVideoViewMin = (double) 100 * windowsHeight / 480;
        double screenMinB = Math.min(mVideoViewMin, (double) 100 * windowsWidth * 7 / 5760);
        int screenMin = (int) screenMinB;
        mVideoView.setInitialScale(screenMin);

        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.gesture_control);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, final boolean isChecked) {
                if (isChecked) {
                    // The switch only sends a command while the socket is open, so a toggle before
                    // the connect finishes changes the switch but reaches no robot.
                    if(client!=null&&client.isOpen())
                    {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(), R.string.start_control, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // Consumes the one programmatic uncheck from onResume, so no stop command or
                    // toast is produced for it.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if(client!=null&&client.isOpen())
                    {
                        client.send(JSONutils.sendRunning(service,false));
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
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/hand_gesture/image_result";
        // The stream is reloaded on every resume.
        mVideoView.loadUrl(url);
        stopFlag = false;

        // A fresh client is built on each resume because onPause closes the previous one and sets
        // the field to null.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Kept in a local so the thread works on this connection even if onPause or a later resume
        // changes the field while connectBlocking waits.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    // Blocks only this background thread until the handshake succeeds or fails.
                    wsClient.connectBlocking();
                    // A client that onPause has already closed and nulled, or a later resume has
                    // replaced, is closed here; a failed connect sends nothing.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    if(wsClient.isOpen())
                    {
                        wsClient.send(JSONutils.modeEnter(service));
                        // Waits 100 ms after mode-enter before sending the head command. The
                        // client is checked again because onPause may have replaced or nulled it
                        // during the sleep.
                        Thread.sleep(100);
                        if (wsClient == client) {
                            // sendRestHeadCmd sends through the field client, which the check
                            // above confirms is still this connection.
                            sendRestHeadCmd();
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
        // Loading an empty page stops the running stream before the WebView is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // The timer is cancelled only here. Between pause and resume it keeps ticking, and
        // stopFlag makes those ticks return.
        timerShow.cancel();
        // Drops queued timer messages so none reach views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its hide countdown.
        // Returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                titleLayout.setVisibility(View.VISIBLE);
                // Locked because the Timer thread reads and resets cntTitle under the same
                // monitor.
                synchronized (JetHexaProGestureActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Publishes an absolute head pose of rotation x 0, y 0.3, z 0 over 0.5 time units to the
     * set_head_absolute topic. It sends nothing when the client is null or closed, and JSON errors
     * are swallowed.
     */
    public void sendRestHeadCmd() {

        try {
            JSONObject jsonCmd = new JSONObject();

            jsonCmd.put("op", "publish");
            jsonCmd.put("topic", "/jethexa_controller/set_head_absolute");
            JSONObject jsonMsg = new JSONObject();
            JSONObject jsonRotation = new JSONObject();
            jsonRotation.put("x", 0.0);
            jsonRotation.put("y", 0.3);
            jsonRotation.put("z", 0.0);

            jsonMsg.put("rotation", jsonRotation);
            jsonMsg.put("duration", 0.5);
            jsonCmd.put("msg", jsonMsg);
            Log.i("tellavan3", jsonCmd.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonCmd.toString());
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Fetches one snapshot from port 8080 on a new thread and saves it as a JPEG under
     * SearchDeviceActivity.photofile_path. The file index is one more than the largest number
     * found in existing names.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/hand_gesture/image_result";
                    final InputStream ImageStream = new URL(url).openStream();
                    if (ImageStream != null) {
                        bmp = BitmapFactory.decodeStream(ImageStream);
                        ImageStream.close();
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String str = formatter.format(curDate);
                        int num = 1;
                        File photo_1 = new File(SearchDeviceActivity.photofile_path);
                        File[] files = photo_1.listFiles();
                        // Each name's number is the text between its first "_" and its first
                        // double space. For example, "IMG _07  10-15-30.jpg" yields 7, so num
                        // becomes 8. A name without that pattern throws, and the outer catch then
                        // ends the save with nothing written.
                        for (File file : files) {
                            int start_s = file.getName().indexOf("_");
                            int start_e = file.getName().indexOf("  ");
                            String name = file.getName().substring(start_s + 1, start_e);
                            if (Integer.parseInt(name) >= num) {
                                num = Integer.parseInt(name);
                                num++;
                            }
                        }
                        // Indices below 10 are zero-padded, so 8 gives "IMG _08  HH-mm-ss.jpg".
                        if (num < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + num + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + num + "  " + str + ".jpg");
                        }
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
                } catch (Exception e) {
                }

            }
        }.start();
    }


    /**
     * The finally block nulls the field even if close throws. The connect thread relies on this,
     * since a null field no longer matches its client and the late connection is closed.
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
     * Builds a call_service request to /hand_gesture/set_running with args {"data": OnOff}. It
     * sends only over an open client and swallows errors.
     */
    public void sendRunningCmd(boolean OnOff) {
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("op", "call_service");
            jsonCmd.put("service", "/hand_gesture/set_running");
            JSONObject jsonData = new JSONObject();

            jsonData.put("data", OnOff);
            jsonCmd.put("args", jsonData);
            System.out.println(jsonCmd.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonCmd.toString());
            }
        } catch (Exception ex) {

        }


    }

    @Override
    public void onBackPressed() {
        // Mode-exit is sent only if the socket is open. onPause then closes it as the activity
        // finishes.
        if(client!=null&&client.isOpen())
        {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                if(client!=null&&client.isOpen())
                {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean, and the toast adds the
                // photo folder path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                GestureTipPromptDialog.createDialog(getFragmentManager(),0);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

        }

    }

    /**
     * Shared between the UI thread (touch) and the Timer thread, and always accessed under the
     * activity's monitor.
     */
    private int cntTitle = 0;

    /**
     * Ticks every 50 ms from the start. The title hides after 501 ticks (about 25 s) of visibility
     * with no touch. MSG_HALF_SECOND is posted every 6 ticks (300 ms), and MSG_HIDE_HANDSHAKE
     * every 101 ticks.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                // Returns before any counter changes, so counts pause while the activity is paused
                // and resume from where they were.
                if (stopFlag == true) {
                    return;
                }
                synchronized (JetHexaProGestureActivity.this) {
                // Resetting the count when the title is hidden makes each new display start a full
                // countdown.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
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
                Message msg1 = new Message();
                msg1.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg1);

                timerCnt++;
                if (timerCnt >= 6) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;

                }
                timerURL++;
                if (timerURL > 100) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg2);
                    timerURL = 0;

                }
            }


        }, 0, 50);
    }

    /**
     * Created in onCreate on the main thread with MsgCallBack, so every timer message is handled
     * on the UI thread, where touching views and the client is allowed.
     */
    private Handler mHandler;
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;


    /**
     * Returns true for every message, including codes it has no case for, so those are consumed
     * with no effect.
     */
    class MsgCallBack implements Handler.Callback {


        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = (m_TaskFlag != true);
                    break;
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    // A heartbeat goes out on every 7th MSG_HALF_SECOND, which is 42 ticks or
                    // about 2.1 s, and only while the socket is open.
                    if (Heartbeat > 6) {
                        if(client!=null&&client.isOpen())
                        {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat=0;
                    }

                }
                break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success records the current selectMode as confirmed, and failure rolls
                    // selectMode back to that confirmed value.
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
