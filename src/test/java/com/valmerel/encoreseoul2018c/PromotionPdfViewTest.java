package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
    }

    private static Act_PromotionPdfView open(String name) {
        return Robolectric.buildActivity(Act_PromotionPdfView.class, new Intent(RuntimeEnvironment.getApplication(),
                Act_PromotionPdfView.class).putExtra("pdfName", "encoreseoul2018c%2Fdonga%2Flogo%2F" + name)).setup().get();
    }

    @Test
    public void downloadsPromotionPdfOnceAndOpensIt() throws Exception {
        Act_PromotionPdfView pdf = open("brochure.pdf");
        assertTrue(AppFlow.waitFor(() -> shadowOf(pdf).peekNextStartedActivity() != null));
        Intent view = shadowOf(pdf).getNextStartedActivity();
        File file = new File(downloads, "brochure.pdf");
        assertEquals(Uri.fromFile(file), view.getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/brochure.pdf").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(pdf.isFinishing());
        Act_PromotionPdfView again = open("brochure.pdf");
        assertEquals(Uri.fromFile(file), shadowOf(again).getNextStartedActivity().getData());
        assertEquals(1, backend.requests.size());
    }

    @Test
    public void failedDownloadBackAndCloseFinish() {
        Act_PromotionPdfView failed, back, close;
        synchronized (backend) { // answers wait until the screens are laid out and tapped
            failed = open("missing.pdf");
            back = open("missing.pdf");
            close = open("missing.pdf");
            shadowOf(Looper.getMainLooper()).idle();
            back.findViewById(R.id.tv_back).performClick();
            close.close(null);
            assertTrue(back.isFinishing() && close.isFinishing() && !failed.isFinishing());
        }
        assertTrue(AppFlow.waitFor(failed::isFinishing));
        assertFalse(new File(downloads, "missing.pdf").exists());
    }
}
