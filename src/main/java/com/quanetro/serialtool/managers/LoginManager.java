/*
 * Sends login and username-based password-recovery requests through the login REST client and
 * reports each outcome to a Listener. Both request methods first copy their listener, context and
 * id into instance fields, so a later call on the same instance replaces what the parse task and
 * the log calls read. A successful login body goes to MyParseTask, which runs parseResponse off
 * the main thread to save the role id, token, user name and vendor name into Preferences before
 * reporting success or error. The recovery request instead maps the body's ResultCode through
 * parseResponseTwo and treats only "200" as success.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;
import android.os.AsyncTask;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.restservices.RestClient;
import com.quanetro.serialtool.restservices.errorhandling.ErrorUtils;
import com.quanetro.serialtool.restservices.jsonpostobject.PostLogin;
import com.quanetro.serialtool.restservices.jsonpostobject.PostUserName;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginManager {

    /**
     * Read by MyParseTask.onPostExecute; the Retrofit callbacks use the captured method parameter
     * instead, which shadows this field.
     */
    private Listener listener;
    private int id;
    /**
     * Used for the version in every log line and by parseResponse to write Preferences, so it
     * holds whichever context the latest request supplied.
     */
    private Context mContext;


    /**
     * Returns at once; the result arrives later through the listener, and every failure path
     * reports onLoginError with a null message.
     */
    public void postLogin(final Context mContext, PostLogin mPostLogin,  final Listener listener, final int id) {
        this.listener = listener;
        this.mContext = mContext;
        this.id = id;

        RestClient.getLoginClientInterface().postLogin(mPostLogin).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                try {
                    if (response.isSuccessful()) {
                        // A successful response with no body throws NullPointerException here, and
                        // the catch below turns it into onLoginError(null).
                        String bodyStr = response.body().toString();
                        if (bodyStr != null) {
                            // The login response carries the auth token, so its body is not logged
                            AppLogger.addLog("APISuccess ", "", Methods.getAppVersion(LoginManager.this.mContext), " endPoint: Login  response received", Methods.getbasUrl());
                            // Runs on the shared thread pool rather than the serial default
                            // executor, so parsing does not wait behind other AsyncTasks;
                            // onPostExecute then notifies the listener on the main thread.
                            new MyParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bodyStr);
                        } else {
                            listener.onLoginError(null);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", "", Methods.getAppVersion(LoginManager.this.mContext), " endPoint: Login  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        listener.onLoginError(null);
                        // Called only after the listener has already been told about the error.
                        ErrorUtils.parseError(response);
                    }
                } catch (Exception e) {
                    // Any exception thrown in onResponse, including one from the log call or from
                    // starting the task, ends here as a null error.
                    AppLogger.addLog("CaughtException", "", Methods.getAppVersion(LoginManager.this.mContext), AppLogger.getExceptionDetails(e), "");
                    listener.onLoginError(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                AppLogger.addLog("APIFailure", "", Methods.getAppVersion(LoginManager.this.mContext), " endPoint: Login  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                listener.onLoginError(null);
            }
        });
    }

    /**
     * onLoginSuccess receives the login_success string after a login and null after a recovery
     * request; onLoginError receives null, or for recovery the mapped code "401" or "300".
     */
    public interface Listener {
        void onLoginSuccess(String msg);

        void onLoginError(String error);
    }


    /**
     * Shares the same instance fields as postLogin, but parses the body directly in the callback
     * instead of in a background task.
     */
    public void postUserName(final Context mContext, PostUserName mPostUserName,  final Listener listener, final int id) {
        this.listener = listener;
        this.mContext = mContext;
        this.id = id;

        RestClient.getLoginClientInterface().postUserName(mPostUserName).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                try {
                    if (response.isSuccessful()) {
                        String bodyStr = response.body().toString();
                        if (bodyStr != null) {
                            AppLogger.addLog("APISuccess ", "", Methods.getAppVersion(LoginManager.this.mContext), " endPoint: RecoverPasswordByUsername  response : " + bodyStr, Methods.getbasUrl());
                            // parseResponseTwo returns only "200", "401", "300" or null, so for
                            // example a body {"ResultCode":"401"} leads to onLoginError("401"),
                            // while "500" leads to onLoginError(null).
                            String responseCode = parseResponseTwo(bodyStr);
                            if(responseCode!=null && "200".equalsIgnoreCase(responseCode)) {
                                // Because this runs inside the try, an exception thrown by the
                                // listener's success handler is caught below and also produces
                                // onLoginError.
                                listener.onLoginSuccess(null);
                            }else {
                                listener.onLoginError(responseCode);
                            }
                        } else {
                            AppLogger.addLog("APIFailure", "", Methods.getAppVersion(LoginManager.this.mContext), " endPoint: RecoverPasswordByUsername  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            listener.onLoginError(null);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", "", Methods.getAppVersion(LoginManager.this.mContext), " endPoint: RecoverPasswordByUsername  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        listener.onLoginError(null);
                    }
                } catch (Exception e) {
                    AppLogger.addLog("CaughtException", "", Methods.getAppVersion(LoginManager.this.mContext), AppLogger.getExceptionDetails(e), "");
                    listener.onLoginError(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                AppLogger.addLog("APIFailure", "", Methods.getAppVersion(LoginManager.this.mContext), " endPoint: RecoverPasswordByUsername  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                listener.onLoginError(null);
            }
        });
    }


    /**
     * An inner class, so it reads the listener and mContext fields as they are when it runs, which
     * reflects the most recent request made on this instance.
     */
    public class MyParseTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String responce = params[0] ;
            Boolean b = parseResponse(responce);
            return b;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // parseResponse starts from false and only ever assigns true, so the Boolean is never
            // null and unboxing here cannot throw.
            if(b) {
                listener.onLoginSuccess(mContext.getString(R.string.login_success));
            }else {
                listener.onLoginError(null);
            }
        }
    }


    /**
     * Returns true only when the body is a JSON object whose ResultCode reads as "200" and whose
     * Data is a JSON object. getString also converts a numeric 200 to "200". For example,
     * {"ResultCode":200,"Data":{"Token":"t"}} stores only the token and returns true. Any parse
     * exception is printed and yields false.
     */
    public Boolean parseResponse(String response) {
        Boolean b = false;
        try {
            // nextValue checks that the top-level value is an object rather than an array or
            // primitive before the text is parsed again as a JSONObject.
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                JSONObject mJsonObject = new JSONObject(response);
                if(!mJsonObject.isNull("ResultCode")) {
                    String ResultCode = mJsonObject.getString("ResultCode");
                    if("200".equalsIgnoreCase(ResultCode)) {
                        if (!mJsonObject.isNull("Data")) {
                            Object dataPart = mJsonObject.get("Data");
                            if (dataPart instanceof JSONObject) {
                                JSONObject mJsonObject2 = mJsonObject.getJSONObject("Data");

                                // Each key is written only if present and non-null, so a missing
                                // key leaves the value saved by an earlier login in place.
                                if(!mJsonObject2.isNull("RoleId")) {
                                    // The RoleId value is stored under the user id preference.
                                    Preferences.setUserId(mContext, mJsonObject2.getString("RoleId"));
                                }
                                if(!mJsonObject2.isNull("Token")) {
                                    Preferences.setToken(mContext, mJsonObject2.getString("Token"));
                                }
                                if(!mJsonObject2.isNull("Username")) {
                                    Preferences.setUserName(mContext, mJsonObject2.getString("Username"));
                                }
                                if(!mJsonObject2.isNull("VendorName")) {
                                    Preferences.setVenderName(mContext, mJsonObject2.getString("VendorName"));
                                }
                                // Set even when Data holds none of the four keys.
                                b = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return b;
    }


    /**
     * Maps ResultCode to one of three fixed strings; any other code, a missing or null ResultCode,
     * a non-object body or a parse exception all give null.
     */
    public String parseResponseTwo(String response) {

        String responseCode = null;
        try {
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                JSONObject mJsonObject = new JSONObject(response);
                if(!mJsonObject.isNull("ResultCode")) {
                    String ResultCode = mJsonObject.getString("ResultCode");
                    if("200".equalsIgnoreCase(ResultCode)) {
                        responseCode = "200";
                    }else if("401".equalsIgnoreCase(ResultCode)) {
                        responseCode = "401";
                    }else if("300".equalsIgnoreCase(ResultCode)) {
                        responseCode = "300";
                    }else {
                        responseCode = null;
                    }
                }else {
                    responseCode = null;
                }
            }else {
                responseCode = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseCode = null;

        }

        return responseCode;
    }
}
