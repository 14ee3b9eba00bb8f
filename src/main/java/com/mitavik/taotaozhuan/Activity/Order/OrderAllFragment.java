/*
 * Shows the user's orders in a paged pull-to-refresh list. When the host activity is created, init
 * binds the views, attaches the adapter and requests page 1. Pulling down requests page 1 again,
 * and pulling up requests the next page, computed from how many orders are already held. Each
 * successful response is parsed into OrderInfo objects that replace (load or refresh) or extend
 * (more) the shared orderList, which the adapter reads directly. The response also switches the
 * list to pull-down-only once the last page is reached and toggles an empty-state layout.
 * OrderAdapter draws each order's time, status label and color, thumbnail, amount, arrival text
 * and channel icon.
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

public class OrderAllFragment extends Fragment {
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    /**
     * Cached so the same inflated view is returned on every onCreateView call for this fragment
     * instance.
     */
    private View rootView;
    private LinearLayout warnLayout;
    private PullToRefreshListView orderListView;
    private OrderAdapter orderAdapter;
    /**
     * The adapter wraps this exact instance. The list is cleared and refilled in place, never
     * reassigned, so notifyDataSetChanged is enough to show new data.
     */
    private List<OrderInfo> orderList;

    /**
     * Three request kinds: 1 is the first load, 2 is a pull-down refresh and 3 is a pull-up for
     * more. Load and refresh both fetch page 1 and replace the list, while more appends.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so rootView exists by the time init looks up
        // child views.
        mActivity = getActivity();

        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //判断rootView是否为空
        if (rootView == null) {
            // attachToRoot is false because the pager adds the returned view to the container
            // itself.
            rootView = inflater.inflate(R.layout.fragment_order_all, container, false);
        }
        //rootView已有父容器时先从中移除
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        // A view can have only one parent. If the cached rootView is still attached to an old
        // container, returning it unchanged would make the new add throw IllegalStateException, so
        // it is detached first.
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        warnLayout = (LinearLayout) rootView.findViewById(R.id.order_all_warn_layout);
        orderListView = (PullToRefreshListView) rootView.findViewById(R.id.order_all_listview);
        // Keeps any orders already loaded if init runs again on the same fragment instance.
        if (orderList == null) {
            orderList = new ArrayList<OrderInfo>();
        }

        setAdapter();

        getOrderFromServer(ListDataGetTypeLoad);
    }

    public void getOrderFromServer(final int requestType) {
        int page = 1;
        if (requestType == ListDataGetTypeMore) {
            // Assumes pages of 20, which matches page_size below. With 45 orders held, 45 / 20 + 1
            // = 3; with exactly 40 held, page 3 is also requested.
            page = orderList.size() / 20 + 1;
        }
        // The response handler captures this final copy to compare with total_pages.
        final int currentPage = page;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq("0", "stats", 0);
        httpRequest.setHttpReq("" + currentPage, "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);

        String url = "https://api.orders.example/v3/orders/record";
        AsyncHttpClient Client = new AsyncHttpClient();
        // The Authorization header is added only when the token is non-empty. getToken must not
        // return null here, or length() throws.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            Client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // The request is asynchronous, so this method returns before either callback runs, and
        // orderList changes only inside those callbacks.
        Client.get(url, httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                //隐藏环形进度条
                HRProgressDialog.Dismiss();
                // Ends the pull indicator before any parsing, so it stops even when the body has
                // an error code or fails to parse.
                orderListView.onRefreshComplete();

                //验证response数据
                CommonUtil.HRLog(response.toString());

                //判断返回状态码
                int err = response.optInt("errno");
                // A non-zero errno skips parsing and leaves orderList unchanged, but the
                // empty-state check and adapter refresh below still run.
                if (err == 0) {//请求成功
                    //解析json数据
                    try {
                        // A missing result makes optString return "", and new JSONObject("")
                        // throws JSONException, which the catch below absorbs.
                        JSONObject jsonObjectResult = new JSONObject(response.optString("result"));
                        if (jsonObjectResult instanceof JSONObject) {
                            //解析data
                            JSONArray jsonArrayData = new JSONArray(jsonObjectResult.getString("data"));
                            if (jsonArrayData instanceof JSONArray) {
                                // Items are collected here first, so an exception partway through
                                // the array jumps to the catch before the clear below. orderList
                                // then keeps its old contents.
                                List<OrderInfo> tempList = new ArrayList<OrderInfo>();
                                for (int i = 0; i < jsonArrayData.length(); i++) {
                                    JSONObject jsonObjectData = new JSONObject(jsonArrayData.getString(i));
                                    if (jsonObjectData instanceof JSONObject) {
                                        OrderInfo orderInfo = new OrderInfo();
                                        orderInfo.setParseResponse(jsonObjectData);
                                        tempList.add(orderInfo);
                                    }
                                }
                                //根据加载数据类型处理数据
                                if (requestType == ListDataGetTypeLoad || requestType == ListDataGetTypeRefresh) {
                                    // Load and refresh replace the whole list with page 1, while a
                                    // more request falls through and appends.
                                    orderList.clear();
                                }
                                orderList.addAll(tempList);
                            }
                            // Both pull directions are enabled first, and the meta block below may
                            // narrow this to pull-down only.
                            orderListView.setMode(PullToRefreshBase.Mode.BOTH);//设置上拉下拉

                            //解析meta
                            JSONObject jsonObjectMeta = new JSONObject(jsonObjectResult.optString("meta"));
                            if (jsonObjectMeta instanceof JSONObject) {
                                int pageCount = jsonObjectMeta.optInt("total_pages");
                                // For example page 3 of 3 disables pull-up. If total_pages is
                                // absent, optInt gives 0, any page is >= 0, and only pull-down
                                // stays enabled.
                                if (currentPage >= pageCount) {
                                    orderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//设置只下拉
                                } else {
                                    orderListView.setMode(PullToRefreshBase.Mode.BOTH);//设置上拉下拉
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The empty-state layout follows the list size after every response, including
                // ones with a non-zero errno.
                if (orderList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                // Notifies the adapter and reattaches the refresh listener.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                //隐藏环形进度条
                HRProgressDialog.Dismiss();
                // On failure the existing orders are kept and only the indicator, empty-state
                // layout and adapter are updated.
                orderListView.onRefreshComplete();

                if (orderList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text-body failures are routed to the JSON failure overload with a null body, so
                // both failure kinds share the same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void setAdapter() {
        // The adapter is created once around orderList; later calls only notify it of changes.
        if (orderAdapter == null) {
            orderAdapter = new OrderAdapter(orderList);
            orderListView.setAdapter(orderAdapter);
        } else {
            orderAdapter.notifyDataSetChanged();
        }

        //orderListView中上拉下拉监听事件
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

    private class OrderAdapter extends BaseAdapter {
        private List<OrderInfo> list;

        /*构造方法*/
        public OrderAdapter(List<OrderInfo> list) {
            this.list = list;
            // Falls back to an empty list when given null. From this fragment the list is always
            // non-null.
            if (list == null) {
                this.list = new ArrayList<OrderInfo>();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public OrderInfo getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the row position as its id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // New rows are inflated and get a ViewHolder, while recycled rows reuse the holder
            // stored in their tag, so findViewById runs only once per row view.
            if (convertView == null) {
                // With a null parent, the row root's layout_ attributes from XML are not applied.
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_order_item, null);

                holder = new ViewHolder();
                holder.time_textview = (TextView) convertView.findViewById(R.id.order_item_time_textview);
                holder.status_textview = (TextView) convertView.findViewById(R.id.order_item_status_textview);
                holder.thumb_imageview = (ImageView) convertView.findViewById(R.id.order_item_thumb_imageview);
                holder.title_textview = (TextView) convertView.findViewById(R.id.order_item_title_textview);
                holder.fprice_textview = (TextView) convertView.findViewById(R.id.order_item_fprice_textview);
                holder.ftime_textview = (TextView) convertView.findViewById(R.id.order_item_ftime_textview);
                holder.channel_imageview = (ImageView) convertView.findViewById(R.id.order_item_channel_imageview);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            // A clickable row with its own empty listener consumes taps, so the ListView's
            // item-click handling is not triggered for these rows.
            convertView.setClickable(true);
            //给ListView的每一个item加上点击事件，该事件区别于父条目
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            //将数据显示到View中
            holder.time_textview.setText(getItem(i).getCreate());

            //设置本地化状态
            if (getItem(i).getStats() == 1) {//待返利
                // Status codes map to labels and colors: 1 is waiting for rebate, 2 is rebated in
                // gold and 3 is expired in gray.
                holder.status_textview.setText("待返利");
                holder.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
            } else if (getItem(i).getStats() == 2) {//已返利，金色
                holder.status_textview.setText("已返利");
                holder.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGold));
            } else if (getItem(i).getStats() == 3) {//已失效，灰色
                holder.status_textview.setText("已失效");
                holder.status_textview.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGray));
            }

            //显示网络图片
            ImageLoader.getInstance().displayImage(getItem(i).getThumb(), holder.thumb_imageview);//加载图片
            holder.title_textview.setText(getItem(i).getTitle());
            // Prefixes the amount with the "￥" currency sign.
            holder.fprice_textview.setText("￥" + getItem(i).getFprice());

            // The length check runs first, so Float.valueOf is never called on "". A value that
            // parses to zero, such as "0" or "0.0", also hides the line; anything else is shown
            // followed by "到账".
            if (getItem(i).getUpdate().length() == 0 || (Float.valueOf(getItem(i).getUpdate()) == 0)) {
                holder.ftime_textview.setVisibility(View.GONE);
            } else {
                holder.ftime_textview.setVisibility(View.VISIBLE);
                holder.ftime_textview.setText(getItem(i).getUpdate() + "到账");
            }
            //根据渠道替换图标
            switch (getItem(i).getChannel()) {
                // Channel codes 1, 2 and 3 each select their own icon drawable.
                case 1://淘宝
                    holder.channel_imageview.setImageResource(R.drawable.tb_icon);
                    break;
                case 2://天猫
                    holder.channel_imageview.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3://京东
                    holder.channel_imageview.setImageResource(R.drawable.jd_icon);
                    break;
            }
            return convertView;
        }

        /**
         * Holds one row's child views so getView can refill a recycled row without looking them up
         * again.
         */
        private class ViewHolder {
            private TextView time_textview, status_textview;
            private ImageView thumb_imageview;
            private TextView title_textview, fprice_textview, ftime_textview;
            private ImageView channel_imageview;
        }
    }
}
