/*
 * Drives the money screens under Robolectric: the profit bill with its filter, withdrawal and its
 * records, the shopping bank, points records and exchange, ad task income and Jifenbao. Each test
 * sets member fields and balance records directly in the backend's usersByUuid and recordsByUuid
 * maps through signInWith and addRecord, signs in again so the app picks them up, builds the
 * screen and waits with idleUntil for its requests. Lists are read through rows and row, which
 * skip header and footer views, and paged with the pullUp gesture. Robolectric only records
 * started intents and results, so openFilter, returnFilter and the tests replay them by hand.
 */
package com.mitavik.taotaozhuan.Activity.Profit;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Activity.Ad.AdRecordActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankDetailActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankRuleActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.My.ExchangeActivity;
import com.mitavik.taotaozhuan.Activity.My.JifenbaoActivity;
import com.mitavik.taotaozhuan.Activity.My.RecordActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import backend.Api;

/** Profit, withdrawal, the shopping bank and points, through their screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    /**
     * Views of a profit bill row read by row(): the type name, then the signed amount.
     */
    private static final int[] BILL_ROW = {R.id.profit_item_name_textview, R.id.profit_item_amount_textview};

    @Test
    public void profitListsTheBillWithPagingAndTheFilterReloadsItByTypeAndDates() throws Exception {
        // A type 2 record of 5.00 from 40 days back, a type 9 of 2.00 from 3 days back and twenty
        // type 6 records of 0.50 from today make 22 records, newest listed first.
        UserInfo user = signInWith("13900000001");
        addRecord(user, 2, "5.00", 40);
        addRecord(user, 9, "2.00", 3);
        for (int i = 0; i < 20; i++) {
            addRecord(user, 6, "0.50", 0);
        }
        ProfitActivity profit = Robolectric.buildActivity(ProfitActivity.class).setup().get();
        PullToRefreshListView bill = profit.findViewById(R.id.profit_listview);
        idleUntil("bill", () -> rows(bill) == 20);
        // The first figure sums the income of the listed range, 2.00 + 20 × 0.50 = 12.00, leaving
        // out the type 2 withdrawal; the second, 10.00, counts only income dated today.
        assertEquals("12.00", text(profit, R.id.profit_head_total_profit_textview));
        assertEquals("10.00", text(profit, R.id.profit_head_profit_textview));
        assertEquals("任务奖励 +0.50", row(bill, 0, BILL_ROW));
        // The pull up loads the two older records; row 21, the oldest, is the withdrawal, shown
        // with a minus sign.
        pullUp(bill);
        idleUntil("next page", () -> rows(bill) == 22);
        assertEquals("提现 -5.00", row(bill, 21, BILL_ROW));

        // Its banner (position 10) is the invitation.
        ViewGroup banner = profit.findViewById(R.id.profit_head_banner);
        ((ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(InviteActivity.class.getName(),
                shadowOf(profit).getNextStartedActivity().getComponent().getClassName());

        // Invitation income of the last 7 days.
        ProfitTypeActivity filter = openFilter(profit);
        // Type and time are picked by label in the filter's grids; the invitation record from 3
        // days back is the only one matching both.
        click(filter, R.id.profit_type_layout, "邀请收益");
        click(filter, R.id.profit_time_layout, "最近7天");
        returnFilter(profit, filter);
        // Waits for both the row count and the total, since the list and the header may update at
        // different moments.
        idleUntil("filtered bill", () -> rows(bill) == 1
                && text(profit, R.id.profit_head_total_profit_textview).equals("2.00"));
        assertEquals("邀请收益 +2.00", row(bill, 0, BILL_ROW));
        assertEquals("0.00", text(profit, R.id.profit_head_profit_textview));

        // Every type, on the picked day 40 days back (start and end), a day of the device's calendar.
        filter = openFilter(profit);
        // Both pickers are set to this day and confirmed; DatePickerDialog months are zero-based,
        // hence the minus one.
        LocalDate day = LocalDate.now().minusDays(40);
        for (int id : new int[] {R.id.profit_type_start_time, R.id.profit_type_end_time}) {
            filter.findViewById(id).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the picked date reach its text view before the next picker opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The end field must show the picked day in ISO form, year-month-day.
        assertEquals(day.toString(),
                text(filter, R.id.profit_type_end_time));
        returnFilter(profit, filter);
        // Only the withdrawal falls on that day: one row and a total of 0.00, because a withdrawal
        // adds nothing to the total.
        idleUntil("bill of the day", () -> rows(bill) == 1
                && text(profit, R.id.profit_head_total_profit_textview).equals("0.00"));
        assertEquals("提现 -5.00", row(bill, 0, BILL_ROW));
    }

    @Test
    public void theBillOfTheLastDaysTakesARecordMadeNowWhenTheDevicesDateIsNotTheServers() throws Exception {
        // The default zone is process-wide, so it is swapped for this test only and restored in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        // A device zone 20 hours behind the replacement's clock (UTC+8), or 6 hours ahead late in its day.
        TimeZone.setDefault(TimeZone.getTimeZone(Api.now().getHour() < 20 ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            // The test proves nothing unless the device's date and the server's date really
            // differ.
            assertNotEquals(LocalDate.now(), Api.now().toLocalDate());
            UserInfo user = signInWith("13900000009");
            // One record from 40 days back and one from now by the server's clock; only the second
            // may fall in the last 7 days, and it must not be lost to the shift in dates.
            addRecord(user, 6, "0.30", 40);
            addRecord(user, 6, "0.50", 0);
            ProfitActivity profit = Robolectric.buildActivity(ProfitActivity.class).setup().get();
            PullToRefreshListView bill = profit.findViewById(R.id.profit_listview);
            idleUntil("bill", () -> rows(bill) == 2);
            ProfitTypeActivity filter = openFilter(profit);
            click(filter, R.id.profit_time_layout, "最近7天");
            returnFilter(profit, filter);
            idleUntil("bill of the last 7 days", () -> rows(bill) == 1);
            // Both figures must be 0.50: the range total and today's income count only the new
            // record.
            assertEquals("0.50 0.50", text(profit, R.id.profit_head_total_profit_textview) + " "
                    + text(profit, R.id.profit_head_profit_textview));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withdrawalTakesTheAmountOffTheBalanceAndIsListedInTheRecords() throws Exception {
        Api api = TestSupport.backend();
        // signInWith takes name and value pairs; here the balance is set to 50.00.
        UserInfo user = signInWith("13900000002", "balance", "50.00");
        for (int i = 0; i < 20; i++) {
            // put changes the returned record in place inside recordsByUuid, so the alipay and
            // stats fields appear in the served withdrawal records.
            addRecord(user, 2, "1.00", 10).put("alipay", "old@example.com").put("stats", "已到账");
        }
        ActivityController<WithdrawActivity> controller = Robolectric.buildActivity(WithdrawActivity.class).setup();
        WithdrawActivity withdraw = controller.get();
        assertEquals("50.00", text(withdraw, R.id.withdraw_balance_textview));
        // A null code requests and types a real verification code, so only the missing Alipay
        // account keeps confirm off.
        fill(withdraw, "张三", "20", null);
        assertFalse(withdraw.findViewById(R.id.withdraw_confirm_button).isEnabled());
        // No Alipay account yet: all filled in, confirm stays off until one is bound (as AlipayActivity leaves it).
        api.usersByUuid.get(user.getUuid()).put("alipay", "zhang@example.com");
        // Signing in again loads the member with the bound account into the app; pause and resume
        // make the screen read it again.
        TestSupport.signIn(user.getMobile());
        controller.pause().resume();
        assertTrue(withdraw.findViewById(R.id.withdraw_confirm_button).isEnabled());
        assertEquals("zhang@example.com", text(withdraw, R.id.withdraw_alipay_textview));

        withdraw.findViewById(R.id.withdraw_confirm_button).performClick();
        idleUntil("withdrawal", withdraw::isFinishing);
        assertEquals("成功发起申请", ShadowToast.getTextOfLatestToast());
        // 50.00 − 20 leaves 30.00 in the backend after the accepted withdrawal.
        assertEquals("30.00", api.usersByUuid.get(user.getUuid()).getString("balance"));

        // A fresh WithdrawActivity is built because the first one finished.
        WithdrawActivity again = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        again.findViewById(R.id.withdraw_record_textview).performClick();
        WithdrawRecordActivity records = Robolectric.buildActivity(WithdrawRecordActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        PullToRefreshListView list = records.findViewById(R.id.detail_listview);
        // 20 older records plus the new one make 21; the first page holds 20, headed by the new
        // withdrawal, which is still pending review.
        idleUntil("withdrawals", () -> rows(list) == 20);
        assertEquals("提现金额：20.00 提现帐号：zhang@example.com 审核中", row(list, 0,
                R.id.detail_item_balance_textview, R.id.detail_item_alipay_textview, R.id.detail_item_status_textview));
        pullUp(list);
        idleUntil("next page", () -> rows(list) == 21);
    }

    @Test
    public void withdrawalNeedsTheWholeFormAndIsRefusedAboveTheBalanceOrWithAWrongCode() throws Exception {
        Api api = TestSupport.backend();
        UserInfo user = signInWith("13900000003", "balance", "10.00", "alipay", "li@example.com");
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        View confirm = withdraw.findViewById(R.id.withdraw_confirm_button);
        // The amount field cuts input to two decimals by truncation: 5.678 becomes 5.67, not 5.68.
        fill(withdraw, "李四", "5.678", "12345");
        assertEquals("5.67", text(withdraw, R.id.withdraw_balance_edittext));
        // With a five-digit code confirm stays off.
        assertFalse(confirm.isEnabled());
        // An empty name and an amount of 0 also keep confirm off, even with six digits.
        fill(withdraw, "", "0", "123456");
        assertFalse(confirm.isEnabled());
        // 20 is above the 10.00 balance, yet the form enables; the refusal comes from the server
        // once the request is sent.
        fill(withdraw, "李四", "20", null);
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        idleUntil("refusal", () -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        // The code the backend sent for the withdrawals purpose is read back, and a different
        // six-digit code is typed so the server refuses it.
        String code = api.codeSentTo("withdrawals", user.getMobile());
        fill(withdraw, "李四", "5", code.equals("000000") ? "111111" : "000000");
        confirm.performClick();
        idleUntil("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(withdraw.isFinishing());
        // Neither refused request changed the balance.
        assertEquals("10.00", api.usersByUuid.get(user.getUuid()).getString("balance"));
    }

    @Test
    public void bankShowsTheUsersProfitTheFlippingBadgeAndBannersAndOpensItsDetailAndRules() throws Exception {
        // Level 2 and a payment total of 1200.00 are set on the member before the bank screen
        // reads them.
        UserInfo user = signInWith("13900000004", "level", 2, "payment_total", "1200.00");
        // Twenty type 4 records of 0.10 from 30 down to 11 days back, then 0.20 from yesterday, a
        // type 6 0.50 and a type 4 0.30 from today.
        for (int i = 0; i < 20; i++) {
            addRecord(user, 4, "0.10", 30 - i);
        }
        addRecord(user, 4, "0.20", 1);
        addRecord(user, 6, "0.50", 0);
        addRecord(user, 4, "0.30", 0);
        ActivityController<BankActivity> controller = Robolectric.buildActivity(BankActivity.class).setup();
        BankActivity bank = controller.get();
        PullToRefreshListView banners = bank.findViewById(R.id.bank_listview);
        idleUntil("banners", () -> rows(banners) == 2);
        // Each banner opens its page, which the server has.
        for (int i = 0; i < 2; i++) {
            ListView list = banners.getRefreshableView();
            // Banner rows come after the list's header views, so the header count is added to the
            // position.
            list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).performClick();
            Intent page = shadowOf(bank).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            // Opens the URL the banner passes to WebActivity and requires the backend to answer it
            // with 200.
            assertEquals(200, ((HttpURLConnection) new URL(page.getStringExtra("url")).openConnection()).getResponseCode());
        }
        // The head shows today's bank income 0.30, the bank balance 2.50 = 20 × 0.10 + 0.20 + 0.30
        // with the type 6 record left out, the payment total, a 12% rate and a 5000.00 limit.
        assertEquals("0.30 2.50 1200.00/ 12% 5000.00", text(bank, R.id.bank_head_income_textview) + " "
                + text(bank, R.id.bank_head_balance_textview) + " " + text(bank, R.id.bank_head_payment_textview) + " "
                + text(bank, R.id.bank_head_rate_textview) + " " + text(bank, R.id.bank_head_limit_textview));
        View up = bank.findViewById(R.id.bank_head_up_imageview);
        View rate = bank.findViewById(R.id.bank_head_rate_layout);
        // The badge alternates on its own between the up arrow and the rate; the two waits in turn
        // prove it flips there and back.
        idleUntil("badge flip", () -> up.getVisibility() == View.VISIBLE && rate.getVisibility() == View.GONE);
        idleUntil("badge flip back", () -> up.getVisibility() == View.GONE && rate.getVisibility() == View.VISIBLE);

        bank.findViewById(R.id.bank_head_detail_imageview).performClick();
        BankDetailActivity detail = Robolectric.buildActivity(BankDetailActivity.class,
                shadowOf(bank).getNextStartedActivity()).setup().get();
        assertEquals("2.50 1200.00", text(detail, R.id.bank_detail_balance_textview) + " "
                + text(detail, R.id.bank_detail_payment_textview));
        PullToRefreshListView rows = detail.findViewById(R.id.bank_detail_listview);
        // The detail lists only the 22 type 4 records, newest first, so the 0.30 heads the first
        // page of 20 and a pull up brings the count to 22.
        idleUntil("bank detail", () -> rows(rows) == 20);
        assertEquals("购物银行 +0.30",
                row(rows, 0, R.id.bank_detail_item_type_textview, R.id.bank_detail_item_balance_textview));
        pullUp(rows);
        idleUntil("next page", () -> rows(rows) == 22);

        bank.findViewById(R.id.bank_head_rule_imageview).performClick();
        Intent rule = shadowOf(bank).getNextStartedActivity();
        assertEquals(BankRuleActivity.class.getName(), rule.getComponent().getClassName());
        Robolectric.buildActivity(BankRuleActivity.class, rule).setup();
        // Pausing, stopping and destroying the screen must raise nothing while its badge may still
        // be flipping.
        controller.pause().stop().destroy();
    }

    @Test
    public void anErrorPageEndsTheWaitOfTheProfitAndPointsScreensAndTheBillStillLoads() throws Exception {
        UserInfo user = signInWith("13900000021");
        addRecord(user, 6, "0.50", 0);
        Api api = TestSupport.backend();
        // The profit screen's banners fail: its bill is loaded all the same.
        api.failing.add("/v3/banner/banners");
        ProfitActivity profit = Robolectric.buildActivity(ProfitActivity.class).setup().get();
        // The progress dialog must close even though one of the screen's requests failed, and the
        // one bill record must still be listed.
        TestSupport.idleUntilDialogClosed("the profit screen");
        assertEquals(1, rows(profit.findViewById(R.id.profit_listview)));
        // The points records fail: the wait ends on the empty hint.
        api.failing.add("/v3/integral/record");
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        TestSupport.idleUntilDialogClosed("the points records");
        // With the records path failing, the screen ends on its empty hint instead of waiting.
        assertEquals(View.VISIBLE, records.findViewById(R.id.record_warn_layout).getVisibility());
    }

    @Test
    public void pointsRecordsOpenTheExchangeWhichMovesPointsIntoTheBalanceWithinTheUsersPoints() throws Exception {
        Api api = TestSupport.backend();
        TtzApplication app = (TtzApplication) RuntimeEnvironment.getApplication();
        // The member starts with 500 points and a balance and total balance of 1.00 each.
        UserInfo user = signInWith("13900000005", "integral", "500", "balance", "1.00", "total_balance", "1.00");
        ActivityController<RecordActivity> records = Robolectric.buildActivity(RecordActivity.class).setup();
        View empty = records.get().findViewById(R.id.record_warn_layout);
        idleUntil("no points records", () -> empty.getVisibility() == View.VISIBLE);
        ExchangeActivity exchange = openExchange(records.get());
        assertEquals("500", text(exchange, R.id.exchange_integral_textview));
        // 50 points are refused on the device at once, so the toast is read without waiting.
        exchange(exchange, "50");
        assertEquals("每次兑换必须大于100积分", ShadowToast.getTextOfLatestToast());
        // 600 passes the device check but exceeds the 500 points, so the server refuses it.
        exchange(exchange, "600");
        idleUntil("refusal", () -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
        // 300 points add 3.00: points 500 − 300 = 200, and balance and total 1.00 + 3.00 = 4.00,
        // so 100 points make 1.00.
        exchange(exchange, "300");
        idleUntil("exchange", exchange::isFinishing);
        // A successful exchange also finishes the records screen that opened it.
        assertTrue(records.get().isFinishing());
        JSONObject member = api.usersByUuid.get(user.getUuid());
        assertEquals("200 4.00 4.00", member.getString("integral") + " " + member.getString("balance") + " "
                + member.getString("total_balance"));

        // Back in the app later: it refreshes the member, the records list the exchange, the new figure shows.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's process is reported as cached, that is in the background, so the next screen
        // counts as a return to the app and refreshes the member.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        records.pause().stop().destroy();
        RecordActivity later = Robolectric.buildActivity(RecordActivity.class).setup().get();
        PullToRefreshListView list = later.findViewById(R.id.record_listview);
        // Waits until both the list and the application's member show the new state.
        idleUntil("points records", () -> rows(list) == 1 && app.getUserInfo().getIntegral().equals("200"));
        // The exchange is listed with its points as a negative amount.
        assertEquals("兑换余额 积分数额：-300",
                row(list, 0, R.id.record_item_status_textview, R.id.record_item_jifen_textview));
        assertEquals("200", text(openExchange(later), R.id.exchange_integral_textview));
    }

    @Test
    public void adRecordsListTheTaskIncomeWithPagingAndJifenbaoOpensAndCloses() throws Exception {
        UserInfo user = signInWith("13900000006");
        // One withdrawal record (type 2) and 21 task records (type 6) from a day back; only the
        // task income is listed, so the count goes 20 then 21.
        addRecord(user, 2, "3.00", 2).put("alipay", "x@example.com").put("stats", "已到账");
        for (int i = 0; i < 21; i++) {
            addRecord(user, 6, "0.50", 1).put("task", "每日签到").put("stats", "已到账");
        }
        AdRecordActivity ad = Robolectric.buildActivity(AdRecordActivity.class).setup().get();
        PullToRefreshListView list = ad.findViewById(R.id.detail_listview);
        idleUntil("task income", () -> rows(list) == 20);
        assertEquals("奖励金额：0.50 奖励任务：每日签到", row(list, 0, R.id.detail_item_balance_textview,
                R.id.detail_item_alipay_textview));
        pullUp(list);
        idleUntil("next page", () -> rows(list) == 21);

        JifenbaoActivity jifenbao = Robolectric.buildActivity(JifenbaoActivity.class).setup().get();
        ArrayList<View> back = new ArrayList<>();
        // The back control is found by its visible text anywhere in the window's view tree.
        jifenbao.getWindow().getDecorView().findViewsWithText(back, "返回", View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        // Its click must finish the screen.
        assertTrue(jifenbao.isFinishing());
    }

    @Test
    public void adRecordsEndTheirDialogAndRefreshWhenTheServerAnswersAnErrorPage() throws Exception {
        signInWith("13900000200");
        // From here the balance records path answers with an error page.
        TestSupport.backend().failing.add("/v3/balance/record");
        AdRecordActivity ad = Robolectric.buildActivity(AdRecordActivity.class).setup().get();
        TestSupport.idleUntilDialogClosed("task income");
        // After the failed load the empty hint shows.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.detail_warn_layout).getVisibility());
        PullToRefreshListView list = ad.findViewById(R.id.detail_listview);
        // A manual refresh against the failing path must also end.
        list.setRefreshing();
        idleUntil("refresh end", () -> !list.isRefreshing());
    }

    // ---- helpers

    /** Signs a mobile in with these member fields (name, value ...) set in the replacement's state, and no records. */
    private static UserInfo signInWith(String mobile, Object... fields) throws Exception {
        Api api = TestSupport.backend();
        // The first sign-in makes the backend hold the member, whose JSON is then edited in place;
        // fields alternate name then value, so an odd count throws on the missing value.
        JSONObject member = api.usersByUuid.get(TestSupport.signIn(mobile).getUuid());
        for (int i = 0; i < fields.length; i += 2) {
            member.put((String) fields[i], fields[i + 1]);
        }
        // A new empty list replaces any balance records the backend already holds for the member.
        api.recordsByUuid.put(member.getString("uuid"), new ArrayList<>());
        // The second sign-in loads the edited member into the app.
        return TestSupport.signIn(mobile);
    }

    /** A balance record of the user's from some days back, added as the newest. */
    private static JSONObject addRecord(UserInfo user, int type, String amount, int daysAgo) throws Exception {
        // Dated by the replacement's clock, as its own records are.
        JSONObject record = new JSONObject().put("type", type).put("balance", amount)
                .put("time", Api.TIME.format(Api.now().minusDays(daysAgo)));
        // The member's record list must exist, as signInWith creates it; without it this throws a
        // NullPointerException.
        List<JSONObject> records = TestSupport.backend().recordsByUuid.get(user.getUuid());
        records.add(record);
        return record;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only data rows count: header and footer views are subtracted, so 0 means no data whatever
     * the list adds around it.
     */
    private static int rows(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The texts of these views of a list row, joined by spaces. */
    private static String row(PullToRefreshListView view, int row, int... ids) {
        ListView list = view.getRefreshableView();
        // Row numbers start at the first data row, past the header views.
        View item = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) item.findViewById(id)).getText().toString());
        }
        return String.join(" ", texts);
    }

    /** Pulls the list up past its end, as a finger does. */
    private static void pullUp(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // From y 300 the finger moves to 280 and then to 40, 260 px upward in all, and all events
        // share one timestamp.
        float[] ys = {300, 280, 40};
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
    }

    private static ProfitTypeActivity openFilter(ProfitActivity profit) throws Exception {
        profit.findViewById(R.id.profit_head_select_layout).performClick();
        // The filter is started for a result; peek leaves that intent in place so returnFilter can
        // take it later.
        ProfitTypeActivity filter = Robolectric.buildActivity(ProfitTypeActivity.class,
                shadowOf(profit).peekNextStartedActivityForResult().intent).setup().get();
        ViewGroup types = filter.findViewById(R.id.profit_type_layout);
        // Waits for the nine bill types to arrive before the grids are used.
        idleUntil("bill types", () -> types.getChildCount() == 9);
        return filter;
    }

    /** Taps the button with this text in one of the filter's grids. */
    private static void click(ProfitTypeActivity filter, int grid, String label) {
        ViewGroup buttons = filter.findViewById(grid);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = buttons.getChildAt(i).findViewById(R.id.profit_type_textview);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                return;
            }
        }
        // Fails the test when no button in the grid shows the label.
        throw new AssertionError("no button " + label);
    }

    /** Confirms the filter and hands its result back to the profit screen. */
    private static void returnFilter(ProfitActivity profit, ProfitTypeActivity filter) {
        filter.findViewById(R.id.profit_select_button).performClick();
        assertTrue(filter.isFinishing());
        // Hands the filter's result code and intent back to the profit screen, taking the
        // start-for-result intent that openFilter only peeked at.
        shadowOf(profit).receiveResult(shadowOf(profit).getNextStartedActivityForResult().intent,
                shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /** Types into the withdrawal form; a null code asks /v3/common/verify for one and types what was sent. */
    private static void fill(WithdrawActivity withdraw, String name, String amount, String code) throws Exception {
        ((TextView) withdraw.findViewById(R.id.withdraw_name_edittext)).setText(name);
        ((TextView) withdraw.findViewById(R.id.withdraw_balance_edittext)).setText(amount);
        if (code == null) {
            // The mobile comes from the signed-in user because the backend files codes by purpose
            // and mobile.
            String mobile = TtzApplication.getInstance().getUserInfo().getMobile();
            withdraw.findViewById(R.id.withdraw_verify_button).performClick();
            String sent = withdraw.getString(R.string.toast_verify);
            // Waiting for the sent toast makes sure the code exists before it is read back.
            idleUntil("code", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
            code = TestSupport.backend().codeSentTo("withdrawals", mobile);
        }
        ((TextView) withdraw.findViewById(R.id.withdraw_verify_edittext)).setText(code);
    }

    private static ExchangeActivity openExchange(RecordActivity records) {
        records.findViewById(R.id.record_exchange_textview).performClick();
        // The started intent is replayed into a freshly built exchange screen, which reads the
        // points it shows.
        Intent next = shadowOf(records).getNextStartedActivity();
        return Robolectric.buildActivity(ExchangeActivity.class, next).setup().get();
    }

    private static void exchange(ExchangeActivity exchange, String points) {
        ((TextView) exchange.findViewById(R.id.exchange_integral_edittext)).setText(points);
        // Each call types the points and confirms at once; the callers check the toast or the
        // finishing screen that follows.
        exchange.findViewById(R.id.exchange_confirm_button).performClick();
    }
}
