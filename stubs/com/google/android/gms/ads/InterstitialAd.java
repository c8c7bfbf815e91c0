// Stand-in for Google Mobile Ads' InterstitialAd: loading succeeds at once (onAdLoaded is posted
// to the main looper), showing displays nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        // isLoaded becomes true at once, before the callback runs; the library waits until the ad
        // arrives.
        mLoaded = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null)
                mListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** Shows nothing; an interstitial is shown once, so it is no longer loaded afterwards. */
    public void show() {
        mLoaded = false;
    }
}
