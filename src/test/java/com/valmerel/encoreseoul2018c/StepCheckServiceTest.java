/*
 * Runs StepCheckService against a shadow accelerometer and EventBackend's steps map. The service
 * is built from the intent Home started and begins from the stored USER_STEP count, which it
 * posts. After a run of walking samples and one minute of main-looper time, it must post and store
 * the updated count. Once the service is destroyed, it must post nothing further and leave the
 * stored count alone.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.valmerel.encoreseoul2018c.Step.StepCheckService;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import backend.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class StepCheckServiceTest {

    /**
     * Sensor timestamp in nanoseconds, advanced by 10 ms per sample and never reset within a test,
     * so timestamps keep rising across feed calls.
     */
    private long timeNs;

    /**
     * Sends seconds*100 samples at 100 Hz. Each sample's magnitude is 9.81 plus amplitude times a
     * 2 Hz sine, split 0.6/0.8 across x and z so the vector length equals that value. For example,
     * 10 s at amplitude 3 gives 1000 samples and 20 oscillations, and the test expects the count
     * to move from 100 to 120.
     */
    private void feed(SensorManager manager, Sensor sensor, double seconds, double amplitude) {
        for (int i = 0; i < seconds * 100; i++, timeNs += 10000000) {
            float along = (float) (9.81 + amplitude * Math.sin(2 * Math.PI * 2 * timeNs / 1e9));
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setTimestamp(timeNs).setValues(new float[]{0.6f * along, 0, 0.8f * along}).build());
        }
    }

    @Test
    public void walkingStepsArePostedEachMinuteFromTheStoredCount() throws InterruptedException {
        EventBackend backend = EventBackend.start();
        Act_Home home = AppFlow.startHome();
        Intent intent = shadowOf(home).getNextStartedService();
        SensorManager manager = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(sensor);
        // Seeds the stored count that the service must post first.
        BudUtil.setShareValue(home, BudUtil.USER_STEP, "100");
        Robolectric.buildService(StepCheckService.class, intent).create().startCommand(0, 1);
        String token = BudUtil.getShareValue(home, BudUtil.USER_GCM);
        // Polls for up to 500 × 20 ms, that is 10 s, for the first post to reach the backend.
        for (int i = 0; i < 500 && !backend.steps.containsKey(token); i++) {
            Thread.sleep(20); // the main looper stays still: the answer to this post waits while the user walks
        }
        assertEquals(100, (int) backend.steps.get(token));

        // Still, then walking, then still again, so that only the middle 10 s carry motion.
        feed(manager, sensor, 5, 0);
        feed(manager, sensor, 10, 3);
        feed(manager, sensor, 5, 0);
        // Advances one minute so the periodic post runs with the new count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppFlow.waitFor(() -> "120".equals(BudUtil.getShareValue(home, BudUtil.USER_STEP)));
        assertEquals("120", BudUtil.getShareValue(home, BudUtil.USER_STEP));
        assertEquals(120, (int) backend.steps.get(token));

        // With no new samples, another minute must bring no POST /m/event within a 1 s wait.
        backend.requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(backend.awaitRequest("POST /m/event", 1000));
    }

    @Test
    public void destroyedServiceStopsPostingAndKeepsTheStoredCount() throws InterruptedException {
        EventBackend backend = EventBackend.start();
        Act_Home home = AppFlow.startHome();
        BudUtil.setShareValue(home, BudUtil.USER_STEP, "100");
        ServiceController<StepCheckService> service = Robolectric.buildService(StepCheckService.class,
                shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
        BudUtil.setShareValue(home, BudUtil.USER_STEP, ""); // the answer to the first post stores it again
        assertTrue(AppFlow.waitFor(() -> "100".equals(BudUtil.getShareValue(home, BudUtil.USER_STEP))));
        // After destroy, a minute of looper time must bring no post and must leave the stored
        // count at "100".
        service.destroy();
        backend.requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(backend.awaitRequest("POST /m/event", 1000));
        assertEquals("100", BudUtil.getShareValue(home, BudUtil.USER_STEP));
    }
}
