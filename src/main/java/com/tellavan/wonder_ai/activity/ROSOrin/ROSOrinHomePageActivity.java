/*
 * Shows a device's home screen. It reads the device id and ip from the launching intent and may
 * parse video dimensions from the id into static fields of MainActivity. It then builds a row of
 * five image tiles from two parallel resource arrays. Tapping a tile opens a feature activity
 * chosen by the tile's index, and for the first tile also by substrings of the device id, passing
 * the same id and ip along.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SetThresholdActivity;
import com.tellavan.wonderai.R;

public class ROSOrinHomePageActivity  extends Activity {

    private LinearLayout linearLayout;
    private ImageButton setButton;

    private LayoutInflater layoutInflater;
    private Handler handler;
    
    
    // 图片资源  
    private int[] movicetypes = {R.drawable.rosorin_1,R.drawable.rosorin_2,R.drawable.rosorin_3,R.drawable.rosorin_4,
                                 R.drawable.rosorin_5};
    // 图片标题
    private int[] movicetypes_string = {R.string.rosorin_title1,R.string.rosorin_title2,R.string.rosorin_title3,R.string.rosorin_title4,
                                        R.string.rosorin_title5};
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page_deep);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        // The id must split into at least four "_" parts: the last two give width and height, and
        // anything after a ":" in the last part is dropped. For example, "A_B_640_480:9" gives
        // width 640 and height 480.
        String[] strarr = _deviceId.split("_");
        if(strarr.length >= 4) {
            try {
                // Both fields are parsed before any shared value changes, so a bad height leaves
                // videoWidth, videoHeight and recvFlag as they were.
                int width = Integer.parseInt(strarr[strarr.length - 2]);
                // If either number fails to parse, the exception is swallowed and the screen still
                // loads without dimensions.
                int height = Integer.parseInt(strarr[strarr.length - 1].split(":")[0]);
                MainActivity.videoWidth = width;
                MainActivity.videoHeight = height;
                MainActivity.recvFlag = true;
            } catch (Exception e) {

            }
        }


        setButton  = (ImageButton) findViewById(R.id.set_button);
        // With the button gone, the set_button branch of onClick cannot be reached through this
        // button.
        setButton.setVisibility(View.GONE);

        linearLayout = (LinearLayout) this.findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        movicetype();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 初始化
     */
    public void movicetype() {
        // The same index reads both arrays, so movicetypes and movicetypes_string must stay the
        // same length and in matching order.
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing the parent with attachToRoot false applies the parent's layout params
            // without attaching the view, so the addView call below adds each tile exactly once.
            View  view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView)view.findViewById(R.id.horizon_img);
            TextView textView = (TextView)view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);

            // The tag stores the tile's index, which the click handler reads back to choose the
            // target screen.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    int index = (int)view.getTag();
                    switch (index){
                        case 0:
                            // "ACKER" is tested before "PRO", so an id containing both opens the
                            // Acker screen. A "PRO" id opens the ROS2 screen only if it also
                            // contains "ROS2", and any other id falls back to the plain control
                            // screen.
                            if(_deviceId != null && _deviceId.contains("ACKER")){
                                intent.setClass(getBaseContext(), ROSOrinAckerControlActivity.class);
                            }
                            else if(_deviceId != null && _deviceId.contains("PRO")){
                                if(_deviceId.contains("ROS2")){
                                    intent.setClass(getBaseContext(), ROSOrinProControlActivity.class);
                                }
                                else{
                                    intent.setClass(getBaseContext(), ROSOrinProROS1ControlActivity.class);
                                }
                            }
                            else{
                                intent.setClass(getBaseContext(), ROSOrinControlActivity.class);
                            }

                            break;
                        case 1:
                            intent.setClass(getBaseContext(), ROSOrinRadarActivity.class);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), ROSOrinObjectTrackingActivity.class);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), ROSOrinLineFollowActivity.class);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), ROSOrinDriverlessActibity.class);
                            break;
                    }
                    // Every branch sends the same two extras, so each feature screen gets the id
                    // and ip exactly as this activity received them.
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 点击事件
     */
    public void onClick(View view){
        // Views are told apart by id: left_button closes this screen, and set_button opens
        // SetThresholdActivity with the same device extras as the tiles.
        switch (view.getId()){
            case R.id.left_button:
                this.finish();
                break;
            case R.id.set_button:
            {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), SetThresholdActivity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
            }
        }
    }
}
