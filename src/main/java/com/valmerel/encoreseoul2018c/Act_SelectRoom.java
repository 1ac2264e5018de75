/*
 * Screen for choosing a day room, with the action bar tinted by BudUtil.BtnRoomColor. Each day
 * button opens Act_CodeCertification and closes this screen. getEventId looks up the event for the
 * stored USER_ID, saves its color as USER_COLOR and moves to Act_Home. On failure it shows a
 * notice and stays here.
 */
package com.valmerel.encoreseoul2018c;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.valmerel.encoreseoul2018c.GCM.Event_DAO;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Act_SelectRoom extends ActionBarActivity {

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_room);
        mContext = this;
        ActionBar ab = getSupportActionBar();
        // BtnRoomColor must be a string Color.parseColor accepts, or onCreate throws.
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(BudUtil.BtnRoomColor)));
    }

    /**
     * All three day handlers start the same screen with no extras, so which day was picked is not
     * passed on.
     */
    public void oneDay(View v) {
        goActivity( new Intent(mContext, Act_CodeCertification.class));
    }


    public void twoDay(View v) {
        goActivity(new Intent(mContext,Act_CodeCertification.class));
    }

    public void threeDay(View v) {
        goActivity(new Intent(mContext,Act_CodeCertification.class));
    }

    /**
     * Finishing after the start means back does not return to this chooser.
     */
    final void goActivity(Intent intent){
        startActivity(intent);
        finish();
    }

    private void getEventId() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://api.app.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        Imp_API api = restAdapter.create(Imp_API.class);
        // Retrofit 1 runs these callbacks on the Android main thread, so they can start activities
        // and show dialogs.
        api.getEventId(BudUtil.getShareValue(mContext, "USER_ID"), new Callback<Event_DAO>() {
            @Override
            public void success(Event_DAO result, Response response) {
                BudUtil.setShareValue(mContext, "USER_COLOR", result.color);

                goActivity(new Intent(mContext, Act_Home.class));
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("aaa", error.getMessage());
                // The dialog only dismisses itself; the user stays on this screen.
                new AlertDialog.Builder(mContext)
                        .setMessage(getString(R.string.soon))
                        .setPositiveButton(getString(R.string.ok), (di, i) -> di.dismiss())
                        .show();
            }
        });
    }
}
