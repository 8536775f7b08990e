// Stand-in for the Places SDK's AutocompleteActivityMode
// (com.google.android.libraries.places.widget.model): how the place search screen is shown.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    /**
     * The SDK's other mode, OVERLAY, is absent.
     */
    FULLSCREEN
}
