/*
 * Shows a live camera stream from a robot in a WebView and lets the user switch color tracking on
 * or off and pick red, green or blue as the target. Each action is sent as an RPC to port 9030 at
 * the same IP. onResume loads the stream from port 8080 and sends LoadFunc, while leaving through
 * back or the left button sends UnloadFunc. A 50 ms Timer on its own thread posts messages to a
 * main-thread Handler, which hides the title bar after a stretch without touches and sends a
 * periodic Heartbeat RPC. Instruction_number records the last tracking action and decides whether
 * the color buttons act.
 */
package com.tellavan.wonder_ai.activity.AiNex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melvira.netlibrary.netLib.ZyNetHttps;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AiNex_Color_Tracking_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack; the code here posts MSG_HIDE_VIDEO_TITLE,
     * MSG_SEND_TASK and MSG_HALF_SECOND from the timer, and MSG_PLAYTYPE_SUCCESS from the switch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;

    /**
     * ll_color is the neutral indicator and the other three mark the chosen color; every branch
     * that touches them makes exactly one of the four visible and hides the rest.
     */
    private LinearLayout ll_color, ll_color_red, ll_color_green, ll_color_blue;

    /**
     * Robot address from the "deviceip" intent extra, used to build both the stream URL on port
     * 8080 and the RPC URL on port 9030.
     */
    private String _deviceIp = "";

    /**
     * Built in onCreate on the main thread, so messages posted from the timer thread are handled
     * on the UI thread, where the views may be changed.
     */
    private Handler mHandler;

    private boolean m_TaskFlag;
    /**
     * Counts MSG_HALF_SECOND messages and is reset to 0 each time a heartbeat RPC goes out.
     */
    private int Heartbeat = 0;
    private boolean connectModeData = false;

    /**
     * The Timer is created with the activity, scheduled in onCreate through SetTimerTaskShowHide
     * and cancelled in onDestroy.
     */
    Timer timerShow;
    /**
     * Counts 50 ms timer ticks toward the next MSG_HALF_SECOND; it is only touched on the timer
     * thread.
     */
    private int timerCnt = 0;
    private boolean BooleanSwitchButton = false;
    /**
     * 0 until the switch is first used, 4 after switching on, 5 after switching off, and 1, 2 or 3
     * after red, green or blue is chosen; the color buttons act only while it is 1 to 4.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private FileOutputStream photofile;
    /**
     * Ticks the title bar has stayed visible since the last touch; the timer thread and the touch
     * listeners both change it, so every access holds the activity's monitor.
     */
    private int cntTitle = 0;

    private Bitmap bmp;
    private String url;
    private String urll;
    private SwitchButton switchButton;

    public AiNex_Color_Tracking_Activity() {
        super();
        timerShow = new Timer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_color_tracking);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new AiNex_Color_Tracking_Activity.MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Worked example: a screen 1080 high and 2400 wide gives ratio1 = 225 and ratio2 =
        // 2400*300/2688 ≈ 267.9, so the smaller value, 225, is used.
        double ratio1 = MainActivity.screenHigh * 100.0 / 480;     //需要放大的图片的尺寸
        double ratio2 = MainActivity.screenWidth * 3 * 100.0 / 2688;     //需要放大的图片的尺寸
        double ratio = Math.min(ratio1, ratio2);

        // setInitialScale takes a percentage, so the example above opens the stream page at 225%.
        mVideoView.setInitialScale((int) ratio);//根据缩放比例开始缩放，百分比
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_color_red = (LinearLayout) findViewById(R.id.ll_color_red);
        ll_color_green = (LinearLayout) findViewById(R.id.ll_color_green);
        ll_color_blue = (LinearLayout) findViewById(R.id.ll_color_blue);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Switching on sets 4 before posting MSG_PLAYTYPE_SUCCESS, so the handler takes
                // its case 4 and shows the start_colors toast and the neutral indicator; StartFunc
                // is sent with an empty int array.
                BooleanSwitchButton = isChecked;
                if (isChecked) {
                    Instruction_number = 4;     //点击进入发送任务
                    //切换模式启动
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);

                    int param[] = new int[0];
                    postRpc("StartFunc", 1, param, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    // Setting 5 makes the color buttons refuse with please_open_tracking until
                    // tracking is switched on again; StopFunc is sent and the neutral indicator is
                    // restored.
                    Instruction_number = 5;     //点击进入发送任务
                    int param[] = new int[0];
                    postRpc("StopFunc", 1, param, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });


        Intent intent = getIntent();
        // onResume runs after onCreate and builds its URLs from this address, so it must be read
        // here.
        _deviceIp = intent.getStringExtra("deviceip");
        setVideoViewTouch();
        // Started last because the first tick runs at once and reads titleLayout and mHandler,
        // which must already be set.
        SetTimerTaskShowHide();
    }

    /**
     * Setting stopFlag makes every timer tick return early while the activity is paused. No title
     * hiding and no heartbeat happen in the background, although the timer thread keeps running.
     */
    @Override
    protected void onPause() {
        // 设置停止标记
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading an empty page replaces the stream before the cache is cleared and the WebView
        // destroyed. mVideoView is then set to null.
        mVideoView.loadDataWithBaseURL(null, "",
                "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer stops new ticks; the pending handler messages are then removed so
        // none reach views after the activity is gone.
        timerShow.cancel();

        // 界面退出后,清除消息队列
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                break;
        }
        return false;
    }

    /**
     * Touching either the stream or its container shows the title bar again and restarts its hide
     * countdown. Returning true consumes the touch, so the WebView does not receive the gesture
     * itself.
     */
    public void setVideoViewTouch() {
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                // Taken under the same lock the timer uses, so a reset cannot be lost between the
                // timer's increment and its check.
                synchronized (AiNex_Color_Tracking_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Color_Tracking_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream page is reloaded on every resume, so the picture restarts after the user
        // returns to the screen.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        super.onResume();
        // Clearing the flag lets the timer ticks take effect again.
        stopFlag = false;
        // LoadFunc is sent with a single int parameter, 5.
        int param[] = new int[1];
        param[0] = 5;
        postRpc("LoadFunc", 1, param, null, null);
    }

    private void getBitmap() {
        new Thread() {
            public void run() {
                try {
                    String picurl = "http://";
                    picurl += _deviceIp;
                    picurl += ":8080/?action=snapshot";
                    URL mURL = new URL(picurl);
                    InputStream input = mURL.openStream();
                    if (input != null) {
                        bmp = BitmapFactory.decodeStream(input);
                        Log.d("niubility", "bmp : =" + bmp);

                        input.close();

                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        String time = formatter.format(new Date(System.currentTimeMillis()));
                        int index = 1;
                        for (File file : new File(SearchDeviceActivity.photofile_path).listFiles()) {
                            int i = file.getName().indexOf("_");
                            int k = file.getName().indexOf("  ");
                            String s = file.getName().substring(i + 1, k);
                            if (Integer.parseInt(s) >= index) {
                                index = Integer.parseInt(s) + 1;
                            }
                        }
                        if (index < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + index + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + index + "  " + time + ".jpg");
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

    /**
     * The base URL is rebuilt from _deviceIp on every call. cmd names the remote function and
     * taskid is passed as the type. Callers use 1 with an int array and 2 with a string array,
     * leaving the other arrays null. The request is tagged with this activity.
     */
    private void postRpc(String cmd, int taskid, int[] iparam, String[] sparam, float[] fparam) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, cmd)
                .tag(this)
                .type(taskid)
                .params_array(iparam, sparam, fparam)
                .RPC();
    }

    @Override
    public void onBackPressed() {
        // super is not called; UnloadFunc is sent first and the activity is then closed with
        // finish(), the same as the left button.
        int param[] = new int[0];
        postRpc("UnloadFunc", 1, param, null, null);
        finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button://返回按钮
                postRpc("UnloadFunc", 1, new int[0], null, null);
                finish();
                break;
            case R.id.video_take_photo://点击拍照
                // On success the toast includes SearchDeviceActivity.photofile_path; otherwise
                // save_photo_fail is shown.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                // Hides the title at once; the timer's else branch then keeps cntTitle at 0 until
                // a touch shows the bar again.
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.bt_red:
                Log.d("niubility", "Instruction_number : =" + Instruction_number);
                // Acts only after tracking was switched on and not off since: 0 or 5 shows
                // please_open_tracking. Example: after switching on (4), red sets 1 and green then
                // sets 2, because neither 1 nor 2 is 0 or 5.
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 1;
                        // The color goes as a single string parameter with task id 2.
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{"red"}, null);
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_green:
                // Same gate and flow as red, sending "green" and setting 2.
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 2;
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{"green"}, null);
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_blue:
                // Same gate and flow as red, sending "blue" and setting 3.
                if (Instruction_number != 0 && Instruction_number != 5) {
                    if (BooleanSwitchButton) {
                        Instruction_number = 3;
                        postRpc("SetTargetTrackingColor", 2, null, new String[]{"blue"}, null);
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.please_open_tracking, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Written on the main thread in onPause and onResume and read on the timer thread.
     */
    private boolean stopFlag = false;

    private void SetTimerTaskShowHide() {
        // The first run is immediate, then the task repeats with a 50 ms fixed delay between runs;
        // each run posts messages rather than touching views, because it runs on the Timer thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                //如果停止标记是TRUE就退出运行
                if (stopFlag) {
                    return;
                }

                Message msg;

                // The check and the counter update sit inside one lock. The bar hides on the 501st
                // tick it stays visible, about 501 × 50 ms ≈ 25 s after the last touch. When the
                // bar is already hidden the count is held at 0, so the next showing starts a full
                // countdown.
                synchronized (AiNex_Color_Tracking_Activity.this) {
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle++;
                        if (cntTitle > 500) {
                            msg = new Message();
                            msg.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(msg);
                            cntTitle = 0;
                        }
                    } else {
                        cntTitle = 0;
                    }
                }

                msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                // Every 6th tick, about 300 ms, posts MSG_HALF_SECOND.
                timerCnt++;
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);   // 1000 -> 1 s
    }

    /**
     * Runs on the main thread, so every case may update views directly.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // A heartbeat goes out on every 7th MSG_HALF_SECOND, about 7 × 300 ms = 2.1 s
                    // apart, with an empty int array.
                    Heartbeat++;             //计数满后发送一次心跳包
                    if (Heartbeat > 6) {
                        int param[] = new int[0];
                        postRpc("Heartbeat", 1, param, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:   //切换模式启动
                    selectModeBck = selectMode;

                    // The toast and indicator follow Instruction_number at the time the message is
                    // handled; from the switch listener this is 4.
                    switch (Instruction_number) {
                        case 0:        //点击进入发送任务
                            Toast.makeText(getBaseContext(), R.string.play_success, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1:        //点击进入发送任务
                            Toast.makeText(getBaseContext(), R.string.start_tracking_colors, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2:        //点击进入发送任务
                            Toast.makeText(getBaseContext(), R.string.start_tracking_colors, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3:        //点击进入发送任务
                            Toast.makeText(getBaseContext(), R.string.start_tracking_colors, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                            break;
                        case 4:        //点击进入发送任务
                            Toast.makeText(getBaseContext(), R.string.start_colors, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 5:        //点击进入发送任务
                            Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:   //切换模式失败
                    selectMode = selectModeBck;
                    if (Instruction_number != 0) {
                        Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    }

}
