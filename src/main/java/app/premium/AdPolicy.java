/*
 * Keeps the ad choice in one static flag shared by the whole process; it is not stored here and is
 * false until set.
 */
package app.premium;

/**
 * Whether ads are shown. MainActivity sets it from the saved purchase state at start, and the
 * billing screens set it when the purchase state changes.
 */
public class AdPolicy {
    private static boolean adsRemoved;

    public static boolean isAdFree() {
        return adsRemoved;
    }

    public static void setAdsRemoved(boolean removed) {
        adsRemoved = removed;
    }
}
