/*
 * Shows a promotion PDF by splitting a URL-encoded "pdfName" extra into event id, promotion, logo
 * and file name, making sure the file exists in the public Downloads folder, and handing it to an
 * external PDF viewer. From API 23 the download waits for storage permission, which is either
 * already granted or obtained through onRequestPermissionsResult, which then reruns saveFile.
 * saveFile opens an existing file at once. Otherwise it fetches the file through Retrofit and
 * writes it with getBytesFromStream and saveBytesToFile, which then calls pdfOpen. When no app
 * handles the view intent, pdfOpen falls back to a WebView below Lollipop and to
 * Act_LollipopPdfRender from Lollipop on.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmerel.encoreseoul2018c.Act_LollipopPdfRender;
import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import retrofit.RestAdapter;
import retrofit.client.Response;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Act_PromotionPdfView extends AppCompatActivity {

    private WebView mView;
    private File file;
    private ProgressBar mProgress;
    private RestAdapter mRestAdapter;
    /**
     * The four path parts are set in onCreate and reused by the permission callback. pdfUrl wraps
     * the same remote path in an embedded document viewer URL for the WebView fallback.
     */
    private String pdfEventId, pdfPromotion, pdfLogo, pdfName,pdfUrl;
    private Context mContext;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pdf_view);

        getSupportActionBar().hide();
        mContext = this;
        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView back = (TextView) findViewById(R.id.tv_back);
        back.setOnClickListener(v -> finish());

        title.setText(getString(R.string.title_act_pdf_view));
        try {
            // Expected form: eventId/promotion/logo/fileName
            String[] seperate = URLDecoder.decode(getIntent().getStringExtra("pdfName"), "utf-8").split("[/]");
            // Decoding happens before the split, so encoded slashes also separate parts:
            // "12%2Fpromo%2Flogo%2Fa.pdf" becomes "12/promo/logo/a.pdf" and gives four parts. With
            // fewer parts the index exception is caught below, and the remaining fields stay null.
            pdfEventId = seperate[0];
            pdfPromotion = seperate[1];
            pdfLogo = seperate[2];
            pdfName = seperate[3];
            Log.e("pdfName", pdfName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint("https://assets.promo-host.example/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        mProgress = (ProgressBar) findViewById(R.id.pb_progress);

        // The remote path is eventId/promotion/logo/fileName under the asset endpoint, which are
        // the same four values saveFile passes to getPromotionFile.
        pdfUrl = "https://docs.google.com/gview?embedded=true&url=" +
                "https://assets.promo-host.example/".concat(pdfEventId+"/"+pdfPromotion+"/"+pdfLogo+"/"+pdfName);
        mView = (WebView) findViewById(R.id.wv_test);
        // JavaScript is needed by the embedded viewer page that the pre-Lollipop fallback loads.
        mView.getSettings().setJavaScriptEnabled(true);

        // Runtime permission checks exist only from API 23. Earlier versions grant storage at
        // install time, so the file is saved directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                saveFile(pdfName,pdfEventId,pdfPromotion,pdfLogo,mRestAdapter);
            } else {
                // Request code 1 is matched in onRequestPermissionsResult, where both requested
                // permissions must come back granted.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            saveFile(pdfName,pdfEventId,pdfPromotion,pdfLogo,mRestAdapter);
        }
    }


    private void saveFile(String pdfName,String pdfEventId,String pdfPromotion,String pdfLogo,RestAdapter mRestAdapter) {
        // Only the file name decides whether a download is needed. An existing Downloads file with
        // that name is opened without contacting the server.
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfName);
        if (file.exists()) {
            pdfOpen();
        } else {
            Observable<Response> observable = mRestAdapter.create(Imp_API.class).getPromotionFile(pdfEventId,pdfPromotion,pdfLogo,pdfName);

            // The request runs on a new thread and results arrive on the main thread, so onNext
            // writes the file and touches views on the UI thread.
            observable = observable.subscribeOn(Schedulers.newThread());
            observable = observable.observeOn(AndroidSchedulers.mainThread());

            observable.subscribe(new Observer<Response>() {
                @Override
                public void onCompleted() {
                    mProgress.setVisibility(View.GONE);
                    finish();
                }

                @Override
                public void onError(Throwable e) {
                    // On a network error the progress bar is hidden and the activity closes
                    // without showing anything.
                    mProgress.setVisibility(View.GONE);
                    finish();
                }

                @Override
                public void onNext(Response response) {

                    // try-with-resources closes the body stream after the bytes are read and
                    // saved. A failed read or write hides the progress bar and finishes.
                    try (InputStream in = response.getBody().in()) {
                        saveBytesToFile(getBytesFromStream(in), file.getPath());
                    } catch (IOException e) {
                        mProgress.setVisibility(View.GONE);
                        finish();
                    }
                    // Called directly after the write, so the progress bar is hidden and the
                    // activity finishes once pdfOpen has run.
                    onCompleted();
                }
            });
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and keeps the whole body in memory. Only len
     * bytes of each chunk are kept, so a 2500-byte body is read as 1024, 1024 and 452 bytes.
     */
    public byte[] getBytesFromStream(InputStream is) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        while (true) {
            int len = is.read(buffer, 0, bufferSize);
            if (len == -1) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Overwrites the file at fileName. The stream is closed in finally even when the write fails,
     * and the IOException is rethrown to onNext's catch. pdfOpen is reached only after a
     * successful write.
     */
    public void saveBytesToFile(byte[] bytes, String fileName) throws IOException {
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(fileName);
            fileOutputStream.write(bytes);

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
        pdfOpen();
        mProgress.setVisibility(View.GONE);
    }

    private void pdfOpen() {
        Intent dIntent = new Intent();
        dIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dIntent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces every flag set so far, so the NEW_TASK flag added above is dropped and
        // only CLEAR_TOP remains.
        dIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // file is assigned only in saveFile, so pdfOpen depends on saveFile having run first.
        dIntent.setDataAndType(Uri.fromFile(file), "application/pdf");

        try {
            startActivity(dIntent);
            // The activity closes once a viewer starts. In the pre-Lollipop fallback it stays open
            // to host the WebView.
            finish();
        } catch (
                ActivityNotFoundException e) {
            // No external PDF viewer: show it in the web view or the built-in renderer
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mView.loadUrl(pdfUrl);
                // The progress bar is shown at once, and the client below then toggles it on page
                // start and finish.
                mProgress.setVisibility(View.VISIBLE);
                mView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        mProgress.setVisibility(View.GONE);
                    }
                });
            } else {
                // Only the file name is passed; the renderer gets no path.
                startActivity(new Intent(mContext, Act_LollipopPdfRender.class)
                        .putExtra("fileName", pdfName)
                );
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Finishes the activity and takes a View so it can act as a click handler.
     */
    public void close(View v) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 1) {
            // Both results must be granted, in the order requested (read, then write). A result
            // array shorter than two counts as denied.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                saveFile(pdfName,pdfEventId,pdfPromotion,pdfLogo,mRestAdapter);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                finish();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
