/*
 * Covers Act_Splash start-up: the FCM token is copied into the shared values USER_GCM and
 * UserInfo, and the storage permission is requested. With no backend running, a second launch must
 * show an error dialog and store no event id. The second test delivers a token later through the
 * activity's tokenReceiver with the permission rationale enabled, and expects a toast and a move
 * on to Home.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void storesTokenAsksStorageAndShowsErrorWhenNoBackEndAnswers() {
        // Stops a backend left running by an earlier test, so that the splash screen's requests
        // get no answer.
        if (EventBackend.running() != null) {
            EventBackend.running().stop();
        }
        Act_Splash splash = Robolectric.buildActivity(Act_Splash.class).setup().get();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, BudUtil.getShareValue(splash, "USER_GCM"));
        assertEquals(token, BudUtil.getShareValue(splash, "UserInfo"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        splash = AppFlow.launch(new Intent());
        assertTrue(AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", BudUtil.getShareValue(splash, "USER_ID"));
    }

    @Test
    public void tokenDeliveredLaterExplainsStorageOnTheMainThreadAndOpensHome() {
        EventBackend.start();
        Act_Splash splash = Robolectric.buildActivity(Act_Splash.class).setup().get();
        // Discards the activity started by the first setup, so that follow() waits for the one
        // started after the late token.
        shadowOf(splash).getNextStartedActivity();
        // storage was refused before, so the app explains with a toast and goes on
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Sends a broadcast with action "tokenReceiver" and the extra token "late". USER_GCM must
        // then hold the new value instead of the first token.
        splash.tokenReceiver.onReceive(splash, new Intent("tokenReceiver").putExtra("token", "late"));
        AppFlow.follow(splash, Act_Home.class);
        assertEquals("late", BudUtil.getShareValue(splash, "USER_GCM"));
        assertEquals(splash.getString(R.string.permission_storage), ShadowToast.getTextOfLatestToast());
    }
}
