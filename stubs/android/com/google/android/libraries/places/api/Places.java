// Stand-in for the Places SDK's Places (com.google.android.libraries.places.api): only records that
// the app has initialised it; Google's place service is not part of this build.
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {

    private static volatile boolean sInitialized;

    public static void initialize(Context context, String apiKey) {
        // Both arguments are ignored here; the SDK's call sets itself up with the key.
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
