/*
 * Shows a robot's live camera page in a WebView and runs an automatic ball-kicking mode over RPC
 * calls to the device's port 9030. Resuming loads the stream from port 8080 and sends LoadFunc,
 * the switch sends StartFunc or StopFunc, and the color buttons send SetBallColor, while back or
 * the left button sends UnloadFunc and finishes. A Timer thread ticks every 50 ms and posts
 * messages to a Handler, whose callback hides the title bar after inactivity and sends a periodic
 * Heartbeat RPC. The Timer thread and the touch listeners share cntTitle under a lock on the
 * activity, and stopFlag pauses the timer's work between onPause and onResume.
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

public class AiNex_Automatic_Kick_Activity extends Activity implements View.OnTouchListener,View.OnClickListener {

    /**
     * Displays the device's stream page; it is destroyed and nulled in onDestroy, so no code may
     * touch it after that.
     */
    private WebView mVideoView ;
    private String url;
    private String urll;
    /**
     * Created in onCreate on the UI thread, so messages posted from the Timer thread are handled
     * where views may be changed.
     */
    private Handler mHandler;
    public static final int  MSG_HIDE_VIDEO_TITLE=1;
    public static final int  MSG_HIDE_HANDSHAKE=2;
    public static final int  MSG_SEND_TASK=3;
    public static final int  MSG_HIDE_ATTITUDE=4;
    public static final int  MSG_HALF_SECOND=5;
    public static final int  MSG_DISTANCE_UPDATA=6;
    public static final int  MSG_PLAYTYPE_SUCCESS=7;
    public static final int  MSG_PLAYTYPE_FAIL=8;
    private FileOutputStream photofile;
    private RelativeLayout titleLayout;
    /**
     * Flipped on every MSG_SEND_TASK, so once per 50 ms timer tick.
     */
    private boolean m_TaskFlag;

    private String _deviceIp = "";
    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC goes out when it passes 6, then it resets
     * to 0.
     */
    private int Heartbeat = 0;
    private boolean connectModeData = false;
    /**
     * Counts 50 ms ticks; reaching 6 posts MSG_HALF_SECOND and resets it, so that message comes
     * every 300 ms.
     */
    private int timerCnt = 0;
    private LinearLayout videoLayout;
    /**
     * Mirrors the switch; color buttons only send a color while it is true.
     */
    private boolean BooleanSwitchButton = false;
    /**
     * Kick state: 0 before any use, 4 after the switch is turned on, 5 after it is turned off, and
     * 1, 2 or 3 after red, green or blue is chosen. Color buttons refuse to act in states 0 and 5.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    /**
     * Saved from selectMode on MSG_PLAYTYPE_SUCCESS and copied back on MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck = 0;
    private LinearLayout ll_color,ll_color_red,ll_color_green,ll_color_blue;//颜色选择
    private SwitchButton switchButton;
    private Bitmap bmp;
    /**
     * Timer ticks since the title bar was last touched or hidden; guarded by the activity's
     * monitor because the Timer thread and the UI thread both write it.
     */
    private int cntTitle = 0;



    Timer timerShow=new Timer();
    /**
     * Set in onPause and cleared in onResume; while true each timer tick returns at once, so no
     * title countdown and no heartbeat happen in the background.
     */
    private boolean stopFlag = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_automatic_kick);
        Log.e("VideoActivity", "onCreate");

        mHandler=new Handler(new MsgCallBack());
        titleLayout=(RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial scale is the smaller of two percentages, one from the screen height against
        // 480 and one from half of three times the width against 1344. For a 1080 by 1920 screen,
        // a is 225 and b is about 214.3, so the page opens at 214 percent.
        double a = MainActivity.screenHigh * 100.0 /480.0;
        double b = MainActivity.screenWidth* (3) * 100.0 /1344 /2;
        double c = Math.min( a, b );

        mVideoView.setInitialScale ((int) c);       //通过此句即可实现 WebView 的初始缩放大小的设置
        videoLayout =(LinearLayout)findViewById(R.id.video_layout);
        ll_color =(LinearLayout)findViewById(R.id.ll_color);
        ll_color_red =(LinearLayout)findViewById(R.id.ll_color_red);
        ll_color_green =(LinearLayout)findViewById(R.id.ll_color_green);
        ll_color_blue =(LinearLayout)findViewById(R.id.ll_color_blue);
        // 设置开关事件
        switchButton = (SwitchButton)findViewById(R.id.switch_button1);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Recorded before the branch so the color buttons see the new state even if the
                // RPC below fails.
                BooleanSwitchButton = isChecked;
                if(isChecked){
                    // State 4 makes the MSG_PLAYTYPE_SUCCESS handling below show only the plain
                    // color-choice panel.
                    Instruction_number = 4;
                    Message msg = new Message();
                    msg.what = AiNex_Automatic_Kick_Activity.this.MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                    // StartFunc takes no arguments; type 1 with an empty int array is the
                    // no-argument form used throughout.
                    int[] numberA = {} ;
                    postRpc("StartFunc",1,numberA,null,null);
                    Toast.makeText(getBaseContext(), R.string.start_kick_select_color, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }else{
                    // State 5 blocks the color buttons until the switch is turned on again.
                    Instruction_number = 5;
                    int[] numberA = {} ;
                    postRpc("StopFunc",1,numberA,null,null);
                    Toast.makeText(getBaseContext(), R.string.end_kick, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.VISIBLE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
            }
        });

        // The stream URL and every RPC URL are built from this value, so it must be set by the
        // caller before onResume runs.
        _deviceIp = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();


        // Starts the 50 ms timer right away; it keeps running until onDestroy cancels it.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onPause() {
        // Only stops the timer's work; the Timer itself keeps ticking.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading an empty page first ends the running stream request before the WebView is torn
        // down.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer stops new messages, and removing pending ones keeps queued ticks
        // from reaching views or RPCs after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Returns false so events reaching this listener are never consumed and pass on to the view's
     * own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
        }
        return false;
    }

    public void setVideoViewTouch()
    {
        // Both listeners show the title bar and restart its inactivity countdown; they return
        // true, consuming the touch.
        mVideoView.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                titleLayout.setVisibility(View.VISIBLE);
                // Locked because the Timer thread increments and resets the same counter.
                synchronized (AiNex_Automatic_Kick_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
        videoLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Log.d( "niubility", "点点点" );
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Automatic_Kick_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
    }


    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The URL is rebuilt on every resume, so a changed device address is picked up when the
        // activity returns to the front.
        url= "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        super.onResume();
        // Cleared after the stream is requested, so the heartbeat resumes along with the video.
        stopFlag = false;
        int[] paramArray = new int[]{2};
        // Tells the device which function to load, passing the single integer 2; onBackPressed and
        // the left button send UnloadFunc as the matching call.
        postRpc("LoadFunc",1,paramArray,null,null);
    }


    //获取图片
    private void getBitmap(){
        new Thread(new Runnable() {
            public void run() {          //这里就不做URL判空处理了
                String temp11 = "http://";
                temp11 += _deviceIp;
                temp11 += ":8080/?action=snapshot";
                try
                {
                    URL photoUrl = null;
                    photoUrl = new URL(temp11);
                    InputStream in = photoUrl.openStream();

                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                        Log.d( "niubility", "bmp : =" + bmp );
                        in.close();
                        String time_name = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));//设置时间格式

                        // The new photo number is one above the highest number found in existing
                        // file names. The number is read between the first underscore and the
                        // first double space, so "IMG _07  12-30-00.jpg" gives 7 and the new file
                        // becomes "IMG _08  HH-mm-ss.jpg".
                        int num = 1;
                        File file=new File(SearchDeviceActivity.photofile_path);
                        File[] array = file.listFiles();
                        for(int i=0;i<array.length;i++)
                        {
                            File index = array[i];
                            int first = index.getName().indexOf("_");
                            int last = index.getName().indexOf("  ");
                            String number = index.getName().substring(first+1,last);
                            int num_number = Integer.parseInt(number);
                            if(num_number >= num)
                                num = Integer.parseInt(number) + 1;
                        }
                        // Numbers below 10 get a leading zero, keeping names two digits wide up to
                        // 99.
                        if(num < 10)
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _0" + num+ "  " + time_name + ".jpg");
                        else
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _" + num + "  " + time_name + ".jpg");
                        if(photofile != null)
                        {
                            // JPEG quality 100 keeps the snapshot at the highest compression
                            // quality.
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
                            // Cleared so the field does not keep a closed stream after the save.
                            photofile = null;
                        }
                    }
                } catch (Exception e)
                {
                }
            }
        }).start();
    }

    /**
     * Sends a named call to the device's RPC port 9030. In this class type 1 is used with an int
     * array and type 2 with a string array, the other arrays being null.
     */
    private void postRpc(String method,int type,int[] paramArray,String[] str_paramArray,float[] float_paramArray) {

        urll = "http://";
        urll += _deviceIp;
        urll += ":9030/";

        ZyNetHttps.getInstances()
                .newBuilder(urll, method)
                .tag(this)
                .type(type)
                .params_array(paramArray,str_paramArray,float_paramArray)
                .RPC();
    }

    @Override
    public void onBackPressed() {
        // Tells the device to unload the function before leaving, matching the LoadFunc sent in
        // onResume.
        int[] paramArray = new int[]{};
        postRpc("UnloadFunc",1,paramArray,null,null);
        finish();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.hide_view:

                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                int[] paramArray = new int[]{};
                postRpc("UnloadFunc",1,paramArray,null,null);

                finish();
                break;
            case R.id.video_take_photo:
                // Captures what the WebView shows through DisplayUtils and reports success with
                // the photo folder path, or failure.
                if(DisplayUtils.getBitmap(mVideoView)){
                Toast ts1 = Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG);
                ts1.show();}else
                {Toast ts1 = Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG);
                ts1.show();
                }
                break;
            case R.id.bt_red:
                Log. d( "niubility", "Instruction_number : =" + Instruction_number );
                // States 0 and 5 mean kicking was never started or was turned off, so the user is
                // asked to turn it on first.
                if(Instruction_number == 0 || Instruction_number == 5) {
                    Toast.makeText(getBaseContext(), R.string.please_open_kick, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With the switch on, the button records the color state, sends the color name to
                // the device and shows only the red panel.
                if(BooleanSwitchButton){
                    Instruction_number = 1;
                    postRpc("SetBallColor",2,null,new String[]{"red"},null);
                    Toast.makeText(getBaseContext(), R.string.start_kick, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.GONE);
                }
                break;
            case R.id.bt_green:
                if(Instruction_number == 0 || Instruction_number == 5) {
                    Toast.makeText(getBaseContext(), R.string.please_open_kick, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same sequence as red, with state 2, the string "green" and the green panel.
                if(BooleanSwitchButton){
                    Instruction_number = 2;
                    postRpc("SetBallColor",2,null,new String[]{"green"},null);
                    Toast.makeText(getBaseContext(), R.string.start_kick, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.VISIBLE);
                    ll_color_blue.setVisibility(View.GONE);
                }
                break;
            case R.id.bt_blue:
                if(Instruction_number == 0 || Instruction_number == 5) {
                    Toast.makeText(getBaseContext(), R.string.please_open_kick, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same sequence as red, with state 3, the string "blue" and the blue panel.
                if(BooleanSwitchButton){
                    Instruction_number = 3;
                    postRpc("SetBallColor",2,null,new String[]{"blue"},null);
                    Toast.makeText(getBaseContext(), R.string.start_kick, Toast.LENGTH_SHORT).show();
                    ll_color.setVisibility(View.GONE);
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_green.setVisibility(View.GONE);
                    ll_color_blue.setVisibility(View.VISIBLE);
                }
                break;
        }


    }

    private void SetTimerTaskShowHide(){
        // Fixed-delay schedule with no initial delay and a 50 ms period; the body runs on the
        // Timer's own thread, so it only posts messages and never touches views except to read
        // visibility.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag) {
                    return;
                }
                Message msg;
                synchronized (AiNex_Automatic_Kick_Activity.this) {
                // While the title bar stays visible, each tick counts up; on tick 501, about 25
                // seconds after the last touch, a hide message is posted.
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    if(cntTitle > 500) {
                        msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else{
                    // Hidden bars restart the count, so a later showing always gets the full
                    // delay.
                    cntTitle = 0;
                }
                }

                msg=new Message();
                msg.what=MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                if(timerCnt >= 6) {
                    Message msg1=new Message();
                    msg1.what=MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;

                }

            }
        },0,50);
    }
    /**
     * Runs on the UI thread for every message posted by the timer and by the switch listener, so
     * all view changes here are made on that thread.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    //when "stopFlag" false, continue to send heartbeat to avoid goto sleep.
                    Heartbeat++;
                    if(Heartbeat > 6){
                        int[] numberA = {} ;
                        postRpc("Heartbeat",1,numberA,null,null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Keeps the current mode so MSG_PLAYTYPE_FAIL can restore it.
                    selectModeBck = selectMode;
                    // Shows the panel that matches the kick state: the red, green or blue panel
                    // for states 1 to 3, and the plain color-choice panel for states 0, 4 and 5.
                    switch(Instruction_number){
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
                            break;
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

                    }

                    break;
                case MSG_PLAYTYPE_FAIL:
                    // Rolls the mode back to the value saved at the last success.
                    selectMode = selectModeBck;
                    // No failure toast is shown in state 0, before the user has started anything.
                    if(Instruction_number != 0) {
                        Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
                    }
                default :
                    break;
            }
            return true;
        }
    }
}
