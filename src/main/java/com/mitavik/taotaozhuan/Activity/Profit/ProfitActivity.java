/*
 * Shows the signed-in user's balance records in a pull-to-refresh list, with a header that holds a
 * banner carousel, a filter button and two totals. onCreate reads the record type and calls init,
 * which builds the header, binds the adapter and calls getBanner. Whether the banner request
 * succeeds or fails, it then starts the first page load of records, so the banner and the records
 * always load in that order. The filter screen returns a type and a time range that replace the
 * query and reload page 1. Pulling down reloads page 1, and pulling up appends the next page.
 * profitRecordList is the one list that every fetch mode changes and the adapter reads.
 */
package com.mitavik.taotaozhuan.Activity.Profit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Main.ActivityActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
import com.mitavik.taotaozhuan.Activity.Main.ManActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanActivity;
import com.mitavik.taotaozhuan.Activity.Main.SaleActivity;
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
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.Model.ProfitRecordInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//收益详情界面
public class ProfitActivity extends Activity{
    /**
     * Supplies the user's token, used for the Authorization header, and the uuid sent with every
     * records request.
     */
    private TtzApplication ttzApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private Activity mActivity;
    /**
     * Shown whenever the record list is empty after a response or a failure, and hidden otherwise.
     */
    private LinearLayout warnLayout;
    private PullToRefreshListView profitRecordListView;
    /**
     * Request code for the filter screen; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int REQUEST_CODE = 0;
    private LinearLayout bannerLayout;
    private HRBanner quanBanner;
    /**
     * The same list object is given to the banner adapter and read by the click listener, so
     * getBanner fills it in place rather than replacing it.
     */
    private List<BannerInfo> bannerList;
    /**
     * Backs ProfitRecordAdapter by reference, so fetches only clear it or append to it and never
     * reassign it.
     */
    private List<ProfitRecordInfo> profitRecordList;
    private ProfitRecordAdapter profitRecordAdapter;
    /**
     * Sent as the "type" query parameter. It comes from the launching intent first, defaulting to
     * 0, and from the filter result later.
     */
    private int recordType = 0;
    /**
     * Both stay null until the filter screen returns, and they are passed to the request
     * unchanged.
     */
    private String startTime;
    private String endTime;
    private TextView total_profit_textview;
    private TextView profit_textview;
    /**
     * Fetch modes: Load shows the progress dialog and replaces the list, Refresh replaces the list
     * without the dialog, and More appends the next page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit);
        Intent intent = getIntent();
        // Falls back to 0 when the launching intent carries no "type" extra.
        recordType = intent.getIntExtra("type",0);
        mActivity = this;
        init();
    }
    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        warnLayout = (LinearLayout) findViewById(R.id.profit_warn_layout);
        profitRecordListView = (PullToRefreshListView) findViewById(R.id.profit_listview);
        profitRecordList = new ArrayList<>();
        //加载头部
        bannerLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_profit_head,null);
        quanBanner = (HRBanner) bannerLayout.findViewById(R.id.profit_head_banner);
        //设置Banner尺寸
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = quanBanner.getLayoutParams();
        // The banner height follows the screen width at a ratio of 1 to 4.6. For example, a width
        // of 1080 px gives 234.78, which is cut to 234 px.
        layoutParams.height = (int) (dm.widthPixels / 4.6);
        quanBanner.setLayoutParams(layoutParams);
        bannerList = new ArrayList<>();
        // Holds bannerList itself, so notifyDataHasChanged after getBanner appends shows the new
        // items.
        HRBannerAdapter bannerAdapter = new HRBannerAdapter<BannerInfo>(bannerList) {

            @Override
            protected void bindTips(TextView tv, BannerInfo mo) {
                // 此处是设置数据
                tv.setText(mo.getTitle());

            }

            @Override
            public void bindImage(ImageView imageView, BannerInfo bean) {
                // 此处是加载图片到控件上。
                ImageLoader.getInstance().displayImage(bean.getThumb(), imageView);
            }
        };
        // 设置Item点击事件
        quanBanner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // The position indexes bannerList directly. This lines up with what is displayed
                // because the adapter shows that same list.
                BannerInfo info = bannerList.get(position);
                getBannerInfo(info);
            }
        });
        // 配置banner
        quanBanner.setBannerAdapter(bannerAdapter);
        //选择类型
        LinearLayout select_layout = (LinearLayout) bannerLayout.findViewById(R.id.profit_head_select_layout);
        select_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity,ProfitTypeActivity.class);
                // The chosen filter comes back through onActivityResult.
                startActivityForResult(intent,REQUEST_CODE);
            }
        });
        total_profit_textview = (TextView) bannerLayout.findViewById(R.id.profit_head_total_profit_textview);
        profit_textview = (TextView) bannerLayout.findViewById(R.id.profit_head_profit_textview);

        // The header is added before setAdapter runs, which older ListView versions require for
        // headers to appear.
        profitRecordListView.getRefreshableView().addHeaderView(bannerLayout);
        //设置适配器
        setAdapter();
        //加载Banner，之后加载用户数据
        getBanner();
    }

    public void backOnClick(View view){
        finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed result leaves the previous filters and the current list untouched.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            recordType = intent.getIntExtra("type",0);
            // Either time extra is null if the filter screen leaves it out.
            startTime = intent.getStringExtra("startTime");
            endTime = intent.getStringExtra("endTime");
            //加载用户数据
            getProfitRecordFromServer(ListDataGetTypeLoad);
        }

    }

    //点击Banner事件 1跳转链接 2赚钱详情 3商品详情
    public void getBannerInfo(BannerInfo info){
        // Type 1 is a link, type 2 opens a detail screen by activityId, and type 3 fetches a
        // product before opening it. Any other type does nothing.
        if (info.getType() == 1){
            // A url with no "http" anywhere in it is treated as a keyword for a fixed screen, and
            // keywords with no match do nothing. Because the check looks for a substring, "https"
            // links also take the web branch.
            if(! info.getUrl().contains("http")){
                if (info.getUrl().equals("invite")){
                    Intent intent = new Intent(mActivity,InviteActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("challenge")){
                    Intent intent = new Intent(mActivity,ChallengeActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("bank")){
                    Intent intent = new Intent(mActivity,BankActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("show")){
                    Intent intent = new Intent(mActivity,ShowActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("show_free")){
                    Intent intent = new Intent(mActivity,ShowFreeActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("money")){
                    Intent intent = new Intent(mActivity,AdActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("jiu")){
                    Intent intent = new Intent(mActivity,QuanActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("sale")){
                    Intent intent = new Intent(mActivity,SaleActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("market")){
                    Intent intent = new Intent(mActivity,MarketActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("woman")){
                    Intent intent = new Intent(mActivity,WomanActivity.class);
                    startActivity(intent);
                }
                else if (info.getUrl().equals("man")){
                    Intent intent = new Intent(mActivity,ManActivity.class);
                    startActivity(intent);
                }
            }
            else {
                //跳转链接
                Intent intent = new Intent(mActivity,WebActivity.class);
                // The web screen gets both the link and the banner title to show.
                intent.putExtra("url",info.getUrl());
                intent.putExtra("title",info.getTitle());
                startActivity(intent);
            }
        }
        else if (info.getType() == 2){
            //赚钱详情
            Intent intent = new Intent(mActivity, ActivityActivity.class);
            // Only the id and the title are passed on, and the target screen loads the rest
            // itself.
            intent.putExtra("activityId",info.getActivityId());
            intent.putExtra("title",info.getTitle());
            startActivity(intent);
        }
        else if (info.getType() == 3){
            //商品详情
            getGoodsInfo(info.getProductId(),info.getRegimentation());
        }

    }

    /**
     * Fetches product detail by id and regimentation while a progress dialog is shown. On errno 0
     * it parses result.data into a GoodsInfo and opens GoodsInfoActivity with that object
     * serialized in the extras. Any other errno, or a failure, only dismisses the dialog.
     */
    private void getGoodsInfo(String productId,String regimentation){
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(regimentation, "regimentation", 0);
        httpRequest.setHttpReq(productId, "id", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only when the token is non-empty, so a guest sends the
        // request without it.
        if (ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());

        }
        client.get("https://api.shop.example/v3/product/detail",httpRequest.getRequestParams(),new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                // An errno of 0 in the body counts as success, whatever the HTTP status was.
                if(response.optInt("errno") == 0){
                    //成功
                    try{
                        // "result" and then "data" are read as strings and parsed again as JSON
                        // objects. A missing or malformed field throws and ends up in the catch
                        // below.
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            JSONObject jsonObjectData = new JSONObject(jsonObject.optString("data"));
                            if (jsonObjectData instanceof JSONObject){
                                GoodsInfo goodsInfo = new GoodsInfo();
                                goodsInfo.setParseResponse(jsonObjectData);
                                Intent intent = new Intent(mActivity,GoodsInfoActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("goodsInfo",goodsInfo);
                                intent.putExtras(bundle);
                                startActivity(intent);

                            }

                        }
                    }catch (Exception e){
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
                // Failures with a text body are sent to the JSON overload with null, so both
                // failure kinds dismiss the dialog the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * Requests one page of up to 999 banners for position 10, sorted ascending by list_order.
     * Every outcome then calls getProfitRecordFromServer in Load mode.
     */
    public void getBanner() {
        // 获取Banner图
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("10", "position", 0);
        httpRequest.setHttpReq("list_order", "orders", 0);
        httpRequest.setHttpReq("asc", "sort", 0);
        httpRequest.setHttpReq("1","page",0);
        httpRequest.setHttpReq("999","page_size",10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());

        }
        client.get("https://api.shop.example/v3/banner/banners",httpRequest.getRequestParams(),new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if(response.optInt("errno") == 0){
                    //成功
                    try{
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            JSONArray jsonArray = new JSONArray(jsonObject.optString("data"));
                            if (jsonArray instanceof JSONArray){
                                List<BannerInfo> list = new ArrayList<BannerInfo>();
                                for (int i = 0; i<jsonArray.length(); i++){
                                    JSONObject jsonObjectItem = new JSONObject(jsonArray.optString(i));
                                    if (jsonObjectItem instanceof JSONObject){
                                        BannerInfo info = new BannerInfo();
                                        info.setParseResponse(jsonObjectItem);
                                        list.add(info);
                                    }
                                }
                                // Appends without clearing. This relies on init calling getBanner
                                // only once.
                                bannerList.addAll(list);
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                // Notifies even after an error or an empty response, then starts the records load
                // in every outcome.
                quanBanner.notifyDataHasChanged();
                //加载用户数据
                getProfitRecordFromServer(ListDataGetTypeLoad);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                //加载用户数据
                getProfitRecordFromServer(ListDataGetTypeLoad);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    //获取用户收益记录
    public void getProfitRecordFromServer(int getType) {
        // Only Load shows the dialog; Refresh and More rely on the pull indicator instead.
        if(getType == ListDataGetTypeLoad){
            HRProgressDialog.createDialog(mActivity).show();
        }
        int setPage = 1;
        if (getType == ListDataGetTypeMore) {
            // The next page number comes from the row count at 20 rows per page. For example, 40
            // rows give 1 + 40/20 = 3.
            setPage = 1 + profitRecordList.size() / 20;
        }
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(),"uuid",0);
        httpRequest.setHttpReq(recordType+"","type",0);
        httpRequest.setHttpReq(startTime,"start_time",0);
        httpRequest.setHttpReq(endTime,"end_time",0);

        httpRequest.setHttpReq(setPage + "", "page", 0);
        // The page size must match the divisor of 20 used for setPage above, or More requests the
        // wrong page.
        httpRequest.setHttpReq("20", "page_size", 10000);
        // A final copy, so the callback can compare it with total_pages.
        final int currentPage = setPage;
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());

        }
        client.get("https://api.shop.example/v3/balance/bill",httpRequest.getRequestParams(),new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                // Ends the pull indicator on every success path, including when errno is not 0.
                profitRecordListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                if(response.optInt("errno") == 0){
                    //成功
                    try{
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            JSONArray jsonArray = new JSONArray(jsonObject.optString("data"));
                            if (jsonArray instanceof JSONArray){
                                List<ProfitRecordInfo> list = new ArrayList<ProfitRecordInfo>();
                                for (int i = 0; i<jsonArray.length(); i++){
                                    JSONObject jsonObjectItem = new JSONObject(jsonArray.optString(i));
                                    if (jsonObjectItem instanceof JSONObject){
                                        ProfitRecordInfo info = new ProfitRecordInfo();
                                        info.setParseResponse(jsonObjectItem);
                                        list.add(info);
                                    }
                                }
                                // The list is cleared only after the new page has parsed. A Load
                                // or Refresh whose parse fails therefore keeps the old rows.
                                if(getType == ListDataGetTypeLoad || getType == ListDataGetTypeRefresh){
                                    profitRecordList.clear();

                                }
                                profitRecordList.addAll(list);
                            }
                            // "amount" fills the total text and "amount_today" fills the second
                            // text in the header.
                            JSONObject jsonObjectStatistics = new JSONObject(jsonObject.optString("statistics"));
                            if (jsonObjectStatistics instanceof JSONObject){
                                total_profit_textview.setText(jsonObjectStatistics.optString("amount"));
                                profit_textview.setText(jsonObjectStatistics.optString("amount_today"));

                            }
                            //分页
                            profitRecordListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject jsonObjectMeta = new JSONObject(jsonObject.optString("meta"));
                            if (jsonObjectMeta instanceof JSONObject) {
                                int pageTotal = jsonObjectMeta.optInt("total_pages");
                                if (currentPage >= pageTotal) {
                                    profitRecordListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    profitRecordListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }else {
                    //失败
                    if(getType == ListDataGetTypeLoad || getType == ListDataGetTypeRefresh){
                        profitRecordList.clear();
                    }
                }
                // The empty-state view is updated after every response, whatever its errno.
                if(profitRecordList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }else{
                    warnLayout.setVisibility(View.GONE);
                }
                // The list was changed in place, so this call just notifies the existing adapter.
                setAdapter();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                profitRecordListView.onRefreshComplete();
                // A network failure keeps the existing rows and only updates the empty-state view.
                if(profitRecordList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }else{
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * The first call creates the adapter over profitRecordList and attaches it, and later calls
     * only notify it. Every call sets a new refresh listener that replaces the previous one.
     */
    private void setAdapter() {
        if (null == profitRecordAdapter) {
            profitRecordAdapter = new ProfitRecordAdapter(profitRecordList);
            profitRecordListView.setAdapter(profitRecordAdapter);
        } else {
            profitRecordAdapter.notifyDataSetChanged();
        }
        // Pulling down reloads page 1 in Refresh mode, and pulling up fetches the next page in
        // More mode.
        profitRecordListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getProfitRecordFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getProfitRecordFromServer(ListDataGetTypeMore);
            }
        });

    }
    /**
     * Reads the shared record list directly, so its rows change only when someone calls
     * notifyDataSetChanged.
     */
    private class ProfitRecordAdapter extends BaseAdapter {
        private List<ProfitRecordInfo> list;
        public ProfitRecordAdapter(List<ProfitRecordInfo> list) {
            // A null list becomes an empty one, though setAdapter always passes profitRecordList.
            this.list = list == null ? new ArrayList<ProfitRecordInfo>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ProfitRecordInfo getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position, so ids are not stable across refreshes.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            view_holder holder = null;

            // A new row inflates its layout and finds each child view once. A recycled row gets
            // the cached holder back from its tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_profit_item, null);
                holder = new view_holder();
                holder.thumb_imageview = (ImageView) convertView.findViewById(R.id.profit_item_thumb_imageview);
                holder.name_textview = (TextView) convertView.findViewById(R.id.profit_item_name_textview);
                holder.amount_textview = (TextView) convertView.findViewById(R.id.profit_item_amount_textview);
                holder. time_textview = (TextView) convertView.findViewById(R.id.profit_item_time_textview);
            } else {
                holder = (view_holder) convertView.getTag();
            }
            // The holder is stored on both paths, so later recycling of this view finds it.
            convertView.setTag(holder);
            convertView.setClickable(true);
            // The row is made clickable with an empty listener, so tapping a row does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // ImageLoader loads the thumbnail by URL into the recycled ImageView, replacing any
            // earlier request for that view.
            ImageLoader.getInstance().displayImage(getItem(i).getThumb(),holder.thumb_imageview);
            holder.name_textview.setText(getItem(i).getName());
            holder.time_textview.setText(getItem(i).getTime());

            holder.amount_textview.setText(getItem(i).getAmount());



            return convertView;
        }

        /**
         * Caches the four child views of a row so getView skips findViewById when it reuses a
         * view.
         */
        private class view_holder {
            private ImageView thumb_imageview;
            private TextView name_textview;
            private TextView amount_textview;
            private TextView  time_textview;

        }

    }
}
