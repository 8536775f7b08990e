/*
 * Sends a serial number to the backend's charger-information endpoint and tells a Listener only
 * whether the request succeeded. getChargerInfo checks the stored user id and second token, wraps
 * the serial number in PostChargerInfo and queues an asynchronous Retrofit call; without both
 * credentials it reports an error immediately. The response body string goes through
 * parseChargerInfo, whose 1 or 0 result picks the success or error callback, and which also
 * handles the 300 login case using the stored context.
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
import com.quanetro.serialtool.restservices.jsonpostobject.PostChargerInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargerInfoManager {

    Listener listener;
    Context mContext;

    /**
     * On success the listener receives only the app_success string resource and no data from the
     * response, so callers learn pass or fail and nothing more.
     */
    public void getChargerInfo(Context context, Listener listener, String serialNumber, int id) {


        this.listener = listener;
        mContext = context;
        this.id = id;

        String userId = Preferences.getUserId(mContext);
        String token2 = Preferences.getToken_2(mContext);

        if ((userId != null) && (token2 != null)) {

            PostChargerInfo postChargerInfo = new PostChargerInfo(serialNumber);
            json = new Gson().toJson(postChargerInfo);

            RestClient.getClient(token2, userId).getChargerInfo(postChargerInfo)
                    .enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                            try {


                                if (response.isSuccessful()) {

                                   // If a successful response has no body, this line throws
                                   // NullPointerException, and the catch below turns it into an
                                   // error callback.
                                   String result = response.body().toString();

                                    if (result != null) {

                                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: RequestSerialChargerInformation  response : " + result, Methods.getbasUrl());

                                        // For example, {"ResultCode":"200"} parses to 1 and yields
                                        // onGetChargerInfoSuccess, while {"ResultCode":"300"}
                                        // shows the login dialog and returns 0, so the error
                                        // callback fires as well.
                                        int jsonResp = parseChargerInfo(result);

                                        if (jsonResp != 0) {
                                            listener.onGetChargerInfoSuccess(mContext.getString(R.string.app_success));
                                        } else {
                                            listener.onGetChargerInfoError(null);
                                        }
                                    } else {
                                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: RequestSerialChargerInformation  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());

                                        listener.onGetChargerInfoError(null);
                                    }


                                } else {
                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: RequestSerialChargerInformation  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());

                                    listener.onGetChargerInfoError(null);
                                }

                            } catch (Exception e) {

                                // This catches Exception, not only JSONException, so any runtime
                                // failure while handling the response also becomes an error
                                // callback with a null message.
                                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                                listener.onGetChargerInfoError(null);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {
                            // Only this transport-failure path gives the listener a message, the
                            // timeout string resource; all other errors pass null.
                            String errorMessage = mContext.getString(R.string.all_time_out);
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: RequestSerialChargerInformation  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());

                            listener.onGetChargerInfoError(errorMessage);
                        }
                    });

        } else {
            listener.onGetChargerInfoError(null);

        }
    }

    int id;
    String json;

    public interface Listener {
        void onGetChargerInfoSuccess(String s);

        void onGetChargerInfoError(String s);
    }

    // Returns 1 when ResultCode is "200", otherwise 0; a "300" code asks the user to log in again.
    public int parseChargerInfo(String result) {

        // Stays 0 unless ResultCode is the string 200, so a missing ResultCode, a body that is not
        // an object, or a parse exception all return 0.
        int done = 0;

        try {
            Object json = new JSONTokener(result).nextValue();
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(result);

                String resultCode;
                if (!obj.isNull("ResultCode")) {
                    resultCode = obj.getString("ResultCode");
                    if ("200".equalsIgnoreCase(resultCode)) {
                        done = 1;
                    }else if ("300".equalsIgnoreCase(resultCode)) {
                        // The dialog is shown from the parser itself, using the context stored by
                        // the latest getChargerInfo call, so a context must be set before
                        // parseChargerInfo runs.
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
            // Parse failures are only printed here, not logged through AppLogger, and then fall
            // through to return 0.
            e.printStackTrace();
        }
        return done;
    }
}
