/*
 * Exercises the orders screen, whose view pager holds four pull-to-refresh lists: all orders
 * first, then one list for each order state. Orders go straight into the backend's ordersByUuid
 * map through record, and the activity loads them through its own requests. Tests wait with
 * idleUntil for each list's adapter count, switch pages by clicking the tab text views, and drive
 * the lists with synthetic touch drags from pull and touch to trigger pull-down reloads and
 * pull-up paging. The expected counts rely on stats 1, 2 and 3 landing on the second, third and
 * fourth page, while the first page lists every order.
 */
package com.mitavik.taotaozhuan.Activity.Order;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Api;

/** The orders screen: four tabs over the pager, each a list of the user's recorded orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /**
     * Tab text view ids in pager order; clicking TABS[i] must select pager page i.
     */
    private static final int[] TABS = {R.id.order_all_textview, R.id.order_wait_textview,
            R.id.order_fanli_textview, R.id.order_lose_textview};
    /**
     * Same order as TABS, so LISTS[i] is the list on pager page i.
     */
    private static final int[] LISTS = {R.id.order_all_listview, R.id.order_wait_listview,
            R.id.order_fanli_listview, R.id.order_lose_listview};

    @Test
    public void eachTabShowsItsPageWithTheOrdersOfItsState() throws Exception {
        UserInfo user = TestSupport.signIn("15200000001");
        record(user, 1, "待返利的连衣裙", "");
        record(user, 2, "已返利的开衫", "20240501");
        record(user, 3, "已失效的T恤", "");

        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.order_viewpager);
        // Three orders, one for each state: the all page shows 3 and each state page shows 1.
        int[] counts = {3, 1, 1, 1};
        for (int page = 0; page < 4; page++) {
            ListView list = list(activity, page);
            int count = counts[page];
            // The count is copied into an effectively final local so the lambda can capture it.
            idleUntil("orders of page " + page, () -> list.getAdapter().getCount() == count);
        }
        // Expected first row of each page; the all page begins with the last recorded order, so
        // lists run newest first.
        String[] titles = {"已失效的T恤", "待返利的连衣裙", "已返利的开衫", "已失效的T恤"};
        String[] states = {"已失效", "待返利", "已返利", "已失效"};
        // The selected tab is told by its text colour: exactly the clicked tab may have
        // colorQuanRight, which the inner loop checks for all four.
        int selected = ContextCompat.getColor(activity, R.color.colorQuanRight);
        // The visit order jumps both ways and returns to page 2, so selection and colours are
        // checked when moving left and when moving right.
        for (int page : new int[] {2, 0, 3, 1, 2}) {
            activity.findViewById(TABS[page]).performClick();
            // Idling lets the pager finish its page change before getCurrentItem is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            for (int tab = 0; tab < 4; tab++) {
                assertEquals(tab == page, ((TextView) activity.findViewById(TABS[tab])).getCurrentTextColor() == selected);
            }
            // getView with a null convert view builds row 0 fresh from the adapter, whether or not
            // the list has laid it out.
            View row = list(activity, page).getAdapter().getView(0, null, list(activity, page));
            assertEquals(titles[page], text(row, R.id.order_item_title_textview));
            assertEquals(states[page], text(row, R.id.order_item_status_textview));
        }
        // Only the rebated order has a non-empty update field; the row shows that value followed
        // by 到账, and fprice with a currency sign in front.
        View rebated = list(activity, 2).getAdapter().getView(0, null, list(activity, 2));
        assertEquals("20240501到账", text(rebated, R.id.order_item_ftime_textview));
        assertEquals("￥1.50", text(rebated, R.id.order_item_fprice_textview));
    }

    @Test
    public void eachListShowsItsOrdersAgainWhenItsPageViewIsMadeAgain() throws Exception {
        UserInfo user = TestSupport.signIn("15200000003");
        for (int stats = 1; stats <= 3; stats++) {
            record(user, stats, "订单" + stats, "");
        }
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
        int[] counts = {3, 1, 1, 1};
        for (int page = 0; page < 4; page++) {
            int p = page;
            idleUntil("orders of page " + p, () -> list(activity, p).getAdapter().getCount() == counts[p]);
        }
        // Three more orders arrive after the first load, so each page must show twice its first
        // count once it reloads: 6 on the all page and 2 on each state page.
        for (int stats = 1; stats <= 3; stats++) {
            record(user, stats, "新订单" + stats, "");
        }
        // The pager detaches a page beyond its offscreen limit and attaches it again on return.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Loops over a copy so the transactions cannot disturb the iteration; commitNow runs each
        // detach and attach at once, re-creating the page's view before the next fragment.
        for (Fragment fragment : new ArrayList<>(fragments.getFragments())) {
            fragments.beginTransaction().detach(fragment).commitNow();
            fragments.beginTransaction().attach(fragment).commitNow();
        }
        for (int page = 0; page < 4; page++) {
            int p = page;
            // Passes only if each re-created page view asked the server again instead of keeping
            // the adapter data it had.
            idleUntil("orders again of page " + p, () -> list(activity, p).getAdapter().getCount() == 2 * counts[p]);
        }
    }

    @Test
    public void eachListEndsItsPullWhenItsServerAnswersAnErrorPage() throws Exception {
        TestSupport.signIn("15200000004");
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
        int[] empty = {R.id.order_all_warn_layout, R.id.order_wait_warn_layout, R.id.order_fanli_warn_layout,
                R.id.order_lose_warn_layout};
        // With no orders recorded every page first shows its empty hint; waiting for all four
        // makes sure the initial loads are over before the failure is switched on.
        for (int id : empty) {
            idleUntil("empty list", () -> activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
        // From here the orders path answers with an error page.
        TestSupport.backend().failing.add("/v3/orders/record");
        for (int page = 0; page < 4; page++) {
            activity.findViewById(TABS[page]).performClick();
            PullToRefreshListView view = activity.findViewById(LISTS[page]);
            pull(view, true);
            // The pull must start a refresh, and the wait after it proves that the error answer
            // still ends it.
            assertTrue(view.isRefreshing());
            idleUntil("end of the pull on page " + page, () -> !view.isRefreshing());
        }
    }

    @Test
    public void eachListPagesWithPullUpAndReloadsWithPullDown() throws Exception {
        UserInfo user = TestSupport.signIn("15200000002");
        // 21 orders of each state make 63 in all; with pages of 20 the all page grows 20, 40, 60,
        // 63 and a state page 20, 21.
        for (int i = 0; i < 21; i++) {
            for (int stats = 1; stats <= 3; stats++) {
                record(user, stats, "订单" + stats + "-" + i, "");
            }
        }
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // The new order of the first tab is a rebated one, so the third tab has one more.
        int[] totals = {63, 21, 22, 21};
        for (int page = 0; page < 4; page++) {
            activity.findViewById(TABS[page]).performClick();
            PullToRefreshListView view = activity.findViewById(LISTS[page]);
            ListView list = view.getRefreshableView();
            idleUntil("first page", () -> list.getAdapter().getCount() == 20);
            // Each pull up must add one page, capped at the total: on the all page 60 + 20 = 80 is
            // cut to 63.
            for (int shown = 20; shown < totals[page]; ) {
                pull(view, false);
                int expected = Math.min(shown + 20, totals[page]);
                idleUntil("next page", () -> list.getAdapter().getCount() == expected);
                shown = expected;
            }
            // The last page is in: a pull up no longer loads.
            pull(view, false);
            // One more pull once every row is shown must not leave a refresh running.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(view.isRefreshing());

            // The all page adds a stats 2 order, while pages 1 to 3 add one of their own state;
            // the pull down must then load a first page of 20 headed by that new order.
            record(user, page == 0 ? 2 : page, "新订单" + page, "");
            pull(view, true);
            idleUntil("reload", () -> list.getAdapter().getCount() == 20);
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("新订单" + page, text(first, R.id.order_item_title_textview));
        }
    }

    /** Records an order for the user, as /v3/orders/create leaves it. */
    private static void record(UserInfo user, int stats, String title, String update) throws Exception {
        Api api = TestSupport.backend();
        // Synchronised on the Api object so this update cannot interleave with other code holding
        // its lock.
        synchronized (api) {
            List<JSONObject> orders = api.ordersByUuid.computeIfAbsent(user.getUuid(), k -> new ArrayList<>());
            // The create time varies with stats, and sn takes the list size before the add, so a
            // user's orders get distinct numbers SN0, SN1 and so on.
            orders.add(new JSONObject().put("create", "2024-04-2" + stats + " 10:00:00").put("stats", stats)
                    .put("thumb", "http://img.example/img/goods1.png").put("title", title).put("fprice", "1.50")
                    .put("update", update).put("channel", 1).put("sn", "SN" + orders.size())
                    .put("item_id", "560000000001"));
        }
    }

    /**
     * Finds the page's pull-to-refresh wrapper and returns the ListView inside it, whose adapter
     * the tests count and render rows from.
     */
    private static ListView list(OrderActivity activity, int page) {
        return ((PullToRefreshListView) activity.findViewById(LISTS[page])).getRefreshableView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drag on the list at its top (down) or its end (up), far enough to refresh. */
    private static void pull(PullToRefreshListView view, boolean down) {
        ListView list = view.getRefreshableView();
        // Scrolls to the first row for a pull down or the last for a pull up, so the drag starts
        // at the edge it must pull past.
        list.setSelection(down ? 0 : list.getAdapter().getCount() - 1);
        // The 100 ms idle lets the selection settle before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The drag starts mid-height; eight moves of 30 px cover 240 px, downward for a pull down
        // and upward (negative step) for a pull up.
        float y = view.getHeight() / 2f;
        float step = down ? 30 : -30;
        // Every event of the drag carries this one down time, as a single gesture needs.
        long time = SystemClock.uptimeMillis();
        touch(view, time, MotionEvent.ACTION_DOWN, y);
        for (int i = 1; i <= 8; i++) {
            touch(view, time, MotionEvent.ACTION_MOVE, y + step * i);
        }
        touch(view, time, MotionEvent.ACTION_UP, y + step * 8);
    }

    private static void touch(View view, long downTime, int action, float y) {
        // x is fixed at 10; the event is recycled after dispatch because obtain takes it from a
        // pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
