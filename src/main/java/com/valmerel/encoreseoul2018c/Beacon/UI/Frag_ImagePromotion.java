/*
 * Shows one promotion page inside the host activity's ViewPager: company name, description, logo,
 * the content image at this page's index and a visit or reward status icon. onViewCreated fills
 * the views, labels the action button from the pager's page count and the promotion's reward
 * fields, and hands the scroll view this fragment as its EndEvent listener. The button starts
 * disabled and is enabled by endEvent. A click advances the pager, opens the sweepstakes screen,
 * or calls serverCall to claim the reward and shows the reply in a dialog.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Implements EndEvent so the custom scroll view can call endEvent on this fragment.
 */
public class Frag_ImagePromotion extends Fragment implements EndEvent {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private int int_TextView_lines;
    private int int_scrollViewPos;
    PromotionServer mPromotionDAO;
    int position;
    Button bt_event;
    /**
     * Set to true only when arguments exist, and cleared after the no-reward dialog has been shown
     * once.
     */
    Boolean isFirst;
    boolean isReward;
    public Frag_ImagePromotion() {
        // Required empty public constructor
    }

    /**
     * Stores the promotion as a Parcelable and the page index as an int, so both are restored from
     * the arguments in onCreate.
     */
    public static Frag_ImagePromotion newInstance(PromotionServer param1, int param2) {
        Frag_ImagePromotion fragment = new Frag_ImagePromotion();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2,param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both fields stay unset when there are no arguments, and onViewCreated then
            // dereferences mPromotionDAO.
            mPromotionDAO = getArguments().getParcelable(ARG_PARAM1);
            position = getArguments().getInt(ARG_PARAM2);
            isFirst = true;
            isReward = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_image_promotion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        super.onViewCreated(view, savedInstanceState);

        CustomScrollView scrollView = view.findViewById(R.id.scrollView);
        // Registers this fragment with the scroll view, which can then call endEvent to enable the
        // button.
        scrollView.setInter(this);

        //위젯 정의
        ImageView iv_photos = view.findViewById(R.id.iv_photos);
        ImageView iv_photo = view.findViewById(R.id.iv_photo);
        ImageView iv_isPromotion = view.findViewById(R.id.iv_isPromotion);
        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_subTitle = view.findViewById(R.id.tv_subTitle);
        bt_event = view.findViewById(R.id.bt_event);
        TextView tv_done = view.findViewById(R.id.tv_done);

        // Disabled until endEvent runs, or until the fallback path below enables it.
        bt_event.setEnabled(false);

        //데이터 입력
        tv_name.setText(mPromotionDAO.companyName);
        tv_subTitle.setText(mPromotionDAO.description);
        tv_done.setVisibility(View.INVISIBLE);

        // The logo URL is the fixed asset base path with the file name appended.
        Picasso.with(getContext()).load("https://files.example/promo-assets/".concat(mPromotionDAO.companyLogo)).into(iv_photo);
        // The content lookup by page index can throw if the list is null or shorter than position.
        // The exception is caught so that the rest of the view is still set up.
        try {
            Log.e("Frag_ImagePromotion",mPromotionDAO.content.get(position).contentUrl);
            Picasso.with(getContext()).load("https://files.example/promo-assets/".concat(mPromotionDAO.content.get(position).contentUrl)).into(iv_photos);

        }catch (Exception e){
            e.printStackTrace();
        }
        // The icon defaults to the off image. A rewarded promotion hides the icon and shows the
        // done text, and a visited one switches the icon to the on image.
        iv_isPromotion.setImageResource(R.drawable.beacon_off);
        try {
            if (mPromotionDAO.reward == true){
                tv_done.setVisibility(View.VISIBLE);
                iv_isPromotion.setVisibility(View.INVISIBLE);
             }
        }catch(Exception e){e.printStackTrace();
        }

        if (mPromotionDAO.visit) iv_isPromotion.setImageResource(R.drawable.beacon_on);


        //설정

        try{
            // The cast assumes the host is Act_PromotionDetails. Any exception on this path falls
            // through to the catch block below.
            final ViewPager viewPager = ((Act_PromotionDetails)getActivity()).getViewPager();

            // Example: with 3 pages and position 1, 3 > 2 gives "Next Page". With position 2 this
            // is the last page and the reward branch runs.
            if (viewPager.getAdapter().getCount() > position+1){
                bt_event.setText("Next Page");
            }else {
                if (mPromotionDAO.rewardButton.equals("false")) bt_event.setText("Employees OK");
                else{
                    // On the last page, when rewardButton is not "false" and there is no reward
                    // info, the button is hidden as well as disabled.
                    if (mPromotionDAO.rewardInfo == null) {
                        bt_event.setEnabled(false);
                        bt_event.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }catch (Exception e){
            // Fallback when the pager path threw: the button is shown and enabled if reward info
            // exists. A NullPointerException here only changes the label.
            try{
                if (mPromotionDAO.rewardInfo != null) {
                    bt_event.setVisibility(View.VISIBLE);
                    bt_event.setEnabled(true);
                }
            }catch (NullPointerException en){
                bt_event.setText("Employees OK");
            }
        }

        /************************************************* 버튼 클릭 ********************************************************/
        bt_event.setOnClickListener((View v)->{
            ViewPager viewPager = ((Act_PromotionDetails)getActivity()).getViewPager();
            // Uses the pager's current item rather than this fragment's position, so the pager
            // moves on from whichever page is showing.
            if (viewPager.getAdapter().getCount() > viewPager.getCurrentItem()+1){
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
            }else {
                // With no reward info, clicks on the last page do nothing.
                if (mPromotionDAO.rewardInfo == null) return;
                if (mPromotionDAO.rewardButton.equals("false")){
                    if(mPromotionDAO.rewardInfo != null){
                        serverCall();
                    }
                }else{

                    // Passes the whole promotion to the sweepstakes screen and closes the host
                    // activity.
                    startActivity(new Intent(getContext(), Act_Sweepstakes.class).putExtra("data",mPromotionDAO));
                    getActivity().finish();
                }

            }
        });

        /*************************************************************************************************************/

        ((Act_PromotionDetails)getActivity()).getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int page) {
                try {
                    if (mPromotionDAO.rewardInfo != null){
                        bt_event.setVisibility(View.VISIBLE);
                        // The notice appears only when this fragment's page is selected, the
                        // reward number is "0", and the notice has not been shown yet.
                        if (mPromotionDAO.rewardNumber.equals("0") &&  page == Frag_ImagePromotion.this.position && isFirst){
                            isReward = true;
                            new AlertDialog.Builder(getContext())
                                    .setMessage(getString(R.string.msgNoRewardInfo))
                                    .setPositiveButton("Confirm", (DialogInterface dialog, int which) -> {
                                        dialog.dismiss();
                                    }).show();
                            isFirst = false;
                        }

                    }
                }catch (NullPointerException e){
                        // A null reward field reached above disables the button.
                        bt_event.setEnabled(false);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void serverCall(){
        // Builds a new Retrofit adapter on every claim, with basic request logging.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("http://api.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();
        Imp_API api = restAdapter.create(Imp_API.class);
        Callback resultCallback = new Callback<PromotionRewardDao> () {
            @Override
            public void success(PromotionRewardDao s, Response response) {
                // The response can arrive after the fragment has detached. A null activity means
                // there is no context for a dialog, so the result is dropped.
                if (getActivity() == null) return;
                String alertMessage = "Prizes received complete";
                if (s.result.error != null) {
                    switch ( s.result.error){
                        case "40": alertMessage = "Insufficient quantity."; break;
                        case "50": alertMessage =  "I have already received."; break;
                        case "60": alertMessage =  "No visit history."; break;
                        default: alertMessage = "Reward not received: " + s.result.error; break;
                    }
                }

                new AlertDialog.Builder(getContext())
                        .setMessage(alertMessage)
                        .setPositiveButton("Confirm", (DialogInterface dialog, int which) -> {
                            dialog.dismiss();
                            // Confirming reports RESULT_OK to the caller and closes the host
                            // activity.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }).show();

            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null) return;
                try {
                    // String.valueOf turns a null message into "null" so that matches cannot
                    // throw. A failure whose message mentions JsonSyntaxException is shown as a
                    // completed claim and sets RESULT_OK, but the activity stays open.
                    if (String.valueOf(error.getMessage()).matches(".*JsonSyntaxException.*")){
                        new AlertDialog.Builder(getContext())
                                .setMessage("Prizes received complete")
                                .setPositiveButton("Confirm", (DialogInterface dialog, int which) -> {
                                    dialog.dismiss();
                                    getActivity().setResult(Activity.RESULT_OK);
                                }).show();
                        return;
                    }
                    new AlertDialog.Builder(getContext())
                            .setMessage(error.getMessage())
                            .setPositiveButton(getString(R.string.ok),(DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                getActivity().finish();
                            }).show();

                }catch (WindowManager.BadTokenException e){
                    e.printStackTrace();
                }
            }
        };

        // Sends the promotion id and the stored "UserInfo" shared value. The callback runs once
        // the request completes.
        api.getPromotionReward( mPromotionDAO.promotionId,BudUtil.getShareValue(getContext(),"UserInfo"),resultCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When detaching because the activity is finishing, the promotion parcelable is removed
        // from the arguments bundle.
        if(getArguments() != null && getActivity().isFinishing()) getArguments().remove(ARG_PARAM1);
    }

    @Override
    public void endEvent() {
        // bt_event is assigned only in onViewCreated, so this must not run before the view exists.
        bt_event.setEnabled(true);
    }

}
