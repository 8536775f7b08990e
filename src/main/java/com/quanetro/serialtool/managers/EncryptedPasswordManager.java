/*
 * Fetches a charger access key from the server and returns it decrypted. getPassword reads the
 * user id and token_2 from Preferences, builds a client from them, picks the endpoint from the
 * charger type and enqueues the call. parseGetMessage then checks the reply's ResultCode and
 * decrypts Data with CipherHelper. Every outcome reaches the Listener together with the caller's
 * id, and every failure path ends in onGetPasswordError, including a missing credential, a null
 * charger type, ResultCode 300 and an unreadable reply.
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
import com.quanetro.serialtool.restservices.jsonpostobject.PostPassword;
import com.tortarex.aesencryption.main.utilities.CipherHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EncryptedPasswordManager {

    Context mContext;
    Listener listener;
    String json;
    int id;

    /**
     * Both callbacks carry the id passed to getPassword, unchanged. The error text is null on most
     * paths; only an exception inside onResponse supplies a message.
     */
    public interface Listener
    {
        void onGetPasswordSuccess(String response, int id);
        void onGetPasswordError(String failureMessage, int id);
    }

    /**
     * Preferences must hold both a user id and a token_2, and chargerType must be non-null.
     * Otherwise onGetPasswordError(null, id) is called at once and no request is sent.
     */
    public void getPassword(final Context context, final Listener listener, String chargerType, int id)
    {
        this.listener = listener;
        mContext = context;
        this.id = id;

        String serialId = Preferences.getUserId(mContext);
        String password = Preferences.getToken_2(mContext);

        if(serialId==null||password==null)
        {
            listener.onGetPasswordError(null, id);
        }
        else
        {
            RestClient.GitApiInterface mApiInterface = RestClient.getClient(password, serialId);

            Call<JsonElement> call;
            final String apiName;

            if(chargerType!=null)
            {
                // "GRAMC", in any letter case, uses the endpoint that takes no body, logged as
                // GetChargerAccessKeyMC.
                if(chargerType.equalsIgnoreCase("GRAMC"))
                {
                    apiName = "GetChargerAccessKeyMC";
                    json = "Calling "+apiName+" API -- Body : "+ "None for MCharger";
                    call = mApiInterface.getPassword();
                }
                else
                {
                    apiName = "GetChargerAccessKey";
                    // Every other type is sent in a PostPassword body. "GRAHMC" is first
                    // rewritten, so "grahmc" is sent as "HMC", while any other value such as "XYZ"
                    // is sent unchanged.
                    if(chargerType.equalsIgnoreCase("GRAHMC")) {
                        chargerType = "HMC";
                    }
                    PostPassword postPassword = new PostPassword(chargerType);
                    Gson gson = new Gson();
                    json = "Calling "+apiName+" API -- Body : "+ gson.toJson(postPassword);
                    call = mApiInterface.getPassword(postPassword);
                }

                call.enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
                    {
                        try {
                            if(response.isSuccessful())
                            {
                                String responseStr = (response.body()).toString();

                                if (responseStr != null)
                                {
                                    final String endpoint = apiName;

                                    AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext),
                                            Methods.getAppVersion(mContext),
                                            " endPoint: "+ endpoint+ " response code : "+ response.code(), Methods.getbasUrl());
                                    // A null or empty key counts as an error. That covers a
                                    // non-200 code, a missing Data value, code 300, or a
                                    // decryption step that throws.
                                    String password = parseGetMessage(responseStr);
                                    if(password!=null&&!password.isEmpty())
                                    {
                                        listener.onGetPasswordSuccess(password, id);
                                    }
                                    else
                                    {
                                        listener.onGetPasswordError(null, id);
                                    }
                                } else {
                                    final String endpoint = apiName;

                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                            Methods.getAppVersion(mContext),
                                            " endPoint: "+ endpoint+ " response code : "+ response.code()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                                    listener.onGetPasswordError(null, id);
                                }
                            } else {
                                final String endpoint = apiName;

                                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                        Methods.getAppVersion(mContext),
                                        " endPoint: "+ endpoint+ "response code : "+ response.code()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                                listener.onGetPasswordError(null, id);
                            }
                        } catch (Exception e) {
                            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext),
                                    Methods.getAppVersion(mContext),
                                    AppLogger.getExceptionDetails(e), "");
                            // The exception's own message is preferred; the app_request_failed
                            // string is used only when that message is null.
                            String errorLog = mContext.getString(R.string.app_request_failed);
                            if(e.getMessage()!=null)
                            {
                                errorLog = e.getMessage();
                            }
                            listener.onGetPasswordError(errorLog, id);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        final String endpoint = apiName;
                        String errorMessage = mContext.getString(R.string.all_time_out);

                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                Methods.getAppVersion(mContext),
                                " endPoint: "+ endpoint+ "  : " + t.getLocalizedMessage()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                        listener.onGetPasswordError(null, id);
                    }
                });
            }
            else
            {
                listener.onGetPasswordError(null, id);
            }

        }

    }


    /**
     * Returns the decrypted Data string for ResultCode "200". It returns null for any other code,
     * a missing Data value, a body that is not an object, or any exception, which is only printed.
     * For "300" it also opens the login dialog before returning null.
     */
    public String parseGetMessage(String responseStr) {

        String response = null;

        try {

            if (new JSONTokener(responseStr).nextValue() instanceof JSONObject)
            {
                JSONObject jsonObject = new JSONObject(responseStr);

                if (!jsonObject.isNull("ResultCode"))
                {
                    if("200".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        if (!jsonObject.isNull("Data"))
                        {
                            String encryptedKey = jsonObject .getString("Data");
                            // Data is read as text and decrypted by CipherHelper. The decrypted
                            // result is what getPassword passes to onGetPasswordSuccess.
                            response = CipherHelper.decrypt(encryptedKey);
                        }
                    }
                    else if("300".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });

                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return response;
    }
}
