/*
 * Runs a search screen that switches between a saved search-history list and a grid of goods
 * results. Each search moves its term to the front of the history, saves the history as a JSON
 * array in preferences, and loads results page by page into the pull-to-refresh grid. On each
 * resume the clipboard is scanned for a bracketed keyword and for alphanumeric codes. If a code is
 * found, a precise lookup fills a header card above the grid and then starts an ordinary search.
 * The history list, the warning layout and the grid are shown or hidden together, and goodsList,
 * searchList and page are shared by the request callbacks and the adapters.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitavik.taotaozhuan.Adapter.GoodsGridAdapter;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HR.HRAlertCallback;
import com.mitavik.taotaozhuan.Common.HR.HRAlertDialog;
import com.mitavik.taotaozhuan.Common.HR.HRProgressDialog;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.CommonUtil;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.GoodsInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页
 */
public class SearchActivity extends Activity {


    /**
     * Next result page to request; reset to 1 by every non-append load and advanced after each
     * parsed page.
     */
    int page;
    /**
     * Filled from the clipboard in onResume: keywd is the keyword used when the precise lookup
     * gives nothing, and tpwd is the code sent to the precise lookup.
     */
    String keywd, tpwd;

    private Activity mActivity;


    /**
     * Load and Refresh replace goodsList with the fetched page, while More appends to it and keeps
     * the current page counter.
     */
    private static final int ListDataGetTypeLoad = 1;
    private static final int ListDataGetTypeRefresh = 2;
    private static final int ListDataGetTypeMore = 3;


    private SharedPreferencesUtil sharedPreferencesUtil;

    private TtzApplication ttzApplication;

    private EditText searchEditText;

    private PullToRefreshGridView goodsGridView;
    private LinearLayout warnLayout;
    private LinearLayout guideLayout;

    private LinearLayout headLayout;
    private LinearLayout head_goods_Layout;
    public ImageView head_thumb_imageview;
    public TextView head_title_textview;
    public TextView head_price_textview;
    public TextView head_qname_textview;
    public TextView head_qprice_textview;
    public TextView head_fan_textview;
    public TextView head_no_textview;
    public ImageView head_channel_imageview;

    /**
     * The only callback with effect is onTextChanged, which brings back the history list whenever
     * the box becomes empty.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            // This also fires for programmatic setText calls. Setting an empty keywd in the
            // precise fallback briefly shows the history, and the lines that follow hide it again.
            if (searchEditText.getText().length() == 0) {
                getSearchWord();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * goodsList is the live list behind the grid adapter and is changed in place. preciseList
     * holds the precise-lookup results, and only its first item is used.
     */
    private List<GoodsInfo> goodsList;
    private List<GoodsInfo> preciseList;

    private GoodsGridAdapter goodsAdapter;

    /**
     * Search history, newest first and without duplicates. The history adapter holds this same
     * instance, so it is cleared and refilled in place and never replaced.
     */
    private List<String> searchList;

    private ListView searchListView;
    private SearchListAdapter searchAdapter;
    private LinearLayout cleanLayout;
    private LinearLayout askLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mActivity = this;
        init();
    }

    public void backOnClick(View view) {
        finish();
    }

    /**
     * Clipboard text is examined each time the screen resumes. The clipboard is emptied after any
     * non-empty clip, so the same text is not processed again on the next resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(CLIPBOARD_SERVICE);
            if (cmb.hasPrimaryClip() && cmb.getPrimaryClip().getItemAt(0).getText().length() > 0) {
                // With the greedy pattern, the last match wins. For example, the clip "【Red shoes】
                // buy" gives keywd "Red shoes", and no bracket gives an empty keywd.
                keywd = "";
                Pattern pattern = Pattern.compile("【(.*)】");
                Matcher matcher = pattern.matcher(cmb.getPrimaryClip().getItemAt(0).getText());
                while (matcher.find()) {
                    keywd = matcher.group(1);
                }
                tpwd = "";
                // Every run of 8 or more ASCII letters and digits is collected and joined with
                // "_". For example, "see AB12CD34 and 99887766x" gives tpwd "AB12CD34_99887766x".
                Pattern pattern2 = Pattern.compile("[A-Za-z0-9]{8,}");
                Matcher matcher2 = pattern2.matcher(cmb.getPrimaryClip().getItemAt(0).getText());
                while (matcher2.find()) {
                    if (tpwd.length() == 0) {
                        tpwd = matcher2.group();
                    } else {
                        tpwd += "_" + matcher2.group();
                    }
                }
                // Only a found code triggers the lookup. A clip with just a bracketed keyword is
                // still cleared but starts no search.
                if (tpwd.length() > 0) {
                    getPreciseFromServer();
                }
                cmb.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a search from the box text. An empty box falls back to the stored hint with the
     * "大家都在搜：" prefix removed, so the hint "大家都在搜：X" searches for "X".
     */
    public void searchOnClick(View view) {
        if (searchEditText.getText().toString().trim().length() == 0) {
            searchEditText.setText(sharedPreferencesUtil.getSearch().replace("大家都在搜：", ""));
        }
        searchEditText.setSelection(searchEditText.getText().length());
        // The old results are cleared and the grid is redrawn before the request, so stale goods
        // never show while loading.
        goodsList.clear();
        setAdapter();
        // Removing before inserting at 0 moves a repeated term to the front rather than storing it
        // twice.
        if (searchList.contains(searchEditText.getText().toString())) {
            searchList.remove(searchEditText.getText().toString());
        }
        searchList.add(0, searchEditText.getText().toString());

        JSONArray array = new JSONArray();
        for (String str : searchList) {
            array.put(str);
        }
        sharedPreferencesUtil.setSearchWord(array.toString());
        CommonUtil.hiddenEditViewInput(mActivity);
        // The precise header is hidden for typed searches. Only the precise lookup makes it
        // visible again.
        headLayout.setVisibility(View.GONE);
        getGoodsFromServer(ListDataGetTypeLoad);
        searchListView.setVisibility(View.GONE);
        warnLayout.setVisibility(View.GONE);
        goodsGridView.setVisibility(View.VISIBLE);
    }

    private void init() {
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        ttzApplication = TtzApplication.getInstance();

        searchEditText = (EditText) findViewById(R.id.search_edittext);
        searchEditText.setHint(sharedPreferencesUtil.getSearch());
        searchEditText.addTextChangedListener(textWatcher);
        // Returning false lets the keyboard action continue its default handling after the search
        // has started.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    searchOnClick(textView);
                }
                return false;
            }
        });

        guideLayout = (LinearLayout) findViewById(R.id.search_guide_button);
        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mActivity, SearchGuideActivity.class));
            }
        });

        askLayout = (LinearLayout) findViewById(R.id.search_ask_button);
        askLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first. The confirm callback opens a chat deep link built
                // from the stored number from getQQ, and a missing handling app raises an
                // exception that is shown as a toast.
                HRAlertDialog hrAlertDialog = new HRAlertDialog();
                hrAlertDialog.setAlertCallback(new HRAlertCallback() {
                    @Override
                    public void alertConfirm() {
                        try {
                            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + sharedPreferencesUtil.getQQ() + "&version=1&src_type=web";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            CommonUtil.showToast(mActivity, "请安装最新版本QQ");
                        }
                    }

                    @Override
                    public void alertCancel() {

                    }
                });
                hrAlertDialog.show(mActivity, "温馨提示", "是否打开QQ联系客服", "否", "是");
            }
        });

        // The footer row clears all saved history and then redraws the list through getSearchWord.
        cleanLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_search_foot, null);
        cleanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharedPreferencesUtil.setSearchWord("");
                getSearchWord();
            }
        });

        searchListView = (ListView) findViewById(R.id.search_word_listview);
        searchList = new ArrayList<String>();
        // The footer is added once before the first adapter is set. getSearchWord later removes it
        // and re-adds it only when there is history.
        searchListView.addFooterView(cleanLayout);
        setSearchAdapter();

        warnLayout = (LinearLayout) findViewById(R.id.search_warn_layout);
        goodsGridView = (PullToRefreshGridView) findViewById(R.id.search_goods_gridview);
        goodsGridView.setVisibility(View.GONE);
        goodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The code treats grid positions 0 and 1 as the header row, so position 2 maps to
                // goodsList index 0.
                if (i < 2) {
                    return;
                }
                GoodsInfo goodsInfo = goodsList.get(i - 2);
                Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goodsInfo", goodsInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        goodsList = new ArrayList<GoodsInfo>();
        preciseList = new ArrayList<GoodsInfo>();

        // The header card is built once and added to the grid before any adapter is set. It stays
        // hidden until a precise lookup or a search shows or hides it.
        headLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.activity_search_head, null);
        head_thumb_imageview = (ImageView) headLayout.findViewById(R.id.search_head_thumb_imageview);
        head_title_textview = (TextView) headLayout.findViewById(R.id.search_head_title_textview);
        head_fan_textview = (TextView) headLayout.findViewById(R.id.search_head_fan_textview);
        head_price_textview = (TextView) headLayout.findViewById(R.id.search_head_price_textview);
        head_qname_textview = (TextView) headLayout.findViewById(R.id.search_head_qname_textview);
        head_qprice_textview = (TextView) headLayout.findViewById(R.id.search_head_qprice_textview);
        head_channel_imageview = (ImageView) headLayout.findViewById(R.id.search_head_channel_imageview);
        head_no_textview = (TextView) headLayout.findViewById(R.id.search_head_no_textview);
        head_goods_Layout = (LinearLayout) headLayout.findViewById(R.id.search_head_goods_layout);
        goodsGridView.getRefreshableView().addHeaderView(headLayout);

        // The grid adapter is created empty before the history is loaded, so later calls to
        // setAdapter only need to notify it.
        setAdapter();
        getSearchWord();
    }

    /**
     * Reloads history from preferences into the shared searchList and shows the history view
     * instead of the grid. An empty or unparseable stored string leaves the list empty.
     */
    public void getSearchWord() {
        searchList.clear();
        String wordStr = sharedPreferencesUtil.getSearchWord();
        if (wordStr.length() > 0) {
            try {
                JSONArray array = new JSONArray(sharedPreferencesUtil.getSearchWord());
                if (array instanceof JSONArray) {
                    for (int i = 0; i < array.length(); i++) {
                        String word = array.optString(i);
                        searchList.add(word);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The footer is removed and then conditionally re-added, so the clear row appears exactly
        // when there is at least one saved term.
        if (searchListView.getFooterViewsCount() > 0) {
            searchListView.removeFooterView(cleanLayout);
        }
        if (searchList.size() > 0) {
            searchListView.addFooterView(cleanLayout);
        }
        setSearchAdapter();
        searchListView.setVisibility(View.VISIBLE);
        warnLayout.setVisibility(View.GONE);
        goodsGridView.setVisibility(View.GONE);
    }

    /**
     * Looks up the clipboard code. Every outcome ends with the header visible and a fresh search,
     * by the first match's title on success with data, or by keywd otherwise.
     */
    public void getPreciseFromServer() {
        HRProgressDialog.createDialog(mActivity).show();
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq(tpwd, "tpwd", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The Authorization header is sent only when the user has a non-empty token.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/product/precise", request.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                CommonUtil.HRLog(response.toString());
                // Old precise results are dropped before parsing. A non-zero errno or a parse
                // error therefore leads to the "no match" header branch.
                preciseList.clear();
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            JSONArray array = new JSONArray(resultObject.optString("data"));
                            if (array instanceof JSONArray) {
                                List<GoodsInfo> list = new ArrayList<GoodsInfo>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = new JSONObject(array.optString(i));
                                    if (jsonObject instanceof JSONObject) {
                                        GoodsInfo goodsInfo = new GoodsInfo();
                                        goodsInfo.setParseResponse(jsonObject);
                                        list.add(goodsInfo);
                                    }
                                }
                                preciseList.addAll(list);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The first match fills the header card, and tapping the card opens that item's
                // detail screen.
                if (preciseList.size() > 0) {
                    final GoodsInfo goodsInfo = preciseList.get(0);
                    head_no_textview.setVisibility(View.GONE);
                    head_goods_Layout.setVisibility(View.VISIBLE);
                    headLayout.setVisibility(View.VISIBLE);
                    headLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mActivity, GoodsInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goodsInfo", goodsInfo);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                    ImageLoader.getInstance().displayImage(goodsInfo.getThumb(), head_thumb_imageview);
                    head_title_textview.setText("      " + goodsInfo.getTitle());

                    head_qname_textview.setText(goodsInfo.getQname() + "券");
                    head_price_textview.setText("¥" + goodsInfo.getPrice());
                    // These flags replace all paint flags on the view with strike-through plus
                    // anti-aliasing, marking this as the original price.
                    head_price_textview.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    head_fan_textview.setText("¥" + goodsInfo.getRebate());
                    head_qprice_textview.setText(goodsInfo.getQprice());
                    // Channel values 1, 2 and 3 pick one of three icons. Any other value leaves
                    // whatever image the view had before.
                    switch (goodsInfo.getChannel()) {
                        case 1:
                            head_channel_imageview.setImageResource(R.drawable.tb_icon);
                            break;
                        case 2:
                            head_channel_imageview.setImageResource(R.drawable.tmall_icon);
                            break;
                        case 3:
                            head_channel_imageview.setImageResource(R.drawable.jd_icon);
                            break;
                    }

                    // The rest of this branch repeats the steps of searchOnClick, using the item's
                    // title as the term. It keeps the header visible because headLayout is not
                    // hidden here.
                    searchEditText.setText(goodsInfo.getTitle());
                    searchEditText.setSelection(searchEditText.getText().length());
                    goodsList.clear();
                    setAdapter();
                    if (searchList.contains(searchEditText.getText().toString())) {
                        searchList.remove(searchEditText.getText().toString());
                    }
                    searchList.add(0, searchEditText.getText().toString());

                    JSONArray array = new JSONArray();
                    for (String str : searchList) {
                        array.put(str);
                    }
                    sharedPreferencesUtil.setSearchWord(array.toString());
                    CommonUtil.hiddenEditViewInput(mActivity);
                    getGoodsFromServer(ListDataGetTypeLoad);
                    searchListView.setVisibility(View.GONE);
                    warnLayout.setVisibility(View.GONE);
                    goodsGridView.setVisibility(View.VISIBLE);
                } else {
                    head_no_textview.setVisibility(View.VISIBLE);
                    head_goods_Layout.setVisibility(View.GONE);
                    headLayout.setVisibility(View.VISIBLE);
                    searchEditText.setText(keywd);
                    searchEditText.setSelection(searchEditText.getText().length());
                    goodsList.clear();
                    setAdapter();
                    if (searchList.contains(searchEditText.getText().toString())) {
                        searchList.remove(searchEditText.getText().toString());
                    }
                    searchList.add(0, searchEditText.getText().toString());

                    JSONArray array = new JSONArray();
                    for (String str : searchList) {
                        array.put(str);
                    }
                    sharedPreferencesUtil.setSearchWord(array.toString());
                    CommonUtil.hiddenEditViewInput(mActivity);
                    getGoodsFromServer(ListDataGetTypeLoad);
                    searchListView.setVisibility(View.GONE);
                    warnLayout.setVisibility(View.GONE);
                    goodsGridView.setVisibility(View.VISIBLE);
                }
            }

            // A network or HTTP failure is handled like an empty result: the "no result" header
            // appears and a keyword search runs.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                HRProgressDialog.Dismiss();
                head_no_textview.setVisibility(View.VISIBLE);
                head_goods_Layout.setVisibility(View.GONE);
                headLayout.setVisibility(View.VISIBLE);
                searchEditText.setText(keywd);
                searchEditText.setSelection(searchEditText.getText().length());
                goodsList.clear();
                setAdapter();
                if (searchList.contains(searchEditText.getText().toString())) {
                    searchList.remove(searchEditText.getText().toString());
                }
                searchList.add(0, searchEditText.getText().toString());

                JSONArray array = new JSONArray();
                for (String str : searchList) {
                    array.put(str);
                }
                sharedPreferencesUtil.setSearchWord(array.toString());
                CommonUtil.hiddenEditViewInput(mActivity);
                getGoodsFromServer(ListDataGetTypeLoad);
                searchListView.setVisibility(View.GONE);
                warnLayout.setVisibility(View.GONE);
                goodsGridView.setVisibility(View.VISIBLE);
            }

            // Non-JSON failures are sent to the JSON failure handler with a null body, so both
            // failure kinds share one path.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches one page of 20 results for the current box text. Load and Refresh show a progress
     * dialog and restart from page 1, while More keeps the current page and shows no dialog.
     */
    public void getGoodsFromServer(final int dataType) {
        if (dataType != ListDataGetTypeMore) {
            page = 1;
            HRProgressDialog.createDialog(mActivity).show();
        }
        HTTPRequest request = new HTTPRequest();
        request.setHttpReq(searchEditText.getText().toString(), "keywords", 0);
        request.setHttpReq(page + "", "page", 0);
        request.setHttpReq("20", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            client.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        client.get("https://api.example/v3/product/products", request.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                HRProgressDialog.Dismiss();
                // Ends any pull-up animation whether or not the response parses.
                goodsGridView.onRefreshComplete();
                CommonUtil.HRLog(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultObject = new JSONObject(response.optString("result"));
                        if (resultObject instanceof JSONObject) {
                            JSONArray array = new JSONArray(resultObject.optString("data"));
                            if (array instanceof JSONArray) {
                                List<GoodsInfo> list = new ArrayList<GoodsInfo>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = new JSONObject(array.optString(i));
                                    if (jsonObject instanceof JSONObject) {
                                        GoodsInfo goodsInfo = new GoodsInfo();
                                        goodsInfo.setParseResponse(jsonObject);
                                        list.add(goodsInfo);
                                    }
                                }
                                // A More response is appended to the existing results. Load and
                                // Refresh replace them, so a first search never mixes with old
                                // results.
                                if (dataType == ListDataGetTypeLoad || dataType == ListDataGetTypeRefresh) {
                                    goodsList.clear();
                                }
                                goodsList.addAll(list);
                            }
                            // Paging is switched off first and re-enabled only if the meta block
                            // parses, so a response without usable meta leaves no further pull-up
                            // loading.
                            goodsGridView.setMode(PullToRefreshBase.Mode.DISABLED);
                            JSONObject metaObject = new JSONObject(resultObject.optString("meta"));
                            if (metaObject instanceof JSONObject) {
                                int totalPages = metaObject.optInt("total_pages");
                                // The page counter advances after each parsed page. For example,
                                // after page 1 of total_pages 3, page becomes 2 and pull-up stays
                                // on; after page 3, page is 4 and paging is turned off.
                                page++;
                                if (page > totalPages) {
                                    goodsGridView.setMode(PullToRefreshBase.Mode.DISABLED);
                                } else {
                                    goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An empty result list shows the warning layout and blocks pull-up loading. This
                // check runs for any errno, so an error reply on a first load also shows the
                // warning.
                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                    goodsGridView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            // A failure leaves page unchanged, so the next pull-up asks for the same page again.
            // Results already shown are kept.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                HRProgressDialog.Dismiss();
                goodsGridView.onRefreshComplete();
                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                    goodsGridView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The adapter is created once over the shared searchList. Later calls only tell it that the
     * list changed in place.
     */
    private void setSearchAdapter() {
        if (searchAdapter == null) {
            searchAdapter = new SearchListAdapter(searchList);
            searchListView.setAdapter(searchAdapter);
        } else {
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The grid adapter wraps goodsList itself, so clearing or appending to that list plus a notify
     * is enough to redraw the grid.
     */
    private void setAdapter() {
        if (goodsAdapter == null) {
            goodsAdapter = new GoodsGridAdapter(mActivity, goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }
        // The refresh listener is re-registered on every call. Pull-down does nothing, and pull-up
        // loads the next page by appending.
        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                getGoodsFromServer(ListDataGetTypeMore);
            }
        });
    }

    /**
     * Shows one history term per row. Tapping a row puts the term in the box and runs the same
     * path as the search button.
     */
    private class SearchListAdapter extends BaseAdapter {

        private List<String> list;

        private SearchListAdapter(List<String> list) {
            // A null list becomes a private empty list. The activity always passes searchList, so
            // updates to it show after notifyDataSetChanged.
            this.list = list == null ? new ArrayList<String>() : list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder as its tag, so only new rows are
            // inflated and looked up.
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.listview_search_item, null);
                viewHolder = new ViewHolder();
                viewHolder.title_textview = (TextView) view.findViewById(R.id.search_item_title_textview);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            view.setTag(viewHolder);
            view.setClickable(true);
            viewHolder.title_textview.setText(getItem(position));
            // A new click listener is set on each bind, so a recycled row always searches for the
            // term at its current position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchEditText.setText(getItem(position));
                    searchOnClick(view);
                }
            });
            return view;
        }

        private class ViewHolder {
            public TextView title_textview;
        }
    }
}
