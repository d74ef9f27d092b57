/*
 * Lets the user pick or draw a path on a custom view and walks a hexapod robot along it by turning
 * the view's movement callbacks into JSON publish messages sent over a WebSocket. The socket is
 * opened on a background thread in onResume and closed in onPause, so commands are only sent while
 * the activity is in the foreground. The shape buttons build their coordinates from the view size
 * measured when the window gains focus. A timer posts message 24 to a handler every 50 ms, and the
 * handler reads the playback flag on the UI thread.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.weight.DrawPathViewJetHexa;
import com.tellavan.wonderai.R;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The drawing view reports each movement step as an integer code through onRunCar, and taps from
 * the layout's buttons arrive through onClick.
 */
public class JetHexaProPatrolActivity extends Activity implements DrawPathViewJetHexa.RunCarListener, View.OnClickListener {

    private DrawPathViewJetHexa drawPathView;
    /**
     * True while path playback runs; the play button toggles it, and onRunCar resets it when it
     * receives code 0.
     */
    private boolean playing = false;
    private ImageView ivStart;
    private Handler mHandler;
    /**
     * A Timer cannot be rescheduled after cancel(), so the one cancelled in onDestroy is never
     * reused.
     */
    Timer timer = new Timer();

    /**
     * Both stay 0 until onWindowFocusChanged runs, so a shape tapped before then is placed around
     * the origin; a straight line would get (-200, 200) to (200, -200).
     */
    int width = 0;
    int height = 0;

    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_jetspider_patrol_activity);

        Intent theIntent = this.getIntent();
        _deviceIp = theIntent.getStringExtra("deviceip");

        drawPathView = (DrawPathViewJetHexa) findViewById(R.id.drawPath);
        drawPathView.setBitmapType("JETHEXA");
        drawPathView.setDirectionListener(this);
        ivStart = (ImageView) findViewById(R.id.iv_drawline_play);

        mHandler = new Handler(new MsgCallBack());

        SetTimerTask50ms1();
    }


    @Override
    protected void onResume() {
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Each resume builds a new client and replaces the field, dropping the reference to the
        // previous one.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The local copy lets the thread detect that onPause or a later onResume replaced the
        // field while connectBlocking was waiting, and then close this stale connection instead of
        // leaving it open.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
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

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if close throws, so both send methods see null and skip sending after a
            // pause.
            client = null;
        }
    }

    /**
     * Written on the UI thread and read by the connect thread; senders check both null and isOpen
     * before each send.
     */
    JWebSocketClient client;

    @Override
    public void onRunCar(int carCmd) {
        // Code 0 restores the play icon and resets the view's start point and index; 1 and 5 walk
        // forward; 2 walks backward; 3 and 4 rotate in place by +0.2 and -0.2; 6 stops without
        // resetting the view. Other codes are ignored.
        switch (carCmd) {
            case 0:
                ivStart.setImageResource(R.drawable.run);
                playing = false;

                drawPathView.InitialX = 0;
                drawPathView.InitialY = 0;
                drawPathView.i = 0;
                sendStopCmd();
                Log.i("tellavan5", "停止");
                break;
            case 1:
            case 5:
                Log.i("tellavan5", "前进");
                // Arguments are height 20, stride 60, direction 0, rotation 0, interrupt true and
                // time 0.5; only direction and rotation change between the walking cases.
                sendControlCmd(20, 60, 0, 0, true, 0.5);
                break;
            case 2:
                Log.i("tellavan5", "后退");
                sendControlCmd(20, 60, 3.14, 0, true, 0.5);
                break;
            case 3:
                Log.i("tellavan5", "左转");
                sendControlCmd(20, 0, 0, 0.2, true, 0.5);
                break;
            case 4:
                Log.i("tellavan5", "右转");
                sendControlCmd(20, 0, 0, -0.2, true, 0.5);
                break;
            case 6:
                Log.i("tellavan5", "停止");
                sendStopCmd();
                break;
        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The measured size is only valid after layout, which is why it is read here and not in
        // onCreate.
        height = drawPathView.getMeasuredHeight();
        width = drawPathView.getMeasuredWidth();
        System.out.println("measure width=" + width + " height=" + height);
        Log.d("drawPathView", "measure width=" + width + " height=" + height);
    }

    /**
     * Sends gait 0 with interrupt set, wrapped in the same publish envelope and topic as
     * sendControlCmd.
     */
    public void sendStopCmd(){
        try {
            JSONObject jsonCmdObj = new JSONObject();
            jsonCmdObj.put("op", "publish");
            jsonCmdObj.put("topic", "/jethexa_controller/traveling");
            JSONObject jsonObj = new JSONObject();
            int gait = 0;
            jsonObj.put("gait", gait);  //0停止
            boolean interrupt = true;
            jsonObj.put("interrupt", interrupt);  //指令是否被打断
            jsonCmdObj.put("msg", jsonObj);
            Log.i("tellavan3",jsonCmdObj.toString());
            // When there is no open connection the command is silently dropped, and any JSON or
            // send exception is swallowed.
            if (client != null && client.isOpen()) client.send( jsonCmdObj.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Steps is always 0 and relative_height always true; the caller supplies only the gait
     * parameters.
     */
    public void sendControlCmd(int height, int stride, double direction, double rotation, boolean interrupt, double time) {
        try {
            JSONObject jsonCmdObj = new JSONObject();
            jsonCmdObj.put("op", "publish");
            jsonCmdObj.put("topic", "/jethexa_controller/traveling");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("gait", 1);  //1行走
            jsonObj.put("stride", stride);
            jsonObj.put("height", height);
            jsonObj.put("direction", direction);  //弧度，0是前，3.14 是向后
            jsonObj.put("rotation", rotation);  //弧度，也是速度，0是前，0.2 是转
            jsonObj.put("time", time);
            jsonObj.put("steps", 0);
            jsonObj.put("interrupt", interrupt);
            jsonObj.put("relative_height", true);
            jsonCmdObj.put("msg", jsonObj);
            Log.i("tellavan3",jsonCmdObj.toString());
            if (client != null && client.isOpen()) client.send( jsonCmdObj.toString());
        } catch (Exception e) {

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


            case R.id.iv_drawline_play:
                if (!playing) {
                    // The flag and icon change only when startPlay reports that playback actually
                    // began.
                    if (drawPathView.startPlay()) {
                        playing = true;
                        ivStart.setImageResource(R.drawable.pause);
                    }
                } else {
                    drawPathView.stop();
                    ivStart.setImageResource(R.drawable.run);
                    playing = false;
                }

                break;

            case R.id.ib1://直线
                drawPathView.cleanScreen();
                // Diagonal of a 400 by 400 box centred in the view; with width 1000 and height 800
                // it runs from (300, 600) to (700, 200).
                drawPathView.getDrawing(width / 2 - 200, height / 2 + 200, width / 2 +
                        200, height / 2 - 200);
                break;
            case R.id.ib2://三角形
                drawPathView.cleanScreen();
                // With width 1000 and height 800 the vertices are (269, 600), (500, 200) and (731,
                // 600).
                drawPathView.drawTriangle(width / 2 - 231, height / 2 + 200, width / 2, height /
                        2 - 200, width / 2 + 231, height / 2 + 200);
                break;
            case R.id.ib3://圆πr
                drawPathView.cleanScreen();

                // Bounding square with side height - 100, centred in the view; with 1000 by 800 it
                // is (150, 50) to (850, 750).
                drawPathView.drawCircle(width / 2 - (height / 2 - 50), height / 2 - (height / 2 -
                        50), width / 2 + (height / 2 - 50), height / 2 + (height / 2 - 50));

                break;
            case R.id.ib4://L型
                drawPathView.cleanScreen();
                // Same diagonal as the straight line but over a 600 by 400 box, for example (200,
                // 600) to (800, 200) with 1000 by 800.
                drawPathView.getDrawing(width / 2 - 300, height / 2 + 200, width / 2 +
                        300, height / 2 -200);
                break;


        }
    }

    protected void onBackward(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer and clearing queued messages keeps the handler from running after the
        // activity is destroyed.
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * schedule with period 50 runs the task on the timer's own thread with a fixed delay, starting
     * immediately; the Handler was created on the main thread, so the message is processed there.
     */
    public void SetTimerTask50ms1() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 需要做的事:发送消息
                Message message1 = new Message();
                message1.what = 24;
                mHandler.sendMessage(message1);
            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Log.d("mHandler", "msg.what : =" + msg.what);

            // Only message 24 is inspected; returning true marks every message as handled.
            if (msg.what == 24) {
                boolean isPlaying = playing;
            }
            return true;
        }
    }
}
