/*
 * Robolectric tests that drive the task list, the guide screen and the sign-in screen against the
 * backend started by TestSupport.backend() before each test, checking both the screens and the
 * member record that backend holds. Waits go through idleUntil, which keeps idling until its
 * condition holds; settle waits half a second more where the check is that nothing else arrives.
 * Tests that move the date set Api.clockOffset, and realClock puts it back to zero after every
 * test so later tests see today.
 */
package com.mitavik.taotaozhuan.Activity.Ad;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteGuideActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowGuideActivity;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import backend.Api;

/** The task list with its share tasks, the guides, and the daily sign-in with its streak and ranking. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    @Before
    public void startBackend() throws Exception {
        TestSupport.backend();
    }

    @After
    public void realClock() {
        Api.clockOffset = Duration.ZERO;
    }

    @Test
    public void shareTasksShareTheirTemplateAndAreCreditedOnceADayAndOtherRowsOpenTheirScreens() throws Exception {
        UserInfo user = TestSupport.signIn("15000000101");
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) ad.findViewById(R.id.task_listview)).getRefreshableView();
        // Rows by position: 0 sign-in, 1 Moments, 2 QZone, 3 Weibo, 4 show, 5 invite; idling until
        // all six have arrived.
        idleUntil("tasks", () -> list.getAdapter().getCount() == 6);
        assertEquals("分享到朋友圈", ((TextView) row(list, 1).findViewById(R.id.ad_item_name_textview)).getText().toString());

        // Tapped until the share templates have landed too.
        Platform.ShareParams old = Platform.getLastShared(WechatMoments.NAME);
        idleUntil("moments share", () -> {
            row(list, 1).performClick();
            return Platform.getLastShared(WechatMoments.NAME) != old;
        });
        assertEquals("http://ttz.example/share?from=moments", Platform.getLastShared(WechatMoments.NAME).getUrl());
        idleUntil("credited", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // One credited share is worth 5 points and 0.05 of balance, so after the refused repeat
        // the balance is still 0.05.
        assertEquals("5", member(user).getString("integral"));

        // The same share again today is refused by the replacement: no second credit.
        row(list, 1).performClick();
        settle();
        // Still one toast: the refused share shows none, and settle gave a late answer time to
        // arrive before counting.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("0.05", member(user).getString("balance"));

        // Weibo (task 4) shares template 1; QZone (task 3) template 3.
        row(list, 3).performClick();
        // Each credited share adds exactly one toast, so the count serves as a credit counter: 2
        // after Weibo, 3 after QZone.
        idleUntil("weibo credited", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("淘淘赚：领券购物还返钱，下载地址：http://ttz.example/share",
                Platform.getLastShared(SinaWeibo.NAME).getText());
        row(list, 2).performClick();
        idleUntil("qzone credited", () -> ShadowToast.shownToastCount() == 3);
        assertEquals("http://ttz.example/share?from=qzone", Platform.getLastShared(QZone.NAME).getTitleUrl());
        // Three credited shares at 0.05 each give 0.15.
        assertEquals("0.15", member(user).getString("balance"));

        // These rows open screens instead of sharing; assertOpens reads the started intent after
        // each click.
        assertOpens(ad, row(list, 0), SignActivity.class);
        assertOpens(ad, row(list, 4), ShowActivity.class);
        assertOpens(ad, row(list, 5), InviteActivity.class);

        // Opened again, the list is there from the cache before the server answers.
        AdActivity again = Robolectric.buildActivity(AdActivity.class).setup().get();
        // Checked straight after setup with no idling, so the six rows can only come from what the
        // first visit cached.
        assertEquals(6, ((PullToRefreshListView) again.findViewById(R.id.task_listview)).getRefreshableView()
                .getAdapter().getCount());
    }

    @Test
    public void theGuideScreenOpensBothGuides() {
        AdGuideActivity guide = Robolectric.buildActivity(AdGuideActivity.class).setup().get();
        assertOpens(guide, guide.findViewById(R.id.show_guide_button), ShowGuideActivity.class);
        assertOpens(guide, guide.findViewById(R.id.invite_guide_button), InviteGuideActivity.class);
    }

    @Test
    public void signingInTwiceTheSameDayIsCreditedOnce() throws Exception {
        UserInfo user = TestSupport.signIn("15000000201");
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // A quick double tap: the replacement refuses the second sign-in of the day.
        sign.findViewById(R.id.sign_head_sign_button).performClick();
        sign.findViewById(R.id.sign_head_sign_button).performClick();
        idleUntil("signed in", () -> sign.findViewById(R.id.sign_head_sign_imageview).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing());
        // settle lets the answer to the second tap arrive, so the toast count below covers it.
        settle();
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, sign.findViewById(R.id.sign_head_sign_button).getVisibility());
        // After one sign-in the streak, the total and the reward read one day's worth: 1, 1 and
        // 0.10.
        assertEquals("1", text(sign, R.id.sign_head_sign_textview));
        assertEquals("1", text(sign, R.id.sign_head_total_textview));
        assertEquals("0.10", text(sign, R.id.sign_head_reward_textview));
        JSONObject member = member(user);
        assertEquals(1, member.getInt("sign_days"));
        assertTrue(member.getBoolean("is_sign"));
        assertEquals("0.10", member.getString("balance"));
        // One sign-in is worth 0.10 of balance and 10 points.
        assertEquals("10", member.getString("integral"));
    }

    @Test
    public void theStreakRunsOnConsecutiveDaysAndTheRankingGivesTheFirstThreeMedals() throws Exception {
        // A date 200 days ahead, away from sign-ins at the real date; every signOnScreen call
        // below moves the server clock to noon of its day.
        LocalDate day = LocalDate.now(Api.ZONE).plusDays(200);
        TestSupport.signIn("15000000211");
        assertEquals("1", text(signOnScreen(day), R.id.sign_head_sign_textview));
        assertEquals("2", text(signOnScreen(day.plusDays(1)), R.id.sign_head_sign_textview));
        // day + 2 is skipped, so the streak restarts at 1 on day + 3.
        assertEquals("1", text(signOnScreen(day.plusDays(3)), R.id.sign_head_sign_textview));
        TestSupport.signIn("15000000212");
        signOnScreen(day.plusDays(3));
        TestSupport.signIn("15000000213");
        signOnScreen(day.plusDays(3));
        TestSupport.signIn("15000000214");
        SignActivity sign = signOnScreen(day.plusDays(3));
        // Four members signed in on day + 3, which the people count shows.
        assertEquals("4", text(sign, R.id.sign_head_people_textview));

        ListView list = ((PullToRefreshListView) sign.findViewById(R.id.sign_ranking_listview)).getRefreshableView();
        // The wrapped adapter skips the list header, so position 0 is the first ranked member.
        ListAdapter ranking = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(ranking.getCount() >= 4);
        View first = ranking.getView(0, null, list);
        assertEquals("淘友0211", ((TextView) first.findViewById(R.id.sign_item_name_textview)).getText().toString());
        assertEquals("已签到：3 天", ((TextView) first.findViewById(R.id.sign_item_day_textview)).getText().toString());
        // The first row is the member with three sign-ins in total despite a one-day streak; 3 ×
        // 0.10 gives +0.30.
        assertEquals("+0.30元", ((TextView) first.findViewById(R.id.sign_item_reward_textview)).getText().toString());
        // Positions 1 to 3 get their own medal background and 4 the plain one; the number text is
        // the position counted from 1.
        int[] medals = {R.drawable.ranking_1, R.drawable.ranking_2, R.drawable.ranking_3, R.drawable.ranking};
        for (int i = 0; i < 4; i++) {
            View row = ranking.getView(i, null, list);
            assertEquals(medals[i], shadowOf(row.findViewById(R.id.sign_item_ranking_layout).getBackground())
                    .getCreatedFromResId());
            assertEquals("" + (i + 1), ((TextView) row.findViewById(R.id.sign_item_ranking_textview)).getText().toString());
        }
    }

    /** Signs the signed-in user in on the sign-in screen at noon of the day; the screen once it has reloaded. */
    private static SignActivity signOnScreen(LocalDate day) throws Exception {
        // Offset from the local now to noon of the day: at 09:00 today and a day 200 days ahead it
        // is 200 days and 3 hours. Noon leaves half a day either way, so the time the test takes
        // never moves it to another date.
        Api.clockOffset = Duration.between(LocalDateTime.now(Api.ZONE), LocalDateTime.of(day, LocalTime.NOON));
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // Waits for the screen's first load, marked by its dialog closing, before tapping.
        idleUntil("sign-in state", () -> !ShadowDialog.getLatestDialog().isShowing());
        sign.findViewById(R.id.sign_head_sign_button).performClick();
        idleUntil("signed in", () -> sign.findViewById(R.id.sign_head_sign_imageview).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing());
        return sign;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh, unattached row view from the adapter on each call; clicks reach whatever
        // listener getView set on it.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertOpens(Activity from, View view, Class<? extends Activity> screen) {
        view.performClick();
        // getNextStartedActivity takes the oldest intent not yet read, and only its class name is
        // compared.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Gives an answer that the screen does not show time to land. */
    private static void settle() throws InterruptedException {
        long until = System.currentTimeMillis() + 500;
        // Idles the looper for 500 ms of wall-clock time so pending answers are processed.
        idleUntil("a moment", () -> System.currentTimeMillis() > until);
    }

    /** The user as the replacement holds it now. */
    private static JSONObject member(UserInfo user) throws Exception {
        // Asks the backend's member info endpoint with the user's uuid and token and returns
        // result.data, so checks see the server's numbers rather than the screen's.
        return TestSupport.call("GET", "https://api.example/v3/member/info?uuid=" + user.getUuid(), user.getToken())
                .getJSONObject("result").getJSONObject("data");
    }
}
