/*
 * Stand-in for the unserved Places library: told of the place chosen in the autocomplete
 * fragment, or of the error that stopped the choice.
 */
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
