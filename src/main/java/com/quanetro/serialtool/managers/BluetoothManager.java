/*
 * Asks the backend for a Bluetooth name and reports the result through a Listener, tagging every
 * callback with the id the caller passed in. getBluetoothName reads the stored user id and second
 * token, and only when both exist queues an asynchronous Retrofit call; otherwise it reports an
 * error at once. The response body is parsed as a JSON object whose ResultCode picks the path: 200
 * with non-empty Data gives success, 300 shows a dialog that leads to login, and any other code
 * gives an error.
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
import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each call stores its context, listener and id in fields, but the callback uses the listener and
 * id captured from that call's parameters and reads the context from the field when it runs, so a
 * later call on the same instance changes the context an earlier pending callback uses.
 */
public class BluetoothManager {

    private Listener listener;
    private Context mContext;

    /**
     * Returns before the request finishes and delivers results later on the listener, except for
     * missing credentials, which call onBTNameError synchronously; JSON errors inside the callback
     * are caught there rather than thrown to the caller.
     */
    public void getBluetoothName(Context context, Listener listener, int id) throws JSONException {

        mContext = context;
        this.listener = listener;
        this.id = id;

        json = "no body required";

        String userId = Preferences.getUserId(mContext);
        String token2 = Preferences.getToken_2(mContext);

        // Both stored credentials must be non-null to build the authenticated client; they are
        // passed to RestClient.getClient as token first, then user id.
        if ((userId != null) && (token2 != null)) {

            RestClient.getClient(token2, userId).getBluettothName()
                    .enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                            try {


                                if (response.isSuccessful()) {


                                    // A successful HTTP status can still come with no body, which
                                    // goes to the error branch below instead of being parsed.
                                    String strResponse = response.body() != null ? response.body().toString() : null;

                                    if (strResponse != null) {

                                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetVendorBluetoothName  response : " + strResponse, Methods.getbasUrl());

                                        // nextValue checks the top-level JSON type first, so an
                                        // array or bare value ends as an error instead of being
                                        // read as an object; a malformed body throws JSONException
                                        // and is handled by the catch below.
                                        Object json = new JSONTokener(strResponse).nextValue();
                                        if (json instanceof JSONObject) {
                                            JSONObject obj = new JSONObject(strResponse);

                                            String result = null;
                                            if (!obj.isNull("ResultCode")) {

                                                result = obj.getString("ResultCode");
                                                // ResultCode is compared as a string, so a body of
                                                // {"ResultCode":"200","Data":"abc"} reaches
                                                // onBTNameSuccess("abc", id).
                                                if ("200".equalsIgnoreCase(result)) {

                                                    if (!obj.isNull("Data")) {
                                                        String name = obj.getString("Data");

                                                        // A null or empty Data string counts as missing, so
                                                        // on success the listener only ever receives a
                                                        // non-empty name.
                                                        if (name != null && !name.isEmpty()) {
                                                            listener.onBTNameSuccess(name, id);
                                                        } else {
                                                            listener.onBTNameError(null, id);
                                                        }
                                                    } else {
                                                        listener.onBTNameError(null, id);
                                                    }
                                                } else if ("300".equalsIgnoreCase(result)) {
                                                    // On code 300 the dialog's OK button sends the user
                                                    // to login, and the listener gets neither a success
                                                    // nor an error callback.
                                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetVendorBluetoothName  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                                                    Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Auth.goToLogin(mContext);
                                                        }
                                                    });
                                                } else {

                                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetVendorBluetoothName  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                                                    listener.onBTNameError(null, id);
                                                }
                                            }  else {
                                                listener.onBTNameError(null, id);
                                            }
                                        }
                                        else {
                                            listener.onBTNameError(null, id);
                                        }

                                    } else {
                                        listener.onBTNameError(null, id);
                                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetVendorBluetoothName  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                                    }

                                } else {
                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetVendorBluetoothName  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                                    listener.onBTNameError(null, id);

                                }

                            } catch (JSONException e) {
                                // Any JSON parse or field-read failure ends here, so the listener
                                // still gets an error callback with a null message.
                                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                                if (e.getMessage() != null) {
                                    e.getMessage();
                                }
                                listener.onBTNameError(null, id);

                            }

                        }

                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {

                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetVendorBluetoothName  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());

                            // Transport failures such as timeouts are the only path that passes a
                            // message to onBTNameError; every other error passes null, so the
                            // listener must supply its own text for those.
                            String errorMessage = mContext.getString(R.string.all_time_out);
                            listener.onBTNameError(errorMessage, id);

                        }
                    });
        } else {
            listener.onBTNameError(null, id);
        }


    }


    int id;
    String json;

    /**
     * Both methods echo back the id given to getBluetoothName, so one listener can serve several
     * lookups and tell their results apart.
     */
    public interface Listener {
        void onBTNameSuccess(String s, int id);

        void onBTNameError(String message, int id);
    }

}
