/*
 * Shows a paged product grid fetched from the products endpoint, with pull-down refresh and
 * pull-up loading. init installs the item click handler, binds the empty goodsList through
 * setAdapter and starts the first load. Every later request comes from the refresh listener that
 * setAdapter registers. getGoodsFromServer parses the JSON result into GoodsInfo objects, then
 * replaces or extends goodsList according to the load type. It switches pull-up loading off on the
 * last page and finally calls setAdapter to redraw the grid. The adapter, the click handler and
 * the paging arithmetic all read the same goodsList, which is changed only inside the response
 * handler.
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

public class WomanActivity extends Activity {

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private PullToRefreshGridView goodsGridView;
    private GoodsGridAdapter goodsAdapter;
    /**
     * Backs the adapter; it is created once in init and afterwards only cleared or appended to, so
     * the adapter always holds this same list instance.
     */
    private List<GoodsInfo> goodsList;

    /**
     * Load type codes: Load is the first fetch and shows a progress dialog, Refresh reloads page 1
     * after a pull down, and More fetches the next page after a pull up.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_woman);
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
                // The tapped item is sent to GoodsInfoActivity as a Serializable extra under the
                // key goodsInfo.
                GoodsInfo info = goodsList.get(position);

                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", info);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Must exist before setAdapter runs, because setAdapter hands this same list to the
        // adapter.
        goodsList = new ArrayList<>();

        setAdapter();

        getGoodsFromServer(ListDataGetTypeLoad);
    }

    public void getGoodsFromServer(final int loadState) {
        // 获取数据 -------------------------------------------------------------------------------------------------------------------------
        if (loadState == ListDataGetTypeLoad)
            HRProgressDialog.createDialog(mActivity).show();


        // Pages start at 1. A More load works out the next page from how many items are held,
        // assuming full pages of 20. For example, 40 items gives page 3, and 45 items also gives
        // page 3 because of integer division.
        int currentPage = 1;
        if (loadState == ListDataGetTypeMore) {
            currentPage += goodsList.size() / 20;
        }

        HTTPRequest request = new HTTPRequest();
        request.setHttpReq("1", "high_comm", 0);
        request.setHttpReq("1", "category", 0);
        request.setHttpReq(currentPage + "", "page", 0);
        // The page size of 20 has to match the divisor used above, or More loads would skip or
        // repeat pages.
        request.setHttpReq("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }

        // Copied into a final local so the response handler can compare it with total_pages.
        final int finalCurrentPage = currentPage;
        client.get("https://shop-api.example/v3/product/products", request.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // The dialog and the refresh indicator are ended before parsing for every load
                // type, although only a Load shows the dialog.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());

                // A non-zero errno skips parsing and leaves goodsList unchanged, but the grid is
                // still refreshed at the end.
                if (response.optInt("errno") == 0) {
                    try {
                        // 获取回来的 result 对象
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            JSONArray dataArray = new JSONArray(resultObject.optString("data"));
                            //存储处理后的 list
                            List<GoodsInfo> list = new ArrayList<>();

                            if (dataArray instanceof JSONArray) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    // 解析回来的 array，得到一个一个的 object
                                    JSONObject dataObject = new JSONObject(dataArray.optString(i));

                                    if (dataObject instanceof JSONObject) {
                                        GoodsInfo info = new GoodsInfo();

                                        info.setParseResponse(dataObject);

                                        list.add(info);
                                    }
                                }

                                // 加载数据和刷新数据，将原先的 List 清空
                                if (loadState == ListDataGetTypeLoad || loadState == ListDataGetTypeRefresh) {
                                    // Load and Refresh replace the list, while More appends to it;
                                    // either change happens only after the whole page has parsed.
                                    goodsList.clear();
                                }

                                // 将处理完的 list 添加到原先列表中
                                goodsList.addAll(list);
                            }

                            //默认设置是上拉刷新
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            // 解析分页的信息
                            JSONObject metaObject = new JSONObject(resultObject.optString("meta"));
                            if (metaObject instanceof JSONObject) {
                                // 总页数
                                int total_pages = metaObject.optInt("total_pages");
                                // 设置是否能继续上拉加载
                                if (finalCurrentPage >= total_pages) {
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

                // Runs after a success, an errno failure or a parse exception, so the grid always
                // shows the current goodsList.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();

                // Network failures keep the existing items and only stop the indicators.
                setAdapter();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text failure responses take the same path as JSON failures.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }


    // 将goodsList数组传入 Adapter， 并设置 loadMore 的事件
    private void setAdapter() {
        // The adapter is created once; later calls only notify it, since goodsList is the instance
        // it was given.
        if (goodsAdapter == null) {
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        // The listener is installed again on every call and replaces the previous one with one
        // that behaves the same way.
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
