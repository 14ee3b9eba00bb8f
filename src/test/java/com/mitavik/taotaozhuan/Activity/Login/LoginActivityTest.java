/*
 * Drives LoginActivity under Robolectric against the test backend from TestSupport.backend(), with
 * every test starting signed out. Each test clicks the real views, waits with idleUntil for a
 * toast, a filled field or the activity finishing, and then checks the user held by TtzApplication
 * and the one stored through SharedPreferencesUtil. api.codeSentTo reads back the code the backend
 * issued for a purpose and a mobile, so a test can type exactly that code or one that surely
 * differs from it.
 */
package com.mitavik.taotaozhuan.Activity.Login;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.mitavik.taotaozhuan.Activity.Main.QrcodeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Api;

/** Login by SMS code (with a scanned invite code), by QQ, WeChat, Weibo and Taobao, and the agreement link. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Backend handle, replaced before every test so each test sees its own codes and users.
     */
    private Api api;
    private TtzApplication app;

    /**
     * Clears both the in-memory user and the stored user; clearing only one would let a login from
     * an earlier test make LoginActivity start signed in.
     */
    @Before
    public void signedOut() throws Exception {
        api = TestSupport.backend();
        app = (TtzApplication) RuntimeEnvironment.getApplication();
        app.setUserInfo(new UserInfo());
        SharedPreferencesUtil.getInstance(app).setUser("");
    }

    @Test
    public void aCodeForTheTypedMobileLogsInWithTheScannedInviteCodeAndReturnsToTheCaller() throws Exception {
        // Signing in here only obtains a valid invite code from an existing account; the next line
        // signs the app out again so the screen opens for a new user.
        String inviteCode = TestSupport.signIn("13800000101").getInviteCode();
        app.setUserInfo(new UserInfo());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mobile = login.findViewById(R.id.login_mobile_edittext);
        EditText code = login.findViewById(R.id.login_verify_edittext);
        Button verify = login.findViewById(R.id.login_verify_button);
        Button submit = login.findViewById(R.id.login_login_button);

        // The invite code comes from the camera's scan; a code of another length is refused.
        login.findViewById(R.id.login_invite_button).performClick();
        // receiveResult is replayed against this same intent, so both scan results come back with
        // the request code the activity asked for.
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(QrcodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "http://x"));
        assertEquals("该二维码不是推荐码", ShadowToast.getTextOfLatestToast());
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", inviteCode));
        assertEquals(inviteCode, ((EditText) login.findViewById(R.id.login_invite_edittext)).getText().toString());

        // Ten digits keep the verify button disabled, and the eleventh enables it.
        mobile.setText("1380000010");
        assertFalse(verify.isEnabled());
        mobile.setText("13800000102");
        assertTrue(verify.isEnabled());
        verify.performClick();
        idleUntil("the code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(verify.isEnabled());
        // While counting down, the button shows the seconds left as one or two digits, so the
        // pattern accepts 0 to 69.
        assertTrue(verify.getText().toString().matches("[1-6]?\\d"));

        // A wrong code is refused with the replacement's message, and the code sent is used up.
        String sent = api.codeSentTo("register", "13800000102");
        // Picks a code that can never equal the one sent: 654321 if the backend happened to send
        // 123456, otherwise 123456.
        code.setText(sent.equals("123456") ? "654321" : "123456");
        submit.performClick();
        idleUntil("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // After the countdown a new code can be asked for, and it logs in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("验证", verify.getText().toString());
        verify.performClick();
        // The wait is on the backend's record and not on a toast, because the latest toast may
        // still be the text from the first send.
        idleUntil("a new code", () -> api.codeSentTo("register", "13800000102") != null);
        code.setText(api.codeSentTo("register", "13800000102"));
        submit.performClick();
        idleUntil("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("13800000102", app.getUserInfo().getMobile());
        assertEquals(inviteCode, app.getUserInfo().getIntroducer());
        // The stored user is JSON whose "auth" field must equal the token of the user held in
        // memory.
        JSONObject stored = new JSONObject(SharedPreferencesUtil.getInstance(app).getUser());
        assertEquals(app.getUserInfo().getToken(), stored.getString("auth"));
    }

    @Test
    public void aMalformedMobileIsRefusedAndTheTestAccountGetsItsCodeFilledIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mobile = login.findViewById(R.id.login_mobile_edittext);
        EditText code = login.findViewById(R.id.login_verify_edittext);
        Button verify = login.findViewById(R.id.login_verify_button);

        // An eleven-digit number enables the button even with a wrong leading digit, so the format
        // check happens only on the click, and the label shows no countdown started.
        mobile.setText("23800000000");
        assertTrue(verify.isEnabled());
        verify.performClick();
        idleUntil("the refusal", () -> "手机号格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("验证", verify.getText().toString());

        // For Api.TEST_MOBILE the six-digit code appears in the code field without typing, and it
        // is the same code the backend recorded.
        mobile.setText(Api.TEST_MOBILE);
        verify.performClick();
        idleUntil("the code filled in", () -> code.getText().length() == 6);
        assertEquals(api.codeSentTo("register", Api.TEST_MOBILE), code.getText().toString());
        login.findViewById(R.id.login_login_button).performClick();
        idleUntil("the login", login::isFinishing);
        assertEquals(Api.TEST_MOBILE, app.getUserInfo().getMobile());
    }

    @Test
    public void eachThirdPartyAccountLogsInItsOwnUserEveryTime() throws Exception {
        // Buttons and expected nicknames are paired by index.
        int[] buttons = {R.id.login_qq_button, R.id.login_wx_button, R.id.login_wb_button, R.id.login_tb_button};
        String[] names = {"QQ Test User", "Wechat Test User", "SinaWeibo Test User", "Taobao Test User"};
        for (int i = 0; i < buttons.length; i++) {
            String uuid = null;
            // Each platform logs in twice with a fresh app user; the second login must return the
            // same uuid as the first.
            for (int time = 0; time < 2; time++) {
                app.setUserInfo(new UserInfo());
                LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
                login.findViewById(buttons[i]).performClick();
                idleUntil(names[i] + " login", login::isFinishing);
                assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
                assertEquals(names[i], app.getUserInfo().getNickname());
                assertTrue(app.getUserInfo().getToken().length() > 0);
                // uuid is null on the first pass, so only the second pass is compared.
                assertTrue(uuid == null || uuid.equals(app.getUserInfo().getUuid()));
                uuid = app.getUserInfo().getUuid();
            }
        }
    }

    @Test
    public void theAgreementLinkOpensTheAgreement() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click only starts AgreementActivity; nothing waits on the network.
        login.findViewById(R.id.login_agreement_textview).performClick();
        assertEquals(AgreementActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
