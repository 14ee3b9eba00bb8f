/*
 * Displays the static bank rules layout with no data loading, and backOnClick, which takes the
 * clicked view, just finishes the activity.
 */
package com.mitavik.taotaozhuan.Activity.Bank;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mitavik.taotaozhuan.R;

public class BankRuleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_rule);
    }

    public void backOnClick(View view){
        finish();
    }
}
