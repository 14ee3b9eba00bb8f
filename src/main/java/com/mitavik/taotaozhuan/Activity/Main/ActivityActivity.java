/*
 * Shows one platform activity: a header description and a paged grid of its goods, both fetched
 * from the server using the activity id and title passed in the starting Intent. onCreate reads
 * the extras, then init wires the views and starts two independent GET requests: one for the
 * activity detail and one for the first page of goods. getGoodsFromServer serves three request
 * types (initial load, pull-down refresh and pull-up load-more), all sharing goodsList, which the
 * grid adapter displays. setAdapter both refreshes the grid and re-registers the pull listeners
 * that call back into getGoodsFromServer.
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
 * 平台活动
 */
public class ActivityActivity extends Activity {

    /**
     * Holds this Activity so the anonymous listeners and HTTP handlers can pass it as a Context,
     * where a bare this would mean the listener itself.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView titleTextView;
    private TextView headTitleTextView;
    private PullToRefreshGridView goodsGridView;
    private LinearLayout warnLayout;

    /**
     * Created once on the first setAdapter call; later calls only notify it of changes.
     */
    private GoodsGridAdapter goodsAdapter;
    /**
     * Handed to the adapter on first use and afterwards only cleared or appended to, never
     * reassigned, so the grid and click handler index the same items.
     */
    private List<GoodsInfo> goodsList;

    /**
     * Sent as the "id" parameter of both the detail request and the goods request.
     */
    private int activityId;
    private String title;

    /**
     * Request kinds for getGoodsFromServer: Load shows the progress dialog and replaces the list,
     * Refresh replaces it silently, and More appends the next page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity);
        Intent intent = getIntent();
        // Falls back to 0 when the starting Intent carries no "activityId" extra.
        activityId = intent.getIntExtra("activityId", 0);
        title = intent.getStringExtra("title");
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }

    private void init() {

        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        titleTextView = (TextView) findViewById(R.id.activity_title_textview);
        titleTextView.setText(title);
        headTitleTextView = (TextView) findViewById(R.id.activity_head_title_textview);
        warnLayout = (LinearLayout) findViewById(R.id.activity_warn_layout);

        goodsGridView = (PullToRefreshGridView) findViewById(R.id.activity_goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes goodsList directly, so the list must match what the
                // adapter is showing.
                GoodsInfo goodsInfo = goodsList.get(position);
                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                // The tapped item travels to GoodsInfoActivity as a Serializable extra under the
                // key "goodsInfo".
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The list must exist before setAdapter runs, because the adapter is built around it and
        // the pull listeners are attached there.
        goodsList = new ArrayList<>();
        setAdapter();

        // The two requests run concurrently and may finish in either order; each callback updates
        // only its own views.
        getActivityFromServer();
        getGoodsFromServer(ListDataGetTypeLoad);
    }

    public void getActivityFromServer() {

        HTTPRequest httpReq = new HTTPRequest();
        httpReq.setHttpReq("" + activityId, "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only when the stored token is non-empty; otherwise the
        // request goes out without it.
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/activity/detail", httpReq.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                CommonUtil.HRLog(response.toString());
                // Runs on every successful HTTP response, before errno is checked, and stores an
                // empty ad-banner value.
                sharedPreferencesUtil.setAdBanner("");

                if(response.optInt("errno") == 0) {
                    try {
                        // "result" is read as a string and parsed again; if the key is absent,
                        // optString yields an empty string, the constructor throws, and the catch
                        // below leaves the header text unchanged.
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject) {

                            jsonObject = new JSONObject(jsonObject.optString(("data")));
                            if (jsonObject instanceof JSONObject) {

                                // Only the "description" field of result.data is used, and it
                                // fills the header line above the grid.
                                headTitleTextView.setText(jsonObject.optString("description"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failed detail request changes nothing on screen and leaves the header text as the
            // layout set it.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public void getGoodsFromServer(int type) {

        // Load and Refresh always ask for page 1; only More derives a later page.
        int pageIndex = 1;

        // 加载框
        if(type == ListDataGetTypeLoad){
            // Only the initial load shows the dialog, yet every response handler dismisses it.
            HRProgressDialog.createDialog(mActivity).show();
        }

        // 加载更多
        if(type == ListDataGetTypeMore){
            // With a page size of 20, 40 items give 40/20+1 = 3, and a partial 45 items also give
            // 2+1 = 3, so the last full page decides the next one.
            pageIndex = goodsList.size()/20 + 1;
        }

        // 请求
        HTTPRequest httpReq = new HTTPRequest();
        httpReq.setHttpReq("" + activityId , "id", 0);
        httpReq.setHttpReq("" + pageIndex , "page", 0);
        httpReq.setHttpReq("" + 20, "page_size", 10000);

        // Captured as final so the response handler can compare it with total_pages.
        final int currentPage = pageIndex;
        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.shop.example/v3/activity/activity", httpReq.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // 加载框关闭
                HRProgressDialog.Dismiss();

                // 刷新关闭
                goodsGridView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());

                // Any nonzero errno skips parsing entirely, so the list keeps its previous
                // contents.
                if(response.optInt("errno") == 0) {

                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject) {

                            JSONArray jsonArray = new JSONArray(jsonObject.optString(("data")));
                            if (jsonArray instanceof JSONArray) {
                                // New items are collected separately so that Load or Refresh
                                // clears the old list only after the whole page has parsed.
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
                                    goodsList.clear();
                                }

                                // For More the new page is appended after the existing items,
                                // which keeps the size/20 page calculation consistent.
                                goodsList.addAll(goodsInfoList_add);
                            }

                            // 有更多
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);

                            // If "meta" is missing or unparsable, the JSONException is caught and
                            // the mode set just above stays BOTH.
                            jsonObject = new JSONObject(jsonObject.optString("meta"));
                            if (jsonObject instanceof JSONObject) {

                                // A missing total_pages reads as 0, so currentPage >= 0 and
                                // pull-up is turned off. For example, page 2 of 5 keeps BOTH,
                                // while page 5 of 5 allows pull-down only.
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

                // The warning layout appears whenever the list ends up empty, including a first
                // load that returned a nonzero errno.
                if(goodsList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }else {
                    warnLayout.setVisibility(View.GONE);
                }

                // Notifies the existing adapter so the grid redraws from the updated list.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // 加载框关闭
                HRProgressDialog.Dismiss();

                // 刷新关闭
                goodsGridView.onRefreshComplete();

                // On failure the list is left as it was, so earlier pages stay visible and the
                // warning shows only if nothing was ever loaded.
                if(goodsList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }else {
                    warnLayout.setVisibility(View.GONE);
                }

                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes non-JSON failure bodies into the JSON failure path so the dialog, the
                // refresh indicator and the warning layout are handled the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // 设置适配器
    private void setAdapter(){

        // The first call binds the adapter to goodsList; every later call only signals that the
        // list changed.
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
                // Pulling down reloads page 1 and replaces the list.
                getGoodsFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Pulling up requests the page after the items already loaded; it is reachable
                // only while the mode is BOTH.
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }
}
