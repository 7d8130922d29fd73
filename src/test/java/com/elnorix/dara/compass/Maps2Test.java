/*
 * Robolectric tests for the second map screen and its helpers: the directions and nearby-places
 * JSON parsers, the PlacesDatabase route and place cache, and MapsActivity2's buttons, history
 * dialog and start-up with a saved location. The parser tests feed hand-written JSON and read back
 * string maps keyed "lat", "lng", "place_name" and "vicinity". DirectionsParser also leaves
 * distance and duration in static fields, so those hold whatever the last parse set. The activity
 * tests expect the "Map not ready" toast wherever a flow reaches the map, and otherwise observe
 * the screen through toasts, dialogs and saved instance state.
 */
package com.elnorix.dara.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Maps2Test {

    /**
     * One-result nearby-search answer, shared by the parser test and the cache test, which stores
     * it verbatim and expects the identical string back.
     */
    private static final String PLACES = "{\"results\":[{\"name\":\"Cafe A\",\"vicinity\":\"1 Main St\","
            + "\"geometry\":{\"location\":{\"lat\":48.5,\"lng\":2.25}}}]}";
    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * setup drives the activity through create, start, resume and visible, so the views and click
     * listeners exist when the test uses them.
     */
    private static MapsActivity2 start(Intent intent) {
        return Robolectric.buildActivity(MapsActivity2.class, intent).setup().get();
    }

    @Test
    public void directionsAnswerBecomesRoutePointsDistanceAndDuration() throws Exception {
        // The documented sample polyline (38.5,-120.2)(40.7,-120.95)(43.252,-126.453), then a step at 0,0.
        JSONObject json = new JSONObject("{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"1,050 km\"},"
                + "\"duration\":{\"text\":\"10 hours\"},\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}},"
                + "{\"polyline\":{\"points\":\"??\"}}]}]}]}");
        // parse returns one list of points per route, with every step's polyline points appended
        // in step order; here the first step gives three points and the second gives one, hence
        // four.
        List<List<HashMap<String, String>>> routes = new DirectionsParser().parse(json);
        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        assertEquals(4, path.size());
        assertEquals(40.7, Double.parseDouble(path.get(1).get("lat")), 1e-9);
        assertEquals(-126.453, Double.parseDouble(path.get(2).get("lng")), 1e-9);
        assertEquals(0, Double.parseDouble(path.get(3).get("lat")), 0);
        // These values live in static fields on the class and are read from there after parse, not
        // from the returned list.
        assertEquals("1,050 km", DirectionsParser.distance);
        assertEquals("10 hours", DirectionsParser.duration);
    }

    @Test
    public void nearbyAnswerBecomesPlaces() throws Exception {
        List<HashMap<String, String>> places = new PlacesParser().parse(PLACES);
        assertEquals(1, places.size());
        Map<String, String> p = places.get(0);
        assertEquals("Cafe A", p.get("place_name"));
        assertEquals("1 Main St", p.get("vicinity"));
        assertEquals(48.5, Double.parseDouble(p.get("lat")), 0);
        assertEquals(2.25, Double.parseDouble(p.get("lng")), 0);
    }

    @Test
    public void routeSavedForPairIsFoundForThatPairOnly() {
        PlacesDatabase db = new PlacesDatabase(app);
        LatLng a = new LatLng(48.5, 2.25), b = new LatLng(48.6, 2.35);
        // saveRoute takes the coordinates as strings, built with String.valueOf from the same
        // LatLng values that getRoute is later given.
        db.saveRoute(String.valueOf(a.latitude), String.valueOf(a.longitude),
                String.valueOf(b.latitude), String.valueOf(b.longitude), "ROUTE");
        assertEquals("ROUTE", db.getRoute(a, b));
        // The lookup is directional: the reversed pair finds nothing and yields an empty string,
        // not null.
        assertEquals("", db.getRoute(b, a));
    }

    @Test
    public void cachedPlacesAreFoundNearTheirPointAndReachThePlaceMarkers() {
        PlacesDatabase db = new PlacesDatabase(app);
        db.insertPlace("48.5", "2.25", PLACES, "cafe");
        // 48.50005 lies about 5.6 m north of the stored point and still matches, while 48.501
        // (about 111 m) misses; the place type must also match, as the "atm" lookup shows.
        assertEquals(PLACES, db.getCachedPlaces("cafe", Fixes.location(48.50005, 2.25)));
        assertEquals("", db.getCachedPlaces("atm", Fixes.location(48.5, 2.25)));
        assertEquals("", db.getCachedPlaces("cafe", Fixes.location(48.501, 2.25)));

        // AsyncTask bodies then run inline on the calling thread, so the cafe search completes
        // before the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapsActivity2 a = start(new Intent().putExtra("location", Fixes.location(48.5, 2.25)));
        a.findViewById(R.id.btCafe).performClick();
        ShadowLooper.idleMainLooper();
        // The cached cafe answer is carried on to the marker step, which in this test ends in the
        // "Map not ready" toast.
        assertEquals("Map not ready", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyButtonListsSavedPlaces() {
        MapsActivity2 a = start(new Intent());
        a.findViewById(R.id.btHistory).performClick();
        // With no saved rows the history button only toasts and opens no dialog.
        assertEquals("no saved locations", ShadowToast.getTextOfLatestToast());

        new PlacesDatabase(app).insertPlace("48.5", "2.25", "1 Main St", "saved");
        a.findViewById(R.id.btHistory).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView list = (ListView) ((android.view.ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The saved place is read from adapter position 1, not 0.
        assertEquals("1 Main St", ((Map<?, ?>) list.getAdapter().getItem(1)).get("place_name"));
        // Confirming the dialog leads to the same marker step, hence the same toast.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Map not ready", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenStartsPlainlyAndWithASavedLocation() {
        MapsActivity2 plain = start(new Intent());
        PlaceAutocompleteFragment f = (PlaceAutocompleteFragment) plain.getFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment);
        // Without extras the autocomplete field shows the "destination" hint.
        assertEquals("destination", ((TextView) f.getView()).getHint().toString());

        // A saved location is the destination; the tracker's first fix becomes the origin.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission and an enabled GPS provider are in place before setup, so the activity can
        // register its location tracker during start-up.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent saved = new Intent("show_single_saved_location").putExtra("location", Fixes.location(48.6, 2.35))
                .putExtra("place_name", "unknown");
        ActivityController<MapsActivity2> c = Robolectric.buildActivity(MapsActivity2.class, saved).setup();
        // The simulated fix reaches the tracker registered during setup, and idling the looper
        // lets it become the origin.
        shadowOf(lm).simulateLocation(Fixes.location(48.5, 2.25));
        ShadowLooper.idleMainLooper();
        Bundle out = new Bundle();
        // The saved state exposes both route ends as doubles under destLat and originLat.
        c.saveInstanceState(out);
        assertEquals(48.6, out.getDouble("destLat"), 0);
        assertEquals(48.5, out.getDouble("originLat"), 0);
    }
}
