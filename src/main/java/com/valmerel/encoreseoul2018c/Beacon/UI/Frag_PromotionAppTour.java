/*
 * Shows the stamp-tour screen and lets the user submit a registration code once the tour is
 * complete. On every resume, getAppTour asks the server for the user's tour record. A record with
 * a registration code shows a locked, completed panel. A null record, or a failed request, falls
 * through to serverCall, which marks visited stamps and opens the code-entry panel when four are
 * counted. postAppTour sends the code and sets the FINISH_STAMP_TOUR shared value, which
 * serverCall reads on later loads. All callbacks reach child views through the view field set in
 * onViewCreated.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Frag_PromotionAppTour extends Fragment {

    View view;
    /**
     * Holds the instance last created by newInstance and is overwritten on each call.
     */
    public static Frag_PromotionAppTour promotionAppTour;
    private boolean isNoBeacons = false;


    public static Frag_PromotionAppTour newInstance() {
        promotionAppTour = new Frag_PromotionAppTour();
        return promotionAppTour;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_app_tour, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so the asynchronous callbacks below can look up child views; onViewCreated always
        // runs before onResume starts any request.
        this.view = view;


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the stamp state is refetched each time the fragment returns.
        getAppTour();
        // This fragment records 2 here, while Frag_PromotionMain records 1.
        Act_Promotion.isWhere = 2;
    }

    /**
     * Fetches the promotion list for the stored USER_ID and UserInfo, then rebuilds the stamp
     * images from it.
     */
    public void serverCall(){
        RestAdapter retrofit = new RestAdapter.Builder().setEndpoint("http://stamp-service.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();
        Imp_API imp_api = retrofit.create(Imp_API.class);
        imp_api.getPromotion(BudUtil.getShareValue(getContext(), "USER_ID"), BudUtil.getShareValue(getContext(), "UserInfo"), new Callback<ArrayList<PromotionServer>>() {
            @Override
            public void success(ArrayList<PromotionServer> promotionList, Response response) {
                if (promotionList != null) {
                    // Only visited promotions with one of the four matched ids are counted, so a
                    // duplicate visited entry counts twice. For example, visited donga, takeda and
                    // an unmatched id give 2, and the panel stays hidden.
                    int stampCount = 0;
                    for(PromotionServer promotionServer : promotionList){
                        if(promotionServer.visit){
                            String promotionId = promotionServer.promotionId;
                            if (promotionId.equals("donga")) {
                                view.findViewById(R.id.iv_donga).setBackgroundResource(R.drawable.stamp_tour_background_03_b);
                                stampCount++;
                            } else if (promotionId.equals("daewoong")) {
                                view.findViewById(R.id.iv_daewoong).setBackgroundResource(R.drawable.stamp_tour_background_16_b);
                                stampCount++;
                            } else if (promotionId.equals("ildong")) {
                                view.findViewById(R.id.iv_ildong).setBackgroundResource(R.drawable.stamp_tour_background_26_b);
                                stampCount++;
                            } else if (promotionId.equals("takeda")) {
                                view.findViewById(R.id.iv_takeda).setBackgroundResource(R.drawable.stamp_tour_background_13_b);
                                stampCount++;
                            }
                        }
                    }

                    // The panel appears once four matched visits are counted; with no duplicates,
                    // that means all four ids.
                    if (stampCount >= 4) {
                        view.findViewById(R.id.rl_complete).setVisibility(View.VISIBLE);
                        try {
                            // Any exception from reading or comparing the flag is caught below and
                            // leaves the button's default image.
                            if (BudUtil.getShareValue(getContext(), "FINISH_STAMP_TOUR").equals("TRUE")) {
                                ((ImageView) view.findViewById(R.id.iv_confirmed)).setImageResource(R.mipmap.stamp_tour_fin_button_1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The listener is attached only on this path, so the confirm button does
                        // nothing until four stamps are counted.
                        view.findViewById(R.id.iv_confirmed).setOnClickListener(v -> {
                            String resistrationCode = ((EditText) view.findViewById(R.id.et_input)).getText().toString();
                            // An empty code shows a prompt and sends nothing.
                            if (resistrationCode.length() == 0) {
                                new android.support.v7.app.AlertDialog.Builder(getContext()).setMessage(getString(R.string.registrationNo))
                                        .setPositiveButton("Confirm", (dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                            } else {
                                // The button image switches before the post is sent, and
                                // postAppTour's failure path does not reset it.
                                try {
                                    ((ImageView) v).setImageResource(R.mipmap.stamp_tour_fin_button_1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                //서버 정보를 전송합니다.
                                postAppTour(resistrationCode);
                            }
                        });
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The catch absorbs errors from building or showing the dialog, such as getString
                // throwing when the fragment is no longer attached.
                try {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setMessage(error.getMessage())
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the user id, UserInfo, the fixed platform label "Android" and the entered code.
     */
    final void postAppTour(String registrationNo){
        RestAdapter retrofit = new RestAdapter.Builder().setEndpoint("http://stamp-service.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();
        Imp_API imp_api = retrofit.create(Imp_API.class);
        imp_api.postAppTour(BudUtil.getShareValue(getContext(), "USER_ID"), BudUtil.getShareValue(getContext(),"UserInfo"), "Android", registrationNo, new Callback<DAOAppTour>() {
            @Override
            public void success(DAOAppTour appTour, Response response) {
                if (appTour != null) {
                    // Only a non-null response sets the flag that later serverCall runs use to
                    // show the finished button.
                    BudUtil.setShareValue(getContext(), "FINISH_STAMP_TOUR", "TRUE");
                    new android.support.v7.app.AlertDialog.Builder(getContext()).setMessage(getString(R.string.beacons_ok))
                            .setPositiveButton("Confirm", (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setMessage(error.getMessage())
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                }catch(WindowManager.BadTokenException e1){
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Entry point from onResume; decides between showing the saved registration and loading
     * stamps.
     */
    private void getAppTour(){
        RestAdapter retrofit = new RestAdapter.Builder().setEndpoint("http://stamp-service.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();
        Imp_API imp_api = retrofit.create(Imp_API.class);
        imp_api.getAppTour(BudUtil.getShareValue(getContext(), "USER_ID"), BudUtil.getShareValue(getContext(),"UserInfo"), new Callback<DAOAppTour>() {
            @Override
            public void success(DAOAppTour appTour, Response response) {
                // There are three outcomes: a record with a code locks the panel, a record without
                // a code changes nothing, and a null record loads the stamps.
                if(appTour != null){
                    if(appTour.registrationCode != null){
                        view.findViewById(R.id.rl_complete).setVisibility(View.VISIBLE);
                        ((ImageView) view.findViewById(R.id.iv_confirmed)).setImageResource(R.mipmap.stamp_tour_fin_button_1);
                        // Disabling both the button and the input keeps a registered code from
                        // being edited or sent again.
                        view.findViewById(R.id.iv_confirmed).setEnabled(false);
                        EditText editText = (EditText)view.findViewById(R.id.et_input);
                        editText.setText(appTour.registrationCode);
                        editText.setEnabled(false);
                    }
                }else{
                    serverCall();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed lookup still shows the stamps by falling back to the promotion list.
                try {
                    serverCall();
                }catch(WindowManager.BadTokenException e1){
                    e1.printStackTrace();
                }
            }
        });
    }
}
