/*
 * Builds a horizontal row of six feature tiles for a spider robot from parallel image and title
 * arrays, and opens the matching screen when a tile's image is tapped. The device id and IP read
 * from the launching intent are passed on as "deviceid" and "deviceip" extras to each screen it
 * starts. The tile's array index, stored as the image tag, selects the destination.
 */
package com.tellavan.wonder_ai.activity.JetSpider;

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

public class SpiderHomePageActivity extends Activity {


    /**
     * Image i here, title i in movicetypes_string and case i in the click switch describe the same
     * tile, so they must change together.
     */
    private int[] movicetypes = new int[]{
                    R.drawable.jetspider_1,
                    R.drawable.jetspider_2,
                    R.drawable.jetspider_3,
                    R.drawable.jetspider_4,
                    R.drawable.jetspider_5,
                    R.drawable.jetspider_6
                   };

    /**
     * Indexed using the image array's length, so it must hold at least as many entries as
     * movicetypes.
     */
    private int[] movicetypes_string = new int[]{
            R.string.jetspider_title1,
            R.string.jetspider_title2,
            R.string.jetspider_title3,
            R.string.jetspider_title4,
            R.string.jetspider_title5,
            R.string.jetspider_title6};

    private ImageButton setBtn;

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    /**
     * Replaced in onCreate by the intent extras, which are null when the launcher did not supply
     * them.
     */
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page_deep);
        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        setBtn = (ImageButton) findViewById(R.id.set_button);
        // The shared layout's settings button is hidden on this screen.
        setBtn.setVisibility(View.GONE);

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        // 得到一个LayoutInfalter对象用来导入布局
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
     * Inflates one item per image, sets its image and title, appends it to the row and gives its
     * image a click listener. Index 5 opens SpiderGestureActivity, which reads only the "deviceip"
     * extra.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // attachToRoot is false, so the item takes the row's layout parameters but is added
            // only once, by the addView below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = (TextView) view.findViewById(R.id.horizon_te);

            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);

            linearLayout.addView(view);

            //设置监听
            imageView.setTag(i);
            // The index stored as the tag is read back here to choose the screen; an index without
            // a case starts nothing.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    int index = (int) v.getTag();
                    switch (index) {
                        case 0:
                            // Every case fills in the same two extras, so a new tile needs its own
                            // case that copies them as well.
                            intent.setClass(getBaseContext(), SpiderControlActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), SpiderShowModeActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), SpiderLidarActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), SpiderLineFollowActivity.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), SpiderObjTracking.class);
                            intent.putExtra("deviceid", _deviceId);
                            intent.putExtra("deviceip", _deviceIp);
                            startActivity(intent);
                            break;
                        case 5:
                            intent.setClass(getBaseContext(), SpiderGestureActivity.class);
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
     * Handles the header buttons: the left button finishes, the contact button shows the contact
     * dialog, and the settings button opens SetThresholdActivity with the same extras.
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
