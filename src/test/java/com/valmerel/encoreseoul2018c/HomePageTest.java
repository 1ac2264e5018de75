/*
 * Drives the home page under Robolectric the way its web page would: it hands links to the app's
 * WebViewClient, calls the bridge objects taken from the shadow WebView, and presses the back key.
 * It then checks which activity starts, what loads or runs in the page, and which alarms,
 * preferences and dialogs result. Each test starts a fresh back end and reaches the home through
 * the launcher flow. base is the address the home loaded first.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import com.valmerel.encoreseoul2018c.Beacon.UI.Act_Promotion;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private Act_Home home;
    private WebView web;
    private ShadowWebView page;
    private String base;

    @Before
    public void startHome() {
        EventBackend.start();
        home = AppFlow.startHome();
        web = Act_Home.webView;
        page = shadowOf(web);
        base = page.getLastLoadedUrl();
    }

    /**
     * Each link must be claimed by the client. The helper returns the next started activity, or
     * null when the link starts none, and checks its class only when a type is given.
     */
    private Intent open(String url, Class<?> type) {
        assertTrue(AppFlow.click(web, url));
        Intent i = shadowOf(home).getNextStartedActivity();
        if (type != null) assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * The resource and abstract links keep the path after their kind, while the pdfviewer link
     * keeps the still-encoded address. Each link also records its kind in type.
     */
    private void pdf(String url, String name, String type) {
        Intent i = open(url, Act_PdfView.class);
        assertEquals(name, i.getStringExtra("pdfName"));
        assertEquals(type, i.getStringExtra("type"));
    }

    /**
     * The list or error dialog appears only after the back end answers, so this waits for a dialog
     * other than the one that was latest before the click.
     */
    private AlertDialog choices(String url) {
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(AppFlow.click(web, url));
        assertTrue(AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() != before));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(home.getSystemService(AlarmManager.class));
    }

    /**
     * Bookmark alarms are kept as JSON under this key, mapped by session id. An absent key reads
     * as the empty object.
     */
    private String alarmPref() {
        return PreferenceManager.getDefaultSharedPreferences(home).getString("SessionAlaram", "{}");
    }

    /**
     * The shadow WebView doesn't add to its history on a back-key load, so a new address is pushed
     * by hand to act like a real page. Idling for 500 ms lets posted work run. The helper returns
     * the current address followed by the last script.
     */
    private String back() {
        String loaded = page.getLastLoadedUrl();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (!page.getLastLoadedUrl().equals(loaded)) page.pushEntryToHistory(page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return web.getUrl() + " " + page.getLastEvaluatedJavascript();
    }

    @Test
    public void linksOpenTheirScreensAndOnlySitePagesLoadInTheWebView() {
        pdf("cfm://m/event/encoreseoul/resource/101/guide.pdf", "101/guide.pdf", "resource");
        pdf("cfm://m/event/pdfviewer/https%3A%2F%2Fx.example%2Fa.pdf", "https%3A%2F%2Fx.example%2Fa.pdf", "pdf");
        pdf("cfm://m/event/encoreseoul/abstract/55/Abs", "55/Abs", "abstract");
        Intent i = open("mailto:a@b.example", null);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals("a@b.example", i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A link with no scheme gets http added and goes to a fixed browser package. A link that
        // has its own scheme keeps it.
        i = open("unsafe:cfm://link/www.example.com", null);
        assertEquals("http://www.example.com com.android.chrome", i.getDataString() + " " + i.getPackage());
        assertEquals("https://a.example", open("unsafe:cfm://link/https://a.example", null).getDataString());
        assertEquals("https://b.example/x", open("cfm://link/https://b.example/x", null).getDataString());
        i = open("cfm://showPopover/Hall A||#1E5AA8||hall.png", Act_PhotoView.class);
        assertEquals("Hall A #1E5AA8 hall.png", i.getStringExtra("title") + " " + i.getStringExtra("color") + " " + i.getStringExtra("imageName"));
        // Two parts after the prefix, instead of three, open nothing, though the link is still
        // claimed.
        assertNull(open("cfm://showPopover/Hall A||#1E5AA8", null));
        assertEquals("https://maps.google.com/?q=1,2", open("https://maps.google.com/?q=1,2", Act_MapView.class).getStringExtra("map"));
        open("cfm://promotion", Act_Promotion.class);
        // Addresses under base stay in the WebView and start nothing. Another site goes out as a
        // VIEW intent and leaves the page where it was.
        assertNull(open(base + "/agendaList", null));
        assertEquals(base + "/agendaList", page.getLastLoadedUrl());
        i = open("https://other.example/login", null);
        assertEquals(Intent.ACTION_VIEW + " https://other.example/login", i.getAction() + " " + i.getDataString());
        assertEquals(base + "/agendaList", page.getLastLoadedUrl());
        // The exit link clears the stored user code and finishes the home.
        open("cfm://exit", null);
        assertEquals("", BudUtil.getShareValue(home, "USER_ID"));
        assertTrue(home.isFinishing());
        open("cfm://testEvent", Act_CodeCertification.class);
    }

    @Test
    public void telCallsOnlyOnceTheCallPermissionIsGranted() {
        String[] call = {Manifest.permission.CALL_PHONE};
        // Without the call permission, the first tel link only asks for it and places no call.
        // Once the permission is granted, result code 2 places that call, and later tel links call
        // at once.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, open("tel:025550100", null).getAction());
        assertArrayEquals(call, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(home.getApplication()).grantPermissions(call);
        home.onRequestPermissionsResult(2, call, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:025550100", i.getAction() + " " + i.getDataString());
        assertEquals(Intent.ACTION_CALL, open("tel:025550101", null).getAction());
    }

    @Test
    public void bookmarkSetsAlarmBeforeSessionThatPostsNotificationAndDelBookmarkCancelsIt() throws Exception {
        // The bookmark dialog lists four choices. Choice 1 sets one alarm ten minutes before the
        // 10:00 session that the notification later names, compared to the minute, and stores
        // choice 1 for session 501.
        AlertDialog dialog = choices("cfm://bookmark/501");
        assertEquals(4, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.set(2030, Calendar.OCTOBER, 12, 9, 50);
        assertEquals(at.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        assertEquals("{\"501\":1}", alarmPref());

        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(home.getSystemService(NotificationManager.class)).getNotification(AlarmReceive.mId);
        assertEquals("[10:00] Keynote: Medicine in 2030, Hall A", n.extras.getString(Notification.EXTRA_TEXT));

        // Removing the bookmark cancels the alarm and drops the session from the stored map.
        assertTrue(AppFlow.click(web, "cfm://del-bookmark/501"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("{}", alarmPref());
    }

    @Test
    public void pastSessionGetsNoAlarmAndUnknownSessionShowsError() {
        // Choice 0 for session 502, which has already passed, sets no alarm. The unknown session
        // 999 shows the server's error text in a dialog that has no list.
        shadowOf(choices("cfm://bookmark/502").getListView()).performItemClick(0);
        AlertDialog dialog = choices("cfm://bookmark/999");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("{}", alarmPref());
        assertNull(dialog.getListView());
        assertEquals("404 Not Found", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void bridgesAndConsoleDriveThePage() {
        // The login link carries URL-encoded JSON, which is stored decoded. The name holds both a
        // single quote and an escaped double quote, to exercise escaping.
        assertTrue(AppFlow.click(web, "cfm://loginOk/%7B%22n%22%3A%22O'Neil%5C%22%7D"));
        assertEquals("{\"n\":\"O'Neil\\\"}", BudUtil.getShareValue(home, "UserInfo"));
        ((Act_Home.AndroidGetUserInfo) page.getJavascriptInterface("android_info")).userInfo();
        ShadowLooper.idleMainLooper();
        // When the info is handed back into the page, the single quote is escaped and the
        // backslash is doubled. That way the JSON survives as one quoted JavaScript string
        // argument.
        assertEquals("javascript:getUserInfo('{\"n\":\"O\\'Neil\\\\\"}')", page.getLastEvaluatedJavascript());

        page.pushEntryToHistory(base);
        page.pushEntryToHistory(base + "/agendaList");
        page.pushEntryToHistory(base + "/agenda/all");
        ((Act_Home.AndroidHome) page.getJavascriptInterface("android_home")).home();
        ShadowLooper.idleMainLooper();
        assertEquals(base, web.getUrl());
        assertFalse(web.canGoBack());
        page.pushEntryToHistory(base);
        page.pushEntryToHistory(base + "/agenda/3");
        // A console message of home, padded with spaces, does the same, so the text is trimmed
        // before it is matched.
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage(" home ", "", 1, ConsoleMessage.MessageLevel.LOG));
        ShadowLooper.idleMainLooper();
        assertEquals(base, web.getUrl());

        web.clearHistory();
        page.pushEntryToHistory(base + "/agenda/all");
        ((Act_Home.AndroidBack) page.getJavascriptInterface("android_back")).back();
        ShadowLooper.idleMainLooper();
        assertEquals(base + "/agendaList", page.getLastLoadedUrl());

        // A console message in the form open('…') opens the map view with the address that sits
        // inside the quotes.
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("open('https://maps.google.com/?q=3')", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("https://maps.google.com/?q=3", shadowOf(home).getNextStartedActivity().getStringExtra("map"));

        // The keyboard is shown first, with the WebView focused, so that setKeyboardDown has
        // something to hide.
        shadowOf(home).setCurrentFocus(web);
        InputMethodManager imm = home.getSystemService(InputMethodManager.class);
        imm.showSoftInput(web, 0);
        ((Act_Home.AndroidBridge) page.getJavascriptInterface("android")).setKeyboardDown();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void backKeyClosesPopoverAndLoginWalksAgendaAndAsksBeforeFinishing() {
        AppFlow.click(web, "cfm://loginPopShow");
        AppFlow.click(web, "cfm://popupShow");
        // Back closes the open layers one at a time, the popover before the login, by running page
        // scripts while the address stays at base.
        assertEquals(base + " javascript:closePopover()", back());
        assertEquals(base + " javascript:hideLogin()", back());
        for (String flag : new String[]{"popupShow", "popupClose", "loginPopShow", "loginPopClose"}) {
            AppFlow.click(web, "cfm://" + flag);
        }
        page.pushEntryToHistory(base);
        page.pushEntryToHistory(base + "/agenda/all");
        page.pushEntryToHistory(base + "/agenda/12");
        // From a single agenda item, back goes to the full agenda. On the full agenda, back runs
        // hideAgenda instead of leaving the page.
        assertTrue(back().startsWith(base + "/agenda/all "));
        assertEquals(base + "/agenda/all javascript:hideAgenda()", back());

        web.clearHistory();
        // From a category page, back walks in turn to the full agenda, the agenda list and base.
        page.pushEntryToHistory(base + "/agenda/category/4");
        assertTrue(back().startsWith(base + "/agenda/all "));
        assertTrue(back().startsWith(base + "/agendaList "));
        assertTrue(back().startsWith(base + " "));
        assertFalse(web.canGoBack());
        // With no history left, back asks before quitting, and the home finishes only after the
        // positive button is pressed.
        back();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.msg_finish), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(home.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }
}
