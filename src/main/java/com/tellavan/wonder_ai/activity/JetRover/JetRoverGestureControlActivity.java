/*
 * Shows the robot's hand-gesture camera stream in a WebView and drives the gesture service on the
 * robot over a WebSocket. onResume builds the stream URL and creates a new client, which a
 * background thread connects before it sends the mode-enter message. onPause closes that client. A
 * switch sends the running on/off commands. A 50 ms Timer posts ticks to a main-thread Handler,
 * which hides the title bar after a period without touches and sends periodic heartbeats. The
 * title idle counter is written by both the touch listeners and the Timer thread, so every access
 * to it holds the activity's lock.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.GestureTipPromptDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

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

public class JetRoverGestureControlActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack; several are posted from the Timer thread in
     * SetTimerTaskShowHide.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private String _deviceIp = "";
    private String _deviceId = "";
    private boolean m_TaskFlag;
    private TextView startFuncTv;
    private TextView titleText;
    private TextView tipText;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_HANDSHAKE = 2;    // 隐藏通信握手

    private int timerCnt = 0;
    private int Heartbeat = 0;
    public static final int MSG_HALF_SECOND = 5;
    private LinearLayout videoLayout;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    public static final int MSG_HIDE_ATTITUDE = 4;
    private Handler mHandler;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private String url;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private int timerURL = 0;
    private boolean resumeSetCheck = false;
    private SwitchButton switchButton;
    JWebSocketClient client;
    private String service="hand_gesture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetrover_gesture);

        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // The WebView scale is a percentage: a 480-pixel-high frame should fill the screen height,
        // and the second ratio (width × 700 / 5760) limits it by screen width. For a 1080×2340
        // screen this gives 225 and 284.375, so 225 is used; the int cast truncates any fraction.
        double widthRatio = MainActivity.screenHigh * 100.0 / 480.0;
        double high = MainActivity.screenWidth * 100.0 * 7.0 / 5760;
        double ScaleHigh = Math.min(widthRatio, high);
        int iScaleHigh = (int) ScaleHigh;
        mVideoView.setInitialScale(iScaleHigh);
        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.gesture_control);
        tipText  = (TextView)findViewById(R.id.tip);
        tipText.setText(R.string.gesture_tip);
        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        // Checking sends running=true. Unchecking sends running=false unless resumeSetCheck marks
        // the change as onResume's own reset. Commands go out only while the client is open.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    if ((client != null) && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext() , R.string.start_control , Toast.LENGTH_SHORT).show();
                    }
                    // The checked branch also clears the flag. So if onResume's setChecked(false)
                    // did not fire this listener, the flag is still cleared before the user's next
                    // real uncheck.
                    resumeSetCheck = false;
                }else {
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if ((client != null) && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext() , R.string.stop_control , Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    //region 系统处理
    @Override
    protected void onResume() {
        // 视频流地址赋值,并开始读取视频流
        url = "http://";
        url += _deviceIp;
        // Devices whose id contains "1.0" get an explicit 640×480 size in the stream request;
        // others use the server's default size.
        if(_deviceId.contains("1.0")){
            url +=":8080/stream?topic=" + "/hand_trajectory/image_result" + "&width=640&height=480";
        }else{
            url +=":8080/stream?topic=" + "/hand_trajectory/image_result";
        }

        mVideoView.loadUrl(url);

        stopFlag = false;

        // 连接机器人的WebSocket服务
        String robot_ip = _deviceIp;
        // Every resume creates a fresh client, because onPause closes the previous one and sets
        // the field to null.
        URI uri1 = URI.create("ws://" + robot_ip + ":9090");
        // Sets the flag first, so the unchecked event raised by setChecked(false) is consumed and
        // sends no stop command.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri1) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Keeps the instance created by this resume, so the thread can tell whether it has been
        // replaced while connectBlocking waited.
        final JWebSocketClient connectClient = client;
        Thread t = new Thread("sendThread"){
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    connectClient.connectBlocking();
                    // If onPause (which nulls the field) or a later resume ran during the connect,
                    // this stale client is closed and never sends mode-enter.
                    if (connectClient != client) {
                        connectClient.close();
                    } else if (connectClient.isOpen()) {
                        connectClient.send(JSONutils.modeEnter(service));
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes and clears the socket, then sets stopFlag so the Timer tasks stop posting
        // messages until the next resume.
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
        // Loads an empty page before destroying the WebView, so the stream stops loading. The
        // timer is cancelled and queued messages are removed so none are handled after teardown.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    //endregion

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 显示标题栏
                titleLayout.setVisibility(View.VISIBLE);
                // Any touch shows the title bar and restarts its idle count. Returning true
                // consumes the event.
                synchronized (JetRoverGestureControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 显示标题栏
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetRoverGestureControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Fetches one snapshot over HTTP on a new thread and saves it as a JPEG in the photo folder.
     * The number is one more than the highest number in the existing names, read between the first
     * "_" and the first double space: "IMG _07  12-30-05.jpg" yields 7, so the next file is number
     * 8. Any exception, including a folder that cannot be listed, ends the thread silently.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String _deviceUrl = "http://";
                    _deviceUrl += _deviceIp;
                    String _deviceUrlTemp1 = _deviceUrl;
                    _deviceUrlTemp1 += ":8080/snapshot?topic=" + "/hand_trajectory/image_result";
                    InputStream openStream = new URL(_deviceUrlTemp1).openStream();
                    if (openStream != null) {
                        // 将从流中获取的数据转为Bitmap图片
                        bmp = BitmapFactory.decodeStream(openStream);
                        // 关闭网络流
                        openStream.close();
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间

                        String str = formatter.format(curDate);

                        File fp = new File(SearchDeviceActivity.photofile_path);
                        File[] files = fp.listFiles();
                        int fileNameCnt = 1;
                        int len = files.length;
                        for (int i = 0; i < len; i++) {
                            int fpos = files[i].getName().indexOf("_");
                            int ene = files[i].getName().indexOf("  ");
                            String id = files[i].getName().substring(fpos + 1, ene);
                            if (Integer.parseInt(id) >= fileNameCnt) {
                                fileNameCnt = Integer.parseInt(id) + 1;
                            }
                        }

                        // Numbers below 10 are zero-padded to two digits, e.g. 8 becomes "_08".
                        if (fileNameCnt < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + fileNameCnt + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + fileNameCnt + "  " + str + ".jpg");
                        }
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);// 把位图输出到指定的文件中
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

    private void disconnectAllSocket() {
        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the field here is what makes a connect thread still in progress close its
            // own client instead of using it.
            client = null;
        }
    }

    /**
     * Builds a call_service request to /hand_gesture/set_running with args.data set to the flag.
     * It is sent only when the client is open; JSON errors are ignored.
     */
    public void sendRunningCmd(boolean running){
        try {
            JSONObject obj = new JSONObject();
            obj.put("op","call_service");
            obj.put("service","/hand_gesture/set_running");
            JSONObject args = new JSONObject();
            args.put("data",running);
            obj.put("args",args);
            System.out.println(obj.toString());

            if ((client != null) && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {

        }

    }

    //云台发送复位指令
    public void sendRestHeadCmd() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("op","publish");
            obj.put("topic","/tellavan_controller/set_head_absolute");
            JSONObject msg = new JSONObject();
            JSONObject rotation = new JSONObject();
            rotation.put("x",0.0);
            rotation.put("y",0.3);
            rotation.put("z",0.0);
            msg.put("rotation",rotation);
            msg.put("duration",0.5);
            obj.put("msg",msg);
            Log.i("tellavan3",obj.toString());
            if ((client != null) && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {

        }
    }
    //region 按钮处理
    @Override
    public void onBackPressed() {
        // Sends mode-exit while the socket is still open; finishing then leads to onPause, which
        // closes it.
        if ((client != null) && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // 退出当前界面
                if ((client != null) && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                this.finish();
                break;
            case R.id.hide_view:
                // 隐藏VideoView的顶部标题栏
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                // 联系我们
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap is given the WebView; on a true result the toast shows
                // the photo folder path.
                boolean isTrue = DisplayUtils.getBitmap(mVideoView);
                if (isTrue) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.instruction_btn:
                GestureTipPromptDialog.createDialog(getFragmentManager(),0);
                break;
        }
    }

    //endregion
    //region Timer定时执行
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from creation. While stopFlag is set (after
        // onPause) each tick returns at once and posts nothing. View changes are made only through
        // mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag == true) return;
                synchronized (JetRoverGestureControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The bar hides after 501 visible ticks, about 25 s without a touch. A hidden
                    // bar keeps its count at zero.
                    if (cntTitle > 500) {
                        Message msgshow_hid_title = new Message();
                        msgshow_hid_title.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgshow_hid_title);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                Message msgshow_hid_title = new Message();
                msgshow_hid_title.what = MSG_SEND_TASK;
                mHandler.sendMessage(msgshow_hid_title);

                timerCnt++;
                // Every 6 ticks (300 ms) MSG_HALF_SECOND is posted. The handler sends a heartbeat
                // on its 7th such message, about every 2.1 s.
                if (timerCnt >= 6) {
                    msgshow_hid_title = new Message();
                    msgshow_hid_title.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgshow_hid_title);
                    timerCnt = 0;
                }

                timerURL++;
                // Every 101 ticks (about 5 s) MSG_HIDE_HANDSHAKE is posted; MsgCallBack has no
                // case for it, so it falls to default.
                if (timerURL > 100) {
                    Message msgshow_handshake = new Message();
                    msgshow_handshake.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msgshow_handshake);
                    timerURL = 0;
                }
            }
        }, 0, 50);// 每50ms执行一次
    }
    //endregion


    //region 消息处理
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            // Runs on the main thread, where the Handler was created in onCreate, so it can change
            // views and use the client field.
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        if ((client != null) && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // selectModeBck keeps the last accepted mode, so a failure can restore
                    // selectMode to it.
                    selectModeBck = selectMode;

                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
    //endregion
}
