/*
 * Shows a static screen from the activity_show_why layout, and its back button handler just
 * finishes the activity to return to the previous screen.
 */
package com.mitavik.taotaozhuan.Activity.Show;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mitavik.taotaozhuan.R;

public class ShowWhyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_why);
    }

    public void backOnClick(View source) {
        finish();
    }
}
