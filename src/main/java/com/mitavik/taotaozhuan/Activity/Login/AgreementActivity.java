/*
 * Shows the page at SharedPreferencesUtil's agreement URL in a WebView with JavaScript enabled. An
 * image view stretches across the screen as the page loads. onCreate must set the layout first,
 * since init finds its views there. init then attaches the clients and calls loadUrl. The back
 * handler walks the WebView history before finishing the activity.
 */
package com.mitavik.taotaozhuan.Activity.Login;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mitavik.taotaozhuan.Application.TtzApplication;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

public class AgreementActivity extends Activity {
    private TtzApplication ttzApplication;
    private Activity mActivity;
    private WebView webView;
    private ImageView progressImageView;
    private String url;
    private SharedPreferencesUtil sharedPreferencesUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        mActivity = this;
        init();
    }

    /**
     * Uses the WebView's own back history first, so a user who followed links inside the agreement
     * returns to earlier pages before the activity finishes.
     */
    public void backOnClick(View view) {
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    public void closeOnClick(View view) {
        finish();
    }

    private void init() {
        this.sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mActivity);
        this.ttzApplication = TtzApplication.getInstance();
        this.url = sharedPreferencesUtil.getAgreementUrl();
        // Valid only after setContentView with activity_agreement; ids from another layout would
        // not be found.
        this.progressImageView = (ImageView) findViewById(R.id.agreement_progress_imageview);
        this.webView = (WebView) findViewById(R.id.agreement_webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new AgreementWebViewClient());
        this.webView.setWebChromeClient(new AgreementWebChromeClient());
        // The WebView client and chrome client are set before this call, so the progress bar sees
        // every event of the first load.
        this.webView.loadUrl(url);
    }

    private class AgreementWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private class AgreementWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams lp = progressImageView.getLayoutParams();
            // The width grows with progress: at 60 on a 720-pixel-wide screen it is 432 pixels;
            // the 100.0 divisor keeps the fraction, where int division would floor it to 0 below
            // 100.
            lp.width = (int) (dm.widthPixels * (newProgress / 100.0));
            // no bar at the start of loading or once it is done
            if (newProgress == 100 || newProgress <= 30) lp.width = 0;
            // Reassigning the layout params is what makes the changed width take effect on screen.
            progressImageView.setLayoutParams(lp);
        }
    }
}
