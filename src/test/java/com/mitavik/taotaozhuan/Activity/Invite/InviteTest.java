/*
 * Exercises the invitation, friend, binding, share and VIP screens under Robolectric. A large
 * referral network is built once through direct backend calls: member login with an inviter's
 * code, order create and notify, and task execute. The networkBuilt flag lets every test in the
 * class reuse that network. Share texts come from the system config that MainActivity stores in
 * SharedPreferencesUtil, so tests that copy or share load them first. Screens load asynchronously,
 * so each check polls with idleUntil before reading views, clipboard, last shared params or
 * toasts.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankDetailActivity;
import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Invitations: the invite screen's figures, upgrade, copy and share; friends; binding; VIP. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** The user of the big network: 100 direct friends (the first a VIP), 200 indirect, 300 shown orders. */
    private static final String NETWORK_OWNER = "15100000000";
    /**
     * Static, so the network survives between tests; it is read and set only inside the
     * synchronized buildNetwork.
     */
    private static boolean networkBuilt;

    @Test
    public void invitePageShowsTheFiguresRefusesAnUnpaidUpgradeAndCopiesSharesAndOpensFriends() throws Exception {
        buildNetwork();
        UserInfo me = TestSupport.signIn(NETWORK_OWNER);
        // The copy and share texts are read from preferences, so they must be stored before the
        // invite screen copies them.
        loadShareTexts();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        idleUntil("referral figures", () -> text(invite, R.id.invite_1level_textview).equals("100"));
        assertEquals("200", text(invite, R.id.invite_2level_textview));
        assertEquals("0", text(invite, R.id.invite_1levely_textview));
        // Every direct and indirect friend shows one order: 100 + 200 = 300.
        assertEquals("300", text(invite, R.id.invite_number_textview));
        // First shows reward 1 yuan a direct friend, 0.5 an indirect one; the VIP friend's counts apart.
        assertEquals("200.00", text(invite, R.id.invite_profit_textview));
        assertEquals("1", text(invite, R.id.invite_1levelVip_textview));
        // Only the first direct friend paid, so the VIP count is 1 and its profit 1.00.
        assertEquals("1.00", text(invite, R.id.invite_profitVip_textview));
        assertEquals("邀请码：" + me.getInviteCode(), text(invite, R.id.invite_code_textview));

        // The conditions are met: the upgrade is offered; Alipay answers unpaid and the level stays.
        View update = invite.findViewById(R.id.invite_update_button);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // PayTask has not been told the next payment is paid, so this upgrade attempt is answered
        // unpaid.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alipay_button).performClick();
        idleUntil("payment answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, TtzApplication.getInstance().getUserInfo().getLevel());
        assertEquals(View.VISIBLE, update.getVisibility());

        invite.findViewById(R.id.invite_copy_button).performClick();
        String copied = clipboard().getText().toString();
        // The copied text is passed as the message so a failed check shows what was copied. It
        // must carry the invite code inside 【】.
        assertTrue(copied, copied.contains("【" + me.getInviteCode() + "】"));
        // Copying also opens a share sheet; the QZone share is expected to carry exactly the
        // copied text.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_qzone_layout).performClick();
        assertEquals(copied, Platform.getLastShared(QZone.NAME).getText());
        idleUntil("share answer", () -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));

        invite.findViewById(R.id.invite_2levelyVip_button).performClick();
        Intent friends = shadowOf(invite).getNextStartedActivity();
        assertEquals(FriendActivity.class.getName(), friends.getComponent().getClassName());
        // The friend screen's filters travel as string extras: level 2, VIP only, and last set to
        // 1.
        assertEquals("2", friends.getStringExtra("level"));
        assertEquals("1", friends.getStringExtra("vip"));
        assertEquals("1", friends.getStringExtra("last"));
    }

    @Test
    public void friendListPagesTheFriendsOfItsLevelAndFiltersVipAndYesterday() throws Exception {
        buildNetwork();
        TestSupport.signIn(NETWORK_OWNER);
        // friends builds the intent with the three string extras the friend screen reads.
        FriendActivity direct = friends("1", "0", "0");
        PullToRefreshListView view = direct.findViewById(R.id.friend_listview);
        ListView list = view.getRefreshableView();
        // Pages hold 20 friends, so the 100 direct friends take five pages.
        idleUntil("first page", () -> list.getCount() == 20);
        for (int rows = 40; rows <= 100; rows += 20) {
            pullUp(view);
            // Copied into a fresh local so the lambda captures a fixed value for each page.
            int expected = rows;
            idleUntil("page of " + rows, () -> list.getCount() == expected);
        }
        // After all 100 friends are loaded, a further pull-up is expected to start no refresh.
        pullUp(view);
        assertFalse("no page after the last", view.isRefreshing());

        FriendActivity indirect = friends("2", "0", "0");
        ListView indirectList = ((PullToRefreshListView) indirect.findViewById(R.id.friend_listview)).getRefreshableView();
        idleUntil("indirect friends", () -> indirectList.getCount() == 20);
        View row = indirectList.getAdapter().getView(0, null, indirectList);
        assertTrue(((TextView) row.findViewById(R.id.friend_item_time_textview)).getText().toString().startsWith("间属好友 20"));
        // Indirect rows name the friend's superior, which here is one of the first two direct
        // friends.
        assertTrue(((TextView) row.findViewById(R.id.friend_item_pname_textview)).getText().toString().startsWith("上级：淘友"));

        FriendActivity vip = friends("1", "1", "0");
        ListView vipList = ((PullToRefreshListView) vip.findViewById(R.id.friend_listview)).getRefreshableView();
        idleUntil("VIP friends", () -> vipList.getCount() == 1);
        View vipRow = vipList.getAdapter().getView(0, null, vipList);
        // Only the friend who paid before showing is a VIP, so the VIP filter returns that single
        // row.
        assertEquals("淘友1000", ((TextView) vipRow.findViewById(R.id.friend_item_name_textview)).getText().toString());
        assertTrue(((TextView) vipRow.findViewById(R.id.friend_item_time_textview)).getText().toString().startsWith("直属合伙人"));

        // Everyone joined today: yesterday's list is empty.
        FriendActivity yesterday = friends("0", "0", "1");
        View warn = yesterday.findViewById(R.id.friend_warn_layout);
        idleUntil("empty yesterday", () -> warn.getVisibility() == View.VISIBLE);
    }

    @Test
    public void bindTakesAnInvitersCodeOnceAndRefusesShortAndUnknownCodes() throws Exception {
        // The inviter joins with an empty code, so it has no inviter of its own.
        String inviterCode = join("15100000501", "").getString("invite_code");
        TestSupport.signIn("15100000502");
        InviteBindActivity bind = Robolectric.buildActivity(InviteBindActivity.class).setup().get();
        EditText code = bind.findViewById(R.id.invite_bind_edittext);
        View button = bind.findViewById(R.id.invite_bind_button);
        // A three-character code keeps the button disabled; the six-character code below enables
        // it.
        code.setText("123");
        assertFalse(button.isEnabled());
        code.setText("999999");
        assertTrue(button.isEnabled());
        button.performClick();
        idleUntil("refusal", () -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the field stays editable, so the user can enter another code.
        assertTrue(code.isEnabled());

        code.setText(inviterCode);
        button.performClick();
        // A successful bind disables the field, which marks that the answer has arrived.
        idleUntil("binding", () -> !code.isEnabled());
        assertEquals("您已绑定过邀请码" + inviterCode, code.getText().toString());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(inviterCode, TtzApplication.getInstance().getUserInfo().getIntroducer());
        // The announced reward is in the shopping bank: its figures and its detail.
        BankActivity bank = Robolectric.buildActivity(BankActivity.class).setup().get();
        idleUntil("the bank", () -> text(bank, R.id.bank_head_balance_textview).equals("200.00"));
        assertEquals("200.00", text(bank, R.id.bank_head_income_textview));
        BankDetailActivity detail = Robolectric.buildActivity(BankDetailActivity.class).setup().get();
        ListView rows = ((PullToRefreshListView) detail.findViewById(R.id.bank_detail_listview)).getRefreshableView();
        // Header and footer views added around the list are subtracted, leaving only the bank
        // detail rows.
        idleUntil("the bank detail", () -> rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1);
        // Adapter positions include the headers, so the first detail row sits at the header count.
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertEquals("+200.00", ((TextView) row.findViewById(R.id.bank_detail_item_balance_textview)).getText().toString());

        // A freshly built bind screen reads the existing binding and opens locked, without the
        // button.
        InviteBindActivity again = Robolectric.buildActivity(InviteBindActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.invite_bind_edittext).isEnabled());
        assertEquals(View.GONE, again.findViewById(R.id.invite_bind_button).getVisibility());
    }

    @Test
    public void friendsAndBindingEndTheirDialogWhenTheServerAnswersAnErrorPage() throws Exception {
        UserInfo me = TestSupport.signIn("15100000540");
        TestSupport.backend().failing.add("/v3/member/referrals");
        FriendActivity direct = friends("1", "0", "0");
        TestSupport.idleUntilDialogClosed("friends");
        assertEquals(View.VISIBLE, direct.findViewById(R.id.friend_warn_layout).getVisibility());
        PullToRefreshListView pull = direct.findViewById(R.id.friend_listview);
        pull.setRefreshing();
        idleUntil("refresh end", () -> !pull.isRefreshing());

        // The edit path includes the user's uuid, so only this user's binding call fails.
        TestSupport.backend().failing.add("/v3/member/" + me.getUuid() + "/edit");
        InviteBindActivity bind = Robolectric.buildActivity(InviteBindActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.invite_bind_edittext)).setText("999999");
        bind.findViewById(R.id.invite_bind_button).performClick();
        TestSupport.idleUntilDialogClosed("binding");
    }

    @Test
    public void shareScreenSharesTheLinkOrCopiesTheTextAndTheRuleAndGuideOpen() throws Exception {
        UserInfo me = TestSupport.signIn("15100000510");
        SharedPreferencesUtil preferences = loadShareTexts();
        InviteShareActivity share = Robolectric.buildActivity(InviteShareActivity.class).setup().get();
        // The stored share copy carries an empty 【】, which the screen fills with the user's invite
        // code.
        String text = preferences.getShareCopy().replace("【】", "【" + me.getInviteCode() + "】");
        assertEquals(text, text(share, R.id.invite_share_textview));

        share.findViewById(R.id.invite_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wx_session_layout).performClick();
        Platform.ShareParams link = Platform.getLastShared(WechatMoments.NAME);
        // The link is the stored share link with the invite parameter, shared as a web page.
        assertEquals(preferences.getShareUrl() + "?invite=" + me.getInviteCode(), link.getUrl());
        assertEquals(Platform.SHARE_WEBPAGE, link.getShareType());

        share.findViewById(R.id.invite_copy_button).performClick();
        assertEquals(text, clipboard().getText().toString());
        // Copying opens a share sheet as well; the Weibo share carries the same text.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weibo_layout).performClick();
        assertEquals(text, Platform.getLastShared(SinaWeibo.NAME).getText());

        InviteRuleActivity rule = Robolectric.buildActivity(InviteRuleActivity.class).setup().get();
        assertTrue(text(rule, R.id.invite_rule6_textview).contains("获得资格：100个直属"));

        InviteGuideActivity guide = Robolectric.buildActivity(InviteGuideActivity.class).setup().get();
        // turnGuideAndStart pages through the guide and presses start, which finishes the guide
        // screen.
        TestSupport.turnGuideAndStart(guide);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void vipScreenShowsItsFiguresAndUpgradesOnlyWhenPaidThenShares() throws Exception {
        UserInfo me = TestSupport.signIn("15100000520");
        // One friend joins with this user's code but does not pay, so the VIP figures stay at
        // zero.
        join("15100000521", me.getInviteCode());
        loadShareTexts();
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        idleUntil("VIP figures", () -> text(vip, R.id.vip_profitVip_textview).equals("0.00"));
        assertEquals("0", text(vip, R.id.vip_1levelVip_textview));
        View alipay = vip.findViewById(R.id.vip_alipay_button);
        View share = vip.findViewById(R.id.vip_share_button);
        assertEquals(View.GONE, share.getVisibility());

        alipay.performClick();
        idleUntil("unpaid answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TtzApplication.getInstance().getUserInfo().getIsVip());

        PayTask.setNextPaid();
        alipay.performClick();
        idleUntil("upgrade", () -> share.getVisibility() == View.VISIBLE);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, alipay.getVisibility());
        // The paid upgrade raises the level to 6 and swaps the Alipay button for the share button.
        assertEquals(6, TtzApplication.getInstance().getUserInfo().getLevel());

        share.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_qfriend_layout).performClick();
        assertTrue(Platform.getLastShared(QQ.NAME).getUrl().endsWith("?invite=" + me.getInviteCode()));
    }

    // ---- helpers

    /**
     * The owner's network, made once: 100 direct friends (the first paid VIP before showing), two of
     * them with 100 friends each, and every friend showing one order.
     */
    private static synchronized void buildNetwork() throws Exception {
        if (networkBuilt) {
            return;
        }
        // The owner joins with an empty code; its invite code then links in all 100 direct
        // friends.
        String owner = join(NETWORK_OWNER, "").getString("invite_code");
        for (int i = 0; i < 100; i++) {
            JSONObject friend = join("1510000" + (1000 + i), owner);
            if (i == 0) {
                // Only the first friend creates a type 1 order, and the backend is notified of
                // TRADE_SUCCESS for that order's id. This makes it the VIP, and it pays before
                // showing its order.
                JSONObject order = TestSupport.call("POST", "https://api.example/v3/order/create?type=1", friend.getString("auth"));
                TestSupport.call("POST", "https://api.example/v3/order/notify?trade_status=TRADE_SUCCESS&out_trade_no="
                        + order.getJSONObject("result").getJSONObject("data").getString("id"), null);
            }
            // Each sn is built from the friend's own number, so no two friends show the same
            // order.
            showOrder(friend, "9900000" + (1000 + i) + "00000");
            // The i < 2 condition gives second-level friends only to the first two direct friends,
            // 100 each. Their mobiles run 2000 to 2099 for i = 0 and 2100 to 2199 for i = 1, so
            // none collide.
            for (int j = 0; i < 2 && j < 100; j++) {
                JSONObject second = join("1510000" + (2000 + 100 * i + j), friend.getString("invite_code"));
                showOrder(second, "9900000" + (2000 + 100 * i + j) + "00000");
            }
        }
        // Set only after every call has succeeded, so a failure part way leaves the flag false.
        networkBuilt = true;
    }

    /** Signs a mobile in through /v3/member/login with an inviter's code; the session. */
    public static JSONObject join(String mobile, String inviteCode) throws Exception {
        // Makes sure the backend is up before any direct call, since join is also called outside
        // screen tests.
        TestSupport.backend();
        // Asks for a register code first, so codeSentTo has a code to return for this mobile.
        TestSupport.call("GET", "https://api.example/v3/common/verify?type=register&mobile=" + mobile, null);
        // The session is the result.data object; callers read its auth token and invite_code from
        // it.
        return TestSupport.call("POST", "https://api.example/v3/member/login?mobile=" + mobile + "&introduce=" + inviteCode
                + "&verification=" + TestSupport.backend().codeSentTo("register", mobile), null)
                .getJSONObject("result").getJSONObject("data");
    }

    public static void showOrder(JSONObject session, String sn) throws Exception {
        // Runs task 5 without a voucher, under the session's auth token.
        TestSupport.call("POST", "https://api.example/v3/tasks/execute?id=5&use_voucher=0&sn=" + sn, session.getString("auth"));
    }

    /** The share texts, as the home screen stores them from the system config. */
    private static SharedPreferencesUtil loadShareTexts() throws Exception {
        // Building the home screen makes it fetch the system config and store the share texts; the
        // wait ends once the share copy is non-empty.
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        idleUntil("system config", () -> preferences.getShareCopy().length() > 0);
        return preferences;
    }

    private static FriendActivity friends(String level, String vip, String last) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class)
                .putExtra("title", "好友").putExtra("level", level).putExtra("vip", vip).putExtra("last", last);
        return Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
    }

    /** A finger dragged up from the end of the list. */
    public static void pullUp(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        // Selecting the last row and idling the main looper lets the list settle at its end before
        // the drag.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        for (int[] event : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            // The events go straight to the view's onTouchEvent, dragging from y 400 up to 0 to
            // ask for the next page.
            view.onTouchEvent(MotionEvent.obtain(t, t, event[0], 100, event[1], 0));
        }
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
