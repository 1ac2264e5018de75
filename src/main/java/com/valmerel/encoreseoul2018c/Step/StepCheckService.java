/*
 * Background service that counts steps from the accelerometer and uploads the running total on a
 * timer. Each accelerometer event goes to a StepDetector, which calls step on this service for
 * every detected step. onStartCommand registers the sensor, restores the saved count from shared
 * preferences and starts a runnable. Every DELAY_TIME minutes that runnable posts numSteps if a
 * stored USER_GCM value exists and the count differs from the last one sent. Only a successful
 * post saves the count and updates sendStep.
 */
package com.valmerel.encoreseoul2018c.Step;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.valmerel.encoreseoul2018c.Imp_API;
import com.valmerel.encoreseoul2018c.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StepCheckService extends Service implements SensorEventListener, StepListener {
    /**
     * Upload interval in minutes; the runnable multiplies it by 60000 ms.
     */
    public static final int DELAY_TIME = 1;

    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private StepDetector simpleStepDetector;

    /**
     * Running total: seeded from USER_STEP on each start command and incremented by step.
     */
    private int numSteps;
    /**
     * Last count the server accepted; it starts at 0, so a restored nonzero count is posted on the
     * first tick, and an unchanged count is not posted again.
     */
    private int sendStep;

    @Override
    public void onCreate() {
        super.onCreate();
        // get sensor manager on starting the service
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // accelerometer
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        simpleStepDetector = new StepDetector();
        // The detector reports each step back through this service's step method.
        simpleStepDetector.registerListener(this);

    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The fastest sampling rate gives the detector the densest stream of readings.
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);

        String step = BudUtil.getShareValue(getApplicationContext(), BudUtil.USER_STEP);
        // getShareValue returns an empty string for a missing key, so the count stays as it is; a
        // non-numeric stored value would throw NumberFormatException here.
        if (step != null && step.length() > 0) {
            numSteps = Integer.parseInt(step);
        }

        // Removing any pending run before posting keeps a single upload loop, even when the
        // service is started several times.
        mDHandler.removeCallbacks(mDRunnable);
        mDHandler.post(mDRunnable);

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Only the in-memory count is reset; the saved USER_STEP value is what the next start
            // restores.
            numSteps = 0;
        }
        // Stops the upload loop so it does not keep rescheduling after the service is gone.
        mDHandler.removeCallbacks(mDRunnable);

    }


    @Override
    @SuppressWarnings("deprecation")
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            simpleStepDetector.updateAccel(
                    sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void step(long timeNs) {
        // Counted in memory only; it is saved to preferences after a successful upload.
        numSteps++;
        Log.d("STEP", "current stpes : " + numSteps);
    }


    /**
     * The Handler is bound to the looper of the thread that creates the service, so the runnable
     * runs on that thread.
     */
    private final Handler mDHandler = new Handler();
    private final Runnable mDRunnable = new Runnable() {
        @Override
        public void run() {

            // While USER_GCM is empty nothing is posted, but the loop still reschedules and checks
            // again on the next tick.
            if (BudUtil.getShareValue(getApplicationContext(), BudUtil.USER_GCM).length() > 0) {
                if (sendStep != numSteps) {
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(BudUtil.API_URL)
                            .setLogLevel(RestAdapter.LogLevel.BASIC)
                            .build();
                    // Snapshot, so the callback saves the value that was actually sent even if
                    // steps arrive while the request is in flight.
                    final int postStep = numSteps;

                    restAdapter.create(Imp_API.class).postStepCount(BudUtil.EVENT_CODE, BudUtil.getShareValue(getApplicationContext(), BudUtil.USER_GCM), postStep, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            // Saves the count, then marks it as sent; on failure both stay
                            // unchanged, so the next tick retries the upload.
                            BudUtil.setShareValue(getApplicationContext(), BudUtil.USER_STEP, Integer.toString(postStep));
                            sendStep = postStep;
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
            }

            // Reschedules on every run whatever happened above; with DELAY_TIME 1 the wait is 1000
            // * 60 * 1 = 60000 ms.
            mDHandler.postDelayed(this, 1000 * 60 * DELAY_TIME);
        }
    };


}
