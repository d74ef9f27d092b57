/*
 * Shows the robot's processed camera stream and drives its waste classification service over a
 * WebSocket. Each onResume loads the stream page from port 8080 and opens a fresh JWebSocketClient
 * to port 9090 on a background thread, which sends the enter call once connected. onPause sends
 * exit and drops the client, so every resume gets a new socket. A 50 ms Timer thread only counts
 * ticks and posts messages to mHandler, and MsgCallBack does the view changes and heartbeat sends
 * on the main thread. The switch starts and stops classification, and touching the video brings
 * back the title bar, which the timer later hides.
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

public class JetMaxProGarbageClassificationActivity extends Activity implements View.OnClickListener{
    public final  static int MSG_HIDE_VIDEO_TITLE   = 1;
    public final static int MSG_HIDE_HANDSHAKE          = 2;
    public final static int MSG_SEND_TASK               = 3;
    public final static int MSG_HIDE_ATTITUDE           = 4;
    public final static int MSG_HALF_SECOND             = 5;
    public final static int MSG_DISTANCE_UPDATA         = 6;
    public final static int MSG_PLAYTYPE_SUCCESS        = 7;
    public final static int MSG_PLAYTYPE_FAIL           = 8;

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;

    private WebView mVideoView;
    private String _deviceIp="";
    /**
     * Counts 50 ms timer ticks, and every sixth tick posts MSG_HALF_SECOND and restarts at zero.
     */
    private int timerCnt=0;
    /**
     * Counts MSG_HALF_SECOND messages on the main thread, and the seventh sends a heartbeat. With
     * six 50 ms ticks per message, that is one heartbeat about every 7 × 6 × 50 = 2100 ms while
     * the socket is open.
     */
    private int Heartbeat=0;

    private int selectMode=0;
    /**
     * Last confirmed selectMode: MSG_PLAYTYPE_SUCCESS copies selectMode here, and
     * MSG_PLAYTYPE_FAIL restores selectMode from it.
     */
    private int selectModeBck=0;

    /**
     * Ticks the title bar has stayed visible. The timer thread and the touch listener both write
     * it, so both hold the activity's monitor.
     */
    private int cntTitle=0;

    private TextView startFuncTv;
    private TextView titleText;

    private boolean m_TaskFlag;

    private Handler mHandler;

    private String url;

    private SwitchButton switchButton;
    /**
     * onResume sets this just before it unchecks the switch, so the listener's unchecked branch
     * swallows that one programmatic change instead of sending set_running false.
     */
    private boolean resumeSetCheck=false;

    Timer timerShow=new Timer();

    private FileOutputStream photofile;

    private Bitmap bmp;

    /**
     * Replaced on each resume and set to null on pause; the connect thread compares its own copy
     * against it to detect a stale client.
     */
    JWebSocketClient client;
    /**
     * True from onPause until the next onResume, and while it is set the timer task returns at
     * once and posts nothing.
     */
    private boolean stopFlag=false;
    private int timerURL=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmaxpro_garbage);

        mHandler=new Handler(new MsgCallBack());

        Intent intent = getIntent();

        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout=(RelativeLayout) this.findViewById(R.id.titleView);

        mVideoView = (WebView) this.findViewById(R.id.video);
        // Example: screenHigh 1080 and videoHeight 480 give 930 × 100 / 480 = 193.75, while
        // screenWidth 1920 and videoWidth 640 give 1920 × 700 / 5760 ≈ 233.3, so the smaller
        // value, 193, is used.
        double ratio_height=((MainActivity.screenHigh-150)*100.0)/MainActivity.videoHeight;
        double ratio_width=(MainActivity.screenWidth*100.0*7)/(MainActivity.videoWidth*9);

        int ratio=(int)Math.min(ratio_height,ratio_width);

        // setInitialScale takes a percentage, so the page opens scaled to fit both the height
        // limit and 7/9 of the screen width.
        mVideoView.setInitialScale(ratio);
        titleText=(TextView) this.findViewById(R.id.title_text);
        titleText.setText(R.string.garbage_classification);
        videoLayout=(LinearLayout)this.findViewById(R.id.video_layout);

        switchButton = (SwitchButton)this.findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // Sends only while the socket is open; otherwise neither the call nor the
                    // toast happens, and only the switch state changes.
                    if (client != null && client.isOpen()) {
                        String data = JSONutils.send_data("call_service", "waste_classification/set_running", "true");
                        client.send(data);
                        Toast.makeText(getBaseContext(),R.string.start_classification,Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the flag here keeps a leftover value from swallowing the user's
                    // next uncheck.
                    resumeSetCheck=false;
                } else {
                    if(resumeSetCheck){
                        resumeSetCheck=false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        String data = JSONutils.send_data("call_service", "waste_classification/set_running", "false");
                        client.send(data);
                        Toast.makeText(getBaseContext(),R.string.stop_classification,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        url="http://";
        url+=_deviceIp;
        url+=":8080/stream?topic=/waste_classification/image_result" ;
        mVideoView.loadUrl(url);
        stopFlag=false;
        URI uri = URI.create("ws://"+_deviceIp+":"+9090);
        resumeSetCheck=true;
        switchButton.setChecked(false);
        client=new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Captured so the thread keeps using this instance even if client is reassigned or nulled
        // before connectBlocking returns.
        final JWebSocketClient wsClient=client;
        new Thread("sendThread") { // 新线程传数据
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // A pause or another resume during the blocking connect has replaced client,
                    // so this connection is closed instead of being left open with no owner.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        String data = JSONutils.send("call_service", "waste_classification/enter");
                        wsClient.send(data);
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
        // Exit must go out before disconnectAllSocket closes and nulls client, because after that
        // there is nothing to send on.
        if (client != null && client.isOpen()) {
            String data = JSONutils.send("call_service", "waste_classification/exit");
            client.send(data);
        }
        disconnectAllSocket();
        stopFlag=true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Blank content stops the stream before the WebView is destroyed. Cancelling the timer and
        // clearing pending messages keeps anything from later touching released views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.video_take_photo:
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(),this.getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.goto_position_btn:
                // Unchecking runs the listener, which sends set_running false if the socket is
                // open and resumeSetCheck is clear, before exit is sent below.
                switchButton.setChecked(false);
                if (client != null && client.isOpen()) {
                    String data = JSONutils.send("call_service", "waste_classification/exit");
                    client.send(data);
                }
                Intent intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), JetMaxProPositonActivity.class);
                startActivity(intent);
                break;
        }
    }
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // Resetting under the same lock as the timer task restarts the roughly 25 s
                // countdown without racing its increment.
                synchronized (JetMaxProGarbageClassificationActivity.this) { cntTitle=0; }
                return true;
            }
        });
    }
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block nulls client even when close throws, so later isOpen checks find
            // no client.
            client = null;
        }
    }

    private void SetTimerTaskShowHide(){

        // Runs on the Timer's own thread, first at once and then every 50 ms. For that reason it
        // only updates counters and posts messages, and MsgCallBack makes the view changes on the
        // main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) return;
                synchronized (JetMaxProGarbageClassificationActivity.this) {
                if(titleLayout.getVisibility()==View.VISIBLE){
                    cntTitle++;
                    // The hide is posted on the 501st visible tick, about 501 × 50 ms ≈ 25 s after
                    // the last touch.
                    if(cntTitle>500){
                        Message msg=new Message();
                        msg.what=MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle=0;
                    }
                }else{
                    cntTitle=0;
                }
                }
                Message msg2=new Message();
                msg2.what=MSG_SEND_TASK;
                mHandler.sendMessage(msg2);
                timerCnt++;
                if(timerCnt>=6){
                    Message msg3=new Message();
                    msg3.what=MSG_HALF_SECOND;
                    mHandler.sendMessage(msg3);
                    timerCnt=0;
                }
                timerURL++;
                if(timerURL>100){
                    Message msg3=new Message();
                    msg3.what=MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg3);
                    timerURL=0;
                }
            }
        },0,50);

    }
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag=!m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Counts up to 7 before sending, then restarts at zero whether or not a send
                    // happened.
                    if(Heartbeat>6){
                        if (client != null && client.isOpen()) {
                            String data = JSONutils.Heartbeat_data("call_service", "waste_classification/heartbeat", "true");
                            client.send(data);
                        }
                        Heartbeat=0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck=selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode=selectModeBck;
                    break;
            }
            return true;
        }
    }
}
