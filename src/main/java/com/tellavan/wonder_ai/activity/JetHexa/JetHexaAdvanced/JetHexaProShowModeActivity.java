/*
 * Runs a self-balancing show mode on the robot over a websocket to the device IP on port 9090,
 * sending JSON commands built here or by JSONutils. onResume opens a fresh connection on a
 * background thread and enters the "self_balancing" mode. Button taps publish action-set names,
 * the switch calls a service to start or stop balancing, and the back key or left button sends the
 * exit command before finishing. A 50 ms timer posts ticks to a main-thread handler, which sends a
 * heartbeat every 61 ticks. The client field is shared by the UI and connect threads, and onPause
 * closes and clears it.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonder_ai.db.CommandModel;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.CustomActionDialog;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaProShowModeActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Created in onCreate on the main thread, so MsgCallBack runs there even though the timer
     * fires on its own thread.
     */
    private Handler mHandler;

    private String _deviceIp = "";
    JWebSocketClient client;
    public int timerCnt = 0;
    /**
     * Counts 50 ms ticks since the last heartbeat. It is reset once it passes 60, so a heartbeat
     * goes out about every 3.05 s.
     */
    public int heartbeatCnt = 0;

    public static final int MSG_50ms_MSG = 1;
    public static final int MSG_LOAD_FAIL = 2;
    /**
     * Static, so it outlives this instance. Indexes 0-7 are the action buttons and index 8 opens
     * the custom-action dialog.
     */
    public static Button[] customButton;
    /**
     * Stored commands in display order. The numeric tag of an action button picks its entry.
     */
    public static List<CommandModel> buttonList;

    /**
     * Started in onCreate and cancelled in onDestroy. It keeps ticking while the activity is
     * paused.
     */
    Timer timer = new Timer();

    private String url;
    private SwitchButton balanceSwitch;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jethexa_pro_show_mode_layout);

        mHandler = new Handler(new MsgCallBack());

        customButton = new Button[9];
        customButton[0] = (Button) findViewById(R.id.action_1);
        customButton[1] = (Button) findViewById(R.id.action_2);
        customButton[2] = (Button) findViewById(R.id.action_3);
        customButton[3] = (Button) findViewById(R.id.action_4);
        customButton[4] = (Button) findViewById(R.id.action_5);
        customButton[5] = (Button) findViewById(R.id.action_6);
        customButton[6] = (Button) findViewById(R.id.action_7);
        customButton[7] = (Button) findViewById(R.id.action_8);
        customButton[8] = (Button) findViewById(R.id.custom);

        // All nine buttons share onClick, which routes them by view id.
        for (int i = 0; i < customButton.length; i++) {
            customButton[i].setOnClickListener(this);
        }
        balanceSwitch = (SwitchButton) findViewById(R.id.switch_button);
        balanceSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The switch event is always forwarded, but sendLoadBalance drops it unless the
                // client is open.
                sendLoadBalance(isChecked);
            }
        });
        Intent intent = getIntent();

        _deviceIp = intent.getStringExtra("deviceip");

        // The timer starts before any client exists; the heartbeat path checks for null.
        SetTimerTask50ms();

        updateButtonText();
    }

    public void updateButtonText(){
        // Loads the commands stored under "JetHexa" and labels the buttons from them.
        CommandDAO commandDAO = new CommandDAO(this.getBaseContext(), "JetHexa");
        buttonList = commandDAO.query(0);

        String[] buttonName = new String[buttonList.size()];
        // languageType 0, 1 and 2 pick the three title fields. Any other value leaves the entry
        // null, so the button shows no text.
        for (int i = 0; i < buttonList.size(); i++) {
            if (MainActivity.languageType == 0){
                buttonName[i] = buttonList.get(i).getTitle();
            }else if (MainActivity.languageType == 1){
                buttonName[i] = buttonList.get(i).getTitleTw();
            }else if (MainActivity.languageType == 2){
                buttonName[i] = buttonList.get(i).getTitleEn();
            }
        }

        // Reads buttonName[0..8], so at least nine stored commands are expected, one for each
        // button including the custom one.
        for (int i = 0; i < customButton.length; i++) {
            customButton[i].setText(buttonName[i]);
        }
    }

    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/usb_cam/image_raw";

        // A new client is built on every resume because onPause closes the previous one and sets
        // it to null.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread keeps its own reference so it can tell whether onPause or a later resume has
        // replaced the field while the connection was still opening.
        final JWebSocketClient sendClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // Blocks until the handshake completes or fails, which is why this runs off
                    // the main thread.
                    sendClient.connectBlocking();
                    // A stale connection is closed instead of entering the mode. Only the current,
                    // open client sends modeEnter.
                    if (sendClient != client) {
                        sendClient.close();
                    } else if (sendClient.isOpen()) {
                        String modeString = JSONutils.modeEnter("self_balancing");
                        sendClient.send(modeString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        sendThread.start();
        super.onResume();
    }


    protected void onPause() {
        // Closes the socket without sending modeExit. Only the back key and the left button send
        // the exit command.
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        // Another instance may have replaced the static array. It is cleared only if it still
        // holds this activity's own action_1 view.
        if (customButton != null && customButton[0] == findViewById(R.id.action_1)) {
            customButton = null;
        }
        super.onDestroy();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set to null even if close throws. This also makes any pending connect thread treat
            // its client as stale.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            String modeString = JSONutils.modeExit("self_balancing");
            client.send(modeString);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    String modeString = JSONutils.modeExit("self_balancing");
                    client.send(modeString);
                }
                finish();
                break;
            case R.id.custom:
                // Dialog sized 2/5 of screen width by 5/7 of screen height. The chosen name gets
                // the ".d6a" suffix before it is published.
                CustomActionDialog.createDialog(JetHexaProShowModeActivity.this,"JetHexa",1, MainActivity.screenWidth*2/5, MainActivity.screenHigh*5/7, new CustomActionDialog.OnCustomDialogtClickListener() {
                    @Override
                    public void onCustomDialogClick(String text) {
                        sendActionCmd(text+".d6a");
                    }
                }).showDialog();
                break;
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            case R.id.action_1:
            case R.id.action_2:
            case R.id.action_3:
            case R.id.action_4:
            case R.id.action_5:
            case R.id.action_6:
            case R.id.action_7:
            case R.id.action_8:
                // A missing or non-numeric tag leaves tag at 0, so the first stored command runs.
                // For example, tag "3" runs buttonList.get(3).
                int tag = 0;
                try {
                    String tagstr = (String) v.getTag();
                    tag = Integer.parseInt(tagstr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String action = buttonList.get(tag).getAction();
                Log.e("tellavan2","button tag:"+tag);
                Log.e("tellavan2","action:"+action);
                // An action "wave" is published as "wave.d6a".
                sendActionCmd(action+".d6a");
                break;
        }
    }


    /**
     * Calls the loading_state service with empty args. The request is skipped when not connected,
     * and JSON errors are ignored.
     */
    public void loadingStateCheck() {

        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("op", "call_service");
            jsonCmd.put("service", "/robot_manager/loading_state");
            JSONObject args = new JSONObject();
            jsonCmd.put("args", args);
            System.out.println(jsonCmd.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonCmd.toString());
            }
        } catch (Exception e) {

        }
    }
    /**
     * Publishes one run of the named action set with interrupt true. Nothing is sent while
     * disconnected, and exceptions are swallowed.
     */
    public void sendActionCmd(String action_name) {
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("op", "publish");
            jsonCmd.put("topic", "/jethexa_controller/run_actionset");
            JSONObject msg = new JSONObject();
            msg.put("action_path", action_name);
            msg.put("repeat", 1);
            msg.put("interrupt", true);
            msg.put("default_path", true);
            jsonCmd.put("msg", msg);
            Log.i("tellavan3",jsonCmd.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonCmd.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Calls set_running with data true to start balancing and false to stop it.
     */
    public void sendLoadBalance(boolean start) {
        try {
            JSONObject jsonCmd = new JSONObject();
            jsonCmd.put("op", "call_service");
            jsonCmd.put("service", "/self_balancing/set_running");
            JSONObject args = new JSONObject();
            args.put("data", start);
            jsonCmd.put("args", args);
            System.out.println(jsonCmd.toString());
            if (client != null && client.isOpen()) {

                client.send(jsonCmd.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fixed-period schedule on the Timer's own thread: the first run is immediate, then one every
     * 50 ms. The handler moves each tick onto the main thread.
     */
    private void SetTimerTask50ms() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_50ms_MSG;
                mHandler.sendMessage(msg);//每隔50ms发送一个空消息给handler
            }
        }, 0, 50);//0ms后第一次执行,之后每隔50ms执行
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_50ms_MSG:
                    heartbeatCnt++;
                    // Fires on the 61st tick, because the counter must exceed 60, and then
                    // restarts from zero.
                    if (heartbeatCnt > 60) {
                        if (client != null && client.isOpen()) {
                            String heartbeat = JSONutils.sendHeartBeat("self_balancing");

                            client.send(heartbeat);

                        }
                        heartbeatCnt = 0;
                    }
                    break;
            }
            return true;
        }
    }

}
