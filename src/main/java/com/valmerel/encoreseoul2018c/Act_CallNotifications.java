/*
 * Shows the event's notice page in a WebView for the stored user code. The page loads on every
 * resume rather than once in onCreate, so coming back to the screen, or a push that reaches the
 * running activity, shows it fresh. A page link with the close scheme finishes the screen.
 */
package com.valmerel.encoreseoul2018c;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmerel.encoreseoul2018c.util.BudUtil;

/**
 * Shows the event's notice page, opened by a notice push.
 */
public class Act_CallNotifications extends AppCompatActivity {
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_voting);
        getSupportActionBar().hide();

        mWebView = (WebView) findViewById(R.id.wv_voting);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The close scheme is the page's only way to end the screen. Every other link
                // loads into this same WebView instead of an outside browser.
                if (url.startsWith("cfm://close")) {
                    finish();
                    return true;
                }
                mWebView.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.loadUrl("http://event-web.example/#/event/".concat(BudUtil.getShareValue(this, "USER_ID")).concat("/notice"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null)
            setIntent(intent);
    }
}
