/*
 * Shows a device's camera stream in a WebView and remote-controls a robotic arm on that device by
 * sending JSON publish frames over a WebSocket. Touch widgets (two horizontal sliders, one
 * vertical slider, a directional pad and suction buttons) turn input into Handler messages, and a
 * 100 ms Timer re-posts the same step messages while a slider is held off centre, so holding gives
 * repeated steps. Commands are sent on the main thread, where the Handler callback also keeps the
 * locally tracked servo positions clamped to fixed ranges. onResume opens the stream and socket,
 * onPause closes the socket and silences the timer, and onDestroy tears down the WebView, timer
 * and queued messages.
 */
package com.tellavan.wonder_ai.activity.JetMaxPro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.VerticalController;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the listener for clicks, the directional pad and the three sliders, so each widget's
 * callback lands in one of the overridden methods below and is turned into a Handler message or a
 * direct send.
 */
public class JetMaxProControlActivity extends Activity implements View.OnClickListener,
        RemoteControlView.MenuListener,
        HorizontalController.HorizontalChangeListener,
        VerticalController.VerticalChangeListener {
    private WebView mVideoView;
    private Bitmap bmp;
    private String url;
    private FileOutputStream photofile;
    /**
     * Device address taken from the launching Intent's deviceip extra; both the stream URL and the
     * WebSocket URI are built from it in onResume.
     */
    private String _deviceIp="";
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private Vibrator mVibrator;
    /**
     * Counts 100 ms timer ticks; at six it resets and posts MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private boolean videoShow = true;
    private int Instruction_number = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Timer ticks since the title bar was last shown or touched; guarded by the activity's monitor
     * because the Timer thread increments it while touch and click handlers on the main thread
     * reset it.
     */
    private int cntTitle = 0;
    /**
     * Current WebSocket; replaced in each onResume and set to null in onPause, so every sender
     * checks for null and isOpen before sending.
     */
    JWebSocketClient client;
    private boolean m_TaskFlag;
    /**
     * Fires every 100 ms from onCreate until onDestroy cancels it; it runs on its own thread, so
     * it hands work to mHandler as messages.
     */
    Timer timerShow = new Timer();             //定时器
    /**
     * Set in onPause and cleared in onResume; while true each timer tick returns at once.
     */
    private boolean stopFlag = false;
    /**
     * Tick counter that posts MSG_HIDE_HANDSHAKE once every 101 ticks.
     */
    private int timerURL = 0;
    private HorizontalController horizontalController;
    private HorizontalController horizontalController2;
    private VerticalController verticalController;
    /**
     * Slider states: 0 and 2 are the two ends and 1 is the centre; any value other than 1 makes
     * the timer repeat the matching step message on every tick.
     */
    private int hControlOriention = 1;
    private int hControlOriention2 = 1;
    private int vControlOriention = 1;
    /**
     * Amount added to or subtracted from a servo position per step message; from the start value
     * 1500 it takes 20 left steps to reach PWM_MIN 500 and 20 right steps to reach PWM_MAX 2500.
     */
    public static final int step = 50;
    public static final int PWM_MIN = 500;
    public static final int PWM_MAX = 2500;
    /**
     * Range for bus servo 4; from its reset value 500 it reaches 400 in two left steps and 700 in
     * four right steps.
     */
    public static final int BUS_HAND_MIN=400;
    public static final int BUS_HAND_MAX = 700;
    /**
     * Last position sent to PWM servo 1, kept only on this side; each step builds on it, and
     * resetArm puts it back to 1500.
     */
    private int pwmCurrentPos = 1500;
    /**
     * Last position sent to bus servo 4; resetArm puts it back to 500.
     */
    private int busCurrentPos_claw = 500;
    private LinearLayout selectFormLayout;
    private LinearLayout curFormLayout;
    private ImageView curFormIV;
    private TextView curFormTV;
    private RemoteControlView remoteControlView;
    private TextView leftText;
    private TextView rightText;
    private TextView control1Title;
    private TextView control2Title;
    private Button absorbBtn;
    private Button releaseBtn;
    private RelativeLayout controlLayout2;

    /**
     * Message codes handled by MsgCallBack; codes with no case there, such as the three MID codes,
     * fall to default and do nothing.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_ABSORB_LEFT=9;
    public static final int MSG_ABSORB_MID=10;
    public static final int MSG_ABSORB_RIGHT=11;
    public static final int MSG_MOVE_UP=12;
    public static final int MSG_MOVE_MID=13;
    public static final int MSG_MOVE_DOWM=14;
    public static final int MSG_MOVE_ARM=15;
    public static final int MSG_RESET_ARM=16;
    public static final int MSG_WRIST_LEFT=17;
    public static final int MSG_WRIST_MID=18;
    public static final int MSG_WRIST_RIGHT=19;
    public static final int MSG_CLOSE_ARM=20;
    public static final int MSG_MID_ARM=21;
    public static final int MSG_RELEASE_ARM=22;
    private Handler mHandler;
    /**
     * normalSpeed is the duration field of every relative move; armMoveDuration is the duration
     * sent with each servo step.
     */
    private double normalSpeed = 0.1;
    private double armMoveDuration = 0.1;
    /**
     * Directional-pad type last pressed; moveArm reads it to pick an axis and a sign.
     */
    private int moveIndex = 0;
    private int moveTimerCnt=0;
    /**
     * While true, incoming socket frames are parsed for a go_home reply, and handleRecvMsg clears
     * it on a successful one.
     */
    private boolean resetingFlag=false;
    /**
     * Chosen in onCreate from the UI locale; picks between the plain and _cn drawables of the pad
     * image.
     */
    private boolean showEnglishImg = true;

    /**
     * Parallel arrays with one slot per arm form; the form click handler parses each layout's tag
     * as this index.
     */
    private LinearLayout[] formsLayout=new LinearLayout[2];
    private ImageView[] formsIv=new ImageView[2];
    private TextView[] formsTv=new TextView[2];
    private int curFormIndex = 0;
    private ImageView controlImag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmaxpro_control);
        // Created on the main thread, so the callback runs there and every view change and command
        // it triggers happens on that thread.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        double width = MainActivity.videoWidth;
        double height = MainActivity.videoHeight;
        double videoScaleRatio = 100;
        double screenVideoRatio = videoScaleRatio * 2 / 3;
        // The initial scale is the smaller of a full-height fit and a two-thirds-width fit; for a
        // 640x480 video on a 1920x1080 screen this is min(100*1080/480, 66.67*1920/640) = min(225,
        // 200) = 200 percent.
        double ratio = Math.min(videoScaleRatio * MainActivity.screenHigh / height, screenVideoRatio * MainActivity.screenWidth / width);
        mVideoView.setInitialScale((int) ratio);
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        horizontalController=(HorizontalController)findViewById(R.id.horizontal_controller);
        horizontalController.setHorizontalChangeListener(this);
        horizontalController2=(HorizontalController)findViewById(R.id.horizontal_controller2);
        horizontalController2.setHorizontalChangeListener(this);
        verticalController=(VerticalController)findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);
        selectFormLayout=(LinearLayout) findViewById(R.id.select_form_layout);
        curFormLayout=(LinearLayout)findViewById(R.id.cur_form_layout);
        curFormIV=(ImageView)findViewById(R.id.current_form);
        curFormTV=(TextView)findViewById(R.id.arm_form);
        leftText=(TextView)findViewById(R.id.left_text);
        rightText=(TextView)findViewById(R.id.right_text);
        control1Title=(TextView)findViewById(R.id.control1_title);
        control2Title=(TextView)findViewById(R.id.control2_title);
        absorbBtn=(Button)findViewById(R.id.absorb_btn);
        releaseBtn=(Button)findViewById(R.id.release_btn);
        controlLayout2=(RelativeLayout)findViewById(R.id.control_layout2);
        // Tapping the current form toggles the form picker, right-aligned with six times the
        // current form button's right margin.
        curFormLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the title auto-hide count, as any interaction here does.
                synchronized (JetMaxProControlActivity.this) { cntTitle=0; }
                RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams) curFormLayout.getLayoutParams();
                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                param2.rightMargin=param.rightMargin*6;
                param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                selectFormLayout.setLayoutParams(param2);
                if(selectFormLayout.getVisibility() == View.GONE){
                    selectFormLayout.setVisibility(View.VISIBLE);
                }else{
                    selectFormLayout.setVisibility(View.GONE);
                }
            }
        });
        formsLayout[0]=(LinearLayout)findViewById(R.id.form_1_layout);
        formsLayout[1]=(LinearLayout)findViewById(R.id.form_2_layout);
        formsIv[0]=(ImageView)findViewById(R.id.form_1_iv);
        formsIv[1]=(ImageView)findViewById(R.id.form_2_iv);
        formsTv[0]=(TextView)findViewById(R.id.form_1_tv);
        formsTv[1]=(TextView)findViewById(R.id.form_2_tv);
        // Applies form 0 before the form click handlers are attached.
        selectFormViewChange(curFormIndex);
        for(int i = 0; i<formsLayout.length; i++){
            formsLayout[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag must be a string holding 0 or 1; a non-numeric tag makes parseInt
                    // throw, and a larger number indexes past the arrays in selectFormViewChange.
                    int index = Integer.parseInt((String)v.getTag());
                    selectFormViewChange(index);
                    selectFormLayout.setVisibility(View.GONE);
                }
            });
        }
        remoteControlView=(RemoteControlView) findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);
        // getLocales exists from API 24, so older versions read the single locale field instead;
        // in both branches any tag containing zh selects the Chinese images.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            if (locale.toLanguageTag().contains("zh")) {
                showEnglishImg = false;
            } else {
                showEnglishImg = true;
            }
        }else {
            Locale locale = getResources().getConfiguration().locale;
            if (locale.toLanguageTag().contains("zh")) {
                showEnglishImg = false;
            } else {
                showEnglishImg = true;
            }
        }
        controlImag =(ImageView)findViewById(R.id.iv_remote);
        if(showEnglishImg){
            controlImag.setImageResource(R.drawable.vision_pi_remote_0);
        }else{
            controlImag.setImageResource(R.drawable.vision_pi_remote_0_cn);
        }
        setVideoViewTouch();
        // Starts the periodic tick; it keeps running across pause and resume, and only stopFlag
        // silences it.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        url="http://";
        url+=_deviceIp;
        url+=":8080/stream?topic=/depth_cam/rgb/image_raw";
        mVideoView.loadUrl(url);
        stopFlag=false;
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        // The anonymous subclass hands every text frame to handleRecvMsg on the socket's own
        // thread.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                //webSocket返回的各种数据通过message返回，在这里对各种事件的接收处理
                handleRecvMsg(message);
            }
        };
        // Captured so the thread can tell, after the blocking connect, whether this socket is
        // still the current one.
        final JWebSocketClient wsClient = client;
        Thread sendThread = new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake to finish, which is why it runs on
                    // its own thread rather than the main one.
                    wsClient.connectBlocking();
                    // If onPause nulled client or a later onResume replaced it while this connect
                    // was pending, the stale socket is closed instead of left open.
                    if (wsClient != client) {
                        wsClient.close();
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
        // Closing the socket and raising stopFlag stop both direct commands and timer-driven step
        // messages while the activity is hidden.
        disconnectAllSocket();
        stopFlag=true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading an empty page stops the stream before the WebView is cleared and destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and dropping queued messages keeps ticks and step commands from
        // reaching views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Highlights the chosen form, copies its label to the current-form button and swaps the panel:
     * form 0 shows the suction buttons with one slider, form 1 hides them and shows the second
     * slider. The index must be 0 or 1.
     */
    public void selectFormViewChange(int index){
        curFormIndex = index;
        // Every entry gets the unselected look first, so after the lines below exactly one entry
        // is highlighted.
        for(int i = 0; i<formsLayout.length; i++){
            formsLayout[i].setBackground(getDrawable(R.drawable.shape_corner_form));
            formsTv[i].setTextColor(getResources().getColor(R.color.black));
        }
        // Restores both default images; the chosen one is then replaced by its _w variant.
        formsIv[0].setImageResource(R.drawable.form_1);
        formsIv[1].setImageResource(R.drawable.form_2);
        formsLayout[index].setBackground(getDrawable(R.drawable.shape_corner_form_yellow));
        formsTv[index].setTextColor(getResources().getColor(R.color.white));
        curFormTV.setText(formsTv[index].getText());
        if(index==0){
            formsIv[index].setImageResource(R.drawable.jetmaxpro_form_1_w);
            curFormIV.setImageResource(R.drawable.jetmaxpro_form_1_w);
            absorbBtn.setVisibility(View.VISIBLE);
            releaseBtn.setVisibility(View.VISIBLE);
            control1Title.setText(R.string.sucker_control);
            leftText.setText(R.string.anti_clockwise);
            rightText.setText(R.string.clockwise);
            control2Title.setVisibility(View.GONE);
            controlLayout2.setVisibility(View.GONE);

        }else if(index == 1){
            formsIv[index].setImageResource(R.drawable.jetmaxpro_form_2_w);
            curFormIV.setImageResource(R.drawable.jetmaxpro_form_2_w);
            absorbBtn.setVisibility(View.GONE);
            releaseBtn.setVisibility(View.GONE);
            control2Title.setVisibility(View.VISIBLE);
            controlLayout2.setVisibility(View.VISIBLE);
            control1Title.setText(R.string.wrist_control);
        }
    }
    /**
     * Any touch on the video area shows the title bar and restarts its hide count; returning true
     * consumes the event.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetMaxProControlActivity.this) { cntTitle=0; }
                return true;
            }
        });
    }
    /**
     * Runs on the socket thread. Only while resetingFlag is set does it parse the frame, expecting
     * service and result keys; a reply whose service contains go_home with result true ends the
     * reset state, and frames missing those keys throw and are only logged.
     */
    private void handleRecvMsg(String str) {
        if (resetingFlag) {
            Log.d("tellavan",str);
            try {
                JSONObject obj = new JSONObject(str);
                String service = obj.getString("service");
                Boolean result = obj.getBoolean("result");
                if (service.contains("go_home")) {
                    if (result) {
                        resetingFlag=false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Closes and forgets the current socket; client is nulled in finally even if close throws, so
     * senders find no socket and drop their commands.
     */
    private void disconnectAllSocket() {
        try {
            if(client!=null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            client=null;
        }
    }

    @Override
    public void onHorizontalChange(View view,int orientation) {
        int id=view.getId();
        if(id == R.id.horizontal_controller){
            hControlOriention = orientation;
            // If orientation is not 0, 1 or 2, what stays 0, which has no case in MsgCallBack and
            // is ignored.
            Message msg = new Message();
            switch (orientation){
                case 0:
                    msg.what = MSG_ABSORB_LEFT;
                    Log.d("tellavan","left");
                    break;
                case 1:
                    // The centre posts a MID code that MsgCallBack has no case for, so returning
                    // to centre sends nothing; it stops the repeats only through
                    // hControlOriention.
                    msg.what = MSG_ABSORB_MID;
                    Log.d("tellavan","mid");
                    break;
                case 2:
                    msg.what = MSG_ABSORB_RIGHT;
                    Log.d("tellavan","right");
                    break;
            }
            mHandler.sendMessage(msg);
        }
        else if(id == R.id.horizontal_controller2){
            hControlOriention2 = orientation;
            Message msg = new Message();
            switch (orientation){
                case 0:
                    msg.what = MSG_WRIST_LEFT;
                    Log.d("tellavan","left");
                    break;
                case 1:
                    msg.what = MSG_WRIST_MID;
                    Log.d("tellavan","mid");
                    break;
                case 2:
                    msg.what = MSG_WRIST_RIGHT;
                    Log.d("tellavan","right");
                    break;
            }
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onVerticalChange(int orientation) {
        vControlOriention = orientation;
        Message msg = new Message();
        switch (orientation){
            case 0:
                msg.what = MSG_MOVE_DOWM;
                Log.d("tellavan","low");
                break;
            case 1:
                msg.what = MSG_MOVE_MID;
                Log.d("tellavan","mid");
                break;
            case 2:
                msg.what = MSG_MOVE_UP;
                Log.d("tellavan","high");
                break;
        }
        mHandler.sendMessage(msg);
    }

    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        Message msg=new Message();
        if(isSelected){
            Log.w("tellavan","type: ="+type+"     isSelected  : = "+isSelected);
            // Set before the message is posted so moveArm, run later on the same thread, reads
            // this type.
            moveIndex = type;
            msg.what=MSG_MOVE_ARM;
            mHandler.sendMessage(msg);
            switch (type){
                case 4:
                    if(showEnglishImg){
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2));
                    }else{
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2_cn));
                    }
                    break;
                case 2:
                    if(showEnglishImg){
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1));
                    }else{
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1_cn));
                    }
                    break;
                case 3:
                    if(showEnglishImg){
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4));
                    }else{
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4_cn));
                    }
                    break;
                case 1:
                    if(showEnglishImg){
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3));
                    }else{
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3_cn));
                    }
                    break;
                // Type 5 has no move in moveArm; on press it only changes the image, and its reset
                // happens on release.
                case 5:
                    if(showEnglishImg){
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5));
                    }else{
                        controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5_cn));
                    }
                    break;
            }
        }else{
            if(type == 5){
                Message msgReset=new Message();
                msgReset.what=MSG_RESET_ARM;
                mHandler.sendMessage(msgReset);
            }
            if(showEnglishImg){
                controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0));
            }else{
                controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0_cn));
            }
        }
    }

    /**
     * Maps the pad type to one 0.01 relative step in the xy plane: 2 is +x, 4 is -x, 1 is +y and 3
     * is -y; any other type, including 5, sends nothing.
     */
    public void moveArm(){
        Log.d("tellavan3","moveIdex:"+moveIndex);
        switch (moveIndex){
            case 2:
                setRelativeMove(0.01, 0.00,  0.0, normalSpeed);
                break;
            case 1:
                setRelativeMove(0.00, 0.01,  0.0, normalSpeed);
                break;
            case 3:
                setRelativeMove(0.00, -0.01,  0.0, normalSpeed);
                break;
            case 4:
                setRelativeMove(-0.01, 0.00,  0.0, normalSpeed);
                break;
        }
    }
    /**
     * Puts the locally tracked servo positions back to their start values and sends an absolute
     * move to the home point with a 1.5 duration instead of normalSpeed; the next slider step of
     * either servo starts from these values.
     */
    private void resetArm(){
        Log.d("tellavan3","reseting");
        pwmCurrentPos=1500;
        busCurrentPos_claw=500;
        setMove(0.172, 0.00,  0.16, 1.5);//初始位置
    }

    /**
     * Wraps the values in a publish envelope; id 1, position 1450 and duration 0.1 become
     * {"op":"publish","topic":"/controller_manager/pwm_servo/set_position","msg":{"id":1,"position":1450,"duration":0.1}}.
     * The frame goes out only if a socket exists and is open, otherwise it is dropped, and any
     * exception is swallowed.
     */
    private void setPwmPosition(int id,int position,double duration) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/controller_manager/pwm_servo/set_position");
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("id", id);
            jsonMsg.put("position", position);
            jsonMsg.put("duration", duration);
            jsonObject.put("msg", jsonMsg);
            Log.i("tellavan3",jsonObject.toString());
            if(client != null && client.isOpen())
                client.send(jsonObject.toString());
        } catch (Exception e) {
        }
    }
    /**
     * Same envelope and drop rules as setPwmPosition, on the bus servo topic.
     */
    private void setBusPositon(int id,int position,double duration) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/controller_manager/bus_servo/set_position");
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("id", id);
            jsonMsg.put("position", position);
            jsonMsg.put("duration", duration);
            jsonObject.put("msg", jsonMsg);
            Log.i("tellavan3",jsonObject.toString());
            if(client != null && client.isOpen())
                client.send(jsonObject.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                finish();
                break;
            case R.id.absorb_btn:
                setAbsorb(true);
                break;
            case R.id.release_btn:
                setAbsorb(false);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // The boolean from getBitmap picks the toast, and the 1 passed as duration equals
                // Toast.LENGTH_LONG.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(this.getBaseContext(), getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path,1).show();
                }
                else
                    Toast.makeText(this.getBaseContext(), R.string.save_photo_fail,1).show();
                break;
        }
    }
    /**
     * Absolute kinematic target with the same envelope and drop rules; resetArm is its caller
     * here.
     */
    private void setMove(double x,double y,double z,double duration) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/controller_manager/kinematics/move");
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("x", x);
            jsonMsg.put("y", y);
            jsonMsg.put("z", z);
            jsonMsg.put("duration", duration);
            jsonObject.put("msg", jsonMsg);
            Log.i("tellavan3",jsonObject.toString());
            if(client != null && client.isOpen())
                client.send(jsonObject.toString());
        } catch (Exception e) {
        }
    }
    /**
     * Publishes data true from the absorb button and false from the release button, with the same
     * drop rules as the other senders.
     */
    private void setAbsorb(boolean absorb) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/controller_manager/set_suction");
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("data", absorb);
            jsonObject.put("msg", jsonMsg);
            Log.i("tellavan3",jsonObject.toString());
            if(client != null && client.isOpen())
                client.send(jsonObject.toString());
        } catch (Exception e) {
        }
    }
    /**
     * Sends an offset from the current pose rather than a target; moveArm and the vertical slider
     * send 0.01 steps through it with normalSpeed as duration.
     */
    private void setRelativeMove(double x,double y,double z,double duration) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/controller_manager/kinematics/relative_move");
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("x", x);
            jsonMsg.put("y", y);
            jsonMsg.put("z", z);
            jsonMsg.put("duration", duration);
            jsonObject.put("msg", jsonMsg);
            Log.i("tellavan3",jsonObject.toString());
            if(client != null && client.isOpen())
                client.send(jsonObject.toString());
        } catch (Exception e) {
        }
    }
    /**
     * Short 30 ms buzz when a slider step hits a limit; skipped if the vibrator service was not
     * available.
     */
    private void playVibrator(){
        if(mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }
    /**
     * Schedules a task every 100 ms starting now. Each tick counts the title bar's visible time,
     * advances the other counters and re-posts step messages for any slider held off centre, all
     * as Handler messages so the work runs on the main thread.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag)  return;
                synchronized (JetMaxProControlActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // More than 500 ticks of 100 ms, about 50 seconds without interaction, hides
                    // the title bar.
                    if( cntTitle > 500  ){
                        cntTitle=0;
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                    }
                }else{
                    cntTitle =0;
                }
                }
                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                if(timerCnt >= 6){
                    timerCnt=0;
                    message =new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                }

                timerURL++;
                if(timerURL > 100){
                    timerURL=0;
                    message = new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                }
                // Repeat steps for held sliders, using the same codes the change listeners post
                // once on the initial press.
                if(hControlOriention != 1){
                    message = new Message();
                    if(hControlOriention == 0){
                        message.what = MSG_ABSORB_LEFT;
                        mHandler.sendMessage(message);
                    }
                    else {
                        message.what = MSG_ABSORB_RIGHT;
                        mHandler.sendMessage(message);
                    }
                }
                if(hControlOriention2 != 1){
                    message = new Message();
                    if(hControlOriention2 == 0){
                        message.what = MSG_WRIST_LEFT;
                        mHandler.sendMessage(message);
                    }
                    else {
                        message.what = MSG_WRIST_RIGHT;
                        mHandler.sendMessage(message);
                    }
                }
                if(vControlOriention != 1){
                    message = new Message();
                    if(vControlOriention == 0){
                        message.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(message);
                    }
                    else {
                        message.what = MSG_MOVE_UP;
                        mHandler.sendMessage(message);
                    }
                }
            }
        }, 0, 100);
    }

    //定时器Handle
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
                case MSG_PLAYTYPE_SUCCESS:
                    // Success keeps the current mode as the fallback, and failure rolls selectMode
                    // back to that fallback.
                    selectModeBck=selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode=selectModeBck;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    break;
                case MSG_DISTANCE_UPDATA:
                    break;
                case MSG_ABSORB_LEFT:
                    if( pwmCurrentPos > PWM_MIN ){
                        pwmCurrentPos -= step;
                    }else {
                        pwmCurrentPos = PWM_MIN;
                        playVibrator();
                    }
                    Log.d("tellavan","pwmCurrentPos left:"+pwmCurrentPos);
                    setPwmPosition(1,pwmCurrentPos,armMoveDuration);
                    break;
                case MSG_ABSORB_RIGHT:
                    if( pwmCurrentPos < PWM_MAX ){
                        pwmCurrentPos += step;
                    }else {
                        pwmCurrentPos = PWM_MAX;
                        playVibrator();
                    }
                    Log.d("tellavan","pwmCurrentPos right:"+pwmCurrentPos);
                    setPwmPosition(1,pwmCurrentPos,armMoveDuration);
                    break;
                case MSG_MOVE_UP:
                    Log.d("tellavan","MSG_MOVE_UP");
                    setRelativeMove(0.0, 0.0,  0.01, normalSpeed);
                    break;
                case MSG_MOVE_DOWM:
                    Log.d("tellavan","MSG_MOVE_DOWM");
                    setRelativeMove(0.0, 0.0,  -0.01, normalSpeed);
                    break;
                case MSG_MOVE_ARM:
                    moveArm();
                    break;
                case MSG_RESET_ARM:
                    resetArm();
                    break;
                case MSG_WRIST_LEFT:
                    // Bus servo 4 steps between 400 and 700; from the reset value 500, left steps
                    // send 450, 400, then 400 again with a buzz.
                    if( busCurrentPos_claw > BUS_HAND_MIN ){
                        busCurrentPos_claw -= step;
                    }else {
                        busCurrentPos_claw = BUS_HAND_MIN;
                        playVibrator();
                    }
                    setBusPositon(4,busCurrentPos_claw,armMoveDuration);
                    break;
                case MSG_WRIST_RIGHT:
                    if( busCurrentPos_claw < BUS_HAND_MAX ){
                        busCurrentPos_claw += step;
                    }else {
                        busCurrentPos_claw = BUS_HAND_MAX;
                        playVibrator();
                    }
                    setBusPositon(4,busCurrentPos_claw,armMoveDuration);
                    break;
                case MSG_CLOSE_ARM:
                    break;
                case MSG_MID_ARM:
                    break;
                default:
                    break;
            }
            // Returning true marks every code as handled, including those with empty cases or no
            // case.
            return true;
        }

    }

}
