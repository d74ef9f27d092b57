/*
 * Runs the JetMax color-palletizing screen: a WebView plays the device's processed camera stream
 * from port 8080, while a WebSocket client on port 9090 sends JSON service calls. onResume loads
 * the stream, resets the switch without sending a stop, and connects on a background thread that
 * calls palletizing/enter; onPause sends palletizing/exit and drops the client. The switch starts
 * and stops palletizing through palletizing/set_running. One 50 ms timer, cancelled in onDestroy,
 * drives the title-bar auto-hide, a 300 ms tick and a heartbeat through a UI-thread handler, and
 * touching the video shows the title again.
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

public class JetMaxColorPalletizingActivity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private TextView startFuncTv,titleText;
    private RelativeLayout titleLayout;


    private Bitmap bmp;
    private String _deviceIp = "";
    /**
     * Flipped on every 50 ms tick by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private SwitchButton switchButton;

    public final static int MSG_HIDE_VIDEO_TITLE = 0x01;
    public final static int MSG_HIDE_HANDSHAKE = 0x02;
    public final static int MSG_SEND_TASK = 0x03;
    public final static int MSG_HIDE_ATTITUDE = 0x04;
    public final static int MSG_HALF_SECOND = 0x05;
    public final static int MSG_DISTANCE_UPDATA = 0x06;

    public final static int MSG_PLAYTYPE_SUCCESS = 0x07;
    public final static int MSG_PLAYTYPE_FAIL = 0x08;


    /**
     * selectModeBck holds the last confirmed value: MSG_PLAYTYPE_SUCCESS commits selectMode into
     * it, and MSG_PLAYTYPE_FAIL rolls selectMode back to it.
     */
    private int selectMode = 0, selectModeBck = 0;
    private Handler mHandler;
    private FileOutputStream photofile;
    /**
     * Counts ticks since the title bar was last shown or touched. It is guarded by the activity's
     * lock because the touch listener and the timer thread both write it.
     */
    private int cntTitle = 0;
    JWebSocketClient client;


    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while it is set, each timer tick returns at once.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    private String url;
    private boolean resumeSetCheck = false;//OnResume时 开关状态查询

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_switchbutton_share);

        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom, in percent, is the smaller of screenWidth·700/5760 and
        // screenHigh·100/480, so the frame fits both ways. Example: a 1920×1080 screen gives 233.3
        // and 225, so the scale is 225.
        double width = MainActivity.screenWidth * 100.0 * 7.0 / 5760.0;
        double high = MainActivity.screenHigh * 100.0 / 480.0;
        int value = (int) Math.min(high,width);
        mVideoView.setInitialScale(value);

        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start_palletizing);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.color_palletizing);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
               // Checking sends set_running true and clears resumeSetCheck, so a later uncheck by
               // the user is not swallowed.
               if(isChecked){
                   if (client != null && client.isOpen()) {
                       String ss = JSONutils.send_data("call_service", "palletizing/set_running", "true");
                       client.send(ss);
                       Toast.makeText(getBaseContext(),R.string.start_palletizing, Toast.LENGTH_SHORT).show();
                   }
                   resumeSetCheck = false;
               }else{
                   // The unchecked event caused by onResume's reset is consumed here once, without
                   // sending set_running false or showing a toast.
                   if(resumeSetCheck) {
                       resumeSetCheck = false;
                       return;
                   }
                   if (client != null && client.isOpen()) {
                       String ss = JSONutils.send_data("call_service", "palletizing/set_running", "false");
                       client.send(ss);
                       Toast.makeText(getBaseContext(),R.string.stop_palletizing, Toast.LENGTH_SHORT).show();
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
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/palletizing/image_result";
        mVideoView.loadUrl(url);


        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Raised before setChecked(false) so the listener can tell this reset from a user action.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The local copy lets the thread find out whether onPause or a newer resume replaced
        // client during the blocking connect; a stale socket is closed instead of sending
        // palletizing/enter.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        String ss = JSONutils.send("call_service", "palletizing/enter");
                        wsClient.send(ss);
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
        // Exit must go first, since disconnectAllSocket nulls client and any later send would be
        // skipped.
        if (client != null && client.isOpen()) {
            String ss = JSONutils.send("call_service", "palletizing/exit");
            client.send(ss);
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
        // Blanking the page before clearCache and destroy stops the stream. The view is then
        // nulled, so nothing may use mVideoView after this.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        // Drops ticks the timer queued before it was cancelled, so none reach the handler after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                // Takes the same lock as the timer task, so this reset cannot be lost between the
                // timer's read and its increment.
                synchronized (JetMaxColorPalletizingActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Downloads one snapshot of the result topic on a new thread and saves it as a JPEG in
     * SearchDeviceActivity.photofile_path. Any exception, including a missing folder, ends the
     * thread silently.
     */
    private void getBitmap() {
        Thread mImgDownLoadThread = new Thread() {
            @Override
            public void run() {
                try {

                    String baseUrl = "http://" + _deviceIp;
                    String photoUrlstr = baseUrl + ":8080/snapshot?topic=/palletizing/image_result";

                    URL myFileUrl = new URL(photoUrlstr);
                    InputStream is = myFileUrl.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        long msecStart = System.currentTimeMillis();

                        SimpleDateFormat formatTime = new SimpleDateFormat("HH-mm-ss");
                        String timeStr = formatTime.format(new Date(msecStart));

                        // The next number is one more than the largest number found between the
                        // first "_" and the first double space of each existing name. Example:
                        // files numbered 03 and 07 give maxId 8, saved as "IMG _08  HH-mm-ss.jpg",
                        // and numbers below 10 get a leading zero. A name without those markers
                        // throws, and nothing is saved.
                        int maxId = 1;
                        File[] filesList = new File(SearchDeviceActivity.photofile_path).listFiles();
                        int slen = filesList.length;
                        for (int i = 0; i < slen; i++) {
                            int start = filesList[i].getName().indexOf("_");
                            int end = filesList[i].getName().indexOf("  ");
                            int checkid = 0;
                            String str;
                            str = filesList[i].getName().substring(start + 1, end);
                            checkid = Integer.parseInt(str);
                            if (checkid >= maxId) {
                                maxId = checkid + 1;
                            }
                        }
                        if (maxId < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + maxId + "  " + timeStr + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + maxId + "  " + timeStr + ".jpg");
                        }

                        if (photofile != null) {
                            // Saves at JPEG quality 100. Flush and close each catch their own
                            // error, so close still runs if flush fails.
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
        mImgDownLoadThread.start();
    }

    private void disconnectAllSocket() {
        try {
            if(client!=null){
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
        if (client != null && client.isOpen()) {
            String ss = JSONutils.send("call_service", "palletizing/exit");
            client.send(ss);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.goto_position_btn:
                // Unchecking the switch runs its listener's stop path before the exit call. The
                // position screen then opens with the same device address.
                switchButton.setChecked(false);
                if (client != null && client.isOpen()) {
                    String ss = JSONutils.send("call_service", "palletizing/exit");
                    client.send(ss);
                }
                intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), JetMaxPositonActivity.class);
                startActivity(intent);
                break;
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    String ss = JSONutils.send("call_service", "palletizing/exit");
                    client.send(ss);
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap captures the WebView and reports success; on success the
                // toast shows the save folder.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(),  getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(),  R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Each 50 ms tick runs on the Timer thread and hands all UI work to mHandler as messages.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (JetMaxColorPalletizingActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // Passes on the 501st visible tick, about 25 s after the title was shown or
                    // touched.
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

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick, or 300 ms, posts MSG_HALF_SECOND.
                if (timerCnt >= 6) {  //300ms
                    Message newmsg = new Message();
                    newmsg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(newmsg);
                    timerCnt = 0;
                }

                timerURL++;
                // Every 101st tick, about 5 s, posts MSG_HIDE_HANDSHAKE.
                if (timerURL > 100) {
                    Message newmsg = new Message();
                    newmsg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(newmsg);
                    timerURL = 0;
                }
            }
        }, 0, 50);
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
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // The heartbeat is sent on the seventh 300 ms tick, about every 2.1 s. The
                    // count resets even when no socket is open.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            String ss = JSONutils.Heartbeat_data("call_service", "palletizing/heartbeat","true");
                            client.send(ss);
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck= selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode= selectModeBck;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
