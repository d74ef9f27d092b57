/*
 * Runs a color-based object-tracking screen for a device at the IP passed in the intent: a WebView
 * shows the device's video stream from port 8080, and a WebSocket on port 9090 carries JSON
 * call_service commands and replies. The user drags a picker over the video to choose a target
 * color. Confirming sends the point as fractions of the frame, then polls get_target_color until
 * the reply paints the color swatch. A seek bar sends and persists a match threshold, and a switch
 * starts or stops tracking. A 50 ms timer posts to a main-thread handler to auto-hide the title
 * bar and send a heartbeat, so UI, timer and socket threads share several fields.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.weight.ColorCircle;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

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

public class SpiderObjTracking extends Activity implements View.OnClickListener {
    /**
     * Message codes for MsgCallBack; the timer thread, the socket thread and the confirm polling
     * path post them so that view updates run on the main thread.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;
    public final static int MSG_COUNT_CHANGE = 9;
    public final static int MSG_HIDE_COUNT = 10;
    public final static int MSG_GET_COLOR_SUCCESS = 11;
    public final static int MSG_GET_COLOR_FAIL = 12;
    /**
     * Built in onCreate on the main thread, so every message it receives is handled there;
     * onDestroy clears its queue.
     */
    private Handler mHandler;
    JWebSocketClient client;
    private TextView titleTv;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private ColorCircle colorCircle;
    private LinearLayout videoLayout;
    private Button getColorBtn;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private ImageView circlePicker;
    private LinearLayout instructionLayout;
    private SwitchButton switchButton;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;

    private String _deviceIp = "";
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Only toggled by MSG_SEND_TASK; nothing in this class reads it.
     */
    private boolean m_TaskFlag;
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private int timerURL = 0;
    /**
     * Set by onResume just before it unchecks the switch, so that this programmatic uncheck does
     * not send a stop command or show a toast; the listener clears it on the next change.
     */
    private boolean resumeSetCheck = false;
    /**
     * Mode name passed to the JSONutils mode enter, exit, running and heartbeat messages.
     */
    private String service = "object_tracking";
    private String url;
    /**
     * Last coordinates sent by sendColorXY, so an unchanged point is not sent twice.
     */
    private float preX = 0, preY = 0;
    /**
     * True while the picker is shown; it switches the video touch handler from showing the title
     * to moving the picker.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Written by the socket thread when a color reply parses and read by the polling thread after
     * confirm; once true it ends the get_target_color polling.
     */
    private boolean hasGetColor = false;
    /**
     * Match threshold from 0.05 to 1.05 via the seek bar, saved under "rosspider_follow_color".
     */
    private double colorValue = 0.35;
    private SharedPreferences sp;

    private int red;
    private int blue;
    private int green;

    private FileOutputStream photofile;
    private Bitmap bmp;
    // 保存当前选择的图像的位置
    private float colorX = 0, colorY = 0;
    // 显示的图片相对于控件的偏移
    private int offsetX = 0;
    private int offsetY = 80;       // 如果不为0，则判断范围与实际显示要差一个offsetY
    /**
     * Frame size in view pixels, computed from the WebView's height at a 16:10 ratio; sendColorXY
     * divides by these to get fractions.
     */
    private int videoWidth = 0, videoHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color);

        mHandler = new Handler(new MsgCallBack());
        _deviceIp = this.getIntent().getStringExtra("deviceip");

        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.jetspider_title5);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);
        // The initial zoom percent is the smaller of two screen-based scales. For example,
        // screenHigh 1080 gives (1080-100)*100/400 = 245, screenWidth 1920 gives 1920*300/2688 ≈
        // 214.3, so the scale set is 214.
        double maxW = (MainActivity.screenHigh - 100) * 100.0 / 400.0;
        double maxW2 = MainActivity.screenWidth * 3 * 100.0 / 2688.0;
        maxW = Math.min(maxW, maxW2);
        mVideoView.setInitialScale((int) maxW);

        colorCircle = (ColorCircle) findViewById(R.id.color_circle);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        getColorBtn = (Button) findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        countDownTv = (TextView) findViewById(R.id.count_down_tv);
        circlePicker = (ImageView) findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);

        // Checking the switch sends a running=true command when the socket is open; unchecking
        // sends running=false, unless the uncheck came from onResume.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    //设备开始跟随
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // 获取保存的阈值
        sp = getSharedPreferences("rosspider", Activity.MODE_PRIVATE);
        // The saved value is a float, so 0.35f is read back as about 0.3499999940;
        // keep2DoubleValue rounds it back to 0.35 for display.
        colorValue = sp.getFloat("rosspider_follow_color", 0.35f);
        //colorValue为0.00~1.00
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = (TextView) findViewById(R.id.color_threshold_tv);
        colorSeek = (SeekBar) findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Progress p stands for the threshold (p+5)/100, so 0.35 maps to round(35)-5 = 30. The
        // listener is attached after this call, so this initial setProgress sends nothing.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                //0-100
                double value = (i + 5) / 100.0;
                // Each progress step sends a threshold at once. For example, progress 30 gives
                // (30+5)/100 = 0.35, so dragging the bar sends one command per step.
                sendColorThreshold(value);
                //(0.00-1.00)
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;
                // commit() writes synchronously on every step, so the last value dragged to
                // survives a restart.
                sp.edit().putFloat("rosspider_follow_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setVideoViewTouch();
        // Starts the 50 ms timer once per activity; it is cancelled only in onDestroy.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Reloads the stream and builds a new socket on every resume, because onPause disconnects
        // the previous one.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_tracking/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        resumeSetCheck = true;
        // The tracking switch always starts unchecked after a resume; resumeSetCheck swallows the
        // resulting uncheck event.
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }

        };
        // The thread keeps its own reference so it can tell whether a later resume has replaced
        // client while connectBlocking was waiting.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // A stale connection that finished after being replaced is closed instead of
                    // being used; only the current client announces the mode with modeEnter.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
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
        // 断开服务器连接
        WebSocketUtils.disconnectAllSocket(client);

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading empty HTML before destroying stops the stream; cancelling the timer and clearing
        // the handler queue stop timer work and queued messages from reaching views after
        // teardown.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();

        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the main thread and does every view update requested from other threads; codes with
     * an empty case are ignored.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                // Arrives every 500 ms, so a heartbeat goes out on every fourth one, which is
                // every 2 s while the socket is open.
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                // selectModeBck holds the last confirmed mode, so a failure reverts selectMode to
                // it.
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_COUNT_CHANGE:
                    // Shows whole seconds left out of five at 20 counts per second. For example,
                    // startGetColorCnt 45 gives 5 - 45/20 = 5 - 2, shown as "3s".
                    countDownTv.setText(String.valueOf(5 - startGetColorCnt / 20) + "s");
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    ToastUtils.showToast1(getBaseContext(), getString(R.string.getting_color_success));
                    break;
                case MSG_GET_COLOR_FAIL:
                    ToastUtils.showToast1(getBaseContext(), getString(R.string.getting_color_failed));
                    break;
            }
            return true;
        }
    }

    /**
     * Called on the socket's message thread. Only replies whose service contains
     * "get_target_color" are handled, and parse errors such as a missing key or a non-numeric part
     * are caught and printed.
     */
    private void handleRecvMsg(String msg) {
        Log.d("tellavan4", msg);
        try {
            JSONObject msgRecv = new JSONObject(msg);
            String recv_service = msgRecv.getString("service");
            if (recv_service.contains("get_target_color")) {
                JSONObject value = msgRecv.getJSONObject("values");
                Boolean success = value.getBoolean("success");
                String message = value.getString("message");
                // A reply with success false is ignored with no toast; only a success with a
                // message that does not split into three parts reports failure.
                if (success) {
                    String[] rgbStr = message.split(",");

                    if (rgbStr.length == 3) {
                        // Packs "r,g,b" into an opaque ARGB int. For example, "255,128,0" becomes
                        // 0xFFFF8000.
                        int rgb = 0xff000000 | (Integer.parseInt(rgbStr[0])) << 16
                                | (Integer.parseInt(rgbStr[1])) << 8
                                | Integer.parseInt(rgbStr[2]);
                        onColorChanged(rgb);
                        // Setting this flag ends the polling loop started by the confirm button.
                        hasGetColor = true;
                        Message msgToTimer = new Message();
                        msgToTimer.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msgToTimer);
                        timerCnt = 0;
                    } else {
                        Message msgToTimer = new Message();
                        msgToTimer.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msgToTimer);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Touches on the layout around the video show the title and restart its hide countdown;
     * cntTitle is locked because the timer thread counts it.
     */
    public void setVideoViewTouch() {
        //用于实现点击后视频上方悬浮标题显示
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (SpiderObjTracking.this) { cntTitle = 0; }
                return true;
            }
        });
        //点击选择颜色
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Outside pick mode a touch only shows the title. In pick mode each event updates
                // colorX and colorY, and only ACTION_MOVE events inside the frame move the picker.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (SpiderObjTracking.this) { cntTitle = 0; }
                } else {
                    Log.i("tellavan5", "w:" + view.getWidth() + "----h:" + view.getHeight());
                    Log.i("tellavan5", "x:" + motionEvent.getX() + "----y:" + motionEvent.getY());
                    Log.i("tellavan5", "videoLeft:" + mVideoView.getLeft()
                            + "----videoTop:" + mVideoView.getTop()
                            + "---videoRight:" + mVideoView.getRight()
                            + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("tellavan5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    colorX = motionEvent.getX();
                    // The point's Y is moved up by offsetY and kept at 25 or more; X is stored as
                    // touched, even when the point lies outside the frame.
                    colorY = motionEvent.getY() - offsetY > 25 ? motionEvent.getY() - offsetY : 25;

                    // 画面按16:10比例计算宽度
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int) (16 / 10.0 * (mVideoView.getBottom() - mVideoView.getTop()));

                    Log.i("tellavan5", "video_width:" + videoWidth + "----video_height:" + videoHeight);
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // The hit box covers the frame, minus the picker's 25 px half-size on the
                        // right and bottom and shifted down by offsetY. For example, height 600
                        // gives width 960 and bounds x 0..935, y 0..655.
                        if (pointInRect(motionEvent.getX(), motionEvent.getY(), 0, 0,
                                videoWidth - 25, videoHeight + offsetY - 25)) {
                            float x = motionEvent.getX() + mVideoView.getLeft() - 25;
                            float y;
                            // The picker's top-left is the touch point less 25 px, in parent
                            // coordinates; near the top it is pinned to the view's top edge, and
                            // negative results snap to the view's edges.
                            if (motionEvent.getY() < 25 + offsetY)
                                y = mVideoView.getTop();
                            else
                                y = motionEvent.getY() + mVideoView.getTop() - 25 - offsetY;
                            circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y > 0 ? y : mVideoView.getTop());
                            Log.i("tellavan5", "区域里");
                        } else {
                            Log.i("tellavan5", "区域外 ");
                        }
                    }
                }
                // Returning false passes the event on, so the WebView still receives it.
                return false;
            }
        });
    }

    // 发送选择颜色坐标
    private void sendColorXY(float x, float y) {
        // Exact float equality: confirming twice at the same point sends only the first time.
        if (x == preX && y == preY)
            return;
        preX = x;
        preY = y;

        //换算为相对画面的比例坐标
        double realX, realY;
        // Converts view pixels to fractions of the frame, rounded to two places. For example, x
        // 480 with videoWidth 960 gives 0.5, and y 300 with videoHeight 600 gives 0.5.
        realX = keep2DoubleValue(x / videoWidth);
        realY = keep2DoubleValue(y / videoHeight);

        try {
            // json格式：
            // {"op":"call_service","service":"/object_tracking/set_target_color","args":{"data":{"x":0.5,"y":0.5,"z":0}}}
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/object_tracking/set_target_color");
            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x", realX);
            data.put("y", realY);
            data.put("z", 0);
            args.put("data", data);
            object.put("args", args);
            System.out.println(object.toString());

            // Like the other senders here, it drops the command without notice when there is no
            // open socket, and it ignores JSON errors.
            if (client != null && client.isOpen()) {
                client.send(object.toString());
            }
        } catch (Exception e) {

        }

    }

    /**
     * Sends set_target_color with x and y of -1, the same service as sendColorXY with coordinates
     * outside the 0..1 range.
     */
    private void sendClearColor() {
        try {
            // json格式：
            // {"op":"call_service","service":"/object_tracking/set_target_color","args":{"data":{"x":-1,"y":-1,"z":0}}}
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/object_tracking/set_target_color");
            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x", -1);
            data.put("y", -1);
            data.put("z", 0);
            args.put("data", data);
            object.put("args", args);
            System.out.println(object.toString());

            if (client != null && client.isOpen()) {
                client.send(object.toString());
            }
        } catch (Exception e) {

        }
    }

    // 发送获取标定颜色的命令
    private void sendGetColorCmd() {
        try {
            // json格式：
            // {"op":"call_service","service":"/object_tracking/get_target_color","args":{}}
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/object_tracking/get_target_color");
            JSONObject args = new JSONObject();
            object.put("args", args);
            System.out.println(object.toString());

            if (client != null && client.isOpen()) {
                client.send(object.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * 发送阈值
     *
     * @param value 0~1
     */
    private void sendColorThreshold(double value) {
        try {
            // json格式：
            // {"op":"call_service","service":"/object_tracking/set_threshold","args":{"data":0.35}}

            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/object_tracking/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", value);
            object.put("args", args);
            System.out.println(object.toString());

            if (client != null && client.isOpen()) {
                client.send(object.toString());
            }
        } catch (Exception e) {

        }
    }

    // 保留两位小数
    private double keep2DoubleValue(double value) {
        double re = value;
        try {
            BigDecimal bg = new BigDecimal(value);
            BigDecimal bg1 = bg.setScale(2, BigDecimal.ROUND_HALF_UP);
            re = bg1.doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return re;
    }

    private void getBitmap() {
        // Fetches a single frame from the snapshot URL on a background thread and saves it as a
        // JPEG in SearchDeviceActivity.photofile_path; any failure ends the thread silently.
        new Thread() {
            @Override
            public void run() {
                try {
                    String v_url = "http://";
                    v_url += _deviceIp;
                    v_url += ":8080/snapshot?topic=/object_tracking/image_result";

                    InputStream in = new URL(v_url).openStream();
                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String photoname = format.format(new Date(System.currentTimeMillis()));
                        File f = new File(SearchDeviceActivity.photofile_path);
                        File[] files = f.listFiles();
                        int current = 1;
                        // The next number is one more than the highest number found between the
                        // first "_" and the first double space of each name. For example, existing
                        // 07 and 12 give 13. A name without that pattern throws and no photo is
                        // written.
                        for (File file : files) {
                            int index = file.getName().indexOf("_");
                            int index1 = (file.getName().indexOf("  "));
                            String str = file.getName().substring(index + 1, index1);
                            if (Integer.parseInt(str) >= current) {
                                current = Integer.parseInt(str);
                                current++;
                            }
                        }

                        // Numbers below 10 are padded to two digits, such as "IMG _05", and the
                        // time of day as HH-mm-ss follows after two spaces.
                        if (current < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _0" + current + "  " + photoname + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _" + current + "  " + photoname + ".jpg");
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
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * client is set to null in finally, even when close throws.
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
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                boolean photoStatus = false;
                // DisplayUtils.getBitmap reports success as a boolean, which picks the toast; on
                // success the toast shows the save folder.
                photoStatus = DisplayUtils.getBitmap(mVideoView);
                if (photoStatus) {
                    Toast.makeText(this.getBaseContext(), getString(R.string.video_take_photo_text) +
                            SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.choose_color_btn:
                // First press enters pick mode and centers the picker on the video view; the
                // second press confirms the point.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Centers the point on the video view; the picker is drawn 25 px up and left.
                    colorX = mVideoView.getWidth() / 2;
                    colorY = mVideoView.getHeight() / 2;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    // Cleared before polling so that only a reply arriving after this confirm can
                    // stop the loop.
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deep_button_pressed));
                    getColorBtn.setText(R.string.get_color);
                    // 画面按16:10比例计算宽度
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    // Recomputed here because sendColorXY divides by these sizes, and they are
                    // otherwise set only by touches in pick mode.
                    videoWidth = (int) (16 / 10.0 * (mVideoView.getBottom() - mVideoView.getTop()));
                    sendColorXY(colorX, colorY);
                    //获取颜色
                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                // Waits 500 ms after the coordinates are sent, then asks up to ten
                                // times 100 ms apart, so polling stops after about 1.5 s or at the
                                // first parsed color.
                                sleep(500);
                                for (int i = 0; i < 10; i++) {
                                    if (hasGetColor) {
                                        hasGetColor = false;
                                        return;
                                    }
                                    sendGetColorCmd();
                                    sleep(100);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }.start();
                }

                break;
        }

    }

    /**
     * Splits an ARGB int into channels and paints the swatch. For example, 0xFFFF8000 gives red
     * 255, green 128, blue 0.
     */
    public void onColorChanged(int color) {
        red = (0xff0000 & color) >> 16;
        green = (0x00ff00 & color) >> 8;
        blue = (0x0000ff & color);
        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);
        colorCircle.setCircleColor(color);
    }

    /**
     * The task runs every 50 ms on the Timer's own thread and only posts messages, so all view
     * changes happen in MsgCallBack.
     */
    private void SetTimerTaskShowHide() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (stopFlag)
                    return;
                synchronized (SpiderObjTracking.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title hides after 501 ticks of 50 ms, about 25 s, with no touch; any
                    // touch resets cntTitle to 0.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                }
                timerCnt++;
                // Ten ticks of 50 ms make the 500 ms MSG_HALF_SECOND that drives the heartbeat.
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        };
        timerShow.schedule(task, 0, 50);
    }

    /**
     * Bounds are inclusive on all four sides, so a point exactly on an edge counts as inside.
     */
    private boolean pointInRect(float x, float y, float left, float top, float right, float bottom) {
        if (x < left)
            return false;
        if (x > right)
            return false;
        if (y < top)
            return false;
        if (y > bottom)
            return false;
        return true;
    }

    /**
     * Same inclusive test with the box anchored at 0,0 and given by width and height.
     */
    private boolean pointInRect(float x, float y, int width, int height) {
        if (x < 0)
            return false;
        if (x > width)
            return false;
        if (y < 0)
            return false;
        if (y > height)
            return false;
        return true;
    }
}
