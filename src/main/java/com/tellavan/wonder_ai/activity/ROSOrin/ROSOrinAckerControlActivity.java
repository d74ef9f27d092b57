/*
 * Remote-control screen for an Ackermann-steered robot car: it shows the car's camera stream in a
 * WebView and sends velocity commands over a websocket as JSON publish messages on the
 * /app/cmd_vel topic. Three inputs feed the commands. The vertical controller sets the drive
 * direction, the seek bar sets the speed, and the horizontal control sets the steering. Every
 * input change combines the latest stored values (xyAngle, speedValue, zAngle) into one call to
 * sendCarCmd. onResume builds the stream URL and connects the socket on a background thread,
 * onPause disconnects it, and a 100 ms timer hides the title bar after it has been visible for
 * about 25 seconds.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

import org.json.JSONObject;

public class ROSOrinAckerControlActivity extends Activity implements View.OnClickListener {
    private Handler mHandler;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private VerticalController verticalController;
    private AckerLFControlView ackerLFControlView;
    private SeekBar seekbar;
    private TextView tv_size1;
    private TextView turnValueTv;

    public final static int MSG_HIDE_VIDEO_TITLE = 0x01;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_HIDE_ATTITUDE = 4;
    /**
     * Of these message codes, the shown code only posts MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK and
     * MSG_HALF_SECOND, all from the timer task.
     */
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    public final static int MSG_SEND_MOVE_COMMAND = 9;
    public final static int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public final static int MSG_SERVO_PLUS = 11;
    public final static int MSG_SERVO_MINUS = 12;
    public final static int MSG_CONTROL_CAMERA = 14;
    public final static int MSG_CONTROL_LEFT = 15;
    public final static int MSG_CONTROL_RIGHT = 16;

    /**
     * Static, so the last measured display size stays readable from other classes after onCreate.
     */
    public static int screenHight;
    public static int screenWidth;

    private String _deviceIp = "";
    private String _deviceId = "";

    /**
     * timerCnt counts 100 ms ticks toward a half-second message, and cntTitle counts ticks while
     * the title bar is visible; cntTitle is also reset from the touch listener, so both sides lock
     * on the activity.
     */
    private int timerCnt = 0;
    private int cntTitle = 0;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HALF_SECOND = 5;
    private int Heartbeat = 0;
    Timer timerShow = new Timer();
    private String url;
    private SharedPreferences sp;

    /**
     * Speed setting in the seek bar's units (progress + 10); it is persisted under "rosorin_speed"
     * and turned into m/s-scale values by convertSpeed.
     */
    private int speedValue = 80;

    public final static int MSG_SWITCH_CLOSE = 13;

    /**
     * Last direction from the vertical controller (0, 90 or 270 degrees) and last steering value;
     * each command resends both, so changing one input keeps the other.
     */
    private int xyAngle = 0;
    private double zAngle = 0;

    JWebSocketClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosorin_acker_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHight = metrics.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        mVideoView = findViewById(R.id.video);

        // Initial zoom is in percent. The min of the height fit and a 4:3-adjusted width fit keeps
        // the whole frame visible. For example, screen 1080 by 2340 with video 480 by 640 gives
        // min(225, 274.2) = 225.
        double scale = Math.min(
                MainActivity.screenHigh * 100.0 / MainActivity.videoHeight,
                MainActivity.screenWidth * 3 * 100.0 / (MainActivity.videoWidth * 4));
        mVideoView.setInitialScale((int) scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // The full-screen view takes the max of the two fits instead, so the frame fills the
        // screen and may be cropped.
        double scale1 = Math.max(
                MainActivity.screenHigh * 100.0 / MainActivity.videoHeight,
                MainActivity.screenWidth * 100.0 / MainActivity.videoWidth);
        mFullScreenVideoView.setInitialScale((int) scale1);
        WebSettings mFullScreenWebSettings = mFullScreenVideoView.getSettings();
        mFullScreenWebSettings.setUseWideViewPort(true);
        mFullScreenWebSettings.setLoadWithOverviewMode(true);

        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Consuming only move events stops the full-screen page from panning, while taps
                // still reach the WebView.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        sp = getSharedPreferences("rosorin", MODE_PRIVATE);

        speedValue = sp.getInt("rosorin_speed", 80);


        seekbar = this.findViewById(R.id.seekbar);
        tv_size1 = (TextView) this.findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The seek bar's progress is offset by 10 from the speed value, so a stored 80 shows as
        // progress 70 and progress 0 means speed 10.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit() writes synchronously on every progress step; the command sent next
                // applies the new speed at once if the car is already moving.
                sp.edit().putInt("rosorin_speed", speedValue).commit();

                sendCarCmd(getAheadValue(xyAngle), 0, 0, zAngle);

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
            public void onAckerLFControlChange(View view, int percent) {
                // Maps the control's percent linearly onto -0.55..0.55 and flips the sign: percent
                // 0 gives 0.55, 50 gives about 0, and 100 gives -0.55, rounded to two places.
                zAngle = (keep2DoubleValue(percent * 1.1 / 100 - 0.55)) * -1;
                Log.i("tellavan3", "percent:" + percent + "     zAngle:" + zAngle);
                turnValueTv.setText(String.valueOf(zAngle));

                sendCarCmd(getAheadValue(xyAngle), 0, 0, zAngle);

            }

        });

        verticalController = findViewById(R.id.vertical_controller);

        verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
            @Override
            public void onVerticalChange(int degree) {
                int angle = 0;
                // 根据状态进行相应的处理
                switch (degree) {
                    // Position 0 maps to 270 degrees, which getAheadValue turns into a negative
                    // (reverse) speed. Position 2 maps to 90 degrees for full forward speed. The
                    // middle position and any other value leave angle at 0, which gives speed 0.
                    case 0:
                        Log.d("tellavan", "low");
                        angle = 270;
                        break;
                    case 1:
                        Log.d("tellavan", "mid");
                        break;
                    case 2:
                        Log.d("tellavan", "high");
                        angle = 90;
                        break;
                }

                xyAngle = angle;

                sendCarCmd(getAheadValue(xyAngle), 0, 0, zAngle);
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                // Touching the video area re-shows the title bar and restarts its auto-hide
                // countdown.
                synchronized (ROSOrinAckerControlActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch so the small video page cannot be scrolled or zoomed.
                return true;
            }
        });
    }

    //保留两位小数
    private double keep2DoubleValue(double value) {
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value, not
        // its decimal text.
        BigDecimal bg = new BigDecimal(value);
        double keepValue = bg.setScale(2, bg.ROUND_HALF_UP).doubleValue();
        return keepValue;
    }

    /**
     * Converts a direction angle into a signed forward speed scaled by the current speedValue.
     * Example with speed 80 (scale 0.3611): 90 gives sin(1.5707) × 0.3611 = 0.36, 270 gives
     * -cos(0) × 0.3611 = -0.36, and 0 gives 0.0. Angles outside 0..360 leave speed at 0.
     */
    private double getAheadValue(int angleValue) {
        double speed = 0.0;

        double scale = convertSpeed(speedValue);

        if (0 <= angleValue && angleValue <= 90) {
            speed = Math.sin(getRadians(angleValue)) * scale;
        } else if (90 < angleValue && angleValue <= 180) {
            speed = Math.sin(getRadians(180 - angleValue)) * scale;
        } else if (180 < angleValue && angleValue <= 270) {
            speed = Math.cos(getRadians(270 - angleValue)) * scale * -1;

        } else if (270 < angleValue && angleValue <= 360) {
            speed = Math.sin(getRadians(360 - angleValue)) * scale * -1;
        }
        return keep2DoubleValue(speed);
    }

    private double getRadians(int angle) {
        // 57.3 approximates degrees per radian (180/π ≈ 57.2958), so 90 becomes about 1.5707 and
        // sin is about 1.
        return angle / 57.3;
    }

    /**
     * Builds the message as {op: publish, topic, msg: {linear: {x, y, z}, angular: {x: 0, y: 0,
     * z}}}; the shown callers pass 0 for vy and vw, so only linear.x and angular.z change.
     */
    public void sendCarCmd(double vx, double vy, double vw, double angleZ) {
        try {
            JSONObject publish = new JSONObject();
            JSONObject msg = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();
            publish.put("op", "publish");
            publish.put("topic", "/app/cmd_vel");
            linear.put("x", vx);
            linear.put("y", vy);
            linear.put("z", vw);
            angular.put("x", 0.0);
            angular.put("y", 0.0);
            angular.put("z", angleZ);
            msg.put("linear", linear);
            msg.put("angular", angular);
            publish.put("msg", msg);
            Log.i("tellavan3", publish.toString());

            // Commands made while the socket is closed or still connecting are dropped, not
            // queued; JSON or send exceptions are swallowed.
            if (client != null && client.isOpen()) {
                client.send(publish.toString());
            }
        } catch (Exception e) {
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // MSG_SEND_TASK arrives every 100 ms but falls through to default.
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Heartbeat advances every half second and wraps after 6, cycling through
                    // 0..6.
                    Heartbeat++;
                    if (Heartbeat>6){
                     Heartbeat=0;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    protected void onResume() {
        // The stream topic depends on the device id: ids containing "ROS2" pick a ROS2 camera
        // topic, with a different one for ids also containing "PI". Other ids use the depth camera
        // topic, adding the width and height query only when MainActivity.recvFlag is set.
        url ="http://";
        url+=_deviceIp;
        if (_deviceId.contains("ROS2")) {
            if (_deviceId.contains("PI")) {
                url += ":8080/stream?topic=/ascamera/camera_publisher/rgb0/image";
            } else {
                url += ":8080/stream?topic=/depth_cam/rgb0/image_raw";
            }
        }else {
            if (MainActivity.recvFlag) {
                url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=" + MainActivity.videoWidth + "&height=" + MainActivity.videoHeight;
            } else {
                url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
            }
        }
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A new client is made on every resume, since onPause disconnects the previous one.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The thread keeps its own reference. If another resume replaced client before this
        // connect finished, the stale connection is closed instead of used.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                        return;
                    }
                    // After connecting, it waits 500 ms and sends an all-zero command so the car
                    // starts out stopped.
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0);
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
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
        // Disconnects in onPause rather than onStop, so no commands are sent while the screen is
        // not in the foreground.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so it cannot post new messages; loading an empty page stops
        // each stream before its WebView is destroyed.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        // Drops any pending hide-title message that would otherwise touch views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //把速度值转换成speed
     private double convertSpeed(int progress){
        // Linear map from speed units to a command scale: 80 gives 35.5556 + 0.55 = 36.11 after
        // rounding, then 0.3611, and 10 gives 0.0499.
        double result = (4.0/9)*progress+0.55;
        result = keep2DoubleValue(result);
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
            // Moves playback to the full-screen WebView and pauses the small one, so only one view
            // pulls the stream.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.onResume();
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                break;
            case R.id.fullscreen_back_button:
                // Loading a blank page stops the full-screen stream before the small view reloads
                // the URL.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mFullScreenVideoView.onPause();
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; the toast shows
                // SearchDeviceActivity.photofile_path on success.
                boolean save_flag = DisplayUtils.getBitmap(mVideoView);
                if (save_flag) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * Runs every 100 ms on the Timer thread and posts to mHandler so the view changes happen on
     * the handler's thread.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                synchronized (ROSOrinAckerControlActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title hides after more than 250 visible ticks, about 25.1 seconds;
                    // hiding it by other means resets the count through the else branch.
                    if (cntTitle > 250) {
                        Message msg1 = new Message();
                        msg1.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg1);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                Message msg2 = new Message();
                msg2.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg2);

                timerCnt++;
                // Every fifth tick (500 ms) posts MSG_HALF_SECOND to drive the Heartbeat counter.
                if (timerCnt >= 5) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

            }
        }, 0, 100);
    }

    /**
     * Returns the absolute difference of the two values, e.g. (3, 5) or (5, 3) gives 2.
     */
    private float absSeft(float a, float b) {
        if (a > b) {
            return a - b;
        } else {
            return b - a;
        }
    }

}
