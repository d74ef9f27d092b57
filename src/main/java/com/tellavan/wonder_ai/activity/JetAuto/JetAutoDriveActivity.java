/*
 * Shows a robot's line-following camera stream in a WebView and drives the line-following service
 * over a WebSocket to port 9090 on the same device IP. onResume loads the stream URL, opens a
 * fresh socket on a background thread and sends a mode-enter message; onPause closes the socket
 * and freezes the timer work. The switch starts or stops running, the seek bar sends and stores a
 * color threshold, and the pick-color button lets the user place a picker on the video, sends the
 * point, then polls until the picked RGB comes back. A 50 ms Timer feeds a main-thread Handler
 * that hides the title bar after about 25 s idle and sends a heartbeat about every 2 s.
 */
package com.tellavan.wonder_ai.activity.JetAuto;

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
 * Holds the UI state, the socket client and the counters shared by the timer thread, the socket
 * threads and the UI thread.
 */
public class JetAutoDriveActivity extends Activity implements View.OnClickListener{

    /**
     * Message codes dispatched by MsgCallBack.handleMessage; each what value is distinct.
     */
    public static final int MSG_HIDE_VIDEO_TITLE   =   1;

    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_PLAYTYPE_SUCCESS  = 7;
    public static final int MSG_PLAYTYPE_FAIL  = 8;
    public static final int  MSG_HIDE_ATTITUDE = 4;
    public static final int  MSG_HIDE_COUNT = 10;
    public static final int  MSG_GET_COLOR_SUCCESS = 11;
    public static final int  MSG_GET_COLOR_FAIL = 12;

    /**
     * Flipped by each MSG_SEND_TASK message.
     */
    private boolean m_TaskFlag;
    private Handler mHandler;
    private WebView mVideoView;
    private String _deviceIp = "";

    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND ticks and is reset to 0 when it reaches 4 and a heartbeat is sent.
     */
    private int Heartbeat = 0;
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck and MSG_PLAYTYPE_FAIL restores
     * selectMode from it.
     */
    private int selectMode = 0;
    private int  selectModeBck = 0;

    private LinearLayout videoLayout;
    private RelativeLayout videoRl;

    /**
     * 50 ms ticks while the title bar is visible; written by the timer thread and by touch
     * listeners, so every access is synchronized on the activity.
     */
    private int cntTitle = 0;

    /**
     * Created with the activity, scheduled in onCreate and cancelled only in onDestroy.
     */
    Timer timerShow = new Timer();

    /**
     * True between onPause and the next onResume; the timer task returns at once while it is set,
     * so all its counters stay frozen.
     */
    private boolean stopFlag = false;

    /**
     * Counts timer ticks and restarts after passing 100.
     */
    private int timerURL = 0;
    private SwitchButton switchButton;
    /**
     * Set just before onResume unchecks the switch so the listener ignores that uncheck and sends
     * no stop message.
     */
    private boolean resumeSetCheck = false;
    /**
     * Service name passed to the JSONutils helpers for mode-enter, mode-exit, running and
     * heartbeat messages.
     */
    private String service = "line_following";
    private RelativeLayout titleLayout;
    private TextView titleTv;
    /**
     * Last point given to sendColorXY; a repeat of the same point is not sent again.
     */
    private float preX = 0;
    private float preY = 0;
    private ColorCircle colorCircle;
    private SeekBar colorSeek;
    private TextView colorThresholdValueTv;
    /**
     * Color threshold in [0.05, ...], mapped from seek bar progress as (progress+5)/100 and stored
     * in preferences.
     */
    private double colorValue = 0.35;
    private SharedPreferences sp;
    private Button getColorBtn;
    /**
     * True while the picker circle is shown and touches on the video move the picked point.
     */
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Set by handleRecvMsg when a color reply arrives and read by the polling thread in onClick to
     * stop early.
     */
    private boolean hasGetColor = false;
    private float colorX = 0;
    private float colorY = 0;
    private int offsetX = 0;
    /**
     * Vertical offset subtracted from the touch y so the picked point sits above the finger.
     */
    private int offsetY = 100;
    private TextView countDownTv;
    private LinearLayout countDownLayout;
    private ImageView circlePicker;
    private boolean firstShowCircle = true;
    private LinearLayout instructionLayout;
    /**
     * Displayed stream size in pixels, recomputed on each pick; sendColorXY divides by these to
     * turn the point into fractions.
     */
    private int videoWidth=0;
    private int videoHeight=0;
    private Bitmap bmp;
    private FileOutputStream photofile;

    JWebSocketClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_driving);


        // The Handler is built on the main thread, so messages sent from the timer and socket
        // threads are handled on the UI thread.
        mHandler = new Handler(new JetAutoDriveActivity.MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.ros_car_title5);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Two zoom percentages, one for height and one for width; the smaller is used so the page
        // fits both. For screenHigh 1080 and screenWidth 1920: 100*980/480 ≈ 204.2 and
        // 100*5760/2688 ≈ 214.3, so setInitialScale(204).
        double initScale = 100.0 * (MainActivity.screenHigh-100) / 480.0;
        double initScaleHor = 100.0 * (MainActivity.screenWidth*3) / 2688.0;

        double fin2 = Math.min(initScale,initScaleHor);

        mVideoView.setInitialScale((int)fin2);

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);
        videoRl = findViewById(R.id.video_relativelayout);



        switchButton = findViewById(R.id.switch_button);
        // Checking sends a start-running message and unchecking a stop message, each only if the
        // socket is open; otherwise only the switch changes.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(), R.string.start_line_follow, Toast.LENGTH_SHORT).show();
                    }
                    // Clears the flag here too, so if onResume's setChecked(false) did not fire
                    // the listener, a later real uncheck is not swallowed.
                    resumeSetCheck = false;
                } else {
                    // ignore the uncheck triggered programmatically from onResume
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(), R.string.stop_line_following, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        sp = getSharedPreferences("jetauto", Context.MODE_PRIVATE);
        // Stored as a float, so 0.35f reads back as 0.3499999940395355; keep2DoubleValue rounds it
        // back to 0.35 for display.
        colorValue = sp.getFloat("jetauto_drive_color",0.35f);
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the (progress+5)/100 mapping: 0.35 gives round(35)-5 = 30. The listener is
        // attached after this call, so no threshold is sent here.
        colorSeek.setProgress((int)Math.round(colorValue*100)-5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every step sends the new threshold at once, e.g. progress 30 gives 0.35; if the
                // socket is not open the value is only shown and saved.
                double colorV = (progress+5)/100.0d;
                sendColorThreshold(colorV);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(colorV)));
                colorValue = colorV;
                // commit writes synchronously on the UI thread for each progress step.
                sp.edit().putFloat("jetauto_drive_color", (float) colorValue).commit();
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


    /**
     * Runs on every return to the activity, so the stream is reloaded and a new socket client is
     * created each time.
     */
    protected void onResume() {


        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/line_following/image_result";

        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before setChecked(false) so the listener's unchecked branch returns without
        // sending a stop message.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // Incoming text is logged and handed to handleRecvMsg.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // A final copy lets the thread tell whether the field still points at this client once the
        // blocking connect returns.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    // Blocks until the connection succeeds or fails, which is why it runs off the
                    // UI thread.
                    wsClient.connectBlocking();
                    // onPause may close and null, or a resume replace, the client while this
                    // thread is still connecting; a client dropped that way is closed here.
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {
                        // The mode-enter message is sent only when this client is still current
                        // and open.
                        wsClient.send(JSONutils.modeEnter(service));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    /**
     * Only replies whose service contains get_target_color are acted on; a message such as
     * "255,0,0" becomes color 0xFFFF0000. Success with other than 3 parts posts a failure toast;
     * success false posts nothing; parse errors are caught and logged.
     */
    private void handleRecvMsg(String msg) {
        Log.d("appdebug4", msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // This local shadows the service field.
            String service = jsonObject.getString("service");
            if (service.contains("get_target_color")) {
                jsonObject = jsonObject.getJSONObject("values");
                Boolean success = jsonObject.getBoolean("success");
                String message = jsonObject.getString("message");
                if (success) {
                    String[] ms = message.split(",");
                    if (ms.length == 3) {
                        int red = Integer.parseInt(ms[0]);
                        int green = Integer.parseInt(ms[1]);
                        int blue = Integer.parseInt(ms[2]);
                        int color = (0xff<<24 | red<<16 | green<<8) | blue;
                        onColorChanged(color);
                        hasGetColor = true;

                        Message message1 = new Message();
                        message1.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(message1);

                        // Restarts the 10-tick count, delaying the next MSG_HALF_SECOND and so the
                        // heartbeat count.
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

    public void setVideoViewTouch(){
        // Consumes every touch on the surrounding layout and only reshows the title bar and
        // restarts its hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoDriveActivity.this) { cntTitle = 0; }
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside picking mode a touch just reshows the title; returning false lets the
                // WebView still handle the event.
                if (!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    synchronized (JetAutoDriveActivity.this) { cntTitle = 0; }
                    return false;
                }
                Log.i("appdebug5","w:"+mVideoView.getWidth()+"----h:"+mVideoView.getHeight());
                Log.i("appdebug5","x:"+event.getX()+"----y:"+event.getY());
                Log.i("appdebug5","videoLeft:"+mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+"---videoRight:"+mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                Log.i("appdebug5","width:"+MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);
                colorX = event.getX();
                // The point is lifted by offsetY and kept at least 25: y 300 gives 200, y 110
                // gives 25 because 10 is not above 25.
                colorY = event.getY()-offsetY>25?event.getY()-offsetY:25;

                // the stream is shown at a 4:3 aspect ratio
                videoHeight = (mVideoView.getBottom() - mVideoView.getTop());
                // Width is taken as 1.33 times the height, so a 720 px tall view gives 957 px of
                // width.
                videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
                Log.i("appdebug5","video_width:"+videoWidth+"----video_height:"+videoHeight);
                    // colorX and colorY follow every event, but the picker image only moves on
                    // ACTION_MOVE inside the rectangle, with edges counted as inside.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (pointInRect(event.getX(),event.getY(),0,0,videoWidth-25,videoHeight+offsetY-25)) {

                            // The picker is drawn 25 px left of the finger in parent coordinates;
                            // touches above offsetY+25 pin it to the top, and negative positions
                            // snap to the view's left or top.
                            float x = event.getX() + mVideoView.getLeft() - 25;
                            float y = event.getY()<offsetY+25?mVideoView.getTop() :event.getY() + mVideoView.getTop() - 25 - offsetY;
                            circlePicker.setX(x > 0?x:mVideoView.getLeft());
                            circlePicker.setY(y >0?y:mVideoView.getTop());
                            Log.i("appdebug5","区域里");
                        } else
                            Log.i("appdebug5","区域外 ");
                    }
                return false;
            }
        });
    }

    /**
     * Sends the point as fractions of the displayed stream size, rounded to 2 places: colorX 480
     * with videoWidth 957 gives 0.50.
     */
    private void sendColorXY(float x, float y){
        if (x != preX || y != preY) {
            preX = x;
            preY = y;
        }else
            return;
        double fx = preX/videoWidth;
        double fy = preY/videoHeight;



        try {
            JSONObject jsonObjectsend = new JSONObject();
            jsonObjectsend.put("op", "call_service");
            jsonObjectsend.put("service", "/line_following/set_target_color");
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("x",   keep2DoubleValue(fx));
            jsonObjectData.put("y",   keep2DoubleValue(fy));
            jsonObjectData.put("z", 0);

            jsonObject.put("data", jsonObjectData);
            jsonObjectsend.put("args", jsonObject);
            System.out.println(jsonObjectsend.toString());
            // Like the other senders, nothing is sent when the client is null or closed, and JSON
            // errors are swallowed.
            if (client != null && client.isOpen()) {
                client.send(jsonObjectsend.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends x and y as -1 on the same set_target_color service that sendColorXY uses.
     */
    private void sendClearColor(){
        try {
            JSONObject jsonObjectsend = new JSONObject();
            jsonObjectsend.put("op", "call_service");
            jsonObjectsend.put("service", "/line_following/set_target_color");
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("x",   -1);
            jsonObjectData.put("y",   -1);
            jsonObjectData.put("z", 0);

            jsonObject.put("data", jsonObjectData);
            jsonObjectsend.put("args", jsonObject);
            System.out.println(jsonObjectsend.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObjectsend.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends get_target_color with empty args; the reply comes back through handleRecvMsg.
     */
    private void sendGetColorCmd(){
        try {
            JSONObject jsonObjectsend = new JSONObject();
            jsonObjectsend.put("op", "call_service");
            jsonObjectsend.put("service", "/line_following/get_target_color");
            JSONObject jsonObject = new JSONObject();

            jsonObjectsend.put("args", jsonObject);
            System.out.println(jsonObjectsend.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObjectsend.toString());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Sends the threshold as the args data value of set_threshold.
     */
    private void sendColorThreshold(double th){
        try {
            JSONObject jsonObjectsend = new JSONObject();
            jsonObjectsend.put("op", "call_service");
            jsonObjectsend.put("service", "/line_following/set_threshold");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", th);
            jsonObjectsend.put("args", jsonObject);
            System.out.println(jsonObjectsend.toString());
            if (client != null && client.isOpen()) {
                client.send(jsonObjectsend.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * BigDecimal(double) keeps the exact binary value before HALF_UP rounding, so 0.125 gives 0.13
     * but 0.345, stored as 0.34499999..., gives 0.34.
     */
    private double keep2DoubleValue(double value) {
        try {
            BigDecimal b = new BigDecimal(value);
            value = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * Fetches one snapshot of the result topic on a new thread, decodes it and saves it as a JPEG
     * under SearchDeviceActivity.photofile_path.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String ImageURL = "http://" + _deviceIp;
                    ImageURL += ":8080/snapshot?topic=/line_following/image_result";
                    URL url = new URL(ImageURL);
                    InputStream stream = url.openStream();
                    if (stream != null) {

                        bmp = BitmapFactory.decodeStream(stream);
                        stream.close();

                        // Starts at 1, so an empty folder gives "IMG _01".
                        int max = 1;
                        String Pstr;
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        String    nowDate = formatter.format(new Date(System.currentTimeMillis()));
                        File f = new File(SearchDeviceActivity.photofile_path);
                        File[] PathFiles = f.listFiles();
                        int Strnum;
                        // next photo number is one above the highest existing one
                        for (int i = 0; i < PathFiles.length; i++) {
                            // Names are read as "IMG _NN  HH-mm-ss.jpg": the number runs from the
                            // first '_' to the first double space. With 03 and 07 present in any
                            // order, max ends at 8. A name without these marks throws and the
                            // whole save is dropped silently.
                            Strnum = PathFiles[i].getName().indexOf("_");
                            int EndNum = PathFiles[i].getName().indexOf("  ");
                            Pstr = PathFiles[i].getName().substring(Strnum + 1, EndNum);

                            if (Integer.parseInt(Pstr) >= max) {
                                max = Integer.parseInt(Pstr);
                                max++;
                            }
                        }
                        // Pads numbers below 10 with a leading zero.
                        if (max < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _0" + max + "  " + nowDate + ".jpg");
                        } else
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG _" + max + "  " + nowDate + ".jpg");

                        if (photofile != null) {
                            // Writes at JPEG quality 100.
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
     * Stream URL built in onResume.
     */
    private String url;



    /**
     * Clears the field in finally so even a failed close drops the client; a connect thread still
     * running then sees the mismatch and closes its own client.
     */
    private void disconnectAllSocket(){
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    @Override
    protected void onPause() {
        disconnectAllSocket();
        // Stops the timer task's work until onResume clears the flag.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    protected void onDestroy() {
        // Loads an empty page before clearing and destroying the WebView.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        // Drops queued handler messages so none touch views after destroy.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    /**
     * Sends mode-exit only if the socket is open, then finishes; onPause closes the socket
     * afterwards.
     */
    @Override
    public void onBackPressed() {


        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));


        }
        finish();


    }

    /**
     * Handles clicks by view id: back, hide title, snapshot of the WebView, contact dialog and the
     * two-step color pick.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports whether the photo was saved; the toast shows the
                // save folder or a failure.
                boolean savePhotoOk = DisplayUtils.getBitmap(mVideoView);
                if (savePhotoOk)
                    Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.choose_color_btn:
                // The first press starts picking: the button label and background change and the
                // picker is shown at the view's centre.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // Starts the point at the centre; the picker is drawn 25 px up and left of it.
                    colorX = mVideoView.getWidth()/2;
                    colorY = mVideoView.getHeight()/2;
                    // the stream is shown at a 4:3 aspect ratio
                    videoHeight = (mVideoView.getBottom() - mVideoView.getTop());
                    videoWidth = (int) ((mVideoView.getBottom() - mVideoView.getTop()) * 1.33);
                    circlePicker.setX(colorX + mVideoView.getLeft() - 25);
                    circlePicker.setY(colorY + mVideoView.getTop() - 25);

                    if (firstShowCircle) {
                        firstShowCircle = false;
                    }
                } else {
                    // The second press hides the picker, restores the button, sends the chosen
                    // point and starts polling.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);
                    // poll for the picked color until it arrives or 10 attempts pass
                    new Thread("sendThread"){
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                // Reset before the loop so a flag left from an earlier pick does
                                // not end this one at once.
                                hasGetColor = false;
                                for (int i = 0; i < 10; i++) {
                                    if (hasGetColor){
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
     * Splits an ARGB int into channels, e.g. 0xFF102030 gives 16, 32, 48, keeps them in the fields
     * below and paints the preview circle.
     */
    public void onColorChanged(int color) {

        red = (color&(0xff<<16)) >> 16;
        green = (color&(0xff<<8)) >> 8;
        blue = color&(0xff);
        Log.d("appdebug2","R : = " + red);
        Log.d("appdebug2","G : = " + green);
        Log.d("appdebug2","B : = " + blue);

        colorCircle.setCircleColor(color);
    }
    private int red;
    private int green;
    private int blue;

    /**
     * First run at once, then every 50 ms. Title hides after 501 visible ticks, about 25 s; every
     * 10 ticks, 500 ms, MSG_HALF_SECOND is posted; every 101 ticks, about 5 s, MSG_HIDE_HANDSHAKE
     * is posted.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

                if (stopFlag) return;

                // Shares the lock with the touch listeners that reset cntTitle, so a touch and a
                // tick cannot interleave on it.
                synchronized (JetAutoDriveActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE ) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                }


                timerCnt++;
                if (timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
                timerURL++;


                if (timerURL > 100) {
                    Message message = new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                    timerURL = 0;
                }

            }
        }, 0, 50);

    }

    /**
     * Edges count as inside; left and top must not exceed right and bottom for any point to match.
     */
    private boolean pointInRect(float x,float y,float left,float top,float right,float bottom) {
        if (x < left) return false;
        else if (x > right) return false;
        else if (y < top) return false;
        else if (y > bottom) return false;
        return true;
    }

    /**
     * Runs on the main looper, so its view and toast calls happen on the UI thread.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
                // Four half-second ticks make one heartbeat about every 2 s, sent only if the
                // socket is open.
                case MSG_HALF_SECOND:

                    // send a heartbeat every 4 half-second ticks
                    Heartbeat++;
                    if (Heartbeat >= 4) {

                        if (client != null && client.isOpen()) {

                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;


                case MSG_HIDE_HANDSHAKE:

                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_COUNT_CHANGE:
                    break;
                // Swaps the countdown layout for the instruction layout.
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            // Every code, known or not, is reported as handled.
            return true;
        }
    }
}
