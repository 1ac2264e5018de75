/*
 * Tests Act_PdfView, which takes resource and abstract links. It asks for storage permission,
 * downloads the named file from the backend into Downloads and opens it through FileProvider. If
 * no viewer app resolves, it falls back to the in-app Act_LollipopPdfRender pager, and it sends
 * pdfviewer links to the gview page. setUp places public storage inside external storage and
 * clears FileProvider's static root cache, so each test resolves paths against its own storage.
 * RendererShadow and PageShadow stand in for the native PdfRenderer: the first captures the bytes
 * it is opened on and reports two pages, the second reports a 60 by 80 page.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {
    private EventBackend backend;
    private File downloads;

    @Before
    public void setUp() {
        backend = EventBackend.start();
        // as on a device: Downloads inside the external storage that file_paths.xml names
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // FileProvider keeps the roots of the first test's storage for the JVM
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Builds Act_PdfView straight from its two extras, without going through home; pdfName takes
     * the form a link carries, such as 101/Guide.
     */
    private static Act_PdfView open(String type, String pdfName) {
        return Robolectric.buildActivity(Act_PdfView.class, new Intent(RuntimeEnvironment.getApplication(),
                Act_PdfView.class).putExtra("type", type).putExtra("pdfName", pdfName)).setup().get();
    }

    @Test
    public void resourceLinkDownloadsFileAndOpensItThroughFileProvider() throws Exception {
        Act_Home home = AppFlow.startHome();
        // From this link the number 101 goes into the request path and the last segment, Guide,
        // becomes the saved file Guide.pdf.
        AppFlow.click(Act_Home.webView, "cfm://m/event/encoreseoul/resource/101/Guide");
        Act_PdfView pdf = AppFlow.follow(home, Act_PdfView.class);
        // The download runs asynchronously, so the test polls until the viewer intent has been
        // started.
        assertTrue(AppFlow.waitFor(() -> shadowOf(pdf).peekNextStartedActivity() != null));
        Intent view = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared as a content URI under the app's fileprovider authority rather than
        // as a raw file path.
        assertEquals("content://com.valmerel.encoreseoul2018c.fileprovider/download/Guide.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The saved file must match, byte for byte, the stub the backend served.
        assertArrayEquals(bytes(new File("stubs/files/guide.pdf")), bytes(new File(downloads, "Guide.pdf")));
        assertTrue(pdf.isFinishing());
    }

    @Test
    @Config(shadows = {RendererShadow.class, PageShadow.class})
    public void grantedStorageResumesDownloadAndNoViewerPagesItInApp() throws Exception {
        Act_PdfView pdf = open("abstract", "101/Guide");
        // Two permissions are requested, and the second one is WRITE_EXTERNAL_STORAGE.
        String[] asked = shadowOf(pdf).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        // Consumes the permission-request activity so it cannot be mistaken for the viewer intent
        // later.
        shadowOf(pdf).getNextStartedActivity();
        // Nothing is fetched while the permission answer is still pending.
        assertTrue(backend.requests.isEmpty());
        shadowOf(pdf.getApplication()).grantPermissions(asked);
        // With checkActivities on, starting an intent that no app can handle throws; the PDF
        // viewer intent therefore fails and the screen must turn to the in-app renderer.
        shadowOf(pdf.getApplication()).checkActivities(true);
        // Request code 1 with both permissions granted resumes the download that the first open
        // had put off.
        pdf.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Act_LollipopPdfRender render = AppFlow.follow(pdf, Act_LollipopPdfRender.class);
        assertTrue(pdf.isFinishing());
        // The renderer was opened on the downloaded file, since the bytes it captured equal the
        // stub.
        assertArrayEquals(bytes(new File("stubs/files/guide.pdf")), RendererShadow.opened);
        ViewPager pager = (ViewPager) render.findViewById(R.id.vp_pdf);
        // Two pages, the count RendererShadow reports.
        assertEquals(2, pager.getAdapter().getCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        // The page bitmap's height matches PageShadow's page height of 80.
        assertEquals(80, page.getHeight());
    }

    @Test
    public void deniedStorageClosesTheScreenWithoutDownloading() {
        Act_PdfView pdf = open("resource", "101/Guide");
        String[] asked = shadowOf(pdf).getLastRequestedPermission().requestedPermissions;
        shadowOf(pdf).getNextStartedActivity();
        // With both permissions denied, the screen must finish and start neither a viewer nor a
        // request.
        pdf.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(pdf.isFinishing());
        assertNull(shadowOf(pdf).getNextStartedActivity());
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void nameOutsideDownloadsOrFailedDownloadFinishesWithoutOpening() {
        // Granted up front, so both cases below reach the name check and the download instead of
        // stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // %2F is an encoded slash, so the name decodes to ../x and would leave Downloads. The
        // screen finishes during setup and sends no request, as the single recorded request below
        // shows.
        Act_PdfView outside = open("resource", "101/..%2Fx");
        assertTrue(outside.isFinishing());
        Act_PdfView missing = open("resource", "999/Missing");
        // The backend has no file 999, so the download fails, and the screen only finishes once
        // that answer arrives.
        assertTrue(AppFlow.waitFor(missing::isFinishing));
        // The only request made is for the missing file, and its path ends in the number taken
        // from before the slash.
        assertEquals("[GET /example-bucket/encoreseoul/resource/999]", backend.requests.toString());
        assertNull(shadowOf(missing).getNextStartedActivity());
        // A failed download leaves no file behind in Downloads.
        assertFalse(new File(downloads, "Missing.pdf").exists());
    }

    @Test
    public void pdfLinkOpensThroughGview() {
        Act_Home home = AppFlow.startHome();
        // a pdfviewer link whose address holds "resource" is still a pdfviewer link
        AppFlow.click(Act_Home.webView, "cfm://m/event/pdfviewer/http%3A%2F%2Fapi.app.example%3A8002%2Ffiles%2Fresource%2FGuide.pdf");
        Act_PdfView pdf = AppFlow.follow(home, Act_PdfView.class);
        Intent view = shadowOf(pdf).getNextStartedActivity();
        // The link's encoded URL is decoded and appended to the gview address as it stands.
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://api.app.example:8002/files/resource/Guide.pdf",
                view.getDataString());
        assertTrue(pdf.isFinishing());
    }

    @Implements(PdfRenderer.class)
    public static class RendererShadow {
        /**
         * Bytes of the file the renderer was last opened on. The field is static, so the test can
         * read it after the activity has built the renderer.
         */
        static byte[] opened;
        @RealObject
        private PdfRenderer real;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            FileInputStream in = new FileInputStream(input.getFileDescriptor());
            // The array is sized from the channel's length, so readFully fills it with exactly the
            // file's contents.
            opened = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(opened);
        }

        @Implementation
        protected int getPageCount() { return 2; }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a real Page through its constructor, which PageShadow turns into a no-op, so
            // the page needs no native renderer.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() { }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) { }

        @Implementation
        protected int getWidth() { return 60; }

        @Implementation
        protected int getHeight() { return 80; }

        /**
         * Draws nothing; the test checks only the size of the bitmap.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) { }

        @Implementation
        protected void close() { }
    }
}
