/*
 * Fetches the job cards related to a reference id and hands them to a Listener as JobCardReference
 * objects. getRelatedJobcards checks that a token and user id are stored, posts the reference id
 * through the REST client and logs each outcome; parseResponse then turns the JSON envelope into a
 * success or error call. Every outcome reports through the listener except result code 300, which
 * shows a dialog and sends the user to login. The request is asynchronous, so results arrive after
 * getRelatedJobcards has returned.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.restservices.RestClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The listener, context and id of the latest call live in fields that the callbacks read, so one
 * instance serves one request at a time; a second call made before the first response arrives
 * makes that response report to the second listener and id.
 */
public class RelatedjobCardManager {

    private Listener listener;
    private int id;
    private Context mContext;

    /**
     * When the token or user id is missing, the listener gets an error synchronously, before this
     * method returns; otherwise the request is queued and the result comes later.
     */
    public void getRelatedJobcards(Context context, Listener listener, int refId) throws JSONException {
        this.mContext = context;
        this.listener = listener;
        // Every listener call reports this id as the request code.
        this.id = refId;

        if (Preferences.getToken_2(mContext) != null && Preferences.getUserId(mContext) != null) {
            final RestClient.GitApiInterface apiService = RestClient.getClient(mContext, Preferences.getToken_2(mContext), Preferences.getUserId(mContext));
            JsonObject jsonObject = new JsonObject();
            // The request body is a JSON object such as {"RefId": 42}.
            jsonObject.addProperty("RefId", refId);
            Call<JsonElement> jcCall = apiService.getRelatedJobCards(jsonObject);

            jcCall.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if (response.isSuccessful()) {
                        String mResponse = response.body().toString();
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAssignedJobsByRefId " + " response : " + mResponse, Methods.getbasUrl());
                        if (mResponse != null) {
                            parseResponse(mResponse);
                        } else {
                            listener.onRelatedJCError(mContext.getString(R.string.ErrorInResponse), id);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAssignedJobsByRefId " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        // An unsuccessful HTTP status reports a null message, so listeners must
                        // accept a null error string.
                        listener.onRelatedJCError(null, id);
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable error) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAssignedJobsByRefId " + " : " + error.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    // Every transport failure, not only a timeout, is reported with the time-out
                    // message.
                    String message = mContext.getString(R.string.time_out);
                    listener.onRelatedJCError(message, id);
                }
            });

        } else {
            listener.onRelatedJCError(mContext.getString(R.string.ErrorInResponse), id);
        }
    }

    private void parseResponse(String response) {
        try {
            // Peeks at the first JSON value so that a top-level array or plain value is reported
            // as an error through the else branch below.
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                JSONObject mJsonObject = new JSONObject(response);
                if (!mJsonObject.isNull("ResultCode")) {
                    // ResultCode is read with getString, so both the number 200 and the string
                    // "200" match.
                    if ("200".equalsIgnoreCase(mJsonObject.getString("ResultCode"))) {
                        if (!mJsonObject.isNull("Data")) {
                            if (mJsonObject.get("Data") instanceof JSONArray) {
                                JSONArray dataArray = mJsonObject.getJSONArray("Data");
                                if (dataArray != null && dataArray.length() > 0) {
                                    List<JobCardReference> jobcardList = new ArrayList<>();
                                    // The array is read from its last element to its first, so the
                                    // listener gets the cards in reverse order; e.g. Data [A, B,
                                    // C] yields [C, B, A].
                                    for (int i = dataArray.length() - 1; i >= 0; i--) {
                                        JSONObject dataObject = dataArray.getJSONObject(i);
                                        JobCardReference jobCardReference = new JobCardReference();
                                        // Each field is set only when its key is present and not
                                        // null, so missing keys leave the model's defaults; a
                                        // non-numeric value in an int field makes getInt throw,
                                        // and the catch below turns that into an error for the
                                        // whole response.
                                        if (!dataObject.isNull("Id")) {
                                            jobCardReference.setId(dataObject.getInt("Id"));
                                        }
                                        if (!dataObject.isNull("Description")) {
                                            jobCardReference.setDescription(dataObject.getString("Description"));
                                        }
                                        if (!dataObject.isNull("ModuleId")) {
                                            jobCardReference.setModuleId(dataObject.getInt("ModuleId"));
                                        }
                                        if (!dataObject.isNull("Name")) {
                                            jobCardReference.setName(dataObject.getString("Name"));
                                        }
                                        if (!dataObject.isNull("ReferenceId")) {
                                            jobCardReference.setReferenceId(dataObject.getInt("ReferenceId"));
                                        }
                                        if (!dataObject.isNull("RoleId")) {
                                            jobCardReference.setRoleId(dataObject.getInt("RoleId"));
                                        }
                                        if (!dataObject.isNull("StationId")) {
                                            jobCardReference.setStationId(dataObject.getInt("StationId"));
                                        }
                                        if (!dataObject.isNull("TemplateUrl")) {
                                            jobCardReference.setTemplateUrl(dataObject.getString("TemplateUrl"));
                                        }
                                        if (!dataObject.isNull("Url")) {
                                            jobCardReference.setUrl(dataObject.getString("Url"));
                                        }

                                        jobcardList.add(jobCardReference);
                                    }
                                    listener.onRelatedJCSuccess(jobcardList, id);
                                } else {
                                    // An empty array, a non-array Data or a missing Data all
                                    // report success with a null list, so listeners must treat
                                    // null as no related cards.
                                    listener.onRelatedJCSuccess(null, id);
                                }

                            } else {
                                listener.onRelatedJCSuccess(null, id);
                            }
                        } else {
                            listener.onRelatedJCSuccess(null, id);
                        }
                    } else if ("300".equalsIgnoreCase(mJsonObject.getString("ResultCode"))) {
                        // For code 300 the user confirms a dialog and is then sent to login; the
                        // listener gets no call for this response.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });
                    } else {
                        // Any other result code passes on the server's ResultString when present,
                        // or the generic response error when it is absent.
                        if (!mJsonObject.isNull("ResultString")) {
                            listener.onRelatedJCError(mJsonObject.getString("ResultString"), id);
                        } else {
                            listener.onRelatedJCError(mContext.getString(R.string.ErrorInResponse), id);
                        }
                    }
                } else {
                    listener.onRelatedJCError(mContext.getString(R.string.ErrorInResponse), id);
                }
            } else {
                listener.onRelatedJCError(mContext.getString(R.string.ErrorInResponse), id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onRelatedJCError(mContext.getString(R.string.ErrorInResponse), id);
        }

    }

    /**
     * Both methods receive the request's refId as requestCode; success may carry a null list and
     * error may carry a null message.
     */
    public interface Listener {

        void onRelatedJCSuccess(List<JobCardReference> relatedJobcard, int requestCode);

        void onRelatedJCError(String error, int requestCode);

    }

}
