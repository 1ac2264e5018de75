/*
 * String constants naming two registration states, shared as keys.
 */
package com.valmerel.encoreseoul2018c.GCM;

public class QuickstartPreferences {
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
}
