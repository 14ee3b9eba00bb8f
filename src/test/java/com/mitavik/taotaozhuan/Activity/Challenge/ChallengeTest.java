/*
 * Exercises the challenge screens under Robolectric against the backend that TestSupport starts
 * before each test. Each test moves the shared Api.clockOffset to reach the day and time it needs,
 * and the offset goes back to zero afterwards. Tests sign users in, build ChallengeActivity,
 * ChallengePayActivity or ChallengeRecordActivity, and press their views. Because answers reach
 * the screen asynchronously, each test then polls with idleUntil before reading text views, list
 * rows or the latest toast. The helpers join the next day's challenge through the pay screen, move
 * the clock, capture the toast an action produces, and read view and row text.
 */
package com.mitavik.taotaozhuan.Activity.Challenge;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import backend.Api;
import backend.TaskApi;

/** The challenge: joining by a paid order, the figures and entrants, punching in, sharing, the record. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    /** Each test on days of its own, far from the others'. */
    private static final LocalDate TODAY = LocalDate.now(Api.ZONE);

    @Before
    public void startBackend() throws Exception {
        // Runs before every test, so the backend is up before any sign-in or screen asks it.
        TestSupport.backend();
    }

    @After
    public void realClock() {
        // The offset is static and shared, so a test that moved the clock would otherwise leave
        // every later test on its shifted date.
        Api.clockOffset = Duration.ZERO;
    }

    @Test
    public void joiningIsPaidThroughAlipayAndTheEntrantsShowAndRefreshOnTheScreen() throws Exception {
        // Noon lies outside the 06:00-08:00 punch window named in the refusal toast, so an
        // unjoined user is offered joining rather than punching in.
        at(TODAY.plusDays(40), LocalTime.NOON);
        UserInfo first = TestSupport.signIn("15000000301");
        ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
        // setup() returns before the screen's loading answers arrive, so the state text is awaited
        // before any figure is read.
        idleUntil("challenge state", () -> text(challenge, R.id.challenge_textview).equals("我要挑战"));
        assertEquals("0", text(challenge, R.id.challenge_number_textview));

        challenge.findViewById(R.id.challenge_button).performClick();
        // The recorded intent is used twice: once to build the pay screen, and again to hand its
        // result back to the challenge screen.
        ShadowActivity.IntentForResult started = shadowOf(challenge).getNextStartedActivityForResult();
        assertEquals(ChallengePayActivity.class.getName(), started.intent.getComponent().getClassName());
        ChallengePayActivity pay = Robolectric.buildActivity(ChallengePayActivity.class, started.intent).setup().get();
        // With no amount chosen, the pay button stops at a toast before any payment is attempted.
        assertEquals("尚未选择支付金额", toastOf(() -> pay.findViewById(R.id.challenge_pay_button).performClick()));
        pay.findViewById(R.id.challenge_pay5_button).performClick();
        // The Alipay stand-in answers unpaid: no entry.
        assertEquals("支付失败", toastOf(() -> pay.findViewById(R.id.challenge_pay_button).performClick()));
        // An unpaid answer keeps the pay screen open, so the user can retry.
        assertFalse(pay.isFinishing());
        // Makes the next PayTask answer paid, so the following click completes the entry.
        PayTask.setNextPaid();
        pay.findViewById(R.id.challenge_pay_button).performClick();
        idleUntil("paid", pay::isFinishing);
        // The two activities were built separately, so the pay screen's result is delivered to the
        // challenge screen by hand; that result is what prompts the reload.
        shadowOf(challenge).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        idleUntil("entry", () -> text(challenge, R.id.challenge_top2_name_textview).equals(first.getNickname()));
        assertEquals("刚刚报名参加了明日挑战，挑战金额5元", text(challenge, R.id.challenge_top2_money_textview));
        assertEquals("1", text(challenge, R.id.challenge_number_textview));
        assertEquals("5", text(challenge, R.id.challenge_amount_textview));
        // Only the fixed six-character prefix is compared, because the remaining time after it
        // depends on the clock.
        assertEquals("打卡倒计时 ", text(challenge, R.id.challenge_textview).substring(0, 6));

        // Another user joins with more: the timers bring the figures, the newest entrant and the top stake.
        UserInfo second = TestSupport.signIn("15000000302");
        // No activity result reaches the open challenge screen for this entry, so only its own
        // repeated loading can show it.
        join(R.id.challenge_pay10_button);
        idleUntil("timers", () -> text(challenge, R.id.challenge_top4_name_textview).equals(second.getNickname()));
        assertEquals("2", text(challenge, R.id.challenge_number_textview));
        // The total is the sum of both stakes: 5 + 10 = 15.
        assertEquals("15", text(challenge, R.id.challenge_amount_textview));
        assertEquals(second.getNickname(), text(challenge, R.id.challenge_top1_name_textview));
    }

    @Test
    public void punchingInIsTakenOnceWithinTheWindowAndRefusedOutsideItOrWithoutAnEntry() throws Exception {
        LocalDate day = TODAY.plusDays(50);
        // join enters the next day's challenge, so joining on the previous day makes the user an
        // entrant on day.
        at(day.minusDays(1), LocalTime.NOON);
        TestSupport.signIn("15000000311");
        join(R.id.challenge_pay1_button);

        // Opened just before the window: the countdown ends in the punch-in button.
        at(day, TaskApi.PUNCH_START.minusSeconds(3));
        ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
        idleUntil("countdown", () -> text(challenge, R.id.challenge_textview).startsWith("打卡倒计时 00:00:0"));
        idleUntil("window", () -> text(challenge, R.id.challenge_textview).equals("打卡"));
        View button = challenge.findViewById(R.id.challenge_button);
        // The clock is moved five seconds into the window before the click, so the punch-in falls
        // inside it.
        at(day, TaskApi.PUNCH_START.plusSeconds(5));
        assertEquals("打卡成功！", toastOf(button::performClick));
        assertEquals("今天已经打过卡了", toastOf(button::performClick));
        // Exactly at PUNCH_END the punch-in is refused, so the window's end is not part of it.
        at(day, TaskApi.PUNCH_END);
        assertEquals("不在打卡时间内，打卡时间为每天06:00-08:00", toastOf(button::performClick));
        // Back inside the window but signed in as a user with no entry, so the refusal comes from
        // the missing entry and not from the time.
        at(day, LocalTime.of(7, 0));
        TestSupport.signIn("15000000312");
        assertEquals("您没有参加今天的挑战", toastOf(button::performClick));
    }

    @Test
    public void theShareSheetSharesTheChallengeLinkAndTheRuleAndRecordPagesOpen() throws Exception {
        UserInfo user = TestSupport.signIn("15000000321");
        // As the home screen stores it from the system config.
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).setChallengeUrl("http://ttz.example/challenge");
        ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
        challenge.findViewById(R.id.challenge_share_imageview).performClick();
        // The share sheet is a dialog, taken as the latest one shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("分享成功！", toastOf(() -> sheet.findViewById(R.id.share_wx_session_layout).performClick()));
        // The shared link is the stored challenge link with the signed-in user's invite code
        // appended as the invite parameter.
        assertEquals("http://ttz.example/challenge?invite=" + user.getInviteCode(),
                Platform.getLastShared(WechatMoments.NAME).getUrl());

        challenge.findViewById(R.id.challenge_rule_textview).performClick();
        // next consumes the next started intent, so each click is checked against the activity it
        // alone started.
        assertEquals(ChallengeRuleActivity.class.getName(), next(challenge));
        challenge.findViewById(R.id.challenge_record_textview).performClick();
        assertEquals(ChallengeRecordActivity.class.getName(), next(challenge));
    }

    @Test
    public void theRecordShowsTheTotalsAndPagesThroughThePastChallenges() throws Exception {
        LocalDate day = TODAY.plusDays(100);
        TestSupport.signIn("15000000331");
        // 21 challenges of 1 yuan, each joined the day before; punched in on the 2nd and 3rd only.
        for (int k = 0; k < 21; k++) {
            // 07:00 lies inside the punch window. Iteration k punches in for the challenge joined
            // in iteration k-1, then joins the challenge of day+k+1. The challenges therefore run
            // from day+1 to day+21, with punch-ins on day+1 and day+2.
            at(day.plusDays(k), LocalTime.of(7, 0));
            if (k == 1 || k == 2) {
                ActivityController<ChallengeActivity> screen = Robolectric.buildActivity(ChallengeActivity.class).setup();
                idleUntil("window", () -> text(screen.get(), R.id.challenge_textview).equals("打卡"));
                assertEquals("打卡成功！", toastOf(screen.get().findViewById(R.id.challenge_button)::performClick));
                screen.pause();
            }
            join(R.id.challenge_pay1_button);
        }
        // By day+30 at noon every one of the 21 challenges is over.
        at(day.plusDays(30), LocalTime.NOON);
        ChallengeRecordActivity record = Robolectric.buildActivity(ChallengeRecordActivity.class).setup().get();
        PullToRefreshListView pull = record.findViewById(R.id.challenge_record_listview);
        ListView list = pull.getRefreshableView();
        // The first page holds 20 rows, so one of the 21 challenges is left for the second page.
        idleUntil("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        assertEquals("21.00\n投入（元）", text(record, R.id.challenge_pay_textview));
        assertEquals("2.00\n收入（元）", text(record, R.id.challenge_earn_textview));
        assertEquals("21\n参与（天）", text(record, R.id.challenge_join_textview));
        assertEquals("2\n成功（天）", text(record, R.id.challenge_success_textview));
        // Rows run newest first: row 0 is day+21, the last joined and never punched, so it failed.
        assertEquals(day.plusDays(21).toString(), rowText(list, 0, R.id.challenge_record_item_time_textview));
        assertEquals("挑战失败", rowText(list, 0, R.id.challenge_record_item_status_textview));

        // Pulled up at the end: the second page.
        list.setSelection(19);
        // The drag below counts as a pull-up only once the list can scroll no further down.
        idleUntil("at the end", () -> !list.canScrollList(1));
        long now = SystemClock.uptimeMillis();
        // The finger goes down at y 400 and moves up to 100, a 300-pixel upward drag from the
        // list's end that asks for the next page.
        float[] ys = {400, 380, 100, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, actions[i], 100, ys[i], 0));
        }
        // The second page adds the single remaining challenge, bringing the count to 21.
        idleUntil("second page", () -> list.getAdapter().getCount() == 21);
        // Row 19 is day+2, the second of two consecutive punch-ins, so its streak is 2 days. Row
        // 20, day+1, has a streak of 1.
        assertEquals(day.plusDays(2).toString(), rowText(list, 19, R.id.challenge_record_item_time_textview));
        assertEquals("挑战成功", rowText(list, 19, R.id.challenge_record_item_status_textview));
        assertEquals("获得奖励：1.00", rowText(list, 19, R.id.challenge_record_item_earn_textview));
        assertEquals("成功次数：连续2天", rowText(list, 19, R.id.challenge_record_item_days_textview));
        assertEquals("成功次数：连续1天", rowText(list, 20, R.id.challenge_record_item_days_textview));
    }

    @Test
    public void theRecordEndsItsDialogsAndRefreshWhenTheServerAnswersAnErrorPage() throws Exception {
        TestSupport.signIn("15000000340");
        // The totals fail: the list is asked for all the same, and its answer closes the dialog.
        TestSupport.backend().failing.add("/v3/challenge/myRecord");
        ChallengeRecordActivity record = Robolectric.buildActivity(ChallengeRecordActivity.class).setup().get();
        TestSupport.idleUntilDialogClosed("the record without its totals");
        // With no rows shown, the warning layout is made visible.
        assertEquals(View.VISIBLE, record.findViewById(R.id.challenge_record_warn_layout).getVisibility());

        // The list fails: its dialog closes, and so does a pull down.
        TestSupport.backend().failing.add("/v3/challenge/list");
        ChallengeRecordActivity again = Robolectric.buildActivity(ChallengeRecordActivity.class).setup().get();
        TestSupport.idleUntilDialogClosed("the record without its list");
        PullToRefreshListView pull = again.findViewById(R.id.challenge_record_listview);
        // setRefreshing starts a pull-down load against the failing list; the refresh state must
        // still end.
        pull.setRefreshing();
        idleUntil("refresh end", () -> !pull.isRefreshing());
    }

    /** Joins the next day's challenge as the signed-in user on the pay screen, paid in full. */
    private static void join(int amountButton) throws Exception {
        // Built without an intent: joining needs only the signed-in user and the amount button.
        ChallengePayActivity pay = Robolectric.buildActivity(ChallengePayActivity.class).setup().get();
        pay.findViewById(amountButton).performClick();
        PayTask.setNextPaid();
        pay.findViewById(R.id.challenge_pay_button).performClick();
        idleUntil("paid", pay::isFinishing);
    }

    /** Moves the replacement's clock to the time of the day. */
    private static void at(LocalDate day, LocalTime time) {
        // The offset is the gap from now to the target; for example, 10:00 now and a target of
        // noon on the same day gives two hours. Times read through Api then continue from the
        // target as real time passes.
        Api.clockOffset = Duration.between(LocalDateTime.now(Api.ZONE), LocalDateTime.of(day, time));
    }

    /** The next toast that the action brings. */
    private static String toastOf(Runnable action) throws InterruptedException {
        // Counting before the action means an earlier toast with the same text is never mistaken
        // for this action's toast.
        int shown = ShadowToast.shownToastCount();
        action.run();
        idleUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        // The adapter builds a fresh row view for the position, so rows scrolled off screen can be
        // read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
