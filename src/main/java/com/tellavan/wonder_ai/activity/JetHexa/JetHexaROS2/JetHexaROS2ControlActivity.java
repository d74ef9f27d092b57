/*
 * Drives a six-legged robot from the phone screen: a joystick, turn buttons, sliders, a remote
 * menu and gestures become JSON publish messages (op, topic, msg) sent over a WebSocket to port
 * 9090 of the device IP from the intent, while WebViews show the camera stream served on port
 * 8080. onResume builds the stream URL and opens the socket on a background thread, then sends an
 * entering command; onPause closes and clears the socket. Every send method drops its message
 * without error when there is no open client. A 50 ms Timer started in onCreate auto-hides the
 * title bar and repeats pose commands while a controller is off middle or a z button is held,
 * posting work to a Handler that runs on the main thread. Stride, speed and step height come from
 * sliders saved in SharedPreferences and are read by each walking command together with the
 * selected gait.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.CustomActionDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.ServoAttitudePi;
import com.tellavan.wonder_ai.view.VerticalController;
import com.tellavan.wonderai.R;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Each custom view (joystick, servo view, vertical and horizontal controllers, remote menu)
 * reports back through the listener interface this activity implements, and every callback ends in
 * one of the send methods below.
 */
public class JetHexaROS2ControlActivity extends AppCompatActivity implements View.OnClickListener, HandShakeX.DirectionListener,
        ServoAttitudePi.ServoChangeListener, VerticalController.VerticalChangeListener, HorizontalController.HorizontalChangeListener,
        RemoteControlView.MenuListener {
    /**
     * Message codes for mHandler. MsgCallBack acts on MSG_MOVE_ARM, MSG_RESET_ARM,
     * MSG_HIDE_VIDEO_TITLE, MSG_MOVE_UP and MSG_MOVE_DOWM; a message with any other code is
     * consumed without action.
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
    private HandShakeX handShakeView;
    private ImageView rippleIco;
    private TextView rippleTv;
    private ImageView tripodIco;
    private TextView tripodTv;
    /**
     * Replaced by each onResume and set to null by onPause; read by send methods on the main
     * thread and on the timer thread, so each send checks it for null and isOpen right before use.
     */
    JWebSocketClient client;
    private SharedPreferences sp;
    private SeekBar speedSeekBar;
    private TextView speedTv;
    private String _deviceIp = "";
    private String _deviceId = "";
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    /**
     * Timer ticks since MSG_HALF_SECOND was last posted; it is reset at 6, so that message goes
     * out on every sixth 50 ms tick.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible. The timer thread increments it and touch handlers
     * reset it, every access holding the activity's monitor; after more than 500 ticks the title
     * is hidden.
     */
    private int cntTitle = 0;
    private String url;
    private LinearLayout videoLayout;
    private LinearLayout adjustLayout;
    private LinearLayout rippleLayout;
    private LinearLayout triangleLayout;
    private RelativeLayout titleLayout;
    private LinearLayout video_parent;
    private RelativeLayout fullScreenLayout;
    private Button zPlus;
    private Button zMinus;
    private Vibrator mVibrator;
    private Button leftBtn;
    private Button rightBtn;
    private TextView stepTv;
    private SeekBar stepHeightSeekbar;
    private TextView stepMarginTv;
    private SeekBar stepMarginSeekbar;
    private LinearLayout selectFormLayout;
    private LinearLayout curFormLayout;
    private LinearLayout[] formsLayout;
    private ImageView[] formsIv;
    private TextView[] formsTv;

    Timer timerShow = new Timer(); // 定时器，用于隐藏控件

    /**
     * True once a stop has been sent for a released joystick, so further release directions send
     * no more stops; cleared when a new direction is sent.
     */
    private boolean sendStopFlag = false;
    private Handler mHandler;
    /**
     * -1 means no control has claimed joystick input; onDirection claims it for R.id.hand_shake,
     * and a different positive id stored here would make onDirection ignore calls.
     */
    private int touchViewId = -1;
    /**
     * Gait number put into every walking command: 2 for the first form (triangle icons), 1 for the
     * second (wave icons).
     */
    private int gaitFlag = 2;
    /**
     * Stride from the step-margin slider (progress + 10), saved as jethexa_walk_step; it also
     * scales the rotation of on-the-spot turns.
     */
    private int walkStep = 30;
    /**
     * Last joystick direction sent, or -20 when not walking; -20 differs by more than 10 from any
     * direction of 0 or more, so the first direction after a stop always passes the change test.
     */
    private int prevDirection = -20;
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * title hiding or repeated pose commands happen while paused.
     */
    private boolean stopFlag = false;
    /**
     * Last mode reported by the vertical controller (0 low, 1 mid, 2 high), with hControlOriention
     * below doing the same for the horizontal one; any value other than 1 makes every timer tick
     * post another raise or lower message.
     */
    private int vControlOriention = 1;
    private int hControlOriention = 1;

    private Bitmap bmp;
    private TextView tv_size;
    private GestureDetector mGestureDetector = null;
    /**
     * A fling counts only if it moves more than 20 px along its main axis and its velocity on that
     * axis exceeds 200 px per second.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private VerticalController verticalController;
    private HorizontalController horizontalController;
    private RemoteControlView remoteControlView;
    private int mode = 0;
    /**
     * Speed from its slider (progress + 10), saved as jethexa_speed; sendControlCmd turns it into
     * a step time.
     */
    private int speed = 80;
    /**
     * Sent as the walking height; loaded from jethexa_step_height with 20 when nothing is saved.
     */
    private int stepHeight = 30;
    /**
     * Last menu type selected in RemoteControlView, read by handleAttitudeCmd to choose the tilt
     * axis and sign.
     */
    private int moveIndex = 0;
    private ImageView controlImag;

    /**
     * True while the matching z button is held; the timer resends that button's rotation step each
     * tick.
     */
    private boolean zMinusFlag = false;
    private boolean zPlusFlag = false;
    private boolean firstCreate = true;

    /**
     * True while the matching turn button is held, so releasing the speed slider can resend the
     * turn with the new speed.
     */
    private boolean turningLeft = false;
    private boolean turningRight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jethexaros2_control);

        // Built on the thread running onCreate, the main thread, so messages posted from the Timer
        // thread are handled where views may be changed.
        mHandler = new Handler(new MsgCallBack());

        Intent getIntent = getIntent();
        // _deviceIp is used for both the stream URL and the WebSocket URI; _deviceId only chooses
        // the video height in setVideoShow.
        _deviceIp = getIntent.getStringExtra("deviceip");
        _deviceId = getIntent.getStringExtra("deviceid");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);

        // Scale in percent that makes a 640 x 480 frame cover the whole screen: the larger of the
        // height and width ratios. On a 1080 x 2340 screen, max(225.0, 365.6) is cast to 365.
        int initialScale = (int) Math.max(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * 100.0 / 640);
        mFullScreenVideoView.setInitialScale(initialScale);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Consumes only ACTION_MOVE, so the full-screen page cannot be dragged or scrolled while
        // other touch events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, e) -> {
            return e.getAction() == MotionEvent.ACTION_MOVE;
        });

        // Fed by mVideoView's touch listener in setVideoViewTouch: taps show the title bar, flings
        // nudge the head, a double tap sends a zero head command.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        mVibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
        videoLayout = findViewById(R.id.video_layout);
        selectFormLayout = findViewById(R.id.select_form_layout);
        formsLayout = new LinearLayout[2];
        formsLayout[0] = findViewById(R.id.form_1_layout);
        formsLayout[1] = findViewById(R.id.form_2_layout);
        formsIv = new ImageView[2];
        formsIv[0] = findViewById(R.id.form_1_iv);
        formsIv[1] = findViewById(R.id.form_2_iv);
        formsTv = new TextView[2];
        formsTv[0] = findViewById(R.id.form_1_tv);
        formsTv[1] = findViewById(R.id.form_2_tv);
        // Starts with the first form highlighted, which also sets gaitFlag to 2.
        selectFormViewChange(0);
        for (int i = 0; i < formsLayout.length; i++) {
            formsLayout[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each form layout's tag must be the string of its index, "0" or "1"; the
                    // parsed value chooses both the highlight and the gait before the picker
                    // closes.
                    int index = Integer.parseInt((String) v.getTag());
                    selectFormViewChange(index);
                    selectFormLayout.setVisibility(View.GONE);
                }
            });
        }
        adjustLayout = findViewById(R.id.adjust_layout);
        video_parent = (LinearLayout) findViewById(R.id.video_parent);
        // Posted so it runs after layout, when video_parent and adjustLayout have measured sizes;
        // measured sizes read directly in onCreate would still be 0.
        video_parent.post(new Runnable() {
            @Override
            public void run() {
                setVideoShow();
            }
        });

        handShakeView = findViewById(R.id.hand_shakex);
        handShakeView.setDirectionListener(this);


        tripodIco = findViewById(R.id.tripod_ico);
        tripodTv = findViewById(R.id.tripod_text);
        rippleIco = findViewById(R.id.ripple_ico);
        rippleTv = findViewById(R.id.ripple_text);
        rippleLayout = findViewById(R.id.ripple_layout);
        // Switches from gait 2 to gait 1 and swaps the two buttons' colours; clicking the already
        // active button changes nothing. triangleLayout is assigned only below, which is fine
        // because no click is delivered before onCreate returns.
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gaitFlag == 2) {
                    gaitFlag = 1;
                    rippleTv.setTextColor(Color.WHITE);
                    rippleIco.setImageResource(R.drawable.wave_w);
                    rippleLayout.setBackground(getDrawable(R.drawable.rec_deep_button_pressed));
                    tripodTv.setTextColor(Color.BLACK);
                    tripodIco.setImageResource(R.drawable.triangle_b);
                    triangleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));
                }

            }
        });
        triangleLayout = findViewById(R.id.triangle_layout);
        // Mirror of the ripple button: switches from gait 1 back to gait 2 and restores the
        // triangle button as the highlighted one.
        triangleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gaitFlag == 1) {
                    gaitFlag = 2;
                    rippleTv.setTextColor(Color.BLACK);
                    rippleIco.setImageResource(R.drawable.wave_b);
                    rippleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));
                    tripodTv.setTextColor(Color.WHITE);
                    tripodIco.setImageResource(R.drawable.triangle_w);
                    triangleLayout.setBackground(getDrawable(R.drawable.rec_deep_button_pressed));
                }

            }
        });

        // Private preferences file holding the three slider values so they survive restarts.
        sp = getSharedPreferences("jethexa", Context.MODE_PRIVATE);
        leftBtn = findViewById(R.id.ibtn_left1);
        rightBtn = findViewById(R.id.ibtn_right1);
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningLeft = true;
                    // Starts an on-the-spot turn: stride and direction 0, rotation walkStep *
                    // 0.314 / 50. With walkStep 30 that is 9.42 / 50 = 0.1884; the right button
                    // sends the negated value.
                    sendControlCmd(stepHeight, 0, 0, (walkStep * 0.314) / 50, true, speed);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningLeft = false;
                    Log.i("tellavan5", "left");
                    // Lifting or cancelling the touch stops walking, so the robot turns only while
                    // the button is held.
                    sendStopCmd();
                }
                // false leaves the event to the Button's normal press handling.
                return false;
            }
        });

        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningRight = true;
                    sendControlCmd(stepHeight, 0, 0, -1 * (walkStep * 0.314) / 50, true, speed);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningRight = false;
                    Log.i("tellavan5", "right");
                    sendStopCmd();
                }
                return false;
            }
        });


        walkStep = sp.getInt("jethexa_walk_step", 30);
        stepMarginTv = findViewById(R.id.tv_step_margin);
        stepMarginSeekbar = findViewById(R.id.step_margin_seekbar);
        stepMarginTv.setText(String.valueOf(walkStep));
        // Progress is stored 10 below the value, so a saved 30 sets progress 20; the listener is
        // attached after this setProgress, so loading does not trigger a save.
        stepMarginSeekbar.setProgress(walkStep - 10);
        stepMarginSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stepMarginTv.setText(String.valueOf(seekBar.getProgress() + 10));
                walkStep = seekBar.getProgress() + 10;
                // commit writes synchronously on every progress change, including each step while
                // dragging.
                sp.edit().putInt("jethexa_walk_step", walkStep).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        speed = sp.getInt("jethexa_speed", 80);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speed));
        speedSeekBar.setProgress(speed - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same 10 offset as the stride slider; progress 70 gives speed 80.
                speed = progress + 10;
                speedTv.setText(String.valueOf(speed));
                sp.edit().putInt("jethexa_speed", speed).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, resends the current motion with the new speed: the joystick
                // direction if walking, otherwise whichever turn button is held; nothing is sent
                // when idle. Only this slider resends, so stride and height changes apply from the
                // next command.
                if (prevDirection != -20) {
                    sendControlCmd(stepHeight, walkStep, getControlOriention(prevDirection), 0, true, speed);
                } else if (turningLeft) {
                    sendControlCmd(stepHeight, 0, 0, (walkStep * 0.314) / 50, true, speed);
                } else if (turningRight) {
                    sendControlCmd(stepHeight, 0, 0, -1 * (walkStep * 0.314) / 50, true, speed);
                }
            }
        });

        // Same progress + 10 mapping and saving as the other sliders.
        stepHeight = sp.getInt("jethexa_step_height", 20);
        stepTv = findViewById(R.id.step_height_tv);
        stepHeightSeekbar = findViewById(R.id.step_height_seekbar);
        stepTv.setText(String.valueOf(stepHeight));
        stepHeightSeekbar.setProgress(stepHeight - 10);
        stepHeightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stepHeight = progress + 10;
                stepTv.setText(String.valueOf(stepHeight));
                sp.edit().putInt("jethexa_step_height", stepHeight).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        zPlus = findViewById(R.id.z_plus);
        zMinus = findViewById(R.id.z_minus);
        zMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zMinusFlag = true;
                    // Pressing sends one rotation step of +0.04 about z at once; the timer then
                    // repeats it every 50 ms until release clears the flag.
                    sendAttitudeCmd2(0, 0, 0.04);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zMinusFlag = false;
                }
                return false;
            }
        });
        zPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zPlusFlag = true;
                    // Same as the other z button but with a step of -0.04.
                    sendAttitudeCmd2(0, 0, -0.04);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zPlusFlag = false;
                }
                return false;
            }
        });
        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);
        horizontalController = findViewById(R.id.horizontal_controller);
        horizontalController.setHorizontalChangeListener(this);
        remoteControlView = findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);
        controlImag = findViewById(R.id.iv_remote);
        setVideoViewTouch();
        // Starts the 50 ms timer once for the activity's lifetime; only onDestroy cancels it, and
        // onPause merely makes its ticks return early.
        SetTimerTaskShowHide();
    }

    /**
     * Index 0 selects gait 2 and index 1 gait 1. Every form is first reset to the plain
     * background, black text and dark icon, then the chosen one gets the yellow background, white
     * text and white icon. index must be 0 or 1, or the array access throws.
     */
    public void selectFormViewChange(int index) {
        if (index == 0) {
            gaitFlag = 2;
        } else {
            gaitFlag = 1;
        }
        for (int i = 0; i < formsLayout.length; i++) {
            formsLayout[i].setBackground(getDrawable(R.drawable.shape_corner_form));
            formsTv[i].setTextColor(getResources().getColor(R.color.black));
        }
        formsIv[0].setImageResource(R.drawable.triangle_b);
        formsIv[1].setImageResource(R.drawable.wave_b);
        formsLayout[index].setBackground(getDrawable(R.drawable.shape_corner_form_yellow));
        formsTv[index].setTextColor(getResources().getColor(R.color.white));
        if (index == 0) {
            formsIv[index].setImageResource(R.drawable.triangle_w);
        } else if (index == 1) {
            formsIv[index].setImageResource(R.drawable.wave_w);
        }

    }

    @Override
    protected void onResume() {
        // Stream URL rebuilt on each resume; setVideoShow loads the same field into the small
        // video view.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0x0);
        stopFlag = false;
        // A new client is made on every resume, because onPause closed the previous one and set
        // the field to null.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Captured so the thread can tell whether client has been replaced while connectBlocking
        // waited: if onPause or another onResume ran meanwhile, this connection is stale and is
        // closed instead of used.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else {
                        // Sent only once the socket is open, as the first command of the session
                        // (gait -5, no interrupt).
                        sendEnterResetCmd();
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
        // After this, sends drop until onResume opens a new client; stopFlag then pauses the timer
        // work.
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
        // Loading an empty page stops the stream before the WebViews are destroyed; the timer is
        // then cancelled and queued handler messages are removed so they no longer reach these
        // views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * On selection, stores the type and posts MSG_MOVE_ARM, which sends one tilt step for types 1
     * to 4 (type 5 sends none), and shows the matching remote picture. On deselection, type 5 also
     * posts MSG_RESET_ARM (a gait -2 command), and every type returns the picture to
     * jethexa_remote_0.
     */
    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        Message msg = new Message();
        if (isSelected) {
            Log.w("tellavan", "type: =" + type + "     isSelected  : = " + isSelected);
            moveIndex = type;
            msg.what = MSG_MOVE_ARM;
            mHandler.sendMessage(msg);
            switch (type) {
                case 1:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_4));
                    break;
                case 2:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_1));
                    break;
                case 3:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_3));
                    break;
                case 4:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_2));
                    break;
                case 5:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_0));
                    break;
            }
        } else {
            if (type == 5) {
                Message msg1 = new Message();
                msg1.what = MSG_RESET_ARM;
                mHandler.sendMessage(msg1);
            }
            controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_0));
        }
    }


    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan2", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            // Reset under the activity lock because the timer thread increments cntTitle.
            synchronized (JetHexaROS2ControlActivity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("tellavan2", "onShowPress: " + motionEvent.toString());
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            Log.i("tellavan2", "onScroll: " + motionEvent.toString() + ", " + motionEvent1.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("tellavan2", "onLongPress: " + motionEvent.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v1) {
            // The larger of the vertical and horizontal displacement chooses the axis; the fling
            // must then exceed 20 px along it and 200 px/s in that axis's velocity. A 100 px
            // downward fling at 500 px/s sends "down". Returning false leaves the event
            // unconsumed.
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e2.getX() - e1.getX())) {
                if (Math.abs(e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(v1) > FLING_MIN_VELOCITY) {
                    // Screen y grows downward, so a positive difference is a downward swipe, which
                    // tilts the head with negative pitch.
                    if ((e2.getY() - e1.getY()) > 0) {
                        Log.i("tellavan2", "down");
                        sendHeadCmd("down");
                    } else {
                        Log.i("tellavan2", "up");
                        sendHeadCmd("up");
                    }
                }
            } else {
                if (Math.abs(e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(v) > FLING_MIN_VELOCITY) {
                    if ((e2.getX() - e1.getX()) > 0) {
                        Log.i("tellavan2", "right");
                        sendHeadCmd("right");
                    } else {
                        Log.i("tellavan2", "left");
                        sendHeadCmd("left");
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Every touch sequence starts with onDown, so any touch on the video shows the title
            // and restarts its hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetHexaROS2ControlActivity.this) { cntTitle = 0; }
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            // Sends a relative head command with roll, pitch and yaw all 0 over 1 s.
            sendRestHeadCmd();
            return false;
        }
    };

    /**
     * Runs on the main thread, so timer messages can change views here; it returns true for every
     * code.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_MOVE_ARM:
                    handleAttitudeCmd();
                    break;
                case MSG_RESET_ARM:
                    // Sends gait -2 without interrupt.
                    sendResetCmd();
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_MOVE_UP:
                    Log.d("tellavan", "MSG_MOVE_UP");
                    // Moves the body by translation z +2 (or -2 for MSG_MOVE_DOWM) per message;
                    // the timer reposts these each tick while a controller stays off middle.
                    sendAttitudeCmd(0, 0, 2, 0, 0, 0);
                    break;
                case MSG_MOVE_DOWM:
                    Log.d("tellavan", "MSG_MOVE_DOWM");
                    sendAttitudeCmd(0, 0, -2, 0, 0, 0);
                    break;
            }
            return true;
        }
    }

    /**
     * Sizes mVideoView to fit the space left in video_parent after adjustLayout's height while
     * keeping the 640 x height ratio; height is 400 unless _deviceId contains "480" and not "400".
     * Example: a 1280 x 720 parent with a 120 px bar leaves 600 px, scale = min(600 / 400, 1280 /
     * 640) = 1.5, so the view becomes 960 x 600 with initial scale 150.
     */
    private void setVideoShow() {
        int heightV = 400;
        if (_deviceId != null && _deviceId.contains("400")) {
            heightV = 400;
        } else if (_deviceId != null && _deviceId.contains("480")) {
            heightV = 480;
        }
        int wVideo = 640; // 视频宽度
        int hVideo = heightV;// 视频高度
        mVideoView = findViewById(R.id.video);
        //适配不同屏幕和视频大小的完美显示宽高比例
        int w = video_parent.getMeasuredWidth();
        int h = video_parent.getMeasuredHeight();
        int barH = adjustLayout.getMeasuredHeight();
        int t = barH;
        h = h - barH;
        float scale = Math.min((h * 1.0f) / hVideo, (w * 1.0f) / wVideo);

        int videoWidh = Math.round((wVideo * scale));
        int videoHeigh = Math.round((hVideo * scale));
        ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
        layoutParams.width = videoWidh;
        layoutParams.height = videoHeigh;
        mVideoView.setLayoutParams(layoutParams);
        mVideoView.setInitialScale(Math.round(scale * 100));

        mVideoView.loadUrl(url);
    }

    /**
     * Maps a direction word to a relative head step over 0.2 s: up and down set pitch to +0.1 and
     * -0.1, left and right set yaw to +0.2 and -0.2, and any other word sends all zeros. JSON
     * errors are swallowed.
     */
    public void sendHeadCmd(String direction) {
        double roll = 0.0;
        double pitch = 0.0;
        double yaw = 0.0;
        if (direction.equals("up")) {
            pitch = 0.1;
        } else if (direction.equals("down")) {
            pitch = -0.1;
        } else if (direction.equals("left")) {
            yaw = 0.2;
        } else if (direction.equals("right")) {
            yaw = -0.2;
        }
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/set_head_relatively");
            JSONObject msgJson = new JSONObject();
            JSONObject rpyJson = new JSONObject();
            rpyJson.put("roll", roll);
            rpyJson.put("pitch", pitch);
            rpyJson.put("yaw", yaw);
            msgJson.put("rpy", rpyJson);
            msgJson.put("duration", 0.2);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {

        }
    }

    public void sendRestHeadCmd() {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/set_head_relatively");
            JSONObject msgJson = new JSONObject();
            JSONObject rpyJson = new JSONObject();
            rpyJson.put("roll", 0.0);
            rpyJson.put("pitch", 0.0);
            rpyJson.put("yaw", 0.0);
            msgJson.put("rpy", rpyJson);
            msgJson.put("duration", 1);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * videoLayout's listener consumes every touch and only shows the title. mVideoView forwards
     * all touches to the gesture detector and consumes them, so the WebView itself never scrolls
     * on touch.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 在点击手机屏幕区域时显示标题栏
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaROS2ControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }


    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set to null even when close throws; the connect thread in onResume then sees a
            // replaced client and closes its own socket.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Stores the mode for the timer and posts one immediate message: 2 raises, 0 lowers, 1 posts
     * MSG_MOVE_MID. Any other mode leaves msg.what at 0, which MsgCallBack ignores.
     */
    @Override
    public void onVerticalChange(int mode) {
        vControlOriention = mode;
        Message msg = new Message();
        switch (mode) {
            case 2:
                msg.what = MSG_MOVE_UP;
                Log.d("tellavan", "high");
                break;
            case 1:
                msg.what = MSG_MOVE_MID;
                Log.d("tellavan", "mid");
                break;
            case 0:
                msg.what = MSG_MOVE_DOWM;
                Log.d("tellavan", "low");
                break;
        }
        mHandler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_take_photo:
                // getBitmap reports whether the capture was saved; on success the toast shows
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ibtn_middle1:
            case R.id.ibtn_middle2:
                // Both middle buttons send the attention command (gait -2, interrupt, time 1).
                sendAttentionCmd();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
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
            case R.id.gait_image:
                // Toggles the gait picker; choosing a form in it also hides it.
                if(selectFormLayout.getVisibility()==View.GONE){
                    selectFormLayout.setVisibility(View.VISIBLE);
                }else{
                    selectFormLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.reset_mode:
                if (client != null && client.isOpen()) {
                    // Restart request built by JSONutils.sendTopic, sent only with an open client.
                    client.send(JSONutils.sendTopic("restart_jethexa_bringup")); //reset
                }
                break;
            case androidx.media.R.id.action_image:
                // Action picker sized to 2/3 of the screen width and 5/7 of its height; each
                // choice first sends the attention command, then runs the chosen action set with
                // interrupt.
                CustomActionDialog dialog = CustomActionDialog.createDialogJetHexa(JetHexaROS2ControlActivity.this, "JetHexaROS2", 0, MainActivity.screenWidth * 2 / 3,
                        MainActivity.screenHigh * 5 / 7, new CustomActionDialog.OnCustomDialogtClickListener() {
                            @Override
                            public void onCustomDialogClick(String action) {
                                sendAttentionCmd();
                                sendActionCmd(action);
                            }
                        });
                dialog.showDialog();
                break;
            case R.id.left_button:
                finish();
                break;
        }
    }

    /**
     * The action string from the dialog is passed through unchanged as action_path, with interrupt
     * true.
     */
    public void sendActionCmd(String action) {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/run_actionset");
            JSONObject msgJson = new JSONObject();
            msgJson.put("action_path", action);
            msgJson.put("interrupt", true);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onHorizontalChange(View finger, int mode) {
        hControlOriention = mode;
        Message msg = new Message();
        switch (mode) {
            case 2:
                msg.what = MSG_MOVE_UP;
                Log.d("tellavan", "high");
                break;
            case 1:
                msg.what = MSG_MOVE_MID;
                Log.d("tellavan", "mid");
                break;
            case 0:
                msg.what = MSG_MOVE_DOWM;
                Log.d("tellavan", "low");
                break;
        }
        mHandler.sendMessage(msg);
    }

    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Synchronized so concurrent callbacks see touchViewId consistently. touchViewId starts at -1,
     * so the first call claims input for R.id.hand_shake and later calls pass; a different
     * positive id would block them.
     */
    @Override
    synchronized public void onDirection(int direction) {
        //控制方向下发
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            } else {
                touchViewId = R.id.hand_shake;
            }
        }
        sendOrientionCmd(direction);
    }

    /**
     * -1 and -2 are handled as release: one stop is sent, prevDirection returns to -20, and
     * repeats are ignored until walking resumes. Other values are sent only when they differ from
     * the last one sent by more than 10, so 90 then 98 sends nothing while 90 then 105 sends; each
     * send clears sendStopFlag and vibrates 30 ms.
     */
    private void sendOrientionCmd(int direction) {
        if (direction == -2 || direction == -1) {
            if (!sendStopFlag) {
                Log.e("tellavan5", "停止");
                sendStopCmd();
                sendStopFlag = true;
                prevDirection = -20;
            }
        } else if (Math.abs(prevDirection - direction) > 10) {
            Log.e("tellavan2", String.valueOf(direction));
            sendControlCmd(stepHeight, walkStep, getControlOriention(direction), 0, true, speed);
            prevDirection = direction;
            sendStopFlag = false;
            playVibrator();
        }
    }

    /**
     * Types 1 and 3 tilt about x by +0.02 and -0.02, types 2 and 4 about y by -0.02 and +0.02; any
     * other type sends nothing.
     */
    private void handleAttitudeCmd() {
        switch (moveIndex) {
            case 1:
                sendAttitudeCmd2(0.02, 0, 0);
                break;
            case 2:
                sendAttitudeCmd2(0, -0.02, 0);
                break;
            case 3:
                sendAttitudeCmd2(-0.02, 0, 0);
                break;
            case 4:
                sendAttitudeCmd2(0, 0.02, 0);
                break;
        }
    }

    /**
     * Maps an angle to a sector: 45 to 134 gives 1, 135 to 224 gives 3, 225 to 314 gives 2, and
     * any other angle, below 45 or from 315 up, gives 4.
     */
    private int getOrientation(int angle) {
        if (angle >= 45 && angle < 135) {
            return 1;
        } else if (angle >= 135 && angle < 225) {
            return 3;
        } else if (angle >= 225 && angle < 315) {
            return 2;
        } else if (angle < 315 && angle >= 45) {
            return 0;
        }
        return 4;
    }

    @Override
    public void onAttitudeChange(int attitude) {

    }

    /**
     * Shifts the joystick angle by -90 degrees, adding 270 to angles below 90 to wrap, then
     * converts to radians by dividing by 57.3, rounded to two places. 180 becomes 90 and 1.57; 0
     * becomes 270 and 4.71; 90 becomes 0 and 0.0.
     */
    private double getControlOriention(int direction) {
        if (direction >= 90) {
            direction = direction - 90;
        } else {
            direction = direction + 270;
        }

        return keep2DoubleValue(direction / 57.3);
    }

    /**
     * Rounds half up to two decimals through BigDecimal, so 0.6778 becomes 0.68.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal b = new BigDecimal(value);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Gait 0 with interrupt, sent whenever the joystick or a turn button is released.
     */
    public void sendStopCmd() {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/traveling");
            JSONObject msgJson = new JSONObject();
            msgJson.put("gait", 0);
            msgJson.put("interrupt", true);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {
            //JSONexception
        }
    }

    /**
     * Same topic as walking, with gait -2, interrupt true and time 1; sendResetCmd sends gait -2
     * with interrupt false and no time.
     */
    public void sendAttentionCmd() {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/traveling");
            JSONObject msgJson = new JSONObject();
            msgJson.put("gait", -2);
            msgJson.put("interrupt", true);
            msgJson.put("time", 1);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {

        }
    }


    /**
     * Step time in seconds is ((100 - speed) * 1700 / 90 + 300) / 1000, rounded to two places:
     * speed 80 gives 377.8 + 300 = 677.8 ms, so 0.68; speed 10 gives 2.0 and speed 100 gives 0.3.
     * speed is a double, so the division is not truncated.
     */
    public void sendControlCmd(int height, int stride, double direction, double rotation, boolean interrupt, double speed) {
        double time = (100 - speed) * 1700 / 90 + 300;
        time = time / 1000;
        time = keep2DoubleValue(time);
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/traveling");
            JSONObject msgJson = new JSONObject();
            // gait comes from the selected form; steps 0 and relative_height true are sent with
            // every walking command.
            msgJson.put("gait", gaitFlag);
            msgJson.put("stride", stride);
            msgJson.put("height", height);
            msgJson.put("direction", direction);
            msgJson.put("rotation", rotation);
            msgJson.put("time", time);
            msgJson.put("steps", 0);
            msgJson.put("interrupt", interrupt);
            msgJson.put("relative_height", true);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {
            //JSONexception
        }
    }

    /**
     * Full pose message with translation and rotation vectors and no duration; used by the raise
     * and lower messages.
     */
    public void sendAttitudeCmd(double translationX, double translationY, double translationZ, double rotationX, double rotationY, double rotationZ) {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/pose_transform_euler");
            JSONObject msgJson = new JSONObject();
            JSONObject translationJson = new JSONObject();
            translationJson.put("x", translationX);
            translationJson.put("y", translationY);
            translationJson.put("z", translationZ);
            msgJson.put("translation", translationJson);

            JSONObject rotationJson = new JSONObject();
            rotationJson.put("x", rotationX);
            rotationJson.put("y", rotationY);
            rotationJson.put("z", rotationZ);

            msgJson.put("rotation", rotationJson);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {
            //JSONexception
        }
    }

    /**
     * Rotation-only pose message with a 0.1 s duration; called on the main thread by buttons and
     * the menu, and on the timer thread while a z button is held.
     */
    public void sendAttitudeCmd2(double rotationX, double rotationY, double rotationZ) {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/pose_transform_euler");
            JSONObject msgJson = new JSONObject();
            JSONObject rotationJson = new JSONObject();
            rotationJson.put("x", rotationX);
            rotationJson.put("y", rotationY);
            rotationJson.put("z", rotationZ);

            msgJson.put("rotation", rotationJson);
            msgJson.put("duration", 0.1);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {
            //JSONexception
        }
    }

    public void sendResetCmd() {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/traveling");
            JSONObject msgJson = new JSONObject();
            msgJson.put("gait", -2);
            msgJson.put("interrupt", false);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {
            //JSONexception
        }
    }

    /**
     * Gait -5 without interrupt; the connect thread in onResume sends it right after connecting.
     */
    public void sendEnterResetCmd() {
        try {
            JSONObject cmdJson = new JSONObject();
            cmdJson.put("op", "publish");
            cmdJson.put("topic", "/controller/traveling");
            JSONObject msgJson = new JSONObject();
            msgJson.put("gait", -5);
            msgJson.put("interrupt", false);
            cmdJson.put("msg", msgJson);
            Log.i("tellavan2", cmdJson.toString());
            if (client != null && client.isOpen()) {
                client.send(cmdJson.toString());
            }
        } catch (Exception e) {
            //JSONexception
        }
    }

    /**
     * schedule with delay 0 and period 50 runs the task on the Timer's own thread; view changes
     * therefore go through mHandler, while sendAttitudeCmd2 is called directly from this thread.
     */
    private void SetTimerTaskShowHide() {
        // 定义一个定时器，每50毫秒执行一次
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                synchronized (JetHexaROS2ControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 visible ticks, about 25 s at 50 ms, posts the hide message;
                    // the counter then resets, so hiding is requested once per visible stretch.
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
                Message msg1 = new Message();
                msg1.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg1);

                timerCnt++;
                // Posted on every sixth tick, that is every 300 ms.
                if (timerCnt >= 6) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }

                // While a controller rests off middle, every tick repeats a raise or lower
                // message; both controllers can each add one per tick.
                if (vControlOriention != 1) {
                    Message msg3 = new Message();
                    if (vControlOriention == 0) {
                        msg3.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg3);
                    } else {
                        msg3.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg3);
                    }
                }
                if (hControlOriention != 1) {
                    Message msg4 = new Message();
                    if (hControlOriention == 0) {
                        msg4.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg4);
                    } else {
                        msg4.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg4);
                    }
                }
                // Held z buttons repeat their rotation step on every tick, sent from this thread.
                if (zMinusFlag) {
                    sendAttitudeCmd2(0, 0, 0.04);
                }
                if (zPlusFlag) {
                    sendAttitudeCmd2(0, 0, -0.04);
                }

            }
        }, 0, 50);
    }
}
