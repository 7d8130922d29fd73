/*
 * Caches nearby-places answers and directions answers in an on-device SQLite database with two
 * tables, one per kind of answer. Coordinates are stored as text. Route lookups match those
 * strings exactly. Place lookups instead parse them back into numbers and accept any stored point
 * under 10 metres away. Writes open the writable database and close it after inserting, and each
 * read closes its cursor before returning.
 */
package com.elnorix.dara.compass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class PlacesDatabase extends SQLiteOpenHelper {

    /**
     * Raising the version number past 1 makes onUpgrade drop and recreate both tables, so every
     * cached answer is lost.
     */
    public PlacesDatabase(Context context) {
        super(context, "placesdb", null, 1);
    }

    /**
     * Returns the number of rows whose pid equals id (0 when none match), or -1 when opening the
     * database or deleting throws.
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
     * Returns the new row's pid, or -1 on failure. lat and lng must parse as doubles, because
     * isNearPlace and getCachedPlaces read them back with Double.valueOf.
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
     * Walks the rows of this type in query order and stops at the first point under 10 metres from
     * the current position. For example, a row 7.5 m away gives true, while one at exactly 10 m
     * does not. It only reports whether such a row exists, unlike getCachedPlaces, which returns
     * the stored answer.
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
                startPoint.setLatitude(Double.valueOf(lat));
                startPoint.setLongitude(Double.valueOf(lng));
                Location endPoint = new Location("point B");
                endPoint.setLatitude(Double.valueOf(currentLat));
                endPoint.setLongitude(Double.valueOf(currentLng));
                // distanceTo gives the distance in metres as a float.
                double distance = startPoint.distanceTo(endPoint);
                if (distance < 10) {
                    isNear = true;
                    break;
                }
                c.moveToNext();
            }
        }
        c.close();

        return isNear;
    }

    /**
     * Builds one map per stored row of this type, with keys place_name (the stored places text),
     * lat, lng, id (the pid as a string) and vicinity. The list is empty when the type has no
     * rows.
     */
    public List<HashMap<String, String>> getPlacesByType(String type) {

        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        String lat = null;
        String lng = null;
        String placeName = null;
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
                placeName = c.getString(c.getColumnIndex("places"));
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("place_name", placeName);
                map.put("lat", lat);
                map.put("lng", lng);
                // The table has no vicinity column, so this key is always an empty string.
                map.put("vicinity", "");
                map.put("id", id);
                list.add(map);
                c.moveToNext();
            }
        }
        c.close();

        return list;
    }

    /**
     * Stores a directions answer in tblroutes under the origin (mlat, mlng) and destination (dlat,
     * dlng) coordinates.
     */
    public void saveRoute(String originLat, String originLng, String destLat, String destLng, String routes) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cp = new ContentValues();
            cp.put("mlat", originLat);
            cp.put("mlng", originLng);
            cp.put("dlat", destLat);
            cp.put("dlng", destLng);
            cp.put("routes", routes);
            db.insert("tblroutes", null, cp);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The directions answer saved for this origin/destination pair, looked up by the string forms
     * of the coordinates that saveRoute stores, or "" when none is saved.
     */
    public String getRoute(LatLng origin, LatLng destination) {
        String routes = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // The coordinates are compared as the strings String.valueOf makes from the doubles, so a
        // row saved as "12.50" is not found for a latitude of 12.5.
        Cursor c = db.query("tblroutes", new String[]{"routes"}, "mlat=? AND mlng=? AND dlat=? AND dlng=?",
                new String[]{String.valueOf(origin.latitude), String.valueOf(origin.longitude),
                        String.valueOf(destination.latitude), String.valueOf(destination.longitude)}, null, null, null);
        // If the same pair was saved more than once, only the first row the query returns is used.
        if (c.moveToFirst()) {
            routes = c.getString(0);
        }
        c.close();
        return routes;
    }

    /**
     * The nearby-places answer stored by insertPlace for this type under 10 metres (the same limit
     * as isNearPlace) from the location, or "" when none is stored.
     */
    public String getCachedPlaces(String type, Location location) {
        String places = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("tblnearbyplaces", new String[]{"mlat", "mlng", "places"}, "place_type=?",
                new String[]{type}, null, null, null);
        // Starting from before the first row, moveToNext visits each row in turn and returns false
        // once none are left.
        while (c.moveToNext()) {
            Location point = new Location("cached");
            point.setLatitude(Double.valueOf(c.getString(0)));
            point.setLongitude(Double.valueOf(c.getString(1)));
            if (point.distanceTo(location) < 10) {
                places = c.getString(2);
                break;
            }
        }
        c.close();
        return places;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The coordinate columns are TEXT, so equality tests on them compare strings, not numbers.
        db.execSQL("CREATE TABLE tblnearbyplaces(pid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mlat TEXT,mlng TEXT,places TEXT,place_type TEXT)");

        db.execSQL("CREATE TABLE tblroutes(pid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mlat TEXT,mlng TEXT,dlat TEXT,dlng TEXT,routes TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Both tables are dropped rather than migrated, whatever the old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS tblnearbyplaces");
        db.execSQL("DROP TABLE IF EXISTS tblroutes");
        onCreate(db);
    }
}
