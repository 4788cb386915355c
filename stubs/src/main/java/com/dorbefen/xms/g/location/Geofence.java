/*
 * Stand-in for the device location services adapter's Geofence, which cannot be had here:
 * only the members this library calls.
 */
package com.dorbefen.xms.g.location;

public class Geofence {
    private final String requestId;

    public Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static int getGEOFENCE_TRANSITION_ENTER() {
        return 1;
    }

    public static int getGEOFENCE_TRANSITION_EXIT() {
        return 2;
    }

    public static int getGEOFENCE_TRANSITION_DWELL() {
        return 4;
    }
}
