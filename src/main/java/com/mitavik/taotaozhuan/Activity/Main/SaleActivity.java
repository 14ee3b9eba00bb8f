/*
 * Shows a grid of sale goods filtered by one of eleven category tabs, backed by a JSON cache in
 * shared preferences. init wires up the grid and the tabs, renders the cached goods through
 * getGoodsLocal, then asks the server for page one. Each server response is merged into goodsJson,
 * saved together with the category, and read back by getGoodsLocal, so the grid always reflects
 * the stored JSON. Pull-down reloads page one, pull-up appends the next page of 20, and the grid's
 * pull modes follow the server's total page count. When scrolling stops, the visible range is
 * reported to a second endpoint along with the current category.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Adapter.GoodsGridAdapter;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;
import com.mitavik.taotaozhuan.widget.ObservableScrollView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleActivity extends Activity {
    private Activity mActivity;

    /**
     * Request kinds for getGoodsFromServer: Load shows the progress dialog, Load and Refresh both
     * replace the stored goods with page one, and More appends the next page.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;

    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private LinearLayout categoryLayout;
    private ObservableScrollView sectionScrollViewC;
    TextView quanbuC;
    TextView nvzhuangC;
    TextView nanzhuangC;
    TextView neiyiC;
    TextView meizhuangC;
    TextView jujiaC;
    TextView muyingC;
    TextView shipinC;
    TextView xiebaopeishiC;
    TextView shumadianqiC;
    TextView wentihuwaiC;
    /**
     * Index of the selected tab, 0 to 10, matching the values the tab listeners set and the cases
     * in initSectionTextView; it is restored from preferences and sent as the category request
     * parameter.
     */
    private int category;

    private PullToRefreshGridView goodsGridView;
    private GoodsGridAdapter goodsAdapter;
    /**
     * goodsList is the adapter's backing list, so it is cleared and refilled in place rather than
     * replaced; goodsJson holds the same goods as raw JSON objects and is what gets saved.
     */
    private List<GoodsInfo> goodsList;
    private JSONArray goodsJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);
        mActivity = this;

        init();
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        categoryLayout = (LinearLayout) findViewById(R.id.sale_section_layout);

        goodsGridView = (PullToRefreshGridView) findViewById(R.id.sale_goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes goodsList directly, so the grid and the list must stay in the
                // same order; getGoodsLocal keeps them aligned by rebuilding both from one array.
                GoodsInfo goods = goodsList.get(position);
                Intent goodsInfoIntent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goods);
                // The receiving screen gets the goods object, the fixed value 4 under "position",
                // the tapped index as "location", and the current category.
                bundle.putInt("position", 4);
                bundle.putInt("location", position);
                bundle.putInt("category", category);
                goodsInfoIntent.putExtras(bundle);
                startActivity(goodsInfoIntent);
            }
        });
        goodsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once scrolling stops, report the visible goods range to the server
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Visible grid positions are shifted down by 4 and floored at 0, the report is
                    // dropped when start and end coincide, and end is clamped to the last list
                    // index; for example, first visible 6 and last visible 15 with 10 goods gives
                    // start 2 and end 9.
                    int start = goodsGridView.getRefreshableView().getFirstVisiblePosition() - 4;
                    int end = goodsGridView.getRefreshableView().getLastVisiblePosition() - 4;
                    if (start < 0) { start = 0; }
                    if (end < 0) { end = 0; }
                    if (end <= start) { return; }
                    if (end >= goodsList.size()) {
                        end = goodsList.size() -1;
                    }
                    CommonUtil.HRLog("start =" + start + " end =" + end);
                    // The page numbers stored on the two boundary goods are sent with their
                    // indexes, so the server receives both the page and the position of each end
                    // of the range.
                    GoodsInfo startInfo = goodsList.get(start);
                    GoodsInfo endInfo = goodsList.get(end);
                    HTTPRequest httpRequest = new HTTPRequest();
                    httpRequest.setHttpReq("2", "position", 0);
                    httpRequest.setHttpReq(category + "", "category", 0);
                    httpRequest.setHttpReq(startInfo.getPage() + "", "start_page", 0);
                    httpRequest.setHttpReq(start + "", "start_location", 0);
                    httpRequest.setHttpReq(endInfo.getPage() + "", "end_page", 0);
                    httpRequest.setHttpReq(end + "", "end_location", 10000);

                    AsyncHttpClient client = new AsyncHttpClient();
                    // The token from the application's user info wins and the auth string kept in
                    // preferences is the fallback; with neither, the request goes out without an
                    // Authorization header.
                    if (ttzApplication.getUserInfo().getToken().length() > 0) {
                        client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
                    }else if (sharedPreferencesUtil.getAuth().length()>0){
                        client.addHeader("Authorization", sharedPreferencesUtil.getAuth());
                    }

                    client.get("https://shop.example/v3/product/display", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            // The response is only logged and failures are ignored, so reporting
                            // never changes the grid.
                            CommonUtil.HRLog(response.toString());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Must exist before setAdapter, which hands this list to the adapter.
        goodsList = new ArrayList<>();

        initSection();
        setAdapter();

        // Cached goods are shown first so the grid is filled before the network answers; the Load
        // request then replaces them.
        getGoodsLocal();
        getGoodsFromServer(ListDataGetTypeLoad);
    }

    public void initSection() {
        // The last category saved by a successful load is restored, so the screen reopens on the
        // same tab and the first request uses it.
        category = sharedPreferencesUtil.getSaleCategory();

        sectionScrollViewC = (ObservableScrollView) findViewById(R.id.sale_section_scrollview);

        quanbuC = (TextView) findViewById(R.id.sale_section_quanbu_textview);
        // Every tab follows the same three steps: set category, recolor the tabs, and reload page
        // one with the progress dialog.
        quanbuC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 0;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        nvzhuangC = (TextView) findViewById(R.id.sale_section_nvzhuang_textview);
        nvzhuangC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 1;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        nanzhuangC = (TextView) findViewById(R.id.sale_section_nanzhuang_textview);
        nanzhuangC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 2;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        neiyiC = (TextView) findViewById(R.id.sale_section_neiyi_textview);
        neiyiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 3;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        meizhuangC = (TextView) findViewById(R.id.sale_section_meizhuang_textview);
        meizhuangC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 4;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        jujiaC = (TextView) findViewById(R.id.sale_section_jujia_textview);
        jujiaC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 5;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        muyingC = (TextView) findViewById(R.id.sale_section_muying_textview);
        muyingC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 6;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        shipinC = (TextView) findViewById(R.id.sale_section_shipin_textview);
        shipinC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 7;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        xiebaopeishiC = (TextView) findViewById(R.id.sale_section_xiebaopeishi_textview);
        xiebaopeishiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 8;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        shumadianqiC = (TextView) findViewById(R.id.sale_section_shumadianqi_textview);
        shumadianqiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 9;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        wentihuwaiC = (TextView) findViewById(R.id.sale_section_wentihuwai_textview);
        wentihuwaiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 10;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });

        // Paints the restored category once at startup, before any tab is tapped.
        initSectionTextView();
    }

    /**
     * Resets all eleven tabs to dark gray, then highlights only the tab matching category; a value
     * outside 0 to 10 leaves every tab gray.
     */
    public void initSectionTextView() {
        quanbuC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        nvzhuangC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        nanzhuangC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        neiyiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        meizhuangC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        jujiaC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        muyingC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        shipinC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        xiebaopeishiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        shumadianqiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));
        wentihuwaiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGray));

        switch (category) {
            case 0:
                quanbuC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 1:
                nvzhuangC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 2:
                nanzhuangC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 3:
                neiyiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 4:
                meizhuangC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 5:
                jujiaC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 6:
                muyingC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 7:
                shipinC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 8:
                xiebaopeishiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 9:
                shumadianqiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            case 10:
                wentihuwaiC.setTextColor(ContextCompat.getColor(mActivity, R.color.colorQuanRight));
                break;
            default:
                break;
        }
    }

    /**
     * Takes a View so it can be bound as an onClick handler from the layout; it simply closes the
     * screen.
     */
    public void backOnClick(View view) {
        finish();
    }

    /**
     * Rebuilds goodsList and goodsJson together from the JSON string in preferences, then
     * refreshes the adapter. Both are cleared first, so an empty or missing cache leaves an empty
     * grid. Each element is read as a string and parsed again into its own object. If parsing
     * throws partway through, the goods read before the error stay in the list.
     */
    public void getGoodsLocal() {
        goodsList.clear();
        goodsJson = new JSONArray();

        if (sharedPreferencesUtil.getSaleGoods().length() > 0) {
            try {
                JSONArray goodsArray = new JSONArray(sharedPreferencesUtil.getSaleGoods());
                if (goodsArray instanceof JSONArray) {
                    for (int i = 0; i < goodsArray.length(); i++) {
                        JSONObject goodsObject = new JSONObject(goodsArray.optString(i));
                        if (goodsObject instanceof JSONObject) {
                            GoodsInfo goodsInfo = new GoodsInfo();
                            goodsInfo.setParseResponse(goodsObject);
                            goodsList.add(goodsInfo);
                            goodsJson.put(goodsObject);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setAdapter();
    }

    public void getGoodsFromServer(final int type) {
        if (type == ListDataGetTypeLoad) {
            HRProgressDialog.createDialog(mActivity).show();
        }

        // Page size is fixed at 20, so More asks for one page past the number of full pages held;
        // 40 goods gives page 3, and 45 goods also gives page 3 because of integer division.
        int page = 1;
        if (type == ListDataGetTypeMore) {
            page = 1 + goodsList.size() / 20;
        }

        final int currentPage = page;
        // Captured at request time so that a response arriving after the user has switched tabs is
        // discarded instead of overwriting the new tab's goods.
        final int requestCategory = category;

        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq("2", "position", 0);
        httpRequest.setHttpReq("0", "type", 0);
        httpRequest.setHttpReq("p_biz_30_day", "orders", 0);
        httpRequest.setHttpReq(category + "","category", 0);
        httpRequest.setHttpReq(currentPage + "", "page", 0);
        httpRequest.setHttpReq("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // Unlike the scroll report, this request has no fallback to the auth stored in
        // preferences.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }

        client.get("https://shop.example/v3/product/products", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // The dialog and the pull-to-refresh spinner are stopped on every successful
                // response, including ones rejected below.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();

                CommonUtil.HRLog(response.toString());

                if (response.optInt("errno") == 0 && requestCategory == category) {
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            JSONArray goodsArray = new JSONArray(resultObject.optString("data"));
                            if (goodsArray instanceof JSONArray) {
                                // Load and Refresh start the stored array afresh with page one;
                                // More keeps the existing entries, as loaded by getGoodsLocal, and
                                // appends the new page after them.
                                if (type == ListDataGetTypeLoad || type == ListDataGetTypeRefresh) {
                                    goodsJson = new JSONArray();
                                }

                                for (int i = 0; i < goodsArray.length(); i++) {
                                    goodsJson.put(goodsArray.get(i));
                                }

                                // Saving the goods together with the category keeps the cache and
                                // the restored tab consistent on the next start.
                                sharedPreferencesUtil.setSaleGoods(goodsJson.toString());
                                sharedPreferencesUtil.setSaleCategory(category);
                            }

                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            // Pull-up is turned off once the page just loaded is the last one; for
                            // example, with total_pages 3 a request for page 3 leaves only
                            // pull-down, while page 2 keeps both directions. If meta is missing or
                            // unparseable, the exception leaves the mode at BOTH as set above.
                            JSONObject metaObject = new JSONObject(resultObject.optString("meta"));
                            if (metaObject instanceof JSONObject) {
                                int totalPage = metaObject.optInt("total_pages");
                                if (currentPage >= totalPage) {
                                    goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs on every successful response, even when errno is non-zero or the category
                // no longer matches, so the grid always redraws from the cached JSON.
                getGoodsLocal();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes non-JSON failure bodies through the JSON failure handler, so the dialog
                // and spinner are stopped in that case too.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Creates the adapter on the first call and only notifies it afterwards, relying on goodsList
     * keeping the same object. The refresh listener is registered again on every call; pull-down
     * maps to Refresh and pull-up maps to More.
     */
    private void setAdapter() {
        if (goodsAdapter == null) {
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getGoodsFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }
}
