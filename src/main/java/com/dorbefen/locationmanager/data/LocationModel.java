package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/** One stored location record: its id and its JSON. */
public class LocationModel {
    /**
     * Row id in the locations table; sync deletes the record by it.
     */
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
