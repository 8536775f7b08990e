/*
 * Turns a place name into latitude and longitude with the Android Geocoder, taking the first
 * match. The result is delivered either straight to a listener or as an RxBus event. Both delivery
 * paths share the three-argument lookup. parseGeoResponse separately reads coordinates from a JSON
 * geocoding reply with a status and results array.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.quanetro.procedures.utilities.RxBus;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationGeo {

    private Listener listener;
    private Context mContext;
    /**
     * Holds the place name from the latest request; the listener variant returns it with the
     * coordinates.
     */
    private String message;

    public interface Listener {
        void onGeoSuccess(double latitude, double longitude, String message);

        void onGeoError(String message);
    }

    /**
     * The lookup is synchronous, so exactly one listener method has run by the time this returns.
     */
    public void getLatLng(Context context, Listener listener, String location) {
        this.listener = listener;
        this.mContext = context;
        this.message = location;

        LatLng latLng = getLatLng(context, location, 0);

        if (latLng != null) {
            // success
            listener.onGeoSuccess(latLng.latitude, latLng.longitude, message);
        } else {
            // error
            listener.onGeoError(null);
        }
    }

    /**
     * Asks the Geocoder for at most one address. No match and an IOException both yield null.
     */
    public LatLng getLatLng(Context context, String inputLocation, int selectType) {
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses;
        LatLng p1 = null;

        try {
            addresses = geocoder.getFromLocationName(inputLocation, 1);
            if (addresses == null || addresses.size() <= 0) {
                return null;
            }
            Address location = addresses.get(0);
            location.getLatitude();
            location.getLongitude();
            p1 = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // p1 is still null here when getFromLocationName threw an IOException.
        return p1;
    }

    /**
     * Publishes a LatLng on success and the string "LatLong Error" otherwise, so RxBus subscribers
     * tell the outcomes apart by event type.
     */
    public void getLatLng(Context context, String location) {
        this.mContext = context;
        this.message = location;

        LatLng latLng = getLatLng(context, location, 0);

        if (latLng != null) {
            RxBus.send(latLng);
        } else {
            RxBus.send("LatLong Error");
        }
    }

    /**
     * Only the first result is used. For example,
     * {"status":"OK","results":[{"geometry":{"location":{"lat":1.5,"lng":2.5}}}]} gives
     * LatLng(1.5, 2.5). Any other status, an empty results array or a missing lat or lng returns
     * null.
     */
    public LatLng parseGeoResponse(String jsonString) {
        LatLng latLng = null;

        try {
            if (new JSONTokener(jsonString).nextValue() instanceof JSONObject) {
                JSONObject mObject = new JSONObject(jsonString);

                // status
                if (!mObject.isNull("status") && "OK".equalsIgnoreCase(mObject.getString("status"))) {
                    // results
                    if (!mObject.isNull("results") && mObject.get("results") instanceof JSONArray) {
                        JSONArray mRecordList = mObject.getJSONArray("results");

                        if (mRecordList.length() > 0) {
                            JSONObject mObj = mRecordList.getJSONObject(0);

                            if (!mObj.isNull("geometry")) {
                                JSONObject mGeometry = mObj.getJSONObject("geometry");

                                if (!mGeometry.isNull("location")) {
                                    JSONObject mLocation = mGeometry.getJSONObject("location");

                                    if (!mLocation.isNull("lat") && !mLocation.isNull("lng")) {
                                        latLng = new LatLng(mLocation.getDouble("lat"), mLocation.getDouble("lng"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return latLng;
    }
}
