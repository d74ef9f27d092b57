/*
 * Lets a phone drive a networked robot. A WebView shows the device's video stream, and the
 * direction pad, buttons, swipes and double taps become remote calls posted to the device on port
 * 9030. Every call goes through postRpc, which records RunAction calls in currentAction and marks
 * them pending until handleRecvMessage sees a matching successful reply. A 50 ms Timer thread only
 * counts ticks and posts messages. MsgCallBack, on the UI thread, does the work: hiding the title
 * bar, sending heartbeats, opening the custom-action editor after a long press, turning pad
 * changes into walk actions and resending unconfirmed actions. onResume loads the stream and sends
 * LoadFunc, and the back and left buttons send UnloadFunc before finishing.
 */
package com.tellavan.wonder_ai.activity.AiNex;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melvira.netlibrary.netLib.ZyNetHttps;
import com.melvira.netlibrary.netLib.response.StrResponseHandler;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.dialog.InputActionDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.component.HandShake;
import com.tellavan.wonderai.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives direction events from the on-screen HandShake pad, dispatches button clicks by view id
 * in onClick, and serves as touch listener for the five custom action buttons of the action
 * dialog.
 */
public class AiNex_Control_Activity extends Activity implements HandShake.DirectionListener, View.OnTouchListener, View.OnClickListener {

    private RelativeLayout titleLayout;
    /**
     * Shows the device stream; onDestroy destroys it and sets this field to null.
     */
    private WebView mVideoView;
    private LinearLayout videoLayout;
    /**
     * The device address from the "deviceip" intent extra; every URL built here starts from it:
     * stream and snapshot on port 8080, remote calls on port 9030.
     */
    private ImageView imageView; private String _deviceIp = "";
    private Handler mHandler;
    /**
     * Message codes handled by MsgCallBack; the timer thread and the pad handler post them so that
     * view and network work runs on the thread that created mHandler.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SENDING_ACTION = 9;
    private int toast = 0;
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Counts 50 ms ticks; at 10 it posts MSG_HALF_SECOND and restarts, so half-second work runs
     * about every 500 ms.
     */
    private int timerCnt = 0;
    /**
     * Ticks since the last resend while a RunAction is pending; it is held at 0 while nothing is
     * pending, so the first resend comes about 500 ms after the send.
     */
    private int timerSendingCnt = 0;
    private boolean videoShow = true;
    /**
     * selectModeBck keeps the last confirmed selectMode so that MSG_PLAYTYPE_FAIL can copy it
     * back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has been visible; guarded by the activity lock because the timer thread
     * counts it while touch handlers reset it.
     */
    private int cntTitle = 0;
    /**
     * True while a custom action button is held; the half-second handler advances timerCntButton
     * only while it is set.
     */
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    /**
     * Half-second messages since the last Heartbeat call.
     */
    private int Heartbeat = 0;
    /**
     * Runs SetTimerTaskShowHide's 50 ms task on its own thread; cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while it is set the timer task returns at once, so
     * no heartbeats, title hiding or resends happen in the background.
     */
    private boolean stopFlag = false;
    /**
     * 1-based index of the custom button last pressed, read from its tag; the edit dialog uses
     * indexCustom - 1 as the actionsList index and does nothing for 0.
     */
    private int indexCustom = 0;
    private Button ibtn_left1, ibtn_right1;
    /**
     * m_TaskFlag flips on every MSG_SEND_TASK. msgNeedSend is cleared by onFling when a servo is
     * already at its limit, so that fling vibrates instead of sending; it is set back right after.
     */
    private boolean m_TaskFlag; private boolean msgNeedSend = true;
    /**
     * Pulse bounds for servo 20 (vertical flings) and servo 19 (horizontal flings); each fling
     * moves one servo by servoStep and clamps to these.
     */
    static final int maxAngle_vertical = 800;
    static final int minAngle_vertical = 150;
    static final int maxAngle_horizontal = 1000;
    static final int minAngle_horizontal = 0;
    /**
     * Last pulse sent to each servo; both start at 500 and return there on a double tap.
     */
    private int servo20Angle = 500;
    private int servo19Angle = 500;
    static final int servoStep = 10;

    /**
     * Display size in pixels taken in onCreate; being static, it holds the value set by the last
     * instance created.
     */
    public static int screenWidth;
    public static int screenHight;
    /**
     * touchViewId records which view owns direction input: -1 means none, and onDirection claims
     * it for the hand shake. runActionSending is true from the moment a RunAction is posted until
     * a matching reply arrives.
     */
    private GestureDetector mGestureDetector = null; private int touchViewId = -1; private int cntHandShake = 0; private int pressCnt = 0; private boolean runActionSending = false; private Locale locale;
    private String url; private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    private String urll;
    /**
     * Parameters of the last RunAction posted. postRpc overwrites both elements,
     * MSG_SENDING_ACTION resends them, and handleRecvMessage matches replies against element 0.
     */
    private String[] currentAction = {"0", "1"};
    boolean Press;
    /**
     * lastHandShakeMsgType is the pad state handled by the previous MSG_DISTANCE_UPDATA. It starts
     * at 5, a value no pad state takes, so the first update always counts as a change.
     */
    boolean one = false; int lastHandShakeMsgType = 5;
    long timeDown, timeMove;
    /**
     * The five custom actions loaded by readCustom, indexed 0 to 4 in the same order as
     * customViewList.
     */
    ArrayList<Actions> actionsList = new ArrayList<Actions>();
    /**
     * Name and action number of one custom button; both are fixed once built.
     */
    public class Actions {
        private String name;
        private int action;

        public Actions(String name, int action) {
            this.name = name;
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public int getAction() {
            return action;
        }
    }
    /**
     * The five custom buttons of the action dialog, looked up again each time bt_1 opens it;
     * readCustom writes their labels.
     */
    private Button[] customViewList = new Button[5];
    private Vibrator mVibrator;
    boolean isLongClick;
    /**
     * True while the pad points in a direction; MSG_DISTANCE_UPDATA posts a walk action only when
     * it is set.
     */
    private boolean control = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_control);
        Log.e("VideoActivity", "onCreate");

        // The Handler binds to the looper of the thread running onCreate, so MsgCallBack runs on
        // the UI thread even for messages posted by the timer thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        // The WebView scale is a percentage taken from MainActivity's stored screen size, not this
        // activity's. For example, a height of 1080 and a width of 2340 give min(225, 261.2), so
        // the scale is 225.
        mVideoView = (WebView) findViewById(R.id.video); double inital = Math.min(MainActivity.screenHigh * 100.0 / 480.0, MainActivity.screenWidth * 3 * 100.0 / 2688.0);
        mVideoView.setInitialScale((int) inital);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        RemoteControlView remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);
        HandShake handShake = (HandShake) findViewById(R.id.hand_shake);
        // Starting at -2 means a stop event before any move sends no stop action, because the stop
        // branches only post when a direction (0 to 3) was active.
        this.HandShakeMsgType = -2;
        handShake.setDirectionListener(this);
        imageView = (ImageView) findViewById(R.id.iv_remote);
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // Starts the 50 ms tick at once; stopFlag is still false here, so it does work from the
        // first tick.
        SetTimerTaskShowHide();
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        // getLocales() exists only from API 24; older versions read the single configuration
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // Pressing posts RunAction {"7","0"}. Releasing or cancelling posts {"0","1"}, the same
        // action the pad's stop and the middle button send. Returning false leaves the button's
        // own touch handling in place.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;
                        String[] actionStop = new String[]{"7","0"};
                        postRpc("RunAction", 2, null, actionStop, null);
                        Log.d("niubility", "短按");
                        // Resetting the tick counter pushes the next half-second message back by
                        // up to 500 ms.
                        timerCnt = 0;
                        Press = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        Press = false;
                        String[] strings0 = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strings0, null);
                        Log.d("niubility", "停止");
                        isLongClick = false;
                        pressCnt = 0;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Press = false;
                        String[] strings1 = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strings1, null);
                        Log.d("niubility", "停止");
                        isLongClick = false;
                        pressCnt = 0;
                        break;
                }
                return false;
            }
        });

        // Same press-and-release pattern as the left button, posting {"8","0"} on press and
        // {"0","1"} on release or cancel.
        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeDown = System.currentTimeMillis();
                        isLongClick = false;
                        String[] actionStop = new String[]{"8","0"};
                        postRpc("RunAction", 2, null, actionStop, null);
                        timerCnt = 0;
                        Press = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        Press = false;
                        String[] strings0 = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strings0, null);
                        isLongClick = false;
                        pressCnt = 0;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Press = false;
                        String[] strings1 = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strings1, null);
                        isLongClick = false;
                        pressCnt = 0;
                        break;
                }
                return false;
            }
        });
    }

    /**
     * A 30 ms buzz that onFling uses to signal that a servo is already at its limit; skipped when
     * no vibrator service was returned.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Current pad state: 0 to 3 while a direction is held, -1 or -2 after a stop. sendOrientionCmd
     * writes it and MSG_DISTANCE_UPDATA reads it on the UI thread.
     */
    private int HandShakeMsgType;

    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) {
                return;
            } else {
                touchViewId = R.id.hand_shake;
            }
        }
        cntHandShake = 0;
        sendOrientionCmd(direction);
    }

    // 0 forward, 1 right, 2 back, 3 left; -1 and -2 stop any running walk
    private void sendOrientionCmd(int direction) {
        // Directions only record the new state here. The walk action is posted later by
        // MSG_DISTANCE_UPDATA, which this method always queues at the end, so the two stop
        // branches are the only ones that post directly.
        switch (direction) {
            case -2:
                // A stop sends {"0","1"} only when a direction was active, so repeated stop events
                // send nothing. Clearing one and control keeps MSG_DISTANCE_UPDATA from posting
                // anything for this change.
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 ||
                        HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    String[] strings0 = new String[]{"0", "1"};
                    postRpc("RunAction", 2, null, strings0, null);
                }
                HandShakeMsgType = -2;
                break;
            case 0:
                Log.e("niubility", "方向前进");
                control = true;
                one = true;
                HandShakeMsgType = 0;
                break;
            case 2:
                Log.e("niubility", "方向向后");
                control = true;
                one = true;
                HandShakeMsgType = 2;
                break;
            case 1:
                Log.e("niubility", "方向右转");
                control = true;
                one = true;
                HandShakeMsgType = 1;
                break;
            case 3:
                Log.e("niubility", "方向左转");
                control = true;
                HandShakeMsgType = 3;
                break;
            case -1:
                if (HandShakeMsgType == 0 || HandShakeMsgType == 1 ||
                        HandShakeMsgType == 2 || HandShakeMsgType == 3) {
                    control = false;
                    one = false;
                    String[] strings1 = new String[]{"0", "1"};
                    postRpc("RunAction", 2, null, strings1, null);
                }
                HandShakeMsgType = -1;
                break;
        }
        // Queued for stops as well, so that lastHandShakeMsgType is updated on the UI thread after
        // every pad event.
        Message m = new Message();
        m.what = MSG_DISTANCE_UPDATA;
        mHandler.sendMessage(m);
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // Reloads the stream every time the activity comes back to the front, then sends LoadFunc
        // with the single parameter 1; the back and left buttons send the matching UnloadFunc.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        super.onResume();
        stopFlag = false;
        int[] positive_integers_param = new int[]{1};
        postRpc("LoadFunc", 1, positive_integers_param, null, null);
    }
    @Override
    protected void onPause() {
        // The Timer keeps running; only the body of its task is skipped while stopFlag is set.
        stopFlag = true;
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // The WebView is emptied and its cache cleared before destroy(), then the field is
        // cleared.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // The timer is cancelled before the handler queue is emptied, so it schedules no further
        // ticks to refill the queue after this point.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    public void setVideoViewTouch() {
        // Every touch on the video goes to the gesture detector and returns true, consuming it, so
        // flings and double taps steer the servos instead of reaching the WebView.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AiNex_Control_Activity.this.mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // A touch on the surrounding layout shows the title bar and is not consumed, so child
        // views still receive it.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }
    /**
     * Puts both stored pulses back to 500 and sends servos 19 and 20 in one SetBusServoPulse call,
     * so later flings step from 500 again.
     */
    private void resetAllServo() {
        servo20Angle = 500;
        servo19Angle = 500;
        int[] servo_param = new int[]{1000, 2, 19, servo19Angle, 20, servo20Angle};
        postRpc("SetBusServoPulse", 1, servo_param, null, null);
    }
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            // The counter is reset under the activity lock because the timer thread increments
            // cntTitle while holding the same lock.
            synchronized (AiNex_Control_Activity.this) { cntTitle = 0; }
            return false;
        }
        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay", "onShowPress: " + e.toString());
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (AiNex_Control_Activity.this) { cntTitle = 0; }
            return false;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay", "onLongPress: " + e.toString());
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            // vertical swipes move the head tilt servo (20), horizontal ones the pan servo (19)
            if (absSeft(e1.getY(), e2.getY()) > absSeft(e2.getX(), e1.getX())) {
                // Requires more than 20 px of travel and more than 200 px/s of speed along that
                // axis.
                if (absSeft(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (e2.getY() > e1.getY()) {
                        // The flag is checked before stepping. For example, servo20Angle at 150
                        // with a downward fling becomes 140, is clamped back to 150, and the phone
                        // vibrates instead of sending the same pulse again.
                        if (servo20Angle == minAngle_vertical) {
                            msgNeedSend = false;
                        }
                        servo20Angle -= servoStep;
                        if (servo20Angle < minAngle_vertical) {
                            servo20Angle = minAngle_vertical;
                        }
                    } else {
                        if (servo20Angle == maxAngle_vertical) {
                            msgNeedSend = false;
                        }
                        servo20Angle += servoStep;
                        if (servo20Angle > maxAngle_vertical) {
                            servo20Angle = maxAngle_vertical;
                        }
                    }
                    if (!msgNeedSend) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        // Sent only when the pulse actually changed, carrying servo 20's new
                        // clamped value.
                        int[] postions_param = new int[]{20, 1, 20, servo20Angle};
                        postRpc("SetBusServoPulse", 1, postions_param, null, null);
                        Log.d("niubility", "走了头部" + servo20Angle);
                    }
                }
            } else if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                // A rightward fling lowers servo 19's pulse and a leftward one raises it, clamped
                // to 0 to 1000; for example, 500 becomes 490 after a rightward fling.
                if (e2.getX() > e1.getX()) {
                    if (servo19Angle == minAngle_horizontal) {
                        msgNeedSend = false;
                    }
                    servo19Angle -= servoStep;
                    if (servo19Angle < minAngle_horizontal) {
                        servo19Angle = minAngle_horizontal;
                    }
                } else {
                    if (servo19Angle == maxAngle_horizontal) {
                        msgNeedSend = false;
                    }
                    servo19Angle += servoStep;
                    if (servo19Angle > maxAngle_horizontal) {
                        servo19Angle = maxAngle_horizontal;
                    }
                }
                if (!msgNeedSend) {
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    int[] servo_param = new int[]{20, 1, 19, servo19Angle};
                    postRpc("SetBusServoPulse", 1, servo_param, null, null);
                }
            }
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
            // onDoubleTapEvent fires for the down, the moves and the up of the second tap; acting
            // only on ACTION_UP resets the servos once per double tap.
            if (e.getAction() == MotionEvent.ACTION_UP)
                resetAllServo();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };

    /**
     * Fetches one still frame from the device's snapshot URL on a new thread and saves it as a
     * JPEG in SearchDeviceActivity.photofile_path. Any exception, from the network or from the
     * files, ends the thread without notice.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                InputStream input = null;
                String url = "http://";
                url += _deviceIp;
                String urll = url + ":8080/?action=snapshot";
                try {
                    URL network = new URL(urll);
                    input = network.openStream();
                    Log.d("niubility", "inputstream  : = " + (input == null));
                    if (input != null) {
                        bmp = BitmapFactory.decodeStream(input);
                        input.close();
                        String time_stamp = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                        File[] f = new File(SearchDeviceActivity.photofile_path).listFiles();
                        // The new number is one more than the highest existing one, read as the
                        // text between the first "_" and the first double space of each name. For
                        // example, files numbered 03 and 07 give max_num 8 and the name "IMG _08
                        // HH-mm-ss.jpg".
                        int max_num = 1;
                        for (File ff : f) {
                            int min_index = ff.getName().indexOf("_");
                            int max_index = ff.getName().indexOf("  ");
                            String temp = ff.getName().substring(min_index + 1, max_index);
                            if (Integer.parseInt(temp) >= max_num) {
                                max_num = Integer.parseInt(temp) + 1;
                            }
                        }
                        // Numbers below 10 get a leading zero, so names sort in numeric order up
                        // to 99.
                        if (max_num < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + "0" + max_num + "  " + time_stamp + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + max_num + "  " + time_stamp + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; flush and close are wrapped
                            // separately, so a failed flush still lets close run.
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
     * Does, on the UI thread, all the work that timer ticks and pad events ask for; it returns
     * true for every message, marking it handled.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // The call goes out on the seventh half-second message, so heartbeats are
                    // about 3.5 s apart, each with an empty parameter list.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] Heartbeat_param = new int[]{};
                        postRpc("Heartbeat", 1, Heartbeat_param, null, null);
                        Heartbeat = 0;
                    }
                    // a long press on a custom action button opens the edit dialog
                    if (startCntFlag) {
                        // timerCntButton++ compares the old value, so the dialog opens on the
                        // fifth half-second message after the press: about 2 to 2.5 s, depending
                        // on where the tick counter stood.
                        if (timerCntButton++ > 3) {
                            timerCntButton = 0;
                            startCntFlag = false;
                            if (indexCustom != 0) {
                                Log.d("niubility", "indexCustom : = " + indexCustom);
                                                                // On a yes answer, readCustom reloads actionsList
                                                                // and the button labels from config.dat; either way
                                                                // a toast reports the result.
                                                                InputActionDialog.createDialog(getBaseContext(), getFragmentManager(),
                                        indexCustom, actionsList.get(indexCustom - 1).getName(), actionsList.get(indexCustom - 1).getAction(), new InputActionDialog.OnInputActionDialogClickListenner() {
                                            @Override
                                            public void onInputActionDialogClick(boolean isYesClick) {
                                                if (isYesClick) {
                                                    readCustom(customViewList);
                                                    Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        // While no button is held the count stays at 0, so each press starts from
                        // zero.
                        timerCntButton = 0;
                    }
                    break; case MSG_DISTANCE_UPDATA:
                    if (one && lastHandShakeMsgType != HandShakeMsgType) {
                        // Runs when a direction is active and differs from the last handled state.
                        // For example, moving from forward (0) to right (1) posts {"0","1"} and
                        // then {"4","0"}; postRpc overwrites currentAction, so only {"4","0"} is
                        // then awaited and resent.
                        String[] strings0 = new String[]{"0", "1"};
                        postRpc("RunAction", 2, null, strings0, null);
                    }
                    if (control) {
                        // Pad states map to actions as 0→"1", 2→"2", 3→"3" and 1→"4", each with
                        // "0" as the second parameter. The same state arriving again repeats its
                        // action without a {"0","1"} before it.
                        switch (HandShakeMsgType) {
                            case 0:
                                Log.d("niubility", "HandShakeMsgType  : = " + HandShakeMsgType);
                                String[] strings1 = new String[]{"1", "0"};
                                postRpc("RunAction", 2, null, strings1, null);
                                break;
                            case 2:
                                Log.d("niubility", "HandShakeMsgType  : = " + HandShakeMsgType);
                                String[] strings2 = new String[]{"2", "0"};
                                postRpc("RunAction", 2, null, strings2, null);
                                break;
                            case 3:
                                Log.d("niubility", "HandShakeMsgType  : = " + HandShakeMsgType);
                                String[] strings3 = new String[]{"3", "0"};
                                postRpc("RunAction", 2, null, strings3, null);
                                break;
                            case 1:
                                Log.d("niubility", "HandShakeMsgType  : = " + HandShakeMsgType);
                                String[] strings4 = new String[]{"4", "0"};
                                postRpc("RunAction", 2, null, strings4, null);
                                break;
                        }
                    }
                    // Recorded even when control is false, so the first direction after a stop
                    // counts as a change.
                    lastHandShakeMsgType = HandShakeMsgType;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success keeps selectMode as the new fallback; failure restores the fallback.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_SENDING_ACTION:
                    // Resends the pending RunAction unchanged. postRpc marks it pending again, so
                    // resends continue every 500 ms until handleRecvMessage confirms it.
                    postRpc("RunAction", 2, null, currentAction, null);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag; break;
            }
            return true;
        }
    }
    // clears the pending RunAction once the robot confirms it
    private void handleRecvMessage(String result) {
        try {
            Log.d("tellavan2", result);
            // Replies without a "result" array are ignored, and text that is not valid JSON is
            // only logged.
            JSONObject jO = new JSONObject(result);
            if (jO.has("result")) {
                JSONArray resultList = jO.getJSONArray("result");
                // The reply needs result[0] true, at least three entries, and result[2] equal to
                // "RunAction"; only result[1] is compared, against currentAction[0]. For example,
                // pending {"4","0"} and result [true, "4", "RunAction"] clear the flag, while a
                // late reply for an earlier action leaves it set.
                if (resultList.getBoolean(0) && runActionSending) {
                    if (resultList.length() < 3) return;
                    if (!resultList.getString(2).equals("RunAction")) return;
                    if (resultList.getString(1).equals(currentAction[0])) {
                        Log.d("tellavan2", "将发送状态清空");
                        runActionSending = false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends method to the device on port 9030 with the three parameter arrays, passing
     * positive_integers_cnt as the request type: 2 for RunAction with string parameters, 1 for the
     * others with int parameters. Only successful responses are read; failures are ignored, which
     * leaves a RunAction pending so the timer resends it.
     */
    private void postRpc(String method, int positive_integers_cnt, int[] positive_integers_param, String[] strings_param, float[] number_param) {
        String url = "http://";
        url += _deviceIp;
        url += ":9030/";
        // For RunAction, strings_param must hold at least two entries. They are copied into
        // currentAction before sending, and the pending flag is raised so the timer keeps
        // resending until a matching reply arrives.
        if (method.equals("RunAction")) {
            currentAction[0] = strings_param[0];
            currentAction[1] = strings_param[1];
            runActionSending = true;
            Log.e("tellavan2", "准备发送命令：" + currentAction[0] + "-" + currentAction[1]);
        }
        ZyNetHttps.getInstances().newBuilder(url, method) .tag(this)
                .type(positive_integers_cnt).params_array(positive_integers_param, strings_param, number_param)
                .callBack(new StrResponseHandler() {
                    @Override
                    public void onSuccess(int code, String result) {
                        handleRecvMessage(result);
                    }

                    @Override
                    public void onFailure(int code, String result) {

                    }

                    @Override
                    public void onFinish(int code) {

                    }
                })
                .RPC();
    }
    @Override
    public void onBackPressed() {
        // Sends UnloadFunc, matching the LoadFunc from onResume, then finishes without waiting for
        // a reply.
        int[] UnloadFunc_param = new int[]{};
        postRpc("UnloadFunc", 1, UnloadFunc_param, null, null);
        finish();
    }
    // 50 ms tick: title auto-hide, half-second heartbeat, resend of unconfirmed actions
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) { return; }
                synchronized (AiNex_Control_Activity.this) {
                                // While the title is visible, the 501st tick (about 25 s) asks the
                                // handler to hide it; hiding it by any other means also resets the
                                // count.
                                if (titleLayout.getVisibility() == View.VISIBLE) {                    cntTitle++; if (cntTitle > 500) { Message msg = new Message();msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                                Message msg = new Message();
                // Posted on every tick, so m_TaskFlag flips twenty times a second.
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;                if (timerCnt >= 10) { Message msgHS = new Message();
                    msgHS.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgHS);
                    timerCnt = 0;
                }
                timerSendingCnt++;
                // The resend counter runs only while a RunAction is pending.
                if (runActionSending) {
                    if (timerSendingCnt >= 10) {
                        timerSendingCnt = 0;
                        Message msgHS = new Message();
                        msgHS.what = MSG_SENDING_ACTION;
                        mHandler.sendMessage(msgHS);
                        Log.d("tellavan2", "未及时收到返回重发，命令：" + currentAction[0] + "-" + currentAction[1]);
                    }
                } else {
                    timerSendingCnt = 0;
                }
            }
        }, 0, 50);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_1:
                // Builds a fresh dialog each time, with two fixed actions and five custom buttons.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_action_control_list, null);
                AlertDialog dialog = new android.app.AlertDialog.Builder(this).setView(view).create();
                Button btn1 = view.findViewById(R.id.bt1);
                btn1.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fixed buttons post {"9","1"} and {"10","1"} and close the dialog.
                        String[] strings = new String[]{"9","1"};
                        postRpc("RunAction", 2, null, strings, null);
                        dialog.dismiss();
                    }
                });
                Button btn2 = view.findViewById(R.id.bt2);
                btn2.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] strings = new String[]{"10","1"};
                        postRpc("RunAction", 2, null, strings, null);
                        dialog.dismiss();
                    }
                });
                customViewList[0] = view.findViewById(R.id.bt4);
                customViewList[1] = view.findViewById(R.id.bt5);
                customViewList[2] = view.findViewById(R.id.bt6);
                customViewList[3] = view.findViewById(R.id.bt7);
                customViewList[4] = view.findViewById(R.id.bt8);
                // Must run before any custom button is clicked, because the click listeners index
                // actionsList 0 to 4.
                readCustom(customViewList);
                for (int i = 0; i < customViewList.length; i++) {
                    // Each custom button also gets this activity's onTouch, which starts the
                    // long-press count that opens the editor.
                    customViewList[i].setOnTouchListener(AiNex_Control_Activity.this);
                }
                customViewList[0].setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // actionsList is read at click time, not when the listener is built, so an
                        // action saved while the dialog is open is the one sent.
                        String[] strings = new String[]{String.valueOf(actionsList.get(0).getAction()), "1"};
                        postRpc("RunAction", 2, null, strings, null);
                        dialog.dismiss();
                    }
                });
                customViewList[1].setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] strings = new String[]{String.valueOf(actionsList.get(1).getAction()), "1"};
                        postRpc("RunAction", 2, null, strings, null);
                        dialog.dismiss();
                    }
                });
                customViewList[2].setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] strings = new String[]{String.valueOf(actionsList.get(2).getAction()), "1"};
                        postRpc("RunAction", 2, null, strings, null);
                        dialog.dismiss();
                    }
                });
                customViewList[3].setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] strings = new String[]{String.valueOf(actionsList.get(3).getAction()), "1"};
                        postRpc("RunAction", 2, null, strings, null);
                        dialog.dismiss();
                    }
                });
                customViewList[4].setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] strings = new String[]{String.valueOf(actionsList.get(4).getAction()), "1"};
                        postRpc("RunAction", 2, null, strings, null);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // The fixed size of 1100 by 900 pixels is applied to the dialog window after
                // show().
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = 1100;
                params.height = 900;
                dialog.getWindow().setAttributes(params);
                break;
            case R.id.bt_2:
                View view1 = LayoutInflater.from(this).inflate(R.layout.dialog_ainex_instructions, null);
                AlertDialog dialog1 = new android.app.AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(view1).create();
                ImageView im = view1.findViewById(R.id.im1);
                // The Chinese instructions image is shown for "zh"; every other language gets the
                // English one.
                if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    im.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ainex_instructions_dialog)); } else {
                    im.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ainex_instructions_dialog_en)); }
                Button btn11 = view1.findViewById(R.id.bt1);
                btn11.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog1.dismiss();
                    }
                });
                dialog1.show();
                break;
            case R.id.bt_3:
                int[] StandUp_param = new int[]{};
                // StandUp takes an empty int parameter list.
                postRpc("StandUp", 1, StandUp_param, null, null);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.ibtn_middle1:
                // Posts the same {"0","1"} action that the pad's stop and the side buttons'
                // release send.
                String[] strings8 = new String[]{"0", "1"};
                postRpc("RunAction", 2, null, strings8, null);
                Log.d("niubility", "立正");
                break;
            case R.id.left_button:
                // Same exit path as onBackPressed: UnloadFunc, then finish.
                int[] UnloadFunc_param = new int[]{};
                postRpc("UnloadFunc", 1, UnloadFunc_param, null, null);
                finish();
                break;
            case R.id.video_take_photo:
                // Success is judged only by DisplayUtils.getBitmap's boolean result; the toast
                // shows the photo folder path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        }
        // Stops parent views from intercepting this gesture, so a held button keeps receiving its
        // touch events while the long press is counted.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("niubility", "开始");
            // The tag must be the button's 1-based position as text.
            indexCustom = Integer.parseInt(v.getTag().toString());
            startCntFlag = true;
            timerCntButton = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("niubility", "停下来");
            startCntFlag = false;
            timerCntButton = 0;
        }
        // Returning false lets the button still handle its own click.
        return false;
    }
    // loads the five custom actions from config.dat, writing defaults when missing or malformed
    private void readCustom(TextView bt[]) {
        actionsList.clear();
        File file = new File(getFilesDir(), "config.dat");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                // Only the first line is read; all five entries are on one line, each written as
                // "name:X action:N;".
                String content = br.readLine();
                fis.close();
                // split drops the empty text after the trailing ';', so five entries give length 5
                // and any other count rewrites the defaults.
                String[] contentWirte = content.split(";");
                Log.d("hh_q", "content.length : = " + contentWirte.length);
                if (contentWirte.length == 5) {
                    for (int i = 0; i < contentWirte.length; i++) {
                        // The name runs from the first ':' to the first space, and the action
                        // follows the ':' after that space. For example, "name:wave action:12"
                        // gives name "wave" and action 12.
                        String name = contentWirte[i].substring(contentWirte[i].indexOf(":") + 1, contentWirte[i].indexOf(" "));
                        String action = contentWirte[i].substring(contentWirte[i].indexOf(":", contentWirte[i].indexOf(" ")) + 1);
                        actionsList.add(new Actions(name, Integer.valueOf(action)));
                    }
                } else {
                    // A wrong entry count replaces the file with five "custom" entries with action
                    // 255 and loads the same defaults.
                    contentWirte = new String[5];
                    Log.d("hh_q", "contentWirte.length : = " + contentWirte.length);
                    for (int i = 0; i < contentWirte.length; i++) {
                        contentWirte[i] = ("name:" + "custom" + " action:" + 255 + ";");
                        actionsList.add(new Actions("custom", 255));
                    }
                    content = "";
                    for (int i = 0; i < contentWirte.length; i++) {
                        content += contentWirte[i];
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(content.getBytes());
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any read or parse failure loads five defaults in memory and leaves the file
                // unchanged.
                e.printStackTrace();
                actionsList.clear();
                for (int i = 0; i < 5; i++) {
                    actionsList.add(new Actions("custom", 255));
                }
            }
        } else {
            // A missing file is created with the five default entries.
            String[] contentWirte = new String[5];
            for (int i = 0; i < contentWirte.length; i++) {
                contentWirte[i] = ("name:" + "custom" + " action:" + 255 + ";");
            }
            String content = "";
            for (int i = 0; i < contentWirte.length; i++) {
                content += contentWirte[i];
                actionsList.add(new Actions("custom", 255));
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(content.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("hh", "actionsList  : =" + actionsList.size());
        // Exactly five entries are expected here. The name "custom" shows the localized
        // R.string.custom text; any other name is shown as stored.
        for (int i = 0; i < 5; i++) {
            Actions actions = actionsList.get(i);
            if (actions.getName().equals("custom")) {
                bt[i].setText(R.string.custom);
            } else {
                bt[i].setText(actions.getName());
            }
        }
    }

    /**
     * Returns the absolute difference of two floats, so the order of the arguments does not
     * matter.
     */
    private float absSeft(float a, float b) {
        if (a > b) {
            return a - b;
        } else {
            return b - a;
        }
    }
}
