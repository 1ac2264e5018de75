/*
 * Loads one promotion by id and shows it in a ViewPager whose pages cannot be swiped. The id comes
 * from the promotionId of the "data" parcelable extra, or from the "id" string extra when "data"
 * is absent. The fetched promotion is kept in mPromotionServer, which the public getter returns
 * and which stays null until the request succeeds with a non-null companyName.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Act_PromotionDetails extends AppCompatActivity {
	ViewPager mViewPager;
	private Context mContext;
	PromotionServer mPromotionServer;
	private int isPosion = 0;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_promotion_details);
		getSupportActionBar().hide();

		PromotionServer server = getIntent().getParcelableExtra("data");
		// A missing "data" extra makes server null, so the NullPointerException switches to the
		// "id" extra. If "data" exists but its promotionId is null, id stays null and nothing is
		// loaded.
		try {
			if (server.promotionId != null) {
				id = server.promotionId;
			}
		}catch (NullPointerException e){
			id = getIntent().getStringExtra("id");
		}
		// mContext must be set before getPromotion, which reads shared values through it.
		mContext = this;
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		getPromotion();
	}


	public void back(View v) {
		finish();
	}


	public PromotionServer getPromotionData() {
		return mPromotionServer;
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	private void getPromotion() {
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("http://api.promotion-server.example:8002/") .setLogLevel(RestAdapter.LogLevel.BASIC).build();
		if(id != null) {
			restAdapter.create(Imp_API.class).getPromotionId(id, BudUtil.getShareValue(mContext, "UserInfo"), new Callback<PromotionServer>() {

				@Override
				public void success(final PromotionServer server, Response response) {
					// A result with a null companyName is treated as no promotion, and the pager
					// stays empty.
					if (server.companyName != null) {
						mPromotionServer = server;
						Adapter_PromotionPager adapterPager = new Adapter_PromotionPager(getSupportFragmentManager(), mPromotionServer);
						mViewPager.setAdapter(adapterPager);
						// Setting the limit to the page count keeps every page alive, so none is
						// rebuilt when the current page changes.
						mViewPager.setOffscreenPageLimit(mViewPager.getAdapter().getCount());
						// Consume all touches so the pages cannot be swiped
						mViewPager.setOnTouchListener((v, event) -> {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_MOVE:
                                    return true;
                                case MotionEvent.ACTION_DOWN:
                                    return true;


                            }
                            return true;
                        });
					}
				}


				@Override
				public void failure(RetrofitError error) {
					Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The extras are removed only when the activity is finishing, so a destroy for recreation
		// keeps them for the new instance.
		if (isFinishing()) {
			getIntent().removeExtra("id");
			getIntent().removeExtra("data");
		}
	}
	public int getIsPosion() {
		return isPosion;
	}

}
