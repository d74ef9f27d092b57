/*
 * Runs the object-tracking screen for a networked robot. It shows the device's processed camera
 * stream in a WebView from port 8080 and talks to the device over a WebSocket on port 9090 with
 * JSON messages. The user picks a target color by dragging a picker over the video and confirming;
 * the touch point is sent as fractions of the video size, and the device is then polled until it
 * answers with the RGB it sampled. A seek bar sets and stores a color threshold, a switch starts
 * or stops tracking, and one 50 ms timer drives both heartbeats and hiding the title bar.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.weight.ColorCircle;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ROSOrinObjectTrackingActivity extends Activity implements View.OnClickListener {
    JWebSocketClient client;
    private String _deviceIp = "";

    private WebView mVideoView;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private TextView titleTv, colorThresholdValueTv;
    private ColorCircle colorCircle;
    private Button getColorBtn;
    private LinearLayout countDownLayout;
    private LinearLayout instructionLayout;
    private TextView countDownTv;
    private ImageView circlePicker;
    private SwitchButton switchButton;
    private SeekBar colorSeek;

    private Handler mHandler;
    /**
     * Message codes handled by MsgCallBack on the main thread; background threads post these
     * instead of touching views or the heartbeat counter directly.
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

    private String url;
    private int timerCnt = 0;

    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat is sent each time it reaches 4.
     */
    private int Heartbeat = 0;
    private int selectMode = 0, selectModeBck = 0;
    /**
     * Counts 50 ms timer ticks while the title bar is visible; touches reset it, and it is guarded
     * by the activity's monitor because the timer thread and the UI thread both write it.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private int timerURL = 0;
    private boolean m_TaskFlag;
    /**
     * Set just before onResume unchecks the switch so that this programmatic change does not send
     * a stop-tracking command; the switch listener clears it again.
     */
    private boolean resumeSetCheck = false;
    private int red, green, blue;
    private String service  = "object_tracking";
    /**
     * Last point passed to sendColorXY, so an identical repeat is not sent twice.
     */
    private float preX = 0, preY = 0;
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by handleRecvMsg when the device reports a color; the polling thread in onClick reads it
     * to stop sending requests early.
     */
    private boolean hasGetColor = false;
    /**
     * Threshold in the range the seek bar produces, (0 + 5) / 100 = 0.05 upward; it is persisted
     * in SharedPreferences under rosorin_follow_color.
     */
    private double colorValue = 0.35;
    private float colorX = 0, colorY = 0;

    private int offsetX = 0;
    /**
     * Vertical distance in pixels between the WebView's touch coordinates and the video picture;
     * touch y values are reduced by it before use.
     */
    private int offsetY = 80;
    /**
     * Displayed video size in pixels, derived from the WebView height and the stream's aspect
     * ratio; zero until first computed.
     */
    private int videoWidth = 0, videoHeight = 0;

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color);
        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.rosorin_title3) ;

        titleLayout = findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Initial zoom is a percentage that makes the stream fit both ways, and the smaller factor
        // wins. For example, screen 1920x1080 with a 640x480 stream gives (980 * 100) / 480 ≈
        // 204.2 and 576000 / 2688 ≈ 214.3, so the scale is 204.
        double scale1 = ((MainActivity.screenHigh - 100) * 100) / ((double)MainActivity.videoHeight);
        double scale2 = (MainActivity.screenWidth * 3 * 100) / ((double)(MainActivity.videoWidth * 4.2));

        double scale = Math.min(scale1, scale2);
        mVideoView.setInitialScale((int) scale);

        colorCircle = (ColorCircle) findViewById(R.id.color_circle);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        getColorBtn = (Button) findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        countDownTv = (TextView) findViewById(R.id.count_down_tv);
        circlePicker = (ImageView) findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking sends a start-running command and unchecking sends a stop command, each
                // only while the socket is open.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // Swallows the one uncheck that onResume triggers itself.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        sp = getSharedPreferences("rosorin", MODE_PRIVATE);
        // The float is widened and rounded to two places, because 0.35f as a double is
        // 0.34999999403953552 and would otherwise display that way.
        colorValue = sp.getFloat("rosorin_follow_color", 0.35f);
        colorValue = (double) keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the listener's mapping: 0.35 gives progress 35 - 5 = 30, and (30 + 5) / 100
        // gives back 0.35.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is offset by 5, so progress 0 means 0.05. Each change is sent to the
                // device, shown, and committed to preferences at once.
                double e = (i + 5)  / 100.0;
                sendColorThreshold(e);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(e)));
                colorValue = e;
                sp.edit().putFloat("rosorin_follow_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setVideoViewTouch();

        //定时任务开启
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {

        // The stream URL adds an explicit size only when MainActivity.recvFlag is set, using
        // MainActivity's video width and height.
        url = "http://";
        url += _deviceIp;
        if (MainActivity.recvFlag) {
            url += ":8080/stream?topic=/object_tracking/image_result&width=" +
                    MainActivity.videoWidth + "&height=" +
                    MainActivity.videoHeight;
        } else {
            url += ":8080/stream?topic=/object_tracking/image_result";
        }

        mVideoView.loadUrl(url);
        stopFlag = false;

        String wsUrl = "ws://" + _deviceIp + ":" + "9090";
        URI uri = URI.create(wsUrl);
        // Must be set before setChecked(false) so the listener treats that change as silent.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // A fresh client is built on every resume because onPause closes and drops the previous
        // one; incoming text goes to handleRecvMsg on the socket's thread.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }

        };
        // The connect runs on its own thread because connectBlocking waits for the handshake.
        // Comparing with the field afterwards spots a pause, which nulls client, or a later
        // resume, which replaces it; that stale connection is closed rather than used. Otherwise
        // the device is told to enter the mode and sent a first heartbeat.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        //进入模式
                        wsClient.send(JSONutils.modeEnter(service));
                        wsClient.send(JSONutils.sendHeartBeat(service));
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
        // Closing the socket here and setting stopFlag makes the timer skip title counting and
        // heartbeat posts until the next resume.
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

        // Blanks the page and clears the cache before destroying the WebView.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Stops the 50 ms timer and drops queued messages so that no callback reaches views after
        // destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles device replies on the socket thread. Only services whose name contains
     * get_target_color are handled, and only when values.success is true. Malformed JSON or
     * non-numeric parts are caught and logged.
     */
    private void handleRecvMsg(String recMsg) {
        Log.d("tellavan4", recMsg);

        try {
            JSONObject jsonObject = new JSONObject(recMsg);
            String service = jsonObject.getString("service");
            if (service.contains("get_target_color")) {
                JSONObject recMsg2 = jsonObject.getJSONObject("values");
                Boolean dataIsRight = recMsg2.getBoolean("success");
                String msg = recMsg2.getString("message");
                if (dataIsRight) {
                    // message holds the picked color as "r,g,b"
                    String[] split = msg.split(",");
                    if (split.length == 3) {
                        int r = Integer.parseInt(split[0]);
                        int g = Integer.parseInt(split[1]);
                        int b = Integer.parseInt(split[2]);
                        // Packs an opaque ARGB int; for example r=255, g=128, b=0 gives
                        // 0xFFFF8000.
                        r = (0xff<<24) | (r<<16);
                        r = r | (g<<8);
                        int color = r | b;
                        onColorChanged(color);
                        // Flags success for the polling thread and resets the half-second tick
                        // counter.
                        hasGetColor = true;
                        Message message = new Message();
                        message.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(message);
                        timerCnt = 0;
                    } else {
                        Message message = new Message();
                        message.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(message);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoViewTouch() {
        // Touches on the surrounding layout only show the title bar and restart its hide
        // countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinObjectTrackingActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside picking mode a touch only reveals the title bar. In picking mode it
                // records the touch point for sendColorXY and, during a drag, moves the picker
                // image.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (ROSOrinObjectTrackingActivity.this) { cntTitle = 0; }
                } else {
                    Log.i("tellavan5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("tellavan5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("tellavan5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() +"---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("tellavan5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    colorX = event.getX();
                    // y is shifted up by offsetY and kept at least 25; for example, touch y 200
                    // gives colorY 120, and touch y 90 gives 25.
                    colorY = event.getY() - offsetY > 25 ? event.getY() - offsetY : 25;
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    // Width comes from the WebView's height times the stream aspect ratio, for
                    // example 600 * 640 / 480 = 800.
                    videoWidth = (mVideoView.getBottom() - mVideoView.getTop()) * MainActivity.videoWidth / MainActivity.videoHeight;
                    Log.i("tellavan5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The picker only follows drags that stay inside the video area, less its
                        // 25 px half-size.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth - 25, videoHeight + offsetY - 25)) {
                            float x = event.getX() + mVideoView.getLeft() - 25;
                            // The picker's top-left sits 25 px above and left of the point. For
                            // touch y 200 that is top + 95, which equals colorY 120 - 25 + top;
                            // touches above offsetY + 25 pin it to the WebView top.
                            float y = event.getY() < (offsetY + 25) ? mVideoView.getTop() : event.getY() + mVideoView.getTop() - 25 - offsetY;
                            circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y > 0 ? y : mVideoView.getTop());
                            Log.i("tellavan5", "区域里"  );
                        } else {
                            Log.i("tellavan5", "区域外 "   );
                        }
                    }
                }
                // Returning false leaves the event to the WebView's own handling.
                return false;
            }
        });
    }

    /**
     * Sends the picked point as fractions of the video size, rounded to two places; for example, x
     * 400 of width 800 is 0.5. A repeat of the previous point returns before anything is sent.
     */
    private void sendColorXY(float x, float y) {
        if (x == preX && y == preY) {
            return;
        }
        preX = x;
        preY = y;
        // Computes the video size here too when no touch has done so yet.
        if (videoWidth == 0 || videoHeight == 0) {
            videoHeight = mVideoView.getBottom() - mVideoView.getTop();
            videoWidth = videoHeight * MainActivity.videoWidth / MainActivity.videoHeight;
        }
        double _x = keep2DoubleValue(preX / videoWidth);
        double _y = keep2DoubleValue(preY / videoHeight);
        try {
            JSONObject cmdObject = new JSONObject();
            cmdObject.put("op","call_service");
            cmdObject.put("service","/object_tracking/set_target_color");

            JSONObject argsObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("x",_x);
            dataObject.put("y",_y);
            dataObject.put("z",0);
            argsObject.put("data",dataObject);

            cmdObject.put("args",argsObject);
            // JSON errors are ignored, and nothing is sent while the socket is closed.
            System.out.println(cmdObject.toString());

            if (client != null && client.isOpen()) {
                client.send(cmdObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends -1 for both coordinates to the same set_target_color service, outside the 0 to 1 range
     * that sendColorXY produces.
     */
    private void sendClearColor() {
        try {
            JSONObject cmdObject = new JSONObject();
            cmdObject.put("op","call_service");
            cmdObject.put("service","/object_tracking/set_target_color");

            JSONObject argsObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("x",-1);
            dataObject.put("y",-1);
            dataObject.put("z",0);
            argsObject.put("data",dataObject);

            cmdObject.put("args",argsObject);
            System.out.println(cmdObject.toString());

            if (client != null && client.isOpen()) {
                client.send(cmdObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks the device for its sampled target color with empty args; the answer arrives
     * asynchronously in handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject cmdObject = new JSONObject();
            cmdObject.put("op","call_service");
            cmdObject.put("service","/object_tracking/get_target_color");

            JSONObject argsObject = new JSONObject();

            cmdObject.put("args",argsObject);
            System.out.println(cmdObject.toString());

            if (client != null && client.isOpen()) {
                client.send(cmdObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the threshold as the single data argument of set_threshold.
     */
    private void sendColorThreshold(double value) {
        try {
            JSONObject cmdObject = new JSONObject();
            cmdObject.put("op","call_service");
            cmdObject.put("service","/object_tracking/set_threshold");

            JSONObject argsObject = new JSONObject();
            argsObject.put("data",value);

            cmdObject.put("args",argsObject);
            System.out.println(cmdObject.toString());

            if (client != null && client.isOpen()) {
                client.send(cmdObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rounds half-up to two decimals through BigDecimal's exact binary value, so 0.125 gives 0.13.
     * Non-finite input makes the BigDecimal constructor throw, and the input is then returned
     * unchanged.
     */
    private double keep2DoubleValue(double value) {
        double newValue;
        BigDecimal value1;
        try{
            // 保留两位小数的值
            value1 =new BigDecimal(value);
            value1 = value1.setScale(2, BigDecimal.ROUND_HALF_UP);
            newValue = value1.doubleValue();
            return newValue;
        } catch(Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Last downloaded snapshot and the stream being written, shared with getBitmap's background
     * thread.
     */
    private Bitmap bmp;
    private FileOutputStream photofile = null;

    /**
     * On a background thread, fetches a single snapshot of the result topic, decodes it and saves
     * it as a JPEG at quality 100 in SearchDeviceActivity.photofile_path. Any exception ends the
     * attempt with no message.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {

                    String bitmapurl = "http://";
                    bitmapurl += _deviceIp;
                    bitmapurl += ":8080/snapshot?topic=/object_tracking/image_result";

                    URL url_jt =  new URL(bitmapurl);
                    InputStream input_jt = url_jt.openStream();

                    if (null == input_jt) {
                        return;
                    }
                    bmp= BitmapFactory.decodeStream(input_jt);

                    input_jt.close();

                    SimpleDateFormat timesdf = new SimpleDateFormat("HH-mm-ss");
                    String time = timesdf.format(new Date(System.currentTimeMillis()));

                    int i, j;
                    int maxindex = 1,temp;
                    File f = new File(SearchDeviceActivity.photofile_path);
                    File[] files = f.listFiles();
                    // next free image number after the highest existing one
                    for(File name : files)
                    {
                        i = name.getName().indexOf("_");
                        j = name.getName().indexOf("  ");
                        temp = Integer.parseInt(name.getName().substring(i+1, j));
                        if(temp>=maxindex) maxindex = temp + 1;
                    }
                    // Numbers below 10 are zero-padded to two digits, giving "IMG _08
                    // HH-mm-ss.jpg".
                    if(maxindex<10)photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0"+maxindex+"  " + time + ".jpg");
                    else photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _"+maxindex+"  " + time + ".jpg");

                    if (null != photofile) {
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
                        // Cleared so that the field never points at a closed stream.
                        photofile = null;
                    }

                } catch (Exception e) {
                }
            }


        }.start();
    }

    /**
     * Nulling client in finally, even if close throws, makes every send guard skip and lets the
     * connect thread recognise its client as stale.
     */
    private void disconnectAllSocket() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the device to leave the mode before finishing, while the socket is still open;
        // onPause closes it afterwards.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    /**
     * 按钮点击监听器
     *
     * @param v 点击的按钮view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回按钮
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }

                finish();
                break;
            case R.id.choose_color_btn:
                // The first press enters picking mode and centres the picker on the video. The
                // second press confirms: it sends the point, then polls.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // The point starts at the view center; the picker is drawn 25 px up and left.
                    colorX = mVideoView.getWidth() / 2;
                    colorY = mVideoView.getHeight() / 2;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);

                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.deep_rec_button_unpress));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX, colorY);
                    // After 500 ms, sends up to 10 get_target_color requests 100 ms apart and
                    // stops as soon as hasGetColor turns true, clearing it on the way out. At most
                    // about 1.5 s passes in total.
                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                for (int i = 0; i < 10; i++) {
                                    if (hasGetColor) { //已经成功获取颜色值
                                        hasGetColor = false;
                                        return;
                                    }
                                    sendGetColorCmd();
                                    Thread.sleep(100);
                                }
                            }catch (Exception e){ }
                        }
                    }.start();

                }

                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // Toasts the save folder or a failure depending on the boolean
                // DisplayUtils.getBitmap returns for the WebView.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }

                break;
            //隐藏按钮
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }


    /**
     * Splits the packed color into the red, green and blue fields and paints the preview circle;
     * the alpha byte is ignored.
     */
    public void onColorChanged(int color) {
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);
        Log.d("tellavan2","R : = " + red);
        Log.d("tellavan2","G : = " + green);
        Log.d("tellavan2","B : = " + blue);

        colorCircle.setCircleColor(color);

    }

    @SuppressLint("HandlerLeak")
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    // Half-second ticks: a heartbeat goes out on every fourth, which is every 2 s
                    // while the socket is open.
                    Heartbeat++;

                    if (Heartbeat >= 4)
                    {
                        if (client != null && client.isOpen())
                        {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success keeps the current mode as the backup; failure rolls selectMode back
                    // to it.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);

                    break;
                case MSG_HIDE_HANDSHAKE:

                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_COUNT_CHANGE:
                    // Shows whole seconds left from 5, assuming 20 counts per second; for example,
                    // 40 counts shows "3s".
                    countDownTv.setText(String.valueOf(5 - (startGetColorCnt) / 20) +"s");
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(),R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(),R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Ticks every 50 ms from the start on a Timer thread and posts UI work through mHandler. After
     * more than 500 visible ticks, about 25 s, the title is hidden. Every 10 ticks, 500 ms, a
     * MSG_HALF_SECOND is posted. Nothing happens while stopFlag is set.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) return;

                synchronized (ROSOrinObjectTrackingActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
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
                if (timerCnt >= 10)
                {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }

        }, 0, 50);

    }
    /**
     * Bounds are inclusive on all four sides, so a point exactly on an edge counts as inside.
     */
    private boolean pointInRect(float x, float y, float sx, float sy, float ex, float ey) {
        if (x < sx){
            return false;
        } else if (x > ex) {
            return false;
        } else if (y < sy) {
            return false;
        } else if (y > ey) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same test with the rectangle anchored at 0,0 and integer far corners.
     */
    private boolean pointInRect(float x, float y, int ex, int ey) {
        if (x < 0){
            return false;
        } else if (x > ex) {
            return false;
        } else if (y < 0) {
            return false;
        } else if (y > ey) {
            return false;
        } else {
            return true;
        }
    }
}
