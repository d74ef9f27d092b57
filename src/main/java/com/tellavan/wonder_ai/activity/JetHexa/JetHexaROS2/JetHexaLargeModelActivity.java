/*
 * Drives the large-model control mode: it shows the camera stream from port 8080 of the device in
 * a WebView and keeps a websocket on port 9090 for the "llm_control" service. On resume it
 * connects on a background thread, enters the mode and asks for the API-key and network status,
 * which handleRecvMsg stores in this class and in Parameters. The switch starts or stops the
 * service only after that status reports network and a non-empty llm key; otherwise a handler
 * message turns the switch back off. A 50 ms timer hides the title overlay after a stretch without
 * touches and posts periodic messages to the main-thread handler. onPause exits the mode and
 * closes the socket, and onStop finishes the activity.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import android.app.Activity;
import android.content.Intent;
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

import androidx.annotation.NonNull;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalInstructionDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.utils.Parameters;
import com.tellavan.wonder_ai.weight.ApiKeySetDialogROS;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaLargeModelActivity extends Activity {

    public static final int MSG_HIDE_VIDEO_TITLE = 1;

    private WebView mVideoView;

    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_CHECK = 6;

    private boolean m_TaskFlag;
    private Handler mHandler;

    private String _deviceIp = "";
    private String _deviceId = "";
    private int timerCnt = 0;
    private int timerURL = 0;
    /**
     * Ticks since the title overlay was shown or touched. The timer thread and the touch listeners
     * both write it, so access locks on the activity.
     */
    private int cntTitle = 0;

    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task does nothing while paused. Cleared again in onResume.
     */
    private boolean stopFlag = false;

    private int Heartbeat = 0;
    private String httpUrl;
    private LinearLayout videoLayout;
    private TextView titleTv;
    private int titleName;
    private int loadfuncCode;
    private String service;
    private int titlesSwitch;
    private int tip_string;

    private RelativeLayout titleLayout;

    JWebSocketClient client;
    /**
     * Set in onResume just before the switch is reset, so that one programmatic "off" event sends
     * no stop command. The listener consumes it once.
     */
    private boolean resumeSetCheck = false;
    /**
     * The service name of a reply is matched against these two values with contains().
     */
    private String kCheck_Api_Key = "lm_app/check_api_key";
    private String kGet_Api_Key = "lm_app/set_api_key";
    private String url;
    private SwitchButton switchButton;
    /**
     * Network state from the last check_api_key reply. It stays false until a reply arrives.
     */
    private boolean netConnectFlag = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethexa_large_model);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);
        titleLayout.setVisibility(View.GONE);

        videoLayout = findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    // Sends the start command only when the network and the key check pass and the
                    // socket is open.
                    if (netAndKeyCheck()){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunning(service,isChecked));
                        }
                        resumeSetCheck = false;
                    }else {
                        // The switch is turned back off through the handler, not from inside its
                        // own listener.
                        Message msg = new Message();
                        msg.what = MSG_CHECK;
                        mHandler.sendMessage(msg);
                    }

                }else{
                    // Swallows the unchecked event caused by the reset in onResume.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return ;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,isChecked));
                    }
                }
            }
        });

        // setData must come first: setVideoShow reads _deviceId, and onResume reads httpUrl and
        // service.
        setData();
        setVideoShow();
        setVideoViewTouch();
        SetTimerTaskShowHide();

    }
    private void setVideoShow(){
        // Frame height is 400 if the device id contains "400" and 480 otherwise.
        int imgH = 480;
        if(_deviceId !=null && _deviceId.contains("400")) imgH = 400;
        else if(_deviceId !=null && _deviceId.contains("480")) imgH = 480;
        else  imgH = 480;

        mVideoView = (WebView) findViewById(R.id.video);
        // Initial zoom in percent is the smaller of the height fit and a width fit that uses 3/4.2
        // of the screen. For a 2340x1080 screen with 480 px frames: min(225, 261.2) gives 225.
        double scaleMinHV = Math.min(MainActivity.screenHigh*100.0/imgH, MainActivity.screenWidth*100.0/640.0*3.0/4.2);
        mVideoView.setInitialScale((int)scaleMinHV);
    }

    private void setData() {
        Intent intent = getIntent();
        // Fixed at 0, so the llm_control branch below always runs.
        loadfuncCode = 0;
        this._deviceIp = intent.getStringExtra("deviceip");
        this._deviceId = intent.getStringExtra("deviceid");
        if(this.loadfuncCode == 0){
            this.service = "llm_control";
            this.httpUrl = "llm_control/result_image";
        }
    }

    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=";
        url += httpUrl;

        mVideoView.loadUrl(url);
        stopFlag = false;
        super.onResume();

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // The flag must be set before setChecked(false) so the listener ignores that reset.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                handleRecvMsg(message);
            }
        };

        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // Same stale-client guard as above: only the current, open client enters the
                    // mode and requests the key check.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        String modeString = JSONutils.modeEnter(service);
                        wsClient.send(modeString);
                        String checkApi = JSONutils.sendString(kCheck_Api_Key);
                        wsClient.send(checkApi);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        sendThread.start();

    }
    /**
     * Runs on the websocket thread. A reply missing service, result or values throws, and the
     * exception is caught, so the message is ignored.
     */
    private void handleRecvMsg(String message){
        Log.d("tellavan123", "message received, length " + message.length());
        try {
            JSONObject jsonMsg = new JSONObject(message);
            String service = jsonMsg.getString("service");
            final Boolean success = jsonMsg.getBoolean("result");
            JSONObject values = jsonMsg.getJSONObject("values");
            // A successful check reply updates the network flag and the shared keys and language
            // that netAndKeyCheck and sendTwoKeyCmd read.
            if (service.contains(kCheck_Api_Key) && success) {
                netConnectFlag = values.getBoolean("network");
                Parameters.llmKey = values.getString("llm_key");
                Parameters.vllmKey = values.getString("vllm_key");
                Parameters.language = values.getString("language");
            } else if (service.contains(kGet_Api_Key) && success) {
                final Boolean tip= values.getBoolean("success");
                final String message2 = values.getString("message");
                // Toasts must be shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tip){
                            Toast.makeText(JetHexaLargeModelActivity.this.getBaseContext(),R.string.set_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(JetHexaLargeModelActivity.this.getBaseContext(), message2, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void onPause() {
        // The exit command is sent before the socket is closed, because after disconnectAllSocket
        // the client is null.
        if (client != null && client.isOpen()) {
            String modeString = JSONutils.modeExit(service);
            client.send(modeString);
        }
        disconnectAllSocket();
        stopFlag = true;

        super.onPause();
    }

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
    protected void onStop() {
        // Leaving the screen ends it, so returning goes through onCreate again.
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loads a blank page before destroying the WebView so the stream stops loading.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaLargeModelActivity.this) { cntTitle = 0; }
                // Returning true consumes the touch, so the WebView does not handle it.
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaLargeModelActivity.this) { cntTitle = 0; }
                return true;
            }
        });

    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.left_button: {
                if (client != null && client.isOpen()) {
                    String modeString = JSONutils.modeExit(service);
                    client.send(modeString);
                }
                finish();
            }
            break;
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;

            case R.id.video_take_photo:
                // getBitmap reports success, and the saved location shown comes from
                // SearchDeviceActivity.photofile_path.
                boolean isSuccess = DisplayUtils.getBitmap(mVideoView);
                if (isSuccess) {
                    Toast.makeText(this.getBaseContext(), this.getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.larger_model_key:
                ApiKeySetDialogROS.createDialog(JetHexaLargeModelActivity.this,MainActivity.screenWidth*2/3, 700, new ApiKeySetDialogROS.OnApiKeySetDialogClickListener() {
                    @Override
                    public void onApiKeySetDialogClick(boolean ok) {
                        if(ok){
                            sendTwoKeyCmd();
                        }

                    }
                }).showDialog();
                break;

            case R.id.tip_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.jethexa_large_model_tip));
                break;
        }
    }
    /**
     * Returns true only with network reported and a non-empty llm key. Otherwise it shows a toast
     * or the key dialog and returns false. The vllm key is not checked.
     */
    private boolean netAndKeyCheck(){
        if(!netConnectFlag) {
            Toast.makeText(JetHexaLargeModelActivity.this.getBaseContext(),R.string.network_disconect_tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (Parameters.llmKey.length()==0){
            ApiKeySetDialogROS.createDialog(JetHexaLargeModelActivity.this,MainActivity.screenWidth*3/4, MainActivity.screenHigh*1/2, new ApiKeySetDialogROS.OnApiKeySetDialogClickListener() {
                @Override
                public void onApiKeySetDialogClick(boolean ok) {
                    if(ok){
                        sendTwoKeyCmd();
                    }
                }
            }).showDialog();
            return false;
        }
        return true;
    }
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused the task returns early, so every counter and message stops.
                if (stopFlag) {
                    return;
                }
                ;
                synchronized (JetHexaLargeModelActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;

                    // The overlay hides once the counter passes 500 ticks, about 25 s without a
                    // touch.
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

                // Posted on every tick.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Posted every sixth tick, i.e. every 300 ms.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                // Posted every 101 ticks, about 5.05 s.
                if (timerURL > 100) {
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }
        }, 0, 50);//0ms后第一次执行,之后每隔50ms执行
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Only these three message kinds change anything. Other kinds are still marked
            // handled.
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_SEND_TASK: {
                    m_TaskFlag = !m_TaskFlag;
                    break;
                }
                case MSG_CHECK:
                    switchButton.setChecked(false);
                    break;
            }
            return true;
        }
    }

    private void sendTwoKeyCmd() {
        if (client != null && client.isOpen()) {
            String setKey = "";
            // If the device language is "english" (any case), both keys are sent; otherwise only
            // the llm key is. The language comes from the last check reply.
            if(Parameters.language.toLowerCase().equals("english")){
                setKey = JSONutils.sendStringKey2(kGet_Api_Key, "llm_key", Parameters.input_llmKey, "vllm_key", Parameters.input_vllmKey);
            }else {
                setKey = JSONutils.sendStringKey(kGet_Api_Key, "llm_key", Parameters.input_llmKey);
            }
            client.send(setKey);
        }
    }

}
