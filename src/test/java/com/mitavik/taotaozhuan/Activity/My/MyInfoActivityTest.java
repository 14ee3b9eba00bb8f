/*
 * Drives the member profile and the pages it opens against the TestSupport backend, checking each
 * save both on screen and in the application's UserInfo. Tests sign a member in, or log in through
 * LoginActivity. They act through clicks, take the intents the profile started, replay results
 * with Robolectric's shadows, and wait with idleUntil until server-side effects show. The avatar
 * tests route storage-service hosts through QiniuProxy, installed as the JVM-wide default and
 * restored in finally. The backend's failing set forces error pages, and codeSentTo reads back the
 * verification codes the pages asked for.
 */
package com.mitavik.taotaozhuan.Activity.My;

import static com.mitavik.taotaozhuan.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.TestSupport;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import backend.Api;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

/** The profile and its pages: avatar, sex, nickname, birthday, Alipay, mobile and linked accounts. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

    /**
     * The running application holds the signed-in member's UserInfo, which the tests read to see
     * what each save changed.
     */
    private final TtzApplication app = (TtzApplication) RuntimeEnvironment.getApplication();
    private Api api;

    @Before
    public void startBackend() throws Exception {
        // Fetched before each test, so each test can add failing paths and read sent codes through
        // the api field.
        api = TestSupport.backend();
    }

    /**
     * The device's proxy for the storage service's hosts. The qiniu SDK resolves names with its own
     * DNS (not the JVM's hosts file) and then falls back to fixed internet addresses; through an HTTP
     * proxy on this machine, the replacement, its upload stays here.
     */
    private static final class QiniuProxy extends ProxySelector {
        /**
         * The selector that answers every other host, kept so traffic outside the storage service
         * keeps its usual routing.
         */
        private final ProxySelector mOthers;

        QiniuProxy(ProxySelector others) {
            mOthers = others;
        }

        @Override
        public List<Proxy> select(URI uri) {
            return String.valueOf(uri.getHost()).endsWith(".qiniu.com")
                    ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 80)))
                    : mOthers.select(uri);
        }

        /**
         * A failed proxy connection is ignored here and not passed on to the kept selector.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    /** A square JPEG, as the camera, the gallery or the crop step leaves it. */
    private static File image(File file, int size) throws IOException {
        // Makes missing parent directories first, so a path under a folder not yet created can
        // still be written.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A solid fill gives a small, valid square image, written as a JPEG at quality 90.
        bitmap.eraseColor(Color.rgb(230, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File output(Intent intent) {
        // Reads the file path from the EXTRA_OUTPUT Uri the intent carries, which is where the
        // activity told the camera or crop step to write.
        return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private static void choose(int sheetButton) {
        // Presses a button in the most recently shown dialog, the bottom sheet the profile opens;
        // sheet1 and sheet2 are its first and second choices.
        ShadowDialog.getLatestDialog().findViewById(sheetButton).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anAvatarFromTheCameraOrTheGalleryIsCroppedUploadedAndSaved() throws Exception {
        TestSupport.signIn("13800000601");
        // Reports external storage as mounted to the profile for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProxySelector others = ProxySelector.getDefault();
        // The default selector is process-wide, so it is swapped for QiniuProxy here and the old
        // one is put back in finally, even when an assertion fails.
        ProxySelector.setDefault(new QiniuProxy(others));
        try {
            MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
            ShadowActivity shadow = shadowOf(info);
            // Runs the same flow twice: sheet button 1 takes the camera path, sheet button 2 the
            // gallery path.
            for (int source : new int[] {R.id.dailog_sheet1_button, R.id.dailog_sheet2_button}) {
                info.findViewById(R.id.my_info_avatar_button).performClick();
                choose(source);
                Intent pick = shadow.getNextStartedActivityForResult().intent;
                Uri photo;
                if (source == R.id.dailog_sheet1_button) {
                    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
                    // The camera writes to the EXTRA_OUTPUT file it was given, so a 640-pixel
                    // image is put there and the result comes back with no data intent.
                    photo = Uri.fromFile(image(output(pick), 640));
                    shadow.receiveResult(pick, Activity.RESULT_OK, null);
                } else {
                    assertEquals(Intent.ACTION_PICK, pick.getAction());
                    // A gallery pick returns the chosen picture's Uri as the result's data; here
                    // that is a 480-pixel image in the cache directory.
                    photo = Uri.fromFile(image(new File(app.getCacheDir(), "gallery.jpg"), 480));
                    shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
                }
                // Either source must lead to a crop intent whose data is exactly the photo just
                // produced.
                Intent crop = shadow.getNextStartedActivityForResult().intent;
                assertEquals("com.android.camera.action.CROP", crop.getAction());
                assertEquals(photo, crop.getData());
                // The crop step writes the square where it was told to, then hands its result back.
                File cropped = image(output(crop), crop.getIntExtra("outputX", 0));
                shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
                // The upload is done when the member's avatar address ends in a slash followed by
                // the cropped file's name; for example, a crop saved as x.jpg gives an address
                // ending /x.jpg.
                idleUntil("the uploaded avatar", () -> app.getUserInfo().getAvatar().endsWith("/" + cropped.getName()));
                // The profile loads the picture back from the member's avatar address.
                idleUntil("the avatar loaded", () -> ImageLoader.getInstance().getDiskCache().get(app.getUserInfo().getAvatar()) != null);
                // The copy in the image loader's disk cache must match the cropped file byte for
                // byte, so the picture came through upload and download unchanged.
                assertArrayEquals(Files.readAllBytes(cropped.toPath()),
                        Files.readAllBytes(ImageLoader.getInstance().getDiskCache().get(app.getUserInfo().getAvatar()).toPath()));
            }
        } finally {
            ProxySelector.setDefault(others);
        }
    }

    @Test
    public void aPhotoOutlivesTheProfileBeingRecreatedAndAFailedUploadOrRefusedTokenIsTold() throws Exception {
        TestSupport.signIn("13800000605");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProxySelector others = ProxySelector.getDefault();
        ProxySelector.setDefault(new QiniuProxy(others));
        try {
            // The avatar before any change, which both failed uploads must leave untouched.
            String avatar = app.getUserInfo().getAvatar();
            // The controller is kept, not just the activity, so recreate can replace the instance;
            // profile.get() then returns the new one for every later call.
            ActivityController<MyInfoActivity> profile = Robolectric.buildActivity(MyInfoActivity.class).setup();
            profile.get().findViewById(R.id.my_info_avatar_button).performClick();
            choose(R.id.dailog_sheet1_button);
            Intent camera = shadowOf(profile.get()).getNextStartedActivityForResult().intent;
            Uri photo = Uri.fromFile(image(output(camera), 640));
            // The system ends the profile while the camera, then the crop step, is open, and makes it again.
            profile.recreate();
            // The camera result goes to the recreated instance, which must still know the output
            // file: the crop it starts has to point at the same photo.
            shadowOf(profile.get()).receiveResult(camera, Activity.RESULT_OK, null);
            Intent crop = shadowOf(profile.get()).getNextStartedActivityForResult().intent;
            assertEquals(photo, crop.getData());
            // A 200-pixel crop is written, then the profile is recreated again before the crop
            // result arrives.
            image(output(crop), 200);
            profile.recreate();
            // The storage service answers an error page.
            api.failing.add("/");
            // The crop result starts the upload, which fails. The wait dialog must close, a
            // failure toast must show and the avatar must stay as it was.
            shadowOf(profile.get()).receiveResult(crop, Activity.RESULT_OK, new Intent());
            TestSupport.idleUntilDialogClosed("the failed upload");
            assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
            assertEquals(avatar, app.getUserInfo().getAvatar());

            // The session ended on the server: the upload token is refused.
            api.failing.clear();
            TestSupport.call("POST", "https://api.example/v3/member/logout", app.getUserInfo().getToken());
            profile.get().findViewById(R.id.my_info_avatar_button).performClick();
            choose(R.id.dailog_sheet2_button);
            Intent pick = shadowOf(profile.get()).getNextStartedActivityForResult().intent;
            // This round uses the gallery, returning the earlier camera photo as the picked Uri.
            shadowOf(profile.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            crop = shadowOf(profile.get()).getNextStartedActivityForResult().intent;
            image(output(crop), 200);
            shadowOf(profile.get()).receiveResult(crop, Activity.RESULT_OK, new Intent());
            TestSupport.idleUntilDialogClosed("the refused token");
            // The refused token must show the login prompt toast once the wait dialog closes.
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        } finally {
            ProxySelector.setDefault(others);
        }
    }

    @Test
    public void aNicknameTheServerAnswersWithAnErrorPageEndsItsWaitAndStays() throws Exception {
        UserInfo user = TestSupport.signIn("13800000606");
        // Only the member's edit endpoint, whose path includes the uuid, answers with an error
        // page.
        api.failing.add("/v3/member/" + user.getUuid() + "/edit");
        NickNameActivity nickname = Robolectric.buildActivity(NickNameActivity.class).setup().get();
        ((EditText) nickname.findViewById(R.id.nickname_nickname_edittext)).setText("小明同学");
        nickname.findViewById(R.id.nickname_confirm_button).performClick();
        TestSupport.idleUntilDialogClosed("the nickname");
        // After the failure the nickname page stays open and the app keeps the old nickname.
        assertFalse(nickname.isFinishing());
        assertEquals(user.getNickname(), app.getUserInfo().getNickname());
    }

    @Test
    public void sexNicknameBirthdayAndAlipaySaveThroughTheReplacementAndShowOnTheProfile() throws Exception {
        UserInfo user = TestSupport.signIn("13800000602");
        ActivityController<MyInfoActivity> profile = Robolectric.buildActivity(MyInfoActivity.class).setup();
        MyInfoActivity info = profile.get();
        ShadowActivity shadow = shadowOf(info);

        // The first sheet choice is stored as sex 2, and its label shows on the profile.
        info.findViewById(R.id.my_info_sex_button).performClick();
        choose(R.id.dailog_sheet1_button);
        idleUntil("the sex saved", () -> app.getUserInfo().getSex() == 2);
        assertEquals("美女", text(info, R.id.my_info_sex_textview));

        info.findViewById(R.id.my_info_nickname_button).performClick();
        // Each sub-page is built from the intent the profile started, so any extras it passes
        // reach the page.
        NickNameActivity nickname = Robolectric.buildActivity(NickNameActivity.class, shadow.getNextStartedActivity())
                .setup().get();
        ((EditText) nickname.findViewById(R.id.nickname_nickname_edittext)).setText("小");
        // A one-character nickname leaves the confirm button disabled, so nothing is sent.
        assertFalse(nickname.findViewById(R.id.nickname_confirm_button).isEnabled());
        ((EditText) nickname.findViewById(R.id.nickname_nickname_edittext)).setText("小明同学");
        nickname.findViewById(R.id.nickname_confirm_button).performClick();
        idleUntil("the nickname saved", nickname::isFinishing);

        // The date goes out as 1995-5-8 and comes back as 1995-05-08, which the page reads by position.
        info.findViewById(R.id.my_info_birthday_button).performClick();
        Intent birthdayIntent = shadow.getNextStartedActivity();
        BirthdayActivity birthday = Robolectric.buildActivity(BirthdayActivity.class, birthdayIntent).setup().get();
        ((DatePicker) birthday.findViewById(R.id.birthday_date_picker)).updateDate(1995, 4, 8);
        birthday.findViewById(R.id.birthday_confirm_button).performClick();
        idleUntil("the birthday saved", birthday::isFinishing);
        // A second page built from the same intent must read the saved date back as month 4.
        BirthdayActivity again = Robolectric.buildActivity(BirthdayActivity.class, birthdayIntent).setup().get();
        assertEquals(4, ((DatePicker) again.findViewById(R.id.birthday_date_picker)).getMonth());

        // Alipay needs the code sent to the member's mobile; a wrong one saves nothing.
        info.findViewById(R.id.my_info_alipay_button).performClick();
        AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, shadow.getNextStartedActivity())
                .setup().get();
        EditText code = alipay.findViewById(R.id.alipay_verify_edittext);
        ((EditText) alipay.findViewById(R.id.alipay_aliapay_edittext)).setText("pay@example.com");
        // The send button asks for a code, which the backend records under the kind alipay and the
        // member's mobile.
        alipay.findViewById(R.id.alipay_verify_button).performClick();
        idleUntil("the code", () -> api.codeSentTo("alipay", user.getMobile()) != null);
        // Enters whichever of 123456 and 654321 differs from the real code, so the attempt is sure
        // to be wrong.
        code.setText(api.codeSentTo("alipay", user.getMobile()).equals("123456") ? "654321" : "123456");
        alipay.findViewById(R.id.alipay_confirm_button).performClick();
        // A wrong attempt uses the code up: the backend no longer reports one for this mobile.
        idleUntil("the code used up", () -> api.codeSentTo("alipay", user.getMobile()) == null);
        // Advances the main looper's clock by 61 seconds, so work timed after the first send has
        // run before the button is pressed again; the page must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(alipay.isFinishing());
        alipay.findViewById(R.id.alipay_verify_button).performClick();
        idleUntil("a new code", () -> api.codeSentTo("alipay", user.getMobile()) != null);
        // The freshly sent code is entered as it is, which saves the account and finishes the
        // page.
        code.setText(api.codeSentTo("alipay", user.getMobile()));
        alipay.findViewById(R.id.alipay_confirm_button).performClick();
        idleUntil("the account saved", alipay::isFinishing);

        // Pausing and resuming the kept profile must bring up the saved nickname, the birthday
        // with its constellation from CommonUtil, and the Alipay account.
        profile.pause().resume();
        assertEquals("小明同学", text(info, R.id.my_info_nickname_textview));
        assertEquals("1995-05-08 " + CommonUtil.getConstellations("1995-05-08"), text(info, R.id.my_info_birthday_textview));
        assertEquals("pay@example.com", text(info, R.id.my_info_alipay_textview));
    }

    @Test
    public void aTaobaoMemberBindsAMobileThenManagesItsLinkedAccounts() throws Exception {
        // A device without other sessions: Taobao is the account the member signed in with.
        ShareSDK.getPlatform(QQ.NAME).removeAccount(true);
        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
        ShareSDK.getPlatform(SinaWeibo.NAME).removeAccount(true);
        AlibcLogin.getInstance().logout(new AlibcLoginCallback() {
            @Override
            public void onSuccess(int code) {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        // A blank UserInfo leaves the app signed out before LoginActivity is built.
        app.setUserInfo(new UserInfo());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_tb_button).performClick();
        // The Taobao login button signs the member in and closes the login page.
        idleUntil("the Taobao login", login::isFinishing);

        ActivityController<MyInfoActivity> profile = Robolectric.buildActivity(MyInfoActivity.class).setup();
        MyInfoActivity info = profile.get();
        // A member without a mobile sees the bind prompt on the mobile row and no linked-accounts
        // row.
        assertEquals("去绑定", text(info, R.id.my_info_mobile_textview));
        assertEquals(View.GONE, info.findViewById(R.id.my_info_oauth_button).getVisibility());
        info.findViewById(R.id.my_info_mobile_button).performClick();
        MobileActivity mobile = Robolectric.buildActivity(MobileActivity.class, shadowOf(info).getNextStartedActivity())
                .setup().get();
        EditText code = mobile.findViewById(R.id.mobile_verify_edittext);
        ((EditText) mobile.findViewById(R.id.mobile_mobile_edittext)).setText("13800000603");
        mobile.findViewById(R.id.mobile_verify_button).performClick();
        // Codes for this flow are recorded under the kind bindoauth and the typed number, since
        // the member has no stored mobile.
        idleUntil("the code", () -> api.codeSentTo("bindoauth", "13800000603") != null);
        // A code chosen to differ from the sent one must be refused with the wrong-code toast.
        code.setText(api.codeSentTo("bindoauth", "13800000603").equals("123456") ? "654321" : "123456");
        mobile.findViewById(R.id.mobile_confirm_button).performClick();
        idleUntil("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // As with Alipay, 61 seconds pass on the main looper before a new code is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        mobile.findViewById(R.id.mobile_verify_button).performClick();
        idleUntil("a new code", () -> api.codeSentTo("bindoauth", "13800000603") != null);
        code.setText(api.codeSentTo("bindoauth", "13800000603"));
        mobile.findViewById(R.id.mobile_confirm_button).performClick();
        // The correct code binds the number and finishes the page; after pause and resume, the
        // profile shows the number.
        idleUntil("the mobile bound", mobile::isFinishing);

        profile.pause().resume();
        assertEquals("13800000603", text(info, R.id.my_info_mobile_textview));
        // This version keeps the linked-accounts row hidden; the page, from another version, works when started.
        assertEquals(View.GONE, info.findViewById(R.id.my_info_oauth_button).getVisibility());
        // OauthActivity is built with no intent. A hidden Taobao bind button means the Taobao
        // account is linked and its display name shows, while QQ is unlinked and offers binding.
        OauthActivity oauth = Robolectric.buildActivity(OauthActivity.class).setup().get();
        Button taobao = oauth.findViewById(R.id.oauth_taobao_bind_button);
        idleUntil("the accounts", () -> taobao.getVisibility() == View.GONE);
        assertEquals("Taobao Test User", text(oauth, R.id.oauth_taobao_textview));
        assertEquals(View.VISIBLE, oauth.findViewById(R.id.oauth_qq_bind_button).getVisibility());
        // Unbinding goes through a confirm dialog; afterwards the bind button reappears, and
        // pressing it links the account again.
        oauth.findViewById(R.id.oauth_taobao_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dailog_confirm_button).performClick();
        idleUntil("Taobao unbound", () -> taobao.getVisibility() == View.VISIBLE);
        taobao.performClick();
        idleUntil("Taobao bound again", () -> taobao.getVisibility() == View.GONE);

        // Another member may not take the account.
        TestSupport.signIn("13800000604");
        OauthActivity other = Robolectric.buildActivity(OauthActivity.class).setup().get();
        other.findViewById(R.id.oauth_taobao_bind_button).performClick();
        idleUntil("the refusal", () -> "该账号已绑定其他用户".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, other.findViewById(R.id.oauth_taobao_bind_button).getVisibility());
    }
}
