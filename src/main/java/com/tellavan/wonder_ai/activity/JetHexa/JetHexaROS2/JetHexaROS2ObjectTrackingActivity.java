/*
 * Shows the robot's object-tracking camera stream in a WebView and controls tracking over a
 * WebSocket on port 9090 using JSON service calls. onResume loads the stream URL, builds a fresh
 * client, connects it on a background thread and sends the mode-enter message; onPause disconnects
 * it, and the back key or left button sends mode-exit before finishing. The user turns tracking on
 * and off with a switch, sets a color threshold with a seek bar saved in shared preferences, and
 * picks a target color by dragging a circle over the video. The picked point is sent as a fraction
 * of the video size, then the robot is polled for the color it found, and an RGB reply paints the
 * color circle. A 50 ms timer counts toward auto-hiding the title bar and a heartbeat, and posts
 * messages to a Handler callback that does the UI work on the main thread.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.NormalInstructionDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.weight.ColorCircle;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetHexaROS2ObjectTrackingActivity extends Activity implements View.OnClickListener {

    /**
     * The what codes handled by MsgCallBack; in this class the timer posts the title-hide and
     * half-second codes, and handleRecvMsg posts the two color-result codes.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;

    /**
     * Filled from the "deviceip" intent extra and used to build both the video stream URL and the
     * WebSocket URI.
     */
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 50 ms timer ticks toward the next half-second message; handleRecvMsg also resets it
     * after a color reply, from the socket's callback.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; when it reaches 4, about every two seconds, a heartbeat is sent
     * and it restarts at 0.
     */
    private int Heartbeat = 0;
    private int selectMode = 0, selectModeBck = 0;
    /**
     * Number of timer ticks the title bar has stayed visible; the timer thread and the touch
     * listeners both write it, so every access locks on the activity.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * While true, the timer task returns at once without counting; onResume sets it back to false.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * Set just before onResume forces the switch off, so the unchecked callback that this can
     * cause returns without sending a stop request; checking the switch also clears it.
     */
    private boolean resumeSetCheck = false;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private boolean m_TaskFlag;
    private Handler mHandler;
    private WebView mVideoView;
    private LinearLayout videoLayout;

    /**
     * service
     */
    private String service = "object_tracking";
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private ImageView circlePicker;
    private LinearLayout instructionLayout;

    /**
     * 坐标
     */
    private float preX = 0f, preY= 0f;

    /**
     * 更换颜色
     */

    private Button getColorBtn;
    /**
     * True between the first and second press of the choose-color button; while set, touches on
     * the video move the picker instead of showing the title bar.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by handleRecvMsg when a three-part RGB reply arrives; the polling thread reads it to
     * stop asking early and clears it.
     */
    private boolean hasGetColor = false;

    /**
     * Slide seek bar
     */

    private int red, green, blue;
    private ColorCircle colorCircle;
    private SeekBar colorSeek;
    /**
     * Tracking threshold, loaded from shared preferences and kept in step with the seek bar; the
     * seek bar maps it to progress as value*100-5.
     */
    private double colorValue = 0.35;
    private TextView colorThresholdValueTv;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private float colorX = 0f, colorY = 0f;
    /**
     * Vertical offset subtracted from the touch y before it is stored as the picked point, and
     * added to the picker's allowed bottom edge.
     */
    private int offsetX = 0, offsetY = 80;
    private int videoWidth = 0, videoHeight = 0;
    private String url;
    /**
     * Multiplier from the measured video height to the assumed video width; setVideoShow picks 1.6
     * or 1.33 from the device id.
     */
    private double adjustValue = 1.33;
    private int video_Width = 640;
    /**
     * Stream height used to compute the WebView's initial scale; 480 unless the device id says
     * otherwise.
     */
    private int video_Height = 480;
    private SharedPreferences sp;
    private SwitchButton switchButton;


    /**
     * WS SERVICE
     */
    JWebSocketClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethextros2_linefollow);

        // Created on the main thread, so MsgCallBack runs on the main looper and may touch views
        // even when messages come from the timer or socket threads.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.ros_car_title4);
        titleLayout = findViewById(R.id.titleView);

        // Must come after the intent extras are read, because it chooses the video height and
        // width multiplier from _deviceId.
        setVideoShow();

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);

        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);
        switchButton = findViewById(R.id.switch_button);

        // Checking the switch sends a running=true request for the service, unchecking sends
        // running=false; both are skipped without a toast if the socket is not open.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    if (client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunning(service, true ));
                        Toast.makeText(getBaseContext(),R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }else {
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client!=null&&client.isOpen()){
                        client.send( JSONutils.sendRunning( service, false ) );
                        Toast.makeText(getBaseContext(),R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        sp = getSharedPreferences("rosspider", MODE_PRIVATE);
        colorValue = sp.getFloat("rosspider_follow_color", 0.35f);
        // Rounds the stored float to two decimals, which also removes float widening noise such as
        // 0.35f read back as 0.3499999940395355.
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Set before the listener is attached, so restoring the saved value does not send a
        // threshold request; 0.35 gives progress 30.
        colorSeek.setProgress((int)Math.round(colorValue*100)-5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above: progress 30 gives (30+5)/100 = 0.35, so the
                // smallest value the bar can send is 0.05.
                double value = (progress+5)/100d;
                sendColorThreshold(value);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;
                // commit() writes synchronously, so the stored value is current even if the
                // activity dies right after the drag.
                sp.edit().putFloat("rosspider_follow_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both calls need views found above; the timer starts here once per creation, not on each
        // resume.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    private void setVideoShow() {
        if (_deviceId != null) {
            // Only ids containing "400" or "480" change the defaults; any other or null id keeps
            // height 480 and multiplier 1.33.
            if (_deviceId.contains("400")) {
                video_Height = 400;
                adjustValue = 1.6;
            }
            else if (_deviceId.contains("480")) {
                video_Height = 480;
                adjustValue = 1.33;
            }
        }

        mVideoView = (WebView)findViewById(R.id.video);
        // The scale is the smaller of the width-based and height-based percentages; for a
        // 1920x1080 screen and height 480, 1920*100/640*3/4.2 ≈ 214.3 and 1080*100/480 = 225, so
        // the initial scale is 214.
        double screenRatio = MainActivity.screenWidth*100.0/640*3/4.2;
        double screenRatioVH = MainActivity.screenHigh*100.0/video_Height;
        screenRatio = Math.min(screenRatioVH, screenRatio);
        mVideoView.setInitialScale((int) screenRatio);
    }

    @Override
    protected void onResume() {

        //0.加载视频webview
        StringBuilder sb = new StringBuilder();
        sb = sb.append("http://");
        sb = sb.append(_deviceIp);
        // MJPEG-style stream of the tracking result topic served on port 8080 of the robot.
        sb = sb.append(":8080/stream?topic=/object_tracking/image_result");
        url = sb.toString();
        mVideoView.loadUrl(url);
        stopFlag = false;

        //1.创建wesocket并获取相关的地址信息（wesocket）
        URI uri1 = URI.create("ws://" + _deviceIp + ":9090");
        // Set before forcing the switch off so any resulting unchecked callback does not send a
        // stop request on the new connection.
        resumeSetCheck = true;
        switchButton.setChecked(false);

        //2.创建wesocket的链接实例
        client = new JWebSocketClient(uri1) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        //3.开始去链接wesocket
        final JWebSocketClient wsClient = client;
        // The connection runs off the main thread because connectBlocking waits on network I/O.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    wsClient.connectBlocking();
                    // If another onResume replaced client while this connect was blocking, the
                    // older socket is closed instead of entering the mode twice.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()){
                        wsClient.send(JSONutils.modeEnter(service));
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
        // Each pause drops the socket; onResume always builds a new client, so the mode-enter
        // message is sent again on every resume.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loads a blank page before destroying so the stream request stops before the WebView is
        // released.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        // Drops queued timer messages so none run against the destroyed WebView after this point.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    private void handleRecvMsg(String message) {
        Log.d("robotapp4",message);
        // Measures the video area once, on the first message received, using the WebView's height
        // and the width multiplier.
        if (videoHeight ==0){
            videoHeight = (int) (mVideoView.getBottom()-mVideoView.getTop());
            videoWidth = (int) ((mVideoView.getBottom()-mVideoView.getTop()) * adjustValue);
        }
        try {
            JSONObject maincjsonObject = new JSONObject(message);
            String topic = maincjsonObject.getString("service");
            // Only replies whose service name contains get_target_color are handled; other
            // messages are only logged.
            if (topic.contains("get_target_color")) {
                JSONObject values = maincjsonObject.getJSONObject("values");
                Boolean success = values.getBoolean("success");
                String msg = values.getString("message");
                if (success) {
                    String[] rgbStr = msg.split(",");
                    if (rgbStr.length==3){
                        int red = Integer.parseInt(rgbStr[0]);
                        int green = Integer.parseInt(rgbStr[1]);
                        int blue = Integer.parseInt(rgbStr[2]);
                        // Packs "r,g,b" into an opaque ARGB int; "255,128,0" gives 0xff000000 |
                        // 0xff0000 | 0x8000 | 0 = 0xffff8000.
                        int color = 0xff000000;
                        color |= (red << 16); // red
                        color |= (green << 8); // green
                        color |= blue;
                        onColorChanged(color);
                        hasGetColor = true;
                        Message msg2 = new Message();
                        msg2.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg2);
                        timerCnt = 0;
                    }else {
                        Message msg2 = new Message();
                        msg2.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * 设置视频的点击
     */
    public void setVideoViewTouch() {
        //点击videoLayout显示标题
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                // Resets the title-bar idle count under the same lock the timer uses.
                synchronized (JetHexaROS2ObjectTrackingActivity.this) { cntTitle = 0; }
                return true;
            }
        });


        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside picking mode a touch on the video only shows the title bar and restarts
                // its hide countdown.
                if (startGetColor==false) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetHexaROS2ObjectTrackingActivity.this) { cntTitle = 0; }
                }else{
                    Log.i("robotapp5","w:"+v.getWidth()+"----h:"+v.getHeight());
                    Log.i("robotapp5","x:"+event.getX()+"----y:"+event.getY());
                    Log.i("robotapp5","videoLeft:"+mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+
                            "---videoRight:"+mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                    Log.i("robotapp5","width:"+MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);

                    colorX = event.getX();
                    // The stored point is shifted up by offsetY and never goes below 25: a touch
                    // at y=100 gives 25, a touch at y=200 gives 120.
                    colorY = ((event.getY()-offsetY)>25)?(event.getY()-offsetY):25;

                    // Remeasured on each touch so the bounds and the ratios in sendColorXY follow
                    // the current layout.
                    videoHeight = (int) (mVideoView.getBottom()-mVideoView.getTop());
                    videoWidth = (int) ((mVideoView.getBottom()-mVideoView.getTop()) * adjustValue);
                    Log.i("robotapp5","video_width:"+videoWidth+"----video_height:"+videoHeight);


                    // Only drag events move the picker, but every event in picking mode updates
                    // colorX and colorY above.
                    if (event.getAction()== MotionEvent.ACTION_MOVE){
                        // keep the 25px picker radius inside the video area
                        if (pointInRect(event.getX(), event.getY(), 0,0,videoWidth-
                                25,videoHeight+offsetY- 25)){
                            float x = (float) (event.getX()+mVideoView.getLeft()- 25);
                            float y = 0;
                            // Near the top edge the picker is pinned to the video's top; otherwise
                            // its y is the touch y moved into parent coordinates, less the radius
                            // and offsetY.
                            if (event.getY()<offsetY+ 25){
                                y = mVideoView.getTop();
                            }else {
                                y = (float) (event.getY()+mVideoView.getTop()- 25-offsetY);
                            }
                            if (x>0) {
                                circlePicker.setX(x);
                            }else {
                                circlePicker.setX(mVideoView.getLeft());
                            }
                            if (y>0) {
                                circlePicker.setY(y);
                            }else {
                                circlePicker.setY(mVideoView.getTop());
                            }
                            Log.i("robotapp5","区域里");
                        }else {
                            Log.i("robotapp5","区域外 ");
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still handles its
                // own touch processing.
                return false;
            }

        });
    }

    /**
     * Converts the picked point to fractions of the measured video size and sends them to
     * set_target_color; x=320 on a width of 640 gives 0.5.
     */
    private void sendColorXY(float x, float y) {
        preX = x;
        preY = y;
        float width = videoWidth;
        float height = videoHeight;
        // With a zero width or height the ratio is not finite, keep2DoubleValue returns it
        // unrounded, and JSONObject.put throws for it, so the empty catch below is reached and
        // nothing is sent.
        double rateX = keep2DoubleValue(x/width);
        double rateY = keep2DoubleValue(y/height);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_target_color");

            JSONObject args = new JSONObject();
            JSONObject pos = new JSONObject();
            pos.put("x", rateX);
            pos.put("y", rateY);
            pos.put("z", 0);
            args.put("data", pos);
            jsonObject.put("args",args);
            System.out.println(jsonObject.toString());
            Log.i("robotapp2",jsonObject.toString());
            // Sends only on an open socket; otherwise the built request is just logged.
            if (client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }

        } catch (Exception e) {

        }
    }
    /**
     * Sends the same set_target_color service with x and y both -1 and z 0.
     */
    private void sendClearColor() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_target_color");

            JSONObject args = new JSONObject();
            JSONObject pos = new JSONObject();
            pos.put("x", -1);
            pos.put("y", -1);
            pos.put("z", 0);
            args.put("data", pos);
            jsonObject.put("args",args);
            System.out.println(jsonObject.toString());
            Log.i("robotapp2",jsonObject.toString());
            if (client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks the robot for its current target color with empty args; the reply arrives through
     * onMessage and is parsed by handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/get_target_color");

            JSONObject args = new JSONObject();
            jsonObject.put("args",args);
            System.out.println(jsonObject.toString());
            Log.i("robotapp2",jsonObject.toString());
            if (client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the seek-bar value as the data field of set_threshold, unrounded, while the label
     * shows it rounded.
     */
    private void sendColorThreshold(double value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/object_tracking/set_threshold");

            JSONObject args = new JSONObject();
            args.put("data", value);
            jsonObject.put("args",args);
            System.out.println(jsonObject.toString());
            Log.i("robotapp2",jsonObject.toString());
            if (client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rounds half-up to two decimals from the exact binary value of the double, so 0.345 (stored
     * as 0.34499999…) becomes 0.34; NaN or infinity make BigDecimal throw and the input is
     * returned unchanged.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = null;
        try {
            b = new BigDecimal(value);
            value = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 返回事件
     */
    @Override
    public void onBackPressed() {
        // Tells the robot to leave the mode before finishing; if the socket is closed the activity
        // still finishes.
        if (client!=null&&client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    /**
     * android 点击监听实现方法
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                if (client!=null&&client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.choose_color_btn:
                // First press enters picking mode: the button shows the confirm text and the
                // picker appears centered on the video.
                if (startGetColor==false){
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Starts the picked point at the WebView's center; the picker view is placed
                    // 25 px up and left so its center lies on that point.
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                }else {
                    // Second press leaves picking mode and sends the last picked point.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    // Cleared before sending so an earlier reply cannot stop the polling loop
                    // below.
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);

                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                // poll the robot for the picked color until it answers or 4 tries pass
                                sleep(800);
                                // At most four get requests, one every 500 ms after an 800 ms
                                // wait, about 2.8 s in all; a reply setting hasGetColor ends the
                                // loop at the next check.
                                for (int i = 0; i < 4; i++) {
                                    if (hasGetColor==true){
                                        hasGetColor = false;
                                        break;
                                    }
                                    sendGetColorCmd();
                                    sleep(500);
                                }

                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }
                break;

            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.select_color_tip));
                break;
            default:
                break;
        }
    }


    /**
     * Splits an ARGB int into channel fields; 0xffff8000 gives red 255, green 128, blue 0, and the
     * alpha byte is ignored.
     */
    public void onColorChanged(int color) {
        red = (color & 0xff0000) >> 16;
        green = (color & 0xff00) >> 8;
        blue = color & 0xff;

        Log.d("robotapp2","R : = "+red);
        Log.d("robotapp2","G : = "+green);
        Log.d("robotapp2","B : = "+blue);
        colorCircle.setCircleColor(color);
    }

    /****************************************************************************
     -------------------机器人通信部分--------------
     ****************************************************************************/
    /**
     * 定时隐藏标题栏并产生半秒心跳消息
     */
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms, starting immediately; all UI changes go
        // through mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag == true) return;
                synchronized (JetHexaROS2ObjectTrackingActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms, about 25 s, of a visible title bar posts a
                    // hide message.
                    if (cntTitle > 20 * 25) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                timerCnt++;
                // Ten ticks of 50 ms post one half-second message.
                if (timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

            }
        }, 0, 50);
    }

    /****************************************************************************
     -------------------消息Handler部分--------------
     ****************************************************************************/
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the main thread; any code not listed falls through and is still reported as
            // handled.
            switch (msg.what) {

                //隐藏视屏标题
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;

                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second messages, about every two seconds, send one heartbeat if
                    // the socket is open.
                    if (Heartbeat >= 4) {
                        if (client!=null&&client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // SUCCESS saves selectMode as the backup, FAIL restores selectMode from it.
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_COUNT_CHANGE:
                    // Shows whole seconds left from a 5 s countdown of 20 counts per second:
                    // startGetColorCnt 40 gives "3s".
                    countDownTv.setText(String.valueOf(5-startGetColorCnt/20)+"s");
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    }


    /**
     * Bounds are inclusive, so a point exactly on an edge counts as inside; the drag check passes
     * left and top 0 with right videoWidth-25 and bottom videoHeight+offsetY-25.
     */
    private boolean pointInRect(float x, float y, float left, float top, float right, float bottom){
        if (x < left ) {
            return false;
        }
        if (x > right ) {
            return false;
        }
        if (y < top ) {
            return false;
        }
        if (y > bottom ) {
            return false;
        }
        return true;

    }

    /**
     * Same inclusive test with the rectangle anchored at the origin.
     */
    private boolean pointInRect(float x, float y, int width, int height){
        if (x < 0) {
            return false;
        }
        if (x > width ) {
            return false;
        }
        if (y < 0 ) {
            return false;
        }
        if (y > height ) {
            return false;
        }
        return true;

    }


}
