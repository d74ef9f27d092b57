/*
 * Runs a screen that shows a robot camera stream in a WebView and drives the robot's lidar app
 * over a WebSocket on port 9090, sending JSON "call_service" messages. Three mutually exclusive
 * switches pick a running mode, and three seek bars set distance, scan angle and speed; these
 * values are stored in shared preferences and sent together by sendParameters. onResume builds the
 * stream URL and opens a new socket on a background thread, and onPause closes it. A 50 ms timer
 * thread counts ticks and posts messages to a main-thread Handler, which auto-hides the title bar
 * and sends a heartbeat on the open socket.
 */
package com.tellavan.wonder_ai.activity.JetRover;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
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
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JetRoverRadarActivity extends Activity implements View.OnClickListener {

	/**
	 * Replaced with a new client on every onResume and set to null on pause; the connect thread,
	 * the switch and seek-bar listeners, and the heartbeat all check for null and isOpen before
	 * sending.
	 */
	JWebSocketClient client;

	private WebView mVideoView;

	private TextView scanAngleTv, distanceTv, speedTv;
	private SeekBar scanAngleSeekBar, distanceSeekBar, speedSeekBar;
	private RelativeLayout titleLayout;
	private LinearLayout videoLayout;
	private SwitchButton followSwitch, alertSwitch, avoidSwitch;
	private String _deviceIp = "";
	private String _deviceId = "";
	private String url;
	/**
	 * Count of 50 ms timer ticks, touched only on the timer thread; it wraps at 10 to post one
	 * MSG_HALF_SECOND.
	 */
	private int timerCnt = 0;
	/**
	 * Count of half-second messages; a heartbeat is sent each time it reaches 4, which is every 2
	 * seconds.
	 */
	private int Heartbeat = 0;

	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;
	public static final int MSG_START_AVOID = 9;
	public static final int MSG_STOP_AVOID = 10;
	public static final int MSG_START_FOLLOW = 11;
	public static final int MSG_STOP_FOLLOW = 12;

	private Handler mHandler;

	private boolean m_TaskFlag;
	private int selectMode = 0;
	private int selectModeBck = 0;
	private Bitmap bmp;
	private FileOutputStream photofile;
	/**
	 * Ticks for which the title bar has stayed visible; read and written by the timer thread and
	 * the touch listeners, always under a lock on this activity.
	 */
	private int cntTitle = 0;
	Timer timerShow = new Timer();
	/**
	 * Set on pause so the timer task returns at once; the timer itself keeps running until
	 * onDestroy cancels it.
	 */
	private boolean stopFlag = false;
	private SharedPreferences sp;
	/**
	 * Set in onResume before the switches are reset, so that one unchecking callback returns
	 * without sending mode 0; each listener clears it on its next check or uncheck.
	 */
	private boolean resumeSetCheck = false;
	private String service = "lidar_app";
	double distancThreshole = 1;
	int angleThreshold = 90;
	int speedValue = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_jetauto_radar);

		// The Handler is created on the main thread with no explicit looper, so MsgCallBack runs
		// there and may touch views that the timer thread cannot.
		mHandler = new Handler(new MsgCallBack());

		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		_deviceId = intent.getStringExtra("deviceid");
		titleLayout =  findViewById(R.id.titleView);

		mVideoView =  findViewById(R.id.video);
		// The initial scale is a percentage, the smaller of two screen-based fits; for example,
		// screenHigh 1080 gives 225 and screenWidth 2400 gives about 267.9, so the WebView starts
		// at 225 percent.
		double w = MainActivity.screenHigh * 100.0 / 480;
		double h = 3 * MainActivity.screenWidth * 100.0 / 2688;
		double result = Math.min(w, h);
		mVideoView.setInitialScale((int) result);
		videoLayout =  findViewById(R.id.video_layout);

		avoidSwitch =  findViewById(R.id.avoid_switch_button);
		// Each switch listener refers to switches found later in this method; they fire only from
		// user taps or from the resets in onResume, by which point all three are assigned.
		avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message msg = new Message();
				// Turning a mode on sends its code (1 here, 2 for follow, 3 for alert) only if the
				// socket is open, yet it always unchecks the other two switches.
				if (isChecked) {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service, 1));
						msg.what = MSG_START_AVOID;
						mHandler.sendMessage(msg);
					}
					followSwitch.setChecked(false);
					alertSwitch.setChecked(false);
					resumeSetCheck = false;
				} else {
					if (resumeSetCheck) {
						resumeSetCheck = false;
						return;
					}
					// Mode 0 is sent only when neither other switch is on, so a switch turned off
					// because another one was turned on does not cancel the newly chosen mode.
					if (!(followSwitch.isChecked() || alertSwitch.isChecked())) {
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendRunningMode(service, 0));
							msg.what = MSG_STOP_AVOID;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		});

		followSwitch =  findViewById(R.id.follow_switch_button);
		followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message msg = new Message();
				if (isChecked) {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service, 2));
						msg.what = MSG_START_FOLLOW;
						mHandler.sendMessage(msg);
					}
					avoidSwitch.setChecked(false);
					alertSwitch.setChecked(false);
					resumeSetCheck = false;
				} else {
					if (resumeSetCheck) {
						resumeSetCheck = false;
						return;
					}
					if (!(avoidSwitch.isChecked() || alertSwitch.isChecked())) {
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendRunningMode(service, 0));
							msg.what = MSG_STOP_FOLLOW;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		});
		alertSwitch =  findViewById(R.id.alert_switch_button);
		alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message msg = new Message();
				if (isChecked) {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service, 3));
						msg.what = MSG_START_FOLLOW;
						mHandler.sendMessage(msg);
					}
					avoidSwitch.setChecked(false);
					followSwitch.setChecked(false);
					resumeSetCheck = false;
				} else {
					if (resumeSetCheck) {
						resumeSetCheck = false;
						return;
					}
					if (!(avoidSwitch.isChecked() || followSwitch.isChecked())) {
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendRunningMode(service, 0));
							msg.what = MSG_STOP_FOLLOW;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		});

		sp = getSharedPreferences("jetrover", Activity.MODE_PRIVATE);
		// The stored value is a float, so it is rounded to two places; a stored 0.7f, read back as
		// 0.699999988, becomes 0.7 again.
		distancThreshole = sp.getFloat("jetrover_distance", 0.5f);
		distancThreshole = keep2DoubleValue(distancThreshole);
		distanceTv = (TextView) findViewById(R.id.distance_tv);
		distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
		distanceTv.setText(String.valueOf(distancThreshole));
		int value = (int) (distancThreshole * 10);
		// The bar's progress maps to a value of (progress + 3) / 10; the default 0.5 gives 5 - 3 =
		// progress 2, and progress 0 is the smallest value, 0.3.
		distanceSeekBar.setProgress(value - 3);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The value tracks the bar during a drag, but it is sent and saved only when the
				// drag stops.
				distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
				distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				distancThreshole = (distanceSeekBar.getProgress() + 3) / 10.0;
				sendParameters();
				distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 3) / 10.0));
				sp.edit().putFloat("jetrover_distance", (float) distancThreshole).apply();
			}
		});

		angleThreshold = sp.getInt("jetrover_angle", 90);
		scanAngleTv = (TextView) findViewById(R.id.scan_angle_tv);
		scanAngleSeekBar = (SeekBar) findViewById(R.id.scan_angle_seekbar);
		scanAngleTv.setText(String.valueOf(angleThreshold));
		// Progress is the angle minus 1, so the default 90 sits at progress 89; the label gets a
		// degree sign only after the bar moves.
		scanAngleSeekBar.setProgress(angleThreshold - 1);
		scanAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				angleThreshold = scanAngleSeekBar.getProgress() + 1;
				scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				angleThreshold = scanAngleSeekBar.getProgress() + 1;
				sendParameters();
				scanAngleTv.setText(String.valueOf(scanAngleSeekBar.getProgress() + 1) + "°");
				sp.edit().putInt("jetrover_angle", (int) angleThreshold).apply();
			}
		});

		speedValue = sp.getInt("jetrover_radar_speed", 50);
		speedTv = (TextView) findViewById(R.id.speed_tv);
		speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
		speedTv.setText(String.valueOf(speedValue));
		// Progress is the speed minus 10, so the default 50 sits at progress 40 and progress 0
		// means speed 10.
		speedSeekBar.setProgress(speedValue - 10);
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				speedValue = progress + 10;
				speedTv.setText(String.valueOf(speedValue));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				speedValue = speedSeekBar.getProgress() + 10;
				sendParameters();
				speedTv.setText(String.valueOf(speedValue));
				sp.edit().putInt("jetrover_radar_speed", (int) speedValue).apply();
			}
		});

		setVideoViewTouch();

		SetTimerTaskShowHide();
	}

	@Override
	protected void onResume() {
		url = "http://";
		url += _deviceIp;
		// A device id containing "1.0" requests a 640x480 stream; any other id requests the
		// ros_compressed type from the same topic.
		if (_deviceId.contains("1.0")) {
			url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=640&height=480";
		} else {
			url += ":8080/stream?topic=/depth_cam/rgb/image_raw&type=ros_compressed";
		}
		mVideoView.loadUrl(url);
		stopFlag = false;

		URI uri = URI.create("ws://" + _deviceIp + ":9090");
		// The flag must be set before the three resets so that an unchecking callback they trigger
		// is swallowed rather than sending mode 0 on a closing or absent socket.
		resumeSetCheck = true;
		avoidSwitch.setChecked(false);
		followSwitch.setChecked(false);
		alertSwitch.setChecked(false);
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
			}
		};
		// The thread keeps its own reference, so it can tell whether a later resume has replaced
		// the client while connectBlocking was waiting.
		final JWebSocketClient wsClient = client;
		new Thread("sendThread") {
			@Override
			public void run() {
				try {
					wsClient.connectBlocking();
					// A socket that finished connecting after being superseded is closed; only the
					// current one gets the mode-enter message and, after 500 ms, the saved
					// parameters.
					if (wsClient != client) {
						wsClient.close();
					} else if (wsClient.isOpen()) {
						wsClient.send(JSONutils.modeEnter(service));
						Thread.sleep(500);
						sendParameters();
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
		// Closing the socket here pairs with the new client created in onResume, so each visible
		// period has exactly one connection.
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
		// The page is blanked and the cache cleared before destroy, so the stream stops loading;
		// pending Handler messages are then dropped so a queued hide-title cannot reach views
		// after teardown.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void setVideoViewTouch() {
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (JetRoverRadarActivity.this) { cntTitle = 0; }
				return true;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (JetRoverRadarActivity.this) { cntTitle = 0; }
				return true;
			}
		});
	}

	/**
	 * Builds one service call carrying [distance, angle, converted speed]; a device id containing
	 * "ROS2" selects set_param, and any other id selects set_parameters. With the defaults, the
	 * args become {"data":[0.5,90,0.18]}. Nothing is sent if the socket is closed, and any
	 * exception is silently ignored.
	 */
	private void sendParameters() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "call_service");
			if (_deviceId.contains("ROS2")) {
				jsonObject.put("service", "/lidar_app/set_param");
			} else {
				jsonObject.put("service", "/lidar_app/set_parameters");
			}
			JSONObject dataObject = new JSONObject();
			JsonArray jsonArray = new JsonArray();
			jsonArray.add(distancThreshole);
			jsonArray.add(angleThreshold);
			jsonArray.add(convertSpeed(speedValue));
			dataObject.put("data", jsonArray);
			jsonObject.put("args", dataObject);
			// the array is serialized as a quoted string; unquote it into a JSON array
			String json = jsonObject.toString().replace("\"[", "[").replace("]\"", "]");
			Log.i("tellavan2", json);
			if (client != null && client.isOpen()) {
				client.send(json);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Maps the 10-based speed onto a small fraction in two rounding steps; for example, 50 gives
	 * 16.67 + 1.66 = 18.3267, which rounds to 18.33, then 0.1833, then 0.18, while 10 gives 4.99,
	 * then 0.0499, then 0.05.
	 */
	private double convertSpeed(int value) {
		double result = value * 0.3333333333333333 + 1.66;
		return keep2DoubleValue(keep2DoubleValue(result) / 100);
	}

	/**
	 * Sends a single value as {"data": value} to the set_threshold service, and only when the
	 * socket is open.
	 */
	private void sendDistanceThreshold(double value) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "call_service");
			jsonObject.put("service", "/lidar_app/set_threshold");
			JSONObject dataObject = new JSONObject();
			dataObject.put("data", value);
			jsonObject.put("args", dataObject);
			System.out.println(jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same shape as the distance call, aimed at the set_scan_angle service.
	 */
	private void sendScanAngleThreshold(double value) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "call_service");
			jsonObject.put("service", "/lidar_app/set_scan_angle");
			JSONObject dataObject = new JSONObject();
			dataObject.put("data", value);
			jsonObject.put("args", dataObject);
			System.out.println(jsonObject.toString());
			if (client != null && client.isOpen()) {
				client.send(jsonObject.toString());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Fetches one JPEG snapshot over HTTP on a new thread and writes it into the photo folder
	 * under the next free number; any exception ends the attempt with nothing reported.
	 */
	private void getBitmap() {
		new Thread() {
			@Override
			public void run() {
				try {
					String imageUrl;
					imageUrl = "http://" + _deviceIp;
					imageUrl = imageUrl + ":8080/snapshot?topic=/depth_cam/rgb/image_raw";

					URL url = new URL(imageUrl);

					InputStream is = url.openStream();
					if (is != null) {
						bmp = BitmapFactory.decodeStream(is);
						is.close();

						SimpleDateFormat framDate = new SimpleDateFormat("HH-mm-ss");
						String date = framDate.format(new Date(System.currentTimeMillis()));

						File file = new File(SearchDeviceActivity.photofile_path);
						File[] allFilelist = file.listFiles();
						int fileNumber = 1;
						// The number is the text between the first "_" and the first double space,
						// so "IMG _07  12-30-05.jpg" yields 7 and the next file becomes 8. A name
						// lacking either marker makes substring or parseInt throw, so nothing is
						// saved.
						for (File allFile : allFilelist) {
							int startInt = allFile.getName().indexOf("_");
							int stopInt = allFile.getName().indexOf("  ");
							String str = allFile.getName().substring(startInt + 1, stopInt);
							if (Integer.parseInt(str) >= fileNumber) {
								fileNumber = Integer.parseInt(str) + 1;
							}
						}
						// Numbers below 10 get a leading zero, so names are written as _01 to _09,
						// then _10 and up.
						if (fileNumber < 10) {
							photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + fileNumber + "  " + date + ".jpg");
						} else {
							photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + fileNumber + "  " + date + ".jpg");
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
				} catch (Exception ignored) {
				}
			}
		}.start();
	}

	private double keep2DoubleValue(double value) {
		// BigDecimal(double) keeps the exact binary value before rounding half-up to two places,
		// so 0.125 becomes 0.13 but 1.005, stored just below that, becomes 1.0.
		BigDecimal bigDecimal = new BigDecimal(value);
		return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	private void disconnectAllSocket() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Nulling in finally means the next resume always starts from no client, even when
			// close throws.
			client = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Mode exit is sent only if the socket is still open; the activity finishes either way, as
		// with the left button below.
		if (client != null && client.isOpen()) {
			client.send(JSONutils.modeExit(service));
		}
		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.left_button: {
				if (client != null && client.isOpen()) {
					client.send(JSONutils.modeExit(service));
				}
				finish();
				break;
			}
			case R.id.contact_button: {
				ContactDialog.createDialog(getFragmentManager());
				break;
			}
			case R.id.hide_view: {
				titleLayout.setVisibility(View.GONE);
				break;
			}
			case R.id.video_take_photo: {
				// DisplayUtils decides the saved path and result; the toast shows the photo folder
				// path on success and a failure string otherwise.
				if (DisplayUtils.getBitmap(mVideoView)) {
					Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Runs on the main thread and receives the timer's hide-title and half-second ticks. The
	 * play-type messages either commit selectMode as the new backup or roll selectMode back to
	 * that backup.
	 */
	class MsgCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;

				case MSG_SEND_TASK:
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HALF_SECOND:
					Heartbeat += 1;
					// Four half-second ticks make a 2-second heartbeat, sent only while the socket
					// is open; the counter resets whether or not a send happened.
					if (Heartbeat >= 4) {
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendHeartBeat(service));
						}
						Heartbeat = 0;
					}
					break;
				case MSG_PLAYTYPE_SUCCESS: {
					selectModeBck = selectMode;
				}
				break;
				case MSG_PLAYTYPE_FAIL: {
					selectMode = selectModeBck;
				}
				break;
			}
			return true;
		}
	}

	/**
	 * The task runs every 50 ms from time 0 on the Timer's own thread, so it only counts and posts
	 * messages, leaving view changes to the Handler, apart from reading the title bar's
	 * visibility.
	 */
	private void SetTimerTaskShowHide() {
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if (stopFlag) {
					return;
				}
				synchronized (JetRoverRadarActivity.this) {
				if (titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle += 1;
					// A visible title survives 501 ticks, about 25 seconds, without a touch before
					// a hide is posted; a hidden title keeps the count at 0.
					if (cntTitle > 500) {
						Message message = new Message();
						message.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(message);
						cntTitle = 0;
					}
				} else {
					cntTitle = 0;
				}
				}

				timerCnt += 1;
				// Ten 50 ms ticks make one half-second message.
				if (timerCnt >= 10) {
					Message message = new Message();
					message.what = MSG_HALF_SECOND;
					mHandler.sendMessage(message);
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}
}
