/*
 * Stand-in for com.google.android.gms.ads.AdView, the AdMob banner; the ad service is not rebuilt.
 * Own code written from the app's callers: empty like a banner that has no ad yet, then, once a
 * load is reported, a plain grey strip with the word "Ad" on it. Nothing is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    /** A real load takes a while; the app lays out its screen before it is reported. */
    private static final long LOAD_MILLIS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * The load is reported later on the main thread, as a real one would be, to the listener set
     * by then.
     */
    public void loadAd(AdRequest adRequest) {
        // No check here; the AdMob AdView throws IllegalStateException if its ad size or ad unit
        // id is unset.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(Color.LTGRAY);
                setTextColor(Color.BLACK);
                setText("Ad");
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        }, LOAD_MILLIS);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }
}
