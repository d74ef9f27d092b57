/*
 * Builds a home screen for an arm device: a horizontal row of seven image tiles, each of which
 * opens a feature screen, plus back, contact and settings buttons. onCreate reads the device id
 * and IP from the launching Intent into two fields. It then fills the row through movicetype, so
 * the container and inflater must be set before that call. Each tile stores its index as a tag,
 * and its click handler turns that index, together with substrings of the device id, into a target
 * activity. Every launch forwards the same "deviceid" and "deviceip" extras.
 */
package com.tellavan.wonder_ai.activity.JetArm.Starter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProColorPalletizingActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProColorSortingActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProGarbageClassificationActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProObjectTrackActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProPositonActivity;
import com.tellavan.wonder_ai.activity.JetMaxProThresholdActivity;
import com.tellavan.wonder_ai.activity.JetArm.chassis.JetArmROS2MecanumControlActivity;
import com.tellavan.wonder_ai.activity.JetArm.chassis.JetArmROS2TrackControlActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetArmStarterHomePageActivity extends Activity {
    /**
     * Parallel to movicetypes_string: index i pairs a drawable with its label, and the same index
     * is the tag that picks a switch case in movicetype. Adding a tile means extending both arrays
     * and adding a case; the loop runs over this array's length, so the label array must be at
     * least as long.
     */
    private int[] movicetypes = new int[]{R.drawable.position, R.drawable.control,
            R.drawable.object_sort, R.drawable.gesture, R.drawable.object_traking,
            R.drawable.garbage_classification, R.drawable.palletizing};
    private int[] movicetypes_string = new int[]{R.string.position,R.string.phone_control,
            R.string.object_sorting,R.string.gesture_control, R.string.object_track,
            R.string.garbage_classification, R.string.color_palletizing};
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setBtn;
    /**
     * Filled from the launching Intent in onCreate and passed unchanged to every screen opened
     * from here. The click handlers call contains on _deviceId, so the Intent must supply a
     * "deviceid" extra.
     */
    private String _deviceId = "";
    private String _deviceIp = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);
        setBtn = (ImageButton)findViewById(R.id.set_button);
        setBtn.setVisibility(View.VISIBLE);
        final Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        // Both the row container and the inflater are used by movicetype, so these assignments
        // must stay ahead of that call.
        linearLayout=(LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater=LayoutInflater.from(this);
        movicetype();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 程序暂停处理
     */
    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Inflates one item view per drawable, sets its image and label, and appends it to the row in
     * array order, so the tile order on screen matches the index order.
     */
    public void movicetype(){
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing false makes inflate return the item's own root, so the findViewById calls
            // below search only this item, and addView attaches it exactly once. Passing the
            // parent still lets the parent's layout parameters apply.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView horizon_img = (ImageView)view.findViewById(R.id.horizon_img);
            TextView horizon_te = (TextView)view.findViewById(R.id.horizon_te);
            horizon_img.setImageResource(movicetypes[i]);
            horizon_te.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The loop variable i is not effectively final and cannot be captured by the listener,
            // so the index travels with the view as a boxed Integer tag.
            horizon_img.setTag(i);
            horizon_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The view here is the clicked ImageView, which shadows the outer item view,
                    // so its tag is the tile index. An index with no case starts nothing.
                    switch ((int)view.getTag()){
                        case 0:
                        {
                            intent.setClass(getBaseContext(),JetMaxProPositonActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 1:
                        {
                            // Routing for the control tile, checked in order. For example, an id
                            // "X_ROS2_MECANUM" opens the Mecanum screen. An id holding both
                            // "MECANUM" and "TRACK" also goes to Mecanum, because that test comes
                            // first. A ROS2 id with neither goes to the ROS2 starter screen, and
                            // any id without "ROS2" goes to the plain starter screen.
                            if (_deviceId.contains("ROS2")) {
                                if (_deviceId.contains("MECANUM")) {
                                    intent.setClass(getBaseContext(), JetArmROS2MecanumControlActivity.class);
                                }
                                else if (_deviceId.contains("TRACK")) {
                                    intent.setClass(getBaseContext(), JetArmROS2TrackControlActivity.class);
                                }
                                else {
                                    intent.setClass(getBaseContext(), JetArmROS2StarterControlActivity.class);
                                }
                            }
                            else {
                                intent.setClass(getBaseContext(), JetArmStarterControlActivity.class);
                            }
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 2:
                        {
                            // Both substrings are required. An id with "2.0" but no "ROS2", or
                            // "ROS2" with no "2.0", falls through to the starter object sorting
                            // screen.
                            if (_deviceId.contains("ROS2") && _deviceId.contains("2.0")) {
                                intent.setClass(getBaseContext(), JetMaxProColorSortingActivity.class);
                            }
                            else {
                                intent.setClass(getBaseContext(), JetArmStarterObjectSortingActivity.class);
                            }
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 3:
                        {
                            // Unlike tiles 1 and 2, the gesture, tracking, garbage and palletizing
                            // tiles open one fixed screen whatever the device id.
                            intent.setClass(getBaseContext(), JetArmStarterGestureActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 4:
                        {
                            intent.setClass(getBaseContext(), JetMaxProObjectTrackActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 5:
                        {
                            intent.setClass(getBaseContext(), JetMaxProGarbageClassificationActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 6:
                        {
                            intent.setClass(getBaseContext(), JetMaxProColorPalletizingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }

    }

    /**
     * Handles the back, contact and settings buttons by view id. Any other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button: {
                finish();
            }
            break;
            case R.id.contact_button: {
                // Shows the contact dialog through the platform fragment manager; this screen
                // stays open underneath.
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            case R.id.set_button: {
                Intent intent = new Intent();
                // The threshold screen gets the same two device extras as the feature screens,
                // plus a "camerUrl" topic picked by whether the id contains "ROS2".
                intent.setClass(getBaseContext(), JetMaxProThresholdActivity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                if (_deviceId.contains("ROS2")) {
                    // Only the camera topic is passed, with no host or port. ROS2 devices stream
                    // the depth camera's RGB topic. Others stream the compressed USB camera topic.
                    intent.putExtra("camerUrl", "/depth_cam/rgb/image_raw");
                }
                else {
                    intent.putExtra("camerUrl", "/usb_cam/image_raw&type=ros_compressed");
                }
                startActivity(intent);
            }
            break;
        }
    }
}
