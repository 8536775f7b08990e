/*
 * Sends a ping with the given parameters through the infinity client and reports the outcome to a
 * PingListener, echoing back the caller's key and id. The class keeps no state: context, listener,
 * key and id are captured per call, so several pings from one instance do not interfere. HTTP
 * failures are reported through onPingSuccess with a status string, and onPingError is used only
 * for exceptions and network failures.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.PingResponseModel;
import com.quanetro.serialtool.restservices.RestClient;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PingManager {

    public interface PingListener {
        public void onPingSuccess(String message, String key, int id);
        public void onPingError(String errorMessage, String key, int id);
    }

    public static final String PING_SUCCESS = "ping success";
    public static final String NOT_FOUND = "not found";

    public void pingCharger(final Context context, HashMap<String, String> params, final PingListener listener, final String key, final int id) {
        RestClient.getInfinityClient().ping(params).enqueue(new Callback<PingResponseModel>() {
            @Override
            public void onResponse(Call<PingResponseModel> call, Response<PingResponseModel> response) {
                try {
                    // A successful status without a body falls to the else branch, so for example
                    // code 200 with an empty body is reported as "Unreachable".
                    if (response.isSuccessful() && response.body() != null) {
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: ping  response : " + response.toString(), Methods.getInfinityBaseUrl());
                        // The server's status string is passed as the message; an exception thrown
                        // by this listener call is caught below and also produces onPingError.
                        listener.onPingSuccess(response.body().getStatus(), key, id);
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: ping  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getInfinityBaseUrl());
                        // 404 and 500 both map to the literal "NOT_FOUND"; every other non-success
                        // code maps to "Unreachable".
                        if(response.code() == 404 || response.code() == 500) {
                            listener.onPingSuccess("NOT_FOUND", key, id);
                        }else {
                            listener.onPingSuccess("Unreachable", key, id);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.addLog("CaughtException", Preferences.getUserId(context), Methods.getAppVersion(context), AppLogger.getExceptionDetails(e), "");
                    // Exceptions are reported with a null message, so the listener must supply its
                    // own text.
                    listener.onPingError(null, key, id);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<PingResponseModel> call, Throwable t) {
                AppLogger.addLog("APIFailure", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: ping  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getInfinityBaseUrl());
                // A network failure is the only path that passes a localized message, the
                // all_time_out string.
                String errorMsg = context.getString(R.string.all_time_out);
                listener.onPingError(errorMsg, key, id);
            }
        });
    }
}
