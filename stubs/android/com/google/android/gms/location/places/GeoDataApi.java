// Stand-in for the legacy Places API's GeoDataApi (com.google.android.gms.location.places): the
// place prediction query that Places.GeoDataApi answers.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only the prediction query here; the real GeoDataApi also looks up places by ID and their photos.
 */
public interface GeoDataApi {

    PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                            LatLngBounds bounds, AutocompleteFilter filter);
}
