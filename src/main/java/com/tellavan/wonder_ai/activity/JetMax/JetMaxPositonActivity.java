/*
 * Shows a camera calibration video stream from the device in a WebView and drives a calibration
 * service over a websocket on port 9090. onResume loads the stream and connects on a background
 * thread, then sends enter and set_running. onPause, Back and the left button send exit, and
 * onPause also closes the socket. A 50 ms Timer, running off the main thread, counts ticks and
 * posts messages to a main-thread Handler. The Handler hides the title bar after about 25 s
 * without touches and sends a heartbeat about every 2.1 s. The first-step button sends down and
 * passes the live client to a step dialog.
 */
package com.tellavan.wonder_ai.activity.JetMax;

import android.app.Activity;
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
import com.tellavan.wonder_ai.dialog.PositionStepDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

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

public class JetMaxPositonActivity extends Activity implements View.OnClickListener {


    /**
     * Built in onCreate on the main looper with MsgCallBack; the timer thread posts to it so that
     * view changes and socket sends run on the UI thread.
     */
    private Handler mHandler;//程序消息等待定时器
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    /**
     * Posted once every 6 timer ticks, which is every 300 ms, and feeds the heartbeat count.
     */
    public static final int MSG_HALF_SECOND  = 5;        //定时器心跳包
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private TextView titleText;
    private LinearLayout videoLayout;

    private boolean m_TaskFlag;

    private Bitmap bmp;
    private FileOutputStream photofile;

    private String _deviceIp = "";
    private String url;

    /**
     * Tick counter owned by the timer thread; at 6 it posts MSG_HALF_SECOND and goes back to 0.
     */
    private int timerCnt=0;
    /**
     * Counts MSG_HALF_SECOND messages on the main thread; the heartbeat is sent on the 7th, so
     * every 7 × 300 = 2100 ms.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks since the title bar was last shown or touched; the timer thread and the touch listener
     * both write it while holding the activity's monitor.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while it is true every tick returns at once, but the
     * Timer itself keeps running until onDestroy.
     */
    private boolean stopFlag = false;

    /**
     * Replaced on every onResume and nulled by disconnectAllSocket; the connect thread compares
     * its own socket against this field to detect that it is stale.
     */
    JWebSocketClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_position);

        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        /********视频WebView适应屏幕宽高*******/
        double high = MainActivity.screenHigh * 100.0 / 480.0;
        double width = MainActivity.screenWidth * 100.0 * 7.0 / 5760.0;
        double minScreen = Math.min(high, width);
        mVideoView.setInitialScale((int) minScreen);
        /****************/

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.position);
        videoLayout = findViewById(R.id.video_layout);
        // Null if the extra is absent; every URL built in onResume uses it.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        SetTimerTaskShowHide();


    }

    @Override
    protected void onResume() {

        /************************webView显示视频**********************/
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/camera_cal/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        /*************************websocket连接**********************/
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Incoming messages are only logged; nothing here reads the replies to the service calls.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        //连接
        final JWebSocketClient socket = client;
        new Thread("sendThread") {          //open thread
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it has to stay off the main
                    // thread. Any exception is only printed.
                    socket.connectBlocking();
                    // The activity paused or resumed again during the handshake, so this
                    // connection is closed instead of used.
                    if (socket != client) {
                        socket.close();
                    } else if (socket.isOpen()) {
                        // enter goes out first, and set_running with "true" follows 50 ms later on
                        // the same socket.
                        socket.send(JSONutils.send("call_service", "camera_cal/enter"));
                        Thread.sleep(50);
                        socket.send(JSONutils.send_data("call_service", "camera_cal/set_running", "true"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
        /*************************************************/

        super.onResume();
    }


    @Override
    protected void onPause() {

        /****************结束播放****************/
        if(client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "camera_cal/exit"));
        }

        disconnectAllSocket();

        // Ticks after this return early; the Timer is cancelled only in onDestroy.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        /******************************网络视频播放结束********************************************/

        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true); //清除缓存
        mVideoView.destroy();
        mVideoView = null;


        /********************************销毁定时器***********************************************/

        timerShow.cancel();

        // Drops messages the timer has already posted, so none reach MsgCallBack after the views
        // are torn down.
        mHandler.removeCallbacksAndMessages(null); //发送的延迟消息将不会被执行
        super.onDestroy();
    }



    //设置视频界面触屏显示隐藏动作栏

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its countdown; returning
        // true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (titleLayout.getVisibility() == View.GONE) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetMaxPositonActivity.this) { cntTitle = 0; }
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetMaxPositonActivity.this) { cntTitle = 0; }
                }
                return true;
            }
        });
    }



    private void getBitmap() {
        Thread screen = new Thread() {

            public void run() {
                String url;
                try {
                    url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/camera_cal/image_result";


                    InputStream is;
                    is = new URL(url).openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();

                        String timeString = new SimpleDateFormat("HH-mm-ss")
                                .format(new Date(System
                                        .currentTimeMillis()));

                        int m = 1;
                        File photofiles = new File(SearchDeviceActivity.photofile_path);
                        File[] f = photofiles.listFiles();

                        for (File file : f) {           //检查照片文件
                            int i = file.getName().indexOf("_");
                            int ii = file.getName().indexOf("  ");
                            String substr = file.getName().substring(i + 1, ii);
                            if (Integer.parseInt(substr) >= m) {
                                m = Integer.parseInt(substr) + 1;
                            }
                        }

                        if (m < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _0"
                                    + m + "  " + timeString + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _"
                                    + m + "  " + timeString + ".jpg");
                        }

                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100,
                                    photofile);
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
        screen.start();
    }


    /*******websocket断开连接******/
    private void disconnectAllSocket() {
        // Close errors are only printed; finally nulls client in every case, which the connect
        // thread's stale check and all the isOpen guards rely on.
        try{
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

        // Sends exit before finishing; the onPause that follows then closes the socket.
        if(client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "camera_cal/exit"));
        }

        JetMaxPositonActivity.this.finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "camera_cal/exit"));
                }
                JetMaxPositonActivity.this.finish();
                break;

            case R.id.contact_button:
                //处理商务合作点击事件
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:
                //截图写入SD卡
                boolean isSaveSuccess;
                // The boolean from the WebView capture picks the toast, and the success toast
                // names photofile_path.
                isSaveSuccess = DisplayUtils.getBitmap(mVideoView);
                if (isSaveSuccess) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) +
                            SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.first_step_btn:
                // down is sent before the dialog opens; the dialog gets this same client object,
                // which onPause later closes before setting the field to null.
                if(client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "camera_cal/down"));
                }

                PositionStepDialog.createDialog(getFragmentManager(), _deviceIp, client);

                break;

        }
    }



    /*******自定义Handler，处理定时器消息********/
    class MsgCallBack implements Handler.Callback {


        /**
         * Runs on the main thread, so it may change view visibility; it returns true for every
         * message, handled or not.
         */
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;


                case MSG_HALF_SECOND:
                    Heartbeat ++;
                    // Triggers on the 7th message, about 2.1 s apart; if the socket is closed the
                    // heartbeat is skipped but the count still resets.
                    if(Heartbeat > 6) {

                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "camera_cal/heartbeat", "true"));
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

    //显示定时器循环
    private void SetTimerTaskShowHide() {

        // Fixed-delay schedule with no initial delay and a 50 ms period, run on the Timer's own
        // thread.
        timerShow.schedule(new TimerTask() {//计划任务
            @Override
            public void run() {
                if(stopFlag){
                    return;
                }

                //隐藏视频标题处理
                synchronized (JetMaxPositonActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // Posts the hide message on the 501st visible tick, 501 × 50 ms ≈ 25 s, and
                    // restarts the count.
                    if (cntTitle > 500) { //25s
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

                //心跳接包
                timerCnt++;
                // The 6th tick, 300 ms, posts MSG_HALF_SECOND and resets the counter.
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

            }

        }, 0, 50);//计划任务间隔50ms

    }


}
