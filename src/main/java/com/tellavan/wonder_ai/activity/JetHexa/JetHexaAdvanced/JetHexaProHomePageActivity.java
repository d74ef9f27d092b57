/*
 * Home menu for the Pro model, built as a horizontal strip of four tiles from two parallel arrays
 * of images and captions. Tapping a tile opens the control, show-mode, radar or gesture screen,
 * passing on the deviceid and deviceip extras this activity received. onClick routes the header
 * buttons: back finishes, contact opens a dialog, and set opens the threshold screen with the same
 * two extras.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetHexaProHomePageActivity extends Activity {

    private ImageButton setBtn;
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    /**
     * Parallel to movicetypes_string, so both arrays must keep the same length and order. Index i
     * is the tile position, its tag and its switch case.
     */
    private int[] movicetypes = new int[]{R.drawable.jethexa_1, R.drawable.jethexa_pro_2, R.drawable.jethexa_pro_3, R.drawable.jethexa_4};
    private int[] movicetypes_string = new int[]{R.string.jethexa_title1, R.string.jethexa_title2, R.string.ros_car_title2, R.string.jethexa_title4};
    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jetmax_home_page);

        setBtn = (ImageButton) findViewById(R.id.set_button);

        Intent _intent = getIntent();
        // Either extra may be null if the caller omitted it, and is then forwarded as null to
        // every screen opened from here.
        _deviceId = _intent.getStringExtra("deviceid");
        _deviceIp = _intent.getStringExtra("deviceip");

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
     * Builds one tile per array entry, tagging each image with its index so a single listener body
     * can tell which tile was tapped.
     */
    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Inflated with attachToRoot false so the row's layout params come from linearLayout,
            // and then added explicitly.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView img = view.findViewById(R.id.horizon_img);
            TextView textView = view.findViewById(R.id.horizon_te);
            img.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag is boxed as an Integer and unboxed by the cast in onClick. Reordering the
            // arrays changes which screen each tile opens unless the cases are reordered to match.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent _intent = new Intent();
                    int tagNum = (int) view.getTag();
                    switch (tagNum) {
                        case 0:
                            _intent.setClass(JetHexaProHomePageActivity.this.getBaseContext(), JetHexaProControlActivity.class);
                            _intent.putExtra("deviceid", _deviceId);
                            _intent.putExtra("deviceip", _deviceIp);
                            JetHexaProHomePageActivity.this.startActivity(_intent);
                            break;
                        case 1:
                            _intent.setClass(JetHexaProHomePageActivity.this.getBaseContext(), JetHexaProShowModeActivity.class);
                            _intent.putExtra("deviceid", _deviceId);
                            _intent.putExtra("deviceip", _deviceIp);
                            JetHexaProHomePageActivity.this.startActivity(_intent);
                            break;
                        case 2:
                            _intent.setClass(JetHexaProHomePageActivity.this.getBaseContext(), JetHexaProRadarActivity.class);
                            _intent.putExtra("deviceid", _deviceId);
                            _intent.putExtra("deviceip", _deviceIp);
                            JetHexaProHomePageActivity.this.startActivity(_intent);
                            break;
                        case 3:
                            _intent.setClass(JetHexaProHomePageActivity.this.getBaseContext(), JetHexaProGestureActivity.class);
                            _intent.putExtra("deviceid", _deviceId);
                            _intent.putExtra("deviceip", _deviceIp);
                            JetHexaProHomePageActivity.this.startActivity(_intent);
                            break;
                        // Only tags 0 to 3 are assigned, so this branch is reached only if more
                        // images are added without a matching case.
                        default:
                            break;
                    }

                }
            });
        }
    }


    /**
     * Header button dispatch, keyed on the view id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_button:
                Intent _intent = new Intent();
                // Opens the threshold settings screen with the same device id and IP the tiles
                // forward.
                _intent.setClass(getBaseContext(), JetHexaProSetThresholdActivity.class);
                _intent.putExtra("deviceid", _deviceId);
                _intent.putExtra("deviceip", _deviceIp);
                startActivity(_intent);
                break;
        }
    }
}
