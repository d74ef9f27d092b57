/*
 * Shows one image of assembly parts under a title bar with only the left button and title text
 * visible. The image is chosen from the "position" intent extra.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaBuild;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.TitleActivity;

public class PartActivity extends TitleActivity {

    private ImageView ivShow;
    private int position = 0;
    private static final String TAG = "PartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(false);
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_mode_assembly_parts));
        showTv_electricity(false, "");
        showIv_electricity(false,R.drawable.battery);

        ivShow = (ImageView) findViewById(R.id.iv_show);
        Intent intent = getIntent();
        // A missing extra gives 0, so the first parts image is the default.
        position = intent.getIntExtra("position", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Position 0 shows part0 and 1 shows part1; any other value, such as 2 or -1, falls
        // through to part2. The choice is reapplied on each resume, using the position read once
        // in onCreate.
        switch (position) {
            case 0:
                ivShow.setImageResource(R.drawable.part0_ch);
                break;
            case 1:
                ivShow.setImageResource(R.drawable.part1_ch);
                break;
            default:
                ivShow.setImageResource(R.drawable.part2_ch);
                break;

        }
    }
}
