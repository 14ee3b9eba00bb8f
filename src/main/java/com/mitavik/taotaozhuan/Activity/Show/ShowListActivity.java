/*
 * Shows the user's own order records in a pull-to-refresh list, loaded page by page from a JSON
 * endpoint. onCreate reads the "show" extra and calls init, which binds the views, creates the
 * shared showList and its adapter, then asks for the first page. getRecordFromServer builds the
 * page request. Its response handler rewrites or extends showList, sets which pull directions are
 * allowed from the server's page count, toggles the empty-state layout and calls setAdapter. The
 * adapter holds the same list object as the activity, so a change to showList appears on screen
 * only after setAdapter triggers notifyDataSetChanged.
 */
package com.mitavik.taotaozhuan.Activity.Show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.ShowInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowListActivity extends Activity {

    /**
     * Request kinds for getRecordFromServer. Load is the first fetch and shows a progress dialog.
     * Refresh re-reads page 1 on pull-down. More fetches the next page on pull-up. Load and
     * Refresh replace the list; More appends to it.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    private TtzApplication ttzApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;

    private Activity mActivity;
    private TextView showTextView;
    private LinearLayout warnLayout;
    private PullToRefreshListView recordListView;
    private RecordAdapter recordAdapter;
    /**
     * Shared with RecordAdapter by reference. It is changed in place and never reassigned after
     * init, so the adapter always sees the current rows.
     */
    private List<ShowInfo> showList;

    /**
     * Read from the launching intent. It decides whether tapping the header text opens
     * ShowActivity or closes this screen.
     */
    private int show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_list);
        Intent intent = getIntent();
        // Defaults to 0 when the caller passes no "show" extra.
        show = intent.getIntExtra("show", 0);
        mActivity = this;
        init();
    }

    /**
     * Bound from the layout; it only closes the screen.
     */
    public void backOnClick(View view) {
        finish();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();
        showTextView = (TextView) findViewById(R.id.show_textview);
        showTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With show 0, a new ShowActivity is started with "showList" set to 1. Any other
                // value only finishes, returning to whatever started this screen.
                if (show == 0) {
                    Intent intent = new Intent(mActivity, ShowActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("showList", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });
        warnLayout = (LinearLayout) findViewById(R.id.show_record_warn_layout);
        recordListView = (PullToRefreshListView) findViewById(R.id.show_record_listview);
        showList = new ArrayList<ShowInfo>();
        // Attaches an empty adapter before the first request, so the list exists when the response
        // arrives. It must run after showList is created, because the adapter keeps that
        // reference.
        setAdapter();
        getRecordFromServer(ListDataGetTypeLoad);
    }

    /**
     * Builds a paged GET with a page size of 20 and handles the reply in an anonymous handler.
     * Every callback ends by stopping the refresh animation, dismissing the dialog and calling
     * setAdapter, so the list UI is left consistent whether the call succeeds or fails.
     */
    public void getRecordFromServer(final int type) {
        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }
        // Load and Refresh always ask for page 1. More asks for the page after the rows already
        // held, using integer division: 40 rows gives 1 + 2 = 3, and 45 rows also gives page 3.
        int page = 1;
        if (type == ListDataGetTypeMore) {
            page += showList.size() / 20;
        }
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        httpRequest.setHttpReq("" + page, "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);
        // Copied into a final local so the anonymous handler can compare it with total_pages after
        // the request returns.
        final int currentPage = page;
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is sent only when the stored token is non-empty. getToken() is
        // expected to return a non-null string here.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://backend.example/v3/memberorder/myOrder", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismiss is called for every response, including Refresh and More, where no
                // dialog was shown.
                HRProgressDialog.Dismiss();
                recordListView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                // A missing errno reads as 0 through optInt, so such a reply is parsed as a
                // success.
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        // The result and data fields are read as strings and parsed again. Any
                        // parse error jumps to the catch, which leaves showList unchanged and the
                        // previous rows on screen.
                        JSONObject job = new JSONObject(response.optString("result"));
                        if (job instanceof JSONObject) {
                            JSONArray array = new JSONArray(job.optString("data"));
                            if (array instanceof JSONArray) {
                                List<ShowInfo> submitList = new ArrayList<ShowInfo>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jobject = new JSONObject(array.optString(i));
                                    if (jobject instanceof JSONObject) {
                                        ShowInfo showInfo = new ShowInfo();
                                        showInfo.setParseResponse(jobject);
                                        submitList.add(showInfo);
                                    }
                                }
                                // Clearing waits until the whole page has parsed, so a parse error
                                // during a refresh keeps the old rows instead of emptying the
                                // list.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    showList.clear();
                                }
                                showList.addAll(submitList);
                            }
                            // Both directions are allowed first, then narrowed once meta is read.
                            // If meta cannot be parsed, the list stays in BOTH.
                            recordListView.setMode(PullToRefreshBase.Mode.BOTH);
                            JSONObject meta = new JSONObject(job.optString("meta"));
                            if (meta instanceof JSONObject) {
                                int totalPages = meta.optInt("total_pages");
                                // On the last page pull-up is turned off. With total_pages 3 and
                                // page 3, only pull-down remains. A missing total_pages reads as
                                // 0, which also turns off pull-up.
                                if (currentPage >= totalPages) {
                                    recordListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    recordListView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The empty-state layout shows whenever no rows are held, including after a failed
                // first load.
                if (showList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                // Runs after the empty check so the list and the warning agree.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                recordListView.onRefreshComplete();
                if (showList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Replies without a JSON body arrive here as a string. Forwarding with a null
                // object sends them through the same cleanup as other failures.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The first call creates the adapter on showList and attaches it; later calls only notify it
     * of changes. The refresh listener is set again on each call, replacing the previous one with
     * an equivalent listener.
     */
    private void setAdapter() {
        if (recordAdapter == null) {
            recordAdapter = new RecordAdapter(showList);
            recordListView.setAdapter(recordAdapter);
        } else {
            recordAdapter.notifyDataSetChanged();
        }
        recordListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getRecordFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getRecordFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * Renders each ShowInfo of the shared list into the item layout, reusing rows through a
     * ViewHolder stored as the view's tag.
     */
    private class RecordAdapter extends BaseAdapter {

        private List<ShowInfo> list;

        public RecordAdapter(List<ShowInfo> list) {
            // A null list is replaced by an empty one so getCount never fails. The activity always
            // passes showList, so the adapter reads that same list.
            this.list = list == null ? new ArrayList<ShowInfo>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ShowInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when rows are inserted before them.
            return (long) position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated without a parent, and their child views are looked up once.
            // Recycled rows take the holder back from the tag set below.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_show_list_item, null);
                holder = new ViewHolder();
                holder.sn_textview = (TextView) convertView.findViewById(R.id.show_item_sn_textview);
                holder.thumb_imageview = (ImageView) convertView.findViewById(R.id.show_item_thumb_imageview);
                holder.status_imageview = (ImageView) convertView.findViewById(R.id.show_item_status_imageview);
                holder.title_textview = (TextView) convertView.findViewById(R.id.show_item_title_textview);
                holder.time_textview = (TextView) convertView.findViewById(R.id.show_item_time_textview);
                holder.amount_textview = (TextView) convertView.findViewById(R.id.show_item_amount_textview);
                holder.free_textview = (TextView) convertView.findViewById(R.id.show_item_free_textview);
                holder.freeamount_textview = (TextView) convertView.findViewById(R.id.show_item_free_amount_textview);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Prefixes the order number with a fixed Chinese label.
            holder.sn_textview.setText("订单号：" + getItem(position).getSn());
            holder.title_textview.setText(getItem(position).getTitle());
            // Options are rebuilt for every row. The same placeholder drawable is used while
            // loading, for an empty URI and on failure. The view is reset first so a recycled row
            // does not keep the previous thumbnail. Images are cached in memory and on disk,
            // decoded as RGB_565 and shown with a zero-length fade.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.show_status_thumb);
            builder.showImageForEmptyUri(R.drawable.show_status_thumb);
            builder.showImageOnFail(R.drawable.show_status_thumb);
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.delayBeforeLoading(0);
            builder.resetViewBeforeLoading(true);
            builder.displayer(new FadeInBitmapDisplayer(0));
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(), holder.thumb_imageview, builder.build());
            // getTime() must have at least 10 characters, or substring(0, 10) throws. Its first 10
            // characters are followed by the payment amount and a cashback label.
            holder.time_textview.setText(getItem(position).getTime().substring(0, 10) + "  " + "订单金额:" + getItem(position).getPayment_amount() + "  " + "返现:");
            holder.amount_textview.setText(getItem(position).getAmount() + "元");
            // Stats 0, 1 and 2 each pick a status image; any other value sets no image.
            if (getItem(position).getStats() == 0) {
                holder.status_imageview.setImageResource(R.drawable.show_status_0);
            } else if (getItem(position).getStats() == 1) {
                holder.status_imageview.setImageResource(R.drawable.show_status_1);
            } else if (getItem(position).getStats() == 2) {
                holder.status_imageview.setImageResource(R.drawable.show_status_2);
            }
            // The free amount is shown only when the string is non-empty and parses above zero.
            // "1.5" shows "1.5元", while "0.00" and "" hide both views. A non-numeric string makes
            // parseFloat throw.
            if (getItem(position).getFree().length() > 0) {
                if (Float.parseFloat(getItem(position).getFree()) > 0) {
                    holder.free_textview.setVisibility(View.VISIBLE);
                    holder.freeamount_textview.setVisibility(View.VISIBLE);
                    holder.freeamount_textview.setText(getItem(position).getFree() + "元");
                } else {
                    holder.free_textview.setVisibility(View.GONE);
                    holder.freeamount_textview.setVisibility(View.GONE);
                }
            } else {
                holder.free_textview.setVisibility(View.GONE);
                holder.freeamount_textview.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private TextView sn_textview;
            private ImageView thumb_imageview;
            private ImageView status_imageview;
            private TextView title_textview;
            private TextView time_textview;
            private TextView amount_textview;
            private TextView free_textview;
            private TextView freeamount_textview;
        }
    }
}
