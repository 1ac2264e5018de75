/*
 * Shows one quiz page of a promotion inside the ViewPager owned by Act_PromotionDetails. The
 * promotion object and a page index arrive through the arguments bundle, and onViewCreated builds
 * the header, one tappable row per answer and a bottom button from the content entry at that
 * index. Tapping an answer row can enable the button. The button either moves the host pager
 * forward or, on the last page, requests the reward through serverCall or opens Act_Sweepstakes. A
 * page-change listener on the same pager shows the button and, at most once per fragment, a dialog
 * that sets isReward so that answers can no longer enable the button.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Frag_QuizPromotion extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The whole promotion, shared by every page; content.get(position) is the entry this page
     * renders.
     */
    PromotionServer mPromotionDAO;
    int position;

    private ViewPager viewPager;
    Button bt_event;
    /**
     * Set to true by the page listener when rewardNumber is "0"; from then on, tapping an answer
     * no longer enables bt_event.
     */
    boolean isReward;
    /**
     * Boxed flag that stays null unless onCreate found arguments; it limits the no-reward dialog
     * to one showing per fragment instance.
     */
    Boolean isFirst;

    /**
     * Packs the promotion as a Parcelable and the zero-based page index into the arguments, which
     * onCreate reads back into the fields.
     */
    public static Frag_QuizPromotion newInstance(PromotionServer mPromotionDAO,int position) {
        Frag_QuizPromotion fragment = new Frag_QuizPromotion();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, mPromotionDAO);
        args.putInt(ARG_PARAM2,position);
        fragment.setArguments(args);
        return fragment;
    }

    public Frag_QuizPromotion() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are only initialised here, so an instance created without arguments keeps
        // isFirst as null.
        if (getArguments() != null) {
            mPromotionDAO = getArguments().getParcelable(ARG_PARAM1);
            position = getArguments().getInt(ARG_PARAM2);
            isFirst=true;
            isReward=false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ARG_SAVE", mPromotionDAO);
        outState.putInt("pos", position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_quiz_promotion, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final LinearLayout layout = (LinearLayout) v.findViewById(R.id.ll_main);

        TextView tvQuizTitle = (TextView)v.findViewById(R.id.tv_quizTitle);
        ImageView iv_photos = (ImageView)v.findViewById(R.id.iv_photos);
        ImageView iv_photo = (ImageView)v.findViewById(R.id.iv_photo);
        ImageView iv_isPromotion = (ImageView)v.findViewById(R.id.iv_isPromotion);
        TextView tv_name = (TextView)v.findViewById(R.id.tv_name);
        TextView tv_subTitle = (TextView)v.findViewById(R.id.tv_subTitle);
        bt_event = (Button)v.findViewById(R.id.bt_event);
        final TextView tv_done = (TextView)v.findViewById(R.id.tv_done);

        // The button starts disabled, and only a tap on an answer row (or none, once isReward is
        // set) turns it on.
        bt_event.setEnabled(false);
        tv_name.setText(mPromotionDAO.companyName);
        tv_subTitle.setText(mPromotionDAO.description);

        // The done label is hidden unless the reward flag below reveals it.
        tv_done.setVisibility(View.INVISIBLE);

        // Picasso loads both images asynchronously, from a fixed base URL joined with the relative
        // paths stored in the promotion.
        Picasso.with(getContext()).load("https://assets.example/".concat(mPromotionDAO.companyLogo)).into(iv_photo);
        Picasso.with(getContext()).load("https://assets.example/".concat(mPromotionDAO.content.get(position).contentUrl)).into(iv_photos);
        iv_isPromotion.setImageResource(R.drawable.beacon_off);

        // When the reward was already granted, the done label takes the place of the visit
        // indicator.
        try { if(mPromotionDAO.reward){ tv_done.setVisibility(View.VISIBLE); iv_isPromotion.setVisibility(View.INVISIBLE); } } catch (Exception e){ e.printStackTrace(); }
        // The indicator starts with the off drawable and switches to the on drawable when the
        // promotion records a visit.
        if(mPromotionDAO.visit){ iv_isPromotion.setImageResource(R.drawable.beacon_on); }

        final ViewPager viewPager = ((Act_PromotionDetails) getActivity()).getViewPager();

        // Example: with 3 pages, position 1 gives 3-1=2 > 1, so the next entry's contentType picks
        // the label. Position 2 is the last page, so the label depends on rewardButton. A null
        // adapter or a missing next entry lands in the catch block, which applies its own rules.
        try {
            if(viewPager.getAdapter().getCount()-1 > position){
                switch (mPromotionDAO.content.get(position+1).contentType){
                    case "quiz" : bt_event.setText("Next Question"); break;
                    default: bt_event.setText("Next Page"); break;
                }
            }else {
                // On the last page, rewardButton "false" labels the button "Employees OK". Any
                // other value hides it only when rewardInfo is null, and otherwise leaves the
                // layout's text.
                if(mPromotionDAO.rewardButton.equals("false")){
                    bt_event.setText("Employees OK");
                }else{
                    if(mPromotionDAO.rewardInfo == null) {
                        bt_event.setEnabled(false);
                        bt_event.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }catch (Exception e){
            // Fallback when the adapter lookup or the next-entry lookup throws: "false" hides the
            // button, and other values hide it only without rewardInfo.
            if(mPromotionDAO.rewardButton.equals("false")){
                bt_event.setEnabled(false);
                bt_event.setVisibility(View.INVISIBLE);
            }else {
                if(mPromotionDAO.rewardInfo == null) {
                    bt_event.setEnabled(false);
                    bt_event.setVisibility(View.INVISIBLE);
                } else {
                    bt_event.setText("Next Page");
                }

            }
        }

        // The click reads the pager's current item at tap time rather than this page's position.
        // It advances one page until the last, does nothing there without rewardInfo, requests the
        // reward when rewardButton is "false", and otherwise opens the sweepstakes screen with the
        // promotion and finishes the host.
        bt_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewPager.getAdapter().getCount()-1 > viewPager.getCurrentItem()){
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                }else if(mPromotionDAO.rewardInfo != null) {
                    if (mPromotionDAO.rewardButton.equals("false")) {
                        serverCall();
                    } else {
                        startActivity(new Intent(getContext(), Act_Sweepstakes.class).putExtra("data", mPromotionDAO));
                        getActivity().finish();
                    }
                }
            }
        });

        tvQuizTitle.setText(mPromotionDAO.content.get(position).quiz);

        // Each answer becomes a button row followed by a spacer row, both appended to ll_main, so
        // the container holds twice as many children as there are answers.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(Answers items : mPromotionDAO.content.get(position).answers) {
            final LinearLayout buttonRow = (LinearLayout) inflater.inflate(R.layout.row_button, null, false);
            final LinearLayout emptyRow = (LinearLayout) inflater.inflate(R.layout.row_empty, null, false);

            // The row's tag keeps the plain answer text, separate from the numbered text that is
            // displayed.
            buttonRow.setTag(items.answer);
            ((TextView)buttonRow.findViewById(R.id.quizText)).setText(String.valueOf(items.number).concat(". ").concat(items.answer));

            // For quizType 1, labels are set by comparing the answer number and correctAnswer as
            // strings. For example, number 3 with correctAnswer 3 reads "Answer", and every other
            // row reads "Incorrect". Other quiz types label every row "Answer".
            if(mPromotionDAO.content.get(position).quizType==1){
                if(String.valueOf(items.number).equals(String.valueOf(mPromotionDAO.content.get(position).correctAnswer))){
                    ((TextView)buttonRow.findViewById(R.id.tv_answers)).setText("Answer");
                }else {
                    ((TextView)buttonRow.findViewById(R.id.tv_answers)).setText("Incorrect");
                }
            }else {
                ((TextView)buttonRow.findViewById(R.id.tv_answers)).setText("Answer");
            }

            buttonRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // quizType 2 acts as single choice: it resets the background of every child,
                    // spacers included, hides every label, and then highlights only the tapped
                    // row.
                    if (mPromotionDAO.content.get(position).quizType == 2) {
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            layout.getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
                            TextView textViewAnswers = (TextView)layout.getChildAt(i).findViewById(R.id.tv_answers);
                            if(textViewAnswers != null){
                                textViewAnswers.setVisibility(View.INVISIBLE);
                            }
                        }
                        v.findViewById(R.id.tv_answers).setVisibility(View.VISIBLE);
                        buttonRow.setBackgroundColor(Color.parseColor("#FFCBFCA7"));
                        ((TextView)v.findViewById(R.id.tv_answers)).setTextColor(Color.parseColor("#FF5DB713"));
                        if(!isReward){ bt_event.setEnabled(true); }
                    } else {
                        // For other types, the tapped row's label is revealed. Only rows labelled
                        // "Answer" get the first colour pair and enable the button; other rows get
                        // the second pair and leave the button as it was.
                        v.findViewById(R.id.tv_answers).setVisibility(View.VISIBLE);
                        if(((TextView)v.findViewById(R.id.tv_answers)).getText().toString().equals("Answer")){
                            buttonRow.setBackgroundColor(Color.parseColor("#FFCBFCA7"));
                            ((TextView)v.findViewById(R.id.tv_answers)).setTextColor(Color.parseColor("#FF5DB713"));
                            if(!isReward){ bt_event.setEnabled(true); }
                        }else{
                            buttonRow.setBackgroundColor(Color.parseColor("#FFFFCFD0"));
                            ((TextView)v.findViewById(R.id.tv_answers)).setTextColor(Color.parseColor("#FFEE7479"));
                        }
                    }
                }
            });
            // The spacer follows its answer row, so answer rows sit at even child indices.
            layout.addView(buttonRow);
            layout.addView(emptyRow);
        }

        ((Act_PromotionDetails) getActivity()).getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page fragment registers its own listener on the shared pager, so each one
                // hears every selection. The method parameter shadows the field, which is why the
                // field is read through Frag_QuizPromotion.this.
                try {
                    // Without rewardInfo the listener returns before touching the button, so the
                    // visibility set in onViewCreated stands.
                    if(mPromotionDAO.rewardInfo == null) {
                        return;
                    }
                    bt_event.setVisibility(View.VISIBLE);
                    // The dialog appears only when this fragment's own page is selected,
                    // rewardNumber is "0" and isFirst is still set; it then marks isReward so
                    // answers stop enabling the button.
                    if(mPromotionDAO.rewardNumber.equals("0") && position == Frag_QuizPromotion.this.position && isFirst){
                        isReward=true;
                        new AlertDialog.Builder(getContext())
                                .setMessage(getString(R.string.msgNoRewardInfo))
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        isFirst = false;
                    }
                }catch (NullPointerException e){
                    // A null field met during the check, such as rewardNumber or an unset isFirst,
                    // ends up here and leaves the button disabled.
                    bt_event.setEnabled(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds a new Retrofit RestAdapter on each call and sends the promotion id with the stored
     * "UserInfo" share value; the result arrives through the callback below.
     */
    private void serverCall(){
        Imp_API service = new RestAdapter.Builder()
                .setEndpoint("http://api.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build()
                .create(Imp_API.class);

        service.getPromotionReward(mPromotionDAO.promotionId, BudUtil.getShareValue(getContext(), "UserInfo"),
                new Callback<PromotionRewardDao>() {
                    @Override
                    public void success(PromotionRewardDao responseRaffleSubscription, Response response) {
                        // The response can arrive after the fragment has left its activity; in
                        // that case no dialog is shown.
                        if (getActivity() == null) return;
                        String status = "Prizes received complete";
                        if(responseRaffleSubscription.result.error != null){
                            switch(responseRaffleSubscription.result.error){
                                case "40":
                                    status = "Insufficient quantity.";
                                    break;
                                case "50":
                                    status = "I have already received.";
                                    break;
                                case "60":
                                    status = "No visit history.";
                                    break;
                                default:
                                    status = "Reward not received: " + responseRaffleSubscription.result.error;
                                    break;
                            }
                        }

                        // Confirming marks the host's result as RESULT_OK and finishes it, so the
                        // caller learns the reward flow ended.
                        new AlertDialog.Builder(getContext())
                                .setMessage(status)
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        if (getActivity() == null) return;
                        try{
                            // A JSON parse failure is treated as a successful reward
                            if(String.valueOf(error.getMessage()).matches(".*JsonSyntaxException.*")){
                                new AlertDialog.Builder(getContext())
                                        .setMessage("Prizes received complete")
                                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                getActivity().setResult(Activity.RESULT_OK);
                                            }
                                        })
                                        .show();
                            }else{
                                // Any other failure shows Retrofit's message and closes the host
                                // when confirmed, without setting a result.
                                new AlertDialog.Builder(getContext())
                                        .setMessage(error.getMessage())
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                getActivity().finish();
                                            }
                                        })
                                        .show();
                            }
                        }catch (WindowManager.BadTokenException e){
                            // A dialog shown after the host window is gone throws
                            // BadTokenException, which is only logged here.
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The promotion is removed from the arguments only when the host is finishing, so it stays
        // for a recreation such as a rotation.
        if (getArguments() != null && getActivity().isFinishing()) {
            getArguments().remove(ARG_PARAM1);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Restore the promotion data into the first quiz fragment when arguments were lost
        if (getArguments() == null) {
            Act_PromotionDetails mAct_PromotionDetails = (Act_PromotionDetails)activity;
            // Gives the host's promotion data to the first Frag_QuizPromotion in the manager's
            // list and stops there. The bundle carries no index, so getInt in onCreate returns its
            // default of 0 for that fragment.
            List<Fragment> fragmentList = mAct_PromotionDetails.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof Frag_QuizPromotion) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(ARG_PARAM1, mAct_PromotionDetails.getPromotionData());
                    fragment.setArguments(bundle);
                    break;
                }
            }
        }
    }
}
