// Stand-in for the Places SDK's Autocomplete (com.google.android.libraries.places.widget): builds
// the Intent that opens the place search screen (AutocompleteActivity), and reads the picked
// place or the error status from the result Intent.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public class Autocomplete {

    /** Extras of a result Intent: the picked place's fields, or the error status. */
    static final String EXTRA_PLACE_ID = "places.place_id";
    static final String EXTRA_PLACE_NAME = "places.place_name";
    static final String EXTRA_PLACE_ADDRESS = "places.place_address";
    static final String EXTRA_PLACE_LAT_LNG = "places.place_lat_lng";
    static final String EXTRA_STATUS = "places.status";

    public static class IntentBuilder {

        /**
         * Mode and fields are ignored here; the SDK's builder passes them to its search screen.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_PLACE_ID),
                intent.getStringExtra(EXTRA_PLACE_NAME),
                intent.getStringExtra(EXTRA_PLACE_ADDRESS),
                (LatLng) intent.getParcelableExtra(EXTRA_PLACE_LAT_LNG));
    }

    public static Status getStatusFromIntent(Intent intent) {
        Status status = intent != null ? (Status) intent.getParcelableExtra(EXTRA_STATUS) : null;
        return status != null ? status : new Status(CommonStatusCodes.ERROR);
    }
}
