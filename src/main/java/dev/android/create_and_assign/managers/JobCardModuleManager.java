/*
 * Fetches the job card module list from the REST service and delivers it to a Listener as
 * JobCardModel objects. getJobCards checks for a stored session token and user id, enqueues the
 * request, and on an HTTP success hands the body text to parseVersion, which builds the models and
 * calls the listener itself. Each call to getJobCards overwrites the mContext and listener fields
 * that parseVersion reads. So when calls overlap, parsed results go to the most recent caller,
 * while the network callback's own error paths use the listener passed to that call. Every
 * callback also carries the id field.
 */
package dev.android.create_and_assign.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.R;
import com.google.gson.JsonElement;

import dev.android.create_and_assign.models.JobCardModel;
import dev.android.create_and_assign.restservices.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobCardModuleManager {



    /**
     * Set by getJobCards and read by parseVersion for its strings and the login dialog, so it
     * holds whichever context was passed most recently.
     */
    private Context mContext;
    private Listener listener;
    /**
     * Passed back with every listener callback; an int field, so it starts at 0.
     */
    private int id;

    /**
     * Callbacks may receive null. onJobcardModuleSuccess gets a null list when Data is absent,
     * null, not an array or empty, and onJobCardModuleError gets a null message on a non-2xx HTTP
     * status.
     */
    public interface Listener{
        void onJobcardModuleSuccess(List<JobCardModel> jobCardModels, int id);


        void onJobCardModuleError(String error, int id);
    }

    public JobCardModuleManager() {

    }

    /**
     * Returns at once, and results arrive later on the Retrofit callback. A missing token or user
     * id reports ErrorInResponse synchronously, before any request is sent.
     */
    public void getJobCards(final Context context, final Listener listener) throws JSONException {
        this.mContext = context;
        this.listener = listener;
        this.id = id;
        String sessionToken = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(context);
        if (sessionToken == null || userId == null) {
            listener.onJobCardModuleError(mContext.getString(R.string.ErrorInResponse), id);
            return;
        }

        RestClient.getClient(context, Preferences.getToken_2(context), Preferences.getUserId(context)).getJobCardModules()
                .enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        // Non-2xx statuses log the response code and request, then report a null
                        // message rather than a string.
                        if (response.isSuccessful()) {
                            String data = response.body().toString();
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetJobCardModules  response : " + data,
                                    Methods.getbasUrl());
                            if (data == null) {
                                listener.onJobCardModuleError(mContext.getString(R.string.ErrorInResponse), id);
                            } else {
                                // parseVersion delivers every outcome to the listener itself, so
                                // this callback makes no listener call on this path.
                                parseVersion(data);
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetJobCardModules " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(),
                                    Methods.getbasUrl());
                            listener.onJobCardModuleError(null, id);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetJobCardModules  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(),
                                Methods.getbasUrl());
                        // A transport failure reports the check_connection_timeout string from
                        // this module's own R, looked up through the context parameter rather than
                        // the mContext field.
                        String message = context.getString((dev.android.create_and_assign.R.string.check_connection_timeout));
                        listener.onJobCardModuleError(message, id);

                    }
                });



    }

    /**
     * Chooses the outcome from the JSON ResultCode: "200" yields models, "300" opens a login
     * dialog, and any other code is an error. Any exception, such as a non-numeric Id, ends in a
     * single ErrorInResponse callback. A partial list is never delivered, because the list is only
     * sent after the loop finishes.
     */
    private void parseVersion(String resultString) {
        try {
            JSONTokener jsonTokener = new JSONTokener(resultString);
            // The tokener reads only the first value, so a body whose top level is an array,
            // string or number fails the instanceof check and reports ErrorInResponse. An object
            // body is then parsed a second time as a whole JSONObject.
            Object responseResult = jsonTokener.nextValue();
            if (responseResult instanceof JSONObject) {
                JSONObject data = new JSONObject(resultString);
                if (!data.isNull("ResultCode")) {
                    if ("200".equalsIgnoreCase(data.getString("ResultCode"))) {
                        // isNull is true both for an absent key and for JSON null, so either one
                        // skips to a success callback with a null list.
                        if (!data.isNull("Data") && data.get("Data") instanceof JSONArray) {
                            JSONArray jsonArr = data.getJSONArray("Data");
                            if (jsonArr != null && jsonArr.length() > 0) {

                                List<JobCardModel> jobCardModules = new ArrayList<>();

                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject object = jsonArr.getJSONObject(i);
                                    JobCardModel jobCardModule = new JobCardModel();
                                    // Each field is copied only when present and non-null, so
                                    // missing ones keep JobCardModel's defaults; an object like
                                    // {"Id":5,"Name":"X"} gives a model with only id and name set.
                                    if (!object.isNull("Id")) {
                                        jobCardModule.setId(object.getInt("Id"));
                                    }

                                    if (!object.isNull("Version")) {
                                        jobCardModule.setVersion(object.getString("Version"));
                                    }
                                    if (!object.isNull("Code")) {
                                        jobCardModule.setCode(object.getString("Code"));
                                        // One Code drives three image URLs, with size arguments 2,
                                        // 1 and 0 feeding the full, medium and small image fields.
                                        jobCardModule.setImage(Methods.getImageUrlFromCode(object.getString("Code"), 2));
                                        jobCardModule.setImageMedium(Methods.getImageUrlFromCode(object.getString("Code"), 1));
                                        jobCardModule.setImageSmall(Methods.getImageUrlFromCode(object.getString("Code"), 0));
                                    }
                                    if (!object.isNull("Description")) {
                                        jobCardModule.setDescription(object.getString("Description"));
                                    }
                                    if (!object.isNull("Name")) {
                                        jobCardModule.setName(object.getString("Name"));
                                    }
                                    if (!object.isNull("Permissions")) {
                                        jobCardModule.setPermissions(object.getString("Permissions"));
                                    }


                                    jobCardModules.add(jobCardModule);
                                }
                                listener.onJobcardModuleSuccess(jobCardModules, id);
                            } else {
                                listener.onJobcardModuleSuccess(null, id);
                            }
                        }else {
                            listener.onJobcardModuleSuccess(null, id);
                        }


                    } else if ("300".equalsIgnoreCase(data.getString("ResultCode"))) {
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });

                    } else if (!data.isNull("ResultString")) {
                        listener.onJobCardModuleError(data.getString("ResultString"), id);
                    } else {
                        listener.onJobCardModuleError(mContext.getString(R.string.ErrorInResponse), id);
                    }

                } else {
                    listener.onJobCardModuleError(mContext.getString(R.string.ErrorInResponse), id);
                }
            } else {
                listener.onJobCardModuleError(mContext.getString(R.string.ErrorInResponse), id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onJobCardModuleError(mContext.getString(R.string.ErrorInResponse), id);
        }
    }


}
