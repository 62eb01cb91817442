/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash-reporting kit; the service is not
 * rebuilt, so nothing is reported. Own code written from the app's callers.
 */
package com.crashlytics.android;

/**
 * The kit handed to Fabric.with at start.
 */
public class Crashlytics {
}
