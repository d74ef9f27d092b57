/*
 * Shows a robot arm's processed camera stream in a WebView and lets the user choose color and tag
 * sorting targets, which are sent as JSON service calls over a WebSocket. onResume loads the
 * stream, starts a 50 ms timer, replaces the socket client, and connects on a background thread
 * that then sends a mode-enter message; onPause cancels the timer and sends mode-exit. Target
 * checkboxes send commands only while the master switch is on and the socket is open, and turning
 * the switch on sends the enable call plus every checked target. The timer thread posts messages
 * to a main-thread handler that hides the title bar after inactivity and sends heartbeats.
 * cntTitle is shared between the timer thread and the touch listeners and is guarded by the
 * activity's lock.
 */
package com.tellavan.wonder_ai.activity.JetArm.Starter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProPositonActivity;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetArmStarterObjectSortingActivity extends Activity implements View.OnClickListener{

    private Bitmap  bmp;
    private FileOutputStream photofile;

    public static final int       MSG_HIDE_VIDEO_TITLE       = 0X01;
    public static final int       MSG_HIDE_HANDSHAKE         = 0X02;
    public static final int       MSG_SEND_TASK              = 0X03;
    public static final int       MSG_HIDE_ATTITUDE          = 0X04;
    public static final int       MSG_HALF_SECOND            = 0X05;
    public static final int       MSG_DISTANCE_UPDATA        = 0X06;
    public static final int       MSG_PLAYTYPE_SUCCESS       = 0X07;
    public static final int       MSG_PLAYTYPE_FAIL          = 0X08;

    private Handler       mHandler;


    private WebView mVideoView;
    private LinearLayout videoLayout;
    private boolean m_TaskFlag;

    private RelativeLayout titleLayout;

    private CheckBox redCheck,greenCheck,blueCheck;
    private CheckBox tag1,tag2,tag3;
    private SwitchButton switchButton;

    JWebSocketClient client;

    private String _deviceIp = "";
    private String url;

    /**
     * Counts 50 ms timer ticks; reset after reaching 6, so a MSG_HALF_SECOND is posted every 300
     * ms.
     */
    private int timerCnt=0;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat goes out when it passes 6.
     */
    private int Heartbeat =0;

    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck, and MSG_PLAYTYPE_FAIL copies the
     * backup back into selectMode.
     */
    private int selectMode  = 0;
    private int selectModeBck = 0;

    /**
     * Ticks the title bar has stayed visible; written by both the timer thread and the UI thread,
     * so each access holds the activity lock.
     */
    private int cntTitle = 0;

    Timer timerShow;

    private boolean stopFlag=false;
    private int timerURL=0;
    /**
     * Set just before onResume forces the switch off, so that forced change skips the disable call
     * and the stop toast once.
     */
    private boolean resumeSetCheck =false;

    /**
     * Service name passed to the mode-enter, mode-exit and heartbeat messages.
     */
    private String service = "object_sortting";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jetarm_object_sorting);

		// The Handler is created on the main thread, so MsgCallBack runs on the UI thread even
		// though the timer posts from its own thread.
		mHandler = new Handler(new MsgCallBack());

		Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        titleLayout = (RelativeLayout)findViewById(R.id.titleView);

        mVideoView = (WebView)findViewById(R.id.video);

        // Initial zoom is the smaller of two percentages so the stream fits both dimensions; for a
        // 1920x1080 screen, scaleWidth is 700*1920/5760 = 233.3 and scaleHigh is 108000/480 = 225,
        // so the scale is 225.
        double scaleWidth = (100.0*7.0*MainActivity.screenWidth)/5760.0;
        double scaleHigh = (100.0*MainActivity.screenHigh)/480.0;
        double scaleMin = Math.min(scaleHigh, scaleWidth);

        mVideoView.setInitialScale((int) scaleMin);

        videoLayout=(LinearLayout)findViewById(R.id.video_layout);

        //Red
        redCheck = (CheckBox)findViewById(R.id.red_checkbox);
        redCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           

            // While sorting is switched off the new check state is only kept; the switch's
            // on-branch sends it later.
            if(!switchButton.isChecked())
            {
                return;
            }

            // With no open socket the change is dropped without a message, but the box keeps its
            // state for the next switch-on.
            if (client == null || !client.isOpen())
            {
                return;
            }

            if(isChecked)
            {
                sendColorCmd("red", true);
            }
            else
            {
                sendColorCmd("red", false);
            }
        }
    });
        //Green
        greenCheck = (CheckBox)findViewById(R.id.green_checkbox);
        greenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        

            if(!switchButton.isChecked())
            {
                return;
            }

            if (client == null || !client.isOpen())
            {
                return;
            }

            if(isChecked)
            {
                sendColorCmd("green", true);
            }
            else
            {
                sendColorCmd("green", false);
            }

        }});

        //Blue
        blueCheck = (CheckBox)findViewById(R.id.blue_checkbox);
        blueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          

            if(!switchButton.isChecked())
            {
                return;
            }

            if (client == null || !client.isOpen())
            {
                return;
            }

            if(isChecked)
            {
                sendColorCmd("blue", true);
            }
            else
            {
                sendColorCmd("blue", false);
            }
        }});


        // The three tag boxes follow the same rules as the color boxes but send tag ids "1" to "3"
        // through sendApriltagCmd.
        tag1 = (CheckBox)findViewById(R.id.checkbox4);
        tag1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          

            if(!switchButton.isChecked())
            {
                return;
            }

            if (client == null || !client.isOpen())
            {
                return;
            }

            if(isChecked)
            {
                sendApriltagCmd("1", true);
            }
            else
            {
                sendApriltagCmd("1", false);
            }

        }});

        tag2 = (CheckBox)findViewById(R.id.checkbox5);
        tag2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            
                if(!switchButton.isChecked())
                {
                    return;
                }

                if (client == null || !client.isOpen())
                {
                    return;
                }

                if(isChecked)
                {
                    sendApriltagCmd("2", true);
                }
                else
                {
                    sendApriltagCmd("2", false);
                }
        }});


        tag3 = (CheckBox)findViewById(R.id.checkbox6);
        tag3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            
                if(!switchButton.isChecked())
                {
                    return;
                }

                if (client == null || !client.isOpen())
                {
                    return;
                }

                if(isChecked)
                {
                    sendApriltagCmd("3", true);
                }
                else
                {
                    sendApriltagCmd("3", false);
                }
        }});

        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
             if(isChecked)
            {
                if (client != null && client.isOpen())
                {
                    // The enable call goes first, then each checked target is sent again, so the
                    // robot gets the full selection made while the switch was off.
                    client.send(JSONutils.send_data("call_service", "object_sortting/enable_sortting", "true"));

                    if(redCheck.isChecked())
                    {
                        sendColorCmd("red", true);
                    }

                    if(greenCheck.isChecked())
                    {
                        sendColorCmd("green", true);
                    }

                    if(blueCheck.isChecked())
                    {
                        sendColorCmd("blue", true);
                    }

                    if(tag1.isChecked())
                    {
                        sendApriltagCmd("1", true);
                    }

                    if(tag2.isChecked())
                    {
                        sendApriltagCmd("2", true);
                    }

                    if(tag3.isChecked())
                    {
                        sendApriltagCmd("3", true);
                    }
                }

                // Turning the switch on clears a reset flag left by onResume if the forced uncheck
                // did not trigger this listener.
                resumeSetCheck = false;
            }
            else
            {
                // The off call made by onResume ends here, so the reset neither sends a disable
                // call nor shows a toast.
                if(resumeSetCheck == true)
                {
                    resumeSetCheck = false;
                    return;
                }
                if (client != null && client.isOpen())
                {
                    // A user-made off sends the disable call and toasts only when the socket is
                    // open; otherwise the switch changes silently.
                    client.send(JSONutils.send_data("call_service", "object_sortting/enable_sortting", "false"));
                    Toast.makeText(JetArmStarterObjectSortingActivity.this, R.string.stop_sorting, Toast.LENGTH_SHORT).show();
                }
            }
            }});
      
        setVideoViewTouch();
	}

    
    @Override
    protected void onResume() {
        // The stream URL uses the device IP passed by the launching activity and port 8080 for the
        // image_result topic.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/object_sortting/image_result";

        mVideoView.loadUrl(url);

        // onPause cancels the timer, so each resume starts a new one.
        timerShow = new Timer();
        SetTimerTaskShowHide();
        // Cleared so the new timer's runs are not skipped; onPause sets it again.
        stopFlag = false;
 
        URI uri = URI.create("ws://" + _deviceIp+":9090");
        // The flag must be set before setChecked(false) so the switch listener sees it while
        // handling this forced change.
        resumeSetCheck =true;
        switchButton.setChecked(false);
        // The old client is closed and nulled before the new one is made, so sends between here
        // and the end of the connect see only the new, not yet open client.
        disconnectAllSocket();
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread keeps its own reference so it can tell whether client was replaced by a later
        // onResume while connectBlocking was waiting.
        final JWebSocketClient wsClient = client;
        Thread thread_send = new Thread("sendThread")
        {
            @Override
            public void run() {
                try {
                    wsClient.connectBlocking();
                    // A connection that is no longer the current client closes itself instead of
                    // sending mode-enter on a socket nothing else will use.
                    if (wsClient != client)
                    {
                        wsClient.close();
                    }
                    else if (wsClient.isOpen())
                    {
                        // Mode-enter is sent only after the blocking connect succeeds; connect
                        // failures are printed and leave the client unopened.
                        wsClient.send(JSONutils.modeEnter(service));
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        thread_send.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cancelling stops later timer runs; stopFlag below also makes a run that starts after it
        // return at once.
        timerShow.cancel();


        if (client != null&&client.isOpen()) {
        	// Only the mode-exit is sent; the socket itself stays open until the next onResume or
        	// onDestroy closes it.
        	client.send(JSONutils.modeExit(service));
        }
        stopFlag=true;
 
        super.onPause();
    }

    @Override
    protected void onStop() {
     
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        disconnectAllSocket();

    	// Loading an empty page stops the stream before the WebView's cache is cleared and the
    	// view destroyed.
    	mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);    
        mVideoView.destroy();
        mVideoView = null;
    	// Removes any messages the timer posted that the handler has not yet handled.
    	mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
    
    public void  setVideoViewTouch()
    {
        // Touching either the video area or the video itself shows the title bar and restarts its
        // hide countdown; returning true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmStarterObjectSortingActivity.this) { cntTitle = 0; }
                return true;
            }
        });

    	mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                synchronized (JetArmStarterObjectSortingActivity.this) { cntTitle = 0; }
                return true;
            }
        });

    }

    /**
     * Builds
     * {"op":"call_service","service":"/object_sortting/set_color_target","args":{"data_str":cmd,"data_bool":flag}},
     * e.g. data_str "red" with true to add red as a target, and sends it only if the socket is
     * open.
     */
    public void sendColorCmd(String cmd, boolean flag )
    {

        // JSON errors are caught and dropped, so a failed build sends nothing and reports nothing.
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/object_sortting/set_color_target");

            JSONObject msg = new JSONObject();
            msg.put("data_str", cmd);
            msg.put("data_bool", flag);

            object.put("args", msg);

            String str = object.toString();
            Log.i("tellavan3", str);

            if (client != null&&client.isOpen())
            {
                client.send(object.toString());
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same message shape as sendColorCmd, sent to the set_tag_target service with the tag id
     * string as data_str.
     */
    private void sendApriltagCmd(String cmd, boolean flag )
    {

        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", "/object_sortting/set_tag_target");

            JSONObject msg = new JSONObject();
            msg.put("data_str", cmd);
            msg.put("data_bool", flag);

            object.put("args", msg);

            String str = object.toString();
            Log.i("tellavan3", str);

            if (client != null&&client.isOpen())
            {
                client.send(object.toString());
            }
        }
        catch (Exception e)
        {

        }
    }


    //Disconnect from all sockets
    private void disconnectAllSocket() {

        try {
            if (client != null)
            {
                client.close();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Nulled in finally, so even a failed close leaves no client and later sends are
            // skipped by their null checks.
            client = null;
        }
    }
 
	@Override
	public void onClick(View v) {


		switch (v.getId()) {

        case R.id.left_button:

            finish();
            break;

		case R.id.contact_button:
            ContactDialog.createDialog(getFragmentManager());
			break;

        // Mode-exit is sent before leaving, but unlike the threshold button the sorting switch is
        // left on.
        case R.id.goto_position_btn:
            if (client != null&&client.isOpen())
            {
                client.send(JSONutils.modeExit(service));
            }
            Intent intent=new Intent();
            intent.putExtra("deviceip", _deviceIp);
            intent.setClass(getBaseContext(), JetMaxProPositonActivity.class);
            startActivity(intent);
            break;

        case R.id.goto_threshold_btn:
            // Unchecking the switch here runs its listener, which sends the disable call and the
            // stop toast before mode-exit is sent.
            switchButton.setChecked(false);
            if (client != null&&client.isOpen())
            {
                client.send(JSONutils.modeExit(service));
            }

            intent=new Intent();
            intent.putExtra("deviceip", _deviceIp);
            intent.setClass(getBaseContext(), SetThresholdActivity.class);
            startActivity(intent);
            break;
        case R.id.video_take_photo:
            // DisplayUtils.getBitmap reports whether the capture was saved; on success the toast
            // shows the save path from SearchDeviceActivity.
            if(DisplayUtils.getBitmap(mVideoView))
            {
                Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path , Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.hide_view:
            titleLayout.setVisibility(View.GONE);
            break;
		default:
			break;
		}
	}

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
            	// Posted on every 50 ms tick, so m_TaskFlag flips each tick.
            	case MSG_SEND_TASK:
            		m_TaskFlag = !m_TaskFlag;
            		break;
                case MSG_HALF_SECOND:

                //Periodic tick: send a heartbeat after every seventh tick
                	Heartbeat ++;
                    // With 300 ms between these messages, a heartbeat goes out on every seventh
                    // one, about every 2.1 seconds, and only if the socket is open.
                    if(Heartbeat > 6)
                    {
                        if (client != null&&client.isOpen())
                        {
                        	client.send(JSONutils.sendHeartBeat(service));
                        }
                         Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    // Restores the mode saved by the last MSG_PLAYTYPE_SUCCESS.
                    selectMode = selectModeBck;
                    break;

                default:
                    break;
            }
            // Returning true marks every message as handled.
            return true;
        }
    }

    private void SetTimerTaskShowHide() {

        // Runs on the Timer's background thread every 50 ms from the first moment, so UI work is
        // sent to mHandler rather than done here.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if(stopFlag)
                {
                    return;
                }

                // The lock pairs with the touch listeners so a touch reset and a timer increment
                // cannot interleave.
                synchronized (JetArmStarterObjectSortingActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE)
                {
                    cntTitle++;
                    // The bar hides after 501 visible ticks, about 25 seconds without a touch; a
                    // hidden bar keeps the count at zero.
                    if(cntTitle > 500)
                    {
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }
                else
                {
                    cntTitle = 0;
                }
                }

            	Message message=new Message();
            	message.what = MSG_SEND_TASK;
            	mHandler.sendMessage(message);

                timerCnt++;
                // Six ticks of 50 ms make a MSG_HALF_SECOND every 300 ms, which in turn drives the
                // heartbeat count.
                if(timerCnt >= 6)
                {
                	message=new Message();
                	message.what = MSG_HALF_SECOND;
                	mHandler.sendMessage(message);

                    timerCnt =0;
                }

                timerURL++;
                // Counts 101 ticks, about 5 seconds, before posting MSG_HIDE_HANDSHAKE and
                // starting over.
                if(timerURL > 100)
                {
                    message=new Message();
                    message.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message);
                    timerURL = 0;
                }
            }
        }, 0 , 50);
    }
}
