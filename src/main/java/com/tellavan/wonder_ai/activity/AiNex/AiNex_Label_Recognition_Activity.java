/*
 * Shows a robot camera's live stream in a WebView and drives the robot's label-recognition
 * function by RPC calls to the device IP passed in the intent. On resume it loads the stream from
 * port 8080 and sends LoadFunc. The switch sends StartFunc or StopFunc, and leaving sends
 * UnloadFunc; every call goes through postRpc to port 9030. A 50 ms Timer thread posts messages to
 * the main-thread Handler (MsgCallBack), which hides the title bar after about 25 s without
 * touches, flips a task flag and sends a Heartbeat RPC about every 2.1 s. Touch listeners and the
 * timer share cntTitle under a lock on the activity; onPause silences the timer through stopFlag,
 * and onDestroy cancels it and drops queued messages.
 */
package com.tellavan.wonder_ai.activity.AiNex;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

public class AiNex_Label_Recognition_Activity extends Activity implements View.OnTouchListener,View.OnClickListener{


    /**
     * Message codes read by MsgCallBack. The timer sends MSG_HIDE_VIDEO_TITLE, MSG_SEND_TASK and
     * MSG_HALF_SECOND; the two MSG_PLAYTYPE codes choose between keeping and rolling back
     * selectMode.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;


    private WebView mVideoView;
    private SwitchButton switchButton;

    /**
     * url holds the stream address built in onResume; urll is rebuilt on every postRpc call.
     */
    private String url,urll;
    private String _deviceIp = "";
    private int first_time = 0;
    /**
     * timerCnt counts 50 ms ticks on the timer thread, and Heartbeat counts the MSG_HALF_SECOND
     * messages on the main thread.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;
    /**
     * Last switch action: 0 before any change, 1 after start, 2 after stop; it picks the toast
     * shown on MSG_PLAYTYPE_SUCCESS.
     */
    private int Instruction_number = 0;


    private int selectMode = 0;
    /**
     * Last confirmed selectMode, so that MSG_PLAYTYPE_FAIL can restore it.
     */
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has stayed visible. It is written by the timer thread and by touch
     * listeners on the UI thread, each time inside a lock on the activity.
     */
    private int cntTitle = 0;
    private boolean m_TaskFlag;
    /**
     * The timer runs its task on its own thread, so the task reaches the views only by posting
     * messages to mHandler.
     */
    Timer timerShow = new Timer();


    private   RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private Handler mHandler;
    /**
     * Set in onPause and cleared in onResume; while true, each timer tick returns at once and
     * posts nothing.
     */
    private boolean stopFlag = false;

    private ImageView imageView;
    private TextView tv1;
    private Button bt1,bt2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_label_recognition);
        Log.e("VideoActivity", "onCreate");

        // Created on the main thread, so messages sent from the timer thread are handled there and
        // may touch views.
        mHandler = new Handler(new MsgCallBack());


        titleLayout = (RelativeLayout)findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Initial WebView zoom in percent, the smaller of the height-based and width-based fits.
        // Example: screenHigh 1080 gives 225, screenWidth 2340 gives about 261.2, so the scale is
        // 225.
        double value1 = 100*MainActivity.screenHigh /480.0;
        double value2 = 3*100*MainActivity.screenWidth  /2688.0;
        double value  = Math.min(value1, value2);
        mVideoView.setInitialScale((int)value);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        imageView = (ImageView) findViewById(R.id.iv1);
        tv1 = (TextView) findViewById(R.id.tv1);
        bt1 = (Button) findViewById(R.id.bt1);
        bt2 = (Button) findViewById(R.id.bt2);
        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // The switch sets Instruction_number before the RPC so that a later MSG_PLAYTYPE_SUCCESS
        // shows the matching start or stop toast.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    Instruction_number = 1;
                    postRpc("StartFunc",1,new int[]{},null,null);
                    Toast.makeText(getBaseContext(),R.string.start_tag_recognize,Toast.LENGTH_SHORT).show();
                }else{
                    Instruction_number = 2;
                    postRpc("StopFunc",1,new int[]{},null,null);
                    Toast.makeText(getBaseContext(),R.string.stop_finger_recognize,Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Device IP from the "deviceip" extra; every stream, snapshot and RPC URL in this activity
        // is built from it.
        _deviceIp =this.getIntent().getStringExtra("deviceip");
        setVideoViewTouch();
        // The timer starts here with no delay, and stopFlag begins false, so ticks run from
        // creation onward.
        SetTimerTaskShowHide();
    }


    //摄像头如何启动
    @Override
    protected void onResume(){
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        // Reloaded on each resume, so the stream restarts after the activity comes back to the
        // front.
        mVideoView.loadUrl(url);
        super.onResume();
        stopFlag = false;

        // LoadFunc is the only call here that passes an int parameter, the single value 7.
        int [] Intparams = new int[]{7};
        postRpc("LoadFunc",1,Intparams,null,null);


    }

    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    protected void onDestroy() {
        // A blank page is loaded and the cache cleared before destroy so the stream stops first;
        // the field is then nulled.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // The timer is cancelled before the queue is cleared, so messages already posted by its
        // last tick are removed and never reach destroyed views.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
        }
        return false;
    }

    public void setVideoViewTouch() {
        // Both listeners return true to consume the touch. Resetting cntTitle restarts the roughly
        // 25 s auto-hide countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Label_Recognition_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Label_Recognition_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
    }


    //截图
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Fetches one snapshot over HTTP on a new thread, then saves it as the next numbered JPEG in
     * SearchDeviceActivity.photofile_path. Any exception ends the thread without notice.
     */
    private void getBitmap() {
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/?action=snapshot";
                    InputStream is = new URL(url).openStream();
                    if(is != null){
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
                        String time = format.format(new Date(System.currentTimeMillis()));
                        File file = new File(SearchDeviceActivity.photofile_path);
                        // The next number is one above the highest number already present.
                        // Example: existing 03 and 07 take photofileName from 1 to 4 and then to
                        // 8, so the new file is "IMG _08  <time>.jpg".
                        File[] files = file.listFiles();
                        int photofileName = 1;
                        for (File file1 : files) {
                            // The number is read from between the first underscore and the first
                            // double space, which matches the name format written below.
                            String test = file1.getName().substring(file1.getName().indexOf("_")+1,file1.getName().indexOf("  "));
                            if(Integer.parseInt(test)>=photofileName){
                                photofileName = Integer.parseInt(test);
                                photofileName++;
                            }
                        }
                        // Numbers below 10 get a leading zero, so 8 becomes "08" while 12 stays
                        // "12".
                        if(photofileName < 10){
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG "+"_"+"0"+photofileName+"  "+time+ ".jpg");
                        }else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG "+"_"+photofileName+"  "+time+ ".jpg");
                        }

                        if (photofile != null) {
                            //往文件输出流中写入数据
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
                            try {
                                //通知文件输出流将数据写到文件
                                photofile.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                //关闭文件输出流
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            photofile = null;
                        }                }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * Every RPC goes to port 9030 on the device. The request is tagged with this activity, and the
     * int tag is passed as its type; each caller here passes 1.
     */
    private void postRpc(final String func_name, int tag, final int[] int_params , final String[]string_params , final float []float_params) {
                    urll = "http://";
                    urll += _deviceIp;
                    urll +=":9030/";
                    ZyNetHttps.getInstances().newBuilder(urll,func_name).tag(this).type(tag)
                    .params_array(int_params,string_params,float_params).RPC();
    }



    @Override
    public void onBackPressed() {
        // UnloadFunc is sent before finishing so the device leaves this function when the user
        // goes back.
        int[] item = {};
        postRpc("UnloadFunc",1,item, null, null);
        finish();
    }


    @Override
    public void onClick(View view) {
            switch (view.getId()) {
                // Does the same as the back key.
                case R.id.left_button: {//返回
                    int[] item = {};
                    postRpc("UnloadFunc", 1, item, null, null);
                    AiNex_Label_Recognition_Activity.this.finish();
                    first_time = 0;
                    break;
                }
                case R.id.bt_1: {//使用说明
                    View view_Control = LayoutInflater.from(this).inflate(R.layout.dialog_ainex_instructions, null);
                    // Fullscreen dialog with the instruction image; its own button only dismisses
                    // it.
                    AlertDialog dialog_Control = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen).setView(view_Control).create();
                    Button More_know = (Button) view_Control.findViewById(R.id.bt1);
                    ImageView pic = (ImageView)view_Control.findViewById(R.id.im1);
                    pic.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ainex_instructions_dialog));
                    More_know.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog_Control.dismiss();
                        }
                    });
                    dialog_Control.show();
                    break;
                }

                case R.id.video_take_photo: {
                    // DisplayUtils.getBitmap reports success as a boolean, and the toast shows the
                    // save folder.
                    if (DisplayUtils.getBitmap(mVideoView)) {
                        Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.hide_view: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;

            }

    }

    /**
     * Runs on the main thread because mHandler was created there in onCreate.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // One MSG_HALF_SECOND arrives every 6 ticks (300 ms), and the seventh one
                    // sends the Heartbeat, so it goes out about every 2.1 s.
                    Heartbeat++;
                    if(Heartbeat>6)
                    {
                        int item[] = {};
                        postRpc("Heartbeat", 1, item, null, null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_SEND_TASK:
                    // Flipped on every 50 ms tick.
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // On success the current selectMode becomes the fallback; on failure the next
                    // branch restores it.
                    selectModeBck = selectMode;
                    switch(Instruction_number){
                        case 0:
                            Toast.makeText(getBaseContext(), R.string.play_success,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(getBaseContext(), R.string.start_tracking_gesture,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(getBaseContext(), R.string.stop_tracking_gesture,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    Toast.makeText(getBaseContext(), R.string.play_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning true for every code marks each message as handled, so
            // Handler.handleMessage is never called.
            return true;
        }
    }

    /**
     * Shows the image and tip for tags 1 to 5. Tags 1 and 2 set bt1's visibility and tags 4 and 5
     * set bt2's; tag 3 leaves both as they are, and other values change nothing.
     */
    private void picture(int tag){
        switch (tag){
            case 1:
                imageView.setImageResource(R.drawable.tag_1);
                tv1.setText(R.string.ainex_finger_tip_1);
                bt1.setVisibility(View.GONE);
                break;
            case 2:
                imageView.setImageResource(R.drawable.tag_2);
                tv1.setText(R.string.ainex_finger_tip_2);
                bt1.setVisibility(View.VISIBLE);
                break;
            case 3:
                imageView.setImageResource(R.drawable.tag_3);
                tv1.setText(R.string.ainex_finger_tip_3);
                break;
            case 4:
                imageView.setImageResource(R.drawable.tag_4);
                tv1.setText(R.string.ainex_finger_tip_4);
                bt2.setVisibility(View.VISIBLE);
                break;
            case 5:
                imageView.setImageResource(R.drawable.tag_5);
                tv1.setText(R.string.ainex_finger_tip_5);
                bt2.setVisibility(View.GONE);
                break;
        }
    }

    /**
     *  Timer 任务
     */
    private void SetTimerTaskShowHide() {
        // Runs every 50 ms. Each tick checks the title timeout, sends MSG_SEND_TASK, and sends
        // MSG_HALF_SECOND on every sixth tick.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) return;
                synchronized (AiNex_Label_Recognition_Activity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The hide message goes out on the 501st tick, at 501 × 50 ms, about 25 s.
                    if (cntTitle > 500) { // 25秒后自动关闭
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                // timerCnt resets on its sixth tick, so the message repeats every 300 ms.
                if (timerCnt >= 6) {
                    timerCnt = 0;
                    Message message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);
                }

            }
        }, 0, 50);
    }



}
