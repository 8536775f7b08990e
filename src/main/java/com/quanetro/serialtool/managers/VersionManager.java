/*
 * Sends a PostVERSION request to the version-approval endpoint. A ResultCode 200 reply becomes a
 * Version holding the store version, force flag, identifier, id and a description chosen for the
 * device language. getVersion stores the listener, the caller's id and the language in fields
 * before enqueueing, and parseVersion reads them when the reply arrives. A successful parse
 * reaches the Listener with the same id the caller passed in, so one listener can tell several
 * requests apart.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.models.Version;
import com.quanetro.serialtool.restservices.RestClient;
import com.quanetro.serialtool.restservices.jsonpostobject.PostVERSION;
import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VersionManager {
    private Listener listener;
    private Context mContext;
    private int id;
    String lang, descrptionString;

    public interface Listener {
        void onVersionSuccess(Version version, int id);

        void onVersionError(String msg, int id);
    }

    public void getVersion(final Context context, Listener _listener, PostVERSION postVERSIONObj, int _id) throws JSONException {
        mContext = context;
        listener = _listener;
        this.id = _id;
        // Only the language code is kept, for example "fr". Java commonly reports Hebrew as "iw",
        // so parseVersion maps both "he" and "iw" to the "he" key.
        lang = mContext.getResources().getConfiguration().locale.getLanguage();
        String token = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(context);
        // They become empty strings only when both are missing. If just one is null, it is passed
        // on as null.
        if (token == null && userId == null) {
            token = "";
            userId = "";
        }
        RestClient.getClient(token, userId).getVersion(postVERSIONObj).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    // The Gson tree is turned back into text for org.json parsing. Non-2xx replies
                    // take no action here.
                    String res = response.body().toString();
                    AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: ApproveApplicationVersion  response : " + res,Methods.getbasUrl());

                    if (res != null) {
                        parseVersion(res);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Transport failures are only logged, and the listener gets no callback.
                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: ApproveApplicationVersion  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(),Methods.getbasUrl());

            }
        });
    }

    private void parseVersion(String response) {
        try {
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(response);
                if (!obj.isNull("ResultCode")) {
                    // As in ServerManager, getString accepts a numeric or a string ResultCode.
                    if ("200".equalsIgnoreCase(obj.getString("ResultCode"))) {
                        if (!obj.isNull("Data") && obj.get("Data") instanceof JSONObject) {
                            JSONObject object = obj.getJSONObject("Data");
                            Version version = new Version();
                            // Each field is optional, and a missing or null key leaves the Version
                            // default in place.
                            if (!object.isNull("AppStoreVersion"))
                                version.setVersion(object.getString("AppStoreVersion"));
                            if (!object.isNull("ForceUpdate"))
                                version.setForced(object.getBoolean("ForceUpdate"));
                            if (!object.isNull("Identifier"))
                                version.setIdentifier(object.getString("Identifier"));
                            if (!object.isNull("Id"))
                                version.setId(object.getString("Id"));
                            // Description arrives as a string that holds JSON, such as the text
                            // {"en":"Bug fixes"}, so it is tokenized a second time. A plain-text
                            // description is not set on the Version.
                            if (!object.isNull("Description")) {
                                String descriptionStringResponse = object.getString("Description");
                                Object descriptionObjectCheck = new JSONTokener(descriptionStringResponse).nextValue();
                                if (descriptionObjectCheck instanceof JSONObject) {
                                    JSONObject descriptionObject = new JSONObject(descriptionStringResponse);
                                    // Hebrew reads only the "he" key, with no English fallback.
                                    // Other languages try their own code, then "en": lang "fr"
                                    // with only an "en" key gets the English text.
                                    if (lang.equalsIgnoreCase("he") || lang.equalsIgnoreCase("iw")) {
                                        if (!descriptionObject.isNull("he"))
                                            descrptionString = descriptionObject.getString("he");
                                    } else if (!descriptionObject.isNull(lang))
                                        descrptionString = descriptionObject.getString(lang);
                                    else if (!descriptionObject.isNull("en"))
                                        descrptionString = descriptionObject.getString("en");
                                    version.setDescription(descrptionString);
                                }
                            }
                            // Success is reported whether or not a description was found.
                            listener.onVersionSuccess(version, id);
                        }
                    } else if ("300".equalsIgnoreCase(obj.getString("ResultCode"))) {
                        // ResultCode 300 shows an OK dialog whose button calls Auth.goToLogin, and
                        // the listener is not called.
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
            // Parse errors are printed only, and no error callback is made.
            e.printStackTrace();
        }
    }
}
