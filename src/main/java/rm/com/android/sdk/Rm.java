/*
 * Holds the ad unit kinds; BANNER is the only one.
 */
package rm.com.android.sdk;

public class Rm {

    public enum AdUnit {
        BANNER
    }
}
