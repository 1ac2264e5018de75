package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmerel.encoreseoul2018c.Beacon.UI.Act_Promotion;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class StampTourTest {

    /**
     * Initialisation order matters: the backend is started before Home, and the token is read from
     * Home's stored UserInfo after startHome has run.
     */
    private final EventBackend backend = EventBackend.start();
    private final Act_Home home = AppFlow.startHome();
    private final String token = BudUtil.getShareValue(home, "UserInfo");

    /**
     * Visits are added to the same backend on every call, so they accumulate; in the first test
     * the second call brings the total to four.
     */
    private Act_Promotion openTour(String... visited) {
        for (String id : visited) {
            backend.addVisit(token, id);
        }
        AppFlow.click(Act_Home.webView, "cfm://promotion");
        return AppFlow.follow(home, Act_Promotion.class);
    }

    /**
     * Returns the resource id the view's background was created from, so it can be compared with
     * R.drawable constants.
     */
    private static int bg(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Same lookup for the confirm button's image, telling fin_button_0 (unsent) from fin_button_1
     * (sent).
     */
    private static int src(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.iv_confirmed)).getDrawable()).getCreatedFromResId();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void visitedPromotionsStampAndFourStampsShowTheForm() {
        // With two visits, only donga and ildong get their stamp backgrounds, daewoong stays
        // unvisited and the completion panel stays hidden.
        Act_Promotion tour = openTour("donga", "ildong");
        assertTrue(AppFlow.waitFor(() -> bg(tour, R.id.iv_donga) == R.drawable.stamp_tour_background_03_b));
        assertEquals(R.drawable.stamp_tour_background_26_b, bg(tour, R.id.iv_ildong));
        assertEquals(R.drawable.stamp_tour_unvisited, bg(tour, R.id.iv_daewoong));
        assertEquals(View.GONE, tour.findViewById(R.id.rl_complete).getVisibility());

        // Two more visits make four, which shows the completion panel with the button still in its
        // unsent image.
        Act_Promotion four = openTour("daewoong", "takeda");
        assertTrue(AppFlow.waitFor(() -> four.findViewById(R.id.rl_complete).getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.stamp_tour_background_16_b, bg(four, R.id.iv_daewoong));
        assertEquals(R.drawable.stamp_tour_background_13_b, bg(four, R.id.iv_takeda));
        assertEquals(R.mipmap.stamp_tour_fin_button_0, src(four));
    }

    @Test
    public void registrationCodeIsRequiredThenSentAndMarkedFinished() {
        Act_Promotion tour = openTour("donga", "daewoong", "ildong", "takeda");
        assertTrue(AppFlow.waitFor(() -> tour.findViewById(R.id.rl_complete).getVisibility() == View.VISIBLE));
        View button = tour.findViewById(R.id.iv_confirmed);
        // Clicking with an empty code shows the registrationNo dialog and leaves the button image
        // unchanged.
        button.performClick();
        assertEquals(tour.getString(R.string.registrationNo), message());
        assertEquals(R.mipmap.stamp_tour_fin_button_0, src(tour));

        ((EditText) tour.findViewById(R.id.et_input)).setText("R-2018");
        // With a code entered, the image switches to fin_button_1 at once. The success dialog
        // appears only after the backend answers, and FINISH_STAMP_TOUR is then stored as "TRUE".
        button.performClick();
        assertEquals(R.mipmap.stamp_tour_fin_button_1, src(tour));
        assertTrue(AppFlow.waitFor(() -> message().equals(tour.getString(R.string.beacons_ok))));
        assertEquals("TRUE", BudUtil.getShareValue(tour, "FINISH_STAMP_TOUR"));
        // The backend's record for this token shows the event, the device and the entered code
        // that the app sent.
        Map<String, String> sent = backend.apptour.get(token);
        assertEquals("encoreseoul2018c", sent.get("event"));
        assertEquals("Android", sent.get("device"));
        assertEquals("R-2018", sent.get("registrationCode"));
    }

    @Test
    public void registeredCodeIsShownLocked() {
        // Seeds a registration before the tour opens. With no visits at all, the screen must still
        // show the code filled in, the input and button disabled, the panel visible and the sent
        // image.
        Map<String, String> code = new HashMap<>();
        code.put("event", "encoreseoul2018c");
        code.put("token", token);
        code.put("registrationCode", "R-77");
        backend.apptour.put(token, code);
        Act_Promotion tour = openTour();
        EditText input = (EditText) tour.findViewById(R.id.et_input);
        assertTrue(AppFlow.waitFor(() -> input.getText().toString().equals("R-77")));
        assertFalse(input.isEnabled());
        assertFalse(tour.findViewById(R.id.iv_confirmed).isEnabled());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.rl_complete).getVisibility());
        assertEquals(R.mipmap.stamp_tour_fin_button_1, src(tour));
    }
}
