/*
 * Displays the activity_jifenbao layout and has no logic of its own; backOnClick closes it.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mitavik.taotaozhuan.R;

public class JifenbaoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jifenbao);
    }

    public void backOnClick(View view){
        this.finish();
    }
}
