/*
 * Stand-in for the device location services adapter's LocationRequest, which cannot be had here:
 * only the priority constants this library reads.
 */
package com.dorbefen.xms.g.location;

public class LocationRequest {
    public static int getPRIORITY_HIGH_ACCURACY() {
        return 100;
    }

    public static int getPRIORITY_BALANCED_POWER_ACCURACY() {
        return 102;
    }

    public static int getPRIORITY_LOW_POWER() {
        return 104;
    }

    public static int getPRIORITY_NO_POWER() {
        return 105;
    }
}
