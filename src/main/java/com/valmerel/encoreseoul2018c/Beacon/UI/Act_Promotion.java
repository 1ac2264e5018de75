/*
 * Shows the promotion list loaded from the promotion server and opens a details screen for a
 * chosen entry. The list is reloaded by serverCall on every resume, after the visit history is
 * cleared, and whenever endEvent fires. A long press, or a tap on an unvisited item on older
 * devices, sends a visit post and records the tapped position in clickPosition with isNoBeacons
 * set. The next successful load reads that position and opens its details.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.valmerel.encoreseoul2018c.Beacon.PromotionVisitPost;
import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.R;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Act_Promotion extends AppCompatActivity implements EndEventServerData {
	public static boolean isMain = true;
	/**
	 * Holds the most recently created instance. onDestroy clears it only if it still points at
	 * this one, so a newer instance is not wiped.
	 */
	public static Act_Promotion promotion;
	public static int isWhere = 0;
	Context mContext;
	ListView					listPromotion;
	int clickPosition;
	/**
	 * Tap counter for the clear view. It starts at 1, so taps one to nine raise it to 10 and the
	 * tenth tap triggers the clear and resets it.
	 */
	private int cnt = 1;
	/**
	 * True while a visit post is pending. The next successful load consumes it to open the details
	 * for clickPosition.
	 */
	boolean isNoBeacons = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_promotion);
		mContext = this;
		promotion = this;
		isMain = true;
		isWhere = 0;

		getSupportActionBar().hide();

		// Tapping the clear view ten times clears the visit history
		findViewById(R.id.tv_clear).setOnClickListener(v -> {
			if (cnt == 10){
				cnt = 1;
				postVisitClear();
			}else {
				cnt++;
			}
		});

		// Warns on devices older than API 20, the same version check that gates visit posting on
		// tap below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			new AlertDialog.Builder(mContext).setMessage(getString(R.string.beacons_error))
					.setPositiveButton("Confirm", (dialog, which) -> dialog.dismiss())
					.show();
		}

		listPromotion		= (ListView)findViewById(R.id.ListPromotion);
		listPromotion.setOnItemClickListener((parent, view, position, id) -> {
			PromotionServer item = (PromotionServer)parent.getAdapter().getItem(position);
			if(BudUtil.usePromotion) {
				if (BudUtil.useBeacon) {
					if (item.visit) {
						// While a visit post is pending, taps on visited items are ignored, so the
						// pending open does not run twice.
						if (!isNoBeacons) {
							startActivity(new Intent(mContext, Act_PromotionDetails.class).putExtra("data", item));
						}
					} else {
						// On API 20 and later, tapping an unvisited item does nothing; only a long
						// press posts the visit there.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
							clickPosition = position;
							isNoBeacons = true;
							new PromotionVisitPost(this, mContext, item.promotionId).postVisit();
						}
					}

				} else {
					startActivity(new Intent(mContext, Act_PromotionDetails.class).putExtra("data", item));
				}
			}
		});

		listPromotion.setOnItemLongClickListener((parent, view, position, id) -> {
			PromotionServer item = (PromotionServer)parent.getAdapter().getItem(position);
			// Posts a visit whatever the flags or API level. Returning true consumes the long
			// press, so the tap listener does not also fire.
			new PromotionVisitPost(this, mContext, item.promotionId).postVisit();
			clickPosition = position;
			isNoBeacons = true;
			return true;
		});
	}

	private void postVisitClear(){
		new RestAdapter.Builder()
				.setEndpoint("http://api.promotion-server.example:8002/")
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.build().create(Imp_API.class)
				.postVisitClear(BudUtil.getShareValue(mContext, "UserInfo"), new Callback<DAOPromotionClear>() {
					@Override
					public void success(DAOPromotionClear daoPromotionClear, Response response) {
						// Each string in result is passed to BudUtil.removeShareValue as a key. An
						// empty list skips the loop but still reloads.
						if (!daoPromotionClear.result.isEmpty()){
							for (String s : daoPromotionClear.result){
								BudUtil.removeShareValue(mContext, s);
							}
						}
						Toast.makeText(mContext, "This history has been deleted..", Toast.LENGTH_SHORT).show();
						serverCall();
					}

					@Override
					public void failure(RetrofitError error) {
						Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (promotion == this) promotion = null;
	}

	public void info(View view) {
		new AlertDialog.Builder(mContext).setMessage(getString(R.string.msgNoBeacons))
				.setPositiveButton("확인", (dialog, which) -> dialog.dismiss())
				.show();
	}

	@Override
	public void endEvent(PromotionServer promotionServer) {
		// The activity hands itself to PromotionVisitPost as this interface, and each call here
		// reloads the list.
		serverCall();
	}

	@Override
	public void onResume(){
		super.onResume();
        serverCall();
	}

	public void serverCall() {
		new RestAdapter.Builder().setEndpoint("http://api.promotion-server.example:8002/")
				.setLogLevel(RestAdapter.LogLevel.BASIC).build().create(Imp_API.class)
				.getPromotion(BudUtil.getShareValue(mContext, "USER_ID"),BudUtil.getShareValue(mContext,"UserInfo"),new Callback<ArrayList<PromotionServer>>() {
					@Override
					public void success(final ArrayList<PromotionServer> prosotionServers, Response response) {
						if (prosotionServers != null) {
							if (isNoBeacons) {
								isNoBeacons = false;
								Intent intent = new Intent(mContext, Act_PromotionDetails.class);
								startActivity(intent.putExtra("data", (PromotionServer) listPromotion.getAdapter().getItem(clickPosition)));
							}
							ArrayList<PromotionServer> daoPromotions = new ArrayList<>();
							try {
								for (PromotionServer p : prosotionServers) {
									// Only promotion types "1" and "3" are listed. A null
									// promotionType throws here and is caught below, which leaves
									// the old adapter in place.
									if (p.promotionType.equals("1") || p.promotionType.equals("3")){
										daoPromotions.add(p);
									}
								}
								listPromotion.setAdapter(new Promotion_Adapter(mContext, R.layout.list_promotion, daoPromotions));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}


					@Override
					public void failure(RetrofitError error) {
						// The dialog's button also finishes the activity. A BadTokenException, for
						// example when the window is already gone, is swallowed instead of
						// crashing.
						try{
							new AlertDialog.Builder(mContext).setMessage(error.getMessage())
									.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
										dialog.dismiss();
										finish();
									})
									.show();
						}catch(WindowManager.BadTokenException | NullPointerException e){
							e.printStackTrace();
						}
						return;
					}
				});
	}

}
