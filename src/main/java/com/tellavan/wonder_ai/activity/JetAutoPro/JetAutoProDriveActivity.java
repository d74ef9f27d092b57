/*
 * Shows the robot's line-following camera stream in a WebView and controls its line_following
 * service over a WebSocket on port 9090. onResume loads the stream and opens a fresh socket on a
 * background thread that enters the mode once connected; onPause closes it, and leaving through
 * back or the left button first sends the exit command. A 50 ms timer hides the title bar after
 * idle time and, through the main-thread handler, sends a heartbeat every two seconds. Picking a
 * line color places a circle over the video, sends the chosen point, then polls until
 * handleRecvMsg receives the color and updates the swatch. A seek bar sends the color threshold
 * and stores it in preferences.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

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

public class JetAutoProDriveActivity extends Activity implements View.OnClickListener {
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    /**
     * Only toggles m_TaskFlag in the handler; nothing in this class posts it.
     */
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    /**
     * Posted by the 50 ms timer every tenth tick, so it arrives about every 500 ms and drives the
     * heartbeat counter.
     */
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;

    /**
     * Flipped by MSG_SEND_TASK and read nowhere in this class.
     */
    private boolean m_TaskFlag ;
    private WebView mVideoView;
    private String url;
    private String _deviceIp = "";
    private TextView titleTv;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private RelativeLayout videoRl;
    /**
     * Counts 50 ms timer ticks up to 10 before posting MSG_HALF_SECOND. handleRecvMsg also resets
     * it on a successful color reply, which delays the next half-second tick.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second ticks. A heartbeat is sent on the fourth one, so one goes out about every
     * 2 s while the socket is open.
     */
    private int Heartbeat = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts timer ticks while the title bar is visible. Touches reset it under the activity's
     * lock, because the timer thread increments it.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume. While it is set, the timer task returns at once, so
     * no counters advance and no messages are posted.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    private LinearLayout instructionLayout;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private FileOutputStream photofile;
    /**
     * Set just before onResume unchecks the switch, so the listener skips sending a stop command
     * for that programmatic change. The flag is then cleared.
     */
    private boolean resumeSetCheck=false;
    /**
     * Service name passed to every mode-enter, mode-exit, heartbeat and running message built by
     * JSONutils.
     */
    private String service = "line_following";
    private TextView colorThresholdValueTv;
    private SeekBar colorSeek;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_driving);
        // The handler is created on the UI thread, so every message posted from the timer or
        // socket threads runs MsgCallBack on the main thread.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.ros_car_title5);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Picks the smaller of two zoom percentages, so the 480 px-high stream fits in the screen
        // height minus 100 and also fits the width term. Example: height 1080 and width 2400 give
        // min(204.2, 267.9), so the initial scale is 204.
        double scale =Math.min((MainActivity.screenHigh-100)*100.0/480.0,MainActivity.screenWidth*3*100.0/2688.0);
        mVideoView.setInitialScale((int) scale);

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        getColorBtn = (Button) findViewById(R.id.choose_color_btn);
        countDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        countDownTv = (TextView) findViewById(R.id.count_down_tv);
        circlePicker = (ImageView)findViewById(R.id.circle_picker);
        instructionLayout = (LinearLayout) findViewById(R.id.instruction_layout);
        videoRl = (RelativeLayout) findViewById(R.id.video_relativelayout);
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking sends running=true only when the socket is open. A check while
                // disconnected changes the switch without telling the robot.
                if(isChecked){
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(),R.string.start_line_follow,Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck=false;
                }else {
                    if(resumeSetCheck){
                        resumeSetCheck=false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(),R.string.stop_line_following,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        sp = getSharedPreferences("jetauto",MODE_PRIVATE);
        // The stored float is widened to double, for example 0.35f becomes 0.3499999940…, so
        // keep2DoubleValue rounds it back to 0.35 before it is shown or mapped to the seek bar.
        colorValue=sp.getFloat("jetauto_drive_color",0.35f);
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // The seek bar is offset by 5, so progress 0 means a threshold of 0.05. Example: 0.35
        // gives round(35) - 5 = 30, and the listener maps 30 back to (30 + 5) / 100 = 0.35.
        int progress = (int)Math.round(colorValue*100)-5;
        colorSeek.setProgress(progress);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the setProgress call above. The threshold is sent
                // over the socket when one is open, then shown rounded and saved with a
                // synchronous commit on every step.
                double value = (progress+5.0)/100;
                sendColorThreshold(value);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue=value;
                sp.edit().putFloat("jetauto_drive_color",(float)colorValue).commit();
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

        // The stream URL is rebuilt on each resume, so the stream restarts after onPause.
        url = "http://";
        url += this._deviceIp;

        url += ":8080/stream?topic=/line_following/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // Each resume builds a new client. onPause has closed and nulled the previous one.
        URI uri = URI.create("ws://" + this._deviceIp + ":9090");
        // Both lines must stay in this order: the flag has to be set before setChecked(false)
        // fires the listener, or the listener sends an unwanted stop.
        resumeSetCheck=true;
        switchButton.setChecked(false);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // The thread captures the client it was created for. If client has since been replaced by
        // a later resume or nulled by onPause, the connection it just opened is closed, not used.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it must stay off the UI thread.
                    // The mode-enter message is sent only after a successful open.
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

        sendThread.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing the socket first lets a connect thread that is still in progress see that client
        // is no longer its own and close itself.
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
        // 必须调用此方法来销毁 WebView
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and clearing queued messages stops timer ticks and queued handler
        // messages from reaching the WebView nulled just above.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Handler mHandler;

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
                    // No code here reads the flag after toggling it.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));//发送心跳
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // PLAYTYPE_SUCCESS keeps the current mode as the backup, and PLAYTYPE_FAIL
                    // rolls selectMode back to it.
                    selectModeBck=selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode=selectModeBck;
                    break;
                case MSG_COUNT_CHANGE:
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(),R.string.getting_color_success,Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(),R.string.getting_color_failed,Toast.LENGTH_SHORT).show();
                    break;
                default:

                    break;
            }
            return true;
        }
    }
    private Button getColorBtn;
    private ColorCircle colorCircle;
    private ImageView circlePicker;
    private SwitchButton switchButton;
    private int red ;
    private int green ;
    private int blue ;
    private Bitmap bmp;
    JWebSocketClient client;
    private float preX=0;
    private float preY=0;
    /**
     * True between the first and second press of the color button. While it is set, touches on the
     * video move the picker instead of showing the title.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Written from two threads: handleRecvMsg sets it when a color reply arrives, and the polling
     * thread in onClick reads and clears it.
     */
    private boolean hasGetColor = false;
    private double colorValue = 0.35;
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX=0;
    /**
     * Vertical offset subtracted from touch Y when mapping a touch to the color point and placing
     * the picker.
     */
    private int offsetY=100;
    private boolean firstShowCircle=true;
    private int videoWidth=0;
    private int videoHeight=0;
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the area around the video shows the title bar and restarts its 25 s
                // hide countdown.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoProDriveActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (startGetColor==false){
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetAutoProDriveActivity.this) { cntTitle = 0; }
                }else{
                    Log.i("tellavan5","w:"+view.getWidth()+"----h:"+view.getHeight());
                    Log.i("tellavan5","x:"+motionEvent.getX()+"----y:"+motionEvent.getY());
                    Log.i("tellavan5","videoLeft:"+mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+"---videoRight:"+mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                    Log.i("tellavan5","width:"+MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);
                    colorX = motionEvent.getX();
                    // Subtracts the 100 px offset and clamps at 25. Example: touch y 300 gives
                    // 200, and touch y 110 gives 10, which is raised to 25.
                    colorY = motionEvent.getY()-offsetY>25?(motionEvent.getY()-offsetY):25;
                    videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                    // the stream is shown at a 4:3 aspect ratio
                    videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*1.33);
                    Log.i("tellavan5","video_width:"+videoWidth+"----video_height:"+videoHeight);
                    if (motionEvent.getAction()==MotionEvent.ACTION_MOVE){
                        // Only moves inside (0,0) to (videoWidth - 25, videoHeight + offsetY - 25)
                        // reposition the picker. With a 600 px view that is x ≤ 773 and y ≤ 675.
                        // Touch-down still updates colorX and colorY above.
                        if (pointInRect(motionEvent.getX(),motionEvent.getY(),0,0,videoWidth-25,videoHeight+offsetY-25)){
                            float xFloat = motionEvent.getX()+mVideoView.getLeft()-25;
                            // The picker is drawn 25 px up and left of the point. Touches above
                            // offsetY + 25 pin it to the view's top edge, and negative positions
                            // fall back to the view's left or top.
                            float yFloat = motionEvent.getY()<(offsetY+25)?mVideoView.getTop():motionEvent.getY()+mVideoView.getTop()-25-offsetY;
                            circlePicker.setX(xFloat>0?xFloat:mVideoView.getLeft());
                            circlePicker.setY(yFloat>0?yFloat:mVideoView.getTop());
                            Log.i("tellavan5","区域里");
                        }else {
                            Log.i("tellavan5","区域外 ");
                        }

                    }

                }
                // Returning false leaves the event unconsumed, so the WebView's own touch handling
                // still runs.
                return false;
            }
        });

    }
    private void sendColorXY(float x,float y){
        // An unchanged point is not resent. preX and preY are updated only after the JSON is
        // built.
        if (x==preX&&y==preY){
            return;
        }
        // The point is normalized to the video size with two decimals. Example: (399, 200) in a
        // 798×600 view sends x 0.5 and y 0.33. A zero size yields infinity or NaN, which
        // keep2DoubleValue returns unrounded.
        double xValue = keep2DoubleValue(x/videoWidth);
        double yValue = keep2DoubleValue(y / videoHeight);

        try {
            JSONObject senddata = new JSONObject();
            senddata.put("op", "call_service");
            senddata.put("service", "/line_following/set_target_color");
            JSONObject argssend = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x",xValue);
            data.put("y",yValue);
            data.put("z",0);
            argssend.put("data", data);
            senddata.put("args", argssend);
            preX = x;
            preY = y;
            System.out.println(senddata.toString());
            if (this.client != null && this.client.isOpen()) {
                this.client.send(senddata.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendClearColor(){
        try {
            JSONObject senddata = new JSONObject();
            senddata.put("op", "call_service");
            senddata.put("service", "/line_following/set_target_color");
            JSONObject argssend = new JSONObject();
            JSONObject data = new JSONObject();
            // Sends the same target-color service with x and y at -1 in place of a normalized
            // point.
            data.put("x",-1);
            data.put("y",-1);
            data.put("z",0);
            argssend.put("data", data);
            senddata.put("args", argssend);
            System.out.println(senddata.toString());
            if (this.client != null && this.client.isOpen()) {
                this.client.send(senddata.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendGetColorCmd(){
        try {
            JSONObject senddata = new JSONObject();
            senddata.put("op", "call_service");
            // The args object is empty. The reply is matched in handleRecvMsg by its service name.
            senddata.put("service", "/line_following/get_target_color");
            JSONObject argssend = new JSONObject();
            senddata.put("args", argssend);
            System.out.println(senddata.toString());
            if (this.client != null && this.client.isOpen()) {
                this.client.send(senddata.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendColorThreshold(double value){
        try {
            JSONObject senddata = new JSONObject();
            senddata.put("op", "call_service");
            senddata.put("service", "/line_following/set_threshold");
            JSONObject argssend = new JSONObject();
            // The threshold goes under args.data as an unwrapped double, unlike the nested x, y, z
            // object of the color point.
            argssend.put("data", value);
            senddata.put("args", argssend);
            System.out.println(senddata.toString());
            if (this.client != null && this.client.isOpen()) {
                this.client.send(senddata.toString());
            }
        } catch (Exception e) {

        }
    }

    private double keep2DoubleValue(double value){
        BigDecimal bigDecimal = null;
        try {
            // new BigDecimal(double) holds the exact binary value, and HALF_UP at scale 2 then
            // rounds it. NaN or infinity makes the constructor throw, and the input is returned
            // unchanged.
            bigDecimal = new BigDecimal(value);
            bigDecimal = bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP);
            return bigDecimal.doubleValue();
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Runs on its own thread because it opens a network stream. The snapshot uses the same topic
     * as the live stream.
     */
    private void getBitmap() {

        new Thread() {
            @Override
            public void run() {
                try {
                    String strs = "http://";
                    String strs1 = strs + _deviceIp;
                    strs1 += ":8080/snapshot?topic=/line_following/image_result";
                    URL url = new URL(strs1);
                    InputStream inputStream = url.openStream();

                    if (inputStream != null) {
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        int cnt = 1;
                        File file = new File(SearchDeviceActivity.photofile_path);
                        File[] files = file.listFiles();
                        // next free number after the highest "IMG _<n>  " already saved
                        for (File f :
                                files) {
                            int front = f.getName().indexOf("_");
                            int back = f.getName().indexOf("  ");
                            String number = f.getName().substring(front + 1, back);
                            if (Integer.parseInt(number) >= cnt) {
                                cnt = Integer.parseInt(number) + 1;
                            }
                        }
                        if (cnt < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG " + "_" + 0 + cnt + "  " + formatter.format(curDate) + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG " + "_" + cnt + "  " + formatter.format(curDate) + ".jpg");
                        }

                        if (null != photofile) {
                            // Quality 100 is the highest JPEG setting. The stream is flushed and
                            // closed separately, so a flush failure still lets close run.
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


    private void disconnectAllSocket() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The field is nulled even if close throws, so a connect thread or sender sees no
            // socket.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {
            // The exit command is sent only if the socket is open, then the activity finishes
            // regardless.
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    private void handleRecvMsg(String content) {
        Log.d("tellavan4",content);
        try {
            JSONObject jsObject = new JSONObject(content);
            // Only replies whose service name contains get_target_color are handled. A reply
            // without a service field throws and is logged. A reply with success false changes
            // nothing.
            String topic = jsObject.getString("service");
            if(topic.contains("get_target_color")){
                JSONObject resData = jsObject.getJSONObject("values");
                Boolean success = resData.getBoolean("success");
                String message = resData.getString("message");
                if(success){
                    String[] msgArr = message.split(",");
                    if(msgArr.length==3){
                        // opaque ARGB color from the "r,g,b" reply
                        int colorX = 255<<24|Integer.parseInt(msgArr[0])<<16|Integer.parseInt(msgArr[1])<<8|Integer.parseInt(msgArr[2]);
                        onColorChanged(colorX);
                        // Setting this ends the polling loop in onClick at its next check.
                        hasGetColor=true;
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg);
                        timerCnt =0;
                    }else{
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.choose_color_btn:
                // The first press enters picking mode and centers the picker on the video. The
                // second press sends the chosen point and starts polling for the resulting color.
                if (startGetColor==false){
                    startGetColor=true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // The point starts at the video's center; the picker is drawn 25 px up and
                    // left of it.
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    videoHeight = mVideoView.getBottom()-mVideoView.getTop();
                    videoWidth = (int)((mVideoView.getBottom()-mVideoView.getTop())*1.33);
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);
                    if (firstShowCircle){
                        firstShowCircle = false;
                    }
                }else{
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor=false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);

                    Thread sendThread = new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                // Waits 500 ms after sending the point, then asks for the color up
                                // to 10 times at 100 ms intervals, about 1.5 s in total, and stops
                                // early once a reply sets hasGetColor.
                                Thread.sleep(500);
                                hasGetColor=false;
                                for (int i=0;i<10;i++) {
                                    if (hasGetColor){
                                        hasGetColor=false;
                                        break;
                                    }else{
                                        sendGetColorCmd();
                                    }
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {
                            }
                        }
                    };
                    sendThread.start();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();

                }else{
                    // The literal 1 is the value of Toast.LENGTH_LONG.
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail, 1).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
        }
    }

    public void onColorChanged(int color) {
        // Extracts the channels by mask and shift. Example: 0xFF12AB34 gives red 18, green 171 and
        // blue 52. The full ARGB value, alpha included, goes to the swatch.
        red = (0xff0000 & color) >> 16;
        green = (0xff00 & color) >> 8;
        blue = (0xff & color);
        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);
        colorCircle.setCircleColor(color);
    }

    private void SetTimerTaskShowHide() {
        // Ticks every 50 ms from 0 ms on a Timer thread. UI work is posted to mHandler rather than
        // done here.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag == true) return;
                synchronized (JetAutoProDriveActivity.this) {
                if (titleLayout.getVisibility()==View.VISIBLE) {
                    cntTitle++;
                    // 501 visible ticks of about 50 ms each hide the title after roughly 25 s
                    // without a touch.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle=0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                // Posts MSG_HIDE_HANDSHAKE every 101 ticks, about 5 s. The handler does nothing
                // with it.
                if (timerURL > 100) {
                    Message msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }


            }
        }, 0, 50);
    }

    /**
     * All four edges count as inside, so a point exactly on right or bottom returns true.
     */
    private boolean pointInRect(float x, float y, float left, float top, float right, float bottom) {
        if (x < left) return false;
        if (x > right) return false;
        if (y < top) return false;
        if (y > bottom) return false;

        return true;
    }
}
