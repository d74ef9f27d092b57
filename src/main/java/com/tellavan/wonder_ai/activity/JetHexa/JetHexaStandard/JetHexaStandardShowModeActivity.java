/*
 * Drives a JetHexa robot's self-balancing show mode over a WebSocket JSON link to port 9090 of the
 * device whose address arrives in the "deviceip" extra. Each resume opens a fresh client on a
 * background thread and announces entry to self_balancing mode; pause closes it, and back
 * navigation sends the exit message first. Nine buttons take their captions from the stored
 * JetHexa command list: eight send a stored action set and the last opens a picker dialog, while
 * the switch toggles balancing. A 50 ms timer posts ticks to a main-thread handler, which sends a
 * heartbeat about every three seconds.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaStandard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

public class JetHexaStandardShowModeActivity extends AppCompatActivity implements View.OnClickListener {
    private String _deviceIp="";
    private SwitchButton balanceSwitch;

    /**
     * Static, so it is shared by every instance; onClick indexes it by the parsed button tag, so
     * row order must match the tags.
     */
    public static List<CommandModel> buttonList;
    /**
     * Static as well; onDestroy clears it only when it still holds this instance's views.
     */
    public static Button[] customButton;
    /**
     * The what value of the timer tick, and the only code MsgCallBack acts on.
     */
    public final static int MSG_50ms_MSG = 1;
    public final static int MSG_LOAD_FAIL = 2;

    private Handler mHandler;
    public int timerCnt = 0;
    public int heartbeatCnt = 0;
    Timer timer = new Timer();
    /**
     * Volatile because the connect thread started in onResume compares its captured client with
     * this field, to learn whether a pause or a newer resume replaced it during the blocking
     * connect.
     */
    volatile JWebSocketClient client;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(getWindow().FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jethexa_show_mode_layout);
        // Built on the UI thread, so the callback runs there even though the timer posts from its
        // own thread. It must exist before the timer starts, because the first tick fires with no
        // delay.
        mHandler = new Handler(new MsgCallBack());

        customButton = new Button[9];
        customButton[0] = findViewById(R.id.action_1);
        customButton[1] = findViewById(R.id.action_2);
        customButton[2] = findViewById(R.id.action_3);
        customButton[3] = findViewById(R.id.action_4);
        customButton[4] = findViewById(R.id.action_5);
        customButton[5] = findViewById(R.id.action_6);
        customButton[6] = findViewById(R.id.action_7);
        customButton[7] = findViewById(R.id.action_8);
        customButton[8] = findViewById(R.id.custom);
        // Every entry, including the custom button at index 8, shares this activity's onClick.
        for (int i = 0; i < customButton.length; i++) {
            customButton[i].setOnClickListener(this);
        }
        balanceSwitch = findViewById(R.id.switch_button);
        balanceSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                sendLoadBalance(isChecked);
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");
        SetTimerTask50ms();
        updateButtonText();
    }
    /*加载更新页面按钮的内容*/
    public void updateButtonText(){
        // Reads the rows stored under "JetHexa" with argument 0. The caption column is picked by
        // MainActivity.languageType: 0 uses getTitle, 1 getTitleTw and 2 getTitleEn; any other
        // value leaves the caption null.
        CommandDAO dao = new CommandDAO(getBaseContext(),"JetHexa");
        buttonList = dao.query(0);

        String[] buttonText = new String[buttonList.size()];
        for(int i = 0;i < buttonList.size();i++) {
            if(MainActivity.languageType==0) {
                buttonText[i] = buttonList.get(i).getTitle();
            }else if(MainActivity.languageType==1) {
                buttonText[i] = buttonList.get(i).getTitleTw();
            }else if(MainActivity.languageType==2) {
                buttonText[i] = buttonList.get(i).getTitleEn();
            }
        }
        // Button i takes row i, so the custom button at index 8 shows the ninth row's caption; the
        // query has to return at least nine rows for this loop to complete.
        for(int i = 0;i < customButton.length;i++){
            customButton[i].setText(buttonText[i]);
        }
    }
    @Override
    protected void onResume() {
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/usb_cam/image_raw";

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // This copy is checked after the blocking connect. If onPause nulled client, or a later
        // resume replaced it, this stale connection is closed instead of announcing the mode.
        final JWebSocketClient c = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    c.connectBlocking();
                    if (client != c) {
                        c.close();
                    } else if (c.isOpen()) {
                        String ss = JSONutils.modeEnter("self_balancing");
                        c.send(ss);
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
        // Another instance can have replaced the static array meanwhile; comparing the first entry
        // with this activity's own view keeps it from wiping buttons that instance still uses.
        if (customButton != null && customButton[0] == findViewById(R.id.action_1)) {
            customButton = null;
        }
        super.onDestroy();
    }

    /**
     * Close failures are only printed. The finally block always nulls client, so later sends see
     * no connection and the connect thread treats its socket as stale.
     */
    private void disconnectAllSocket() {
        try {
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
        // Tells the robot to leave self_balancing mode before finishing; if the socket is not
        // open, nothing is sent and the activity still finishes.
        if (client != null && client.isOpen()) {
            String ss = JSONutils.modeExit("self_balancing");
            client.send(ss);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    String ss = JSONutils.modeExit("self_balancing");
                    client.send(ss);
                }
                finish();
                break;
            case R.id.action_1:
            case R.id.action_2:
            case R.id.action_3:
            case R.id.action_4:
            case R.id.action_5:
            case R.id.action_6:
            case R.id.action_7:
            case R.id.action_8:
                int position = 0;
                try {
                    // The tag should be a decimal row index; if it is missing or not a number, the
                    // error is printed and row 0 is used. Example: tag "3" runs row 3's action
                    // with ".d6a" appended.
                    position = Integer.parseInt((String)view.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String act_path = buttonList.get(position).getAction();
                Log.e("tellavan2", "button tag:"+position);
                Log.e("tellavan2", "action:"+act_path);
                sendActionCmd(act_path+".d6a");
                break;
            case R.id.custom:
                // The dialog is two fifths of the screen width and five sevenths of its height;
                // the chosen name gets the same ".d6a" suffix.
                CustomActionDialog.createDialog(JetHexaStandardShowModeActivity.this, "JetHexa", 1, MainActivity.screenWidth * 2 / 5, MainActivity.screenHigh * 5 / 7, new CustomActionDialog.OnCustomDialogtClickListener() {
                    @Override
                    public void onCustomDialogClick(String str) {
                        sendActionCmd(str+".d6a");
                    }
                }).showDialog();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:  break;
        }
    }

    /**
     * Calls /robot_manager/loading_state with empty args, only on an open socket; any JSON error
     * is ignored.
     */
    public void loadingStateCheck() {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("op", "call_service");
            jsonobject.put("service", "/robot_manager/loading_state");
            JSONObject args = new JSONObject();
            jsonobject.put("args", args);
            System.out.println(jsonobject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonobject.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Publishes one run (repeat 1) of the given path to /jethexa_controller/run_actionset, with
     * interrupt and default_path set true; with no open socket the command is dropped without
     * notice.
     */
    public void sendActionCmd(String actnStr) {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("op", "publish");
            jsonobject.put("topic", "/jethexa_controller/run_actionset");
            JSONObject msg = new JSONObject();

            msg.put("action_path", actnStr);
            msg.put("repeat", 1);
            msg.put("interrupt", true);
            msg.put("default_path", true);
            jsonobject.put("msg", msg);
            Log.i("tellavan3", jsonobject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonobject.toString());
            }
        } catch (Exception e) {
        }
    }

    /*开关平衡功能*/
    public void sendLoadBalance(boolean state) {
        // Called on every switch change: the checked state goes as args.data to
        // /self_balancing/set_running, and the call is dropped when the socket is closed.
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("op", "call_service");
            jsonobject.put("service", "/self_balancing/set_running");
            JSONObject args = new JSONObject();
            args.put("data",state);
            jsonobject.put("args", args);
            System.out.println(jsonobject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonobject.toString());
            }
        } catch (Exception e) {
        }
    }


    //50ms定时器定时发送命令
    private void SetTimerTask50ms() {
        // Runs on the Timer's own thread, so it only posts a message, starting at once and
        // repeating every 50 ms. The timer is cancelled in onDestroy, not on pause, so ticks keep
        // arriving while the activity is in the background.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_50ms_MSG;
                mHandler.sendMessage(message);
            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_50ms_MSG:
                    heartbeatCnt++;
                    // The check passes on the 61st tick, so heartbeats go out about every 3.05 s,
                    // and only while a client is open.
                    if (heartbeatCnt > 60) {  //3s
                        heartbeatCnt = 0;
                        if (client != null && client.isOpen()) {
                            String ss = JSONutils.sendHeartBeat("self_balancing");
                            client.send(ss);
                        }
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    }
}
