/*
 * Shows a live camera stream from the device at the given IP in a WebView and drives the device's
 * patrol service over a WebSocket. onResume loads the stream and opens a new client on a
 * background thread, which sends the mode-enter message and then running mode 0. onPause closes
 * the client and sets it to null. A 2-second timer posts a heartbeat to the main-thread handler on
 * each tick. It also counts ticks while the title bar is visible, so the bar hides on its own;
 * touching the video shows the bar again. The switch gates the four path buttons: each button
 * sends a running mode and highlights its own image.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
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

import org.json.JSONObject;

public class JetAutoProPatrolActivity extends Activity implements View.OnClickListener {
    private WebView mVideoView;
    JWebSocketClient client;
    private ImageButton squareBtn, triangleBtn, circleBtn, diamondBtn;
    private RelativeLayout titleLayout;
    public static final int MSG_HEARTBEAT = 1;
    public static final int MSG_HIDE_VIDEO_TITLE = 2;
    /**
     * Built in onCreate on the main thread, so MsgCallBack runs there even for messages posted
     * from the timer thread.
     */
    private Handler mHandler;
    private SwitchButton switchButton;
    private boolean playing = false;
    Timer timer = new Timer();
    /**
     * Counts timer ticks while the title bar is visible. The timer thread and the touch listener
     * both write it, so both hold the activity's lock.
     */
    private int cntTitle = 0;
    private String _deviceIp = "";
    /**
     * Service name passed with every mode, heartbeat and exit message this screen sends.
     */
    private String service = "patrol_app";
    private Bitmap bmp;
    private FileOutputStream photofile;
    /**
     * Mirrors the switch state; the path buttons only send a mode while this is true.
     */
    private boolean check = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_patrol);
        _deviceIp = getIntent().getStringExtra("deviceip");
        squareBtn = findViewById(R.id.square_btn);
        triangleBtn = findViewById(R.id.triangle_btn);
        circleBtn = findViewById(R.id.circle_btn);
        diamondBtn = findViewById(R.id.diamond_btn);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial WebView zoom as a percentage, taking the smaller of the height and width fits.
        // Example: a 1080-high screen gives 1080*100/480 = 225, and a 1920-wide screen gives
        // 1920*300/2688 ≈ 214.3, so the scale is 214.
        double initScale = Math.min(MainActivity.screenHigh * 100.0 / 480.0,
                MainActivity.screenWidth * 3 * 100.0 / 2688.0);
        mVideoView.setInitialScale((int) initScale);
        mHandler = new Handler(new MsgCallBack());
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                check = isChecked;
                // Turning the switch off sends running mode 0 and clears every highlight. Turning
                // it on sends nothing; a mode is only sent when a path button is pressed.
                if (!isChecked) {
                    if (client != null && client.isOpen())
                        client.send(JSONutils.sendRunningMode(service, 0));
                    setPathImage(-1);
                }
            }
        });
        // The first tick runs immediately, then one runs every 2000 ms until onDestroy cancels the
        // timer.
        SetTimerTask50ms1();
        setVideoViewTouch();
    }

    @Override
    protected void onResume() {
        String _rosWebUrl = "http://" + _deviceIp + ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        mVideoView.loadUrl(_rosWebUrl);
        mVideoView.setBackgroundColor(0);
        // A fresh client is built on each resume, because onPause closes the previous one and sets
        // the field to null.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        final JWebSocketClient wsClient = client;
        // connectBlocking waits for the handshake, so it runs here rather than on the main thread.
        Thread thread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // client is compared here because onPause may have nulled it, or a resume
                    // replaced it, while connecting; that stale client is closed.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()){
                        wsClient.send(JSONutils.modeEnter(service));
                        // Leaves a 500 ms gap between the mode-enter message and the first
                        // running-mode message.
                        Thread.sleep(500);
                        wsClient.send(JSONutils.sendRunningMode(service, 0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While paused, client is null, so heartbeats and button commands are skipped until the
        // next resume connects again.
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Replaces the stream with an empty page so it stops loading before the view is destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stops new ticks first, then drops any heartbeat or hide messages already queued, so none
        // reach a destroyed view.
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null); // 清除mHandler中的所有消息
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The exit message goes out only if the socket is open; otherwise the activity just
        // finishes.
        if (client != null && client.isOpen())
            client.send(JSONutils.modeExit(service));
        finish();
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d("mHandler", "msg.what : =" + msg.what);
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendHeartBeat(service));
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    }

    public void setVideoViewTouch(){
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetAutoProPatrolActivity.this) { cntTitle = 0; }
                // Returning true consumes the touch, so the WebView itself never scrolls or zooms
                // from it.
                return true;
            }
        });
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The field is cleared even if close throws, so later sends see null and skip.
            client = null;
        }
    }

    /**
     * Builds a publish message for the velocity topic. The angular x and y values are always 0.
     * For example, sendCarCmd(0.2, 0, 0, 0.5) yields a msg containing linear {x:0.2, y:0, z:0} and
     * angular {x:0, y:0, z:0.5}. Any JSON error is swallowed, and nothing is sent unless the
     * socket is open.
     */
    public void sendCarCmd(double linearx, double lineary, double linearz, double angularz) {
        try {
            JSONObject jsonOb1 = new JSONObject();
            jsonOb1.put("op", "publish");
            jsonOb1.put("topic", "/jetauto_controller/cmd_vel");

            JSONObject sendmsg = new JSONObject();
            JSONObject jsonOb2_linear = new JSONObject();
            JSONObject jsonOb2_angular = new JSONObject();
            jsonOb2_linear.put("x", linearx);
            jsonOb2_linear.put("y", lineary);
            jsonOb2_linear.put("z", linearz);
            jsonOb2_angular.put("x", 0.0);
            jsonOb2_angular.put("y", 0.0);
            jsonOb2_angular.put("z", angularz);

            sendmsg.put("linear", jsonOb2_linear);
            sendmsg.put("angular", jsonOb2_angular);
            jsonOb1.put("msg", sendmsg);
            Log.i("tellavan3",jsonOb1.toString());
            if (client != null && client.isOpen())
                client.send(jsonOb1.toString());

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Resets all four buttons to their plain images, then highlights the one at index 0–3. Passing
     * -1, or any other value, leaves them all plain.
     */
    private void setPathImage(int player){
        squareBtn.setImageResource(R.drawable.draw_line_1);
        triangleBtn.setImageResource(R.drawable.draw_line_2);
        circleBtn.setImageResource(R.drawable.draw_line_3);
        diamondBtn.setImageResource(R.drawable.diamond);
        switch (player){
            case 0:
                squareBtn.setImageResource(R.drawable.square_s);
                break;
            case 1:
                triangleBtn.setImageResource(R.drawable.triangle_s);
                break;
            case 2:
                circleBtn.setImageResource(R.drawable.circle_s);
                break;
            case 3:
                diamondBtn.setImageResource(R.drawable.diamond_s);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button: { // 退出页面.
                if (client != null && client.isOpen())
                    client.send(JSONutils.modeExit(service));
                finish();
                break;
            }
            case R.id.square_btn: {
                // Each path button sends a running mode one higher than its highlight index:
                // square sends 1 and highlights 0, up to diamond, which sends 4 and highlights 3.
                if (check){
                    if (client != null && client.isOpen())
                        client.send(JSONutils.sendRunningMode(service, 1));
                    setPathImage(0);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.triangle_btn: {
                if (check){
                    if (client != null && client.isOpen())
                        client.send(JSONutils.sendRunningMode(service, 2));
                    setPathImage(1);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.circle_btn: {
                if (check){
                    if (client != null && client.isOpen())
                        client.send(JSONutils.sendRunningMode(service, 3));
                    setPathImage(2);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.diamond_btn: {
                if (check){
                    if (client != null && client.isOpen())
                        client.send(JSONutils.sendRunningMode(service, 4));
                    setPathImage(3);
                } else {
                    Toast.makeText(getBaseContext(), R.string.start_patrol_please, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.hide_view: {
                titleLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.video_take_photo: {
                // DisplayUtils.getBitmap reports success as a boolean; on success the toast
                // appends the photo folder path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)
                            + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.contact_button:{
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
        }
    }

    /**
     * Downloads one snapshot from the device's port 8080 on a new thread and saves it as a JPEG in
     * the photo folder. The file index is one above the highest number found between the first "_"
     * and the first double space of the existing names. For example, files numbered 03 and 11 give
     * 12, producing "IMG _12  HH-mm-ss.jpg". Any exception, including a name that does not parse,
     * ends the thread without saving.
     */
    private void getBitmap() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    String _rosWebUrl = "http://" + _deviceIp + ":8080/snapshot?topic=/astra_cam/rgb/image_raw";
                    InputStream is = new URL(_rosWebUrl).openStream();
                    Log.d("niubility", "inputstream  : = " + (is == null));
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        SimpleDateFormat t = new SimpleDateFormat(
                                "HH-mm-ss");
                        String time = t
                                .format(new Date(System.currentTimeMillis()));
                        File file = new File(SearchDeviceActivity.photofile_path);
                        int max_name = 1;
                        int temp;
                        for (File photofile : file.listFiles()) {
                            temp = photofile.getName().indexOf("_");
                            int temp1 = photofile.getName().indexOf("  ");
                            String str = photofile.getName().substring(temp + 1, temp1);

                            if(Integer.parseInt(str) >= max_name) {
                                max_name = Integer.parseInt(str) + 1;
                            }
                        }
                        // Indexes below 10 get a leading zero, so index 8 becomes "IMG _08". This
                        // keeps the substring parse above consistent for later files.
                        if (max_name < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path
                                    + "/IMG _0" + max_name + "  "
                                    + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path
                                    + "/IMG _" + max_name + "  "
                                    + time + ".jpg");
                        }

                        // The field is set to null after closing, so the stream is not reused on
                        // the next save.
                        if (photofile != null) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100,
                                    photofile);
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
        };
        thread.start();
    }

    protected void onBackward(View view) {
        finish();
    }

    public void SetTimerTask50ms1()  {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetAutoProPatrolActivity.this) {
                // With a 2 s period, the counter first exceeds 10 on the 11th tick after it is
                // reset. The bar therefore hides about 22 seconds after the last touch. Any tick
                // that finds the bar hidden resets the count.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 10) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        // Hiding is posted to the handler because the view may only be changed on
                        // the main thread.
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                }
                // A heartbeat is posted on every tick whatever the title state; the handler only
                // sends it while the socket is open.
                Message msg = new Message();
                msg.what = MSG_HEARTBEAT;
                mHandler.sendMessage(msg);
            }
        }, 0, 2000);
    }
}
