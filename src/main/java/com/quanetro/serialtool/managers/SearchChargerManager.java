/*
 * Runs two searches, one by serial number and one by SIM details, through a client built from the
 * stored token and user id, and hands the list unwrapped from the DataModel to a listener together
 * with the caller's id. The class keeps no state, so each call captures its own context, listener
 * and id. A successful response with no body or no data still calls the success method, but with a
 * null list. Every failure path (HTTP error, exception or network failure) reports the same
 * app_role_station_error string.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.ChargerInfoModel;
import com.quanetro.serialtool.models.DataModel;
import com.quanetro.serialtool.models.SerialNumberPostModel;
import com.quanetro.serialtool.models.SimInfoModel;
import com.quanetro.serialtool.models.SimPostModel;
import com.quanetro.serialtool.restservices.RestClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchChargerManager {

    /**
     * Each search has its own success and error pair, so one listener can serve both searches and
     * tell them apart by method and id.
     */
    public interface SearchChargerManagerListener {
        public void onSearchWithSerialSuccess(List<ChargerInfoModel> data, int id);
        public void onSearchWithSerialError(String errorMessage, int id);
        public void onSearchForSimSuccess(List<SimInfoModel> data, int id);
        public void onSearchForSimError(String errorMessage, int id);
    }

    /**
     * The token and user id are read from Preferences when the call is made, not when the response
     * arrives.
     */
    public void searchWithSerial(final Context context, SerialNumberPostModel postModel, final SearchChargerManagerListener listener, final int id) {
        RestClient.getClient(Preferences.getToken_2(context), Preferences.getUserId(context)).searchWithSerial(postModel).enqueue(new Callback<DataModel<List<ChargerInfoModel>>>() {
            @Override
            public void onResponse(Call<DataModel<List<ChargerInfoModel>>> call, Response<DataModel<List<ChargerInfoModel>>> response) {
                try {
                    if (response.isSuccessful()) {
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: SearchChargerBySerialnumber  response : " + response.toString(), Methods.getbasUrl());
                        // A missing body or missing data is passed as null rather than as an empty
                        // list, so the listener has to check for null.
                        if (response.body() != null && response.body().getData() != null) {
                            listener.onSearchWithSerialSuccess(response.body().getData(), id);
                        }else {
                            listener.onSearchWithSerialSuccess(null, id);
                        }

                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: SearchChargerBySerialnumber  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        String errorMsg = context.getString(R.string.app_role_station_error);
                        listener.onSearchWithSerialError(errorMsg, id);
                    }
                } catch (Exception e) {
                    // Because the success call sits inside the try, an exception thrown by the
                    // listener's success handler lands here, and the listener then receives an
                    // error callback after its success callback.
                    AppLogger.addLog("CaughtException", Preferences.getUserId(context), Methods.getAppVersion(context), AppLogger.getExceptionDetails(e), "");
                    String errorMsg = context.getString(R.string.app_role_station_error);
                    listener.onSearchWithSerialError(errorMsg, id);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<DataModel<List<ChargerInfoModel>>> call, Throwable t) {
                AppLogger.addLog("APIFailure", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: SearchChargerBySerialnumber  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                // A network failure uses the same message as an HTTP error, so the listener cannot
                // tell the two apart.
                String errorMsg = context.getString(R.string.app_role_station_error);
                listener.onSearchWithSerialError(errorMsg, id);
            }
        });
    }

    /**
     * Follows the same flow as searchWithSerial, but posts SIM details and delivers SimInfoModel
     * results through the SIM callbacks.
     */
    public void searchForSim(final Context context, SimPostModel postModel, final SearchChargerManagerListener listener, final int id) {
        RestClient.getClient(Preferences.getToken_2(context), Preferences.getUserId(context)).searchWithSimDetails(postModel).enqueue(new Callback<DataModel<List<SimInfoModel>>>() {
            @Override
            public void onResponse(Call<DataModel<List<SimInfoModel>>> call, Response<DataModel<List<SimInfoModel>>> response) {
                try {
                    if (response.isSuccessful()) {
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: SearchSIMCard  response : " + response.toString(), Methods.getbasUrl());
                        // As with the serial search, a missing body or data becomes a null list
                        // passed to onSearchForSimSuccess.
                        if (response.body() != null && response.body().getData() != null) {
                            listener.onSearchForSimSuccess(response.body().getData(), id);
                        }else {
                            listener.onSearchForSimSuccess(null, id);
                        }

                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: SearchSIMCard  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                        String errorMsg = context.getString(R.string.app_role_station_error);
                        listener.onSearchForSimError(errorMsg, id);
                    }
                } catch (Exception e) {
                    // Catches exceptions from the SIM success handler too, which can result in an
                    // error callback after a success callback.
                    AppLogger.addLog("CaughtException", Preferences.getUserId(context), Methods.getAppVersion(context), AppLogger.getExceptionDetails(e), "");
                    String errorMsg = context.getString(R.string.app_role_station_error);
                    listener.onSearchForSimError(errorMsg, id);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<DataModel<List<SimInfoModel>>> call, Throwable t) {
                AppLogger.addLog("APIFailure", Preferences.getUserId(context), Methods.getAppVersion(context), " endPoint: SearchSIMCard  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                // All SIM failure paths share this single message.
                String errorMsg = context.getString(R.string.app_role_station_error);
                listener.onSearchForSimError(errorMsg, id);
            }
        });
    }
}
