/*
 * Tests two links from the home WebView. A showPopover link opens Act_PhotoView with a title, a
 * background colour and a zoomable image, and its back view closes it. A plain maps link opens
 * Act_MapView, which loads the same address. The popover link packs its three fields with ||
 * between them, each URL-encoded, so Hall%20A becomes the title Hall A and %23FF8800 the colour
 * #FF8800.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class PhotoMapViewTest {

    @Test
    public void popoverShowsTitledZoomableImageAndMapLinkOpensMap() throws Exception {
        EventBackend.start();
        Act_Home home = AppFlow.startHome();
        // A local drawable given as a file URI lets Picasso load a real picture without a network.
        String image = new File("src/main/res/drawable/sponsor.png").toURI().toString();
        AppFlow.click(Act_Home.webView, "cfm://showPopover/Hall%20A||%23FF8800||" + URLEncoder.encode(image, "utf-8"));
        Act_PhotoView photo = AppFlow.follow(home, Act_PhotoView.class);
        assertEquals("Hall A", ((TextView) photo.findViewById(R.id.tv_title)).getText().toString());
        // #FF8800 parsed as a colour gets full alpha, hence 0xFFFF8800.
        assertEquals(0xFFFF8800, ((ColorDrawable) photo.findViewById(R.id.ll_layout).getBackground()).getColor());
        ImageView iv = (ImageView) photo.findViewById(R.id.iv_photo);
        assertEquals(ImageView.ScaleType.MATRIX, iv.getScaleType());
        assertTrue(AppFlow.waitFor(() -> { // Picasso batches its answers for 200 ms of the looper's clock
            // Each poll moves the looper clock by 100 ms, so after two polls Picasso's 200 ms
            // batch has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return iv.getDrawable() != null;
        }));
        // The matrix is no longer the identity once the picture loads, which shows the view has
        // fitted the image for zooming.
        assertFalse(iv.getImageMatrix().isIdentity());
        photo.findViewById(R.id.tv_back).performClick();
        assertTrue(photo.isFinishing());

        // A plain https maps link goes to the in-app map screen, which loads the same URL.
        AppFlow.click(Act_Home.webView, "https://maps.google.com/?q=37.5125,127.0590");
        Act_MapView map = AppFlow.follow(home, Act_MapView.class);
        assertEquals("https://maps.google.com/?q=37.5125,127.0590",
                shadowOf((WebView) map.findViewById(R.id.wv_map)).getLastLoadedUrl());
    }
}
