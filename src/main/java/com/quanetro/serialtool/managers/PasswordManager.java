/*
 * Asks the server to reset the signed-in user's password, using the stored token and user id, and
 * reports the result to a Listener tagged with the caller's id. ResultCode "200" means success.
 * "300" shows a confirmation dialog that sends the user to login. Any other code is an error. An
 * unsuccessful HTTP response forwards the parsed error message when there is one, and a network
 * failure forwards the request-time-out string.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.restservices.RestClient;
import com.quanetro.serialtool.restservices.errorhandling.APIError;
import com.quanetro.serialtool.restservices.errorhandling.ErrorUtils;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordManager {

    /**
     * Assigned on each call; the callbacks use this listener, so a later call on the same instance
     * redirects responses still pending.
     */
    private Listener mListener;
    private Context mContext;
    private int mId;


    public void getResetPassword(final Context context, final Listener listener, final int id) {
        this.mListener = listener;
        this.mContext = context;
        this.mId = id;

        context.getResources().getConfiguration().locale.getLanguage();

        // Without both a token and a user id no request is made, and onResetError(null, id) is
        // delivered synchronously before this method returns.
        if(Preferences.getToken_2(mContext) != null && Preferences.getUserId(mContext) != null) {
            RestClient.getClient(Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).getResetPassword().enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try {

                        if (response.isSuccessful()) {
                            String bodyStr = response.body().toString();
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: ResetRolePassword  response : " + bodyStr, Methods.getbasUrl());
                            Object json = new JSONTokener(bodyStr).nextValue();
                            // If the body is not a JSON object or its ResultCode is missing or
                            // null, neither listener method is called.
                            if(json instanceof JSONObject){
                                JSONObject mJsonObject = new JSONObject(bodyStr);
                                if(!mJsonObject.isNull("ResultCode")) {
                                    String ResultCode = mJsonObject.getString("ResultCode");
                                    if("200".equalsIgnoreCase(ResultCode)) {
                                        mListener.onResetSuccess(null, id);
                                    }else if("300".equalsIgnoreCase(ResultCode)) {
                                        // For result code 300 the listener is not notified; the
                                        // user confirms a dialog and is then taken to the login
                                        // screen.
                                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Auth.goToLogin(mContext);
                                            }
                                        });
                                    }else {
                                        mListener.onResetError(null, id);
                                    }
                                }
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: ResetRolePassword  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            // The server's error message is forwarded only when it is non-empty;
                            // an absent error object or an empty message both give null.
                            APIError error = ErrorUtils.parseError(response);
                            if(error != null) {
                                if (error.message() != null && !error.message().isEmpty()) {
                                    mListener.onResetError(error.message(), id);
                                } else {
                                    mListener.onResetError(null, id);
                                }
                            }else {
                                mListener.onResetError(null, id);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                        // Uses the mId field rather than the captured id, so a later call on the
                        // same instance changes the id reported from here.
                        mListener.onResetError(null, mId);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // if error occurs in network transaction
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: ResetRolePassword  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    // A network failure is reported with a localized time-out message, unlike the
                    // other error paths.
                    String errorMsg = mContext.getString(R.string.app_sory_request_time_out);
                    mListener.onResetError(errorMsg, id);
                }
            });
        }else {
            mListener.onResetError(null, id);
        }
    }

    /**
     * The id passed back is the one the caller supplied, so one listener can tell several requests
     * apart.
     */
    public interface Listener {
        void onResetSuccess(String string, int id);
        void onResetError(String string, int id);
    }
}
