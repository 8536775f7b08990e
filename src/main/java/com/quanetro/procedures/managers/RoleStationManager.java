/*
 * Requests the stations for a module from the GetRoleStationsByModuleId endpoint and delivers them
 * as a list of RoleStation objects. getRoleStation stores the context, listener and id in fields,
 * then posts a PostModuleId body built from moduleId. On a successful, non-empty body it passes
 * the string to parseVersion. HTTP and transport errors are reported from the callback through the
 * parameters captured at call time. parseVersion reports both success and failure through the
 * fields, so it depends on getRoleStation having set them first.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.RoleStation;
import com.quanetro.procedures.restservices.PostModuleId;
import com.quanetro.procedures.restservices.RestClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoleStationManager {
    private Listener listener;
    private Context mContext;
    private int id;
    String json;

    /**
     * The error message depends on the path: null for an HTTP error status, the time_out text for
     * a network failure, and ErrorInResponse for missing credentials or an empty body.
     */
    public void getRoleStation(Context cs, final Listener l, int moduleId, final int i) throws JSONException {
        this.mContext = cs;
        this.listener = l;
        this.id = i;

        // The token and user id are each read again to build the client; without both, the error
        // is reported before any request is made.
        if (Preferences.getToken_2(mContext) != null && Preferences.getUserId(mContext) != null) {

            PostModuleId postModuleId = new PostModuleId(moduleId);
            Gson gson = new Gson();
            // A serialised copy of the request body is kept in the json field; the call itself is
            // given the PostModuleId object.
            json = gson.toJson(postModuleId);

            Call<JsonElement> call = RestClient.getClient(cs, Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).getRoleStation(postModuleId);
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                    if (response.isSuccessful()) {
                        // An empty successful body makes body() null, which is reported as an
                        // error response below.
                        String responseString = response.body() != null ? response.body().toString() : null;
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleStationsByModuleId  response : " + responseString, Methods.getbasUrl());
                        if (responseString != null) {
                            // parseVersion reads listener and id from the fields rather than from
                            // l and i, so if another request was started on this instance in the
                            // meantime, the results go to that request's listener.
                            parseVersion(responseString);
                        } else {
                            l.onRoleStationError(mContext.getString(R.string.ErrorInResponse), i);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleStationsByModuleId  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        // An HTTP error status is reported with a null message, unlike the other
                        // error paths.
                        l.onRoleStationError(null, i);
                    }

                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleStationsByModuleId  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    // Every transport failure is reported with the time_out text, whatever the
                    // Throwable was.
                    String errorStr = mContext.getString(R.string.time_out);
                    l.onRoleStationError(errorStr, i);
                }
            });
        } else {
            String error = mContext.getString(R.string.ErrorInResponse);
            listener.onRoleStationError(error, id);
        }
    }
    /**
     * Reports the outcome through the listener from inside the parser. A 200 response with
     * missing, non-array or empty Data counts as success with a null list, never an empty list.
     * Exceptions are reported through the listener as an error response.
     */
    public void parseVersion(String response) {
        try {
            // nextValue checks the first top-level value, so arrays and primitives go straight to
            // the ErrorInResponse branch.
            Object object = new JSONTokener(response).nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.isNull("ResultCode")) {
                    if ("200".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {

                        if (!jsonObject.isNull("Data")) {
                            if (jsonObject.get("Data") instanceof JSONArray) {
                                JSONArray dataArray = jsonObject.getJSONArray("Data");
                                List<RoleStation> roleStationList;
                                if (dataArray != null) {
                                    if (dataArray.length() > 0) {
                                        roleStationList = new ArrayList<RoleStation>();
                                        JSONObject jsonObject1;
                                        RoleStation roleStation;
                                        // Unlike the job lists in RoleJobManager, stations keep
                                        // the server's order.
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            // A non-object element throws here, which reports the
                                            // whole response as an error.
                                            jsonObject1 = dataArray.getJSONObject(i);
                                            roleStation = new RoleStation();
                                            if (!jsonObject1.isNull("Id"))
                                                roleStation.setId(jsonObject1.getInt("Id"));
                                            if (!jsonObject1.isNull("FeatureId"))
                                                roleStation.setFeatureId(jsonObject1.getInt("FeatureId"));
                                            if (!jsonObject1.isNull("Code")) {
                                                roleStation.setCode(jsonObject1.getString("Code"));
                                                // The image URL is derived from the station code
                                                // through Methods.getImageUrlFromCode; a station
                                                // without a Code gets neither a code nor an image.
                                                roleStation.setImage(Methods.getImageUrlFromCode(jsonObject1.getString("Code"), 2));
                                            }
                                            if (!jsonObject1.isNull("Description"))
                                                roleStation.setDesc(jsonObject1.getString("Description"));
                                            if (!jsonObject1.isNull("Name"))
                                                roleStation.setName(jsonObject1.getString("Name"));
                                            roleStationList.add(roleStation);
                                        }
                                        listener.onRoleStationSuccess(roleStationList, id);
                                    } else {
                                        listener.onRoleStationSuccess(null, id);
                                    }
                                } else {
                                    listener.onRoleStationSuccess(null, id);
                                }
                            } else {
                                listener.onRoleStationSuccess(null, id);
                            }
                        } else {
                            listener.onRoleStationSuccess(null, id);
                        }
                    } else if ("300".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {
                        // Result code 300 shows a message whose OK button opens login; no listener
                        // method is called on this path.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });
                    } else {
                        // Any other result code is an error; the message is the server's
                        // ResultString when present, otherwise the ErrorInResponse text.
                        if (!jsonObject.isNull("ResultString")) {
                            listener.onRoleStationError(jsonObject.getString("ResultString"), id);
                        } else {
                            listener.onRoleStationError(mContext.getString(R.string.ErrorInResponse), id);
                        }
                    }
                } else {
                    // A missing or null ResultCode is reported as ErrorInResponse.
                    listener.onRoleStationError(mContext.getString(R.string.ErrorInResponse), id);
                }
            } else {
                listener.onRoleStationError(mContext.getString(R.string.ErrorInResponse), id);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // This catch also traps exceptions thrown by the listener's onRoleStationSuccess, and
            // the listener then receives onRoleStationError as well.
            listener.onRoleStationError(mContext.getString(R.string.ErrorInResponse), id);
        }
    }

    /**
     * id echoes the i passed to getRoleStation; a success can carry a null list when Data is
     * missing, not an array or empty.
     */
    public interface Listener {
        void onRoleStationSuccess(List<RoleStation> roleStationList, int id);
        void onRoleStationError(String error, int id);
    }
}
