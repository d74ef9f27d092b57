/*
 * Shows the robot's AR camera stream in a WebView and lets the user pick one of six 3D models by
 * sending JSON call_service requests over a WebSocket on port 9090. Each onResume loads the stream
 * from port 8080 and opens a fresh socket, whose connect thread sends the mode-enter message;
 * onPause closes that socket and clears the model selection. A 50 ms Timer drives the auto-hiding
 * title bar and, through the main-thread handler, a heartbeat sent every two seconds. Model
 * buttons toggle starting, startIndex and changing, and a set_model reply arriving on the socket
 * thread is handed to the handler, which clears changing.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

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

public class JetAutoProArActivity extends Activity implements View.OnClickListener{

    /**
     * Message codes for MsgCallBack, which handles MSG_HIDE_VIDEO_TITLE, MSG_HALF_SECOND and
     * MSG_PLAYTYPE_SUCCESS; any other code falls through but is still reported as handled.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HALF_SECOND = 4;
    public static final int MSG_PLAYTYPE_SUCCESS = 5;


    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private Handler mHandler;
    private int timerCnt = 0;  // 心跳包发送时间
    private int Heartbeat = 0; //心跳包计数
    private String _deviceIp = "";
    /**
     * Counts 50 ms timer ticks since the title bar was last touched; the timer thread and both
     * touch listeners write it only while holding the activity's monitor.
     */
    private int cntTitle = 0;
    /**
     * A new client is assigned on each onResume and the field is set to null in onPause; the
     * connect thread compares its own client against this field to tell whether it was superseded.
     */
    JWebSocketClient client;

    private String service = "ar_app";
    Timer timerShow = new Timer();
    /**
     * Stream address last loaded into the WebView, rebuilt on each onResume from the device IP.
     */
    private String url;

    /**
     * Model names sent in set_model; position i belongs to the button whose tag is "i", so these
     * names and actionBtns must keep the same order and length.
     */
    private String[] models = {"bicycle", "chair", "fox", "cow","wolf","rectangle"};
    /**
     * starting is true while a model is shown and startIndex holds its index (-1 when none).
     * changing is true from a set_model request until the device replies or the screen is paused,
     * and button taps are ignored while it is set.
     */
    private boolean starting = false;
    private int startIndex = -1;
    private boolean changing = false;

    /**
     * Filled in onCreate from action0..action5; setActionBtnBackground dereferences every slot, so
     * each id must exist in the layout.
     */
    private Button[] actionBtns = new Button[6];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetauto_ar);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        //自动调整适配各个尺寸手机
        double h = Math.min(MainActivity.screenHigh * (double)100 / (double)480, MainActivity.screenWidth * 4 * (double)100 / (double)4160);
        // The scale percent is the smaller of the two fits; a 1080 x 2400 screen gives
        // min(1080*100/480 = 225, 2400*400/4160 ≈ 230.8) = 225, so the page opens at 225%.
        mVideoView.setInitialScale((int)h);
        actionBtns[0] = findViewById(R.id.action0);
        actionBtns[1] = findViewById(R.id.action1);
        actionBtns[2] = findViewById(R.id.action2);
        actionBtns[3] = findViewById(R.id.action3);
        actionBtns[4] = findViewById(R.id.action4);
        actionBtns[5] = findViewById(R.id.action5);
        videoLayout = findViewById(R.id.video_layout);
        // Both touch handling and the timer use titleLayout and mHandler, which are set above, so
        // they start last.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    public void setVideoViewTouch() {
        // Each touch shows the title bar and restarts its hide countdown under the same lock the
        // timer uses.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoProArActivity.this) { cntTitle = 0; }
                return true;
            }
        });
        // Returning true consumes the event, so the WebView's own touch handling (scrolling,
        // zooming) never runs.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {  // 给WebView设置了点击监听
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetAutoProArActivity.this) { cntTitle = 0; }
                return true;
            }
        });
    }

    private void SetTimerTaskShowHide() {
        // 创建定时执行任务
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (JetAutoProArActivity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE){  // 获取控件可见性
                    cntTitle ++;
                    // Hiding happens after 501 ticks, about 25 seconds of visibility without a
                    // touch; the count restarts after posting and whenever the bar is not visible.
                    if (cntTitle > 500){  // 超过25秒没点击，隐藏
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle = 0;
                }
                }
                // 定时发送心跳
                timerCnt++;
                // Every 10 ticks (10 x 50 ms) posts one MSG_HALF_SECOND; only this thread touches
                // timerCnt, so it needs no lock.
                if (timerCnt >= 10) {
                    Message message = new Message();
                    message.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message);
                    timerCnt = 0;
                }
            }
        }, 0, 50);  //每50ms执行一次

    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/ar_app/image_result";  // 组合成网络视频流地址
        mVideoView.loadUrl(url);  // 加载网络视频流
        URI uri = URI.create("ws://" + _deviceIp + ":9090");   // 连接9090端口的WebSocket
        // The anonymous subclass forwards every text frame to handleRecvMsg on the socket's
        // thread.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }

        };

        // Captures this resume's client so the thread can tell whether onPause (which sets client
        // to null) or a later onResume replaced it while connectBlocking waited; a stale socket is
        // closed instead of entering the mode on it.
        final JWebSocketClient wsClient = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    if (wsClient != client) {
                        wsClient.close();
                    } else if (wsClient.isOpen()) {//有可能连接失败
                        // The mode-enter request is sent only once the connection is open; a
                        // failed connect leaves client set but closed, and every later send is
                        // skipped by its isOpen check.
                        wsClient.send(JSONutils.modeEnter(service));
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
        // Index -1 clears every highlight and sets starting to false, so the next model tap after
        // returning starts fresh; changing is cleared because the reply it waits for cannot arrive
        // on the closed socket.
        setActionBtnBackground(-1);
        changing = false;

        disconnectAllSocket();
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Replaces the stream with an empty page before the WebView is destroyed; the timer is
        // then cancelled and queued handler messages dropped, so no title or heartbeat message
        // reaches a destroyed activity.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);//清除所有消息
        super.onDestroy();
    }

    /**
     * 断开所有用于发送的socket
     */
    private void disconnectAllSocket() {
        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulling in finally, even when close throws, is what lets a still-connecting thread
            // from onResume see that it is stale.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (client != null && client.isOpen()) {//有可能连接失败
            // Tells the device to leave AR mode before finishing, as the left_button branch of
            // onClick also does; nothing is sent when not connected.
            client.send(JSONutils.modeExit(service));
        }
        this.finish();
    }

    /**
     * Called on the socket thread. Only an /ar_app/set_model reply has an effect; a failure only
     * unlocks the model buttons.
     * Malformed JSON and other services are just logged.
     */
    private void handleRecvMsg(String recv){
        Log.d("tellavan4",recv);

        try {
            JSONObject msgObj = new JSONObject(recv);
            String serviceName = msgObj.getString("service");
            // contains also matches "/ar_app/set_model_color", so colour replies take this branch
            // too; a reply without values.success throws and is only logged.
            if(serviceName.contains("/ar_app/set_model")){
                Boolean state = msgObj.getJSONObject("values").getBoolean("success");
                // Both outcomes move to the main thread: success through MSG_PLAYTYPE_SUCCESS,
                // failure through a posted runnable that clears changing there.
                if(state){
                    Message msg = new Message();
                    msg.what = MSG_PLAYTYPE_SUCCESS;
                    mHandler.sendMessage(msg);
                }else{
                    mHandler.post(() -> changing = false);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Builds {"op":"call_service","service":"/ar_app/set_model","args":{"data":name}}; index -1
     * sends an empty name, which the toggle in onClick uses to clear the model. Nothing is sent
     * while disconnected, and an index outside 0..5 throws into the silent catch.
     */
    private void sendModelCmd(int index) {
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/ar_app/set_model");

            JSONObject args = new JSONObject();
            if(index == -1){
                args.put("data","");
            }else{
                args.put("data",models[index]);
            }
            object.put("args", args);
            System.out.println(object.toString());
            if (client != null && client.isOpen())
                client.send(object.toString());
        }catch (Exception e){

        }
    }


    /**
     * Splits a packed 0xRRGGBB value: for 0xFF8000 the shifts and masks give r 255, g 128, b 0,
     * and bits above the red byte are dropped; alpha always goes out as 0.
     */
    private void sendColorCmd(int rgb) {

        // 解析RGB颜色
        int a = 0; // 透明度分量固定为0
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/ar_app/set_model_color");

            JSONObject args = new JSONObject();
            JSONObject color = new JSONObject();
            color.put("r", r);
            color.put("g", g);
            color.put("b", b);
            color.put("a", a);
            args.put("data",color);

            object.put("args", args);
            System.out.println(object.toString());
            if (client != null && client.isOpen())
                client.send(object.toString());
        }catch (Exception e){

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left_button:
                if (client != null && client.isOpen()) {//有可能连接失败
                    client.send(JSONutils.modeExit(service));
                }
                JetAutoProArActivity.this.finish();
                break;
            case R.id.video_take_photo:
               // DisplayUtils decides whether and where the WebView image is saved; the success
               // toast appends SearchDeviceActivity.photofile_path to its message.
               boolean isGetWebPhoto = DisplayUtils.getBitmap(mVideoView);
                if (isGetWebPhoto == true) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        case R.id.contact_button:
            ContactDialog.createDialog(getFragmentManager());
            break;
        case R.id.hide_view:
            titleLayout.setVisibility(View.GONE);
            break;

            case R.id.action0:
            case R.id.action1:
            case R.id.action2:
            case R.id.action3:
            case R.id.action4:
            case R.id.action5:
                // A reply to set_model or onPause clears changing, so without a reply every later tap
                // is ignored until the screen is left.
                if(!changing){
                    int actionIndex = 0;
                    try {
                        // The tag must be an index string "0".."5"; an unparsable tag throws,
                        // nothing is sent, and 0 is logged.
                        actionIndex = Integer.parseInt((String) view.getTag());
                        // For example, with nothing shown, tapping action2 sends "fox" and
                        // highlights it; tapping action4 then sends "wolf"; tapping action4 again
                        // sends an empty name, clears the highlight and shows the stop toast.
                        if (starting) {
                            if (startIndex != actionIndex) {
                                // changing is set only when the request can be sent, so taps are
                                // not locked while disconnected.
                                changing = client != null && client.isOpen();
                                sendModelCmd(actionIndex);
                                startIndex = actionIndex;
                                setActionBtnBackground(actionIndex);
                            } else {
                                // Clearing the model does not set changing, so the next tap is
                                // accepted without waiting for a reply.
                                sendModelCmd(-1);
                                starting = false;
                                startIndex = -1;
                                Toast.makeText(getBaseContext(), R.string.stop_ar, Toast.LENGTH_SHORT).show();
                                setActionBtnBackground(-1);
                            }
                        }else {
                            sendModelCmd(actionIndex);
                            startIndex = actionIndex;
                            starting = true;
                            changing = client != null && client.isOpen();
                            setActionBtnBackground(actionIndex);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("tellavan2", "button tag:" + actionIndex);
                }
                break;
        }
    }

    /**
     * Resets all six buttons to the unpressed drawable, then highlights index; -1 highlights none
     * and also clears starting, which onPause relies on. index must be -1 or 0..5.
     */
    private void setActionBtnBackground(int index){
        for (int pos = 0;pos<actionBtns.length;pos++){
            actionBtns[pos].setBackground(getDrawable(R.drawable.normal_button_unpress));
        }
        if(index != -1)
            actionBtns[index].setBackground(getDrawable(R.drawable.normal_button_press));
        else
            starting = false;
    }



/**
 * Runs on the main thread's handler, so it may change views and the changing flag that onClick
 * reads; returning true marks every message as handled.
 */
class MsgCallBack implements Handler.Callback{
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what){
            case MSG_HIDE_VIDEO_TITLE:
                titleLayout.setVisibility(View.GONE);
                break;
            case MSG_HALF_SECOND:
                Heartbeat++;
                // Heartbeat counts half-second ticks, so a heartbeat goes out on every fourth one,
                // about every 2 s; the counter resets even when the socket is closed and nothing
                // is sent.
                if (Heartbeat >= 4) {
                    if (client != null && client.isOpen()) {//有可能连接失败
                        client.send(JSONutils.sendHeartBeat(service));
                    }
                    Heartbeat = 0;
                }
                break;
            case MSG_PLAYTYPE_SUCCESS:
                // Shows the toast only while a set_model request is pending, so a reply that
                // arrives after onPause or after a failure already cleared changing stays silent.
                if(changing){
                    changing = false;
                    Toast.makeText(getBaseContext(), R.string.change_ar_success, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }
}

    /**
     * Fetches one JPEG snapshot of the AR topic from port 8080 on a background thread and writes
     * it to SearchDeviceActivity.photofile_path under the next free number.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://";
                    url += _deviceIp;
                    url += ":8080/snapshot?topic=/ar_app/image_result";    //加载ROS-web摄像头
                    InputStream in = new URL(url).openStream();
                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);   //将输入流转bitmap
                        in.close();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
                        String time = sdf.format(new Date(System.currentTimeMillis()));
                        int nu = 1;
                        File root = new File(SearchDeviceActivity.photofile_path);  //找到路径
                        File file2[] = root.listFiles();  //获取路径下所有的文件
                        // File numbers are taken between the first "_" and the first double space;
                        // for "IMG _03  10-00-00.jpg" and "IMG _07  10-05-00.jpg", nu ends at 8. A
                        // name without that shape makes substring or parseInt throw, and the empty
                        // catch drops the snapshot.
                        for (File name : file2) {
                            int d1 = name.getName().indexOf("_");
                            int d2 = name.getName().indexOf("  ");
                            String nm = (name.getName()).substring(d1 + 1, d2);//获取图片编号
                            if (Integer.parseInt(nm) >= nu) {
                                nu = Integer.parseInt(nm) + 1;   //获取图片编号已存在
                            }
                        }
                        // Numbers below 10 get a leading zero, so 8 gives "IMG _08  HH-mm-ss.jpg",
                        // matching the pattern parsed above.
                        if (nu < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + nu + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + nu + "  " + time + ".jpg");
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
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }
        }.start();
    }

}
