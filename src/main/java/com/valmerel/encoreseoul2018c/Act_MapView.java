/*
 * Loads the address from the map extra into a WebView with JavaScript on. The plain WebViewClient
 * keeps any link the map page follows inside this view instead of handing it to another app.
 */
package com.valmerel.encoreseoul2018c;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the map link that it was given in its "map" extra.
 */
public class Act_MapView extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_map_view);
        getSupportActionBar().hide();

        WebView mWebView = (WebView) findViewById(R.id.wv_map);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("map"));
    }
}
