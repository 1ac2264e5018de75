/*
 * Start-up screen that sets up Crashlytics, gets the FCM token and records it, checks the storage
 * write permission, then asks the event API about the fixed event id before opening Act_Home. The
 * token comes either at once from FirebaseInstanceId or later through a local broadcast with the
 * action "tokenReceiver". Control then runs from doRequestPermission to checkPermissions,
 * sometimes through onRequestPermissionsResult, and ends in goActivity. On success goActivity
 * opens Act_Home after one second and closes itself. On failure it shows the error in a dialog
 * instead.
 */
package com.valmerel.encoreseoul2018c;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.encoreseoul2018c.GCM.Event_DAO;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

@SuppressWarnings("deprecation")
public class Act_Splash extends Activity {

    /**
     * Set to this activity in onCreate, before any callback that uses it can run.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.act_splash);
        mContext = this;

        // getToken returns null until a token has been generated, so that case waits for the
        // broadcast instead of going on.
        String FCM_id = FirebaseInstanceId.getInstance().getToken();

        if (FCM_id == null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
        } else {
            // The token is passed to BudUtil under the key USER_GCM, which doRequestPermission
            // reads back.
            BudUtil.setShareValue(mContext, "USER_GCM", FCM_id);
            doRequestPermission();
        }
    }

    /* Receives the FCM token when it was not yet available in onCreate
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "token" extra is ignored, so the flow stays parked until a
            // later broadcast carries one.
            final String token = intent.getStringExtra("token");
            if (token != null) {
                // Waits one second, then switches back to the main thread before storing the token
                // and going on; the emitted value 1 itself is not used.
                Observable.just(1).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> {
                            BudUtil.setShareValue(mContext, "USER_GCM", token);
                            Log.e("Act_Splash", token);
                            doRequestPermission();
                        });
            }
        }
    };


    @SuppressLint("HardwareIds")
    final void doRequestPermission() {
        // Copies the value stored under USER_GCM to the key UserInfo before the permission check
        // starts.
        BudUtil.setShareValue(mContext, "UserInfo", BudUtil.getShareValue(mContext, "USER_GCM"));
        checkPermissions();
    }

    private void goActivity() {
        // A new RestAdapter is built on each call; getEventId runs asynchronously and reports to
        // exactly one of the two callbacks below.
        new RestAdapter.Builder()
                .setEndpoint("http://event-api.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build().create(Imp_API.class)
                .getEventId("encoreseoul2018c", new Callback<Event_DAO>() {
                        @Override
                    public void success(Event_DAO dao, Response response) {
                            // The fixed event id is stored as USER_ID, which Act_Survey and
                            // Act_Voting read to build their page URLs.
                            BudUtil.setShareValue(mContext, "USER_ID", "encoreseoul2018c");
                            Observable.just(1).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(integer -> {
                                        try{
                                            // Forwards the launch extras, for example from a
                                            // notification tap; a missing "noti" becomes false and
                                            // a missing "id" becomes null.
                                            boolean isFromNoti = getIntent().getBooleanExtra("noti", false);
                                            String id = getIntent().getStringExtra("id");
                                            startActivity(new Intent(mContext, Act_Home.class).putExtra("noti",isFromNoti).putExtra("id",id));
                                        }catch (NullPointerException e){
                                            startActivity(new Intent(mContext, Act_Home.class));
                                        }

                                        // Finishing removes the splash screen, so back from
                                        // Act_Home does not return here.
                                        finish();
                                    });
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // If the activity window is already gone, showing the dialog throws
                            // BadTokenException; it is only logged, so no dialog appears and
                            // finish is not called.
                            try {
                                new AlertDialog.Builder(mContext)
                                        .setMessage(error.getMessage())
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            dialog.dismiss();
                                            finish();
                                        }).show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    });
    }

    private void checkPermissions() {
        // Runtime permission checks apply only from API 23; older devices go straight to
        // goActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                // When a rationale should be shown, the code only shows a toast and goes on
                // without requesting; otherwise it requests with code 1, which
                // onRequestPermissionsResult answers.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                    goActivity();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                goActivity();
            }
        } else {
            goActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters tokenReceiver from the LocalBroadcastManager when the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        try{
            // Clears the forwarded extras so a later reuse of this intent does not repeat the
            // notification data.
            getIntent().removeExtra("noti");
            getIntent().removeExtra("id");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Granted and denied results both go on to goActivity; an empty grantResults, from
                // an interrupted request, counts as denied and only adds the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();

                goActivity();
                break;
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
