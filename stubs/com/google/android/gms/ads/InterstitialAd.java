/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd, the AdMob full-screen ad; the ad service
 * is not rebuilt. Own code written from the app's callers: a load is reported to the listener, and
 * show() puts nothing over the app, it only logs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * The load is reported later on the main thread, as a real one would be, to the listener set
     * by then.
     */
    public void loadAd(AdRequest adRequest) {
        // No check here; the AdMob InterstitialAd throws IllegalStateException when loadAd comes
        // before setAdUnitId.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Each loaded ad is shown once; nothing is drawn.
     */
    public void show() {
        if (mLoaded) {
            mLoaded = false;
            Log.i(TAG, "interstitial " + mAdUnitId + " shown (placeholder, nothing drawn)");
        } else {
            Log.i(TAG, "interstitial " + mAdUnitId + " not loaded yet");
        }
    }
}
