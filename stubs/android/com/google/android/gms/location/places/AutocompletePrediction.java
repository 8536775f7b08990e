// Stand-in for the legacy Places API's AutocompletePrediction
// (com.google.android.gms.location.places): one place that matches a typed query.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/**
 * Lacks the primary text, secondary text and place types that the real interface offers.
 */
public interface AutocompletePrediction {

    String getPlaceId();

    /**
     * The place's full description; matchStyle, when given, marks the matched text.
     */
    CharSequence getFullText(CharacterStyle matchStyle);
}
