/*
 * Product picker showing two tiles from movicetypes. Tapping a tile records the chosen model in
 * the static MainActivity.deviceName, as "JETHEXA" for tile 0 or "JETHEXAPRO" for tile 1, and then
 * opens SearchDeviceActivity with no extras. onClick finishes the screen on the back button.
 */
package com.tellavan.wonder_ai.activity.JetHexa;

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

public class JetHexaHomePageActivity extends Activity {

    private LinearLayout            linearLayout;
    private LayoutInflater          layoutInflater;
    /**
     * Tile index, tag and switch case match positions in this array, so adding an image also needs
     * a new case.
     */
    private int[] movicetypes = new int[] {R.drawable.jethexa_s_picture,R.drawable.jethexa_a_picture};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_select_layout);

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
            // Inflated without attaching, and then added to the strip explicitly.
            View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
            ImageView img = view.findViewById(R.id.horizon_img);
            img.setImageResource(movicetypes[i]);
            linearLayout.addView(view);
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent _intent = new Intent();
                    int tagNum = (int)view.getTag();
                    switch (tagNum) {
                        case 0:
                            _intent.setClass(JetHexaHomePageActivity.this.getBaseContext(), SearchDeviceActivity.class);
                            // The model is chosen through this static field rather than an intent
                            // extra, and it is set before startActivity so it holds the new value
                            // when the next screen starts.
                            MainActivity.deviceName = "JETHEXA";
                            JetHexaHomePageActivity.this.startActivity(_intent);
                            break;
                        case 1:
                            _intent.setClass(JetHexaHomePageActivity.this.getBaseContext(), SearchDeviceActivity.class);
                            MainActivity.deviceName = "JETHEXAPRO";
                            JetHexaHomePageActivity.this.startActivity(_intent);
                            break;
                        default:
                            break;
                    }

                }
            });
        }
    }


    /**
     * Only the left button is handled, and it closes this picker.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
        }
    }
}
