/*
 * Requests roles from the service's getRoles endpoint with a PostCode body and returns them to a
 * Listener as Roles objects. getRoles checks for a stored session token and user id, then enqueues
 * the call. On an HTTP success it parses the body with parseRoles: a null result becomes an error
 * callback, and any list, even an empty one, becomes a success. Each call overwrites the mContext
 * and listener fields, and parseRoles uses mContext for its login dialog.
 */
package dev.android.create_and_assign.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.R;
import com.google.gson.JsonElement;

import dev.android.create_and_assign.models.Roles;
import dev.android.create_and_assign.restservices.RestClient;
import dev.android.create_and_assign.restservices.jsonpostobjects.PostCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoleManager {

    private Context mContext;
    private Listener listener;
    /**
     * Fixed at 11 and passed with every callback, since nothing in this class changes it.
     */
    private int id = 11;

    public interface Listener {
        void onRoleSuccess(List<Roles> roles, int id);

        void onRoleError(String error, int id);
    }
    public RoleManager() {

    }

    /**
     * Without a token or user id it reports ErrorInResponse synchronously and sends nothing;
     * otherwise results arrive later on the Retrofit callback.
     */
    public void getRoles(final Context context, final Listener listener, PostCode postCode) throws JSONException {
        this.mContext = context;
        this.listener = listener;
        String sessionToken = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(context);
        if (sessionToken == null || userId == null) {
            listener.onRoleError(mContext.getString(R.string.ErrorInResponse), id);
            return;
        }

        RestClient.getClient(context, Preferences.getToken_2(context), Preferences.getUserId(context)).getRoles(postCode)
                .enqueue(new Callback<JsonElement>() {
                    @Override
                    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                        if (response.isSuccessful()) {
                            String data = response.body().toString();
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetModuleAssignableRoles  response : " + data, Methods.getbasUrl());
                            if (data == null) {
                                listener.onRoleError(mContext.getString(R.string.ErrorInResponse), id);
                            } else {
                                List<Roles> roles = parseRoles(data);
                                // parseRoles signals failure by returning null rather than by
                                // throwing. This branch therefore covers non-200 codes, "300", a
                                // missing ResultCode and a body that is not a JSON object.
                                if (roles != null) {
                                    listener.onRoleSuccess(roles, id);
                                } else {
                                    listener.onRoleError(mContext.getString(R.string.ErrorInResponse), id);
                                }
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetModuleAssignableRoles " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            // Non-2xx statuses log the response code and request and report a null
                            // message.
                            listener.onRoleError(null, id);
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonElement> call, Throwable t) {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetModuleAssignableRoles  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        // Transport failures report the time_out string from this module's R.
                        String message = mContext.getString((dev.android.create_and_assign.R.string.time_out));
                        listener.onRoleError(message, id);
                    }
                });

    }

    /**
     * Returns null unless ResultCode is "200". On "200" the list is created before Data is read,
     * so a missing, null, non-array or empty Data gives an empty list, which the caller treats as
     * success. An exception thrown mid-loop is caught, and the entries added so far are returned.
     */
    private List<Roles> parseRoles(String resultString) {
        List<Roles> list = null;
        try {
            JSONTokener jsonTokener = new JSONTokener(resultString);
            Object responseResult = jsonTokener.nextValue();
            if (responseResult instanceof JSONObject) {
                JSONObject data = new JSONObject(resultString);
                if (!data.isNull("ResultCode")) {
                    if ("200".equalsIgnoreCase(data.getString("ResultCode"))) {
                        list = new ArrayList<>();
                        if (!data.isNull("Data") && data.get("Data") instanceof JSONArray) {
                            JSONArray jsonArr = data.getJSONArray("Data");
                            if (jsonArr != null && jsonArr.length() > 0) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject object = jsonArr.getJSONObject(i);
                                    Roles roles = new Roles();

                                    // Only RoleId and Username are read; other keys in each object
                                    // are ignored, and absent or null ones leave the Roles
                                    // defaults.
                                    if (!object.isNull("RoleId")) {
                                        roles.setRoleId(object.getInt("RoleId"));
                                    }
                                    if (!object.isNull("Username")) {
                                        roles.setUsername(object.getString("Username"));
                                    }
                                    list.add(roles);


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
        return list;
    }

}
