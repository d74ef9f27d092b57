/*
 * Draws or picks a path on a canvas and turns it into walking commands for a hexapod robot, sent
 * as JSON publish messages over a websocket on port 9090 of the device address passed in the
 * intent. The drawing view calls back onRunCar with a flag, and each flag becomes a traveling
 * message: gait 1 to move, gait 0 to stop. Shape buttons clear the canvas and draw a figure
 * centred on the view, using the size cached in onWindowFocusChanged. The socket is opened on
 * every resume and closed on every pause. A Timer also posts a tick to the UI handler every 50 ms
 * until the activity is destroyed.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaStandard;

import android.app.Activity;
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

public class JetHexaStandardPatrolActivity extends Activity implements DrawPathViewJetHexa.RunCarListener, View.OnClickListener {
    private DrawPathViewJetHexa drawPathView;

    private ImageView ivStart;
    /**
     * True while the drawing view is replaying a path; it picks what the play button does and
     * which icon it shows.
     */
    private boolean playing = false;
    private Handler mHandler;
    Timer timer = new Timer();
    /**
     * Measured size of drawPathView, set on focus change; both stay 0 until the first focus event.
     */
    int width = 0;
    int height = 0;
    JWebSocketClient client;
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_jetspider_patrol_activity);
        // If the extra is absent this is null, and the URI built in onResume then contains the
        // text null.
        _deviceIp = getIntent().getStringExtra("deviceip");

        drawPathView = findViewById(R.id.drawPath);
        drawPathView.setBitmapType("JETHEXA");
        drawPathView.setDirectionListener(this);
        ivStart = findViewById(R.id.iv_drawline_play);
        // Created on the main thread, so ticks posted from the Timer thread are handled on the UI
        // thread.
        mHandler = new Handler(new MsgCallBack());
        // The timer is cancelled only in onDestroy, so it keeps ticking while the activity is
        // paused.
        SetTimerTask50ms1();

    }

    @Override
    protected void onResume() {
        // A new client is built on each resume because onPause closes the previous one and sets it
        // to null.
        URI url = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(url) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the main thread; commands issued
        // before it completes fail the isOpen check and are dropped.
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
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        // Removes ticks the timer had already queued, so none reach the handler after destroy.
        mHandler.removeCallbacksAndMessages(null);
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
            // Cleared even if close throws, so the send methods see null rather than a closed
            // client.
            client = null;
        }

    }

    //航点导航的车辆控制   前进  后退   停止  左转  右转
    @Override
    public void onRunCar(int flag) {
        switch (flag) {
            case 0:
                ivStart.setImageResource(R.drawable.run);
                playing = false;
                // Flag 0 also zeroes the view's InitialX, InitialY and i and resets the play state
                // and icon, so the next tap on play calls startPlay again.
                drawPathView.InitialX = 0;
                drawPathView.InitialY = 0;
                drawPathView.i = 0;
                sendStopCmd();
                Log.i("tellavan5", "停止");
                break;
            // Flag 5 sends the same command as flag 1.
            case 5:
            case 1://前进
                Log.i("tellavan5", "前进");
                // Arguments in order: height 20, stride 60, direction 0, rotation 0, interrupt
                // true, time 0.5.
                sendControlCmd(20, 60, 0.00, 0.00, true, 0.5);
                break;
            case 2://后退
                Log.i("tellavan5", "后退");
                // Only the direction differs from forward: 3.14 instead of 0, with the same
                // stride.
                sendControlCmd(20, 60, 3.14, 0.00, true, 0.5);
                break;
            case 3://左转
                Log.i("tellavan5", "左转");
                // Stride 0 with a nonzero rotation turns the robot without stepping forward; the
                // sign of the rotation picks the side.
                sendControlCmd(20, 0, 0.00, 0.2, true, 0.5);
                break;
            case 4://右转
                Log.i("tellavan5", "右转");
                sendControlCmd(20, 0, 0.00, -0.2, true, 0.5);
                break;
            case 6:
                Log.i("tellavan5", "停止");
                sendStopCmd();

                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        height = drawPathView.getMeasuredHeight();
        width = drawPathView.getMeasuredWidth();
        System.out.println("measure width=" + width + " height=" + height);
        Log.d("drawPathView", "measure width=" + width + " height=" + height);
    }

    /**
     * Uses the same topic as sendControlCmd but with gait 0 and only the interrupt field.
     */
    public void sendStopCmd() {
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("op", "publish");
            jsonObject1.put("topic", "/jethexa_controller/traveling");
            JSONObject msg = new JSONObject();
            msg.put("gait", 0);
            msg.put("interrupt", true);


            jsonObject1.put("msg", msg);

            Log.i("tellavan3", jsonObject1.toString());
            // When there is no open connection the command is dropped without any retry.
            if (client != null && client.isOpen()) {
                client.send(jsonObject1.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a gait 1 message from the caller's values, plus fixed steps 0 and relative_height
     * true.
     */
    public void sendControlCmd(int height, int stride, double direction, double rotation, boolean interrupt, double time) {
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("op", "publish");
            jsonObject1.put("topic", "/jethexa_controller/traveling");
            JSONObject msg = new JSONObject();
            msg.put("gait", 1);
            msg.put("stride", stride);
            msg.put("height", height);
            msg.put("direction", direction);
            msg.put("rotation", rotation);
            msg.put("time", time);
            msg.put("steps", 0);
            msg.put("interrupt", interrupt);
            msg.put("relative_height", true);

            jsonObject1.put("msg", msg);

            Log.i("tellavan3", jsonObject1.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject1.toString());
            }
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
            case R.id.ib1://长方形
                //先清除屏幕
                drawPathView.cleanScreen();
                // With a 1000×600 view this is getDrawing(300, 500, 700, 100), a 400×400 square
                // centred on (500, 300).
                drawPathView.getDrawing(width / 2 - 200, height / 2 + 200, width / 2 + 200, height / 2 - 200);//上、右
                break;
            case R.id.ib2://三角形
                drawPathView.cleanScreen();

                // With a 1000×600 view the corners are (269, 500), (500, 100) and (731, 500),
                // giving a base of 462 and a height of 400.
                drawPathView.drawTriangle(width / 2 - 231, height / 2 + 200,//左下
                        width / 2, height / 2 - 200, //上
                        width / 2 + 231, height / 2 + 200);//右下
                break;
            case R.id.ib3://圆形
                drawPathView.cleanScreen();
                // The bounding square has side height−100 and is centred on the view; for 1000×600
                // it runs from (250, 50) to (750, 550), which is a radius of 250.
                drawPathView.drawCircle(width/ 2 - (height/2-50),height / 2 - (height/2-50),
                        width/ 2 + (height/2-50),height / 2 + (height/2-50));
                break;
            case R.id.ib4:
                drawPathView.cleanScreen();
                // Same call as ib1 but 600 wide and 400 tall; for 1000×600 it is (200, 500, 700,
                // 100).
                drawPathView.getDrawing(width / 2 - 300, height / 2 + 200, width / 2 + 300, height / 2 - 200);
                break;
            case R.id.iv_drawline_play://开始/停止
                if (!playing) {
                    // playing flips only when startPlay returns true; otherwise the icon stays on
                    // run.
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
        }
    }

    protected void onBackward(View view) {
        finish();
    }

    /*
  启动定时任务
   */
    public void SetTimerTask50ms1() {

        // Runs at once and then every 50 ms on the Timer's own thread, posting what 24, which
        // MsgCallBack logs.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 24;
                mHandler.sendMessage(message);

            }
        }, 0, 50);
    }

    //消息定义为24
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Log.d("mHandler", "msg.what : =" + msg.what);

            switch (msg.what) {
                case 24:
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}
