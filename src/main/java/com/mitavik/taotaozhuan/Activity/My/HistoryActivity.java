/*
 * Shows the signed-in user's followed goods in a pull-to-refresh grid, 20 per page, and opens a
 * goods detail screen when an item is tapped. init wires the views, creates the empty list and
 * adapter, then starts the first load. getInterestFromServer sends a paged request, and its
 * callback merges the results into goodsList, which the adapter reads directly. A first load or
 * pull-down replaces the list, a pull-up appends to it, and the page total in the reply decides
 * whether pulling up stays enabled.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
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

public class HistoryActivity extends Activity {
    /**
     * These three values are passed as the type argument of getInterestFromServer. They decide
     * whether the progress dialog shows, which page is requested and whether the list is cleared
     * before new items are added.
     */
    static private final int ListDataGetTypeLoad = 1; // 首次加载ListView数据的常量
    static private final int ListDataGetTypeRefresh = 2; // 下拉刷新ListView列表数据的常量
    static private final int ListDataGetTypeMore = 3; // 上拉加载更多ListView数据的常量

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout warnLayout;
    private PullToRefreshGridView goodsGridView;
    private GoodsGridAdapter goodsAdapter;
    /**
     * Backing list shared with goodsAdapter by reference, so changes made here appear in the grid
     * once notifyDataSetChanged runs.
     */
    private List<GoodsInfo> goodsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        //初始化控件
        warnLayout = (LinearLayout) findViewById(R.id.history_warn_layout);
        goodsGridView = (PullToRefreshGridView) findViewById(R.id.history_goods_gridview);
        //初始化依赖于控件
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The click position is used directly as an index into goodsList, so grid
                // positions must match the order of that list.
                GoodsInfo goodsInfo = goodsList.get(position);
                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                // The whole GoodsInfo object goes to GoodsInfoActivity as a Serializable extra
                // under the key "goodsInfo".
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        //初始化其他数据
        goodsList = new ArrayList<GoodsInfo>();
        setAdapter();
        getInterestFromServer(ListDataGetTypeLoad);
    }

    //网络获取关注商品列表
    public void getInterestFromServer(final int type) {
        // Only a pull-up moves past page 1; a first load and a pull-down refresh always ask for
        // the first page.
        int page = 1;
        if (type == ListDataGetTypeLoad) {  //第一次刷新：显示等待状态
            HRProgressDialog.createDialog(mActivity).show();
        }
        if (type == ListDataGetTypeMore) {  //上拉加载：请求页加1
            // The next page comes from how many items are already held, at 20 per page. With 40
            // items the request is page 1 + 40/20 = 3, and with 45 items integer division still
            // gives page 3.
            page = page + goodsList.size() / 20;
        }
        // Copied into a final local so the response callback can compare it with total_pages.
        final int requestPage = page;
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq("2", "type", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The Authorization header is sent only when the stored token is non-empty.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        asyncHttpClient.get("https://api.shop.example/v3/interest/interest", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog and refresh spinner are cleared before parsing, so they stop even
                // when errno is non-zero or parsing throws.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            JSONArray dataJSONArray = new JSONArray(resultObject.optString("data"));
                            if (dataJSONArray instanceof JSONArray) {
                                List newGoodsList = new ArrayList<GoodsInfo>();
                                for (int i = 0; i < dataJSONArray.length(); i++) {
                                    JSONObject jsonObject = new JSONObject(dataJSONArray.optString(i));
                                    if (jsonObject instanceof JSONObject) {
                                        GoodsInfo goodsInfo = new GoodsInfo();
                                        goodsInfo.setParseResponse(jsonObject);
                                        newGoodsList.add(goodsInfo);
                                    }
                                }
                                // The list is cleared only after the new page has parsed, so a
                                // refresh whose parsing throws keeps the old items on screen.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) { //第一次刷新或下拉刷新
                                    goodsList.clear();
                                }
                                goodsList.addAll(newGoodsList);
                            }
                            //根据当前页和总页数设置Mode
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject metaObject = new JSONObject(resultObject.optString("meta"));
                            if (metaObject instanceof JSONObject) {
                                int totalPage = metaObject.optInt("total_pages");
                                // Once the requested page reaches total_pages, only pull-down is
                                // left, so pull-up cannot ask for pages past the end. For example,
                                // page 3 of 3 sets PULL_FROM_START.
                                if (requestPage >= totalPage) {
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
                // The warning layout is shown whenever the list is empty, after both success and
                // failure.
                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text or non-JSON failures are forwarded to the JSON failure handler with a null
                // body, so both failure paths share the same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //设置适配器
    private void setAdapter() {
        // The adapter is created once, on the first call from init. Later calls only notify it,
        // since it already points at goodsList.
        if (goodsAdapter == null) {
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }
        // The refresh listener is attached again on every call. Pull-down maps to a refresh and
        // pull-up maps to a load-more.
        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                //下拉刷新
                getInterestFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                //上拉加载
                getInterestFromServer(ListDataGetTypeMore);
            }
        });
    }
}
