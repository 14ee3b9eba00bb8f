/*
 * Shows a pull-to-refresh list of tasks and carries out the one the user taps. The list is drawn
 * first from task JSON cached in shared preferences. It is then fetched from the server, which
 * overwrites that cache and redraws the list from it. Share templates are fetched at the same time
 * into shareList, and the share tasks read them when tapped. Tapping a task needs a logged-in
 * user. It then either opens another screen or shares through ShareSDK, and a completed share is
 * reported back with executeTask.
 */
package com.mitavik.taotaozhuan.Activity.Ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.ShareInfo;
import com.mitavik.taotaozhuan.Model.TaskInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdActivity extends Activity {

    /**
     * Holds this activity so the anonymous callbacks and the adapter can use it as a Context,
     * since `this` inside them means the anonymous class.
     */
    private Activity mActivity;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    /**
     * taskList is the same list object the adapter shows, so refilling it and notifying the
     * adapter redraws the rows without building a new adapter.
     */
    private PullToRefreshListView taskListView;
    private TaskAdapter taskAdapter;
    private List<TaskInfo> taskList;
    /**
     * Filled only by getShareInfo and read by the share branches of the row click handler; until
     * it is filled, tapping a share task does nothing.
     */
    private List<ShareInfo> shareList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, because init looks up the list view in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        mActivity = this;
        // init starts the task request before the share template request; the two run
        // independently, so either response may arrive first.
        init();
        getShareInfo();
    }

    // 初始化
    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        taskListView = (PullToRefreshListView) findViewById(R.id.task_listview);

        // Both lists are created before setAdapter, because the adapter keeps a reference to
        // taskList rather than a copy.
        taskList = new ArrayList<>();
        shareList = new ArrayList<>();

        setAdapter();
        // The cached tasks are shown straight away; the server request that follows replaces them
        // when it answers.
        getTaskFromLocal();
        getTaskFromServer();
    }

    // 返回
    public void backOnClick(View v) {
        this.finish();
    }

    // 获取任务 --> 本地
    public void getTaskFromLocal() {
        // Cleared first so repeated calls rebuild the list instead of appending duplicates of the
        // same cached entries.
        taskList.clear();
        // An empty cache skips parsing and leaves the list empty; the adapter is still notified
        // below.
        if (sharedPreferencesUtil.getAdTask().length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(sharedPreferencesUtil.getAdTask());
                if (jsonArray instanceof JSONArray) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is read back as a string and parsed again into its
                        // own object, then handed to TaskInfo to fill its fields.
                        JSONObject jsonObject = new JSONObject(jsonArray.optString(i));
                        if (jsonObject instanceof JSONObject) {
                            TaskInfo subTaskInfo = new TaskInfo();
                            subTaskInfo.setParseResponse(jsonObject);
                            taskList.add(subTaskInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Redraws the rows from the refilled list; on the first call from init the adapter already
        // exists, so this only notifies it.
        setAdapter();
    }

    // 获取任务 --> 服务器
    public void getTaskFromServer() {
        // http参数
        HTTPRequest httpRequest = new HTTPRequest();
        // Asks for page "1" with page_size "999", so all tasks are expected in one response;
        // pulling up loads nothing more.
        httpRequest.setHttpReq("1", "page", 0);
        httpRequest.setHttpReq("999", "page_size", 10000);
        // 添加头部
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is sent only when a token is stored, so a logged-out user still
        // gets the request, just without the header.
        if (ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        // 提交
        client.get("https://ttz.example/v3/tasks/tasks", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                taskListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                // The cache is replaced only when errno is 0 and result.data parses as a JSON
                // array; the raw data string, not a re-serialised copy, is stored.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof JSONObject) {
                            JSONArray jsonData = new JSONArray(jsonResult.optString("data"));
                            if (jsonData instanceof JSONArray)
                                sharedPreferencesUtil.setAdTask(jsonResult.optString("data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whatever the errno, so the list is always redrawn from the cache; an error
                // response leaves the earlier cached tasks on screen.
                getTaskFromLocal();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request only ends the progress dialog and the pull-to-refresh spinner;
                // the list keeps whatever it showed before.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                taskListView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure body is passed on with a null JSON object, so both failure
                // paths do the same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // 初始化分享信息
    private void getShareInfo() {
        // http参数
        HTTPRequest httpRequest = new HTTPRequest();
        // Requests share templates with type "0"; all of them come back at once and are matched by
        // id when a share task is tapped.
        httpRequest.setHttpReq("0", "type", 10000);
        // 添加头部
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        // 提交
        client.get("https://ttz.example/v3/share/template", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof JSONObject) {
                            JSONArray jsonArray = new JSONArray(jsonResult.optString("data"));
                            if (jsonArray instanceof JSONArray) {
                                // The old templates are dropped only after data parses as an
                                // array, so a bad result keeps them; an error partway through the
                                // loop leaves only the entries parsed before it.
                                shareList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject data = new JSONObject(jsonArray.optString(i));
                                    // Each template sits two levels deep: the element's
                                    // description field is itself a JSON string, and its data
                                    // field holds what ShareInfo parses.
                                    JSONObject description = new JSONObject(data.optString("description"));
                                    JSONObject jsonData = new JSONObject(description.optString("data"));
                                    if (jsonData instanceof JSONObject) {
                                        ShareInfo info = new ShareInfo();
                                        info.setParseResponse(jsonData);
                                        shareList.add(info);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failure leaves shareList as it was, which may be empty if nothing has loaded yet.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    // 完成任务
    private void executeTask(int tid) {
        // http参数
        HTTPRequest httpRequest = new HTTPRequest();
        // Sends the user's uuid and the tapped task's id; tid is the task id from the list (2, 3
        // or 4 from the share branches).
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq(tid+"", "id", 10000);
        // 添加头部
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0)
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        // 提交
        client.get("https://ttz.example/v3/tasks/execute", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                // The "分享成功" toast is shown only when errno is 0 and result parses; the task list
                // is not reloaded afterwards.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonResult = new JSONObject(response.optString("result"));
                        if (jsonResult instanceof JSONObject) {
                            String integral = jsonResult.optString("integral");
                            CommonUtil.showToast(mActivity, "分享成功");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Called from init and from getTaskFromLocal: the first call builds the adapter around
     * taskList, later calls only notify it. The refresh listener is set again on every call.
     */
    private void setAdapter() {
        if (taskAdapter == null) {
            taskAdapter = new TaskAdapter(taskList);
            taskListView.setAdapter(taskAdapter);
        } else {
            taskAdapter.notifyDataSetChanged();
        }
        taskListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads from the server, whose callbacks end the refresh spinner and
                // redraw from the cache.
                getTaskFromServer();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    private class TaskAdapter extends BaseAdapter {

        private List<TaskInfo> list;

        public TaskAdapter(List<TaskInfo> list) {
            // A null list becomes a new empty list, which the activity's taskList would then not
            // reach; init always passes a non-null list.
            this.list = list == null ? new ArrayList<>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public TaskInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when the list is rebuilt in a different
            // order.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated and its views looked up only when no recycled view is given; the
            // holder is kept in the tag so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_ad_item, null);
                viewHolder = new ViewHolder();
                viewHolder.thumb_imageview = (ImageView) convertView.findViewById(R.id.ad_item_thumb_imageview);
                viewHolder.name_textview = (TextView) convertView.findViewById(R.id.ad_item_name_textview);
                viewHolder.desc_textview = (TextView) convertView.findViewById(R.id.ad_item_desc_textview);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(viewHolder);
            convertView.setClickable(true);
            // A new listener is attached on every bind, so the position it captures is the row's
            // current one even after the view is recycled.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A uid of 0 is taken as logged out: the login screen opens and the tapped
                    // task is not handled.
                    if (ttzApplication.getUserInfo().getUid() == 0) {
                        startActivity(new Intent(mActivity, LoginActivity.class));
                        return ;
                    }
                    // 签到
                    if (getItem(position).getId() == 1) {
                        startActivity(new Intent(mActivity, SignActivity.class));
                    }
                    // 分享
                    else if (getItem(position).getId() == 2) {
                        // Every loaded template whose id is 2 starts its own share; with no
                        // matching template nothing happens.
                        for (ShareInfo subInfo : shareList) {
                            if (subInfo.getId() == 2) {
                                // Template type 1 gives an image share, 2 a web page and 3 plain
                                // text; any other value also falls back to text, so type 7 gives
                                // SHARE_TEXT.
                                final int shareType = subInfo.getType() == 1 ? Platform.SHARE_IMAGE : subInfo.getType() == 2 ? Platform.SHARE_WEBPAGE : subInfo.getType() == 3 ? Platform.SHARE_TEXT : Platform.SHARE_TEXT;
                                Platform.ShareParams sp = new Platform.ShareParams();
                                sp.setShareType(shareType);
                                sp.setTitle(subInfo.getTitle());
                                sp.setImageUrl(subInfo.getThumb());
                                sp.setUrl(subInfo.getUrl());
                                Platform weChat = ShareSDK.getPlatform(WechatMoments.NAME);
                                weChat.setPlatformActionListener(new PlatformActionListener() {
                                    @Override
                                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                        // Only a completed share reports task 2 to the server.
                                        executeTask(2);
                                    }

                                    @Override
                                    public void onError(Platform platform, int i, Throwable throwable) {

                                    }

                                    @Override
                                    public void onCancel(Platform platform, int i) {
                                        // A cancelled share shows "分享失败！" and reports nothing.
                                        CommonUtil.showToast(mActivity, "分享失败！");
                                    }
                                });
                                weChat.share(sp);
                            }
                        }
                    }
                    // QQ空间
                    else if (getItem(position).getId() == 3) {
                        for (ShareInfo subInfo : shareList) {
                            if (subInfo.getId() == 3) {
                                final int shareType = subInfo.getType() == 1 ? Platform.SHARE_IMAGE : subInfo.getType() == 2 ? Platform.SHARE_WEBPAGE : subInfo.getType() == 3 ? Platform.SHARE_TEXT : Platform.SHARE_TEXT;
                                Platform.ShareParams sp = new Platform.ShareParams();
                                sp.setShareType(shareType);
                                sp.setTitle(subInfo.getTitle());
                                // The QZone share sends the template URL as the title link and
                                // adds the template content as the text.
                                sp.setTitleUrl(subInfo.getUrl());
                                sp.setText(subInfo.getContent());
                                sp.setImageUrl(subInfo.getThumb());
                                Platform qZone = ShareSDK.getPlatform(QZone.NAME);
                                qZone.setPlatformActionListener(new PlatformActionListener() {
                                    @Override
                                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                        executeTask(3);
                                    }

                                    @Override
                                    public void onError(Platform platform, int i, Throwable throwable) {
                                        // A QZone error is only logged, with no message shown to
                                        // the user.
                                        CommonUtil.HRLog(throwable.getLocalizedMessage());
                                    }

                                    @Override
                                    public void onCancel(Platform platform, int i) {
                                        CommonUtil.showToast(mActivity, "分享失败！");
                                    }
                                });
                                qZone.share(sp);
                            }
                        }
                    }
                    // 新浪微博
                    else if (getItem(position).getId() == 4) {
                        for (ShareInfo subInfo : shareList) {
                            // Task 4 uses the template whose id is 1, not 4; the other share tasks
                            // use the template with their own id.
                            if (subInfo.getId() == 1) {
                                final int shareType = subInfo.getType() == 1 ? Platform.SHARE_IMAGE : subInfo.getType() == 2 ? Platform.SHARE_WEBPAGE : subInfo.getType() == 3 ? Platform.SHARE_TEXT : Platform.SHARE_TEXT;
                                Platform.ShareParams sp = new Platform.ShareParams();
                                sp.setShareType(shareType);
                                // Weibo gets no separate title or link, only one text: a title "A"
                                // and URL "u" become "A下载地址：u".
                                sp.setText(subInfo.getTitle() + "下载地址：" + subInfo.getUrl());
                                sp.setImageUrl(subInfo.getThumb());
                                Platform sinaWeiBo = ShareSDK.getPlatform(SinaWeibo.NAME);
                                sinaWeiBo.setPlatformActionListener(new PlatformActionListener() {
                                    @Override
                                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                        // Only a completed share reports task 4 to the server.
                                        executeTask(4);
                                    }

                                    @Override
                                    public void onError(Platform platform, int i, Throwable throwable) {

                                    }

                                    @Override
                                    public void onCancel(Platform platform, int i) {
                                        CommonUtil.showToast(mActivity, "分享失败！");
                                    }
                                });
                                sinaWeiBo.share(sp);
                            }
                        }
                    }
                    // 晒图
                    else if (getItem(position).getId() == 5) {
                        // Tasks 5 and 6 only open their own screens and call no server method
                        // here; any other id does nothing after the login check.
                        startActivity(new Intent(mActivity, ShowActivity.class));
                    }
                    // 邀请好友
                    else if (getItem(position).getId() == 6) {
                        startActivity(new Intent(mActivity, InviteActivity.class));
                    }
                }
            });
            // 缩略图
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(), viewHolder.thumb_imageview);
            // 任务名称
            viewHolder.name_textview.setText(getItem(position).getName());
            // 任务描述
            viewHolder.desc_textview.setText(getItem(position).getDesc());

            return convertView;
        }

        /**
         * Caches the three child views of one row so a recycled row needs no repeated findViewById
         * calls.
         */
        private class ViewHolder {
            private ImageView thumb_imageview;
            private TextView name_textview;
            private TextView desc_textview;
        }
    }

}
