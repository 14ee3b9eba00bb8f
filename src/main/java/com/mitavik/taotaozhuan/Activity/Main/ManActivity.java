/*
 * Shows a paged grid of goods fetched with fixed filters; tapping an item opens its details. init
 * sets up the grid and item clicks, then requests the first page. getGoodsFromServer serves
 * initial load, pull-down refresh and pull-up load-more, all writing into the shared goodsList
 * that the adapter displays. setAdapter notifies the adapter and re-attaches the pull listeners,
 * and total_pages from each response decides whether pull-up stays available.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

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
 * 高返男装
 * Same paging as the general goods list, with fixed filters high_comm 1 and category 2.
 */
public class ManActivity extends Activity {

    /**
     * Lets the anonymous listeners and response handlers refer to the Activity as a Context.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private PullToRefreshGridView goodsGridView;

    private GoodsGridAdapter goodsAdapter;
    /**
     * The adapter keeps this list from its first setAdapter call; later updates clear or append to
     * it in place.
     */
    private List<GoodsInfo> goodsList;

    /**
     * Load shows the progress dialog and replaces the list, Refresh replaces it without a dialog,
     * and More appends the next page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_man);
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }

    private void init() {

        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        goodsGridView = (PullToRefreshGridView) findViewById(R.id.goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens GoodsInfoActivity with the tapped item, passed as a Serializable extra
                // keyed "goodsInfo".
                GoodsInfo goodsInfo = goodsList.get(position);
                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Must exist before setAdapter, which hands it to the adapter and registers the pull
        // listeners.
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
            // Page size is 20, so 20 loaded items give 20/20+1 = 2 and 35 items give 1+1 = 2.
            pageIndex = goodsList.size()/20 + 1;
        }

        // 请求
        HTTPRequest httpReq = new HTTPRequest();
        httpReq.setHttpReq("" + 1 , "high_comm", 0);
        httpReq.setHttpReq("" + 2 , "category", 0);
        httpReq.setHttpReq("" + pageIndex , "page", 0);
        httpReq.setHttpReq("" + 20, "page_size", 10000);

        // Made final so the response callback can compare it with total_pages.
        final int currentPage = pageIndex;
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is attached only when the stored token is non-empty.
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

                // When errno is nonzero nothing is parsed and the list keeps its contents.
                if(response.optInt("errno") == 0) {

                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject) {

                            JSONArray jsonArray = new JSONArray(jsonObject.optString(("data")));
                            if (jsonArray instanceof JSONArray) {
                                // New items are collected first so Load or Refresh clears the old
                                // list only after the full page has parsed.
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
                                    // Only Load and Refresh reach this clear; More appends to the
                                    // existing items.
                                    goodsList.clear();
                                }
                                goodsList.addAll(goodsInfoList_add);
                            }

                            // 有更多
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);

                            // If "meta" cannot be parsed, the catch keeps the BOTH mode set just
                            // above.
                            jsonObject = new JSONObject(jsonObject.optString("meta"));
                            if (jsonObject instanceof JSONObject) {

                                // A missing total_pages reads as 0 and disables pull-up; page 1 of
                                // 4 keeps BOTH, while page 4 of 4 allows only pull-down.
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

                // Always notifies the adapter, so the grid redraws even when errno was nonzero.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // 加载框关闭
                HRProgressDialog.Dismiss();

                // 刷新关闭
                goodsGridView.onRefreshComplete();

                // On failure the loaded items stay, and only the dialog and the pull indicator are
                // stopped.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes string-bodied failures into the JSON failure handler for the same
                // cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // 设置适配器
    private void setAdapter(){

        // The first call binds the adapter to goodsList; later calls only notify it.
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
                // Pull-down requests page 1 again and replaces the list.
                getGoodsFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Pull-up requests the next page after the items already loaded.
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }
}
