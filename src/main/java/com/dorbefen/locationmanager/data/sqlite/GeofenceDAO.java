/*
 * Keeps the geofences in a SQLite table keyed by identifier, each row holding the geofence's JSON.
 * create upserts a row. find parses a row back through TSGeofence.fromJson, so build's checks
 * apply again. destroy and destroyAll delete rows. The helper opens the database on first use.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the monitored geofences, as JSON, in SQLite, one per identifier. */
public class GeofenceDAO {
    private static final String TABLE = "geofences";
    private static GeofenceDAO instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GeofenceDAO(application);
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "geofences.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The primary key on identifier is what makes replace overwrite a row rather than
                // add a second one.
                db.execSQL("CREATE TABLE " + TABLE + " (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Stores the geofence, replacing one with the same identifier; throws SQLException on a database error. */
    public void create(TSGeofence geofence) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("json", geofence.toJson().toString());
        // replace deletes any row with the same identifier and inserts the new one. replaceOrThrow
        // raises SQLException on failure instead of returning -1.
        helper.getWritableDatabase().replaceOrThrow(TABLE, null, values);
    }

    /** The geofence with that identifier, or null when none. */
    public TSGeofence find(String identifier) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"json"}, "identifier = ?", new String[] {identifier}, null, null, null)) {
            // An unknown identifier gives an empty cursor and so null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return TSGeofence.fromJson(new JSONObject(cursor.getString(0)));
        } catch (JSONException | TSGeofence.Exception e) {
            // A row that no longer parses or fails build's checks is logged and reported as
            // absent; the row itself stays in the table.
            TSLog.logger.error(TSLog.error("Stored geofence " + identifier + " is invalid: " + e.getMessage()));
            return null;
        }
    }

    /** Removes the geofence; false when there was none. */
    public boolean destroy(String identifier) {
        // delete returns the number of rows removed: 1 for a match, 0 otherwise, since identifiers
        // are unique.
        return helper.getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }
}
