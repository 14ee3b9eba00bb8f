/*
 * Shows the user's challenge totals and a paged, pull-to-refresh list of their challenge records,
 * both fetched from the server. Every load starts with getChallengeInfo, which fills the four
 * summary labels and then calls getChallengeFromServer with the same type, whether or not the
 * summary request succeeded. getChallengeFromServer fetches one page of up to 20 records into
 * challengeList, which the adapter reads directly, and sets the pull mode from the page count. The
 * refresh listener maps pull-down to a full reload through getChallengeInfo, and pull-up to the
 * next page through getChallengeFromServer alone.
 */
package com.mitavik.taotaozhuan.Activity.Challenge;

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
import com.mitavik.taotaozhuan.Model.ChallengeRecordInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeRecordActivity extends Activity {

    private Activity mActivity;
    private TextView payTextView;
    private TextView earnTextView;
    private TextView joinTextView;
    private TextView successTextView;
    private LinearLayout warnLayout;
    private PullToRefreshListView challengeListView;
    /**
     * Backing list shared by reference with ChallengeAdapter, so changes made here appear after
     * notifyDataSetChanged. init creates it before the first setAdapter call.
     */
    private List<ChallengeRecordInfo> challengeList;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_record);
        mActivity = this;
        init();
    }


    public void backOnClick(View view) {
        ChallengeRecordActivity.this.finish();
    }

    /**
     * The list must exist before setAdapter, since the adapter keeps this exact instance. The
     * first fetch comes last, so its callbacks find every view already looked up.
     */
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        payTextView = (TextView) findViewById(R.id.challenge_pay_textview);
        earnTextView = (TextView) findViewById(R.id.challenge_earn_textview);
        joinTextView = (TextView) findViewById(R.id.challenge_join_textview);
        successTextView = (TextView) findViewById(R.id.challenge_success_textview);
        warnLayout = (LinearLayout) findViewById(R.id.challenge_record_warn_layout);
        challengeListView = (PullToRefreshListView) findViewById(R.id.challenge_record_listview);
        challengeList = new ArrayList<>();
        setAdapter();
        getChallengeInfo(ListDataGetTypeLoad);
    }


    /**
     * Fetches the summary figures and then chains the list request. type only decides whether the
     * progress dialog appears here, and it is passed on unchanged.
     */
    public void getChallengeInfo(final int type) {
        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.server.example/v3/challenge/myRecord", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());

                int errno = response.optInt("errno");
                // A nonzero errno or a parse failure leaves the labels with their previous text,
                // but the list request below still runs.
                if (errno == 0) {
                    try {
                        JSONObject responseObject = new JSONObject(response.optString("result"));
                        if (responseObject instanceof JSONObject) {
                            JSONObject dataObject = new JSONObject(responseObject.optString("data"));
                            if (dataObject instanceof JSONObject) {
                                // Each label shows the value above a caption on a second line; for
                                // example, pay_amount "12" renders as "12" over "投入（元）".
                                payTextView.setText(dataObject.optString("pay_amount") + "\n投入（元）");
                                earnTextView.setText(dataObject.optString("earn_amount") + "\n收入（元）");
                                joinTextView.setText(dataObject.optString("join_times") + "\n参与（天）");
                                successTextView.setText(dataObject.optString("success_times") + "\n成功（天）");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Chaining here means the list request starts only after the summary response has
                // arrived, so the two dialogs shown for a Load never overlap.
                getChallengeFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                // A failed summary request isn't reported; the list is still requested.
                getChallengeFromServer(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * Works out which page to request, fetches up to 20 records, and merges them into
     * challengeList according to type.
     */
    public void getChallengeFromServer(final int type) {
        // The single-element array keeps the page number in a final local, which the anonymous
        // response handler reads when comparing against total_pages.
        final int[] current_page = {1};

        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }

        // The next page comes from how many records are already held: with 40 records, 1 + 40/20
        // requests page 3. Load and Refresh always request page 1.
        if (type == ListDataGetTypeMore) {
            current_page[0] += challengeList.size() / 20;
        }
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(current_page[0] + "", "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.server.example/v3/challenge/list", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                // onRefreshComplete ends the pull animation whether or not the body parses.
                challengeListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());

                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject responseObject = new JSONObject(response.optString("result"));
                        if (responseObject instanceof JSONObject) {
                            JSONArray dataArray = new JSONArray(responseObject.optString("data"));
                            if (dataArray instanceof JSONArray) {
                                List<ChallengeRecordInfo> challengeRecordList = new ArrayList<>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject itemObject = new JSONObject(dataArray.optString(i));
                                    if (itemObject instanceof JSONObject) {
                                        ChallengeRecordInfo recordInfo = new ChallengeRecordInfo();
                                        recordInfo.setParseResponse(itemObject);
                                        challengeRecordList.add(recordInfo);
                                    }
                                }
                                // Old records are dropped only after the new page has parsed, so a
                                // failed refresh keeps what is already shown. More appends
                                // instead.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    challengeList.clear();
                                }
                                challengeList.addAll(challengeRecordList);
                            }

                            // Mode is reset to BOTH first, so if meta is missing and its parse
                            // throws, pull-up stays available.
                            challengeListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject metaObject = new JSONObject(responseObject.optString("meta"));
                            if (metaObject instanceof JSONObject) {
                                int total_page = metaObject.optInt("total_pages");
                                // Reaching or passing the last page turns off pull-up and leaves
                                // only pull-down refresh; for example, page 3 with total_pages 3
                                // sets PULL_FROM_START. A missing total_pages reads as 0, which
                                // also disables pull-up.
                                if (current_page[0] >= total_page) {
                                    challengeListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    challengeListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The warning layout is visible exactly when no records are held, after both
                // success and failure.
                if (challengeList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                // Refreshes the adapter in every case, so the list reflects whatever changed
                // above.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                challengeListView.onRefreshComplete();
                if (challengeList.size() == 0) {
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
     * Request kinds: Load shows a progress dialog and replaces the list, Refresh replaces it
     * without a dialog, and More appends the next page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    private ChallengeAdapter challengeAdapter;
    /**
     * Creates and attaches the adapter once and only notifies it afterwards. The refresh listener
     * is set again on each call, replacing the previous one with identical behavior.
     */
    private void setAdapter() {
        if (challengeAdapter == null) {
            challengeAdapter = new ChallengeAdapter(challengeList);
            challengeListView.setAdapter(challengeAdapter);
        } else {
            challengeAdapter.notifyDataSetChanged();
        }
        challengeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads both the summary and the list, starting again at page 1.
                getChallengeInfo(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up skips the summary and fetches only the next page.
                getChallengeFromServer(ListDataGetTypeMore);
            }
        });
    }

    private class ChallengeAdapter extends BaseAdapter {
        private List<ChallengeRecordInfo> list;

        /**
         * A null list is replaced by an empty one, so getCount and getItem never have to check for
         * null.
         */
        public ChallengeAdapter(List<ChallengeRecordInfo> list) {
            this.list = list == null ? new ArrayList<ChallengeRecordInfo>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ChallengeRecordInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not record ids, so they change when the list is cleared and
            // reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row inflates the item layout and caches its four text views
            // in a ViewHolder stored as the tag, while a recycled row reuses that tag, so
            // findViewById runs once per row view.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_challenge_record_item, null);
                viewHolder = new ViewHolder();
                viewHolder.time_textview = (TextView) convertView.findViewById(R.id.challenge_record_item_time_textview);
                viewHolder.status_textview = (TextView) convertView.findViewById(R.id.challenge_record_item_status_textview);
                viewHolder.earn_textview = (TextView) convertView.findViewById(R.id.challenge_record_item_earn_textview);
                viewHolder.days_textview = (TextView) convertView.findViewById(R.id.challenge_record_item_days_textview);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(viewHolder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Every field is set again for the current position, so a recycled row never keeps
            // text from the record it showed before.
            viewHolder.time_textview.setText(getItem(position).getTime());
            viewHolder.status_textview.setText(getItem(position).getStats());
            viewHolder.earn_textview.setText("获得奖励：" + getItem(position).getEarn_amount());
            viewHolder.days_textview.setText("成功次数：连续" + getItem(position).getDays() + "天");

            return convertView;
        }

        /**
         * Holds a row's looked-up text views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private TextView time_textview;
            private TextView status_textview;
            private TextView earn_textview;
            private TextView days_textview;
        }
    }

}
