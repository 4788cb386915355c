/*
 * Gives the app one entry point over tracking, pace, the geofence store and upload. Its methods
 * read or write the shared TSConfig, GeofenceDAO and LocationDAO singletons and report through a
 * callback; every method except sync runs on the caller's thread. sync hands its work to the
 * single-thread executor, so syncs run one at a time in the order they are submitted. A sync reads
 * the stored locations, posts them as one JSON body, and deletes exactly those rows, and only
 * after a 2xx status.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.database.SQLException;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The library's API: tracking, pace, schedule, geofences, sync and log, one instance per app. */
public class BackgroundGeolocation {
    /**
     * A single worker thread, so tasks submitted here, such as two syncs, run one after the other
     * and never overlap.
     */
    private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private static BackgroundGeolocation instance;

    private final Context context;

    /** The one shared executor on which commands, uploads and syncs run. */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Rebuilt when called with a Context whose application context differs from the one held,
        // so the instance always keeps an application context rather than an activity's.
        if (instance == null || instance.context != application) {
            instance = new BackgroundGeolocation(application);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /** POSTs the body to the url; returns the HTTP status. */
    public static int post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // try-with-resources closes the body stream before getResponseCode waits for the
            // reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Runs on success and on an IOException alike, so the connection is released in both
            // cases.
            connection.disconnect();
        }
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        callback.onSuccess();
    }

    /** While tracking locations, moving asks for location updates and stationary removes them. */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setIsMoving(isMoving);
        // Location requests change only while enabled and in mode 1; otherwise the pace is just
        // recorded in the config.
        if (config.getEnabled() && config.getTrackingMode() == 1) {
            if (isMoving) {
                TrackingService.requestUpdates(context, 1, null);
            } else {
                TrackingService.removeUpdates(context);
            }
        }
        callback.onSuccess();
    }

    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        try {
            GeofenceDAO.getInstance(context).create(geofence);
        } catch (JSONException e) {
            // Only a JSONException is caught here; an SQLException from replaceOrThrow reaches the
            // caller.
            TSLog.logger.error(TSLog.error("Geofence not added: " + e.getMessage()));
        }
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        try {
            // Stops at the first geofence that fails; those created before it stay stored, and
            // only onFailure is called.
            for (TSGeofence geofence : geofences) {
                GeofenceDAO.getInstance(context).create(geofence);
            }
        } catch (JSONException | SQLException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /** Removes the geofences named, or all of them when the list is empty. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list means all: destroyAll clears the table, and the loop below then has
        // nothing to do. Identifiers that match no row are ignored, and success is still reported.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    /** POSTs the stored locations with the config's params to its url; they are deleted once the server takes them. */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                // A config without a url yields the empty default, so the sync fails before
                // touching the database.
                if (url.isEmpty()) {
                    callback.onFailure("Sync failed: no url is set");
                    return;
                }
                LocationDAO dao = LocationDAO.getInstance(context);
                // The list is read once, before the upload; rows stored while the request is in
                // flight are not in it, so they survive the delete below.
                List<LocationModel> locations = dao.all();
                try {
                    JSONArray records = new JSONArray();
                    for (LocationModel location : locations) {
                        records.put(location.json);
                    }
                    // Reparsing the params text copies them, so adding location does not change
                    // the object held in the config. For example, params {"user":"a"} with two
                    // records give {"user":"a","location":[{...},{...}]}.
                    JSONObject body = new JSONObject(config.getParams().toString()).put("location", records);
                    int status = post(url, "application/json", body.toString());
                    // Any status outside 200 to 299, such as 304 or 500, is a failure and leaves
                    // the rows stored for the next sync.
                    if (status < 200 || status >= 300) {
                        callback.onFailure("Sync failed: HTTP " + status);
                        return;
                    }
                } catch (IOException | JSONException e) {
                    callback.onFailure("Sync failed: " + e.getMessage());
                    return;
                }
                // Rows are deleted by the ids read above, so an upload that failed or threw loses
                // nothing.
                dao.destroy(locations);
                callback.onSuccess(locations);
            }
        });
    }
}
