/*
 * Shows one page of a promotion inside the ViewPager of Act_PromotionDetails: the promotion and
 * page index come from the arguments, the header views show logo, name, description and visit or
 * reward state, and the page's content entry is rendered as HTML. The fragment is its own
 * Html.ImageGetter: each inline image first gets an empty LevelListDrawable, and LoadImage then
 * fetches the bitmap in the background, fills the drawable and re-sets the text so the TextView
 * redraws. The bottom button either moves the pager forward, opens Act_Sweepstakes, or calls
 * serverCall, which asks for the reward through Retrofit and reports the answer in a dialog.
 * Create it with newInstance, because onViewCreated reads mPromotionDAO, which onCreate takes from
 * the arguments.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Frag_HtmlPromotion#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Frag_HtmlPromotion extends Fragment implements Html.ImageGetter {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for the page index; newInstance writes both keys and onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Promotion shown by this page, taken from the arguments in onCreate; every view step reads
     * from it.
     */
    PromotionServer mPromotionDAO;
    /**
     * Makes the no-reward dialog in onPageSelected appear at most once per fragment instance.
     */
    Boolean isFirst;
    /**
     * Index of this page in the pager, also used as the index into mPromotionDAO.content.
     */
    int position;
    /**
     * Starts false and becomes true once the no-reward dialog has been shown.
     */
    boolean isReward;
    /**
     * HTML target view; LoadImage re-sets its text once an image arrives.
     */
    private TextView mTVHtml;
    Button bt_event;

    public Frag_HtmlPromotion() {

    }

    /**
     * PromotionServer must be Parcelable, since it travels through the Bundle.
     */
    public static Frag_HtmlPromotion newInstance(PromotionServer param1,int param2) {
        Frag_HtmlPromotion fragment = new Frag_HtmlPromotion();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are set only when arguments exist, so isFirst stays null otherwise.
        if (getArguments() != null) {
            mPromotionDAO = getArguments().getParcelable(ARG_PARAM1);
            position = getArguments().getInt(ARG_PARAM2);
            isFirst = true;
            isReward = false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_html_promotion, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTVHtml = (TextView) view.findViewById(R.id.tv_html);
        bt_event = (Button) view.findViewById(R.id.bt_event);
        TextView tv_done = (TextView) view.findViewById(R.id.tv_done);

        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_subTitle = (TextView) view.findViewById(R.id.tv_subTitle);
        ImageView iv_isPromotion = (ImageView) view.findViewById(R.id.iv_isPromotion);
        ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
        // Logo URL is the fixed bucket prefix followed by the companyLogo file name.
        Picasso.with(getContext())
                .load("https://s3.ap-northeast-2.amazonaws.com/promo-assets/"+mPromotionDAO.companyLogo)
                .into(iv_photo);
        tv_name.setText(mPromotionDAO.companyName);
        tv_subTitle.setText(mPromotionDAO.description);
        // Beacon icon starts in the off state and the done label starts hidden; the steps below
        // switch them.
        iv_isPromotion.setImageResource(R.drawable.beacon_off);
        tv_done.setVisibility(View.INVISIBLE);

        // Any exception while reading reward is caught, leaving the done label hidden and the icon
        // visible.
        try {
            if (mPromotionDAO.reward) {
                tv_done.setVisibility(View.VISIBLE);
                iv_isPromotion.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }




        if (mPromotionDAO.visit)
            iv_isPromotion.setImageResource(R.drawable.beacon_on);

        // Button label depends on page position: with 3 pages, position 1 gives 3 > 2, so the
        // label is Next Page. Position 2 is the last page, so rewardButton decides: "false" gives
        // Employees OK. Otherwise a null rewardInfo hides and disables the button, and any other
        // case keeps the layout's default label.
        try {
            if (((Act_PromotionDetails) getActivity()).getViewPager().getAdapter().getCount() > (position + 1)) {
                bt_event.setText("Next Page");
            } else if (mPromotionDAO.rewardButton.equals("false")) {
                bt_event.setText("Employees OK");
            } else if (mPromotionDAO.rewardInfo == null) {
                bt_event.setEnabled(false);
                bt_event.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            try {
                if (mPromotionDAO.rewardInfo != null) {
                    bt_event.setVisibility(View.VISIBLE);
                    bt_event.setEnabled(true);
                }
            } catch (NullPointerException e1) {
                bt_event.setText("Employees OK");
            }
        }

        // Uses the pager's current item, not this.position, so the click advances from whichever
        // page is visible.
        bt_event.setOnClickListener(view1 -> {
            ViewPager viewPager = ((Act_PromotionDetails) getActivity()).getViewPager();

            if (viewPager.getAdapter().getCount() > (viewPager.getCurrentItem() + 1)) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                if (mPromotionDAO.rewardInfo != null) {
                    if (mPromotionDAO.rewardButton.equals("false"))
                        serverCall();
                    else {
                        startActivity(new Intent(getContext(), Act_Sweepstakes.class).putExtra("data", mPromotionDAO));
                        getActivity().finish();
                    }
                } else
                    serverCall();
            }
        });
        ((Act_PromotionDetails) getActivity()).getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A non-empty rewardInfo contentUrl reveals the button. If rewardNumber is "0" and
                // the selected page is this fragment's page, the no-reward dialog is shown, but
                // only the first time.
                try {
                    if (mPromotionDAO.rewardInfo != null) {
                        if (mPromotionDAO.rewardInfo != null && !mPromotionDAO.rewardInfo.contentUrl.equals("")) {
                            bt_event.setVisibility(View.VISIBLE);
                        }
                        if (mPromotionDAO.rewardNumber.equals("0") && position == Frag_HtmlPromotion.this.position ) {
                            if(isFirst) {
                                isReward = true;
                                new AlertDialog.Builder(getContext()).setMessage(getString(R.string.msgNoRewardInfo)).setPositiveButton("Confirm", (dialog, which) -> {
                                    dialog.dismiss();
                                }).show();
                                isFirst = false;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    // A null rewardNumber or contentUrl ends up here and disables the button.
                    bt_event.setEnabled(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Position must be a valid index into content; passing this as the ImageGetter routes
        // every img tag to getDrawable.
        mTVHtml.setText(Html.fromHtml(mPromotionDAO.content.get(position).contentUrl, this, null));
        // Makes links in the rendered HTML clickable.
        mTVHtml.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Builds a new Retrofit 1 adapter on each call and sends the promotionId with the stored
     * UserInfo value; Retrofit 1 on Android delivers the callback on the main thread, so dialogs
     * can be shown directly.
     */
    private void serverCall() {
        Imp_API api = new RestAdapter.Builder().setEndpoint("http://api.promo-server.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build().create(Imp_API.class);
        api.getPromotionReward(mPromotionDAO.promotionId, BudUtil.getShareValue(getContext(), "UserInfo"), new Callback<PromotionRewardDao>() {
            @Override
            public void success(PromotionRewardDao promotionRewardDao, Response response) {
                // Activity is gone, so there is no context for a dialog.
                if (getActivity() == null) return;
                String text = "Prizes received complete";

                // A null error keeps the completion text. Known codes map to fixed messages, and
                // any other code is appended, so "70" gives "Reward not received: 70".
                if(promotionRewardDao.result.error!=null)
                {
                    String errorcode = promotionRewardDao.result.error; // Error Code
                    switch (errorcode){
                        case "50":
                            text = "I have already received.";
                            break;
                        case "60":
                            text = "No visit history.";
                            break;
                        case "40":
                            text = "Insufficient quantity.";
                            break;
                        default:
                            text = "Reward not received: " + errorcode;
                            break;
                    }
                }

                // Confirming disables the button, sets RESULT_OK and finishes the activity,
                // whether the call succeeded or returned an error code.
                new AlertDialog.Builder(getContext()).setMessage(text).setPositiveButton("Confirm", (dialog, which) -> {
                    bt_event.setEnabled(false);
                    dialog.dismiss();
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }).show();
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null) return;
                try {
                    // String.valueOf turns a null message into "null" so matches cannot throw. A
                    // message mentioning JsonSyntaxException shows the completion text and sets
                    // RESULT_OK without finishing. Any other message is shown raw, and confirming
                    // finishes without setting a result.
                    if(String.valueOf(error.getMessage()).matches(".*JsonSyntaxException.*")) {
                        new AlertDialog.Builder(getContext()).setMessage("Prizes received complete").setPositiveButton("Confirm", (dialog, which) -> {
                            dialog.dismiss();
                            getActivity().setResult(Activity.RESULT_OK);
                        }).show();
                    }
                    else{
                        new AlertDialog.Builder(getContext()).setMessage(error.getMessage()).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                            getActivity().finish();
                        }).show();
                    }

                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Promotion parcelable is dropped from the arguments only when the host activity is
        // finishing.
        if (getArguments() != null && getActivity().isFinishing())
            getArguments().remove(ARG_PARAM1);
    }


    @Override
    public Drawable getDrawable(String source) {
        // Html.fromHtml needs a Drawable right away, so an empty placeholder is returned and
        // filled later.
        LevelListDrawable d = new LevelListDrawable();
        // Source URL and placeholder go in as untyped params and are cast back in doInBackground.
        new LoadImage().execute(source, d);

        return d;
    }

    /**
     * Inner, non-static class, so onPostExecute can reach mTVHtml.
     */
    class LoadImage extends AsyncTask<Object, Void, Bitmap> {

        private LevelListDrawable mDrawable;

        @Override
        protected Bitmap doInBackground(Object... params) {
            String source = (String) params[0];
            mDrawable = (LevelListDrawable) params[1];
            // try-with-resources closes the stream; on IOException null is returned and the
            // placeholder stays empty.
            try (InputStream is = new URL(source).openStream()) {
                return BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                BitmapDrawable d = new BitmapDrawable(bitmap);
                // Bitmap is stored at level 1 and selected with setLevel(1); bounds match its
                // pixel size, e.g. a 200x100 bitmap gives bounds 0,0,200,100.
                mDrawable.addLevel(1, 1, d);
                mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                mDrawable.setLevel(1);
                // Setting the same text again makes the TextView lay out again with the new
                // drawable bounds.
                CharSequence t = mTVHtml.getText();
                mTVHtml.setText(t);
            }
        }
    }
}
