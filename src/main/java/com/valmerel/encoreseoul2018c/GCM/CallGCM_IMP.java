/*
 * Callback contract through which an implementer receives one string value.
 */
package com.valmerel.encoreseoul2018c.GCM;

public interface CallGCM_IMP {
    void getGCM(String gcm);
}
