/*
 * Hosts MoneyFragment in a bare FragmentActivity against the backend replacement. When signed out,
 * each entry must start LoginActivity first and then its own screen once a RESULT_OK arrives. When
 * signed in, each entry must open its screen directly. A banner cached in the preferences must
 * fetch its goods and open them, then give way to the backend's banners. A failing goods call must
 * end its progress dialog without starting anything. Every banner click goes through clickBanner,
 * which builds the pager's page without running the looper.
 */
package com.mitavik.taotaozhuan.Fragment;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.Profit.ProfitActivity;
import com.mitavik.taotaozhuan.Activity.Profit.WithdrawActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** MoneyFragment, hosted in a plain FragmentActivity: nothing in the running program shows it. */
@RunWith(RobolectricTestRunner.class)
public class MoneyFragmentTest {

    /**
     * ENTRIES and SCREENS are parallel arrays: the button at index i must finally start the screen
     * at index i.
     */
    private static final int[] ENTRIES = {R.id.money_profit_button, R.id.money_withdraw_button,
            R.id.money_challenge_button, R.id.money_bank_button, R.id.money_invite_button, R.id.money_show_button,
            R.id.money_ad_button};
    private static final Class<?>[] SCREENS = {ProfitActivity.class, WithdrawActivity.class,
            ChallengeActivity.class, BankActivity.class, InviteActivity.class, ShowFreeActivity.class,
            AdActivity.class};

    @Test
    public void entriesGoThroughLoginWhenLoggedOutAndOpenTheirScreens() throws Exception {
        TestSupport.backend();
        // Signed out, as the splash leaves the app with no stored member (the user is static).
        ((TtzApplication) RuntimeEnvironment.getApplication()).setUserInfo(new UserInfo());
        // Each test builds its own host and fragment through host().
        FragmentActivity host = host();
        ShadowActivity shadow = shadowOf(host);
        // The empty member set just above shows a balance of 0.00.
        assertEquals("0.00", ((TextView) host.findViewById(R.id.money_balance_textview)).getText().toString());
        for (int i = 0; i < ENTRIES.length; i++) {
            host.findViewById(ENTRIES[i]).performClick();
            Intent next = shadow.getNextStartedActivity();
            // The advert entry is the only one that opens without logging in, so it skips the
            // login round trip.
            if (SCREENS[i] != AdActivity.class) {
                assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
                // The login screen finishes with RESULT_OK once the user is in.
                shadow.receiveResult(next, Activity.RESULT_OK, new Intent());
                // receiveResult hands the RESULT_OK to the fragment's result handler. That handler
                // starts the screen the entry was waiting for, which becomes the next started
                // intent.
                next = shadow.getNextStartedActivity();
            }
            assertEquals(SCREENS[i].getName(), next.getComponent().getClassName());
        }

        // After signIn the same entries start their screens directly, with no login step.
        TestSupport.signIn("15200000011");
        for (int i = 0; i < ENTRIES.length; i++) {
            host.findViewById(ENTRIES[i]).performClick();
            assertEquals(SCREENS[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aGoodsBannerOpensItsGoodsAndALinkBannerItsPage() throws Exception {
        TestSupport.backend();
        // The banners a former run cached: one of goods.
        SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        // The cached banner carries only a product id and an empty url. The fragment shows it
        // before any answer arrives, and clicking it fetches that product from the backend.
        preferences.setMoneyBanner("[{\"title\":\"爆款好物\",\"thumb\":\"http://img.example/img/banner.png\","
                + "\"type\":3,\"url\":\"\",\"activity_id\":0,\"product_id\":\"560000000001\",\"regimentation\":\"1\"}]");
        FragmentActivity host = host();
        ShadowActivity shadow = shadowOf(host);
        clickBanner(host);
        Intent[] next = new Intent[1];
        // The goods screen starts only after the detail answer, so the looper must keep running.
        // The one-element array lets the lambda keep the intent it found.
        idleUntil("goods screen", () -> (next[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(GoodsInfoActivity.class.getName(), next[0].getComponent().getClassName());
        // The title comes from the backend's product, not from the banner's own title.
        assertEquals("夏季新款雪纺连衣裙", ((GoodsInfo) next[0].getSerializableExtra("goodsInfo")).getTitle());

        // The backend's banners of the screen (position 4) take the cached ones' place.
        idleUntil("banners", () -> preferences.getMoneyBanner().contains("money.html"));
        // clickBanner measures again, so the pager's page is built from the banner list that just
        // replaced the cached one.
        clickBanner(host);
        Intent web = shadow.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // A link banner passes its url and title to WebActivity as extras.
        assertEquals("http://ttz.example/money.html", web.getStringExtra("url"));
        assertEquals("赚钱攻略", web.getStringExtra("title"));
    }

    @Test
    public void aGoodsBannerWhoseGoodsTheServerFailsEndsItsWait() throws Exception {
        // Listing the detail path in failing makes the backend answer it with a failure.
        TestSupport.backend().failing.add("/v3/product/detail");
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).setMoneyBanner("[{\"title\":\"爆款好物\","
                + "\"type\":3,\"url\":\"\",\"activity_id\":0,\"product_id\":\"560000000001\",\"regimentation\":\"1\"}]");
        FragmentActivity host = host();
        clickBanner(host);
        // Beyond waiting, this also asserts that the failed answer closed the dialog, and not the
        // dialog's own timer.
        TestSupport.idleUntilDialogClosed("the goods");
        // Null means no screen was started after the failure.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    private static FragmentActivity host() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so callers can find its views as soon as host()
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoneyFragment()).commitNow();
        return host;
    }

    /**
     * Taps the banner's page: the banner holds a pager of one picture per banner. It is measured
     * here, so its pages are made without running the looper, where the backend's answer waits.
     */
    private static void clickBanner(FragmentActivity host) {
        View banner = host.findViewById(R.id.money_banner);
        // Measuring with exact sizes lets the pager create its current page now. The banner's
        // first child is the pager, and the pager's first child is the page that receives the
        // click.
        banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(0).performClick();
    }
}
