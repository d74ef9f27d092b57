/*
 * Android screen that shows a live camera stream from a robot in a WebView and drives the robot's
 * "object_tracking" service over a WebSocket. onResume builds the stream URL and a WebSocket on
 * port 9090 from the device IP passed in the intent, connects on a background thread and sends a
 * mode-enter message; onPause closes the socket again. One 50 ms Timer posts messages to a Handler
 * on the main thread, which hides the title bar after about 25 seconds without a touch and sends
 * periodic heartbeats. A switch turns tracking on or off, and the colour and tag buttons send
 * set-target service calls only while that switch is on.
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

public class JetHexaStandardObjectTrackActivity extends Activity implements View.OnClickListener{
    /**
     * Message codes handled by MsgCallBack; the 50 ms timer posts MSG_SEND_TASK,
     * MSG_HIDE_VIDEO_TITLE, MSG_HALF_SECOND and MSG_HIDE_HANDSHAKE.
     */
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    //视频相关
    private WebView mVideoView;
    /**
     * Created in onCreate on the main thread, so every message the timer thread posts here is
     * handled on the UI thread.
     */
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private String url;
    //获取WebSocket-----------------------------------------
    JWebSocketClient client;
    /**
     * Filled from the "deviceip" intent extra and used for the stream URL, the snapshot URL and
     * the WebSocket URI.
     */
    private String _deviceIp = "" ;
    private boolean m_TaskFlag;
    /**
     * Counts MSG_HALF_SECOND messages on the main thread; a heartbeat is sent on every seventh
     * one.
     */
    private int Heartbeat =0;
    /**
     * Changed only on the timer thread; counts 50 ms ticks up to 6 before a MSG_HALF_SECOND is
     * posted.
     */
    private int timerCnt = 0;
    /**
     * Changed only on the timer thread; counts ticks until MSG_HIDE_HANDSHAKE is posted.
     */
    private int timerURL = 0;

    private Bitmap bmp;
    private FileOutputStream photofile;
    private SwitchButton switchButton;
    /**
     * Mirrors the switch state; the colour and tag buttons check it before sending a target.
     */
    private boolean BooleanSwitchButton = false;
    private int selectMode = 0;
    /**
     * Holds the last confirmed selectMode; MSG_PLAYTYPE_FAIL copies it back and
     * MSG_PLAYTYPE_SUCCESS refreshes it.
     */
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; it is shared by the timer thread and the touch
     * listeners, so every access holds the activity's lock.
     */
    private int cntTitle = 0;
    /**
     * One timer thread for the activity's lifetime, started in onCreate and cancelled in
     * onDestroy.
     */
    Timer timerShow = new Timer(); //50ms 定时器

    /**
     * Set in onPause and cleared in onResume; while set, each timer tick returns at once, so all
     * tick counts stay frozen.
     */
    private boolean stopFlag = false ;
    private LinearLayout ll_color;
    /**
     * Service name passed to JSONutils for the mode-enter, mode-exit, heartbeat and running
     * messages.
     */
    private String service = "object_tracking";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethexa_obj_tracking);

        Log.e("VideoActivity" , "onCreate");

        mHandler = new Handler(new MsgCallBack());
         titleLayout = findViewById(R.id.titleView);
        //视频相关设置
        mVideoView = (WebView) findViewById(R.id.video) ;

        // Initial WebView zoom in percent, fitting a 640x480 frame into the screen height or into
        // 70% of the screen width, whichever is smaller. Example: screen 1080 high and 2340 wide
        // gives 225 and 255.9, so the scale is 225%.
        double scaleHigh = MainActivity.screenHigh *100.0 / 480;
        double scaleWidth = MainActivity.screenWidth *7*100.0 / 640/10;
        double scaleMin = Math.min(scaleHigh , scaleWidth);
        mVideoView.setInitialScale((int) scaleMin);
        videoLayout = findViewById(R.id.video_layout);
        ll_color = findViewById(R.id.ll_color);
        //开关
        switchButton = findViewById(R.id.switch_button) ;
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                // Any state change resets the colour highlight to the neutral shape, so an earlier
                // colour or tag choice no longer shows.
                ll_color.setBackground(getDrawable(R.drawable.vision_color_shape));
                if(client!=null&&  client.isOpen()) {
                    // Sends the new on/off state to the service; if the socket is not open the
                    // change stays local, and only the toast shows.
                    client.send(JSONutils.sendRunning(service , isChecked));
                }
                if(isChecked) {
                    Toast.makeText(getBaseContext(), R.string.start_target_tip, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getBaseContext(), R.string.stop_target_tracking, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //获取ip
        Intent intent = getIntent() ;
        // Read once here; onResume reuses it on every return to the screen.
        _deviceIp = intent.getStringExtra("deviceip") ;
        //不消失时间计算相关
        setVideoViewTouch();
        //隐藏和显示- 定时器 50ms
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt and reloaded on each resume, so the video restarts after the
        // screen has been paused.
        url= "http://";
        url+=_deviceIp;
        url+=":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Incoming messages are only logged; no reply from the robot changes this screen's state.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                //message就是接收到的消息
                Log.e("JWebSClientService", message);
            }
        };

        // Captures the client made on this resume, so the thread below can tell if onPause has
        // since cleared or replaced the field.
        final JWebSocketClient connectClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                     // Blocks this background thread, not the UI, until the handshake finishes or
                     // fails; failures are printed and the mode-enter message is not sent.
                     connectClient.connectBlocking();
                    if(connectClient.isOpen()){
                        // If the activity paused, or paused and resumed, while connecting, this
                        // connection is stale: it is closed instead of entering the mode twice.
                        if (connectClient == client) {
                            connectClient.send(JSONutils.modeEnter(service)) ;
                        } else {
                            connectClient.close();
                        }
                     }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }


    @Override
    protected void onPause() {
        //删除webSocket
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
        //退出VideoActivity , 清空WebView
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        //关闭计数器
        timerShow.cancel();
        // Drops queued messages, such as a pending title hide, so none reaches views after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //颜色识别
    public void sendRunningColorCmd(String colorName){
        try{
            JSONObject parentParam = new JSONObject();
            parentParam.put("op" , "call_service");
            parentParam.put("service" , "/object_tracking/set_target_color");

            JSONObject childParam =new JSONObject();
            childParam.put("color_name" , colorName);
            parentParam.put("args" , childParam);

            System.out.println(parentParam.toString());
            if(client!=null&& client.isOpen()){
                client.send(parentParam.toString());
            }
        }catch (Exception e){

        }
    }

    //标签识别
    public void sendRunningTagCmd(int colorName){
        try{
            JSONObject parentParam = new JSONObject();
            parentParam.put("op" , "call_service");
            parentParam.put("service" , "/object_tracking/set_target_apriltag");

            JSONObject childParam =new JSONObject();
            childParam.put("tag_id" , colorName);
            parentParam.put("args" , childParam);

            System.out.println(parentParam.toString());
            if(client!=null&& client.isOpen()){
                client.send(parentParam.toString());
            }
        }catch (Exception e){

        }
    }
    //消息处理
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                //周期进入消息
                case MSG_SEND_TASK:
                    // Flips every 50 ms, as each timer tick posts this message.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                //隐藏name
                case MSG_HIDE_VIDEO_TITLE:
                     titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every 6 ticks (300 ms), and the count must pass 6,
                    // so a heartbeat goes out on every 7th message, about every 2.1 seconds.
                    Heartbeat++;
                    if(Heartbeat >6){
                        if( client!=null&&  client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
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
    //设置mVideoView点击事件响应
    public void  setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                // Restarts the 25-second hide countdown; the lock matches the timer thread's.
                synchronized (JetHexaStandardObjectTrackActivity.this) { cntTitle = 0; }
                // Returning true consumes the touch, so the layout does not handle it further.
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaStandardObjectTrackActivity.this) { cntTitle = 0; }
                // Consuming the event here keeps touches from reaching the WebView itself, so a
                // tap only shows the title bar.
                return true;
            }
        });
    }
    /**
     * Downloads one snapshot of the tracking image on a new thread and saves it as a numbered JPEG
     * in SearchDeviceActivity.photofile_path; any exception, including a failed download, is
     * swallowed and nothing is saved.
     */
    private void getBitmap() {
         new Thread(){
            public void run() {
                try {
                    String deviceIp = "http://" + _deviceIp;
                    String s = deviceIp + ":8080/snapshot?topic=/object_tracking/image_result";
                    InputStream stream = new URL(s).openStream();
                    if (stream != null) {
                        bmp = BitmapFactory.decodeStream(stream);
                        Log.d("niubility", "bmp : =" + bmp);
                        stream.close();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String hms = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                        File file = new File(SearchDeviceActivity.photofile_path);
                        File[] mediaFiles = file.listFiles();
                        String filename = null;
                        int fileNumber = 1;
                        // Finds the next photo number by parsing the text between the first "_"
                        // and the first double space of each existing name. Example: "IMG _07
                        // 12-30-45.jpg" yields 7, so fileNumber becomes 8. A name lacking either
                        // marker makes substring or parseInt throw, and the outer catch ends the
                        // save.
                        for (int i = 0, length = mediaFiles.length; i < length; i++) {
                            int indexFile = mediaFiles[i].getName().indexOf("_");
                            int indexSpace = mediaFiles[i].getName().indexOf("  ");
                            filename = mediaFiles[i].getName().substring(indexFile + 1, indexSpace);
                            if (Integer.parseInt(filename) >= fileNumber) {
                                fileNumber = Integer.parseInt(filename) + 1;
                            }
                        }
                        // Numbers below 10 get a leading zero, e.g. "IMG _08  hh-mm-ss.jpg". The
                        // name keeps the "_" and double-space markers that the scan above parses.
                        if (fileNumber < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + fileNumber + "  " + hms + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + fileNumber + "  " + hms + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; the stream is flushed and
                            // closed even if either step fails, and the field is cleared so no
                            // stale stream stays open.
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
    private void disconnectAllSocket(){
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even when close throws, so the null checks elsewhere skip sending and the
            // connect thread's identity check fails.
            client = null;
        }
    }
    public void onBackPressed() {
        if(client!=null&&  client.isOpen()){
            // The mode-exit message must go out before finish, because finishing runs onPause,
            // which closes the socket.
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
    @Override
    public void onClick(View v) {
        // Colour and tag buttons act only while tracking is switched on; the command is sent only
        // if the socket is open, but the highlight changes either way.
        switch (v.getId()){
            case R.id.left_button:
                if(client!=null&&  client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // A true result means a photo was saved; the toast then shows the folder path.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext() , getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext() , R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.bt_blue:
                if(BooleanSwitchButton ) {
                    if (client != null && client.isOpen()) {
                        sendRunningColorCmd("blue");
                    }
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_blue));
                }else{
                    Toast.makeText(getBaseContext() , R.string.please_open_target_tracking ,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_green:
                if(BooleanSwitchButton ) {
                    if (client != null && client.isOpen()) {
                        sendRunningColorCmd("green");
                    }
                    Toast.makeText(getBaseContext(), R.string.start_tracking_target, Toast.LENGTH_SHORT).show();
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_green));
                }else{
                    Toast.makeText(getBaseContext() , R.string.please_open_target_tracking ,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_red:
                if(BooleanSwitchButton ) {
                    if (client != null && client.isOpen()) {
                        sendRunningColorCmd("red");
                    }
                    Toast.makeText(getBaseContext(), R.string.start_tracking_target, Toast.LENGTH_SHORT).show();
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_red));
                }else{
                    Toast.makeText(getBaseContext() , R.string.please_open_target_tracking ,Toast.LENGTH_SHORT).show();
                }
                break;
            case  R.id.tag_num_1:
                if(BooleanSwitchButton ) {
                    if (client != null && client.isOpen()) {
                        sendRunningTagCmd(1);
                    }
                    Toast.makeText(getBaseContext(), R.string.start_tracking_target, Toast.LENGTH_SHORT).show();
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_1));
                }else{
                    Toast.makeText(getBaseContext() , R.string.please_open_target_tracking ,Toast.LENGTH_SHORT).show();
                }
                break;
            case  R.id.tag_num_2:
                if(BooleanSwitchButton ) {
                    if (client != null && client.isOpen()) {
                        sendRunningTagCmd(2);
                    }
                    Toast.makeText(getBaseContext(), R.string.start_tracking_target, Toast.LENGTH_SHORT).show();
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_2));
                }else{
                    Toast.makeText(getBaseContext() , R.string.please_open_target_tracking ,Toast.LENGTH_SHORT).show();
                }
                break;
            case  R.id.tag_num_3:
                if(BooleanSwitchButton ) {
                    if (client != null && client.isOpen()) {
                        sendRunningTagCmd(3);
                    }
                    Toast.makeText(getBaseContext(), R.string.start_tracking_target, Toast.LENGTH_SHORT).show();
                    ll_color.setBackground(getDrawable(R.drawable.fpv_color_shape_3));
                }else{
                    Toast.makeText(getBaseContext() , R.string.please_open_target_tracking ,Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    //定时器 50ms 隐藏操作
    private void SetTimerTaskShowHide(){
        // Starts at once and repeats with a fixed delay of 50 ms on the Timer's own thread; views
        // are changed only through mHandler messages.
        timerShow.schedule(new TimerTask() {
            public void run() {
                //50ms 定时器
                if(stopFlag){
                    return;
                }
                 synchronized (JetHexaStandardObjectTrackActivity.this) {
                 // A visible title counts up; a hidden one keeps the count at 0, so the countdown
                 // starts fresh each time the bar is shown.
                 if(titleLayout.getVisibility() == View.VISIBLE){
                     cntTitle++;
                     // More than 500 ticks of 50 ms is 501 ticks, about 25 seconds, before the
                     // hide message is posted.
                     if(cntTitle > 500){//25秒
                         Message message = new Message();
                         message.what = MSG_HIDE_VIDEO_TITLE;
                         mHandler.sendMessage(message);
                         cntTitle = 0;
                     }
                }else{
                     cntTitle = 0;
                }
                 }

               //50ms 定时器
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                //6*50ms
                timerCnt++;
                // Every 6 ticks, i.e. every 300 ms, the heartbeat counter on the main thread is
                // advanced.
                if(timerCnt>=6){
                    Message msgHalf = new Message();
                    msgHalf.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgHalf);
                    timerCnt = 0;
                }

                timerURL++;
                // Posted once every 101 ticks, about every 5 seconds.
                if(timerURL>100){
                    Message msgURL = new Message();
                    msgURL.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msgURL);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

}
