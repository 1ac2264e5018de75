package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView type that Frag_VideoPromotion keeps for video pages.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * Layout inflation calls this two-argument constructor for the XML tag.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
