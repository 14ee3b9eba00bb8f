/*
 * Shows the signed-in user's profile held by TtzApplication and lets the user change it. onResume
 * redraws every row from ttzApplication.getUserInfo(), so edits made in the screens that onClick
 * opens appear when the user comes back. Changing the avatar runs a chain of steps: getPhoto, then
 * the camera or gallery, then the startPhotoZoom crop, then onActivityResult, getQiniuToken, the
 * upload, and finally putAvatar. imgKey and imgFile carry the image between those steps and
 * survive recreation through the saved state. putAvatar and putSex send a PUT to the member edit
 * endpoint; on success they store the returned user, replace the application's UserInfo and
 * redraw.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.mitavik.taotaozhuan.Activity.Invite.InviteRuleActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HR.HRSheetCallback;
import com.mitavik.taotaozhuan.Common.HR.HRSheetDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.UserInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONObject;

/**
 * Listens for clicks on every profile row itself; onClick picks the action by the view id.
 */
public class MyInfoActivity extends Activity implements View.OnClickListener {

    /**
     * Holds this activity as the Context for dialogs, toasts, preferences and Intents created
     * inside anonymous callbacks.
     */
    private Activity mActivity;

    private LinearLayout levelButton;
    private ImageView levelImageView;
    private TextView levelTextView;
    private LinearLayout avatarButton;
    private SelectableRoundedImageView avatarImageView;
    private LinearLayout nicknameButton;
    private TextView nicknameTextView;
    private LinearLayout sexButton;
    private TextView sexTextView;
    private LinearLayout birthdayButton;
    private TextView birthdayTextView;
    private LinearLayout alipayButton;
    private TextView alipayTextView;
    private LinearLayout mobileButton;
    private TextView mobileTextView;
    private LinearLayout oauthButton;
    private TextView oauthTextView;

    /**
     * Persists the user JSON after a successful edit, so the stored copy matches the in-memory
     * UserInfo.
     */
    private SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * Holds the application-wide UserInfo that every row is drawn from and that every edit
     * replaces.
     */
    private TtzApplication ttzApplication;

    /**
     * Holds the random file name chosen in startPhotoZoom; the same string is sent when requesting
     * the upload token and is used as the uploaded object's key.
     */
    private String imgKey;
    /**
     * First holds the camera's output file, then the crop's output file; onActivityResult reads
     * whichever step is current.
     */
    private File imgFile;

    /**
     * The three request codes tell onActivityResult which step of the avatar flow has returned:
     * gallery pick, camera capture or crop.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 10001;
    private static final int REQUEST_CODE_CAPTURE_CAMEIA = 10002;
    private static final int REQUEST_CODE_CUT_CAMEIA = 10003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);

        // allow file:// Uris to be handed to the camera and crop intents
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        mActivity = this;
        // the camera and crop steps may outlive this instance: their files come back with the saved state
        if (savedInstanceState != null) {
            imgKey = savedInstanceState.getString("imgKey");
            imgFile = (File) savedInstanceState.getSerializable("imgFile");
        }

        // Runs before the first onResume, so the views and helpers exist when initWithMyInfo first
        // touches them.
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes both avatar-flow values so the restore in onCreate can find them after the
        // process is recreated during a camera or crop step.
        super.onSaveInstanceState(outState);
        outState.putString("imgKey", imgKey);
        outState.putSerializable("imgFile", imgFile);
    }

    /**
     * Closes this screen and returns to the previous activity.
     */
    public void backOnClick(View view){
        finish();
    }

    @Override
    public void onResume() {
        // Redraws on every resume, so changes saved by NickNameActivity and the other child
        // screens show once the user returns here.
        super.onResume();

        initWithMyInfo();
    }

    /**
     * Looks up every row view and points its click at this activity; it must run before
     * initWithMyInfo or onClick can be used.
     */
    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        levelButton = (LinearLayout) findViewById(R.id.my_info_level_button);
        levelImageView = (ImageView) findViewById(R.id.my_info_level_imageview);
        levelTextView = (TextView) findViewById(R.id.my_info_level_textview);

        avatarImageView = (SelectableRoundedImageView) findViewById(R.id.my_info_avatar_imageview);
        avatarButton = (LinearLayout) findViewById(R.id.my_info_avatar_button);
        nicknameButton = (LinearLayout) findViewById(R.id.my_info_nickname_button);
        nicknameTextView = (TextView) findViewById(R.id.my_info_nickname_textview);

        sexButton = (LinearLayout) findViewById(R.id.my_info_sex_button);
        sexTextView = (TextView) findViewById(R.id.my_info_sex_textview);
        birthdayButton = (LinearLayout) findViewById(R.id.my_info_birthday_button);
        birthdayTextView = (TextView) findViewById(R.id.my_info_birthday_textview);
        alipayButton = (LinearLayout) findViewById(R.id.my_info_alipay_button);
        alipayTextView = (TextView) findViewById(R.id.my_info_alipay_textview);
        mobileButton = (LinearLayout) findViewById(R.id.my_info_mobile_button);
        mobileTextView = (TextView) findViewById(R.id.my_info_mobile_textview);
        oauthButton = (LinearLayout) findViewById(R.id.my_info_oauth_button);
        oauthTextView = (TextView) findViewById(R.id.my_info_oauth_textview);

        levelButton.setOnClickListener(this);
        avatarButton.setOnClickListener(this);
        nicknameButton.setOnClickListener(this);
        sexButton.setOnClickListener(this);
        birthdayButton.setOnClickListener(this);
        alipayButton.setOnClickListener(this);
        mobileButton.setOnClickListener(this);
        oauthButton.setOnClickListener(this);
    }

    /**
     * Fills every row from the current UserInfo. It runs on each resume and after each successful
     * edit, so it is written to be repeatable.
     */
    private void initWithMyInfo(){
        int avatarImg;
        String sex;
        // Only sex 1 gets the "帅哥" label and the male default avatar. Any other value, including 2
        // from the sheet, gets "美女" and the female one.
        if(ttzApplication.getUserInfo().getSex()==1){
            sex = "帅哥";
            avatarImg = R.drawable.avatar_male;
        }else{
            sex = "美女";
            avatarImg = R.drawable.avatar_female;
        }
        // The chosen default avatar is used while loading, for an empty URI and on failure, so the
        // view never shows a blank image.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(avatarImg);// 设置图片下载期间显示的图片
        builder.showImageForEmptyUri(avatarImg);// 设置图片Uri为空或是错误的时候显示的图片
        builder.showImageOnFail(avatarImg);// 设置图片加载或解码过程中发生错误显示的图片
        builder.resetViewBeforeLoading(true);// 设置图片在加载前是否重置、复位
        builder.cacheInMemory(true);// 设置下载的图片是否缓存在内存中
        builder.cacheOnDisk(true);// 设置下载的图片是否缓存在SD卡中
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);// 设置图片以如何的编码方式显示
        builder.bitmapConfig(Bitmap.Config.RGB_565);// 设置图片的解码类型
        builder.delayBeforeLoading(0);
        builder.resetViewBeforeLoading(true);
        builder.displayer(new FadeInBitmapDisplayer(0));

        // Skips reloading when the view is already bound to the same avatar. For example, if the
        // view is bound to "u/a.jpg" and the avatar is "u/a.jpg", indexOf returns 0 and nothing
        // reloads. After putAvatar changes the avatar to "u/b.jpg", indexOf returns -1 and the new
        // image is loaded.
        if(ImageLoader.getInstance().getLoadingUriForView(avatarImageView)==null){
            ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView, builder.build());
        }else{
            int status = ImageLoader.getInstance().getLoadingUriForView(avatarImageView).indexOf(ttzApplication.getUserInfo().getAvatar());
            if(status==-1)
                ImageLoader.getInstance().displayImage(ttzApplication.getUserInfo().getAvatar(), avatarImageView, builder.build());
        }

        nicknameTextView.setText(ttzApplication.getUserInfo().getNickname());
        sexTextView.setText(sex);
        // The birthday is shown followed by a space and the text that CommonUtil.getConstellations
        // derives from the same birthday value.
        birthdayTextView.setText(ttzApplication.getUserInfo().getBirthday() + " " + CommonUtil.getConstellations(ttzApplication.getUserInfo().getBirthday()));

        // An account counts as bound only when the value is non-empty and not "0". For example,
        // "0" shows the bind prompt in the highlight color instead of the value in gray.
        if(ttzApplication.getUserInfo().getAlipay().length()>0 && !ttzApplication.getUserInfo().getAlipay().equals("0")) {
            alipayTextView.setText(ttzApplication.getUserInfo().getAlipay());
            alipayTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGray));
        }else {
            alipayTextView.setText(getResources().getText(R.string.my_info_alipay_bind));
            alipayTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
        }

        // Uses the same rule as the Alipay row: a non-empty value other than "0" is shown in gray,
        // and anything else shows the bind prompt.
        if(ttzApplication.getUserInfo().getMobile().length()>0 && !ttzApplication.getUserInfo().getMobile().equals("0")) {
            mobileTextView.setText(ttzApplication.getUserInfo().getMobile());
            mobileTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGray));

            oauthButton.setVisibility(View.VISIBLE);
        }else {
            mobileTextView.setText(getResources().getText(R.string.my_info_mobile_bind));
            mobileTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));

            oauthButton.setVisibility(View.GONE);
        }

        levelTextView.setText(ttzApplication.getUserInfo().getLevelname());
        // Only levels 1 to 6 have an icon. Any other level leaves levelImageView showing whatever
        // image it already had.
        switch (ttzApplication.getUserInfo().getLevel()){
            case 1:
                levelImageView.setImageResource(R.drawable.my_level_1_icon);
                break;
            case 2:
                levelImageView.setImageResource(R.drawable.my_level_2_icon);
                break;
            case 3:
                levelImageView.setImageResource(R.drawable.my_level_3_icon);
                break;
            case 4:
                levelImageView.setImageResource(R.drawable.my_level_4_icon);
                break;
            case 5:
                levelImageView.setImageResource(R.drawable.my_level_5_icon);
                break;
            case 6:
                levelImageView.setImageResource(R.drawable.my_level_6_icon);
                break;
        }

        oauthButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // The level row opens InviteRuleActivity and the avatar row starts the photo flow. The sex
        // row is edited in place through a sheet. The other rows open their own screens, whose
        // saved changes show up through onResume.
        switch (view.getId()) {
            case R.id.my_info_level_button:
                startActivity(new Intent(mActivity, InviteRuleActivity.class));
                break;
            case R.id.my_info_avatar_button:
                getPhoto();
                break;
            case R.id.my_info_nickname_button:
                startActivity(new Intent(mActivity, NickNameActivity.class));
                break;
            case R.id.my_info_sex_button:
                HRSheetDialog hrSheetDialog = new HRSheetDialog();
                // The first choice, labelled "美女", sends 2 and the second, "帅哥", sends 1. This
                // matches initWithMyInfo, where only 1 shows "帅哥". Cancel changes nothing.
                hrSheetDialog.setSheetCallback(new HRSheetCallback() {
                    @Override
                    public void Sheet1Confirm() {
                        putSex(2);
                    }

                    @Override
                    public void Sheet2Confirm() {
                        putSex(1);
                    }

                    @Override
                    public void SheetCancel() {

                    }
                });
                hrSheetDialog.show(mActivity, "美女", "帅哥", "取消");
                break;
            case R.id.my_info_birthday_button:
                startActivity(new Intent(mActivity, BirthdayActivity.class));
                break;
            case R.id.my_info_alipay_button:
                startActivity(new Intent(mActivity, AlipayActivity.class));
                break;
            case R.id.my_info_mobile_button:
                startActivity(new Intent(mActivity, MobileActivity.class));
                break;
            case R.id.my_info_oauth_button:
                startActivity(new Intent(mActivity, OauthActivity.class));
                break;
        }
    }

    /**
     * Lets the user choose between taking a photo and picking one from the gallery; both results
     * are cropped in startPhotoZoom before anything is uploaded.
     */
    private void getPhoto(){
        HRSheetDialog hrSheetDialog = new HRSheetDialog();
        hrSheetDialog.setSheetCallback(new HRSheetCallback() {
            @Override
            public void Sheet1Confirm() {
                // The camera writes into the public pictures directory, so this option needs
                // mounted external storage; otherwise only a toast is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);     //照相存放文件位置
                    if(!path.exists()) path.mkdirs();
                    // imgFile is set before the camera starts, because the capture result carries
                    // no path and onActivityResult rebuilds the URI from this field.
                    imgFile = new File(path, "avatar.jpg");

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
                    startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
                } else {
                    CommonUtil.showToast(mActivity, "未检测到SD卡");
                }
            }

            @Override
            public void Sheet2Confirm() {
                // The gallery result comes back as a URI in the result Intent, so imgFile is not
                // touched here.
                Intent intent1 = new Intent(Intent.ACTION_PICK);
                intent1.setType("image/*");
                startActivityForResult(intent1, REQUEST_CODE_PICK_IMAGE);
            }

            @Override
            public void SheetCancel() {

            }
        });
        hrSheetDialog.show(mActivity, "拍照", "相册选取", "取消");
    }

    /**
     * Crops the image at uri to a square of outputX by outputY pixels and writes it to a new
     * randomly named JPEG. That name becomes imgKey, the key used for the upload.
     */
    private void startPhotoZoom(Uri uri, int outputX, int outputY) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);     //照相存放文件位置
        if(!path.exists()) path.mkdirs();
        imgKey = CommonUtil.randomString() + ".jpg";
        // Replacing imgFile here does not affect the caller's uri. In the camera case,
        // Uri.fromFile(imgFile) is evaluated before this method runs, so it still points at
        // avatar.jpg.
        imgFile = new File(path, imgKey);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("copy", "true");
        // An aspect ratio of 1:1 with a requested output of 200 by 200 gives a square avatar.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_CUT_CAMEIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as the user cancelling the camera, gallery or
        // crop, ends the flow without uploading.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) { //相册选取路径
                startPhotoZoom(data.getData(), 200, 200);
            } else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {  //相机拍照照片路径
                startPhotoZoom(Uri.fromFile(imgFile), 200, 200);
            } else if (requestCode == REQUEST_CODE_CUT_CAMEIA) {
                // Shows the cropped file at once, before the upload finishes; the server copy
                // replaces it later through putAvatar and initWithMyInfo.
                avatarImageView.setImageURI(Uri.fromFile(imgFile));

                getQiniuToken();
            }
        }
    }

    /**
     * Gets an upload token for imgKey from the server, uploads imgFile under that key, and on
     * success passes the stored key to putAvatar. imgKey and imgFile must both be set by
     * startPhotoZoom before this runs.
     */
    private void getQiniuToken(){
        final HRProgressDialog dialog = HRProgressDialog.createDialog(mActivity);
        dialog.show();

        HTTPRequest httpRequest = new HTTPRequest();
        // Sends the crop file name as "key" and "avatar" as "type".
        httpRequest.setHttpReq(imgKey, "key", 0);
        httpRequest.setHttpReq("avatar", "type", 10000);

        String url = "https://api.example/v3/common/token";
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The Authorization header is added only when the user has a non-empty token.
        if(ttzApplication.getUserInfo().getToken().length()>0)
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        httpClient.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // errno 0 means success. In that case "result" holds a JSON string whose "uptoken"
                // field authorizes the upload.
                if(response.optInt("errno")==0){
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if(jsonObject instanceof JSONObject){
                            String token = jsonObject.optString("uptoken");

                            UploadManager uploadManager;
                            String[] ips={"14.152.37.7","183.60.214.199"};
                            ServiceAddress upServiceAddress=new ServiceAddress("http://upload-z2.qiniu.com",ips);
                            ServiceAddress upbackServiceAddress=new ServiceAddress("http://up-z2.qiniu.com",ips);
                            // Builds the upload library's zone from a primary and a backup upload
                            // host, both listed with the same addresses, and passes it to the
                            // UploadManager configuration.
                            Zone customZone = new Zone(upServiceAddress, upbackServiceAddress);

                            Configuration config = new Configuration.Builder()
                                    .zone(customZone)
                                    .build();
                            uploadManager = new UploadManager(config);

                            // Uploads the crop file under imgKey. The callback receives the key
                            // the upload reports back, and that key is what putAvatar saves as the
                            // avatar.
                            uploadManager.put(imgFile, imgKey, token, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject response) {
                                    if (info.isOK()) {
                                        // The progress dialog is closed before putAvatar opens its
                                        // own, so the two never stack.
                                        dialog.Dismiss();

                                        putAvatar(key);
                                    } else {
                                        dialog.Dismiss();
                                        CommonUtil.showToast(mActivity, "上传失败");
                                    }
                                }
                            }, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    dialog.Dismiss();
                    // For a non-zero errno, the server's "errmsg" is shown to the user.
                    CommonUtil.showToast(mActivity, response.optString("errmsg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                dialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures with a plain-text body are routed to the JSON overload, so both kinds
                // of failure close the dialog.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Saves key as the member's "avatar" through a PUT to the member edit endpoint, then stores
     * the returned user record and redraws.
     */
    private void putAvatar(String key){
        final HRProgressDialog dialog = HRProgressDialog.createDialog(mActivity);
        dialog.show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(key, "avatar", 10000);

        String url = "https://api.example/v3/member/" + ttzApplication.getUserInfo().getUuid() + "/edit";
        AsyncHttpClient httpClient = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        httpClient.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                // The dialog closes as soon as any JSON response arrives. A non-zero errno then
                // ends the call silently, leaving the profile unchanged.
                dialog.Dismiss();

                if(response.optInt("errno")==0){
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if(jsonObject instanceof JSONObject){
                            JSONObject data_object = new JSONObject(jsonObject.optString("data"));
                            if(data_object instanceof JSONObject){
                                // Copies the current token into the returned data under "auth", so
                                // the stored JSON and the UserInfo parsed from it both carry it.
                                data_object.put("auth", ttzApplication.getUserInfo().getToken());
                                sharedPreferencesUtil.setUser(data_object.toString());

                                UserInfo user = new UserInfo();
                                user.setParseResponse(data_object);
                                // Replacing the application's UserInfo lets other screens see the
                                // new avatar; initWithMyInfo then redraws this one from it.
                                ttzApplication.setUserInfo(user);

                                initWithMyInfo();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                dialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Saves sex, 1 or 2 as sent by the sheet in onClick, as a string through the same member edit
     * PUT. On success it updates storage, UserInfo and the rows in the same way as putAvatar.
     */
    private void putSex(int sex){
        final HRProgressDialog dialog = HRProgressDialog.createDialog(mActivity);
        dialog.show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(sex+"", "sex", 10000);

        String url = "https://api.example/v3/member/" + ttzApplication.getUserInfo().getUuid() + "/edit";
        AsyncHttpClient httpClient = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        httpClient.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                // As in putAvatar, the dialog closes on any JSON response, and a non-zero errno is
                // dropped without a message.
                dialog.Dismiss();

                if(response.optInt("errno")==0){
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if(jsonObject instanceof JSONObject){
                            JSONObject data_object = new JSONObject(jsonObject.optString("data"));
                            if(data_object instanceof JSONObject){
                                // Keeps the current token under "auth" in both the persisted user
                                // and the rebuilt UserInfo.
                                data_object.put("auth", ttzApplication.getUserInfo().getToken());
                                sharedPreferencesUtil.setUser(data_object.toString());

                                UserInfo user = new UserInfo();
                                user.setParseResponse(data_object);
                                ttzApplication.setUserInfo(user);

                                initWithMyInfo();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                dialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

}
