/*
 * Shows the feature menu for one connected robot. It builds a row of tiles from two parallel
 * arrays, one with images and one with labels. Each tile launches a feature screen and passes on
 * the device id and IP this page received.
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

public class JetRoverHomePageActivity extends Activity {
    private ImageButton setBtn;
    /**
     * Must stay parallel to movicetypes_string. Each index is also the case number in the click
     * switch, so a new tile needs an entry in both arrays and a matching case.
     */
    private int[] movicetypes = new int[]{R.drawable.jetauto_control, R.drawable.jetrover_radar, R.drawable.object_traking, R.drawable.jetauto_line_follow, R.drawable.gesture, R.drawable.jetauto_ar};
    private int[] movicetypes_string = new int[]{R.string.ros_car_title1, R.string.ros_car_title2, R.string.ros_car_title4, R.string.ros_car_title5, R.string.gesture_control, R.string.ros_car_title6};
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private String _deviceId = "";
    private String _deviceIp = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);
        // 初始化控件
        setBtn = (ImageButton) findViewById(R.id.set_button);
        // The settings button is hidden on this page, so its case in onClick runs only if the
        // button is made visible again.
        setBtn.setVisibility(View.GONE);
        Intent intent = getIntent();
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
        for (int i = 0; i < movicetypes.length; i++) {
            // Inflated without attaching, so that addView below adds the tile exactly once to the
            // row.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView movicetypePic = view.findViewById(R.id.horizon_img);
            TextView movicetypeName = view.findViewById(R.id.horizon_te);
            movicetypePic.setImageResource(movicetypes[i]);
            movicetypeName.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tile index is stored as the tag because the shared listener reads it back to
            // pick the destination screen.
            movicetypePic.setTag(i);
            movicetypePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    switch ((int) v.getTag()) {
                        case 0:
                            // Ids containing "ROS2" open the ROS2 control screen; every other id
                            // opens the standard mecanum control screen.
                            if(_deviceId.contains("ROS2")){
                                intent.setClass(getBaseContext(), JetRoverMecanumROS2ControlActivity.class);
                            }else{
                                intent.setClass(getBaseContext(), JetRoverMecanumControlActivity.class);
                            }
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), JetRoverRadarActivity.class);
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
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Handles the title-bar buttons: back finishes this page, contact opens the dialog, and
     * settings opens the threshold screen with the same device extras.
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
