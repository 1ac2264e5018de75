package com.valmerel.encoreseoul2018c;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Drives the app from its start as the host would: the launcher's intent, the user's grant of the
 * storage permission, and the page's part (links handed to the WebViewClient that the app
 * installed). The network answers come back on the main looper, which is idled until they do.
 */
public final class AppFlow {

    private AppFlow() {
    }

    /** Idles the main looper until the condition holds; false after about ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The sleep gives answers handled off the main thread time to post back to the main looper
        // between idles.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Launches Act_Splash through the launcher's intent and grants storage as the user would. */
    public static Act_Splash launch(Intent extras) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valmerel.encoreseoul2018c").putExtras(extras);
        Act_Splash splash = Robolectric.buildActivity(Act_Splash.class, launcher).setup().get();
        // The permission request shows up as a started activity. It is taken off the queue so
        // follow() sees the next screen.
        shadowOf(splash).getNextStartedActivity(); // the permission request
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the grant and the result callback are
        // both given here.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return splash;
    }

    /** From the launcher into the home, as the app goes there itself. */
    public static Act_Home startHome(Intent extras) {
        return follow(launch(extras), Act_Home.class);
    }

    public static Act_Home startHome() {
        return startHome(new Intent());
    }

    /** Waits for the activity that from starts next, and starts it. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Peeks first, so a missing start is reported with the name of the activity that failed to
        // start one.
        if (!waitFor(() -> shadowOf(from).peekNextStartedActivity() != null)) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        // Compared by class name, so starting any other screen fails here at once.
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The page's part: hands a link to the WebViewClient that the app installed. */
    public static boolean click(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        // Idles so that work the client posted has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }
}
