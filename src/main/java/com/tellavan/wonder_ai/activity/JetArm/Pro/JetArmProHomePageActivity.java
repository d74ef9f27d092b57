/*
 * Builds the device's home page: a horizontal strip of eight thumbnails, each opening a demo
 * screen, plus a settings button that opens the threshold screen. onCreate reads the device id and
 * IP from the launching intent, then movicetype inflates one item per thumbnail and tags each
 * image with its index. The click handler switches on that index and, for some entries, on
 * substrings of the device id to pick the target activity, always forwarding deviceid and
 * deviceip.
 */
package com.tellavan.wonder_ai.activity.JetArm.Pro;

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
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmROS2StarterControlActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmStarterGestureActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmStarterObjectSortingActivity;
import com.tellavan.wonder_ai.activity.JetArm.chassis.JetArmROS2MecanumControlActivity;
import com.tellavan.wonder_ai.activity.JetArm.chassis.JetArmROS2TrackControlActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetArmProHomePageActivity extends Activity {
    /**
     * Container the thumbnail items are appended to, in array order.
     */
    private LinearLayout linearLayout;         //START模式项目栏
    private LayoutInflater layoutInflater;

    private ImageButton setBtn;                  //从首页点击进入设置界面

    /**
     * movicetypes and movicetypes_string are parallel: entry i is the thumbnail and label of item
     * i, and i is also the case number in the click switch, so reordering or inserting means
     * changing all three together. The loop runs over movicetypes.length, so a shorter label array
     * throws.
     */
    private int[] movicetypes = {R.drawable.position, R.drawable.control, R.drawable.object_sort,R.drawable.gesture,
            R.drawable.object_traking, R.drawable.garbage_classification, R.drawable.palletizing, R.drawable.deep_sort}; //项目缩略图

    private int[] movicetypes_string = {R.string.position, R.string.phone_control, R.string.object_sorting,R.string.gesture_control,
            R.string.object_track, R.string.garbage_classification, R.string.color_palletizing,R.string.deep_sort}; //项目名称

    /**
     * Both come from the launching intent; the id is matched with contains, so a missing deviceid
     * extra (null) throws on the first click that tests it.
     */
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);

        setBtn = (ImageButton) findViewById(R.id.set_button);
        setBtn.setVisibility(View.VISIBLE);

        Intent intent = this.getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = (LayoutInflater) LayoutInflater.from(this);
        movicetype();      //调入项目缩略图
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

    // 项目缩略图显示和切换
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // attachToRoot false returns the item itself, with layout params from the container,
            // and it is added explicitly below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView horizon_img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView horizon_te = (TextView) view.findViewById(R.id.horizon_te);
            horizon_img.setImageResource(movicetypes[i]);
            horizon_te.setText(movicetypes_string[i]);

            linearLayout.addView(view);
            // The index tag is what the shared click logic switches on; it is stored as an Integer
            // and unboxed by the cast.
            horizon_img.setTag(i);
            horizon_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    switch((int)v.getTag()) {
                        case 0:{
                            intent.setClass(getBaseContext(), JetMaxProPositonActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 1:{
                            // MECANUM is tested before TRACK, so an id containing both opens the
                            // mecanum screen. An id with ROS2 but neither opens the ROS2 starter
                            // control, and any id without ROS2 opens JetArmProControlActivity.
                            if (_deviceId.contains("ROS2")) {
                                if (_deviceId.contains("MECANUM")) {
                                    intent.setClass(getBaseContext(), JetArmROS2MecanumControlActivity.class);
                                } else if (_deviceId.contains("TRACK")) {
                                    intent.setClass(getBaseContext(), JetArmROS2TrackControlActivity.class);
                                } else {
                                    intent.setClass(getBaseContext(), JetArmROS2StarterControlActivity.class);
                                }
                            } else {
                                intent.setClass(getBaseContext(), JetArmProControlActivity.class);
                            }
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 2:{
                            // Only ids containing both ROS2 and 2.0 get the color-sorting screen;
                            // an id with ROS2 alone falls to the starter object sorting.
                            if (_deviceId.contains("ROS2") && _deviceId.contains("2.0")) {
                                intent.setClass(getBaseContext(), JetMaxProColorSortingActivity.class);
                            } else {
                                intent.setClass(getBaseContext(), JetArmStarterObjectSortingActivity.class);
                            }
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 3:{
                            intent.setClass(getBaseContext(), JetArmStarterGestureActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 4:{
                            if  (_deviceId.contains("ROS2")){
                                intent.setClass(getBaseContext(), JetMaxProObjectTrackActivity.class);
                            }else{
                                intent.setClass(getBaseContext(), JetMaxProObjectTrackActivity.class);
                            }
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 5:{
                            intent.setClass(getBaseContext(), JetMaxProGarbageClassificationActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 6:{
                            intent.setClass(getBaseContext(), JetMaxProColorPalletizingActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                        case 7:{
                            // The last thumbnail opens JetArmProDeepSortActivity, which reads only
                            // the deviceip extra.
                            intent.setClass(getBaseContext(), JetArmProDeepSortActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        }
                    }

                }
            });
        }
    }

    /**
     * Handles the back and contact buttons and the settings button made visible in onCreate.
     */
    public void onClick(View v) {
        int id = v.getId();

        switch (id)
        {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:{
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), JetMaxProThresholdActivity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                // Only the camera topic is passed; the threshold screen builds the stream URL.
                // ROS2 devices stream the depth_cam RGB topic; others stream the rgbd_cam color
                // topic compressed.
                if (_deviceId.contains("ROS2")){
                    intent.putExtra("camerUrl", "/depth_cam/rgb/image_raw");
                }
                else{
                    intent.putExtra("camerUrl", "/rgbd_cam/color/image_raw&type=ros_compressed");
                }
                startActivity(intent);
                break;
            }
        }
    }
}
