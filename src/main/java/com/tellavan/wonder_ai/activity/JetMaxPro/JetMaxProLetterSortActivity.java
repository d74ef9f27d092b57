/*
 * Shows a device's processed camera stream in a WebView and lets the user start or stop letter or
 * number sequencing on the device through a WebSocket connection. onResume builds the stream URL
 * and a fresh socket client, connecting on a background thread and then sending the enter call.
 * onPause, the back key and the left button send the exit call, and onPause also closes the
 * socket. A 50 ms Timer posts messages to a Handler on the main thread, which sends periodic
 * heartbeats and hides the title bar after a period with no touches.
 */
package com.tellavan.wonder_ai.activity.JetMaxPro;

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
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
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

public class JetMaxProLetterSortActivity extends Activity implements View.OnClickListener {
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private String _deviceIp = "";
    /**
     * Counts 50 ms timer ticks; it is reset after every sixth tick, when a MSG_HALF_SECOND is
     * posted.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; the heartbeat call goes out on the seventh, so it is sent
     * about every 7 × 300 ms = 2.1 s.
     */
    private int Heartbeat = 0;
    private boolean m_TaskFlag;
    private Handler mHandler;
    private String url;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks that the title bar has stayed visible. It is shared by the timer thread and the touch
     * listener, so both access it under a lock on the activity.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task does nothing while the activity is not in the foreground.
     */
    private boolean stopFlag = false;
    private boolean resumeSetCheck = false;
    private SwitchButton letterSwitchButton;
    private SwitchButton numberSwitchButton;

    JWebSocketClient client;

    //Msg:
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_sort);

        mHandler = new Handler(new MsgCallBack());

        Intent intent = this.getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial WebView scale as a percentage, taken as the smaller of the height-based and
        // width-based fits. For example, 1080 high by 1920 wide gives 225 and 1920·700/5760 ≈
        // 233.3, so the scale is 225.
        double density = MainActivity.screenHigh * 100.0 / 480;
        density = Math.min(density, (MainActivity.screenWidth * 100.0 * 7) / 5760.);
        mVideoView.setInitialScale((int) density);

        videoLayout = findViewById(R.id.video_layout);

        letterSwitchButton = findViewById(R.id.letter_switch_button);
        letterSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking the letter switch unchecks the number switch. That fires the number
                // listener with false, which returns early because the letter switch is now
                // checked, so no "stop" call for numbers is sent.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "alphabetically/set_running_char", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_seqencing, Toast.LENGTH_SHORT).show();
                    }
                    numberSwitchButton.setChecked(false);
                }
                else {
                    // When this uncheck came from the number switch being turned on, nothing is
                    // sent, so the device is not told to stop the mode that just started.
                    if (numberSwitchButton.isChecked()) {
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "alphabetically/set_running_char", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_seqencing, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        numberSwitchButton = findViewById(R.id.number_switch_button);
        numberSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Mirrors the letter switch: only one sequencing mode can be on at a time, and
                // only a direct uncheck sends the "false" call.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "alphabetically/set_running_num", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_seqencing, Toast.LENGTH_SHORT).show();
                    }
                    letterSwitchButton.setChecked(false);
                }
                else {
                    if (letterSwitchButton.isChecked()) {
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "alphabetically/set_running_num", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_seqencing, Toast.LENGTH_SHORT).show();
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
        // The stream URL is rebuilt on every resume from the device IP passed in through the
        // launching intent.
        url += ":8080/stream?topic=/alphabetically/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Both switches are reset while client is still null, either not yet created or cleared by
        // onPause. Their listeners therefore send nothing during the reset.
        letterSwitchButton.setChecked(false);
        numberSwitchButton.setChecked(false);
        // A new client is created on each resume because onPause closes and discards the previous
        // one.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captures this client so the thread can tell whether the activity has replaced or cleared
        // client while connectBlocking was waiting.
        final JWebSocketClient wsClient = client;
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If a pause or another resume ran during the connect, this connection is
                    // stale, so it is closed instead of announcing enter.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.send("call_service", "alphabetically/enter"));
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
        // The exit call is sent before the socket is closed, because after disconnectAllSocket
        // there is no client left to send it.
        if(client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "alphabetically/exit"));
        }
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
        // Loads an empty page and clears the cache before destroying the WebView, which stops the
        // stream request.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stops the tick source and drops queued messages, so no pending MSG_HIDE_VIDEO_TITLE
        // reaches titleLayout after teardown.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the video area shows the title bar and restarts its hide countdown.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxProLetterSortActivity.this) { cntTitle = 0; }
                return true;
            }
        });

    }

    /**
     * Fetches a single snapshot of the result topic on a worker thread and saves it as a JPEG in
     * SearchDeviceActivity.photofile_path. Any exception ends the attempt silently, with nothing
     * saved.
     */
    private void getBitmap() {
        Thread getPhotoThread = new Thread() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/alphabetically/image_result";

                    inputStream = new URL(url).openStream();
                    if (inputStream != null) {
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        SimpleDateFormat dateformat = new SimpleDateFormat("HH-mm-ss");
                        String time = dateformat.format(new Date(System.currentTimeMillis()));
                        int fileCnt = 1;
                        String number = "";
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        // next photo number is one above the highest existing "IMG _<n>  <time>.jpg"
                        for (File file : files) {
                            // The number lies between the first "_" and the first double space.
                            // For example, "IMG _07  12-00-00.jpg" gives "07", so fileCnt becomes
                            // 8.
                            int tpindex = file.getName().indexOf("_");
                            int endindex = file.getName().indexOf("  ");
                            number = file.getName().substring(tpindex + 1, endindex);
                            if (Integer.parseInt(number) >= fileCnt) {
                                fileCnt = Integer.parseInt(number) + 1;
                            }
                        }
                        // Numbers below 10 get a leading zero, so photo 8 is written as "IMG _08
                        // <time>.jpg", which keeps the parse above working on later calls.
                        if (fileCnt < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + fileCnt + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + fileCnt + "  " + time + ".jpg");
                        }

                        if (photofile != null) {
                            // Quality 100 is the maximum JPEG quality; the stream is flushed and
                            // closed separately, so a flush failure still lets close run.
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
        };
        getPhotoThread.start();
    }

    // 关闭连接
    private void disconnectAllSocket() {
        try {
            if (null != client){
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Cleared even when close throws, so later isOpen checks see null and skip sending.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the device to leave this mode before the activity finishes; onPause then closes
        // the socket.
        if(client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "alphabetically/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.goto_position_btn:{
                // Unchecking first lets the switch listeners send the stop call for an active
                // mode, while the socket is still open, before exit is sent.
                letterSwitchButton.setChecked(false);
                numberSwitchButton.setChecked(false);
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "alphabetically/exit"));
                }
                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), JetMaxProPositonActivity.class);
                // Opening the position screen pauses this one, and its onPause closes this socket.
                startActivity(intent);
                break;
            }
            case R.id.left_button: {
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "alphabetically/exit"));
                }
                finish();
                break;
            }
            case R.id.video_take_photo: {
                // Captures what the WebView currently shows; the boolean result chooses between
                // the success toast, which includes the save folder, and the failure toast.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
        }
    }

    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                // Skips all work while paused, so counters stay frozen and no messages are queued
                // until stopFlag is cleared in onResume.
                if(stopFlag) return;
    //Left Title View Timer OK
                synchronized (JetMaxProLetterSortActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    ++cntTitle;
                    // After 501 ticks of 50 ms, about 25 s without a touch, the title bar is
                    // hidden on the main thread and the count restarts.
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
    //50ms

                Message message1 = new Message();
                message1.what = MSG_SEND_TASK;
                mHandler.sendMessage(message1);

                ++timerCnt;
                // Six 50 ms ticks make one MSG_HALF_SECOND, so that message actually arrives every
                // 300 ms.
                if (timerCnt >= 6) {
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);

    }

    /**
     * Runs on the main thread, where the messages from the timer thread are handled and the views
     * can be touched.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_PLAYTYPE_SUCCESS: {
                    // A success message stores the current mode as the fallback; a failure message
                    // restores the last mode that succeeded.
                    selectModeBck = selectMode;
                    break;
                }
                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                    break;
                }
                case MSG_HALF_SECOND:{
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        if(client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "alphabetically/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                }
                case MSG_SEND_TASK:{
                    // Flips once per 50 ms tick.
                    m_TaskFlag =!m_TaskFlag;
                    break;
                }
                case MSG_HIDE_VIDEO_TITLE:{
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                default:
                    break;
            }
            // Returns true for every message, including unknown ones, so the Handler does no
            // further processing.
            return true;
        }
    }

}
