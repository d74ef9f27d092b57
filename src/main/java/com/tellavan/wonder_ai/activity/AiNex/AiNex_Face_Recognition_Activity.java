/*
 * Shows a live video stream from a robot at a given IP in a WebView and sends it commands over RPC
 * to port 9030 of the same address. The switch starts or stops the remote function, a vertical
 * swipe on the video tilts head servo 20 by steps, and a double tap sends a reset command. A 50 ms
 * Timer thread posts messages to a main-thread Handler, which hides the title bar after about 25 s
 * without a touch and sends a Heartbeat about every 2.1 s. onResume loads the stream and sends
 * LoadFunc; the back button and the left title button send UnloadFunc before finishing.
 */
package com.tellavan.wonder_ai.activity.AiNex;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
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

//摄像头人脸追踪
@SuppressWarnings("ALL")
public class AiNex_Face_Recognition_Activity extends Activity implements View.OnTouchListener,View.OnClickListener{
    /**
     * Minimum vertical travel in pixels, and minimum vertical speed in pixels per second, that
     * onFling needs before it moves the head servo.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    private String url;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_TASK = 3;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private Handler mHandler;
    public static final int MSG_HALF_SECOND = 5;
    private Bitmap bmp;
    private String _deviceIp = "";
    private int first_time = 0;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int Instruction_number = 0;
    private FileOutputStream photofile;
    private boolean m_TaskFlag;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private SwitchButton switchButton;
    private int cntTitle = 0;
    /**
     * Runs the 50 ms task set up in SetTimerTaskShowHide; it is cancelled in onDestroy so no task
     * posts to the Handler after the views are released.
     */
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * title countdown or heartbeat runs while the activity is not in front.
     */
    private boolean stopFlag = false;
    private String rpcUrl;
    /**
     * Cleared by onFling only for one swipe that starts at a range limit; the same swipe sets it
     * back to true, so the next swipe sends again.
     */
    private boolean msgNeedSend = true;// 控制消息是否需要发送：特定条件下，不发送信息以实现持续发送必要的信息
    /**
     * Each accepted swipe changes servo20Angle by servoStep, clamped to 1000..2000; from 1800,
     * four up-swipes reach 2000 and a fifth only vibrates.
     */
    static final int servoStep = 50;
    static final int minAngle_vertical = 1000, maxAngle_vertical = 2000; // 机器人俯仰舵机范围
    /**
     * Local copy of the angle last sent; onFling computes the next value from it, and
     * resetAllServo and unchecking the switch set it back to 1800.
     */
    private int servo20Angle = 1800; // 头部俯仰舵机当前角度
    private GestureDetector mGestureDetector = null;
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_face_recognition);
        Log.e("VideoActivity","onCreate");
        // Messages from the Timer thread are handled here on the main thread, which is where the
        // title bar views may be changed.
        mHandler = new Handler(new MsgCallBack());
        titleLayout = (RelativeLayout) this.findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
        switchButton = (SwitchButton) this.findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Instruction_number records which command was sent last, and MsgCallBack uses it
                // to pick the toast text for MSG_PLAYTYPE_SUCCESS.
                if (isChecked) {
                    Instruction_number = 1;
                    int[] iparr3 = {};
                    postRpc("StartFunc", 1, iparr3, null, null);
                    Toast.makeText(getBaseContext(), R.string.start_recognition, Toast.LENGTH_SHORT).show();
                } else {
                    Instruction_number = 2;
                    int[] iparr3 = {};
                    postRpc("StopFunc", 1, iparr3, null, null);
                    Toast.makeText(getBaseContext(), R.string.stop_recognition, Toast.LENGTH_SHORT).show();
                    // Only the local angle is reset; no servo command is sent, so the next swipe
                    // moves the head from 1800 by one step.
                    servo20Angle=1800;//舵机角度初始化为1800
                }
            }
        });
        // The IP from the "deviceip" extra is used to build every stream, snapshot and RPC URL, so
        // it has to be read here, before onResume runs.
        _deviceIp=getIntent().getStringExtra("deviceip");
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // The stream URL is built again on each resume, so the video restarts after the activity
        // comes back to the front.
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        super.onResume();

        stopFlag = false;
        // LoadFunc is sent on every resume with a single int parameter; the back paths send the
        // matching UnloadFunc.
        int iparr2[] = {6};
        postRpc("LoadFunc", 1, iparr2, null, null);
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        //清理视频缓存数据
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        // The Timer is cancelled first, and then any queued hide or heartbeat messages are
        // dropped, so none of them touches views or sends RPCs after destruction.
        mHandler.removeCallbacksAndMessages(null); // 移除handler队列里的所有消息
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        // Returning false leaves the event unconsumed, so other handlers still get it.
        return false;
    }

    /*
    设置视频区域触摸监听
     */
    public void setVideoViewTouch(){
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning true consumes every touch on the WebView, so the page itself does not
                // scroll or zoom and all gestures go only to mGestureDetector.
                return true;
            }
        });
    }

    // 双击屏幕后恢复所有舵机初始状态
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            // onDoubleTapEvent also gets the down and move events of the second tap; acting only
            // on ACTION_UP sends the reset once per double tap.
            if (e.getAction() == MotionEvent.ACTION_UP)
                resetAllServo(); // 双击屏幕后发送重置所有舵机状态的命令
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            return false;
        }
    };

    //滑动事件
    // 手势滑动，俯仰舵机
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent event) { // 手指离开屏幕时触发(长按、滚动、滑动时不触发)
            Log.i("VideoPlay", "onSingleTapUp: " + event.toString());
            // Any touch shows the title bar again and restarts its hide countdown; cntTitle is
            // also changed by the Timer thread, hence the lock on the activity.
            titleLayout.setVisibility(View.VISIBLE);
            synchronized (AiNex_Face_Recognition_Activity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {// 刚刚手指接触屏幕
            titleLayout.setVisibility(View.VISIBLE); // 显示返回键
            synchronized (AiNex_Face_Recognition_Activity.this) { cntTitle = 0; }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            Log.i("VideoPlay", "onShowPress: " + event.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay", "onLongPress: " + e.toString());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + e1.toString() + ", " + e2.toString());
            // A fling counts only when it is more vertical than horizontal, longer than 20 px and
            // faster than 200 px/s; for example, a 30 px drag that moves 80 px sideways is
            // ignored.
            if (absSeft(e1.getY(),e2.getY())>absSeft(e2.getX(),e1.getX()) && absSeft(e2.getY(),e1.getY()) > FLING_MIN_DISTANCE	&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                if (e2.getY() > e1.getY()) { // 向下滑动
                    // Screen Y grows downward, so e2 below e1 is a downward swipe and lowers the
                    // angle; if the angle was already 1000 before this swipe, sending is
                    // suppressed.
                    if (servo20Angle == minAngle_vertical)
                        msgNeedSend = false;
                    servo20Angle = servo20Angle - servoStep;
                    if (servo20Angle < minAngle_vertical)
                        servo20Angle = minAngle_vertical;
                } else { // 向上滑动
                    if (servo20Angle == maxAngle_vertical)
                        msgNeedSend = false;
                    servo20Angle = servo20Angle + servoStep;
                    if (servo20Angle > maxAngle_vertical)
                        servo20Angle = maxAngle_vertical;
                }

                // At a limit nothing is sent, because the clamped angle would equal the last value
                // sent; the user gets a vibration instead, and the flag is reset for the next
                // swipe.
                if (msgNeedSend) {
                    // The command carries servo number 20 and the new angle; for example, an
                    // up-swipe from 1800 sends 1850.
                    int[] ssa = {20, 1, 1, servo20Angle};
                    postRpc("SetPWMServo", 1, ssa, null, null);
                    Log.d("niubility", "走了头部" + servo20Angle);
                } else {
                    msgNeedSend = true;
                    playVibrator(); // 已到达舵机角度极限时，不再发送数据，仅振动提示
                }
                return false;
            } else {
                return false;
            }
        }
    };
    /*
    重置所有舵机角度
     */
    private void resetAllServo()
    {
        // The local angle is set back to 1800 along with the command, so later swipes step from
        // the reset position.
        servo20Angle = 1800;
        int[] ssa = {1000, 1, 1, 1800};
        postRpc("SetPWMServo", 1, ssa, null, null);
    }

    /*
    播放Vibrator
     */
    private void playVibrator()
    {
        if (mVibrator != null) {
            // Vibrates for 30 ms, and only when a Vibrator is present.
            mVibrator.vibrate(30);
        }
    }

    //获取文件并保存图片
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String baseUrl = "http://";
                    baseUrl += _deviceIp;
                    String url = baseUrl + ":8080/?action=snapshot";
                    URL getUrl = new URL(url);
                    InputStream is = getUrl.openStream();
                    if (is != null) {
                        bmp = BitmapFactory.decodeStream(is);
                        //关闭流
                        is.close();
                        //通过时间获取图片名：将拍照时间作为图片名称的一部分
                        String timecard = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
                        // 遍历保存图片的文件夹内的图片文件，算出要保存图片的编号
                        File[] files = new File(SearchDeviceActivity.photofile_path).listFiles();
                        // Photo names take the form "IMG _07  12-30-45.jpg"; the number between
                        // the first "_" and the double space is parsed, and the next photo gets
                        // the largest number plus one.
                        int insertNumber = 1;
                        for (File file2 : files) {
                            int start1 = file2.getName().indexOf("_");
                            int end1 = file2.getName().indexOf("  ");
                            String countStr1 = file2.getName().substring(start1 + 1, end1);
                            if (Integer.parseInt(countStr1) >= insertNumber) {
                                insertNumber = Integer.parseInt(countStr1) + 1;
                            }
                        }
                        // Numbers below 10 are zero-padded, so 7 becomes "_07" and 12 stays "_12".
                        if (insertNumber < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + insertNumber + "  " + timecard + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + insertNumber + "  " + timecard + ".jpg");
                        }
                        if (photofile != null) {
                            //以jpg格式创建文件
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

    /*
    post数据包
     */
    private void postRpc(String method_name, int api_level, int[] iparr, String[] sparr, float[] fparr)
    {
        // The RPC URL is rebuilt from _deviceIp on each call, so every command goes to port 9030
        // of the current device.
        rpcUrl = "http://";
        rpcUrl += _deviceIp;
        rpcUrl += ":9030/";
        // Parameters travel as int, string and float arrays, with null for the kinds not used;
        // every call in this activity passes an int array and api level 1.
        ZyNetHttps.getInstances().newBuilder(rpcUrl, method_name)
                    .tag(this)
                    .type(api_level)
                    .params_array(iparr, sparr, fparr)
                    .RPC();
    }

    //点击返回键
    public void onBackPressed(){
        // UnloadFunc is sent before finish() so that the function loaded in onResume is released
        // on the device.
        int iparr3[] = {};
        postRpc("UnloadFunc",1,iparr3,null,null);
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                int iparr3[] = {};
                postRpc("UnloadFunc",1,iparr3,null,null);
                finish(); // 点击返回键，卸载功能并关闭界面
                first_time = 0;
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // The toast is chosen by the boolean result of DisplayUtils.getBitmap; on success
                // it names the folder where the photo was saved.
                boolean result = DisplayUtils.getBitmap(mVideoView);
                if (result)Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                else Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;
            case R.id.bt_1:
                // Opens a full-screen dialog showing the instructions image; its button only
                // dismisses the dialog.
                final View v2 = LayoutInflater.from(this).inflate(R.layout.dialog_ainex_instructions, null);
                final AlertDialog build = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen)
                        .setView(v2)
                        .create();
                Button btn1 = v2.findViewById(R.id.bt1);
                ImageView im1 = v2.findViewById(R.id.im1);
                im1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ainex_instructions_dialog));
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        build.dismiss();
                    }
                });
                build.show();
            default:
                break;
        }
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by the timer once the title bar has been visible for 501 ticks with no
                // touch.
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every 6 ticks of 50 ms (300 ms); the Heartbeat RPC
                    // goes out when the count passes 6, that is every 7 messages, about 2.1 s.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int iparr3[] = {};
                        postRpc("Heartbeat", 1, iparr3, null, null);
                        Heartbeat = 0;
                    }
                    break;
                // 播放成功/失败的指令信息提示
                case MSG_PLAYTYPE_SUCCESS:
                    // On success the current selectMode is saved as the fallback; on failure
                    // selectMode is set back to that saved value.
                    selectModeBck = selectMode;
                    switch (Instruction_number) {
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
                default:
                    break;
            }
            return true;
        }
    }

    /*
     * 功能：时间监控器
     */
    private void SetTimerTaskShowHide() {
        // 每50毫秒执行一次
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused the tick returns early, so neither timerCnt nor the title countdown
                // moves.
                if (stopFlag)
                    return;
                synchronized (AiNex_Face_Recognition_Activity.this) {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks of 50 ms make about 25 s of visibility without a touch before the
                    // title bar is hidden; a hidden title keeps the count at zero.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                }
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Every sixth tick sends MSG_HALF_SECOND, which MsgCallBack counts to pace the
                // heartbeat.
                if (timerCnt >= 6) {
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /*
    取两数之差的绝对值
     */
    private float absSeft(float v1,float v2){
        // Absolute difference of two floats without calling Math.abs; for example, absSeft(3, 10)
        // and absSeft(10, 3) both return 7.
        return v1 > v2 ? v1-v2 : v2-v1;
    }


}
