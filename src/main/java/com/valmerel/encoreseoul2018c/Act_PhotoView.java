/*
 * Shows one image full screen with pinch zoom and pan. The color, title and imageName extras are
 * URL-decoded, then the title and background color are applied. Picasso loads the decoded address
 * into an ImageView wrapped by PhotoViewAttacher. onDestroy strips the three extras from the
 * intent.
 */
package com.valmerel.encoreseoul2018c;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.co.senab.photoview.PhotoViewAttacher;

public class Act_PhotoView extends AppCompatActivity {

    private String imageUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_view);
        getSupportActionBar().hide();
        TextView tv_title = (TextView)findViewById(R.id.tv_title);

        String title = null;
        String color = null;

        // All three extras must be present, because decode throws on null and only
        // UnsupportedEncodingException is caught here.
        try {
            color = URLDecoder.decode(getIntent().getStringExtra("color"),"utf-8");
            title = URLDecoder.decode(getIntent().getStringExtra("title"), "utf-8");
            imageUrl = URLDecoder.decode(getIntent().getStringExtra("imageName"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only a NullPointerException is caught; color must be in a form Color.parseColor accepts,
        // such as "#RRGGBB".
        try {
            tv_title.setText(title);
            tv_title.setTextColor(Color.parseColor("#1f1f1f"));
            findViewById(R.id.ll_layout).setBackgroundColor(Color.parseColor(color));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ImageView mView = (ImageView) findViewById(R.id.iv_photo);
        // Adds zoom and pan to the ImageView; update() runs after Picasso succeeds so the attacher
        // recomputes for the loaded drawable.
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(mView);

        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        // At a zoomed image's edge, a drag passes to the parent view instead of being consumed.
        mAttacher.setAllowParentInterceptOnEdge(true);
        Picasso.with(this).load(imageUrl).into(mView, new Callback() {
            @Override
            public void onSuccess() {
                mAttacher.update();
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getIntent().removeExtra("title");
        getIntent().removeExtra("color");
        getIntent().removeExtra("imageName");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and closes the screen directly, so onBackPressed is not reached
        // through this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
