/*
 * Runs on the IntentService worker thread to turn a Location from the intent into an address and
 * report it to the caller's ResultReceiver. The receiver is stored in a field before sendResult
 * runs, since sendResult posts through it. Each result carries a code (0 for no location, 1 for no
 * address, 2 for found) and a bundle with the detail text, the short text and the city. The
 * country code goes into a static field that any class can read.
 */
package com.elnorix.dara.compass;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class GetAddressIntentService extends IntentService {

    private ResultReceiver receiver;
    /**
     * Shared across the app; it keeps the last reported value, including placeholder text such as
     * "unknown", until the next result replaces it.
     */
    public static String countryCode = "unknown";

    public GetAddressIntentService(){
        super("GetAddressIntentService");
    }

    //send back results
    private void sendResult(int resultCode, String message, String shortMsg, String countryCode, String localCity){
        Bundle bundle = new Bundle();
        bundle.putString("address_detail", message);
        bundle.putString("address_result", shortMsg);
        bundle.putString("city", localCity);
        GetAddressIntentService.countryCode = countryCode;
        receiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){
            receiver =
                    intent.getParcelableExtra("add_receiver");
            // Without a receiver there is nowhere to report, so the request is dropped without any
            // result.
            if(receiver == null){
                return;
            }
            Location location = intent.getParcelableExtra("add_location");
            if(location == null){
                sendResult(0, "No location", "No location",
                        "No location", "Phnom Penh");
                return;
            }

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> locations = null;
            try{
                // Only one match is requested; an exception leaves locations null, which is then
                // reported the same way as an empty list.
                locations = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1
                );
            } catch (Exception e){
                //unable to connect to a service e.g. no network or IO error
                //do nothing
            }
            if(locations == null || locations.size() == 0){
                sendResult(1, "unknown", "unknown", "unknown", "Phnom Penh");
            }
            else{
                try {
                    Address address = locations.get(0);
                    StringBuilder founded = new StringBuilder();

                    // The sub-admin area is skipped both when it is null and when it is the
                    // literal text "null".
                    String detailAdd = address.getSubAdminArea();
                    if(detailAdd != null && !detailAdd.equals("null")){
                        founded.append(address.getSubAdminArea());
                    }

                    String city = address.getAdminArea();
                    String country = address.getCountryName();

                    // A missing city or country is left out with its comma, e.g. "District,
                    // Cambodia".
                    for (String part : new String[]{city, country})
                        if (part != null) founded.append(founded.length() > 0 ? ", " : "").append(part);

                    String lane = address.getFeatureName();

                    // Example: sub-admin "District", admin area "City" and country "Cambodia" give
                    // the detail "District, City, Cambodia", with the feature name as the short
                    // message and the admin area as the city.
                    sendResult(2, founded.toString(), lane,
                            address.getCountryCode(), city);
                }
                catch (Exception e){
                    // An exception while building the address ends the request without sending
                    // anything to the receiver.
                    e.printStackTrace();
                }
            }
        }
        else{
            Toast.makeText(getApplicationContext(),"Sorry, can't get address for you", Toast.LENGTH_SHORT).show();
        }
    }
}
