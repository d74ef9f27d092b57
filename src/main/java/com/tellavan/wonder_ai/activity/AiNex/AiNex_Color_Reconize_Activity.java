/*
 * Shows a live camera stream from a networked device in a WebView and drives that device's
 * colour-tracking function through RPC calls to port 9030 on the same IP. onCreate reads the IP
 * from the "deviceip" intent extra, wires the tracking switch and starts a 50 ms timer. onResume
 * loads the stream and posts LoadFunc, while the back key and the left button post UnloadFunc
 * before finishing. The timer thread does nothing once stopFlag is set; otherwise it counts ticks
 * to hide the title bar after a period without touches and to pace heartbeat RPCs. It never
 * touches views itself but sends Handler messages that MsgCallBack handles on the main thread.
 */
package com.tellavan.wonder_ai.activity.AiNex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

public class AiNex_Color_Reconize_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {


    private WebView mVideoView;

    private Handler mHandler;

    private RelativeLayout titleLayout;

    private LinearLayout videoLayout;

    /**
     * Holds the last frame decoded by getBitmap from the device's snapshot endpoint, written on
     * that method's worker thread.
     */
    private Bitmap bmp;

    private String _deviceIp = "";

    /**
     * Output stream for the JPEG being written by getBitmap; set back to null once the file is
     * closed.
     */
    private FileOutputStream photofile;

    /**
     * Flipped on every MSG_SEND_TASK, so it alternates on each 50 ms timer tick.
     */
    private boolean m_TaskFlag;

    private int first_time = 0;

    /**
     * Counts timer ticks between MSG_HALF_SECOND messages and is only touched on the timer thread.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages and is reset after each heartbeat RPC.
     */
    private int Heartbeat = 0;
    /**
     * 0 before the switch is used, then 1 after a start and 2 after a stop; picks the toast shown
     * on MSG_PLAYTYPE_SUCCESS.
     */
    private int Instruction_number = 0;
    private int selectMode = 0;
    /**
     * Last selectMode confirmed by MSG_PLAYTYPE_SUCCESS, restored into selectMode on
     * MSG_PLAYTYPE_FAIL.
     */
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible; shared by the touch listeners (main thread) and the
     * timer thread, so every access locks on the activity.
     */
    private int cntTitle = 0;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; the timer keeps firing while it is set but each tick
     * returns at once.
     */
    private boolean stopFlag = false;
    private String url;
    private String urll;
    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_color_recognize);
        Log.e("VideoActivity", "onCreate");

        // Created on the main thread in onCreate, so messages sent from the timer thread are
        // handled there by MsgCallBack.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);

        mVideoView =findViewById(R.id.video);
        // Picks the smaller of two zoom percentages, one from screen height against 480 and one
        // from screen width times 3 against 2688; for example, screenHigh 1080 and screenWidth
        // 2400 give 225 and about 267.9, so the WebView starts at 225 percent.
        double X= Math.min(MainActivity.screenHigh*100.0/480.0,MainActivity.screenWidth*3*100.0/2688.0);
        mVideoView.setInitialScale((int) X);
        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Records which command was sent in Instruction_number before posting it, so a
                // later MSG_PLAYTYPE_SUCCESS shows the matching toast; both commands send an empty
                // int array.
                if (isChecked) {
                    Instruction_number = 1;
                    int[] x;
                    x = new int[] {};
                    postRpc("StartFunc", 1,x, null, null );
                    Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                } else {
                    Instruction_number = 2;
                    int[] x;
                    x = new int[] {};
                    postRpc("StopFunc", 1, x, null, null );
                    Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");


        // Listeners are attached after mVideoView, videoLayout and titleLayout are looked up
        // above, since they use all three.
        setVideoViewTouch();

        // Starts the timer only after mHandler exists, because the first tick runs immediately and
        // sends messages.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream URL is rebuilt on every resume from _deviceIp, and the page is reloaded each
        // time the activity comes back to the front.
        url="http://";
        url = url + _deviceIp ;
        url = url + ":8080/?action=stream";
        mVideoView.loadUrl(url);
        super.onResume();
        // Clearing the flag lets the timer ticks do work again after a pause.
        stopFlag = false;
        postRpc("LoadFunc", 1, new int[]{3}, null, null );

    }

    protected void onPause() {
        // Stops the title-bar countdown, task toggling and heartbeats while the activity is not in
        // front; the timer thread itself keeps running.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Blanks the page and clears the cache before destroying the WebView, then drops the
        // reference.
        mVideoView.loadDataWithBaseURL(null, "","text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView=null;
        // Cancelling the timer and removing queued messages keeps any tick or pending message from
        // reaching views after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        } else {
            event.getAction();
        }
        return false;
    }


    public void setVideoViewTouch() {
        // Both listeners return true, consuming every touch; the WebView therefore gets no scroll
        // or zoom gestures, and each touch only shows the title bar and restarts its hide
        // countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Color_Reconize_Activity.this) { cntTitle = 0; }
                return true;
            }
            
        });

        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (AiNex_Color_Reconize_Activity.this) { cntTitle = 0; }
                return true;
            }
        });
    }
    /**
     * Fetches one frame from the snapshot endpoint on a new thread so the network and file work
     * stay off the main thread. Any exception ends the thread silently.
     */
    private void getBitmap(){
        new Thread() {
            public void run() {//新加线程防止主线程被阻塞
                try {
                    String url="http://";
                    url = url + _deviceIp ;
                    InputStream URL;
                    url = url + ":8080/?action=snapshot";
                    URL URL2 = new URL(url);
                    URL=URL2.openStream();
                    if (URL != null) {
                        bmp = BitmapFactory.decodeStream(URL);
                        URL.close();
                        SimpleDateFormat formatter=new SimpleDateFormat("HH-mm-ss");
                        Date date=new Date(System.currentTimeMillis());
                        String date_st=formatter.format(date);
                        // Scans the photo folder for the highest number between the first "_" and
                        // the first double space in each name and uses that plus one; for example,
                        // existing numbers 03 and 07 give 8.
                        File dir=new File(SearchDeviceActivity.photofile_path);
                        File[] files=dir.listFiles();
                        int minbig=1;
                        for (int i = 0; i < files.length; i++)
                        {
                            int bigi=files[i].getName().indexOf("_");
                            int smalli=files[i].getName().indexOf("  ");
                            String titlest=files[i].getName().substring(bigi+1,smalli);
                            if (Integer.parseInt(titlest)>=minbig) {
                                minbig = Integer.parseInt(titlest)+1;
                            }}
                        // Pads numbers below 10 with a leading zero, giving names such as "IMG _08
                        // 14-05-33.jpg".
                        if (minbig < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + minbig + "  " + date_st + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + minbig + "  " + date_st + ".jpg");
                        }
                        if (photofile != null) {
                            // Writes at JPEG quality 100, then flushes and closes separately so a
                            // flush failure still reaches close.
                            bmp.compress(Bitmap.CompressFormat.JPEG , 100 ,photofile);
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
                }catch (Exception e) {
                }
            }}.start();}

    /**
     * Builds the RPC address from the current _deviceIp on every call and sends the named command
     * with the given int, string and float parameters.
     */
    private void postRpc(String reqwhat, int type, int[] array, String [] stringarray,  float[] floatarray ){
        urll="http://";
        urll = urll + _deviceIp ;
        urll = urll + ":9030/";
        ZyNetHttps.getInstances().newBuilder(urll, reqwhat).tag(this).type(type).params_array(array,stringarray,floatarray).RPC();
    }

    @Override
    public void onBackPressed() {
        // Unloads the function on the device before the activity closes.
        postRpc("UnloadFunc", 1, new int[] {}, null, null);
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                postRpc("UnloadFunc", 1, new int[] {}, null, null);
                finish();
                first_time = 0;
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // Saves a capture of the WebView through DisplayUtils, and the returned boolean
                // picks the success or failure toast.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.bt_1:
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_ainex_instructions, null);
                // Opens a fullscreen instructions dialog whose only button closes it.
                final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                        .setView(view)
                        .create();

                Button bt1 = view.findViewById(R.id.bt1);


                ImageView im1 = view.findViewById(R.id.im1);


                im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ainex_instructions_dialog));

                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss(); // 关闭对话框
                    }
                });
                dialog.show();
                break;
        }
    }


    private void SetTimerTaskShowHide() {
        // Runs with no delay and a 50 ms period. The 6-tick counter sends MSG_HALF_SECOND every
        // 300 ms, and MSG_SEND_TASK is sent on every tick.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {return;}else {
                    synchronized (AiNex_Color_Reconize_Activity.this) {
                    if (titleLayout.getVisibility() == View.VISIBLE) {
                        cntTitle++;
                        // The bar hides after 501 visible ticks, about 25 seconds without a touch,
                        // and the count restarts whenever the bar is hidden.
                        if (cntTitle > 500) {
                            Message msg = new Message();
                            msg.what = MSG_HIDE_VIDEO_TITLE;
                            mHandler.sendMessage(msg);
                            cntTitle = 0;
                        }
                    } else {
                        cntTitle = 0;
                    }
                    }
                    Message msg = new Message();
                    msg.what = MSG_SEND_TASK;
                    mHandler.sendMessage(msg);
                    timerCnt++;
                    if (timerCnt >= 6) {
                        Message msg2 = new Message();
                        msg2.what = MSG_HALF_SECOND;
                        mHandler.sendMessage(msg2);
                        timerCnt = 0;
                    }
                }}
        }, 0, 50);

    }
    /**
     * Runs on the main thread and handles timer ticks and play results. Returning true marks each
     * message as handled.
     */
    class MsgCallBack implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE:

                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_DISTANCE_UPDATA:
                    break;

                case MSG_SEND_TASK:

                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_HALF_SECOND:

                    // A heartbeat RPC is posted on every seventh MSG_HALF_SECOND, which is 7 × 300
                    // ms, about every 2.1 seconds.
                    Heartbeat ++;
                    if (Heartbeat > 6) {
                        int[] x;
                        x = new int[] {};
                        postRpc("Heartbeat", 1, x, null, null);
                        Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:

                    // Keeps the confirmed mode so a later failure can roll selectMode back to it.
                    selectModeBck = selectMode;
                    switch(Instruction_number) {
                        case 0:
                            Toast.makeText(getBaseContext(), R.string.play_success, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(getBaseContext(), R.string.start_tracking_gesture, Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(getBaseContext(), R.string.stop_tracking_gesture, Toast.LENGTH_SHORT).show();
                            break;
                    }

                    break;

                case MSG_PLAYTYPE_FAIL:

                    selectMode = selectModeBck;
                    Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    }
}
