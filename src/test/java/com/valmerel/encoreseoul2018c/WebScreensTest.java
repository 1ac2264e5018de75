package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Base of the event's web pages; USER_ID is stored as "encoreseoul2018c" so that it matches.
     */
    private static final String WEB = "http://event-web.example/#/event/encoreseoul2018c/";

    private static void screen(Class<? extends Activity> type, int webId, String key, String page) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type,
                new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, "7")).setup();
        WebView web = (WebView) c.get().findViewById(webId);
        boolean byId = page.endsWith("/");
        assertEquals(page + (byId ? "7" : ""), shadowOf(web).getLastLoadedUrl());
        // The pause, newIntent and resume sequence delivers an intent to the running activity
        // instead of creating a new one.
        c.pause().newIntent(new Intent().putExtra(key, "8")).resume();
        assertEquals(page + (byId ? "8" : ""), shadowOf(web).getLastLoadedUrl());
        AppFlow.click(web, WEB + "other");
        assertEquals(WEB + "other", shadowOf(web).getLastLoadedUrl());
        assertFalse(c.get().isFinishing());
        assertTrue(AppFlow.click(web, "cfm://close"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void webScreensLoadTheirIdReloadOnNewIntentAndFinishOnClose() {
        BudUtil.setShareValue(RuntimeEnvironment.getApplication(), "USER_ID", "encoreseoul2018c");
        screen(Act_Quiz.class, R.id.wv_quiz, "vid", "http://quiz.app.example/#/event/encoreseoul2018c/quiz/");
        screen(Act_Voting.class, R.id.wv_voting, "vid", WEB + "voting/");
        // Act_Survey shares the wv_voting view id but reads its id from the "sid" extra.
        screen(Act_Survey.class, R.id.wv_voting, "sid", WEB + "survey/");
        screen(Act_CallNotifications.class, R.id.wv_voting, "vid", WEB + "notice");
    }

    @Test
    public void drawingShowsWinWithConfirmDialogOrLoseWithClose() {
        // A winner sees the win image and a confirm button. Clicking it opens a dialog with
        // msg_drawing, and the activity finishes only after the positive button is pressed and the
        // main looper has run.
        Act_drawing win = Robolectric.buildActivity(Act_drawing.class, new Intent()
                .putExtra("isWinner", "true").putExtra("msg", "m")).setup().get();
        assertEquals(R.mipmap.win, shadowOf(((ImageView) win.findViewById(R.id.iv_isWinner)).getDrawable()).getCreatedFromResId());
        Button close = (Button) win.findViewById(R.id.bt_close);
        assertEquals("당첨자 확인", close.getText().toString());
        close.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(win.getString(R.string.msg_drawing), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(win.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(win.isFinishing());

        // A loser has no msg extra, and the close button finishes the activity directly.
        Act_drawing lose = Robolectric.buildActivity(Act_drawing.class, new Intent()
                .putExtra("isWinner", "false")).setup().get();
        assertEquals(R.mipmap.lose, shadowOf(((ImageView) lose.findViewById(R.id.iv_isWinner)).getDrawable()).getCreatedFromResId());
        lose.findViewById(R.id.bt_close).performClick();
        assertTrue(lose.isFinishing());
    }

    @Test
    public void selectRoomTakesRoomColorAndEachDayOpensCodeCertification() {
        // BtnRoomColor is shared static state; "#CCCCCC" parses to the opaque color 0xFFCCCCCC
        // checked on the action bar.
        BudUtil.BtnRoomColor = "#CCCCCC";
        for (int day = 0; day < 3; day++) {
            Act_SelectRoom room = Robolectric.buildActivity(Act_SelectRoom.class).setup().get();
            // Reads the action bar container's background field by reflection.
            Object bar = ReflectionHelpers.getField(room.findViewById(R.id.action_bar_container), "mBackground");
            assertEquals(0xFFCCCCCC, ((ColorDrawable) bar).getColor());
            ((ViewGroup) ((ViewGroup) room.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(day).performClick();
            // Each of the first three children of the content root must open Act_CodeCertification
            // and finish the room screen.
            assertEquals(Act_CodeCertification.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
            assertTrue(room.isFinishing());
        }
    }

    @Test
    public void codeCertificationChecksTheCodeAndOpensItsEventHome() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        AppFlow.click(Act_Home.webView, "cfm://testEvent");
        Act_CodeCertification cert = AppFlow.follow(home, Act_CodeCertification.class);
        EditText code = (EditText) cert.findViewById(R.id.et_code);
        // The OK button is taken as the second child of the code field's parent.
        Button ok = (Button) ((ViewGroup) code.getParent()).getChildAt(1);
        // With an empty code, the msg_code toast must appear.
        ok.performClick();
        assertEquals(cert.getString(R.string.msg_code), ShadowToast.getTextOfLatestToast());

        // Keeps the current dialog so the wait below can detect a newly shown one.
        Dialog before = ShadowDialog.getLatestDialog();
        code.setText("nosuch");
        ok.performClick();
        assertTrue(AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() != before));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(cert.getString(R.string.soon), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A known code stores USER_ID and USER_COLOR, opens Home and finishes the certification
        // screen.
        code.setText("demo2018");
        ok.performClick();
        AppFlow.follow(cert, Act_Home.class);
        assertEquals("demo2018", BudUtil.getShareValue(cert, "USER_ID"));
        assertEquals("#D0463B", BudUtil.getShareValue(cert, "USER_COLOR"));
        assertTrue(cert.isFinishing());
    }
}
