/*
 * Shows a grid of banner tiles, each of which opens a web page, a built-in screen, an activity
 * page or a product detail when tapped. Startup builds the adapter on a list it shares with the
 * activity, fills it from a cached JSON string, then asks the server for fresh banners. A
 * successful reply replaces the cache and reloads from it, so server data and cached data go
 * through the same parse path. Tiles that need a signed-in user first open the login screen for a
 * result, and onActivityResult finishes the navigation.
 */
package com.mitavik.taotaozhuan.Activity.Market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Activity.Ad.AdActivity;
import com.mitavik.taotaozhuan.Activity.Bank.BankActivity;
import com.mitavik.taotaozhuan.Activity.Challenge.ChallengeActivity;
import com.mitavik.taotaozhuan.Activity.Invite.InviteActivity;
import com.mitavik.taotaozhuan.Activity.Login.LoginActivity;
import com.mitavik.taotaozhuan.Activity.Main.ActivityActivity;
import com.mitavik.taotaozhuan.Activity.Main.GoodsInfoActivity;
import com.mitavik.taotaozhuan.Activity.Main.ManActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanActivity;
import com.mitavik.taotaozhuan.Activity.Main.WebActivity;
import com.mitavik.taotaozhuan.Activity.Main.WomanActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowActivity;
import com.mitavik.taotaozhuan.Activity.Show.ShowFreeActivity;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.BannerInfo;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketActivity extends Activity {

    /**
     * Set to this in onCreate and used as the Context for intents, the inflater and the progress
     * dialog, including inside anonymous listeners.
     */
    private Activity mActivity;
    /**
     * Supplies the current user: getToken() for the Authorization header and getUid() for the
     * signed-in check.
     */
    private TtzApplication ttzApplication;     //全局变量
    /**
     * Holds the cached banner array as a JSON string under the market key; both loading paths read
     * it through getMarket().
     */
    private SharedPreferencesUtil sharedPreferencesUtil;

    private PullToRefreshGridView marketGridView;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it here changes
     * what the grid shows once the adapter is notified.
     */
    private List<BannerInfo> marketList;     //市场list
    private MarketGridAdapter marketAdapter;    //市场adapter

    /**
     * Request codes for login screens started from tiles; onActivityResult maps each one back to
     * the screen the user originally tapped.
     */
    private static final int INTENT_LOGIN_INVITE = 1;    //邀请页面需要登录
    private static final int INTENT_LOGIN_CHALLENGE = 2;    //淘友挑战
    private static final int INTENT_LOGIN_BANK = 3;    //银行余额
    private static final int INTENT_LOGIN_SHOW = 4;    //带货达人列表
    private static final int INTENT_LOGIN_SHOW_FREE = 5;    //免费带货

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        mActivity = this;
        // Runs after setContentView, because init looks up the grid view by id.
        init();

    }


    public void backOnClick(View view) {
        finish();
    }

    private void init() {
        // setAdapter must run before either load, since getMarketFromLocal calls it again and
        // expects to notify an existing adapter rather than build one.
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        marketGridView = (PullToRefreshGridView) findViewById(R.id.market_gridview);
        marketList = new ArrayList<BannerInfo>();
        setAdapter();
        getMarketFromLocal();
        getMarketFromServer();


    }

    /**
     * Rebuilds marketList from the cached string: clears it, parses each array entry into a
     * BannerInfo, then refreshes the grid. An empty cache leaves an empty grid. A parse error
     * stops the loop, so entries added before the bad one stay in the list.
     */
    public void getMarketFromLocal() {
        marketList.clear();
        if (sharedPreferencesUtil.getMarket().length() > 0) {
            try {
                JSONArray list = new JSONArray(sharedPreferencesUtil.getMarket());
                if (list instanceof JSONArray) {
                    for (int i = 0; i < list.length(); i++) {
                        // Each entry is read back as a string and parsed again, so a non-object
                        // entry throws here and ends the loop.
                        JSONObject jsonObject = new JSONObject(list.optString(i));
                        if (jsonObject instanceof JSONObject) {
                            BannerInfo mBannerInfo = new BannerInfo();
                            mBannerInfo.setParseResponse(jsonObject);
                            marketList.add(mBannerInfo);

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Called even when nothing was parsed, so an emptied cache also empties the visible grid.
        setAdapter();
    }

    /**
     * Requests the banner list with fixed query values (position 5, ordered by list_order
     * ascending, page 1, page size 999). It is called once from init and again on every pull-down
     * refresh.
     */
    public void getMarketFromServer() {
        HTTPRequest reqHttp = new HTTPRequest();
        reqHttp.setHttpReq("5", "position", 0);
        reqHttp.setHttpReq("list_order", "orders", 0);
        reqHttp.setHttpReq("asc", "sort", 0);
        reqHttp.setHttpReq("1", "page", 0);
        reqHttp.setHttpReq("999", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is added only when a token exists; otherwise the request goes
        // without it.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/banner/banners", reqHttp.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommonUtil.HRLog(response.toString());
                marketGridView.onRefreshComplete();
                // The cache is cleared before errno is checked. If the reply has a non-zero errno
                // or its data fails to parse, the reload below finds an empty cache and the grid
                // is emptied.
                sharedPreferencesUtil.setMarket("");
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if (result instanceof JSONObject) {
                            JSONArray data = new JSONArray(result.optString("data"));
                            if (data instanceof JSONArray) {
                                // Stores the raw data string rather than the parsed array;
                                // getMarketFromLocal parses it again.
                                sharedPreferencesUtil.setMarket(result.optString("data"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Always reloads from the cache, whatever the outcome above, so the grid matches
                // whatever was stored.
                getMarketFromLocal();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure only the refresh indicator is stopped; the cache and the current list
                // stay as they were.
                marketGridView.onRefreshComplete();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The string-body failure is routed into the JSON-body overload, so both kinds of
                // failure stop the refresh indicator in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches one product by id and regimentation, then opens GoodsInfoActivity with the parsed
     * GoodsInfo as the serializable extra goodsInfo. A progress dialog is shown for the duration
     * of the request.
     */
    private void getGoodsInfo(String id, String regimentation) {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest reqHttp = new HTTPRequest();
        reqHttp.setHttpReq(regimentation, "regimentation", 0);
        reqHttp.setHttpReq(id, "id", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/product/detail", reqHttp.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is dismissed first, so it also closes when errno is non-zero and no
                // screen opens.
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        if (result instanceof JSONObject) {
                            JSONObject data = new JSONObject(result.optString("data"));
                            if (data instanceof JSONObject) {
                                GoodsInfo mGoodsInfo = new GoodsInfo();
                                mGoodsInfo.setParseResponse(data);
                                Intent mIntent = new Intent(mActivity, GoodsInfoActivity.class);
                                Bundle mBundle = new Bundle();
                                mBundle.putSerializable("goodsInfo", mGoodsInfo);
                                mIntent.putExtras(mBundle);
                                startActivity(mIntent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Failure only closes the dialog; no message is shown and no screen opens.
                HRProgressDialog.Dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Builds the adapter on the first call and only notifies it on later calls. The refresh
     * listener is set again each time, replacing the previous one. Only pull-down does anything,
     * by reloading from the server.
     */
    private void setAdapter() {
        if(marketAdapter == null){
            marketAdapter = new MarketGridAdapter(marketList);
            marketGridView.setAdapter(marketAdapter);
        }else {
            marketAdapter.notifyDataSetChanged();
        }
        marketGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getMarketFromServer();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login leaves the user on this grid. Each code opens the same screen the tile
        // would have opened for a signed-in user.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case INTENT_LOGIN_INVITE:
                    Intent mIntent = new Intent(mActivity, InviteActivity.class);
                    startActivity(mIntent);
                    break;
                case INTENT_LOGIN_CHALLENGE:
                    Intent mIntent_challenge = new Intent(mActivity, ChallengeActivity.class);
                    startActivity(mIntent_challenge);
                    break;
                case INTENT_LOGIN_BANK:
                    Intent mIntent_bank = new Intent(mActivity, BankActivity.class);
                    startActivity(mIntent_bank);
                    break;
                case INTENT_LOGIN_SHOW:
                    Intent mIntent_show = new Intent(mActivity, ShowActivity.class);
                    startActivity(mIntent_show);
                    break;
                case INTENT_LOGIN_SHOW_FREE:
                    Intent mIntent_show_free = new Intent(mActivity, ShowFreeActivity.class);
                    startActivity(mIntent_show_free);
                    break;
            }
        }

    }


    /**
     * Adapts the shared banner list into grid cells that each show one thumbnail. Cells open their
     * target through the routing in getView's click listener.
     */
    private class MarketGridAdapter extends BaseAdapter {

        private List<BannerInfo> list;

        private MarketGridAdapter(List<BannerInfo> list) {
            // A null argument is replaced by a private empty list. In that case later changes to
            // marketList would not reach the adapter; a non-null list is kept by reference.
            if (list == null) {
                list = new ArrayList<BannerInfo>();
            }
            this.list = list;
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
            // The position doubles as the id, because banners carry no stable id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated and their ImageView is found once. Reused cells get the
            // holder back from their tag, so findViewById runs only for new cells.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.activity_market_item, null);
                holder = new ViewHolder();
                holder.thumb_imageview = (ImageView) convertView.findViewById(R.id.market_item_thumb_imageview);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            convertView.setClickable(true);
            // The listener is bound again on every getView, so a reused cell opens the banner now
            // at this position, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BannerInfo mInfo = getItem(position);
                    // Type 1 routes by url: anything containing "http" opens WebActivity with the
                    // url and title. Otherwise the url is a keyword for a built-in screen, and an
                    // unmatched keyword does nothing.
                    if (mInfo.getType() == 1) {
                        if (mInfo.getUrl().contains("http")) {
                            Intent mIntent = new Intent(mActivity, WebActivity.class);
                            mIntent.putExtra("url", mInfo.getUrl());
                            mIntent.putExtra("title", mInfo.getTitle());
                            startActivity(mIntent);
                        } else {
                            if (mInfo.getUrl().equals("invite")) {
                                // A uid of 0 counts as signed out. The login screen is then
                                // started for a result, and onActivityResult opens the invite
                                // screen after a successful login. The same pattern repeats for
                                // challenge, bank, show and show_free.
                                if (ttzApplication.getUserInfo().getUid() == 0) {
                                    Intent mIntent_login = new Intent(mActivity, LoginActivity.class);
                                    startActivityForResult(mIntent_login, INTENT_LOGIN_INVITE);
                                } else {
                                    Intent mIntent_invite = new Intent(mActivity, InviteActivity.class);
                                    startActivity(mIntent_invite);
                                }
                            } else if (mInfo.getUrl().equals("challenge")) {
                                if (ttzApplication.getUserInfo().getUid() == 0) {
                                    Intent mIntent_login = new Intent(mActivity, LoginActivity.class);
                                    startActivityForResult(mIntent_login, INTENT_LOGIN_CHALLENGE);
                                } else {
                                    Intent mIntent_challenge = new Intent(mActivity, ChallengeActivity.class);
                                    startActivity(mIntent_challenge);
                                }
                            } else if (mInfo.getUrl().equals("bank")) {
                                if (ttzApplication.getUserInfo().getUid() == 0) {
                                    Intent mIntent_login = new Intent(mActivity, LoginActivity.class);
                                    startActivityForResult(mIntent_login, INTENT_LOGIN_BANK);
                                } else {
                                    Intent mIntent_bank = new Intent(mActivity, BankActivity.class);
                                    startActivity(mIntent_bank);
                                }
                            } else if (mInfo.getUrl().equals("show")) {
                                if (ttzApplication.getUserInfo().getUid() == 0) {
                                    Intent mIntent_login = new Intent(mActivity, LoginActivity.class);
                                    startActivityForResult(mIntent_login, INTENT_LOGIN_SHOW);
                                } else {
                                    Intent mIntent_show = new Intent(mActivity, ShowActivity.class);
                                    startActivity(mIntent_show);
                                }
                            } else if (mInfo.getUrl().equals("show_free")) {
                                if (ttzApplication.getUserInfo().getUid() == 0) {
                                    Intent mIntent_login = new Intent(mActivity, LoginActivity.class);
                                    startActivityForResult(mIntent_login, INTENT_LOGIN_SHOW_FREE);
                                } else {
                                    Intent mIntent_show_free = new Intent(mActivity, ShowFreeActivity.class);
                                    startActivity(mIntent_show_free);
                                }
                            } else if (mInfo.getUrl().equals("money")) {
                                Intent mIntent = new Intent(mActivity, AdActivity.class);
                                startActivity(mIntent);
                            } else if (mInfo.getUrl().equals("jiu")) {
                                Intent mIntent = new Intent(mActivity, QuanActivity.class);
                                startActivity(mIntent);
                            } else if (mInfo.getUrl().equals("market")) {
                                // Opens a new instance of this same market screen on top of the
                                // current one.
                                Intent mIntent = new Intent(mActivity, MarketActivity.class);
                                startActivity(mIntent);
                            } else if (mInfo.getUrl().equals("woman")) {
                                Intent mIntent = new Intent(mActivity, WomanActivity.class);
                                startActivity(mIntent);
                            } else if (mInfo.getUrl().equals("man")) {
                                Intent mIntent = new Intent(mActivity, ManActivity.class);
                                startActivity(mIntent);
                            }
                        }
                    } else if (mInfo.getType() == 2) {
                        Intent mIntent = new Intent(mActivity, ActivityActivity.class);
                        mIntent.putExtra("activityId", mInfo.getActivityId());
                        mIntent.putExtra("title", mInfo.getTitle());
                        startActivity(mIntent);
                    } else if (mInfo.getType() == 3) {
                        getGoodsInfo(mInfo.getProductId(), mInfo.getRegimentation());
                    }

                }
            });
            // getWidth() returns 0 while the cell has not been laid out yet, which is the case for
            // freshly inflated cells.
            int pic_width = holder.thumb_imageview.getWidth();
            if(pic_width == 0){
                // not laid out yet: half the screen width minus a 20dp margin
                int margin = (int) (getResources().getDisplayMetrics().density * 20);
                // For example, widthPixels 1080 and density 3.0 give a margin of 60, so pic_width
                // = (1080 - 60) / 2 = 510.
                pic_width = (getResources().getDisplayMetrics().widthPixels - margin) / 2;
            }
            ViewGroup.LayoutParams mLayoutParams = holder.thumb_imageview.getLayoutParams();
            mLayoutParams.width = pic_width;
            // The height is the width divided by the constant; for a width of 510, 510 /
            // 0.87694705 ≈ 581.56, truncated to 581. The thumbnail is therefore taller than it is
            // wide.
            mLayoutParams.height = (int)(pic_width/0.87694705f);
            holder.thumb_imageview.setLayoutParams(mLayoutParams);
            // The image loads asynchronously into the sized view; the cell is returned before
            // loading finishes.
            ImageLoader.getInstance().displayImage(getItem(position).getThumb(), holder.thumb_imageview);
            return convertView;
        }

        /**
         * Caches the cell's thumbnail view in the view tag so that recycled cells skip the lookup.
         */
        private class ViewHolder {

            public ImageView thumb_imageview;

        }
    }
}
