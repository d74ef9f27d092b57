/*
 * Drives a robot base and its arm from a touch screen, publishing JSON commands over a WebSocket
 * to port 9090 of the device whose ip arrives in the intent, while a WebView shows the camera
 * stream from port 8080. Driving input comes from the HandShakeX joystick, two turn buttons, or
 * device tilt when the switch selects gravity mode; each path ends in sendCarCmd, which remembers
 * the last velocities so later commands can keep the parts they do not change. Arm input from
 * plus/minus buttons, sliders, flings, double taps and camera buttons moves entries of
 * sliderValues in steps and ends in sendArmJoint, which rotates the on-screen arm drawing and
 * publishes the target in radians. A 100 ms Timer thread counts held presses and idle time and
 * posts messages to a Handler on the main thread, where repeats for held controls and title hiding
 * happen. onResume opens the socket and homes the arm; onPause and onDestroy release sensors,
 * socket and views.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.webkit.WebChromeClient;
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
import com.tellavan.wonder_ai.component.HandShakeX;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.WebSocketUtils;
import com.tellavan.wonder_ai.view.HorizontalController;
import com.tellavan.wonderai.R;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as joystick listener through onDirection, click handler through onClick and orientation
 * listener through onSensorChanged; all three feed the same drive state fields below.
 */
public class ROSOrinProROS1ControlActivity extends Activity implements
		HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener {
	/**
	 * Message codes for mHandler, dispatched in MsgCallBack; the timer thread posts several of
	 * them so that view changes happen on the main thread.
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

	private WebView mVideoView;
	private WebView mFullScreenVideoView;// 全屏播放
	private Handler mHandler;
	private RelativeLayout fullScreenLayout;

	private String _deviceIp = "";
	private String _deviceId = "";
	private RelativeLayout titleLayout;

	private int timerCnt = 0;
	private int cntTitle = 0;// 显示隐藏顶标题时间
	private int Heartbeat = 0;
	/**
	 * Fires every 100 ms on its own thread once SetTimerTaskShowHide runs; cancelled in onDestroy.
	 */
	Timer timerShow = new Timer();

	public static int screenWidth;
	public static int screenHight;
	private FileOutputStream photofile;
	private Bitmap bmp;
	private LinearLayout videoLayout;
	private boolean msgNeedSend = true;
	/**
	 * Joystick claim: stays -1 until the first onDirection call sets it to the joystick's id,
	 * after which any other positive id would block joystick commands.
	 */
	private int touchViewId = -1;// 点击电机旋转区域ID
	/**
	 * Tilt dead zone in degrees for onSensorChanged: roll (values[2]) between -15 and 30 and pitch
	 * (values[1]) between -15 and 15 keep the robot still.
	 */
	public static final int FORWARD_ANGLE = -15;
	public static final int BACKWARD_ANGLE = 30;
	public static final int RIGHT_ANGLE = -15;
	public static final int LEFT_ANGLE = 15;

	private SharedPreferences sp;
	/**
	 * Speed setting shown on the seek bar; replaced in onCreate by the saved value, default 80,
	 * and fed through convertSpeed for every drive command.
	 */
	private int speedValue = 80;
	private SeekBar seekbar;
	private TextView tv_size1;
	private LinearLayout controlArmLayout;
	private ImageButton cameraSwitch;
	/**
	 * The six controls, labels and state slots share one index order: index 0 is the widgets
	 * numbered 5 in the layout, 1 is 4, 2 is 3, 3 is 2, 4 is 6 and 5 is 1; sendArmJoint turns
	 * index i into joint i+1, with index 5 on its own topic.
	 */
	private HorizontalController hControllers[] = new HorizontalController[6];
	private TextView textViews[] = new TextView[6];
	/**
	 * Per-slider position: 0 held left, 1 centred, 2 held right; the timer repeats a step for each
	 * slot not at 1.
	 */
	private int hControlOriention[] = new int[6];
	/**
	 * Last commanded angle in degrees per index, also shown in textViews; the claw slot starts at
	 * 48.
	 */
	private int[] sliderValues = { 0, 0, 0, 0, 48, 0 };
	private static final int JOINT1_MIN = -120;
	private static final int JOINT1_MAX = 120;
	private static final int JOINT2_MIN = -90;
	private static final int JOINT2_MAX = 90;
	private static final int JOINT3_MIN = -120;
	private static final int JOINT3_MAX = 120;
	private static final int JOINT4_MIN = -115;
	private static final int JOINT4_MAX = 110;
	private static final int JOINT5_MIN = -90;
	private static final int JOINT5_MAX = 90;
	private static final int SERVO_CLAW_MIN = 0;
	private static final int SERVO_CLAW_MAX = 120;
	private ImageButton servosPlusButton[] = new ImageButton[6];
	private ImageButton servosMinusButton[] = new ImageButton[6];
	private boolean cameraDeep = true;// 深度相机
	/**
	 * Long-press flag shared by both camera buttons; set by the timer after the fourth tick held
	 * and cleared on release.
	 */
	boolean isLongClick = false;

	boolean isPlusLongClick = false;
	boolean isMinusLongClick = false;
	boolean plusPress = false;
	boolean minusPress = false;
	/**
	 * Index of the slot whose plus or minus button is currently held, read when the timer's repeat
	 * messages arrive.
	 */
	private int plusId = 0;
	private int minusId = 0;
	private int plusLongClickCnt = 0;
	private int minusLongClickCnt = 0;
	// 每次更改角度
	private int step = 5;

	private SwitchButton switchButton;
	/**
	 * true for joystick driving, false for tilt driving; the switch keeps it as the inverse of its
	 * checked state.
	 */
	private boolean controlMode = true;
	/**
	 * Last tilt direction sent (0 forward, 1 right, 2 back, 3 left, -2 still), used so each change
	 * is published only once.
	 */
	private int curOriention = -2;// 当前重力感应方向
	/**
	 * Last raw joystick angle; -1 or -2 mean released, anything else lets a speed change resend
	 * the drive command.
	 */
	private int curDirection = -2;// 手柄时当前角度值
	private GestureDetector mGestureDetector;
	/**
	 * Last linear x, linear y and angular z passed to sendCarCmd; the turn buttons reuse the first
	 * two so turning keeps any current linear motion.
	 */
	private double xPrev = 0;
	private double yPrev = 0;
	private double zPrev = 0;
	private Button ibtn_right1;
	private Button ibtn_left1;
	private RelativeLayout joints3;
	private RelativeLayout joints2;
	private RelativeLayout joints1;
	private ImageView joint3View;
	private ImageView joint2View;
	private ImageView joint4View;
	private ImageView joint4_2View;
	private ImageView touchView;
	private Matrix matrix = new Matrix();
	private Rect touchViewRect = new Rect();
	private Rect joint2Rect = new Rect();
	private Rect joint3Rect = new Rect();
	private Rect joint4Rect = new Rect();
	private Rect joint4_2Rect = new Rect();
	/**
	 * Set while resetAllServo runs so sendArmJoint skips its touch check.
	 */
	private boolean reseting = false;
	private Button cameraLeft;
	private Button cameraRight;
	private boolean cameraLeftMove = false;
	private boolean cameraRightMove = false;
	private int leftLongClickCnt = 0;
	private int rightLongClickCnt = 0;
	private boolean leftTurnning = false;
	private boolean rightTurnning = false;
	private SensorManager mSensorManager;

	/**
	 * Rotation pivots for the arm drawing as fractions of each layout's measured size; applied in
	 * onWindowFocusChanged.
	 */
	private static final float JOINT_3_CENTER_WIDTH = 0.5f;
	private static final float JOINT_3_CENTER_HEIGHT = 0.95f;
	private static final float JOINT_2_CENTER_WIDTH = 0.5f;
	private static final float JOINT_2_CENTER_HEIGHT = 0.95f;
	private static final float JOINT_4_CENTER_WIDTH = 0.5f;
	private static final float JOINT_4_CENTER_HEIGHT = 0.925f;
	/**
	 * Vertical scroll offset that centres the oversized full-screen video; computed in onCreate.
	 */
	private int yPos = 0;
	JWebSocketClient client;
	/**
	 * Seconds given to each manual step of an arm joint.
	 */
	private double duration = 0.2;

	/**
	 * Minimum horizontal travel in pixels for a fling on the video to step arm slot 0.
	 */
	private static final int FLING_MIN_DISTANCE = 70;
	// 移动的最小速度
	private static final int FLING_MIN_VELOCITY = 500;
	private Vibrator mVibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rosorinpro_control);
		Log.e("VideoActivity", "onCreate");
		// The Handler is built on the thread running onCreate, the main thread, so MsgCallBack can
		// touch views even though the timer posts from its own thread.
		mHandler = new Handler(new MsgCallBack());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;
		Log.e("niubility", "屏幕高：" + screenHight);
		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		_deviceId = intent.getStringExtra("deviceid");
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// 显示隐藏顶标题
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		mVideoView = (WebView) findViewById(R.id.video);
		// Small view fits the video within the screen: with a 1080 px screen height and 480 px
		// video height hh is 225, with a 2340 px width and 640 px video ww is 2340*300/2688 =
		// 261.2, so the scale is 225 percent.
		double hh = MainActivity.screenHigh * 100.0 / MainActivity.videoHeight;
		double ww = MainActivity.screenWidth * 3 * 100.0
				/ (MainActivity.videoWidth * 4.2);
		double lastTime = Math.min(hh, ww);
		mVideoView.setInitialScale((int) lastTime);
		fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
		mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
		// 全屏显示
		double screen_h = MainActivity.screenHigh * 100.0
				/ MainActivity.videoHeight;
		double screen_w = MainActivity.screenWidth * 100.0
				/ MainActivity.videoWidth;
		// Full screen takes the larger ratio so the video covers the screen; with the numbers
		// above that is max(225, 365.625), and the extra height is cropped.
		lastTime = Math.max(screen_h, screen_w);
		mFullScreenVideoView.setInitialScale((int) lastTime);
		mFullScreenVideoView.setHorizontalScrollBarEnabled(false);// 水平不显示
		// Half the overflow in height: 480 * 365.625 / 100 = 1755 px, less 1080, halved gives a
		// yPos of 337.
		yPos = ((int) (MainActivity.videoHeight * lastTime / 100.0) - MainActivity.screenHigh) / 2;
		WebSettings settings2 = mFullScreenVideoView.getSettings();
		settings2.setUseWideViewPort(true);
		settings2.setLoadWithOverviewMode(true);
		mFullScreenVideoView.setHorizontalScrollBarEnabled(false);// 水平不显示
		mFullScreenVideoView.setVerticalScrollBarEnabled(false); // 垂直不显示
		mFullScreenVideoView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.i("tellavan123", "progress:" + newProgress);
				// Scrolls only while loading is between 20 and 70 percent, repeating the scroll on
				// each progress update in that range.
				if (newProgress > 20 && newProgress < 70) {
					mFullScreenVideoView.scrollTo(0,
							yPos);
				}
			}
		});

		joint2View = (ImageView) findViewById(R.id.joint_2);
		joint3View = (ImageView) findViewById(R.id.joint_3);
		joint4View = (ImageView) findViewById(R.id.joint_4);
		joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
		touchView = (ImageView) findViewById(R.id.touch);
		joints3 = (RelativeLayout) findViewById(R.id.joints_3);
		joints2 = (RelativeLayout) findViewById(R.id.joints_2);
		joints1 = (RelativeLayout) findViewById(R.id.joints_1);
		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		handShake = (HandShakeX) findViewById(R.id.hand_shakex);
		handShake.setDirectionListener(this);
		controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
		cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);
		// 判断是否是深度相机
		if (_deviceId.contains("ROS2")) {
			cameraSwitch.setImageResource(R.drawable.camera2);
			cameraDeep = false;
		}
		// Labels follow the index order of sliderValues, so each starts with its initial angle.
		textViews[0] = (TextView) findViewById(R.id.slider5_value);
		textViews[1] = (TextView) findViewById(R.id.slider4_value);
		textViews[2] = (TextView) findViewById(R.id.slider3_value);
		textViews[3] = (TextView) findViewById(R.id.slider2_value);
		textViews[4] = (TextView) findViewById(R.id.slider6_value);
		textViews[5] = (TextView) findViewById(R.id.slider1_value);
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setText(String.valueOf(sliderValues[i]));
		}
		hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
		hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
		hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
		hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
		hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller6);
		hControllers[5] = (HorizontalController) findViewById(R.id.horizontal_controller1);
		// All sliders start centred so the timer sends nothing until one is pushed.
		for (int i = 0; i < hControlOriention.length; i++) {
			hControlOriention[i] = 1;
		}

		for (int i = 0; i < hControllers.length; i++) {
			hControllers[i]
					.setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {

						@Override
						public void onHorizontalChange(View view, int direction) {
							
							// Each controller's tag holds its slot index as a string; a missing or
							// non-numeric tag throws here.
							int Id = Integer.parseInt((String) view.getTag());
							Message msg = new Message();
							switch (direction) {
							case 0:
								Log.d("tellavan1", "left");
								hControlOriention[Id] = 0;
								break;
							case 1:
								Log.d("tellavan1", "mid");
								hControlOriention[Id] = 1;
								break;
							case 2:
								Log.d("tellavan1", "right");
								hControlOriention[Id] = 2;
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
		servosPlusButton[4] = (ImageButton) findViewById(R.id.right_6);
		servosPlusButton[5] = (ImageButton) findViewById(R.id.right_1);

		for (int i = 0; i < servosPlusButton.length; i++) {
			// Plus button: press records the slot and arms the long-press count; release steps
			// once. Returning false leaves the event to the button itself.
			servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int Id = Integer.parseInt((String) view.getTag());
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isPlusLongClick = false;
						timerCnt = 0;
						plusId = Id;
						plusPress = true;
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						isPlusLongClick = false;
						// A release steps only after a recorded press; since a held press also
						// gets repeat steps from the timer, a long hold ends with one extra step
						// on release.
						if (plusPress) {
							servosPlus(Id);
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
		servosMinusButton[4] = (ImageButton) findViewById(R.id.left_6);
		servosMinusButton[5] = (ImageButton) findViewById(R.id.left_1);
		for (int i = 0; i < servosMinusButton.length; i++) {
			// Minus buttons mirror the plus buttons, recording minusId and stepping with
			// servosMinus.
			servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int Id = Integer.parseInt((String) view.getTag());
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						isMinusLongClick = false;
						timerCnt = 0;
						minusPress = true;
						minusId = Id;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						isMinusLongClick = false;
						if (minusPress) {
							servosMinus(Id);
						}
						minusPress = false;
						break;
					}
					return false;
				}
			});
		}
		// 初始化旋转手势
		ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
		// Left turn: holding sends angular z of 4 times the converted speed, 1.44 at speed 80,
		// keeping the last linear x and y; release sends angular z 0.
		ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					leftTurnning = false;
					sendCarCmd(xPrev, yPrev, 0, 0);
					break;
				case MotionEvent.ACTION_DOWN:
					leftTurnning = true;
					sendCarCmd(xPrev, yPrev, 0,
							keep2DoubleValue(convertSpeed(speedValue) * 4F));
					break;
				}
				return false;
			}
		});
		ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
		// Uses the negated speed: at 80 this gives -1.44.
		ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					rightTurnning = false;
					sendCarCmd(xPrev, yPrev, 0, 0);
					break;
				case MotionEvent.ACTION_DOWN:
					rightTurnning = true;
					sendCarCmd(xPrev, yPrev, 0,
							keep2DoubleValue(convertSpeed(-speedValue) * 4F));
					break;
				}
				return false;
			}
		});

		sp = getSharedPreferences("rosorin", MODE_PRIVATE);
		speedValue = sp.getInt("rosorin_speed", 80);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		tv_size1 = (TextView) findViewById(R.id.tv_size1);
		tv_size1.setText(String.valueOf(speedValue));
		// The bar's progress is speed minus 10, so speed 80 sits at progress 70 and progress 0
		// means speed 10.
		seekbar.setProgress(speedValue - 10);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				speedValue = progress + 10;
				tv_size1.setText(String.valueOf(speedValue));
				// Saved on every change so the next opening of this screen starts at this speed.
				sp.edit().putInt("rosorin_speed", speedValue).commit();

				// A held joystick is resent at the new speed, keeping the current turn rate from
				// zPrev.
				if (curDirection != -2 && curDirection != -1) {
					sendCarCmd(getAheadValue(curDirection),
							getYawValue(curDirection), 0, zPrev);
				}
				// A held turn is resent with factor 4, the same as pressing the button.
				if (leftTurnning) {// 左转
					sendCarCmd(xPrev, yPrev, 0,
							keep2DoubleValue(convertSpeed(speedValue) * 4F));
				} else if (rightTurnning) {
					sendCarCmd(xPrev, yPrev, 0,
							keep2DoubleValue(convertSpeed(-speedValue) * 4F));
				}
			}
		});

		switchButton = (SwitchButton) findViewById(R.id.switch_button);
		switchButton
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(SwitchButton view,
							boolean isChecked) {
						// Checked means tilt driving.
						controlMode = !isChecked;
						if (isChecked) {
							// Without a gyroscope a toast is shown and MSG_SWITCH_CLOSE is posted;
							// its handler unchecks the switch, which runs this listener again
							// through the else branch and stops the robot.
							if (!existGyroscope(getBaseContext())) {
								Toast.makeText(
										getBaseContext(),
										R.string.no_support_gravity_control,
										Toast.LENGTH_LONG).show();
								Message msg = new Message();
								msg.what = MSG_SWITCH_CLOSE;
								mHandler.sendMessage(msg);
							}
						} else {
							// Back to joystick: the indicator and tilt state reset and a full stop
							// is sent.
							handShake.setOriention(-2);
							curOriention = -2;
							sendCarCmd(0, 0, 0, 0);
						}
					}
				});

		cameraLeft = (Button) findViewById(R.id.camera_left_btn);
		// Camera buttons step slot 0: left steps down and right steps up on release, and the timer
		// repeats the step while held.
		cameraLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isLongClick = false;
					cameraLeftMove = true;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					isLongClick = false;
					if (cameraLeftMove) {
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
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					isLongClick = false;
					if (cameraRightMove) {
						servos1Plus();
					}
					cameraRightMove = false;
					break;
				}
				return false;
			}
		});

		// Fed only by touches on the small video view, see setVideoViewTouch.
		mGestureDetector = new GestureDetector(this, mOnGestureListener);
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

		setVideoViewTouch();
		SetTimerTaskShowHide();
	}

	/**
	 * Reports whether the device has a default gyroscope; the switch uses it to allow tilt
	 * driving.
	 */
	public static boolean existGyroscope(Context context) {

		SensorManager sensorManager = (SensorManager) context
				.getSystemService(SENSOR_SERVICE);
		Sensor mGyroscopeSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (mGyroscopeSensor != null) {
			return true;
		} else {
			return false;
		}
	}

	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {
			Log.i("tellavan6", "onSingleTapUp: " + motionEvent.toString());
			titleLayout.setVisibility(View.VISIBLE);
			synchronized (ROSOrinProROS1ControlActivity.this) { cntTitle = 0; }
			return false;
		}

		@Override
		public void onShowPress(MotionEvent motionEvent) {
			Log.i("tellavan6", "onShowPress: " + motionEvent.toString());
		}

		@Override
		public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1,
				float v, float v1) {
			Log.i("tellavan6", "onScroll: " + motionEvent.toString() + ", "
					+ motionEvent1.toString());
			return false;
		}

		@Override
		public void onLongPress(MotionEvent motionEvent) {
			Log.i("tellavan6", "onLongPress: " + motionEvent.toString());

		}

		@Override
		public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2,
				float v, float v1) {
			Log.i("tellavan7", "onFling: "
					+ absSeft(motionEvent.getX(), motionEvent2.getX()) + "---" + v);
			// A fling steps slot 0 when the finger moves more than 70 px sideways at above 500
			// px/s horizontally: 100 px right with v = 800 calls servos1Plus, the same travel left
			// calls servos1Minus.
			if (absSeft(motionEvent.getX(), motionEvent2.getX()) > FLING_MIN_DISTANCE
					&& Math.abs(v) > FLING_MIN_VELOCITY) {
				if (motionEvent2.getX() > motionEvent.getX()) {// 右转
					servos1Plus();
				} else {
					servos1Minus();
				}
				if (!msgNeedSend) {
					msgNeedSend = true;
					playVibrator();
				}
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent motionEvent) {
			titleLayout.setVisibility(View.VISIBLE);
			synchronized (ROSOrinProROS1ControlActivity.this) { cntTitle = 0; }
			return false;
		}
	};

	/**
	 * Double tap sends slot 0 back to 0 over one second.
	 */
	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			Log.i("tellavan6", "onSingleTapConfirmed: " + motionEvent.toString());
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent motionEvent) {
			Log.i("tellavan6", "onDoubleTapEvent: " + motionEvent.toString());
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent motionEvent) {
			Log.i("tellavan6", "onDoubleTap: " + motionEvent.toString());

			sliderValues[0] = 0;
			sendArmJoint(0, sliderValues[0], 1F);
			return false;
		}
	};

	/**
	 * Touches on the surrounding layout only show the title; touches on the video also run gesture
	 * detection and slide the arm panel out if it is showing. Both listeners return true,
	 * consuming the event.
	 */
	public void setVideoViewTouch() {
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.d("niubility", "点点点");
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (ROSOrinProROS1ControlActivity.this) { cntTitle = 0; }
				return true;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				if (controlArmLayout.getVisibility() == View.VISIBLE) {
					Animation animation = AnimationUtils.loadAnimation(
							getBaseContext(), R.anim.dialog_right_out);
					controlArmLayout.setVisibility(View.GONE);
					controlArmLayout.setAnimation(animation);
				}
				return true;
			}
		});
	}

	/**
	 * Rounds half up to two places from the exact binary value of d, so 1.4444 gives 1.44 and
	 * 0.125 gives 0.13, while 0.145, stored slightly below, gives 0.14.
	 */
	private double keep2DoubleValue(double d) {
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * 30 ms buzz used to signal a joint limit or a refused move.
	 */
	private void playVibrator() {
		if (mVibrator != null) {
			mVibrator.vibrate(30);
		}
	}

	private HandShakeX handShake;

	/**
	 * Joystick callback: the first call claims touchViewId for the joystick; if another positive
	 * id held it, the direction would be dropped.
	 */
	@Override
	public synchronized void onDirection(int direction) {
		if (touchViewId != R.id.hand_shake) {
			if (touchViewId > 0) {
				return;
			} else {
				touchViewId = R.id.hand_shake;
			}
		}
		sendOrientionCmd(direction);
	}

	/**
	 * Does nothing in tilt mode. Joystick angles within 15 degrees of 0, 90, 180 or 270 snap onto
	 * that axis, so 100 is sent as 90 and 350 as 0, while 120 stays 120.
	 */
	private void sendOrientionCmd(int direction) {
		if (!controlMode) {
			return;
		}
		curDirection = direction;
		// Release stops linear motion but keeps zPrev, so a turn button still held keeps turning.
		if (direction == -2 || direction == -1) {
			Log.e("tellavan2", "停止");
			sendCarCmd(0, 0, 0, zPrev);
		} else {
			int angle = 0;
			if (direction > 345 || direction < 15) {
				angle = 0;
			} else {
				if (direction > 75 && direction < 105) {
					angle = 90;
				} else if (direction > 165 && direction < 195) {
					angle = 180;
				} else if (direction > 255 && direction < 285) {
					angle = 270;
				} else {
					angle = direction;
				}
			}
			Log.e("tellavan2", "修复后的direction:" + String.valueOf(angle));
			Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(angle)));
			Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(angle)));
			sendCarCmd(getAheadValue(angle), getYawValue(angle), 0, zPrev);
		}
	}

	/**
	 * Forward component: for any angle in 0..360 the branches reduce to speed * sin(angle). At
	 * speed 80 (0.3611), 90 gives 0.36, 45 gives 0.26 and 270 gives -0.36; angles outside 0..360
	 * give 0.
	 */
	private double getAheadValue(int angle) {
		double result = 0;
		double speed = convertSpeed(speedValue);
		if (angle >= 0 && angle <= 90) {
			result = speed * Math.sin(getRadians(angle));
		} else if (angle > 90 && angle <= 180) {
			angle = 180 - angle;
			result = speed * Math.sin(getRadians(angle));
		} else if (angle > 180 && angle <= 270) {
			angle = 270 - angle;
			result = -speed * Math.cos(getRadians(angle));
		} else if (angle > 270 && angle <= 360) {
			angle = 360 - angle;
			result = -speed * Math.sin(getRadians(angle));
		}

		BigDecimal bd = new BigDecimal(result);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * Sideways component sent as linear.y: the branches reduce to -speed * cos(angle), so at speed
	 * 80 angle 0 gives -0.36, 180 gives 0.36 and 90 about 0; angles outside 0..360 give 0.
	 */
	private double getYawValue(int angle) {
		double result = 0;
		double speed = convertSpeed(speedValue);
		if (angle >= 0 && angle <= 90) {
			result = -speed * Math.cos(getRadians(angle));
		} else if (angle > 90 && angle <= 180) {
			angle = 180 - angle;
			result = speed * Math.cos(getRadians(angle));
		} else if (angle > 180 && angle <= 270) {
			angle = 270 - angle;
			result = speed * Math.sin(getRadians(angle));
		} else if (angle > 270 && angle <= 360) {
			angle = 360 - angle;
			result = -speed * Math.cos(getRadians(angle));
		}

		BigDecimal bd = new BigDecimal(result);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * 发送车控制指令
	 * 
	 * @param x
	 * @param yaw
	 */
	public void sendCarCmd(double x, double yaw, double linear_y,
			double angular_z) {
		// The last values are stored before sending, even when the socket is closed, so the turn
		// buttons and speed changes reuse them.
		xPrev = x;
		yPrev = yaw;
		zPrev = angular_z;

		try {
			// Publishes a Twist-shaped message on /controller/cmd_vel as {op, topic, msg: {linear,
			// angular}}.
			JSONObject json = new JSONObject();
			json.put("op", "publish");
			json.put("topic", "/controller/cmd_vel");

			JSONObject msg = new JSONObject();
			JSONObject linear = new JSONObject();
			JSONObject angular = new JSONObject();

			// The second argument becomes linear.y and the third linear.z; every call here passes
			// 0 as the third.
			linear.put("x", x);
			linear.put("y", yaw);
			linear.put("z", linear_y);

			angular.put("x", 0.0);
			angular.put("y", 0.0);
			angular.put("z", angular_z);

			msg.put("linear", linear);
			msg.put("angular", angular);

			json.put("msg", msg);
			Log.i("tellavan3", json.toString());

			// With no open socket the command is only logged; JSON errors are swallowed.
			if (client == null || !client.isOpen()) {
				Log.i("tellavan", "socket error");
			} else {
				client.send(json.toString());
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Minus step for one slot within its limits; the stored value changes only when sendArmJoint
	 * returns true, and at a limit the value is pinned there and the phone vibrates. The label is
	 * refreshed in every case.
	 */
	private void servosMinus(int servo_id) {
		int servo_min = 0;
		int servo_max = 0;
		switch (servo_id) {
		case 0:
			servo_min = JOINT1_MIN;
			servo_max = JOINT1_MAX;
			break;
		case 1:
			servo_min = JOINT2_MIN;
			servo_max = JOINT2_MAX;
			break;
		case 2:
			servo_min = JOINT3_MIN;
			servo_max = JOINT3_MAX;
			break;
		case 3:
			servo_min = JOINT4_MIN;
			servo_max = JOINT4_MAX;
			break;
		case 4:
			servo_min = JOINT5_MIN;
			servo_max = JOINT5_MAX;
			break;
		case 5:
			servo_min = SERVO_CLAW_MIN;
			servo_max = SERVO_CLAW_MAX;
			break;
		}
		// Slot 4 runs the other way: minus raises its value by step while it is below its max.
		if (servo_id == 4) {
			if (sliderValues[servo_id] < servo_max) {
				if (sendArmJoint(servo_id, sliderValues[servo_id] + step,
						duration)) {
					sliderValues[servo_id] += step;
				}
			} else {
				sliderValues[servo_id] = servo_max;
				playVibrator();
			}
		} else {
			if (sliderValues[servo_id] > servo_min) {
				// Other slots clamp at the minimum: the claw going down from 3 goes to max(-2, 0)
				// = 0 rather than -2.
				int target = Math.max(sliderValues[servo_id] - step, servo_min);
				if (sendArmJoint(servo_id, target, duration)) {
					sliderValues[servo_id] = target;
				}
			} else {
				sliderValues[servo_id] = servo_min;
				playVibrator();
			}
		}
		textViews[servo_id].setText(String.valueOf(sliderValues[servo_id]));
	}

	/**
	 * Plus step, the mirror of servosMinus: slot 4 is lowered, the others raised and clamped at
	 * the max, so slot 3 at 108 goes to min(113, 110) = 110.
	 */
	private void servosPlus(int servo_id) {
		int servo_min = 0;
		int servo_max = 0;
		switch (servo_id) {
		case 0:
			servo_min = JOINT1_MIN;
			servo_max = JOINT1_MAX;
			break;
		case 1:
			servo_min = JOINT2_MIN;
			servo_max = JOINT2_MAX;
			break;
		case 2:
			servo_min = JOINT3_MIN;
			servo_max = JOINT3_MAX;
			break;
		case 3:
			servo_min = JOINT4_MIN;
			servo_max = JOINT4_MAX;
			break;
		case 4:
			servo_min = JOINT5_MIN;
			servo_max = JOINT5_MAX;
			break;
		case 5:
			servo_min = SERVO_CLAW_MIN;
			servo_max = SERVO_CLAW_MAX;
			break;
		}
		if (servo_id == 4) {
			if (sliderValues[servo_id] > servo_min) {
				if (sendArmJoint(servo_id, sliderValues[servo_id] - step,
						duration)) {
					sliderValues[servo_id] -= step;
				}
			} else {
				sliderValues[servo_id] = servo_min;
				playVibrator();
			}
		} else {
			if (sliderValues[servo_id] < servo_max) {
				int target = Math.min(sliderValues[servo_id] + step, servo_max);
				if (sendArmJoint(servo_id, target, duration)) {
					sliderValues[servo_id] = target;
				}
			} else {
				sliderValues[servo_id] = servo_max;
				playVibrator();
			}
		}
		textViews[servo_id].setText(String.valueOf(sliderValues[servo_id]));
	}

	/**
	 * Steps slot 0 without a clamp; the compound assignment stores the new value before sending,
	 * whatever sendArmJoint returns. Starting from 0 in steps of 5 it reaches -120 exactly, after
	 * which it only vibrates.
	 */
	private void servos1Minus() {// 相机向左移动，舵机1负移动
		if (sliderValues[0] > JOINT1_MIN) {
			sendArmJoint(0, sliderValues[0] -= step, duration);
		} else {
			sliderValues[0] = JOINT1_MIN;
			playVibrator();
		}
		textViews[0].setText(String.valueOf(sliderValues[0]));
	}

	/**
	 * Same as servos1Minus in the upward direction, up to JOINT1_MAX.
	 */
	private void servos1Plus() {
		if (sliderValues[0] < JOINT1_MAX) {
			sendArmJoint(0, sliderValues[0] += step, duration);
		} else {
			sliderValues[0] = JOINT1_MAX;
			playVibrator();
		}
		textViews[0].setText(String.valueOf(sliderValues[0]));
	}

	/**
	 * Each resume loads the stream, opens a fresh socket and registers the orientation sensor
	 * again; onPause undoes the socket and sensor parts.
	 */
	@Override
	protected void onResume() {
		// 加载网络视频
		url = "http://";
		// Built from the device ip and port 8080; kept in url so the full-screen toggle can reload
		// it.
		url += _deviceIp;
		url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
		mVideoView.loadUrl(url);
		mVideoView.setBackgroundColor(Color.TRANSPARENT);

		// New client on each resume; incoming messages are only logged.
		URI uri = URI.create("ws://" + _deviceIp+ ":9090");
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
			}
		};
		// The thread keeps its own reference, so if a later resume replaced client before this
		// connect finished, the older socket is closed and nothing is sent on it.
		final JWebSocketClient wsClient = client;
		Thread thread = new Thread("sendThread") {
			public void run() {
				try {
					// 连接
					wsClient.connectBlocking();
					if (wsClient != client) {
						wsClient.close();
						return;
					}
					// After connecting: wait 500 ms, send a stop, wait 200 ms, then home the arm
					// on the main thread, because resetAllServo updates labels and views.
					sleep(500);
					sendCarCmd(0, 0, 0, 0);
					sleep(200);
					runOnUiThread(() -> resetAllServo());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

		super.onResume();
		// TYPE_ORIENTATION readings at game rate feed onSensorChanged; they are ignored unless
		// tilt mode is on.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Stops tilt input and hands the client to WebSocketUtils.disconnectAllSocket; the next
		// onResume creates a new one.
		mSensorManager.unregisterListener(this);
		WebSocketUtils.disconnectAllSocket(client);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer first stops new messages; blank pages are loaded before each
		// WebView is destroyed, and pending handler messages are removed.
		timerShow.cancel();
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;

		mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mFullScreenVideoView.clearCache(true);
		mFullScreenVideoView.destroy();
		mFullScreenVideoView = null;
		mHandler.removeCallbacksAndMessages(null);
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private String url;

	@Override
	public void onClick(View v) {
		// Buttons are matched by id; fullscreen and its back button move the stream between the
		// two WebViews, blanking the one being hidden so only one loads the stream.
		switch (v.getId()) {
		case R.id.hide_view:
			titleLayout.setVisibility(View.GONE);
			break;
		case R.id.fullscreen:
			videoLayout.setVisibility(View.GONE);
			titleLayout.setVisibility(View.GONE);
			fullScreenLayout.setVisibility(View.VISIBLE);
			mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);// 在webview中加载空字符串
			mFullScreenVideoView.loadUrl(url);
			break;
		case R.id.fullscreen_back_button:
			mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html",
					"utf-8", null);
			mVideoView.loadUrl(url);
			videoLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
			fullScreenLayout.setVisibility(View.GONE);
			break;
		case R.id.left_button:
			finish();
			break;
		case R.id.show_arm: {
			// show_arm toggles the arm panel, sliding it in or out.
			if (controlArmLayout.getVisibility() == View.VISIBLE) {
				Animation animation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.dialog_right_out);
				controlArmLayout.setVisibility(View.GONE);
				controlArmLayout.setAnimation(animation);
			} else {
				Animation animation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.dialog_left_in);
				controlArmLayout.setVisibility(View.VISIBLE);
				controlArmLayout.setAnimation(animation);
			}
		}
			break;
		case R.id.video_take_photo:
			// DisplayUtils.getBitmap reports success as a boolean; the success toast names
			// SearchDeviceActivity.photofile_path.
			if (DisplayUtils.getBitmap(mVideoView)) {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.video_take_photo_text)
								+ SearchDeviceActivity.photofile_path,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), R.string.save_photo_fail,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.reset_btn:
			resetAllServo();
			break;
		}
	}

	/**
	 * Maps the 10..100 slider speed to (0.55 + speed * 4/9), rounded to two places, then divided
	 * by 100. For 80: 0.55 + 35.56 = 36.11, giving 0.3611. For 10 it gives 0.0499. Negative input
	 * mirrors the offset, so -80 gives -0.3611.
	 */
	private double convertSpeed(int speed) {
		double value = 0;
		double speedProportion = 0.4444444444444444;
		value = ((speed < 0 ? -0.55 : 0.55) + speed * speedProportion);
		return keep2DoubleValue(value) / 100d;// 缩小100倍
	}

	private void resetAllServo() {
		// Home pose per slot in degrees, sent with a 1.5 s duration; stored values and labels are
		// set directly, whatever sendArmJoint returns.
		int angles[] = { 0, -40, 110, 70, 0, 48 };
		// reseting makes sendArmJoint skip its touch check for every joint of the reset.
		reseting = true;
		for (int i = 0; i < angles.length; i++) {
			sendArmJoint(i, angles[i], 1.5F);
			sliderValues[i] = angles[i];
			textViews[i].setText(String.valueOf(angles[i]));
		}
		sliderValues[0] = 0;
		reseting = false;
	}

	/**
	 * Redraws the arm from the stored values; sendArmJoint calls it when a move is refused.
	 */
	private void backServo() {
		for (int i = 0; i < sliderValues.length; i++) {
			setJointAngle(i + 1, sliderValues[i]);
		}
	}

	/**
	 * Only joints 2, 3 and 4 (slots 1, 2 and 3) are drawn, rotating joints3, joints2 and joints1
	 * by the negated angle; slot 2 homed at 110 rotates joints2 to -110 degrees. Other joints
	 * change nothing on screen.
	 */
	private void setJointAngle(int joint, int angle) {
		if (joint == 2) {
			int joint_angle = angle * -1;
			joints3.setRotation(joint_angle);
		} else if (joint == 3) {
			int joint_angle = angle * -1;
			joints2.setRotation(joint_angle);
		} else if (joint == 4) {
			int joint_angle = angle * -1;
			joints1.setRotation(joint_angle);
		}
	}

	/**
	 * Runs on each 100 ms tick while any slider is pushed: left (0) acts like minus and right (2)
	 * like plus for that slot, so a held slider moves 5 degrees per tick, 50 per second, until its
	 * limit.
	 */
	private void controlArm() {
		for (int i = 0; i < hControlOriention.length; i++) {

			int servo_min = 0;
			int servo_max = 0;
			switch (i) {
			case 0:
				servo_min = JOINT1_MIN;
				servo_max = JOINT1_MAX;
				break;
			case 1:
				servo_min = JOINT2_MIN;
				servo_max = JOINT2_MAX;
				break;
			case 2:
				servo_min = JOINT3_MIN;
				servo_max = JOINT3_MAX;
				break;
			case 3:
				servo_min = JOINT4_MIN;
				servo_max = JOINT4_MAX;
				break;
			case 4:
				servo_min = JOINT5_MIN;
				servo_max = JOINT5_MAX;
				break;
			case 5:
				servo_min = SERVO_CLAW_MIN;
				servo_max = SERVO_CLAW_MAX;
				break;
			}

			switch (hControlOriention[i]) {
			case 0:
				if (i == 4) {
					if (sliderValues[i] < servo_max) {
						if (sendArmJoint(i, sliderValues[i] + step, duration)) {
							sliderValues[i] += step;
						}
					} else {
						sliderValues[i] = servo_max;
						playVibrator();
					}
				} else {
					if (sliderValues[i] > servo_min) {
						int target = Math.max(sliderValues[i] - step, servo_min);
						if (sendArmJoint(i, target, duration)) {
							sliderValues[i] = target;
						}
					} else {
						sliderValues[i] = servo_min;
						playVibrator();
					}
				}
				textViews[i].setText(String.valueOf(sliderValues[i]));
				break;
			case 1:
				break;
			case 2:
				if (i == 4) {
					if (sliderValues[i] > servo_min) {
						if (sendArmJoint(i, sliderValues[i] - step, duration)) {
							sliderValues[i] -= step;
						}
					} else {
						sliderValues[i] = servo_min;
						playVibrator();
					}
				} else {
					if (sliderValues[i] < servo_max) {
						int target = Math.min(sliderValues[i] + step, servo_max);
						if (sendArmJoint(i, target, duration)) {
							sliderValues[i] = target;
						}
					} else {
						sliderValues[i] = servo_max;
						playVibrator();
					}
				}
				textViews[i].setText(String.valueOf(sliderValues[i]));
				break;
			}
		}
	}

	/**
	 * Draws the new angle first, then publishes; returns false only when checkTouch is true
	 * outside a reset, after redrawing the stored pose. It returns true even when the socket is
	 * closed or building the JSON fails.
	 */
	private boolean sendArmJoint(int joint, int value, double time) {
		try {
			setJointAngle(joint + 1, value);
			if (checkTouch() && !reseting) {
				backServo();
				playVibrator();
				return false;
			}
			String topic;
			// Slot 5 uses /r_joint_controller/command_duration; any other slot i uses
			// /joint(i+1)_controller/command_duration, so slot 0 gives
			// /joint1_controller/command_duration.
			if (joint == 5) {
				topic = "/r_joint_controller/command_duration";
			} else {
				topic = "/joint" + String.valueOf(joint + 1)
						+ "_controller/command_duration";
			}
			JSONObject json = new JSONObject();
			json.put("op", "publish");
			json.put("topic", topic);
			JSONObject msg = new JSONObject();
			// data is radians to two places: 110 degrees is 110 / 57.3 = 1.9197, sent as 1.92,
			// with the duration in seconds alongside.
			double angle = keep2DoubleValue(getRadians(value));
			msg.put("data", angle);
			msg.put("duration", time);
			json.put("msg", msg);
			Log.i("tellavan3", json.toString());
			if (client != null && client.isOpen()) {
				client.send(json.toString());
			}
			return true;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * 57.3 approximates degrees per radian, so 90 gives 1.5707, close to pi/2.
	 */
	private double getRadians(int angle) {
		double bd = angle / 57.3;
		return bd;
	}

	/**
	 * Runs when focus changes, by which point the layouts have measured sizes to derive pivots
	 * from; touchView's on-screen bounds are recorded in touchViewRect.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		touchViewRect.setEmpty();
		touchView.getGlobalVisibleRect(touchViewRect);
		// Pivot at the horizontal centre and 95 percent down for joints3 and joints2, 92.5 percent
		// for joints1; a 200 px tall joints3 pivots at y = 190.
		joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
		joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);

		joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
		joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);

		joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
		joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
	}

	/**
	 * Starts the 100 ms tick at once. The task changes no views itself; it only posts messages for
	 * MsgCallBack.
	 */
	private void SetTimerTaskShowHide() {
		timerShow.schedule(new TimerTask() { // 定时开关
					public void run() {
						// Locked together with the touch handlers that reset cntTitle, so a tap
						// cannot be lost between the check and the increment.
						synchronized (ROSOrinProROS1ControlActivity.this) {
						if (titleLayout.getVisibility() == View.VISIBLE) {
							cntTitle++;
							// The title hides after 251 visible ticks, about 25 seconds without a
							// tap; while hidden the count stays 0.
							if (cntTitle > 250) {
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
						// Every fifth tick, 500 ms, posts MSG_HALF_SECOND.
						if (timerCnt >= 5) {
							Message msg2 = new Message();
							msg2.what = MSG_HALF_SECOND;
							mHandler.sendMessage(msg2);
							timerCnt = 0;
						}
						boolean move = false;
						// Any slider pushed left or right posts one MSG_HORIZONTAL_SLIDER_CHANGE,
						// and controlArm then steps every pushed slot.
						for (int i = 0; i < hControlOriention.length; i++) {
							if (hControlOriention[i] == 0
									|| hControlOriention[i] == 2) {
								move = true;
							}
						}
						if (move) {
							Message msg3 = new Message();
							msg3.what = MSG_HORIZONTAL_SLIDER_CHANGE;
							mHandler.sendMessage(msg3);
						}
						// Long press starts on the fifth tick held. The flag is cleared by the
						// button's release handler, or by the step handler once the button is up.
						if (plusPress && !isPlusLongClick) {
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
						if (isPlusLongClick) {
							Message msg1 = new Message();
							msg1.what = MSG_SERVO_PLUS;
							mHandler.sendMessage(msg1);
						}
						if (isMinusLongClick) {
							Message msg2 = new Message();
							msg2.what = MSG_SERVO_MINUS;
							mHandler.sendMessage(msg2);
						}

						// A camera hold becomes a long press on the fourth tick held, about 400
						// ms; from then each tick posts MSG_CONTROL_CAMERA until release clears
						// isLongClick.
						if (cameraLeftMove && !isLongClick) {
							leftLongClickCnt++;
							if (leftLongClickCnt > 3) {
								isLongClick = true;
								leftLongClickCnt = 0;
							}
						} else {
							leftLongClickCnt = 0;
						}
						if (cameraRightMove && !isLongClick) {
							rightLongClickCnt++;
							if (rightLongClickCnt > 3) {
								isLongClick = true;
								rightLongClickCnt = 0;
							}
						} else {
							rightLongClickCnt = 0;
						}
						if (isLongClick) {
							Message msg4 = new Message();
							msg4.what = MSG_CONTROL_CAMERA;
							mHandler.sendMessage(msg4);
						}
					}
				}, 0, 100);
	}

	/**
	 * Runs on the main thread; handles timer repeats, title hiding and the switch rollback.
	 */
	class MsgCallBack implements android.os.Handler.Callback {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_VIDEO_TITLE:// 隐藏标题
				titleLayout.setVisibility(View.GONE);
				break;
			case MSG_SEND_TASK:
				break;
			case MSG_HALF_SECOND:
				if (++Heartbeat > 6) {
					Heartbeat = 0;
				}
				break;
			case MSG_HORIZONTAL_SLIDER_CHANGE:
				controlArm();
				break;
			// A repeat arriving after release clears the long-press flag instead of stepping,
			// which ends the repeats.
			case MSG_SERVO_PLUS:
				if (plusPress) {
					servosPlus(plusId);
				} else {
					isPlusLongClick = false;
				}
				break;
			case MSG_SERVO_MINUS:
				if (minusPress) {
					servosMinus(minusId);
				} else {
					isMinusLongClick = false;
				}
				break;
			case MSG_SWITCH_CLOSE:
				switchButton.setChecked(false);
				break;
			case MSG_CONTROL_CAMERA:
				// Left wins if both camera buttons are held.
				if (isLongClick) {
					if (cameraLeftMove) {
						servos1Minus();
					} else if (cameraRightMove) {
						servos1Plus();
					}
				}
				break;
			}
			return true;
		}
	}

	private void updateVideoShow() {
	}

	public boolean checkTouch() {
		boolean collision = false;
		if (collision) {
			return true;
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Tilt driving, ignored in joystick mode. Outside the dead zone the axis with the larger
	 * overshoot wins, and a command is sent only when the direction changes, always with angular z
	 * 0.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (controlMode) {// 手柄控制
			return;
		}
		float[] values = event.values;
		int sensorType = event.sensor.getType();
		switch (sensorType) {
		case Sensor.TYPE_ORIENTATION:
			// For TYPE_ORIENTATION values[2] is roll and values[1] pitch, both in degrees.
			float x = values[2];
			float y = values[1];
			if ((x > FORWARD_ANGLE && x < BACKWARD_ANGLE)
					&& (y < LEFT_ANGLE && y > RIGHT_ANGLE)) {// 机器人不动
				if (curOriention != -2) {
					handShake.setOriention(-2);
					curOriention = -2;
					sendCarCmd(0, 0, 0, 0);
				}
				break;
			}
			double xOffset = 0;
			double yOffset = 0;
			// Overshoot past the band edge: roll 45 gives 45 - 30 = 15, roll -25 gives 10.
			if (x > BACKWARD_ANGLE) {
				xOffset = Math.abs(x - BACKWARD_ANGLE);
			} else if (x < FORWARD_ANGLE) {
				xOffset = Math.abs(x - FORWARD_ANGLE);
			}
			if (y < RIGHT_ANGLE) {
				yOffset = Math.abs(y - RIGHT_ANGLE);
			} else if (y > LEFT_ANGLE) {
				yOffset = Math.abs(y - LEFT_ANGLE);
			}
			if (xOffset > yOffset) {// 上下
				// Equality with the distance from FORWARD_ANGLE shows which edge was crossed: roll
				// -25 matches 10 and drives forward at angle 90; roll 45 gives 15 against 60, so
				// it goes back at 270.
				if ((xOffset == Math.abs(values[2] - FORWARD_ANGLE))) {// 前进
					if (curOriention != 0) {
						handShake.setOriention(0);
						curOriention = 0;
						sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
					}
				} else {// 后退
					if (curOriention != 2) {
						handShake.setOriention(2);
						curOriention = 2;
						sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
					}
				}
			} else {// 左右
				// Pitch above 15 sends angle 180, positive linear.y; pitch below -15 sends angle
				// 0, negative linear.y.
				if ((yOffset == Math.abs(values[1] - LEFT_ANGLE))) {// 左转
					if (curOriention != 3) {
						handShake.setOriention(3);
						curOriention = 3;
						sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
					}
				} else {// 右转
					if (curOriention != 1) {
						handShake.setOriention(1);
						curOriention = 1;
						sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
					}
				}
			}
			break;
		}
	}

	/**
	 * Absolute difference of two floats.
	 */
	private float absSeft(float f1, float f2) {
		return f1 > f2 ? f1 - f2 : f2 - f1;
	}
}
