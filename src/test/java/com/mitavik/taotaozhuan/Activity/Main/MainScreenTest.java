/*
 * Robolectric tests for the main screen with its home, brand and my tabs, and for the search,
 * popular-keyword and QR-scanner screens, checked against the API that TestSupport.backend()
 * serves. Each test builds activities and then drives them with clicks, JPush broadcasts,
 * clipboard text, synthetic drags or a rendered camera frame. It then waits with idleUntil or
 * started until the asynchronous answers have landed. The helpers near the end are shared: started
 * drains the queue of started intents until one of the wanted class appears, dialogView finds a
 * view in a showing dialog owned by a screen, pull fakes a finger drag, and scan turns text into a
 * decodable preview frame. State carries over between tests through the application's static user,
 * the shared preferences, the clipboard and the Api's routes, so tests that reroute the Api put
 * the handler back in a finally block.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Market.MarketActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;
import com.mofeng.banner.HRBanner;
import com.sunfusheng.marqueeview.MarqueeView;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import backend.Api;

/** The main screen and its home tab, the QR scan, search and popular goods, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs before every test. Tests that change routes or failures call TestSupport.backend()
     * again and work on the Api it returns.
     */
    @Before
    public void startBackend() throws Exception {
        TestSupport.backend();
    }

    @Test
    public void theTabsSwitchTheirFragmentsAndTwoQuickBacksLeave() throws Exception {
        // The user lives in a static field, so an earlier test may have left someone signed in.
        // Signing out first makes the my tab take the sign-in detour that the test expects.
        signOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = main.getSupportFragmentManager();
        main.findViewById(R.id.tab_brand_layout).performClick();
        // Fragment transactions run on the main looper, so it is idled before isHidden and
        // isVisible can reflect the switch.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.findFragmentByTag("home").isHidden());
        assertTrue(fragments.findFragmentByTag("two").isVisible());

        // The my tab asks a signed-out user to sign in first, then shows itself.
        main.findViewById(R.id.tab_my_layout).performClick();
        // started drains the queue of started intents up to LoginActivity. At this point the
        // "five" fragment has not been created yet.
        Intent login = started(main, LoginActivity.class);
        assertNull(fragments.findFragmentByTag("five"));
        // The user is signed in before the result is delivered, so the screen sees a signed-in
        // user when it handles the OK result and then adds the "five" fragment.
        TestSupport.signIn("13600000001");
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.findFragmentByTag("five").isVisible());
        assertTrue(fragments.findFragmentByTag("two").isHidden());
        main.findViewById(R.id.tab_home_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.findFragmentByTag("home").isVisible());
        assertTrue(fragments.findFragmentByTag("five").isHidden());
        // The update check has answered that there is nothing new: no dialog offers one.
        assertNull(dialogView(main, R.id.dailog_title_textview));

        // The first back press only warns, with a toast.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次离开淘淘赚", ShadowToast.getTextOfLatestToast());
        // This sleep is real wall time. After 2100 ms the next press is treated as a first press
        // again, so it warns instead of finishing. The press right after it falls inside the
        // window and finishes the screen.
        Thread.sleep(2100);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aShoppingPasswordOnTheClipboardIsLookedUpOnResume() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Every code in the clip is looked up; the one of a goods finds it.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "【持久不脱色口红】ABCDEFGH1 复制这条TPWD0007AbCd打开淘宝"));
        // The controller is kept so the test can pause and resume the same activity later, because
        // the clipboard is read on resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The lookup goes through the backend, so the test polls until the found-goods dialog
        // shows its buy layout.
        idleUntil("the goods found", () -> dialogView(main, R.id.dialog_find_buy_layout) != null);
        // The title is compared including its six leading spaces, exactly as the dialog sets it.
        assertEquals("      持久不脱色口红", dialogText(main, R.id.dialog_find_title_textview));
        dialogView(main, R.id.dialog_find_buy_layout).performClick();
        assertEquals("560000000007", goodsOf(started(main, GoodsInfoActivity.class)).getId());
        // After the goods is opened, the clipboard holds empty text, so a later resume does not
        // look the same code up again.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // No goods for the code: the keyword in 【】 is offered to the search.
        controller.pause();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "【无此商品】XYZW12345678"));
        controller.resume();
        // The found and not-found dialogs share the buy layout. Only the missing thumbnail view
        // tells them apart.
        idleUntil("not found", () -> dialogView(main, R.id.dialog_find_buy_layout) != null
                && dialogView(main, R.id.dialog_find_thumb_imageview) == null);
        // The keyword is shown without its brackets.
        assertEquals("无此商品", dialogText(main, R.id.dialog_find_title_textview));
        dialogView(main, R.id.dialog_find_buy_layout).performClick();
        // In the not-found dialog, the same buy layout leads to SearchActivity instead of the
        // goods.
        started(main, SearchActivity.class);
    }

    @Test
    public void aPushedGoodsMessageIsOfferedAndItsConfirmOpensTheGoods() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The broadcast carries the message text and an extra JSON object. Type 2 with an item_id
        // is the goods kind this test exercises.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "口红直降")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":2,\"title\":\"今日爆款\",\"content\":\"口红直降二十元\","
                        + "\"item_id\":\"560000000007\",\"regimentation\":\"1\"}"));
        idleUntil("the message", () -> dialogView(main, R.id.dailog_confirm_button) != null);
        // The dialog title comes from the message's "title" field.
        assertEquals("今日爆款", dialogText(main, R.id.dailog_title_textview));
        dialogView(main, R.id.dailog_confirm_button).performClick();
        // The goods title differs from the message title ("今日爆款"). That shows the goods was
        // fetched by item_id from the backend rather than copied from the message.
        assertEquals("持久不脱色口红", goodsOf(started(main, GoodsInfoActivity.class)).getTitle());
    }

    @Test
    public void anOpenedGoodsNotificationStartsTheMainScreenWhichOpensTheGoods() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An opened notification is received at the application level, so the start it causes is
        // read from the application's shadow, not from an activity.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"type\":2,\"title\":\"今日爆款\",\"item_id\":\"560000000007\",\"regimentation\":\"1\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The main screen is built with the very intent the receiver started, so its extras decide
        // what it opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        GoodsInfoActivity goods = Robolectric.buildActivity(GoodsInfoActivity.class,
                started(main, GoodsInfoActivity.class)).setup().get();
        // Position 0 of the goods screen's list adapter is its head view, which carries the title.
        ListView list = ((PullToRefreshListView) goods.findViewById(R.id.goods_info_listview)).getRefreshableView();
        View head = list.getAdapter().getView(0, null, list);
        assertEquals("持久不脱色口红", ((TextView) head.findViewById(R.id.goods_info_head_title_textview)).getText().toString());
    }

    @Test
    public void anOpenedNotificationThatAsksASignedOutUserToSignInLeavesLaterMessagesComing() throws Exception {
        signOut();
        Application app = RuntimeEnvironment.getApplication();
        // A type 6 notification asks a signed-out user to sign in, which is why LoginActivity must
        // start.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"type\":6,\"title\":\"今日挑战\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        started(main, LoginActivity.class);
        // No login result is ever delivered. The later message still has to show its dialog, so
        // the pending sign-in must not hold messages back.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"type\":2,\"title\":\"今日爆款\",\"content\":\"口红直降二十元\",\"item_id\":\"560000000007\"}"));
        idleUntil("the message", () -> dialogView(main, R.id.dailog_confirm_button) != null);
    }

    @Test
    public void aScannedCodeComesBackToTheHomeAndBrandTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_title_code_imageview).performClick();
        // The scanner intent is reused as the intent for the scan helper, so the result comes back
        // for the same request.
        Intent scan = started(main, QrcodeActivity.class);
        Intent result = scan("http://ttz.example/share?invite=100001", scan);
        // Handing the scanner's result back to the main screen is what makes it act on the decoded
        // text.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("http://ttz.example/share?invite=100001", started(main, WebActivity.class).getStringExtra("url"));

        // A code that is no web address opens nothing from the home tab.
        main.findViewById(R.id.home_title_code_imageview).performClick();
        scan = started(main, QrcodeActivity.class);
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, scan("100001", scan));
        // Every intent left in the queue is drained. The loop ends when getNextStartedActivity
        // returns null, and none of those intents may be for WebActivity.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(next.toString(), next.toString().contains("WebActivity"));
        }

        main.findViewById(R.id.tab_brand_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The brand tab has its own code button. The first scan's result intent is reused for it.
        main.findViewById(R.id.brand_title_code_imageview).performClick();
        scan = started(main, QrcodeActivity.class);
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("http://ttz.example/share?invite=100001", started(main, WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void theHomeSectionsFillFromTheServerThenFromTheirCachedCopies() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home grid counts include two head cells: 2 + 20 means a first page of twenty goods.
        idleUntil("the home goods", () -> count(main.findViewById(R.id.home_goods_gridview)) == 2 + 20);
        assertHomeFilled(main);
        // These values come from the system and share answers, which are saved into preferences
        // while the home loads.
        SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(main);
        assertEquals("http://ttz.example/share", preferences.getShareUrl());
        assertEquals("淘淘赚：领券购物还返钱", preferences.getShareTitle());
        assertEquals("领券省钱，购物返利，邀请好友一起赚。", preferences.getShareDesc());
        assertEquals("我在用淘淘赚领券购物，注册时填我的邀请码【】一起省钱！", preferences.getShareCopy());
        assertEquals("http://ttz.example/challenge", preferences.getChallengeUrl());
        assertEquals("http://img.example/img/startup.png", preferences.getLaunchImage());
        assertEquals("10000", preferences.getQQ());
        // The backend hands out an anonymous auth token that starts with "anon-".
        assertTrue(preferences.getAuth().startsWith("anon-"));

        // A new home shows the cached copies before any answer comes.
        assertHomeFilled(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Nothing in this method idles, so it only passes when the views are already filled. That is
     * what lets it check cached copies as well as server answers.
     */
    private static void assertHomeFilled(MainActivity main) {
        HRBanner banner = main.findViewById(R.id.home_head_banner);
        // The banner's first child is its ViewPager. Its adapter count is the number of banner
        // pages.
        assertEquals(4, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        assertEquals(8, ((ViewGroup) main.findViewById(R.id.home_head_choice_layout)).getChildCount());
        // Eight choice entries spread over two dot indicators.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.home_head_choice_dot_layout)).getChildCount());
        MarqueeView inform = main.findViewById(R.id.home_head_inform_marqueeView);
        assertEquals("新人专享：首单返现", ((TextView) inform.getChildAt(0)).getText().toString());
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.home_head_top_layout)).getChildCount());
        assertEquals("本周热销榜", text(main, R.id.home_head_top_desc_textview));
        assertEquals("连衣裙", text(main, R.id.home_head_pop_item_top1_title_textview));
        assertEquals("耳机", text(main, R.id.home_head_pop_item_top2_title_textview));
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.home_head_pop_item_other_layout)).getChildCount());
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.home_head_hot_layout)).getChildCount());
        assertEquals("九块九包邮", text(main, R.id.home_head_hot_item_textview));
        assertEquals(2 + 20, count(main.findViewById(R.id.home_goods_gridview)));
    }

    @Test
    public void theHomeEntriesOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshGridView goods = main.findViewById(R.id.home_goods_gridview);
        idleUntil("the home goods", () -> count(goods) == 2 + 20);
        int[] buttons = {R.id.home_head_button_1, R.id.home_head_button_2, R.id.home_head_button_3,
                R.id.home_head_button_4, R.id.home_head_button_5, R.id.home_head_button_6, R.id.home_head_button_7,
                R.id.home_head_button_8, R.id.home_head_button_9, R.id.home_head_button_10};
        // These are the category ids expected for the ten buttons in order. Buttons 3 and 4 are
        // swapped: button 3 opens category 4 and button 4 opens category 3.
        int[] categories = {1, 2, 4, 3, 5, 6, 7, 8, 9, 10};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(categories[i], started(main, GoodsActivity.class).getIntExtra("category", 0));
        }
        // The hot strip and the inform line route as their banners say.
        ViewGroup hot = main.findViewById(R.id.home_head_hot_layout);
        // The hot strip's five children map in order to these screens.
        Class<?>[] hotScreens = {QuanActivity.class, SaleActivity.class, MarketActivity.class, WomanActivity.class,
                ManActivity.class};
        for (int i = 0; i < hotScreens.length; i++) {
            hot.getChildAt(i).performClick();
            // asSubclass is needed because the array is typed Class<?> while started needs an
            // Activity subclass.
            started(main, hotScreens[i].asSubclass(Activity.class));
        }
        main.findViewById(R.id.home_head_inform_marqueeView).performClick();
        // The marquee's target URL comes from the inform data.
        assertEquals("http://ttz.example/newbie.html", started(main, WebActivity.class).getStringExtra("url"));

        ((ViewGroup) main.findViewById(R.id.home_head_choice_layout)).getChildAt(0).performClick();
        // The first choice entry opens its goods.
        assertEquals("560000000001", goodsOf(started(main, GoodsInfoActivity.class)).getId());
        main.findViewById(R.id.home_head_top_item_thumb1_imageview).performClick();
        assertEquals("560000000010", goodsOf(started(main, GoodsInfoActivity.class)).getId());
        ((ViewGroup) main.findViewById(R.id.home_head_top_layout)).getChildAt(1)
                .findViewById(R.id.home_head_top_item_thumb3_imageview).performClick();
        assertEquals("560000000027", goodsOf(started(main, GoodsInfoActivity.class)).getId());
        main.findViewById(R.id.home_head_pop_item_top1_thumb2_imageview).performClick();
        assertEquals("560000000015", goodsOf(started(main, GoodsInfoActivity.class)).getId());
        // Tapping the top-1 popular block itself, rather than one of its thumbnails, opens
        // PopActivity with the keyword's pid and title.
        main.findViewById(R.id.home_head_pop_item_top1_layout).performClick();
        Intent pop = started(main, PopActivity.class);
        assertEquals(1, pop.getIntExtra("pid", 0));
        assertEquals("连衣裙", pop.getStringExtra("title"));
        ((ViewGroup) main.findViewById(R.id.home_head_pop_item_other_layout)).getChildAt(0)
                .findViewById(R.id.home_head_pop_other_item_textview).performClick();
        assertEquals("面膜", started(main, PopActivity.class).getStringExtra("title"));

        // The second goods of the grid (its cells follow the head's row of two).
        goods.getRefreshableView().performItemClick(null, 3, 3);
        Intent info = started(main, GoodsInfoActivity.class);
        // The intent carries the adapter's own item at that position, so the id matches the grid
        // data.
        assertEquals(((GoodsInfo) goods.getRefreshableView().getAdapter().getItem(3)).getId(), goodsOf(info).getId());
        assertEquals("560000000002", goodsOf(info).getId());
        // The position extra is not the grid position: position 3 here gives 4.
        assertEquals(4, info.getIntExtra("position", 0));

        // The title bar has two more entries: the ad image and the search box.
        main.findViewById(R.id.home_title_ad_imageview).performClick();
        started(main, AdActivity.class);
        main.findViewById(R.id.home_title_search_layout).performClick();
        started(main, SearchActivity.class);
    }

    @Test
    public void theBannersRouteByTheirType() throws Exception {
        // Signed out, the invite banner has to go through LoginActivity first.
        signOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("the home goods", () -> count(main.findViewById(R.id.home_goods_gridview)) == 2 + 20);
        ViewPager pages = (ViewPager) ((HRBanner) main.findViewById(R.id.home_head_banner)).getChildAt(0);
        // A ViewPager keeps only one page on each side by default. Raising the limit to 4 attaches
        // all four pages as children so each can be clicked.
        pages.setOffscreenPageLimit(4);
        assertEquals(4, pages.getChildCount());
        // All four pages are clicked before anything is read, because some routes wait on the
        // backend and their starts can arrive in any order.
        for (int i = 0; i < 4; i++) {
            pages.getChildAt(i).performClick();
        }
        // Type 2 an activity, type 1 a web page or a screen (the invite one after signing in), type 3 a goods.
        Map<String, Intent> routes = new HashMap<>();
        // The routes are collected into a map keyed by short class name until four distinct
        // screens have started. Intents with no component are ignored.
        idleUntil("the four routes", () -> {
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    routes.put(next.getComponent().getShortClassName(), next);
                }
            }
            return routes.size() == 4;
        });
        // Short class names are relative to the application package, which is why they begin with
        // a dot.
        Intent activity = routes.get(".Activity.Main.ActivityActivity");
        assertEquals(2, activity.getIntExtra("activityId", 0));
        assertEquals("夏日清凉节", activity.getStringExtra("title"));
        assertEquals("http://ttz.example/guide.html", routes.get(".Activity.Main.WebActivity").getStringExtra("url"));
        assertEquals("560000000001", goodsOf(routes.get(".Activity.Main.GoodsInfoActivity")).getId());
        // Returning OK to the pending login lets the invite banner finish its route.
        shadowOf(main).receiveResult(routes.get(".Activity.Login.LoginActivity"), Activity.RESULT_OK, new Intent());
        started(main, InviteActivity.class);
    }

    @Test
    public void aPullUpLoadsTheNextPageAndAPullDownReloadsTheHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshGridView goods = main.findViewById(R.id.home_goods_gridview);
        idleUntil("the home goods", () -> count(goods) == 2 + 20);
        // The first load leaves the grid refreshing for a while. Pulling up before it ends would
        // not start a new load.
        idleUntil("the first refresh", () -> !goods.isRefreshing());
        pull(goods, false);
        // The second page adds two goods: 2 + 22.
        idleUntil("the second page", () -> count(goods) == 2 + 22);
        // The grid is scrolled back to its top and given 100 ms, so the drag down starts from the
        // top where a pull-to-refresh is accepted.
        goods.getRefreshableView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pull(goods, true);
        assertTrue(goods.isRefreshing());
        idleUntil("the reload", () -> !goods.isRefreshing());
        // A reload replaces the list with the first page, so the second page's two goods are gone.
        assertEquals(2 + 20, count(goods));
    }

    @Test
    public void anErrorPageEndsTheWaitsOfTheHomeAndBrandTabs() throws Exception {
        Api api = TestSupport.backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshGridView goods = main.findViewById(R.id.home_goods_gridview);
        // The test waits for the first refresh and for the notification dialog, so the failures
        // below only hit the later requests.
        idleUntil("the home goods", () -> count(goods) == 2 + 20 && !goods.isRefreshing());
        idleUntil("the notification", () -> dialogView(main, R.id.dialog_notify_thumb_imageview) != null);
        // Every section the home's refresh asks for answers an error page: the refresh still ends.
        api.failing.addAll(Arrays.asList("/v3/banner/banners", "/v3/activity/activity", "/v3/checklist/checklist",
                "/v3/popular/popular", "/v3/product/products", "/v3/product/detail"));
        pull(goods, true);
        assertTrue(goods.isRefreshing());
        idleUntil("the refresh's end", () -> !goods.isRefreshing());
        // Failed answers leave the earlier goods in place.
        assertEquals(2 + 20, count(goods));

        // The goods of the notification, then of a pushed message, fail to load.
        dialogView(main, R.id.dialog_notify_thumb_imageview).performClick();
        // Only the ending of the wait is checked here, because the goods fails to load and no
        // screen opens.
        TestSupport.idleUntilDialogClosed("the notification's goods");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":2,\"title\":\"今日爆款\",\"item_id\":\"560000000007\"}"));
        idleUntil("the message", () -> dialogView(main, R.id.dailog_confirm_button) != null);
        dialogView(main, R.id.dailog_confirm_button).performClick();
        TestSupport.idleUntilDialogClosed("the message's goods");

        // The brand tab: its goods banner fails to load, then a pull with its banners failing, one with its shops.
        api.failing.clear();
        main.findViewById(R.id.tab_brand_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshListView brand = main.findViewById(R.id.brand_listview);
        idleUntil("the shops", () -> brand.getRefreshableView().getAdapter().getCount() == 4);
        api.failing.add("/v3/product/detail");
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.brand_head_banner)).getChildAt(0)).getChildAt(1).performClick();
        TestSupport.idleUntilDialogClosed("the brand's goods");
        // Each path fails on its own in turn. A pull with only the banners failing, and one with
        // only the shops failing, must each still end its refresh.
        for (String path : new String[] {"/v3/banner/banners", "/v3/shop/list"}) {
            api.failing.clear();
            api.failing.add(path);
            pull(brand, true);
            assertTrue(path, brand.isRefreshing());
            idleUntil(path, () -> !brand.isRefreshing());
        }
    }

    @Test
    public void theNotificationPopShowsOnceADayAndOpensItsGoods() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first main screen of the day shows the notification pop.
        idleUntil("the notification", () -> dialogView(main, R.id.dialog_notify_thumb_imageview) != null);
        dialogView(main, R.id.dialog_notify_thumb_imageview).performClick();
        assertEquals("560000000007", goodsOf(started(main, GoodsInfoActivity.class)).getId());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits for the home goods, so the notification would have had time to appear.
        // Its absence on this second screen is what shows the once-a-day rule.
        idleUntil("the home goods", () -> count(again.findViewById(R.id.home_goods_gridview)) == 2 + 20);
        assertNull(dialogView(again, R.id.dialog_notify_thumb_imageview));
    }

    @Test
    public void theAlipayTipShowsOnceADayWhenTheServerGivesACode() throws Exception {
        Api api = TestSupport.backend();
        // The real system answer is fetched so the override differs from it only by the added
        // code.
        JSONObject system = get("https://api.shop.example/v3/system/system");
        // The answer is copied through its string form, so adding the code leaves the fetched
        // object unchanged for the restore in finally.
        JSONObject withCode = new JSONObject(system.toString());
        withCode.getJSONObject("result").getJSONObject("data").put("alipay_code", "520131420");
        // The operator sets a red-packet code for a while.
        api.route("GET /v3/system/system", r -> withCode);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View tip = main.findViewById(R.id.home_alipay_code_imageview);
            idleUntil("the tip", () -> tip.getVisibility() == View.VISIBLE);
            tip.performClick();
            // The dialog button copies the code to the clipboard, hides the tip and launches
            // another application by package.
            dialogView(main, R.id.dialog_alipay_button).performClick();
            ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("520131420", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(View.GONE, tip.getVisibility());
            assertEquals("com.eg.android.AlipayGphone",
                    shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            idleUntil("the home goods", () -> count(again.findViewById(R.id.home_goods_gridview)) == 2 + 20);
            // A second screen the same day keeps the tip hidden even though the server still gives
            // the code.
            assertEquals(View.GONE, again.findViewById(R.id.home_alipay_code_imageview).getVisibility());
        } finally {
            api.route("GET /v3/system/system", r -> system);
        }
    }

    @Test
    public void typedKeywordsSearchPageByPageAndStayInTheHistory() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.search_edittext);
        PullToRefreshGridView goods = search.findViewById(R.id.search_goods_gridview);
        box.setText("连衣裙");
        // The IME search action on the box is what starts a search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("page 1", () -> count(goods) == 2 + 20);
        pull(goods, false);
        // The second page of "连衣裙" holds a single goods: 2 + 21.
        idleUntil("page 2", () -> count(goods) == 2 + 21);
        // The loop starts at 2 to skip the head cells. Every goods on both pages must match the
        // keyword.
        for (int i = 2; i < count(goods); i++) {
            assertTrue(((GoodsInfo) goods.getRefreshableView().getAdapter().getItem(i)).getTitle().contains("连衣裙"));
        }
        box.setText("耳机");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The other keyword has a single goods: 2 + 1.
        idleUntil("the other search", () -> count(goods) == 2 + 1);

        // Emptying the box shows the history, newest first; a tap searches a word again.
        box.setText("");
        ListView history = search.findViewById(R.id.search_word_listview);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(View.GONE, goods.getVisibility());
        assertEquals("耳机", history.getAdapter().getItem(0));
        // Row 1 is the older word. Clicking its row view fills the box and searches again.
        history.getAdapter().getView(1, null, history).performClick();
        assertEquals("连衣裙", box.getText().toString());
        idleUntil("the search again", () -> count(goods) == 2 + 20);
        box.setText("");
        // Searching a word again moves it to the head of the history.
        assertEquals("连衣裙", history.getAdapter().getItem(0));
        assertEquals("耳机", history.getAdapter().getItem(1));
    }

    @Test
    public void anEmptySearchTakesTheSuggestedWordAndTheGuideOpens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(main);
        // The suggested word arrives with the system config, so the test waits until it is saved
        // before opening search.
        idleUntil("the system config", () -> preferences.getSearch().length() > 0);
        main.findViewById(R.id.home_title_search_layout).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started(main, SearchActivity.class))
                .setup().get();
        EditText box = search.findViewById(R.id.search_edittext);
        // The hint prefixes the suggested word.
        assertEquals("大家都在搜：口红", box.getHint().toString());
        // Searching with an empty box puts the suggested word in the box and searches it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("口红", box.getText().toString());
        PullToRefreshGridView goods = search.findViewById(R.id.search_goods_gridview);
        idleUntil("the word's goods", () -> count(goods) == 2 + 1);
        // Position 2 is the first goods after the two head cells.
        assertEquals("560000000007", ((GoodsInfo) goods.getRefreshableView().getItemAtPosition(2)).getId());

        search.findViewById(R.id.search_guide_button).performClick();
        SearchGuideActivity guide = Robolectric.buildActivity(SearchGuideActivity.class,
                started(search, SearchGuideActivity.class)).setup().get();
        ((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(2);
        int[] dots = {R.id.guide_dot1, R.id.guide_dot2, R.id.guide_dot3, R.id.guide_dot4};
        for (int i = 0; i < dots.length; i++) {
            ImageView dot = guide.findViewById(dots[i]);
            assertEquals(i == 2 ? R.drawable.white_dot_select : R.drawable.white_dot_normal,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aShoppingPasswordOnTheClipboardHeadsTheSearch() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The code is read from the clipboard when the search screen is created.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "复制这条TPWD0012AbCd去淘宝"));
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = controller.get();
        PullToRefreshGridView goods = search.findViewById(R.id.search_goods_gridview);
        // The lookup finds a goods, and its title is searched, which gives one goods.
        idleUntil("the goods and its search", () -> count(goods) == 2 + 1);
        assertEquals("蓝牙无线耳机", text(search, R.id.search_edittext));
        // The head shows the found goods with six leading spaces before its title.
        assertEquals("      蓝牙无线耳机", text(search, R.id.search_head_title_textview));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((View) search.findViewById(R.id.search_head_goods_layout).getParent()).performClick();
        assertEquals("560000000012", goodsOf(started(search, GoodsInfoActivity.class)).getId());

        // A later code that the server refuses: the keyword in 【】 heads the search, not the earlier goods.
        Api api = TestSupport.backend();
        // The current handler is read through reflection so it can be put back afterwards.
        Map<String, Api.Handler> routes = ReflectionHelpers.getField(api, "routes");
        Api.Handler precise = routes.get("GET /v3/product/precise");
        // This answer carries an error number and message instead of a result.
        api.route("GET /v3/product/precise", r -> new JSONObject().put("errno", 1).put("errmsg", "口令已失效"));
        try {
            controller.pause();
            clipboard.setPrimaryClip(ClipData.newPlainText("", "【耳机】XYZW12345678"));
            controller.resume();
            // The test waits for the keyword's single goods and for the latest dialog to have
            // closed, so the refused lookup has finished.
            idleUntil("the keyword's goods", () -> count(goods) == 2 + 1 && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            api.route("GET /v3/product/precise", precise);
        }
        assertEquals("耳机", text(search, R.id.search_edittext));
        // The head goods from the earlier lookup is hidden once a lookup is refused.
        assertEquals(View.GONE, search.findViewById(R.id.search_head_goods_layout).getVisibility());

        // The lookup and the search answer error pages: each wait ends, and nothing is found.
        api.failing.addAll(Arrays.asList("/v3/product/precise", "/v3/product/products"));
        controller.pause();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "【连衣裙】XYZW12345678"));
        controller.resume();
        TestSupport.idleUntilDialogClosed("the failed lookup and search");
        assertEquals("连衣裙", text(search, R.id.search_edittext));
        // With nothing found, the warning layout shows.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_warn_layout).getVisibility());
    }

    @Test
    public void aPopularKeywordListsItsGoodsPageByPage() throws Exception {
        // The popular screen takes the keyword's pid and title from its intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopActivity.class)
                .putExtra("pid", 1).putExtra("title", "连衣裙");
        PopActivity pop = Robolectric.buildActivity(PopActivity.class, intent).setup().get();
        PullToRefreshGridView goods = pop.findViewById(R.id.goods_gridview);
        // This grid has no head cells, so its counts are plain: 20, then 22.
        idleUntil("page 1", () -> count(goods) == 20);
        pull(goods, false);
        idleUntil("page 2", () -> count(goods) == 22);
        // The keyword's own picks lead.
        goods.getRefreshableView().performItemClick(null, 1, 1);
        assertEquals("560000000015", goodsOf(started(pop, GoodsInfoActivity.class)).getId());
    }

    /** Shows the scanner a camera frame holding a QR code of the text; its result. */
    private static Intent scan(String text, Intent scanIntent) throws Exception {
        // The scanner is built with the intent the main screen started, so its result answers that
        // request.
        QrcodeActivity scanner = Robolectric.buildActivity(QrcodeActivity.class, scanIntent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scanner.findViewById(R.id.qrcode_preview_surfaceview)).getFakeSurfaceHolder();
        // The fake surface holder does not call its callbacks by itself. They are invoked by hand
        // so the scanner's surface-created handling runs.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The scanner's private camera field is read so the test can feed it a frame and learn its
        // preview size.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame: the luminance plane (white, the code's modules black), then grey colour.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // The code is a square with the preview's height as its side, drawn from the left edge.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Columns past the code's width are white. Dark modules become 0 and light ones
                // 255 in the luminance plane.
                frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // This delivers the frame to the preview callback the scanner registered.
        shadowOf(camera).invokePreviewCallback(frame);
        idleUntil("the decoded code", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }

    /** The next activity of that type the screen starts, once the backend's answers have landed. */
    static Intent started(Activity from, Class<? extends Activity> type) throws InterruptedException {
        // The one-element array lets the lambda store what it finds.
        Intent[] found = new Intent[1];
        idleUntil(type.getSimpleName(), () -> {
            // The loop stops at the first match. Non-matching intents drained before it are
            // consumed and lost to later calls, while those after it stay queued.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Implicit intents with no component are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The application keeps its user in a static field, so one test's sign-in outlives it. */
    private static void signOut() {
        ((TtzApplication) RuntimeEnvironment.getApplication()).setUserInfo(new UserInfo());
    }

    /**
     * On the home and search grids, the count includes the head cells.
     */
    static int count(PullToRefreshGridView grid) {
        return grid.getRefreshableView().getAdapter().getCount();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Drags the list down from its top, or up from its end, as a finger would. */
    static void pull(PullToRefreshBase<?> view, boolean down) {
        // A pull up only registers at the list's end. The grid is scrolled to its last item and
        // given 100 ms first. The cast means pull-ups only work on grid views.
        if (!down) {
            GridView grid = (GridView) view.getRefreshableView();
            grid.setSelection(grid.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        int sign = down ? 1 : -1;
        long time = SystemClock.uptimeMillis();
        // These are the y positions for down, a small move and a long move. For a pull down they
        // are 200, 230 and 500; for a pull up they are 200, 170 and -100.
        int[] ys = {200, 200 + sign * 30, 200 + sign * 300};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Math.min(i, 2) makes the up event reuse the last y. The events are 20 ms apart at x
            // = 100 with no meta state.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, actions[i], 100, ys[Math.min(i, 2)], 0));
        }
    }

    private static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\A" delimiter makes the whole stream a single token. An empty stream makes
            // next() throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    static GoodsInfo goodsOf(Intent intent) {
        // The extra is null when the intent carries no "goodsInfo".
        return (GoodsInfo) intent.getSerializableExtra("goodsInfo");
    }

    static String dialogText(Activity owner, int id) {
        // This throws NullPointerException when no showing dialog of the screen has the view.
        return ((TextView) dialogView(owner, id)).getText().toString();
    }

    /** The view of that id in a showing dialog of the screen, or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T dialogView(Activity owner, int id) {
        // getShownDialogs also lists dialogs that have since been dismissed, so each one is
        // checked with isShowing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context can wrap its activity, for example in a theme wrapper. Unwrapping
            // stops at the owner or at the first context that is not a wrapper, so dialogs of
            // other screens never match.
            while (context != owner && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // The first showing dialog with the view wins, following the order the shadow records.
            if (context == owner && dialog.isShowing() && dialog.findViewById(id) != null) {
                return (T) dialog.findViewById(id);
            }
        }
        return null;
    }
}
