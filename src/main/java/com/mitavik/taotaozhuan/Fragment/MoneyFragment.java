/*
 * Drives a tab screen that shows a clickable banner strip, the user's total and withdrawable
 * balances, and shortcut buttons to earning, profit and withdrawal screens. Banner data moves from
 * a network request into the shared-preferences cache, and the banner list is always rebuilt from
 * that cache, so a saved copy shows at once while a fresh one loads. Screens that need an account
 * first open LoginActivity with a request code; onActivityResult then opens the matching screen
 * when login returns RESULT_OK. Balances and banners refresh whenever the fragment becomes
 * visible, through either onResume or onHiddenChanged.
 */
package com.mitavik.taotaozhuan.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mofeng.banner.HRBanner;
import com.mofeng.banner.HRBannerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Invite.VipActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Main.ActivityActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
import com.mitavik.taotaozhuan.Activity.Main.ManActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.Main.WomanActivity;
import com.mitavik.taotaozhuan.Activity.Market.MarketActivity;
import com.mitavik.taotaozhuan.Activity.Profit.ProfitActivity;
import com.mitavik.taotaozhuan.Activity.Profit.WithdrawActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.BannerInfo;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the fragment and the single click listener for all shortcut buttons, dispatching
 * on view id in onClick.
 */
public class MoneyFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult when the user is logged out; each value must
     * stay distinct because onActivityResult switches on them to choose which screen to open after
     * a successful login.
     */
    private static final int INTENT_LOGIN_VIP = 1;
    private static final int INTENT_LOGIN_CHALLENGE = 2;
    private static final int INTENT_LOGIN_BANK = 3;
    private static final int INTENT_LOGIN_INVITE = 4;
    private static final int INTENT_LOGIN_SHOW = 5;
    private static final int INTENT_LOGIN_SHOW_FREE = 6;
    private static final int INTENT_LOGIN_PROFIT = 7;
    private static final int INTENT_LOGIN_WITHDROW = 8;

    /**
     * Host activity captured in onActivityCreated; it is null before then and is the context for
     * every Intent built here.
     */
    private Activity mActivity;
    private TtzApplication ttzApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * The same list instance is handed to the banner adapter, so it must be changed in place
     * (clear and add) and never reassigned, or the adapter would keep showing the old list.
     */
    private List<BannerInfo> bannerList;
    /**
     * Kept across view recreations so the inflated layout and its wired listeners are reused
     * instead of built again.
     */
    private View rootView;
    private HRBanner quanBanner;
    private TextView totalbalanceTextView;
    private TextView balanceTextView;
    private LinearLayout profitButton;
    private LinearLayout withdrawButton;
    private ImageView challengeButton;
    private ImageView bankButton;
    private ImageView adButton;
    private ImageView inviteButton;
    private ImageView showButton;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call; later calls reuse the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_money, container, false);
        }
        // A view can have only one parent, so the cached view is detached from its previous
        // container before being returned; otherwise attaching it to the new container would throw
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On API 24 and later, installs a VM policy built with no detections or penalties,
        // replacing whatever VM policy was active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // init relies on rootView, which already exists because onCreateView runs before
        // onActivityCreated.
        mActivity = getActivity();
        init();
    }

    /**
     * Looks up shared helpers, sizes and wires the banner, binds the balance views and buttons,
     * then fills the banner from the local cache.
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        quanBanner = (HRBanner) rootView.findViewById(R.id.money_banner);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = quanBanner.getLayoutParams();
        // Banner height is one fifth of the screen width, e.g. 1080 px wide gives 216 px high.
        params.height = dm.widthPixels / 5;
        quanBanner.setLayoutParams(params);
        bannerList = new ArrayList<>();
        // 加载轮播条适配器
        HRBannerAdapter<BannerInfo> adapter = new HRBannerAdapter<BannerInfo>(bannerList) {
            @Override
            protected void bindTips(TextView tv, BannerInfo bannerInfo) {
                tv.setText(bannerInfo.getTitle());
            }

            @Override
            public void bindImage(ImageView imageView, BannerInfo bannerInfo) {
                // FIT_XY stretches each image to the banner's bounds without keeping its aspect
                // ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().displayImage(bannerInfo.getThumb(), imageView);
            }
        };

        // 设置轮播条点击事件
        quanBanner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes bannerList directly, so it must match the list the adapter
                // currently shows.
                BannerInfo info = bannerList.get(position);
                if (info.getType() == 1) {
                    // Any url containing "http" anywhere opens in WebActivity with the banner
                    // title; otherwise the url is matched exactly against screen keywords, and an
                    // unknown keyword opens nothing.
                    if (info.getUrl().contains("http")) {
                        // 外链
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", info.getUrl());
                        intent.putExtra("title", info.getTitle());
                        startActivity(intent);
                    } else {
                        // 内部页面
                        if (info.getUrl().equals("invite")) {
                            // 推广收益
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                // 未登录
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_INVITE);
                            } else {
                                // 已登录
                                startActivity(new Intent(mActivity, InviteActivity.class));
                            }
                        } else if (info.getUrl().equals("vip")) {
                            // 次级会员
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                // 未登录
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_VIP);
                            } else {
                                // 已登录
                                startActivity(new Intent(mActivity, VipActivity.class));
                            }
                        } else if (info.getUrl().equals("challenge")) {
                            // 赚钱大闯关
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                // 未登录
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_CHALLENGE);
                            } else {
                                // 已登录
                                startActivity(new Intent(mActivity, ChallengeActivity.class));
                            }
                        } else if (info.getUrl().equals("bank")) {
                            // 赚钱必备神器
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                // 未登录
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_BANK);
                            } else {
                                // 已登录
                                startActivity(new Intent(mActivity, BankActivity.class));
                            }
                        } else if (info.getUrl().equals("show")) {
                            // 大咖秀获利圈
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                // 未登录
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_SHOW);
                            } else {
                                // 已登录
                                startActivity(new Intent(mActivity, ShowActivity.class));
                            }
                        } else if (info.getUrl().equals("show_free")) {
                            // 免费试吃
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                // 未登录
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_SHOW_FREE);
                            } else {
                                // 已登录
                                startActivity(new Intent(mActivity, ShowFreeActivity.class));
                            }
                        } else if (info.getUrl().equals("money")) {
                            // 赚赚广告
                            startActivity(new Intent(mActivity, AdActivity.class));
                        } else if (info.getUrl().equals("jiu")) {
                            // 9块9包邮
                            startActivity(new Intent(mActivity, QuanActivity.class));
                        } else if (info.getUrl().equals("market")) {
                            // 超市专区
                            startActivity(new Intent(mActivity, MarketActivity.class));
                        } else if (info.getUrl().equals("woman")) {
                            // 女人美容专区
                            startActivity(new Intent(mActivity, WomanActivity.class));
                        } else if (info.getUrl().equals("man")) {
                            // 男人专区
                            startActivity(new Intent(mActivity, ManActivity.class));
                        }
                    }
                } else if (info.getType() == 2) {
                    // 活动专区
                    Intent intent = new Intent(mActivity, ActivityActivity.class);
                    // Passes the banner's activity id and title so ActivityActivity can load that
                    // page.
                    intent.putExtra("activityId", info.getActivityId());
                    intent.putExtra("title", info.getTitle());
                    startActivity(intent);
                } else if (info.getType() == 3) {
                    // 商品活动
                    getGoodsInfo(info.getProductId(), info.getRegimentation());
                }
            }
        });
        // The adapter is set after the click listener so taps are handled from the first display.
        quanBanner.setBannerAdapter(adapter);

        totalbalanceTextView = (TextView) rootView.findViewById(R.id.money_totalbalance_textview);
        balanceTextView = (TextView) rootView.findViewById(R.id.money_balance_textview);
        profitButton = (LinearLayout) rootView.findViewById(R.id.money_profit_button);
        withdrawButton = (LinearLayout) rootView.findViewById(R.id.money_withdraw_button);
        challengeButton = (ImageView) rootView.findViewById(R.id.money_challenge_button);
        bankButton = (ImageView) rootView.findViewById(R.id.money_bank_button);
        adButton = (ImageView) rootView.findViewById(R.id.money_ad_button);
        inviteButton = (ImageView) rootView.findViewById(R.id.money_invite_button);
        showButton = (ImageView) rootView.findViewById(R.id.money_show_button);
        profitButton.setOnClickListener(this);
        withdrawButton.setOnClickListener(this);
        challengeButton.setOnClickListener(this);
        bankButton.setOnClickListener(this);
        adButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        showButton.setOnClickListener(this);

        // Shows whatever banners were cached earlier; the network refresh comes later from
        // onResume.
        getBannerFromLocal();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 刷新可提现金额
        if (!isHidden()) {
            getBannerFromServer();
            if (ttzApplication.getUserInfo().getUid() > 0) {
                totalbalanceTextView.setText(ttzApplication.getUserInfo().getTbalance());
                balanceTextView.setText(ttzApplication.getUserInfo().getBalance());
            } else {
                totalbalanceTextView.setText("0.00");
                balanceTextView.setText("0.00");
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getBannerFromServer();
            // 刷新可提现金额
            if (ttzApplication.getUserInfo().getUid() > 0) {
                totalbalanceTextView.setText(ttzApplication.getUserInfo().getTbalance());
                balanceTextView.setText(ttzApplication.getUserInfo().getBalance());
            } else {
                totalbalanceTextView.setText("0.00");
                balanceTextView.setText("0.00");
            }
        }
    }

    /**
     * 从本地缓存加载轮播图片
     */
    public void getBannerFromLocal() {
        // Clearing first makes each rebuild replace the list rather than append to it; an empty
        // cache leaves an empty banner.
        bannerList.clear();
        if (sharedPreferencesUtil.getMoneyBanner().length() > 0) {
            try {
                // Each array element is read as a string and parsed again as an object. If any
                // element fails, the exception ends the loop, and the banners added before it stay
                // in the list.
                JSONArray jsonDatas = new JSONArray(sharedPreferencesUtil.getMoneyBanner());
                if (jsonDatas instanceof JSONArray) {
                    for (int i = 0; i < jsonDatas.length(); i++) {
                        JSONObject jsonData = new JSONObject(jsonDatas.getString(i));
                        if (jsonData instanceof  JSONObject) {
                            BannerInfo bannerInfo = new BannerInfo();
                            bannerInfo.setParseResponse(jsonData);
                            bannerList.add(bannerInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, including an empty cache or a parse failure, so the banner always
        // reflects the current list.
        quanBanner.notifyDataHasChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.money_profit_button:
                // 我的收益
                if (ttzApplication.getUserInfo().getUid() == 0) {
                    // 未登录
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, INTENT_LOGIN_PROFIT);
                } else {
                    // 已登录
                    startActivity(new Intent(mActivity, ProfitActivity.class));
                }
                break;
            case R.id.money_withdraw_button:
                // 我要提现
                if (ttzApplication.getUserInfo().getUid() == 0) {
                    // 未登录
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, INTENT_LOGIN_WITHDROW);
                } else {
                    // 已登录
                    startActivity(new Intent(mActivity, WithdrawActivity.class));
                }
                break;
            case R.id.money_challenge_button:
                // 赚钱大闯关
                if (ttzApplication.getUserInfo().getUid() == 0) {
                    // 未登录
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, INTENT_LOGIN_CHALLENGE);
                } else {
                    // 已登录
                    startActivity(new Intent(mActivity, ChallengeActivity.class));
                }
                break;
            case R.id.money_bank_button:
                // 赚钱必备神器
                if (ttzApplication.getUserInfo().getUid() == 0) {
                    // 未登录
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, INTENT_LOGIN_BANK);
                } else {
                    // 已登录
                    startActivity(new Intent(mActivity, BankActivity.class));
                }
                break;
            case R.id.money_ad_button:
                // 赚赚广告
                startActivity(new Intent(mActivity, AdActivity.class));
                break;
            case R.id.money_invite_button:
                // 推广收益
                if (ttzApplication.getUserInfo().getUid() == 0) {
                    // 未登录
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, INTENT_LOGIN_INVITE);
                } else {
                    // 已登录
                    startActivity(new Intent(mActivity, InviteActivity.class));
                }
                break;
            case R.id.money_show_button:
                // 免费试吃
                if (ttzApplication.getUserInfo().getUid() == 0) {
                    // 未登录
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(intent, INTENT_LOGIN_SHOW_FREE);
                } else {
                    // 已登录
                    startActivity(new Intent(mActivity, ShowFreeActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case INTENT_LOGIN_VIP:
                    // 次级会员
                    startActivity(new Intent(mActivity, VipActivity.class));
                    break;
                case INTENT_LOGIN_CHALLENGE:
                    // 赚钱大闯关
                    startActivity(new Intent(mActivity, ChallengeActivity.class));
                    break;
                case INTENT_LOGIN_BANK:
                    // 赚钱必备神器
                    startActivity(new Intent(mActivity, BankActivity.class));
                    break;
                case INTENT_LOGIN_INVITE:
                    // 推广收益
                    startActivity(new Intent(mActivity, InviteActivity.class));
                    break;
                case INTENT_LOGIN_SHOW:
                    // 大咖秀获利圈
                    startActivity(new Intent(mActivity, ShowActivity.class));
                    break;
                case INTENT_LOGIN_SHOW_FREE:
                    // 免费试吃
                    startActivity(new Intent(mActivity, ShowFreeActivity.class));
                    break;
                case INTENT_LOGIN_PROFIT:
                    // 我的收益
                    startActivity(new Intent(mActivity, ProfitActivity.class));
                    break;
                case INTENT_LOGIN_WITHDROW:
                    // 我要提现
                    startActivity(new Intent(mActivity, WithdrawActivity.class));
                    break;
            }
        }
    }

    /**
     * 获取商品详情
     * @param gid 商品id
     * @param regimentation 拼团参数
     */
    private void getGoodsInfo(String gid, String regimentation) {
        // 提示出现加载对话框
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        // Both values go out as request parameters named "regimentation" and "id"; the numeric
        // third argument is passed to HTTPRequest unchanged.
        httpRequest.setHttpReq(regimentation, "regimentation", 0);
        httpRequest.setHttpReq(gid, "id", 10000);

        String url = "https://api.example/v3/product/detail";
        AsyncHttpClient client = new AsyncHttpClient();
        // 加入token
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // 提示消除加载对话框
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                int err = response.optInt("errno");
                if (err == 0) {
                    try {
                        // result is read as a string and parsed again; a missing or malformed
                        // "data" field throws, the exception is caught, and no screen opens.
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof  JSONObject) {
                            JSONObject jsonData = new JSONObject(jsonResult.getString("data"));
                            if (jsonData instanceof JSONObject) {
                                GoodsInfo goodsInfo = new GoodsInfo();
                                goodsInfo.setParseResponse(jsonData);
                                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                                Bundle bundle = new Bundle();
                                // putSerializable accepts only a Serializable, so GoodsInfo must
                                // implement it for this call to compile.
                                bundle.putSerializable("goodsInfo", goodsInfo);
                                intent.putExtras(bundle);
                                startActivity(intent);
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
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure body is routed to the JSON overload so the dialog is
                // dismissed in that case too.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * 从服务器获取轮播图片
     */
    public void getBannerFromServer() {
        HTTPRequest httpRequest = new HTTPRequest();
        // Every parameter is sent as a fixed string, asking for the first page with a page size of
        // 999.
        httpRequest.setHttpReq("4", "position", 0);
        httpRequest.setHttpReq("list_order", "orders", 0);
        httpRequest.setHttpReq("asc", "sort", 0);
        httpRequest.setHttpReq("1", "page", 0);
        httpRequest.setHttpReq("999", "page_size", 10000);

        String url = "https://api.example/v3/banner/banners";
        AsyncHttpClient client = new AsyncHttpClient();
        // 加入token
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                // The cache is emptied before errno is checked, so a non-zero errno or malformed
                // body leaves an empty banner; only a parseable array is saved.
                sharedPreferencesUtil.setMoneyBanner("");
                int err = response.optInt("errno");
                if (err == 0) {
                    try {
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof  JSONObject) {
                            JSONArray jsonDatas = new JSONArray(jsonResult.getString("data"));
                            if (jsonDatas instanceof JSONArray) {
                                // Stores the string form of the array, which getBannerFromLocal
                                // parses again.
                                sharedPreferencesUtil.setMoneyBanner(jsonResult.getString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Rebuilds from the cache after every success response, whatever it contained.
                getBannerFromLocal();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
}
