/*
 * Queues recorded locations in SQLite until a sync removes them. persist serialises a TSLocation
 * and inserts it under an auto-increment id. all returns every row in id order as LocationModel.
 * destroy deletes the rows of a given list in one transaction, so the ids that all returned tie an
 * upload to its delete.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stores recorded locations, as JSON, in SQLite until they are synced. */
public class LocationDAO {
    private static final String TABLE = "locations";
    private static LocationDAO instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    public static synchronized LocationDAO getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new LocationDAO(application);
        }
        return instance;
    }

    private LocationDAO(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "locations.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising and never reuses them, so ordering by id is
                // insertion order.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, json TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Stores the location; true when stored. */
    public boolean persist(TSLocation location) {
        try {
            JSONObject json = location.toJson();
            ContentValues values = new ContentValues();
            // getString throws when the JSON has no uuid, which ends in the catch below and stores
            // nothing.
            values.put("uuid", json.getString("uuid"));
            values.put("json", json.toString());
            // insert returns -1 on a database error instead of throwing, which becomes false here.
            return helper.getWritableDatabase().insert(TABLE, null, values) != -1;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Location not stored: " + e.getMessage()));
            return false;
        }
    }

    /** Every stored location, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                try {
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Stored location " + cursor.getLong(0) + " is not JSON"));
                }
            }
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Without setTransactionSuccessful, endTransaction rolls back, so if one delete throws,
        // none of them take effect.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                // Ids that are no longer present match nothing and are ignored.
                db.delete(TABLE, "id = ?", new String[] {String.valueOf(location.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
