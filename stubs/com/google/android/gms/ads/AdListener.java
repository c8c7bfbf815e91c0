// Stand-in for Google Mobile Ads' AdListener: callbacks an ad makes; only onAdLoaded is used.
package com.google.android.gms.ads;

/**
 * Unlike the library's AdListener, this one declares only onAdLoaded.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
