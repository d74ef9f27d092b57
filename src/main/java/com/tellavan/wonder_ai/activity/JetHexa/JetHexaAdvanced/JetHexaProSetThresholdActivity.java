/*
 * Runs a screen that tunes LAB color thresholds on a device reached at the IP passed in the
 * Intent, over a WebSocket on port 9090 plus two HTTP video streams on port 8080. onResume loads
 * the raw camera stream, connects, sends the enter request, then shows the result stream and asks
 * for the color names. handleRecvMessage runs on the socket thread and posts codes to mHandler, so
 * all view changes happen in MsgCallBack on the main thread. The names build the color buttons,
 * picking a color fetches its range, and the twelve step buttons edit that range and send each
 * change. A 50 ms timer hides the title bar, repeats long presses and sends a heartbeat every two
 * seconds.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.tellavan.wonder_ai.activity.MainActivity;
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

public class JetHexaProSetThresholdActivity extends Activity
{
	/**
	 * Service paths that replies carry in their "service" field; handleRecvMessage matches them
	 * with string switches.
	 */
	private static final String ENTER_COLOR_THRESHOLD = "/lab_config_manager/enter";
	private static final String STASH_RANGE = "/lab_config_manager/stash_range";
	private static final String SAVE_TO_DISK = "/lab_config_manager/save_to_disk";
	private static final String GET_COLOR_NAME = "/lab_config_manager/get_all_color_name";
	private static final String GET_COLOR_RANGE = "/lab_config_manager/get_range";
	/**
	 * Message codes for mHandler; 101 to 105 only show toasts, the rest drive view updates or
	 * socket sends on the main thread.
	 */
	private static final int ENTER_SET_ERROR = 101;
	private static final int GET_COLOR_LIST_ERROR = 102;
	private static final int GET_COLOR_RANGE_ERROR = 103;
	private static final int SAVE_ERROR = 104;
	private static final int SAVE_SUCCESS = 105;
	private static final int MSG_HIDE_VIDEO_TITLE = 106;
	private static final int MSG_SET_COLOR = 107;
	private static final int MSG_UPDATE_COLOR = 108;
	private static final int MSG_UPDATE_COLOR_VALUE = 109;
	private static final int MSG_TWO_SECONDS = 110;
	private static final int MSG_SHOW_THRESHOLD = 111;

	private static final int MSG_UPDATE_SEND = 112;


	private WebView mVideoView;
	private WebView colorVideoView;
	
	private String _deviceIp = "";
	
	private Handler mHandler;
	
	public RelativeLayout titleLayout, allLayout;

	/**
	 * Each bound's int is the value edited and sent, and its TextView shows it; stepping keeps it
	 * in 0..255, but values read from the device are taken as given.
	 */
	private TextView L_min; private int L_min_value;
	private TextView L_max; private int L_max_value;
	private TextView A_min; private int A_min_value;
	private TextView A_max; private int A_max_value;
	private TextView B_min; private int B_min_value;
	private TextView B_max; private int B_max_value;

	/**
	 * Buttons for the colors the device reported, in the fixed order blue, black, white, green,
	 * red; each is tagged with its own index, which is also its name's index in thresholdColors.
	 */
	private ArrayList<ImageButton> rgbBtn = new ArrayList<ImageButton>();
	/**
	 * Minus/add pairs for L min, L max, A min, A max, B min and B max. setColorThreshold picks a
	 * field from the button's tag, not from its place here, so each tag must be a numeric string
	 * 0..11 in this same order.
	 */
	private ImageButton[] setRgbBtn = new ImageButton[12];
	private int setRgbBtnIndex = 0;
	private int selectColorIndex = 0;

	private int width, height;
	private Vibrator mVibrator;
	private ArrayList<String> thresholdColors = new ArrayList<String>();
	/**
	 * Set in onPause so the timer task returns at once while the screen is paused; the timer
	 * thread itself keeps running.
	 */
	private boolean stopFlag = false;
	/**
	 * Counts 50 ms ticks while the title bar is visible; the timer thread and touch handlers both
	 * change it, so every access locks on the activity.
	 */
	private int cntTitle = 0;
	Timer timerShow = new Timer();
	JWebSocketClient client;
	long timeDown, timeMove;
	/**
	 * Press is true between finger down and up; isLongClick turns true once the timer has seen the
	 * press held long enough.
	 */
	boolean isLongClick = false;
	boolean Press = false;
	private int longClickCnt = 0;

	@SuppressLint({ "ClickableViewAccessibility" })
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_jethexa_threshold_color);

		// Built on the main thread, so messages posted from the socket thread, the connect thread
		// and the timer thread all run their handling on the UI thread.
		mHandler = new Handler(new MsgCallBack());

		WindowManager wm = this.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        width = outMetrics.widthPixels;
        height = outMetrics.heightPixels;
        
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mVideoView = (WebView) findViewById(R.id.video);
		colorVideoView = (WebView) findViewById(R.id.colorVideo);

		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		
		L_min = (TextView) findViewById(R.id.L_min_value);
		L_max = (TextView) findViewById(R.id.L_max_value);
		A_min = (TextView) findViewById(R.id.A_min_value);
		A_max = (TextView) findViewById(R.id.A_max_value);
		B_min = (TextView) findViewById(R.id.B_min_value);
		B_max = (TextView) findViewById(R.id.B_max_value);

		titleLayout = (RelativeLayout) findViewById(R.id.titleView);
		allLayout = (RelativeLayout) findViewById(R.id.color_set_layout);
		setRgbBtn[0] = (ImageButton) findViewById(R.id.L_min_minus);
		setRgbBtn[1] = (ImageButton) findViewById(R.id.L_min_add);
		setRgbBtn[2] = (ImageButton) findViewById(R.id.L_max_minus);
		setRgbBtn[3] = (ImageButton) findViewById(R.id.L_max_add);
		setRgbBtn[4] = (ImageButton) findViewById(R.id.A_min_minus);
		setRgbBtn[5] = (ImageButton) findViewById(R.id.A_min_add);
		setRgbBtn[6] = (ImageButton) findViewById(R.id.A_max_minus);
		setRgbBtn[7] = (ImageButton) findViewById(R.id.A_max_add);
		setRgbBtn[8] = (ImageButton) findViewById(R.id.B_min_minus);
		setRgbBtn[9] = (ImageButton) findViewById(R.id.B_min_add);
		setRgbBtn[10] = (ImageButton) findViewById(R.id.B_max_minus);
		setRgbBtn[11] = (ImageButton) findViewById(R.id.B_max_add);

		for (int i = 0; i < setRgbBtn.length; i++)
		{
			setRgbBtn[i].setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Any touch on a step button restarts the title bar's hide countdown.
					synchronized (JetHexaProSetThresholdActivity.this) { cntTitle = 0; }
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						isLongClick = false;
						Press = true;
						// The tag is read as a String and parsed, so a missing or non-numeric tag
						// throws here.
						setRgbBtnIndex = Integer.parseInt((String) v.getTag());
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						isLongClick = false;
						// Release applies one more step, with isNeedSend forced true so the final
						// value is always sent even if long-press repeats had left sending off.
						if (Press)
						{
							isNeedSend = true;
							setColorThreshold();
						}
						Press = false;
					}
					}
					// Returning false leaves the button's own press handling in place.
					return false;
				}
			});
		}
		
		SetTimerTaskShowHide();
		setVideoViewTouch();
	}

	/**
	 * Ticks toward the two-second heartbeat: 40 ticks of 50 ms.
	 */
	private int timeCnt = 0;
	/**
	 * Flipped on every long-press repeat, so only every other repeated step is sent;
	 * sendColorValue skips while it is false.
	 */
	private boolean isNeedSend = true;
	private void SetTimerTaskShowHide()
	{
		// Runs on the Timer thread every 50 ms from the start. The title bar hides after 501 ticks
		// of being visible, about 25 seconds without a touch.
		timerShow.schedule(new TimerTask()
		{
			public void run()
			{
				if (stopFlag == true)
					return;

				synchronized (JetHexaProSetThresholdActivity.this) {
				if (titleLayout.getVisibility() == View.VISIBLE)
				{
					cntTitle = cntTitle + 1;
					if (cntTitle > 500)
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
				// The count has to pass 10, so a hold becomes a long press on its 11th tick, about
				// 550 ms in; that same tick already posts the first repeat below.
				if (Press)
				{
					if (!isLongClick)
					{
						longClickCnt = longClickCnt + 1;
						if (longClickCnt > 10)//500 ms long click again will send msg
						{
							isLongClick = true;
							longClickCnt = 0;
						}
					}
				}
				else
				{
					longClickCnt = 0;
				}

				// While held, every tick posts one step, 20 per second on screen; with isNeedSend
				// toggling, about 10 of them per second reach the device.
				if (isLongClick && Press)
				{
					isNeedSend = !isNeedSend;
					Message message = new Message();
					message.what = MSG_SET_COLOR;
					mHandler.sendMessage(message);
				}

				timeCnt++;
				if (timeCnt >= 40)
				{
					Message message = new Message();
					message.what = MSG_TWO_SECONDS;
					mHandler.sendMessage(message);
					timeCnt = 0;
				}
			}
		}, 0, 50);
	}

	class MsgCallBack implements Handler.Callback
	{
		/**
		 * Always returns true, marking every message as handled, including unknown codes.
		 */
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case ENTER_SET_ERROR:
					Toast.makeText(getBaseContext(), R.string.armpi_fpv_toast_4, Toast.LENGTH_LONG).show();
					break;
				case GET_COLOR_LIST_ERROR:
					Toast.makeText(getBaseContext(), R.string.get_color_list_erro, Toast.LENGTH_LONG).show();
					break;
				case GET_COLOR_RANGE_ERROR:
					Toast.makeText(getBaseContext(), R.string.get_color_range_erro, Toast.LENGTH_LONG).show();
					break;
				case SAVE_ERROR:
					Toast.makeText(getBaseContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
					break;
				case SAVE_SUCCESS:
					Toast.makeText(getBaseContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
					break;
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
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
				case MSG_TWO_SECONDS:
					// client is null between onPause and the next onResume, so no heartbeat is
					// sent then.
					if (client != null && client.isOpen()) {
						client.send(JSONutils.Heartbeat_data("call_service", "lab_config_manager/heartbeat", "true"));
					}
					break;
				case MSG_SHOW_THRESHOLD:
					String videoUrl = "http://" + _deviceIp ;
					// The second view shows the device's processed result image rather than the
					// raw camera feed.
					videoUrl = videoUrl + ":8080/stream?topic=/lab_config_manager/image_result";

					colorVideoView.loadUrl(videoUrl);
					// The initial scale is a percentage, the smaller of a height fit and a width
					// fit; for example a 1080 high, 1920 wide screen gives (540 - 10) * 100 / 360
					// ≈ 147.2 and 1920 * 200 / 3200 = 120, so 120 is used.
					double screenScale = Math.min((MainActivity.screenHigh/2-10)*100.0 /360.0, MainActivity.screenWidth*100.0 *2/3200.0);
					colorVideoView.setInitialScale((int)screenScale);
					break;

			}
			return true;
		}
	}
	
	@SuppressLint({ "ClickableViewAccessibility", "SetJavaScriptEnabled" })
	@Override
	protected void onResume() 
	{
		String videoUrl = "http://" + _deviceIp ;
		videoUrl = videoUrl + ":8080/stream?topic=/camera/rgb/image_raw";

		mVideoView.loadUrl(videoUrl);
		double screenScale = Math.min((MainActivity.screenHigh/2-10)*100.0 /360.0, MainActivity.screenWidth*100.0 *2/3200.0);
		mVideoView.setInitialScale((int)screenScale);
		
		stopFlag = false;
		// Each resume builds a new client; onPause closed and cleared the previous one.
		URI uri = URI.create("ws://"+_deviceIp+":9090");
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				handleRecvMessage(message);
			}
		};

		String sendThreadName = "sendThread";
		// Kept in a final local because client can change while connectBlocking waits off the main
		// thread; if a pause or another resume has replaced client by then, this stale connection
		// is closed and nothing is sent.
		final JWebSocketClient wsClient = client;
		new Thread(sendThreadName){
			@Override
			public void run() {
				try {
					wsClient.connectBlocking();
					if (wsClient != client) {
						wsClient.close();
					} else if (wsClient.isOpen()) {

						// Order matters: enter first, a 200 ms pause before the result stream is
						// loaded, then the color-list request, whose reply builds the color
						// buttons.
						wsClient.send(JSONutils.enter_color_threshold());
						Thread.sleep(200);

						Message message = new Message();
						message.what = MSG_SHOW_THRESHOLD;
						mHandler.sendMessage(message);

						wsClient.send(JSONutils.get_color_list_data());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		super.onResume();
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setVideoViewTouch()
	{
		// A touch in the top fifth of the screen height shows the title bar, e.g. y < 384 on a
		// 1920 pixel tall screen; returning true consumes every touch on the layout.
		allLayout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				float y =  event.getY();
				if (y < (int)(height/5)) {
					titleLayout.setVisibility(View.VISIBLE);
					synchronized (JetHexaProSetThresholdActivity.this) { cntTitle = 0; }
				}
				Log.d("tellavan", "y = " + y+"     height = "+height);
				return true;
			}
		});
		// Both video views show the title bar on touch but return false so the WebView still
		// receives the event.
		mVideoView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (JetHexaProSetThresholdActivity.this) { cntTitle = 0; }
				return false;
			}
		});

		colorVideoView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				titleLayout.setVisibility(View.VISIBLE);
				synchronized (JetHexaProSetThresholdActivity.this) { cntTitle = 0; }
				return false;
			}
		});
	}

	/**
	 * Gives a 30 ms buzz when a step button is pressed at the edge of the 0..255 range.
	 */
	private void playVibrator() {
		if (null != mVibrator) {
			mVibrator.vibrate(30);
		}
	}

	/**
	 * Called on the socket's thread. A reply lacking "service" or "result", or a success lacking
	 * "values", throws JSONException, which is logged and the reply dropped. serviceIndex numbers
	 * differ between the two branches, e.g. 3 is the save failure but the stash success.
	 */
	private void handleRecvMessage(String message) {
		try {
			int serviceIndex = -1;
			JSONObject jsonObject = new JSONObject(message);
			String serviceName = jsonObject.getString("service");
			Log.d("tellavan", jsonObject.toString());
			Boolean isExecuteSuccess = jsonObject.getBoolean("result");
			Message msg = new Message();

			// On failure only the four services listed get a toast; a failed stash or an unknown
			// service falls through silently.
			if (!isExecuteSuccess){
				switch (serviceName){
					case ENTER_COLOR_THRESHOLD:
						serviceIndex = 0;
						break;

					case GET_COLOR_NAME:
						serviceIndex = 1;
						break;

					case GET_COLOR_RANGE:
						serviceIndex = 2;
						break;

					case SAVE_TO_DISK:
						serviceIndex = 3;
						break;
				}
				switch (serviceIndex) {
					case 0:
						msg.what = ENTER_SET_ERROR;
						mHandler.sendMessage(msg);
						break;
					case 1:
						msg.what = GET_COLOR_LIST_ERROR;
						mHandler.sendMessage(msg);
						break;
					case 2:
						msg.what = GET_COLOR_RANGE_ERROR;
						mHandler.sendMessage(msg);
						break;
					case 3:
						msg.what = SAVE_ERROR;
						mHandler.sendMessage(msg);
						break;
				}
				return;
			}else {
				JSONObject values = jsonObject.getJSONObject("values");

				switch (serviceName) {
					case ENTER_COLOR_THRESHOLD:
						serviceIndex = 0;
						break;

					case GET_COLOR_NAME:
						serviceIndex = 1;
						break;

					case GET_COLOR_RANGE:
						serviceIndex = 2;
						break;

					case STASH_RANGE:
						serviceIndex = 3;
						break;

					case SAVE_TO_DISK:
						serviceIndex = 4;
						break;
				}

				switch (serviceIndex) {
					case 0:
						// Success of the enter request needs no action here.
						break;
					case 1:
						JSONArray parms = values.getJSONArray("color_names");
						if (parms != null) {
							setColorsView(parms);
						}
						break;
					case 2:
						JSONArray maxparams = values.getJSONArray("max");
						JSONArray minparams = values.getJSONArray("min");
						// The range is applied only when both arrays hold exactly three numbers,
						// L, A and B.
						if (maxparams.length() == 3 && minparams.length() == 3) {
							setMinMaxRange(minparams, maxparams);
						}
						break;

					// Success of either the stash or the save step shows the same success toast,
					// so one save tap can show it twice.
					case 3:
					case 4:
						msg.what = SAVE_SUCCESS;
						mHandler.sendMessage(msg);
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds both lists in a fixed order whatever order the device sends; names outside the five
	 * known colors are ignored. For example ["red","blue"] gives blue_btn tagged 0 and red_btn
	 * tagged 1, with thresholdColors ["blue","red"].
	 */
	private void setColorsView(JSONArray parms){ 
		Log.d("tellavan", "setColorsView:"+parms.toString());
		try {
			String colors[] = new String[parms.length()];
			for (int i=0;i<parms.length();i++){
				colors[i] = parms.getString(i);
			}
			thresholdColors.clear();
			rgbBtn.clear();

			if (Arrays.asList(colors).contains("blue")) {
				rgbBtn.add((ImageButton) findViewById(R.id.blue_btn));
				// setTag receives an int, boxed as Integer, which updateColors' click listener
				// unboxes.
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
			// Visibility and listeners are left to the main thread through MSG_UPDATE_COLOR.
			Message msg = new Message();
			msg.what = MSG_UPDATE_COLOR;
			mHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 }

	/**
	 * Shows each reported color's button, makes a click select that color, and selects the first
	 * one by default, which also requests its range.
	 */
	private void updateColors(){
		for (int i = 0; i < rgbBtn.size(); i++) {
			rgbBtn.get(i).setVisibility(View.VISIBLE);
			rgbBtn.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tag = (int) v.getTag();
					setBtnAnimation(tag);
				}
			});
		}

		if (!rgbBtn.isEmpty()) {
			setBtnAnimation(0);
		}
	}

	/**
	 * Index 0, 1 and 2 of each array are L, A and B; the values are posted to the main thread
	 * rather than shown here.
	 */
	private void setMinMaxRange(JSONArray minparam, JSONArray maxparam) {		
		try {
			L_min_value = minparam.getInt(0);
			A_min_value = minparam.getInt(1);
			B_min_value = minparam.getInt(2);

			L_max_value = maxparam.getInt(0);
			A_max_value = maxparam.getInt(1);
			B_max_value = maxparam.getInt(2);
			Message msg = new Message();
			msg.what = MSG_UPDATE_COLOR_VALUE;
			mHandler.sendMessage(msg);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After showing the fetched range it sends the same six values straight back, unless
	 * isNeedSend is currently false.
	 */
	private void updateColorValue(){
		L_min.setText(String.valueOf(L_min_value));
		A_min.setText(String.valueOf(A_min_value));
		B_min.setText(String.valueOf(B_min_value));

		L_max.setText(String.valueOf(L_max_value));
		A_max.setText(String.valueOf(A_max_value));
		B_max.setText(String.valueOf(B_max_value));
		
		sendColorValue();
	}
	
	/**
	 * Closes the socket before setting stopFlag; the timer keeps running but does nothing until
	 * onResume clears the flag.
	 */
	@Override
	protected void onPause() 
	{
		disconnectAllSocket();
		stopFlag = true;
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Each WebView is loaded with an empty page and its cache cleared before being destroyed.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		colorVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		colorVideoView.clearCache(true);
		colorVideoView.destroy();
		disconnectAllSocket();

		// Cancelling the timer and dropping queued messages keeps any tick or reply from touching
		// views after destruction.
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * client is cleared in finally even when close throws, so every later null check skips
	 * sending.
	 */
	private void disconnectAllSocket() {
		try {
			if (client != null) {

				client.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			client = null;
		}
	}

	/**
	 * Animates only the chosen color button, records the choice, and asks the device for that
	 * color's range; the reply fills the six fields. index must be valid for thresholdColors,
	 * which holds when it comes from a button tag.
	 */
	private void setBtnAnimation(int index) {
		Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.rgb_btn_anim);

		for (int i = 0; i < rgbBtn.size(); i++) {
			if (i == index) {
				rgbBtn.get(i).startAnimation(mAnimation);
			} else {
				rgbBtn.get(i).clearAnimation();
			}
		}
		selectColorIndex = index;

		if (client != null && client.isOpen()) {
			client.send(JSONutils.get_color_threshold_data(thresholdColors.get(selectColorIndex)));
		}
	}

	/**
	 * Arguments go in the order L min, L max, A min, A max, B min, B max, sending all six values
	 * even when only one changed.
	 */
	private void sendColorValue(){
		if (!isNeedSend)
			return;
		if (client != null && client.isOpen()) {
			client.send(JSONutils.change_color_value(L_min_value, L_max_value, A_min_value, A_max_value, B_min_value, B_max_value));
		}
	}

	/**
	 * Sends two requests in order, the first naming the selected color; the replies to the stash
	 * and save services produce the toasts. Nothing is sent when no colors are known or the socket
	 * is closed.
	 */
	private void saveSettings(){
		if (client != null && client.isOpen() && !thresholdColors.isEmpty()) {
			client.send(JSONutils.save1_color_threshold_data(thresholdColors.get(selectColorIndex)));
			client.send(JSONutils.save2_color_threshold_data());
		}
	}

	/**
	 * An even setRgbBtnIndex lowers its field by one and an odd one raises it, within 0..255. At a
	 * limit it vibrates without changing or sending, e.g. L max at 255 with index 3 stays 255.
	 */
	public void setColorThreshold() {
		switch (setRgbBtnIndex) {
		case 0:
			if (L_min_value > 0) {
				L_min_value = L_min_value - 1;
				L_min.setText(String.valueOf(L_min_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 1:
			if (L_min_value < 255) {
				L_min_value = L_min_value + 1;
				L_min.setText(String.valueOf(L_min_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 2:
			if (L_max_value > 0) {
				L_max_value = L_max_value - 1;
				L_max.setText(String.valueOf(L_max_value));
				sendColorValue();
			}
			else {
				playVibrator();
			}
			break;
		case 3:
			if (L_max_value < 255) {
				L_max_value = L_max_value + 1;
				L_max.setText(String.valueOf(L_max_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 4:
			if (A_min_value > 0) {
				A_min_value = A_min_value - 1;
				A_min.setText(String.valueOf(A_min_value));
				sendColorValue();
			}
			else {
				playVibrator();
			}
			break;
		case 5:
			if (A_min_value < 255) {
				A_min_value = A_min_value + 1;
				A_min.setText(String.valueOf(A_min_value));

				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 6:
			if (A_max_value > 0) {
				A_max_value = A_max_value - 1;
				A_max.setText(String.valueOf(A_max_value));

				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 7:
			if (A_max_value < 255) {
				A_max_value = A_max_value + 1;
				A_max.setText(String.valueOf(A_max_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 8:
			if (B_min_value > 0) {
				B_min_value = B_min_value - 1;
				B_min.setText(String.valueOf(B_min_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 9:
			if (B_min_value < 255) {
				B_min_value = B_min_value + 1;
				B_min.setText(String.valueOf(B_min_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 10:
			if (B_max_value > 0) {
				B_max_value = B_max_value - 1;
				B_max.setText(String.valueOf(B_max_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		case 11:
			if (B_max_value < 255) {
				B_max_value = B_max_value + 1;
				B_max.setText(String.valueOf(B_max_value));
				sendColorValue();
			}else {
				playVibrator();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tells the device to leave threshold mode if the socket is open, then finishes without the
	 * default back handling.
	 */
	public void onBackPressed() {
		if (client != null && client.isOpen()) {
			client.send(JSONutils.exit_color_threshold());
		}
		finish();
	}

	/**
	 * Dispatches by view id; the left button behaves like back, and saving only sends the
	 * requests, with success or failure shown later from the replies.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			if (client != null && client.isOpen()) {
				client.send(JSONutils.exit_color_threshold());
			}
			finish();
			break;

		case R.id.instruction_btn:
			ThresholdInstruction.createDialog(getFragmentManager());
			break;

		case R.id.contact_button:
			ContactDialog.createDialog(getFragmentManager());
			break;

		case R.id.save_btn:
			saveSettings();
			break;

		case R.id.hide_view:
			titleLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

}
