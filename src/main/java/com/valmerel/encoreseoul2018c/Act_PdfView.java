/*
 * Shows a PDF picked by the "type" and "pdfName" extras, either as a web address or as a file
 * downloaded into the device's public Downloads folder. For type "pdf", the decoded address is
 * wrapped in an online viewer URL and passed straight to pdfOpen. For any other type, onCreate
 * splits the name into an id and a file name and gets storage permission where needed. saveFile
 * then fetches the body on a new thread, writes it on the main thread, and calls pdfOpen. If no
 * app takes the view intent, pre-Lollipop devices show pdfUrl in the embedded WebView and newer
 * ones go to Act_LollipopPdfRender. The fields type, pdfName, pdfUrl and file are shared across
 * these steps, so each must be set before pdfOpen runs.
 */
package com.valmerel.encoreseoul2018c;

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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;

import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.Response;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Act_PdfView extends AppCompatActivity {

    private WebView mView;
    private Context mContext;
    /**
     * Target file inside Downloads; set by saveFile and read later by onNext and pdfOpen on the
     * download path.
     */
    private File file;
    /**
     * Viewer address built in onCreate for both types; pdfOpen uses it for the "pdf" intent and
     * for the WebView fallback.
     */
    private String pdfUrl;
    private String pdfId;
    /**
     * Decoded name; on the download path it gains ".pdf" and is later handed to
     * Act_LollipopPdfRender as "fileName".
     */
    private String pdfName;
    private String type;
    private RestAdapter mRestAdapter;
    private ProgressBar mProgress;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pdf_view);
        getSupportActionBar().hide();
        mContext = this;
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.title_act_pdf_view));
        /*
        웹뷰를 등록합니다. PDF 뷰어를 열 수 없을 때 PDF 경로를 보여줄 것입니다.
         */
        mView = (WebView) findViewById(R.id.wv_test);
        mView.getSettings().setJavaScriptEnabled(true);

        mProgress = (ProgressBar) findViewById(R.id.pb_progress);
        // The main layout stays hidden unless pdfOpen falls back to the WebView.
        findViewById(R.id.ll_main).setVisibility(View.GONE);

        type = getIntent().getStringExtra("type");
        pdfName = getIntent().getStringExtra("pdfName");

        // Both extras are required: a null type fails here, and a null pdfName fails in decode or
        // split below.
        if (type.equals("pdf")) {
            try {
                // Example: "a%20b.pdf" decodes to "a b.pdf".
                pdfName = URLDecoder.decode(pdfName, "utf-8");
                Log.e("pdfName", pdfName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The decoded address is encoded again as one query value, so an '&' in it stays part
            // of the address.
            pdfUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(pdfName, ":/");
            pdfOpen();
        } else {
            // Example: "123/My%20Doc" gives pdfId "123" and pdfName "My Doc.pdf"; with no '/' the
            // words[1] access throws and is caught, leaving pdfName as the raw string without
            // ".pdf".
            String[] words = pdfName.split("/");

            pdfId = null;
            try {
                pdfId = words[0];

                try {
                    pdfName = URLDecoder.decode(words[1], "utf-8");
                    pdfName = pdfName.concat(".pdf");
                    Log.e("pdfName", pdfName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // Kept in a field so onRequestPermissionsResult can start the same download after the
            // permission dialog.
            mRestAdapter = new RestAdapter.Builder()
                    .setEndpoint("https://s3.ap-northeast-2.amazonaws.com/example-bucket/")
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();

            String Url = "http://api.app.example:8002/".concat("files/resource/" + pdfName);
            // On this path pdfUrl is only used by the pre-Lollipop WebView fallback; the view
            // intent gets the local file.
            pdfUrl = "https://docs.google.com/gview?embedded=true&url="+Url;

            /**
             * 마시멜로(6.0 이상)의 런타임 권한 처리를 해줍니다.
             */
            /**
             * 안드로이드 버전이 6.0 이상인 경우
             */
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //권한이 있는지 없는지 확인한다. 없다면 -1반환
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    saveFile(pdfName, pdfId, mRestAdapter);
                } else {
                    // Request code 1 is matched in onRequestPermissionsResult; nothing downloads
                    // until the user answers.
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                            , 1);
                    //결과는 onRequestPermissionsResult에서 처리됨.
                }
            } else {
                /**
                 * 안드로이드 버전이 6.0 미만인 경우, 권한 요청 없이 바로 저장한다.
                 */
                saveFile(pdfName, pdfId, mRestAdapter);
            }

        }

    }

    /**
     * Downloads the file for id into Downloads/name, writes it on the main thread, then opens it.
     * Stops the activity on a path outside Downloads or on a network, read or write error.
     */
    private void saveFile(String name, String id, RestAdapter mRestAdapter) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file = new File(downloadDir, name);
        // Rejects names such as "../x.pdf" that resolve outside Downloads, ending the screen
        // before any request is made.
        if (!isInsideDirectory(downloadDir, file)) {
            mProgress.setVisibility(View.GONE);
            finish();
            return;
        }

        // Work runs on a new thread, but callbacks arrive on the main thread, so they can touch
        // views and call finish().
        Imp_API mService = mRestAdapter.create(Imp_API.class);
        Observable<Response> observable = mService.getFile("encoreseoul", id);

        observable = observable.subscribeOn(Schedulers.newThread());
        observable = observable.observeOn(AndroidSchedulers.mainThread());

        observable.subscribe(new Observer<Response>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                mProgress.setVisibility(View.GONE);
                finish();
                // 다운로드에 실패하면 이 페이지를 종료합니다.
            }

            @Override
            public void onNext(Response response) {
                try {
                    // Headers are only logged; nothing depends on them.
                    Iterator<Header> headers = response.getHeaders().iterator();
                    while(headers.hasNext()) {
                        Header mHeader = headers.next();
                        Log.e("Act_PdfView", "header:" + mHeader);
                    }

                    // The whole body is buffered in memory before writing, and try-with-resources
                    // closes the body stream even if the write throws.
                    try (InputStream in = response.getBody().in()) {
                        byte[] bytes = getBytesFromStream(in);
                        saveBytesToFile(bytes, file.getPath());
                    }
                } catch (IOException e) {
                    // A read or write failure skips pdfOpen, because saveBytesToFile throws before
                    // reaching it.
                    e.printStackTrace();
                    mProgress.setVisibility(View.GONE);
                    finish();
                }
                onCompleted();
            }
        });
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
     * appended so a sibling folder sharing the prefix fails: with base "/sdcard/Download",
     * "/sdcard/Download/a.pdf" passes, while "/sdcard/Downloads2/a.pdf" and the directory itself
     * fail. Any resolution error counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public byte[] getBytesFromStream(InputStream stream) throws IOException {
        // Create the stream to hold the data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        int len;
        // read bytes from the input stream into the byte array
        while ((len = stream.read(buffer, 0, 1024)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * A write error is logged and thrown to the caller, and pdfOpen runs only after a full write.
     */
    public void saveBytesToFile(byte[] bArray, String path) throws IOException {
        FileOutputStream fos = null;
        try {
            // 캐시경로가 아닌 파라미터로 넘어온 path로 설정합니다.
            fos = new FileOutputStream(path);
            fos.write(bArray);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            // fos stays null if the constructor throws, so close is only attempted on an opened
            // stream.
            if (fos != null) {
                fos.close();
            }
        }
        // pdfOpen may already finish the activity; hiding the progress bar still runs afterward.
        pdfOpen();
        mProgress.setVisibility(View.GONE);
    }

    private void pdfOpen() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Type "pdf" opens the viewer address as an HTML page; the download path hands the local
        // file over as application/pdf.
        if (type.equals("pdf")) {
            intent.setDataAndType(Uri.parse(pdfUrl), "text/html");
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            } else {
                // 7.0 이상에서는 FileProvider를 통해 파일 Uri를 넘긴다.
                Uri documentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.setDataAndType(documentUri, "application/pdf");
            }
        }
        try {
            // Finishing after a successful start removes this blank screen from the back stack.
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {

            // No app handled the intent: older devices render pdfUrl in the WebView, while
            // Lollipop and later use the in-app renderer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
                mView.loadUrl(pdfUrl);
                mProgress.setVisibility(View.VISIBLE);
                // Each page start and finish toggles the progress bar, including links followed
                // inside the WebView.
                mView.setWebViewClient(new WebViewClient() {
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        mProgress.setVisibility(View.GONE);
                    }
                });
            } else {
                // Only the name is passed; for type "pdf" that is the decoded web address, not a
                // file in Downloads.
                Intent fileView = new Intent(mContext,Act_LollipopPdfRender.class);
                fileView.putExtra("fileName", pdfName);
                startActivity(fileView);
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
     * Takes a View so it can serve as a click handler; it just closes the screen.
     */
    public void close(View v) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // A cancelled request returns empty arrays and counts as refused.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                saveFile(pdfName, pdfId, mRestAdapter);
                // ACCEPT 권한을 눌렀다면?
            } else {
                //CANCEL 권한을 눌렀다면? 6.0에서는 "다시 묻지 않음"이 아니면 다시 권한을 요청하고, 아니면 종료한다.
                if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                        && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                            , 1);
                } else {
                    finish();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
