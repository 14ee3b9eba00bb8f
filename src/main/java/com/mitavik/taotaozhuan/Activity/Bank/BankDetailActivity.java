/*
 * Shows a bank account's earnings history: a header with two totals above a pull-to-refresh list
 * of detail rows. At startup the header shows the totals passed in the launching intent, then
 * fresh totals are fetched from the profit endpoint. That request, whether it succeeds or fails,
 * always starts the first page load from the detail endpoint. Pages of 20 rows are merged into
 * detailList, which the adapter shares by reference, so each response changes that list in place
 * and then calls setAdapter to redraw. Pulling down repeats the whole chain, and pulling up
 * fetches the next page.
 */
package com.mitavik.taotaozhuan.Activity.Bank;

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
import com.mitavik.taotaozhuan.Model.BankDetailInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankDetailActivity extends Activity {

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout warnLayout;

    private PullToRefreshListView detailListView;
    private BankDetailAdapter detailAdapter;
    /**
     * Backing list for the adapter. It is only cleared and appended to, never reassigned after
     * init, because BankDetailAdapter keeps this same reference and would stop seeing updates if
     * the field pointed to a new list.
     */
    private List<BankDetailInfo> detailList;

    private LinearLayout detailHeadLayout;
    private TextView balanceTextView,paymentTextView;

    /**
     * Start out as the intent extras and are overwritten by a successful profit response; balance
     * and payment are what the header text views show.
     */
    private String income,balance,payment;

    /**
     * Request kinds for getDetailFromServer. Load shows the progress dialog and asks for page 1,
     * Refresh asks for page 1 without the dialog, and More asks for the page after the rows
     * already held. Load and Refresh clear the list before the new rows are added.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_detail);
        Intent intent=getIntent();
        income=intent.getStringExtra("income");
        balance=intent.getStringExtra("balance");
        payment=intent.getStringExtra("payment");
        mActivity=this;

        // init relies on mActivity being set just above, since it uses it for the preferences
        // helper and for layout inflation.
        init();
    }

    private void init(){
        sharedPreferencesUtil=SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication=TtzApplication.getInstance();

        warnLayout=(LinearLayout)findViewById(R.id.bank_detail_warn_layout);

        detailListView=(PullToRefreshListView)findViewById(R.id.bank_detail_listview);
        detailList=new ArrayList<BankDetailInfo>();
        // The header is inflated without a parent so it can be handed to the list's inner ListView
        // below.
        detailHeadLayout=(LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_bank_detail_head,null);
        balanceTextView=(TextView)detailHeadLayout.findViewById(R.id.bank_detail_balance_textview);
        paymentTextView=(TextView)detailHeadLayout.findViewById(R.id.bank_detail_payment_textview);
        balanceTextView.setText(balance);
        paymentTextView.setText(payment);
        // Added before setAdapter runs, because older Android ListView versions accept header
        // views only before an adapter is attached.
        detailListView.getRefreshableView().addHeaderView(detailHeadLayout);

        setAdapter();
        getBankFrofit();
    }

    public void backOnClick(View view){
        finish();
    }

    /**
     * Loads the summary totals, updates the header, then hands off to the first-page detail load.
     * Pull-down refresh reuses this method, so a refresh also reloads the list through the Load
     * type.
     */
    private void getBankFrofit(){
        HRProgressDialog.createDialog(mActivity).show();

        HTTPRequest httpRequest=new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(),"uuid",10000);
        AsyncHttpClient asyncHttpClient=new AsyncHttpClient();
        // The Authorization header is sent only when the stored token is non-empty.
        if(ttzApplication.getUserInfo().getToken().length()>0){
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        asyncHttpClient.get("https://api.example/v3/bank/profit", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                // Only errno 0 counts as success; any other value leaves the header as it was. The
                // totals come from result.data, with profit_total shown as balance and
                // payment_total as payment.
                if(response.optInt("errno")==0){
                    try{
                        JSONObject jsonObjectResult=new JSONObject(response.optString("result"));
                        if(jsonObjectResult instanceof  JSONObject){
                            JSONObject jsonObjectData=new JSONObject(jsonObjectResult.optString("data"));
                            if(jsonObjectData instanceof JSONObject){
                                income=jsonObjectData.optString("profit_today");
                                balance=jsonObjectData.optString("profit_total");
                                payment=jsonObjectData.optString("payment_total");
                                balanceTextView.setText(balance);
                                paymentTextView.setText(payment);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Placed outside the errno check and the try block, so the detail list still loads
                // when the summary response is an error or fails to parse.
                getDetailFromServer(ListDataGetTypeLoad);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                getDetailFromServer(ListDataGetTypeLoad);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures without a JSON body are forwarded to the JSON overload with a null
                // body, so both kinds of failure share one handling path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches one page of 20 detail rows and merges it into detailList according to type. It then
     * updates the paging mode, the empty-state view and the adapter.
     */
    public void getDetailFromServer(final int type){
        if(type==ListDataGetTypeLoad){
            HRProgressDialog.createDialog(mActivity).show();
        }

        //刷新时重置页数
        int page=1;
        // For More, the page comes from the rows already held: with 40 rows, 40/20+1 gives page 3.
        // Load and Refresh keep page 1.
        if(type==ListDataGetTypeMore){
            page=detailList.size()/20+1;
        }

        HTTPRequest httpRequest=new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(""+page,"page",0);
        httpRequest.setHttpReq("20","page_size",10000);
        AsyncHttpClient asyncHttpClient=new AsyncHttpClient();
        if(ttzApplication.getUserInfo().getToken().length()>0){
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // Copied into a final local so the response callback can compare it with total_pages.
        final int currentPage=page;
        asyncHttpClient.get("https://api.example/v3/bank/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                // Ends the pull-to-refresh indicator whatever the response contains.
                detailListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                if(response.optInt("errno")==0){
                    try{
                        JSONObject jsonObjectResult=new JSONObject(response.optString("result"));
                        if(jsonObjectResult instanceof JSONObject){
                            JSONArray jsonArray=new JSONArray(jsonObjectResult.optString("data"));
                            if(jsonArray instanceof JSONArray){
                                // Rows are parsed into a separate list first, so an exception
                                // partway through the array leaves detailList untouched, neither
                                // cleared nor partly appended.
                                List<BankDetailInfo> newDetailList=new ArrayList<>();
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject jsonObjectItem=new JSONObject(jsonArray.optString(i));
                                    if(jsonObjectItem instanceof JSONObject){
                                        BankDetailInfo bankDetailInfo=new BankDetailInfo();
                                        bankDetailInfo.setParseResponse(jsonObjectItem);
                                        newDetailList.add(bankDetailInfo);
                                    }
                                }

                                //如果是第一次加载或刷新重置Detail列表，清空Detail列表；
                                if(type==ListDataGetTypeLoad || type==ListDataGetTypeRefresh){
                                    detailList.clear();
                                }
                                detailList.addAll(newDetailList);
                            }

                            // Load-more stays on unless meta marks this page as the last. With
                            // total_pages 3, page 3 switches to PULL_FROM_START so only pull-down
                            // remains, while page 2 keeps BOTH. If meta has no total_pages, optInt
                            // gives 0 and any page counts as the last.
                            detailListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject jsonObjectMeta=new JSONObject(jsonObjectResult.optString("meta"));
                            if(jsonObjectMeta instanceof JSONObject){
                                int total_pages=jsonObjectMeta.optInt("total_pages");
                                if(currentPage>=total_pages){
                                    detailListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }else{
                                    detailListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Checked after the merge, so an error response still hides the empty-state view
                // when earlier rows are held.
                if(detailList.size()==0){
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

                if(detailList.size()==0){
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
     * Creates the adapter on the first call and otherwise just notifies it. Because it runs after
     * every detail response, it also sets the refresh listener again each time with the same two
     * handlers.
     */
    private void setAdapter(){
        if(detailAdapter==null){
            detailAdapter=new BankDetailAdapter(detailList);
            detailListView.setAdapter(detailAdapter);
        }else{
            detailAdapter.notifyDataSetChanged();
        }

        detailListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-down goes through getBankFrofit so the header totals are refreshed too. Its
                // chained detail load uses the Load type, which shows the dialog and resets to
                // page 1.
                getBankFrofit();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-up appends the next page, computed from the current row count.
                getDetailFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * Adapter over the shared detail list, with one row per BankDetailInfo showing its type, time
     * and balance.
     */
    private class BankDetailAdapter extends BaseAdapter{

        private List<BankDetailInfo> list;

        public BankDetailAdapter(List<BankDetailInfo> list){
            // A null list is replaced with an empty one so getCount returns 0. A non-null list is
            // kept by reference, which is how the adapter sees changes to detailList.
            this.list=list!=null ? list:new ArrayList<BankDetailInfo>();
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public BankDetailInfo getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflation happens only for a new row; a recycled row reuses the ViewHolder stored as
            // its tag, which saves the findViewById lookups.
            if(convertView==null){
                convertView= LayoutInflater.from(mActivity).inflate(R.layout.activity_bank_detail_item,null);
                viewHolder=new ViewHolder();
                viewHolder.type_textview=(TextView)convertView.findViewById(R.id.bank_detail_item_type_textview);
                viewHolder.time_textview=(TextView)convertView.findViewById(R.id.bank_detail_item_time_textview);
                viewHolder.balance_textview=(TextView)convertView.findViewById(R.id.bank_detail_item_balance_textview);
            }else{
                viewHolder=(ViewHolder)convertView.getTag();
            }
            convertView.setTag(viewHolder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            viewHolder.time_textview.setText(getItem(position).getTime());
            viewHolder.balance_textview.setText(getItem(position).getBalance());
            viewHolder.type_textview.setText(getItem(position).getType());

            return convertView;

        }

        private class ViewHolder{
            private TextView time_textview,balance_textview,type_textview;
        }
    }
}
