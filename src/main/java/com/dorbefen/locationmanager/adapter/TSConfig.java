/*
 * Holds the library settings as one JSONObject, loaded from SharedPreferences at construction and
 * written back whole after every change. Getters use opt lookups with defaults, so a missing or
 * mistyped key yields the default rather than an error. Every setter goes through
 * updateWithJSONObject, which merges and saves under the instance lock. The getters take the same
 * lock, so a read never sees a half-merged state.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The library's configuration: one JSON object kept in SharedPreferences, one instance per app.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * This is the live copy; the preferences are only written from it and are not reread after
     * construction.
     */
    private final JSONObject state;

    public static synchronized TSConfig getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TSConfig(application);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject saved;
        try {
            // A first run finds no key and parses "{}", giving an empty state in which every
            // getter returns its default.
            saved = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Stored config is not JSON: " + e.getMessage()));
            // Unparseable stored text is dropped and the state starts empty; the old text stays in
            // the preferences until the next save overwrites it.
            saved = new JSONObject();
        }
        state = saved;
    }

    /** Merges the given keys into the state and saves it. */
    public synchronized void updateWithJSONObject(JSONObject config) {
        try {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key is replaced whole, so a nested object such as params is not merged key
                // by key.
                state.put(key, config.get(key));
            }
        } catch (JSONException e) {
            // A failure part way through leaves the keys merged so far in place, and they are
            // still saved below.
            TSLog.logger.error(TSLog.error("Config not updated: " + e.getMessage()));
        }
        // apply writes in the background; the in-memory state is already updated, so getters see
        // the change at once.
        prefs.edit().putString(PREFS_KEY, state.toString()).apply();
    }

    private void set(String key, Object value) {
        try {
            // JSONObject.put rejects non-finite doubles; that lands in the catch below and leaves
            // the state unchanged.
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid value for " + key + ": " + value));
        }
    }

    /** Whether the given location is to be stored, by persistMode: 2 all, 1 plain only, -1 geofence only, 0 none. */
    public synchronized boolean shouldPersist(TSLocation location) {
        // For example, persistMode 1 with a geofence location returns false. Any value other than
        // 2, 1 or -1 falls to the default branch and persists nothing.
        switch (state.optInt("persistMode", 2)) {
            case 2: return true;
            case 1: return location.getGeofenceEvent() == null;
            case -1: return location.getGeofenceEvent() != null;
            default: return false;
        }
    }

    public synchronized boolean getEnabled() {
        return state.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /** 1 tracks locations, 0 monitors geofences only. */
    public synchronized int getTrackingMode() {
        return state.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return state.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    /** Distance travelled, in metres. */
    public synchronized float getOdometer() {
        return (float) state.optDouble("odometer", 0);
    }

    public void setOdometer(float odometer) {
        set("odometer", (double) odometer);
    }

    /** Sent with every sync. */
    public synchronized JSONObject getParams() {
        JSONObject params = state.optJSONObject("params");
        // A missing or non-object params yields a fresh empty object, so callers need no null
        // check.
        return params != null ? params : new JSONObject();
    }

    public synchronized int getMaxDaysToPersist() {
        return state.optInt("maxDaysToPersist", 1);
    }

    public synchronized boolean getPersist() {
        return state.optBoolean("persist", true);
    }

    public synchronized boolean getAutoSync() {
        return state.optBoolean("autoSync", true);
    }

    /** -1 sets no limit. */
    public synchronized int getMaxRecordsToPersist() {
        return state.optInt("maxRecordsToPersist", -1);
    }

    /** Where sync posts the stored locations; empty when none is set. */
    public synchronized String getUrl() {
        return state.optString("url", "");
    }

    public synchronized boolean getDebug() {
        return state.optBoolean("debug", false);
    }

    public synchronized boolean getSchedulerEnabled() {
        return state.optBoolean("schedulerEnabled", false);
    }

    public void setSchedulerEnabled(boolean schedulerEnabled) {
        set("schedulerEnabled", schedulerEnabled);
    }
}
