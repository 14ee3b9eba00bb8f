/*
 * Shows a pull-to-refresh list of brands under a banner carousel, with a title bar whose
 * background fades in as the list scrolls. init builds the views and first fills both lists from
 * JSON strings cached in SharedPreferencesUtil. It then fetches banners from the server. The
 * banner response is cached and re-read, and that callback starts the brand request. The brand
 * result is merged into brandJson, written back to the cache and re-read by getBrandLocal, so the
 * cache is the one source both lists are rebuilt from. Taps route to other activities, and
 * destinations that need a logged-in user detour through LoginActivity and resume in
 * onActivityResult.
 */
package com.mitavik.taotaozhuan.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mofeng.banner.HRBanner;
import com.mofeng.banner.HRBannerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Brand.BrandActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Main.ActivityActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
import com.mitavik.taotaozhuan.Activity.Main.ManActivity;
import com.mitavik.taotaozhuan.Activity.Main.QrcodeActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanActivity;
import com.mitavik.taotaozhuan.Activity.Main.SearchActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.Main.WomanActivity;
import com.mitavik.taotaozhuan.Activity.Market.MarketActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.BannerInfo;
import com.mitavik.taotaozhuan.Model.BrandInfo;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.Model.UrlInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandFragment extends Fragment {

    /**
     * Fetch modes passed through getBannerFromServer to getBrandFromServer: Load and Refresh
     * request page 1 and replace brandJson, while More requests the next page and appends to it.
     */
    private static final int  ListDataGetTypeLoad = 1;
    private static final int  ListDataGetTypeRefresh = 2;
    private static final int  ListDataGetTypeMore = 3;
    /**
     * Request codes for LoginActivity, started when a user with uid 0 taps a banner;
     * onActivityResult maps each one back to the screen that was asked for once login returns
     * RESULT_OK.
     */
    private static final int INTENT_LOGIN_INVITE = 1;
    private static final int INTENT_LOGIN_CHALLENGE = 2;
    private static final int INTENT_LOGIN_BANK = 3;
    private static final int INTENT_LOGIN_SHOW = 4;
    private static final int INTENT_LOGIN_SHOW_FREE = 5;
    /**
     * Request code for the QR scanner; it is kept distinct from the five login codes so
     * onActivityResult can tell the results apart.
     */
    private static final int REQUEST_CODE = 0;

    private Activity mActivity;
    /**
     * Kept across view recreation so the inflated layout and its wired views are reused rather
     * than rebuilt.
     */
    private View rootView;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private PullToRefreshListView brandListView;
    private BrandListAdapter brandAdapter;
    private List<BrandInfo> brandList;
    /**
     * Raw JSON twin of brandList, in the same order; new pages are appended here and the whole
     * array is written to the brand cache.
     */
    private JSONArray brandJson;
    private FrameLayout titleLayout;
    private ImageView titleBgImageView,titleAdImageView,titleCodeImageView;
    private LinearLayout titleSearchLayout;
    private HRBanner brandBanner;
    private LinearLayout bannerLayout;
    /**
     * The same list instance is handed to the HRBannerAdapter, so it is cleared and refilled in
     * place rather than replaced.
     */
    private List<BannerInfo> bannerList;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once per fragment instance. A retained rootView may still be
        // attached to the previous container, so it is detached before being returned, because
        // Android refuses to add a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_brand, container, false);
        }
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        mActivity = getActivity();
        // A non-null list view means init already ran for this instance, so returning with the
        // retained rootView skips wiring listeners and fetching data again.
        if (brandListView == null) {
            init();
        }
    }

    /**
     * Finds the title views and wires them, adds the banner header, and then shows the cached
     * banners and brands before starting the network load. The header must be added before the
     * first setAdapter call, and setAdapter must run before getBrandLocal so that the first local
     * load has an adapter to notify.
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        titleLayout = (FrameLayout)rootView.findViewById(R.id.brand_title_layout);
        titleBgImageView = (ImageView)rootView.findViewById(R.id.brand_title_bg_imageview);
        titleAdImageView = (ImageView)rootView.findViewById(R.id.brand_title_ad_imageview);
        titleCodeImageView = (ImageView)rootView.findViewById(R.id.brand_title_code_imageview);
        titleSearchLayout = (LinearLayout)rootView.findViewById(R.id.brand_title_search_layout);

        titleAdImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, AdActivity.class));
            }
        });
        titleCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the camera is usable the scanner opens for a result. Otherwise CAMERA is
                // requested with code 1, but only if it is not yet granted, and the toast is shown
                // either way; onRequestPermissionsResult then re-checks the camera and opens the
                // scanner.
                if(CommonUtil.isCameraCanUse()){
                    Intent intent = new Intent(mActivity, QrcodeActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                }else{
                    // 请求 相机 权限
                    if(ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[] {Manifest.permission.CAMERA},1);
                    }
                    CommonUtil.showToast(mActivity,"请打开淘淘赚的摄像头权限！");
                }
            }
        });
        titleSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, SearchActivity.class));
            }
        });

        brandListView = (PullToRefreshListView)rootView.findViewById(R.id.brand_listview);
        brandList = new ArrayList<BrandInfo>();
        brandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Alpha grows with how far the banner header has scrolled up. For example, a top
                // of -140 gives 140 / 280 = 0.5, and -280 gives 1.0. Past 0.9, which is more than
                // 252 px, the ad icon switches to its dark variant.
                float alpha = (float)(Math.abs(bannerLayout.getTop()) / 280.00);
                if (alpha > 0.9) {
                    titleAdImageView.setImageResource(R.drawable.home_ad_dark_icon);
                } else {
                    titleAdImageView.setImageResource(R.drawable.home_ad_icon);
                }
                titleBgImageView.setAlpha(alpha);
            }
        });
        brandListView.setOnHeaderScrollListener(new PullToRefreshBase.OnHeaderScrollListener<ListView>() {
            @Override
            public void OnHeaderScroll(int scrollValue) {
                // scrollValue is negative while the header is pulled down. At 0 the alpha is 1, at
                // -35 it is 0.5, and at -70 or below it is 0, so the title fades out as the user
                // pulls. While a refresh is running it is forced to 0 whatever the offset.
                if (scrollValue > (-70)) {
                    titleLayout.setAlpha((float) (scrollValue / 70.00) + 1);
                } else {
                    titleLayout.setAlpha(0);
                }
                if (brandListView.isRefreshing()) {
                    titleLayout.setAlpha(0);
                }
            }
        });

        // The banner is sized from the screen width to keep a fixed ratio. For example, 1080 px
        // wide gives 1080 / 1.5525 = 695.65, which is truncated to 695 px tall.
        bannerLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.fragment_brand_head, null);
        brandBanner = (HRBanner)bannerLayout.findViewById(R.id.brand_head_banner);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params=brandBanner.getLayoutParams();
        params.height= (int) (displayMetrics.widthPixels / 1.5525);
        brandBanner.setLayoutParams(params);
        bannerList = new ArrayList<BannerInfo>();
        // The adapter reads bannerList directly, so getBannerFromLocal only needs to refill that
        // list and call notifyDataHasChanged.
        HRBannerAdapter adapter = new HRBannerAdapter<BannerInfo>(bannerList) {
            @Override
            protected void bindTips(TextView tv, BannerInfo model) {
                tv.setText(model.getTitle());
            }
            @Override
            public void bindImage(ImageView imageView, BannerInfo model) {
                //使用外部框架加载网络图片
                ImageLoader.getInstance().displayImage(model.getThumb(), imageView);
            }
        };
        brandBanner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Click dispatch depends on type. Type 1 opens any url containing "http" in
                // WebActivity, and otherwise treats the url as a keyword matched exactly, with
                // unknown keywords doing nothing. Type 2 opens an activity page by id, and type 3
                // fetches product details before opening them. Any other type is ignored.
                BannerInfo bannerInfo = bannerList.get(position);
                if (bannerInfo.getType() == 1) {
                    if (bannerInfo.getUrl().contains("http")) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", bannerInfo.getUrl());
                        intent.putExtra("title", bannerInfo.getTitle());
                        startActivity(intent);
                    } else {
                        if (bannerInfo.getUrl().equals("invite")) {
                            // A uid of 0 sends the user to login with a code specific to this
                            // destination, so onActivityResult can continue to InviteActivity
                            // afterwards; the four branches below follow the same pattern with
                            // their own codes.
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                Intent intent = new Intent(mActivity,LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_INVITE);
                            } else {
                                startActivity(new Intent(mActivity, InviteActivity.class));
                            }
                        } else if (bannerInfo.getUrl().equals("challenge")) {
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                Intent intent = new Intent(mActivity,LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_CHALLENGE);
                            } else {
                                startActivity(new Intent(mActivity, ChallengeActivity.class));
                            }
                        } else if (bannerInfo.getUrl().equals("bank")) {
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                Intent intent = new Intent(mActivity,LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_BANK);
                            } else {
                                startActivity(new Intent(mActivity, BankActivity.class));
                            }
                        } else if (bannerInfo.getUrl().equals("show")) {
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                Intent intent = new Intent(mActivity,LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_SHOW);
                            } else {
                                startActivity(new Intent(mActivity, ShowActivity.class));
                            }
                        } else if (bannerInfo.getUrl().equals("show_free")) {
                            if (ttzApplication.getUserInfo().getUid() == 0) {
                                Intent intent = new Intent(mActivity,LoginActivity.class);
                                startActivityForResult(intent, INTENT_LOGIN_SHOW_FREE);
                            } else {
                                startActivity(new Intent(mActivity, ShowFreeActivity.class));
                            }
                        } else if (bannerInfo.getUrl().equals("money")) {
                            // These keyword destinations open directly, with no login check.
                            startActivity(new Intent(mActivity, AdActivity.class));
                        } else if (bannerInfo.getUrl().equals("jiu")) {
                            startActivity(new Intent(mActivity,QuanActivity.class));
                        } else if (bannerInfo.getUrl().equals("market")){
                            startActivity(new Intent(mActivity,MarketActivity.class));
                        } else if (bannerInfo.getUrl().equals("woman")){
                            startActivity(new Intent(mActivity,WomanActivity.class));
                        } else if (bannerInfo.getUrl().equals("man")){
                            startActivity(new Intent(mActivity,ManActivity.class));
                        }
                    }
                } else if (bannerInfo.getType() == 2){
                    Intent intent = new Intent(mActivity, ActivityActivity.class);
                    intent.putExtra("activityId", bannerInfo.getActivityId());
                    intent.putExtra("title", bannerInfo.getTitle());
                    startActivity(intent);
                } else if (bannerInfo.getType() == 3) {
                    getGoodsInfo(bannerInfo.getProductId(), bannerInfo.getRegimentation());
                }
            }
        });
        brandBanner.setBannerAdapter(adapter);
        // The header is added before setAdapter is first called on the next line.
        brandListView.getRefreshableView().addHeaderView(bannerLayout);

        setAdapter();
        getBannerFromLocal();
        getBrandLocal();
        getBannerFromServer(ListDataGetTypeLoad);
    }

    /**
     * Rebuilds bannerList from the cached JSON array string. An empty cache leaves the list empty,
     * and a parse error stops the loop but keeps the items parsed so far. The banner is notified
     * in every case.
     */
    public void getBannerFromLocal() {
        bannerList.clear();
        if (sharedPreferencesUtil.getBrandBanner().length() > 0) {
            try {
                JSONArray tmpArray = new JSONArray(sharedPreferencesUtil.getBrandBanner());
                if (tmpArray instanceof JSONArray) {
                    for (int i=0; i<tmpArray.length(); i++) {
                        JSONObject tmpJson = new JSONObject(tmpArray.optString(i));
                        if (tmpJson instanceof  JSONObject) {
                            BannerInfo bannerInfo = new BannerInfo();
                            bannerInfo.setParseResponse(tmpJson);
                            bannerList.add(bannerInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        brandBanner.notifyDataHasChanged();
    }

    /**
     * Rebuilds brandList and brandJson together from the cached string, so a later "more" page is
     * appended to exactly what is on screen. An empty cache leaves both empty, and a parse error
     * keeps the entries read before it.
     */
    public void getBrandLocal() {
        brandList.clear();
        brandJson = new JSONArray();
        if (sharedPreferencesUtil.getBrand().length() > 0) {
            try {
                JSONArray tmpArray = new JSONArray(sharedPreferencesUtil.getBrand());
                if (tmpArray instanceof JSONArray) {
                    for (int i=0; i<tmpArray.length(); i++) {
                        JSONObject tmpJson = new JSONObject(tmpArray.optString(i));
                        if (tmpJson instanceof JSONObject) {
                            BrandInfo brandInfo = new BrandInfo();
                            brandInfo.setParseResponse(tmpJson);
                            brandList.add(brandInfo);
                            brandJson.put(tmpJson);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setAdapter();
    }

    /**
     * First step of every load and refresh: banners are fetched, cached and re-read, and only then
     * is getBrandFromServer called with the same type. On failure the refresh spinner stops and
     * the brand list is not fetched.
     */
    public void getBannerFromServer(final int type) {
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("2", "position", 0);
        httpRequest.setHttpReq("list_order", "orders", 0);
        httpRequest.setHttpReq("asc", "sort", 0);
        httpRequest.setHttpReq("1", "page", 0);
        // Asks for page 1 with a page size of 999, so all banners come in one request.
        httpRequest.setHttpReq("999", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is sent only when the stored token is non-empty; the other
        // requests follow the same rule.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/banner/banners", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                // The cache is cleared before parsing, so a non-zero errno or a malformed payload
                // leaves the banner empty once getBannerFromLocal re-reads it.
                sharedPreferencesUtil.setBrandBanner("");
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject tmpJson = new JSONObject(response.optString("result"));
                        if (tmpJson instanceof JSONObject) {
                            JSONArray tmpArray = new JSONArray(tmpJson.optString("data"));
                            if (tmpArray instanceof JSONArray) {
                                sharedPreferencesUtil.setBrandBanner(tmpJson.optString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getBannerFromLocal();
                getBrandFromServer(type);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                brandListView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Loads one 20-item page of brands. For "more", the page is derived from how many items are
     * held; for example, 40 items gives 1 + 40 / 20 = 3. Load and Refresh always ask for page 1.
     */
    public void getBrandFromServer(final int type) {
        int page = 1;
        if (type == ListDataGetTypeMore) {
            page = page + brandList.size() / 20;
        }
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(page+"", "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }

        // A final copy of the page lets the callback compare it with total_pages.
        final int currentPage = page;
        client.get("https://api.example/v3/shop/list", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Both callbacks dismiss the shared progress dialog and end the pull-to-refresh
                // state before anything else.
                HRProgressDialog.Dismiss();
                brandListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject dataJson = new JSONObject(response.optString("result"));
                        if (dataJson instanceof JSONObject) {
                            JSONArray tmpArray = new JSONArray(dataJson.optString("data"));
                            if (tmpArray instanceof JSONArray) {
                                // Load and Refresh start a fresh array; More keeps the existing
                                // one and appends. In either case the whole array is then written
                                // back to the brand cache.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    brandJson = new JSONArray();
                                }
                                for (int i=0; i<tmpArray.length(); i++) {
                                    brandJson.put(tmpArray.get(i));
                                }
                                sharedPreferencesUtil.setBrand(brandJson.toString());
                            }
                            // Pull-up loading is enabled by default and turned off once the
                            // requested page reaches the last one. For example, page 3 with
                            // total_pages 3 switches the mode to PULL_FROM_START only.
                            brandListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject metaJson = new JSONObject(dataJson.optString("meta"));
                            if (metaJson instanceof JSONObject) {
                                int totalPage = metaJson.optInt("total_pages");
                                if (currentPage >= totalPage) {
                                    brandListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    brandListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The list is always rebuilt from the cache, even after a non-zero errno, so the
                // screen shows whatever the cache now holds.
                getBrandLocal();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                brandListView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Shows the progress dialog and fetches one product by id and regimentation. On success the
     * parsed GoodsInfo is passed as a serializable extra to GoodsInfoActivity. On failure, or on a
     * non-zero errno, nothing opens; the dialog is dismissed in every callback.
     */
    private void getGoodsInfo(String productId, String regimentation) {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(regimentation, "regimentation", 0);
        httpRequest.setHttpReq(productId, "id", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/product/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject dataJson = new JSONObject(response.optString("result"));
                        if (dataJson instanceof JSONObject) {
                            JSONObject tmpJson = new JSONObject(dataJson.optString("data"));
                            if (tmpJson instanceof JSONObject) {
                                GoodsInfo goodsInfo = new GoodsInfo();
                                goodsInfo.setParseResponse(tmpJson);

                                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                                Bundle bundle = new Bundle();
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
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The first call creates the adapter over the brandList instance itself, so later in-place
     * refills only need notifyDataSetChanged. Each call registers the refresh listener again,
     * replacing the earlier one: pull-down restarts with banners and then page 1, and pull-up
     * loads the next brand page.
     */
    private void setAdapter() {
        if (brandAdapter == null) {
            brandAdapter = new BrandListAdapter(brandList);
            brandListView.setAdapter(brandAdapter);
        } else {
            brandAdapter.notifyDataSetChanged();
        }
        brandListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getBannerFromServer(ListDataGetTypeRefresh);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getBrandFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * Wraps the caller's list without copying it, so changes made to brandList appear after a
     * notify; a null list becomes an empty one.
     */
    private class BrandListAdapter extends BaseAdapter {
        private List<BrandInfo> list;
        private BrandListAdapter(List<BrandInfo> list) {
            this.list = list==null?new ArrayList<BrandInfo>():list;
        }

        @Override
        public int getCount() {
            return list.size();
        }
        @Override
        public BrandInfo getItem(int position) {
            return list.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View holder reuse: a fresh row gets its views looked up once, and a recycled row
            // gets them back from its tag.
            if (convertView == null){
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_brand_item, null);
                holder = new ViewHolder();
                holder.title_textview = (TextView)convertView.findViewById(R.id.brand_item_title_textview);
                holder.icon_imageview = (ImageView)convertView.findViewById(R.id.brand_item_icon_imageview);
                holder.desc_textview = (TextView)convertView.findViewById(R.id.brand_item_desc_textview);
                holder.thumb1_imageview = (ImageView)convertView.findViewById(R.id.brand_item_thumb1_imageview);
                holder.thumb2_imageview = (ImageView)convertView.findViewById(R.id.brand_item_thumb2_imageview);
                holder.thumb3_imageview = (ImageView)convertView.findViewById(R.id.brand_item_thumb3_imageview);
                holder.thumb4_imageview = (ImageView)convertView.findViewById(R.id.brand_item_thumb4_imageview);
                holder.thumb5_imageview = (ImageView)convertView.findViewById(R.id.brand_item_thumb5_imageview);
                holder.thumb6_imageview = (ImageView)convertView.findViewById(R.id.brand_item_thumb6_imageview);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            convertView.setTag(holder);

            convertView.setClickable(true);
            // The click listener is rebuilt on every bind because recycled rows change position;
            // the brand is passed as a serializable extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, BrandActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("brandInfo", getItem(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            holder.title_textview.setText(getItem(position).getName());
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(), holder.icon_imageview);
            holder.desc_textview.setText(getItem(position).getDesc());

            // All six thumbnails are hidden first so a recycled row does not keep the previous
            // brand's images. One slot is then shown per url, in order, up to six, and any further
            // urls are ignored. For example, 3 urls show thumb1 to thumb3.
            holder.thumb1_imageview.setVisibility(View.GONE);
            holder.thumb2_imageview.setVisibility(View.GONE);
            holder.thumb3_imageview.setVisibility(View.GONE);
            holder.thumb4_imageview.setVisibility(View.GONE);
            holder.thumb5_imageview.setVisibility(View.GONE);
            holder.thumb6_imageview.setVisibility(View.GONE);
            if (getItem(position).getUrlList().size() > 0) {
                final UrlInfo urlInfo = getItem(position).getUrlList().get(0);
                holder.thumb1_imageview.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urlInfo.getThumb(), holder.thumb1_imageview);
                holder.thumb1_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", urlInfo.getUrl());
                        startActivity(intent);
                    }
                });
            }
            if (getItem(position).getUrlList().size() > 1) {
                final UrlInfo urlInfo = getItem(position).getUrlList().get(1);
                holder.thumb2_imageview.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urlInfo.getThumb(), holder.thumb2_imageview);
                holder.thumb2_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", urlInfo.getUrl());
                        startActivity(intent);
                    }
                });
            }
            if (getItem(position).getUrlList().size() > 2) {
                final UrlInfo urlInfo = getItem(position).getUrlList().get(2);
                holder.thumb3_imageview.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urlInfo.getThumb(), holder.thumb3_imageview);
                holder.thumb3_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", urlInfo.getUrl());
                        startActivity(intent);
                    }
                });
            }
            if (getItem(position).getUrlList().size() > 3) {
                final UrlInfo urlInfo = getItem(position).getUrlList().get(3);
                holder.thumb4_imageview.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urlInfo.getThumb(), holder.thumb4_imageview);
                holder.thumb4_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", urlInfo.getUrl());
                        startActivity(intent);
                    }
                });
            }
            if (getItem(position).getUrlList().size() > 4) {
                final UrlInfo urlInfo = getItem(position).getUrlList().get(4);
                holder.thumb5_imageview.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urlInfo.getThumb(), holder.thumb5_imageview);
                holder.thumb5_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", urlInfo.getUrl());
                        startActivity(intent);
                    }
                });
            }
            if (getItem(position).getUrlList().size() > 5) {
                final UrlInfo urlInfo = getItem(position).getUrlList().get(5);
                holder.thumb6_imageview.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(urlInfo.getThumb(), holder.thumb6_imageview);
                holder.thumb6_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        intent.putExtra("url", urlInfo.getUrl());
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView title_textview,desc_textview;
            public ImageView icon_imageview,thumb1_imageview,thumb2_imageview,thumb3_imageview,
                            thumb4_imageview,thumb5_imageview,thumb6_imageview;
        }
    }

    /**
     * Acts only on RESULT_OK. The login codes continue to the screen that was first asked for, and
     * REQUEST_CODE reads the "qr_scan_result" extra and opens it as a url in WebActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case INTENT_LOGIN_INVITE:
                    startActivity(new Intent(mActivity, InviteActivity.class));
                    break;
                case INTENT_LOGIN_CHALLENGE:
                    startActivity(new Intent(mActivity, ChallengeActivity.class));
                    break;
                case INTENT_LOGIN_BANK:
                    startActivity(new Intent(mActivity, BankActivity.class));
                    break;
                case INTENT_LOGIN_SHOW:
                    startActivity(new Intent(mActivity, ShowActivity.class));
                    break;
                case INTENT_LOGIN_SHOW_FREE:
                    startActivity(new Intent(mActivity, ShowFreeActivity.class));
                    break;
                case REQUEST_CODE: // 二维码扫描结果
                    String result = intent.getExtras().getString("qr_scan_result");
                    //将扫描出的信息显示出来
                    Intent intent_web = new Intent(mActivity,WebActivity.class);
                    intent_web.putExtra("url", result);
                    startActivity(intent_web);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the camera permission request made by the scan button. Camera use is
        // re-checked here rather than reading grantResults, and nothing happens if the camera is
        // still unusable.
        switch (requestCode) {
            case 1:
                if (CommonUtil.isCameraCanUse()) {
                    Intent intent = new Intent(mActivity, QrcodeActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                }
                break;
        }
    }
}
