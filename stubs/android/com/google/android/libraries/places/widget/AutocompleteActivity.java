// Stand-in for the Places SDK's AutocompleteActivity (com.google.android.libraries.places.widget):
// the place search screen. Google's place service is not part of this build, so it closes at once
// with RESULT_ERROR and a status saying so. To be started it must be declared in the manifest.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once with an error here, where the SDK's screen lets the user search for and
        // pick a place.
        Intent result = new Intent();
        result.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.API_NOT_CONNECTED, "Place search is not available"));
        setResult(RESULT_ERROR, result);
        finish();
    }
}
