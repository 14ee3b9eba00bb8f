/*
 * Shows the user's orders whose stats filter is 3, loaded from the order-record endpoint in pages
 * of 20, in a pull-to-refresh list that shows a warning layout when it is empty. The first load
 * starts from onActivityCreated through init. A pull-down fetches page 1 again and replaces the
 * rows, while a pull-up fetches the page after those already held and appends it. The adapter
 * reads the same orderList the responses fill, so each response only edits that list and calls
 * setAdapter to notify. Pull-up is turned off once the page just fetched reaches total_pages.
 */
package com.mitavik.taotaozhuan.Activity.Order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.OrderInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderLoseFragment extends Fragment {
    private View rootView;
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout warnLayout;
    private PullToRefreshListView orderListView;
    private OrderAdapter orderAdapter;
    private List<OrderInfo> orderList;

    /**
     * Request kinds for getOrderFromServer: Load and Refresh use page 1 and replace the rows,
     * while More derives the next page from orderList's size and appends.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    public OrderLoseFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so rows already loaded and the adapter binding
        // persist when the fragment's view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order_lose, container, false);
        }
        // A reused view must be removed from any previous parent first, because Android refuses to
        // add a view that already has one.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity has to be set before init runs, because row inflation and colour lookups in
        // the adapter use it.
        mActivity = getActivity();
        init();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        warnLayout = (LinearLayout) rootView.findViewById(R.id.order_lose_warn_layout);
        orderListView = (PullToRefreshListView)rootView.findViewById(R.id.order_lose_listview);

        // orderList is created only if absent, so a second onActivityCreated on the same instance
        // keeps the rows already fetched.
        if (orderList == null) {
            orderList = new ArrayList<>();
        }
        // The adapter and pull listeners are bound before the first request goes out.
        setAdapter();

        getOrderFromServer(ListDataGetTypeLoad);
    }

    /**
     * Requests a single page and merges the result into orderList. For More, page = size/20 + 1:
     * 20 rows give page 2, and 25 rows also give page 2 since the division drops the remainder.
     */
    public void getOrderFromServer(final int type){
        int page = 1;
        if (type == ListDataGetTypeMore){
            page = orderList.size() / 20 + 1;
        }
        final int currentPage = page;
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        // Stats "3" selects this fragment's orders. The page size of 20 matches the divisor used
        // to compute the page number.
        request.setHttpReq("3", "stats", 0);
        request.setHttpReq(page+"", "page", 0);
        request.setHttpReq("20", "page_size", 10000);

        String url = "https://api.example/v3/orders/record";
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is sent as the Authorization header only when one is stored; otherwise the
        // request goes out without it.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get(url, request.getRequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog and the refresh animation are ended on every reply, before errno is
                // checked.
                HRProgressDialog.Dismiss();
                orderListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                // A non-zero errno skips all parsing, but the empty-state and notify steps below
                // still run with the list unchanged.
                int err = response.optInt("errno");
                if (err == 0){
                    try {
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof JSONObject){
                            JSONArray jsonDatas = new JSONArray(jsonResult.getString("data"));
                            if (jsonDatas instanceof JSONArray){
                                // Parsing goes into a local list first. An exception on any
                                // element reaches the catch before clear or addAll, so orderList
                                // is never left half-updated.
                                List<OrderInfo> list = new ArrayList<>();
                                for (int i = 0 ; i < jsonDatas.length() ; i++){
                                    JSONObject jsonData = new JSONObject(jsonDatas.getString(i));
                                    if (jsonData instanceof JSONObject){
                                        OrderInfo orderInfo = new OrderInfo();
                                        orderInfo.setParseResponse(jsonData);
                                        list.add(orderInfo);
                                    }
                                }
                                // Only a More request keeps the existing rows; Load and Refresh
                                // start from an empty list.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh){
                                    orderList.clear();
                                }
                                orderList.addAll(list);
                            }

                            //判断是否是最底页，如果是则禁止上拉刷新
                            orderListView.setMode(PullToRefreshBase.Mode.BOTH);
                            // BOTH, set first, stays in place if meta cannot be parsed. A missing
                            // total_pages reads as 0, which marks any page as the last. For
                            // example, page 2 of total_pages 2 switches the list to pull-down
                            // only.
                            JSONObject jsonMeta = new JSONObject(jsonResult.optString("meta"));
                            if (jsonMeta instanceof JSONObject){
                                int total = jsonMeta.optInt("total_pages");
                                if (currentPage >= total){
                                    orderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                                else {
                                    orderListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The warning layout follows the row count after the merge: it is visible at zero
                // rows and hidden otherwise.
                if (orderList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else {
                    warnLayout.setVisibility(View.GONE);
                }

                // This only notifies the adapter here, because the adapter was created in init.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure no rows are removed; the warning shows only if nothing had been
                // loaded before.
                HRProgressDialog.Dismiss();
                orderListView.onRefreshComplete();
                if (orderList.size() == 0){
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure is forwarded with a null body, so both failure kinds share
                // one cleanup path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The adapter is created once over orderList; every later call just notifies it, since it
     * reads that same list object.
     */
    private void setAdapter(){
        if (orderAdapter == null){
            orderAdapter = new OrderAdapter(orderList);
            orderListView.setAdapter(orderAdapter);
        }
        else {
            orderAdapter.notifyDataSetChanged();
        }
        // Pull-down issues a Refresh and pull-up a More request. The mode set in onSuccess decides
        // which of the two gestures is available.
        orderListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getOrderFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getOrderFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * Renders each order in orderList as a row, reading the list by position, so the list should
     * change only on the UI thread, followed by a notify.
     */
    private class OrderAdapter extends BaseAdapter {

        private List<OrderInfo> list;

        public OrderAdapter(List<OrderInfo> orderList) {
            super();
            // The adapter keeps the fragment's list itself rather than a copy, which is what lets
            // notifyDataSetChanged reflect new rows.
            list = orderList == null ? new ArrayList<OrderInfo>() : orderList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public OrderInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Child views are looked up only when a row is first inflated; a recycled row gets its
            // holder back from the tag instead.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_order_item, null);
                vh = new ViewHolder();
                vh.time_textview = (TextView)convertView.findViewById(R.id.order_item_time_textview);
                vh.status_textview = (TextView)convertView.findViewById(R.id.order_item_status_textview);
                vh.thumb_imageview = (ImageView)convertView.findViewById(R.id.order_item_thumb_imageview);
                vh.title_textview = (TextView)convertView.findViewById(R.id.order_item_title_textview);
                vh.fprice_textview = (TextView)convertView.findViewById(R.id.order_item_fprice_textview);
                vh.ftime_textview = (TextView)convertView.findViewById(R.id.order_item_ftime_textview);
                vh.channel_imageview = (ImageView)convertView.findViewById(R.id.order_item_channel_imageview);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Storing the holder on the row is what allows the recycled branch above to skip the
            // view lookups.
            convertView.setTag(vh);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            vh.time_textview.setText(getItem(position).getCreate());
            // Status 1 shows pending rebate, 2 shows rebated and 3 shows expired, each with its
            // own colour. Any other value sets nothing, so a recycled row keeps its previous
            // label.
            if (getItem(position).getStats() == 1){
                vh.status_textview.setText("待返利");
                vh.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
            }
            else if (getItem(position).getStats() == 2){
                vh.status_textview.setText("已返利");
                vh.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGold));
            }
            else if (getItem(position).getStats() == 3){
                vh.status_textview.setText("已失效");
                vh.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGray));
            }
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(), vh.thumb_imageview);
            vh.title_textview.setText(getItem(position).getTitle());
            // The rebate amount is prefixed with a full-width yen sign.
            vh.fprice_textview.setText("￥" + getItem(position).getFprice());

            // An empty credit time, or one that parses to zero such as "0.0", hides the field;
            // otherwise the value is shown with a credited suffix.
            if (getItem(position).getUpdate().length() == 0 || Float.valueOf(getItem(position).getUpdate()) == 0){
                vh.ftime_textview.setVisibility(View.GONE);
            }
            else {
                vh.ftime_textview.setVisibility(View.VISIBLE);
                vh.ftime_textview.setText(getItem(position).getUpdate()+"到账");
            }

            // Channel 1 shows the Taobao icon, 2 Tmall and 3 JD. Any other value leaves the icon
            // the recycled row already had.
            switch (getItem(position).getChannel()){
                case 1:
                    vh.channel_imageview.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    vh.channel_imageview.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    vh.channel_imageview.setImageResource(R.drawable.jd_icon);
                    break;
            }

            return convertView;
        }

        @SuppressLint("InflateParams")
        private class ViewHolder {
            private TextView time_textview;
            private TextView status_textview;
            private ImageView thumb_imageview;
            private TextView title_textview;
            private TextView fprice_textview;
            private TextView ftime_textview;
            private ImageView channel_imageview;
        }
    }
}
