/*
 * Exercises the goods screens under Robolectric against the test backend: the coupon, category,
 * best-seller, activity, favourite and history lists, the goods page with its favourite, purchase
 * and share actions, the web trade page, the market and the brand tab. Tests drive real views with
 * taps and synthetic drags, wait with idleUntil on list counts, toasts or closed dialogs, and read
 * the intents the screens start. Failures are produced by adding request paths to api.failing,
 * which makes the backend answer those paths with an error page. Purchases are played through
 * AlibcTrade.setNextTradeResult, and the recorded orders are read back from api.ordersByUuid.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mitavik.taotaozhuan.Activity.Brand.BrandActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Market.MarketActivity;
import com.mitavik.taotaozhuan.Activity.My.FavorActivity;
import com.mitavik.taotaozhuan.Activity.My.HistoryActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Api;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Goods lists, the goods page (favourite, purchase, share), the web trade page, favourites, history and the brand tab. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    /**
     * Backend handle, replaced before every test; failing paths and orders added by one test do
     * not carry over.
     */
    private Api api;

    @Before
    public void startBackend() throws Exception {
        api = TestSupport.backend();
        // Every test starts signed out; tests that need a user call TestSupport.signIn themselves.
        TtzApplication.getInstance().setUserInfo(new UserInfo());
    }

    @Test
    public void couponListPagesReloadsFiltersByTheChosenCategoryAndOpensATappedGoods() throws Exception {
        QuanActivity quan = Robolectric.buildActivity(QuanActivity.class).setup().get();
        PullToRefreshGridView view = quan.findViewById(R.id.quan_goods_gridview);
        AbsListView grid = view.getRefreshableView();
        // After the second page the grid holds 21 goods, so the wait for 20 after the pull-down
        // shows that a reload replaces the pages instead of appending to them.
        pullSecondPage(view);
        grid.setSelection(0);
        settle();
        pull(view, 300);
        idleUntil("reload", () -> count(grid) == 20);

        TextView women = quan.findViewById(R.id.quan_section_nvzhuang_textview);
        women.performClick();
        // The chosen section is marked by its text color before any goods arrive.
        assertEquals(ContextCompat.getColor(quan, R.color.colorQuanRight), women.getCurrentTextColor());
        idleUntil("women's coupons", () -> count(grid) == 2);
        tap(grid, 1);
        Intent next = shadowOf(quan).getNextStartedActivity();
        assertEquals("560000000002", ((GoodsInfo) next.getSerializableExtra("goodsInfo")).getId());
        // Besides the goods, the started intent carries the list's position, location and category
        // extras, checked here as the screen sends them for this tap.
        assertEquals(4, next.getIntExtra("position", 0));
        assertEquals(1, next.getIntExtra("location", 0));
        assertEquals(1, next.getIntExtra("category", 0));
    }

    @Test
    public void eachGoodsListLoadsWithItsOwnFiltersAndOpensATappedGoods() throws Exception {
        Activity goods = Robolectric.buildActivity(GoodsActivity.class, new Intent().putExtra("category", 9)).setup().get();
        // Category 9 picks both the title and the goods loaded by GoodsActivity.
        assertEquals("数码", ((TextView) goods.findViewById(R.id.goods_title_textview)).getText().toString());
        assertOpens(goods, R.id.goods_gridview, 2, "560000000013");

        SaleActivity sale = Robolectric.buildActivity(SaleActivity.class).setup().get();
        AbsListView saleGrid = ((PullToRefreshGridView) sale.findViewById(R.id.sale_goods_gridview)).getRefreshableView();
        // Best sellers arrive as a full first page of 20, starting with 560000000010.
        idleUntil("best sellers", () -> count(saleGrid) == 20);
        assertEquals("560000000010", ((GoodsInfo) saleGrid.getItemAtPosition(0)).getId());
        TextView digital = sale.findViewById(R.id.sale_section_shumadianqi_textview);
        digital.performClick();
        assertEquals(ContextCompat.getColor(sale, R.color.colorQuanRight), digital.getCurrentTextColor());
        // After the section tap, assertOpens waits until the grid holds just the section's two
        // goods.
        assertOpens(sale, R.id.sale_goods_gridview, 2, "560000000012");

        assertOpens(Robolectric.buildActivity(ManActivity.class).setup().get(), R.id.goods_gridview, 1, "560000000003");
        assertOpens(Robolectric.buildActivity(WomanActivity.class).setup().get(), R.id.goods_gridview, 2, "560000000015");

        Activity activity = Robolectric.buildActivity(ActivityActivity.class,
                new Intent().putExtra("activityId", 2).putExtra("title", "夏日清凉节")).setup().get();
        TextView head = activity.findViewById(R.id.activity_head_title_textview);
        // The head text starts with the title once the activity's description has loaded, so the
        // grid check runs after that call.
        idleUntil("activity description", () -> head.getText().toString().startsWith("夏日清凉节"));
        assertOpens(activity, R.id.activity_goods_gridview, 8, "560000000016");
    }

    @Test
    public void eachGoodsListClosesItsDialogAndEndsItsRefreshOnAnErrorPage() throws Exception {
        // These are the list endpoints shared by the screens below, so each screen's first load
        // and its refresh both get the error page.
        api.failing.add("/v3/product/products");
        api.failing.add("/v3/popular/goods");
        api.failing.add("/v3/interest/interest");
        assertEndsOnErrorPage(Robolectric.buildActivity(GoodsActivity.class, new Intent().putExtra("category", 9)), R.id.goods_gridview);
        assertEndsOnErrorPage(Robolectric.buildActivity(ManActivity.class), R.id.goods_gridview);
        assertEndsOnErrorPage(Robolectric.buildActivity(WomanActivity.class), R.id.goods_gridview);
        assertEndsOnErrorPage(Robolectric.buildActivity(SaleActivity.class), R.id.sale_goods_gridview);
        assertEndsOnErrorPage(Robolectric.buildActivity(QuanActivity.class), R.id.quan_goods_gridview);
        // PopActivity needs a pid and a title in its intent to build its request.
        assertEndsOnErrorPage(Robolectric.buildActivity(PopActivity.class,
                new Intent().putExtra("pid", 1).putExtra("title", "连衣裙")), R.id.goods_gridview);
        assertEndsOnErrorPage(Robolectric.buildActivity(FavorActivity.class), R.id.favor_goods_gridview);
        assertEndsOnErrorPage(Robolectric.buildActivity(HistoryActivity.class), R.id.history_goods_gridview);
    }

    @Test
    public void marketShowsItsBannersAndOpensTheirGoodsAndActivities() throws Exception {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        AbsListView grid = ((PullToRefreshGridView) market.findViewById(R.id.market_gridview)).getRefreshableView();
        // settle lays out the four banner cells so getChildAt returns views that can be clicked.
        idleUntil("market banners", () -> count(grid) == 4);
        settle();
        grid.getChildAt(0).performClick();
        // A one-element array lets the lambda keep the intent it polled; the goods banner starts
        // its page only after a detail fetch, so it must be waited for.
        Intent[] next = new Intent[1];
        idleUntil("goods page", () -> (next[0] = shadowOf(market).getNextStartedActivity()) != null);
        assertEquals("560000000008", ((GoodsInfo) next[0].getSerializableExtra("goodsInfo")).getId());
        // The activity banner starts ActivityActivity at once, with the activityId from the
        // banner.
        grid.getChildAt(2).performClick();
        next[0] = shadowOf(market).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(2, next[0].getIntExtra("activityId", 0));
    }

    @Test
    public void anErrorPageEndsTheWaitsOfTheMarketAndTheActivity() throws Exception {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        PullToRefreshGridView marketView = market.findViewById(R.id.market_gridview);
        idleUntil("market banners", () -> count(marketView.getRefreshableView()) == 4);
        settle();
        // The failures are added only after the banners loaded, so the refresh and the later
        // banner click are the calls that get the error page.
        api.failing.addAll(Arrays.asList("/v3/banner/banners", "/v3/product/detail", "/v3/activity/activity"));
        pull(marketView, 300);
        // Checking isRefreshing right after the drag proves the refresh started, so the wait that
        // follows proves it ended on the error.
        assertTrue(marketView.isRefreshing());
        idleUntil("market refresh's end", () -> !marketView.isRefreshing());
        marketView.getRefreshableView().getChildAt(0).performClick();
        // The goods banner fetches the detail, which now fails, so the wait is only for its dialog
        // to close.
        TestSupport.idleUntilDialogClosed("market goods");

        Activity activity = Robolectric.buildActivity(ActivityActivity.class,
                new Intent().putExtra("activityId", 2).putExtra("title", "夏日清凉节")).setup().get();
        TestSupport.idleUntilDialogClosed("activity goods");
        // The activity's failed goods call leaves its warning layout showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_warn_layout).getVisibility());
    }

    @Test
    public void goodsPageShowsTheGoodsItsPicturesAndDescription() throws Exception {
        GoodsInfoActivity page = openDetail("560000000001");
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.goods_info_listview)).getRefreshableView();
        // Row 0 of the adapter is the head with the banner and title; later rows are the
        // description pictures as URLs.
        View head = list.getAdapter().getView(0, null, list);
        // The banner view wraps its ViewPager as the first child.
        ViewPager banner = (ViewPager) ((ViewGroup) head.findViewById(R.id.goods_info_head_banner)).getChildAt(0);
        assertEquals(2, banner.getAdapter().getCount());
        assertEquals("夏季新款雪纺连衣裙", ((TextView) head.findViewById(R.id.goods_info_head_title_textview)).getText().toString());
        assertEquals("http://img.example/img/goods1_desc1.png", list.getAdapter().getItem(1));
    }

    @Test
    public void favouriteGoesOnAndOffWithItsIconAndAsksASignedOutUserToLogIn() throws Exception {
        GoodsInfoActivity page = openDetail("560000000007");
        page.findViewById(R.id.goods_info_favor_button).performClick();
        // Signed out, the favourite tap only starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        TestSupport.signIn("13700000001");
        // page is reassigned so later taps act on the page opened after signing in.
        assertEquals("点收藏", favourOf(page = openDetail("560000000007")).getText().toString());
        page.findViewById(R.id.goods_info_favor_button).performClick();
        TextView favour = favourOf(page);
        idleUntil("favourite on", () -> favour.getText().toString().equals("已收藏"));
        // The icon is checked by the resource it was created from, which the shadow drawable
        // records.
        assertEquals(R.drawable.favor_yes_icon, shadowOf(((ImageView) page.findViewById(R.id.goods_info_favor_imageview))
                .getDrawable()).getCreatedFromResId());

        // Opened again, the page shows the favourite from the server; a tap takes it off.
        page = openDetail("560000000007");
        TextView again = favourOf(page);
        assertEquals("已收藏", again.getText().toString());
        page.findViewById(R.id.goods_info_favor_button).performClick();
        idleUntil("favourite off", () -> again.getText().toString().equals("点收藏"));
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        // A fresh page after the removal shows the favourite off on the server too.
        assertEquals("点收藏", favourOf(openDetail("560000000007")).getText().toString());
    }

    @Test
    public void goodsPageClosesItsDialogWhenItsCallsAnswerAnErrorPage() throws Exception {
        UserInfo user = TestSupport.signIn("13700000006");
        GoodsInfo goods = new GoodsInfo();
        goods.setParseResponse(goodsJson("560000000008"));
        // Each path fails in turn for one opening of the page: the detail call and the description
        // call must each close the loading dialog, and removing the path lets the next opening
        // succeed on the other call.
        for (String path : new String[] {"/v3/product/detail", "/cache/mtop.wdetail.getItemDescx/4.1/"}) {
            api.failing.add(path);
            Robolectric.buildActivity(GoodsInfoActivity.class, new Intent().putExtra("goodsInfo", goods)).setup();
            TestSupport.idleUntilDialogClosed(path);
            api.failing.remove(path);
        }

        GoodsInfoActivity page = openDetail("560000000008");
        // The failure is added after the page has loaded, so only the favourite call fails and the
        // label stays off.
        api.failing.add("/v3/interest/create");
        page.findViewById(R.id.goods_info_favor_button).performClick();
        TestSupport.idleUntilDialogClosed("favourite on");
        assertEquals("点收藏", favourOf(page).getText().toString());

        api.failing.clear();
        // The favourite is created directly to learn its id, since the delete path contains that
        // id.
        int id = TestSupport.call("POST", "https://api.shop.example/v3/interest/create?id=560000000008", user.getToken())
                .getJSONObject("result").getJSONObject("data").getInt("id");
        page = openDetail("560000000008");
        api.failing.add("/v3/interest/del/" + id);
        page.findViewById(R.id.goods_info_favor_button).performClick();
        TestSupport.idleUntilDialogClosed("favourite off");
        // The failed delete leaves the label on.
        assertEquals("已收藏", favourOf(page).getText().toString());
    }

    @Test
    public void buyingRecordsTheOrderOnlyWhenTheTradeIsPaid() throws Exception {
        UserInfo user = TestSupport.signIn("13700000002");
        GoodsInfoActivity page = openDetail("560000000010");
        // This first tap has no trade result queued; only the tap after setNextTradeResult pays,
        // and the size of 1 shows the first tap recorded nothing.
        page.findViewById(R.id.goods_info_quan_button).performClick();
        settle();
        AlibcTrade.setNextTradeResult("7700000000001");
        page.findViewById(R.id.goods_info_quan_button).performClick();
        idleUntil("order", () -> orders(user).size() > 0);
        JSONObject order = orders(user).get(0);
        assertEquals(1, orders(user).size());
        assertEquals("7700000000001", order.getString("sn"));
        assertEquals("每日坚果礼盒30袋", order.getString("title"));
        // The order's fprice is the goods' rebate as the detail endpoint returns it.
        assertEquals(goodsJson("560000000010").getString("rebate"), order.getString("fprice"));
        assertEquals(1, order.getInt("stats"));
    }

    @Test
    public void shareSheetSharesTheQrPosterOnEachOfItsFivePlatforms() throws Exception {
        GoodsInfoActivity page = openDetail("560000000012");
        page.findViewById(R.id.goods_info_share_button).performClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ImageView qr = sheet.findViewById(R.id.share_qrcode_imageview);
        // The share sheet's QR poster is drawn 1000 pixels wide.
        assertEquals(1000, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        int[] buttons = {R.id.share_wx_session_layout, R.id.share_wx_timeline_layout, R.id.share_qzone_layout,
                R.id.share_qfriend_layout, R.id.share_weibo_layout};
        // The names only label the assertion for each button; each tap is judged by its toast.
        String[] platforms = {WechatMoments.NAME, Wechat.NAME, QZone.NAME, QQ.NAME, SinaWeibo.NAME};
        for (int i = 0; i < buttons.length; i++) {
            // Resetting before each tap ensures the success toast comes from this platform and not
            // from the one before.
            ShadowToast.reset();
            sheet.findViewById(buttons[i]).performClick();
            settle();
            assertEquals(platforms[i], "分享成功！", ShadowToast.getTextOfLatestToast());
        }
        // Platform.getLastShared keeps the last share per platform, so all five can be checked
        // after the loop.
        assertEquals("http://ttz.example/goods?id=560000000012", Platform.getLastShared(Wechat.NAME).getUrl());
        assertNotNull(Platform.getLastShared(WechatMoments.NAME).getImageData());
        // The QZone share points to an image file that must exist and be non-empty.
        assertTrue(new File(Platform.getLastShared(QZone.NAME).getImagePath()).length() > 0);
        assertTrue(Platform.getLastShared(SinaWeibo.NAME).getText().contains("item.htm?id=560000000012"));
    }

    @Test
    public void webPageOpensItsUrlAndAPaidTradeRecordsTheOrderOfTheItemShown() throws Exception {
        UserInfo user = TestSupport.signIn("13700000003");
        // The goods id is one parameter among others in the URL, and the order must carry it as
        // item_id.
        String url = "https://item.taobao.com/item.htm?spm=a230r.1.14.1&id=560000000013&ns=1";
        // The trade result is queued before the activity is created, so the payment can happen
        // during its start.
        AlibcTrade.setNextTradeResult("7700000000002");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", url).putExtra("title", "快充移动电源")).create();
        WebView web = controller.get().findViewById(R.id.web_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The WebViewClient is called by hand, since nothing loads the page under the shadow
        // WebView; the order appears only after start and resume.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        controller.start().resume();
        idleUntil("order", () -> orders(user).size() > 0);
        assertEquals("560000000013", orders(user).get(0).getString("item_id"));
        assertEquals("快充移动电源", orders(user).get(0).getString("title"));
    }

    @Test
    public void aPaidTradeWhoseOrderIsNotRecordedSaysSo() throws Exception {
        TestSupport.signIn("13700000007");
        GoodsInfoActivity page = openDetail("560000000010");
        // The trade pays but recording the order fails, and the goods page must say so in a toast.
        api.failing.add("/v3/orders/create");
        AlibcTrade.setNextTradeResult("7700000000003");
        page.findViewById(R.id.goods_info_quan_button).performClick();
        idleUntil("goods page notice", () -> "订单提交失败".equals(ShadowToast.getTextOfLatestToast()));

        // The reset keeps the goods page's toast from satisfying the web page's wait.
        ShadowToast.reset();
        AlibcTrade.setNextTradeResult("7700000000004");
        String url = "https://item.taobao.com/item.htm?id=560000000013";
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", url).putExtra("title", "快充移动电源")).create();
        WebView web = controller.get().findViewById(R.id.web_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        controller.start().resume();
        idleUntil("web page notice", () -> "订单提交失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favouritesPageNewestFirstAndOpenATappedGoods() throws Exception {
        UserInfo user = TestSupport.signIn("13700000004");
        // Favourites are created for ids 01 to 21 in order, so newest first puts 21 at position 0
        // and 01 at position 20, on the second page.
        for (int i = 1; i <= 21; i++) {
            TestSupport.call("POST", "https://api.shop.example/v3/interest/create?id=5600000000" + String.format("%02d", i), user.getToken());
        }
        FavorActivity favor = Robolectric.buildActivity(FavorActivity.class).setup().get();
        PullToRefreshGridView view = favor.findViewById(R.id.favor_goods_gridview);
        AbsListView grid = view.getRefreshableView();
        pullSecondPage(view);
        assertEquals("560000000001", ((GoodsInfo) grid.getItemAtPosition(20)).getId());
        // Scrolling back to the top brings position 0 into view so tap can find its child.
        grid.setSelection(0);
        settle();
        tap(grid, 0);
        assertEquals("560000000021",
                ((GoodsInfo) shadowOf(favor).getNextStartedActivity().getSerializableExtra("goodsInfo")).getId());
    }

    @Test
    public void viewedGoodsGoToTheHistoryNewestFirst() throws Exception {
        TestSupport.signIn("13700000005");
        HistoryActivity empty = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View warn = empty.findViewById(R.id.history_warn_layout);
        // Before any goods is viewed, the history shows its warning layout.
        idleUntil("empty history", () -> warn.getVisibility() == View.VISIBLE);

        openDetail("560000000005");
        openDetail("560000000006");
        // Viewing 5, 6 and 5 again leaves two entries with 5 first, so a repeated view moves the
        // goods up instead of adding it twice.
        openDetail("560000000005");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        AbsListView grid = ((PullToRefreshGridView) history.findViewById(R.id.history_goods_gridview)).getRefreshableView();
        idleUntil("history", () -> count(grid) == 2);
        assertEquals("560000000005", ((GoodsInfo) grid.getItemAtPosition(0)).getId());
        tap(grid, 1);
        assertEquals("560000000006",
                ((GoodsInfo) shadowOf(history).getNextStartedActivity().getSerializableExtra("goodsInfo")).getId());
    }

    @Test
    public void brandTabShowsBannersAndShopsAndOpensTheirPagesScanAndSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_brand_layout).performClick();
        settle();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.brand_listview)).getRefreshableView();
        // settle after the load lays out the rows so the shop at position 1 has a child view.
        idleUntil("shops", () -> count(list) == 4);
        settle();
        // Children are indexed from the first visible row, so the position is offset by it.
        View shop = list.getChildAt(1 - list.getFirstVisiblePosition());
        assertEquals("清风家居旗舰店", ((TextView) shop.findViewById(R.id.brand_item_title_textview)).getText().toString());
        // The second shop has no fourth thumbnail, so that image is hidden.
        assertEquals(View.GONE, shop.findViewById(R.id.brand_item_thumb4_imageview).getVisibility());
        shop.findViewById(R.id.brand_item_thumb2_imageview).performClick();
        assertEquals("https://item.taobao.com/item.htm?id=560000000016",
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        shop.performClick();
        Intent brandIntent = shadowOf(main).getNextStartedActivity();
        // BrandActivity is built from the intent the shop tap started, so it gets exactly the
        // extras the list sent.
        BrandActivity brand = Robolectric.buildActivity(BrandActivity.class, brandIntent).setup().get();
        AbsListView urls = ((PullToRefreshGridView) brand.findViewById(R.id.brand_gridview)).getRefreshableView();
        // The brand page's three goods are in its grid at setup, without waiting.
        assertEquals(3, count(urls));
        settle();
        urls.getChildAt(2).performClick();
        assertEquals("https://item.taobao.com/item.htm?id=560000000010",
                shadowOf(brand).getNextStartedActivity().getStringExtra("url"));

        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.brand_head_banner)).getChildAt(0);
        assertEquals(2, banner.getAdapter().getCount());
        // The first banner page opens activity 2.
        banner.getChildAt(0).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("activityId", 0));

        main.findViewById(R.id.brand_title_search_layout).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.brand_title_code_imageview).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QrcodeActivity.class.getName(), scan.getComponent().getClassName());
        // A scanned URL is opened as a web page, passed through its url extra.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "http://ttz.example/guide.html"));
        assertEquals("http://ttz.example/guide.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    // ---- helpers

    /** Waits for a list screen's goods, then taps its last one and checks the goods page it opens. */
    private static void assertOpens(Activity screen, int gridId, int goods, String lastId) throws Exception {
        // Waits on both the count and the last goods id, so a stale list of the same size cannot
        // pass.
        AbsListView grid = ((PullToRefreshGridView) screen.findViewById(gridId)).getRefreshableView();
        idleUntil(screen.getLocalClassName(), () -> count(grid) == goods
                && ((GoodsInfo) grid.getItemAtPosition(goods - 1)).getId().equals(lastId));
        tap(grid, goods - 1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoodsInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(lastId, ((GoodsInfo) next.getSerializableExtra("goodsInfo")).getId());
    }

    /** Opens a list screen whose goods answer an error page: its dialog closes, and so does a pull-down refresh. */
    private static void assertEndsOnErrorPage(ActivityController<? extends Activity> controller, int gridId) throws Exception {
        // setup runs the first load, which fails; the dialog wait ends it, and settle lays out the
        // view so the drag starts at a real point.
        Activity screen = controller.setup().get();
        TestSupport.idleUntilDialogClosed(screen.getLocalClassName());
        PullToRefreshGridView view = screen.findViewById(gridId);
        settle();
        pull(view, 300);
        // isRefreshing right after the drag shows the refresh started; the wait then requires the
        // error page to end it.
        assertTrue(view.isRefreshing());
        idleUntil(screen.getLocalClassName() + " refresh", () -> !view.isRefreshing());
    }

    /** Opens the goods page as a list does, and waits until its description pictures are in. */
    private static GoodsInfoActivity openDetail(String id) throws Exception {
        // The GoodsInfo is filled from the backend's detail JSON, as a list would hand it over.
        GoodsInfo goods = new GoodsInfo();
        goods.setParseResponse(goodsJson(id));
        GoodsInfoActivity page = Robolectric.buildActivity(GoodsInfoActivity.class,
                new Intent().putExtra("goodsInfo", goods)).setup().get();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.goods_info_listview)).getRefreshableView();
        // Four rows mean the head plus the description pictures are in, so the page's calls have
        // finished.
        idleUntil("goods description", () -> count(list) == 4);
        return page;
    }

    private static TextView favourOf(Activity page) {
        return page.findViewById(R.id.goods_info_favor_textview);
    }

    private static JSONObject goodsJson(String id) throws Exception {
        // The detail call needs no token, so null is passed.
        return TestSupport.call("GET", "https://api.example/v3/product/detail?id=" + id, null).getJSONObject("result").getJSONObject("data");
    }

    private List<JSONObject> orders(UserInfo user) {
        // Reads under the backend's lock and returns a copy, so later writes to ordersByUuid don't
        // change a list being checked; a user with no orders gets an empty list.
        synchronized (api) {
            List<JSONObject> orders = api.ordersByUuid.get(user.getUuid());
            return orders == null ? new ArrayList<>() : new ArrayList<>(orders);
        }
    }

    private static int count(AbsListView list) {
        // A grid with no adapter yet counts as empty, before its first load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Waits for a first page of 20 goods, pulls up past its end and waits for the 21st. */
    private static void pullSecondPage(PullToRefreshGridView view) throws InterruptedException {
        AbsListView grid = view.getRefreshableView();
        idleUntil("first page", () -> count(grid) == 20);
        // Selecting the last item of the first page puts the grid at its end, so the upward drag
        // asks for more.
        grid.setSelection(19);
        settle();
        pull(view, -300);
        idleUntil("second page", () -> count(grid) == 21);
    }

    /** Lets the main looper lay out and run what is due. */
    private static void settle() {
        // Advances the main looper by 100 ms, running layout and any posted tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the shown item at position. */
    private static void tap(AbsListView list, int position) {
        settle();
        // getChildAt takes a visible index, so the position is offset by the first visible one;
        // the id passed is the adapter's.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    /** Drags a pull-to-refresh view by dy as a finger does: down (dy > 0) at the top, up at the end. */
    private static void pull(PullToRefreshBase<?> view, int dy) {
        // The drag is a down, ten moves of dy/10 each at 10 ms steps and an up at 120 ms; for dy
        // 300 the finger passes 30, 60 and so on to 300 pixels below the center.
        long time = SystemClock.uptimeMillis();
        // The drag starts at the view's center, which needs the view already laid out, as settle
        // does.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The up lands at the full distance, which releases the pull and starts the refresh or the
        // load.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
