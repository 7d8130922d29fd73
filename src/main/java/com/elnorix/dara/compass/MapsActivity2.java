/*
 * Shows a Google map with the user's position, a destination with its driving route, nearby places
 * of a chosen type, saved places, and a compass image turned by the device sensors. Position fixes
 * come from LocationTracker: the callback stores userLocation and lastLocation and broadcasts an
 * action, and LocationReceiver then moves the blue origin marker. A destination comes from the
 * autocomplete box, a map tap, a marker tap or the starting intent; loadRoute takes the route JSON
 * from memory, then from PlacesDatabase, then from a Volley request, and DirectionsTask parses it
 * off the main thread and draws it. Place searches follow the same path through searchPlaces,
 * fetchNearbyPlaces, PlacesTask and showPlaceMarkers. The raw JSON strings routeData and
 * placesData are shared by these paths, saved with the instance state and redrawn in onResume, and
 * most map work waits until onMapReady has set map.
 */
package com.elnorix.dara.compass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own map callback, so onMapReady receives the map, and its own sensor
 * listener, so onSensorChanged drives the compass.
 */
public class MapsActivity2 extends AppCompatActivity implements OnMapReadyCallback, SensorEventListener {
    /**
     * Null until onMapReady runs; click handlers and showPlaceMarkers test it before use.
     */
    private GoogleMap map;
    /**
     * The single blue marker for the user; updateUserMarker removes the old one before adding the
     * new one, so at most one is on the map.
     */
    private Marker originMarker;
    /**
     * origin is copied from userLocation in onMapReady and LocationReceiver; destination is set by
     * the intent, autocomplete, map taps, marker taps and showAddressOnMap.
     */
    private LatLng origin, destination;
    /**
     * Newest and previous fixes from the tracker callback; GPS compass mode needs both to compute
     * a bearing.
     */
    private Location userLocation, lastLocation;
    /**
     * Kept apart from the camera. The buttons step by 2: from 12, zoom-in gives 14, 16, 18 and
     * then 20, because 18 is still under 19; zoom-out gives 10, 8, 6 and then 4, because 6 is
     * still over 5.
     */
    private float zoomLevel = 12;
    private LocationReceiver locationReceiver;
    /**
     * Raw JSON text of the last directions and places responses; an empty string means nothing to
     * draw. After a restore they can be null, since Bundle.getString returns null for a key that
     * was never written.
     */
    private String routeData="", placesData = "";
    /**
     * Local store for cached routes, cached place searches and the user's "saved" places.
     */
    private PlacesDatabase locationStore;
    private TextView distanceText, durationText;
    /**
     * While true, the next location broadcast centers the camera on the user; the receiver then
     * clears it, so later fixes move only the marker.
     */
    private boolean followUser = true;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Last accelerometer reading; both arrays must be filled before getRotationMatrix gives a
     * usable result.
     */
    private final float[] accelValues = new float[3];
    private final float[] magnetValues = new float[3];
    /**
     * Each flag is set by the first reading of its sensor and never cleared, so once both are set
     * the compass stays in sensor mode.
     */
    private boolean hasAccel = false, hasMagnet = false;
    /**
     * 3x3 rotation matrix, which getOrientation turns into azimuth, pitch and roll in radians.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Angle last applied to the compass image. It is the negative of the azimuth, so a heading of
     * 90 is stored as -90.
     */
    private float currentBearing = 0;
    private ImageView compassImage;
    /**
     * Static, so the traffic flag is shared by every instance of this activity in the process.
     */
    private static boolean trafficOn=false;
    private PlaceAutocompleteFragment autocompleteFragment;
    private AddressReceiver addressReceiver;
    /**
     * Toggled by the compass button, which also registers or unregisters the sensors.
     */
    private boolean compassVisible = true;
    /**
     * Kept so that disableNegativeButton can reach the dialog after it is shown.
     */
    private AlertDialog historyDialog;
    /**
     * Title shown on the destination marker by updateDestinationMarker.
     */
    private String destinationName="";
    /**
     * Map taps counted in the current window, persisted as "numClicksMap" on pause and read back
     * on resume.
     */
    private int clickCount=0;
    /**
     * Time of the first tap counted in the current one-hour window, kept in "oldTimeMap".
     */
    private long clickWindowStart=0;
    /**
     * One tracker instance serves every startLocationUpdates call; each call passes a new callback
     * and new interval and distance values.
     */
    private final LocationTracker locationFinder = new LocationTracker();
    /**
     * One queue serves the places and directions requests; it stops with the screen.
     */
    private RequestQueue requestQueue;
    /**
     * Static flag, true from onResume until onStop, readable without a reference to the activity.
     */
    public static boolean isActive;

    /**
     * Restores saved state, reads the starting intent, then wires the autocomplete box, the map
     * fragment and all buttons, and finally looks up the compass sensors.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys that were never saved read back as null. onSaveInstanceState writes the
        // coordinates only when both destination and userLocation exist, so only then are they
        // restored.
        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey("destLat")){
                destination = new LatLng(savedInstanceState.getDouble("destLat"), savedInstanceState.getDouble("destLng"));
                origin = new LatLng(savedInstanceState.getDouble("originLat"), savedInstanceState.getDouble("originLng"));
            }
            routeData = savedInstanceState.getString("data");
            placesData = savedInstanceState.getString("places");
        }
        setContentView(com.elnorix.dara.compass.R.layout.activity_maps2);
        // The restore above runs first, so a destination from the intent replaces a restored one.
        Intent intent = getIntent();
        if (intent != null) {
            // A saved-place intent sets only the destination; without that action the "location"
            // extra is taken as the user's position and may be absent, leaving userLocation null.
            if(intent.getAction()!=null&&intent.getAction().equals("show_single_saved_location")){
                Location location = intent.getParcelableExtra("location");
                destinationName = intent.getStringExtra("place_name");
                // The placeholder name "unknown" becomes a readable marker title.
                if(destinationName.equals("unknown")){
                    destinationName =  "Address: unknown";
                }
                destination = new LatLng(location.getLatitude(), location.getLongitude());
            }else{
                userLocation = intent.getParcelableExtra("location");
            }
        }
        // One try covers the whole widget setup, so an exception skips the buttons after the
        // failing line; the compass, traffic, history and zoom buttons are wired outside it.
        try {
            autocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
            autocompleteFragment.setHint("destination");
            autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    // A new place replaces the whole map: clearing removes the old route and
                    // markers, and the empty routeData makes loadRoute look the route up again
                    // instead of redrawing the old one.
                    try {
                        destination=place.getLatLng();
                        if(map!=null) {
                            map.clear();
                        }
                        routeData="";
                        // clear() also removed the blue origin marker, so it is added again.
                        updateUserMarker();
                        if(map!=null){
                            map.addMarker(new MarkerOptions().position(destination));
                        }
                        // Does nothing until origin is known, so a place picked before the first
                        // fix gets a marker but no route.
                        loadRoute(origin,destination);
                        // The current camera zoom is read so that recentering on origin keeps the
                        // user's zoom.
                        zoomLevel = map.getCameraPosition().zoom;
                        map.moveCamera(CameraUpdateFactory.newLatLng(origin));
                        map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                        // The picked address is stored as a "saved" place unless one is already
                        // stored near the same point.
                        saveLocation(place.getAddress().toString());

                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(Status status) {

                }

            });

            // getMapAsync calls onMapReady on the main thread once the map is ready.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            locationReceiver = new LocationReceiver();
            locationStore = new PlacesDatabase(this);
            distanceText = (TextView) findViewById(com.elnorix.dara.compass.R.id.txtdistance);
            durationText = (TextView) findViewById(com.elnorix.dara.compass.R.id.txtduration);
            Button cafeBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btCafe);
            cafeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "cafe";
                    searchPlaces(type);
                }
            });
            Button atmBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btATM);
            atmBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "atm";
                    searchPlaces(type);
                }
            });
            // This button calls fetchNearbyPlaces directly, so it always sends a request and skips
            // the cache check that searchPlaces makes.
            Button policeBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btPolices);
            policeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "police";
                    fetchNearbyPlaces(type);
                }
            });

            Button resturantBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btRestaurant);
            resturantBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "restaurant";
                    searchPlaces(type);

                }
            });

            Button gasBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btGasStation);
            gasBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "gas_station";
                    searchPlaces(type);
                }
            });

            Button hospitalBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btHospital);
            hospitalBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "hospital";
                    searchPlaces(type);
                }
            });

            Button booksBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btBookStore);
            booksBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "book_store";
                    searchPlaces(type);
                }
            });

            Button shoppingBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btShopping);
            shoppingBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "shopping_mall";
                    searchPlaces(type);
                }
            });

            Button pharmacyBtn = (Button) findViewById(com.elnorix.dara.compass.R.id.btPhamarcy);
            pharmacyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String type = "pharmacy";
                    searchPlaces(type);
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Looked up outside the try, so the compass keeps working even if the setup above failed.
        compassImage = (ImageView) findViewById(com.elnorix.dara.compass.R.id.imageCompass);

        ImageButton btTraffic = (ImageButton) findViewById(R.id.btShowTraffic);
        btTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag changes only when the map exists, so a tap before onMapReady does
                // nothing and the state stays consistent.
                if(!trafficOn){
                    if(map==null){
                        return;
                    }else{
                        map.setTrafficEnabled(true);
                        trafficOn=true;
                        Toast.makeText(MapsActivity2.this, "Live Traffic On"
                                , Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if(map==null){
                        return;
                    }else{
                        map.setTrafficEnabled(false);
                        trafficOn=false;
                        Toast.makeText(MapsActivity2.this, "Live Traffic Off"
                                , Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        ImageButton btCompass = (ImageButton) findViewById(R.id.btShowCompass);
        btCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing the compass registers the sensors; hiding it unregisters them so no more
                // readings arrive.
                if(!compassVisible){
                    compassVisible = true;
                    registerSensors();
                    if(compassImage!=null) {
                        compassImage.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(MapsActivity2.this, "Compass showed"
                            , Toast.LENGTH_SHORT).show();
                }else{
                    compassVisible = false;
                    unregisterSensors();
                    if(compassImage==null){
                        return;
                    }
                    // The rotation animation keeps its final angle through fillAfter, so it is
                    // cleared before the image is hidden.
                    compassImage.clearAnimation();
                    compassImage.setVisibility(View.GONE);
                    Toast.makeText(MapsActivity2.this, "Compass removed"
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageButton btHistory = (ImageButton) findViewById(R.id.btHistory);
        btHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only entries stored with type "saved" by saveLocation are listed.
                List<HashMap<String, String>> placeList = locationStore.getPlacesByType("saved");
                if (placeList.size() > 0){
                    showHistoryDialog(placeList);
                } else {
                    Toast.makeText(MapsActivity2.this, "no saved locations"
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView btZoomIn = (TextView) findViewById(R.id.btZoomIn);
        btZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bounds are checked before stepping, so the zoom can go one step past each
                // bound (up to 20, down to 4).
                if(map!=null && zoomLevel<19) {
                    zoomLevel += 2;
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                }
            }
        });
        TextView btZoomOut = (TextView) findViewById(R.id.btZoomOut);
        btZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(map!=null && zoomLevel>5) {
                    zoomLevel -= 2;
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                }
            }
        });

        // getDefaultSensor returns null on devices without that sensor; registerSensors tests each
        // one before use.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // A Handler built on the main thread makes the address results arrive on the main thread,
        // where the map can be changed.
        addressReceiver = new AddressReceiver(new Handler());
    }

    /**
     * Installs the tap handlers, then either places the known user position and route at once or
     * starts location tracking and waits for a fix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if(map!=null) {
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    try {
                        // map taps are limited to 10 per hour, counted from the window's first tap
                        if((System.currentTimeMillis()-clickWindowStart)/1000>3600){
                            clickCount = 0;
                            clickWindowStart = System.currentTimeMillis();
                        }
                        if(clickCount<10) {
                            clickCount++;
                            // Unlike the autocomplete path, the map is not cleared, so markers
                            // from earlier taps stay on it.
                            destination = latLng;
                            routeData = "";
                            if (map != null) {
                                map.addMarker(new MarkerOptions().position(destination));
                            }
                            loadRoute(origin, destination);
                            zoomLevel = map.getCameraPosition().zoom;
                            map.moveCamera(CameraUpdateFactory.newLatLng(origin));
                            map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                            // Reverse-geocodes the tapped point; AddressReceiver later saves the
                            // address it gets back.
                            startAddressService();
                        }else{
                            Toast.makeText(MapsActivity2.this, "You reached clicks limit. Wait one hour." , Toast.LENGTH_LONG).show();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Any marker, including place markers and the user's own, becomes the
                    // destination. Returning false keeps the map's default marker behavior of
                    // centering and opening the info window.
                    destination = marker.getPosition();
                    routeData="";
                    loadRoute(origin,destination);
                    return false;
                }
            });
        }
        // The user's position came with the intent, so the route can be drawn right away.
        if (userLocation != null) {
            try {
                origin = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                updateUserMarker();
                // The camera is centered here, so the first broadcast must not move it again.
                followUser = false;
                if(destination!=null){
                    MarkerOptions markerOption = new MarkerOptions().position(destination);
                    map.addMarker(markerOption);
                    loadRoute(origin,destination);
                }
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(),userLocation.getLongitude()),zoomLevel));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            // Without a known position, tracking starts and the first fix centers the camera
            // through LocationReceiver.
            followUser = true;
            startLocationUpdates(60000, 30);
            // A saved place from the intent gets its marker now; its route waits until origin is
            // known.
            if(destination!=null){
                updateDestinationMarker();
            }
        }
    }

    /**
     * Uses origin, not userLocation, for the position, so origin must already be set from the
     * current fix; nothing happens while userLocation is null.
     */
    private void updateUserMarker(){
        if(userLocation!=null){
            if(originMarker!=null) {
                originMarker.remove();
            }
            originMarker = map.addMarker(new MarkerOptions()
                    .position(origin)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
        }
    }

    /**
     * Adds a titled marker at destination and centers on it; callers must make sure map and
     * destination are non-null.
     */
    private void updateDestinationMarker(){
        map.addMarker(new MarkerOptions()
                .position(destination)
                .title(destinationName));
        map.moveCamera(CameraUpdateFactory.newLatLng(destination));
        // Each call lowers zoomLevel by 2 more, down to the zoom-out button's floor.
        if(zoomLevel>5) zoomLevel-=2;
        map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }

    /**
     * Parses the current routeData on a background thread; the polyline is added in onPostExecute.
     */
    private void drawRoute(){
        new DirectionsTask().execute(routeData);
    }
    /**
     * Looks for the route in three places, in order: routeData in memory, the database cache keyed
     * by the two points, then the network. The network path returns at once, and fetchDirections
     * draws the route when the response arrives. Callers reset routeData to "" to force a lookup
     * for a new destination; onResume calls this with routeData still set in order to redraw.
     */
    private void loadRoute(LatLng origin, LatLng destination){
        if(origin==null||destination==null){
            return;
        }
        if(routeData==null||routeData.equals("")){
            String storedRouteData = locationStore.getRoute(origin,destination);
            if(storedRouteData!=null&&!storedRouteData.equals("")){
                routeData = storedRouteData;
            }else{
                String url = buildDirectionsUrl(origin, destination);
                fetchDirections(url);
                return;
            }
        }
        drawRoute();
    }
    /**
     * Example: start (1.5, 2.25) and end (3.0, 4.0) give
     * "...json?origin=1.5,2.25&destination=3.0,4.0&sensor=false".
     */
    private String buildDirectionsUrl(LatLng start, LatLng end) {
        String originStr = "origin="+start.latitude+","+start.longitude;
        String destStr = "destination="+end.latitude+","+end.longitude;
        String sensor = "sensor=false";
        String directionsUrl = originStr+"&"+destStr+"&"+sensor;
        return "https://maps.googleapis.com/maps/api/directions/json?"+directionsUrl;
    }
    /**
     * Does nothing before the first fix. Otherwise a cached result for this type near the user is
     * drawn without a request, and only a cache miss goes to the network.
     */
    private void searchPlaces(String type){
        if(userLocation!=null){
            String storedPlacesData = locationStore.getCachedPlaces(type,userLocation);
            if(!storedPlacesData.equals("")){
                placesData=storedPlacesData;
                loadPlaces();
            }else{
                fetchNearbyPlaces(type);
            }
        }
    }
    /**
     * The empty argument is ignored; PlacesTask reads the placesData field.
     */
    private void loadPlaces(){
        new PlacesTask().execute("");
    }

    /**
     * Example: (1.5, 2.25) with "cafe" gives
     * "location=1.5,2.25&radius=1000&type=cafe&sensor=true&key=..."; an empty type leaves out the
     * type parameter and the search is not filtered by type.
     */
    private String buildPlacesUrl(double latitude, double longitude,String type) {
        StringBuilder googlePlacesUrl = new StringBuilder("https://maps.googleapis.com/maps/api/place/nearbysearch/json?");
        googlePlacesUrl.append("location=").append(latitude).append(",").append(longitude);
        googlePlacesUrl.append("&radius=").append(1000);
        if(!type.equals("")){
            googlePlacesUrl.append("&type=").append(type);
        }
        googlePlacesUrl.append("&sensor=true");
        googlePlacesUrl.append("&key=YOUR_API_KEY");
        return googlePlacesUrl.toString();
    }
    /**
     * Clearing the map removes the route and destination markers before the places are drawn, and
     * the user marker is put back. The camera moves to each place in turn and ends on the last
     * one. A null list, or an entry with a missing or non-numeric lat or lng, ends the loop
     * through the catch, so later places are not drawn.
     */
    private void showPlaceMarkers(List<HashMap<String, String>> placeList){
        if(map!=null) {
            map.clear();
            updateUserMarker();
            double placeLat;
            double placeLng;
            String placeName;
            String vicinity;
            try {
                for (int i = 0; i < placeList.size(); i++) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    HashMap<String, String> googlePlace = placeList.get(i);
                    placeLat = Double.parseDouble(googlePlace.get("lat"));
                    placeLng = Double.parseDouble(googlePlace.get("lng"));
                    placeName = googlePlace.get("place_name");
                    // Here any name containing "unknown" is replaced, not only one equal to it.
                    if (placeName != null && placeName.contains("unknown")) {
                        placeName = "Address: unknown";
                    }
                    vicinity = googlePlace.get("vicinity");
                    LatLng latLng = new LatLng(placeLat, placeLng);
                    markerOptions.position(latLng);
                    // Example title: name "Cafe" and vicinity "Main St" give "Cafe : Main St".
                    if (vicinity != null && !vicinity.equals("")) {
                        markerOptions.title(placeName + " : " + vicinity);
                    } else {
                        markerOptions.title(placeName);
                    }
                    map.addMarker(markerOptions);
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
            Toast.makeText(this, "Map not ready", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The response is stored in the cache under the user's coordinates and the type before it is
     * drawn, so the next searchPlaces call for the same type nearby can skip the network. A failed
     * request only reaches the empty error listener, so the screen stays as it was.
     */
    private void fetchNearbyPlaces(final String type){
        if(userLocation!=null){
            String url = buildPlacesUrl(userLocation.getLatitude(), userLocation.getLongitude(),type);
            // Created on first use and shared with fetchDirections; onDestroy stops it.
            if(requestQueue==null) requestQueue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            placesData = response;
                            // userLocation is read when the response arrives, so a fix that came
                            // in while the request was pending decides the cache key.
                            locationStore.insertPlace(String.valueOf(userLocation.getLatitude())
                                    ,String.valueOf(userLocation.getLongitude())
                                    ,placesData,type);
                            loadPlaces();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }

            };
            int socketTimeout = 3000; // 3 seconds
            // Volley makes up to three attempts, the first plus two retries. After each timeout it
            // adds the current timeout times the multiplier, so the waits are 3000, 6000 and 12000
            // ms.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);
            stringRequest.setRetryPolicy(policy);
            requestQueue.add(stringRequest);
        }
    }
    /**
     * On success the route is cached under the origin and destination fields as they are when the
     * response arrives, then parsed and drawn.
     */
    private void fetchDirections(final String url ){
        if(requestQueue==null) requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        routeData = response;
                        if(routeData!=null&&!routeData.equals("")){
                            locationStore.saveRoute(String.valueOf(origin.latitude),
                                    String.valueOf(origin.longitude),String.valueOf(destination.latitude),
                                    String.valueOf(destination.longitude),routeData);
                        }
                        new DirectionsTask().execute(routeData);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                return params;
            }

        };
        int socketTimeout = 3000; // 3 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * SENSOR_DELAY_UI gives a rate suited to animating a view; each available sensor reports to
     * onSensorChanged.
     */
    private void registerSensors(){
        if(sensorManager!=null){
            if(accelerometer!=null){
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            if(magnetometer!=null){
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Exceptions are caught here because this runs from onPause and the compass toggle.
     */
    private void unregisterSensors(){
        try {
            if(sensorManager!=null){
                if(accelerometer!=null){
                    sensorManager.unregisterListener(this, accelerometer);
                }
                if(magnetometer!=null){
                    sensorManager.unregisterListener(this, magnetometer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the screen back on: sensors, location tracking every 6000 ms or 30 m, the location
     * receiver, redraws of cached places and route, the country filter, and the tap window read
     * from preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        registerSensors();
        startLocationUpdates(6000,30);
        try {
            if(locationReceiver!=null){
                // The action matches the one broadcast by the callback in startLocationUpdates.
                registerReceiver(locationReceiver, new IntentFilter("com.awesomedev.app.app_icon"));
            }
            if(placesData!=null&&!placesData.equals("")){
                loadPlaces();
            }
            if(routeData!=null&&!routeData.equals("")){
                loadRoute(origin,destination);
            }
            // restrict autocomplete to the country when a country code is known
            if(GetAddressIntentService.countryCode.length()<=3){
                AutocompleteFilter filter = new AutocompleteFilter.Builder()
                        .setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE)
                        .setCountry(GetAddressIntentService.countryCode)
                        .build();
                autocompleteFragment.setFilter(filter);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            clickCount = prefs.getInt("numClicksMap", 0);
            // One value feeds both the field used by later taps and the local used in the check
            // below.
            long savedTime = clickWindowStart = prefs.getLong("oldTimeMap",0);
            long currentTime = System.currentTimeMillis();
            // The elapsed time is counted in seconds from the window's first tap. After more than
            // 3600 s the tap count resets. Example: a first tap at t=0 and a resume at t=3,900,000
            // ms gives 3900 s, which is over 3600, so clickCount becomes 0.
            if((currentTime-savedTime)/1000>3600){
                clickCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coordinates are written only when both points exist. The origin is taken from userLocation,
     * and onCreate restores it into origin.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(destination!=null&&userLocation!=null){
            savedInstanceState.putDouble("destLat", destination.latitude);
            savedInstanceState.putDouble("destLng", destination.longitude);
            savedInstanceState.putDouble("originLat", userLocation.getLatitude());
            savedInstanceState.putDouble("originLng", userLocation.getLongitude());
            savedInstanceState.putString("data",routeData);
        }
        // Empty places data is not written, so placesData becomes null on restore.
        if(placesData!=null&&!placesData.equals("")){
            savedInstanceState.putString("places", placesData);
        }
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Sensor mode uses accelerometer plus magnetometer; before both have reported, the heading
     * comes from the last two GPS fixes. A rotation is applied only if the new azimuth differs
     * from the last one by more than 1 degree, because currentBearing times -1 is the last
     * azimuth. Example: last 45 and new 45.6 give a difference of 0.6, so the image does not move.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            float azimuth;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
                hasAccel = true;
            } else  if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnetValues, 0, event.values.length);
                hasMagnet = true;
            }

            if (hasAccel && hasMagnet) { // compass mode
                SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
                SensorManager.getOrientation(rotationMatrix, orientation);
                // orientation[0] lies in -pi..pi radians. Adding 360 and taking the remainder maps
                // it to 0..360: -90 becomes 270.
                azimuth = (float) (Math.toDegrees(orientation[0]) + 360) % 360; // orientation
                if(userLocation !=null) {
                    // Declination is added only when a fix exists, because GeomagneticField needs
                    // the position.
                    azimuth = adjustToTrueNorth(azimuth);
                }
                if (Math.abs(azimuth - currentBearing * -1) > 1) {
                    rotateCompass(azimuth);
                }
            } else { // gps mode
                // GPS mode needs two fixes; before that the compass stays where it is.
                if(userLocation ==null||lastLocation==null){
                    return;
                }
                azimuth = computeBearing();
                if (Math.abs(azimuth - currentBearing * -1) > 1) {
                    rotateCompass(azimuth);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * bearingTo gives degrees east of true north in -180..180; callers must make sure both
     * locations are non-null.
     */
    private float computeBearing(){
        // The bearing from the previous fix to the current one is the direction of travel, already
        // measured from true north.
        return lastLocation.bearingTo(userLocation);
    }

    /**
     * East declination is positive. Example: a magnetic heading of 100 with a declination of 3.5
     * becomes 103.5. The result can leave 0..360, and rotateCompass accepts any angle.
     */
    private float adjustToTrueNorth(float bearing) {
        GeomagneticField field = new GeomagneticField(
                (float)userLocation.getLatitude(),
                (float)userLocation.getLongitude(),
                (float)userLocation.getAltitude(),
                System.currentTimeMillis()
        );
        return bearing + field.getDeclination();
    }

    /**
     * The image turns opposite to the heading: an azimuth of 90 rotates it to -90. The animation
     * runs from the last angle for 250 ms around the image center, and fillAfter keeps the final
     * angle until the next animation.
     */
    private void rotateCompass(float azimuth){
        float bearing = 0-azimuth;
        RotateAnimation ra = new RotateAnimation(
                currentBearing,
                bearing,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(250);
        ra.setFillAfter(true);
        compassImage.startAnimation(ra);
        currentBearing = bearing;
    }

    /**
     * The broadcast carries no extras; the position is read from userLocation, which the tracker
     * callback set just before sending it.
     */
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                origin = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                updateUserMarker();
                if (followUser) {
                    followUser = false;
                    map.moveCamera(CameraUpdateFactory.newLatLng(origin));
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pauses the sensors, location tracking and receiver, and saves the tap count and window
     * start.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterSensors();
        // On pause, the tracker restarts with one hour and 1000 m, which stops its updates; onResume
        // asks again. The receiver registered in onResume is released too.
        startLocationUpdates(3600000,1000);
        try {
            if(locationReceiver!=null){
                unregisterReceiver(locationReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The count and the window's start are written on every pause.
            prefs.putInt("numClicksMap", clickCount).putLong("oldTimeMap", clickWindowStart).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the shared Volley queue's dispatch threads when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(requestQueue!=null){
            requestQueue.stop();
        }
    }
    /**
     * The callback stores both fixes and broadcasts the action that LocationReceiver handles. The
     * interval and distance differ by caller: 60000 ms from onMapReady, 6000 ms from onResume and
     * 3600000 ms from onPause.
     */
    private void startLocationUpdates(int interval, float distance){
        try {
            LocationTracker.LocationCallback locationCallback = new LocationTracker.LocationCallback(){
                @Override
                public void onLocationUpdate(Location endUserLocation, float speed, Location prevLocation) {
                    try {
                        userLocation = endUserLocation;
                        lastLocation = prevLocation;
                        Intent intent = new Intent();
                        intent.setAction("com.awesomedev.app.app_icon");
                        sendBroadcast(intent);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };
            locationFinder.start(MapsActivity2.this,locationCallback,interval,distance);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Parses directions JSON on a worker thread; onPostExecute runs on the main thread and builds
     * one polyline per parsed path.
     */
    private class DirectionsTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> > {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... data) {
            try {
                JSONObject json = new JSONObject(data[0]);
                DirectionsParser directionsParser = new DirectionsParser();
                return directionsParser.parse(json);
            }catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            try {
                ArrayList<LatLng> points = null;
                PolylineOptions polyLineOptions = null;
                // polyLineOptions is replaced on every pass, so only the options built for the
                // last path are added to the map. A null result throws here and is caught.
                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<>();
                    polyLineOptions = new PolylineOptions();
                    List<HashMap<String, String>> path = result.get(i);
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);
                        points.add(position);
                    }
                    polyLineOptions.addAll(points);
                    polyLineOptions.width(13.0f);
                    polyLineOptions.color(Color.BLUE);
                }
                if (polyLineOptions != null){
                    map.addPolyline(polyLineOptions);
                    // Distance and duration are read from static text fields of DirectionsParser;
                    // an empty value leaves the previous text on screen.
                    if(!DirectionsParser.distance.equals("")) {
                        distanceText.setText(DirectionsParser.distance);
                    }
                    if(!DirectionsParser.duration.equals("")) {
                        durationText.setText(DirectionsParser.duration);
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses placesData on a worker thread and hands the list to showPlaceMarkers on the main
     * thread; a parse failure passes null.
     */
    private class PlacesTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        @Override
        protected List<HashMap<String, String>> doInBackground(String... strings) {
            try {
                PlacesParser placeParser = new PlacesParser();
                return placeParser.parse(placesData);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            try {
                showPlaceMarkers(result);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Names and marks a found place as the destination and centers on it; it needs the map to be
     * ready and draws no route.
     */
    public void showAddressOnMap(String place, Location result){
        try{
            destinationName = place;
            if(destinationName.equals("unknown")){
                destinationName =  "Address: unknown";
            }
            destination = new LatLng(result.getLatitude(),result.getLongitude());
            updateDestinationMarker();
            Toast.makeText(this, "location showed on map"
                    , Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * A place is stored as "saved" only when isNearPlace finds no saved entry near the
     * destination, so repeated picks of one spot are stored once.
     */
    private void saveLocation(String address){
        if(destination!=null) {
            boolean existed = locationStore.isNearPlace("saved", String.valueOf(destination.latitude), String.valueOf(destination.longitude));
            if (!existed) {
                locationStore.insertPlace(String.valueOf(destination.latitude), String.valueOf(destination.longitude), address, "saved");
            }
        }
    }
    /**
     * Receives the result of GetAddressIntentService and saves the destination with the address it
     * found.
     */
    private class AddressReceiver extends ResultReceiver {
        AddressReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
                try {
                    // a result code of 0 starts the lookup again
                    if (resultCode == 0) {
                        startAddressService();
                    }
                    String address = resultData.getString("address_result");
                    String addressDetail = resultData.getString("address_detail");
                    // A detail containing "unknown" is left out of the saved address.
                    if (addressDetail.contains("unknown")) {
                        saveLocation(address);
                    } else {
                        saveLocation(address + ", " + addressDetail);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
        }
    }
    /**
     * Requires destination to be set. On devices without a geocoder nothing happens and no address
     * is saved for a tapped point.
     */
    private void startAddressService(){
        if (!Geocoder.isPresent()) {
            return;
        }

        // Only the latitude and longitude of this Location are used, to pass the destination to
        // the service.
        Location location = new Location("A");
        location.setLatitude(destination.latitude);
        location.setLongitude(destination.longitude);
        Intent intent = new Intent(this, GetAddressIntentService.class);
        intent.putExtra("add_receiver", addressReceiver);
        intent.putExtra("add_location", location);
        startService(intent);
    }
    /**
     * Disables CLOSE on the last history dialog built; with no dialog built it does nothing.
     */
    public void disableNegativeButton(){
        if(historyDialog!=null){
            historyDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        }
    }
    /**
     * Lists the saved places under a header row. "SHOW ALL ON MAP" draws them all through
     * showPlaceMarkers, which clears the route first. Any error while building the dialog shows a
     * short toast instead.
     */
    private void showHistoryDialog(final List<HashMap<String, String>> places){
        try {
            ListView list = new ListView(this);
            ViewGroup header =  (ViewGroup)getLayoutInflater().inflate(com.elnorix.dara.compass.R.layout.listheader, null);
            list.addHeaderView(header);
            list.setAdapter(new LocationListAdapter(this,
                    com.elnorix.dara.compass.R.layout.location_list_layout,
                    com.elnorix.dara.compass.R.id.txt_address, places));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setNegativeButton("CLOSE", null);
            if (places != null && places.size() > 0) {
                builder.setPositiveButton("SHOW ALL ON MAP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showPlaceMarkers(places);
                    }
                });
            }
            builder.setView(list);
            historyDialog = builder.create();
            historyDialog.show();
        } catch (Exception ex) {
            Toast.makeText(MapsActivity2.this, "Error! Sorry for the inconvenience"
                    , Toast.LENGTH_SHORT).show();
        }
    }

}
