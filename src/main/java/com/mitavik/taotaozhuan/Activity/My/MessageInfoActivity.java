/*
 * Shows the title and content of one message passed in from the message list, then sends a request
 * to the announce detail endpoint carrying the user's uuid and the message id. The reply is handed
 * only to the default handlers, so nothing on screen depends on it.
 */
package com.mitavik.taotaozhuan.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.HTTPRequest.HTTPRequest;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.Model.MessageInfo;
import com.mitavik.taotaozhuan.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class MessageInfoActivity extends Activity {
    private Activity mActivity;
    private MessageInfo messageInfo;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private TtzApplication ttzApplication;

    private TextView titleTextView;
    private TextView contentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_info);
        mActivity = this;
        ttzApplication = TtzApplication.getInstance();
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        // The intent must carry a "messageInfo" extra; without it, messageInfo is null and the
        // getTitle call below fails.
        messageInfo = (MessageInfo) getIntent().getSerializableExtra("messageInfo");
        titleTextView = (TextView) findViewById(R.id.message_title_textview);
        contentTextView = (TextView) findViewById(R.id.message_content_textview);
        titleTextView.setText(messageInfo.getTitle());
        contentTextView.setText(messageInfo.getContent());
        // The request is sent after the text is set, so the display never waits on the network.
        readMessage();
    }

    public void backOnClick(View view) {
        finish();
    }

    public void readMessage() {
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setHttpReq(ttzApplication.getUserInfo().getUuid(), "uuid", 0);
        // The numeric message id is sent as a string.
        httpRequest.setHttpReq(messageInfo.getId() + "", "id", 10000);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The Authorization header is sent only when the stored token is non-empty.
        if (ttzApplication.getUserInfo().getToken().length() > 0) {
            asyncHttpClient.addHeader("Authorization", ttzApplication.getUserInfo().getToken());
        }
        // Both callbacks only delegate to super, so success or failure leaves this screen
        // unchanged.
        asyncHttpClient.get("https://api.shop.example/v3/announce/detail", httpRequest.getRequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
}
