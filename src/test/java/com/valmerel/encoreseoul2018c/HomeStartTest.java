/*
 * Robolectric tests of app start-up against a local EventBackend. The splash screen fetches the
 * event, stores the user id and opens home. Home loads the event page into its static WebView,
 * registers the device with its Firebase token, starts the step service and shows a sponsor
 * dialog. A version check raises an update alert only when the backend reports a newer version.
 * Each test starts the backend first so it records every request, and DebugShadow captures the
 * value the app passes to WebView.setWebContentsDebuggingEnabled.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.encoreseoul2018c.Beacon.UI.Act_PromotionDetails;
import com.valmerel.encoreseoul2018c.Step.StepCheckService;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    @Test
    public void splashFetchesEventAndOpensHomeWhichOpensTheNotifiedPromotion() {
        // The backend must be running before the splash launches, or the event request would not
        // be recorded in backend.requests.
        EventBackend backend = EventBackend.start();
        // The noti and id extras stand for a tapped notification; they must pass through the
        // splash to home and then to the details screen.
        Act_Splash splash = AppFlow.launch(new Intent().putExtra("noti", true).putExtra("id", "donga"));
        Act_Home home = AppFlow.follow(splash, Act_Home.class);
        assertTrue(backend.requests.contains("GET /event/encoreseoul2018c"));
        // The event id fetched from the backend ends up stored as the shared USER_ID value.
        assertEquals("encoreseoul2018c", BudUtil.getShareValue(home, "USER_ID"));
        assertTrue(home.getIntent().getBooleanExtra("noti", false));
        assertTrue(splash.isFinishing());

        // Home acts on the notification at once: the first activity it starts is the promotion
        // details, carrying the same id.
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(Act_PromotionDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("donga", details.getStringExtra("id"));
    }

    @Implements(WebView.class)
    public static class DebugShadow extends ShadowWebView {
        /**
         * Static because the shadowed method is static; it holds the last value the app passed,
         * and stays false if the app never calls it.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebugShadow.class)
    public void homeLoadsPageRegistersDeviceHandsTokenStartsStepsAndShowsSponsor() {
        EventBackend backend = EventBackend.start();
        Act_Home home = AppFlow.startHome();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("http://event-web.example/#/event/encoreseoul2018c", shadowOf(Act_Home.webView).getLastLoadedUrl());
        // a release build: no remote debugging, no file or mixed content the http site does not need
        WebSettings settings = Act_Home.webView.getSettings();
        // The three settings are joined into one string, so a failed check shows all of them
        // together.
        assertEquals("false false " + WebSettings.MIXED_CONTENT_NEVER_ALLOW, DebugShadow.debugging + " "
                + settings.getAllowUniversalAccessFromFileURLs() + " " + settings.getMixedContentMode());
        // Registration reaches the backend asynchronously, so the test polls until a device exists
        // before reading its fields.
        assertTrue(AppFlow.waitFor(() -> !backend.devices.isEmpty()));
        assertEquals(token, backend.devices.get(0).get("token"));
        assertEquals("1.0", backend.devices.get(0).get("version"));
        assertEquals(StepCheckService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertTrue(((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());

        // Robolectric runs no page, so the test fires onPageFinished itself; that is what makes
        // home pass the token to the page through saveToken.
        shadowOf(Act_Home.webView).getWebViewClient().onPageFinished(Act_Home.webView, "http://event-web.example/#/event/encoreseoul2018c");
        assertEquals("saveToken('" + token + "');", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void updateDialogShowsOnlyWhenTheBackEndHasANewerVersion() {
        EventBackend backend = EventBackend.start();
        AppFlow.startHome();
        assertTrue(AppFlow.waitFor(() -> !backend.devices.isEmpty()));
        // Waits a further second after registration so a version answer has time to arrive; only
        // then does the missing AlertDialog show that no update is offered for an equal version.
        long answered = System.currentTimeMillis() + 1000;
        AppFlow.waitFor(() -> System.currentTimeMillis() > answered);
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        // Raising the backend's app version to 1.1, above the 1.0 the device reports, makes the
        // second home start show the update alert.
        backend.data().getAsJsonObject("apps").addProperty("version", "1.1");
        AppFlow.startHome();
        assertTrue(AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // The alert text must contain the expected Korean download wording.
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains("다운로드"));
    }
}
