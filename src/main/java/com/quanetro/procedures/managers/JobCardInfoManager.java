/*
 * Fetches the assigned-jobs data and turns its Data.KeyValuePairs array into a string map for a
 * listener. getAllAssigned checks the stored credentials, queues the request, and on a 2xx reply
 * passes the body to parseJobCardInfo. Success is reported only when that map has at least one
 * entry; every other outcome reaches onJobCardInfoError with a null message. Unlike the other
 * managers here, no outcome is logged.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.restservices.RestClient;
import com.quanetro.procedures.restservices.errorhandling.ErrorUtils;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobCardInfoManager {

    private Listener listener;
    private Context mContext;
    /**
     * Caller-chosen id echoed back in both callbacks. It is stored in a field, so a second call
     * before the first reply changes the id the first reply reports.
     */
    private int mId;

    public interface Listener {
        void onJobCardInfoSuccess(Map<String, String> jcRef, int id);

        void onJobCardInfoError(String message, int id);
    }

    /**
     * Returns right after queueing the request. When the token or user id is missing, the error
     * callback runs synchronously instead.
     */
    public void getAllAssigned(Context context, Listener listener, int mId) {
        this.listener = listener;
        this.mContext = context;
        this.mId = mId;

        String token = Preferences.getToken_2(context);
        String userRole = Preferences.getUserId(mContext);

        if (token != null && userRole != null) {
            // Uses the same client call as JobCardRefManager.getAllAssigned; this class reads a
            // different part of the same kind of reply.
            Call<JsonElement> call = RestClient.getClient(context, Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).getAllAssigned();

            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try {
                        if (response.isSuccessful()) {
                            String responseString = response.body().toString();

                            if (responseString != null) {
                                Map<String, String> jcInfoList = parseJobCardInfo(responseString);

                                // An empty map counts as an error, which happens when every pair
                                // lacked a Key or a Value.
                                if (jcInfoList != null && jcInfoList.size() > 0) {
                                    // success
                                    JobCardInfoManager.this.listener.onJobCardInfoSuccess(jcInfoList, JobCardInfoManager.this.mId);
                                } else {
                                    // error
                                    JobCardInfoManager.this.listener.onJobCardInfoError(null, JobCardInfoManager.this.mId);
                                }
                            } else {
                                // error
                                JobCardInfoManager.this.listener.onJobCardInfoError(null, JobCardInfoManager.this.mId);
                            }
                        } else {
                            // error
                            JobCardInfoManager.this.listener.onJobCardInfoError(null, JobCardInfoManager.this.mId);

                            // The listener is notified before the error body is passed to
                            // ErrorUtils.parseError.
                            ErrorUtils.parseError(response);
                        }
                    } catch (Exception ex) {
                        if (ex.getMessage() != null) {
                            // error
                            JobCardInfoManager.this.listener.onJobCardInfoError(null, JobCardInfoManager.this.mId);
                        } else {
                            // error
                            JobCardInfoManager.this.listener.onJobCardInfoError(null, JobCardInfoManager.this.mId);
                        }
                        ex.printStackTrace();
                    }
                }

                // Runs when no HTTP response was obtained; the throwable is not passed on to the
                // listener.
                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // error
                    JobCardInfoManager.this.listener.onJobCardInfoError(null, JobCardInfoManager.this.mId);
                }
            });
        } else {
            // error
            listener.onJobCardInfoError(null, mId);
        }
    }

    /**
     * Builds the map only for ResultCode 200 with Data.KeyValuePairs as a non-empty array.
     * Otherwise it returns null, and for ResultCode 300 it also shows the login dialog using
     * mContext.
     */
    private Map<String, String> parseJobCardInfo(String jsonString) {
        Map<String, String> jcInfoMap = null;

        try {
            if (new JSONTokener(jsonString).nextValue() instanceof JSONObject) {
                JSONObject mObject = new JSONObject(jsonString);

                // result code
                if (!mObject.isNull("ResultCode")) {
                    // getString makes a numeric 200 and the string "200" match alike.
                    if ("200".equalsIgnoreCase(mObject.getString("ResultCode"))) {
                        if (!mObject.isNull("Data") && mObject.get("Data") instanceof JSONObject) {
                            JSONObject mRecord = mObject.getJSONObject("Data");

                            // KeyValuePairs must be a JSON array; any other type leaves the result
                            // null.
                            if (!mRecord.isNull("KeyValuePairs") && mRecord.get("KeyValuePairs") instanceof JSONArray) {
                                JSONArray mRecordList = mRecord.getJSONArray("KeyValuePairs");

                                if (mRecordList != null && mRecordList.length() > 0) {
                                    // The map exists before the loop, so if an element is not an
                                    // object, getJSONObject throws and the catch returns the
                                    // entries gathered so far rather than null.
                                    jcInfoMap = new HashMap<>();

                                    for (int i = 0; i < mRecordList.length(); i++) {
                                        JSONObject mObj = mRecordList.getJSONObject(i);

                                        if (mObj != null) {
                                            String mKey = null;
                                            String mValue = null;

                                            // key
                                            if (!mObj.isNull("Key")) {
                                                mKey = mObj.getString("Key");
                                            }

                                            // value
                                            if (!mObj.isNull("Value")) {
                                                mValue = mObj.getString("Value");
                                            }

                                            // Pairs missing either side are skipped, and a
                                            // repeated key keeps its last value. For example,
                                            // [{"Key":"a","Value":"1"},{"Key":"a","Value":"2"},{"Key":"b"}]
                                            // yields {a=2}.
                                            if (mKey != null && mValue != null) {
                                                jcInfoMap.put(mKey, mValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if ("300".equalsIgnoreCase(mObject.getString("ResultCode"))) {
                        // The dialog's OK button opens the login screen. The method returns null,
                        // so the caller's listener also gets an error.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);

                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jcInfoMap;
    }
}
