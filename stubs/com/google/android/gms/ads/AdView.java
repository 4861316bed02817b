/* Stand-in for play-services-ads' banner AdView (see MobileAds here): a plain grey placeholder. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    /**
     * Nothing is fetched or shown, unlike AdView, which loads a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
