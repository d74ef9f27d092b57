/*
 * Shows the assembly-parts screen: a title bar with only the back button, then a list filled from
 * the ainova_parts string array. Tapping a row starts PartActivity and passes the row's index as
 * the "position" extra.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaBuild;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.TitleActivity;

/**
 * Lists the assembly steps; an item opens PartActivity with its "position".
 */
public class AiNovaBuildActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_build);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(false);
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_mode_assembly_parts));
        showTv_electricity(false, "");
        showIv_electricity(false, R.drawable.battery);

        // The rows come from resources, so adding a part means adding a string to that array.
        ListView partList = (ListView) findViewById(R.id.lv_parts);
        partList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.ainova_parts)));
        partList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AiNovaBuildActivity.this, PartActivity.class);
                // The index is zero-based and matches the array order, e.g. the third row sends 2.
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
    }
}
