/*
 * Lists the user's announcement messages in a pull-to-refresh list, 20 per page, and opens
 * MessageInfoActivity for the tapped row. init finds the views, creates messageList, binds the
 * inner adapter to it and starts the first load. getMessageFromServer requests one page and its
 * callback merges the parsed MessageInfo items into messageList: a first load or pull-down
 * replaces the contents, and a pull-up appends. The reply's total_pages decides whether pull-up
 * stays enabled. Each row shows time, title, content and an unread marker.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.MessageInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends Activity {
    /**
     * These three values are passed as the type argument of getMessageFromServer. They decide
     * whether the dialog shows, which page is requested and whether messageList is cleared first.
     */
    static private final int ListDataGetTypeLoad = 1; // 首次加载ListView数据的常量
    static private final int ListDataGetTypeRefresh = 2; // 下拉刷新ListView列表数据的常量
    static private final int ListDataGetTypeMore = 3; // 上拉加载更多ListView数据的常量

    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout warnLayout;
    private PullToRefreshListView messageListView;
    private MessageAdapter messageAdapter;
    /**
     * The same list instance is handed to MessageAdapter, so in-place changes here reach the list
     * view on the next notifyDataSetChanged.
     */
    private List<MessageInfo> messageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        //初始化控件
        warnLayout = (LinearLayout) findViewById(R.id.message_warn_layout);
        messageListView = (PullToRefreshListView) findViewById(R.id.message_listview);
        //初始化其他数据
        messageList = new ArrayList<MessageInfo>();
        // The adapter is bound while the list is still empty; the first load then fills it through
        // the callback.
        setAdapter();
        getMessageFromServer(ListDataGetTypeLoad);
    }

    //网络请求
    public void getMessageFromServer(final int type) {
        int page = 1;
        if (type == ListDataGetTypeLoad) {  //第一次刷新：显示等待状态
            HRProgressDialog.createDialog(mActivity).show();
        }
        if (type == ListDataGetTypeMore) {  //上拉加载：请求页加1
            // The next page is derived from the items already held at 20 per page. With 20 items
            // the request is page 1 + 20/20 = 2, and with 25 items it is still page 2.
            page = page + messageList.size() / 20;
        }
        // Kept final so the callback can compare it with total_pages.
        final int requestPage = page;
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(page + "", "page", 0);
        // Unlike the history request, no type parameter is sent here, only uuid, page and
        // page_size.
        httpRequest.setHttpReq("20", "page_size", 10000);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The Authorization header is added only when the stored token is non-empty.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        asyncHttpClient.get("https://api.shop.example/v3/announce/lists", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog and pull spinner are stopped before any parsing, so they end even
                // when errno is non-zero or parsing fails.
                HRProgressDialog.Dismiss();
                messageListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            JSONArray dataJSONArray = new JSONArray(resultObject.optString("data"));
                            if (dataJSONArray instanceof JSONArray) {
                                List newMessageList = new ArrayList<MessageInfo>();
                                for (int i = 0; i < dataJSONArray.length(); i++) {
                                    JSONObject jsonObject = new JSONObject(dataJSONArray.optString(i));
                                    if (jsonObject instanceof JSONObject) {
                                        MessageInfo messageInfo = new MessageInfo();
                                        messageInfo.setParseResponse(jsonObject);
                                        newMessageList.add(messageInfo);
                                    }
                                }
                                // The list is cleared only after the whole page has parsed. If
                                // parsing throws, the old rows stay visible.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) { //第一次刷新或下拉刷新
                                    messageList.clear();
                                }
                                messageList.addAll(newMessageList);
                            }
                            //根据当前页和总页数设置Mode
                            messageListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject metaObject = new JSONObject(resultObject.optString("meta"));
                            if (metaObject instanceof JSONObject) {
                                int totalPage = metaObject.optInt("total_pages");
                                // When the requested page reaches total_pages, only pull-down
                                // remains. For example, page 2 with total_pages 2 sets
                                // PULL_FROM_START.
                                if (requestPage >= totalPage) {
                                    messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    messageListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The warning layout shows only when no messages are held, on both the success and
                // failure paths.
                if (messageList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                messageListView.onRefreshComplete();
                if (messageList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // String-body failures are forwarded to the JSON failure handler with a null body
                // so the cleanup lives in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //设置适配器
    private void setAdapter() {
        // The adapter is built once, on the first call; after that only notifyDataSetChanged runs,
        // since it reads messageList directly.
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(messageList);
            messageListView.setAdapter(messageAdapter);
        } else {
            messageAdapter.notifyDataSetChanged();
        }
        // The refresh listener is set again on each call. Pull-down triggers a refresh and pull-up
        // triggers a load-more.
        messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                getMessageFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉加载
                getMessageFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * Row adapter over the message list, reading each MessageInfo by position and binding it into
     * a recycled row view held by a ViewHolder.
     */
    private class MessageAdapter extends BaseAdapter {

        private List<MessageInfo> list;

        public MessageAdapter(List<MessageInfo> list) {
            // A null list becomes a new empty list, giving a count of 0; that list is not
            // messageList, so later loads would not show through it.
            this.list = list == null ? new ArrayList<MessageInfo>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public MessageInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no recycled view; otherwise its cached
            // ViewHolder is read back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_message_item, null);
                holder = new ViewHolder();
                holder.time_textview = (TextView) convertView.findViewById(R.id.message_item_time_textview);
                holder.unread_imageview = (ImageView) convertView.findViewById(R.id.message_item_unread_imageview);
                holder.title_textview = (TextView) convertView.findViewById(R.id.message_item_title_textview);
                holder.content_textview = (TextView) convertView.findViewById(R.id.message_item_content_textview);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The tag is set on both paths, so a freshly inflated row carries its holder the next
            // time it is recycled.
            convertView.setTag(holder);
            //转到具体页面
            convertView.setClickable(true);
            // The click listener is replaced on every bind, so a recycled row opens the message
            // for the position it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, MessageInfoActivity.class);
                    Bundle bundle = new Bundle();
                    // The MessageInfo goes out as a Serializable extra under "messageInfo", the
                    // key MessageInfoActivity reads.
                    bundle.putSerializable("messageInfo", getItem(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            //内容显示
            holder.time_textview.setText(getItem(position).getTime());
            holder.title_textview.setText(getItem(position).getTitle());
            holder.content_textview.setText(getItem(position).getContent());
            // The unread marker is shown only for a read value of exactly 1, and any other value
            // hides it, so a recycled row does not keep a stale marker.
            if (getItem(position).getRead() == 1) {  //1：未读0：已读
                holder.unread_imageview.setVisibility(View.VISIBLE);
            } else {
                holder.unread_imageview.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the four child views of a row so rebinding avoids repeated findViewById calls.
         */
        private class ViewHolder {
            private TextView time_textview;
            private ImageView unread_imageview;
            private TextView title_textview;
            private TextView content_textview;
        }
    }
}
