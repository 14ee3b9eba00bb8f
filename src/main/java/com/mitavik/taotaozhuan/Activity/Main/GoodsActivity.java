/*
 * Shows a paged grid of goods for one category chosen by the caller, with a search bar that opens
 * the search screen. onCreate maps the integer "category" extra to a fixed title, then init wires
 * the views and requests the first page. getGoodsFromServer handles initial load, pull-down
 * refresh and pull-up load-more over the shared goodsList, and uses total_pages from the response
 * to decide whether pull-up stays enabled. setAdapter notifies the grid and re-attaches the pull
 * listeners that call back into getGoodsFromServer.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Adapter.GoodsGridAdapter;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品列表
 */
public class GoodsActivity extends Activity {

    /**
     * Kept so anonymous listeners and response handlers can use the Activity as their Context.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView titleTextView;
    private PullToRefreshGridView goodsGridView;
    private LinearLayout searchLayout;

    private GoodsGridAdapter goodsAdapter;
    /**
     * Bound to the adapter on first use and afterwards only cleared or appended to, never
     * replaced.
     */
    private List<GoodsInfo> goodsList;

    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    /**
     * Sent unchanged as the "category" request parameter, and also used to choose the title.
     */
    private int category;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        // Defaults to 0 when the Intent has no "category" extra.
        category = getIntent().getIntExtra("category", 0);
        // Only the values 1 through 10 have a title; any other value, including the default 0,
        // leaves title null while the request still sends that category.
        switch (category){
            case 1:
                title = "女装";
                break;
            case 2:
                title = "男装";
                break;
            case 3:
                title = "内衣";
                break;
            case 4:
                title = "美妆";
                break;
            case 5:
                title = "居家";
                break;
            case 6:
                title = "母婴";
                break;
            case 7:
                title = "食品";
                break;
            case 8:
                title = "鞋包";
                break;
            case 9:
                title = "数码";
                break;
            case 10:
                title = "其他";
                break;
        }
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }

    private void init() {

        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        titleTextView = (TextView) findViewById(R.id.goods_title_textview);
        titleTextView.setText(title);

        searchLayout = (LinearLayout) findViewById(R.id.goods_search_layout);
        // Tapping the search bar opens SearchActivity and leaves this list as it is.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity,SearchActivity.class);
                startActivity(intent);
            }
        });

        goodsGridView = (PullToRefreshGridView) findViewById(R.id.goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is read straight from goodsList, so it relies on the grid
                // showing that list in the same order.
                GoodsInfo goodsInfo = goodsList.get(position);
                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The list is created before setAdapter so the adapter wraps it and the pull listeners get
        // attached.
        goodsList = new ArrayList<>();
        setAdapter();

        getGoodsFromServer(ListDataGetTypeLoad);
    }

    public void getGoodsFromServer(int type) {

        int pageIndex = 1;

        // 加载框
        if(type == ListDataGetTypeLoad){
            HRProgressDialog.createDialog(mActivity).show();
        }

        // 加载更多
        if(type == ListDataGetTypeMore){
            // Twenty items per page: 60 loaded items give 60/20+1 = 4, so load-more asks for page
            // 4.
            pageIndex = goodsList.size()/20 + 1;
        }

        // 请求
        HTTPRequest httpReq = new HTTPRequest();
        // Fixed "position" 2 and "type" 0 are sent with every goods request from this screen.
        httpReq.setHttpReq("" + 2 , "position", 0);
        httpReq.setHttpReq("" + 0 , "type", 0);
        httpReq.setHttpReq("" + category , "category", 0);
        httpReq.setHttpReq("" + pageIndex , "page", 0);
        httpReq.setHttpReq("" + 20, "page_size", 10000);

        // Copied into a final local so the response handler can compare it against total_pages.
        final int currentPage = pageIndex;
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is sent as the Authorization header only when it is non-empty.
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/product/products", httpReq.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // 加载框关闭
                HRProgressDialog.Dismiss();

                // 刷新关闭
                goodsGridView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());

                // A nonzero errno skips parsing, so the current items stay and only the adapter
                // notification runs.
                if(response.optInt("errno") == 0) {

                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject) {

                            JSONArray jsonArray = new JSONArray(jsonObject.optString(("data")));
                            if (jsonArray instanceof JSONArray) {
                                // Items are gathered into a separate list so a Load or Refresh
                                // clears the shown list only once the whole page has parsed.
                                List<GoodsInfo> goodsInfoList_add = new ArrayList<GoodsInfo>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject_data = new JSONObject(jsonArray.optString(i));
                                    if (jsonObject_data instanceof JSONObject) {
                                        GoodsInfo goodsInfo = new GoodsInfo();
                                        goodsInfo.setParseResponse(jsonObject_data);
                                        goodsInfoList_add.add(goodsInfo);
                                    }
                                }
                                // 加载框和刷新下，清空list
                                if(type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh){
                                    // Load and Refresh replace the list; More falls through and
                                    // appends.
                                    goodsList.clear();
                                }
                                goodsList.addAll(goodsInfoList_add);
                            }

                            // 有更多
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);

                            // If "meta" cannot be parsed, the exception is caught and the BOTH
                            // mode set just above remains.
                            jsonObject = new JSONObject(jsonObject.optString("meta"));
                            if (jsonObject instanceof JSONObject) {

                                // When total_pages is absent it reads as 0, which disables
                                // pull-up. For example, page 3 of 3 gives PULL_FROM_START, while
                                // page 1 of 3 keeps BOTH.
                                int total = jsonObject.optInt("total_pages");
                                if(currentPage >= total){
                                    // 没有更多
                                    goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }else {
                                    // 有更多
                                    goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs for every successful response, parsed or not, so the grid reflects whatever
                // the list now holds.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // 加载框关闭
                HRProgressDialog.Dismiss();

                // 刷新关闭
                goodsGridView.onRefreshComplete();

                // A failed request keeps all loaded items and only stops the dialog and the pull
                // indicator.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends failures with non-JSON bodies through the JSON failure handler above so
                // their cleanup is identical.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // 设置适配器
    private void setAdapter(){

        // Creates the adapter around goodsList on the first call; later calls just notify it.
        if(goodsAdapter == null){
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        }else {
            goodsAdapter.notifyDataSetChanged();
        }

        // 下拉刷新、上拉加载更多
        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Pull-down asks for page 1 again and replaces the current items.
                getGoodsFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Pull-up loads the page after the current items; it only fires while the mode is
                // BOTH.
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }
}
