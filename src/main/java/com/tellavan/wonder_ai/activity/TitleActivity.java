/*
 * Base activity that wraps every screen's content in a shared title bar holding back, Bluetooth
 * and refresh buttons, a logo, a title and a battery indicator. The overridden setContentView
 * methods put a subclass layout into the content frame, so subclasses only supply their own layout
 * and override onBackward, onRightBtn or onRefreshClick. A 50 ms Timer posts tick messages to a
 * main-thread Handler, which redraws the battery from CommandConstant.AiNova_BATTERY. That same
 * Handler is given to the shared static BleManager on each resume, so its messages reach the
 * resumed screen. A static helper posts JSON over HTTP.
 */
package com.tellavan.wonder_ai.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.BluetoothTool.BLEService;
import com.tellavan.wonder_ai.utils.BluetoothTool.BleManager;
import com.tellavan.wonder_ai.utils.CommandConstant;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonderai.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class TitleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Code for the timer tick; it must stay apart from the other codes (13, 29, 15, 11) that
     * MsgCallBack switches on.
     */
    private static final int MSG_TIMER_TASK_50ms = 24;

    private FrameLayout mContentLayout;
    //返回按钮
    private ImageButton leftBtn;
    //右侧按钮
    private ImageButton rightBtn;
    private ImageView logoImg;
    private TextView tv_electricity;
    private ImageView iv_electricity;
    //蓝牙连接标志位
    public static  boolean isConnected =false;

    //标题文字
    private TextView mTitleTextView;

    private ImageButton refreshBtn;
    private int connectTimes;
    public static  boolean BluetoothPromptToas;

    //不在主页显示连接
    public static boolean noShowConnect =  false;

    private static final int RETRY_TIMES = 3;

    protected BluetoothAdapter mBluetoothAdapter;
    //the device chosen in SearchDeviceDialog
    protected BluetoothDevice mBluetoothDevice;
    //one Bluetooth LE link shared by all screens
    protected static BleManager bleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent gattServiceIntent = new Intent(TitleActivity.this, BLEService.class);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Created once, with the application context, so the link outlives any single activity;
        // each later screen reuses it.
        if (bleManager == null) {
            bleManager = new BleManager(getApplicationContext());
        }

        setupViews();
    }

    private void setupViews()   {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Calls super because this class's own setContentView puts views into mContentLayout,
        // which is still null here and would throw.
        super.setContentView(R.layout.activity_title);
        titleActivityLayout = (LinearLayout)findViewById(R.id.titleActivity);
        mContentLayout = (FrameLayout) findViewById(R.id.layout_content);

        leftBtn = (ImageButton) findViewById(R.id.left_button);
        rightBtn = (ImageButton) findViewById(R.id.right_button);
        refreshBtn = (ImageButton) findViewById(R.id.refresh_button);

        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        logoImg = (ImageView) findViewById(R.id.logo_img);
        mTitleTextView = (TextView) findViewById(R.id.logo_tv);
        iv_electricity =(ImageView) findViewById(R.id.iv_electricity);
        tv_electricity = (TextView) findViewById(R.id.tv_electricity);

        // The Handler is built on the thread running onCreate, so its callback updates views on
        // the main thread.
        mHandler = new Handler(new MsgCallBack());
        // Started only after the battery views are found, because each tick writes to them.
        SetTimerTask50ms();//打开定时任务
    }
    /**
     * Root of the title bar; showTitle uses INVISIBLE, so the bar keeps its space when hidden.
     */
    private LinearLayout titleActivityLayout;
    //使右侧按钮发生点击事件
    public void  rightBtn(boolean on) {
      if(on) {
          rightBtn.performClick();
      }
    }
    //左侧按钮
    public void setLeftBtn(boolean isReturn){

        if(isReturn){
            // Only the icon changes; a click still goes to onBackward either way.
            leftBtn.setImageResource(R.drawable.back_arrow);
        }else {
            leftBtn.setImageResource(R.drawable.help);
        }
    }
    //整个标题按钮的显示与隐藏
    public void showTitle(boolean isShow){
        if(isShow){
            titleActivityLayout.setVisibility(View.VISIBLE);
        }else{
            titleActivityLayout.setVisibility(View.INVISIBLE);
        }
    }
    //左侧返回按钮
    public void showLeftBtn(boolean isShow){
        // Unlike showTitle or showLogo, this tolerates being called before setupViews has run.
        if( leftBtn !=null){
            if(isShow){
                leftBtn.setVisibility(View.VISIBLE);
            }else {
                leftBtn.setVisibility(View.INVISIBLE);
            }
        }
    }
    //刷新按钮
    public void showRefreshBtn(boolean isShow){
        if( refreshBtn !=null){
            if(isShow){
                refreshBtn.setVisibility(View.VISIBLE);
            }else {
                refreshBtn.setVisibility(View.INVISIBLE);
            }
        }
    }
    //刷新点号开始动画
    public void RefreshBtnAnimStart(boolean anim) {
        if(anim){
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.refresh_anim);
            refreshBtn.startAnimation(operatingAnim);
        }else{
            refreshBtn.clearAnimation();
        }
    }
    //右侧蓝牙按钮
    public void showRightBtn(boolean isShow){
        if( rightBtn != null) {
            if (isShow) {
                rightBtn.setVisibility(View.VISIBLE);
                // The Bluetooth icon is set again each time the button is shown.
                rightBtn.setImageResource(R.drawable.bluetoot);
            } else {
                rightBtn.setVisibility(View.INVISIBLE);
            }
        }
    }
    //调用基础类LOGO
    public void showLogo(boolean isShowLogo){
        if(isShowLogo) {
              logoImg.setVisibility(View.VISIBLE);
        }else{
             logoImg.setVisibility(View.INVISIBLE);
        }
    }
    //在基础标题类中添加变量名
    public void showLogo_tv(boolean isShowLogo_tv, String tv) {
        if (isShowLogo_tv) {
            mTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setVisibility(View.INVISIBLE);
        }
        // The text is set even when the view is hidden.
        mTitleTextView.setText(tv);
    }
    //显示TextView的电量
    public void showTv_electricity(boolean isShowTv_electricity,String ele) {
        if(isShowTv_electricity) {
            tv_electricity.setVisibility(View.VISIBLE);
        }else{
            tv_electricity.setVisibility(View.INVISIBLE);
        }
        tv_electricity.setText(ele);
    }
    //显示iv_electricity的电量标志
public void showIv_electricity(boolean isShowIv_electricity,int battery){
    if(isShowIv_electricity){
        iv_electricity.setVisibility(View.VISIBLE);
    }else{
        iv_electricity.setVisibility(View.INVISIBLE);
    }
    iv_electricity.setImageResource(battery);

}


    /**
     * Default back action closes the screen; subclasses may override it.
     */
    protected void onBackward(View v) {
        finish();
    }

    protected void onRefreshClick(View v){

    }

    protected void onRightBtn(View v) {

    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first means each call replaces the previous content instead of stacking it.
        mContentLayout.removeAllViews();
        View.inflate(this, layoutResID, mContentLayout);
        // Notifies the activity the same way the framework's own setContentView does.
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view, params);
        onContentChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                onBackward(v);
                break;
            case R.id.right_button:
                onRightBtn(v);
                break;
            case R.id.refresh_button:
                onRefreshClick(v);
                break;
            case R.id.contact_button:
                // contact_button gets no listener in this class, so this case runs only where
                // other code registers this activity for it.
                ContactDialog.createDialog(getFragmentManager());


                break;
        }
    }

    //蓝牙按钮的动态懂画，如果不连接时为闪动，蓝牙连接后停止动画
    public void setBluetoothAnima(boolean CurrentConnected ) {
        if(CurrentConnected) {
            rightBtn.clearAnimation();
        }else{
            Animation operatingAnim = AnimationUtils.loadAnimation( this, R.anim.bluetooth_anim);
            rightBtn.startAnimation(operatingAnim);
        }
    }
    /**
     * One Timer per activity, running on its own background thread until onDestroy cancels it.
     */
    Timer timer = new Timer();

    //开启定时器
    public void SetTimerTask50ms() {
        // Runs at once and then every 50 ms, about 20 times a second, on the timer thread, so it
        // only posts a message and never touches views.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_TIMER_TASK_50ms;
                mHandler.sendMessage(message);
            }
        }, 0, 50);
    }
    @Override
    protected void onResume() {
        super.onResume();
        setBluetoothAnima( isConnected        );
        // Points the shared manager at this screen's Handler; the most recently resumed screen
        // receives its messages.
        bleManager.setHandler(mHandler);
    }
    @Override
    protected void onDestroy(){
        // The timer is cancelled before pending ticks are removed, so none are queued afterwards
        // to touch views of a destroyed screen.
        timer.cancel();
        mHandler.removeMessages(MSG_TIMER_TASK_50ms);
        super.onDestroy();
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Logs every message, including each 50 ms tick.
            Log.d("mHandler", "msg.what : ="+ msg.what);
            switch (msg.what) {
                case 13:
                    Log.d("接收指令", "6: = ");
                    break;
                case 29:
                    Log.d("接收指令", "7: = ");
                    ToastUtils.setToast(TitleActivity.this, R.string.send_data_fail_reconnect);
                    break;
                case 15:


                    Log.d("接收指令", "9: = ");
                    break;

                case 11:
                    Log.d("接收指令", "8: = ");

                    break;

                case MSG_TIMER_TASK_50ms :   //在主线程更新电量显示
                    // -1 means no reading: the text is cleared and the plain battery icon shown.
                    // Otherwise, 81 shows battery_1, 80 and 75 show battery_2, 20 shows battery_5,
                    // and 0 shows battery_0. Any other negative value sets the text but leaves the
                    // icon unchanged.
                    if (CommandConstant.AiNova_BATTERY != -1) {
                    tv_electricity.setText(CommandConstant.AiNova_BATTERY + "%");


                    if (CommandConstant.AiNova_BATTERY > 80) {
                        iv_electricity.setImageResource(R.drawable.battery_1);
                    } else if ((CommandConstant.AiNova_BATTERY <= 80) && CommandConstant.AiNova_BATTERY > 60) {
                        iv_electricity.setImageResource(R.drawable.battery_2);
                    } else if ((CommandConstant.AiNova_BATTERY <= 60) && CommandConstant.AiNova_BATTERY > 40) {
                        iv_electricity.setImageResource(R.drawable.battery_3);
                    } else if ((CommandConstant.AiNova_BATTERY <= 40) && CommandConstant.AiNova_BATTERY > 20) {
                        iv_electricity.setImageResource(R.drawable.battery_4);
                    } else if ((CommandConstant.AiNova_BATTERY <= 20) && CommandConstant.AiNova_BATTERY > 0) {
                        iv_electricity.setImageResource(R.drawable.battery_5);
                    } else if (CommandConstant.AiNova_BATTERY == 0) {
                        iv_electricity.setImageResource(R.drawable.battery_0);
                    }
                    }else{
                        tv_electricity.setText("");
                        iv_electricity.setImageResource(R.drawable.battery);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }


    private Handler mHandler;

    //writes a "CMD|...$" command to the connected robot
    public void sendBatteryCMD(String cmd) {
        // Any string is forwarded unchanged to the shared link, not only battery queries.
        bleManager.write(cmd);
    }

    /**
     * Wraps json as the value of "product", so {"id":1} becomes {"product":{"id":1}}. json is
     * inserted raw, so it must already be a valid JSON value. The call blocks on the network,
     * which Android does not allow on the main thread.
     */
    public static String gethttpresult(String path, String json) {
        String json1 = "{\"product\":" +json+ "}";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(path);
            // 打开和URL之间的连接
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // 设定传送的内容类型为JSON
            connection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            // getBytes() uses the platform default charset, which on Android is UTF-8 and so
            // matches the header.
            os.write(json1.getBytes());
            os.close();
            // 获得响应状态
            int resultCode = connection.getResponseCode();

            if(HttpURLConnection.HTTP_OK == resultCode)
            {
                System.out.println(resultCode);
                InputStream is = connection.getInputStream();
                BufferedReader read = new BufferedReader(new InputStreamReader(is));
                StringBuffer resultBuffer = new StringBuffer();
                String tmp = "";
                // readLine drops line breaks, so a multi-line body comes back as a single line.
                while ((tmp = read.readLine())!= null) {
                    resultBuffer.append(tmp);
                }
                read.close();
                return resultBuffer.toString();
            }
            else
            {
                System.out.println(resultCode);
                // Any status other than 200 yields a single space instead of the body.
                return " ";
            }

        } catch (Exception e) {
            Log.e( "e:",String.valueOf(e) );
            // The exception's text is returned in place of a body, so this method never throws to
            // its caller.
            return e.toString();
        } finally {
            // Runs after every return path as well as after an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
