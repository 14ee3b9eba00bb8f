/*
 * Displays a fixed rules layout with no data loading; backOnClick, wired from the layout, only
 * closes the screen.
 */
package com.mitavik.taotaozhuan.Activity.Show;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mitavik.taotaozhuan.R;

public class ShowRuleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_rule);
    }

    public void backOnClick(View view) {
        finish();
    }
}
