/*
 * Builds a horizontal row of feature tiles for a tracked rover robot and starts the matching
 * screen when a tile's image is tapped. Each tile comes from two parallel arrays, one of images
 * and one of titles. onCreate reads the device id and IP from the launching intent, and every
 * screen this activity opens receives them unchanged as "deviceid" and "deviceip" extras. The tile
 * index, stored as the image's tag, is the only link between a tile and its destination, so the
 * array order and the switch cases in movicetype must stay in step.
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

public class JetRoverTankHomePageActivity extends Activity {


    /**
     * Tile images. Position i here pairs with position i in movicetypes_string and with case i in
     * the click switch, so all three must be reordered together.
     */
    private int[] movicetypes = new int[]{
                    R.drawable.jetauto_control,
                    R.drawable.jetrover_tank_radar,
                    R.drawable.object_traking,
                    R.drawable.jetauto_line_follow,
                    R.drawable.gesture,
                    R.drawable.jetauto_ar};
    /**
     * Tile titles, one per image. The loop indexes this array using the image array's length, so
     * it must hold at least as many entries as movicetypes.
     */
    private int[] movicetypes_string = new int[]{
                    R.string.ros_car_title1,
                    R.string.ros_car_title2,
                    R.string.ros_car_title4,
                    R.string.ros_car_title5,
                    R.string.gesture_control,
                    R.string.ros_car_title6,
    };

    private ImageButton setBtn;

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;


    /**
     * Replaced in onCreate by the intent extras; getStringExtra returns null when an extra is
     * absent, and that null replaces these empty defaults.
     */
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);

        setBtn = (ImageButton) findViewById(R.id.set_button);
        // The settings button from the shared layout is hidden on this screen.
        setBtn.setVisibility(View.GONE);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        // 得到一个LayoutInfalter对象用来导入布局
        layoutInflater = LayoutInflater.from(this);
        // Tiles are built once per activity instance; a recreated activity builds them again into
        // its new layout.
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
     * Inflates one item view per image, fills in its image and title, appends it to the row and
     * attaches a click listener that switches on the tile index. Indices 2 and 3 open the JetAuto
     * tracking and drive screens, and the other indices open JetRover screens.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the row as parent with attachToRoot false gives the item the row's layout
            // parameters without attaching it, so the addView below adds it exactly once.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = (TextView) view.findViewById(R.id.horizon_te);

            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);

            linearLayout.addView(view);

            //设置监听
            imageView.setTag(i);
            // The tag set just above carries the loop index into this listener, which reads it
            // back with an int cast.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // index runs from 0 to 5 for the six tiles; an index without a case leaves the
                    // intent unused and starts nothing.
                    int index = (int) v.getTag();
                    switch (index) {
                        case 0:
                            // Tile 0 chooses its control screen by device id: an id containing
                            // "ROS2" opens the ROS2 control screen, and any other id opens the
                            // other control screen.
                            if (_deviceId.contains("ROS2")) {
                                intent.setClass(getBaseContext(), JetRoverTankROS2ControlActivity.class);
                            } else {
                                intent.setClass(getBaseContext(), JetRoverTankControlActivity.class);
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
                    }
                }
            });
        }

    }

    /**
     * Handles the header buttons: the left button finishes, the contact button opens the shared
     * contact dialog, and the settings button opens SetThresholdActivity with the same two extras.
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
