/*
 * Sends one promotion visit to the server with the stored UserInfo and the device data. On success
 * it calls the listener's endEvent with null so the caller can react. On failure it shows the
 * error text in a dialog on the given context instead.
 */
package com.valmerel.encoreseoul2018c.Beacon;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.valmerel.encoreseoul2018c.Beacon.UI.EndEventServerData;
import com.valmerel.encoreseoul2018c.Beacon.UI.PromotionVisitDAO;
import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Posts a visit to a promotion, then lets the listener reload.
 */
public class PromotionVisitPost {
    private EndEventServerData listener;
    private Context mContext;
    private String promotionId;

    public PromotionVisitPost(EndEventServerData listener, Context context, String promotionId) {
        this.listener = listener;
        this.mContext = context;
        this.promotionId = promotionId;
    }

    public void postVisit() {
        // Each call builds a fresh REST adapter and sends its own request. The user info is read
        // from shared preferences at the moment of the call, so it reflects the latest login.
        new RestAdapter.Builder()
                .setEndpoint("http://api.promotion-server.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build().create(Imp_API.class)
                .postPromotionVisit(promotionId, BudUtil.getShareValue(mContext, "UserInfo"), BudUtil.getInstance().getDeviceData(), new Callback<PromotionVisitDAO>() {
                    @Override
                    public void success(PromotionVisitDAO visit, Response response) {
                        listener.endEvent(null);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The dialog needs a live window. If the context's activity has already
                        // gone away, showing it throws BadTokenException, which is caught so that
                        // a late network answer doesn't crash the app.
                        try {
                            new AlertDialog.Builder(mContext).setMessage(error.getMessage())
                                    .setPositiveButton(mContext.getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                                    .show();
                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
