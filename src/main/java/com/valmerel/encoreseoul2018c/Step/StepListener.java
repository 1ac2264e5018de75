package com.valmerel.encoreseoul2018c.Step;

/***
 This custom Listener interface implements a method that can be called whenever a step is detected.
 */
public interface StepListener {
    /**
     * Called once per detected step. StepCheckService adds 1 per call.
     */
    void step(long timeNs);
}
