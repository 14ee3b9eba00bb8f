/*
 * Shows the challenge rules layout and offers only a back action that closes the screen.
 */
package com.mitavik.taotaozhuan.Activity.Challenge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mitavik.taotaozhuan.R;

public class ChallengeRuleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_rule);
    }

    /**
     * Finishes without calling setResult.
     */
    public void backOnClick(View view) {
        ChallengeRuleActivity.this.finish();
    }
}
