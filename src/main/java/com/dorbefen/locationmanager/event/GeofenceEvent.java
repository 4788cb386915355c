/*
 * Wraps one transition from the geofencing service, naming it ENTER, EXIT or DWELL, and ties it to
 * the TSGeofence and the TSLocation it produced. The constructor links the location back to this
 * event. TSLocation.toJson and TSConfig.shouldPersist find the event through that link.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** A transition of one geofence, with the location that it made. */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final String action;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            action = "ENTER";
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            action = "EXIT";
        } else {
            action = "DWELL";
        }
        this.location = location;
        // The back-link is set here, so the caller need not set it; a location passed to two
        // events keeps only the last.
        location.setGeofenceEvent(this);
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    /** ENTER, EXIT or DWELL. */
    public String getAction() {
        return action;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("identifier", geofence.getIdentifier())
                .put("action", action)
                .put("extras", geofence.toJson().opt("extras"));
    }
}
