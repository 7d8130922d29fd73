/*
 * Shows one location, handed over by the launching Intent, on an osmdroid map and offers actions
 * on it. onCreate reads the "location", "address" and "address_detail" extras into fields, cleans
 * the address strings and fills the text views. It also wires the save, share, copy and QR
 * buttons, which all read those same fields. The position marker is drawn only from onResume,
 * posted through the Handler so it runs after the resume work. The ad view is loaded once in
 * onCreate and then shown or hidden on each resume according to network state.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.ParsedResultType;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; onPause and onResume dereference it, so they rely on the layout
     * containing R.id.map.
     */
    private MapView mapView = null;
    /**
     * Null when the Intent carried no "location" extra; every button handler checks it before use.
     */
    private Location currentLocation;
    /**
     * Blanked in onCreate when they hold "unknown"/"location" text; copy and save join address
     * with addressDetail only when addressDetail is non-empty.
     */
    private String address, addressDetail;
    private PlacesDatabase database;
    private AdView adView;
    private IMapController mapController;
    private Handler mHandler;

    /**
     * Formats a latitude as degrees, minutes and seconds with a hemisphere suffix. The absolute
     * value goes to Location.convert, whose "D:M:S" text is split on the colons, and the sign
     * alone picks the suffix, with 0 counting as north. For example, -33.5 gives 33°30'0" followed
     * by the R.string.s text.
     */
    private String formatLatitude(double decimal) {
        StringBuilder builder = new StringBuilder();
        String[] array = Location.convert(Math.abs(decimal), Location.FORMAT_SECONDS).split(":");
        builder.append(array[0]).append("°").append(array[1]).append("\'").append(array[2]).append("\"");
        if (decimal < 0) {
            builder.append(" ").append(getString(R.string.s));
        } else {
            builder.append(" ").append(getString(R.string.n));
        }
        return builder.toString();
    }

    /**
     * Passes 250 to QrGenerator, then opens GenResultActivity with the bitmap as the "image"
     * extra, but only when a bitmap came back. A WriterException from encoding is printed and
     * nothing is shown.
     */
    private void showQrCode(String input, String resultType, String format, Bundle bundle) {
        QrGenerator qr_generator = new QrGenerator(input, bundle, resultType, format, 250);
        try {
            Bitmap bitmap = qr_generator.generateBitmap();
            Intent intent = new Intent(this, GenResultActivity.class);
            intent.putExtra("image", bitmap);
            if(bitmap != null) {
                startActivity(intent);
            }
            else{
                Log.e("QR=", "null image");
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same degrees-minutes-seconds layout as formatLatitude, but the sign picks R.string.w for
     * negative values and R.string.e otherwise, so 0 counts as east.
     */
    private String formatLongitude(double decimal) {
        StringBuilder builder = new StringBuilder();
        String[] array = Location.convert(Math.abs(decimal), Location.FORMAT_SECONDS).split(":");
        builder.append(array[0]).append("°").append(array[1]).append("\'").append(array[2]).append("\"");
        if (decimal < 0) {
            builder.append(" ").append(getString(R.string.w));
        } else {
            builder.append(" ").append(getString(R.string.e));
        }
        return builder.toString();
    }

    /**
     * Does nothing without a location. Each call creates and adds a further marker, and nothing in
     * this class removes earlier ones, so every resume adds another marker at the same point.
     */
    private void updateMyLocationOverlay() {
        if (currentLocation != null) {


            Marker startMarker = new Marker(mapView);

            GeoPoint startPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());

            startMarker.setPosition(startPoint);
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_my_loc));
            mapView.getOverlays().add(startMarker);
            mapController.setZoom(12.0f);
            mapController.setCenter(startPoint);
            // Forces a redraw so the newly added overlay becomes visible.
            mapView.invalidate();
        }
    }

    /**
     * Only API 23 and above grant permissions at run time, so older devices skip the check.
     * Request code 12 is not handled anywhere in this class.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12);
        }
    }

    /**
     * The clip text is the address, a newline and "lat,lng", or just "lat,lng" when the joined
     * address is empty or contains "unknown". For example, address "Main St" with an empty detail
     * at 10.5,20.25 gives "Main St\n10.5,20.25". Any exception ends in the failure toast instead
     * of propagating.
     */
    private void copyLocationToClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String addr = addressDetail.equals("") ? address : address + " " + addressDetail;
            String clip_data = addr.equals("") || addr.contains("unknown") ? String.valueOf(currentLocation.getLatitude())+","+String.valueOf(currentLocation.getLongitude()) : addr + "\n" + String.valueOf(currentLocation.getLatitude())+","+String.valueOf(currentLocation.getLongitude());
            clipboard.setPrimaryClip(ClipData.newPlainText("my location information", clip_data));
            new ToastHelper(this, getString(R.string.toastloccopy)).show();
        } catch (Exception e) {
            new ToastHelper(this, getString(R.string.toastfailcopy)).show();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Puts latitude and longitude as floats under "LAT" and "LONG", passing an empty content
     * string, the GEO result type and QR_CODE. The float cast keeps less precision than the double
     * values in currentLocation.
     */
    private void showGeoQrCode() {
        try {
            if (currentLocation != null) {
                Bundle bundle = new Bundle();
                bundle.putFloat("LAT", (float) currentLocation.getLatitude());
                bundle.putFloat("LONG", (float) currentLocation.getLongitude());
                showQrCode("", ParsedResultType.GEO.name(), BarcodeFormat.QR_CODE.toString(), bundle);
            } else {
                new ToastHelper(this, getString(R.string.toastnoloc)).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asked before the layout is set; the request is not awaited, so the map is set up whether
        // or not permission is granted.
        requestStoragePermission();

        // osmdroid's tile servers refuse the default user agent, so it is set before the map view is made.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_maps);

        mapView = (MapView) findViewById(R.id.map);
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        mapController = mapView.getController();

        mHandler = new Handler();

        final TextView currentAddress = (TextView) findViewById(R.id.current_addressdetail);

        final TextView txtStreet = (TextView) findViewById(R.id.txtstreet);

        final TextView tv_lat = (TextView) findViewById(R.id.txt_lat);

        final TextView tv_lng = (TextView) findViewById(R.id.txt_lng);

        Intent intent = this.getIntent();

        // Defaults, so that a missing Intent leaves no location and an empty street line.
        this.currentLocation = null;
        this.address = "";
        if (intent != null) {
            this.currentLocation = intent.getParcelableExtra("location");
            this.address = intent.getStringExtra("address");
            this.addressDetail = intent.getStringExtra("address_detail");
            // A missing extra counts as an empty line, so save and copy still work.
            if (address == null) address = "";
            if (addressDetail == null) addressDetail = "";

            // Address text containing "location" in any letter case, or "unknown", is blanked so
            // it is neither shown nor copied or saved.
            if (address != null && (address.toLowerCase().contains("location") || address.contains("unknown")))
                address = "";
            if (txtStreet != null)
                txtStreet.setText(address);

            if (addressDetail != null) {
                // This check is case-sensitive, unlike the one for address. A matching detail
                // hides its view and becomes empty.
                if (addressDetail.contains("unknown") || addressDetail.contains("location")) {
                    if (currentAddress != null)
                        currentAddress.setVisibility(View.GONE);
                    addressDetail = "";
                } else {
                    if (currentAddress != null) {
                        // Removes "null," fragments before display, e.g. "null,Berlin" becomes
                        // "Berlin". The replacement happens only when the detail view exists.
                        addressDetail = addressDetail.replace("null,", "");
                        currentAddress.setText(addressDetail);
                        currentAddress.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (currentLocation != null) {
                if (tv_lat != null) {
                    tv_lat.setText(formatLatitude(currentLocation.getLatitude()));
                }

                if (tv_lng != null) {
                    tv_lng.setText(formatLongitude(currentLocation.getLongitude()));
                }
            }
        }
        // The database backs the save button; both the nearby-place check and the insert go
        // through it.
        database = new PlacesDatabase(this);

        ImageButton btnSave = (ImageButton) findViewById(R.id.btSave);

        if (btnSave != null)
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ToastHelper toast_helper;

                        if (currentLocation != null) {
                            // Saving stops silently, without a toast, when isNearPlace reports a
                            // "saved" place near these coordinates. Coordinates are passed and
                            // stored as strings.
                            if (!database.isNearPlace("saved", String.valueOf(currentLocation.getLatitude()),
                                    String.valueOf(currentLocation.getLongitude()))) {

                                String addr = addressDetail.equals("") ? address : address + ", " + addressDetail;

                                long result = database.insertPlace(String.valueOf(currentLocation.getLatitude()),
                                        String.valueOf(currentLocation.getLongitude()), addr, "saved");

                                // An insert result of -1 is treated as failure; any other value
                                // counts as saved.
                                toast_helper = result != -1 ? new ToastHelper(MapsActivity.this, getString(R.string.toastsaveloc)) :
                                        new ToastHelper(MapsActivity.this, getString(R.string.toastfailedtosave));
                            } else {
                                return;
                            }
                        } else {
                            toast_helper = new ToastHelper(MapsActivity.this, getString(R.string.toastnoloc));
                        }
                        toast_helper.show();

                    } catch (Exception e) {
                        // Any exception is reported by showing its own message in a toast.
                        new ToastHelper(MapsActivity.this, e.getMessage()).show();
                    }
                }
            });

        ImageButton btnShare = (ImageButton) findViewById(R.id.btMapShare);

        if (btnShare != null)
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentLocation != null) {
                        // Only the Location and this activity are handed to LocationSharer; the
                        // address fields are not passed.
                        LocationSharer locationSharer = new LocationSharer(currentLocation, MapsActivity.this);
                        locationSharer.share();
                    } else {
                        new ToastHelper(MapsActivity.this, getString(R.string.toastnoloc)).show();
                    }
                }
            });

        ImageButton btnCopy = (ImageButton) findViewById(R.id.btCopy);
        if (btnCopy != null)
            btnCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentLocation != null)
                        copyLocationToClipboard();
                    else
                        new ToastHelper(MapsActivity.this, getString(R.string.toastnoloc)).show();
                }
            });

        ImageButton btn_qr = (ImageButton) findViewById(R.id.btQR);
        // Unlike the other buttons, btn_qr is not null-checked, so the layout must contain
        // R.id.btQR.
        btn_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeoQrCode();
            }
        });

        adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            // An ad is requested only when MainActivity.adsInitialized is true; otherwise the view
            // is hidden here, though onResume sets its visibility again on every resume.
            if (MainActivity.adsInitialized) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Posting defers the marker update to a later main-thread message, so it runs after
        // onResume has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateMyLocationOverlay();
            }
        });

        if (adView != null) {
            adView.resume();
        }
        // Visibility follows connectivity at each resume, whether or not an ad was requested in
        // onCreate.
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }
}
