/*
 * Shows the user's paged point-record history in a pull-to-refresh list and links to
 * ExchangeActivity. getRecordFromServer handles three modes. The initial load shows a progress
 * dialog, a pull-down refresh refetches page 1 and replaces the rows, and a pull-up fetches the
 * next page and appends. Success and failure both end by toggling the empty-state layout and
 * calling setAdapter, which creates the adapter once over the shared recordList and afterwards
 * only notifies it. A public static instance lets ExchangeActivity close this screen after a
 * successful exchange.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.content.Intent;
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
import com.mitavik.taotaozhuan.Model.IntegralRecordInfo;
import com.mitavik.taotaozhuan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends Activity {

    /**
     * Assigned in onCreate; ExchangeActivity finishes this screen through it after a successful
     * exchange.
     */
    public static RecordActivity instance = null;

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView exchangeTextView;
    private LinearLayout warnLayout;
    private PullToRefreshListView recordListView;
    private RecordAdapter recordAdapter;
    /**
     * The one list behind the adapter. It is cleared and appended in place and never replaced,
     * because RecordAdapter holds this same reference.
     */
    private List<IntegralRecordInfo> recordList;


    /**
     * Load, Refresh and More are 1, 2 and 3. In getRecordFromServer they decide whether the dialog
     * shows, which page is requested and whether old rows are cleared.
     */
    private static final int ListDataGetTypeLoad = 1; //列表加载类型
    private static final int ListDataGetTypeRefresh = ListDataGetTypeLoad+1; //刷新
    private static final int ListDataGetTypeMore = ListDataGetTypeRefresh+1; //加载更多

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        instance = this;
        mActivity = this;

        init();
    }

    public void backOnClick(View view){
        this.finish();
    }

    private void init(){
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        exchangeTextView = (TextView) findViewById(R.id.record_exchange_textview);
        warnLayout = (LinearLayout) findViewById(R.id.record_warn_layout);
        recordListView = (PullToRefreshListView) findViewById(R.id.record_listview);

        recordList = new ArrayList<IntegralRecordInfo>();
        setAdapter();

        // recordList is created and the adapter bound before the first request, so the response
        // callbacks always have a list and an adapter to update.
        getRecordFromServer(ListDataGetTypeLoad);

        exchangeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity,ExchangeActivity.class));
            }
        });
    }

    public void getRecordFromServer(int type){

        // Only the initial load blocks with the dialog; refresh and load-more rely on the list's
        // own pull indicator. Dismiss is still called in every callback.
        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }

        int page = 1;

        if (type == ListDataGetTypeMore) {
            // The page number comes from the rows held, at 20 per page: 40 rows gives 40/20+1 = 3.
            // Load and Refresh keep page 1.
            page = recordList.size()/ 20+1;
        }

        // Copied to a final local because the anonymous handler below reads it after this method
        // returns.
        final int currentPage = page;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(page+"", "page", 0);
        // The size sent here must match the 20 used in the page calculation above, or load-more
        // would request the wrong page.
        httpRequest.setHttpReq("20", "page_size", 10000);

        String urlString = "https://api.example/v3/integral/record";

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get(urlString, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();

                // Called in every mode so that any pull animation in progress always stops.
                recordListView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());

                int error = response.optInt("errno");
                if (error == 0) {
                    try {
                        // The expected shape is a result object holding a data array of records
                        // and a meta object with total_pages. A missing or malformed field throws
                        // into the catch below.
                        JSONObject dataJsonObject = new JSONObject(response.optString("result"));
                        if (dataJsonObject instanceof JSONObject){
                            JSONArray datas = new JSONArray(dataJsonObject.getString("data"));
                            if (datas instanceof JSONArray) {
                                List<IntegralRecordInfo> recordInfos = new ArrayList<IntegralRecordInfo>();
                                for (int i=0;i<datas.length();i++) {
                                    JSONObject recordJsonObject = new JSONObject(datas.getString(i));
                                    if (recordJsonObject instanceof JSONObject) {
                                        IntegralRecordInfo recordInfo = new IntegralRecordInfo();
                                        recordInfo.setParseResponse(recordJsonObject);
                                        recordInfos.add(recordInfo);
                                    }
                                }

                                // Old rows are cleared only after every record has parsed, so a
                                // parse failure leaves the previous rows on screen. Load-more
                                // skips the clear and appends.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    recordList.clear();
                                }

                                recordList.addAll(recordInfos);
                            }

                            recordListView.setMode(PullToRefreshBase.Mode.BOTH);

                            JSONObject metaJsonObject = new JSONObject(dataJsonObject.optString("meta"));
                            if (metaJsonObject instanceof JSONObject){
                                int totalPage = metaJsonObject.optInt("total_pages");

                                // With total_pages 3, receiving page 3 switches to pull-down only,
                                // so no further page is requested. A missing total_pages reads as
                                // 0 and also turns off pull-up.
                                if (currentPage >= totalPage) {
                                    recordListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }else{
                                    recordListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This runs even when errno is non-zero, so the empty-state layout always reflects
                // the rows actually held.
                if (recordList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                }else{
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();

                recordListView.onRefreshComplete();

                // On failure the rows are left unchanged; only the indicator, the dialog and the
                // empty-state layout are updated.
                if (recordList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                }else{
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure body is routed to the JSON overload with a null body, so
                // cleanup happens in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void setAdapter(){
        // The first call binds the adapter; later calls only notify it, which works because the
        // adapter shares recordList. Every call sets a new refresh listener, replacing the
        // previous one.
        if (recordAdapter == null) {
            recordAdapter = new RecordAdapter(recordList);
            recordListView.setAdapter(recordAdapter);
        }else{
            recordAdapter.notifyDataSetChanged();
        }

        recordListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //load data from server when user loose screen
                getRecordFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //load data from server when user loose screen
                getRecordFromServer(ListDataGetTypeMore);
            }
        });
    }

    private class RecordAdapter extends BaseAdapter{

        private List<IntegralRecordInfo> list;

        public RecordAdapter(List<IntegralRecordInfo> detailList){
            // A null argument gets a fresh empty list. RecordActivity always passes recordList, so
            // changes to it show up here.
            this.list = detailList == null ? new ArrayList<IntegralRecordInfo>() : detailList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public IntegralRecordInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A newly inflated row gets a new ViewHolder; a recycled row reuses the holder stored
            // in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_record_item,null);
                viewHolder = new ViewHolder();
                viewHolder.time_textview = (TextView) convertView.findViewById(R.id.record_item_time_textview);
                viewHolder.status_textview = (TextView) convertView.findViewById(R.id.record_item_status_textview);
                viewHolder.jifen_textview = (TextView) convertView.findViewById(R.id.record_item_jifen_textview);
                viewHolder.type_textview = (TextView) convertView.findViewById(R.id.record_item_type_textview);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Runs for both branches; for a recycled row it stores the same holder again.
            convertView.setTag(viewHolder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            viewHolder.time_textview.setText(getItem(position).getTime());

            // A task value of "0" shows a fixed exchange label; any other task value is shown as
            // it is.
            if (getItem(position).getTask().equals("0")) {
                viewHolder.status_textview.setText("兑换余额");
            }else {
                viewHolder.status_textview.setText(getItem(position).getTask());
            }
            viewHolder.jifen_textview.setText("积分数额："+getItem(position).getIntegral());
            viewHolder.type_textview.setText("积分类型："+getItem(position).getType());

            return convertView;
        }

        /**
         * Caches a row's four TextViews so that findViewById runs only when a row is first
         * inflated.
         */
        private class ViewHolder{
            /**
             * 时间
             */
            private TextView time_textview;

            private TextView status_textview;

            /**
             * 积分数
             */
            private TextView jifen_textview;

            /**
             * 积分类型
             */
            private TextView type_textview;
        }
    }
}
