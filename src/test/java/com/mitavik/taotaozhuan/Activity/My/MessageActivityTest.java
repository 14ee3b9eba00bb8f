/*
 * Exercises the announcements screen against the TestSupport backend. One test makes the list
 * endpoint fail, then checks that the empty hint shows and that a pull-to-refresh still ends. The
 * other pages through 25 announcements, opens the first one and waits until the server reports it
 * as read. Both tests sign a member in first, and readOnServer queries the list with that member's
 * token. The drag helper builds the touch gestures the pull-to-refresh list reacts to, and
 * unreadMark and readOnServer read the same state from the screen and from the server.
 */
package com.mitavik.taotaozhuan.Activity.My;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Messages: the announcements with their unread marks, page by page, and one read. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /** A finger dragged over the view by dy pixels: down pulls a refresh, up the next page. */
    private static void drag(View view, float dy) {
        // All events share one down time t. The ten moves step y from 300 by dy/10 each, 10 ms
        // apart, so dy = 400 passes 340, 380 … 700 and releases at 700 at t + 110, while dy = -400
        // ends at -100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int i = 1; i <= 10; i++) {
            // dy is a float, so dy * i / 10 keeps fractions instead of truncating as int division
            // would.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, 300 + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 300 + dy, 0));
    }

    /**
     * Asks the adapter for a fresh row with no convertView, so the visibility read reflects the
     * adapter's current data for that position, not a recycled on-screen row.
     */
    private static int unreadMark(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.message_item_unread_imageview)
                .getVisibility();
    }

    /** Whether the replacement lists the announcement as read for the user. */
    private static boolean readOnServer(UserInfo user, int id) {
        // A page size of 99 covers all 25 announcements the other test pages through, so one
        // request finds any id.
        try {
            JSONArray all = TestSupport.call("GET", "https://api.shop.example/v3/announce/lists?page_size=99",
                    user.getToken()).getJSONObject("result").getJSONArray("data");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("id") == id) {
                    // The announcement counts as read when its read field equals 0; an id absent
                    // from the list yields false.
                    return all.getJSONObject(i).getInt("read") == 0;
                }
            }
            return false;
        } catch (Exception e) {
            // Failures are rethrown unchecked, so the method can sit inside the idleUntil
            // condition lambdas without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void anErrorPageForTheAnnouncementsEndsTheWaitAndTheRefreshAndShowsTheEmptyHint() throws Exception {
        TestSupport.signIn("13800000502");
        // Every request to the announcement list path gets an error answer, both on the first load
        // and on the later refresh.
        TestSupport.backend().failing.add("/v3/announce/lists");
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Waits for the loading dialog to close before checking that the empty hint is showing.
        TestSupport.idleUntilDialogClosed("the announcements");
        assertEquals(View.VISIBLE, messages.findViewById(R.id.message_warn_layout).getVisibility());
        PullToRefreshListView pull = messages.findViewById(R.id.message_listview);
        // A 400-pixel downward drag must start a refresh at once; the final wait proves the failed
        // reply still stops it.
        drag(pull, 400);
        assertTrue(pull.isRefreshing());
        idleUntil("the refresh ended", () -> !pull.isRefreshing());
    }

    @Test
    public void theAnnouncementsComePageByPageAndOneOpenedLosesItsUnreadMark() throws Exception {
        UserInfo user = TestSupport.signIn("13800000501");
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        PullToRefreshListView pull = messages.findViewById(R.id.message_listview);
        ListView list = pull.getRefreshableView();
        // The first page holds 20 rows, and row 0 starts unread.
        idleUntil("the first page", () -> list.getAdapter().getCount() == 20);
        assertEquals(View.VISIBLE, unreadMark(list, 0));

        // Selecting the last of the 20 rows and idling the main looper lets the list lay out at
        // its end, so the upward drag that follows asks for the next page.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        drag(pull, -400);
        // Five more rows arrive, making 25, and the refreshing state must also clear before the
        // test goes on.
        idleUntil("the second page", () -> list.getAdapter().getCount() == 25 && !pull.isRefreshing());
        // That was the last page: pulling up again asks for nothing.
        shadowOf(Looper.getMainLooper()).idle();
        drag(pull, -400);
        assertFalse(pull.isRefreshing());

        // Clicking row 0 starts the detail page. Its intent is replayed into MessageInfoActivity,
        // whose title shows row 0's announcement, and the server is polled until announcement 1,
        // that same row, reads as read.
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(messages).getNextStartedActivity();
        MessageInfoActivity message = Robolectric.buildActivity(MessageInfoActivity.class, open).setup().get();
        assertEquals("淘淘赚新版上线", ((TextView) message.findViewById(R.id.message_title_textview)).getText().toString());
        idleUntil("the message marked read", () -> readOnServer(user, 1));

        // Back at the top, a downward drag reloads from the first page: the list drops back to 20
        // rows, row 0 loses its mark from the server's data, and row 1, never opened, keeps its
        // mark.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(pull, 400);
        idleUntil("the refresh", () -> !pull.isRefreshing() && unreadMark(list, 0) == View.GONE);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, unreadMark(list, 1));
    }
}
