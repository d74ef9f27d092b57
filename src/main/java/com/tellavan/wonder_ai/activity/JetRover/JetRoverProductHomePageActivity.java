/*
 * Shows a horizontal row of tappable JetRover variant images. Tapping one stores the chosen
 * chassis name in MainActivity's static deviceName and opens the device search screen. onCreate
 * inflates one item view for each drawable in the array and tags each image with its position. A
 * click listener then maps that position back to a device name.
 */
package com.tellavan.wonder_ai.activity.JetRover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.activity.SearchDeviceActivity;
import com.tellavan.wonderai.R;

public class JetRoverProductHomePageActivity extends Activity {
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;

    /**
     * The order matters: positions 0, 1 and 2 must match the switch cases in the click listener. A
     * drawable added without a matching case shows an image that does nothing when tapped.
     */
    private int[] movicetypes = { R.drawable.jetrover, R.drawable.jetrover_tank, R.drawable.jetrover_acker};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_select_layout);
        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        // This must run after linearLayout and layoutInflater are set, because movicetype uses
        // both.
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

        for (int movicetype = 0; movicetype < movicetypes.length; movicetype++) {
            // Passing the container with attachToRoot false applies its layout params without
            // adding the view, so addView below attaches it exactly once.
            View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);

            ImageView movice = (ImageView) view.findViewById(R.id.horizon_img);

            movice.setImageResource(movicetypes[movicetype]);

            linearLayout.addView(view);

            // The tag holds the index of the chosen vehicle variant
            movice.setTag(movicetype);

            movice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent();
                    // The tag is the boxed Integer stored by setTag. For example, tapping the
                    // second image gives 1 and selects "JETROVER_TANK".
                    int index = (int) v.getTag();
                    switch (index) {
                        case 0:
                            intent.setClass(JetRoverProductHomePageActivity.this.getBaseContext(), SearchDeviceActivity.class);
                            // deviceName is set before startActivity, so it is already in place
                            // when the search screen starts.
                            MainActivity.deviceName = "JETROVER_MECANUM";
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(JetRoverProductHomePageActivity.this.getBaseContext(), SearchDeviceActivity.class);
                            MainActivity.deviceName = "JETROVER_TANK";
                            startActivity(intent);
                            break;
                        case 2:
                            intent.setClass(JetRoverProductHomePageActivity.this.getBaseContext(), SearchDeviceActivity.class);
                            MainActivity.deviceName = "JETROVER_ACKER";
                            startActivity(intent);
                            break;
                    }

                }

            });
        }


    }
    /**
     * Closes this screen when the view with id left_button is clicked; any other view is ignored.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.left_button) {
            finish();
        }
    }

}
