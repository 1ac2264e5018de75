/*
 * Lists the promotions whose type is "1" or "3", reloading them from the server on every resume
 * and again whenever endEvent fires. Tapping a visited row opens Act_PromotionDetails. On devices
 * below KITKAT_WATCH, tapping an unvisited row posts the visit directly through
 * PromotionVisitPost. Long-pressing any row posts a visit. Both posting paths save clickPosition
 * and set isNoBeacons, and the next successful load opens details for that saved row and clears
 * the flag.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.valmerel.encoreseoul2018c.Beacon.PromotionVisitPost;
import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Frag_PromotionMain extends Fragment implements EndEventServerData {
    /**
     * Holds the instance last created by newInstance and is overwritten on each call.
     */
    public static Frag_PromotionMain main;
    ListView listPromotion;
    /**
     * Shared between the list listeners and serverCall's success callback.
     */
    int clickPosition;
    /**
     * While true, a manual visit post is pending, and taps on visited rows do not open details.
     */
    boolean isNoBeacons = false;

    public static Frag_PromotionMain newInstance() {
        main = new Frag_PromotionMain();
        return main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_promotionmain, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listPromotion = (ListView)view.findViewById(R.id.ListPromotion);

        listPromotion.setOnItemClickListener((parent, v, position, id) -> {
            PromotionServer promotionServer = (PromotionServer) parent.getAdapter().getItem(position);
            if (promotionServer.visit) {
                if (!isNoBeacons) {
                    Intent intent = new Intent(getContext(), Act_PromotionDetails.class);
                    startActivity(intent.putExtra("data", promotionServer));
                }
            } else {
                //비콘을 지원하지 않는 기기라면 방문 정보를 직접 전송한다.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    clickPosition = position;
                    isNoBeacons = true;
                    new PromotionVisitPost((Act_Promotion)getActivity(), getContext(), promotionServer.promotionId).postVisit();
                }
            }
        });

        listPromotion.setOnItemLongClickListener((parent, v, position, id) -> {
            PromotionServer promotionServer = (PromotionServer) parent.getAdapter().getItem(position);
            // Posts regardless of visit state or API level and passes this fragment, whose
            // endEvent reloads the list; returning true consumes the long press so no click
            // follows.
            new PromotionVisitPost(this, getContext(), promotionServer.promotionId).postVisit();
            clickPosition = position;
            isNoBeacons = true;
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        serverCall();
        Act_Promotion.isWhere = 1;
    }

    public void serverCall(){
        RestAdapter retrofit = new RestAdapter.Builder().setEndpoint("http://stamp-service.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();
        Imp_API imp_api = retrofit.create(Imp_API.class);
        imp_api.getPromotion(BudUtil.getShareValue(getContext(), "USER_ID"), BudUtil.getShareValue(getContext(), "UserInfo"), new Callback<ArrayList<PromotionServer>>() {
            @Override
            public void success(ArrayList<PromotionServer> promotionList, Response response) {
                // Results arriving after the fragment has left its activity are dropped.
                if (promotionList != null && getActivity() != null) {
                    if(isNoBeacons){
                        isNoBeacons = false;
                        Intent intent = new Intent(getContext(), Act_PromotionDetails.class);
                        // clickPosition indexes the adapter still bound from the previous load,
                        // since the new adapter is set below; position 2 opens that list's third
                        // row.
                        startActivity(intent.putExtra("data", (PromotionServer) listPromotion.getAdapter().getItem(clickPosition)));
                    }

                    ArrayList<PromotionServer> visitPromotionList = new ArrayList<>();
                    try{
                        for(PromotionServer promotionServer : promotionList){
                            // Types other than "1" and "3" are dropped, so types 1, 2 and 3 give
                            // two rows. A null type throws, and the old adapter stays in place.
                            if (promotionServer.promotionType.equals("1") || promotionServer.promotionType.equals("3")) {
                                visitPromotionList.add(promotionServer);
                            }
                        }
                        listPromotion.setAdapter(new Promotion_Adapter(getContext(), R.layout.list_promotion, visitPromotionList));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setMessage(error.getMessage())
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                dialog.dismiss();
                                // Closing the dialog also finishes the host activity.
                                getActivity().finish();
                            }).show();
                }catch(WindowManager.BadTokenException | NullPointerException e1){
                    e1.printStackTrace();
                }
            }
        });
    }

    @Override
    public void endEvent(PromotionServer promotionServer) {
        serverCall();
    }
}
