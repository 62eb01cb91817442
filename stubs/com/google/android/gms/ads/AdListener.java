/*
 * Stand-in for com.google.android.gms.ads.AdListener of the AdMob library; the ad service is not
 * rebuilt. Own code written from the app's callers.
 */
package com.google.android.gms.ads;

/**
 * Told, on the main thread, when an ad has loaded.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
