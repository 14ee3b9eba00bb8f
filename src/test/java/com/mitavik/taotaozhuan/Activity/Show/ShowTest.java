/*
 * Drives the order-showing screens under Robolectric against the backend from TestSupport. Each
 * test signs in its own number, builds the activities and clicks their views, then polls with
 * idleUntil until the answers reach the widgets. Tests that need shown orders or friends create
 * them first through InviteTest.showOrder and InviteTest.join, so the lists and draw counts have
 * known contents before the screens load. The private helpers at the end read widget text and
 * count shown dialogs by a view id they contain.
 */
package com.mitavik.taotaozhuan.Activity.Show;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Activity.Invite.InviteTest;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Api;

/** Show your order: submitting an order number, the free-order draw and the shown-order lists. */
@RunWith(RobolectricTestRunner.class)
public class ShowTest {

    @Test
    public void showSubmitsAnOrderNumberOnceForADrawAndOpensItsGuideAndWhy() throws Exception {
        TestSupport.signIn("15100000300");
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class).setup().get();
        // The voucher line is read only after the first load; a fresh account is expected to hold
        // no vouchers.
        idleUntil("vouchers", () -> text(show, R.id.show_free_textview).endsWith("剩余免单券：0"));
        EditText sn = show.findViewById(R.id.show_sn_edittext);
        View confirm = show.findViewById(R.id.show_confirm_button);
        sn.setText("880000003000000");
        // A 15-digit number leaves confirm disabled; the 16-digit number set next is the one that
        // gets submitted.
        assertFalse("15 digits", confirm.isEnabled());
        sn.setText("8800000030000000");
        confirm.performClick();
        // Success is recognised by the text of the latest toast, not by any change in the screen's
        // views.
        idleUntil("shown", () -> "晒单成功".equals(ShadowToast.getTextOfLatestToast()));
        // The same number again is refused: no toast, no second draw.
        confirm.performClick();
        // Since a refusal shows no toast, the test waits for the latest dialog to close and then
        // checks that the toast count is still the one from the first submission.
        idleUntil("refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowToast.shownToastCount());

        ShowFreeActivity free = Robolectric.buildActivity(ShowFreeActivity.class).setup().get();
        // The draw screen counts the single order just shown as one draw out of three, alongside
        // 20% and no voucher.
        idleUntil("draws", () -> text(free, R.id.show_free_cishu).equals("1/3"));
        assertEquals("20%", text(free, R.id.show_free_gailv));
        assertEquals("0", text(free, R.id.show_free_miandanquan));

        show.findViewById(R.id.show_why_layout).performClick();
        // The why and guide pages are built from the intents the show screen started, so their
        // extras come from the real clicks.
        Intent why = shadowOf(show).getNextStartedActivity();
        Robolectric.buildActivity(ShowWhyActivity.class, why).setup();
        show.findViewById(R.id.show_guide_button).performClick();
        ShowGuideActivity guide = Robolectric.buildActivity(ShowGuideActivity.class,
                shadowOf(show).getNextStartedActivity()).setup().get();
        TestSupport.turnGuideAndStart(guide);
        // After TestSupport.turnGuideAndStart the guide screen must be finishing.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void eachShowScreenClosesItsDialogWhenItsServerAnswersAnErrorPage() throws Exception {
        TestSupport.signIn("15100000340");
        Api api = TestSupport.backend();
        // Each path is added to api.failing just before the action that requests it. Here
        // /v3/draw/infos fails before either screen is built, and each screen must still close its
        // progress dialog.
        api.failing.add("/v3/draw/infos");
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class).setup().get();
        TestSupport.idleUntilDialogClosed("vouchers");
        ShowFreeActivity free = Robolectric.buildActivity(ShowFreeActivity.class).setup().get();
        TestSupport.idleUntilDialogClosed("draws");
        api.failing.add("/v3/tasks/execute");
        ((EditText) show.findViewById(R.id.show_sn_edittext)).setText("8840000034000000");
        show.findViewById(R.id.show_confirm_button).performClick();
        TestSupport.idleUntilDialogClosed("shown order");
        api.failing.add("/v3/draw/draw");
        free.findViewById(R.id.show_free_draw_imageview).performClick();
        TestSupport.idleUntilDialogClosed("draw");
        api.failing.add("/v3/memberorder/myOrder");
        Robolectric.buildActivity(ShowListActivity.class).setup();
        TestSupport.idleUntilDialogClosed("my shown orders");
        api.failing.add("/v3/memberorder/friends");
        Robolectric.buildActivity(ShowListFriendActivity.class).setup();
        TestSupport.idleUntilDialogClosed("friends' shown orders");
    }

    @Test
    public void freeDrawCountdownStopsWhenTheScreenIsLeft() throws Exception {
        TestSupport.signIn("15100000350");
        // The controller is kept so the screen can be driven through pause, stop and destroy.
        ActivityController<ShowFreeActivity> free = Robolectric.buildActivity(ShowFreeActivity.class).setup();
        TextView left = free.get().findViewById(R.id.show_free_voucher_textview);
        // Waiting for a 02:59: prefix shows that the countdown is ticking before the screen is
        // left.
        idleUntil("countdown", () -> left.getText().toString().startsWith("02:59:"));
        free.pause().stop().destroy();
        String shown = left.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The text captured after destroy must be unchanged after 3 more seconds of main-looper
        // time. This fails if a timer still posts updates.
        assertEquals(shown, left.getText().toString());
    }

    @Test
    public void freeDrawWinsTheThirdDrawAtLevelOneSpendsOnlyTheDrawsHeldAndTheVoucherFreesAnOrder() throws Exception {
        UserInfo me = TestSupport.signIn("15100000310");
        JSONObject session = new JSONObject().put("auth", me.getToken());
        // Three shown orders, numbered 8810000031000000 to 8810000031000002, give three draws.
        for (int i = 0; i < 3; i++) {
            InviteTest.showOrder(session, "881000003100000" + i);
        }
        ShowFreeActivity free = Robolectric.buildActivity(ShowFreeActivity.class).setup().get();
        idleUntil("draws", () -> text(free, R.id.show_free_cishu).equals("3/3"));
        View draw = free.findViewById(R.id.show_free_draw_imageview);
        for (int fails = 1; fails <= 2; fails++) {
            draw.performClick();
            // fails changes on each pass, so it is copied into an effectively final local that the
            // lambda can capture.
            int expected = fails;
            // After each lost draw the number of shown dialogs holding draw_fail must equal the
            // pass count, 1 then 2.
            idleUntil("lost draw " + fails, () -> dialogsWith(R.id.draw_fail) == expected);
        }
        draw.performClick();
        idleUntil("won draw", () -> dialogsWith(R.id.draw_success) == 1);
        idleUntil("voucher", () -> text(free, R.id.show_free_miandanquan).equals("1"));
        // The third draw wins a voucher and spends the last draw, leaving 0/3.
        assertEquals("0/3", text(free, R.id.show_free_cishu));
        draw.performClick();
        idleUntil("no draws left", () -> "抽奖次数不足".equals(ShadowToast.getTextOfLatestToast()));
        // With no draws left the click only toasts; the fail-dialog count staying at 2 shows that
        // no further draw ran.
        assertEquals(2, dialogsWith(R.id.draw_fail));

        ShowFreeActivity again = Robolectric.buildActivity(ShowFreeActivity.class).setup().get();
        // A freshly built draw screen lists recent winners, and this account's nickname is
        // expected in both the second and the fourth slot.
        idleUntil("latest winners", () -> text(again, R.id.challenge_top2_name_textview).equals(me.getNickname()));
        assertEquals(me.getNickname(), text(again, R.id.challenge_top4_name_textview));
        again.findViewById(R.id.show_free_rule_layout).performClick();
        Robolectric.buildActivity(ShowRuleActivity.class, shadowOf(again).getNextStartedActivity()).setup();

        // The voucher on the next shown order: the order is free up to 100 yuan.
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class).setup().get();
        idleUntil("voucher", () -> text(show, R.id.show_free_textview).endsWith("剩余免单券：1"));
        // Tapping the voucher row applies it to the next submitted order; the voucher line
        // dropping back to 0 shows it was spent.
        show.findViewById(R.id.show_free_layout).performClick();
        ((EditText) show.findViewById(R.id.show_sn_edittext)).setText("88100000310000009");
        show.findViewById(R.id.show_confirm_button).performClick();
        idleUntil("voucher spent", () -> text(show, R.id.show_free_textview).endsWith("剩余免单券：0"));
        ShowListActivity list = Robolectric.buildActivity(ShowListActivity.class).setup().get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.show_record_listview)).getRefreshableView();
        // There are four rows: the three earlier orders plus the voucher order, which is row 0 as
        // the newest.
        idleUntil("shown orders", () -> rows.getCount() == 4);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("订单号：88100000310000009", rowText(row, R.id.show_item_sn_textview));
        assertEquals("100.00元", rowText(row, R.id.show_item_free_amount_textview));
        // Row 1, an order shown without a voucher, must hide its free marker.
        assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.show_item_free_textview)
                .getVisibility());
    }

    @Test
    public void myShownOrdersArePagedNewestFirst() throws Exception {
        UserInfo me = TestSupport.signIn("15100000320");
        JSONObject session = new JSONObject().put("auth", me.getToken());
        // Shows 21 orders ending 10 to 30, which fill one 20-row page plus one row on the next.
        for (int i = 10; i < 31; i++) {
            InviteTest.showOrder(session, "88200000320000" + i);
        }
        ShowListActivity list = Robolectric.buildActivity(ShowListActivity.class).setup().get();
        PullToRefreshListView view = list.findViewById(R.id.show_record_listview);
        ListView rows = view.getRefreshableView();
        idleUntil("first page", () -> rows.getCount() == 20);
        assertEquals("订单号：8820000032000030", rowText(rows.getAdapter().getView(0, null, rows), R.id.show_item_sn_textview));
        InviteTest.pullUp(view);
        idleUntil("second page", () -> rows.getCount() == 21);
        // Newest first: row 0 is the last order shown (…30) and row 20 on page two is the first
        // (…10).
        assertEquals("订单号：8820000032000010", rowText(rows.getAdapter().getView(20, null, rows), R.id.show_item_sn_textview));
        InviteTest.pullUp(view);
        // A pull after the last page must not leave the view refreshing.
        assertFalse("no page after the last", view.isRefreshing());
    }

    @Test
    public void friendsShownOrdersArePagedWithTheirLevelAndFirstShowReward() throws Exception {
        UserInfo me = TestSupport.signIn("15100000330");
        JSONObject direct = InviteTest.join("15100000331", me.getInviteCode());
        // direct joins with this account's invite code and indirect with direct's, which puts
        // indirect one level further out.
        JSONObject indirect = InviteTest.join("15100000332", direct.getString("invite_code"));
        for (int i = 10; i < 30; i++) {
            InviteTest.showOrder(direct, "88300000331000" + i);
        }
        // The indirect friend's only order is shown last, so it heads the list with the 0.5
        // first-show label.
        InviteTest.showOrder(indirect, "8830000033200000");
        ShowListFriendActivity list = Robolectric.buildActivity(ShowListFriendActivity.class).setup().get();
        PullToRefreshListView view = list.findViewById(R.id.show_record_listview);
        ListView rows = view.getRefreshableView();
        idleUntil("first page", () -> rows.getCount() == 20);
        assertEquals("间属好友 首晒+0.5元", rowText(rows.getAdapter().getView(0, null, rows), R.id.show_item_type_textview));
        assertEquals("直属好友", rowText(rows.getAdapter().getView(1, null, rows), R.id.show_item_type_textview));
        InviteTest.pullUp(view);
        idleUntil("second page", () -> rows.getCount() == 21);
        // Row 20 is the direct friend's oldest and first order, so only it carries the 1-yuan
        // first-show label; row 1 shows the level alone.
        assertEquals("直属好友 首晒+1元", rowText(rows.getAdapter().getView(20, null, rows), R.id.show_item_type_textview));
    }

    /**
     * Counts the dialogs in ShadowDialog.getShownDialogs that contain the view id, so kinds of
     * dialog are told apart by their layout rather than by the order they appeared in.
     */
    private static int dialogsWith(int id) {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            n += dialog.findViewById(id) != null ? 1 : 0;
        }
        return n;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Both readers cast to TextView, so an id naming another kind of view throws
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
