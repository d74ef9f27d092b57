/*
 * Shows the tag_stackup video stream in a WebView and starts or stops the device's palletizing run
 * from a switch, over a websocket on port 9090. onResume reloads the stream, forces the switch off
 * and connects on a background thread, sending only modeEnter. The switch listener sends
 * sendRunning true or false. onPause sends modeExit and closes the socket. A 50 ms Timer posts
 * tick messages to a main-thread Handler, which hides the title after about 25 s and sends
 * sendHeartBeat about every 2.1 s. The position button stops the run, exits the mode and opens
 * JetMaxProPositonActivity.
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

public class JetMaxProColorPalletizingActivity extends Activity implements View.OnClickListener {

    private Handler mHandler;//程序消息等待定时器
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND  = 5;        //定时器心跳包
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;


    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;

    private boolean m_TaskFlag;

    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Starts and stops the run; its listener sends commands only while the socket is open.
     */
    private SwitchButton switchButton;
    private TextView startFuncTv;
    private TextView titleText;

    private String _deviceIp = "";
    private String url;
    private int timerCnt=0;
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private int timerURL= 0;

    /**
     * One-shot flag: the listener's off branch uses it to ignore the off event caused by
     * onResume's setChecked(false). Any on event clears it.
     */
    private boolean resumeSetCheck = false;

    JWebSocketClient client;
    /**
     * Service name passed to every JSONutils call here; it is also the topic prefix in the stream
     * URL.
     */
    private String service = "tag_stackup";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmaxpro_switchbutton_share);

        mHandler = new Handler(new MsgCallBack());

        _deviceIp = getIntent().getStringExtra("deviceip");


        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        /********视频WebView适应屏幕宽高*******/
        double high = (MainActivity.screenHigh - 150) * 100.0 / MainActivity.videoHeight;
        double width = MainActivity.screenWidth * 100.0 * 7.0 / (MainActivity.videoWidth*9);
        double minScreen = Math.min(high, width);
        mVideoView.setInitialScale((int) minScreen);
        /****************/

        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start_palletizing);

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.color_palletizing);

        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) { //自定义的状态监听

                // Running true and the toast are sent only with an open socket, but the flag is
                // cleared either way.
                if(isChecked){
                    if(client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(JetMaxProColorPalletizingActivity.this.getBaseContext(), R.string.start_palletizing,
                                Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else {
                    // The reset from onResume lands here, consumes the flag, and sends nothing.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(client!=null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(JetMaxProColorPalletizingActivity.this.getBaseContext(), R.string.stop_palletizing,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {

        /************************webView显示视频**********************/
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/tag_stackup/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        /*************************websocket连接**********************/
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Set before setChecked so the listener can tell this reset from a user tap. client is
        // still null at this point, because it is only assigned just below and onPause nulls it.
        resumeSetCheck = true;
        switchButton.setChecked(false);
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
                    // Blocks until the handshake, so it stays off the main thread; any failure is
                    // only printed.
                    socket.connectBlocking();
                    // client was nulled by onPause or replaced by a newer onResume during the
                    // handshake, so this socket is closed instead of used.
                    if (socket != client) {
                        socket.close();
                    } else if (socket.isOpen()) {
                        // Only the mode is entered on connect; running starts when the user turns
                        // the switch on.
                        socket.send(JSONutils.modeEnter(service));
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
            // modeExit must go out before disconnectAllSocket closes the socket and nulls client.
            client.send(JSONutils.modeExit(service));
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
        /******************************网络视频播放结束********************************************/

        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        // The blank page loaded just above stops the stream before the cache is cleared and the
        // WebView destroyed.
        mVideoView.clearCache(true); //清除缓存
        mVideoView.destroy();
        mVideoView = null;


        /********************************销毁定时器***********************************************/

        timerShow.cancel();

        // Removes tick messages already queued so MsgCallBack never touches views after teardown.
        mHandler.removeCallbacksAndMessages(null); //发送的延迟消息将不会被执行
        super.onDestroy();
    }



    //设置视频界面触屏显示隐藏动作栏

    public void setVideoViewTouch() {
        // A touch shows the title bar and restarts its 25 s countdown; returning true consumes the
        // event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (titleLayout.getVisibility() == View.GONE) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetMaxProColorPalletizingActivity.this) { cntTitle = 0; }
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetMaxProColorPalletizingActivity.this) { cntTitle = 0; }
                }
                return true;
            }
        });
    }




    /*******websocket断开连接******/
    private void disconnectAllSocket() {
        // Close failures are only printed; finally always nulls client, which the connect thread
        // and the isOpen guards depend on.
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
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.left_button:
                JetMaxProColorPalletizingActivity.this.finish();
                break;

            case R.id.contact_button:
                //处理商务合作点击事件
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:
                //截图写入SD卡
                boolean isSaveSuccess;
                // The WebView capture's boolean result chooses which toast appears.
                isSaveSuccess = DisplayUtils.getBitmap(mVideoView);
                if (isSaveSuccess) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) +
                            SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.goto_position_btn:
                // 跳转到位置校准界面
                switchButton.setChecked(false);
                if(client!=null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), JetMaxProPositonActivity.class);
                // The new activity covers this one, so onPause here closes the socket. Returning
                // runs onResume, which reconnects and enters the mode again with the switch off.
                startActivity(intent);
                break;


        }
    }



    /*******自定义Handler，处理定时器消息********/
    class MsgCallBack implements Handler.Callback {


        /**
         * Runs on the main thread, so it may hide the title bar; it returns true for every
         * message.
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
                    // The heartbeat goes out on the 7th MSG_HALF_SECOND, about every 2.1 s, and is
                    // skipped while the socket is closed.
                    if(Heartbeat > 6) {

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

    //显示定时器循环
    private void SetTimerTaskShowHide() {

        // Fixed-delay 50 ms schedule starting at once on the Timer thread; onDestroy cancels it.
        timerShow.schedule(new TimerTask() {//计划任务
            @Override
            public void run() {
                if(stopFlag){
                    return;
                }

                //隐藏视频标题处理
                synchronized (JetMaxProColorPalletizingActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The hide message is posted on the 501st visible tick, 501 × 50 ms ≈ 25 s.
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
                // Every 6th tick, 300 ms, posts MSG_HALF_SECOND to advance the heartbeat count.
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

                timerURL ++;
                if(timerURL > 100){          //5s
                    Message msg1 = new Message();
                    msg1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg1);
                    timerURL = 0;
                }

            }

        }, 0, 50);//计划任务间隔50ms

    }


}
