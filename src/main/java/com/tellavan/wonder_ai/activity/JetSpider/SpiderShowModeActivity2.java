/*
 * Offers the same robot control screen as the switch-based variant, but a tap button toggles
 * self-balancing and its caption shows the next action. Each resume builds a new websocket client
 * to the "deviceip" host and connects it off the main thread, sending mode entry once open. Each
 * pause closes and clears the client, and every sender skips its message while no open client
 * exists. Preset buttons and the stop button look up their action by view tag in CommandDAO rows
 * for product. The custom dialog's choice is sent with ".d6a" appended, and a 50 ms Timer drives
 * the heartbeat.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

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

public class SpiderShowModeActivity2 extends AppCompatActivity implements View.OnClickListener {

    private String url;
    JWebSocketClient client;

    private String _deviceIp = "";
    public static final int MSG_50ms_MSG = 1;
    public static final int MSG_LOAD_FAIL = 2;

    /**
     * Static and shared across instances; onDestroy clears it only while it still holds this
     * instance's views.
     */
    public static Button[] customButton;
    /**
     * Filled by updateButtonText; row i gives the caption of customButton[i] and the action sent
     * when a button whose tag is i is clicked.
     */
    public static List<CommandModel> buttonList;
    public  int timerCnt = 0;
    public int heartbeatCnt=0;
    Timer timer = new Timer();

    private Handler mHandler;
    private SwitchButton balanceSwitch;
    /**
     * Selects the command table used by updateButtonText and by the custom dialog.
     */
    String product = "JetSpider";

    /**
     * The last self-balance state this screen asked for; it starts false, so the first tap asks to
     * turn balancing on.
     */
    boolean balanceFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jetspider_show_mode2);

        // Must be set before SetTimerTask50ms, whose zero-delay task posts to mHandler straight
        // away.
        mHandler = new Handler(new MsgCallBack());

        // Slots 0-5 are presets, 6 the custom dialog, 7 stop and 8 self-balance. updateButtonText
        // labels buttons by index, so rows beyond the sixth relabel the custom, stop or
        // self-balance buttons.
        customButton = new Button[9];
        customButton[0] = (Button)findViewById(R.id.action_1);
        customButton[1] = (Button)findViewById(R.id.action_2);
        customButton[2] = (Button)findViewById(R.id.action_3);
        customButton[3] = (Button)findViewById(R.id.action_4);
        customButton[4] = (Button)findViewById(R.id.action_5);
        customButton[5] = (Button)findViewById(R.id.action_6);
        customButton[6] = (Button)findViewById(R.id.custom);
        customButton[7] = (Button)findViewById(R.id.stop_btn);
        customButton[8] = (Button) findViewById(R.id.self_balance_btn);

        for (int i = 0; i < customButton.length; i++){
            customButton[i].setOnClickListener(this);
        }

        _deviceIp = this.getIntent().getStringExtra("deviceip");
        SetTimerTask50ms();

        updateButtonText();
    }

    /**
     * Loads rows with argument 0 and chooses each caption by MainActivity.languageType: 0 is
     * getTitle, 1 getTitleTw and 2 getTitleEn. Row k is written to customButton[k], so at most
     * nine rows fit.
     */
    public void updateButtonText(){
        CommandDAO sysCmdDAO = new CommandDAO(getBaseContext(), product);

        buttonList = sysCmdDAO.query(0);
        String[] title = new String[buttonList.size()];
        for (int j=0; j < buttonList.size(); j++){
            if (MainActivity.languageType == 0){
                title[j] = buttonList.get(j).getTitle();
            }else if (MainActivity.languageType == 1){
                title[j] = buttonList.get(j).getTitleTw();
            }else if (MainActivity.languageType == 2){
                title[j] = buttonList.get(j).getTitleEn();
            }
        }


        for (int k=0; k < buttonList.size(); k++){
            customButton[k].setText(title[k]);
        }
    }

    @Override
    protected void onResume() {

        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/usb_cam/image_raw";
        // A new client is made on each resume because onPause closes the previous one and sets the
        // field to null.
        URI uri = URI.create("ws://"+ _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Kept final so the thread can tell whether the field still points to this client after
        // the blocking connect returns.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    // Waits on this background thread, not the UI thread, until the handshake
                    // succeeds or fails.
                    wsClient.connectBlocking();
                    // A client that onPause has closed and nulled, or a later resume has replaced,
                    // is closed here once it has connected.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter("self_balancing"));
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
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        // Slot 0 is compared with this instance's view so that an array installed by a newer
        // instance is left alone.
        if (customButton != null && customButton[0] == findViewById(R.id.action_1)) {
            customButton = null;
        }
        super.onDestroy();
    }

    /**
     * The field is cleared in finally even if close throws, which makes the senders skip the old
     * client and the connect thread treat it as stale.
     */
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
    public void onBackPressed() {
        // Mode exit is sent only over an open socket; finish runs regardless.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit("self_balancing"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        String action = "";
        int btnTag = 0;
        switch (v.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit("self_balancing"));
                }
                finish();

                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.custom:
                CustomActionDialog.createDialog(SpiderShowModeActivity2.this, product, 1, (MainActivity.screenWidth * 2) / 5, (MainActivity.screenHigh * 5) / 7, new CustomActionDialog.OnCustomDialogtClickListener() {
                    @Override
                    public void onCustomDialogClick(String itemName) {
                        // The dialog returns a bare item name and ".d6a" is appended to form the
                        // action path, so "wave" is sent as "wave.d6a".
                        sendActionCmd(itemName + ".d6a");
                    }
                }).showDialog();
                break;

            case R.id.action_1:
            case R.id.action_2:
            case R.id.action_3:
            case R.id.action_4:
            case R.id.action_5:
            case R.id.action_6:
            case R.id.stop_btn:
                try {
                    // The stop button shares this path, so its tag must also be a row index. For
                    // example, tag "6" sends buttonList.get(6)'s action, and an unparsable tag
                    // leaves btnTag at 0, which selects the first row.
                    btnTag = Integer.parseInt((String) v.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                action = buttonList.get(btnTag).getAction();
                Log.e("showmode2", "button tag:"+btnTag);
                Log.e("showmode2", "action:"+action);
                sendActionCmd(action);
                break;

            case R.id.self_balance_btn:
                // The flag flips before sending and whether or not the call goes out, so the
                // caption follows taps rather than any confirmed state. The first tap sends data
                // true and shows close_self_balance.
                balanceFlag = !balanceFlag;
                sendLoadBalance(balanceFlag);
                if (balanceFlag){
                    customButton[8].setText(R.string.close_self_balance);
                }else {
                    customButton[8].setText(R.string.open_self_balance);
                }
                break;
        }
    }

    /**
     * Sends a loading_state service call with empty args and prints it to stdout; replies appear
     * only in onMessage's log.
     */
    public void loadingStateCheck(){
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "call_service");
            cmd.put("service", "/robot_manager/loading_state");
            JSONObject args = new JSONObject();
            cmd.put("args", args);
            System.out.println(cmd.toString());
            if (client != null && client.isOpen()) {
                client.send(cmd.toString());
            }
        } catch (Exception e) {

        }
    }


    /**
     * Publishes {"action_path": action, "interrupt": true} on /controller/run_actionset. The
     * command is discarded when the client is null or not open, and JSON errors are swallowed.
     */
    public void sendActionCmd(String action) {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "publish");
            cmd.put("topic", "/controller/run_actionset");
            JSONObject msg = new JSONObject();
            msg.put("action_path", action);
            msg.put("interrupt", true);
            cmd.put("msg", msg);
            Log.i("showmode3", cmd.toString());
            if (client != null && client.isOpen()) {
                client.send(cmd.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Calls /self_balancing/set_running with {"data": isChecked}, skipping the call when no open
     * client exists.
     */
    public void sendLoadBalance(boolean isChecked){
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "call_service");
            cmd.put("service", "/self_balancing/set_running");
            JSONObject args = new JSONObject();
            args.put("data", isChecked);
            cmd.put("args", args);
            Log.i("showmode3", cmd.toString());
            if (client != null && client.isOpen()) {
                client.send(cmd.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs at once and then every 50 ms on the Timer thread, only posting a message so that sends
     * happen on the main thread; onDestroy cancels it.
     */
    private void SetTimerTask50ms(){
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_50ms_MSG;
                mHandler.sendMessage(message);
            }
        },0, 50);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_50ms_MSG:
                    heartbeatCnt ++;
                    // Sends once the count exceeds 60, every 61 ticks, or about 3.05 s. The count
                    // resets even when the socket is closed, so missed heartbeats are never sent
                    // late.
                    if (heartbeatCnt > 60){
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat("self_balancing"));
                        }
                        heartbeatCnt = 0;
                    }
                    break;
                // Treated as a no-op.
                case MSG_LOAD_FAIL:
                    break;

            }
            return true;
        }

    }

}
