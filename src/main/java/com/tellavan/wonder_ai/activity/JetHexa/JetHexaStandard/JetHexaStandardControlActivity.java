/*
 * Runs the remote-control screen for a six-legged robot: it shows the robot's camera stream in two
 * WebViews and sends JSON "publish" messages over a WebSocket to topics under /jethexa_controller.
 * Touch input from the joystick, the turn buttons, the lift slider, the tilt menu, the height
 * buttons and gestures on the video is turned into walking, body-pose and head commands, and each
 * command is sent at once. A 50 ms Timer thread repeats commands for controls that are held down,
 * and it hides the title bar after a period with no touches. It sends work that must touch views
 * to a Handler on the UI thread. The connection is opened in onResume and closed in onPause, and
 * each send method silently drops its message while no connection is open. Stride, speed and step
 * height are kept in SharedPreferences, so they survive restarts.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaStandard;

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

// JetHexa Standard远程控制界面
public class JetHexaStandardControlActivity extends Activity implements View.OnClickListener, HandShakeX.DirectionListener, ServoAttitudePi.ServoChangeListener,
        VerticalController.VerticalChangeListener, RemoteControlView.MenuListener{

    /**
     * What codes are posted to mHandler; MsgCallBack acts on MSG_HIDE_VIDEO_TITLE, MSG_MOVE_UP,
     * MSG_MOVE_DOWM, MSG_MOVE_ARM and MSG_RESET_ARM, and returns without action for any other
     * code.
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
     * A fling turns the head only if its movement along the main axis is more than 20 pixels and
     * its speed on that axis is more than 200 pixels per second.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;


    /**
     * Replaced with a new client in each onResume and set to null in onPause; each send method
     * checks that it is non-null and open before sending.
     */
    JWebSocketClient client;
    private String url;
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private LinearLayout videoLayout;
    private LinearLayout adjustLayout;
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private TextView tv_size;
    private Handler mHandler;
    /**
     * Host from the "deviceip" intent extra; used for the video stream on port 8080, the snapshot
     * URL, and the WebSocket on port 9090.
     */
    private String _deviceIp = "";
    /**
     * Counts 50 ms timer ticks and goes back to 0 when it reaches 6.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible; the timer thread and UI touch handlers both write
     * it, so every change is made while holding the lock on this activity.
     */
    private int cntTitle = 0;
    /**
     * One Timer for the activity life: scheduled once from onCreate, cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Set once a stop has been sent for an idle joystick, so that repeated idle values (-1 or -2)
     * do not send stop again; cleared when a new direction is sent.
     */
    private boolean sendStopFlag = false;
    /**
     * Starts at -1; onDirection sets it to R.id.hand_shake and goes on only while it is at most 0
     * or already equals that id.
     */
    private int touchViewId = -1;


    private HandShakeX handShakeView;
    private ImageView tripodIco;
    private ImageView rippleIco;
    private TextView tripodTv;
    private TextView rippleTv;
    private LinearLayout triangleLayout;
    private LinearLayout rippleLayout;
    private SeekBar speedSeekBar;
    private SeekBar stepHeightSeekbar;
    private SeekBar stepMarginSeekbar;
    private TextView stepTv;
    private TextView speedTv;
    private TextView stepMarginTv;
    private Button leftBtn;
    private Button rightBtn;
    /**
     * Sent as the "gait" field of every walking command from sendControlCmd, so a change takes
     * effect with the next joystick, turn or speed command.
     */
    private int gaitFlag = 2;   //2:三足步态  1:波浪步态



    /**
     * Stride sent with joystick walking; it also scales the turn rotation (walkStep * 0.314 / 50).
     */
    private int walkStep = 30;
    /**
     * -20 means no joystick direction is active; otherwise it holds the last angle sent, so small
     * moves of 10 or less can be skipped and the speed slider can resend it.
     */
    private int prevDirection = -20;
    private Vibrator mVibrator;
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once and does
     * nothing.
     */
    private boolean stopFlag = false;
    private VerticalController verticalController;
    /**
     * 0 lowers, 1 holds, 2 raises; while it is not 1, each timer tick posts another lift message,
     * so the body keeps moving as long as the slider is held away from the middle.
     */
    private int vControlOriention = 1;

    private GestureDetector mGestureDetector = null;

    private int mode = 0;
    private int speed = 80;
    private int stepHeight = 20;
    /**
     * Menu type last selected in onMenuClicked; handleAttitudeCmd reads it when MSG_MOVE_ARM is
     * handled.
     */
    private int moveIndex = 0;
    /**
     * True while the z buttons are held; the timer thread resends a yaw step of ±0.04 on every
     * tick while a flag is set.
     */
    private boolean zMinusFlag = false;
    private boolean zPlusFlag = false;
    /**
     * Makes onWindowFocusChanged lay out the video only on the first focus change.
     */
    private boolean firstCreate = true;
    /**
     * True while a turn button is held; the speed slider reads them to resend a turn with the new
     * speed.
     */
    private boolean turningLeft = false;
    private boolean turningRight = false;

    private SharedPreferences sp;
    private RemoteControlView remoteControlView;
    private ImageView controlImag;
    private Button zPlus;
    private Button zMinus;
    /**
     * Gestures on the small video view: onDown and a single tap show the title bar and restart its
     * hide countdown; flings turn the head.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetHexaStandardControlActivity.this) { cntTitle = 0 ; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan3", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan3", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetHexaStandardControlActivity.this) { cntTitle = 0 ; }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan3", "onScroll: " + e1.toString() + ", " + e2.toString());

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan3", "onLongPress: " + e.toString());
        }

        // The main axis is the one with the larger change; a tie goes to the horizontal branch.
        // Example: from (100,100) to (110,300) with velocityY 800: 200 vertical is more than 10
        // horizontal, 200 > 20 and 800 > 200, and Y grew, so "down" is sent.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 按滑动方向转动头部
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e2.getX() - e1.getX()))
            {
                if (Math.abs(e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY())
                    {
                        Log.i("tellavan3","down");
                        sendHeadCmd("down");
                    }
                    else
                    {
                        Log.i("tellavan3","up");
                        sendHeadCmd("up");
                    }
                }
            }
            else
            {
                if (Math.abs(e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (e2.getX()>e1.getX())
                    {
                        Log.i("tellavan3","right");
                        sendHeadCmd("right");
                    }
                    else
                    {
                        Log.i("tellavan3","left");
                        sendHeadCmd("left");
                    }
                }
            }
            return false;
        }
    };
    /**
     * A double tap publishes a zero absolute head rotation through sendRestHeadCmd; the other
     * callbacks only log.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            sendRestHeadCmd();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jethexa_control);

        // A Handler built without a Looper binds to the calling thread's looper, here the UI
        // thread, so messages posted from the timer thread run on the UI thread.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);


        mVideoView = (WebView) findViewById(R.id.video);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        //按640*480的视频尺寸缩放
        double scale = Math.max(((double) MainActivity.screenHigh *100/ 480),((double) MainActivity.screenWidth*100/ 640) );
        mFullScreenVideoView.setInitialScale((int)scale);

        WebSettings setting = mFullScreenVideoView.getSettings();
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        //全屏视频屏蔽滑动事件
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE; //消费掉事件
            }
        });

        // Gesture detection
        mGestureDetector = new GestureDetector(JetHexaStandardControlActivity.this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);


        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        adjustLayout = (LinearLayout) findViewById(R.id.adjust_layout);
        
        handShakeView = (HandShakeX) findViewById(R.id.hand_shakex);
        handShakeView.setDirectionListener(this);
        tripodIco = (ImageView) findViewById(R.id.tripod_ico);
        tripodTv = (TextView) findViewById(R.id.tripod_text);
        rippleIco = (ImageView) findViewById(R.id.ripple_ico);
        rippleTv = (TextView) findViewById(R.id.ripple_text);
        rippleLayout = (LinearLayout) findViewById(R.id.ripple_layout);
        // Acts only when tripod gait (2) is active; it switches gaitFlag to 1 and changes the
        // style of both gait buttons. triangleLayout is read only when clicked, which is after the
        // assignment below.
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gaitFlag == 2)
                {
                    gaitFlag = 1;
                    //修改按钮的显示效果
                    rippleTv.setTextColor(Color.WHITE);
                    rippleIco.setImageResource(R.drawable.wave_w);
                    rippleLayout.setBackground(getDrawable(R.drawable.rec_deep_button_pressed));

                    tripodTv.setTextColor(Color.BLACK);
                    tripodIco.setImageResource(R.drawable.triangle_b);
                    triangleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));
                }

            }
        });
        triangleLayout = (LinearLayout) findViewById(R.id.triangle_layout);
        triangleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gaitFlag == 1)
                {
                    gaitFlag = 2;
                    //修改按钮的显示效果
                    rippleTv.setTextColor(Color.BLACK);
                    rippleIco.setImageResource(R.drawable.wave_b);
                    rippleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));

                    tripodTv.setTextColor(Color.WHITE);
                    tripodIco.setImageResource(R.drawable.triangle_w);
                    triangleLayout.setBackground(getDrawable(R.drawable.rec_deep_button_pressed));
                }

            }
        });

        sp = getSharedPreferences("jethexa", MODE_PRIVATE);

        leftBtn = (Button)findViewById(R.id.ibtn_left1);
        rightBtn = (Button)findViewById(R.id.ibtn_right1);

        // Press sends a rotation-only walk (stride 0, direction 0) at the current step height and
        // speed; for example, walkStep 30 gives 30 * 0.314 / 50 = 0.1884. Release or cancel sends
        // stop. Returning false lets the Button do its own press handling.
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    turningLeft = true;
                    sendControlCmd(stepHeight, 0, 0, walkStep*0.314/50, true, speed);

                }else if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL){

                    turningLeft = false;

                    Log.i("tellavan5","left");
                    sendStopCmd();
                }
                return false;
            }
        });
        // Same as the left button but with a negative rotation, for example -0.1884 for walkStep
        // 30.
        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    turningRight = true;
                    sendControlCmd(stepHeight, 0, 0, walkStep*-0.314/50, true, speed);

                }else if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL){

                    turningRight = false;

                    Log.i("tellavan5","right");
                    sendStopCmd();
                }
                return false;
            }
        });

        //步幅
        walkStep = sp.getInt("jethexa_walk_step",30);
        stepMarginTv = (TextView)findViewById(R.id.tv_step_margin);
        stepMarginSeekbar = (SeekBar)findViewById(R.id.step_margin_seekbar);
        stepMarginTv.setText(String.valueOf(walkStep));
        stepMarginSeekbar.setProgress(walkStep-10);
        stepMarginSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stepMarginTv.setText(String.valueOf(seekBar.getProgress()+10));
                walkStep = seekBar.getProgress()+10;
                sp.edit().putInt("jethexa_walk_step", walkStep).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //移动速度
        speed = sp.getInt("jethexa_speed", 80);
        speedTv = (TextView)findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar)findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speed));
        speedSeekBar.setProgress(speed-10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress+10;
                speedTv.setText(String.valueOf(speed));
                sp.edit().putInt("jethexa_speed", speed).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Resends the running motion so the new period takes effect: the joystick direction if
            // one is active, or else the held turn; if nothing is moving, nothing is sent.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //设置速度
                if (prevDirection != -20)
                {
                    sendControlCmd(stepHeight, walkStep, getControlOriention(prevDirection), 0, true, speed);
                }
                else if(turningLeft)
                {
                    sendControlCmd(stepHeight, 0, 0, walkStep*0.314/50, true, speed);
                }else if(turningRight)
                {
                    sendControlCmd(stepHeight, 0, 0, walkStep*-0.314/50, true, speed);
                }
            }
        });

        //步高
        stepHeight = sp.getInt("jethexa_step_height", 20);
        stepTv = (TextView)findViewById(R.id.step_height_tv);
        stepHeightSeekbar = (SeekBar)findViewById(R.id.step_height_seekbar);
        stepTv.setText(String.valueOf(stepHeight));
        stepHeightSeekbar.setProgress(stepHeight-10);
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

        zPlus = (Button)findViewById(R.id.z_plus);
        zMinus = (Button)findViewById(R.id.z_minus);
        // Press sends one yaw step of +0.04 at once; zMinusFlag then makes the timer repeat it
        // every 50 ms until release or cancel.
        zMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN )
                {
                    zMinusFlag = true;
                    sendAttitudeCmd2(0,0,0.04);

                }else if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL){
                    zMinusFlag = false;
                }
                return false;
            }
        });
        // Mirror of zMinus with a yaw step of -0.04.
        zPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN )
                {
                    zPlusFlag = true;
                    sendAttitudeCmd2(0,0,-0.04);

                }else if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL){
                    zPlusFlag = false;
                }
                return false;
            }
        });

        verticalController = (VerticalController) findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);

        remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);


        remoteControlView.setListener(this);

        controlImag = (ImageView)findViewById(R.id.iv_remote);

        // Touch routing for the video is set before the timer starts; the timer's first tick runs
        // at once (delay 0).
        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt on each resume from _deviceIp and loaded into both the small
        // and the full-screen WebView.
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/csi_camera/image_rect_color";
        mVideoView.loadUrl(url);
        mFullScreenVideoView.loadUrl(url);
        // Colour 0 is fully transparent, so the layout behind the full-screen stream shows
        // through.
        mFullScreenVideoView.setBackgroundColor(0);


        // 进入机器人控制页面
        stopFlag = false;
        // A new client is made each time, because onPause closes the previous one and sets it to
        // null.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // Keeps a reference to this connection so the thread can tell whether the field was
        // replaced while connectBlocking waited.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If onPause or another onResume changed client during the blocking connect,
                    // this connection is stale and is closed instead of being used.
                    if (wsClient != client) {
                        wsClient.close();
                    } else {
                        // The first message on a new connection is gait -5 with interrupt false.
                        sendEnterResetCmd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing the socket first makes send methods drop messages from here on; stopFlag stops
        // the timer from posting or sending.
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
        // Loads an empty page before clearing the cache and destroying, so the stream stops; both
        // fields are set to null afterward.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        //全屏模式资源
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Cancels the timer and removes pending handler messages so no queued message runs against
        // destroyed views.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Selecting (flag true) records type as moveIndex, posts MSG_MOVE_ARM for one tilt step, and
     * shows the image for that type; type 5 shows the same image as release. Releasing type 5
     * posts a reset, and any release shows jethexa_remote_0 again.
     */
    @Override
    public void onMenuClicked(int type, boolean flag) {


        Message msg = new Message();

        if (flag) {

            Log.w("tellavan", "type: =" + type + "     isSelected  : = " + flag);

            moveIndex = type;
            // The message is handled later on the UI thread, where handleAttitudeCmd reads
            // moveIndex as set just above.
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
            if(type == 5)
            {
                Message msg3 = new Message();
                msg3.what = MSG_RESET_ARM;
                mHandler.sendMessage(msg3);
            }
            controlImag.setImageDrawable(getResources().getDrawable(R.drawable.jethexa_remote_0));
        }

    }

    //在视频加载完成后，再缩放视屏内容
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs once, when measured sizes are known. Example: height 1080 and adjustLayout 400 high
        // give (660 * 100 / 480) = 137.5; width 2340 gives 182.8; the minimum, 137, is the zoom.
        if (firstCreate) {
            super.onWindowFocusChanged(hasFocus);
            //控制面板高度充满后的宽度
            double scale = Math.min(((double) (MainActivity.screenHigh-adjustLayout.getMeasuredHeight()-20) * 100 / 480), ((double)MainActivity.screenWidth) * 100 / 1280);
            mVideoView.setInitialScale((int)scale);

            //使webview水平居中
            int webViewWidth = (int)((MainActivity.screenHigh-adjustLayout.getMeasuredHeight()) * 1.33);
            mVideoView.setX((adjustLayout.getMeasuredWidth() - webViewWidth)/2);

            firstCreate = false;
        }

    }

    /**
     * "up" and "down" set y to ±0.1 and "left" and "right" set z to ±0.1, as a relative head move
     * over 0.5 s; any other string sends a zero rotation.
     */
    public void sendHeadCmd(String orientation)
    {
        double x = 0,y = 0,z = 0;
        if(orientation.equals("up"))
        {
            y = 0.1;
        }else if(orientation.equals("down"))
        {
            y = -0.1;
        }else if(orientation.equals("left")){
            z = 0.1;
        }else if(orientation.equals("right")){
            z = -0.1;
        }

        try {
            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/set_head_relatively");
            JSONObject resetMsg = new JSONObject();
            JSONObject vector3 = new JSONObject();
            vector3.put("x", x);
            vector3.put("y", y);
            vector3.put("z", z);
            resetMsg.put("rotation", vector3);
            resetMsg.put("duration", 0.5);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            // With no open connection the message is dropped; JSON errors are caught and ignored.
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Publishes an absolute zero rotation over 0.5 s to set_head_absolute, which double tap uses.
     */
    public void sendRestHeadCmd()
    {
        double x = 0,y = 0,z = 0;

        try {
            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/set_head_absolute");
            JSONObject resetMsg = new JSONObject();
            JSONObject vector3 = new JSONObject();
            vector3.put("x", x);
            vector3.put("y", y);
            vector3.put("z", z);
            resetMsg.put("rotation", vector3);
            resetMsg.put("duration", 0.5);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }
    /**
     * videoLayout takes every touch only to show the title bar and reset its countdown; mVideoView
     * passes each event to the gesture detector and also takes it.
     */
    public void setVideoViewTouch(){

        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");

                //点击后显示返回标题标签
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetHexaStandardControlActivity.this) { cntTitle = 0; }

                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                JetHexaStandardControlActivity.this.mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * On a new thread, fetches one JPEG snapshot from port 8080 and saves it in
     * SearchDeviceActivity.photofile_path; any exception ends the attempt without saving.
     */
    private void getBitmap(){
        new Thread()
        {
            public void run() {
                try {
                    String urlString = "http://";
                    urlString = urlString + _deviceIp;
                    urlString = urlString + ":8080/snapshot?topic=/csi_camera/image_rect_color";
                    URL imgUrl = new URL(urlString);
                    // 从网络上获取图片
                    InputStream is = imgUrl.openStream();
                    if (is != null)
                    {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        //保存图片
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String curTime = format.format(new Date(System.currentTimeMillis()));
                        //照片序号
                        int index = 1;
                        File photofile_display = new File(SearchDeviceActivity.photofile_path);
                        //文件夹为空时
                        if (photofile_display.listFiles().length == 0) {
                            index = 1;
                        } else {
                            //文件夹不为空
                            File files[] = photofile_display.listFiles();
                            for (File file : files) {
                                // The sequence number is the text between the first "_" and the
                                // first double space; for "IMG _07  10-20-30.jpg" it is "07", so
                                // index becomes 8. A name without these marks makes substring or
                                // parseInt throw.
                                int dot = file.getName().indexOf("_");
                                int last_dot = file.getName().indexOf("  ");
                                String fileindex = file.getName().substring(dot+1, last_dot);
                                if (Integer.parseInt(fileindex) >= index)
                                    index = Integer.parseInt(fileindex) + 1;
                            }
                        }
                        // Numbers below 10 get a leading zero, so 8 gives "IMG _08  HH-mm-ss.jpg".
                        if(index<10)
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _0" + index + "  " + curTime + ".jpg");
                        else
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _" + index + "  " + curTime + ".jpg");
                        if (photofile != null) {
                            //将Bitmap对象压缩成JPEG文件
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
            }}.start();
    }

    /**
     * The finally block sets client to null even when close throws, so every send method afterward
     * sees no connection.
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

    /**
     * The new lift state is sent once at once, and the timer repeats it while it is not 1. An
     * orientation outside 0-2 leaves what at 0, which the handler ignores.
     */
    @Override
    public void onVerticalChange(int oriention) {
        vControlOriention = oriention;
        Message msg = new Message();
        switch (oriention)
        {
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

    /**
     * left_button and hide_view act on the screen only; fullscreen swaps the small video and title
     * for the full-screen layout, and fullscreen_back_button swaps them back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.left_button:
                finish();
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
            case R.id.reset_mode:
                // Sends the topic message built by JSONutils for "restart_jethexa_bringup", only
                // when the connection is open.
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.sendTopic("restart_jethexa_bringup"));
                }

                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            //截图功能
            case R.id.video_take_photo:
                // Saves the capture from the small WebView through DisplayUtils, and the toast
                // shows success with the folder path or shows failure.
                if(DisplayUtils.getBitmap(mVideoView) == true)
                {
                    Toast.makeText(getBaseContext(),this.getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.ibtn_middle1:
                sendAttentionCmd();
                break;
        }
    }

    /**
     * Runs on the UI thread and returns true for every message, including codes it does not
     * handle.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {



                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);

                    break;
                case MSG_MOVE_UP:
                    Log.d("tellavan", "MSG_MOVE_UP");

                    // Raises the body by a translation z of 2 per message; with the slider held
                    // up, the timer repeats this every 50 ms.
                    sendAttitudeCmd(0, 0, 2, 0, 0, 0);

                    break;
                case MSG_MOVE_DOWM:
                    Log.d("tellavan", "MSG_MOVE_DOWM");

                    sendAttitudeCmd(0, 0, -2, 0, 0, 0);

                    break;
                case MSG_MOVE_ARM:
                    handleAttitudeCmd();
                    break;
                case MSG_RESET_ARM:
                    sendResetCmd();
                    break;

            }
            return true;
        }
    }

    /**
     * A 30 ms buzz, played when sendOrientionCmd sends a new direction.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    @Override
    public void onAttitudeChange(int attitude) {
    }

    /**
     * Synchronized, so joystick callbacks are handled one at a time; once touchViewId is set to
     * hand_shake, the check passes on every later call.
     */
    @Override
    synchronized public void onDirection(int mid) {
        if (!((touchViewId == R.id.hand_shake) || (touchViewId <= 0))) return;
        touchViewId = R.id.hand_shake;
        sendOrientionCmd(mid);
    }

    //向服务器器发送控制信息
    private void sendOrientionCmd(int directionValue) {

        // -1 and -2 mean idle: stop is sent once and prevDirection goes back to -20. Another angle
        // is sent only if it differs from the last by more than 10; for example, after 90, the
        // value 95 is skipped and 105 is sent. From rest (-20), any angle of -9 or more is sent.
        if (directionValue == -2 || directionValue == -1) {
            if (!this.sendStopFlag) {

                Log.e("tellavan5", "停止");
                sendStopCmd();
                this.sendStopFlag = true;
                this.prevDirection = -20;
            }

        } else if (Math.abs(this.prevDirection - directionValue) > 10) {

            Log.e("tellavan2", String.valueOf(directionValue));
            sendControlCmd(stepHeight, walkStep, getControlOriention(directionValue), 0, true, speed);
            this.prevDirection = directionValue;
            this.sendStopFlag = false;
            this.playVibrator();
        }

    }

    /**
     * Maps the menu type to one tilt step of 0.02: 1 roll +, 2 pitch -, 3 roll -, 4 pitch +; any
     * other type, 5 included, sends nothing.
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
            default:
                break;
        }
    }

    /**
     * Splits 45-314 degrees into three 90-degree bands returning 1, 3 and 2; any other angle
     * returns 4.
     */
    private int getOrientation(int angle) {
        if(angle >= 45 && angle < 135)
            return 1;
        else if(angle >= 135 && angle < 225)
            return 3;
        else if(angle >= 225 && angle < 315)
            return 2;
        else if(angle < 315 && angle >= 45)
            return 0;
        else
            return 4;
    }
    /**
     * Rotates the joystick angle by -90 degrees, wraps it into 0-359, and changes it to radians
     * with 57.3. Example: 45 gives 315, 315 / 57.3 = 5.497, stored as 5.50; 180 gives 90, stored
     * as 1.57.
     */
    private double getControlOriention(int oriention)
    {
        int newOriention = 0;
        if(oriention < 90)
        {
            newOriention = 360 + oriention - 90;
        }else{
            newOriention = oriention - 90;
        }

        return keep2DoubleValue(newOriention / 57.3);
    }
    /**
     * BigDecimal of the exact double, rounded HALF_UP to two places; for example, 0.67778 gives
     * 0.68.
     */
    private double keep2DoubleValue(double value)
    {
        BigDecimal bd = new BigDecimal(value);
        BigDecimal bd2 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd2.doubleValue();
    }


    //停止移动
    /*
        发布者：/jethexa_controller/traveling
        gait需设置为0
        @param interrupt 是否立即执行 true，false插入队列
     */
    public void sendStopCmd()
    {
        // Publishes gait 0 with interrupt true on traveling; the turn buttons and the idle
        // joystick send this.
        try {

            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/traveling");
            JSONObject resetMsg = new JSONObject();
            resetMsg.put("gait", 0);
            resetMsg.put("interrupt", true);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }

    /*
        发布者：/jethexa_controller/traveling
        gait设置为-2
        @param interrupt 是否立即执行 true，false插入队列
        @param time 单位 s
     */
    public void sendAttentionCmd()
    {
        // Publishes gait -2 with interrupt true and time 1; the ibtn_middle1 button sends it.
        try {

            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/traveling");
            JSONObject resetMsg = new JSONObject();
            resetMsg.put("gait", -2);
            resetMsg.put("interrupt", true);
            resetMsg.put("time", 1);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }
    /*
        发布者：/jethexa_controller/traveling
        @param gait 步态  三足 2，波纹 1
        @param interrupt 是否立即执行 true，false插入队列
        @param height 步高
        @param stride 步幅
        @param direction 行进方向
        @param rotation 旋转速度
        @param time 完成每个步态周期的时间 s
        @param steps 完成步伐个数 0持续行走
     */
    public void sendControlCmd(int height, int stride, double direction, double rotation, boolean interrupt, double speed)
    {
        //速度10-100对应周期时间2000-300ms
        double time = ((100 - speed) * 1700 / 90 + 300)/1000;
        // The line above maps speed 10-100 to a period of 2.0-0.3 s; for example, speed 80 gives
        // (20 * 1700 / 90 + 300) / 1000 = 0.6778, rounded to 0.68. The speed parameter hides the
        // field.
        time = keep2DoubleValue(time);
        try {

            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/traveling");
            JSONObject resetMsg = new JSONObject();
            resetMsg.put("gait", gaitFlag);
            resetMsg.put("stride", stride);
            resetMsg.put("height", height);
            resetMsg.put("direction", direction);
            resetMsg.put("rotation", rotation);
            resetMsg.put("time", time);
            // steps 0 asks for continuous walking until another traveling message replaces it, and
            // height is sent with relative_height true.
            resetMsg.put("steps", 0);
            resetMsg.put("interrupt", interrupt);
            resetMsg.put("relative_height", true);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Publishes a translation and Euler rotation to pose_transform_euler with no duration; the
     * lift messages use it with z ±2.
     */
    public void sendAttitudeCmd(double x, double y, double z, double roll1, double pitch1, double yaw1)
    {

        try {
            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/pose_transform_euler");
            JSONObject resetMsg = new JSONObject();
            JSONObject vector3 = new JSONObject();
            vector3.put("x", x);
            vector3.put("y", y);
            vector3.put("z", z);
            resetMsg.put("translation", vector3);

            JSONObject quaternion = new JSONObject();
            quaternion.put("x", roll1);
            quaternion.put("y", pitch1);
            quaternion.put("z", yaw1);
            resetMsg.put("rotation", quaternion);

            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends a rotation only, with a duration of 0.1 s; the tilt menu and the z buttons use it, and
     * the timer thread calls it directly while a z button is held.
     */
    public void sendAttitudeCmd2(double roll1, double pitch1, double yaw1)
    {

        try {
            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/pose_transform_euler");
            JSONObject resetMsg = new JSONObject();

            JSONObject quaternion = new JSONObject();
            quaternion.put("x", roll1);
            quaternion.put("y", pitch1);
            quaternion.put("z", yaw1);
            resetMsg.put("rotation", quaternion);
            resetMsg.put("duration", 0.1);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }
    /**
     * Publishes gait -2 with interrupt false and no time field; releasing menu type 5 sends it.
     */
    public void sendResetCmd()
    {

        try {
            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/traveling");
            JSONObject resetMsg = new JSONObject();
            resetMsg.put("gait", -2);
            resetMsg.put("interrupt", false);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Gait -5 with interrupt false; sent only by the connect thread in onResume, once the
     * connection is current.
     */
    public void sendEnterResetCmd()
    {

        try {
            JSONObject resetData = new JSONObject();
            resetData.put("op", "publish");
            resetData.put("topic", "/jethexa_controller/traveling");
            JSONObject resetMsg = new JSONObject();
            resetMsg.put("gait", -5);
            resetMsg.put("interrupt", false);
            resetData.put("msg", resetMsg);

            Log.i("tellavan3",resetData.toString());
            if (client != null && client.isOpen()) {
                client.send(resetData.toString());
            } else {
                return;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Schedules one task at a fixed delay of 50 ms that runs on the Timer's own thread; anything
     * that touches views goes through mHandler.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips the whole tick while paused, so the hide countdown and the repeated
                // commands stop together.
                if (stopFlag) return;
                synchronized (JetHexaStandardControlActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // 501 visible ticks of 50 ms, about 25 s with no touch, post the hide message;
                    // touch handlers set the counter back to 0.
                    if (cntTitle > 500) {
                        Message msg3 = new Message();
                        msg3.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg3);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every sixth tick, about 300 ms, posts MSG_HALF_SECOND and resets the counter.
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

                //控制机身升降
                if(vControlOriention != 1)
                {
                    // Any value other than 0 and 1 is treated as raise.
                    Message msg2 = new Message();
                    if(vControlOriention == 0)
                    {
                        msg2.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg2);
                    }else{
                        msg2.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg2);
                    }
                }

                // These sends run on the timer thread, not through the handler, and both fire if
                // both buttons are held.
                if(zMinusFlag)
                {
                    sendAttitudeCmd2(0,0,0.04);
                }
                if(zPlusFlag)
                {
                    sendAttitudeCmd2(0,0,-0.04);
                }


            }
        }, 0, 50);

    }

}
