/*
 * Runs a remote-control screen for an arm mounted on a wheeled base, reached at the IP address
 * passed in the launching Intent. It shows the device's HTTP video stream in two WebViews, one
 * inline and one fullscreen, and sends commands built by JSONutils over a websocket that is opened
 * in onResume and closed in onPause. Touch widgets (joystick, sliders, menu, buttons) either send
 * a command directly or post a message to a main-thread Handler. A 50 ms Timer also posts messages
 * to that Handler, so a held slider keeps stepping the arm and the title bar hides after a long
 * idle period. A reset sets resetingFlag, which blocks relative arm moves until the device replies
 * that go_home succeeded.
 */
package com.tellavan.wonder_ai.activity.JetMax;

import android.app.Activity;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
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
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.VerticalController;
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

/**
 * The activity is the listener for every custom widget it hosts: the menu view, both sliders and
 * the joystick all call back into this instance.
 */
public class JetMaxControlCarActivity extends Activity implements View.OnClickListener,RemoteControlView.MenuListener,
		HorizontalController.HorizontalChangeListener, VerticalController.VerticalChangeListener,HandShakeX.DirectionListener {
    /**
     * Comes from the "deviceip" Intent extra and is reused to build the stream, snapshot and
     * websocket addresses.
     */
    private String _deviceIp = "";
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private RemoteControlView remoteControlView;
    private RelativeLayout fullScreenLayout;
    private RelativeLayout titleLayout;
    private RelativeLayout controlLayout2;
    private LinearLayout videoLayout;
    private HorizontalController horizontalController;
    private VerticalController verticalController;
    private TextView leftText;
    private TextView rightText;
    private TextView control1Title;
    private TextView control2Title;
    private TextView curFormTV;
    private TextView speedValueTV;
    private ImageView curFormIV;
    private ImageView controlImag;
    private LinearLayout curFormLayout;
    private LinearLayout selectFormLayout;
    private SeekBar speedSeekbar;
    private Button absorbBtn;
    private Button releaseBtn;
    private Button leftSlideBtn;
    private Button rightSlideBtn;

    /**
     * Used only inside getBitmap's worker thread; it is set to null once the JPEG has been written
     * and closed.
     */
    private FileOutputStream photofile;
    private Bitmap bmp;
    private Vibrator mVibrator;
    private Handler mHandler;
    /**
     * Counts 50 ms timer ticks; it wraps at 6, so a MSG_HALF_SECOND is posted every 300 ms.
     */
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int Instruction_number = 0;

    /**
     * selectModeBck holds the last confirmed mode, so MSG_PLAYTYPE_FAIL can roll selectMode back
     * to it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts timer ticks while the title bar is visible. The timer thread and the UI thread both
     * write it, so every access locks on the activity.
     */
    private int cntTitle = 0;
    /**
     * Flipped on every MSG_SEND_TASK, that is once per 50 ms tick.
     */
    private boolean m_TaskFlag;
    Timer timerShow = new Timer();
    /**
     * Set to true in onPause and to false in onResume. While it is true the timer task returns at
     * once, so the counters freeze and no periodic messages are posted.
     */
    private boolean stopFlag = false;
    /**
     * Counts ticks towards MSG_HIDE_HANDSHAKE, which is posted every 101 ticks.
     */
    private int timerURL = 0;
    /**
     * A new instance is created on each onResume and set to null on disconnect. Every send in this
     * class first checks that it is non-null and open.
     */
    JWebSocketClient client;
    private  String url;
    /**
     * Holds the latest horizontal slider position (0, 1 or 2). While it differs from 1, the timer
     * reposts close or release every tick.
     */
    private int hControlOriention = 1;  //0 close arm,1 mid bush ,2 open arm
    private int hControlOriention2 = 1;
    /**
     * Holds the latest vertical slider position. While it differs from 1, the timer reposts move
     * down or move up every tick.
     */
    private int vControlOriention = 1;  //0 low arm,1 mid bush ,2 high arm
    /**
     * These are local copies of the servo positions. They are never read back from the device,
     * they are reset to 90 by resetArm, and they move only in steps of 2.
     */
    private int pwmCurrentPos = 90;     //0 - 180
    private int pwmCurrentPos_wrist = 90;     //0 - 180
    /**
     * Clamped by the hand cases to BIG_PWM_HAND_MIN..BIG_PWM_HAND_MAX (0..100).
     */
    private int pwmCurrentPos_hand = 90;     //0 - 100
    /**
     * The id of the last menu item selected; moveArm reads it to choose a step direction.
     */
    private int moveIndex = 0;
    /**
     * Passed as the speed argument of every arm and servo command.
     */
    private double normalSpeed = 0.05;
    private int moveTimerCnt =0;

    /*------------虚拟摇杆获取标签信息----------*/
    private int touchViewId = -1;
    /**
     * Set just before go_home is sent and cleared by handleRecvMsg on the websocket callback.
     * While it is true, moveArm and the up/down cases send nothing.
     */
    private boolean resetingFlag = false;

    /*-------------selected forms layout---------*/

    private LinearLayout[] formsLayout = new LinearLayout[4];
    /**
     * Parallel to formsLayout: entry i of each array belongs to the same form row.
     */
    private ImageView[] formsIv = new ImageView[4];
    private TextView[] formsTv = new TextView[4];

    private int curFormIndex = 0;

    /**
     * Starts at 240. After the seek bar is first moved it becomes 100 plus the progress. It is
     * read only when a joystick direction is sent.
     */
    private int speedValue = 240;
    /**
     * Chosen once in onCreate from the locale. It selects between the two sets of remote-control
     * drawables.
     */
    private boolean showEnglishImg = true;

    //for message
    public  static final int MSG_HIDE_VIDEO_TITLE = 1;
    /**
     * These codes are dispatched by MsgCallBack. A code with no case there is consumed and has no
     * effect.
     */
    public  static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public  static final int MSG_SEND_TASK = 3;
    public static final int MSG_HALF_SECOND = 5;
    public  static final int MSG_DISTANCE_UPDATA = 6;
    //arm control message
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    /**
     * The ABSORB/WRIST/CLOSE/RELEASE codes step a tracked servo value by 2 per message and send
     * it. Repeated messages come from the timer.
     */
    public static final int MSG_ABSORB_LEFT = 9;
    public static final int MSG_ABSORB_MID = 10;
    public static final int MSG_ABSORB_RIGHT = 11;
    public static final int MSG_MOVE_UP = 12;
    public static final int MSG_MOVE_MID = 13;
    public static final int MSG_MOVE_DOWM = 14;
    public static final int MSG_MOVE_ARM = 15;
    public static final int MSG_RESET_ARM = 16;
    public static final int MSG_WRIST_LEFT = 17;
    public static final int MSG_WRIST_MID = 18;
    public static final int MSG_WRIST_RIGHT = 19;
    public static final int MSG_CLOSE_ARM = 20;
    public static final int MSG_MID_ARM = 21;
    public static final int MSG_RELEASE_ARM = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jetmax_car_control);
		// A Callback-based Handler created on the UI thread, so timer-thread messages are handled
		// on the main thread, where views may be touched.
		mHandler = new Handler(new MsgCallBack());
		// Must be read before onResume, which builds every URL from it.
		_deviceIp = getIntent().getStringExtra("deviceip");
		titleLayout = findViewById(R.id.titleView);
		mVideoView = findViewById(R.id.video);
		// setInitialScale takes a percentage; the smaller ratio is used. Example: screenHigh 1080
		// and screenWidth 2400 give min(225.0, 178.57), so the scale is 178.
		double initialScale_v = Math.min(MainActivity.screenHigh*100/480.0, MainActivity.screenWidth*100/1344.0);

        mVideoView.setInitialScale((int) initialScale_v);
		fullScreenLayout = findViewById(R.id.fullscreen_layout);
		mFullScreenVideoView = findViewById(R.id.fullscreen_video);

        // Here the larger ratio is used, so the view is filled in both directions. With the same
        // 1080×2400 screen, max(225.0, 375.0) gives a scale of 375.
        double initialScale = Math.max(MainActivity.screenHigh*100/480.0, MainActivity.screenWidth*100/640.0);


        mFullScreenVideoView.setInitialScale((int) initialScale);

        WebSettings mFullScreenVideoViewSettings = mFullScreenVideoView.getSettings();
        mFullScreenVideoViewSettings.setUseWideViewPort(true);
        mFullScreenVideoViewSettings.setLoadWithOverviewMode(true);
        // Consumes only ACTION_MOVE, so the fullscreen page cannot be dragged or scrolled. Down
        // and up events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((View v, MotionEvent event)->{
        	if(event.getAction()==MotionEvent.ACTION_MOVE){
                return true;
			}
			return false;
		});
        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		videoLayout = findViewById(R.id.video_layout);

		horizontalController = findViewById(R.id.horizontal_controller);
		horizontalController.setHorizontalChangeListener(this);
		verticalController = findViewById(R.id.vertical_controller);
		verticalController.setVerticalChangeListener(this);

		selectFormLayout = findViewById(R.id.select_form_layout);
		curFormLayout = findViewById(R.id.cur_form_layout);
		curFormIV = findViewById(R.id.current_form);
		curFormTV = findViewById(R.id.arm_form);
		leftText = findViewById(R.id.left_text);
		rightText = findViewById(R.id.right_text);

		speedValueTV = findViewById(R.id.speed_value_tv);
		speedSeekbar = findViewById(R.id.speed_seekbar);

        HandShakeX handShake = (HandShakeX) findViewById(R.id.hand_shake);
        handShake.setDirectionListener(this);

        control1Title = (TextView) findViewById(R.id.control1_title);


		// Toggles the form-choice list. Each time, it anchors the list to the parent's right edge
		// with six times this view's right margin, and it restarts the title idle count.
		curFormLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						synchronized (JetMaxControlCarActivity.this) { cntTitle = 0; }
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)curFormLayout.getLayoutParams();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = params2.rightMargin*6;
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						selectFormLayout.setLayoutParams(params);
						if(selectFormLayout.getVisibility()==View.GONE){
							selectFormLayout.setVisibility(View.VISIBLE);

						}else{
							selectFormLayout.setVisibility(View.GONE);
						}

					}
				});

				// These three arrays must be filled before selectFormViewChange(0) runs, because
				// it walks all four entries.
				formsLayout[0] = (LinearLayout) findViewById(R.id.form_1_layout);
				formsLayout[1] = (LinearLayout) findViewById(R.id.form_2_layout);
				formsLayout[2] = (LinearLayout) findViewById(R.id.form_3_layout);
				formsLayout[3] = (LinearLayout) findViewById(R.id.form_4_layout);

				formsIv[0] = (ImageView) findViewById(R.id.form_1_iv);
				formsIv[1] = (ImageView) findViewById(R.id.form_2_iv);
				formsIv[2] = (ImageView) findViewById(R.id.form_3_iv);
				formsIv[3] = (ImageView) findViewById(R.id.form_4_iv);

				formsTv[0] = (TextView) findViewById(R.id.form_1_tv);
				formsTv[1] = (TextView) findViewById(R.id.form_2_tv);
				formsTv[2] = (TextView) findViewById(R.id.form_3_tv);
				formsTv[3] = (TextView) findViewById(R.id.form_4_tv);

				selectFormViewChange(0);

				for(int i=0;i<formsLayout.length;i++){
					formsLayout[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each row's tag must be a numeric string from 0 to 3. Anything else
							// throws NumberFormatException or goes out of bounds.
							int index = Integer.parseInt((String)v.getTag());
							selectFormViewChange(index);
							selectFormLayout.setVisibility(View.GONE);
						}
					});
				}

        // Pressing sends a command whose last field is "80" with speed and direction "0". Release
        // or cancel sends all zeros. Returning false lets the button keep its normal pressed-state
        // handling.
        leftSlideBtn = (Button) findViewById(R.id.left_slide);
        leftSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if(client!= null&&client.isOpen()){
                            client.send(JSONutils.jetmax_control_car_move("/jetmax/mecanum/command","0","0","80"));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(client!= null&&client.isOpen()){
                            client.send(JSONutils.jetmax_control_car_move("/jetmax/mecanum/command","0","0","0"));
                        }
                        break;
                }
                return false;
            }
        });
        // The mirror of the left button, with "-80" as the last field while held.
        rightSlideBtn = (Button) findViewById(R.id.right_slide);
        rightSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if(client!= null&&client.isOpen()){
                            client.send(JSONutils.jetmax_control_car_move("/jetmax/mecanum/command","0","0","-80"));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(client!= null&&client.isOpen()){
                            client.send(JSONutils.jetmax_control_car_move("/jetmax/mecanum/command","0","0","0"));
                        }
                        break;
                }
                return false;
            }
        });

				remoteControlView = findViewById(R.id.rcv_remote);
				remoteControlView.setListener(this);
                // From API 24 on, the first entry of the locale list is used; older versions use
                // the single configuration locale. Any tag containing "zh" selects the Chinese
                // drawables.
                if((Build.VERSION.SDK_INT>= Build.VERSION_CODES.N? this.getResources().getConfiguration().getLocales().get(0): this.getResources().getConfiguration().locale).toLanguageTag().contains("zh")) {
                    showEnglishImg = false;
                } else {
					showEnglishImg = true;
				}
				controlImag = findViewById(R.id.iv_remote);
				if(showEnglishImg){
					controlImag.setImageResource(R.drawable.vision_pi_remote_0);
				}else{
					controlImag.setImageResource(R.drawable.vision_pi_remote_0_cn);
				}

				// Only onProgressChanged acts. Example: progress 140 sets speedValue to 240 and
				// the label to "speed:240".
				speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						speedValue = 100+progress;
						speedValueTV.setText("speed:"+String.valueOf(speedValue));

					}
				});

		// Both are set up once per creation; the timer keeps running until onDestroy cancels it.
		setVideoViewTouch();
		SetTimerTaskShowHide();
	}

	@Override
	protected void onResume() {
		// The stream address is rebuilt on every resume, and both WebViews load the same stream.
		url = "http://";
		url += _deviceIp;
		url += ":8080/stream?topic=/usb_cam/image_rect_color";
		mVideoView.loadUrl(url);

		mFullScreenVideoView.loadUrl(url);
        // A colour of 0 is fully transparent, so the layout behind the fullscreen view shows
        // through.
        mFullScreenVideoView.setBackgroundColor(0);
		stopFlag = false;
		URI uri = URI.create("ws://"+_deviceIp+":9090");

		// Forwards every incoming text message to handleRecvMsg.
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
				handleRecvMsg(message);
			}
		};

		// The new client is captured in a local variable because connectBlocking blocks and must
		// run off the UI thread. If onPause or a later onResume has replaced the field by the time
		// the connection is made, this connection is closed and never enters remote mode. Example:
		// a quick pause sets client to null, so wsClient != client and the socket is closed.
		final JWebSocketClient wsClient = client;
		new Thread("sendThread"){
			@Override
			public void run() {
				try {
					//connect to websocket server
					wsClient.connectBlocking();
					//连接后进入遥控模式
					if (wsClient != client) {
						wsClient.close();
					} else if (wsClient.isOpen()) {
						wsClient.send(JSONutils.send("call_service","remote_control/enter"));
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
	    // The exit call has to be sent before disconnectAllSocket, which closes the client and
	    // sets it to null.
	    if(client!= null&&client.isOpen()){
		    client.send(JSONutils.send("call_service","remote_control/exit"));
	    }
        disconnectAllSocket();
        // The timer thread keeps ticking; this flag only makes each tick return early.
        stopFlag = true;
        super.onPause();
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Loading an empty page first stops the running stream before the view is destroyed.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;

		mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mFullScreenVideoView.clearCache(true);
		mFullScreenVideoView.destroy();
		mFullScreenVideoView = null;

		// The timer is stopped first, and then any messages it already queued are dropped, so none
		// reach views that are being torn down.
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void setVideoViewTouch(){
		// Any touch on the video area shows the title bar and restarts its idle count. Returning
		// true consumes the touch.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (JetMaxControlCarActivity.this) { cntTitle = 0; }
                return true;
            }
		});
	}

	/**
	 * Replies are inspected only during a reset. A reply must be JSON with a string "service" and
	 * a boolean "result". Parse failures, such as a message without "service", are printed and
	 * leave the flag set.
	 */
	private void handleRecvMsg(String message) {
	   if(resetingFlag){
           Log.d("tellavan",message);
		   try {
			   JSONObject jsonObject = new JSONObject(message);
			   String service = jsonObject.getString("service");
			   Boolean result = jsonObject.getBoolean("result");
			   if(service.contains("go_home")&&result){
			   	resetingFlag = false;
			   }
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
	   }
	}

    //从设备获取快照，并按序号保存为JPEG
    private void getBitmap() {
        // Downloads one snapshot on a worker thread and saves it as the next numbered JPEG. Any
        // exception, including a network failure or a file name that does not match the pattern,
        // is swallowed silently.
        new Thread() {
            public void run() {
                InputStream in = null;
                String url = "http://";
                url += _deviceIp;
                url += ":8080/snapshot?topic=/usb_cam/image_rect_color";
                    try {
                        in = new URL(url).openStream();
                        if (in != null) {
                            bmp = BitmapFactory.decodeStream(in);
                            in.close();
                            SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                            Date curDate = new Date(System.currentTimeMillis());
                            String  Value = formatter.format(curDate);
                            int cnt = 1;
                            String strtemp;
                            // Finds the highest number among the existing names, taking the text
                            // between the first "_" and the first double space. Example: "IMG _07
                            // 12-30-05.jpg" yields 7, so cnt becomes 8.
                            File[] file = new File(SearchDeviceActivity.photofile_path).listFiles();
                            for(File f:file){
                                int firsl_index = f.getName().indexOf("_");
                                int end_index = f.getName().indexOf("  ");
                                strtemp = f.getName().substring(firsl_index+1,end_index);
                                if(Integer.parseInt(strtemp)>=cnt){
                                    cnt = Integer.parseInt(strtemp)+1;
                                }
                            }
                            // Numbers below 10 are zero-padded to two digits, for example "IMG _08
                            // HH-mm-ss.jpg".
                            if(cnt<10){
                                photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _0"+cnt+"  "+Value+".jpg");
                            }else{
                                photofile = new FileOutputStream(SearchDeviceActivity.photofile_path+"/IMG _"+cnt+"  "+Value+".jpg");
                            }
                            if (photofile != null)
                            {
                                bmp.compress(Bitmap.CompressFormat.JPEG,100, photofile);
                                try
                                {
                                    photofile.flush();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                try
                                {
                                    photofile.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                photofile = null;
                            }
                        }
                    } catch (Exception localException) {

                    }
            }
        }.start();
    }

	/**
	 *
	 * 断开socket连接
	 */
    private void disconnectAllSocket(){
    	// The finally block sets client to null even if close throws, so later guarded sends are
    	// skipped.
    	try{
    		if(client!=null){
    			client.close();
    		}
    	}catch (Exception pE){
    		pE.printStackTrace();
    	}finally {
    		client = null;
    	}

    }

    @Override
	public void onBackPressed() {
        // Leaving remote mode is requested before finishing; onPause then runs and closes the
        // socket.
        if(client!= null&&client.isOpen()){
	        client.send(JSONutils.send("call_service","remote_control/exit"));
        }
        finish();
	}

	@Override
	public void onHorizontalChange(View view, int oriention) {
		// Stores the position for the timer's repeat and posts one immediate message. 0 maps to
		// close, 2 to release, and 1 to MSG_MID_ARM, which has no handler case. A value outside
		// 0..2 leaves what at 0, which also matches no case.
		if(view.getId()==R.id.horizontal_controller) {
			hControlOriention = oriention;
			Message msg = new Message();
			switch (hControlOriention) {
                case 0:
                    msg.what = MSG_CLOSE_ARM;
                    Log.d("tellavan", "left");
                    break;
				case 1:
					msg.what = MSG_MID_ARM;
					Log.d("tellavan", "mid");
					break;
				case 2:
					msg.what = MSG_RELEASE_ARM;
					Log.d("tellavan", "right");
					break;
			}

			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onVerticalChange(int oriention) {
		// Works like onHorizontalChange: 0 posts one step down, 2 one step up, and 1 posts
		// MSG_MOVE_MID, which has no case. The timer then repeats the step while the slider is
		// held off-centre.
		vControlOriention = oriention;
		Message msg = new Message();
		switch (vControlOriention){
			case 0:
				msg.what =MSG_MOVE_DOWM;
				Log.d("tellavan","low");
				break;
			case 1:
				msg.what =MSG_MOVE_MID;
				Log.d("tellavan", "mid");
				break;
			case 2:
				msg.what =MSG_MOVE_UP;
				Log.d("tellavan", "high");
				break;
		}

		mHandler.sendMessage(msg);
	}

    @Override
	public void onMenuClicked(int id,boolean isSelected) {
		// Selecting an item posts MSG_MOVE_ARM once, so each selection makes one step. Item 5 has
		// no moveArm case, so selecting it moves nothing. Deselecting item 5 triggers the reset,
		// and deselecting any item restores the neutral image.
		Message msg = new Message();
		if(isSelected){
		Log.w("tellavan","type: ="+id+"     isSelected  : = "+isSelected);
	        moveIndex = id;
	        msg.what = MSG_MOVE_ARM;
	        mHandler.sendMessage(msg);
	        switch (id){
	            case 1:
	            	if(showEnglishImg){
	            		controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3));
					}else{
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_3_cn));
					}
	                break;
	            case 2:
					if(showEnglishImg){
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1));
					}else{
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_1_cn));
					}
	                break;
	            case 3:
					if(showEnglishImg){
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4));
					}else{
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_4_cn));
					}
	                break;
	            case 4:
					if(showEnglishImg){
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2));
					}else{
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_2_cn));
					}
	                break;
	            case 5:
					if(showEnglishImg){
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5));
					}else{
						controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_5_cn));
					}
	                break;
	        }
		}else{
	        if(id ==5){
	            msg = new Message();
	            msg.what = MSG_RESET_ARM;
	            mHandler.sendMessage(msg);
	        }
			if(showEnglishImg){
				controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0));
			}else{
				controlImag.setImageDrawable(getResources().getDrawable(R.drawable.vision_pi_remote_0_cn));
			}
		}
	}

	/**
	 * Sends one relative step of 5 on the first or second numeric field, chosen by moveIndex: 1
	 * gives +5 on the first, 3 gives -5 on the first, 2 gives -5 on the second and 4 gives +5 on
	 * the second. Nothing is sent during a reset.
	 */
	public void moveArm(){
	    Log.d("tellavan3","moveIdex:"+moveIndex);
	    if(client!= null&&client.isOpen()&&!resetingFlag){
	        switch (moveIndex){
                case 1:
                	client.send(JSONutils.arm_move_data("/jetmax/relative_command",5,0,0,normalSpeed));
                    break;
                case 2:
                    client.send(JSONutils.arm_move_data("/jetmax/relative_command",0,-5,0,normalSpeed));
                    break;
                case 3:
                    client.send(JSONutils.arm_move_data("/jetmax/relative_command",-5,0,0,normalSpeed));
                    break;
                case 4:
                    client.send(JSONutils.arm_move_data("/jetmax/relative_command",0,5,0,normalSpeed));
                    break;
            }
	    }
	}

	public void resetArm(){
	    Log.d("tellavan3","reseting");
	    // The local servo values return to 90 even when there is no connection.
	    pwmCurrentPos = 90 ;
	    pwmCurrentPos_wrist = 90 ;
        pwmCurrentPos_hand = 90 ;

	    if(client!= null&&client.isOpen()){
			// Set before the sends so that relative moves stay blocked until handleRecvMsg sees
			// the go_home reply.
			resetingFlag = true;
	    	client.send(JSONutils.send_data_no_arg("call_service", "jetmax/go_home"));
			client.send(JSONutils.absorb_data("/jetmax/end_effector/sucker/command", "false"));
			client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command",pwmCurrentPos,normalSpeed));
			client.send(JSONutils.pwm_data("/jetmax/end_effector/servo2/command",pwmCurrentPos_hand,normalSpeed));
		}
	}
	@Override
	public synchronized void onDirection(int dir) {
		if(touchViewId!=R.id.hand_shake){
			if(touchViewId>0){
				return;
			}
			touchViewId = R.id.hand_shake;
		}
		sendOrientionCmd(dir);

	}
	private void sendOrientionCmd(int dir) {
			// A direction of -1 or -2 sends stop ("0","0"). Any other value is sent with the
			// current speed; for example, dir 90 with speed 240 sends ("240","90"). The
			// non-short-circuit | gives the same result as ||.
			if(dir == -2|dir==-1){
				Log.e("tellavan2","停止");
				sendCarCmd("0","0");
			}else{
				Log.e("tellavan2",String.valueOf(dir)+"   speed:"+String.valueOf(speedValue));
				sendCarCmd(String.valueOf(speedValue),String.valueOf(dir));
			}

	}
	/**
	 * The third field is fixed at "0" here; only the slide buttons send a non-zero value in it.
	 */
	public void sendCarCmd(String speed,String dir){
		if(client!= null&&client.isOpen()){
			client.send(JSONutils.jetmax_control_car_move("/jetmax/mecanum/command",speed,dir,"0"));
		}
	}
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
		// Sends the exit call and closes the screen, the same as the back key.
		case R.id.left_button:
            if(client!= null&&client.isOpen()){
	            client.send(JSONutils.send("call_service","remote_control/exit"));
            }
			finish();
			break;
		case R.id.contact_button:
            ContactDialog.createDialog(getFragmentManager());
			break;
		// Switches between the inline and fullscreen video by swapping which layouts are visible;
		// both WebViews keep their loaded stream.
		case R.id.fullscreen:
			videoLayout.setVisibility(View.GONE);
			titleLayout.setVisibility(View.GONE);
			fullScreenLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.fullscreen_back_button:
			videoLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
			fullScreenLayout.setVisibility(View.GONE);
			break;
            case R.id.absorb_btn:
                if(client!= null&&client.isOpen()){
                    client.send(JSONutils.absorb_data("/jetmax/end_effector/sucker/command","true"));
                }
                break;
            case R.id.release_btn:
                if(client!= null&&client.isOpen()){
                    client.send(JSONutils.absorb_data("/jetmax/end_effector/sucker/command","false"));
                }
                break;
			// The toast reports success together with the photo folder, or failure, based on the
			// boolean returned by DisplayUtils.getBitmap.
			case R.id.video_take_photo:
				if(DisplayUtils.getBitmap(mVideoView)){
					Toast.makeText(getBaseContext(),  getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
				}
				break;

		}
	}

	class MsgCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {

		// Runs on the main thread and returns true for every message, including codes that have no
		// case.
		switch (msg.what)
        {
			case MSG_HIDE_VIDEO_TITLE:
				titleLayout.setVisibility(View.GONE);
				break;
			case MSG_SEND_TASK:
                m_TaskFlag ^= true;
				break;
			case MSG_PLAYTYPE_SUCCESS:
                selectModeBck = selectMode;
				break;
			case MSG_PLAYTYPE_FAIL:
				selectMode = selectModeBck;
				break;
                // The value steps down by 2 until it reaches PWM_MIN. At that limit it is clamped,
                // the phone vibrates and the value is resent. Example: from 90 it takes 45
                // messages to reach 0.
                case MSG_ABSORB_LEFT:
                    if(pwmCurrentPos>PWM_MIN){
                        pwmCurrentPos=pwmCurrentPos-2;
                    }else{
                        pwmCurrentPos =PWM_MIN;
                        playVibrator();
                    }
                    Log.d("tellavan","pwmCurrentPos left:"+pwmCurrentPos);
                    if(client!= null&&client.isOpen()){
                    	client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command",pwmCurrentPos,normalSpeed));
                    }
		    		break;
                case MSG_ABSORB_RIGHT:
                    if(pwmCurrentPos<PWM_MAX){
                        pwmCurrentPos=pwmCurrentPos+2;
                    }else{
                        pwmCurrentPos =PWM_MAX;
                        playVibrator();
                    }
                    Log.d("tellavan","pwmCurrentPos right:"+pwmCurrentPos);
                    if(client!= null&&client.isOpen()){
                    	client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command",pwmCurrentPos,normalSpeed));
                    }
                    break;
				// Each message moves the third field by +5, or by -5 for down. The timer reposts
				// it every 50 ms while the vertical slider is held, unless a reset is running.
				case MSG_MOVE_UP:
					Log.d("tellavan","MSG_MOVE_UP");
					if(client!= null&&client.isOpen()&&!resetingFlag){
						client.send(JSONutils.arm_move_data("/jetmax/relative_command",0,0,5,normalSpeed));
					}
					break;
				case MSG_MOVE_DOWM:
					Log.d("tellavan","MSG_MOVE_DOWM");
					if(client!= null&&client.isOpen()&&!resetingFlag){
						client.send(JSONutils.arm_move_data("/jetmax/relative_command",0,0,-5,normalSpeed));
					}
					break;
                case MSG_MOVE_ARM:
					moveArm();
                    break;
                case MSG_RESET_ARM:
					resetArm();
                    break;
                // The wrist cases use the same 2-step clamp as the ABSORB cases, on
                // pwmCurrentPos_wrist.
                case MSG_WRIST_LEFT:
                    if(pwmCurrentPos_wrist>PWM_MIN){
                        pwmCurrentPos_wrist=pwmCurrentPos_wrist-2;
                    }else{
                        pwmCurrentPos_wrist =PWM_MIN;
                        playVibrator();
                    }
                    Log.d("tellavan","pwmCurrentPos_wrist left:"+pwmCurrentPos_wrist);
                    if(client!= null&&client.isOpen()){
                    	client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command",pwmCurrentPos_wrist,normalSpeed));
                    }
                    break;
                case MSG_WRIST_RIGHT:
                    if(pwmCurrentPos_wrist<PWM_MAX){
                        pwmCurrentPos_wrist=pwmCurrentPos_wrist+2;
                    }else{
                        pwmCurrentPos_wrist =PWM_MAX;
                        playVibrator();
                    }
                    Log.d("tellavan","pwmCurrentPos_wrist right:"+pwmCurrentPos_wrist);
                    if(client!= null&&client.isOpen()){
                    	client.send(JSONutils.pwm_data("/jetmax/end_effector/servo1/command",pwmCurrentPos_wrist,normalSpeed));
                    }
                    break;
                case MSG_CLOSE_ARM:

                    // The hand value rises by 2 up to BIG_PWM_HAND_MAX. Because it starts at 90
                    // and moves in steps of 2, it lands exactly on 100 after 5 messages, which is
                    // 250 ms of holding. After that each message clamps the value and vibrates.
                    if(pwmCurrentPos_hand<BIG_PWM_HAND_MAX){
                        pwmCurrentPos_hand=pwmCurrentPos_hand+2;
                    }else{
                        pwmCurrentPos_hand =BIG_PWM_HAND_MAX;
                        playVibrator();
                    }
                    Log.d("tellavan2","pwmCurrentPos_hand left:"+pwmCurrentPos_hand);
                    if(client!= null&&client.isOpen()){
                    	client.send(JSONutils.pwm_data("/jetmax/end_effector/servo2/command",pwmCurrentPos_hand,normalSpeed));
                    }
                    break;
                case MSG_RELEASE_ARM:

                    // Works like MSG_CLOSE_ARM in the other direction, down to BIG_PWM_HAND_MIN.
                    // From 90 it takes 45 messages to reach 0.
                    if(pwmCurrentPos_hand>BIG_PWM_HAND_MIN){
                        pwmCurrentPos_hand=pwmCurrentPos_hand-2;
                    }else{
                        pwmCurrentPos_hand =BIG_PWM_HAND_MIN;
                        playVibrator();
                    }
                    Log.d("tellavan2","pwmCurrentPos_hand right:"+pwmCurrentPos_hand);
                    if(client!= null&&client.isOpen()){
                    	client.send(JSONutils.pwm_data("/jetmax/end_effector/servo2/command",pwmCurrentPos_hand,normalSpeed));
                    }
                    break;
        }
		return true;
		}

	}

    private void playVibrator()
    {
        if(mVibrator !=null)
        {
            // A 30 ms buzz signals that a servo value has hit its limit.
            mVibrator.vibrate(30);
        }
    }
	/**定时任务：每50ms发送周期消息，并处理标题隐藏与机械臂持续控制*/
	private void SetTimerTaskShowHide()
	{


	    // The first run is immediate and later runs come every 50 ms on the Timer's own thread.
	    // Views are changed only through Handler messages.
	    timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if(stopFlag)
                {
                    return;
                }
                Message msg;
                // Holds the activity lock so this update cannot interleave with the touch handlers
                // that reset cntTitle.
                synchronized (JetMaxControlCarActivity.this) {
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // More than 500 ticks means the title has been idle for about 25 seconds (501
                    // × 50 ms).
                    if(cntTitle > 500)
                    {
                        msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                }
                msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                if(timerCnt >= 6)//300ms每次
                {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                timerURL++;
                if(timerURL > 100)
                {
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
                // A slider held off-centre makes one step every tick. Example: holding close for 1
                // s posts 20 messages, but the hand value stops at 100 after 5.
                if(hControlOriention!=1){
                    msg = new Message();
                    if(hControlOriention==0){
                        msg.what = MSG_CLOSE_ARM;
                        mHandler.sendMessage(msg);
                    }else{
                        msg.what = MSG_RELEASE_ARM;
                        mHandler.sendMessage(msg);
                    }

                }
                if(vControlOriention!=1){
                    msg = new Message();
                    if(vControlOriention==0){
                        msg.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg);
                    }else{
                        msg.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg);
                    }

                }
            }
		}, 0, 50);
	}
    /**
     * PWM_MIN and PWM_MAX bound both pwmCurrentPos and pwmCurrentPos_wrist, and the BIG_ pair
     * bounds pwmCurrentPos_hand.
     */
    public static final int PWM_MIN = 0;
    public static final int PWM_MAX = 180;
    public static final int PWM_HAND_MIN = 90;
    public static final int PWM_HAND_MAX = 180;
    public static final int BIG_PWM_HAND_MIN = 0;
    public static final int BIG_PWM_HAND_MAX = 100;





	/**
	 * Highlights the chosen arm form in the list and shows it as the current one, as the arm
	 * control screen does.
	 */
	public void selectFormViewChange(int index){
		curFormIndex = index;
		// index must be 0..3. Every row is first reset to the plain background with black text, so
		// only the chosen row ends up highlighted.
		for(int i=0;i<formsLayout.length;i++){
			formsLayout[i].setBackground(getDrawable(R.drawable.shape_corner_form));
			formsTv[i].setTextColor(getResources().getColor(R.color.black));
		}
		formsLayout[index].setBackground(getDrawable(R.drawable.shape_corner_form_yellow));
		formsTv[index].setTextColor(getResources().getColor(R.color.white));
		// Copies the chosen row's text and drawable into the current-form display.
		curFormTV.setText(formsTv[index].getText());
		curFormIV.setImageDrawable(formsIv[index].getDrawable());
	}
}
