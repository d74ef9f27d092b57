/*
 * Shows four preset action buttons and a self-balancing switch for the robot at the device IP
 * passed in the intent, talking JSON over a WebSocket on port 9090. onCreate wires the views,
 * starts a 50 ms timer and labels the buttons from the command database. Each onResume opens a new
 * client on a background thread and sends a mode-enter message, and onPause closes it and sets it
 * to null. Button clicks and the switch build publish and call_service messages that are sent only
 * while the socket is open. The timer's ticks reach a main-thread handler that sends a periodic
 * heartbeat.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonder_ai.db.CommandModel;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaROS2ShowModeActivity extends AppCompatActivity implements View.OnClickListener {

    // 定义定时消息事件
    public static final int MSG_50ms_MSG = 0x01;
    public static final int MSG_LOAD_FAIL = 0x02;

    /**
     * Static, so it outlives this instance; button i is labelled with the title of row i of
     * buttonList, and onDestroy clears the array only while it still holds this activity's
     * buttons.
     */
    public static Button [] customButton;
    private String _deviceIp = "";

    private Handler mHandler;

    private SwitchButton balanceSwitch;

    public int timerCnt = 0;
    /**
     * Counts 50 ms timer ticks on the UI thread toward the next heartbeat.
     */
    public int heartbeatCnt = 0;
    /**
     * One Timer per activity; its thread posts a tick every 50 ms until onDestroy cancels it.
     */
    Timer timer = new Timer();
    /**
     * Replaced on every onResume and set to null on onPause; each sender checks it for null and
     * isOpen, so messages made while disconnected are dropped.
     */
    JWebSocketClient client;
    private String url;
    /**
     * Mirrors the balance switch; while it is true, the action buttons only show a tip.
     */
    private boolean openBalance;

    /**
     * Static rows from the JetHexaMode table; a clicked button's tag string is used as an index
     * into this list.
     */
    public static List<CommandModel> buttonList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jethexaros2_show_mode_layout);
        // The Handler is created on the UI thread, so the timer's messages are handled there, not
        // on the Timer thread.
        mHandler = new Handler(new MsgCallBack());

        customButton = new Button[4];
        customButton[0] = findViewById(R.id.action_1);
        customButton[1] = findViewById(R.id.action_2);
        customButton[2] = findViewById(R.id.action_3);
        // The fourth button's id comes from the library's R class, and onClick matches that same
        // id.
        customButton[3] = findViewById(com.melvira.netlibrary.R.id.custom);

        for (int i = 0; i < customButton.length; i++) {
            customButton[i].setOnClickListener(this);
        }

        balanceSwitch =  findViewById(R.id.switch_button);
        balanceSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                sendLoadBalance(isChecked);
            }
        });

        Intent it = getIntent();
        // Holds null if the intent lacks the extra; the socket URI is built from this value.
        _deviceIp = it.getStringExtra("deviceip");

        // The timer starts before any socket exists, so early ticks find client null and send
        // nothing.
        SetTimerTask50ms();

        updateButtonText();
    }
    /**
     * Queries the JetHexaMode rows with query(0) and picks each title by
     * MainActivity.languageType: 0 uses getTitle, 1 getTitleTw, 2 getTitleEn. The list needs at
     * least four rows, because buttonText is sized by the list but filled for every button. Any
     * other language value leaves the labels null.
     */
    public  void  updateButtonText(){

        CommandDAO commandDAO = new CommandDAO(getBaseContext(), "JetHexaMode");

        buttonList = commandDAO.query(0);//查询出的默认数据

        String []  buttonText = new String[buttonList.size()];
        //遍历button展示文本
        for (int i = 0; i < customButton.length  ; i++){
            if(MainActivity.languageType == 0){
                buttonText[i] = buttonList.get(i).getTitle();
            }else if(MainActivity.languageType == 1){
                buttonText[i] = buttonList.get(i).getTitleTw();
            }else if (MainActivity.languageType == 2){
                buttonText[i] = buttonList.get(i).getTitleEn();
            }
        }

        //遍历button展示文本
        for (int i = 0; i < customButton.length  ; i++) {
            customButton[i].setText(buttonText[i]);
        }

    }



    @Override
    protected void onResume() {
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/usb_cam/image_raw";
        // A new client is built on each resume; the anonymous subclass only logs incoming
        // messages.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {

                Log.e("JWebSClientService", message);
            }
        };
        // The captured copy lets the thread tell, after the blocking connect, whether this client
        // is still the current one.
        final JWebSocketClient wsClient = client;
        Thread thread = new Thread("sendThread") {

            @Override
            public void run() {
                try {
                    // The connect waits for the handshake, which is why it runs on its own thread
                    // rather than the UI thread.
                    wsClient.connectBlocking();
                    // If onPause set client to null, or a later onResume replaced it, while this
                    // connect was waiting, the socket is stale and is closed instead of entering
                    // the mode.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if(wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter("self_balancing"));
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
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        // Another instance may have replaced the static array, so it is cleared only when its
        // first entry is this activity's own view.
        if (customButton != null && customButton[0] == findViewById(R.id.action_1)) {
            customButton = null;
        }
        super.onDestroy();
    }
    private void disconnectAllSocket(){
        try {
            if(client != null){
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The finally block sets client to null even when close throws, so a pending connect
            // thread sees the mismatch and closes its socket.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Asks the robot to leave self_balancing mode before finishing; if the socket is closed,
        // the exit message is skipped but the activity still finishes.
        if(null != client && client.isOpen()) {
            client.send(JSONutils.modeExit("self_balancing"));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_1:
            case R.id.action_2:
            case R.id.action_3:
            case R.id.action_4:
            case R.id.action_5:
            case R.id.action_6:
            case R.id.action_7:
            case R.id.action_8:
            case com.melvira.netlibrary.R.id.custom:
                // The switch state is checked first, so no action is sent while self-balancing is
                // on.
                boolean openFlag = openBalance;
                if(openFlag){
                    Toast.makeText(getBaseContext(), R.string.close_self_balance_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                int buttonTag = 0 ;
                try {
                    // A missing or non-numeric tag leaves buttonTag at 0, so row 0's action is
                    // sent.
                    buttonTag = Integer.parseInt((String) view.getTag());
                }catch (Exception e){
                    e.printStackTrace();
                }
                String action = buttonList.get(buttonTag).getAction();

                Log.e("tellavan2","button tag:"+buttonTag);
                Log.e("tellavan2","action:"+action);
                sendActionCmd(action);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                // Publishes stop before the mode exit, so no action set keeps running; the
                // activity finishes even when offline.
                if(null != client && client.isOpen()) {
                    sendActionCmd("stop");
                    client.send(JSONutils.modeExit("self_balancing"));
                }
                finish();
                break;
        }
    }

    /**
     * Calls the loading_state service with empty args; onMessage only logs, so any reply is
     * printed and not used.
     */
    public void loadingStateCheck(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/robot_manager/loading_state");
            JSONObject argsObject = new JSONObject();
            jsonObject.put("args",argsObject);
            System.out.println(jsonObject.toString());
            if(client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e){

        }
    }

    /**
     * Publishes the action path to /controller/run_actionset with interrupt true. JSON errors are
     * swallowed, and nothing is sent if the socket is closed.
     */
    public void sendActionCmd(String action){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","publish");
            jsonObject.put("topic","/controller/run_actionset");
            JSONObject msgObject = new JSONObject();
            msgObject.put("action_path",action);
            msgObject.put("interrupt",true);
            jsonObject.put("msg",msgObject);

            Log.i("tellavan2",jsonObject.toString());
            if(client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e){

        }
    }

    /**
     * Stores the flag first, so onClick blocks actions at once. It then publishes stop so no
     * action set is still running, and calls set_running with the same flag.
     */
    public void sendLoadBalance(boolean data){
        openBalance = data;
        sendActionCmd("stop");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/self_balancing/set_running");
            JSONObject argsObject = new JSONObject();
            argsObject.put("data",data);
            jsonObject.put("args",argsObject);
            System.out.println(jsonObject.toString());
            if(client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e){

        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_50ms_MSG:
                    // The count reaches 61 after 61 ticks of 50 ms, about 3.05 s; a heartbeat is
                    // then sent if the socket is open, and the count restarts at 0.
                    heartbeatCnt++;
                    if (heartbeatCnt > 60)
                    {
                        if(client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat("self_balancing"));
                        }
                        heartbeatCnt = 0;
                    }
                    break;

            }
            return true;
        }
    }

    /**
     * Starts with no delay and a 50 ms period; the task only posts a message, so all work happens
     * on the UI thread that owns mHandler.
     */
    private void SetTimerTask50ms() {
        //重复执行的计时器任务

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_50ms_MSG;
                mHandler.sendMessage(msg);

            }
        }, 0, 50);
    }
}
