/*
 * Shows which of four third-party accounts (Weibo, WeChat, QQ, Taobao) are linked to the signed-in
 * user, and lets the user link or unlink each one. GetOauth fetches the linked list from the
 * server, then marks each linked platform by hiding its bind button and showing its nickname. The
 * row click handlers read that button's visibility as the only record of bound state. Binding goes
 * through ShareSDK authorization, or the Alibaba login for Taobao, then a PUT of the profile;
 * unbinding asks for confirmation, sends a DELETE and clears the local SDK session. Each bind or
 * unbind call that returns errno 0 ends by calling GetOauth again, so the screen follows the
 * server.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRAlertCallback;
import com.mitavik.taotaozhuan.Common.HR.HRAlertDialog;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.OauthInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OauthActivity extends Activity implements View.OnClickListener {

    /**
     * Kept as the context for dialogs and toasts, because inside anonymous callbacks `this` is the
     * callback object, not the activity.
     */
    private Activity mActivity;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout weixinButton;
    private TextView weixinTextView;
    private Button weixinBindButton;

    private LinearLayout qqButton;
    private TextView qqTextView;
    private Button qqBindButton;

    private LinearLayout weiboButton;
    private TextView weiboTextView;
    private Button weiboBindButton;

    private LinearLayout taobaoButton;
    private TextView taobaoTextView;
    private Button taobaoBindButton;

    /**
     * Message codes placed in msg.what by the ShareSDK listener in authorize; handler acts only on
     * MSG_AUTH_COMPLETE.
     */
    private static final int MSG_AUTH_CANCEL = 1;;
    private static final int MSG_AUTH_ERROR = 2;
    private static final int MSG_AUTH_COMPLETE = 3;

    /**
     * Records from the most recent successful GetOauth response; cleared at the start of each one
     * so the buttons are rebuilt from scratch.
     */
    private List<OauthInfo> oauthList;

    public void backOnClick(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth);
        mActivity = this;

        // init calls findViewById, so it must run after setContentView has inflated the layout.
        init();
    }

    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        oauthList = new ArrayList<OauthInfo>();

        weixinButton = (LinearLayout) this.findViewById(R.id.oauth_weixin_button);
        weixinTextView = (TextView) this.findViewById(R.id.oauth_weixin_textview);
        weixinBindButton = (Button) this.findViewById(R.id.oauth_weixin_bind_button);

        qqButton = (LinearLayout) this.findViewById(R.id.oauth_qq_button);
        qqTextView = (TextView) this.findViewById(R.id.oauth_qq_textview);
        qqBindButton = (Button) this.findViewById(R.id.oauth_qq_bind_button);

        weiboButton = (LinearLayout) this.findViewById(R.id.oauth_weibo_button);
        weiboTextView = (TextView) this.findViewById(R.id.oauth_weibo_textview);
        weiboBindButton = (Button) this.findViewById(R.id.oauth_weibo_bind_button);

        taobaoButton = (LinearLayout) this.findViewById(R.id.oauth_taobao_button);
        taobaoTextView = (TextView) this.findViewById(R.id.oauth_taobao_textview);
        taobaoBindButton = (Button) this.findViewById(R.id.oauth_taobao_bind_button);


        weixinButton.setOnClickListener(this);
        weixinBindButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        qqBindButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        weiboBindButton.setOnClickListener(this);
        taobaoButton.setOnClickListener(this);
        taobaoBindButton.setOnClickListener(this);

        // Called last so every view field is assigned before the response callback changes their
        // visibility and text.
        GetOauth();
    }

    @Override
    public void onClick(View v) {
        // Each platform has two click targets. The bind button starts authorization. The row
        // starts an unbind confirmation, but only when the bind button is hidden, meaning the last
        // GetOauth reported that platform as linked.
        switch (v.getId()) {
            case R.id.oauth_weixin_bind_button:
                authorize(ShareSDK.getPlatform(Wechat.NAME));
                break;

            case R.id.oauth_weixin_button:
                // A visible bind button means the account is not linked, so there is nothing to
                // unbind and the click is ignored.
                if (weixinBindButton.getVisibility() == View.VISIBLE){
                    return;
                }
                HRAlertDialog weixinDialog = new HRAlertDialog();
                weixinDialog.setAlertCallback(new HRAlertCallback() {
                    @Override
                    public void alertConfirm() {
                        // "2" is the type code that GetOauth maps to WeChat, and it becomes the
                        // last path segment of the unbind URL.
                        oauthUnBind("2");
                    }

                    @Override
                    public void alertCancel() {

                    }
                });
                weixinDialog.show(mActivity, "确定要解除绑定吗？", "解除绑定您将收不到优惠信息哦", "取消", "确定");
                break;

            case R.id.oauth_qq_bind_button:
                authorize(ShareSDK.getPlatform(QQ.NAME));
                break;

            case R.id.oauth_qq_button:
                if (qqBindButton.getVisibility() == View.VISIBLE){
                    return;
                }
                HRAlertDialog qqDialog = new HRAlertDialog();
                qqDialog.setAlertCallback(new HRAlertCallback() {
                    @Override
                    public void alertConfirm() {
                        // "3" is the QQ type code used by GetOauth.
                        oauthUnBind("3");
                    }

                    @Override
                    public void alertCancel() {

                    }
                });
                qqDialog.show(mActivity, "确定要解除绑定吗？", "解除绑定您将收不到优惠信息哦", "取消", "确定");
                break;

            case R.id.oauth_weibo_bind_button:
                authorize(ShareSDK.getPlatform(SinaWeibo.NAME));
                break;

            case R.id.oauth_weibo_button:
                if (weiboBindButton.getVisibility() == View.VISIBLE){
                    return;
                }
                HRAlertDialog weiboDialog = new HRAlertDialog();
                weiboDialog.setAlertCallback(new HRAlertCallback() {
                    @Override
                    public void alertConfirm() {
                        // "1" is the Weibo type code used by GetOauth.
                        oauthUnBind("1");
                    }

                    @Override
                    public void alertCancel() {

                    }
                });
                weiboDialog.show(mActivity, "确定要解除绑定吗？", "解除绑定您将收不到优惠信息哦", "取消", "确定");
                break;

            case R.id.oauth_taobao_bind_button:
                // Taobao does not go through ShareSDK; it uses the Alibaba login flow in
                // taobaoBind.
                taobaoBind();
                break;

            case R.id.oauth_taobao_button:
                if (taobaoBindButton.getVisibility() == View.VISIBLE){
                    return;
                }
                HRAlertDialog taobaoDialog = new HRAlertDialog();
                taobaoDialog.setAlertCallback(new HRAlertCallback() {
                    @Override
                    public void alertConfirm() {
                        // "4" is the Taobao type code, the same value taobaoBind sends when
                        // binding.
                        oauthUnBind("4");
                    }

                    @Override
                    public void alertCancel() {

                    }
                });
                taobaoDialog.show(mActivity, "确定要解除绑定吗？", "解除绑定您将收不到优惠信息哦", "取消", "确定");
                break;

            default:
                break;
        }
    }

    private void GetOauth(){
        // The progress dialog is dismissed in both the success and failure callbacks below,
        // through the static HRProgressDialog.Dismiss.
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

        String url = "https://api.example/v3/oauth/accounts";

        AsyncHttpClient httpClient = new AsyncHttpClient();

        // The Authorization header is added only when a token is present; with an empty token the
        // request goes out unauthenticated.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());//鉴权
        }

        httpClient.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();

                // Clearing here also covers a non-zero errno: the list stays empty, so all four
                // platforms are shown as unbound.
                oauthList.clear();
                // optInt returns 0 when errno is absent, so a response without errno is treated as
                // success.
                if (response.optInt("errno") == 0) {
                    try{
                        // result is read as a string and parsed again. If result is missing,
                        // optString gives "", which JSONObject rejects with an exception; that is
                        // caught below and leaves the list empty.
                        JSONObject result = new JSONObject(response.optString("result"));
                        if (result instanceof JSONObject) {
                            JSONArray list = new JSONArray(result.optString("data"));
                            if (list instanceof JSONArray) {
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject oauth = new JSONObject(list.optString(i));
                                    if (oauth instanceof JSONObject) {
                                        OauthInfo oauthInfo = new OauthInfo();
                                        oauthInfo.setParseResponse(oauth);
                                        oauthList.add(oauthInfo);
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Reset all four to visible first, so a platform missing from the new list becomes
                // bindable again even if an earlier response had hidden its button.
                weixinBindButton.setVisibility(View.VISIBLE);
                qqBindButton.setVisibility(View.VISIBLE);
                weiboBindButton.setVisibility(View.VISIBLE);
                taobaoBindButton.setVisibility(View.VISIBLE);
                // Example: a list holding one record whose getType() is 3 hides qqBindButton and
                // puts that record's nickname in qqTextView, while the Weibo, WeChat and Taobao
                // bind buttons stay visible.
                for (OauthInfo oauth : oauthList){
                    if (oauth.getType() == 1){
                        weiboBindButton.setVisibility(View.GONE);
                        weiboTextView.setText(oauth.getNickname());
                    }
                    if (oauth.getType() == 2){
                        weixinBindButton.setVisibility(View.GONE);
                        weixinTextView.setText(oauth.getNickname());
                    }
                    if (oauth.getType() == 3){
                        qqBindButton.setVisibility(View.GONE);
                        qqTextView.setText(oauth.getNickname());
                    }
                    if (oauth.getType() == 4){
                        taobaoBindButton.setVisibility(View.GONE);
                        taobaoTextView.setText(oauth.getNickname());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures with a non-JSON body are routed to the JSON overload with a null body,
                // so the progress dialog is dismissed in either case.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }

    private void authorize (Platform plat) {
        // Fast path. If ShareSDK already holds a valid session with a user id, its stored data is
        // sent straight to the server with no SDK screen and no progress dialog here; oauthBind
        // shows its own.
        if (plat.isAuthValid() && plat.getDb().getUserId() != null) {
            // The bind type is the platform's ShareSDK id turned into a string.
            oauthBind(plat.getId()+"",plat.getDb());
            return;
        }

        HRProgressDialog.createDialog(mActivity).show();

        // The listener does not touch views or the network itself. A completed user-info request
        // is passed to handler as a Message carrying the Platform, and handler then calls
        // oauthBind.
        plat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int i, Throwable t) {
                HRProgressDialog.Dismiss();

                // Only results for ACTION_USER_INFOR, the showUser request issued at the end of
                // this method, are forwarded; every callback still dismisses the progress dialog
                // first.
                if (i == Platform.ACTION_USER_INFOR) {
                    Message msg = new Message();
                    msg.what = OauthActivity.MSG_AUTH_ERROR;
                    msg.arg2 = i;
                    msg.obj = t;
                    handler.sendMessage(msg);
                }
                t.printStackTrace();
            }

            @Override
            public void onComplete(Platform platform, int i,
                                   HashMap<String, Object> hashMap) {
                HRProgressDialog.Dismiss();

                if (i == Platform.ACTION_USER_INFOR) {
                    HRProgressDialog.Dismiss();
                    Message msg = new Message();
                    msg.what = OauthActivity.MSG_AUTH_COMPLETE;
                    msg.arg2 = i;
                    msg.obj = platform;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onCancel(Platform p, int i) {
                HRProgressDialog.Dismiss();

                if (i == Platform.ACTION_USER_INFOR) {
                    Message msg = new Message();
                    msg.what = OauthActivity.MSG_AUTH_CANCEL;
                    msg.arg2 = i;
                    msg.obj = p;
                    handler.sendMessage(msg);
                }
            }

        });
        plat.SSOSetting(false); //设置false表示使用SSO授权方式
        // showUser(null) asks the SDK for the current user's profile, authorizing first if needed.
        // The outcome arrives in the listener above.
        plat.showUser(null);
    }


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Only completion leads to a bind; cancel and error messages reach the default
                // branch and are dropped, since their callbacks already dismissed the dialog.
                case OauthActivity.MSG_AUTH_COMPLETE://授权成功
                    Platform p = (Platform) msg.obj;
                    String platformId = p.getId() + "";
                    oauthBind(platformId,p.getDb());
                    break;

                default:
                    break;
            }
        }

    };

    private void oauthBind (String type,PlatformDb db){
        HRProgressDialog.createDialog(mActivity).show();

        // Stays empty when the exported SDK data has no "unionid" key or cannot be parsed as JSON;
        // the empty value is still sent as union_id.
        String unionID = "";
        try{
            JSONObject jsonObject = new JSONObject(db.exportData());
            if (jsonObject instanceof JSONObject){
                unionID = jsonObject.optString("unionid");
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        HTTPRequest httpRequest = new HTTPRequest();
        // open_id, nickname and avatar come from the SDK's stored profile for the platform just
        // authorized.
        httpRequest.setHttpReq(db.getUserId(), "open_id", 0);
        httpRequest.setHttpReq(db.getUserName(), "nickname", 0);
        httpRequest.setHttpReq(db.getUserIcon(), "avatar", 0);
        httpRequest.setHttpReq(unionID, "union_id", 0);
        httpRequest.setHttpReq(type, "type", 10000);

        // The user's uuid goes in the path, and the platform details go in the PUT parameters.
        String url = "https://api.example/v3/oauth/" + ttzApplication.getUserInfo().getUuid() + "/bind_oauth";

        AsyncHttpClient httpClient = new AsyncHttpClient();

        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());//鉴权
        }

        httpClient.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();

                // On errno 0 the list is reloaded so the newly linked account appears. Otherwise
                // the server's errmsg is shown as a toast and the screen stays as it was.
                if (response.optInt("errno") == 0) {
                    GetOauth();
                } else {
                    String errorMsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }

    private void oauthUnBind (String type){
        HRProgressDialog.createDialog(mActivity).show();


        // The platform type code is the last path segment, and the DELETE carries no parameters.
        String url = "https://api.example/v3/oauth/unbindOauth/" + type;

        AsyncHttpClient httpClient = new AsyncHttpClient();

        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());//鉴权
        }

        httpClient.delete(url, null, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                HRProgressDialog.Dismiss();

                if (response.optInt("errno") == 0) {
                    // The reload runs on its own; the local logout below does not wait for it to
                    // finish.
                    GetOauth();

                    // The local SDK session is cleared so that a later bind for this platform goes
                    // through full authorization in authorize, rather than the fast path sending
                    // the same cached account again.
                    if (type.equals("1")) {
                        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                        if (weibo.isAuthValid()) {
                            weibo.removeAccount(true);
                        }
                    } else if (type.equals("2")) {
                        Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                        if (weixin.isAuthValid()) {
                            weixin.removeAccount(true);
                        }
                    } else if (type.equals("3")) {
                        Platform qq = ShareSDK.getPlatform(QQ.NAME);
                        if (qq.isAuthValid()) {
                            qq.removeAccount(true);
                        }
                    } else if (type.equals("4")) {
                        AlibcLogin alibcLogin = AlibcLogin.getInstance();
                        if (alibcLogin.isLogin()) {
                            // The result of the Alibaba logout is not used; the server-side unbind
                            // has already succeeded at this point.
                            alibcLogin.logout(new AlibcLoginCallback() {
                                @Override
                                public void onSuccess(int code) {

                                }

                                @Override
                                public void onFailure(int code, String msg) {

                                }
                            });
                        }
                    }

                } else {
                    String errorMsg = response.optString("errmsg");
                    CommonUtil.showToast(mActivity, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }

    private void taobaoBind(){
        // The dialog stays up through the Alibaba login screen and the PUT that follows. It is
        // dismissed on login failure or when the bind request returns.
        HRProgressDialog.createDialog(mActivity).show();

        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        alibcLogin.showLogin(new AlibcLoginCallback(){
            @Override
            public void onSuccess(int i) {
                HTTPRequest httpRequest = new HTTPRequest();
                // After a successful login, the profile is read from the AlibcLogin singleton's
                // current session.
                httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().openId, "open_id", 0);
                httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().nick, "nickname", 0);
                httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().avatarUrl, "avatar", 0);
                // Taobao binds with type "4" and, unlike oauthBind, sends no union_id.
                httpRequest.setHttpReq("4", "type", 10000);

                String url = "https://api.example/v3/oauth/" + ttzApplication.getUserInfo().getUuid() + "/bind_oauth";

                AsyncHttpClient httpClient = new AsyncHttpClient();

                if (ttzApplication.getUserInfo().getToken().length() > 0) {
                    httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());//鉴权
                }

                // Same PUT endpoint and response handling as oauthBind: errno 0 reloads the list,
                // anything else shows errmsg as a toast.
                httpClient.put(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler(){

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        CommonUtil.HRLog(response.toString());
                        HRProgressDialog.Dismiss();

                        if (response.optInt("errno") == 0) {
                            GetOauth();
                        } else {
                            String errorMsg = response.optString("errmsg");
                            CommonUtil.showToast(mActivity, errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        HRProgressDialog.Dismiss();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                });
            }

            @Override
            public void onFailure(int i, String s) {
                HRProgressDialog.Dismiss();

            }
        });
    }

}
