/*
 * Runs the remote-control screen for a robot arm reached at the IP passed in the "deviceip" extra:
 * a WebView shows the camera stream from port 8080, and a WebSocket on port 9090 carries JSON
 * commands. Touch callbacks from the horizontal, vertical and direction-pad views post numbered
 * messages to a Handler whose callback runs on the UI thread; it updates cached servo positions
 * within fixed limits and sends the matching command. A 100 ms Timer thread posts housekeeping
 * messages. While a slider is held off its centre status 1, the timer re-posts the same step
 * message, so holding keeps the arm moving. Lifecycle order matters: onResume builds the stream
 * URL and connects, onPause sends the exit service, closes the socket and pauses the timer, and
 * onDestroy tears down the WebView, the timer and any queued messages.
 */
package com.tellavan.wonder_ai.activity.JetMax;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.VerticalController;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself as the listener for the three slider views and the direction pad, and as the
 * click handler for the title and sucker buttons.
 */
public class JetMaxControlActivity extends Activity implements View.OnClickListener, RemoteControlView.MenuListener, HorizontalController.HorizontalChangeListener, VerticalController.VerticalChangeListener {

    private String _deviceIp = "";
    /**
     * Current socket, replaced in onResume and nulled by disconnectAllSocket; each send through
     * this field first checks it for null and isOpen, so commands issued while disconnected are
     * dropped.
     */
    JWebSocketClient client;
    /**
     * Message codes handled by MsgCallBack; a posted code without a case there is consumed with no
     * effect.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    /**
     * Arm step codes. The centre codes MSG_ABSORB_MID, MSG_MOVE_MID, MSG_WRIST_MID and MSG_MID_ARM
     * are posted when a slider returns to centre but have no case in MsgCallBack, so centring only
     * ends the timer's repeats.
     */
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
     * PWM_MIN to PWM_MAX bound servo1 (sucker rotation and wrist). PWM_HAND_MIN to PWM_HAND_MAX
     * bound servo2 in every form but index 3. The BIG_ pair bounds servo2 in form 3, where closing
     * raises the value instead of lowering it.
     */
    public static final int PWM_MAX = 180;
    public static final int PWM_MIN = 0;
    public static final int PWM_HAND_MAX = 180;
    public static final int PWM_HAND_MIN = 80;
    public static final int BIG_PWM_HAND_MAX = 100;
    public static final int BIG_PWM_HAND_MIN = 0;

    /**
     * Obtained in onCreate; playVibrator skips the buzz if the service returned null.
     */
    private Vibrator mVibrator;
    /**
     * Created in onCreate on the UI thread, so messages posted from the timer thread are handled
     * on the UI thread; it must exist before the timer starts.
     */
    private Handler mHandler;

    /**
     * Tick counters advanced only on the timer thread.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;

    private boolean videoShow = true;
    private boolean m_TaskFlag;

    private int Instruction_number = 0;

    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck, and MSG_PLAYTYPE_FAIL restores it
     * from there.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible. It is written on both the UI and timer threads, so
     * each access holds the activity's monitor.
     */
    private int cntTitle = 0;

    /**
     * Created with the activity, scheduled once in onCreate and cancelled in onDestroy; onPause
     * only sets stopFlag, so ticks keep firing but return at once.
     */
    Timer timerShow = new Timer();

    private String url;
    private boolean stopFlag = false;
    private int timerURL = 0;

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private ImageView controlImag;

    private LinearLayout videoLayout;

    private HorizontalController horizontalController;
    private HorizontalController horizontalController2;
    private VerticalController verticalController;

    private Bitmap bmp;
    private FileOutputStream photofile;

    /**
     * Last status from each slider: 0 and 2 are the two ends, 1 is centre. The timer repeats a
     * step for any value other than 1, so a slider must report 1 for motion to stop.
     */
    private int hControlOriention = 1;
    private int hControlOriention2 = 1;
    private int vControlOriention = 1;

    /**
     * Cached servo targets, starting at 90 and reset to 90. The handler moves them in steps of 2,
     * so from an even start they stay even and land exactly on each even limit.
     */
    private int pwmCurrentPos = 90;
    private int pwmCurrentPos_wrist = 90;
    private int pwmCurrentPos_hand = 90;

    /**
     * Last direction-pad type from onMenuClicked; moveArm maps 1 to 4 to moves and ignores other
     * values.
     */
    private int moveIndex = 0;
    /**
     * Passed as the last argument of every relative move command, from both moveArm and the
     * up/down cases.
     */
    private double normalSpeed = 0.05;
    private int moveTimerCnt = 0;
    private LinearLayout selectFormLayout;
    private LinearLayout curFormLayout;
    private TextView curFormTV;
    private TextView leftText;
    private TextView rightText;
    private TextView control1Title;
    private RelativeLayout controlLayout2;
    private ImageView curFormIV;
    private boolean resetingFlag = false;//是否正在初始化机械臂位置，true：是，此时不发送移动指令；false：否
    private Button absorbBtn;//吸盘吸合按钮
    private Button releaseBtn;//吸盘解除按钮
    private TextView control2Title;
    /**
     * Chooses between the plain and the _cn remote images; set once in onCreate from the locale.
     */
    private boolean showEnglishImg = true;

    /**
     * Four form choices indexed 0 to 3; the index matches each layout's numeric tag and
     * curFormIndex.
     */
    private LinearLayout[] formsLayout = new LinearLayout[4];
    private ImageView[] formsIv = new ImageView[4];
    private TextView[] formsTv = new TextView[4];
    private RemoteControlView remoteControlView;
    /**
     * 0 makes the main slider rotate the sucker; any other value makes it drive servo2, and 3 also
     * reverses servo2's direction and range.
     */
    private int curFormIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_control);

        // A Handler built with a callback on the UI thread's looper; the timer thread posts here
        // so that view and socket work happens on the UI thread.
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = getIntent().getStringExtra("deviceip");
        // initView
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        //Initialize the video view
        mVideoView = (WebView) findViewById(R.id.video);
        // Scale percent from whichever screen dimension is tighter. For example, a height of 1080
        // gives 1080*100/480 = 225, and a width of 2340 gives 2340*2*100/1920 = 243.75. The
        // minimum, 225, is passed as the initial scale.
        double ratioWH = (double) MainActivity.screenHigh * 100 / 480;
        double ratioHW = (double) MainActivity.screenWidth * 2 * 100 / 1920;
        ratioWH = Math.min(ratioWH, ratioHW);
        mVideoView.setInitialScale((int) ratioWH);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        // The same listener serves both horizontal controllers; onHorizontalChange tells them
        // apart by view id.
        horizontalController = (HorizontalController) findViewById(R.id.horizontal_controller);
        horizontalController.setHorizontalChangeListener(this);

        horizontalController2 = (HorizontalController) findViewById(R.id.horizontal_controller2);
        horizontalController2.setHorizontalChangeListener(this);

        verticalController = (VerticalController) findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);

        selectFormLayout = (LinearLayout) findViewById(R.id.select_form_layout);
        curFormLayout = (LinearLayout) findViewById(R.id.cur_form_layout);
        curFormIV = (ImageView) findViewById(R.id.current_form);
        curFormTV = (TextView) findViewById(R.id.arm_form);
        leftText = (TextView) findViewById(R.id.left_text);
        rightText = (TextView) findViewById(R.id.right_text);
        control1Title = (TextView) findViewById(R.id.control1_title);
        control2Title = (TextView) findViewById(R.id.control2_title);
        absorbBtn = (Button) findViewById(R.id.absorb_btn);
        releaseBtn = (Button) findViewById(R.id.release_btn);
        controlLayout2 = (RelativeLayout) findViewById(R.id.control_layout2);
        // Tapping the current-form chip toggles the form picker and restarts the title-hide
        // countdown.
        curFormLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (JetMaxControlActivity.this) { cntTitle = 0; }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) curFormLayout.getLayoutParams();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Places the picker against the parent's right edge, six times further in than the
                // chip. For example, a chip margin of 10 px gives 60 px.
                params.rightMargin = layoutParams.rightMargin * 6;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                selectFormLayout.setLayoutParams(params);
                if (selectFormLayout.getVisibility() == View.GONE) {
                    selectFormLayout.setVisibility(View.VISIBLE);
                } else {
                    selectFormLayout.setVisibility(View.GONE);
                }
            }
        });

        // The three arrays must be filled before selectFormViewChange(0), which indexes all of
        // them.
        formsLayout[0] = (LinearLayout) findViewById(R.id.form_1_layout);
        formsLayout[1] = (LinearLayout) findViewById(R.id.form_2_layout);
        formsLayout[2] = (LinearLayout) findViewById(R.id.form_3_layout);
        formsLayout[3] = (LinearLayout) findViewById(R.id.form_4_layout);

        formsIv[0] = (ImageView) findViewById(R.id.form_1_iv);
        formsIv[1] = (ImageView) findViewById(R.id.form_2_iv);
        formsIv[2] = (ImageView) findViewById(R.id.form_3_iv);
        formsIv[3] = (ImageView) findViewById(R.id.form_4_iv);

        formsTv[0] = (TextView) findViewById(R.id.form_1_tv);
        formsTv[1] = (TextView) findViewById(R.id.form_2_tv);
        formsTv[2] = (TextView) findViewById(R.id.form_3_tv);
        formsTv[3] = (TextView) findViewById(R.id.form_4_tv);
        // Starts in form 0 so the buttons and labels agree with curFormIndex's initial value.
        selectFormViewChange(0);
        for (int i = 0; i < formsLayout.length; i++) {
            formsLayout[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each form layout's tag must be a string from "0" to "3". A non-numeric tag
                    // throws NumberFormatException here, and a number outside that range throws in
                    // selectFormViewChange.
                    int type = Integer.parseInt((String) v.getTag());
                    selectFormViewChange(type);
                    selectFormLayout.setVisibility(View.GONE);
                }
            });
        }
        remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);

        String language = "";
        // The locale list API exists from API 24; older versions fall back to the single
        // deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        } else {
            language = getResources().getConfiguration().locale.toLanguageTag();
        }
        // Any tag containing "zh", such as "zh-CN" or "zh-Hant-TW", selects the _cn images.
        if (language.contains("zh")) {
            showEnglishImg = false;
        } else {
            showEnglishImg = true;
        }
        controlImag = (ImageView) findViewById(R.id.iv_remote);
        if (showEnglishImg) {
            controlImag.setImageResource(R.drawable.vision_pi_remote_0);
        } else {
            controlImag.setImageResource(R.drawable.vision_pi_remote_0_cn);
        }


        setVideoViewTouch();

        // The first tick runs immediately, so the timer is started last, after mHandler and the
        // views exist.
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        url = "http://";

        url = url + _deviceIp;
        //Stream address
        url += ":";
        url += "8080";
        url += "/stream?topic=/usb_cam/image_rect_color";
        mVideoView.loadUrl(url);
        // Lets timer ticks run again after onPause stopped them.
        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            // Called on the socket's own thread, not the UI thread.
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // A captured copy lets the thread check, after the blocking connect, whether this socket
        // is still the activity's current one.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connect to websocket server
                    wsClient.connectBlocking();
                    // If onPause nulled the field or a later onResume replaced it during the
                    // connect, this socket is stale and is closed instead of announcing entry.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // The enter request pairs with the exit request sent from onPause, the
                        // back key and the left button.
                        wsClient.send(JSONutils.send("call_service", "remote_control/enter"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // connectBlocking waits for the handshake, so it runs on its own thread rather than
        // blocking the UI.
        sendThread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {

        // The exit request goes out before the close so it can still reach the device.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "remote_control/exit"));
        }
        disconnectAllSocket();
        // From here until the next onResume, timer ticks return without posting anything.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading an empty page stops the stream before the WebView is destroyed. mVideoView is
        // nulled afterwards, so nothing may use it later.
        mVideoView.loadDataWithBaseURL(null,"",
                "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling stops further ticks, and removing callbacks drops step messages already
        // queued.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Switches the arm form. It updates curFormIndex, which decides how the handler treats slider
     * steps, and reconfigures the picker, the chip and the control panel to match.
     */
    public void selectFormViewChange(int typeIndex) {
        curFormIndex = typeIndex;
        // Every form is first drawn unselected with its plain icon, and then the chosen one is
        // highlighted with its _w icon, so no earlier selection stays lit.
        for (int i = 0; i < formsLayout.length; i++) {
            formsLayout[i].setBackground(getDrawable(R.drawable.shape_corner_form));
            formsTv[i].setTextColor(getResources().getColor(R.color.black));
        }
        formsIv[0].setImageResource(R.drawable.form_1);
        formsIv[1].setImageResource(R.drawable.form_2);
        formsIv[2].setImageResource(R.drawable.form_3);
        formsIv[3].setImageResource(R.drawable.form_4);

        formsLayout[typeIndex].setBackground(getDrawable(R.drawable.shape_corner_form_yellow));
        formsTv[typeIndex].setTextColor(getResources().getColor(R.color.white));
        curFormTV.setText(formsTv[typeIndex].getText());
        // Form 0 shows the sucker buttons and labels the slider as rotation. Forms 1 to 3 label it
        // close/open, and only form 2 also shows the second slider for the wrist. An index outside
        // 0 to 3 has already thrown above.
        switch (typeIndex) {
            case 0:
                formsIv[typeIndex].setImageResource(R.drawable.form_1_w);
                curFormIV.setImageResource(R.drawable.form_1_w);
                absorbBtn.setVisibility(View.VISIBLE);
                releaseBtn.setVisibility(View.VISIBLE);
                control1Title.setText(R.string.sucker_control);
                leftText.setText(R.string.anti_clockwise);
                rightText.setText(R.string.clockwise);
                control2Title.setVisibility(View.GONE);
                controlLayout2.setVisibility(View.GONE);
                break;
            case 1:
                formsIv[typeIndex].setImageResource(R.drawable.form_2_w);
                curFormIV.setImageResource(R.drawable.form_2_w);

                absorbBtn.setVisibility(View.GONE);
                releaseBtn.setVisibility(View.GONE);
                control1Title.setText(R.string.hand_control);
                leftText.setText(R.string.close_arm);
                rightText.setText(R.string.open_arm);
                control2Title.setVisibility(View.GONE);
                controlLayout2.setVisibility(View.GONE);
                break;
            case 2:
                formsIv[typeIndex].setImageResource(R.drawable.form_3_w);
                curFormIV.setImageResource(R.drawable.form_3_w);

                absorbBtn.setVisibility(View.GONE);
                releaseBtn.setVisibility(View.GONE);
                control1Title.setText(R.string.hand_control);
                leftText.setText(R.string.close_arm);
                rightText.setText(R.string.open_arm);
                control2Title.setVisibility(View.VISIBLE);
                controlLayout2.setVisibility(View.VISIBLE);
                break;
            case 3:
                formsIv[typeIndex].setImageResource(R.drawable.form_4_w);
                curFormIV.setImageResource(R.drawable.form_4_w);

                absorbBtn.setVisibility(View.GONE);
                releaseBtn.setVisibility(View.GONE);
                control1Title.setText(R.string.hand_control);
                leftText.setText(R.string.close_arm);
                rightText.setText(R.string.open_arm);
                control2Title.setVisibility(View.GONE);
                controlLayout2.setVisibility(View.GONE);
                break;
        }
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video shows the title bar and restarts its countdown; returning
                // true consumes the event.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }


    private void handleRecvMsg(String message) {
        // Replies are parsed only while a reset is pending; otherwise they are just logged by
        // onMessage.
        if (resetingFlag) {
            Log.d("tellavan", message);
            JSONObject object = null;
            try {
                object = new JSONObject(message);
                // A message without a "service" or "result" field throws, is caught below and
                // leaves the flag set. A reply whose service contains "go_home" with result true
                // clears it. This runs on the socket thread.
                String service = object.getString("service");
                Boolean result = object.getBoolean("result");
                if (service.contains("go_home") && result) {
                    //初始化位置成功返回,可以再次发送移动指令
                    resetingFlag = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * close all connections
     */
    private void disconnectAllSocket() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulled even if close throws, so later sends see no client and are skipped.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends exit before finishing; the resulting onPause then closes the socket.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.send("call_service", "remote_control/exit"));
        }
        finish();
    }

    @Override
    public void onHorizontalChange(View view, int status) {
        int id = view.getId();
        if (id == R.id.horizontal_controller) {
            // Storing the status lets the timer repeat the step every tick; the post below gives
            // one step at once, before the first repeat.
            hControlOriention = status;
            Message msg = new Message();
            switch (status) {
                // In form 0 the ends rotate the sucker; in other forms they close or open the
                // gripper on servo2.
                case 0:
                    if (curFormIndex == 0) {
                        msg.what = MSG_ABSORB_LEFT;
                    } else {
                        msg.what = MSG_CLOSE_ARM;
                    }
                    Log.d("tellavan", "left");
                    break;
                case 1:
                    if (curFormIndex == 0) {
                        msg.what = MSG_ABSORB_MID;
                    } else {
                        msg.what = MSG_MID_ARM;
                    }
                    Log.d("tellavan", "mid");
                    break;
                case 2:
                    if (curFormIndex == 0) {
                        msg.what = MSG_ABSORB_RIGHT;
                    } else {
                        msg.what = MSG_RELEASE_ARM;
                    }
                    Log.d("tellavan", "right");
                    break;
            }
            // For a status outside 0 to 2, msg.what stays 0, which MsgCallBack ignores.
            mHandler.sendMessage(msg);
        } else if (id == R.id.horizontal_controller2) {

            // The second slider always drives the wrist, whatever the form.
            hControlOriention2 = status;
            Message msg = new Message();
            switch (status) {
                case 0:

                    msg.what = MSG_WRIST_LEFT;
                    Log.d("tellavan", "left");
                    break;
                case 1:
                    msg.what = MSG_WRIST_MID;
                    Log.d("tellavan", "mid");
                    break;
                case 2:
                    msg.what = MSG_WRIST_RIGHT;
                    Log.d("tellavan", "right");
                    break;
            }
            mHandler.sendMessage(msg);
        }

    }

    @Override
    public void onVerticalChange(int status) {
        // 0 lowers and 2 raises the arm by 5 per step; the timer repeats the step while the status
        // is not 1.
        vControlOriention = status;
        Message msg = new Message();
        switch (status) {
            case 0:
                msg.what = MSG_MOVE_DOWM;
                Log.d("tellavan", "low");
                break;
            case 1:
                msg.what = MSG_MOVE_MID;
                Log.d("tellavan", "mid");
                break;
            case 2:
                msg.what = MSG_MOVE_UP;
                Log.d("tellavan", "high");
                break;
        }
        mHandler.sendMessage(msg);
    }

    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        Message msg = new Message();
        if (isSelected) {
            Log.w("tellavan", "type: =" + type + "     isSelected  : = " + isSelected);
            // 进行方向箭头旋转对应角度
            moveIndex = type;
            msg.what = MSG_MOVE_ARM;
            mHandler.sendMessage(msg);
            // Types 1 to 4 show the matching arrow image. Type 5 is the centre button: its press
            // also posts MSG_MOVE_ARM, but moveArm has no case for 5.
            switch (type) {
                case 1:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3));
                    } else {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3_cn));
                    }
                    break;
                case 2:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1));
                    } else {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1_cn));
                    }
                    break;
                case 3:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4));
                    } else {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4_cn));
                    }
                    break;
                case 4:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2));
                    } else {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2_cn));
                    }
                    break;
                case 5:
                    if (showEnglishImg) {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5));
                    } else {
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5_cn));
                    }
                    break;
            }
        } else {
            // Only releasing the centre button resets the arm; releasing the other directions only
            // restores the idle image.
            if (type == 5) {
                //回到初始位置
                msg = new Message();
                msg.what = MSG_RESET_ARM;
                mHandler.sendMessage(msg);
            }
            if (showEnglishImg) {
                controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0));
            } else {
                controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0_cn));
            }
        }
    }

    /**
     * Sends one relative step for moveIndex: 1 is x+5, 2 is y-5, 3 is x-5 and 4 is y+5, each at
     * normalSpeed.
     */
    public void moveArm() {
        Log.d("tellavan3", "moveIdex:" + moveIndex);
        if (client != null && client.isOpen()) {
            // Moves are dropped while a go_home request is waiting for a successful reply.
            if (!resetingFlag) {
                switch (moveIndex) {
                    case 1:
                        client.send(JSONutils.arm_move_data("/jetmax/relative_command", 5, 0, 0, normalSpeed));
                        break;
                    case 2:
                        client.send(JSONutils.arm_move_data("/jetmax/relative_command", 0, -5, 0, normalSpeed));
                        break;
                    case 3:
                        client.send(JSONutils.arm_move_data("/jetmax/relative_command", -5, 0, 0, normalSpeed));
                        break;
                    case 4:
                        client.send(JSONutils.arm_move_data("/jetmax/relative_command", 0, 5, 0, normalSpeed));
                        break;

                }
            }
        }
    }

    /**
     * Returns the arm home: it resets the cached servo targets, blocks relative moves and sends
     * go_home, sucker off, and 90 for servo1 and servo2.
     */
    public void resetArm() {
        Log.d("tellavan3", "reseting");
        // The cached values reset even when disconnected, so the next step starts from 90 either
        // way.
        pwmCurrentPos = 90;
        pwmCurrentPos_wrist = 90;
        pwmCurrentPos_hand = 90;
        if (client != null && client.isOpen()) {
            // Set before the go_home call; only handleRecvMsg clears it. If no successful reply
            // arrives, relative moves stay blocked, while the servo commands in the handler are
            // not gated by it.
            resetingFlag = true;
            //复位位置
            client.send(JSONutils.send_data_no_arg("call_service", "jetmax/go_home"));
            //默认关闭吸盘
            client.send(JSONutils.absorb_data("/jetmax/end_effector/sucker/command", "false"));
            //初始位置90
            client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command", pwmCurrentPos, 0.05));
            client.send(JSONutils.pwm_data("/jetmax/end_effector/servo2/command", pwmCurrentPos_hand, 0.05));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast shows
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    // Sends exit before finishing, the same as the back key.
                    client.send(JSONutils.send("call_service", "remote_control/exit"));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.absorb_btn:
                if (client != null && client.isOpen()) {
                    // Sucker on and off are single commands with no cached state; the reset path
                    // also sends off.
                    client.send(JSONutils.absorb_data("/jetmax/end_effector/sucker/command", "true"));
                }
                break;
            case R.id.release_btn:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.absorb_data("/jetmax/end_effector/sucker/command", "false"));
                }
                break;
        }
    }

    /**
     * Runs on the UI thread and turns each posted code into a cached-position update and a socket
     * send. It returns true for every code, including those with no case.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    // Flipped on every active timer tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;

                // Rotates the sucker 2 left per step. From 90, 45 steps (about 4.5 s of holding)
                // reach 0. The next step stays at 0 and vibrates, and vibrates again on every
                // repeat while held.
                case MSG_ABSORB_LEFT:
                    if (pwmCurrentPos > PWM_MIN) {
                        pwmCurrentPos -= 2;
                    } else {
                        pwmCurrentPos = PWM_MIN;
                        playVibrator();
                    }
                    Log.d("tellavan", "pwmCurrentPos left:" + pwmCurrentPos);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command", pwmCurrentPos, 0.05));
                    }
                    break;
                case MSG_ABSORB_RIGHT:
                    // From 90, 45 steps reach 180; after that each step holds at 180 and vibrates.
                    if (pwmCurrentPos < PWM_MAX) {
                        pwmCurrentPos += 2;
                    } else {
                        pwmCurrentPos = PWM_MAX;
                        playVibrator();
                    }
                    Log.d("tellavan", "pwmCurrentPos right:" + pwmCurrentPos);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command", pwmCurrentPos, 0.05));
                    }

                    break;
                // Vertical steps are relative z moves of +5 or -5 and, like the pad moves, are
                // skipped during a reset.
                case MSG_MOVE_UP:
                    Log.d("tellavan", "MSG_MOVE_UP");
                    if (client != null && client.isOpen()) {
                        if (!resetingFlag) {
                            client.send(JSONutils.arm_move_data("/jetmax/relative_command", 0, 0, 5, normalSpeed));
                        }
                    }
                    break;
                case MSG_MOVE_DOWM:
                    Log.d("tellavan", "MSG_MOVE_DOWM");
                    if (client != null && client.isOpen()) {
                        if (!resetingFlag) {
                            client.send(JSONutils.arm_move_data("/jetmax/relative_command", 0, 0, -5, normalSpeed));
                        }
                    }
                    break;
                case MSG_MOVE_ARM:
                    moveArm();
                    break;
                case MSG_RESET_ARM:
                    resetArm();
                    break;

                // The wrist uses its own cached value but is sent on the servo1 topic.
                case MSG_WRIST_LEFT:
                    if (pwmCurrentPos_wrist > PWM_MIN) {
                        pwmCurrentPos_wrist -= 2;
                    } else {
                        pwmCurrentPos_wrist = PWM_MIN;
                        playVibrator();
                    }
                    Log.d("tellavan", "pwmCurrentPos_wrist left:" + pwmCurrentPos_wrist);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command", pwmCurrentPos_wrist, 0.05));
                    }
                    break;
                case MSG_WRIST_RIGHT:
                    if (pwmCurrentPos_wrist < PWM_MAX) {
                        pwmCurrentPos_wrist += 2;
                    } else {
                        pwmCurrentPos_wrist = PWM_MAX;
                        playVibrator();
                    }
                    Log.d("tellavan", "pwmCurrentPos_wrist right:" + pwmCurrentPos_wrist);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command", pwmCurrentPos_wrist, 0.05));
                    }
                    break;
                // In form 3, closing raises the value toward 100 (from 90, 5 steps to 100);
                // elsewhere it lowers it toward 80 (from 90, 5 steps to 80). The hand value is
                // shared across forms, so a value left out of range snaps to the limit. For
                // example, 180 in form 3 jumps to 100.
                case MSG_CLOSE_ARM:

                    if (curFormIndex == 3) {
                        if (pwmCurrentPos_hand < BIG_PWM_HAND_MAX) {
                            pwmCurrentPos_hand += 2;
                        } else {
                            pwmCurrentPos_hand = BIG_PWM_HAND_MAX;
                            playVibrator();
                        }
                    } else {
                        if (pwmCurrentPos_hand > PWM_HAND_MIN) {
                            pwmCurrentPos_hand -= 2;
                        } else {
                            pwmCurrentPos_hand = PWM_HAND_MIN;
                            playVibrator();
                        }
                    }

                    Log.d("tellavan2", "pwmCurrentPos_hand left:" + pwmCurrentPos_hand);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.pwm_data("/jetmax/end_effector/servo2/command", pwmCurrentPos_hand, 0.05));
                    }

                    break;
                // Opening is the mirror of closing. In form 3 it lowers toward 0 and first clamps
                // anything above 100 down to 100. Elsewhere it raises toward 180 and first clamps
                // anything below 80, such as 10 left by form 3, up to 80. Each clamp vibrates.
                case MSG_RELEASE_ARM:
                    if (curFormIndex == 3) {
                        if (pwmCurrentPos_hand > BIG_PWM_HAND_MAX) {
                            pwmCurrentPos_hand = BIG_PWM_HAND_MAX;
                            playVibrator();
                        } else if (pwmCurrentPos_hand > BIG_PWM_HAND_MIN) {
                            pwmCurrentPos_hand -= 2;
                        } else {
                            pwmCurrentPos_hand = BIG_PWM_HAND_MIN;
                            playVibrator();
                        }
                    } else {
                        if (pwmCurrentPos_hand < PWM_HAND_MIN) {
                            pwmCurrentPos_hand = PWM_HAND_MIN;
                            playVibrator();
                        } else if (pwmCurrentPos_hand < PWM_HAND_MAX) {
                            pwmCurrentPos_hand += 2;
                        } else {
                            pwmCurrentPos_hand = PWM_HAND_MAX;
                            playVibrator();
                        }
                    }

                    Log.d("tellavan2", "pwmCurrentPos_hand right:" + pwmCurrentPos_hand);
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.pwm_data("/jetmax/end_effector/servo2/command", pwmCurrentPos_hand, 0.05));
                    }

                    break;
            }
            return true;
        }
    }

    /**
     * A 30 ms buzz signals that a servo is at its limit.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);//设置震动时间
        }
    }

    /**
     * Timer task that counts towards hiding the title, posts periodic messages
     * and repeats the controller commands while a controller is held.
     */
    private void SetTimerTaskShowHide() {
        // Runs every 100 ms from the start on the Timer's own thread. Everything that touches
        // views or the socket goes through mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                //Determine if it needs to be hidden
                synchronized (JetMaxControlActivity.this) {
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

                // Posted on every active tick.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                //The timer sends a message each time
                timerCnt++;
                // Fires once per 6 ticks, about every 600 ms.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                timerURL++;
                // Fires once per 101 ticks, about every 10.1 s.
                if (timerURL > 100) {
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
                // Repeats the main slider's step while it is held at an end; the form chooses
                // rotation or gripper just as in onHorizontalChange.
                if (hControlOriention != 1) {
                    msg = new Message();
                    if (hControlOriention == 0) {
                        if (curFormIndex == 0) {
                            msg.what = MSG_ABSORB_LEFT;
                        } else {
                            msg.what = MSG_CLOSE_ARM;
                        }
                        mHandler.sendMessage(msg);
                    } else {
                        if (curFormIndex == 0) {
                            msg.what = MSG_ABSORB_RIGHT;
                        } else {
                            msg.what = MSG_RELEASE_ARM;
                        }
                        mHandler.sendMessage(msg);
                    }
                }
                if (hControlOriention2 != 1) {
                    msg = new Message();
                    if (hControlOriention2 == 0) {
                        msg.what = MSG_WRIST_LEFT;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = MSG_WRIST_RIGHT;
                        mHandler.sendMessage(msg);
                    }
                }
                // Repeats the vertical step while held, so each 100 ms adds another 5-unit z move.
                if (vControlOriention != 1) {
                    msg = new Message();
                    if (vControlOriention == 0) {
                        msg.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }, 0, 100);

    }


}
