/*
 * Controls a walking robot from a phone. It shows the robot's camera stream in two WebViews, one
 * inline and one full-screen, and publishes JSON commands over a WebSocket opened to the device's
 * port 9090. Input from the joystick, the turn buttons, the height and tilt controls, the
 * remote-control menu and gestures on the video goes into send methods. Each of these builds a
 * publish message for a jethexa_controller topic and drops it unless the socket is open. Gait,
 * stride, speed and step height are kept in fields, and three of them are persisted in
 * SharedPreferences. A 50 ms Timer repeats held height and tilt commands and hides the title bar,
 * passing UI work to mHandler on the main thread; onResume opens the socket and onPause closes it.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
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
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.ServoAttitudePi;
import com.tellavan.wonder_ai.view.VerticalController;
import com.tellavan.wonderai.R;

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
 * Serves as the listener for the joystick (onDirection), the vertical height control
 * (onVerticalChange) and the remote menu (onMenuClicked), and handles button clicks by view id in
 * onClick.
 */
public class JetHexaProControlActivity extends Activity implements View.OnClickListener,
        HandShakeX.DirectionListener, ServoAttitudePi.ServoChangeListener,
        VerticalController.VerticalChangeListener, RemoteControlView.MenuListener {

    /**
     * Message codes posted to mHandler. MsgCallBack acts only on MSG_HIDE_VIDEO_TITLE,
     * MSG_MOVE_UP, MSG_MOVE_DOWM, MSG_MOVE_ARM and MSG_RESET_ARM.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x0001;
    public static final int MSG_HIDE_HANDSHAKE = 0x0002;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;

    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_ABSORB_LEFT = 0x09;
    public static final int MSG_ABSORB_MID = 0x0a;
    public static final int MSG_ABSORB_RIGHT = 0x0b;

    public static final int MSG_MOVE_UP = 0x0C;
    public static final int MSG_MOVE_MID = 0x0D;
    public static final int MSG_MOVE_DOWM = 0x0E;
    public static final int MSG_MOVE_ARM = 0x0F;
    public static final int MSG_RESET_ARM = 0x10;

    public static final int MSG_WRIST_LEFT = 0x11;
    public static final int MSG_WRIST_MID = 0x12;
    public static final int MSG_WRIST_RIGHT = 0x13;

    public static final int MSG_CLOSE_ARM = 0x14;
    public static final int MSG_MID_ARM = 0x15;
    public static final int MSG_RELEASE_ARM = 0x16;

    /**
     * Thresholds for onFling. A swipe must cover more than 20 pixels along its dominant axis and
     * move faster than 200 pixels per second along that axis before it turns the head.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Comes from the "deviceip" intent extra. It is used as the host for the camera stream URL and
     * the WebSocket URI, and both are rebuilt on each onResume.
     */
    private String _deviceIp = "";

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private LinearLayout adjustLayout;
    private WebView mVideoView;
    private HandShakeX handShakeView;
    private SharedPreferences sp;

    private TextView tv_size;
    private String url;
    private FileOutputStream photofile;
    private Bitmap bmp;
    /**
     * Created in onCreate with no Looper argument, so it is bound to the main thread. The Timer
     * thread therefore hands title hiding and height moves to it rather than touching views
     * itself.
     */
    private Handler mHandler;
    private int timerCnt = 0;
    /**
     * Counts 50 ms timer ticks while the title layout is visible. Every touch that shows the title
     * resets it under the activity's monitor, which restarts the auto-hide countdown.
     */
    private int cntTitle = 0;
    private LinearLayout rippleLayout, triangleLayout;
    private ImageView tripodIco, rippleIco;
    private TextView tripodTv, rippleTv;
    private Vibrator mVibrator;
    private TextView speedTv, stepTv, stepMarginTv;
    private RelativeLayout fullScreenLayout;
    private WebView mFullScreenVideoView;
    private Button leftBtn, rightBtn, zPlus, zMinus;
    private ImageView controlImag;
    private RemoteControlView remoteControlView;
    private SeekBar speedSeekBar, stepHeightSeekbar, stepMarginSeekbar;
    private VerticalController verticalController;

    //task time
    Timer timerShow = new Timer();

    /**
     * Set after a stop has been sent for a joystick release, so repeated release events send only
     * one stop. The next move command clears it.
     */
    private boolean sendStopFlag = false;

    /**
     * Starts at -1 and is only ever set to the joystick's id in onDirection. onDirection ignores
     * events while it holds any other positive id.
     */
    private int touchViewId = -1;

    // 2 = tripod gait, 1 = ripple gait
    private int gaitFlag = 2;
    /**
     * Stride sent with joystick moves; it also scales the turn rotation. It is seekbar progress
     * plus 10 and is saved under "jethexa_walk_step".
     */
    private int walkStep = 30;

    /**
     * Set to -20 when no joystick direction is in effect. A direction of 0 differs from -20 by 20,
     * so the first direction after a release passes the more-than-10 change test in
     * sendOrientionCmd for any angle from 0 up.
     */
    private int prevDirection = -20;
    private GestureDetector mGestureDetector = null;
    JWebSocketClient client;
    /**
     * Set in onPause and cleared in onResume. While it is true the Timer task returns at once, but
     * the Timer keeps running until onDestroy cancels it.
     */
    private boolean stopFlag = false;
    /**
     * The vertical controller's last position: 0 is low, 1 is middle and 2 is high. Any value
     * other than 1 makes the timer repeat a height step every 50 ms.
     */
    private int vControlOriention = 1;
    private int mode = 0;
    /**
     * Speed from 10 upward (seekbar progress plus 10). sendControlCmd turns it into a step time.
     */
    private int speed = 80;
    private int stepHeight = 20;
    /**
     * The menu type last selected in onMenuClicked. handleAttitudeCmd reads it to pick the tilt
     * axis and sign.
     */
    private int moveIndex = 0;
    /**
     * Set while a Z button is held. The timer resends that button's rotation on each tick until
     * the finger lifts.
     */
    private boolean zMinusFlag = false;
    private boolean zPlusFlag = false;
    /**
     * Makes the video sizing in onWindowFocusChanged run only on the first focus change, once the
     * layouts have been measured.
     */
    private boolean firstCreate = true;
    /**
     * Set while a turn button is held. When the speed slider is released, the turn is resent at
     * the new speed.
     */
    private boolean turningLeft = false;
    private boolean turningRight = false;

    /**
     * Finds the views, restores the three saved walking parameters, wires the touch and seekbar
     * listeners and then starts the 50 ms timer. The timer is scheduled here once, not in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jethexa_control);
        // Handler messages are processed on the main thread by MsgCallBack. Senders include the
        // timer thread, the vertical controller and the remote menu.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // Full-screen scale in percent, chosen so a 640x480 frame covers the screen on its larger
        // ratio. For example, 1080x2340 gives max(225, 365.6) and an initial scale of 365.
        double videoViewScale = Math.max((double)MainActivity.screenHigh * 100.0 / 480, (double) MainActivity.screenWidth * 100.0 / 640);
        mFullScreenVideoView.setInitialScale((int) (videoViewScale));
        WebSettings settings = mFullScreenVideoView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Consumes only ACTION_MOVE events, so the full-screen WebView can't be dragged or panned.
        // Other events still reach it.
        mFullScreenVideoView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        videoLayout = findViewById(R.id.video_layout);
        adjustLayout = findViewById(R.id.adjust_layout);

        handShakeView = findViewById(R.id.hand_shakex);
        handShakeView.setDirectionListener(this);

        tripodIco = findViewById(R.id.tripod_ico);
        tripodTv = findViewById(R.id.tripod_text);
        rippleIco = findViewById(R.id.ripple_ico);
        rippleTv = findViewById(R.id.ripple_text);

        rippleLayout = findViewById(R.id.ripple_layout);
        // This listener reads triangleLayout, which is assigned just below; the read happens only
        // on a click, after onCreate has finished.
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the gait that is already active does nothing. Only a switch repaints
                // both buttons and changes the gait value sent with later walk commands.
                if(gaitFlag == 2) {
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
        triangleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(gaitFlag == 1) {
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

        // Private preference file that holds walk step, speed and step height between sessions.
        sp = getSharedPreferences("jethexa",MODE_PRIVATE);
        leftBtn = findViewById(R.id.ibtn_left1);
        rightBtn = findViewById(R.id.ibtn_right1);

        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    turningLeft = true;
                    // Turns on the spot: stride 0 and a rotation of walkStep*0.314/50, e.g.
                    // walkStep 30 gives 0.1884. The right button sends the negative value. Sent
                    // once on press; ACTION_UP or ACTION_CANCEL sends stop.
                    sendControlCmd(stepHeight, 0, 0.0, walkStep * 0.314 / 50.0,
                            true, speed);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningLeft = false;
                    Log.i("tellavan5", "left");
                    sendStopCmd();
                }
                // Returning false lets the button's own touch handling, such as its pressed state,
                // still run after the command is sent.
                return false;
            }
        });

        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    turningRight = true;
                    sendControlCmd(stepHeight, 0, 0.0, walkStep * -0.314 / 50.0,
                            true, speed);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningRight = false;
                    Log.i("tellavan5", "right");
                    sendStopCmd();
                }
                return false;
            }
        });

        // Restored before the seekbar listener is attached, so setProgress below does not write
        // the value straight back. The progress is offset by 10, so a saved 30 shows as progress
        // 20.
        walkStep = sp.getInt("jethexa_walk_step", 30);
        stepMarginTv = findViewById(R.id.tv_step_margin);
        stepMarginSeekbar = findViewById(R.id.step_margin_seekbar);
        stepMarginTv.setText(String.valueOf(walkStep));
        stepMarginSeekbar.setProgress(walkStep - 10);
        stepMarginSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stepMarginTv.setText(String.valueOf(seekBar.getProgress() + 10));
                walkStep = seekBar.getProgress() + 10;
                // commit writes to disk synchronously on every progress step while the slider
                // moves.
                sp.edit().putInt("jethexa_walk_step", walkStep).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same offset scheme as the walk step: a saved speed of 80 sets progress 70.
        speed = sp.getInt("jethexa_speed", 80);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speed));
        speedSeekBar.setProgress(speed - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                speed = i + 10;
                speedTv.setText(String.valueOf(speed));
                sp.edit().putInt("jethexa_speed", speed).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resends the motion in progress so a new speed takes effect without lifting the
                // joystick or a turn button. The joystick wins over the turn buttons, and nothing
                // is sent when the robot is idle.
                if (prevDirection != -20) {
                    sendControlCmd(stepHeight, walkStep, getControlOriention(prevDirection),
                            0.0, true, speed);
                } else if (turningLeft) {
                    sendControlCmd(stepHeight, 0, 0.0, walkStep * 0.314 / 50.0,
                            true, speed);
                } else if (turningRight) {
                    sendControlCmd(stepHeight, 0, 0.0, walkStep * -0.314 / 50.0,
                            true, speed);
                }
            }
        });

        // Step height uses the same 10 offset and is sent as the height of every walk command.
        stepHeight = sp.getInt("jethexa_step_height", 20);
        stepTv = findViewById(R.id.step_height_tv);
        stepHeightSeekbar = findViewById(R.id.step_height_seekbar);
        stepTv.setText(String.valueOf(stepHeight));
        stepHeightSeekbar.setProgress(stepHeight - 10);
        stepHeightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                stepHeight = i + 10;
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
        // Sends one Z rotation step on press and sets a flag that makes the timer repeat it.
        // ACTION_UP or ACTION_CANCEL clears the flag but sends no stop or reset.
        zMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    zMinusFlag = true;
                    sendAttitudeCmd2(0.0, 0.0, 0.04);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    zMinusFlag = false;
                }
                return false;
            }
        });

        // Mirror of zMinus with the opposite sign of the Z rotation.
        zPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    zPlusFlag = true;
                    sendAttitudeCmd2(0.0, 0.0, -0.04);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    zPlusFlag = false;
                }
                return false;
            }
        });

        // The vertical controller reports 0, 1 or 2 through onVerticalChange.
        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);

        remoteControlView = findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);
        controlImag = findViewById(R.id.iv_remote);
        // Sets up the video touch handlers only after mGestureDetector exists, since the video
        // view feeds every touch into it.
        setVideoViewTouch();
        // Starts the repeating task on timerShow.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Reloads both video views from the device's port 8080 stream each time the activity
        // returns to the foreground.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/camera/rgb/image_raw";
        mVideoView.loadUrl(url);
        mFullScreenVideoView.loadUrl(url);

        mFullScreenVideoView.setBackgroundColor(0);
        // Re-enables the timer task that onPause had idled.
        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A fresh client is built on every resume because onPause closes the old one. Incoming
        // messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // Captures this resume's client. If onPause has cleared client, or another resume has
        // replaced it, while connectBlocking waited, the comparison below closes this connection
        // instead of leaving it open unused.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else {
                        // Sends the gait -5 command as soon as the connection is up, from this
                        // background thread.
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
        // Closes the socket before the timer is idled. Send methods then see a null client and
        // drop their messages.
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
        //stop video
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        // Clears the cache and destroys each WebView once its stream has been replaced by an empty
        // page, then nulls the field.
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Cancels the timer and removes pending handler messages, so neither can touch views after
        // the activity is destroyed.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        Message msg = new Message();
        if (isSelected) {
            Log.w("tellavan", "type: =" + type + "     isSelected  : = " + isSelected);
            // Stored before the message is posted, so handleAttitudeCmd reads the newly chosen
            // type.
            moveIndex = type;
            msg.what = MSG_MOVE_ARM;
            mHandler.sendMessage(msg);
            // Maps each menu type to its remote image. The resource numbers don't match the type
            // numbers (type 1 shows jethexa_remote_4).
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
            // Only deselecting type 5 sends a command. Deselecting other types only restores the
            // default image.
            if (type == 5) {
                Message msgFast = new Message();
                msgFast.what = MSG_RESET_ARM;
                mHandler.sendMessage(msgFast);

            }
            controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_0));
        }
    }


    /**
     * Runs on the main thread. It hides the title, applies a height step, applies a tilt step or
     * sends the gait -2 command. Codes not listed are returned as handled without any action.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;
                case MSG_MOVE_UP: {
                    Log.d("tellavan", "MSG_MOVE_UP");
                    // One height step is a translation of +2 on Z, or -2 for MSG_MOVE_DOWM. While
                    // the vertical control stays off the middle, the timer posts one step every 50
                    // ms.
                    sendAttitudeCmd(0.0, 0.0, 2, 0.0, 0.0, 0.0);
                }
                break;
                case MSG_MOVE_DOWM: {
                    Log.d("tellavan", "MSG_MOVE_DOWM");
                    sendAttitudeCmd(0.0, 0.0, -2, 0.0, 0.0, 0.0);
                }
                break;
                case MSG_MOVE_ARM: {
                    handleAttitudeCmd();
                }
                break;
                case MSG_RESET_ARM: {
                    sendAttentionCmd();
                }
                break;

            }
            return true;
        }
    }

    /**
     * Receives the events that mVideoView forwards to the gesture detector. Any touch shows the
     * title again, and swipes turn the head.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan3", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            // Resets the hide countdown under the same monitor the timer thread uses.
            synchronized (JetHexaProControlActivity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan3", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            Log.i("tellavan3", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan3", "onLongPress: " + e.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // The axis with the larger displacement decides the head command, so a diagonal swipe
            // counts as only one direction.
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e2.getX() - e1.getX())) {
                if (Math.abs(e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    // Screen Y grows downward, so a swipe whose end point is lower than its start
                    // sends "down", which is a Y rotation of -0.1.
                    if (e2.getY() > e1.getY()) {
                        Log.i("tellavan3", "down");
                        sendHeadCmd("down");
                    } else {
                        Log.i("tellavan3", "up");
                        sendHeadCmd("up");
                    }
                }
            } else {
                if (Math.abs(e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (e2.getX() > e1.getX()) {
                        Log.i("tellavan3", "right");
                        sendHeadCmd("right");
                    } else {
                        Log.i("tellavan3", "left");
                        sendHeadCmd("left");
                    }
                }
            }
            // Returning false leaves the event unconsumed; the view's own listener already returns
            // true to the framework.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Fires at the start of every gesture, so any touch on the video shows the title and
            // restarts its countdown.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetHexaProControlActivity.this) { cntTitle = 0; }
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

            // A double tap sends the head back to zero rotation on all axes.
            sendRestHeadCmd();
            return false;
        }
    };

    /**
     * Turns the head by a fixed relative step of 0.1: "up" and "down" set +Y and -Y, "left" and
     * "right" set +Z and -Z. Any other string sends an all-zero rotation.
     */
    public void sendHeadCmd(String direction) {
        double rotationX = 0.0, rotationY = 0.0, rotationZ = 0.0;
        if (direction.equals("up")) {
            rotationY = 0.1;
        } else if (direction.equals("down")) {
            rotationY = -0.1;
        } else if (direction.equals("left")) {
            rotationZ = 0.1;
        } else if (direction.equals("right")) {
            rotationZ = -0.1;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/set_head_relatively");
            JSONObject content = new JSONObject();
            JSONObject content2 = new JSONObject();
            content2.put("x", rotationX);
            content2.put("y", rotationY);
            content2.put("z", rotationZ);
            content.put("rotation", content2);
            // Each relative step is sent with a duration of 1.0.
            content.put("duration", 1.0);
            msg.put("msg", content);
            Log.i("tellavan3", msg.toString());

            // Messages are dropped when the socket is absent or not open, and exceptions are
            // swallowed, so a failed send leaves no trace.
            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the head to the absolute rotation (0, 0, 0) over a duration of 2, on a different topic
     * from the relative moves.
     */
    public void sendRestHeadCmd() {
        double rotationX = 0.0, rotationY = 0.0, rotationZ = 0.0;
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/set_head_absolute");
            JSONObject content = new JSONObject();
            JSONObject content2 = new JSONObject();
            content2.put("x", rotationX);
            content2.put("y", rotationY);
            content2.put("z", rotationZ);
            content.put("rotation", content2);
            content.put("duration", 2);
            msg.put("msg", content);

            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }


    /**
     * The video area has two touch paths. The surrounding layout just shows the title, while the
     * WebView's touches go to the gesture detector for swipes and double taps.
     */
    public void setVideoViewTouch()  {

        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaProControlActivity.this) { cntTitle = 0; }
                // Consumes the touch, so the layout receives the rest of the gesture.
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true keeps every touch away from the WebView itself, so the stream
                // page can't be scrolled or zoomed by the user.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

    }
    /**
     * Switches between inline and full-screen video, saves a photo, restarts the robot's bringup,
     * hides the title, opens the contact dialog, sends the gait -2 command or closes the screen.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fullscreen: {
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.fullscreen_back_button: {
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
            }
            break;

            case R.id.video_take_photo: {
                // DisplayUtils.getBitmap reports success as a boolean. The toast names the photo
                // folder only on success.
                if (DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.reset_mode: {
                if (client != null && client.isOpen()) {
                    // Sent only over an open socket, like every other command.
                    client.send(JSONutils.sendTopic("restart_jethexa_bringup"));
                }
            }
            break;
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
            }
            break;
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            // This button sends the same gait -2 command as deselecting menu type 5.
            case R.id.ibtn_middle1:
                sendAttentionCmd();
                break;
            case R.id.left_button:
                finish();
                break;
            default:
                break;
        }
    }

    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://" + _deviceIp;
                    url += ":8080/snapshot?topic=/camera/rgb/image_raw";
                    URL picurl = new URL(url);
                    // 获得连接
                    InputStream in = picurl.openStream();
                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        String time = formatter.format(curDate);
                        int mod = 1;
                        File dir = new File(SearchDeviceActivity.photofile_path);
                        File file[] = dir.listFiles();
                        for (int i = 0, length = file.length; i < length; i++) {
                            int start = file[i].getName().indexOf("_");
                            int stop = file[i].getName().indexOf("  ");
                            String s = file[i].getName().substring(start + 1, stop);
                            if (Integer.parseInt(s) >= mod)
                                mod = Integer.parseInt(s) + 1;
                        }
                        if (mod < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + mod + "  " + time + ".jpg");
                        } else
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + mod + "  " + time + ".jpg");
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

    /**
     * Closing is attempted even if it throws, and client is always set to null afterwards. A
     * running connect thread detects the change and closes its own connection.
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
        finish();
    }


    @Override
    public void onAttitudeChange(int angle) {
    }

    /**
     * Remembers the position for the timer's repeating height steps and also posts one step at
     * once. Position 1 posts MSG_MOVE_MID, which the handler ignores, so the height simply stops
     * changing.
     */
    @Override
    public void onVerticalChange(int direction) {
        vControlOriention = direction;
        Message msg = new Message();
        switch (direction) {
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
        // A direction outside 0–2 still posts a message with code 0, which is
        // MSG_HIDE_VIDEO_TITLE, and hides the title.
        mHandler.sendMessage(msg);
    }

    /**
     * A 30 ms buzz confirms that a new walking direction was sent.
     */
    private void playVibrator() {
        if (mVibrator != null)
            mVibrator.vibrate(30);
    }

    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake && touchViewId > 0)
            return ;
        touchViewId = R.id.hand_shake;
        sendOrientionCmd(direction);
    }

    /**
     * Turns joystick angles into walk commands. Small changes are filtered out so the socket isn't
     * flooded while the thumb wobbles.
     */
    private void sendOrientionCmd(int direction) {
        // -2 and -1 mean the stick was released
        if (direction == -2 || direction == -1) {
            // Release events repeat while the stick rests, so the flag limits them to one stop per
            // release.
            if (!sendStopFlag) {
                Log.e("tellavan5", "停止");
                sendStopCmd();
                sendStopFlag = true;
                // Setting the -20 sentinel means the next direction is always sent and tells the
                // speed slider that no joystick motion is active.
                prevDirection = -20;
            }
            return;
        }
        // Only changes of more than 10 are sent. Moving from 90 to 98 sends nothing, while 90 to
        // 101 sends a new command; a wrap from 355 to 5 differs by 350 and is sent too.
        if (Math.abs(prevDirection - direction) > 10) {
            Log.e("tellavan2", String.valueOf(direction));
            sendControlCmd(stepHeight, walkStep, getControlOriention(direction),
                    0.0, true, speed);
            prevDirection = direction;
            sendStopFlag = false;
            playVibrator();
        }
    }

    /**
     * Sends one 0.02 rotation step for the selected menu type: type 1 is +X, 3 is -X, 2 is -Y and
     * 4 is +Y. Type 5 and anything else send nothing.
     */
    private void handleAttitudeCmd() {
        switch (moveIndex) {
            case 1:
                sendAttitudeCmd2(0.02, 0.0, 0.0);
                break;
            case 2:
                sendAttitudeCmd2(0.0, -0.02, 0.0);
                break;
            case 3:
                sendAttitudeCmd2(-0.02, 0.0, 0.0);
                break;
            case 4:
                sendAttitudeCmd2(0.0, 0.02, 0.0);
                break;
        }
    }

    /**
     * Shifts the joystick angle by 90 degrees and converts it to radians, using 57.3 degrees per
     * radian, rounded to two places. For example, 180 becomes 90, giving 1.57; 45 becomes 315,
     * giving 5.50; 90 becomes 0.
     */
    private double getControlOriention(int degree) {
        if (degree < 90) {
            degree += 270;
        } else {
            degree -= 90;
        }
        return keep2DoubleValue((double) degree / 57.3);
    }

    /**
     * Rounds half up to two decimal places. new BigDecimal(double) keeps the exact binary value,
     * so a value stored just below a .xx5 boundary rounds down.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * A traveling message with gait 0 and interrupt true, sent when the joystick or a turn button
     * is released.
     */
    public void sendStopCmd() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/traveling");
            JSONObject content = new JSONObject();
            content.put("gait", 0);
            content.put("interrupt", true);
            msg.put("msg", content);
            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A traveling message with gait -2, interrupt true and time 1. It is used by the middle button
     * and by deselecting menu type 5.
     */
    public void sendAttentionCmd() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/traveling");
            JSONObject content = new JSONObject();
            content.put("gait", -2);
            content.put("interrupt", true);
            content.put("time", 1);
            msg.put("msg", content);

            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the walk command from the caller's height, stride, direction and rotation, with the
     * current gaitFlag read at send time. Steps is set to 0 and height is relative.
     */
    public void sendControlCmd(int height, int stride, double direction,
                               double orientation, boolean interrupt, double speed) {
        // Maps speed to a step time in milliseconds: speed 100 gives 300 and speed 10 gives 2000.
        // The default of 80 gives 300 + 1700*20/90 = 677.78 ms, which is sent as 0.68 seconds
        // after rounding.
        double time = 300.0 + (1700.0 * (100 - speed) / 90);
        time = keep2DoubleValue(time / 1000);
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/traveling");
            JSONObject content = new JSONObject();
            content.put("gait", gaitFlag);
            content.put("stride", stride);
            content.put("height", height);
            content.put("direction", direction);
            content.put("rotation", orientation);
            content.put("time", time);
            content.put("steps", 0);
            content.put("interrupt", interrupt);
            content.put("relative_height", true); // false绝对高度模式
            msg.put("msg", content);
            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Sends a pose change with both a translation and a rotation and no duration. Only the
     * vertical height steps use it, with Z translation ±2.
     */
    public void sendAttitudeCmd(double TranslationX, double TranslationY, double TranslationZ,
                                double rotationX, double rotationY, double rotationZ) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/pose_transform_euler");
            JSONObject content = new JSONObject();
            JSONObject content3 = new JSONObject();
            content3.put("x", TranslationX);
            content3.put("y", TranslationY);
            content3.put("z", TranslationZ);
            content.put("translation", content3);
            JSONObject content2 = new JSONObject();
            content2.put("x", rotationX);
            content2.put("y", rotationY);
            content2.put("z", rotationZ);
            content.put("rotation", content2);
            msg.put("msg", content);

            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a rotation-only pose change with a 0.1 duration. It is used for Z button tilts and
     * menu tilt steps, and the Z buttons call it every 50 ms while held.
     */
    public void sendAttitudeCmd2(double rotationX, double rotationY, double rotationZ) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/pose_transform_euler");
            JSONObject content2 = new JSONObject();
            JSONObject content = new JSONObject();
            content2.put("x", rotationX);
            content2.put("y", rotationY);
            content2.put("z", rotationZ);
            content.put("rotation", content2);
            content.put("duration", 0.1);
            msg.put("msg", content);

            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A traveling message with gait -5 and interrupt false. The connect thread sends it once the
     * socket has opened.
     */
    public void sendEnterResetCmd() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("op", "publish");
            msg.put("topic", "/jethexa_controller/traveling");
            JSONObject content = new JSONObject();
            content.put("gait", -5);
            content.put("interrupt", false);
            msg.put("msg", content);
            Log.i("tellavan3", msg.toString());

            if (client != null && client.isOpen()) {
                client.send(msg.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Schedules one task every 50 ms on the Timer thread, starting at once. It counts the
     * title-hide ticks, posts periodic handler messages, repeats height steps while the vertical
     * control is off the middle, and repeats Z tilts while a Z button is held.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                // Skips the whole tick while paused, so no commands are repeated and the title
                // countdown freezes.
                if (stopFlag == true)
                    return;
                synchronized (JetHexaProControlActivity.this) {
                // Reads the title's visibility from the timer thread. Hiding it is still done
                // through the handler on the main thread.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks of 50 ms, about 25 seconds without a touch, hides the
                    // title. Any touch resets the count.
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
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Posts MSG_HALF_SECOND on every sixth tick, which is every 300 ms.
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                // Position 0 repeats MSG_MOVE_DOWM, and any other value except 1 repeats
                // MSG_MOVE_UP. Each message is one translation step of 2.
                if (vControlOriention != 1) {
                    Message msg1 = new Message();
                    if (vControlOriention == 0) {
                        msg1.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg1);
                    } else {
                        msg1.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg1);
                    }
                }
                // A held Z button repeats the value its ACTION_DOWN sent, every 50 ms, until
                // ACTION_UP or ACTION_CANCEL clears the flag.
                if (zMinusFlag) {
                    sendAttitudeCmd2(0.0, 0.0, 0.04);
                }
                if (zPlusFlag) {
                    sendAttitudeCmd2(0.0, 0.0, -0.04);
                }
            }
        }, 0, 50);
    }

    private int getOrientation(int degree) {
        if (degree >= 45 && degree < 135) {
            return 1;
        } else if (degree >= 135 && degree < 225) {
            return 3;
        } else if (degree >= 225 && degree < 315) {
            return 2;
        } else if (degree < 315 && degree >= 45) {
            return 0;
        } else
            return 4;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (firstCreate) {
            super.onWindowFocusChanged(hasFocus);
            // Chooses the inline scale in percent as the smaller of two fits: 480 rows in the
            // height left above adjustLayout minus 20, and 1280 columns across the screen width.
            // For example, 1080 high with a 200 high adjustLayout and a width of 2340 gives
            // min(179.2, 182.8), which becomes 179.
            double videoViewScale = Math.min(((double) MainActivity.screenHigh - (double) adjustLayout.getMeasuredHeight() - 20) * 100.0 / 480,
                    (double) MainActivity.screenWidth * 100.0 / 1280);
            mVideoView.setInitialScale((int) (videoViewScale));
            // Takes the width of a 4:3 frame filling the remaining height (1.33 times the height).
            // With 880 pixels left the frame is 1170 wide, and a 2340 wide adjustLayout then gives
            // an offset of (2340 - 1170) / 2 = 585 to centre it.
            int videoWidth = (int) (((double) MainActivity.screenHigh - (double) adjustLayout.getMeasuredHeight()) * 1.33);
            int videoViewMargin = (adjustLayout.getMeasuredWidth() - videoWidth) / 2;
            mVideoView.setX(videoViewMargin);
            firstCreate = false;
        }
    }
}
