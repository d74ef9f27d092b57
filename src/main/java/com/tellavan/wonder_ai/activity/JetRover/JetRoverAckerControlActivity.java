/*
 * Drives a robot's wheels, steering and six-joint arm from the phone, and shows the robot's camera
 * stream. Commands go out as JSON publish messages over a WebSocket to port 9090, while video
 * loads over HTTP from port 8080 into a WebView. Input comes from several sources: the joystick,
 * vertical and steering controls, seek bars, the orientation sensor in gravity mode, and the arm
 * buttons and sliders. A 100 ms Timer polls press flags and posts messages to the main-thread
 * Handler (MsgCallBack), which does the repeated stepping. sliderValues and turnAngle are the
 * shared state; the socket client is rebuilt in onResume and closed in onPause.
 */
package com.tellavan.wonder_ai.activity.JetRover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.component.HandShake;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.AckerLFControlView;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonder_ai.view.RemoteControlView;
import com.tellavan.wonder_ai.view.VerticalController;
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
 * Acts as the joystick listener, the click handler for layout buttons and the orientation-sensor
 * listener at once.
 */
public class JetRoverAckerControlActivity extends Activity
		implements HandShake.DirectionListener, View.OnClickListener, SensorEventListener
{
	/**
	 * Thresholds in degrees tested in onSensorChanged: values[2] is compared with RIGHT_ANGLE and
	 * BACKWARD_ANGLE for driving, and values[1] with RIGHT_ANGLE and LEFT_ANGLE for rotating;
	 * inside both bands is a dead zone.
	 */
	public static final int FORWARD_ANGLE = -15;
	public static final int BACKWARD_ANGLE = 30;

	public static final int LEFT_ANGLE = 15;
	public static final int RIGHT_ANGLE = -15;
	/**
	 * Filled from the display metrics in onCreate; the WebView scale math below reads
	 * MainActivity's dimensions instead.
	 */
	public static int screenHight, screenWidth;

	/**
	 * Codes for mHandler; a code with no case in MsgCallBack is consumed there without effect.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;
	public static final int MSG_SEND_MOVE_COMMAND = 9;
	public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
	public static final int MSG_SERVO_PLUS = 11;
	public static final int MSG_SERVO_MINUS = 12;
	public static final int MSG_SWITCH_CLOSE = 13;
	public static final int MSG_CONTROL_CAMERA = 14;
	public static final int MSG_CONTROL_LEFT = 15;
	public static final int MSG_CONTROL_RIGHT = 16;

	/**
	 * Fling thresholds for onFling, in pixels of horizontal travel and pixels per second.
	 */
	private static final int FLING_MIN_DISTANCE = 70;
	private static final int FLING_MIN_VELOCITY = 500;
	/**
	 * Angle limits in degrees per sliderValues index: 1→JOINT2, 2→JOINT3, 3→JOINT4, 4→claw,
	 * 5→JOINT5. Index 0 falls to the final else in the limit chains and so gets the JOINT6 pair,
	 * which equals JOINT1's.
	 */
	private static final int JOINT1_MAX = 120;
	private static final int JOINT1_MIN = -120;
	private static final int JOINT2_MAX = 90;
	private static final int JOINT2_MIN = -90;
	private static final int JOINT3_MAX = 120;
	private static final int JOINT3_MIN = -120;
	private static final int JOINT4_MAX = 110;
	private static final int JOINT4_MIN = -115;
	private static final int JOINT5_MAX = 90;
	private static final int JOINT5_MIN = -90;
	private static final int SERVO_CLAW_MAX = 120;
	private static final int SERVO_CLAW_MIN = 0;
	private static final int JOINT6_MAX = 120;
	private static final int JOINT6_MIN = -120;
	/**
	 * Pivot fractions for rotating the arm diagram layers; onWindowFocusChanged applies the
	 * JOINT_2 pair to joints3, JOINT_3 to joints2 and JOINT_4 to joints1.
	 */
	private static final float JOINT_2_CENTER_WIDTH = 0.5F;
	private static final float JOINT_2_CENTER_HEIGHT = 0.95F;
	private static final float JOINT_3_CENTER_WIDTH = 0.5F;
	private static final float JOINT_3_CENTER_HEIGHT = 0.95F;
	private static final float JOINT_4_CENTER_WIDTH = 0.5F;
	private static final float JOINT_4_CENTER_HEIGHT = 0.925F;


	private Vibrator mVibrator;
	private RelativeLayout titleLayout;
	private WebView mVideoView;
	private ImageButton showArmControlBtn;
	private ImageView joint2View;
	private ImageView joint3View;
	private ImageView joint4View;
	private ImageView joint4_2View;
	private ImageView touchView;
	private RelativeLayout joints3;
	private RelativeLayout joints2;
	private RelativeLayout joints1;
	private LinearLayout videoLayout;
	private RelativeLayout  fullScreenLayout;
	private WebView mFullScreenVideoView;
	private LinearLayout controlArmLayout;
	private HandShake handShake;

	/**
	 * Both come from intent extras; onResume calls contains on _deviceId, so a missing "deviceid"
	 * extra throws there.
	 */
	private String _deviceIp = "";
	private String _deviceId = "";
	/**
	 * Counts 100 ms ticks up to 5 to post MSG_HALF_SECOND; the plus and minus buttons also reset
	 * it on press.
	 */
	private int timerCnt = 0;
	/**
	 * Ticks counted while the title bar is visible; it is shared with the timer thread, so every
	 * access locks on the activity.
	 */
	private int cntTitle = 0;
	private int Heartbeat = 0;
	Timer timerShow = new Timer();
	private boolean msgNeedSend = true;
	/**
	 * -1 until the first joystick event; onDirection then latches it to R.id.hand_shake.
	 */
	private int touchViewId = -1;

	private Handler mHandler;
	/**
	 * Speed in seek-bar units, kept between launches under "jetrover_speed"; convertSpeed turns it
	 * into a linear velocity.
	 */
	private int speedValue = 80;
	private TextView tv_size1;
	private HorizontalController[] hControllers = new HorizontalController[6];
	private TextView[] textViews = new TextView[6];
	/**
	 * Per-slider hold state (0 left, 1 middle, 2 right), written by the slider callbacks and
	 * polled by the timer each tick.
	 */
	private int[] hControlOriention = new int[6];
	/**
	 * Commanded angle in degrees per arm index; index 4 starts at 48, the same claw value
	 * resetAllServo uses.
	 */
	private int[] sliderValues = {0, 0, 0, 0, 48, 0};
	private ImageButton[] servosPlusButton = new ImageButton[6];
	private ImageButton[] servosMinusButton = new ImageButton[6];





	private ImageButton  cameraSwitch;

	private FileOutputStream photofile;
	private String url;
	/**
	 * true streams the colour topic, false the depth topic; onClick toggles it.
	 */
	private boolean cameraDeep = true;
	/**
	 * Long-press state for the plus/minus buttons; the press flags are set by touch handlers and
	 * the long-click flags by the timer.
	 */
	boolean isPlusLongClick = false;
	boolean isMinusLongClick = false;
	boolean plusPress = false;
	boolean minusPress = false;
	private int plusId = 0;
	private int minusId = 0;
	private int plusLongClickCnt = 0;
	private int minusLongClickCnt = 0;
	/**
	 * Degrees added or removed per tap or per repeat tick.
	 */
	private int step = 5;

	/**
	 * true while the switch is off: touch controls drive and sensor events are ignored. false
	 * enables gravity driving and makes sendOrientionCmd a no-op.
	 */
	private boolean controlMode = true;
	/**
	 * -2 means no direction; these hold the last joystick or sensor direction so repeats are not
	 * resent.
	 */
	private int curOriention = -2;
	private int curDirection = -2;

	private TextView turnValueTv;

	private GestureDetector mGestureDetector = null;

	private Bitmap bmp;

	private AckerLFControlView ackerLFControlView;

	private SensorManager  mSensorManager;
	/**
	 * Last velocities handed to sendCarCmd; zPrev changes only on a forced call and is reused as
	 * the angular z of joystick and vertical commands.
	 */
	private double xPrev = 0;
	private double yPrev = 0;
	private double zPrev = 0;
	private Matrix matrix = new Matrix();
	/**
	 * touchViewRect is captured once in onWindowFocusChanged; the joint rects are refilled on each
	 * checkTouch call.
	 */
	private Rect touchViewRect = new Rect();
	private Rect joint2Rect = new Rect();
	private Rect joint3Rect = new Rect();
	private Rect joint4Rect = new Rect();
	private Rect joint4_2Rect = new Rect();

	/**
	 * Set during resetAllServo so sendArmJoint skips the overlap check and every reset pose is
	 * sent.
	 */
	private boolean reseting = false;


	/**
	 * One long-press flag shared by both camera pan buttons.
	 */
	boolean isLongClick;

	private boolean cameraLeftMove = false;
	private boolean cameraRightMove = false;
	private int leftLongClickCnt = 0;
	private int rightLongClickCnt = 0;


	private SharedPreferences sp;
	private SeekBar seekbar;

	private boolean leftTurnning = false;
	private boolean rightTurnning = false;
	private SwitchButton switchButton;
	private SeekBar turnSeek;

	private VerticalController verticalController;


	/**
	 * true only if the device reports a default gyroscope sensor; used to refuse gravity mode.
	 */
	public static boolean existGyroscope( Context context )
	{
		return ((SensorManager) context.getSystemService( Context.SENSOR_SERVICE ))
				.getDefaultSensor(
						Sensor.TYPE_GYROSCOPE) != null;
	}


	/**
	 * mHandler is created before any listener that posts to it, and the timer starts last because
	 * its ticks read views found here.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
			setContentView(R.layout.activity_jetacker_control);

		Log.e("VideoActivity", "onCreate");
		mHandler = new Handler(new MsgCallBack());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;
		Log.e("niubility", "屏幕高：" + screenHight);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);
		// The WebView initial scale is a percentage. With screenHigh 1080 and screenWidth 2400 the
		// two candidates are 225 and 281.25, and the minimum, 225, fits the frame.
		double scaleWidth = 100 * MainActivity.screenHigh / 480.0;
		double scaleHeight = 100 * MainActivity.screenWidth*3 / 2560.0;
		double scale = Math.min(scaleWidth, scaleHeight);  //获取最小的缩放倍数
		int scaleInt = (int) scale;
		mVideoView.setInitialScale(scaleInt);
		showArmControlBtn = (ImageButton) findViewById(R.id.show_arm);
		showArmControlBtn.setVisibility(View.VISIBLE);
		joint2View = (ImageView) findViewById(R.id.joint_2);
		joint3View = (ImageView) findViewById(R.id.joint_3);
		joint4View = (ImageView) findViewById(R.id.joint_4);
		joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
		touchView = (ImageView) findViewById(R.id.touch);
		joints3 = ((RelativeLayout) findViewById(R.id.joints_3));
		joints2 = ((RelativeLayout) findViewById(R.id.joints_2));
		joints1 = ((RelativeLayout) findViewById(R.id.joints_1));
		videoLayout = findViewById(R.id.video_layout);
		RemoteControlView rcv_remote = (RemoteControlView)findViewById(R.id.rcv_remote);
		fullScreenLayout = findViewById(R.id.fullscreen_layout);
		mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
		//实现视频全屏
		//获取缩放比例
		 scaleWidth = 100 * MainActivity.screenHigh / 480.0;
		 // The maximum is taken so the 640×480 frame covers the screen; 1080/480 gives 225 and
		 // 2400/640 gives 375, so 375 is used.
		 scaleHeight = 100 * MainActivity.screenWidth / 640.0;
		 scale = Math.max(scaleWidth, scaleHeight);  //获取最大的缩放倍数
		WebSettings webSettings = mFullScreenVideoView.getSettings();
		webSettings.setUseWideViewPort(true);  //将图片调整到适合webview的大小
		webSettings.setLoadWithOverviewMode(true);  // 缩放至屏幕的大小

		//设置缩放倍数
		 scaleInt = (int) scale;
		mFullScreenVideoView.setInitialScale(scaleInt);
		// Swallows move events so the full-screen page cannot be scrolled, while taps still pass
		// through.
		mFullScreenVideoView.setOnTouchListener((v, event) -> {
			if (event.getAction() == event.ACTION_MOVE){
				return true;
			}
			return false;
		});
		mSensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));
		handShake = (HandShake)findViewById(R.id.hand_shakex);//导入手机上的摇杆
		handShake.setDirectionListener(this);
		controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
		cameraSwitch = findViewById(R.id.camera_switch);
		// Array index order is reversed against the view ids: index 0 is slider5 and index 4 is
		// slider1; the controller and button arrays follow the same order.
		textViews[0] = (TextView) findViewById(R.id.slider5_value);
		textViews[1] = (TextView) findViewById(R.id.slider4_value);
		textViews[2] = (TextView) findViewById(R.id.slider3_value);
		textViews[3] = (TextView) findViewById(R.id.slider2_value);
		textViews[4] = (TextView) findViewById(R.id.slider1_value);
		textViews[5] = (TextView) findViewById(R.id.slider6_value);

		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setText(String.valueOf(sliderValues[i]));
		}

		hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
		hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
		hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
		hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
		hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller1);
		hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller6);
		// 0: left, 1: middle, 2: right
		for (int i = 0; i < hControlOriention.length; i++) {
			hControlOriention[i] = 1;
		}
		for (int i = 0; i < hControllers.length; i++) {

			// The view tag must parse to an index 0..5. The message posted has what 0, which
			// MsgCallBack ignores; the arm moves because the timer sees the stored 0 or 2.
			hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
				@Override
				public void onHorizontalChange(View view, int percent) {
					int id = Integer.parseInt((String) view.getTag());
					Message msg = new Message();
					switch (percent) {
						case 0:
							Log.d("tellavan1", "left");
							hControlOriention[id] = 0;
							break;
						case 2:
							Log.d("tellavan1", "right");
							hControlOriention[id] = 2;
							break;
						case 1:
							Log.d("tellavan1", "mid");
							hControlOriention[id] = 1;
							break;
						default:
							break;
					}

					mHandler.sendMessage(msg);
				}
			});
		}

		servosPlusButton[0] = (ImageButton) findViewById(R.id.right_5);
		servosPlusButton[1] = (ImageButton) findViewById(R.id.right_4);
		servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);
		servosPlusButton[3] = (ImageButton) findViewById(R.id.right_2);
		servosPlusButton[4] = (ImageButton) findViewById(R.id.right_1);
		servosPlusButton[5] = (ImageButton) findViewById(R.id.right_6);

		for (int i = 0; i < servosPlusButton.length; i++) {
			// A tap steps once on release. After about 0.5 s held, the timer sets isPlusLongClick
			// and posts MSG_SERVO_PLUS every tick; release still adds one step, because plusPress
			// is true until then. Returning false lets the button see the events too.
			servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int index = Integer.parseInt((String) v.getTag());
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							isPlusLongClick = false;
							timerCnt = 0;
							plusId = index;
							plusPress = true;
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							isPlusLongClick = false;
							if (plusPress) {
								servosPlus(index);
							}

							plusPress = false;
							break;
					}
					return false;
				}
			});
		}

		servosMinusButton[0] = (ImageButton) findViewById(R.id.left_5);
		servosMinusButton[1] = (ImageButton) findViewById(R.id.left_4);
		servosMinusButton[2] = (ImageButton) findViewById(R.id.left_3);
		servosMinusButton[3] = (ImageButton) findViewById(R.id.left_2);
		servosMinusButton[4] = (ImageButton) findViewById(R.id.left_1);
		servosMinusButton[5] = (ImageButton) findViewById(R.id.left_6);

		for (int i = 0; i < servosMinusButton.length; i++) {
			// Mirror of the plus handler: minusPress and minusId feed the timer's MSG_SERVO_MINUS
			// repeat, and release sends one more servosMinus.
			servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int index = Integer.parseInt((String) v.getTag());
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							isMinusLongClick = false;
							timerCnt = 0;
							minusPress = true;
							minusId = index;
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							isMinusLongClick = false;
							if (minusPress) {
								servosMinus(index);
							}

							minusPress = false;
							break;

					}
					return false;
				}
			});
		}

		Intent intent = this.getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		_deviceId = intent.getStringExtra("deviceid");
		ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
		// While held, the timer posts MSG_CONTROL_LEFT each tick, growing turnAngle by 0.02 up to
		// 0.6; release recentres the steering with 0.
		ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
            	switch (event.getAction()) {
            	case MotionEvent.ACTION_DOWN:
						leftTurnning = true;

            	    break;
            	case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
						leftTurnning = false;
					turnAngle = 0;
					sendCarLRCmd(turnAngle);
					break;
            	}
                return false;
            }

        });
		ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
		// Same as the left button, but the timer posts MSG_CONTROL_RIGHT, lowering turnAngle
		// towards -0.6.
		ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
							rightTurnning = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
							rightTurnning = false;
						turnAngle = 0;
							sendCarLRCmd(turnAngle);
						break;
				}
				return false;
			}

		});
		sp = getSharedPreferences("jetrover", Context.MODE_PRIVATE);

		speedValue = sp.getInt("jetrover_speed", 80);
        seekbar = (SeekBar) this.findViewById(R.id.seekbar);
        tv_size1 = (TextView) this.findViewById(R.id.tv_size1);
        tv_size1.setText(speedValue+"");
        // The seek bar counts from 0 while speed counts from 10, so a speed of 80 shows as
        // progress 70.
        seekbar.setProgress(speedValue-10);//记得在这里减去10
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				speedValue = progress+10;
                tv_size1.setText(speedValue+"");
				sp.edit().putInt("jetrover_speed",speedValue).commit();
				// Re-sends the held joystick direction so a new speed applies at once; released
				// (-1) or idle (-2) directions send nothing.
				if(curDirection != -2 && curDirection != -1){
					sendOrientionCmd(curDirection);
				}
			}

			@Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

			@Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        turnSeek = (SeekBar) this.findViewById(R.id.seekbar_turn);
        turnValueTv = (TextView) this.findViewById(R.id.turn_value);
        turnValueTv.setVisibility(View.GONE);
        turnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Releasing snaps the bar to 60, the progress that maps to a steering angle of 0.
            	turning = false;
            	seekBar.setProgress(60);
            }

			@Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

			@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                turning = true;
            	// Progress 90 gives (90-60)/100 = 0.3, negated to -0.3, then rounded to two places
            	// before sending.
            	turnAngle = (progress-60)/100.0;
            	//取反
            	turnAngle = turnAngle*-1;
				turnValueTv.setText(turnAngle+"");
				sendCarLRCmd(keep2DoubleValue(turnAngle));
            }
        });
		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// Checked means gravity mode, so controlMode is the inverse.
				controlMode = !isChecked;
				if(!isChecked)
				{
					// Leaving gravity mode clears the joystick indicator and sends an all-zero
					// velocity, including angular z.
					handShake.setOriention(-2);
					curOriention = -2;
					sendCarCmd(0.0, 0.0, 0.0, 0.0, false);
				}
				else
				{
					if(!existGyroscope(getBaseContext()))
					{
						Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
						// Without a gyroscope the switch is turned back off through
						// MSG_SWITCH_CLOSE.
						Message msg = new Message();
						msg.what = MSG_SWITCH_CLOSE;
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		cameraLeft = (Button) findViewById(R.id.camera_left_btn);
		// Tap pans the camera one step on release; after about 0.4 s held, the timer sets
		// isLongClick and repeats the pan through MSG_CONTROL_CAMERA.
		cameraLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isLongClick = false;
						cameraLeftMove = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						isLongClick = false;

						if(cameraLeftMove){
							servos1Minus();
						}
						cameraLeftMove = false;
						break;
				}
				return false;
			}
		});
		cameraRight = (Button) findViewById(R.id.camera_right_btn);
		cameraRight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isLongClick = false;
						cameraRightMove = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						isLongClick = false;
						if(cameraRightMove){
							servos1Plus();
						}
						cameraRightMove = false;
						break;
				}
				return false;
			}
		});

		ackerLFControlView = (AckerLFControlView)findViewById(R.id.acker_turn);
		ackerLFControlView.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
			@Override
			public void onAckerLFControlChange(View view, int percent) {
				turning = true;
				// Maps percent 0..100 onto ±0.6, negated: 0 gives 0.6, 50 gives 0, 100 gives -0.6,
				// the same range the left/right buttons reach.
				turnAngle = keep2DoubleValue((((double) (percent*1.2)/100)-0.6))*-1;
				Log.i("tellavan3", "percent:" + percent + "     turnAngle:" + turnAngle);
				turnValueTv.setText(turnAngle + "");
				sendCarLRCmd(turnAngle);
			}
		});

		verticalController = (VerticalController) findViewById(R.id.vertical_controller);
		verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
			@Override
			public void onVerticalChange(int percent) {
				// Three positions: 0 drives backward (angle 270), 1 stops (getAheadValue(0) is 0),
				// 2 drives forward (angle 90).
				int direction = 0;

				// 0: low, 1: middle, 2: high
				switch (percent) {
					case 0:
						Log.d("tellavan", "low");
						direction = 270;
						break;
					case 1:
						Log.d("tellavan", "mid");
						direction = 0;
						break;
					case 2:
						Log.d("tellavan", "high");
						direction = 90;
						break;
					default:
						break;
				}

				// Steering is re-sent after the drive command so an active turn is kept.
				sendCarCmd(getAheadValue(direction), getYawValue(direction), 0, zPrev, false);
				if(turning){
					sendCarLRCmd(turnAngle);
				}
			}
		});



		// Fed from mVideoView touches; flings pan the camera and a double tap centres it.
		mGestureDetector = new GestureDetector( this, mOnGestureListener );
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
		setVideoViewTouch();
		SetTimerTaskShowHide();


	}

	/**
	 * 视频画面点击显示隐藏
	 */
	public void setVideoViewTouch( )
	{
		// Any touch on the video area shows the title and restarts its hide countdown under the
		// same lock the timer uses.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("niubility", "点点点");
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (JetRoverAckerControlActivity.this) { cntTitle = 0; }
				return true;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the video also close the arm panel if it is open.
				mGestureDetector.onTouchEvent(event);

				if(controlArmLayout.getVisibility()==View.VISIBLE){
					Animation outAnimation = AnimationUtils.loadAnimation(getBaseContext(),R.anim.dialog_right_out);
					controlArmLayout.setVisibility(View.GONE);
					controlArmLayout.setAnimation(outAnimation);
				}
				return true;
			}
		});
	}
	/**
	 * BigDecimal keeps the double's exact binary value before rounding half up to two places:
	 * 0.125 gives 0.13, and 0.58+0.02 (0.6000000000000001) gives 0.6.
	 */
	private double keep2DoubleValue( double value )
	{
		BigDecimal bd = new BigDecimal( value );
		bd = bd.setScale( 2, BigDecimal.ROUND_HALF_UP );
		return bd.doubleValue();
	}

	private void playVibrator() {
    	if (mVibrator != null) {
    		mVibrator.vibrate(30);
		}
	}

	/**
	 * Once touchViewId is latched to the joystick id, joystick events are forwarded; any other
	 * positive id blocks them.
	 */
	@Override
	public synchronized void onDirection( int orientation )
	{
		if (touchViewId == R.id.hand_shake) {

		} else if (touchViewId > 0){
			return;
		} else {
			touchViewId = R.id.hand_shake;
		}
		sendOrientionCmd(orientation);
	}

	private double  turnAngle = 0;
	private boolean turning = false;
	/**
	 * Only up (0) and down (2) send drive commands; left (3) and right (1) just set an angle for
	 * the log lines.
	 */
	private void sendOrientionCmd(int direction){
    	if(!controlMode){
    		return;
		}
		curDirection = direction;
    	//手被松开，需要停止运动
		if (direction == -2 || direction == -1) {
			Log.e("tellavan2", "停止");
			sendCarCmd( 0, 0, 0, zPrev, false );
		}
		else
		{
			int angle = 0;
			switch (direction) {
				case 0: //UP
					angle = 90;
					sendCarCmd(getAheadValue(90), getYawValue(90), 0, zPrev, false);
					if(turning){
						sendCarLRCmd(turnAngle);
					}
					break;
				case 3: //LEFT
					angle = 180;

					break;
				case 2: //DOWN
					angle = 270;
					sendCarCmd(getAheadValue(270), getYawValue(270), 0, zPrev, false);
					if(turning){
						sendCarLRCmd(turnAngle);
					}
					break;
				case 1: //RIGHT
					angle = 0;

					break;
			}
			Log.e("tellavan2", "angle:" + String.valueOf(angle));
			Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(angle)));
			Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(angle)));

		}
	}
	/**
	 * 57.3 is an approximation of degrees per radian, so 90 becomes about 1.5707.
	 */
	private double getRadians(int angle){
		return angle/57.3;
	}
	/**
	 * Splits the speed by the direction angle. At speed 80 (0.3611), angle 90 gives
	 * 0.3611·sin(1.5707) → 0.36 and angle 270 gives -0.3611·cos(0) → -0.36; angle 0 gives 0, and
	 * angles outside 0..360 give 0.
	 */
	private double  getAheadValue(int angle){
		double value = convertSpeed(speedValue);
		double result = value;
		 if(angle >= 0 && angle <= 90){
			result = result * Math.sin(getRadians(angle));
		}else if(angle>90 && angle <= 180){
			result = result * Math.sin(getRadians(180-angle));
		}else if(angle > 180 && angle <=270){
			result = -result * Math.cos(getRadians(270-angle));
		}else if(angle > 270 && angle <=360){
			result = -result * Math.sin(getRadians(360-angle) );
		}else{
			result = 0;
		}
		BigDecimal bd = new BigDecimal( result );
		bd = bd.setScale( 2, BigDecimal.ROUND_HALF_UP );
		return bd.doubleValue();
	}

	/**
	 * Always 0, so the lateral velocity sent by every caller is 0.
	 */
	private double  getYawValue(int angle){
		return 0;
	}

	/**
	 * Publishes {linear:{x,y,z}, angular:{0,0,angleZ}} on the velocity topic. The message is
	 * dropped when the client is null or not open, and JSON errors are swallowed. xPrev and yPrev
	 * update even when nothing is sent.
	 */
	public void sendCarCmd(double linearX, double linearY, double linearZ, double angleZ, boolean force){
		xPrev = linearX;
		yPrev = linearY;
		if(force){
			zPrev = angleZ;
		}
		try
		{
			JSONObject json = new JSONObject();
			json.put( "op", "publish" );
			json.put( "topic", "/tellavan_controller/cmd_vel" );
			JSONObject msg = new JSONObject();
			JSONObject linear = new JSONObject();
			JSONObject angular = new JSONObject();
			linear.put( "x", linearX );
			linear.put( "y", linearY );
			linear.put( "z", linearZ );
			angular.put( "x", 0.0 );
			angular.put( "y", 0.0 );
			angular.put( "z", angleZ );
			msg.put( "linear", linear );
			msg.put( "angular", angular );
			json.put( "msg", msg );
			Log.i( "tellavan3", json.toString() );
			if ( client != null && client.isOpen() )
			{
				client.send( json.toString() );
			}
		}catch ( Exception e )
		{

		}
	}

	/**
	 * Publishes the steering value as the data field on its own topic, with the same
	 * drop-if-closed and swallow-errors handling.
	 */
	public void sendCarLRCmd( double value )
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put( "op", "publish" );
			json.put( "topic", "/w_joint_controller/command_duration" );
			JSONObject msg = new JSONObject();

			msg.put( "data", value);
			json.put( "msg", msg );
			Log.i( "tellavan3", json.toString() );
			if ( client != null && client.isOpen() )
			{
				client.send( json.toString() );
			}
		}catch ( Exception e )
		{

		}
	}
	/**
	 * For indices 0..4 minus lowers the angle; index 5 is reversed and raises it. Example: index 1
	 * at -88 gives target max(-90, -93) = -90. The stored value changes only if sendArmJoint
	 * accepts the move.
	 */
	private void servosMinus(int servo) {
		int min = JOINT1_MIN;
		int max = JOINT1_MAX;
			if(servo == 1){
				min = JOINT2_MIN;
				max = JOINT2_MAX;
			}else if(servo == 2){
				min = JOINT3_MIN;
				max = JOINT3_MAX;
			}else if(servo == 3){
				min = JOINT4_MIN;
				max = JOINT4_MAX;
			}else if(servo == 4){
				min = SERVO_CLAW_MIN;
				max = SERVO_CLAW_MAX;
			}else if(servo == 5){
				min = JOINT5_MIN;
				max = JOINT5_MAX;
			}else{
				min = JOINT6_MIN;
				max = JOINT6_MAX;
			}

		// The bound is tested on the current value, and the step is clamped to it. A press at or
		// beyond the bound pins the value to it and vibrates.
		if (servo < 5) {
			if (sliderValues[servo] > min) {
				int target = Math.max(min, sliderValues[servo] - step);
				if (sendArmJoint(servo, target, 0.1)) {
					sliderValues[servo] = target;
				}
			} else {
				sliderValues[servo] = min;
				playVibrator();
			}
		} else {
			if (sliderValues[servo] < max) {
				if (sendArmJoint(servo, sliderValues[servo] + step, 0.1)) {
					sliderValues[servo] = sliderValues[servo] + step;
				}
			} else {
				sliderValues[servo] = max;
				playVibrator();
			}
		}

		// The label is refreshed on every path, including the pinned and rejected ones.
		textViews[servo].setText(String.valueOf(sliderValues[servo]));
	}

	/**
	 * Mirror of servosMinus: indices 0..4 rise, clamped to max, while index 5 falls.
	 */
	private void servosPlus(int servo) {
		int min = JOINT1_MIN;
		int max = JOINT1_MAX;
			if(servo == 1){
				min = JOINT2_MIN;
				max = JOINT2_MAX;
			}else if(servo == 2){
				min = JOINT3_MIN;
				max = JOINT3_MAX;
			}else if(servo == 3){
				min = JOINT4_MIN;
				max = JOINT4_MAX;
			}else if(servo == 4){
				min = SERVO_CLAW_MIN;
				max = SERVO_CLAW_MAX;
			}else if(servo == 5){
				min = JOINT5_MIN;
				max = JOINT5_MAX;
			}else{
				min = JOINT6_MIN;
				max = JOINT6_MAX;
			}
		if (servo < 5) {
			if (sliderValues[servo] < max) {
				int target = Math.min(max, sliderValues[servo] + step);
				if (sendArmJoint(servo, target, 0.1)) {
					sliderValues[servo] = target;
				}

			} else {
				sliderValues[servo] = max;
				playVibrator();
			}
		} else {
			if (sliderValues[servo] > min) {
				if (sendArmJoint(servo, sliderValues[servo] - step, 0.1)) {
					sliderValues[servo] = sliderValues[servo] - step;
				}
			} else {
				sliderValues[servo] = min;
				playVibrator();
			}
		}

		textViews[servo].setText(String.valueOf(sliderValues[servo]));

	}
	/**
	 * Camera pan on index 0 with a 0.05 s move. The stored value is stepped whatever sendArmJoint
	 * returns.
	 */
	private void servos1Minus() {
		// Bounds use JOINT1 directly; called from the camera buttons, the long-press repeat and
		// flings.
		if (sliderValues[0] > JOINT1_MIN) {
			sendArmJoint(0, sliderValues[0] - step, 0.05);
			sliderValues[0] = sliderValues[0] - step;

		} else {
			sliderValues[0] = JOINT1_MIN;
			playVibrator();
		}
		textViews[0].setText(String.valueOf(sliderValues[0]));
	}
	private void servos1Plus() {
		if (sliderValues[0] < JOINT1_MAX) {
			sendArmJoint(0, sliderValues[0] + step, 0.05);
			sliderValues[0] = sliderValues[0] + step;
		} else {
			sliderValues[0] = JOINT1_MAX;
			playVibrator();
		}
		textViews[0].setText(String.valueOf(sliderValues[0]));
	}

	/**
	 * Ids containing "1.0" ask for a 640×480 colour stream instead of the compressed type. A fresh
	 * socket client is made on each resume and connected off the main thread.
	 */
	@Override
	protected void onResume() {
		url = "http://";
		url += _deviceIp;
		if (!cameraDeep) {
			url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
		} else if (_deviceId.contains("1.0")){
			url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=640&height=480";
		} else {
			url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
		}

		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(0);

		URI uri = URI.create("ws://" + _deviceIp + ":9090");
		client = new JWebSocketClient( uri){
			@Override
			public void onMessage( String message )
			{
				Log.e("JWebSClientService",message);

			}
		};
		final JWebSocketClient wsClient = client;
		new Thread( "sendThread" ) {
			@Override
			public void run() {
				try {
					wsClient.connectBlocking();
					// If onResume ran again while this connect was blocking, client points to a
					// newer object, so this one is closed.
					if (wsClient != client) {
						wsClient.close();
						return;
					}
					// After the connection settles, one stop command goes out, then the arm is
					// reset on the UI thread because resetAllServo writes TextViews.
					Thread.sleep( 500 );
					sendCarCmd( 0, 0, 0, 0, false );
					Thread.sleep( 200 );
					runOnUiThread(() -> resetAllServo());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		super.onResume();
		// Orientation events feed onSensorChanged at game rate; they are unregistered in onPause,
		// onStop and onDestroy.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor
				(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
	}

	JWebSocketClient client;
	@Override
	protected void onStop()
	{
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);

		// Closes the socket; later sends are dropped by the isOpen checks until onResume builds a
		// new client.
		WebSocketUtils.disconnectAllSocket( client);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled first so no tick posts to mHandler while the views are torn down,
		// and removeCallbacksAndMessages drops anything already queued.
		timerShow.cancel();
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
		mFullScreenVideoView.clearCache(true);
		mFullScreenVideoView.destroy();
		mFullScreenVideoView = null;
		mHandler.removeCallbacksAndMessages(null);
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The reset pose is sent on the current client before the activity finishes.
		resetAllServo();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.video_take_photo:
			{
				// DisplayUtils.getBitmap captures the small video view; the toast reports success
				// or failure.
				boolean isSuccess = DisplayUtils.getBitmap(mVideoView);
				if (isSuccess){
					Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.reset_btn: {
				resetAllServo();
				break;
			}
			case R.id.left_button:
				resetAllServo();
				finish();
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
			case R.id.hide_view: {
				titleLayout.setVisibility(View.GONE);
				break;
			}
			case R.id.show_arm: {
				if (controlArmLayout.getVisibility() == View.VISIBLE) {

					Animation outAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);//得到Xml 动画文件
					controlArmLayout.setVisibility(View.GONE);
					controlArmLayout.setAnimation(outAnimation);
				} else {
					Animation inAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);//得到Xml 动画文件
					controlArmLayout.setVisibility(View.VISIBLE);
					controlArmLayout.setAnimation(inAnimation);
				}
				break;
			}
			case R.id.camera_switch: {
				// Toggles between colour and depth topics and reloads the small view with the new
				// URL, which full-screen mode then reuses.
				cameraDeep = !cameraDeep;
				url = "http://";
				url += _deviceIp;

				if (cameraDeep) {
					cameraSwitch.setImageResource(R.drawable.jetautopro_camera1);
					url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
				} else {
					cameraSwitch.setImageResource(R.drawable.jetautopro_camera2);
					url += ":8080/stream?topic=/depth_cam/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
				}
				break;
			}
			case R.id.fullscreen: {
				// The small view is paused while the full-screen view plays the same URL, and the
				// arm panel is closed.
				videoLayout.setVisibility(View.GONE);
				titleLayout.setVisibility(View.GONE);
				fullScreenLayout.setVisibility(View.VISIBLE);
				mFullScreenVideoView.onResume();
				mFullScreenVideoView.loadUrl(url);
				mVideoView.onPause();
				if(controlArmLayout.getVisibility()==View.VISIBLE){
					Animation outAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);//得到Xml 动画文件
					controlArmLayout.setVisibility(View.GONE);
					controlArmLayout.setAnimation(outAnimation);
				}
				break;
			}
			case R.id.fullscreen_back_button: {
				// Loading a blank page into the full-screen view stops its stream before the small
				// view resumes.
				mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				mVideoView.onResume();
				mVideoView.loadUrl(url);
				videoLayout.setVisibility(View.VISIBLE);
				titleLayout.setVisibility(View.VISIBLE);
				fullScreenLayout.setVisibility(View.GONE);
				break;
			}
		}
	}




	/**
	 * Measured sizes and screen rects exist only after layout, so the touch rect and pivots are
	 * taken here. Example: a 200×400 layer pivots at (100, 380) with fractions 0.5 and 0.95.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		touchViewRect.setEmpty();
		touchView.getGlobalVisibleRect(touchViewRect);

		joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
		joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);
		joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
		joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);
		joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
		joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
	}


	/**
	 * Runs on the Timer thread every 100 ms and only posts messages, so all view work happens on
	 * the main thread. The press flags it reads are written by touch handlers.
	 */
	private void SetTimerTaskShowHide()
	{
		timerShow.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (JetRoverAckerControlActivity.this) {
				if ( titleLayout.getVisibility() == View.VISIBLE )
				{
					// More than 250 ticks visible, about 25 s, hides the title.
					cntTitle++;
					if ( cntTitle > 250 )
					{
						Message message = new Message();
						message.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage( message );
						cntTitle = 0;
					}
				}
				else
				{
					cntTitle = 0;
				}
				}

				// MSG_SEND_TASK is posted on every tick.
				if (true) {
					Message message = new Message();
					message.what = MSG_SEND_TASK;
					mHandler.sendMessage(message);
				}

				timerCnt++;
				// Every fifth tick, about every 500 ms, posts MSG_HALF_SECOND.
				if (timerCnt >= 5) {
					Message message = new Message();
					message.what = MSG_HALF_SECOND;
					mHandler.sendMessage(message);
					timerCnt = 0;
				}

				// any slider held to the left (0) or right (2)
				boolean needUpdate = false;
				for (int i = 0; i < hControlOriention.length; i++) {
					if (hControlOriention[i] == 0 ||
							hControlOriention[i] == 2) {
						needUpdate = true;
					}
				}

				if (needUpdate) {
					Message message = new Message();
					message.what = MSG_HORIZONTAL_SLIDER_CHANGE;
					mHandler.sendMessage(message);
				}
/***                                    长按功能相关        ***/
                if (plusPress && !isPlusLongClick) {
                    // The count passes 4 on the fifth tick held, about 0.5 s, which starts
                    // repeating.
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 4) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }

                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 4) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }

                // While long-pressed, one repeat step per tick: 5 degrees every 100 ms.
                if (isPlusLongClick && plusPress) {
                    Message message = new Message();
                    message.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(message);
                }

                if (isMinusLongClick && minusPress) {
                    Message message = new Message();
                    message.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(message);
                }
				// Steering repeats every tick while a turn button is down.
				if (leftTurnning) {
					Message message = new Message();
					message.what = MSG_CONTROL_LEFT;
					mHandler.sendMessage(message);
				}
				if (rightTurnning) {
					Message message = new Message();
					message.what = MSG_CONTROL_RIGHT;
					mHandler.sendMessage(message);
				}

               	if (cameraLeftMove && !isLongClick) { //按钮按下
                    // The camera threshold passes 3 on the fourth tick, about 0.4 s; both buttons
                    // share isLongClick, so either one starts the repeat.
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }
				if (cameraRightMove && !isLongClick) { //按钮按下
					rightLongClickCnt++;
					if (rightLongClickCnt > 3) {
						isLongClick = true;
						rightLongClickCnt = 0;
					}
				} else {
					rightLongClickCnt = 0;
				}
                if (isLongClick) {
                    Message message = new Message();
                    message.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(message);
                }
			}
		}, 0, 100 );
	}
	/**
	 * Runs on the main thread, since mHandler was created in onCreate; each case repeats one step
	 * of a press or slider hold.
	 */
	class MsgCallBack implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what) {
			case MSG_HIDE_VIDEO_TITLE: {
				titleLayout.setVisibility(View.GONE);
				break;
			}
			case MSG_HALF_SECOND: {
				Heartbeat++;
				// Counts 0..6 and wraps, advancing every half second.
				if (Heartbeat > 6) {
					Heartbeat = 0;
				}
				break;
			}

			case MSG_HORIZONTAL_SLIDER_CHANGE: {
				controlArm();
			}
			break;
			case MSG_SERVO_PLUS: { //长按加号
				servosPlus(plusId);
			}
			break;
			case MSG_SERVO_MINUS: { //长按减号

				servosMinus(minusId);
			}
			break;
			case MSG_SWITCH_CLOSE:
			{
				switchButton.setChecked(false);
				break;
			}
			case MSG_CONTROL_CAMERA: {
				// Rechecked because the button may be released between posting and handling.
				if (isLongClick) {
					if(cameraLeftMove){
						servos1Minus();
					}else if(cameraRightMove){
						servos1Plus();
					}
				}
			}
			break;
			case MSG_CONTROL_LEFT: {
				// From 0, thirty ticks reach 0.6 and then stop growing; rounding removes the float
				// drift of repeated adds.
				if(turnAngle < 0.6){
					turnAngle += 0.02;
				}
				turnAngle = keep2DoubleValue(turnAngle);
				sendCarLRCmd(turnAngle);
				break;
			}
			case MSG_CONTROL_RIGHT: {
				if(turnAngle > -0.6){
					turnAngle -= 0.02;
				}
				turnAngle = keep2DoubleValue(turnAngle);
				sendCarLRCmd(turnAngle);
				break;
			}
			}
			return true;
		}
	}

	/**
	 * Absolute difference of two floats, used for fling distance.
	 */
	private float absSeft(float a, float b) {
		if (a > b) {
			return (a - b);
		} else {
			return (b - a);
		}
	}
	private GestureDetector.OnGestureListener mOnGestureListener
			= new GestureDetector.OnGestureListener( )
	{


		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent )//单击事件
		{
			Log.i( "tellavan6", "onSingleTapUp: "+motionEvent.toString() );
			titleLayout.setVisibility(View.VISIBLE);
			synchronized (JetRoverAckerControlActivity.this) { cntTitle = 0; }
			return false;
		}

		@Override
		public void onShowPress(MotionEvent motionEvent )
		{
			Log.i( "tellavan6", "onShowPress: "+motionEvent.toString() );
		}

		@Override
		public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1 )
		{
			Log.i( "tellavan6", "onScroll: "+motionEvent.toString()+", "+ motionEvent1.toString());
			return false;
		}

		@Override
		public void onLongPress(MotionEvent motionEvent )
		{
			Log.i( "tellavan6", "onLongPress: "+motionEvent.toString() );

		}

		@Override
		public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY )
		{
			Log.i( "tellavan7", "onFling: "+absSeft( start.getX(), end.getX() )+"---"+velocityX );
			// A swipe of more than 70 px at more than 500 px/s pans the camera; for example, 100
			// px right at 800 px/s calls servos1Plus.
			if ( absSeft( start.getX(), end.getX() ) > FLING_MIN_DISTANCE
					&& Math.abs( velocityX ) > FLING_MIN_VELOCITY )
			{
				//动作发生往右
				if ( end.getX() > start.getX() )
				{
					servos1Plus();
				}
				else
				{
					servos1Minus();
				}
				// Vibrates only when msgNeedSend is false, then sets it true.
				if (false == msgNeedSend) {
					msgNeedSend = true;
					playVibrator();
				}
			}

			return false;
		}

		@Override
		public boolean onDown(MotionEvent motionEvent )
		{
			titleLayout.setVisibility(View.VISIBLE);
			synchronized (JetRoverAckerControlActivity.this) { cntTitle = 0; }
			return false;
		}
	};

	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Log.i("tellavan6","onSingleTapConfirmed: "+event.toString());
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			Log.i("tellavan6","onDoubleTapEvent: "+event.toString());
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Log.i("tellavan6","onDoubleTap: "+event.toString());
			// Centres the camera pan over 1 s; the stored value is 0 whatever sendArmJoint
			// returns.
			sliderValues[0] = 0;
			sendArmJoint(0, sliderValues[0], 1);
			textViews[0].setText(String.valueOf(sliderValues[0]));
			return false;
		}
	};

	private Button cameraLeft;
	private Button cameraRight;
	private Button ibtn_left1;
	private Button ibtn_right1;


	private void resetAllServo() {
		// Rest pose per index in degrees, each sent over 1.5 s with the overlap check bypassed by
		// reseting.
		int[] temp = {0, -40, 110, 70, 48, 0};
		reseting = true;
		for (int i = 0; i < temp.length; i++) {
			sendArmJoint(i, temp[i], 1.5);
			sliderValues[i] = temp[i];
			textViews[i].setText(String.valueOf(temp[i]));
		}
		sliderValues[0] = 0;
		reseting = false;
	}

	/**
	 * Puts the diagram back to the stored angles after sendArmJoint rejects a move.
	 */
	private void backServo() {
		for (int i = 0; i < sliderValues.length; i++) {
			setJointAngle(i, sliderValues[i]);
		}

	}



	/**
	 * Only indices 1..3 have diagram layers; angles are negated because setRotation turns
	 * clockwise for positive values.
	 */
	private void setJointAngle(int joint, int sliderValue) {

		if (joint == 1) {
				joints3.setRotation(-1*sliderValue);

		} else if (joint == 2) {
			joints2.setRotation(-1*sliderValue);

		} else if (joint == 3) {
				joints1.setRotation(-1*sliderValue);


		}
    }

	/**
	 * Fetches one snapshot on a background thread and saves it. The next number is one more than
	 * the highest number between '_' and the double space in existing names. For example, "IMG _07
	 * HH-mm-ss.jpg" leads to "IMG _08  ...". Any failure, including a null file list or a name
	 * without that pattern, is caught and the save is abandoned.
	 */
	private void getBitmap() {
		new Thread() {
			public void run() {
				try {
				    String urlImg = "http://";
					urlImg += _deviceIp;

					if (cameraDeep){
						urlImg += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    } else {
						urlImg += ":8080/snapshot?topic=/depth_cam/rgb/image_raw";
                    }
                    URL url = new URL(urlImg);
					InputStream is = url.openStream();

					Log.d("niubility", "inputstream  : = " + (is==null));
					if(is != null){
						bmp = BitmapFactory.decodeStream(is);
						is.close();
					}else{
						return;
					}

					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
					long l = System.currentTimeMillis();
					Date date = new Date(l);
					String imgName = simpleDateFormat.format(date);
					File file = new File(SearchDeviceActivity.photofile_path);
					File[] filelist = file.listFiles();
					int j = 1;
					int flag;
					for (File item : filelist) {
						//IMG_01 imgName
						flag = item.getName().indexOf("_");
						int k = item.getName().indexOf("  ");
						String m = item.getName().substring(flag + 1, k);
						if (Integer.parseInt(m) >= j) {
							j = Integer.parseInt(m);
							j += 1;
						}
					}

					if (j < 10) {
						photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG " + "_0" + j + "  "+imgName + ".jpg");
					} else
						photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/" + "IMG " + "_" + j +  "  "+imgName + ".jpg");
					if (photofile != null) {
						bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, photofile);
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

				}catch (Exception e) {
				}
			}
		}.start();
	}


	/**
	 * Called each tick while any slider is held; it uses the same clamping and reversed index 5 as
	 * servosPlus (held right) and servosMinus (held left).
	 */
	private void controlArm(){
		for (int i = 0; i < hControlOriention.length; i++) {
			int min = JOINT1_MIN;
			int max = JOINT1_MAX;
			if(i == 1){
				min = JOINT2_MIN;
				max = JOINT2_MAX;
			}else if(i == 2){
				min = JOINT3_MIN;
				max = JOINT3_MAX;
			}else if(i == 3){
				min = JOINT4_MIN;
				max = JOINT4_MAX;
			}else if(i == 4){
				min = SERVO_CLAW_MIN;
				max = SERVO_CLAW_MAX;
			}else if(i == 5){
				min = JOINT5_MIN;
				max = JOINT5_MAX;
			}else{
				min = JOINT6_MIN;
				max = JOINT6_MAX;
			}
			// 2: slider held right
			if (hControlOriention[i] == 2) {
				if (i < 5) {
					if (sliderValues[i] < max) {
						int target = Math.min(max, sliderValues[i] + step);
						if (sendArmJoint(i, target, 0.1)) {
							sliderValues[i] = target;
						}

					} else {
						sliderValues[i] = max;
						playVibrator();
					}
				} else {
					if (sliderValues[i] > min) {
						if (sendArmJoint(i, sliderValues[i] - step, 0.1)) {
							sliderValues[i] = sliderValues[i] - step;
						}
					} else {
						sliderValues[i] = min;
						playVibrator();
					}
				}

				textViews[i].setText(String.valueOf(sliderValues[i]));

			// 0: slider held left
			} else if (hControlOriention[i] == 0) {
				if (i < 5) {
					if (sliderValues[i] > min) {
						int target = Math.max(min, sliderValues[i] - step);
						if (sendArmJoint(i, target, 0.1)) {
							sliderValues[i] = target;
						}

					} else {
						sliderValues[i] = min;
						playVibrator();
					}
				} else {
					if (sliderValues[i] < max) {
						if (sendArmJoint(i, sliderValues[i] + step, 0.1)) {
							sliderValues[i] = sliderValues[i] + step;
						}
					} else {
						sliderValues[i] = max;
						playVibrator();
					}
				}

				textViews[i].setText(String.valueOf(sliderValues[i]));
			}

		}
	}

	/**
	 * Rotates the diagram first, then checks overlap. If a link touches touchView outside a reset,
	 * the diagram is reverted, the phone vibrates and false tells the caller not to store the
	 * angle.
	 */
	private boolean sendArmJoint(int id, int angle, double duration) {
		try {
			String topic = null;
			setJointAngle(id, angle);
			if (checkTouch() && !reseting) {
				backServo();
				playVibrator();
				return false;
			}

			// Index 4 uses its own topic, index 5 maps to joint5, and 0..3 map to joint1..joint4.
			if (id == 4){
				topic = "/r_joint_controller/command_duration";
			} else if (id == 5) {
				topic = "/joint" + id + "_controller/command_duration";
			} else {
				topic = "/joint" + (id + 1) + "_controller/command_duration";
			}

			JSONObject json = new JSONObject();
			json.put("op", "publish");
			json.put("topic", topic);
			JSONObject msg = new JSONObject();
			// Sent in radians rounded to two places: 90 degrees gives 1.57.
			msg.put( "data", keep2DoubleValue(getRadians(angle)));
			msg.put("duration", duration);
			json.put( "msg", msg );
			Log.i("tellavan3", json.toString());
			if ( client != null && client.isOpen() )
			{
				client.send( json.toString() );
			}
		}catch (Exception e) {

		}
		// true whenever the overlap check passes, even if the socket was closed or the JSON
		// failed.
		return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Acts only in gravity mode, and sends only when the derived direction changes from
		// curOriention.
		if(controlMode){
			return;
		}
		float[] values = event.values;
		int sensorType = event.sensor.getType();
		if (sensorType == Sensor.TYPE_ORIENTATION) {
			float value = values[2];
			float value1 = values[1];

			//原值的左右
			if((value > RIGHT_ANGLE && value < BACKWARD_ANGLE) && (value1< LEFT_ANGLE && value1> RIGHT_ANGLE)){
				// -2: no direction
				if(curOriention != -2){
					handShake.setOriention(-2);
					curOriention = -2;
					sendCarCmd(0, 0, 0, 0, true);
				}
				return;
			}

			double xSpeed = 0;
			double rotateSpeed = 0;

			// Distance past the band: roll 40 gives 10 (backward side), roll -25 gives 10 (forward
			// side).
			if(value > BACKWARD_ANGLE){
				xSpeed = Math.abs(value - BACKWARD_ANGLE);
			}else if(value < RIGHT_ANGLE){
				xSpeed = Math.abs(value - RIGHT_ANGLE);
			}else{
				xSpeed = 0;
			}

			if(value1 < RIGHT_ANGLE){
				rotateSpeed = Math.abs(value1 - RIGHT_ANGLE);
			}else if(value1 > LEFT_ANGLE){
				rotateSpeed = Math.abs(value1 - LEFT_ANGLE);
			}



			//前进后退 和 旋转
			if(xSpeed > rotateSpeed){
				// Equality identifies which side produced xSpeed: roll -25 matches |-25+15| and
				// drives forward (90), while roll 40 does not and drives backward (270).
				if(xSpeed == Math.abs(event.values[2] - RIGHT_ANGLE)){
					if(curOriention != 0){
						handShake.setOriention(0);
						curOriention = 0;
						sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0, true);
					}
				}else{
					if(curOriention != 2){
						handShake.setOriention(2);
						curOriention = 2;
						sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0, true);
						}
					}

			}else{

				// Pitch above LEFT_ANGLE rotates with positive angular z; pitch below RIGHT_ANGLE
				// rotates with negative z.
				if(rotateSpeed == Math.abs(event.values[1] - LEFT_ANGLE)){
					if(curOriention != 3){
						handShake.setOriention(3);
						curOriention = 3;
						// Speed 80 gives 0.3611 × 6 = 2.1666, sent as 2.17.
						sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue)*6), false);
					}


				}else{
					if(curOriention != 1){
						curOriention = 1;
						handShake.setOriention(1);
						// Speed 80 gives -0.3611 × 6 = -2.17, the negative of the left turn.
						sendCarCmd(0, 0, 0, keep2DoubleValue(-convertSpeed(speedValue)*6), false);
					}

				}
			}
		}
	}

	/**
	 * Linear map then rounding, then /100: speed 80 gives 36.1056 → 36.11 → 0.3611, and speed 10
	 * gives 4.99 → 0.0499.
	 */
	private double convertSpeed(int speed){
		double result = speed*0.4444444444444444+0.55;
		BigDecimal bd = new BigDecimal( result );
		bd = bd.setScale( 2, BigDecimal.ROUND_HALF_UP );
		return bd.doubleValue()/100;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * true when the screen rect of any of the four link images intersects touchViewRect, which is
	 * taken once after layout.
	 */
	public boolean checkTouch()
    {
        boolean touch = false;
        joint2Rect.setEmpty();
		joint3Rect.setEmpty();
		joint4Rect.setEmpty();
		joint4_2Rect.setEmpty();
		joint2View.getGlobalVisibleRect(joint2Rect);
		joint3View.getGlobalVisibleRect(joint3Rect);
		joint4View.getGlobalVisibleRect(joint4Rect);
		joint4_2View.getGlobalVisibleRect(joint4_2Rect);
		if (Rect.intersects(joint2Rect, touchViewRect)) {
			Log.i("tellavan5", "joint2Rect包含");
			touch = true;
		}
		if ( Rect.intersects(joint3Rect, touchViewRect)) {
			Log.i("tellavan5", "joint3Rect包含");
			touch = true;
		}
		if (Rect.intersects(joint4Rect, touchViewRect)) {
			Log.i("tellavan5", "joint4Rect包含");
			touch = true;
		}
		if (Rect.intersects(joint4_2Rect, touchViewRect)) {
			Log.i("tellavan5", "joint4_2Rect包含");
			touch = true;
		}

		Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
		Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
		Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
		Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
		return touch;
    }
}
