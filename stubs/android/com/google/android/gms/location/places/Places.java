// Stand-in for the legacy Places API's Places (com.google.android.gms.location.places). Google's
// place service is not part of this build: every prediction query answers at once with a failed
// status and no predictions.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;

public class Places {

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                       LatLngBounds bounds, AutocompleteFilter filter) {
            // Every argument is ignored and the answer is always an immediate failure with no
            // predictions, where the real call queries Google's place service.
            Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED, "Place predictions are not available");
            return PendingResults.immediatePendingResult(
                    new AutocompletePredictionBuffer(status, Collections.<AutocompletePrediction>emptyList()));
        }
    };
}
