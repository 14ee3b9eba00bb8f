/*
 * Builds and drives the home screen: a pull-to-refresh goods grid with a large header holding a
 * banner, category buttons, horizontal pagers, a marquee, keyword blocks and hot items. Each
 * header section and the goods list are cached as JSON strings in SharedPreferencesUtil. A
 * matching *FromLocal method parses that cache and rebuilds the views, so cached content shows at
 * once on start. A pull-down refresh runs one chain of requests, banner → choice → inform → top →
 * pop → hot → goods; each step rewrites its cache, re-renders, and starts the next step even if
 * its own request fails. System settings and pop-up notifications are fetched separately at start,
 * and several entry points go through a login screen first, which onActivityResult then completes.
 */
package com.mitavik.taotaozhuan.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mofeng.banner.HRBanner;
import com.mofeng.banner.HRBannerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sunfusheng.marqueeview.MarqueeView;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Main.ActivityActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
import com.mitavik.taotaozhuan.Activity.Main.ManActivity;
import com.mitavik.taotaozhuan.Activity.Main.PopActivity;
import com.mitavik.taotaozhuan.Activity.Main.QrcodeActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanActivity;
import com.mitavik.taotaozhuan.Activity.Main.SaleActivity;
import com.mitavik.taotaozhuan.Activity.Main.SearchActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.Main.WomanActivity;
import com.mitavik.taotaozhuan.Activity.Market.MarketActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Adapter.GoodsGridAdapter;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Common.Util.WidgetUtil;
import com.mitavik.taotaozhuan.Model.BannerInfo;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.Model.NotifyInfo;
import com.mitavik.taotaozhuan.Model.PopGoodsInfo;
import com.mitavik.taotaozhuan.Model.PopIndexInfo;
import com.mitavik.taotaozhuan.Model.PopInfo;
import com.mitavik.taotaozhuan.Model.PopOtherInfo;
import com.mitavik.taotaozhuan.Model.TopGoodsInfo;
import com.mitavik.taotaozhuan.Model.TopInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.PageHorizontalScrollView;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment keeps its inflated views and lists in fields across view re-creation, so init()
 * runs once per instance. All network callbacks write back into these same fields and into the
 * shared preferences cache.
 */
public class HomeFragment extends Fragment {
    /**
     * Inflated once and reused; onCreateView hands back this same instance on every later call.
     */
    private View rootView;
    /**
     * Set in onActivityCreated before init(); every view inflation, Intent and system-service
     * lookup below depends on it being non-null.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private FrameLayout titleLayout;
    private ImageView titleBgImageView;
    private ImageView titleAdImageView;
    private ImageView titleCodeImageView;
    private LinearLayout titleSearchLayout;
    /**
     * Filled from the system response. The dialog copies this value to the clipboard, so it stays
     * null until a successful system response has set it.
     */
    private String alipayCode;
    /**
     * Hidden until the system response carries a usable code and the stored day is older than
     * today; it is hidden again once either dialog button is pressed.
     */
    private ImageView alipayCodeButton;

    private PullToRefreshGridView goodsGridView;

    /**
     * Holds the raw JSON of every goods item in goodsList, in the same order, so a load-more page
     * can be appended and the whole list saved back as one string.
     */
    private JSONArray goodsJson;
    /**
     * The same list object is handed to GoodsGridAdapter. Code clears and refills it in place and
     * then notifies the adapter, so it must never be replaced by a new list.
     */
    private List<GoodsInfo> goodsList;
    private GoodsGridAdapter goodsAdapter;

    /**
     * Header view added to the grid. Its getTop() drives the title fade in onScroll, so it must
     * stay the first header.
     */
    private LinearLayout bannerLayout;
    private HRBanner quanBanner;
    private List<BannerInfo> bannerList;

    private LinearLayout home1Layout;
    private LinearLayout home2Layout;
    private LinearLayout home3Layout;
    private LinearLayout home4Layout;
    private LinearLayout home5Layout;
    private LinearLayout home6Layout;
    private LinearLayout home7Layout;
    private LinearLayout home8Layout;
    private LinearLayout home9Layout;
    private LinearLayout home10Layout;

    private PageHorizontalScrollView choiceSrollview;
    private RelativeLayout choiceButton;
    private LinearLayout choiceLayout;
    private LinearLayout choiceDotLayout;
    /**
     * Rebuilt from cache on every getChoiceFromLocal call; each item view captures its own
     * GoodsInfo, so clicks do not read this list.
     */
    private List<GoodsInfo> choiceList;

    private MarqueeView informMarqueeView;
    /**
     * Indexes match the marquee's item positions, because the marquee is started with titles taken
     * from this list in order.
     */
    private List<BannerInfo> informList;

    private PageHorizontalScrollView topSrollview;
    private LinearLayout topLayout;
    private LinearLayout topDotLayout;
    private List<TopInfo> topList;

    private LinearLayout popLayout;
    private List<PopInfo> popList;

    private LinearLayout hotLayout;
    private List<BannerInfo> hotList;

    /**
     * Passed down the whole refresh chain to getGoodsFromServer. Load and Refresh restart at page
     * 1 and replace the cached goods; More requests the next page and appends.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    /**
     * Request codes for LoginActivity. When a login returns RESULT_OK, onActivityResult maps each
     * code back to the screen the user asked for first.
     */
    private static final int INTENT_LOGIN_INVITE = 1;
    private static final int INTENT_LOGIN_CHALLENGE = 2;
    private static final int INTENT_LOGIN_BANK = 3;
    private static final int INTENT_LOGIN_SHOW = 4;
    private static final int INTENT_LOGIN_SHOW_FREE = 5;

    /**
     * Filled by getNotifyFromServer; showNotifyTips reads entries by index, so that index must
     * come from this list.
     */
    private List<NotifyInfo> notifyList;

    /**
     * Shared by the ten header buttons. It turns the clicked id into a category number for
     * GoodsActivity; buttons 3 and 4 send 4 and 3.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays 0 if the clicked view's id matches none of the cases, and GoodsActivity is
            // still opened with category 0.
            int tempCategory = 0;

            switch (v.getId()) {
                case R.id.home_head_button_1:
                    tempCategory = 1;
                    break;
                case R.id.home_head_button_2:
                    tempCategory = 2;
                    break;
                case R.id.home_head_button_3:
                    tempCategory = 4;
                    break;
                case R.id.home_head_button_4:
                    tempCategory = 3;
                    break;
                case R.id.home_head_button_5:
                    tempCategory = 5;
                    break;
                case R.id.home_head_button_6:
                    tempCategory = 6;
                    break;
                case R.id.home_head_button_7:
                    tempCategory = 7;
                    break;
                case R.id.home_head_button_8:
                    tempCategory = 8;
                    break;
                case R.id.home_head_button_9:
                    tempCategory = 9;
                    break;
                case R.id.home_head_button_10:
                    tempCategory = 10;
                    break;
            }

            // Runs for every click, whatever category was chosen above.
            Intent intent = new Intent(mActivity, GoodsActivity.class);
            intent.putExtra("category", tempCategory);
            startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only on the first call; later calls reuse it, so the views and
        // state that init() set up survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        }

        // A cached view may still be attached to the container from an earlier view creation. A
        // view can have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On Android N and later this replaces the process-wide VM policy with one built from an
        // empty builder, so no VM-level detections or penalties stay active for the rest of the
        // process.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        mActivity = getActivity();

        // goodsGridView is assigned inside init(), so a non-null value means this instance has
        // already been set up and init() is skipped.
        if(goodsGridView == null) {
            init();
        }
    }

    /**
     * Binds all views and listeners and creates the lists. It then draws every section from cache
     * and starts the system and notification requests. Finally it schedules the first refresh. The
     * order matters: lists and the adapter must exist before any *FromLocal method touches them.
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        titleLayout = (FrameLayout)rootView.findViewById(R.id.home_title_layout);
        titleBgImageView = (ImageView)rootView.findViewById(R.id.home_title_bg_imageview);
        titleAdImageView = (ImageView)rootView.findViewById(R.id.home_title_ad_imageview);
        titleCodeImageView = (ImageView)rootView.findViewById(R.id.home_title_code_imageview);
        titleSearchLayout = (LinearLayout)rootView.findViewById(R.id.home_title_search_layout);
        titleAdImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, AdActivity.class));
            }
        });
        titleCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the camera can be used, the scanner opens with REQUEST_CODE so the result
                // comes back to onActivityResult. Otherwise the permission is requested with code
                // 2 and a toast is shown.
                if (CommonUtil.isCameraCanUse()) {
                    Intent scanIntent = new Intent(mActivity, QrcodeActivity.class);
                    startActivityForResult(scanIntent, REQUEST_CODE);
                } else {
                    // The request is made only while the permission is still missing. Code 2 sends
                    // the answer to the camera branch of onRequestPermissionsResult, which opens
                    // the scanner if the camera then works.
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                    }
                    CommonUtil.showToast(mActivity, "请打开淘淘赚的摄像头权限！");
                }
            }
        });
        titleSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SearchActivity.class);
                startActivity(intent);
            }
        });

        alipayCodeButton = (ImageView)rootView.findViewById(R.id.home_alipay_code_imageview);
        alipayCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlipayTips();
            }
        });

        // The grid is the scroll container for the whole screen; the header built further down is
        // added into it, so grid scroll events also report header movement.
        goodsGridView = (PullToRefreshGridView)rootView.findViewById(R.id.home_goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header cells. The code treats the first two positions as
                // header, so a tap at position 5 opens goodsList index 3, and taps on positions 0
                // or 1 do nothing.
                int tempPosition = position - 2;
                if(tempPosition < 0) {
                    return;
                }

                // Assumes the adjusted index is below goodsList.size(); this holds while the
                // adapter and goodsList stay in step.
                GoodsInfo goodsInfo = goodsList.get(tempPosition);
                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goodsInfo);
                // The extras pass a fixed position value 4, the raw grid position as location, and
                // category 0 to GoodsInfoActivity.
                bundle.putInt("position", 4);
                bundle.putInt("location", position);
                bundle.putInt("category", 0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        goodsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only when scrolling stops does it report the range of goods the user saw.
                // Nothing is sent while the list is still moving.
                if(scrollState == SCROLL_STATE_IDLE) {
                    // Visible grid positions are shifted by 4 to reach goodsList indexes. For
                    // example, first 6 and last 11 give start 2 and end 7, and negative results
                    // are raised to 0.
                    int askStart = goodsGridView.getRefreshableView().getFirstVisiblePosition() - 4;
                    int askEnd = goodsGridView.getRefreshableView().getLastVisiblePosition() - 4;

                    if(askStart < 0) {
                        askStart = 0;
                    }
                    if(askEnd < 0) {
                        askEnd = 0;
                    }

                    // A range must hold at least two items; a screen showing only header cells
                    // gives 0 and 0 and stops here.
                    if(askEnd <= askStart) {
                        return;
                    }

                    int start = askStart;
                    int end = askEnd;

                    // The end is clamped to the last index of goodsList, because the visible range
                    // can include cells past the loaded goods.
                    if(end >= goodsList.size()) {
                        end = goodsList.size() - 1;
                    }

                    CommonUtil.HRLog("start =" + start+ " end ="+end);

                    GoodsInfo startInfo = goodsList.get(start);
                    GoodsInfo endInfo = goodsList.get(end);

                    HTTPRequest httpRequest = new HTTPRequest();
                    // The request sends the page and index of the first and last seen items, so
                    // the server can tell which part of the list was shown.
                    httpRequest.setHttpReq("2", "position", 0);
                    httpRequest.setHttpReq("0", "category", 0);
                    httpRequest.setHttpReq(startInfo.getPage() + "", "start_page", 0);
                    httpRequest.setHttpReq(start + "", "start_location", 0);
                    httpRequest.setHttpReq(endInfo.getPage() + "", "end_page", 0);
                    httpRequest.setHttpReq(end + "", "end_location", 10000);

                    AsyncHttpClient client = new AsyncHttpClient();
                    // Unlike the other requests, this one falls back to the stored auth value from
                    // the system response when the user has no token.
                    if (ttzApplication.getUserInfo().getToken().length() > 0) {
                        client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
                    } else if(sharedPreferencesUtil.getAuth().length() > 0) {
                        client.addHeader("Authorization", sharedPreferencesUtil.getAuth());
                    }
                    // The response is only logged; nothing on screen depends on it, and failures
                    // are ignored.
                    client.get("https://api.shop.example/v3/product/display", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            CommonUtil.HRLog(response.toString());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Header offset is mapped to title background opacity over 280 px. A header top of
                // -140 gives 0.5, and -252 gives 0.9.
                float alpha = (float)(Math.abs(bannerLayout.getTop()) / 280.0);

                // Above 0.9 opacity the dark ad icon is used, so it stays visible on the nearly
                // opaque title background.
                if(alpha > 0.9) {
                    titleAdImageView.setImageResource(R.drawable.home_ad_dark_icon);
                } else {
                    titleAdImageView.setImageResource(R.drawable.home_ad_icon);
                }

                titleBgImageView.setAlpha(alpha);
            }
        });
        goodsGridView.setOnHeaderScrollListener(new PullToRefreshBase.OnHeaderScrollListener<HeaderGridView>() {
            @Override
            public void OnHeaderScroll(int scrollY) {
                // A pull-down moves the header by negative scrollY, and the title fades out over
                // the first 70 px. At scrollY -35 alpha is 1 - 0.5 = 0.5; at -70 or beyond it is
                // 0.
                if(scrollY > -70) {
                    titleLayout.setAlpha(1 + scrollY / 70.0f);
                } else {
                    titleLayout.setAlpha(0);
                }

                // Checked after the fade, so the title stays hidden for as long as a refresh runs,
                // whatever the offset.
                if(goodsGridView.isRefreshing()) {
                    titleLayout.setAlpha(0);
                }
            }
        });

        // Must exist before setAdapter() and getGoodsLocal() below, since both use it directly.
        goodsList = new ArrayList<GoodsInfo>();

        // Inflated with no parent because it becomes a grid header view, and the grid sets its
        // layout.
        bannerLayout = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head, null);
        quanBanner = (HRBanner)bannerLayout.findViewById(R.id.home_head_banner);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int bannerWidth = displayMetrics.widthPixels;
        // Banner height follows the screen width at a fixed ratio. A 1080 px wide screen gives
        // 1080 / 1.5525 = 695 px.
        int bannerHeight = (int)(bannerWidth / 1.5525);
        ViewGroup.LayoutParams bannerLayoutParams = quanBanner.getLayoutParams();
        bannerLayoutParams.height = bannerHeight;
        quanBanner.setLayoutParams(bannerLayoutParams);
        bannerList = new ArrayList<BannerInfo>();
        // The adapter keeps this list object. getBannerFromLocal refills the same list and then
        // calls notifyDataHasChanged, so the list must not be replaced.
        HRBannerAdapter adapter = new HRBannerAdapter<BannerInfo>(bannerList) {
            @Override
            protected void bindTips(TextView tips, BannerInfo bannerInfo) {
                tips.setText(bannerInfo.getTitle());
            }

            @Override
            public void bindImage(ImageView imageView, BannerInfo bannerInfo) {
                ImageLoader.getInstance().displayImage(bannerInfo.getThumb(), imageView);
            }
        };
        quanBanner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The banner position indexes bannerList directly, and the tap goes through the
                // same routing as marquee and hot items.
                BannerInfo bannerInfo = bannerList.get(position);
                getBannerInfo(bannerInfo);
            }
        });
        quanBanner.setBannerAdapter(adapter);

        home1Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_1);
        home2Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_2);
        home3Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_3);
        home4Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_4);
        home5Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_5);
        home6Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_6);
        home7Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_7);
        home8Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_8);
        home9Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_9);
        home10Layout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_button_10);
        home1Layout.setOnClickListener(clickListener);
        home2Layout.setOnClickListener(clickListener);
        home3Layout.setOnClickListener(clickListener);
        home4Layout.setOnClickListener(clickListener);
        home5Layout.setOnClickListener(clickListener);
        home6Layout.setOnClickListener(clickListener);
        home7Layout.setOnClickListener(clickListener);
        home8Layout.setOnClickListener(clickListener);
        home9Layout.setOnClickListener(clickListener);
        home10Layout.setOnClickListener(clickListener);

        choiceSrollview = (PageHorizontalScrollView) bannerLayout.findViewById(R.id.home_head_choice_srollview);
        // Paging distance for the horizontal pager. The move listener gets the index of the page
        // reached, which is used to pick a dot.
        choiceSrollview.setHorizontalMovingDistance(100);
        choiceSrollview.setMoveListener(new PageHorizontalScrollView.OnClickMove() {
            @Override
            public void OnClickmoveItem(int position) {
                // Every dot is enabled first and then only the current page's dot is disabled. The
                // disabled state is what marks the active page, so only one dot is ever marked.
                for (int i = 0; i < choiceDotLayout.getChildCount(); i++) {
                    ImageView dotImageView = (ImageView) ((LinearLayout) choiceDotLayout.getChildAt(i)).getChildAt(0);
                    dotImageView.setEnabled(true);
                }

                // The page index is used to reach into the dot row; this assumes the pager and dot
                // row were built with matching page counts.
                ImageView dotImageView = (ImageView) ((LinearLayout) choiceDotLayout.getChildAt(position)).getChildAt(0);
                dotImageView.setEnabled(false);
            }
        });

        choiceButton = (RelativeLayout)bannerLayout.findViewById(R.id.home_head_choice_button);
        choiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the activity screen with a fixed id of 1 and a fixed title, whatever the
                // choice data holds.
                Intent intent = new Intent(mActivity, ActivityActivity.class);
                intent.putExtra("activityId", 1);
                intent.putExtra("title", "今日必买");
                startActivity(intent);
            }
        });
        choiceLayout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_choice_layout);
        choiceDotLayout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_choice_dot_layout);

        informMarqueeView = (MarqueeView)bannerLayout.findViewById(R.id.home_head_inform_marqueeView);

        topSrollview = (PageHorizontalScrollView) bannerLayout.findViewById(R.id.home_head_top_srollview);
        topSrollview.setHorizontalMovingDistance(100);
        topSrollview.setMoveListener(new PageHorizontalScrollView.OnClickMove() {
            @Override
            public void OnClickmoveItem(int position) {
                for (int i = 0; i < topDotLayout.getChildCount(); i++) {
                    ImageView dotImageView = (ImageView) ((LinearLayout) topDotLayout.getChildAt(i)).getChildAt(0);
                    dotImageView.setEnabled(true);
                }

                ImageView dotImageView = (ImageView) ((LinearLayout) topDotLayout.getChildAt(position)).getChildAt(0);
                dotImageView.setEnabled(false);
            }
        });
        topLayout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_top_layout);
        topDotLayout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_top_dot_layout);

        popLayout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_pop_layout);

        hotLayout = (LinearLayout)bannerLayout.findViewById(R.id.home_head_hot_layout);

        // The header is attached before setAdapter() runs below. Keep that order so the grid is
        // built with the header included.
        goodsGridView.getRefreshableView().addHeaderView(bannerLayout);

        // All section lists are created before the *FromLocal calls below, which clear and refill
        // them.
        informList = new ArrayList<BannerInfo>();
        choiceList = new ArrayList<GoodsInfo>();
        topList = new ArrayList<TopInfo>();
        popList = new ArrayList<PopInfo>();
        hotList = new ArrayList<BannerInfo>();

        notifyList = new ArrayList<NotifyInfo>();

        // Creates the goods adapter and registers the refresh listener that starts the server
        // chain.
        setAdapter();

        // Every section is first drawn from the last cached JSON, so the screen has content before
        // any request returns.
        getBannerFromLocal();
        getChoiceFromLocal();
        getInformFromLocal();
        getTopFromLocal();
        getPopFromLocal();
        getHotFromLocal();

        getGoodsLocal();

        // These two requests run on their own and are not part of the refresh chain; they run only
        // once per init.
        getSystemInfoFromServer();
        getNotifyFromServer();

        // After one second the grid is put into refreshing state. That fires the refresh listener,
        // which starts getBannerFromServer with the Refresh type on top of the cached content.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goodsGridView.setRefreshing();
            }
        }, 1000);
    }

    /**
     * Routes a tap on a banner, marquee or hot item. Type 1 opens a web page or a named in-app
     * screen, type 2 opens an activity page, and type 3 fetches a product and opens its detail.
     * Other types do nothing.
     */
    public void getBannerInfo(BannerInfo bannerInfo) {
        if(bannerInfo.getType() == 1) {
            // Any URL containing the substring "http" goes to WebActivity; anything else is read
            // as a screen keyword.
            if(bannerInfo.getUrl().contains("http")) {
                Intent intent = new Intent(mActivity, WebActivity.class);
                intent.putExtra("url", bannerInfo.getUrl());
                intent.putExtra("title", bannerInfo.getTitle());
                startActivity(intent);
            } else {
                if(bannerInfo.getUrl().equals("invite")) {
                    // A uid of 0 is treated as not logged in. LoginActivity opens for a result,
                    // and the request code tells onActivityResult which screen to open after a
                    // successful login.
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_INVITE);
                    } else {
                        Intent intent = new Intent(mActivity, InviteActivity.class);
                        startActivity(intent);
                    }
                } else if(bannerInfo.getUrl().equals("challenge")) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_CHALLENGE);
                    } else {
                        Intent intent = new Intent(mActivity, ChallengeActivity.class);
                        startActivity(intent);
                    }
                } else if(bannerInfo.getUrl().equals("bank")) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_BANK);
                    } else {
                        Intent intent = new Intent(mActivity, BankActivity.class);
                        startActivity(intent);
                    }
                } else if(bannerInfo.getUrl().equals("show")) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_SHOW);
                    } else {
                        Intent intent = new Intent(mActivity, ShowActivity.class);
                        startActivity(intent);
                    }
                } else if(bannerInfo.getUrl().equals("show_free")) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_SHOW_FREE);
                    } else {
                        Intent intent = new Intent(mActivity, ShowFreeActivity.class);
                        startActivity(intent);
                    }
                } else if(bannerInfo.getUrl().equals("money")) {
                    // These keywords open their screens without a login check; a keyword that
                    // matches no branch does nothing.
                    Intent intent = new Intent(mActivity, AdActivity.class);
                    startActivity(intent);
                } else if(bannerInfo.getUrl().equals("jiu")) {
                    Intent intent = new Intent(mActivity, QuanActivity.class);
                    startActivity(intent);
                } else if(bannerInfo.getUrl().equals("sale")) {
                    Intent intent = new Intent(mActivity, SaleActivity.class);
                    startActivity(intent);
                } else if(bannerInfo.getUrl().equals("market")) {
                    Intent intent = new Intent(mActivity, MarketActivity.class);
                    startActivity(intent);
                } else if(bannerInfo.getUrl().equals("woman")) {
                    Intent intent = new Intent(mActivity, WomanActivity.class);
                    startActivity(intent);
                } else if(bannerInfo.getUrl().equals("man")) {
                    Intent intent = new Intent(mActivity, ManActivity.class);
                    startActivity(intent);
                }
            }
        } else if(bannerInfo.getType() == 2) {
            // Passes the banner's activity id and title to the activity list screen.
            Intent intent = new Intent(mActivity, ActivityActivity.class);
            intent.putExtra("activityId", bannerInfo.getActivityId());
            intent.putExtra("title", bannerInfo.getTitle());
            startActivity(intent);
        } else if(bannerInfo.getType() == 3) {
            // Fetches the product detail first; GoodsInfoActivity opens only if that request
            // succeeds.
            getGoodsInfo(bannerInfo.getProductId(), bannerInfo.getRegimentation());
        }
    }

    /**
     * Parses the cached banner JSON into bannerList. The other *FromLocal methods follow the same
     * steps: clear the list, parse the cached array element by element, then rebuild the section's
     * views.
     */
    public void getBannerFromLocal() {
        bannerList.clear();
        if(sharedPreferencesUtil.getQuanBanner().length() > 0) {
            try {
                // An empty cache skips parsing and leaves the list empty. The server callbacks
                // store "" on error responses, so an error clears the section on the next render.
                JSONArray bannerArray = new JSONArray(sharedPreferencesUtil.getQuanBanner());
                if(bannerArray instanceof JSONArray) {
                    for(int i = 0; i < bannerArray.length(); i++) {
                        // Each element is re-parsed from its string form. If one element fails to
                        // parse, the catch outside the loop keeps the items already added and
                        // drops the rest.
                        JSONObject object = new JSONObject(bannerArray.optString(i));
                        if(object instanceof JSONObject) {
                            BannerInfo bannerInfo = new BannerInfo();
                            bannerInfo.setParseResponse(object);
                            bannerList.add(bannerInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs even when the list ended empty, so the banner drops stale pages.
        quanBanner.notifyDataHasChanged();
    }

    /**
     * Rebuilds the horizontal "choice" row, four thumbnails per screen width, plus one dot per
     * page of four.
     */
    public void getChoiceFromLocal() {
        choiceList.clear();
        if(sharedPreferencesUtil.getHomeChoice().length() > 0) {
            try {
                JSONArray goodsArray = new JSONArray(sharedPreferencesUtil.getHomeChoice());
                if(goodsArray instanceof JSONArray) {
                    for(int i = 0; i < goodsArray.length(); i++) {
                        JSONObject object = new JSONObject(goodsArray.optString(i));
                        if(object instanceof JSONObject) {
                            GoodsInfo goodsInfo = new GoodsInfo();
                            goodsInfo.setParseResponse(object);
                            choiceList.add(goodsInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The old item and dot views are removed first, so repeated calls from the refresh chain
        // do not stack duplicates.
        choiceLayout.removeAllViews();
        choiceDotLayout.removeAllViews();

        if(choiceList.size() > 0) {
            for(final GoodsInfo goodsInfo : choiceList) {
                LinearLayout itemLayout = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head_choice_item, null);
                ImageView thumbImageView = (ImageView)itemLayout.findViewById(R.id.home_head_choice_item_thumb_imageview);
                ImageLoader.getInstance().displayImage(goodsInfo.getThumb(), thumbImageView);
                // Thumbnail side is (screen width - 32 dp) / 4. At 1080 px and density 3 that is
                // (1080 - 96) / 4 = 246 px.
                float density = mActivity.getResources().getDisplayMetrics().density;
                DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
                int padding = (int)(32.0f * density);
                int size = (displayMetrics.widthPixels - padding) / 4;
                ViewGroup.LayoutParams thumbLayoutParams = thumbImageView.getLayoutParams();
                thumbLayoutParams.width = size;
                thumbLayoutParams.height = size;
                thumbImageView.setLayoutParams(thumbLayoutParams);

                TextView titleTextView = (TextView)itemLayout.findViewById(R.id.home_head_choice_item_title_textview);
                titleTextView.setText(goodsInfo.getTitle());

                TextView priceTextView = (TextView)itemLayout.findViewById(R.id.home_head_choice_item_price_textview);
                priceTextView.setText("¥" + goodsInfo.getQprice());

                // Each click listener keeps its own final GoodsInfo, so later changes to
                // choiceList do not affect views already built.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsInfo", goodsInfo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                choiceLayout.addView(itemLayout);
            }

            // Rounds up to whole pages of four: 10 items give (10 + 3) / 4 = 3 dots, and 8 items
            // give 2.
            int dotSize = (choiceList.size() + 3) / 4;
            for(int i =0; i < dotSize; i++) {
                LinearLayout dot = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head_choice_dot, null);
                ImageView dotImageView = (ImageView)dot.findViewById(R.id.home_head_choice_dot_imageview);
                choiceDotLayout.addView(dot);

                // The first dot starts disabled, which marks page one as active before any paging
                // happens.
                if(i == 0) {
                    dotImageView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Fills informList from cache and feeds the titles to the marquee; a tap on marquee item i
     * routes informList entry i.
     */
    public void getInformFromLocal() {
        informList.clear();
        if(sharedPreferencesUtil.getHomeInform().length() > 0) {
            try {
                JSONArray informArray = new JSONArray(sharedPreferencesUtil.getHomeInform());
                if(informArray instanceof JSONArray) {
                    for(int i = 0; i < informArray.length(); i++) {
                        JSONObject object = new JSONObject(informArray.optString(i));
                        if(object instanceof JSONObject) {
                            BannerInfo informInfo = new BannerInfo();
                            informInfo.setParseResponse(object);
                            informList.add(informInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(informList.size() > 0) {
            List<String> informTextList = new ArrayList<String>();
            for(BannerInfo informInfo : informList) {
                informTextList.add(informInfo.getTitle());
            }
            // The marquee gets a new text list on every call, so its positions always line up with
            // the newly filled informList.
            informMarqueeView.startWithList(informTextList);

            informMarqueeView.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
                @Override
                public void onItemClick(int position, TextView textView) {
                    BannerInfo informInfo = informList.get(position);
                    getBannerInfo(informInfo);
                }
            });
        } else {
            // With no items a single blank line is shown and the click listener is removed, so a
            // tap cannot index into an empty list.
            informMarqueeView.startWithText(" ");
            informMarqueeView.setOnItemClickListener(null);
        }
    }

    /**
     * Builds the top pager, one full-width page per TopInfo, each showing three goods thumbnails,
     * with one dot per page.
     */
    public void getTopFromLocal() {
        topList.clear();
        if(sharedPreferencesUtil.getHomeTop().length() > 0) {
            try {
                JSONArray topArray = new JSONArray(sharedPreferencesUtil.getHomeTop());
                if(topArray instanceof JSONArray) {
                    for(int i = 0; i < topArray.length(); i++) {
                        JSONObject object = new JSONObject(topArray.optString(i));
                        if(object instanceof JSONObject) {
                            TopInfo topInfo = new TopInfo();
                            topInfo.setParseResponse(object);
                            topList.add(topInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        topLayout.removeAllViews();
        topDotLayout.removeAllViews();

        if(topList.size() > 0) {
            for(final TopInfo topInfo : topList) {
                LinearLayout topItem = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head_top_item, null);
                RelativeLayout topItemLayout = (RelativeLayout)topItem.findViewById(R.id.home_head_top_layout);
                float density = mActivity.getResources().getDisplayMetrics().density;
                DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
                // Each page is exactly one screen wide, which is what makes one pager step equal
                // one TopInfo.
                int topItemwidth = displayMetrics.widthPixels;
                ViewGroup.LayoutParams topLayoutParams = topItemLayout.getLayoutParams();
                topLayoutParams.width = topItemwidth;
                topItemLayout.setLayoutParams(topLayoutParams);

                TextView descTextView = (TextView)topItem.findViewById(R.id.home_head_top_desc_textview);
                descTextView.setText(topInfo.getDesc());

                // Each TopInfo needs at least one goods entry; get(0) here is not inside a try
                // block.
                final TopGoodsInfo one = topInfo.getGoodsInfos().get(0);
                ImageView item1ThumbImageView = (ImageView)topItem.findViewById(R.id.home_head_top_item_thumb1_imageview);
                ImageLoader.getInstance().displayImage(one.getThumb(), item1ThumbImageView);
                // Three thumbnails share the width minus 24 dp. At 1080 px and density 3: (1080 -
                // 72) / 3 = 336 px square.
                int padding = (int)(24.0f * density);
                int size = (displayMetrics.widthPixels - padding) / 3;
                ViewGroup.LayoutParams thumb1LayoutParams = item1ThumbImageView.getLayoutParams();
                thumb1LayoutParams.width = size;
                thumb1LayoutParams.height = size;
                item1ThumbImageView.setLayoutParams(thumb1LayoutParams);

                TextView item1TitleTextView = (TextView)topItem.findViewById(R.id.home_head_top_item_title1_textview);
                item1TitleTextView.setText(one.getTitle());
                TextView priceTextView = (TextView)topItem.findViewById(R.id.home_head_top_item_price1_textview);
                priceTextView.setText("¥" + one.getQprice());

                ImageView itemStats1ImageView = (ImageView)topItem.findViewById(R.id.home_head_top_item_stats1_imageview);
                // When isStats() is true, the overlay is hidden and the thumbnail opens the
                // product detail. When false, the overlay shows and no click listener is set.
                if(one.isStats()) {
                    itemStats1ImageView.setVisibility(View.GONE);
                    item1ThumbImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getGoodsInfo(one.getGid(), "1");
                        }
                    });
                } else {
                    itemStats1ImageView.setVisibility(View.VISIBLE);
                }

                ImageView item2ThumbImageView = (ImageView)topItem.findViewById(R.id.home_head_top_item_thumb2_imageview);
                ViewGroup.LayoutParams thumb2LayoutParams = item2ThumbImageView.getLayoutParams();
                thumb2LayoutParams.width = size;
                thumb2LayoutParams.height = size;
                item2ThumbImageView.setLayoutParams(thumb2LayoutParams);

                TextView item2TitleTextView = (TextView)topItem.findViewById(R.id.home_head_top_item_title2_textview);
                TextView item2PriceTextView = (TextView)topItem.findViewById(R.id.home_head_top_item_price2_textview);
                ImageView itemStats2ImageView = (ImageView)topItem.findViewById(R.id.home_head_top_item_stats2_imageview);

                // With fewer than two goods, slot two repeats the first item, so the page never
                // shows an empty slot.
                if(topInfo.getGoodsInfos().size() > 1) {
                    final TopGoodsInfo two = topInfo.getGoodsInfos().get(1);
                    ImageLoader.getInstance().displayImage(two.getThumb(), item2ThumbImageView);
                    item2TitleTextView.setText(two.getTitle());
                    item2PriceTextView.setText("¥" + two.getQprice());

                    if(two.isStats()) {
                        itemStats2ImageView.setVisibility(View.GONE);
                        item2ThumbImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getGoodsInfo(two.getGid(), "1");
                            }
                        });
                    } else {
                        itemStats2ImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(one.getThumb(), item2ThumbImageView);
                    item2TitleTextView.setText(one.getTitle());
                    item2PriceTextView.setText("¥" + one.getQprice());

                    if(one.isStats()) {
                        itemStats2ImageView.setVisibility(View.GONE);
                        item2ThumbImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getGoodsInfo(one.getGid(), "1");
                            }
                        });
                    } else {
                        itemStats2ImageView.setVisibility(View.VISIBLE);
                    }
                }

                ImageView item3ThumbImageView = (ImageView)topItem.findViewById(R.id.home_head_top_item_thumb3_imageview);
                ViewGroup.LayoutParams thumb3LayoutParams = item3ThumbImageView.getLayoutParams();
                thumb3LayoutParams.width = size;
                thumb3LayoutParams.height = size;
                item3ThumbImageView.setLayoutParams(thumb3LayoutParams);

                TextView item3TitleTextView = (TextView)topItem.findViewById(R.id.home_head_top_item_title3_textview);
                TextView item3PriceTextView = (TextView)topItem.findViewById(R.id.home_head_top_item_price3_textview);
                ImageView itemStats3ImageView = (ImageView)topItem.findViewById(R.id.home_head_top_item_stats3_imageview);

                // The same fallback applies to slot three: a TopInfo with one or two goods shows
                // the first item again here.
                if(topInfo.getGoodsInfos().size() > 2) {
                    final TopGoodsInfo three = topInfo.getGoodsInfos().get(2);
                    ImageLoader.getInstance().displayImage(three.getThumb(), item3ThumbImageView);
                    item3TitleTextView.setText(three.getTitle());
                    item3PriceTextView.setText("¥" + three.getQprice());

                    if(three.isStats()) {
                        itemStats3ImageView.setVisibility(View.GONE);
                        item3ThumbImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getGoodsInfo(three.getGid(), "1");
                            }
                        });
                    } else {
                        itemStats3ImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(one.getThumb(), item3ThumbImageView);
                    item3TitleTextView.setText(one.getTitle());
                    item3PriceTextView.setText("¥" + one.getQprice());

                    if(one.isStats()) {
                        itemStats3ImageView.setVisibility(View.GONE);
                        item3ThumbImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getGoodsInfo(one.getGid(), "1");
                            }
                        });
                    } else {
                        itemStats3ImageView.setVisibility(View.VISIBLE);
                    }
                }

                topLayout.addView(topItem);
            }

            // Here, unlike the choice row, there is one dot per TopInfo, since each one fills a
            // full page.
            for(int i =0; i < topList.size(); i++) {
                LinearLayout dot = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head_choice_dot, null);
                ImageView dotImageView = (ImageView)dot.findViewById(R.id.home_head_choice_dot_imageview);
                topDotLayout.addView(dot);

                if(i == 0) {
                    dotImageView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Builds one block per PopInfo. Each block has up to two keyword panels with up to four goods
     * each, then a wrapped row of extra keyword tags.
     */
    public void getPopFromLocal() {
        popList.clear();
        if(sharedPreferencesUtil.getHomePop().length() > 0) {
            try {
                JSONArray popArray = new JSONArray(sharedPreferencesUtil.getHomePop());
                if(popArray instanceof JSONArray) {
                    for(int i = 0; i < popArray.length(); i++) {
                        JSONObject object = new JSONObject(popArray.optString(i));
                        if(object instanceof JSONObject) {
                            PopInfo popInfo = new PopInfo();
                            popInfo.setParseResponse(object);
                            popList.add(popInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        popLayout.removeAllViews();

        if(popList.size() > 0) {
            for(final PopInfo popInfo : popList) {
                LinearLayout popItem = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head_pop_item, null);

                // Only the first two index entries are shown; further entries are ignored, and
                // missing panels keep their layout defaults.
                if(popInfo.getIndexInfos().size() > 0) {
                    final PopIndexInfo topOne = popInfo.getIndexInfos().get(0);
                    ImageView top1ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top1_bg_imageview);
                    ImageLoader.getInstance().displayImage(topOne.getThumb(), top1ImageView);
                    LinearLayout topLayout = (LinearLayout)popItem.findViewById(R.id.home_head_pop_item_top1_layout);
                    // A tap on the panel opens PopActivity with the keyword's id and text as
                    // title, while a tap on a goods thumbnail inside it opens that product.
                    topLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, PopActivity.class);
                            intent.putExtra("pid", topOne.getId());
                            intent.putExtra("title", topOne.getKeyword());
                            startActivity(intent);
                        }
                    });

                    TextView titleTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top1_title_textview);
                    titleTextView.setText(topOne.getKeyword());

                    // Goods slots fill in order from index 0. Slots past the list size keep their
                    // layout defaults and get no click listener.
                    if(topOne.getGoodsInfos().size() > 0) {
                        final PopGoodsInfo goods = topOne.getGoodsInfos().get(0);
                        ImageView goods1ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top1_thumb1_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods1ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top1_price1_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods1ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                    if(topOne.getGoodsInfos().size() > 1) {
                        final PopGoodsInfo goods = topOne.getGoodsInfos().get(1);
                        ImageView goods1ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top1_thumb2_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods1ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top1_price2_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods1ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                    if(topOne.getGoodsInfos().size() > 2) {
                        final PopGoodsInfo goods = topOne.getGoodsInfos().get(2);
                        ImageView goods1ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top1_thumb3_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods1ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top1_price3_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods1ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                    if(topOne.getGoodsInfos().size() > 3) {
                        final PopGoodsInfo goods = topOne.getGoodsInfos().get(3);
                        ImageView goods1ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top1_thumb4_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods1ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top1_price4_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods1ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                }

                if(popInfo.getIndexInfos().size() > 1) {
                    final PopIndexInfo topTwo = popInfo.getIndexInfos().get(1);
                    ImageView top2ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top2_bg_imageview);
                    ImageLoader.getInstance().displayImage(topTwo.getThumb(), top2ImageView);
                    LinearLayout topLayout = (LinearLayout)popItem.findViewById(R.id.home_head_pop_item_top2_layout);
                    topLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mActivity, PopActivity.class);
                            intent.putExtra("pid", topTwo.getId());
                            intent.putExtra("title", topTwo.getKeyword());
                            startActivity(intent);
                        }
                    });

                    TextView titleTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top2_title_textview);
                    titleTextView.setText(topTwo.getKeyword());

                    if(topTwo.getGoodsInfos().size() > 0) {
                        final PopGoodsInfo goods = topTwo.getGoodsInfos().get(0);
                        ImageView goods2ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top2_thumb1_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods2ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top2_price1_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods2ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                    if(topTwo.getGoodsInfos().size() > 1) {
                        final PopGoodsInfo goods = topTwo.getGoodsInfos().get(1);
                        ImageView goods2ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top2_thumb2_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods2ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top2_price2_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods2ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                    if(topTwo.getGoodsInfos().size() > 2) {
                        final PopGoodsInfo goods = topTwo.getGoodsInfos().get(2);
                        ImageView goods2ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top2_thumb3_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods2ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top2_price3_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods2ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                    if(topTwo.getGoodsInfos().size() > 3) {
                        final PopGoodsInfo goods = topTwo.getGoodsInfos().get(3);
                        ImageView goods2ImageView = (ImageView)popItem.findViewById(R.id.home_head_pop_item_top2_thumb4_imageview);
                        ImageLoader.getInstance().displayImage(goods.getThumb(), goods2ImageView);

                        TextView priceTextView = (TextView)popItem.findViewById(R.id.home_head_pop_item_top2_price4_textview);
                        priceTextView.setText("¥" + goods.getQprice());

                        goods2ImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getGoodsInfo(goods.getGid(), "1");
                            }
                        });
                    }
                }

                // Extra keywords are placed by hand inside a RelativeLayout, moving right and
                // wrapping to a new row when the next tag would pass the screen width.
                RelativeLayout popOtherLayout = (RelativeLayout)popItem.findViewById(R.id.home_head_pop_item_other_layout);
                if(popInfo.getOtherInfos().size() > 0) {
                    float density = mActivity.getResources().getDisplayMetrics().density;
                    DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
                    int x = 0;
                    int y = 0;

                    for(final PopOtherInfo otherInfo : popInfo.getOtherInfos()) {
                        LinearLayout otherItem = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head_pop_other_item, null);
                        TextView textView = (TextView)otherItem.findViewById(R.id.home_head_pop_other_item_textview);
                        textView.setText(otherInfo.getKeyword());
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mActivity, PopActivity.class);
                                intent.putExtra("pid", otherInfo.getId());
                                intent.putExtra("title", otherInfo.getKeyword());
                                startActivity(intent);
                            }
                        });

                        popOtherLayout.addView(otherItem);

                        // Width is read after addView, through WidgetUtil, so the position math
                        // uses the tag's real text width.
                        int width = WidgetUtil.getWidth(otherItem);
                        int margin = (int)(4.0f * density);
                        int newX = x + width + margin;
                        // Tags of 300 px with a 12 px margin on a 1080 px screen at density 3 sit
                        // at x 0, 312 and 624. The fourth would end at 1248, so it wraps to y 96,
                        // x 0.
                        if(newX > displayMetrics.widthPixels) {
                            y += (int)(32.0f * density);
                            x = 0;
                            WidgetUtil.setLayout(otherItem, x, y);
                            x += width + margin;
                        } else {
                            WidgetUtil.setLayout(otherItem, x, y);
                            x += width + margin;
                        }
                    }
                }

                popLayout.addView(popItem);
            }
        }
    }

    /**
     * Builds the list of hot items; each one shows a thumbnail and title and routes through
     * getBannerInfo like a banner.
     */
    public void getHotFromLocal() {
        hotList.clear();
        if(sharedPreferencesUtil.getHomeHot().length() > 0) {
            try {
                JSONArray hotArray = new JSONArray(sharedPreferencesUtil.getHomeHot());
                if(hotArray instanceof JSONArray) {
                    for(int i = 0; i < hotArray.length(); i++) {
                        JSONObject object = new JSONObject(hotArray.optString(i));
                        if(object instanceof JSONObject) {
                            BannerInfo bannerInfo = new BannerInfo();
                            bannerInfo.setParseResponse(object);
                            hotList.add(bannerInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        hotLayout.removeAllViews();
        if(hotList.size() > 0) {
            for(final BannerInfo bannerInfo : hotList) {
                LinearLayout itemLayout = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.fragment_home_head_hot_item, null);
                ImageView thumbImageView = (ImageView)itemLayout.findViewById(R.id.home_head_hot_item_thumb_imageview);
                ImageLoader.getInstance().displayImage(bannerInfo.getThumb(), thumbImageView);

                TextView textView = (TextView)itemLayout.findViewById(R.id.home_head_hot_item_textview);
                textView.setText(bannerInfo.getTitle());

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBannerInfo(bannerInfo);
                    }
                });

                hotLayout.addView(itemLayout);
            }
        }
    }

    /**
     * Rebuilds goodsList and goodsJson from the cached goods string and refreshes the adapter.
     * Both the first render and every goods response end here.
     */
    public void getGoodsLocal() {
        goodsList.clear();
        // goodsJson is rebuilt from cache along with goodsList, so a following load-more appends
        // to exactly what is shown.
        goodsJson = new JSONArray();

        if(sharedPreferencesUtil.getQuanGoods().length() > 0) {
            try {
                JSONArray goodsArray = new JSONArray(sharedPreferencesUtil.getQuanGoods());
                if(goodsArray instanceof JSONArray) {
                    for(int i = 0; i < goodsArray.length(); i++) {
                        JSONObject object = new JSONObject(goodsArray.optString(i));
                        if(object instanceof JSONObject) {
                            GoodsInfo goodsInfo = new GoodsInfo();
                            goodsInfo.setParseResponse(object);
                            goodsList.add(goodsInfo);
                            goodsJson.put(object);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Notifies the adapter that goodsList changed; on the first call it creates the adapter.
        setAdapter();
    }

    /**
     * Head of the refresh chain. Each step saves its section, re-renders it, and calls the next
     * step with the same type; the chain ends in getGoodsFromServer.
     */
    public void getBannerFromServer(int type) {
        // Always asks for page 1 with page size 999, so the whole banner list comes back in one
        // response.
        int page = 1;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("1", "position", 0);
        httpRequest.setHttpReq("list_order", "orders", 0);
        httpRequest.setHttpReq("asc", "sort", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("999", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/banner/banners", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                // The cache is emptied before the errno check. An error response or unparsable
                // data therefore leaves the section empty after getBannerFromLocal.
                sharedPreferencesUtil.setQuanBanner("");
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONArray bannerArray = new JSONArray(result.optString("data"));
                            if(bannerArray instanceof JSONArray) {
                                // The string is stored only after it parses as an array, so the
                                // cache only ever holds a parsable array or "".
                                sharedPreferencesUtil.setQuanBanner(result.optString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The banner is re-rendered, then the next step starts. The chain goes on whatever
                // errno said.
                getBannerFromLocal();
                getChoiceFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On a network or HTTP failure the cache is left as it was and the chain still
                // moves on, so one failed section does not stop the goods refresh.
                getChoiceFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Responses that are not JSON arrive in this overload. Forwarding them to the JSON
                // failure handler keeps the chain moving in that case too.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Second step: fetches up to 32 goods for the activity with id 1, caches them for the choice
     * row, then calls getInformFromServer.
     */
    public void getChoiceFromServer(final int type) {
        int page = 1;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("1", "id", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("32", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/activity/activity", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                sharedPreferencesUtil.setHomeChoice("");
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONArray goodsArray = new JSONArray(result.optString("data"));
                            if(goodsArray instanceof JSONArray) {
                                sharedPreferencesUtil.setHomeChoice(result.optString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                getChoiceFromLocal();
                getInformFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                getInformFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Third step: fetches the marquee items from the same banner endpoint with a different
     * position value, then calls getTopFromServer.
     */
    public void getInformFromServer(final int type) {
        int page = 1;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("7", "position", 0);
        httpRequest.setHttpReq("list_order", "orders", 0);
        httpRequest.setHttpReq("asc", "sort", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("999", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/banner/banners", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                sharedPreferencesUtil.setHomeInform("");
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONArray informArray = new JSONArray(result.optString("data"));
                            if(informArray instanceof JSONArray) {
                                sharedPreferencesUtil.setHomeInform(result.optString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getInformFromLocal();

                getTopFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                getTopFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fourth step: sends only a page parameter, caches the top lists, then calls getPopFromServer.
     */
    public void getTopFromServer(final int type) {
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("1", "page", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/checklist/checklist", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                sharedPreferencesUtil.setHomeTop("");
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONArray informArray = new JSONArray(result.optString("data"));
                            if(informArray instanceof JSONArray) {
                                sharedPreferencesUtil.setHomeTop(result.optString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getTopFromLocal();

                getPopFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                getPopFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fifth step: caches the pop blocks, then calls getHotFromServer.
     */
    public void getPopFromServer(final int type) {
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("1", "page", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/popular/popular", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                sharedPreferencesUtil.setHomePop("");
                if(response.optInt("errno") == 0) {
                    try {
                        // Here "result" itself is the array, unlike the other steps, which read
                        // result.data.
                        JSONArray popArray = new JSONArray(response.optString("result"));
                        if(popArray instanceof JSONArray) {
                            sharedPreferencesUtil.setHomePop(response.optString("result"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getPopFromLocal();

                getHotFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                getHotFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Sixth step: caches the hot items, then moves to the goods list, the last step of the chain.
     */
    public void getHotFromServer(final int type) {
        int page = 1;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("8", "position", 0);
        httpRequest.setHttpReq("list_order", "orders", 0);
        httpRequest.setHttpReq("asc", "sort", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("999", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/banner/banners", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                sharedPreferencesUtil.setHomeHot("");
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONArray hotArray = new JSONArray(result.optString("data"));
                            if(hotArray instanceof JSONArray) {
                                sharedPreferencesUtil.setHomeHot(result.optString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getHotFromLocal();
                // Both the success and failure paths reach getGoodsFromServer, which clears the
                // pull-to-refresh state. Without that the spinner would not stop.
                getGoodsFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                getGoodsFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Loads one page of 20 goods. Load and Refresh replace the cached list, More appends. The
     * pager mode is set from total_pages, and the grid is rebuilt from cache.
     */
    public void getGoodsFromServer(final int type) {
        int page = 1;
        if(type == ListDataGetTypeMore){
            // The next page comes from the count already loaded: 40 items → 40 / 20 + 1 = page 3.
            // A partial last page of 45 also gives page 3.
            page = goodsList.size() / 20 + page;
        }

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("2", "position", 0);
        httpRequest.setHttpReq("0", "type", 0);
        httpRequest.setHttpReq("0", "category", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // A final copy, because the callback needs the requested page to compare with total_pages.
        final int currentPage = page;
        client.get("https://api.shop.example/v3/product/products", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The progress dialog and the refresh state are cleared before parsing, so the UI
                // is released even if parsing later throws.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());
                if(response.optInt("errno") == 0){
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONArray requestArray = new JSONArray(result.optString("data"));
                            if(requestArray instanceof JSONArray) {
                                // A Load or Refresh starts goodsJson afresh. A More appends to the
                                // goodsJson that getGoodsLocal last rebuilt from cache.
                                if(type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    goodsJson = new JSONArray();
                                }

                                for(int i = 0; i < requestArray.length(); i++) {
                                    goodsJson.put(requestArray.get(i));
                                }
                                // The combined array is written back as the goods cache, along
                                // with category 0.
                                sharedPreferencesUtil.setQuanGoods(goodsJson.toString());
                                sharedPreferencesUtil.setQuanCategory(0);
                            }

                            // Both pull directions are enabled by default. Once the page just
                            // loaded is at or past total_pages, only pull-down stays, which turns
                            // off load-more.
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject meta = new JSONObject(result.optString("meta"));
                            if(meta instanceof JSONObject) {
                                int totalPage = meta.optInt("total_pages");
                                if(currentPage >= totalPage) {
                                    goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Always re-renders from cache. If errno was non-zero the cache was not touched,
                // so the grid shows the previous items again.
                getGoodsLocal();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Failures only release the dialog and refresh state; goodsList and the cache stay
                // as they were.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Shows a progress dialog, fetches one product's detail, and opens GoodsInfoActivity with the
     * parsed GoodsInfo. On error or failure only the dialog is dismissed.
     */
    private void getGoodsInfo(String goodsId, String regimentation) {
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        // The regimentation value comes from the caller: a banner passes its own, while the top,
        // pop and notification taps pass "1".
        httpRequest.setHttpReq(regimentation, "regimentation", 0);
        httpRequest.setHttpReq(goodsId, "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/product/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();

                CommonUtil.HRLog(response.toString());
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONObject data = new JSONObject(result.optString("data"));
                            if(data instanceof JSONObject) {
                                GoodsInfo goodsInfo = new GoodsInfo();
                                goodsInfo.setParseResponse(data);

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
     * Sends device and screen data and saves the returned app settings to preferences, then
     * decides whether the alipay code button should appear.
     */
    public void getSystemInfoFromServer() {
        String imei = "";
        // Without the phone-state permission the request is asked for with code 1, and this call
        // still goes out with an empty imei. If the permission is later granted,
        // onRequestPermissionsResult sends it again with the real value.
        if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            TelephonyManager phoneManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            imei = phoneManager.getDeviceId();
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("1", "id", 0);
        httpRequest.setHttpReq(imei, "imei", 0);
        // Screen size is sent as width x height in pixels, for example "1080x1920".
        httpRequest.setHttpReq(displayMetrics.widthPixels + "x" + displayMetrics.heightPixels, "screen", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/system/system", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // The ad banner cache is cleared on every successful HTTP response, even when
                // errno is not 0.
                sharedPreferencesUtil.setAdBanner("");
                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONObject data = new JSONObject(result.optString("data"));
                            if(data instanceof JSONObject) {
                                sharedPreferencesUtil.setSearch(data.optString("name"));
                                sharedPreferencesUtil.setLaunchImage(data.optString("startup"));
                                sharedPreferencesUtil.setLaunchUrl(data.optString("startup_url"));
                                sharedPreferencesUtil.setAgreementUrl(data.optString("agreement"));
                                sharedPreferencesUtil.setAboutUrl(data.optString("about_us"));
                                sharedPreferencesUtil.setFeedbackUrl(data.optString("feedback"));
                                // This stored auth value is what the grid's scroll report falls
                                // back to when the user has no token.
                                sharedPreferencesUtil.setAuth(data.optString("auth"));
                                sharedPreferencesUtil.setShareUrl(data.optString("share_url"));
                                sharedPreferencesUtil.setShareTitle(data.optString("share_title"));
                                sharedPreferencesUtil.setShareDesc(data.optString("share_desc"));
                                sharedPreferencesUtil.setShareCopy(data.optString("description"));
                                sharedPreferencesUtil.setChallengeUrl(data.optString("challenge_url"));
                                sharedPreferencesUtil.setQQ(data.optString("qq"));

                                // Loads the launch image synchronously so it is already in the
                                // image loader's cache.
                                ImageLoader.getInstance().loadImageSync(sharedPreferencesUtil.getLaunchImage());

                                alipayCode = data.optString("alipay_code");
                                // An empty code or "#" returns early, so the button stays hidden.
                                // Everything above has already been saved by then.
                                if(alipayCode.length() == 0) {
                                    return;
                                }
                                if(alipayCode.equals("#")) {
                                    return;
                                }

                                // Today is formatted as yyyyMMdd and read as an int, so a later
                                // day always compares greater. The button shows only if today is
                                // after the last day a dialog button was pressed.
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                                int totalDate = Integer.valueOf(format.format(new Date(System.currentTimeMillis())));
                                if(totalDate > sharedPreferencesUtil.getAlipayDate()){
                                    alipayCodeButton.setVisibility(View.VISIBLE);
                                }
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
            }
        });
    }

    //绑定Adapter
    private void setAdapter() {
        // First call creates the adapter over goodsList; later calls only notify, since the
        // adapter already reads that same list.
        if(goodsAdapter == null) {
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        // A new listener replaces the old one on each call. Pull-down restarts the full chain,
        // while pull-up only fetches the next goods page.
        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getBannerFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * Request code for the QR scanner result, kept apart from the login codes 1 to 5 so
     * onActivityResult can tell them apart.
     */
    private static final int REQUEST_CODE = 0;

    private boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Acts only on RESULT_OK. A scan result opens WebActivity when it is a web URL; a login code
     * opens the screen the user tried to reach before logging in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CODE) {
                // Assumes the scanner put its text under "qr_scan_result"; non-web results are
                // ignored.
                Bundle bundle = data.getExtras();
                String result = bundle.getString("qr_scan_result");

                if (isWebUrl(result)) {
                    Intent intent = new Intent(mActivity, WebActivity.class);
                    intent.putExtra("url", result);
                    startActivity(intent);
                }
            } else if(requestCode == INTENT_LOGIN_INVITE) {
                Intent intent = new Intent(mActivity, InviteActivity.class);
                startActivity(intent);
            } else if(requestCode == INTENT_LOGIN_CHALLENGE) {
                Intent intent = new Intent(mActivity, ChallengeActivity.class);
                startActivity(intent);
            } else if(requestCode == INTENT_LOGIN_BANK) {
                Intent intent = new Intent(mActivity, BankActivity.class);
                startActivity(intent);
            } else if(requestCode == INTENT_LOGIN_SHOW) {
                Intent intent = new Intent(mActivity, ShowActivity.class);
                startActivity(intent);
            } else if(requestCode == INTENT_LOGIN_SHOW_FREE) {
                Intent intent = new Intent(mActivity, ShowFreeActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Code 1 answers the phone-state request from getSystemInfoFromServer, and code 2 answers the
     * camera request from the scan button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Once the permission is granted, the system request is sent again with the device
                // id, and its response is handled the same way as in getSystemInfoFromServer.
                String imei = "";
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Checked again before getDeviceId, since the grant result alone is not what
                    // the platform checks when that call is made.
                    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager phoneManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                        imei = phoneManager.getDeviceId();

                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                        HTTPRequest httpRequest = new HTTPRequest();
                        httpRequest.setHttpReq("1", "id", 0);
                        httpRequest.setHttpReq(imei, "imei", 0);
                        httpRequest.setHttpReq(displayMetrics.widthPixels + "x" + displayMetrics.heightPixels, "screen", 10000);

                        AsyncHttpClient client = new AsyncHttpClient();
                        if(ttzApplication.getUserInfo().getToken().length() > 0){
                            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
                        }
                        client.get("https://api.shop.example/v3/system/system", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);

                                sharedPreferencesUtil.setAdBanner("");
                                if(response.optInt("errno") == 0) {
                                    try {
                                        JSONObject result = new JSONObject(response.optString("result"));
                                        if(result instanceof JSONObject) {
                                            JSONObject data = new JSONObject(result.optString("data"));
                                            if(data instanceof JSONObject) {
                                                sharedPreferencesUtil.setSearch(data.optString("name"));
                                                sharedPreferencesUtil.setLaunchImage(data.optString("startup"));
                                                sharedPreferencesUtil.setLaunchUrl(data.optString("startup_url"));
                                                sharedPreferencesUtil.setAgreementUrl(data.optString("agreement"));
                                                sharedPreferencesUtil.setAboutUrl(data.optString("about_us"));
                                                sharedPreferencesUtil.setFeedbackUrl(data.optString("feedback"));
                                                sharedPreferencesUtil.setAuth(data.optString("auth"));
                                                sharedPreferencesUtil.setShareUrl(data.optString("share_url"));
                                                sharedPreferencesUtil.setShareTitle(data.optString("share_title"));
                                                sharedPreferencesUtil.setShareDesc(data.optString("share_desc"));
                                                sharedPreferencesUtil.setShareCopy(data.optString("description"));
                                                sharedPreferencesUtil.setChallengeUrl(data.optString("challenge_url"));
                                                sharedPreferencesUtil.setQQ(data.optString("qq"));

                                                ImageLoader.getInstance().loadImageSync(sharedPreferencesUtil.getLaunchImage());

                                                alipayCode = data.optString("alipay_code");
                                                if(alipayCode.length() == 0) {
                                                    return;
                                                }
                                                if(alipayCode.equals("#")) {
                                                    return;
                                                }

                                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                                                int totalDate = Integer.valueOf(format.format(new Date(System.currentTimeMillis())));
                                                if(totalDate > sharedPreferencesUtil.getAlipayDate()){
                                                    alipayCodeButton.setVisibility(View.VISIBLE);
                                                }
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
                            }
                        });
                    }
                }
                break;
            // After the camera permission dialog, the scanner opens only if the camera is now
            // usable; otherwise nothing happens.
            case 2:
                if(CommonUtil.isCameraCanUse()){
                    Intent scanIntent = new Intent(mActivity, QrcodeActivity.class);
                    startActivityForResult(scanIntent, REQUEST_CODE);
                }
                break;
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, so it closes only through its two buttons. Both
     * copy alipayCode to the clipboard, record today, and hide the home button until a later day.
     */
    public void showAlipayTips() {
        View alipayView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_alipay, null);
        final AlertDialog adialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle).create();
        adialog.setView(alipayView);
        adialog.setCancelable(false);
        adialog.show();

        ImageView closeImageView = (ImageView)alipayView.findViewById(R.id.dialog_alipay_close);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adialog.dismiss();
                ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The copy happens on close as well as on the main button, so the code is on the
                // clipboard whichever one is pressed.
                clipboard.setText(alipayCode);

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                Integer totalDate = Integer.valueOf(format.format(new Date(System.currentTimeMillis())));
                // Stores today as yyyyMMdd; the system response compares against it, so the button
                // stays hidden for the rest of the day.
                sharedPreferencesUtil.setAlipayDate(totalDate);
                alipayCodeButton.setVisibility(View.GONE);
            }
        });
        ImageView alipayButton = (ImageView)alipayView.findViewById(R.id.dialog_alipay_button);
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adialog.dismiss();
                ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(alipayCode);

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                Integer totalDate = Integer.valueOf(format.format(new Date(System.currentTimeMillis())));
                sharedPreferencesUtil.setAlipayDate(totalDate);
                alipayCodeButton.setVisibility(View.GONE);

                // Starts a fixed component of another app in a new task. If that app or activity
                // is missing, the exception is caught and only printed.
                try {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    ComponentName cmp = new ComponentName("com.eg.android.AlipayGphone","com.alipay.mobile.quinox.splash.ShareDispenseActivity");
                    intent.setComponent(cmp);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches pop-up notifications and shows a dialog for each one whose id has not been shown
     * today. Shown ids are kept as a comma-separated string that resets each day.
     */
    public void getNotifyFromServer() {
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("1", "page", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/notification/pop", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());

                if(response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONArray data = new JSONArray(result.optString("data"));
                            if(data instanceof JSONArray) {
                                List<NotifyInfo> list = new ArrayList<NotifyInfo>();
                                for(int i = 0; i < data.length(); i++) {
                                    JSONObject object = new JSONObject(data.optString(i));
                                    if(object instanceof JSONObject) {
                                        NotifyInfo notifyInfo = new NotifyInfo();
                                        notifyInfo.setParseResponse(object);
                                        list.add(notifyInfo);
                                    }
                                }
                                // Parsed items are appended to notifyList rather than replacing
                                // it, and showNotifyTips is passed indexes into this whole list.
                                notifyList.addAll(list);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                Integer totalDate = Integer.valueOf(format.format(new Date(System.currentTimeMillis())));

                // On the first response of a new day the stored id list is emptied, so each
                // notification can show once per day.
                if(totalDate > sharedPreferencesUtil.getNotifyDate()){
                    sharedPreferencesUtil.setNotifyId("");
                    sharedPreferencesUtil.setNotifyDate(totalDate);
                }

                if(notifyList.size() > 0) {
                    String notifyId = sharedPreferencesUtil.getNotifyId();
                    // The stored ids are split once before the loop. New ids are appended by
                    // re-reading the stored string each time, so several new items add up
                    // correctly.
                    String[] idData = notifyId.split(",");
                    for(int i = 0; i < notifyList.size(); i++) {
                        NotifyInfo notifyInfo = notifyList.get(i);

                        // If stored ids are "3,5" and items 5 and 7 arrive, 5 is skipped and 7 is
                        // stored as "3,5,7", giving one dialog.
                        if(!Arrays.asList(idData).contains(notifyInfo.getId() + "")) {
                            notifyId = sharedPreferencesUtil.getNotifyId();
                            if(notifyId.length() == 0) {
                                notifyId = notifyInfo.getId() + "";
                            } else {
                                notifyId += "," + notifyInfo.getId();
                            }
                            sharedPreferencesUtil.setNotifyId(notifyId);

                            // Every unseen notification opens its own dialog, so several new items
                            // stack several dialogs.
                            showNotifyTips(i);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Shows one notification as a dialog that cannot be cancelled, with a square image. Tapping
     * the image closes it and routes by type; types without a branch only close it.
     */
    public void showNotifyTips(int position) {
        final NotifyInfo notifyInfo = notifyList.get(position);

        View notifyView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_notify, null);
        final AlertDialog notifyAdialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle).create();
        notifyAdialog.setView(notifyView);
        notifyAdialog.setCancelable(false);
        notifyAdialog.show();

        ImageView closeImageView = (ImageView)notifyView.findViewById(R.id.dialog_notify_close);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAdialog.dismiss();
            }
        });

        SelectableRoundedImageView buttonImageView = (SelectableRoundedImageView)notifyView.findViewById(R.id.dialog_notify_thumb_imageview);
        buttonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAdialog.dismiss();

                // 2 opens a product, 3 an activity page, 4 a web page, 8 the ad screen; 6, 7, 10
                // and 11 open login-gated screens.
                int type = notifyInfo.getType();

                mActivity.getIntent();
                if(type == 2) {
                    String goods_id = notifyInfo.getGid();
                    getGoodsInfo(goods_id, "1");
                } else if(type == 3) {
                    String title = notifyInfo.getTitle();
                    int activityId = notifyInfo.getActivityId();
                    Intent activityIntent = new Intent(mActivity, ActivityActivity.class);
                    activityIntent.putExtra("activityId", activityId);
                    activityIntent.putExtra("title", title);
                    startActivity(activityIntent);
                } else if(type == 4) {
                    String title = notifyInfo.getTitle();
                    String url = notifyInfo.getUrl();
                    Intent webIntent = new Intent(mActivity, WebActivity.class);
                    webIntent.putExtra("url", url);
                    webIntent.putExtra("title", title);
                    startActivity(webIntent);
                } else if(type == 6) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        // Type 6 uses the challenge login code, so onActivityResult opens
                        // ChallengeActivity after login.
                        startActivityForResult(loginIntent, INTENT_LOGIN_CHALLENGE);
                    } else {
                        Intent challengeIntent = new Intent(mActivity, ChallengeActivity.class);
                        startActivity(challengeIntent);
                    }
                } else if(type == 7) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_BANK);
                    } else {
                        Intent bankIntent = new Intent(mActivity, BankActivity.class);
                        startActivity(bankIntent);
                    }
                } else if(type == 8) {
                    Intent adIntent = new Intent(mActivity, AdActivity.class);
                    startActivity(adIntent);
                } else if(type == 10) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_SHOW);
                    } else {
                        Intent showIntent = new Intent(mActivity, ShowActivity.class);
                        startActivity(showIntent);
                    }
                } else if(type == 11) {
                    if(ttzApplication.getUserInfo().getUid() == 0) {
                        Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                        startActivityForResult(loginIntent, INTENT_LOGIN_SHOW_FREE);
                    } else {
                        Intent showFreeIntent = new Intent(mActivity, ShowFreeActivity.class);
                        startActivity(showFreeIntent);
                    }
                }
            }
        });

        // Just after show() the image has not been laid out and its width is usually 0, so 300 dp
        // is used instead. The height is set equal to the width, which at density 3 makes 900 px.
        int imageWidth = buttonImageView.getWidth();
        if(imageWidth == 0) {
            float density = mActivity.getResources().getDisplayMetrics().density;
            imageWidth = (int)(300.0f * density);
        }
        ViewGroup.LayoutParams layoutParams = buttonImageView.getLayoutParams();
        layoutParams.height = imageWidth;
        buttonImageView.setLayoutParams(layoutParams);

        ImageLoader.getInstance().displayImage(notifyInfo.getThumb(), buttonImageView);
    }

    /**
     * A list adapter over GoodsInfo with a view holder, a detail-opening click per row, and
     * thumbnail loading that tries sized image URLs first.
     */
    private class GoodsListAdapter extends BaseAdapter {
        private List<GoodsInfo> list;

        /**
         * A null list becomes an empty list, so getCount returns 0 instead of throwing.
         */
        private GoodsListAdapter(List<GoodsInfo> list) {
            if (list == null) {
                list = new ArrayList<GoodsInfo>();
            }

            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public GoodsInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // New rows find their child views once and keep them in a holder. Recycled rows take
            // the holder back from the view's tag.
            final ViewHolder holder;
            if(view == null){
                view  = LayoutInflater.from(mActivity).inflate(R.layout.listview_goods_item, null);
                holder = new ViewHolder();
                holder.thumb_imageview = (ImageView)view.findViewById(R.id.goods_item_thumb_imageview);
                holder.title_textview = (TextView)view.findViewById(R.id.goods_item_title_textview);
                holder.fan_textview = (TextView)view.findViewById(R.id.goods_item_fan_textview);
                holder.sale_textview = (TextView)view.findViewById(R.id.goods_item_sale_textview);
                holder.price_textview = (TextView)view.findViewById(R.id.goods_item_price_textview);
                holder.qname_textview = (TextView)view.findViewById(R.id.goods_item_qname_textview);
                holder.qprice_textview = (TextView)view.findViewById(R.id.goods_item_qprice_textview);
                holder.channel_imageview = (ImageView)view.findViewById(R.id.goods_item_channel_imageview);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            // The tag is set on every call, which also attaches the holder to newly inflated rows.
            view.setTag(holder);
            view.setClickable(true);

            // A fresh listener is set each time because a recycled row now shows a different
            // position; it opens the detail with a fixed position value 2.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goodsInfo", getItem(position));
                    bundle.putInt("position", 2);
                    bundle.putInt("location", position);
                    bundle.putInt("category", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            // The thumbnail size asked for is 120 dp, capped at 500 px: 360 px at density 3, and
            // 500 px at density 4.5 instead of 540.
            float dip = getResources().getDisplayMetrics().density;
            int size = (int)(120.0f * dip);
            if(size > 500) {
                size = 500;
            }
            setThumb(getItem(position).getThumb(), size, holder.thumb_imageview);

            // The title starts with six spaces, which leaves room at its start.
            holder.title_textview.setText("      " + getItem(position).getTitle());
            holder.qname_textview.setText(getItem(position).getQname() + "券");
            holder.price_textview.setText("¥" +getItem(position).getPrice());
            holder.price_textview.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
            holder.fan_textview.setText("¥" + getItem(position).getRebate());
            // The sold quantity must be a string of digits; a non-numeric value makes parseInt
            // throw while the row is built.
            holder.sale_textview.setText("销量：" + CommonUtil.getAmount(Integer.parseInt(getItem(position).getSoldQuantity())));
            holder.qprice_textview.setText(getItem(position).getQprice());

            // Channels 1 to 3 each pick an icon; other values leave whatever icon the view already
            // shows.
            switch (getItem(position).getChannel()){
                case 1:
                    holder.channel_imageview.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    holder.channel_imageview.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    holder.channel_imageview.setImageResource(R.drawable.jd_icon);
                    break;
            }

            return view;
        }

        private  class ViewHolder {
            public ImageView thumb_imageview;
            public TextView title_textview;
            public TextView fan_textview;
            public TextView sale_textview;
            public TextView price_textview;
            public TextView qprice_textview;
            public TextView qname_textview;
            public ImageView channel_imageview;
        }

        /**
         * Tries a resized image URL first and, on each failure, tries 10 px smaller until the size
         * fits the computed limit; then it loads the plain URL.
         */
        private void setThumb(final String imageUrl, int size, final ImageView imageView) {
            // Rounds the size up to a multiple of 10: 360 stays 360, 361 becomes 370.
            int baseWidth = (size + 9) / 10 * 10;
            final int tempBaseWidth = baseWidth;
            // The requested size is added to the original URL as a suffix, for example imageUrl +
            // "_360x360.jpg_.webp".
            String tempImageUrl = imageUrl + "_" + baseWidth + "x" + baseWidth + ".jpg_.webp";
            ImageLoader.getInstance().displayImage(tempImageUrl, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                // The limit is half the screen width less 10 dp, capped at 500, minus 40. At 1080
                // px, density 3: (1080 - 30) / 2 = 525, capped to 500, so 460. A size of 360 goes
                // straight to the plain URL, while 500 steps down 490, 480, 470, 460 and then
                // falls back.
                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    float density = getResources().getDisplayMetrics().density;
                    int margin = (int)(10.0f * density);
                    int width = (getResources().getDisplayMetrics().widthPixels - margin) / 2;
                    if(width > 500) {
                        width = 500;
                    }
                    // At or below the limit the plain URL is loaded with no listener, which ends
                    // the chain; above it, a retry 10 px smaller is made, so the number of calls
                    // is bounded.
                    if(tempBaseWidth <= width - 40) {
                        ImageLoader.getInstance().displayImage(imageUrl, imageView);
                    } else {
                        setThumb(imageUrl, tempBaseWidth - 10, imageView);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }
}
