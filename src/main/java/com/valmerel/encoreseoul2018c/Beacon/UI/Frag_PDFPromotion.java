/*
 * Shows one page of a promotion inside the ViewPager of Act_PromotionDetails. The page has the
 * company name, description and logo, plus a preview image for the content item at the given
 * position; tapping the preview opens Act_PromotionPdfView. A single event button either moves the
 * pager forward or, on the last page, requests the reward from the server or opens
 * Act_Sweepstakes. The button starts disabled and is enabled by opening the PDF, by endEvent (this
 * fragment is registered with the scroll view through setInter), or by the visibility rules in
 * onViewCreated. Instances must come from newInstance so that onCreate can read the promotion and
 * position from the arguments.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.app.Activity;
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

public class Frag_PDFPromotion extends Fragment implements EndEvent {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Promotion read from the arguments in onCreate; every view setup step, the button handler,
     * the page listener and the reward request read it.
     */
    PromotionServer mPromotionDAO;
    private int int_TextView_lines;
    private int int_scrollViewPos;
    Button bt_event;
    private ViewPager viewPager;
    /**
     * Index into mPromotionDAO.content for this page; onPageSelected also compares it with the
     * selected pager page.
     */
    int position;
    /**
     * Boxed flag set only when arguments exist; it is cleared after the no-reward dialog, so that
     * dialog appears at most once per fragment instance.
     */
    Boolean isFirst;


    /**
     * Set to true when the no-reward dialog is shown.
     */
    boolean isReward;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment Frag_PDFPromotion.
     */
    public static Frag_PDFPromotion newInstance(PromotionServer mPromotionDAO, int position) {
        // Stores the promotion as a Parcelable under ARG_PARAM1 and the page index under
        // ARG_PARAM2, so both survive fragment recreation.
        Frag_PDFPromotion fragment = new Frag_PDFPromotion();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, mPromotionDAO);
        args.putInt(ARG_PARAM2, position);
        fragment.setArguments(args);
        return fragment;
    }

    public Frag_PDFPromotion() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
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
        return inflater.inflate(R.layout.frag_pdf_promotion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((CustomScrollView) view.findViewById(R.id.scrollView)).setInter(this);

        ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
        ImageView iv_isPromotion = (ImageView) view.findViewById(R.id.iv_isPromotion);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_subTitle = (TextView) view.findViewById(R.id.tv_subTitle);
        TextView tv_done = (TextView) view.findViewById(R.id.tv_done);
        bt_event = (Button) view.findViewById(R.id.bt_event);
        ImageView iv_photos = (ImageView) view.findViewById(R.id.iv_photos);
        // Any exception here, such as position being past the end of content, skips the rest of
        // this block; the exception is only printed and later steps still run.
        try {
            iv_photos.setOnClickListener(v -> goPdfView());
            bt_event.setEnabled(false);

            tv_name.setText(mPromotionDAO.companyName);
            tv_subTitle.setText(mPromotionDAO.description);
            tv_done.setVisibility(View.INVISIBLE);
            // The logo and preview are both loaded by appending a stored file name to the same
            // fixed media base address.
            Picasso.with(getContext()).load("https://s3.ap-northeast-2.amazonaws.com/promo-media/" + mPromotionDAO.companyLogo).into(iv_photo);
            Log.d("desc1", mPromotionDAO.content.get(position).desc1);
            Picasso.with(getContext()).load("https://s3.ap-northeast-2.amazonaws.com/promo-media/" + mPromotionDAO.content.get(position).desc1).into(iv_photos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The indicator defaults to the off image. A rewarded promotion hides it and shows tv_done
        // instead, and a visited promotion switches it to the on image even if it is hidden.
        iv_isPromotion.setImageResource(R.drawable.beacon_off);

        try {
            if (mPromotionDAO.reward) {
                tv_done.setVisibility(View.VISIBLE);
                iv_isPromotion.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mPromotionDAO.visit) {
            iv_isPromotion.setImageResource(R.drawable.beacon_on);
        }

        // Button rules, for example with 3 content items: at position 2 (the last page) the button
        // stays GONE with the fixed Korean label. At position 0 with rewardButton "true" it
        // becomes visible and enabled, and with "false" it stays GONE with that label. An empty
        // content list only reaches the rewardInfo check.
        try {
            viewPager = ((Act_PromotionDetails) getActivity()).getViewPager();
            bt_event.setVisibility(View.GONE);
            if ((mPromotionDAO.content.size() - 1) == position) {
                bt_event.setText("참여완료");
            } else {
                if (mPromotionDAO.rewardButton.equals("false")) {
                    bt_event.setText("참여완료");
                } else {
                    if (mPromotionDAO.content.size() > 0) {
                        bt_event.setVisibility(View.VISIBLE);
                        bt_event.setEnabled(true);
                    } else if (mPromotionDAO.rewardInfo == null) {
                        bt_event.setEnabled(false);
                        bt_event.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            // Reached if any step above throws, for example a null rewardButton or a failed cast
            // of the activity; the button is then shown only when rewardInfo exists.
            try {

                if (mPromotionDAO.rewardInfo != null) {
                    bt_event.setVisibility(View.VISIBLE);
                    bt_event.setEnabled(true);
                }
            } catch (NullPointerException e1) {
                bt_event.setText("참여완료");
            }

        }
        // Uses the pager's current item at click time, not this fragment's position. With 3 pages
        // and current item 1, the check 2 > 1 advances to item 2; at item 2 the check 2 > 2 fails
        // and the reward branch runs.
        bt_event.setOnClickListener(v -> {
            ViewPager viewPager = ((Act_PromotionDetails) getActivity()).getViewPager();
            if (viewPager.getAdapter().getCount() - 1 > viewPager.getCurrentItem()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                try {
                    // With no rewardInfo the click on the last page does nothing. A rewardButton
                    // of "false" requests the reward directly; any other value hands the promotion
                    // to Act_Sweepstakes as "data" and closes the details screen.
                    if (mPromotionDAO.rewardInfo != null) {
                        if (mPromotionDAO.rewardButton.equals("false")) {
                            serverCall();
                        } else {
                            startActivity(new Intent(getContext(), Act_Sweepstakes.class).putExtra("data", mPromotionDAO));
                            getActivity().finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ((Act_PromotionDetails) getActivity()).getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // When rewardInfo exists the button is shown. A rewardNumber of "0" on this
                    // fragment's page shows msgNoRewardInfo once. A NullPointerException, such as
                    // a null rewardNumber or a null isFirst, disables the button instead.
                    if (!(mPromotionDAO.rewardInfo == null)) {
                        bt_event.setVisibility(View.VISIBLE);


                        if (mPromotionDAO.rewardNumber.equals("0")) {
                            if (position == Frag_PDFPromotion.this.position && isFirst) {

                                isReward = true;
                                new AlertDialog.Builder(getContext()).setMessage(getString(R.string.msgNoRewardInfo)).setPositiveButton("Confirm", (dialog, which) -> {
                                    dialog.dismiss();
                                }).show();
                                isFirst = false;
                            }

                        }


                    }
                } catch (NullPointerException e) {
                    bt_event.setEnabled(false);
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * A new RestAdapter with basic logging is built on each call. getPromotionReward sends the
     * promotionId and the stored "UserInfo" value, and the result arrives later on one of the
     * callbacks below.
     */
    private void serverCall() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://api.promo-server.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        Imp_API server = restAdapter.create(Imp_API.class);
        server.getPromotionReward(mPromotionDAO.promotionId,
                BudUtil.getShareValue(getContext(), "UserInfo"),
                new Callback<PromotionRewardDao>() {
                    @Override
                    public void success(PromotionRewardDao promotionRewardDao, Response response) {
                        // The callback can arrive after the fragment has been detached; with no
                        // activity there is nothing to show a dialog on, so the response is
                        // dropped.
                        if (getActivity() == null) return;
                        String message = "Prizes received complete";
                        // A null error code keeps the success message. The codes "40", "50" and
                        // "60" get fixed texts, and any other code is shown as it is. Every
                        // outcome ends with RESULT_OK and closes the activity when confirmed.
                        if (promotionRewardDao.result.error != null) {
                            switch (promotionRewardDao.result.error) {
                                case "40":
                                    message = "Insufficient quantity.";
                                    break;
                                case "50":
                                    message = "I have already received.";
                                    break;
                                case "60":
                                    message = "No visit history.";
                                    break;
                                default:
                                    message = "Reward not received: " + promotionRewardDao.result.error;
                                    break;
                            }
                        }
                        new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton("Confirm", (dialog, which) -> {
                            dialog.dismiss();
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (getActivity() == null) return;
                        try {
                            // A JSON parse error here still means the reward was granted
                            if (String.valueOf(error.getMessage()).matches(".*JsonSyntaxException.*") ) {
                                new AlertDialog.Builder(getContext()).setMessage("Prizes received complete")
                                        .setPositiveButton("Confirm", (dialog, which) -> {
                                                    dialog.dismiss();
                                                    getActivity().setResult(Activity.RESULT_OK);
                                                }
                                        ).show();
                            } else {
                                // Other failures show the raw Retrofit message. Confirming closes
                                // the activity without setting a result, unlike the JSON branch
                                // above, which sets RESULT_OK but does not close it.
                                new AlertDialog.Builder(getContext()).setMessage(error.getMessage())
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                    dialog.dismiss();
                                                    getActivity().finish();
                                                }
                                        ).show();
                            }
                        } catch (WindowManager.BadTokenException ex) {
                            ex.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The button is enabled before leaving, so returning from the PDF view finds it usable. The
     * viewer receives this page's contentUrl as "pdfName".
     */
    private void goPdfView() {
        bt_event.setEnabled(true);
        startActivity(new Intent(getContext(), Act_PromotionPdfView.class).putExtra("pdfName", mPromotionDAO.content.get(position).contentUrl));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The promotion is removed from the arguments only when the activity is really finishing;
        // on other detaches it stays, so a recreated fragment can read it again in onCreate.
        if (getArguments() != null && getActivity().isFinishing()) {
            getArguments().remove(ARG_PARAM1);
        }
    }

    @Override
    public void endEvent() {
        // Depends on bt_event having been assigned in onViewCreated before the scroll view calls
        // back.
        bt_event.setEnabled(true);
    }
}
