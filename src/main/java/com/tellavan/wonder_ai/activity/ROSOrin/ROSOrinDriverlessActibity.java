/*
 * Shows the robot's self-driving camera stream in a WebView and uses a switch to start and stop
 * driving over a WebSocket on port 9090. onResume loads the stream and forces the switch off.
 * After a delay, a helper thread connects and sends mode-enter plus a first heartbeat. onPause
 * sends mode-exit and then disconnects. A 50 ms timer, idle while stopFlag is set, feeds the
 * main-thread handler with title-hide, toggle and heartbeat messages. Incoming socket messages are
 * only logged.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class ROSOrinDriverlessActibity extends Activity implements View.OnTouchListener,View.OnClickListener {

    JWebSocketClient client;

    /**
     * These are message codes for MsgCallBack. MSG_HIDE_HANDSHAKE falls to its default branch and
     * does nothing.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE   = 2;
    public final static int MSG_SEND_TASK        = 3;
    public final static int MSG_HIDE_ATTITUDE    = 4;
    public final static int MSG_HALF_SECOND      = 5;
    public final static int MSG_DISTANCE_UPDATA  = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL    = 8;



    private RelativeLayout titleLayout;

    private WebView mVideoView;
    private Handler mHandler;
    private String url;
    private int timerCnt = 0;
    private int timerURL = 0;
    /**
     * selectModeBck holds the last confirmed mode. MSG_PLAYTYPE_SUCCESS copies selectMode into it,
     * and MSG_PLAYTYPE_FAIL restores selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private boolean m_TaskFlag;
    private int cntTitle = 0;
    /**
     * Set in onPause and cleared in onResume. While it is set, the timer task returns at once,
     * which freezes the title countdown and the heartbeats.
     */
    private boolean stopFlag = false;
    private int Heartbeat = 0;

    Timer timerShow = new Timer();
    private String _deviceIp = "";
    private String service="self_driving";

    private TextView titleTv;
    private TextView tipTv;
    private Button instructionBtn;
    /**
     * Set just before onResume forces the switch off, so that reset does not send a stop command.
     */
    private boolean resumeSetCheck = false;

    private SwitchButton switchButton;

    private LinearLayout videoLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_switchbutton_share);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");


        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.rosorin_title5);
        instructionBtn = (Button) findViewById(R.id.instruction_btn);
        instructionBtn.setVisibility(View.GONE);


        mVideoView = (WebView) findViewById(R.id.video);
        // Zoom in percent that fits the frame's height and four fifths of the screen width. For a
        // 1000x2000 screen and a 640x480 video, the height gives 1000*100/480 = 208.3 and the
        // width gives 2000*400/3200 = 250, so 208 is used after truncation.
        double videoScaleHigh = (MainActivity.screenHigh*100.0) / (MainActivity.videoHeight);
        double videoScaleWid  = (MainActivity.screenWidth*4*100.0) / (MainActivity.videoWidth*5);
        double minScale = Math.min(videoScaleHigh,videoScaleWid);
        mVideoView.setInitialScale((int)minScale);


        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Running commands and their toasts go out only over an open socket, so a tap
                // while disconnected flips the switch without reaching the robot. Clearing
                // resumeSetCheck here means that a flag left set by a reset that raised no event
                // cannot swallow the user's next uncheck.
                if(isChecked){
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(),
                                R.string.start , Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else{
                    // skip the unchecked event caused by onResume resetting the switch
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(),
                                R.string.stop , Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        this.setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {

        url = "http://" ;


        url += _deviceIp;
        String deepsorturl;
        // When recvFlag is set, the video size is appended, for example &width=640&height=480 for
        // a 640x480 video.
        if( MainActivity.recvFlag){
            deepsorturl = ":8080/stream?topic=/self_driving/image_result"
                    + "&width=" + MainActivity.videoWidth + "&height=" + MainActivity.videoHeight;
        }else{
            deepsorturl = ":8080/stream?topic=/self_driving/image_result";
        }
        url += deepsorturl;

        mVideoView.loadUrl(url);
        stopFlag = false;
        // The flag is set before setChecked(false) so that the listener skips the unchecked event
        // this reset may raise.
        resumeSetCheck = true;
        switchButton.setChecked(false);

        URI uri = URI.create("ws://"+_deviceIp+ ":9090");


        // Replies are only logged, so nothing on this screen reacts to the robot's answers.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };



        // Waits WebSocketUtils.sleepMs before connecting. If a later onResume has replaced client
        // by the time the connect returns, this socket is closed unused. Once the socket is open,
        // mode-enter is followed at once by a heartbeat.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    Thread.sleep(WebSocketUtils.sleepMs);
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if(wsClient.isOpen()){


                        wsClient.send(JSONutils.modeEnter(service));

                        wsClient.send(JSONutils.sendHeartBeat(service));
                    }




                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    protected void onPause() {
        // Stops the timer work first, then sends mode-exit while the socket may still be open, and
        // only then hands the socket to WebSocketUtils to disconnect.
        stopFlag = true;

        if(client != null && client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }

        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView=null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch(){

        videoLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinDriverlessActibity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinDriverlessActibity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // No mode-exit is sent here because onPause, which finishing triggers, already sends it.
        // The same holds for the left button.
        finish();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_take_photo:
                 if(DisplayUtils.getBitmap(mVideoView))
                 {
                     String pathtip = getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path;
                     Toast.makeText(getBaseContext(),
                             pathtip , Toast.LENGTH_LONG).show();
                 }else{
                    Toast.makeText(getBaseContext(),
                        R.string.save_photo_fail , Toast.LENGTH_LONG).show();
                 }

                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                finish();
                break;


        }
    }

    /**
     * Ticks every 50 ms on the Timer thread. The title hides after more than 500 visible ticks,
     * about 25 s. Every tick toggles m_TaskFlag through MSG_SEND_TASK. Every 6th tick (300 ms)
     * posts MSG_HALF_SECOND, and every 101st tick (about 5 s) posts MSG_HIDE_HANDSHAKE.
     */
    private void SetTimerTaskShowHide() {
        TimerTask taskShow = new TimerTask() {
            public void run() {
                if(stopFlag){
                    return;
                }
                synchronized (ROSOrinDriverlessActibity.this) {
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
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                if(timerCnt >= 6){
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }

                timerURL++;
                if(timerURL >100){
                    Message msg3 = new Message();
                    msg3.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg3);
                    timerURL = 0;
                }


            }
        };
        timerShow.schedule(taskShow, 0, 50);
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
                    // Heartbeat must exceed 6, so a heartbeat goes out on every 7th
                    // MSG_HALF_SECOND, which is 7 x 300 ms or about 2.1 s apart.
                    if(Heartbeat > 6){
                        if(client != null && client.isOpen()){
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
                    Toast.makeText(getBaseContext(),
                            R.string.play_fail  , Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the view still handles it as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

}
