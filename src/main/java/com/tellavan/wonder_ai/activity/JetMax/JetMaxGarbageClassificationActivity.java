/*
 * Shows the robot's waste-classification video stream in a WebView and controls the classification
 * service over a WebSocket to the device whose IP arrives in the "deviceip" extra. onResume loads
 * the stream and opens a new socket on a background thread, which calls the enter service once
 * connected. onPause calls exit and closes the socket, and the switch starts or stops sorting
 * through set_running. A 50 ms Timer started in onCreate posts messages to a main-thread Handler,
 * which hides the title bar after idle time and sends a periodic heartbeat. cntTitle is shared by
 * the timer thread and the touch listener, and both take a lock on the activity to use it.
 */
package com.tellavan.wonder_ai.activity.JetMax;

import android.annotation.SuppressLint;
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

public class JetMaxGarbageClassificationActivity extends Activity implements View.OnClickListener{
    private String _deviceIp = "";
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private TextView titleText;
    private String url;
    private LinearLayout videoLayout;
    /**
     * Counts 50 ms timer ticks; every sixth tick (300 ms) posts MSG_HALF_SECOND and resets the
     * count.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages and sends a heartbeat on the seventh, so while the socket is
     * open one goes out about every 7 × 300 ms = 2.1 s.
     */
    private int Heartbeat = 0;
    /**
     * selectMode and selectModeBck form a commit/rollback pair: MSG_PLAYTYPE_SUCCESS copies the
     * current mode into the backup, and MSG_PLAYTYPE_FAIL restores the mode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Handler mHandler;
    /**
     * Number of ticks the title bar has stayed visible; the timer thread and the touch listener
     * read and write it only inside a lock on this activity.
     */
    private int cntTitle = 0;
    /**
     * One timer thread serves the whole activity life; only onDestroy cancels it, while onPause
     * merely idles it through stopFlag.
     */
    Timer timerShow = new Timer();
    private boolean m_TaskFlag;
    /**
     * Set in onPause and cleared in onResume; while it is true each timer tick returns at once,
     * freezing the title countdown, the heartbeat and the tick counters.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    private TextView startFuncTv;
    private SwitchButton switchButton;

    /**
     * Set in onResume just before the switch is reset, so an unchecking callback caused by that
     * reset returns without sending set_running false; a later checked callback also clears it.
     */
    private boolean resumeSetCheck = false;

    // 拍照
    private Bitmap bmp;
    private FileOutputStream photofile; //写照片到本地文件

    /**
     * Replaced on each onResume and set to null in onPause, so every send first checks that it is
     * non-null and open.
     */
    JWebSocketClient client;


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
        setContentView(R.layout.activity_jetmax_garbage);

        mHandler =new Handler(new MsgCallBack());

        Intent intent1 = getIntent();
        _deviceIp = intent1.getStringExtra("deviceip");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom percentage is limited by whichever of the two screen-dependent ratios
        // is smaller, then truncated to an int.
        double tt = Math.min(MainActivity.screenHigh*100.0/480, MainActivity.screenWidth*100.0*7/5760);
        int scale = (int) (tt);
        mVideoView.setInitialScale(scale);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.garbage_classification);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking sends set_running true only when the socket is open; otherwise the
                // switch shows on but no request goes out.
                if(isChecked){
                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "waste_classification/set_running", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_classification, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else{
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "waste_classification/set_running", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_classification, Toast.LENGTH_SHORT).show();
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
        url =  url + _deviceIp;
        url = url + ":8080/stream?topic=/waste_classification/image_result";
        // The stream and the socket are rebuilt on every resume because onPause tears the socket
        // down.
        mVideoView.loadUrl(url);
        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;
        switchButton.setChecked(false);

        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread keeps its own reference so it can tell whether client was replaced or cleared
        // while connectBlocking waited; such a stale connection is closed instead of sending
        // enter, so a pause during connect does not leave an extra socket open.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.send("call_service", "waste_classification/enter"));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
        super.onResume();
    }




    @Override
    protected void onPause() {
        // exit must be sent before disconnectAllSocket, because that method closes the socket and
        // nulls client.
        if(client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "waste_classification/exit"));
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
        // Loading an empty page replaces the stream before the WebView is destroyed; cancelling
        // the timer before clearing the handler queue keeps later ticks from queuing new messages.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //触摸事件
    @SuppressLint("ClickableViewAccessibility")
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // Resetting the counter under the same lock the timer uses restarts the idle
                // countdown; returning true consumes the touch.
                synchronized (JetMaxGarbageClassificationActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Downloads one snapshot of the result topic on a new thread and saves it as a JPEG in
     * SearchDeviceActivity.photofile_path, numbered one past the highest number found in the
     * existing file names.
     */
    private void getBitmap() {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url =  url + _deviceIp;
                    url = url + ":8080/snapshot?topic=/waste_classification/image_result";

                    URL u = new URL(url);
                    InputStream is;
                    is = u.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();

                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        String time = formatter.format(new Date(System.currentTimeMillis()));

                        // For an existing "IMG _07  12-30-05.jpg" the text between the first "_"
                        // and the double space is "07", so index becomes 8 and the new file is
                        // "IMG _08  <time>.jpg"; numbers below 10 get a leading zero. A name
                        // without those markers throws inside the loop, and the outer catch then
                        // drops the save with no message.
                        int index = 1;
                        File[] mfile = new File(SearchDeviceActivity.photofile_path).listFiles();
                        for (File value : mfile) {
                            int min = value.getName().indexOf("_");
                            int max = value.getName().indexOf("  ");
                            String masterName = value.getName().substring(min + 1, max);

                            if (Integer.parseInt(masterName) >= index) {
                                index = Integer.parseInt(masterName) + 1;
                            }
                        }
                        if (index < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + index + "  "
                                    + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + index + "  "
                                    + time + ".jpg");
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

        mThread.start();
    }

    /**
     * Close errors are only logged, and finally always clears client, so later sends and the
     * connect thread see no socket.
     */
    private void disconnectAllSocket(){
        try {

            if(client != null) {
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
        // exit is sent before finish so the device leaves the mode; onPause closes the socket
        // afterwards.
        if(client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "waste_classification/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "waste_classification/exit"));
                }
                finish();
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap captures the WebView and reports success; on success the
                // toast ends with the photo folder path.
                if( DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.goto_position_btn:
                // When the switch was on, turning it off first lets its listener send set_running
                // false while the socket is still open; exit follows before the position screen
                // starts.
                switchButton.setChecked(false);
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "waste_classification/exit"));
                }
                Intent intent = new Intent();
                intent.putExtra("deviceip",_deviceIp);
                intent.setClass(getBaseContext(),JetMaxPositonActivity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * Runs every 50 ms from time 0 on the timer thread, so it only counts and posts messages;
     * every view change happens in MsgCallBack on the main thread.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
                       @Override
                       public void run() {
                           if(stopFlag)
                               return;

                           synchronized (JetMaxGarbageClassificationActivity.this) {
                           if (titleLayout.getVisibility() == View.VISIBLE) {
                               cntTitle++;

                               // More than 500 ticks, about 25 s without a touch, hides the title
                               // bar.
                               if (cntTitle >500) {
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
                           if(timerCnt>=6) {
                               Message msg_d = new Message();
                               msg_d.what = MSG_HALF_SECOND;
                               mHandler.sendMessage(msg_d);
                               timerCnt = 0;
                           }

                           timerURL++;
                           // After 101 ticks, about 5 s, the counter posts its message and
                           // restarts.
                           if(timerURL>100) {  //5秒
                               Message msg_d = new Message();
                               msg_d.what = MSG_HIDE_HANDSHAKE;
                               mHandler.sendMessage(msg_d);
                               timerURL = 0;
                           }
                       }
                   }, 0,50);
    }

    /**
     * Runs on the looper of the thread that built mHandler in onCreate, the main thread, which is
     * why it may change views.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if(Heartbeat>6){
                        if(client != null&&client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "waste_classification/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:  //点击切换功能后的反馈
                   selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:  //点击切换功能后无反馈
                    selectMode = selectModeBck;
                    break;
                case MSG_SEND_TASK:
                    // Flips on every tick, that is every 50 ms while not stopped.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    }

}
