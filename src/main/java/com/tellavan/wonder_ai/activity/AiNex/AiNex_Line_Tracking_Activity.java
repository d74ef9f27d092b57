/*
 * Shows the video stream from port 8080 of the device address passed in the launching intent
 * inside a WebView, and lets the user turn line tracking on or off and pick a line color (red,
 * black or white). Each user choice becomes an RPC to port 9030 of the same address via postRpc. A
 * 50 ms Timer drives the shared counters: it hides the title bar after a long idle spell and
 * triggers a periodic Heartbeat RPC. It posts these as messages to a main-thread Handler so that
 * every view change happens on the UI thread. Integer state in Instruction_number decides which
 * color panel is visible and whether the color buttons respond.
 */
package com.tellavan.wonder_ai.activity.AiNex;

import android.app.Activity;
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

public class AiNex_Line_Tracking_Activity extends Activity implements View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack. Of these, only HIDE_VIDEO_TITLE, SEND_TASK,
     * HALF_SECOND and PLAYTYPE_SUCCESS are sent from this class.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    private String _deviceIp = "";
    private RelativeLayout titleLayout;
    private Handler mHandler;
    private WebView mVideoView;
    /**
     * Counts MSG_HALF_SECOND messages. It is reset to 0 each time a Heartbeat RPC is sent.
     */
    private int Heartbeat = 0;
    /**
     * Counts 50 ms timer ticks. Every sixth tick it posts MSG_HALF_SECOND and resets.
     */
    private int timerCnt = 0;
    private LinearLayout videoLayout;
    private boolean BooleanSwitchButton = false;
    /**
     * Tracking state: 0 before any choice, 4 tracking switched on, 5 switched off, 1 red, 2 black,
     * 3 white. Values 0 and 5 block the color buttons.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible. The timer thread writes it and the touch listeners
     * reset it, so every access locks on the activity instance.
     */
    private int cntTitle = 0;
    private boolean m_TaskFlag;
    /**
     * Single timer thread that runs the 50 ms task. It is cancelled in onDestroy and is not
     * restarted afterwards.
     */
    Timer timerShow = new Timer();
    private String urll;
    private String url;
    private FileOutputStream photofile;
    private Bitmap bmp;
    /**
     * True between onPause and onResume. While it is set, each timer tick returns at once, so
     * neither the title countdown nor heartbeats advance in the background.
     */
    private boolean stopFlag = false;
    private LinearLayout ll_color;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_green;
    private LinearLayout ll_color_blue;

    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_line_tracking);
        Log.e("VideoActivity", "onCreate");
        // The Handler is created in onCreate on the main thread, so MsgCallBack runs there even
        // though the timer thread sends the messages.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        //根据屏幕分辨率调整显示的视频的大小，偷懒直接写死。
        double video_Scale = Math.min(MainActivity.screenHigh * 100.0 / 480,
                3 * MainActivity.screenWidth * 100.0 / 2688);
        // setInitialScale takes a percentage. For example, screenHigh 1080 and screenWidth 2400
        // give min(225, 267.86) = 225, so the page is shown at 225 percent.
        mVideoView.setInitialScale((int) video_Scale);
        videoLayout = findViewById(R.id.video_layout);
        ll_color = findViewById(R.id.ll_color);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_green = findViewById(R.id.ll_color_green);
        ll_color_blue = findViewById(R.id.ll_color_blue);
        switchButton = findViewById(R.id.switch_button);
        // Switching on sends StartFunc and posts MSG_PLAYTYPE_SUCCESS. Switching off sends
        // StopFunc. Both branches reset the panels to the neutral ll_color view, so a previously
        // chosen color is cleared.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                if (BooleanSwitchButton) {
                    // The value is set before the message is queued, so the handler sees 4 and
                    // takes its neutral-panel branch rather than a color branch.
                    Instruction_number = 4;
                    Message msg1 = new Message();
                    msg1.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg1);
                    int[] param = new int[]{};
                    postRpc("StartFunc", 1, param, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                } else {
                    Instruction_number = 5;
                    int[] param = new int[]{};
                    postRpc("StopFunc", 1, param, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });
        // The address is stored here and then read by onResume and by every postRpc call to build
        // their URLs.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // The timer starts with no delay and runs every 50 ms for the life of the activity.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Only the flag stops the timer's work here. The Timer thread itself keeps firing until
        // onDestroy.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The empty page is loaded before clearCache and destroy so that the WebView drops the
        // open stream first.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        // The field is cleared after destroy, so any later use of mVideoView in this instance
        // would find null.
        mVideoView = null;
        timerShow.cancel();
        // This drops any queued hide or heartbeat messages so they are not handled after the views
        // are gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setVideoViewTouch() {
        // Touching either the video or its container shows the title bar again and restarts its
        // idle countdown. Returning true consumes the touch.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Line_Tracking_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {
                                               Log.d("niubility", "点点点");
                                               titleLayout.setVisibility(View.VISIBLE);
                                               synchronized (AiNex_Line_Tracking_Activity.this) { cntTitle = 0; }
                                               return true;

                                           }
                                       }
        );
    }

    /**
     * The stream is reloaded on every resume, so returning from the background reconnects the
     * video. LoadFunc with the argument 4 is then sent to the device each time.
     */
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        super.onResume();

        // The flag is cleared only after the stream URL is loaded, which lets the timer ticks
        // resume.
        stopFlag = false;
        int[] param = new int[]{4};
        postRpc("LoadFunc", 1, param, null, null);

    }

    /**
     * On a background thread, this downloads a single snapshot frame and saves it as a JPEG in
     * SearchDeviceActivity.photofile_path. Any exception inside the block is caught and ignored,
     * so no file is written and no message appears.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String urlBmp = "http://";
                    urlBmp += _deviceIp;
                    urlBmp += ":8080/?action=snapshot";
                    URL url = new URL(urlBmp);
                    InputStream is = url.openStream();
                    if (null != is) {
                        bmp = BitmapFactory.decodeStream(is);
                        Log.d("niubility", "bmp : =" + bmp);
                        is.close();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String dateTime = sdf.format(new Date(System.currentTimeMillis()));
                        // The next serial is one more than the highest number found in existing
                        // names. A name is read between the first "_" and the first double space.
                        // For example, with "IMG _03  10-00-00.jpg" and "IMG _07  10-05-00.jpg"
                        // present, the new serial is 8.
                        int serial_number = 1;
                        File files = new File(SearchDeviceActivity.photofile_path);
                        File[] fs = files.listFiles();
                        int num = fs.length;
                        for (int i = 0; i < num; i++) {
                            int kh_index = fs[i].getName().indexOf("_");
                            int slmx_index = fs[i].getName().indexOf("  ");
                            String serial_number_string = fs[i].getName().substring(kh_index + 1, slmx_index);
                            if (Integer.parseInt(serial_number_string) >= serial_number) {
                                serial_number = Integer.parseInt(serial_number_string) + 1;
                            }
                        }
                        // Serials below 10 get a leading zero, so 8 becomes "IMG _08
                        // HH-mm-ss.jpg". That keeps the name format that the scan above parses.
                        if (serial_number < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + serial_number
                                    + "  " + dateTime + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + serial_number
                                    + "  " + dateTime + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting for Bitmap.compress. The
                            // stream is flushed and closed separately so that a flush failure
                            // still lets close run.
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

    private void postRpc(String rpc_name, int rpc_type, int[] params_integer,
                         String[] params_string, float[] params_decimal) {
        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, rpc_name).tag(this).
                type(rpc_type).params_array(params_integer, params_string, params_decimal).RPC();

    }

    @Override
    public void onBackPressed() {
        int[] param = new int[]{};
        postRpc("UnloadFunc", 1, param, null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_take_photo: {
                // DisplayUtils.getBitmap returns whether the WebView capture was saved. On
                // success, the toast appends the photo folder path to the message.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)
                            + (SearchDeviceActivity.photofile_path),
                            Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Same exit path as the back key: UnloadFunc is sent, then the activity finishes.
            case R.id.left_button: {
                int[] param = new int[]{};
                postRpc("UnloadFunc", 1, param, null, null);
                finish();
            }
            break;
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
            }
            break;

            case R.id.bt_black:
                // Color buttons do nothing except warn while tracking is off or was never started.
                // They also require the switch to be on, so both checks must pass before
                // SetVisualPatrolColor is sent.
                if (Instruction_number == 0 || Instruction_number == 5) {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
                } else {
                    if (BooleanSwitchButton) {
                        Instruction_number = 2;
                        postRpc("SetVisualPatrolColor", 2, null, new String[]{"black"}, null);
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        // Black lights the ll_color_green panel, and white lights ll_color_blue.
                        // The panel chosen here matches the handler's cases for values 2 and 3.
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.VISIBLE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.bt_white:
                if (Instruction_number == 0 || Instruction_number == 5) {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
                } else {
                    if (BooleanSwitchButton) {
                        Instruction_number = 3;
                        postRpc("SetVisualPatrolColor", 2, null, new String[]{"white"}, null);
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.bt_red:
                Log.d("niubility", "Instruction_number : =" + Instruction_number);
                if (Instruction_number == 0 || Instruction_number == 5) {
                    Toast.makeText(getBaseContext(), R.string.please_open_line_tracking, Toast.LENGTH_SHORT).show();
                } else {
                    if (BooleanSwitchButton) {
                        Instruction_number = 1;
                        postRpc("SetVisualPatrolColor", 2, null, new String[]{"red"}, null);
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_green.setVisibility(View.GONE);
                        ll_color_blue.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Each 50 ms tick runs three independent counters. The title bar is hidden after more than 500
     * visible ticks (about 25 s without a touch). MSG_SEND_TASK is sent on every tick, and
     * MSG_HALF_SECOND on every sixth tick (300 ms).
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Returning before the lock also skips the heartbeat messages, so no Heartbeat RPC
                // is sent while paused.
                if (stopFlag) return;
                synchronized (AiNex_Line_Tracking_Activity.this) {
                // getVisibility is read off the UI thread here. The lock guards only cntTitle, not
                // the view.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        // The count is reset after sending so that at most one hide message is
                        // queued per countdown.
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
                if (timerCnt >= 6) {
                    Message msg3 = new Message();
                    msg3.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg3);
                    timerCnt = 0;
                }

            }
        }, 0, 50);

    }

    /**
     * Runs on the main thread and is the only place that reacts to the timer. View changes from
     * the timer thread are routed through here.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;

                case MSG_PLAYTYPE_SUCCESS: {
                    // On success the current mode is saved into selectModeBck so that
                    // MSG_PLAYTYPE_FAIL can restore it.
                    selectModeBck = selectMode;
                    // The branches map Instruction_number to the panel shown. Value 0 shows the
                    // neutral panel with a success toast, 4 and 5 show it silently, and 1, 2 and 3
                    // show the red, green and blue panels.
                    switch (Instruction_number) {
                        case 0:
                            Toast.makeText(getBaseContext(), R.string.play_success, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;

                        case 4:
                        case 5:
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 1:
                            Toast.makeText(getBaseContext(), R.string.start_tracking_colors, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast.makeText(getBaseContext(), R.string.start_tracking_colors, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.VISIBLE);
                            ll_color_blue.setVisibility(View.GONE);
                            break;
                        case 3:
                            Toast.makeText(getBaseContext(), R.string.start_tracking_colors, Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_green.setVisibility(View.GONE);
                            ll_color_blue.setVisibility(View.VISIBLE);
                    }
                }
                break;

                case MSG_PLAYTYPE_FAIL: {
                    // Failure restores the saved mode. The toast is skipped while nothing has been
                    // chosen yet (value 0).
                    selectMode = selectModeBck;
                    if (Instruction_number != 0) {
                        Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                // 50ms
                case MSG_SEND_TASK: {
                    // Flips once per 50 ms tick. Nothing else in this class reads the flag.
                    m_TaskFlag = !m_TaskFlag;
                }
                break;

                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    // The RPC goes out on the seventh half-second message, then the count
                    // restarts. That gives 7 × 6 × 50 ms, so a Heartbeat is sent about every 2.1 s
                    // while not paused.
                    if (Heartbeat > 6) {
                        int[] param = new int[]{};
                        postRpc("Heartbeat", 1, param, null, null);
                        Heartbeat = 0;
                    }
                    break;
                }

            }
            // Returning true marks every message as handled, including unknown codes, so the
            // Handler does no further processing.
            return true;
        }
    }


}
