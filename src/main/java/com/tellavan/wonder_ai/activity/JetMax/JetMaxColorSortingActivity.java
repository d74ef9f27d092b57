/*
 * Runs the color-sorting mode of a networked arm from an Android screen. It shows the device's
 * processed image stream from port 8080 in a WebView and sends JSON service calls, built by
 * JSONutils, over a WebSocket on port 9090. onResume opens a new socket on a background thread and
 * sends an enter call; onPause sends exit, closes the socket and nulls it, and every send checks
 * that the socket is open first. A switch starts and stops sorting, and three color checkboxes
 * pick targets. A 50 ms Timer posts messages to a main-thread Handler that hides the title bar
 * after a while and sends a periodic heartbeat.
 */
package com.tellavan.wonder_ai.activity.JetMax;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class JetMaxColorSortingActivity extends Activity implements android.view.View.OnClickListener{

    /**
     * Message codes posted by the timer task or elsewhere and handled on the main thread by
     * MsgCallBack.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private CheckBox redCheck,greenCheck,blueCheck;
    private SwitchButton switchButton;

    private Handler mHandler;
    private String _deviceIp = "";

    private String url;
    /**
     * Flipped on every MSG_SEND_TASK, so it changes state once per 50 ms timer tick.
     */
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms ticks; on the sixth it posts MSG_HALF_SECOND and resets, so that message comes
     * about every 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat is sent when it passes 6, that is on the
     * seventh, about every 2.1 s (7 × 300 ms).
     */
    private int Heartbeat = 0;

    /**
     * selectModeBck holds the last mode confirmed by MSG_PLAYTYPE_SUCCESS, so MSG_PLAYTYPE_FAIL
     * can roll selectMode back to it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has been visible; written by both the touch listener and the timer
     * thread, so both lock on the activity.
     */
    private int cntTitle = 0;

    Timer timerShow = new Timer();
    /**
     * Set in onPause so the timer task does nothing while the activity is paused; the Timer itself
     * keeps running until onDestroy.
     */
    private boolean stopFlag = false;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private int timerURL = 0;
    /**
     * Set in onResume just before the switch is forced off, so that reset is not taken as a user
     * stop and does not send set_running false.
     */
    private boolean resumeSetCheck = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_color_sorting_layout);
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Picks the largest zoom that fits the stream in both directions; e.g. 1080 high and 2400
        // wide give 225 and 291.67, so the WebView scale is 225 percent.
        double result1,result2;
        result1 = (double) (100 * MainActivity.screenHigh) / 480 ;
        result2 = (double) (100 * MainActivity.screenWidth * 7) / 5760 ;
        int screenIndex = (int) Math.min(result1,result2);
        mVideoView.setInitialScale(screenIndex);
        videoLayout = findViewById(R.id.video_layout);

        redCheck = findViewById(R.id.red_checkbox);
        redCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Targets only go to the device while sorting is on; turning the switch on sends
                // every checked color, so changes made while off are not lost.
                if(!switchButton.isChecked()){
                    return;
                }
                if(client != null && client.isOpen()){
                    if(b){
                        client.send(JSONutils.send_red_color_sort("call_service","color_sorting/set_target",true));
                    }else{
                        client.send(JSONutils.send_red_color_sort("call_service","color_sorting/set_target",false));
                    }

                }
            }
        });

        greenCheck = findViewById(R.id.green_checkbox);
        greenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(!switchButton.isChecked()){
                    return;
                }
                if(client != null && client.isOpen()){
                    if(b){
                        client.send(JSONutils.send_green_color_sort("call_service","color_sorting/set_target",true));
                    }else{
                        client.send(JSONutils.send_green_color_sort("call_service","color_sorting/set_target",false));
                    }

                }
            }
        });

        blueCheck = findViewById(R.id.blue_checkbox);
        blueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(!switchButton.isChecked()){
                    return;
                }
                if(client != null && client.isOpen()){
                    if(b){
                        client.send(JSONutils.send_blue_color_sort("call_service","color_sorting/set_target",true));
                    }else{
                        client.send(JSONutils.send_blue_color_sort("call_service","color_sorting/set_target",false));
                    }
                }
            }
        });

        // Turning on sends set_running true and then a set_target call for each checked color, but
        // nothing for unchecked ones; turning off sends set_running false.
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean b) {

                if(b){
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.send_data("call_service","color_sorting/set_running","true"));
                        if(redCheck.isChecked()){
                            client.send(JSONutils.send_red_color_sort("call_service","color_sorting/set_target",true));
                        }

                        if(greenCheck.isChecked()){
                            client.send(JSONutils.send_green_color_sort("call_service","color_sorting/set_target",true));
                        }

                        if(blueCheck.isChecked()){
                            client.send(JSONutils.send_blue_color_sort("call_service","color_sorting/set_target",true));
                        }
                        Toast.makeText(JetMaxColorSortingActivity.this,R.string.start_sorting,Toast.LENGTH_SHORT).show();
                    }
                    // Cleared on the on path too, so if the forced reset in onResume raised no
                    // callback, a later user stop still reaches the device.
                    resumeSetCheck = false;
                }else{
                    // This off event came from the reset in onResume, so it only consumes the flag
                    // and sends nothing.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.send_data("call_service","color_sorting/set_running","false"));
                        Toast.makeText(JetMaxColorSortingActivity.this,R.string.stop_sorting,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }


    @Override
    protected void onResume() {

        // Rebuilt on each resume because onPause does not keep the stream, and the IP comes from
        // the launching Intent's "deviceip" extra.
        url =  "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/color_sorting/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://"+ _deviceIp + ":9090");

        // Raise the flag before setChecked(false) so the listener sees it during that call.
        resumeSetCheck = true;
        switchButton.setChecked(false);

        // A new client is made on every resume because onPause closes and nulls the previous one;
        // incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs on its own thread to keep the main
        // thread free.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // If onPause or another onResume replaced the field while this thread waited,
                    // the socket is stale, so it is closed instead of sent the enter call.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        wsClient.send(JSONutils.send("call_service", "color_sorting/enter"));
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

        // Send exit before closing, because after disconnectAllSocket the field is null and
        // nothing more can be sent.
        if(client != null && client.isOpen()){
            client.send(JSONutils.send("call_service","color_sorting/exit"));
        }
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

        // Blank the page and clear the cache before destroy so the stream load stops; the field is
        // then nulled.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Stop the 50 ms timer and drop queued messages so nothing touches views after the
        // activity is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    //MsgCallBack
    class MsgCallBack implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // E.g. with MSG_HALF_SECOND arriving every 300 ms, the seventh one sends the
                    // heartbeat call and resets the count.
                    Heartbeat ++;
                    if(Heartbeat > 6){
                        if(client != null && client.isOpen()){
                            client.send(JSONutils.Heartbeat_data("call_service","color_sorting/heartbeat","true"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Keep the current mode as the fallback once the device accepted it.
                    selectModeBck =  selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode =  selectModeBck;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // Shows the title bar and restarts its hide countdown, under the same lock the
                // timer thread uses for cntTitle.
                synchronized (JetMaxColorSortingActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    /**
     * Fetches one snapshot from the device's 8080 snapshot endpoint on a new thread and saves it
     * as a JPEG in SearchDeviceActivity.photofile_path; any exception ends the thread with no
     * report.
     */
    private void getBitmap() {
        new Thread() {
            public void run() {

                try {
                    String url2 = "http://";
                    url2 = url2 + _deviceIp;
                    url2 = url2 + ":8080/snapshot?topic=/color_sorting/image_result";
                    InputStream is;
                    is = new URL(url2).openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                        File dir = new File(SearchDeviceActivity.photofile_path);
                        File[] file = dir.listFiles();
                        int indexSave = 1;
                        int length =file.length;
                        // next free photo number after the highest existing "IMG _NN  ..." file
                        for (int i = 0; i<length;i++){
                            // Each name must have a number between the first "_" and the first
                            // double space, as in "IMG _07  10-15-30.jpg", which yields 7 and
                            // makes indexSave 8.
                            int indexStart = file[i].getName().indexOf("_");
                            int indexEnd = file[i].getName().indexOf("  ");
                            String str = file[i].getName().substring(indexStart + 1,indexEnd);
                            if (Integer.parseInt(str) >= indexSave){
                                indexSave = Integer.parseInt(str) + 1;
                            }
                        }

                        // Numbers below 10 get a leading zero, so 5 gives "IMG _05  HH-mm-ss.jpg"
                        // and 12 gives "IMG _12  HH-mm-ss.jpg".
                        if (indexSave < 10){
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + indexSave + "  " + time + ".jpg");
                        }else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + indexSave + "  " + time + ".jpg");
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
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Closes the socket and always nulls the field in finally, even if close throws, so the
     * connect thread and the send checks see no client.
     */
    private void disconnectAllSocket(){
        try {

            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        if(client != null && client.isOpen()){
            client.send(JSONutils.send("call_service","color_sorting/exit"));
        }
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.left_button:
                if(client != null && client.isOpen()){
                    client.send(JSONutils.send("call_service","color_sorting/exit"));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap returns whether the WebView's current image was saved,
                // which decides the success or failure toast.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.goto_position_btn:
                if(client != null && client.isOpen()){
                    client.send(JSONutils.send("call_service","color_sorting/exit"));
                }
                Intent gotoPositonActivity = new Intent();
                gotoPositonActivity.putExtra("deviceip",_deviceIp);
                gotoPositonActivity.setClass(getBaseContext(), JetMaxPositonActivity.class);
                startActivity(gotoPositonActivity);
                break;
            case R.id.goto_threshold_btn:
                // Turn sorting off first so, while the socket is open, set_running false is sent
                // before the exit call.
                switchButton.setChecked(false);
                if(client != null && client.isOpen()){
                    client.send(JSONutils.send("call_service","color_sorting/exit"));
                }
                Intent thresholdActivity = new Intent();
                thresholdActivity.putExtra("deviceip",_deviceIp);
                thresholdActivity.setClass(getBaseContext(), SetThresholdActivity.class);
                startActivity(thresholdActivity);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the main thread and the connect thread; it is null between onPause and the next
     * onResume, so every use checks null and isOpen.
     */
    JWebSocketClient client;
    private void SetTimerTaskShowHide(){

        // Runs on the Timer's own thread from time 0 every 50 ms, so all view work is handed to
        // mHandler rather than done here.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                // While paused, no counters advance and no messages are posted.
                if(stopFlag){
                    return;
                }

                synchronized (JetMaxColorSortingActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle ++;
                    // 501 ticks of 50 ms, about 25 s without a touch, hide the title bar; hiding
                    // elsewhere resets the count to 0.
                    if(cntTitle > 500){
                        Message m = new Message();
                        m.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(m);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                }

                Message m = new Message();
                m.what = MSG_SEND_TASK;
                mHandler.sendMessage(m);

                timerCnt++;
                if (timerCnt >= 6) {
                    Message m6 = new Message();
                    m6.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(m6);
                    timerCnt = 0;
                }
                timerURL++;
                // Every 101 ticks, about 5 s, MSG_HIDE_HANDSHAKE is posted and the counter resets.
                if(timerURL > 100){
                    Message msgHandshake = new Message();
                    msgHandshake.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msgHandshake);
                    timerURL = 0;
                }
            }
        },0,50);
    }
}
