/*
 * Home screen for one JetMaxPro device. It reads deviceid and deviceip from the launching Intent,
 * copies the camera resolution encoded in the id into MainActivity's static fields, and builds one
 * tile per feature in a horizontal list. Tapping a tile starts the matching feature screen with
 * the same two extras, except the control tile, which opens a form-selection dialog. Header
 * buttons close the screen, open the contact dialog or open the threshold settings.
 */
package com.tellavan.wonder_ai.activity.JetMaxPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.JetMaxProThresholdActivity;
import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonder_ai.dialog.SelectJetMaxProFormDialog;
import com.tellavan.wonderai.R;

public class JetMaxProHomePageActivity extends Activity {

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setBtn;
    /**
     * Parallel to movicetypes_string: index i gives a tile's image and label, and the click switch
     * maps that same index to a screen. Both arrays and the case numbers must therefore stay in
     * the same order.
     */
    private int movicetypes[] = {R.drawable.position, R.drawable.control, R.drawable.garbage_classification, R.drawable.color_sort, R.drawable.palletizing,
    R.drawable.object_track};
    private int movicetypes_string[] = {R.string.position,R.string.phone_control, R.string.garbage_classification, R.string.object_sorting,R.string.color_palletizing,
    R.string.object_track};
    private String _deviceId="";
    private String _deviceIp="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);
        setBtn = (ImageButton) this.findViewById(R.id.set_button);
        setBtn.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        // Example: an id "x_y_640_480:1" splits into four parts, giving width 640 from the
        // second-last part and height 480 from the last part before its ':'.
        String strs[]=_deviceId.split("_");

        if(strs.length>=4) {
            try {
                // Both parts are parsed before either is assigned. A bad part therefore keeps
                // the old width, the old height and the old recvFlag, and the exception is
                // ignored.
                int width = Integer.parseInt(strs[strs.length - 2]);
                int height = Integer.parseInt(strs[strs.length - 1].split(":")[0]);
                // These static fields outlive this screen, and the garbage classification screen
                // divides by them to compute its initial zoom.
                MainActivity.videoWidth = width;
                MainActivity.videoHeight = height;
                MainActivity.recvFlag = true;
            }catch (Exception e){

            }
        }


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
            // Passing false for attachToRoot returns the item view itself, which is then added
            // explicitly by addView.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            TextView text = (TextView) view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            text.setText(movicetypes_string[i]);
            linearLayout.addView(view);

            // The tag carries the loop index, and the listener sits on the ImageView, so only taps
            // on the image open a feature.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The tag is a boxed Integer, and this cast unboxes it back to the index set
                    // above.
                    int t_index=(int) v.getTag();
                    switch (t_index){
                        case 0:
                            intent.setClass(getBaseContext(), JetMaxProPositonActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 1:
                            // The control tile opens a dialog instead of an activity and passes
                            // the IP before the id.
                            SelectJetMaxProFormDialog.createDialog(getFragmentManager(), _deviceIp,_deviceId);
                            break;
                        case 2:
                            intent.setClass(getBaseContext(), JetMaxProGarbageClassificationActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 3:
                            intent.setClass(getBaseContext(), JetMaxProColorSortingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 4:
                            intent.setClass(getBaseContext(), JetMaxProColorPalletizingActivity.class);
                            intent.putExtra("deviceid",_deviceId);
                            intent.putExtra("deviceip",_deviceIp);
                            startActivity(intent);
                            break;
                        case 5:
                            intent.setClass(getBaseContext(), JetMaxProObjectTrackActivity.class);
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
     * Handles the header buttons by view id, and any other id does nothing.
     */
    public void onClick(View view){
        switch(view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), JetMaxProThresholdActivity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                // The threshold screen receives the depth camera's RGB image topic as camerUrl,
                // together with the usual device extras.
                intent.putExtra("camerUrl", "/depth_cam/rgb/image_raw");
                startActivity(intent);
                break;
        }
    }
}
