/*
 * Builds a horizontal row of feature tiles for the JetMax arm and launches the chosen feature for
 * the device named by the "deviceid" and "deviceip" extras this screen received. movicetype
 * inflates one tile per entry of two parallel arrays and tags each image with its index. The click
 * listener maps that index to an activity or, for remote control, to a dialog, forwarding both
 * extras. onClick handles the title-bar buttons: back, the contact dialog and the threshold
 * settings screen.
 */
package com.tellavan.wonder_ai.activity.JetMax;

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
import com.tellavan.wonder_ai.dialog.SelectJetMaxFormDialog;
import com.tellavan.wonderai.R;

public class JetMaxHomePageActivity extends Activity {
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    /**
     * movicetypes and movicetypes_string pair up by position, and each position must match a case
     * in the tile click switch; for example index 2 gives the garbage-classification image, its
     * label and JetMaxGarbageClassificationActivity.
     */
    private int movicetypes[] = {R.drawable.position,R.drawable.control, R.drawable.garbage_classification,R.drawable.color_sort,R.drawable.palletizing, R.drawable.object_track};
    private int movicetypes_string[] ={R.string.position,R.string.phone_control, R.string.garbage_classification,R.string.color_sort,R.string.color_palletizing, R.string.object_track};

    private ImageButton setBtn;

    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);

        setBtn = (ImageButton)findViewById(R.id.set_button);

        Intent intent1 = getIntent();
        // Both values are copied into every launch intent; if an extra is missing the field
        // becomes null and null is forwarded.
        _deviceId = intent1.getStringExtra("deviceid");
        _deviceIp = intent1.getStringExtra("deviceip");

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
        // The loop length comes from movicetypes, so movicetypes_string must be at least as long
        // or the label lookup throws.
        for (int i = 0; i < movicetypes.length; i++) {
            // Inflating with attachToRoot false gives the tile the row's layout params without
            // adding it; addView below then attaches the tiles in array order.
            View view = layoutInflater.inflate( R.layout.item_in_vision_play, linearLayout, false);
            final ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            final TextView te = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            te.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag holds the array index and is read back as an int in the click handler; a tag
            // with no matching case does nothing.
            img.setTag(i);

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();

                    switch ((int)v.getTag()){

                        case 0:  //定位功能
                            intent.setClass(getBaseContext(),JetMaxPositonActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 1:   //遥控功能
                            // The remote-control feature opens a dialog instead of an activity.
                            SelectJetMaxFormDialog.createDialog(getFragmentManager(), _deviceIp, _deviceId);
                            break;
                        case 2:  //垃圾分类功能
                            intent.setClass(getBaseContext(),JetMaxGarbageClassificationActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 3:  //颜色分拣功能
                            intent.setClass(getBaseContext(),JetMaxColorSortingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 4:  //颜色码垛功能
                            intent.setClass(getBaseContext(), JetMaxColorPalletizingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 5://物体追踪功能
                            intent.setClass(getBaseContext(),JetMaxObjectTrackActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Dispatches on the view id; the settings button forwards the same device extras as the tiles
     * do.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(),SetThresholdActivity.class);
                intent.putExtra("deviceid",_deviceId);
                intent.putExtra("deviceip",_deviceIp);
                startActivity(intent);
                break;

        }
    }


}
