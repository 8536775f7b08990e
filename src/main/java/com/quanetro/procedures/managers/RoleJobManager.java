/*
 * Fetches role jobs for the stored user from the GetAllRoleJobs endpoint and turns the JSON reply
 * into a RoleJobs object of assigned job references and available job templates. getRoleJobs
 * checks for a stored token and user id, enqueues the Retrofit call and logs each outcome through
 * AppLogger. It then hands the body string to parseRoleJobs, which returns null for any reply it
 * cannot use. The caller's Listener receives onRoleJobSuccess or onRoleJobError, each tagged with
 * the id the caller passed in. parseRoleJobs reads mContext from the shared fields, so those
 * fields must be set before it runs.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.JobCardTemplate;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.restservices.RestClient;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoleJobManager {

    /**
     * These fields are read by the callbacks and by parseRoleJobs, which needs mContext to show
     * the session dialog; they hold whichever request last wrote them.
     */
    private Listener listener;
    private Context mContext;
    private int mId;

    public RoleJobManager() {
    }

    /**
     * The listener, context and id are held in fields and are set again from each call's own
     * values when its response arrives, so each callback reports to its own caller. Every
     * failure path reports onRoleJobError with a null message.
     */
    public void getRoleJobs(final Context context, final Listener listener, final int id) {
        this.listener = listener;
        this.mContext = context;
        this.mId = id;

        // Both values come from Preferences; if either is null, no request is made and the error
        // is reported synchronously in the else branch below.
        String token = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(mContext);

        if (token != null && userId != null) {
            Call<JsonElement> call = RestClient.getClient(context, token, userId).getAllRoleJobs();
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    RoleJobManager.this.listener = listener;
                    RoleJobManager.this.mContext = context;
                    RoleJobManager.this.mId = id;

                    try {
                        if (response.isSuccessful()) {
                            // A successful response with an empty body makes body() null, so this
                            // line throws and the catch below reports an error.
                            String responseString = response.body().toString();
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAllRoleJobs  response : " + responseString, Methods.getbasUrl());
                            if (responseString != null) {
                                // A null result covers every unusable reply: a top-level value
                                // that is not an object, a missing ResultCode, any code other than
                                // 200, or Data that is absent or not an object.
                                RoleJobs roleJobs = parseRoleJobs(responseString);
                                if (roleJobs != null) {
                                    RoleJobManager.this.listener.onRoleJobSuccess(roleJobs, mId);
                                } else {
                                    RoleJobManager.this.listener.onRoleJobError(null, mId);
                                }
                            } else {
                                RoleJobManager.this.listener.onRoleJobError(null, mId);
                            }
                        } else {
                            // For a non-2xx status, the log records the status code and the
                            // request line before the error is reported.
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAllRoleJobs  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            RoleJobManager.this.listener.onRoleJobError(null, mId);
                        }
                    } catch (Exception e) {
                        // The catch covers reading the body, logging, parsing and the listener's
                        // own onRoleJobSuccess, so a listener that throws from onRoleJobSuccess
                        // then also receives onRoleJobError.
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                        if (e.getMessage() != null) {
                            RoleJobManager.this.listener.onRoleJobError(null, mId);
                        } else {
                            RoleJobManager.this.listener.onRoleJobError(null, mId);
                        }
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    RoleJobManager.this.listener = listener;
                    RoleJobManager.this.mContext = context;
                    RoleJobManager.this.mId = id;
                    // This path is reached for network or conversion failures; the log records the
                    // throwable's localized message and the request.
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAllRoleJobs  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    RoleJobManager.this.listener.onRoleJobError(null, mId);
                }
            });
        } else {
            // mId already holds id here, because it was assigned at the top of the method.
            listener.onRoleJobError(null, mId);
        }
    }

    /**
     * Builds the RoleJobs object from the raw body, returning null for unusable replies; for
     * ResultCode 300 it also shows the login dialog through mContext.
     */
    private RoleJobs parseRoleJobs(String response) {
        RoleJobs roleJobs = null;
        try {
            // nextValue parses only the first top-level value, so a reply that is an array, a
            // string or a number is rejected before the full object parse.
            Object object = new JSONTokener(response).nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.isNull("ResultCode")) {
                    // Only ResultCode 200 builds a RoleJobs object; 300 shows the session dialog,
                    // and any other code falls through with roleJobs still null.
                    if ("200".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {

                        if (!jsonObject.isNull("Data")) {
                            if (jsonObject.get("Data") instanceof JSONObject) {
                                JSONObject dataObj = jsonObject.getJSONObject("Data");
                                // RoleJobs is created as soon as Data is an object, so a reply
                                // with neither job array still gives a non-null result and reaches
                                // onRoleJobSuccess with both lists unset.
                                roleJobs = new RoleJobs();
                                List<JobCardReference> jobCardReferenceList;
                                JobCardReference jobCardReference;
                                if (!dataObj.isNull("AssignedJobs")) {
                                    if (dataObj.get("AssignedJobs") instanceof JSONArray) {
                                        JSONArray assignedJobs = dataObj.getJSONArray("AssignedJobs");
                                        if (assignedJobs != null) {
                                            if (assignedJobs.length() > 0) {
                                                jobCardReferenceList = new ArrayList<JobCardReference>();
                                                JSONObject jsonObject1;
                                                // The loop walks the array from the last element to
                                                // the first, so the list reverses the server order;
                                                // for example, jobs [A, B, C] become [C, B, A].
                                                for (int i = assignedJobs.length() - 1; i >= 0; i--) {
                                                    // getJSONObject throws when an element is not an
                                                    // object; parsing then ends in the catch below, and
                                                    // the partly built RoleJobs is returned.
                                                    jsonObject1 = assignedJobs.getJSONObject(i);
                                                    if (jsonObject1 != null) {
                                                        jobCardReference = new JobCardReference();

                                                        // Each field is optional: a missing key or a JSON
                                                        // null leaves that property at the model's default
                                                        // value.
                                                        if (!jsonObject1.isNull("Id"))
                                                            jobCardReference.setId(jsonObject1.getInt("Id"));

                                                        if (!jsonObject1.isNull("ReferenceId"))
                                                            jobCardReference.setReferenceId(jsonObject1.getInt("ReferenceId"));

                                                        if (!jsonObject1.isNull("Name"))
                                                            jobCardReference.setName(jsonObject1.getString("Name"));

                                                        if (!jsonObject1.isNull("Image"))
                                                            jobCardReference.setImage(jsonObject1.getString("Image"));

                                                        if (!jsonObject1.isNull("Description"))
                                                            jobCardReference.setDescription(jsonObject1.getString("Description"));

                                                        if (!jsonObject1.isNull("Url"))
                                                            jobCardReference.setUrl(jsonObject1.getString("Url"));

                                                        if (!jsonObject1.isNull("TemplateUrl"))
                                                            jobCardReference.setTemplateUrl(jsonObject1.getString("TemplateUrl"));

                                                        if (!jsonObject1.isNull("RoleId"))
                                                            jobCardReference.setRoleId(jsonObject1.getInt("RoleId"));

                                                        // DateAssigned is read as a long and stored as the
                                                        // reference's dateTime.
                                                        if (!jsonObject1.isNull("DateAssigned"))
                                                            jobCardReference.setDateTime(jsonObject1.getLong("DateAssigned"));

                                                        if (!jsonObject1.isNull("ModuleId"))
                                                            jobCardReference.setModuleId(jsonObject1.getInt("ModuleId"));

                                                        if (!jsonObject1.isNull("StationId"))
                                                            jobCardReference.setStationId(jsonObject1.getInt("StationId"));

                                                        if (!jsonObject1.isNull("JobStatus"))
                                                            jobCardReference.setJobcardStatus(jsonObject1.getInt("JobStatus"));

                                                        jobCardReferenceList.add(jobCardReference);
                                                    }
                                                }
                                                // The list is attached only when the array has at
                                                // least one element; an empty array leaves the field
                                                // as RoleJobs initialises it.
                                                roleJobs.setJobCardReferenceList(jobCardReferenceList);
                                            }
                                        }
                                    }
                                }

                                List<JobCardTemplate> jobCardTemplateList;
                                JobCardTemplate jobCardTemplate;
                                if (!dataObj.isNull("AvailableJobs")) {
                                    if (dataObj.get("AvailableJobs") instanceof JSONArray) {
                                        JSONArray jsonArray = dataObj.getJSONArray("AvailableJobs");
                                        if (jsonArray != null) {
                                            if (jsonArray.length() > 0) {
                                                jobCardTemplateList = new ArrayList<JobCardTemplate>();
                                                JSONObject jsonObject1;
                                                // The templates are also read in reverse, so their
                                                // order is the reverse of the AvailableJobs array.
                                                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                                    jsonObject1 = jsonArray.getJSONObject(i);
                                                    if (jsonObject1 != null) {
                                                        jobCardTemplate = new JobCardTemplate();
                                                        // A template carries fewer fields than a reference:
                                                        // there is no ReferenceId, Url, TemplateUrl, RoleId,
                                                        // date or status.
                                                        if (!jsonObject1.isNull("Id"))
                                                            jobCardTemplate.setId(jsonObject1.getInt("Id"));
                                                        if (!jsonObject1.isNull("Name"))
                                                            jobCardTemplate.setName(jsonObject1.getString("Name"));
                                                        if (!jsonObject1.isNull("Image"))
                                                            jobCardTemplate.setImage(jsonObject1.getString("Image"));
                                                        if (!jsonObject1.isNull("Description"))
                                                            jobCardTemplate.setDescription(jsonObject1.getString("Description"));
                                                        if (!jsonObject1.isNull("ModuleId"))
                                                            jobCardTemplate.setModuleId(jsonObject1.getInt("ModuleId"));
                                                        if (!jsonObject1.isNull("StationId"))
                                                            jobCardTemplate.setStationId(jsonObject1.getInt("StationId"));
                                                        jobCardTemplateList.add(jobCardTemplate);
                                                    }
                                                }
                                                roleJobs.setJobCardTemplateList(jobCardTemplateList);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if ("300".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {
                        // This shows a message whose OK handler sends the user to login; roleJobs
                        // stays null, so the response callback also reports onRoleJobError.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });
                    }
                } else {
                    // A missing or null ResultCode yields null, which the caller reports as an
                    // error.
                    return null;
                }
            } else {
                // A top-level value that is not a JSON object yields null.
                return null;
            }

        } catch (Exception ex) {
            // The method returns whatever roleJobs held when the exception occurred: null if it
            // was thrown before Data was read, otherwise the object filled so far.
            ex.printStackTrace();
        }
        return roleJobs;
    }


    /**
     * In both methods, id is the value the caller passed to getRoleJobs, which lets one listener
     * tell its requests apart.
     */
    public interface Listener {
        void onRoleJobSuccess(RoleJobs roleJobs, int id);

        void onRoleJobError(String error, int id);
    }
}
