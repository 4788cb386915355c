/*
 * Starts and stops location tracking through LocationManager. start and changeTrackingMode store
 * state in TSConfig and call requestUpdates, which always removes the current listener first. It
 * then checks the fine-location permission and a provider before registering a new Listener on the
 * main looper. For each fix the Listener receives, it adds the distance from the previous fix to
 * the odometer, posts the fix on EventBus and may store it, and it passes the first fix to the
 * optional callback. The static listener and lastLocation are guarded by the class monitor.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the device's location through LocationManager: continuous updates in tracking mode 1,
 * a single location in mode 0 (geofences only). Each location moves the odometer, is posted
 * on EventBus and is stored as the config allows.
 */
public class TrackingService {
    /** onError code: the app lacks the location permission. */
    public static final int ERROR_PERMISSION_DENIED = 1;
    /** onError code: location is off, or no provider is enabled. */
    public static final int ERROR_PROVIDER_UNAVAILABLE = 2;
    /**
     * Minimum time between continuous updates, one second; the minimum distance is 0, so fixes
     * arrive even when the device is not moving.
     */
    private static final long INTERVAL_MS = 1000;

    private static Listener listener;
    /**
     * The previous fix for the odometer; stop sets it to null, so the first fix after a restart
     * adds nothing.
     */
    private static Location lastLocation;

    public static void start(Context context, TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Set before the request, so it stays true even when requestUpdates ends in onError.
        config.setEnabled(true);
        requestUpdates(context, config.getTrackingMode(), callback);
    }

    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        requestUpdates(context, trackingMode, callback);
    }

    public static void stop(Context context) {
        removeUpdates(context);
        synchronized (TrackingService.class) {
            lastLocation = null;
        }
        TSConfig.getInstance(context).setEnabled(false);
    }

    /** Asks for locations in the given tracking mode, replacing an earlier request; the first location goes to the callback, if any. */
    public static synchronized void requestUpdates(Context context, int trackingMode, TSLocationCallback callback) {
        // Removing first keeps a single listener across repeated starts and mode changes, and
        // leaves none registered when a check below fails.
        removeUpdates(context);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TSLog.logger.warn(TSLog.warn("Location permission denied"));
            if (callback != null) {
                callback.onError(ERROR_PERMISSION_DENIED);
            }
            return;
        }
        String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        if (provider == null) {
            TSLog.logger.warn(TSLog.warn("No location provider is enabled"));
            if (callback != null) {
                callback.onError(ERROR_PROVIDER_UNAVAILABLE);
            }
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The listener keeps the application context rather than the caller's.
        listener = new Listener(context.getApplicationContext(), callback);
        if (trackingMode == 1) {
            locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, listener, Looper.getMainLooper());
        } else {
            // The one-shot listener stays in the field until the next requestUpdates or stop
            // removes it.
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        }
    }

    /**
     * A static synchronized method locks TrackingService.class, the same monitor the listener uses
     * for lastLocation.
     */
    public static synchronized void removeUpdates(Context context) {
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }

    private static class Listener implements LocationListener {
        private final Context context;
        private TSLocationCallback callback;

        Listener(Context context, TSLocationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            TSConfig config = TSConfig.getInstance(context);
            synchronized (TrackingService.class) {
                if (lastLocation != null) {
                    // distanceTo gives metres; two fixes 0.001 degrees of latitude apart, as in
                    // the tests, add about 111 m.
                    config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
                }
                lastLocation = location;
            }
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
            // Posted before the persist check, so subscribers get every fix, whether it is stored
            // or not.
            EventBus.getDefault().post(tsLocation);
            if (config.shouldPersist(tsLocation) && config.getPersist()) {
                LocationDAO.getInstance(context).persist(tsLocation);
            }
            if (callback != null) {
                TSLocationCallback first = callback;
                // Cleared before the call, so only the first fix reaches the callback.
                callback = null;
                first.onLocation(tsLocation);
            }
        }
    }
}
