package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valmerel.encoreseoul2018c.Beacon.UI.Act_Promotion;
import com.valmerel.encoreseoul2018c.Beacon.UI.Act_PromotionDetails;
import com.valmerel.encoreseoul2018c.Beacon.UI.Act_PromotionPdfView;
import com.valmerel.encoreseoul2018c.Beacon.UI.Act_Sweepstakes;
import com.valmerel.encoreseoul2018c.Beacon.UI.PromotionServer;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Message of the alert now showing, then its positive button. */
    private static String answer() {
        assertTrue(AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return msg;
    }

    private static String row(ListView lv, int i) {
        View v = lv.getAdapter().getView(i, null, lv);
        ImageView beacon = (ImageView) v.findViewById(R.id.iv_isPromotion);
        return ((TextView) v.findViewById(R.id.tv_title)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_subTitle)).getText()
                + "|" + (v.findViewById(R.id.tv_done).getVisibility() == View.VISIBLE ? "done" : "")
                + "|" + (beacon.getVisibility() != View.VISIBLE ? "" : shadowOf(beacon.getDrawable()).getCreatedFromResId() == R.drawable.beacon_on ? "on" : "off");
    }

    private static Act_Promotion openList(Act_Home home) {
        AppFlow.click(Act_Home.webView, "cfm://promotion");
        Act_Promotion list = AppFlow.follow(home, Act_Promotion.class);
        ListView lv = (ListView) list.findViewById(R.id.ListPromotion);
        assertTrue(AppFlow.waitFor(() -> lv.getAdapter() != null));
        return list;
    }

    private static Act_PromotionDetails details(Act_PromotionDetails d) {
        assertTrue(AppFlow.waitFor(() -> d.getViewPager().getAdapter() != null));
        return d;
    }

    private static Button button(Fragment page) {
        return (Button) page.getView().findViewById(R.id.bt_event);
    }

    private static void scrollTo(Fragment page, int y) {
        ViewGroup scroll = (ViewGroup) page.getView().findViewById(R.id.scrollView);
        page.getView().findViewById(R.id.iv_photos).setMinimumHeight(2000);
        scroll.getChildAt(0).requestLayout();
        idle();
        scroll.scrollTo(0, y);
    }

    @Test
    public void listShowsTypesOneAndThreeAndLongPressOpensThePressedOne() {
        EventBackend backend = EventBackend.start();
        Act_Home home = AppFlow.startHome();
        String token = BudUtil.getShareValue(home, "UserInfo");
        backend.addVisit(token, "daewoong");
        backend.rewards.put(token, new HashSet<>(Collections.singleton("daewoong")));
        Act_Promotion list = openList(home);
        ListView lv = (ListView) list.findViewById(R.id.ListPromotion);
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("Donga Pharm|All five content kinds||off", row(lv, 0));
        assertEquals("Daewoong|Sweepstakes (rewardButton true)|done|", row(lv, 1));
        assertEquals("Takeda|No reward info||off", row(lv, 3));

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        Act_PromotionDetails d = details(AppFlow.follow(list, Act_PromotionDetails.class));
        assertEquals("donga", d.getPromotionData().promotionId);
        assertTrue(backend.visits.get(token).contains("donga"));
        assertEquals("Donga Pharm|All five content kinds||on", row(lv, 0));

        for (int i = 0; i < 10; i++) {
            list.findViewById(R.id.tv_clear).performClick();
        }
        assertTrue(AppFlow.waitFor(() -> row(lv, 0).endsWith("off")));
        assertTrue(backend.visits.get(token).isEmpty());
        assertEquals("This history has been deleted..", ShadowToast.getTextOfLatestToast());

        list.info(null);
        assertEquals(list.getString(R.string.msgNoBeacons), answer());
        list.back(null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void listShowsTheBackEndErrorAndFinishes() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome();
        EventBackend.running().stop();
        AppFlow.click(Act_Home.webView, "cfm://promotion");
        Act_Promotion list = AppFlow.follow(home, Act_Promotion.class);
        assertTrue(answer().contains("Connection refused"));
        assertTrue(list.isFinishing());
    }
}
