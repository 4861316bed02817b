/* Stand-in for play-services-ads (not served on the registries here, and an ad service): nothing to set up. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
