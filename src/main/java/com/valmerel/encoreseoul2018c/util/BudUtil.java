/*
 * Shared helpers: a lazily created singleton that registers the device with the backend and reacts
 * to a newer app version, static reads and writes of string values in one private preferences
 * file, and JSON-encoded maps kept in the default preferences. GcmCall is the entry point for
 * registration. It goes through postData, which sends brand and model, SDK level, version name and
 * package name, and calls CallVerCheck when the server's app version is higher. Other classes,
 * such as StepCheckService, read and write keys like USER_GCM and USER_STEP through getShareValue
 * and setShareValue.
 */
package com.valmerel.encoreseoul2018c.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.valmerel.encoreseoul2018c.GCM.CallVerCheck;
import com.valmerel.encoreseoul2018c.GCM.GcmCall_DAO;
import com.valmerel.encoreseoul2018c.Imp_API;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BudUtil {

    /**
     * File behind getShareValue, setShareValue and removeShareValue; the map helpers use the
     * default preferences file instead, so keys written by one set are not seen by the other.
     */
    private static final String PREF_NAME = "com.valmerel.encoreseoul2018c";

    public static final String USER_ID = "USER_ID";
    public static final String USER_REGDATE = "reg_date";
    public static final String USER_ROOM = "USER_ROOM";
    public static final String USER_GCM = "USER_GCM";
    public static final String USER_STEP = "USER_STEP";
    public static final String USER_EPUB = "USER_EPUB";
    public static final String USER_COLOR = "USER_COLOR";
    public static final String FINISH_STAMP_TOUR = "FINISH_STAMP_TOUR";

    public static final String UserInfo = "UserInfo";

    /**
     * Same string as UserInfo, so both constants address one preference key.
     */
    public static final String ANDROID_ID = "UserInfo";

    public static final String CF_CODE = "encoreseoul";
    /**
     * Sent with every step upload from StepCheckService.
     */
    public static final String EVENT_CODE = "encoreseoul2018c";
    public static final String BASE_URL = "http://event.conference-app.example/#/event/";
    public static final String fileDownloadUrl = "https://s3.ap-northeast-2.amazonaws.com/example-bucket/";

    /**
     * Endpoint for each Retrofit adapter built here and in StepCheckService.
     */
    public static final String API_URL = "http://api.conference-app.example:8002/";
    public static final String API_URLTest = "http://test.conference-app.example/";

    public static final Boolean useBeacon = false;
    public static final int beaconMajor = 2018;
    public static final Boolean usePromotion = false;
    public static final Boolean sponsorPopup = true;


    /**
     * Mutable static, unlike the constants around it, so a new value set at run time is seen
     * process-wide.
     */
    public static  String BtnRoomColor ="#CCCCCC";

    public static final int notificationID = 32324;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @SuppressLint("StaticFieldLeak")
    private static volatile BudUtil INSTANCE;

    /**
     * Double-checked locking: the volatile field lets the second null check, made under the lock,
     * see a fully built instance, so at most one is ever created.
     */
    public static BudUtil getInstance(){
        if(INSTANCE == null){
            synchronized (BudUtil.class){
                if(INSTANCE == null){
                    INSTANCE = new BudUtil();
                }
            }
        }
        return INSTANCE;
    }

    public String getDeviceData() {

        return setOsVer();

    }

    /**
     * 디바이스 OS Ver 설정
     */
    private String setOsVer() {

        // Yields text such as "Brand,Model," with a trailing comma; postData sends it as one field
        // of the registration.
        return Build.BRAND+","+Build.MODEL+",";

    }

    /**
     * Returns null when the package lookup throws, and that null is passed on into postData's
     * request.
     */
    private String getVer(Context context) {

        String pkVer = null;

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo pkInfo = manager.getPackageInfo(
                    context.getPackageName(), 0);
            pkVer = pkInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pkVer;

    }


    /**
     * 디바이스 패키지 확인
     */
    private String getPackge(Context context) {

        // Stays null if the lookup throws.
        String packageVal = null;

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo pkInfo = manager.getPackageInfo(
                    context.getPackageName(), 0);
            packageVal = pkInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageVal;


    }

    /**
     * Builds a new Retrofit adapter with full logging on each call and posts the registration
     * asynchronously; the result arrives only in the callback below.
     */
    private void postData(final Context context, final String vId, final String gcm, final CallVerCheck check) {
        Log.e("vId", vId);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BudUtil.API_URL)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        Imp_API api = restAdapter.create(Imp_API.class);
        api.postGCM(vId,"Android",gcm,getDeviceData(),String.valueOf(Build.VERSION.SDK_INT),getVer(context),getPackge(context), new Callback<GcmCall_DAO>() {
            @Override
            public void success(GcmCall_DAO s, Response response) {
                Log.e("xxx",""+response.getStatus());

                try {

                    // Example: version "1.2" and apps.version "1.3" differ and 1.2 < 1.3, so the
                    // URL is passed on. A null field or an unparsable number ends in the catch,
                    // and no callback is made.
                    if (!s.version.equals(s.apps.version)) {
                        if (Float.parseFloat(s.version) < Float.parseFloat(s.apps.version)) {
                            check.callVerCheck(s.apps.url);

                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }


            }

            // Failures are dropped, and the caller gets no callback.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * 디바이스 등록
     */
    public void GcmCall(Context context, String gcm, Activity activity, String vId, CallVerCheck check) {

        // This check and the next one are complementary, so exactly one branch runs: a non-empty
        // value posts directly, and an empty one goes through the background task.
        if (!TextUtils.isEmpty(gcm)) {

            postData(context, vId, gcm, check);

        }

        if (TextUtils.isEmpty(gcm)) {

            registerInBackground(gcm, vId, context, check);

        }

    }


    /**
     * Posts the device registration on a background thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void registerInBackground(final String gcm, final String vId, final Context context, final CallVerCheck check) {

        // doInBackground calls postData on a worker thread, and postData itself only queues the
        // asynchronous request; onPostExecute just logs the value returned.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                postData(context, vId, gcm, check);

                return gcm;

            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(" onPostExecute", "|" + msg + "|");
                Log.e("e", String.valueOf(msg));

            }

        }.execute(null, null, null);

    }


    /**
     * Returns an empty string, not null, for a missing key, which is why callers test length()
     * rather than null.
     */
    public static String getShareValue(Context mcontext, String key) {
        SharedPreferences prfSetting = mcontext.getSharedPreferences(BudUtil.PREF_NAME, Context.MODE_PRIVATE);
        return prfSetting.getString(key, "");
    }

    public static void setShareValue(Context mcontext, String key, String value) {
        SharedPreferences prfSetting = mcontext.getSharedPreferences(BudUtil.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editer = prfSetting.edit();
        editer.putString(key, value);
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        editer.apply();
    }

    public static void removeShareValue(Context mcontext, String key) {
        SharedPreferences prfSetting = mcontext.getSharedPreferences(BudUtil.PREF_NAME, Context.MODE_PRIVATE);
        prfSetting.edit().remove(key).apply();
    }


    /**
     * 메일 전송
     */
    public void sendMail(Context mcontext, final String to) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
        email.setType("message/rfc822");
        mcontext.startActivity(Intent.createChooser(email, "Choose an Email client"));
    }

    /***
     *
     * 서비스 실행 여부
     */
    public Boolean isServiceRunning(Context mcontext, String serviceClassName) {
        Boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every listed service; the loop stops at the first exact match
        // on the fully qualified class name.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }


    /**
     * Stores the map as JSON text, e.g. a map of "room1" to 3 becomes {"room1":3};
     * getStringObjectPref and genUniquNumber read it back.
     */
    public static void setStringObjectPref(Context context, String key, Map<String, Integer> value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject data = new JSONObject(value);
        if (data != null)
            editor.putString(key, data.toString());
        editor.apply();
    }

    public static Map<String, Integer> getStringObjectPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives an empty map; malformed JSON is logged, and the entries read before
        // the error are returned.
        String data = prefs.getString(key, null);
        Map<String, Integer> readRoom = new HashMap<>();
        if (data != null) {
            try {
                JSONObject map = new JSONObject(data);
                Iterator<String> newKeys = map.keys();
                while (newKeys.hasNext()) {
                    String newKey = newKeys.next();
                    readRoom.put(newKey, map.getInt(newKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return readRoom;
    }

    /**
     * Draws a random number from 1 to 10000 that matches no value in the stored map; if nothing is
     * stored under the key, it returns 1.
     */
    public static int genUniquNumber(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String data = prefs.getString(key, null);
        if (data != null) {
            // (int)(Math.random() * 10000) falls in 0 to 9999, so adding 1 gives 1 to 10000.
            int genNum = (int) (Math.random() * 10000) + 1;

            try {
                JSONObject map = new JSONObject(data);
                Iterator<String> newKeys = map.keys();
                while (newKeys.hasNext()) {
                    String newKey = newKeys.next();
                    int existing = map.getInt(newKey);
                    if (existing == genNum) {
                        genNum = (int) (Math.random() * 10000) + 1;
                        // After a clash a new number is drawn and the scan restarts from the first
                        // key, so the number returned has been checked against every value.
                        newKeys = map.keys();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return genNum;
        } else
            return 1;
    }
}
