/*
 * Menu screen that opens one of two guide screens: tapping the first row starts ShowGuideActivity
 * and tapping the second starts InviteGuideActivity, each on top of this one. backOnClick just
 * closes this screen.
 */
package com.mitavik.taotaozhuan.Activity.Ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mitavik.taotaozhuan.Activity.Invite.InviteGuideActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowGuideActivity;
import com.mitavik.taotaozhuan.R;

public class AdGuideActivity extends Activity{
    private Activity mActivity;

    private LinearLayout showGuideButton;
    private LinearLayout inviteGuideButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_guide);

        mActivity = this;

        // init must run after setContentView, because it looks up both buttons in the inflated
        // layout and findViewById would return null before that.
        init();
    }

    public void backOnClick(View v){
        this.finish();
    }

    private void init(){
        showGuideButton = (LinearLayout) findViewById(R.id.show_guide_button);
        inviteGuideButton = (LinearLayout) findViewById(R.id.invite_guide_button);

        showGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity,ShowGuideActivity.class));
            }
        });

        inviteGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity,InviteGuideActivity.class));
            }
        });

    }


}
