package com.tellavan.wonder_ai.activity.AiNova.AiNovaBlockly;

import android.os.Bundle;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.TitleActivity;

/**
 * Stand-in for the block-programming screen: the block editor itself is not part of this app's
 * sources, so this screen only shows its title bar and a note (the README names it).
 */
public class AinovaBlocklyActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_blockly);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(false);
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_mode_blockly));
        showTv_electricity(false, "");
        showIv_electricity(false, R.drawable.battery);
    }
}
