/*
 * Shows the device's calibration image stream in a WebView and drives a calibration service over a
 * WebSocket on port 9090. onResume loads the stream, connects on a background thread and sends the
 * mode-enter message. onPause sends mode-exit and closes the socket, so every resume builds a
 * fresh client. A 50 ms Timer thread posts messages to a main-thread Handler that hides the title
 * bar after inactivity and sends heartbeats, skipping its work while stopFlag marks the activity
 * as paused.
 */
package com.tellavan.wonder_ai.activity.JetMaxPro;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;


public class JetMaxProPositonActivity extends Activity implements View.OnClickListener {
	private RelativeLayout titleLayout;
	private String url;
	private WebView mVideoView;
	private LinearLayout videoLayout;
	private String _deviceIp = "";
	private int timerCnt = 0;
	private int Heartbeat = 0;
	private boolean m_TaskFlag;
	private Bitmap bmp;
	private TextView titleText;
	/**
	 * selectMode holds the current choice and selectModeBck the last confirmed one; the play-type
	 * result messages commit or restore between them.
	 */
	private int selectMode = 0, selectModeBck = 0;
	private FileOutputStream photofile;
	private int cntTitle = 0;
	Timer timerShow = new Timer();
	private boolean stopFlag = false;
    /**
     * Service name shared by the mode-enter, mode-exit and heartbeat messages, so all three
     * address the same mode.
     */
    private String service = "calibration";

	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE = 2;
	public static final int MSG_SEND_TASK = 3;
	public static final int MSG_HIDE_ATTITUDE = 4;

	public static final int MSG_HALF_SECOND = 5;
	public static final int MSG_DISTANCE_UPDATA = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL = 8;

	private Handler mHandler;
    JWebSocketClient client;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jetmaxpro_position);

		// The Handler is bound to the main thread's looper, so messages posted from the timer
		// thread are handled where views may be changed.
		mHandler = new Handler(new MsgCallBack());
		
		titleLayout = (RelativeLayout) findViewById(R.id.titleView);

		// get the control of the element in video layout
		mVideoView = (WebView) findViewById(R.id.video);
		// Initial scale in percent is the smaller of two fits: screen height less 150 over video
		// height, and 7/9 of screen width over video width. E.g. height 1080 and video height 480
		// give 193.75, width 2340 and video width 640 give 284.4, so setInitialScale gets 193.
		double zoomX = ((double) (MainActivity.screenHigh-150)) * 100f / (double)MainActivity.videoHeight;
		double zoomY = ((double) MainActivity.screenWidth) * 100f * 7 / (double)(MainActivity.videoWidth * 9);
		double zoom = Math.min(zoomX, zoomY);
		mVideoView.setInitialScale((int)zoom);
		
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.position);
		videoLayout = (LinearLayout) findViewById(R.id.video_layout);
		
		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		
		setVideoViewTouch();

		// periodic timer driving the title timeout, task flag and heartbeat
		SetTimerTaskShowHide();
		
	}

	@Override
	protected void onResume() {
		
		url = "http://";
		url += _deviceIp;
		url += ":8080/stream?topic=/calibration/image_result";
		mVideoView.loadUrl(url);

		stopFlag = false;

		URI uri = URI.create("ws://"+_deviceIp+":9090");
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
			}
		};
		// The captured copy lets the thread tell whether onPause or a later onResume replaced
		// client while connectBlocking was waiting.
		final JWebSocketClient c = client;
		//客户端连接服务端
		new Thread("sendThread") {
			@Override
			public void run() {
				try {

					// Blocks until the handshake ends, which is why this runs off the main thread.
					c.connectBlocking();
					// A connection that is no longer current is closed instead of entering the
					// mode, so only the live client sends modeEnter.
					if (c != client) {
						c.close();
					} else if (c.isOpen()) {

						c.send(JSONutils.modeEnter(service));
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Mode exit is sent before disconnectAllSocket closes the socket; in the other order it
		// could not go out.
		if (client!= null && client.isOpen()) {

			client.send(JSONutils.modeExit(service));
		}

		disconnectAllSocket();
		// Only pauses the timer's work; the Timer keeps firing until onDestroy cancels it.
		stopFlag = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Loading empty content stops the stream before the WebView is destroyed and the field
		// nulled.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		timerShow.cancel();
		// Drops queued messages so none reaches MsgCallBack after the views are released.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void setVideoViewTouch() {
		// Show TitleLayout when click the Video's imageView
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				// Locked because the timer thread increments the same counter.
				synchronized (JetMaxProPositonActivity.this) { cntTitle = 0; }
				return true;
			}
		});
	}

	private void disconnectAllSocket(){
		try {
			if (client != null)
				client.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared even if close throws, so later checks see no client.
			client = null;
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		case R.id.contact_button:
			ContactDialog.createDialog(getFragmentManager());
			break;
		case R.id.video_take_photo:
			if (DisplayUtils.getBitmap(mVideoView))
				Toast.makeText(getBaseContext(),
						getString(R.string.video_take_photo_text)
								+ SearchDeviceActivity.photofile_path,
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getBaseContext(), R.string.save_photo_fail,
						Toast.LENGTH_LONG).show();
			break;
		case R.id.first_step_btn:
			// The start request goes out only over an open socket; otherwise the tap does nothing.
			if (client != null && client.isOpen()) {

				client.send(JSONutils.send("call_service", "calibration/start"));
			}
			break;
		}
	}
	
	private void SetTimerTaskShowHide(){
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if(stopFlag == true )
					return ;
				
				synchronized (JetMaxProPositonActivity.this) {
				if (titleLayout.getVisibility() == View.VISIBLE) {		
					cntTitle++;
					// Counts 50 ms ticks: more than 500 means about 25 seconds without a touch
					// before the title is hidden.
					if (cntTitle > 500) {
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
				// Every sixth tick, about 300 ms, posts MSG_HALF_SECOND.
				if( timerCnt >= 6 ){
					msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}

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
				Heartbeat++;
				// The seventh MSG_HALF_SECOND triggers a heartbeat, about 7 × 300 ms = 2.1 s
				// between sends, skipped while the socket is not open.
				if( Heartbeat > 6 ) {
					if (client!= null && client.isOpen()) {

						client.send(JSONutils.sendHeartBeat(service));
					}
					Heartbeat = 0;
				}
				break;
			case MSG_PLAYTYPE_SUCCESS:
				// Success keeps the new selection as the fallback; failure reverts to it.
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
