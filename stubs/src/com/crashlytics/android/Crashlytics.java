package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (crash reporting is a service that is not rebuilt here): does nothing.
 */
public class Crashlytics {
}
