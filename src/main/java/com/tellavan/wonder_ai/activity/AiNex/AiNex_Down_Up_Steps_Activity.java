/*
 * Shows a device's camera stream and switches a remote ladder-color function on and off by RPC.
 * onResume loads the stream from port 8080 of the IP in the "deviceip" extra into a WebView and
 * posts LoadFunc; every later command goes through postRpc to port 9030 of the same IP. A 50 ms
 * Timer runs on its own thread and only posts messages to mHandler, so view changes happen in
 * MsgCallBack or in listeners on the UI thread. Instruction_number holds the last command and
 * gates the color buttons. Back posts UnloadFunc, onPause idles the timer, and onDestroy releases
 * the WebView, timer and queued messages.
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

public class AiNex_Down_Up_Steps_Activity extends Activity implements View.OnClickListener{
    private Handler mHandler;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private LinearLayout ll_color;
    private LinearLayout ll_color_black;
    private LinearLayout ll_color_red;
    private String _deviceIp = "";
    private String url;
    private String urll;

    /**
     * Counts MSG_HALF_SECOND messages; the Heartbeat RPC goes out when it passes 6, so on every
     * seventh one, about 7 × 300 ms = 2.1 s apart.
     */
    private int Heartbeat =0;
    /**
     * Counts 50 ms timer ticks on the timer thread and is reset at 6.
     */
    private int timerCnt = 0;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK  = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;   //每6次定时（300ms）一个消息
    public static final int MSG_DISTANCE_UPDATA = 6;    //LoadFunc 参数
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    private boolean m_TaskFlag;
    /**
     * Mirrors the switch state; the color buttons only act while it is true.
     */
    private boolean BooleanSwitchButton = false;
    /**
     * Last command sent: 0 nothing yet, 4 started, 5 stopped, 1 red, 2 black; MsgCallBack picks
     * the visible color panel from it.
     */
    private int Instruction_number = 0;

    private Bitmap bmp;

    private int selectMode = 0;
    private int selectModeBck = 0;
    private FileOutputStream photofile;
    private SwitchButton switchButton;
    /**
     * Timer ticks the title bar has stayed visible. The timer thread and the touch listeners both
     * write it, so every access locks on the activity.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_up_down_steps);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Scale is a percentage, and the smaller fit wins: with screenHigh 1080 and screenWidth
        // 2400, bodyWidth is 225 and bodyHeight is 7200*100/2688 ≈ 267.9, so the initial scale is
        // 225.
        double bodyWidth = MainActivity.screenHigh * 100 / 480.0;
        double bodyHeight =  MainActivity.screenWidth * 3 * 100 / 2688.0;
        int zoom = (int) Math.min(bodyWidth, bodyHeight);
        mVideoView.setInitialScale(zoom);

        videoLayout = findViewById(R.id.video_layout);
        ll_color = findViewById(R.id.ll_color);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_black = findViewById(R.id.ll_color_black);
        switchButton = findViewById(R.id.switch_button);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                BooleanSwitchButton = isChecked;
                if(isChecked){
                    // Set before the message is posted; the handler runs it after this listener
                    // returns and takes case 4, which shows the neutral panel.
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    postRpc("StartFunc",1,new int[]{},null,null);
                    Toast.makeText(getBaseContext(),R.string.start_tracking,Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }else {
                    // Value 5 makes the red and black buttons refuse with a prompt until tracking
                    // is switched on again.
                    Instruction_number = 5;
                    postRpc("StopFunc",1,new int[]{},null,null);
                    Toast.makeText(getBaseContext(),R.string.stop_tracking,Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }
            }
        });

        // Only read when URLs are built, in onResume and postRpc, which both run after onCreate.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // Starts the 50 ms timer at once with no delay.
        SetTimerTaskShowHide();

    }


    @Override
    protected void onPause() {
        // The timer keeps running; stopFlag makes each tick return before touching the title or
        // posting messages, and onResume clears it.
        stopFlag = true ;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    @Override
    protected void onDestroy() {
        // Replaces the stream page with empty content before the cache is cleared and the view
        // destroyed; the field is nulled so nothing uses the destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer first stops new posts, then pending messages are dropped so none
        // reach the handler after the activity is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            //处理消息
            switch (msg.what) {
                // Posted by the timer after about 25 s without a touch.
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                case MSG_SEND_TASK:
                    // Flipped on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat ++;
                    if(Heartbeat>6){
                        postRpc("Heartbeat",1,new int[]{},null,null);
                        Heartbeat =0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Saves the current mode so that a later MSG_PLAYTYPE_FAIL can restore it.
                    selectModeBck = selectMode;
                    // Values 1 and 2 show the red or black panel, 3 hides all three panels, and 0,
                    // 4 and 5 show the neutral panel.
                    switch (Instruction_number){
                        case 0:
                            Toast.makeText(getBaseContext(),R.string.play_success,Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_black.setVisibility(View.GONE);
                            break;
                        case 1:
                            Toast.makeText(getBaseContext(),R.string.start_tracking_colors,Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.VISIBLE);
                            ll_color_black.setVisibility(View.GONE);
                            break;
                        case 2:
                            Toast.makeText(getBaseContext(),R.string.start_tracking_colors,Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_black.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            Toast.makeText(getBaseContext(),R.string.start_tracking_colors,Toast.LENGTH_SHORT).show();
                            ll_color.setVisibility(View.GONE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_black.setVisibility(View.GONE);
                            break;
                        case 4:
                        case 5:
                            ll_color.setVisibility(View.VISIBLE);
                            ll_color_red.setVisibility(View.GONE);
                            ll_color_black.setVisibility(View.GONE);
                            break;
                    }
                    break;

                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    // No failure toast while no command has been sent yet.
                    if(Instruction_number!=0)
                        Toast.makeText(getBaseContext(),R.string.play_fail,Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    public void setVideoViewTouch(){

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch shows the title and restarts the 25 s countdown; returning true
                // consumes the event.
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Down_Up_Steps_Activity.this) { cntTitle = 0; }
                return true;
            }  });

        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Down_Up_Steps_Activity.this) { cntTitle = 0; }
                return true;
            }  });
    }
    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        super.onResume();

        stopFlag = false ;
        // Clears stopFlag so the timer resumes, then asks the device to load the function, passing
        // 6 as the single int parameter.
        postRpc("LoadFunc",1,new int[]{MSG_DISTANCE_UPDATA},null,null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
		onBackPressed();
		break;
            case R.id.video_take_photo:
                // Success shows the photo directory in the toast; failure shows a generic message.
                boolean result = DisplayUtils.getBitmap(mVideoView);
                if(result) {
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();

                }else {
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.bt_black:
                // Color choice needs tracking to be started first: 0 means never started and 5
                // means stopped.
                if(Instruction_number ==0 || Instruction_number ==5){
                    Toast.makeText(getBaseContext(),R.string.please_open_line_tracking,Toast.LENGTH_SHORT).show();
                }else {
                    if(BooleanSwitchButton){
                        Instruction_number = 2;
                        // Type 2 carries the string array; commands without arguments use type 1
                        // with an empty int array.
                        postRpc("SetLadderColor",2, null, new String[]{"black"}, null);
                        Toast.makeText(getBaseContext(),R.string.start_tracking,Toast.LENGTH_SHORT).show();
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.GONE);
                        ll_color_black.setVisibility(View.VISIBLE);
                    }

                }
            break;
            case R.id.bt_red:
                Log.d("niubility","Instruction_number : ="+Instruction_number);
                if(Instruction_number ==0 || Instruction_number ==5){
                    Toast.makeText(getBaseContext(),R.string.please_open_line_tracking,Toast.LENGTH_SHORT).show();
                    // Returning here has the same effect as the break in the black-button branch.
                    return;
                }else {
                    if(BooleanSwitchButton){
                        Instruction_number = 1;
                        postRpc("SetLadderColor",2, null, new String[]{"red"}, null);
                        Toast.makeText(getBaseContext(),R.string.start_tracking,Toast.LENGTH_SHORT).show();
                        ll_color.setVisibility(View.GONE);
                        ll_color_red.setVisibility(View.VISIBLE);
                        ll_color_black.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // The left button also routes here, so both exit paths send UnloadFunc before finishing.
        postRpc("UnloadFunc",1,new int[]{},null,null);
        this.finish();
    }

    private void postRpc(String methodName,int requestType, int[] params, String[] str, float[] vf){

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";
        // The request is tagged with this activity.
        ZyNetHttps.getInstances().newBuilder(urll,methodName).tag(this).type(requestType).
                params_array(  params , str,  vf).RPC();

    }

    /**
     * Fetches one snapshot frame from port 8080 on a new thread and saves it as the next numbered
     * JPEG in SearchDeviceActivity.photofile_path; any exception ends the thread without a
     * message.
     */
    private void getBitmap(){
        //在开启子线程中进行网络操作
        new Thread(){
            public void run() {
                InputStream inputStream = null;
                try {
                    String ip = "http://";
                    ip += _deviceIp;
                    String ip_link = ip +":8080/?action=snapshot";
                    URL picUrl = new URL(ip_link);
                    inputStream = picUrl.openStream();

                    if(inputStream != null) {
                        //开始解析图片
                        bmp = BitmapFactory.decodeStream(inputStream);
                        Log.d("niubility","bmp : ="+bmp);
                        //关闭输入流
                        inputStream.close();
                        // 获取文件名字
                        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("HH-mm-ss");
                        String      date    =   sDateFormat.format(new    Date());
                        String IMG_num = null;
                        // Next number is one more than the largest existing one, starting at 1.
                        // For a file named "IMG _03  10-00-00.jpg", "_" is at index 4 and the
                        // double space at 7, so substring(5,7) gives "03", parsed as 3, and size
                        // becomes 4.
                        File[] childFiles  = new File(SearchDeviceActivity.photofile_path).listFiles();
                        int size = 1;
                        int k;
                        for (File file : childFiles) {
                            k = file.getName().indexOf("_");
                            int j = file.getName().indexOf("  ");
                            IMG_num = file.getName().substring(k + 1,j);

                            if (Integer.parseInt(IMG_num) >= size) {
                                size = Integer.parseInt(IMG_num) + 1;
                            }

                        }
                        // Numbers below 10 get a leading zero, so the next name is "IMG _04
                        // HH-mm-ss.jpg"; the double space keeps the name parseable by the loop
                        // above.
                        if(size<10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + size + "  " + date + ".jpg");
                        }else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + size + "  " + date + ".jpg");
                        }
                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; the stream is flushed and
                            // closed separately so a flush error still lets close run.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);      //将图片压缩到流中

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
                            photofile=null;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
    private boolean stopFlag = false ;
    private void SetTimerTaskShowHide(){

        // Timer.schedule with a period is fixed-delay, so a slow run pushes later ticks back
        // instead of bunching them.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                if(stopFlag){
                    return;
                }
                synchronized (AiNex_Down_Up_Steps_Activity.this) {
                // Same lock as the touch listeners, so a touch reset cannot be lost between the
                // read and the increment.
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 500 ticks of 50 ms hide the title after 25 s; the hide itself is posted to
                    // the UI thread because views cannot be changed here.
                    if(cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else {
                    // Keeps the count at zero while the title is hidden, so showing it starts a
                    // full 25 s countdown.
                    cntTitle = 0;
                }
                }
                // Posted on every tick, outside the lock, whether or not the title is visible.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every sixth tick, 6 × 50 ms = 300 ms, drives the Heartbeat counter in the
                // handler.
                if(timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }


            }

        }, 0, 50);  //每50ms执行一次。

    }

}
