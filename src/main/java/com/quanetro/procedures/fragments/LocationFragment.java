/*
 * Lets the user view or pick a map point for one Location step of a job card, with the address
 * under the map centre shown beneath it. The map loads asynchronously, so doOnVisible polls every
 * 500 ms until onMapReady sets isMap, and then initialize centres the map on the saved
 * coordinates, the stored preference position or the device position, and connects the location
 * client. Camera idle events start a background reverse-geocode whose result passes through
 * updateUI into mLatitude, mLongitude and the address fields. Autocomplete search results follow
 * the same route. The continue action runs setData, which writes those fields back into the job
 * card before notifying the listener.
 */
package com.quanetro.procedures.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.managers.LocationGeo;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.Location;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * One object acts as map-ready, geocoding, client-connection and fused-location listener, so every
 * callback reads and writes the same fields declared below.
 */
public class LocationFragment extends Fragment implements OnMapReadyCallback, LocationGeo.Listener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Bundle keys for the arguments written by newInstance and read back in onCreateView.
     */
    private static final String SCALE = "loc_scale";
    private static final String POSITON = "loc_position";
    private static final String LISTENER = "loc_listener";
    private static final String JOBCARD = "loc_jobcard";
    /**
     * Request code for the location-settings resolution dialog; onActivityResult does nothing for
     * it.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Request code for the full-screen Places autocomplete activity; its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 21;
    /**
     * The procedure at the given position, cast to Location; it stays null when the job card has
     * no procedures, and initialize then shows the view-only message.
     */
    Location myLocation;
    Spanned result;
    RelativeLayout layoutRestriction;
    ImageView imageCenter;
    JobCard myJobCard;
    private Methods.FragmentActionListener mListener;
    TextViewCustom textAddress;
    GoogleMap googleMap;
    LinearLayout locationContainer;
    int position;
    SupportMapFragment fragment;
    private CardView layoutContinue;
    private FloatingActionButton imagePoint;
    TextViewNormal textContinue;
    TextViewNormal textViewOnlyContinue;
    private RelativeLayout isViewOnlyLayout;
    private boolean isLoaded;
    RelativeLayout root;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    /**
     * isManuallyPicked turns true when a user gesture moves the camera and is saved with the
     * point; isEditClicked keeps the pin button visible after later address lookups.
     */
    private boolean isManuallyPicked = false, isEditClicked = false;
    ImageView locationIc;
    private CardView editCard;
    private RelativeLayout editNContinueTable;
    /**
     * Set when a geocoded search result moves the camera; the next idle event consumes it to show
     * the action row without the edit card.
     */
    private boolean isSelectedFromSearch;
    LocationSettingsRequest.Builder mBuilder;
    PendingResult<LocationSettingsResult> mResult;
    /**
     * Re-runs doOnVisible; it is posted on the main-thread handler and removed in onDestroy.
     */
    private Runnable runnable;
    private Handler handler = new Handler();
    Animation hide;

    /**
     * The listener and job card go into the Bundle as Serializable values, and instantiate builds
     * the fragment with these arguments, so this is the only path that fills what onCreateView
     * reads.
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener listener, JobCard jobCard, int pos, float scale) {
        Bundle bundle = new Bundle();
        bundle.putInt(POSITON, pos);
        bundle.putFloat(SCALE, scale);
        bundle.putSerializable(LISTENER, listener);
        bundle.putSerializable(JOBCARD, jobCard);
        return instantiate(context, LocationFragment.class.getName(), bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * isMap is set only by onMapReady and polled by doOnVisible; isVisible follows resume, pause
     * and the visibility hint.
     */
    boolean isMap, isVisible;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        // getArguments is not checked, so the fragment must be created through newInstance or this
        // throws.
        position = getArguments().getInt(POSITON);
        getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);

        // The cast needs the element at position to be a Location; for example with three
        // procedures and position 1, the second element is used.
        if (myJobCard != null) {
            if (myJobCard.getProcedures() != null)
                if (myJobCard.getProcedures().size() > 0)
                    myLocation = (Location) myJobCard.getProcedures().get(position);
        }
        // Only the root container is looked up here; the other views are bound in onViewCreated.
        root = (RelativeLayout) view.findViewById(R.id.rootContainer);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Address, continue and action panels start hidden and are revealed only once a point and
        // address are known.
        textAddress = view.findViewById(R.id.txtAddress);
        locationContainer = (LinearLayout) view.findViewById(R.id.locationContainer);
        locationContainer.setVisibility(View.GONE);
        layoutContinue = view.findViewById(R.id.layoutContinue);
        layoutContinue.setVisibility(View.GONE);

        imagePoint = view.findViewById(R.id.imagePoint);

        imageCenter = view.findViewById(R.id.imageCenter);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);

        textContinue = view.findViewById(R.id.txtContinue);
        isViewOnlyLayout = view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);
        locationIc = view.findViewById(R.id.location_ic);
        editCard = (CardView) view.findViewById(R.id.layout_edit);
        editNContinueTable = view.findViewById(R.id.tableLayout);
        editNContinueTable.setVisibility(View.GONE);
        hide = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_to_top);
    }

    /**
     * Latest device fix from the fused updates, or a Location built from the stored preference
     * position in initialize; the pin button recentres the map on it.
     */
    android.location.Location mLocation = null;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Builds the two-part message that updateUI shows when no coordinates are known; API
            // 24 and later need the mode flag, older versions use the single-argument overload.
            String strEr = getActivity().getString(R.string.pro_error_loc1);
            String strEr2 = "<font color='#545454'>" + getActivity().getString(R.string.pro_error_loc2) + "</font>";
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(strEr + " " + strEr2, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(strEr + " " + strEr2);
            }

            // Clears the from-list preference flag if it is set.
            if (Preferences.getFromList(getActivity())) {
                Preferences.setFromList(getActivity(), false);
            }
            runnable = new Runnable() {
                @Override
                public void run() {
                    doOnVisible();
                }
            };


            // Searching by address is allowed only when not view-only; tapping the address panel
            // opens the autocomplete screen.
            if (!Preferences.getIsViewOnly(getActivity())) {
                locationIc.setVisibility(View.VISIBLE);
                locationContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Places is initialised lazily with the maps key before the intent is
                        // built, and only once per process.
                        if (!Places.isInitialized()) {
                            Places.initialize(getActivity(), getString(R.string.google_maps_key));
                        }
                        // LAT_LNG is not among the requested fields, so the returned place may
                        // carry no coordinates, and onActivityResult then geocodes its name and
                        // address instead.
                        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS);

                        Intent intent = new Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.FULLSCREEN, fields)
                                .build(getActivity());
                        startActivityForResult(intent, REQUEST_CODE);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                });
            } else {
                locationIc.setVisibility(View.GONE);
            }
            textContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onContinueClicked();
                }
            });
            // With coordinates, view-only mode just moves on while edit mode saves through
            // setData; without coordinates the step is left without saving.
            layoutContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLatitude != null && mLongitude != null) {
                        if (Preferences.getIsViewOnly(getActivity())) {
                            mListener.onContinueClicked();
                        } else {
                            setData();
                        }
                    } else {
                        mListener.onContinueClicked();
                    }
                }
            });
            // Editing unlocks map gestures and the address panel so the user can drag the centre
            // pin; isEditClicked keeps the pin button shown after each lookup.
            editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isEditClicked = true;
                    editNContinueTable.setVisibility(View.GONE);
                    imagePoint.show();
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    locationContainer.setClickable(true);
                }
            });
            if (!Preferences.getIsViewOnly(getActivity())) {
                // The pin button recentres on the latest device fix and clears the manual flag,
                // since the point no longer comes from a gesture.
                imagePoint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLocation != null) {
                            isManuallyPicked = false;
                            handleNewLocation(mLocation);
                        }
                    }
                });
            } else {
                imagePoint.hide();
            }
            textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onContinueClicked();
                }
            });
            // An existing map child fragment is reused, for example after recreation, and
            // otherwise a new one is added; getMapAsync reports back through onMapReady.
            FragmentManager fm = getChildFragmentManager();
            fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
            if (fragment == null) {
                fragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, fragment).commit();
            }
            fragment.getMapAsync(this);
            if (Preferences.getIsViewOnly(getActivity())) {
                // The commit runs asynchronously, so a newly added map may have no view yet, and
                // then its clickability is left unchanged.
                if (fragment.getView() != null) {
                    fragment.getView().setClickable(false);
                }
            }
            // First poll; it retries until the map is ready.
            doOnVisible();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs initialize once the map exists; otherwise it reposts the same runnable. For example, if
     * the map becomes ready at 1.2 s, the call at 0 s and the retries at 0.5 s and 1.0 s repost,
     * and the retry at 1.5 s initialises.
     */
    public void doOnVisible() {
        Log.e("location ", "isVisible  " + isVisible());
        if (isMap) {
            initialize();
        } else {
            // Map not ready yet, try again shortly
            handler.postDelayed(runnable, 500);
        }
    }


    /**
     * Builds the client, request and settings builder only when each is null, so repeated calls
     * reuse them. It then picks one of three starting states: the view-only message, the stored
     * position, or the saved point shown locked.
     */
    public void initialize() {
        if (getActivity() != null) {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            if (mLocationRequest == null) {
                mLocationRequest = LocationRequest.create();
                // Asks for a high-accuracy fix every 2 s, accepting one as often as every 1 s.
                mLocationRequest.setInterval(2000);
                mLocationRequest.setFastestInterval(1000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
            if (mBuilder == null) {
                mBuilder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            }
            // Without a procedure or a ready map nothing can be shown, so the view-only message
            // appears instead.
            if (myLocation == null || googleMap == null) {
                isViewOnlyLayout.setVisibility(View.VISIBLE);
            } else if (myLocation.getLat() == null && myLocation.getLong() == null) {
                // No saved coordinates: fall back to the stored position
                if (mLocation == null) {
                    // Parses the stored preference coordinates; a non-numeric stored value makes
                    // parseDouble throw.
                    mLocation = new android.location.Location("");
                    mLocation.setLatitude(Double.parseDouble(Preferences.getLat(getActivity())));
                    mLocation.setLongitude(Double.parseDouble(Preferences.getLng(getActivity())));
                }
                isManuallyPicked = false;
                handleNewLocation(mLocation);
            } else {
                // isReturn makes the idle event after this camera move skip reverse geocoding, so
                // the saved address stays in place.
                isReturn = true;
                updateUI(myLocation.getLat(), myLocation.getLong(), myLocation.getAddressLine1(), myLocation.getAddressLine2());
                // Passing true locks the map and hides the pin button, so a saved point is changed
                // only after tapping edit.
                handleNewLocation(mLatitude, mLongitude, true);
                layoutContinue.setVisibility(View.VISIBLE);
                locationContainer.setVisibility(View.VISIBLE);
                editNContinueTable.setVisibility(View.VISIBLE);
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                locationContainer.setClickable(false);
                imagePoint.hide();
                // The slide animation plays only once for the fragment, whichever path reveals the
                // panel first.
                if (isFirst) {
                    isFirst = false;
                    locationContainer.startAnimation(hide);
                }
            }
            startGoogleApiClient();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // isLoaded only goes from false to true here and is not read anywhere else.
        if (!isLoaded) {
            isLoaded = true;
        }
        // The client stopped at pause connects again; onConnected restarts the updates, also
        // after the location settings dialog.
        startGoogleApiClient();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates and the client are stopped while paused; onResume reconnects.
        isVisible = false;
        stopLocationUpdates();
        stopGoogleApiClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        stopGoogleApiClient();
        // Drops any pending poll so doOnVisible cannot run after the fragment is destroyed.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        isMap = true;

        // checkPermission returns true when fine location is missing, so the device-location dot
        // is enabled only when permission is granted.
        if (!checkPermission(getActivity())) {
            this.googleMap.setMyLocationEnabled(true);
        }
        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style));
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Gestures start disabled; the edit card or a search result enables the pin button, and
        // the edit card re-enables gestures.
        this.googleMap.getUiSettings().setAllGesturesEnabled(false);
        locationContainer.setClickable(false);
        imagePoint.hide();
        if (!Preferences.getIsViewOnly(getActivity())) {
            this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    imageCenter.setImageResource(R.drawable.locationpoint_b);
                    // After a drag, the action row is hidden while the camera moves and shown
                    // again when a lookup finishes.
                    if (isManuallyPicked) {
                        editNContinueTable.setVisibility(View.GONE);
                    }
                }
            });
            this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    // Only user gestures count as a manual pick; animateCamera calls from this
                    // class report other reasons.
                    if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        isManuallyPicked = true;
                    }
                }
            });
            this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    imageCenter.setImageResource(R.drawable.locationpoint);
                    if (isSelectedFromSearch) {
                        isSelectedFromSearch = false;
                        editNContinueTable.setVisibility(View.VISIBLE);
                        editCard.setVisibility(View.GONE);
                    }
                    // isReturn is consumed by one idle event, so only the first settle after a
                    // saved or search-chosen point skips the lookup.
                    if (!isReturn) {
                        // Look up the address under the map centre
                        LatLng latLng = LocationFragment.this.googleMap.getCameraPosition().target;
                        // A zero on either axis skips the lookup, for example the default camera
                        // at 0,0 before any location is applied.
                        if (latLng.latitude != 0 && latLng.longitude != 0) {
                            MyTask myTask = new MyTask();
                            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
                        }
                    } else {
                        isReturn = false;
                    }
                }

            });
        } else {
            this.googleMap.getUiSettings().setAllGesturesEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                break;
            case REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Stops the next idle event from replacing the search address with a
                    // reverse-geocoded one.
                    isReturn = true;
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    // With coordinates, the place fills the fields directly; without them, the
                    // name and address text is geocoded and the answer arrives in onGeoSuccess or
                    // onGeoError.
                    if (place.getLatLng() != null) {
                        updateUI(place.getLatLng().latitude, place.getLatLng().longitude, place.getName(), place.getAddress());
                    } else {
                        LocationGeo locationGeo = new LocationGeo();
                        locationGeo.getLatLng(getActivity(), this, place.getName() + " " + place.getAddress());
                    }
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    Status status = Autocomplete.getStatusFromIntent(data);
                }
                break;
        }
    }

    public boolean isFirst = true;
    public boolean isReturn = false;


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Keeps isVisible in step with the pager's visibility hint as well as resume and pause.
        isVisible = isVisibleToUser;
    }

    @Override
    public void onGeoSuccess(double lat, double lng, String cityName) {
        if (googleMap != null) {
            updateUI(lat, lng, cityName, "");
            handleNewLocation(lat, lng, false);
        } else {
            // Without a map the point cannot be shown, so a Places error toast appears and no
            // fields change.
            Toast.makeText(getActivity(), getString(R.string.pro_google_places_error), Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onGeoError(String error) {
        Toast.makeText(getActivity(), getString(R.string.pro_google_places_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Location updates start once the settings check succeeds; if settings need changing the
        // system dialog is shown, and the reconnect at onResume checks again when it closes.
        mResult = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mBuilder.build());
        mResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                // On success updates start; when resolution is required the system dialog is shown
                // from the activity; any other status code starts no updates.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        startLocationUpdates();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // A failure to launch the resolution dialog is ignored, and no updates
                            // start until a later reconnect passes the check.
                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });


    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onLocationChanged(android.location.Location location) {
        mLocation = location;
        if (mLatitude == null || mLongitude == null) {
            if (mLocation != null) {
                mLatitude = mLocation.getLatitude();
                mLongitude = mLocation.getLongitude();
                Log.e("location", "location " + "changed");
                handleNewLocation(mLocation);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Centres on a device or stored fix at zoom 12 without touching the panels; a null location
     * does nothing.
     */
    private void handleNewLocation(android.location.Location location) {
        if (location != null) {
            double currentLatitude = location.getLatitude();
            double currentLongitude = location.getLongitude();
            LatLng latLng = new LatLng(currentLatitude, currentLongitude);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f));
        }

    }

    /**
     * Centres on a chosen point at zoom 14. With isContinue the map and pin are locked for a saved
     * point; otherwise the move counts as a search selection and the pin button is shown.
     */
    private void handleNewLocation(double lat, double lng, boolean isContinue) {
        editNContinueTable.setVisibility(View.VISIBLE);
        if (isContinue) {
            isSelectedFromSearch = false;
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            locationContainer.setClickable(false);
            imagePoint.hide();
        } else {
            isSelectedFromSearch = true;
            imagePoint.show();
        }
        double currentLatitude = lat;
        double currentLongitude = lng;
        LatLng latLng = new LatLng(currentLatitude, currentLongitude);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f));

    }

    /**
     * Returns true only when the activity exists and fine location is not granted; a null activity
     * gives false, so callers treat it as permitted.
     */
    public boolean checkPermission(Activity activity) {
        return activity != null &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The point and address currently shown; updateUI and onLocationChanged write them, setData
     * reads them, and they stay null until a fix or pick arrives.
     */
    Double mLatitude, mLongitude;
    String addressLine1, addressLine2;

    /**
     * Called from MyTask on a background thread; the lines come from Methods.getAddress for the
     * given coordinates.
     */
    public List<String> getLocation(LatLng latLng) {
        return Methods.getAddress(getActivity(), latLng.latitude, latLng.longitude);
    }

    /**
     * Reverse-geocodes the map centre on the thread pool and updates the UI on the main thread;
     * latLng is kept from doInBackground so onPostExecute uses the same point.
     */
    private class MyTask extends AsyncTask<LatLng, Void, List<String>> {

        private LatLng latLng;

        @Override
        protected List<String> doInBackground(LatLng... latLngs) {
            latLng = latLngs[0];
            return getLocation(latLng);

        }

        @Override
        protected void onPostExecute(List<String> location) {
            super.onPostExecute(location);
            // Two or more lines use the first two, one line leaves the second empty, and an empty
            // or null list passes nulls so updateUI shows the unknown-address text.
            if (location != null) {
                if (location.size() > 0) {
                    if (location.size() > 1) {
                        updateUI(latLng.latitude, latLng.longitude, location.get(0), location.get(1));
                    } else {
                        updateUI(latLng.latitude, latLng.longitude, location.get(0), "");
                    }

                } else {
                    updateUI(latLng.latitude, latLng.longitude, null, null);
                }
            } else {
                updateUI(latLng.latitude, latLng.longitude, null, null);
            }
            editNContinueTable.setVisibility(View.VISIBLE);
            // After edit was tapped the pin button stays usable; otherwise the edit card is
            // offered and the pin is hidden.
            if (isEditClicked) {
                editCard.setVisibility(View.GONE);
                imagePoint.show();
            } else {
                editCard.setVisibility(View.VISIBLE);
                imagePoint.hide();

            }
            layoutContinue.setVisibility(View.VISIBLE);
            locationContainer.setVisibility(View.VISIBLE);
            if (isFirst) {
                isFirst = false;
                locationContainer.startAnimation(hide);
            }
        }
    }

    /**
     * Removing updates requires a connected client; before initialize the client is null and
     * nothing happens.
     */
    public void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }

    /**
     * Disconnects only a connected client, so calling this from both onPause and onDestroy is
     * harmless.
     */
    public void stopGoogleApiClient() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Connects only an existing, unconnected client; the connection completes later in
     * onConnected.
     */
    public void startGoogleApiClient() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * With fine location granted and a connected client, updates go to onLocationChanged; without
     * permission the user is sent to the permission screen instead.
     */
    @SuppressLint("RestrictedApi")
    public void startLocationUpdates() {
        if (!checkPermission(getActivity())) {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
            }
        } else {
            Methods.gotoPermissionScreen(getActivity());
        }
    }


    /**
     * Stores all four values even when null, then formats the address line. For example "A" and
     * "B" give "A, B", "A" and null give "A", and two nulls give the unknown-address text; null
     * coordinates show the prepared error message.
     */
    public void updateUI(Double mLatitude, Double mLongitude, String addressLine1, String addressLine2) {
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;

        if (mLatitude != null && mLongitude != null) {
            mLatitude.toString();
            mLongitude.toString();
            if (addressLine1 == null && addressLine2 == null) {
                textAddress.setText(Objects.requireNonNull(getActivity()).getString(R.string.pro_unknown_address));
            } else if (addressLine1 == null) {
                textAddress.setText("" + addressLine2);
            } else if (addressLine2 == null) {
                textAddress.setText(addressLine1);
            } else {
                String add = addressLine1 + ", " + addressLine2;
                textAddress.setText(add);
            }
        } else {
            textAddress.setText(result);
        }

    }


    /**
     * Once set, it stays true for the fragment's life, so a later continue saves again even if the
     * point is unchanged.
     */
    Boolean isUpdated = false;


    /**
     * Expects mLatitude and mLongitude to be non-null, which the continue handler checks first. An
     * unchanged point continues without writing anything; a changed one is written into the job
     * card unless both the coordinates and the stored fallback are zero or null.
     */
    public void setData() {
        if (myLocation != null) {
            if (!mLatitude.equals(myLocation.getLat()) || !mLongitude.equals(myLocation.getLong())) {
                isUpdated = true;
            }
            if (isUpdated) {
                if (!Preferences.getIsViewOnly(getActivity())) {

                    // A zero or null coordinate is replaced by the stored preference position; for
                    // example a latitude of 0.0 with a stored "12.5" saves 12.5.
                    if (mLatitude == null || mLatitude == 0 || mLongitude == null || mLongitude == 0) {
                        mLatitude = Double.parseDouble(Preferences.getLat(getActivity()));
                        mLongitude = Double.parseDouble(Preferences.getLng(getActivity()));
                    }

                    if (Preferences.getUserId(getActivity()) != null) {
                        myLocation.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                    }

                    myLocation.setLat(mLatitude);
                    myLocation.setLong(mLongitude);
                    // If the coordinates are still zero or null, the user is told to wait and the
                    // listener is not called, so the step is not left.
                    if (myLocation.getLat() == null || myLocation.getLat() == 0 ||
                            myLocation.getLong() == null || myLocation.getLong() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The timestamp, address lines and manual-pick flag are saved together with
                    // the coordinates, and the element at position in the job card's procedures
                    // list is replaced.
                    myLocation.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                    myLocation.setAddressLine1(addressLine1);
                    myLocation.setAddressLine2(addressLine2);
                    myLocation.setManuallyPicked(isManuallyPicked);
                    myJobCard.getProcedures().set(position, myLocation);
                }
                mListener.onContinueClicked();
            } else {
                mListener.onContinueClicked();
            }
        }


    }


    /**
     * Checks access in the background; doInBackground always returns true, so onPostExecute always
     * hides the restriction layout.
     */
    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean hasAccess) {
            super.onPostExecute(hasAccess);
            if (!hasAccess) {
                layoutRestriction.setVisibility(View.VISIBLE);
            } else {
                layoutRestriction.setVisibility(View.GONE);
            }
        }

    }
}
