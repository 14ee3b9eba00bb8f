/*
 * Shows a paged, pull-to-refresh list of the signed-in user's referred members, filtered by the
 * level, vip and last values passed in the starting intent. onCreate reads those extras, and init
 * builds the views, binds an adapter over the shared friendList and starts the first load.
 * getFriendFromServer fetches one page of 20 and parses each entry into a FriendInfo. It then
 * replaces or extends friendList and calls setAdapter, which refreshes the same adapter and whose
 * pull listeners call getFriendFromServer again. Once the server reports the last page, the list's
 * pull mode drops to pull-down only.
 */
package com.mitavik.taotaozhuan.Activity.Invite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.FriendInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.SelectableRoundedImageView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendActivity extends Activity {

    private Activity         mActivity;
    private TextView         titleTextView;
    private LinearLayout     warnLayout;
    private PullToRefreshListView friendListView;
    private FriendAdapter    friendAdapter;
    /**
     * Copied from the starting intent in onCreate. title only labels the header; level, vip and
     * last are sent as query parameters on every request, and vip also changes the row labels in
     * the adapter.
     */
    private String           title;
    private String           level;
    private String                                vip;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication        ttzApplication;
    private String last;

    /**
     * Request kinds: Load is the first fetch and the only one that shows the progress dialog,
     * Refresh is a pull-down that reloads page 1, and More is a pull-up that appends the next
     * page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    /**
     * The single backing list, shared by reference with FriendAdapter, so changing it here and
     * then calling setAdapter is all the adapter needs to show new rows.
     */
    private List<FriendInfo> friendList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        Intent intent=getIntent();
        title=intent.getStringExtra("title");
        level=intent.getStringExtra("level");
        vip = intent.getStringExtra("vip");
        last = intent.getStringExtra("last");
        mActivity=this;
        // Runs after the extras are read, because init puts title into the header and the first
        // request needs level, vip and last.
        init();
    }

    private void init(){

        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        titleTextView=(TextView)findViewById(R.id.friend_title_textview);
        titleTextView.setText(title);
        warnLayout=(LinearLayout)findViewById(R.id.friend_warn_layout);

        friendListView=(PullToRefreshListView)findViewById(R.id.friend_listview);

        // Must exist before setAdapter, which hands this same list to the adapter.
        friendList = new ArrayList<FriendInfo>();

        setAdapter();

        // The first load starts only after the adapter and refresh listeners exist, so the
        // callback's setAdapter just notifies.
        getFriendFromServer(ListDataGetTypeLoad);

    }

    public void backOnClick(View view){
        finish();
    }

    /**
     * Requests one page of referrals and merges it into friendList in the response callback. type
     * decides whether the dialog shows, which page is asked for and whether old rows are dropped.
     */
    public void getFriendFromServer(final int type) {
        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }

        int p = 1;
        if (type == ListDataGetTypeMore) {
            // The next page follows from what is already loaded at 20 per page: with 40 rows, 40 /
            // 20 = 2, so page 3 is requested; Load and Refresh always ask for page 1.
            p = 1 + friendList.size() / 20;
        }
        // Final so the response handler can compare it with total_pages.
        final int currentPage = p;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(level, "level", 0);
        httpRequest.setHttpReq(vip, "is_vip", 0);
        httpRequest.setHttpReq(last, "is_last", 0);
        httpRequest.setHttpReq(currentPage + "", "page", 0);
        // This page size must match the 20 used to compute the next page number above.
        httpRequest.setHttpReq("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only when the token is non-empty; otherwise the
        // request goes out without it.
        if(ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        client.get("https://api.example/v3/member/referrals", httpRequest.getRequestParams(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismissed on every outcome, even for refreshes where no dialog was shown.
                HRProgressDialog.Dismiss();

                // Call onRefreshComplete when the list has been refreshed.
                friendListView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());
                int errno = response.optInt("errno");
                // A nonzero errno skips parsing and leaves friendList as it was, but the
                // empty-state view and the adapter are still updated below.
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if (result instanceof JSONObject) {
                            JSONArray data = new JSONArray(result.optString("data"));
                            if (data instanceof JSONArray) {
                                List<FriendInfo> friendInfoList = new ArrayList<FriendInfo>();
                                for (int i = 0; i < data.length(); i++) {
                                    // Each array element becomes its own FriendInfo. Rows are
                                    // collected in a new list first, so an exception partway
                                    // through leaves friendList unchanged.
                                    JSONObject dataJSONObjcet = new JSONObject(data.optString(i));
                                    if (dataJSONObjcet instanceof JSONObject) {
                                        FriendInfo friendInfo = new FriendInfo();
                                        friendInfo.setParseResponse(dataJSONObjcet);
                                        friendInfoList.add(friendInfo);
                                    }
                                }

                                // 下拉刷新去掉所有数据
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    friendList.clear();
                                }

                                // For More, the new page is appended after the rows already shown.
                                friendList.addAll(friendInfoList);

                            }

                            // 设置默认双向，如果服务端返回上拉结束就取消上拉
                            friendListView.setMode(PullToRefreshBase.Mode.BOTH);

                            JSONObject meta = new JSONObject(result.optString("meta"));
                            if (meta instanceof JSONObject) {
                                int total_pages = meta.optInt("total_pages");
                                // Once the page just loaded is the last one, pull-up is turned
                                // off. With total_pages 3, page 3 gives PULL_FROM_START, while
                                // page 2 keeps BOTH so another pull-up asks for page 3.
                                if (currentPage >= total_pages) {
                                    friendListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    friendListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }


                        }
                    } catch (Exception e) {
                        // Malformed JSON is only logged; control falls through to the empty-state
                        // check, so the list view still updates.
                        e.printStackTrace();
                    }
                }

                // The empty-state banner follows the list size, so a failed refresh keeps showing
                // rows loaded earlier.
                if (friendList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }

                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the list is not touched; only the dialog, the pull indicator and the
                // empty-state view are updated.
                HRProgressDialog.Dismiss();

                // Call onRefreshComplete when the list has been refreshed.
                friendListView.onRefreshComplete();

                if (friendList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failures, such as a plain-text error body, go to the JSON failure
                // handler with a null body, so both paths behave the same.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Creates the adapter on the first call and only notifies it afterwards. The refresh listener
     * is set anew on every call.
     */
    private void setAdapter(){

        if(friendAdapter == null){
            friendAdapter = new FriendAdapter(friendList);
            friendListView.setAdapter(friendAdapter);
        }else{
            friendAdapter.notifyDataSetChanged();
        }

        friendListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getFriendFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getFriendFromServer(ListDataGetTypeMore);
            }
        });

    }

    /**
     * Adapter over friendList by reference; it keeps no copy, so changes to that list appear after
     * notifyDataSetChanged.
     */
    private class FriendAdapter extends BaseAdapter{
        private List<FriendInfo> list;

        public FriendAdapter(List<FriendInfo> list){
            // A null list falls back to an empty one, so getCount returns 0 instead of failing.
            this.list = list == null ? new ArrayList<FriendInfo>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public FriendInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows have no stable key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row and caches its views only for a new row; a recycled row reuses the
            // ViewHolder stored as its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_friend_item, null);
                holder = new ViewHolder();
                holder.thumb_imageview=(SelectableRoundedImageView) convertView.findViewById(R.id.friend_item_avatar_imageview);
                holder.name_textview=(TextView) convertView.findViewById(R.id.friend_item_name_textview);
                holder.pname_textview=(TextView) convertView.findViewById(R.id.friend_item_pname_textview);
                holder.time_textview=(TextView) convertView.findViewById(R.id.friend_item_time_textview);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            convertView.setTag(holder);

            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Image options are rebuilt for each row. One placeholder shows while loading, for an
            // empty URL and on failure, and resetViewBeforeLoading clears a recycled row's old
            // avatar.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.avatar_female);
            builder.showImageForEmptyUri(R.drawable.avatar_female);
            builder.showImageOnFail(R.drawable.avatar_female);
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.delayBeforeLoading(0);
            builder.resetViewBeforeLoading(true);//设置图片在加载前是否重置、复位
            builder.displayer(new FadeInBitmapDisplayer(0));
            ImageLoader.getInstance().displayImage(getItem(position).getAvatar(), holder.thumb_imageview, builder.build());

            holder.name_textview.setText(getItem(position).getNickname());

            // The date comes from the first ten characters of the time string, prefixed by a label
            // chosen for level 1 or 2.
            if(getItem(position).getLevel() == 1)
                holder.time_textview.setText("直属好友 " + getItem(position).getTime().substring(0, 10));
            else if(getItem(position).getLevel() == 2)
                holder.time_textview.setText("间属好友 " + getItem(position).getTime().substring(0, 10));

            // An empty parent nickname empties this view, so a recycled row shows no earlier one.
            if(getItem(position).getPnickname().length() > 0)
                holder.pname_textview.setText("上级：" + getItem(position).getPnickname());
            else
                holder.pname_textview.setText("");

            // When vip is "1", the same date is shown again with the partner label for level 1 or
            // 2, overwriting the text set above.
            if(vip.equals("1")){
                if(getItem(position).getLevel() == 1)
                    holder.time_textview.setText("直属合伙人 " + getItem(position).getTime().substring(0, 10));
                else if(getItem(position).getLevel() == 2)
                    holder.time_textview.setText("间属合伙人 " + getItem(position).getTime().substring(0, 10));
            }

            return convertView;
        }

        private class ViewHolder {
            private SelectableRoundedImageView thumb_imageview;
            private TextView name_textview;
            private TextView pname_textview;
            private TextView time_textview;
        }
    }
}
