/*
 * Shows one product's detail screen from the GoodsInfo passed in the launching Intent, refreshes
 * it from the server, and lets the user collect the item, buy it through the Alibaba trade SDK, or
 * share a rendered card to social platforms. Loading runs as a chain: putGoodsInfo sends the
 * item's fields, then getGoodsInfo always follows and rebuilds goodsInfo and the header, then
 * getTaobaoInfo fills the list of description images. Between onResume and onPause a timer fires
 * every seven seconds to flash the newest challenge avatar at a random spot for three seconds. The
 * fields isCollect and collectID are shared between the detail request and the favor button.
 * goodsList and bannerList are the very lists their adapters read, so they are cleared and
 * refilled in place rather than replaced.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.trade.biz.context.AlibcResultType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mofeng.banner.HRBanner;
import com.mofeng.banner.HRBannerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.ChallengeInfo;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;
import com.mitavik.taotaozhuan.zxing.encoding.EncodingHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request is started from the main thread, so the async client delivers its callbacks there
 * and they can update views and fields directly.
 */
public class GoodsInfoActivity extends Activity
{
    /**
     * Same object as this, kept so anonymous listeners and callbacks can pass the activity as a
     * Context.
     */
    private Activity mActivity;

    /**
     * Filled once in init from the passed-in goods, then overwritten by getGoodsInfo after the
     * detail request succeeds.
     */
    TextView       titleTextView, priceTextView, qpriceTextView, fanTextView;   //产品标题、原价、卷后价、佣金

    /**
     * Starts as the object from the Intent extra "goodsInfo". getGoodsInfo replaces it with a
     * freshly parsed one, so when that request succeeds, later favor, order and share actions use
     * the server's values.
     */
    private GoodsInfo goodsInfo;
    /**
     * location, position and category are read from the Intent with default 0. They are only sent
     * with the detail requests when position is greater than 0.
     */
    private int location;
    private int position;
    private int category;
    /**
     * Written from is_collect by getGoodsInfo and getFavorInfo, and set directly after a create or
     * delete succeeds. The favor button reads it to choose between setFavor and deleteFavor.
     */
    private int isCollect;      //0：无收藏，1：已收藏
    /**
     * Taken from collect_id in the detail response. deleteFavor appends it to its request path,
     * which is why setFavor refreshes it through getFavorInfo right after a create.
     */
    private int collectID;      //收藏ID
    /**
     * Overlay holding the latest challenge avatar. getLatestForTimer moves it with random margins,
     * shows it, and hides it three seconds later.
     */
    private LinearLayout latesetView;
    private ImageView latestImageView;
    /**
     * Rebuilt by initTimer on every onResume and discarded by destroyTimer in onPause, because a
     * cancelled Timer or TimerTask cannot be scheduled again.
     */
    private TimerTask task;
    private Timer timer;

    private TtzApplication         ttzApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private PullToRefreshListView  goodsListView;
    /**
     * Created once by setAdapter over the goodsList instance itself and only notified afterwards,
     * so goodsList must keep the same instance for the whole life of the screen.
     */
    private GoodsListAdapter       goodsAdapter;
    private List<String>           goodsList;

    private LinearLayout           favorButton, shareButton, quanButton;
    private TextView               favorTextViw, quanTextViw;
    private ImageView              favorImageView;
    /**
     * Header inflated from activity_goods_info_head and placed above the image list. The banner,
     * title, price, rebate and sales views are all looked up inside it.
     */
    private LinearLayout           bannerLayout;
    private HRBanner               quanBanner;
    /**
     * Backing list of the banner adapter. getGoodsInfo clears and refills it, then calls
     * notifyDataHasChanged.
     */
    private List<String>           bannerList;
    private TextView               totalSoldTextViw;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_info);

        // Every extra except goodsInfo falls back to 0 when absent. init uses goodsInfo without a
        // null check, so the caller must always supply it.
        Intent intent = getIntent();
        goodsInfo = (GoodsInfo)intent.getSerializableExtra("goodsInfo");
        position  = intent.getIntExtra("position",0);
        location  = intent.getIntExtra("location",0);
        category  = intent.getIntExtra("category",0);

        mActivity = this;

        init();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The first tick comes seven seconds after resuming, then one every seven seconds until
        // onPause cancels the timer.
        initTimer();
        timer.schedule(task,7000,7000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stopping here keeps the timer from sending requests while the screen is hidden; onResume
        // builds a fresh timer and task.
        destroyTimer();
    }

    /**
     * Only creates the task and timer; onResume schedules them. The task runs on the timer's own
     * daemon thread, so it does no work there and just posts message 1 to handler, which calls
     * getLatestForTimer on the main thread.
     */
    public void initTimer()
    {
        task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };

        timer = new Timer(true);
    }

    /**
     * Cancels and nulls both objects independently, so a second call, or a call before initTimer,
     * does nothing.
     */
    public void destroyTimer()
    {
        if(timer!=null)
        {
            timer.cancel();
            timer = null;
        }
        if(task!=null)
        {
            task.cancel();
            task=null;
        }
    }

    public void backOnClick(View v)
    {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down the trade SDK once this screen is gone; in this class only the coupon button
        // uses it.
        AlibcTradeSDK.destory();
    }

    /**
     * Wires the bottom buttons, builds the header, attaches the image adapter and only then starts
     * the load chain with putGoodsInfo, so every view the callbacks touch exists before any
     * request is sent.
     */
    private void init()
    {
        ttzApplication = TtzApplication.getInstance();
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);

        goodsListView = (PullToRefreshListView)findViewById(R.id.goods_info_listview);

        goodsList = new ArrayList<>();

        favorButton = (LinearLayout) findViewById(R.id.goods_info_favor_button);
        favorImageView = (ImageView) findViewById(R.id.goods_info_favor_imageview);
        favorTextViw = (TextView) findViewById(R.id.goods_info_favor_textview);
        // One button toggles both ways: with isCollect 0 it creates a collection, otherwise it
        // deletes the one identified by collectID.
        favorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCollect==0)
                {
                    setFavor();
                }
                else
                {
                    deleteFavor();
                }
            }
        });

        shareButton = (LinearLayout) findViewById(R.id.goods_info_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareView();
            }
        });

        quanButton = (LinearLayout) findViewById(R.id.goods_info_quan_button);
        quanTextViw = (TextView) findViewById(R.id.goods_info_quan_textview);
        quanTextViw.setText("领券减"+goodsInfo.getQname());
        quanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the Taoke parameters, then opens the item URL natively in the Taobao
                // client through AlibcTrade.show.
                AlibcTaokeParams taokeParams = new AlibcTaokeParams();
                taokeParams.adzoneid = "YOUR_ADZONE_ID";
                taokeParams.pid = "YOUR_TAOKE_PID";
                taokeParams.subPid = "YOUR_TAOKE_PID";
                taokeParams.extraParams = new HashMap<String, String>();
                taokeParams.extraParams.put("taokeAppkey","YOUR_TAOKE_APPKEY");

                String itemUrl = goodsInfo.getUrl();

                AlibcPage page = new AlibcPage(itemUrl);

                AlibcShowParams showParams = new AlibcShowParams(OpenType.Native, false);
                showParams.setClientType("taobao");

                // Only a pay result leads anywhere: its list of successfully paid orders goes to
                // createOrder. Other result types and failures are ignored.
                AlibcTrade.show(mActivity, page, showParams, taokeParams, null, new AlibcTradeCallback() {
                    @Override
                    public void onTradeSuccess(AlibcTradeResult result) {
                        if(result.resultType== AlibcResultType.TYPEPAY)
                        {
                            createOrder(result.payResult.paySuccessOrders);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {

                    }
                });
            }
        });

        // Inflated with no parent, so the root's layout params are not applied; the view becomes
        // the list header further down.
        bannerLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_goods_info_head, null);

        latesetView = (LinearLayout)bannerLayout.findViewById(R.id.goods_info_lateset_layout);
        latestImageView = (SelectableRoundedImageView) bannerLayout.findViewById(R.id.goods_info_avatar_imageview);

        quanBanner = (HRBanner) bannerLayout.findViewById(R.id.goods_info_head_banner);
        // The banner height is set to the screen width in pixels, making it square on a full-width
        // screen; for example, a 1080 px wide screen gives a 1080 px tall banner.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = quanBanner.getLayoutParams();
        lp.height = displayMetrics.widthPixels;
        quanBanner.setLayoutParams(lp);
        bannerList = new ArrayList<>();

        // The adapter reads bannerList itself, so the banner stays empty until getGoodsInfo fills
        // that list. Tips are blanked, and images are loaded by ImageLoader.
        HRBannerAdapter adapter = new HRBannerAdapter<String>(bannerList) {
            @Override
            protected void bindTips(TextView tv, String imgUri) {
                tv.setText("");
            }
            @Override
            public void bindImage(ImageView imageView, String imgUri) {
                ImageLoader.getInstance().displayImage(imgUri,imageView);
            }
        };

        quanBanner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int index) {}
        });

        quanBanner.setBannerAdapter(adapter);

        // Filled first from the passed-in goods so the header is not blank while requests run;
        // getGoodsInfo later rewrites the same views.
        titleTextView = (TextView) bannerLayout.findViewById(R.id.goods_info_head_title_textview);
        titleTextView.setText(goodsInfo.getTitle());
        qpriceTextView = (TextView) bannerLayout.findViewById(R.id.goods_info_head_qprice_textview);
        qpriceTextView.setText("¥"+goodsInfo.getQprice());
        priceTextView = (TextView) bannerLayout.findViewById(R.id.goods_info_head_price_textview);
        priceTextView.setText("¥"+goodsInfo.getPrice());
        // Setting the flags this way replaces any other paint flags with anti-aliasing plus
        // strike-through, drawing the original price crossed out.
        priceTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
        fanTextView = (TextView) bannerLayout.findViewById(R.id.goods_info_head_fan_textview);
        fanTextView.setText("¥"+goodsInfo.getRebate());
        totalSoldTextViw = (TextView) bannerLayout.findViewById(R.id.goods_info_head_totalsold_textview);
        // getSoldQuantity must hold a decimal integer string here. Otherwise Integer.parseInt
        // throws NumberFormatException, and init does not catch it.
        totalSoldTextViw.setText("月销 "+CommonUtil.getAmount(Integer.parseInt(goodsInfo.getSoldQuantity())));

        // The header is added before setAdapter runs because older ListView versions reject
        // addHeaderView once an adapter is set.
        goodsListView.getRefreshableView().addHeaderView(bannerLayout);

        setAdapter();

        putGoodsInfo();
    }

    /**
     * The first call builds the adapter over goodsList and attaches it; later calls only notify
     * it. That works because the adapter shares goodsList and getTaobaoInfo edits that list in
     * place.
     */
    private void setAdapter()
    {
        if(goodsAdapter==null)
        {
            goodsAdapter = new GoodsListAdapter(goodsList);
            goodsListView.setAdapter(goodsAdapter);
        }
        else
        {
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the passed-in goods fields to the item-info endpoint while a progress dialog shows.
     * The reply is never read: success and both failure callbacks dismiss the dialog and call
     * getGoodsInfo, so the detail load happens whatever this request returns.
     */
    private void putGoodsInfo()
    {
        HRProgressDialog.createDialog(mActivity).show();

        RequestParams params = new RequestParams();
        params.put("item_id", goodsInfo.getId());
        params.put("title", goodsInfo.getTitle());
        params.put("product_url", goodsInfo.getUrl());
        params.put("thumb", goodsInfo.getThumb());
        params.put("item_id", goodsInfo.getId());
        params.put("price", goodsInfo.getPrice());
        params.put("qprice", goodsInfo.getQprice());
        params.put("commission", goodsInfo.getCommission());
        params.put("end_time", goodsInfo.getEnd_time());
        params.put("biz_30_day", goodsInfo.getSoldQuantity());
        params.put("tpwd", goodsInfo.getTpwd());

        AsyncHttpClient client = new AsyncHttpClient();

        client.get("https://api.shop.example/common/common/itemInfo", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                getGoodsInfo();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                getGoodsInfo();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                HRProgressDialog.Dismiss();
                getGoodsInfo();
            }
        });

    }

    /**
     * Created along with the activity on the main thread, so the timer's messages are handled
     * there. Only what == 1 is acted on.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (msg.what == 1) {
                getLatestForTimer();
            }
        }
    };

    /**
     * Fetches the product detail; this is the point where the screen switches from the Intent's
     * data to the server's. A successful HTTP reply always continues to getTaobaoInfo, whatever
     * the errno or parse outcome. An HTTP failure ends the chain after dismissing the dialog.
     */
    private void getGoodsInfo()
    {
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        if(position>0)
        {
            httpRequest.setHttpReq(location + "", "location", 0);
            httpRequest.setHttpReq(position + "", "position", 0);
            httpRequest.setHttpReq(category + "", "category", 0);
        }
        httpRequest.setHttpReq(goodsInfo.getRegimentation(), "regimentation", 0);
        httpRequest.setHttpReq(goodsInfo.getId(), "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header carries the raw token and is left out when the token is empty;
        // the same rule is repeated in every authenticated request below.
        if(ttzApplication.getUserInfo().getToken().length()>0)
        {
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }

        client.get("https://api.shop.example/v3/product/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                if(response.optInt("errno")==0)
                {
                    try
                    {
                        // Expects response.result.data as nested JSON objects. If a level is
                        // missing or not an object, an exception is thrown and caught below,
                        // leaving the header and goodsInfo as they were.
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONObject dataJSON = new JSONObject(result.optString("data"));
                            if(dataJSON instanceof JSONObject) {
                                // getInt is strict: if is_collect or collect_id is missing, the
                                // exception skips everything after it in this block, including the
                                // rebuild of goodsInfo and the banner.
                                isCollect = dataJSON.getInt("is_collect");
                                collectID = dataJSON.getInt("collect_id");
                                if(isCollect==0)
                                {
                                    favorImageView.setImageResource(R.drawable.favor_no_icon);
                                    favorTextViw.setText("点收藏");
                                }
                                else
                                {
                                    favorImageView.setImageResource(R.drawable.favor_yes_icon);
                                    favorTextViw.setText("已收藏");
                                }

                                // A new object replaces the passed-in one instead of updating it,
                                // so every later use of goodsInfo reads only what setParseResponse
                                // took from dataJSON.
                                goodsInfo = new GoodsInfo();
                                goodsInfo.setParseResponse(dataJSON);

                                String url = "";
                                // Cleared and refilled in place because the banner adapter holds
                                // this list; notifyDataHasChanged then redraws the banner.
                                bannerList.clear();
                                for(int i=0;i<goodsInfo.getImages().size();i++) {
                                    url = goodsInfo.getImages().get(i);
                                    bannerList.add(url);
                                }
                                quanBanner.notifyDataHasChanged();

                                titleTextView.setText(goodsInfo.getTitle());
                                qpriceTextView.setText("¥"+goodsInfo.getQprice());
                                priceTextView.setText("¥"+goodsInfo.getPrice());
                                priceTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
                                fanTextView.setText("¥"+goodsInfo.getRebate());
                                totalSoldTextViw.setText("月销 "+CommonUtil.getAmount(Integer.parseInt(goodsInfo.getSoldQuantity())));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Runs after any HTTP success, even when errno is not 0 or parsing failed, using
                // whichever goodsInfo is current at that moment.
                getTaobaoInfo();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // The string-body failure is routed to the JSON variant with a null body, so both
                // failure paths only dismiss the dialog; the same routing is used by the handlers
                // below.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Asks the Taobao description endpoint for the item's description images and loads them into
     * goodsList. The only parameter, data, is a small JSON string; for example, an id of 123 gives
     * {"item_num_id":"123"}.
     */
    private void getTaobaoInfo()
    {
        HRProgressDialog.createDialog(mActivity).show();

        RequestParams params = new RequestParams();
        params.put("data", "{\"item_num_id\":\""+goodsInfo.getId()+"\"}");

        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://hws.m.taobao.com/cache/mtop.wdetail.getItemDescx/4.1/", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();

                CommonUtil.HRLog(response.toString());

                try
                {
                    // The images array is read from response.data. If either level fails to parse,
                    // the exception is caught and goodsList keeps its previous contents, because
                    // the list is only cleared after both levels parse.
                    JSONObject dataObj = new JSONObject(response.optString("data"));
                    if(dataObj instanceof JSONObject)
                    {
                        JSONArray listJSON = new JSONArray(dataObj.optString("images"));
                        if(listJSON instanceof JSONArray) {
                            String url = "";
                            goodsList.clear();
                            for(int i=0;i<listJSON.length();i++) {
                                url = listJSON.optString(i);
                                goodsList.add(url);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Called even after a parse failure. The adapter already exists by now, so this
                // only notifies it.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches the newest challenge with page_size 1. If the general list has an entry, its avatar
     * is shown in latesetView at a random place for three seconds. No progress dialog is shown and
     * failures are ignored, because this runs quietly on every timer tick.
     */
    private void getLatestForTimer()
    {
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("1", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
        {
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }

        client.get("https://api.shop.example/v3/challenge/latest", httpRequest.getRequestParams(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                if(response.optInt("errno")==0)
                {
                    try
                    {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONObject dataJSON = new JSONObject(result.optString("data"));
                            if(dataJSON instanceof JSONObject) {
                                // Only the first element of data.general is used; an empty array
                                // leaves the overlay as it was.
                                JSONArray listJSON = new JSONArray(dataJSON.optString("general"));
                                if(listJSON instanceof JSONArray) {
                                    if(listJSON.length()>0) {
                                        JSONObject infoJSON = new JSONObject(listJSON.optString(0));
                                        ChallengeInfo challengeInfo = new ChallengeInfo();
                                        challengeInfo.setParseResponse(infoJSON);

                                        Random rand = new Random();
                                        // Margins are random pixel offsets: left from 0 to 249 and
                                        // top from 0 to 399, since the bound given to nextInt is
                                        // exclusive.
                                        int marginLeft = rand.nextInt(250);
                                        int marginTop = rand.nextInt(400);

                                        // Copying from the generic params keeps only width and
                                        // height, so any earlier placement rules are dropped and
                                        // the position comes from these margins alone.
                                        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(latesetView.getLayoutParams());
                                        lp.setMargins(marginLeft,marginTop,0,0);
                                        latesetView.setLayoutParams(lp);

                                        // Avatar options use one placeholder for the loading,
                                        // empty and failed cases, cache in memory and on disk, and
                                        // the fade duration of 0 means the image appears without
                                        // animation.
                                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                        builder.showImageOnLoading(R.drawable.avatar_female);
                                        builder.showImageForEmptyUri(R.drawable.avatar_female);
                                        builder.showImageOnFail(R.drawable.avatar_female);

                                        builder.resetViewBeforeLoading(true);
                                        builder.cacheInMemory(true);
                                        builder.cacheOnDisk(true);
                                        builder.considerExifParams(true);
                                        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
                                        builder.bitmapConfig(Bitmap.Config.RGB_565);
                                        builder.delayBeforeLoading(0);
                                        builder.resetViewBeforeLoading(true);
                                        builder.displayer(new FadeInBitmapDisplayer(0));
                                        ImageLoader.getInstance().displayImage(challengeInfo.getAvatar(),latestImageView,builder.build());

                                        latesetView.setVisibility(View.VISIBLE);
                                        // Hides the overlay after 3000 ms; the one-second ticks do
                                        // nothing. With the seven-second timer period, the overlay
                                        // is normally hidden again before the next tick shows it.
                                        new CountDownTimer(3000,1000)
                                        {
                                            @Override
                                            public void onTick(long l)
                                            {

                                            }

                                            @Override
                                            public void onFinish()
                                            {
                                                latesetView.setVisibility(View.GONE);
                                            }
                                        }.start();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Collects the item for the logged-in user. A uid of 0 counts as logged out and opens
     * LoginActivity without sending anything. On errno 0 the item is marked collected and
     * getFavorInfo is called, because the create reply is not parsed and collectID must be fetched
     * before deleteFavor can use it.
     */
    private void setFavor()
    {
        if(ttzApplication.getUserInfo().getUid()==0)
        {
            startActivity(new Intent(mActivity, LoginActivity.class));
            return;
        }

        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(goodsInfo.getId(), "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
        {
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }

        client.post("https://api.shop.example/v3/interest/create", httpRequest.getRequestParams(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();

                CommonUtil.HRLog(response.toString());

                // Any non-zero errno leaves the state and the button unchanged, with no message.
                if(response.optInt("errno")==0)
                {
                    isCollect = 1;
                    getFavorInfo();
                    favorImageView.setImageResource(R.drawable.favor_yes_icon);
                    favorTextViw.setText("已收藏");
                    CommonUtil.showToast(mActivity,"收藏成功");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Removes the collection by putting collectID into the path; for example, collectID 57 makes
     * the path end in /del/57. The value is only meaningful after getGoodsInfo or getFavorInfo has
     * set it. The login check is the same as in setFavor.
     */
    private void deleteFavor()
    {
        if(ttzApplication.getUserInfo().getUid()==0)
        {
            startActivity(new Intent(mActivity, LoginActivity.class));
            return;
        }

        HRProgressDialog.createDialog(mActivity).show();

        String url = "https://api.shop.example/v3/interest/del/"+collectID;

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
        {
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }

        client.delete(url, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();

                CommonUtil.HRLog(response.toString());

                if(response.optInt("errno")==0)
                {
                    // The state is reset locally first and then re-read from the server, which
                    // also rewrites collectID.
                    isCollect = 0;
                    getFavorInfo();
                    favorImageView.setImageResource(R.drawable.favor_no_icon);
                    favorTextViw.setText("点收藏");
                    CommonUtil.showToast(mActivity,"取消成功");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Sends the same detail request as getGoodsInfo but applies only is_collect and collect_id to
     * the favor button. goodsInfo, the banner and the list are left untouched, and no dialog is
     * shown.
     */
    private void getFavorInfo()
    {
        HTTPRequest httpRequest = new HTTPRequest();
        if(position>0)
        {
            httpRequest.setHttpReq(location + "", "location", 0);
            httpRequest.setHttpReq(position + "", "position", 0);
            httpRequest.setHttpReq(category + "", "category", 0);
        }
        httpRequest.setHttpReq(goodsInfo.getRegimentation(), "regimentation", 0);
        httpRequest.setHttpReq(goodsInfo.getId(), "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
        {
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }

        client.get("https://api.shop.example/v3/product/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                CommonUtil.HRLog(response.toString());

                if(response.optInt("errno")==0)
                {
                    try
                    {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if(result instanceof JSONObject) {
                            JSONObject dataJSON = new JSONObject(result.optString("data"));
                            if(dataJSON instanceof JSONObject) {
                                isCollect = dataJSON.getInt("is_collect");
                                collectID = dataJSON.getInt("collect_id");
                                if(isCollect==0)
                                {
                                    favorImageView.setImageResource(R.drawable.favor_no_icon);
                                    favorTextViw.setText("点收藏");
                                }
                                else
                                {
                                    favorImageView.setImageResource(R.drawable.favor_yes_icon);
                                    favorTextViw.setText("已收藏");
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Reports successful payments to the server. It does nothing for a logged-out user (uid 0) or
     * an empty order list. Order numbers are joined with commas, so ["11","22","33"] gives
     * "11,22,33". Because the first-item test checks sn's length, a leading empty entry is
     * skipped: ["","22"] gives "22".
     */
    private void createOrder(List<String> orders)
    {
        if(ttzApplication.getUserInfo().getUid()==0)
        {
            return;
        }

        if(orders.size()==0)
        {
            return;
        }

        String sn = "";

        for(String item:orders)
        {
            if(sn.length()==0)
            {
                sn = item;
            }
            else
            {
                sn+=","+item;
            }
        }

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(),"uuid",0);
        httpRequest.setHttpReq(sn,"sn",0);
        // open_id and nickname come from the Alibaba login session that is current when the
        // payment callback arrives.
        httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().openId,"open_id",0);
        httpRequest.setHttpReq(AlibcLogin.getInstance().getSession().nick,"nickname",0);
        httpRequest.setHttpReq(goodsInfo.getId(),"item_id",10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0)
        {
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }

        // A successful reply is ignored; only an HTTP failure shows a toast.
        client.post("https://api.shop.example/v3/orders/create", httpRequest.getRequestParams(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CommonUtil.showToast(mActivity,"订单提交失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Request code and permission pair used by showShareView to ask for storage access before
     * share images are written.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * saveBitmap uses SD_PATH when external storage is mounted and otherwise appends IN_PATH to
     * the app's files directory. Both paths end in a slash because the file name is concatenated
     * directly.
     */
    private static final String SD_PATH = "/sdcard/fsg/pic/";
    private static final String IN_PATH = "/fsg/pic/";

    /**
     * Opens a bottom sheet holding a share card (thumbnail, title, prices and QR code) and one
     * button per platform. Each button snapshots the card into a bitmap and hands it to ShareSDK,
     * either directly as image data or through a file written by saveBitmap.
     */
    private void showShareView()
    {
        // requestPermissions only starts the prompt and returns at once, so the sheet opens
        // whether or not access is granted.
        int permission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission!= PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(mActivity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
        }

        View modalBox = LayoutInflater.from(mActivity).inflate(R.layout.layout_share, null);
        final BottomSheetDialog adialog = new BottomSheetDialog(mActivity);
        adialog.setContentView(modalBox);
        adialog.setCancelable(true);
        View parent = (View) modalBox.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // measure(0, 0) passes UNSPECIFIED on both axes and yields the content's natural height.
        // Using that as the peek height makes the sheet open fully when shown.
        modalBox.measure(0, 0);
        behavior.setPeekHeight(modalBox.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // The content's parent sits in a CoordinatorLayout, which is why its params can be cast
        // and given top, horizontally centred gravity.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);
        adialog.show();
        // The design_bottom_sheet container can only be found after show. Making its background
        // transparent leaves only the content's own background drawn.
        View container = adialog.getWindow().findViewById(R.id.design_bottom_sheet);
        container.setBackgroundResource(android.R.color.transparent);

        final LinearLayout shareLayout = (LinearLayout) modalBox.findViewById(R.id.share_thumb_layout);
        final ImageView goodsImageView = (ImageView) modalBox.findViewById(R.id.share_goods_imageview);
        ImageLoader.getInstance().displayImage(goodsInfo.getThumb(), goodsImageView);
        final TextView titleTextViw = (TextView) modalBox.findViewById(R.id.share_title_textview);
        titleTextViw.setText(goodsInfo.getTitle());
        final TextView priceTextViw = (TextView) modalBox.findViewById(R.id.share_price_textview);
        priceTextViw.setText("现价 ¥"+goodsInfo.getPrice());
        final TextView qpriceTextViw = (TextView) modalBox.findViewById(R.id.share_qprice_textview);
        qpriceTextViw.setText("券后价 ¥"+goodsInfo.getQprice());
        final ImageView qrcodeImageView = (ImageView)modalBox.findViewById(R.id.share_qrcode_imageview);

        try
        {
            // The QR code encodes getQrcodeURL at 1000 by 1000 pixels. Any exception is caught and
            // leaves the image view empty.
            Bitmap qrBitmap = EncodingHandler.createQRCode(goodsInfo.getQrcodeURL(), 1000,1000,null);
            if(qrBitmap!=null)
            {
                qrcodeImageView.setImageBitmap(qrBitmap);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // This layout shares to WechatMoments, while the timeline layout below shares to Wechat.
        // Both pass the bitmap directly as image data, along with the title and the QR URL.
        LinearLayout shareWxSessionLayout = (LinearLayout) modalBox.findViewById(R.id.share_wx_session_layout);
        shareWxSessionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing cache is enabled only long enough to copy it. createBitmap makes an
                // independent copy, so the snapshot survives disabling the cache, which discards
                // it.
                shareLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
                shareLayout.setDrawingCacheEnabled(false);

                if(bitmap!=null) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    sp.setTitle(goodsInfo.getTitle());
                    sp.setImageData(bitmap);
                    sp.setUrl(goodsInfo.getQrcodeURL());

                    Platform pf = ShareSDK.getPlatform(WechatMoments.NAME);
                    pf.setPlatformActionListener(new PlatformActionListener()
                    {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
                        {
                            CommonUtil.showToast(mActivity,"分享成功！");
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable)
                        {

                        }

                        @Override
                        public void onCancel(Platform platform, int i)
                        {
                            CommonUtil.showToast(mActivity,"分享失败！");
                        }
                    });
                    pf.share(sp);
                }
            }
        });

        LinearLayout shareWxTimelineLayout = (LinearLayout) modalBox.findViewById(R.id.share_wx_timeline_layout);
        shareWxTimelineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
                shareLayout.setDrawingCacheEnabled(false);

                if(bitmap!=null) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    sp.setTitle(goodsInfo.getTitle());
                    sp.setImageData(bitmap);
                    sp.setUrl(goodsInfo.getQrcodeURL());

                    Platform pf = ShareSDK.getPlatform(Wechat.NAME);
                    pf.setPlatformActionListener(new PlatformActionListener()
                    {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
                        {
                            CommonUtil.showToast(mActivity,"分享成功！");
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable)
                        {

                        }

                        @Override
                        public void onCancel(Platform platform, int i)
                        {
                            CommonUtil.showToast(mActivity,"分享失败！");
                        }
                    });
                    pf.share(sp);
                }
            }
        });

        LinearLayout shareQZoneLayout = (LinearLayout) modalBox.findViewById(R.id.share_qzone_layout);
        shareQZoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
                shareLayout.setDrawingCacheEnabled(false);

                if(bitmap!=null)
                {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    // QZone, QQ and Weibo are given a file path instead, so the snapshot is
                    // written to share.jpg first; every such share overwrites the same file.
                    sp.setImagePath(saveBitmap(mActivity,bitmap));

                    Platform pf = ShareSDK.getPlatform(QZone.NAME);
                    pf.setPlatformActionListener(new PlatformActionListener()
                    {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
                        {
                            CommonUtil.showToast(mActivity,"分享成功！");
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable)
                        {

                        }

                        @Override
                        public void onCancel(Platform platform, int i)
                        {
                            CommonUtil.showToast(mActivity,"分享失败！");
                        }
                    });
                    pf.share(sp);
                }
            }
        });

        LinearLayout shareQFriendLayout = (LinearLayout) modalBox.findViewById(R.id.share_qfriend_layout);
        shareQFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
                shareLayout.setDrawingCacheEnabled(false);

                if(bitmap!=null)
                {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    sp.setImagePath(saveBitmap(mActivity,bitmap));

                    Platform pf = ShareSDK.getPlatform(QQ.NAME);
                    pf.setPlatformActionListener(new PlatformActionListener()
                    {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
                        {
                            CommonUtil.showToast(mActivity,"分享成功！");
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable)
                        {

                        }

                        @Override
                        public void onCancel(Platform platform, int i)
                        {
                            CommonUtil.showToast(mActivity,"分享失败！");
                        }
                    });
                    pf.share(sp);
                }
            }
        });

        LinearLayout shareWeiboLayout = (LinearLayout) modalBox.findViewById(R.id.share_weibo_layout);
        shareWeiboLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(shareLayout.getDrawingCache());
                shareLayout.setDrawingCacheEnabled(false);

                if(bitmap!=null)
                {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    // Weibo is the only target that is given text, built from the title, a
                    // purchase-link label and the item URL.
                    sp.setText(goodsInfo.getTitle() + " 购买链接：" + goodsInfo.getUrl());
                    sp.setImagePath(saveBitmap(mActivity,bitmap));

                    Platform pf = ShareSDK.getPlatform(SinaWeibo.NAME);
                    pf.setPlatformActionListener(new PlatformActionListener()
                    {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
                        {
                            CommonUtil.showToast(mActivity,"分享成功！");
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable)
                        {

                        }

                        @Override
                        public void onCancel(Platform platform, int i)
                        {
                            CommonUtil.showToast(mActivity,"分享失败！");
                        }
                    });
                    pf.share(sp);
                }
            }
        });

        // Cancel only dismisses the sheet; the sheet is held nowhere else after this method
        // returns.
        TextView cancelTextViw = (TextView) modalBox.findViewById(R.id.share_cancel_textview);
        cancelTextViw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adialog.dismiss();
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to the fixed file share.jpg and returns its
     * absolute path, or null on an IOException. With storage mounted the file is SD_PATH plus
     * share.jpg; otherwise it is the files directory followed by /fsg/pic/share.jpg.
     */
    public static String saveBitmap(Context context, Bitmap bitmap)
    {
        String fileName;
        String dir;
        File file;

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            dir = SD_PATH;
        }
        else
        {
            dir = context.getApplicationContext().getFilesDir().getAbsolutePath()+IN_PATH;
        }

        try {
            fileName = "share.jpg";
            file = new File(dir + fileName);

            // Parent folders are created only when the file does not exist yet; an existing file
            // is simply overwritten by the stream.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // An IOException from opening, writing, flushing or closing the stream ends in the
            // catch below and a null return.
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();

        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     ** 商品详情图片列表适配器
     */
    private class GoodsListAdapter extends BaseAdapter
    {
        /**
         * Holds the caller's list itself, not a copy, so changes made to goodsList show up after
         * notifyDataSetChanged.
         */
        private List<String> list;

        /**
         * A null list is swapped for an empty one, so getCount and getItem never dereference null.
         */
        private GoodsListAdapter(List<String> list)
        {
            if (list == null)
            {
                list = new ArrayList<>();
            }
            this.list = list;

        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public String getItem(int i)
        {
            return list.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Ids are just positions; the list has no stable ids.
            return i;
        }

        /**
         * Recycles rows through a ViewHolder kept in the view's tag, then loads the image URL for
         * position i with a listener that resizes the image view once the bitmap arrives.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final ViewHolder holder;
            if (view == null)
            {
                view = LayoutInflater.from(mActivity).inflate(R.layout.activity_goods_info_item, null);
                holder = new ViewHolder();
                holder.thumb_imageview = (ImageView)view.findViewById(R.id.goods_info_item_imageview);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            // The tag is set on every call; for a recycled view it is the same holder again.
            view.setTag(holder);
            // Making the row clickable with an empty listener means the row consumes taps and
            // nothing happens on them.
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The listener's view parameter is the image view being loaded, so the size change
            // below applies to the image, not the row.
            ImageLoader.getInstance().displayImage(getItem(i),holder.thumb_imageview,new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // 宽度铺满屏幕，高度按图片比例缩放
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.width = displayMetrics.widthPixels;
                    // For example, a 1080 px screen and a 750 by 1000 bitmap give 1080 / 750 =
                    // 1.44, times 1000 = a row 1440 px tall.
                    lp.height = (int)(((float)lp.width/(float)bitmap.getWidth())*bitmap.getHeight());
                    view.setLayoutParams(lp);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });

            return view;
        }

        /**
         * Caches the image view found in a row so recycled rows skip findViewById.
         */
        private class ViewHolder
        {
            public ImageView thumb_imageview;
        }
    }

}
