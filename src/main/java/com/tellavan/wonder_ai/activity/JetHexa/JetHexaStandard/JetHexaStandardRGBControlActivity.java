/*
 * Controls the RGB ring of the robot over a websocket on port 9090 of the device address, using
 * JSON publish messages on /rgb_ring topics. Four switches work as a radio group: checking one
 * shows a matching GIF and publishes a preset mode, and unchecking the last one hides the GIF and
 * publishes mode 0. Colour picker changes are throttled to one every 200 ms. Each accepted change
 * publishes the colour as an [r, g, b] array and, through the UI handler, makes switch 0 the
 * checked one. The socket is created in onResume and closed in onPause. A 50 ms timer routine
 * drives a heartbeat through the same handler and is gated by stopFlag.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaStandard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.weight.colorpicker.ColorObserver;
import com.tellavan.wonder_ai.weight.colorpicker.ColorPickerView;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaStandardRGBControlActivity extends Activity implements View.OnClickListener {

    JWebSocketClient client;
    private Handler mHandler;
    private String _deviceIp = "";

    private LinearLayout videoLayout;
    private ImageView gifView;
    private ImageView gifBack;
    /**
     * Inverted on every MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; at 7 it triggers a heartbeat and returns to 0.
     */
    private int Heartbeat = 0;
    private int cntTitle = 0;
    /**
     * Codes for mHandler messages; they must stay distinct because MsgCallBack switches on them.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_CHANGE_COLOR = 9;
    Timer timerShow = new Timer();//用于启动定时器
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns early, but the
     * Timer itself keeps running.
     */
    private boolean stopFlag = false;          //用于停止定时器
    private int timerURL = 0;
    /**
     * Index order must match each switch's tag, because the listener reads the position from the
     * tag.
     */
    private SwitchButton[] switchs = new SwitchButton[4];
    private ColorPickerView colorPickerView;
    private boolean firstLoad = true;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethexa_rgb_control);
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        gifView = (ImageView) findViewById(R.id.gif_iv);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        gifBack = (ImageView) findViewById(R.id.gif_back);

        switchs[0] = (SwitchButton) findViewById(R.id.color1_switch);
        switchs[1] = (SwitchButton) findViewById(R.id.color2_switch);
        switchs[2] = (SwitchButton) findViewById(R.id.color3_switch);
        switchs[3] = (SwitchButton) findViewById(R.id.color4_switch);

        colorPickerView = findViewById(R.id.color_picker);

        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                // The fromUser flag is ignored, so colour changes made by code go through the same
                // throttle as user drags.
                onColorChanged(color);

            }
        });

        for (int i = 0; i < switchs.length; i++) {
            switchs[i].setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    // Each switch's tag must be a string holding its index 0–3; any other tag
                    // throws here.
                    int position = Integer.parseInt((String) view.getTag());
                    if (isChecked) {
                        gifView.setVisibility(View.VISIBLE);
                        // Positions 0, 1, 2 and 3 publish modes 5, 4, 3 and 1.
                        switch (position) {
                            case 0:
                                Glide.with(JetHexaStandardRGBControlActivity.this).load(R.drawable.jethexa_rgb_1).into(gifView);
                                sendRGBColorCmd(5);
                                break;
                            case 1:
                                Glide.with(JetHexaStandardRGBControlActivity.this).load(R.drawable.jethexa_rgb_2).into(gifView);
                                sendRGBColorCmd(4);
                                break;
                            case 2:
                                Glide.with(JetHexaStandardRGBControlActivity.this).load(R.drawable.jethexa_rgb_3).into(gifView);
                                sendRGBColorCmd(3);
                                break;
                            case 3:
                                Glide.with(JetHexaStandardRGBControlActivity.this).load(R.drawable.jethexa_rgb_4).into(gifView);
                                sendRGBColorCmd(1);
                                break;
                        }

                        // Unchecking the others fires their listeners with isChecked false; the
                        // switch just checked is still on, so those calls find one checked and
                        // publish no mode 0.
                        for (int i = 0; i < switchs.length; i++) {
                            if (i != position && switchs[i].isChecked()) {
                                switchs[i].setChecked(false);
                            }
                        }
                    } else {
                        boolean flag = false;
                        for (int i = 0; i < switchs.length; i++) {
                            if (switchs[i].isChecked()) {
                                flag = true;
                                break;
                            }
                        }
                        // Mode 0 goes out only when no switch is left checked.
                        if (!flag) {
                            gifView.setVisibility(View.GONE);
                            sendRGBColorCmd(0);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        new Thread("sendThread") {
            public void run() {
                try {
                    client.connectBlocking();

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
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer before clearing the handler stops new messages from being posted
        // after the queue is emptied.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int width = gifBack.getMeasuredWidth();
        int height = gifBack.getMeasuredHeight();
        // Read only for the log line below.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gifBack.getLayoutParams();
        Log.i("tellavan4", "width:" + width + "     height:" + height + "    Y:" + gifBack.getY());
        RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
        // Places the GIF 458 px below gifBack's current Y; the cast needs gifView's parent to be a
        // RelativeLayout.
        btnLayout.topMargin = (int) gifBack.getY() + 458;
        gifView.setLayoutParams(btnLayout);
    }

    /**
     * Time of the last accepted colour change in ms; it starts at 0, so the first change after
     * firstLoad always passes.
     */
    long prevColorTime = 0;

    private void onColorChanged(int color) {
        // The first callback after creation only clears the flag; no colour is sent for it.
        if (firstLoad) {
            firstLoad = false;
            return;
        }
        long currColorTime = System.currentTimeMillis();

        // Changes are dropped, not delayed: with one accepted at t, a change at t+150 is ignored
        // and one at t+250 is sent, so the last colour of a fast drag may not go out.
        if (currColorTime - prevColorTime > 200) {
            prevColorTime = currColorTime;
            Message message = new Message();
            // Switching to switch 0 is queued on the handler rather than done here.
            message.what = MSG_CHANGE_COLOR;
            mHandler.sendMessage(message);

            sendRGBColorValueCmd(color);
        }
    }

    /**
     * 断开之前的连接
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even if close throws, so the send methods see null.
            client = null;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    //发送心跳帧
    private void SetTimerTaskShowHide() {
        // Each 50 ms tick posts MSG_SEND_TASK, every 6th tick posts MSG_HALF_SECOND, and every
        // 101st tick posts MSG_HIDE_HANDSHAKE.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                // The counters are touched only on the Timer thread, so no locking is needed for
                // them.
                if (timerCnt >= 6) {//300ms
                    Message message2 = new Message();
                    message2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message2);
                    timerCnt = 0;
                }

                timerURL++;
                if (timerURL > 100) {
                    Message message2 = new Message();
                    message2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message2);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Sends on every 7th MSG_HALF_SECOND: 7 × 300 ms gives one heartbeat about
                    // every 2.1 s while stopFlag is false.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat("hand_gesture"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_CHANGE_COLOR:
                    Log.i("tellavan5", "颜色改变");
                    // Once switch 0 is checked its listener runs, shows GIF 1 and publishes mode
                    // 5; if it is already checked, nothing is sent.
                    if (!switchs[0].isChecked()) {
                        //关闭所有的button
                        for (int i = 1; i < switchs.length; i++) {
                            if (switchs[i].isChecked()) {
                                switchs[i].setChecked(false);
                            }
                        }
                        switchs[0].setChecked(true);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Uses the call_service op with the flag under args, unlike the publish messages that put it
     * under msg.
     */
    public void sendRunningCmd(boolean flag) {
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("op", "call_service");
            jsonObject1.put("service", "/hand_gesture/set_running");
            JSONObject msg = new JSONObject();
            msg.put("data", flag);


            jsonObject1.put("args", msg);

            System.out.println(jsonObject1.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject1.toString());
            }
        } catch (Exception e) {

        }
    }

    //mode=0 关闭所有灯
    public void sendRGBColorCmd(int mode) {//颜色更改
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("op", "publish");
            jsonObject1.put("topic", "/rgb_ring/set_mode");
            JSONObject msg = new JSONObject();
            msg.put("data", mode);


            jsonObject1.put("msg", msg);

            System.out.println(jsonObject1.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject1.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Publishes the picker colour as an [r, g, b] array of 0–255 integers; the alpha byte is
     * dropped.
     */
    public void sendRGBColorValueCmd(int color) {//颜色更改
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("op", "publish");
            jsonObject1.put("topic", "/rgb_ring/set_color");
            JSONObject msg = new JSONObject();

            JsonArray jsonArray = new JsonArray();
            // For 0xFF336699 the masks and shifts give r = 51, g = 102 and b = 153.
            int r = (color & 0x00ff0000) >> 16;
            int g = (color & 0x0000ff00) >> 8;
            int b = (color & 0x000000ff);

            jsonArray.add(r);
            jsonArray.add(g);
            jsonArray.add(b);

            msg.put("data", jsonArray);


            jsonObject1.put("msg", msg);
            // The Gson array is not an org.json type, so it is written as a quoted string such as
            // "[51,102,153]"; stripping the quotes turns data into a real JSON array.
            String msgSend = jsonObject1.toString().replace("\"[", "[").replace("]\"", "]");
            System.out.println(msgSend);
            if (client != null && client.isOpen()) {
                client.send(msgSend);
            }
        } catch (Exception e) {

        }
    }
}
