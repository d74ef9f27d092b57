/*
 * Runs a line-following screen for a robot addressed by the "deviceip" extra. It shows the robot's
 * camera stream in a WebView and sends JSON commands over a WebSocket on port 9090. The socket is
 * created and connected on each onResume, announced with a mode-enter message, and closed and
 * nulled in onPause. The switch starts or stops line following, and the colour buttons choose the
 * target colour. Flings on the video turn the head, and a double tap resets it. A 50 ms Timer
 * posts messages to a main-thread Handler, which hides the title bar after about 25 s without a
 * touch and sends a periodic heartbeat.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaStandard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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

public class JetHexaStandardLineFollowActivity extends Activity implements View.OnClickListener{
    /**
     * Message codes for mHandler, handled in MsgCallBack. The timer posts MSG_HIDE_VIDEO_TITLE,
     * MSG_SEND_TASK and MSG_HALF_SECOND.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    /**
     * Both thresholds must be strictly exceeded on the dominant axis in onFling. The distance is
     * in MotionEvent pixels and the velocity in pixels per second as GestureDetector reports it.
     */
    private static final int FLING_MIN_DISTANCE = 20;// 移动最小距离
    private static final int FLING_MIN_VELOCITY = 200;// 移动最小速度
    private Handler mHandler;

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private String _deviceIp ="";
    private boolean m_TaskFlag;
    /**
     * Goes up by two on each MSG_HALF_SECOND, and a heartbeat is sent once it passes 5; see
     * MsgCallBack for the resulting period.
     */
    private int Heartbeat=0;
    /**
     * Counts 50 ms timer ticks and is touched only on the Timer thread; ten ticks make one
     * MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    /**
     * Mirrors the switch state and gates the red and black buttons in onClick.
     */
    private boolean BooleanSwitchButton = false;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private SwitchButton switchButton;
    /**
     * Ticks the title bar has stayed visible. Touch handlers reset it under the activity lock,
     * which the timer also holds while counting.
     */
    private int cntTitle = 0;
    /**
     * A single Timer scheduled once in onCreate and cancelled in onDestroy; a cancelled Timer
     * cannot be scheduled again.
     */
    Timer timerShow = new Timer();
    /**
     * Checked first on every tick, and a true value makes that tick do nothing; onResume sets it
     * false.
     */
    private boolean stopFlag = false;
    private GestureDetector mGestureDetector = null;
    private LinearLayout videoLayout;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_black;
    /**
     * Service name passed to every JSONutils message: mode enter and exit, running and heartbeat.
     */
    private String service = "line_following";
    /**
     * Replaced by a new client on every onResume and set to null in onPause. Every send checks it
     * for null and isOpen() first.
     */
    JWebSocketClient client;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethexa_line_follow);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial WebView scale in percent, taking the smaller of a height factor and a width
        // factor. For example, a 1080 px high, 1920 px wide screen gives 225 and 233.33, so the
        // scale is 225.
        double strri = MainActivity.screenHigh * 100.0 / 480.0;
        double strsi = MainActivity.screenWidth * 100.0 * 7.0 / 5760.0;
        int zoom = (int)Math.min(strri,strsi);
        mVideoView.setInitialScale(zoom);
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        ll_color_red = (LinearLayout)findViewById(R.id.ll_color_red);
        ll_color_black = (LinearLayout)findViewById(R.id.ll_color_black);

        // 悬浮开关
        switchButton = (com.suke.widget.SwitchButton) findViewById(R.id.switch_button);
        // Stores the new state and tells the robot to start or stop. Both branches hide the colour
        // indicators, so a colour shown before must be picked again after a toggle.
        switchButton.setOnCheckedChangeListener(new com.suke.widget.SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(com.suke.widget.SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                if (client!=null&&client.isOpen()){
                    client.send(JSONutils.sendRunning(service,isChecked));
                }
                if (isChecked) {
                    Toast.makeText(getBaseContext(), R.string.start_line_following, Toast.LENGTH_SHORT).show();
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);

                } else {
                    Toast.makeText(getBaseContext(), R.string.stop_line_following, Toast.LENGTH_SHORT).show();
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }
            }
        });
        // Touch listeners go in before the timer starts, since the timer only reads the visibility
        // that they reset.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream is loaded here rather than in onCreate because onStop replaces the page with
        // an empty one.
        String ipaddress = "http://" + _deviceIp;
        String videoUrl = ipaddress + ":8080/stream?topic=/line_following/image_result";
        mVideoView.loadUrl(videoUrl);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A fresh client each time; a client closed in onPause is not reused.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The background thread keeps its own reference so that it can tell afterwards whether the
        // field still holds this client.
        final JWebSocketClient socketClient = client;
        Thread connectSocket = new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    socketClient.connectBlocking();
                    // If onPause nulled the field, or a later onResume replaced it while this
                    // connect was pending, this socket is stale and gets closed. Otherwise mode
                    // enter is the first message sent.
                    if (socketClient != client) {
                        socketClient.close();
                    } else if (socketClient.isOpen()){
                        socketClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        connectSocket.start();
        super.onResume();

    }

    @Override
    protected void onPause() {
        // Only closes the socket; a mode-exit message is sent only from the back key and the left
        // button.
        this.disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The empty page replaces the stream page, so the stream stops loading while the screen
        // is stopped; onResume loads it again and onDestroy destroys the view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        super.onStop();
    }

    /**
     * Close errors are only logged. The finally block nulls the field in every case, so later
     * sends are skipped and a connect still pending closes its own socket.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            client = null;
        }
    }

    @Override
    protected void onDestroy() {
        // removeCallbacksAndMessages(null) drops timer messages already queued, so MsgCallBack
        // does not run for them after destroy.
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }
    /**
     * @功能：云台复位
     * @参数：无
     * @返回值：无
     */
    public void sendRestHeadCmd() {
        try {
            JSONObject publishRestRequest = new JSONObject();
            publishRestRequest.put("op", "publish");
            publishRestRequest.put("topic", "/jethexa_control/set_head_absolute");
            JSONObject msg = new JSONObject();
            JSONObject rotation = new JSONObject();
            rotation.put("x", 0.00);
            rotation.put("y", 0.00);
            rotation.put("z", 0.00);
            msg.put("rotation", rotation);
            msg.put("duration", 0.50);
            publishRestRequest.put("msg", msg);
            Log.i("tellavan3",publishRestRequest.toString());
            if (client!=null&&client.isOpen()){
                client.send(publishRestRequest.toString());
            }
        } catch (Exception e) {
        }
    }
    /**
     * @功能：云台控制
     * @param cmd: 方向
     * @返回值：无
     */
    public void sendHeadCmd(String cmd) {
        // Maps a direction to a 0.1 relative step about y (up/down) or z (left/right), applied
        // over 1 s. For example, "left" gives z = +0.1, and any other string sends a zero step.
        double angle_y = 0.0;
        double angle_z = 0.0;
        if (cmd.equals("up")){
            angle_y = 0.1;
            angle_z = 0;
        }else if (cmd.equals("down")){
            angle_y = -0.1;
            angle_z = 0;
        }else if (cmd.equals("left")){
            angle_y = 0;
            angle_z = 0.1;
        }else if (cmd.equals("right")){
            angle_y = 0;
            angle_z = -0.1;
        }else {
            angle_y = 0;
            angle_z = 0;
        }
        try {
            JSONObject publishRestRequest = new JSONObject();
            publishRestRequest.put("op", "publish");
            publishRestRequest.put("topic", "/jethexa_control/set_head_relatively");
            JSONObject msg = new JSONObject();
            JSONObject rotation = new JSONObject();
            rotation.put("x", 0.00);
            rotation.put("y", angle_y);
            rotation.put("z", angle_z);
            msg.put("rotation", rotation);
            msg.put("duration", 1.00);
            publishRestRequest.put("msg", msg);
            Log.i("tellavan3",publishRestRequest.toString());
            if (client!=null&&client.isOpen()){
                client.send(publishRestRequest.toString());
            }
        } catch (Exception e) {
        }
    }
    /**
     * @功能：WebView触摸事件监听
     * @参数：无
     * @返回值：无
     */
    public void setVideoViewTouch()
    {
        // Any touch on the surrounding layout shows the title bar and restarts its 25 s countdown;
        // returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaStandardLineFollowActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        // Every touch on the video goes only to the gesture detector. Returning true means the
        // WebView itself never handles it, so the page cannot be scrolled or zoomed.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        // 长按触屏后响应
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan3", "onLongPress: " + e.toString());
        }

        // 在触屏后响应
        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetHexaStandardLineFollowActivity.this) { cntTitle = 0; }
            return false;
        }

        // 按住后滑动响应
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // The larger displacement picks the axis, and a tie goes to horizontal. For example, a
            // move from (100,100) to (100,160) with vy = 500 is vertical, exceeds 20 and 200, and
            // y grows downward, so it sends "down".
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e2.getX() - e1.getX())) {
                if (Math.abs(e1.getY() - e2.getY()) > FLING_MIN_DISTANCE &&
                        Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY()){
                        Log.i("tellavan3","down");
                        sendHeadCmd("down");
                    }else{
                        Log.i("tellavan3","up");
                        sendHeadCmd("up");
                    }
                }
            } else {
                if (Math.abs(e1.getX() - e2.getX()) > FLING_MIN_DISTANCE &&
                        Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (e2.getX() > e1.getX()){
                        Log.i("tellavan3","right");
                        sendHeadCmd("right");
                    }else{
                        Log.i("tellavan3","left");
                        sendHeadCmd("left");
                    }
                }
            }
            return false;
        }

        // 抬起触屏后响应
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan3", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetHexaStandardLineFollowActivity.this) { cntTitle = 0; }
            return false;
        }

        // 触屏滑动后响应
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("tellavan3", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        // 手指停留一段时间后响应
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan3", "onShowPress: " + e.toString());
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        // 双击屏幕后响应
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            sendRestHeadCmd();
            return false;
        }

        // 双击过程中的事件响应
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        // 确认单击后响应
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }
    };

    /**
     * Fetches one snapshot on a background thread and saves it as "IMG _NN  HH-mm-ss.jpg". NN is
     * one more than the highest number found between the first "_" and the first double space of
     * existing names, starting at 1 and zero-padded below 10.
     */
    private void getBitmap() {
        Thread mThread = new Thread() {
            public void run() {
                try {
                    String ipaddress = "http://" + _deviceIp;
                    String uuu = ipaddress + ":8080/snapshot?topic=/line_following/image_result";
                    URL url = new URL(uuu);
                    InputStream is = url.openStream();
                    if (is != null) {
                        // 以Bitmap形式来获取返回回来的图片流
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();
                        SimpleDateFormat s = new SimpleDateFormat("HH-mm-ss");
                        String str = s.format(new Date(System.currentTimeMillis()));
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        int length = files.length;
                        int photoNum_pre = 0;
                        int photoNum = 1;
                        for (int j = 0; j < length; j++) {
                            photoNum_pre = files[j].getName().indexOf("_");
                            // For example, existing "IMG _03  …" and "IMG _12  …" give 13. A name
                            // without that pattern throws in substring or parseInt, and the outer
                            // catch silently drops the whole save.
                            int photoNum_back = files[j].getName().indexOf("  ");
                            String photonum_str = files[j].getName().substring(photoNum_pre + 1, photoNum_back);
                            int num_pre = Integer.parseInt(photonum_str);
                            if (num_pre >= photoNum) {
                                photoNum = num_pre + 1;
                            }
                        }
                        if (photoNum < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + photoNum + "  " + str + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + photoNum + "  " + str + ".jpg");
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
        };
        mThread.start();
    }

    @Override
    public void onBackPressed() {
        // Sends mode exit before closing. super.onBackPressed() is not called, so finish() is what
        // closes the screen.
        if (client!=null&&client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回按钮
            case R.id.left_button:
                if (client!=null&&client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            // 联系我们Button
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // 隐藏界面
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            // 拍照
            case R.id.video_take_photo:
                // The boolean returned by DisplayUtils.getBitmap only decides which toast is
                // shown.
                if(DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            //红色键
            case R.id.bt_red:
                // Colour selection works only while line following is switched on. It shows the
                // matching indicator and asks the robot's service to change target colour.
                if (BooleanSwitchButton){
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_black.setVisibility(View.GONE);
                    if (client!=null&&client.isOpen()){
                        sendRunningColorCmd("red");
                    }
                }else {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            //黑色键
            case R.id.bt_black:
                if (BooleanSwitchButton){
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.VISIBLE);
                    if (client!=null&&client.isOpen()){
                        sendRunningColorCmd("black");
                    }
                }else {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
                }
        }
    }
    /**
     * Builds a call_service request whose args carry color_name. Exceptions are swallowed, and
     * nothing is sent unless the socket is open.
     */
    public void sendRunningColorCmd(String color) {
        try {
            JSONObject publishRestRequest = new JSONObject();
            publishRestRequest.put("op", "call_service");
            publishRestRequest.put("service", "/line_following/set_target_color");
            JSONObject msg = new JSONObject();
            msg.put("color_name", color);
            publishRestRequest.put("args", msg);
            System.out.println(publishRestRequest.toString());
            if (client!=null&&client.isOpen()){
                client.send(publishRestRequest.toString());
            }
        } catch (Exception e) {

        }
    }
    /**
     * Runs on the main thread, because the Handler was created in onCreate with that thread's
     * Looper. It is the only place the timer's work touches views.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Heartbeat counts 1→2, 3→4, 5→6, then 7 passes 5: it sends and resets to 0→1.
                    // After that it sends on every third message, so about every 1.5 s.
                    Heartbeat++;
                    if (Heartbeat>5){
                        if (client!=null&&client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    Heartbeat++;
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                // On success the current mode becomes the backup, and on failure the backup is
                // restored.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }

            return true;
        }
    }
    private void SetTimerTaskShowHide() {
        // Ticks every 50 ms from time 0 on the Timer's own thread. It is cancelled in onDestroy.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) {
                    return;
                }
                //要定时执行的代码
                synchronized (JetHexaStandardLineFollowActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 500 ticks × 50 ms = 25 s; the counter restarts after posting.
                    if (cntTitle > 500) {//约25秒后控制界面自动隐藏
                        Message m = new Message();
                        m.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(m);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                // MSG_SEND_TASK goes out on every tick, and MSG_HALF_SECOND on every tenth tick,
                // 500 ms apart.
                Message m = new Message();
                m.what = MSG_SEND_TASK;
                mHandler.sendMessage(m);
                timerCnt++;
                if(timerCnt >= 10) {
                    m = new Message();
                    m.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(m);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

}
