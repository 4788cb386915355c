/*
 * Stand-in for the device location services adapter's DetectedActivity, which cannot be had here:
 * only the activity type constants this library reads.
 */
package com.dorbefen.xms.g.location;

public class DetectedActivity {
    public static int getIN_VEHICLE() {
        return 0;
    }

    public static int getON_BICYCLE() {
        return 1;
    }

    public static int getON_FOOT() {
        return 2;
    }

    public static int getWALKING() {
        return 7;
    }

    public static int getRUNNING() {
        return 8;
    }
}
