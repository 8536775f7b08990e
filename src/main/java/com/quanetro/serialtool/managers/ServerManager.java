/*
 * Requests the list of remote technician servers with the stored token and user id, logs each
 * outcome through AppLogger, and turns a successful body into Server objects built from Name,
 * Address and Port. getServer enqueues the call, and its callback hands the body text to
 * parseResponse, which reports bad bodies itself. Results and errors reach the caller only through
 * the Listener. getServer must run before parseResponse, because parseResponse reads the listener
 * and mContext fields that getServer sets.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.Server;
import com.quanetro.serialtool.restservices.RestClient;
import com.quanetro.serialtool.restservices.errorhandling.ErrorUtils;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerManager {
    /**
     * Set on every getServer call. parseResponse reports through this field, so its errors go to
     * the listener of the most recent call, even when an earlier request is the one answering.
     */
    private Listener listener;
    private Context mContext;

    public interface Listener {
        void onServerSuccess(List<Server> servers);

        void onServerError(String msg);
    }

    /**
     * Returns as soon as the request is enqueued. The outcome arrives later on the listener, or as
     * a login dialog when the server answers with ResultCode 300.
     */
    public void getServer(Context context, Listener listener, int id) {
        this.listener = listener;
        mContext = context;
        String token = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(context);
        RestClient.getClient(token, userId).getServer().enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                try {
                    if (response.isSuccessful()) {
                        // The Gson tree is turned back into JSON text because the parsing below
                        // uses org.json.
                        String res = response.body().toString();
                        if (res != null) {
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRemoteTechnicianServers  response : " + res,Methods.getbasUrl());
                            // parseResponse returns null on a bad body and reports the error
                            // itself, so onServerSuccess is only called with a list.
                            List<Server> trMo1 = parseResponse(res);
                            if (trMo1 != null)
                                listener.onServerSuccess(trMo1);
                        } else listener.onServerError(null);
                    } else {
                        // For a non-2xx status, the code and request line are logged first. The
                        // listener then gets a null message, and the response is passed to
                        // ErrorUtils.
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRemoteTechnicianServers  response code : " + response.code() + "  , Request parameters: " + call.request().toString(),Methods.getbasUrl());
                        listener.onServerError(null);
                        ErrorUtils.parseError(response);
                    }
                } catch (Exception e) {
                    // Anything thrown while handling a 2xx response ends here. The listener gets
                    // the exception message, or the pro_something_wrong text when that message is
                    // null.
                    AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                    if (e.getMessage() != null) {
                        listener.onServerError(e.getMessage());
                    } else
                        listener.onServerError(context.getString(R.string.pro_something_wrong));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Network and conversion failures also report a null message, so the listener
                // cannot tell them from a non-2xx status by the message alone.
                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRemoteTechnicianServers  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(),Methods.getbasUrl());
                listener.onServerError(null);

            }
        });
    }

    /**
     * Expects {"ResultCode":"200","Data":{"Servers":[...]}}. For example, one entry
     * {"Name":"A","Address":"h","Port":8080} gives a one-element list with name A, url h and port
     * 8080 as text. Every other shape returns null after sending login_failed to the listener. The
     * exception is ResultCode 300, which shows the login dialog and returns null without any
     * listener call.
     */
    public List<Server> parseResponse(String response) {
        List<Server> servers = null;
        try {
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(response);
                // Android's org.json getString coerces a numeric ResultCode to text, so both 200
                // and "200" match.
                if (!obj.isNull("ResultCode")) {
                    if ("200".equalsIgnoreCase(obj.getString("ResultCode"))) {
                        if (!obj.isNull("Data") && obj.get("Data") instanceof JSONObject) {
                            JSONObject dataObject = obj.getJSONObject("Data");
                            if (!dataObject.isNull("Servers") && dataObject.get("Servers") instanceof JSONArray) {
                                JSONArray serversArray = dataObject.getJSONArray("Servers");
                                // The list is only created here, so an empty Servers array yields
                                // an empty list rather than null and still counts as success.
                                servers = new ArrayList<>();
                                Server server;
                                for (int i = 0; i < serversArray.length(); i++) {
                                    JSONObject item = serversArray.getJSONObject(i);
                                    server = new Server();
                                    // An absent or JSON-null field leaves that Server property at
                                    // its default instead of failing the whole list.
                                    if (!item.isNull("Name"))
                                        server.setName(item.getString("Name"));
                                    if (!item.isNull("Address"))
                                        server.setUrl(item.getString("Address"));
                                    if (!item.isNull("Port"))
                                        server.setPort(item.getString("Port"));
                                    servers.add(server);
                                }
                            } else
                                listener.onServerError(mContext.getString(R.string.login_failed));
                        } else
                            listener.onServerError(mContext.getString(R.string.login_failed));
                    } else if ("300".equalsIgnoreCase(obj.getString("ResultCode"))) {
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });

                    } else
                        listener.onServerError(mContext.getString(R.string.login_failed));
                } else
                    listener.onServerError(mContext.getString(R.string.login_failed));
            } else {
                listener.onServerError(mContext.getString(R.string.login_failed));
            }
        } catch (Exception e) {
            // Any JSON error, such as a Servers element that is not an object, throws away the
            // partly built list.
            servers = null;
            listener.onServerError(mContext.getString(R.string.login_failed));
            e.printStackTrace();
        }
        return servers;
    }
}
