/*
 * Shows the signed-in user's orders with stats "1" in a pull-to-refresh list, 20 per page, fetched
 * from the server. init builds the adapter over orderList and starts the first load.
 * getOrderFromServer then runs again on each pull: pull-down reloads page 1 and pull-up asks for
 * the next page. Each response callback replaces or appends to orderList, which the adapter holds
 * by reference. It then switches the warning layout between empty and non-empty, sets the pull
 * modes from the reported page count and refreshes the adapter.
 */
package com.mitavik.taotaozhuan.Activity.Order;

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

public class OrderWaitFragment extends Fragment {
    /**
     * Request kinds passed to getOrderFromServer: Load and Refresh both fetch page 1 and replace
     * the list, while More fetches the next page and appends to it.
     */
    private static final int ListDataGetTypeLoad=1;
    private static final int ListDataGetTypeRefresh=2;
    private static final int ListDataGetTypeMore=3;

    private Activity mActivity;

    private View rootView;

    private LinearLayout warnLayout;
    private PullToRefreshListView orderListView;
    private OrderAdapter orderAdapter;
    /**
     * The same list object is handed to OrderAdapter, so clear and addAll here show up after
     * notifyDataSetChanged.
     */
    private List<OrderInfo> orderList;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance and returned again whenever the
        // view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order_wait, container, false);
        }
        // A View that still has a parent cannot be added to another ViewGroup, so the cached view
        // is detached first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = this.getActivity();
        init();
    }

    //初始化
    private void init(){
        sharedPreferencesUtil=SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication=TtzApplication.getInstance();

        warnLayout=(LinearLayout) rootView.findViewById(R.id.order_wait_warn_layout);
        orderListView=(PullToRefreshListView) rootView.findViewById(R.id.order_wait_listview);
        // An existing list is kept, so orders loaded earlier stay with the cached view if init
        // runs again.
        if (orderList==null){
            orderList=new ArrayList<OrderInfo>();
        }
        // The adapter is attached before the request, so the list view already has an adapter,
        // empty at first, while the first load is in flight.
        setAdapter();
        getOrderFromServer(ListDataGetTypeLoad);
    }

    //从服务器获取数据
    public void getOrderFromServer(final int type){
        // The page is worked out from rows already loaded: with 40 orders a More request asks for
        // 40/20+1 = 3, while Load and Refresh always ask for 1.
        int tempPage=1;
        if (type==ListDataGetTypeMore){
            int count=orderList.size();
            tempPage=(count/20)+1;
        }
        final int page=tempPage;
        HTTPRequest httpRequest=new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(),"uuid",0);
        httpRequest.setHttpReq("1","stats",0);
        httpRequest.setHttpReq(page+"","page",0);
        httpRequest.setHttpReq(20+"","page_size",10000);
        String url="https://api.example/v3/orders/record";
        AsyncHttpClient httpClient=new AsyncHttpClient();
        // The Authorization header is sent only when a non-empty token is held.
        if (ttzApplication.getUserInfo().getToken().length()>0){
            httpClient.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        httpClient.get(url,httpRequest.getRequestParams(),new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Every outcome, success or failure, ends the pull indicator through
                // onRefreshComplete.
                HRProgressDialog.Dismiss();
                orderListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                // Only errno 0 is parsed; any other value leaves orderList as it was and goes
                // straight to the empty-state check and adapter refresh.
                int err=response.optInt("errno");
                if (err==0){
                    try{
                        JSONObject jsonObject=new JSONObject(response.optString("result"));
                        if (jsonObject instanceof JSONObject){
                            JSONArray jsonArray=new JSONArray(jsonObject.getString("data"));
                            if (jsonArray instanceof JSONArray){
                                // Orders are parsed into a temporary list first, so an exception
                                // partway through leaves orderList unchanged.
                                List<OrderInfo> tempList=new ArrayList<OrderInfo>();
                                for (int i=0;i<jsonArray.length();i++){
                                    JSONObject jsonObject1=new JSONObject(jsonArray.getString(i));
                                    if (jsonObject1 instanceof JSONObject){
                                        OrderInfo orderInfo=new OrderInfo();
                                        orderInfo.setParseResponse(jsonObject1);
                                        tempList.add(orderInfo);
                                    }
                                }
                                // Load and Refresh swap in the new page, while More adds it after
                                // the rows already shown.
                                if (type==ListDataGetTypeLoad||type==ListDataGetTypeRefresh){
                                    orderList.clear();
                                }
                                orderList.addAll(tempList);
                            }
                            // Pull-up is enabled by default, then narrowed by the page count in
                            // "meta" below.
                            orderListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject metaJSONObject=new JSONObject(jsonObject.optString("meta"));
                            if (metaJSONObject instanceof JSONObject){
                                // If "meta" lacks total_pages, optInt gives 0, so page >= 0 holds
                                // and pull-up is turned off. For example, page 3 with total_pages
                                // 3 also allows only pull-down.
                                int count=metaJSONObject.optInt("total_pages");
                                if (page>=count){
                                    orderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                                else{
                                    orderListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    }
                    catch (Exception ex){
                        // A parse failure is only logged; the empty-state check and adapter
                        // refresh below still run.
                        ex.printStackTrace();
                    }
                }
                // After every response the warning layout is visible exactly when no orders are
                // held.
                if (orderList.size()==0){
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else{
                    warnLayout.setVisibility(View.GONE);
                }
                // On the first response this creates the adapter only if none exists yet;
                // otherwise it notifies it of the changed list.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                // A failure leaves orderList unchanged but still stops the pull indicator and
                // updates the warning layout.
                orderListView.onRefreshComplete();
                if (orderList.size()==0){
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else{
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures with a non-JSON body are sent to the JSON overload with a null body, so
                // both take the same path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //设置适配器
    private void setAdapter(){
        // The adapter is created on the first call, bound to orderList; every later call only
        // notifies it of changes.
        if (orderAdapter==null){
            orderAdapter=new OrderAdapter(orderList);
            orderListView.setAdapter(orderAdapter);
        }
        else{
            orderAdapter.notifyDataSetChanged();
        }
        // The refresh listener is set again on every call, replacing the earlier one: pull-down
        // maps to Refresh and pull-up maps to More.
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
     * Builds one row per OrderInfo from the list passed in, reusing recycled row views through a
     * ViewHolder stored in the view tag.
     */
    private class OrderAdapter extends BaseAdapter{

        private List<OrderInfo> list;

        public OrderAdapter(List<OrderInfo> orderList){
            // A null list is replaced with an empty list owned by the adapter; otherwise the
            // caller's list is held by reference, not copied.
            list=orderList==null?new ArrayList<OrderInfo>():orderList;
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
            // The row position serves as the item id, so ids are not stable across list changes.
            return position;
        }

        /**
         * Holds the child views of one recycled row, so findViewById runs only when a row is first
         * inflated.
         */
        private class ViewHolder{
            private TextView  time_textview;
            private TextView  status_textview;
            private ImageView thumb_imageview;
            private TextView  title_textview;
            private TextView  fprice_textview;
            private TextView  ftime_textview;
            private ImageView channel_imageview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView==null){
                // Rows are inflated without a parent, so the list view gives them its own layout
                // params.
                convertView= LayoutInflater.from(mActivity).inflate(R.layout.fragment_order_item,null);
                viewHolder=new ViewHolder();
                viewHolder.time_textview=(TextView) convertView.findViewById(R.id.order_item_time_textview);
                viewHolder.status_textview=(TextView) convertView.findViewById(R.id.order_item_status_textview);
                viewHolder.thumb_imageview=(ImageView) convertView.findViewById(R.id.order_item_thumb_imageview);
                viewHolder.title_textview=(TextView) convertView.findViewById(R.id.order_item_title_textview);
                viewHolder.fprice_textview=(TextView) convertView.findViewById(R.id.order_item_fprice_textview);
                viewHolder.ftime_textview=(TextView) convertView.findViewById(R.id.order_item_ftime_textview);
                viewHolder.channel_imageview=(ImageView) convertView.findViewById(R.id.order_item_channel_imageview);
            }
            else{
                viewHolder=(ViewHolder) convertView.getTag();
            }
            // The tag is set on both branches, so a recycled view always carries its holder.
            convertView.setTag(viewHolder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            viewHolder.time_textview.setText(getItem(position).getCreate());
            // Statuses 1, 2 and 3 each set their own label and color. Any other value leaves
            // whatever text and color the recycled row last had.
            if (getItem(position).getStats()==1){
                viewHolder.status_textview.setText("待返利");
                viewHolder.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
            }
            else if (getItem(position).getStats()==2){
                viewHolder.status_textview.setText("已返利");
                viewHolder.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGold));
            }
            else if (getItem(position).getStats()==3){
                viewHolder.status_textview.setText("已失效");
                viewHolder.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGray));
            }
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(),viewHolder.thumb_imageview);
            viewHolder.title_textview.setText(getItem(position).getTitle());
            viewHolder.fprice_textview.setText("￥"+getItem(position).getFprice());
            // An empty update value, or one that parses to zero, hides the arrival line; otherwise
            // the raw string is shown with a suffix.
            if (getItem(position).getUpdate().length()==0||Float.valueOf(getItem(position).getUpdate())==0){
                viewHolder.ftime_textview.setVisibility(View.GONE);
            }
            else{
                viewHolder.ftime_textview.setVisibility(View.VISIBLE);
                viewHolder.ftime_textview.setText(getItem(position).getUpdate()+"到账");
            }
            // Channels 1, 2 and 3 pick their icons; any other value keeps the icon the recycled
            // row already shows.
            switch (getItem(position).getChannel()){
                case 1:
                    viewHolder.channel_imageview.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    viewHolder.channel_imageview.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    viewHolder.channel_imageview.setImageResource(R.drawable.jd_icon);
                    break;
            }
            return convertView;
        }
    }
}
