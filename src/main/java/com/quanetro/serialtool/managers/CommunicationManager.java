/*
 * Sends the app's three remote-support requests asynchronously through Retrofit and turns their
 * JSON replies into calls on a Listener. Each public request method stores its context and
 * listener in fields, enqueues the call, logs every outcome with AppLogger, and hands a successful
 * body to a matching parse method. The three parsers share one scheme: the body must be a JSON
 * object whose ResultCode is "200" for success, "300" for a login dialog, "401" for a
 * session-expired dialog, and anything else is an error. postDeviceInfo saves the SessionId it
 * receives in Preferences, and getMessage and postMessage only send a request when that saved
 * session is non-null, so device registration has to succeed before comments can be fetched or
 * posted.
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
import com.quanetro.serialtool.restservices.jsonpostobject.PostMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommunicationManager {

    /**
     * Context and listener of the most recent request. The parse methods read these fields rather
     * than the listener passed to a request, so if a second request starts before the first reply
     * arrives, the first reply's parsed result goes to the second request's listener.
     */
    private Context mContext;
    private Listener listener;
    String json;
    private int id;

    /**
     * Result callbacks for the three requests. Error methods often receive null, for example on a
     * non-2xx HTTP status or a missing session. ResultCode "300" calls no listener method at all,
     * and "401" reaches onSessionExpired only after the user confirms a dialog.
     */
    public interface Listener
    {
        void onGetMessageSuccess(String[] responses);
        void onGetMessageError(String failureMessage);
        void onPostMessageSuccess(String successDescription);
        void onPostMessageError(String failureMessage);
        void onPostDeviceInfoSuccess(String successDescription);
        void onPostDeviceInfoError(String failureMessage);
        void onSessionExpired();
    }

    /**
     * Fetches comments for the saved session, passing 2 as the second argument of getMessage2.
     * Without a saved session it calls onGetMessageError(null) at once and sends nothing.
     */
    public void getMessage(final Context context, final Listener listener, final int id)
    {
        this.listener = listener;
        this.mContext = context;
        this.id = id;
        final String session = Preferences.getSession(context);
        if(session!=null) {
            json = "GetComments2 = "+ String.valueOf(session) + " & commentsOwner = 2" ;
            Call<JsonElement> call = RestClient.getRemoteSupportClients(context).getMessage2(session, 2);
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try {
                        // A non-2xx HTTP status is logged together with the request and reported
                        // as onGetMessageError(null) without being parsed.
                        if(response.isSuccessful())
                        {
                            // The Gson JsonElement is rendered back to JSON text so that
                            // parseGetMessage can read it again with org.json. A null body makes
                            // toString throw, and the catch below handles that case.
                            String responseStr = (response.body()).toString();
                            if (responseStr != null)
                            {
                                final String endpoint = "GetComments2";

                                AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext),
                                        Methods.getAppVersion(mContext),
                                        " endPoint: "+ endpoint+ "  response : "+responseStr, Methods.getbasUrl());
                                // From here on, the ResultCode inside the body decides between
                                // success and error, not the HTTP status.
                                parseGetMessage(responseStr);
                            } else {
                                final String endpoint = "GetComments2";

                                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                        Methods.getAppVersion(mContext),
                                        " endPoint: "+ endpoint+ "  response code : "+ response.code()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                                listener.onGetMessageError(null);
                            }
                        } else {
                            final String endpoint = "GetComments2";

                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                    Methods.getAppVersion(mContext),
                                    " endPoint: "+ endpoint+ "  response code : "+ response.code()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                            listener.onGetMessageError(null);
                        }

                    } catch (Exception e) {
                        // Any exception while handling the reply is logged with its details and
                        // reported as onGetMessageError(null). The parse step catches its own
                        // exceptions, so these come from the steps before it.
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext),
                                Methods.getAppVersion(mContext),
                                AppLogger.getExceptionDetails(e), "");
                        listener.onGetMessageError(null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    final String endpoint = "GetComments2";

                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                            Methods.getAppVersion(mContext),
                            " endPoint: "+ endpoint+ "  : " + t.getLocalizedMessage()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                    // Network and conversion failures end here. Unlike postMessage, the listener
                    // gets null here rather than the timeout text.
                    listener.onGetMessageError(null);
                }
            });
        }
        else
        {
            listener.onGetMessageError(null);
        }
    }

    /**
     * Posts the message text as a PostMessage built from the saved session, the text and the
     * constant 1. A missing session fails at once with onPostMessageError(null).
     */
    public void postMessage(final Context context, String message, final Listener listener, int id)
    {
        this.listener = listener;
        this.mContext = context;
        this.id = id;

        if(Preferences.getSession(context)!=null) {

            PostMessage mMessage = new PostMessage(Preferences.getSession(mContext), message, 1);
            Gson gson = new Gson();
            json = gson.toJson(mMessage);

            Call<JsonElement> call = RestClient.getRemoteSupportClients(context).postMessage2(mMessage);
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
                {
                    try {
                        if(response.isSuccessful())
                        {
                            String responseStr = (response.body()).toString();
                            final String endpoint = "PostInsertComments3";

                            // The success log is written before the body is inspected, so it
                            // records the reply even when the ResultCode inside it later turns out
                            // to be an error.
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext),
                                    Methods.getAppVersion(mContext),
                                    " endPoint: "+ endpoint+ "  response : "+responseStr, Methods.getbasUrl());

                            if (responseStr != null) {
                                parsePostMessage(responseStr);
                            }
                            else
                            {
                                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                        Methods.getAppVersion(mContext),
                                        " endPoint: "+ endpoint+ "  response code : "+ response.code()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                                listener.onPostMessageError(null);
                            }
                        }
                        else
                        {
                            final String endpoint = "PostInsertComments3";

                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                    Methods.getAppVersion(mContext),
                                    " endPoint: "+ endpoint+ "  response code : "+ response.code()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                            listener.onPostMessageError(null);
                        }

                    } catch (Exception e) {
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext),
                                Methods.getAppVersion(mContext),
                                AppLogger.getExceptionDetails(e), "");
                        listener.onPostMessageError(null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    final String endpoint = "PostInsertComments3";
                    // A transport failure is reported with the all_time_out string resource. This
                    // is the only path in getMessage or postMessage where the listener receives
                    // non-null text without parsing.
                    String errorMessage = mContext.getString(R.string.all_time_out);

                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                            Methods.getAppVersion(mContext),
                            " endPoint: "+ endpoint+ "  : " + t.getLocalizedMessage()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                    listener.onPostMessageError(errorMessage);
                }
            });
        }
        else
        {
            listener.onPostMessageError(null);
        }
    }

    /**
     * Registers the device by sending sessionId, the description text and the charger type. On a
     * 200 reply, parsePostDeviceInfo saves the returned SessionId as the session that getMessage
     * and postMessage require. Unlike those two methods, it does not first check Preferences for a
     * session.
     */
    public void postDeviceInfo(final Context context, String sessionId, String message, String chargeType, final Listener listener, int id)
    {
        this.listener = listener;
        this.mContext = context;
        this.id = id;

        json = "serialId = "+ String.valueOf(sessionId) +" & description = "+ String.valueOf(message) + " & chargertype = " + String.valueOf(chargeType) ;

        Call<JsonElement> call = RestClient.getRemoteSupportClients(context).postDeviceInfo2(sessionId, message, chargeType);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
            {
                try {
                    if(response.isSuccessful())
                    {
                        String responseStr = (response.body()).toString();

                        final String endpoint = "GetSessionStart4";

                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext),
                                Methods.getAppVersion(mContext),
                                " endPoint: "+ endpoint+ "  response : "+responseStr, Methods.getbasUrl());

                        if (responseStr != null) {
                            // The device-registration reply goes through parsePostDeviceInfo,
                            // which both saves the session and calls the listener.
                            parsePostDeviceInfo(responseStr);
                        }
                        else
                        {
                            listener.onPostDeviceInfoError(null);
                        }
                    }
                    else
                    {
                        final String endpoint = "GetSessionStart4";

                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                Methods.getAppVersion(mContext),
                                " endPoint: "+ endpoint+ "  response code : "+ response.code()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                        listener.onPostDeviceInfoError(null);
                    }

                } catch (Exception e) {
                    AppLogger.addLog("CaughtException", Preferences.getUserId(mContext),
                            Methods.getAppVersion(mContext),
                            AppLogger.getExceptionDetails(e), "");
                    listener.onPostDeviceInfoError(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                final String endpoint = "GetSessionStart4";
                // As in postMessage, a transport failure passes the all_time_out text to
                // onPostDeviceInfoError.
                String errorMessage = mContext.getString(R.string.all_time_out);

                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                        Methods.getAppVersion(mContext),
                        " endPoint: "+ endpoint+ "  : " + t.getLocalizedMessage()+"  , Request parameters: "+ call.request().toString(), Methods.getbasUrl());
                listener.onPostDeviceInfoError(errorMessage);
            }
        });
    }

    /**
     * Maps a PostInsertComments3 reply to listener calls by its ResultCode. It reads the mContext
     * and listener fields, so it depends on a request having set them first.
     */
    public void parsePostMessage(String responseStr) {

        try {

            // nextValue inspects the top-level value before the object is built, so a reply that
            // is an array or a plain string is reported as "Response is not a JSON object" instead
            // of reaching the exception path.
            if (new JSONTokener(responseStr).nextValue() instanceof JSONObject)
            {
                JSONObject jsonObject = new JSONObject(responseStr);

                // isNull is true both when ResultCode is absent and when it is JSON null; both
                // cases give "Result code null".
                if (!jsonObject.isNull("ResultCode"))
                {
                    // getString converts a numeric code to text, so {"ResultCode":200} and
                    // {"ResultCode":"200"} both match here.
                    if("200".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        listener.onPostMessageSuccess(mContext.getString(R.string.app_success));
                    }
                    else if("300".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        // Code 300 opens an OK dialog whose button sends the user to login. No
                        // listener method is called on this path.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });

                    }
                    else if("401".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        // Code 401 shows the session-expired dialog built from the app_step_4,
                        // app_okay and app_desc_4 strings. onSessionExpired runs only when its
                        // button is clicked.
                        Methods.showSessionExpire(mContext,
                                mContext.getString(R.string.app_step_4),
                                mContext.getString(R.string.app_okay),
                                mContext.getString(R.string.app_desc_4),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        listener.onSessionExpired();
                                    }
                                });
                    }
                    else{
                        // Any other code is passed on with its value; for example, "500" becomes
                        // "Failure result code : 500".
                        listener.onPostMessageError("Failure result code : "+ jsonObject.getString("ResultCode"));
                    }
                }
                else
                {
                    listener.onPostMessageError("Result code null");
                }
            }
            else
            {
                listener.onPostMessageError("Response is not a JSON object");
            }

        }
        catch (Exception e)
        {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext),
                    Methods.getAppVersion(mContext),
                    AppLogger.getExceptionDetails(e), "");
            // Malformed JSON and any other exception are logged and reported with the exception
            // message after the prefix "Exception : ".
            listener.onPostMessageError("Exception : "+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Uses the same ResultCode scheme as parsePostMessage. A 200 reply also needs a Data array,
     * whose items become the String[] passed to onGetMessageSuccess.
     */
    private void parseGetMessage(String responseStr) {

        try {

            if (new JSONTokener(responseStr).nextValue() instanceof JSONObject)
            {
                JSONObject jsonObject = new JSONObject(responseStr);

                if (!jsonObject.isNull("ResultCode"))
                {
                    if("200".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        // Data must be present, non-null and a JSON array. A Data object or string
                        // ends in "Data object null in response".
                        if (!jsonObject.isNull("Data") && (jsonObject.get("Data") instanceof JSONArray))
                        {
                            JSONArray mJsonArray = jsonObject.getJSONArray("Data");
                            String[] responses = new String[mJsonArray.length()];

                            for(int i=0;i<mJsonArray.length();i++) {
                                // getString turns each element into text, so Data ["a", 5,
                                // {"k":1}] gives the array "a", "5", "{\"k\":1}". An empty Data
                                // array gives a zero-length array and still counts as success.
                                responses[i] = mJsonArray.getString(i);
                            }
                            listener.onGetMessageSuccess(responses);
                        }
                        else
                        {
                            listener.onGetMessageError("Data object null in response");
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
                    else if("401".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        Methods.showSessionExpire(mContext,
                                mContext.getString(R.string.app_step_4),
                                mContext.getString(R.string.app_okay),
                                mContext.getString(R.string.app_desc_4),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        listener.onSessionExpired();
                                    }
                                });
                    }
                    else{
                        listener.onGetMessageError("Failure result code : "+ jsonObject.getString("ResultCode"));
                    }
                }
                else
                {
                    listener.onGetMessageError("Result code null");
                }
            }
            else
            {
                listener.onGetMessageError("Response is not a JSON object");
            }

        }
        catch (Exception e)
        {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext),
                    Methods.getAppVersion(mContext),
                    AppLogger.getExceptionDetails(e), "");
            listener.onGetMessageError("Exception : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses the same scheme again, but a 200 reply needs a Data object rather than an array.
     */
    private void parsePostDeviceInfo(String responseStr) {

        try {

            if (new JSONTokener(responseStr).nextValue() instanceof JSONObject)
            {
                JSONObject jsonObject = new JSONObject(responseStr);

                if (!jsonObject.isNull("ResultCode"))
                {
                    if("200".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        if (!jsonObject.isNull("Data") && (jsonObject.get("Data") instanceof JSONObject))
                        {
                            JSONObject dataObject  = jsonObject.getJSONObject("Data");
                            if(!dataObject.isNull("SessionId")) {
                                // The SessionId is saved before onPostDeviceInfoSuccess fires, so
                                // a listener that immediately calls getMessage or postMessage
                                // already finds the new session.
                                Preferences.setSession(mContext, dataObject.getString("SessionId"));
                                listener.onPostDeviceInfoSuccess(mContext.getString(R.string.app_success));
                            }
                            else
                            {
                                // A 200 reply whose Data has no SessionId is still an error,
                                // reported with the id_not_created string.
                                listener.onPostDeviceInfoError(mContext.getString(R.string.id_not_created));
                            }
                        }
                        else
                        {
                            listener.onPostDeviceInfoError("Data object null in response");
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
                    else if("401".equalsIgnoreCase(jsonObject.getString("ResultCode")))
                    {
                        Methods.showSessionExpire(mContext,
                                mContext.getString(R.string.app_step_4),
                                mContext.getString(R.string.app_okay),
                                mContext.getString(R.string.app_desc_4),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        listener.onSessionExpired();
                                    }
                                });
                    }
                    else{
                        listener.onPostDeviceInfoError("Failure result code : "+ jsonObject.getString("ResultCode"));
                    }
                }
                else
                {
                    listener.onPostDeviceInfoError("Result code null");
                }
            }
            else
            {
                listener.onPostDeviceInfoError("Response is not a JSON object");
            }

        }
        catch (Exception e)
        {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext),
                    Methods.getAppVersion(mContext),
                    AppLogger.getExceptionDetails(e), "");
            listener.onPostDeviceInfoError("Exception : "+e.getMessage());
            e.printStackTrace();
        }

    }

}
