/*
 * Shows a category-filtered grid of goods and keeps the last successful server result in shared
 * preferences. At startup the stored category and goods are read, so the cached list appears at
 * once, and then page 1 is fetched. Every server response is merged into goodsJson and saved;
 * getGoodsLocal then rebuilds goodsList from the saved JSON. The adapter shares goodsList, so a
 * clear-and-refill followed by setAdapter is what refreshes the grid. Tapping a category tab,
 * pulling down and pulling up all go through getGoodsFromServer, and the shared category field
 * decides which responses are still accepted.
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

public class QuanActivity extends Activity {
    /**
     * Kept as the context for preferences, dialogs, colours and intents, including inside the
     * anonymous listeners.
     */
    private Activity mActivity;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    //分区
    private int category;
    /**
     * The category field above holds the selected tab (0 to 10, matching the numbers on the
     * TextView fields below); it is sent with every request and checked against late responses.
     */
    private ObservableScrollView sectionScrollViewC;
    private LinearLayout categoryLayout;

    TextView quanbuC;//0
    TextView nvzhuangC;//1
    TextView nanzhuangC;//2
    TextView neiyiC;//3
    TextView meizhuangC;//4
    TextView jujiaC;//5
    TextView muyingC;//6
    TextView shipinC;//7
    TextView xiebaopeishiC;//8
    TextView shumadianqiC;//9
    TextView wentihuwaiC;//10

    private PullToRefreshGridView goodsGridView;
    /**
     * Backing list owned by the adapter; it is rebuilt in place, never replaced, so the adapter
     * keeps seeing the same instance.
     */
    private List<GoodsInfo> goodsList;
    private GoodsGridAdapter goodsAdapter;
    /**
     * Raw JSON form of the goods in goodsList, in the same order; a load-more response is appended
     * to it before it is saved, so it must reflect what is currently stored.
     */
    private JSONArray goodsJson;

    /**
     * Request kinds passed to getGoodsFromServer: a first load shows a progress dialog, a refresh
     * restarts at page 1, and "more" computes the next page from the current list size.
     */
    private static final int ListDataGetTypeLoad=1;
    private static final int ListDataGetTypeRefresh=2;
    private static final int ListDataGetTypeMore=3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quan);
        mActivity=this;
        init();
    }

    /**
     * Wires the grid listeners and then loads data; goodsList must exist before setAdapter, and
     * initSection must run before the server call because it restores category from preferences.
     */
    private void init()
    {
        sharedPreferencesUtil=SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication=TtzApplication.getInstance();
        categoryLayout=(LinearLayout)findViewById(R.id.quan_section_layout);
        goodsGridView=(PullToRefreshGridView)findViewById(R.id.quan_goods_gridview);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped index i is used directly as an index into goodsList and is also
                // passed on as "location" together with the current category.
                GoodsInfo goodsInfo=goodsList.get(i);
                Intent mIntent=new Intent(mActivity,GoodsInfoActivity.class);
                Bundle mBundle=new Bundle();
                mBundle.putSerializable("goodsInfo",goodsInfo);
                mBundle.putInt("position",4);
                mBundle.putInt("location", i);
                mBundle.putInt("category", category);
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
            }
        });
        goodsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Acts only when scrolling stops, reporting the visible range to the server; the
                // response is logged and not used further.
                if(i == SCROLL_STATE_IDLE){
                    int startLocation = goodsGridView.getRefreshableView().getFirstVisiblePosition();
                    int endLocation = goodsGridView.getRefreshableView().getLastVisiblePosition();
                    // Both visible positions are shifted down by 4 and clamped at 0. Example:
                    // first visible 6, last visible 13 gives start 2, end 9; first 0, last 3 gives
                    // start 0, end 0, and the report is skipped.
                    startLocation-=4;
                    endLocation-=4;
                    if(startLocation<0){
                        startLocation=0;
                    }
                    if(endLocation<0){
                        endLocation=0;
                    }
                    if(endLocation<=startLocation){
                        return;
                    }
                    // Keeps the end index inside the list, e.g. end 9 with 8 goods becomes 7, so
                    // the get calls below stay in range.
                    if(endLocation>=goodsList.size()){
                        endLocation=goodsList.size()-1;
                    }
                    CommonUtil.HRLog("start =" + startLocation + " end =" + endLocation);
                    GoodsInfo startGoods=goodsList.get(startLocation);
                    GoodsInfo endGoods=goodsList.get(endLocation);
                    HTTPRequest mHttpRequest=new HTTPRequest();
                    mHttpRequest.setHttpReq("4","position",0);
                    mHttpRequest.setHttpReq("" + category, "category", 0);
                    // Each end of the range is sent as the page number stored on that goods item
                    // plus its index.
                    mHttpRequest.setHttpReq(""+startGoods.getPage(),"start_page",0);
                    mHttpRequest.setHttpReq(""+startLocation,"start_location",0);
                    mHttpRequest.setHttpReq(""+endGoods.getPage(),"end_page",0);
                    mHttpRequest.setHttpReq(""+endLocation,"end_location",10000);
                    AsyncHttpClient mAsyncHttpClient=new AsyncHttpClient();
                    // Uses the logged-in user's token when present and falls back to the stored
                    // auth value; with neither, no Authorization header is sent.
                    if(ttzApplication.getUserInfo().getToken().length()>0)
                    {
                        mAsyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
                    }else{
                        if(sharedPreferencesUtil.getAuth().length()>0)
                        {
                            mAsyncHttpClient.addHeader("Authorization", sharedPreferencesUtil.getAuth());
                        }
                    }
                    mAsyncHttpClient.get("https://api.example/v3/product/display",mHttpRequest.getRequestParams(),new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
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
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Created before setAdapter so the adapter binds to this instance.
        goodsList=new ArrayList<>();
        initSection();
        setAdapter();
        // The cached goods are shown first; the server load that follows replaces them when it
        // succeeds.
        getGoodsLocal();
        getGoodsFromServer(ListDataGetTypeLoad);
    }

    public void initSection()
    {
        // Restores the category saved together with the cached goods, so the highlighted tab
        // matches the list shown from the cache.
        category=sharedPreferencesUtil.getNineCategory();
        sectionScrollViewC=(ObservableScrollView)findViewById(R.id.quan_section_scrollview);
        quanbuC=(TextView)findViewById(R.id.quan_section_quanbu_textview);
        quanbuC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab sets its category, repaints the tab colours and starts a fresh page-1
                // load for that category; responses for the previous tab are dropped by the
                // category check in the success handler.
                category=0;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        nvzhuangC=(TextView)findViewById(R.id.quan_section_nvzhuang_textview);
        nvzhuangC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=1;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        nanzhuangC=(TextView)findViewById(R.id.quan_section_nanzhuang_textview);
        nanzhuangC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=2;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        neiyiC=(TextView)findViewById(R.id.quan_section_neiyi_textview);
        neiyiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=3;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        meizhuangC=(TextView)findViewById(R.id.quan_section_meizhuang_textview);
        meizhuangC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=4;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        jujiaC=(TextView)findViewById(R.id.quan_section_jujia_textview);
        jujiaC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=5;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        muyingC=(TextView)findViewById(R.id.quan_section_muying_textview);
        muyingC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=6;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        shipinC=(TextView)findViewById(R.id.quan_section_shipin_textview);
        shipinC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=7;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        xiebaopeishiC=(TextView)findViewById(R.id.quan_section_xiebaopeishi_textview);
        xiebaopeishiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=8;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        shumadianqiC=(TextView)findViewById(R.id.quan_section_shumadianqi_textview);
        shumadianqiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=9;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        wentihuwaiC=(TextView)findViewById(R.id.quan_section_wentihuwai_textview);
        wentihuwaiC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category=10;
                initSectionTextView();
                getGoodsFromServer(ListDataGetTypeLoad);
            }
        });
        initSectionTextView();
    }

    /**
     * Paints every tab dark gray, then highlights only the tab for the current category; a value
     * outside 0 to 10 leaves all tabs gray.
     */
    public void initSectionTextView()
    {
        quanbuC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        nvzhuangC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        nanzhuangC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        neiyiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        meizhuangC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        jujiaC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        muyingC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        shipinC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        xiebaopeishiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        shumadianqiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        wentihuwaiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDarkGray));
        switch (category){
            case 0:{quanbuC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 1:{nvzhuangC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 2:{nanzhuangC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 3:{neiyiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 4:{meizhuangC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 5:{jujiaC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 6:{muyingC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 7:{shipinC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 8:{xiebaopeishiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 9:{shumadianqiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
            case 10:{wentihuwaiC.setTextColor(ContextCompat.getColor(mActivity,R.color.colorQuanRight));  }break;
        }

    }

    /**
     * Click handler that closes this screen.
     */
    public void backOnClick(View view)
    {
        this.finish();
    }


    /**
     * 从本地获取商品
     */
    public void getGoodsLocal()
    {
        // Rebuilds both goodsList and goodsJson from the saved string, so the two stay in the same
        // order; if nothing is saved, or parsing fails part way, the grid shows what was parsed
        // before the failure.
        goodsList.clear();
        goodsJson=new JSONArray();
        if(sharedPreferencesUtil.getNineGoods().length()>0){
            try{
                JSONArray jsonArray=new JSONArray(sharedPreferencesUtil.getNineGoods());
                if(jsonArray instanceof JSONArray){
                    for(int i=0;i<jsonArray.length();i++){
                        // Each array element is read back as a string and parsed into its own
                        // JSONObject before GoodsInfo fills itself from it.
                        JSONObject jsonObject=new JSONObject(jsonArray.optString(i));
                        if(jsonObject instanceof JSONObject){
                            GoodsInfo mGoodsInfo=new GoodsInfo();
                            mGoodsInfo.setParseResponse(jsonObject);
                            goodsList.add(mGoodsInfo);
                            goodsJson.put(jsonObject);
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Refreshes the grid from the rebuilt list on every path, including when nothing was
        // stored.
        setAdapter();

    }

    /**
     * 从服务器获取商品
     * @param getType 1 加载, 2 刷新, 3 加载更多
     */
    public void getGoodsFromServer(final int getType)
    {
        // Only the first load or a tab change shows the blocking dialog; pull-to-refresh relies on
        // the grid's own indicator.
        if(getType==ListDataGetTypeLoad){
            HRProgressDialog.createDialog(mActivity).show();
        }
        final int page;
        if(getType==ListDataGetTypeMore){
            // Pages hold 20 items, so the next page is one past the number of full pages: 40 goods
            // gives page 3, and 45 goods also gives page 3 because of integer division.
            page=1+(goodsList.size()/20);
        }else{
            page=1;
        }
        HTTPRequest mHttpRequest=new HTTPRequest();
        mHttpRequest.setHttpReq("4","position",0);
        mHttpRequest.setHttpReq("0","type",0);
        mHttpRequest.setHttpReq(""+category,"category",0);
        mHttpRequest.setHttpReq(""+page,"page",0);
        mHttpRequest.setHttpReq("20","page_size",10000);
        // Captures the category at request time so a response that arrives after the user switched
        // tabs can be recognised and ignored.
        final int requestCategory=category;
        AsyncHttpClient mAsyncHttpClient=new AsyncHttpClient();
        // Unlike the scroll report, this request has no fallback to the stored auth value.
        if(ttzApplication.getUserInfo().getToken().length()>0)
        {
            mAsyncHttpClient.addHeader("Authorization",ttzApplication.getUserInfo().getToken());
        }
        mAsyncHttpClient.get("https://api.example/v3/product/products",mHttpRequest.getRequestParams(),new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog and the pull indicator are closed on every response, whether or not
                // its data is used.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                // Data is used only when errno is 0 and the tab has not changed since the request
                // was sent.
                if(response.optInt("errno")==0&&requestCategory==category){
                    try{
                        JSONObject metaJson;
                        JSONArray resultJSONarr;
                        metaJson=new JSONObject(response.optString("result"));
                        if(metaJson instanceof JSONObject){
                            resultJSONarr=new JSONArray(metaJson.optString("data"));
                            if(resultJSONarr instanceof JSONArray) {
                                // A load or refresh starts a new array; a load-more appends to the
                                // existing one, which holds what is currently stored.
                                if(getType==ListDataGetTypeLoad||getType==ListDataGetTypeRefresh){
                                    goodsJson=new JSONArray();
                                }
                                for (int i = 0; i < resultJSONarr.length(); i++) {
                                    goodsJson.put(resultJSONarr.get(i));
                                }
                                // The merged list and its category are saved together so that a
                                // later start shows a matching tab and list.
                                sharedPreferencesUtil.setNineGoods(goodsJson.toString());
                                sharedPreferencesUtil.setNineCategory(category);
                            }
                            // Pull-up is enabled by default and turned off once the requested page
                            // reaches total_pages; a meta object without total_pages yields 0,
                            // which also turns pull-up off.
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                            metaJson=new JSONObject(metaJson.optString("meta"));
                            if(metaJson instanceof JSONObject) {
                                int total_pages=metaJson.optInt("total_pages");
                                if(page>=total_pages){
                                    goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                                }else{
                                    goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Runs for every successful HTTP response, so the grid is always re-read from
                // preferences; on a rejected response it just redraws the cached list.
                getGoodsLocal();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure nothing is saved and the list is left as it was; only the dialog and
                // the refresh indicator are cleared.
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A non-JSON failure body is routed to the JSON failure handler with a null body
                // so both paths end the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The first call binds a new adapter to goodsList; later calls only notify it. The refresh
     * listener is set again on every call, each time replacing the previous one.
     */
    private void setAdapter()
    {
        if(goodsAdapter==null){
            goodsAdapter=new GoodsGridAdapter(mActivity,goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        }else{
            goodsAdapter.notifyDataSetChanged();
        }
        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> pullToRefreshBase) {
                // Pull-down reloads page 1 for the current category.
                getGoodsFromServer(ListDataGetTypeRefresh);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> pullToRefreshBase) {
                // Pull-up asks for the page after the goods already loaded; it only fires while
                // the grid mode allows pulling from the end.
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }


}
