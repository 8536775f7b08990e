package com.quanetro.procedures.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.PlaceAutoComplete;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Feeds a dropdown with place predictions fetched by a blocking query inside the filter.
 */
public class PlaceArrayAdapter
        extends ArrayAdapter<PlaceAutoComplete> implements Filterable {

    private static final String TAG = "PlaceArrayAdapter";
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;
    private ArrayList<PlaceAutoComplete> mResultList;
    private Context mContext;

    public PlaceArrayAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mContext = context;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    /**
     * A client that is not connected is stored as null, so later queries log an error and return
     * null instead of calling the API.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            mGoogleApiClient = null;
        } else {
            mGoogleApiClient = googleApiClient;
        }
    }

    @Override
    public int getCount() {
        // No query has run yet or the last one failed, so the list shows no rows.
        if (mResultList != null) {
            return mResultList.size();
        } else {
            return 0;
        }
    }

    @Override
    public PlaceAutoComplete getItem(int position) {
        // Throws if called before a successful query, since the list is then null.
        return mResultList.get(position);
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<PlaceAutoComplete> resultList = getPredictions(constraint);
                    results.values = resultList;
                    if (resultList != null) {
                        // The API successfully returned results.
                        // With a failed or skipped query, count stays at its default of 0, which
                        // publishResults treats as no results.
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint != null && results != null) {
                    mResultList = (ArrayList<PlaceAutoComplete>) results.values;
                }
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating into the parent without attaching keeps the row's layout parameters.
            convertView = layoutInflater.inflate(R.layout.place_list_item, parent, false);
        }

        TextViewNormal txt_address = convertView.findViewById(R.id.txtAddress);
        if (mResultList.get(position) != null) {
            txt_address.setText(mResultList.get(position).description);
        }
        return convertView;
    }

    /**
     * Submits an autocomplete API request.
     * Returns the list of predictions that were retrieved from the
     * autocomplete API. This result is used to display the results.
     */
    private ArrayList<PlaceAutoComplete> getPredictions(CharSequence constraint) {
        if (mGoogleApiClient != null) {
            Log.i(TAG, "Executing autocomplete query for: " + constraint);
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                                    mBounds, mPlaceFilter);
            // This method should have been called off the main UI thread. Block and wait for at most 60s
            // for a result from the API.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);
            // Confirm that the query completed successfully, otherwise return null
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e(TAG, "Error getting place predictions: " + status
                        .toString());
                // The prediction buffer must be released on every path, including this failure
                // return.
                autocompletePredictions.release();
                return null;
            }
            Log.i(TAG, "Query completed. Received " + autocompletePredictions
                    .getCount() + " predictions.");
            Iterator<AutocompletePrediction> iterator = autocompletePredictions
                    .iterator();
            // Sized to the prediction count, so adding never regrows the list.
            ArrayList resultList = new ArrayList<>(autocompletePredictions
                    .getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                resultList.add(new PlaceAutoComplete(prediction.getPlaceId(),
                        prediction.getFullText(null)));
            }
            // Buffer release
            autocompletePredictions.release();
            return resultList;
        }
        Log.e(TAG, "Google API client is not connected.");
        return null;
    }

}
