/*
 * Shows the robot's AR camera stream in a WebView and lets six buttons place, swap or remove a 3D
 * model on it through service calls sent over a WebSocket on port 9090. onResume loads the stream
 * and opens the socket on a helper thread, which sends the mode-enter command once connected.
 * onPause resets the button state and closes the socket. A 50 ms timer drives the auto-hiding
 * title bar and a heartbeat by passing messages to the main-thread handler. Button taps run a
 * small start, switch and stop state machine, and the set_model reply parsed in handleRecvMsg
 * releases its switch lock.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.app.Activity;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ROSOrinArActivity extends Activity implements View.OnClickListener {

    /**
     * This is the live socket. Each onResume replaces it and disconnectAllSocket sets it to null,
     * so the connect thread can tell whether its own client is still current.
     */
    JWebSocketClient client;

    /**
     * These are message codes for MsgCallBack. MSG_HIDE_HANDSHAKE falls to its default branch, and
     * MSG_SEND_TASK does nothing there.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE   = 2;
    public final static int MSG_SEND_TASK        = 3;
    public final static int MSG_HALF_SECOND      = 4;
    public final static int MSG_PLAYTYPE_SUCCESS = 5;



    private RelativeLayout titleLayout;

    private WebView mVideoView;
    private Handler mHandler;
    private String url;
    /**
     * Counts 50 ms ticks on the timer thread. Every 10th tick (500 ms) posts MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages on the main thread. A heartbeat goes out on the 4th, about
     * every 2 s.
     */
    private int Heartbeat = 0;
    private String  _deviceIp = "";
    /**
     * Counts the timer ticks during which the title bar has stayed visible. It is guarded by the
     * activity's lock because the timer thread and the touch handlers both write it.
     */
    private int cntTitle = 0;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private String service="ar_app";

    Timer timerShow = new Timer();
    /**
     * Holds the model names for set_model. The index equals the action button's tag, so tag "2"
     * sends "fox".
     */
    private String[] models = {"bicycle", "chair", "fox", "cow", "wolf", "rectangle"};
    /**
     * starting is true while a model is shown, and startIndex then holds that model's index.
     */
    private boolean  starting = false;
    private int startIndex = -1;
    /**
     * True from a start or switch until its set_model reply arrives or onPause runs. While true,
     * the action buttons are blocked.
     */
    private boolean  changing = false;
    private Button[] actionBtns = new Button[6];

    private LinearLayout videoLayout;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_ar);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");


        titleLayout = (RelativeLayout)findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent, taking the smaller of two fits. For a screen 1080 px high and
        // 2340 px wide, the height gives 1080*100/360 = 300 and the width gives 2340*400/4160 =
        // 225, so 225 is used.
        double videoScaleHigh = (MainActivity.screenHigh*100.0) / (360.0);
        double videoScaleWid  = (MainActivity.screenWidth*4*100.0) / (4160.0);
        double minScale = Math.min(videoScaleHigh,videoScaleWid);
        mVideoView.setInitialScale((int)minScale);


        actionBtns[0] = (Button)findViewById(R.id.action0);
        actionBtns[1] = (Button)findViewById(R.id.action1);
        actionBtns[2] = (Button)findViewById(R.id.action2);
        actionBtns[3] = (Button)findViewById(R.id.action3);
        actionBtns[4] = (Button)findViewById(R.id.action4);
        actionBtns[5] = (Button)findViewById(R.id.action5);

        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        this.setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    /**
     * Any touch on the video or its container shows the title bar and restarts its hide countdown.
     * Returning true consumes the event, so the WebView gets no touch input of its own.
     */
    public void setVideoViewTouch(){

        videoLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinArActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinArActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Runs every 50 ms on the Timer's own thread and changes views only through messages to
     * mHandler. The title hides once cntTitle passes 500, which is 501 ticks or about 25 s without
     * a touch. While the title is hidden, the count stays at zero.
     */
    private void SetTimerTaskShowHide() {
        TimerTask taskShow = new TimerTask() {
            public void run() {
                synchronized (ROSOrinArActivity.this) {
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

                timerCnt++;
                if(timerCnt >= 10){
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }


            }
        };
        timerShow.schedule(taskShow, 0, 50);
    }

    @Override
    protected void onResume() {

        url = "http://" ;


        url += _deviceIp;
        String deepsorturl = ":8080/stream?topic=/ar_app/image_result";

        url += deepsorturl;

        mVideoView.loadUrl(url);

        URI uri = URI.create("ws://"+_deviceIp+ ":9090");


        // onMessage runs on the socket's thread, so handleRecvMsg hands all UI and state work to
        // mHandler.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);

                handleRecvMsg(message);
            }
        };

        // connectBlocking blocks until the handshake ends, so it runs on a helper thread. If
        // onPause nulled client or a later onResume replaced it meanwhile, this socket is closed
        // instead. Mode-enter is sent only over a connection that actually opened.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if(wsClient.isOpen()){

                        wsClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    protected void onPause() {
        // The -1 case also clears starting, and changing is cleared here too, so after the next
        // resume the buttons begin unlocked and in the stopped state.
        setActionBtnBackground(-1);
        changing = false;
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The stream page is replaced with a blank one before destroy. The timer is cancelled and
        // the handler queue is cleared so that no tick or queued message reaches views after
        // destruction.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView=null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Errors while closing are only logged. The finally block always nulls client, which also
     * makes a still-pending connect thread close its socket.
     */
    private void disconnectAllSocket(){

        try {
            if(client != null){
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            //用完将其设置为null
            client=null;
        }
    }


    @Override
    public void onBackPressed() {
        // Mode-exit is sent only over an open socket. onPause, which follows finish, then closes
        // the socket.
        if(client != null && client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }


    // 处理接收数据
    private void handleRecvMsg(String message) {
        Log.d("tellavan4", message);
        try{
            // Only set_model replies matter here, and contains also matches
            // /ar_app/set_model_color. A reply lacking service, values or success throws and is
            // only logged. On success, MSG_PLAYTYPE_SUCCESS is posted. On failure, changing is
            // cleared on the main thread through post so the user can tap again.
            JSONObject recvobj = new JSONObject(message);
            if(recvobj.getString("service").contains("/ar_app/set_model")){
                JSONObject val = recvobj.getJSONObject("values");
                Boolean ret = val.getBoolean("success");
                if(ret){
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                }else{
                    mHandler.post(() -> changing = false);
                }

            }



        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends {"op":"call_service","service":"/ar_app/set_model","args":{"data":name}}. Index -1
     * sends an empty name, which onClick uses to stop. An index outside 0..5 throws inside the try
     * and nothing is sent. If the socket is not open, the command is dropped silently.
     */
    private void sendModelCmd(int mode_index){
        try{
            JSONObject cmd = new JSONObject();
            cmd.put("op","call_service");
            cmd.put("service","/ar_app/set_model");
            JSONObject value = new JSONObject();
            if (mode_index == -1){
                value.put("data", "");
            }else{
                value.put("data", models[mode_index]);
            }

            cmd.put("args",value);
            System.out.println(cmd.toString());
            if(client != null && client.isOpen()){
                client.send(cmd.toString());
            }

        }
        catch (Exception e){

        }
    }

    /**
     * Splits a packed 0xRRGGBB int into channels, so 0xFF8000 gives r 255, g 128, b 0, and any
     * higher bits are masked off. Alpha is always 0. The colour object sits under args.data.
     */
    private void sendColorCmd(int color){
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0x00ff00) >> 8;
        int blue = (color & 0x0000ff);
        try{
            JSONObject cmd = new JSONObject();
            cmd.put("op","call_service");
            cmd.put("service","/ar_app/set_model_color");
            JSONObject args = new JSONObject();
            JSONObject value = new JSONObject();
            value.put("r", red);
            value.put("g", green);
            value.put("b", blue);
            value.put("a", 0);
            args.put("data", value);
            cmd.put("args", args);
            System.out.println(cmd.toString());
            if(client != null && client.isOpen()){
                client.send(cmd.toString());
            }

        }catch (Exception e){

        }
    }


    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:

                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if(Heartbeat >= 4){
                        if(client != null && client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // The toast appears only for a pending start or switch. A stop reply arrives
                    // with changing false and shows nothing.
                    if(changing){
                        changing = false;
                        Toast.makeText(getBaseContext(),
                                R.string.change_ar_success , Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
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
                if(client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.action0:
            case R.id.action1:
            case R.id.action2:
            case R.id.action3:
            case R.id.action4:
            case R.id.action5:
                // While a start or switch waits for its set_model reply, further taps are
                // ignored. Stopping does not set changing, so it never blocks the buttons.
                if(!changing){
                    // Each action button's tag is its index as a string, for example "3" for cow.
                    // A missing or non-numeric tag throws, is logged, and leaves tag at 0 for the
                    // log line.
                    int tag = 0;
                    try {
                        tag =  Integer.parseInt((String) v.getTag());
                        // With nothing running, the tap starts the tapped model. Tapping the
                        // running model stops it, and tapping another one switches to it. changing
                        // is set only if the socket is open, because a dropped command would never
                        // get a reply to release the lock.
                        if(!starting){
                            sendModelCmd(tag);
                            startIndex = tag;
                            starting = true;
                            changing = client != null && client.isOpen();
                            setActionBtnBackground(tag);
                        }else{
                            if (startIndex == tag){
                                sendModelCmd(-1);
                                starting = false;
                                startIndex = -1;
                                Toast.makeText(getBaseContext(),
                                        R.string.stop_ar , Toast.LENGTH_SHORT).show();
                                setActionBtnBackground(-1);
                            }else{
                                changing = client != null && client.isOpen();
                                sendModelCmd(tag);
                                startIndex = tag;
                                setActionBtnBackground(tag);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Log.e("tellavan2",  "button tag:" + tag);

                }
                break;

        }

    }

    /**
     * Gives all six buttons the unpressed drawable, then presses the one at special, which must be
     * -1 or 0..5. The -1 case also clears starting, and both the stop path and onPause rely on
     * that.
     */
    private void setActionBtnBackground(int special){
        for (int i = 0; i < actionBtns.length; i++) {
            actionBtns[i].setBackground(getDrawable(R.drawable.normal_button_unpress));
        }
        if(special != -1){
            actionBtns[special].setBackground(getDrawable(R.drawable.normal_button_press));
        }else{
            starting = false;
        }
    }
}
