package com.valmerel.encoreseoul2018c;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmerel.encoreseoul2018c.util.BudUtil;

public class Act_Survey extends AppCompatActivity {
    private Intent intent;
    private WebView mWebView;
    private Context mContext;
    private String sId;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_voting);
        mContext = this;
        getSupportActionBar().hide();

        mWebView = (WebView) findViewById(R.id.wv_voting);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // On every version except API 23, the keyguard is re-enabled and the window flags let it
        // show over the lock screen, dismiss it and keep the screen on.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M){
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("keyguard");
            kl.reenableKeyguard();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The intent is read here rather than in onCreate, so the one swapped in by onNewIntent is
        // used.
        intent = getIntent();
        sId = intent.getStringExtra("sid");
        try {
            LoadURl("http://event-web.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/survey/").concat(sId)));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void LoadURl(String url) {
        mWebView.loadUrl(url);
        // Returning true means every link is handled here: close links finish the activity, and
        // all other links load in this same WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
    protected void onDestroy() {
        super.onDestroy();
        // The intent field is assigned in onResume, which runs before destruction.
        intent.removeExtra("sid");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the next onResume read this new sid.
        if (intent != null)
            setIntent(intent);
    }
}
