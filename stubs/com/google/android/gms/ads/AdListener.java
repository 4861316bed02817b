/* Stand-in for play-services-ads' AdListener (see MobileAds here). */
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only onAdClosed exists here; play-services-ads' AdListener has more callbacks.
     */
    public void onAdClosed() {
    }
}
