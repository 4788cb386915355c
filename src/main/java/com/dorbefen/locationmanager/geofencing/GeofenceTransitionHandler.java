/*
 * Processes one geofence transition as soon as the object is constructed. It works out whether the
 * transition is an enter, exit or dwell, plays a debug sound and logs a boxed list of the
 * triggering geofence IDs. Next it adds odometer, battery, charging and moving values to the
 * triggering Location's extras and posts a TSLocation for it on the default EventBus. For each
 * triggering geofence that GeofenceDAO knows, it builds a GeofenceEvent, persists that event's
 * location and then posts the event. Each persistence outcome and each unknown geofence schedules
 * a stop of the background task identified by taskId.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.storage.StorageChecker;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/** 
 * Handles a <code>GeofencingEvent</code>: logs it, annotates and posts the triggering location,
 * then posts one <code>GeofenceEvent</code> per triggered geofence.
 */
public class GeofenceTransitionHandler {
    public static String TAG = Application.decode("");

    private final Context context;
    /**
     * Identifies the background task that BackgroundTaskManager is told to stop once the handling
     * is done.
     */
    private final int taskId;

    /**
     * All the work runs inside the constructor, so both fields must be assigned before
     * handleGeofenceEvent is called, because the delayed stop callbacks read them.
     */
    public GeofenceTransitionHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    /**
     * The Handler is bound to the main looper, so the stop runs on the main thread after delay
     * milliseconds whatever thread calls this. Each call schedules its own separate stop.
     */
    private void stopTaskDelayed(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Changes the Location's extras in place, creating a Bundle when there is none, and writes it
     * back with setExtras so later code in handleGeofenceEvent can read it.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));
        float odometerMeters = config.getOdometer();
        extras.putFloat(Application.decode(""), odometerMeters);
        // Read the sticky battery broadcast (no receiver is registered).
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        if (batteryStatus != null) {
            // The level is divided by the scale to give a fraction, for example a level of 45 on a
            // scale of 100 gives 0.45. The cast to float comes before the division, so integer
            // division does not truncate the result to 0.
            float batteryLevel = (float) batteryStatus.getIntExtra(Application.decode(""), -1) / batteryStatus.getIntExtra(Application.decode(""), -1);
            extras.putFloat(Application.decode(""), batteryLevel);
            int status = batteryStatus.getIntExtra(Application.decode(""), -1);
            // A full battery is counted as charging as well as one that is actively charging.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.decode(""), isCharging);
        }
        location.setExtras(extras);
    }
    /**
     * Persists the geofence location if configured to do so, otherwise stops the background task after a delay.
     *
     * @param location the location to persist
     */
    private void persistLocation(TSLocation location)   {
        TSConfig config = TSConfig.getInstance(context);

        // Nothing is persisted when no records may be.
        if (!config.shouldPersist(location) || config.getMaxRecordsToPersist() == 0) {
            stopTaskDelayed(1000);
            return;
        }

        // A PersistEvent subscriber takes over persisting the location.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // If the storage check fails, only a warning is logged and no event is posted. Control
            // then falls through to the stop at the end of the method.
            if (StorageChecker.getInstance().canPersist(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
        } else {
            // No event-listener.  Use internal SQLite persistence.
            if ((config.getMaxDaysToPersist() == 0) || (!config.getPersist())) {
                stopTaskDelayed(1000);
                return;
            }

            boolean success = LocationDAO.getInstance(context).persist(location);
            if (success) {
                // With auto-sync on, the stop is scheduled only from the sync callbacks, whether
                // the sync succeeds or fails, so the task stays alive while the sync runs. The
                // return skips the final stop.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override public void onSuccess(List<LocationModel> locations) {
                            stopTaskDelayed(1000);
                        }
                        @Override public void onFailure(String error) {
                            stopTaskDelayed(1000);
                        }
                    });
                    return;
                }
            } else {
                // A failed insert is only logged, and the stop below is still scheduled.
                TSLog.logger.error(TSLog.error(Application.decode("") + location));
            }
        }
        // This is reached after posting to a subscriber, after a warning about storage, after a
        // successful insert without auto-sync, and after a failed insert.
        stopTaskDelayed(1000);
    }

    /**
     * Processes the given <code>GeofencingEvent</code>.
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        // A transition that matches none of the three constants keeps these starting values.
        String locationSource = Application.decode("");
        int transition = event.getGeofenceTransition();
        String action = "";
        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            locationSource = Application.decode("");
            action = Application.decode("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            locationSource = Application.decode("");
            action = Application.decode("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            locationSource = Application.decode("");
            action = Application.decode("");
        }
        TSMediaPlayer.getInstance().debug(context, action);

        StringBuilder sb = new StringBuilder()
            .append(TSLog.header(Application.decode("") + locationSource));
        // Adds one log row per triggering geofence request ID.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decode(""));

        TSLog.logger.info(sb.toString());

        Location geofenceLocation = event.getTriggeringLocation();
        // After this call the Location holds a Bundle, so getExtras below returns one that can
        // take the extra values.
        this.addLocationExtras(geofenceLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);

        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        Bundle extras = geofenceLocation.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decode(""), isMoving);
        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);

        // fire an event for the raw location.
        EventBus.getDefault().post(
                new TSLocation(context,
                        geofenceLocation,
                        ActivityRecognitionService.getMostProbableActivity(),
                        locationManager.getCurrentLocationProvider())
        );

        // Fire event for each triggered geofence, one by one.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A request ID with no stored geofence is logged and skipped, and a task stop is still
            // scheduled for it.
            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                stopTaskDelayed(1000);
                continue;
            }

            TSLocation tsGeofenceLocation = new TSLocation(context, geofenceLocation, ActivityRecognitionService.getMostProbableActivity());
            GeofenceEvent tsEvent = new GeofenceEvent(event, tsgeofence, tsGeofenceLocation);
            // The location is persisted before the GeofenceEvent is posted, so persistence and its
            // stop scheduling begin before subscribers receive the event.
            this.persistLocation(tsEvent.getLocation());
            EventBus.getDefault().post(tsEvent);
        }
    }
}
