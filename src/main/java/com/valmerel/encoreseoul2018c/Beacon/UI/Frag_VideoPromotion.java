/*
 * Shows one page of a promotion inside the ViewPager of Act_PromotionDetails. The page holds the
 * company name and logo, the two texts and the video of content item position, and one event
 * button whose label and action depend on whether more pages follow. The promotion and page index
 * arrive through the arguments bundle built by newInstance, and onViewCreated reads them, so
 * onCreate must have found arguments first. The button starts disabled and becomes enabled 15
 * seconds after the video is prepared, unless a branch below enables it earlier. On the last page
 * a click opens Act_Sweepstakes, asks the reward server through serverCall, or does nothing,
 * depending on rewardInfo and rewardButton.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Frag_VideoPromotion extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Promotion read from the arguments; every view, click and page-change path dereferences it,
     * so it must be set before onViewCreated.
     */
    PromotionServer mPromotionDAO;
    /**
     * Index of this page in the ViewPager and into mPromotionDAO.content.
     */
    int position;

    /**
     * Created in onPrepared once the video is ready, and cancelled in onDestroyView.
     */
    private CountDownTimer mDownTimer;
    private VideoView vv_video;

    private VideoEnabledWebView wv;
    Button bt_event;
    /**
     * Together these let the no-reward dialog in onPageSelected appear at most once per instance;
     * both are set only when onCreate finds arguments, and isFirst is a boxed Boolean that
     * otherwise stays null.
     */
    Boolean isFirst;
    boolean isReward;

    /**
     * Both values go into the arguments bundle so the framework can restore them when it recreates
     * the fragment; param1 is the promotion and param2 the page index.
     */
    public static Frag_VideoPromotion newInstance(PromotionServer param1, int param2) {
        Frag_VideoPromotion fragment = new Frag_VideoPromotion();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay unset; onAttach, which runs before this, may supply a
        // bundle for a restored instance.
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
        return inflater.inflate(R.layout.frag_video_promotion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView photos = view.findViewById(R.id.iv_photos);
        ImageView photo = view.findViewById(R.id.iv_photo);
        ImageView iv_isPromotion = view.findViewById(R.id.iv_isPromotion);

        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_isDone = view.findViewById(R.id.tv_done);
        TextView tv_subTitle = view.findViewById(R.id.tv_subTitle);

        vv_video = view.findViewById(R.id.VV_video);

        TextView tv_desc1 = view.findViewById(R.id.tv_desc1);
        TextView tv_desc2 = view.findViewById(R.id.tv_desc2);


        bt_event = view.findViewById(R.id.bt_event);

        // Stays disabled until the video timer finishes, unless the fallback branch below enables
        // it at once.
        bt_event.setEnabled(false);

        tv_name.setText(mPromotionDAO.companyName);
        tv_subTitle.setText(mPromotionDAO.description);

        // position must be a valid index into content, or get throws IndexOutOfBoundsException.
        tv_desc1.setText(mPromotionDAO.content.get(position).desc1);
        tv_desc2.setText(mPromotionDAO.content.get(position).desc2);

        tv_isDone.setVisibility(View.INVISIBLE);

//        사진 바꾸기
        Picasso.with(getContext()).load("https://s3.ap-northeast-2.amazonaws.com/example-cdn/".concat(mPromotionDAO.companyLogo)).into(photo);
        // Starts as the off icon and switches to the on icon below only when visit is true.
        iv_isPromotion.setImageResource(R.drawable.beacon_off);

        try {
            // When the reward was already given, the done label replaces the beacon icon; the icon
            // image may still change below but stays hidden.
            if (mPromotionDAO.reward == true) {
                tv_isDone.setVisibility(View.VISIBLE);//상품을 받았을 경우
                iv_isPromotion.setVisibility(View.INVISIBLE);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (mPromotionDAO.visit == true) {
            iv_isPromotion.setImageResource(R.drawable.beacon_on);
        }


        // Label choice, for example with 3 pages: positions 0 and 1 satisfy 3 > position + 1 and
        // read "Next Page", while position 2 takes the last-page branch, where rewardButton
        // "false" reads "Employees OK" and otherwise a null rewardInfo hides the button.
        try {
            ViewPager viewPager = ((Act_PromotionDetails) getActivity()).getViewPager();
            if (viewPager.getAdapter().getCount() > position + 1) {//전체 갯수가 이 페이지 번호보다 크다면
                bt_event.setText("Next Page");
            } else {
                if (mPromotionDAO.rewardButton.equals("false")) {//false일 경우 그냥 버튼 변경
                    bt_event.setText("Employees OK");
                } else {//상품을 받을수 있는 조건에 레디
                    if (mPromotionDAO.rewardInfo == null) {//상품을 못 받는 조건
                        bt_event.setEnabled(false);
                        bt_event.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception e) {//Act 가 아닌 곳에서 불렸을 경우
            // Reached when the cast to Act_PromotionDetails or the pager chain throws; the button
            // is then shown and enabled right away if rewardInfo exists, and a
            // NullPointerException here only relabels it.
            try {
                if (mPromotionDAO.rewardInfo != null) {
                    bt_event.setVisibility(View.VISIBLE);
                    bt_event.setEnabled(true);
                }
            } catch (NullPointerException ex) {
                bt_event.setText("Employees OK");
            }
        }

        // Uses the pager's current item rather than position, so a click always advances from the
        // page on screen, then stops this fragment's video.
        bt_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPager viewPager = ((Act_PromotionDetails) getActivity()).getViewPager();

                if (viewPager.getAdapter().getCount() > viewPager.getCurrentItem() + 1) {//전체 갯수가 현재 보여주고 있는 번호보다 크다면
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    if (vv_video != null) {
                        vv_video.stopPlayback();
                    }


                } else {
                    // Last page: a null rewardInfo does nothing, rewardButton "false" requests the
                    // reward through serverCall, and any other value opens Act_Sweepstakes with
                    // the promotion and closes this activity.
                    if (mPromotionDAO.rewardInfo == null) {//상품을 못 받는 조건
                        //상품을 못받았기 때문에 이벤트 참여등 이벤트 응모를 하지 않음
                    } else {
                        if (mPromotionDAO.rewardButton.equals("false")) {
                            //상품을 받지않음 상품을 받을 수 없음
                            serverCall();

                        } else {
                            //상품을 받을 수 있음
                            Intent mIntent = new Intent(getContext(), Act_Sweepstakes.class);
                            mIntent.putExtra("data", mPromotionDAO);
                            startActivity(mIntent);
                            getActivity().finish();
                        }
                    }

                }
            }
        });

        ((Act_PromotionDetails) getActivity()).getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Each fragment adds its own listener to the shared pager, so every instance hears
            // every page change; comparing the selected index with this fragment's position limits
            // the dialog to its own page, and a NullPointerException, such as from a null
            // rewardNumber or an unset isFirst, disables the button instead.
            @Override
            public void onPageSelected(int position) {
                try {
                    if (mPromotionDAO.rewardInfo == null) {//상품을 못 받는 조건
                    } else {
                        // Runs for any selected page once rewardInfo exists, before the index
                        // check.
                        bt_event.setVisibility(View.VISIBLE);
                        if (mPromotionDAO.rewardNumber.equals("0") && position == Frag_VideoPromotion.this.position) {
                            //상품이 잇는데 상품을 다 받은 경우
                            //해당프레그먼트인지도 구분해야한다.
                            if (isFirst) {
                                // The dialog appears only when rewardNumber is "0" and this page
                                // is selected; isFirst then turns false, so returning to the page
                                // shows nothing.
                                isReward = true;
                                final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                                dialog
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

        // Joins a fixed host prefix with this page's contentUrl; concat throws
        // NullPointerException if contentUrl is null.
        String videoUrl = "https://s3.ap-northeast-2.amazonaws.com/example-cdn/".concat(mPromotionDAO.content.get(position).contentUrl);

        vv_video.requestFocus();
        vv_video.setVideoURI(Uri.parse(videoUrl));
        // Playback starts only once the media is prepared, and only then does the 15-second timer
        // begin; its ticks do no work, and onFinish enables the button.
        vv_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mDownTimer = new CountDownTimer(15000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        bt_event.setEnabled(true);
                    }
                }.start();
            }
        });

    }

    /**
     * Builds a Retrofit adapter on each call and requests the reward for promotionId together with
     * the stored "UserInfo" value; the reply arrives through the callback below.
     */
    private void serverCall() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://promo-api.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        Imp_API api = restAdapter.create(Imp_API.class);
        //상품을 이미 지급받음 50 청품이 모두소진됨 error 40
        api.getPromotionReward(mPromotionDAO.promotionId, BudUtil.getShareValue(getContext(), "UserInfo"), new Callback<PromotionRewardDao>() {
            @Override
            public void success(PromotionRewardDao promotionRewardDao, Response response) {
                // The fragment may be detached before the reply arrives, and the dialog needs both
                // the context and the activity.
                if (getActivity() == null) return;
                String msg;
                // Listed error codes map to fixed messages and any other code is shown raw, for
                // example "70" gives "Reward not received: 70"; a null error counts as a granted
                // reward.
                if (promotionRewardDao.result.error != null) {
                    switch (promotionRewardDao.result.error) {
                        case "40":
                            msg = "Insufficient quantity.";
                            break;
                        case "50":
                            msg = "I have already received.";
                            break;
                        case "60":
                            msg = "No visit history.";
                            break;
                        default:
                            msg = "Reward not received: " + promotionRewardDao.result.error;
                            break;
                    }
                } else {
                    msg = "Prizes received complete";
                }

                final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                dialog
                        .setMessage(msg)
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming returns RESULT_OK to the caller and closes the
                                // activity, whichever message was shown.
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
                try {

                    // String.valueOf turns a null message into "null", so matches always gets a
                    // string; a JsonSyntaxException reply reports the prize as received and sets
                    // RESULT_OK but leaves the activity open, while any other failure shows the
                    // raw message and closes without a result.
                    if (String.valueOf(error.getMessage()).matches(".*JsonSyntaxException.*")) {
                        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                        dialog
                                .setMessage("Prizes received complete")
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().setResult(Activity.RESULT_OK);
                                    }
                                })
                                .show();

                    } else {

                        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                        dialog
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
                } catch (WindowManager.BadTokenException ex) {//화면이 사라 졌을 경우 dialog가 안뜨는 경우
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * The timer is cancelled so no further callbacks arrive, then onFinish is called directly, so
     * its body still runs once.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (wv != null) {
            wv.stopLoading();
            wv.loadUrl("");
            wv.reload();
            wv = null;
        }
        if (mDownTimer != null) {
            mDownTimer.cancel();
            mDownTimer.onFinish();
        }
    }

    /**
     * The promotion is dropped from the arguments only when the activity is finishing, so a
     * fragment detached for recreation keeps its data.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getArguments() != null && getActivity().isFinishing()) {
            getArguments().remove(ARG_PARAM1);
        }

    }

    /**
     * Runs before onCreate; on a restore without arguments it gives the first Frag_VideoPromotion
     * in the activity's fragment manager a bundle holding only the promotion, so if that is this
     * instance, onCreate reads position as 0 because the bundle has no index.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (getArguments() == null) {
            Act_PromotionDetails mAct_promotionDetails = ((Act_PromotionDetails) context);
            List<Fragment> fragmentsList = mAct_promotionDetails.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentsList) {
                if (fragment instanceof Frag_VideoPromotion) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(ARG_PARAM1, mAct_promotionDetails.getPromotionData());
                    fragment.setArguments(bundle);
                    break;
                }
            }

        }
    }
}
