/*
 * Shows a camera stream from a device in a WebView and exchanges JSON service calls with the
 * device over a WebSocket. onResume loads the stream URL and opens a new client on a worker
 * thread, which sends mode-enter and a heartbeat once connected; onPause closes the client and
 * sets it to null. A 50 ms Timer counts ticks and posts messages to a main-thread Handler, which
 * hides the title bar after a period with no touch and resends the heartbeat. The colour button
 * toggles picking: touches move a circle picker over the video, and confirming sends the point as
 * fractions of the video size, then polls for the detected colour, which handleRecvMsg decodes
 * into the colour circle. A SeekBar sets and stores the threshold, and the switch starts or stops
 * the service.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.app.Activity;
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
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.weight.ColorCircle;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ROSOrinLineFollowActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes dispatched by MsgCallBack on the main thread; any code without a case there
     * reaches its default branch and does nothing.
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
     * Replaced on each onResume and set to null in onPause, so every sender checks for null and
     * isOpen first; the connect thread compares against it to spot a stale client.
     */
    JWebSocketClient client;

    private WebView mVideoView;
    private String url;
    private String _deviceIp = "";
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Counts 50 ms timer ticks; reaching 10 (500 ms) posts MSG_HALF_SECOND. A successful colour
     * reply also resets it.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; at 4, about every 2 s, a heartbeat is sent.
     */
    private int Heartbeat = 0;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible without a touch; the timer thread and the touch
     * listeners both write it, so each write holds the activity's monitor.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private boolean m_TaskFlag;
    private Handler mHandler;
    private LinearLayout videoLayout;
    private Button getColorBtn;
    private ColorCircle colorCircle;
    private int red, green, blue;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private LinearLayout instructionLayout;
    private RelativeLayout videoRl;
    private SwitchButton switchButton;

    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * counter advances and nothing is posted.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * Set just before onResume unchecks the switch itself, so the listener swallows that one
     * unchecked event instead of sending a stop command.
     */
    private boolean resumeSetCheck = false;
    private String service = "line_following";
    /**
     * Last point passed to sendColorXY; a call with the same point again is skipped.
     */
    private float preX = 0;
    private float preY = 0;

    private SharedPreferences sp;

    /**
     * True while picking mode is on; it decides whether a touch on the video shows the title bar
     * or moves the picker.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;

    /**
     * Written by the socket thread when a colour reply decodes and read by the polling thread to
     * stop early; confirming a pick clears it before polling starts.
     */
    private boolean hasGetColor = false;

    private TextView colorThresholdValueTv;
    /**
     * Threshold shown and sent to the device; SeekBar progress p maps to (p + 5) / 100, so
     * progress 30 gives 0.35.
     */
    private double colorValue = 0.35;

    private SeekBar colorSeek;

    /**
     * Picked point in WebView coordinates, sent when the pick is confirmed.
     */
    private float colorX = 0, colorY = 0;

    /**
     * The picked point lies offsetY pixels above the touch.
     */
    private int offsetX = 0, offsetY = 100;

    private ImageView circlePicker;

    private boolean firstShowCircle = true;

    /**
     * Size in pixels of the shown video, from the WebView height and the stream's aspect ratio;
     * sendColorXY divides by these.
     */
    private int videoWidth = 0, videoHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color);
        // Created on the main thread, so the Timer and socket threads post here instead of
        // touching views directly.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.rosorin_title4);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage; the smaller of a width fit and a height fit is used.
        // Example: w 1920 and videoW 640 give 576000 / 2688 ≈ 214.3, h 1000 and videoH 480 give ≈
        // 208.3, so the scale is 208.
        int w = MainActivity.screenWidth;
        int h = MainActivity.screenHigh - 100;
        int videoW = MainActivity.videoWidth;
        int videoH = MainActivity.videoHeight;
        double metrio = w*3*100.0/(videoW*4.2);
        double metrio2 = h*100.0/videoH;
        metrio = Math.min(metrio, metrio2);
        mVideoView.setInitialScale((int) metrio);

        colorCircle = (ColorCircle) findViewById(R.id.color_circle);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        getColorBtn = (Button) findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        countDownTv = (TextView) findViewById(R.id.count_down_tv);
        circlePicker = (ImageView) findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);
        videoRl = (RelativeLayout) findViewById(R.id.video_relativelayout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // A check sends running=true only if the socket is open, and clears resumeSetCheck
                // either way, so a later uncheck by the user sends a stop.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_line_follow, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // This unchecked event came from onResume: consume the flag and send nothing.
                    if(resumeSetCheck) {
                        resumeSetCheck = false;
                    }else {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunning(service, false));
                            Toast.makeText(getBaseContext(), R.string.stop_line_following, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        sp = getSharedPreferences("rosorin", MODE_PRIVATE);

        // The preference holds a float, and 0.35f widens to 0.3499999940395355; rounding to two
        // places makes it show as 0.35.
        colorValue = sp.getFloat("rosorin_drive_color", 0.35f);
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar) findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the listener's mapping: 0.35 × 100 = 35, minus 5 gives progress 30. The
        // listener is attached only after this call.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);

        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whatever fromUser is, sends the raw threshold (dropped if the
                // socket is closed) and saves it synchronously with commit.
                double colorValue = (progress + 5) / 100.0;
                sendColorThreshold(colorValue);

                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(colorValue)));
                ROSOrinLineFollowActivity.this.colorValue = colorValue;
                sp.edit().putFloat("rosorin_drive_color", (float) ROSOrinLineFollowActivity.this.colorValue).commit();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        setVideoViewTouch();

        // The timer starts now with no delay and runs every 50 ms until onDestroy cancels it;
        // onPause only pauses its work through stopFlag.
        SetTimerTaskShowHide();
    }

    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        // With recvFlag set, the stream request asks for MainActivity's video size; otherwise it
        // leaves the size to the device.
        if (MainActivity.recvFlag) {
            url = url + ":8080/stream?topic=/line_following/image_result&width=" + MainActivity.videoWidth + "&height=" + MainActivity.videoHeight;
        } else {
            url = url + ":8080/stream?topic=/line_following/image_result";
        }
        mVideoView.loadUrl(url);
        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before setChecked so the listener treats the unchecked event as internal and
        // sends no stop command.
        resumeSetCheck = true;
        switchButton.setChecked(false);

        // A new client is made on every resume; onMessage runs on the client's own thread, not the
        // main thread.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // connectBlocking waits on a worker thread. If the field was replaced during the wait (a
        // pause and resume), this client is closed; otherwise mode-enter is sent before the first
        // heartbeat.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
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

    protected void onPause() {
        // The socket closes before stopFlag pauses the timer; with client null, heartbeat and
        // command sends are skipped.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    protected void onStop() {

        super.onStop();
    }

    protected void onDestroy() {
        // Loads a blank page and clears the cache before destroying the WebView. The timer is
        // cancelled and queued messages are removed, so none reach views after destruction.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Runs on the socket thread. Only replies whose service contains "get_target_color" are
     * handled, and their values.message is read as decimal "r,g,b". Example: "255,128,0" gives
     * 0xff000000 | 0xff0000 | 0x8000 | 0 = 0xffff8000. A reply with success false shows nothing;
     * only a message without three parts shows the failure toast. A bad number throws and is
     * caught here.
     */
    private void handleRecvMsg(String msgStr) {
        Log.d("tellavan4", msgStr);
        try {
            JSONObject obj = new JSONObject(msgStr);
            String service = obj.getString("service");
            if (service.contains("get_target_color")) {
                JSONObject values = obj.getJSONObject("values");
                Boolean isSuccess = values.getBoolean("success");
                String message = values.getString("message");
                if (isSuccess) {
                    String [] rgbList = message.split(",");
                    if (rgbList.length == 3) {
                        int color = 0xff000000 | (Integer.parseInt(rgbList[0]) << 16) | (Integer.parseInt(rgbList[1]) << 8) | (Integer.parseInt(rgbList[2]));
                        onColorChanged(color);
                        // Setting this ends the polling thread started when the pick is confirmed.
                        hasGetColor = true;
                        Message msg1 = new Message();
                        msg1.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg1);
                        timerCnt = 0;
                    } else {
                        Message msg1 = new Message();
                        msg1.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg1);
                   }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoViewTouch() {

        // Any touch on the layout shows the title bar and restarts its hide countdown; returning
        // true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (ROSOrinLineFollowActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside picking mode a touch on the video only shows the title bar.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (ROSOrinLineFollowActivity.this) { cntTitle = 0; }
                } else {
                    Log.i("tellavan5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("tellavan5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("tellavan5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("tellavan5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    // x is taken as is, and y is 100 px above the touch but never below 25.
                    // Example: touch y 110 gives 10, clamped to 25; touch y 300 gives 200.
                    colorX = event.getX();
                    colorY = event.getY() - offsetY > 25 ? event.getY() - offsetY : 25;
                    // Height is the WebView's height and width follows the stream ratio, e.g. 600
                    // px high with 640×480 gives 800.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = videoHeight * MainActivity.videoWidth / MainActivity.videoHeight;
                    Log.i("tellavan5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                    // Every touch action updates colorX and colorY, but only ACTION_MOVE
                    // repositions the picker.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // move the picker circle (offset by its half size) while the touch stays inside the video area
                        if (pointInRect(event.getX(), event.getY(), 0 , 0, videoWidth- 25, videoHeight + offsetY - 25)) {

                            // The picker's left edge is the touch x in parent coordinates minus
                            // 25, half the picker's size.
                            float x = event.getX() + mVideoView.getLeft() - 25;
                            float y = 0;
                            // Touches within offsetY + 25 of the top pin the picker to the video's
                            // top edge; lower touches place it at the same offset used for colorY.
                            if (event.getY() < offsetY + 25) {
                                y = mVideoView.getTop();
                            } else {
                                y = event.getY() + mVideoView.getTop() - 25 - offsetY;
                            }
                            // Negative positions fall back to the video's left or top edge.
                            x = x > 0 ? x : mVideoView.getLeft();
                            y = y > 0 ? y : mVideoView.getTop();
                            circlePicker.setX(x);
                            circlePicker.setY(y);
                            Log.i("tellavan5","区域里");
                        } else {
                            Log.i("tellavan5","区域外 ");
                        }
                    }
                }
                // Returning false leaves the event for the WebView's own handling.
                return false;
            }
        });
    }

    private void sendColorXY(float x, float y) {
        // preX and preY are updated before the send, so if the socket is closed this point is not
        // sent again on the next call.
        if (x == preX && y == preY) {
            return;
        } else {
            preX = x;
            preY = y;
        }
        // Coordinates are sent as fractions of the shown video, rounded to two places.
        // videoWidth/videoHeight are set when picking starts and on each touch while picking.
        double relativeX = keep2DoubleValue(x / videoWidth);
        double relativeY = keep2DoubleValue(y / videoHeight);

        try {
            // Request shape: op call_service to /line_following/set_target_color with args.data
            // {x, y, z}; z is always 0 here. Example: colorX 400 with videoWidth 800 sends x 0.5.
            // Exceptions are swallowed.
            JSONObject data = new JSONObject();
            data.put("op", "call_service");
            data.put("service", "/line_following/set_target_color");
            JSONObject args = new JSONObject();
            JSONObject dataArgs = new JSONObject();
            dataArgs.put("x", relativeX);
            dataArgs.put("y", relativeY);
            dataArgs.put("z", 0);
            args.put("data", dataArgs);
            data.put("args", args);
            System.out.println(data.toString());
            if (client != null && client.isOpen()) {
                client.send(data.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendClearColor() {
        try {
            JSONObject data = new JSONObject();
            data.put("op", "call_service");
            data.put("service", "/line_following/set_target_color");
            JSONObject args = new JSONObject();
            JSONObject dataArgs = new JSONObject();
            // Both coordinates are -1, outside the fractions that sendColorXY produces.
            dataArgs.put("x", -1);
            dataArgs.put("y", -1);
            dataArgs.put("z", 0);
            args.put("data", dataArgs);
            data.put("args", args);
            System.out.println(data.toString());
            if (client != null && client.isOpen()) {
                client.send(data.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendGetColorCmd() {
        try {
            // Sends empty args; the reply arrives later through onMessage and handleRecvMsg.
            JSONObject data = new JSONObject();
            data.put("op", "call_service");
            data.put("service", "/line_following/get_target_color");
            JSONObject args = new JSONObject();
            data.put("args", args);
            System.out.println(data.toString());
            if (client != null && client.isOpen()) {
                client.send(data.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendColorThreshold(double value) {
        try {
            JSONObject data = new JSONObject();
            data.put("op", "call_service");
            data.put("service", "/line_following/set_threshold");
            JSONObject args = new JSONObject();
            // The threshold goes unrounded as args.data, e.g. progress 30 sends 0.35.
            args.put("data", value);
            data.put("args", args);
            System.out.println(data.toString());
            if (client != null && client.isOpen()) {
                client.send(data.toString());
            }
        } catch (Exception e) {

        }
    }


    /**
     * new BigDecimal(double) keeps the exact binary value, so HALF_UP acts on that: 0.125 becomes
     * 0.13, but 2.675 is stored as 2.67499… and becomes 2.67. NaN or infinity throws, and the
     * input is returned unchanged.
     */
    private double keep2DoubleValue(double num) {
        try {
            BigDecimal bd = new BigDecimal(num);
            return bd.setScale(2,java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
            return num;
        }
    }

    /**
     * The finally block sets client to null even if close throws, so senders and the connect
     * thread see no live client.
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

    /**
     * Tells the device to leave the mode if connected, then finishes, the same as the left button.
     */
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
            case R.id.video_take_photo:
                // getBitmap reports success; the toast then shows SearchDeviceActivity's photo
                // path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.choose_color_btn:
                // The first press enters picking mode; the next press confirms.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // The point starts at the centre of the video view. The picker is drawn 25 px,
                    // half its size, up and left of it.
                    colorX = mVideoView.getWidth() / 2;
                    colorY = mVideoView.getHeight() / 2;
                    // The video size is also computed here because sendColorXY divides by it, even
                    // if the user confirms without touching.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = videoHeight * MainActivity.videoWidth / MainActivity.videoHeight;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                    if (firstShowCircle) {
                        firstShowCircle = false;
                    }

                } else {
                    // Confirming sends the point, then a worker thread waits 500 ms and sends
                    // get_target_color up to 10 times, 100 ms apart, stopping once a decoded reply
                    // sets hasGetColor. Any exception, including an interrupt, ends the polling
                    // quietly.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.deep_rec_button_unpress));
                    getColorBtn.setText(R.string.get_color);
                   sendColorXY(colorX, colorY);
                   new Thread("sendThread") {
                       @Override
                       public void run() {
                           try {
                               sleep(500);
                               for (int i = 0; i < 10; i++) {
                                   if (hasGetColor) {
                                       hasGetColor = false;
                                       break;
                                   }
                                   sendGetColorCmd();
                                   sleep(100);
                               }
                           } catch (Exception e) {
                           }
                       }
                   }.start();
                }
                break;

            default:
                break;

        }
    }

    /**
     * Splits an ARGB int into components, e.g. 0xffff8000 gives 255, 128, 0; the full int, alpha
     * included, goes to the colour circle.
     */
    public void onColorChanged(int color) {
        red = (color & 0x00FF0000) >> 16;
        green = (color & 0x0000FF00) >> 8;
        blue = color & 0x000000FF;

        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);
        colorCircle.setCircleColor(color);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // A success keeps selectMode as the new backup; a failure restores the backup.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                // One message every 500 ms, so a heartbeat goes out about every 2 s while the
                // socket is open.
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }

                        Heartbeat = 0;
                    }
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    }


    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; while paused no counter advances.
                if (stopFlag) {
                    return;
                }
                synchronized (ROSOrinLineFollowActivity.this) {
                // Hides the title after more than 500 visible ticks, about 25 s; a hidden title
                // keeps the count at zero.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle = cntTitle + 1;
                    if (cntTitle > 500) {
                        Message msg1 = new Message();
                        msg1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg1);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                // 10 ticks × 50 ms = 500 ms between MSG_HALF_SECOND posts.
                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

                // Posts MSG_HIDE_HANDSHAKE after more than 100 ticks, about 5 s; MsgCallBack has
                // no case for it.
                timerURL ++;
                if (timerURL > 100) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg1);
                    timerURL = 0;
                }


            }
        }, 0, 50); // 每50毫秒

    }


    /**
     * Edges count as inside: a point exactly on rectright or rectbottom returns true.
     */
    private boolean pointInRect(float x, float y, float recleft, float rectop,float rectright, float rectbottom) {
        if(x < recleft) {
            return false;
        }
        if(x > rectright) {
            return false;
        }
        if(y < rectop) {
            return false;
        }
        if(y > rectbottom) {
            return false;
        }
        return true;
    }


}
