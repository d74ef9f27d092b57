/*
 * Home screen that builds a horizontal strip of six image-and-title cards and, when one is tapped,
 * opens the matching feature activity, passing on the deviceid and deviceip extras it received.
 * movicetype inflates one card per entry of the two parallel resource arrays and tags each image
 * with its position, which the click listener maps to an activity class. onClick handles the
 * header back, contact and settings buttons.
 */
package com.tellavan.wonder_ai.activity.JetAuto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetAutoHomePageActivity extends Activity {

    private ImageButton setBtn;
    private LinearLayout linearLayout;//横向布局
    private LayoutInflater layoutInflater; //动态加载布局资源的实例化对象
    /**
     * Parallel arrays: entry i of movicetypes and of movicetypes_string form card i, and i must
     * match the case that launches it, so card 5 (jetauto_ar) opens JetAutoArActivity.
     */
    private int movicetypes[] = {R.drawable.jetauto_control, R.drawable.jetauto_radar, R.drawable.jetauto_patrol, R.drawable.object_traking, R.drawable.jetauto_line_follow,R.drawable.jetauto_ar};
    private int movicetypes_string[] = {R.string.ros_car_title1, R.string.ros_car_title2, R.string.ros_car_title3, R.string.ros_car_title4,R.string.ros_car_title5,R.string.ros_car_title6};


    private String _deviceId = "";
    private String _deviceIp = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);
        setBtn = (ImageButton) findViewById(R.id.set_button);
        setBtn.setVisibility(View.GONE);
        //获取从主界面传来的设备 id
        Intent intent = getIntent();
        // Both are null when the launching intent lacks the extra, and are forwarded unchanged to
        // every activity started from here.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);//横向布局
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
            //动态加载布局
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView hs_img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView hs_te = (TextView) view.findViewById(R.id.horizon_te);
            hs_img.setImageResource(movicetypes[i]);
            hs_te.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // Tag i is stored as an autoboxed Integer, which the listener casts back with (int) to
            // choose the target.
            hs_img.setTag(i);
            hs_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Cases 0 to 5 cover every card index; each builds an explicit intent carrying
                    // the same two extras.
                    switch ((int) v.getTag()) {
                        case 0: {
                            intent.setClass(getBaseContext(), JetAutoControlActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 1: {
                            intent.setClass(getBaseContext(), JetAutoRadarActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 2: {
                            intent.setClass(getBaseContext(), JetAutoPatrolActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 3: {
                            intent.setClass(getBaseContext(), JetAutoObjectTrackingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                        }
                        break;
                        case 4:
                        {
                            intent.setClass(getBaseContext(), JetAutoDriveActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                        }
                        break;

                        case 5:
                        {
                            intent.setClass(getBaseContext(), JetAutoArActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }

    }


    /**
     * Dispatches on view id: left_button finishes back to the previous screen, and set_button
     * opens SetThresholdActivity with the device extras.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
            }
            break;
            case R.id.set_button: {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), SetThresholdActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
            }
            break;
        }
    }

}
