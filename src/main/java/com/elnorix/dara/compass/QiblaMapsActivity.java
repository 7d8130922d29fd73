/*
 * Shows the user's position and the Kaaba on an osmdroid map, joined by a red line. onCreate sets
 * up the map and reads the "location" extra. The overlays are added only in updateMap, posted to
 * the main thread from onResume. The Kaaba marker is always drawn; the user marker and the line
 * appear only when a location was passed.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class QiblaMapsActivity extends AppCompatActivity {

    private IMapController mapController;
    private Location userLocation;

    private Handler mHandler;


    private MapView mapView = null;
    /**
     * Builds a two-point red polyline of width 5 and adds it through the overlay manager, on top
     * of any earlier overlays.
     */
    private void drawPathLine(GeoPoint start, GeoPoint end) {
        List<GeoPoint> points = new ArrayList<>();
        Polyline path = new Polyline();
        path.setColor(Color.RED);
        path.setWidth(5.0f);
        points.add(start);
        points.add(end);
        path.setPoints(points);
        mapView.getOverlayManager().add(path);
    }


    /**
     * Each call replaces the markers and the line of the previous one, so repeated resumes draw
     * them once.
     */
    private void updateMap() {
        mapView.getOverlays().clear();
        if(userLocation!=null) {
            Marker startMarker = new Marker(mapView);

            GeoPoint startPoint = new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude());

            startMarker.setPosition(startPoint);
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_my_loc));
            mapView.getOverlays().add(startMarker);
        }


        // Same coordinates as QiblaActivity.getKaabaLocation; both must change together.
        GeoPoint kaaba = new GeoPoint(21.422487, 39.826206);
        Marker qibla = new Marker(mapView);
        qibla.setPosition(kaaba);
        qibla.setIcon(getResources().getDrawable(R.drawable.qibla_icon));
        mapView.getOverlays().add(qibla);

        if(userLocation!=null)
            drawPathLine(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude()), kaaba);
        mapController.setZoom(3.0f);
        mapController.setCenter(kaaba);
        mapView.invalidate();
    }

    /**
     * Same runtime request as in MapsActivity, with request code 12; the result is not awaited.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestStoragePermission();
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_qibla_maps);

        mapView = (MapView) findViewById(R.id.map);
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        mapController = mapView.getController();

        // Created on the main thread, so work posted from onResume runs there.
        mHandler = new Handler();


        Intent intent = this.getIntent();
        if (intent != null)
            this.userLocation = intent.getParcelableExtra("location");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {

        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateMap();
            }
        });
    }

}
