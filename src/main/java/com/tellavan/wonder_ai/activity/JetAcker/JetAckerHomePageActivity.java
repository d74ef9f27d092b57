/*
 * Shows a horizontal row of feature tiles for one robot device and opens the matching screen when
 * a tile is tapped, passing on the device id and IP that arrived with the launching intent.
 * onCreate reads those two extras, hides the settings button and then calls movicetype. movicetype
 * inflates one tile per image and caption pair and tags each image with its index. The tile's
 * click listener switches on that tag to choose the target activity.
 */
package com.tellavan.wonder_ai.activity.JetAcker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.JetRover.JetRoverArActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoDriveActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoObjectTrackingActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetAckerHomePageActivity
    extends Activity {

  private LinearLayout linearLayout;
  private LayoutInflater layoutInflater;
  private ImageButton setBtn;
  /**
   * movicetypes and movicetypes_string are parallel arrays. Index i gives tile i its image and
   * caption, and the same i becomes its tag and switch case, so reordering one array without the
   * other or the switch mismatches icon, caption and destination.
   */
  private int[] movicetypes = { R.drawable.jetauto_control, R.drawable.jetacker_radar, R.drawable.object_traking,
      R.drawable.jetauto_line_follow, R.drawable.jetauto_ar };
  private int[] movicetypes_string = { R.string.ros_car_title1, R.string.ros_car_title2, R.string.ros_car_title4,
      R.string.ros_car_title5, R.string.ros_car_title6 };

  /**
   * Overwritten in onCreate by getStringExtra, which returns null for a missing key, so these
   * empty defaults do not survive a missing extra.
   */
  private String _deviceId = "";
  private String _deviceIp = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_jetmax_home_page);
    setBtn = (ImageButton)findViewById(R.id.set_button);
    // While this button stays hidden, the set_button case in onClick cannot be reached through it.
    setBtn.setVisibility(View.GONE);
    Intent intent = getIntent();
    _deviceId = intent.getStringExtra("deviceid");
    _deviceIp = intent.getStringExtra("deviceip");
    linearLayout = (LinearLayout)findViewById(R.id.id_hsll);
    layoutInflater = LayoutInflater.from(this);
    // Must run after linearLayout and layoutInflater are assigned, because movicetype uses both.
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
    for (int i = 0; i < movicetypes.length; i++) {
      // Passing the parent with attachToRoot false gives the tile the parent's layout params
      // without attaching it. addView below then attaches it.
      View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
      ImageView img = (ImageView)view.findViewById(R.id.horizon_img);
      TextView text = (TextView)view.findViewById(R.id.horizon_te);
      img.setImageResource(movicetypes[i]);
      text.setText(movicetypes_string[i]);
      linearLayout.addView(view);
      // The index is stored as an Integer and unboxed by the cast in onClick. For example, the
      // third tile carries tag 2 and opens JetAutoObjectTrackingActivity.
      img.setTag(i);
      img.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          int position = (int)v.getTag();
          switch (position) {
            case 0:
              // Any device id containing "ROS2" selects the ROS2 control screen; every other id
              // gets the standard one.
              if (_deviceId.contains("ROS2")) {
                intent.setClass(getBaseContext(), JetAckerROS2ControlActivity.class);
              } else {
                intent.setClass(getBaseContext(), JetAckerControlActivity.class);
              }
              intent.putExtra("deviceid", _deviceId);
              intent.putExtra("deviceip", _deviceIp);
              startActivity(intent);
              break;
            case 1:
              intent.setClass(getBaseContext(), JetAckerRadarActivity.class);
              intent.putExtra("deviceid", _deviceId);
              intent.putExtra("deviceip", _deviceIp);
              startActivity(intent);
              break;
            case 2:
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
              intent.setClass(getBaseContext(), JetRoverArActivity.class);
              intent.putExtra("deviceid", _deviceId);
              intent.putExtra("deviceip", _deviceIp);
              startActivity(intent);
              break;

            default:
              break;
          }
        }
      });
    }
  }

  /**
   * Dispatches header buttons by view id: the back button closes this screen, the contact button
   * shows ContactDialog, and the settings button opens SetThresholdActivity with the same two
   * extras.
   */
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.left_button:
        this.finish();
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

      default:
        break;
    }
  }
}
