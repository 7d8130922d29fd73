package com.elnorix.dara.compass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a nearby-search answer into one map per place with the keys place_name, vicinity, lat
 * and lng, the same keys PlacesDatabase.getPlacesByType gives.
 */
class PlacesParser {

    public List<HashMap<String, String>> parse(String data) throws JSONException {
        List<HashMap<String, String>> places = new ArrayList<>();
        JSONArray results = new JSONObject(data).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject place = results.getJSONObject(i);
            JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
            HashMap<String, String> map = new HashMap<>();
            map.put("place_name", place.optString("name"));
            map.put("vicinity", place.optString("vicinity"));
            map.put("lat", location.getString("lat"));
            map.put("lng", location.getString("lng"));
            places.add(map);
        }
        return places;
    }
}
