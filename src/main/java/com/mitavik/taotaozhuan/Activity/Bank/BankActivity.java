/*
 * Shows the user's bank earnings screen: a header with today's profit, total, payment, rate and
 * limit, above a pull-to-refresh list of banner images. init wires the header buttons and starts a
 * timer. The timer fires after one second and then every two seconds, posting to a main-thread
 * handler that flips the rate badge and swaps between the rate text and an "up" image. It then
 * fetches the profit figures, and only when that reply has errno 0 does it request banners. Those
 * banners are appended to the bannerList that the adapter reads, and tapping one opens a web page
 * or a local screen chosen by keyword. onDestroy cancels the timer.
 */
package com.mitavik.taotaozhuan.Activity.Bank;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteRuleActivity;
import com.mitavik.taotaozhuan.Activity.Main.ManActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanActivity;
import com.mitavik.taotaozhuan.Activity.Main.SaleActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.Main.WomanActivity;
import com.mitavik.taotaozhuan.Activity.Market.MarketActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.BannerInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankActivity extends Activity {

    /**
     * Holds this activity so anonymous listeners and the adapter can use it as a Context without
     * qualifying the outer instance.
     */
    private Activity mActivity;

    private PullToRefreshListView bankListView;
    private BankAdapter bankAdapter;
    /**
     * The same list object is handed to BankAdapter, so getBankBanner only has to addAll into it
     * and call notifyDataSetChanged for new rows to appear.
     */
    private List<BannerInfo> bannerList;
    private LinearLayout headLayout;
    private TextView balanceTextView;
    private TextView incomeTextView;
    private TextView paymentTextView;
    private TextView rateTextView;
    private TextView limitTextView;

    private ImageView detailButton;
    private ImageView ruleButton;

    private LinearLayout rateLayout;
    private ImageView upImageView;

    private RelativeLayout ratebgLayout;

    private Timer timer;
    private TimerTask task;

    /**
     * Tracks which face of the rate badge shows: 0 means the rate text is visible and the up image
     * hidden, 1 means the reverse. It is toggled only at the end of each flip animation.
     */
    int rate = 0;

    /**
     * These five strings stay null until the profit request succeeds. A tap on the detail button
     * before then passes null extras to BankDetailActivity.
     */
    private String balance;
    private String income;
    private String payment;
    private String ratio;
    private String limit;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        mActivity = this;
        init();

    }

    public void backOnClick(View v) {
        finish();
    }

    private void init() {
        // Uses the application singleton to read the current user's uuid and token for both
        // network requests. init therefore assumes getUserInfo() is already populated.
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        bankListView = (PullToRefreshListView) findViewById(R.id.bank_listview);
        bannerList = new ArrayList<>();
        // The header is inflated with no parent, so its views are looked up on headLayout rather
        // than through the activity's findViewById.
        headLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_bank_head, null);
        balanceTextView = (TextView) headLayout.findViewById(R.id.bank_head_balance_textview);
        incomeTextView = (TextView) headLayout.findViewById(R.id.bank_head_income_textview);
        paymentTextView = (TextView) headLayout.findViewById(R.id.bank_head_payment_textview);
        limitTextView = (TextView) headLayout.findViewById(R.id.bank_head_limit_textview);
        // Placeholder limit text shown until the profit reply overwrites it with
        // bank_payment_limit.
        limitTextView.setText("5000.00");
        detailButton = (ImageView) headLayout.findViewById(R.id.bank_head_detail_imageview);
        detailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, BankDetailActivity.class);
                // Passes the last values loaded from the server, not the text currently on screen.
                intent.putExtra("income", income);
                intent.putExtra("balance", balance);
                intent.putExtra("payment", payment);
                BankActivity.this.startActivity(intent);
            }
        });


        ruleButton = (ImageView) headLayout.findViewById(R.id.bank_head_rule_imageview);
        ruleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, BankRuleActivity.class);
                BankActivity.this.startActivity(intent);
            }
        });

        ratebgLayout = (RelativeLayout) headLayout.findViewById(R.id.bank_head_rate_bg_layout);

        upImageView = (ImageView) headLayout.findViewById(R.id.bank_head_up_imageview);
        // Starts in the rate == 0 state: the up image is hidden and the rate layout visible. Both
        // views lead to the same InviteRuleActivity, so whichever face is showing stays tappable.
        upImageView.setVisibility(View.GONE);
        upImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, InviteRuleActivity.class);
                BankActivity.this.startActivity(intent);
            }
        });
        rateLayout = (LinearLayout) headLayout.findViewById(R.id.bank_head_rate_layout);
        rateLayout.setVisibility(View.VISIBLE);
        rateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, InviteRuleActivity.class);
                BankActivity.this.startActivity(intent);
            }
        });


        rateTextView = (TextView) headLayout.findViewById(R.id.bank_head_rate_textview);
        // Placeholder rate until the server's bank_ratio replaces it.
        rateTextView.setText("10%");
        initTimer();
        // The first tick comes after 1000 ms and later ticks every 2000 ms. Each flip animation
        // lasts 1000 ms, so it ends before the next tick starts another.
        timer.schedule(task, 1000, 2000);
        // The header is attached before setAdapter so the ListView shows it above the banner rows.
        bankListView.getRefreshableView().addHeaderView(headLayout);
        setAdapter();
        // Starts the request chain: profit first, then banners only if the profit reply reports
        // success.
        getBankFrofit();
    }

    /**
     * Only creates the task and timer; the caller must call schedule. Timer(true) runs on a daemon
     * thread, so it will not keep the process alive. The task runs off the UI thread, so it only
     * posts a message instead of touching views.
     */
    public void initTimer() {
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer = new Timer(true);
    }

    /**
     * Created during instance initialisation on the main thread, so it is bound to the main looper
     * and handleMessage runs on the UI thread. Only what == 1 is acted on.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    rotationRate();
                    break;
            }

        }
    };

    //停止timer
    public void destroyTimer() {
        // The fields are nulled after cancelling, so a second call does nothing. A cancelled Timer
        // cannot be scheduled again, and initTimer would have to build a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyTimer();
    }

    // Flips the rate badge and alternates between the rate text and the "up" image
    private void rotationRate() {
        ObjectAnimator duang = ObjectAnimator.ofFloat(ratebgLayout, "rotationX", 0f
                , 360f);
        duang.setDuration(1000);
        duang.start();
        duang.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (rate == 0) {
                    upImageView.setVisibility(View.VISIBLE);
                    rateLayout.setVisibility(View.GONE);
                    rate = 1;
                } else {
                    upImageView.setVisibility(View.GONE);
                    rateLayout.setVisibility(View.VISIBLE);
                    rate = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * Shows the progress dialog and sends the user's uuid as a GET parameter. It reads result.data
     * from the reply into the five fields and the header text views.
     */
    private void getBankFrofit() {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is sent only when the token is non-empty, so an anonymous
        // user's request goes out without it.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/bank/profit", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                // A missing errno reads as 0 through optInt, so a reply without that key is
                // handled as a success.
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        // result and data are read as strings and parsed again, so a missing key
                        // yields an empty string and the JSONObject constructor throws. That
                        // exception is caught below, leaving the fields and views unchanged.
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            JSONObject dataObject = new JSONObject(resultObject.optString("data"));
                            if (dataObject instanceof JSONObject) {
                                income = dataObject.optString("profit_today");
                                balance = dataObject.optString("profit_total");
                                payment = dataObject.optString("payment_total");

                                ratio = dataObject.optString("bank_ratio");
                                limit = dataObject.optString("bank_payment_limit");
                                incomeTextView.setText(income);
                                balanceTextView.setText(balance);
                                // A slash is added after payment so it reads against the limit
                                // shown beside it, as in payment / limit.
                                paymentTextView.setText(payment + "/");
                                rateTextView.setText(ratio);
                                limitTextView.setText(limit);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sits outside the try, so banners still load when parsing the profit data
                    // fails. It is skipped when errno is non-zero, which leaves the list empty.
                    getBankBanner();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text failures route to the JSON overload with a null body, so dialog dismissal
                // is handled in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Requests the banner list with position 3, sorted ascending by list_order, page 1 with a page
     * size of 999. It shows its own progress dialog, which its callbacks dismiss.
     */
    public void getBankBanner() {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest httpRequest = new HTTPRequest();

        httpRequest.setHttpReq("3", "position", 0);
        httpRequest.setHttpReq("list_order", "orders", 0);
        httpRequest.setHttpReq("asc", "sort", 0);
        httpRequest.setHttpReq("1", "page", 0);
        httpRequest.setHttpReq("999", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/banner/banners", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            // data must be a JSON array string; anything else throws and is
                            // caught, so no banners are added.
                            JSONArray dataArray = new JSONArray(resultObject.optString("data"));
                            if (dataArray instanceof JSONArray) {
                                // Items are collected in a local list and merged only after the
                                // whole loop succeeds. If any element fails to parse, the
                                // exception skips the addAll and nothing from this reply is added.
                                List<BannerInfo> bannerInfoList = new ArrayList<>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject item = new JSONObject(dataArray.optString(i));
                                    if (item instanceof JSONObject) {
                                        BannerInfo bannerInfo = new BannerInfo();
                                        bannerInfo.setParseResponse(item);
                                        bannerInfoList.add(bannerInfo);
                                    }
                                }
                                // Appends rather than replaces, so calling getBankBanner twice
                                // would show every banner twice.
                                bannerList.addAll(bannerInfoList);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not errno was 0, so the adapter is refreshed even when nothing
                // was added.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                // Refreshes the list on failure as well, so the list shows whatever bannerList
                // already holds.
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The first call, from init, creates the adapter around the shared bannerList. Later calls
     * only notify it, since the adapter already holds that same list.
     */
    private void setAdapter() {
        if (bankAdapter == null) {
            bankAdapter = new BankAdapter(bannerList);
            bankListView.setAdapter(bankAdapter);
        } else {
            bankAdapter.notifyDataSetChanged();
        }
    }

    private class BankAdapter extends BaseAdapter {

        private List<BannerInfo> list;

        public BankAdapter(List<BannerInfo> list) {
            super();
            // A null list is replaced with an empty one so getCount never throws. The adapter
            // still shares the caller's list when one is given.
            this.list = list == null ? new ArrayList<BannerInfo>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BannerInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the banner's position as its id, because BannerInfo exposes no stable id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_bank_item, null);
                holder = new ViewHolder();
                holder.thumb_imageview = (ImageView) convertView.findViewById(R.id.bank_item_thumb_imageView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BannerInfo bannerInfo = getItem(position);
                    // Only banners of type 1 react to taps; other types do nothing. A URL
                    // containing "http" opens in WebActivity with the banner title, and any other
                    // URL is treated as a local screen keyword.
                    if (bannerInfo.getType() == 1) {//连接
                        if (bannerInfo.getUrl().contains("http")) {
                            Intent intent = new Intent(mActivity, WebActivity.class);
                            intent.putExtra("url", bannerInfo.getUrl());
                            intent.putExtra("title", bannerInfo.getTitle());
                            BankActivity.this.startActivity(intent);
                        } else {//本地连接地址
                            // Each keyword maps to one screen, and an unknown keyword does
                            // nothing. "bank" starts a new instance of this same activity on top
                            // of the current one.
                            if (bannerInfo.getUrl().equals("invite")) {
                                Intent intent = new Intent(mActivity, InviteActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("challenge")) {
                                Intent intent = new Intent(mActivity, ChallengeActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("bank")) {
                                Intent intent = new Intent(mActivity, BankActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("show")) {
                                Intent intent = new Intent(mActivity, ShowActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("show_free")) {
                                Intent intent = new Intent(mActivity, ShowFreeActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("money")) {
                                Intent intent = new Intent(mActivity, AdActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("jiu")) {
                                Intent intent = new Intent(mActivity, QuanActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("sale")) {
                                Intent intent = new Intent(mActivity, SaleActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("market")) {
                                Intent intent = new Intent(mActivity, MarketActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("woman")) {
                                Intent intent = new Intent(mActivity, WomanActivity.class);
                                BankActivity.this.startActivity(intent);
                            } else if (bannerInfo.getUrl().equals("man")) {
                                Intent intent = new Intent(mActivity, ManActivity.class);
                                BankActivity.this.startActivity(intent);
                            }
                        }
                    }
                }
            });
            // Loads the thumbnail asynchronously into the row's image view through the shared
            // ImageLoader instance.
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(), holder.thumb_imageview);
            return convertView;
        }

        private class ViewHolder {
            private ImageView thumb_imageview;
        }
    }

}
