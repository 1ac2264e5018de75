/*
 * Renders a PDF from the public Downloads folder, named by the fileName extra, as vertically paged
 * views using the platform PdfRenderer. The renderer opened in onCreate is kept for the life of
 * the activity because the pager adapter draws its pages from it. It is closed in onDestroy.
 */
package com.valmerel.encoreseoul2018c;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;

import com.valmerel.encoreseoul2018c.util.VerticalViewPager;
import com.valmerel.encoreseoul2018c.util.ViewPagerAdapter;

import java.io.File;
import java.io.IOException;

/**
 * Pages a downloaded PDF in the app when no viewer app is installed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Act_LollipopPdfRender extends AppCompatActivity {
    private PdfRenderer mRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lollipop_pdf_render);
        getSupportActionBar().hide();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                getIntent().getStringExtra("fileName"));
        try {
            // The file is opened read-only. A missing or unreadable file throws IOException, which
            // ends the screen.
            mRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            VerticalViewPager pager = (VerticalViewPager) findViewById(R.id.vp_pdf);
            pager.setAdapter(new ViewPagerAdapter(this, R.layout.item_pdf_page, mRenderer));
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer stays null when opening failed, so in that case there is nothing to close.
        if (mRenderer != null) {
            mRenderer.close();
        }
    }
}
