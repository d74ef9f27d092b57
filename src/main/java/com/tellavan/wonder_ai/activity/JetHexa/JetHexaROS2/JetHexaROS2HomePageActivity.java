/*
 * Fills a horizontal strip with one tile per entry of a fixed menu table, then starts the chosen
 * feature activity. The device id and IP received in the launch intent are passed on to that
 * activity. Tiles are built in table order, and each click handler keeps its index into that
 * table.
 */
package com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavan.wonder_ai.dialog.ContactDialog;
import com.tellavan.wonderai.R;

public class JetHexaROS2HomePageActivity extends AppCompatActivity {
    private String deviceId = "";
    private String deviceIp = "";
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private ImageButton setBtn;

    /**
     * Immutable description of one tile: icon drawable, title string and the activity it opens.
     */
    private static class MenuItem {
        final int iconRes;
        final int titleRes;
        final Class<?> activityClass;

        MenuItem(int iconRes, int titleRes, Class<?> activityClass) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.activityClass = activityClass;
        }
    }

    /**
     * Array order sets both tile order and the index that each click resolves, so inserting an
     * entry shifts every later tile's target.
     */
    private static final MenuItem[] MENU_ITEMS = new MenuItem[]{
            new MenuItem(R.drawable.jethexa_type1, R.string.jethexa_title1, JetHexaROS2ControlActivity.class),
            new MenuItem(R.drawable.jethexa_type2, R.string.jethexa_title2, JetHexaROS2ShowModeActivity.class),
            new MenuItem(R.drawable.jethexa_type3, R.string.jetspider_title3, JetHexaROS2RadarActivity.class),
            new MenuItem(R.drawable.jethexa_5, R.string.ros_car_title4, JetHexaROS2ObjectTrackingActivity.class),
            new MenuItem(R.drawable.jethexa_6, R.string.rosorin_title4, JetHexaROS2LineFollowActivity.class),
            new MenuItem(R.drawable.jethexa_4, R.string.jethexa_title4, JetHexaROS2GestureActivity.class),
            new MenuItem(R.drawable.large_mode,R.string.large_mode,JetHexaLargeModelActivity.class),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jetmax_home_page);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceid");
        deviceIp = intent.getStringExtra("deviceip");
        // Missing extras become empty strings, so the extras forwarded to child activities are
        // never null.
        if (deviceId == null){
            deviceId = "";
        }
        if (deviceIp == null){
            deviceIp = "";
        }
        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        initMenuItems();
    }

    private void initMenuItems() {
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            final MenuItem item = MENU_ITEMS[i];
            // Inflated with attachToRoot false so the parent's layout params apply, then added
            // explicitly below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = view.findViewById(R.id.horizon_img);
            TextView textView = view.findViewById(R.id.horizon_te);

            imageView.setImageResource(item.iconRes);
            textView.setText(item.titleRes);

            // The index is copied into a final local for the lambda; the loop variable itself
            // cannot be captured.
            final int position = i;
            view.setOnClickListener(v -> navigateToActivity(position));

            linearLayout.addView(view);
        }
    }

    private void navigateToActivity(int position) {
        // Indexes come only from initMenuItems, so this range check only matters if the table and
        // the tiles stop matching.
        if (position >= 0 && position < MENU_ITEMS.length) {
            MenuItem menuItem = MENU_ITEMS[position];
            Class<?> activityClass = menuItem.activityClass;
            Intent intent = new Intent(this, activityClass);
            intent.putExtra("deviceid", deviceId);
            intent.putExtra("deviceip", deviceIp);
            startActivity(intent);
        }
    }

    /**
     * Handles only the back (left) and contact buttons; any other view id does nothing.
     */
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.left_button) {
            finish();
        } else if (viewId == R.id.contact_button) {
            ContactDialog.createDialog(getFragmentManager());
        }
    }

}
