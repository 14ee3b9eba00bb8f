/*
 * Shows a paged grid of goods fetched from the interest endpoint with type "1" for the current
 * user's uuid, with pull-down refresh and pull-up load-more. getFavorFromServer is the single
 * loader for all three request kinds. The initial load shows a progress dialog, while refresh and
 * more rely on the grid's own pull indicator. Each response is parsed into a temporary list and
 * merged into goodsList, the empty-state layout is toggled, and setAdapter refreshes the grid.
 * Pull-up stays enabled only while pages remain, and tapping an item opens GoodsInfoActivity with
 * that GoodsInfo.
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

public class FavorActivity extends Activity {

    /**
     * Load clears the list and shows the dialog; Refresh clears it without the dialog; More
     * appends the next page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    private Activity mActivity;
    private TtzApplication ttzApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;

    private LinearLayout warnLayout;
    private PullToRefreshGridView goodsGridView;
    /**
     * Must be changed in place with clear and addAll, never reassigned, because the adapter
     * created in setAdapter keeps this same list.
     */
    private List<GoodsInfo> goodsList;
    private GoodsGridAdapter goodsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favor);
        mActivity = this;

        this.init();
    }

    /**
     * 返回
     */
    public void backOnClick(View view){
        finish();
    }

    /**
     * 初始化
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        warnLayout = (LinearLayout)findViewById(R.id.favor_warn_layout);

        goodsGridView = (PullToRefreshGridView)findViewById(R.id.favor_goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is used directly as an index into goodsList, the list backing
                // the adapter.
                GoodsInfo goodsInfo = goodsList.get(i);
                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        goodsList = new ArrayList<GoodsInfo>();
        setAdapter();
        getFavorFromServer(ListDataGetTypeLoad);

    }

    public void getFavorFromServer(final int type) {
        if(type == ListDataGetTypeLoad){
            HRProgressDialog.createDialog(mActivity).show();
        }

        // 每页 20 条，加载更多时请求下一页
        final int page = type == ListDataGetTypeMore ? goodsList.size() / 20 + 1 : 1;
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq("1", "type", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        client.get("https://api.example/v3/interest/interest", httpRequest.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                // onRefreshComplete ends the pull indicator for refresh and more, and the dismiss
                // call covers the initial load.
                goodsGridView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());

                if(response.optInt("errno") == 0){
                    try{
                        JSONObject resultObject = new JSONObject(response.optString("result"));

                        if(resultObject instanceof JSONObject){
                            JSONArray dataArray = new JSONArray(resultObject.optString("data"));
                            if(dataArray instanceof JSONArray){
                                // Items are collected in tmpList first, so if any element fails to
                                // parse, the exception is caught below and goodsList keeps its
                                // previous contents.
                                List<GoodsInfo> tmpList = new ArrayList<GoodsInfo>();
                                for(int i=0;i<dataArray.length();i++){
                                    JSONObject dataObject = new JSONObject(dataArray.optString(i));
                                    if(dataObject instanceof JSONObject){
                                        GoodsInfo goodsInfo = new GoodsInfo();
                                        goodsInfo.setParseResponse(dataObject);
                                        tmpList.add(goodsInfo);
                                    }
                                }
                                // Only Load and Refresh replace the list; More appends to what is
                                // already shown.
                                if(type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh)
                                    goodsList.clear();
                                goodsList.addAll(tmpList);
                            }

                            // Mode is set before meta is read, so both pulls stay allowed if the
                            // meta object cannot be parsed.
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject metaObject = new JSONObject(resultObject.optString("meta"));
                            if(metaObject instanceof JSONObject){
                                int totalPage = metaObject.optInt("total_pages");
                                // On the last page, for example page 3 with total_pages 3, pull-up
                                // is removed so no further page is requested. A missing
                                // total_pages reads as 0 and also removes it.
                                if(page >= totalPage)
                                    goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                else
                                    goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // The warning layout is shown whenever the list ends up empty, including after a
                // non-zero errno with no earlier data.
                if(goodsList.size() == 0)
                    warnLayout.setVisibility(View.VISIBLE);
                else
                    warnLayout.setVisibility(View.GONE);

                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();

                // On failure the list is left untouched, so earlier pages stay visible and the
                // warning appears only if nothing was loaded before.
                if(goodsList.size() == 0)
                    warnLayout.setVisibility(View.VISIBLE);
                else
                    warnLayout.setVisibility(View.GONE);

                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The adapter is created once and afterwards only notified of changes. The refresh listener is
     * set again on every call, replacing the previous one with the same pair of handlers.
     */
    private void setAdapter(){
        if(goodsAdapter == null){
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        }else {
            goodsAdapter.notifyDataSetChanged();
        }

        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> pullToRefreshBase) {
                getFavorFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> pullToRefreshBase) {
                // Pull-up maps to More, which computes the next page from the current list size.
                getFavorFromServer(ListDataGetTypeMore);
            }
        });
    }
}
