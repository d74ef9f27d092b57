/*
 * Drives a robot from a phone by sending JSON publish messages over a WebSocket while showing its
 * camera stream in a WebView loaded from the same device address. The speed slider, the steering
 * view and the vertical controller all call sendCarCmd, which combines the saved speed, the chosen
 * direction and the steering value into a single velocity message. A 100 ms Timer thread posts
 * messages to a main-thread Handler that hides the title bar and repeats camera-servo steps while
 * a camera button is held. Taps, flings and double taps on the video also step or reset that servo
 * through sendArmJoint. onResume opens a fresh socket and onPause closes it; onDestroy stops the
 * timer before tearing down the WebViews.
 */
package com.tellavan.wonder_ai.activity.JetAcker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.AckerLFControlView;
import com.tellavan.wonder_ai.view.VerticalController;
import com.tellavan.wonderai.R;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onClick handles the back, full-screen, hide and photo buttons by view id, while the motion
 * controls use their own listeners set up in onCreate.
 */
public class JetAckerROS2ControlActivity extends Activity implements View.OnClickListener{
    /**
     * Codes for messages posted to mHandler; MsgCallBack acts only on MSG_HIDE_VIDEO_TITLE,
     * MSG_HALF_SECOND and MSG_CONTROL_CAMERA and returns true for every code.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SEND_MOVE_COMMAND = 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_SWITCH_CLOSE = 13;
    public static final int MSG_CONTROL_CAMERA = 14;
    public static final int MSG_CONTROL_LEFT = 15;
    public static final int MSG_CONTROL_RIGHT = 16;
    /**
     * Filled from the display metrics in onCreate; the video scaling reads MainActivity's screen
     * fields instead of these.
     */
    public static int screenWidth;
    public static int screenHight;
    /**
     * Read from the "deviceip" intent extra and used in onResume for both the stream URL on port
     * 8080 and the WebSocket URI on port 9090.
     */
    private String _deviceIp = "";
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private RelativeLayout fullScreenLayout;
    private WebView mFullScreenVideoView;
    private RelativeLayout titleLayout;
    private GestureDetector mGestureDetector = null;
    private String url;
    private Handler mHandler;
    /**
     * Counts 100 ms timer ticks; it reaches 5 and wraps to 0, so MSG_HALF_SECOND is posted every
     * half second.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible. It is written by the timer thread and by touch
     * handlers on the main thread, so every write is synchronized on the activity.
     */
    private int cntTitle = 0;
    /**
     * Advanced on each half-second message and wrapped after exceeding 6, so it cycles through 0
     * to 6.
     */
    private int Heartbeat = 0;
    /**
     * Its thread starts in onCreate through SetTimerTaskShowHide and is cancelled only in
     * onDestroy.
     */
    Timer timerShow = new Timer();

    private SharedPreferences sp;
    private SeekBar seekbar;
    private TextView tv_size1;
    private TextView turnValueTv;
    private AckerLFControlView ackerLFControlView;
    private VerticalController verticalController;
    /**
     * Slider speed, always the seekbar progress plus 10, and persisted under "jetacker_speed".
     */
    private int speedValue = 80;
    /**
     * Direction in degrees set by the vertical controller: 270 reverse, 0 stop, 90 forward.
     */
    private int xyAngle = 0;
    /**
     * Angular z sent with every velocity command, rounded to two decimals by the steering
     * listener.
     */
    private double zAngle = 0.0;
    private Vibrator mVibrator;
    /**
     * Camera servo position in degrees; it starts at 0, moves by step and is held within SERVO_MIN
     * and SERVO_MAX.
     */
    private int servos1Value = 0;

    private Button cameraLeft;
    private Button cameraRight;
    /**
     * True only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the matching camera button.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private static final int SERVO_MAX = 120;
    private static final int SERVO_MIN = -120;
    private int step = 5;
    /**
     * Ticks a camera button has been held; more than 3 ticks turns a hold into a long click.
     */
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    /**
     * Shared by both camera buttons. The timer sets it after a hold, and each press or release on
     * either button clears it.
     */
    boolean isLongClick;

    /**
     * Fling thresholds on the video: horizontal travel in pixels and horizontal velocity in pixels
     * per second.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * Replaced by a new instance on every onResume; both send methods check isOpen before using
     * it.
     */
    JWebSocketClient client;

    /**
     * Runs on the main thread because mHandler is created in onCreate. The timer thread therefore
     * posts messages here instead of touching views itself.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                    }
                    break;
                case MSG_CONTROL_CAMERA:
                    // While isLongClick holds, the timer posts this message every 100 ms, so a
                    // held button moves the servo 5 degrees per tick until the limit.
                    if(isLongClick) {
                        if(cameraLeftMove) {
                            servos1Minus();
                        }else if (cameraRightMove) {
                            servos1Plus();
                        }
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetacker_control);
        Log.e("VideoActivity", "onCreate");
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // A Handler built without a Looper binds to the current thread's looper, here the main
        // thread.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        titleLayout = findViewById(R.id.titleView);
        _deviceIp = getIntent().getStringExtra("deviceip");
        mVideoView = findViewById(R.id.video);
        // Initial zoom in percent, taking the smaller of two ratios so the stream fits; for
        // example a 1080 by 2340 screen gives min(225, 274.2), so zoom is 225.
        double scale = Math.min(MainActivity.screenHigh * 100.0 / 480.0,
                MainActivity.screenWidth * 3* 100.0 / (4 * 640));
        mVideoView.setInitialScale((int) scale);
        videoLayout = findViewById(R.id.video_layout);
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger ratio so the stream fills the screen; the same
        // 1080 by 2340 screen gives max(225, 365.6), truncated to 365.
        double scale2 = Math.max(MainActivity.screenHigh * 100.0 / 480.0,
                MainActivity.screenWidth * 100.0 / 640);
        mFullScreenVideoView.setInitialScale((int) scale2);
        WebSettings mwebSettings = mFullScreenVideoView.getSettings();
        mwebSettings.setUseWideViewPort(true);
        mwebSettings.setLoadWithOverviewMode(true);

        // Consumes drag moves so the full-screen page cannot be scrolled, while taps still reach
        // the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            }
            return false;
        });
        sp = getSharedPreferences("jetacker", MODE_PRIVATE);
        speedValue = sp.getInt("jetacker_speed", 80);
        seekbar = findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The progress is stored without the offset of 10, so a saved speed of 80 restores
        // progress 70, which maps back to 80.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is saved at once with a synchronous commit. The current direction
                // and steering are then resent, so the new speed takes effect while the robot is
                // moving.
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("jetacker_speed", speedValue).commit();
                sendCarCmd(getAheadValue(xyAngle), 0.0, 0.0, zAngle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        turnValueTv = findViewById(R.id.turn_value);
        turnValueTv.setVisibility(View.GONE);
        ackerLFControlView = findViewById(R.id.acker_turn);
        ackerLFControlView.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
            @Override
            public void onAckerLFControlChange(View view, int firstPos) {
                // Maps the steering position to angular z with the sign reversed; firstPos 0 gives
                // -0.55, rounded and negated to 0.55, and firstPos 100 gives -0.55.
                zAngle = keep2DoubleValue((firstPos * 1.1/100 - 0.55))*(-1.0);
                Log.i("tellavan3", "percent:" + firstPos + "     zAngle:" + zAngle);
                turnValueTv.setText(String.valueOf(zAngle));
                sendCarCmd(getAheadValue(xyAngle), 0.0, 0.0, zAngle);
            }
        });
        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
            @Override
            public void onVerticalChange(int value) {
                // Positions 0, 1 and 2 map to reverse, stop and forward; any other value leaves
                // degree at 0, which sends zero linear speed.
                int degree = 0;
                switch (value) {
                    case 0:
                        Log.d("tellavan3", "low");
                        degree = 270;
                        break;
                    case 1:
                        Log.d("tellavan3", "mid");
                        degree = 0;
                        break;
                    case 2:
                        Log.d("tellavan3", "high");
                        degree = 90;
                        break;
                }
                xyAngle = degree;
                // degree is stored first so later slider or steering changes resend the same
                // direction.
                sendCarCmd(getAheadValue(degree), 0.0, 0.0, zAngle);
            }
        });
        cameraLeft = findViewById(R.id.camera_left_btn);
        // Returns false so the button still receives its own touch handling after this listener
        // runs.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View view, MotionEvent motionEvent) {
                                              switch (motionEvent.getAction()) {
                                                  case MotionEvent.ACTION_DOWN:
                                                      isLongClick = false;
                                                      cameraLeftMove = true;
                                                      break;
                                                  case MotionEvent.ACTION_UP:
                                                  case MotionEvent.ACTION_CANCEL:
                                                      isLongClick = false;
                                                      // Releasing always applies one step, so a short tap
                                                      // moves the servo 5 degrees and a long hold ends
                                                      // with one extra step.
                                                      if(cameraLeftMove) {
                                                          servos1Minus();
                                                      }
                                                      cameraLeftMove = false;
                                                      break;
                                              }
                                              return false;
                                          }
                                      });
        cameraRight = findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View view, MotionEvent motionEvent) {
                                              switch (motionEvent.getAction()) {
                                                  case MotionEvent.ACTION_DOWN:
                                                      cameraRightMove = true;
                                                      isLongClick = false;
                                                      break;
                                                  case MotionEvent.ACTION_UP:
                                                  case MotionEvent.ACTION_CANCEL:
                                                      isLongClick = false;
                                                      if(cameraRightMove){
                                                          servos1Plus();
                                                      }
                                                      cameraRightMove = false;
                                                      break;
                                              }
                                              return false;
                                          }
                                      });
        // Fed only by touches on mVideoView, through setVideoViewTouch.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        // Must follow the creation of mHandler, because the first tick runs immediately and posts
        // to it.
        SetTimerTaskShowHide();
    }


    /**
     * A 30 ms buzz signals that the servo is already at a limit.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    public void setVideoViewTouch() {
        // Any touch on the layout shows the title bar and restarts its hide countdown; returning
        // true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAckerROS2ControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true keeps the whole gesture coming to this view, so the detector sees
                // down, move and up for flings and double taps.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * The double is converted to its exact binary value and then rounded half up to two decimals.
     */
    private double keep2DoubleValue(double num) {
        BigDecimal bd=new BigDecimal(num);
        double result = bd.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        return result;
    }

    /**
     * Turns a direction in degrees into signed linear x by taking the sine or cosine of an angle
     * within the first quadrant and scaling it by convertSpeed. For example, at speed 80, 90
     * degrees gives sin(1.5707) of about 1 and x = 0.36, 270 gives cos(0) times -1 and x = -0.36,
     * and 0 gives 0. Degrees outside 0 to 360 yield 0.
     */
    private double getAheadValue(int degree) {
        double speedV = 0.0;
        double speed1 = 0.0;
        if(degree >= 0 && degree <= 90) {
            speed1 = Math.sin(getRadians(degree));
            speedV =  convertSpeed(speedValue) * speed1;
        }else if(degree > 90 && degree <= 180) {
            speed1 = Math.sin(getRadians(180 - degree));
            speedV =  convertSpeed(speedValue) * speed1;
        }else if (degree > 180 && degree <= 270) {
            speed1 = Math.cos(getRadians(270 - degree));
            speedV =  convertSpeed(speedValue) * speed1 * (-1.0);
        }else if (degree > 270 && degree <= 360) {
            speed1 = Math.sin(getRadians(360 - degree));
            speedV =  convertSpeed(speedValue) * speed1 * (-1.0);
        }
        BigDecimal bd = new BigDecimal(speedV);
        double result = bd.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        return result;
    }

    /**
     * Wraps the velocity as a publish to /app/cmd_vel with linear x, y and z and angular z;
     * angular x and y are always 0.
     */
    public void sendCarCmd(double x, double y, double z, double w) {
        try {
            JSONObject object = new JSONObject();
            object.put("op", "publish");
            object.put("topic", "/app/cmd_vel");

            JSONObject object1 = new JSONObject();
            JSONObject object2 = new JSONObject();
            JSONObject object3 = new JSONObject();
            object2.put("x", x);
            object2.put("y", y);
            object2.put("z", z);
            object3.put("x", 0.0);
            object3.put("y", 0.0);
            object3.put("z", w);
            object1.put("linear", object2);
            object1.put("angular", object3);
            object.put("msg", object1);
            Log.i("tellavan3", object.toString());
            // When the socket is not open the command is dropped rather than queued, and any
            // exception is swallowed, so callers get no failure signal.
            if (client != null && client.isOpen()) {
                client.send(object.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // Rebuilt on each resume so it always uses the current device IP; onClick reuses it for
        // the full-screen view.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread captures this client so it can tell whether a later onResume has replaced it
        // during the blocking connect.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // A newer client exists, so this connection is stale and is closed instead of
                    // used.
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After a short wait, sends an all-zero velocity so the robot starts from a
                    // stop once connected.
                    Thread.sleep(500);
                    sendCarCmd(0.0, 0.0, 0.0, 0.0);
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Closing here pairs with onResume, which creates a new client each time, so each resume
        // has at most one live socket.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no more ticks post to the handler or touch the views
        // being destroyed.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // Drops any messages the timer had already queued before it was cancelled.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Maps slider speed to metres-scale linear speed: 80 gives 0.55 + 35.5556 = 36.1056, rounded
     * to 36.11 and divided by 100 to 0.3611; 10 gives 4.99 and then 0.0499.
     */
    private double convertSpeed(int i) {
        double result = 0.55 + i * 0.4444444444444444;
        BigDecimal bd = new BigDecimal(result);
        result = bd.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        result = result/100;
        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                // The full-screen view loads the same stream URL, and the small view is paused so
                // only one stream plays.
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                break;
            case R.id.fullscreen_back_button:
                // Blanking the full-screen page stops its stream before the small view resumes and
                // reloads.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean; on success the toast shows
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Lowers the servo by step and sends the result. Since the value starts at 0 and moves in
     * steps of 5, it lands exactly on -120, and the next call only vibrates.
     */
    private void servos1Minus() {
        if (servos1Value > SERVO_MIN) {
            servos1Value -= step;
            sendArmJoint(1, servos1Value, 0.05);
        } else {
            servos1Value = SERVO_MIN;
            playVibrator();
        }
    }

    /**
     * Mirror of servos1Minus toward SERVO_MAX: from 115 it sends 120, and the following call
     * vibrates.
     */
    private void servos1Plus() {
        if (servos1Value < SERVO_MAX) {
            servos1Value += step;
            sendArmJoint(1, servos1Value, 0.05);
        } else {
            servos1Value = SERVO_MAX;
            playVibrator();
        }
    }

    /**
     * Publishes to /servo_controller a one-entry position list with the servo id and target in
     * degrees plus a duration. Steps use 0.05 and the double-tap reset uses 1.0.
     */
    private boolean sendArmJoint(int servo, int degree, double duration) {
        try {
            JSONObject object = new JSONObject();
            object.put("op", "publish");
            object.put("topic", "/servo_controller");

            JSONObject object1 = new JSONObject();

            JSONArray object2 = new JSONArray();
            JSONObject object3 = new JSONObject();
            object3.put("id", servo);
            object3.put("position", degree);
            object2.put(object3);

            object1.put("position_unit", "deg");
            object1.put("position", object2);
            object1.put("duration", duration);
            object.put("msg", object1);
            Log.i("tellavan3", object.toString());
            if (client != null && client.isOpen()) {
                client.send(object.toString());
            }
        } catch (Exception e) {
        }
        // Returns true on every path, including when the socket is closed or building the JSON
        // fails.
        return true;
    }

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the video shows the title bar and restarts its hide countdown, as touching
            // the layout does.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAckerROS2ControlActivity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (JetAckerROS2ControlActivity.this) { cntTitle = 0; }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            // Both thresholds must be exceeded: a 100 px swipe to the right at 800 px/s calls
            // servos1Plus, and the same swipe to the left calls servos1Minus.
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if(e2.getX() > e1.getX()) {
                    servos1Plus();
                }else {
                   servos1Minus();
                }
            }
            return false;
        }

    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            // Sets the position to 0 before sending, so later steps count from the centre again.
            servos1Value = 0;
            sendArmJoint(1, servos1Value, 1.0);
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }
    };

    // Runs every 100 ms: hides the title bar, emits periodic messages and detects long presses on the camera buttons
    private void SetTimerTaskShowHide() {
        // First run has no delay, and then a run every 100 ms on the Timer's own thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetAckerROS2ControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // Hides the bar after more than 250 ticks, so it stays visible for about 25
                    // seconds without touches.
                    if (cntTitle > 250) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                // Posted on every tick; MsgCallBack has no case for this code.
                Message msg3 = new Message();
                msg3.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg3);

                timerCnt++;
                if (timerCnt >= 5) {
                    Message msg4 = new Message();
                    msg4.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg4);
                    timerCnt = 0;
                }

                // A button held for 4 ticks, about 400 ms, becomes a long click; releasing resets
                // both the flag and the counter.
                if(cameraLeftMove && !isLongClick) {
                    leftLongClickCnt ++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                }else {
                    leftLongClickCnt = 0;
                }

                if(cameraRightMove && !isLongClick) {
                    rightLongClickCnt ++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                }else {
                    rightLongClickCnt = 0;
                }

                // Once a long click is set, every tick asks the main thread to step the servo in
                // the held direction.
                if(isLongClick) {
                    Message msg5 = new Message();
                    msg5.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg5);
                }
            }
        }, 0, 100);
    }

    /**
     * Absolute difference of the two values, used for the horizontal fling distance.
     */
    private float absSeft(float a, float b) {
        if (a > b) {
            return a - b;
        } else {
            return b - a;
        }
    }

    /**
     * Divides by 57.3, which approximates degrees per radian; 90 gives about 1.5707.
     */
    private double getRadians(int degree) {
        return degree / 57.3;
    }
}
