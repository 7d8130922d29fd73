/*
 * Stand-in for the unserved Places library: a place the autocomplete fragment reports, with its
 * position and address.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();

    CharSequence getAddress();
}
