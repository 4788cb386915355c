package com.dorbefen.locationmanager.availability;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dorbefen.locationmanager.location.TSLocationManager;

/** Checks that a location provider is on, and asks the user to turn one on when none is. */
public class ProviderChecker {
    /**
     * True only when location is on and gps or network is enabled.
     */
    public static boolean isAvailable(Context context) {
        return TSLocationManager.getInstance(context).getCurrentLocationProvider() != null;
    }

    /** Opens the system's location-source settings when no provider is available. */
    public static void checkAvailable(Context context) {
        if (!isAvailable(context)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed to start an activity from a non-activity context, such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
