/*
 * Remote-controls a robot over a WebSocket while showing its camera stream in two WebViews, a
 * small one and a full-screen one. Touch widgets (joystick, slide buttons, vertical and horizontal
 * controllers, a menu wheel) either call the send helpers directly or post message codes to
 * mHandler. MsgCallBack then clamps the servo positions and publishes JSON commands of the form
 * {"op":"publish","topic":...,"msg":{...}}. A 100 ms Timer repeats commands while a controller is
 * held away from its middle position, and hides the title bar after a period with no touches. The
 * socket and stream URL are built in onResume and torn down in onPause, so each sender checks that
 * the client exists and is open before sending.
 */
package com.tellavan.wonder_ai.activity.JetMaxPro;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.VerticalController;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 车身控制
 */

public class JetMaxProControlCarActivity extends Activity implements View.OnClickListener,
        RemoteControlView.MenuListener, HorizontalController.HorizontalChangeListener, VerticalController.VerticalChangeListener, HandShakeX.DirectionListener {
    /**
     * Codes posted to mHandler and dispatched by MsgCallBack.handleMessage on the main thread; a
     * code with no case there is simply consumed.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_ABSORB_LEFT = 9;
    public static final int MSG_ABSORB_MID = 10;
    public static final int MSG_ABSORB_RIGHT = 11;
    public static final int MSG_MOVE_UP = 12;
    public static final int MSG_MOVE_MID = 13;
    public static final int MSG_MOVE_DOWM = 14;
    public static final int MSG_MOVE_ARM = 15;
    public static final int MSG_RESET_ARM = 16;
    public static final int MSG_WRIST_LEFT = 17;
    public static final int MSG_WRIST_MID = 18;
    public static final int MSG_WRIST_RIGHT = 19;
    public static final int MSG_CLOSE_ARM = 20;
    public static final int MSG_MID_ARM = 21;
    public static final int MSG_RELEASE_ARM = 22;
    /**
     * Bounds for pwmCurrentPos (PWM servo 1); from the 1500 start, 20 steps of 50 reach either
     * limit.
     */
    public static final int PWM_MIN = 500;
    public static final int PWM_MAX = 2500;
    /**
     * Bounds for busCurrentPos_claw (bus servo 4); from 500, two steps reach 400 and four steps
     * reach 700.
     */
    public static final int BUS_HAND_MIN = 400;
    public static final int BUS_HAND_MAX = 700;
    /**
     * Increment applied per press or per timer tick; the clamps land exactly on the limits only
     * because the start values and limits are multiples of 50.
     */
    public static final int step = 50;
    private String url;

    /**
     * Set from the "deviceip" intent extra and used for both the stream URL and the socket URI.
     */
    private String _deviceIp = "";

    /**
     * Toggled on every MSG_SEND_TASK, i.e. once per 100 ms timer tick.
     */
    private boolean m_TaskFlag;
    /**
     * Counts timer ticks; reset at 6, so MSG_HALF_SECOND is posted every sixth tick (about 600
     * ms).
     */
    private int timerCnt = 0;
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck, and MSG_PLAYTYPE_FAIL restores it
     * from there.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks while the title bar is visible; written by both the timer thread and the UI touch
     * listener, so both lock the activity.
     */
    private int cntTitle = 0;
    private RelativeLayout titleLayout;
    private WebView mVideoView;

    private WebView mFullScreenVideoView;
    private RelativeLayout fullScreenLayout;

    /**
     * Runs its task on its own thread; scheduled in onCreate and cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    private Handler mHandler;
    /**
     * Set in onPause and cleared in onResume; while set, the timer task returns at once, so no
     * held-controller commands repeat in the background.
     */
    private boolean stopFlag = false;

    /**
     * Counts ticks; after 101 ticks MSG_HIDE_HANDSHAKE is posted and the count restarts.
     */
    private int timerURL = 0;

    private VerticalController verticalController;
    private HorizontalController horizontalController;
    private HorizontalController horizontalController2;
    /**
     * Controller positions 0, 1 or 2, with 1 as the neutral middle; the timer repeats a step each
     * tick while either value is not 1.
     */
    private int hControlOriention = 1, vControlOriention = 1;

    /**
     * Recreated in every onResume and nulled in onPause; read from the UI thread and the connect
     * thread.
     */
    JWebSocketClient client;
    /**
     * Starts at 1500, the midpoint of PWM_MIN..PWM_MAX; resetArm restores both servo counters to
     * these start values.
     */
    private int pwmCurrentPos = 1500;
    private int busCurrentPos_claw = 500;
    private RemoteControlView remoteControlView;
    /**
     * Written by onMenuClicked and read by moveArm to pick the axis and sign of the step.
     */
    private int moveIndex = 0;
    /**
     * 动作执行时间
     */
    private double normalSpeed = 0.1;
    private FileOutputStream photofile;
    /**
     * 夹爪闭合时间
     */
    private double armMoveDuration = 0.1;
    private Button leftSlideBtn, rightSlideBtn;
    private Vibrator mVibrator;
    private LinearLayout videoLayout;
    /**
     * The last chassis values sent; kept so the joystick and the slide buttons can each change one
     * component while resending the others unchanged.
     */
    private int mDirection;
    private int mAngular;
    private int mVelocity;
    HandShakeX handShake;
    private ImageView controlImag;
    /**
     * Decided once in onCreate from the locale; selects between the English and "_cn" drawable
     * sets.
     */
    private boolean showEnglishImg = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmaxpro_car_control);

        // Created on the UI thread, so its callback runs there; the timer thread posts codes here
        // instead of touching views itself.
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = this.getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial zoom percent that fits the small stream on screen, taking the smaller of height
        // and width ratios; e.g. screenHigh 1080 and videoHeight 480 give 225, screenWidth 2340
        // and videoWidth 640 give 234000/1344 ≈ 174, so zoom is 174.
        double zoomHight = (double) MainActivity.screenHigh * 100 / (double) MainActivity.videoHeight;
        double zoomWidth = (double) MainActivity.screenWidth * 100 / (double) (MainActivity.videoWidth * 2.1);
        int zoom = (int) Math.min(zoomHight, zoomWidth);
        mVideoView.setInitialScale(zoom);

        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);

        // The full-screen view scales a fixed 640x480 frame and takes the larger ratio so the
        // frame covers the screen; e.g. 1080 gives 225 and 2340 gives 365.6, so zoom2 is 365.
        double zoomHight2 = (double) MainActivity.screenHigh * 100 / 480;
        double zoomWidth2 = (double) MainActivity.screenWidth * 100 / 640;
        int zoom2 = (int) Math.max(zoomHight2, zoomWidth2);
        mFullScreenVideoView.setInitialScale(zoom2);
        WebSettings webSet = mFullScreenVideoView.getSettings();
        webSet.setUseWideViewPort(true);            //将图片调整到适合webView的大小
        webSet.setLoadWithOverviewMode(true);        // 缩放至屏幕的大小
        // Consuming only ACTION_MOVE stops drags from scrolling the full-screen stream while other
        // touch events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        videoLayout = findViewById(R.id.video_layout);

        horizontalController = findViewById(R.id.horizontal_controller);
        horizontalController.setHorizontalChangeListener(this);

        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);

        remoteControlView = findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);

        leftSlideBtn = findViewById(R.id.left_slide);
        // While held, turns at angular rate 80 and resends the current velocity and direction;
        // release or cancel sends 0. Returning false leaves the event to the button's normal
        // handling.
        leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mAngular = 80;
                        sendCarCmd(mVelocity, mDirection, mAngular);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mAngular = 0;
                        sendCarCmd(mVelocity, mDirection, mAngular);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Mirrors the left slide button with angular rate -80.
        rightSlideBtn = findViewById(R.id.right_slide);
        rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mAngular = -80;
                        sendCarCmd(mVelocity, mDirection, mAngular);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mAngular = 0;
                        sendCarCmd(mVelocity, mDirection, mAngular);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        handShake = findViewById(R.id.hand_shake);
        handShake.setDirectionListener(this);

        // 语言判断
        Locale locale;
        // API 24 and newer read the first entry of the locale list; older versions use the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        String languageCode = locale.toLanguageTag();
        // Any language tag containing "zh" (zh-CN, zh-TW and so on) selects the Chinese images;
        // every other tag selects English.
        if (languageCode.contains("zh")) {
            showEnglishImg = false;
        } else {
            showEnglishImg = true;
        }
        controlImag = findViewById(R.id.iv_remote);
        if (showEnglishImg) {
            controlImag.setImageResource(R.drawable.vision_pi_remote_0);
        } else {
            controlImag.setImageResource(R.drawable.vision_pi_remote_0_cn);
        }
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume so that it always uses the current device IP, with the stream
        // served on port 8080.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        mFullScreenVideoView.loadUrl(url);
        // Colour 0 is fully transparent.
        mFullScreenVideoView.setBackgroundColor(0); // 设置背景色
        stopFlag = false;
        // onMessage runs on the socket's thread; it logs the text and hands it to handleRecvMsg.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // connectBlocking would block, so it runs on a background thread. If a later onResume
        // replaced client, or onPause nulled it, while this connect was pending, this stale socket
        // is closed so it does not stay open.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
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
        // Closing first makes every sender see a null client and drop its commands; stopFlag then
        // halts the timer's repeats.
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
        // Loading an empty page stops the stream before the view is destroyed; the fields are
        // nulled afterwards.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        // The timer is cancelled and pending messages are removed so that no queued code runs
        // against destroyed views.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Any touch on the video area shows the title bar and restarts its idle count; returning
        // true consumes the gesture.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxProControlCarActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    private void handleRecvMsg(String message) {
        // Runs on the socket thread and inspects replies only while a reset is pending. A reply
        // whose "service" contains "go_home" with "result" true clears the flag; a reply missing
        // either key throws, and the exception is only printed.
        if (resetingFlag) {
            Log.d("tellavan", message);
            try {
                JSONObject responseObj = new JSONObject(message);
                String service = responseObj.getString("service");
                Boolean result = responseObj.getBoolean("result");
                if (service.contains("go_home") && result) {
                    resetingFlag = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void disconnectAllSocket() {
        // The finally block nulls client even if close throws, so the senders stop using it in
        // every case.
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
    public void onHorizontalChange(View v, int oriention) {
        // Only the control with id horizontal_controller is handled. The orientation is stored so
        // the timer keeps repeating, and one step is posted at once; a value outside 0..2 posts
        // code 0, which MsgCallBack ignores.
        if (v.getId() == R.id.horizontal_controller) {
            hControlOriention = oriention;
            Message message = new Message();
            switch (oriention) {
                case 0:
                    message.what = MSG_WRIST_LEFT;
                    Log.d("tellavan", "left");
                    break;
                case 1:
                    message.what = MSG_WRIST_MID;
                    Log.d("tellavan", "mid");
                    break;
                case 2:
                    message.what = MSG_WRIST_RIGHT;
                    Log.d("tellavan", "right");
                    break;
            }
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onVerticalChange(int oriention) {
        // Same pattern as the horizontal control: 2 steps up, 0 steps down, and 1 posts
        // MSG_MOVE_MID, which moves nothing but ends the timer repeats.
        vControlOriention = oriention;
        Message message = new Message();
        switch (oriention) {
            case 2:
                message.what = MSG_MOVE_UP;
                Log.d("tellavan", "high");
                break;
            case 1:
                message.what = MSG_MOVE_MID;
                Log.d("tellavan", "mid");
                break;
            case 0:
                message.what = MSG_MOVE_DOWM;
                Log.d("tellavan", "low");
                break;
        }
        mHandler.sendMessage(message);
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message ms) {
            // Every servo counter change happens here on the main thread, so the clamping logic
            // needs no locking.
            switch (ms.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;

                case MSG_SEND_TASK:
                    // Flipped once per timer tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_ABSORB_LEFT:
                    // Checks before stepping: 550 becomes 500, and the next press finds 500,
                    // vibrates and resends 500.
                    if (pwmCurrentPos <= PWM_MIN) {
                        pwmCurrentPos = PWM_MIN;
                        playVibrator();
                    } else {
                        pwmCurrentPos -= step;
                    }
                    Log.d("tellavan", "pwmCurrentPos left" + ":" + pwmCurrentPos);
                    setPwmPosition(1, pwmCurrentPos, armMoveDuration);
                    break;
                case MSG_ABSORB_RIGHT:
                    if (pwmCurrentPos >= PWM_MAX) {
                        pwmCurrentPos = PWM_MAX;
                        playVibrator();
                    } else {
                        pwmCurrentPos += step;
                    }
                    Log.d("tellavan", "pwmCurrentPos right" + ":" + pwmCurrentPos);
                    setPwmPosition(1, pwmCurrentPos, armMoveDuration);
                    break;

                case MSG_MOVE_UP:
                    Log.d("tellavan", "MSG_MOVE_UP");
                    // Each message raises z by 0.01 with the same duration; held on the
                    // controller, the timer sends ten of these per second.
                    setRelativeMove(0, 0, 0.01, normalSpeed);
                    break;

                case MSG_MOVE_DOWM:
                    Log.d("tellavan", "MSG_MOVE_DOWM");
                    setRelativeMove(0, 0, -0.01, normalSpeed);
                    break;

                case MSG_MOVE_ARM:
                    moveArm();
                    break;

                case MSG_RESET_ARM:
                    resetArm();
                    break;

                case MSG_WRIST_LEFT:
                    // Same clamp pattern for bus servo 4: 450 becomes 400, then the next press
                    // vibrates and resends 400.
                    if (busCurrentPos_claw <= BUS_HAND_MIN) {
                        busCurrentPos_claw = BUS_HAND_MIN;
                        playVibrator();
                    } else {
                        busCurrentPos_claw -= step;
                    }
                    setBusPositon(4, busCurrentPos_claw, armMoveDuration);
                    break;
                case MSG_WRIST_MID:
                    // Sends nothing; the repeat stops because hControlOriention is now 1.
                    break;
                case MSG_WRIST_RIGHT:
                    if (busCurrentPos_claw >= BUS_HAND_MAX) {
                        busCurrentPos_claw = BUS_HAND_MAX;
                        playVibrator();
                    } else {
                        busCurrentPos_claw += step;
                    }
                    setBusPositon(4, busCurrentPos_claw, armMoveDuration);
                    break;
            }
            return true;
        }
    }

    /**
     * Read and cleared only in handleRecvMsg on the socket thread.
     */
    private boolean resetingFlag = false;

    public void moveArm() {
        Log.d("tellavan3", "moveIdex" + ":" + moveIndex);
        // arm move
        switch (moveIndex) {
            case 1:
                setRelativeMove(0, 0.01, 0, normalSpeed);
                break;

            case 2:
                setRelativeMove(0.01, 0, 0, normalSpeed);
                break;

            case 3:
                setRelativeMove(0, -0.01, 0, normalSpeed);
                break;

            case 4:
                setRelativeMove(-0.01, 0, 0, normalSpeed);

                break;
        }
    }

    private void resetArm() {
        Log.d("tellavan3", "reseting");
        // Only the local counters are reset here, so the next wrist or PWM step is computed from
        // 1500 and 500.
        pwmCurrentPos = 1500;
        busCurrentPos_claw = 500;

        // Absolute kinematic move to (0.172, 0.0, 0.16) over a duration of 1.5.
        setMove(0.172, 0.0, 0.16, 1.5);
    }

    @Override
    public void onMenuClicked(int index, boolean isSelected) {
        // On select, stores the index, posts a single arm step and swaps in the matching hint
        // image. On deselect, index 5 also posts a reset, and the image returns to the default
        // one.
        Message message = new Message();
        if (isSelected) {
            Log.w("tellavan", "type: =" + index + "     isSelected  : = " + isSelected);
            moveIndex = index;
            message.what = MSG_MOVE_ARM;
            mHandler.sendMessage(message);

            switch (index) {
                case 1:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_3));
                    } else {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_3_cn));
                    }
                    break;
                case 2:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_1));
                    } else {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_1_cn));
                    }
                    break;
                case 3:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_4));
                    } else {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_4_cn));
                    }
                    break;
                case 4:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_2));
                    } else {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_2_cn));
                    }
                    break;
                case 5:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_5));
                    } else {
                        controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_5_cn));
                    }
                    break;
            }
        } else {
            if (index == 5) {
                message = new Message();
                message.what = MSG_RESET_ARM;
                mHandler.sendMessage(message);
            }
            if (showEnglishImg) {
                controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_0));
            } else {
                controlImag.setImageDrawable(this.getResources().getDrawable(R.drawable.vision_pi_remote_0_cn));
            }
        }
    }

    /**
     * /controller_manager/pwm_servo/set_position
     */
    private void setPwmPosition(int id, int position, double duration) {
        // Builds the publish message with id, position and duration; if the client is null or
        // closed the command is dropped without notice, and JSON errors are swallowed.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/controller_manager/pwm_servo/set_position");

            JSONObject msg = new JSONObject();
            msg.put("id", id);
            msg.put("position", position);
            msg.put("duration", duration);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * /controller_manager/bus_servo/set_position
     */

    private void setBusPositon(int id, int position, double duration) {
        // Same message structure and send check as setPwmPosition, but sent on the bus servo
        // topic.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/controller_manager/bus_servo/set_position");

            JSONObject msg = new JSONObject();
            msg.put("id", id);
            msg.put("position", position);
            msg.put("duration", duration);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onDirection(int direction) {           //方向摇杆回调
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd(int direction) {
        // -1 and -2 both mean stop. Velocity and direction go to 0 but mAngular is kept, so a
        // slide button that is still held keeps the chassis rotating.
        if (direction == -2 || direction == -1) {
            Log.e("tellavan2", "停止");
            mVelocity = 0;
            mDirection = 0;
            sendCarCmd(0, 0, mAngular);
        } else {
            // Every other direction is sent as is at a fixed speed of 160.
            mVelocity = 160;
            mDirection = direction;
            sendCarCmd(160, direction, mAngular);
        }
    }

    public void sendCarCmd(int velocity, int direction, int angular_velocity) {
        // The angular argument is sent under the key "angular_rate" on the chassis command topic.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/chassis_controller/command");

            JSONObject msg = new JSONObject();
            msg.put("velocity", velocity);
            msg.put("direction", direction);
            msg.put("angular_rate", angular_velocity);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // Full-screen mode only switches which layout is visible; both WebViews keep loading the
        // stream.
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                this.finish();
                break;
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.fullscreen_back_button:
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.absorb_btn:
                setAbsorb(true);
                break;
            case R.id.release_btn:
                setAbsorb(false);
                break;
            case R.id.video_take_photo:
                // The capture is taken from the small video view, and getBitmap's boolean result
                // chooses the success or failure toast.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * /controller_manager/kinematics/move
     */
    private void setMove(double x, double y, double z, double duration) {
        // Publishes an absolute x, y, z target with a duration; used by resetArm.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/controller_manager/kinematics/move");

            JSONObject msg = new JSONObject();
            msg.put("x", x);
            msg.put("y", y);
            msg.put("z", z);
            msg.put("duration", duration);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }


    /**
     * /controller_manager/set_suction
     */
    private void setAbsorb(boolean absorb) {
        // true is sent by the absorb button and false by the release button, both under "data".
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/controller_manager/set_suction");

            JSONObject msg = new JSONObject();
            msg.put("data", absorb);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * /controller_manager/kinematics/relative_move
     */
    private void setRelativeMove(double x, double y, double z, double duration) {
        // Publishes an offset from the current position; every caller passes one nonzero axis of
        // ±0.01.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/controller_manager/kinematics/relative_move");

            JSONObject msg = new JSONObject();
            msg.put("x", x);
            msg.put("y", y);
            msg.put("z", z);
            msg.put("duration", duration);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());

            if (client != null && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {
        }
    }

    private void playVibrator() {
        // A 30 ms buzz that signals a clamp limit has been reached.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }


    private void SetTimerTaskShowHide() {
        // Starts at once and runs every 100 ms on the Timer thread. Apart from reading the
        // controller fields and the title visibility, it only posts codes, so every view and servo
        // change happens on the main thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                synchronized (JetMaxProControlCarActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {                                                    //图像TITLE显示?
                    cntTitle++;
                    // 500 ticks of 100 ms; the count restarts after posting, and is also reset
                    // whenever the title is hidden or touched.
                    if (cntTitle > 500) {                                                      //等50秒
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                // Posted on every tick.
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                if (timerCnt >= 6) {
                    message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }

                timerURL++;
                if (timerURL > 100) {
                    message = new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                    timerURL = 0;
                }

                //手臂长按
                if (hControlOriention != 1) {
                    message = new Message();
                    if (hControlOriention == 0) {
                        message.what = MSG_WRIST_LEFT;
                        mHandler.sendMessage(message);
                    } else {
                        message.what = MSG_WRIST_RIGHT;
                        mHandler.sendMessage(message);
                    }
                }
                if (vControlOriention != 1) {
                    message = new Message();
                    if (vControlOriention == 0) {
                        message.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(message);
                    } else {
                        message.what = MSG_MOVE_UP;
                        mHandler.sendMessage(message);
                    }
                }
            }
        }, 0, 100);
    }
}
