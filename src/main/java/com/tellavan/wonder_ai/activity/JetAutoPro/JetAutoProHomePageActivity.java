/*
 * Builds the robot's home menu as a row of five image tiles from two parallel arrays and opens the
 * chosen feature screen, passing on the device id and IP it was started with. Each tile's
 * ImageView carries its array position as a tag, and the click listener switches on that tag, so
 * array order decides which screen each tile opens. The control tile picks one of three control
 * activities from substrings of the device id.
 */
package com.tellavan.wonder_ai.activity.JetAutoPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.JetAuto.JetAutoControlActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetAutoProHomePageActivity extends Activity {

    private LinearLayout linearLayout;  // 水平布局
    private LayoutInflater layoutInflater;  // 布局填充器
    /**
     * Tile images in display order; position i must line up with the title at
     * movicetypes_string[i] and with case i in movicetype's click switch, ending with the AR
     * screen at 4.
     */
    private int[] movicetypes = {R.drawable.jetauto_control, R.drawable.jetautopro_radar, R.drawable.object_traking, R.drawable.jetauto_line_follow, R.drawable.jetauto_ar};
    /**
     * Titles for the tiles; this array needs at least as many entries as movicetypes, since
     * movicetype indexes both with the same i.
     */
    private int[] movicetypes_string = {R.string.ros_car_title1,R.string.ros_car_title2, R.string.ros_car_title4, R.string.ros_car_title5, R.string.ros_car_title6};
    private String _deviceId = "";
    private String _deviceIp = "";
    private ImageButton setBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);
        setBtn = findViewById(R.id.set_button);
        // The settings button is hidden, so the set_button branch of onClick runs only if the
        // button is shown again.
        setBtn.setVisibility(View.GONE);
        Intent intent = getIntent();
        // Both extras are forwarded unchanged to every screen opened here; _deviceId must be
        // non-null, because case 0 calls contains on it.
        _deviceId = intent.getStringExtra("deviceid");  //获取车型号
        _deviceIp = intent.getStringExtra("deviceip");  //获取IP
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);  //水平线性布局
        layoutInflater = LayoutInflater.from(this);  //获取当前作用域Context的布局填充器
        JetAutoProHomePageActivity.this.movicetype();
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
     * Inflates one item per image without attaching it (false), sets its image and title, then
     * adds it to the row, so tiles appear left to right in array order.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            //开始填充布局
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);  //item_in_vision_play是布局文件所在地址
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            final TextView viewtype = (TextView) view.findViewById(R.id.horizon_te);
            //设置图片及文字
            img.setImageResource(movicetypes[i]);
            viewtype.setText(movicetypes_string[i]);
            //将子项添加到容器中
            linearLayout.addView(view);
            // The tag is the boxed position i, which the listener casts back to Integer to pick
            // the target screen.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent type = new Intent();
                    switch ((Integer)v.getTag()){
                        case 0:
                            // "ROS2" is checked first, so an id containing both "ROS2" and "1.0"
                            // opens JetAutoControlActivity; any other id falls through to
                            // JetAutoProControlActivity2.
                            if(_deviceId.contains("ROS2")){
                                type.setClass(JetAutoProHomePageActivity.this.getBaseContext(), JetAutoControlActivity.class);
                            }else if(_deviceId.contains("1.0")){
                                type.setClass(JetAutoProHomePageActivity.this.getBaseContext(), JetAutoPro6ServosControlActivity.class);
                            }else{
                                type.setClass(JetAutoProHomePageActivity.this.getBaseContext(), JetAutoProControlActivity2.class);
                            }
                            type.putExtra("deviceid", _deviceId);
                            type.putExtra("deviceip", _deviceIp);
                            JetAutoProHomePageActivity.this.startActivity(type);
                            break;
                        case 1:
                            type.setClass(JetAutoProHomePageActivity.this.getBaseContext(),JetAutoProRadarActivity.class);
                            type.putExtra("deviceid", _deviceId);
                            type.putExtra("deviceip", _deviceIp);
                            JetAutoProHomePageActivity.this.startActivity(type);
                            break;
                        case 2:
                            type.setClass(JetAutoProHomePageActivity.this.getBaseContext(),JetAutoProObjectTrackingActivity.class);
                            type.putExtra("deviceid", _deviceId);
                            type.putExtra("deviceip", _deviceIp);
                            JetAutoProHomePageActivity.this.startActivity(type);
                            break;
                        case 3:
                            type.setClass(JetAutoProHomePageActivity.this.getBaseContext(),JetAutoProDriveActivity.class);
                            type.putExtra("deviceid", _deviceId);
                            type.putExtra("deviceip", _deviceIp);
                            JetAutoProHomePageActivity.this.startActivity(type);
                            break;
                        case 4:
                            type.setClass(JetAutoProHomePageActivity.this.getBaseContext(),JetAutoProArActivity.class);
                            type.putExtra("deviceid", _deviceId);
                            type.putExtra("deviceip", _deviceIp);
                            JetAutoProHomePageActivity.this.startActivity(type);
                            break;
                    }
                }
            });
        }
    }

    public void onClick(View view)
    {
        // Routes header buttons by id: back finishes, contact opens ContactDialog, and set_button
        // opens SetThresholdActivity with the same device extras.
        switch (view.getId())
        {
            case R.id.left_button:   // 点击返回时
                finish();
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), SetThresholdActivity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }

}
