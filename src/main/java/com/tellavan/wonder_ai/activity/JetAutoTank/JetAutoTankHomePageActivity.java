/*
 * Builds a horizontal menu of five feature tiles for one robot, identified by the device id and IP
 * passed in the launching intent. onCreate reads those two extras and then fills the strip through
 * movicetype. Each tile's click starts a feature screen and forwards the same two extras. onClick
 * handles the header buttons by view id: back, contact and settings.
 */
package com.tellavan.wonder_ai.activity.JetAutoTank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.JetAuto.JetAutoArActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoDriveActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoObjectTrackingActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetAutoTankHomePageActivity extends Activity {
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setBtn;

    /**
     * These two arrays are parallel with movicetypes_string: tile i shows image i and title i, and
     * i also picks the switch case in the click listener. The order must match that switch, and
     * the title array must be at least as long, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private int[] movicetypes = new int[]{R.drawable.jetauto_control, R.drawable.jettank_radar, R.drawable.object_traking, R.drawable.jetauto_line_follow, R.drawable.jetauto_ar};
    private int[] movicetypes_string = new int[]{R.string.ros_car_title1, R.string.ros_car_title2, R.string.ros_car_title4, R.string.ros_car_title5, R.string.ros_car_title6};

    /**
     * These start empty but are overwritten in onCreate. getStringExtra returns null for a missing
     * extra, so a null can be forwarded to every screen launched from here.
     */
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);
        setBtn = (ImageButton) findViewById(R.id.set_button);
        // The settings button is hidden before anything else is set up, so the set_button branch
        // of onClick does not run through this button while it stays GONE.
        setBtn.setVisibility(View.GONE);
        //获取上一个页面传入的数据
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        // This must be assigned before movicetype runs, because every tile is inflated against and
        // added to this layout.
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


    /**
     * 功能列表
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the parent with attachToRoot false gives the item layout params from the
            // LinearLayout without attaching it. The addView call below does the attaching, so
            // each tile is added exactly once.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView tv = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            tv.setText(movicetypes_string[i]);

            linearLayout.addView(view);
            // The loop index is stored as a boxed Integer so one listener body can tell the tiles
            // apart. For example, the third tile gets tag 2, which the switch sends to object
            // tracking.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    int n = (int) v.getTag();
                    // Only tags 0 to 4 start a screen; any other value falls through and the click
                    // does nothing.
                    switch (n) {
                        case 0://控制
                            intent.setClass(getBaseContext(), JetAutoTankControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1://雷达
                            intent.setClass(getBaseContext(), JetAutoTankRadarActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 2://色块追踪
                            intent.setClass(getBaseContext(), JetAutoObjectTrackingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3: //巡线
                            intent.setClass(getBaseContext(), JetAutoDriveActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 4: //AR
                            intent.setClass(getBaseContext(), JetAutoArActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                    }
                }
            });

        }
    }

    public void onClick(View v) {
        // This dispatches on the clicked view's id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                // The dialog is shown through the framework FragmentManager of this Activity, not
                // a support-library one.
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
