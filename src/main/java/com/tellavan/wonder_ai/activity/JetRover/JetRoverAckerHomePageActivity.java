/*
 * Builds a horizontal row of six feature tiles for the device and opens the matching activity when
 * a tile is tapped. movicetype inflates one item view per entry of two parallel arrays and tags
 * each image with its index. The click handler switches on that index to pick the target,
 * forwarding the deviceid and deviceip extras read in onCreate. The settings button is hidden, and
 * onClick handles the title-bar buttons.
 */
package com.tellavan.wonder_ai.activity.JetRover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.JetAuto.JetAutoDriveActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoObjectTrackingActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetRoverAckerHomePageActivity extends Activity {
	private ImageButton setBtn;
	private LayoutInflater layoutInflater;
	private LinearLayout linearLayout;
	/**
	 * Tile images in display order; each index is the case number in movicetype's switch, so
	 * reordering needs matching changes there and in movicetypes_string.
	 */
	private int[] movicetypes = { R.drawable.jetauto_control,
			R.drawable.jetrover_acker_radar,
			R.drawable.object_traking,
			R.drawable.jetauto_line_follow,
			R.drawable.gesture,
			R.drawable.jetauto_ar};
	/**
	 * Labels parallel to movicetypes; it needs at least as many entries, because the loop indexes
	 * both arrays by movicetypes.length.
	 */
	private int[] movicetypes_string = {
			R.string.ros_car_title1,
			R.string.ros_car_title2,
			R.string.ros_car_title4,
			R.string.ros_car_title5,
			R.string.gesture_control,
			R.string.ros_car_title6};

	private String _deviceId = "";
	private String _deviceIp = "";
	
	@Override
	protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		setContentView(R.layout.activity_jetmax_home_page);

		setBtn = (ImageButton) findViewById(R.id.set_button);
		// Hidden here, so the set_button branch of onClick runs only if the button becomes visible
		// again.
		setBtn.setVisibility(View.GONE);
		Intent intent = getIntent();
		// Both extras are forwarded unchanged to every launched activity; getStringExtra yields
		// null when the sender omitted one, and case 0 calls contains on the id.
		_deviceId = intent.getStringExtra("deviceid");
		_deviceIp = intent.getStringExtra("deviceip");
		
		linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
		layoutInflater = LayoutInflater.from(this);
		
		movicetype();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void movicetype() {
		int count = movicetypes.length;
		for (int i = 0; i < count; i++) {
			// With attachToRoot false the item itself is returned, so it can be filled in before
			// addView appends it after the earlier tiles.
			View view = layoutInflater.inflate(
					R.layout.item_in_vision_play, linearLayout, false);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.horizon_img);
			TextView textView = (TextView) view.findViewById(R.id.horizon_te);
			imageView.setImageResource(movicetypes[i]);
			textView.setText(movicetypes_string[i]);
			linearLayout.addView(view);
			// The index tag lets one listener body tell which tile was tapped.
			imageView.setTag(i);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					switch ((Integer) v.getTag()) {
					case 0:
						// Ids containing ROS2 get the ROS2 control screen; any other id gets the
						// classic one.
						if (_deviceId.contains("ROS2"))
							intent.setClass(getBaseContext(), JetRoverAckerROS2ControlActivity.class);
						else
							intent.setClass(getBaseContext(), JetRoverAckerControlActivity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 1:
						intent.setClass(getBaseContext(), JetRoverAckerRadarActivity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 2:
						// Object tracking and line following reuse the JetAuto screens with the
						// same extras.
						intent.setClass(getBaseContext(), JetAutoObjectTrackingActivity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 3:
						intent.setClass(getBaseContext(), JetAutoDriveActivity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 4:
						intent.setClass(getBaseContext(), JetRoverGestureControlActivity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					case 5:
						intent.setClass(getBaseContext(), JetRoverArActivity.class);
						intent.putExtra("deviceid", _deviceId);
						intent.putExtra("deviceip", _deviceIp);
						startActivity(intent);
						break;
					// Tags run 0 to 5, so a seventh array entry would show a tile that opens
					// nothing.
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Back finishes, contact opens the dialog, and settings opens SetThresholdActivity with the
	 * same device extras.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.contact_button:
			ContactDialog.createDialog(getFragmentManager());
			break;
		case R.id.set_button:
			Intent intent = new Intent();
			intent.setClass(getBaseContext(), SetThresholdActivity.class);
			intent.putExtra("deviceid", _deviceId);
			intent.putExtra("deviceip", _deviceIp);
			startActivity(intent);
			break;
		}
	}
}
