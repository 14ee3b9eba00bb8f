/*
 * A static page listing six tiers of referral rules: onCreate finds one TextView per tier and
 * fills each with HTML-formatted text, and backOnClick closes the page.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.mitavik.taotaozhuan.R;

public class InviteRuleActivity extends Activity {

    private TextView rule1;
    private TextView rule2;
    private TextView rule3;
    private TextView rule4;
    private TextView rule5;
    private TextView rule6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_rule);

        rule1=(TextView)findViewById(R.id.invite_rule1_textview);
        rule2=(TextView)findViewById(R.id.invite_rule2_textview);
        rule3=(TextView)findViewById(R.id.invite_rule3_textview);
        rule4=(TextView)findViewById(R.id.invite_rule4_textview);
        rule5=(TextView)findViewById(R.id.invite_rule5_textview);
        rule6=(TextView)findViewById(R.id.invite_rule6_textview);

        // Html.fromHtml turns the br tags into line breaks and draws the final requirement line in
        // the given font color. Each string lists one tier's rates, followed by that requirement
        // line.
        rule1.setText(Html.fromHtml("晒单返利80%<br/>直属好友晒单奖励20%<br/>间属好友晒单奖励5%<br/>购物银行年化率2%<br/>免单券获得概率上限20%<br/><font color='#FF66CC'>获得资格：注册会员</font>"));
        rule2.setText(Html.fromHtml("晒单返利100%<br/>直属好友晒单奖励30%<br/>间属好友晒单奖励6%<br/>购物银行年化率5%<br/>免单券获得概率上限30%<br/><font color='#FF66CC'>获得资格：完成1次购物并晒单，推荐1个直属好友</font>"));
        rule3.setText(Html.fromHtml("晒单返利100%<br/>直属好友晒单奖励35%<br/>间属好友晒单奖励8%<br/>购物银行年化率6%<br/>免单券获得概率上限40%<br/><font color='#FF66CC'>获得资格：5个直属，5个间属好友，好友晒单数10笔</font>"));
        rule4.setText(Html.fromHtml("晒单返利100%<br/>直属好友晒单奖励42%<br/>间属好友晒单奖励10%<br/>购物银行年化率7%<br/>免单券获得概率上限45%<br/><font color='#FF66CC'>获得资格：20个直属，30个间属好友，好友晒单数50笔</font>"));
        rule5.setText(Html.fromHtml("晒单返利100%<br/>直属好友晒单奖励45%<br/>间属好友晒单奖励13%<br/>购物银行年化率8%<br/>免单券获得概率上限49%<br/><font color='#FF66CC'>获得资格：50个直属，100个间属好友，好友晒单数150笔</font>"));
        // The sixth tier adds two commission lines for partners before its requirement line.
        rule6.setText(Html.fromHtml("晒单返利100%<br/>直属好友晒单奖励50%<br/>间属好友晒单奖励15%<br/>购物银行年化率10%<br/>免单券获得概率上限49%<br/>直属合伙人下级购物其所得收益20%提成<br/>间属合伙人下级购物其所得收益4%提成<br/><font color='#FF66CC'>获得资格：100个直属，200个间属好友，好友晒单数300笔</font>"));

    }

    /**
     * Closes the page; it takes a View so it fits a click handler.
     */
    public void backOnClick(View view){
        finish();
    }

}
