/*
 * Robolectric tests of the promotion screens against EventBackend. They cover the list with its
 * visit and reward marks and history clearing, the details pager whose fragments are image, quiz,
 * PDF, HTML and video pages with one button each, reward claims and the sweepstakes screen.
 * Helpers reduce UI state to short strings so one assertEquals checks a whole row or quiz. answer
 * waits for the latest shown AlertDialog, returns its message and presses its positive button.
 * Screens are reached through home links, notification extras, or activities built directly from a
 * started intent.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    private static void idle() {
        // Runs the tasks posted to the main looper, so UI changes from clicks and answers land
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Message of the alert now showing, then its positive button. */
    private static String answer() {
        // Alerts raised by backend answers appear asynchronously, so the helper polls until one is
        // showing.
        assertTrue(AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so the button's effects, such as finishing the screen, have
        // happened by the time the message is returned.
        idle();
        return msg;
    }

    private static String row(ListView lv, int i) {
        // getView with a null convertView builds a fresh row from the adapter's current data,
        // independent of what the list has laid out.
        View v = lv.getAdapter().getView(i, null, lv);
        ImageView beacon = (ImageView) v.findViewById(R.id.iv_isPromotion);
        return ((TextView) v.findViewById(R.id.tv_title)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_subTitle)).getText()
                + "|" + (v.findViewById(R.id.tv_done).getVisibility() == View.VISIBLE ? "done" : "")
                + "|" + (beacon.getVisibility() != View.VISIBLE ? "" : shadowOf(beacon.getDrawable()).getCreatedFromResId() == R.drawable.beacon_on ? "on" : "off");
    }

    private static Act_Promotion openList(Act_Home home) {
        // The list fills only after the backend answers, so it is returned once its adapter is
        // set.
        AppFlow.click(Act_Home.webView, "cfm://promotion");
        Act_Promotion list = AppFlow.follow(home, Act_Promotion.class);
        ListView lv = (ListView) list.findViewById(R.id.ListPromotion);
        assertTrue(AppFlow.waitFor(() -> lv.getAdapter() != null));
        return list;
    }

    private static Act_PromotionDetails details(Act_PromotionDetails d) {
        // The pager adapter appears once the promotion data has loaded.
        assertTrue(AppFlow.waitFor(() -> d.getViewPager().getAdapter() != null));
        return d;
    }

    private static Button button(Fragment page) {
        return (Button) page.getView().findViewById(R.id.bt_event);
    }

    private static String marks(Fragment quiz) {
        ViewGroup rows = (ViewGroup) quiz.getView().findViewById(R.id.ll_main);
        StringBuilder marks = new StringBuilder();
        // Answer rows sit at even child indexes of ll_main, so i steps by 2, and a hidden mark is
        // written as -.
        for (int i = 0; i < rows.getChildCount(); i += 2) {
            TextView mark = (TextView) rows.getChildAt(i).findViewById(R.id.tv_answers);
            marks.append(mark.getVisibility() == View.VISIBLE ? mark.getText() : "-").append(' ');
        }
        return marks.toString();
    }

    private static void tapAnswer(Fragment quiz, int n) {
        ((ViewGroup) quiz.getView().findViewById(R.id.ll_main)).getChildAt(2 * n).performClick();
    }

    private static void scrollTo(Fragment page, int y) {
        ViewGroup scroll = (ViewGroup) page.getView().findViewById(R.id.scrollView);
        // A 2000 px picture makes the content tall enough to scroll; requestLayout and idle apply
        // that height before the scroll.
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
        // Gives this device's token a visit and a claimed reward for one promotion, so its row in
        // the list comes back marked done.
        backend.addVisit(token, "daewoong");
        backend.rewards.put(token, new HashSet<>(Collections.singleton("daewoong")));
        Act_Promotion list = openList(home);
        ListView lv = (ListView) list.findViewById(R.id.ListPromotion);
        // Four promotions are listed; row 2 is not checked here.
        assertEquals(4, lv.getAdapter().getCount());
        // Rows read title|subtitle|done|beacon: row 0 has no visit, so it has no done mark and its
        // beacon is off.
        assertEquals("Donga Pharm|All five content kinds||off", row(lv, 0));
        // The rewarded row shows done and hides its beacon, which leaves the last field empty.
        assertEquals("Daewoong|Sweepstakes (rewardButton true)|done|", row(lv, 1));
        assertEquals("Takeda|No reward info||off", row(lv, 3));

        // A long press on position 0 opens that row's promotion and records a visit for it on the
        // backend.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        Act_PromotionDetails d = details(AppFlow.follow(list, Act_PromotionDetails.class));
        assertEquals("donga", d.getPromotionData().promotionId);
        assertTrue(backend.visits.get(token).contains("donga"));
        // Rebuilt now, row 0 shows its beacon on, which shows the list has picked up the new
        // visit.
        assertEquals("Donga Pharm|All five content kinds||on", row(lv, 0));

        for (int i = 0; i < 10; i++) {
            // The clear view is tapped ten times; afterwards this token's visits are empty, row 0
            // turns off again, and the toast reports the deletion.
            list.findViewById(R.id.tv_clear).performClick();
        }
        // Clearing is asynchronous, so the test polls until the row shows off.
        assertTrue(AppFlow.waitFor(() -> row(lv, 0).endsWith("off")));
        assertTrue(backend.visits.get(token).isEmpty());
        assertEquals("This history has been deleted..", ShadowToast.getTextOfLatestToast());

        // info with a null view shows the no-beacons message, and answer then closes it.
        list.info(null);
        assertEquals(list.getString(R.string.msgNoBeacons), answer());
        list.back(null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void listShowsTheBackEndErrorAndFinishes() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome();
        // Stopping the backend after home is up makes the list's requests fail with a refused
        // connection.
        EventBackend.running().stop();
        AppFlow.click(Act_Home.webView, "cfm://promotion");
        Act_Promotion list = AppFlow.follow(home, Act_Promotion.class);
        // the list and the stamp tour below it both show the error
        List<Dialog> refused = new ArrayList<>();
        assertTrue(AppFlow.waitFor(() -> {
            refused.clear();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("Connection refused")) {
                    refused.add(d);
                }
            }
            // Exactly two alerts must show the refusal, one from the list and one from the stamp
            // tour.
            return refused.size() == 2;
        }));
        // Only after both alerts are confirmed and the looper has idled is the list finishing.
        for (Dialog d : refused) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void notificationOpensPagesOfEveryKindThatMoveOnAndClaimTheReward() {
        EventBackend backend = EventBackend.start();
        // The notification extras make home open the notified promotion's details directly.
        Act_Home home = AppFlow.startHome(new Intent().putExtra("noti", true).putExtra("id", "donga"));
        Act_PromotionDetails d = details(AppFlow.follow(home, Act_PromotionDetails.class));
        ViewPager pager = d.getViewPager();
        // The test relies on the fragment list following pager order, so page i is fragment i; the
        // kinds string checks that order.
        List<Fragment> pages = d.getSupportFragmentManager().getFragments();
        StringBuilder kinds = new StringBuilder();
        for (Fragment page : pages) {
            kinds.append(page.getClass().getSimpleName()).append(' ');
        }
        assertEquals("Frag_ImagePromotion Frag_QuizPromotion Frag_QuizPromotion Frag_PDFPromotion "
                + "Frag_HtmlPromotion Frag_VideoPromotion ", kinds.toString());
        // The pager consumes a move event, so swiping is blocked and pages change only through
        // their buttons.
        assertTrue(shadowOf(pager).getOnTouchListener().onTouch(pager, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));

        // Scrolled only 100 px, the image page keeps its button disabled; scrolling past the end
        // enables it with the label Next Page.
        scrollTo(pages.get(0), 100);
        assertFalse(button(pages.get(0)).isEnabled());
        scrollTo(pages.get(0), 5000);
        assertEquals("Next Page", button(pages.get(0)).getText());
        button(pages.get(0)).performClick();
        assertEquals(1, pager.getCurrentItem());

        // Answer 0 is wrong: it is marked Incorrect and the button stays disabled. Answer 1 is
        // marked Answer and turns the button into Next Question.
        tapAnswer(pages.get(1), 0);
        assertEquals("Incorrect - - ", marks(pages.get(1)));
        assertFalse(button(pages.get(1)).isEnabled());
        tapAnswer(pages.get(1), 1);
        assertEquals("Incorrect Answer - ", marks(pages.get(1)));
        assertEquals("Next Question", button(pages.get(1)).getText());
        button(pages.get(1)).performClick();
        tapAnswer(pages.get(2), 0);
        tapAnswer(pages.get(2), 1);
        // After both answers are tapped on this page, only the second answer shows a mark.
        assertEquals("- Answer ", marks(pages.get(2)));
        button(pages.get(2)).performClick();
        // Moving on from the last quiz page lands on index 3, the PDF page.
        assertEquals(3, pager.getCurrentItem());

        scrollTo(pages.get(3), 5000);
        assertTrue(button(pages.get(3)).isEnabled());
        // Tapping the PDF page's picture opens Act_PromotionPdfView, which downloads the file,
        // hands it on as application/pdf and then finishes.
        pages.get(3).getView().findViewById(R.id.iv_photos).performClick();
        Act_PromotionPdfView pdf = AppFlow.follow(d, Act_PromotionPdfView.class);
        assertTrue(AppFlow.waitFor(pdf::isFinishing));
        assertEquals("application/pdf", shadowOf(pdf).getNextStartedActivity().getType());
        button(pages.get(3)).performClick();

        assertTrue(((TextView) pages.get(4).getView().findViewById(R.id.tv_html)).getText().toString()
                .contains("Visit our booth B-12 and ask for a sample."));
        button(pages.get(4)).performClick();
        assertEquals(5, pager.getCurrentItem());

        VideoView video = (VideoView) pages.get(5).getView().findViewById(R.id.VV_video);
        // The video URI ends in the event, the promotion and the mov folder, followed by the clip
        // name.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/encoreseoul2018c/donga/mov/intro.mp4"));
        // Giving the shadow player media info lets prepare succeed for any source; the prepared
        // player is then passed to the VideoView's listener.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource("intro.mp4");
            player.prepare();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // At 14 s on the looper clock the button is still disabled, and by 16 s it is enabled, so
        // the video page unlocks its button between 14 and 16 seconds after preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(button(pages.get(5)).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(button(pages.get(5)).isEnabled());
        assertEquals("Employees OK", button(pages.get(5)).getText());

        // A recorded visit for this device lets the claim succeed; the answer is the completed
        // message, and then the details screen finishes.
        backend.addVisit(BudUtil.getShareValue(home, "UserInfo"), "donga");
        button(pages.get(5)).performClick();
        assertEquals("Prizes received complete", answer());
        assertTrue(d.isFinishing());
    }

    @Test
    public void pageWhosePictureFitsEnablesItsButtonAndLastImagePageEndsThePromotion() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome(new Intent().putExtra("noti", true).putExtra("id", "kolmar"));
        List<Fragment> pages = details(AppFlow.follow(home, Act_PromotionDetails.class)).getSupportFragmentManager().getFragments();
        // nobody scrolls: the short picture loads and shows whole
        assertTrue(AppFlow.waitFor(() -> {
            // Picasso hands pictures on in batches, after a delay on the looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Each poll advances the clock 200 ms so Picasso's delayed batch can deliver the
            // picture; the button enables once the whole short picture is shown.
            return button(pages.get(0)).isEnabled();
        }));
        assertTrue(((ImageView) pages.get(0).getView().findViewById(R.id.iv_photos)).getDrawable() != null);
        // The third page's button carries the end label, the same label the video page uses.
        assertEquals("Employees OK", button(pages.get(2)).getText());
    }

    @Test
    public void lastQuizPageShowsItsButtonWithTheEndOfPromotionLabel() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome(new Intent().putExtra("noti", true).putExtra("id", "hanmi"));
        Act_PromotionDetails d = details(AppFlow.follow(home, Act_PromotionDetails.class));
        // Moving to page 1 and idling lets the quiz fragment settle its button before it is read.
        d.getViewPager().setCurrentItem(1);
        idle();
        Button last = button(d.getSupportFragmentManager().getFragments().get(1));
        // Visibility and text are joined so one check covers both.
        assertEquals(View.VISIBLE + " Employees OK", last.getVisibility() + " " + last.getText());
    }

    @Test
    public void pagesOutliveARotationAndAClaimAnsweredAfterLeavingIsDropped() throws Exception {
        EventBackend backend = EventBackend.start();
        Act_Home home = AppFlow.startHome(new Intent().putExtra("noti", true).putExtra("id", "hanmi"));
        assertTrue(AppFlow.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        // Built with a controller from the intent home started, so the test can recreate it like a
        // rotation and later pause, stop and destroy it.
        ActivityController<Act_PromotionDetails> c = Robolectric.buildActivity(Act_PromotionDetails.class, shadowOf(home).getNextStartedActivity()).setup();
        details(c.get());
        // After recreate the test waits for the adapter again, and the quiz page still shows its
        // title.
        Act_PromotionDetails d = details(c.recreate().get());
        Fragment quiz = d.getSupportFragmentManager().getFragments().get(1);
        assertEquals("Where is our booth?", ((TextView) quiz.getView().findViewById(R.id.tv_quizTitle)).getText().toString());

        d.getViewPager().setCurrentItem(1);
        tapAnswer(quiz, 0);
        button(quiz).performClick();
        // The screen is destroyed right after the claim is sent, so the reward answer arrives
        // after the user has left.
        c.pause().stop().destroy();
        // Waits up to 5000 ms for the reward POST to reach the backend.
        assertTrue(backend.awaitRequest("POST /promotion/hanmi/reward", 5000));
        // The pause and idle give the late answer time to be delivered; the dropped claim must
        // leave no log line starting with token=.
        Thread.sleep(300);
        idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("token="));
        }
    }

    @Test
    public void promotionWithoutPagesOpensEmpty() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome(new Intent().putExtra("noti", true).putExtra("id", "boryung"));
        Act_PromotionDetails d = details(AppFlow.follow(home, Act_PromotionDetails.class));
        assertEquals("boryung", d.getPromotionData().promotionId);
        // A promotion without pages still gets an adapter with one item.
        assertEquals(1, d.getViewPager().getAdapter().getCount());
    }

    @Test
    public void noRewardLeftIsSaidOncePerPageAndRightAnswerEnablesNothing() {
        // Zero rewards remain for the notified promotion.
        EventBackend.start().remaining.put("donga", 0);
        Act_Home home = AppFlow.startHome(new Intent().putExtra("noti", true).putExtra("id", "donga"));
        Act_PromotionDetails d = details(AppFlow.follow(home, Act_PromotionDetails.class));
        Fragment quiz = d.getSupportFragmentManager().getFragments().get(1);
        d.getViewPager().setCurrentItem(1);
        // The first time a quiz page is shown, it reports that no reward is left.
        assertEquals(d.getString(R.string.msgNoRewardInfo), answer());
        tapAnswer(quiz, 1);
        // With no reward left, even the right answer leaves the button disabled.
        assertFalse(button(quiz).isEnabled());
        d.getViewPager().setCurrentItem(2);
        assertEquals(d.getString(R.string.msgNoRewardInfo), answer());
        d.getViewPager().setCurrentItem(1);
        idle();
        // Returning to page 1 raises no new alert, since the message is shown once per page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sweepstakesShowsTheRewardAndEachClaimAnswer() {
        EventBackend backend = EventBackend.start();
        Act_Promotion list = openList(AppFlow.startHome());
        ListView lv = (ListView) list.findViewById(R.id.ListPromotion);
        // A long press on row 1, the sweepstakes promotion, opens its details.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        Act_PromotionDetails d = details(AppFlow.follow(list, Act_PromotionDetails.class));
        Fragment page = d.getSupportFragmentManager().getFragments().get(0);
        scrollTo(page, 5000);
        button(page).performClick();
        // The page's button finishes the details screen and starts Act_Sweepstakes, passing the
        // promotion in the data extra.
        assertTrue(d.isFinishing());
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(Act_Sweepstakes.class.getName(), next.getComponent().getClassName());

        // Each claim follows a change to the backend's state. The first claim succeeds and records
        // a reward, the second finds that reward already claimed, clearing rewards and setting the
        // remaining count to 0 gives the third answer, and clearing visits gives the fourth.
        String[] answers = {"경품수령 완료", "이미 수령 하셨습니다.", "수량이 부족합니다.", "방문 이력이 없습니다."};
        for (int i = 0; i < answers.length; i++) {
            if (i == 2) {
                backend.rewards.clear();
                backend.remaining.put("daewoong", 0);
            }
            if (i == 3) {
                backend.visits.clear();
            }
            // Each claim uses a fresh screen built from a copy of the same intent.
            Act_Sweepstakes s = Robolectric.buildActivity(Act_Sweepstakes.class, new Intent(next)).setup().get();
            assertEquals("Tumbler", ((TextView) s.findViewById(R.id.tv_desc1)).getText().toString());
            s.findViewById(R.id.bt_event).performClick();
            assertEquals(answers[i], answer());
            assertTrue(s.isFinishing());
        }
        // After a recreate, the screen still shows the reward, Tumbler.
        Act_Sweepstakes turned = Robolectric.buildActivity(Act_Sweepstakes.class, new Intent(next)).setup().recreate().get();
        assertEquals("Tumbler", ((TextView) turned.findViewById(R.id.tv_desc1)).getText().toString());

        PromotionServer rewarded = next.getParcelableExtra("data");
        // When reward is already true, the claim button is hidden and the sweepstakes note is
        // shown instead.
        rewarded.reward = true;
        Act_Sweepstakes s = Robolectric.buildActivity(Act_Sweepstakes.class, new Intent(next).putExtra("data", rewarded)).setup().get();
        assertEquals(View.INVISIBLE, s.findViewById(R.id.bt_event).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.tv_sweepstakes).getVisibility());
    }
}
