/*
 * Activity that streams a robot camera into a WebView and switches the robot's lidar modes by
 * sending JSON text over a WebSocket, in the op/call_service/publish shape. onCreate wires three
 * mutually exclusive mode switches, two seekbars whose values are kept in SharedPreferences, touch
 * listeners and a 50 ms timer. Each onResume loads the stream URL and builds a fresh client. A
 * background thread connects it, then sends mode entry, the parameters and a gait command in that
 * order. onPause closes the client and nulls it. Timer ticks post Handler messages that hide the
 * title bar after about 25 s without a touch and send a heartbeat every 2 s.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderLidarActivity extends Activity implements View.OnClickListener {


	/**
	 * Values for Message.what; the switch listeners post the start/stop codes only after a mode
	 * command was actually sent.
	 */
	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_HIDE_ATTITUDE = 4;
	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;
	public static final int MSG_START_AVOID = 9;
	public static final int MSG_STOP_AVOID = 10;
	public static final int MSG_START_FOLLOW = 11;
	public static final int MSG_STOP_FOLLOW = 12;


	/**
	 * Created in onCreate on the main thread, so messages posted from the timer thread are
	 * handled, and views touched, on the main thread.
	 */
	private Handler mHandler;                    //操作类
	private WebView mVideoView;
	private LinearLayout videoLayout;
	private RelativeLayout titleLayout;
	private TextView distanceTv;
	private SeekBar distanceSeekBar;
	private TextView speedTv;
	private SeekBar speedSeekBar;
	private SwitchButton avoidSwitch;
	private SwitchButton followSwitch;
	private SwitchButton alertSwitch;
	private SeekBar scanAngleSeekBar;
	private TextView scanAngleTv;

	private FileOutputStream photofile;
	private Bitmap bmp;
	private String _deviceIp = "";
	private boolean m_TaskFlag;
	private String url;

	/**
	 * Counts 50 ms timer ticks; at 10 ticks it posts MSG_HALF_SECOND and restarts.
	 */
	private int timerCnt = 0;
	/**
	 * Counts MSG_HALF_SECOND messages; at 4 (4 × 0.5 s = 2 s) a heartbeat is sent and it restarts.
	 */
	private int Heartbeat = 0;                //用于心跳包的计时器

	private int selectMode = 0;
	/**
	 * Last mode confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL copies it back into
	 * selectMode.
	 */
	private int selectModeBck = 0;
	/**
	 * Ticks the title bar has stayed visible: 500 ticks × 50 ms = 25 s. The timer thread
	 * increments it and touch handlers zero it, so both lock on the activity.
	 */
	private int cntTitle = 0;


	Timer timerShow = new Timer();
	/**
	 * Set in onPause and cleared in onResume; while set, each timer tick returns at once, so
	 * neither the title countdown nor the heartbeat advances.
	 */
	private boolean stopFlag = false;

	/**
	 * Set in onResume before the switches are cleared; the next "off" callback sees it, clears it
	 * and returns without sending mode 0.
	 */
	private boolean resumeSetCheck = false;

	private SharedPreferences sp;


	private String service = "lidar_app";


	/**
	 * Distance moves in 0.1 steps from 0.5; speed moves in 0.01 steps from 0.02; angleThreshold is
	 * not changed here and is always sent as 90 by sendParameters.
	 */
	double distancThreshole = 0.5;
	int angleThreshold = 90;
	double speedValue = 0.08;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jetspider_lidar);
		mHandler = new Handler(new MsgCallBack());
		Intent intent = this.getIntent();
		_deviceIp = intent.getStringExtra("deviceip");

		titleLayout = findViewById(R.id.titleView);
		mVideoView = findViewById(R.id.video);
		//按屏幕高度和宽度分别计算视频缩放比例，取较小值
		double scaleHeight = 100.0 * MainActivity.screenHigh / 400;
		double scaleWidth = 100.0 * MainActivity.screenWidth * 3 / 2688;
		// setInitialScale takes a percentage; e.g. screenHigh 1080 gives 270 and screenWidth 2400
		// gives 267.86, so the scale is 267.
		mVideoView.setInitialScale((int) (Math.min(scaleHeight, scaleWidth)));
		videoLayout = findViewById(R.id.video_layout);

		avoidSwitch = findViewById(R.id.avoid_switch_button);
		// Checking a switch sends its running mode (avoid 1, follow 2, alert 3) and then unchecks
		// the other two. Their "off" branches see this switch checked and send nothing. Mode 0
		// goes out only when all three end up off.
		avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message msg = new Message();
				if (isChecked) {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,1));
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
					if (!followSwitch.isChecked() && !alertSwitch.isChecked()) {
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendRunningMode(service,0));
							msg.what = MSG_STOP_AVOID;
							mHandler.sendMessage(msg);
						}

					}

				}

			}
		});
		followSwitch = findViewById(R.id.follow_switch_button);
		followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message msg = new Message();
				if (isChecked) {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,2));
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
					if (!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendRunningMode(service,0));
							msg.what = MSG_STOP_FOLLOW;
							mHandler.sendMessage(msg);
						}
					}

				}

			}
		});
		alertSwitch = findViewById(R.id.alert_switch_button);
		alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message msg = new Message();
				if (isChecked) {
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,3));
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
					if (!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendRunningMode(service,0));
							msg.what = MSG_STOP_FOLLOW;
							mHandler.sendMessage(msg);
						}
					}

				}

			}
		});

		//距离设置初始化
		sp = getSharedPreferences("rospider", Context.MODE_PRIVATE);
		distancThreshole = sp.getFloat("rospider_distance", 0.5f);
		// The preference is a float, so 0.7f reads back as 0.699999988; rounding to two places
		// restores 0.7.
		distancThreshole = keep2DoubleValue(distancThreshole);
		distanceTv = findViewById(R.id.distance_tv);
		distanceSeekBar = findViewById(R.id.distance_seekbar);
		distanceTv.setText(String.valueOf(distancThreshole));
		// Inverse of the listener mapping progress = value × 10 − 5, e.g. 0.7 gives 2. The
		// listener is attached afterwards, so this restore sends nothing.
		distanceSeekBar.setProgress((int) (distancThreshole * 10) - 5);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While dragging, only the field and label change, e.g. progress 3 gives 0.8;
				// sending and saving wait until the drag ends.
				distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
				distanceTv.setText(
					String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//停止滑动后更新进度
				distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
				//发送距离阈值
				sendParameters();
				distanceTv.setText(String.valueOf(
					(distanceSeekBar.getProgress() + 5) / 10.0));
				// Saved as a float under the same key that onCreate reads, so the next launch
				// restores it.
				sp.edit().putFloat("rospider_distance", (float) distancThreshole).apply();
			}
		});

		//速度设置初始化
		speedValue = sp.getFloat("rospider_radar_speed", 0.08f);
		speedValue = keep2DoubleValue(speedValue);
		speedTv = findViewById(R.id.speed_tv);
		speedSeekBar = findViewById(R.id.speed_seekbar);
		speedTv.setText(String.valueOf(speedValue));
		// Math.round keeps the product from truncating one step low when it lands just under an
		// integer; 0.08 gives 8 − 2 = 6, and (6 + 2) / 100 maps back to 0.08.
		speedSeekBar.setProgress((int) Math.round(speedValue * 100) - 2);
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				speedValue = (speedSeekBar.getProgress() + 2) / 100.0;
				speedTv.setText(
					String.valueOf(speedValue));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same mapping as while dragging; the value is sent first, then the label is set
				// and the value saved.
				speedValue = (speedSeekBar.getProgress() + 2) / 100.0;
				sendParameters();
				speedTv.setText(String.valueOf(speedValue));
				sp.edit().putFloat("rospider_radar_speed", (float) speedValue).apply();
			}
		});


		setVideoViewTouch();
		SetTimerTaskShowHide();
	}

	@Override
	protected void onResume() {

		url = "http://";
		url += _deviceIp;
		url += ":8080/stream?topic=/depth_cam/rgb/image_raw"; //视频流

		// The video comes over HTTP on port 8080 and the commands go over the WebSocket on port
		// 9090 of the same device address.
		mVideoView.loadUrl(url);
		stopFlag = false;
		//连接websocket
		URI uri = URI.create("ws://" + _deviceIp + ":9090");
		resumeSetCheck = true;
		avoidSwitch.setChecked(false);
		followSwitch.setChecked(false);
		alertSwitch.setChecked(false);
		// A new client is made on every resume; incoming messages are only logged.
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
			}
		};

		// The local copy lets the thread notice, once connectBlocking returns, that onPause closed
		// this client or a later resume replaced it. A stale connection is closed instead of
		// receiving the startup sequence.
		final JWebSocketClient wsClient = client;
		new Thread("sendThread") {
			@Override
			public void run() {
				try {
					wsClient.connectBlocking();
					//websocket连接成功后，切入模式，然后发送指令
					if (wsClient != client) {
						wsClient.close();
					} else if (wsClient.isOpen()) {
						wsClient.send(JSONutils.modeEnter(service));
						// The 300 ms pauses space mode entry, parameters and the gait command into
						// separate sends in that order.
						Thread.sleep(300);
						sendParameters();
						Thread.sleep(300);
						sendAttentionCmd();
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
		// The client is closed and nulled first, so heartbeats and switch sends that follow are
		// skipped by their null/isOpen checks.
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
		// Loads an empty page before clearing and destroying the WebView. Pending Handler messages
		// are removed so none reach views after destruction.
		mVideoView.loadDataWithBaseURL( null, "", "text/html",  "utf-8", null );
		mVideoView.clearCache( true );
		mVideoView.destroy();
		mVideoView = null;
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();

	}

	public void setVideoViewTouch() {

		// Any touch shows the title bar and restarts its 25 s countdown. Returning true consumes
		// the event, so the WebView itself gets no touch input.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (SpiderLidarActivity.this) { cntTitle = 0; }
				return true;
			}
		});

		//视频的点击监听
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (SpiderLidarActivity.this) { cntTitle = 0; }
				return true;
			}
		});

	}

	/*****************************************  WebSocket 类  ************************************/
	JWebSocketClient client;

	/**
	 * 发送参数（距离阈值、角度阈值、速度）
	 */
	private void sendParameters() {
		try {
			// Result for defaults:
			// {"op":"call_service","service":"/lidar_app/set_param","args":{"data":[0.5,90,0.08]}}.
			// Called from the seekbars on the UI thread and from the startup thread. Any exception
			// drops the send silently.
			JSONObject params = new JSONObject();
			params.put("op", "call_service");
			params.put("service", "/lidar_app/set_param");

			JSONObject data = new JSONObject();
			JsonArray array = new JsonArray();
			array.add(distancThreshole);
			array.add(angleThreshold);
			array.add(speedValue);

			data.put("data", array);

			params.put("args", data);
			//JsonArray会被当作字符串放入，需要处理去掉多余的双引号
			String string = params.toString().replace("\"[","[").replace("]\"","]");
			Log.i("tellavan2",string);

			if (client != null && client.isOpen()) {
				client.send(string);
			}

		} catch (Exception ignored) {

		}

	}

	/**
	 * 发送距离阈值
	 *
	 * @param threshold 阈值
	 */
	private void sendDistanceThreshold(double threshold) {
		// Sends one number as args.data to the set_threshold service, only while the client is
		// open; errors are ignored.
		try {
			JSONObject params = new JSONObject();
			params.put("op", "call_service");
			params.put("service", "/lidar_app/set_threshold");

			JSONObject data = new JSONObject();
			data.put("data", threshold);
			params.put("args", data);

			System.out.println(params.toString());
			if (client != null && client.isOpen()) {
				client.send(params.toString());
			}

		} catch (Exception ignored) {

		}
	}

	/**
	 * 发送扫描角度阈值
	 *
	 * @param threshold 阈值
	 */
	private void sendScanAngleThreshold(double threshold) {
		// Same shape as sendDistanceThreshold but for the set_scan_angle service.
		try {
			JSONObject params = new JSONObject();
			params.put("op", "call_service");
			params.put("service", "/lidar_app/set_scan_angle");

			JSONObject data = new JSONObject();
			data.put("data", threshold);
			params.put("args", data);

			System.out.println(params.toString());
			if (client != null && client.isOpen()) {
				client.send(params.toString());
			}

		} catch (Exception ignored) {

		}
	}

	/**
	 * 发送修正指令
	 */
	public void sendAttentionCmd() {

		try {
			// Publishes one message to the traveling topic with gait −2, interrupt true and time
			// 1; sent during startup after the parameters.
			JSONObject params = new JSONObject();
			params.put("op", "publish");
			params.put("topic", "/rospider_controller/traveling");

			JSONObject msg = new JSONObject();
			msg.put("gait", -2);
			msg.put("interrupt", true);
			msg.put("time", 1);
			params.put("msg", msg);
			Log.i("tellavan3",params.toString());
			if (client != null && client.isOpen()) {
				client.send(params.toString());
			}

		} catch (Exception ignored) {
		}
	}

	//这里保留2位小数，会四舍五入

	/**
	 * 保存2位小数
	 */
	private double keep2DoubleValue(double value) {
		// new BigDecimal(double) keeps the exact binary value, so 0.08f widened to 0.0799999982
		// rounds HALF_UP to 0.08.
		BigDecimal bg = new BigDecimal(value);
		//使BigDecimal保留2位小数，并选择四舍五入的方式
		BigDecimal one = bg.setScale(2, BigDecimal.ROUND_HALF_UP);
		return one.doubleValue();
	}

	//断开所有web socket连接
	private void disconnectAllSocket() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			// Nulled even if close throws, so later null checks skip sends and the startup thread
			// treats its client as stale.
			client = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (client != null && client.isOpen()) {
			// Mode exit goes out before finishing; the socket itself is closed later by onPause.
			client.send(JSONutils.modeExit(service));
		}
		super.finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.left_button:
				if (client != null && client.isOpen()) {
					client.send(JSONutils.modeExit(service));
				}
				finish();
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());//显示联系客户窗口
				break;
			case R.id.video_take_photo: {
				// Success decides which toast shows; on success the message ends with the folder
				// path from SearchDeviceActivity.
				boolean photoSuccess = DisplayUtils.getBitmap(mVideoView);
				if (photoSuccess) {
					Toast.makeText(getBaseContext(),
						SpiderLidarActivity.this.getString(R.string.video_take_photo_text)
							+ SearchDeviceActivity.photofile_path,
						Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
				}

			}
			break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
		}


	}

	/**
	 * 显示标题栏的定时器，用于25s后隐藏标题栏
	 */
	private void SetTimerTaskShowHide() {

		// Fires every 50 ms starting at once on the Timer's own thread. It touches views only
		// through mHandler, except for reading the title bar's visibility.
		timerShow.schedule(new TimerTask() { //定时器
			@Override
			public void run() {
				if (stopFlag) {
					return;
				}
				synchronized (SpiderLidarActivity.this) {
				if (titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
					// 500 ticks is 25 s; the counter restarts after posting, and while the bar is
					// hidden it stays at 0.
					if (cntTitle > 500) {
						Message msg = new Message();    //创建一个Msg
						msg.what = MSG_HIDE_VIDEO_TITLE;    //自己添的消息类型标识，用来区分用。
						mHandler.sendMessage(msg);
						cntTitle = 0;
					}
				} else {
					cntTitle = 0;
				}
				}

				//隔0.5s发一次
				timerCnt++;
				if (timerCnt >= 10) {
					Message msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
					timerCnt = 0;
				}

			}
		}, 0, 50);

	}


	/*****************************************  消息队列及处理类  ************************************/

	/**
	 * 消息队列处理类
	 *
	 */
	class MsgCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_HALF_SECOND:
					Heartbeat++;
					// Four half-second messages space heartbeats 2 s apart; the count resets even
					// when the client is closed.
					if (Heartbeat >= 4) {
						//发送心跳包，每2s发1次
						if (client != null && client.isOpen()) {
							client.send(JSONutils.sendHeartBeat(service));
						}
						Heartbeat = 0;
					}
					break;
				case MSG_SEND_TASK:
					// Each MSG_SEND_TASK flips the flag, so two such messages restore it.
					m_TaskFlag = !m_TaskFlag;    //修改状态
					break;
				case MSG_PLAYTYPE_SUCCESS:
					selectModeBck = selectMode;
					break;
				case MSG_PLAYTYPE_FAIL:
					selectMode = selectModeBck;
					break;

			}

			return true;
		}
	}
}
