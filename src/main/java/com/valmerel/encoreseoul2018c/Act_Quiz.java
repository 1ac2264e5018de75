package com.valmerel.encoreseoul2018c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmerel.encoreseoul2018c.util.BudUtil;

public class Act_Quiz extends AppCompatActivity {

    private WebView mWebView;
    private Context mContext;
    private Intent intent;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_quiz);
        mContext = this;
        getSupportActionBar().hide();
        mWebView = (WebView) findViewById(R.id.wv_quiz);
        // The page needs JavaScript, DOM storage and database storage; the software layer turns
        // off hardware rendering for this view.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        intent = getIntent();
        String vid = intent.getStringExtra("vid");

        try {
            String Url = "http://quiz.app.example/#/event/";

            // Example: USER_ID "u1" and vid "7" append "u1/quiz/7" to the base. A null USER_ID or
            // vid makes concat throw, which is caught, and nothing loads.
            Url = Url.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/quiz/").concat(vid));

            LoadURl(Url);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void LoadURl(String url) {
        mWebView.loadUrl(url);
        // The client is set after loadUrl and replaced on each call; onResume calls this each
        // time.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("cfm://close")) {
                    finish();
                    return true;
                }
                // Any other link loads in this WebView rather than an external browser.
                mWebView.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // intent is assigned in onResume, so it holds the last intent seen there.
        intent.removeExtra("vid");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent, so the replaced intent is the one it reads.
        if (intent != null)
            setIntent(intent);
    }
}
