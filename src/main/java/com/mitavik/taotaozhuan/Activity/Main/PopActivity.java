/*
 * Shows a paged grid of goods for one popular-list id passed in the launching intent, fetched from
 * a remote endpoint 20 items at a time. onCreate reads pid and title, then init wires up the
 * title, the search tap and item taps, and starts the first load. getGoodsFromServer sends the
 * request, and its callbacks fill the shared goodsList, adjust the pull mode and call setAdapter.
 * setAdapter creates the adapter once and afterwards only notifies it. Pulling down reloads page 1
 * and replaces the list; pulling up requests the next page and appends to it.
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

public class PopActivity extends Activity {

    /**
     * pid is 0 when the intent carries no "pid" extra; title is both shown in the title bar and
     * sent as the keyword parameter.
     */
    private int pid;
    private String title;

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;
    private LinearLayout searchLayout;
    private TextView titleTextView;

    private PullToRefreshGridView goodsGridView;
    private List<GoodsInfo> goodsList;
    private GoodsGridAdapter goodsAdapter;
    /**
     * The three type codes decide whether the progress dialog shows (Load only), which page is
     * requested (More computes the next page) and whether goodsList is cleared before appending
     * (Load and Refresh).
     */
    private static final int ListDataGetTypeLoad = 1; //第一次加载数据
    private static final int ListDataGetTypeRefresh = 2; //从头刷新数据
    private static final int ListDataGetTypeMore = 3; //更多加载数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop);

        Intent intent = getIntent();
        pid = intent.getIntExtra("pid", 0);
        title = intent.getStringExtra("title");

        mActivity = this;

        init();
    }

    /**
     * 返回点击响应方法
     * @param view v
     */
    public void backOnClick(View view){
        finish();
    }

    //初始化主窗口UI
    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        //标题栏
        titleTextView = (TextView) findViewById(R.id.goods_title_textview);
        titleTextView.setText(title);

        //搜索栏
        searchLayout = (LinearLayout) findViewById(R.id.goods_search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SearchActivity.class);
                startActivity(intent);
            }
        });

        //商品
        goodsGridView = (PullToRefreshGridView) findViewById(R.id.goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes goodsList directly, which works because the adapter was built
                // over this same list object.
                GoodsInfo goodsInfo = goodsList.get(position);

                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // goodsList must exist before setAdapter, since the adapter is constructed over this list
        // and later edits to it reach the grid through notifyDataSetChanged.
        goodsList = new ArrayList<>();
        setAdapter();

        getGoodsFromServer(ListDataGetTypeLoad);
    }

    //从服务器请求商品数据
    public void getGoodsFromServer(final int type) {
        //第一次加载
        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }

        int page = 1;
        //更多数据，则继续加载下一页数据
        if (type == ListDataGetTypeMore) {
            // The next page is derived from the item count by integer division, matching the
            // page_size of 20. For example, with 40 goods loaded, 40/20+1 = 3.
            page = goodsList.size() / 20 + 1;
        }

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(pid + "", "popular_id", 0);
        httpRequest.setHttpReq(title, "keyword", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The Authorization header is added only when the stored token is non-empty, so a request
        // without a token goes out with no header.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // page is copied into a final local so the callback can compare it with total_pages after
        // the response arrives.
        final int currentPage = page;
        httpClient.get("https://api.example/v3/popular/goods", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog and the refresh indicator are stopped on every successful response,
                // even when errno is nonzero, so the grid never stays in its loading state.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());
                //请求数据
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        // result, data and each item are parsed again from their string form.
                        // Content that does not parse throws into the catch below, leaving
                        // goodsList as it was.
                        JSONObject resultObjeect = new JSONObject(response.optString("result"));
                        if (resultObjeect instanceof JSONObject) {
                            //数据列表
                            JSONArray dataArray = new JSONArray(resultObjeect.optString("data"));
                            if (dataArray instanceof JSONArray) {
                                //当前页面数据
                                List<GoodsInfo> pageList = new ArrayList<GoodsInfo>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject pageGoodsObject = new JSONObject(dataArray.optString(i));
                                    if (pageGoodsObject instanceof JSONObject) {
                                        GoodsInfo goodsInfo = new GoodsInfo();
                                        goodsInfo.setParseResponse(pageGoodsObject);
                                        pageList.add(goodsInfo);
                                    }
                                }

                                //所有数据
                                //如果是刷新操作，先清空以前的数据
                                if ((type == ListDataGetTypeLoad) || (type == ListDataGetTypeRefresh)) {
                                    goodsList.clear();
                                }
                                goodsList.addAll(pageList);
                            }

                            //更多处理
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject infoObject = new JSONObject(resultObjeect.optString("meta"));
                            if (infoObject instanceof JSONObject) {
                                int totalPages = infoObject.optInt("total_pages");
                                // When meta has no total_pages, optInt yields 0, and any page
                                // disables pull-up. For example, page 3 with total_pages 3 leaves
                                // only pull-down; page 2 of 3 keeps both.
                                if (currentPage >= totalPages) {
                                    //如果是最后一页，则取消上拉加载更多
                                    goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The grid is refreshed whatever errno was, showing whatever goodsList now holds.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A response body that is not JSON is routed to the JSON failure handler with a
                // null body, so both failure paths do the same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //初始化和更新商品列表
    private void setAdapter() {
        // Only the first call builds the adapter and attaches it; later calls just notify it that
        // the shared list changed.
        if (goodsAdapter == null) {
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        // The refresh listener is set again on every call, including after each response, so it
        // always points the two pull directions at Refresh and More.
        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getGoodsFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }
}
