/*
 * Drives the "my" tab inside MainActivity against the backend replacement, signing a different
 * mobile in for each test. openMyTab waits until the video layout has two children, which are
 * filled by the tab's last call, so figures and entries are ready before they are checked. One
 * test checks the signed-in figures and where each entry leads. Another checks that answers
 * landing after MainActivity is destroyed still fill the views without failing. The last checks
 * that a session ended on the server makes the tab clear the stored member and send every entry
 * through LoginActivity first.
 */
package com.mitavik.taotaozhuan.Fragment;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mitavik.taotaozhuan.Activity.Ad.SignActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteRuleActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Main.MainActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.My.FavorActivity;
import com.mitavik.taotaozhuan.Activity.My.HistoryActivity;
import com.mitavik.taotaozhuan.Activity.My.MessageActivity;
import com.mitavik.taotaozhuan.Activity.My.MyInfoActivity;
import com.mitavik.taotaozhuan.Activity.My.SetActivity;
import com.mitavik.taotaozhuan.Activity.Profit.ProfitActivity;
import com.mitavik.taotaozhuan.Activity.Profit.WithdrawActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowListActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


/** The "my" tab: the member's figures from the replacement, and every entry, signed in or not. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    /**
     * ENTRIES and SCREENS are parallel arrays. ProfitActivity appears twice because both the
     * profit button and the total profit figure open it.
     */
    private static final int[] ENTRIES = {R.id.my_avatar_imageview, R.id.my_message_button, R.id.my_sign_button,
            R.id.my_show_free_button, R.id.my_bank_button, R.id.my_challenge_button, R.id.my_invite_button,
            R.id.my_vip_button, R.id.my_profit_button, R.id.my_withdraw_button, R.id.my_show_button,
            R.id.my_favor_button, R.id.my_history_button, R.id.my_total_profit_textview};
    private static final Class<?>[] SCREENS = {MyInfoActivity.class, MessageActivity.class, SignActivity.class,
            ShowFreeActivity.class, BankActivity.class, ChallengeActivity.class, InviteActivity.class,
            InviteRuleActivity.class, ProfitActivity.class, WithdrawActivity.class, ShowListActivity.class,
            FavorActivity.class, HistoryActivity.class, ProfitActivity.class};

    /**
     * The application holds the current member, the same one signIn stores alongside the
     * preferences.
     */
    private final TtzApplication app = (TtzApplication) RuntimeEnvironment.getApplication();

    /** Signs the mobile in, opens the main screen and its "my" tab, and waits for the tab's last call. */
    private MainActivity openMyTab(String mobile) throws Exception {
        // signIn stores the member before MainActivity is built, so the tab opens signed in.
        TestSupport.signIn(mobile);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_my_layout).performClick();
        // The video layout exists only once the tab is built, hence the null check before counting
        // its children.
        idleUntil("the tab's banners", () -> main.findViewById(R.id.my_video_layout) != null
                && ((ViewGroup) main.findViewById(R.id.my_video_layout)).getChildCount() == 2);
        return main;
    }

    @Test
    public void signedInTheTabShowsTheMemberSendsTheNewPushAliasAndOpensEachEntry() throws Exception {
        MainActivity main = openMyTab("13800000301");
        // The push registration id differed from the member's alias, so it was saved.
        assertEquals(SharedPreferencesUtil.getInstance(app).getAlias(), app.getUserInfo().getAlias());
        // For this member the unread marker shows, the figures start at zero, and the level icon
        // is the first level.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_message_unread_imageview).getVisibility());
        // Today's profit is shown with three decimals and the balance with two.
        assertEquals("0.000", ((TextView) main.findViewById(R.id.my_today_profit_textview)).getText().toString());
        assertEquals("0.00", ((TextView) main.findViewById(R.id.my_balance_textview)).getText().toString());
        assertEquals(R.drawable.my_level_1_icon, shadowOf(((ImageView) main.findViewById(R.id.my_level_imageview))
                .getDrawable()).getCreatedFromResId());

        ShadowActivity shadow = shadowOf(main);
        // Each click's intent is removed from the queue before the next click.
        for (int i = 0; i < ENTRIES.length; i++) {
            main.findViewById(ENTRIES[i]).performClick();
            assertEquals(SCREENS[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.my_set_button).performClick();
        assertEquals(SetActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) main.findViewById(R.id.my_video_layout)).getChildAt(0).performClick();
        // The first video child opens WebActivity with that video's url as an extra.
        Intent video = shadow.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://ttz.example/video1.html", video.getStringExtra("url"));
    }

    @Test
    public void theTabsAnswersLandingAfterTheUserLeftTheMainScreenStillFillIt() throws Exception {
        TestSupport.signIn("13800000303");
        // The home tab's sections land after the main screen is gone: its goods still come.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        // The grid is captured before the destroy, so the wait can still read it afterwards.
        PullToRefreshGridView homeGoods = left.get().findViewById(R.id.home_goods_gridview);
        left.pause().stop().destroy();
        // The destroyed screen's adapter must reach the same 2 + 20 count as the live screen
        // below, so its late answers were applied in full.
        idleUntil("the left home's goods", () -> homeGoods.getRefreshableView().getAdapter().getCount() == 2 + 20);
        // A second main screen is started only after the first one's goods have landed, and its
        // own goods are awaited before the tab is opened.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PullToRefreshGridView goods = controller.get().findViewById(R.id.home_goods_gridview);
        idleUntil("the home goods", () -> goods.getRefreshableView().getAdapter().getCount() == 2 + 20);
        controller.get().findViewById(R.id.tab_my_layout).performClick();
        // idle runs the tab's setup and sends its calls. Their answers come from other threads and
        // land after the destroy below.
        shadowOf(Looper.getMainLooper()).idle();
        // The view group is captured while the activity is alive, so it can be inspected after
        // destroy.
        ViewGroup videos = controller.get().findViewById(R.id.my_video_layout);
        // The user leaves the app before the tab's answers arrive: the main screen and its tabs are gone.
        controller.pause().stop().destroy();
        // Passing means the late answers were applied to the destroyed tab's views without
        // throwing.
        idleUntil("the tab's banners", () -> videos.getChildCount() == 2);
    }

    @Test
    public void onceTheSessionIsGoneEachEntrySendsToLoginFirstThenToItsScreen() throws Exception {
        MainActivity main = openMyTab("13800000302");
        // The session ends on the server; the tab is shown again and finds it gone.
        assertEquals(0, TestSupport.call("POST", "https://api.example/v3/member/logout", app.getUserInfo().getToken())
                .getInt("errno"));
        // Switching to home and back shows the tab again. Showing it asks the server for the
        // member, and finding the session gone, the app clears it.
        main.findViewById(R.id.tab_home_layout).performClick();
        main.findViewById(R.id.tab_my_layout).performClick();
        // A uid of 0 marks the cleared member, and the stored user text becomes empty at the same
        // time.
        idleUntil("the user cleared", () -> app.getUserInfo().getUid() == 0);
        assertEquals("", SharedPreferencesUtil.getInstance(app).getUser());
        // The unread marker is hidden once the member is cleared.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.my_message_unread_imageview).getVisibility());

        ShadowActivity shadow = shadowOf(main);
        for (int i = 0; i < ENTRIES.length; i++) {
            main.findViewById(ENTRIES[i]).performClick();
            // Signed out, the entries start LoginActivity for a result, so the intent is read from
            // the for-result queue.
            Intent login = shadow.getNextStartedActivityForResult().intent;
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // LoginActivity answers RESULT_OK once signed in (see LoginActivityTest).
            shadow.receiveResult(login, Activity.RESULT_OK, new Intent());
            // After the RESULT_OK, the fragment's handler starts the entry's own screen.
            assertEquals(SCREENS[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
