/*
 * Shows a paged list of reward records from the balance-record endpoint, with pull-down to reload
 * and pull-up to append the next page. Every fetch goes through getDetailFromServer, which builds
 * the query, sends it with the user's token and parses the response into WithdrawRecordInfo
 * objects stored in detailList. detailList is the one list the adapter reads, so the callbacks
 * change it and then call setAdapter to refresh the view. The pull mode is set from the server's
 * page count, so pull-up turns off on the last page.
 */
package com.mitavik.taotaozhuan.Activity.Ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.WithdrawRecordInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdRecordActivity extends Activity {

    /**
     * Fetch modes passed to getDetailFromServer: Load is the first fetch and shows a progress
     * dialog, Refresh reloads page one, and More appends the next page; Load and Refresh replace
     * the list, More adds to it.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    private Activity mActivity;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout warnLayout;
    private PullToRefreshListView detailListView;
    private DetailAdapter detailAdapter;
    /**
     * DetailAdapter shares this list by reference, so rows added or cleared here appear once
     * notifyDataSetChanged runs.
     */
    private List<WithdrawRecordInfo> detailList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_record);

        mActivity = this;
        init();

    }

    public void backOnClick(View v){
        this.finish();
    }

    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();


        warnLayout = (LinearLayout) findViewById(R.id.detail_warn_layout);
        detailListView = (PullToRefreshListView) findViewById(R.id.detail_listview);
        // Created before setAdapter so that the adapter wraps this same instance instead of
        // substituting its own empty list.
        detailList = new ArrayList<>();



        setAdapter();

        getDetailFromServer(ListDataGetTypeLoad);
    }

    public void getDetailFromServer(int dataGetType){

        // Only the initial load shows the blocking dialog; pull gestures rely on the list's own
        // refresh indicator.
        if(dataGetType == ListDataGetTypeLoad){
            HRProgressDialog.createDialog(mActivity).show();
        }

        int currentPage = 1;// ListDataGetTypeLoad,ListDataGetTypeRefresh的page都是1
        if(dataGetType == ListDataGetTypeMore){
            // The next page comes from the number of rows held at 20 per page: with 40 rows,
            // 40/20+1 = 3.
            currentPage = detailList.size()/20+1;// detailList.size()/20默认是有效整除，+1即得到下一页
        }

        // Copied into a final local so the response callback can compare it with total_pages.
        final int page = currentPage;

        HTTPRequest httpRequest = new HTTPRequest();

        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(),"uuid", 0);
        httpRequest.setHttpReq("6","type",0);// 记录类型
        httpRequest.setHttpReq(page+"","page",0);
        // page_size must match the 20 used above to compute the next page, or pull-up would
        // request the wrong page.
        httpRequest.setHttpReq("20","page_size",10000);

        String url = "https://api.example/v3/balance/record";

        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is sent only when the stored token is non-empty.
        if(ttzApplication.getUserInfo().getToken().length() > 0){
            client.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog and the pull indicator close first, so they end even when errno is
                // nonzero or the parsing below throws.
                HRProgressDialog.Dismiss();
                detailListView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());

                int error = response.optInt("errno");
                // On a nonzero errno the list stays as it was; only the empty-state view and the
                // adapter are updated below.
                if(error == 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        if(jsonObject instanceof  JSONObject){

                            // result is parsed from its string form into an object whose data
                            // array holds one record per element.
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                            if(jsonArray instanceof  JSONArray){
                                List<WithdrawRecordInfo> newDetailList = new ArrayList<WithdrawRecordInfo>();

                                for(int i = 0; i < jsonArray.length(); i++){
                                    JSONObject object = new JSONObject(jsonArray.getString(i));
                                    if(object instanceof  JSONObject){
                                        WithdrawRecordInfo withdrawRecordInfo = new WithdrawRecordInfo();
                                        withdrawRecordInfo.setParseResponse(object);
                                        newDetailList.add(withdrawRecordInfo);
                                    }
                                }

                                // Old rows are cleared only after the whole page has parsed, so a
                                // parse error keeps the previous list on screen.
                                if(dataGetType == ListDataGetTypeLoad || dataGetType == ListDataGetTypeRefresh){
                                    detailList.clear();
                                }
                                detailList.addAll(newDetailList);

                            }

                            detailListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject meta = new JSONObject(jsonObject.optString("meta"));
                            if(meta instanceof JSONObject){
                                // optInt gives 0 when total_pages is missing, which makes page >=
                                // totalPages true and turns pull-up off.
                                int totalPages = meta.optInt("total_pages");//总页数
                                if(page >= totalPages){
                                    detailListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }else{
                                    detailListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The warning layout is shown whenever no rows are held, after success and failure
                // alike.
                if(detailList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }else{
                    warnLayout.setVisibility(View.GONE);
                }

                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                detailListView.onRefreshComplete();

                if(detailList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }else{
                    warnLayout.setVisibility(View.GONE);
                }

                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A response that isn't JSON goes to the JSON failure handler with a null body, so
                // both failure paths share one cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * The first call creates the adapter and later calls only notify it; each call also replaces
     * the refresh listener, mapping pull-down to Refresh and pull-up to More.
     */
    private void setAdapter(){
        if(detailAdapter == null){
            detailAdapter = new DetailAdapter(detailList);
            detailListView.setAdapter(detailAdapter);
        }else{
            detailAdapter.notifyDataSetChanged();
        }

        detailListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDetailFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDetailFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * 列表视图:奖励记录
     */
    private class DetailAdapter extends BaseAdapter {

        private List<WithdrawRecordInfo> list;

        public DetailAdapter(List<WithdrawRecordInfo> list) {
            // A null list is replaced with an empty one so getCount never dereferences null; here
            // detailList is passed, so the adapter shares it.
            this.list = list == null ? new ArrayList<WithdrawRecordInfo>() : list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public WithdrawRecordInfo getItem(int i) {
            return this.list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // A row view is inflated only when there is none to recycle; a recycled view already
            // carries its ViewHolder in its tag.
            if(view == null){
                view = LayoutInflater.from(mActivity).inflate(R.layout.activity_withdraw_record_item,null);

                viewHolder = new ViewHolder();
                viewHolder.time_textview = (TextView) view.findViewById(R.id.detail_item_time_textview);
                viewHolder.status_textview = (TextView) view.findViewById(R.id.detail_item_status_textview);
                viewHolder.balance_textview = (TextView) view.findViewById(R.id.detail_item_balance_textview);
                viewHolder.alipay_textview = (TextView) view.findViewById(R.id.detail_item_alipay_textview);
                viewHolder.type_textview = (TextView) view.findViewById(R.id.detail_item_type_textview);

            }else{
                viewHolder = (ViewHolder) view.getTag();
            }


            view.setTag(viewHolder);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            viewHolder.time_textview.setText(getItem(i).getTime());
            viewHolder.status_textview.setText(getItem(i).getStats());
            viewHolder.balance_textview.setText("奖励金额："+getItem(i).getBalance());
            viewHolder.alipay_textview.setText("奖励任务："+getItem(i).getTask());
            viewHolder.type_textview.setText("奖励类型："+getItem(i).getType());

            return view;
        }

        private class ViewHolder {
            private TextView time_textview;
            private TextView status_textview;
            private TextView balance_textview;
            private TextView alipay_textview;
            private TextView type_textview;
        }
    }
}
