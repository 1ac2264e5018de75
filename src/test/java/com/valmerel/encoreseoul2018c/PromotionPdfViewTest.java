/*
 * Tests Act_PromotionPdfView, which downloads the promotion PDF named by its pdfName extra into
 * Downloads and opens it with a file URI. setUp grants both storage permissions, so the download
 * runs unless a test denies them. The backend counts requests, which shows that a file already on
 * disk is not fetched again. refuse plays a user's denial through the permission activity result,
 * showing that the screen asks again only while the rationale flag is true.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.valmerel.encoreseoul2018c.Beacon.UI.Act_PromotionPdfView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class PromotionPdfViewTest {
    private EventBackend backend;
    private File downloads;

    @Before
    public void setUp() {
        backend = EventBackend.start();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static Act_PromotionPdfView open(String name) {
        // The name is appended to an encoded path in which %2F is a slash; the saved file takes
        // only the last segment, brochure.pdf, as the file checked below shows.
        return Robolectric.buildActivity(Act_PromotionPdfView.class, new Intent(RuntimeEnvironment.getApplication(),
                Act_PromotionPdfView.class).putExtra("pdfName", "encoreseoul2018c%2Fdonga%2Flogo%2F" + name)).setup().get();
    }

    @Test
    public void downloadsPromotionPdfOnceAndOpensIt() throws Exception {
        Act_PromotionPdfView pdf = open("brochure.pdf");
        // The download is asynchronous, so the test polls until the viewer has been started.
        assertTrue(AppFlow.waitFor(() -> shadowOf(pdf).peekNextStartedActivity() != null));
        Intent view = shadowOf(pdf).getNextStartedActivity();
        File file = new File(downloads, "brochure.pdf");
        // The viewer receives a plain file URI to the Downloads file, not a content URI.
        assertEquals(Uri.fromFile(file), view.getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/brochure.pdf").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(pdf.isFinishing());
        // A second open with the file already present starts the viewer at once, and the backend
        // still counts only one request.
        Act_PromotionPdfView again = open("brochure.pdf");
        assertEquals(Uri.fromFile(file), shadowOf(again).getNextStartedActivity().getData());
        assertEquals(1, backend.requests.size());
    }

    @Test
    public void failedDownloadBackAndCloseFinish() {
        Act_PromotionPdfView failed, back, close;
        synchronized (backend) { // answers wait until the screens are laid out and tapped
            // Three screens on the same missing name: one is left to fail, one is closed through
            // its back view and one through close.
            failed = open("missing.pdf");
            back = open("missing.pdf");
            close = open("missing.pdf");
            // Lays out the screens so the back view can be found and clicked.
            shadowOf(Looper.getMainLooper()).idle();
            back.findViewById(R.id.tv_back).performClick();
            close.close(null);
            // Checked while the lock is still held, when the failed screen's answer cannot have
            // arrived yet.
            assertTrue(back.isFinishing() && close.isFinishing() && !failed.isFinishing());
        }
        // Once the lock is released, the failing answer arrives and that screen finishes as well.
        assertTrue(AppFlow.waitFor(failed::isFinishing));
        assertFalse(new File(downloads, "missing.pdf").exists());
    }

    /** The user's answer to the permission request now showing; whether the screen asks again. */
    private static boolean refuse(Act_PromotionPdfView pdf) {
        // The permission request appears as a started activity with the platform's request action;
        // taking it off the queue means the later peek sees only a new request.
        Intent asked = shadowOf(pdf).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        // Returns a result with both permissions denied, as a user refusing in the system dialog
        // would.
        shadowOf(pdf).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        // A newly started activity means the screen has asked again.
        return shadowOf(pdf).peekNextStartedActivity() != null;
    }

    @Test
    public void asksForStorageAgainOnlyWhileTheUserMayStillAllowIt() {
        // Denied from the start, so opening the screen asks for permission instead of downloading.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        Act_PromotionPdfView pdf = open("brochure.pdf");
        // While the rationale flag is true the user may still allow it, so a refusal leads to
        // another request.
        shadowOf(pdf.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(refuse(pdf));
        shadowOf(pdf.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertFalse(refuse(pdf)); // refused for good: no endless asking
        assertTrue(pdf.isFinishing());
    }
}
