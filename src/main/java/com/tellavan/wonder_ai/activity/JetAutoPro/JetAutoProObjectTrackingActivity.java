/*
 * Shows a live video stream from a device in a WebView and controls that device's object tracking
 * over a WebSocket, both addressed by the IP passed in the launching Intent. onResume loads the
 * HTTP stream on port 8080 and opens the socket on port 9090 on a background thread, and onPause
 * closes it again. The user can start or stop tracking with a switch, set a color threshold with a
 * seek bar that is saved to SharedPreferences, and pick a target color by dragging a circle over
 * the video. The picked point is sent as ratios of the video size, then the target color is
 * polled, and the RGB reply is painted into a color circle. A 50 ms Timer hides the title bar
 * after inactivity and sends a heartbeat every 2 s through the Handler, and the main, timer and
 * socket threads share the counters and the client field.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

import android.app.Activity;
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

/**
 * onClick dispatches on the id of the clicked view; the ids it handles are the back button,
 * snapshot, contact, hide-title and color-pick buttons.
 */
public class JetAutoProObjectTrackingActivity extends Activity implements View.OnClickListener {
    private LinearLayout videoLayout;
    private String url;
    /**
     * Replaced by a new client in each onResume and set to null in onPause, so every send in this
     * class checks for null and isOpen first and does nothing while disconnected.
     */
    JWebSocketClient client;
    private String _deviceIp = "";
    private Handler mHandler;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private ImageView circlePicker;

    private TextView titleTv;
    private boolean m_TaskFlag;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private int timerURL = 0;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    /**
     * Set just before onResume forces the switch off, so the unchecked callback this may cause
     * does not send a stop command; whichever switch callback comes next clears it.
     */
    private boolean resumeSetCheck = false;
    /**
     * Passed to each JSONutils command builder; the same name appears in the stream topic and in
     * the service paths of the hand-built messages.
     */
    private String service = "object_tracking";
    private FileOutputStream photofile;
    private float preX = 0;
    private float preY = 0;
    private Button getColorBtn;
    /**
     * True while the picker circle is shown; it changes video touches from showing the title bar
     * to moving the picker.
     */
    private boolean startGetColor = false;
    private ColorCircle colorCircle;
    private int startGetColorCnt = 0;
    /**
     * Written by the socket thread when a color reply is parsed and read by the polling thread
     * started from the confirm button, which stops querying once it is true.
     */
    private boolean hasGetColor = false;
    private double colorValue = 0.35;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    private SharedPreferences sp;
    private int red;
    private int green;
    private int blue;
    private Bitmap bmp;
    private LinearLayout countDownLayout;
    private LinearLayout instructionLayout;
    private TextView countDownTv;
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX = 0;
    /**
     * Vertical shift subtracted from the touch y before it is used as the picked point, and used
     * as the matching margin when the picker circle is placed.
     */
    private int offsetY = 80;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_driving);
        // The Handler is created on the thread running onCreate, so messages sent from the timer
        // and socket threads run there, where views can be changed and Toasts shown.
        mHandler = new Handler(new JetAutoProObjectTrackingActivity.MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.ros_car_title4);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // The initial zoom is the smaller of the width and height ratios, in percent; for example
        // screenWidth 1792 gives 1792*3*100/2688 = 200, screenHigh 1060 gives (1060-100)*100/480 =
        // 200, so the scale is 200.
        double itemScaleW = MainActivity.screenWidth * 3 * 100.0 / 2688;
        double itemScaleH = (MainActivity.screenHigh - 100) * 100.0 / 480;
        double itemScale = Math.min(itemScaleH, itemScaleW);
        mVideoView.setInitialScale((int) itemScale);

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning the switch on sends a running=true command and clears resumeSetCheck, so
                // a later manual switch-off is sent normally.
                if (isChecked == true) {
                    if (client != null) {
                        if (client.isOpen()) {
                            client.send(JSONutils.sendRunning(service, true));
                            Toast.makeText(JetAutoProObjectTrackingActivity.this.getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        }
                    }
                    resumeSetCheck = false;
                } else {
                    // This is the switch-off caused by onResume, so it only clears the flag and
                    // sends nothing.
                    if (resumeSetCheck == true) {
                        resumeSetCheck = false;
                        return;
                    } else if (client != null) {
                        if (client.isOpen()) {
                            client.send(JSONutils.sendRunning(service, false));
                            Toast.makeText(JetAutoProObjectTrackingActivity.this.getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        sp = getSharedPreferences("jetauto", 0);
        // getFloat returns a float that, once widened, is not exactly two decimals (0.35f becomes
        // 0.3499999940...), so it is rounded before being shown and used for the seek bar.
        colorValue = sp.getFloat("jetauto_follow_color", 0.35f);
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        int colorProgress = (int) Math.round(colorValue * 100);
        // The bar's progress is the threshold in hundredths minus 5, so 0.35 gives 35 and then
        // progress 30. The listener is attached only afterwards, so this first position neither
        // sends nor saves a value.
        colorSeek.setProgress(colorProgress - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Inverse of the mapping above: progress 0 gives 0.05 and progress 30 gives 0.35.
                // Each step sends the threshold to the device, updates the label and saves the
                // value.
                double threshold = (i + 5) / 100.0;
                sendColorThreshold(threshold);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(threshold)));
                colorValue = threshold;
                sp.edit().putFloat("jetauto_follow_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Wires touch on the video area: outside picking mode any touch shows the title bar, and in
     * picking mode dragging moves the picker circle and records the point.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Showing the title and setting cntTitle to 0 restarts the auto-hide countdown;
                // the lock is the one the timer thread holds while it counts.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoProObjectTrackingActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (startGetColor == false) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetAutoProObjectTrackingActivity.this) { cntTitle = 0; }
                } else {
                    Log.i("tellavan5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("tellavan5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("tellavan5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() +
                            "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("tellavan5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);


                    // Records the point on every event while picking, not only on moves. y is
                    // shifted up by offsetY and held to at least 25, so a touch at y=200 gives 120
                    // and one at y=90 gives 25.
                    colorX = event.getX();
                    colorY = event.getY() - offsetY > 25 ? event.getY() - offsetY : 25;
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    // The video width is derived from the view height at a 1.33 ratio; a height of
                    // 480 gives (int) 638.4 = 638. These sizes are the divisors used later in
                    // sendColorXY.
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
                    Log.i("tellavan5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The picker only moves while the finger stays inside 0..videoWidth-25
                        // horizontally and 0..videoHeight+offsetY-25 vertically; outside that, the
                        // circle stays where it was.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth - 25, videoHeight + offsetY - 25)) {
                            float x = event.getX() + mVideoView.getLeft() - 25;
                            // The picker is drawn 25 px up and left of the touch, less offsetY;
                            // touches above y=offsetY+25 pin it to the video top. For example,
                            // y=300 with top=100 gives 300+100-25-80 = 295.
                            float y = event.getY() < offsetY + 25 ? mVideoView.getTop() : event.getY() + mVideoView.getTop() - 25 - offsetY;
                            circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y > 0 ? y : mVideoView.getTop());
                            Log.i("tellavan5", "区域里");
                        } else {
                            Log.i("tellavan5", "区域外 ");
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView's own touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Bounds are inclusive: a point exactly on an edge counts as inside.
     */
    private boolean pointInRect(float x, float y, float l, float t, float r, float b) {
        if (x < l) {
            return false;
        } else if (x > r) {
            return false;
        } else if (y < t) {
            return false;
        } else if (y > b) {
            return false;
        } else {
            return true;
        }
    }

    private boolean pointInRect(float x, float y, int w, int h) {
        if (x < 0) {
            return false;
        } else if (x > w) {
            return false;
        } else if (y < 0) {
            return false;
        } else if (y > h) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends the point only if it differs from the last one sent, so confirming the same spot twice
     * sends nothing here, although the color is still polled. The point becomes ratios of the
     * video size, rounded to two decimals: 319/638 gives 0.5 and 120/480 gives 0.25.
     */
    private void sendColorXY(float x, float y) {
        if (x != preX || y != preY) {
            preX = x;
            preY = y;
            double x_ratio = 0;
            double y_ratio = 0;
            // The float division by a zero videoWidth gives NaN or Infinity, which BigDecimal
            // rejects; keep2DoubleValue then returns the raw value.
            x_ratio = keep2DoubleValue(preX / videoWidth);
            y_ratio = keep2DoubleValue(preY / videoHeight);
            try {
                JSONObject msg = new JSONObject();
                msg.put("op", "call_service");
                msg.put("service", "/object_tracking/set_target_color");
                JSONObject args = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("x", x_ratio);
                data.put("y", y_ratio);
                data.put("z", 0);
                args.put("data", data);
                msg.put("args", args);
                System.out.println(msg.toString());
                if (client != null) {
                    if (client.isOpen()) {
                        client.send(msg.toString());
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    private void sendClearColor() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "call_service");
            msg.put("service", "/object_tracking/set_target_color");
            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x", -1);
            data.put("y", -1);
            data.put("z", 0);
            args.put("data", data);
            msg.put("args", args);
            System.out.println(msg.toString());
            if (client != null) {
                if (client.isOpen()) {
                    client.send(msg.toString());
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Requests the currently set target color with empty args; the reply arrives through onMessage
     * and is parsed in handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "call_service");
            msg.put("service", "/object_tracking/get_target_color");
            JSONObject args = new JSONObject();
            msg.put("args", args);
            System.out.println(msg.toString());
            if (client != null) {
                if (client.isOpen()) {
                    client.send(msg.toString());
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * args.data is the bare threshold number; this runs on every seek bar step, including steps
     * made while the socket is closed, when nothing is sent.
     */
    private void sendColorThreshold(double colorValue) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "call_service");
            msg.put("service", "/object_tracking/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", colorValue);
            msg.put("args", args);
            System.out.println(msg.toString());
            if (client != null) {
                if (client.isOpen()) {
                    client.send(msg.toString());
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, and HALF_UP then rounds it to two
     * places, so 0.3499999940 becomes 0.35. For NaN or infinity the constructor throws and the
     * input is returned unchanged.
     */
    private double keep2DoubleValue(double value) {
        double r = value;
        try {
            BigDecimal b = new BigDecimal(value);
            r = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    @Override
    protected void onResume() {
        // Reloads the stream each time the activity comes back, because onPause closed the socket;
        // stopFlag false lets the timer resume its ticks.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // The flag is set before setChecked(false) so the callback this may fire knows it came
        // from here and not from the user.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // Each resume makes a new client; incoming text is logged and passed to handleRecvMsg on
        // the client's own thread.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // The connection is blocking, so it runs off the main thread. The mode-enter command is
        // sent only if the socket opened. A client that onPause has nulled or a later resume has
        // replaced is closed instead.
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
        // Closing and nulling the client here turns all later sends into no-ops until onResume,
        // and stopFlag makes timer ticks return at once.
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
        // Loading an empty page and clearing the cache before destroy stops the stream; the field
        // is nulled so nothing reaches the destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer and dropping queued messages stops any title-hide or heartbeat work
        // from running after the activity is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Only get_target_color replies are acted on; any other message, or one missing a "service"
     * key, ends in the catch block. A reply with success=false produces no Toast.
     */
    private void handleRecvMsg(String message) {
        Log.d("tellavan4", message);
        try {
            JSONObject msg = new JSONObject(message);
            String service = msg.getString("service");
            if (service.contains("get_target_color")) {
                JSONObject values = msg.getJSONObject("values");
                Boolean success = values.getBoolean("success");
                String message_str = values.getString("message");
                if (success) {
                    String[] mstr = message_str.split(",");
                    if (mstr.length == 3) {
                        // The message holds three comma-separated decimal channels packed into
                        // opaque ARGB; for example "255,128,0" becomes 0xFFFF8000. A part that
                        // does not parse throws, and neither Toast is shown.
                        int rgb = 0xFF000000 | (Integer.parseInt(mstr[0]) << 16) | (Integer.parseInt(mstr[1]) << 8) | Integer.parseInt(mstr[2]);
                        onColorChanged(rgb);
                        hasGetColor = true;
                        Message m3 = new Message();
                        m3.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(m3);
                        // Restarting the half-second counter delays the next heartbeat tick, which
                        // is counted from this reply.
                        timerCnt = 0;
                    } else {
                        Message m3 = new Message();
                        m3.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(m3);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The finally block nulls the client even when close throws, so later null checks treat the
     * socket as gone.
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
        // The exit command is sent only if the socket is open; onPause then closes the socket as
        // the activity finishes.
        if (client != null) {
            if (client.isOpen()) {
                client.send(JSONutils.modeExit(service));
            }
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                if (client != null) {
                    if (client.isOpen()) {
                        client.send(JSONutils.modeExit(service));
                    }
                }
                finish();
                break;
            case R.id.video_take_photo:
                // The Toast reports success with SearchDeviceActivity.photofile_path when
                // DisplayUtils.getBitmap returns true, and failure otherwise.
                boolean bl = DisplayUtils.getBitmap(mVideoView);
                if (bl == true) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.choose_color_btn:
                // The same button both enters picking mode and confirms the pick, toggled by
                // startGetColor.
                if (startGetColor == false) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Starts the point at the view's center; the picker is drawn 25 px left and up
                    // of it, the same offset used when dragging.
                    colorX = mVideoView.getWidth() / 2;
                    // getWidth()/2 is integer division done before conversion to float, so a width
                    // of 641 gives 320.
                    colorY = mVideoView.getHeight() / 2;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    // The size is recomputed here because the divisors are otherwise only set by a
                    // touch in picking mode; a pick confirmed without touching still gets a video
                    // size.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
                    sendColorXY(colorX, colorY);
                    // Poll for the picked color until the reply arrives or 10 tries pass
                    new Thread("sendThread") {
                        public void run() {
                            try {
                                Thread.sleep(500);
                                // hasGetColor is cleared only after the first 500 ms wait, so a
                                // reply arriving during that wait does not end the loop. With 100
                                // ms between queries, the polling lasts about 1.5 s at most.
                                hasGetColor = false;
                                for (int i = 0; i < 10; i++) {
                                    if (hasGetColor) {
                                        hasGetColor = false;
                                        break;
                                    }
                                    sendGetColorCmd();
                                    Thread.sleep(100);
                                }

                            } catch (Exception e) {

                            }
                        }
                    }.start();
                }
                break;
        }
    }


    /**
     * Splits the packed color into channels for the red, green and blue fields; 0xFFFF8000 gives
     * red 255, green 128 and blue 0. The full color, alpha included, is painted into the circle.
     */
    public void onColorChanged(int color) {
        red = (0xFF0000 & color) >> 16;
        green = (0x00FF00 & color) >> 8;
        blue = (0x0000FF & color);
        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);
        colorCircle.setCircleColor(color);
    }

    /***显示界面任务定时器***/
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from the first call; view changes are posted
        // to mHandler instead of being made here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused, ticks return early, so the counters freeze rather than reset.
                if (stopFlag == true) return;
                //标题栏
                synchronized (JetAutoProObjectTrackingActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title is hidden after 501 ticks of about 50 ms with no touch resetting
                    // cntTitle, so after roughly 25 s.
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
                //每半秒执行一次即可
                timerCnt++;
                //MSG_HALF_SECOND
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the thread whose Looper mHandler uses and turns the timer and socket-thread messages
     * into view changes, Toasts and heartbeats.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_COUNT_CHANGE:
                    countDownTv.setText(String.valueOf(5 - startGetColorCnt / 20) + "s");
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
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
                case MSG_HALF_SECOND://半秒执行完成
                    // Four half-second ticks between sends give a heartbeat every 2 s while the
                    // socket is open; ticks still count while it is closed, but nothing is sent.
                    Heartbeat++;
                    //每2秒发送心跳包
                    if (Heartbeat >= 4) {
                        if (client != null) {
                            if (client.isOpen()) {
                                client.send(JSONutils.sendHeartBeat(service));
                            }
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    // Both color Toasts are posted here because handleRecvMsg runs on the socket
                    // thread.
                    Toast.makeText(JetAutoProObjectTrackingActivity.this.getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(JetAutoProObjectTrackingActivity.this.getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    }

    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/object_tracking/image_result";
                    InputStream inputStream = new URL(url).openStream();
                    if (inputStream != null) {
                        bmp = (Bitmap) BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        Date date = new Date(System.currentTimeMillis());
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String str1 = format.format(date);
                        int index = 1;
                        File[] f1 = new File(SearchDeviceActivity.photofile_path).listFiles();
                        for (File f2 : f1) {
                            int position = f2.getName().indexOf("_");
                            int position1 = f2.getName().indexOf("  ");
                            String num = f2.getName().substring(position + 1, position1);
                            if (Integer.parseInt(num) >= index) {
                                index = Integer.parseInt(num) + 1;
                            }
                        }
                        if (index < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + index + "  " + str1 + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + index + "  " + str1 + ".jpg");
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
        }.start();
    }
}
