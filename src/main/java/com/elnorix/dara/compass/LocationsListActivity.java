/*
 * Lists the places stored with type "saved" and lets the user add one from latitude, longitude and
 * address fields. A successful insert is also added to the in-memory list the adapter shows, so
 * the new row appears without reloading from the database. onStart shows a notice when that list
 * is empty.
 */
package com.elnorix.dara.compass;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;

public class LocationsListActivity extends AppCompatActivity {

    /**
     * Backs the adapter directly; adding to it and calling notifyDataSetChanged is how new rows
     * reach the screen.
     */
    private List<HashMap<String, String>> savedLocations;
    private PlacesDatabase locationDb;
    private LocationListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations_list);

        locationDb = new PlacesDatabase(this);
        ListView listView = (ListView) findViewById(R.id.locationslist);

        savedLocations = locationDb.getPlacesByType("saved");
        adapter = new LocationListAdapter(this,
                R.layout.location_list_layout,
                R.id.txt_address,
                savedLocations
        );
        listView.setAdapter(adapter);

        //save location area
        final EditText latT = (EditText)findViewById(R.id.txtLat);
        final EditText longT = (EditText)findViewById(R.id.txtLng);
        final EditText addT = (EditText)findViewById(R.id.txtAddress);

        Button btSave = (Button)findViewById(R.id.btsave);
        //save location event
        btSave.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String lat = latT.getText().toString();
                        String lng = longT.getText().toString();
                        String address = addT.getText().toString();

                        // An empty address is stored as "unknown"; only the two coordinate fields
                        // are required.
                        if(address.equals("")){
                            address = "unknown";
                        }

                        if(!lat.equals("") && !lng.equals("")){
                            // The coordinates are passed as the strings typed in; an id of 0 or
                            // less counts as a failed insert, so neither the toast nor a list
                            // change follows.
                            long id = locationDb.insertPlace(lat, lng, address, "saved");
                            if(id > 0){
                                new ToastHelper(
                                        LocationsListActivity.this,
                                        getResources().getString(R.string.toastsaveloc)
                                ).show();

                                //add to list
                                HashMap<String, String> item = new HashMap<>();
                                // The new row gets the address, both coordinates, an empty
                                // vicinity and the id returned by the insert as text.
                                item.put("place_name", address);
                                item.put("lat", lat);
                                item.put("lng", lng);
                                item.put("vicinity", "");
                                item.put("id", String.valueOf(id));
                                savedLocations.add(item);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else{
                            new ToastHelper(
                                    LocationsListActivity.this,
                                    getResources().getString(R.string.noblank)
                            ).show();
                        }
                    }
                }
        );
    }

    @Override
    public void onStart(){
        super.onStart();
        // This runs on every start, so the notice appears again each time the screen returns while
        // the list is still empty.
        if(savedLocations.size() == 0){
            //not found saved location
            new ToastHelper(
                    this,
                    getResources().getString(R.string.nosavedloc)
            ).show();
        }
    }
}
