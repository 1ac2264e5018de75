/*
 * Drives FcmListenerService directly with hand-built RemoteMessage payloads and checks what each
 * push leads to. In foreground mode it checks which activity is started and that Home's web view
 * reloads its notices. In background mode it checks the notification posted under id 1 and the
 * intent its tap would send. The static flag FcmListenerService.background is shared state that
 * selects between the two modes, so the background test sets it back to false when it ends. Pushes
 * for another event, pushes without a ptype and pushes while Act_Voting is the top task are
 * expected to produce nothing.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * URL of the event's notice page, clicked in Home's web view before any push is sent.
     */
    private static final String NOTICE = "http://event-web.example/#/event/encoreseoul2018c/notice";

    /**
     * Uses vid "v7", the value that started() and the background loop assert on.
     */
    private static void push(String ptype, String event) {
        push(ptype, event, "v7");
    }

    /**
     * A null ptype leaves the key out of the payload entirely, so the service sees a message with
     * no ptype rather than a null value. The message "hello" is what the background cases expect
     * as content text. setupService builds a new service instance on every call, so nothing
     * carries over between pushes inside the service object itself.
     */
    private static void push(String ptype, String event, String vid) {
        Map<String, String> data = new HashMap<>();
        if (ptype != null) data.put("ptype", ptype);
        data.put("vid", vid);
        data.put("sid", "s3");
        data.put("event", event);
        data.put("message", "hello");
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("server", data));
    }

    /**
     * Takes the next started activity and asserts its class and the vid and sid extras the push
     * supplied, then returns the intent so the caller can check ptype. If nothing was started, the
     * intent is null and the test fails on getComponent.
     */
    private static Intent started(Class<?> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertEquals("v7", next.getStringExtra("vid"));
        assertEquals("s3", next.getStringExtra("sid"));
        return next;
    }

    /**
     * Makes ActivityManager report a single task whose top activity is Act_Voting, the state in
     * which a following push is expected to start nothing.
     */
    private static void votingOnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), Act_Voting.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void foregroundPushOpensItsScreenForTheStoredEventAndRefreshesHomeNotices() {
        EventBackend.start();
        Act_Home home = AppFlow.startHome();
        AppFlow.click(Act_Home.webView, NOTICE);
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) ;
        FcmListenerService.background = false;

        push("notice", "encoreseoul2018c");
        assertEquals("notice", started(Act_CallNotifications.class).getStringExtra("ptype"));
        assertTrue(AppFlow.waitFor(() -> "roadNotices();".equals(shadowOf(Act_Home.webView).getLastEvaluatedJavascript())));

        push("quiz", "encoreseoul2018c");
        assertEquals("quiz", started(Act_Quiz.class).getStringExtra("ptype"));
        // A foreground quiz push must also leave the vibrator running.
        assertTrue(shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        push("vote", "encoreseoul2018c");
        assertEquals("vote", started(Act_Voting.class).getStringExtra("ptype"));

        // None of these three pushes is drained in between, so the single assertNull below shows
        // that the other event, the missing ptype and the Voting top task each started nothing.
        push("notice", "demo2018");
        push(null, "encoreseoul2018c");
        votingOnTop();
        push("notice", "encoreseoul2018c");
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void backgroundPushPostsNotificationThatOpensTheSameScreen() {
        // The stored USER_ID is the event that a push's "event" field has to match.
        BudUtil.setShareValue(RuntimeEnvironment.getApplication(), "USER_ID", "encoreseoul2018c");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        FcmListenerService.background = true;
        // Each row holds ptype, expected title and expected text. The quiz row expects the message
        // as its title and no content text at all.
        String[][] cases = {{"notice", "Notice", "hello"}, {"quiz", "hello", null}, {"vote", "Voting", "hello"}};
        Class<?>[] screens = {Act_CallNotifications.class, Act_Quiz.class, Act_Voting.class};
        for (int i = 0; i < 3; i++) {
            push(cases[i][0], "encoreseoul2018c");
            // Every case reads id 1, so each push must replace the previous notification rather
            // than add another.
            Notification n = shadowOf(nm).getNotification(1);
            assertEquals(cases[i][1], shadowOf(n).getContentTitle());
            assertEquals(cases[i][2], shadowOf(n).getContentText() == null ? null : shadowOf(n).getContentText().toString());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(screens[i].getName(), tap.getComponent().getClassName());
            assertEquals(cases[i][0], tap.getStringExtra("ptype"));
            assertEquals("v7", tap.getStringExtra("vid"));
        }
        // a second quiz while the first one's tap is unused: the tap opens the second
        push("quiz", "encoreseoul2018c", "qz-78");
        // The vid "qz-78" shows that the tap intent carries the second quiz's extras rather than
        // those of the first.
        assertEquals("qz-78", shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getStringExtra("vid"));
        // Clears the shade so that the size of 0 checked below proves none of the next three
        // pushes posted anything.
        nm.cancelAll();
        push("notice", "demo2018");
        votingOnTop();
        push("notice", "encoreseoul2018c");
        push("quiz", "encoreseoul2018c");
        assertEquals(0, shadowOf(nm).size());
        FcmListenerService.background = false;
    }
}
