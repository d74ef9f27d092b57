/*
 * Lets the user tune the LAB colour thresholds of a networked device. It shows two camera streams
 * in WebViews and talks to the device over a websocket on port 9090. onResume opens the socket,
 * enters threshold mode and asks for the colour names. Choosing a colour asks for its range, and
 * each plus/minus step sends the six bounds back. Websocket replies and timer ticks are turned
 * into Handler messages that MsgCallBack handles on the main thread. A 50 ms Timer hides the title
 * bar, repeats held buttons and sends a heartbeat every two seconds; onPause closes the socket and
 * pauses the timer's work.
 */
package com.tellavan.wonder_ai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.ThresholdInstruction;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetThresholdActivity extends Activity {
    private TextView L_min,L_max,A_min,A_max,B_min,B_max;
    /**
     * Working copies of the six bounds, in L, A, B order. Replies to GET_COLOR_RANGE overwrite
     * them; the plus/minus buttons step them within 0..255; sendColorValue transmits them.
     */
    private int L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value;
	/**
	 * These service names are compared with the "service" field of each websocket reply in
	 * handleRecvMessage.
	 */
	private static final String ENTER_COLOR_THRESHOLD = "/lab_config_manager/enter";	// 进入颜色阈值设置话题
	private static final String STASH_RANGE = "/lab_config_manager/stash_range";	// 保存当前颜色阈值话题
	private static final String SAVE_TO_DISK = "/lab_config_manager/save_to_disk";	// 保存当前颜色阈值到文件
	private static final String GET_COLOR_RANGE = "/lab_config_manager/get_range";	// 获取当前颜色阈值话题
	private static final String GET_COLOR_NAME = "/lab_config_manager/get_all_color_name";	// 获取当前阈值所有颜色名话题
    JWebSocketClient client;

	/**
	 * Codes 101-105 are posted by handleRecvMessage, and MsgCallBack shows a toast for each one.
	 */
	private static final int ENTER_SET_ERROR = 101;	//进入颜色阈值设置错误
	private static final int GET_COLOR_LIST_ERROR = 102;	//获取颜色列表错误
	private static final int GET_COLOR_RANGE_ERROR = 103;	//获取颜色阈值错误
	private static final int SAVE_ERROR = 104;	//保存失败
	private static final int SAVE_SUCCESS = 105;	//保存成功

	private Handler mHandler;	// 主线程消息处理
	/**
	 * Codes 106-112 are handled by the same switch in MsgCallBack as 101-105, so the two groups
	 * must not share values.
	 */
	private static final int MSG_HIDE_VIDEO_TITLE = 106;	// 发送隐藏顶部标题栏消息
	private static final int MSG_SET_COLOR = 107;	// 开始设置颜色
	private static final int MSG_UPDATE_COLOR = 108;	// 更新颜色
	private static final int MSG_UPDATE_COLOR_VALUE = 109;	// 更新颜色阈值
	private static final int MSG_TWO_SECONDS = 110;	// 两秒
	private static final int MSG_SHOW_THRESHOLD = 111;	// 显示实时阈值图像
	private static final int MSG_UPDATE_SEND = 112;	// 更新是否为发送数据状态
	private String _deviceIp = "";	// 设备ip
	private WebView mVideoView;	// 相机画面
    private WebView colorVideoView;	// 颜色阈值图像

	/**
	 * Colour buttons for the colours the device reported. Each button's tag is its position in
	 * this list, and the same position indexes thresholdColors.
	 */
	private ArrayList<ImageButton> rgbBtn = new ArrayList<ImageButton>();
	/**
	 * Twelve step buttons, as a minus and plus pair for each of L min, L max, A min, A max, B min
	 * and B max. The step applied comes from each view's tag, not from its position in this array.
	 */
	private ImageButton setRgbBtn[] = new ImageButton[12];
	/**
	 * Step button last pressed, read by setColorThreshold; its cases are 0..11.
	 */
	private int setRgbBtnIndex = 0;

	private Vibrator mVibrator;	// 震动器

	private int screenWidth = 0;	// 屏幕宽度
	private int screenHigh = 0;		// 屏幕高度
	/**
	 * Indexes both rgbBtn and thresholdColors, which setColorsView builds in the same order.
	 */
	private int selectColorIndex = 0;	// 当前选中的颜色索引
	private ArrayList<String> thresholdColors = new ArrayList<String>();	// 可以设置阈值的颜色列表
	private boolean stopFlag = false;	// 停止标志位，若stopflag为true则不设置定时器发送消息
	/**
	 * Counts 50 ms timer ticks while the title is visible; any touch resets it to 0. The title
	 * hides after 501 ticks, about 25 s.
	 */
	private int cntTitle = 0;	// 用于隐藏和显示标题栏

	public RelativeLayout allLayout;	// 整个界面的布局
	public RelativeLayout titleLayout;	// 标题布局

	/**
	 * Press is set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. isLongClick is set by
	 * the timer once the press has lasted long enough. The touch listener and the timer thread
	 * both write these flags.
	 */
	boolean isLongClick = false;
	boolean Press = false;
	/**
	 * Ticks counted while a button is held but not yet a long press.
	 */
	private int longCnt = 0;
	/**
	 * A single timer for the whole life of the activity; onDestroy cancels it.
	 */
	Timer timerShow = new Timer();
	/**
	 * Tick counter for the heartbeat: 40 ticks × 50 ms = 2 s.
	 */
	private int timerCnt = 0;
	/**
	 * Gate checked by sendColorValue. Releasing a button sets it to true so the final value is
	 * sent. During a long press each repeat tick flips it, so only every other step is
	 * transmitted.
	 */
	private boolean isNeedSend = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_threshold_color);

		// The callback runs on the main looper, so the websocket and timer threads reach the views
		// only by posting messages here.
		mHandler = new Handler(new MsgCallBack());

		//get screen with and height
		WindowManager wm = this.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Used only by the top-fifth test in setVideoViewTouch; the stream scaling reads
		// MainActivity's screen size instead.
		screenWidth = outMetrics.widthPixels;
		screenHigh = outMetrics.heightPixels;

		//获取震动服务
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// 视频相机
		mVideoView = (WebView) findViewById(R.id.video);
        colorVideoView = (WebView) findViewById(R.id.colorVideo);
		// Device address from the "deviceip" extra; both stream URLs and the websocket URI are
		// built from it.
		_deviceIp = getIntent().getStringExtra("deviceip");

		// L/A/B值最小值L_min,L_max,A_min,A_max,B_min,B_max;
		this.L_min = (TextView) findViewById(R.id.L_min_value);
		this.L_max = (TextView) findViewById(R.id.L_max_value);
		this.A_min = (TextView) findViewById(R.id.A_min_value);
		this.A_max = (TextView) findViewById(R.id.A_max_value);
		this.B_min = (TextView) findViewById(R.id.B_min_value);
		this.B_max = (TextView) findViewById(R.id.B_max_value);

		// 标题布局，整个界面布局
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		allLayout = (RelativeLayout) findViewById(R.id.color_set_layout);

		// 设置颜色按钮
		this.setRgbBtn[0] = (ImageButton) findViewById(R.id.L_min_minus);
		this.setRgbBtn[1] = (ImageButton) findViewById(R.id.L_min_add);
		this.setRgbBtn[2] = (ImageButton) findViewById(R.id.L_max_minus);
		this.setRgbBtn[3] = (ImageButton) findViewById(R.id.L_max_add);

		this.setRgbBtn[4] = (ImageButton) findViewById(R.id.A_min_minus);
		this.setRgbBtn[5] = (ImageButton) findViewById(R.id.A_min_add);
		this.setRgbBtn[6] = (ImageButton) findViewById(R.id.A_max_minus);
		this.setRgbBtn[7] = (ImageButton) findViewById(R.id.A_max_add);

		this.setRgbBtn[8] = (ImageButton) findViewById(R.id.B_min_minus);
		this.setRgbBtn[9] = (ImageButton) findViewById(R.id.B_min_add);
		this.setRgbBtn[10] = (ImageButton) findViewById(R.id.B_max_minus);
		this.setRgbBtn[11] = (ImageButton) findViewById(R.id.B_max_add);

		// A press records which bound its button controls and arms Press. Release or cancel then
		// applies one step, so a short tap changes the value by exactly 1. Returning false leaves
		// the button's own touch handling in place.
		for (int i = 0; i < setRgbBtn.length; i++) {
			setRgbBtn[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					synchronized (SetThresholdActivity.this) { cntTitle = 0; }
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:	//按下
							isLongClick = false;
							Press = true;
							// The tag must be a numeric String from 0 to 11 that matches the cases
							// in setColorThreshold.
							setRgbBtnIndex = Integer.parseInt((String) v.getTag());
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:	//松开
							isLongClick = false;
							if(Press) {
								// Makes sure the last step is sent even if a long press left
								// isNeedSend false.
								isNeedSend = true;
								setColorThreshold();
							}
							Press = false;
							break;
						default:
							break;
					}
					return false;
				}
			});
		}
		// The timer is started once here and runs for the whole lifetime; stopFlag only pauses the
		// work it does on each tick.
		SetTimerTaskShowHide();
		setVideoViewTouch();
	}

	/**
	 * 打开相机画面并连接设备
	 */
	@Override
	protected void onResume() {
		String url = "http://" + _deviceIp + ":8080/stream?topic=/usb_cam/image_raw";
		mVideoView.loadUrl(url);
		// Get Webview size
		int available_height = (MainActivity.screenHigh / 2) - 10;
		double scale_high = 480;
		double scale_high_rate = (available_height  * 100 )/ scale_high;
		double scale_width_rate = (MainActivity.screenWidth  * 100.0 * 2.0) / 3200.0;
		if (scale_high_rate > scale_width_rate){
			scale_high_rate = scale_width_rate;
		}
		mVideoView.setInitialScale((int) scale_high_rate);
		// Clearing the flag lets the timer resume title hiding, long-press repeat and heartbeats.
		stopFlag = false;
		// 启动线程
		URI uri = URI.create("ws://"+_deviceIp+":9090");
		// A new client is created on each resume, and every text frame it receives goes to
		// handleRecvMessage.
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				handleRecvMessage(message);
			}
		};
		// The final local lets the thread compare against the field after its blocking connect. If
		// onPause closed the socket or replaced it meanwhile, the stale socket is closed and
		// nothing is sent.
		final JWebSocketClient wsClient = client;
		new Thread("sendThread") {
			@Override
			public void run() {
				try {
					wsClient.connectBlocking();
					if (wsClient != client) {
						wsClient.close();
					} else if (wsClient.isOpen()) {
						// Order matters: enter threshold mode, wait 200 ms, load the result
						// stream, then request the colour names. The reply starts the chain
						// setColorsView → updateColors → setBtnAnimation → range request.
						wsClient.send(JSONutils.enter_color_threshold());//进入阈值
						Thread.sleep(200);
						// 获取实时图像
						Message message = new Message();
						message.what = MSG_SHOW_THRESHOLD;
						mHandler.sendMessage(message);
						wsClient.send(JSONutils.get_color_list_data());//获取颜色
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		super.onResume();
	}

	/**
	 * 用于显示标题栏
	 */
	public void setVideoViewTouch() {
		// Touches on the background show the title only in the top fifth of the screen. Returning
		// true consumes them.
		allLayout.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						float y = event.getY();
						if (y < screenHigh / 5) {
							titleLayout.setVisibility(View.VISIBLE);
							synchronized (SetThresholdActivity.this) { cntTitle = 0; }
						}
						Log.d("tellavan", "y = " + y + "     height = " + screenHigh);
						return true;
					}
				});

		// Any touch on either video shows the title again and restarts its hide countdown.
		// Returning false lets the WebView still receive the touch.
		this.mVideoView.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						titleLayout.setVisibility(View.VISIBLE);
						synchronized (SetThresholdActivity.this) { cntTitle = 0; }
						return false;
					}
				});

        this.colorVideoView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        titleLayout.setVisibility(View.VISIBLE);
                        synchronized (SetThresholdActivity.this) { cntTitle = 0; }
                        return false;
                    }
                });
	}

	/**
	 * 震动
	 */
	private void playVibrator() {
		if (mVibrator != null) {
			mVibrator.vibrate(30);
		}
	}

	/**
	 * 处理设备返回的数据
	 * @param jsonData 接收到的数据
	 */
	private void handleRecvMessage(String jsonData) {
		// Each reply needs "service" and "result"; if either is missing, a JSONException is thrown
		// and the reply is dropped. A failed STASH_RANGE, or a failure for a service not listed,
		// posts nothing.
		try {
			JSONObject mRecvMSg = new JSONObject(jsonData);
			String mService = mRecvMSg.getString("service");
			Log.d("tellavan", mRecvMSg.toString());
			Boolean mSuccess = mRecvMSg.getBoolean("result");
			Message message = new Message();

			if (!mSuccess) {
				switch (mService) {
					case ENTER_COLOR_THRESHOLD:	//进入颜色阈值
						message.what = ENTER_SET_ERROR;
						mHandler.sendMessage(message);
						break;
					case GET_COLOR_NAME: //获取颜色列表
						message.what = GET_COLOR_LIST_ERROR;
						mHandler.sendMessage(message);
						break;
					case GET_COLOR_RANGE://获取颜色阈值
						message.what = GET_COLOR_RANGE_ERROR;
						mHandler.sendMessage(message);
						break;
					case SAVE_TO_DISK://保存设置
						message.what = SAVE_ERROR;
						mHandler.sendMessage(message);
						break;
				}
			} else {
				// A successful reply must carry a "values" object even when that service uses
				// nothing from it; without one, the whole reply is dropped.
				JSONObject mValues = mRecvMSg.getJSONObject("values");
				switch (mService) {
					case ENTER_COLOR_THRESHOLD://进入颜色阈值
						break;
					case GET_COLOR_NAME://颜色列表
						JSONArray mColors = mValues.getJSONArray("color_names");
						if (mColors != null) {
							setColorsView(mColors);
						}
						break;
					case GET_COLOR_RANGE://颜色阈值
						JSONArray mMax = mValues.getJSONArray("max");
						JSONArray mMin = mValues.getJSONArray("min");
						// The range is applied only when both arrays hold exactly three entries,
						// in L, A, B order.
						if (mMax.length() == 3 && mMin.length() == 3)
							setMinMaxRange(mMin, mMax);
						break;
					// Each successful reply to either save step shows its own success toast.
					case STASH_RANGE:
					case SAVE_TO_DISK://保存成功
						message.what = SAVE_SUCCESS;
						mHandler.sendMessage(message);
						break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置颜色列表
	 * @param _colors 颜色列表
	 */
	private void setColorsView(JSONArray _colors) {
		Log.d("tellavan", "setColorsView:" + _colors.toString());
		try {
			String colors[] = new String[_colors.length()];
			for (int i = 0; i < _colors.length(); i++)
				colors[i] = _colors.getString(i);
			// Both lists are cleared together so that their indexes stay aligned.
			thresholdColors.clear();
			rgbBtn.clear();

			// Button order is fixed by these checks, not by the reply, and unknown names are
			// ignored. Example: ["red","blue"] gives rgbBtn [blue_btn, red_btn] with tags 0 and 1,
			// and thresholdColors ["blue","red"].
			if (Arrays.asList(colors).contains("blue")) {
				rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
				rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
				thresholdColors.add("blue");
			}
			if (Arrays.asList(colors).contains("black")) {
				rgbBtn.add((ImageButton) findViewById(R.id.black_btn));
				rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
				thresholdColors.add("black");
			}
			if (Arrays.asList(colors).contains("white")) {
				rgbBtn.add((ImageButton) findViewById(R.id.white_btn));
				rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
				thresholdColors.add("white");
			}
			if (Arrays.asList(colors).contains("green")) {
				rgbBtn.add((ImageButton) findViewById(R.id.green_btn));
				rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
				thresholdColors.add("green");
			}
			if (Arrays.asList(colors).contains("red")) {
				rgbBtn.add((ImageButton) findViewById(R.id.red_btn));
				rgbBtn.get(rgbBtn.size() - 1).setTag(rgbBtn.size() - 1);
				thresholdColors.add("red");
			}
			// Views are updated through the handler rather than directly from here.
			Message message = new Message();
			message.what = MSG_UPDATE_COLOR;
			mHandler.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新颜色列表
	 */
	private void updateColors() {
		// Only buttons of the reported colours are made visible. Each click reads back the Integer
		// tag set in setColorsView.
		for (int i = 0; i < rgbBtn.size(); i++) {
			rgbBtn.get(i).setVisibility(View.VISIBLE);
			rgbBtn.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					setBtnAnimation(index);
				}
			});
		}
		// Selects the first colour, which also requests its range from the device.
		if (!rgbBtn.isEmpty()) {
			setBtnAnimation(0);
		}
	}

	/**
	 * 设置颜色阈值最小最大范围
	 *
	 * @param min 最小范围
	 * @param max 最大范围
	 */
	private void setMinMaxRange(JSONArray min, JSONArray max) {
		try {
			// Indexes 0, 1 and 2 are the L, A and B channels. The fields are written here, and the
			// text views are updated later on the main thread.
			L_min_value = min.getInt(0);
			A_min_value = min.getInt(1);
			B_min_value = min.getInt(2);
			L_max_value = max.getInt(0);
			A_max_value = max.getInt(1);
			B_max_value = max.getInt(2);
			Message message = new Message();
			message.what = MSG_UPDATE_COLOR_VALUE;
			mHandler.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新颜色阈值信息并更新图像信息
	 */
	private void updateColorValue() {
		L_min.setText(String.valueOf(L_min_value));
		A_min.setText(String.valueOf(A_min_value));
		B_min.setText(String.valueOf(B_min_value));
		L_max.setText(String.valueOf(L_max_value));
		A_max.setText(String.valueOf(A_max_value));
		B_max.setText(String.valueOf(B_max_value));
		// Sends the received range back to the device whenever isNeedSend is true.
		sendColorValue();
	}

	/**
	 * 暂停后的操作
	 */
	@Override
	protected void onPause() {
		// Closing nulls client, so every later send is skipped. stopFlag pauses the timer's work,
		// including heartbeats.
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
		//退出时释放资源
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		colorVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		colorVideoView.clearCache(true);
		colorVideoView.destroy();

        //断开连接
        disconnectAllSocket();

		//释放
		timerShow.cancel();
		// Drops queued messages so that no callback touches the destroyed views.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 断开websocket连接
	 */
	private void disconnectAllSocket() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// client is nulled even if close throws; the connect thread in onResume relies on this
			// to notice a stale socket.
			client = null;
		}
	}

	/**
	 * 设置rgb按钮闪烁动画
	 */
	private void setBtnAnimation(int checkedId) {
		// The animation runs only on the chosen button; all other buttons have theirs cleared.
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rgb_btn_anim);
		for (int i = 0; i < rgbBtn.size(); i++) {
			if (i == checkedId) {
				rgbBtn.get(i).startAnimation(operatingAnim);
			} else {
				rgbBtn.get(i).clearAnimation();
			}
		}
		selectColorIndex = checkedId;
		// Asks for the chosen colour's range; the reply updates the fields through setMinMaxRange.
		if (client != null && client.isOpen())
			client.send(JSONutils.get_color_threshold_data(thresholdColors.get(selectColorIndex)));
	}

	/**
	 * 发送颜色阈值信息
	 */
	private void sendColorValue() {
		// When this returns early the local value and its text have still changed; only the
		// transmission is skipped.
		if(!isNeedSend) return;
		if (client != null && client.isOpen()) {
			// Argument order is L min, L max, A min, A max, B min, B max.
			client.send(JSONutils.change_color_value(L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value));
		}
	}

	/**
	 * 保存设置
	 */
	private void saveSettings() {
		// A save is two requests, in order: stash the current colour's range, then write it to
		// disk. Nothing is sent when no colours have been loaded.
		if (client != null && client.isOpen() && !thresholdColors.isEmpty()) {
			client.send(JSONutils.save1_color_threshold_data(thresholdColors.get(selectColorIndex)));
			client.send(JSONutils.save2_color_threshold_data());
		}
	}

	class MsgCallBack implements Handler.Callback {
		/**
		 * Runs on the main thread and returns true for every code, marking each message as
		 * handled.
		 */
		public boolean handleMessage(Message message) {
			switch (message.what) {
				case ENTER_SET_ERROR:
					Toast.makeText(getBaseContext(), R.string.armpi_fpv_toast_4, Toast.LENGTH_LONG).show();
					break;
				case SAVE_ERROR:
					Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
					break;
				case GET_COLOR_LIST_ERROR:
					Toast.makeText(getBaseContext(), R.string.get_color_list_erro, Toast.LENGTH_LONG).show();
					break;
				case GET_COLOR_RANGE_ERROR:
					Toast.makeText(getBaseContext(), R.string.get_color_range_erro, Toast.LENGTH_LONG).show();
					break;
				case SAVE_SUCCESS:
					Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
					break;
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);	// 隐藏顶部标题
					break;
				case MSG_SET_COLOR:
					setColorThreshold();
					break;
				case MSG_UPDATE_COLOR:
					updateColors();
					break;
				case MSG_UPDATE_COLOR_VALUE:
					updateColorValue();
					break;
				// Keeps the device-side threshold session alive for as long as the socket stays
				// open.
				case MSG_TWO_SECONDS: {	// 发送心跳保护
					if (client != null && client.isOpen()) {
						client.send(JSONutils.Heartbeat_data("call_service", "lab_config_manager/heartbeat", "true"));
					}
				}
				break;
				case MSG_SHOW_THRESHOLD: {
					// 颜色阈值图像
					String url = "http://" + _deviceIp + ":8080/stream?topic=/lab_config_manager/image_result";
					colorVideoView.loadUrl(url);
					// Get Webview size
					int available_height = (MainActivity.screenHigh / 2) - 10;
					double scale_high = 300;
					double scale_high_rate = (available_height * 100) / scale_high;
					double scale_width_rate = (MainActivity.screenWidth * 100.0 * 2.0) / 2000.0;
					if (scale_high_rate > scale_width_rate) {
						scale_high_rate = scale_width_rate;
					}
					colorVideoView.setInitialScale((int) scale_high_rate);
				}
				break;
				default:
					break;
			}
			return true;
		}
	}

	/**
	 *处理设置颜色btn
	 */
	public void setColorThreshold() {
		// Each case steps one bound by 1 within 0..255, updates its text and sends the values. At
		// a limit it vibrates for 30 ms instead. Min and max are stepped independently, and
		// nothing keeps min ≤ max.
		switch (setRgbBtnIndex) {
			case 0:/* L-min - */
				if (L_min_value > 0) {
					L_min_value--;
					L_min.setText(String.valueOf(L_min_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 1:/* L-min + */
				if (L_min_value < 255) {
					L_min_value++;
					L_min.setText(String.valueOf(L_min_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 2:/* L-max - */
				if (L_max_value > 0) {
					L_max_value--;
					L_max.setText(String.valueOf(L_max_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 3:/* L-max + */
				if (L_max_value < 255) {
					L_max_value++;
					L_max.setText(String.valueOf(L_max_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 4:/* A-min - */
				if (A_min_value > 0) {
					A_min_value--;
					A_min.setText(String.valueOf(A_min_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 5:/* A-min + */
				if (A_min_value < 255) {
					A_min_value++;
					A_min.setText(String.valueOf(A_min_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 6:/* A-max - */
				if (A_max_value > 0) {
					A_max_value--;
					A_max.setText(String.valueOf(A_max_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 7:/* A-max + */
				if (A_max_value < 255) {
					A_max_value++;
					A_max.setText(String.valueOf(A_max_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 8:/* B-min - */
				if (B_min_value > 0) {
					B_min_value--;
					B_min.setText(String.valueOf(B_min_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 9:/* B-min + */
				if (B_min_value < 255) {
					B_min_value++;
					B_min.setText(String.valueOf(B_min_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 10:/* B-max - */
				if (B_max_value > 0) {
					B_max_value--;
					B_max.setText(String.valueOf(B_max_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;

			case 11:/* B-max + */
				if (B_max_value < 255) {
					B_max_value++;
					B_max.setText(String.valueOf(B_max_value));
					sendColorValue();
				} else {
					playVibrator();
				}
				break;
			default:
				break;
		}
	}

    /**
     * 用于返回按钮的点击事件
     */
    @Override
    public void onBackPressed() {
		// Tells the device to leave threshold mode before closing, if the socket is open;
		// otherwise it just closes.
		if (client != null && client.isOpen()) {
			client.send(JSONutils.exit_color_threshold());
		}
        finish();
    }

	public void onClick(View v) {
		// Dispatches on view id; ids not listed here are ignored.
		switch (v.getId()) {
			case R.id.contact_button:
				// 显示联系方式
				ContactDialog.createDialog(getFragmentManager());
				break;
			case R.id.instruction_btn:
				// 弹出阈值说明对话框
				ThresholdInstruction.createDialog(getFragmentManager());
				break;
			case R.id.save_btn:
				saveSettings();
				break;
			case R.id.left_button:
				// 完成，发送指令退出颜色阈值调整
				if (client != null && client.isOpen()) {
					client.send(JSONutils.exit_color_threshold());
				}
				finish();
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);// 隐藏大标题
				break;
		}
	}

	private void SetTimerTaskShowHide() {
		// Runs on the timer's own thread every 50 ms, starting at once. Apart from reading the
		// title's visibility, it acts only by posting messages.
		timerShow.schedule(new TimerTask() {	// 开启定时器，每50ms执行一次
			@Override
			public void run() {
				// While paused, every counter is frozen, the heartbeat included.
				if (stopFlag)	return;//运行状态时发送，运行结束后不再发送
				// Locked on the activity, like the touch listeners that reset cntTitle.
				synchronized (SetThresholdActivity.this) {
				if (titleLayout.getVisibility() == View.VISIBLE) {
					cntTitle++;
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

				// A press becomes a long press once more than 10 ticks have passed, that is on the
				// 11th tick, about 550 ms.
				if(Press && !isLongClick){
					longCnt++;
					if(longCnt > 10){//如果长按，按下500ms后开始发送发送数据
						isLongClick = true;
						longCnt = 0;
					}
				}else{
					longCnt = 0;
				}

				// Each tick of a long press posts one step, and flipping isNeedSend means a step
				// is transmitted about every 100 ms.
				if(isLongClick && Press){//每50ms调整一次，隔一次发送一次
					isNeedSend = !isNeedSend;
					Message msg = new Message();
					msg.what = MSG_SET_COLOR;
					mHandler.sendMessage(msg);
				}

				timerCnt++;
				if (timerCnt >= 40) {
					Message message = new Message();
					message.what = MSG_TWO_SECONDS;
					mHandler.sendMessage(message);//每2秒发送一次心跳
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}
}
