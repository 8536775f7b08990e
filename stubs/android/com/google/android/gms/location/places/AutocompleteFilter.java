// Stand-in for the legacy Places API's AutocompleteFilter (com.google.android.gms.location.places):
// the app only passes one through to GeoDataApi.getAutocompletePredictions.
package com.google.android.gms.location.places;

/**
 * Empty here; the real filter is built through its Builder, with a type filter and country.
 */
public class AutocompleteFilter {
}
