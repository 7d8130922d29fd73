package com.elnorix.dara.compass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stores saved places in table tblnearbyplaces; the schema also creates tblroutes.
 */
class PlacesDatabase extends SQLiteOpenHelper {

    public PlacesDatabase(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which deletes every saved row.
        super(context, "placesdb", null, 1);
    }

    /**
     * Returns the number of rows removed (0 when no pid matches), or -1 if opening or deleting
     * throws.
     */
    public int deletePlace(String id) {
        int res = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            res = db.delete("tblnearbyplaces", "pid=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws. Coordinates are kept as the
     * given strings.
     */
    public long insertPlace(String lat, String lng, String places, String type) {
        long recId = -1;
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
            ContentValues cp = new ContentValues();
            cp.put("mlat", lat);
            cp.put("mlng", lng);
            cp.put("places", places);
            cp.put("place_type", type);
            recId = db.insert("tblnearbyplaces", null, cp);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recId;
    }

    /**
     * True when any stored place of this type lies under 10 metres from the current point.
     * Exceptions here are not caught.
     */
    public boolean isNearPlace(String placeType, String currentLat, String currentLng) {
        boolean isNear = false;
        SQLiteDatabase db;
        Cursor c;
        String[] cols = new String[]{"mlat", "mlng"};
        db = this.getReadableDatabase();
        c = db.query("tblnearbyplaces", cols, "place_type=?", new String[]{placeType}, null, null, null);
        if (c == null) {
            return isNear;
        }

        if (c.moveToFirst()) {

            while (!c.isAfterLast()) {
                String lat = c.getString(c.getColumnIndex("mlat"));
                String lng = c.getString(c.getColumnIndex("mlng"));
                Location startPoint = new Location("point A");
                // Stored and current coordinates must parse as doubles, or Double.valueOf throws
                // NumberFormatException.
                startPoint.setLatitude(Double.valueOf(lat));
                startPoint.setLongitude(Double.valueOf(lng));
                Location endPoint = new Location("point B");
                endPoint.setLatitude(Double.valueOf(currentLat));
                endPoint.setLongitude(Double.valueOf(currentLng));
                // Location.distanceTo gives metres, so the limit below is 10 m.
                double distance = startPoint.distanceTo(endPoint);
                if (distance < 10) {
                    isNear = true;
                    // The first match is enough; the rest of the rows are skipped.
                    break;
                }
                c.moveToNext();
            }
            c.close();
        }

        return isNear;
    }

    /**
     * Each map uses the keys place_name, lat, lng, vicinity and id. An empty list means no rows
     * matched.
     */
    public List<HashMap<String, String>> getPlacesByType(String type) {

        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        String lat = null;
        String lng = null;
        String city = null;
        String id = null;

        SQLiteDatabase db;
        Cursor c;

        String[] cols = new String[]{"pid", "mlat", "mlng", "places"};
        db = this.getReadableDatabase();
        c = db.query("tblnearbyplaces", cols, "place_type=?", new String[]{type}, null, null, null);
        if (c == null) {
            return list;
        }

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                lat = c.getString(c.getColumnIndex("mlat"));
                lng = c.getString(c.getColumnIndex("mlng"));
                id = c.getString(c.getColumnIndex("pid"));
                city = c.getString(c.getColumnIndex("places"));
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("place_name", city);
                map.put("lat", lat);
                map.put("lng", lng);
                // The table has no vicinity column, so this key is always an empty string.
                map.put("vicinity", "");
                map.put("id", id);
                list.add(map);
                c.moveToNext();
            }
            c.close();
        }

        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates are TEXT, so callers parse them back to numbers.
        db.execSQL("CREATE TABLE tblnearbyplaces(pid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mlat TEXT,mlng TEXT,places TEXT,place_type TEXT)");

        db.execSQL("CREATE TABLE tblroutes(pid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mlat TEXT,mlng TEXT,dlat TEXT,dlng TEXT,routes TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Drops both tables, losing all data, before they are recreated.
        db.execSQL("DROP TABLE IF EXISTS tblnearbyplaces");
        db.execSQL("DROP TABLE IF EXISTS tblroutes");
        onCreate(db);
    }
}
