/*
 * Shows the device's AR camera feed in a WebView and lets the user pick one of six 3D models to
 * overlay, talking to the device over a WebSocket on port 9090. onResume loads the stream page
 * from port 8080 and connects the socket on a background thread, which then sends the mode-enter
 * command; onPause closes and nulls the socket. A 50 ms Timer feeds a Handler that hides the title
 * bar after inactivity and sends a heartbeat every 2 seconds. Action-button clicks send set_model
 * calls and lock further clicks until handleRecvMsg sees the reply and passes it back through the
 * same Handler.
 */
package com.tellavan.wonder_ai.activity.JetAuto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetAutoArActivity extends Activity implements View.OnClickListener {


    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HALF_SECOND = 4;
    /**
     * Sent from handleRecvMsg when a set_model reply reports success; the handler shows the toast
     * only if a switch was pending.
     */
    public static final int MSG_PLAYTYPE_SUCCESS = 5; //播放 AR 模式成功

    private WebView mVideoView;
    private Handler mHandler;
    /**
     * Counts 50 ms timer ticks; every 10th tick becomes one MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    /**
     * Counts MSG_HALF_SECOND messages and resets on reaching 4, when a heartbeat is sent.
     */
    private int Heartbeat = 0;
    private String _deviceIp = "";
    private String url ;
    /**
     * Ticks the title bar has stayed visible; written by the timer thread and by the touch
     * listeners, so every access holds the activity's monitor.
     */
    private int cntTitle = 0;
    /**
     * Replaced on each onResume and nulled by disconnectAllSocket; every send checks it for null
     * and isOpen first.
     */
    JWebSocketClient client;//长连接
    /**
     * Service name passed to the heartbeat, mode-enter and mode-exit builders in JSONutils.
     */
    private String service = "ar_app";
    Timer timerShow = new Timer();
    /**
     * Model names sent as set_model data, indexed by the integer parsed from an action button's
     * tag, so index 2 sends "fox".
     */
    private String[] models = {"bicycle", "chair", "fox", "cow", "wolf", "rectangle"};
    /**
     * starting is true while a model is shown and startIndex holds its index (-1 when none);
     * changing is true from a switch request until its reply and blocks the action buttons
     * meanwhile.
     */
    private boolean starting = false;
    private int startIndex = -1;
    private boolean changing = false;
    /**
     * Filled in onCreate from action0 to action5; setActionBtnBackground indexes it with the same
     * numbers as models.
     */
    private Button[] actionBtns = new Button[6];

    //构造 Handler 消息处理器
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the main thread, because mHandler is built in onCreate without a Looper and
            // so binds to the main thread's; this is how the timer and socket threads reach views
            // safely.
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;
                case MSG_HALF_SECOND: {
                    // 每 2 秒发送一个心跳
                    Heartbeat++;
                    // Each MSG_HALF_SECOND stands for 10 ticks of 50 ms, so reaching 4 takes 4 ×
                    // 500 ms = 2 s.
                    if (Heartbeat >= 4) {
                        // A heartbeat is skipped, not queued, while the socket is closed or still
                        // connecting; the counter resets either way.
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                }
                break;
                case MSG_PLAYTYPE_SUCCESS: {
                    // A reply to a stop command, or a second reply, finds changing already false
                    // and shows nothing.
                    if (changing) {
                        changing = false;
                        Toast.makeText(getBaseContext(), R.string.change_ar_success, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            }
            return true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_ar);
        Log.e("VideoActivity", "onCreate");

        // The handler has to exist before SetTimerTaskShowHide starts the timer, whose first tick
        // runs at once (delay 0) and may post to it.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");

        //找到标题界面
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        //找 ｛WebView｝
        mVideoView = (WebView) findViewById(R.id.video);

        //计算屏幕缩放比例
        double h1 = MainActivity.screenHigh * 100.0 / 480.0;
        double w1 = MainActivity.screenWidth * 4 * 100.0 / 4160.0;
        // Worked example: a 2340×1080 screen gives h1 = 1080×100/480 = 225 and w1 = 2340×400/4160
        // = 225; the smaller factor wins and setInitialScale reads it as a percent.
        double rate = Math.min(h1, w1);
        mVideoView.setInitialScale((int)(rate));

        //读取6个按钮
        actionBtns[0] = findViewById(R.id.action0);
        actionBtns[1] = findViewById(R.id.action1);
        actionBtns[2] = findViewById(R.id.action2);
        actionBtns[3] = findViewById(R.id.action3);
        actionBtns[4] = findViewById(R.id.action4);
        actionBtns[5] = findViewById(R.id.action5);

        // 视频画面
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        // Touch handling and the timer are set up once here, while the stream and socket are
        // rebuilt on every resume.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    public void setVideoViewTouch() {
        // Touching either the layout or the WebView shows the title bar and restarts its hide
        // countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoArActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        // Returning true consumes the touch, so the WebView's own touch handling does not run.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View view, MotionEvent motionEvent) {
                                              titleLayout.setVisibility(View.VISIBLE);
                                              synchronized (JetAutoArActivity.this) { cntTitle = 0; }
                                              return true;
                                          }
                                      }
        );
    }

    //计时器隐藏界面
    private void SetTimerTaskShowHide() {
        // Fires every 50 ms on the Timer's own thread starting immediately; it only reads
        // visibility here and leaves all view changes to mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                //检测标题是否要显示
                synchronized (JetAutoArActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title hides after 501 consecutive visible ticks, about 501 × 50 ms ≈ 25
                    // s without a touch.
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
                // Ten 50 ms ticks make one 500 ms MSG_HALF_SECOND, which drives the heartbeat
                // count.
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }


    @Override
    protected void onResume() {

        //加载网页，显示相机图像
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/ar_app/image_result";
        // Built from _deviceIp, which onCreate reads from the deviceip extra, and reloaded on
        // every resume.
        mVideoView.loadUrl(url);

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A new client is made per resume; its onMessage hands each text frame to handleRecvMsg.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                //message就是接收到的消息
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        //在子线程中连接 WebSocket 并发送进入模式命令
        final JWebSocketClient wsClient = client;
        Thread startThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, which must not run on the main
                    // thread. modeEnter is sent only once the socket is open; a client that
                    // onPause has closed and nulled, or a resume replaced, is closed here.
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        startThread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Resets every button and, through index -1, clears starting, so after resuming nothing
        // shows active and the next click starts a model fresh.
        setActionBtnBackground(-1);
        // Clearing changing keeps the buttons usable after resume, since a reply to a pending
        // switch may never arrive on the new socket.
        changing = false;
        // Closing and nulling client is what the connect thread in onResume checks to close a
        // socket that finishes connecting after the pause.
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Blanks the page, then clears the cache and destroys the WebView; mVideoView is null
        // afterwards and must not be used by any later callback.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and removing pending messages stops ticks and heartbeats from
        // reaching the destroyed activity.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulled in finally even when close throws, so later sends see null and skip.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            // Mode-exit is sent before finish so the device leaves AR mode; the socket itself is
            // closed afterwards in onPause.
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    private void handleRecvMsg(String message) {
        //解析收到的消息
        Log.d("tellavan4", message);
        try {
            // Expects a JSON object with a "service" string and, for set_model replies, a values
            // object holding a boolean success.
            JSONObject service_recv = new JSONObject(message);
            String msg_type = service_recv.getString("service");
            // contains also matches "/ar_app/set_model_color", so a color reply unlocks the buttons
            // too. A success reply shows the toast, a failure only unlocks them. Missing keys throw
            // JSONException, which is logged and the message ignored.
            if ((msg_type.contains("/ar_app/set_model"))) {
                Boolean result = service_recv.getJSONObject("values").getBoolean("success");
                if (result) {
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                } else {
                    // The failure path writes changing through mHandler.post so the change happens
                    // on the main thread, where onClick reads it.
                    mHandler.post(() -> changing = false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void sendModelCmd(int index) {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "call_service");
            cmd.put("service", "/ar_app/set_model");
            JSONObject args = new JSONObject();
            // Index -1 sends empty data, which the stop branch in onClick uses to clear the model;
            // index 2 builds
            // {"op":"call_service","service":"/ar_app/set_model","args":{"data":"fox"}}.
            if (index == -1)
                args.put("data", "");
            else
                args.put("data", models[index]);
            cmd.put("args", args);
            System.out.println(cmd.toString());
            // With the socket null or closed the command is dropped without error, and JSON errors
            // are swallowed.
            if (client != null && client.isOpen()) {
                client.send(cmd.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendColorCmd(int color) {
        int r = (color & 0x00FF0000) >> 16;
        int g = (color & 0x0000FF00) >> 8;
        int b = color & 0x000000FF;
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "call_service");
            cmd.put("service", "/ar_app/set_model_color");
            JSONObject args = new JSONObject();
            JSONObject obj_color = new JSONObject();
            obj_color.put("r", r);
            obj_color.put("g", g);
            obj_color.put("b", b);
            obj_color.put("a", 0);
            args.put("data", obj_color);
            cmd.put("args", args);
            System.out.println(cmd.toString());
            if (client != null && client.isOpen()) {
                client.send(cmd.toString());
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {



        switch (v.getId()) {
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            case R.id.left_button: {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
            }
            break;
            case R.id.video_take_photo: {
                // DisplayUtils.getBitmap reports whether the WebView capture was saved; the
                // success toast appends the folder from SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    String str = getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path;
                    Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
            }
            break;
            case R.id.action0:
            case R.id.action1:
            case R.id.action2:
            case R.id.action3:
            case R.id.action4:
            case R.id.action5: {
                //判断当前命令是否执行完毕
                if (changing) {
                    return;
                }
                int cmd = 0;
                try {
                    // A tag that is not an integer string throws here and is caught below before
                    // any state changes.
                    cmd = Integer.parseInt((String) v.getTag());
                    if (starting) {
                        // Trace from idle: tag "2" sends fox and marks 2 active; tag "2" again
                        // sends empty data and stops without a lock; tag "4" while 2 is active
                        // switches to wolf and locks until the reply.
                        if (startIndex == cmd) {
                            sendModelCmd(-1);
                            starting = false;
                            startIndex = -1;
                            Toast.makeText(getBaseContext(), R.string.stop_ar, Toast.LENGTH_SHORT).show();
                            setActionBtnBackground(-1);
                        } else {
                            // The lock is taken only with an open socket, because otherwise
                            // sendModelCmd sends nothing and no reply would ever release it.
                            changing = client != null && client.isOpen();
                            sendModelCmd(cmd);
                            startIndex = cmd;
                            setActionBtnBackground(cmd);
                        }
                    } else {
                        sendModelCmd(cmd);
                        startIndex = cmd;
                        starting = true;
                        changing = client != null && client.isOpen();
                        setActionBtnBackground(cmd);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("tellavan2", "button tag:" + cmd);
            }
            break;
        }
    }

    /**
     * 设置模式按钮的背景色
     *
     * @param index
     */
    private void setActionBtnBackground(int index) {
        // Every button is reset first so at most one shows pressed; index must be -1 or 0 to 5,
        // and -1 also clears starting.
        for (int i = 0; i < actionBtns.length; i++) {
            actionBtns[i].setBackground(getDrawable(R.drawable.normal_button_unpress));
        }
        if (index != -1)
            actionBtns[index].setBackground(getDrawable(R.drawable.normal_button_press));
        else
            starting = false;
    }

    private Bitmap bmp;
    private FileOutputStream photofile;

    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String str = "http://";
                    str += _deviceIp;
                    str += ":8080/snapshot?topic=/ar_app/image_result";
                    InputStream is = new URL(str).openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = sDateFormat.format(new Date(System.currentTimeMillis()));
                        File []files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        int len = files.length;
                        int aIndex;
                        int bIndex;
                        int index = 1;
                        for(int i = 0; i < len; i++){
                            aIndex = files[i].getName().indexOf("_");
                            bIndex = files[i].getName().indexOf("  ");
                            String indexAsString = files[i].getName().substring(aIndex+1,bIndex);
                            if(Integer.parseInt(indexAsString)>= index)
                                index = Integer.parseInt(indexAsString)+1;
                        }
                        if ( index < 10 )
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + index + "  " + date + ".jpg");
                        else
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + index + "  " + date + ".jpg");
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;

                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

}
