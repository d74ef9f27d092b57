/*
 * Drives a robot's object-tracking mode from a phone screen: it shows the robot's camera stream in
 * a WebView and talks to the robot over a WebSocket with JSON call_service requests. Each onResume
 * builds a fresh socket client, connects it on a background thread and sends the mode-enter
 * command; onPause closes it and nulls the field. A 50 ms Timer produces ticks that the
 * main-thread Handler turns into a heartbeat every two seconds and an auto-hide of the title bar.
 * To pick a target colour the user drags a picker over the video, and the tapped point is sent as
 * fractions of the video size. The app then polls get_target_color until handleRecvMsg gets a
 * reply, and paints that reply into the colour circle.
 */
package com.tellavan.wonder_ai.activity.JetAuto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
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

/**
 * Touch, switch and seek-bar listeners run on the UI thread. The Timer task, the socket callback
 * and the helper threads run elsewhere and reach the UI through mHandler.
 */
public class JetAutoObjectTrackingActivity extends Activity implements View.OnClickListener{
    /**
     * These are the codes for messages handled by MsgCallBack. The Timer, handleRecvMsg and other
     * threads post them to mHandler.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;   // 切换模式成功
    public static final int MSG_PLAYTYPE_FAIL = 8;      // 切换模式失败
    public static final int MSG_COUNT_CHANGE = 9;       // 刷新倒计时
    public static final int MSG_HIDE_COUNT = 10;        // 隐藏倒计时
    public static final int MSG_GET_COLOR_SUCCESS = 11;        // 获取物料颜色成功
    public static final int MSG_GET_COLOR_FAIL = 12;        // 获取物料颜色失败
    /**
     * WebView that plays the robot's camera stream. It is reloaded on every onResume and destroyed
     * in onDestroy.
     */
    private WebView mVideoView;
    private Bitmap bmp;
    private Handler mHandler;
    /**
     * Robot address taken from the "deviceip" intent extra. It is used for the stream URL, the
     * snapshot URL and the WebSocket URI.
     */
    private String _deviceIp = "";
    private String url;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private TextView titleTv;
    //定时计数，每半秒产生一次定时事件
    private int timerCnt = 0;
    //心跳计数
    private int Heartbeat = 0;
    //选择播放类型的控件。0、1、2=待机、line巡线、detect目标追踪、speed定速巡线
    private int selectMode = 0,selectModeBck = 0;
    //定时器自动隐藏控件
    private int cntTitle = 0;
    /**
     * A single timer that schedules the show/hide task every 50 ms. It is cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    //是否按下home键
    private boolean stopFlag = false;
    private int timerURL = 0;
    //用于标识设备重连时的标志
    private boolean resumeSetCheck = false;
    /**
     * Replaced with a new client on each onResume and set to null in onPause. The connecting
     * thread compares its own client against this field to find out whether it is stale.
     */
    JWebSocketClient client;
    // 服务名：服务名
    private String service = "object_tracking";
    /**
     * Only MSG_SEND_TASK reads or flips this flag.
     */
    private boolean m_TaskFlag;
    /**
     * The last coordinates passed to sendColorXY. A repeat of the same point is not sent again.
     */
    private float preX = 0, preY = 0;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    /**
     * True while the picker is shown. The video touch listener then moves the picker instead of
     * showing the title bar.
     */
    private boolean startGetColor = false;
    private LinearLayout instructionLayout;
    private ColorCircle colorCircle;
    private Button getColorBtn;
    private int startGetColorCnt = 0;
    private ImageView circlePicker;
    /**
     * Set by handleRecvMsg when a colour reply arrives. The polling thread in onClick reads it to
     * stop early.
     */
    private boolean hasGetColor = false;

    private SeekBar colorSeek;
    /**
     * The colour threshold in the range 0.05 to 1.05 if the seek bar's max is 100. It is stored in
     * SharedPreferences under "jetauto_follow_color".
     */
    private double colorValue = 0.35;
    private TextView colorThresholdValueTv;
    private SharedPreferences sp;
    private SwitchButton switchButton;
    private int red, blue, green;
    /**
     * The picked point in video-view pixels. colorY already has offsetY subtracted from it.
     */
    private float colorX = 0, colorY = 0;
    /**
     * Vertical offset in pixels between the touch coordinates and the picker position. It is
     * subtracted from touch Y before that value is stored or used to place the picker.
     */
    private int offsetX = 0, offsetY = 80;
    /**
     * Video size derived from the WebView height. The width assumes a 4:3 frame.
     */
    private int videoWidth = 0, videoHeight = 0;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_driving);
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.ros_car_title4);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial zoom as a percent, taking the smaller of a height fit and a width fit. For
        // example, a 1080-high screen gives 100*980/480 ≈ 204. A 1920-wide screen gives
        // 100*3*1920/2688 ≈ 214. So the zoom is set to 204.
        double scale_y = 100 * (double) (MainActivity.screenHigh - 100) / (double) 480;
        double scale_x = 100 * (double) 3 * MainActivity.screenWidth / (double) 2688;
        mVideoView.setInitialScale((int) Math.min(scale_y, scale_x));

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);

        switchButton = findViewById(R.id.switch_button);
        // Turning the switch on sends a start-running request. Turning it off sends a stop request
        // unless the change came from the reset in onResume.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the flag here means a flag left over from onResume cannot swallow a
                    // later real switch-off by the user.
                    resumeSetCheck = false;
                } else {
                    // onResume sets resumeSetCheck right before setChecked(false). This lets that
                    // programmatic reset skip the stop request and the toast, and it clears the
                    // flag.
                    if(resumeSetCheck){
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

        sp= this.getSharedPreferences("jetauto", Context.MODE_PRIVATE);
        colorValue = sp.getFloat("jetauto_follow_color", 0.35f);
        // Rounds the stored float to two decimals. Reading a float back widens it to double and
        // can show a value like 0.3499999940395355.
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Maps the value to progress with progress = value*100 - 5, so 0.35 gives 30. This runs
        // before the listener is registered, so the stored value is not sent to the robot at
        // startup.
        colorSeek.setProgress((int)Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above: progress 30 gives (30+5)/100 = 0.35. The unrounded
                // value is sent and saved, and only the label shows the rounded one.
                double value = (progress + 5) / 100.0;
                sendColorThreshold(value);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;
                // commit() writes the preference synchronously on every progress step.
                sp.edit().putFloat("jetauto_follow_color", (float) colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        setVideoViewTouch();




        SetTimerTaskShowHide();
    }



    @Override
    protected void onResume() {
        // MJPEG stream of the tracking result image from the robot's port 8080. It is reloaded on
        // each resume because onPause does not stop it.
        url = "http://";
        url += _deviceIp;
        url += (":8080/stream?topic=/object_tracking/image_result");
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // This must come before setChecked(false) so that the switch-off listener sees the flag
        // and does not send a stop request.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // Each incoming text frame is logged and passed to handleRecvMsg.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // Captures this particular client. If onPause or a later onResume replaces the field while
        // connectBlocking waits, the thread notices and closes the orphan.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it must stay off the UI thread.
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // The mode-enter command is sent only once this client is both current and
                        // open.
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
        // Closing the socket here pairs with the fresh client made in onResume. stopFlag then
        // makes the Timer task skip its work until the next resume.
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
        // Loads a blank page before clearing the cache and destroying the WebView. mVideoView is
        // null afterwards, so nothing may touch it after onDestroy.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer stops future ticks. Removing the Handler's callbacks drops any
        // queued hide or heartbeat messages that would touch views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only replies whose "service" contains get_target_color are used. A frame without a "service"
     * key makes getString throw, and the catch below swallows it.
     */
    private void handleRecvMsg(String msg){
        Log.d("objtrack4", msg);

        try{
            JSONObject obj = new JSONObject(msg);
            if (obj.getString("service").contains("get_target_color")) {
                JSONObject values = obj.getJSONObject("values");
                Boolean success = values.getBoolean("success");
                String message = values.getString("message");
                if (success) {
                    // The message is expected to be "R,G,B" in decimal. Any other part count posts
                    // the failure toast. A non-numeric part throws and is swallowed, so no toast
                    // appears.
                    String[] colorStr = message.split(",");
                    if (colorStr.length == 3) {
                        int color = 0;
                        // Packs an opaque ARGB int. For example, "255,128,0" gives 0xFF000000 |
                        // 0xFF0000 | 0x8000 | 0x00 = 0xFFFF8000.
                        color |= 0xff<<24;
                        color |= Integer.parseInt(colorStr[0])<<16;
                        color |= Integer.parseInt(colorStr[1])<<8;
                        color |= Integer.parseInt(colorStr[2]);
                        onColorChanged(color);
                        // This tells the polling thread started in onClick to stop sending
                        // get_target_color.
                        hasGetColor = true;
                        Message message1 = new Message();
                        message1.what = MSG_GET_COLOR_SUCCESS;
                        // The toast is routed through mHandler, whose callbacks run on the thread
                        // that created it in onCreate.
                        mHandler.sendMessage(message1);
                        // Resets the half-second tick counter, so the next MSG_HALF_SECOND comes a
                        // full 500 ms later.
                        timerCnt = 0;
                    } else {
                        Message message1 = new Message();
                        message1.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(message1);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    public void setVideoViewTouch() {
        // Touching the area around the video shows the title bar and restarts its 25 s auto-hide
        // count. Returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // cntTitle is shared with the Timer thread, so the reset takes the same activity
                // lock the Timer task uses.
                synchronized (JetAutoObjectTrackingActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        // Returning false lets the WebView still handle each event after this listener has looked
        // at it.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Outside picking mode, a tap on the video only shows the title bar.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetAutoObjectTrackingActivity.this) { cntTitle = 0; }
                } else {
                Log.i("objtrack5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                Log.i("objtrack5", "x:" + event.getX() + "----y:" + event.getY());
                Log.i("objtrack5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                Log.i("objtrack5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);

                    // Each event (down, move or up) updates the picked point, so the last one
                    // before confirming is the point that gets sent.
                    colorX = event.getX();
                    // Shifts touch Y up by offsetY and floors it at 25. For example, y = 300 gives
                    // 220, and y = 90 gives 10, which becomes 25.
                    colorY = (event.getY() - offsetY > 25) ? event.getY() - offsetY : 25;

                    // videoWidth is derived from the height, not the view width. For example, a
                    // height of 720 gives a width of 957.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    // 按4:3比例由视频高度推算宽度
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
                Log.i("objtrack5", "video_width:" + videoWidth + "----video_height:" + videoHeight);

                // Only move events reposition the picker, and only inside the box from (0,0) to
                // (videoWidth-25, videoHeight+offsetY-25).
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth - 25, videoHeight + offsetY - 25)) {
                        // Places the picker 25 px left of and above the touch in parent
                        // coordinates. Near the top (y < offsetY+25) it is pinned to the video's
                        // top edge.
                        float dx = event.getX() + mVideoView.getLeft() - 25,
                                dy = event.getY() < offsetY + 25 ? mVideoView.getTop() : event.getY() + mVideoView.getTop() - 25 - offsetY;
                        // A negative position is replaced by the video's left or top edge.
                        circlePicker.setX(dx > 0 ? dx : mVideoView.getLeft());
                        circlePicker.setY(dy > 0 ? dy : mVideoView.getTop());
                        Log.i("objtrack5", "区域里");
                    } else {
                        Log.i("objtrack5", "区域外 ");
                    }
                }
                }
                return false;
            }
        });
    }

    /**
     * The pixel point is normalised to two-decimal fractions of the video size. For example, (480,
     * 220) on a 957×720 video gives x = 0.50 and y = 0.31. videoWidth and videoHeight must already
     * be set, which the choose_color_btn branch does when picking starts.
     */
    private void sendColorXY(float targetX, float targetY) {
        // Exact float equality with the last sent point skips the request, so re-confirming the
        // same spot sends nothing.
        if (targetX == preX && targetY == preY)  return;
        preX = targetX;
        preY = targetY;
        // Divides a float by an int, so a zero size would give Infinity or NaN rather than
        // throwing. keep2DoubleValue then returns it unchanged.
        double x = keep2DoubleValue(targetX / videoWidth), y = keep2DoubleValue(targetY / videoHeight);
        try {
            JSONObject root = new JSONObject();
            root.put("op", "call_service");
            root.put("service", "/object_tracking/set_target_color");
            JSONObject args = new JSONObject(), data = new JSONObject();
            data.put("x", x);
            data.put("y", y);
            data.put("z", 0);
            args.put("data", data);
            root.put("args", args);
            System.out.println(root.toString());

            // If the socket is closed or null the request is dropped quietly. Any JSON error is
            // also swallowed.
            if (client != null && client.isOpen()) {
                client.send(root.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the same set_target_color request as sendColorXY, with -1 for both coordinates. It
     * skips the duplicate check and does not update preX and preY.
     */
    private void sendClearColor() {
        try {
            JSONObject root = new JSONObject();
            root.put("op", "call_service");
            root.put("service", "/object_tracking/set_target_color");
            JSONObject args = new JSONObject(), data = new JSONObject();
            data.put("x", -1);
            data.put("y", -1);
            data.put("z", 0);
            args.put("data", data);
            root.put("args", args);
            System.out.println(root.toString());

            if (client != null && client.isOpen()) {
                client.send(root.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends get_target_color with empty args. The reply comes back asynchronously through
     * onMessage to handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject root = new JSONObject();
            root.put("op", "call_service");
            root.put("service", "/object_tracking/get_target_color");
            JSONObject args = new JSONObject();
            root.put("args", args);
            System.out.println(root.toString());

            if (client != null && client.isOpen()) {
                client.send(root.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the threshold as the bare "data" argument of set_threshold. It is not rounded here.
     */
    private void sendColorThreshold(double value) {
        try {
            JSONObject root = new JSONObject();
            root.put("op", "call_service");
            root.put("service", "/object_tracking/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", value);
            root.put("args", args);
            System.out.println(root.toString());

            if (client != null && client.isOpen()) {
                client.send(root.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rounds to two decimals, half-up, through BigDecimal.
     */
    private double keep2DoubleValue(double value) {
        try {
            // new BigDecimal(double) keeps the exact binary value. So 0.355, stored as
            // 0.35499999…, rounds to 0.35 and not 0.36.
            BigDecimal b = new BigDecimal(value);
            double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            return f1;

        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached only when BigDecimal rejects the input (NaN or infinite), and the input is then
        // returned unchanged.
        return value;
    }

    /*
     * 通过URL获得位图
     * */
    private void getBitmap() {
        // Network and file I/O run on a worker thread. Any exception ends the thread without a
        // message.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Fetches one JPEG frame of the same topic from the snapshot endpoint.
                    String currentURL = "http://" + _deviceIp;
                    currentURL += ":8080/snapshot?topic=/object_tracking/image_result";
                    URL myFileUrl = new URL(currentURL);
                    InputStream is = myFileUrl.openStream();
                    if(is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss");
                        String date = dateFormat.format(new Date(System.currentTimeMillis()));
                        // Reads the existing photos to find the next serial number.
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        //获取最新的图片序号
                        int serial = 1;
                        for (File file:files) {         //遍历文件，选择最新序号+1作为序号
                            // Serial is the text between the first "_" and the first double space
                            // of each name. For example, "IMG _07  …" and "IMG _12  …" give serial
                            // 13. A name that doesn't match this pattern throws and ends the save.
                            int x = file.getName().indexOf("_");
                            int y = file.getName().indexOf("  ");
                            String str = file.getName().substring(x + 1, y);
                            if (Integer.parseInt(str) >= serial)
                                serial = Integer.parseInt(str) + 1;
                        }
                        // Pads serials below 10 to two digits, so serial 5 becomes "_05".
                        if (serial < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + '/' + "IMG " + '_' + "0" + serial + "  " + date + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + '/' + "IMG " + '_' + serial + "  " + date + ".jpg");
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
                            // Clears the shared photofile field so the next save opens a fresh
                            // stream.
                            photofile = null;
                        }
                    }
                }catch(Exception e){
                }
            }
        }.start();
    }
    //保存照片的输出流
    private FileOutputStream photofile;

    /*
     * 结束socket链接
     * */
    private void disconnectAllSocket() {
        // The field is nulled in finally even if close() throws. This makes a connecting thread
        // started by onResume see that its client is stale.
        try {
            // 断开连接
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Asks the robot to leave the tracking mode before finishing. onPause then closes the
        // socket.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // One handler for the buttons that use this activity as their click listener. The ids are
        // matched by resource id.
        switch (view.getId()){
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean, and the toast shows the
                // save folder.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Same exit path as onBackPressed: the mode-exit command is sent if connected, then
            // the activity finishes.
            case R.id.left_button: // 返回主页面
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            //选取颜色
            case R.id.choose_color_btn:
                // The first press enters picking mode and the second confirms. The button text and
                // background swap to show which state it is in.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Computes the video size here as well, so sendColorXY can normalise even if
                    // the user confirms without touching the video.
                    videoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
                    // Starts the picker at the centre of the view, using integer halves. It is
                    // offset by 25 px in the same way as in the touch listener.
                    colorX = mVideoView.getWidth() / 2;
                    colorY = mVideoView.getHeight() / 2;
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    // Clearing the flag before sending makes sure an old reply does not end the
                    // new poll loop at once.
                    hasGetColor = false;
                    // Sends the picked point first. The robot then samples that spot, and the poll
                    // below reads back the result.
                    sendColorXY( colorX, colorY);

                    // Waits 500 ms, then sends get_target_color up to 10 times at 100 ms
                    // intervals. So it polls for about 1.5 s at most, or until handleRecvMsg sets
                    // hasGetColor.
                    new Thread("sendThread") {
                        public void run() {
                            try {
                                Thread.sleep(500);
                                for (int i = 0; i < 10; i++) {
                                    // Consumes the flag so it is false again for the next pick.
                                    if (hasGetColor) {
                                        hasGetColor = false;
                                        break;
                                    }
                                    sendGetColorCmd();
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Splits the packed colour into its channel fields and paints the colour circle. The alpha
     * byte is ignored for the fields but kept in the colour passed to the circle.
     */
    public void onColorChanged(int color) {
        red = (color & 0xFF0000) >> 16;
        green = (color & 0x0000FF00) >> 8;
        blue = (color & 0x000000FF);

        Log.d("objtrack2", "R : = " + red);
        Log.d("objtrack2", "G : = " + green);
        Log.d("objtrack2", "B : = " + blue);

        colorCircle.setCircleColor(color);
    }

    /**
     * Runs on the Handler's thread. It turns posted message codes into view changes and heartbeat
     * sends, and it returns true for every code.
     */
    class MsgCallBack implements Handler.Callback{

        @SuppressLint("DefaultLocale")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_PLAYTYPE_SUCCESS:  //切换模式成功
                    // On success the current mode is kept as the fallback. On failure the mode is
                    // rolled back to it.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:    //切换模式失败
                    selectMode = selectModeBck;
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                // This arrives every 500 ms, so counting to 4 sends one heartbeat about every 2 s
                // while the socket is open.
                case MSG_HALF_SECOND: // 半秒定时信号，每两秒发送一次心跳
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_DISTANCE_UPDATA:

                    break;
                case MSG_COUNT_CHANGE:
                    // Integer division counts down in whole seconds. Counts 0 to 19 show "5s", and
                    // 20 shows "4s".
                    countDownTv.setText(String.valueOf(5 - startGetColorCnt / 20) + "s");
                    break;
                case MSG_HIDE_COUNT:
                    // Swaps the countdown for the instruction panel.
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    }
    /**
     * Schedules one task on timerShow that runs every 50 ms, starting at once. It does nothing
     * while stopFlag is set after onPause.
     */
    private void SetTimerTaskShowHide(){
        TimerTask task = new TimerTask() {
            public void run() {
                if (stopFlag)
                    return;
                // 隐藏表视图
                synchronized (JetAutoObjectTrackingActivity.this) {
                // Counts ticks only while the title bar is visible. At 501 ticks, about 25 s, it
                // posts a hide message. A hidden bar resets the count.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {  // 约25S后隐藏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                // 半秒事件
                timerCnt++;
                // Ten 50 ms ticks make the 500 ms MSG_HALF_SECOND pulse.
                if (timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND; //定时器事件
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        };
        // Timer tasks run on the timer's own thread, which is why views are changed only through
        // mHandler.
        timerShow.schedule(task, 0, 50);//缺省50ms
    }

    /**
     * 判定触摸点是否位于指定的矩形中
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     * @param xMin 矩形左边
     * @param yMin 矩形上边
     * @param xMax 矩形右边
     * @param yMax 矩形下边
     * @return 是否在矩形中
     */
    private boolean pointInRect(float x, float y, float xMin,
                                float yMin, float xMax, float yMax) {

        // All four bounds are inclusive, so a point exactly on an edge counts as inside. For
        // example, x = xMax passes.
        if (x < xMin) { // 小于矩形的左侧边界
            return false;
        }
        if (x > xMax) { // 大于矩形的右侧边界
            return false;
        }

        if (y < yMin) { // 小于矩形的上侧边界
            return false;
        }
        if (y > yMax) { // 大于矩形的下侧边界
            return false;
        }

        return true;
    }

    /**
     * Same inclusive test with the rectangle anchored at (0,0) and sized by the two arguments. The
     * arguments shadow the fields of the same names.
     */
    private boolean pointInRect(float x, float y, int videoWidth, int videoHeight) {

        if (x < 0) { // 小于矩形的左侧边界
            return false;
        }
        if (x > videoWidth) { // 大于矩形的右侧边界
            return false;
        }
        if (y < 0) { // 小于矩形的上侧边界
            return false;
        }
        if (y > videoHeight) { // 大于矩形的下侧边界
            return false;
        }
        return true;
    }


}
