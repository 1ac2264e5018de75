package com.valmerel.encoreseoul2018c.Step;

/***
 Detects steps in accelerometer samples: the acceleration along a running estimate of gravity is
 smoothed, and each upward crossing of a threshold, at least STEP_DELAY_NS after the last one,
 counts as a step.
 */
public class StepDetector {

    private static final int GRAVITY_SAMPLES = 800;
    private static final int SMOOTH_SAMPLES = 10;
    private static final float STEP_THRESHOLD = 8f;
    /**
     * 250 ms in nanoseconds, which caps counted steps at four per second.
     */
    private static final long STEP_DELAY_NS = 250000000;

    private float[][] gravitySamples = new float[3][GRAVITY_SAMPLES];
    private int gravityCount = 0;
    private float[] smoothSamples = new float[SMOOTH_SAMPLES];
    private int smoothCount = 0;
    private float lastEstimate = 0;
    private long lastStepTimeNs = 0;

    private StepListener listener;

    public void registerListener(StepListener listener) {
        this.listener = listener;
    }

    public void updateAccel(long timeNs, float x, float y, float z) {
        float[] accel = new float[]{x, y, z};

        // running estimate of gravity: the mean of the latest samples on each axis
        int filled = Math.min(++gravityCount, GRAVITY_SAMPLES);
        float[] gravity = new float[3];
        for (int i = 0; i < 3; i++) {
            // filled stops at 800, so until the buffer fills, the mean divides only by the samples
            // taken, and unused slots hold zero. For example, after 3 samples the sum of 3 values
            // is divided by 3.
            gravitySamples[i][gravityCount % GRAVITY_SAMPLES] = accel[i];
            gravity[i] = SensorFilter.sum(gravitySamples[i]) / filled;
        }
        float gravityNorm = SensorFilter.norm(gravity);
        // A zero gravity estimate cannot be normalized, so the sample is dropped.
        if (gravityNorm == 0) {
            return;
        }

        // acceleration along gravity, less gravity itself
        float along = SensorFilter.dot(SensorFilter.normalize(gravity), accel) - gravityNorm;
        smoothSamples[smoothCount++ % SMOOTH_SAMPLES] = along;
        // The sum, not the mean, of the last 10 values, so threshold 8 means an average of 0.8
        // across them. Before 10 samples, the empty slots add zero.
        float estimate = SensorFilter.sum(smoothSamples);

        if (estimate > STEP_THRESHOLD && lastEstimate <= STEP_THRESHOLD
                && timeNs - lastStepTimeNs > STEP_DELAY_NS) {
            lastStepTimeNs = timeNs;
            if (listener != null) {
                listener.step(timeNs);
            }
        }
        // Updated even when the delay blocks a step, so a crossing within 250 ms of the last step
        // is lost, not postponed.
        lastEstimate = estimate;
    }
}
