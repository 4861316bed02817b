/* Stand-in for play-services-ads' AdRequest (see MobileAds here): a request that asks for nothing. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The device id is dropped, so every request is the same.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
