/*
 * Drives a remote device's letter and number sorting mode over a WebSocket while showing its
 * camera stream in a WebView. onCreate wires two mutually exclusive switches and starts a 50 ms
 * timer. onResume loads the stream, opens a fresh socket on a background thread and sends the
 * enter call once connected. onPause sends the exit call and drops the socket. The timer thread
 * drives title auto-hide, the heartbeat and a task flag by posting messages to a main-thread
 * Handler, so view changes and socket sends happen on the UI thread.
 */
package com.tellavan.wonder_ai.activity.JetMax;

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

public class JetMaxLetterSortActivity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    private SwitchButton letterSwitchButton;
    private SwitchButton numberSwitchButton;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private String url;
    /**
     * Open only while getBitmap writes a snapshot, and reset to null once it is closed.
     */
    private FileOutputStream photofile;
    private Bitmap bmp;
    private String _deviceIp = "";
    private Handler mHandler;
    /**
     * Counts 50 ms timer ticks; every sixth tick posts MSG_HALF_SECOND and restarts at zero.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat is sent when it passes 6, so on the seventh
     * message (about 7 × 300 ms = 2.1 s).
     */
    private int Heartbeat = 0;
    /**
     * Flipped on every timer tick through MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private int selectMode = 0;
    /**
     * Last mode confirmed by MSG_PLAYTYPE_SUCCESS, used to roll selectMode back on
     * MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; shared by the timer thread and the touch listener,
     * so both lock on the activity.
     */
    private int cntTitle = 0;

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Replaced in each onResume and set to null in onPause, so a connect thread can tell whether
     * its client is still the current one.
     */
    JWebSocketClient client;
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task skips its whole body until the next onResume.
     */
    private boolean stopFlag = false;
    private boolean resumeSetCheck = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_sort);
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // The initial zoom is the smaller of two percentages, one from screen height and one from
        // width. For a 1080 × 2400 screen: 100·1080/480 = 225 and 100·2400·7/5760 ≈ 291, so the
        // scale is 225.
        int scale = (int) (100 * MainActivity.screenHigh / 480.0);
        int scale1 = (int) (100 * MainActivity.screenWidth * 7 / 5760.0);
        double scaleCent = Math.min(scale, scale1);
        mVideoView.setInitialScale((int) scaleCent);
        videoLayout = findViewById(R.id.video_layout);
        letterSwitchButton = findViewById(R.id.letter_switch_button);
        // When turned on, sends true and unchecks the number switch. That unchecking re-enters the
        // number listener with false; because this switch is already checked, it returns without
        // sending a stop. A stop is sent only when both switches end up off.
        letterSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "alphabetically/set_running_char", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_seqencing, Toast.LENGTH_SHORT).show();
                    }
                    numberSwitchButton.setChecked(false);
                } else {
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
        // Mirrors the letter switch: turning it on clears the letter switch, and "false" goes out
        // only when neither switch stays checked.
        numberSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "alphabetically/set_running_num", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_seqencing, Toast.LENGTH_SHORT).show();
                    }
                    letterSwitchButton.setChecked(false);
                } else {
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
        // Stream and socket addresses are rebuilt on each resume from the IP passed in the
        // "deviceip" extra.
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/alphabetically/image_result";

        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Resetting the switches here sends nothing, because client is still null at this point
        // (first run, or after onPause cleared it).
        letterSwitchButton.setChecked(false);
        numberSwitchButton.setChecked(false);
       client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The connect thread keeps its own reference. If the activity paused or resumed again
        // while connectBlocking was waiting, the field no longer matches, so this socket is closed
        // instead of sending enter.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.send("call_service", "alphabetically/enter"));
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
        // The exit call must go out before disconnectAllSocket closes and clears client.
        if (client != null && client.isOpen()) {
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
        // Clears the page and cache before destroy, then cancels the timer and drops queued
        // messages so no callback touches the destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the thread that created mHandler in onCreate, so it can change views and send on the
     * socket for the timer thread.
     */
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
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "alphabetically/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // MSG_PLAYTYPE_SUCCESS commits the current mode as the fallback, and
                    // MSG_PLAYTYPE_FAIL restores it.
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;


            }
            return true;
        }
    }

    public void setVideoViewTouch() {
        // Any touch on the video shows the title bar and restarts its hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxLetterSortActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Downloads one snapshot from the device on a new thread and saves it as a JPEG in
     * SearchDeviceActivity.photofile_path. Any exception is swallowed.
     */
    private void getBitmap() {
        Thread getBmp = new Thread() {
            public void run() {
                try {
                    String image_url = "http://";
                    image_url += _deviceIp;
                    image_url += ":8080/snapshot?topic=/alphabetically/image_result";
                    URL urls = new URL(image_url);
                    InputStream is = urls.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        String str = null;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        str = formatter.format(curDate);

                        // The next index is one more than the highest number already used. Each
                        // name is read between the first "_" and the first double space, so "IMG
                        // _07  10-15-30.jpg" yields 7 and the next file is 8.
                        File file = new File(SearchDeviceActivity.photofile_path);
                        File fileName[] = file.listFiles();
                        String name = "";
                        int Index = 1;
                        for (File picN : fileName) {
                            int index = picN.getName().indexOf("_");
                            int index2 = picN.getName().indexOf("  ");
                            name = picN.getName().substring(index + 1, index2); //取出名字中的序号。
                            if (Integer.parseInt(name) >= Index) {
                                Index = Integer.parseInt(name) + 1;
                            }
                        }

                        // Pads indexes below 10 to two digits, e.g. 3 becomes "IMG _03
                        // HH-mm-ss.jpg".
                        if (Index < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + Index + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _"+ Index + "  " + str + ".jpg");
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
        };
        getBmp.start();
    }



    /**
     * Sets client to null even when close throws, so later checks treat the socket as gone.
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

    @Override
    public void onBackPressed() {
        // Tells the device to leave the sorting mode before finishing; onPause then closes the
        // socket.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "alphabetically/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "alphabetically/exit"));
                }
                JetMaxLetterSortActivity.this.finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Unchecking the switches may first send a stop call for whichever was on, then exit
            // is sent, and the position activity opens with the same device IP.
            case R.id.goto_position_btn:
                letterSwitchButton.setChecked(false);
                numberSwitchButton.setChecked(false);
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "alphabetically/exit"));
                }
                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), JetMaxPositonActivity.class);
                startActivity(intent);
                break;
            case R.id.video_take_photo:
                // Saves what the WebView currently shows, and the toast reports the target folder
                // or the failure.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs every 50 ms on the Timer's own thread. It only posts messages for view work, apart from
     * reading the title bar's visibility.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {

                if (stopFlag) {
                    return;
                }
                synchronized (JetMaxLetterSortActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The hide message is posted on the 501st visible tick, about 25 s after the
                    // last touch.
                    if (cntTitle > 500) {
                        Message msg2 = new Message();
                        msg2.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg2);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick, about 300 ms, drives the heartbeat counter in MsgCallBack.
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

            }
        }, 0, 50);
    }


}
