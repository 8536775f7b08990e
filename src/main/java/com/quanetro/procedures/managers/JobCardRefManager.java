/*
 * Fetches the jobs assigned to the signed-in user and hands them to a listener as a list of
 * JobCardReference. getAllAssigned checks the stored credentials and queues the request. The
 * callback logs the reply and passes the body to parseAllAssigned, which reads Data.AssignedJobs.
 * A non-empty list goes to onJobCardReferenceSuccess. An empty or missing list, an HTTP error, a
 * transport failure or an exception all reach onJobCardReferenceError with a null message. The
 * listener, context and id live in fields shared by the request method and its callback.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.restservices.RestClient;
import com.quanetro.procedures.restservices.errorhandling.ErrorUtils;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobCardRefManager {

    private Listener listener;
    private Context mContext;
    /**
     * Caller-chosen id returned in both callbacks. A new call replaces it before any earlier reply
     * arrives.
     */
    private int mId;

    public interface Listener {
        void onJobCardReferenceSuccess(List<JobCardReference> jcReferenceList, int id);
        void onJobCardReferenceError(String message, int id);
    }

    /**
     * Queues the request and returns immediately. Results come later through the listener, except
     * for missing credentials, which are reported synchronously.
     */
    public void getAllAssigned(Context context, Listener listener, int mId) {
        this.listener = listener;
        this.mContext = context;
        this.mId = mId;

        String token = Preferences.getToken_2(context);
        String userRole = Preferences.getUserId(mContext);

        // The token and the stored user id are both required; without either, no request is sent.
        if (token != null && userRole != null) {
            // The token and user id are read again from Preferences here rather than reused from
            // the checked locals.
            Call<JsonElement> call = RestClient.getClient(context, Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).getAllAssigned();

            // The anonymous callback reads listener and mId from the outer instance when the reply
            // arrives.
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try {
                        if (response.isSuccessful()) {
                            String responseString = response.body().toString();

                            // log
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetSessionStart4  response : " + responseString, co.quanetro.apputils.Methods.getbasUrl());

                            // The body is the JSON text of the Gson element and is parsed again
                            // with org.json.
                            if (responseString != null) {
                                List<JobCardReference> jcReferenceList = parseAllAssigned(responseString);

                                // An empty list is reported as an error, just like a null one.
                                if (jcReferenceList != null && jcReferenceList.size() > 0) {
                                    // success
                                    JobCardRefManager.this.listener.onJobCardReferenceSuccess(jcReferenceList, JobCardRefManager.this.mId);
                                } else {
                                    // error
                                    JobCardRefManager.this.listener.onJobCardReferenceError(null, JobCardRefManager.this.mId);
                                }
                            } else {
                                // error
                                JobCardRefManager.this.listener.onJobCardReferenceError(null, JobCardRefManager.this.mId);
                            }
                        } else {
                            // log
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetSessionStart4  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                            // error
                            JobCardRefManager.this.listener.onJobCardReferenceError(null, JobCardRefManager.this.mId);

                            // The listener hears of the failure before ErrorUtils.parseError
                            // examines the error body.
                            ErrorUtils.parseError(response);
                        }
                    } catch (Exception ex) {
                        // log
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(ex), "");

                        if (ex.getMessage() != null) {
                            // error
                            JobCardRefManager.this.listener.onJobCardReferenceError(null, JobCardRefManager.this.mId);
                        } else {
                            // error
                            JobCardRefManager.this.listener.onJobCardReferenceError(null, JobCardRefManager.this.mId);
                        }
                        ex.printStackTrace();
                    }
                }

                // Runs when no HTTP response arrived. The log holds the throwable's localized
                // message and the request line.
                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // log
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetSessionStart4  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                    // error
                    JobCardRefManager.this.listener.onJobCardReferenceError(null, JobCardRefManager.this.mId);
                }
            });
        } else {
            // error
            listener.onJobCardReferenceError(null, mId);
        }
    }

    /**
     * Returns a list only for ResultCode 200 with Data.AssignedJobs as a non-empty array;
     * otherwise it returns null. For ResultCode 300 it also shows the login dialog, which needs
     * mContext set by getAllAssigned.
     */
    private List<JobCardReference> parseAllAssigned(String jsonString) {
        List<JobCardReference> jcReferenceList = null;

        try {
            // A body whose first value is not a JSON object is skipped and yields null.
            if (new JSONTokener(jsonString).nextValue() instanceof JSONObject) {
                JSONObject mObject = new JSONObject(jsonString);

                // result code
                if (!mObject.isNull("ResultCode")) {
                    if ("200".equalsIgnoreCase(mObject.getString("ResultCode"))) {
                        // Data must be an object, and AssignedJobs inside it must be an array; any
                        // other type leaves the result null.
                        if (!mObject.isNull("Data") && mObject.get("Data") instanceof JSONObject) {
                            JSONObject mRecord = mObject.getJSONObject("Data");

                            if (!mRecord.isNull("AssignedJobs") && mRecord.get("AssignedJobs") instanceof JSONArray) {
                                JSONArray mRecordList = mRecord.getJSONArray("AssignedJobs");

                                if (mRecordList != null && mRecordList.length() > 0) {
                                    // The list is created before the loop. If an element fails to
                                    // parse as an object, the catch returns the jobs already added
                                    // rather than null.
                                    jcReferenceList = new ArrayList<>();

                                    for (int i = 0; i < mRecordList.length(); i++) {
                                        JSONObject mObj = mRecordList.getJSONObject(i);

                                        if (mObj != null) {
                                            // Only Id, ReferenceId, Name, Description and Url are
                                            // read; the other reference fields stay unset. For
                                            // example, {"Id":7,"Name":"Valve"} becomes a reference
                                            // with id 7 and name "Valve".
                                            JobCardReference jcRef = new JobCardReference();

                                            // Id
                                            if (!mObj.isNull("Id")) {
                                                jcRef.setId(mObj.getInt("Id"));
                                            }

                                            // reference Id
                                            if (!mObj.isNull("ReferenceId")) {
                                                jcRef.setReferenceId(mObj.getInt("ReferenceId"));
                                            }

                                            // name
                                            if (!mObj.isNull("Name")) {
                                                jcRef.setName(mObj.getString("Name"));
                                            }

                                            // description
                                            if (!mObj.isNull("Description")) {
                                                jcRef.setDescription(mObj.getString("Description"));
                                            }

                                            // url
                                            if (!mObj.isNull("Url")) {
                                                jcRef.setUrl(mObj.getString("Url"));
                                            }

                                            // Jobs keep the order of the server's array, and an
                                            // element with none of the five keys is still added.
                                            jcReferenceList.add(jcRef);
                                        }
                                    }
                                }
                            }
                        }
                    } else if ("300".equalsIgnoreCase(mObject.getString("ResultCode"))) {
                        // The dialog's OK button goes to the login screen. The method returns
                        // null, so the listener also receives an error.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);

                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jcReferenceList;
    }
}
