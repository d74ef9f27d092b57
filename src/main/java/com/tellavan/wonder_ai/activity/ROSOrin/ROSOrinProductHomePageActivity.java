/*
 * Builds a horizontal picker of three vehicle images and opens the device search screen when any
 * image is tapped. onCreate inflates one item per drawable into the id_hsll container. Each image
 * stores its index as a view tag, and the click listener reads that tag back. Every branch sets
 * the shared MainActivity.deviceName to "ROSORIN" before starting SearchDeviceActivity.
 */
package com.tellavan.wonder_ai.activity.ROSOrin;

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

public class ROSOrinProductHomePageActivity extends Activity {
    /**
     * The array order sets the tag index: positions 0, 1 and 2 map to these drawables in turn.
     */
    private int[] movicetypes = {R.drawable.rosorin_mecanum, R.drawable.rosorin_acker, R.drawable.rosorin_diff};
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_select_layout);
        linearLayout = findViewById(R.id.id_hsll);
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

    public void movicetype()
    {
        for (int i=0;i<movicetypes.length;i++)
        {
            // The view is inflated with attachToRoot false and added by hand. It gets the
            // container's layout params and is added once.
            View view = layoutInflater.inflate(R.layout.item_in_movicetype,linearLayout,false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            imageView.setImageResource(movicetypes[i]);
            linearLayout.addView(view);
            // The tag is an Integer boxed from i, and the listener unboxes it with an int cast.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    int pos = (int) v.getTag();
                    // All three indexes open the same screen with the same device name.
                    switch (pos){
                        case 0:
                        case 2:
                            intent.setClass(getBaseContext(),SearchDeviceActivity.class);
                            MainActivity.deviceName = "ROSORIN";
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(),SearchDeviceActivity.class);
                            MainActivity.deviceName = "ROSORIN";
                            startActivity(intent);
                            break;

                    }

                }
            });

        }
    }
    /**
     * Finishes the screen for the left_button id and ignores any other id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
		 case R.id.left_button:
             finish();
             break;
          default:
              break;
        }
    }
}
