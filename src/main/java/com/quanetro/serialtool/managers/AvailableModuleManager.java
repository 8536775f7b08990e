/*
 * Fetches the user's available feature modules from the REST service and replaces several local
 * SugarRecord tables with the result. getAvailableModules enqueues the request. Its callback hands
 * the raw JSON text to MyParseTask, which runs parseResponse off the main thread and then reports
 * to the Listener on the main thread. parseResponse clears and refills the Features, Permissions,
 * RoleStationOffline, UploadOption and BluetoothDetails tables, and keeps a matching Preferences
 * flag for each table in step with it. The listener, context and flag live in fields for the whole
 * round trip, so the parse and every callback use whatever the latest getAvailableModules call
 * stored.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.BluetoothDetails;
import com.quanetro.dbmodule.dbmodels.Features;
import com.quanetro.dbmodule.dbmodels.Permissions;
import com.quanetro.dbmodule.dbmodels.RoleStationOffline;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.restservices.RestClient;
import com.google.gson.JsonElement;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailableModuleManager {
    /**
     * These fields are set by each getAvailableModules call and read later by the async callbacks,
     * MyParseTask and parseResponse. A second call on the same instance before the first completes
     * sends the first call's results to the second call's listener and flag.
     */
    private Listener listener;
    private Context mContext;
    private int id;
    /**
     * This value is not sent with the request. It is handed back unchanged in every
     * onAvailableModuleError call, and onAvailableModuleSuccess does not receive it.
     */
    boolean flag;

    /**
     * The result comes back through the listener, not a return value: success only after a parse
     * that returns true, an error on every other path.
     */
    public void getAvailableModules(final Context mContext, final Listener listener,boolean flag) {
        this.flag = flag;
        this.listener = listener;
        this.mContext = mContext;
        this.id = id;
        // Both the user id and the second token must be stored. If either is null, no request is
        // made and the error callback fires at once, with a null message, before this method
        // returns.
        if(!(Preferences.getUserId(mContext)==null || Preferences.getToken_2(mContext)==null)){
            // On Android, Retrofit delivers onResponse and onFailure on the main thread, which is
            // why the JSON parse and the database writes are moved to MyParseTask instead of
            // running here.
            RestClient.getClient(Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).getAvailableModules().enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try {
                        if (response.isSuccessful()) {
                            String rawResponse = null;
                            // JsonElement.toString turns the already parsed body back into JSON
                            // text for parseResponse. A null body throws here and reaches the
                            // catch below as an error.
                            rawResponse = response.body().toString();
                            // The body carries upload credentials, so only its arrival is logged
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(AvailableModuleManager.this.mContext), Methods.getAppVersion(AvailableModuleManager.this.mContext), " endPoint: GetAvailableModulesWithStations " + " response received", Methods.getbasUrl());
                            if (rawResponse != null) {
                                // THREAD_POOL_EXECUTOR lets the parse run alongside other
                                // AsyncTasks instead of queueing behind them on the default serial
                                // executor.
                                new MyParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,rawResponse);                            } else {
                                listener.onAvailableModuleError(null,flag);
                            }
                        }
                        else {
                            // A non-2xx HTTP status ends here. Only the status code and the
                            // request line are logged, and the listener gets a null message.
                            AppLogger.addLog("APIFailure", Preferences.getUserId(AvailableModuleManager.this.mContext), Methods.getAppVersion(AvailableModuleManager.this.mContext), " endPoint: GetAvailableModulesWithStations " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            listener.onAvailableModuleError(null,flag);
                        }
                    } catch (Exception e) {
                        // Anything thrown while handling the response, including from the listener
                        // calls above, is logged and turned into a null-message error.
                        AppLogger.addLog("CaughtException", Preferences.getUserId(AvailableModuleManager.this.mContext), Methods.getAppVersion(AvailableModuleManager.this.mContext), AppLogger.getExceptionDetails(e), "");
                        listener.onAvailableModuleError(null,flag);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(AvailableModuleManager.this.mContext), Methods.getAppVersion(AvailableModuleManager.this.mContext), " endPoint: GetAvailableModulesWithStations " + " : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    // Transport failures and body conversion errors end here. This is the only
                    // error path that passes a message, the localised all_time_out string; every
                    // other path passes null.
                    listener.onAvailableModuleError(AvailableModuleManager.this.mContext.getString(R.string.all_time_out),flag);
                }
            });
        }
        else{
            listener.onAvailableModuleError(null,flag);
        }
    }


    /**
     * The success message is always null in this class. The error message is null except when the
     * request itself fails.
     */
    public interface Listener {
        void onAvailableModuleSuccess(String message);
        void onAvailableModuleError(String message,boolean flag);
    }

      /**
       * This is an inner, non-static class, so it can reach the manager's listener, flag and
       * parseResponse, and it holds the manager in memory until it finishes.
       */
      public class MyParseTask extends AsyncTask<String, Void, Boolean> {

          @Override
          protected Boolean doInBackground (String...strings){
              // Only the first argument is read. executeOnExecutor above passes exactly one
              // string.
              String rawResponse = strings[0];
              return parseResponse(rawResponse);
          }

          @Override
          protected void onPostExecute(Boolean result){
              super.onPostExecute(result);
              // parseResponse never returns null, so unboxing result here cannot throw. A
              // ResultCode of 300 also returns false, so the login dialog case is reported as an
              // error as well.
              if(result){
                  listener.onAvailableModuleSuccess(null);
              }else{
                  listener.onAvailableModuleError(null,flag);
              }
          }

      }

    /**
     * Returns true when ResultCode is 200 and the stored sections were handled. An exception thrown
     * partway through returns false. In that case some tables may have been cleared and not
     * refilled.
     */
    public Boolean parseResponse(String rawResponse){
        Boolean isSuccess = false;
        try {
            // The top-level value type is checked first, so a JSON array or a bare value returns
            // false without throwing and leaves every table untouched.
            if (new JSONTokener(rawResponse).nextValue() instanceof JSONObject) {
                JSONObject jsonObjPayload = new JSONObject(rawResponse);
                if (!jsonObjPayload.isNull("ResultCode")) {
                    // getString coerces a numeric ResultCode, so both 200 and "200" match.
                    // isSuccess is set before Data is read, so a 200 response whose Data is
                    // missing, null or not an object still returns true and changes nothing.
                    if ("200".equalsIgnoreCase(jsonObjPayload.getString("ResultCode"))) {
                        isSuccess = true;
                        if (!jsonObjPayload.isNull("Data")) {
                            if (jsonObjPayload.get("Data") instanceof JSONObject) {
                                JSONObject data = jsonObjPayload.getJSONObject("Data");
                                if (!data.isNull("AvailableAppFeatures")) {
                                    if (data.get("AvailableAppFeatures") instanceof JSONArray) {

                                        JSONArray A_features = data.getJSONArray("AvailableAppFeatures");

                                        // Nothing is cleared unless the array has at least one
                                        // element. An empty AvailableAppFeatures list therefore
                                        // keeps the previously stored features, permissions and
                                        // stations.
                                        if (A_features != null && A_features.length() > 0) {

                                            // All three tables and their flags are reset together
                                            // before any row is written. Each flag goes back to
                                            // true only when a row of its kind is saved. For
                                            // example, if no feature carries Permissions, that
                                            // table stays empty and its flag stays false.
                                            SugarRecord.deleteAll(Features.class);
                                            Preferences.setFeatureDb(mContext, false);

                                            SugarRecord.deleteAll(Permissions.class);
                                            Preferences.setHasPermissionDb(mContext, false);

                                            SugarRecord.deleteAll(RoleStationOffline.class);
                                            Preferences.setHasRoleStationDb(mContext, false);


                                            // Example: with features [{Code:"GT"}, {Code:"AB",
                                            // Id:5, Name:"A"}], the first entry is skipped along
                                            // with any permissions and stations it lists. The
                                            // second is saved with Id 5, an empty description and
                                            // three image URLs built from AB.
                                            for (int i = 0; i < A_features.length(); i++) {
                                                JSONObject jsonObjFeature = A_features.getJSONObject(i);
                                                String code;
                                                if (!jsonObjFeature.isNull("Code")) {
                                                    code = jsonObjFeature.getString("Code");

                                                } else {
                                                    code = "";
                                                }
                                                // Entries whose Code equals GT, in any letter case,
                                                // are not stored at all, and neither are their
                                                // permissions or stations.
                                                if (!code.equalsIgnoreCase("GT")) {
                                                    int id;
                                                    // Id, Name and Description are optional at feature
                                                    // level. A missing or null key falls back to 0 or an
                                                    // empty string instead of throwing.
                                                    if (!jsonObjFeature.isNull("Id")) {
                                                        id = jsonObjFeature.getInt("Id");
                                                    } else
                                                        id = 0;

                                                    String name;
                                                    if (!jsonObjFeature.isNull("Name")) {
                                                        name = jsonObjFeature.getString("Name");
                                                    } else
                                                        name = "";

                                                    String desc;
                                                    if (!jsonObjFeature.isNull("Description")) {
                                                        desc = jsonObjFeature.getString("Description");
                                                    } else
                                                        desc = "";

                                                    // All three URLs are derived from Code alone, each
                                                    // picked by the second argument. No other field of
                                                    // the response feeds them.
                                                    String iconUrl = Methods.getImageUrlFromCode(code, 2);
                                                    String imageUrl = Methods.getImageUrlFromCode(code, 1);
                                                    String logoUrl = Methods.getImageUrlFromCode(code, 0);


                                                    Features features = new Features(id, name, desc, iconUrl, imageUrl, logoUrl, code);
                                                    // Each feature is saved on its own, before its
                                                    // permissions are built, because every Permissions
                                                    // row is given this features object.
                                                    features.save();
                                                    Preferences.setFeatureDb(mContext, true);

                                                    //Saving Permissions
                                                    if (!jsonObjFeature.isNull("Permissions")) {
                                                        if (jsonObjFeature.get("Permissions") instanceof JSONArray) {
                                                            JSONArray A_permissions = jsonObjFeature.getJSONArray("Permissions");
                                                            List<Permissions> permissionList = new ArrayList<>();

                                                            if (A_permissions != null && A_permissions.length() > 0) {

                                                                for (int j = 0; j < A_permissions.length(); j++) {
                                                                    JSONObject jsonObj = A_permissions.getJSONObject(j);
                                                                    if (jsonObj != null) {
                                                                        // Unlike the feature fields, every permission field
                                                                        // is required. A missing or null key throws
                                                                        // JSONException, which ends the whole parse with
                                                                        // false after the tables were cleared.
                                                                        Permissions permissions = new Permissions(jsonObj.getString("Description"), jsonObj.getInt("FeatureId"), jsonObj.getInt("Id"), jsonObj.getString("Name"), jsonObj.getInt("RoleId"), jsonObj.getString("Type"), jsonObj.getInt("TypeId"), features);
                                                                        permissionList.add(permissions);
                                                                    }
                                                                }

                                                                if (permissionList.size() > 0) {
                                                                    // saveInTx writes this feature's whole permission
                                                                    // list in one database transaction.
                                                                    SugarRecord.saveInTx(permissionList);
                                                                    Preferences.setHasPermissionDb(mContext, true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    //Saving Stations
                                                    if (!jsonObjFeature.isNull("Stations")) {
                                                        if (jsonObjFeature.get("Stations") instanceof JSONArray) {
                                                            JSONArray A_station = jsonObjFeature.getJSONArray("Stations");
                                                            List<RoleStationOffline> stationList = new ArrayList<>();

                                                            if (A_station != null && A_station.length() > 0) {

                                                                for (int k = 0; k < A_station.length(); k++) {
                                                                    JSONObject jsonObj = A_station.getJSONObject(k);
                                                                    if (jsonObj != null) {
                                                                        // Station fields are required in the same way as
                                                                        // permission fields. The image URL is built from
                                                                        // Code with the same selector as a feature's logo
                                                                        // URL, and the raw Code is stored too.
                                                                        RoleStationOffline stations = new RoleStationOffline(jsonObj.getInt("Id"), jsonObj.getInt("FeatureId"), jsonObj.getString("Name"), jsonObj.getString("Description"), Methods.getImageUrlFromCode(jsonObj.getString("Code"), 0), jsonObj.getString("Code"));
                                                                        stationList.add(stations);
                                                                    }
                                                                }

                                                                if (stationList.size() > 0) {
                                                                    SugarRecord.saveInTx(stationList);
                                                                    Preferences.setHasRoleStationDb(mContext, true);
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                                // UploadOption and BluetoothSettings are handled independently of
                                // features, so they still run when AvailableAppFeatures is missing
                                // or empty.
                                if (!data.isNull("UploadOption")) {
                                    if (data.get("UploadOption") instanceof JSONArray) {
                                        JSONArray A_uploads = data.getJSONArray("UploadOption");
                                        List<UploadOption> uploadList = new ArrayList<>();

                                        // As with features, old upload rows are cleared only when
                                        // the new array is non-empty. Every field of an entry is
                                        // optional and becomes null when missing.
                                        if (A_uploads.length() > 0) {
                                            SugarRecord.deleteAll(UploadOption.class);
                                            Preferences.setHasUpload(mContext, false);
                                            for (int k = 0; k < A_uploads.length(); k++) {
                                                JSONObject jsonObj = A_uploads.getJSONObject(k);
                                                String type;
                                                if (!jsonObj.isNull("Type")) {
                                                    type = jsonObj.getString("Type");
                                                } else
                                                    type = null;

                                                String accesskey;
                                                if (!jsonObj.isNull("AccessKey")) {
                                                    accesskey = jsonObj.getString("AccessKey");
                                                } else
                                                    accesskey = null;

                                                String server;
                                                if (!jsonObj.isNull("Server")) {
                                                    server = jsonObj.getString("Server");
                                                } else
                                                    server = null;

                                                String username;
                                                if (!jsonObj.isNull("Username")) {
                                                    username = jsonObj.getString("Username");
                                                } else
                                                    username = null;

                                                String password;
                                                if (!jsonObj.isNull("Password")) {
                                                    password = jsonObj.getString("Password");
                                                } else
                                                    password = null;

                                                String root;
                                                if (!jsonObj.isNull("Root")) {
                                                    root = jsonObj.getString("Root");
                                                } else
                                                    root = null;

                                                String directory;
                                                if (!jsonObj.isNull("Directory")) {
                                                    directory = jsonObj.getString("Directory");
                                                } else
                                                    directory = null;

                                                String POOL_ID;
                                                if (!jsonObj.isNull("PoolId")) {
                                                    POOL_ID = jsonObj.getString("PoolId");
                                                } else
                                                    POOL_ID = null;

                                                String region;
                                                if (!jsonObj.isNull("Region")) {
                                                    region = jsonObj.getString("Region");
                                                } else
                                                    region = null;

                                                String bucketName;
                                                if (!jsonObj.isNull("BucketName")) {
                                                    bucketName = jsonObj.getString("BucketName");
                                                } else
                                                    bucketName = null;

                                                // Each array entry yields exactly one row, even an
                                                // entry whose fields are all null.
                                                uploadList.add(new UploadOption(type, accesskey, server, username, password, root, directory, POOL_ID, region, bucketName));
                                            }
                                        }

                                        // The list is non-empty exactly when the array was, so the
                                        // flag set to false above is set back to true here unless
                                        // an exception came first.
                                        if (uploadList.size() > 0) {
                                            SugarRecord.saveInTx(uploadList);
                                            Preferences.setHasUpload(mContext, true);
                                        }
                                    }
                                }
                                // Unlike the arrays, a BluetoothSettings object always replaces
                                // the stored row, even when all its fields are missing. In that
                                // case the new row has a null name, a null pin and encryption off.
                                if (!data.isNull("BluetoothSettings")) {
                                    if (data.get("BluetoothSettings") instanceof JSONObject) {

                                        JSONObject blueDetails = data.getJSONObject("BluetoothSettings");

                                        SugarRecord.deleteAll(BluetoothDetails.class);
                                        Preferences.setBlueDB(mContext, false);

                                        String deviceName;
                                        if (!blueDetails.isNull("DeviceName")) {
                                            deviceName = blueDetails.getString("DeviceName");
                                        } else
                                            deviceName = null;

                                        Integer pin;
                                        if (!blueDetails.isNull("DevicePin")) {
                                            // getInt also accepts a numeric string, but a
                                            // non-numeric DevicePin throws and fails the whole
                                            // parse.
                                            pin = blueDetails.getInt("DevicePin");
                                        } else
                                            pin = null;

                                        boolean encEnbled;
                                        if (!blueDetails.isNull("EncryptionEnabled")) {
                                            encEnbled = blueDetails.getBoolean("EncryptionEnabled");
                                        } else
                                            encEnbled = false;

                                        BluetoothDetails bluetoothDetails = new BluetoothDetails(deviceName, encEnbled, pin);
                                        bluetoothDetails.save();
                                        Preferences.setBlueDB(mContext, true);
                                    }
                                }
                            }

                        }
                    } else if ("300".equalsIgnoreCase(jsonObjPayload.getString("ResultCode"))) {
                        // A 300 result shows a message whose OK button sends the user to login.
                        // isSuccess stays false, so MyParseTask also reports an error.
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
            // isSuccess must be reset here because it may already be true when the failure happens
            // mid-parse.
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }




    }
