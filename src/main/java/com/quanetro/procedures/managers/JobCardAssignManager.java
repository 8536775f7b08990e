/*
 * Assigns a job card to the signed-in user on the server, stores the returned card offline and
 * reports the outcome to a listener. getJobCardAssigned builds the request and sends it
 * asynchronously. Its callback logs the response and hands the body to parseJobCardAssigned. Any
 * card parsed from the body is saved before the success callback runs. Every other outcome ends in
 * onJobCardAssignError. The parser shares the message and mContext fields with the request method,
 * so it depends on getJobCardAssigned having set mContext first.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.restservices.PostJobCardId;
import com.quanetro.procedures.restservices.RestClient;
import com.quanetro.procedures.restservices.errorhandling.ErrorUtils;
import com.quanetro.procedures.utilities.Methods;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance tracks one request at a time. A second call to getJobCardAssigned replaces listener
 * and mContext, and any earlier request still in flight reports to the new values.
 */
public class JobCardAssignManager {

    private Listener listener;
    private Context mContext;
    /**
     * Holds the server's ResultString from the latest parse. It is reset to null at the start of
     * each parse, and the callback passes it to onJobCardAssignError when no job card could be
     * built.
     */
    String message = null;

    public interface Listener {
        void onJobCardAssignSuccess(JobCardReference jcRef, int mId);

        void onJobCardAssignError(String message, int mId);
    }

    /**
     * Returns at once after queueing the request, so both outcomes arrive later through the
     * listener. The exception is missing credentials, which reports the error before this method
     * returns. The id argument is not sent to the server; it is handed back unchanged in either
     * callback so the caller can match the reply to its request.
     */
    public void getJobCardAssigned(Context context, Listener listener, int jcoId, int id, String sessionCode) {
        this.listener = listener;
        this.mContext = context;

        final String token = Preferences.getToken_2(context);
        String userRole = Preferences.getUserId(mContext);

        // Both the stored token and the stored user id must be non-null, otherwise no request is
        // made and the error is reported synchronously with a null message.
        if (token != null && userRole != null) {
            long dateTime = Methods.fromMilliTo(System.currentTimeMillis());
            // The request body carries the job card id, a timestamp derived from the current time
            // through Methods.fromMilliTo, and the session code.
            Call<JsonElement> call = RestClient.getClient(context, token, userRole).postAssigned(new PostJobCardId(jcoId, dateTime,sessionCode));

            // The anonymous callback reads listener through the outer instance when the reply
            // arrives, while id is captured from this call's parameter.
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try {
                        // isSuccessful covers HTTP 2xx only. A 2xx reply can still carry a non-200
                        // ResultCode inside the JSON, and the parser handles that case.
                        if (response.isSuccessful()) {
                            String responseString = response.body().toString();

                            // log
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCard2  response : " + responseString, co.quanetro.apputils.Methods.getbasUrl());

                            if (responseString != null) {
                                // A null result covers a non-object body, a ResultCode other than
                                // 200, a missing or non-object Data and a parse exception. In each
                                // of these cases the error callback receives whatever ResultString
                                // was captured.
                                JobCardReference jcReference = parseJobCardAssigned(responseString);

                                if (jcReference != null) {

                                    // Copies every parsed field into an offline record. The
                                    // server's Id becomes jcoId, so for example Data
                                    // {"Id":42,"Name":"Pump"} is stored with jcoId 42 and name
                                    // "Pump".
                                    JobcardReferenceOffline offlineJobcards = new JobcardReferenceOffline();

                                    offlineJobcards.description = jcReference.getDescription();
                                    offlineJobcards.image = jcReference.getImage();
                                    offlineJobcards.dateTime = jcReference.getDateTime();
                                    offlineJobcards.jcoId = jcReference.getId();
                                    offlineJobcards.moduleId = jcReference.getModuleId();
                                    offlineJobcards.name = jcReference.getName();
                                    offlineJobcards.referenceId = jcReference.getReferenceId();
                                    offlineJobcards.roleId = jcReference.getRoleId();
                                    offlineJobcards.stationId = jcReference.getStationId();
                                    offlineJobcards.templateUrl = jcReference.getTemplateUrl();
                                    offlineJobcards.url = jcReference.getUrl();
                                    offlineJobcards.jobcardStatus = jcReference.getJobcardStatus();

                                    // The record is saved before the success callback. If the save
                                    // throws, the catch block reports an error instead of success.
                                    offlineJobcards.save();

                                    // success
                                    JobCardAssignManager.this.listener.onJobCardAssignSuccess(jcReference, id);

                                } else {
                                    // error
                                    JobCardAssignManager.this.listener.onJobCardAssignError(message, id);
                                }
                            } else {
                                // error
                                JobCardAssignManager.this.listener.onJobCardAssignError(null, id);
                            }
                        } else {
                            // log
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCard2  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                            // error
                            JobCardAssignManager.this.listener.onJobCardAssignError(null, id);

                            // The listener is told about the failure first, and only then is the
                            // error body passed to ErrorUtils.parseError.
                            ErrorUtils.parseError(response);
                        }
                    } catch (Exception ex) {
                        // log
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(ex), "");

                        if (ex.getMessage() != null) {
                            // error
                            JobCardAssignManager.this.listener.onJobCardAssignError(null, id);
                        } else {
                            // error
                            JobCardAssignManager.this.listener.onJobCardAssignError(null, id);
                        }
                        ex.printStackTrace();
                    }
                }

                // Called when no HTTP response was obtained, for example on a connection failure.
                // The log holds the throwable's localized message and the request line, not a
                // response code.
                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // log
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCard2  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                    // error
                    JobCardAssignManager.this.listener.onJobCardAssignError(null, id);
                }
            });
        } else {
            // error
            listener.onJobCardAssignError(null, id);
        }
    }

    /**
     * Returns a JobCardReference only when ResultCode is 200 and Data is a JSON object. Each field
     * that is absent or null in Data is left unset. As a side effect the method fills the message
     * field, and for ResultCode 300 it shows a dialog using mContext.
     */
    public JobCardReference parseJobCardAssigned(String jsonString) {
        message = null;
        JobCardReference jcReference = null;

        try {
            // Peeks at the first JSON value, so a body that is an array or a bare value skips
            // parsing entirely and yields null without throwing.
            if (new JSONTokener(jsonString).nextValue() instanceof JSONObject) {
                JSONObject mObject = new JSONObject(jsonString);

                // result string
                if (!mObject.isNull("ResultString")) {
                    // ResultString is kept whatever the result code is, so a failed reply can
                    // still forward the server's text.
                    message = mObject.getString("ResultString");
                }

                // result code
                if (!mObject.isNull("ResultCode")) {
                    // getString converts a numeric ResultCode to text, so both 200 and "200" in
                    // the JSON take the success branch.
                    if ("200".equalsIgnoreCase(mObject.getString("ResultCode"))) {
                        // Data must be an object; a Data array or string falls through to the null
                        // result.
                        if (!mObject.isNull("Data") && mObject.get("Data") instanceof JSONObject) {
                            JSONObject mRecord = mObject.getJSONObject("Data");
                            if (mRecord != null) {
                                jcReference = new JobCardReference();

                                // jobcardoffline Id
                                if (!mRecord.isNull("Id")) {
                                    jcReference.setId(mRecord.getInt("Id"));
                                }

                                // reference Id
                                if (!mRecord.isNull("ReferenceId")) {
                                    jcReference.setReferenceId(mRecord.getInt("ReferenceId"));
                                }

                                // name
                                if (!mRecord.isNull("Name")) {
                                    jcReference.setName(mRecord.getString("Name"));
                                }

                                // image
                                if (!mRecord.isNull("Image")) {
                                    jcReference.setImage(mRecord.getString("Image"));
                                }

                                // description
                                if (!mRecord.isNull("Description")) {
                                    jcReference.setDescription(mRecord.getString("Description"));
                                }

                                // url
                                if (!mRecord.isNull("Url")) {
                                    jcReference.setUrl(mRecord.getString("Url"));
                                }

                                // template url
                                if (!mRecord.isNull("TemplateUrl")) {
                                    jcReference.setTemplateUrl(mRecord.getString("TemplateUrl"));
                                }

                                // role id
                                if (!mRecord.isNull("RoleId")) {
                                    jcReference.setRoleId(mRecord.getInt("RoleId"));
                                }

                                // date and time
                                if (!mRecord.isNull("DateAssigned")) {
                                    jcReference.setDateTime(mRecord.getLong("DateAssigned"));
                                }

                                // module id
                                if (!mRecord.isNull("ModuleId")) {
                                    jcReference.setModuleId(mRecord.getInt("ModuleId"));
                                }

                                // station id
                                if (!mRecord.isNull("StationId")) {
                                    jcReference.setStationId(mRecord.getInt("StationId"));
                                }

                                // This return is the only exit that yields a non-null reference.
                                return jcReference;
                            }
                        }
                    } else if ("300".equalsIgnoreCase(mObject.getString("ResultCode"))) {
                        // For ResultCode 300 the user sees a message dialog whose OK button goes
                        // to the login screen. The method still returns null, so the request's
                        // listener also receives an error.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);

                            }
                        });

                    }
                }
            }
            // Reached by every path that did not return at the 200 branch, including the 300 path.
            jcReference = null;
        } catch (Exception ex) {
            // A JSON exception anywhere, such as a field of the wrong type, discards the partly
            // filled reference and yields null.
            jcReference = null;
            ex.printStackTrace();
        }
        return jcReference;
    }
}
