/*
 * Shows an object-tracking video stream from a device address in a WebView and lets the user turn
 * color or face tracking on and off by sending service calls over a WebSocket. Each onResume
 * reloads the stream and opens a new socket on a background thread, which sends an enter request
 * once connected. onPause sends exit and closes the socket. The two switches are kept mutually
 * exclusive, and the three color images choose the target that is sent whenever color tracking is
 * on. A 50 ms Timer shares the title counter with the touch listener under the activity's lock and
 * posts messages to a main-thread Handler, which hides the title bar after an idle period and
 * sends a periodic heartbeat.
 */
package com.tellavan.wonder_ai.activity.JetMax;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalInstructionDialog;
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

/**
 * onClick dispatches by view id, so any view that has this activity as its click listener is
 * handled there.
 */
public class JetMaxObjectTrackActivity extends Activity implements View.OnClickListener {

    /**
     * What codes read by MsgCallBack; the timer posts MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK and
     * MSG_HALF_SECOND, and the remaining codes are only handled there.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    private WebView mVideoView;
    /**
     * Flipped by MSG_SEND_TASK on each 50 ms tick, so its value alternates every tick.
     */
    private boolean m_TaskFlag;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private TextView startFuncTv;
    /**
     * Stream address, rebuilt from _deviceIp on every onResume.
     */
    private String url;

    /**
     * Current WebSocket: replaced in onResume and set to null in disconnectAllSocket; the connect
     * thread compares its own reference with this field to tell whether it is still the live
     * connection.
     */
    JWebSocketClient client;
    /**
     * Read from the "deviceip" extra in onCreate; every URL here is built from it, and it is
     * passed on unchanged to SetThresholdActivity.
     */
    private String _deviceIp = "";
    private int timerCnt = 0;               //定时器调用次数
    private int Heartbeat = 0;               //定时器心跳


    private Handler mHandler;

    /**
     * Backup pair: a success message copies selectMode into selectModeBck, and a failure message
     * restores selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Number of 50 ms ticks the title bar has stayed visible; both the Timer thread and the touch
     * listener change it, so it is only used under the activity's monitor.
     */
    private int cntTitle = 0;

    /**
     * One Timer per activity instance: it is scheduled once in onCreate and cancelled in
     * onDestroy, and a cancelled java.util.Timer accepts no new tasks.
     */
    Timer timerShow = new Timer();
    /**
     * True between onPause and onResume; while it is set, the timer task returns at once, so
     * counters freeze and no messages are posted.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;


    private ImageView redImg;
    private ImageView greenImg;
    private ImageView blueImg;

    private SwitchButton colorSwitchButton;
    private SwitchButton faceSwitchButton;

    // 0表示没选颜色，1表示红色，2表示绿色，3表示蓝色
    private int currentColor = 0;

    // 恢复界面时复位开关，跳过一次关闭回调
    private boolean resumeSetCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jetmax_obj_tracking);

        // Handler(Callback) binds to the looper of the calling thread, here the main thread, so
        // MsgCallBack may change views even though the messages come from the Timer thread.
        mHandler = new Handler( new MsgCallBack());
        _deviceIp = this.getIntent().getStringExtra("deviceip");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Example: with screenHigh 1080 and screenWidth 1920, ratioWidth = 108000 / 480 = 225 and
        // ratioHigh = 1920 * 700 / 5760 ≈ 233.3, so the smaller value, 225, becomes the initial
        // scale percentage.
        double ratioWidth = (double) MainActivity.screenHigh * 100 / 480;
        double ratioHigh = (double) MainActivity.screenWidth * 100 * 7 / 5760;
        double ratio = Math.min(ratioWidth, ratioHigh);
        mVideoView.setInitialScale((int) ratio);

        // 网页颜色监测点选
        redImg = (ImageView)findViewById(R.id.red_color_iv);
        greenImg = (ImageView)findViewById(R.id.green_color_iv);
        blueImg = (ImageView)findViewById(R.id.blue_color_iv);


        // Each color image stores its choice in currentColor even with no connection, shows its
        // pressed drawable and resets the other two, and sends the target only while color
        // tracking is on; otherwise the stored choice is sent when the switch is turned on.
        redImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentColor = 1;
                redImg.setImageResource(R.drawable.red_press);
                greenImg.setImageResource(R.drawable.green);
                blueImg.setImageResource(R.drawable.blue);
                if (client != null && client.isOpen()) {
                    // 如果colorSwitchButton按钮打开才执行
                    if (colorSwitchButton.isChecked()){
                        client.send(JSONutils.send_color_track("call_service", "object_tracking/set_target", "red"));
                    }

                }
            }
        });

        // Same pattern as the red image, with currentColor 2.
        greenImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentColor = 2;
                greenImg.setImageResource(R.drawable.green_press);
                redImg.setImageResource(R.drawable.red);
                blueImg.setImageResource(R.drawable.blue);
                if (client != null && client.isOpen()) {
                    // 如果colorSwitchButton按钮打开才执行
                    if (colorSwitchButton.isChecked()){
                        client.send(JSONutils.send_color_track("call_service", "object_tracking/set_target", "green"));
                    }
                }
            }
        });

        // Same pattern, with currentColor 3.
        blueImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentColor = 3;
                redImg.setImageResource(R.drawable.red);
                greenImg.setImageResource(R.drawable.green);
                blueImg.setImageResource(R.drawable.blue_press);
                if (client != null && client.isOpen()) {
                    // 如果colorSwitchButton按钮打开才执行
                    if (colorSwitchButton.isChecked()){
                        client.send(JSONutils.send_color_track("call_service", "object_tracking/set_target", "blue"));
                    }
                }
            }
        });

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        colorSwitchButton = (SwitchButton) findViewById(R.id.color_switch_button);

        // Turning color tracking on first enables the color service and then resends the stored
        // target, so a color picked while the switch was off takes effect now.
        colorSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked == true){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_color", "true"));
                        // currentColor 0 matches no case, so no target is sent and the toast below
                        // asks the user to pick a color.
                        switch (currentColor){
                            case (1):{
                                client.send(JSONutils.send_color_track("call_service", "object_tracking/set_target", "red"));
                                break;
                            }
                            case (2):{
                                client.send(JSONutils.send_color_track("call_service", "object_tracking/set_target", "green"));
                                break;
                            }
                            case (3):{
                                client.send(JSONutils.send_color_track("call_service", "object_tracking/set_target", "blue"));
                                break;
                            }
                        }
                        // 0表示没选颜色，1表示红色，2表示绿色，3表示蓝色
                        if (currentColor == 0){
                            Toast.makeText(getBaseContext(), R.string.start_tracking_select_color, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        }

                    }
                    // Keeps the two modes exclusive: unchecking the face switch goes through the
                    // face listener, which sends the face stop request when connected.
                    if(faceSwitchButton.isChecked()){
                        faceSwitchButton.setChecked(false);
                    }

                    resumeSetCheck = false;

                }
                else {
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    // A user turning the switch off sends set_running_color false; with no open
                    // socket, nothing is sent and no toast appears.
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_color", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        faceSwitchButton = (SwitchButton) findViewById(R.id.face_switch_button);

        // Mirrors the color listener for face tracking, but there is no target to resend and no
        // color check.
        faceSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked == true){

                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_face", "true"));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    // Turning face tracking on switches color tracking off through its listener,
                    // so at most one mode stays checked.
                    if(colorSwitchButton.isChecked()){
                        colorSwitchButton.setChecked(false);
                    }

                    resumeSetCheck = false;
                }
                else {
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }

                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send_data("call_service", "object_tracking/set_running_face", "false"));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Both helpers use titleLayout and videoLayout, so they must run after those views are
        // found above.
        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The result-image stream is reloaded on every resume because the activity may have been
        // paused since the last load.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);

        stopFlag = false;

        // Set only when a switch is on (at most one is), the flag makes the next "off" callback of
        // either switch skip sending a stop request, so forcing the switches off here sends no
        // stop. Any switch turned on clears it, so it never outlives the next user action.
        resumeSetCheck = colorSwitchButton.isChecked() || faceSwitchButton.isChecked();
        colorSwitchButton.setChecked(false);
        faceSwitchButton.setChecked(false);


        // A fresh client is built on every resume because onPause closed and dropped the previous
        // one.
        URI uri = URI.create("ws://" + _deviceIp + ":9090" );

        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);

            }

        };
        // Captured as a final local so the thread keeps the client it started with, even after the
        // field changes.
        final JWebSocketClient wsClient = client;
        // connectBlocking waits for the handshake, so it runs off the main thread.
        new Thread("sendThread"){
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If onPause or a later resume has replaced client by the time the connection
                    // completes, this connection is stale and is closed instead of sending enter.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // 发送进入功能话题
                        wsClient.send(JSONutils.send("call_service", "object_tracking/enter"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause() {

        // exit is sent while the socket is still open, before disconnectAllSocket closes it; in
        // the reverse order, the request could not be sent.
        if (client != null && client.isOpen()) {
            // 发送退出功能话题
            client.send(JSONutils.send("call_service", "object_tracking/exit"));
        }

        disconnectAllSocket();
        // Pauses only the timer's work; the Timer itself keeps firing every 50 ms until onDestroy.
        stopFlag = true;

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 以下清除视频缓存
        mVideoView.loadDataWithBaseURL(null, "",
                "text/html", "utf-8", null);
        // The blank page loaded just above ends the stream before the cache is cleared and the
        // WebView destroyed; the field is then nulled so nothing uses the destroyed view.
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // 停止定时器并清除消息队列
        timerShow.cancel();
        // A null token removes every pending message and callback, so no queued title hide or
        // heartbeat runs after teardown.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its idle count; the lock is
        // the monitor the timer task also uses, so a reset cannot fall between its check and its
        // increment.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxObjectTrackActivity.this) { cntTitle = 0; }
                return true;// 如果不加会当作shortTouch来处理
            }
        });
    }

    /**
     * Written only by the background thread in getBitmap.
     */
    private FileOutputStream photofile;// 输出流
    private Bitmap bmp;

    /**
     * Downloads one snapshot of the result topic on a new thread and saves it as a JPEG in
     * SearchDeviceActivity.photofile_path; any exception, such as a failed download or a name
     * without the expected markers, ends the thread with no message.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // 拼接快照地址
                    String url="http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/object_tracking/image_result";

                    InputStream imgUri = (InputStream) new URL(url).openStream();

                    if (imgUri != null) { // 图片下载成功
                        bmp = BitmapFactory.decodeStream(imgUri);
                        imgUri.close();

                        // 保存图片
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());

                        String photoIndex=null;
                        int photoIndexInt = 1;

                        File picDir = new File(SearchDeviceActivity.photofile_path);
                        File[] files= picDir.listFiles();
                        // The index is read between the first underscore and the first double
                        // space of each name, and the next index is one above the largest found:
                        // with IMG _03 and IMG _12 present it becomes 13, and with an empty folder
                        // it stays 1.
                        for (File f : files){
                            int x = f.getName().indexOf("_");
                            int y = f.getName().indexOf("  ");
                            photoIndex = f.getName().substring(x + 1,y);

                            if(Integer.parseInt(photoIndex) >= photoIndexInt){
                                photoIndexInt = Integer.parseInt(photoIndex)+1;
                            }
                        }

                        // Indices below 10 get a leading zero, so 7 becomes IMG _07 while 13 stays
                        // IMG _13; both parse back to the same number in the scan above.
                        if(photoIndexInt < 10){
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + photoIndexInt + "  "
                                    + formatter.format(curDate) + ".jpg");
                        }
                        else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + photoIndexInt + "  "
                                    + formatter.format(curDate) + ".jpg");
                        }

                        if (photofile != null) {
                            // Quality 100 is the highest value Bitmap.compress accepts; flush and
                            // close are tried separately so that a flush error still lets close
                            // run.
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
            };
        }.start();
    }

    /**
     * close runs inside try, so a failure is only logged, and finally always clears client; later
     * isOpen checks then skip sending, and the connect thread sees that its reference is stale.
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
        // Sends exit while the socket is open, then finishes; onPause still runs afterwards and
        // closes the socket.
        if (client != null && client.isOpen()) {
            // 发送退出功能话题
            client.send(JSONutils.send("call_service", "object_tracking/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            case R.id.instruction_btn: {
                NormalInstructionDialog.createDialog(getFragmentManager(),
                        getString(R.string.object_track_instruction));
                break;
            }
            case R.id.goto_threshold_btn: {
                // Turning color tracking off before leaving sends its stop request through the
                // switch listener, provided no resume skip is pending.
                colorSwitchButton.setChecked(false);

                if (client != null && client.isOpen()) {
                    // 发送退出功能话题
                    client.send(JSONutils.send("call_service", "object_tracking/exit"));
                }

                // SetThresholdActivity receives the same device address under the same extra key.
                intent = new Intent();
                intent.putExtra("deviceip", _deviceIp);
                intent.setClass(getBaseContext(), SetThresholdActivity.class);
                startActivity(intent);

                break;
            }

            // Same exit-then-finish sequence as onBackPressed.
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    // 发送退出功能话题
                    client.send(JSONutils.send("call_service", "object_tracking/exit"));
                }
                finish();
                break;

            case R.id.video_take_photo: {

                // The boolean from DisplayUtils.getBitmap only selects which toast is shown; the
                // success toast also shows the photo folder.
                boolean suc = DisplayUtils.getBitmap(mVideoView);
                if (suc) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Runs on the main thread; returning true marks every message as handled, including unknown
     * codes.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND: // 定时300ms
                    // MSG_HALF_SECOND arrives every 300 ms, and Heartbeat > 6 needs seven of them,
                    // so a heartbeat goes out about every 2.1 s while the socket is open; the
                    // counter resets even when nothing was sent.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.Heartbeat_data("call_service", "object_tracking/heartbeat", "true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Commits the current mode as the fallback for a later failure message.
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

    // 设置定时器：标题栏计时和心跳
    private void SetTimerTaskShowHide() {
        // Timer thread body: the title idle count is kept under the lock, while timerCnt is used
        // only by this thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
                    // 隐藏title
                synchronized (JetMaxObjectTrackActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // cntTitle must pass 500, so the title hides after 501 ticks of 50 ms, about
                    // 25 s with no touch; the hide is posted to the Handler because views belong
                    // to the main thread.
                    if (cntTitle > 500) {
                        Message msg1 = new Message();
                        msg1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg1);
                        cntTitle = 0;
                    }
                }
                else {
                    // While the title is hidden the count stays at 0, so showing it always starts
                    // a full delay.
                    cntTitle = 0;
                }
                }
                // Posted on every tick, even when the title logic above does nothing.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                // 每6次（300ms）发送一次
                timerCnt++;
                if (timerCnt >= 6) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
            }
        }, 0, 50); // 每50ms执行一次
    }

}
