// Stand-in for the Places SDK's Place (com.google.android.libraries.places.api.model): a picked
// place and the fields the app asks for; a field not known is null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    /**
     * Only three fields here; the SDK's Place.Field lists many more, LAT_LNG among them.
     */
    public enum Field {
        ID,
        NAME,
        ADDRESS
    }

    private final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;

    public Place(String id, String name, String address, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
