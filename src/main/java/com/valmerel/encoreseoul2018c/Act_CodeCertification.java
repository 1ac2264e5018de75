/*
 * Checks an event code typed by the user against the server. When the server answers, it saves the
 * code as USER_ID along with the event's color, opens the home screen and finishes itself. The
 * request runs asynchronously, and its callback decides which screen comes next.
 */
package com.valmerel.encoreseoul2018c;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valmerel.encoreseoul2018c.GCM.Event_DAO;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for an event code and opens that event's home.
 */
public class Act_CodeCertification extends AppCompatActivity {

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_code_certification);
        mContext = this;
        getSupportActionBar().hide();
    }

    public void confirm(View v) {
        final String code = ((EditText) findViewById(R.id.et_code)).getText().toString().trim();
        // A blank or spaces-only entry trims to empty and is stopped here with a toast, so it
        // never reaches the network.
        if (code.length() == 0) {
            Toast.makeText(mContext, R.string.msg_code, Toast.LENGTH_SHORT).show();
            return;
        }
        new RestAdapter.Builder()
                .setEndpoint("http://event-api.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build().create(Imp_API.class)
                .getEventId(code, new Callback<Event_DAO>() {
                    @Override
                    public void success(Event_DAO result, Response response) {
                        // USER_ID is stored before the home starts, because screens such as the
                        // notice page build their page address from it.
                        BudUtil.setShareValue(mContext, "USER_ID", code);
                        BudUtil.setShareValue(mContext, "USER_COLOR", result.color);
                        startActivity(new Intent(mContext, Act_Home.class));
                        finish();
                    }

                    // Any failure, whether the code is unknown or the network is down, shows the
                    // same message and leaves the user on this screen to try again.
                    @Override
                    public void failure(RetrofitError error) {
                        new AlertDialog.Builder(mContext)
                                .setMessage(getString(R.string.soon))
                                .setPositiveButton(getString(R.string.ok), (di, i) -> di.dismiss())
                                .show();
                    }
                });
    }
}
