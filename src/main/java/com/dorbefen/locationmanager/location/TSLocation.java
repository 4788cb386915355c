/*
 * Captures one fix together with the motion flag and odometer read from TSConfig at construction,
 * so later config changes do not alter it, and a random uuid that labels it in storage. toJson
 * builds the record that LocationDAO stores and sync uploads. That record holds a UTC ISO-8601
 * timestamp, coords, activity type, provider, the Location's extras and, when set, the geofence
 * event.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.GeofenceEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** A recorded location: the Location with its extras, the activity and provider, and the geofence event that made it. */
public class TSLocation {
    /**
     * A new uuid for each instance, so the same fix wrapped twice gets two ids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final String activity;
    private final String provider;
    private final boolean isMoving;
    private final float odometer;
    private GeofenceEvent geofenceEvent;

    public TSLocation(Context context, Location location, String activity, String provider) {
        // Copied, so later changes to the caller's Location object do not reach this record.
        this.location = new Location(location);
        this.activity = activity;
        this.provider = provider;
        TSConfig config = TSConfig.getInstance(context);
        isMoving = config.getIsMoving();
        odometer = config.getOdometer();
    }

    public TSLocation(Context context, Location location, String activity) {
        // The provider is taken from the Location itself.
        this(context, location, activity, location.getProvider());
    }

    public Location getLocation() {
        return location;
    }

    /** The geofence event that made this location, or null. */
    public GeofenceEvent getGeofenceEvent() {
        return geofenceEvent;
    }

    public void setGeofenceEvent(GeofenceEvent geofenceEvent) {
        this.geofenceEvent = geofenceEvent;
    }

    public JSONObject toJson() throws JSONException {
        // A fresh formatter on each call, so none is shared between threads. The literal Z is
        // correct only because the zone is set to UTC on the next line; for example, time 0
        // formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject coords = new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("speed", location.getSpeed())
                .put("heading", location.getBearing())
                .put("altitude", location.getAltitude());
        JSONObject json = new JSONObject()
                .put("uuid", uuid)
                .put("timestamp", iso.format(new Date(location.getTime())))
                .put("is_moving", isMoving)
                .put("odometer", odometer)
                .put("coords", coords)
                .put("activity", new JSONObject().put("type", activity))
                .put("provider", provider);
        Bundle extras = location.getExtras();
        if (extras != null) {
            JSONObject extrasJson = new JSONObject();
            for (String key : extras.keySet()) {
                // JSONObject.wrap converts arrays, collections and maps to JSON, turns other
                // unknown types into their string, and gives null when it cannot wrap.
                extrasJson.put(key, JSONObject.wrap(extras.get(key)));
            }
            json.put("extras", extrasJson);
        }
        if (geofenceEvent != null) {
            // Nested under geofence as identifier, action and extras.
            json.put("geofence", geofenceEvent.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        return "TSLocation " + uuid + " " + location;
    }
}
