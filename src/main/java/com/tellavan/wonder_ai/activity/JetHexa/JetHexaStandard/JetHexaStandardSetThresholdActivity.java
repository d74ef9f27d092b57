/*
 * Android screen for tuning a color's LAB threshold range on a device reached by IP, showing its
 * camera stream and a processed result stream in two WebViews. onResume opens a WebSocket on port
 * 9090 from a background thread, sends an enter request, starts the result stream and asks for
 * color names. The reply builds one button per known color, and choosing one requests that color's
 * min/max range, which fills six value fields. The +/- buttons step those values and send all six
 * back, and save sends the selected color for storage. Socket and timer threads hand all UI work
 * to the main thread through mHandler, while a 50 ms timer drives title auto-hide, long-press
 * repeat and a two-second heartbeat.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaStandard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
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

public class JetHexaStandardSetThresholdActivity extends Activity {
    private String _deviceIp = "";
    private WebView mVideoView;
    private WebView colorVideoView;
    /**
     * Color buttons in the fixed order setColorsView builds them; each button's Integer tag is its
     * index here and in thresholdColors.
     */
    private ArrayList<ImageButton> rgbBtn = new ArrayList<>();
    /**
     * The twelve +/- buttons. The step applied comes from each button's String tag, not from this
     * array index, so layout tags must match the cases in setColorThreshold.
     */
    private ImageButton setRgbBtn[] = new ImageButton[12];
    /**
     * Written from the pressed button's tag on ACTION_DOWN and read by setColorThreshold, both on
     * the main thread.
     */
    private int setRgbBtnIndex = 0;
    /**
     * Index into thresholdColors of the selected color; saveSettings uses it to name the color to
     * store.
     */
    private int selectColorIndex = 0;
    /**
     * Server color names, kept parallel to rgbBtn so one index selects both button and name.
     */
    private ArrayList<String> thresholdColors = new ArrayList<>();
    //lmin
    private TextView L_min;
    /**
     * The six values are sent together by sendColorValue. The +/- buttons keep them in 0..255, but
     * values loaded from the server are stored unclamped.
     */
    private int L_min_value;
    //lmax
    private TextView L_max;
    private int L_max_value;
    //amin
    private TextView A_min;
    private int A_min_value;
    //amax
    private TextView A_max;
    private int A_max_value;
    //bmin
    private TextView B_min;
    private int B_min_value;
    //bmax
    private TextView B_max;
    private int B_max_value;
    private Vibrator mVibrator;

    //服务名称
    private static final String ENTER_COLOR_THRESHOLD = "/lab_config_manager/enter";
    private static final String SAVE_TO_DISK = "/lab_config_manager/save_to_disk";
    private static final String GET_COLOR_NAME = "/lab_config_manager/get_all_color_name";
    private static final String STASH_RANGE = "/lab_config_manager/stash_range";
    private static final String GET_COLOR_RANGE = "/lab_config_manager/get_range";

    /**
     * Replaced on every onResume and set to null by disconnectAllSocket; sendThread compares its
     * own reference against this field to spot a newer or closed connection.
     */
    JWebSocketClient client;
    //标题
    public RelativeLayout titleLayout;
    public RelativeLayout allLayout;
    /**
     * Set in onPause and cleared in onResume; while set, each timer tick returns at once, so no
     * title hide, long-press repeat or heartbeat happens.
     */
    private boolean stopFlag = false;
    /**
     * Counts 50 ms ticks while the title is visible. The timer thread and UI touches both write
     * it, hence the synchronized blocks on the activity.
     */
    private int cntTitle = 0;

    //长按锁定参数
    volatile boolean isLongClick = false;
    volatile boolean Press = false;
    private int longClickCnt = 0;
    /**
     * Screen size in pixels; height sets the top-fifth touch zone that reveals the title.
     */
    private int height;
    private int width;


    //消息队列
    private Handler mHandler;
    /**
     * Message codes posted from socket and timer threads and handled on the main thread by
     * MsgCallBack.
     */
    private static final int ENTER_SET_ERROR = 101;
    private static final int GET_COLOR_LIST_ERROR = 102;
    private static final int GET_COLOR_RANGE_ERROR = 103;
    private static final int SAVE_ERROR = 104;
    private static final int SAVE_SUCCESS = 105;
    private static final int MSG_HIDE_VIDEO_TITLE = 106;
    private static final int MSG_SET_COLOR = 107;
    private static final int MSG_UPDATE_COLOR = 108;
    private static final int MSG_UPDATE_COLOR_VALUE = 109;
    private static final int MSG_TWO_SECONDS = 110;
    private static final int MSG_SHOW_THRESHOLD = 111;
    private static final int MSG_UPDATE_SEND = 112;

    //定时器
    Timer timerShow = new Timer();
    /**
     * Heartbeat tick counter: 40 ticks of 50 ms give one MSG_TWO_SECONDS every 2000 ms.
     */
    private int timeCnt = 0;
    /**
     * Gate for sendColorValue. During a long press the timer flips it on every step, so only every
     * other step is sent; release sets it true so the final value always goes out.
     */
    private boolean isNeedSend = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_jethexa_threshold_color);
        // Created on the main thread, so messages posted from the socket or timer threads run
        // MsgCallBack on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mVideoView = (WebView) findViewById(R.id.video);
        colorVideoView = (WebView) findViewById(R.id.colorVideo);
        _deviceIp = getIntent().getStringExtra("deviceip");
        L_min = (TextView) findViewById(R.id.L_min_value);
        L_max = (TextView) findViewById(R.id.L_max_value);
        A_min = (TextView) findViewById(R.id.A_min_value);
        A_max = (TextView) findViewById(R.id.A_max_value);
        B_min = (TextView) findViewById(R.id.B_min_value);
        B_max = (TextView) findViewById(R.id.B_max_value);
        titleLayout = findViewById(R.id.titleView);
        allLayout = findViewById(R.id.color_set_layout);

        setRgbBtn[0] = findViewById(R.id.L_min_minus);
        setRgbBtn[1] = findViewById(R.id.L_min_add);
        setRgbBtn[2] = findViewById(R.id.L_max_minus);
        setRgbBtn[3] = findViewById(R.id.L_max_add);
        setRgbBtn[4] = findViewById(R.id.A_min_minus);
        setRgbBtn[5] = findViewById(R.id.A_min_add);
        setRgbBtn[6] = findViewById(R.id.A_max_minus);
        setRgbBtn[7] = findViewById(R.id.A_max_add);
        setRgbBtn[8] = findViewById(R.id.B_min_minus);
        setRgbBtn[9] = findViewById(R.id.B_min_add);
        setRgbBtn[10] = findViewById(R.id.B_max_minus);
        setRgbBtn[11] = findViewById(R.id.B_max_add);
        for (int i=0;i < setRgbBtn.length;i++){
            setRgbBtn[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on a +/- button restarts the title auto-hide countdown.
                    synchronized (JetHexaStandardSetThresholdActivity.this) { cntTitle = 0; }
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            isLongClick = false;
                            Press = true;
                            // The tag must be a String holding an integer 0..11; any other tag
                            // throws here.
                            setRgbBtnIndex = Integer.parseInt((String) v.getTag());
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        // A short tap gives exactly one step here. A long press has already been
                        // stepping through the timer, and release adds one more step.
                        case MotionEvent.ACTION_UP:
                            isLongClick = false;
                            if (Press)
                            {
                                isNeedSend = true;
                                setColorThreshold();
                            }
                            Press = false;
                            break;
                    }
                    // Returning false lets the button's normal handling, such as its pressed
                    // state, still see the event.
                    return false;
                }
            });
        }
        // The timer starts once per activity instance, not per resume; stopFlag is what pauses its
        // work.
        SetTimerTaskShowHide();
        setVideoViewTouch();
    }

    @Override
    protected void onResume() {
        String url = "http://" + _deviceIp;
        String mColorVideoURL = url + ":8080/stream?topic=/csi_camera/image_rect_color";
        mVideoView.loadUrl(mColorVideoURL);
        double scale = Math.min(100 * (MainActivity.screenHigh / 2 - 10) / 360.0, 100 * MainActivity.screenWidth * 2 / 3200.0);
        mVideoView.setInitialScale((int) scale);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // onMessage runs on the socket's thread, so handleRecvMessage must post UI work to
        // mHandler instead of touching views.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                handleRecvMessage(message);
            }
        };
        //服务器连接以及发送消息须在子线程中进行
        final JWebSocketClient wsClient = client;
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits until the connection opens or fails, which is why this
                    // runs off the main thread.
                    wsClient.connectBlocking();
                    // If onPause or a later onResume replaced or cleared client while this thread
                    // was connecting, this connection is stale and is closed instead of used.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // Order matters: enter threshold mode, wait 200 ms, start the result
                        // stream on the main thread, then request color names, whose reply drives
                        // setColorsView.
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
        thread.start();
        super.onResume();
    }

    class MsgCallBack implements android.os.Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                    break;
                case SAVE_ERROR:
                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
                    break;
                case ENTER_SET_ERROR:
                    Toast.makeText(getBaseContext(), R.string.armpi_fpv_toast_4, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_LIST_ERROR:
                    Toast.makeText(getBaseContext(), R.string.get_color_list_erro, Toast.LENGTH_LONG).show();
                    break;
                case GET_COLOR_RANGE_ERROR:
                    Toast.makeText(getBaseContext(), R.string.get_color_range_erro, Toast.LENGTH_LONG).show();
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SET_COLOR:
                    setColorThreshold();
                    break;
                case MSG_UPDATE_COLOR:
                    updateColors();
                    break;
                case MSG_UPDATE_COLOR_VALUE:
                    updateColorValue();
                    break;
                case MSG_SHOW_THRESHOLD: {
                    String url = "http://" + _deviceIp;
                    String mColorVideoURL = url + ":8080/stream?topic=/lab_config_manager/image_result";
                    colorVideoView.loadUrl(mColorVideoURL);
                    // Same scale rule as the camera stream in onResume, so both views match in
                    // size.
                    double scale = Math.min(100 * (MainActivity.screenHigh / 2 - 10) / 360.0, 100 * MainActivity.screenWidth * 2 / 3200.0);
                    colorVideoView.setInitialScale((int) scale);
                }
                break;
                case MSG_TWO_SECONDS:
                    // The heartbeat is skipped whenever the socket is closed or null, for example
                    // between onPause and a reconnect.
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.Heartbeat_data("call_service", "lab_config_manager/heartbeat", "true"));
                    }
                    break;

            }
            return true;
        }
    }

    /**
     * 根据json格式进行消息分类处理
     *
     * @param message
     */
    private void handleRecvMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String topic = jsonObject.getString("service");
            Log.d("tellavan", jsonObject.toString());
            Boolean result = jsonObject.getBoolean("result");
            Message msg = new Message();
            if (!result) {
                // Failures of enter, color-name, range and save-to-disk requests each map to their
                // own toast; failures of other services, including stash, are ignored.
                int topic_cat = -1;
                switch (topic) {
                    case ENTER_COLOR_THRESHOLD: {
                        topic_cat = 0;
                        break;
                    }
                    case GET_COLOR_NAME: {
                        topic_cat = 1;
                        break;
                    }
                    case GET_COLOR_RANGE: {
                        topic_cat = 2;
                        break;
                    }
                    case SAVE_TO_DISK: {
                        topic_cat = 3;
                        break;
                    }
                    default:
                        topic_cat = -1;
                        break;
                }
                switch (topic_cat) {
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
                }
            } else {
                //成功
                JSONObject values = jsonObject.getJSONObject("values");
                // These category numbers are local to this branch: 3 means stash here but
                // save-to-disk in the failure switch above. A successful enter (0) does nothing.
                int topic_cat = -1;
                switch (topic) {
                    case SAVE_TO_DISK: {
                        topic_cat = 4;
                        break;
                    }
                    case STASH_RANGE: {
                        topic_cat = 3;
                        break;
                    }
                    case GET_COLOR_NAME: {
                        topic_cat = 1;
                        break;
                    }
                    case GET_COLOR_RANGE: {
                        topic_cat = 2;
                        break;
                    }
                    case ENTER_COLOR_THRESHOLD: {
                        topic_cat = 0;
                        break;
                    }
                }
                switch (topic_cat) {
                    case 3:
                    // A successful stash or save-to-disk reply shows the same save-success toast.
                    case 4: {
                        msg.what = SAVE_SUCCESS;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case 2: {
                        JSONArray max = values.getJSONArray("max");
                        JSONArray min = values.getJSONArray("min");
                        // A range is used only if both arrays have exactly three entries, in L, A,
                        // B order; otherwise the reply is silently ignored.
                        if (max.length() == 3 && min.length() == 3) {
                            setMinMaxRange(min, max);
                        }
                        break;
                    }
                    case 1: {
                        // Color names reply, answering the request sent from sendThread.
                        JSONArray color_names = values.getJSONArray("color_names");
                        if (color_names != null) {
                            setColorsView(color_names);
                        }
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the socket thread: it rebuilds the color lists and leaves visibility and click
     * wiring to updateColors on the main thread. Buttons are added in the fixed order blue, black,
     * white, green, red, whatever order the server uses, and other names are dropped. For example,
     * ["red","blue"] gives blue_btn tag 0 and red_btn tag 1, with thresholdColors ["blue","red"].
     */
    private void setColorsView(JSONArray jsonArray) {
        Log.d("tellavan", "setColorsView:" + jsonArray.toString());
        try {
            String[] colors = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                colors[i] = jsonArray.getString(i);
            }
            thresholdColors.clear();
            rgbBtn.clear();
            if (Arrays.asList(colors).contains("blue")) {
                rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
                // The tag is the button's index in rgbBtn, stored as an Integer and read back with
                // an int cast in updateColors.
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

            Message msg = new Message();
            msg.what = MSG_UPDATE_COLOR;
            mHandler.sendMessage(msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the listed buttons; buttons for absent colors keep their layout visibility. It
     * then selects the first color, which requests its range from the device.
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
        if (!rgbBtn.isEmpty()) {
            setBtnAnimation(0);
        }
    }

    /**
     * Array positions 0, 1 and 2 are L, A and B. Values are stored on the socket thread and shown
     * on the main thread through MSG_UPDATE_COLOR_VALUE.
     */
    private void setMinMaxRange(JSONArray min, JSONArray max) {
        try {
            L_min_value = min.getInt(0);
            A_min_value = min.getInt(1);
            B_min_value = min.getInt(2);

            L_max_value = max.getInt(0);
            A_max_value = max.getInt(1);
            B_max_value = max.getInt(2);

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
     * After showing a freshly loaded range, it pushes the same six values back through
     * sendColorValue, subject to isNeedSend.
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
        // Loading a blank page before destroy stops the camera stream from continuing to download.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        colorVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        colorVideoView.clearCache(true);
        colorVideoView.destroy();

        disconnectAllSocket();
        timerShow.cancel();
        // Removing pending messages keeps late socket or timer messages from touching views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 关闭所有socket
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
     * Animates the chosen color button and clears the others, records the selection, then requests
     * that color's range; the reply reaches setMinMaxRange. index must be below
     * thresholdColors.size().
     */
    private void setBtnAnimation(int index) {
        Animation myAnimation = AnimationUtils.loadAnimation(this, R.anim.rgb_btn_anim);
        for (int i = 0; i < rgbBtn.size(); i++) {
            if (i == index) {
                rgbBtn.get(i).startAnimation(myAnimation);
            } else {
                rgbBtn.get(i).clearAnimation();
            }
        }
        selectColorIndex = (int) index;
        if (client != null && client.isOpen()) {
            client.send(JSONutils.get_color_threshold_data(thresholdColors.get(selectColorIndex)));
        }
    }

    /**
     * Sends all six values in one message, ordered L min, L max, A min, A max, B min, B max;
     * nothing is sent while isNeedSend is false or the socket is not open.
     */
    private void sendColorValue() {
        if (!isNeedSend)
        {
            return;
        }
        if (client != null && client.isOpen()) {
            client.send(JSONutils.change_color_value(L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value));
        }

    }

    /**
     * Sends two requests in order: first naming the selected color, then a second with no
     * arguments. Nothing is sent before any color list has arrived.
     */
    private void saveSettings() {
        if (client != null && client.isOpen() && !thresholdColors.isEmpty()) {
            client.send(JSONutils.save1_color_threshold_data(thresholdColors.get(selectColorIndex)));
            client.send(JSONutils.save2_color_threshold_data());
        }
    }

    /**
     * Handles taps on the title, help, save and hide buttons by view id. Leaving sends the exit
     * request without waiting for a reply, then finishes.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button: {
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.exit_color_threshold());
                }
                finish();
            }
            break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.instruction_btn:
                ThresholdInstruction.createDialog(getFragmentManager());
                break;
            case R.id.save_btn:
                saveSettings();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Starts at once and runs every 50 ms on the timer thread, posting work to mHandler instead of
     * touching views or values directly.
     */
    private void SetTimerTaskShowHide()
    {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (JetHexaStandardSetThresholdActivity.this) {
                // The title hides once the count passes 500, that is after 501 ticks, about 25
                // seconds without a touch.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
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
                //如果是长按了就执行函数
                if (Press && !isLongClick)
                {
                    longClickCnt++;
                    if (longClickCnt > 10)//500ms
                    {
                        isLongClick = true;
                        longClickCnt = 0;
                    }
                }else {
                    longClickCnt = 0;
                }

                // While held, each tick posts one step: about 20 steps per second, half of them
                // sent because isNeedSend flips. Holding L min at 100 for one more second brings
                // it to about 120.
                if (isLongClick && Press)
                {
                    isNeedSend = !isNeedSend;
                    Message msg = new Message();
                    msg.what = MSG_SET_COLOR;
                    mHandler.sendMessage(msg);
                }
                timeCnt++;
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
     * A 30 ms buzz signals that a value is already at its 0 or 255 bound.
     */
    private void playVibrator(){
        if (mVibrator != null)
        {
            mVibrator.vibrate(30);
        }
    }
    public void setVideoViewTouch(){
        allLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float top = event.getY();
                // Only touches in the top fifth reveal the title; with height 1080 that is y below
                // 216.
                if (top < height / 5)
                {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetHexaStandardSetThresholdActivity.this) { cntTitle = 0; }
                }

                Log.d("tellavan", "y = " + top + "     height = " + height);
                // Returning true consumes the background layout's touches so the whole gesture
                // keeps reaching this listener.
                return true;
            }
        });
        //处理实时画面部分
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on either video shows the title and restarts its hide countdown;
                // returning false leaves the WebView's own handling intact.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaStandardSetThresholdActivity.this) { cntTitle = 0; }
                return false;
            }
        });
        //处理二值画面部分
        colorVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaStandardSetThresholdActivity.this) { cntTitle = 0; }
                return false;
            }
        });
    }
    /**
     * Even cases decrement and odd cases increment, in pairs L min, L max, A min, A max, B min, B
     * max. A value at 0 cannot go down and one at 255 cannot go up: the phone vibrates and nothing
     * is sent. Min is never checked against max, and a loaded value above 255, say 300, can only
     * be lowered.
     */
    public void setColorThreshold() {
        switch (setRgbBtnIndex) {
            case 0:
                if (L_min_value > 0) {
                    L_min_value--;
                    L_min.setText(String.valueOf(L_min_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 1:
                if (L_min_value < 255) {
                    L_min_value++;
                    L_min.setText(String.valueOf(L_min_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 2:
                if (L_max_value > 0) {
                    L_max_value--;
                    L_max.setText(String.valueOf(L_max_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 3:
                if (L_max_value < 255) {
                    L_max_value++;
                    L_max.setText(String.valueOf(L_max_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 4:
                if (A_min_value > 0) {
                    A_min_value--;
                    A_min.setText(String.valueOf(A_min_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 5:
                if (A_min_value < 255) {
                    A_min_value++;
                    A_min.setText(String.valueOf(A_min_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 6:
                if (A_max_value > 0) {
                    A_max_value--;
                    A_max.setText(String.valueOf(A_max_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 7:
                if (A_max_value < 255) {
                    A_max_value++;
                    A_max.setText(String.valueOf(A_max_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 8:
                if (B_min_value > 0) {
                    B_min_value--;
                    B_min.setText(String.valueOf(B_min_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 9:
                if (B_min_value < 255) {
                    B_min_value++;
                    B_min.setText(String.valueOf(B_min_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 10:
                if (B_max_value > 0) {
                    B_max_value--;
                    B_max.setText(String.valueOf(B_max_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            case 11:
                if (B_max_value < 255) {
                    B_max_value++;
                    B_max.setText(String.valueOf(B_max_value));
                    sendColorValue();
                }else {
                    playVibrator();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            client.send(JSONutils.exit_color_threshold());
        }
        finish();
    }
}
