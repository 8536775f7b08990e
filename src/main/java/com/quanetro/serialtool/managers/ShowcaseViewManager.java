/*
 * Downloads the multitool.json showcase configuration, parses it on a background thread and stores
 * each entry as a ShowCaseObject through Sugar ORM. getShowCaseViews enqueues the request and
 * hands a 2xx body to MyParseTask. Its worker thread runs parseResponse, which merges the entries
 * with rows already in the database and saves them in one transaction. The hasShowcaseDb
 * preference links runs: it is set after the first save and tells later runs to load the stored
 * rows, so their viewed state is kept.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;
import android.os.AsyncTask;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.ShowCaseObject;
import com.quanetro.serialtool.restservices.RestClient;
import com.google.gson.JsonElement;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowcaseViewManager {
    private Listener listener;
    /**
     * Read by the callbacks and by parseResponse on the worker thread, so a later call replaces
     * the context that an earlier in-flight request will use.
     */
    private Context mContext;

    public interface Listener {
        void onShowcaseError(String msg);

        void onShowcaseSuccess(String form);
    }

    public void getShowCaseViews(final Context context, Listener listener) {
        mContext = context;
        this.listener = listener;
        // The showcase client is built without the token and user id that the other managers pass.
        RestClient.getShowcaseClient().getShowCaseObjects().enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: multitool.json  response : " + response.toString(),Methods.getbasUrl());
                        String trMo1 = response.body().toString();
                        MyParseTask task = new MyParseTask();
                        // Parsing and database writes move off the thread that delivers Retrofit
                        // callbacks, which on Android is the main thread. THREAD_POOL_EXECUTOR
                        // runs the task in parallel rather than queuing it behind other
                        // AsyncTasks.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trMo1);
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: multitool.json  response code : " + response.code() + "  , Request parameters: " + call.request().toString(),Methods.getbasUrl());
                        // A non-2xx status passes the HTTP reason phrase as the message.
                        listener.onShowcaseError(response.message());
                    }
                } else {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: multitool.json  response code : " + response.code() + "  , Request parameters: " + call.request().toString(),Methods.getbasUrl());
                    listener.onShowcaseError(response.message());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: multitool.json  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(),Methods.getbasUrl());
                // Transport failures report the call's toString text, not the throwable's message.
                listener.onShowcaseError(call.toString());
            }
        });
    }

    /**
     * Expects a top-level array of {"view":name,"items":[...]} groups. Each item holds
     * componentId, componentType, subColor, mainColor, and title and desc objects keyed by
     * language. A body that is not an array leaves the database untouched.
     */
    private void parseResponse(String response) {
        try {
            Object json = new JSONTokener(response).nextValue();
            if (json instanceof JSONArray) {
                JSONArray obj = new JSONArray(response);
                List<ShowCaseObject> objectList = new ArrayList<>();
                JSONObject item,subItem,title,desc;
                JSONArray subItemsArray;
                if (obj.length() > 0) {
                    String viewName,componentType,subColor,mainColor,engTitle,engDesc;
                    int componentId;
                    for (int i = 0; i < obj.length(); i++) {
                        item = obj.getJSONObject(i);
                        // A missing view name becomes an empty string instead of skipping the
                        // group.
                        if (!item.isNull("view")) {
                            viewName = item.getString("view");
                        } else {
                            viewName = "";
                        }
                        if (!item.isNull("items") && item.get("items") instanceof JSONArray) {
                            subItemsArray = item.getJSONArray("items");
                            List<ShowCaseObject> objectListFromDB = null;
                            // Stored rows are loaded only after the preference records an earlier
                            // save, and they are reloaded for each group. Rows from this response
                            // are not among them, because saving happens after the loop.
                            if(Preferences.hasShowcaseDb(mContext)){
                                objectListFromDB = ShowCaseObject.listAll(ShowCaseObject.class);
                            }
                            if (subItemsArray != null && subItemsArray.length() > 0) {
                                for (int j = 0; j < subItemsArray.length(); j++) {
                                    subItem = subItemsArray.getJSONObject(j);
                                    // These getters throw when a key is missing. One incomplete
                                    // item therefore aborts the whole parse in the catch below,
                                    // and nothing from the response is saved.
                                    componentId = subItem.getInt("componentId");
                                    componentType = subItem.getString("componentType");
                                    subColor = subItem.getString("subColor");
                                    mainColor = subItem.getString("mainColor");
                                    Locale.getDefault().getLanguage();
                                    title = subItem.getJSONObject("title");
                                    desc = subItem.getJSONObject("desc");
                                    // Reset for each item, so a missing "en" text gives an empty
                                    // string instead of the previous item's text. Only the English
                                    // texts are stored.
                                    engTitle = "";engDesc ="";
                                    if(!title.isNull("en")){
                                        engTitle = title.getString("en");
                                    }
                                    if(!desc.isNull("en")){
                                        engDesc = desc.getString("en");
                                    }
                                    if (objectListFromDB != null && objectListFromDB.size() > 0) {
                                        ShowCaseObject existScreen = null;
                                        // A linear scan matched by componentId. If several stored
                                        // rows share an id, the last one wins.
                                        for (int iSc = 0; iSc < objectListFromDB.size(); iSc++) {
                                            if (objectListFromDB.get(iSc).getComponentId().equals(componentId)) {
                                                existScreen = objectListFromDB.get(iSc);
                                            }
                                        }
                                        ShowCaseObject objectItem;
                                        // Reusing the loaded row keeps its stored viewed flag, so
                                        // a tip already seen stays marked as seen after a refresh.
                                        if (existScreen != null) {
                                            objectItem = existScreen;
                                            objectItem.setViewName(viewName);
                                            objectItem.setTitle(engTitle);
                                            objectItem.setComponentType(componentType);
                                            objectItem.setDesc(engDesc);
                                            objectItem.setMainColor(mainColor);
                                            objectItem.setSubColor(subColor);
                                            objectList.add(objectItem);
                                        } else {

                                            objectItem = new ShowCaseObject();
                                            objectItem.setViewName(viewName);
                                            objectItem.setTitle(engTitle);
                                            objectItem.setComponentId(componentId);
                                            objectItem.setComponentType(componentType);
                                            objectItem.setDesc(engDesc);
                                            objectItem.setMainColor(mainColor);
                                            objectItem.setSubColor(subColor);
                                            objectItem.setViewed(false);
                                            objectList.add(objectItem);
                                        }
                                    } else {
                                        // With no stored rows at all, every component is created
                                        // fresh and unviewed.
                                        ShowCaseObject objectItem = new ShowCaseObject();
                                        objectItem.setViewName(viewName);
                                        objectItem.setTitle(engTitle);
                                        objectItem.setComponentId(componentId);
                                        objectItem.setComponentType(componentType);
                                        objectItem.setDesc(engDesc);
                                        objectItem.setMainColor(mainColor);
                                        objectItem.setSubColor(subColor);
                                        objectItem.setViewed(false);
                                        objectList.add(objectItem);
                                    }

                                }
                            }


                        }
                    }
                }
                // Rows whose components are gone from the response stay in the database, since
                // nothing here deletes. The flag is raised only after a non-empty save, so an
                // empty array never makes later runs read the table.
                if (objectList.size() > 0) {
                    SugarRecord.saveInTx(objectList);
                    Preferences.setHasShowcaseDB(mContext,true);
                }
            }
        } catch (Exception e) {
            // Parse and save errors are only printed, and the listener hears nothing of them.
            e.printStackTrace();
        }
    }

    /**
     * Runs parseResponse on a worker thread and returns nothing. There is no onPostExecute, so
     * completion is not reported back.
     */
    private class MyParseTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            String response = strings[0];
            parseResponse(response);
            return null;
        }
    }
}
