/*
 * Screen that shows the robot's processed line-following video and controls its line follower over
 * a WebSocket. onResume loads the image stream into a WebView and opens a socket to port 9090 on a
 * background thread, then sends a mode-enter message. The switch starts or stops tracking, and the
 * seek bar sets and saves the colour threshold. The colour button shows a picker that follows
 * touches; a second press sends the point and polls for the picked colour, which handleRecvMsg
 * shows in the circle. A 50 ms timer drives title auto-hide and a half-second tick that sends
 * heartbeats; onPause disconnects and onDestroy tears the views and timer down.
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

public class JetHexaROS2LineFollowActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes for mHandler, all handled in MsgCallBack; the timer thread and the socket
     * reply path post them so view changes run on the main thread.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;

    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;

    public static final int MSG_COUNT_CHANGE = 0x09;
    public static final int MSG_HIDE_COUNT = 0x0a;
    public static final int MSG_GET_COLOR_SUCCESS = 0x0b;
    public static final int MSG_GET_COLOR_FAIL = 0x0c;

    /**
     * Flipped by MSG_SEND_TASK.
     */
    private boolean m_TaskFlag;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private String _deviceIp = "";
    private String _deviceId = "";
    private WebView mVideoView;
    /**
     * Counts 50 ms timer ticks; each 10 ticks post one MSG_HALF_SECOND, and a colour reply resets
     * it to 0.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at 4 (about 2 s) a heartbeat is sent and it restarts.
     */
    private int Heartbeat = 0;
    /**
     * selectModeBck keeps the last mode confirmed by MSG_PLAYTYPE_SUCCESS, and MSG_PLAYTYPE_FAIL
     * restores selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private Handler mHandler;

    /**
     * Ticks while the title bar is visible; both the timer thread and the touch handlers change
     * it, so every access locks on the activity.
     */
    private int cntTitle = 0;

    /**
     * Runs the 50 ms task on its own thread from onCreate until onDestroy cancels it.
     */
    Timer timerShow = new Timer();

    /**
     * While true the timer task returns at once; onResume sets it to false.
     */
    private boolean stopFlag = false;

    private TextView titleTv;
    private int timerURL = 0;

    private RelativeLayout titleLayout;

    /**
     * Replaced with a new client on every onResume; the connect thread compares against it to spot
     * a newer client.
     */
    JWebSocketClient client;

    /**
     * Set just before onResume unchecks the switch, so the listener swallows that one unchecked
     * event instead of sending a stop; any checked event also clears it.
     */
    private boolean resumeSetCheck = false;

    private String service = "line_following";

    private LinearLayout videoLayout;

    private ColorCircle colorCircle;
    private Button getColorBtn;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private LinearLayout instructionLayout;
    private ImageView circlePicker;
    private float preX = 0;
    private float preY = 0;

    /**
     * True while the picker is shown; it makes touches on the video move the picker instead of
     * showing the title bar.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;

    /**
     * Set when a colour reply arrives and read by the polling thread, which stops sending requests
     * once it sees it.
     */
    private boolean hasGetColor = false;

    /**
     * Threshold sent to the robot; the seek bar maps it as (progress + 5) / 100, so progress 0
     * gives 0.05.
     */
    private double colorValue = 0.35 ;
    private TextView colorThresholdValueTv;
    private SeekBar colorSeek;
    /**
     * Picker point in WebView coordinates, sent as fractions of videoWidth and videoHeight.
     */
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX = 0;
    /**
     * Pixels taken off touch Y before it is stored and added back when testing the picker's
     * bounds.
     */
    private int offsetY = 80;
    /**
     * Video size on screen: height is the WebView's height and width is that height times
     * adjustValue.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Stream width-to-height ratio: 640/480 is about 1.33, and 640/400 is 1.6.
     */
    private double adjustValue = 1.33;
    /**
     * Stream size in pixels, used only to work out the WebView's initial scale.
     */
    private int video_Width = 640;
    private int video_Height = 480;
    private SharedPreferences sp;
    private String url;
    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethextros2_linefollow);
        // Built on the main thread in onCreate, so every message is handled on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        // The IP builds the stream and socket addresses; the ID only picks the stream height in
        // setVideoShow.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.jetspider_title4);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        setVideoShow();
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
                // Running true is sent, and the toast shown, only when the socket is open; the
                // swallow flag is cleared either way.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // Consumes the uncheck that onResume makes, so returning to the screen sends
                    // no stop command.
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

        // The threshold is kept in the "rosspider" preferences with a default of 0.35.
        sp = getSharedPreferences("rosspider", MODE_PRIVATE);
        colorValue = keep2DoubleValue(sp.getFloat("rosspider_follow_color",0.35f));
        colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar) findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the seek bar mapping: 0.35 gives round(35.0) - 5 = 30. The change listener is
        // attached after this, so the first setProgress sends nothing.
        colorSeek.setProgress((int) Math.round(colorValue*100) - 5);

        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 30 gives 35 / 100.0 = 0.35. Each change is sent at once, shown
                // rounded to two places and committed to preferences.
                double value = (progress + 5) / 100.0;
                sendColorThreshold(value);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;
                sp.edit().putFloat("rosspider_follow_color",(float)colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Touch handlers need videoLayout and mVideoView, so they are set after the views are
        // found; the timer starts last.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    private void setVideoShow() {
        // Device ID text containing "400" selects a 400-high stream with ratio 1.6, and "480" the
        // 480 defaults; any other ID keeps the defaults.
        if (_deviceId != null && _deviceId.contains("400")) {
            video_Height = 400;
            adjustValue = 1.6;
        } else if (_deviceId != null && _deviceId.contains("480")) {
            video_Height = 480;
            adjustValue = 1.33;
        }
        mVideoView = (WebView) findViewById(R.id.video);
        // Scale is the smaller of the fit to screen height and the fit to 3/4.2 of the screen
        // width. Example: a 1080 x 2400 screen with a 480-high stream gives min(225, 375 x 3 / 4.2
        // = 267.9), so 225 percent.
        double percent = Math.min((MainActivity.screenHigh * 100.0 / video_Height), (MainActivity.screenWidth * 100.0 / video_Width) * 3.0 / (3.0 + 1.2));
        mVideoView.setInitialScale((int) percent);
    }

    @Override
    protected void onResume() {
        // The stream comes from port 8080 with the line-following result topic; the socket below
        // uses port 9090.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/line_following/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before setChecked so the listener sees it when the unchecked event comes.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // Each text message from the robot is logged and passed to handleRecvMsg.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // connectBlocking blocks, so it runs off the main thread. If another onResume has replaced
        // client meanwhile, this stale socket is closed; otherwise mode-enter is sent once the
        // socket is open.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {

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
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing here means every onResume/onPause pair opens and drops one connection.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A blank page stops the stream before the WebView is destroyed. Cancelling the timer and
        // clearing the handler stops late messages from reaching views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Parses one reply. Only get_target_color replies act; any other service is ignored, and
     * malformed JSON is printed and dropped.
     */
    private void handleRecvMsg(String message) {
        Log.d("tellavan4", message);
        // Fills the video size from the WebView's bounds on the first message if no picker touch
        // has set it yet.
        if (videoHeight == 0) {
            videoHeight = mVideoView.getBottom() - mVideoView.getTop();
            videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * adjustValue);
        }
        try {
            JSONObject jsonObject = new JSONObject(message);
            String service = jsonObject.getString("service");
            if (service.contains("get_target_color")) {
                JSONObject values = jsonObject.getJSONObject("values");
                Boolean success = values.getBoolean("success");
                String values_message = values.getString("message");
                if (success) {
                    // A successful message is "r,g,b" in decimal, packed into an opaque ARGB int:
                    // "255,0,16" becomes 0xFFFF0010. Any count other than 3 shows the fail toast;
                    // success false shows nothing.
                    String[] colors = values_message.split(",");
                    if (colors.length == 3) {
                        int color = 0xff << 24; //A
                        color |= Integer.parseInt(colors[0]) << 16; //R
                        color |= Integer.parseInt(colors[1]) << 8; //G
                        color |= Integer.parseInt(colors[2]); //B
                        onColorChanged(color);
                        hasGetColor = true;
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg);
                        // Restarts the half-second count after a colour is received.
                        timerCnt = 0;
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoViewTouch() {
        // Touching around the video shows the title bar and restarts its auto-hide count;
        // returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaROS2LineFollowActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside picking, a touch on the video shows the title bar like the layout
                // handler does.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetHexaROS2LineFollowActivity.this) { cntTitle = 0; }
                } else {
                    Log.i("tellavan5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("tellavan5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("tellavan5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("tellavan5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    colorX = event.getX();
                    // Y is shifted up by offsetY and kept at least 25: touch y 60 gives -20, so
                    // 25; y 300 gives 220.
                    colorY = (event.getY() - offsetY) > 25 ? (event.getY() - offsetY) : 25;
                    // Size is measured again on every picking touch, so layout changes are picked
                    // up before the point is sent.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * adjustValue);
                    Log.i("tellavan5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Only a move inside (0,0)-(videoWidth-25, videoHeight+offsetY-25) moves
                        // the picker; colorX and colorY are stored even outside it. The picker is
                        // drawn 25 px up and left so its centre sits under the finger, and is held
                        // at the top edge within offsetY+25 of the top.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, (videoWidth - 25), (videoHeight + offsetY - 25))) {
                            float X = (event.getX() + mVideoView.getLeft() - 25);
                            float Y = event.getY() < (offsetY + 25) ? mVideoView.getTop() : (event.getY() + mVideoView.getTop() - 25 - offsetY);
                            circlePicker.setX(X > 0 ? X : mVideoView.getLeft());
                            circlePicker.setY(Y > 0 ? Y : mVideoView.getTop());
                            Log.i("tellavan5", "区域里");
                        } else {
                            Log.i("tellavan5", "区域外 ");
                        }
                    }
                }

                // Returning false lets the WebView still handle the touch.
                return false;
            }
        });
    }

    /**
     * Sends the point as fractions rounded to two places: x 320 of width 640 gives 0.5. If
     * videoWidth is still 0 the quotient is infinite, put rejects it and nothing is sent. z is
     * always 0.
     */
    private void sendColorXY(float colorX, float colorY) {
        preX = colorX;
        preY = colorY;
        double valueX = keep2DoubleValue(colorX / videoWidth);
        double valueY = keep2DoubleValue(colorY / videoHeight);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/line_following/set_target_color");

            JSONObject objectArgs = new JSONObject();
            JSONObject objectData = new JSONObject();
            objectData.put("x", valueX);
            objectData.put("y", valueY);
            objectData.put("z", 0);
            objectArgs.put("data", objectData);

            jsonObject.put("args", objectArgs);
            System.out.println(jsonObject.toString());
            Log.i("tellavan2", jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the same set_target_color request with x and y set to -1 and z to 0.
     */
    private void sendClearColor() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/line_following/set_target_color");

            JSONObject objectArgs = new JSONObject();
            JSONObject objectData = new JSONObject();
            objectData.put("x", -1);
            objectData.put("y", -1);
            objectData.put("z", 0);
            objectArgs.put("data", objectData);

            jsonObject.put("args", objectArgs);
            System.out.println(jsonObject.toString());
            Log.i("tellavan2", jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Empty args; the colour arrives later as a message handled by handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/line_following/get_target_color");

            JSONObject objectArgs = new JSONObject();

            jsonObject.put("args", objectArgs);
            System.out.println(jsonObject.toString());
            Log.i("tellavan2", jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }


    /**
     * The threshold is sent unrounded, so the display may show fewer digits than the robot
     * receives.
     */
    private void sendColorThreshold(double colorValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/line_following/set_threshold");

            JSONObject objectArgs = new JSONObject();
            objectArgs.put("data", colorValue);

            jsonObject.put("args", objectArgs);
            System.out.println(jsonObject.toString());
            Log.i("tellavan2", jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * BigDecimal(double) keeps the exact binary value and then rounds half-up to two places: 0.35f
     * widened to 0.3499999940395355 gives 0.35. NaN or infinity throws, is caught, and comes back
     * unchanged.
     */
    private double keep2DoubleValue(double sourceValue) {
        double result = sourceValue;
        try {
            BigDecimal bd = new BigDecimal(sourceValue);
            result = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Mode-exit is sent only if the socket is open; the screen closes either way.
     */
    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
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
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
            // First press enters picking; second press confirms it.
            case R.id.choose_color_btn:
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // The first press puts the point at the WebView's midpoint, using integer
                    // halves, and draws the picker 25 px up and left of it.
                    colorX = mVideoView.getWidth() / 2;
                    colorY = mVideoView.getHeight() / 2;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX, colorY);
                    new Thread("sendThread") {
                        public void run() {
                            try {
                                Thread.sleep(800);
                                for (int i = 0; i < 4; i++) {
                                    if (hasGetColor) {
                                        hasGetColor = false;
                                        break;
                                    }
                                    sendGetColorCmd();
                                    Thread.sleep(500);
                                }

                            } catch (Exception e) {

                            }
                        }
                    }.start();
                }
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.select_color_tip));
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }

    /**
     * Splits an ARGB int into the red, green and blue fields, ignoring alpha, then paints the
     * circle with the full colour.
     */
    public void onColorChanged(int color) {
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);

        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);

        colorCircle.setCircleColor(color);
    }

    /**
     * Runs at once and then every 50 ms; the title counter is changed under the same lock the
     * touch handlers use.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;

                synchronized (JetHexaROS2LineFollowActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms, about 25 s without a touch, hides the title
                    // bar.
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
                //半秒定时
                timerCnt++;
                // 10 ticks of 50 ms make the half-second signal.
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;

                }
            }
        }, 0, 50);
    }

    //判断一个点是否在矩形内部   参数：（点x,点y, 矩形左上角x, 矩形左上角y, 矩形右下角x,矩形右下角y）
    private boolean pointInRect(float px, float py, float rectSx, float rectSy, float rectEx, float rectEy) {
        // Edges count as inside, since only points strictly beyond a bound are rejected.
        if (px < rectSx) return false;
        if (px > rectEx) return false;
        if (py < rectSy) return false;
        if (py > rectEy) return false;
        return true;
    }

    /**
     * Bounds check against (0,0)-(videoWidth, videoHeight), edges included.
     */
    private boolean pointInRect(float px, float py, int videoWidth, int videoHeight) {
        if (px < 0) return false;
        if (px > videoWidth) return false;
        if (py < 0) return false;
        if (py > videoHeight) return false;
        return true;
    }


    private int red, blue, green;

    /**
     * Handles messages from the timer and reply path; returning true marks each as consumed.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE://隐藏视频顶栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second ticks give a heartbeat about every 2 s, sent only while the
                    // socket is open.
                    if (Heartbeat >= 4) {

                        if (client != null && client.isOpen()) {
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
                case MSG_COUNT_CHANGE:
                    // Whole seconds left of a 5 s countdown at 20 counts per second:
                    // startGetColorCnt 45 shows 5 - 2 = "3s".
                    countDownTv.setText(String.valueOf(5 - startGetColorCnt / 20) + "s");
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
}
