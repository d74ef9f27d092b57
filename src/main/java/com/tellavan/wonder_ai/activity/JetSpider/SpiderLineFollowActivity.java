/*
 * Runs a line-following screen for a networked device: a WebView shows the device's image stream
 * over HTTP on port 8080, and a WebSocket on port 9090 carries JSON service calls. onResume builds
 * a fresh socket client and connects it on a background thread, then sends mode-enter; onPause
 * disconnects it. A 50 ms Timer counts ticks to hide the title bar and to post a half-second
 * message, which the Handler turns into a heartbeat. To pick a target colour, the button toggles a
 * picker mode in which touches move a circle; confirming sends the point as fractions of the video
 * size and then polls get_target_color until a reply arrives on the socket thread. A seek bar
 * sends a colour threshold and saves it in SharedPreferences.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.weight.ColorCircle;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderLineFollowActivity extends Activity implements View.OnClickListener {
    /*----------------------------------------消息--------------------------------------------*/
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int  MSG_GET_COLOR_SUCCESS= 11;
    public static final int  MSG_GET_COLOR_FAIL= 12;
    /*----------------------------------------控件---------------------------------------------*/
    private WebView mVideoView;
    private TextView titleTv;
    private String _deviceIp = "";
    private SwitchButton switchButton;
    /*-----------------------------------------变量--------------------------------------------*/
    private  Handler  mHandler;
    /**
     * Counts 50 ms timer ticks; it is reset at 10, so MSG_HALF_SECOND is posted about every 500
     * ms.
     */
    private int timerCnt = 0;

    /**
     * Counts MSG_HALF_SECOND messages on the main thread; at 4 a heartbeat is sent and the count
     * restarts.
     */
    private int Heartbeat = 0;

    private int selectMode = 0;   //选择的模式
    private int selectModeBck = 0;
    /**
     * Counts 50 ms ticks while the title bar is visible; the timer thread and the touch listeners
     * both reset it while holding the activity's monitor.
     */
    private int cntTitle = 0;

    /**
     * Runs its task on its own thread, so UI changes are routed through mHandler; it is cancelled
     * in onDestroy.
     */
    Timer timerShow = new Timer();    //隐藏标题栏定时器

    private ImageView circlePicker;
    private TextView countDownTv;
    private Button getColorBtn;
    private LinearLayout instructionLayout, countDownLayout,videoLayout;
    private RelativeLayout titleLayout;

    /**
     * Replaced on every onResume; the connect thread compares its captured instance with this
     * field to spot a newer client.
     */
    JWebSocketClient client;

    private SharedPreferences sp;
    private String url;
    private FileOutputStream photofile;
    private Bitmap bmp; //所获得的bitmap对象


    private boolean stopFlag = false;

    private ColorCircle colorCircle;
    private int timerURL = 0;
    private boolean m_TaskFlag;

    /**
     * Set just before onResume forces the switch off, so the listener consumes it once instead of
     * sending a stop command.
     */
    private boolean resumeSetCheck = false;
    private String service = "line_following";

    private float preX = 0.0f,preY = 0.0f;
    /**
     * True while picker mode is active; in that mode WebView touches move the picker instead of
     * showing the title bar.
     */
    private boolean startGetColor = false;

    private int startGetColorCnt = 0;
    /**
     * Written by the socket thread when a valid colour arrives and read by the polling thread to
     * stop early.
     */
    private boolean hasGetColor = false;
    /**
     * Threshold shown to the user; the seek bar maps it as progress = value*100 - 5, so the
     * default 0.35 is progress 30.
     */
    private double colorValue = 0.35;
    private int red, green,blue;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    /**
     * Last touch point in WebView coordinates; it is sent as the target point when the picker is
     * confirmed.
     */
    private float colorX = 0.0f,colorY = 0.0f;
    /**
     * The picked point sits offsetY (80 px) above the finger, so the finger does not cover it.
     */
    private int offsetX = 0,offsetY = 80;
    /**
     * Estimated video size: the height is the view's height and the width is assumed to be 1.6
     * times that height.
     */
    private int videoWidth = 0, videoHeight = 0;

    /*----------------------------------------生命周期---------------------------------------*/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_color);

        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();

        _deviceIp = intent.getStringExtra("deviceip");  //获取IP地址

        this.titleTv = findViewById(R.id.title_text);
        this.titleTv.setText(R.string.jetspider_title4);
        titleLayout = findViewById(R.id.titleView);

        this.mVideoView = findViewById(R.id.video);             //初始化视频画面视图

        // Zoom is the smaller of two fits. For example, with screenHigh 900 the height fit is
        // (900-100)*100/400 = 200, and with screenWidth 1344 the width fit is 1344*300/2688 = 150,
        // so setInitialScale gets 150 percent.
        double videoHighPercent = (MainActivity.screenHigh - 100)*100/400.0;
        double videoWidePercent= MainActivity.screenWidth*3*100/2688.0;
        int scale = (int)Math.min(videoHighPercent,videoWidePercent);
        mVideoView.setInitialScale(scale);
        this.colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);

        switchButton = findViewById(R.id.switch_button);
        // Turning the switch on sends running=true; turning it off sends running=false. Either is
        // sent only when the socket is open.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    // Any user check clears a leftover reset flag, so a later uncheck sends its
                    // stop command.
                    resumeSetCheck = false;
                } else {
                    // 在onResume中复位开关时不发送停止指令
                    if(resumeSetCheck) {
                        // The flag is consumed once, so only the programmatic reset from onResume
                        // is skipped.
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Mode 0 is MODE_PRIVATE. The value is stored as a float, so reading it back into a double
        // can carry float error (0.35f widens to 0.3499999940...). keep2DoubleValue rounds that
        // back to 0.35.
        sp = getSharedPreferences("rosspider", 0);
        colorValue = sp.getFloat("rosspider_follow_color",0.35f);
        colorValue = keep2DoubleValue(colorValue);
        this.colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        this.colorSeek = findViewById(R.id.color_seekbar);
        this.colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Restores the seek bar before its listener is attached, so restoring the saved value
        // neither sends a threshold nor rewrites the preference.
        this.colorSeek.setProgress((int)Math.round(colorValue*100)-5);

        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Inverse of the mapping in onCreate: progress 30 gives (30+5)/100 = 0.35, and
                // progress 0 gives 0.05.
                double value = (i+5)/(double)100;
                // The raw value is sent; only the text shown is rounded to two places.
                SpiderLineFollowActivity.this.sendColorThreshold(value);
                SpiderLineFollowActivity.this.colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;
                // commit writes synchronously on every progress change, so the last position
                // dragged to is the one saved.
                sp.edit().putFloat("rosspider_follow_color",(float) colorValue).commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        this.setVideoViewTouch();    //设置视频画面触摸事件
        this.SetTimerTaskShowHide(); //定时任务
    }

    @Override
    protected void onResume() {
        // The stream URL is rebuilt and reloaded on each resume, after onPause has dropped the
        // socket.
        url ="http://";

        url += _deviceIp;
        url += ":8080/stream?topic=/line_following/image_result";
        mVideoView.loadUrl(url);

        // Lets the timer task resume its counting.
        stopFlag = false;
        /*----------------------------webSocket--------------------------------------------*/
        URI uri = URI.create("ws://"+ _deviceIp + ":9090");

        // The flag must be set before setChecked(false) so that the listener, if it fires, skips
        // sending stop.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // A new client is made for each resume; onMessage runs on the socket's thread and passes
        // the text to handleRecvMsg.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                android.util.Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // The local copy ties the thread to this instance. If onResume runs again before the
        // connect finishes, client points to a newer object and this stale one is closed instead
        // of entering the mode.
        final JWebSocketClient wsClient = client;
        Thread trd = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking blocks until the handshake ends, which is why it runs off
                    // the main thread.
                    wsClient.connectBlocking();

                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        trd.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
         // The field keeps its reference after disconnecting; later sends are guarded by isOpen
         // checks.
         WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);  //让webView清空状态，清楚资源
        mVideoView.clearCache(true);
        // The blank page is loaded before destroy so the stream stops loading first; the view is
        // then nulled.
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();        //销毁定时器

        mHandler.removeCallbacksAndMessages(null);  //销毁handle队列

        super.onDestroy();
    }
    /*-------------------------------------接收socket消息--------------------------------------------------*/
    private void handleRecvMsg(String message) {
            Log.d("tellavan4",message);
            try {
                // Each incoming message must be JSON with a "service" key. Anything else throws,
                // is caught and printed, and is ignored.
                JSONObject obj = new JSONObject(message);
                String recSerivce = obj.getString("service");
                // A substring match, so any service name containing get_target_color is handled
                // here.
                if(recSerivce.contains("get_target_color")) {
                    JSONObject objValue = obj.getJSONObject("values");
                    Boolean success = objValue.getBoolean("success");
                    String info = objValue.getString("message");
                    if (success) {
                        // A reply message of "r,g,b" such as "255,0,0" becomes 0xFFFF0000 with
                        // full alpha. A non-numeric part throws NumberFormatException, which lands
                        // in the catch with no fail toast.
                        String[] split = info.split(",");
                        if (split.length == 3) {
                            int   color = 255 << 24
                                    | Integer.parseInt(split[0]) << 16
                                    | Integer.parseInt(split[1]) << 8 | Integer.parseInt(split[2]);
                            // Runs on the socket thread. The flag set next stops the polling loop
                            // started from onClick.
                            onColorChanged(color);
                            hasGetColor = true;
                            Message msg = new Message();
                            msg.what = MSG_GET_COLOR_SUCCESS;
                            mHandler.sendMessage(msg);
                            timerCnt = 0;
                        }else {
                            Message msg = new Message();
                            msg.what = MSG_GET_COLOR_FAIL;
                            // Only a wrong part count posts the fail message; success=false posts
                            // nothing.
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    /*-------------------------------------视频画面界面函数设置--------------------------------------------------*/

    public void setVideoViewTouch() {
        // Touching the video area shows the title bar and restarts its hide countdown; returning
        // true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (SpiderLineFollowActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside picker mode, WebView touches behave like the layout's: they show the
                // title and reset the countdown.
                if(!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (SpiderLineFollowActivity.this) { cntTitle = 0; }
                } else {
                    Log.i("tellavan5","w:" +v.getWidth()+"----h:"+v.getHeight());
                    Log.i("tellavan5","x:" +event.getX()+"----y:"+event.getY());
                    Log.i("tellavan5","videoLeft:" +mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()
                            +"---videoRight:" +mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                    Log.i("tellavan5","width:" + MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);
                    // colorY is the touch y minus offsetY, floored at 25. A touch at y=200 gives
                    // 120, and a touch at y=50 gives -30, which is raised to 25.
                    colorX = event.getX();
                    colorY = event.getY()-offsetY > 25 ? event.getY()-offsetY:25;
                    // For example, a view 500 px tall gives videoHeight 500 and videoWidth 800,
                    // whatever the view's real width.
                    videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                    videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*1.6);
                    Log.i("tellavan5","video_width:" +videoWidth+"----video_height:"+videoHeight);

                        // Only ACTION_MOVE moves the picker; down and up events update
                        // colorX/colorY but leave the circle where it was.
                        if(event.getAction() == MotionEvent.ACTION_MOVE) {


                            // Accepted x is 0..videoWidth-25 and y is 0..videoHeight+offsetY-25,
                            // inclusive. With an 800x500 estimate that is x ≤ 775 and y ≤ 555.
                            if (pointInRect(event.getX(), event.getY(), 0, 0, videoWidth-25, videoHeight+offsetY-25)) {
                                // Converts to parent coordinates and places the circle's corner 25
                                // px left of the point.
                                float xTo = event.getX() + mVideoView.getLeft()-25;
                                float yTo;
                                // Touches within 105 px of the top pin the picker to the view top.
                                // Otherwise, with y=300 and top=100, the picker goes to
                                // 300+100-25-80 = 295, which matches colorY 220 + top 100 - 25.
                                if(event.getY() < 25+offsetY)
                                    yTo = mVideoView.getTop();
                                else
                                    yTo = event.getY() + mVideoView.getTop()-25-offsetY;
                                // A negative position falls back to the view's left or top edge.
                                xTo = xTo>0?xTo:mVideoView.getLeft();
                                yTo = yTo>0?yTo:mVideoView.getTop();
                                circlePicker.setX(xTo);
                                circlePicker.setY(yTo);
                                Log.i("tellavan5", "区域里");
                            } else
                                Log.i("tellavan5", "区域外 ");
                        }
                    }
                    // Returning false leaves the event to the WebView as well.
                    return false;

            }
        });
    }
    /*-------------------------------------发送坐标设置色块--------------------------------------------------*/
    private void sendColorXY(float x, float y) {
        // preX/preY are updated before the send is attempted, so confirming the same point twice
        // sends only once.
        if(x != preX || y != preY) {
            preX = x;
            preY = y;
            // Falls back to the size estimate when no touch has computed it yet, for example when
            // confirming the centred point untouched.
            if (videoWidth == 0 || videoHeight == 0) {
                videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                videoWidth = (int)(videoHeight*1.6);
            }
            // Normalised to two places. With x=400 and width 800 this gives 0.5; with y=220 and
            // height 500 it gives 0.44.
            double xTo = keep2DoubleValue(x/videoWidth);
            double yTo = keep2DoubleValue(y/videoHeight);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("op", "call_service");
                jsonObject.put("service", "/line_following/set_target_color");
                JSONObject args = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("x", xTo);
                data.put("y", yTo);

                // z is always sent as 0.
                data.put("z", 0);
                args.put("data", data);
                jsonObject.put("args", args);
                System.out.println(jsonObject.toString());
                if (client != null && client.isOpen()) {
                    client.send(jsonObject.toString());
                }
            } catch (Exception e) {

            }
        }
    }
    /*-------------------------------------发送颜色阈值--------------------------------------------------*/
    private void sendColorThreshold(double value) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/line_following/set_threshold");
            JSONObject args = new JSONObject();
            args.put("data", value);
            jsonObject.put("args", args);
            System.out.println(jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * new BigDecimal(double) takes the exact binary value, then HALF_UP to two places; 0.125 is
     * exact in binary, so it becomes 0.13.
     */
    private double keep2DoubleValue(double v){
        try {
            BigDecimal bigDecimal = new BigDecimal(v);
            return  bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }
    /* ------------------------------------返回键---------------------------------------*/
    @Override
    public void onBackPressed() {
        // Mode-exit is sent only while connected; the activity finishes either way.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));    //退出算法
        }
        finish();
    }

    /*-----------------------------------控件点击事件--------------------------------------------*/
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            // Same effect as the back key.
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;

            case R.id.choose_color_btn:
                // The first press enters picker mode and the second press confirms the point.
                if(!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Starts the point at the center of the video view and draws the picker 25 px
                    // up and left of it.
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    circlePicker.setX(colorX + mVideoView.getLeft()-25);
                    circlePicker.setY(colorY + mVideoView.getTop()-25);
                } else {
                    // Confirming hides the picker, sends the point, and then asks the device for
                    // the colour it now sees.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    // Cleared before polling so that an earlier reply cannot end the new loop at
                    // once.
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_blue_button_pressed));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);
                    // Waits 500 ms, then sends get_target_color up to 10 times at 100 ms spacing,
                    // about 1.5 s at most. It stops once the socket thread sets hasGetColor; if no
                    // valid reply comes, it ends silently.
                    Thread trd = new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                for (int i = 0; i < 10; i++) {
                                    if(hasGetColor) {
                                        // Reset so the next confirm starts with the flag cleared.
                                        hasGetColor = false;
                                        break;
                                    }
                                    sendGetColorCmd();
                                   Thread.sleep(100);
                                }
                            } catch (Exception e) {
                            }
                        }

                    };
                    trd.start();
                }
                break;

            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast appends the save
                // path.
                if(DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(this.getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Alpha is ignored. For example, 0xFF102030 gives red 16, green 32, blue 48, and the full
     * colour is passed to the circle.
     */
    public void onColorChanged(int color) {
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);

        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);
        colorCircle.setCircleColor(color);
    }

    /*-----------------------------------------/定时器任务----------------------------------------*/

    private void SetTimerTaskShowHide() {

        // Starts at once and repeats every 50 ms, so timer counts map to time as ticks × 50 ms.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                // While stopFlag is set, neither count advances.
                if(stopFlag) return ; //停止定时

                synchronized (SpiderLineFollowActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    // Counting runs only while the title bar is visible. Hiding it by any route
                    // resets the count, so a title that shows again gets the full 500 ticks.
                    if(++cntTitle > 500) { //约25s后隐藏标题栏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else cntTitle = 0;
                }


            // 10 ticks × 50 ms gives the half-second message.
            if(++timerCnt >= 10 ) {
                Message message = new Message();
                message.what = MSG_HALF_SECOND;
                mHandler.sendMessage(message);
                timerCnt = 0;
            }
            }
        }, 0, 50);
    }

    /**
     * Built in onCreate without an explicit Looper, so it handles messages on the main thread,
     * where touching views is allowed.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_HANDSHAKE://隐藏握手框
                    break;

                case MSG_HIDE_VIDEO_TITLE://隐藏视频标题栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_COUNT_CHANGE:
                    // startGetColorCnt/20 whole seconds are subtracted from 5; a count of 40 shows
                    // "3s".
                    countDownTv.setText(String.valueOf(5-startGetColorCnt/20)+"s");
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SEND_TASK:
                    // Each MSG_SEND_TASK flips m_TaskFlag.
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HIDE_ATTITUDE:

                    break;

                case MSG_HALF_SECOND:

                    Heartbeat++;

                    // Four half-second messages make the 2 s period. The counter resets even when
                    // the socket is closed, so a missed heartbeat is skipped rather than queued.
                    if (Heartbeat >= 4) {               //每2s发送一次心跳包


                        if (client != null && client.isOpen()) {        //发送心跳包
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;

                case MSG_DISTANCE_UPDATA:

                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // The confirmed mode is saved on success, and on failure selectMode rolls back
                    // to it.
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;

                default:
                    break;
            }
            return true;
        }

    }
    /*-------------------------------------工具函数--------------------------------------------------*/
    private  boolean pointInRect(final float x, final float y, final float x0, final float y0, final float x1, final float y1) {

        // Bounds are inclusive, and x0/y0 must be the smaller corner.
        if(x < x0) return false;

        if(x > x1) return false;

        if(y < y0) return false;

        if(y > y1) return false;

        return true;
    }

    /**
     * The same inclusive test against a rectangle anchored at the origin.
     */
    private boolean pointInRect(float x, float y, int width, int high) {
        if(x < 0) return false;
        if(x > width) return false;
        if(y < 0) return false;
        if(y > high) return false;
        return true;
    }

    /*--------------------------------------------获取颜色-----------------------------------*/
    private void sendGetColorCmd() {
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/line_following/get_target_color");

            // The service is called with empty args.
            JSONObject args = new JSONObject();
            jsonObject.put("args", args);
            System.out.println(jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }
    /**
     * 清除颜色
     */
    private void sendClearColor(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "call_service");
            jsonObject.put("service", "/line_following/set_target_color");
            JSONObject args = new JSONObject();
            JSONObject data = new JSONObject();
            // -1,-1 is sent instead of a normalised point, with z 0 as in sendColorXY.
            data.put("x", -1);
            data.put("y", -1);

            data.put("z", 0);
            args.put("data", data);
            jsonObject.put("args", args);
            System.out.println(jsonObject.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObject.toString());
            }
        } catch (Exception e) {

        }
    }

}
