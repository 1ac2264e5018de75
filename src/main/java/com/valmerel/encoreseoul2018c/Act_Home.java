package com.valmerel.encoreseoul2018c;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.encoreseoul2018c.Beacon.AppService;
import com.valmerel.encoreseoul2018c.Beacon.UI.Act_Promotion;
import com.valmerel.encoreseoul2018c.Beacon.UI.Act_PromotionDetails;
import com.valmerel.encoreseoul2018c.GCM.CallGCM;
import com.valmerel.encoreseoul2018c.GCM.CallGCM_IMP;
import com.valmerel.encoreseoul2018c.GCM.CallVerCheck;
import com.valmerel.encoreseoul2018c.GCM.SessionInfo_DAO;
import com.valmerel.encoreseoul2018c.Step.StepCheckService;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements CallVerCheck and CallGCM_IMP so the version-check and push-registration helpers can
 * call back callVerCheck and getGCM on this activity.
 */
public class Act_Home extends AppCompatActivity implements CallVerCheck, CallGCM_IMP {

    /**
     * Hash-route base URL; every in-app URL check appends the stored USER_ID and a path, and its
     * host decides which links stay in the WebView.
     */
    private static final String WEB_URL = "http://event-web.example/#/event/";
    /**
     * Endpoint for the Retrofit session lookup made when a session is bookmarked.
     */
    private static final String API_URL = "http://event-api.example:8002/";
    /**
     * Request codes matched in onRequestPermissionsResult to pick the follow-up action.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CALL_PHONE = 2;
    /**
     * Also used for the fine location request in onResume, so both location answers land in the
     * same result branch.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 9;
    /**
     * Static and public, so the nested bridge classes and other classes in the package reach it;
     * each onCreate replaces it with the new activity's view.
     */
    public static WebView webView;
    public Context mContext;
    Boolean isPopUp = false;
    ProgressBar progress;
    /**
     * Last tel: URL requested, kept so the call can still be placed once CALL_PHONE is granted in
     * onRequestPermissionsResult.
     */
    String tel;
    private String Url;
    /**
     * Static flag reset in each onCreate; callVerCheck uses it to show the update dialog once per
     * creation.
     */
    private static Boolean isCheck;
    /**
     * True after back navigation moved between agenda levels by loading a URL instead of using
     * history, so the next back step climbs another level instead of calling goBack.
     */
    private boolean isCategory = false;
    boolean isLogin = false;
    private Intent stepService;
    private AppService mService;
    /**
     * Cleared as soon as any location permission answer arrives, which stops onResume from asking
     * again.
     */
    private boolean isfirst = true;

    /**
     * Lint warnings for enabling JavaScript and adding JavaScript interfaces are suppressed for
     * onCreate, which turns on both.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);
        mContext = this;
        // Re-arms the one-time update dialog for this activity instance.
        isCheck = false;
        isfirst = true;

        getSupportActionBar().hide();

        webView = (WebView) findViewById(R.id.wb_home);
        progress = (ProgressBar) findViewById(R.id.progress);
        // Placeholder chrome client; LoadURl replaces it with one that tracks progress and reads
        // console messages.
        webView.setWebChromeClient(new WebChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // web resource 접근 permission 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Each object becomes a global in page scripts under the given name, e.g.
        // window.android_back.back(); only methods marked @JavascriptInterface are callable from
        // the page.
        webView.addJavascriptInterface(new AndroidBridge(), "android");
        webView.addJavascriptInterface(new AndroidBack(), "android_back");
        webView.addJavascriptInterface(new AndroidHome(), "android_home");
        webView.addJavascriptInterface(new AndroidGetUserInfo(), "android_info");

        // Pages and resources are always fetched from the network, never from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // For a stored USER_ID of "u42" this is WEB_URL followed by "u42", the page every "home"
        // comparison below is built on.
        Url = WEB_URL + BudUtil.getShareValue(mContext, "USER_ID");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page may not load any http resources; hardware layer speeds up drawing of
            // the web content.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo applicationInfo = getApplicationInfo();
            // Remote WebView debugging is turned on only for debuggable builds.
            if (0 != (ApplicationInfo.FLAG_DEBUGGABLE & applicationInfo.flags)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        }

        // Before KitKat the WebView needs an explicit database path for setDatabaseEnabled to take
        // effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webView.getSettings().setDatabasePath(databasePath);
        }

        // After recreation, the URL saved in onSaveInstanceState is reopened instead of the start
        // page.
        if (savedInstanceState == null) {
            LoadURl(Url);
        } else {
            LoadURl(savedInstanceState.getString("url"));
        }

        checkBT();
        startService(stepService = new Intent(mContext, StepCheckService.class));

        // Sets the device_token cookie and sends the stored token to the server before the page is
        // loaded again below.
        isDoneToken(BudUtil.getShareValue(mContext, "USER_GCM"));

        // This second load runs after isDoneToken has set the device_token cookie, so this request
        // carries it; it also installs fresh clients through LoadURl.
        if (savedInstanceState == null) {
            LoadURl(Url);
        } else {
            LoadURl(savedInstanceState.getString("url"));
        }

        // A launch from a notification carries "noti" and an "id", which open the promotion
        // details on top of the home page; onStop removes both extras afterwards.
        if (getIntent().getBooleanExtra("noti", false)) {
            startActivity(new Intent(mContext, Act_PromotionDetails.class)
                    .putExtra("id", getIntent().getStringExtra("id")));
        }

        BudUtil.getShareValue(mContext, "reg_date");

        // The sponsor dialog appears only when the static BudUtil flag is set.
        if (BudUtil.sponsorPopup)
            showAdDialog();

    }

    /**
     * Only when beacons are enabled: binds AppService, and on Android 6 and later sends the user
     * to enable Bluetooth and GPS, then asks for coarse location, whose grant starts AppService in
     * onRequestPermissionsResult.
     */
    private void checkBT() {
        if (BudUtil.useBeacon) {
            Intent intent = new Intent(this, AppService.class);
            // BIND_AUTO_CREATE creates the service if needed; mConnection receives the binder, and
            // onDestroy unbinds under the same useBeacon check.
            bindService(intent, mConnection, BIND_AUTO_CREATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A missing adapter and a disabled one both lead to the system Bluetooth enable
                // screen.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    Intent mintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(mintent);
                }

                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // With the GPS provider off, the location settings screen is opened.
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gps_enabled) {
                    Intent mIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(mIntent);
                }

				/*************************************************************************
                 * PERMISISON_CHECK
				 *************************************************************************/
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            }
        }
    }

    /**
     * Loads the URL, then replaces both WebView clients with new instances; since onCreate calls
     * it twice, the later instances are the ones in use.
     */
    public void LoadURl(String url) {
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                String newUrl;
                if (url.startsWith("cfm://m/event/")) {
                    String abstractName;
                    String type;
                    if (url.startsWith("cfm://m/event/encoreseoul/resource/")) {
                        abstractName = url.replace("cfm://m/event/encoreseoul/resource/", "").trim();
                        type = "resource";
                    } else if (url.startsWith("cfm://m/event/pdfviewer/")) {
                        abstractName = url.replaceAll("cfm://m/event/pdfviewer/", "").trim();
                        type = "pdf";
                    } else {
                        abstractName = url.replace("cfm://m/event/encoreseoul/abstract/", "").trim();
                        type = "abstract";
                    }

                    // An empty name, e.g. a link that is only the prefix, opens nothing but is
                    // still consumed.
                    if (abstractName != null && abstractName.length() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Without storage permission the request dialog is shown and this tap
                            // is dropped; the user has to tap again after granting, since the
                            // result handler only shows a toast on denial.
                            if (checkStoragePermission()) {
                                Intent intent = new Intent(mContext, Act_PdfView.class).putExtra("pdfName", abstractName).putExtra("type", type);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(mContext, Act_PdfView.class).putExtra("pdfName", abstractName).putExtra("type", type);
                            startActivity(intent);
                        }


                    }
                    return true;
                } else if (url.startsWith("tel")) {
                    // Kept so onRequestPermissionsResult can dial this number once CALL_PHONE is
                    // granted.
                    tel = url;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                // ACTION_CALL places the call directly; a SecurityException here
                                // falls back to asking for CALL_PHONE.
                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                            } catch (SecurityException securityErr) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                            }
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                        }
                    } else {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                    }
                    return true;
                } else if (url.startsWith("mailto")) {
                    String aEmailList = url.replace("mailto:", "").trim();
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{aEmailList});
                    startActivity(Intent.createChooser(intent, "Sending EMail"));
                    return true;
                } else if (url.startsWith("cfm://exit")) {
                    // Forgets the logged-in user and closes the activity, so the next start builds
                    // the URL without a stored USER_ID.
                    BudUtil.removeShareValue(mContext, "USER_ID");
                    finish();
                    return true;
                } else if (url.startsWith("unsafe:cfm://link/")) {
                    newUrl = url.replace("unsafe:cfm://link/", "").trim();
                    if (!newUrl.matches(".*https?://.*")) {
                        newUrl = "http://" + url.replace("unsafe:cfm://link/", "").trim();
                    } else {
                        newUrl = url.replace("unsafe:cfm://link/", "").trim();
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    // The intent is restricted to the Chrome package, so the link opens only
                    // there.
                    i.setPackage("com.android.chrome");
                    startActivity(i);
                    return true;
                } else if (url.startsWith("cfm://link/")) {
                    // Unlike the unsafe: form, no scheme is added, so the remainder must already
                    // be a full URL.
                    newUrl = url.replace("cfm://link/", "").trim();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    i.setPackage("com.android.chrome");
                    startActivity(i);
                    return true;
                } else if (url.startsWith("cfm://qa/sendOk")) {
                    return true;
                } else if (url.startsWith("cfm://close")) {
                    // Only below Lollipop does the close link step back in history; on newer
                    // versions it is just consumed.
                    if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
                        webView.goBack();
                    }
                    return true;
                } else if (url.startsWith("cfm://testEvent")) {
                    // Opens code certification and closes this activity.
                    startActivity(new Intent(mContext, Act_CodeCertification.class));
                    finish();
                    return true;
                } else if (url.startsWith("cfm://showPopover")) {
                    // cfm://showPopover/<title>||<color json>||<image name>
                    String title = url.replace("cfm://showPopover/", "").trim();
                    // "[||]" is a character class matching one '|', so "T||C||I" splits into "T",
                    // "", "C", "", "I"; the loop drops the empty parts and leaves title, color and
                    // image name.
                    String[] arr = title.split("[||]");
                    List<String> alist = new ArrayList<String>();
                    for (String s : arr) {
                        if (!s.equals(""))
                            alist.add(s);
                    }
                    // With fewer than three parts the IndexOutOfBoundsException is caught and
                    // nothing opens.
                    try {
                        startActivity(new Intent(mContext, Act_PhotoView.class)
                                .putExtra("title", alist.get(0))
                                .putExtra("color", alist.get(1))
                                .putExtra("imageName", alist.get(2)));
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("https://maps.google.com/")) {

                    // Google Maps links open the native map screen with the full URL; SINGLE_TOP
                    // reuses an existing map screen already on top.
                    startActivity(new Intent(getApplicationContext(), Act_MapView.class)
                            .putExtra("map", url)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

                    return true;

                } else if (url.startsWith("https://www.google.com/mps")) {
                    // These links are consumed with no action, so they never load.
                    return true;
                } else if (url.startsWith("cfm://loginOk/")) {
                    String title = url.replace("cfm://loginOk/", "").trim();
                    try {
                        // Percent-decodes the rest, e.g. "a%20b" becomes "a b" (URLDecoder also
                        // turns '+' into a space); the result is stored as UserInfo for
                        // pullUserInfo to hand back to the page.
                        String result = URLDecoder.decode(title, "utf-8");
                        BudUtil.setShareValue(mContext, "UserInfo", result);
                        Log.e("loginOk", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("cfm://loginPopShow")) {
                    // Only flags are kept here; onKeyDown reads them to close the login popup or
                    // the popover before any navigation.
                    isLogin = true;
                    return true;
                } else if (url.startsWith("cfm://loginPopClose")) {
                    isLogin = false;
                    return true;
                } else if (url.startsWith("cfm://popupShow")) {
                    isPopUp = true;
                    return true;
                } else if (url.startsWith("cfm://popupClose")) {
                    isPopUp = false;
                    return true;
                } else if (url.startsWith("cfm://promotion")) {
                    // Opens the native promotion list.
                    startActivity(new Intent(mContext, Act_Promotion.class));
                    return true;
                } else if (url.startsWith("cfm://agendaAll")) {
                    // Agenda links are consumed with no action.
                    return true;
                } else if (url.startsWith("cfm://agendaList")) {
                    return true;
                } else if (url.startsWith("cfm://bookmark")) {

                    String SeesionId = url.replace("cfm://bookmark/", "").trim();
                    // A new RestAdapter is built for each bookmark tap.
                    RestAdapter retrofit = new RestAdapter.Builder()
                            .setEndpoint(API_URL)
                            .setLogLevel(RestAdapter.LogLevel.BASIC)
                            .build();
                    Imp_API api = retrofit.create(Imp_API.class);
                    // Retrofit 1 delivers this callback on the main thread, which lets it show
                    // dialogs directly.
                    api.getSessionInfo("encoreseoul2018c", "encoreseoul2018c",
                            SeesionId, new Callback<SessionInfo_DAO>() {
                                @Override
                                public void success(final SessionInfo_DAO sessionInfo, Response response) {
                                    // Four choices: indexes 0, 1 and 2 map to 5, 10 and 15 minutes
                                    // before the session, while the fourth keeps -1 and sets no
                                    // alarm.
                                    final CharSequence[] alarmTimes = {"5분전", "10분전", "15분전", "알람 설정하지 않음"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("알람을 설정을 하시겠습니까?");
                                    builder.setItems(alarmTimes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            int nUserTimeMinute = -1;
                                            switch (which) {
                                                case 0:
                                                    nUserTimeMinute = 5;
                                                    break;
                                                case 1:
                                                    nUserTimeMinute = 10;
                                                    break;
                                                case 2:
                                                    nUserTimeMinute = 15;
                                                    break;
                                            }
                                            if (nUserTimeMinute > 0) {
                                                // Alarm time is derived from the session's date and
                                                // start time in setAlarm.
                                                setAlarm(sessionInfo, nUserTimeMinute);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    try {
                                        // Showing a dialog after the activity window has gone
                                        // throws BadTokenException, which is caught and logged.
                                        new AlertDialog.Builder(mContext).setMessage(error.getMessage()).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                                    } catch (WindowManager.BadTokenException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    return true;
                } else if (url.startsWith("cfm://del-bookmark")) {
                    String SeesionId = url.replace("cfm://del-bookmark/", "").trim();
                    // Map from session id to the request code used when the alarm was set.
                    Map<String, Integer> info = BudUtil.getStringObjectPref(mContext, "SessionAlaram");
                    try {
                        // An id with no stored alarm unboxes null and throws; the empty catch then
                        // leaves everything unchanged.
                        int uniqueID = info.get(SeesionId);
                        if (uniqueID >= 0) {
                            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); // 알람 매니저 선언
                            Intent mIntent = new Intent(Act_Home.this, AlarmReceive.class);
                            // The PendingIntent matches the one from setAlarm by request code and
                            // an intent for the same receiver; extras do not take part in the
                            // match, so cancelling works without them.
                            PendingIntent cancelIntent = PendingIntent.getBroadcast(mContext, uniqueID, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            am.cancel(cancelIntent);// 알람 삭제
                            info.remove(SeesionId);
                            BudUtil.setStringObjectPref(mContext, "SessionAlaram", info);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                } else if (Uri.parse(WEB_URL).getHost().equals(Uri.parse(url).getHost())) {
                    webView.loadUrl(url);
                    return true;
                } else {
                    try {
                        // Any other URL goes to whichever app handles it; with no handler the
                        // error is only logged.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progress.setVisibility(View.GONE);
                // isFirstGcm is static, so CallGCM runs on the first finished page of the process
                // and again only after the exit dialog re-arms it.
                if( isFirstGcm) {
                    isFirstGcm = false;
                    (new CallGCM()).GcmCall(mContext, Act_Home.this, Act_Home.this);
                }
                Log.e("Act_Home", url);
                // Only the agenda/all page may rotate with the sensor; every other page is locked
                // to portrait.
                if (url.equals(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all"))) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // The token can still be null before Firebase has one, in which case the page is
                // not told.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken(); //noti token

                if (refreshedToken != null && refreshedToken.length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // evaluateJavascript exists from KitKat; older versions run the same call
                        // through a javascript: URL.
                        webView.evaluateJavascript(String.format("saveToken('%s');", refreshedToken), null);
                    } else {
                        webView.loadUrl(String.format("javascript:saveToken('%s')", refreshedToken));
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown on every page start and hidden in onPageFinished; onProgressChanged fills
                // it meanwhile.
                progress.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }

            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                try {
                    Log.e("logs", consoleMessage.message());
                    if (consoleMessage.message().trim().equals("home"))
                        new AndroidHome().home();
                    else if (consoleMessage.message().trim().equals("all")) {

                    } else {
                        // A message without a quote has no arr[1]; the exception is caught and the
                        // message is passed on unchanged.
                        String[] arr = consoleMessage.message().split("'");
                        if (arr[1].matches(".*maps.*")) {
                            startActivity(new Intent(getApplicationContext(), Act_MapView.class).putExtra("map", arr[1]));
                        }
                    }

                } catch (Exception e) {
                    return super.onConsoleMessage(consoleMessage);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }


    /**
     * Returns true only when storage permission is already held; otherwise it asks for it and
     * returns false, so the caller skips the action.
     */
    final boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            return false;
        }

        return true;
    }

    public void setAlarm(SessionInfo_DAO data, int sessionMinute) {
        // e.g. start "09:30", title "Keynote", room "Hall A" gives the text "[09:30] Keynote, Hall
        // A".
        String TitleRoom = "[" + data.session.startTime + "] " + data.session.title + ", " + data.room.roomName;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); // 알람 매니저 선언
        Intent mIntent = new Intent(this, AlarmReceive.class);
        mIntent.putExtra("msg", TitleRoom);
        mIntent.putExtra("sessionId", data.session.id);
        // The request code distinguishes this session's PendingIntent from the others and is
        // stored so del-bookmark can cancel it.
        int uniqueID = BudUtil.genUniquNumber(mContext, "SessionAlaram");
        String[] dates = data.date.date.split("-");
        String[] times = data.session.startTime.split(":");
        Calendar calendar = Calendar.getInstance();
        // For date "2018-05-10" and start "09:30" this sets May 10 at 09:30 local time; the month
        // is lowered by one because Calendar months start at 0, and seconds keep the current
        // value.
        calendar.set(Integer.parseInt(dates[0]),
                Integer.parseInt(dates[1]) - 1,
                Integer.parseInt(dates[2]),
                Integer.parseInt(times[0]),
                Integer.parseInt(times[1]));
        // With sessionMinute 10 the alarm moves to 09:20.
        calendar.add(Calendar.MINUTE, -sessionMinute);
        // Times already past set no alarm and store no map entry.
        if (new Date().before(calendar.getTime())) {
            PendingIntent alarmIntentRepeatingSendMessage =
                    PendingIntent.getBroadcast(getApplicationContext(), uniqueID, mIntent, 0);
            // RTC_WAKEUP wakes the device; from KitKat on, set may deliver the alarm a little
            // late.
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentRepeatingSendMessage);
            Map<String, Integer> info = BudUtil.getStringObjectPref(mContext, "SessionAlaram");
            // Keyed by session id, so a second alarm for the same session replaces the stored
            // request code.
            info.put(data.session.id, uniqueID);
            BudUtil.setStringObjectPref(mContext, "SessionAlaram", info);
        }
    }

    /**
     * Exposed to the page as "android"; setKeyboardDown hides the soft keyboard of the focused
     * view.
     */
    class AndroidBridge {

        @JavascriptInterface   // must be added for API 17 or higher
        public void setKeyboardDown() {
            (new Handler()).postDelayed(() -> {
                Activity activity = (Activity) mContext;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }, 0);
        }
    }

    /**
     * Exposed to the page as "android_home", and also used by the "home" console command.
     */
    class AndroidHome {

        @JavascriptInterface   // must be added for API 17 or higher
        public void home() {
            // Bridge calls arrive off the UI thread, while WebView may only be used on it, hence
            // runOnUiThread.
            runOnUiThread(() -> {
                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                if (mWebBackForwardList.getCurrentIndex() > 0 || webView.canGoBack()) {
                    // At current index 3 this is goBackOrForward(-3), landing on entry 0; the
                    // history is then cleared.
                    webView.goBackOrForward(-mWebBackForwardList.getCurrentIndex());
                    webView.clearHistory();
                }
            });
        }
    }

    /**
     * Exposed to the page as "android_info"; userInfo answers by calling the page's getUserInfo
     * with the stored UserInfo.
     */
    class AndroidGetUserInfo {

        @JavascriptInterface   // must be added for API 17 or higher
        public void userInfo() {
            runOnUiThread(() -> {
                pullUserInfo();
            });
        }
    }

    private void pullUserInfo() {
        String info = BudUtil.getShareValue(mContext, "UserInfo");
        Log.e("pullUserInfo", info);

        // escape for use inside a single-quoted JavaScript string
        String escaped = info == null ? null : info.replace("\\", "\\\\").replace("'", "\\'");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The "javascript:" prefix inside evaluateJavascript reads as a JavaScript label, so
            // the call runs the same as in the javascript: URL form.
            webView.evaluateJavascript(String.format("javascript:getUserInfo('%s')", escaped), null);
        } else {
            webView.loadUrl(String.format("javascript:getUserInfo('%s')", escaped));
        }
    }

    /**
     * Exposed to the page as "android_back"; follows the back key's agenda rules, but calls goBack
     * where the key asks the page to hide the agenda and never shows the exit dialog.
     */
    class AndroidBack {

        @JavascriptInterface   // must be added for API 17 or higher
        public void back() {
            runOnUiThread(() -> {
                // With history: agenda/all goes to agendaList when isCategory is set, agendaList
                // goes to the main page and clears the flag, and anything else steps back.
                if (webView.canGoBack()) {
                    if (webView.getUrl().equals(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all"))) {
                        if (isCategory) {
                            webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList"));
                        } else {
                            webView.goBack();
                        }
                    } else if (webView.getUrl().equals(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList"))) {
                        if (isCategory) {
                            webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID"));
                            // The history is cleared 500 ms after the main page load begins rather
                            // than at once.
                            new Handler().postDelayed(() -> webView.clearHistory(), 500);
                            isCategory = false;
                        } else {
                            webView.goBack();
                        }
                    } else {
                        webView.goBack();
                    }
                } else {
                    // Without history: agenda/all loads agendaList, any other /agenda/ page loads
                    // agenda/all, both set isCategory, and other pages do nothing; agenda/all is
                    // tested first because it also starts with "/agenda/".
                    if (webView.getUrl().equals(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all"))) {
                        webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList"));
                        // Already on the UI thread, runOnUiThread runs the clear at once, before
                        // the new page load completes.
                        runOnUiThread(() -> webView.clearHistory());

                        isCategory = true;
                    } else if (webView.getUrl().startsWith(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/category/"))
                            ||
                            webView.getUrl().startsWith(
                                    WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/"))) {
                        webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all"));
                        runOnUiThread(() -> webView.clearHistory());
                        isCategory = true;
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // Removes the notification extras so a later read of this activity's intent does not
        // reopen promotion details, and sets both services' static background flags, which
        // onResume clears.
        super.onStop();
        try {
            getIntent().removeExtra("noti");
            getIntent().removeExtra("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppService.background = true;
        FcmListenerService.background = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key order: close the popover, then the login popup, then agenda navigation, and
        // last the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (isPopUp) {
                isPopUp = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // closePopover is a page function; only the popover branch returns false,
                    // while every other back path returns true.
                    webView.evaluateJavascript("javascript:closePopover()", null);
                } else {
                    webView.loadUrl("javascript:closePopover()");
                }
                return false;
            } else if (isLogin) {
                isLogin = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:hideLogin()", null);
                } else {
                    webView.loadUrl("javascript:hideLogin()");
                }
            } else {
                if (webView.canGoBack()) {
                    if (webView.getUrl().equals(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all"))) {
                        if (isCategory) {
                            webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList"));
                        } else {
                            // On agenda/all without isCategory, the page is asked to hide the
                            // agenda instead of going back.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript("javascript:hideAgenda()", null);
                            } else {
                                webView.loadUrl("javascript:hideAgenda()");
                            }
                        }
                    } else if (webView.getUrl().equals(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList"))) {
                        if (isCategory) {
                            webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID"));
                            new Handler().postDelayed(() -> webView.clearHistory(), 500);
                            isCategory = false;
                        } else {
                            webView.goBack();
                        }
                    } else {
                        webView.goBack();
                    }
                } else {
                    if (webView.getUrl().equals(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all"))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript("javascript:hideAgenda()", null);
                        } else {
                            webView.loadUrl("javascript:hideAgenda()");
                        }
                    } else if (webView.getUrl().startsWith(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/category/"))
                            ||
                            webView.getUrl().startsWith(
                                    WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/"))) {
                        // From any agenda detail or category page, the key climbs to agenda/all
                        // and marks the step with isCategory.
                        webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all"));
                        isCategory = true;
                    } else if (webView.getUrl().equals(
                            WEB_URL + BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList"))) {
                        webView.loadUrl(WEB_URL + BudUtil.getShareValue(mContext, "USER_ID"));
                        new Handler().postDelayed(() -> webView.clearHistory(), 500);
                    } else {
                        // When no page rule applies, a dialog asks to leave; confirming finishes
                        // the activity and re-arms isFirstGcm so push registration runs again on
                        // the next page load.
                        new AlertDialog.Builder(mContext).setMessage(
                                getString(R.string.msg_finish)
                        ).setPositiveButton("확인", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                            isFirstGcm = true;
                        }).setNegativeButton("취소", (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
                    }
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unbinds under the same useBeacon check that bound the service in checkBT, then marks
        // both services as in the background.
        super.onDestroy();
        if (BudUtil.useBeacon) {
            unbindService(mConnection);
        }

        AppService.background = true;
        FcmListenerService.background = true;
    }

    @Override
    public void callVerCheck(final String url) {
        // Shown once per onCreate through isCheck; the positive button opens the given URL in a
        // viewer app.
        AlertDialog.Builder alertBox = new AlertDialog.Builder(mContext);
        alertBox.setTitle("알림");
        alertBox.setMessage("최신 릴리즈된 버전이 아닙니다.\n 다운로드 하시겠습니까 ?");
        alertBox.setNegativeButton("취소", (dialog, which) -> dialog.dismiss());
        alertBox.setPositiveButton("확인", (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            // After launching the viewer, the same builder shows the dialog again, so it is still
            // up on return.
            alertBox.show();
        });
        if (!isCheck) {
            alertBox.show();
            isCheck = true;
        }
    }

    @Override
    public void getGCM(String token) {
        // Hands the new token to the page, stores it as USER_GCM, which the next onCreate puts
        // into the cookie, and registers it with the server for the stored USER_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("saveToken('%s');", token), null);
        } else {
            webView.loadUrl(String.format("javascript:saveToken('%s')", token));
        }
        BudUtil.setShareValue(mContext, "USER_GCM", token);
        BudUtil.getInstance().GcmCall(
                mContext, token, Act_Home.this, BudUtil.getShareValue(mContext, "USER_ID"),
                Act_Home.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty result array means the request was cancelled; here it shows the same
                // toast as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                }
                break;
            case PERMISSION_REQUEST_CALL_PHONE:
                Log.d("Act_Phone", "grantResults:" + Arrays.toString(grantResults));
                // Only a grant places the pending call saved in tel; denial or cancel does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                    } catch (SecurityException securityErr) {
                        Toast.makeText(mContext, R.string.permission_call, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // Both the coarse request from checkBT and the fine request from onResume arrive
                // here; a grant starts AppService.
                isfirst = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(getApplicationContext(), AppService.class));
                } else {
                    Toast.makeText(mContext, R.string.permission_location, Toast.LENGTH_LONG).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } 

    @Override
    protected void onResume() {
        super.onResume();

        // Removes the app's notification with BudUtil's id once the user is back in the activity.
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(BudUtil.notificationID);

        // Foreground flags read by the push and beacon services, set back to true in onStop and
        // onDestroy.
        FcmListenerService.background = false;
        AppService.background = false;
        AppService._showVisit = false;

        if (BudUtil.useBeacon) {
            // With beacons on, GPS off sends the user to location settings on each resume; with
            // GPS on, fine location is requested until an answer has arrived.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!gps_enabled) {
                    Intent mIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(mIntent);
                } else {
                    try {
                        if (isfirst)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    // Reuses the coarse location request code, so the answer
                                    // follows the same branch in onRequestPermissionsResult.
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                                }
                            }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved URL is reloaded by onCreate when the activity is recreated.
        outState.putString("url", webView.getUrl());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**************************************************************************************************

     TOKEN CHECK

     ***************************************************************************************************/
    private void isDoneToken(String token) {
        // Sets the cookie "device_token=<token>;" for WEB_URL (a null token becomes the text
        // null), flushes it to storage on Lollipop and later, then registers the token with the
        // server.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(WEB_URL, String.format("%s=%s;", "device_token", token));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) cookieManager.flush();
        BudUtil.getInstance().GcmCall(
                mContext, token, Act_Home.this, BudUtil.getShareValue(mContext, "USER_ID"),
                Act_Home.this);
    }

    /**************************************************************************************************

     BEACON SERVCIE BIND

     ***************************************************************************************************/
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the local binder that AppService returns in this process.
            AppService.aidlServiceBinder mb = (AppService.aidlServiceBinder) service;
            mService = mb.getService();
            // From here on, beacon minor values flow to mCallback and into the page.
            mService.registerCallback(mCallback); // 콜백 등록
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**************************************************************************************************
     CALLBACK IMPLIMENTS
     ***************************************************************************************************/
    private AppService.Icallback mCallback = new AppService.Icallback() {
        @Override
        public void recvMinor(String minor) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Passes the beacon minor string to the page's setLocateActivation.
                webView.evaluateJavascript(String.format("setLocateActivation('%s');", minor), null);
            } else {
                webView.loadUrl(String.format("javascript:setLocateActivation('%s')", minor));
            }
        }
    };

    /**
     * Static, so it outlives the activity; onPageFinished clears it after the first registration
     * and the exit dialog sets it again.
     */
    static Boolean isFirstGcm = true;

    /**************************************************************************************************

     POPUP ADS

     ***************************************************************************************************/
    public void showAdDialog() {
        // Uses the framework FragmentManager because DialogAdActivity.newInstance returns an
        // android.app.DialogFragment.
        FragmentTransaction mFragTransaction = getFragmentManager().beginTransaction();
        DialogFragment fragment = DialogAdActivity.newInstance();
        fragment.show(mFragTransaction, "dialog");
    }

}
