/*
 * Answers which location provider is usable. It checks the master location switch first, then GPS
 * before network, so GPS wins when both are on.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

/** Reads which location provider the device offers. */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TSLocationManager(application);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
    }

    /** The best enabled provider, gps before network; null when location is off or none is enabled. */
    public String getCurrentLocationProvider() {
        // LocationManager.isLocationEnabled needs API level 28 or later.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            return null;
        }
        // The order decides the result: with GPS and network both enabled, gps is returned, and no
        // other provider is considered.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }
}
