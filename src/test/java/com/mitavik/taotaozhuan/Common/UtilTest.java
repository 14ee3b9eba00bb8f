/*
 * Checks the common helpers through their public calls only. HTTPRequest builds loopj
 * RequestParams pair by pair. SharedPreferencesUtil is read back through a second instance over
 * the same preferences. CommonUtil formats sales counts and birthdays, and AlipayPayResult reads
 * the map that PayTask.payV2 returns.
 */
package com.mitavik.taotaozhuan.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.alipay.sdk.app.PayTask;
import com.mitavik.taotaozhuan.Activity.Bank.BankRuleActivity;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.AlipayPayResult;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared helpers the screens rest on: request parameters, settings, numbers, dates, payment. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void requestParamsEndWithFlag10000AndAReusedRequestStartsClean() {
        HTTPRequest httpRequest = new HTTPRequest();
        // A third argument of 0 adds the pair to the current set. 10000 adds its pair too, and the
        // next call after it starts a new set, as the second half of the test shows.
        httpRequest.setHttpReq("13800000000", "mobile", 0);
        httpRequest.setHttpReq("register", "type", 10000);
        RequestParams first = httpRequest.getRequestParams();
        assertTrue(first.toString(), first.toString().contains("mobile=13800000000"));
        assertTrue(first.toString(), first.toString().contains("type=register"));

        // The previous call carried 10000, so this call begins a fresh RequestParams. The mobile
        // and type pairs are gone, and the object returned earlier keeps its own pairs.
        httpRequest.setHttpReq("u1", "uuid", 10000);
        RequestParams second = httpRequest.getRequestParams();
        // A single pair prints as key=value with nothing around it, so this equality proves no
        // other pair is left.
        assertEquals("uuid=u1", second.toString());
        assertFalse(second.has("mobile"));
        // The params already handed to a client are left as they were.
        assertTrue(first.has("type"));
    }

    @Test
    public void settingsOutliveTheirInstance() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil first = SharedPreferencesUtil.getInstance(app);
        first.setUser("{\"id\":1}");
        first.setNineCategory(5);
        first.setGuide(true);

        // A new application context makes a new instance, which reads the same file.
        Context otherApp = new ContextWrapper(app) {
            // Returning the wrapper as its own application context makes getInstance build a
            // second instance. Storage still goes through the wrapped application.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        SharedPreferencesUtil second = SharedPreferencesUtil.getInstance(otherApp);
        assertNotSame(first, second);
        // Values written through the first instance come back through the second, so they live in
        // the preferences and not in instance fields.
        assertEquals("{\"id\":1}", second.getUser());
        assertEquals(5, second.getNineCategory());
        assertTrue(second.getGuide());
        // The challenge flag was never set, so it reads as false.
        assertFalse(second.getChallenge());
    }

    @Test
    public void salesAmountAndStarSignOfTheBirthdayForms() {
        // Counts below 10000 print as whole numbers. From 10000 up the count is divided by 10000
        // and printed with one decimal and 万, so 123456 gives 12.3456, shown as 12.3.
        assertEquals("0", CommonUtil.getAmount(0));
        assertEquals("9999", CommonUtil.getAmount(9999));
        assertEquals("1.0万", CommonUtil.getAmount(10000));
        assertEquals("12.3万", CommonUtil.getAmount(123456));

        // The server's form, then BirthdayActivity's own (month and day without leading zeros).
        assertEquals("金牛座", CommonUtil.getConstellations("1990-05-20"));
        // Each pair from here checks the last day of one sign and the first day of the next. The
        // dates come both padded and unpadded, and the sign that spans the December and January
        // turn appears on both sides of the year.
        assertEquals("双子座", CommonUtil.getConstellations("1990-5-21"));
        assertEquals("摩羯座", CommonUtil.getConstellations("1990-1-19"));
        assertEquals("水瓶座", CommonUtil.getConstellations("1990-01-20"));
        assertEquals("射手座", CommonUtil.getConstellations("1990-12-21"));
        assertEquals("摩羯座", CommonUtil.getConstellations("1990-12-22"));
        // An empty birthday gives an empty sign rather than an exception.
        assertEquals("", CommonUtil.getConstellations(""));
    }

    @Test
    public void payResultReadsTheMapOfPayV2() {
        Activity activity = Robolectric.buildActivity(BankRuleActivity.class).setup().get();
        // setNextPaid affects only the next payV2 call. The second call below, made without it,
        // reports the other status along with a memo.
        PayTask.setNextPaid();
        AlipayPayResult paid = new AlipayPayResult(new PayTask(activity).payV2("order", true));
        assertEquals("9000", paid.getResultStatus());
        // A paid map with no result string reads as an empty result.
        assertEquals("", paid.getResult());

        AlipayPayResult unpaid = new AlipayPayResult(new PayTask(activity).payV2("order", true));
        assertEquals("6001", unpaid.getResultStatus());
        // toString lists the fields as key={value}, which is how the memo is matched.
        assertTrue(unpaid.toString(), unpaid.toString().contains("memo={cancelled by user}"));
    }
}
