/*
 * Shows the user's withdrawal history in a pull-to-refresh list, fetched in pages of 20 with type
 * "2". getDetailFromServer is the single loader. The initial load (with a progress dialog) and
 * pull-down refresh replace detailList, while pull-up appends the next page. Each response or
 * failure updates detailList, toggles the empty-state layout and calls setAdapter. setAdapter
 * creates the adapter once over that same list and afterwards only notifies it. The server's
 * total_pages decides whether pull-up stays available.
 */
package com.mitavik.taotaozhuan.Activity.Profit;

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

public class WithdrawRecordActivity extends Activity {

    /**
     * Request kinds for getDetailFromServer. Load shows the dialog and replaces the list, Refresh
     * replaces it without the dialog, and More appends the next page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    private Activity mActivity;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout warnLayout;
    private PullToRefreshListView detailListView;
    /**
     * The adapter wraps this same list instance. It must be changed in place with clear and
     * addAll, not reassigned, or the adapter keeps showing the old rows.
     */
    private List<WithdrawRecordInfo> detailList;
    private DetailAdapter detailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record);
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        warnLayout = (LinearLayout) findViewById(R.id.detail_warn_layout);
        detailListView = (PullToRefreshListView) findViewById(R.id.detail_listview);
        detailList = new ArrayList<WithdrawRecordInfo>();
        setAdapter();

        getDetailFromServer(ListDataGetTypeLoad);
    }


    public void getDetailFromServer(final int type) {
        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }
        // Load and Refresh always request page 1.
        int page = 1;
        if (type == ListDataGetTypeMore) {
            // The next page is derived from the rows already held, assuming earlier pages were
            // full. For example, 40 rows gives 1 + 40/20 = page 3.
            page = 1 + detailList.size() / 20;
        }

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq("2", "type", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        // page_size must stay equal to the 20 used in the page formula above.
        httpRequest.setHttpReq("20", "page_size", 10000);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            httpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }

        // Final copy of page so the callback can compare it with total_pages.
        final int currentPage = page;
        httpClient.get("https://api.example/v3/balance/record", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                // Ends the pull indicator after a refresh or load-more gesture.
                detailListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        // A missing or malformed result, data or meta value makes the
                        // JSONObject/JSONArray constructor throw. That is caught below, and the
                        // empty-state and adapter updates still run.
                        JSONObject result = new JSONObject(response.optString("result"));
                        if (result instanceof JSONObject) {
                            JSONArray jsonDataArrary = new JSONArray(result.optString("data"));
                            if (jsonDataArrary instanceof JSONArray) {
                                // Rows are parsed into tempList first. If any item fails to parse,
                                // clear and addAll are skipped and the existing rows stay intact.
                                List<WithdrawRecordInfo> tempList = new ArrayList<WithdrawRecordInfo>();
                                for (int i = 0; i < jsonDataArrary.length(); i++) {
                                    JSONObject detailDataObject = new JSONObject(jsonDataArrary.optString(i));
                                    if (detailDataObject instanceof JSONObject) {
                                        WithdrawRecordInfo detailData = new WithdrawRecordInfo();
                                        detailData.setParseResponse(detailDataObject);
                                        tempList.add(detailData);
                                    }
                                }
                                // Example: a refresh returning 5 rows replaces a list of 40, while
                                // a More returning 5 rows grows 40 to 45.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    detailList.clear();
                                }
                                detailList.addAll(tempList);
                            }
                            // Pull-up is enabled first, so it stays available if meta cannot be
                            // parsed.
                            detailListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject metaObject = new JSONObject(result.optString("meta"));
                            if (metaObject instanceof JSONObject) {
                                int totalPage = metaObject.optInt("total_pages");
                                // Example: total_pages 3 and currentPage 3 leave only pull-down,
                                // so no page beyond the last is requested.
                                if (currentPage >= totalPage) {
                                    detailListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    detailListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The warning layout is shown only when no rows are held after this response,
                // whatever errno was.
                if (detailList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            // On failure the rows already loaded are kept. Only the dialog, the pull indicator,
            // the empty state and the adapter are updated.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                detailListView.onRefreshComplete();
                if (detailList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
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
     * Called after every response. The first call binds the adapter and later calls only redraw
     * it.
     */
    private void setAdapter() {
        if (detailAdapter == null) {
            detailAdapter = new DetailAdapter(detailList);
            detailListView.setAdapter(detailAdapter);
        } else {
            detailAdapter.notifyDataSetChanged();
        }

        // The refresh listener is set again on each call. Pull-down reloads page 1 and pull-up
        // loads the next page.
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
     * Renders WithdrawRecordInfo rows from the list it is given. Because it holds detailList
     * itself, changes to that list show up after notifyDataSetChanged.
     */
    private class DetailAdapter extends BaseAdapter {

        private List<WithdrawRecordInfo> list;

        public DetailAdapter(List<WithdrawRecordInfo> objectList) {
            // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
            this.list = objectList == null ? (new ArrayList<WithdrawRecordInfo>()) : objectList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public WithdrawRecordInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since records expose no id here.
            return position;
        }

        private class ViewHolder {
            private TextView time_textview;
            private TextView status_textview;
            private TextView balance_textview;
            private TextView alipay_textview;
            private TextView type_textview;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row inflates the layout and finds its five text views once. A recycled row
            // takes its holder back from the tag set below.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_withdraw_record_item, null);
                viewHolder = new ViewHolder();
                viewHolder.time_textview = (TextView) convertView.findViewById(R.id.detail_item_time_textview);
                viewHolder.status_textview = (TextView) convertView.findViewById(R.id.detail_item_status_textview);
                viewHolder.balance_textview = (TextView) convertView.findViewById(R.id.detail_item_balance_textview);
                viewHolder.alipay_textview = (TextView) convertView.findViewById(R.id.detail_item_alipay_textview);
                viewHolder.type_textview = (TextView) convertView.findViewById(R.id.detail_item_type_textview);
            } else {
                viewHolder = (DetailAdapter.ViewHolder) convertView.getTag();
            }
            convertView.setTag(viewHolder);

            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Each field comes from the record's getters, and the amount, account and type lines
            // get fixed prefixes.
            viewHolder.time_textview.setText(getItem(position).getTime());
            viewHolder.status_textview.setText(getItem(position).getStats());
            viewHolder.balance_textview.setText("提现金额：" + getItem(position).getBalance());
            viewHolder.alipay_textview.setText("提现帐号：" + getItem(position).getAlipay());
            viewHolder.type_textview.setText("提现类型：" + getItem(position).getType());

            return convertView;
        }
    }
}
