/*
 * Shows the sweepstakes reward for one promotion passed as the "data" parcelable extra and lets
 * the user claim it. onCreate loads the company logo and reward image with Picasso, fills the text
 * views, and changes the layout for an already-received reward or a visited promotion. The event
 * button disables itself and calls serverCall. serverCall sends the promotion id and the stored
 * "UserInfo" value to the reward API and reports the outcome in a dialog.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Act_Sweepstakes extends AppCompatActivity {

    Context mContext;
    TextView tv_sweepstakes;
    /**
     * The promotion is read once in onCreate and later supplies the promotion id to serverCall.
     */
    private PromotionServer mPromotionDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sweepstakes);

        getSupportActionBar().hide();

        mContext = this;
        ImageView iv = (ImageView) findViewById(R.id.iv_sweepstakes);
        ImageView iv_photo = (ImageView) findViewById(R.id.iv_photo);
        ImageView iv_isPromotion = (ImageView) findViewById(R.id.iv_isPromotion);
        TextView tv_name = (TextView) findViewById(R.id.tv_name);
        TextView tv_done = (TextView) findViewById(R.id.tv_done);
        TextView tv_subTitle = (TextView) findViewById(R.id.tv_subTitle);
        TextView tv_desc1 = (TextView) findViewById(R.id.tv_desc1);
        tv_sweepstakes = (TextView) findViewById(R.id.tv_sweepstakes);
        Button bt_event = (Button) findViewById(R.id.bt_event);

        mPromotionDAO = getIntent().getParcelableExtra("data");


        // Image paths are relative and are appended to the asset endpoint.
        Picasso.with(mContext).load("https://assets.promo-host.example/".concat(mPromotionDAO.companyLogo)).into(iv_photo);
        Picasso.with(mContext).load("https://assets.promo-host.example/".concat(mPromotionDAO.rewardInfo.contentUrl)).into(iv);

        // Sets the default state: sweepstakes and done labels hidden, beacon icon off. A null
        // field throws partway through; the exception is logged, and the views after it stay
        // unset.
        try {
            tv_sweepstakes.setVisibility(View.GONE);
            tv_name.setText(mPromotionDAO.companyName);
            tv_subTitle.setText(mPromotionDAO.description);
            tv_done.setVisibility(View.GONE);
            tv_desc1.setText(mPromotionDAO.rewardInfo.name);
            iv_isPromotion.setImageResource(R.drawable.beacon_off);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // Reward already received: hide the event button
            if (mPromotionDAO.reward) {
                // The sweepstakes label takes the button's place. INVISIBLE keeps the button's
                // space in the layout.
                tv_done.setVisibility(View.GONE);
                bt_event.setVisibility(View.INVISIBLE);
                iv_isPromotion.setVisibility(View.GONE);
                tv_sweepstakes.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A visited promotion shows the beacon-on image. For a rewarded promotion the icon is
        // already hidden, so only its image changes.
        if (mPromotionDAO.visit) iv_isPromotion.setImageResource(R.drawable.beacon_on);

        if (bt_event != null) {
            bt_event.setOnClickListener(v -> {
                // Disabling before the call stops repeated taps from sending more than one claim.
                // No path here enables the button again.
                bt_event.setEnabled(false);
                serverCall();
            });
        }

    }

    private void serverCall() {

        // A new adapter is built for each call, pointing at the API host on port 8002 rather than
        // the asset endpoint.
        RestAdapter mRestAdapter = new RestAdapter.Builder()
                .setEndpoint("http://api.promo-host.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        Imp_API mApi = mRestAdapter.create(Imp_API.class);

        mApi.getPromotionReward(mPromotionDAO.promotionId, BudUtil.getShareValue(mContext, "UserInfo"), new Callback<PromotionRewardDao>() {
            @Override
            public void success(PromotionRewardDao promotionRewardDao, Response response) {

                String message = "경품수령 완료";

                // A null error code keeps the default completion message. Codes "40", "50" and
                // "60" each get their own message, and any other code is appended to the failure
                // text, so "70" ends with 70. Every branch sets RESULT_OK and closes.
                if (promotionRewardDao.result.error != null) {
                    switch (promotionRewardDao.result.error) {
                        case "40":
                            message = "수량이 부족합니다.";
                            break;
                        case "50":
                            message = "이미 수령 하셨습니다.";
                            break;
                        case "60":
                            message = "방문 이력이 없습니다.";
                            break;
                        default:
                            message = "경품수령 실패: " + promotionRewardDao.result.error;
                            break;
                    }
                }
                new AlertDialog.Builder(mContext)
                        .setMessage(message)
                        .setPositiveButton("확인", (dialog, which) -> {
                            dialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            finish();
                        })
                        .show();

            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // An unparsable body is treated as a successful reward
                    if (String.valueOf(error.getMessage()).matches(".*JsonSyntaxException.*")) {
                        // Here confirming sets RESULT_OK and reveals the sweepstakes label but
                        // leaves the activity open.
                        new AlertDialog.Builder(mContext)
                                .setMessage("경품수령 완료")
                                .setPositiveButton("확인", (dialog, which) -> {
                                    dialog.dismiss();
                                    setResult(Activity.RESULT_OK);
                                    tv_sweepstakes.setVisibility(View.VISIBLE);
                                })
                                .show();
                    } else {
                        // Other failures show Retrofit's message and close without setting a
                        // result.
                        new AlertDialog.Builder(mContext)
                                .setMessage(error.getMessage())
                                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                })
                                .show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    // Showing a dialog after the activity's window is gone throws
                    // BadTokenException; it is logged and dropped.
                    e.printStackTrace();
                }
            }
        });
    }


    public void back(View v) {
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The extra is removed only when the activity is really finishing, so recreating it on a
        // configuration change can still read the promotion.
        if (isFinishing()) getIntent().removeExtra("data");
    }

}
