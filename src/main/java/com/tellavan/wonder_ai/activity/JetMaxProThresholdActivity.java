/*
 * Lets a user tune the six L/A/B minimum and maximum values of a named color range on a remote
 * device. It shows the device's camera and result streams from port 8080 in two WebViews and
 * exchanges JSON over a websocket on port 9090. onResume connects on a background thread, enters
 * threshold mode and asks for the color list. Replies arrive in handleRecvMessage on the socket
 * thread and are forwarded to the main thread as mHandler messages. Picking a color requests its
 * range, which is shown and sent back, and the plus and minus buttons then step values. A 50 ms
 * timer hides the title bar, drives long-press repeats and posts a heartbeat every two seconds.
 */
package com.tellavan.wonder_ai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.ThresholdInstruction;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable fields here are touched from three threads: the main thread, the timer thread and the
 * websocket thread. Only cntTitle is guarded, by locking on the activity.
 */
public class JetMaxProThresholdActivity extends Activity {
    private WebView mVideoView; // 声明WebView
    /**
     * Host from the "deviceip" extra, used for both HTTP stream URLs and the websocket URI.
     */
    private String _deviceIp = "";
    private int width;
    /**
     * Full display height in pixels; the layout touch handler treats its top fifth as the area
     * that reveals the title bar.
     */
    private int height;
    private String cameraURl;
    private TextView L_min;
    private TextView L_max;
    private TextView A_min;
    private TextView A_max;
    private TextView B_min;
    private TextView B_max;
    /**
     * Current range values, each kept within 0..255 by setColorThreshold. They are filled from a
     * get_range reply and sent back together by sendColorValue.
     */
    private int L_min_value;
    private int L_max_value;
    private int A_min_value;
    private int A_max_value;
    private int B_min_value;
    private int B_max_value;
    private Vibrator mVibrator;
    public RelativeLayout titleLayout;
    public RelativeLayout allLayout;
    /**
     * Buttons for the colors the device reported, in the fixed order blue, black, white, green,
     * red. Each button's tag is its position here, and that position names the same color in
     * thresholdColors.
     */
    private ArrayList<ImageButton> rgbBtn = new ArrayList<>();
    /**
     * The twelve step buttons. Position i equals the number in that button's tag; even positions
     * decrement a value and odd ones increment it.
     */
    private ImageButton[] setRgbBtn = new ImageButton[12];
    /**
     * Last pressed step button; setColorThreshold switches on it, including for timer-driven
     * repeats.
     */
    private int setRgbBtnIndex = 0;
    private WebView colorVideoView; // 声明WebView
    /**
     * Index into thresholdColors of the selected color, used when saving.
     */
    private int selectColorIndex = 0;
    /**
     * Service paths matched against the "service" field of each websocket reply.
     */
    private static final String GET_COLOR_NAME = "/lab_config_manager/get_all_color_name";
    private static final String GET_COLOR_RANGE = "/lab_config_manager/get_range";
    private static final String SAVE_TO_DISK = "/lab_config_manager/save_to_disk";
    private static final String STASH_RANGE = "/lab_config_manager/stash_range";

    private static final String ENTER_COLOR_THRESHOLD = "/lab_config_manager/enter";
    /**
     * what codes for mHandler, each handled on the main thread by MsgCallBack.
     */
    private static final int ENTER_SET_ERROR = 0x65;
    private static final int GET_COLOR_LIST_ERROR = 0x66;
    private static final int GET_COLOR_RANGE_ERROR = 0x67;
    private static final int SAVE_ERROR = 0x68;
    private static final int SAVE_SUCCESS = 0x69;
    private static final int MSG_HIDE_VIDEO_TITLE = 0x6a;
    private static final int MSG_SET_COLOR = 0x6b;
    private static final int MSG_UPDATE_COLOR = 0x6c;
    private static final int MSG_UPDATE_COLOR_VALUE = 0x6d;
    private static final int MSG_TWO_SECONDS = 0x6e;
    private static final int MSG_SHOW_THRESHOLD = 0x6f;
    private static final int MSG_UPDATE_SEND = 0x70;

    private Handler mHandler;
    private ArrayList<String> thresholdColors = new ArrayList<>();
    /**
     * Set in onPause and cleared in onResume; while set, the timer task skips its whole tick,
     * including the heartbeat.
     */
    private boolean stopFlag = false;
    /**
     * Timer ticks the title bar has stayed visible since the last touch; touches reset it under
     * the activity lock.
     */
    private int cntTitle = 0;
    /**
     * Press is true between a step button's down and up events; isLongClick turns true once the
     * timer sees the press last long enough.
     */
    boolean isLongClick = false;
    boolean Press = false;
    /**
     * Timer ticks the current press has lasted before it counts as a long press.
     */
    private int longClickCnt = 0;
    /**
     * Single timer owning the 50 ms task; cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Timer ticks since the last heartbeat.
     */
    private int timeCnt = 0;
    /**
     * Gates sendColorValue. It is toggled every tick during a long press, so only every other step
     * is sent, and it is forced true on release.
     */
    private boolean isNeedSend = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_threshold_color);
        // Handler(Callback) binds to the calling thread's looper, here the main thread, so every
        // posted message runs on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mVideoView = (WebView) findViewById(R.id.video);
        colorVideoView = (WebView) findViewById(R.id.colorVideo);

        Intent pin = getIntent();
        _deviceIp = pin.getStringExtra("deviceip");
        cameraURl = pin.getStringExtra("camerUrl");
        // An empty "camerUrl" extra falls back to the default topic.
        if (cameraURl.length() == 0) {
            cameraURl = "/usb_cam/image_raw";
        }
        L_min = (TextView) findViewById(R.id.L_min_value);
        L_max = (TextView) findViewById(R.id.L_max_value);
        A_min = (TextView) findViewById(R.id.A_min_value);
        A_max = (TextView) findViewById(R.id.A_max_value);
        B_min = (TextView) findViewById(R.id.B_min_value);
        B_max = (TextView) findViewById(R.id.B_max_value);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        allLayout = (RelativeLayout) findViewById(R.id.color_set_layout);

        setRgbBtn[0] = (ImageButton) findViewById(R.id.L_min_minus);
        setRgbBtn[1] = (ImageButton) findViewById(R.id.L_min_add);
        setRgbBtn[2] = (ImageButton) findViewById(R.id.L_max_minus);
        setRgbBtn[3] = (ImageButton) findViewById(R.id.L_max_add);
        setRgbBtn[4] = (ImageButton) findViewById(R.id.A_min_minus);
        setRgbBtn[5] = (ImageButton) findViewById(R.id.A_min_add);
        setRgbBtn[6] = (ImageButton) findViewById(R.id.A_max_minus);
        setRgbBtn[7] = (ImageButton) findViewById(R.id.A_max_add);
        setRgbBtn[8] = (ImageButton) findViewById(R.id.B_min_minus);
        setRgbBtn[9] = (ImageButton) findViewById(R.id.B_min_add);
        setRgbBtn[10] = (ImageButton) findViewById(R.id.B_max_minus);
        setRgbBtn[11] = (ImageButton) findViewById(R.id.B_max_add);
        // Each button's tag must be a numeric string 0..11 matching its position in setRgbBtn,
        // because the down event parses it to pick the step.
        for (int i = 0; i < setRgbBtn.length; i++) {
            setRgbBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on a step button keeps the title bar from auto-hiding.
                    synchronized (JetMaxProThresholdActivity.this) { cntTitle = 0; }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isLongClick = false;
                            Press = true;
                            setRgbBtnIndex = Integer.parseInt((String) v.getTag());
                            break;
                        // A tap makes one step on release. For a held press the timer has already
                        // stepped repeatedly, and this adds one last step that is always sent, so
                        // the device ends with the final value.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isLongClick = false;
                            if (Press) {
                                isNeedSend = true;
                                setColorThreshold();
                            }
                            Press = false;
                            break;
                    }
                    // Returning false lets the button's normal pressed handling still run.
                    return false;
                }
            });
        }
        // The timer starts once here and keeps ticking across pause and resume; stopFlag only
        // silences it.
        SetTimerTaskShowHide();
        setVideoViewTouch();
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt and the socket reopened on every resume, because onPause
        // closes the socket.
        String url = "http://" + _deviceIp;
        url += ":8080/stream?topic=";
        url += cameraURl;

        mVideoView.loadUrl(url);
        // Initial zoom in percent, chosen so the video fits half the screen height less 10 px and
        // two fifths of the screen width. E.g. a 1920x1080 screen with a 640x480 video gives 110.4
        // and 120, so the scale is 110.
        double times_height = (MainActivity.screenHigh / 2 - 10) * 100.0 / MainActivity.videoHeight;
        double times_width = MainActivity.screenWidth * 100.0 * 2.0 / (MainActivity.videoWidth * 5);
        double times_final = Math.min(times_height, times_width);
        int times_final_int = (int) times_final;
        mVideoView.setInitialScale(times_final_int);
        stopFlag = false;
        // A fresh client is created each time; the previous one was closed and nulled in onPause.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                handleRecvMessage(message);
            }
        };
        // Captured so the thread works on this client even if the field is replaced or nulled
        // meanwhile.
        final JWebSocketClient wsClient = client;
        Thread connectRos = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking blocks, which is why the connect runs off the main thread.
                    wsClient.connectBlocking();
                    // If onPause or a later onResume changed client while this connect was
                    // pending, the socket is stale and is closed instead of used.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // Order matters here. It enters threshold mode first, waits 200 ms, then
                        // has the main thread load the result stream, and finally asks for the
                        // color list, whose reply starts the range request chain.
                        wsClient.send(JSONutils.enter_color_threshold());
                        Thread.sleep(200);
                        Message msg = new Message();
                        msg.what = MSG_SHOW_THRESHOLD;
                        mHandler.sendMessage(msg);
                        wsClient.send(JSONutils.get_color_list_data());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        connectRos.start();
        super.onResume();
    }

    /**
     * Installs touch listeners that reveal the title bar and restart its hide count.
     */
    public void setVideoViewTouch() {
        allLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                // Only touches in the top fifth show the title; e.g. with a height of 1080 that is
                // y below 216. Returning true consumes the whole gesture.
                if (y < (height / 5)) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetMaxProThresholdActivity.this) { cntTitle = 0; }
                }
                Log.d("tellavan", "y = " + y + "     height = " + height);
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on a video shows the title; returning false leaves the touch to the
                // WebView.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxProThresholdActivity.this) { cntTitle = 0; }
                return false;
            }
        });
        colorVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxProThresholdActivity.this) { cntTitle = 0; }
                return false;
            }
        });
    }

    /**
     * 30 ms vibration, used as feedback when a step would leave 0..255; does nothing without a
     * vibrator service.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Main-thread side of all cross-thread work: error and save toasts, hiding the title,
     * timer-driven steps, list and value refresh, heartbeats and loading the result stream.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ENTER_SET_ERROR: {
                    Toast.makeText(getBaseContext(), R.string.armpi_fpv_toast_4, Toast.LENGTH_LONG).show();
                    break;
                }
                case GET_COLOR_LIST_ERROR: {
                    Toast.makeText(getBaseContext(), R.string.get_color_list_erro, Toast.LENGTH_LONG).show();
                    break;
                }
                case GET_COLOR_RANGE_ERROR: {
                    Toast.makeText(getBaseContext(), R.string.get_color_range_erro, Toast.LENGTH_LONG).show();
                    break;
                }
                case SAVE_ERROR: {
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                    break;
                }
                case SAVE_SUCCESS: {
                    Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                    break;
                }
                case MSG_SET_COLOR: {
                    setColorThreshold();
                    break;
                }
                case MSG_UPDATE_COLOR: {
                    updateColors();
                    break;
                }
                case MSG_UPDATE_COLOR_VALUE: {
                    updateColorValue();
                    break;
                }
                case MSG_TWO_SECONDS: {
                    // Heartbeat every 40 timer ticks, sent only while the socket is open.
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.Heartbeat_data("call_service", "lab_config_manager/heartbeat", "true"));
                    }
                    break;
                }
                case MSG_SHOW_THRESHOLD: {
                    // The result stream uses the same zoom formula as the camera stream in
                    // onResume.
                    String url2 = "http://" + _deviceIp;
                    url2 += ":8080/stream?topic=/lab_config_manager/image_result";
                    colorVideoView.loadUrl(url2);
                    double times_height2 = (MainActivity.screenHigh / 2 - 10) * 100.0 / MainActivity.videoHeight;
                    double times_width2 = MainActivity.screenWidth * 100.0 * 2.0 / (MainActivity.videoWidth * 5);
                    double times_final2 = Math.min(times_height2, times_width2);
                    int times_final_int2 = (int) times_final2;
                    colorVideoView.setInitialScale(times_final_int2);
                }
                break;
                default: {
                    break;
                }

            }
            return true;
        }
    }

    /**
     * Runs on the websocket thread for every incoming text. Each reply must carry "service" and
     * "result", and success replies also need "values". A missing key throws JSONException, which
     * is logged and the reply dropped. Failures map the service to an error toast; successes
     * dispatch color lists, ranges and save acknowledgements.
     */
    private void handleRecvMessage(String recvStr) {
        try {
            JSONObject jsonObj = new JSONObject(recvStr);
            String serverName = jsonObj.getString("service");
            Log.d("tellavan", jsonObj.toString());
            Boolean isSuccess = jsonObj.getBoolean("result");
            Message msg = new Message();
            if (!isSuccess) {
                // A failure from a service not listed here, such as stash_range, maps to -1 and is
                // ignored.
                int serverType = -1;
                switch (serverName) {
                    case GET_COLOR_NAME: {
                        serverType = 1;
                        break;
                    }
                    case GET_COLOR_RANGE: {
                        serverType = 2;
                        break;
                    }
                    case SAVE_TO_DISK: {
                        serverType = 3;
                        break;
                    }
                    case ENTER_COLOR_THRESHOLD: {
                        serverType = 0;
                        break;
                    }
                    default:
                        break;
                }
                switch (serverType) {
                    case 0: {
                        msg.what = ENTER_SET_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case 1: {
                        msg.what = GET_COLOR_LIST_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case 2: {
                        msg.what = GET_COLOR_RANGE_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case 3: {
                        msg.what = SAVE_ERROR;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Read before the service switch, so even an enter reply without "values" ends in
                // the catch.
                JSONObject values = jsonObj.getJSONObject("values");
                int serverType = -1;
                switch (serverName) {
                    case GET_COLOR_NAME: {
                        serverType = 1;
                        break;
                    }
                    case GET_COLOR_RANGE: {
                        serverType = 2;
                        break;
                    }
                    case STASH_RANGE: {
                        serverType = 3;
                        break;
                    }
                    case SAVE_TO_DISK: {
                        serverType = 4;
                        break;
                    }
                    case ENTER_COLOR_THRESHOLD: {
                        serverType = 0;
                        break;
                    }
                    default:
                        break;
                }
                switch (serverType) {
                    case 1: {
                        JSONArray colorNames = values.getJSONArray("color_names");
                        if (colorNames != null) {
                            setColorsView(colorNames);
                        }
                        break;
                    }
                    case 2: {
                        JSONArray maxV = values.getJSONArray("max");
                        JSONArray minV = values.getJSONArray("min");
                        // A range is applied only when both arrays hold exactly three entries, for
                        // L, A and B.
                        if (maxV.length() == 3 && minV.length() == 3) {
                            setMinMaxRange(minV, maxV);
                        }
                        break;
                    }
                    // A success from stash_range or save_to_disk shows the same save-success
                    // toast.
                    case 3:
                    case 4: {
                        msg.what = SAVE_SUCCESS;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the socket thread and rebuilds both parallel lists from the reported names, in the
     * fixed order below rather than the server's order. Unknown names are ignored and duplicates
     * add nothing. E.g. ["red","blue"] gives blue_btn with tag 0 and red_btn with tag 1, and
     * thresholdColors becomes ["blue","red"].
     */
    private void setColorsView(JSONArray colorNames) {
        Log.d("tellavan", "setColorsView:" + colorNames.toString());
        try {
            String[] colors = new String[colorNames.length()];
            for (int i = 0; i < colorNames.length(); i++) {
                String tmpName = colorNames.getString(i);
                colors[i] = tmpName;
            }
            thresholdColors.clear();
            rgbBtn.clear();

            if (Arrays.asList(colors).contains("blue")) {
                rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
                // Tag is an Integer here, unlike the String tags on step buttons, and is unboxed
                // back in the click listener.
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("blue");
            }
            if (Arrays.asList(colors).contains("black")) {
                rgbBtn.add((ImageButton) findViewById(R.id.black_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("black");
            }
            if (Arrays.asList(colors).contains("white")) {
                rgbBtn.add((ImageButton) findViewById(R.id.white_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("white");
            }
            if (Arrays.asList(colors).contains("green")) {
                rgbBtn.add((ImageButton) findViewById(R.id.green_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("green");
            }
            if (Arrays.asList(colors).contains("red")) {
                rgbBtn.add((ImageButton) findViewById(R.id.red_btn));
                rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
                thresholdColors.add("red");
            }

            // Showing and wiring the buttons is left to the main thread via MSG_UPDATE_COLOR.
            Message msg = new Message();
            msg.what = MSG_UPDATE_COLOR;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Main thread: shows each reported color button and makes a click select it by its tag. It
     * then selects the first color, which requests its range. With no colors nothing is shown or
     * sent.
     */
    private void updateColors() {
        for (int i = 0; i < rgbBtn.size(); i++) {
            rgbBtn.get(i).setVisibility(View.VISIBLE);
            rgbBtn.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    setBtnAnimation(index);
                }
            });
        }
        setBtnAnimation(0);
    }

    /**
     * Socket thread: stores min and max by position 0..2 as L, A, B without range checks, then has
     * the main thread display them.
     */
    private void setMinMaxRange(JSONArray minRange, JSONArray maxRange) {
        try {
            L_min_value = minRange.getInt(0);
            A_min_value = minRange.getInt(1);
            B_min_value = minRange.getInt(2);
            L_max_value = maxRange.getInt(0);
            A_max_value = maxRange.getInt(1);
            B_max_value = maxRange.getInt(2);
            Message msg = new Message();
            msg.what = MSG_UPDATE_COLOR_VALUE;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Main thread: shows the stored values and echoes them to the device, unless a long press has
     * just cleared isNeedSend.
     */
    private void updateColorValue() {
        L_min.setText(String.valueOf(L_min_value));
        A_min.setText(String.valueOf(A_min_value));
        B_min.setText(String.valueOf(B_min_value));
        L_max.setText(String.valueOf(L_max_value));
        A_max.setText(String.valueOf(A_max_value));
        B_max.setText(String.valueOf(B_max_value));
        sendColorValue();
    }

    @Override
    protected void onPause() {
        // Closing the socket here means every send site must tolerate a null client until onResume
        // reconnects.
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
        // Loads a blank page before destroy so the stream stops, then frees the WebView.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        colorVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        colorVideoView.destroy();
        disconnectAllSocket();
        // Stops the timer thread and drops pending messages so no queued callback touches views
        // after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Closes the current socket and always nulls the field, even if close throws. A connect thread
     * still holding the old client sees the change and closes it.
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
     * Marks the chosen color button with the animation and clears it on the others. It records the
     * choice for saving and asks the device for that color's range; the reply drives
     * setMinMaxRange. The size check skips the request when index 0 is used on an empty list.
     */
    private void setBtnAnimation(int index) {
        Animation rgbBtnAnimation = AnimationUtils.loadAnimation(this, R.anim.rgb_btn_anim);
        for (int i = 0; i < rgbBtn.size(); i++) {
            if (i == index) {
                rgbBtn.get(i).startAnimation(rgbBtnAnimation);
            } else {
                rgbBtn.get(i).clearAnimation();
            }
        }
        selectColorIndex = index;
        if (client != null && client.isOpen() && selectColorIndex < thresholdColors.size()) {
            client.send(JSONutils.get_color_threshold_data(thresholdColors.get(selectColorIndex)));
        }
    }

    /**
     * Sends all six values in one request, so every step resends the full range.
     */
    private void sendColorValue() {
        if (!isNeedSend) return;
        if (client != null && client.isOpen()) {
            client.send(JSONutils.change_color_value(L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value));
        }
    }

    /**
     * Sends two requests in order: first with the selected color name, then one without arguments.
     * Nothing is sent before a color list has arrived.
     */
    private void saveSettings() {
        if (client != null && client.isOpen() && selectColorIndex < thresholdColors.size()) {
            client.send(JSONutils.save1_color_threshold_data(thresholdColors.get(selectColorIndex)));
            client.send(JSONutils.save2_color_threshold_data());
        }
    }

    /**
     * Ticks every 50 ms starting at once, on the timer's own thread; UI work is posted to
     * mHandler.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) return;
                synchronized (JetMaxProThresholdActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks, about 25 seconds without a touch, hides the title.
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
                // Eleven consecutive ticks of holding, about 550 ms, turn a press into a long
                // press.
                if (Press && (!isLongClick)) {
                    longClickCnt++;
                    if (longClickCnt > 10) { //变为长按
                        isLongClick = true;
                        longClickCnt = 0;
                    }
                } else {
                    longClickCnt = 0;
                }
                //定时器设置长按时颜色值增加
                if (isLongClick && Press) {
                    // While a button is held, each tick posts one step, so a value moves by 20 per
                    // second. Flipping isNeedSend lets only every second step be sent, about 10
                    // sends per second.
                    isNeedSend = !isNeedSend;
                    Message msg = new Message();
                    msg.what = MSG_SET_COLOR;
                    mHandler.sendMessage(msg);
                }

                timeCnt++;
                // 40 ticks of 50 ms give the two-second heartbeat.
                if (timeCnt >= 40) {
                    Message msg = new Message();
                    msg.what = MSG_TWO_SECONDS;
                    mHandler.sendMessage(msg);
                    timeCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Applies one step for the last pressed button. An even index decreases and an odd index
     * increases the value at index/2, in the order L_min, L_max, A_min, A_max, B_min, B_max.
     * Values stay within 0..255, and a step past either end vibrates instead. E.g. index 5 raises
     * A_min, and at 255 it only vibrates.
     */
    public void setColorThreshold() {
        switch (setRgbBtnIndex) {
            case 0:
                if (L_min_value > 0) {
                    L_min.setText(String.valueOf(--L_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 1:
                if (L_min_value < 255) {
                    L_min.setText(String.valueOf(++L_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 2:
                if (L_max_value > 0) {
                    L_max.setText(String.valueOf(--L_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 3:
                if (L_max_value < 255) {
                    L_max.setText(String.valueOf(++L_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 4:
                if (A_min_value > 0) {
                    A_min.setText(String.valueOf(--A_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 5:
                if (A_min_value < 255) {
                    A_min.setText(String.valueOf(++A_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 6:
                if (A_max_value > 0) {
                    A_max.setText(String.valueOf(--A_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 7:
                if (A_max_value < 255) {
                    A_max.setText(String.valueOf(++A_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 8:
                if (B_min_value > 0) {
                    B_min.setText(String.valueOf(--B_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 9:
                if (B_min_value < 255) {
                    B_min.setText(String.valueOf(++B_min_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 10:
                if (B_max_value > 0) {
                    B_max.setText(String.valueOf(--B_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            case 11:
                if (B_max_value < 255) {
                    B_max.setText(String.valueOf(++B_max_value));
                    sendColorValue();
                } else {
                    playVibrator();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Tells the device to leave threshold mode if connected, then finishes without calling the
        // default back handling.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.exit_color_threshold());
        }
        finish();
    }

    JWebSocketClient client;

    /**
     * Click dispatcher by view id for the title bar and the save, help and contact buttons;
     * left_button leaves the screen the same way back does.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button: {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.exit_color_threshold());
                }
                finish();
                break;
            }
            case R.id.save_btn: {
                saveSettings();
                break;
            }
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                ThresholdInstruction.createDialog(getFragmentManager());
            default:
                break;
        }
    }

}
