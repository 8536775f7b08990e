/*
 * Fetches job card templates for a job card type and subtype and hands them to a Listener as
 * JobCardTemplate objects. getTemplates saves the context, listener, id and code in fields, resets
 * the shared message, and enqueues the request. onResponse then parses the body with
 * parseJobcardTemplate and reports success for any non-null list. The parser builds every
 * template's image URL from the mCode field, and the error callbacks pass the message field. Both
 * fields are therefore state shared between the request path, the network callbacks and the
 * parser.
 */
package dev.android.create_and_assign.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.models.JobCardTemplate;
import com.quanetro.procedures.restservices.PostJobCardType;
import com.google.gson.JsonElement;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.restservices.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TemplateManager {

    private Context mContext;
    private Listener listener;
    private int mId;
    private String mCode;

    /**
     * Shared error text handed to onTemplateError. It is null after each getTemplates reset and is
     * filled only by onFailure or a caught exception, so HTTP errors and failed parses report null
     * unless one of those ran first.
     */
    String message=null;

    public interface Listener {
        void onTemplateSuccess(List<JobCardTemplate> templates, int id);

        void onTemplateError(String error, int id);
    }

    /**
     * The id and code are stored in fields, but each request's callbacks use the values passed
     * to that call.
     */
    public void getTemplates(final Context context, final Listener listener, Integer jobCardType, Integer jobSubType, final String code, final int id) {
        this.listener = listener;
        this.mContext = context;
        this.mId = id;
        this.mCode = code;
        String sessionToken = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(mContext);
        // Clearing message here makes a new request start with null error text rather than text
        // left behind by an earlier failure.
        message=null;

        if (sessionToken == null || userId == null) {
            // A missing token or user id reports the auth_error string synchronously, unlike the
            // later error paths, which pass the message field.
            listener.onTemplateError(mContext.getString(R.string.auth_error), id);
            return;
        }

        RestClient.getClient(mContext, sessionToken, userId).getAllTemplates(new PostJobCardType(jobCardType,jobSubType))
                .enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        // The try covers all of the response handling, so an exception thrown
                        // inside it ends in onTemplateError. That includes an exception thrown by
                        // the listener's own onTemplateSuccess.
                        try{
                            if (response.isSuccessful()) {
                                String data = response.body().toString();
                                AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAvailableJobCards  response : " + data, Methods.getbasUrl());
                                if (data == null) {
                                    listener.onTemplateError(message, id);
                                } else {
                                    // parseJobcardTemplate reads the mCode field, and another
                                    // getTemplates call may have overwritten it while this request
                                    // was in flight. Restoring this call's code just before
                                    // parsing ties each template's image to the code of the
                                    // request it answers.
                                    mCode = code;
                                    List<JobCardTemplate> orgs = parseJobcardTemplate(data);
                                    // A null list means ResultCode was missing or not "200", or
                                    // the body was not a JSON object; an empty list still counts
                                    // as success.
                                    if (orgs != null) {
                                        listener.onTemplateSuccess(orgs, id);
                                    } else {
                                        listener.onTemplateError(message, id);
                                    }
                                }

                            } else {
                                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAvailableJobCards " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(),
                                        Methods.getbasUrl());
                                listener.onTemplateError(message, id);
                            }
                        }catch (Exception e){
                            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");

                            // When the exception carries a message, that message replaces the
                            // shared message before being reported; otherwise the listener gets
                            // whatever message already holds.
                            if (e.getMessage() != null) {
                                message = e.getMessage();
                                listener.onTemplateError(message, id);
                            } else {
                                listener.onTemplateError(message, id);
                            }
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetAvailableJobCards  : " + t.getLocalizedMessage()+ "  , Request parameters: " + call.request().toString(),
                                Methods.getbasUrl());
                        // The timeout text is stored in the field as well as passed, so later
                        // error callbacks on this manager report it until the next getTemplates
                        // call clears it.
                        message = mContext.getString((R.string.time_out));
                        listener.onTemplateError(message, id);
                    }
                });


    }

    /**
     * Returns null unless ResultCode is "200". On "200" the list is created before Data is
     * checked, so an absent, null, non-array or empty Data yields an empty list. A caught
     * exception returns the templates built so far.
     */
    private List<JobCardTemplate> parseJobcardTemplate(String resultString) {
        List<JobCardTemplate> templates = null;
        try {
            JSONTokener jsonTokener = new JSONTokener(resultString);
            Object responseResult = jsonTokener.nextValue();
            if (responseResult instanceof JSONObject) {
                JSONObject data = new JSONObject(resultString);
                if (!data.isNull("ResultCode")) {
                    if ("200".equalsIgnoreCase(data.getString("ResultCode"))) {
                        templates = new ArrayList<>();
                        if (!data.isNull("Data") && data.get("Data") instanceof JSONArray) {
                            JSONArray jsonArr = data.getJSONArray("Data");
                            if (jsonArr != null && jsonArr.length() > 0) {
                                // The loop runs from the last element down, so the list reverses
                                // the server's order: Data [A, B, C] becomes [C, B, A].
                                for (int i = jsonArr.length()-1; i>=0 ; i--) {
                                    JSONObject object = jsonArr.getJSONObject(i);
                                    if (object != null) {
                                        JobCardTemplate template = new JobCardTemplate();
                                        if (!object.isNull("Id")) {
                                            template.setId(object.getInt("Id"));
                                        }
                                        if (!object.isNull("Name")) {
                                            template.setName(object.getString("Name"));
                                        }

                                        // The image does not come from the JSON, so every template
                                        // in one response gets the same URL, built from mCode at
                                        // size 2.
                                        template.setImage(Methods.getImageUrlFromCode(mCode, 2));

                                        if (!object.isNull("Description")) {
                                            template.setDescription(object.getString("Description"));
                                        }
                                        if (!object.isNull("ModuleId")) {
                                            template.setModuleId(object.getInt("ModuleId"));
                                        }
                                        if (!object.isNull("StationId")) {
                                            template.setStationId(object.getInt("StationId"));
                                        }
                                        if (!object.isNull("Url")) {
                                            template.setUrl(object.getString("Url"));
                                        }

                                        if (!object.isNull("Filename")) {
                                            template.setFileName(object.getString("Filename"));
                                        }
                                        if (!object.isNull("VendorId")) {
                                            template.setVendorId(object.getInt("VendorId"));
                                        }

                                        templates.add(template);
                                    }
                                }
                            }
                        }
                    } else if ("300".equalsIgnoreCase(data.getString("ResultCode"))) {
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templates;
    }
}
