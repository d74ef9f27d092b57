/*
 * Shows a live AR video stream from the robot at the given IP in a WebView and drives the robot's
 * AR mode through JSON messages on a websocket at port 9090. onResume builds the stream URL and
 * opens a fresh socket on a background thread, which sends the mode-enter message; onPause closes
 * that socket. Six model buttons send set_model calls, and replies read on the socket thread reach
 * the UI thread through mHandler to release the changing lock. A 50 ms Timer hides the title bar
 * after about 25 s without a touch and posts a half-second tick that sends a heartbeat every two
 * seconds.
 */
package com.tellavan.wonder_ai.activity.JetRover;

import android.app.Activity;
import android.content.Intent;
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

public class JetRoverArActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes posted to mHandler; MsgCallBack acts on MSG_HIDE_VIDEO_TITLE, MSG_HALF_SECOND
     * and MSG_PLAYTYPE_SUCCESS and lets every other code fall to its default branch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HALF_SECOND = 4;
    public static final int MSG_PLAYTYPE_SUCCESS = 5;


    private WebView mVideoView;
    /**
     * timerCnt counts 50 ms timer ticks up to 10 and is touched only on the timer thread;
     * Heartbeat counts half-second messages up to 4 and is touched only in MsgCallBack.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private RelativeLayout titleLayout;
    private String _deviceIp = "";
    private String _deviceId = "";

    /**
     * Number of timer ticks the title bar has stayed visible since the last touch; the timer
     * thread and the touch listeners both write it, so each access holds the activity's monitor.
     */
    private int cntTitle = 0;
    private Handler mHandler;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private String url;
    private String service = "ar_app";
    /**
     * Replaced on each onResume and set to null in onPause; the connect thread compares its own
     * socket against this field to tell whether it has gone stale.
     */
    JWebSocketClient client;
    Timer timerShow = new Timer();

    /**
     * Indexed by the button tag 0 to 5; sendModelCmd sends the name at that index, for example tag
     * 2 sends "fox".
     */
    private String[] models = new String[]{"bicycle", "chair", "fox", "cow", "wolf", "rectangle"};
    /**
     * starting is true while a model is shown, startIndex is that model's index or -1, and
     * changing is true while a set_model reply is awaited.
     */
    private boolean starting = false;
    private int startIndex = -1;
    private boolean changing = false;


    private Button[] actionBtns = new Button[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jetauto_ar);

        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video); //视频窗口

        // Picks the smaller of two zoom percentages so the stream fits the screen, e.g. a 1080
        // high by 2400 wide screen gives 225.0 and about 230.8, so the initial scale is 225.
        double scale1 = MainActivity.screenHigh * 100 / 480.0;
        double scale2 = MainActivity.screenWidth * 4 * 100 / 4160.0;
        double scale = Math.min(scale1, scale2);

        mVideoView.setInitialScale((int) scale); //视频缩放到屏幕

        actionBtns[0] = (Button) findViewById(R.id.action0);
        actionBtns[1] = (Button) findViewById(R.id.action1);
        actionBtns[2] = (Button) findViewById(R.id.action2);
        actionBtns[3] = (Button) findViewById(R.id.action3);
        actionBtns[4] = (Button) findViewById(R.id.action4);
        actionBtns[5] = (Button) findViewById(R.id.action5);


        videoLayout = findViewById(R.id.video_layout);

        // Starts the repeating timer that drives title hiding and the heartbeat.
        setVideoViewTouch();//视频窗口点击判定
        SetTimerTaskShowHide();
    }

    private LinearLayout videoLayout;

    /**
     * Both listeners show the title bar and restart its hide countdown; returning true consumes
     * every touch, so the WebView itself never receives touches.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetRoverArActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetRoverArActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }


    /**
     * Runs every 50 ms from time zero on the Timer's own thread, so view changes are sent to
     * mHandler rather than made here. With more than 500 visible ticks required, the title hides
     * after 501 ticks, about 25 s; ten ticks make one half-second message.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                synchronized (JetRoverArActivity.this) {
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
        //连接网络视频

        //判断版本

        //根据版本选择拼不同url
        url = "http://";
        url += _deviceIp;

        // A device id containing "1.0" gets a fixed 640x480 stream, any other id gets the
        // compressed stream type.
        if (_deviceId.contains("1.0")) {
            url += ":8080/stream?topic=/ar_app/image_result&width=640&height=480";

        } else {
            url += ":8080/stream?topic=/ar_app/image_result&type=ros_compressed";
        }
        //加载webview
        mVideoView.loadUrl(url);

        // A new socket is built on every resume because onPause closes and drops the previous one.
        URI uri1 = URI.create("ws://" + _deviceIp + ":9090");

        client = new JWebSocketClient(uri1) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // The thread keeps its own reference, so if onPause or a later onResume has already
        // replaced or cleared client before connectBlocking returns, this socket is closed instead
        // of entering the mode.
        final JWebSocketClient wsClient = client;
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));//enter the mode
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
        // Clears the button highlight and starting, and drops changing, so after the next resume
        // presses are not blocked by a reply that the closed socket can no longer deliver.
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
        // Loading an empty page ends the stream before the WebView is destroyed and its field
        // cleared.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer stops new ticks, and removing queued messages stops pending handler
        // work from touching views after destruction.
        timerShow.cancel();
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
            // Set to null even if close throws, so later sends are skipped by the null checks and
            // the connect thread sees that its socket is stale.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The mode-exit message is sent only while the socket is open; onPause then closes it.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    /**
     * Runs on the socket thread, so UI work goes through mHandler. Only a reply whose service
     * contains "/ar_app/set_model" is acted on; a failure only unlocks the model buttons. The
     * local service variable shadows the field.
     */
    private void handleRecvMsg(String message) {
        Log.d("tellavan4", message);
        JSONObject jsonObj;
        String service;
        try {
            jsonObj = new JSONObject(message);
            service = jsonObj.getString("service");
            if (service.contains("/ar_app/set_model")) {
                if (jsonObj.getJSONObject("values").getBoolean("success")) {
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                } else {
                    // Posted to the UI thread because changing is otherwise read and written
                    // there; a failed reply shows no toast.
                    mHandler.post(() -> changing = false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"op":"call_service","service":"/ar_app/set_model","args":{"data":name}}; a tag of -1
     * sends an empty name to stop the model. Nothing is sent while the socket is missing or
     * closed, and JSON errors are swallowed.
     */
    private void sendModelCmd(int tag) {
        try {
            JSONObject jsMsg = new JSONObject();
            jsMsg.put("op", "call_service");
            jsMsg.put("service", "/ar_app/set_model");
            JSONObject str = new JSONObject();
            if (tag == -1) {
                str.put("data", "");
            } else {
                str.put("data", models[tag]);
            }
            jsMsg.put("args", str);
            System.out.println(jsMsg.toString());
            if (client != null && client.isOpen()) {
                client.send(jsMsg.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits a packed RGB int into channels, e.g. 0xFF8000 gives r 255, g 128, b 0; alpha is
     * always sent as 0.
     */
    private void sendColorCmd(int color) {
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0x00FF00) >> 8;
        int b = color & 0x0000FF;

        try {
            JSONObject jsMsg = new JSONObject();
            jsMsg.put("op", "call_service");
            jsMsg.put("service", "/ar_app/set_model_color");
            JSONObject str = new JSONObject();
            JSONObject cstr = new JSONObject();
            cstr.put("r", r);
            cstr.put("g", g);
            cstr.put("b", b);
            cstr.put("a", 0);
            str.put("data", cstr);
            jsMsg.put("args", str);
            System.out.println(jsMsg.toString());
            if (client != null && client.isOpen()) {
                client.send(jsMsg.toString());
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports with a boolean whether the capture was saved,
                // which picks the toast.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.action0:
            case R.id.action1:
            case R.id.action2:
            case R.id.action3:
            case R.id.action4:
            case R.id.action5:
                // While a model change waits for its set_model reply, further button presses are
                // ignored. Any reply clears changing. The stop branch below does not set it, so
                // stopping never blocks later presses.
                if (!changing) {
                    int index = 0;
                    try {
                        // The button's string tag gives the model index; a tag that does not parse
                        // throws, nothing is sent, and the log line shows 0.
                        index = Integer.parseInt((String) v.getTag());
                        // Three cases: no model running starts the pressed one, pressing the
                        // running model's button stops it, and pressing another button switches to
                        // that model.
                        if (!starting) {
                            sendModelCmd(index);
                            startIndex = index;
                            starting = true;
                            // changing is set only when the command could actually go out, so a
                            // closed socket never leaves the buttons locked waiting for a reply.
                            changing = client != null && client.isOpen();
                            setActionBtnBackground(index);
                        } else {
                            if (startIndex == index) {
                                sendModelCmd(-1);
                                starting = false;
                                startIndex = -1;
                                Toast.makeText(getBaseContext(), R.string.stop_ar, Toast.LENGTH_SHORT).show();
                                setActionBtnBackground(-1);
                            } else {
                                changing = client != null && client.isOpen();
                                sendModelCmd(index);
                                startIndex = index;
                                setActionBtnBackground(index);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("tellavan2", "button tag:" + index);
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Resets all six buttons to the unpressed drawable, then highlights the one at index; -1
     * instead clears starting, which is how onPause ends the running state.
     */
    private void setActionBtnBackground(int index) {
        for (int btnIdx = 0; btnIdx < actionBtns.length; btnIdx++) {
            actionBtns[btnIdx].setBackground(getDrawable(R.drawable.normal_button_unpress));
        }
        if (index != -1) {
            actionBtns[index].setBackground(getDrawable(R.drawable.normal_button_press));
        } else {
            starting = false;
        }
    }

    /**
     * Fetches one snapshot from the stream server on a background thread and saves it as a JPEG in
     * the photo folder.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/ar_app/image_result";
                    InputStream is = new URL(url).openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        final SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = sDateFormat.format(new Date(System.currentTimeMillis()));

                        File photofile_path = new File(SearchDeviceActivity.photofile_path);
                        File[] video_files = photofile_path.listFiles();
                        int video_No = 1;
                        int Num_start, Num_end;
                        // next number is one past the highest number found in existing file names
                        for (File video_file : video_files) {
                            Num_start = video_file.getName().indexOf("_") + 1;
                            Num_end = video_file.getName().indexOf("  ");
                            String str = video_file.getName().substring(Num_start, Num_end);
                            if (Integer.parseInt(str) >= video_No)
                                video_No = Integer.parseInt(str) + 1;
                        }

                        // Numbers below 10 get a leading zero, e.g. 8 becomes "IMG _08
                        // HH-mm-ss.jpg".
                        if (video_No < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + video_No + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + video_No + "  " + date + ".jpg");
                        }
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

    /**
     * Runs on the main thread, since mHandler is created in onCreate with that thread's looper, so
     * it may change views and show toasts.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second messages make a heartbeat about every two seconds, sent
                    // only while the socket is open.
                    if (Heartbeat >= 4) {
                        //发送心跳包
                        if (client != null && (client.isOpen())) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // The toast appears only while a change is pending, so a success reply
                    // arriving after onPause cleared changing is ignored.
                    if (changing) {
                        changing = false;
                        Toast.makeText(getBaseContext(), R.string.change_ar_success, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }


}
