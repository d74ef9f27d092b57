/*
 * Shows the robot's gesture camera stream in a WebView and turns the hand_gesture function on and
 * off over a WebSocket on port 9090 of the intent's device IP. Each onResume reloads the stream
 * and resets the switch without sending a stop. It then connects a new client on a background
 * thread, which sends mode-enter followed by a head pose. onPause closes the socket and halts the
 * timer work through stopFlag. One 50 ms Timer drives the title bar's auto-hide, a heartbeat and
 * other counters by posting messages to a main-thread handler, and touching the video restarts the
 * hide countdown.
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

public class JetHexaStandardGestureActivity extends Activity implements View.OnClickListener {

    // 定义定时消息事件
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE   = 0x02;
    public static final int MSG_SEND_TASK   = 0x03;
    public static final int MSG_HIDE_ATTITUDE   = 0x04;
    public static final int MSG_HALF_SECOND   = 0x05;
    public static final int MSG_DISTANCE_UPDATA   = 0x06;

    public static final int MSG_PLAYTYPE_SUCCESS   = 0x07;
    public static final int MSG_PLAYTYPE_FAIL   = 0x08;

    private String _deviceIp = "";

    /**
     * Written only by the getBitmap thread, then compressed into the numbered photo file.
     */
    private Bitmap bmp;

    private WebView mVideoView;

    private TextView titleText ;

    private TextView startFuncTv;
    private LinearLayout videoLayout;
    private RelativeLayout  titleLayout ;

    private Handler mHandler;

    private FileOutputStream photofile;
    /**
     * Flipped on every MSG_SEND_TASK, so it changes state every 50 ms tick.
     */
    private boolean m_TaskFlag;

    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages toward the next heartbeat.
     */
    private int Heartbeat = 0;

    private int selectMode = 0;
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into this backup, and MSG_PLAYTYPE_FAIL restores
     * selectMode from it.
     */
    private int selectModeBck = 0;
    /**
     * Counts the ticks the title bar has stayed visible. The timer thread and the touch listener
     * both change it, and each holds the activity's lock while doing so.
     */
    private int cntTitle = 0;
    private SwitchButton switchButton;
    Timer timerShow = new Timer();

    JWebSocketClient client;
    /**
     * Set in onPause and cleared in onResume; while it is true, each timer tick returns at once.
     */
    private boolean stopFlag = false;
    /**
     * Counts ticks toward the next MSG_HIDE_HANDSHAKE post.
     */
    private int timerURL = 0;
    /**
     * Set by onResume just before it unchecks the switch, so the listener treats that reset as
     * local and sends no stop.
     */
    private boolean resumeSetCheck = false;
    private String url;

    /**
     * Service name used for mode enter and exit, the heartbeat and the set_running switch
     * messages.
     */
    private String service = "hand_gesture";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jethexa_switchbutton_share);
        mHandler = new Handler(new MsgCallBack());

        Intent it = getIntent();
        _deviceIp = it.getStringExtra("deviceip");

        titleLayout = findViewById(R.id.titleView);

        mVideoView = (WebView)findViewById(R.id.video);
        // Takes the smaller of 100*screenHigh/480 and 100*screenWidth*7/5760. For example, 1080
        // high gives 225 and 2340 wide gives 284.375, so the initial scale is 225.
        double real_width = Math.min((100.0*MainActivity.screenHigh / 480.0),(100*MainActivity.screenWidth*7/(576.0 *10)));
        mVideoView.setInitialScale((int)(real_width));

        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.gesture_control);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking the switch starts the function only when connected, and the toast
                // appears only when a message was sent. It also clears resumeSetCheck so later
                // unchecks act normally.
                if(isChecked){
                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_control, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else{
                    // Swallows the uncheck that onResume itself causes, then clears the flag so
                    // the next real uncheck sends a stop.
                    if( resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_control, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/hand_gesture/image_result";
        // The stream page is reloaded on every resume, so it resumes after the activity returns to
        // the foreground.
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {

                Log.e("JWebSClientService", message);
            }
        };
        final JWebSocketClient wsClient = client;
        Thread thread = new Thread("sendThread") {

            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If onPause set client to null, or a newer resume replaced it, during the
                    // connect, this socket is stale and is closed.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if(wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                        // Spaces mode-enter and the head command by 100 ms; client is checked
                        // again afterwards because onPause may have run during the sleep.
                        Thread.sleep(100);
                        if (wsClient == client) {
                            sendRestHeadCmd();
                        }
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
        disconnectAllSocket();
        // The timer thread keeps running, but this flag makes each tick return at once until the
        // next onResume.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Replaces the stream with an empty page, clears the cache and destroys the view.
        // mVideoView is null afterwards, so nothing may use it after onDestroy.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        // Cancelling the timer stops new ticks; this also drops messages already queued, so the
        // handler does not act after destroy.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video shows the title bar and restarts its hide countdown;
                // returning true consumes the event.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaStandardGestureActivity.this) { cntTitle = 0; }
                return true;
            }

        });
    }


    /**
     * On its own thread, fetches one snapshot of the gesture topic over HTTP and decodes it. It
     * then saves it as a JPEG at quality 100 under the next free number in the photo folder. Every
     * exception is swallowed.
     */
    private void getBitmap(){
        new Thread() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    String urlPhoto = "http://";
                    urlPhoto = urlPhoto + _deviceIp;
                    urlPhoto = urlPhoto + ":8080/snapshot?topic=/hand_gesture/image_result";

                    inputStream = new URL(urlPhoto).openStream();

                    if(null != inputStream){

                        bmp  = BitmapFactory.decodeStream(inputStream);

                        inputStream.close();
                        //得到当前系统时间并更改时间格式
                        long sysTime = System.currentTimeMillis();
                        String sysTimeStr = new SimpleDateFormat("HH-mm-ss").format(new Date(sysTime));
                        //遍历文件夹获取最新图片下标
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();

                        // Each name is parsed between the first "_" and the first double space.
                        // For example, "IMG _05  10-20-30.jpg" yields 5, so picNumber becomes 6,
                        // one above the highest number found.
                        int picNumber = 1;
                        for(File file : files)//遍历
                        {
                            //截取图片名并转换为数字
                            int nStart = file.getName().indexOf("_");
                            nStart = nStart + 1 ;
                            int nEnd = file.getName().indexOf("  ");
                            String strStart = file.getName().substring(nStart,nEnd);
                            if(Integer.parseInt(strStart) >= picNumber)//通过循环找到最新图片的下标
                            {
                                picNumber = Integer.parseInt(strStart) + 1;
                            }
                        }

                        // Numbers below 10 are zero-padded to two digits, matching the names the
                        // parsing loop reads.
                        if(picNumber < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + picNumber + "  " + sysTimeStr + ".jpg");
                        }else{
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + picNumber + "  " +sysTimeStr + ".jpg");
                        }

                        if(null != photofile){
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try
                            {
                                photofile.flush();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            try
                            {
                                photofile.close();
                            }
                            catch (IOException e)
                            {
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



    private void disconnectAllSocket(){
        try {
            if(client != null){
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The finally block sets client to null even when close throws, so a pending connect
            // thread sees the mismatch and closes its socket.
            client = null;
        }

    }

    /**
     * Calls /hand_gesture/set_running with the flag; the switch listener sends its messages
     * through JSONutils.sendRunning instead.
     */
    public void sendRunningCmd(boolean data){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/hand_gesture/set_running");
            JSONObject argsObject = new JSONObject();
            argsObject.put("data",data);
            jsonObject.put("args",argsObject);
            System.out.println(jsonObject.toString());
            if(client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e){

        }
    }

    /**
     * Publishes an absolute head rotation of x 0, y 0.3, z 0 with duration 0.5 to the head
     * controller topic. It is sent only if the socket is open, and JSON errors are swallowed.
     */
    public void sendRestHeadCmd(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","publish");
            jsonObject.put("topic","/jethexa_controller/set_head_absolute");
            JSONObject msgObject = new JSONObject();
            JSONObject rotationObject = new JSONObject();
            rotationObject.put("x",0.0);
            rotationObject.put("y",0.3);
            rotationObject.put("z",0.0);
            msgObject.put("rotation",rotationObject);
            msgObject.put("duration",0.5);

            jsonObject.put("msg",msgObject);

            Log.i("tellavan3",jsonObject.toString());
            if(client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the gesture mode before finishing; if the socket is closed, the exit message is
        // skipped.
        if(null != client && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                if(null != client && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;

            case R.id.instruction_btn:
                GestureTipPromptDialog.createDialog(getFragmentManager(), 0);
                break;
            case R.id.video_take_photo:
                // Saves the WebView's current picture via DisplayUtils; on success the toast shows
                // the photo folder path.
                boolean getPhoto = DisplayUtils.getBitmap(mVideoView);
                if(getPhoto)
                {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;

        }
    }
    private void SetTimerTaskShowHide() {

        //重复执行的计时器任务

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag){
                    return;
                }
                // The activity's lock keeps this check-and-count from interleaving with a touch
                // that resets cntTitle.
                synchronized (JetHexaStandardGestureActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // After 501 ticks of 50 ms, about 25 s without a touch, the handler is asked
                    // to hide the title bar.
                    if(cntTitle > 500){
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every 6th tick, about every 300 ms, posts MSG_HALF_SECOND.
                if(timerCnt >= 6){

                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                timerURL++;
                // Every 101st tick, about every 5.05 s, posts MSG_HIDE_HANDSHAKE.
                if(timerURL > 100){
                    Message msgURL = new Message();
                    msgURL.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msgURL);
                    timerURL = 0;
                }

            }
        }, 0, 50);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // The count passes 6 on the 7th MSG_HALF_SECOND, 42 ticks or about 2.1 s; a
                    // heartbeat is then sent if the socket is open.
                    Heartbeat++;
                    if (Heartbeat > 6)
                    {
                        if(client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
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

}
